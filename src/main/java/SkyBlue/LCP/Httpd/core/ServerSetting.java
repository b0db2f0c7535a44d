/*
 * Reads the HTTP server's settings from a configReader in the main constructor, which fills ports,
 * paths and flags in order, creates the working directories, starts the access-log thread, probes
 * the redis KVS and the deployment endpoints with socket connects, and builds the file cache and
 * session store. ROOT_PATH is set before the index file is resolved and HTTPD_PORT before the
 * access-log path, because both later steps read them. The two small constructors only set the
 * root path and message flag, so authTableList, redisDB and SESSION stay null there. The rest of
 * the server then reads the settings through getters, and the KVS calls route to redisDB.
 */
package SkyBlue.LCP.Httpd.core;

import SkyBlue.LCP.EDLoggingControl.redisControl;
import SkyBlue.LCP.EndUserManager.Session;
import SkyBlue.LCP.Httpd.Methods.AuthDatabase;
import SkyBlue.LCP.Httpd.Methods.AuthTableList;
import SkyBlue.LCP.Httpd.utils.memCached;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.CodeSource;

public class ServerSetting implements Serializable
{
	private static final String LINE="-----------------------------------------------";
	private int HTTPD_PORT=8189;
	private String ROOT_PATH="/home/webadmin/Inetpub";
	private boolean SHOW_MES=true;
	private String BSFLOG_PATH="/home/webadmin/ftrace/webadmin";
	/**
	 * Field initializers run in textual order, so this copies ROOT_PATH's declared default;
	 * setting ROOT_PATH later in a constructor does not change this value or CACHED_PATH.
	 */
	private String LOGEXTWORKING_PATH=ROOT_PATH;
	private String CACHED_PATH=ROOT_PATH+"/skyblueCached";
	private final int INDEX_MAX=10;
	private final String INDEX_FILE_DEFAULT="index.html";
	/**
	 * Only the main constructor fills the slots, with " " marking an unused one; get_Index_File
	 * stops at the first " ".
	 */
	private String[] INDEX_FILES=new String[INDEX_MAX];
	private String INDEX_FILE=INDEX_FILE_DEFAULT;
	
	private boolean INMEMORYFILECACHED=false;		// หาว่ามี memCached อยู่บน memory หรือเปล่า
	
	// หาไว้ว่าไฟล์ไหนต้อง Auth ยินยัน เข้า account ก่อน ถึง access ได้
	private AuthTableList authTableList;
	
	private AuthDatabase authDB;
	private memCached FileMemCached;
	
	/**
	 * Returned as is by getClosePass; it stays a single space unless the CLOSE_PASS key is
	 * present.
	 */
	private String CLOSE_PASS=" ";			// สร้างไว้สำหรับเป็นรหัสปิด Server
	private boolean SAVEBSFTOKVS=false;
	
	public String executingPath;
	
	// Access log of browser Controling
	private boolean HTTP_ACCESS_LOG_ENABLE=false;
	private String HTTP_ACCESS_LOG_PATH="/home/webadmin/.htaccess";

	// Controling KVS
	private int KVS_MODE=0;
	private String KVS_DBTYPE;
	private String KVS_SERVERIP="127.0.0.1";
	private int KVS_SERVERPORT=6379;
	
	private redisControl redisDB;
	
	public String WS_SERVERIP="127.0.0.1";
	public int WS_SERVERPORT=8080;
	
	public int LOADBALANCING_SERV_PORT=8999;
	public boolean LOADBALANCING_MODE=false;
	
	public Session SESSION ;
	/**
	 * Transient, so after deserialization the logger and its thread are null.
	 */
	private transient HttpAccessLogger httpAccessLogger;
	private transient Thread httpAccessLoggerTh;
	
	public boolean isEnableDeployment=false;
	public boolean isEnableCodeReceiver=false;
	public String DEPLOYERIP="127.0.0.1";
	public int    DEPLOYERPORT=8393;
	public String CODERECEIVERIP="0.0.0.0";
	public int    CODERECEIVERPORT=8595;

