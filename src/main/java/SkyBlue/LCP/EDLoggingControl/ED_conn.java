/*
 * Manages one connection to a device at conn_ip. acqure_log opens a socket on the logging port,
 * sends start_logging, and copies the incoming byte stream until the stream ends or stop_log
 * clears IsLoggingNow. Depending on output_opt, the stream goes to a local file, a key-value
 * server socket, stdout, or a timing log. stop_log writes to the writer that acqure_log created,
 * so it only acts while acqure_log is blocked on another thread. Short-lived sockets on
 * EDInfoHandlingPort answer liveness and access-token queries. The sensor socket opened by
 * connectToSersor is reused by sendInstructionToSensor.
 */
package SkyBlue.LCP.EDLoggingControl;

import SkyBlue.LCP.Httpd.core.ServerSetting;
import SkyBlue.LCP.Security.SkyBlueCipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Sockets, readers and writers are transient, so serialization keeps only the settings, flags and
 * credentials, and a deserialized instance must reconnect before use.
 */
public class ED_conn implements Serializable{
	
//------------------------------------------------------------------	
	private int port = 9003;
	/**
	 * Port dialed by connectToSersor; sendInstructionToSensor then talks over that connection.
	 */
	private int sensorPort = 8191;
	/**
	 * Port for the one-request sockets opened by IsEDConnectedToLCPConnector and getEDInfo.
	 */
	private int EDInfoHandlingPort = 9197;
	private String conn_ip = "127.0.0.1";
	private String BSFLogPath = ".";
	private String ofile = BSFLogPath + "/" + this.conn_ip;
	/**
	 * Selects the acqure_log sink: 0 is the file or key-value server, 1 is stdout, 2 is stdout
	 * plus file, 3 is file plus per-read timing rows.
	 */
	private int output_opt = 0;
    
    /**
     * Set true by acqure_log after start_logging is sent; every copy loop rechecks it after each
     * read, so clearing it ends logging only once the next read returns.
     */
    private boolean IsLoggingNow = false;
    private boolean IsExtracting = false;
    private boolean IsAllowSensor = false;
    private boolean IsSensorCommunicateNow = false;
    public boolean IsCorrectConnIPWasSet = false;
    public boolean IsStartwoWayCommunicationThread = false;
    
    
    /**
     * Shared by acqure_log and LCPAceptedNotify; each call replaces the previous socket object.
     */
    private transient Socket socket;
    private transient Socket socketKVS;
    private transient BufferedReader reader;
    private transient DataOutputStream writer;
    private String line;
    private transient DataInputStream reader2;
    /**
     * Points at either the ofile file or the key-value server socket, chosen per acqure_log call.
     */
    private transient DataOutputStream file_writer;
    /**
     * Truncated measure.csv in the working directory, opened on every acqure_log call whatever
     * output_opt is.
     */
    private transient DataOutputStream measure_file_writer;
    private transient BufferedWriter monitor_writer;
    
    /**
     * Null when built with the no-argument or IP-only constructor; every key-value check tests for
     * null first.
     */
    private ServerSetting serverSetting = null;
    
    public boolean isEnableBSFLogging = true;

    //Secure access control
    public boolean isPersonalLogin = false;
    public boolean isEnabledGuestLogin = true;
    private String username,password,accessToken;
    private SkyBlueCipher skyBlueCipher;
    /**
     * startTwoWayCommunicationThread only adds to this while IsStartwoWayCommunicationThread is
     * false, and reads element 0 otherwise.
     */
    private Vector<TwoWaysCommunicationThread> twoWaysCommunicationThreads;

//------------------------------------------------------------------
	public ED_conn(){
        securityInit();
        initCommunicationThreads();
    }

	public ED_conn(String conn_ip){ 
		this.conn_ip = conn_ip; // Device IP
		this.ofile = BSFLogPath + "/" + this.conn_ip;
	    IsLoggingNow = false;
	    IsExtracting = false;
	    IsAllowSensor = false;
	    IsSensorCommunicateNow = false;
	    this.isEnableBSFLogging =true;
		IsStartwoWayCommunicationThread = false;
        securityInit();
        initCommunicationThreads();
	}

	public ED_conn(ServerSetting serverSetting){
        IsLoggingNow = false;
        IsExtracting = false;
        IsAllowSensor = false;
        IsSensorCommunicateNow = false;
        this.serverSetting = serverSetting;
        this.isEnableBSFLogging =true;
		IsStartwoWayCommunicationThread = false;
        securityInit();
        initCommunicationThreads();
    }

