/*
 * Represents one map point: a latitude and longitude with optional timestamps, speed, accuracy and
 * battery data, plus a LOCATIONTYPE and the drawable resource id of its map marker. The JSON
 * constructor first copies the general fields, then sets type and marker by SOURCE: heatmap points
 * are classified from a numeric type code, while history-track points get no drawable. The start,
 * stop and moving setters let callers reclassify a point afterwards. getMarkerResIDForTrackNow
 * picks a marker for a Device from how recently it was seen.
 */
package com.zenretor.android.ubwall.data;

import com.zenretor.android.ubwall.R;

import java.util.Date;

import org.json.JSONObject;

// --------------------------------------------------------------------------
// Location class.
// --------------------------------------------------------------------------
public class Location {
	
	public enum LOCATIONTYPE { NA, VEHICLESTOP, OVERSPEED, VEHICLESTART, VEHICLEMOVINGGPS, VEHICLEMOVINGLBS, ALERTHARSH, ALERTGENERIC, DEFAULTGPS, DEFAULTLBS  }
	public enum SOURCE { HISTOTRACK, HEATMAP }
	
	// --------------------------------------------------------------------------
	// Private variables.
	// --------------------------------------------------------------------------
	private long serverTimeStamp = -1;
	private long gpsTimeStamp = -1;
	private double lat = 0;
	private double lon = 0;	
	private double speed = 0;
	private int accuracy = 0; //0 = GPS, otherwise LBS    
	private LOCATIONTYPE type = LOCATIONTYPE.NA;
	private int markerResID = R.drawable.markerwaypoint; //holds default marker
	private boolean wasCharging = false;
	private int batteryStatus = 0;
	
	// --------------------------------------------------------------------------
	// Public constructors.
	// --------------------------------------------------------------------------
	public Location(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}
	
	/**
	 * Throws when a present field has the wrong JSON type, because the getters in
	 * setLocationGeneralInfo let their exceptions propagate.
	 */
	public Location(JSONObject jsonObject, SOURCE source) throws Exception {	
		// Must run before the switch below, because its default branch reads accuracy to choose
		// between GPS and LBS.
		setLocationGeneralInfo(jsonObject);
		if(source == SOURCE.HEATMAP) {
			//parse location specific info
			if(jsonObject.has("type") && !jsonObject.isNull("type")) {
				int t = jsonObject.getInt("type");
				switch(t) {
					case 2:
					case 4:
					case 12:
					case 22:
					case 23:
					case 36:
						type = LOCATIONTYPE.ALERTGENERIC;
						markerResID = R.drawable.alertgeneric;
						break;
					case 5:
						type = LOCATIONTYPE.VEHICLESTOP;
						markerResID = R.drawable.vehiclestop;
						break;
					case 8:
						type = LOCATIONTYPE.OVERSPEED;
						markerResID = R.drawable.overspeed;
						break;
					case 17:
						type = LOCATIONTYPE.VEHICLESTART;
						markerResID = R.drawable.vehiclestart;
						break;
					case 25:
					case 32:
					case 33:
						type = LOCATIONTYPE.ALERTHARSH;
						markerResID = R.drawable.alertharsh;
						break;
					default:
						// Any unlisted code, for example 3, ends up here: accuracy 0 gives
						// DEFAULTGPS, and any other accuracy, for example 150, gives DEFAULTLBS.
						if(accuracy == 0) {
							type = LOCATIONTYPE.DEFAULTGPS;
							markerResID = R.drawable.defaultgps;
						}
						else {
							type = LOCATIONTYPE.DEFAULTLBS;
							markerResID = R.drawable.defaultlbs;
						}
						break;
				}
			}							
		}
		else if(source == SOURCE.HISTOTRACK) {
			type = LOCATIONTYPE.NA;
			// History-track points get -1 in place of a drawable id, replacing the waypoint
			// default.
			markerResID = -1;
		}
	}
	
	/**
	 * Each key is read only when it is present and not JSON null, so absent keys keep the field
	 * defaults: -1 timestamps, and 0 coordinates and speed. Order matters, because the plain keys
	 * time, lat and lon come after the tl_ keys and overwrite them. An object with both tl_lat 1.0
	 * and lat 2.0 ends with lat 2.0.
	 */
	private void setLocationGeneralInfo(JSONObject jsonObject) throws Exception {
		if(jsonObject.has("tl_servertimestamp") && !jsonObject.isNull("tl_servertimestamp"))
			serverTimeStamp = jsonObject.getLong("tl_servertimestamp");
		
		if(jsonObject.has("tl_gpstimestamp") && !jsonObject.isNull("tl_gpstimestamp"))
			gpsTimeStamp = jsonObject.getLong("tl_gpstimestamp");	
		
		if(jsonObject.has("tl_lat") && !jsonObject.isNull("tl_lat"))
			lat = jsonObject.getDouble("tl_lat");
		
		if(jsonObject.has("tl_lon") && !jsonObject.isNull("tl_lon"))
			lon = jsonObject.getDouble("tl_lon");	
				
		if(jsonObject.has("speed") && !jsonObject.isNull("speed"))
			speed = jsonObject.getDouble("speed");
		
		if(jsonObject.has("time") && !jsonObject.isNull("time"))
			serverTimeStamp = jsonObject.getLong("time");	
		
		if(jsonObject.has("lat") && !jsonObject.isNull("lat"))
			lat = jsonObject.getDouble("lat");
		
		if(jsonObject.has("lon") && !jsonObject.isNull("lon"))
			lon = jsonObject.getDouble("lon");			
		
		if(jsonObject.has("accuracy") && !jsonObject.isNull("accuracy"))
			accuracy = jsonObject.getInt("accuracy");		
		
		if(jsonObject.has("batterystatus") && !jsonObject.isNull("batterystatus"))
			batteryStatus = jsonObject.getInt("batterystatus");
		
		if(jsonObject.has("batterymode") && !jsonObject.isNull("batterymode")) {
			// Only the exact string "B" means not charging; any other string, including "b", sets
			// wasCharging true, and a missing key leaves it false.
			if(jsonObject.getString("batterymode").compareTo("B") == 0)
				wasCharging = false;
			else
				wasCharging = true;
		}			 		
	}
	