	/**
	 * Deletes depth-first: children go before their directory because File.delete does not remove
	 * a non-empty directory. A missing path is a no-op, and failed deletes are ignored.
	 */
	private void deleteDir(File directory)
    {
        if (!directory.exists()) return;

        if (directory.isFile()) directory.delete();

         if (directory.isDirectory())
        {
            File[] temp = directory.listFiles();

            for (int i = 0; i < temp.length; i++)
            {
                deleteDir(temp[i]);
            }

            directory.delete();
        }
    }
	/**
	 * Create a new object which hold the properties of the packages.
	 *
	 * @param cfgReader the settings in the file.
	 * @param authdb the database for browser access authentication.
	 */
	public ServerSetting(configReader cfgReader,AuthDatabase authdb){

		String port;
		// Computed first because every fallback path below is built from the directory holding the
		// code source.
		executingPath=getExecutingPath();
		String logpath;

		authTableList=new AuthTableList(cfgReader);

		// HTTPD_PORT
		if((port=cfgReader.getConfig("HTTPD_PORT"))!=null){
			// A non-numeric value makes parseInt throw NumberFormatException, which leaves the
			// constructor.
			HTTPD_PORT = Integer.parseInt(port);
		}

		// ROOT_PATH - HTML Files
		if((port=cfgReader.getConfig("WWWROOT_PATH"))!=null){
			ROOT_PATH = port;
		}else
		ROOT_PATH = executingPath+"/Inetpub";

		// HTTP_ACCESS_LOG
		if((port=cfgReader.getConfig("HTTP_ACCESS_LOG_ENABLE"))!=null){
			// Any value other than "false" (case-insensitive) enables logging, so "no" or "0" turn
			// it on.
			if( port.toLowerCase().equals("false") ) {
				HTTP_ACCESS_LOG_ENABLE = false;
			}else HTTP_ACCESS_LOG_ENABLE=true;
		}else HTTP_ACCESS_LOG_ENABLE = false;
		// Set even when logging is off, but getHtLoggingPath hides it by returning " " in that
		// case.
		HTTP_ACCESS_LOG_PATH=executingPath+"/.bluesky_htaccess_"+HTTPD_PORT;
		if( HTTP_ACCESS_LOG_ENABLE ){
			logpath=cfgReader.getConfig("HTTP_ACCESS_LOG_PATH");
			// The port suffix keeps instances on different ports apart: a configured "/var/log"
			// with port 8189 gives "/var/log/.bluesky_htaccess_8189".
			logpath=(logpath!=null?logpath:executingPath)+"/.bluesky_htaccess_"+HTTPD_PORT;
			if(logpath!=null){
				File workingpathAddCfg=new File(logpath);

				if (!workingpathAddCfg.exists()) {
					// If the configured directory can't be created, the code retries under
					// executingPath with a single-level mkdir. If that also fails, logging is
					// disabled, though the path is still stored below.
					if (!workingpathAddCfg.mkdirs()) {
						logpath=executingPath+"/.bluesky_htaccess_"+HTTPD_PORT;
						workingpathAddCfg=new File(logpath);
						if(!workingpathAddCfg.exists()) {
							if (!workingpathAddCfg.mkdir()) {
								System.out.println("We cannot resolve HTTP accessing log path. Please check the HTTP_ACCESS_LOG_PATH in Httpd.cfg again.");
								HTTP_ACCESS_LOG_ENABLE=false;
							}
						}
						System.out.println(LINE);
					}
				}
				HTTP_ACCESS_LOG_PATH=logpath;
			}
		}
		if(HTTP_ACCESS_LOG_ENABLE){
			// The logger runs on its own thread, started only when logging survived the directory
			// checks above.
			httpAccessLogger=new HttpAccessLogger(HTTP_ACCESS_LOG_PATH,8000);
			httpAccessLoggerTh=new Thread(httpAccessLogger);
			httpAccessLoggerTh.start();
		}

		// BSFLOG_PATH
		if((logpath=cfgReader.getConfig("BSFLOG_PATH"))!=null){
			File workingpathAddCfg= new File(logpath);
			if(!workingpathAddCfg.exists()) {
				if (!workingpathAddCfg.mkdir()) {
					String defaultPath=executingPath+"/BSFLog";
					System.out.println(LINE+"\n BSFLOG_PATH \""+logpath+"\" is not available in your evironment. \n The path will be changed to the default in \""
							+defaultPath+"\"");
					logpath=defaultPath;
					workingpathAddCfg= new File(logpath);
					if(!workingpathAddCfg.exists()) {
						if (!workingpathAddCfg.mkdir()) {
							System.out.println("We cannot resolve BSFLog path. Please check the BSFLOG_PATH in Httpd.cfg again.");
							System.exit(0);
						}
					}
					System.out.println(LINE);
				}

			}
			BSFLOG_PATH=logpath;
		}

		// CACHED_PATH
		if((logpath=cfgReader.getConfig("CACHED_PATH"))!=null){
			File workingpathAddCfg= new File(logpath);
			if(!workingpathAddCfg.exists()) {
				if (!workingpathAddCfg.mkdir()) {
					String defaultPath=executingPath+"/skyblueCached";
					System.out.println(LINE+"\n CACHED_PATH \""+logpath+"\" is not available in your evironment. \n The path will be changed to the default in \""
							+defaultPath+"\"");
					logpath=defaultPath;
					workingpathAddCfg= new File(logpath);
					if(!workingpathAddCfg.exists()) {
						if (!workingpathAddCfg.mkdir()) {
							System.out.println("We cannot resolve cached path. Please check the CACHED_PATH in Httpd.cfg again.");
							System.exit(0);
						}
					}
					System.out.println(LINE);
				}	
			}else{
				// An existing cache directory is wiped and recreated, so each start begins with an
				// empty cache. A fallback directory is not wiped, and neither is the default path
				// used when CACHED_PATH is absent.
				deleteDir(workingpathAddCfg);
				if(!workingpathAddCfg.mkdir()){
					System.out.println("Cannot create cached directory.");
					System.exit(0);
				}
			}
			CACHED_PATH=logpath;
		}

		// LOGEXTWORKING_PATH
		if((logpath=cfgReader.getConfig("LOGEXTWORKING_PATH"))!=null){
			File workingpathAddCfg= new File(logpath);
			if(!workingpathAddCfg.exists()) {
				if (!workingpathAddCfg.mkdir()) {
					String defaultPath=executingPath+"/embeddedLoggingSystemWK";
					System.out.println(LINE+"\n LOGEXTWORKING_PATH \""+logpath+"\" is not available in your evironment. \n The path will be changed to the default in \""
							+defaultPath+"\"");
					logpath=defaultPath;
					workingpathAddCfg= new File(logpath);
					if(!workingpathAddCfg.exists()) {
						if (!workingpathAddCfg.mkdir()) {
							System.out.println("We cannot resolve cached path. Please check the LOGEXTWORKING_PATH in Httpd.cfg again.");
							System.exit(0);
						}
					}
					System.out.println(LINE);
				}
			}
			LOGEXTWORKING_PATH=logpath;
		}


		// SHOW_MES
		if((port=cfgReader.getConfig("SHOW_MES"))!=null){
			if( port.toLowerCase().equals("false") ) {
				SHOW_MES = false;
			}else SHOW_MES=true;
		}
		
		// INDEX_FILE
		
		port=cfgReader.getConfig("INDEX_FILE");
		for( int i=0 ; i<INDEX_MAX ; i++ )INDEX_FILES[i]=" ";
		if(port!=null){
			String[] files=port.split("\\,");
			// Caps the count at INDEX_MAX. With 3 names, 10-3>0 gives 3; with 10 names, 10-10 is
			// not >0 so 10 is used; with 12 names, 10 are kept and the last two dropped.
			int fileLeng=INDEX_MAX-files.length>0?files.length:INDEX_MAX;
			for( int i=0 ; i<fileLeng ; i++ ) {
				INDEX_FILES[i]=files[i].trim();
			}
			// Resolved against the ROOT_PATH chosen above. It gives the first listed name that
			// exists there, otherwise "index.html".
			INDEX_FILE=get_Index_File();
		}else
		INDEX_FILE = INDEX_FILE_DEFAULT;
		
		authDB=authdb;
		
		//KVS_MODE
		port=cfgReader.getConfig("KVS_MODE");
		if(port!=null){
			// Unlike the other flags, KVS turns on only for "true" (case-insensitive); any other
			// value turns it off.
			if( port.toLowerCase().equals("true") ) {
				KVS_MODE=1;
				String dbType=cfgReader.getConfig("KVS_DBTYPE");
				String strAdd=cfgReader.getConfig("KVS_SERVERIP");
				String strPort=cfgReader.getConfig("KVS_SERVERPORT");
				String saveKvs=cfgReader.getConfig("SAVEBSFTOKVS");
				
				if(saveKvs!=null){
					// Set independently of the connection check below, so it can stay true while
					// KVS_MODE falls back to 0.
					SAVEBSFTOKVS=saveKvs.trim().equalsIgnoreCase("true")?true:false;
				}else SAVEBSFTOKVS=false;
				if(strPort!=null){
					KVS_SERVERPORT=Integer.parseInt(strPort);
				}else KVS_SERVERPORT=6379;
				if(strAdd!=null){
					KVS_SERVERIP=strAdd;
				}
				if(dbType!=null){
					KVS_DBTYPE=dbType;
					// The client is created only for the exact, case-sensitive type "redis". Any
					// other or missing type leaves redisDB null, which the check below treats as a
					// failed connection.
					if(KVS_DBTYPE.equals("redis")){
						redisDB=new redisControl(KVS_SERVERIP,KVS_SERVERPORT);	
					}
				}
				
				// Check the redis server, if it has not been started, so the KVS_MODE will be closed.
				
				if(redisDB==null||!redisDB.connectRedisServer()){
					System.out.println("\033[1;33m"+"=============================================================");
					System.out.println(" Warnning: redis-server has not been started. Because, embedded logging system will be crash, so that the KVS mode will be closed.");
					System.out.println("============================================================="+"\033[0m");
					KVS_MODE=0;
				}
				
			}else KVS_MODE=0;
		}
		
		//WS_SERVERIP
		port=cfgReader.getConfig("WS_SERVERIP");
		if(port!=null){
			WS_SERVERIP=port;
		}
		
		//WS_SERVERPORT
		port=cfgReader.getConfig("WS_SERVERPORT");
		if( port!=null ) {
			WS_SERVERPORT=Integer.parseInt(port);
		}
		
		// set Closing password
		
		port=cfgReader.getConfig("CLOSE_PASS");
		if( port!=null ) {
			CLOSE_PASS=port;
		}
		
		port=cfgReader.getConfig("LOADBALANCING_MODE");
		if(port!=null){
			LOADBALANCING_MODE=port.equalsIgnoreCase("true")?true:false;
			if(LOADBALANCING_MODE){
				port=cfgReader.getConfig("LOADBALANCING_SERV_PORT");
				if(port!=null){
					LOADBALANCING_SERV_PORT=Integer.parseInt(port);
				}
			}
		}
		
		
		//DEPLOYMENT(Enable/Disable)
		port=cfgReader.getConfig("DEPLOYMENT");
		if(port!=null&&port.toLowerCase().equals("true")){
			isEnableDeployment=true;

			
			String deployerIp=cfgReader.getConfig("DEPLOYERIP"),
				   codeReceiverIp=cfgReader.getConfig("CODERECEIVERIP");
			
			int    deplPort=8393,
				   codeReceivePort=8595; 

			try{
				// A missing key passes null to parseInt, which throws. The catch covers that and
				// bad numbers, and the port falls back to 8393.
				deplPort=Integer.parseInt(cfgReader.getConfig("DEPLOYERPORT"));
			}catch(Exception e){
					deplPort=8393;
			}
			try{
				codeReceivePort=Integer.parseInt(cfgReader.getConfig("CODERECEIVERPORT"));
			}catch(Exception e){
					codeReceivePort=8595;
			}
			
			if(deployerIp!=null){
				DEPLOYERIP=deployerIp;
			}else
				DEPLOYERIP="127.0.0.1";
			
			// Ports outside 1–65535, including 0 or negatives typed in the config, revert to the
			// default.
			if(deplPort>0&&deplPort<=65535){
				DEPLOYERPORT=deplPort;
			}else
				DEPLOYERPORT=8393;		
			
			if(codeReceiverIp!=null){
				CODERECEIVERIP=codeReceiverIp;
			}else
				CODERECEIVERIP="0.0.0.0";
							
			if(codeReceivePort>0&&codeReceivePort<=65535){
				CODERECEIVERPORT=codeReceivePort;
			}else
				CODERECEIVERPORT=8595;
			
			// The deployer probe tentatively enables the receiver, but the receiver's own probe
			// decides. Deployer down with receiver up gives deployment off and receiver on;
			// deployer up with receiver down turns both off.
			if(!isServerRunning(DEPLOYERIP,DEPLOYERPORT)){
				isEnableDeployment=false;
			}else isEnableCodeReceiver=true;
			
			if(!isServerRunning(CODERECEIVERIP,CODERECEIVERPORT)){
				isEnableDeployment=false;
				isEnableCodeReceiver=false;
			}else isEnableCodeReceiver=true;
			
		}
		
		// Both flags default to false, so these warnings also print when DEPLOYMENT is absent or
		// not "true".
		if(!isEnableCodeReceiver){
			System.out.println("\033[1;33m"+"=============================================================");
			System.out.println(" Warnning: The code receiver server of skycoder has not been started.");
			System.out.println("           The deployment feature is automatically closing now.");
			System.out.println("============================================================="+"\033[0m");
		}
		
		if(!isEnableDeployment){
			System.out.println("\033[1;33m"+"=============================================================");
			System.out.println(" Warnning: The deployment server of skycoder has not been started.");
			if(isEnableCodeReceiver){
				System.out.println("           But the code receiver is running now, so the system will just store ");
				System.out.println("           in this system with out deploy to any system.");
			}
			System.out.println("============================================================="+"\033[0m");
		}
		
			// ตรวจ่ IN MemoryCache
		if((port=cfgReader.getConfig("INMEMORYFILECACHED"))!=null){
			// Same rule as the other flags: anything but "false" enables it.
			if( port.toLowerCase().equals("false") ) {
				INMEMORYFILECACHED = false;
			}else INMEMORYFILECACHED=true;
		}

		// Created whether or not INMEMORYFILECACHED is set, so getFileMemCached never returns null
		// after this constructor; callers check isFileMemcached.
		FileMemCached=new memCached();							// สร้าง File จัดการข่อมูล จาก memCached
		
		// The argument is 5*60*1000 = 300000.
		SESSION =new Session(5*60*1000);
	}

	
	// method for controling Deployment system
	public boolean isDeployerRunning(){
		// Re-probes the deployer and overwrites the flag, so deployment can switch back on after
		// startup; isEnableCodeReceiver is left unchanged.
		isEnableDeployment=isServerRunning(DEPLOYERIP,DEPLOYERPORT);
		return isEnableDeployment;
	}
	
