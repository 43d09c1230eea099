// Stand-in for the Google Play services class CircleOptions, written from the app's calls.
package com.google.android.gms.maps.model;

/** Only the radius is kept; nothing is drawn. */
public final class CircleOptions {

	private double radius;

	public CircleOptions center(LatLng center) {
		return this;
	}

	/** Radius in meters. */
	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		return this;
	}

	public CircleOptions fillColor(int color) {
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		return this;
	}

	public double getRadius() {
		return radius;
	}
}
