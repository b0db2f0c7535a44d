/*
 * Runs the packaged server and checks, over raw sockets, the things a user would try. These are
 * file serving and redirects, the header echo instructions, Basic auth on /private, OPTIONS and
 * unknown methods, and the EXIT password. They also cover ETLog instructions in method and
 * query-string form, console commands, and the -conf and -boardip options. Each test starts its
 * own server on a fresh port in a fresh folder, and stopAll kills it afterwards.
 */
package SkyBlue.LCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The server as main() starts it: files, the special instructions, auth, methods, ETLog, console, options. */
public class HttpdServerTest {
	@After
	public void stop() throws Exception {
		Lcp.stopAll();
	}

	@Test
	public void servesFilesFoldersAndRefusesOthers() throws Exception {
		Lcp lcp = new Lcp().start();
		String home = lcp.get("/");
		assertTrue(home, home.startsWith("HTTP/1.1 200 OK") && home.contains("Content-Type: text/html") && home.contains("<html>home</html>"));
		String text = lcp.get("/note.txt");
		assertTrue(text, text.contains("Content-Type: text/plain") && text.contains("Content-Length: 15") && text.contains("plain text note"));
		String cors = "Origin: http://web.example\r\n";
		String crossGet = lcp.get("/note.txt", cors);
		// The cross-origin answer allows any origin with * and does not echo the Origin that was
		// sent.
		assertTrue(crossGet, crossGet.contains("Access-Control-Allow-Origin: *") && !crossGet.contains("\nhttp://web.example"));
		String crossPost = Lcp.send(lcp.port, "POST /note.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n" + cors + "Content-Length: 0\r\n\r\n");
		// A POST to a plain file returns the file the same way a GET does.
		assertTrue(crossPost, crossPost.contains("plain text note") && !crossPost.contains("\nhttp://web.example"));
		String folder = lcp.get("/sub");
		// A folder requested without a trailing slash is redirected to its index file.
		assertTrue(folder, folder.startsWith("HTTP/1.1 301") && folder.contains("Location: /sub/index.html"));
		assertTrue(lcp.get("/missing.html").startsWith("HTTP/1.1 404"));
		String escape = lcp.get("/../Httpd.cfg");
		// Climbing above the web root with .. is answered with 404, and no Httpd.cfg content comes
		// back.
		assertTrue(escape, escape.startsWith("HTTP/1.1 404") && !escape.contains("HTTPD_PORT"));
		String noHost = Lcp.send(lcp.port, "GET /note.txt HTTP/1.1\r\n\r\n");
		// A request without Host gets no answer at all; the server just closes the connection.
		assertEquals("", noHost);
		try (Socket silent = new Socket("127.0.0.1", lcp.port)) {
			silent.shutdownOutput();
			silent.setSoTimeout(5000);
			// A client that sends nothing and shuts its output sees the server close the
			// connection.
			assertEquals(-1, silent.getInputStream().read());
		}
	}

	@Test
	public void echoesTheRequestHeader() throws Exception {
		Lcp lcp = new Lcp().start();
		String plain = lcp.get("/_getrequestheader.ins", "X-Requested-With: probe\r\n");
		// The plain echo repeats the request headers as sent, in order.
		assertTrue(plain, plain.contains("Content-Type: text/plain") && plain.contains("Host: 127.0.0.1\r\nX-Requested-With: probe"));
		String html = lcp.get("/_getrequestheaderhtml.ins", "Accept: <b>\r\n");
		// The HTML echo escapes angle brackets and ends each line with <br>.
		assertTrue(html, html.contains("Content-Type: text/html") && html.contains("Accept: &lt;b&gt;<br>"));
	}

