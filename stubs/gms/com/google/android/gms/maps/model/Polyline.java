// Stand-in for the Google Play services class Polyline, written from the app's calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline added to a GoogleMap. The app keeps no reference to it; tests read it back.
 */
public final class Polyline {

	private final List<LatLng> points;

	public Polyline(PolylineOptions options) {
		this.points = new ArrayList<LatLng>(options.getPoints());
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
