/*
 * Runs forever as a background sweep over the device database. Each pass first checks the
 * key-value store socket when that mode is on. It then walks the table text from getDat,
 * refreshing each entry's token and updating its state. Afterwards it sleeps a random 0 to 50
 * seconds. Once more than 600000 ms have passed since the last purge, a pass deletes entries
 * stored as offline instead of putting online ones to sleep, and then records the purge time.
 */
package SkyBlue.LCP.Httpd.core;

import SkyBlue.LCP.EDLoggingControl.EDLCP;
import SkyBlue.LCP.EDLoggingControl.ED_database;
import SkyBlue.LCP.EDLoggingControl.redisControl;

import java.io.IOException;
import java.net.Socket;

public class GC extends Thread {
	private ServerSetting Settings;
	private boolean isStartUpPhase = true;
	private ED_database ED_DB;
	private EDLCP edlcp;
	
	/**
	 * Upper bound of the random sleep: Math.random() in [0,1) times 50000 gives 0 to 49999 ms.
	 */
	private long timerPadding = 50000; //ms
	private long clearOfflineLastTime = 0; //ms
	/**
	 * A pass purges only when more than this many ms have passed since clearOfflineLastTime.
	 */
	private long clearOfflinePaddingTime = 600000; //ms
	
	public GC(ServerSetting st, ED_database in_DB, EDLCP in_edlcp) {
		Settings = st;
		isStartUpPhase = true;
		ED_DB = in_DB;
		edlcp = in_edlcp;
		// Starting the clock at construction makes the first purge wait a full padding period.
		clearOfflineLastTime = System.currentTimeMillis();
		clearOfflinePaddingTime = 600000; //ms
	}
	/**
	 * If the socket held by Settings is unbound, half shut, closed or unconnected, this prints the
	 * flags, closes both streams and the socket, and turns the store mode off. It returns false in
	 * every case.
	 */
	private boolean isKVSConn() {
		boolean ret = false;
		redisControl redisDB = Settings.getRedisDB();
		Socket redisDBSocket = redisDB.getSocket();
    	
		if( !redisDBSocket.isBound() || 
				redisDBSocket.isInputShutdown() || 
				redisDBSocket.isOutputShutdown() || 
				redisDBSocket.isClosed() ||
				!redisDBSocket.isConnected() ) {
			System.out.println("GC: redis is closed. Reconnect.");
				System.out.println("GC: redis is reconnecting.");
				
				System.out.println("!redisDBSocket.isBound():"+!redisDBSocket.isBound()+" " +
						"redisDBSocket.isInputShutdown(): "+redisDBSocket.isInputShutdown()+" " +
						"redisDBSocket.isOutputShutdown(): "+redisDBSocket.isOutputShutdown()+" " +
						"redisDBSocket.isClosed(): "+redisDBSocket.isClosed()+" " +
						"!redisDBSocket.isConnected(): "+!redisDBSocket.isConnected());
				
				// Each close has its own try, so one failing close does not skip the others.
				try {
					redisDBSocket.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					redisDBSocket.getOutputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					redisDBSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Settings.disableKVSMode();
		}
		return ret;
	}
	
	/**
	 * Strips quotes, splits the text into entries on ';' and each entry into comma fields of the
	 * form key:value. Field 0 gives the id and field 3 the stored state. A connected id becomes
	 * online. Otherwise a purge pass deletes it if it is offline, and a normal pass moves it from
	 * online to sleep. Example: 'id:7, a:b, c:d, state:online' with no connection on a normal pass
	 * calls setStateToSleep("7").
	 */
	private void refreshEDAccessToken(boolean clearOfflineEnable) {
		String ED_database_table_str = ED_DB.getDat();
		
		ED_database_table_str = ED_database_table_str.replace("\"", "");
		ED_database_table_str = ED_database_table_str.trim();
		String[] current_token;
		String curr = "";
		String curr_2 = "";
		String[] tmp1 = null;
		String[] tmp2 = null;
		String[] tmp3 = null;
		String recentlySeen = "";
		String[] tmp4 = null;
		int lastSeen_diff = 0;
		
		String[] ET_set;
		ET_set = ED_database_table_str.split(";");
		for( int i = 0; i < ET_set.length; i++ ) {
			current_token = ET_set[i].trim().split(",");
			tmp1 = current_token[0].split(":");
			// Entries whose first field has no ':' are skipped, such as the empty text after a
			// trailing ';'.
			if( tmp1.length > 1 )
			{
				tmp3 = current_token[3].split(":");
				// Spaces inside the value are removed too, so 'id: 7 ' becomes '7'.
				curr = tmp1[1].replace(" ", "").trim();
				curr_2 = tmp3[1].replace(" ", "").trim();				
				ED_DB.refreshEDAccessToken(curr);				
				if( ED_DB.Get_ET_logging(curr).IsEDConnectedToLCPConnector() ){
					ED_DB.setStateToOnline(curr);
				}
				else{
					if( clearOfflineEnable == true ) {
						if( curr_2.equalsIgnoreCase("offline") ) {
							ED_DB.delete(curr);
						}
					}else {
						if( curr_2.equalsIgnoreCase("online") ) {
							ED_DB.setStateToSleep(curr);
						}
					}
				}
			}
		}
		// The purge time resets only after a purge pass, so the next purge again waits the full
		// period.
		if( clearOfflineEnable == true ) {
			clearOfflineLastTime = System.currentTimeMillis();
		}
	}
	
	private void printStrArr(String[] arr) {
		for(String str: arr) {
			System.out.print(str+" ");
		}
		System.out.println("\r\n---------------------");
	}
	
	/**
	 * Loops without end; an interrupt during the sleep is printed and the loop goes on. Math.abs
	 * makes a backwards clock step count as elapsed time toward the purge.
	 */
	public void run() {
		while(true) {
			try {
				long timer = 3000;				
				//KVS connection testing
				if( Settings.isKVSEnable() == true ) {
					isKVSConn();
				}			
				
				refreshEDAccessToken( Math.abs(System.currentTimeMillis() - clearOfflineLastTime) > clearOfflinePaddingTime );
				GC.sleep((int)(Math.floor(Math.random()*timerPadding)));
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
