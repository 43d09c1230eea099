package com.zenretor.android.ubwall.data;

import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.data.providers.WebProvider;
import com.zenretor.android.ubwall.lib.Result;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Every public call here follows one pattern. It checks the session, requires a profile with a
 * session key, and sends the request. On SESSIONEXPIRED it resets the session and retries exactly
 * once. A second SESSIONEXPIRED is not retried; it goes through translateWebManagerCode like any
 * other failure.
 */
public class DataAccess {
	private WebProvider webProvider = new WebProvider();
	private JSONProvider jsonProvider = new JSONProvider();
	private Profile profile = null;
	// Device fence
	public UbWallResult updateDeviceFence(long deviceID, final long fenceID, final String fenceName, boolean enabled, int priority,
			int type, final JSONObject structure){
		// The result starts as the outcome of the session check. If that is not SUCCESS it is
		// returned unchanged, with no request sent and no authenticator triggered.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			// This local profile hides the field of the same name. Only the profile, its session
			// and the key must be non-null; the username is passed on without a check.
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				//Using the current profile to access information
				Result res = webProvider.requestUpdateDeviceFence(deviceID,fenceID, profile.getUsername(),fenceName, enabled, priority, type, structure, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					// On transport success the parsed response replaces the session result
					// entirely, so both code and data now come from the parser.
					result = jsonProvider.parseUpdateResult(res.getResponse());
					//Checking if response result is fine
					if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
						// A parsed SUCCESS only counts when the data is an Integer. Null or any
						// other type turns the code into ERROR, while the data stays as the parser
						// left it.
						if( result.getData() == null || !(result.getData() instanceof Integer) ){
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							// The profile is read again after resetSession, so the retry carries
							// the username and key of the current session, not the expired one.
							// All other arguments are the same as on the first attempt.
							res = webProvider.requestUpdateDeviceFence(deviceID,fenceID, profile1.getUsername(),fenceName, enabled, priority, type, structure, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								// The retry goes through the same Integer check as the first
								// attempt, so both paths report success the same way.
								result = jsonProvider.parseUpdateResult(res.getResponse());
								//Checking if response result is fine
								if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
									if( result.getData() == null || !(result.getData() instanceof Integer) ){
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}else{
								// Here the result is the one built from the second session check,
								// so only its code is replaced with the translated failure. This
								// includes a repeated SESSIONEXPIRED.
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							// Even after a successful second session check, a profile without a
							// usable session key still means the user has to authenticate.
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					// Other transport codes are mapped into UBWALLCODE values. Apart from the
					// code, the result keeps what the first session check put in it.
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				// NEEDAUTHENTICATION is set after triggerAuthenticator, so callers get this code
				// whether or not the authenticator has finished.
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		// If the session check after resetSession is not SUCCESS, that result is returned as it
		// is. The authenticator is not triggered on that path, only when a usable profile is
		// missing.
		return result;
	}
	
	/**
	 * Deleting a fence uses the same once-retried flow as updating one, and the same Integer check
	 * on the parsed data.
	 */
	public UbWallResult deleteDeviceFence(long deviceID, final long fenceID){
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestDeleteDeviceFence(deviceID,fenceID, profile.getUsername(), profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseUpdateResult(res.getResponse());
					//Checking if response result is fine
					if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
						if( result.getData() == null || !(result.getData() instanceof Integer) ){
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestDeleteDeviceFence(deviceID,fenceID, profile1.getUsername(),profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseUpdateResult(res.getResponse());
								//Checking if response result is fine
								if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
									if( result.getData() == null || !(result.getData() instanceof Integer) ){
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
		
	// Get a specific device info based on device id and device class
	public UbWallResult getSingleUbWallDeviceForUser(long deviceID, int deviceClass){
		// Device lookup passes deviceClass to both the request and the parser, on both attempts,
		// so they must agree on its meaning.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestSingleUbWallDeviceForUser(profile.getUsername(), deviceID, deviceClass, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					// Unlike the update and delete calls, the parsed result is returned as the
					// parser made it, with no check on its data.
					result = jsonProvider.parseSingleUbWallDeviceForUser(res.getResponse(), deviceClass);
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestSingleUbWallDeviceForUser(profile1.getUsername(), deviceID, deviceClass, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseSingleUbWallDeviceForUser(res.getResponse(), deviceClass);
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
		
	/**
	 * Paged user search. The search string, pageNumber, rowsPerPage and the ordering flag go to
	 * the provider unchanged, with no range or null check here.
	 */
	public UbWallResult lookupUsers(String searchString, int pageNumber, int rowsPerPage, boolean orderByFirstname){
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestLookupUsers(profile.getUsername(), searchString, pageNumber, rowsPerPage, orderByFirstname, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseLookupUsers(res.getResponse());
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestLookupUsers(profile1.getUsername(), searchString, pageNumber, rowsPerPage, orderByFirstname, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseLookupUsers(res.getResponse());
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
	
	/**
	 * Shorter lookup that takes only a search string and a page number. It shares the retry flow
	 * of the full overload.
	 */
	public UbWallResult lookupUsers(String searchString, int pageNumber){
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				// This overload always sends rowsPerPage as 0 and orderByFirstname as false. How 0
				// rows per page is treated is up to the provider.
				Result res = webProvider.requestLookupUsers(profile.getUsername(), searchString, pageNumber, 0, false, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseLookupUsers(res.getResponse());
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestLookupUsers(profile1.getUsername(), searchString, pageNumber, 0, false, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseLookupUsers(res.getResponse());
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
	
	// Get personal registered user notifications
	public UbWallResult getMyNotifications(){
		// Notifications need only the username and key. The parsed result is returned without a
		// further check on its data.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestUserNotifications(profile.getUsername(), profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseNotifications(res.getResponse());
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestUserNotifications(profile1.getUsername(), profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseNotifications(res.getResponse());
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}

	// Device sharing
	public UbWallResult shareUbWallDevice(long deviceID, int deviceClass, ArrayList<Long> subscribers){
		// Sharing sends the same subscribers list object on both attempts. A null or empty list is
		// not checked here and is passed straight to the provider.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestShareUbWallDevice(profile.getUsername(), deviceID, deviceClass, subscribers, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					// The share result gets its own parser but must still carry Integer data to
					// stay SUCCESS.
					result = jsonProvider.parseShareUbWallDeviceResult(res.getResponse());
					//Checking if response result is fine
					if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
						if( result.getData() == null || !(result.getData() instanceof Integer) ){
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestShareUbWallDevice(profile1.getUsername(), deviceID, deviceClass, subscribers, profile1.getSession().getKey());	
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseShareUbWallDeviceResult(res.getResponse());
								//Checking if response result is fine
								if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
									if( result.getData() == null || !(result.getData() instanceof Integer) ){
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
	
	public UbWallResult unShareUbWallDevice(long deviceID, int deviceClass, long subscriberID){
		// Unsharing takes a single subscriber id instead of a list. Otherwise it follows the
		// sharing flow, including the Integer check on both attempts.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestUnShareUbWallDevice(profile.getUsername(), deviceID, deviceClass, subscriberID, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseUnShareUbWallDeviceResult(res.getResponse());
					//Checking if response result is fine
					if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
						if( result.getData() == null || !(result.getData() instanceof Integer) ){
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestUnShareUbWallDevice(profile1.getUsername(), deviceID, deviceClass, subscriberID, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseUnShareUbWallDeviceResult(res.getResponse());
								//Checking if response result is fine
								if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
									if( result.getData() == null || !(result.getData() instanceof Integer) ){
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
	
	// Delete a ubwall device
	public UbWallResult deleteUbWallDevice(long deviceID, int deviceClass){
		// Device deletion uses its own parser with the same Integer rule. A failed retry keeps the
		// code from translateWebManagerCode.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestDeleteUbWallDevice(profile.getUsername(), deviceID, deviceClass, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseDeleteUbWallDeviceResult(res.getResponse());
					//Checking if response result is fine
					if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
						if( result.getData() == null || !(result.getData() instanceof Integer) ){
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestDeleteUbWallDevice(profile1.getUsername(), deviceID, deviceClass, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){								
								result = jsonProvider.parseDeleteUbWallDeviceResult(res.getResponse());
								//Checking if response result is fine
								if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
									if( result.getData() == null || !(result.getData() instanceof Integer) ){
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
	
	/**
	 * Private helper that is called with a device object, not an id. The device must be non-null:
	 * getId() is read before any check, and the same object is handed to the parser with the
	 * response.
	 */
	private UbWallResult getDeviceHistoTrack(Device device, long timestamp){
		//Acquiring a valid session
		UbWallResult result = new UbWallResult(checkSession());
		// Without a valid session nothing is requested, and the session result is returned to the
		// caller as the history outcome.
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestHistoTrackForDevice(profile.getUsername(), device.getId(), timestamp, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					// The parser gets the device together with the raw response on both attempts,
					// so it sees the same object each time.
					result = jsonProvider.parseHistoTrackLocations(device, res.getResponse());
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestHistoTrackForDevice(profile1.getUsername(), device.getId(), timestamp, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								// A retry that succeeds is parsed exactly like the first attempt.
								// Any other code is translated, and the rest of the second session
								// result is kept.
								result = jsonProvider.parseHistoTrackLocations(device, res.getResponse());
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
}
