/*
 * A Runnable that, when its type is "input" (compared case-insensitively), copies bytes from
 * inputStream to outputStream. Each pass reads up to 4096 bytes and writes and flushes exactly the
 * number read. It stops when the source reports end of stream or when any read or write throws.
 */
package SkyBlue.LCP.Websocketd;

import java.io.InputStream;
import java.io.OutputStream;

public class WsStreamer implements Runnable {
	InputStream inputStream = null;
	OutputStream outputStream = null;
	String type = "input";
	Thread threadObj = null;

	public WsStreamer(String type, InputStream read, OutputStream netIn) {
		this.inputStream = read;
		this.outputStream = netIn;
		this.type = type;

		this.threadObj = null;
	}

	public void addThreadObj(Thread obj) {
		threadObj = obj;
	}

	public void run() {
		int bufferSize = 4096;
		byte[] buffer = new byte[bufferSize];
		try {
			while (true) {
				if (type.equalsIgnoreCase("input")) {
					int c = inputStream.read(buffer);
					// end of stream: the peer closed the connection
					if (c < 0) {
						System.out.println("Connection to host lost.");
						return;
					}
					if (c > 0) {
						outputStream.write(buffer, 0, c);
						outputStream.flush();
					}
				} else if (type.equalsIgnoreCase("output")) {

				}
			}
		} catch (Exception e)
		{
			System.out.println("Connection to host lost.");
		}
	}
}
