// Stand-in for the Google Play services class Marker, written from the app's calls.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker added to a GoogleMap. It keeps what the app sets so tests can read it back.
 */
public final class Marker {

	private final GoogleMap map;
	private LatLng position;
	private String title;
	private final String snippet;
	private boolean visible = true;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setDraggable(boolean draggable) {
	}

	/**
	 * Asks the map's InfoWindowAdapter, if one is set, for the window (getInfoWindow, then
	 * getInfoContents when that gives null).
	 */
	public void showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		if (adapter != null && adapter.getInfoWindow(this) == null)
			adapter.getInfoContents(this);
	}
}
