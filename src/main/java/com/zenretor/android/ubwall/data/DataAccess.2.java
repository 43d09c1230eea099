package com.zenretor.android.ubwall.data;

import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.data.providers.JSONProvider.NewDeviceInfo;
import com.zenretor.android.ubwall.data.providers.WebProvider;
import com.zenretor.android.ubwall.lib.Result;
import com.zenretor.android.ubwall.lib.Result.CODE;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;
import org.json.JSONObject;

// Queries the web service for purchase history, subscription links, and device, fence and
// preference updates, retrying once after a session expiry.
public class DataAccess {

	private WebProvider webProvider = new WebProvider();
	private JSONProvider jsonProvider = new JSONProvider();
	/**
	 * In this class this field is read only by updateUserPreferences. The methods that need a
	 * session use the profile returned by getCurrentProfile.
	 */
	private Profile profile = null;

	/**
	 * Fetches the purchase history and returns the result of parsePayments as it is, with no check
	 * on the payload type.
	 */
	public UbWallResult getUserPurchaseHistory()
	{
		// Every request first passes through checkSession. If it reports anything but SUCCESS,
		// that code is returned unchanged and no request is sent.
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				// A SUCCESS from checkSession can still leave no usable profile, session or key.
				// In that case the authenticator is started and the caller gets NEEDAUTHENTICATION
				// instead of a request made without credentials.
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestUserPurchaseHistory(profile.getUsername(), profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parsePayments(res.getResponse());
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					// A session expiry is retried exactly once. The session is reset and checked
					// again, then the profile is read again so the second request carries the key
					// from the new session. If the server reports expiry a second time, that code
					// is translated like any other failure and is not retried.
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestUserPurchaseHistory(profile2.getUsername(), profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parsePayments(res.getResponse());
							}
							else 
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds a payment redirect link that renews the subscription now. It returns null and does
	 * not start the authenticator when no profile, session or session key is available. The
	 * subscription must be non-null because its id is read.
	 */
	public String getSubscriptionRenewNow(Subscription subscription)
	{
		String url = null;
		
		// Uses getMyProfile and not getCurrentProfile, and checkSession is not called first, so no
		// session refresh happens before the link is built.
		Profile profile = getMyProfile();
		if (profile != null && profile.getSession() != null && profile.getSession().getKey() != null)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("https://payments.example/payment/paypal_ec_redirect.php?userid=");
			buffer.append(profile.getUsername());
			buffer.append("&subscriptionid=");
			buffer.append(subscription.getId());
			buffer.append("&renewsubscription=1&mobile=1");
			buffer.append("&sandbox=1");
			
			// The sig parameter is an HmacSHA256 value computed from the username and the session
			// key. The link therefore changes whenever the session key changes.
			String sig = Configuration.hashMac("HmacSHA256", profile.getUsername(), profile.getSession().getKey());
			
			buffer.append("&sig=");
			buffer.append(sig);
			url = buffer.toString();
		}
		
		return url;
	}
	
	/**
	 * Builds the same signed redirect link as getSubscriptionRenewNow, with enableautorenew=1 in
	 * place of the renew flag. It returns null when there is no session key.
	 */
	public String getSubscriptionAutoRenew(Subscription subscription)
	{
		String url = null;
		
		Profile profile = getMyProfile();
		if (profile != null && profile.getSession() != null && profile.getSession().getKey() != null)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("https://payments.example/payment/paypal_ec_redirect.php?userid=");
			buffer.append(profile.getUsername());
			buffer.append("&subscriptionid=");
			buffer.append(subscription.getId());
			buffer.append("&enableautorenew=1&mobile=1");
			buffer.append("&sandbox=1");
			
			String sig = Configuration.hashMac("HmacSHA256", profile.getUsername(), profile.getSession().getKey());
			
			buffer.append("&sig=");
			buffer.append(sig);
			url = buffer.toString();
		}
		
		return url;
	}
	
