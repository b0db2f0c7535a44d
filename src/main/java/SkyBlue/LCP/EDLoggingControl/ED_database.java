/*
 * Keeps an in-memory registry of embedded devices keyed by their IP text, stored in an unbalanced
 * binary search tree of ED_data entries that each own an ED_conn. Construction through db_init
 * builds an empty tree and inserts one entry per log-directory file name that starts with four
 * integer groups. It then starts an ED_ConnectionManagement that is given this database. Callers
 * look entries up by IP to read or change connection, sleep and token state. The getDat methods
 * walk the tree in key order and build records of quoted key:value pairs, each ended by ';'. Tree
 * operations are synchronized on the BST instance and raise the shared IsLocked flag while they
 * run.
 */
package SkyBlue.LCP.EDLoggingControl;

import SkyBlue.LCP.Httpd.core.ServerSetting;

import java.io.File;
import java.io.Serializable;

public class ED_database implements Serializable
{
	private ServerSetting serverSetting=null;
	/**
	 * Set true while a BST operation runs and false when it returns; nothing in this class reads
	 * it, and mutual exclusion comes from the synchronized BST methods.
	 */
	public boolean IsLocked=false; 
	/**
	 * Replaced by a new tree on every db_init, which drops all entries and re-reads the log
	 * directory.
	 */
	BST ED_List;

	/**
	 * Only stores the setting and does not call db_init, so ED_List stays null until dbReset is
	 * called.
	 */
	public ED_database(ServerSetting serverSetting)
	{
		this.serverSetting=serverSetting;
	}	

	class BST implements Serializable
	{
		private class Node implements Serializable
		{
			ED_data data;
			Node Left;
			Node Right;
			
			Node(ED_data ED_data)
			{
				data = ED_data;
			}
		}
		
		/**
		 * Null while the tree is empty; only insert and delete reassign it.
		 */
		private Node root;		
		
		/**
		 * An IP already present is dropped silently, so the first entry stays and the new ED_data
		 * is discarded.
		 */
		public synchronized void insert(ED_data ED_data)
		{
			IsLocked=true;
			root = insert(root, ED_data);
			IsLocked=false;
		}

		public synchronized Node getRoot()
		{
			return root;
		}
		
		/**
		 * Returns the subtree root so the caller can reassign its child link; a new Node is made
		 * only at the null slot where the search ends.
		 */
		private Node insert(Node root, ED_data ED_data) 
		{
			if (root == null){
				return new Node(ED_data);
			}else if (ED_data.Get_ED_ipAddr().compareTo(root.data.Get_ED_ipAddr()) > 0) {
				root.Right = insert(root.Right, ED_data);
				return root;
			} else if (ED_data.Get_ED_ipAddr().compareTo(root.data.Get_ED_ipAddr()) < 0) {
				root.Left = insert(root.Left, ED_data);
				return root;
			} else {
				//Duplicate IP addresses are ignored
				return root;
			}
		}
		
		/**
		 * Matches on the IP only; the other fields of the passed ED_data are ignored.
		 */
		public synchronized void delete(ED_data ED_data)
		{
			IsLocked=true;
			root = delete(root, ED_data);
			IsLocked=false;
		}
		
		/**
		 * Returns the new subtree root. A matched node with two children keeps its Node object and
		 * receives its in-order successor's data, so only the successor's Node is unlinked.
		 */
		private Node delete(Node root, ED_data ED_data) 
		{
			if (root == null)
			{
				return null;
			}else if (root.data.Get_ED_ipAddr().compareTo(ED_data.Get_ED_ipAddr()) == 0) { //Delete
				//Node has one leaf
				if (root.Left == null) return root.Right;
				if (root.Right == null) return root.Left;
				
				// The right child has no left child, so it is the successor: its data moves up and
				// its right subtree replaces it. E.g. deleting 5 whose right child is 7 with
				// 7.Right = 8 leaves 7 in this node with right child 8.
				if (root.Right.Left==null) {
					root.data=root.Right.data;
					root.Right=root.Right.Right;
					return root;
				}
				
				//Node has two leaves
				root.data = removeSmallest(root.Right);
				return root;
			} else if (ED_data.Get_ED_ipAddr().compareTo(root.data.Get_ED_ipAddr()) < 0) {
				root.Left = delete(root.Left, ED_data);
				return root;
			} else {
				root.Right = delete(root.Right, ED_data);
				return root;
			}
		}
		
