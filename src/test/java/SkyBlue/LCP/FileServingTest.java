/*
 * Checks three things: gzip answers built from the copy kept under CACHED_PATH, answers from the
 * in-memory cache enabled by INMEMORYFILECACHED, and the access log written when
 * HTTP_ACCESS_LOG_ENABLE is set. Answers are read raw through Lcp.send, and gunzip unzips their
 * bodies.
 */
package SkyBlue.LCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;

/** gzip answers from CACHED_PATH, the in-memory cache, and the access log. */
public class FileServingTest {
	/**
	 * Sent as an extra header so the server answers with a gzip body.
	 */
	static final String GZIP = "Accept-Encoding: gzip, deflate\r\n";

	@After
	public void stop() throws Exception {
		Lcp.stopAll();
	}

	/** The body of an answer, as long as its Content-Length says, unzipped. */
	static String gunzip(String answer) throws Exception {
		Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(answer);
		assertTrue(answer, length.find() && answer.contains("Content-Encoding: gzip"));
		// The body is cut at Content-Length rather than read to the end, so any bytes after it are
		// ignored.
		int start = answer.indexOf("\r\n\r\n") + 4;
		// ISO-8859-1 recovers the exact compressed bytes from the string.
		byte[] body = answer.substring(start, start + Integer.parseInt(length.group(1))).getBytes(StandardCharsets.ISO_8859_1);
		return new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes());
	}

	static File cachedCopy(Lcp lcp) throws Exception {
		// Any file under cached whose path ends in note.txt counts; when there is none, the
		// nonexistent File "none" makes isFile false.
		return Files.walk(new File(lcp.dir, "cached").toPath()).filter(p -> p.toString().endsWith("note.txt")).findFirst()
				.map(p -> p.toFile()).orElse(new File("none"));
	}

	@Test
	public void gzipCopyIsMadeOnceAndReused() throws Exception {
		Lcp lcp = new Lcp().start();
		assertEquals("plain text note", gunzip(lcp.get("/note.txt", GZIP)));
		File copy = cachedCopy(lcp);
		assertTrue(copy.isFile());
		long made = copy.lastModified();
		// More than a second passes, so a rewrite would change lastModified even on file systems
		// with one-second timestamps.
		Thread.sleep(1100);
		assertEquals("plain text note", gunzip(lcp.get("/note.txt", GZIP)));
		assertEquals(made, copy.lastModified());
		// Without gzip, the plain answer ends with the text, a CRLF and a NUL char.
		assertTrue(lcp.get("/note.txt").endsWith("plain text note\r\n\0"));
	}

	@Test
	public void inMemoryCacheServesGzipAndPlainFiles() throws Exception {
		Lcp lcp = new Lcp("INMEMORYFILECACHED=true").start();
		assertEquals("plain text note", gunzip(lcp.get("/note.txt", GZIP)));
		assertEquals("plain text note", gunzip(lcp.get("/note.txt", GZIP)));
		// The server's output marks the hit on its in-memory cache.
		assertTrue(lcp.output.toString().contains("[in-memory cached]"));
		String plain = lcp.get("/note.txt");
		assertTrue(plain, plain.contains("Content-Length: 15") && plain.contains("\r\n\r\nplain text note"));
	}

	@Test
	public void accessLogGetsEachRequest() throws Exception {
		Lcp lcp = new Lcp("HTTP_ACCESS_LOG_ENABLE=true", "HTTP_ACCESS_LOG_PATH=logs").start();
		lcp.get("/note.txt");
		Lcp.send(lcp.port, "BREW /note.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
		File log = new File(lcp.dir, "logs/.bluesky_htaccess_" + lcp.port + "/access-1.log");
		// The log is written after the answer, so the test waits until the BREW request shows up
		// in it.
		String text = Lcp.until(() -> {
			try {
				return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
			} catch (Exception e) {
				return "";
			}
		}, "BREW", 20);
		// GET entries carry @methodField and an escape sequence before the request line.
		assertTrue(text, text.contains("@methodField\"\u001b[1;36mGET /note.txt HTTP/1.1"));
		// An unknown method is logged too, marked "UNKNOWN HTTP methods".
		assertTrue(text, text.contains("BREW /note.txt HTTP/1.1") && text.contains("UNKNOWN HTTP methods"));
		// without HTTP_ACCESS_LOG_PATH the log goes beside the jar
		Lcp plain = new Lcp("HTTP_ACCESS_LOG_ENABLE=true").start();
		plain.get("/note.txt");
		// Here the log folder lands in target, beside the jar, and not in the working folder.
		File beside = new File(new File(Lcp.JAR).getParentFile(), ".bluesky_htaccess_" + plain.port + "/access-1.log");
		assertTrue(Lcp.until(() -> beside.exists() ? "made" : "", "made", 20).equals("made"));
		// No folder literally named null may appear in the working folder.
		assertFalse(new File(plain.dir, "null").exists());
	}
}
