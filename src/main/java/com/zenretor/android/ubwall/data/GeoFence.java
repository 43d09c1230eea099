/*
 * Represents a circular geofence, a latitude/longitude centre with a radius tied to a device ID.
 * It can be built from a JSON record, passed between Android components as a Parcel, or turned
 * into a JSON structure object. The Parcel constructor and writeToParcel must keep the same field
 * order, or values land in the wrong fields. emptyGeoFence returns one shared instance, reset on
 * each call.
 */
package com.zenretor.android.ubwall.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class GeoFence implements Parcelable {
	private long geoFenceID = -1;
	private long deviceID = -1;
	private String geoFenceName = null;
	private double geoFenceLat = 0;
	private double geoFenceLon = 0;
	private double geoFenceRadius = 0;
	private int type = 1;
	private boolean enabled = true;
	private int priority = 1;
	/**
	 * One object reused by every emptyGeoFence call, so a change one caller makes is seen by all
	 * holders until the next reset.
	 */
	private static GeoFence emptyOne = new GeoFence();
	
	public GeoFence(){
		
	}
	
	public GeoFence(Parcel parcel){
		geoFenceID = parcel.readLong();
		deviceID = parcel.readLong();
		geoFenceName = parcel.readString();
		geoFenceLat = parcel.readDouble();
		geoFenceLon = parcel.readDouble();
		geoFenceRadius = parcel.readDouble();
		type = parcel.readInt();
		// Booleans travel as ints: 0 reads as false and any other value as true, matching the 1/0
		// that writeToParcel writes.
		enabled = parcel.readInt() == 0?false:true;
		priority = parcel.readInt();
	}

	public GeoFence(JSONObject obj) throws Exception {
		this.geoFenceID = obj.getLong("df_id");
		this.deviceID = obj.getLong("df_deviceid");
		if(obj.has("df_name") && obj.isNull("df_name") == false)
			this.geoFenceName = obj.getString("df_name");
		
		if(obj.has("df_type") && obj.isNull("df_type") == false)
			this.type = obj.getInt("df_type");
		
		// df_structure holds a JSON string, not a nested object, so it is parsed separately, for
		// example {"lat":1.5,"lon":2,"radius":100}. A missing lat, lon or radius throws.
		JSONObject objStructure = new JSONObject(obj.getString("df_structure"));
		this.geoFenceLat = objStructure.getDouble("lat");
		this.geoFenceLon = objStructure.getDouble("lon");
		this.geoFenceRadius = objStructure.getDouble("radius");
		
		if(obj.has("df_priority") && obj.isNull("df_priority") == false)
			this.priority = obj.getInt("df_priority");
		if(obj.has("df_enabled") && obj.isNull("df_enabled") == false)
			this.enabled = obj.getInt("df_enabled") == 0?false:true;
		
	}
	
	/**
	 * Restores the same defaults as the no-argument constructor, clearing values left by an
	 * earlier caller. Callers receive the shared object, not a copy.
	 */
	public static GeoFence emptyGeoFence(){
		emptyOne.setGeoFenceID(-1);
		emptyOne.setDeviceID(-1);
		emptyOne.setEnabled(true);
		emptyOne.setGeoFenceLat(0);
		emptyOne.setGeoFenceLon(0);
		emptyOne.setGeoFenceName(null);
		emptyOne.setGeoFenceRadius(0);
		emptyOne.setPriority(1);
		emptyOne.setType(1);
		
		return emptyOne;
	}
	
	public JSONObject getJSONObjectStructure(){
		JSONObject object;
		try{
			object = new JSONObject();
			object.put("lat", geoFenceLat);
			object.put("lon", geoFenceLon);
			// The radius is truncated to an int, so 150.9 becomes 150. The IDs, name and type are
			// left out of this object.
			object.put("radius", (int)geoFenceRadius);
			object.put("df_priority", priority);
			object.put("df_enabled", enabled?1:0);
			
		}catch(Exception e){
			object = null;
		}
		
		return object;
	}
	
	public long getGeoFenceID() {
		return geoFenceID;
	}
	
	public void setGeoFenceID(long geoFenceID) {
		this.geoFenceID = geoFenceID;
	}
	
	public long getDeviceID() {
		return deviceID;
	}
	
	public void setDeviceID(long deviceID) {
		this.deviceID = deviceID;
	}
	
	public String getGeoFenceName() {
		return geoFenceName;
	}
	
	public void setGeoFenceName(String geoFenceName) {
		this.geoFenceName = geoFenceName;
	}
	
	public double getGeoFenceLat() {
		return geoFenceLat;
	}
	
	public void setGeoFenceLat(double geoFenceLat) {
		this.geoFenceLat = geoFenceLat;
	}
	
	public double getGeoFenceLon() {
		return geoFenceLon;
	}
	
	public void setGeoFenceLon(double geoFenceLon) {
		this.geoFenceLon = geoFenceLon;
	}
	
	public double getGeoFenceRadius() {
		return geoFenceRadius;
	}
	
	public void setGeoFenceRadius(double geoFenceRadius) {
		this.geoFenceRadius = geoFenceRadius;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(geoFenceID);
		parcel.writeLong(deviceID);
		parcel.writeString(geoFenceName);
		parcel.writeDouble(geoFenceLat);
		parcel.writeDouble(geoFenceLon);
		parcel.writeDouble(geoFenceRadius);
		parcel.writeInt(type);
		parcel.writeInt(enabled?1:0);
		parcel.writeInt(priority);	
	}
	
	/**
	 * The platform uses this to rebuild instances and arrays, and every instance is read through
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<GeoFence> CREATOR = new Creator<GeoFence>() {
	
	@Override
	public GeoFence[] newArray(int size) {
		return new GeoFence[size];
	}
	
	@Override
	public GeoFence createFromParcel(Parcel in) {
		return new GeoFence(in);
	}
};
}
