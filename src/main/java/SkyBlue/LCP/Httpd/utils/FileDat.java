/*
 * Holds the whole content of one file in a byte array, together with its path and a hash supplied
 * by the caller. The constructor loads the file if it is present, reload reads it again, and read
 * returns one byte by position. Positions past either end return sentinel bytes. reload and read
 * are synchronized on the instance, so a read waits while a reload fills the array.
 */
package SkyBlue.LCP.Httpd.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileDat {
    /**
     * Cast to byte, 0xff is -1 and 0xfe is -2; doRead returns MEMEOF at or past fileSize and
     * MEMBOF below zero.
     */
    public final static byte MEMEOF = (byte)0xff;		//eof=-1
    public final static byte MEMBOF = (byte)0xfe;		//bof=-2
    private long HashCode = 0;
    private String FileAbsName = "";
    private int fileSize = 0;
    private boolean isExist = false;
	private byte [] fileDat;
	private boolean isLock = false;
    
    public FileDat(String absName,long hash){
    	HashCode = hash;
    	FileAbsName = absName;
    	fileSize = 0;
    	init();
    }
    
    private void init(){
    	File  f = new File(FileAbsName);
    	if(! f.exists()){
    		isExist = false;
    		fileSize = 0;
    		fileDat = null;
        }else{
        	isExist = true;
        	reload();
        }
    }

	public synchronized boolean reload(){
		
		File  f = new File(FileAbsName);
    	if(f.exists()){
    		isExist = true;
    		try (FileInputStream fi = new FileInputStream(f)) {
    			Lock();
				// For a FileInputStream on a regular file, available() gives the bytes not yet
				// read, used here as the whole size before any read.
				fileSize = fi.available();
				fileDat = new byte[fileSize];
				DataInputStream ds = new DataInputStream(fi);
				
				for(int i=0;i < fileSize;i++){
					fileDat[i] = ds.readByte();
				}
				fi.close();
				UnLock();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }else{
        	isExist = false;
        }
		// True when the file existed at this call, even if reading it then failed.
		return isExist;
	}
	
	public void Lock(){
		isLock = true;
	}
	
	public void UnLock(){
		isLock = false;
	}
	
	public synchronized byte read(int readP){
		return doRead(readP);
	}

	private byte doRead(int readP){
		// For a 10-byte file, read(10) gives MEMEOF, read(-1) gives MEMBOF and read(3) gives the
		// fourth byte.
		if(readP >= fileSize)
			return MEMEOF;
		else if(readP < 0)
			return MEMBOF;
		else 
			return fileDat[readP];
	}
    public int FileSize(){
		return fileSize;
	}
	
	public String value() {
		return FileAbsName;
	}
	
	public static void main(String[] args) {
		FileDat r = new FileDat("/home/user1/Inetpub/skyblueCached/homepage/kadai.html",12544L);
		long tm = System.currentTimeMillis();
		for(int i=0;i < r.fileSize;i++){
			System.out.print((char)r.read(i));
        }
		System.out.println("\n\n\n\n\n"+(System.currentTimeMillis()-tm)+" ms");
	}
}
