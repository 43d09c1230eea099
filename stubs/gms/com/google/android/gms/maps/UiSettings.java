// Stand-in for the Google Play services class UiSettings, written from the app's calls.
package com.google.android.gms.maps;

/**
 * The map's control switches; nothing is drawn, so nothing is kept.
 */
public final class UiSettings {

	UiSettings() {
	}

	public void setMapToolbarEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
