// Stand-in for the Google Play services class Circle, written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * A circle added to a GoogleMap. It keeps what the app sets so tests can read it back.
 */
public final class Circle {

	private final LatLng center;
	private double radius;
	private int strokeColor;
	private int fillColor;
	private final float strokeWidth;

	public Circle(CircleOptions options) {
		this.center = options.getCenter();
		this.radius = options.getRadius();
		this.strokeColor = options.getStrokeColor();
		this.fillColor = options.getFillColor();
		this.strokeWidth = options.getStrokeWidth();
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int color) {
		this.strokeColor = color;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int color) {
		this.fillColor = color;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
