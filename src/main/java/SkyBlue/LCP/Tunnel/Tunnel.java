/*
 * Runs one tunnel on its own thread, using only the first session. It opens the node connection,
 * sends the first string, then relays until either side stops. It closes both sockets only in the
 * "cutanddonotcreatenewsocket" mode.
 */
package SkyBlue.LCP.Tunnel;

// Tunnels a browser connection to the node: sends the first string, then relays both ways
public class Tunnel extends Thread {
	private TunnelChannelSessionInfo[] sessions;
	private String mode;
	private String firstStrToNode = "";
	private volatile TunnelChannel tunnelChannel;

	public Tunnel(TunnelChannelSessionInfo[] sessions, String mode) {
		this.sessions = sessions;
		this.mode = mode;
	}

	public void setFirstStrToNode(String firstStrToNode) {
		this.firstStrToNode = firstStrToNode;
	}

	public TunnelChannel getTunnelChannel() {
		return tunnelChannel;
	}

	public void run() {
		TunnelChannel channel = new TunnelChannel(sessions[0]);
		// Published through the volatile field so another thread can reach the channel while it
		// relays.
		tunnelChannel = channel;
		try {
			if (channel.isConnected()) {
				channel.send(firstStrToNode);
				channel.relay();
			}
		} catch (Exception e) {
			System.out.println("Tunnel: " + e);
		}
		if (mode.equals("cutanddonotcreatenewsocket")) {
			channel.close();
		}
	}
}