	public ED_conn(String conn_ip, ServerSetting serverSetting){
        
        this.conn_ip = conn_ip; // Device IP
        this.ofile = BSFLogPath + "/" + this.conn_ip;
        IsLoggingNow = false;
        IsExtracting = false;
        IsAllowSensor = false;
        IsSensorCommunicateNow = false;
        this.serverSetting = serverSetting;
        this.isEnableBSFLogging =true;
		IsStartwoWayCommunicationThread = false;
        securityInit();
        initCommunicationThreads();
    }

    /**
     * Every constructor calls this, so accessToken is never null before accessCertify runs. It
     * resets the login flags and stores cipher-encrypted guest credentials and a guest token.
     */
    private void securityInit(){
	    isPersonalLogin = false;
	    isEnabledGuestLogin = true;
        skyBlueCipher = new SkyBlueCipher();
        username = skyBlueCipher.SkyBlueEncrypt("guest");
        password = skyBlueCipher.SkyBlueEncrypt("guest");
        accessToken = skyBlueCipher.SkyBlueEncrypt("guest_token");
    }

    private void initCommunicationThreads(){
		twoWaysCommunicationThreads = new Vector<TwoWaysCommunicationThread>();
	}

	/**
	 * On the first call it wraps a new daemon Thread in a TwoWaysCommunicationThread for
	 * streamPort, starts it, and returns its getPort value. While the flag stays set, later calls
	 * start nothing and return the port of the first stored thread as a string.
	 */
	public String startTwoWayCommunicationThread(int streamPort){
		String thread_port = "";

		if(!IsStartwoWayCommunicationThread){
			Thread communicationThread = new Thread();
			communicationThread.setDaemon(true);
			TwoWaysCommunicationThread twoWaysCommunicationThread = new TwoWaysCommunicationThread(communicationThread, streamPort);
			twoWaysCommunicationThread.start();
			thread_port = twoWaysCommunicationThread.getPort();
			twoWaysCommunicationThreads.add(twoWaysCommunicationThread);
			IsStartwoWayCommunicationThread = true;
		}else{
			thread_port = twoWaysCommunicationThreads.elementAt(0).port +"";
		}

		return thread_port;
	}

	public void resetAllNetworkConnection(){
	}

	/**
	 * Recomputes ofile so the log path stays BSFLogPath + "/" + conn_ip.
	 */
	public void setBSFLogPath(String log_path){
		BSFLogPath = log_path;
		ofile = BSFLogPath +"/" + conn_ip;
	}

	public boolean IsLoggingNow(){return IsLoggingNow;}
	public boolean IsExtracting(){return IsExtracting;}
	public boolean IsSensorCommunicating(){return IsSensorCommunicateNow;}
	public void setExtractSession(boolean flag){IsExtracting =flag;}
	public void setSensorSession(boolean flag){IsSensorCommunicateNow =flag;}

	public void setAccessToken(String access_Token){
		accessToken = access_Token;
	}

	/**
	 * Case-sensitive String.equals against the stored token; a null argument yields false. The
	 * stored token may have been replaced by setAccessToken or by a getEDInfo reply.
	 */
	public boolean accessCertify(final String access_Token){

		boolean IsAccess = accessToken.equals(access_Token);

		return IsAccess;
	}
		
	public void Set_board_ip(String board_ip){  // set board(device) ip, and refresh ofile, please connect to this device
	    this.conn_ip = board_ip;
	    this.ofile = BSFLogPath + "/" + this.conn_ip;
	  }
	
	public String Get_board_ip(){ // get board(device) ip that connected currently, if none return "   No device connected."
	  // conn_ip is only null if a caller passed null to Set_board_ip or the constructor.
	  return this.conn_ip == null ? new String("   No device connected.") : this.conn_ip;
	}

	/**
	 * Opens a fresh socket to the logging port, replacing this.socket, and sends a fixed
	 * acceptance message with writeBytes (one byte per char); I/O errors are only printed.
	 */
	public void LCPAceptedNotify() {
	    try {
	        this.socket = new Socket(this.conn_ip, this.port);
	        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
	        
	        out.writeBytes(new String("skyblue:accepted"));
	        out.flush();
	    }
	    catch (IOException e) {
	      e.printStackTrace();
	    }
	}
	
