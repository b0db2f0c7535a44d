/*
 * Keeps an in-memory table of logged-in users in a binary search tree keyed by each entry's
 * toString, which for SessionInfo is the username. Each entry records the client's two addresses,
 * an expired flag, an absolute expiry time and a vector of access tokens. Constructing a Session
 * builds the empty tree and starts a TimeoutAutoCounter thread. That thread, every interval, calls
 * isExpires to drop entries whose expiry time has passed, then showDat to print the tree. The
 * public methods look a user up with hasUsername and then fetch the entry with get, and each of
 * those two calls is separately synchronized on the tree.
 */
package SkyBlue.LCP.EndUserManager;

import SkyBlue.LCP.EDLoggingControl.ED_conn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class Session implements java.io.Serializable {
	/* class BTree for storing data of Session*/
	boolean IsLocked = false;
	/**
	 * Default session lifetime in milliseconds; it is also what renewExpireTime adds, whatever
	 * timeout the entry was created with.
	 */
	public static final int TIMEOUT = 10*1000;// 10 sec timeout
	public int userSettingTimeout = TIMEOUT;
	BSTSession sessionList;
	/**
	 * Not serialized, so it is null after deserialization; only db_init assigns and starts it.
	 */
	transient TimeoutAutoCounter sessionTimeoutAutoCounter;

	/**
	 * Orders nodes by comparing data.toString() with String.compareTo, so keys sort
	 * lexicographically, e.g. "user10" before "user2", and two objects with the same string are
	 * treated as the same key.
	 */
	class BSTSession implements java.io.Serializable {

		// binary search tree class using for
		// store Session information Object.
		private Node root;

		private class Node implements java.io.Serializable {
			Object data;
			Node Left, Right;

			Node(Object data) {
				this.data = data;
			}
		}

		/**
		 * Wraps the recursive insert so the root reassignment happens under the tree's monitor;
		 * IsLocked is true only while the call runs.
		 */
		public synchronized void insert(Object obj) {
				IsLocked = true;
				root = insert(root, obj);
				IsLocked = false;
			}

		public synchronized Node getRoot() {
			
			return root;
		}

		/**
		 * Rebuilds the path from p by returning each node. A key already present returns p
		 * untouched, so a second insert for a username keeps the first entry with its addresses,
		 * timeout and tokens.
		 */
		private Node insert(Node p, Object data) {

			if (p == null) {
				return new Node(data);
			} else if (data.toString().compareTo(p.data.toString()) > 0) {
				p.Right = insert(p.Right, data);
				return p;
			} else if (data.toString().compareTo(p.data.toString()) < 0) {
				p.Left = insert(p.Left, data);
				return p;
			} else {
				return p;
			}
		}
	
		public synchronized void delete(Object tgt) {
				IsLocked = true;
				root = delete(root, tgt);
				IsLocked = false;
			}
	
		/**
		 * Removes by key: a node with one or no child is replaced by that child, and one with two
		 * children takes its in-order successor's data. Example: deleting b, whose right child d
		 * has left child c, copies c into b and unlinks c through removeSmallest.
		 */
		private Node delete(Node p, Object tgt) {
			if (p == null) {
				return null;
			} else if (p.data.toString().compareTo(tgt.toString()) == 0) { //find tgt
				if (p.Left == null) {
					return p.Right;
				} else if (p.Right == null) {
					return p.Left;
				} else if (p.Right.Left == null) {
					p.data = p.Right.data;
					p.Right = p.Right.Right;
					return p;
				} else {
					p.data = removeSmallest(p.Right);
					return p;
				}
			} else if (tgt.toString().compareTo(p.data.toString()) < 0) {
				p.Left = delete(p.Left, tgt);
				return p;
			} else {
				p.Right = delete(p.Right, tgt);
				return p;
			}
		}
	
		/**
		 * Requires p.Left non-null; walks left until the grandchild is missing, unlinks that
		 * leftmost node while keeping its right subtree, and returns its data.
		 */
		private Object removeSmallest(Node p) {
			if (p.Left.Left == null) {
				Object smallest = p.Left.data;
				p.Left = p.Left.Right;
				return smallest;
			} else {
				return removeSmallest(p.Left);
			}
		}
	
		/**
		 * Callers pass getRoot() as p; searches by tgt.toString() and returns the stored object,
		 * not tgt, or null when absent.
		 */
		public synchronized Object get(Node p, Object tgt) {
				IsLocked = true;
				Object result = getRecursive(p, tgt);
				IsLocked = false;
				return result;
			}
	
		private Object getRecursive(Node p, Object tgt) {
			if (p == null) {
				return null;
			} else if (tgt.toString().compareTo(p.data.toString()) == 0) {
				return p.data;
			} else if (tgt.toString().compareTo(p.data.toString()) < 0) {
				return getRecursive(p.Left, tgt);
			} else {
				return getRecursive(p.Right, tgt);
			}
		}
		
		/**
		 * String overload used for username lookups; compares the string directly against each
		 * node's toString.
		 */
		public synchronized Object get(Node p, String tgt) {
				IsLocked = true;
				Object result = getRecursive(p, tgt);
				IsLocked = false;
				return result;
			}
	
		private Object getRecursive(Node p, String tgt) {
			if (p == null) {
				return null;
			} else if (tgt.compareTo(p.data.toString()) == 0) {
				return p.data;
			} else if (tgt.compareTo(p.data.toString()) < 0) {
				return getRecursive(p.Left, tgt);
			} else {
				return getRecursive(p.Right, tgt);
			}
		}
	
		/**
		 * Same search path as get but answers only presence, so Session methods call it before
		 * casting get's result.
		 */
		public synchronized boolean IsElement(Node p, Object tgt) {
				IsLocked = true;
				boolean result = IsElementRecursive(p, tgt);
				IsLocked = false;
				return result;
			}
	
		private boolean IsElementRecursive(Node p, Object tgt) {
			if (p == null) {
				return false;
			} else if (tgt.toString().compareTo(p.data.toString()) == 0) {
				return true;
			} else if (tgt.toString().compareTo(p.data.toString()) < 0) {
				return IsElementRecursive(p.Left, tgt);
			} else {
				return IsElementRecursive(p.Right, tgt);
			}
		}
		
		public synchronized boolean IsElement(Node p, String tgt) {
				IsLocked = true;
				boolean result = IsElementRecursive(p, tgt);
				IsLocked = false;
				return result;
			}
	
		private boolean IsElementRecursive(Node p, String tgt) {
			if (p == null) {
				return false;
			} else if (tgt.compareTo(p.data.toString()) == 0) {
				return true;
			} else if (tgt.compareTo(p.data.toString()) < 0) {
				return IsElementRecursive(p.Left, tgt);
			} else {
				return IsElementRecursive(p.Right, tgt);
			}
		}
		
		
		/**
		 * Addresses are not the sort key, so this walks the whole tree in order and stops at the
		 * first entry whose two addresses both equal the arguments.
		 */
		public synchronized boolean IsElementMatch(Node p, String address, String canonicalAddress) {
				IsLocked = true;
				boolean result = IsElementMatchRecursive(p, " ", address , canonicalAddress);
				IsLocked = false;
				return result;
			}
			
		private boolean IsElementMatchRecursive(Node p, String tgt, String address, String canonicalAddress) {
			if (p == null) {
				return false;
			} else {
				//Inorder traversal
				boolean result = IsElementMatchRecursive(p.Left, " ", address, canonicalAddress);
				if (result) {
					return true;
				}
				
				// The class name must equal SessionInfo exactly; any other data is printed and
				// returns false, leaving that node's right subtree unsearched.
				if(p.data.getClass().getName().equals(SessionInfo.class.getName())) {
					SessionInfo info = (SessionInfo) p.data;
					if(info.clientAddress.equals(address) && info.clientCanocialAddress.equals(canonicalAddress)) {
						result = true;
					} else {
						result = false;
					}
						// The right subtree is searched only when this node did not match, keeping
						// the in-order short-circuit.
						if(!result) {
						result = IsElementMatchRecursive(p.Right, " ", address, canonicalAddress);
					}
					return result;
				} else {
					System.out.println(p.data.toString());
					return false;
				}
			}
		}
	
		private Object minimum(Node p) {
			if (p == null) {
				return null;
			} else if (p.Left == null) {
				return p.data;
			} else {
				return minimum(p.Left);
			}
		}
	
		/**
		 * Debug dump in key order; SessionInfo entries also show their expired flag.
		 */
		public synchronized void print(Node p) {

				IsLocked = true;
				printRecursive(p);
				IsLocked = false;
			}
	
		private void printRecursive(Node p) {
			if (p != null) {
				printRecursive(p.Left);
				if(p.data.getClass().getName().equals(SessionInfo.class.getName())) {
					SessionInfo info = (SessionInfo) p.data;
					System.out.println(p.data.toString() + ": isExpire = " + info.IsExpire());
				} else {
					System.out.println(p.data.toString());
				}
				printRecursive(p.Right);
			}
		}

		/**
		 * Sweep entry point: does nothing on an empty tree or when the root's data is not exactly
		 * a SessionInfo, because isExpiresRecursive casts every node.
		 */
		public synchronized void isExpires(Node p) {
				IsLocked = true;
				if(p != null) {
					if(p.data.getClass().getName().equals(SessionInfo.class.getName())) {
						System.out.println("Do isExpireRecursive");
						isExpiresRecursive(p);
					}
				}
				IsLocked = false;
			}

		private void isExpiresRecursive(Node p) {
			if (p != null) {
				isExpiresRecursive(p.Left);

				SessionInfo data = (SessionInfo) p.data;
				// An entry is removed once now exceeds expireTime, and its flag is set first on
				// the removed object. Example: created at 1000 ms with timeout 40000 gives
				// expireTime 41000, so the first sweep after 41000 removes it.
				if(data.getExpireTime() < System.currentTimeMillis()) {
					data.setExpire(true);
					root = delete(root, p.data);
				}
				
				isExpiresRecursive(p.Right);
			}
		}
	}

	/**
	 * One user's session. toString returns Username, the tree key, so two SessionInfo objects with
	 * the same name compare equal whatever their addresses.
	 */
	class SessionInfo implements java.io.Serializable{
		// this class for storing information 
		// of each username who is on session 
		private String Username;
		public String clientAddress, clientCanocialAddress;
		private boolean IsExpire = false;
		/**
		 * Overwritten in every constructor; it records the last explicit touch and plays no part
		 * in expiry, which only expireTime decides.
		 */
		private long invokedTime = new java.util.Date().getTime();
		/**
		 * getExpire returns this TIMEOUT default, not the timeout passed to a constructor; the
		 * real deadline is expireTime.
		 */
		private long expire = TIMEOUT;
		private long expireTime;
		
		public Vector edAccessTokenList;

		public SessionInfo(String uname, String url, String canonicalUrl) {
			this.Username = uname;
			this.clientAddress = url;
			this.clientCanocialAddress = canonicalUrl;
			IsExpire = false;
			invokedTime = System.currentTimeMillis();
			// Absolute deadline in epoch milliseconds, e.g. created at 5000 gives 15000.
			expireTime = invokedTime + TIMEOUT;
			edAccessTokenList = new Vector();
		}
		
		public SessionInfo(String uname, String url, String canonicalUrl, int timeout) {
			this.Username = uname;
			this.clientAddress = url;
			this.clientCanocialAddress = canonicalUrl;
			IsExpire = false;
			invokedTime = System.currentTimeMillis();
			expireTime = invokedTime + timeout;
			edAccessTokenList = new Vector();
		}
	
		public SessionInfo(String uname, String url, String canonicalUrl, int timeout, Vector tokenList) {
			this.Username = uname;
			this.clientAddress = url;
			this.clientCanocialAddress = canonicalUrl;
			IsExpire = false;
			invokedTime = System.currentTimeMillis();
			expireTime = invokedTime + timeout;
			// The caller's vector is stored by reference, so changes through either reference are
			// shared.
			edAccessTokenList = tokenList;
		}
	
	
		/**
		 * Sets only the flag; expireTime is left as it was.
		 */
		public void setSession(boolean flag) {
			IsExpire = flag;
		}

		/**
		 * Extends from now by TIMEOUT, e.g. at 20000 ms the deadline becomes 30000 even for an
		 * entry created with 40 s.
		 */
		public void renewExpireTime() {
			expireTime = System.currentTimeMillis() + TIMEOUT;
		}
	
		public void setCurrentinvokedTime() {
			invokedTime = System.currentTimeMillis();
		}

		public boolean IsExpire() {
			return IsExpire;
		}
		
		public void setExpire(boolean expired) {
			IsExpire = expired;
		}
		

		public String toString() {
			return Username;
		}
	
		public long getExpire() {
			return expire;
		}
		
		public long getExpireTime() {
			return expireTime;
		}
	
		public long getinvokedTime() {
			return invokedTime;
		}
	}

	/**
	 * Sweep interval in milliseconds for TimeoutAutoCounter; the constructor replaces this 60000
	 * default before db_init reads it.
	 */
	int timeoutCounterInvokeTimeInterval = 1*60*1000;
	// after this value , the TimeoutAutoCount will do something. default 1 min = 1*60*1000

	public Session(int timeoutCounterInvokeTimeInterval) {
		this.timeoutCounterInvokeTimeInterval = timeoutCounterInvokeTimeInterval;
		db_init();
	}

	/**
	 * Must run after timeoutCounterInvokeTimeInterval is set, because the thread receives the
	 * value at construction.
	 */
	private void db_init() {
		sessionList = new BSTSession();
		
		// floor(|1.8|) is 1, so the sweep thread runs at Thread.MIN_PRIORITY.
		int priority = (int)Math.floor((Math.abs(1.8)));
		sessionTimeoutAutoCounter = 
			new TimeoutAutoCounter(this, timeoutCounterInvokeTimeInterval, priority);
		sessionTimeoutAutoCounter.start();
	}

	public void showDat() {	
		// debug

		if(sessionList.getRoot() != null) {
			sessionList.print(sessionList.getRoot());
		} else System.out.println("   no authentication username access.");
	}

	/**
	 * Default entry with the TIMEOUT window and a new empty token vector; an existing username is
	 * left unchanged.
	 */
	public void insert(String uname, String url, String canonicalUrl) { // default expiry time
		sessionList.insert( new SessionInfo(uname, url, canonicalUrl, TIMEOUT));
	}

	public void insert(String uname, String url, String canonicalUrl, int timeout) { // customize small expiry time
		sessionList.insert(new SessionInfo(uname, url, canonicalUrl, timeout));
	}

	public void insert(String uname, String url, String canonicalUrl, int timeout, Vector tokenList) { // customize small expiry time
		sessionList.insert(new SessionInfo(uname, url, canonicalUrl, timeout, tokenList));
	}

	public void isExpires() {
		sessionList.isExpires(sessionList.getRoot());
	}

	/**
	 * Unknown usernames count as expired. A known entry past its deadline is removed here and
	 * reported expired without waiting for the sweep. The expired flag is not consulted.
	 */
	public boolean isExpire(String uname) {
		if(!hasUsername(uname)) return true;
		
		SessionInfo info = (SessionInfo) sessionList.get(sessionList.getRoot(), uname);
		long currTime = System.currentTimeMillis();
		if(info.getExpireTime() < currTime) {
			delete(uname);
			return true;
		}
		return false;
	}

	public void delete(String uname)  {
		// A placeholder entry is enough because delete compares only toString, the username.
		sessionList.delete(new SessionInfo(uname, " ", " "));
	}

	/**
	 * Checks only the flag, unlike isExpire, so an entry past its deadline still authenticates
	 * until the sweep or isExpire removes it.
	 */
	public boolean isAuth(String uname) {
		if(hasUsername(uname)) {
			SessionInfo info = (SessionInfo) sessionList.get(sessionList.getRoot(), uname);
			return info != null && !info.IsExpire(); //check IsExpire?
		} else {
			return false;
		}
	}

	private boolean hasUsername(String uname) {
		return sessionList.IsElement(sessionList.getRoot(), uname);
	}
	
	public boolean hasAddress(String uaddress, String canonicalUaddress) {
		return sessionList.IsElementMatch(sessionList.getRoot(), uaddress, canonicalUaddress);
	}
	
	public Vector getEDAccessTokenList(String uname) {
		if(hasUsername(uname)) {
			SessionInfo info = (SessionInfo) sessionList.get(sessionList.getRoot(), uname);
			return info.edAccessTokenList;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns true when ed.accessCertify accepts at least one stored token; the |= does not
	 * short-circuit, so every token is sent. An unknown user or an empty token list yields false,
	 * as with the default inserts in main.
	 */
	public boolean CertifyEDAccessToken(String uname, ED_conn ed) {
		boolean rtn = false;
		
		if(hasUsername(uname)) {
			SessionInfo info = (SessionInfo) sessionList.get(sessionList.getRoot(), uname);
			Vector tokenList = info.edAccessTokenList;
			String result = "";
			boolean field = false;
			for(int i=0; i<tokenList.size(); i++) {
				field |= ed.accessCertify((String)tokenList.elementAt(i));
			}
			rtn = field;
		} 
		
		return rtn;
	}
	
	/**
	 * Creates a default entry when the name is new. For an existing entry, url and canonicalUrl
	 * are neither compared nor updated, and expireTime is kept.
	 */
	public void setSession(String uname, String url, String canonicalUrl, boolean expired) { //set IsExpire
		if(!hasUsername(uname)) { //if username is new, insert new.
			insert(uname, url , canonicalUrl); // default expire timeout
		}
		SessionInfo info = (SessionInfo) sessionList.get(sessionList.getRoot(), uname);
		info.setSession(expired);
		info.setCurrentinvokedTime();
	}
	
	/**
	 * The flag is always set, but the entry is removed only if its deadline has already passed;
	 * otherwise it stays flagged in the tree until a sweep after its deadline.
	 */
	public void setSessionToExpire(String uname, String url, String canonicalUrl) {
		if(!hasUsername(uname)) { //if username is new, insert new.
			insert(uname, url , canonicalUrl); // default expire timeout
		}		
		SessionInfo info = (SessionInfo) sessionList.get(sessionList.getRoot(), uname);
		info.setSession(true);
		isExpire(uname);
	}
	
	/**
	 * True only for a known, unflagged user whose two stored addresses both equal the given ones;
	 * only then, and only if asked, is the deadline renewed.
	 */
	public boolean isSession(String uname, String url, String canonicalUrl, boolean IsRenewExpireTime) {
		boolean boo = false;
		if(hasUsername(uname)) {
			SessionInfo info = (SessionInfo) sessionList.get(sessionList.getRoot(), uname);
				if(info.clientAddress.equals(url) && info.clientCanocialAddress.equals(canonicalUrl)
					&& info.IsExpire() == false) {
						boo = true;
					if(IsRenewExpireTime) {
						info.renewExpireTime();
					}
				}
		}
		return boo;
	}
	
	/**
	 * Clears the expired flag but not the deadline, so an entry already past expireTime is still
	 * removed by the next sweep or isExpire.
	 */
	public void recoverySession(String uname, String uaddress, String canonicalUrl) {
		if(hasUsername(uname)) { //set token to recovery status;
			SessionInfo info = (SessionInfo)sessionList.get(sessionList.getRoot(), uname);
			if(info.IsExpire) {
				info.setExpire(false);
				info.setCurrentinvokedTime();
			}
		}
	}

	// test codes
	public static void main(String [] args) {
		// Sweeps every 3 s against the 10 s default lifetime, so the sweep at about 12 s is the
		// first to remove the four users.
		int timeoutCounterInv = 3*1000;
			Session ses = new Session(timeoutCounterInv);
			ses.insert("user1", "0.0.0.0", "0.0.0.0");
		
			try {Thread.sleep(100);}
			catch(InterruptedException e) {e.printStackTrace();}
			ses.insert("user2", "0.0.0.0", "0.0.0.0");
			try {Thread.sleep(100);}
			catch(InterruptedException e) {e.printStackTrace();}
			ses.insert("user3", "0.0.0.0", "0.0.0.0");
			try {Thread.sleep(100);}
			catch(InterruptedException e) {e.printStackTrace();}
			ses.insert("user4", "0.0.0.0", "0.0.0.0");

		
			// Duplicate key: insert keeps the first user1 entry.
			ses.insert("user1", "0.0.0.0", "0.0.0.0"); // dup test

			ses.showDat();
			System.out.println("=================================Token certify result: " + ses.CertifyEDAccessToken("user4", new ED_conn()));


			
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("Input your adding username: ");
		try {
			String input = br.readLine();
			while(!input.equalsIgnoreCase("exit")) {
				String commIn[] = input.split(" ");
				if(commIn.length < 2) {
					// A single word is inserted with a 40 s window. The isExpire("test") check is
					// true unless a user named test exists and is within its deadline.
					ses.insert(input, "0.0.0.0", "0.0.0.0", 40 * 1000);
					
					System.out.println("test isExpire:" + ses.isExpire("test"));
					System.out.println("Input your adding username: ");
				} else {
					if(commIn[0].equalsIgnoreCase("issession")) {
						System.out.println(ses.isSession(commIn[1], "0.0.0.0", "0.0.0.0", false));
					} else {
						System.out.println("UKNOWN");
					}
				}
				input = br.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