	/**
	 * A service counts as running only if a TCP connection opens. An unknown host or any
	 * IOException gives false, and a successful socket is closed straight away, with close errors
	 * ignored.
	 */
	private boolean isServerRunning(String ip,int PORT){
		Socket s = null;
		try
		{
		    s = new Socket( ip, PORT );
		    s.setReuseAddress(true);
		} catch(UnknownHostException ufe){
			s=null;
		} catch(IOException ioe){
			s=null;
		}
		boolean isTrue=false;
		if(s!=null){
			isTrue=s.isConnected();	
			try {
				if(s.getInputStream()!=null)s.getInputStream().close();
				if(s.getOutputStream()!=null)s.getOutputStream().close();
				s.close();
			} catch (IOException ioe) {
			}
		}
		return isTrue;
	}
	
	// method for controling Memcached
	
	public memCached getFileMemCached(){
		return FileMemCached;
	}
	
	public boolean isFileMemcached() { return INMEMORYFILECACHED; }

	// method for controling close password
	
	public String getClosePass() {
		return CLOSE_PASS;
	}
	

	
	// Get authDB
	
	public AuthDatabase getBrowserAccessAuthDB(){
		return authDB;
	}

	// ------------------------ Method for controling access log-----------------
	
	public int getHTTPDPort() {
		return HTTPD_PORT;
	}
	
