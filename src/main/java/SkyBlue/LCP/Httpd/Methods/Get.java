/*
 * Serves one HTTP GET request on an accepted socket, with headers read from a reader and replies
 * written through a PrintWriter or raw socket streams. The caller supplies the writer with
 * setDataCommunication, then calls headerAnalysis, pathNameAnalysis (or fileNameCheck), and
 * finally Response; later steps rely on the header reader, origin and file_name set by earlier
 * ones. Response serves a static file under the root path, echoes request headers for two special
 * names, forwards requests that carry a query to a deployment server, or hands embedded-log
 * requests to ETLog. All steps append debug text to Response_mes, which getDebugMes returns only
 * in debug mode.
 */
package SkyBlue.LCP.Httpd.Methods;

import SkyBlue.LCP.EDLoggingControl.ED_conn;
import SkyBlue.LCP.EDLoggingControl.ED_database;
import SkyBlue.LCP.Httpd.core.HttpRecieveRequestHandler;
import SkyBlue.LCP.Httpd.core.ServerSetting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Response_mes is assigned here but declared in SendData; every step appends its debug text to it.
 */
public class Get extends SendData implements Methods {

    private Socket incoming;              // ソケットオブジェクト
    /**
     * Status-line version for every reply; setHttpVersion may change it, and headerAnalysis uses
     * it to decide whether a Host header is required.
     */
    private String http_response = "HTTP/1.1";        // HTTPのバ-ジョン
    private boolean isDebug = false;
    /**
     * Tokens of the request line; index 1 is read as the request URI and index 2 as the protocol
     * version token.
     */
    private Vector <String> methodLine;
    protected HeaderReader headerReader;
    protected PrintWriter out;                  // 出力ストリ-ムへの部品
    protected ED_database ED_DB;

    /**
     * Becomes true after a keep-alive reply; later Response calls then skip re-reading the
     * Connection header and keep the socket open.
     */
    public boolean isKeepAliveProcess = false;
    private boolean isUpgradedProtocol = false;

    /**
     * A single space means there is no query string; Response tests for exactly " " to choose the
     * static-file path.
     */
    private String params = " ";                 //URI(ファイル名,パラメーター)をファイル名だけにしたものがfile_name, params(パラメーター)

    private ED_conn logging;

    protected String file_name; 
    protected ServerSetting serverSetting;
    BufferedReader in;

    /**
     * Value of the Orig_URL header as set by headerAnalysis; " " means absent, and it is passed to
     * IsCorrectPath and controls the CORS headers.
     */
    private String origin;

    /**
     * Set to true once the request path matches the authentication table.
     */
    private boolean needAuth = false;
    protected HttpRecieveRequestHandler httpRecReqHandler;

    /**
     * *************************************************************************** GETクラスのコンストラクタ
     *
     * @param httpRecReqHandler
     * @param methodLine リクエストヘッダの内容となるstringリスト
     * @param in
     * @param incoming ソケットオブジェクト
     * @param serverSetting
     * @param logging ロギングのために使用するConnection(セッション)オブジェクト
     * @param ed_db ロギの際に使用するためのデータベースオブジェクト
     *******************************************************************************
     */
    public Get(HttpRecieveRequestHandler httpRecReqHandler, Vector <String> methodLine, BufferedReader in, Socket incoming, ServerSetting serverSetting,  ED_conn logging, ED_database ed_db) {
        // The three constructors differ only in whether the logging connection and database are
        // given; any that are omitted stay null and are passed on as null to ProtocolUpgrader and
        // ETLog.
        super(serverSetting);
        Response_mes = "";
        this.methodLine = methodLine;
        params = " ";
        this.in = in;
        this.incoming = incoming;
        this.serverSetting = serverSetting;
        this.ED_DB = ed_db;
        this.logging = logging;
        this.httpRecReqHandler = httpRecReqHandler;
    }

    public Get(HttpRecieveRequestHandler httpRecReqHandler,Vector <String> methodLine, BufferedReader in, Socket incoming, ServerSetting serverSetting) {
        super(serverSetting);
        Response_mes = "";
        this.methodLine = methodLine;
        params = " ";
        this.in = in;
        this.incoming = incoming;
        this.serverSetting = serverSetting;
        this.httpRecReqHandler = httpRecReqHandler;
    }
    
