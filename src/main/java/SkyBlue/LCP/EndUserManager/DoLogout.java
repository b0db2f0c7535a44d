/*
 * Ends a user's session in the shared Session for a given username, client address and host name.
 * The constructor percent-encodes the username with the same table DoLogin uses, so it matches the
 * encoded name DoLogin registers. exec marks the session expired and reports success when Session
 * no longer treats the user as authenticated. DoLogin also uses this class to clear an existing
 * session before opening a new one.
 */
package SkyBlue.LCP.EndUserManager;

public class DoLogout {
	Session session;
	String username ;
	String clientAddress;
	String clientCanonical;
	String usernameAuth=" ";
	public DoLogout(Session session, String username,String clientAddress,String clientCanonical){
		this.session = session ; 
		this.username = username ;
		this.clientAddress=clientAddress;
		this.clientCanonical = clientCanonical;
		// Only the username is encoded; address and host are used as given, as in DoLogin.
		this.username=sqlInjectionEscape(this.username,0);
		this.usernameAuth = setUsernameForAuth(this.username);
	}
	/**
	 * Ignores its argument and joins the username, address and host fields with commas.
	 */
	public String setUsernameForAuth(String name){
		String result = " ";
		result = username+","+clientAddress+","+clientCanonical;
		return result ; 
	}
	public boolean exec() {
		boolean logoutResult = false; 
		int timeoutMemory = 0 ;
		session.setSessionToExpire(this.username, this.clientAddress, this.clientCanonical);
		// The result is the negation of session.isAuth for the username alone; address and host
		// are not part of that check.
		logoutResult = !session.isAuth(this.username);
		return logoutResult ; 
	}
	
	public String getUsername(){
		return this.username ;
	}
	
	
	public String getClientAddress(){
		return this.clientAddress;
	}
	public String getClientCanonical(){
		return this.clientCanonical;
	}
	
	/**
	 * Same table and modes as DoLogin.sqlInjectionEscape; the two copies have to encode alike for
	 * usernames to match between login and logout.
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
	 * Demo of session timing with a 6000 ms timeout: each wait sleeps 200 ms past it, and the
	 * sequence covers logout after expiry, a second login without waiting, logout, and logout
	 * after another expiry.
	 */
	public static void main(String[] args) {
		int timeoutMemory = 6*1000;
		Session session = new Session(timeoutMemory);
		DoLogin login = new DoLogin(session, "guest", "guest", timeoutMemory,"127.0.0.1","localhost");
		System.out.println("Login1 resule: "+login.exec());
		
		// wait until the session times out
		try {
			Thread.sleep(timeoutMemory+200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		DoLogout logout = new DoLogout(session, "guest", "127.0.0.1","localhost");
		System.out.println("Logout resule: "+logout.exec());
		
		login = new DoLogin(session, "guest", "guest", timeoutMemory,"127.0.0.1","localhost");
		System.out.println("Login2 resule: "+login.exec());
		
		// login again without waiting for the timeout
		login = new DoLogin(session, "guest", "guest", timeoutMemory,"127.0.0.1","localhost");
		System.out.println("Login3 resule: "+login.exec());
		
		logout = new DoLogout(session, "guest", "127.0.0.1","localhost");
		System.out.println("Logout2 resule: "+logout.exec());
		
		try {
			Thread.sleep(timeoutMemory+200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// wait until the session times out
		login = new DoLogin(session, "guest", "guest", timeoutMemory,"127.0.0.1","localhost");
		System.out.println("Login4 resule: "+login.exec());
		
		try {
			Thread.sleep(timeoutMemory+200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		logout = new DoLogout(session, "guest", "127.0.0.1","localhost");
		System.out.println("Logout3 resule: "+logout.exec());
	}

}
