/*
 * Copies the contents of one file into a key-value store through redisControl, either as
 * fixed-size byte blocks or as records cut out of JSON or XML text. store picks the splitter. Each
 * splitter opens the connection and writes every piece under filename|yyyyMMdd|index, with the
 * date part taken from convertDateToKey for the current time. It then adds a
 * filename|yyyyMMdd|multiPartNum key holding a number as text. partSize only shapes block mode and
 * goes through setPartStoreSize, which keeps the 4096 default for sizes out of range.
 */
package SkyBlue.LCP.EDLoggingControl.LogDecompressor;

import SkyBlue.LCP.EDLoggingControl.redisControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class StoreDataToKVS {
	/**
	 * Created in the constructor from the server address; the connection itself is opened at the
	 * start of each splitter.
	 */
	private redisControl kvsControl;
	private int partSize = 4096;
	private File inputFile;

	public StoreDataToKVS(String redisServerIP, int redisServerPort, File inputFile,  int partStoreSize) {
		this.kvsControl = new redisControl(redisServerIP,redisServerPort);
		setPartStoreSize(partStoreSize);
		this.inputFile =inputFile;
	}

	/**
	 * method and type are matched regardless of case; an unknown method returns false without
	 * touching the store, and type is read only in line mode.
	 */
	public boolean store(String method,String type){
		boolean result = false;
		if(method.toLowerCase().equals("block")){
			result = splitByBlock();
		}else if (method.toLowerCase().equals("line")){
			result = splitByLine(type);
		}
		return result;
	}
	
	private boolean splitByBlock( ){
		boolean result = false;
		Date now = new Date();
		String key = convertDateToKey( now);
		long offSet = 0;
		String filename = this.inputFile.getName();
		
		try {
			FileInputStream fileReader = new FileInputStream( this.inputFile);
			// The byte count from available() is taken as the file length, before anything is
			// read.
			long fileLengthInBytes = fileReader.available();
			// Example with partSize 4096 and a 10000-byte file: eachPart is 2 full blocks,
			// lastPart is 1808 leftover bytes and multiPartNum is 3; for exactly 8192 bytes
			// lastPart is 0 and multiPartNum stays 2.
			int eachPart =   (int) (fileLengthInBytes / this.partSize);
			int lastPart = (int)(fileLengthInBytes%this.partSize);
			int multiPartNum = (Math.abs(lastPart)==0)?eachPart:eachPart+1;
			
			kvsControl.connectRedisServer();
			String common = new String (filename+"|"+key);
			for (int i=0 ; i< eachPart;i++  ){
				byte[] b = new byte[this.partSize];
				fileReader.readNBytes(b, 0, this.partSize);
				// Full blocks go under indexes 0 to eachPart-1, each turned into text with the
				// platform default charset.
				kvsControl.set(common+"|"+i, new String(b));
			}
			
			if(lastPart!=0){
				byte[] b2 = new byte[lastPart];
				fileReader.readNBytes(b2, 0, lastPart);
				// The short last block takes index multiPartNum-1, directly after the full blocks.
				kvsControl.set(common+"|" +(multiPartNum-1), new String(b2));
			}
			// part count is stored as a string value
			kvsControl.set(common+"|multiPartNum", (multiPartNum-1)+"" );
			
			// The method's result is what save returns; an exception from opening or reading the
			// file is printed and leaves it false.
			result = kvsControl.save();
			
			fileReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return  result;
	}
	
		
	
	private boolean splitByLine(String type){
		boolean result = false;
		Date now = new Date();
		String key = convertDateToKey( now);
		String filename = this.inputFile.getName();
		
		kvsControl.connectRedisServer();
		
		try {
			FileInputStream fileReader = new FileInputStream( this.inputFile);
			String common = new String (filename+"|"+key);
			
			// A type other than json or xml stores nothing and returns false, after the connection
			// and the file have already been opened.
			if(type.toLowerCase().equals("json")){
				
					int c = 0;
					String s = "";
					boolean start = false;
					
					int index =0 ;
					while(true){
						try{
							c = fileReader.read();
							
							// Capture runs from a '{' to the next '}', both braces included;
							// braces are not counted, so the first '}' closes the record, and text
							// outside braces is dropped.
							if((char)c=='{'){
								start =true ;
							}
							if(start){
								s+= new String(Character.toString((char) c));
							}
							
							if((char)c=='}'){
								start =false ;
								index+=1;
								// Records are numbered from 1, so after the loop index equals the
								// number of records stored.
								kvsControl.set(common+"|" +(index), s );
								s="";
							}
							if(c==-1){
								break;
							}
						}catch(IOException e){
							e.printStackTrace();
						}
						
					}
					// This branch returns the result of writing the count and does not call save,
					// unlike the block and XML paths.
					result = kvsControl.set(common+"|multiPartNum", (index)+"" );
					fileReader.close();
				
				
			}else if(type.toLowerCase().equals("xml")){
				
				int charInt = 0;
	    		String beginTag = "";
	    		boolean isBeginTag = false;
	    		boolean isCloseTag = false;
	    		
	    		boolean isTagOfBlock = false ;
	    		boolean isEndTagOfBlock = false;
	    		
	    		boolean markIsBeginTag = false;
	    		boolean markIsCloseTag = false;
	    		
	    		String s = "";
	    		
	    		// Records are the elements named log; everything outside them is skipped.
	    		String blocker = "log";
	    		
	    		int index =0 ;
	    		String keyString = "";
	    		
	    		while(true) {
	    	    	charInt = fileReader.read();
	    	    	
	        		// beginTag collects the text of the current tag from its '<' up to the next
	        		// '>', one character at a time.
	        		if((char)charInt=='<'){
	        			isBeginTag = true;
	        			markIsBeginTag = false;
	        			markIsCloseTag = false;
	        			beginTag = "";
	        		}
	        		if(isBeginTag){
	        			if( (char)charInt== '/'){
	        				isCloseTag = true;
	        			}

	        			if (charInt != -1) {
	        				beginTag+= new String(Character.toString((char) charInt));
	        				
	            			if(!beginTag.equals("")&&!isCloseTag){	            				
	            				keyString = beginTag;
	            			}
	            			
	            			if(isCloseTag&&isTagOfBlock==false){	            				
	            				keyString="";
	            			}
	        			}
	    			
	        		}
	        		if(isCloseTag==true&& isEndTagOfBlock == false){
	        			isEndTagOfBlock = true ; 
	        		}
	        		
	        		if(isBeginTag==false && markIsBeginTag == false){
	        			markIsBeginTag = true; // ignore text record in buffer
	        		}
	        		
	        		if(isTagOfBlock==false){ // current tag is not blocker then  ignored 
	        			// The test runs after each character, so it fires as soon as the buffered
	        			// tag, up to its first space and in any case, reads <log; s starts with
	        			// just that much, and the rest of the tag arrives through the else branch
	        			// below.
	        			if(beginTag.split(" ")[0].trim().toLowerCase().equals("<"+blocker)) {
	        				
	        				isTagOfBlock = true ;
	        				
	        				s+=beginTag;
	        			}
	        			
	        		}else {
	        			// The '>' that completes </log> is not appended by the else branch, so it
	        			// is added here; the record then goes under the next index, starting at 1.
	        			if(beginTag.trim().toLowerCase().equals("</"+blocker+">")) {
	        				isTagOfBlock = false ;
	        				s+=">";
	        				
	        				kvsControl.set(common+"|" +(index+1), s );
	        				index+=1;
	        				// An intermediate save runs when index reaches 29999, 59999 and so on,
	        				// once every 30000 records.
	        				if(index % 30000 == 29999)
	        					kvsControl.save();
	        				
	        				s="";
	        			}else {
	        				
	        				s+= new String(Character.toString((char) charInt));
	        			}
	        			
	        		}
	        		
	        		// Any '>' ends the current tag and clears beginTag, so a self-closed tag
	        		// outside a record is dropped like any other tag.
	        		if(charInt=='>'){ // for skip all directly closed tag
	        			isBeginTag = false;
	        			
	        			if(isCloseTag){
	        				isCloseTag = false;
	        				isEndTagOfBlock = false ;
	        				markIsCloseTag = true; // determine that it's close tag or not						
	        			}
	        			beginTag = "";
	        		}
	        		
	        	    if(charInt==-1){
	        	       break;
	        	    }
	    		}

				System.out.println(common+"|multiPartNum     " +(index)+"");
				// Here the stored count equals the number of records, and the final save decides
				// the result.
				kvsControl.set(common+"|multiPartNum", (index)+"" );
				fileReader.close();
				
				result = kvsControl.save();
			}
			
		} catch (Exception e) {
			// Failures from either line branch, including a missing file, land here and leave the
			// result false.
			System.out.println("Error in XML parser loop: " + e);
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	
	
	/**
	 * Puts the first word of toString(), the weekday name, before the toGMTString() text of the
	 * same instant, separated by a comma and a space.
	 */
	public String getServerDate(){
		String result ="";
		Date nowDate = new Date();
		String rawStarttime = nowDate.toString();
		String[] dateArray = rawStarttime.split(" ");
		result =dateArray[0]+", "+nowDate.toGMTString();
		
		return result;
	}
	/**
	 * Produces an eight-character yyyyMMdd key: the year is the third token of the GMT string,
	 * while month and day come from the local-time getters, with getMonth() zero-based, hence the
	 * +1.
	 */
	public String convertDateToKey(Date date){
		// toGMTString(): day month year time GMT
		String dateString = date.toGMTString();
		String[] dateArray = dateString.split(" ");
		String result = new String(dateArray[2]+""+normalizeMonthDay((date.getMonth()+1)+"")+""+normalizeMonthDay(date.getDate()+""));
		return result;
	}
	/**
	 * Builds the same yyyyMMdd layout from strings; a year whose length is not 4 becomes 9999, and
	 * month and day are padded or cut to two characters.
	 */
	public String convertDateToKey(String year ,String month,String day){
		String result = "";
		String monthString = normalizeMonthDay(month);
		String dayString = normalizeMonthDay(day);
		String yearString = (year.length()== 4 )?year:"9999";
		result = yearString+monthString+dayString;
		return result;
	}
	
	/**
	 * Returns two characters: empty input gives 00, one character is left-padded with 0 (7 becomes
	 * 07), and longer input keeps only its last two characters (123 becomes 23).
	 */
	private String normalizeMonthDay(String monthOrDay){
		String result ="00";
		int size = monthOrDay.length();
		if(size==0){
			result = "00";
		}else if (size==1){
			result= new String (new char[]{'0',monthOrDay.charAt(0)});
		}else{
			result = "";
			for(int i=size-2,j=0;i< size;j++,i++ ){
				result += new String (new char[]{monthOrDay.charAt(i)});
			}			
		}
		return result;
	}

	/**
	 * The constructor routes its size here, so an out-of-range value leaves the 4096 default;
	 * later calls outside the range keep whatever size is current.
	 */
	public void setPartStoreSize(int size){ // if input is inaccurate size will store as default size
		if(size >=4096 && size <= 4*1024*1024){ // range for 4K - 4M
			this.partSize = size;
		}
	}
	
	

	
	/**
	 * Prints the key for the current time and several Date string forms; it builds an instance but
	 * never calls store, so nothing is written.
	 */
	public static void main(String[] args) {
		StoreDataToKVS store = new StoreDataToKVS("127.0.0.1",6379,new File("/home/devuser/embeddedLoggingSystemWK/test.xml"),4096);
		System.out.println(store.convertDateToKey(new Date()));
		Date test = new Date();
		
		System.out.println(test.toLocaleString());
		System.out.println(test.toString());
		System.out.println(test.toGMTString());
		test = new Date();
		System.out.println(test.getMonth()+" "+0);
	}

}
