/*
 * Declares the table pairing file extensions with MIME types, plus the two lookups over it; MIME
 * scans the rows in order, so the first matching row wins.
 */
package SkyBlue.LCP.Httpd.Methods;

public interface MIMEType{
	/* MIMETable array is public property. */
	public static final String octetStream = "application/octet-stream";

	/**
	 * Several extensions share one type, so the reverse lookup of text/html gives html, the
	 * earliest matching row.
	 */
	public static final String[][] MIMETable = {{"html","text/html"},{"htm","text/html"},{"vbs","text/vbscript"},{"js","text/javascript"},
		{"css","text/css"},{"xml","text/xml"},{"swf","application/x-shockwave-flash"},{"png","image/png"},{"gif","image/gif"},{"jpeg","image/jpeg"},{"jpg", "image/jpeg"},{"php","text/html"}, 
		{"txt","text/plain"},{"cgi","application/x-httpd-cgi"},{"pdf","application/pdf"}, { "doc", "application/msword"},
		{ "zip", "application/zip"}, { "exe", "application/octet-stream"},{"com", "application/octet-stream"},
	};
			
	public String getMIMEType(String generaltype);
	
	public String getGeneralType(String mimetype);
}
