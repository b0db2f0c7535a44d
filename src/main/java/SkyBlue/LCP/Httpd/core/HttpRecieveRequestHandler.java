/*
 * Serves one accepted client socket on its own thread. It reads the request line and turns the
 * first word into a method code. It then hands the reader, writer and socket to a per-method
 * handler (Get, Post, Options, ETLog), calling that handler's steps in a fixed order; any failing
 * step closes the socket and ends the thread. Alongside, it grows two text buffers. One is a debug
 * transcript, printed when the setting's show-messages flag is on. The other is an access-log
 * entry, queued on the setting's logger when access logging is on. The loop stops once the socket
 * is closed, keep-alive is off, requestMax is reached or a minute from construction has passed.
 * The private helpers send redirect and 404 pages, copy files by bytes or lines, and parse option
 * strings into an EmbeddedLog.
 */
package SkyBlue.LCP.Httpd.core;

import SkyBlue.LCP.EDLoggingControl.ED_conn;
import SkyBlue.LCP.EDLoggingControl.ED_database;
import SkyBlue.LCP.Httpd.Methods.ETLog;
import SkyBlue.LCP.Httpd.Methods.EmbeddedLog;
import SkyBlue.LCP.Httpd.Methods.Get;
import SkyBlue.LCP.Httpd.Methods.HeaderReader;
import SkyBlue.LCP.Httpd.Methods.HeaderResponse;
import SkyBlue.LCP.Httpd.Methods.MIME;
import SkyBlue.LCP.Httpd.Methods.Options;
import SkyBlue.LCP.Httpd.Methods.Post;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance runs per connection; the number passed in as no only labels transcript lines, so
 * messages from parallel handlers can be told apart.
 */
public class HttpRecieveRequestHandler extends Thread {

    /**
     * Set once in init_class and never moved forward, so the loop's one-minute window counts from
     * construction, not from the last request.
     */
    private long invokedTime; //write as milli-sec
    /**
     * Fixed at 60,000 ms in init_class: a pass whose dTime is 61,000 ms after invokedTime is never
     * entered.
     */
    private long timeOutTimeMillis; //write as milli-sec
    private Socket incoming;
    private int counter;
    private ServerSetting serverSetting;
    /**
     * Only ever appended to and never cleared, so each print shows everything recorded since the
     * handler was built.
     */
    private String Response_mes = ""; //@Debug message
    /**
     * Built up piece by piece while a request is read; every write passes this whole buffer,
     * usually with a status suffix added.
     */
    private String htAccessLog = "";

    /**
     * Public so the caller can set it; run copies it onto the Get, Post and Options handlers, and
     * it decides below whether the loop may continue.
     */
    public boolean isKeepAliveProcess = false;
    /**
     * With the default of 1, the keep-alive branch closes the socket after the first request; a
     * caller must raise it before start for more.
     */
    public int requestMax = 1;

    /**
     * Stays null unless the setting's close password is something other than a single space; with
     * null, equals never matches, so the EXIT prompt cannot succeed.
     */
    private String CLOSE_PASS = null;

    /**
     * Method codes are compared only with each other inside run; only their being distinct matters
     * here.
     */
    static final int GET = 0;
    static final int UNKNOWN = 1118480;
    static final int POST = 21;
    static final int HEAD = 22;
    static final int PUT = 23;
    static final int DELETE = 24;
    static final int OPTIONS = 25;
    static final int EXIT = 1118481;
    static final int EMBEDEDLOG = 10485761;
    /**
     * At most one of logging and ED_DB is set, depending on the constructor used; the other stays
     * null and both are passed through to the handlers as they are.
     */
    ED_conn logging;
    ED_database ED_DB;
    private HeaderReader headerReader;

    /**
     * Leaves both logging and ED_DB null.
     */
    public HttpRecieveRequestHandler(Socket incoming, int no, ServerSetting ss, boolean isKeepAliveProcess) {
        init_class(incoming, no, ss, isKeepAliveProcess);
    }

    /**
     * Sets the logging connection before the shared setup runs.
     */
    public HttpRecieveRequestHandler(Socket incoming, int no, ServerSetting ss, ED_conn ei, boolean isKeepAliveProcess) {
        this.logging = ei;
        init_class(incoming, no, ss, isKeepAliveProcess);
    }

    /**
     * Sets the database sink before the shared setup runs.
     */
    public HttpRecieveRequestHandler(Socket incoming, int no, ServerSetting ss, ED_database ED_DB, boolean isKeepAliveProcess) {
        this.ED_DB = ED_DB;
        init_class(incoming, no, ss, isKeepAliveProcess);
    }

    /**
     * Shared setup for all constructors: records the start time, fixes the timeout and reads the
     * close password. It also seeds the transcript with a separator and a success line before any
     * byte is read.
     */
    private void init_class(Socket incoming, int no, ServerSetting ss, boolean isKeepAliveProcess) {
        this.invokedTime = System.currentTimeMillis();
        this.timeOutTimeMillis = 1000 * 60;
        this.incoming = incoming;
        this.counter = no;
        this.serverSetting = ss;
        this.isKeepAliveProcess = isKeepAliveProcess;
        String pass = this.serverSetting.getClosePass();
        if (!pass.equals(" ")) {
            CLOSE_PASS = pass;
        }
        Response_mes += "\n";
        Response_mes += print_line() + "\n";
        Response_mes += "Response Data " + no + " Success!" + "\n";
    }