	public boolean isHtLoggingOn(){
		return HTTP_ACCESS_LOG_ENABLE;
	}
	
	public String getHtLoggingPath(){
		// " " stands for "disabled" instead of null or an empty string.
		String out=" ";
		if(HTTP_ACCESS_LOG_ENABLE){
			out=HTTP_ACCESS_LOG_PATH;
		}
		return out;
	}
	
	public HttpAccessLogger getHtLogger(){
		// Null whenever logging is disabled, including when the directory checks switched it off.
		HttpAccessLogger out=null;
		if(HTTP_ACCESS_LOG_ENABLE){
			out=httpAccessLogger;
		}
		return out;
	}
	
	// -----------------------End Method of Controling access log file------------
	
	// Get userName and Password in array
	
	public String[] getAuthUserPass(String payLoad){
		return authTableList.getUserPass(payLoad);
	}
	
	// get cachedPath

	public String getCachedPath() {
		return CACHED_PATH;
	}
	
	// check authoriding file or folder?
	
	public boolean isAuthPath(String path){		// ตรวจไฟล์ที่ต้อง Auth
		return authTableList.isAuthPath(path);
	}
	
	public boolean isAuthPath(String path,String name){		
		 return authTableList.isAuthPath(path, name);
	}
	
	public AuthTableList getAuthTBL(){
		return authTableList;
	}

