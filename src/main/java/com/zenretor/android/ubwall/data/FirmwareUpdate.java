/*
 * Describes one firmware update offered for a device, reading the update fields and the Device
 * from the same JSON object. Storing a downloaded file path marks the update ready for install.
 * checkValidityWithBLEDevice ties the update to the connected peripheral by comparing IMSIs.
 */
package com.zenretor.android.ubwall.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdate {
	private Device device=null;
	private long id=-1;
	private String version=null;
	private String url=null;
	private String name=null;
	private String description=null;
	private String physicalIMSI=null;
	private String updateFilePath=null;
	private boolean isReadyForInstall=false;
	private boolean isSafe=false;

	public FirmwareUpdate(JSONObject obj) throws JSONException {
		this.id=obj.getLong("fi_id");
		this.version=obj.getString("fi_version");
		this.url=obj.getString("fi_url");
		this.name=obj.getString("fi_name");
		this.description=obj.getString("fi_description");
		this.physicalIMSI=obj.getString("physicalIMSI");
		this.device=new Device(obj);
	}
	
	public Device getDevice() {
		return this.device;
	}
	
	public long getId() {
		return this.id;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setReadyForInstall() {
		this.isReadyForInstall=true;
	}
	
	public boolean isReadyForInstall() {
		return this.isReadyForInstall;
	}
	
	public boolean isSafe() {
		return this.isSafe;
	}
	
	public void setSafe(boolean flag) {
		this.isSafe=flag;
	}
	
	/**
	 * Any non-null path also sets the ready flag. Passing null clears the path but leaves an
	 * earlier ready flag set.
	 */
	public void setUpdateFilePath(String val) {
		this.updateFilePath=val;
		if(val!=null) {
			setReadyForInstall();
		}
	}
	
	public String getUpdateFilePath() {
		return this.updateFilePath;
	}
	
	/**
	 * True only when the device, its BLE record, the BLE IMSI and physicalIMSI are all present and
	 * the two IMSIs match exactly. Any missing piece gives false.
	 */
	public boolean checkValidityWithBLEDevice() {
		boolean ret=false;
		if(device!=null && device.getBLEDevice()!=null && device.getBLEDevice().getImsi()!=null && physicalIMSI!=null) {
			if(device.getBLEDevice().getImsi().compareTo(physicalIMSI)==0) {
				ret=true;
			}
		}
		return ret;
	}
}
