/*
 * Performs HTTP Basic authentication for one request. doAuth reads the Authorization header
 * through HeaderReader and decodes its Base64 credentials with a hand-written decoder. It then
 * compares the user and password with the pair configured for needAuthPath. When the check fails,
 * a 401 response with a Basic challenge is written straight to the client stream. Each step is
 * logged into Response_mes, which getDebugMes returns only after setDebug(true).
 */
package SkyBlue.LCP.Httpd.Methods;

import SkyBlue.LCP.Httpd.core.ServerSetting;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Authentication extends SendData
{
    HeaderReader headerReader;
    DataOutputStream toClient;
    DataInputStream fromClient;
    String needAuthPath = "";

    public Authentication( ServerSetting serverSetting, String needAuthPath, HeaderReader headerReader, DataOutputStream toClient, DataInputStream fromClient ){
        super( serverSetting );
        this.headerReader = headerReader;
        this.toClient = toClient;
        this.fromClient = fromClient;
        this.needAuthPath = needAuthPath;
    }


    /**
     * Returns true only when the decoded text has exactly one colon and both halves equal the
     * configured pair; otherwise the 401 is sent before false is returned.
     */
    public boolean doAuth( ){
        boolean auth = false;

        Response_mes += "-----Authorization header debug message-----\n";
        Response_mes += headerReader.getDebugMes()+"\n\n";

        //get Authorization message from User Agent.
        String Authorization = headerReader.getHeaderVal( HeaderReader.Authorization );

        System.out.println( Authorization );
        //Base64Decode
        String[] AuthorizationArray = Authorization.split(" ");
        // Drops the scheme word when it is "Basic" in any letter case and keeps the token after
        // it.
        if( AuthorizationArray.length > 0 ) {
            if (AuthorizationArray[0].toUpperCase().equals("BASIC")) {
                Authorization = AuthorizationArray[1];
            }
        }
        // Base64Decode also keeps only the last space-separated token, so a header with another
        // scheme word still has its final token decoded.
        Authorization = Base64Decode( Authorization );

        //Authorization check.
        if( checkAuthMes( Authorization ) ){
            Response_mes += "Authorization from browser: "+Authorization+"\n\n";
            auth = isAuthorized( Authorization );
        }else{
            Response_mes += "Authorization from browser: auth message is not incorrect pattern.\n\n";
            auth = false;
        }
        //done authorization
        if( !auth ) sendRequireAuth();

        return auth;
    }

    private boolean isAuthorized( String authMes ){
        boolean auth = false;   //reserve

        // Exact, case-sensitive match of both parts. For example, "user:" splits into "user" and
        // "", which matches only an empty configured password.
        String[] userpass = serverSetting.getAuthUserPass(needAuthPath);
        //keep an empty password as an element
        String[] authMesArray = authMes.split(":", -1);
        auth = userpass[0].equals(authMesArray[0]) && userpass[1].equals(authMesArray[1]);

        return auth;
    }


    private boolean sendRequireAuth(){
        boolean success = false;
        String Response = "";
        // Content-Length counts only the body characters; the header lines end in bare line feeds.
        String Response_body = "<html><head><title>401 Unauthorized</title></head><body>401 Unauthorized</body></html>";
        String Response_Header = "";
        Response_Header += "HTTP/1.1 401 Authorization Required\n";
        Response_Header += "WWW-Authenticate: Basic realm=\"ninsho\"\n";
        Response_Header += "Server: Bluefin-Server/1.0\n";
        Response_Header += "Accept-Ranges: bytes\n";
        Response_Header += "Connection: close\n";
        Response_Header += "Content-Length: "+Response_body.length()+"\n\n";
        Response = Response_Header + Response_body;

        try {
            toClient.writeBytes( Response );
            // After the body, the bytes CR, LF and NUL are also written before the flush.
            toClient.write( new byte[]{ '\r', '\n', 0x00 } );
            toClient.flush();

            Response_mes += "\n\n%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%\n";
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Counts colons; exactly one is required, so "a:b" passes while "a:b:c" and "ab" fail.
     */
    private boolean checkAuthMes( String authMes ){
        int colonNum = 0;

        for( int i=0; i<authMes.length(); i++ ){
            if( authMes.charAt( i ) == ':' )
                colonNum++;
        }

        if( colonNum != 1 ) return false;

        return true;
    }


    //============================      message
    private String Response_mes = "";
    private boolean isDebug = false;
    public void setDebug( boolean bool )
    {
        isDebug = bool;
    }
    public String getDebugMes()
    {
        // Without debug mode a single space is returned instead of the log.
        if( isDebug )
            return Response_mes;
        else return " ";
    }



    //==========================================================================================================
    //
    // base64 Decode
    //
    //==========================================================================================================
    //method: Base64Decode
    //
    public String Base64Decode( String src_six ){
        String src_eight = "";
        String[] src_six_array = src_six.split( " " );          //last string is encoded message string.

        if( src_six_array.length > 1 )                          //in case if split with blank, extract last encoded String.
            src_six = src_six_array[src_six_array.length-1];

        // Decodes in groups of four characters, each giving three. '=' padding maps to 0 and so
        // yields NUL characters, which the final trim removes together with leading and trailing
        // whitespace.
        String[] src_four = split4Byte( src_six );
        if( src_four == null ) return "";

        for( int i=0; i<src_four.length; i++ ){
            src_eight = src_eight + Base64Decoder( src_four[i] );
        }

        return src_eight.trim();
    }
    //method: split4Byte
    //
    private String[] split4Byte( String src_six ){
        //-------------------------------------------------------------------
        //make last blank charactor '='  when given String not 4byte length
        //-------------------------------------------------------------------
        byte a = (byte)( src_six.length() % 4 );
        // Pads to a multiple of four with '='; a 6-character input gets two.
        if( a != 0 ){
            for( int i=0; i<(4-a); i++ )
                src_six = src_six + "=";
        }
        //-------------------------------------------------------------------
        //split String
        //------------------------------------------------------------------
        String[] ret = new String[src_six.length()/4];
        for( int i=0; i<ret.length; i++ )
            ret[i] = "";

        int i, j;
        // Copies the padded string four characters at a time into ret; an empty input gives an
        // empty array and decodes to "".
        for( i=0, j=0; i<src_six.length()-1; i+=4, j++ ){
            for( int k=i; k<i+4; k++ ){
                ret[j] = ret[j] + new String( Character.toString(src_six.charAt(k)) );
            }
        }

        return ret;
    }
    //method: Base64Decoder
    //
    private String Base64Decoder( String src_four ){
        String ret = "";
        byte[] src_byte = src_four.getBytes();
        int val = 0;
        final int div = 4;

        //-------------------------------------------------------------------
        //two phase decoder
        //-------------------------------------------------------------------
        //first read four 6bit
        for( int i=0; i<div; i++ ){
            // Packs four 6-bit values into 24 bits with the first character highest; for "TWFu"
            // the values 19, 22, 5 and 46 give 0x4D616E.
            val |= mapBase64( src_byte[ i + (0*div) ] ) << ( 6 * (div-i-1) );
        }

        //second read three 8bit from four 6bit
        for( int i=div/2; i>=0; i-- ){
            final int MASK = 0xFF;
            ret = ret + new String( new char[]{ (char)((val >> (8*(i))) & MASK) } );
        }

        return ret;
    }
    //method: mapBase64
    //
    private byte mapBase64( byte val ){

        // Any character outside the Base64 alphabet, including '=', maps to 0.
        byte ret = 0;

        if( val == '/' ){
            ret = 63;
        }else if( val == '+' ){
            ret = 62;
        }else if( val >= '0' && val <= '9' ){
            ret = (byte)(52 + (val - '0'));
        }else if( val >= 'A' && val <= 'Z' ){
            ret = (byte)(0 + (val - 'A'));
        }else if( val >= 'a' && val <= 'z' ){
            ret = (byte)(26+(val - 'a'));
        }

        return ret;
    }
    //method: convertByteToString
    //
    public String convertByteToString( byte[] ba ){
        String s= "";

        for( int i=0; i<ba.length; i++ ){
            // Each byte becomes one char by a direct cast, with no charset decoding.
            s += new String( new char[]{(char)ba[i]} );
        }

        return s;
    }

}
