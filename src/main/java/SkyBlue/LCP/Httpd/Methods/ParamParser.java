/*
 * Splits a query-style string on & and then =, storing key/value pairs in first-seen order. get
 * returns a single space for an absent key.
 */
package SkyBlue.LCP.Httpd.Methods;

import java.util.Vector;

public class ParamParser {
	
	String paramMes;
	
	Vector<paramElement> params;
	
	class paramElement{
		String key;
		String value;
		paramElement(){
			key = "undefined";
			value = " ";
		}
		paramElement(String key,String value){
			this.key = key;
			this.value = value;
		}
	}
	
	public ParamParser(String paramMes){
		this.paramMes = paramMes;
		params = new Vector<paramElement>();
		analysis();
	}
	
	private void analysis(){
		String[] array = this.paramMes.split("&");
		String[] dual=null;
		for(int i=0;i<array.length;i++){			
			dual = array[i].split("=");
			if(dual!=null){
				// A piece without = stores a single space as its value. For a=b=c only b is kept.
				if(dual.length==1){
					addParam(dual[0], " ");
				}else{
					addParam(dual[0], dual[1]);
				}
			}else{
				addParam("undefined", " ");
			}
		}		
	}
	
	/**
	 * A repeated key overwrites the earlier entry in place, so a=1&b=2&a=3 keeps a=3 ahead of b=2.
	 */
	private void addParam(String key,String value){
		boolean newAdd = false;
		int i;
		for(i=0;i<params.size();i++){
			if(params.elementAt(i).key.equals(key)){				
				params.set(i,new paramElement(key,value));
				newAdd = true;
				break;
			}
		}
		if(newAdd==false){
			params.add(new paramElement(key,value));
		}
	}
	
	public String get(String key){
		String rec = " ";
		for(paramElement item : params){
			if(item.key.equals(key)){
				rec = item.value;
				break;
			}
		}
		return rec;
	}
	
	
	public static void main(String[] args){
		
	}
	
}
