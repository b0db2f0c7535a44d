/*
 * Writes HTTP responses to client streams: static file bodies, plain text lines, 404 and 301
 * pages, an echo of the request header, JSON login/logout reports and OS readings taken through
 * JMX. A file can be sent from a gzip copy kept under getCachedPath() at the file's path relative
 * to Get_Root_Path(), and that same path keys its entry in the memCached file cache. Gzip copies
 * are made one at a time when first requested, through doZip or send_data_by_Binary, or all
 * together by doZipAll; each goes through doGZIP. The file, 404, 301 and header-echo senders
 * normally end with CR LF NUL written to the PrintWriter after the body.
 */
package SkyBlue.LCP.Httpd.Methods;

import SkyBlue.LCP.EndUserManager.DoLogin;
import SkyBlue.LCP.EndUserManager.DoLogout;
import SkyBlue.LCP.EndUserManager.Session;
import SkyBlue.LCP.Httpd.core.ServerSetting;
import SkyBlue.LCP.Httpd.utils.FileDat;
import SkyBlue.LCP.Httpd.utils.memCached;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.zip.GZIPOutputStream;

public class SendData extends HttpMethodsUtil{
    public String NEWLINE = "\r\n";
	/**
	 * Only Lock() and UnLock() set this flag and only isLock() reports it; nothing else in this
	 * class consults it.
	 */
	private boolean isLock = false;
    public SendData(ServerSetting sstting){
    	super(sstting);
    	this.serverSetting = sstting;
    	this.Response_mes = "";
    	this.isLock = false;
    }
    
    public boolean isLock(){
		return isLock;
	}
	
