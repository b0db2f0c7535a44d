package SkyBlue.LCP.Tunnel;

import java.net.Socket;

// Where a tunnel goes (the node host and port) and the browser socket it serves
public class TunnelChannelSessionInfo {
	String host;
	int port;
	Socket client;

	/**
	 * The fields are package-visible, so TunnelChannel reads them directly.
	 */
	public TunnelChannelSessionInfo(String host, int port, Socket client) {
		this.host = host;
		this.port = port;
		this.client = client;
	}
}
