// Stand-in for the UbWall server (tests and runs only, not part of the app): see StandInServer.
package com.zenretor.android.ubwall.standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the UbWall server. Holds the server's state in memory (seeded from
 * standin-data.json) and answers every action of ubtrackapi.php from it, in the JSON envelope of
 * notes/protocol.md §3.1: {"status":1,"errorcode":0,"errormessage":null,"data":...}.
 */
public class StandInData {

	static final int ERROR = 1;
	static final int AUTHERROR = 2;
	static final int ACCOUNTNOTVALIDATED = 3;
	static final int EMAILUSED = 4;
	static final int REGISTERUSERERROR = 5;
	static final int SESSIONEXPIRED = 7;
	static final int MISSINGDATA = 8;
	static final int PASSWORDNOMATCH = 9;
	static final int INVALIDDATE = 10;

	/** A location more than this many seconds after the previous one starts a new trip */
	private static final long TRIPGAP = 1200;

	private final StandInServer server;
	private final List<JSONObject> accounts = new ArrayList<JSONObject>();
	private final List<JSONObject> devices = new ArrayList<JSONObject>();
	private final List<JSONObject> groups = new ArrayList<JSONObject>();
	private final List<JSONObject> fences = new ArrayList<JSONObject>();
	private final List<JSONObject> inventory = new ArrayList<JSONObject>();
	private final List<JSONObject> tracks = new ArrayList<JSONObject>();
	private final List<JSONObject> reports = new ArrayList<JSONObject>();
	private final List<JSONObject> notifications = new ArrayList<JSONObject>();
	private final List<JSONObject> subscriptions = new ArrayList<JSONObject>();
	private final List<JSONObject> payments = new ArrayList<JSONObject>();
	private final List<JSONObject> firmware = new ArrayList<JSONObject>();
	final List<JSONObject> outbox = new ArrayList<JSONObject>();
	/** Uploaded pictures by their path, e.g. images/upload-3.jpg */
	final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/** Session key to username */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private JSONObject deviceTypes;
	private long nextID = 1000;
	private final SecureRandom random = new SecureRandom();

	public StandInData(StandInServer server, File file) throws Exception {
		this.server = server;
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The seed day becomes yesterday (UTC), so that "last seen", trips and reports are recent.
		long today = System.currentTimeMillis() / 1000 / 86400 * 86400;
		shiftTimes(seed, today - 86400 - seed.getLong("baseday"));
		fill(accounts, seed.getJSONArray("accounts"));
		fill(devices, seed.getJSONArray("devices"));
		fill(groups, seed.getJSONArray("groups"));
		fill(fences, seed.getJSONArray("fences"));
		fill(inventory, seed.getJSONArray("inventory"));
		fill(tracks, seed.getJSONArray("tracks"));
		fill(reports, seed.getJSONArray("reports"));
		fill(notifications, seed.getJSONArray("notifications"));
		fill(subscriptions, seed.getJSONArray("subscriptions"));
		fill(payments, seed.getJSONArray("payments"));
		fill(firmware, seed.getJSONArray("firmware"));
		deviceTypes = seed.getJSONObject("devicetypes");
		for (List<JSONObject> list : java.util.Arrays.asList(accounts, devices, groups, fences)) {
			for (JSONObject o : list) {
				for (String key : new String[] { "u_id", "ud_id", "dg_id", "df_id" })
					nextID = Math.max(nextID, o.optLong(key) + 1);
			}
		}
	}

	private static void fill(List<JSONObject> list, JSONArray arr) throws JSONException {
		for (int i = 0; i < arr.length(); i++)
			list.add(arr.getJSONObject(i));
	}

