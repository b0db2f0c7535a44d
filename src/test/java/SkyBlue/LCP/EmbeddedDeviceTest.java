/*
 * Drives the server against device processes started from stubs/EmbeddedDevice.java on loopback
 * addresses. The server finds each device through its announcements. The tests check the device
 * list, logging, sensor and video instructions, stream ports, and how a stopped device leaves the
 * list. Most tests sign in as guest first, because device instructions otherwise answer with the
 * MISMATCH text. Discovery is not instant, so tests wait with Lcp.until on /x/ls/edconnected or on
 * the expected answer.
 */
package SkyBlue.LCP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** Devices (the stand-in) found by multicast, their logs, sensors, video and stream port, and GC's refresh. */
public class EmbeddedDeviceTest {
	static final String MISMATCH = "The access token is mismatch with your embedded device access permission.";

	@After
	public void stop() throws Exception {
		Lcp.stopAll();
	}

	@Test
	public void discoveryTakesEveryAnnounceForm() throws Exception {
		Lcp lcp = new Lcp().start();
		// Each device announces itself in the form its mode argument picks.
		Lcp.device("127.0.0.11", 18011, "cname:alpha");
		Lcp.device("127.0.0.12", 18012, "z:beta");
		Lcp.device("127.0.0.13", 18013, "withoutbsf");
		Lcp.device("127.0.0.14", 18014, "plain");
		// Announcements arrive independently, so the test waits for .14 and then .13 before
		// checking all four.
		String list = Lcp.until(() -> lcp.etlog("/x/ls/edconnected"), "127.0.0.14", 30);
		list = Lcp.until(() -> lcp.etlog("/x/ls/edconnected"), "127.0.0.13", 30);
		assertTrue(list, list.contains("{\"EDIP\":\"127.0.0.11\",\"EDCNAME\":\"alpha\",\"EDType\":\"FD\",\"connStatus\":\"online\","
				+ "\"loggingStatus\":\"false\",\"onlySensorLoggingMode\":\"false\"}"));
		assertTrue(list, list.contains("{\"EDIP\":\"127.0.0.12\",\"EDCNAME\":\"beta\",\"EDType\":\"FD\",\"connStatus\":\"online\""));
		// The withoutbsf form is listed with onlySensorLoggingMode true.
		assertTrue(list, list.matches("(?s).*\\{\"EDIP\":\"127.0.0.13\",[^}]*\"connStatus\":\"online\",[^}]*\"onlySensorLoggingMode\":\"true\"\\}.*"));
		assertTrue(list, list.matches("(?s).*\\{\"EDIP\":\"127.0.0.14\",[^}]*\"connStatus\":\"online\".*"));
		// SHOWEDIP prints the same devices as text; the new output is searched until .14 appears.
		String shown = lcp.consoleAfter("SHOWEDIP", "127.0.0.14");
		assertTrue(shown, shown.contains("Embedded device IP: 127.0.0.12, Embedded device CNAME: beta, Embedded device type: FD,  status: online"));
	}

	@Test
	public void loggingRunsUntilAStopFromAnotherRequest() throws Exception {
		Lcp lcp = new Lcp().start();
		Lcp.device("127.0.0.21", 18021, "cname:logger");
		Lcp.until(() -> lcp.etlog("/x/ls/edconnected"), "127.0.0.21", 15);
		lcp.signInGuest();
		String[] started = { "" };
		// startlogging answers only after logging ends, so it runs on its own thread while this
		// thread stops it.
		Thread logging = new Thread(() -> started[0] = lcp.etlog("/127.0.0.21/startlogging"));
		logging.start();
		// Polling until the started state shows confirms that logging began before the next
		// checks.
		String size = Lcp.until(() -> lcp.etlog("/127.0.0.21/getbsflogsize"), "\"state\":\"started\"", 10);
		assertTrue(size, size.contains("\"state\":\"started\""));
		assertTrue(lcp.etlog("/127.0.0.21/extractlog/json").contains("Device ip 127.0.0.21 has been logging."));
		// Gives the device time to write some log records before the stop.
		Thread.sleep(500);
		assertTrue(lcp.etlog("/127.0.0.21/stoplogging").contains("{\"ETLog\":{\"logging\":{\"state\":\"stopped\"}}}"));
		logging.join(10000);
		// The start request's answer, read after join, says started even though it came back only
		// after the stop.
		assertTrue(started[0], started[0].contains("{\"ETLog\":{\"logging\":{\"state\":\"started\"}}}"));

		File log = new File(lcp.dir, "BSFLog/127.0.0.21");
		byte[] bytes = Files.readAllBytes(log.toPath());
		assertTrue(new String(bytes).startsWith("seq=1 time="));
		// Once logging has stopped, the state is "stop" and bsflogsize equals the log file's
		// length in bytes.
		assertTrue(lcp.etlog("/127.0.0.21/getbsflogsize").contains("{\"ETLog\":{\"logging\":{\"state\":\"stop\"},\"bsflogsize\":\"" + bytes.length + "\"}}"));
		String strbin = lcp.etlog("/127.0.0.21/getlog/strbin");
		assertTrue(strbin, strbin.startsWith("HTTP/1.1 200 OK") && strbin.contains("Content-Length: " + bytes.length));
		// The header block of this answer ends at the first "\n\n", so the body starts two chars
		// later.
		int start = strbin.indexOf("\n\n") + 2;
		// ISO-8859-1 turns each char back into its exact byte, so the body can be compared byte
		// for byte with the file.
		byte[] body = strbin.substring(start, start + bytes.length).getBytes(StandardCharsets.ISO_8859_1);
		assertArrayEquals(bytes, body);
	}

