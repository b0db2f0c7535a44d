/*
 * Parses the header lines of an HTTP request from a BufferedReader into a fixed table of known
 * header slots, keyed by the int constants below, and lets callers read them back by constant.
 * read() consumes lines up to the first blank line or the end of the stream. It matches each
 * header name case-insensitively against a fixed list and stores the joined value in the inner
 * Header table through setHeaderVal. It also keeps the raw lines for toString() and a trace for
 * getDebugMes(). A slot that was never set holds a single space, and getHeaderVal returns that
 * space as is, so read() must run before headers or toString() are queried.
 */
package SkyBlue.LCP.Httpd.Methods;

import java.io.BufferedReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class HeaderReader{

//  Input Buffer
    BufferedReader fromClient;
//=============================================
//    Public static final
//=============================================
      public static final int User_Agent = 1;
      /**
       * Like User_Agent above, each key constant is distinct and has exactly one slot in
       * Header.headerVal. The keys are only ever compared for equality, so their numeric values
       * carry no order.
       */
      public static final int Referer = 2;
      public static final int Orig_URL = 3;
      public static final int Accept = 4;
      public static final int Accept_Charset = 5;
      public static final int Accept_Encoding = 6;
      public static final int Accept_Language = 7;
      public static final int Authorization = 8;
      public static final int Content_Encoding = 9;
      public static final int Content_Language = 16;
      public static final int Content_Length = 41;
      public static final int Content_Type = 17;
      public static final int Date = 18;
      public static final int Forwarded = 19;
      public static final int From = 20;
      public static final int Link = 21;
      public static final int Unlink = 32;
      public static final int Host = 33;
      public static final int Connection = 34;
      public static final int Cache_Control = 35;
      public static final int Upgrade = 36;
      public static final int Sec_WebSocket_Key = 37;
      public static final int Sec_WebSocket_Version = 38;
      public static final int Sec_WebSocket_Extensions = 39;
      public static final int Cookie = 40;
      public static final int Access_Control_Request_Method = 48;
      public static final int Access_Control_Request_Headers = 49;
//------------------------------------------------------------
//      LCPHTTPD ORIGIN HED
//------------------------------------------------------------
      public static final int Encrypted_Username = 53;
      public static final int Encrypted_Password = 54;
      public static final int Encryptional_Key = 50;
      public static final int X_Requested_With = 51;
      public static final int Upgrade_Insecure_Requests = 52;

 /**
  * Only controls what getDebugMes returns; read() builds debugMes whether or not debugging is on.
  */
 private boolean isDebug = false;
 /**
  * Set true at the end of every read() call, even when reading stopped on an exception; toString()
  * returns an empty string until then.
  */
 public boolean isReaded = false;

       // Constructor header reader.
    public HeaderReader(BufferedReader fromClient){
        this.fromClient = fromClient;
        isReaded = false;
    }
    public void setDebug(boolean mes){
        isDebug = mes;
    }
    /**
     * read() resets this to a banner at its start and appends one line for each recognised header.
     */
    String debugMes = "";
    public String getDebugMes(){
        // While debug is off, the caller gets a single space instead of the trace.
        String rtn = " ";
        if(isDebug){
            rtn = debugMes;
        }
        return rtn;
    }
// isCheckedCVE20146271 : true = checked
              //     :false = unChecked
public boolean isCheckedCVE20146271 = true;
/**
 * Returns true when the stored value of header Head, with all spaces removed, has an opening
 * parenthesis immediately followed by a closing one. Example: "() { :; }" becomes "(){:;}" and
 * matches at index 0, while "f (x)" becomes "f(x)" and does not match. An unset header holds " ",
 * which trims to an empty string, so the loop runs zero times and the result is false.
 */
public boolean isAttackedCVE20146271(int Head){
               // Call this method, check to CVE-2014-6271
                String str = getHeaderVal(Head)
                                .trim().replace(" ","");
                //Scanning content for "()"
                boolean rtn = false;
                if(str.equals(" ")){
                }else{
                   // The bound length-1 keeps charAt(i+1) inside the string; a one-character value
                   // gives no iterations.
                   for(int i =0;i<str.length()-1;i++){
                       if(str.charAt(i) == '(' && str.charAt(i+1) == ')'){
                             rtn=true;
                            break;
                       }
                   }
                }
                return rtn;
}



//=======================================
//   Header Value Methods
//=======================================
     private String  HttpVersion = "HTTP/1.1";

      public void setHttpVersion(String value){
            // Only these three exact, case-sensitive strings are accepted. Anything else, for
            // example "http/1.1", leaves the previous version (default HTTP/1.1) in place.
            if(     value.equals("HTTP/1.0")||
                        value.equals("HTTP/1.1")||
                        value.equals("HTTP/2.0")){
                      HttpVersion = value;
            }
      }
      public String getHttpVersion(){
            return HttpVersion;
      }
    /**
     * Lookup table with one slot per key constant, 32 in all; each slot starts as a single space,
     * which marks it unset.
     */
    class Header{
      // Header Default Value.
      private HeaderVal headerVal [] = {
              //Request Header. Raw Request Headers.
                /*  Request Header Val*/
                     new HeaderVal(User_Agent , " "),
                     new HeaderVal(Accept  , " "),
                     new HeaderVal(Host , " "),

           /*try Raw Request Headers*/
                     new HeaderVal(Orig_URL , " "),
                     new HeaderVal(Referer , " "),
                     new HeaderVal(Accept_Charset , " "),
                     new HeaderVal(Accept_Encoding , " "),
                     new HeaderVal(Accept_Language , " "),
                     new HeaderVal(Authorization , " "),


                     new HeaderVal(Access_Control_Request_Method , " "),
                     new HeaderVal(Access_Control_Request_Headers , " "),

           /*try Raw Entity Headers */
                     new HeaderVal(Content_Encoding , " "),
                     new HeaderVal(Content_Language , " "),
                     new HeaderVal(Content_Length , " "),
                     new HeaderVal(Content_Type , " "),

           /*try Raw General Headers*/
                     new HeaderVal(Date , " "),
                     new HeaderVal(Forwarded , " "),
                     new HeaderVal(From , " "),
                     new HeaderVal(Link , " "),
                     new HeaderVal(Unlink , " "),
                     new HeaderVal(Cache_Control , " "),
                     new HeaderVal(Connection , " "),
                     new HeaderVal(Upgrade , " "),

        /*Websocket Vals*/
                     new HeaderVal(Sec_WebSocket_Extensions , " "),
                     new HeaderVal(Sec_WebSocket_Version , " "),
                     new HeaderVal(Sec_WebSocket_Key , " "),

        /*Coockies*/
                     new HeaderVal(Encrypted_Username , " "),
                     new HeaderVal(Encrypted_Password , " "),
                     new HeaderVal(Encryptional_Key , " "),
                     new HeaderVal(X_Requested_With , " "),
                     new HeaderVal(Upgrade_Insecure_Requests , " "),
                     new HeaderVal(Cookie , " ")
        };

     /**
      * Searches the slots in order and overwrites the first one with this key; a key that has no
      * slot is ignored. A request header that appears twice therefore keeps only its last value.
      */
     public void setHeader(int Key ,String Val){
             int l = headerVal.length;
             for(int i = 0 ; i<l ; i++){
                 if(Key == headerVal[i].Key){
                       headerVal[i].Val = Val;
                       break;
                 }
             }
      }

    /**
     * Returns the slot's value, or a single space when no slot has this key. That is the same
     * value an unset slot holds, so callers cannot tell the two cases apart.
     */
    public String getHeader(int Key){
           String rtn = " ";
           int l = headerVal.length;
           for(int i = 0 ; i<l ; i++){
               if(Key == headerVal[i].Key){
                     rtn = headerVal[i].Val;
                     break;
               }
           }
        return rtn;
   }
}

 /**
  * One table per reader; every header value stored for the request lives here.
  */
 Header header = new Header();


      public String getHeaderVal(int Key){
             return header.getHeader(Key);
      }
      public void setHeaderVal(int Key ,String Val){
         header.setHeader(Key,Val);
      }

    //====================================
    //              Reader Logic
    //====================================

     private boolean equals(Vector<String> vec,String str){
           // Compares the first token, trimmed and upper-cased, with a name that includes its
           // colon, so "host:" and "Host:" both match "HOST:". The vector needs at least one
           // element; a line made only of whitespace gives none, elementAt(0) throws, and read()'s
           // catch ends the reading there.
           return((vec.elementAt(0)).trim().toUpperCase().equals(str));
     }

    private String getHeaderValue(Vector<String> vec){
           // Joins the tokens after the name with single spaces, so runs of whitespace inside a
           // value collapse: tokens ["Accept:", "a,", "b"] give "a, b". A header with no value
           // yields an empty string, which replaces the one-space default.
           String rtn = "";
           int vecl = vec.size();
           for(int i = 1 ;i < vecl;i++){
                rtn += vec.elementAt(i)+" ";
           }
           return rtn.trim();
     }


    public void read(){
            // Starts a fresh trace for this request; it is built even when debug is off, because
            // getDebugMes only decides whether to hand it out.
            debugMes = "\n===============================\n"+
                "Request header sent by browser.\n"+
                "===============================\n";
            StringTokenizer HeadertoString;
            String str;
            String headerVal; // Hode row header string value ;
       try{
           str = "";
           // readLine returns lines without their terminators, so the blank line that ends the
           // header block arrives as an empty string and stops the loop; the end of the stream
           // (null) stops it too.
           str = fromClient.readLine();
           while(str != null && !(str.equals(""))
               &&!(str.equals("\n"))
               &&!(str.equals("\r\n"))){
               // Keeps the raw line with CRLF restored for toString(). This buffer is never
               // cleared here, so a second read() call appends to the first.
               toString += str+"\r\n";
               Vector<String> vec = new Vector<String>();

               // Putting a space after the first colon separates names from values written without
               // one: "Host:example.com" becomes tokens "Host:" and "example.com". With a space
               // before the colon, as in "Host : x", the first token is "Host", so the line falls
               // through to the unknown-header branch.
               HeadertoString =  new StringTokenizer(str.trim().replaceFirst(":", ": "));
                while (HeadertoString.hasMoreTokens()) {
                     vec.addElement(HeadertoString.nextToken());
                }
                // Each branch below does the same three steps for one header name: it appends the
                // name to the trace, joins the value and stores it under the matching key. A new
                // header needs both a branch here and a slot in Header.headerVal, or setHeaderVal
                // drops its value.
                if(equals(vec,"HOST:")){
                    debugMes += "HOST: ";
                    headerVal = getHeaderValue(vec);
                    debugMes += headerVal + "\n";
                    setHeaderVal(Host,headerVal);
                }
              else if(equals(vec,  "UPGRADE-INSECURE-REQUESTS:")){
                debugMes += "UPGRADE-INSECURE-REQUESTS: ";
                headerVal = getHeaderValue(vec);
                debugMes += headerVal + "\n";
                setHeaderVal(Upgrade_Insecure_Requests,headerVal);
              }
              else if(equals(vec, "REFERER:")){
                debugMes += "REFERER: ";
                 headerVal = getHeaderValue(vec);
                 debugMes += headerVal + "\n";
                 setHeaderVal(Referer,headerVal);
              }
              else if(equals(vec,"USER-AGENT:")){
                debugMes += "USER-AGENT: ";
                 headerVal = getHeaderValue(vec);
                 debugMes += headerVal + "\n";
                 setHeaderVal(User_Agent,headerVal);
              }
              else if(equals(vec,"ACCEPT:")){
                debugMes += "ACCEPT: ";
                 headerVal = getHeaderValue(vec);
                 debugMes += headerVal + "\n";
                 setHeaderVal(Accept,headerVal);
              }
              else if(equals(vec,"ORIGIN:")){
                // The request's Origin header is stored under the Orig_URL key.
                debugMes += "ORIGIN: ";
                 headerVal = getHeaderValue(vec);
                 debugMes += headerVal + "\n";
                 setHeaderVal(Orig_URL,headerVal);
              }
              else if(equals(vec,"ACCEPT-CHARSET:")){
                debugMes += "ACCEPT-CHARSET: ";
                 headerVal = getHeaderValue(vec);
                 debugMes += headerVal + "\n";
                 setHeaderVal(Accept_Charset,headerVal);
              }
              else if(equals(vec,"ACCEPT-ENCODING:")){
                debugMes += "ACCEPT-ENCODING: ";
                 headerVal = getHeaderValue(vec);
                 debugMes += headerVal + "\n";
                 setHeaderVal(Accept_Encoding,headerVal);
              }
              else if(equals(vec,"ACCEPT-LANGUAGE:")){
                 debugMes += "ACCEPT-LANGUAGE: ";
                 headerVal = getHeaderValue(vec);
                 debugMes += headerVal + "\n";
                 setHeaderVal(Accept_Language,headerVal);
               }
              else if(equals(vec,"AUTHORIZATION:")){
                    debugMes += "AUTHORIZATION: ";
                     headerVal = getHeaderValue(vec);
                    debugMes += headerVal + "\n";
                    setHeaderVal(Authorization,headerVal);
               }
              else if(equals(vec,"ACCESS-CONTROL-REQUEST-HEADERS:")){
                     debugMes += "ACCESS-CONTROL-REQUEST-HEADERS: ";
                     headerVal = getHeaderValue(vec);
                     debugMes += headerVal + "\n";
                     setHeaderVal(Access_Control_Request_Headers,headerVal);
                }
              else if(equals(vec,"ACCESS-CONTROL-REQUEST-METHOD:")){
                         debugMes += "ACCESS-CONTROL-REQUEST-METHOD: ";
                         headerVal = getHeaderValue(vec);
                         debugMes += headerVal + "\n";
                         setHeaderVal(Access_Control_Request_Method,headerVal);
                 }
              else if(equals(vec,"CONTENT-ENCODING:")){
                        debugMes += "CONTENT-ENCODING: ";
                        headerVal = getHeaderValue(vec);
                        debugMes += headerVal + "\n";
                        setHeaderVal(Content_Encoding,headerVal);
                 }
                else if(equals(vec,"CONTENT-LANGUAGE:")){
                         debugMes += "CONTENT-LANGUAGE: ";
                         headerVal = getHeaderValue(vec);
                         debugMes += headerVal + "\n";
                         setHeaderVal(Content_Language,headerVal);
                }
                else if(equals(vec,"CONTENT-LENGTH:")){
                          debugMes += "CONTENT-LENGTH: ";
                          headerVal = getHeaderValue(vec);
                          debugMes += headerVal + "\n";
                          setHeaderVal(Content_Length,headerVal);
                }
                else if(equals(vec,"CONTENT-TYPE:")){
                           debugMes += "CONTENT-TYPE: ";
                           headerVal = getHeaderValue(vec);
                           debugMes += headerVal + "\n";
                           setHeaderVal(Content_Type,headerVal);
                }
             else if(equals(vec,"DATE:")){
                       debugMes += "DATE: ";
                        headerVal = getHeaderValue(vec);
                        debugMes += headerVal + "\n";
                        setHeaderVal(Date,headerVal);

               }
           else if(equals(vec,"FORWARDED:")){
                    debugMes += "FORWARDED: ";
                   headerVal = getHeaderValue(vec);
                    debugMes += headerVal + "\n";
                    setHeaderVal(Forwarded,headerVal);

             }
          else if(equals(vec,"FROM:")){
                     debugMes += "FROM: ";
                      headerVal = getHeaderValue(vec);
                      debugMes += headerVal + "\n";
                      setHeaderVal(From,headerVal);
            }

          else if(equals(vec,"CONNECTION:")){
                    debugMes += "CONNECTION: ";
                     headerVal = getHeaderValue(vec);
                     debugMes += headerVal + "\n";
                     setHeaderVal(Connection,headerVal);
           }

		  else if(equals(vec,"CACHE-CONTROL:")){
                    debugMes += "CACHE-CONTROL: ";
                     headerVal = getHeaderValue(vec);
                     debugMes += headerVal + "\n";
                     setHeaderVal(Cache_Control,headerVal);
           }

          else if(equals(vec,"UPGRADE:")){
                    debugMes += "UPGRADE: ";
                     headerVal = getHeaderValue(vec);
                     debugMes += headerVal + "\n";
                     setHeaderVal(Upgrade,headerVal);
           }

          else if(equals(vec,"SEC-WEBSOCKET-KEY:")){
                      debugMes += "SEC-WEBSOCKET-KEY: ";
                      headerVal = getHeaderValue(vec);
                      debugMes += headerVal + "\n";
                      setHeaderVal(Sec_WebSocket_Key,headerVal);
           }
            else if(equals(vec,"SEC-WEBSOCKET-VERSION:")){
                        debugMes += "SEC-WEBSOCKET-VERSION: ";
                        headerVal = getHeaderValue(vec);
                        debugMes += headerVal + "\n";
                        setHeaderVal(Sec_WebSocket_Version,headerVal);
           }
           else if(equals(vec,"SEC-WEBSOCKET-EXTENSIONS:")){
                        debugMes += "SEC-WEBSOCKET-EXTENSIONS: ";
                        headerVal = getHeaderValue(vec);
                        debugMes += headerVal + "\n";
                        setHeaderVal(Sec_WebSocket_Extensions,headerVal);
           }

        /*LCPHTTPD COOKIE HEADER ORIGIN
           "Encrypted-Username",
           "Encrypted-Password",
           "Encryptional-Key",
           "X-Requested-With",
           "Upgrade-Insecure-Requests"
         */
          else if(equals(vec,"ENCRYPTED-USERNAME:")){
                      debugMes += "ENCRYPTED-USERNAME: ";
                      headerVal = getHeaderValue(vec);
                      debugMes += headerVal + "\n";
                      setHeaderVal(Encrypted_Username,headerVal);
           }

          else if(equals(vec,"ENCRYPTED-PASSWORD:")){
                      debugMes += "ENCRYPTED-PASSWORD: ";
                      headerVal = getHeaderValue(vec);
                      debugMes += headerVal + "\n";
                      setHeaderVal(Encrypted_Password,headerVal);
           }
         else if(equals(vec,"ENCRYPTIONAL-KEY:")){
                      debugMes += "ENCRYPTIONAL-KEY: ";
                      headerVal = getHeaderValue(vec);
                      debugMes += headerVal + "\n";
                      setHeaderVal(Encryptional_Key,headerVal);
          }

           else if(equals(vec, "X-REQUESTED-WITH:")){
                       debugMes += "X-REQUESTED-WITH: ";
                       headerVal = getHeaderValue(vec);
                       debugMes += headerVal + "\n";
                       setHeaderVal(X_Requested_With,headerVal);
           }
       else if(equals(vec,"COOKIE:")){
                   debugMes += "COOKIE: ";
                   headerVal = getHeaderValue(vec);
                   debugMes += headerVal + "\n";
                   setHeaderVal(Cookie,headerVal);
              }
       else{
                 // Any header name without a branch is printed to standard output together with
                 // its line and is otherwise discarded.
                 System.out.println("THIS IS error:"+str);
      }
               vec.clear();  //equals clear to Vecter obj
               str = "";
               str = fromClient.readLine(); // Nextline
          }

            str = "";
            debugMes += "===============================\n\n";
       }catch(Exception e){ System.out.println(e); }
            // Runs after the try/catch, so an I/O error or the empty-token exception still marks
            // the reader as read, keeping whatever headers were stored before it.
            isReaded = true;
    }

    /**
     * Raw header lines collected by read(), each ending in CRLF.
     */
    String toString = "";
    public String toString(){
        String rtn = "";
        // Until read() has finished, callers get an empty string rather than a partial buffer.
        if(isReaded){
            rtn = toString;
        }
        return rtn;
    }
}
