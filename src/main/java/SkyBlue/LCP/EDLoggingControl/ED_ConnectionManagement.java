/*
 * Listens on a multicast group for logger registration datagrams and records each sender in a
 * shared ED_database, while an inner thread periodically prunes entries whose connector is no
 * longer connected. The constructor joins the group and starts the pruning thread; once this
 * thread is started, its run loops on receive. A payload starting with 'z' is decrypted before
 * parsing. Three message forms update the database, keyed by the sender's IP address: any text
 * with more than two colon-separated fields, or one of two exact protocol strings.
 */
package SkyBlue.LCP.EDLoggingControl;

import SkyBlue.LCP.Security.SkyBlueCipher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;

// Logger List Management (included time go on)
class ED_ConnectionManagement extends Thread
{
	/**
	 * Pruning interval handed to the inner thread: 1000*120 ms, i.e. two minutes between passes.
	 */
	private int sleepDat = 1000*120;
	class ClearDeadedConnED extends Thread
	{
		ED_database ED_DB;
		private int sleepDat=0;

		ClearDeadedConnED(ED_database ED_DB, int _sleepDat)
		{
			this.ED_DB = ED_DB;
			sleepDat=_sleepDat;
		}

		public void run()
		{
			int i=0;

			while(true)
			{			
				try {
					// An interrupt only prints its trace; the outer loop then re-enters this one,
					// so the pruning thread never ends.
					while(true)
					{
						clearDeadedConn();
						sleep(sleepDat);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			}
		}

		private boolean clearDeadedConn()
		{
			// Each ';'-separated entry is cut at its first ',' and then at ':', and the second
			// piece without quotes is the name; for an entry "name":"ed1",x this yields ed1.
			String []EDList = (ED_DB.getDat("sleep")).split(";");
			String   ED_CNAME = "NONE_DEFINE";

			// Splitting an empty string gives one empty element, so an empty list returns here
			// without touching the database.
			if(EDList.length<=0 || EDList[0].trim().equals(""))
			{ return true; }

			for(int i=0; i < EDList.length; i++)
			{
				String []subitems = EDList[i].split(",");
				subitems = subitems[0].split(":");
				if(subitems.length>1)
				{
					ED_CNAME = (subitems[1].replace("\"","")).trim();
					////////////////////////////////////// {start phase: Do check the deaded ET_logging connections
					//////////////////////////////////////////////////{Do check the idle LCP connectors	
					boolean IsDeadedEDConnector = !ED_DB.Get_ET_logging(ED_CNAME).IsEDConnectedToLCPConnector();
					// Entries whose connector is not connected are deleted; sleeping ones that are
					// still connected are marked connected again.
					if(IsDeadedEDConnector)
					{
						ED_DB.delete(ED_CNAME);
					}
					else if(ED_DB.IsEDSleep(ED_CNAME) && !IsDeadedEDConnector)
					{
						ED_DB.SetEDConnection(ED_CNAME, true);
					}
					//////////////////////////////////////////////////}
					////////////////////////////////////////////////////}- do check the deaded connections end

					//////////////////////////////////////////////////{Do check the ET connection status;
					if(ED_DB.getConnType(ED_CNAME).equalsIgnoreCase("openwithsaonlymode"))
					{
						// Entries of type openwithsaonlymode get the one-argument connection
						// update on every pass.
						ED_DB.SetEDConnection(ED_CNAME);
					}
					//////////////////////////////////////////////////}
					////////////////////////////////////////////////////end phase}- do check the deaded connection- end
				}
			}

			return true;
		}
	}

	static BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

	//------------------------------------------------
	int port = 12345;
	/**
	 * The socket is bound to port 12345 during field initialisation, so a bind failure makes the
	 * constructor throw; the group is 224.0.0.13.
	 */
	MulticastSocket recSocket = new MulticastSocket(port);
	InetAddress inetAddress = InetAddress.getByName("224.0.0.13");
	SocketAddress sockAddress;

	ED_database ED_DB;

	//---------- For Security -----------
	SkyBlueCipher skyBlueCipher;

    public ED_ConnectionManagement(ED_database ED_DB) throws Exception {
		skyBlueCipher = new SkyBlueCipher();
    	this.ED_DB = ED_DB;
    	// The group must be joined before receive is called, or multicast datagrams are not
    	// delivered to this socket.
    	recSocket.joinGroup(this.inetAddress);
    	ClearDeadedConnED clearDeadedConnED = new ClearDeadedConnED(this.ED_DB, this.sleepDat);
    	clearDeadedConnED.start();
    }
    
	// Receives datagrams of up to 256 bytes
    public void run()
    {
    	int i=0;
    	
    	while(true)
    	{
			try {
				receive();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    
	public boolean receive()  
	{
		// Datagrams longer than 256 bytes are truncated by the packet, so only their first 256
		// bytes are parsed.
		byte[] buf = new byte[256];
		DatagramPacket pack = new DatagramPacket(buf, buf.length);
		try {
			recSocket.receive(pack);
		}catch (Exception e) { System.out.println(e); }
		sockAddress = pack.getSocketAddress();		
		
		String msg = "";
		int len = pack.getLength(); 		
		msg = new String(buf, 0, len);
		
		// An empty payload returns false without changing the database.
		if(msg.equals("")){ return false; }
		
		// For Decryption 
		if((char)buf[0] == 'z')
		{
			// 0. first byte : the type of open connection (encryption type)
			msg = msg.substring(1);

			// 1. Do decrypt the message
			msg = skyBlueCipher.SkyBlueDecrypt(msg);
		}

		// 2. get message base on protocol
		String ED_IP_ADDRESS = "0.0.0.0";
		String ED_CNAME = "CNAME";
		final String MSG_PROTOCOL="skyblue:connecttolcpwithoutbsf";  
		final String MSG_PROTOCOL_CONNECTTOLCP="skyblue:connecttolcp";
		// Lowercasing happens after decryption, so both the protocol strings and any name taken
		// from the message are compared and stored in lowercase.
		msg = (msg.trim()).toLowerCase();

		// A message such as skyblue:connect:ed1 has three fields and takes the first branch, with
		// ed1 as the name.
		String[]msgs = msg.split(":");
		if(msgs.length>2)
		{
			if(msgs[2]!=null)
			{ ED_CNAME = msgs[2]; }
			else 
			{
				ED_CNAME = (pack.getAddress().getCanonicalHostName());
			}
			
			ED_IP_ADDRESS =  (pack.getAddress()).getHostAddress();
			ED_IP_ADDRESS = ED_IP_ADDRESS.trim();
			// Unknown senders are inserted and marked connected with type " "; known ones are
			// marked connected and reset through initED.
			ED_conn ET_logging_ing = this.ED_DB.Get_ET_logging(ED_IP_ADDRESS);
			
			// reflash the db connection status
			// 1. Do add new info
			if(ET_logging_ing ==null)
			{
				ED_DB.insert(ED_IP_ADDRESS);
				ED_DB.SetEDConnection(ED_IP_ADDRESS, true, " ");
				ET_logging_ing = this.ED_DB.Get_ET_logging(ED_IP_ADDRESS);
				
				System.out.println("null");
			}
			else
			{
				// 2. Reflash the ED info
				ED_DB.SetEDConnection(ED_IP_ADDRESS, true, " ");
				ED_DB.initED(ED_IP_ADDRESS);				
			}
			
			// The name is stored after either path, so new and existing entries both get it.
			ED_DB.Set_ED_CNAME(ED_IP_ADDRESS, ED_CNAME);
		}
		else if(msg.equals(MSG_PROTOCOL_CONNECTTOLCP))
		{
			ED_IP_ADDRESS = pack.getAddress().getHostAddress().trim();
			// getCanonicalHostName may perform a reverse DNS lookup, which can block this receive
			// loop.
			ED_CNAME = (pack.getAddress().getCanonicalHostName());
			
			ED_conn ET_logging_ing = this.ED_DB.Get_ET_logging(ED_IP_ADDRESS);
			
			// reflash the db connection status
			// 1. Do add new info
			if(ET_logging_ing ==null)
			{
				ED_DB.insert(ED_IP_ADDRESS);
				ED_DB.SetEDConnection(ED_IP_ADDRESS, true, " ");
				ET_logging_ing = this.ED_DB.Get_ET_logging(ED_IP_ADDRESS);
			}
			else
			{
				// 2. Reflash the ED info
				ED_DB.SetEDConnection(ED_IP_ADDRESS, true, " ");
			}
			
			ED_DB.Set_ED_CNAME(ED_IP_ADDRESS, ED_CNAME);
		}

		else if(msg.equals(MSG_PROTOCOL))
		{
			ED_IP_ADDRESS = sockAddress.toString().trim().split(":")[0].replace('/',' ').trim();
			ED_CNAME = (pack.getAddress().getCanonicalHostName());

			ED_conn ET_logging_ing = this.ED_DB.Get_ET_logging(ED_IP_ADDRESS);
			// reflash the db connection status
			// 1. Do add new info
			if(ET_logging_ing ==null)
			{
				ED_DB.insert(ED_IP_ADDRESS);
				ED_DB.SetEDConnection(ED_IP_ADDRESS, true, "openwithoutbsfmode");
				ET_logging_ing = this.ED_DB.Get_ET_logging(ED_IP_ADDRESS);
			}
			else
			{
				// 2. Reflash the ED info
				ED_DB.SetEDConnection(ED_IP_ADDRESS, true, "openwithoutbsfmode");
			}
			
			// BSF logging is switched off on the entry object itself, after it is fetched or
			// created above.
			ET_logging_ing.isEnableBSFLogging=false;			
			ED_DB.Set_ED_CNAME(ED_IP_ADDRESS, ED_CNAME);
		}
		
		return true;
	}
    
    
	// For debugging
	private void printEDSockInfo(SocketAddress sockAddress, MulticastSocket recSocket, DatagramPacket pack)
	{
		// Prints the sender's socket, address and resolved host name between divider lines.
		String div="=========================================================";
		System.out.println(div);
		System.out.println(sockAddress.toString().trim());
		System.out.println("recSocket: "+recSocket);
		System.out.println("ED address: "+pack.getAddress());
		System.out.println("ED_IP_ADDRESS: "+(pack.getAddress()).getHostAddress());
		System.out.println("ED_CNAME: "+pack.getAddress().getCanonicalHostName());
		System.out.println(div);
	}
}