	// Controling WWW file with HTML
	
	private String get_Index_File(){
		// For example, with entries {"default.htm","index.html"," ",...}, where only index.html
		// exists under ROOT_PATH, the loop skips default.htm and returns "index.html". The search
		// re-runs on each call, so it reflects later file changes and Set_Root_Path.
		String name=INDEX_FILE_DEFAULT;
		for( int i=0 ; i<INDEX_MAX ; i++ ){
			if(INDEX_FILES[i].equals(" "))break;
			File fileTest=new File(ROOT_PATH, INDEX_FILES[i]);
			if(fileTest.exists()){
				name=INDEX_FILES[i];
				break;
			}
		}
		return name;
	}
	
	/**
	 * Create a new object which hold the properties of the packages.
	 */
	public ServerSetting(){
		ROOT_PATH="/home/webadmin/Inetpub";
		SHOW_MES=true;
	}

	/************************************************************************
	 * Create a new object which hold the properties of the packages.
	 *
	 * @param RootPath the path that you want to put a file on your java page.
	 *        Show_Mes (ex. false or true) is the option for controling messages on the screen
	 ***********************************************************************/
	public ServerSetting(String RootPath,boolean Show_Mes){
		ROOT_PATH=RootPath;
		SHOW_MES=Show_Mes;
	}