		//method takes the smallest node in a tree (guaranteed not to have a Left leaf, 
        //if it does, thats smaller), removes it, and returns the data
		private ED_data removeSmallest(Node x) 
		{
			// x is the parent of the candidate, so the leftmost node can be unlinked from it;
			// delete only calls this when x.Left is non-null. E.g. for 9 with left chain 7 then 6:
			// the call on 9 recurses to 7, 6.Left is null, so 6 is returned and 7.Left becomes 6's
			// right subtree.
			if (x.Left.Left == null){ //if nothing left is smaller, x.Left is smallest 
				ED_data small = x.Left.data;
				x.Left = x.Left.Right; //may not have something Right so set it to null if true 
				return small;
			}else{
				return removeSmallest(x.Left);
			}
		}
		
		public synchronized ED_data get(Node root, ED_data ED_data){
			
			IsLocked=true;
			
			ED_data SearchResult = getRecursive(root, ED_data);
			
			IsLocked=false;
			return SearchResult;
		}
		
		private ED_data getRecursive(Node root, ED_data ED_data) {
			if (root == null){
				return null; 
			}else if(ED_data.Get_ED_ipAddr().compareTo(root.data.Get_ED_ipAddr()) == 0){ //Found
				return root.data;
			}else if(ED_data.Get_ED_ipAddr().compareTo(root.data.Get_ED_ipAddr()) < 0){ //if search data less than current node's data
				return getRecursive(root.Left, ED_data);//search Left side
			}else{
				return getRecursive(root.Right, ED_data); //otherwise search Right side
			}
		}		
		
		public synchronized ED_data get(Node root, String ED_data_IP){
			
			IsLocked=true;
			
			ED_data SearchResult = getRecursive(root, ED_data_IP);
			
			IsLocked=false;
			return SearchResult;
		}
		
		private ED_data getRecursive(Node root, String ED_data_IP) {
			if (root == null){
				return null; 
			}else if(ED_data_IP.compareTo(root.data.Get_ED_ipAddr()) == 0){ //Found
				return root.data;
			}else if(ED_data_IP.compareTo(root.data.Get_ED_ipAddr()) < 0){ //if search data less than current node's data
				return getRecursive(root.Left, ED_data_IP);//search Left side
			}else{
				return getRecursive(root.Right, ED_data_IP); //otherwise search Right side
			}
		}		
		
		/**
		 * Used by IsEDExist; only the IP of the passed ED_data is compared.
		 */
		public synchronized boolean IsElement(Node root, ED_data ED_data){
			
			IsLocked=true;
			
			boolean SearchResult = IsElementRecursive(root, ED_data);
			
			IsLocked=false;
			return SearchResult;
		}		
		
		private boolean IsElementRecursive(Node root, ED_data ED_data) {
			if (root == null){
				return false; 
			}else if(ED_data.Get_ED_ipAddr().compareTo(root.data.Get_ED_ipAddr()) == 0){ //Found
				return true;
			}else if(ED_data.Get_ED_ipAddr().compareTo(root.data.Get_ED_ipAddr()) < 0){ //if search data less than current node's data
				return IsElementRecursive(root.Left, ED_data);//search Left side
			}else{
				return IsElementRecursive(root.Right, ED_data); //otherwise search Right side
			}
		}		
		
		@SuppressWarnings("unused")
		private ED_data minimum(Node root) { //Smallest value will be located at bottom left
			if (root == null){
				return null;
			}else if (root.Left == null){
				return root.data; 
			}else{
				return minimum(root.Left); //keep looking 
			}
		}

		/**
		 * Prints in ascending IP order and skips entries whose ED_conn has IsCorrectConnIPWasSet
		 * false.
		 */
		public synchronized void print(Node root) 
		{
			
			IsLocked=true;
			
			printRecursive(root); 
			
			IsLocked=false;
		}

		
		public synchronized String getAll(Node root) 
		{
			String data="";
			
			IsLocked=true;
			
			data = getRecursive(root); 
			
			IsLocked=false;		
			
			return data;
		}

