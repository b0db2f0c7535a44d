/*
 * Runs a WebSocket server on its own thread and pushes a small JSON point to every client every
 * sleepTime milliseconds. The nested server echoes each incoming text to all clients and announces
 * new connections the same way. Construction picks a port that no local listener answers on and
 * creates the server, run starts it and loops forever, and close stops it.
 */
package SkyBlue.LCP.EDLoggingControl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

class TwoWaysCommunicationThread extends Thread {
	/**
	 * Relays traffic: each received text, and a notice for each opened connection, goes to all
	 * connected clients, the sender included.
	 */
	class TwoWaysCommunication extends WebSocketServer {
		public TwoWaysCommunication(int port) {
			super(new InetSocketAddress(port));
		}
		public int getPort(){
			return super.getPort();
		}

		@Override
		public void onClose(WebSocket wsocket, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket wsocket, Exception exception) {
		}

		@Override
		public void onMessage(WebSocket wsocket, String message) {
			sendToAll(message);
		}

		@Override
		public void onOpen(WebSocket webSocket, ClientHandshake handshake) {
			sendToAll("new connection: " + handshake.getResourceDescriptor());
		}

		public void sendToAll( String text ) {
			Collection<WebSocket> con = connections();
			synchronized ( con ) {
				for( WebSocket c : con ) {
					c.send( text );
				}
			}
		}
	}
	/**
	 * 0 means unset; init turns it into 9297 or a random port, then into the port the server
	 * reports.
	 */
	int port = 0;
	/**
	 * Delay in milliseconds between pushed points in run.
	 */
	long sleepTime = 300;
	private TwoWaysCommunication webSocketServer;
	public Thread thread;
	public TwoWaysCommunicationThread(Thread t){
		this.thread = t;
		init();
	}
	public TwoWaysCommunicationThread(Thread t, int port){
		this.thread = t;
		this.port = port;
		init();
	}
	private void init(){
		if(this.port == 0) this.port = 9297;
		// pick a random unprivileged port when this one is taken locally
		while(isPortInUse("127.0.0.1", this.port)) 
			this.port = 1024 + (int)Math.floor(Math.random()*(10000-1024));
		this.webSocketServer = new TwoWaysCommunication(this.port);
		this.port = this.webSocketServer.getPort();
	}
	/**
	 * Returns true only when a connection opens; any exception, a refused connect included, counts
	 * as free.
	 */
	private boolean isPortInUse(String host, int port){
		boolean res = false;
		try{
			new Socket(host, port).close();
			res = true;
		}catch(Exception e){
			res = false;
		}
		return res;
	}
	/**
	 * Interruption and I/O errors while stopping are swallowed, so callers get no failure signal.
	 */
	public void close(){
		try{
			webSocketServer.stop();
		}catch(IOException | InterruptedException e){}
	}
	public String getPort(){return this.webSocketServer.getPort()+"";}

	/**
	 * start launches the server on its own thread, so this loop runs beside it. Each point has x
	 * fixed at 300 and y a floored double from 0 to 99, sent as text like 42.0. An interrupt
	 * during sleep only skips to the next pass, so the loop never ends.
	 */
	public void run(){
		this.webSocketServer.start();
		String x_osc = "";
		while(true){
			this.webSocketServer.sendToAll("{\"x\":\""+300+"\",\"y\":\""+Math.floor(Math.random()*100)+"\"}");
			try{
				Thread.sleep(this.sleepTime);
			}catch(InterruptedException e){continue;}
		}
	}
}
