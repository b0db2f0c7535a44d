package SkyBlue.LCP.Httpd.Methods;

// one key=value pair of a query string
class QueryElement{
	String key;
	String value;
	/**
	 * Key and value are stored as passed, with no decoding.
	 */
	QueryElement(String key, String value){
		this.key = key;
		this.value = value;
	}
}
