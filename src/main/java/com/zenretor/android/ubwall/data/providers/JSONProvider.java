package com.zenretor.android.ubwall.data.providers;

import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.DeviceType;
import com.zenretor.android.ubwall.data.FirmwareUpdate;
import com.zenretor.android.ubwall.data.Group;
import com.zenretor.android.ubwall.data.Location;
import com.zenretor.android.ubwall.data.Notification;
import com.zenretor.android.ubwall.data.Payment;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.ReportEntry;
import com.zenretor.android.ubwall.data.Subscription;
import com.zenretor.android.ubwall.data.Trip;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to turn the web service's JSON answers into business objects.
 * 
 * Every answer is one envelope:
 * {"status":1,"errorcode":0,"errormessage":null,"data":<payload>} on success and
 * {"status":0,"errorcode":<n>,"errormessage":"<text>"} on failure. A non-zero errorcode becomes a
 * UBWALLCODE (see getCode) and the errormessage becomes the result's message. A body that cannot
 * be read, or a payload that does not fit, gives ERROR.
 */
public class JSONProvider {

	/**
	 * The user's devices and groups. The three lists are never null.
	 */
	public static class DevicesForUser {
		public ArrayList<Device> ubTrackDevices = new ArrayList<Device>();
		public ArrayList<Device> ubGateDevices = new ArrayList<Device>();
		public ArrayList<Group> ubGateGroups = new ArrayList<Group>();
	}

	/**
	 * The id and class (a DataAccess.CLASSTYPE ordinal) of a device just added.
	 */
	public static class NewDeviceInfo {
		public long deviceID = -1;
		public int deviceClass = 0;
	}

	public JSONProvider() {
	}

	/**
	 * Maps the server's errorcode to a UBWALLCODE: 0 SUCCESS, 1 ERROR, 2 AUTHERROR,
	 * 3 ACCOUNTNOTVALIDATED, 4 EMAILUSED, 5 REGISTERUSERERROR, 6 and 7 SESSIONEXPIRED,
	 * 8 MISSINGDATA, 9 PASSWORDNOMATCH, 10 INVALIDDATE, any other SERVERERROR.
	 */
	private UBWALLCODE getCode(int errorCode) {
		switch (errorCode) {
		case 0:
			return UBWALLCODE.SUCCESS;
		case 1:
			return UBWALLCODE.ERROR;
		case 2:
			return UBWALLCODE.AUTHERROR;
		case 3:
			return UBWALLCODE.ACCOUNTNOTVALIDATED;
		case 4:
			return UBWALLCODE.EMAILUSED;
		case 5:
			return UBWALLCODE.REGISTERUSERERROR;
		case 6:
		case 7:
			return UBWALLCODE.SESSIONEXPIRED;
		case 8:
			return UBWALLCODE.MISSINGDATA;
		case 9:
			return UBWALLCODE.PASSWORDNOMATCH;
		case 10:
			return UBWALLCODE.INVALIDDATE;
		default:
			return UBWALLCODE.SERVERERROR;
		}
	}

	/**
	 * Reads the envelope. On a server error the result gets the mapped code and the server's
	 * message, and null is returned. Otherwise the envelope is returned and the result keeps its
	 * code, so the caller sets SUCCESS once the payload is read.
	 * 
	 * @throws Exception
	 *             when the body is not a JSON object
	 */
	private JSONObject getEnvelope(String json, UbWallResult result) throws Exception {
		JSONObject envelope = new JSONObject(json.trim());
		int errorCode;
		if (envelope.has("errorcode") && !envelope.isNull("errorcode"))
			errorCode = envelope.getInt("errorcode");
		else
			errorCode = envelope.optInt("status", 0) == 1 ? 0 : 1;
		if (errorCode != 0) {
			result.setCode(getCode(errorCode));
			if (envelope.has("errormessage") && !envelope.isNull("errormessage"))
				result.setMessage(envelope.getString("errormessage"));
			return null;
		}
		return envelope;
	}

