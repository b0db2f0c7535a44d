/*
 * Builds the header block of an HTTP response and sends it through a PrintWriter. Callers set the
 * status line with setStatusCode and header values by the int constants below through
 * setHeaderVal. The inner Header table holds one slot per constant. write() renders the status
 * line and every slot whose value is not a single space, in the table's fixed order, then a blank
 * line, and flushes. The Server slot is preset and cannot be changed through setHeaderVal.
 */
package SkyBlue.LCP.Httpd.Methods;

import java.io.PrintWriter;

public class HeaderResponse{
//=======================================================
//      Static Fields
//=======================================================
    public static final int AcceptRanges = 0x10000000;//Range
    /**
     * Like AcceptRanges above, each key is distinct and has one slot in Header.headerVal. In this
     * class the keys are only compared for equality, so the hex values serve purely as identities.
     */
    public static final int CacheControl = 0x20000000; //PublicPrivate NoChache
    public static final int ContentLength = 0x30000000; //byte
    public static final int ContentType = 0x40000000; // mimetype
    public static final int ContentEncoding = 0x50000000; //accept-encoding -> identify
    public static final int Server = 0x60000000;
    public static final int Connection = 0x70000000; //closed or Keep-Alive
    public static final int Location = 0x80000000; //URL value header response
//=======================================================
//  CORS Response Header Field(cross-origin resource sharing)
//=======================================================
    public static final int AccessControlAllowOrigin = 0x90000000;
    public static final int AccessControlAllowCredentials = 0x11000000;

//=======================================================
//    Other Response Header Field
//=======================================================
    public static final int Allow = 0x12000000;
    public static final int KeepAlive = 0x13000000;
    public static final int Dates = 0x14000000;
//=======================================================
    public static final int Upgrade = 0x15000000;
    public static final int Vary = 0x16000000;
//=======================================================

//=======================================================
    public static final int AccessControlAllowMethods = 0x17000000;
    public static final int AccessControlAllowHeaders = 0x18000000;
    public static final int AccessControlExposeHeaders = 0x19000000;
    public static final int AccessControlMaxAge = 0x21000000;
//=======================================================

//=======================================================
    public static final int ServerEtTimestamp = 0x22000000;
    public static final int EtServerTimestamp = 0x23000000;
    public static final int ServerBrowserTimestamp = 0x24000000;
    public static final int BrowserServerTimestamp = 0x25000000;
//=======================================================
    //Websocket Header Value
     public static final int Sec_WebSocket_Accept = 0x26000000;
//=======================================================

    public static final String NEWLINE = "\r\n";
    /**
     * Only controls getDebugMes. Nothing in this class appends to debugMes, so with debug on,
     * getDebugMes returns whatever that field holds, initially an empty string.
     */
    boolean isDebug = false;
    private boolean isCGIEnable = false;
    String debugMes = "";
    public void setDebug(boolean mes){
        isDebug = mes;
    }
    public String getDebugMes(){
        String rtn = " ";
        if(isDebug){
            rtn = debugMes;
        }
        return rtn;
    }
//==========================================
//  DEFINE Fields.
//===========================================

    private String  HttpVersion = "HTTP/1.1";
    /**
     * write() prints to and flushes this writer; the constructor stores it as given.
     */
    PrintWriter toClient;

    public void setEnableCGI(boolean bool){
        isCGIEnable = bool;
    }
    public boolean isCGIEnable(){
        return isCGIEnable;
    }
      // Constructor header writer.
    public HeaderResponse(PrintWriter toClient){
        this.toClient = toClient;
    }
//===========================================
//      Methods
//============================================
      public void setHttpVersion(String value){
          // Accepts the three versions in any letter case but stores HTTP/1.0 as HTTP/1.1; any
          // other value leaves the current version unchanged. For example, "http/2.0" is stored
          // exactly as typed, in lowercase.
          if(value.equalsIgnoreCase("HTTP/1.0")||
                  value.equalsIgnoreCase("HTTP/1.1")||
                  value.equalsIgnoreCase("HTTP/2.0")){
                if(value.equalsIgnoreCase("HTTP/1.0")){
                    HttpVersion = "HTTP/1.1";
                }else{
                    HttpVersion = value;
                }
          }
      }

      public String getHttpVersion(){
            return HttpVersion;
      }

      /**
       * Replaces the whole first line of the response, so the caller supplies version, code and
       * reason together, such as "HTTP/1.1 200 OK". Until this is called, the line is the 400 Bad
       * Request default.
       */
      public void setStatusCode(String code){
            header.setStatusCode(code);
      }

    class Header{

        private String statusCode = "HTTP/1.1 400 Bad Request";
         /**
          * The array order is the order in which headers are written, with Server first. Each
          * other slot starts as a single space, which createResponseHeader treats as unset.
          */
         private HeaderVal headerVal [] = {
              new HeaderVal(Server , "Blue-sky-Server/1.1"),
              new HeaderVal(AcceptRanges , " "),
              new HeaderVal(CacheControl , " "),
              new HeaderVal(ContentLength , " "),
              new HeaderVal(ContentEncoding , " "),
              new HeaderVal(Vary , " "),
              new HeaderVal(KeepAlive , " "),
              new HeaderVal(ContentType , " "),
              new HeaderVal(Connection , " "),
              new HeaderVal(Dates , " "),
              new HeaderVal(Location , " "),
              new HeaderVal(AccessControlAllowOrigin , " "),
              new HeaderVal(AccessControlAllowCredentials , " "),
              new HeaderVal(AccessControlAllowMethods , " "),
              new HeaderVal(AccessControlAllowHeaders , " "),
              new HeaderVal(AccessControlExposeHeaders , " "),
              new HeaderVal(AccessControlMaxAge , " "),
              new HeaderVal(ServerEtTimestamp , " "),
              new HeaderVal(EtServerTimestamp , " "),
              new HeaderVal(ServerBrowserTimestamp , " "),
              new HeaderVal(BrowserServerTimestamp , " "),
              new HeaderVal(Allow , " "),
              new HeaderVal(Sec_WebSocket_Accept , " "),
              new HeaderVal(Upgrade,  " ")
        };
      public void setStatusCode(String code){
           statusCode = code;
      }

