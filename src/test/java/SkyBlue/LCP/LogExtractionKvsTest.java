/*
 * Covers extraction of a recorded device log into JSON, XML and context-switch files, and KVS mode
 * backed by a redis-server that each test starts for itself. recordLog is the shared setup: it
 * starts a device, waits until the server lists it, signs in as guest, and records for about a
 * second. kvsServer builds an instance with KVS settings that point at a fresh redis port, starts
 * redis-server in that instance's directory and returns the instance unstarted, so callers can add
 * files or start arguments first. redisPort is static state set by kvsServer and read by redis, so
 * redis only works after kvsServer in the same test.
 */
package SkyBlue.LCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** Extraction of a device log by the decompressor stand-in, and the KVS mode with a real redis-server. */
public class LogExtractionKvsTest {
	/**
	 * Runs after every test, even a failing one, and stops the instances that test started.
	 */
	@After
	public void stop() throws Exception {
		Lcp.stopAll();
	}

	/** Logs the stand-in device on ip for about a second, as a signed-in guest. */
	static void recordLog(Lcp lcp, String ip) throws Exception {
		Lcp.device(ip, Lcp.nextPort++, "cname:dev");
		// Logging instructions need a device the server already knows, so this waits until the
		// connected-device list names ip.
		Lcp.until(() -> lcp.etlog("/x/ls/edconnected"), ip, 15);
		lcp.signInGuest();
		// startlogging runs on its own thread, which leaves the test thread free to poll the log
		// size and to send stoplogging.
		Thread logging = new Thread(() -> lcp.etlog("/" + ip + "/startlogging"));
		logging.start();
		// Waits for state started, so the one-second sleep that follows covers real recording.
		Lcp.until(() -> lcp.etlog("/" + ip + "/getbsflogsize"), "\"state\":\"started\"", 10);
		Thread.sleep(1000);
		lcp.etlog("/" + ip + "/stoplogging");
		// The join is bounded at 10 seconds, so a logging request that never returns cannot stall
		// the test.
		logging.join(10000);
	}

	/**
	 * Port of the redis-server started by the latest kvsServer call; redis connects to it.
	 */
	static int redisPort;

	/** A server in KVS mode, with its own redis-server running. */
	static Lcp kvsServer(String... settings) throws Exception {
		redisPort = Lcp.nextPort++;
		// List.of gives an immutable list, so it is copied into an ArrayList before the caller's
		// settings are appended after the KVS defaults.
		List<String> all = new ArrayList<>(List.of("KVS_MODE=true", "KVS_DBTYPE=redis", "KVS_SERVERPORT=" + redisPort));
		all.addAll(List.of(settings));
		Lcp lcp = new Lcp(all.toArray(new String[0]));
		StringBuffer out = new StringBuffer();
		// An empty --save value turns off redis snapshots, and --dir keeps any redis files inside
		// the instance directory.
		Lcp.spawn(lcp.dir, out, "redis-server", "--port", "" + redisPort, "--save", "", "--dir", lcp.dir.getPath());
		Lcp.until(() -> out.toString(), "Ready to accept connections", 20);
		// Returned unstarted, so the caller can add www files or pass start arguments before the
		// server reads them.
		return lcp;
	}

	static String redis(String command) throws Exception {
		try (Socket s = new Socket("127.0.0.1", redisPort)) {
			// Sends the command in redis' inline form, plain words ended by CRLF.
			s.getOutputStream().write((command + "\r\n").getBytes());
			// The pause lets the whole reply arrive, because only one read of at most 64 KiB is
			// made.
			Thread.sleep(300);
			byte[] buf = new byte[65536];
			return new String(buf, 0, s.getInputStream().read(buf));
		}
	}