    public void Lock(){
		this.isLock = true;
	}
	public void UnLock(){
		this.isLock = false;
	}
 
	
    /**
     * Copies exactly in.available() bytes one at a time from dis to dos, so the count comes from
     * in while the bytes come from dis; then it writes CR LF NUL to out_t, flushes dos and closes
     * only in.
     */
    public void send_data_by_Binary(DataInputStream dis, DataOutputStream dos,
                                   FileInputStream in,PrintWriter out_t,boolean data_size) throws Exception{
        int r;
        int available = in.available();
        for(int i=0; i < available; ++i){
            r = dis.readByte();
            dos.write(r);
        }
        out_t.write(13);out_t.write(10);out_t.write(0);
        dos.flush();
        
        in.close();
    }
    /**
     * Makes sure a gzip copy of fdata exists and returns that copy's size from available().
     * Example: root /www, cache /cache and file /www/img/a.png give prefix /img/a.png, gzplace
     * /cache/img/a.png and parent directory /cache/img. An existing copy is reused after only an
     * exists() check; if gzip fails, opening the missing copy throws FileNotFoundException to the
     * caller.
     */
    public int doZip(File fdata, DataInputStream dis, FileInputStream fis) throws Exception{
    	int fsize = 0;
    	boolean memCSate = false;
    	boolean isZipOk = false;
    	long t0 = 0;
    	
    	memCSate = serverSetting.isFileMemcached();
		String where = serverSetting.getCachedPath();
		String prefix = fdata.getAbsolutePath().replace(serverSetting.Get_Root_Path(), "").trim();
		String gzplace = where+prefix;
		String pathpure = gzplace.replace("/"+fdata.getName(), "").trim();
		File diPure = new File(pathpure);
		if(!diPure.exists()){
			diPure.mkdirs();
		}
		String gzFilepath = where+fdata.getAbsolutePath().replace(serverSetting.Get_Root_Path(), "").trim();				
		File gzFilefill = new File(gzFilepath);
		if(!gzFilefill.exists()){
			isZipOk = doGZIP(fdata.getAbsolutePath(), gzFilepath );
			if(memCSate && isZipOk ){
				memCached fm = serverSetting.getFileMemCached();
				long file_hash = fm.toHash(gzFilepath);
				FileDat t_spl = new FileDat(gzFilepath, file_hash);
				fm.addElement(gzFilepath, t_spl);
				
			}
			}
		
		FileInputStream fsm = new FileInputStream(new File(gzplace));
		DataInputStream dam = new DataInputStream(
												new BufferedInputStream(fsm));
		
    	int available = fsm.available();
		dam.close();
	    return available;
    }
    /**
     * Sends fdata's body to dos. With dozip the gzip copy is sent instead and is created and
     * cached on demand; with both dozip and IsstillmemCahe the bytes come from the memCached entry
     * keyed by the gzip path, and otherwise they are streamed from disk. IOExceptions, including
     * EOFException when a stream ends early, are printed and fis is closed, so they do not reach
     * the caller.
     */
    public void send_data_by_Binary(File fdata, DataInputStream dis, DataOutputStream dos,
            		                FileInputStream fis,PrintWriter out_t, boolean dozip, boolean IsstillmemCahe, 
            		                int buffsize){
    	try{
        int r=0;
        int fsize = fis.available();
        boolean isZipOk = false;
        long t0 = 0;
        // The initial value is never used for a lookup: the cache branch runs only when dozip is
        // true, and that reassigns it first.
        String gzFilepath = "a";
    	if(dozip){
		String where = serverSetting.getCachedPath();
		String prefix = fdata.getAbsolutePath().replace(serverSetting.Get_Root_Path(), "").trim();
		String gzplace = where+prefix;
		String pathpure = gzplace.replace("/"+fdata.getName(), "").trim();
		File diPure = new File(pathpure);
		if(!diPure.exists()){
			diPure.mkdirs();
		}

		gzFilepath = where+fdata.getAbsolutePath().replace(serverSetting.Get_Root_Path(), "").trim();				
		File gzFilefill = new File(gzFilepath);
		if(!gzFilefill.exists()){
			isZipOk = doGZIP(fdata.getAbsolutePath(), gzFilepath );
			if(IsstillmemCahe && isZipOk ){
				memCached fm = serverSetting.getFileMemCached();
				long file_hash = fm.toHash(gzFilepath);
				FileDat t_spl = new FileDat(gzFilepath, file_hash);
				fm.addElement(gzFilepath, t_spl);
				
			}
		}else{
			// A copy already on disk, such as one written by doZipAll, is added to the cache when
			// caching is requested and it has no entry yet, so the cache branch below can find it.
			memCached fm = serverSetting.getFileMemCached();
			long file_hash = fm.toHash(gzFilepath);
			if(IsstillmemCahe && fm.getElement(gzFilepath) == null){
				fm.addElement(gzFilepath, new FileDat(gzFilepath, file_hash));
			}
		}
		
		// continue with the gzipped copy instead of the original file
		fis.close();
		// fis and dis are reassigned so both branches below read the gzip copy, and fsize becomes
		// the compressed size; if the copy could not be created, this open throws
		// FileNotFoundException and the catch below handles it.
		fis = new FileInputStream(new File(gzplace));
		dis = new DataInputStream(new BufferedInputStream(fis));
		fsize = fis.available();
    	}
		
    	if(!IsstillmemCahe || !dozip){
    		long t00 = System.currentTimeMillis();
 		    
		    byte[] bs = new byte[buffsize];
			       
		    // Full buffers go first, then the remainder byte by byte: fsize 10000 with buffsize
		    // 4096 gives t = 2 full writes (8192 bytes) and rest = 1808 single-byte writes.
		    // buffsize must be positive, because zero throws ArithmeticException here and the
		    // IOException handler does not catch it.
		    int rest = fsize%buffsize;
		    int t = (fsize-rest)/buffsize;
		    for(int k=0;k<t;k++){
		        for(int l=0; l < buffsize; ++l){
		            r = dis.readByte();
		            bs[l]=(byte)r;
		        }
		         dos.write(bs);
		    }
		        
		    for(int k=0; k < rest; ++k){
		    	r = dis.readByte();
		        dos.write(r);
		    }    
		    out_t.write(13);out_t.write(10);out_t.write(0);
		    dos.flush();
		    
		    fis.close();    

    	}else{
		    
    		long t1 = System.currentTimeMillis();
	    	memCached fm = serverSetting.getFileMemCached();
			FileDat x = (FileDat)fm.getElement(gzFilepath);
		    
			// With no cache entry nothing is written, not even the CR LF NUL trailer, and dos is
			// not flushed.
			if(x != null){
				int filesize = x.FileSize();
				for(int j=0;j<filesize;j++){
					// DataOutputStream.write(int) sends only the low eight bits of each value
					// returned by x.read(j).
					dos.write(x.read(j));
				}
				
				
				out_t.write(13);out_t.write(10);out_t.write(0);
				dos.flush();
			}
		
			// The gzip stream opened above is closed here unread, since the body came from memory.
			fis.close();
			
			System.out.println("[in-memory cached] "+ (System.currentTimeMillis()-t1)+" ms"+": "+ fdata.getAbsolutePath());
    	}
	}		
    catch(IOException rt)
{
	System.out.println("SendData class: ");
	rt.printStackTrace();
	try { fis.close(); } catch(IOException e) { }
}
    
    }
			
	
    /**
     * Copies lines until readLine() returns null; println replaces each original line ending with
     * the platform line separator, and nothing is flushed or closed here.
     */
    public void send_data_by_String(BufferedReader d_diary, PrintWriter out) throws Exception{
        String Diary_file = "";
        boolean zz=false;
      for(;!zz;){
           if((Diary_file=d_diary.readLine())==null){
              zz=true;
            }else{
			  out.println(Diary_file);
            }
          }  
     }