    public Get(HttpRecieveRequestHandler httpRecReqHandler,Vector <String> methodLine, BufferedReader in, Socket incoming, ServerSetting serverSetting, ED_conn logging) {
        super(serverSetting);
        Response_mes = "";
        this.methodLine = methodLine;
        params = " ";
        this.in = in;
        this.incoming = incoming;
        this.serverSetting = serverSetting;
        this.logging = logging;
        this.httpRecReqHandler = httpRecReqHandler;
    }

    public void setHttpVersion(String http_response) {
        // Only these three exact strings are accepted; any other value, including lowercase, is
        // ignored and leaves the default "HTTP/1.1".
        if (http_response.equals("HTTP/1.0") || http_response.equals("HTTP/1.1") || http_response.equals("HTTP/2.0")) this.http_response = http_response;
    }
    
    /**
     * Must be called before headerAnalysis or pathNameAnalysis, because both may close out on
     * rejection, and Response writes every reply through it.
     */
    public void setDataCommunication(PrintWriter out) {
        this.out = out;
    }

    /**
     * *******************************************************************************
     * リクエストヘッダを取得して解析する
     *
     ******************************************************************************** @return : リードが終了した場合はtrue, それ以外はfalse
     */
    @Override
    public boolean headerAnalysis() {
        // Reading the headers consumes them from the shared reader, so a second HeaderReader on
        // the same stream would not see them again.
        this.headerReader = new HeaderReader(this.in);
        this.headerReader.setDebug(serverSetting.Get_Show_Mes());

        this.headerReader.read();

        Response_mes = Response_mes + headerReader.getDebugMes();

        // HTTP/1.1以降でHostヘッダが無いリクエストは接続を閉じる
        if ((http_response.toUpperCase().equals("HTTP/1.1") || http_response.toUpperCase().equals("HTTP/2.0")) && headerReader.getHeaderVal(HeaderReader.Host).equals(" ")) {
            try {
                out.close();
                this.incoming.close();
            }
            catch(Exception e) {
                System.out.println("GET class of headerAnalysis: " + e);
            }
            return false;
        }
        else {
            origin = headerReader.getHeaderVal(HeaderReader.Orig_URL);
        }

        // Any Upgrade header hands the streams to ProtocolUpgrader; its result is stored for
        // isUpgradedProtocol, and true is still returned so the caller decides whether to go on.
        if(headerReader.getHeaderVal(HeaderReader.Upgrade).equals(" ") == false) {
            isUpgradedProtocol = new ProtocolUpgrader(this, methodLine, in, out, incoming, serverSetting, logging, ED_DB).doUpgrade();
            if(isUpgradedProtocol) System.out.println("Upgraded protocol processing -> END");
        }

        return true;
    }
    
    public HeaderReader getReqHeader() {
        // Lazily runs headerAnalysis, which reads from the input stream and may close the
        // connection, so calling this first has the same side effects.
        if(headerReader == null) {
            this.headerAnalysis();
        }
        return headerReader;
    }


