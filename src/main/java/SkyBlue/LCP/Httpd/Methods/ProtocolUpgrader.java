/*
 * Turns an HTTP request into a WebSocket tunnel, using the header reader the given Get has already
 * filled. doUpgrade requires Upgrade: websocket together with a Connection header containing
 * "upgrade". When both hold, a Websocket built on the same streams and socket opens a tunnel to
 * the server IP and port from the settings, and the outcome is recorded on the Get through
 * setUpgradedProtocol; otherwise nothing is opened and false is returned.
 */
package SkyBlue.LCP.Httpd.Methods;

import SkyBlue.LCP.EDLoggingControl.ED_conn;
import SkyBlue.LCP.EDLoggingControl.ED_database;
import SkyBlue.LCP.Httpd.core.ServerSetting;
import SkyBlue.LCP.Websocketd.Websocket;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

public class ProtocolUpgrader
{
	private Socket incoming;
	private boolean isDebug = false;
	private Vector<String> methodLine;
	public HeaderReader headerReader;
	private ED_database ED_DB;
	private ED_conn logging;
	protected Get get;
	protected ServerSetting serverSetting;
	BufferedReader in;
	PrintWriter out;

	public ProtocolUpgrader(Get get, Vector<String> methodLine,
			BufferedReader in, PrintWriter out, Socket incoming,
			ServerSetting serverSetting, ED_conn logging,
			ED_database ED_DB)
	{

		this.methodLine = methodLine;
		this.in = in;
		this.incoming = incoming;
		this.serverSetting = serverSetting;
		this.ED_DB = ED_DB;
		this.get = get;
		this.logging = logging;
		this.out = out;
		// The Get must have parsed the headers before this constructor runs, since the reader is
		// taken from it here.
		headerReader = this.get.getReqHeader();
	}

	public boolean doUpgrade()
	{
		boolean isOK = false;
		Websocket myWebsocket = null;
		if (headerReader.getHeaderVal(HeaderReader.Upgrade).equalsIgnoreCase("WEBSOCKET"))
		{
			// Connection may list several tokens, such as "keep-alive, Upgrade", so a contains
			// test is used.
			if (headerReader.getHeaderVal(HeaderReader.Connection).toUpperCase().contains("UPGRADE"))
			{
				System.out.println(headerReader.getHeaderVal(HeaderReader.Sec_WebSocket_Key) + " Websocket upgrade request ok!");
				myWebsocket = new Websocket(headerReader, methodLine, in, out, incoming, serverSetting, logging, ED_DB);
				isOK = myWebsocket.openTunnelToWebSocketServer(serverSetting.WS_SERVERIP, serverSetting.WS_SERVERPORT);
				get.setUpgradedProtocol(isOK);
			}
			else
			{
				System.out.println("Websocket upgrade request failed!");
			}
		}

		return isOK;
	}
}
