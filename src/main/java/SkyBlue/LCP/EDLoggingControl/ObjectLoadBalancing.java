/*
 * Moves one registered object between processes over a plain TCP socket using Java serialization.
 * The constructor takes the port and mode flag from the server settings. ObjectRegistration stores
 * the object to send, and sendObject connects to a remote host on that port and writes the object.
 * receiveObject binds the same port, accepts one connection and reads one object through a class
 * filter. startListening and the r mode of main loop on receiveObject and dispatch on the received
 * class name, while the s1, s2 and s3 modes build an object, register it and send it.
 */
package SkyBlue.LCP.EDLoggingControl;

import SkyBlue.LCP.Httpd.Methods.AuthDatabase;
import SkyBlue.LCP.Httpd.core.ServerSetting;
import SkyBlue.LCP.Httpd.core.configReader;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.security.CodeSource;

public class ObjectLoadBalancing{
	/**
	 * Holds the object sendObject writes: a plain Object placeholder after construction, then
	 * whatever ObjectRegistration last stored.
	 */
	private Object classObj = null;
	/**
	 * Serves both as the port sendObject connects to and the port receiveObject listens on, so
	 * sender and receiver must share the same setting; the constructor overwrites this default.
	 */
	private int Port = 8228;
	private boolean IsLoadBalancingMode = false;
	private ServerSetting serverSetting = null;
	public ObjectLoadBalancing(ServerSetting ss){
		initLoadBalancing(ss);
	}
	/**
	 * Replaces any earlier registration and always returns true; registering null makes the next
	 * sendObject return false.
	 */
	public boolean ObjectRegistration(Object obj){
		classObj = obj;
		return true;
	}
	private void initLoadBalancing(ServerSetting ss){
		IsLoadBalancingMode = ss.LOADBALANCING_MODE;
		Port = ss.LOADBALANCING_SERV_PORT;
		serverSetting = ss;
		classObj = new Object(); 
		// init object
	}
	/**
	 * Opens a fresh connection per call and writes at most one object. Returns false only when no
	 * object is registered; connection or serialization errors are printed and the result stays
	 * true.
	 */
	public boolean sendObject(String remote_ip){
		boolean res = true;
		try{
			Socket socket = new Socket(remote_ip, Port);
			OutputStream outputStream = socket.getOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);

			if(classObj != null){
				objectOutputStream.writeObject(classObj);
				res = true;
			}else res = false;
			// Closing the object stream first flushes the serialized bytes before the socket
			// closes.
			objectOutputStream.close();
			outputStream.close();
			socket.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Blocks until one peer connects, reads one object, then closes both sockets. The listening
	 * socket is reopened on each call, so a sender must connect while a call is waiting. Any
	 * failure prints a trace and returns null.
	 */
	public Object receiveObject(){
		Object obj = null;
		try(ServerSocket serverSocket = new ServerSocket(Port); Socket socket = serverSocket.accept()){
			InputStream inputStream = socket.getInputStream();

			ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
			// only the server's own classes and the JDK collections they hold may be read
			objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("SkyBlue.**;java.lang.*;java.util.*;!*"));
			// A class outside the filter pattern makes readObject throw, which lands in the catch
			// and yields null.
			obj = objectInputStream.readObject();

			inputStream.close();
			socket.close();
			serverSocket.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Never returns; each pass waits for one object, skips null results and matches the class by
	 * exact name, so subclasses fall through to the last branch.
	 */
	public void startListening(){
		Object obj = null;
		while(true){
			obj = receiveObject();
			if(obj == null) continue;
			else{
				if(obj.getClass().getName().equals(EDLCP.class.getName()))((EDLCP)obj).showDat();
				else if(obj.getClass().getName().equals(ED_database.class.getName()))((ED_database)obj).showDat();
				else if(obj.getClass().getName().equals(ED_conn.class.getName()));
				else System.out.println("Received object \"obj.getClass().getName()\" is not available on the environment.");
			}
		}

	}
	/**
	 * Converts the code source URL of this class to a file path and returns its parent folder,
	 * which for a jar is the folder holding it; the send modes look for Httpd.cfg there.
	 */
	private String getExecutingPath(){
		String res = ".";
		CodeSource codeSource = ObjectLoadBalancing.class.getProtectionDomain().getCodeSource();
		File jarFile  = null;
		try{
			jarFile = new File(codeSource.getLocation().toURI().getPath());
		}catch(URISyntaxException e){
			e.printStackTrace();
		}
		return jarFile.getParentFile().getPath();
	}
	/**
	 * Command-line harness: r receives forever, s1 sends an EDLCP after resetting its database, s2
	 * sends a reset ED_database and s3 sends an ED_conn, each to the second argument as host or
	 * else localhost.
	 */
	public static void main(String[] args){
		System.out.println("Started!"+args[0]);
		if(args != null){
			// This settings object only supplies the port and mode for olb; the send modes build a
			// second one from the Httpd.cfg beside the code.
			ObjectLoadBalancing olb = new ObjectLoadBalancing(new ServerSetting(new configReader("/home/user/ftrace/user/Httpd.cfg"),new AuthDatabase()));
			System.out.println(args[0]);
			if(args[0].equals("r")){
				Object obj = null;
				while(true){
					System.out.println("Listening . . .");
					obj = olb.receiveObject();
					if(obj == null) continue;
					else{
						if(obj.getClass().getName().equals(EDLCP.class.getName()))((EDLCP)obj).showDat();
						else if(obj.getClass().getName().equals(ED_database.class.getName())){
							System.out.println("ED_database\n===================================\n");
							((ED_database)obj).showDat();
						}
						else if(obj.getClass().getName().equals(ED_conn.class.getName())){
							System.out.println(((ED_conn)obj).Get_board_ip()+", "+((ED_conn)obj).IsAllowSensorControl()+", "+((ED_conn)obj).IsExtracting()+", "+((ED_conn)obj).IsSensorCommunicating());
						}
						else System.out.println("Received object \"obj.getClass().getName()\" is not available on the environment.");
					}
				}
			}else if(args[0].equals("s1")){
				configReader cr = new configReader(olb.getExecutingPath()+"/Httpd.cfg");
				AuthDatabase ad = new AuthDatabase();
				ServerSetting ss = new ServerSetting(cr,ad);
				EDLCP edlcp = new EDLCP(ss);
				ED_database eddb = edlcp.getDB();
				eddb.setBSFLogPath(ss.Get_BSFLOG_Path());
				eddb.dbReset();
				edlcp.showDat();
				olb.ObjectRegistration(edlcp);
				if(args.length > 1) olb.sendObject(args[1]);
				else olb.sendObject("localhost");
			}else if(args[0].equals("s2")){
				configReader cr = new configReader(olb.getExecutingPath()+"/Httpd.cfg");
				AuthDatabase ad = new AuthDatabase();
				ServerSetting ss = new ServerSetting(cr,ad);
				ED_database eddb = new ED_database();
				eddb.setBSFLogPath(ss.Get_BSFLOG_Path());
				eddb.dbReset();
				eddb.showDat();
				olb.ObjectRegistration(eddb);
			if(args.length > 1) olb.sendObject(args[1]);
			else olb.sendObject("localhost");
			}else if(args[0].equals("s3")){
				configReader cr = new configReader(olb.getExecutingPath()+"/Httpd.cfg");
				AuthDatabase ad = new AuthDatabase();
				ServerSetting ss = new ServerSetting(cr,ad);
				ED_conn edc2 = new ED_conn("192.168.0.3",ss);
				olb.ObjectRegistration(edc2);
				if(args.length > 1) olb.sendObject(args[1]);
				else olb.sendObject("localhost");
			}
		}
	}
}
