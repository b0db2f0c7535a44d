/*
 * Serves device-logging requests whose path carries a device address, an instruction and its
 * arguments, and answers each one with a small HTTP reply written to a shared PrintWriter. A
 * caller first hands over the writer through setDataCommunication. It then runs headerAnalysis, or
 * passToETlog, so that headerReader and origin exist, and only then calls Response. Response
 * splits the path and checks the caller's session through callerToken and the Base64 helpers. It
 * then looks up the device's ED_conn in ED_database and drives logging, extraction, key-value
 * storage, sensor commands or stream relays. The logging field and the inherited Response_mes
 * debug text are shared across these steps.
 */
package SkyBlue.LCP.Httpd.Methods;

import SkyBlue.LCP.EDLoggingControl.ED_conn;
import SkyBlue.LCP.EDLoggingControl.ED_database;
import SkyBlue.LCP.EDLoggingControl.LogDecompressor.StoreDataToKVS;
import SkyBlue.LCP.EDLoggingControl.LogDecompressor.decompressJNI;
import SkyBlue.LCP.EDLoggingControl.redisControl;
import SkyBlue.LCP.EndUserManager.Session;
import SkyBlue.LCP.Httpd.core.ServerSetting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

/**
 * Inherits send_data_by_Binary, NEWLINE, Response_mes and the system-load helpers from its
 * supertypes; headerAnalysis and Response are the overridden entry points.
 */
public class ETLog extends SendData implements Methods 
{
	/**
	 * Piece size handed to StoreDataToKVS when an extracted log is cut into pieces for the
	 * key-value store; all four EXTRACTLOG formats use this same value.
	 */
	private int MULTIPARTSIZE = 4096; 
	/**
	 * Client socket. Its address and canonical host name go into each session check, and the
	 * binary file transfer and the video relay write straight to its output stream.
	 */
	private Socket incoming;
	/**
	 * Protocol prefix that the status lines in Response start with, followed by a code such as "
	 * 200 OK".
	 */
	private String http_response = "HTTP/1.1" ;
	private boolean isDebug = false;
	/**
	 * Tokens of the request line. Element 1 is the path that Response splits on '/', and element 2
	 * is reused as the protocol version when a request is relayed to a video module.
	 */
	private Vector<String> methodLine;
	/**
	 * Parsed request headers, created by headerAnalysis or handed in by passToETlog; Response
	 * reads the caller name, access token and CORS headers from it, so one of those two must run
	 * first.
	 */
	private HeaderReader headerReader;
	/**
	 * Writer for the reply. It must be set through setDataCommunication before headerAnalysis,
	 * which closes it when the header is unusable, and before Response, which closes it at the end
	 * of most branches.
	 */
	private PrintWriter out;
	/**
	 * Device registry, queried by device address for connection objects, connection state and
	 * device type.
	 */
	private ED_database ED_DB;
	/**
	 * Connection object of the device addressed by the current request; Response reassigns it from
	 * ED_DB in each device branch before reading its flags.
	 */
	private ED_conn logging;
	/**
	 * Response declares a local variable of the same name, so the debug line that prints "File:"
	 * uses that local path, not this field.
	 */
	private String file_name ;
	private ServerSetting serverSetting ;
	/**
	 * Source of the header lines that headerAnalysis reads.
	 */
	BufferedReader in;
	/**
	 * Value of the Orig_URL header. Response adds the Connection close and
	 * Access-Control-Allow-Origin headers only when it differs from the empty string.
	 */
	private String origin;
	private boolean needAuth = false;

