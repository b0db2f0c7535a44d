/*
 * Loads the protected paths, each with a user name and password, from the "AUTH" entry of the
 * server configuration at construction time, and answers lookups by exact path match. The entry is
 * a comma-separated list of path:user:password triples stored in order in a Vector. Lookups scan
 * that list from the front and stop at the first match.
 */
package SkyBlue.LCP.Httpd.Methods;

import SkyBlue.LCP.Httpd.core.configReader;

import java.io.Serializable;
import java.util.Vector;

public class AuthTableList implements Serializable
{
    private configReader httpdConfig;
    private Vector<AuthTable> authTableList;

    class AuthTable implements Serializable
    {
        private String authPath;
        private String username;
        private String password;

        public AuthTable( String authPath, String username, String password ){
            this.authPath = authPath;
            this.username = username;
            this.password = password;
        }

        public String getAuthPath(){
            return authPath;
        }
        public String getUsername(){
            return username;
        }
        public String getPassword(){
            return password;
        }
    }

    public AuthTableList( configReader c ){
        this.httpdConfig = c;
        authTableList = new Vector<AuthTable>();
        readFromConfig();
    }



    private void readFromConfig(){
        // Example: " admin:root:pw , /data:guest:" gives the entries "/admin", "root", "pw" and
        // "/data", "guest", "".
        String[] authResource = (httpdConfig.getConfig("AUTH")).trim().split(",");
        String[] tmp;

        for( String s : authResource ){
            // The -1 limit keeps trailing empty fields, so "/data:guest:" still splits into three
            // parts with an empty password.
            tmp = s.trim().split(":", -1);
            //no '/' adding treatment
            tmp[0] = tmp[0].charAt(0)=='/' ? tmp[0] : new String("/"+tmp[0]);

            // The path has just been given a leading slash if it lacked one, so "admin" and
            // "/admin" both store "/admin".
            authTableList.addElement( new AuthTable( tmp[0], tmp[1], tmp[2] ) );
        }
    }


    //return: if path is need authentication or not.
    public boolean isAuthPath( String path ){
        boolean isAuthPath = false;

        for( int i=0; i<authTableList.size(); i++ ){
            if( path.equals( authTableList.elementAt(i).getAuthPath() ) ){
                isAuthPath = true;
                break;
            }
        }

        return isAuthPath;
    }
    //return: if twa PATHs is need authentication or not.
    public boolean isAuthPath( String path1, String path2 ){
        // True when either path equals a stored path exactly; there is no prefix matching.
        boolean isAuthPath = false;

        for( int i=0; i<authTableList.size(); i++ ){
            if( path1.equals( authTableList.elementAt(i).getAuthPath() ) ||
                    path2.equals( authTableList.elementAt(i).getAuthPath() ) ){
                isAuthPath = true;
                break;
            }
        }

        return isAuthPath;
    }

    //return: and userpass[2] = { String username, String password } if path in authTablelist
    public String[] getUserPass( String path ){
        // Both elements stay null when no stored path matches; if a path is listed twice, the
        // first entry's pair is returned.
        String[] userpass = new String[2];

        for( int i=0; i<authTableList.size(); i++ ){
            if( path.equals( authTableList.elementAt(i).getAuthPath() ) ){
                userpass[0] = authTableList.elementAt(i).getUsername();
                userpass[1] = authTableList.elementAt(i).getPassword();
                break;
            }
        }

        return userpass;
    }


}