    	public void send_file_not_found(PrintWriter out, String version)
    	{	
    		String doc_error="<html><head><title>404 File Not Found</title></head><body>" +
    				"The Requested URL was not found on this server.</body></html>";
    		out.println(version+" 404 OK");
    		out.println("Server: Praween-Server/1.0");
    		out.println("Accept-Ranges: bytes");
    		out.println("Content-Length: "+doc_error.length());
    		// The extra \n plus println's own separator leave an empty line, which ends the header
    		// block before the HTML body.
    		out.println("Content-type: text/html\n");
    		out.println(doc_error);
    		out.write(13);out.write(10);out.write(0);		
    		out.flush();
    	}

    
    /**
     * Sends the header text from hreader.toString() as the body. With whiteSpaceissue it is
     * HTML-escaped and wrapped in a page with its line breaks turned into <br>; otherwise it goes
     * out unchanged as text/plain.
     */
    public void send_requested_header(PrintWriter out, HeaderResponse hresponse, HeaderReader hreader, boolean whiteSpaceissue){
        String doc_error = hreader.toString();
        if(whiteSpaceissue){
        	// \r\n has to be replaced before \n, so a\r\nb becomes a<br>b rather than a\r<br>b.
        	doc_error= "<html><head><title></title></head><body>"+
        				escapeHtml(doc_error).replace("\r\n","<br>")
        				.replace("\n","<br>")+
        			    "</body></html>";
        }
		hresponse.setStatusCode(hreader.getHttpVersion()+" 200 OK");
		hresponse.setHeaderVal(HeaderResponse.AcceptRanges, "bytes");
		hresponse.setHeaderVal(HeaderResponse.ContentType, whiteSpaceissue ? "text/html" : "text/plain");
		// Content-Length is the char count of the final body and is set before hresponse.write()
		// is called; the body is printed after that call.
		hresponse.setHeaderVal(HeaderResponse.ContentLength, new String(doc_error.length()+""));
   		hresponse.write();
   		out.println(doc_error);
   		out.write(13);out.write(10);out.write(0);
   		out.flush();
    

    		
    }
    

