/*
 * Starts the web server. main parses command-line options, then reads the config file to build the
 * settings, device database and board connection. start then prints a banner and launches the
 * console handler (except in daemon mode), the GC sweeper and the handler-list sweeper. Finally it
 * loops forever accepting sockets on the configured port, 8189 by default. Each accepted socket
 * gets its own request handler thread, recorded in a Vector shared with the sweeper.
 */
package SkyBlue.LCP.Httpd.core;

import SkyBlue.LCP.EDLoggingControl.EDLCP;
import SkyBlue.LCP.EDLoggingControl.ED_conn;
import SkyBlue.LCP.EDLoggingControl.ED_database;
import SkyBlue.LCP.Httpd.Methods.AuthDatabase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

public class Httpd extends Thread {
	
	//------------------------- start time recoder -------------------------
	private long startedTime = 0;
	//----------------------------------------------------------------------
	
	private int HTTPD_PORT = 8189;
	public ServerSetting Settings;
	public AuthDatabase browserAccessAuthDB;
	public Httpd(){
		//------------------------- start time recoder -------------------------
    	startedTime = System.currentTimeMillis();
    	//----------------------------------------------------------------------
	}
	
	/**
	 * Board address used when -boardip is not given.
	 */
	private String embedded_board_ip = "172.16.4.218";
	private String configFile = "Httpd.cfg";
	private boolean isDeamon = false;
	private EDLCP edlcp;
	private ED_database ED_DB;
	public ED_conn ET_logging;
	/**
	 * Raw Vector, filled with HTTPRecieveHandlerInfo entries and shared with the sweeper.
	 */
	private Vector HttpRecieveRequestHandlerInfos;
		
