/*
 * Copies a file's raw bytes into a gzip-compressed file, and the thread holds the log folder, the
 * file and its part number for that job.
 */
package SkyBlue.LCP.Httpd.core;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

class BackupLog extends Thread {
	File file;
	int numlog;
	String HtAccessPath;

	public BackupLog(String HtAccessPath, File file, int numlog) {
		this.HtAccessPath = HtAccessPath;
		this.file = file;
		this.numlog = numlog;
	}
	
	public void run() {
		File ZipFile = new File(HtAccessPath+"/access-"+numlog+"-bak"+".log"+".bak");
		
	}
	/**
	 * Streams inputFile into a gzip file at oputputFile in 4096-byte chunks. It returns true on
	 * success, and false after printing any exception. The bytes go through dataOut, not the UTF-8
	 * writer. Closing that writer in finally also closes the gzip stream beneath it, which writes
	 * the gzip trailer.
	 */
	public boolean doGZIP(String inputFile, String oputputFile) {
		BufferedWriter out = null;
		
		try {
			GZIPOutputStream zipOut = new GZIPOutputStream(new FileOutputStream(new File(oputputFile)));
			out = new BufferedWriter(new OutputStreamWriter(zipOut, "UTF-8"));
			File source = new File(inputFile);
			FileInputStream inputStream = new FileInputStream(source);
			DataInputStream dataIn = new DataInputStream(inputStream);
			DataOutputStream dataOut = new DataOutputStream(zipOut);
			
			int len = -1;
			byte[] buf = new byte[4096];
			while( len != 0 ) {
				len = dataIn.read(buf);
				// With a non-empty buffer, read returns at least 1 byte or -1 at end of file, so
				// the loop ends here.
				if( len < 0 ) break;
				dataOut.write(buf, 0, len);
			}
			dataOut.flush();
			inputStream.close();
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if( out != null ) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
	}
}