		/**
		 * Keeps entries whose IsConnected equals connStatus; while walking, matching entries may
		 * also be marked asleep.
		 */
		public synchronized String getAll(Node root, boolean connStatus) 
		{
			String data="";
			
			IsLocked=true;
			
			data = getRecursive(root, connStatus); 
			
			IsLocked=false;		
			
			return data;
		}

		/**
		 * connStatus is matched case-insensitively against "online", "offline" and "sleep"; any
		 * other value yields an empty string.
		 */
		public synchronized String getAll(Node root, String connStatus) 
		{
			String data="";
			
			IsLocked=true;
			
			data = getRecursiveByThreeStates(root, connStatus); 
			
			IsLocked=false;		
			
			return data;
		}
		
		private void printRecursive(Node root) { 
			if (root != null){ 
				printRecursive(root.Left); //Left side first
				if (root.data.Get_ED_logging().IsCorrectConnIPWasSet) System.out.println("Embedded device IP: " + root.data.Get_ED_ipAddr()+", Embedded device CNAME: " + root.data.Get_ED_CNAME()+", Embedded device type: " + root.data.Get_ED_type() + ",  status: "+(root.data.IsSleeped?"sleep":root.data.IsConnected?"online":"offline")+", loggingstatus: "+root.data.ET_logging.IsLoggingNow()+", onlysensorloggingmode: "+(!root.data.ET_logging.isEnableBSFLogging));
				printRecursive(root.Right); 
			}
		}

		private String getRecursive(Node root,boolean connStatus) {
			String data="";
			String SEPdata=",";
			
			if (root != null){ 
				data+=getRecursive(root.Left, connStatus);
				
				if(root.data.Get_ED_logging().IsCorrectConnIPWasSet && root.data.IsConnected==connStatus && !root.data.ET_logging.IsLoggingNow() && !root.data.ET_logging.IsExtracting())
				{
					//Mark the device as sleeping when its last connection is older than 20 seconds
					if (Math.abs(System.currentTimeMillis()-root.data.getLastConnTime()) > 20000) 
					{ 
						// Set before the record is built, so the record already says "sleep". With
						// lastConnectedTime 0 (never connected) the gap is the whole clock value,
						// so such an entry is marked asleep. Math.abs makes a last-connect time in
						// the future count as elapsed time too. Nothing here clears the flag.
						root.data.IsSleeped=true; 
					}		
					
					// Sleep takes precedence over IsConnected, so an entry that is both connected
					// and asleep reports "sleep".
					data+=("\"EDIP\":\""+root.data.Get_ED_ipAddr()+"\"" +
								  SEPdata +
						   "\"EDCNAME\":\""+root.data.Get_ED_CNAME()+"\"" +
								  SEPdata +
						   "\"EDType\":\""+root.data.Get_ED_type()+"\"" +
								  SEPdata +
						   "\"connStatus\":\""+(root.data.IsSleeped?"sleep":root.data.IsConnected?"online":"offline")+"\"" +
								  SEPdata +
						   "\"loggingStatus\":\""+root.data.ET_logging.IsLoggingNow()+"\"" +
								  SEPdata +
						   "\"onlySensorLoggingMode\":\""+(!root.data.ET_logging.isEnableBSFLogging)+"\";"
					);
				}
				
				data+=getRecursive(root.Right, connStatus);
			}
			
			return data;
		}