	/**
	 * Scans args left to right: id indexes the current argument and i counts those left. -boardip
	 * and -conf take the next argument as their value, and usage is printed and the program exits
	 * if it is missing or starts with '-'. -deamon sets daemon mode, and unknown arguments are
	 * skipped. Example: '-conf a.cfg -deamon' sets configFile to "a.cfg" and isDeamon to true.
	 */
	private void option_analysis(String[] args) throws Exception, SocketException{		
	    int i=args.length - 1;
	    int id=0;
	    Boolean flag = true;
		System.out.println();
		while( i >= 0 ) {
	          if( args[id].equals("-boardip") ) {
	        	  ++id;
	                --i;
	                if (id<args.length && args[id].charAt(0)!='-') {
	                	embedded_board_ip = args[id];
	                }
	                else {
	                    System.out.println("USE: -boardip [Connected Embedded Board's ip address]");
	                    System.exit(0);
	                }
	                ++id;
	                --i;
	          }
	          else if( args[id].equals("-conf") ) {
	        	  ++id;
	        	  --i;
	        	  if (id<args.length && args[id].charAt(0)!='-') {
	        		  configFile = args[id];
	        	  }
	        	  else {
	        		  System.out.println("USE: -conf [Configuration file]");
	        		  System.exit(0);
	        	  }
	        	  ++id;
	        	  --i;
	          }
	          else if( args[id].equals("-deamon") ) {
	        	  ++id;
	        	  --i;
	        	  isDeamon = true;
	          }
	          else {
	        	  ++id;
	        	  --i;
	          }
	    }
	}
	/**
	 * Setup errors before the listener are printed and startup continues. Failing to open the port
	 * exits with status 1. The accept loop never returns.
	 */
	private void mainStart() {
		ServerSocket server_socket = null;
		// Connection number passed to each handler; it starts at 1 and rises only after a
		// successful accept.
		int i = 1;
		try {
			//Message
			System.out.println("\033[1;34m====================================================\033[0m");
			System.out.println("\033[1;36m Skyline Web Server 1.0 on SkyBlue Project\033[0m");
			System.out.println("\033[1;34m====================================================\033[0m");
			System.out.print("\033[1;36m Main server\n");
			try {
				InetAddress INet4Address=getIPAddressByInterface();
				System.out.print(" |-Host address: " + "[ "+INet4Address.getHostAddress() + " ]\n");
				System.out.print(" |-Canonical host name: " + "["+INet4Address.getCanonicalHostName() + "]\n");
				System.out.print(" |-Server port: [ "+  HTTPD_PORT  + " ]. \n"); 
			} catch(Exception e) {
				System.out.println(" |-Some Error in InetAddress: " + e);
			} 
			System.out.println(" |-HTTP root path: [ "+  Settings.Get_Root_Path() + " ]");
			System.out.println( " |`|");
			System.out.println( " |  `Description: You can change PATH with [chpath pathname] command.");
			System.out.println( "  `Description: You can use [exit] command to turn server down.");
			System.out.println("              : Type [help] for showing the help message."+"\033[0m");
			System.out.println("\033[1;34m====================================================\033[0m");
			ThreadedServerUserHandler ST;
			if( !isDeamon ) {
				ST = new ThreadedServerUserHandler(Settings, edlcp);
				ST.ET_logging = ET_logging;
				ST.start();
			}
			
			GC gc = new GC(Settings, ED_DB, edlcp);
			gc.start();
		} catch (Exception ex) {
			System.out.println("Server cannot start because of connection fail or something like that. Please refer the exception message following: \n"+ex);
		}
		try	{
			server_socket=new ServerSocket(HTTPD_PORT);
			server_socket.setReuseAddress(true);
		} catch(IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		//------------------------- start time recorder------------------------------
		System.out.println("\033[1;36m Use "+(System.currentTimeMillis()-startedTime)+" [ms] to start server.\033[0m");
		//--------------------------------------------------------------------------
		System.out.println("\033[1;34m====================================================\033[0m");
		
		HttpRecieveRequestHandlerInfos = new Vector<HTTPRecieveHandlerInfo>();
		
		//-----Start the ServerSocketThreadedGarbage-----
		HTTPReceiveHandlerGarbager hrrhg = new HTTPReceiveHandlerGarbager(HttpRecieveRequestHandlerInfos);
		Thread hrrhg_T = new Thread(hrrhg);
		hrrhg_T.start();
		//---------------------End ----------------------
		
		while (true){
			Socket incoming = null;
			HttpRecieveRequestHandler hrrh_handler = null;
			Thread hrrh_handler_T = null;
			try{
				// Wait until the garbager releases the handler list
				while(true) {
        			if( hrrhg.Locked == false) 
        				break;
				}
				// accept blocks until a client connects; a failure skips to the next iteration.
				incoming = server_socket.accept();
				if(Settings.Get_Show_Mes()) {
					System.out.println("Recieve request data:" +i+" From :"+incoming.getInetAddress()+" Port:"+incoming.getLocalPort());
				}
			}catch (SocketException so) {
				System.out.println("start: "+so);
				continue;
			} catch (IOException e) {
				System.out.println("start: "+e);
				continue;
			}
			//-----Start the ServerSocketThread works-----
			hrrh_handler = new HttpRecieveRequestHandler(incoming, i, Settings, ED_DB, false);
			hrrh_handler_T = new Thread(hrrh_handler);
			hrrh_handler_T.start();
			// Raising Locked around the add keeps the sweeper from scanning while the Vector
			// grows.
			hrrhg.Locked = true;
			HttpRecieveRequestHandlerInfos.add(new HTTPRecieveHandlerInfo(hrrh_handler_T, hrrh_handler));
			hrrhg.Locked = false;
			//---------------------End ----------------------
			i++;
		}
		
	}
	
	/**
	 * Overrides Thread.start, so no new thread is created. mainStart runs on the calling thread
	 * and, because of its endless accept loop, does not return. In daemon mode setDaemon is called
	 * first and the console handler is skipped.
	 */
	public void start() {
		if( !isDeamon ) {
			mainStart();
		}else {
			this.setDaemon(true);
			mainStart();
			try {
				this.setPriority(Thread.MAX_PRIORITY);
				this.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Must run after option_analysis so configFile and the board address are already set. An
	 * HTTPD_PORT entry overrides the port, and a non-numeric value makes parseInt throw. The
	 * device database is reset on every start.
	 */
	private void Httpd_init() {
		//Class initialization
		//1. Read configuration file
		configReader cf = new configReader(configFile);
		String Path = "";
		String port = cf.getConfig("HTTPD_PORT");
		
		if( port != null )
			HTTPD_PORT = Integer.parseInt(port);
		browserAccessAuthDB = new AuthDatabase();
		
		Settings = new ServerSetting(cf, browserAccessAuthDB);
		edlcp = new EDLCP(Settings);
		ED_DB = edlcp.getDB();
		ED_DB.setBSFLogPath(Settings.Get_BSFLOG_Path());
		
		ED_DB.dbReset();
		
		ET_logging = new ED_conn(Settings);
		ET_logging.Set_board_ip(embedded_board_ip);
	}
	/**
	 * Order matters: options, then init, then start, which blocks for the server's life.
	 */
	public static void main(String[] args) throws Exception{
		Httpd httpd = new Httpd();
		httpd.option_analysis(args);
		httpd.Httpd_init();
		httpd.start();
	}
	//Get a site-local (or multicast global) address of this host
	public static InetAddress getIPAddressByInterface() 
	{
		InetAddress addr=null;
		boolean check = false;
		try
		{
			// Returns the first address, in the platform's interface order, that is site-local and
			// not loopback, link-local, wildcard or org-local multicast, or else any global
			// multicast address. It returns null when there are no interfaces, no match, or an
			// exception.
			Enumeration<NetworkInterface> interfacelist = NetworkInterface.getNetworkInterfaces();
			if(interfacelist==null)
				return addr;
			while(interfacelist.hasMoreElements()) 
			{
				NetworkInterface nwface = interfacelist.nextElement();
				Enumeration<InetAddress> iplist = nwface.getInetAddresses();
				while(iplist.hasMoreElements()) 
				{
					InetAddress ipaddress=iplist.nextElement();
					if 
					((!ipaddress.isLinkLocalAddress() && !ipaddress.isLoopbackAddress() && !ipaddress.isAnyLocalAddress()
						&& !ipaddress.isMCOrgLocal()
						&& ipaddress.isSiteLocalAddress() && !ipaddress.isAnyLocalAddress()) || ipaddress.isMCGlobal()
					)
					{ 
						addr= ipaddress;
						check = true;
						break;
					}
				}
				// check carries the inner break out to the outer loop.
				if(check)
					break;
			}
		}
		catch(Exception e)  
		{
			System.out.println(e);
			return null;
		}
		return addr;
	}
}
