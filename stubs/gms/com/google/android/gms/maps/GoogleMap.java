// Stand-in for the Google Play services class GoogleMap, written from the app's calls.
// It draws nothing; it keeps what the app puts on it so tests can read it back.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one SupportMapFragment. Markers, circles and polylines are kept in the order added
 * until clear(); the camera position, map type, info window adapter and listeners are kept as set.
 * The get* methods that the real map lacks are for tests.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		/** Returns true when the click is consumed. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		/** The whole window, or null to use the default frame with getInfoContents. */
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	/**
	 * Starts at 0,0 with zoom and bearing 0.
	 */
	private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
	private InfoWindowAdapter infoWindowAdapter = null;
	private OnMapClickListener onMapClickListener = null;
	private OnMarkerClickListener onMarkerClickListener = null;
	private OnMarkerDragListener onMarkerDragListener = null;
	private OnInfoWindowClickListener onInfoWindowClickListener = null;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	/**
	 * Removes markers, circles and polylines; camera, map type, adapter and listeners stay.
	 */
	public void clear() {
		markers.clear();
		circles.clear();
		polylines.clear();
	}

	/**
	 * Applies the update at once. Fitting bounds moves the target to the centre of the bounds and
	 * resets the bearing; the zoom is left as it is, since nothing is laid out to fit.
	 */
	public void animateCamera(CameraUpdate update) {
		if (update.position != null)
			cameraPosition = update.position;
		else
			cameraPosition = new CameraPosition.Builder().target(update.bounds.getCenter()).zoom(cameraPosition.zoom).build();
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Nothing is drawn, so the type is not kept */
	public void setMapType(int type) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.infoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		this.onMarkerDragListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.onInfoWindowClickListener = listener;
	}

	/** The markers added since the last clear(), in order. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** The circles added since the last clear(), in order. */
	public List<Circle> getCircles() {
		return new ArrayList<Circle>(circles);
	}

	/** The polylines added since the last clear(), in order. */
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}

	public OnMarkerDragListener getOnMarkerDragListener() {
		return onMarkerDragListener;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return onInfoWindowClickListener;
	}
}
