/*
 * Answers CORS preflight requests on top of the GET handler it extends. headerAnalysis runs the
 * parent's analysis, records the Orig_URL header and gathers debug text. Response then reads the
 * same inherited headerReader and writes a 200 reply with an empty body and permissive CORS
 * headers. When the browser asks to use the custom ETLOG or embeddedlog method, Response adds
 * method, header and timestamp headers and asks for the connection to close. setDataCommunication
 * must supply the writer before Response runs.
 */
package SkyBlue.LCP.Httpd.Methods;

import SkyBlue.LCP.EDLoggingControl.ED_conn;
import SkyBlue.LCP.EDLoggingControl.ED_database;
import SkyBlue.LCP.Httpd.core.HttpRecieveRequestHandler;
import SkyBlue.LCP.Httpd.core.ServerSetting;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

public class Options extends Get implements Methods {
	private Socket incoming;
	private String http_response;
	/**
	 * This field hides the parent's writer. setDataCommunication sets both, and Response writes
	 * only through this one, so it stays null until that call.
	 */
	private PrintWriter out;
	private ED_conn logging;
	private Vector<String> methodLine;	//array of header line.
	private BufferedReader in;
	private boolean isDebug=false;

	private String origin;	
	private boolean needAuth;	
	
	/**
	 * Keeps the logging connection for this handler and passes it to the parent.
	 */
	public Options(HttpRecieveRequestHandler httpRecReqHandler,Vector<String> method_split,BufferedReader in,Socket incoming,ServerSetting serverSettingObj,ED_conn logObj){
		super(httpRecReqHandler,method_split,in,incoming,serverSettingObj,logObj);	

		this.http_response = "HTTP/1.1";
		this.isDebug = false;
		this.needAuth = false;
		this.Response_mes = "";
		
		this.methodLine = method_split;
		this.in =  in;
		this.incoming = incoming;
		this.serverSetting = serverSettingObj;
		logging = logObj;
	}

	/**
	 * With no log connection given, logging stays null.
	 */
	public Options(HttpRecieveRequestHandler httpRecReqHandler,Vector<String> method_split,BufferedReader in,Socket incoming,ServerSetting serverSettingObj){
		super(httpRecReqHandler,method_split,in,incoming,serverSettingObj);
		
		this.http_response = "HTTP/1.1";
		this.isDebug = false;
		this.needAuth = false;
		this.Response_mes = "";
		
		this.methodLine = method_split;
		this.in =  in;
		this.incoming = incoming;
		this.serverSetting = serverSettingObj;
	}
	
	/**
	 * Also stores the database handle in the inherited ED_DB field.
	 */
	public Options(HttpRecieveRequestHandler httpRecReqHandler,Vector<String> method_split,BufferedReader in,Socket incoming,ServerSetting serverSettingObj,ED_conn logObj,ED_database ed_database){		
		super(httpRecReqHandler,method_split,in,incoming,serverSettingObj,logObj,ed_database);					
		
		this.http_response = "HTTP/1.1";
		this.isDebug = false;
		this.needAuth = false;
		this.Response_mes = "";
		
		this.methodLine = method_split;
		this.in =  in;
		this.incoming = incoming;
		ED_DB = ed_database;
		this.serverSetting = serverSettingObj;
		logging = logObj;
	}
	
	public void setDataCommunication(PrintWriter out){
		super.out = out;
		this.out = out;
	}
	
	/**
	 * The parent's result is returned unchanged. Debug text from the parent and from the header
	 * reader is appended to Response_mes in that order.
	 */
	public boolean headerAnalysis(){
		boolean super_return = super.headerAnalysis();	
		
		Response_mes += super.getDebugMes();	
		
		this.origin = super.headerReader.getHeaderVal(HeaderReader.Orig_URL);
		
		Response_mes += (headerReader.getDebugMes());
		
		return super_return;
	}

