/*
 * Tests the load-balancing transfer of an EDLCP object between two server instances that share one
 * LOADBALANCING_SERV_PORT, and the ObjectLoadBalancing command-line main. sendAndReceive is the
 * shared sequence: add a device on the sender, put the receiver into listening, send, confirm at
 * the receiver's y/n prompt, and check that the device now shows on the receiver. Each test takes
 * its port from Lcp.nextPort, so tests don't collide, and the @After hook stops every started
 * instance.
 */
package SkyBlue.LCP;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;

/** SENDOBJOUTTEST on one server, RECEIVEOBJINTEST on another, and ObjectLoadBalancing's own main. */
public class LoadBalancingTest {
	/**
	 * JUnit runs this after every test, failing ones included, so instances started by one test
	 * are stopped before the next test reuses ports.
	 */
	@After
	public void stop() throws Exception {
		Lcp.stopAll();
	}

	/** Sends the sender's EDLCP (with device 127.0.0.41) to the receiver, which takes it. */
	static void sendAndReceive(Lcp sender, Lcp receiver) throws Exception {
		sender.console.println("ADDEDIP 127.0.0.41");
		receiver.consoleAfter("RECEIVEOBJINTEST", "Listenning");
		// Gives the receiver time to open its port before the sender connects; without it the send
		// can reach a port nobody listens on yet.
		Thread.sleep(500);
		assertTrue(sender.consoleAfter("SENDOBJOUTTEST 127.0.0.1", "Sent the EDLCP").contains("Sent the EDLCP to [127.0.0.1]"));
		// Polls the receiver's collected output until the confirmation prompt appears, giving up
		// after the limit of 10.
		String received = Lcp.until(() -> receiver.output.toString(), "[y/n]", 10);
		assertTrue(received, received.contains("Embedded device IP: 127.0.0.41, Embedded device CNAME: NONEDEFINE"));
		// Answering y accepts the object, and SHOWEDIP then shows whether its device list reached
		// the receiver.
		receiver.console.println("y");
		assertTrue(receiver.consoleAfter("SHOWEDIP", "127.0.0.41").contains("Embedded device IP: 127.0.0.41"));
	}

	@Test
	public void edlcpTravelsWithItsDevices() throws Exception {
		// Post-increment hands out the current port and moves the counter on, so both instances
		// below get the same port and no later test reuses it.
		int port = Lcp.nextPort++;
		Lcp sender = new Lcp("LOADBALANCING_MODE=true", "LOADBALANCING_SERV_PORT=" + port).start();
		Lcp receiver = new Lcp("LOADBALANCING_MODE=true", "LOADBALANCING_SERV_PORT=" + port).start();
		// a stream that holds no object leaves the port free for the next receive
		receiver.consoleAfter("RECEIVEOBJINTEST", "Listenning");
		Thread.sleep(500);
		Lcp.send(port, "not an object\r\n");
		sendAndReceive(sender, receiver);
	}

	@Test
	public void edlcpTravelsAfterSignInAuthAndAccessLog() throws Exception {
		int port = Lcp.nextPort++;
		// Only the sender logs access, so the send runs after a sign-in, a Basic-auth request and
		// access logging have all touched its state.
		Lcp sender = new Lcp("LOADBALANCING_MODE=true", "LOADBALANCING_SERV_PORT=" + port, "HTTP_ACCESS_LOG_ENABLE=true").start();
		Lcp receiver = new Lcp("LOADBALANCING_MODE=true", "LOADBALANCING_SERV_PORT=" + port).start();
		assertTrue(sender.signInGuest().contains("\"result\":\"true\""));
		sender.get("/private/", "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()) + "\r\n");
		sendAndReceive(sender, receiver);
	}

	@Test
	public void objectLoadBalancingMainSendsEachKind() throws Exception {
		Lcp lcp = new Lcp("LOADBALANCING_MODE=true", "LOADBALANCING_SERV_PORT=" + Lcp.nextPort++);
		// This instance is never started; only its directory is used, as the working directory of
		// the spawned JVMs that run the copied jar.
		Files.copy(new File(Lcp.JAR).toPath(), new File(lcp.dir, "skyblue-lcp.jar").toPath());
		StringBuffer received = new StringBuffer();
		// Mode r runs the receiving side, which stays up for all three sends below.
		Lcp.spawn(lcp.dir, received, Lcp.JAVA, "-cp", "skyblue-lcp.jar", "SkyBlue.LCP.EDLoggingControl.ObjectLoadBalancing", "r");
		Lcp.until(() -> received.toString(), "Listening", 20);
		// Each entry is the text the receiver must print for the mode at the same index.
		String[] expected = { "No device connected data in EDLCP.", "ED_database\n====", "192.168.0.3, false, false, false" };
		String[] modes = { "s1", "s2", "s3" };
		for (int i = 0; i < modes.length; i++) {
			// Marks where this round's output begins, so text printed for an earlier mode cannot
			// satisfy the check for this one.
			int from = received.length();
			Process sender = Lcp.spawn(lcp.dir, new StringBuffer(), Lcp.JAVA, "-cp", "skyblue-lcp.jar",
					"SkyBlue.LCP.EDLoggingControl.ObjectLoadBalancing", modes[i], "127.0.0.1");
			String got = Lcp.until(() -> received.substring(from), expected[i], 20);
			assertTrue(modes[i] + ": " + got, got.contains(expected[i]));
			// Kills the sender so it doesn't linger into the next mode or test.
			sender.destroyForcibly();
		}
	}
}