   /**
    * Reports a login as {"ETLog":{"login":{...}}}, holding username, yourIP and yourCNAME
    * (JSON-escaped), edAccessScope and result. result is the negation of
    * session.isExpire(userName), written as the quoted string "true" or "false". Only the exact
    * name guest gets demoscope; every other name gets dbscope. userName must not be null, since
    * equals is called on it.
    */
   public void send_dologinof(DoLogin dlogin, PrintWriter out, HeaderResponse hresponse, HeaderReader hreader){
    	StringBuffer sbt = new StringBuffer("{\"ETLog\":{");
    	Session session = serverSetting.SESSION;
 		String userName = dlogin.getUsername();
 		String yourip = dlogin.getClientAddress();
 		String cnameip = dlogin.getClientCanonical();
 		boolean loginstate = session.isExpire(userName);
 		loginstate = !loginstate;
 		String accessScope = new String();
 		if(userName.equals("guest")){
 			accessScope = "demoscope";
 		}else accessScope = "dbscope";
 		
 		
    	sbt.append("\"login\":{\"username\":\"").append(escapeJson(userName))
 		   .append("\",\"yourIP\":\"").append(escapeJson(yourip))
 		   .append("\",\"yourCNAME\":\"").append(escapeJson(cnameip))	 		    
 		   .append("\",\"edAccessScope\":\"").append(accessScope)
 		   .append("\",\"result\":\"").append(loginstate)
 		   .append("\"}");
 		
    	sbt.append("}}");     			
 		
 		

    	hresponse.setStatusCode(hreader.getHttpVersion()+" 200 OK");
    	hresponse.setHeaderVal(HeaderResponse.AcceptRanges, "bytes");
    	hresponse.setHeaderVal(HeaderResponse.ContentType, "text/html");
    	// Content-Length counts sbt only; the \r\n printed after it falls outside that count.
    	hresponse.setHeaderVal(HeaderResponse.ContentLength, new String(sbt.length()+""));

    	hresponse.write();    		
    	out.print(sbt.toString()+"\r\n");
    	out.flush();

   }
   
   /**
    * Builds the same JSON layout as send_dologinof, under a logout key and without username or
    * access scope; result is again the negation of session.isExpire for that user.
    */
   public void send_dologoutof(DoLogout dlogout, PrintWriter out, HeaderResponse hresponse, HeaderReader hreader){
	StringBuffer sbt = new StringBuffer("{\"ETLog\":{");
		Session session = serverSetting.SESSION;
		String userName = dlogout.getUsername();
		String yourip = dlogout.getClientAddress();
		String cnameip = dlogout.getClientCanonical();
		boolean loginstate = session.isExpire(userName);
		loginstate = !loginstate;

		
	sbt.append("\"logout\":{")
		   .append("\"yourIP\":\"").append(escapeJson(yourip))
		   .append("\",\"yourCNAME\":\"").append(escapeJson(cnameip))	 		    
		   .append("\",\"result\":\"").append(loginstate)
		   .append("\"}");
		
	sbt.append("}}");     			
		
		

	hresponse.setStatusCode(hreader.getHttpVersion()+" 200 OK");
	hresponse.setHeaderVal(HeaderResponse.AcceptRanges, "bytes");
	hresponse.setHeaderVal(HeaderResponse.ContentType, "text/html");
	hresponse.setHeaderVal(HeaderResponse.ContentLength, new String(sbt.length()+""));

	hresponse.write();    		
	out.print(sbt.toString()+"\r\n");
	out.flush();

}
   

   	/**
   	 * Writes a 301 response that points at bindaddr in both the Location header and the page link,
   	 * and appends the status line and target to Response_mes.
   	 */
   	public void SendMoveLocation(PrintWriter out, String vail_status, String bindaddr){

	    String doc_error="<html><head><title>301 Moved Permanently</title></head>"+
		    "<body><h1>Moved Permanently</h1>"+
		    "<p>The document has moved <a href="+bindaddr+">here</a>"+
		    ".</p><hr></body></html>";

	    out.println(vail_status+" 301 Moved Permanently");
	    out.println("Content-Length: "+doc_error.length());
	    // \n\r plus println's separator end the header block before the page is printed.
	    out.println("Location: "+bindaddr+"\n\r");
	    out.println(doc_error);
	    Response_mes=Response_mes+vail_status+" 301 Moved Permanently"+"\n"+bindaddr+"\n";
	    out.write(13);out.write(10);out.write(0);
	    out.flush();
   	}

    
  /**
   * Finds the first pair that splits into exactly instruction and a value and sets it as the
   * instruction, then passes every other two-part pair to setOpt. Example:
   * instruction=read&lines=10&x sets instruction read and option lines=10, and skips x. Pairs such
   * as a=b=c or instruction= do not split into two parts and are ignored; with no valid
   * instruction, objeog comes back unchanged.
   */
  @Override
  public EmbeddedLog embeddedLogOptionAnalysis(EmbeddedLog objeog, String queryString){		  
		String op[] = queryString.split("\\&");
		// -2 means no instruction was found; any found index is zero or above.
		int count=-2;
		for(int i=0;i<op.length;i++){
			String split[]=op[i].split("=");
			if(split[0].equals("instruction")&&split.length==2){
				count=i;break;
			}
		}
		if(count<0) return objeog;
		objeog.setInstruction((op[count].split("="))[1]);
		
		
		for(int i=0;i<op.length;i++){
			if(i==count) continue;
			String split[]= op[i].split("=");
			if(split.length==2)
				objeog.setOpt(split[0], split[1]);			
		}

		
		return objeog;
  }
  
