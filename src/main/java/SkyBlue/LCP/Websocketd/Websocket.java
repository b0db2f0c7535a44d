/*
 * Answers a connection whose request is already parsed into headerReader and methodLine in one of
 * three ways: a 301 redirect, a tunnel that replays the request to a backend WebSocket server over
 * the same client socket, or a local WebSocket upgrade handshake. The redirect and the handshake
 * write their replies through out, which the constructor opens on the client socket.
 */
package SkyBlue.LCP.Websocketd;

import SkyBlue.LCP.EDLoggingControl.ED_conn;
import SkyBlue.LCP.EDLoggingControl.ED_database;
import SkyBlue.LCP.Httpd.Methods.HeaderReader;
import SkyBlue.LCP.Httpd.Methods.HeaderResponse;
import SkyBlue.LCP.Httpd.Methods.SendData;
import SkyBlue.LCP.Httpd.core.ServerSetting;
import SkyBlue.LCP.Tunnel.Tunnel;
import SkyBlue.LCP.Tunnel.TunnelChannel;
import SkyBlue.LCP.Tunnel.TunnelChannelSessionInfo;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;

public class Websocket extends SendData {
	protected HeaderReader headerReader;
	public boolean isDoHandshake = false;
	private Socket incoming;
	private boolean isDebug = false;
	private Vector<String> methodLine;
	private ED_database ED_DB;
	private ED_conn logging;
	BufferedReader in;
	PrintWriter out;
	protected ServerSetting serverSetting;

	public Websocket(HeaderReader headerObj, Vector<String> methodLine,
			BufferedReader br, PrintWriter dummy, Socket incoming,
			ServerSetting serverSetting, ED_conn logging, ED_database ED_DB) {
		super(serverSetting);
		// headerReader
		this.headerReader = headerObj;
		// serverSetting
		this.serverSetting = serverSetting;
		// methodLine
		this.methodLine = methodLine;
		// in
		this.in = br;
		// incoming
		this.incoming = incoming;

		this.logging = logging;
		this.ED_DB = ED_DB;

		try {
			// Autoflush is on, so each reply reaches the client at once; if opening the stream
			// fails, the error is only printed and out stays null.
			out = new PrintWriter(this.incoming.getOutputStream(), true);
		} catch (Exception e) {
			System.out.println("WebSocket_out: " + e);
			e.printStackTrace();
		}

		init();
	}

	private void init() {
		isDoHandshake = false;
	}

	/**
	 * Writes a header-only 301 reply pointing at url; the write is not checked, and the method
	 * always returns true.
	 */
	public boolean movePermanent(String url) {
		boolean result = true;

		HeaderResponse headerResponse = new HeaderResponse(out);

		headerResponse.setStatusCode(headerReader.getHttpVersion()
				+ " 301 Moved Permanently");

		headerResponse.setHeaderVal(HeaderResponse.Location, url);
		headerResponse.setHeaderVal(HeaderResponse.ContentLength, "0");
		headerResponse.setHeaderVal(HeaderResponse.CacheControl, "no-cache");
		headerResponse.write();
		return result;
	}

	public boolean openTunnelToWebSocketServer(String wsHostName, int wsPort) {
		boolean result = true;
		String mLine = "";
		// Rejoins the request-line tokens with single spaces, e.g. GET, /chat, HTTP/1.1 becomes
		// "GET /chat HTTP/1.1" once the trailing space is trimmed.
		for (int i = 0; i < methodLine.size(); i++) {
			mLine += methodLine.elementAt(i) + " ";
		}
		mLine = mLine.trim();

		// The backend receives the client's request line and header text before any relayed bytes.
		String firstStrToNode = mLine + "\n" + headerReader.toString() + "\n";
		TunnelChannelSessionInfo[] sessionInfo = new TunnelChannelSessionInfo[] { new TunnelChannelSessionInfo(
				wsHostName, wsPort, incoming) };
		Tunnel tunnel = new Tunnel(sessionInfo, "cutanddonotcreatenewsocket");
		tunnel.setFirstStrToNode(firstStrToNode);

		tunnel.start();
		TunnelChannel tc = tunnel.getTunnelChannel();

		// wait until the tunnel has set up its channel
		while (tc == null) {
			tc = tunnel.getTunnelChannel();
		}

		try {
			// Blocks the caller until the tunnel thread ends, so this method returns only after
			// the relay finishes; result is true in every case.
			tunnel.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return result;
	}

	public boolean doHandshake() {
		boolean result = false;
		String wsKey = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

		String wsKey_val = headerReader.getHeaderVal(HeaderReader.Sec_WebSocket_Key);

		// The handshake runs only when the key header value is not a single space; otherwise
		// nothing is written and false is returned.
		if (!wsKey_val.equalsIgnoreCase(" ")) {

			result = true;

			// The accept value is the Base64 of the SHA-1 digest of the client key followed by the
			// fixed GUID in wsKey, as the WebSocket handshake defines.
			String field = wsKey_val + wsKey;
			String algorithm = "SHA-1";

			Encryption encryption = new Encryption(algorithm);
			byte[] digestDataFromField = encryption.toHashValue(field);
			String encryptedDataFromField = encryption
					.toEncryptedString(digestDataFromField);
			System.out.println(encryptedDataFromField);
			// Base64 is applied to the raw digest bytes; the string from toEncryptedString is only
			// printed.
			String ret = new String(Base64.encodeBase64(digestDataFromField));

			System.out.println(ret);

			HeaderResponse headerResponse = new HeaderResponse(out);

			headerResponse.setStatusCode(headerResponse.getHttpVersion()
					+ " 101 Web Socket Protocol Handshake");

			headerResponse.setHeaderVal(HeaderResponse.Sec_WebSocket_Accept, ret);
			headerResponse.setHeaderVal(HeaderResponse.Connection, "Upgrade");
			headerResponse.setHeaderVal(HeaderResponse.Upgrade, "websocket");

			headerResponse.write();

			doCommunication();
		}

		return result;
	}

	private void doCommunication() {

	}

	public static void main(String[] args) {

	}
}
