/*
 * Holds the outcome of an operation as a CODE plus an optional message, raw response string and
 * return object. The constructors set only the code and the message; response and ret stay null
 * until their setters are called.
 */
package com.zenretor.android.ubwall.lib;

public class Result {
	private String message = null;
	private String response = null;
	private CODE code = null;
	/**
	 * This is typed Object, so whoever calls getRet must know the actual type and cast it.
	 */
	private Object ret = null;
	
	public enum CODE{
		SUCCESS,
		AUTHERROR ,
		ERROR ,
		SESSIONEXPIRED , 
		NODATANETWORK,
		NOLOCATION ,
		MISSINGDATA ,
		PASSWORDNOMATCH ,
		REGISTERUSERERROR,
		EMAILUSED ,
	};
	
	public Result(String msg, CODE code){
		message = msg;
		this.code = code;
	}
	
	public Result(CODE code){
		this.code = code;
	}
	
	public String getMessage(){
		return message;
	}
	
	public CODE getCode(){
		return code;
	}
	
	public void setCode(CODE code){
		this.code = code;
	}
	
	public void setResponse(String resp){
		response = resp;
	}
	
	public String getResponse(){
		return response;
	}
	
	public void setMessage(String msg){
		message = msg;
	}
	
	public Object getRet(){
		return ret;
	}
	
	public void setRet(Object obj){
		ret = obj;
	}
}
