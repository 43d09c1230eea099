/*
 * Carries an operation outcome as a UBWALLCODE plus an optional message and data object, each with
 * its own getter and setter.
 */
package com.zenretor.android.ubwall.lib;

public class UbWallResult {
	
	public enum UBWALLCODE{
		SUCCESS,
		SERVERERROR,
		AUTHERROR,
		ERROR,
		SESSIONEXPIRED,
		NODATANETWORK,
		NOSELECTEDDEVICE,
		MISSINGDATA,
		REGISTERUSERERROR,
		EMAILUSED,
		PASSWORDNOMATCH,
		INVALIDDATE,
		NEEDAUTHENTICATION,
		ACCOUNTNOTVALIDATED,
	}
	
	/**
	 * The constructor always overwrites the ERROR default with its argument, which may be null.
	 */
	UBWALLCODE code = UBWALLCODE.ERROR;
	String message = null;
	Object data = null;
	
	public UbWallResult(UBWALLCODE code){
		this.code = code;
	}
	
	public Object getData(){
		return data;
	}
	
	public void setData(Object data){
		this.data = data;
	}
	
	public UBWALLCODE getCode(){
		return code;
	}
	
	public void setCode(UBWALLCODE code){
		this.code = code;
	}
	
	public String getMessage(){
		return message;
	}
	
	public void setMessage(String msg){
		message = msg;
	}
}