		/**
		 * Never changes IsSleeped, so "sleep" lists only entries already marked. A connected entry
		 * that is also asleep matches both "online" and "sleep" and reports "sleep" in either
		 * list.
		 */
		private String getRecursiveByThreeStates(Node root,String connStatus) {
			String data="";
			String SEPdata=",";
			long Padding2Sleep=20000;
			boolean condition1=false;
			boolean condition2=false;
			boolean condition3=false;
			
			
			if (root != null){ 
				data+=getRecursiveByThreeStates(root.Left, connStatus);
				
				condition1=(connStatus.equalsIgnoreCase("online") && root.data.IsConnected );
				condition2=(connStatus.equalsIgnoreCase("offline") && !root.data.IsConnected );
				condition3=(connStatus.equalsIgnoreCase("sleep") && root.data.IsSleeped );
				
				if( (condition1 || condition2 || condition3) && 
				    root.data.Get_ED_logging().IsCorrectConnIPWasSet && 
				    !root.data.ET_logging.IsLoggingNow() && 
				    !root.data.ET_logging.IsExtracting()
				)
				{
					data+=("\"EDIP\":\""+root.data.Get_ED_ipAddr()+"\"" +
								  SEPdata +
						   "\"EDCNAME\":\""+root.data.Get_ED_CNAME()+"\"" +
								  SEPdata +
						   "\"EDType\":\""+root.data.Get_ED_type()+"\"" +
								  SEPdata +
						   "\"connStatus\":\""+(root.data.IsSleeped?"sleep":root.data.IsConnected?"online":"offline")+"\"" +
								  SEPdata +
						   "\"loggingStatus\":\""+root.data.ET_logging.IsLoggingNow()+"\"" +
								  SEPdata +
						   "\"onlySensorLoggingMode\":\""+(!root.data.ET_logging.isEnableBSFLogging)+"\";"
					);
				}
				
				data+=getRecursiveByThreeStates(root.Right, connStatus);
			}
			
			return data;
		}
		
		/**
		 * Lists every entry that has a valid connection IP, whatever its connection or logging
		 * state, in ascending IP order.
		 */
		private String getRecursive(Node root) {
			String data="";
			String SEPdata=",";
			
			if (root != null){ 
				data+=getRecursive(root.Left);
				
				if(root.data.Get_ED_logging().IsCorrectConnIPWasSet){
					data+=("\"EDIP\":\""+root.data.Get_ED_ipAddr()+"\"" +
								  SEPdata +
						   "\"EDCNAME\":\""+root.data.Get_ED_CNAME()+"\"" +
								  SEPdata +
						   "\"EDType\":\""+root.data.Get_ED_type()+"\"" +
								  SEPdata +
						   "\"connStatus\":\""+(root.data.IsSleeped?"sleep":root.data.IsConnected?"online":"offline")+"\"" +
								  SEPdata +
						   "\"loggingStatus\":\""+root.data.ET_logging.IsLoggingNow()+"\"" +
								  SEPdata +
						   "\"onlySensorLoggingMode\":\""+(!root.data.ET_logging.isEnableBSFLogging)+"\";"
					);
				}
				
				data+=getRecursive(root.Right);
			}
			
			return data;
		}
		
		
	}//cls	
		
	/**
	 * One device entry; its IP text is the only key the tree compares.
	 */
	class ED_data implements Serializable
	{
		String BSFLogPath=".";
		String ED_ipAddr="0.0.0.0";
		String ED_types="FD";
		String ED_CNAME="NONEDEFINE";
		/**
		 * Last connection type passed to Set_connect_statement; SetEDConnection reuses it when no
		 * type is given.
		 */
		public String connType=" ";
		ED_conn ET_logging;
		boolean IsConnected=false;
		boolean IsSleeped=false;
		boolean IsBSFConnType=true;
		boolean IsInitPhysicalEDConnIP=false;
		boolean IsinitPhysicalEDInfo=false;
		/**
		 * Milliseconds of the last SetEDConnection call; 0 means never, which the boolean listing
		 * treats as long past and marks asleep.
		 */
		long lastConnectedTime=0;
		/**
		 * Start of the current token refresh window, set at construction, so refreshAccessToken
		 * stays blocked for the first timerPadding milliseconds.
		 */
		private long lastRefreshAccessToken=0;
		/**
		 * Minimum gap in milliseconds between the device queries made by refreshAccessToken.
		 */
		long timerPadding=10000; 
		
		//constructor
		ED_data(String BSFLogPath,String ED_ipAddr,ServerSetting serverSetting,boolean IsInitPhysicalECE)
		{
			this.ED_ipAddr=ED_ipAddr;
			this.ET_logging=new ED_conn(serverSetting);
			this.BSFLogPath=BSFLogPath;
			this.ET_logging.setBSFLogPath(this.BSFLogPath);
			this.IsConnected=false;
			this.IsSleeped=false;
			this.IsBSFConnType=true;
			this.ET_logging.Set_board_ip(ED_ipAddr);			
			this.ED_CNAME="NONEDEFINE";
			this.lastConnectedTime=0;
			this.lastRefreshAccessToken=System.currentTimeMillis();
			
			// The token is fetched only after the connection check succeeds, so an unreachable
			// device gets no token query from this constructor.
			if (IsInitPhysicalECE)
			{
				initPhysicalEDConnIP();
				
				if (IsInitPhysicalEDConnIP) initPhysicalEDInfo();
			}
		}
		