    /**
     * ************************************************************ methodLineのURIに関して分析し, リクエストメソッドの実処理へ
     *
     ************************************************************* @return : 分析に成功した場合はtrue， URIの書式等が異常な場合はデータの破棄用に処理したのち，falseを返す
     */
    public boolean pathNameAnalysis() {

        // Default when the request URI is missing or exactly "/": the configured index file, for
        // example "/index.html".
        this.file_name = "/" + serverSetting.Get_Index_File();

        if (methodLine.size() > 1 && !methodLine.elementAt(1).equals("/")) {
            // A trailing slash is dropped, so "/docs/" becomes "/docs"; the result is then
            // percent-decoded.
            file_name = this.path_normalization(methodLine.elementAt(1));
            Response_mes += " request file: " + file_name + "\n";
        }
        file_name = x_www_form_url_codec(file_name, (byte) 1);

        Response_mes += "\n\n########### Debug before Auth ###########\n";
        AuthTableList authTBL = serverSetting.getAuthTBL();
        // The auth check uses the raw decoded URI rather than file_name, so "/docs/" is looked up
        // as its directory "/docs".
        String requestPath = x_www_form_url_codec(methodLine.elementAt(1), (byte) 1);
        String pathExceptFileName = getPathExceptFileName(requestPath);
        if (authTBL.isAuthPath(pathExceptFileName, requestPath)) {
            Response_mes += "Athor!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! \n";
            needAuth = true;
            String clientAddress = (this.incoming.getInetAddress().toString().replace("/", " ")).trim();
            AuthDatabase browserAccessAuthDB = serverSetting.getBrowserAccessAuthDB();
            // the credentials are checked on every request: an address may be shared by several users
            boolean doAuth = false;
            int authCount = 0;
            try {
                // Authentication gets raw socket streams and the parsed headers so it can read the
                // credentials and write its own challenge or reply.
                Authentication authentication = new Authentication(serverSetting, pathExceptFileName, headerReader,
                        new DataOutputStream(new BufferedOutputStream(incoming.getOutputStream())),
                        new DataInputStream(new BufferedInputStream(incoming.getInputStream())));
                authentication.setDebug(true);
                doAuth = authentication.doAuth();
                if (doAuth) {
                    // Only a successful check records the address; a failed or
                    // IOException-interrupted check leaves doAuth false and the request is
                    // rejected below.
                    browserAccessAuthDB.insert(clientAddress);
                    browserAccessAuthDB.setAuth(clientAddress, doAuth);
                }
                Response_mes += authentication.getDebugMes();
            } catch (IOException e) {
                System.out.println("Get class of pathNameAnalysis:");
                e.printStackTrace();
            }
            // On failure only out is closed; no further reply is written here, and false tells the
            // caller to stop.
            if (!doAuth) {
                out.close();
                Response_mes += "Athor!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!MEMO \n";
                return false;
            }
        }

        // IsCorrectPath returns "" for any path with a "." or ".." segment; such requests get a
        // not-found reply and the writer is closed.
        if((file_name = IsCorrectPath(file_name, origin)).equals("")) {    // Fileが許容範囲外(security対策)ならその応答

            send_file_not_found(out, http_response);
            out.close();
            Response_mes += "Automatic broken pipe for Security Protection.\n";
            Response_mes += "----------------------------------------\n";
            return false;

        }else Response_mes += "IsCorrectPath External:" + file_name + "\n";

        return true;
    }
    
    /**
     * Same path check as the end of pathNameAnalysis, for callers that set file_name without the
     * auth step.
     */
    public boolean fileNameCheck() {
        
        if ((file_name = IsCorrectPath(file_name, origin)).equals("")) {    // Fileが許容範囲外(security対策)ならその応答

            send_file_not_found(out, http_response);
            out.close();
            Response_mes += "Automatic broken pipe for Security Protect.\n";
            Response_mes += "----------------------------------------\n";
            return false;

        } else {
            Response_mes += "IsCorrectPath External:" + file_name + "\n";
        }
        return true;
    }
    
    /**
     * Returns the directory part of a path. Trace for "/docs/a.html": the split gives ["", "docs",
     * "a.html"], the last segment contains a dot so it counts as a file, and the loop joins the
     * non-empty leading parts into "/docs". For "/docs/" the trailing slash is removed, "docs" has
     * no dot, and "/docs" is returned. Paths of length 0 or 1 are returned unchanged.
     */
    private String getPathExceptFileName(String path) {
        if (path.length() > 1) {
            String result = "";
            int i = 0;
            if (path.charAt(path.length() - 1) == '/') {
                path = path.substring(0, path.length() - 1);
            }
            if (path.charAt(0) != '/') {
                // A leading slash is added so the split always starts with an empty element, which
                // the join loop skips.
                path = new String("/" + path);
            }
            String pathEles[] = path.split("/");
            i += pathEles.length;
            // Any last segment that contains a dot is taken as a file name, whatever the
            // extension.
            String fileSplit[] = pathEles[pathEles.length - 1].split("\\.");
            if (fileSplit.length == 0 || fileSplit.length == 1) {
                //ディレクトリ
                return path;
            } else {
                //ファイル名有り
                i--;
                for (int j = 0; j < i; ++j) {
                    if (pathEles[j].equals("") == false) {
                        result += "/" + pathEles[j];
                    }
                }
            }
            return result;
        }
        return path;
    }

