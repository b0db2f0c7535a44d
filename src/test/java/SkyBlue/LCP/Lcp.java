/*
 * Starts the packaged server jar and helper programs as child processes. A reader thread collects
 * each process's output into a StringBuffer. Tests talk to the server over raw sockets, its
 * console on stdin, and WebSocket. Each Lcp owns a temporary working folder and one port taken
 * from nextPort. Every spawned process goes into the shared started list, so stopAll can kill them
 * after each test. until is the common wait: it polls an answer or the collected output until it
 * contains an expected text.
 */
package SkyBlue.LCP;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** Test helper: runs the packaged server and the stand-ins as processes, as a user does, and talks to them. */
class Lcp {
	static final File ROOT = new File(System.getProperty("user.dir"));
	static final String JAR = new File(ROOT, "target/skyblue-lcp.jar").getPath();
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * Shared by all instances and helpers; stopAll empties it after killing every listed process.
	 */
	static final List<Process> started = new ArrayList<>();
	/**
	 * Handed out by increment, so within one JVM each server, deployer and receiver gets a
	 * distinct port starting at 18180.
	 */
	static int nextPort = 18180;

	final File dir;
	/**
	 * Initialised before the constructor body runs, so the Httpd.cfg written there already names
	 * this port.
	 */
	final int port = nextPort++;
	Process process;
	PrintWriter console;
	final StringBuffer output = new StringBuffer();

	/** A working folder with a web root, enduser.db made from enduser.sql and Httpd.cfg; settings given first win. */
	Lcp(String... settings) throws Exception {
		dir = Files.createTempDirectory("lcp").toFile();
		write("www/index.html", "<html>home</html>");
		write("www/sub/index.html", "<html>sub</html>");
		write("www/note.txt", "plain text note");
		write("www/private/index.html", "<html>private</html>");
		// note.txt is 15 bytes, the Content-Length several tests expect; the caller's settings
		// come before the fixed keys.
		String cfg = String.join("\n", settings) + "\nHTTPD_PORT=" + port + "\nWWWROOT_PATH=www\nBSFLOG_PATH=BSFLog\n"
				+ "CACHED_PATH=cached\nLOGEXTWORKING_PATH=work\nSHOW_MES=false\nAUTH=/private:admin:secret\nCLOSE_PASS=letmeout\n";
		write("Httpd.cfg", cfg);
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "enduser.db"));
				Statement st = db.createStatement()) {
			// Line comments are stripped first so that a "--" comment cannot swallow the next
			// statement. The script is then split at each semicolon, and each non-blank piece runs
			// as one statement on the SQLite file.
			String schema = new String(Files.readAllBytes(new File(ROOT, "enduser.sql").toPath())).replaceAll("--[^\n]*", "");
			for (String sql : schema.split(";")) if (!sql.trim().isEmpty()) st.executeUpdate(sql);
		}
	}

	void write(String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	/** java -jar target/skyblue-lcp.jar ARGS, in the working folder, with the decompressor stand-in on the library path. */
	Lcp start(String... args) throws Exception {
		// Arguments follow the jar, so they reach the server's main and not the JVM.
		List<String> cmd = new ArrayList<>(List.of(JAVA, "-Djava.library.path=" + new File(ROOT, "target/native"), "-jar", JAR));
		cmd.addAll(List.of(args));
		process = spawn(dir, output, cmd.toArray(new String[0]));
		console = new PrintWriter(process.getOutputStream(), true);
		// Waits up to 20 seconds for the start line; the result is not checked here.
		until(() -> output.toString(), "start server", 20);
		return this;
	}

	static Process spawn(File dir, StringBuffer output, String... cmd) throws Exception {
		// Stderr is merged into stdout, so stack traces land in the same buffer the tests search.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		started.add(p);
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[4096];
			try (InputStream in = p.getInputStream()) {
				// Reads until end of stream, decoding with the platform charset, so the buffer
				// grows for the whole life of the process.
				for (int n; (n = in.read(buf)) > 0; ) output.append(new String(buf, 0, n));
			} catch (Exception e) { }
		});
		// A daemon thread, so a reader blocked on a running process does not keep the test JVM
		// alive.
		reader.setDaemon(true);
		reader.start();
		return p;
	}

	/** The device stand-in on IP, announcing itself in MODE, with an optional access token. */
	static Process device(String ip, int mjpgPort, String mode, String... token) throws Exception {
		StringBuffer out = new StringBuffer();
		List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", JAR, new File(ROOT, "stubs/EmbeddedDevice.java").getPath(),
				ip, "" + mjpgPort, mode));
		cmd.addAll(List.of(token));
		Process p = spawn(ROOT, out, cmd.toArray(new String[0]));
		// Returns once the device prints " up", or after 30 seconds in any case.
		until(() -> out.toString(), " up", 30);
		return p;
	}

	static void stopAll() throws Exception {
		for (Process p : started) {
			p.destroyForcibly();
			p.waitFor();
		}
		started.clear();
	}

	/** Calls probe until its answer holds expected, for at most the given seconds; returns the last answer. */
	static String until(Supplier<String> probe, String expected, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The probe runs once before any wait, then every 200 ms; with 10 seconds it gets about 50
		// more tries.
		String answer = probe.get();
		while (!answer.contains(expected) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			answer = probe.get();
		}
		return answer;
	}

	String consoleAfter(String command, String expected) throws Exception {
		// Only output printed after this point is searched, so an older line with the same text
		// cannot end the wait.
		int from = output.length();
		console.println(command);
		return until(() -> output.substring(from), expected, 10);
	}

	/** Sends a raw request and reads the answer until the server closes the connection. */
	static String send(int port, String raw) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			OutputStream out = s.getOutputStream();
			// ISO-8859-1 maps each char to one byte and back, so binary bodies such as logs and
			// gzip data survive unchanged.
			out.write(raw.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			// readAllBytes returns only when the server closes the connection; a server that keeps
			// it open hits the 30-second timeout.
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			// Failures come back as text, so a failing assertion shows the cause as its message.
			return "failed: " + e;
		}
	}

	String get(String path, String... headers) {
		return send(port, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + String.join("", headers) + "\r\n");
	}

	String etlog(String path) {
		return send(port, "ETLOG " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
	}

	String post(String path, String body) {
		// body.length() counts chars, which equals the byte count only because send writes one
		// byte per char.
		return send(port, "POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
	}

	String signInGuest() {
		return post("/doLogin.ins", "mode=signin&username=guest&password=guest");
	}

	/** A WebSocket client that queues what it receives. */
	static class Ws extends WebSocketClient {
		/**
		 * Filled on the client's thread; tests take messages from it with a timed poll.
		 */
		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

		Ws(String uri) throws Exception {
			super(new java.net.URI(uri));
		}

		public void onOpen(ServerHandshake handshake) { }
		public void onMessage(String message) { messages.add(message); }
		public void onClose(int code, String reason, boolean remote) { }
		public void onError(Exception e) { }
	}
}