	@Test
	public void deviceWithAnotherTokenAnswersTheMismatch() throws Exception {
		Lcp lcp = new Lcp().start();
		// The device holds OTHER_TOKEN as its own token, which differs from guest's.
		Lcp.device("127.0.0.22", 18022, "cname:locked", "OTHER_TOKEN");
		lcp.signInGuest();
		// Waiting for the mismatch text also covers the time until the device is discovered.
		String answer = Lcp.until(() -> lcp.etlog("/127.0.0.22/sensornetwork/get/gpio/17"), MISMATCH, 20);
		assertTrue(answer, answer.contains(MISMATCH));
		assertTrue(lcp.etlog("/127.0.0.22/startlogging").contains(MISMATCH));
	}

	@Test
	public void sensorInstructionsReachTheDevice() throws Exception {
		Lcp lcp = new Lcp().start();
		Lcp.device("127.0.0.23", 18023, "cname:sensors");
		Lcp.until(() -> lcp.etlog("/x/ls/edconnected"), "127.0.0.23", 15);
		lcp.signInGuest();
		// The device's value follows the blank line after the headers; after setting pin 17 to 1,
		// the answer is 1.
		assertTrue(lcp.etlog("/127.0.0.23/sensornetwork/set/gpio/17/1").contains("\r\n\r\n1\r\n"));
		assertTrue(lcp.etlog("/127.0.0.23/sensornetwork/get/gpio/17").contains("\r\n\r\n1\r\n"));
		// A pin that was never set reads -1.
		assertTrue(lcp.etlog("/127.0.0.23/sensornetwork/get/gpio/4").contains("\r\n\r\n-1\r\n"));
		assertTrue(lcp.etlog("/127.0.0.23/sensornetwork/gpio/18/0/out").contains("gpio 18=0"));
		assertTrue(lcp.etlog("/127.0.0.23/sensornetwork/pwm/12/75/x").contains("pwm 12=75"));
		// A single spi value comes back as a string with isArray false; the comma list in the next
		// call becomes a JSON array with isArray true.
		assertTrue(lcp.etlog("/127.0.0.23/sensornetwork/spi/11/10/42/9/8/1").contains("{\"ETLog\":{\"logging\":{\"spi\":\"42\",\"isArray\":\"false\"}}}"));
		assertTrue(lcp.etlog("/127.0.0.23/sensornetwork/spi/11/10/7,8/9/8").contains("\"spi\":[7,8],\"isArray\":\"true\""));
		assertTrue(lcp.etlog("/127.0.0.23/sensornetwork/gps/1/2/3").contains("gps 1,2,3"));
		assertTrue(lcp.etlog("/127.0.0.23/sensornetwork/set").contains("sensornetwork instruction is wrong, please check again."));
		// The device's CNAME "sensors" can be used in place of its IP.
		assertTrue(lcp.etlog("/sensors/sensornetwork/get/gpio/17").contains("\r\n\r\n1\r\n"));
		// A request naming the user in an Encrypted-Username header reaches the device the same
		// way.
		String named = Lcp.send(lcp.port, "ETLOG /127.0.0.23/sensornetwork/get/gpio/17 HTTP/1.1\r\nHost: 127.0.0.1\r\n"
				+ "Encrypted-Username: guest\r\nAccess-Control-Request-Method: etlog\r\n\r\n");
		assertTrue(named, named.contains("\r\n\r\n1\r\n"));
	}

