/*
 * Checks a username and password against the accounts table of the SQLite file enduser.db in the
 * working directory. On a match it registers a session for that user, client address and host name
 * in the shared Session. Both credentials are percent-encoded by sqlInjectionEscape in the
 * constructor, so the query compares encoded text and the database must hold the encoded forms.
 * exec also loads the user's access tokens and hands them to the session. An existing session for
 * the same triple is ended through DoLogout before the new one is inserted.
 */
package SkyBlue.LCP.EndUserManager;

import SkyBlue.LCP.EDLoggingControl.ED_conn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class DoLogin {
	Session session ; 
	String username ;
	String password ;
	String clientAddress;
	String clientCanonical;
	String usernameAuth=" ";
	int timeout ; 
	
	public DoLogin(Session session, String username, String password, int timeout,String clientAddress,String clientCanonical){
		this.session = session ;
		this.username = username ;
		this.password = password ;
		this.timeout = timeout ;
		this.clientAddress=clientAddress;
		this.clientCanonical = clientCanonical;
		this.username=sqlInjectionEscape(this.username,0);
		this.password=sqlInjectionEscape(this.password,0);
		// usernameAuth is built after the escape, so it holds the encoded name joined with the
		// address and host by commas.
		this.usernameAuth = setUsernameForAuth(this.username);
	}
	/**
	 * The argument is not read; the result comes from the username, clientAddress and
	 * clientCanonical fields.
	 */
	public String setUsernameForAuth(String name){
		String result = " ";
		result = username+","+clientAddress+","+clientCanonical;
		return result ; 
	}
	
	public  boolean exec(){
		boolean loginResult = false ; 		
		String url = "jdbc:sqlite:enduser.db";
		
		try {
			// A missing driver is only printed; getConnection then throws SQLException and exec
			// returns false.
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Connection conn ;	
		PreparedStatement stat;
		ResultSet rs ;
		try {
			conn = DriverManager.getConnection(url);
			
			String sql = "select username from accounts where username=? and password=?;";
			stat = conn.prepareStatement(sql);
			stat.setString(1, this.username);
			stat.setString(2, this.password);
	
			rs = stat.executeQuery();
			
			// One matching row is enough; the loop only checks that the result set is not empty.
			while (rs.next()) {
				loginResult =true ;
				break ; 
			}
			
			stat.close();
			rs.close();
			conn.close();
			
			
			// The token query runs even when the password check failed, but its list is used only
			// on success.
			conn = DriverManager.getConnection(url);
			sql = "select access_token from ed_access_tokens where username=?;";
			stat = conn.prepareStatement(sql);
			stat.setString(1, this.username);
			rs = stat.executeQuery();
			Vector<String> edAccessTokens = new Vector<String>();
			int i =0 ;
			while (rs.next()) {				
				String edAccessToken = rs.getString("access_token");
				edAccessTokens.add(edAccessToken);
				System.out.println("rs.next:::" + edAccessToken);
			}
			stat.close();
			rs.close();
			conn.close();

			if(loginResult){
				createSession(this.username,this.clientAddress,this.clientCanonical,this.timeout,edAccessTokens);				
			}
			
		} catch (SQLException e) {			
			// Any database error reports a failed login, even after a matching row was found.
			e.printStackTrace();
			loginResult = false ;
		}
		
		return loginResult ;
	}
	
	public String getUsername(){
		return this.username ;
	}
	private void createSession(String username,String clientAddress,String clientCanonical, int timeout,Vector<String> edAccessTokens){
		
		// If a session already exists for this user, address and host, it is expired through
		// DoLogout and recoverySession runs before the new entry is inserted, and again after it.
		boolean s = session.isSession(this.username, this.clientAddress, this.clientCanonical,false);
		System.out.println("createSession:isSession:"+s);
		if(s){
			new DoLogout(this.session, this.username, this.clientAddress, this.clientCanonical).exec();
			session.recoverySession(this.username, this.clientAddress, this.clientCanonical);
			System.out.println("isSession:true in createSession");
		}
		session.insert(username,clientAddress,clientCanonical, timeout,edAccessTokens);
		session.recoverySession(this.username, this.clientAddress, this.clientCanonical);
		session.showDat();
	}
	
	public String getClientAddress(){
		return this.clientAddress;
	}
	public String getClientCanonical(){
		return this.clientCanonical;
	}

	
	/**
	 * Mode 0 turns each listed character into its %XX code, mode 1 turns the codes back, and any
	 * other mode returns the input unchanged. The % entry comes first, so in mode 0 the percent
	 * signs added by later replacements are not encoded again; for example "a b;c" becomes
	 * "a%20b%3Bc".
	 */
	public  String sqlInjectionEscape(String sql,int mode){
		String result = sql; 
		String[][]escapeStr = {{"%25","%"},{"%20"," "},{"%22","\""},{"%2D","-"},{"%2E","."},{"%3C","<"},{"%3E",">"},{"%5C","\\"},{"%5E","^"},{"%5F","_"},{"%60","`"},
				  {"%7B","{"},{"%7D","}"},{"%7C","|"},{"%7E","~"},{"%5B","["},{"%5D","]"},{"%3B",";"},{"%3D","="},{"%40","@"},{"%26","&"},{"%24","$"},{"%23","#"},{"%2C",","},{"%0A","\n"},{"%0D","\r"},{"%0D%0A","\r\n"}};
			
			if(mode==0){
				for(String[] encode : escapeStr){
					result = result.replace(encode[1], encode[0]);			
				}
			}else if(mode==1){
				for(String[] encode : escapeStr){
					result = result.replace(encode[0], encode[1]);			
				}
				
			}
			return result ;
	}
	
	/**
	 * Demo: logs in two users, then loops forever, printing once a second whether the first user's
	 * session has expired and the result of CertifyEDAccessToken.
	 */
	public static void main(String[] args) {
		Session session = new Session(10000);
		DoLogin login = new DoLogin(session, "guest", "guest", 8000,"127.0.0.1","localhost");
		DoLogin login2 = new DoLogin(session, "test", "test", 8000,"127.0.0.2","localhost2");
		System.out.println("Login resule: "+login.exec());
		
		System.out.println("Login3 resule: "+login2.exec());
		while(true){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println("------------------------------------------------------");
			System.out.println("testDoLogin:::isExpire: " + session.isExpire(login.getUsername()));
			
			System.out.println(" =======================================================session.CertifyEDAccessToken::::"+session.CertifyEDAccessToken("guest", new ED_conn())+"======================================================="+"\r\n");
		}
		
	}

}
