// Stand-in for the Google Play services class UiSettings, written from the app's calls.
package com.google.android.gms.maps;

/**
 * The map's control switches; only kept, nothing is drawn.
 */
public final class UiSettings {

	private boolean mapToolbarEnabled = true;
	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public boolean isMapToolbarEnabled() {
		return mapToolbarEnabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		this.mapToolbarEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		this.zoomControlsEnabled = enabled;
	}
}