	/**
	 * Keeps the request line, reader, socket and settings only. The ed_database argument is not
	 * stored, so ED_DB stays null with this constructor, and the device branches of Response need
	 * the six-argument form.
	 */
	public ETLog(Vector<String> method_line,BufferedReader in,Socket incoming,ServerSetting ss,ED_database ed_database)
	{
		super(ss);
		// Clears the inherited debug text that headerAnalysis and Response append to and that
		// getDebugMes returns.
		Response_mes = "";

		this.methodLine = method_line ;
		this.in = in ;	
		this.incoming = incoming;
		this.serverSetting = ss;
	}
	/**
	 * Full form: it also stores the device connection and the device database, which the
	 * device-related Response branches read through ED_DB.
	 */
	public ETLog(Vector<String> method_line,BufferedReader in,Socket incoming,ServerSetting ss,ED_conn ed_conn,ED_database ed_database)
	{
		super(ss);
		Response_mes = "";

		this.methodLine = method_line ;
		this.in = in ;	
		this.incoming = incoming;
		this.serverSetting = ss;
		this.logging = ed_conn;
		this.ED_DB = ed_database;
	}
	/**
	 * Stores the flag only; headerAnalysis turns on the header reader's debug output whatever this
	 * flag holds.
	 */
	public void setDebug(boolean temp)
	{
		isDebug = temp;
	}
	/**
	 * Returns the accumulated debug text, which includes the header reader's own debug output once
	 * headerAnalysis has run.
	 */
	public String getDebugMes()
	{
		return Response_mes;
	}
	/**
	 * Must be called before headerAnalysis and Response, since both use this writer directly.
	 */
	public void setDataCommunication(PrintWriter pw)
	{
		out = pw; 
	}
	@Override
	public boolean headerAnalysis()
	{
		// Reads the header block from the reader given to the constructor. Its debug output is
		// always switched on and is appended to Response_mes.
		headerReader = new HeaderReader(in);
		headerReader.setDebug(true);			
		headerReader.read();
		Response_mes += headerReader.getDebugMes();
		// A Host value of a single space is how this code recognises a missing header. The request
		// is then dropped by closing the writer and the socket, and false tells the caller not to
		// go on to Response.
		if( headerReader.getHeaderVal(HeaderReader.Host).equals(" ") ) //header analysis failed
		{
			try {
				out.close();
				incoming.close();
			} catch (Exception e) {
				System.out.println("headerAnalysis: "+e);
			}
			return false;
		}
		else{
			// Kept for the CORS decision in Response, which compares it with the empty string
			// before adding the Connection and Allow-Origin headers.
			origin = headerReader.getHeaderVal(HeaderReader.Orig_URL);
			return true;
		}
	}
	// the caller's session name: the decrypted access token, or the caller name, or guest
	private String callerToken()
	{
		// The value returned is never the raw token. When a token is present, the caller name is
		// what gets decoded, and the token only sets how many rounds keyToken allows.
		String loginuser = headerReader.getHeaderVal(HeaderReader.Encrypted_Username);    //caller name
		if(loginuser.equals(" "))loginuser = "guest";
		String user_token = headerReader.getHeaderVal(HeaderReader.Encryptional_Key); //caller's access token
		return user_token.equals(" ") ? loginuser : browserBasedDecrypt(loginuser,user_token);
	}
	/**
	 * Sums the characters of the token as signed bytes, takes the remainder by 5 and adds 1,
	 * giving 1 to 5 for a non-negative sum. For "ab": 97 + 98 = 195, 195 % 5 = 0, so the result is
	 * 1. A char whose low byte is 128 or more adds a negative value. A negative sum gives a
	 * negative remainder in Java, so the result can drop as low as -3.
	 */
	private int keyToken(String password)
	{
		int password_token = 0;
		for(int i = 0;i < password.length();i++ )
		{
			byte b = (byte) password.charAt(i);
			password_token = password_token+b;
		}
		password_token = password_token % 5;
		return password_token+1;
	}
	/**
	 * Applies Base64Decode to value as many times as keyToken gives for the access key, capped at
	 * maxEncrpt. A count of 0 or less runs the loop zero times and returns value unchanged.
	 * Example: a key scoring 3 decodes the caller name three times in a row.
	 */
	private String browserBasedDecrypt(String value ,String accessKey)
	{
		int maxEncrpt = 5;
		int accessToken = keyToken(accessKey);
		int encrpt = accessToken>maxEncrpt? maxEncrpt:accessToken;
		for(int i=0;i<encrpt;i++)value = Base64Decode(value);
		return value;
	}
	/**
	 * Lists the names in the server root plus extPath that FileFilter accepts for file_type;
	 * File.list returns null when that directory does not exist.
	 */
	private String[] ls(String extPath,String file_type)
	{
		String file_path = serverSetting.Get_Root_Path() ;
		String[] string = null;
		File f = new File(file_path+extPath+"/");  
		string=f.list(new FileFilter(file_type));
		return string ;
	}
	/**
	 * Mode "block" lists matching files in the extraction working directory plus extPath. Mode
	 * "line" asks the settings for stored key-value keys of that type. Any other mode returns the
	 * single entry "nodata". Both mode checks ignore case.
	 */
	private String[] lsLog(String extPath,String file_type,String readby)
	{
		String file_path = "";
		String[] string = new String[1];
		string[0]= "nodata";
		if(readby.equalsIgnoreCase("block") )file_path = serverSetting.Get_LOGEXTWORKING_Path();
		// A missing directory makes File.list return null, which replaces the "nodata" default.
		if(readby.equalsIgnoreCase("block") )	string=new File(file_path+extPath+"/").list(new FileFilter(file_type));
		else if(readby.equalsIgnoreCase("line") ) string = serverSetting.KVSKeys(file_type);
		return string ;
	}
	private String forDeviceName(String devName)
	{
		String EDip = " ";
		boolean getEDIP = false;
		boolean getEDName = false;
		String[] tempStr;
		tempStr = ED_DB.getDat("online").split(";");//get all et device connection 
		for(int i=0;i< tempStr.length;i++)
		{
			String[] Str = tempStr[i].trim().split(",");
			for(int j=0;j< Str.length;j++)
			{
				String[] tempStr2 = Str[j].replace("\"", "").replace(" ", "").trim().split(":");//split title and value such as EDIP:address
				if(tempStr2.length>1)
				{
					String title = tempStr2[0].replace(" ", "").trim();
					// Only the part between the first and second ':' is kept, so a value that
					// itself contains ':' is cut at that point.
					String data = tempStr2[1].replace(" ", "").trim();
					if(title.equalsIgnoreCase("EDIP"))
					{
						// getEDIP is never reset, so an EDIP from an earlier record still applies
						// to a later record that has a matching EDCNAME but no EDIP of its own.
						EDip = data;
						getEDIP = true;
					}
					// A name only counts once some EDIP has been seen, so an EDCNAME listed before
					// any EDIP is not matched.
					if(getEDIP)if(title.equalsIgnoreCase("EDCNAME"))if(devName.trim().equalsIgnoreCase(data.trim()))
					{getEDName=true;break;}
				}
			}
			if(getEDName)break;
		}
		if(getEDName)
		{
			devName = EDip;
		}
		else devName= " ";
		return devName;
	}
	/**
	 * Parses the path, picks a branch by the upper-cased instruction, and builds and writes that
	 * branch's reply. The result is true when a branch ran to its end, and false when an exception
	 * was caught after closing the writer. An unrecognised instruction writes nothing, closes the
	 * writer and still returns true.
	 */
	@Override
	public boolean Response()
	{
		// Local copy of the path that shadows the field of the same name; it only feeds the debug
		// text.
		String file_name = methodLine.elementAt(1);//get header of method such as " GET /root.html "
		String devip ="";
		String tsPath ="";
		String ins = "startlogging";
		// Default used until the path is parsed. It then becomes the second path segment, the
		// device address, which keys the ED_DB lookups in Response.
		String clientIP=	"0.0.0.0"; 
		String httpMethod = "";
		String bsfExtPath = "";
		String[] parms = new String[5];
		int step_up = 1;//override EMBBEDDEDLOG
		String responseMes = "";
		// Shared refusal bodies: needLoginMes when the session check fails, messtakenAccessToken
		// when the token is not certified for the device.
		String needLoginMes = new String("{\"ETLog\":{\"logging\":{\"state\":\"needAuth\"},\"description\":\"Your instructions are blocked. You should to do login to the system before.\"}}");
		String messtakenAccessToken = new String("{\"ETLog\":{\"logging\":{\"state\":\"needAuth\"},\"description\":\"Your instructions are blocked. The access token is mismatch with your embedded device access permission.\"}}");
		try {
			if(methodLine.size()>1)
			{
				parms = methodLine.elementAt(1).split("/");//get header of method such as " GET /root.html "
				// The first argument is optional at this point; each branch checks parms.length
				// itself before reading its own arguments.
				if(parms.length>2+step_up)httpMethod = parms[2+step_up];
				ins = parms[1+step_up];
				clientIP = parms[1];
				bsfExtPath = serverSetting.Get_BSFLOG_Path();
			}

			// Used by the SENSORNETWORK, VIDEOSTREAMING and TIME replies to look up the html
			// content type.
			MIME ms = new MIME();
			if(ins.trim().toUpperCase().equals("STARTLOGGING"))
			{
				// The session name is built inline the same way callerToken builds it: the caller
				// name or guest, decoded by browserBasedDecrypt when a token header is present.
				Session comp_session = serverSetting.SESSION;
				String loginuser = headerReader.getHeaderVal(HeaderReader.Encrypted_Username);    //caller name
				if(loginuser.equals(" "))loginuser = "guest";
				String user_token = headerReader.getHeaderVal(HeaderReader.Encryptional_Key); //caller's access token
				if(user_token.equals(" "))user_token = loginuser;
				else user_token = browserBasedDecrypt(loginuser,user_token); 
				// The last argument true is passed by each branch that checks the caller's own
				// session; ISSESSION alone passes false.
				boolean isSession = comp_session.isSession(user_token, incoming.getInetAddress().getHostAddress(),incoming.getInetAddress().getCanonicalHostName(), true);
				// Confirms that the session name may act on this device's connection. This check,
				// the IP check and the session check must all hold before any logging action.
				boolean EDmatch  = comp_session.CertifyEDAccessToken(user_token, ED_DB.Get_ET_logging(clientIP));
				HeaderResponse hr = new HeaderResponse(out);
				String logstate = "nodeviceconnected";
				logging = ED_DB.Get_ET_logging(clientIP);
				// Flag kept by the device connection that tells whether its address was accepted;
				// when it is false, the reply is the format message whatever the other checks
				// give.
				boolean correctEDIP = logging.IsCorrectConnIPWasSet;
				String MesIncorrectEDIP = new String("Your ED IP format is not correct. Check it again.");
				// When several checks fail, the reply names the first one in the order IP format,
				// session, token.
				if(correctEDIP && isSession && EDmatch )
				{
					// Registers an unknown device under type "FD" before its connection and
					// logging state are queried below.
					if(!ED_DB.IsEDExist(clientIP))
					{
						ED_DB.insert(clientIP,"FD");
					}
					boolean EDconn = ED_DB.IsEDConnected(clientIP);
					boolean EDlogging = ED_DB.Get_ET_logging(clientIP).IsLoggingNow();
					boolean enablelogging = ED_DB.Get_ET_logging(clientIP).isEnableBSFLogging;
					// Reply state precedence: "logging" overrides both "started" and
					// "disconnected" when acquisition is already running.
					if(EDconn)responseMes = new String("{\"ETLog\":{\"logging\":{\"state\":\"started\"}}}") ;
					else	responseMes = new String("{\"ETLog\":{\"logging\":{\"state\":\"disconnected\"}}}") ;
					if(EDlogging)
					{
						responseMes = new String("{\"ETLog\":{\"logging\":{\"state\":\"logging\"}}}") ;
						logstate = "loggingnow";
					}
					// Option list handed to option_analysis before acqure_log; the string
					// acqure_log returns becomes logstate in the debug text.
					String[] instruct = new String[]{"ED_conn","-oopt","0"};
					// Acquisition starts only for a connected device that is not already logging
					// and has BSF logging enabled; otherwise the reply only reports the state.
					if(EDconn && !EDlogging && enablelogging)//need logging ET data
					{
						logging = ED_DB.Get_ET_logging(clientIP);
						logging.option_analysis(instruct); 
						logstate = logging.acqure_log() ;
					}

				}
				else if(!correctEDIP)
				{
					responseMes = MesIncorrectEDIP;
				}
				else if(!isSession)
				{
					responseMes = needLoginMes;
				}
				else if(!EDmatch)
				{
					responseMes = messtakenAccessToken; 
				}
				hr.setStatusCode(http_response+" 200 OK");
				// The Connection close and CORS headers are added only for a request whose origin
				// is not the empty string.
				if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.Connection,"close");
				if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");
				hr.setHeaderVal(HeaderResponse.ContentType,"html");
				hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
				// Content-Length counts only the characters of responseMes; the line end from
				// println and the trailing CR, LF and NUL bytes follow the body.
				hr.setHeaderVal(HeaderResponse.ContentLength, ""+responseMes.length());
				hr.write();
				out.println(responseMes);
				out.write(0x0D);
				out.write(0x0A);
				out.write(0x00);
				out.flush();
				out.close();
				// logstate is "nodeviceconnected", "loggingnow" or whatever acqure_log returned.
				Response_mes += "\n----------------------------------------\n"
				+"Logging had been STOPPED>>" +logstate+"\n";
				System.out.println(Response_mes);
				return true;

			}
			else if(ins.trim().toUpperCase().equals("STOPLOGGING"))
			{
				// Uses the same session, token and IP checks as STARTLOGGING, in the same order
				// for choosing the refusal text.
				Session comp_session = serverSetting.SESSION;
				String loginuser = headerReader.getHeaderVal(HeaderReader.Encrypted_Username);
				if(loginuser.equals(" "))loginuser = "guest";
				String user_token = headerReader.getHeaderVal(HeaderReader.Encryptional_Key);
				if(user_token.equals(" "))user_token = loginuser;
				else user_token = browserBasedDecrypt(loginuser,user_token);
				boolean isSession = comp_session.isSession(user_token, incoming.getInetAddress().getHostAddress(),incoming.getInetAddress().getCanonicalHostName(), true);
				boolean EDmatch  = comp_session.CertifyEDAccessToken(user_token, ED_DB.Get_ET_logging(clientIP));

				logging = ED_DB.Get_ET_logging(clientIP);
				boolean correctEDIP = logging.IsCorrectConnIPWasSet;
				String MesIncorrectEDIP = new String("Your ED IP format is not correct. Check it again.");
				HeaderResponse hr = new HeaderResponse(out);
				if(correctEDIP && isSession && EDmatch)
				{
					boolean EDconn = ED_DB.IsEDConnected(clientIP);

					if(EDconn)
					{
						responseMes = new String("{\"ETLog\":{\"logging\":{\"state\":\"stopped\"}}}") ;
					}
					else	
					{
						responseMes = new String("{\"ETLog\":{\"logging\":{\"state\":\"disconnected\"}}}") ;
					}
					hr.setStatusCode(http_response+" 200 OK");
					if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.Connection,"close");
					if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");
					logging= ED_DB.Get_ET_logging(clientIP);
					// stop_log is called only while the device is connected; a disconnected device
					// just gets the "disconnected" state.
					if(EDconn)logging.stop_log();//stop by hand ,not yet disconnection
				}
				else if(!correctEDIP)
				{
					responseMes = MesIncorrectEDIP;					
				}
				else if(!isSession)
				{
					responseMes = needLoginMes;
				}
				else if(!EDmatch)
				{
					responseMes = messtakenAccessToken; 
				}
				hr.setHeaderVal(HeaderResponse.ContentType,"html");
				hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
				hr.setHeaderVal(HeaderResponse.ContentLength, ""+responseMes.length());
				hr.write();
				out.println(responseMes);
				out.write(0x0D);
				out.write(0x0A);
				out.write(0x00);
				out.flush();
				out.close();
				Response_mes += "----------------------------------------";
				System.out.println(Response_mes);
				return true;
			}
			else if(ins.trim().toUpperCase().equals("GETBSFLOGSIZE"))
			{
				HeaderResponse hr = new HeaderResponse(out);
				Session comp_session = serverSetting.SESSION;
				String loginuser = headerReader.getHeaderVal(HeaderReader.Encrypted_Username);
				if(loginuser.equals(" "))loginuser = "guest";
				String user_token = headerReader.getHeaderVal(HeaderReader.Encryptional_Key);
				if(user_token.equals(" "))user_token = loginuser;
				else user_token = browserBasedDecrypt(loginuser,user_token);
				boolean isSession = comp_session.isSession(user_token, incoming.getInetAddress().getHostAddress(),incoming.getInetAddress().getCanonicalHostName(), true);
				boolean EDmatch  = comp_session.CertifyEDAccessToken(user_token, ED_DB.Get_ET_logging(clientIP));
				//take logging state again
				logging = ED_DB.Get_ET_logging(clientIP);
				boolean correctEDIP = logging.IsCorrectConnIPWasSet;
				String MesIncorrectEDIP = new String("Your ED IP format is not correct. Check it again.");
				// Reports "noed" with size 0 for a device with no record. Otherwise it reports the
				// current BSF log size and "started" or "stop" from IsLoggingNow.
				if(correctEDIP && isSession && EDmatch  )
				{
					if(!ED_DB.IsEDExist(clientIP))
					{responseMes = new String("{\"ETLog\":{\"logging\":{\"state\":\"noed\"},\"bsflogsize\":\"0\",\"description\":\"It has not the BSFLog data file.\"}}");
					}
					else{
						long bsflogsize = ED_DB.Get_ET_logging(clientIP).getBSFLogSize();
						logging = ED_DB.Get_ET_logging(clientIP);
						String otherstat = (logging.IsLoggingNow() ?(new String("started") ):(new String("stop") ));
						responseMes = new String("{\"ETLog\":{\"logging\":{\"state\":\""+otherstat+"\"},\"bsflogsize\":\""+(new String(""+bsflogsize))+"\"}}");
					}
				}
				else if(!correctEDIP)
				{
					responseMes = MesIncorrectEDIP;
				}
				else if(!isSession)
				{
					responseMes = needLoginMes;
				}
				else if(!EDmatch)
				{
					responseMes = messtakenAccessToken; 
				}

				hr.setStatusCode(http_response+" 200 OK");
				if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.Connection,"close");
				if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");
				hr.setHeaderVal(HeaderResponse.ContentType,"html");
				hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
				hr.setHeaderVal(HeaderResponse.ContentLength, ""+responseMes.length());
				hr.write();
				out.println(responseMes);
				out.write(0x0D);
				out.write(0x0A);
				out.write(0x00);
				out.flush();
				out.close();

