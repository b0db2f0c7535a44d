/*
 * Checks that with DEPLOYMENT=true the server forwards login and callback requests to the deployer
 * program from stubs/Skycoder.java. It also checks that it reports the code receiver through ETLog
 * in JSON and XML, and what it answers when nothing listens on either port.
 */
package SkyBlue.LCP;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** With DEPLOYMENT=true, requests are forwarded to the skycoder deployer (the stand-in). */
public class DeploymentTest {
	@After
	public void stop() throws Exception {
		Lcp.stopAll();
	}

	static Lcp serverFor(int deployer, int receiver) throws Exception {
		// Both addresses are loopback, and the ports come from Lcp.nextPort, so the helper program
		// can listen on them.
		return new Lcp("DEPLOYMENT=true", "DEPLOYERIP=127.0.0.1", "DEPLOYERPORT=" + deployer, "CODERECEIVERIP=127.0.0.1",
				"CODERECEIVERPORT=" + receiver);
	}

	@Test
	public void requestsAreForwardedAndTheReceiverIsReported() throws Exception {
		int deployer = Lcp.nextPort++, receiver = Lcp.nextPort++;
		StringBuffer out = new StringBuffer();
		Lcp.spawn(Lcp.ROOT, out, Lcp.JAVA, "stubs/Skycoder.java", "" + deployer, "" + receiver);
		// The helper must be listening before the server starts, because the server checks both
		// ports at start-up.
		Lcp.until(() -> out.toString(), "skycoder stand-in", 30);
		Lcp lcp = serverFor(deployer, receiver).start();
		assertTrue(!lcp.output.toString().contains("Warnning"));
		String login = lcp.get("/githuboauth?state=1");
		// The deployer echoes what it received, which shows that the login request was forwarded
		// as GET /login.
		assertTrue(login, login.startsWith("HTTP/1.1 200 OK") && login.contains("{\"deployer\":{\"request\":\"GET /login HTTP/1.1\",\"headers\":\"1\"}}"));
		String code = lcp.get("/app/callback?code=abc123");
		assertTrue(code, code.contains("\"request\":\"GET /app/callback?code=abc123 HTTP/1.1\""));
		assertTrue(lcp.etlog("/x/wherecodereceiver/json").contains("{\"ETLog\":{\"codeReceiver\":{\"host\":\"127.0.0.1\",\"port\":\"" + receiver + "\"}}}"));
		assertTrue(lcp.etlog("/x/wherecodereceiver/xml").contains("<ETLOG><codeReceiver><host value=\"127.0.0.1\" /><port value=\"" + receiver + "\" /></codeReceiver></ETLOG>"));
	}

	@Test
	public void withoutTheDeployerCodeRequestsGetTheError() throws Exception {
		// The ports are reserved, but nothing listens on them.
		Lcp lcp = serverFor(Lcp.nextPort++, Lcp.nextPort++).start();
		String start = lcp.output.toString();
		assertTrue(start.contains("The code receiver server of skycoder has not been started.")
				&& start.contains("The deployment server of skycoder has not been started."));
		assertTrue(lcp.get("/app/callback?code=abc123").contains("{\"err\":\"Sorry! your request was not support on our system.\"}"));
		assertTrue(lcp.etlog("/x/wherecodereceiver/json").contains("{\"ETLog\":{}}"));
	}
}
