package com.zenretor.android.ubwall.data.providers;

import android.util.Base64;

import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.UbGatePort;
import com.zenretor.android.ubwall.lib.Result;
import com.zenretor.android.ubwall.lib.Result.CODE;
import com.zenretor.android.ubwall.lib.WebProviderBase;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Class to provide the calls to the web service
 * 
 */
public class WebProvider extends WebProviderBase {

	/**
	 * The server base URL
	 */
	private String hostname = Configuration.getServerURL("https://portal.example/ws/v3/");
	private String forgotPwdURL = Configuration.getServerURL("https://portal.example/forgotpwd.php?email=");
	private String resendActivationURL = Configuration.getServerURL("https://portal.example/resendactivation.php?ismobile=1&username=");
	private String ubWallAPI = hostname + "ubtrackapi.php?action=";

	/**
	 * Request for user Signup to Ubtrack
	 * 
	 * @param profile
	 *            The Profile
	 * @param auth
	 *            The authorization value
	 * @return Result object
	 */
	public Result requestUbTrackSignup(Profile profile, String auth) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("signup&firstname=");
			String firstName = profile.getFirstName();
			try {
				firstName = URLEncoder.encode(firstName, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(firstName);
			url.append("&lastname=");
			String lastName = profile.getLastName();
			try {
				lastName = URLEncoder.encode(lastName, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(lastName);
			url.append("&username=");
			String userName = profile.getUsername();
			try {
				userName = URLEncoder.encode(userName, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(userName);
			url.append("&email=");
			String u_email = profile.getEmail();
			try {
				u_email = URLEncoder.encode(u_email, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_email);
			url.append("&password=");
			String pass = profile.getPassword();
			try {
				pass = URLEncoder.encode(pass, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(pass);
			url.append("&gender=");
			url.append(profile.getGender());
			url.append("&mobile=");
			String mobile = profile.getMobile();
			try {
				mobile = URLEncoder.encode(mobile, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(mobile);
			url.append("&dob=");
			url.append(profile.getDob());
			url.append("&mob=");
			url.append(profile.getMob());
			url.append("&yob=");
			url.append(profile.getYob());
			res = getHTTPResponseForAuth(Configuration.getAppContext(), auth, null, url.toString());
		} catch (Exception e) {
			// Nothing
		}
		return res;
	}

	/**
	 * Request for Login with Ubtrack credentials
	 * 
	 * @param auth
	 *            The authorization value
	 * @return Result object
	 */
	public Result requestUbTrackLogin(String auth) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("login");
			res = getHTTPResponseForAuth(Configuration.getAppContext(), auth, null, url.toString());
		} catch (Exception e) {
			// Nothing
		}
		return res;
	}

	/**
	 * Change user account password
	 * 
	 * @param username
	 *            The account username
	 * @param oldPwd
	 *            The old password
	 * @param newPwd
	 *            The new password
	 * @param auth
	 *            Not used; replaced by the computed signature
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestChangePassword(String username, String oldPwd, String newPwd, String auth, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("changepassword&reset=1&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&oldpassword=");
			String u_oldPwd = oldPwd;
			try {
				u_oldPwd = URLEncoder.encode(u_oldPwd, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_oldPwd);
			url.append("&newpassword=");
			String u_newPwd = newPwd;
			try {
				u_newPwd = URLEncoder.encode(u_newPwd, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_newPwd);

			String strURL = url.toString();
			auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
			// Nothing
		}
		return res;
	}

	/**
	 * Request for user logout
	 * 
	 * @param username
	 *            The username
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestLogout(String username, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("logout&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
			// Nothing
		}
		return res;
	}

	/**
	 * Request for Update of a user Profile
	 * 
	 * @param username
	 *            The Username
	 * @param name
	 *            The Name of the User Profile field
	 * @param val
	 *            The Value of the User Profile field
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestUpdateUserProfile(String username, String name, String val, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);

			url.append("updateprofile&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&");
			url.append(name);
			url.append("=");
			String pairValue = val;
			try {
				pairValue = URLEncoder.encode(pairValue, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(pairValue);

			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
			// Nothing
		}
		return res;
	}

	/**
	 * Request for user profile
	 * 
	 * @param username
	 *            The username
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestUserProfile(String username, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getuserprofile&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for user Device List
	 * 
	 * @param username
	 *            The Username
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestUbWallDevicesForUser(String username, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getubwalldevicesforuser&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for Add a new UbWall Device
	 * 
	 * @return Result object
	 */
	public Result requestManualAddUbWallDevice(String username, String serial, String deviceName, String mobile1, String mobile2, String mobile3,
			String mobile4, String email1, String email2, String email3, String email4, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);// addubwalldevice

			url.append("addubwalldevice&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&serial=");
			String u_serial = serial;
			try {
				u_serial = URLEncoder.encode(u_serial, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_serial);
			url.append("&devicename=");
			String u_deviceName = deviceName;
			try {
				u_deviceName = URLEncoder.encode(u_deviceName, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_deviceName);
			url.append("&mobile1=");
			if (mobile1 != null) {
				String u_mobile1 = mobile1;
				try {
					u_mobile1 = URLEncoder.encode(u_mobile1, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_mobile1);
			}
			url.append("&mobile2=");
			if (mobile2 != null) {
				String u_mobile2 = mobile2;
				try {
					u_mobile2 = URLEncoder.encode(u_mobile2, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_mobile2);
			}
			url.append("&mobile3=");
			if (mobile3 != null) {
				String u_mobile3 = mobile3;
				try {
					u_mobile3 = URLEncoder.encode(u_mobile3, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_mobile3);
			}
			url.append("&mobile4=");
			if (mobile4 != null) {
				String u_mobile4 = mobile4;
				try {
					u_mobile4 = URLEncoder.encode(u_mobile4, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_mobile4);
			}
			url.append("&email1=");
			if (email1 != null) {
				String u_email1 = email1;
				try {
					u_email1 = URLEncoder.encode(u_email1, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_email1);
			}
			url.append("&email2=");
			if (email2 != null) {
				String u_email2 = email2;
				try {
					u_email2 = URLEncoder.encode(u_email2, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_email2);
			}
			url.append("&email3=");
			if (email3 != null) {
				String u_email3 = email3;
				try {
					u_email3 = URLEncoder.encode(u_email3, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_email3);
			}
			url.append("&email4=");
			if (email4 != null) {
				String u_email4 = email4;
				try {
					u_email4 = URLEncoder.encode(u_email4, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_email4);
			}
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for Add a new UbWall Device
	 * 
	 * @return Result object
	 */
	public Result requestBLEAddUbWallDevice(String username, String imsi, String firmwareVersion, String productID, String deviceName, String mobile1,
			String mobile2, String mobile3, String mobile4, String email1, String email2, String email3, String email4, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);// addubwalldevice

			url.append("addubwalldevice&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&imsi=");
			String u_imsi = imsi;
			try {
				u_imsi = URLEncoder.encode(u_imsi, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_imsi);
			url.append("&firmwareversion=");
			String u_firmwareVersion = firmwareVersion;
			try {
				u_firmwareVersion = URLEncoder.encode(u_firmwareVersion, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_firmwareVersion);
			url.append("&productid=");
			String u_productID = productID;
			try {
				u_productID = URLEncoder.encode(u_productID, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_productID);
			url.append("&devicename=");
			String u_deviceName = deviceName;
			try {
				u_deviceName = URLEncoder.encode(u_deviceName, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_deviceName);
			url.append("&mobile1=");
			if (mobile1 != null) {
				String u_mobile1 = mobile1;
				try {
					u_mobile1 = URLEncoder.encode(u_mobile1, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_mobile1);
			}
			url.append("&mobile2=");
			if (mobile2 != null) {
				String u_mobile2 = mobile2;
				try {
					u_mobile2 = URLEncoder.encode(u_mobile2, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_mobile2);
			}
			url.append("&mobile3=");
			if (mobile3 != null) {
				String u_mobile3 = mobile3;
				try {
					u_mobile3 = URLEncoder.encode(u_mobile3, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_mobile3);
			}
			url.append("&mobile4=");
			if (mobile4 != null) {
				String u_mobile4 = mobile4;
				try {
					u_mobile4 = URLEncoder.encode(u_mobile4, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_mobile4);
			}
			url.append("&email1=");
			if (email1 != null) {
				String u_email1 = email1;
				try {
					u_email1 = URLEncoder.encode(u_email1, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_email1);
			}
			url.append("&email2=");
			if (email2 != null) {
				String u_email2 = email2;
				try {
					u_email2 = URLEncoder.encode(u_email2, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_email2);
			}
			url.append("&email3=");
			if (email3 != null) {
				String u_email3 = email3;
				try {
					u_email3 = URLEncoder.encode(u_email3, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_email3);
			}
			url.append("&email4=");
			if (email4 != null) {
				String u_email4 = email4;
				try {
					u_email4 = URLEncoder.encode(u_email4, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_email4);
			}
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for Update of a User UbWall Device
	 * 
	 * @return Result object
	 */
	public Result requestUpdateUbWallDevice(String serial, String username, String deviceName, String mobile1, String mobile2, String mobile3,
			String mobile4, String email1, String email2, String email3, String email4, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI); // updateubwalldevice

			url.append("updateubwalldevice&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);

			url.append("&serial=");
			String u_serial = serial;
			try {
				u_serial = URLEncoder.encode(u_serial, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_serial);

			url.append("&devicename=");
			String u_deviceName = deviceName;
			try {
				u_deviceName = URLEncoder.encode(u_deviceName, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_deviceName);
			url.append("&mobile1=");
			if (mobile1 != null) {
				String u_mobile1 = mobile1;
				try {
					u_mobile1 = URLEncoder.encode(u_mobile1, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_mobile1);
			}
			url.append("&mobile2=");
			if (mobile2 != null) {
				String u_mobile2 = mobile2;
				try {
					u_mobile2 = URLEncoder.encode(u_mobile2, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_mobile2);
			}
			url.append("&mobile3=");
			if (mobile3 != null) {
				String u_mobile3 = mobile3;
				try {
					u_mobile3 = URLEncoder.encode(u_mobile3, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_mobile3);
			}
			url.append("&mobile4=");
			if (mobile4 != null) {
				String u_mobile4 = mobile4;
				try {
					u_mobile4 = URLEncoder.encode(u_mobile4, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_mobile4);
			}
			url.append("&email1=");
			if (email1 != null) {
				String u_email1 = email1;
				try {
					u_email1 = URLEncoder.encode(u_email1, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_email1);
			}
			url.append("&email2=");
			if (email2 != null) {
				String u_email2 = email2;
				try {
					u_email2 = URLEncoder.encode(u_email2, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_email2);
			}
			url.append("&email3=");
			if (email3 != null) {
				String u_email3 = email3;
				try {
					u_email3 = URLEncoder.encode(u_email3, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_email3);
			}
			url.append("&email4=");
			if (email4 != null) {
				String u_email4 = email4;
				try {
					u_email4 = URLEncoder.encode(u_email4, "UTF-8");
				} catch (Exception ex) {
				}
				url.append(u_email4);
			}

			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for Updating the Maxspeed of a device
	 * 
	 * @param deviceID
	 *            The ID of the device
	 * @param username
	 *            The associated user
	 * @param maxSpeed
	 *            The Max Speed
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestUpdateDeviceMaxSpeed(long deviceID, String username, String maxSpeed, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI); // setMaxSpeed

			url.append("setMaxSpeed&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			url.append("&maxspeed=");
			url.append(maxSpeed);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for updating a Device Geofence on the server
	 * 
	 * @param deviceID
	 *            The ID of the Device
	 * @param fenceID
	 *            The ID of the fence
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestUpdateDeviceFence(long deviceID, long fenceID, String username, String fenceName, boolean enabled, int priority, int type,
			JSONObject structure, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			// updatedevicegeofence&userid=<Userid/Email>&fenceid=<fence>&deviceid=<id>&fencename=<fence
			// name>&structure=<structure>&priority=<priority>&type=<type>&enabled=<0/1>

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("updatedevicegeofence&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&fenceid=");
			url.append(fenceID);
			url.append("&deviceid=");
			url.append(deviceID);
			url.append("&fencename=");
			String u_fencename = fenceName;
			try {
				u_fencename = URLEncoder.encode(u_fencename, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_fencename);
			url.append("&structure=");
			url.append(URLEncoder.encode(structure.toString(), "UTF-8"));
			url.append("&priority=");
			url.append(priority);
			url.append("&type=");
			url.append(type);
			url.append("&enabled=");
			url.append(enabled ? 1 : 0);

			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for creating a Device Geofence on the server
	 * 
	 * @param deviceID
	 *            The ID of the Device
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestCreateDeviceFence(long deviceID, String username, String fenceName, boolean enabled, int priority, int type,
			JSONObject structure, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("createDeviceGeofence&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			url.append("&fencename=");
			String u_fencename = fenceName;
			try {
				u_fencename = URLEncoder.encode(u_fencename, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_fencename);
			url.append("&structure=");
			url.append(URLEncoder.encode(structure.toString(), "UTF-8"));
			url.append("&priority=");
			url.append(priority);
			url.append("&type=");
			url.append(type);
			url.append("&enabled=");
			url.append(enabled ? 1 : 0);

			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for delete a Device Geofence from the server
	 * 
	 * @param deviceID
	 *            the ID of the device
	 * @param fenceID
	 *            The ID of the fence
	 * @param username
	 *            The associated username
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestDeleteDeviceFence(long deviceID, long fenceID, String username, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("deleteDeviceGeofence&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			url.append("&fenceid=");
			url.append(fenceID);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request the data about a single device for an associated user
	 * 
	 * @param username
	 *            The username
	 * @param deviceID
	 *            The ID of the device
	 * @param deviceClass
	 *            The Class of device
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestSingleUbWallDeviceForUser(String username, long deviceID, int deviceClass, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getsingleubwalldeviceforuser&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			url.append("&deviceclass=");
			url.append(deviceClass);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for an Invite to be generated for a device to be added
	 * 
	 * @param username
	 *            The associated username
	 * @param email
	 *            The email address to send the invite to
	 * @param deviceName
	 *            The Device Name
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestInvite(String username, String email, String deviceName, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("sendInviteEmail&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&email=");
			String u_email = email;
			try {
				u_email = URLEncoder.encode(u_email, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_email);
			url.append("&devicename=");
			String u_devicename = deviceName;
			try {
				u_devicename = URLEncoder.encode(u_devicename, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_devicename);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/***
	 * Request for a search of users
	 * 
	 * @param username
	 *            The username
	 * @param searchString
	 *            The text to search for
	 * @param pageNumber
	 *            the page number to return
	 * @param rowsPerPage
	 *            The number of rows per page to return, 0 to omit
	 * @param orderByFirstname
	 *            true if you want to order the search by firstname
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestLookupUsers(String username, String searchString, int pageNumber, int rowsPerPage, boolean orderByFirstname, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("lookupusers&fullmatch=1&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&searchstring=");
			String sString = searchString;
			try {
				sString = URLEncoder.encode(sString, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(sString);
			url.append("&pagenumber=");
			url.append(pageNumber);

			// optional
			if (rowsPerPage != 0) {
				url.append("&rowsperpage=");
				url.append(rowsPerPage);
			}
			if (orderByFirstname) {
				url.append("&orderbyfirstname=1");
			}

			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for sharing a device with (an) other subscriber(s)
	 * 
	 * @param username
	 *            The username of the owner of the device
	 * @param deviceID
	 *            The ID of the device
	 * @param deviceClass
	 *            the class of the device
	 * @param subscribers
	 *            An array of ids of the users with which to share the device
	 *            with
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result requestShareUbWallDevice(String username, long deviceID, int deviceClass, ArrayList<Long> subscribers, String key) {

		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("shareubwalldevice&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			url.append("&deviceclass=");
			url.append(deviceClass);
			if (subscribers != null) {
				if (subscribers.size() > 0) {
					url.append("&subscribers=");
					url.append(subscribers.get(0));
					for (int i = 1; i < subscribers.size(); i++) {
						url.append(",");
						url.append(subscribers.get(i));
					}
				}

			}
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for unsharing a device from a subscriber
	 * 
	 * @param username
	 *            The username of the subscriber
	 * @param deviceID
	 *            The device ID to remove from the profile
	 * @param deviceClass
	 *            The class of the device
	 * @param subscriberID
	 *            the ID of the subscriber to remove the device from
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestUnShareUbWallDevice(String username, long deviceID, int deviceClass, long subscriberID, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("unshareubwalldevice&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			url.append("&deviceclass=");
			url.append(deviceClass);
			url.append("&subscriberid=");
			url.append(subscriberID);

			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for deleting a device
	 * 
	 * @param username
	 *            The username of the owner of the device
	 * @param deviceID
	 *            the ID of the device
	 * @param deviceClass
	 *            the ID class of the device
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result requestDeleteUbWallDevice(String username, long deviceID, int deviceClass, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("deleteubwalldevice&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			url.append("&deviceclass=");
			url.append(deviceClass);

			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for deleting a UbGate Device Group from the server
	 * 
	 * @param username
	 *            The username on the application
	 * @param groupID
	 *            The ID of the device Group
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestDeleteUbGateGroup(String username, long groupID, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("deletegroup&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&groupid=");
			url.append(groupID);

			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for Histotrack of a device
	 * 
	 * @param username
	 *            The Username
	 * @param deviceID
	 *            The ID of the device
	 * @param timestamp
	 *            The daystamp, sent only if greater than 0
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestHistoTrackForDevice(String username, long deviceID, long timestamp, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("gethistotrackfordevice&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);

			// Optional
			if (timestamp > 0) {
				url.append("&daystamp=");
				url.append(timestamp);
			}

			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for Get Device HeatMap Data
	 * 
	 * @param username
	 *            The Username
	 * @param deviceID
	 *            The ID of the device
	 * @param timestamp
	 *            The daystamp, sent only if greater than 0
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestHeatmapForDevice(String username, long deviceID, long timestamp, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("gethistotrackfordevice&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);

			// optional
			if (timestamp > 0) {
				url.append("&daystamp=");
				url.append(timestamp);
			}

			url.append("&heatmap=1");

			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for Locations of a Full day
	 * 
	 * @param username
	 *            The Username
	 * @param deviceID
	 *            The ID of the device
	 * @param timestamp
	 *            The daystamp, sent only if greater than 0
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestFullDayLocationsforDevice(String username, long deviceID, long timestamp, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getfulldaylocationsfordevice&userid=");

			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			// optional
			if (timestamp > 0) {
				url.append("&daystamp=");
				url.append(timestamp);
			}
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Request for Selecting UbWall device Data
	 * 
	 * @param username
	 *            The Username
	 * @param devices
	 *            The list of device IDs
	 * @param deviceClass
	 *            the device class
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestSelectUbWallDevices(String username, ArrayList<Long> devices, int deviceClass, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("selectubwalldevices&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);

			// Optional
			if (devices != null) {
				if (devices.size() > 0) {
					url.append("&devicelist=");
					url.append(devices.get(0));
					for (int i = 1; i < devices.size(); i++) {
						url.append(",");
						url.append(devices.get(i));
					}
				}
			}
			url.append("&deviceclass=");
			url.append(deviceClass);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
			// nothing
		}
		return res;

	}

	/**
	 * Request for retrieving the available device types
	 * 
	 * @param username
	 *            The Username
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result requestAllUbWallDeviceTypes(String username, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getallubwalldevicetypes&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
			// nothing
		}
		return res;
	}

	/**
	 * Request to Check if a new firmware update(s) are available
	 * 
	 * @param username
	 *            the username
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result requestAvailableFirmwareUpdates(String username, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getavailablefirmwareupdatesforuser&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
			// Nothing
		}
		return res;
	}

	/**
	 * Request for Arming a Device
	 * 
	 * @param username
	 *            the username
	 * @param deviceID
	 *            the Id of the device
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result requestArm(String username, long deviceID, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("armDevice&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);

		} catch (Exception e) {
			// nothing
		}
		return res;
	}

	/**
	 * Request for Disarming a UbWall Device
	 * 
	 * @param username
	 *            the username of the request
	 * @param deviceID
	 *            the Id of the device
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result requestDisArm(String username, long deviceID, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("disarmDevice&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);

		} catch (Exception e) {
			// nothing
		}
		return res;
	}

	/**
	 * Request for updating user preference
	 * 
	 * @param username
	 *            the username of the request
	 * @param timezone
	 *            not used; the timezone is sent empty
	 * @param speedunit
	 *            The speed unit, -1 to omit
	 * @param sendmail
	 *            The mail setting, -1 to omit
	 * @param smsNotifications
	 *            The SMS setting, -1 to omit
	 * @param pushNotifications
	 *            The push setting, -1 to omit
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result requestUpdatePreference(String username, String timezone, int speedunit, int sendmail, int smsNotifications, int pushNotifications,
			String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("updateuserpreferences&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);

			// the timezone value is always sent empty
			url.append("&timezone=");
			url.append("");
			if (speedunit != -1) {
				url.append("&speedunit=");
				url.append(speedunit);
			}
			if (sendmail != -1) {
				url.append("&sendmail=");
				url.append(sendmail);
			}
			if (smsNotifications != -1) {
				url.append("&sendsms=");
				url.append(smsNotifications);
			}
			if (pushNotifications != -1) {
				url.append("&sendpush=");
				url.append(pushNotifications);
			}
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
			// nothing
		}
		return res;
	}

	/**
	 * Request for Device Report History
	 * 
	 * @param username
	 *            the username of the request
	 * @param reportTypeID
	 *            The requested report type
	 * @param startdate
	 *            The start date timestamp
	 * @param enddate
	 *            The end date timestamp
	 * @param deviceList
	 *            The list of devices, omitted if null
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestReportHistoryForDevices(String username, String reportTypeID, long startdate, long enddate, String deviceList, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getreporthistoryFordevices&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&reporttype=");
			url.append(reportTypeID);
			url.append("&startdate=");
			url.append(startdate);
			url.append("&enddate=");
			url.append(enddate);
			if (deviceList != null) {
				url.append("&devicelist=");
				url.append(deviceList);
			}
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
			// nothing
		}
		return res;
	}

	/**
	 * Request for getting user Notifications
	 * 
	 * @param username
	 *            the username
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result requestUserNotifications(String username, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getUserNotifications&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
			// nothing
		}
		return res;
	}

	/**
	 * Request for updating the firmware ID of a device
	 * 
	 * @param username
	 *            The associated username
	 * @param deviceClass
	 *            The class of the Device
	 * @param deviceID
	 *            the id of the device
	 * @param firmwareID
	 *            the update on the server
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestUpdateDeviceFirmwareID(String username, String deviceClass, long deviceID, long firmwareID, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("updatedevicefirmwareid&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceclass=");
			url.append(deviceClass);
			url.append("&deviceid=");
			url.append(deviceID);
			url.append("&firmwareid=");
			url.append(firmwareID);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception ex) {
		}
		return res;
	}

	/**
	 * Request for Creating a new Device Group
	 * 
	 * @param username
	 *            The Username
	 * @param groupName
	 *            The Name of the Group
	 * @param devices
	 *            The devices in the Group
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestCreateGroup(String username, String groupName, ArrayList<Device> devices, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("createdevicegroup&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&groupname=");
			String g_name = groupName;
			try {
				g_name = URLEncoder.encode(g_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(g_name);
			url.append("&devices=");
			String devs = "";
			for (Device device : devices) {
				if (devs.length() > 0) {
					devs = devs + ",";
				}
				devs = devs + device.getId();

			}
			url.append(devs);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
			// nothing
		}
		return res;
	}

	/**
	 * Upload a User Image
	 * 
	 * @param username
	 *            the username
	 * @param imagePath
	 *            the path of the image
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result uploadUserImage(String username, String imagePath, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userfile", imagePath));
			params.add(new BasicNameValuePair("userid", username));
			params.add(new BasicNameValuePair("resourcetype", "userpic"));

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("uploadresource");
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = post(Configuration.getAppContext(), url.toString(), params, auth);
		} catch (Exception ex) {
		}

		return res;
	}

	/**
	 * Upload a device Image
	 * 
	 * @param username
	 *            the username
	 * @param deviceID
	 *            the ID of the device
	 * @param deviceClass
	 *            the class of the device
	 * @param imagePath
	 *            The path of the image
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result uploadDeviceImage(String username, String deviceID, String deviceClass, String imagePath, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userfile", imagePath));
			params.add(new BasicNameValuePair("userid", username));
			params.add(new BasicNameValuePair("deviceid", deviceID));
			params.add(new BasicNameValuePair("resourcetype", "devicepic"));
			params.add(new BasicNameValuePair("deviceclass", deviceClass));

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("uploadresource");
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = post(Configuration.getAppContext(), url.toString(), params, auth);
		} catch (Exception ex) {
		}

		return res;
	}

	/**
	 * Upload a device Group Image
	 * 
	 * @param username
	 *            the username
	 * @param groupID
	 *            the ID of the group
	 * @param imagePath
	 *            The path of the image
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result uploadGroupImage(String username, String groupID, String imagePath, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userfile", imagePath));
			params.add(new BasicNameValuePair("userid", username));
			params.add(new BasicNameValuePair("groupid", groupID));
			params.add(new BasicNameValuePair("resourcetype", "grouppic"));

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("uploadresource");
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = post(Configuration.getAppContext(), url.toString(), params, auth);
		} catch (Exception ex) {
		}

		return res;
	}

	/**
	 * Request the forgot password confirmation
	 * 
	 * @param email
	 *            The email address
	 * @return Result object
	 */
	public Result requestForgotPassword(String email) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(forgotPwdURL);
			String u_email = email;
			try {
				u_email = URLEncoder.encode(u_email, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_email);
			String strURL = url.toString();
			res = getHTTPResponse(Configuration.getAppContext(), null, null, strURL);
		} catch (Exception ex) {
		}
		return res;
	}

	/**
	 * Request to resend the activation email
	 * 
	 * @param username
	 *            The username
	 * @return Result object
	 */
	public Result requestResendActivation(String username) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(resendActivationURL);
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			String strURL = url.toString();
			res = getHTTPResponse(Configuration.getAppContext(), null, null, strURL);
		} catch (Exception ex) {
		}
		return res;
	}

	/**
	 * Request for Adding devices to an Existing Group
	 * 
	 * @param username
	 *            The username
	 * @param groupID
	 *            the ID of the group
	 * @param devices
	 *            The list of devices to add
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result requestAddDevicesToGroup(String username, long groupID, ArrayList<Device> devices, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("adddevicestogroup&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&groupid=");
			url.append(groupID);
			url.append("&devices=");
			String devs = "";
			for (Device device : devices) {
				if (devs.length() > 0) {
					devs = devs + ",";
				}
				devs = devs + device.getId();

			}
			url.append(devs);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception ex) {
		}
		return res;

	}

	/**
	 * Request for Getting UbGate Device Group Devices
	 * 
	 * @param username
	 *            The Username
	 * @param groupID
	 *            The ID of the requested Group
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestUbGateGroupDevices(String username, long groupID, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getubgategroupdevices&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&groupid=");
			url.append(groupID);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception ex) {
		}
		return res;
	}

	/***
	 * Request to update the group name
	 * 
	 * @param username
	 *            the username on the application
	 * @param groupID
	 *            the ID of the group
	 * @param groupName
	 *            The new Group Name
	 * @param key
	 *            the HMAC key
	 * @return Result object
	 */
	public Result requestUpdateGroupName(String username, long groupID, String groupName, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("updategroupname&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&groupid=");
			url.append(groupID);
			url.append("&groupname=");
			String g_name = groupName;
			try {
				g_name = URLEncoder.encode(g_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(g_name);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception ex) {
		}
		return res;
	}

	/**
	 * Request for controlling a UbGate port
	 * 
	 * @param username
	 *            The username of the associated Profile
	 * @param deviceID
	 *            The ID of the associated device
	 * @param portIndex
	 *            The port index
	 * @param portVal
	 *            The port value
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestControlPort(String username, long deviceID, int portIndex, String portVal, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("ugcontrolport&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			url.append("&portindex=");
			url.append(portIndex);
			url.append("&portvalue=");
			url.append(portVal);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception ex) {
		}
		return res;

	}

	/**
	 * Request for updating the UbGate port settings
	 * 
	 * @param username
	 *            The username of the associated Profile
	 * @param deviceID
	 *            The ID of the associated device
	 * @param ports
	 *            The port objects
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestUpdatePorts(String username, long deviceID, ArrayList<UbGatePort> ports, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			// action=updateubgatedeviceportsnamesandnotifications&userid=<username>&deviceid=<num>&portnames=<text>&notifications=<text>

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("updateubgatedeviceportsnamesandnotifications&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);

			String notifications = "";
			String portNames = "";
			for (UbGatePort port : ports) {
				if (portNames.length() > 0) {
					portNames = portNames + ",";
				}
				if (port.getPortName() != null) {
					portNames = portNames + port.getIndex() + ":" + Base64.encodeToString(port.getPortName().getBytes(), Base64.NO_WRAP);
				} else {
					portNames = portNames + port.getIndex() + ":" + Base64.encodeToString("".getBytes(), Base64.NO_WRAP);
				}

				// Notifications
				if (port.isGetNotified()) {
					String index = String.valueOf(port.getIndex());
					if (index.length() == 1) {
						index = "0" + index;
					}
					if (notifications.length() > 0) {
						notifications = notifications + ",";
					}
					notifications = notifications + index;
				}

			}
			url.append("&portnames=");
			url.append(URLEncoder.encode(portNames, "UTF-8"));
			url.append("&notifications=");
			url.append(notifications);

			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception ex) {
		}
		return res;
	}

	/**
	 * Request for registering the push notification token
	 * 
	 * @param username
	 *            The username on the application
	 * @param deviceIMEI
	 *            The IMEI of the requesting device
	 * @param gcmRegID
	 *            the token id
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestRegisterToken(String username, String deviceIMEI, String gcmRegID, String key) {
		Result res = new Result(CODE.ERROR);
		try {

			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("registertoken&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&token=");
			String token = gcmRegID;
			try {
				token = URLEncoder.encode(gcmRegID, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(token);
			url.append("&imei=");
			String imei = deviceIMEI;
			try {
				imei = URLEncoder.encode(deviceIMEI, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(imei);
			url.append("&devicetype=2");

			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);

		} catch (Exception e) {
		}
		return res;
	}

	// TRACKER CALLS

	public Result requestPingPSLDevice(String username, Device device, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("pingDevice&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(device.getId());
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	public Result requestPSLDeviceLiveTracking(String username, Device device, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("changeDeviceMode&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(device.getId());
			url.append("&devicemode=2");
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	public Result requestPSLDeviceStandby(String username, Device device, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("changeDeviceMode&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(device.getId());
			url.append("&devicemode=1");
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	public Result requestSetPSLButtonToSendSOS(String username, Device device, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("setSOSButtonFunction&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(device.getId());
			url.append("&sosbtn=1");
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	public Result requestSetPSLButtonToEnableLiveMode(String username, Device device, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("setSOSButtonFunction&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(device.getId());
			url.append("&sosbtn=2");
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	public Result requestDevicePhysicalID(String username, long deviceID, String deviceClass, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getDevicePhysicalID&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			url.append("&deviceclass=");
			url.append(deviceClass);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	public Result requestAlertDeviceOutOfSafeZone(String username, long deviceID, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("alertDeviceOutOfSafeZone&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

	// GET USER PURCHASE HISTORY
	public Result requestUserPurchaseHistory(String username, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getPurchaseHistory&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
			// nothing
		}
		return res;
	}

	// GET USER SUBSCRIPTION INFO
	public Result requestUserSubscriptions(String username, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getUserSubscriptions&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
			// nothing
		}
		return res;
	}

	/**
	 * Request for Heart Beat on UBWall Devices
	 * 
	 * @param username
	 *            The Username
	 * @param deviceID
	 *            The ID of the Device
	 * @param key
	 *            The HMAC key
	 * @return Result object
	 */
	public Result requestHeartBeat(String username, long deviceID, String key) {
		Result res = new Result(CODE.ERROR);
		try {
			StringBuilder url = new StringBuilder(ubWallAPI);
			url.append("getHeartBeat&userid=");
			String u_name = username;
			try {
				u_name = URLEncoder.encode(u_name, "UTF-8");
			} catch (Exception ex) {
			}
			url.append(u_name);
			url.append("&deviceid=");
			url.append(deviceID);
			String strURL = url.toString();
			String auth = Configuration.hashMac("HmacSHA256", strURL, key);
			res = getHTTPResponse(Configuration.getAppContext(), auth, null, strURL);
		} catch (Exception e) {
		}
		return res;
	}

}
