/*
 * Buffers access log lines in a queue and, from its own thread, appends them to numbered files
 * access-N.log in one folder, waking every threadSleep ms. Once the current part exceeds 50000000
 * bytes, the old file goes to a BackupLog thread and writing moves to part N+1. The starting part
 * is the count of matching files already there, or 1 if there are none. addLogQueue and the drain
 * are both synchronized on this object, so producers wait while a batch is written.
 */
package SkyBlue.LCP.Httpd.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class HttpAccessLogger extends Thread {
	public String HtAccessPath = " ";
	Queue<String> logQueue;
	private int threadSleep;
	/**
	 * Number in the current file name; it only grows while running.
	 */
	private int logPartNum;
	private int maxSizeOfPartMB = 50;
	/**
	 * Rotation threshold in bytes, checked against the current file's length before each write.
	 */
	private int maxSizeOfPartBytes = 50000000;
	private boolean Locked = false;
	
	public HttpAccessLogger(String in_HtAccessPath, int in_threadSleep) {
		HtAccessPath = in_HtAccessPath;
		logQueue = new LinkedList<String>();
		threadSleep = in_threadSleep;
		logPartNum = getLogPartNum( new File(HtAccessPath) );
		if( logPartNum == 0) {
			logPartNum = 1;
		}
	}
	
	public void run() {
		
		while(true) {			
			if(HttpAccessLogger.interrupted()) {
				System.out.println("HttpAccessLogger: Thread.interrupted.");
			}
			if(logQueue != null && logQueue.size() > 0) {
				writeHtAccessLogFromQueue(logQueue);
			}
			try {
				Thread.sleep(threadSleep);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * offer on a LinkedList always succeeds, so the loop adds the line once.
	 */
	public synchronized void addLogQueue(String str) {
		Locked = true;
		while( logQueue.offer(str) == false );
		Locked = false;
	}

	/**
	 * Polls until the queue is empty, writing each line. Any exception ends the batch silently,
	 * and the remaining lines wait for the next wake.
	 */
	private synchronized void writeHtAccessLogFromQueue(Queue queue) {
		Locked = true;
		String str;
		try {
		while(true) {
			str = (String) queue.poll();
			if(str == null) break;
			writeHtAccessLog( str );
		}
		} catch( Exception e) {
			
		}
		Locked = false;
	}
	
	private void backupLog(File oldFile, int oldLogNum) {
		BackupLog backupLog = new BackupLog(HtAccessPath, oldFile, oldLogNum);
		// BackupLog is itself a Thread, and wrapping it in another Thread runs its run method
		// there.
		Thread backupLog_T = new Thread(backupLog);
		backupLog_T.start();
	}
	
	/**
	 * Opens the current part, appends one line and closes it, once for each entry. Example: with
	 * 50000001 bytes in access-2.log, that file goes to backup and the line starts access-3.log.
	 */
	private void writeHtAccessLog(String str) {
		File logFile = null;
		BufferedWriter bw = null;
		String targetFile = HtAccessPath + "/access-" + logPartNum + ".log";
		try {
			logFile = new File(targetFile);
			double curFileSize = getFileSize(logFile, new String("bytes"));
			if( curFileSize > maxSizeOfPartBytes) {
				backupLog(logFile, logPartNum);
				logPartNum = logPartNum + 1;
				targetFile = HtAccessPath + "/access-" + logPartNum + ".log";
				logFile = new File(targetFile);
			}
			bw = new BufferedWriter(new FileWriter(logFile, true));
            bw.write(str);
            bw.newLine();
            bw.flush();
            bw.close();
		} catch (IOException ioe) {
			System.out.println("Oh no . . . \r\n"+ioe.toString());
		}
	}
	
	private double getFileSize(File f, String type) {
        // ***********************************************************
        // Takes a file and returns a decimal size in the unit given  
        // by type (bytes, kb, mb or gb; bytes otherwise).            
        // ***********************************************************
        double bytes = 0;
        double kilobytes = 0;
        double megabytes = 0;
        double gigabytes = 0;
        double returned = 0;
        
        // A missing file counts as 0 in every unit, so a fresh part never rotates on its first
        // write.
        if( f.exists() ) {
        	bytes = f.length();
            kilobytes = (bytes / 1024);
            megabytes = (kilobytes / 1024);
            gigabytes = (megabytes / 1024);
        }

        if (type.equalsIgnoreCase("bytes")){
            returned = bytes;
        }
        else if (type.equalsIgnoreCase("kb")){
            returned = kilobytes;
        }
        else if (type.equalsIgnoreCase("mb")){
           returned = megabytes;
        }
        else if (type.equalsIgnoreCase("gb")){
            returned = gigabytes;
        }
        else{
            returned = bytes;
        }
        return returned;
    }
	public int getLogPartNum(File path) {		
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The '.' in the pattern matches any character, and names containing '_' are
				// excluded.
				return name.matches("access-[^_]*.log");
			}
		};
		// The folder must exist and be readable: otherwise listFiles returns null and length
		// throws.
		File[] files = path.listFiles(filter);
		return files.length;
	}
	
	/**
	 * Test driver: starts a logger with a 9-second wake and queues a numbered sample line every
	 * second, printing the current time.
	 */
	public static void main(String[] args) {
		HttpAccessLogger hal = new HttpAccessLogger("/home/sampleuser/", 9000);
		Thread hal_T = new Thread(hal);
		hal_T.start();
		File path = new File("/home/sampleuser/");
		hal.getLogPartNum(path);
		int counter = 0;
		while(true) {
			hal.addLogQueue( counter+" \"127.0.0.1\" - - [15/Sep/2014:21:11:28 +0900] \"GET /wp-includes/js/jquery/jquery.js?ver=1.11.0 HTTP/1.1\" 200 33728 \"http://127.0.0.1/\" \"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.125 Safari/537.36\"" );
			Date cur = new Date(System.currentTimeMillis());
			System.out.println(cur.toGMTString());
			System.out.println(cur.getYear()+""+cur.getMonth()+""+cur.getDate()+"-"
					+cur.getHours()+":"+cur.getMinutes()+":"+cur.getSeconds());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			counter++;
		}
	}
}