    public void run() {
        // Raises this handler thread to the highest scheduling priority the platform allows.
        this.setPriority(Thread.MAX_PRIORITY);

        // Kept across requests of a keep-alive connection
        int cmdType = UNKNOWN;
        String line;

        boolean isTimeOut = false;
        //protocol is HTTP/1.0 or HTTP/1.1
        String protocol = "HTTP/1.1";

        // Counts completed keep-alive requests and is compared with requestMax - 1 after each one.
        int requestCount = 0;
        long dTime = System.currentTimeMillis();
        // dTime is refreshed after each handled request, so the check compares the end of the most
        // recent request with the construction time.
        while (!isTimeOut && !incoming.isClosed() && Math.abs(dTime - invokedTime) < timeOutTimeMillis) {
            Response_mes += "counter [" + counter + "]START Analysis \n";

            if (incoming.isClosed()) {
                return;
            }

            PrintWriter out;
            try {
                // A PrintWriter with autoflush on, so each println is pushed to the socket at
                // once; if the stream cannot be obtained the socket is closed and the thread ends.
                out = new PrintWriter(incoming.getOutputStream(), true);
            } catch (Exception e) {
                System.out.println("out: " + e);
                try {
                    incoming.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
                return;
            }
            BufferedReader in;
            // If the input stream cannot be obtained, the socket is closed and the thread ends
            // before any request is read.
            try {
                in = new BufferedReader(new InputStreamReader(incoming.getInputStream()));
            } catch (Exception e) {
                System.out.println("in: " + e);
                try {
                    incoming.close();
                } catch (Exception ie) {
                    System.out.println("HttpRecieveRequest in:");
                    ie.printStackTrace();
                }
                return;
            }
            // Fresh reader and writer are wrapped around the same socket streams on every pass,
            // inside the try so that read errors reach the catch below.
            try {
                in = new BufferedReader(new InputStreamReader(incoming.getInputStream()));
                out = new PrintWriter(incoming.getOutputStream(), true);

                String request = null;
                if (in != null) {
                    request = in.readLine();
                }
                // A null line means the stream ended before any request line arrived; this is
                // logged as a NULL method entry and the connection is closed without a reply.
                if (request == null) {
                    Response_mes += " WARNING: Client is not response header data anything. Client may wait server to push some data. The response header will be tried to send to client.";
                    if (serverSetting.isHtLoggingOn()) {
                        Long ts = System.currentTimeMillis();
                        Date d = new Date(ts);
                        // Entry layout: millisecond timestamp, canonical host name, IP address and
                        // GMT date, then the error text wrapped in ANSI escape sequences that
                        // colour it on a terminal.
                        htAccessLog += "\r\n@timestamp" + "\"" + ts + "\"" + "-[Blue-sky]: " + "\""
                                + incoming.getInetAddress().getCanonicalHostName() + "\"" + "-" + "\"" + incoming.getInetAddress().getHostAddress() + "\"" + " "
                                + "[" + d.toGMTString() + "]" + " "
                                + "@err\"" + (char) 27 + "[1;31m" + "NULL: Method field has NULL." + (char) 27 + "[0m\"" + " ";
                        htAccessLogWriteExec(serverSetting, htAccessLog);
                    }
                    incoming.close();
                    return;
                }
                // Trimmed and split on whitespace, e.g. "GET /index.html HTTP/1.1" gives three
                // tokens: method, path and version.
                line = request.trim();
                Response_mes += "readLN [" + counter + "] :" + line + "\n";

                StringTokenizer st = new StringTokenizer(line);
                Vector inputWord = new Vector();
                while (st.hasMoreTokens()) {
                    inputWord.addElement(st.nextToken());
                }
                // The token count decides the protocol version below.
                int re = inputWord.size();
                if (serverSetting.isHtLoggingOn()) {
                    Long ts = System.currentTimeMillis();
                    Date d = new Date(ts);
                    htAccessLog += (char) 27 + "[1;34m" + "\r\n@timestamp" + "\"" + ts + "\"" + "-[Blue-sky]:" + (char) 27 + "[0m" + " \""
                            + incoming.getInetAddress().getCanonicalHostName() + "\"" + "-" + "\"" + incoming.getInetAddress().getHostAddress() + "\"" + " "
                            + "[" + d.toGMTString() + "]" + " "
                            + "@methodField" + "\"" + (char) 27 + "[1;36m";
                    //出力
                    int st_size = inputWord.size();
                    // Writes at most three tokens with a space after each but the last token
                    // present, e.g. three tokens give "GET / HTTP/1.1" while four give "A B C "
                    // with a trailing space.
                    for (int i = 0; ((i < st_size) && (i < 3)); i++) {
                        htAccessLog += (String) inputWord.elementAt(i);
                        if (i < st_size - 1) {
                            htAccessLog += " ";
                        }
                    }
                    htAccessLog += (char) 27 + "[0m" + "\" ";
                }

                if (re != 0) {
                    // Matching ignores case because of toUpperCase, so "get" selects GET. EXIT is
                    // not an HTTP method, and EMBEDEDLOG accepts three spellings.
                    String cmd = ((String) inputWord.elementAt(0)).trim().toUpperCase();
                    if (cmd.equals("EXIT")) {
                        cmdType = EXIT;
                    } else if (cmd.equals("GET")) {
                        cmdType = GET;
                        Response_mes += "[" + counter + "]" + ":get" + "\n";
                    } else if (cmd.equals("POST")) {
                        cmdType = POST;
                        Response_mes += "[" + counter + "]" + ":post" + "\n";
                    } else if (cmd.equals("OPTIONS")) {
                        cmdType = OPTIONS;
                        System.out.println("OPTIONS:::::");
                        Response_mes += "[" + counter + "]" + ":options" + "\n";
                    } else if (cmd.equals("DELETE")) {
                        cmdType = DELETE;
                        Response_mes += "[" + counter + "]" + ":delete" + "\n";
                    } else if (cmd.equals("HEAD")) {
                        cmdType = HEAD;
                        Response_mes += "[" + counter + "]" + ":head" + "\n";
                    } else if (cmd.equals("PUT")) {
                        cmdType = PUT;
                        Response_mes += "[" + counter + "]" + ":put" + "\n";
                    } else if (cmd.equals("EMBEDEDLOG") || cmd.equals("EMBEDEDDLOG") || cmd.equals("ETLOG")) {
                        cmdType = EMBEDEDLOG;
                    } else {
                        // Any other word is marked UNKNOWN, which leads to the 400 reply further
                        // down.
                        cmdType = UNKNOWN;
                        Response_mes += "UNKNOWN COMMAND: " + ((String) inputWord.elementAt(0)).trim().toUpperCase() + "\n";
                        if (serverSetting.isHtLoggingOn()) {
                            htAccessLog += "@reqHead" + "\"\" "
                                    + "@err" + "\"" + (char) 27 + "[1;31m"
                                    + "UNKNOWN HTTP methods or it has not registed HTTP method on the server."
                                    + (char) 27 + "[0m" + "\"" + "\r\n";
                        }
                    }
                    Response_mes += "counter [" + counter + "]" + " cmd from client: ";
                    int st_size = inputWord.size();
                    for (int i = 0; ((i < st_size) && (i < 3)); i++) {
                        Response_mes += (String) inputWord.elementAt(i) + "  ";
                    }
                    Response_mes += "\r\n";
                } else {
                    // On an empty line cmdType keeps its value from the previous pass, which on
                    // the first pass is UNKNOWN and so leads to the 400 reply.
                    if (serverSetting.isHtLoggingOn()) {
                        htAccessLog += " @err" + "\"" + (char) 27 + "[1;31m" + "It does not sent any data." + (char) 27 + "[0m" + "\"" + "\r\n";
                    }
                }

                // Three tokens with a third equal to HTTP/1.0, ignoring case, select 1.0, and two
                // tokens (no version) also select 1.0. For example, "GET /" becomes HTTP/1.0,
                // while "GET / HTTP/1.1" leaves the current value.
                if (re == 3) {
                    if (((String) inputWord.elementAt(2)).toUpperCase().equals("HTTP/1.0")) {
                        protocol = "HTTP/1.0";
                    }
                } else if (re == 2) {
                    protocol = "HTTP/1.0";
                }

                if (cmdType == EXIT) {
                    //引数がEXITの場合は，処理終了
                    //サーバを終了させる．
                    int flag = 0;
                    System.out.println("EXIT FUNCTION ENTRY BY Foreign USER");
                    for (int i = 0; i < 3; i++) {
                        out.println("Please in put close password(" + (i + 1) + " time):");
                        String pass = in.readLine();
                        System.out.println("input pass by Foreign USER received");
                        if (pass.equals(CLOSE_PASS)) {
                            flag = 1;
                            System.out.println("Pass correct. Server will be close!");
                            break;
                        }
                    }

                    incoming.close();
                    if (flag != 0) {
                        System.exit(0);
                    }

                } else if (cmdType == GET) {
                    // The Get steps must run in this order: headerAnalysis, the header check,
                    // pathNameAnalysis, fileNameCheck, then Response. Each false result prints the
                    // transcript, logs, closes the socket and returns, skipping the keep-alive
                    // handling.
                    Get get = new Get(this, inputWord, in, incoming, serverSetting, logging, ED_DB);
                    get.isKeepAliveProcess = isKeepAliveProcess;
                    get.setHttpVersion(protocol);
                    get.setDataCommunication(out);
                    get.setDebug(this.serverSetting.Get_Show_Mes());

                    if (!get.headerAnalysis()) {
                        if (serverSetting.Get_Show_Mes()) {
                            System.out.println(Response_mes + get.getDebugMes() + "\nErrorLocation: headerAnalysisERROR");
                        }
                        if (serverSetting.isHtLoggingOn()) {
                            htAccessLogWriteExec(serverSetting, htAccessLog + " @err" + "\"" + (char) 27 + "[1;31m" + "HTTP request header error." + (char) 27 + "[0m" + "\"" + "\r\n");
                        }
                        incoming.close();
                        return;
                    }
                    // The check runs only when the reader's isCheckedCVE20146271 flag is set; it
                    // tests each listed request header, and any true result sets isAttacked.
                    HeaderReader get_headerReader = get.getReqHeader();
                    boolean isAttacked = false;
                    if (get_headerReader.isCheckedCVE20146271) {
                        if (get_headerReader.isAttackedCVE20146271(HeaderReader.User_Agent) || get_headerReader.isAttackedCVE20146271(HeaderReader.Cookie) || get_headerReader.isAttackedCVE20146271(HeaderReader.Accept)
                                || get_headerReader.isAttackedCVE20146271(HeaderReader.Accept_Charset) || get_headerReader.isAttackedCVE20146271(HeaderReader.Connection) || get_headerReader.isAttackedCVE20146271(HeaderReader.Accept_Encoding)
                                || get_headerReader.isAttackedCVE20146271(HeaderReader.Accept_Language) || get_headerReader.isAttackedCVE20146271(HeaderReader.Access_Control_Request_Headers) || get_headerReader.isAttackedCVE20146271(HeaderReader.Access_Control_Request_Method)
                                || get_headerReader.isAttackedCVE20146271(HeaderReader.Content_Type) || get_headerReader.isAttackedCVE20146271(HeaderReader.Content_Length) || get_headerReader.isAttackedCVE20146271(HeaderReader.Referer)
                                || get_headerReader.isAttackedCVE20146271(HeaderReader.Upgrade)) {
                            isAttacked = true;
                        }
                    }
                    if (isAttacked) {
                        HeaderResponse headerResponse = new HeaderResponse(out);
                        // The reply body echoes the parsed request headers, with CRLF turned into
                        // <br>. It is sent with a 403 status, Connection: close and a
                        // Content-Length equal to the body string's length.
                        String detected_200 = "<html><head><title>Forbidden</title><body><h1>Administrator</h1><hr><font color='red'>You try to execute arbitrary code via a crafted environment, as demonstrated by vectors involving the ForceCommand feature in OpenSSH sshd, the mod_cgi and mod_cgid modules in the Apache HTTP Server. We had detected your command here.</font><br>";
                        detected_200 += "<div style='font-weight: bold'>";
                        detected_200 += get_headerReader.toString().replace("\r\n", "<br>");
                        detected_200 += "</div><hr>Blue-sky administrator.</body></html>";
                        headerResponse.setStatusCode(protocol + " " + "403 Forbidden");
                        headerResponse.setHeaderVal(HeaderResponse.Connection, "close");
                        Date date = new Date(System.currentTimeMillis());
                        headerResponse.setHeaderVal(HeaderResponse.Dates, date.toGMTString());
                        headerResponse.setHeaderVal(HeaderResponse.ContentLength, detected_200.length() + "");
                        headerResponse.write();
                        out.write(detected_200);
                        out.flush();
                        out.close();
                        if (serverSetting.isHtLoggingOn()) {
                            htAccessLogWriteExec(serverSetting, htAccessLog + " @err" + "\"" + (char) 27 + "[1;31m" + "CVE-2014-6271 had detected." + (char) 27 + "[0m" + "\"" + "\r\n");
                        }
                        incoming.close();
                        return;
                    }
                    // When Get reports an upgraded protocol, the path, file and response steps are
                    // skipped, and control goes straight to logging and closing.
                    if (!get.isUpgradedProtocol()) {
                        //Get Class Exec...
                        if (!get.pathNameAnalysis()) {
                            if (serverSetting.Get_Show_Mes()) {
                                System.out.println(Response_mes + get.getDebugMes() + "\nErrorLocation: pathAnalysisERROR");
                            }
                            if (serverSetting.isHtLoggingOn()) {
                                htAccessLogWriteExec(serverSetting, htAccessLog + "@reqHeader" + "\"" + (char) 27 + "[1;32m" + "\r\n" + get.getReqHeader() + (char) 27 + "[0m" + "\"" + "\r\n");
                            }
                            incoming.close();
                            return;
                        }
                        if (!get.fileNameCheck()) {
                            if (serverSetting.Get_Show_Mes()) {
                                System.out.println(Response_mes + get.getDebugMes() + "\nErrorLocation: fileNameCheckERROR");
                            }
                            if (serverSetting.isHtLoggingOn()) {
                                htAccessLogWriteExec(serverSetting, htAccessLog + "@reqHeader" + "\"" + (char) 27 + "[1;32m" + "\r\n" + get.getReqHeader() + (char) 27 + "[0m" + "\"" + "\r\n");
                            }
                            incoming.close();
                            return;
                        }
                        if (!get.Response()) {
                            if (serverSetting.Get_Show_Mes()) {
                                System.out.println(Response_mes + get.getDebugMes() + "\nErrorLocation: ResponseERROR");
                            }
                            if (serverSetting.isHtLoggingOn()) {
                                htAccessLogWriteExec(serverSetting, htAccessLog + "@reqHeader" + "\"" + (char) 27 + "[1;32m" + "\r\n" + get.getReqHeader() + (char) 27 + "[0m" + "\"" + "\r\n");
                            }
                            incoming.close();
                            return;
                        }
                    }
                    // On success the log entry carries the full request header, coloured green.
                    if (serverSetting.isHtLoggingOn()) {
                        htAccessLogWriteExec(serverSetting, htAccessLog + "@reqHeader" + "\"" + (char) 27 + "[1;32m" + "\r\n" + get.getReqHeader() + (char) 27 + "[0m" + "\"" + "\r\n");
                    }
                    Response_mes += get.getDebugMes();
                    //Normally End the communication
                    incoming.close();

                } else if (cmdType == POST) {
                    // Post follows the Get order but adds readQuery between fileNameCheck and
                    // Response, and has no header check. Every failure closes the socket and
                    // returns.
                    Post post = new Post(this, inputWord, in, incoming, serverSetting, logging, ED_DB);
                    post.setDataCommunication(out);
                    post.isKeepAliveProcess = isKeepAliveProcess;

                    //設定する
                    post.setHttpVersion(protocol);
                    post.setDataCommunication(out);
                    post.setDebug(serverSetting.Get_Show_Mes());

                    if (!post.headerAnalysis()) {
                        if (serverSetting.Get_Show_Mes()) {
                            System.out.println(Response_mes + post.getDebugMes());
                        }
                        if (serverSetting.isHtLoggingOn()) {
                            htAccessLogWriteExec(serverSetting, htAccessLog + " \"\" " + "@err" + "\"" + (char) 27 + "[1;31m" + "HTTP request header error." + (char) 27 + "[0m" + "\"" + "\r\n");
                        }
                        incoming.close();
                        return;
                    }
                    // The socket is closed before the log entry is queued; the entry uses header
                    // text already read, so this order does not change what is logged.
                    if (!post.pathNameAnalysis()) {
                        if (serverSetting.Get_Show_Mes()) {
                            System.out.println(Response_mes + post.getDebugMes());
                        }
                        incoming.close();
                        if (serverSetting.isHtLoggingOn()) {
                            htAccessLogWriteExec(serverSetting, htAccessLog + "@reqHead" + "\"" + (char) 27 + "[1;32m" + "\r\n"
                                    + post.getReqHeader() + (char) 27 + "[0m" + "\"" + " " + "@err" + "\"" + (char) 27 + "[1;31m" + "Path name error." + (char) 27 + "[0m" + "\"" + "\r\n");
                        }
                        return; ///End the communication.
                    }
                    if (!post.fileNameCheck()) {
                        if (serverSetting.Get_Show_Mes()) {
                            System.out.println(Response_mes + post.getDebugMes());
                        }
                        if (serverSetting.isHtLoggingOn()) {
                            htAccessLogWriteExec(serverSetting, htAccessLog + "@reqHead" + "\"" + (char) 27 + "[1;32m" + "\r\n"
                                    + post.getReqHeader() + (char) 27 + "[1;0m" + "\"" + " " + "@err" + "\"" + (char) 27 + "[1;31m" + "Path or file name error." + (char) 27 + "[0m" + "\"" + "\r\n");
                        }
                        incoming.close();
                        return; ///End the communication.
                    }
                    if (!post.readQuery()) {
                        if (serverSetting.Get_Show_Mes()) {
                            System.out.println(Response_mes + post.getDebugMes());
                        }
                        if (serverSetting.isHtLoggingOn()) {
                            htAccessLogWriteExec(serverSetting, htAccessLog + "@reqHead" + "\"" + (char) 27 + "[1;32m" + "\r\n"
                                    + post.getReqHeader() + (char) 27 + "[0m" + "\"" + " " + "@err" + "\"" + (char) 27 + "[1;31m" + "Query string error" + (char) 27 + "[0m" + "\"" + "\r\n");
                        }
                        incoming.close();
                        return; ///End the communication.
                    }
                    if (!post.Response()) {
                        if (serverSetting.Get_Show_Mes()) {
                            System.out.println(Response_mes + post.getDebugMes());
                        }
                        if (serverSetting.isHtLoggingOn()) {
                            htAccessLogWriteExec(serverSetting, htAccessLog + "@reqHead" + "\"" + (char) 27 + "[1;32m" + "\r\n"
                                    + post.getReqHeader() + (char) 27 + "[0m" + "\"" + " " + "@err" + "\"" + (char) 27 + "[1;31m" + "Response error." + (char) 27 + "[0m" + "\"" + "\r\n");
                        }
                        incoming.close();
                        return; ///End the communication.
                    }
                    if (serverSetting.isHtLoggingOn()) {
                        htAccessLogWriteExec(serverSetting, htAccessLog + "@reqHead" + "\"" + (char) 27 + "[1;32m" + "\r\n" + post.getReqHeader() + (char) 27 + "[0m" + "\"" + "\r\n");
                    }
                    Response_mes += post.getDebugMes();
                    incoming.close();

                } else if (cmdType == EMBEDEDLOG) {
                    // ETLog gets no keep-alive flag, protocol or debug flag. On success the socket
                    // is left open, so with keep-alive on the loop can read the next request line
                    // on the same connection.
                    ETLog etlog = new ETLog(inputWord, in, incoming, serverSetting, logging, ED_DB);
                    etlog.setDataCommunication(out);
                    //Analysis request header data.
                    if (!etlog.headerAnalysis()) {
                        if (serverSetting.Get_Show_Mes()) {
                            System.out.println(Response_mes + etlog.getDebugMes());
                        }
                        incoming.close();
                        return;
                    }
                    if (!etlog.Response()) {
                        if (serverSetting.Get_Show_Mes()) {
                            System.out.println(Response_mes + etlog.getDebugMes());
                        }
                        incoming.close();
                        return;
                    }
                    Response_mes += etlog.getDebugMes();

                } else if (cmdType == OPTIONS) {
                    // Options repeats the Get step order without the header check. Even on success
                    // the access-log entry is written as a warning.
                    Options option = new Options(this, inputWord, in, incoming, serverSetting, logging, ED_DB);
                    option.setDataCommunication(out);
                    option.isKeepAliveProcess = isKeepAliveProcess;
                    option.setHttpVersion(protocol);
                    option.setDataCommunication(out);
                    option.setDebug(this.serverSetting.Get_Show_Mes());

                    if (!option.headerAnalysis()) {
                        if (serverSetting.Get_Show_Mes()) {
                            System.out.println(Response_mes + option.getDebugMes());
                        }
                        incoming.close();
                        return;
                    }
                    //Options Class Exec...
                    if (!option.pathNameAnalysis()) {
                        if (serverSetting.Get_Show_Mes()) {
                            System.out.println(Response_mes + option.getDebugMes());
                        }
                        incoming.close();
                        return;
                    }
                    if (!option.fileNameCheck()) {
                        if (serverSetting.Get_Show_Mes()) {
                            System.out.println(Response_mes + option.getDebugMes());
                        }
                        incoming.close();
                        return;
                    }
                    if (!option.Response()) {
                        if (serverSetting.Get_Show_Mes()) {
                            System.out.println(Response_mes + option.getDebugMes());
                        }
                        incoming.close();
                        return;
                    }
                    Response_mes += option.getDebugMes();
                    if (serverSetting.isHtLoggingOn()) {
                        htAccessLogWriteExec(serverSetting, htAccessLog + " \"\" @warn\"" + (char) 27 + "[1;31m" + "Do not provide this method." + (char) 27 + "[0m" + "\"" + "\r\n");
                    }
                    incoming.close();

                } else if (cmdType == UNKNOWN) {
                    // The body is built first so that its length can be set as Content-Length
                    // before the header is written.
                    String response = new String("<html>");
                    response += "<head><title>Bad Request</title></head>";
                    response += "<body>The Requested Command method cannot understand on this server.</body>";
                    response += "</html>";
                    //Handling Header
                    HeaderResponse headerRes = new HeaderResponse(out);
                    //MIME type
                    MIME mime = new MIME();
                    headerRes.setStatusCode(protocol + " " + "400 Bad Request");
                    headerRes.setHeaderVal(HeaderResponse.AcceptRanges, "bytes");
                    headerRes.setHeaderVal(HeaderResponse.ContentType, mime.getMIMEType("html"));
                    headerRes.setHeaderVal(HeaderResponse.ContentLength, response.length() + "");

                    //Write header field
                    headerRes.write();

                    // After the body, CR, LF and a NUL character are written, then the writer and
                    // socket are closed. The break leaves the loop at once, skipping the
                    // keep-alive handling.
                    out.println(response);
                    out.write('\r');
                    out.write('\n');
                    out.write('\0');
                    out.flush();
                    Response_mes += "UNKNOWN" + "\n";
                    out.close();
                    if (serverSetting.isHtLoggingOn()) {
                        htAccessLogWriteExec(serverSetting, htAccessLog);
                    }
                    incoming.close();

                    break;
                }
                // Refreshed here so the loop's timeout test sees when this request finished.
                dTime = System.currentTimeMillis();
                // Without keep-alive every connection serves exactly one request: the writer and
                // socket are closed and the loop ends.
                if (!isKeepAliveProcess) {
                    out.close();
                    incoming.close();
                    Response_mes += "{{{{{{{{{{{{{{{{{{{{{{Closing incoming}}}}}}}}}}}}}}}}}}}}}}}}}" + "\n";
                    if (serverSetting.Get_Show_Mes()) {
                        System.out.println(" " + Response_mes);
                    }
                    break;
                } else {
                    Response_mes += print_line();
                    if (serverSetting.Get_Show_Mes()) {
                        System.out.println(" " + Response_mes);
                    }
                    // With requestMax 3, requestCount goes 0 to 1 to 2 across the first two
                    // requests; on the third, 2 < 2 fails, so isTimeOut is set and the socket
                    // closed. With the default 1 this happens after the first request.
                    if (requestCount < requestMax - 1) {
                        requestCount++;
                    } else {
                        isTimeOut = true;
                        incoming.close();
                    }

                }
            } catch (Exception e1) {
                // Any exception while handling a request is added to the transcript with its stack
                // trace. The writer and socket are then closed and the thread ends without the
                // final close after the loop.
                Response_mes += "Count[" + counter + "]: " + e1 + "\n";
                StackTraceElement[] steArray = e1.getStackTrace();
                for (StackTraceElement ste : steArray) {
                    Response_mes += "\t" + ste.toString() + "\n";
                }
                try {
                    out.close();
                    incoming.close();
                } catch (IOException eio) {
                    Response_mes += eio + "\n";
                    StackTraceElement[] steArrayIo = eio.getStackTrace();
                    for (StackTraceElement ste : steArrayIo) {
                        Response_mes += "\t" + ste.toString() + "\n";
                    }
                }
                if (serverSetting.Get_Show_Mes()) {
                    System.out.println(Response_mes);
                }
                return;
            }
            if (this.serverSetting.Get_Show_Mes()) {
                System.out.println("(((((((((((((((( " + requestCount + " " + requestMax + " " + isTimeOut + "))))))))))))))))");
            }

        } ///endのwhile
        // Reached after a break or a failed loop condition; closing a socket that is already
        // closed has no effect.
        try {
            incoming.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the method handlers, which receive this object, access to the connection socket.
     */
    public Socket getIncoming() {
        return incoming;
    }

    /**
     * Checks the field serverSetting rather than the setting parameter, then queues the text on
     * the setting's access logger, which does the writing.
     */
    private void htAccessLogWriteExec(ServerSetting setting, String text) {
        if (serverSetting.isHtLoggingOn()) {
            serverSetting.getHtLogger().addLogQueue(text);
        }
    }

    /**
     * Writes the status line, Content-Length and Location by hand. The "\n\r" plus println's line
     * separator end the header block, and the HTML body follows; the debug transcript records the
     * status and target.
     */
    private void SendMoveLocation(PrintWriter out, String protocol, String loc) {
        String request = "<html><head><title>301 Moved Permanently</title></head>"
                + "<body><h1>Moved Permanently</h1>"
                + "<p>The document has moved <a href=" + loc + ">here</a>.</p>"
                + "<hr>"
                + "</body></html>";
        // Content-Length is the character count of the HTML body string.
        out.println(protocol + " 301 Moved Permanently");
        out.println("Content-Length: " + request.length());
        out.println("Location: " + loc + "\n\r");
        out.println(request);
        Response_mes += protocol + " 301 Moved Permanently\n" + loc + "\n";
        out.write('\r');
        out.write('\n');
        out.write('\0');
        out.flush();
    }

    /**
     * Returns a fixed line of forty dashes used as a separator in the transcript.
     */
    private String print_line() {
        String temp = new String("----------------------------------------");
        return temp;
    }

    /**
     * Splits the URL on dots; a single piece means no extension, so the index file name is
     * appended after a slash and the result is tagged "|true". Otherwise the URL is returned as
     * given with "|false". With index file index.html, "/docs" gives "/docs/index.html|true" and
     * "/a.html" gives "/a.html|false"; "abc." also counts as one piece, because split drops
     * trailing empty strings.
     */
    private String add_homepage(PrintWriter out, String protocol, String s_url) {
        String s[] = s_url.split("\\.");
        String home_page = serverSetting.Get_Index_File();
        String plain_url = s_url + "|" + "false";
        Response_mes += "\nHOMEPAGE DPLIT LENGTH DEBUG MESSAGE: " + s.length + "\n";
        for (int i = 0; i < s.length; i++) {
            Response_mes += "\tElement is : " + s[i] + "\n";
        }
        if (s.length == 1) {
            String home_url = s_url + "/" + home_page + "|" + "true";
            Response_mes += "In add_homepage: " + home_url + "\n";
            return home_url;
        }
        Response_mes += "In add_homepage: " + plain_url + "\n";
        return plain_url;
    }

    /**
     * Removes one trailing slash by blanking it and trimming: "/a/b/" becomes "/a/b", "//" becomes
     * "/" and "/" becomes "". An empty string fails on charAt(-1), and when a slash is removed any
     * leading whitespace goes too.
     */
    private String path_normalization(String s) {
        int len = s.length();
        StringBuilder sb = new StringBuilder(s);
        if (s.charAt(len - 1) == '/') {
            sb.setCharAt(len - 1, ' ');
            s = sb.toString().trim();
        }
        return s;
    }

    /**
     * The byte count comes from f_in.available(), but the bytes are read through data_in. CR, LF
     * and NUL go to the PrintWriter, a separate stream from data_out. An IOException is printed
     * and swallowed, in which case f_in is not closed.
     */
    private void send_data_by_Binary(DataInputStream data_in,
            DataOutputStream data_out, FileInputStream f_in,
            PrintWriter out) {
        try {
            int size = f_in.available();
            for (int i = 0; i < size; i++) {
                //In case implementation
                byte b;
                b = data_in.readByte();
                //Out case implementation.
                data_out.write(b);
            }
            data_out.flush();
            out.write('\r');
            out.write('\n');
            out.write('\0');

            data_out.flush();
            f_in.close();
        } catch (IOException e) {
            System.out.println("send_data_by_Binary[No buffer]: " + e);
        }
    }

    /**
     * The size is split into y full blocks and x leftover bytes. For example, size 10 with
     * buf_size 4 gives x = 2 and y = 2: two 4-byte blocks, then two single bytes that reuse the
     * start of the array. A buf_size of 0 throws ArithmeticException, which is not caught here.
     */
    private void send_data_by_Binary(DataInputStream data_in, DataOutputStream data_out, FileInputStream f_in, PrintWriter out, int buf_size) {
        try {
            int size = f_in.available();
            byte[] b = new byte[buf_size];
            int x = size % buf_size;
            int y = (size - x) / buf_size;
            for (int i = 0; i < y; i++) {
                //In case implementation
                for (int c = 0; c < buf_size; c++) {
                    b[c] = data_in.readByte();
                }
                //Out case implementation.
                data_out.write(b);
            }
            for (int i = 0; i < x; i++) {
                //In case implementation
                b[i] = data_in.readByte();
                //Out case implementation.
                data_out.write(b[i]);
            }

            data_out.flush();
            out.write('\r');
            out.write('\n');
            out.write('\0');

            data_out.flush();
            f_in.close();
        } catch (IOException e) {
            System.out.println("send_data_by_Binary[Use buffer]: " + e);
        }
    }

    /**
     * Copies lines until readLine returns null. Each original line ending is replaced by println's
     * line separator, and the reader is left open for the caller.
     */
    private void send_data_by_String(BufferedReader html,
            PrintWriter out) throws Exception {
        String file_data;
        //read html file to insert String* file_data
        boolean EOF_CHK = false;
        while (!EOF_CHK) {
            file_data = html.readLine();
            if (file_data == null) {
                EOF_CHK = true;
            } else {
                out.println(file_data);
            }
        }
    }

    /**
     * Same byte-by-byte copy as the unbuffered send_data_by_Binary, but exceptions reach the
     * caller, and f_in stays open if a read fails.
     */
    private void send_trace(DataInputStream data_in,
            DataOutputStream data_out, FileInputStream f_in,
            PrintWriter out) throws Exception {
        int size;//File size data

        size = f_in.available();

        for (int i = 0; i < size; i++) {
            //In case implementation
            byte b;
            b = data_in.readByte();
            //Out case implementation.
            data_out.write(b);
        }
        data_out.flush();
        out.write('\r');
        out.write('\n');
        out.write('\0');
        data_out.flush();
        f_in.close();
    }

    private String IsCollectPath(String sub_path, String host) {

        String rel = "";
        if (sub_path.toLowerCase().startsWith("https://")
                && sub_path.toLowerCase().startsWith("http://")
                && sub_path.toLowerCase().startsWith("www")) {
            String[] hsplit = host.split(":");
            String tsub_path, s_set;
            s_set = sub_path.toLowerCase().replaceAll(hsplit[0], "");
            if (hsplit.length >= 2) {
                s_set = s_set.replaceAll(hsplit[1], "");
            }
            String[] paths = sub_path.split("/");
            for (int i = 0; i < paths.length; i++) {
                if (paths[i].equalsIgnoreCase(".") || paths[i].equalsIgnoreCase("..")) {
                    return rel;
                }
            }
            tsub_path = s_set;
            Response_mes += "In URL Referance Case" + tsub_path + "\n";
            return tsub_path;
        } else {
            // Splits on '/' and returns sub_path unchanged either way; a "." or ".." segment only
            // returns early, before the transcript line is added.
            String[] paths = sub_path.split("/");
            for (int i = 0; i < paths.length; i++) {
                if (paths[i].equalsIgnoreCase(".") || paths[i].equalsIgnoreCase("..")) {
                    return sub_path;
                }
            }
            Response_mes += "In Genaral Case :" + sub_path + "\n";
            return sub_path;
        }
    }

    /**
     * Writes status, server, range, length and type lines by hand. The "\n" after the content type
     * plus println's separator form the blank line before the body, and Content-Length is the body
     * string's character count.
     */
    private void send_file_not_found(PrintWriter out, String protocol) {
        String response = new String("<html>");
        response += "<head><title>404 File Not Found</title></head>";
        response += "<body>The Requested URL was not found on this server.</body>";
        response += "</html>";
        out.println(protocol + " 404 OK");
        out.println("Server: Praween-Server/1.0");
        out.println("Accept-Ranges: bytes");
        out.println("Content-Length: " + response.length());
        out.println("Content-type: text/html" + "\n");
        out.println(response);
        out.write('\r');
        out.write('\n');
        out.write('\0');
        out.flush();
    }

    /**
     * Parses a query such as "a=1&instruction=read&b=2". The first option keyed instruction with
     * exactly one '=' sets the instruction to "read", then every other two-part option is stored,
     * here a=1 and b=2. Without an instruction the object is returned untouched. "k=" splits to
     * one part and is skipped, while "=v" stores an empty key.
     */
    private EmbeddedLog embeddedLogOptionAnalysis(EmbeddedLog embededlog, String accessDataOption) {
        String[] options = accessDataOption.split("\\&");
        int orderNo = -1;
        for (int i = 0; i < options.length; i++) {
            String[] opts = options[i].split("=");
            if (opts[0].equals("instruction") && opts.length == 2) {
                orderNo = i;
                break;
            }
        }
        if (orderNo < 0) {
            return embededlog;
        }

        embededlog.setInstruction(options[orderNo].split("=")[1]);

        for (int i = 0; i < options.length; i++) {
            if (i != orderNo) {
                String[] opts = options[i].split("=");
                if (opts.length == 2) {
                    embededlog.setOpt(opts[0], opts[1]);
                }
            }
        }
        return embededlog;
    }

}