	/**
	 * Does nothing unless a session is running. It writes stop_logging through the writer made by
	 * acqure_log, so the device can end the stream, which lets the blocked copy loop exit.
	 */
	public void stop_log() {
		if (IsLoggingNow) {
			byte[] buff = new byte[1024 * 4];
			try {
				this.writer.writeBytes(new String("stop_logging"));
				this.writer.flush();
				
				for (int i = 0; i < 900; i++);
				// Reached only if the write succeeded; on IOException the flag stays true.
				IsLoggingNow = false;
			}
			catch (UnknownHostException e2) {
				e2.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * acqure_log sets this true after a normal finish and false when an exception ends the
	 * session.
	 */
	private boolean IsSocketConnected = false;
	/**
	 * Returns "nowlogging" immediately if a session is already active. Otherwise it blocks for the
	 * whole session and returns "stoplogging" on every exit path, including exceptions.
	 */
	public String acqure_log(){
		if(!IsLoggingNow){
			byte[] buff = new byte[1024 * 4];
		    byte[] buff2 = new byte[1024 * 4];
		  try {
		    this.socket = new Socket(this.conn_ip, this.port);
		    // reader and reader2 wrap the same socket input stream; the copy loops read only
		    // through reader2.
		    this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
		    this.reader2 = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
		    this.writer = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
		    String data="";
		    
		    // The key-value path is taken only when settings exist and both key-value flags are
		    // on; otherwise ofile is created or truncated, since append is false.
		    if(serverSetting != null && serverSetting.isKVSEnable() && serverSetting.isSaveBSFLogKVS()){
                 
		    	socketKVS = new Socket(serverSetting.getKVSServerIP(),serverSetting.getKVSServerPort());
		    	file_writer = new DataOutputStream(new BufferedOutputStream(socketKVS.getOutputStream()));
		        
		    }else{
		    	file_writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(this.ofile), false)));
		    }
		
		    measure_file_writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File("measure.csv"), false)));
		    monitor_writer = new BufferedWriter(new OutputStreamWriter(System.out));
          
		    UserCtrl_thread Ctrl_thread = new UserCtrl_thread(this.socket);
		    Ctrl_thread.start();

		    // start_logging goes out before IsLoggingNow is set, so a failed write leaves the flag
		    // false and the catch returns.
		    this.writer.writeBytes(new String("start_logging"));
		    this.writer.flush();

		    this.IsLoggingNow = true;
		    
		    String response = "";
		    String logKey;
		      