    /**
     * ******************************************************************** リクエストメソッド「GET」に対するレスポンスの実行
     *
     *******************************************************************
     */
    @Override
    public boolean Response() {

        MIME mime = new MIME();//MIMEオブジェクト
        HeaderResponse response = new HeaderResponse(out);    //レスポンスヘッダオブジェクトの扱いをわかりやすくするためにHeaderResponse -> response
        boolean isKeepAlive = false;
        
        // The Connection header is checked only on the first request; during a keep-alive sequence
        // isKeepAlive stays false and isKeepAliveProcess keeps the connection open instead.
        if(isKeepAliveProcess == false) {
            isKeepAlive = headerReader.getHeaderVal(HeaderReader.Connection).toUpperCase().equals("KEEP-ALIVE");
        }
        // These limits appear in the Keep-Alive header and set the handler's request cap; with a
        // one-second socket timeout, an idle client makes the next read fail after about a second.
        final int connectMax = 98;
        final int connectTimeOutSec = 1;
        if(isKeepAlive) {
            response.setHeaderVal(HeaderResponse.Connection, "keep-alive");
            try {
                incoming.setSoTimeout(connectTimeOutSec*1000);
                incoming.setKeepAlive(true);
            } catch (SocketException ex) {
                System.out.println("Get class of Response: ");
                ex.printStackTrace();
            }
            response.setHeaderVal(HeaderResponse.KeepAlive, "timeout=" + connectTimeOutSec + ", max=" + connectMax);
            response.setHeaderVal(HeaderResponse.Dates, "" + getServerDate());
            response.setHeaderVal(HeaderResponse.CacheControl, "max-age=120, must-revalidate");
        }
        String[] uriOpt;
        EmbeddedLog embeddedLogOBJ = new EmbeddedLog();        //現在扱っている@ETLogに関する処理によるログの操作を制御するオブジェクト(初期化)
        // For "/a.html?x=1" the split gives ["/a.html", "x=1"]; only two or three parts count as a
        // query, and the second part becomes params and is checked for embedded-log options.
        uriOpt = file_name.split("\\?");
        if (uriOpt.length == 2 || uriOpt.length == 3) {        //URIに"?"が存在
            params = uriOpt[1];
            file_name = uriOpt[0];

            embeddedLogOBJ = embeddedLogOptionAnalysis(embeddedLogOBJ, uriOpt[1]);
        } else if (uriOpt.length == 1) {
            Response_mes += "URI_OPT = 1 " + uriOpt[0] + "\n";
        } else if (uriOpt.length == 0) {
            Response_mes += "URI_OPT = 0 \n";
            send_file_not_found(out, http_response);
            Response_mes += "    File not found!\n";

            if (serverSetting.Get_Show_Mes() == true) {
                System.out.println(Response_mes);

            }
            out.close();
            return false;
        }
        Response_mes += "embeddedlogOBJ.IsEnable()=" + embeddedLogOBJ.IsEnable() + "\n";
        // Three routes follow: no embedded-log option and no query serves a file, a query without
        // an embedded-log option goes to the deployment branch, and an embedded-log option goes to
        // ETLog at the end.
        if (!embeddedLogOBJ.IsEnable()) {
            if (this.params.equalsIgnoreCase(" ")) {
                boolean isPASS = false;
                int rtn = 0;
                boolean isLocation = false;
                String dec = "";
                // add_homepage returns "path|flag"; a flag of "true" means a redirect to that path
                // has already been sent.
                String[] rtnSrc = this.add_homepage(this.out, http_response, this.file_name).split("\\|");
                isLocation = rtnSrc[1].equals("true");
                if(isLocation) this.SendMoveLocation(this.out, http_response, rtnSrc[0]);
                this.file_name = rtnSrc[0].replace(headerReader.getHeaderVal(HeaderReader.Host), " ").replace("http://", " ").replace("https://", " ").trim();
                Response_mes += "\nOHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHH: " + file_name + "\n";
                // file_name starts with "/", so it is joined straight onto the configured root
                // path.
                String Src = serverSetting.Get_Root_Path() + file_name;
                File f = new File(Src.trim());

                Response_mes += "\nDEBUG_MESSAGE:" + Src.trim() + "\n f.exists():" + f.exists() + "   f.isFile:" + f.isFile() + " flag:" + isPASS + " isLocation:" + isLocation + "\n";
                long bytes = 0;
                // After a redirect no file body is sent, even if the file exists.
                if ((f.isFile() || f.exists()) && !isLocation) {
                    try {
                        FileInputStream inS = new FileInputStream(f);

                        // available() on a new file stream is taken as the file length and sent as
                        // Content-Length unless gzip replaces it.
                        long len = inS.available();
                        String Extension[] = file_name.split("\\.");
                        int hostLen = 0;
                        // The extension is the text after the last dot, lowercased, so
                        // "/x/a.min.JS" gives "js"; with no dot the whole name is used.
                        int ex = Extension.length - 1;
                        String optURL = " ";
                        String location = " ";
                        int loc = 0;
                        location = headerReader.getHeaderVal(HeaderReader.Referer);
                        if(location.equals(" ") == false) {
                            location = "Location: " + location;
                            loc = 1;
                        }
                        String Ex = Extension[ex].toLowerCase();

                        // Files ending in "jss" are never read; the client gets a 301 with an
                        // empty body pointing to a fixed external script URL.
                        if (Ex.equals("jss")) {
                            response.setStatusCode(http_response + " 301 Moved Permanently");
                            optURL = "/log.js";
                            optURL = "http://logserver.example" + optURL;
                            response.setHeaderVal(HeaderResponse.Location, optURL);
                            response.setHeaderVal(HeaderResponse.ContentLength, "0");
                            response.setHeaderVal(HeaderResponse.CacheControl, "no-cache");
                            response.write();
                            Response_mes += "File: " + file_name + "\n";
                        } else {
                            response.setStatusCode(http_response + " 200 OK");
                            // When an Orig_URL header is present and the file is not htm or html,
                            // Allow and, below, the CORS headers are added.
                            if(!origin.equals(" ") && !Ex.equals("htm") && !Ex.equals("html")) {
                                response.setHeaderVal(HeaderResponse.Allow, "GET");
                            }
                            String accEnc = headerReader.getHeaderVal(HeaderReader.Accept_Encoding);
                            boolean enzip = false;
                            // Any Accept-Encoding containing "gzip" switches on compression; doZip
                            // returns the compressed length, which then becomes Content-Length.
                            if( accEnc.equals(" ") == false && accEnc.matches(".*gzip.*")) {
                                response.setHeaderVal(HeaderResponse.ContentEncoding, "gzip");
                                response.setHeaderVal(HeaderResponse.Vary, "Accept-Encoding");
                                len = doZip(f, new DataInputStream(new BufferedInputStream(inS)), inS);
                                enzip = true;
                            }
                            // Takes the client's Cache-Control max-age and reuses it for
                            // keep-alive replies. "no-cache, max-age=300" gives "300"; max-age=0
                            // falls back to 120, as does a header without max-age.
                            String allC = headerReader.getHeaderVal(HeaderReader.Cache_Control);
                            String tmpStr = "120";
                            if(allC.equals(" ") == false) {
                                String allCtmp[] = allC.split(",");
                                for(int c = 0; c < allCtmp.length; c++) {
                                    if(allCtmp[c].matches(".*max-age=.*")) {
                                        tmpStr = allCtmp[c].split("=")[1];
                                        if(tmpStr.equals("0")) tmpStr = "120";
                                    }
                                }
                            }
                            
                            response.setHeaderVal(HeaderResponse.AcceptRanges, "bytes");
                            response.setHeaderVal(HeaderResponse.ContentLength, "" + len);
                            // no-cache is the default and is replaced by the max-age value only on
                            // keep-alive replies.
                            response.setHeaderVal(HeaderResponse.CacheControl, "no-cache");
                            if(isKeepAlive||isKeepAliveProcess) {
                                response.setHeaderVal(HeaderResponse.Connection, "keep-alive");
                                response.setHeaderVal(HeaderResponse.KeepAlive, "timeout=" + connectTimeOutSec + ", max=" + connectMax);
                                response.setHeaderVal(HeaderResponse.Dates, "" + getServerDate());
                                response.setHeaderVal(HeaderResponse.CacheControl, "max-age=" + tmpStr + ", must-revalidate");
                            }
                            else {
                                response.setHeaderVal(HeaderResponse.Connection, "close");
                            }
                            if(!origin.equals(" ") && !Ex.equals("htm") && !Ex.equals("html")) {
                                response.setHeaderVal(HeaderResponse.AccessControlAllowOrigin, "*");
                                response.setHeaderVal(HeaderResponse.AccessControlAllowCredentials, "false");
                            }
                            response.setHeaderVal(HeaderResponse.ContentType, mime.getMIMEType(Ex));
                            // The headers must be written through out before the body, which goes
                            // over a separate raw stream on the same socket.
                            response.write();
                            
                            // The body is copied in 4096-byte blocks; enzip tells the sender to
                            // compress, and the memcache setting comes from the server
                            // configuration.
                            send_data_by_Binary(f, new DataInputStream(new BufferedInputStream(inS)), 
                                    new DataOutputStream(new BufferedOutputStream(this.incoming.getOutputStream())), 
                                    inS, this.out, 
                                    enzip, 
                                    serverSetting.isFileMemcached(), 4096);
                            if (serverSetting.isKVSEnable()) {
                                // When the key-value store is enabled, the served path is stored
                                // as both key and value.
                                serverSetting.KVSSet(file_name, file_name);
                            }
                            Response_mes += "Origin: " + origin + "\n";
                            Response_mes += "File: " + file_name + "\n";
                        }
                        Response_mes += "File size: " + len + " Bytes" + "\n";
                    }
                    catch (SocketException e) {
                        System.out.println("Get class of Response2[SocketException]:" + e + "\n" +
                                incoming.isConnected() + " " + incoming.isBound() + " " + incoming.isInputShutdown() + " " + incoming.isOutputShutdown());

                        try {
                            incoming.close();
                        } catch (SocketException ex) {
                            System.out.println("Get class of Response2[SocketException:Try to create new connection]:" + ex);
                            ex.printStackTrace();
                        } catch (IOException ex) {
                            System.out.println("Get class of Response2[IOException:Try to create new connection]:" + ex);
                            ex.printStackTrace();
                        }
                        return false;
                    }
                    catch (IOException e) {
                        System.out.println("Get class of Response2[IOException]:" + e);
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                        System.out.println("Get class of Response2[Exception]:" + e);
                        e.printStackTrace();
                    }

                }else {

                    // For names with a dot, tmp[1] is the part after the first dot, so "/x.tce"
                    // selects the fixed test reply.
                    String[] tmp = file_name.split("\\.");    // リクエストしたファイルの種類をextentionsに分け取得
                    if(tmp.length > 1){
                        if (tmp[1].toUpperCase().equals("TCE")) {
                            System.out.println("TRACE" + "\n");
                            // This test reply is written by hand as plain lines: a content type, a
                            // fixed length of 54, a blank line, and a line of T characters
                            // followed by CR, LF and a NUL byte.
                            this.out.println("Content-type: text/html");
                            this.out.println("Content-Length: 54" + "\n");

                            this.out.println("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT");
                            this.out.write('\r');
                            this.out.write('\n');
                            this.out.write('\0');
                            this.out.flush();
                            Response_mes += "TRACE TYPE: TEST\n";
                        }else if (file_name.equalsIgnoreCase("/_getrequestheader.ins")) {
                            // The two .ins names echo the request headers back to the browser; the
                            // last argument picks HTML output over plain text.
                            this.send_requested_header(this.out, response, headerReader, false);
                            Response_mes += "    Special instruction (send the request feedback to browser.)\n";
                        }else if (file_name.equalsIgnoreCase("/_getrequestheaderhtml.ins")) {
                            this.send_requested_header(this.out, response, headerReader, true);
                            Response_mes += "    Special instruction (send the request feedback to browser.)\n";
                        }else {
                            send_file_not_found(this.out, http_response);
                            Response_mes += "    File not found!\n";
                        }
                    }else if(isLocation == false) {
                        send_file_not_found(this.out, http_response);
                        Response_mes += "    File not found!\n";
                    }else if(file_name.equalsIgnoreCase("/_getrequestheader.ins")) {
                        this.send_requested_header(this.out, response, headerReader, false);
                        Response_mes += "    Special instruction (send the request feedback to browser.)\n";
                    }else if(file_name.equalsIgnoreCase("/_getrequestheaderhtml.ins")) {
                        this.send_requested_header(this.out, response, headerReader, true);
                        Response_mes += "    Special instruction (send the request feedback to browser.)\n";
                    }
                }
                // Without keep-alive, and outside an existing keep-alive sequence, the writer and
                // socket are closed after every reply.
                if(isKeepAlive == false) {
                    if(isKeepAliveProcess == false) {
                        out.close();
                        try {
                            incoming.close();
                        }
                        catch(IOException e) {
                            System.out.println("Get class of Response3: ");
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // Keep-alive state is pushed back to the request handler so it goes on reading
                    // requests on this socket, up to the same cap advertised in the Keep-Alive
                    // header.
                    httpRecReqHandler.requestMax = connectMax;
                    isKeepAliveProcess = true;
                    httpRecReqHandler.isKeepAliveProcess = true;
                }

                return true;
            }
            // Parsed as (no "code" parameter and path not "/githuboauth") or deployment disabled;
            // either case gets a fixed JSON error with Content-Length set to its character count.
            if(new ParamParser(this.params).get("code").equals(" ") && !this.file_name.equalsIgnoreCase("/githuboauth") || !this.serverSetting.isEnableDeployment){
                System.out.println("Calling path: "+ this.file_name);
                System.out.println("Normally params: "+ this.params);
                String notFount = "{\"err\":\"Sorry! your request was not support on our system.\"}";
                response.setHeaderVal(HeaderResponse.AcceptRanges, "bytes");
                response.setHeaderVal(HeaderResponse.ContentLength, notFount.length() + "");
                response.write();
                this.out.print(notFount + NEWLINE);
                out.flush();
                out.close();
            }else {

                String optPath = "";

                System.out.println(this.file_name);
                // This local string hides the methodLine field, so the field is read through
                // this.methodLine, and index 2 supplies the protocol version.
                String methodLine = "";
                if(this.file_name.equals("/githuboauth"))
                    methodLine = "GET /login " + this.methodLine.elementAt(2) + "\r\n";
                else 
                    methodLine = "GET " + this.file_name + "?" + this.params.replace("\r", "%0D").replace("\n", "%0A") + " " + this.methodLine.elementAt(2) + "\r\n";
                // The rebuilt request line is followed by the client's headers and a blank line,
                // giving a complete request for the deployment server.
                String req = methodLine + this.headerReader.toString() + "\r\n";
                System.out.println();
                System.out.println(req);
                System.out.println();
                try {
                    // デプロイ先へリクエストを転送し, その応答をブラウザへ中継する
                    Socket socket = new Socket(this.serverSetting.DEPLOYERIP, this.serverSetting.DEPLOYERPORT);
                    DataOutputStream deployerSocketOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    DataInputStream deployerSocketIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    deployerSocketOut.write(req.getBytes());
                    deployerSocketOut.flush();

                    // The deployment server's reply is copied to the client in 1024-byte reads,
                    // flushing after each, until read returns -1 when that server ends its stream.
                    byte[] buf = new byte[1024];
                    // This local out hides the PrintWriter field and writes raw bytes to the
                    // client socket.
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(this.incoming.getOutputStream()));
                    int readLen;
                    do{
                        readLen = deployerSocketIn.read(buf, 0, buf.length);
                        if(readLen < 0) break;
                        out.write(buf,0,readLen);
                        out.flush();
                    }while(!socket.isClosed());

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // true is returned whether the forward worked or not; I/O errors are only printed.
            return true;
        }
        String logJS = "Content-type: text/css";
        int optionNumber = embeddedLogOBJ.getOptVector().size();
        // elementAt(0) assumes the embedded-log options hold at least one entry, which
        // createMethodLineForETLog also reads as the player ID.
        Response_mes += embeddedLogOBJ.getInstruction().trim().toUpperCase() + ", optNumber:" + optionNumber + " " + embeddedLogOBJ.getOptVector().elementAt(0).getValue().toLowerCase() + "\n";
        Vector <String> ETLogMethodLine = createMethodLineForETLog(embeddedLogOBJ);
        Response_mes += "\nETLog method line is [";
        for(int i = 0; i < ETLogMethodLine.size(); i++) {
            Response_mes += " " + ETLogMethodLine.elementAt(i);
        }
        Response_mes += "]\n\n";
        // ETLog gets the same streams, socket, logging connection and database, plus the parsed
        // headers, so it replies on this connection, and its result becomes this method's result.
        ETLog etLog = new ETLog(ETLogMethodLine, in, incoming, serverSetting, logging, ED_DB);
        etLog.setDataCommunication(out);
        etLog.setDebug(isDebug);
        etLog.passToETlog(headerReader, ETLogMethodLine);
        boolean pass = etLog.Response();
        Response_mes += etLog.getDebugMes();
        return pass;
    }

    /**
     * Turns one trailing slash into a space and trims it away, so "/docs/" becomes "/docs"; other
     * paths are returned unchanged.
     */
    private String path_normalization(String filename) {
        int length = filename.length();
        StringBuilder builder = new StringBuilder(filename);
        if (filename.charAt(length - 1) == '/') {
            builder.setCharAt(length - 1, ' ');
            filename = builder.toString().trim();
            return filename;
        }
        return filename;
    }
    
    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public String getDebugMes() {
        return isDebug == true ? Response_mes : "";
    }

    /**
     * Mode 1 decodes the listed percent escapes and mode 0 encodes them; any other mode returns
     * the input unchanged. Matching is case-sensitive, so "%2e" is not decoded. The pairs are
     * applied in table order, one after another: decoding "/my%20file.html" gives "/my file.html".
     */
    public String x_www_form_url_codec(String bin, byte mode) {
        String str = bin;
        String[][] cord_table =
        {
          {"%20", " "},
          {"%22", "\""},
          {"%25", "%"},
          {"%2D", "-"},
          {"%2E", "."},
          {"%3C", "<"},
          {"%3E", ">"},
          {"%5C", "\\"},
          {"%5E", "^"},
          {"%5F", "_"},
          {"%60", "`"},
          {"%7B", "\\{"},
          {"%7D", "\\}"},
          {"%7C", "|"},
          {"%7E", "~"},
          {"%5B", "["},
          {"%5D", "]"},
          {"%3B", ";"},
          {"%0A", "\n"},
          {"%0D", "\r"},
          {"%0D%0A", "\r\n"}
        };

        for (String[] iter : cord_table) {
            if (mode == 0) {
                str = str.replace(iter[1], iter[0]);
            }
            else if (mode == 1) {
                str = str.replace(iter[0], iter[1]);
            }
        }
        return str;
    }

    /**
     * Returns file_name when it passes, or "" to reject it; the second argument is the origin
     * value from headerAnalysis.
     */
    private String IsCorrectPath(String file_name, String host) {
        String errR = "";
        String result;
        if(file_name.toLowerCase().startsWith("https://") && file_name.toLowerCase().startsWith("http://") && file_name.toLowerCase().startsWith("www")) {
            String hostNameNPort[] = host.split(":");
            String urlPath = file_name.toLowerCase().replaceAll(hostNameNPort[0], "");
            if (hostNameNPort.length >= 2) urlPath = urlPath.replaceAll(hostNameNPort[1], "");
            String fileName[] = file_name.split("/");
            for (int i = 0; i < fileName.length; i++) if (fileName[i].equalsIgnoreCase(".") || fileName[i].equalsIgnoreCase("..")) return errR;
            Response_mes += "In URL Reference Case" + urlPath + "\n";
            result = urlPath;
        }
        else {
            // Each "/"-separated segment is checked, so "/a/../b" splits into "", "a", "..", "b"
            // and is rejected, while "/a..b" passes.
            String fileName[] = file_name.split("/");
            for(int i = 0; i < fileName.length; i++) if(fileName[i].equalsIgnoreCase(".") || fileName[i].equalsIgnoreCase("..")) return errR;
            Response_mes += "In Genaral Case :" + file_name + "\n";
            result = file_name;
        }
        return result;
    }

    /**
     * *******************************************************************
     *
     * @return isUpgradedProtocol
     */
    public boolean isUpgradedProtocol() {
        return isUpgradedProtocol;
    }

    /**
     * *******************************************************************
     * Setter for isUpgradedProtocol
     *******************************************************************
     */
    public void setUpgradedProtocol(boolean isUpgradedProtocol) {
        this.isUpgradedProtocol = isUpgradedProtocol;
    }

    /**
     * *******************************************************************
     * ETLogメソッドの処理のために必要な形式のリクエストヘッダに変換する
     ******************************************************************** @param embeddedLogOBJ
     * リクエストのヘッダに記されたETLogに関する命令を操作するためのオブジェクト
     *
     * @return リクエストメソッドとしてETLogのみを記述して, あとはURIの拡張してあることが前提の形式で返す
     */
    protected Vector <String> createMethodLineForETLog(EmbeddedLog embeddedLogOBJ) {
        // The URI is built as player ID, then instruction, then the remaining options. Options
        // [p1, a, b] with instruction "get" give "/p1/get/a/b"; a player ID of "null" in any case
        // is dropped, giving "/get/a/b".
        Vector <String> ETLogMethodLine = new Vector <String>();
        String playerID = embeddedLogOBJ.getOptVector().elementAt(0).getValue();
        String inst = embeddedLogOBJ.getInstruction().trim();
        String optionURL = "";
        for (int i = 1; i < embeddedLogOBJ.getOptVector().size(); i++) {
            optionURL += "/" + embeddedLogOBJ.getOptVector().elementAt(i).getValue();
        }
        playerID = playerID.toUpperCase().equals("NULL") ? "" : "/" + playerID;
        String URI = playerID + "/" + inst + optionURL;
        // The vector follows the method-line layout ETLog reads: method name, URI, protocol
        // version.
        ETLogMethodLine.addElement("ETLog");
        ETLogMethodLine.addElement(URI);
        ETLogMethodLine.addElement(http_response);
        return ETLogMethodLine;
    }
    /**
     * Lets a caller supply headers that were already read; getReqHeader then returns them without
     * reading the stream again.
     */
    public void setHeaderReader(HeaderReader headerReader) {
        this.headerReader = headerReader;
    }

    public static void main(String[] args) {
    }

}
