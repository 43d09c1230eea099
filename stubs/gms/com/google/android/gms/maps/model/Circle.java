// Stand-in for the Google Play services class Circle, written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * A circle added to a GoogleMap. It keeps its radius so tests can read it back; nothing is drawn.
 */
public final class Circle {

	private double radius;

	public Circle(CircleOptions options) {
		this.radius = options.getRadius();
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public void setStrokeColor(int color) {
	}

	public void setFillColor(int color) {
	}
}