	/**
	 * Builds the same signed redirect link with disableautorenew=1. It returns null when there is
	 * no session key.
	 */
	public String getSubscriptionNoAutoRenew(Subscription subscription)
	{
		String url = null;
		
		Profile profile = getMyProfile();
		if (profile != null && profile.getSession() != null && profile.getSession().getKey() != null)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("https://payments.example/payment/paypal_ec_redirect.php?userid=");
			buffer.append(profile.getUsername());
			buffer.append("&subscriptionid=");
			buffer.append(subscription.getId());
			buffer.append("&disableautorenew=1&mobile=1");
			buffer.append("&sandbox=1");
			
			String sig = Configuration.hashMac("HmacSHA256", profile.getUsername(), profile.getSession().getKey());
			
			buffer.append("&sig=");
			buffer.append(sig);
			url = buffer.toString();
		}
		
		return url;
	}
	
	/**
	 * Registers a device by serial with up to four mobile numbers and four email addresses.
	 * SUCCESS is returned only when the server response parses to a NewDeviceInfo.
	 */
	public UbWallResult addManualUbWallDevice(String serial, String deviceName, String mobile1, String mobile2, String mobile3, String mobile4, String email1, String email2, String email3, String email4)
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestManualAddUbWallDevice(profile.getUsername(), serial, deviceName, mobile1, mobile2, mobile3, mobile4, email1, email2, email3, email4, profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parseAddUbWallDeviceResult(res.getResponse());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						// A parse reporting SUCCESS without a NewDeviceInfo payload is downgraded
						// to ERROR. This lets callers that see SUCCESS cast getData() to
						// NewDeviceInfo.
						if (!(result.getData() != null && result.getData() instanceof NewDeviceInfo))
						{
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestManualAddUbWallDevice(profile2.getUsername(), serial, deviceName, mobile1, mobile2, mobile3, mobile4, email1, email2, email3, email4, profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parseAddUbWallDeviceResult(res.getResponse());
								
								if (result.getCode() == UBWALLCODE.SUCCESS)
								{
									if (!(result.getData() != null && result.getData() instanceof NewDeviceInfo))
									{
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}
							else 
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Registers a device found over BLE using its imsi, firmware version and product id. The
	 * result rules match addManualUbWallDevice.
	 */
	public UbWallResult addBLEUbWallDevice(String imsi, String firmwareVersion, String productID, String deviceName, String mobile1, String mobile2, String mobile3, String mobile4, String email1, String email2, String email3, String email4)
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestBLEAddUbWallDevice(profile.getUsername(), imsi, firmwareVersion, productID, deviceName, mobile1, mobile2, mobile3, mobile4, email1, email2, email3, email4, profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parseAddUbWallDeviceResult(res.getResponse());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						if (!(result.getData() != null && result.getData() instanceof NewDeviceInfo))
						{
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestBLEAddUbWallDevice(profile2.getUsername(), imsi, firmwareVersion, productID, deviceName, mobile1, mobile2, mobile3, mobile4, email1, email2, email3, email4, profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parseAddUbWallDeviceResult(res.getResponse());
								
								if (result.getCode() == UBWALLCODE.SUCCESS)
								{
									if (!(result.getData() != null && result.getData() instanceof NewDeviceInfo))
									{
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}
							else 
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else 
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Updates a device's name and contacts. SUCCESS guarantees an Integer payload.
	 */
	public UbWallResult updateUbWallDevice(String serial, String deviceName, String mobile1, String mobile2, String mobile3, String mobile4, String email1, String email2, String email3, String email4)
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				// The serial comes before the username here. The add requests take the username
				// first.
				Result res = webProvider.requestUpdateUbWallDevice(serial, profile.getUsername(), deviceName, mobile1, mobile2, mobile3, mobile4, email1, email2, email3, email4, profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parseUpdateResult(res.getResponse());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						// SUCCESS is kept only when the update result carries an Integer. Callers
						// can then cast getData() to Integer.
						if (!(result.getData() != null && result.getData() instanceof Integer))
						{
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestUpdateUbWallDevice(serial, profile2.getUsername(), deviceName, mobile1, mobile2, mobile3, mobile4, email1, email2, email3, email4, profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parseUpdateResult(res.getResponse());
								
								if (result.getCode() == UBWALLCODE.SUCCESS)
								{
									if (!(result.getData() != null && result.getData() instanceof Integer))
									{
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}
							else
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else 
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Sends the preferences and, on a confirmed SUCCESS, mirrors them into the cached profile. On
	 * any failure the cached profile is left untouched.
	 */
	public UbWallResult updateUserPreferences(String timezone, int speedunit, int sendmail, int smsNotifications, int pushNotifications)
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestUpdatePreference(profile.getUsername(), timezone, speedunit, sendmail, smsNotifications, pushNotifications, profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parseUpdateResult(res.getResponse());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						if (result.getData() != null && result.getData() instanceof Integer)
						{
							// Updates the profile field rather than the local profile from
							// getCurrentProfile. Timezone and speed unit are always overwritten,
							// but a notification argument of -1 leaves that cached setting
							// unchanged.
							this.profile.setTimezone(timezone);
							this.profile.setSpeedUnit(speedunit);
							if (sendmail != -1)
							{
								this.profile.setSendEmailNotifications(sendmail);
							}
							if (pushNotifications != -1)
							{
								this.profile.setSendPushNotifications(pushNotifications);
							}
							if (smsNotifications != -1)
							{
								this.profile.setSendSMSNotifications(smsNotifications);
							}
						}
						else
						{
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestUpdatePreference(profile2.getUsername(), timezone, speedunit, sendmail, smsNotifications, pushNotifications, profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parseUpdateResult(res.getResponse());
								
								if (result.getCode() == UBWALLCODE.SUCCESS)
								{
									if (result.getData() != null && result.getData() instanceof Integer)
									{
										this.profile.setTimezone(timezone);
										this.profile.setSpeedUnit(speedunit);
										if (sendmail != -1)
										{
											this.profile.setSendEmailNotifications(sendmail);
										}
										if (pushNotifications != -1)
										{
											this.profile.setSendPushNotifications(pushNotifications);
										}
										if (smsNotifications != -1)
										{
											this.profile.setSendSMSNotifications(smsNotifications);
										}
									}
									else
									{
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}
							else
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else 
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Requests report history for the given devices between startDate and enddate. The parsed
	 * result is passed through unchecked.
	 */
	public UbWallResult getReportHitsoryForDevices(String reportTypeID, long startDate, long enddate, String deviceList)
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestReportHistoryForDevices(profile.getUsername(), reportTypeID, startDate, enddate, deviceList, profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parseReportHistoryForDevices(res.getResponse());
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestReportHistoryForDevices(profile2.getUsername(), reportTypeID, startDate, enddate, deviceList, profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parseReportHistoryForDevices(res.getResponse());
							}
							else
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else 
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Creates a fence on a device. SUCCESS guarantees a Long payload.
	 */
	public UbWallResult createDeviceFence(long deviceID, String fenceName, boolean enabled, int priority, int type, JSONObject structure)
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestCreateDeviceFence(deviceID, profile.getUsername(), fenceName, enabled, priority, type, structure, profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parseCreateFenceResult(res.getResponse());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						// SUCCESS is kept only when the payload is a Long. Callers can then read
						// it as a Long.
						if (!(result.getData() != null && result.getData() instanceof Long))
						{
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestCreateDeviceFence(deviceID, profile2.getUsername(), fenceName, enabled, priority, type, structure, profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parseCreateFenceResult(res.getResponse());
								
								if (result.getCode() == UBWALLCODE.SUCCESS)
								{
									if (!(result.getData() != null && result.getData() instanceof Long))
									{
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}
							else
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else 
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}


}