	public boolean Response(){	//override
		MIME mime_type = new MIME();

		HeaderResponse resp = new HeaderResponse(out);				
		
		BufferedReader infromclient = headerReader.fromClient; 
		HeaderReader header_data = headerReader; 
				
		boolean isKeepAlive = false;
		if(!super.isKeepAliveProcess){ 
			if(headerReader.getHeaderVal(HeaderReader.Connection).toUpperCase().equals("KEEP-ALIVE")){
				isKeepAlive = true;
			}
		}
		
		// Every preflight gets status 200, a zero content length, byte ranges, a 10-second
		// preflight cache and any origin allowed.
		resp.setStatusCode("HTTP/1.1 200 ok");//Statuscode line
		resp.setHeaderVal(HeaderResponse.ContentLength, "0");
		resp.setHeaderVal(HeaderResponse.AcceptRanges, "bytes");
		resp.setHeaderVal(HeaderResponse.AccessControlMaxAge, "10");
		resp.setHeaderVal(HeaderResponse.AccessControlAllowOrigin, "*");		
		
		// The comparison ignores case, so "ETLOG", "etlog" or "EmbeddedLog" in
		// Access-Control-Request-Method all switch on the extra headers.
		if(headerReader.getHeaderVal(HeaderReader.Access_Control_Request_Method).equalsIgnoreCase("etlog") || 
				headerReader.getHeaderVal(HeaderReader.Access_Control_Request_Method).equalsIgnoreCase("embeddedlog")){
			resp.setHeaderVal(HeaderResponse.AccessControlAllowMethods, "ETLOG");
			// A value that is exactly one space is not echoed. Any other requested-headers value
			// is returned as the allowed headers.
			if(!headerReader.getHeaderVal(HeaderReader.Access_Control_Request_Headers).equals(" ")){
				resp.setHeaderVal(HeaderResponse.AccessControlAllowHeaders, headerReader.getHeaderVal(HeaderReader.Access_Control_Request_Headers));
			}
			// Exposing the two timestamp headers lets browser scripts read them. Each timestamp is
			// a separate System.currentTimeMillis reading, so the two can differ by a millisecond.
			resp.setHeaderVal(HeaderResponse.AccessControlExposeHeaders, "Server-Et-Timestamp,Et-Server-Timestamp");
			resp.setHeaderVal(HeaderResponse.ServerEtTimestamp, System.currentTimeMillis()+"");
			resp.setHeaderVal(HeaderResponse.EtServerTimestamp, System.currentTimeMillis()+"");
			resp.setHeaderVal(HeaderResponse.Connection, "close");
		}
		
		resp.write();		
		
		// The CRLF ends the header block. A single NUL byte follows as the only body output, and
		// closing the writer ends this response.
		out.write('\r');		out.write('\n');			
		out.write(0x00);	
		
		out.flush();			
		out.close();
		
		return true;
	}	

	private String path_normalization(String url){	//This method delete final character "/" in the path.
		int url_len = url.length();		
		StringBuilder str = new StringBuilder(url);		
		if(url.charAt(url_len-1) == '/'){
			str.setCharAt(url_len-1, ' ');
			url = str.toString();
			url = url.trim();
		}	
		return url;
	}
	
	public void setDebug(boolean flag){
		isDebug = flag;
	}	
	
	/**
	 * Holds the debug text gathered during headerAnalysis and by the parent, as well as anything
	 * written here.
	 */
	public String getDebugMes(){
		return this.Response_mes;		
	}
	
	private String IsCorrectPath(String path,String hosthead){		
			
		/* URL reference case: the path is checked for the https://, http:// and www prefixes.*/
		String[] refstring = null;
		if((path.toLowerCase().startsWith("https://") && path.toLowerCase().startsWith("http://")) && path.toLowerCase().startsWith("www")){
			String exturl = path.toLowerCase();
			String hostname = "";
			refstring = hosthead.split(":");
			hostname = exturl.replaceAll(refstring[0], "");	
			if(refstring.length>=2){
				hostname = hostname.replaceAll(refstring[1], "");
			}		
			
			refstring = path.split("/");		
			
			for(int i=0;i<refstring.length;i++){
				if(refstring[i].equalsIgnoreCase(".") || refstring[i].equalsIgnoreCase("..")){
					return "";
				}
			}
			
			this.Response_mes += ("In URL Reference Case"+hostname+"\n");
			return hostname;			
		}	
		
		refstring = path.split("/");		
		
		for(int i=0;i<refstring.length;i++){
			if(refstring[i].equalsIgnoreCase(".") || refstring[i].equalsIgnoreCase("..")){
				return "";
			}
		}
		
		this.Response_mes += ("In Genaral Case :"+path+"\n");
		return path;
	}

	public static void main(String[] args){					
	}
}
