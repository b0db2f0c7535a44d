/*
 * Every 3 seconds, removes from the shared handler list each entry whose thread has ended or whose
 * socket is closed or half shut. The public Locked flag guards the sweep; the accept loop also
 * raises it while adding.
 */
package SkyBlue.LCP.Httpd.core;

import java.util.Vector;

class HTTPReceiveHandlerGarbager extends Thread {
	private Vector<HTTPRecieveHandlerInfo> infos;
	public boolean Locked = false;
	
	public HTTPReceiveHandlerGarbager(Vector<HTTPRecieveHandlerInfo> in_infos) {
		infos = in_infos;
	}
	/**
	 * Converts seconds to milliseconds: 3 gives 3000.
	 */
	private long sleepTime(long in) {
		long out = in * 1000;
		return out;
	}
	public void run() {
        while(true) {
        	try {
				long sc = 3;
				if(Thread.interrupted()) {
					System.out.println("Interrupted.");
				}
				Thread.sleep(sleepTime(sc));
				
			} catch (InterruptedException e) {
				e.printStackTrace();
				clearDeadThread();
			}
			clearDeadThread();
        }
	}
	/**
	 * Spins until Locked is false, then holds it for the sweep. After a removal, i steps back so
	 * the entry shifted into slot i is checked. Entries with a null thread are reported and kept.
	 */
	private void clearDeadThread() {
		while( Locked == true );
		Locked = true;
		for(int i=0; i<infos.size(); i++) {
			if( infos.elementAt(i).hrrhThread == null ) {
				System.out.println("ThreadNumber["+i+"] is null.");
				continue;				
			}
			if( infos.elementAt(i).hrrhThread.isAlive() == false ) {
				infos.remove(i);
				i--;
			}else {
				if( infos.elementAt(i).hrrh.getIncoming().isClosed() == true ||
						infos.elementAt(i).hrrh.getIncoming().isOutputShutdown() == true ||
						infos.elementAt(i).hrrh.getIncoming().isInputShutdown() == true) {
					infos.remove(i);
					i--;
				}
			}
		}
		Locked = false;
	}
}