	// --------------------------------------------------------------------------
	// PSL HEATMAPS FOR NOW
	// --------------------------------------------------------------------------
	public void setPSLHeatmapGPSPin() {
		//set pin to gps
		markerResID = R.drawable.personalgps;		
	}
	
	public void setPSLHeatmapLBSPin() {
		//set pin to lbs
		markerResID = R.drawable.personallbs;		
	}	
	
	// --------------------------------------------------------------------------
	// Transform location to match assit action
	// --------------------------------------------------------------------------
	public void setVehicleStart() {
		//set pin to start
		type = LOCATIONTYPE.VEHICLESTART;
		markerResID = R.drawable.vehiclestart;
	}
	
	public void setVehicleStop() {
		//set pin to stop
		type = LOCATIONTYPE.VEHICLESTOP;
		markerResID = R.drawable.vehiclestop;
	}
	
	/**
	 * A point already classified as DEFAULTGPS or DEFAULTLBS keeps its GPS or LBS kind. Any other
	 * type, such as VEHICLESTOP, falls back to accuracy, where 0 means GPS.
	 */
	public void setVehicleMoving() {
		//set pin to moving icon
		if(getType() == LOCATIONTYPE.DEFAULTGPS) {
			setType(LOCATIONTYPE.VEHICLEMOVINGGPS);
			setMarkerResID(R.drawable.vehiclemovinggps);
		}
		else if(getType() == LOCATIONTYPE.DEFAULTLBS) {
			setType(LOCATIONTYPE.VEHICLEMOVINGLBS);
			setMarkerResID(R.drawable.vehiclemovinglbs);
		}
		else {
			if(accuracy == 0) {
				setType(LOCATIONTYPE.VEHICLEMOVINGGPS);
				setMarkerResID(R.drawable.vehiclemovinggps);				
			}
			else {
				setType(LOCATIONTYPE.VEHICLEMOVINGLBS);
				setMarkerResID(R.drawable.vehiclemovinglbs);				
			}
		
		}
	}
	
    // --------------------------------------------------------------------------
    // PROPERTIES
    // --------------------------------------------------------------------------
	public long getServerTimeStamp() {
		return serverTimeStamp;
	}
	
	public void setServerTimeStamp(long val) {
		serverTimeStamp = val;
	}
	
	public long getGpsTimeStamp() {
		return gpsTimeStamp;
	}	

	public double getLat() {
		return lat;
	}	
	
	public double getLon() {
		return lon;
	}

	public double getSpeed() {
		return speed;
	}
	
	public int getMarkerResID() {
		return markerResID;
	}
	
	public void setMarkerResID(int resID) {
		markerResID = resID;
	}	
	
	public boolean wasCharging() {
		return wasCharging;
	}
	
	public int getBatteryStatus() {
		return batteryStatus;
	}
	
	public LOCATIONTYPE getType() {
		return type;
	}	
	
	public void setType(LOCATIONTYPE t) {
		type = t;
	}		
	
	// --------------------------------------------------------------------------
	// Static utility functions
	// --------------------------------------------------------------------------
	public static int getMarkerResIDForTrackNow(Device device) {
		// Compares the current time in seconds with the device's timestamps. A device last seen
		// under 300 seconds ago gets a moving icon chosen by accuracy. Otherwise a max last-seen
		// under 7200 seconds ago gives vehiclehb, and anything older gives vehiclenohb. For
		// example, now 10,000 and last seen 9,800 gives 200, which is under 300, so a moving icon.
		int resID;
	    if(device.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.VLT) {
	    	if(Math.floor(new Date().getTime() / 1000) - device.getLastSeenTimestamp() < 5 * 60) {
	    		//moving
	    		if(device.getLastLocationAccuracy() == 0) 
	    			resID = R.drawable.vehiclemovinggps;
	    		else
	    			resID = R.drawable.vehiclemovinglbs;
	    	}
	    	else if(Math.floor(new Date().getTime() / 1000) - device.getMaxLastSeen() < 60 * 60 * 2)
	    		resID =  R.drawable.vehiclehb;
	    	else
	    		resID =  R.drawable.vehiclenohb;
	    }
	    else if(device.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.HAT) {
    		// HAT devices use the blue location marker whatever their timing or accuracy.
    		resID = R.drawable.markerlocationblue;
    	}
	    else {
	    	// Any device type other than VLT or HAT uses the personal pins: GPS for accuracy 0,
	    	// LBS otherwise.
	    	if(device.getLastLocationAccuracy() == 0.0f)
	    		resID = R.drawable.personalgps;
	    	else
	    		resID = R.drawable.personallbs;
	    }
	    return resID;		
	}
}