	/**
	 * Parses an answer whose payload is a number, e.g. the rows changed. A missing number reads as
	 * 0.
	 * 
	 * @return Result with an Integer as data on SUCCESS
	 */
	private UbWallResult parseIntegerResult(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				result.setData(Integer.valueOf(envelope.optInt("data", 0)));
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses a list of devices. A device that fails to parse is skipped.
	 * 
	 * @param deviceClass
	 *            A DataAccess.CLASSTYPE ordinal given to every device
	 */
	private ArrayList<Device> parseDevices(JSONArray jDevices, int deviceClass) {
		ArrayList<Device> devices = new ArrayList<Device>();
		for (int i = 0; i < jDevices.length(); i++) {
			try {
				devices.add(new Device(jDevices.getJSONObject(i), deviceClass));
			} catch (Exception e) {
			}
		}
		return devices;
	}

	/**
	 * Parses the trips of a day: the payload is an array with one array of locations per trip, in
	 * trip order. Each trip spans the server times of its locations. History track trips get the
	 * start pin on the first location, the stop pin on the last and the moving pin in between. On a
	 * heatmap of a PSL device every location gets the personal GPS or LBS pin by its accuracy.
	 * 
	 * @return Result with an ArrayList<Trip> as data on SUCCESS (empty when there are none)
	 */
	private UbWallResult parseTrips(Device device, String json, Location.SOURCE source) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				ArrayList<Trip> trips = new ArrayList<Trip>();
				JSONArray jTrips = envelope.getJSONArray("data");
				for (int i = 0; i < jTrips.length(); i++) {
					JSONArray jLocations = jTrips.getJSONArray(i);
					Trip trip = new Trip(i);
					for (int j = 0; j < jLocations.length(); j++) {
						JSONObject jLocation = jLocations.getJSONObject(j);
						Location loc = new Location(jLocation, source);
						if ((source == Location.SOURCE.HEATMAP) && (device != null)
								&& (device.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.PSL)) {
							if (jLocation.has("accuracy") && !jLocation.isNull("accuracy") && (jLocation.getInt("accuracy") != 0))
								loc.setPSLHeatmapLBSPin();
							else
								loc.setPSLHeatmapGPSPin();
						}
						trip.addLocation(loc);
						if (j == 0)
							trip.setStartTime(loc.getServerTimeStamp());
						trip.setEndTime(loc.getServerTimeStamp());
					}
					if (source == Location.SOURCE.HISTOTRACK) {
						ArrayList<Location> locations = trip.getLocations();
						for (int j = 0; j < locations.size(); j++) {
							if (j == 0)
								locations.get(j).setVehicleStart();
							else if (j == locations.size() - 1)
								locations.get(j).setVehicleStop();
							else
								locations.get(j).setVehicleMoving();
						}
					}
					trips.add(trip);
				}
				result.setData(trips);
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
			result.setData(null);
		}
		return result;
	}

	/**
	 * Parses an answer that carries no payload.
	 * 
	 * @return Result with the code only
	 */
	public UbWallResult parseResult(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			if (getEnvelope(json, result) != null)
				result.setCode(UBWALLCODE.SUCCESS);
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the answer of login, signup, changepassword and getuserprofile: a Profile object.
	 * 
	 * @return Result with a Profile as data on SUCCESS
	 */
	public UbWallResult parseProfile(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				result.setData(new Profile(envelope.getJSONObject("data")));
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the user's devices: {"ubtrackdevices":[...],"ubgatedevices":[...],
	 * "ubgategroups":{"<group id>":{...},...}}. A missing part gives an empty list.
	 * 
	 * @return Result with a DevicesForUser as data on SUCCESS
	 */
	public UbWallResult parseUbWallDevicesForUser(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				JSONObject data = envelope.getJSONObject("data");
				DevicesForUser devicesForUser = new DevicesForUser();
				if (data.has("ubtrackdevices") && !data.isNull("ubtrackdevices"))
					devicesForUser.ubTrackDevices = parseDevices(data.getJSONArray("ubtrackdevices"), DataAccess.CLASSTYPE.UBTRACK.ordinal());
				if (data.has("ubgatedevices") && !data.isNull("ubgatedevices"))
					devicesForUser.ubGateDevices = parseDevices(data.getJSONArray("ubgatedevices"), DataAccess.CLASSTYPE.UBGATE.ordinal());
				if (data.has("ubgategroups") && !data.isNull("ubgategroups")) {
					JSONObject jGroups = data.getJSONObject("ubgategroups");
					Iterator<String> keys = jGroups.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// A group that fails to parse is skipped.
						try {
							devicesForUser.ubGateGroups.add(new Group(key, jGroups.getJSONObject(key)));
						} catch (Exception e) {
						}
					}
				}
				result.setData(devicesForUser);
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses one device.
	 * 
	 * @param deviceClass
	 *            The DataAccess.CLASSTYPE ordinal asked for
	 * @return Result with a Device as data on SUCCESS
	 */
	public UbWallResult parseSingleUbWallDeviceForUser(String json, int deviceClass) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				result.setData(new Device(envelope.getJSONObject("data"), deviceClass));
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the devices of a UbGate group: an array of devices.
	 * 
	 * @param deviceClass
	 *            The DataAccess.CLASSTYPE ordinal given to every device
	 * @return Result with an ArrayList<Device> as data on SUCCESS
	 */
	public UbWallResult parseGroupDevices(String json, int deviceClass) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				result.setData(parseDevices(envelope.getJSONArray("data"), deviceClass));
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the device types: an object keyed by type id, e.g. {"1":{"name":...,"icon":...}}.
	 * 
	 * @return Result with an ArrayList<DeviceType> as data on SUCCESS
	 */
	public UbWallResult parseAllUbWallDeviceTypes(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				ArrayList<DeviceType> types = new ArrayList<DeviceType>();
				JSONObject jTypes = envelope.getJSONObject("data");
				Iterator<String> keys = jTypes.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					try {
						types.add(new DeviceType(key, jTypes.getJSONObject(key)));
					} catch (Exception e) {
					}
				}
				result.setData(types);
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the answer of addubwalldevice: {"deviceid":<id>,"deviceclass":<class ordinal>}.
	 * 
	 * @return Result with a NewDeviceInfo as data on SUCCESS
	 */
	public UbWallResult parseAddUbWallDeviceResult(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				JSONObject data = envelope.getJSONObject("data");
				NewDeviceInfo info = new NewDeviceInfo();
				info.deviceID = data.getLong("deviceid");
				info.deviceClass = data.getInt("deviceclass");
				result.setData(info);
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the answer of an update (device, fence, group name, preferences).
	 * 
	 * @return Result with an Integer as data on SUCCESS
	 */
	public UbWallResult parseUpdateResult(String json) {
		return parseIntegerResult(json);
	}

	/**
	 * @return Result with an Integer as data on SUCCESS
	 */
	public UbWallResult parseShareUbWallDeviceResult(String json) {
		return parseIntegerResult(json);
	}

	/**
	 * @return Result with an Integer as data on SUCCESS
	 */
	public UbWallResult parseUnShareUbWallDeviceResult(String json) {
		return parseIntegerResult(json);
	}

	/**
	 * Parses the answer of deleteubwalldevice and deletegroup.
	 * 
	 * @return Result with an Integer as data on SUCCESS
	 */
	public UbWallResult parseDeleteUbWallDeviceResult(String json) {
		return parseIntegerResult(json);
	}

	/**
	 * @return Result with an Integer as data on SUCCESS
	 */
	public UbWallResult parseSelectUbWallDevicesResult(String json) {
		return parseIntegerResult(json);
	}

	/**
	 * Parses the answer of createdevicegroup: the new group id.
	 * 
	 * @return Result with an Integer as data on SUCCESS
	 */
	public UbWallResult parseCreateGroupResult(String json) {
		return parseIntegerResult(json);
	}

	/**
	 * Parses the answer of setMaxSpeed.
	 * 
	 * @return Result with the code only
	 */
	public UbWallResult parseUpdateSpeedResult(String json) {
		return parseResult(json);
	}

	/**
	 * Parses the answer of createDeviceGeofence: the new fence id.
	 * 
	 * @return Result with a Long as data on SUCCESS
	 */
	public UbWallResult parseCreateFenceResult(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				result.setData(Long.valueOf(envelope.getLong("data")));
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the answer of getDevicePhysicalID: the device's physical IMSI as a string.
	 * 
	 * @return Result with a String as data on SUCCESS
	 */
	public UbWallResult parseDevicePhysicalID(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				result.setData(envelope.getString("data"));
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the users found by lookupusers: an array of profiles. A profile that fails to parse is
	 * skipped.
	 * 
	 * @return Result with an ArrayList<Profile> as data on SUCCESS (empty when none matched)
	 */
	public UbWallResult parseLookupUsers(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				ArrayList<Profile> users = new ArrayList<Profile>();
				JSONArray jUsers = envelope.getJSONArray("data");
				for (int i = 0; i < jUsers.length(); i++) {
					try {
						users.add(new Profile(jUsers.getJSONObject(i)));
					} catch (Exception e) {
					}
				}
				result.setData(users);
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the user's notifications: an array. A notification that fails to parse is skipped.
	 * 
	 * @return Result with an ArrayList<Notification> as data on SUCCESS
	 */
	public UbWallResult parseNotifications(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				ArrayList<Notification> notifications = new ArrayList<Notification>();
				JSONArray jNotifications = envelope.getJSONArray("data");
				for (int i = 0; i < jNotifications.length(); i++) {
					try {
						notifications.add(new Notification(jNotifications.getJSONObject(i)));
					} catch (Exception e) {
					}
				}
				result.setData(notifications);
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the purchase history: an array. A payment that fails to parse is skipped.
	 * 
	 * @return Result with an ArrayList<Payment> as data on SUCCESS
	 */
	public UbWallResult parsePayments(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				ArrayList<Payment> payments = new ArrayList<Payment>();
				JSONArray jPayments = envelope.getJSONArray("data");
				for (int i = 0; i < jPayments.length(); i++) {
					try {
						payments.add(new Payment(jPayments.getJSONObject(i)));
					} catch (Exception e) {
					}
				}
				result.setData(payments);
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the user's subscriptions: an array. A subscription that fails to parse is skipped.
	 * 
	 * @return Result with an ArrayList<Subscription> as data on SUCCESS
	 */
	public UbWallResult parseSubscriptions(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
				JSONArray jSubscriptions = envelope.getJSONArray("data");
				for (int i = 0; i < jSubscriptions.length(); i++) {
					try {
						subscriptions.add(new Subscription(jSubscriptions.getJSONObject(i)));
					} catch (Exception e) {
					}
				}
				result.setData(subscriptions);
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the report entries: an array. An entry that fails to parse is skipped.
	 * 
	 * @return Result with an ArrayList<ReportEntry> as data on SUCCESS
	 */
	public UbWallResult parseReportHistoryForDevices(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				ArrayList<ReportEntry> entries = new ArrayList<ReportEntry>();
				JSONArray jEntries = envelope.getJSONArray("data");
				for (int i = 0; i < jEntries.length(); i++) {
					try {
						entries.add(new ReportEntry(jEntries.getJSONObject(i)));
					} catch (Exception e) {
					}
				}
				result.setData(entries);
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the firmware updates available for the user's devices: an array. An update that fails
	 * to parse is skipped.
	 * 
	 * @return Result with an ArrayList<FirmwareUpdate> as data on SUCCESS
	 */
	public UbWallResult parseAvailableFirmwareUpdates(String json) {
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
		try {
			JSONObject envelope = getEnvelope(json, result);
			if (envelope != null) {
				ArrayList<FirmwareUpdate> updates = new ArrayList<FirmwareUpdate>();
				JSONArray jUpdates = envelope.getJSONArray("data");
				for (int i = 0; i < jUpdates.length(); i++) {
					try {
						updates.add(new FirmwareUpdate(jUpdates.getJSONObject(i)));
					} catch (Exception e) {
					}
				}
				result.setData(updates);
				result.setCode(UBWALLCODE.SUCCESS);
			}
		} catch (Exception e) {
			result.setCode(UBWALLCODE.ERROR);
		}
		return result;
	}

	/**
	 * Parses the history track trips of a day (see parseTrips).
	 * 
	 * @return Result with an ArrayList<Trip> as data on SUCCESS
	 */
	public UbWallResult parseHistoTrackLocations(Device device, String json) {
		return parseTrips(device, json, Location.SOURCE.HISTOTRACK);
	}

	/**
	 * Parses the heatmap trips of a day (see parseTrips).
	 * 
	 * @return Result with an ArrayList<Trip> as data on SUCCESS
	 */
	public UbWallResult parseHeatmapLocations(Device device, String json) {
		return parseTrips(device, json, Location.SOURCE.HEATMAP);
	}

	/**
	 * Parses the full-day locations, grouped in trips like the history track.
	 * 
	 * @return Result with an ArrayList<Trip> as data on SUCCESS
	 */
	public UbWallResult parseAllTripsLocations(String json) {
		return parseTrips(null, json, Location.SOURCE.HISTOTRACK);
	}
}
