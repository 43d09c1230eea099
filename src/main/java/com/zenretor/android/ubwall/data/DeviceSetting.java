package com.zenretor.android.ubwall.data;

/**
 * One row of the settings list on the device details screen: an id and the text shown.
 */
public class DeviceSetting {
	private String id = null;
	private String name = null;
	
	public DeviceSetting(String id, String name){
		this.id = id;
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
}
