package SkyBlue.LCP.EndUserManager;

/**
 * Every threadSleep ms removes expired sessions and prints the rest; an interrupt ends the thread.
 */
class TimeoutAutoCounter extends Thread{
	// class for auto count every session if each access command
	// does not receive in a fixed time.

	// Therefore, client have to send access command
	// in some time, multi command will update timer,
	// otherwise the conversion will be expire.
	// then it will be deleted from BinarySearchTree storing.

	int threadSleep = 1000*4; // every n millisec to check and sleep
	
	Session obj;

	/**
	 * threadSleep here replaces the 4000 ms default.
	 */
	TimeoutAutoCounter(Session obj, int threadSleep) {
		this.threadSleep = threadSleep;
		this.obj = obj;
	}

	TimeoutAutoCounter(Session obj, int threadSleep, int priority) {
		this.threadSleep = threadSleep;
		this.setPriority(priority);
		this.obj = obj;
	}

	public void run() {
		while(true) {
			obj.isExpires();
			obj.showDat();
			try {
				Thread.sleep(threadSleep);
			} catch(InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}

		
	}
}