		      if (this.output_opt == 0){
		    	  
		    	  if(serverSetting != null && serverSetting.isKVSEnable() && serverSetting.isSaveBSFLogKVS()){
		    		  System.out.println("Underconstruction");
		    		  
		              logKey = "set BSF|"+ this.conn_ip + " mmm ";
					  long count_redisset = 0;
		              while (true) {
		                int n = this.reader2.read(buff);
		                
		                System.out.println("n = "+n);
		                // Each block becomes the signed decimal values of its bytes joined with no
		                // separator, e.g. bytes 65 and -1 give "65-1".
		                String readBloackKey =""; 
	                	for (int i = 0; i < n; i++) {
			        	      readBloackKey = readBloackKey + new String(""+ buff[i]);
		                }
	                	
		                if ((n <= 0)||!this.IsLoggingNow)
		                  break;
		                
		                  // One text line per block: "set BSF|<ip>|<count> <digits>\r\n". count
		                  // starts at 0 and rises by one per block, so the third block carries
		                  // count 2.
		                  file_writer.writeBytes("set BSF|"+ this.conn_ip + "|"+ count_redisset+ " "+ readBloackKey+"\r\n");
		                file_writer.flush();
		                count_redisset++;
		                }
	
		                // A closing blank line marks the end of the block commands before the
		                // stream is closed.
		                file_writer.writeBytes(new String("\r\n"));
		                file_writer.flush();
	
		                System.out.println("DATA=-0\n");
		                file_writer.flush();
		                file_writer.close();
		    	  	}else{
			              while (true) {
				                int n = this.reader2.read(buff);
				                if ((n <= 0)||(!this.IsLoggingNow))
				                  break;
				                data = new String(buff, 0, n);
				                // Mode 0 file path copies raw bytes unchanged and flushes only
				                // after the loop.
				                this.file_writer.write(buff, 0, n);
				              }  
		        		  
			              this.file_writer.flush();
			              System.out.println("DATA=-0\n");
		    	  	}
		      
		      }else if (this.output_opt == 1) {
	          	while (true) {
	          		int n = this.reader2.read(buff);
		            if ((n <= 0)||(!this.IsLoggingNow))
		              break;
		            this.monitor_writer.write(new String(buff), 0, n);
	          	}
		        this.monitor_writer.flush();
		        System.out.println("DATA=-0\n");
		    }else if (this.output_opt == 2) {
		    	while (true){
		            int n = this.reader2.read(buff);
		            if ((n <= 0)||(!this.IsLoggingNow))
		              break;
		            this.monitor_writer.write(new String(buff), 0, n);
		            this.monitor_writer.flush();
		            // Mode 2 flushes stdout after every block but flushes the file only after the
		            // loop.
		            this.file_writer.write(buff, 0, n);
		        }
		        this.monitor_writer.flush();
		        System.out.println("DATA=-0\n");
		        this.file_writer.flush();
		        
	        }else if(this.output_opt == 3){
	        	
	        	int totcounts = 0;
		        int spsize = 0;
		        long fasttime = 0;
		        long slowtime = 0;
		        long timecost = 0;
		        String measuredata = "";
	        	while (true) {

		          // Wall-clock milliseconds around each read give the per-read cost.
		          long t1= System.currentTimeMillis();
	              int i;
		          i = this.reader2.read(buff);

		          long t2= System.currentTimeMillis();
		          totcounts++;
		          timecost+=(t2-t1);
		          spsize += i;
		          
		          System.out.print(t1 +" , "+ t2+": "+(t2-t1) + "millisecs / " + i + "bytes "+"for" + totcounts +"counts, Total size = "+ spsize +"Bytes, Total time = "+ timecost);
		          System.out.print("\r");

                  // CSV row of bytes, milliseconds, bytes per millisecond and read count. A
                  // zero-millisecond read divides by 1: 4096 bytes in 0 ms gives 4096.0, and 2048
                  // bytes in 4 ms gives 512.0.
                  measuredata = i + ", " + (t2-t1) + ", " + 1.0*i/(1.0*(t2-t1 ==0? 1: t2-t1)) + ", " + totcounts +"\n";
                  
                  // writeChars emits each char as two big-endian bytes, so measure.csv is UTF-16BE
                  // text.
                  measure_file_writer.writeChars(measuredata);
		          measure_file_writer.flush();

		          if ((i <= 0)||(!this.IsLoggingNow))
		              break;

		          this.file_writer.write(buff, 0, i);
		          this.file_writer.flush();
	        	}
		        this.monitor_writer.flush();
		        System.out.println("DATA=-0\n");
		        this.file_writer.flush();
	        }
		  }catch(Exception x){
			  System.out.println("Exception in acquireLog: "+ x);
			  IsSocketConnected =false;
			  return "stoplogging";
		  }finally{
			  try { if(this.socket != null) this.socket.close(); } catch(IOException e) { }
			  try { if(this.file_writer != null) this.file_writer.close(); } catch(IOException e) { }
			  try { if(this.measure_file_writer != null) this.measure_file_writer.close(); } catch(IOException e) { }
		  }
	
	    this.IsSocketConnected = true;
	    this.IsLoggingNow = false;
	    System.out.println("logging finish\n");
	    return "stoplogging";
		}
		return "nowlogging";
	}

	/**
	 * Reports the length of the local file at ofile, or 0 if it does not exist.
	 */
	public long getBSFLogSize(){

		long log_size = 0;

		File bsf_log = new File(ofile);

		if(bsf_log.exists()){
			log_size = bsf_log.length();
		}

		return log_size;
	}
	
	/**
	 * Left open by connectToSersor so sendInstructionToSensor can reuse it.
	 */
	transient Socket socketSensor = null;
	transient Socket socketEDConnectedToLCPConnector = null;

	public boolean IsAllowSensorControl(){
		return this.IsAllowSensor;
	}

	/**
	 * Stores the connect result so IsAllowSensorControl reports it later.
	 */
	public boolean enableAllowSensorControl(){
		IsAllowSensor = connectToSersor();
		if(IsAllowSensor){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Makes a single attempt. It sends "ack isAlive;\r\n" and returns true only when the reply
	 * line equals "true", ignoring case. A closed stream (null reply) and any exception both give
	 * false, after a 1 ms sleep on failure.
	 */
	public boolean IsEDConnectedToLCPConnector(){
	    Boolean isAlive = false;
		
		int timeout = 1; // millisec
		BufferedReader reader = null;
		PrintWriter printWriter = null;
		
	    String response = " ";
	    for( int i = 0; i < 1; i++ ){
            try{
            	
            	socketEDConnectedToLCPConnector = new Socket(conn_ip, EDInfoHandlingPort);
            	
        	    if( socketEDConnectedToLCPConnector.isConnected() ){
        	    	
        	    	
        				printWriter = new PrintWriter(socketEDConnectedToLCPConnector.getOutputStream(),true);
        				reader = new BufferedReader(new InputStreamReader(socketEDConnectedToLCPConnector.getInputStream()));
        				printWriter.print("ack isAlive;\r\n");
        				printWriter.flush();
        				
        				response = reader.readLine();
        				if( "true".equalsIgnoreCase(response) ){
        					isAlive = true;
        				}else{
        					isAlive = false;
        				}
                		
        				printWriter.close();
        				reader.close();
        				socketEDConnectedToLCPConnector.close();	
                		return isAlive;
        				
        		}else{
        			isAlive = false;
        			Thread.sleep(timeout);
        			if(socketEDConnectedToLCPConnector != null){
        				socketEDConnectedToLCPConnector.close();
        				continue;
        			}
        		}
	        } catch (UnknownHostException e){
	            try{	Thread.sleep(timeout);}catch (InterruptedException e2){ }
	            	isAlive = false;
        	} catch (IOException e2){
				try{
					Thread.sleep(timeout);
					if(socketEDConnectedToLCPConnector != null){
						socketEDConnectedToLCPConnector.close();
					}
					}catch (InterruptedException e3){Thread.interrupted();	} catch (IOException e3){}
					isAlive = false;
				} catch(InterruptedException e2){
					try{
						Thread.sleep(timeout);
					} catch (InterruptedException e3){
						Thread.interrupted();
					}	
					isAlive = false;
				}
	    }
	   
		return isAlive;
	}

	/**
	 * Only the key "access_token" (any case) triggers a query. The device's reply line replaces
	 * accessToken when non-null and is returned. The result is null if the device closes without a
	 * line, and a single space for other keys or failed connections.
	 */
	public String getEDInfo(String edinfo){

		String edinfo_value = " ";

		int timeout = 1; // millisec
		BufferedReader reader = null;
		PrintWriter printWriter = null;

		String response = " ";

		if(edinfo.equalsIgnoreCase("access_token")){

			for( int i = 0; i < 1; i++ ){
				try{

					socketEDConnectedToLCPConnector = new Socket(conn_ip, EDInfoHandlingPort);

					if( socketEDConnectedToLCPConnector.isConnected() ){


						printWriter = new PrintWriter(socketEDConnectedToLCPConnector.getOutputStream(),true);
						reader = new BufferedReader(new InputStreamReader(socketEDConnectedToLCPConnector.getInputStream()));

						if(edinfo.equalsIgnoreCase("access_token")){
							printWriter.print("edinfo encrypt_aps;\r\n");
							printWriter.flush();

							response = reader.readLine();

							if(response != null){
								accessToken = response;
							}

							edinfo_value = response;
						}

						printWriter.close();
						reader.close();
						socketEDConnectedToLCPConnector.close();
						return edinfo_value;

					}else{
						Thread.sleep(timeout);
						if(socketEDConnectedToLCPConnector != null){
							socketEDConnectedToLCPConnector.close();
							continue;
						}
					}
				} catch (UnknownHostException e){
					try{	Thread.sleep(timeout);}catch (InterruptedException e2){ }
				} catch (IOException e2){
					try{
						Thread.sleep(timeout);
						if(socketEDConnectedToLCPConnector != null){
							socketEDConnectedToLCPConnector.close();
						}
					}catch (InterruptedException e3){Thread.interrupted();	} catch (IOException e3){}
				} catch(InterruptedException e2){
					try{
						Thread.sleep(timeout);
					} catch (InterruptedException e3){
						Thread.interrupted();
					}
				}
			}
		}

		return edinfo_value;
	}

	/**
	 * Tries at most twice and stops at the first success. A message is printed after each failed
	 * attempt, and socketSensor holds the socket from the last attempt.
	 */
	public boolean connectToSersor(){
		boolean IsConnect = false;
		
		int counts = 2;
		
        for( int i = 0; i < counts; i++ ){
            
            try{
            	
            	socketSensor = new Socket(conn_ip, sensorPort);
            	
	            if( socketSensor.isConnected() ){
	            	IsConnect = true;
	            	break;
	            }
            } catch (UnknownHostException e){
            	IsConnect = false;
            } catch (IOException e2){
            	IsConnect = false;
            }

            if(!IsConnect){
            	System.out.println("Cannot connect to sensor network option to device IP "+ conn_ip);
            }
            
        }
		return IsConnect;
	}	

	/**
	 * Sends "command value\n" (e.g. "set 1\n") and returns the trimmed reply line. It returns
	 * "err" when socketSensor is null, the reply stream has ended (readLine gives null), or I/O
	 * fails.
	 */
	public String sendInstructionToSensor(String sensorControlActionCommand, String value){
		String result = "err";
		DataInputStream reader2 = null;
		DataOutputStream writer = null;
		BufferedReader reader = null;
		try{
			reader = new BufferedReader(new InputStreamReader(socketSensor.getInputStream()));
			reader2 = new DataInputStream(new BufferedInputStream(socketSensor.getInputStream()));
			writer = new DataOutputStream(new BufferedOutputStream(socketSensor.getOutputStream()));
			sensorControlActionCommand = sensorControlActionCommand + " " + value;
			writer.writeBytes(new String(sensorControlActionCommand+"\n"));
			writer.flush();
			result = reader.readLine().trim();
		} catch (IOException | NullPointerException e){
			System.out.println("ED_conn-[sendInstructionToSensor]:");
			e.printStackTrace();
		}
		
		return result;
	}
	  
	  /**
	   * j walks the arguments forward while i counts how many remain. Each recognized flag
	   * consumes the following value, and unrecognized tokens are skipped. A missing value, or one
	   * starting with '-', prints usage and exits the process.
	   */
	  public void option_analysis(String[] option) {
	    int i = option.length - 1;
	    int j = 0;
	    Boolean err = true;
	    System.out.println();
	    while (i >= 0) {
	      if (option[j].equals("-ip")) {
	        j++;
	        i--;
	        if ((j < option.length) && (option[j].charAt(0) != '-')) {
	        	this.conn_ip = option[j];
	        } else {
	          System.out.println("USE: -ip [ip_address]");
	          System.exit(0);
	        }
	      } else if (option[j].equals("-p")) {
	        j++;
	        i--;
	        if ((j < option.length) && (option[j].charAt(0) != '-')) {
	          try {
	            this.port = Integer.parseInt(option[j]);
	          }
	          catch (NumberFormatException e) {
	            System.out.println("USE: -p [number]");
	            System.exit(0);
	          }
	        } else {
	          System.out.println("USE: -p [number]");
	          System.exit(0);
	        }
	
	      } else if (option[j].equals("-o")) {
	        j++;
	        i--;
	        if ((j < option.length) && (option[j].charAt(0) != '-')) {
	          // Sets the log path directly, so a later setBSFLogPath or Set_board_ip overwrites
	          // it.
	          this.ofile = option[j];
	        } else {
	          System.out.println("USE: -o [value]");
	
	          System.exit(0);
	        }
	      } else if (option[j].equals("-oopt")) {
	        j++;
	        i--;
	        String err2 = "USE: -oopt [number 0~2]";
	        if ((j < option.length) && (option[j].charAt(0) != '-')) {
	          try {
	            int tmp = Integer.parseInt(option[j]);
	            // Accepts 0 to 3; an out-of-range number is ignored and output_opt keeps its old
	            // value, while a non-number exits.
	            if ((tmp >= 0) && (tmp <= 3)) {
	              this.output_opt = tmp;
	            }
	          } catch (Exception e) {
	            System.out.println(err2);
	            System.exit(0);
	          }
	        } else {
	          System.out.println(err2);
	          System.exit(0);
	        }
	      }
	
	
	      j++;
	      i--;
	    }
	  }
	

	/**
	 * Connects to the sensor port on loopback, prints whether that worked, and sends "set 1" if it
	 * did.
	 */
	public static void main(String[] args) {

		ED_conn connkk = new ED_conn("127.0.0.1");
		boolean mk = connkk.connectToSersor();
		System.out.println(mk);
		if(mk){
			System.out.println(connkk.sendInstructionToSensor("set", "1"));
		}
	}
}