  public String paramParser(){
	  return " ";
  }

  /**
   * Replaces the five HTML-special characters with entities, e.g. a<b becomes a&lt;b; null gives
   * null.
   */
  private static String escapeHtml(String s){
	  if(s == null) return null;
	  StringBuilder sb = new StringBuilder(s.length());
	  for(int i=0;i<s.length();i++){
		  char c = s.charAt(i);
		  switch(c){
		  case '&': sb.append("&amp;"); break;
		  case '<': sb.append("&lt;"); break;
		  case '>': sb.append("&gt;"); break;
		  case '"': sb.append("&quot;"); break;
		  case '\'': sb.append("&#39;"); break;
		  default: sb.append(c);
		  }
	  }
	  return sb.toString();
  }

  private static String escapeJson(String s){
	  if(s == null) return null;
	  StringBuilder sb = new StringBuilder(s.length());
	  for(int i=0;i<s.length();i++){
		  char c = s.charAt(i);
		  if(c == '"' || c == '\\'){
			  sb.append('\\').append(c);
		  }else if(c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\''){
			  sb.append(String.format("\\u%04x", (int)c));
		  }else{
			  sb.append(c);
		  }
	  }
	  return sb.toString();
  }
  
  /**
   * Compresses the raw bytes of rawname into destination in 4096-byte reads and returns true only
   * when the copy finishes without an exception. Failures are printed, not thrown, and since the
   * destination is created first it can stay on disk, empty or partial, when false is returned.
   */
  public boolean doGZIP(String rawname, String destination){
	  boolean doOK = false;
	  
	  BufferedWriter writer = null;
	  
      try {
            GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(destination)));
            
            
           
            // Nothing is written through writer, but closing it in finally closes the
            // GZIPOutputStream beneath it, which writes the gzip trailer and closes the file;
            // without that close the output is incomplete.
            writer = new BufferedWriter(   new OutputStreamWriter(out, "UTF-8"));
        	File rawFile = new File(rawname);
    		FileInputStream fins = new FileInputStream(rawFile);
    		DataInputStream dis = new DataInputStream(fins);
    		
    		DataOutputStream dos = new DataOutputStream(out); 
    		
     		byte[] buff = new byte[4096];
    		int read=-1;
     		
