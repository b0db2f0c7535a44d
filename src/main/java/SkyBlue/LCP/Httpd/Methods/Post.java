/*
 * Handles an HTTP POST: headerAnalysis reads the request headers through the Get superclass and
 * keeps the Origin value, readQuery reads a form body of up to 1024 characters and runs a sign-in
 * or sign-out with it, and Response then serves a file, a redirect, a login/logout result or an
 * embedded-log action on the same socket. Response reports the sign-in and sign-out objects that
 * readQuery builds for /doLogin.ins and /doLogout.ins, so readQuery must run first, and
 * setDataCommunication must supply the writer before Response. Credentials in the form can arrive
 * Base64-encoded a key-dependent number of times, which the class decodes with its own decoder.
 */
package SkyBlue.LCP.Httpd.Methods;

import SkyBlue.LCP.EDLoggingControl.ED_conn;
import SkyBlue.LCP.EDLoggingControl.ED_database;
import SkyBlue.LCP.EndUserManager.DoLogin;
import SkyBlue.LCP.EndUserManager.DoLogout;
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
import java.util.Vector;

public class Post extends Get implements Methods
{
	private Socket incoming;
	/**
	 * Protocol prefix onto which status text such as " 200 OK" is appended when status lines are
	 * built.
	 */
	private String http_response = "HTTP/1.1";
	private boolean isDebug = false;
	private Vector<String> methodLine;
	private PrintWriter out;
	/**
	 * Set only by the second and third constructors; with the first it stays null and is handed to
	 * ETLog as such.
	 */
	private ED_conn logging;
	private BufferedReader in;
	/**
	 * Origin request header as captured by headerAnalysis; Response calls equals on it, so
	 * headerAnalysis must run before Response.
	 */
	private String origin;
	private boolean need_auth = false;
	/**
	 * Filled by readQuery in sign-in mode and read by Response for /doLogin.ins; stays null if no
	 * sign-in was processed.
	 */
	public DoLogin doSignIn = null;
	/**
	 * Filled by readQuery in sign-out mode and read by Response for /doLogout.ins; stays null
	 * otherwise.
	 */
	public DoLogout doSignOut = null;

	public Post(HttpRecieveRequestHandler httpRecieveRequestHandler,
			Vector<String> methodLine, BufferedReader in, Socket incoming,
			ServerSetting serverSetting)
	{
		super(httpRecieveRequestHandler, methodLine, in, incoming, serverSetting);
		// Starts the inherited debug text empty for this request; every later step appends to it.
		Response_mes = "";
		this.methodLine = methodLine;
		this.in = in;
		this.incoming = incoming;
		this.serverSetting = serverSetting;
	}

	public Post(HttpRecieveRequestHandler httpRecieveRequestHandler,
			Vector<String> methodLine, BufferedReader in, Socket incoming,
			ServerSetting serverSetting, ED_conn logging)
	{

		super(httpRecieveRequestHandler, methodLine, in, incoming,
				serverSetting, logging);
		Response_mes = "";
		this.methodLine = methodLine;
		this.in = in;
		this.incoming = incoming;
		this.serverSetting = serverSetting;
		// Keeps the logging handle so an embedded-log request can pass it on to ETLog.
		this.logging = logging;

	}

	public Post(HttpRecieveRequestHandler httpRecieveRequestHandler,
			Vector<String> methodLine, BufferedReader in, Socket incoming,
			ServerSetting serverSetting, ED_conn logging,
			ED_database ED_DB)
	{

		super(httpRecieveRequestHandler, methodLine, in, incoming,
				serverSetting, logging, ED_DB);
		Response_mes = "";
		this.methodLine = methodLine;
		this.in = in;
		this.incoming = incoming;
		// Also keeps the database handle for the same ETLog hand-off.
		this.ED_DB = ED_DB;
		this.serverSetting = serverSetting;
		this.logging = logging;

	}
	/**
	 * Derives the Base64 pass count from the key: each char is narrowed to a byte and summed, and
	 * the sum mod 5 plus 1 gives 1 to 5 for ASCII keys; for key "ab", 97+98=195, 195%5=0, so one
	 * pass.
	 */
	private int keyToken(String key)
	{
		int sum = 0;

		for (int i = 0; i < key.length(); i++)
		{
			sum += ((byte) key.charAt(i));
		}

		return (sum % 5) + 1;
	}
	/**
	 * Undoes the browser-side encoding of a credential by Base64-decoding it as many times as
	 * keyToken gives for the key, each pass feeding the next.
	 */
	private String browserBasedDecrypt(String QueryString, String key)
	{

		int maxBase64LoopNumber = 5;
		int num = keyToken(key);
		// Caps the count at five passes.
		num = (num > maxBase64LoopNumber) ? maxBase64LoopNumber : num;
		for (int i = 0; i < num; i++)
		{
			QueryString = Base64Decode(QueryString);
		}

		return QueryString;
	}

