/*
 * Declares integer request-method codes, where EMBEDEDLOG and ETLOG share one value, plus the
 * header-analysis and response calls that handlers implement.
 */
package SkyBlue.LCP.Httpd.Methods;

public interface Methods {
	
	/*METHOD CODE*/
	public int GET=0x00;
	public int UNKNOWN=0x111110;
	public int POST=0x15;
	public int HEAD=0x16;
	public int PUT=0x17;
	public int DELETE=0x18;			
	public int EXIT=0x111111;
	public int EMBEDEDLOG = 0x00A00001;
	public int ETLOG = 0x00A00001;
	
	/*Methods*/
	public boolean headerAnalysis();
	
	public boolean Response(); 
	
}
