package com.zenretor.android.ubwall.lib;

import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Location;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * The drawn form of one trip: its device, its reported locations and the route points between
 * them from the directions service.
 */
public class HistoTrack {
	private Device device = null;
	private ArrayList<LatLng> directionPoints = null;
	private ArrayList<Location> locations = null;
	
	public Device getDevice(){
		return device;
	}
	
	public void setDevice(Device device){
		this.device = device;
	}
	
	public ArrayList<LatLng> getDirectionPoints(){
		return directionPoints;
	}
	
	public void setDirectionPoints(ArrayList<LatLng> directionPoints){
		this.directionPoints = directionPoints;
	}
	
	public ArrayList<Location> getLocations(){
		return locations;
	}
	
	public void setLocations(ArrayList<Location> locations){
		this.locations = locations;
	}
}