	public boolean readQuery()
	{
		boolean ret = false;
		BufferedReader input = headerReader.fromClient;
		String StringContentType = "";
		MIME mime = new MIME();
		HeaderResponse header = new HeaderResponse(out);
		char clientData[] = null;

		try
		{
			int innerLen = 0;
			int InnerLength = 0;
			// A value of " " is treated as an absent header here, the same marker every check in
			// this class compares against.
			String tmp = headerReader.getHeaderVal(HeaderReader.Content_Length);

			// An absent length counts as 0, and a length outside 0..1024 also becomes 0, so an
			// oversized body is not read at all; the value must be numeric, since parseInt throws
			// otherwise and only IOException is caught.
			innerLen = tmp.equals(" ") ? 0 : Integer.parseInt(tmp);
			InnerLength = ((innerLen <= 1024) && (innerLen >= 0)) ? (innerLen) : 0;
			clientData = new char[InnerLength];
			// A single read call fills at most InnerLength chars, while the String built below
			// always has InnerLength chars, with any unfilled slots left as zero chars.
			input.read(clientData, 0, (InnerLength));
			Response_mes += "===========================>>"+incoming.getInetAddress().getHostAddress()+"\r\n";
			Response_mes += "===========================>>"+ incoming.getInetAddress().getCanonicalHostName()+"\r\n";
			String Query = new String(clientData);

			// the query carries credentials, so only its size goes into the debug text
			Response_mes += "QueryString: (" + Query.length() + " chars)\n";

			// user name / password of login
			QueryStringAnalysis myQueryStringAnalysis = new QueryStringAnalysis(Query);
			// A clientkey other than the " " marker means username and password arrive encoded and
			// go through browserBasedDecrypt; otherwise they are used as sent.
			String clientkey = myQueryStringAnalysis.get("clientkey");
			if (!(clientkey.equals(" ")))
			{
				if (myQueryStringAnalysis.get("mode").equals("signin"))
				{
					Response_mes += "mode=signin\r\n";
					String username = myQueryStringAnalysis.get("username");
					String password = myQueryStringAnalysis.get("password");
					// The result is kept in doSignIn so Response can report it; the remote address
					// and resolved host name are passed along with the session store.
					doSignIn = new DoLogin(serverSetting.SESSION, browserBasedDecrypt(username, clientkey), browserBasedDecrypt(password, clientkey), 600000, incoming.getInetAddress().getHostAddress(), incoming.getInetAddress().getCanonicalHostName());
					if (doSignIn.exec())
					{
						Response_mes += "Signed in ok!!!!\r\n";
					}
					else
					{
						Response_mes += "Signed in failed!!!!\r\n";
					}
				}
				else if (myQueryStringAnalysis.get("mode").equals("signout"))
				{
					Response_mes += "mode=signout\r\n";
					// In sign-out mode the username field carries the session string, not a user
					// name.
					String sessionString = myQueryStringAnalysis.get("username");
					doSignOut = new DoLogout(serverSetting.SESSION, sessionString, incoming.getInetAddress().getHostAddress(), incoming.getInetAddress().getCanonicalHostName());
					if (doSignOut.exec())
					{
						Response_mes += "Sign out ok!!!!\r\n";
					}
					else
					{
						Response_mes += "Sign out failed!!!!\r\n";
					}
				}
			}
			else
			{
				// Same two modes as above, with the credentials passed through unchanged.
				if (myQueryStringAnalysis.get("mode").equals("signin"))
				{
					Response_mes += "mode=signin\r\n";
					String username = myQueryStringAnalysis.get("username");
					String password = myQueryStringAnalysis.get("password");
					doSignIn = new DoLogin(serverSetting.SESSION, username, password, 600000, incoming.getInetAddress().getHostAddress(), incoming.getInetAddress().getCanonicalHostName());
					if (doSignIn.exec())
					{
						Response_mes += "Signed in ok!!!!\r\n";
					}
					else
					{
						Response_mes += "Signed in failed!!!!\r\n";
					}
				}
				else if (myQueryStringAnalysis.get("mode").equals("signout"))
				{
					Response_mes += "mode=signout\r\n";
					String sessionString = myQueryStringAnalysis.get("username");
					doSignOut = new DoLogout(serverSetting.SESSION, sessionString, incoming.getInetAddress().getHostAddress(), incoming.getInetAddress().getCanonicalHostName());
					if (doSignOut.exec())
					{
						Response_mes += "Sign out ok!!!!\r\n";
					}
					else
					{
						Response_mes += "Sign out failed!!!!\r\n";
					}
				}
			}

			// true means the body was read and handled, not that the sign-in or sign-out
			// succeeded; those outcomes live in doSignIn and doSignOut.
			ret = true;
		}
		catch (IOException e)
		{
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Response and its helpers write through this writer, so it must be set before Response; the
	 * inherited field and this class's own field get the same writer.
	 */
	public void setDataCommunication(PrintWriter out)
	{
		super.out = out;
		this.out = out;
	}

	public boolean headerAnalysis()
	{
		boolean isOK = super.headerAnalysis();
		Response_mes += super.getDebugMes();
		// Captured after the superclass has parsed the headers; Response uses it to add Allow and
		// CORS headers for non-HTML files.
		origin = headerReader.getHeaderVal(HeaderReader.Orig_URL);
		Response_mes += headerReader.getDebugMes();
		return isOK;
	}

	/*
	 FUNCTION: Response this request.
	 JOB:	 send data to client.
	 INPUT:   It is no use
	 RETURN:  true/false
	 */
	public boolean Response()
	{
		MIME mime = new MIME();
		HeaderResponse header = new HeaderResponse(out);
		// Only a fresh connection decides keep-alive from the Connection header; on a connection
		// already in keep-alive mode it stays false and isKeepAliveProcess drives the headers
		// instead.
		boolean needKeepAlive = false;
		//build response based on http keep alive
		if (!isKeepAliveProcess)
			needKeepAlive = (headerReader.getHeaderVal(HeaderReader.Connection).toUpperCase()
					.equals("KEEP-ALIVE")) ? true : false;

		// Advertised in the Keep-Alive header and copied to the handler's requestMax when the
		// connection is kept; MaxTimeOut is in seconds, so the socket read timeout becomes 1000
		// ms.
		int MaxRequests = 98;
		int MaxTimeOut = 1;
		if (needKeepAlive)
		{
			header.setHeaderVal(HeaderResponse.Connection, "keep-alive");
			try
			{
				incoming.setSoTimeout(MaxTimeOut * 1000);
				incoming.setKeepAlive(true);
			}
			catch (SocketException e1)
			{
				System.out.println("Get class of Response: ");
				e1.printStackTrace();
			}
			header.setHeaderVal(HeaderResponse.KeepAlive,
					"timeout=" + (MaxTimeOut) + ", " + "max=" + MaxRequests);
			header.setHeaderVal(HeaderResponse.Dates, "" + getServerDate());
			header.setHeaderVal(HeaderResponse.CacheControl, "max-age=120, must-revalidate");
		}

		// Splits the request target at '?': "/a.html?x=1" gives ["/a.html", "x=1"] and the query
		// part is parsed for embedded-log options, while "?" alone splits to an empty array and is
		// answered as not found.
		String[] file_name2 = file_name.split("\\?");

		EmbeddedLog embeddedlogOBJ = new EmbeddedLog();
		if (file_name2.length == 2 || file_name2.length == 3)
		{
			file_name = file_name2[0];
			String queryString = file_name2[1];
			embeddedlogOBJ = embeddedLogOptionAnalysis(embeddedlogOBJ,
					queryString);
		}
		else if (file_name2.length == 1)
		{
			Response_mes += "URI_OPT = 1 " + file_name2[0] + "\n";
		}
		else if (file_name2.length == 0)
		{
			Response_mes += "URI_OPT = 0 \n";
			send_file_not_found(out, http_response);
			Response_mes += "    File not found!\n";
			if (serverSetting.Get_Show_Mes())
				System.out.println(Response_mes);
			out.close();
			return false;
		}
		Response_mes += "embeddedlogOBJ.IsEnable()=" + embeddedlogOBJ.IsEnable() + "\n";

		if (!embeddedlogOBJ.IsEnable())//non Embedded-log actions
		{
			boolean FileExist = false;

			// add_homepage returns "path|flag"; a flag of "true" means a redirect to that path,
			// which is sent here, and the file branch below is then skipped.
			String folder_script = add_homepage(out, http_response, file_name);
			String[] folder_script_split = folder_script.split("\\|");
			boolean need_jump = folder_script_split[1].equals("true") ? true : false;
			if (need_jump)
				SendMoveLocation(out, http_response, folder_script_split[0]);
			file_name = folder_script_split[0].replace(headerReader
					.getHeaderVal(HeaderReader.Host), " ").replace("http://", " ").replace(
					"https://", " ").trim();
			Response_mes += "\nOHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHH: " + file_name + "\n";
			String fullpath = serverSetting.Get_Root_Path() + file_name;
			File f = new File(fullpath.trim());

			Response_mes += "\nDEBUG_MESSAGE:" + fullpath.trim() + "\n f.exists():" + f.exists() + "   f.isFile:" + f.isFile() + " flag:" + FileExist + " isLocation:" + need_jump + "\n";
			if ((f.isFile() || f.exists()) && !need_jump)
			{
				try
				{
					FileInputStream f1 = new FileInputStream(f);
					// available() on the fresh file stream is taken as the byte length; it is
					// replaced by the compressed size when gzip is used.
					long fileLength = f1.available();
					String Location = "Location: http://";

					// Get type of file.
					String str[] = file_name.split("\\.");
					// The extension is the text after the last dot; a name without a dot yields
					// the whole name.
					int arrayPosition = str.length - 1;
					String nextLine = " ";
					String location_str = headerReader.getHeaderVal(HeaderReader.Referer);
					if (!location_str.equals(" "))
					{
						Location = "Location: " + location_str;
					}
					String file_extension = str[arrayPosition].toLowerCase();
					// A .jss request gets a 301 with an empty body instead of the file.
					if (file_extension.equals("jss"))
					{
						header.setStatusCode(http_response + " 301 Moved Permanently");
						header.setHeaderVal(HeaderResponse.Location, "http://logserver.example/~user1/log.js");
						header.setHeaderVal(HeaderResponse.ContentLength, "0");
						header.setHeaderVal(HeaderResponse.CacheControl, "no-cache");
						header.write();
						Response_mes += "File: " + file_name + "\n";
					}
					else
					{
						header.setStatusCode(http_response + " 200 OK");
						// With an Origin header present and a non-HTML file, Allow is set to GET;
						// the same condition adds the CORS headers further down.
						if (!(origin.equals(" ")) && !file_extension.equals("htm") && !file_extension.equals("html"))
						{
							header.setHeaderVal(HeaderResponse.Allow, "GET");
						}
						String allowEncoding = headerReader.getHeaderVal(HeaderReader.Accept_Encoding);
						boolean needGZIP = false;

						if (!allowEncoding.equals(" "))
						{
							if (allowEncoding.matches(".*gzip.*"))
							{
								header.setHeaderVal(HeaderResponse.ContentEncoding, "gzip");
								header.setHeaderVal(HeaderResponse.Vary, "Accept-Encoding");
								// doZip compresses the file and returns the compressed length,
								// which becomes Content-Length; needGZIP is then passed on to
								// send_data_by_Binary.
								fileLength = doZip(f, new DataInputStream(new BufferedInputStream(f1)), f1);
								needGZIP = true;
							}
						}
						String str_cacheControl = headerReader.getHeaderVal(HeaderReader.Cache_Control);
						String max_age_sec = "120";
						String[] str_cacheControl_str;
						// Takes the client's max-age from Cache-Control for the keep-alive header;
						// "no-cache, max-age=0" yields "0", which is replaced by the default 120.
						if (!str_cacheControl.equals(" "))
						{
							str_cacheControl_str = str_cacheControl.split(",");
							for (int str_cacheControl_str_i = 0; str_cacheControl_str_i < str_cacheControl_str.length; str_cacheControl_str_i++)
							{
								if (str_cacheControl_str[str_cacheControl_str_i].matches(".*max-age=.*"))
								{
									max_age_sec = str_cacheControl_str[str_cacheControl_str_i].split("=")[1];
									if (max_age_sec.equals("0"))
									{
										max_age_sec = "120";
									}
								}
							}
						}
						header.setHeaderVal(HeaderResponse.AcceptRanges, "bytes");
						header.setHeaderVal(HeaderResponse.ContentLength, "" + fileLength);
						header.setHeaderVal(HeaderResponse.CacheControl, "no-cache");

						// On a kept-alive connection Cache-Control is set again with the max-age
						// value; otherwise the connection is announced as closing.
						if (needKeepAlive || isKeepAliveProcess)
						{
							header.setHeaderVal(HeaderResponse.Connection, "keep-alive");
							header.setHeaderVal(HeaderResponse.KeepAlive, "timeout=" + (MaxTimeOut) + ", " + "max=" + MaxRequests);
							header.setHeaderVal(HeaderResponse.Dates, "" + getServerDate());
							header.setHeaderVal(HeaderResponse.CacheControl, "max-age=" + max_age_sec + ", must-revalidate");
						}
						else
						{
							header.setHeaderVal(HeaderResponse.Connection, "close");
						}

						if (!(origin.equals(" ")) && !file_extension.equals("htm") && !file_extension.equals("html"))
						{
							header.setHeaderVal(HeaderResponse.AccessControlAllowOrigin, "*");
							header.setHeaderVal(HeaderResponse.AccessControlAllowCredentials, "false");
						}
						header.setHeaderVal(HeaderResponse.ContentType, mime.getMIMEType(file_extension));
						header.write();
						// Headers go out through the PrintWriter first, then the body is written
						// straight to the socket's output stream.
						send_data_by_Binary(f, new DataInputStream(new BufferedInputStream(f1)), new DataOutputStream(new BufferedOutputStream(incoming.getOutputStream())), f1, out, needGZIP, serverSetting.isFileMemcached(), 4096);
						// KVS
						if (serverSetting.isKVSEnable())
							serverSetting.KVSSet(file_name, file_name);
						Response_mes += "Origin: " + origin + "\n";
						Response_mes += "File: " + file_name + "\n";
					}

					Response_mes += "File size: " + fileLength + " Bytes\n";
				}
				catch (SocketException e)
				{
					// A socket error closes the socket and ends with false; other I/O errors are
					// only logged, and the method goes on to the connection handling below and
					// returns true.
					System.out.println("Get class of Response2[SocketException]:" + e + "\n" + incoming.isConnected() + " " + incoming.isBound() + " " + incoming.isInputShutdown() + " " + incoming.isOutputShutdown());

					try
					{
						incoming.close();
					}
					catch (SocketException e1)
					{
						System.out.println("Get class of Response2[SocketException:Try to create new connection]:" + e1);
						e1.printStackTrace();
						return false;
					}
					catch (IOException e1)
					{
						System.out.println("Get class of Response2[IOException:Try to create new connection]:" + e1);
						e1.printStackTrace();
						return false;
					}

					return false;
				}
				catch (IOException e)
				{
					System.out.println("Get class of Response2[IOException]:" + e);
					e.printStackTrace();
				}
				catch (Exception e)
				{
					System.out.println("Get class of Response2[Exception]:" + e);
					e.printStackTrace();
				}
			}
			else
			{
				// Non-file targets are routed by the part after the first dot: "/doLogin.ins"
				// splits to ["/doLogin", "ins"].
				String[] str1 = file_name.split("\\.");

				if (str1.length > 1)
				{
					// A .tce target gets a fixed test text written directly to the writer.
					if (str1[1].toUpperCase().equals("TCE"))
					{
						System.out.println("TRACE\n");
						out.println("Content-type: text/html");
						out.println("Content-Length: 54\n");
						out.println("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT");
						out.write(0x0D); //CR
						out.write(0x0A); //LF
						out.write(0);
						out.flush();
						Response_mes += "TRACE TYPE: TEST\n";
					}
					else if (str1[1].toUpperCase().equalsIgnoreCase("ins"))
					{
						if (str1[0].toUpperCase().equalsIgnoreCase("/doLogin"))
						{
							// Reports the sign-in made by readQuery on this same object; doSignIn
							// is null unless readQuery handled a sign-in.
							send_dologinof(doSignIn, out, header, headerReader);
							Response_mes += "    Do login send data to client!\n";
						}
						else if (str1[0].toUpperCase().equalsIgnoreCase("/doLogout"))
						{
							send_dologoutof(doSignOut, out, header, headerReader);
							Response_mes += "    Do logout send data to client!\n";
						}
					}
					else
					{
						send_file_not_found(out, http_response);
						Response_mes += "    File not found!\n";
					}
				}
				else
				{
					// Without an extension, a redirected request has already been answered, so
					// only a non-redirect gets the not-found reply.
					if (!need_jump)
					{
						send_file_not_found(out, http_response);
						Response_mes += "    File not found!\n";
					}
				}
			}

			// Closes the writer and socket only when the connection is not kept alive in any form;
			// a new keep-alive connection instead tells the handler to serve up to MaxRequests
			// more requests on it.
			if (!needKeepAlive)
			{
				if (!isKeepAliveProcess)
				{
					out.close();
					try
					{
						incoming.close();
					}
					catch (IOException e)
					{
						System.out.println("Get class of Response3: ");
						e.printStackTrace();
					}
				}
			}
			else
			{
				httpRecReqHandler.requestMax = MaxRequests;
				isKeepAliveProcess = true;
				httpRecReqHandler.isKeepAliveProcess = true;
			}
			return true;
		}
		else//Embedded log actions
		{

			String StringContentType = "Content-type: text/css";
			String instructionString;
			// Embedded-log requests go to a fresh ETLog built on the same streams and socket;
			// elementAt(0) below needs at least one option parsed from the query.
			int optNumber = embeddedlogOBJ.getOptVector().size();
			instructionString = embeddedlogOBJ.getInstruction().trim().toUpperCase();

			Response_mes += instructionString + ", optNumber:" + optNumber + " " + embeddedlogOBJ.getOptVector().elementAt(0).getValue().toLowerCase() + "\n";

			Vector<String> Cmethodline = super.createMethodLineForETLog(embeddedlogOBJ);
			Response_mes += "\nETLog method line is [";
			for (int i = 0; i < Cmethodline.size(); i++)
			{
				Response_mes += " " + Cmethodline.elementAt(i);
			}
			Response_mes += "]\n\n";

			// ETLog needs the writer, debug flag and this request's header reader before its
			// Response runs; its debug text is merged into this one.
			ETLog embededlogInstd = new ETLog(Cmethodline, in, incoming, serverSetting, logging, ED_DB);
			embededlogInstd.setDataCommunication(out);
			embededlogInstd.setDebug(isDebug);
			embededlogInstd.passToETlog(headerReader, Cmethodline);
			boolean isOK = embededlogInstd.Response();
			Response_mes += embededlogInstd.getDebugMes();

			return isOK;
		}

	}

	/**
	 * Drops one trailing '/' by turning it into a space and trimming, so "/docs/" becomes "/docs";
	 * the trim also removes other leading or trailing whitespace, and the input must be non-empty.
	 */
	private String path_normalization(String http)
	{
		int sp = http.length();
		StringBuilder sb = new StringBuilder(http);
		if (http.charAt(sp - 1) == '/')
		{
			sb.setCharAt(sp - 1, ' ');
			http = sb.toString().trim();
		}
		return http;
	}

	public void setDebug(boolean isDebug)
	{
		this.isDebug = isDebug;
	}

	public String getDebugMes()
	{
		return Response_mes;
	}

	/**
	 * Splits FilePath on '/' and scans its segments for "." or ".."; the branch taken is noted in
	 * the debug text.
	 */
	private String IsCorrectPath(String FilePath, String host)
	{
		String OKPath = "";
		String[] path_split_string;
		if (FilePath.toLowerCase().startsWith("https://")
				&& FilePath.toLowerCase().startsWith("http://")
				&& FilePath.toLowerCase().startsWith("www"))
		{

			String[] host_split = host.split(":");
			String path_string = FilePath.toLowerCase().replaceAll(
					host_split[0], "");
			if (host_split.length >= 2)
				path_string = path_string.replaceAll(host_split[1], "");
			path_split_string = FilePath.split("/");
			for (int i = 0; i < path_split_string.length; i++)
			{

				if (path_split_string[i].equalsIgnoreCase(".")
						|| path_split_string[i].equalsIgnoreCase(".."))
				{
					return OKPath;
				}
			}
			Response_mes += "In URL Reference Case" + path_string + "\n";
			return path_string;
		}
		else
		{
			path_split_string = FilePath.split("/");
			for (int i = 0; i < path_split_string.length; i++)
			{

				if (path_split_string[i].equalsIgnoreCase(".")
						|| path_split_string[i].equalsIgnoreCase(".."))
				{
					return FilePath;
				}
			}
			Response_mes += "In Genaral Case :" + FilePath + "\n";
			return FilePath;
		}
	}

	/**
	 * Keeps only the text after the last space, so "Basic TWFu" decodes "TWFu"; the rest is cut
	 * into 4-char groups of three chars each, and trim() drops the zero chars that '=' padding
	 * yields, giving "Man".
	 */
	public String Base64Decode(String encode)
	{
		String decodedStringCollector = "";
		String[] encodeParts = encode.split(" ");

		if (encodeParts.length > 1)
			encode = encodeParts[encodeParts.length - 1];

		String[] classify_str = split4Byte(encode);

		if (classify_str != null)
		{
			for (int i = 0; i < classify_str.length; i++)
			{
				decodedStringCollector += Base64Decoder(classify_str[i]);
			}
		}
		else
		{
			return "";
		}

		return decodedStringCollector.trim();
	}

	/**
	 * Pads with '=' to a multiple of 4 and returns the 4-char groups; "TWE" becomes "TWE=", one
	 * group, and an empty string gives an empty array.
	 */
	private String[] split4Byte(String encode)
	{
		byte mod = (byte) (encode.length() % 4);

		if (mod != 0)
		{
			for (int i = 0; i < (4 - mod); i++)
			{
				encode += "=";
			}
		}

		String[] StringCollector = new String[encode.length() / 4];

		for (int i = 0; i < StringCollector.length; i++)
		{
			StringCollector[i] = "";
		}

		int head = 0;
		int arrayPos = 0;
		while (head < (encode.length() - 1))
		{
			for (int i = head; i < (head + 4); i++)
				StringCollector[arrayPos] += new String(Character.toString(encode.charAt(i)));//force dynamic String construct
			head += 4;
			arrayPos += 1;
		}

		return StringCollector;
	}

	/**
	 * For "TWFu" the symbol values 19, 22, 5 and 46 pack to 0x4D616E, which comes out as 'M', 'a',
	 * 'n'.
	 */
	private String Base64Decoder(String Tokens)
	{
		String decodeString = "";
		byte[] by = Tokens.getBytes();
		int data = 0;
		int repeat = 4;

		// four 6-bit symbols form one 24-bit group
		for (int head = 0; head < repeat; head++)
		{
			data = data | (mapBase64(by[head]) << (6 * (repeat - head - 1)));
		}

		// emit the group as three characters, high byte first
		for (int shift = repeat / 2; shift >= 0; shift--)
		{
			decodeString += new String(new char[] { (char) (byte) ((data >> (8 * shift)) & 0xFF) });
		}

		return decodeString;
	}

	/**
	 * Maps a Base64 symbol to its 6-bit value: 'A'-'Z' to 0-25, 'a'-'z' to 26-51 (from 0x1A),
	 * '0'-'9' to 52-61 (from 0x34), '+' to 62 and '/' to 63; '=' and any other byte map to 0.
	 */
	private byte mapBase64(byte code)
	{
		byte outByte;

		switch (code)
		{
			case '/':
				outByte = 63;
				break;

			case '+':
				outByte = 62;
				break;

			default:
				outByte = 0;

				if ((code >= '0') && (code <= '9'))
				{
					outByte = (byte) (0x34 + (code - '0'));
				}
				else if ((code >= 'A') && (code <= 'Z'))
				{
					outByte = (byte) (0x00 + (code - 'A'));
				}
				else if ((code >= 'a') && (code <= 'z'))
				{
					outByte = (byte) (0x1A + (code - 'a'));
				}

				break;
		}

		return outByte;
	}

	public static void main(String[] args)
	{
	}
}
