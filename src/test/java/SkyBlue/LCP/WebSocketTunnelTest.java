/*
 * Checks that a WebSocket upgrade request to the server is tunnelled to the node process at
 * WS_SERVERIP:WS_SERVERPORT, and that when that connection fails, plain HTTP serving still works.
 * The tests expect node to echo each message back in the order it was sent.
 */
package SkyBlue.LCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** A WebSocket upgrade is tunnelled to WS_SERVERIP:WS_SERVERPORT (the node stand-in echoes). */
public class WebSocketTunnelTest {
	/**
	 * Headers of a version-13 WebSocket upgrade request, sent after the request line and Host.
	 */
	static final String UPGRADE = "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n"
			+ "Sec-WebSocket-Version: 13\r\n";

	@After
	public void stop() throws Exception {
		Lcp.stopAll();
	}

	@Test
	public void messagesMakeTheRoundTripThroughTheTunnel() throws Exception {
		int nodePort = Lcp.nextPort++;
		StringBuffer nodeOut = new StringBuffer();
		Lcp.spawn(Lcp.ROOT, nodeOut, "node", "stubs/ws-node.js", "" + nodePort);
		// Waits until node prints listening, so the server is only pointed at a port that is
		// already open.
		Lcp.until(() -> nodeOut.toString(), "listening", 20);
		Lcp lcp = new Lcp("WS_SERVERIP=127.0.0.1", "WS_SERVERPORT=" + nodePort).start();
		Lcp.Ws ws = new Lcp.Ws("ws://127.0.0.1:" + lcp.port + "/chat");
		assertTrue(ws.connectBlocking());
		ws.send("first");
		ws.send("second");
		// Each poll waits up to 10 seconds, so a lost message fails the assertion instead of
		// hanging the test.
		assertEquals("first", ws.messages.poll(10, TimeUnit.SECONDS));
		assertEquals("second", ws.messages.poll(10, TimeUnit.SECONDS));
		ws.closeBlocking();
		try (java.net.Socket raw = new java.net.Socket("127.0.0.1", lcp.port)) {
			// Connection holds a token list here, and the server must still see the upgrade and
			// answer with status 101.
			raw.getOutputStream().write(("GET /chat HTTP/1.1\r\nHost: 127.0.0.1\r\n" + UPGRADE.replace("Connection: Upgrade", "Connection: keep-alive, Upgrade") + "\r\n").getBytes());
			String status = new java.io.BufferedReader(new java.io.InputStreamReader(raw.getInputStream())).readLine();
			assertTrue(status, status.startsWith("HTTP/1.1 101"));
		}
	}

	@Test
	public void upgradeEndsWhenTheNodeIsDown() throws Exception {
		// Nothing listens on this fresh port, so opening the tunnel must fail.
		Lcp lcp = new Lcp("WS_SERVERIP=127.0.0.1", "WS_SERVERPORT=" + Lcp.nextPort++).start();
		String upgrade = lcp.get("/chat", UPGRADE);
		// An empty answer means the server closed the connection without sending any response.
		assertEquals("", upgrade);
		assertTrue(lcp.output.toString().contains("Tunnel: cannot connect"));
		// The failed tunnel must leave the server serving ordinary pages.
		assertTrue(lcp.get("/").contains("<html>home</html>"));
	}
}
