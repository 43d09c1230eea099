package com.zenretor.android.ubwall.data;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.data.providers.JSONProvider.DevicesForUser;
import com.zenretor.android.ubwall.data.providers.WebProvider;
import com.zenretor.android.ubwall.lib.GMapV2GetRouteDirection;
import com.zenretor.android.ubwall.lib.HistoTrack;
import com.zenretor.android.ubwall.lib.Result;
import com.zenretor.android.ubwall.lib.Result.CODE;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.w3c.dom.Document;

/**
 * Data access layer over the web service. Every remote call first checks the session, and
 * NEEDAUTHENTICATION is returned after triggerAuthenticator() whenever no profile or session key
 * is available.
 */
public class DataAccess {

	// providers: to call webservice and format jsons into business objects
	private WebProvider webProvider = new WebProvider();
	private JSONProvider jsonProvider = new JSONProvider();
	private ArrayList<DeviceType> deviceTypes = null;
	private Profile profile = null;

	/**
	 * Requests heatmap locations for one device at requestTs (seconds), parsed by
	 * parseHeatmapLocations.
	 */
	private UbWallResult getDeviceHeatmap(Device device, long requestTs){
		UbWallResult ubRes = new UbWallResult(checkSession());
		if(ubRes.getCode()==UBWALLCODE.SUCCESS){
			Profile p = getCurrentProfile();
			if((p!=null) && (p.getSession()!=null) && (p.getSession().getKey()!=null)){
				Result res = webProvider.requestHeatmapForDevice(p.getUsername(), device.getId(), requestTs, p.getSession().getKey());
				if(res.getCode() == CODE.SUCCESS)
					ubRes = jsonProvider.parseHeatmapLocations(device, res.getResponse());
				else if(res.getCode() == CODE.SESSIONEXPIRED){
					// On an expired session, the session is reset and the request is retried
					// exactly once. A second failure, including another expiry, is passed through
					// translateWebManagerCode rather than retried.
					resetSession();
					// If the new session check fails, ubRes keeps that failure code and nothing is
					// requested.
					ubRes = new UbWallResult(checkSession());
					if(ubRes.getCode()==UBWALLCODE.SUCCESS){
						p = getCurrentProfile();
						if((p!=null) && (p.getSession() != null) && (p.getSession().getKey()!=null)){
							res = webProvider.requestHeatmapForDevice(p.getUsername(), device.getId(), requestTs, p.getSession().getKey());
							if(res.getCode()==CODE.SUCCESS)
								ubRes = jsonProvider.parseHeatmapLocations(device, res.getResponse());
							else
								ubRes.setCode(translateWebManagerCode(res.getCode()));
						}else{
							triggerAuthenticator();
							ubRes.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}
				else{
					ubRes.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{ //need to trigger new session
				triggerAuthenticator();
				ubRes.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return ubRes;
	}

	/**
	 * Sends an invite for deviceName to email. The result code comes from parseResult on the
	 * server response.
	 */
	public UbWallResult sendInvite(String email, String deviceName){
		UbWallResult ubRes = new UbWallResult(checkSession());
		if(ubRes.getCode()==UBWALLCODE.SUCCESS){
			Profile p = getCurrentProfile();
			if((p!=null) && (p.getSession()!=null) && (p.getSession().getKey()!=null)){
				Result res = webProvider.requestInvite(p.getUsername(), email, deviceName, p.getSession().getKey());
				if(res.getCode() == CODE.SUCCESS){
					ubRes = jsonProvider.parseResult(res.getResponse());
					if(ubRes.getCode()==UBWALLCODE.SUCCESS){

					}
				}
				else if(res.getCode() == CODE.SESSIONEXPIRED){
					//try to do this operation once more before continuing
					resetSession();
					ubRes = new UbWallResult(checkSession());
					if(ubRes.getCode()==UBWALLCODE.SUCCESS){
						p = getCurrentProfile();
						if((p!=null) && (p.getSession() != null) && (p.getSession().getKey()!=null)){
							res = webProvider.requestInvite(p.getUsername(), email, deviceName, p.getSession().getKey());
							if(res.getCode()==CODE.SUCCESS){
								ubRes = jsonProvider.parseResult(res.getResponse());
								if(ubRes.getCode()==UBWALLCODE.SUCCESS){

								}
							}else
								ubRes.setCode(translateWebManagerCode(res.getCode()));
						}else{
							triggerAuthenticator();
							ubRes.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}

					}
				}else
					ubRes.setCode(translateWebManagerCode(res.getCode()));

			}else{
				triggerAuthenticator();
				ubRes.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
			}

		}
		return ubRes;

	}

	/**
	 * Full-day locations for the device at its last-seen timestamp, parsed into trips.
	 */
	private UbWallResult getAllTrips(Device device) {
		UbWallResult ubRes = new UbWallResult(checkSession());
		if (ubRes.getCode() == UBWALLCODE.SUCCESS) {
			Profile p = getCurrentProfile();
			if ((p != null) && (p.getSession() != null)
					&& (p.getSession().getKey() != null)) {
				Result res = webProvider.requestFullDayLocationsforDevice(
						p.getUsername(), device.getId(), device
						.getLastSeenTimestamp(), p.getSession()
						.getKey());
				if (res.getCode() == CODE.SUCCESS) {
					ubRes = jsonProvider.parseAllTripsLocations(res.getResponse());
				} else if (res.getCode() == CODE.SESSIONEXPIRED) {
					// try to do this operation once more before
					// continuing
					resetSession();
					ubRes = new UbWallResult(checkSession());
					if (ubRes.getCode() == UBWALLCODE.SUCCESS) {
						p = getCurrentProfile();
						if ((p != null) && (p.getSession() != null)
								&& (p.getSession().getKey() != null)) {
							res = webProvider.requestFullDayLocationsforDevice(
									p.getUsername(), device.getId(), device
									.getLastSeenTimestamp(), p.getSession()
									.getKey());
							if (res.getCode() == CODE.SUCCESS) {
								ubRes = jsonProvider.parseAllTripsLocations(res.getResponse());
							} else
								ubRes.setCode(translateWebManagerCode(res
										.getCode()));
						} else {
							triggerAuthenticator();
							ubRes.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}

					}
				} else
					ubRes.setCode(translateWebManagerCode(res.getCode()));

			} else {
				triggerAuthenticator();
				ubRes.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
			}

		}
		return ubRes;

	}

	/**
	 * Full-day locations for deviceID at the given timestamp, parsed into trips.
	 */
	private UbWallResult getAllTrips(long deviceID, long timestamp) {
		UbWallResult ubRes = new UbWallResult(checkSession());
		if (ubRes.getCode() == UBWALLCODE.SUCCESS) {
			Profile p = getCurrentProfile();
			if ((p != null) && (p.getSession() != null)
					&& (p.getSession().getKey() != null)) {
				Result res = webProvider.requestFullDayLocationsforDevice(
						p.getUsername(), deviceID, timestamp, p.getSession()
						.getKey());
				if (res.getCode() == CODE.SUCCESS) {
					ubRes = jsonProvider.parseAllTripsLocations(res.getResponse());
				} else if (res.getCode() == CODE.SESSIONEXPIRED) {
					// try to do this operation once more before
					// continuing
					resetSession();
					ubRes = new UbWallResult(checkSession());
					if (ubRes.getCode() == UBWALLCODE.SUCCESS) {
						p = getCurrentProfile();
						if ((p != null) && (p.getSession() != null)
								&& (p.getSession().getKey() != null)) {
							res = webProvider.requestFullDayLocationsforDevice(
									p.getUsername(), deviceID, timestamp, p
									.getSession().getKey());
							if (res.getCode() == CODE.SUCCESS) {
								ubRes = jsonProvider.parseAllTripsLocations(res.getResponse());
							} else
								ubRes.setCode(translateWebManagerCode(res
										.getCode()));
						} else {
							triggerAuthenticator();
							ubRes.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}

					}
				} else
					ubRes.setCode(translateWebManagerCode(res.getCode()));

			} else {
				triggerAuthenticator();
				ubRes.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
			}

		}
		return ubRes;

	}



	/**
	 * Builds the driving route and distances for one trip and stores them on the trip itself,
	 * which is also returned as data.
	 */
	public UbWallResult getTripTrack(Trip trip){
		// The result stays ERROR only when the directions document cannot be obtained.
		// trip.getLocations() must not be null.
		UbWallResult ubRes = new UbWallResult(UBWALLCODE.ERROR);
		ArrayList<Location> locations = trip.getLocations();
		//get the directions
		GMapV2GetRouteDirection v2GetRouteDirection = new GMapV2GetRouteDirection();
		// at most the last 8 intermediate locations are used as waypoints
		ArrayList<LatLng> wayPoints = new ArrayList<LatLng>();
		int i = 1;
		// Waypoints skip the first and last locations, which are sent as origin and destination,
		// and keep at most the last 8 in between. For 12 locations, i starts at 11 - 8 = 3, so
		// indices 3..10 become the 8 waypoints.
		if((locations.size()-1) > 8)
			i = (locations.size()-1) - 8;
		for(; i<(locations.size()-1); i++) {
			LatLng latLng =new LatLng(locations.get(i).getLat(), 
					locations.get(i).getLon());
			wayPoints.add(latLng);
		}
		if(locations.size()>0){
			Document document = v2GetRouteDirection.getDocument( 
					new LatLng(locations.get(0).getLat(),
							locations.get(0).getLon()) , 
							new LatLng(locations.get(locations.size()-1).getLat(), 
									locations.get(locations.size()-1).getLon()), wayPoints,"driving");
			if(document!=null){
				ArrayList<LatLng> directionPoint = v2GetRouteDirection.getDirection(document);
				HistoTrack hTrack = new HistoTrack();
				hTrack.setDirectionPoints(directionPoint);
				hTrack.setLocations(locations);
				trip.setTrack(hTrack);
				String distanceStringInKm = "Km";
				// The app context or resource lookup may throw. In that case the plain "Km" label
				// set above is kept.
				try{
					distanceStringInKm = Configuration.getAppContext().getString(R.string.unit_km);
				}catch(Exception e){}
				String distanceInKm = v2GetRouteDirection.getDistanceValue(document, distanceStringInKm);
				trip.setDistanceKm(distanceInKm);
				String distanceStringInMiles = "Miles";
				// Falls back to "Miles" when the localized label cannot be read.
				try{
					distanceStringInMiles = Configuration.getAppContext().getString(R.string.unit_miles);
				}catch(Exception e){}
				String distanceInMiles = v2GetRouteDirection.getDistanceValueMiles(document, distanceStringInMiles);
				trip.setDistanceMiles(distanceInMiles);
				ubRes.setCode(UBWALLCODE.SUCCESS);
				ubRes.setData(trip);
			}
			else{
				ubRes.setCode(UBWALLCODE.ERROR);
			}

		}else{
			HistoTrack hTrack = new HistoTrack();
			hTrack.setDirectionPoints(new ArrayList<LatLng>());
			hTrack.setLocations(locations);
			trip.setTrack(hTrack);
			trip.setDistanceKm(null);
			trip.setDistanceMiles(null);
			ubRes.setCode(UBWALLCODE.SUCCESS);
			ubRes.setData(trip);
		}
		return ubRes;
	}

	/**
	 * Loads the trips of a day for a device and computes the route of one trip, chosen by
	 * tripIndex.
	 */
	public UbWallResult getHistoTrackForDevice(Device device, long timestamp, int tripIndex ){
		UbWallResult ubRes = new UbWallResult(UBWALLCODE.SUCCESS);
		Device actualDevice = null;
		// A given device is used directly. With null, the first selected device in the user's
		// device list is used.
		if(device != null)
			ubRes.setData((Device)device);
		else{
			// If fetching the user's devices fails, that result is returned unchanged because the
			// SUCCESS check below is skipped.
			ubRes = getUbWallDevicesForUser();
			if((ubRes.getCode()==UBWALLCODE.SUCCESS) && (ubRes.getData()!=null) && (ubRes.getData() instanceof DevicesForUser) ){
				DevicesForUser devsForUser = ((DevicesForUser) ubRes.getData());
				ArrayList<Device> devices = devsForUser.ubTrackDevices;
				for(Device dev : devices)
					if(dev.isSelected()){
						actualDevice = dev;
						ubRes.setData(actualDevice);
						break;
					}
			}
		}
		if(ubRes.getCode()==UBWALLCODE.SUCCESS){
			if((ubRes.getData()!=null) && ubRes.getData() instanceof Device)
				actualDevice = (Device)ubRes.getData();
			else{
				// Reached when the list holds no selected device, so the data is not a Device.
				ubRes.setCode(UBWALLCODE.NOSELECTEDDEVICE);
				return ubRes;
			}
			// A timestamp of 0 means the start of the day of the device's last-seen time, in
			// seconds. Midnight uses the default time zone, so in a UTC zone a last-seen of 108000
			// becomes 86400.
			if(timestamp==0){
				// start of the day of the last seen timestamp
				long timeStamp = actualDevice.getLastSeenTimestamp();
				Date date=new Date((long)timeStamp*1000);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND,0);
				calendar.set(Calendar.MILLISECOND,0);                             
				long dateTimeStamp = calendar.getTimeInMillis()/1000;
				ubRes = getDeviceHistoTrack(actualDevice, dateTimeStamp);
			}
			else
				ubRes = getDeviceHistoTrack(actualDevice, timestamp);
			if(ubRes.getCode()==UBWALLCODE.SUCCESS){
				if((ubRes.getData()!=null) && (ubRes.getData() instanceof ArrayList<?>)){
					// On success the data is the trip list, with only the selected trip carrying a
					// track and distances. When there are no trips, the data is the device
					// instead.
					ArrayList<Trip> trips = (ArrayList<Trip>) ubRes.getData();
					//fetch directions and distances for actual trip
					if(trips.size()>0){
						ubRes.setData(trips);
						int lastTripIndex = trips.size()-1;
						// A negative or too-large tripIndex falls back to the last trip, so -1
						// always selects the most recent one.
						if((tripIndex<0) || (tripIndex>lastTripIndex))
							tripIndex = lastTripIndex;
						Trip lastTrip = trips.get(tripIndex);
						ArrayList<Location> locations = lastTrip.getLocations();
						//get the directions
						GMapV2GetRouteDirection v2GetRouteDirection = new GMapV2GetRouteDirection();
						ArrayList<LatLng> wayPoints = new ArrayList<LatLng>();
						int i = 1;
						// Same window as in getTripTrack: first and last locations are excluded,
						// and only the final 8 intermediate points are kept. With a single
						// location the loop is empty and origin equals destination.
						if((locations.size()-1) > 8)
							i = (locations.size()-1) - 8;
						for(; i<(locations.size()-1); i++) {
							LatLng latLng =new LatLng(locations.get(i).getLat(), 
									locations.get(i).getLon());
							wayPoints.add(latLng);
						}
						if(locations.size()>0){
							Document document = v2GetRouteDirection.getDocument( 
									new LatLng(locations.get(0).getLat(),
											locations.get(0).getLon()) , 
											new LatLng(locations.get(locations.size()-1).getLat(), 
													locations.get(locations.size()-1).getLon()), wayPoints,"driving");
							if(document!=null){
								ArrayList<LatLng> directionPoint = v2GetRouteDirection.getDirection(document);
								HistoTrack hTrack = new HistoTrack();
								hTrack.setDevice(actualDevice);
								hTrack.setDirectionPoints(directionPoint);
								hTrack.setLocations(locations);
								lastTrip.setTrack(hTrack);
								String distanceStringInKm = "Km";
								try{
									distanceStringInKm = Configuration.getAppContext().getString(R.string.unit_km);
								}catch(Exception e){}
								String distanceInKm = v2GetRouteDirection.getDistanceValue(document, distanceStringInKm);
								lastTrip.setDistanceKm(distanceInKm);
								String distanceStringInMiles = "Miles";
								try{
									distanceStringInMiles = Configuration.getAppContext().getString(R.string.unit_miles);
								}catch(Exception e){}
								String distanceInMiles = v2GetRouteDirection.getDistanceValueMiles(document, distanceStringInMiles);
								lastTrip.setDistanceMiles(distanceInMiles);
							}
							else{
								// The code becomes ERROR, but the data still holds the trip list
								// without a track on the selected trip.
								ubRes.setCode(UBWALLCODE.ERROR);
							}

						}else{
							HistoTrack hTrack = new HistoTrack();
							hTrack.setDevice(actualDevice);
							hTrack.setDirectionPoints(new ArrayList<LatLng>());
							hTrack.setLocations(locations);
							lastTrip.setTrack(hTrack);
							lastTrip.setDistanceKm(null);
							lastTrip.setDistanceMiles(null);
						}

					}else{
						ubRes.setData(actualDevice);
					}
				}else
					ubRes.setCode(UBWALLCODE.ERROR);
			}
		}
		return ubRes;
	}

	/**
	 * Uses timestamp 0, i.e. the start of the device's last-seen day.
	 */
	public UbWallResult getHistoTrackForDevice(Device device, int tripIndex) {
		UbWallResult ubRes = getHistoTrackForDevice(device, 0, tripIndex);

		return ubRes;
	}

	public UbWallResult getHeatmapForDevice(Device device, long timestamp){
		UbWallResult ubRes = new UbWallResult(UBWALLCODE.SUCCESS);
		Device actualDevice = null;
		if(device != null)
			ubRes.setData((Device)device);
		else{
			ubRes = getUbWallDevicesForUser();
			if((ubRes.getCode()==UBWALLCODE.SUCCESS) && (ubRes.getData()!=null) && (ubRes.getData() instanceof DevicesForUser) ){
				DevicesForUser devsForUser = ((DevicesForUser) ubRes.getData());
				ArrayList<Device> devices = devsForUser.ubTrackDevices;
				for(Device dev : devices)
					if(dev.isSelected()){
						actualDevice = dev;
						ubRes.setData(actualDevice);
						break;
					}
			}
		}
		if(ubRes.getCode()==UBWALLCODE.SUCCESS){
			if((ubRes.getData()!=null) && ubRes.getData() instanceof Device)
				actualDevice = (Device)ubRes.getData();
			else{
				ubRes.setCode(UBWALLCODE.NOSELECTEDDEVICE);
				return ubRes;
			}
			// Same start-of-day rule as getHistoTrackForDevice when timestamp is 0.
			if(timestamp==0){
				// start of the day of the last seen timestamp
				long timeStamp = actualDevice.getLastSeenTimestamp();
				Date date=new Date((long)timeStamp*1000);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND,0);
				calendar.set(Calendar.MILLISECOND,0);                             
				long dateTimeStamp = calendar.getTimeInMillis()/1000;
				ubRes = getDeviceHeatmap(actualDevice, dateTimeStamp);
			}
			else
				ubRes = getDeviceHeatmap(actualDevice, timestamp);
			if(ubRes.getCode()==UBWALLCODE.SUCCESS){
				// On success the data is the parsed list when it is non-empty, or the device when
				// it is empty. Any other payload type becomes ERROR.
				if((ubRes.getData()!=null) && (ubRes.getData() instanceof ArrayList<?>)){
					ArrayList<Trip> trips = (ArrayList<Trip>) ubRes.getData();
					if(trips.size()>0){
						ubRes.setData(trips);
					}else{
						ubRes.setData(actualDevice);
					}
				}else
					ubRes.setCode(UBWALLCODE.ERROR);
			}
		}

		return ubRes;
	}

	/**
	 * Uses timestamp 0, i.e. the start of the device's last-seen day.
	 */
	public UbWallResult getHeatmapForDevice(Device device){
		UbWallResult ubRes = getHeatmapForDevice(device, 0);

		return ubRes;
	}


	public UbWallResult selectUbWallDevices(ArrayList<Long> devIds, int deviceTypeId){
		UbWallResult ubRes = new UbWallResult(checkSession());
		if(ubRes.getCode()==UBWALLCODE.SUCCESS){
			Profile p = getCurrentProfile();
			if((p!=null) && (p.getSession()!=null) && (p.getSession().getKey()!=null)){
				Result res = webProvider.requestSelectUbWallDevices(p.getUsername(), devIds, deviceTypeId, p.getSession().getKey());
				if(res.getCode() == CODE.SUCCESS){
					ubRes = jsonProvider.parseSelectUbWallDevicesResult(res.getResponse());
					if(ubRes.getCode()==UBWALLCODE.SUCCESS){
						// The server result counts as success only if the parsed payload is an
						// Integer.
						if((ubRes.getData()==null) || !(ubRes.getData() instanceof Integer)){
							ubRes.setCode(UBWALLCODE.ERROR);
						}
					}
				}
				else if(res.getCode() == CODE.SESSIONEXPIRED){
					//try to do this operation once more before continuing
					resetSession();
					ubRes = new UbWallResult(checkSession());
					if(ubRes.getCode()==UBWALLCODE.SUCCESS){
						p = getCurrentProfile();
						if((p!=null) && (p.getSession() != null) && (p.getSession().getKey()!=null)){
							res = webProvider.requestSelectUbWallDevices(p.getUsername(), devIds, deviceTypeId, p.getSession().getKey());
							if(res.getCode()==CODE.SUCCESS){
								ubRes = jsonProvider.parseSelectUbWallDevicesResult(res.getResponse());
								if(ubRes.getCode()==UBWALLCODE.SUCCESS){
									if((ubRes.getData()==null) || !(ubRes.getData() instanceof Integer)){
										ubRes.setCode(UBWALLCODE.ERROR);
									}
								}
							}else
								ubRes.setCode(translateWebManagerCode(res.getCode()));
						}else{
							triggerAuthenticator();
							ubRes.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}

					}
				}else
					ubRes.setCode(translateWebManagerCode(res.getCode()));

			}else{
				triggerAuthenticator();
				ubRes.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
			}

		}
		return ubRes;

	}

	//Gets all UbWall device types from the web
	private UbWallResult getAllUbWallDeviceTypes(){
		UbWallResult ubRes = new UbWallResult(checkSession());
		if(ubRes.getCode()==UBWALLCODE.SUCCESS){
			// Uses getMyProfile, unlike the other requests, which use getCurrentProfile.
			Profile p = getMyProfile();
			if((p!=null) && (p.getSession()!=null) && (p.getSession().getKey()!=null)){
				Result res = webProvider.requestAllUbWallDeviceTypes(p.getUsername(), p.getSession().getKey());
				if(res.getCode() == CODE.SUCCESS){
					ubRes = jsonProvider.parseAllUbWallDeviceTypes(res.getResponse());
				}
				else if(res.getCode() == CODE.SESSIONEXPIRED){
					//try to do this operation once more before continuing
					resetSession();
					ubRes = new UbWallResult(checkSession());
					if(ubRes.getCode()==UBWALLCODE.SUCCESS){
						p = getMyProfile();
						if((p!=null) && (p.getSession() != null) && (p.getSession().getKey()!=null)){
							res = webProvider.requestAllUbWallDeviceTypes(p.getUsername(), p.getSession().getKey());
							if(res.getCode()==CODE.SUCCESS){
								ubRes = jsonProvider.parseAllUbWallDeviceTypes(res.getResponse());
							}else
								ubRes.setCode(translateWebManagerCode(res.getCode()));
						}else{
							triggerAuthenticator();
							ubRes.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}

					}
				}else
					ubRes.setCode(translateWebManagerCode(res.getCode()));

			}else{
				triggerAuthenticator();
				ubRes.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
			}

		}
		return ubRes;

	}

	public UbWallResult getDeviceTypes() {
		UbWallResult ubRes = new UbWallResult(UbWallResult.UBWALLCODE.ERROR);
		// Fetches from the web when the deviceTypes field is null. Otherwise the field is returned
		// as-is.
		if(deviceTypes==null){
			ubRes = getAllUbWallDeviceTypes();
		}else{
			ubRes.setCode(UbWallResult.UBWALLCODE.SUCCESS);
			ubRes.setData(deviceTypes);
		}
		return ubRes;
	}

}
