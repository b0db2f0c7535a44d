/*
 * Loads "name = value" lines from a configuration file into an ordered list of configDat pairs
 * during construction, then answers lookups by name. The constructor reads the given file if it
 * exists; otherwise it reads Httpd.cfg from the directory that holds the running jar or class
 * directory. Each non-blank line loses everything from its first '#' on and is kept only if it
 * then splits on '=' into exactly two parts.
 */
package SkyBlue.LCP.Httpd.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Vector;

public class configReader implements Serializable{
	static final String CONFIG_FILE_NAME = "Httpd.cfg";
	Vector<configDat> configs = new Vector<configDat>();
	public configReader(String fileName){
		// Missing file: fall back to Httpd.cfg beside the executing code.
		if(false == (new File(fileName)).exists()){
			readConfigFile((this.getExecutingPath())+"/"+CONFIG_FILE_NAME);
		}else{
			readConfigFile(fileName);
		}
	}
	
	public configDat[] getConfigs(){
		int nn = configs.size();
		if(nn > 0){
			configDat[] foo = new configDat[nn];
			int r = 0;
			for (configDat cfgDat : configs) {
				foo[r++] = cfgDat;
			}
			return foo;
		}else{
			// Returns null, not an empty array, when nothing was parsed, so main's foo.length
			// throws in that case.
			return null;
		}
	}
	
	private void readConfigFile(String fileName){
		try{
			FileReader reader = new FileReader(fileName);
			BufferedReader bw = new BufferedReader(reader);
			String tmp = "";
			String tmpStr = "";
			while((tmp = bw.readLine()) != null){
				if(tmp.trim().length()>0){
		            // Example: "PORT = 8080 # web" becomes "PORT = 8080", stored as name "PORT"
		            // and value "8080".
		            tmpStr = filterCommentOut(tmp.trim()).trim();
		            if(tmpStr.length()>0){
		                String[] spiltStr = tmpStr.trim().split("=");
		                // A line with no '=' or with two, such as "A=b=c", is dropped; "A=" also
		                // splits into a single part and is dropped.
		                if(2 == spiltStr.length){
		                	String nameStr = spiltStr[0].trim();
		                	String valStr = spiltStr[1].trim();
		                    configDat cD = new configDat();
		                    cD.configName = nameStr;
		                    cD.configVal = valStr;
		                    configs.addElement(cD);
		                }
		            }
				}
			}
			
		}catch(Exception ex){
			// A read failure prints a fixed message and keeps whatever pairs were parsed before
			// it.
			System.out.println("Some error had beed occured in configReader.class.");
		}
	}
	
	private String filterCommentOut(String theStr){
		int i = 0;
		String tmp = " ";
		for(i=0;i < theStr.length();i++){
			char c = theStr.charAt(i);
			if(c == '#')
				break;
		}
		// i stops at the first '#' or at the string length, so a line without '#' comes back
		// whole.
		tmp = theStr.substring(0,i);
		return tmp;
	}
	
	public String getConfig(String name){
		int i = 0;
		String tmpStr = null;
		for(i=0;i<configs.size();i++){
			// Case-sensitive match; with duplicate names the first one in the file wins, and an
			// absent name returns null.
			if(name.equals(configs.elementAt(i).configName))
				return configs.elementAt(i).configVal;
		}
		return tmpStr;
	}
	
	 public static void main(String args[])throws Exception{
		 configReader cfgReader = new configReader("Httpd.cfg");
		 configDat foo [] = cfgReader.getConfigs();
		 System.out.println(foo.length+"  -------------------------------------------");
		 for(int i=0;i < foo.length;i++){
			 System.out.println("name:"+foo[i].configName+" value:"+foo[i].configVal);
			 
		 }
		 System.out.println(foo.length+"  -------------------------------------------");
		 System.out.println(cfgReader.getConfig("WWWROOT_PATH"));
	    }
	 
	 private String getExecutingPath(){
			String executingPath = ".";
			CodeSource codeSource = configReader.class.getProtectionDomain().getCodeSource();
			File jarFile = null;
			try {
				jarFile = new File(codeSource.getLocation().toURI().getPath());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
			// The parent of the jar file, or of the classes directory; a jar at
			// /opt/app/server.jar gives /opt/app.
			executingPath = jarFile.getParentFile().getPath();
			return executingPath;
	 }
}