	@Test
	public void extractedLogsAreWrittenListedAndReturned() throws Exception {
		Lcp lcp = new Lcp().start();
		for (String instruction : new String[] { "extractlog/json", "getlog/strbin", "ls/json" })
			assertTrue(instruction, lcp.etlog("/127.0.0.31/" + instruction).contains("You should to do login to the system before."));
		recordLog(lcp, "127.0.0.31");
		assertTrue(lcp.etlog("/127.0.0.31/extractlog").contains("Please identify the type for that extract binary log."));
		assertTrue(lcp.etlog("/127.0.0.31/extractlog/json").contains("JSON FORMAT EXTRACTED</font><br>Log file's name: 127.0.0.31.json"));
		assertTrue(lcp.etlog("/127.0.0.31/extractlog/xml").contains("XML FORMAT EXTRACTED"));
		assertTrue(lcp.etlog("/127.0.0.31/extractlog/kcts").contains("CONTEXT'S SWITCH FORMAT EXTRACTED"));
		// kcts writes work/127.0.0.31.cts, whose first two lines must look like "[n] 1: n" and
		// "[n] 2: ...".
		String kcts = new String(Files.readAllBytes(new File(lcp.dir, "work/127.0.0.31.cts").toPath()));
		assertTrue(kcts, kcts.matches("(?s)\\[\\d+\\] 1: \\d+\n\\[\\d+\\] 2: .*"));
		assertTrue(lcp.etlog("/127.0.0.31/extractlog/cts").contains("Log file's name: 127.0.0.31.cts"));

		// Each line of the raw BSFLog file is one record, so the line count is the highest seq the
		// JSON and XML output must reach.
		String[] records = new String(Files.readAllBytes(new File(lcp.dir, "BSFLog/127.0.0.31").toPath())).split("\n");
		String json = lcp.etlog("/127.0.0.31/getlog/json");
		assertTrue(json, json.contains("{\"seq\":\"1\",\"time\":\"") && json.contains("{\"seq\":\"" + records.length + "\","));
		String xml = lcp.etlog("/127.0.0.31/getlog/xml");
		assertTrue(xml, xml.contains("Content-type: text/xml") && xml.contains("<log seq=\"" + records.length + "\" time=\""));
		String cts = lcp.etlog("/127.0.0.31/downloadlog/cts");
		// Takes the first record's time field: "seq=1 time=1700 value=700" splits to "1700", so
		// the download must hold a line "1 1700 ".
		assertTrue(cts, cts.contains("Content-type: application/octet-stream") && cts.contains("\n1 " + records[0].split("time=")[1].split(" ")[0] + " "));
		assertTrue(lcp.etlog("/127.0.0.31/ls/json").contains("127.0.0.31.json<br>"));
		assertTrue(lcp.etlog("/127.0.0.31/ls/xml").contains("127.0.0.31.xml<br>"));
		assertTrue(lcp.etlog("/127.0.0.31/ls/cts").contains("127.0.0.31.cts<br>"));
		assertTrue(lcp.etlog("/127.0.0.31/getlog").contains("Please identify the type."));
	}

	@Test
	public void kvsModeStoresPathsAndServesConsoleCommands() throws Exception {
		Lcp lcp = kvsServer();
		// Written before start, so the file is in www when the server starts; the space in its
		// name checks that paths with spaces are kept.
		lcp.write("www/my note.txt", "spaced");
		lcp.start();
		assertTrue(lcp.get("/note.txt").contains("plain text note"));
		// %20 must be decoded to a space to find the stored "/my note.txt".
		assertTrue(lcp.get("/my%20note.txt").contains("spaced"));
		assertTrue(lcp.consoleAfter("KVSGET /note.txt", "/note.txt").contains("/note.txt"));
		assertTrue(lcp.consoleAfter("KVSSET greeting hello", "OK").contains("OK"));
		assertTrue(lcp.consoleAfter("KVSGET greeting", "hello").contains("hello"));
		String keys = lcp.consoleAfter("KVSKEYS *", "greeting");
		// KVSKEYS * must list the key set by hand and both www paths.
		assertTrue(keys, keys.contains("greeting") && keys.contains("/note.txt") && keys.contains("/my note.txt"));
		assertTrue(lcp.consoleAfter("KVSCONNECT", "connection is").contains("KVSServer connection is successful."));
	}

