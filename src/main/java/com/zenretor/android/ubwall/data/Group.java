/*
 * Holds a named group of Device objects, built either from a server JSON object whose id is passed
 * in separately, or from a Parcel when passed between Android components. The Parcel constructor
 * and writeToParcel are a pair that must read and write the same fields in the same order. Two
 * lists are kept: devices, filled by parsing or by addDevice, and newDevices, filled only through
 * addNewDevice. Both add methods skip a device the list already contains.
 */
package com.zenretor.android.ubwall.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Parcelable {
	// --------------------------------------------------------------------------
	// Private variables.
	// --------------------------------------------------------------------------
	private long id = -1;
	private String name = null;
	private String pictureURL = null;
	private int deviceType = 200;
	private String deviceTypeName = null;
	/**
	 * Created up front so the JSON constructor and addDevice can append without a null check;
	 * setDevices can replace it wholesale.
	 */
	private ArrayList<Device> devices = new ArrayList<Device>();;
	private ArrayList<Device> newDevices = new ArrayList<Device>();

	// --------------------------------------------------------------------------
	// Public constructor.
	// --------------------------------------------------------------------------
	public Group() {
		super();
	}

	// --------------------------------------------------------------------------
	// Public constructor.
	// --------------------------------------------------------------------------
	public Group(Parcel parcel) {
		id = parcel.readLong();
		deviceType = parcel.readInt();
		name = parcel.readString();
		pictureURL = parcel.readString();
		deviceTypeName = parcel.readString();		
		// Order must match writeToParcel exactly: id, deviceType, name, pictureURL,
		// deviceTypeName, then the device list. Reading a field out of turn would shift every
		// value after it.
		devices = parcel.readArrayList(Device.class.getClassLoader());
	}

	// --------------------------------------------------------------------------
	// Public constructor.
	//
	// Json response...
	//        
	//            {              
   	// "devices":[]
	//    	,"dg_ownerid":13
	// 		,"dg_lastupdated":1396001076
	//      ,"dg_name":"My Second Device Group"
   	//      ,"dg_devicetype":100
   	//      ,"dg_picture":null
   	//      }    
	// --------------------------------------------------------------------------
	public Group(String id, JSONObject json) throws JSONException {
		// Long.parseLong throws NumberFormatException for a non-numeric id such as "abc".
		// getString and getJSONArray throw JSONException when dg_name or devices is absent, so
		// construction fails instead of yielding a partial group.
		this.id = Long.parseLong(id);
		name = json.getString("dg_name");		
		// dg_picture is optional; a missing key or a JSON null leaves pictureURL null.
		if(json.has("dg_picture") && !json.isNull("dg_picture"))
		    pictureURL = json.getString("dg_picture");
		
		//parse devices
	    JSONArray devices = json.getJSONArray("devices");
	    for (int i = 0; i < devices.length() ; i++) {
	    	// Each entry is parsed on its own and any exception is swallowed, so a bad entry drops
	    	// only that device: with three entries where the second fails, devices ends with two.
	    	try {
	    		JSONObject aDevice = devices.getJSONObject(i);
		    	Device device = new Device(aDevice);
		    	// The local array shadows the field, hence the explicit this.
		    	this.devices.add(device);
	    	} catch (Exception e) {
	    	}
	    }				
	}
	
	// --------------------------------------------------------------------------
	// Implement Parcelable interface.
	// --------------------------------------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(id);
		parcel.writeInt(deviceType);
		parcel.writeString(name);		
		parcel.writeString(pictureURL);
		parcel.writeString(deviceTypeName);
		parcel.writeList(devices);
	}
	
	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
		public Group createFromParcel(Parcel parcel) {
			return new Group(parcel);
		}
		
		public Group[] newArray(int size) {
			return new Group[size];
		}
	};	
	
    // --------------------------------------------------------------------------
    // PROPERTIES
    // --------------------------------------------------------------------------
	public long getId() {
		return id;
	}	
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getPictureURL() {
		return pictureURL;
	}
	
	public void setPictureURL(String val) {
		pictureURL = val;
	}
	
	/**
	 * Returns the live list, not a copy, so callers that modify it change this group.
	 */
	public ArrayList<Device> getDevices() {
		return devices;
	}
	
	public void setDevices(ArrayList<Device> devices) {
		this.devices = devices;
	}	
	
	public String getDeviceTypeName() {
		return deviceTypeName;
	}
	
	public void setDeviceTypeName(String val) {
		deviceTypeName = val;
	}	
	
	public int getDeviceType() {
		return deviceType;
	}
	
	public ArrayList<Device> getNewDevices() {
		return newDevices;
	}
	
	public void addNewDevice(Device dev) {
		// contains relies on Device.equals, so duplicates are judged by whatever equality Device
		// defines.
		if(!newDevices.contains(dev))
			newDevices.add(dev);		
	}
	
	public void addDevice(Device dev) {
		if(!devices.contains(dev))
			devices.add(dev);		
	}	
}