		/**
		 * Also sets the device type; fields not assigned here keep their declared defaults.
		 */
		ED_data(String BSFLogPath,String ED_ipAddr, String ED_types, ServerSetting serverSetting,boolean IsInitPhysicalECE)
		{
			this.ED_ipAddr=ED_ipAddr;
			this.ED_types=ED_types;
			this.ET_logging=new ED_conn(serverSetting);			
			this.IsSleeped=false;
			this.BSFLogPath=BSFLogPath;
			this.ET_logging.setBSFLogPath(this.BSFLogPath);
			this.ET_logging.Set_board_ip(ED_ipAddr);
			this.IsBSFConnType=true;
			this.ED_CNAME="NONEDEFINE";
			this.lastConnectedTime=0;			
			this.lastRefreshAccessToken=System.currentTimeMillis();
			
			if (IsInitPhysicalECE) 
			{
				initPhysicalEDConnIP();
				
				if (IsInitPhysicalEDConnIP) initPhysicalEDInfo();
			}
		}
		
		boolean initPhysicalEDConnIP()
		{
			if(this.IsInitPhysicalEDConnIP==false && !this.ED_ipAddr.equalsIgnoreCase("0.0.0.0"))
			{	
				int retry=0;
				{
				  this.IsInitPhysicalEDConnIP=this.ET_logging.IsEDConnectedToLCPConnector();
				}
			}
			return this.IsInitPhysicalEDConnIP;
		}	
		
		String refreshAccessToken() 
		{
			String msg=" ";
			String tmp=" ";
			
			// Within timerPadding (10000 ms) of the last attempt it returns "blockFlood" without
			// asking: with a last attempt at t, a call at t+4000 is blocked and one at t+12000
			// queries. A blank " " answer clears the token and gives "NoTokenConfig". Any other
			// string is stored and gives "ok". Null keeps the token and returns " ". Each query
			// restarts the window.
			if(Math.abs(System.currentTimeMillis()-this.lastRefreshAccessToken)>this.timerPadding)
			{
				tmp=this.ET_logging.getEDInfo("access_token");	
				
				if (tmp!=null) 
				{
					if(tmp.equalsIgnoreCase(" ")) {msg="NoTokenConfig"; this.ET_logging.setAccessToken(" ");}
					else { msg="ok"; IsinitPhysicalEDInfo=true; this.ET_logging.setAccessToken(tmp); }
				}
				
				lastRefreshAccessToken=System.currentTimeMillis();
			}
			else {
				msg="blockFlood";
			}
			
			return msg;
		}
		
		/**
		 * Not throttled, but it restarts the refresh window, so refreshAccessToken is blocked for
		 * timerPadding afterwards. Returns true only when a non-blank token was stored; null or "
		 * " leave the current token as it was.
		 */
		boolean initPhysicalEDInfo()
		{
			boolean msg=false;
			String tmp=" ";
			
			tmp=this.ET_logging.getEDInfo("access_token");			
			this.lastRefreshAccessToken=System.currentTimeMillis();
			
			if (tmp!=null) 
			{
				if(tmp.equalsIgnoreCase(" ")) msg=false;
				else { msg=true; IsinitPhysicalEDInfo=true; this.ET_logging.setAccessToken(tmp); }
			}
			
			return msg;
		}
		
		long getLastConnTime() {				
				return lastConnectedTime;
		}				
		
		void setLastConnTime(long LastConnectedTime) {				
				this.lastConnectedTime=LastConnectedTime;
		}		
		
		
		
		void Set_types(String ED_Type)
		{
			this.ED_types=ED_Type;
		}
		
		String Get_ED_ipAddr()
		{
			return this.ED_ipAddr;
		}		
		
		String Get_ED_type()
		{
			return this.ED_types;
		}
		
		String Get_ED_CNAME()
		{
			return this.ED_CNAME;
		}
		