				System.out.println(Response_mes);
				return true;
			}
			else if(ins.trim().toUpperCase().equals("EXTRACTLOG"))
			{
				if(parms.length < 3+step_up)
				{
					HeaderResponse hr = new HeaderResponse(out);
					responseMes = new String(
							"Please identify the type for that extract binary log. <br>"
							+"For example: EMBBEDDEDLOG extractlog/json");
					System.out.println("error");

					hr.setStatusCode(http_response+" 200 OK");
					if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.Connection,"close");
					if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");
					hr.setHeaderVal(HeaderResponse.ContentType,"html");
					hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
					hr.setHeaderVal(HeaderResponse.ContentLength, ""+responseMes.length());
					hr.write();
					out.println(responseMes);
					out.write(0x0D);
					out.write(0x0A);
					out.write(0x00);
					out.flush();
					out.close();
					return true;
				}
				// Fetched before the session check because the logging and extracting flags tested
				// below are read from it.
				logging = ED_DB.Get_ET_logging(clientIP); 
				// Extraction checks only the caller's session, not the device token or the IP
				// flag.
				boolean isSession = serverSetting.SESSION.isSession(callerToken(), incoming.getInetAddress().getHostAddress(),incoming.getInetAddress().getCanonicalHostName(), true);
				if(!isSession)
				{
					responseMes = needLoginMes;
				}
				else if(!logging.IsLoggingNow() && !logging.IsExtracting())
				{
					// Marks the device as extracting, so a concurrent EXTRACTLOG for it gets the
					// "is extracting" reply. The finally below clears the mark even when
					// decompression or storing throws.
					logging.setExtractSession(true);
					try {
					// Each format decompresses the BSF log kept under the device's board address
					// into the working directory as <device address>.<ext>. json and xml are then
					// stored in "line" mode, cts and kcts in "block" mode. An unrecognised format
					// does nothing and leaves the reply empty.
					if(parms[2+step_up].trim().toLowerCase().equals("json"))
					{
						new decompressJNI(serverSetting.Get_BSFLOG_Path()+"/"+logging.Get_board_ip(),
								clientIP+".json","json",//header filename,...,typeformat,outputpath,debug
								serverSetting.Get_LOGEXTWORKING_Path()+"/"
								,false).decompress();

						if(serverSetting.isKVSEnable())
						{
							File f_fordb=null ;
							f_fordb = new File(serverSetting.Get_LOGEXTWORKING_Path()+"/"+clientIP+".json");
							// Waits until the decompressor's output file appears before handing it
							// to StoreDataToKVS.
							while( !f_fordb.exists())	{}
							//store for multiparts
							StoreDataToKVS savedata = new StoreDataToKVS(serverSetting.getRedisDB().getRedisIP(),serverSetting.getKVSServerPort(),
									f_fordb,
									MULTIPARTSIZE);
							// Cuts the file into pieces of MULTIPARTSIZE; GETLOG reads them back
							// under keys of the form <address>.<ext>|<type>|<n> and the piece
							// count under <address>.<ext>|<type>|multiPartNum.
							savedata.store("line","json");
						}
						else System.out.println("KVS function is close." );
						responseMes = new String("OK SERVER ACKNOW EMBEDEDLOG And <font color='red'>JSON FORMAT EXTRACTED</font>"+"<br>Log file's name: "+clientIP+".json");
					}
					else if(parms[2+step_up].trim().toLowerCase().equals("cts"))//CTS
					{
						new decompressJNI(serverSetting.Get_BSFLOG_Path()+"/"+logging.Get_board_ip(),
								clientIP+".cts","default",//header filename,...,typeformat,outputpath,debug
								serverSetting.Get_LOGEXTWORKING_Path()+"/"
								,false).decompress();

						if(serverSetting.isKVSEnable())
						{
							File f_fordb=null  ;
							f_fordb = new File(serverSetting.Get_LOGEXTWORKING_Path()+"/"+clientIP+".cts");

							while( !f_fordb.exists())	{}
							StoreDataToKVS savedata = new StoreDataToKVS(serverSetting.getRedisDB().getRedisIP(),
									serverSetting.getKVSServerPort(),
									f_fordb,
									MULTIPARTSIZE);
							savedata.store("block","cts");
						}
						else System.out.println("KVS function is close." );
						responseMes = new String("OK SERVER ACKNOW EMBEDEDLOG And <font color='red'>CONTEXT'S SWITCH FORMAT EXTRACTED</font>"+"<br>Log file's name: "+clientIP+".cts");
					}
					else if(parms[2+step_up].trim().toLowerCase().equals("kcts"))//CTS
					{
						// kcts writes the same <address>.cts file as cts, so a later GETLOG cts
						// returns whichever of the two ran last.
						new decompressJNI(serverSetting.Get_BSFLOG_Path()+"/"+logging.Get_board_ip(),
								clientIP+".cts","kcts",//header filename,...,typeformat,outputpath,debug
								serverSetting.Get_LOGEXTWORKING_Path()+"/"
								,false).decompress();

						if(serverSetting.isKVSEnable())
						{
							File f_fordb=null  ;
							f_fordb = new File(serverSetting.Get_LOGEXTWORKING_Path()+"/"+clientIP+".cts");

							while( !f_fordb.exists())	{}
							StoreDataToKVS savedata = new StoreDataToKVS(serverSetting.getRedisDB().getRedisIP(),
									serverSetting.getKVSServerPort(),
									f_fordb,
									MULTIPARTSIZE);
							savedata.store("block","cts");
						}
						else System.out.println("KVS function is close." );
						responseMes = new String("OK SERVER ACKNOW EMBEDEDLOG And <font color='red'>CONTEXT'S SWITCH FORMAT EXTRACTED</font>"+"<br>Log file's name: "+clientIP+".cts");
					}
					else if(parms[2+step_up].trim().toLowerCase().equals("xml"))// xml ...
					{
						new decompressJNI(serverSetting.Get_BSFLOG_Path()+"/"+logging.Get_board_ip(),
								clientIP+".xml","xml",//header filename,     ,   typeformat         ,    outputpath,        debug
								serverSetting.Get_LOGEXTWORKING_Path()+"/"
								,false).decompress();

						if(serverSetting.isKVSEnable())
						{
							File f_fordb=null  ;
							f_fordb = new File(serverSetting.Get_LOGEXTWORKING_Path()+"/"+clientIP+".xml");
							while( !f_fordb.exists())	{}
							StoreDataToKVS savedata = new StoreDataToKVS(serverSetting.getRedisDB().getRedisIP(),serverSetting.getKVSServerPort(),
									f_fordb,MULTIPARTSIZE );
							savedata.store("line","xml");
						}
						else System.out.println("KVS function is close." );

						responseMes = new String("OK SERVER ACKNOW EMBEDEDLOG And <font color='red'>XML FORMAT EXTRACTED</font>"+"<br>Log file's name: "+clientIP+".xml");
					}
					} finally {
					logging.setExtractSession(false);
					}
				}
				else if(logging.IsLoggingNow())
				{
					responseMes = new String("Device ip " +clientIP+" has been logging. Please stop logging before extraction.");
				}
				else if(logging.IsExtracting())	
				{
					responseMes = new String("Device ip " +clientIP+" is extracting. Please wait this session to be done.");
				}
				else
				{
					// Reached only if the logging and extracting flags changed between the first
					// test and these ones.
					responseMes = new String("System may be busy. Please try again.");
				}
				// This branch does not close the writer itself; the shared close after the branch
				// chain does it.
				HeaderResponse hr = new HeaderResponse(out);
				hr.setStatusCode(http_response+" 200 OK");
				if(!origin.equals(""))
				{
					hr.setHeaderVal(HeaderResponse.Connection,"close");
					hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");
				}
				hr.setHeaderVal(HeaderResponse.ContentType,"html");
				hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
				hr.setHeaderVal(HeaderResponse.ContentLength, ""+responseMes.length());
				hr.write();
				out.println(responseMes);
				out.write(0x0D);
				out.write(0x0A);
				out.write(0x00);
				out.flush();
			}
			else if(ins.trim().toUpperCase().equals("GETLOG") 
					|| ins.trim().toUpperCase().equals("DOWNLOADLOG") )
			{
				// Defaults to the raw BSF log under the board address. The format argument below
				// either replaces the file or switches to a text body, and the final else serves
				// this default.
				logging = ED_DB.Get_ET_logging(clientIP);
				File file=null;

				FileInputStream fis = null  ;
				String blkpath = new String(serverSetting.Get_BSFLOG_Path()+"/"+ logging.Get_board_ip()) ; //set for binary logging
				file = new File(blkpath);
				long flength = 0;
				// setfilepath true means the body is streamed from file; false means the text in
				// fileName is sent instead, with flength matching it.
				boolean setfilepath = true;
				String fileName = "";
				String mimeType = "Content-type: text/css";
				if( parms.length < 3+step_up)
				{
					responseMes = new String(
							"Please identify the type. <br>"
							+"For example: EMBBEDDEDLOG getLog/strbin");					
					out.print(http_response+" 200 OK");
					out.print(NEWLINE);
					out.print("Server: Blue-sky-Server/1.0");
					out.print(NEWLINE);
					out.print("Accept-Ranges: bytes");
					out.print(NEWLINE);
					out.print("Content-Length: "+responseMes.length());
					out.print(NEWLINE);
					out.print(mimeType);
					out.print(NEWLINE);
					out.print(NEWLINE);
					out.println(responseMes);
					out.write(0x0D);
					out.write(0x0A);
					out.write(0x00);
					out.flush();
					return true;
				}
				// The instruction "downloadlog" marks a download, which only changes the content
				// type to application/octet-stream so that the client saves the file.
				boolean downloadFile = (parms[1+step_up].equalsIgnoreCase("downloadlog") || parms[1+step_up].equals("download"));
				int instructLength = parms.length;
				// A failed session switches to a text body carrying needLoginMes before any format
				// is looked at.
				if(!serverSetting.SESSION.isSession(callerToken(), incoming.getInetAddress().getHostAddress(),incoming.getInetAddress().getCanonicalHostName(), true))
				{
					setfilepath = false;
					fileName = needLoginMes;
					flength = fileName.length();
				}
				else if(parms[2+step_up].trim().toLowerCase().equals("json"))
				{
					// The key-value path needs exactly two more segments,
					// "/<addr>/getlog/json/<type>/<pieces>", for 6 parts. With fewer parts, or
					// with the store off, the whole extracted file is served.
					if( instructLength == 5+step_up &&  serverSetting.isKVSEnable()  )//read the stored multiparts from KVS
					{
						setfilepath = false;
						if( serverSetting.isKVSEnable() )
						{
							redisControl OP_keys = new redisControl(serverSetting.getRedisDB().getRedisIP(),serverSetting.getKVSServerPort());
							OP_keys.connectRedisServer();
							// The type segment picks which stored set of pieces to read, giving
							// keys such as 10.0.0.5.json|<type>|3 for piece 3.
							String typeNum = parms[3+step_up];
							// CONTENTPIECES asks for the piece count kept under the multiPartNum
							// key. get returns a count in element 0 and the value in element 1,
							// and a count of 0 gives "nodata".
							if(parms[4+step_up].toUpperCase().equals("CONTENTPIECES"))//number of stored pieces
							{
								String[] reponse_string = OP_keys.get(clientIP+"."+parms[2+step_up]+"|"+typeNum+"|multiPartNum");
								if(Integer.parseInt(reponse_string[0])>0)
								{
									fileName = "{\"ETLog\":{\"FileName\":\""+clientIP+"."+parms[2+step_up]+"\",\"CONTENTPIECES\":\""+reponse_string[1].trim()+"\"}}";
								}
								else fileName = "nodata";
								flength = fileName.length();
							}
							else //pieces given as a number or a range such as 2~5
							{
								// The piece count is parsed outside the inner try, so a
								// non-numeric count ends in Response's outer catch.
								int pieces = Integer.parseInt(OP_keys.get(clientIP+"."+parms[2+step_up]+"|"+typeNum+"|multiPartNum")[1]);
								try
								{
									// The last segment is one number or a range such as "2~5".
									// last is the index of the upper bound, so "3" reads piece 3
									// only and "2~5" reads pieces 2 to 5.
									int[] numRange = getNumRange(parms[4+step_up]);
									int last = numRange.length >= 2 ? 2 : numRange.length;
									String pieceStr = "[";
									System.out.println(numRange[last-1]+1-numRange[last-1]%pieces+"  "+pieces);
									int piece = numRange[0];
									// Stops at the upper bound, at the stored piece count, or at
									// the first missing piece. Example: with 4 pieces and range
									// 1~3, pieces 1, 2 and 3 are joined into "[p1,p2,p3]". The
									// comma is left off only for the piece equal to the upper
									// bound.
									while(piece < numRange[last-1]+1 && piece <= pieces)
									{
										String[] reponse_string = OP_keys.get(clientIP+"."+parms[2+step_up]+"|"+typeNum+"|"+piece);
										if(Integer.parseInt(reponse_string[0])>0)
										{
											if(piece < numRange[last-1]) pieceStr += reponse_string[1]+",";
											else pieceStr += reponse_string[1];
											piece++;
											continue;
										}
										// "nodata" is added only when piece 0 itself is missing; a
										// later gap just ends the list.
										if(piece == 0) pieceStr += "nodata";
										break;
									}
									fileName = pieceStr+"]";
									flength = fileName.length();
								}
								catch(NumberFormatException e)
								{
									// A range that is not one number or two numbers joined by '~'
									// gives the text "badrequest".
									fileName = "badrequest";
								}
							}
							// The store connection is opened and closed within this one request.
							OP_keys.closeConnection();
						}
					}
					else//return a flatten json for non KVS operating
					{
						// Without the key-value path, the whole <addr>.json file from the working
						// directory is served, with its length taken from available(); if it is
						// missing, a hint to extract first is sent instead.
						String reponse_string = new String(serverSetting.Get_LOGEXTWORKING_Path()+"/"+clientIP+".json");
						file = new File(reponse_string);
						if(file.exists())
						{
							fis = new FileInputStream(file);
							flength = fis.available() ;
						}
						else
						{
							fileName = new String("You should extract to JSON");
							flength = fileName.length();
						}
					}
				}
				else if(parms[2+step_up].trim().toLowerCase().equals("cts"))
				{
					String reponse_string = new String(serverSetting.Get_LOGEXTWORKING_Path()+"/"+clientIP+".cts");
					file = new File(reponse_string);
					if(file.exists())
					{
						fis = new FileInputStream(file);
						flength = fis.available() ;
					}
					else
					{
						fileName = new String("You should extract to CTS");
						flength = fileName.length();
					}
				}
				else if(parms[2+step_up].trim().toLowerCase().equals("strbin"))
				{
					// strbin serves the raw BSF log named after the device address in the request,
					// not the board address used for the default file. A missing file gets the 404
					// status line and an empty body.
					String reponse_string = new String(serverSetting.Get_BSFLOG_Path()+"/"+clientIP);
					file = new File(reponse_string);
					if(file.exists())
					{
						fis = new FileInputStream(file);
						flength = fis.available() ;
					}
				}
				else if(parms[2+step_up].trim().toLowerCase().equals("xml"))
				{
					// Same key-value path as json, but the pieces are concatenated with no
					// separator, wrapped in an XML declaration and an ETLOG root, and sent as
					// text/xml.
					if( instructLength == 5+step_up && serverSetting.isKVSEnable() )//read the stored multiparts from KVS
					{
						setfilepath = false;
						if( serverSetting.isKVSEnable())
						{
							redisControl OP_keys = new redisControl(serverSetting.getRedisDB().getRedisIP(),serverSetting.getKVSServerPort());
							OP_keys.connectRedisServer();
							String typeNum = parms[3+step_up];
							if(parms[4+step_up].toUpperCase().equals("CONTENTPIECES"))//number of stored pieces
							{
								String[] reponse_string = OP_keys.get(clientIP+"."+parms[2+step_up]+"|"+typeNum+"|multiPartNum");
								if(Integer.parseInt(reponse_string[0])>0)
								{
									fileName = "{\"ETLog\":{\"FileName\":\""+clientIP+"."+parms[2+step_up]+"\",\"CONTENTPIECES\":\""+reponse_string[1].trim()+"\"}}";
								}
								else fileName = "nodata";
								flength = fileName.length();
							}
							else //pieces given as a number or a range such as 2~5
							{
								int pieces = Integer.parseInt(OP_keys.get(clientIP+"."+parms[2+step_up]+"|"+typeNum+"|multiPartNum")[1]);
								try
								{
									int[] numRange = getNumRange(parms[4+step_up]);
									int last = numRange.length >= 2 ? 2 : numRange.length;
									String pieceStr = "";
									int piece = numRange[0];
									while(piece < numRange[last-1]+1 && piece <= pieces)
									{
										String[] reponse_string = OP_keys.get(clientIP+"."+parms[2+step_up]+"|"+typeNum+"|"+piece);
										if(Integer.parseInt(reponse_string[0])>0)
										{
											pieceStr += reponse_string[1];
											piece++;
											continue;
										}
										if(piece == 0) pieceStr += "nodata";
										break;
									}
									mimeType = "Content-type: text/xml";
									fileName = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ETLOG>"+pieceStr+"</ETLOG>";
									flength = fileName.length();
								}
								catch(NumberFormatException e)
								{
									fileName = "badrequest";
								}
							}
							OP_keys.closeConnection();
						}
					}
					else 
					{
						String reponse_string = new String(serverSetting.Get_LOGEXTWORKING_Path()+"/"+clientIP+".xml");
						file = new File(reponse_string);
						if(file.exists())
						{
							fis = new FileInputStream(file);
							flength = fis.available() ;
							mimeType = "Content-type: text/xml";
						}
						else
						{
							fileName = new String("You should extract to XML");
							flength = fileName.length();
						}
					}
				}
				else
				{
					System.out.println("Anything else INSTRUCTION................................");
					// Any other format serves the default raw BSF log under the board address when
					// it exists.
					if(file.exists()) fis = new FileInputStream(file);
				}


				// Applied after the format choice, so a download overrides text/xml or any other
				// type set above.
				if(downloadFile)mimeType = "Content-type: application/octet-stream";//ask to save log file
				if(setfilepath)
				{
					// The status depends on the file only when a file body was chosen; text bodies
					// always get 200.
					if(!file.exists())
					{
						out.println(http_response +" 404 OK");
					}
					else 
					{
						out.println(http_response +" 200 OK");
						System.out.println("202 OK");
					}
				}
				else out.println(http_response +" 200 OK");// accept from contents

				out.println("Server: Blue-sky-Server/1.0");
				if(!origin.equals(""))out.println("Allow: ETLOG");
				out.println("Connection: close");
				if(!origin.equals(" "))out.println( "Access-Control-Allow-Origin: *");
				out.println("Accept-Ranges: bytes");
				out.println("Content-Length: "+flength);
				out.println(mimeType);
				out.println();

				// Streams the file through send_data_by_Binary in 4096-byte blocks over the
				// socket's own output stream; in every other case fileName is printed as the body.
				if(file.isFile() && setfilepath)
				{
					send_data_by_Binary( file , 
							new DataInputStream(new BufferedInputStream(fis)), 
							new DataOutputStream(new BufferedOutputStream(incoming.getOutputStream()))
							,fis,out,false,false,4096);
				}
				else out.println(fileName);
				Response_mes += "Origin: "+origin+"\n";
				Response_mes += "File: "+file_name+"\n";
				out.write(0x0D);
				out.write(0x0A);
				out.write(0x00);
				out.flush();
			}
			else if(ins.trim().toUpperCase().equals("LS"))
			{
				if( parms.length < 3+step_up)
				{
					responseMes = new String(
							"Please identify the type for that extract binary log. <br>"
							+"For example: EMBBEDDEDLOG ls/json");
					out.print(http_response+" 200 OK");
					out.print(NEWLINE);
					out.print("Server: Blue-sky-Server/1.0");
					out.print(NEWLINE);
					out.print("Accept-Ranges: bytes");
					out.print(NEWLINE);
					out.print("Content-Length: "+responseMes.length());
					out.print(NEWLINE);
					out.print("Content-type: text/css");
					out.print(NEWLINE);
					out.print(NEWLINE);
					out.print(responseMes);
					out.write(0x0D);
					out.write(0x0A);
					out.write(0x00);
					out.flush();
					return true;
				}
				int instructLength = parms.length;
				// "edconnected" is the one listing that skips the session check; the other
				// listings need a signed-in caller.
				if(!parms[2+step_up].trim().toLowerCase().equals("edconnected")
						&& !serverSetting.SESSION.isSession(callerToken(), incoming.getInetAddress().getHostAddress(),incoming.getInetAddress().getCanonicalHostName(), true))
				{
					responseMes = needLoginMes;
				}
				else if(parms[2+step_up].trim().toLowerCase().equals("json"))
				{
					// Five parts, "/<addr>/ls/json/multipart", list the type segments of the
					// stored json piece sets. Any other fifth segment, fewer parts, or a disabled
					// store list the .json files in the working directory instead.
					if( instructLength == 4+step_up && serverSetting.isKVSEnable() )
					{
						if( serverSetting.isKVSEnable() )
						{
							redisControl OP_keys = new redisControl(serverSetting.getRedisDB().getRedisIP(),serverSetting.getKVSServerPort());
							OP_keys.connectRedisServer();
							if(parms[3+step_up].equalsIgnoreCase("multipart"))//get an array of multipart 
							{
								//searching keys for multiparts
								String[] reponse_string = OP_keys.keys(clientIP+".json*\\|multiPartNum");
								// Element 0 of the reply is the match count, and the keys follow
								// from element 1.
								if(Integer.parseInt(reponse_string[0])>0)
								{
									responseMes = "";
									for(int i=1;i<reponse_string.length;i++)
									{
										// Each key's '|' separators become spaces, so split[1] is
										// the middle segment; for "10.0.0.5.json|abc|multiPartNum"
										// that is "abc".
										String[] split = reponse_string[i].replace("|", " ").split(" ");
										responseMes += split[1]+"<br>";
									}
								}
								else responseMes = "nodata";
							}
							else
							{
								// devip is empty, so lsLog lists the working directory itself;
								// entries are joined with <br>.
								String[] reponse_string = lsLog(devip,".json","block");
								responseMes = "";
								for(int i=0;i<reponse_string.length;i++)
								{
									responseMes += reponse_string[i]+"<br>";
								}
							}
							OP_keys.closeConnection();
						}
					}
					else
					{
						String[] reponse_string = lsLog(devip,".json","block");
						responseMes = "";
						for(int i=0;i<reponse_string.length;i++)
						{
							responseMes += reponse_string[i]+"<br>";
						}
					}
				}
				else if(parms[2+step_up].trim().toLowerCase().equals("cts"))
				{
					// tsPath is also empty, so cts files are always listed from the working
					// directory, with no key-value path.
					String[] reponse_string = lsLog(tsPath,".cts","block");
					responseMes = "";
					for(int i=0;i<reponse_string.length;i++)
					{
						responseMes += reponse_string[i]+"<br>";
					}
				}
				else if(parms[2+step_up].trim().toLowerCase().equals("xml"))
				{
					if( instructLength == 4+step_up && serverSetting.isKVSEnable() )
					{
						if( serverSetting.isKVSEnable() )
						{
							redisControl OP_keys = new redisControl(serverSetting.getRedisDB().getRedisIP(),serverSetting.getKVSServerPort());
							OP_keys.connectRedisServer();
							if(parms[3+step_up].equalsIgnoreCase("multipart"))//get an array of multipart 
							{
								//searching keys for multiparts
								String[] reponse_string = OP_keys.keys(clientIP+".xml*\\|multiPartNum");
								if(Integer.parseInt(reponse_string[0])>0)
								{
									responseMes = "";
									for(int i=1;i<reponse_string.length;i++)
									{
										String[] split = reponse_string[i].replace("|", " ").split(" ");
										responseMes += split[1]+"<br>";
									}
								}
								else responseMes = "nodata";
							}
							else
							{
								String[] reponse_string = lsLog(devip,".xml","block");
								responseMes = "";
								for(int i=0;i<reponse_string.length;i++)
								{
									responseMes += reponse_string[i]+"<br>";
								}
							}
							OP_keys.closeConnection();
						}
					}
					else
					{
						String[] reponse_string = lsLog(tsPath,".xml","block");
						responseMes = "";
						for(int i=0;i<reponse_string.length;i++)
						{
							responseMes += reponse_string[i]+"<br>";
						}
					}
				}
				else if(parms[2+step_up].trim().toLowerCase().equals("edconnected"))
				{
					// Wraps each ';'-separated record of ED_DB.getDat() in braces and joins them
					// into a JSON array. The record text is inserted as is, so its fields must
					// already be JSON pairs for the result to parse.
					String EDlist = "{\"ETLog\":{\"EDConnStatement\":[";
					String[] EDconns = ED_DB.getDat().split(";");
					for(int i=0;i<EDconns.length;i++)
					{
						EDlist += "{"+EDconns[i]+"}";
						if(i < EDconns.length-1) EDlist += ",";
					}
					responseMes = EDlist+"]}}";
				}
				// LS replies are always labelled application/json, even when the body is a
				// <br>-separated list.
				out.print(http_response+" 200 OK");
				out.print(NEWLINE);
				out.print("Server: Blue-sky-Server/1.0");
				out.print(NEWLINE);
				out.print("Accept-Ranges: bytes");
				out.print(NEWLINE);
				out.print("Content-Length: "+responseMes.length());
				out.print(NEWLINE);
				out.print("Content-type: application/json");
				out.print(NEWLINE);
				out.print(NEWLINE);
				out.println(responseMes);
				out.print(NEWLINE);
				out.flush();
			}
			else if(ins.trim().toUpperCase().equals("WHERECODERECIEVER") 
					|| ins.trim().toUpperCase().equals("WHERECODERECEIVER"))
			{
				HeaderResponse hr = new HeaderResponse(out);
				if( parms.length < 3+step_up)
				{
					responseMes = new String(
							"{\"err\":\"Usage: EMBBEDDEDLOG wherecodereciever/json\"");					
					out.print(http_response+" 200 OK");
					out.print(NEWLINE);
					out.print("Server: Blue-sky-Server/1.0");
					out.print(NEWLINE);
					out.print("Accept-Ranges: bytes");
					out.print(NEWLINE);
					out.print("Content-Length: "+responseMes.length());
					out.print(NEWLINE);
					out.print("Content-type: text/css");
					out.print(NEWLINE);
					out.print(NEWLINE);
					out.print(responseMes+NEWLINE);
					out.flush();
					return true;
				}
				//get instruction
				String inst_type = parms[2+step_up].trim().toLowerCase();

				// Reports the configured code receiver host and port only when
				// isEnableCodeReceiver is set, and otherwise an empty ETLog object or element. Any
				// format other than json or xml gives "undefinded" as text/html.
				if(inst_type.equals("json"))
				{
					if(serverSetting.isEnableCodeReceiver)responseMes = new String("{\"ETLog\":{\"codeReceiver\":{\"host\":\""+serverSetting.CODERECEIVERIP+"\",\"port\":\""+serverSetting.CODERECEIVERPORT+"\"}}}");
					else responseMes = new String("{\"ETLog\":{}}");
				}
				else if(inst_type.equals("xml"))
				{
					if(serverSetting.isEnableCodeReceiver)responseMes = new String("<ETLOG><codeReceiver><host value=\""+serverSetting.CODERECEIVERIP+"\" /><port value=\""+serverSetting.CODERECEIVERPORT+"\" /></codeReceiver></ETLOG>");
					else responseMes = new String("<ETLOG></ETLOG>");
				}
				else  responseMes = "undefinded";
				hr.setStatusCode(http_response+" 200 OK");
				if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.Connection,"close");
				if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");

				hr.setHeaderVal(HeaderResponse.ContentType,(inst_type.equals("json")?(new String("application/json")):(inst_type.equals("xml")?(new String("application/xml")):new String("text/html")) ));
				hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
				hr.setHeaderVal(HeaderResponse.ContentLength, ""+responseMes.length());
				hr.write();
				out.println(responseMes);
				out.print(NEWLINE);
				out.flush();
			}
			else if(ins.trim().toUpperCase().equals("SYSTEMLOAD") 
					|| ins.trim().toUpperCase().equals("SERVERLOAD"))
			{

				HeaderResponse hr = new HeaderResponse(out);
				String inst_type ="html";
				if( parms.length < 3+step_up)
				{
					responseMes = new String(
							"{\"err\":\"Usage: EMBBEDDEDLOG serverload/json\"");					
					out.print(http_response+" 200 OK");
					out.print(NEWLINE);
					out.print("Server: Blue-sky-Server/1.0");
					out.print(NEWLINE);
					out.print("Accept-Ranges: bytes");
					out.print(NEWLINE);
					out.print("Content-Length: "+responseMes.length());
					out.print(NEWLINE);
					out.print("Content-type: text/css");
					out.print(NEWLINE);
					out.print(NEWLINE);
					out.print(responseMes+NEWLINE);
					out.flush();

					return true;
				}
				//get instruction
				inst_type = parms[2+step_up].trim().toLowerCase();
				// The inherited getSystemLoad text is placed inside the ETLog object, and
				// getSystemLoadXml inside the ETLOG element.
				if(inst_type.equals("json"))responseMes ="{\"ETLog\":{" +  getSystemLoad()   + "}}";
				else if(inst_type.equals("xml"))responseMes = "<ETLOG>"+getSystemLoadXml()+"</ETLOG>";
				else responseMes = "undefinded";

				hr.setStatusCode(http_response+" 200 OK");
				if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.Connection,"close");
				if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");

				hr.setHeaderVal(HeaderResponse.ContentType,(inst_type.equals("json")?(new String("application/json")):(inst_type.equals("xml")?(new String("application/xml")):new String("text/html")) ));
				hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
				hr.setHeaderVal(HeaderResponse.ContentLength, ""+responseMes.length());
				hr.write();
				out.println(responseMes);
				out.print(NEWLINE);
				out.flush();
			}
			else if(ins.trim().toUpperCase().equals("TESTGETSTREAMPORT") )
			{

				System.out.println("wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww");
				
				// The receive time is taken before the checks and the response time after them;
				// both go back in the ServerEtTimestamp and EtServerTimestamp headers.
				long serverRecivedTime = System.currentTimeMillis();
				long serverResponsedTime = 0;
				long timeout = System.currentTimeMillis();
				HeaderResponse hr = new HeaderResponse(out);
				//session check
				Session comp_session = serverSetting.SESSION;
				String loginuser = headerReader.getHeaderVal(HeaderReader.Encrypted_Username);
				if(loginuser.equals(" "))loginuser = "guest";
				String user_token = headerReader.getHeaderVal(HeaderReader.Encryptional_Key);
				if(user_token.equals(" "))user_token = loginuser;
				else user_token = browserBasedDecrypt(loginuser,user_token);
				boolean isSession = comp_session.isSession(user_token, incoming.getInetAddress().getHostAddress(),incoming.getInetAddress().getCanonicalHostName(), true);
				logging = ED_DB.Get_ET_logging(clientIP);
				boolean correctDeviceIP = logging.IsCorrectConnIPWasSet;
				String MesIncorrectEDIP = new String("Your ED IP format is not correct. Check it again.");
				System.out.println("fffffffffffffffffffffffffffffffffffffff");
				// Only the IP flag and the session are checked here, not the device token. Success
				// starts the two-way thread on port 9799 and returns whatever
				// startTwoWayCommunicationThread reports as streamPort.
				if(correctDeviceIP && isSession )
				{
					System.out.println("fdddddddddddddddddddddddddddddddddddddddddddddddd");
					int streamPort = 9799;
					String socketConnected = logging.startTwoWayCommunicationThread(streamPort);

					responseMes = "{\"ETLog\":{" +
					"\"streamPort\":\"" + socketConnected + "\"" +
					"}}";
					System.out.println("ffsefsefsdfsefsdfseffffffffffffff");
				}
				else if(!correctDeviceIP)
				{
					responseMes = MesIncorrectEDIP;					
				}
				else if(!isSession)
				{
					responseMes = needLoginMes; 
				}
				serverResponsedTime = System.currentTimeMillis();

				hr.setStatusCode(http_response+" 200 OK");
				if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.Connection,"close");
				if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");
				hr.setHeaderVal(HeaderResponse.AccessControlExposeHeaders,"Et-Server-Timestamp, Server-Et-Timestamp");
				hr.setHeaderVal(HeaderResponse.ServerEtTimestamp, serverRecivedTime+"");
				hr.setHeaderVal(HeaderResponse.EtServerTimestamp,serverResponsedTime+"");
				hr.setHeaderVal(HeaderResponse.ContentType,"html");
				hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
				hr.setHeaderVal(HeaderResponse.ContentLength, ""+responseMes.length());
				hr.write();
				out.println(responseMes);
				out.write(0x0D);
				out.write(0x0A);
				out.write(0x00);
				out.flush();
				out.close();
				System.out.println(Response_mes);
				return true;
			}
			else if(ins.trim().toUpperCase().equals("SENSORNETWORK"))
			{
				String temp;
				//session handle code ...........................................................
				Session comp_session = serverSetting.SESSION;
				String loginuser = headerReader.getHeaderVal(HeaderReader.Encrypted_Username);    //caller name
				if(loginuser.equals(" "))loginuser = "guest";
				String user_token = headerReader.getHeaderVal(HeaderReader.Encryptional_Key); //caller's access token
				if(user_token.equals(" "))user_token = loginuser;
				else user_token = browserBasedDecrypt(loginuser,user_token); 
				boolean isSession = comp_session.isSession(user_token, incoming.getInetAddress().getHostAddress(),incoming.getInetAddress().getCanonicalHostName(), true);
				boolean EDmatch  = comp_session.CertifyEDAccessToken(user_token, ED_DB.Get_ET_logging(clientIP));
				// SENSORNETWORK needs a command and two values,
				// "/<addr>/sensornetwork/<cmd>/<a>/<b>", for 6 parts. set, gpio, pwm and gps also
				// read a third value (7 parts), and spi reads five (9 parts) plus an optional
				// sixth.
				if(parms.length < 5+step_up)
				{
					HeaderResponse hr = new HeaderResponse(out);
					String invalidScanSenIns = new String("sensornetwork instruction is wrong, please check again."+
							"<br>For example: sensornetwork/set/valuetoset");
					System.out.println("sensornetwork error");
					hr.setStatusCode(http_response+" 200 OK");
					if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.Connection,"close");
					if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");
					hr.setHeaderVal(HeaderResponse.ContentType,"html");
					hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
					hr.setHeaderVal(HeaderResponse.ContentLength, ""+invalidScanSenIns.length());
					hr.write();
					out.println(invalidScanSenIns);
					out.write(0x0D);
					out.write(0x0A);
					out.write(0x00);
					out.flush();
					out.close();
					return true;
				}
				// Looked up by the address segment first; the name lookup below may replace it.
				logging = ED_DB.Get_ET_logging(clientIP);//get backcall devive connection
				String response =new String("Waiting session timeout.");
				//track changes of ip ,for device name related
				boolean correctDeviceIP = logging.IsCorrectConnIPWasSet;
				String MesIncorrectEDIP = new String("Your ED IP format is not correct. Check it again.");
				// When the address segment is not an accepted device address, it is tried as a
				// device name. A match swaps in that device's address and connection and repeats
				// the token check.
				if(!correctDeviceIP)
				{
					String devIP = forDeviceName(clientIP );
					if(!devIP.equals(" "))
					{
						clientIP = devIP;//device given by its name
						correctDeviceIP = true;
						logging = ED_DB.Get_ET_logging(clientIP);
						EDmatch = comp_session.CertifyEDAccessToken(user_token, logging);
					}
				}
				// Raised before waiting for the device; it is lowered on each pass that finds the
				// device busy and in the refusal branch.
				logging.setSensorSession(true);
				long serverRecivedTime = System.currentTimeMillis();//check timeout
				long timeout = System.currentTimeMillis();
				if(correctDeviceIP && isSession && EDmatch )
				{//core for call back
					// The device type is read once and passed back with each connection update in
					// the loop.
					String devVersion = ED_DB.Get_ED_type(clientIP);
					// Polls for up to 2000 ms. The first pass that finds the device idle runs the
					// command and breaks out; if the device never becomes idle, the reply stays
					// "Waiting session timeout."
					while ( (Math.abs(System.currentTimeMillis() - serverRecivedTime)) < 2000 )//waiting time-out
					{
						if( !logging.IsSensorCommunicating())
						{
							// "err" is what remains when the command name matches none of the
							// cases below.
							response = new String("err") ;
							if( parms[2+step_up].trim().toLowerCase().equals("set"))
							{
								if(logging.enableAllowSensorControl())
								{
									// Each command first marks the device as connected with its
									// stored type, then sends the command name and its '/'-joined
									// arguments through sendInstructionToSensor.
									ED_DB.SetEDConnection(clientIP,true,devVersion);//real control
									String[] para = new String[3];
									para[0] = parms[3+step_up].trim().toLowerCase();// device type gpio,i2c,spi...
									para[1] = parms[4+step_up].trim().toLowerCase();// address of iobase
									para[2] = parms[5+step_up].trim().toLowerCase();// value to execute
									temp = para[0]+"/"+para[1]+"/"+para[2];
									response= logging.sendInstructionToSensor(parms[2+step_up].trim().toLowerCase(),temp);
								}
								else response= new String("Sorry! Your request ED is not available the sensornetwork control function right now.");

							}
							else if( parms[2+step_up].trim().toLowerCase().equals("get"))
							{
								if(logging.enableAllowSensorControl())
								{
									ED_DB.SetEDConnection(clientIP,true,devVersion);
									String[] para = new String[2];
									para[0] = parms[3+step_up].trim().toLowerCase();// device type i2c,spi...
									para[1] = parms[4+step_up].trim().toLowerCase();// device name of iobase
									temp = para[0]+"/"+para[1];
									response= logging.sendInstructionToSensor(parms[2+step_up].trim().toLowerCase(),temp);
								}
								else  response = new String("Sorry! Your request ED is not available the sensornetwork control function right now.");

							}
							else if( parms[2+step_up].trim().toLowerCase().equals("gpio"))
							{
								if(logging.enableAllowSensorControl())
								{
									ED_DB.SetEDConnection(clientIP,true,devVersion);
									String para[] = new String[3];
									para[0] = parms[3+step_up].trim().toLowerCase();// device address for gpio
									para[1] = parms[4+step_up].trim().toLowerCase();// set value for gpio
									para[2] = parms[5+step_up].trim().toLowerCase();
									temp = para[0]+"/"+para[1]+"/"+para[2];
									response= logging.sendInstructionToSensor(parms[2+step_up].trim().toLowerCase(),temp);
								}
								else  response = new String("Sorry! Your request ED is not available the sensornetwork control function right now.");

							}
							else if( parms[2+step_up].trim().toLowerCase().equals("spi"))
							{
								if(logging.enableAllowSensorControl())
								{
									ED_DB.SetEDConnection(clientIP,true,devVersion);//real control
									temp = "";
									String para[] = new String[5];
									para[0] = parms[3+step_up].trim().toLowerCase();// clock pin
									para[1] = parms[4+step_up].trim().toLowerCase();// master out data pin
									para[2] = parms[5+step_up].trim().toLowerCase();// value to execute
									para[3] = parms[6+step_up].trim().toLowerCase();// master in data pin
									para[4] = parms[7+step_up].trim().toLowerCase();// chip slave pin

									temp = para[0]+"/"+para[1]+"/"+para[2]+"/"+para[3]+"/"+para[4];
									// With a sixth spi value (10 parts), that value is appended
									// and the reply is a single value; without it, the device's
									// reply is placed in a JSON array as is.
									if(parms.length == 9+step_up) temp += "/"+ parms[8+step_up].trim().toLowerCase();
									response= logging.sendInstructionToSensor(parms[2+step_up].trim().toLowerCase(),temp);
									// "-1" and "-2" are passed back prefixed with "err: ", and an
									// empty or blank reply becomes "err: spiCrashed.".
									if(response.equals("-1"))response = "err: -1";
									else if(response.equals("-2"))response = "err: -2";
									else if(response.equals(" ")||response.equals(""))response = "err: spiCrashed.";
									else
									{
										if(parms.length == 9+step_up)
											response = "{\"ETLog\":{" + "\"logging\":{"+ "\"spi\":"+"\""+response+"\",\"isArray\":\"false\"}}}";
										else 
											response = "{\"ETLog\":{" + "\"logging\":{"+ "\"spi\":["+response+"],\"isArray\":\"true\"}}}";
									}
								}
								else  response = new String("Sorry! Your request ED is not available the sensornetwork control function right now.");

							}
							else if( parms[2+step_up].trim().toLowerCase().equals("pwm") 
									|| parms[2+step_up].trim().toLowerCase().equals("pi-blaster"))
							{
								if(logging.enableAllowSensorControl())
								{

									ED_DB.SetEDConnection(clientIP,true,devVersion);
									String para[] = new String[3];
									para[0] = parms[3+step_up].trim().toLowerCase();// device address for gpio
									para[1] = parms[4+step_up].trim().toLowerCase();// set value for pwm
									para[2] = parms[5+step_up].trim().toLowerCase();
									temp = para[0]+"/"+para[1]+"/"+para[2];
									// pwm and pi-blaster both go to the device as the "pwm"
									// command.
									response= logging.sendInstructionToSensor("pwm",temp);

									if(response.equals("-1"))response = "err: -1";
									else if(response.equals("-2"))response = "err: -2";
								}
								else  response = new String("Sorry! Your request ED is not available the sensornetwork control function right now.");

							}
							else if( parms[2+step_up].trim().toLowerCase().equals("gps") )
							{
								if(logging.enableAllowSensorControl())
								{
									ED_DB.SetEDConnection(clientIP,true,devVersion);//real control
									String para[] = new String[3];
									para[0] = parms[3+step_up].trim().toLowerCase();
									para[1] = parms[4+step_up].trim().toLowerCase();
									para[2] = parms[5+step_up].trim().toLowerCase();
									temp = para[0]+"/"+para[1]+"/"+para[2];
									response= logging.sendInstructionToSensor(parms[2+step_up].trim().toLowerCase(),temp);
								}
								else  response = new String("Sorry! Your request ED is not available the sensornetwork control function right now.");

							}
							else if( parms[2+step_up].trim().toLowerCase().equals("getstreamresource") )
							{
								// The result of enableAllowSensorControl is not used here; the
								// stream thread on port 9799 is started either way.
								logging.enableAllowSensorControl();
								ED_DB.SetEDConnection(clientIP,true,devVersion);//real control
								int streamPort = 9799;
								String socketConnected = logging.startTwoWayCommunicationThread(streamPort);
								response = "{\"ETLog\":{" + "\"streamPort\":\""+ socketConnected + "\"}}";
							}
							break;
						}
						logging.setSensorSession(false);
					}
				}
				else
				{
					logging.setSensorSession(false);
					// Here the refusal text checks the token before the session, unlike the
					// logging branches.
					if(!correctDeviceIP)
					{
						response = MesIncorrectEDIP;
					}
					else if(!EDmatch)
					{
						response = messtakenAccessToken; 
					}
					else if(!isSession)
					{
						response = needLoginMes;
					}
				}
				long serverResponsedTime = System.currentTimeMillis();

				HeaderResponse hr = new HeaderResponse(out);
				hr.setStatusCode(http_response+" 200 OK");
				if(!origin.equals(""))
				{
					hr.setHeaderVal(HeaderResponse.Connection,"close");
					hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");
					hr.setHeaderVal(HeaderResponse.AccessControlExposeHeaders,"*");
				}
				// A client's Access-Control-Request-Headers value is copied into
				// Access-Control-Expose-Headers before the timestamp header names are set on the
				// same key.
				if(!headerReader.getHeaderVal(HeaderReader.Access_Control_Request_Headers).equals(" ")) hr.setHeaderVal(HeaderResponse.AccessControlExposeHeaders,headerReader.getHeaderVal(HeaderReader.Access_Control_Request_Headers));
				hr.setHeaderVal(HeaderResponse.AccessControlExposeHeaders,"Et-Server-Timestamp, Server-Et-Timestamp");
				hr.setHeaderVal(HeaderResponse.ServerEtTimestamp, serverRecivedTime+"");
				hr.setHeaderVal(HeaderResponse.EtServerTimestamp,serverResponsedTime+"");				
				hr.setHeaderVal(HeaderResponse.ContentType,ms.getMIMEType("html"));
				hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
				hr.setHeaderVal(HeaderResponse.ContentLength, ""+response.length());
				hr.write();
				out.println(response+NEWLINE);
				out.flush();
			}
			else if(ins.trim().toUpperCase().equals("VIDEOSTREAMING"))
			{
				String temp;
				String response = " ";
				boolean correctDeviceIP = false;
				String MesIncorrectEDIP  = " ";
				// VIDEOSTREAMING needs "/<addr>/videostreaming/<module>/<port>/<request>"; with
				// fewer than 6 parts a usage text is returned.
				if(parms.length < 5+step_up)
				{
					String invalidScanSenIns = new String("videostreaming instruction is wrong, please check again."+
							"<br>For example: videostreaming/[module name]/[port]/{query parameters as BASE64}");
					HeaderResponse hr = new HeaderResponse(out);
					hr.setStatusCode(http_response+" 200 OK");
					if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.Connection,"close");
					if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");
					hr.setHeaderVal(HeaderResponse.ContentType,"html");
					hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
					hr.setHeaderVal(HeaderResponse.ContentLength, ""+invalidScanSenIns.length());
					hr.write();
					out.println(invalidScanSenIns);
					out.write(0x0D);
					out.write(0x0A);
					out.write(0x00);
					out.flush();
					out.close();
					return true;
				}
				logging = ED_DB.Get_ET_logging(clientIP);//get backcall devive connection
				String user_token = callerToken();
				boolean isSession = serverSetting.SESSION.isSession(user_token, incoming.getInetAddress().getHostAddress(),incoming.getInetAddress().getCanonicalHostName(), true);
				boolean EDmatch  = serverSetting.SESSION.CertifyEDAccessToken(user_token, logging);
				response = new String("Waiting session timeout.");
				correctDeviceIP = logging.IsCorrectConnIPWasSet;
				MesIncorrectEDIP = new String("Your ED IP format is not correct. Check it again.");
				logging.setSensorSession(true);
				long serverRecivedTime = System.currentTimeMillis();
				long timeout = System.currentTimeMillis();

				// the stream is opened only to a device that holds the signed-in caller's access token
				if(correctDeviceIP && isSession && EDmatch )
				{
					String devVersion = ED_DB.Get_ED_type(clientIP);										
					while ( (Math.abs(System.currentTimeMillis() - serverRecivedTime)) < 2000 )//waiting time-out 
					{
						if( !logging.IsSensorCommunicating())
						{
							response = new String("err") ;
							if( parms[2+step_up].trim().toLowerCase().equals("mjpgstreamer") )// base on MJPG-Streamer 
							{
								if(logging.enableAllowSensorControl())
								{
									ED_DB.SetEDConnection(clientIP,true,devVersion);
									// The request segment is either "snapshot" or a Base64-encoded
									// path, which Base64Decode turns back into the path placed
									// after GET. The protocol version is copied from the client's
									// own request line.
									String para = parms[4+step_up];// request of the mjpeg streamer
									int port = Integer.parseInt(parms[3+step_up]);// port for service of mjpeg streamer
									String message;
									if(para.equalsIgnoreCase("snapshot") ) message = "GET /?action=snapshot " + methodLine.elementAt(2) + "\r\n";
									else  
									{
										temp = Base64Decode(para);
										message = "GET " + temp  + " " + methodLine.elementAt(2) + "\r\n";
									}

									// The client's parsed headers are forwarded as the header
									// block of the relayed request.
									message += headerReader.toString()+ "\r\n" ;
									Socket streamSocket;
									DataOutputStream dos = null;
									DataInputStream dis = null;
									// Connects to the same device address on the port given in the
									// path; a connection failure ends in Response's outer catch.
									streamSocket=new Socket(clientIP, port); 
									dos = new DataOutputStream(new BufferedOutputStream(streamSocket.getOutputStream()));
									dis = new DataInputStream(new BufferedInputStream(streamSocket.getInputStream()));

									dos.write(message.getBytes());
									dos.flush();
									byte[] b= new byte[1024];
									// Output goes straight to the client socket, bypassing the
									// PrintWriter used by the other replies.
									DataOutputStream dos2 = new DataOutputStream(new BufferedOutputStream(incoming.getOutputStream()));

									//relay the stream to the client
									try
									{
									// Copies the module's response to the client 1 KB at a time
									// until the module closes its side. The module's bytes become
									// the client's response, and this path returns without writing
									// headers of its own.
									loop:
										do
										{
											int readLen = dis.read(b,0,b.length);
											if(readLen < 0) break loop;
											dos2.write(b,0,readLen);
											dos2.flush();
											if(streamSocket.isClosed())
											{
												break loop;
											}

									}while(true);
									}
									finally
									{
										// Closes the module socket even when a read or write
										// throws.
										streamSocket.close();
									}
									return true;
								}
								else response = new String("Sorry! Your request ED is not available the sensornetwork or video function right now.");

							}
							else if( parms[2+step_up].trim().toLowerCase().equals("getstreamresource") )
							{
								// Same stream start as in SENSORNETWORK: the permission result is
								// ignored and port 9799 is used.
								logging.enableAllowSensorControl();
								ED_DB.SetEDConnection(clientIP,true,devVersion);//real control
								int streamPort = 9799;
								String socketConnected = logging.startTwoWayCommunicationThread(streamPort);
								response = "{\"ETLog\":{" + "\"streamPort\":\""+ socketConnected + "\"}}";
							}
							break;
						}
						logging.setSensorSession(false);
					}
				}
				else
				{
					logging.setSensorSession(false);
					if(!correctDeviceIP)
					{
						response = MesIncorrectEDIP;
					}
					else if(!EDmatch)
					{
						response = messtakenAccessToken; 
					}
					else if(!isSession)
					{
						response = needLoginMes;
					}
				}


				long serverResponsedTime = System.currentTimeMillis();
				HeaderResponse hr = new HeaderResponse(out);
				hr.setStatusCode(http_response+" 200 OK");
				if(!origin.equals(""))
				{
					hr.setHeaderVal(HeaderResponse.Connection,"close");
					hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");
					hr.setHeaderVal(HeaderResponse.AccessControlExposeHeaders,"*");
				}
				if(!headerReader.getHeaderVal(HeaderReader.Access_Control_Request_Headers).equals(" ")) hr.setHeaderVal(HeaderResponse.AccessControlExposeHeaders,headerReader.getHeaderVal(HeaderReader.Access_Control_Request_Headers));
				hr.setHeaderVal(HeaderResponse.AccessControlExposeHeaders,"Et-Server-Timestamp, Server-Et-Timestamp");
				hr.setHeaderVal(HeaderResponse.ServerEtTimestamp, serverRecivedTime+"");
				hr.setHeaderVal(HeaderResponse.EtServerTimestamp,serverResponsedTime+"");				
				hr.setHeaderVal(HeaderResponse.ContentType,ms.getMIMEType("html"));
				hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
				hr.setHeaderVal(HeaderResponse.ContentLength, ""+response.length());
				hr.write();
				out.println(response);
				out.write(0x0D);
				out.write(0x0A);
				out.write(0x00);
				out.flush();
			}
			else if(ins.trim().toUpperCase().equals("DEPLOYMENTAPP"))
			{
				if( parms.length < 3+step_up)
				{
					responseMes = new String(
							"{\"ETLog\":{\"error\":\"Wrong parameters.\"}}");					
					out.print(http_response+" 200 OK");
					out.print(NEWLINE);
					out.print("Server: Blue-sky-Server/1.0");
					out.print(NEWLINE);
					out.print("Accept-Ranges: bytes");
					out.print(NEWLINE);
					out.print("Content-Length: "+responseMes.length());
					out.print(NEWLINE);
					out.print("Content-type: text/html");
					out.print(NEWLINE);
					out.print(NEWLINE);
					out.print(responseMes+NEWLINE);
					out.flush();
					return true;
				}
				// Only the one literal subcommand is recognised. With 5 parts, a running key-value
				// store and "push", the reply is "nodata". Any other subcommand, or a disabled
				// store, leaves the reply empty, and a wrong part count gives an error.
				if( parms[2+step_up].trim().toLowerCase().equals("github") )
				{
					if( parms.length == 4+step_up)	
					{//deployment module 
						if(serverSetting.isKVSEnable())
						{
							if(parms[3+step_up].equalsIgnoreCase("push"))
							{
								responseMes = "nodata";
							} 
							else responseMes = new String("{\"ETLog\":{\"error\":\"Wrong parameters.\"}}");

						}
					}
					else responseMes = new String("{\"ETLog\":{\"error\":\"Wrong parameter's number.\"}}");

				}
				out.print(http_response+" 200 OK");
				out.print(NEWLINE);
				out.print("Server: Blue-sky-Server/1.0");
				out.print(NEWLINE);
				out.print("Accept-Ranges: bytes");
				out.print(NEWLINE);
				out.print("Content-Length: "+responseMes.length());
				out.print(NEWLINE);
				out.print("Content-type: application/json");
				out.print(NEWLINE);
				out.print(NEWLINE);
				out.println(responseMes);
				out.print(NEWLINE);
				out.flush();
			}
			else if(ins.trim().toUpperCase().equals("ISSESSION") )
			{
				HeaderResponse hr = new HeaderResponse(out);

				if( parms.length < 3+step_up)
				{
					responseMes = new String(
							"{\"ETLog\":{\"error\":\"Wrong parameters.\"}}");					
					out.print(http_response+" 200 OK");
					out.print(NEWLINE);
					out.print("Server: Blue-sky-Server/1.0");
					out.print(NEWLINE);
					out.print("Accept-Ranges: bytes");
					out.print(NEWLINE);
					out.print("Content-Length: "+responseMes.length());
					out.print(NEWLINE);
					out.print("Content-type: text/html");
					out.print(NEWLINE);
					out.print(NEWLINE);
					out.print(responseMes+NEWLINE);
					out.flush();

					return true;
				}
				//get instruction
				String tojudge = parms[2+step_up];
				String inst_type = parms[3+step_up].trim().toLowerCase();

				if( parms.length == 4+step_up )	
				{
					Session comp_session = serverSetting.SESSION;
					boolean isSession = comp_session.isSession(tojudge, incoming.getInetAddress().getHostAddress(),incoming.getInetAddress().getCanonicalHostName(), false);
					if(inst_type.equals("json"))responseMes = new String("{\"ETLog\":{\"issession\":\""+isSession +"\"}}");
					else if(inst_type.equals("xml"))responseMes = new String("<ETLOG><issession value=\""+isSession +"\" /></ETLOG>");
					else responseMes = new String("{\"ETLog\":{\"error\":\"No supporting format data.\"}}");
				}
				else  responseMes = new String("{\"ETLog\":{\"error\":\"Wrong parameter's number.\"}}");
				hr.setStatusCode(http_response+" 200 OK");
				if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.Connection,"close");
				if(!origin.equals(""))hr.setHeaderVal(HeaderResponse.AccessControlAllowOrigin,"*");

				// Unknown formats get the error body, labelled application/json.
				hr.setHeaderVal(HeaderResponse.ContentType,(inst_type.equals("json")?(new String("application/json")):(inst_type.equals("xml")?(new String("application/xml")):new String("application/json")) ));
				hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
				hr.setHeaderVal(HeaderResponse.ContentLength, ""+responseMes.length());
				hr.write();
				out.println(responseMes);
				out.print(NEWLINE);
				out.flush();
			}
			else if(ins.trim().toUpperCase().equals("TIME"))
			{
				System.out.println("TIME:instruct len: "+parms.length+"\r\nstep_up: "+step_up);
				String time = System.currentTimeMillis()+"";

				for(String para: parms)
				{
					System.out.println("TIME instruction: "+ para);
				}
				if( parms.length < 3)	
				{
					responseMes = "{\"ETLog\":{\"server\":{\"time\":\""+(new String(time))+"\"}}}";
				}
				else if(parms.length < 4 )
				{
					// For TIME the instruction sits at parms[2]. "/this/time" (3 parts) returns
					// the current milliseconds, any other first segment returns "0", and 4 or more
					// parts leave the body empty.
					if(parms[1].equalsIgnoreCase("this"))
						responseMes = "{\"ETLog\":{\"server\":{\"time\":\""+(new String(time))+"\"}}}";
					else 
						responseMes = "{\"ETLog\":{\"server\":{\"time\":\"0\"}}}";
				}
				{
					HeaderResponse hr = new HeaderResponse(out);
					// The TIME reply carries no CORS or Connection headers, unlike the logging
					// branches.
					hr.setStatusCode(http_response+" 200 OK");
					hr.setHeaderVal(HeaderResponse.AcceptRanges,"bytes");
					hr.setHeaderVal(HeaderResponse.ContentLength,responseMes.length()+"");
					hr.setHeaderVal(HeaderResponse.ContentType,ms.getMIMEType("html") );
					hr.write();
					out.println(responseMes );
					out.write(0x0D);
					out.write(0x0A);
					out.write(0x00);

					out.flush();
				}
			}
			// Shared end for the branches that do not return early; the writer is closed once
			// here.
			out.close();
			return true;
		}catch (Exception  e) {
			// Any exception in a branch closes the writer and reports false; whatever part of the
			// reply was already written stays sent.
			out.close();
			return false;
		}
	}

	
	/**
	 * Decodes Base64 text with the helpers below. Only the last space-separated word is used; it
	 * is padded with '=' to a multiple of 4, each 4-character group becomes 3 characters, and the
	 * joined result is trimmed. Padding and any character outside the alphabet count as 0, so
	 * padding produces NUL characters that the final trim removes. An empty input returns "".
	 */
	public String Base64Decode(String test)
	{	
		String buffer = "";
		String[] temp_string = test.split(" ");
		if(temp_string.length>1)
		{
			test = temp_string[temp_string.length-1];
		}
		String[] temp_Strings = split4Byte(test);//base64 4 byte	

		if(temp_Strings!=null)
		{
			for(int i=0;i < temp_Strings.length;i++) 
			{
				buffer = buffer+Base64Decoder(temp_Strings[i]);
			}
			return buffer.trim();
		}
		else return "";
	}

	/**
	 * Pads to a multiple of 4 with '=' and cuts the result into 4-character groups: "abcdef"
	 * becomes "abcdef==" and then the groups "abcd" and "ef==".
	 */
	private String[] split4Byte(String filename)
	{
		byte matc = (byte)(filename.length()%4);//General should be 0
		if(matc != 0)
		{
			for(int i=0;i<4-matc ;i++)  {  filename=filename+"=";  }
		}
		String[] group = new String[filename.length()/4];
		for(int i=0;i< group.length;i++)
		{
			group[i] = "";
		}
		int y = 0,x=0;
		// Since the length is now a multiple of 4, each group is filled completely, and an empty
		// string gives an empty array.
		while(y < filename.length()-1)
		{
			for(int z = y;z < y+4;z++)
			{
				group[x] += new String(Character.toString(filename.charAt(z)));
			}
			y= y+4;
			x++;
		}
		return group;
	}
	/**
	 * Packs the four 6-bit values into one 24-bit int, first character highest, then emits its
	 * three bytes from the top down. Example: 'T', 'W', 'F', 'u' map to 19, 22, 5, 46, giving
	 * 0x4D616E and the characters 'M', 'a', 'n'.
	 */
	private String Base64Decoder(String group)
	{

		String binary = "";
		// getBytes uses the platform charset; only the first four bytes are read.
		byte[] byte_4 = group.getBytes();
		int temp = 0;
		int step = 4;
		int y=0;
		for(int x = y*step;x < y*step+step;x++)
		{
			temp |= mapBase64(byte_4[x])<<(6*(step-x-1));
		}
		for(int x = step/2;x >=0;x--)
		{
			// The cast through byte sign-extends, so a byte of 128 or more becomes a char from
			// 0xFF80 upward rather than 0x80 to 0xFF.
			binary += new String(new char[]{ (char) (byte) (0xFF & (temp>> 8*x))});
		}
		return binary;

	}
	/**
	 * Standard Base64 alphabet: A-Z give 0-25, a-z give 26-51, 0-9 give 52-61, '+' gives 62 and
	 * '/' gives 63; '=' and every other byte give 0.
	 */
	private byte mapBase64( byte character)
	{
		byte mapTo = 0;
		if(character == '/') mapTo = 63;
		else if(character == '+') mapTo = 62;
		else if( character >= '0' && character <= '9' ) mapTo = (byte) (52 + (character - '0'));
		else if( character >= 'A' && character <= 'Z' ) mapTo = (byte) (0 + (character - 'A'));
		else if( character >= 'a' && character <= 'z'  ) mapTo = (byte) (26 + (character - 'a'));	
		return mapTo;
	}


	/**
	 * Turns each byte into one char through a signed cast, with the same sign extension as
	 * Base64Decoder for bytes of 128 or more.
	 */
	public String convertByteToString(byte[] bytes)
	{ 
		String binary = "";

		for(int x = 0;x < bytes.length;x++)
		{
			binary += new String(new char[]{(char) bytes[x]});
		}

		return binary;
	}

	/**
	 * Runs headerAnalysis lazily when no header has been read yet; the writer must already be set,
	 * since a failed read closes it.
	 */
	public HeaderReader getReqHeader() {
		if(headerReader==null)headerAnalysis();
		return headerReader;
	}
	/**
	 * Accepts a header and request line parsed elsewhere in place of headerAnalysis, and takes
	 * origin from the header the same way headerAnalysis does.
	 */
	public void passToETlog(HeaderReader headr,Vector<String> method_line ) {
		headerReader = headr;
		methodLine = method_line;
		origin = headerReader.getHeaderVal(HeaderReader.Orig_URL);
	}
	/**
	 * Splits on '~' and parses each part: "3" gives [3], "2~5" gives [2, 5], and "2~5~9" gives
	 * three numbers, of which callers use the first two. A non-numeric part throws
	 * NumberFormatException.
	 */
	private int[] getNumRange(String instruct)
	{
		String[] range = new String[1];
		int[] numRange = new int[1];
		range = instruct.split("~");
		numRange = new int[range.length];
		for(int i=0;i<range.length;i++)
		{
			numRange[i] = Integer.parseInt(range[i]);
		}
		return numRange;
	}
	
	
	/**
	 * Empty entry point; the class is driven through its constructors and Response.
	 */
	public static void main(String[] args) {
	}
	
}
