/*
 * Talks to a Redis server over a raw socket, writing inline text commands and parsing replies by
 * hand. connectRedisServer must run first, because it opens the socket and the streams that set,
 * get, keys, save and closeConnection use. Keys, values and patterns go through encode before
 * sending, and returned keys and values through decode. Only host, port and line survive
 * serialization; the socket and streams are transient and must be reopened after deserializing.
 */
package SkyBlue.LCP.EDLoggingControl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.Socket;
import java.net.UnknownHostException;

public class redisControl implements Serializable {
	private int redisPort = 6379;
	private String redisIP = "127.0.0.1";
	private transient Socket socket;
	/**
	 * reader and reader2 wrap the same socket input with separate buffers, so bytes one has
	 * buffered are invisible to the other; set, save and closeConnection read through reader, get
	 * and keys through reader2.
	 */
	private transient BufferedReader reader;
	private transient DataOutputStream writer;
	private String line;
	private transient DataInputStream reader2;
	public redisControl(String ip, int port){
		redisIP = ip;
		redisPort = port;
	}
	public String redisIP(){
		return this.redisIP;
	}
	public int redisPort(){
		return this.redisPort;
	}
	/**
	 * Returns false when the host is unknown or the connect fails; if opening the streams fails,
	 * the error is printed and the result still reflects the socket state.
	 */
	public boolean connectRedisServer(){
		try{
			this.socket = new Socket(this.redisIP, this.redisPort);
			this.socket.setReuseAddress(true);
		}catch(UnknownHostException e){
			return false;
		}catch(IOException e){
			return false;
		}
		try{
			this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			this.reader2 = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
			this.writer = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return this.socket.isConnected();
	}
	/**
	 * Sends quit and closes the socket only after a +OK reply; any other reply leaves it open and
	 * returns false.
	 */
	public boolean closeConnection(){
		boolean res = false;
		try{
			if(!this.socket.isClosed()){
				this.writer.writeBytes(new String("quit\r\n"));
				this.writer.flush();
				if((reader.readLine()).trim().equals("+OK")){
					this.socket.close();
					res = true;
				}
			}else
				this.printServerClosed();
		}catch(IOException e){ printServerClosed(); res = false;}
		return res;
	}
	/**
	 * Succeeds only on a reply that is exactly +OK after trimming.
	 */
	public boolean save(){
		boolean res = false;
		try{
			if(!this.socket.isClosed()){
				this.writer.writeBytes(new String("save\r\n"));
				this.writer.flush();
				if((reader.readLine()).trim().equals("+OK")){
					res = true;
				}
			}else
				this.printServerClosed();
		}catch(IOException e){ 
			this.printServerClosed(); 
			res = false;}
		return res;
	}
	/**
	 * An IOException prints the closed notice and yields false; any reply other than +OK yields
	 * false without a message.
	 */
	public boolean set(String key, String value){
		boolean res = false;
		try{
			if(!this.socket.isClosed()){

				// spaces and line breaks would split the inline command, so they are encoded
				key = encode(key);
				value = encode(value);
				this.writer.writeBytes(new String("set "+key+ " "+value+"\r\n"));
				this.writer.flush();
				if((reader.readLine()).trim().equals("+OK")){
					res = true;
				}
			}else
				this.printServerClosed();
		}catch(IOException e){ 
			this.printServerClosed(); 
			res = false;
		}
		return res;
	}
	public boolean setStream(String key, String value){
		boolean res = false;
		return res;
	}
	/**
	 * Slot 0 holds the count and the later slots hold the decoded key names. The reply starts with
	 * a *N line, so *2 gives an array of length 3, and each entry is a $len line followed by the
	 * key. A closed socket or failed write keeps the default pair $-1 and a space.
	 */
	public String[] keys(String pattern){
		String[] res = new String[2];
		res[0] = "$-1";
		res[1] = " ";
		try{
			if(!this.socket.isClosed()){
				pattern = encode(pattern);
				this.writer.writeBytes(new String("keys "+pattern+"\r\n"));
				this.writer.flush();
				String line = " ";
				String line2 = "";
				String data_each = "";
				int dataAmount = toInt(readLine(this.reader2));
				res = new String[dataAmount + 1];
				res[0] = dataAmount+"";
				for(int i = 1; i < dataAmount+1;i++){
					// skip the length line of each entry
					readLine(this.reader2);
					data_each = decode(readLine(this.reader2).trim());
					res[i] = data_each;
				}
			}else
				this.printServerClosed();
		}catch(IOException e){ 
			e.printStackTrace();
			this.printServerClosed(); 
		}
		return res;
	}
	/**
	 * Slot 0 gets the length from the $len header and slot 1 the decoded value. For a missing key
	 * Redis answers $-1, so dataLen is -1 and the header itself becomes the value, giving $-1 in
	 * both slots; for $5 the next line is read as the value.
	 */
	public String[] get(String key){
		String[] res = new String[2];
		res[0] = "$-1";
		res[1] = " ";
		try{
			if(!this.socket.isClosed()){
				key = encode(key);
				this.writer.writeBytes(new String("get "+key+"\r\n"));
			this.writer.flush();
			String line = " ";
			String line2 = "";
			String response = readLine(this.reader2);
			int dataLen = toInt(response);
			res[0] = new String(dataLen+"");
			if(dataLen <= 0)
				line = response;
			else{
				line2 = readLine(this.reader2);
				line = line2;
			}
				res[1] = decode(new String(line).trim());
			}else
				this.printServerClosed();
		}catch(IOException e){ 
				e.printStackTrace();
			this.printServerClosed(); 
		}
		return res;
	}
	/**
	 * Keeps every byte before the next \n, the \r included, so callers trim. On end of stream or
	 * an error it prints a trace and returns what it has read so far, possibly empty.
	 */
	private String readLine(DataInputStream dis){
		String res = "";
		try{
			byte one = 0;
			while((one = dis.readByte()) != '\n') res += new String(new byte[]{one});
		}catch(IOException e){
			e.printStackTrace();
		}
		return res;
	}
	// spaces, quotes and line breaks would split the inline command, so they travel encoded
	private String encode(String in){
		return in.replace(" ", "\\s").replace("\"", "\\q").replace("\r", "\\r").replace("\n", "\\n");
	}
	private String decode(String in){
		// Reverses each escape in the same order as encode, so \q becomes a double quote and \n a
		// line break.
		return in.replace("\\s", " ").replace("\\q", "\"").replace("\\r", "\r").replace("\\n", "\n");
	}
	private void printServerClosed(){
		System.out.println("Redis server is closed.");
	}
	/**
	 * Strips the $ and * reply prefixes, so $5 gives 5 and *3 gives 3; text that is still not a
	 * number makes parseInt throw NumberFormatException.
	 */
	private int toInt(String in){
		in = in.replace("$", "").replace("*", "").trim();
		int res = -1;
		res = Integer.parseInt(in);
		return res;
	}
	public Socket getSocket(){
		return this.socket;
	}
	public String getRedisIP(){
		return this.redisIP;
	}
	public int getRedisPORT(){
		return this.redisPort;
	}
	/**
	 * Manual check against a local Redis that stores foo, reads it back and prints the reported
	 * length and the value.
	 */
	public static void main(String[] args){
		redisControl rc = new redisControl("127.0.0.1", 6379);
		if(rc.connectRedisServer()){
			System.out.println("Server connected...");
			System.out.println((rc.set("foo", "OOOOOHHHHHHH")?"OK":"err"));
			String[] a = rc.get("foo");
			System.out.println(a[0]+" "+a[1]);
		}else System.out.println("Error");
	}
}