		ED_conn Get_ED_logging()
		{		
			return this.ET_logging;
		}		
		
		/**
		 * "openwithoutbsfmode" turns BSF logging off, and nothing in this class turns it back on;
		 * any other type only records connType. Sleep becomes the inverse of the new connection
		 * state, so a disconnect shows as "sleep" in the listings.
		 */
		void Set_connect_statement(boolean connStatement,String connType)
		{
			this.connType=connType;
			
			if(connType.equalsIgnoreCase("openwithoutbsfmode"))
			{				
				  IsBSFConnType=false;
				  this.ET_logging.isEnableBSFLogging=false;
			}
			else if (connType.equalsIgnoreCase("switchtobsfmode"))
			{
			}
			
			IsConnected=connStatement;
			IsSleeped=!IsConnected;
		}
		
		void Set_ED_CNAME(String ED_CNAME)
		{
			this.ED_CNAME=ED_CNAME;
		}
		
		public String toString()
		{
			return Get_ED_ipAddr();			
		}
	}//cls
	
	/**
	 * Directory handed to every new ED_data and scanned by db_init; the String constructor sets it
	 * before db_init runs.
	 */
	String  BSFLogPath=".";
	public ED_database ()
	{
		db_init();
	}
	
	public ED_database (String BSFLogPath)
	{
		this.BSFLogPath=BSFLogPath;
		db_init();
	}
	
	/**
	 * Adds a type "FD" entry without contacting the device; an IP already present is ignored.
	 */
	public void insert(String ip)
	{
		ED_List.insert(new ED_data(this.BSFLogPath,ip,"FD",this.serverSetting,false));
	}
	
	public void insert(String ip,String type)
	{
		ED_List.insert(new ED_data(this.BSFLogPath,ip,type,this.serverSetting,false));
	}	

	public void insert(String ip,boolean IsInitPhysicalECE)
	{
		// Built uninitialised and initialised below, so unlike the constructor path the token
		// fetch runs even when the connection check failed. If the IP is already present, this
		// entry is discarded and the stored one is unchanged.
		ED_data tmp=new ED_data(this.BSFLogPath,ip,"FD",this.serverSetting,false);
		// Initialise the connection and access token before inserting

		if(IsInitPhysicalECE)
		{
			tmp.initPhysicalEDConnIP();
			tmp.initPhysicalEDInfo();
		}
		
		ED_List.insert(tmp);
	}	
	
	public String getConnType(String IP)
	{
		String connType=" ";
		
		// IsEDExist and get each walk the tree; an unknown IP returns " ".
		if(IsEDExist(IP))
		{
			connType=ED_List.get(ED_List.getRoot(),IP).connType;
		}
		
		return connType;
	}
	
	
	public void setBSFLogPath(String BSFLogPath)
	{
		this.BSFLogPath=BSFLogPath; 
	}
	
	
	public void dbReset()
	{
		db_init();
	}

	/**
	 * Each call builds a new empty tree, loads entries from BSFLogPath, then starts another
	 * ED_ConnectionManagement given this database. A failure to start it is printed and not
	 * rethrown.
	 */
	private void db_init()
	{
		ED_List=new BST();	
		read_BSF_list(this.BSFLogPath);
		try
		{
		  new ED_ConnectionManagement(this).start();
		}catch(Exception e)
		{
			System.out.println("ED_Database exception occured:  "+e);			
		}
	}
	
	
	/**
	 * Retries only the missing steps: the connection check if it has not succeeded yet, then the
	 * token fetch once connected and not yet fetched. Unknown IPs are ignored.
	 */
	public void initED(String IP)
	{
			if(this.IsEDExist(IP))
			{
				ED_data tmp=ED_List.get(ED_List.getRoot(),IP);
				
				if(!tmp.IsInitPhysicalEDConnIP)
				{					
				  tmp.IsInitPhysicalEDConnIP=tmp.initPhysicalEDConnIP();				  
				}				
				
				if(tmp.IsInitPhysicalEDConnIP && !tmp.IsinitPhysicalEDInfo)
				{				  
				  tmp.initPhysicalEDInfo();
				}			
			}
	}
	
	
	public boolean IsEDConnected(String IP)
	{
		boolean msg=false;
			
		if(IsEDExist(IP))
		{
			msg=ED_List.get(ED_List.getRoot(), IP).IsConnected;
		}
		
		return msg;		
	}	
	