     public void setHeader(int Key ,String Val){
             // The Server slot keeps its preset value because any attempt to set it returns early;
             // other keys with no slot are ignored by the search.
             if(Key==Server){ return; }
             int l = headerVal.length;
             for(int i = 0 ; i<l ; i++){
                 if(Key == headerVal[i].Key){
                       headerVal[i].Val = Val;
                       break;
                 }
             }
      }

    /**
     * Returns " " both for an unset slot and for a key with no slot.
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

   /**
    * Starts with the status line, then appends "Name: value" and CRLF for each set slot in array
    * order. For example, after ContentType is set to "text/html" and ContentLength to "5", the
    * output is the status line, the Server line, "Content-Length: 5" and then "Content-Type:
    * text/html", each ending in CRLF. The header name comes from the slot's key, not from its
    * position in the array.
    */
   public String createResponseHeader(){
       String rtn = statusCode+NEWLINE;
       for(HeaderVal hv: headerVal){
           // Only a value exactly equal to one space is skipped; an empty string is still written,
           // as "Name: ".
           if(!hv.Val.equals(" ")){
                 if(hv.Key == Server){
                       rtn += ("Server: "+hv.Val+NEWLINE);
                 }else if(hv.Key == AcceptRanges){
                        rtn += ("Accept-Ranges: "+hv.Val+NEWLINE);
                 }else if(hv.Key == CacheControl){
                        rtn += ("Cache-Control: "+hv.Val+NEWLINE);
                 }else if(hv.Key == ContentLength){
                        rtn += ("Content-Length: "+hv.Val+NEWLINE);
                 }else if(hv.Key == ContentEncoding){
                        rtn += ("Content-Encoding: "+hv.Val+NEWLINE);
                 }else if(hv.Key == Vary){
                        rtn += ("Vary: "+hv.Val+NEWLINE);
                 }else if(hv.Key == KeepAlive){
                        rtn += ("Keep-Alive: "+hv.Val+NEWLINE);
                 }else if(hv.Key == ContentType){
                        rtn += ("Content-Type: "+hv.Val+NEWLINE);
                 }else if(hv.Key == Connection){
                        rtn += ("Connection: "+hv.Val+NEWLINE);
                 }else if(hv.Key == Dates){
                        rtn += ("Date: "+hv.Val+NEWLINE);
                 }else if(hv.Key == Location){
                       rtn += ("Location: "+hv.Val+NEWLINE);
                   }else if(hv.Key == AccessControlAllowOrigin){
                        rtn += ("Access-Control-Allow-Origin: "+hv.Val+NEWLINE);
                   }else if(hv.Key == AccessControlAllowCredentials){
                        rtn += ("Access-Control-Allow-Credentials: "+hv.Val+NEWLINE);
                   }else if(hv.Key == AccessControlAllowHeaders){
                         rtn += ("Access-Control-Allow-Headers: "+hv.Val+NEWLINE);
                    }else if(hv.Key == AccessControlAllowMethods){
                          rtn += ("Access-Control-Allow-Methods: "+hv.Val+NEWLINE);
                    }else if(hv.Key == AccessControlExposeHeaders){
                          rtn += ("Access-Control-Expose-Headers: "+hv.Val+NEWLINE);
                    }else if(hv.Key == AccessControlMaxAge){
                          rtn += ("Access-Control-Max-Age: "+hv.Val+NEWLINE);
                    }else if(hv.Key == ServerEtTimestamp){
                           rtn += ("Server-Et-Timestamp: "+hv.Val+NEWLINE);
                    }else if(hv.Key == EtServerTimestamp){
                            rtn += ("Et-Server-Timestamp: "+hv.Val+NEWLINE);
                    }else if(hv.Key == ServerBrowserTimestamp){
                            rtn += ("Server-Browser-Timestamp: "+hv.Val+NEWLINE);
                    }else if(hv.Key == BrowserServerTimestamp){
                            rtn += ("Browser-Server-Timestamp: "+hv.Val+NEWLINE);
                    }else if(hv.Key == Allow){
                          rtn += ("Allow: "+hv.Val+NEWLINE);
                    }else if(hv.Key == Sec_WebSocket_Accept){
                         rtn += ("Sec-WebSocket-Accept: "+hv.Val+NEWLINE);
                    }else if(hv.Key == Upgrade){
                            rtn += ("Upgrade: "+hv.Val+NEWLINE);
                    }

           }
       }

       return rtn;
   }
}
//=======================================
//   Header Value Methods
//=======================================
   Header header = new Header();
   public void setHeaderVal(int Key ,String Val){
       header.setHeader(Key,Val);
   }
   public String getHeaderVal(int Key){
          return header.getHeader(Key);
   }

   /**
    * The extra CRLF after the last header line ends the header section, so anything the caller
    * prints next becomes the body. The flush sends the header even if no body follows.
    */
   public void write(){
        String s = header.createResponseHeader();
        toClient.print(s);
        toClient.print(NEWLINE);
        toClient.flush();
    }
}