	@Test
	public void extractedPiecesAreStoredAndReturned() throws Exception {
		Lcp lcp = kvsServer();
		lcp.start("-deamon");
		recordLog(lcp, "127.0.0.32");
		int records = new String(Files.readAllBytes(new File(lcp.dir, "BSFLog/127.0.0.32").toPath())).split("\n").length;
		lcp.etlog("/127.0.0.32/extractlog/json");
		lcp.etlog("/127.0.0.32/extractlog/xml");
		// The multipart listing names each day as eight digits followed by <br>; the first day
		// found is reused in every request below.
		Matcher day = Pattern.compile("(\\d{8})<br>").matcher(lcp.etlog("/127.0.0.32/ls/json/multipart"));
		assertTrue(day.find());
		assertTrue(lcp.etlog("/127.0.0.32/ls/xml/multipart").contains(day.group(1) + "<br>"));
		// The content-pieces count must equal the number of records in the raw log.
		assertTrue(lcp.etlog("/127.0.0.32/getlog/json/" + day.group(1) + "/contentpieces")
				.contains("{\"ETLog\":{\"FileName\":\"127.0.0.32.json\",\"CONTENTPIECES\":\"" + records + "\"}}"));
		// The range 1~2 must return a JSON array of exactly the records with seq 1 and 2.
		String json = lcp.etlog("/127.0.0.32/getlog/json/" + day.group(1) + "/1~2");
		assertTrue(json, json.matches("(?s).*\\[\\{\"seq\":\"1\",\"time\":\"\\d+\",\"value\":\"\\d+\"\\},\\{\"seq\":\"2\",[^\\]]*\\}\\].*"));
		assertTrue(lcp.etlog("/127.0.0.32/getlog/xml/" + day.group(1) + "/contentpieces").contains("\"CONTENTPIECES\":\"" + records + "\""));
		String xml = lcp.etlog("/127.0.0.32/getlog/xml/" + day.group(1) + "/2");
		assertTrue(xml, xml.contains("<ETLOG><log seq=\"2\" time=\"") && !xml.contains("seq=\"1\""));
		// A day with no stored pieces answers nodata.
		assertTrue(lcp.etlog("/127.0.0.32/getlog/json/19990101/contentpieces").contains("nodata"));
	}

	@Test
	public void bsfLogGoesToKvsWhenAsked() throws Exception {
		Lcp lcp = kvsServer("SAVEBSFTOKVS=true");
		lcp.start("-deamon");
		recordLog(lcp, "127.0.0.33");
		String keys = redis("KEYS BSF|127.0.0.33|*");
		assertTrue(keys, keys.contains("BSF|127.0.0.33|0"));
		String first = redis("GET BSF|127.0.0.33|0");
		// A redis GET reply is a bulk string: $, the length, CRLF, the value, CRLF.
		assertTrue(first, first.matches("(?s)\\$\\d+\r\n1151011136149[0-9-]+\r\n"));
		assertEquals(false, new File(lcp.dir, "BSFLog/127.0.0.33").exists());
	}

	@Test
	public void kvsModeIsClosedWithoutRedis() throws Exception {
		// No redis-server is started on this port, so the server must come up with KVS functions
		// closed.
		Lcp lcp = new Lcp("KVS_MODE=true", "KVS_DBTYPE=redis", "KVS_SERVERPORT=" + Lcp.nextPort++).start();
		assertTrue(lcp.output.toString().contains("Warnning: redis-server has not been started."));
		assertTrue(lcp.get("/note.txt").contains("plain text note"));
		// Static files are still served, while KVS console commands report that they are closed.
		assertTrue(lcp.consoleAfter("KVSGET /note.txt", "closed").contains("This function had been closed."));
	}
}
