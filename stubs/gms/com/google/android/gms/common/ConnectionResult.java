// Stand-in for the Google Play services class ConnectionResult, written from the app's calls.
// Only the status code the app compares against is kept.
package com.google.android.gms.common;

/**
 * Result codes of the Play services check.
 */
public final class ConnectionResult {

	/** Play services are present and usable. */
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