	public String refreshEDAccessToken(String IP)
	{
		String msg=" ";
		
		if(IsEDExist(IP))
		{
			msg=ED_List.get(ED_List.getRoot(), IP).refreshAccessToken();
		}
	
		return msg;
	}	
	
	public void setStateToOnline(String IP)
	{
		if(IsEDExist(IP))
		{
			ED_data ed_data=ED_List.get(ED_List.getRoot(),IP);
			ed_data.IsConnected=true;
			ed_data.IsSleeped=false;			
		}		
	}		
	
	/**
	 * Also clears sleep, so the entry reports "offline" rather than the "sleep" that
	 * Set_connect_statement(false, ...) produces.
	 */
	public void setStateToOffline(String IP)
	{
		if(IsEDExist(IP))
		{
			ED_data ed_data=ED_List.get(ED_List.getRoot(),IP);
			ed_data.IsConnected=false;
			ed_data.IsSleeped=false;
		}
	}		
	
	/**
	 * Leaves IsConnected unchanged, so a connected device can be both connected and asleep.
	 */
	public void setStateToSleep(String IP)
	{
		if(IsEDExist(IP))
		{
			ED_List.get(ED_List.getRoot(),IP).IsSleeped=true;
		}
	}	
	
	public boolean IsEDSleep(String IP)
	{
		boolean msg=false;
		
		if(IsEDExist(IP))
		{
			msg=ED_List.get(ED_List.getRoot(),IP).IsSleeped;
		}
		
		return msg;		
	}

	public void SetEDConnection(String IP,boolean ED_connect_statement, String connType)
	{
		
		if(IsEDExist(IP))
		{
			ED_data ed_data=ED_List.get(ED_List.getRoot(),IP);
			ed_data.Set_connect_statement(ED_connect_statement, connType);
			ed_data.setLastConnTime(System.currentTimeMillis());					
		}
	}
	
	public void SetEDConnection(String IP,boolean ED_connect_statement)
	{		
		if(IsEDExist(IP))
		{
			ED_data ed_data=ED_List.get(ED_List.getRoot(),IP);
			ed_data.Set_connect_statement(ED_connect_statement,ed_data.connType);
			ed_data.setLastConnTime(System.currentTimeMillis());			
		}
	}
	/**
	 * Takes the state from the ED_conn connection check, then reapplies the stored connType, which
	 * turns BSF logging off again for "openwithoutbsfmode" entries.
	 */
	public void SetEDConnection(String IP)
	{		
		if(IsEDExist(IP))
		{
			ED_data ed_data=ED_List.get(ED_List.getRoot(),IP);
			ed_data.IsConnected=ed_data.ET_logging.IsEDConnectedToLCPConnector();
			ed_data.Set_connect_statement(ed_data.IsConnected,ed_data.connType);
			ed_data.setLastConnTime(System.currentTimeMillis());			
		}
	}	
	
	/**
	 * Builds a throwaway ED_data, with its own ED_conn, only to carry the IP key into the search.
	 */
	public boolean IsEDExist(String IP)
	{		
		return ED_List.IsElement(ED_List.getRoot(), new ED_data(this.BSFLogPath, IP,this.serverSetting,false));		
	}
	
	/**
	 * The IP must be present: get returns null for an unknown IP and this call throws
	 * NullPointerException. The two CNAME methods below have the same precondition.
	 */
	public String Get_ED_type(String IP)
	{
		return ED_List.get(ED_List.getRoot(),IP).Get_ED_type();
	}
	
	public String Get_ED_CNAME(String IP)
	{
		return ED_List.get(ED_List.getRoot(),IP).Get_ED_CNAME();
	}	
	
	public void Set_ED_CNAME(String IP,String CNAME)
	{
		 ED_List.get(ED_List.getRoot(),IP).Set_ED_CNAME(CNAME);		
	}	
	
	/**
	 * type is only needed by the constructor; deletion matches on the IP alone.
	 */
	public void delete(String IP,String type)
	{
		ED_List.delete(new ED_data(this.BSFLogPath,IP,type,this.serverSetting,false));
	}	
	
