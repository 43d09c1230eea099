/*
 * Wraps one notification read from a server JSON object: message, icon URL, timestamp and unread
 * flag, each optional. getDateTime turns the timestamp into a display string on first use,
 * following the device's 12/24-hour setting.
 */
package com.zenretor.android.ubwall.data;

import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class Notification {
	// --------------------------------------------------------------------------
	// Private variables.
	// --------------------------------------------------------------------------
	private String picURL = null;
	private String message = null;
	private long unixTime = 0;
	private String dateTime = null;	
	private int unread = 0;
	
	// --------------------------------------------------------------------------
	// Public constructor.
	// --------------------------------------------------------------------------
	public Notification(JSONObject json) throws Exception {
		
		if(json.has("message") && !json.isNull("message"))
			message = json.getString("message");
		
		if(json.has("icon") && !json.isNull("icon"))
			picURL = json.getString("icon");		
		
		if(json.has("timestamp") && !json.isNull("timestamp")) {
			// A numeric timestamp is kept as Unix seconds. If getLong fails, the raw string is
			// stored as dateTime, and getDateTime then returns it unformatted.
			try {
				unixTime = json.getLong("timestamp");
			} catch(Exception e) {
				dateTime = json.getString("timestamp");
			}
		}
		
		if(json.has("unread") && !json.isNull("unread"))
			unread = json.getInt("unread");	
	}
	
    // --------------------------------------------------------------------------
    // PROPERTIES
    // --------------------------------------------------------------------------
	public String getPicURL() {
		return picURL;
	}
	
	public String getMessage() {
		return message;
	}	

	public long getUnixTime() {
		return unixTime;
	}
	
	public String getDateTime() {
		// Formats once and caches the result. unixTime stays 0 when no timestamp was given, so
		// that case formats the epoch.
		if(dateTime == null)
			dateTime = parseDateTime(unixTime);
		return dateTime;
	}
	
	private String parseDateTime(long unixDateTime) {
		
		int time_format = 24;
		
		// If the setting cannot be read, the exception is ignored and the 24-hour default stays.
		try {
			time_format = android.provider.Settings.System.getInt( Configuration.getAppContext().getContentResolver(), Settings.System.TIME_12_24 );
		} catch	( Exception	e ) {
        }

		String format = "MMM d, yyyy @ ";
		if(time_format==12) {
			format += "h:mm a";
		} else {
			format += "H:mm";
		}
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		// Seconds are multiplied by 1000 because the formatter takes milliseconds, so 1396001076
		// becomes 1396001076000.
		return df.format(1000*unixDateTime);
	}
	
	public boolean isRead() {
		// Only unread == 1 counts as unread; 0, a missing key or any other value reads as read.
		return unread == 1 ? false : true;
	}
}