	@Test
	public void videoSnapshotIsRelayed() throws Exception {
		Lcp lcp = new Lcp().start();
		Lcp.device("127.0.0.24", 18024, "cname:camera");
		Lcp.until(() -> lcp.etlog("/x/ls/edconnected"), "127.0.0.24", 15);
		// Before sign-in, the snapshot is refused with the mismatch text.
		assertTrue(lcp.etlog("/127.0.0.24/videostreaming/mjpgstreamer/18024/snapshot").contains(MISMATCH));
		lcp.signInGuest();
		String snapshot = lcp.etlog("/127.0.0.24/videostreaming/mjpgstreamer/18024/snapshot");
		// The device's own HTTP/1.0 JPEG answer is passed through whole, headers included.
		assertTrue(snapshot, snapshot.startsWith("HTTP/1.0 200 OK") && snapshot.contains("Content-Type: image/jpeg")
				&& snapshot.contains("\u00ff\u00d8snapshot 1 of 127.0.0.24 at ") && snapshot.endsWith("\u00ff\u00d9"));
		// Without the port and action parts, the instruction is rejected.
		assertTrue(lcp.etlog("/127.0.0.24/videostreaming/mjpgstreamer").contains("videostreaming instruction is wrong"));
	}

	@Test
	public void streamPortServesWebSocketMessages() throws Exception {
		Lcp lcp = new Lcp().start();
		// ADDEDIP registers the address through the console; no device process runs for it.
		lcp.console.println("ADDEDIP 127.0.0.26");
		lcp.signInGuest();
		Matcher port = Pattern.compile("\\{\"ETLog\":\\{\"streamPort\":\"(\\d+)\"\\}\\}").matcher(lcp.etlog("/127.0.0.26/testgetstreamport"));
		assertTrue(port.find());
		assertEquals("9799", port.group(1));	// the port the instruction asks for, while it is free
		assertTrue(lcp.etlog("/127.0.0.26/sensornetwork/getstreamresource/a/b").contains("\"streamPort\":\"" + port.group(1) + "\""));
		Lcp.Ws ws = new Lcp.Ws("ws://127.0.0.1:" + port.group(1) + "/");
		for (int tries = 0; !ws.connectBlocking() && tries < 20; tries++) {	// the stream server starts on its own thread
			Thread.sleep(250);
			ws = new Lcp.Ws("ws://127.0.0.1:" + port.group(1) + "/");
		}
		String message = ws.messages.poll(10, TimeUnit.SECONDS);
		while (message != null && message.startsWith("new connection")) message = ws.messages.poll(10, TimeUnit.SECONDS);
		// Each data message is a JSON object with x fixed at 300 and a numeric y.
		assertTrue(message, message.matches("\\{\"x\":\"300\",\"y\":\"[0-9.]+\"\\}"));
		ws.close();
	}

	@Test
	public void gcTakesTheTokenThenSleepsAndDeletesAStoppedDevice() throws Exception {
		// -deamon is passed to the server as spelled.
		Lcp lcp = new Lcp().start("-deamon");
		// The device is given GC_TOKEN as its own token.
		Process device = Lcp.device("127.0.0.25", 18025, "plain", "GC_TOKEN");
		lcp.signInGuest();
		Lcp.until(() -> lcp.etlog("/x/ls/edconnected"), "127.0.0.25", 15);
		// Right after discovery, the device's answer is not the mismatch text.
		assertFalse(lcp.etlog("/127.0.0.25/sensornetwork/get/gpio/1").contains(MISMATCH));
		lcp.signInGuest();
		// After a second sign-in, the answer turns into the mismatch text within 90 seconds.
		String answer = Lcp.until(() -> lcp.etlog("/127.0.0.25/sensornetwork/get/gpio/1"), MISMATCH, 90);
		assertTrue(answer, answer.contains(MISMATCH));
		device.destroyForcibly();
		device.waitFor();
		// Once the device process is killed, its entry turns to sleep within 90 seconds and is
		// then removed within 250 seconds.
		String state = Lcp.until(() -> lcp.etlog("/x/ls/edconnected"), "\"connStatus\":\"sleep\"", 90);
		assertTrue(state, state.matches("(?s).*\"EDIP\":\"127.0.0.25\",[^}]*\"connStatus\":\"sleep\".*"));
		String gone = Lcp.until(() -> lcp.etlog("/x/ls/edconnected"), "No device connected", 250);
		assertTrue(gone, gone.contains("No device connected data in EDLCP"));
		// No trace of the address remains in the list.
		assertEquals(-1, lcp.etlog("/x/ls/edconnected").indexOf("127.0.0.25"));
	}
}
