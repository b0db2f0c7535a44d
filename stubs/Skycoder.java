/*
 * Stand-in for the skycoder deployer and its code receiver (DEPLOYERIP:DEPLOYERPORT and
 * CODERECEIVERIP:CODERECEIVERPORT), which the server checks at start and forwards
 * "/githuboauth" and "?code=" requests to. Not the real skycoder: the deployer answers each
 * forwarded request with an HTTP answer that reports the request line it got, then closes;
 * the code receiver accepts connections and reads what it is sent.
 * Run: java stubs/Skycoder.java [DEPLOYERPORT [CODERECEIVERPORT [HOST]]]   (defaults 8393 8595 127.0.0.1)
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Skycoder {
	interface Handler { void handle(Socket s) throws Exception; }

	static void serve(ServerSocket server, Handler handler) {
		new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> {
						try (s) { handler.handle(s); } catch (Exception e) { }
					}).start();
				} catch (Exception e) { return; }
			}
		}).start();
	}

	public static void main(String[] args) throws Exception {
		int deployerPort = args.length > 0 ? Integer.parseInt(args[0]) : 8393;
		int receiverPort = args.length > 1 ? Integer.parseInt(args[1]) : 8595;
		InetAddress host = InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1");
		serve(new ServerSocket(deployerPort, 50, host), s -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String requestLine = in.readLine();
			int headers = 0;
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) headers++;
			String body = "{\"deployer\":{\"request\":\"" + requestLine + "\",\"headers\":\"" + headers + "\"}}";
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length()
					+ "\r\nConnection: close\r\n\r\n" + body).getBytes());
			out.flush();
		});
		serve(new ServerSocket(receiverPort, 50, host), s -> s.getInputStream().readAllBytes());
		System.out.println("skycoder stand-in: deployer " + deployerPort + ", code receiver " + receiverPort);
	}
}
