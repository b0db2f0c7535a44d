/*
 * Parses a request query or form body into QueryElement key/value entries that get() looks up by
 * exact key. Input that splits into several '&' pieces, or that has no Content-Disposition text,
 * is read as key=value pairs. Anything else is read as a multipart body: each field's name comes
 * from the quoted Content-Disposition value and its value from one later line.
 */
package SkyBlue.LCP.Httpd.Methods;

import java.util.Vector;

class QueryStringAnalysis{
	QueryElement[] queryElement;
	public QueryStringAnalysis(String query){
		String[] raworiginArray = query.split("&");
		if(raworiginArray.length>1 || !query.toLowerCase().contains("content-disposition")){
			queryElement = new QueryElement[raworiginArray.length];			
			for(int i=0;i<raworiginArray.length;i++){
				// Limit 2 keeps any further '=' inside the value; a piece with no '=' leaves its
				// array slot null, which get() skips.
				String keyValue[] = raworiginArray[i].split("=", 2);
				if(keyValue.length==2)
				queryElement[i] = new QueryElement(keyValue[0], keyValue[1]);
			}
		}else{
			// multipart body: the value follows the Content-Disposition line after one skipped line
			String lines[] = query.split("\n");
			boolean isfindout = false;
			String key_in_dispostion = "";
			Vector elementvect = new Vector();
			String keyname = "";
			for(int i=0;i<lines.length;i++){
				String rawcontent = lines[i];
				String keyandval[] = rawcontent.split(":");
				if(keyandval.length>1&&isfindout==false){
					if(keyandval[0].equalsIgnoreCase("Content-Disposition")){
						String val = takeDatOutBy(keyandval[1].trim(), '"');
						key_in_dispostion = val;					
						isfindout=true;
						// Also skips the line right after the header, so the value is the second
						// line after Content-Disposition, and only that one line is kept.
						i++;
					}
				}else if(isfindout==true){					
					String valr = rawcontent.trim();
					isfindout = false;
					elementvect.add(new QueryElement(key_in_dispostion, valr));
					key_in_dispostion = "";
				   } 
			}
			int size = elementvect.size();
			queryElement = new QueryElement[size];
			for(int i=0;i<size;i++){
				queryElement[i] = (QueryElement)elementvect.elementAt(i);
			}
		}
	}
	/**
	 * Returns the text between the first and second identifier, or "" when fewer than two occur;
	 * e.g. form-data; name="user" gives start 16 and end 21, so substring(17, 21) is user.
	 */
	private String takeDatOutBy(String raw_content, char identifier){
		String value = null;
		int start=0;
		int end=0;
		int i=0;
		for(i=0;i<raw_content.length();i++){
			if(raw_content.charAt(i)==identifier){
				start=i;
				break;
			}
		}
		for(i=start+1;i<raw_content.length();i++){
			if(raw_content.charAt(i)==identifier){
				end = i;
				break;
			}
		}		
		if(++start<end){
			value = raw_content.substring(start, end);
		}else value = "";
		
		return value;        		  
	}	 
	 
	private String readTo(String raw_content, char identifier){
		int end=raw_content.length();
		 int i=0;
		 for(i=0;i<raw_content.length();i++){
			 if(raw_content.charAt(i) == identifier){
				 end = i;
				 break;
			 }
		 }
		 return raw_content.substring(0, end);	        	 
	}
	
	public String get(String key){
		// A missing key yields a single space, not null or an empty string.
		String value=" ";
		for(QueryElement q : queryElement){
			if(q != null && q.key.equals(key)){
				value = q.value;
				break;
			}
		}		
		
		return value;
	}
}
