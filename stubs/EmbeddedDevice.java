/*
 * Stand-in for an embedded device (a board running the LCP connector). Not the real board:
 * it speaks the protocol that ED_conn and ED_ConnectionManagement use, on the fixed ports,
 * bound to one loopback address, so several devices can run on 127.0.0.2, 127.0.0.3, ...
 *   9197  one line per connection: "ack isAlive;" -> true, "edinfo encrypt_aps;" -> access token
 *   9003  after "start_logging": log records "seq=<n> time=<ms> value=<v>" until "stop_logging"
 *   8191  sensor lines "<command> <a/b/c>" -> one answer line (set/get keep values per device)
 *   <mjpg port>  HTTP "GET /?action=snapshot" -> a generated JPEG-framed snapshot
 * It announces itself by multicast to 224.0.0.13:12345 every 2 seconds.
 * Run (from the project root, with the server jar built):
 *   java -cp target/skyblue-lcp.jar stubs/EmbeddedDevice.java IP MJPGPORT [MODE [TOKEN]]
 * MODE: plain (skyblue:connecttolcp), withoutbsf (skyblue:connecttolcpwithoutbsf),
 *       cname:NAME (skyblue:x:NAME), z:NAME (the cname form encrypted with SkyBlueCipher), none.
 * TOKEN: the access token; by default SkyBlueEncrypt("guest_token").
 */
import SkyBlue.LCP.Security.SkyBlueCipher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EmbeddedDevice {
	static String ip;
	static String token;
	static Map<String, String> sensors = new ConcurrentHashMap<>();
	static int snapshots = 0;

	interface Handler { void handle(Socket s) throws Exception; }

	static void serve(int port, Handler handler) throws Exception {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(ip, port));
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
		ip = args[0];
		int mjpgPort = Integer.parseInt(args[1]);
		String mode = args.length > 2 ? args[2] : "plain";
		SkyBlueCipher cipher = new SkyBlueCipher();
		token = args.length > 3 ? args[3] : cipher.SkyBlueEncrypt("guest_token");

		serve(9197, s -> {
			String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			if (line != null && line.startsWith("ack isAlive")) out.print("true\r\n");
			else if (line != null && line.startsWith("edinfo encrypt_aps")) out.print(token + "\r\n");
			out.flush();
		});
		serve(9003, EmbeddedDevice::logStream);
		serve(8191, s -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			String line;
			while ((line = in.readLine()) != null) {
				out.print(sensor(line.trim()) + "\n");
				out.flush();
			}
		});
		serve(mjpgPort, EmbeddedDevice::snapshot);
		System.out.println("device " + ip + " up, token " + token);

		String announce = mode.equals("withoutbsf") ? "skyblue:connecttolcpwithoutbsf"
				: mode.startsWith("cname:") ? "skyblue:x:" + mode.substring(6)
				: mode.startsWith("z:") ? "z" + cipher.SkyBlueEncrypt("skyblue:x:" + mode.substring(2))
				: "skyblue:connecttolcp";
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(ip, 0));
		byte[] msg = announce.getBytes();
		while (!mode.equals("none")) {
			udp.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("224.0.0.13"), 12345));
			Thread.sleep(2000);
		}
	}

	// streams log records from "start_logging" until "stop_logging" is read
	static void logStream(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		StringBuilder received = new StringBuilder();
		byte[] buf = new byte[256];
		while (received.indexOf("start_logging") < 0) {
			int n = in.read(buf);
			if (n < 0) return;
			received.append(new String(buf, 0, n));
		}
		boolean[] stop = { false };
		new Thread(() -> {
			try {
				StringBuilder rest = new StringBuilder();
				int n;
				while (rest.indexOf("stop_logging") < 0 && (n = in.read(buf)) >= 0) rest.append(new String(buf, 0, n));
			} catch (Exception e) { }
			stop[0] = true;
		}).start();
		for (int seq = 1; !stop[0]; seq++) {
			long time = System.currentTimeMillis();
			out.write(("seq=" + seq + " time=" + time + " value=" + (time % 1000) + "\n").getBytes());
			out.flush();
			Thread.sleep(50);
		}
	}

	static String sensor(String line) {
		String[] cmd = line.split(" ", 2);
		String[] p = (cmd.length > 1 ? cmd[1] : "").split("/");
		switch (cmd[0]) {
		case "set":
			sensors.put(p[0] + "/" + p[1], p[2]);
			return p[2];
		case "get":
			return sensors.getOrDefault(p[0] + "/" + p[1], "-1");
		case "gpio":
		case "pwm":
			sensors.put(cmd[0] + "/" + p[0], p[1]);
			return cmd[0] + " " + p[0] + "=" + p[1];
		case "spi":
			return p[2];	// MOSI wired to MISO: the value written is read back
		default:
			return cmd[0] + " " + String.join(",", p);
		}
	}

	static void snapshot(Socket s) throws Exception {
		String request = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		OutputStream out = s.getOutputStream();
		if (request == null || !request.startsWith("GET /?action=snapshot")) {
			out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
			return;
		}
		String frame = "snapshot " + (++snapshots) + " of " + ip + " at " + System.currentTimeMillis();
		byte[] body = new byte[frame.length() + 4];
		body[0] = (byte) 0xFF; body[1] = (byte) 0xD8;
		System.arraycopy(frame.getBytes(), 0, body, 2, frame.length());
		body[body.length - 2] = (byte) 0xFF; body[body.length - 1] = (byte) 0xD9;
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
		out.write(body);
		out.flush();
	}
}