	public void Set_Show_Mes(boolean Show_Mes) {
		SHOW_MES=Show_Mes;
	}
	
	public void Set_Root_Path(String RootPath) {
		ROOT_PATH=RootPath;
	}
	
	public boolean Get_Show_Mes() {
		return SHOW_MES;
	}
	
	public String Get_Root_Path() {
		return ROOT_PATH;
	}
	
	public String  Get_BSFLOG_Path() {
		return BSFLOG_PATH;
	}
	
	public String Get_LOGEXTWORKING_Path() {
		return LOGEXTWORKING_PATH;
	}
	
	public String Get_Index_File() {
		return get_Index_File();
	}
	
	public boolean isKVSEnable(){
		// KVS_MODE is only ever 0 or 1.
		return (KVS_MODE==1?true:false);
	}

	public void disableKVSMode() {
		KVS_MODE=0;		
	}
	
	public boolean isSaveBSFLogKVS(){
		return SAVEBSFTOKVS;
	}
	
	public String getKVSServerIP() {
		return KVS_SERVERIP;
	}
	
	public int getKVSServerPort() {
		return KVS_SERVERPORT;
	}
	
	public String KVSGet(String key) {
		String outStr="";
		// redisDB.get returns an array whose element 0 is a count; the value at index 1 is used
		// only when that count is above 0, otherwise "" is returned. A type other than "redis"
		// also gives "".
		if(KVS_DBTYPE.equals("redis")){
			String[] values=redisDB.get(key);
			if(Integer.parseInt(values[0])>0){
				outStr=values[1];
			}
		}
		return outStr;
	}
	
	public String[] KVSKeys(String pattern) {
		// On no match this stays {"0"}. Otherwise the whole array is returned, so the count is at
		// index 0 and the keys start at index 1.
		String[] outStrs={"0"};		
		
		if(KVS_DBTYPE.equals("redis")){
			String[] values=redisDB.keys(pattern);
			
			if(Integer.parseInt(values[0])>0){
				outStrs=values;
			}
		}
		
		return outStrs;
	}
	
	public boolean KVSSet(String key,String value) {		
		boolean outBool=false;		
		if(KVS_DBTYPE.equals("redis")){
			// Gives false without contacting any store when the type isn't "redis".
			outBool=redisDB.set(key, value);
		}		
		return outBool;
	}

	public redisControl getRedisDB() {
		return redisDB;
	}

	public boolean KVSConnect() {
		// Reconnects and sets KVS_MODE from the result, so it can re-enable KVS after
		// disableKVSMode or a failed startup check.
		boolean stat=getRedisDB().connectRedisServer();
		KVS_MODE=(stat?1:0);
		return stat;
	}
	
	private String getExecutingPath() {
		String path=".";
		// The code source is the jar or classes directory this class was loaded from. Its parent
		// is returned, so a jar at /opt/app/server.jar gives /opt/app. toURI().getPath() decodes
		// escapes such as %20.
		CodeSource codeSource = ServerSetting.class.getProtectionDomain().getCodeSource();
		File jarFile = null;
		try {
			jarFile = new File(codeSource.getLocation().toURI().getPath());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		path=jarFile.getParentFile().getPath();
		return path;
	}

}