	@Test
	public void authPathServesOnlyRequestsWithTheRightCredentials() throws Exception {
		Lcp lcp = new Lcp().start();
		String wrong = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:nope".getBytes()) + "\r\n";
		// Wrong credentials and missing credentials both give 401.
		assertTrue(lcp.get("/private/index.html", wrong).startsWith("HTTP/1.1 401"));
		assertTrue(lcp.get("/private/index.html").startsWith("HTTP/1.1 401"));
		String right = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()) + "\r\n";
		String file = lcp.get("/private/index.html", right);
		assertTrue(file, file.startsWith("HTTP/1.1 200") && file.contains("<html>private</html>"));
		// the address that signed in is remembered, but another request from it still needs the credentials
		assertTrue(lcp.get("/private/index.html").startsWith("HTTP/1.1 401"));
		// A percent-encoded dot in the file name still gets 401.
		assertTrue(lcp.get("/private/index%2Ehtml").startsWith("HTTP/1.1 401"));
		// SHOWAUTHBROWSER lists the address that signed in.
		assertTrue(lcp.consoleAfter("SHOWAUTHBROWSER", "127.0.0.1").contains("127.0.0.1"));
	}

	@Test
	public void answersOptionsAndRejectsUnknownMethodsAndShellshock() throws Exception {
		Lcp lcp = new Lcp().start();
		// The preflight for the etlog method is allowed from any origin.
		String options = Lcp.send(lcp.port, "OPTIONS /index.html HTTP/1.1\r\nHost: 127.0.0.1\r\nAccess-Control-Request-Method: etlog\r\n\r\n");
		assertTrue(options, options.startsWith("HTTP/1.1 200") && options.contains("Access-Control-Allow-Origin: *")
				&& options.contains("Access-Control-Allow-Methods: ETLOG"));
		// An unknown method gets 400 Bad Request.
		assertTrue(Lcp.send(lcp.port, "BREW /index.html HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request"));
		// A User-Agent that opens with a shell function definition is refused with 403, and the
		// file is not sent.
		String attack = lcp.get("/index.html", "User-Agent: () { :; }; /bin/true\r\n");
		assertTrue(attack, attack.startsWith("HTTP/1.1 403 Forbidden") && !attack.contains("<html>home</html>"));
	}

	@Test
	public void exitStopsTheServerOnlyWithTheClosePassword() throws Exception {
		Lcp lcp = new Lcp().start();
		// Three wrong passwords after EXIT get the close password message and leave the server
		// running.
		assertTrue(Lcp.send(lcp.port, "EXIT\r\nwrong\r\nwrong\r\nwrong\r\n").contains("close password(3 time)"));
		assertTrue(lcp.get("/").contains("<html>home</html>"));
		try (Socket s = new Socket("127.0.0.1", lcp.port)) {
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			// EXIT followed by the CLOSE_PASS value from Httpd.cfg ends the server process within
			// 10 seconds.
			out.print("EXIT\r\nletmeout\r\n");
			out.flush();
			assertTrue(lcp.process.waitFor(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void answersETLogInstructions() throws Exception {
		Lcp lcp = new Lcp().start();
		// "this" asks for the server's own time, a number without a leading zero; any other name
		// answers 0.
		assertTrue(lcp.etlog("/this/time").matches("(?s).*\\{\"ETLog\":\\{\"server\":\\{\"time\":\"[1-9][0-9]+\"\\}\\}\\}.*"));
		assertTrue(lcp.etlog("/other/time").contains("\"time\":\"0\""));
		String load = lcp.etlog("/x/systemload/json");
		assertTrue(load, load.contains("application/json") && load.contains("\"systemLoad\":{\"get"));
		// serverload without a format answers with its usage line.
		assertTrue(lcp.etlog("/x/serverload").contains("Usage: EMBBEDDEDLOG serverload/json"));
		assertTrue(lcp.etlog("/x/wherecodereceiver/json").contains("{\"ETLog\":{}}"));
		assertTrue(lcp.etlog("/x/ls/edconnected").contains("No device connected data in EDLCP"));
		assertTrue(lcp.etlog("/x/deploymentapp").contains("{\"ETLog\":{\"error\":\"Wrong parameters.\"}}"));
		assertTrue(lcp.etlog("/x/deploymentapp/github").contains("Wrong parameter's number."));
		// The same instructions also work as query parameters over GET or POST: instruction names
		// the instruction, ed the target and type the format.
		assertTrue(lcp.get("/index.html?instruction=time&ed=this").contains("\"server\":{\"time\":\""));
		assertTrue(lcp.post("/index.html?instruction=systemload&ed=x&type=xml", "").contains("<ETLOG><systemLoad>"));
	}

	@Test
	public void consoleCommands() throws Exception {
		Lcp lcp = new Lcp().start();
		assertTrue(lcp.consoleAfter("help", "EXIT").contains("SHOWEDIP"));
		File other = new File(lcp.dir, "other");
		other.mkdirs();
		lcp.write("other/index.html", "<html>other root</html>");
		// CHPATH changes the web root while the server runs, so the next GET / is served from the
		// new folder.
		assertTrue(lcp.consoleAfter("CHPATH " + other, "Root Path was changed").contains(other.getPath()));
		assertTrue(lcp.consoleAfter("CURRENTPATH", "Current Path").contains("Current Path is \"" + other + "\""));
		assertTrue(lcp.get("/").contains("other root"));
		// CHPATH with no argument prints its usage.
		assertTrue(lcp.consoleAfter("CHPATH", "Command Error").contains("chpath pathname"));
		lcp.console.println("ADDEDIP 127.0.0.77");
		// A device added through the console has CNAME NONEDEFINE and also appears in edconnected.
		assertTrue(lcp.consoleAfter("SHOWEDIP", "127.0.0.77").contains("Embedded device IP: 127.0.0.77, Embedded device CNAME: NONEDEFINE"));
		assertTrue(lcp.etlog("/x/ls/edconnected").contains("{\"EDIP\":\"127.0.0.77\""));
		assertTrue(lcp.consoleAfter("NOSUCH", "Unknown").contains("[NOSUCH]<--Unknown command"));
		// KVSGET answers that the function is closed.
		assertTrue(lcp.consoleAfter("KVSGET x", "closed").contains("This function had been closed."));
		// Closing stdin must not make the console handler fail, and the server keeps serving.
		lcp.console.close();
		Thread.sleep(1000);
		assertFalse(lcp.output.toString().contains("UserCommandHandler"));
		assertTrue(lcp.get("/").contains("other root"));
	}

	@Test
	public void confAndBoardipOptions() throws Exception {
		Lcp lcp = new Lcp();
		int otherPort = Lcp.nextPort++;
		// The alternative config sets its own port, web root, index file and auth pair.
		lcp.write("alt.cfg", "HTTPD_PORT=" + otherPort + "\nWWWROOT_PATH=alt\nINDEX_FILE=start.html\nCACHED_PATH=cached\nAUTH=/private:a:b\n");
		lcp.write("alt/start.html", "<html>alt</html>");
		lcp.start("-conf", "alt.cfg", "-verbose", "-boardip", "127.0.0.99");
		assertTrue(Lcp.send(otherPort, "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").contains("<html>alt</html>"));
		// Nothing serves the default web root on the port that Httpd.cfg named.
		assertFalse(lcp.get("/").contains("home"));
		// -boardip sets the board IP that SHOWETBOARDIP reports.
		assertTrue(lcp.consoleAfter("SHOWETBOARDIP", "IP is").contains("Setted Embedded Board IP is \"127.0.0.99\""));
	}
}