    		// read() returns -1 at end of file, so the loop ends through the break; it returns 0
    		// only for an empty buffer.
    		while(0!=read){
    			read = dis.read(buff); 
    			if(read<0)break;
    			dos.write(buff,0,read); 
    		}
    		dos.flush();
      		fins.close();
      		doOK = true;
      }
        catch(Exception ex) {
    	  ex.printStackTrace();
    	  doOK =false;
    	}
        finally {
      
          if(writer != null){
           
            try {
                writer.close();
            }
            catch(IOException iex) { iex.printStackTrace(); }
          }
        }
	  return doOK;
  }
  
  /**
   * Prints every file below path depth-first and skips directories named .git. path must name a
   * readable directory: otherwise listFiles() returns null and the loop throws
   * NullPointerException.
   */
  public static void listAllFile(String path){
	  File directory = new File(path);
	  File[] allFile = directory.listFiles();
	  for(int j = 0;j<allFile.length;j++){
		  File file = allFile[j];
			if(allFile[j].isFile()){
				System.out.println(file);
			}else if(allFile[j].isDirectory()){
				String name = file.getName();
				if(!name.equals(".git")){
					listAllFile(file.getAbsolutePath());	
				}
									
				}
	 		}
	  }
	
  /**
   * Writes a gzip copy of every file under the document root to its matching cache path, and
   * overwrites copies that already exist, since zipAllFile calls doGZIP without an exists() check.
   */
  public void doZipAll(){
	  zipAllFile(serverSetting.Get_Root_Path());
  }
  private void zipAllFile(String path){
	  File directory = new File(path);
	  File[] allFile = directory.listFiles();
	  for(int j = 0;j<allFile.length;j++){
		  File file = allFile[j];
			if(allFile[j].isFile()){
				if(!file.isDirectory()){
					System.out.println("Zipping: "+file.toString());
					String dataname = file.toString();
					String gzname = serverSetting.getCachedPath()+file.getAbsolutePath().replace(serverSetting.Get_Root_Path(), "").trim();
					new File(gzname).getParentFile().mkdirs();
					doGZIP(dataname, gzname);
				}
				
			}else if(allFile[j].isDirectory() ){
				String name = file.getName();
				// The cache exclusion compares a bare directory name with the whole
				// getCachedPath() string, so it matches only when that setting is a single name.
				if(!name.equals(".git")
				 &&(!name.equals(serverSetting.getCachedPath()))
				){
					zipAllFile(file.getAbsolutePath());	
				}
									
				}
	 		}
	  }
  
  /**
   * Calls each public method whose name starts with get, as declared on the runtime class of the
   * OS MXBean, and records its result as a string; a call that throws, such as one that needs
   * arguments, records a single space. The result is a fragment, "systemLoad":{...}, with no outer
   * braces, for embedding in a larger JSON object.
   */
  public String getSystemLoad(){
	  String json="\"systemLoad\":{";
	  String val=null;
	  
	  OperatingSystemMXBean operationg = ManagementFactory.getOperatingSystemMXBean();
	  Class cl = operationg.getClass();
	  Method[] mthd = cl.getDeclaredMethods();
	  for(Method m : mthd){
		  m.trySetAccessible();
		  if(m.getName().startsWith("get") && Modifier.isPublic(m.getModifiers()) ){
			  try {
				val = String.valueOf(m.invoke(operationg));
			} catch (Exception e) {
				val=" ";
			}
			  json+="\""+m.getName()+"\":\""+val+"\",";
		  	}
		  }
	  
	  // Removes the trailing comma; when no getter was found it removes the { instead, giving
	  // "systemLoad":}.
	  json = json.substring(0,json.length()-1);
	  json += "}";
	  return json;
  }
  
  /**
   * Takes the same readings as getSystemLoad and writes one empty element per getter, named after
   * the method, with the value in a value attribute; with no getters the result is
   * <systemLoad></systemLoad>.
   */
  public String getSystemLoadXml(){
	  String xjson="<systemLoad>";
	  String val=null;
	  
	  OperatingSystemMXBean operationg = ManagementFactory.getOperatingSystemMXBean();
	  Class cl = operationg.getClass();
	  Method[] mthd = cl.getDeclaredMethods();
	  for(Method m : mthd){
		  m.trySetAccessible();
		  if(m.getName().startsWith("get") && Modifier.isPublic(m.getModifiers()) ){
			  try {
				val = String.valueOf(m.invoke(operationg));
			} catch (Exception e) {
				val=" ";
			}
			  xjson+="<"+m.getName()+" value"+"=\""+val+"\" />";
		  	}
		  }
	  
	  xjson += "</systemLoad>";
	  return xjson;
  }
  
  /**
   * Prints the system-load fragment for a default ServerSetting.
   */
  public static void main(String[] g){
	  SendData aa = new SendData(new ServerSetting());
	  System.out.println(aa.getSystemLoad());
  }
}
