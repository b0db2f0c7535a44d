package SkyBlue.LCP.Httpd.Methods;

/*
 * 
 * The class certify MIME types of each file extension.
 * This MIME class reference the MIMETable constant in MIMEType interface.
 */

public class MIME implements  MIMEType{
		
	public MIME(){;}
	
	/**
	 * Exact, case-sensitive match on the extension, so "HTML" is not found. Unknown extensions
	 * fall back to octetStream.
	 */
	public String getMIMEType(String generaltype){
		int i = 0;		
		for(i=0;i<this.MIMETable.length;i++){
			if(MIMETable[i][0].equals(generaltype)){
				return MIMETable[i][1];
			}
		}
		return this.octetStream;
	}	
	
	/**
	 * Returns the first extension in table order; an unmatched type gives "unknown".
	 */
	public String getGeneralType(String mimetype){
		int i = 0;
		for(i=0;i<this.MIMETable.length;i++){
			if(MIMETable[i][1].equals(mimetype)){
				return MIMETable[i][0];
			}
		}
		return "unknown";
	}
	
}
