/*
 * Describes one device type built from a JSON entry whose key is the numeric ID and whose value
 * holds a name and an optional icon. It also carries two UI selection flags, starting as 0 and
 * true.
 */
package com.zenretor.android.ubwall.data;

import org.json.JSONObject;

public class DeviceType {
	private int id = -1;
	private String name = null;
	private String icon=null;
	private int doSelect=0;
	private boolean selected=true;

	public DeviceType(String key, JSONObject obj) throws Exception{
		// A non-numeric key throws NumberFormatException and a missing "name" throws
		// JSONException. A null or absent icon leaves icon null.
		this.id = Integer.parseInt(key);
		this.name = obj.getString("name");
		if(obj.has("icon") && obj.isNull("icon")==false) {
			this.icon=obj.getString("icon");
		}
	}

	public int getID(){
		return this.id;
	}

	public String getName(){
		return this.name;
	}
	
	public String getIcon() {
		return this.icon;
	}
	
	public void setDoSelect(int flag) {
		this.doSelect=flag;
	}
	
	public int doSelect() {
		return this.doSelect;
	}
	
	public void setSelected(boolean flag) {
		this.selected=flag;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
}
