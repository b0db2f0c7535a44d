/*
 * Connects a browser socket to a node socket and copies bytes both ways on two threads. It returns
 * when either direction ends.
 */
package SkyBlue.LCP.Tunnel;

import SkyBlue.LCP.Websocketd.WsStreamer;

import java.io.IOException;
import java.net.Socket;

// The connection between the browser socket and the node, relayed both ways
public class TunnelChannel {
	private Socket client;
	private Socket node;

	TunnelChannel(TunnelChannelSessionInfo session) {
		client = session.client;
		try {
			// If this fails, node stays null, so isConnected reports false and send must not be
			// called.
			node = new Socket(session.host, session.port);
		} catch (IOException e) {
			System.out.println("Tunnel: cannot connect to " + session.host + ":" + session.port + " " + e);
		}
	}

	boolean isConnected() {
		return node != null;
	}

	void send(String str) throws IOException {
		node.getOutputStream().write(str.getBytes());
		node.getOutputStream().flush();
	}

	// relay until one side closes
	void relay() throws IOException, InterruptedException {
		Thread toNode = new Thread(new WsStreamer("input", client.getInputStream(), node.getOutputStream()));
		Thread toClient = new Thread(new WsStreamer("input", node.getInputStream(), client.getOutputStream()));
		toNode.start();
		toClient.start();
		// Polls every 20 ms and returns as soon as one copier ends; the other copier may still be
		// running.
		while (toNode.isAlive() && toClient.isAlive()) {
			Thread.sleep(20);
		}
	}

	void close() {
		try {
			client.close();
			if (node != null) node.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
