package SkyBlue.LCP.Httpd.Methods;

import SkyBlue.LCP.Httpd.core.ServerSetting;

import java.io.PrintWriter;
import java.util.Date;

public class HttpMethodsUtil {	//This class provide methods for each http access methods.
	public String Response_mes;
	
	ServerSetting serverSetting;
	
	public HttpMethodsUtil(ServerSetting setting){
		this.serverSetting = setting;
		Response_mes = "";		
	}
	
	/*This method provide current server date.*/
	public String getServerDate(){
		String date_str = "";
		Date da = new Date();
		
		String[] strlist = da.toString().split(" ");
		
		// The result is the first token of Date.toString(), the weekday, then ", " and the GMT
		// form from toGMTString().
		return  strlist[0]+", "+da.toGMTString();	
	}
	
	/*This method provide homepage strings against requested URL.*/
	public String add_homepage(PrintWriter out, String header, String getstr){
		String[] strlist = getstr.split("\\.");		
		String index_ld = serverSetting.Get_Index_File();
		
		String homepage = "";
		String form_imgURL = getstr;
		
		homepage = form_imgURL+"|"+"false";
		
		Response_mes +=("\nHOMEPAGE DPLIT LENGTH DEBUG MESSAGE: "+strlist.length+"\n");
		for(int i=0;i<strlist.length;i++){
			Response_mes +=("\tElement is : "+strlist[i]+"\n");
		}
		
		/*A path without an extension gets the index file appended.*/
		if(strlist.length==1){
			homepage = form_imgURL+"/"+index_ld;
			homepage = homepage+"|"+"true";
			Response_mes +=("In add_homepage: "+homepage+"\n");
		}else{
			Response_mes +=("In add_homepage: "+homepage+"\n");
		}
		
		return homepage;		
	}
	
	/*This method parses the option flags for embedded log.*/
	public EmbeddedLog embeddedLogOptionAnalysis(EmbeddedLog ELog,String option_str){
		
		// Only the first "instruction=value" pair sets the instruction. If there is none, ELog is
		// returned unchanged. Pairs without exactly one "=" are dropped. A later instruction pair
		// is passed to setOpt like any other pair.
		String[] options = option_str.split("\\&");		
		String[] dual;
		int instuct_line = -1;
		
		for(int i=0;i< options.length;i++){
			dual = options[i].split("=");			
			if(dual[0].equals("instruction")){
				if(dual.length==2){
					instuct_line = i;
					break;
				}
			}
		}
		
		if(instuct_line<0){
			return ELog;
		}
		String[] onestr = options[instuct_line].split("=");
		
		ELog.setInstruction(onestr[1]);		
		for(int i=0;i< options.length;i++){
			if(i!=instuct_line){
				dual = options[i].split("=");			
				if(dual.length==2){
					ELog.setOpt(dual[0], dual[1]);
				}
			}
		}
		
		return ELog;		
	}
	
	public static void main(String[] args){	
	}
}