	/**
	 * Moves every time value (keys ending in timestamp, lastseen, datecreated or lastupdated, "time",
	 * smo_startdate/smo_expirydate and the subscription cycles) by delta seconds.
	 */
	private static void shiftTimes(Object node, long delta) throws JSONException {
		if (node instanceof JSONArray) {
			JSONArray arr = (JSONArray) node;
			for (int i = 0; i < arr.length(); i++)
				shiftTimes(arr.get(i), delta);
		} else if (node instanceof JSONObject) {
			JSONObject obj = (JSONObject) node;
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String key = it.next();
				Object value = obj.get(key);
				if (key.equals("sms_subsciptioncycles") && ((String) value).length() > 0) {
					StringBuilder cycles = new StringBuilder();
					for (String cycle : ((String) value).split(",")) {
						String[] ends = cycle.split("-");
						if (cycles.length() > 0)
							cycles.append(',');
						cycles.append(Long.parseLong(ends[0]) + delta).append('-').append(Long.parseLong(ends[1]) + delta);
					}
					obj.put(key, cycles.toString());
				} else if (value instanceof Number && ((Number) value).longValue() > 1000000000L
						&& (key.endsWith("timestamp") || key.endsWith("lastseen") || key.endsWith("datecreated") || key.endsWith("lastupdated")
								|| key.equals("time") || key.equals("smo_startdate") || key.equals("smo_expirydate"))) {
					obj.put(key, ((Number) value).longValue() + delta);
				} else {
					shiftTimes(value, delta);
				}
			}
		}
	}

	// --------------------------------------------------------------------------
	// Envelope
	// --------------------------------------------------------------------------

	static String ok(Object data) {
		return "{\"status\":1,\"errorcode\":0,\"errormessage\":null,\"data\":" + json(data) + "}";
	}

	static String error(int code, String message) {
		return "{\"status\":0,\"errorcode\":" + code + ",\"errormessage\":" + JSONObject.quote(message) + ",\"data\":null}";
	}

	private static String json(Object data) {
		if (data == null)
			return "null";
		if (data instanceof String)
			return JSONObject.quote((String) data);
		return data.toString();
	}

	// --------------------------------------------------------------------------
	// Requests
	// --------------------------------------------------------------------------

	/**
	 * Answers one call of ubtrackapi.php. base is the server address the client used (scheme, host
	 * and port), which is also the start of the signed URL and of every picture URL handed out.
	 */
	public synchronized String api(StandInRequest r, String base) {
		String action = r.param("action");
		try {
			if ("login".equals(action))
				return login(r, base);
			if ("signup".equals(action))
				return signup(r, base);
			JSONObject user = accountByName(r.param("userid"));
			String key = checkSignature(r, base, user);
			if (key == null)
				return error(SESSIONEXPIRED, "Session expired");
			return action(action, r, base, user, key);
		} catch (Exception e) {
			return error(ERROR, "Server error: " + e);
		}
	}

	/**
	 * The session key whose HMAC-SHA256 of the full URL (base + target) equals the Req-Sig header,
	 * among the user's sessions; null when none does.
	 */
	private String checkSignature(StandInRequest r, String base, JSONObject user) throws Exception {
		String sig = r.header("Req-Sig");
		if (user == null || sig == null)
			return null;
		String url = base + r.target;
		for (Map.Entry<String, String> session : sessions.entrySet()) {
			if (session.getValue().equals(user.getString("u_username")) && sig.equalsIgnoreCase(hmac(session.getKey(), url)))
				return session.getKey();
		}
		return null;
	}

	static String hmac(String key, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private String action(String action, StandInRequest r, String base, JSONObject user, String key) throws Exception {
		long uid = user.getLong("u_id");
		String name = user.getString("u_username");
		switch (action) {
		case "logout":
			sessions.remove(key);
			return ok(null);
		case "getuserprofile":
			return ok(profile(user, base, null));
		case "changepassword":
			if (!user.getString("password").equals(r.param("oldpassword")))
				return error(PASSWORDNOMATCH, "The old password does not match");
			user.put("password", r.param("newpassword"));
			return ok(profile(user, base, key));
		case "updateprofile":
			return updateProfile(r, user);
		case "registertoken":
			user.put("token", r.param("token"));
			user.put("imei", r.param("imei"));
			return ok(null);
		case "updateuserpreferences":
			putInt(user, "u_speedunit", r.param("speedunit"));
			putInt(user, "u_sendmailnotifications", r.param("sendmail"));
			putInt(user, "u_sendsmsnotifications", r.param("sendsms"));
			putInt(user, "u_sendpushnotifications", r.param("sendpush"));
			return ok(1);
		case "getallubwalldevicetypes": {
			JSONObject types = new JSONObject();
			for (Iterator<String> it = deviceTypes.keys(); it.hasNext();) {
				String id = it.next();
				JSONObject type = deviceTypes.getJSONObject(id);
				types.put(id, new JSONObject().put("name", type.getString("name")).put("icon", url(base, type.optString("icon"))));
			}
			return ok(types);
		}
		case "getubwalldevicesforuser": {
			JSONArray track = new JSONArray();
			JSONArray gate = new JSONArray();
			for (JSONObject dev : devices) {
				if (visible(dev, uid))
					(dev.getInt("ii_deviceclass") == 2 ? gate : track).put(device(dev, uid, base));
			}
			JSONObject grps = new JSONObject();
			for (JSONObject g : groups) {
				if (g.getLong("dg_ownerid") == uid)
					grps.put(String.valueOf(g.getLong("dg_id")), group(g, uid, base));
			}
			return ok(new JSONObject().put("ubtrackdevices", track).put("ubgatedevices", gate).put("ubgategroups", grps));
		}
		case "getsingleubwalldeviceforuser": {
			JSONObject dev = visibleDevice(r, uid);
			return dev == null ? error(ERROR, "Device not found") : ok(device(dev, uid, base));
		}
		case "getDevicePhysicalID": {
			JSONObject dev = visibleDevice(r, uid);
			return dev == null ? error(ERROR, "Device not found") : ok(dev.optString("physicalIMSI", dev.getString("ud_imsi")));
		}
		case "addubwalldevice":
			return addDevice(r, uid);
		case "updateubwalldevice": {
			JSONObject dev = null;
			for (JSONObject d : devices) {
				if (d.optString("ii_serialnumber").equalsIgnoreCase(r.param("serial")) && d.getLong("ud_ownerid") == uid)
					dev = d;
			}
			if (dev == null)
				return error(ERROR, "Device not found");
			if (r.param("devicename") != null && r.param("devicename").length() > 0)
				dev.put("ud_devicename", r.param("devicename"));
			for (int i = 1; i <= 4; i++) {
				if (r.param("mobile" + i) != null)
					dev.put("ud_altmobile" + i, r.param("mobile" + i));
				if (r.rawParam("email" + i) != null)
					dev.put("ud_altemail" + i, r.param("email" + i));
			}
			return ok(1);
		}
		case "deleteubwalldevice": {
			JSONObject dev = ownedDevice(r, uid);
			if (dev == null)
				return error(ERROR, "Device not found");
			deleteDevice(dev);
			return ok(1);
		}
		case "selectubwalldevices": {
			List<Long> chosen = ids(r.rawParam("devicelist"));
			int cls = Integer.parseInt(r.param("deviceclass"));
			for (JSONObject dev : devices) {
				if (visible(dev, uid) && dev.getInt("ii_deviceclass") == cls)
					setMember(dev.getJSONArray("selectedby"), uid, chosen.contains(dev.getLong("ud_id")));
			}
			return ok(chosen.size());
		}
		case "getavailablefirmwareupdatesforuser": {
			JSONArray list = new JSONArray();
			for (JSONObject fw : firmware) {
				for (JSONObject dev : devices) {
					if (visible(dev, uid) && dev.optInt("ud_devicetype") == fw.getInt("ud_devicetype")
							&& !fw.getString("fi_version").equals(dev.optString("ud_lastreportedfirmwareversion"))) {
						JSONObject item = device(dev, uid, base);
						item.put("fi_id", fw.getLong("fi_id")).put("fi_version", fw.getString("fi_version"));
						item.put("fi_url", url(base, fw.getString("fi_url"))).put("fi_name", fw.getString("fi_name"));
						item.put("fi_description", fw.getString("fi_description"));
						item.put("physicalIMSI", dev.optString("physicalIMSI", dev.getString("ud_imsi")));
						list.put(item);
					}
				}
			}
			return ok(list);
		}
		case "updatedevicefirmwareid": {
			JSONObject dev = visibleDevice(r, uid);
			for (JSONObject fw : firmware) {
				if (dev != null && fw.getLong("fi_id") == Long.parseLong(r.param("firmwareid")))
					dev.put("ud_lastreportedfirmwareversion", fw.getString("fi_version"));
			}
			return dev == null ? error(ERROR, "Device not found") : ok(1);
		}
		case "lookupusers":
			return lookupUsers(r, uid, base);
		case "shareubwalldevice": {
			JSONObject dev = ownedDevice(r, uid);
			if (dev == null)
				return error(ERROR, "Device not found");
			for (long subscriber : ids(r.rawParam("subscribers"))) {
				if (accountByID(subscriber) != null && subscriber != uid)
					setMember(dev.getJSONArray("shares"), subscriber, true);
			}
			return ok(dev.getJSONArray("shares").length());
		}
		case "unshareubwalldevice": {
			JSONObject dev = visibleDevice(r, uid);
			long subscriber = Long.parseLong(r.param("subscriberid"));
			if (dev == null || (dev.getLong("ud_ownerid") != uid && subscriber != uid))
				return error(ERROR, "Device not found");
			setMember(dev.getJSONArray("shares"), subscriber, false);
			setMember(dev.getJSONArray("selectedby"), subscriber, false);
			return ok(1);
		}
		case "sendInviteEmail":
			outbox.add(new JSONObject().put("type", "invite").put("to", r.param("email")).put("from", name)
					.put("devicename", r.param("devicename")));
			return ok(null);
		case "createDeviceGeofence":
		case "updatedevicegeofence": {
			JSONObject dev = ownedDevice(r, uid);
			if (dev == null)
				return error(ERROR, "Device not found");
			JSONObject fence = null;
			if (action.equals("updatedevicegeofence")) {
				fence = fence(Long.parseLong(r.param("fenceid")), dev.getLong("ud_id"));
				if (fence == null)
					return error(ERROR, "Geofence not found");
			} else {
				fence = new JSONObject().put("df_id", nextID++).put("df_deviceid", dev.getLong("ud_id"));
				fences.add(fence);
			}
			JSONObject s = new JSONObject(r.param("structure"));
			fence.put("df_name", r.param("fencename"));
			fence.put("df_type", Integer.parseInt(r.param("type")));
			fence.put("df_priority", Integer.parseInt(r.param("priority")));
			fence.put("df_enabled", Integer.parseInt(r.param("enabled")));
			fence.put("df_structure", new JSONObject().put("lat", s.getDouble("lat")).put("lon", s.getDouble("lon"))
					.put("radius", s.getDouble("radius")).toString());
			return action.equals("updatedevicegeofence") ? ok(1) : ok(fence.getLong("df_id"));
		}
		case "deleteDeviceGeofence": {
			JSONObject dev = ownedDevice(r, uid);
			JSONObject fence = dev == null ? null : fence(Long.parseLong(r.param("fenceid")), dev.getLong("ud_id"));
			if (fence == null)
				return error(ERROR, "Geofence not found");
			fences.remove(fence);
			return ok(1);
		}
		case "gethistotrackfordevice":
		case "getfulldaylocationsfordevice": {
			JSONObject dev = visibleDevice(r, uid);
			if (dev == null)
				return error(ERROR, "Device not found");
			return ok(trips(dev, r.param("daystamp"), action.equals("getfulldaylocationsfordevice")));
		}
		case "createdevicegroup": {
			JSONObject g = new JSONObject().put("dg_id", nextID++).put("dg_ownerid", uid).put("dg_name", r.param("groupname"))
					.put("dg_lastupdated", now()).put("members", gateIDs(r.rawParam("devices"), uid));
			groups.add(g);
			return ok(g.getLong("dg_id"));
		}
		case "adddevicestogroup": {
			JSONObject g = ownedGroup(r, uid);
			if (g == null)
				return error(ERROR, "Group not found");
			g.put("members", gateIDs(r.rawParam("devices"), uid)).put("dg_lastupdated", now());
			return ok(null);
		}
		case "getubgategroupdevices": {
			JSONObject g = ownedGroup(r, uid);
			if (g == null)
				return error(ERROR, "Group not found");
			return ok(group(g, uid, base).getJSONArray("devices"));
		}
		case "updategroupname": {
			JSONObject g = ownedGroup(r, uid);
			if (g == null)
				return error(ERROR, "Group not found");
			g.put("dg_name", r.param("groupname")).put("dg_lastupdated", now());
			return ok(1);
		}
		case "deletegroup": {
			JSONObject g = ownedGroup(r, uid);
			if (g == null)
				return error(ERROR, "Group not found");
			groups.remove(g);
			return ok(1);
		}
		case "updateubgatedeviceportsnamesandnotifications": {
			JSONObject dev = ownedDevice(r, uid);
			if (dev == null)
				return error(ERROR, "Device not found");
			String names = r.param("portnames");
			if (names != null && names.length() > 0) {
				for (String port : names.split(",")) {
					int colon = port.indexOf(':');
					String prefix = portPrefix(Integer.parseInt(port.substring(0, colon)));
					if (dev.has(prefix + "value"))
						dev.put(prefix + "name", new String(Base64.getDecoder().decode(port.substring(colon + 1)), StandardCharsets.UTF_8));
				}
			}
			dev.put("ug_portnotifications", r.rawParam("notifications") == null ? "" : r.rawParam("notifications"));
			return ok(null);
		}
		case "ugcontrolport": {
			JSONObject dev = visibleDevice(r, uid);
			String prefix = portPrefix(Integer.parseInt(r.param("portindex")));
			if (dev == null || !dev.has(prefix + "value"))
				return error(ERROR, "Port not found");
			if (server.silent.contains(dev.getString("ud_imsi")))
				return ok(null);
			dev.put(prefix + "value", r.rawParam("portvalue")).put(prefix + "timestamp", now());
			server.pushLater(dev.getString("ud_imsi"), "port");
			return ok(null);
		}
		case "armDevice":
		case "disarmDevice": {
			JSONObject dev = visibleDevice(r, uid);
			if (dev == null)
				return error(ERROR, "Device not found");
			boolean arm = action.equals("armDevice");
			dev.put("ud_lastarmstatus", arm ? 1 : 0).put("ud_lastarmtimestamp", now());
			addReport(dev, 11, arm ? 71 : 72, arm ? "Device armed" : "Device disarmed");
			server.pushLater(dev.getString("ud_imsi"), "arm");
			return ok(null);
		}
		case "setMaxSpeed": {
			JSONObject dev = visibleDevice(r, uid);
			if (dev == null)
				return error(ERROR, "Device not found");
			double kmh = Double.parseDouble(r.rawParam("maxspeed"));
			dev.put("ud_maxspeed", kmh / 1.852);
			server.pushLater(dev.getString("ud_imsi"), "speed");
			return ok(1);
		}
		case "getHeartBeat": {
			JSONObject dev = visibleDevice(r, uid);
			if (dev == null)
				return error(ERROR, "Device not found");
			server.pushLater(dev.getString("ud_imsi"), "heartbeat");
			return ok(null);
		}
		case "pingDevice":
		case "setSOSButtonFunction":
		case "changeDeviceMode": {
			JSONObject dev = visibleDevice(r, uid);
			if (dev == null)
				return error(ERROR, "Device not found");
			String kind = "event";
			if (action.equals("pingDevice")) {
				// A located device answers with a fix of its stored position
				dev.put("ud_lastpingsostimestamp", now()).put("ud_lastseen", now());
				kind = "fix";
			} else if (action.equals("setSOSButtonFunction")) {
				dev.put("ud_pushbuttonmode", Integer.parseInt(r.param("sosbtn")));
			} else {
				dev.put("ud_lastmsgtype", "2".equals(r.param("devicemode")) ? 20 : 19);
				kind = "mode";
			}
			server.pushLater(dev.getString("ud_imsi"), kind);
			return ok(null);
		}
		case "alertDeviceOutOfSafeZone": {
			JSONObject dev = visibleDevice(r, uid);
			if (dev == null)
				return error(ERROR, "Device not found");
			addReport(dev, 10, 61, "Out of safe zone");
			notify(dev, dev.optString("ud_devicename") + ": left the safe zone", "images/notif-alert.png");
			return ok(null);
		}
		case "getUserNotifications": {
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject n : notifications) {
				if (n.getLong("userid") == uid)
					mine.add(n);
			}
			sortByTime(mine, "timestamp", false);
			JSONArray list = new JSONArray();
			for (JSONObject n : mine) {
				list.put(new JSONObject().put("message", n.getString("message")).put("icon", url(base, n.optString("icon")))
						.put("timestamp", n.getLong("timestamp")).put("unread", n.getInt("unread")));
				// Reading the list marks its entries as read for the next time.
				n.put("unread", 0);
			}
			return ok(list);
		}
		case "getPurchaseHistory": {
			List<JSONObject> mine = owned(payments, uid);
			sortByTime(mine, "smt_timestamp", false);
			JSONArray list = new JSONArray();
			for (JSONObject p : mine)
				list.put(strip(p));
			return ok(list);
		}
		case "getUserSubscriptions": {
			JSONArray list = new JSONArray();
			for (JSONObject s : owned(subscriptions, uid)) {
				JSONObject item = strip(s);
				JSONObject dev = deviceByID(s.getLong("sms_deviceid"));
				if (dev != null)
					item.put("ud_devicename", dev.optString("ud_devicename"));
				list.put(item);
			}
			return ok(list);
		}
		case "getreporthistoryFordevices":
			return reports(r, uid);
		case "uploadresource":
			return upload(r, uid);
		default:
			return error(ERROR, "Unknown action " + action);
		}
	}

	// --------------------------------------------------------------------------
	// Accounts
	// --------------------------------------------------------------------------

	private String login(StandInRequest r, String base) throws Exception {
		String cred = r.header("Auth-Cred");
		if (cred == null)
			return error(AUTHERROR, "Missing credentials");
		String text = new String(Base64.getDecoder().decode(cred.trim()), StandardCharsets.UTF_8);
		int colon = text.indexOf(':');
		JSONObject user = colon < 0 ? null : accountByName(text.substring(0, colon));
		if (user == null || !user.getString("password").equals(text.substring(colon + 1)))
			return error(AUTHERROR, "Wrong username or password");
		if (user.optInt("validated") != 1)
			return error(ACCOUNTNOTVALIDATED, "The account is not activated yet");
		return ok(profile(user, base, newSession(user)));
	}

	/**
	 * Creates an account that is not activated yet, and opens a session on it at once (the app
	 * goes on to Home after signing up); signing in again needs the activation.
	 */
	private String signup(StandInRequest r, String base) throws Exception {
		String username = r.param("username");
		String email = r.param("email");
		if (username == null || username.length() == 0 || r.param("password") == null || email == null)
			return error(MISSINGDATA, "Missing data");
		if (accountByName(username) != null)
			return error(REGISTERUSERERROR, "The username is taken");
		for (JSONObject a : accounts) {
			if (a.optString("u_email").equalsIgnoreCase(email))
				return error(EMAILUSED, "The e-mail address is already used");
		}
		JSONObject user = new JSONObject();
		user.put("u_id", nextID++).put("u_username", username).put("password", r.param("password")).put("validated", 0);
		user.put("u_firstname", r.param("firstname")).put("u_lastname", r.param("lastname")).put("u_email", email);
		user.put("u_gender", gender(r.param("gender"))).put("u_dob", intOr(r.param("dob"), -1)).put("u_mob", intOr(r.param("mob"), 0));
		user.put("u_yob", intOr(r.param("yob"), -1)).put("u_mobilenumber", r.param("mobile")).put("u_emailvalidated", 0);
		user.put("u_mobilevalidated", 0).put("u_datecreated", now()).put("u_speedunit", 1).put("u_sendmailnotifications", 1);
		user.put("u_sendsmsnotifications", 0).put("u_sendpushnotifications", 1);
		accounts.add(user);
		outbox.add(new JSONObject().put("type", "activation").put("to", email).put("username", username));
		return ok(profile(user, base, newSession(user)));
	}

	private String updateProfile(StandInRequest r, JSONObject user) throws Exception {
		String email = r.param("email");
		if (email != null) {
			for (JSONObject a : accounts) {
				if (a != user && a.optString("u_email").equalsIgnoreCase(email))
					return error(EMAILUSED, "The e-mail address is already used");
			}
			user.put("u_email", email);
		}
		String[][] names = { { "firstname", "u_firstname" }, { "lastname", "u_lastname" }, { "address", "u_address" },
				{ "mobile", "u_mobilenumber" }, { "country", "u_countryid" } };
		for (String[] n : names) {
			if (r.param(n[0]) != null)
				user.put(n[1], r.param(n[0]));
		}
		if (r.param("gender") != null)
			user.put("u_gender", gender(r.param("gender")));
		putInt(user, "u_dob", r.param("dob"));
		putInt(user, "u_mob", r.param("mob"));
		putInt(user, "u_yob", r.param("yob"));
		return ok(null);
	}

	private String newSession(JSONObject user) throws JSONException {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder key = new StringBuilder();
		for (byte b : bytes)
			key.append(String.format("%02x", b));
		sessions.put(key.toString(), user.getString("u_username"));
		return key.toString();
	}

	synchronized boolean hasSession(String username) {
		return sessions.containsValue(username);
	}

	/** Ends every session of the user, so that its next signed call is answered "session expired" */
	synchronized void expireSessions(String username) {
		sessions.values().removeIf(username::equals);
	}

	/**
	 * The user's own profile (u_* keys, pictures as URLs, the unread count), with the session key
	 * when one is given.
	 */
	private JSONObject profile(JSONObject user, String base, String sessionKey) throws JSONException {
		JSONObject p = new JSONObject();
		for (Iterator<String> it = user.keys(); it.hasNext();) {
			String key = it.next();
			if (key.startsWith("u_"))
				p.put(key, key.equals("u_picture") ? url(base, user.getString(key)) : user.get(key));
		}
		if (user.has("u_countryid") && user.getString("u_countryid").length() > 0)
			p.put("u_countryname", new Locale("", user.getString("u_countryid")).getDisplayCountry(Locale.ENGLISH));
		int unread = 0;
		for (JSONObject n : notifications) {
			if (n.getLong("userid") == user.getLong("u_id") && n.getInt("unread") == 1)
				unread++;
		}
		p.put("u_unreadalerts", unread);
		if (sessionKey != null)
			p.put("u_sessionkey", sessionKey).put("u_sessionexpiry", now() + 30 * 86400);
		return p;
	}

	/** What others see of a user: in device user lists and lookups */
	private JSONObject publicProfile(JSONObject user, String base) throws JSONException {
		JSONObject p = new JSONObject();
		for (String key : new String[] { "u_id", "u_username", "u_firstname", "u_lastname", "u_email", "u_gender" })
			p.put(key, user.get(key));
		p.put("u_picture", url(base, user.optString("u_picture")));
		return p;
	}

	private String lookupUsers(StandInRequest r, long uid, String base) throws Exception {
		String search = r.param("searchstring") == null ? "" : r.param("searchstring").trim().toLowerCase();
		boolean full = "1".equals(r.param("fullmatch"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject a : accounts) {
			if (a.getLong("u_id") == uid || search.length() == 0)
				continue;
			String[] values = { a.getString("u_username"), a.optString("u_email"), a.getString("u_firstname"), a.getString("u_lastname"),
					a.getString("u_firstname") + " " + a.getString("u_lastname") };
			for (String v : values) {
				v = v.toLowerCase();
				if (full ? v.equals(search) : v.contains(search)) {
					found.add(a);
					break;
				}
			}
		}
		if ("1".equals(r.param("orderbyfirstname"))) {
			Collections.sort(found, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return a.optString("u_firstname").compareToIgnoreCase(b.optString("u_firstname"));
				}
			});
		}
		int rows = intOr(r.param("rowsperpage"), 0);
		int page = intOr(r.param("pagenumber"), 0);
		JSONArray list = new JSONArray();
		for (int i = rows > 0 ? page * rows : 0; i < found.size() && (rows == 0 || i < (page + 1) * rows); i++)
			list.put(publicProfile(found.get(i), base));
		return ok(list);
	}

	// --------------------------------------------------------------------------
	// Devices
	// --------------------------------------------------------------------------

	/**
	 * A device as the given user sees it: the stored ud_/ii_/pb_/ug_ keys, whether it is shared
	 * with (not owned by) the user and selected by the user, its group, fences and users.
	 */
	JSONObject device(JSONObject dev, long uid, String base) throws JSONException {
		JSONObject o = new JSONObject();
		for (Iterator<String> it = dev.keys(); it.hasNext();) {
			String key = it.next();
			if (key.startsWith("ud_") || key.startsWith("ii_") || key.startsWith("pb_") || key.startsWith("ug_"))
				o.put(key, key.equals("ud_picture") ? url(base, dev.getString(key)) : dev.get(key));
		}
		JSONObject owner = accountByID(dev.getLong("ud_ownerid"));
		if (owner != null)
			o.put("ud_ownerusername", owner.getString("u_username"));
		o.put("sd_isshared", dev.getLong("ud_ownerid") == uid ? 0 : 1);
		o.put("sd_isselected", contains(dev.getJSONArray("selectedby"), uid) ? 1 : 0);
		for (JSONObject g : groups) {
			if (contains(g.getJSONArray("members"), dev.getLong("ud_id")))
				o.put("ug_groupid", g.getLong("dg_id"));
		}
		JSONArray fenceList = new JSONArray();
		for (JSONObject f : fences) {
			if (f.getLong("df_deviceid") == dev.getLong("ud_id"))
				fenceList.put(new JSONObject(f.toString()));
		}
		o.put("ud_fences", fenceList);
		JSONArray users = new JSONArray();
		JSONArray shares = dev.getJSONArray("shares");
		for (int i = 0; i < shares.length(); i++) {
			JSONObject u = accountByID(shares.getLong(i));
			if (u != null)
				users.put(publicProfile(u, base));
		}
		o.put("ud_users", users);
		return o;
	}

	private JSONObject group(JSONObject g, long uid, String base) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("dg_ownerid", g.getLong("dg_ownerid")).put("dg_lastupdated", g.optLong("dg_lastupdated"));
		o.put("dg_name", g.getString("dg_name")).put("dg_devicetype", 200);
		o.put("dg_picture", g.has("dg_picture") ? url(base, g.getString("dg_picture")) : JSONObject.NULL);
		JSONArray list = new JSONArray();
		JSONArray members = g.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject dev = deviceByID(members.getLong(i));
			if (dev != null)
				list.put(device(dev, uid, base));
		}
		o.put("devices", list);
		return o;
	}

	private String addDevice(StandInRequest r, long uid) throws Exception {
		String serial = r.param("serial");
		String imsi = r.param("imsi");
		JSONObject item = null;
		for (JSONObject d : devices) {
			if ((serial != null && serial.equalsIgnoreCase(d.optString("ii_serialnumber"))) || (imsi != null && imsi.equals(d.getString("ud_imsi"))))
				return error(ERROR, "The device is already registered");
		}
		for (JSONObject i : inventory) {
			if ((serial != null && serial.equalsIgnoreCase(i.optString("ii_serialnumber"))) || (imsi != null && imsi.equals(i.optString("ud_imsi"))))
				item = i;
		}
		if (item == null && serial != null)
			return error(MISSINGDATA, "Unknown serial number");
		if (item == null) {
			// A device found over Bluetooth that is not in stock: its type follows its product id.
			item = new JSONObject().put("ii_serialnumber", imsi).put("ud_imsi", imsi).put("ud_devicetype", 9).put("ii_deviceclass", 1);
			for (JSONObject i : inventory) {
				if (i.optString("pb_productid").equals(r.param("productid")))
					item.put("ud_devicetype", i.getInt("ud_devicetype"));
			}
			item.put("pb_productid", r.param("productid"));
		} else {
			inventory.remove(item);
		}
		JSONObject dev = new JSONObject().put("ud_id", nextID++).put("ud_ownerid", uid).put("ud_devicename", r.param("devicename"));
		for (Iterator<String> it = item.keys(); it.hasNext();) {
			String key = it.next();
			dev.put(key, item.get(key));
		}
		if (r.param("firmwareversion") != null)
			dev.put("ud_lastreportedfirmwareversion", r.param("firmwareversion"));
		for (int i = 1; i <= 4; i++) {
			dev.put("ud_altmobile" + i, r.param("mobile" + i) == null ? "" : r.param("mobile" + i));
			dev.put("ud_altemail" + i, r.param("email" + i) == null ? "" : r.param("email" + i));
		}
		dev.put("ud_sendalerts", 1).put("shares", new JSONArray()).put("selectedby", new JSONArray());
		devices.add(dev);
		return ok(new JSONObject().put("deviceid", dev.getLong("ud_id")).put("deviceclass", dev.getInt("ii_deviceclass")));
	}

	/** Removes the device with its fences and group memberships; it goes back into stock */
	private void deleteDevice(JSONObject dev) throws JSONException {
		devices.remove(dev);
		long id = dev.getLong("ud_id");
		for (Iterator<JSONObject> it = fences.iterator(); it.hasNext();) {
			if (it.next().getLong("df_deviceid") == id)
				it.remove();
		}
		for (JSONObject g : groups)
			setMember(g.getJSONArray("members"), id, false);
		JSONObject item = new JSONObject();
		for (Iterator<String> it = dev.keys(); it.hasNext();) {
			String key = it.next();
			if (key.equals("ii_serialnumber") || key.equals("ud_imsi") || key.equals("ud_devicetype") || key.equals("ii_deviceclass")
					|| key.equals("pb_productid") || (key.startsWith("ug_port") && !key.equals("ug_portnotifications")))
				item.put(key, dev.get(key));
		}
		inventory.add(item);
	}

	private boolean visible(JSONObject dev, long uid) throws JSONException {
		return dev.getLong("ud_ownerid") == uid || contains(dev.getJSONArray("shares"), uid);
	}

	private JSONObject visibleDevice(StandInRequest r, long uid) throws JSONException {
		JSONObject dev = r.param("deviceid") == null ? null : deviceByID(Long.parseLong(r.param("deviceid")));
		return dev != null && visible(dev, uid) ? dev : null;
	}

	private JSONObject ownedDevice(StandInRequest r, long uid) throws JSONException {
		JSONObject dev = visibleDevice(r, uid);
		return dev != null && dev.getLong("ud_ownerid") == uid ? dev : null;
	}

	private JSONObject ownedGroup(StandInRequest r, long uid) throws JSONException {
		for (JSONObject g : groups) {
			if (g.getLong("dg_id") == Long.parseLong(r.param("groupid")) && g.getLong("dg_ownerid") == uid)
				return g;
		}
		return null;
	}

	/** The ids of the list that are UbGate devices the user may see */
	private JSONArray gateIDs(String list, long uid) throws JSONException {
		JSONArray members = new JSONArray();
		for (long id : ids(list)) {
			JSONObject dev = deviceByID(id);
			if (dev != null && dev.getInt("ii_deviceclass") == 2 && visible(dev, uid))
				members.put(id);
		}
		return members;
	}

	private JSONObject fence(long fenceID, long deviceID) throws JSONException {
		for (JSONObject f : fences) {
			if (f.getLong("df_id") == fenceID && f.getLong("df_deviceid") == deviceID)
				return f;
		}
		return null;
	}

	// --------------------------------------------------------------------------
	// Tracks, reports, notifications, uploads
	// --------------------------------------------------------------------------

	/**
	 * The device's locations of one day (daystamp, or else the day of its last position), one
	 * array per trip; trips are split where two locations are more than TRIPGAP apart. fullDay
	 * puts the whole day in one array.
	 */
	private JSONArray trips(JSONObject dev, String daystamp, boolean fullDay) throws JSONException {
		long start;
		if (daystamp != null) {
			start = Long.parseLong(daystamp);
		} else {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(dev.optLong("ud_lastseen", now()) * 1000);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			start = c.getTimeInMillis() / 1000;
		}
		List<JSONObject> day = new ArrayList<JSONObject>();
		JSONArray all = track(dev.getLong("ud_id"));
		for (int i = 0; i < all.length(); i++) {
			long t = all.getJSONObject(i).getLong("time");
			if (t >= start && t < start + 86400)
				day.add(all.getJSONObject(i));
		}
		sortByTime(day, "time", true);
		JSONArray trips = new JSONArray();
		JSONArray trip = null;
		long last = 0;
		for (JSONObject location : day) {
			if (trip == null || (!fullDay && location.getLong("time") - last > TRIPGAP)) {
				trip = new JSONArray();
				trips.put(trip);
			}
			trip.put(location);
			last = location.getLong("time");
		}
		return trips;
	}

	/** The stored locations of a device (created empty when it has none) */
	private JSONArray track(long deviceID) throws JSONException {
		for (JSONObject t : tracks) {
			if (t.getLong("deviceid") == deviceID)
				return t.getJSONArray("locations");
		}
		JSONObject t = new JSONObject().put("deviceid", deviceID).put("locations", new JSONArray());
		tracks.add(t);
		return t.getJSONArray("locations");
	}

	private String reports(StandInRequest r, long uid) throws Exception {
		long from = Long.parseLong(r.param("startdate"));
		long to = Long.parseLong(r.param("enddate"));
		if (from > to)
			return error(INVALIDDATE, "The start date is after the end date");
		List<Long> chosen = ids(r.rawParam("devicelist"));
		List<String> types = new ArrayList<String>(java.util.Arrays.asList(r.rawParam("reporttype").split(",")));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject e : reports) {
			JSONObject dev = deviceByID(e.getLong("deviceid"));
			long t = e.getLong("tl_servertimestamp");
			if (dev != null && visible(dev, uid) && (chosen.isEmpty() || chosen.contains(dev.getLong("ud_id"))) && t >= from && t <= to
					&& (types.contains("0") || types.contains(String.valueOf(e.getInt("reporttype"))))) {
				JSONObject item = strip(e);
				item.put("tl_deviceimsi", dev.getString("ud_imsi"));
				found.add(item);
			}
		}
		// Newest first, as the app's order mark shows on load
		sortByTime(found, "tl_servertimestamp", false);
		return ok(new JSONArray(found));
	}

	private void addReport(JSONObject dev, int reportType, int msgType, String text) throws JSONException {
		long now = now();
		reports.add(new JSONObject().put("deviceid", dev.getLong("ud_id")).put("reporttype", reportType).put("tl_msgtype", msgType)
				.put("at_shortdescription", text).put("tl_servertimestamp", now).put("tl_gpstimestamp", now)
				.put("tl_lat", dev.optDouble("ud_lastlat", 0)).put("tl_lon", dev.optDouble("ud_lastlon", 0)).put("tl_gpsspeed", 0));
	}

	/** An unread notification for the device's owner and every user it is shared with */
	private void notify(JSONObject dev, String message, String icon) throws JSONException {
		List<Long> users = new ArrayList<Long>();
		users.add(dev.getLong("ud_ownerid"));
		users.addAll(ids(dev.getJSONArray("shares").join(",")));
		for (long user : users) {
			notifications.add(new JSONObject().put("userid", user).put("message", message).put("icon", icon).put("timestamp", now())
					.put("unread", 1));
		}
	}

	/**
	 * Keeps the uploaded file as a picture of the user, device or group; each upload gets a new
	 * path, so the app's image cache (keyed by the last path segment) shows it.
	 */
	private String upload(StandInRequest r, long uid) throws Exception {
		byte[] file = r.files.get("userfile");
		if (file == null)
			return error(MISSINGDATA, "No file");
		String fileName = r.fileNames.get("userfile");
		String ext = fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
		String path = "images/upload-" + (nextID++) + ext;
		String type = r.param("resourcetype");
		if ("userpic".equals(type)) {
			accountByID(uid).put("u_picture", path);
		} else if ("devicepic".equals(type)) {
			JSONObject dev = ownedDevice(r, uid);
			if (dev == null)
				return error(ERROR, "Device not found");
			dev.put("ud_picture", path);
		} else if ("grouppic".equals(type)) {
			JSONObject g = ownedGroup(r, uid);
			if (g == null)
				return error(ERROR, "Group not found");
			g.put("dg_picture", path);
		} else {
			return error(MISSINGDATA, "Unknown resource type");
		}
		uploads.put(path, file);
		return ok(null);
	}

	// --------------------------------------------------------------------------
	// WebSocket lines (notes/protocol.md §4.3)
	// --------------------------------------------------------------------------

	/**
	 * The line that confirms a command (notes/protocol.md §4.4), made from the device's state when
	 * it is sent: "arm" IMSI,R,ARMED or IMSI,R,DISARMED; "speed" IMSI,R,S,<km/h>; "heartbeat";
	 * "event" IMSI,R,B; "mode" IMSI,R,STANDBY or a LIVE GPS report; "fix" a GPS report; "port" the
	 * port line. Null when the device is gone.
	 */
	synchronized String confirmation(String imsi, String kind) throws JSONException {
		JSONObject dev = deviceByIMSI(imsi);
		if (dev == null)
			return null;
		if (kind.equals("arm"))
			return imsi + ",R," + (dev.optInt("ud_lastarmstatus") == 1 ? "ARMED" : "DISARMED");
		if (kind.equals("speed"))
			return imsi + ",R,S," + Math.round(dev.getDouble("ud_maxspeed") * 1.852);
		if (kind.equals("heartbeat"))
			return heartbeatLine(dev);
		if (kind.equals("mode"))
			return dev.optInt("ud_lastmsgtype") == 19 ? imsi + ",R,STANDBY" : gpsLine(dev);
		if (kind.equals("fix"))
			return gpsLine(dev);
		if (kind.equals("port"))
			return portLine(dev);
		return imsi + ",R,B";
	}

	/** "IMSI,<type>:<value>,..." with the port of index i at position i; at least 3 segments */
	String portLine(JSONObject dev) throws JSONException {
		StringBuilder line = new StringBuilder(dev.getString("ud_imsi"));
		int last = 0;
		for (int i = 1; i <= 24 && dev.has(portPrefix(i) + "value"); i++) {
			int type = dev.getInt(portPrefix(i) + "type");
			if (type == 99)
				break;
			line.append(',');
			if (type != 0)
				line.append(type).append(':').append(dev.getString(portPrefix(i) + "value"));
			last = i;
		}
		if (last < 2)
			line.append(",-");
		return line.toString();
	}

	/** The VLT heartbeat: "IMSI,R,N85" (N = power connected) or "IMSI,R,B85" */
	String heartbeatLine(JSONObject dev) throws JSONException {
		int battery = Math.max(0, Math.min(99, dev.optInt("ud_lastreportedbatterylevel")));
		return dev.getString("ud_imsi") + ",R," + (dev.optInt("ud_lastpowerconnectedstatus") == 1 ? "N" : "B") + String.format("%02d", battery);
	}

	/**
	 * The 34-segment GPS report of the stored position: time, message type, lon, lat, speed,
	 * battery, charging and accuracy at positions 2, 4, 6, 7, 8, 30, 31 and 33.
	 */
	String gpsLine(JSONObject dev) throws JSONException {
		String[] seg = new String[34];
		java.util.Arrays.fill(seg, "0");
		seg[0] = dev.getString("ud_imsi");
		seg[1] = seg[0];
		seg[2] = String.valueOf(dev.optLong("ud_lastseen", now()));
		seg[4] = String.valueOf(dev.optInt("ud_lastmsgtype", 0));
		seg[6] = String.valueOf(dev.optDouble("ud_lastlon", 0));
		seg[7] = String.valueOf(dev.optDouble("ud_lastlat", 0));
		seg[8] = String.valueOf(dev.optDouble("lastspeed", 0));
		seg[30] = String.valueOf(dev.optInt("ud_lastreportedbatterylevel"));
		seg[31] = dev.optInt("ud_lastpowerconnectedstatus") == 1 ? "N" : "B";
		seg[33] = String.valueOf((int) dev.optDouble("ud_lastlocationaccuracy", 0));
		return String.join(",", seg);
	}

	/** Stores a new position of the device (also in its track) and returns its GPS report line */
	synchronized String movePosition(String imsi, double lat, double lon, double speed) throws JSONException {
		JSONObject dev = deviceByIMSI(imsi);
		long now = now();
		dev.put("ud_lastlat", lat).put("ud_lastlon", lon).put("ud_lastseen", now).put("lastspeed", speed);
		track(dev.getLong("ud_id")).put(new JSONObject().put("time", now).put("tl_gpstimestamp", now).put("lat", lat).put("lon", lon)
				.put("speed", speed).put("accuracy", (int) dev.optDouble("ud_lastlocationaccuracy", 0))
				.put("batterystatus", dev.optInt("ud_lastreportedbatterylevel"))
				.put("batterymode", dev.optInt("ud_lastpowerconnectedstatus") == 1 ? "N" : "B").put("type", 0));
		return gpsLine(dev);
	}

	/**
	 * Stores a new value of a UbGate port (an input or alarm that changed), notifies the users when
	 * the port is flagged for notifications, and returns the port line.
	 */
	synchronized String changePort(String imsi, int index, String value) throws JSONException {
		JSONObject dev = deviceByIMSI(imsi);
		String prefix = portPrefix(index);
		dev.put(prefix + "value", value).put(prefix + "timestamp", now());
		String notified = dev.optString("ug_portnotifications");
		if (notified.contains(String.format("%02d", index))) {
			notify(dev, dev.optString("ud_devicename") + ": " + dev.optString(prefix + "name", "port " + index) + " is now " + value,
					"images/notif-info.png");
		}
		return portLine(dev);
	}

	// --------------------------------------------------------------------------
	// Payment page
	// --------------------------------------------------------------------------

	/** Whether the payment link's sig is HMAC-SHA256(session key, userid) for a session of userid */
	synchronized boolean signedPayment(Map<String, String> query) throws Exception {
		for (Map.Entry<String, String> session : sessions.entrySet()) {
			if (session.getValue().equals(query.get("userid")) && hmac(session.getKey(), session.getValue()).equalsIgnoreCase(query.get("sig")))
				return true;
		}
		return false;
	}

	/**
	 * Stores a paid order of the payment page (its query, undecoded): renewsubscription=1 adds a
	 * cycle of the plan's validity from the later of now and the last expiry, and a payment;
	 * enableautorenew=1 / disableautorenew=1 switch the subscription's auto-renew profile on / off.
	 */
	synchronized void pay(Map<String, String> query) throws JSONException {
		JSONObject user = accountByName(query.get("userid"));
		for (JSONObject s : owned(subscriptions, user.getLong("u_id"))) {
			if (!String.valueOf(s.getLong("sms_id")).equals(query.get("subscriptionid")))
				continue;
			if ("1".equals(query.get("renewsubscription"))) {
				long start = now();
				for (String cycle : s.getString("sms_subsciptioncycles").split(","))
					start = cycle.contains("-") ? Math.max(start, Long.parseLong(cycle.split("-")[1])) : start;
				String cycles = s.getString("sms_subsciptioncycles");
				s.put("sms_subsciptioncycles", (cycles.length() > 0 ? cycles + "," : "") + start + "-" + (start + s.getLong("smo_subscriptionvalidity") * 86400));
				s.put("sms_active", 1);
				long id = nextID++;
				payments.add(new JSONObject().put("userid", user.getLong("u_id")).put("smt_id", id).put("smt_gatewayid", 1).put("smt_txnid", "TXN-" + id)
						.put("smt_txntype", "express_checkout").put("smt_paymenttype", "instant").put("smt_payerid", "PAYER" + user.getLong("u_id"))
						.put("smt_firstname", user.getString("u_firstname")).put("smt_lastname", user.getString("u_lastname")).put("smt_timestamp", now())
						.put("smt_amount", s.getInt("smo_price") / 100.0).put("smt_currency", "USD").put("smt_status", "Completed")
						.put("smt_pendingreason", "None").put("smt_merchantid", "MERCHANT01").put("smt_subscriptionid", s.getLong("sms_id"))
						.put("smo_id", s.getLong("smo_id")).put("smo_name", s.getString("smo_name")).put("smo_price", s.getInt("smo_price") / 100));
			} else if ("1".equals(query.get("enableautorenew"))) {
				s.put("sms_autorenewprofileid", "I-AUTO" + (nextID++)).put("sms_autorenewprofilestatus", "ActiveProfile");
			} else if ("1".equals(query.get("disableautorenew"))) {
				s.put("sms_autorenewprofilestatus", "CancelledProfile");
			}
		}
	}

	// --------------------------------------------------------------------------
	// Look-ups and small helpers
	// --------------------------------------------------------------------------

	JSONObject accountByName(String name) throws JSONException {
		for (JSONObject a : accounts) {
			if (name != null && (a.getString("u_username").equals(name) || a.optString("u_email").equalsIgnoreCase(name)))
				return a;
		}
		return null;
	}

	private JSONObject accountByID(long id) throws JSONException {
		for (JSONObject a : accounts) {
			if (a.getLong("u_id") == id)
				return a;
		}
		return null;
	}

	JSONObject deviceByID(long id) throws JSONException {
		for (JSONObject d : devices) {
			if (d.getLong("ud_id") == id)
				return d;
		}
		return null;
	}

	JSONObject deviceByIMSI(String imsi) throws JSONException {
		for (JSONObject d : devices) {
			if (d.getString("ud_imsi").equals(imsi))
				return d;
		}
		return null;
	}

	synchronized JSONObject groupByID(long id) throws JSONException {
		for (JSONObject g : groups) {
			if (g.getLong("dg_id") == id)
				return group(g, g.getLong("dg_ownerid"), server.getBaseURL());
		}
		return null;
	}

	synchronized JSONArray notificationsOf(String username) throws JSONException {
		JSONArray list = new JSONArray();
		JSONObject user = accountByName(username);
		for (JSONObject n : notifications) {
			if (user != null && n.getLong("userid") == user.getLong("u_id"))
				list.put(new JSONObject(n.toString()));
		}
		return list;
	}

	/** A firmware entry by the last segment of its file URL, or null */
	synchronized JSONObject firmwareByFile(String fileName) throws JSONException {
		for (JSONObject fw : firmware) {
			if (fw.getString("fi_url").endsWith("/" + fileName))
				return fw;
		}
		return null;
	}

	private List<JSONObject> owned(List<JSONObject> list, long uid) throws JSONException {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject o : list) {
			if (o.getLong("userid") == uid)
				mine.add(o);
		}
		return mine;
	}

	/** A copy without the server's own keys (those with no entity prefix) */
	private static JSONObject strip(JSONObject o) throws JSONException {
		JSONObject copy = new JSONObject();
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			String key = it.next();
			if (key.indexOf('_') > 0)
				copy.put(key, o.get(key));
		}
		return copy;
	}

	private static void sortByTime(List<JSONObject> list, final String key, final boolean ascending) {
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int c = Long.compare(a.optLong(key), b.optLong(key));
				return ascending ? c : -c;
			}
		});
	}

	static String portPrefix(int index) {
		return String.format("ug_port%02d", index);
	}

	/** "1,2,3" as ids; empty for null or "" */
	private static List<Long> ids(String list) {
		List<Long> ids = new ArrayList<Long>();
		if (list != null) {
			for (String id : list.split(",")) {
				if (id.trim().length() > 0)
					ids.add(Long.parseLong(id.trim()));
			}
		}
		return ids;
	}

	private static boolean contains(JSONArray arr, long id) throws JSONException {
		for (int i = 0; i < arr.length(); i++) {
			if (arr.getLong(i) == id)
				return true;
		}
		return false;
	}

	private static void setMember(JSONArray arr, long id, boolean member) throws JSONException {
		for (int i = arr.length() - 1; i >= 0; i--) {
			if (arr.getLong(i) == id) {
				if (member)
					return;
				arr.remove(i);
			}
		}
		if (member)
			arr.put(id);
	}

	private static void putInt(JSONObject o, String key, String value) throws JSONException {
		if (value != null && value.length() > 0)
			o.put(key, Integer.parseInt(value));
	}

	private static int intOr(String value, int otherwise) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return otherwise;
		}
	}

	/** "1" for a female gender however it is written ("1", "Female", ...), else "0" */
	private static String gender(String value) {
		return value != null && (value.equals("1") || value.toLowerCase().startsWith("f")) ? "1" : "0";
	}

	/** A stored picture or file path as a URL on the server the client used; JSON null when none */
	private static Object url(String base, String path) {
		if (path == null || path.length() == 0)
			return JSONObject.NULL;
		return path.startsWith("http") ? path : base + "/" + path;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
