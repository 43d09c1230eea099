// Stand-in for the Google Play services class BitmapDescriptor, written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * A marker image, as the app hands it to a marker; nothing is drawn.
 */
public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