	public void delete(String IP)
	{
		ED_List.delete(new ED_data(this.BSFLogPath,IP,this.serverSetting,false));
	}	
	
	public void showDat()
	{
		if (ED_List.getRoot()!=null) 
			ED_List.print(ED_List.getRoot());
		else 
			System.out.println("   No device connected data in EDLCP.");
	}
	
	public String getDat()
	{
		String data="";
		
		if (ED_List.getRoot()!=null) 
			data=ED_List.getAll(ED_List.getRoot());
		else 
			data="   No device connected data in EDLCP.";
		
		return data;
	}

	
	public String getDat(boolean connStatus)
	{
		String data="";
		
		if (ED_List.getRoot()!=null) 
			data=ED_List.getAll(ED_List.getRoot(),connStatus);
		else 
			data="   No device connected data in EDLCP.";
		
		return data;
	}

	/**
	 * An empty tree gives the "No device connected" text, while a non-empty tree with no match
	 * gives an empty string; the other getDat overloads behave the same.
	 */
	public String getDat(String connStatus)
	{
		String data="";
		
		if (ED_List.getRoot()!=null) 
		data=ED_List.getAll(ED_List.getRoot(),connStatus);
		else 
		data="   No device connected data in EDLCP.";
		
		return data;
	}	
	
	
	
	
	/**
	 * Validate a IPv4 IP address.
	 */
	private boolean isIPv4(String ip) 
	{
		// Requires exactly four dot-separated groups that isInteger accepts; the value of each
		// group is not otherwise limited.
		String[] groups = ip.split("\\.");
		
		boolean retVal = true;
		
		if (groups.length != 4)
		{
			return false;
		}
		
		for (String segment : groups) 
		{
			retVal &= isInteger(segment);
		}
		
		return retVal;
	}
	
	public ED_conn Get_ET_logging(String IP)
	{ 
		ED_conn ET_conn;
		
		// An unknown IP is added as type "FD" before the second lookup, so that lookup finds an
		// entry.
		ED_data ed_data=ED_List.get(ED_List.getRoot(),IP);
		
		if (ed_data==null)
		{
			//An unknown device gets a new default entry in the database.
			this.insert(IP);
		}		
		
		ET_conn=ED_List.get(ED_List.getRoot(),IP).Get_ED_logging();
		ET_conn.IsCorrectConnIPWasSet = isIPv4(IP);
		
		return ET_conn;
	}		
	
	public void read_BSF_list()
	{
		// Scans the working directory "." rather than BSFLogPath.
		String path=".";
		
		File dir_spec=new File(path);
		
		read_BSF_list(dir_spec);
	}
	
	
	public void read_BSF_list(String path)
	{
		File dir_spec=new File(path);
		
		// A missing path is skipped silently, leaving the tree as it was.
		if (dir_spec.exists()) 
			read_BSF_list(dir_spec);
	}
	private void read_BSF_list(File dir)
	{
		int fi=0;
		String[] name;
		String[] filenameSplit;
		
		
		name=dir.list();
		for (fi=0;fi<name.length;fi++)
		{
			filenameSplit=name[fi].split("\\.");
			
			if ((filenameSplit.length==4 || filenameSplit.length==5) && 
					   isInteger(filenameSplit[0]) && 
					   isInteger(filenameSplit[1]) &&
					   isInteger(filenameSplit[2]) &&
					   isInteger(filenameSplit[3]))
			{
				insert(name[fi]);
			}
		}
	}	
	
	//Check Integer
	private boolean isInteger(String s){
		   try{ 
		      // parseInt accepts a leading sign, so "-5" and "+5" count as integers, while values
		      // outside the int range do not.
		      Integer.parseInt(s); 
		   }catch(NumberFormatException e){ 
		      return false; 
		   }
		   // only got here if we didn't return false
		   return true;
	}
	
	/**
	 * Prints true, false, false; creating the database also scans "." and starts connection
	 * management.
	 */
	public static void main (String[] args)
	{
		ED_database ED_db=new ED_database();
		
		System.out.println(ED_db.isIPv4("172.16.4.222"));
		System.out.println(ED_db.isIPv4("172.16.4.efse2"));
		System.out.println(ED_db.isIPv4("se"));
	}
	
	
}
