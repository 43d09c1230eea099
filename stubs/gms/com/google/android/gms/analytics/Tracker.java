// Stand-in for the Google Play services class Tracker, written from the app's calls.
// Nothing is recorded or sent.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	/** Session timeout in seconds; ignored. */
	public void setSessionTimeout(long sessionTimeout) {
	}

	/** Ignored. */
	public void setScreenName(String screenName) {
	}

	/** Ignored. */
	public void send(Map<String, String> params) {
	}
}
