/*
 * Drives one map screen that switches between live positions of selected devices, a day's trip
 * history, a per-trip heatmap of location points, editing one device's geofence, and showing where
 * a single alert happened. Each set* method rebinds the top bar, the map listeners and the
 * info-window adapter for its mode, then hands the network fetch to the fragment's worker funnel.
 * The worker posts its result back through the handler, and the result is dropped if the parent's
 * selected tab has changed in the meantime. The fence fields, selectedDevices and currentDevice
 * are shared by all modes and reset by clearMap. onInitialize must run first, because every mode
 * uses the views it binds.
 */
package com.zenretor.android.ubwall.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentMapBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.GeoFence;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.ReportEntry;
import com.zenretor.android.ubwall.data.Trip;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.Worker;
import com.zenretor.android.ubwall.lib.WorkerFunnel;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Handles back navigation, mode switching and auto refresh for the map screen. The view fields at
 * the bottom stay null until onInitialize binds them, so public entry points such as reload,
 * setForfence or setTrackNow must not be called before it.
 */
public class FragmentMap extends FragmentMapBase
{	@Override
	public void goBack(boolean refresh)
	{	if (menuShown)
		{	menuShown = false;
			rlMenu.setVisibility(View.INVISIBLE);
		}
		else
			super.goBack(refresh);
	}
	
	/**
	 * lastFetch is stamped in milliseconds by each mode setup and each successful fetch. With the
	 * 300000 ms limit, a screen last fetched six minutes ago reloads and one fetched four minutes
	 * ago is left alone.
	 */
	public void reloadIfOutdated()
	{	long now = (new Date()).getTime();
		if (now - lastFetch > 300000)
			reload(null);
	}
	
	/**
	 * The context argument is not used; the fragment is created with its default state.
	 */
	public static Fragment newInstance(Context context)
	{	FragmentMap f = new FragmentMap();
		return(f);
	}
	
	@Override
	public int getContentView()
	{	return(R.layout.fragmentmap);
	}
	
	@Override
	protected void onActivityCreated()
	{	
	}
			
	/**
	 * Binds every view and click handler once the layout view exists, then picks the first mode.
	 * The history tab gets history; otherwise the initial device is tracked live. With no initial
	 * device, only the plain top bar is shown. Nothing happens when the layout view is null.
	 */
	@Override
	protected void onInitialize()
	{	if (v != null)
		{			
			// Labels are resolved once here, because worker callbacks and the trip list adapter
			// build numbered strings from them later.
			strTrip = getResources().getString(R.string.ubtrack_trip);
			strLocate = getResources().getString(R.string.ubtrackpls_ping);
			strAllTrips = getResources().getString(R.string.ubtrack_alltrips);
			strTripStart = getResources().getString(R.string.ubtrack_tripstart);
			//get views
			rlContent = v.findViewById(R.id.rlContent);
			txtTitle = (TextView)v.findViewById(R.id.txtTitle);
			ivFenceEnabled = (ImageView)v.findViewById(R.id.ivFenceEnabled);
			// The fence switch keeps its state as an Integer tag, 1 for on and 0 for off.
			// fenceDisableEnableClick flips it and saveFence reads it back.
			ivFenceEnabled.setOnClickListener(clickLictenerFenceEnable);
			txtLeftCommand = v.findViewById(R.id.txtLeftCommand);
			txtLeftCommand.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View v)
				{	goBack(false);
				}
			});
			// The right command is the fence save action. It stays hidden unless setForfence finds
			// that the current user owns the device.
			txtRightCommand = v.findViewById(R.id.txtRightCommand);
			txtRightCommand.setVisibility(View.GONE);
			txtRightCommand.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View v)
				{	saveFence();
				}
			});
			
			ivMenu = v.findViewById(R.id.ivMenu);
			rlMenu = v.findViewById(R.id.rlMenu);
			txtMnuArm = v.findViewById(R.id.txtArm);
			txtMnuHeartBeat = v.findViewById(R.id.txtHeartbeat);
			llSeperatorHeartbeat = v.findViewById(R.id.llSeperatorHeartbeat);
			txtMnuLocate = v.findViewById(R.id.txtLocate);
			// menuShown mirrors rlMenu's visibility. Both the menu button and goBack read it and
			// flip it, so the two must stay in step.
			menuShown = false;
			rlMenu.setVisibility(View.INVISIBLE);
			ivMenu.setVisibility(View.INVISIBLE);
			ivMenu.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View v)
				{	if (menuShown)
					{	menuShown = false;
						rlMenu.setVisibility(View.INVISIBLE);
					}
					else
					{	menuShown = true;
						rlMenu.setVisibility(View.VISIBLE);
					}
				}
			});
			// The menu entry carries its device in its tag, set by setTrackNow, refreshLocation,
			// displayTrackNow or showOneDeviceTopBar. A last armed status of 0 means disarmed, so
			// the tap arms; any other value disarms.
			txtMnuArm.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View v)
				{	rlMenu.setVisibility(View.GONE);
					Device dev = (Device)txtMnuArm.getTag();
					//update views
					if (dev.getLastArmedStatus() == 0)
						armDevice(dev);
					else
						disArmDevice(dev);
				}
			});
			txtMnuHeartBeat.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View v)
				{	//not implemented
				}
			});
			// Pings the device that showOneDeviceTopBar stored in this entry's tag, after hiding
			// the menu.
			txtMnuLocate.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View v)
				{	rlMenu.setVisibility(View.GONE);
					Device dev = (Device)txtMnuLocate.getTag();
					pingPSLDevice(dev);
				}
			});
			
			topBarOneDevice = v.findViewById(R.id.rlOneDevice);
			topBarDevices = v.findViewById(R.id.rlDevices);
			View topBar = v.findViewById(R.id.rlTopBar);
			View btnDate = v.findViewById(R.id.btnDate);
			llGeoFenceName = v.findViewById(R.id.llGeoFenceName);
			txtGeoFenceName = (TextView)v.findViewById(R.id.txtGeoFenceName);
			txtLastSeen = (TextView)v.findViewById(R.id.txtLastSeen);
			txtBatteryStatus = (TextView)v.findViewById(R.id.txtBatterystatus);
			
			//desactivate top bar by default
			topBarDevices.setOnClickListener(null);
			topBarOneDevice.setOnClickListener(null);
			topBar.setClickable(true);
			topBar.setOnClickListener(null);
			btnArm = v.findViewById(R.id.btnArm);
			
			//trip
			llTrips = v.findViewById(R.id.llTrips);
			txtTrip = (TextView)v.findViewById(R.id.txtTrip);
			// Opens the trip list dialog, which needs histoTrackTrips to have been filled by a
			// history or heatmap fetch.
			llTrips.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View v)
				{	displayTripsDialog();
				}
			});
			
			//live tracking
			llLiveTracking = v.findViewById(R.id.llLiveTracking);
			ivLiveTracking = (ImageView)v.findViewById(R.id.ivLiveTracking);
			refreshView = v.findViewById(R.id.ivRefresh);
			// A tap fetches once from the server and draws as soon as the reply arrives. The
			// view's tag doubles as the auto refresh marker: startAutoRefreshLocation sets it to
			// the fragment and stopAutoRefreshLocation clears it.
			refreshView.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View v)
				{	refreshLocation(null, true, true);
				}
			});
			// A long press toggles the 10 second auto refresh loop, using the tag as the current
			// state.
			refreshView.setOnLongClickListener(new View.OnLongClickListener()
			{	@Override
				public boolean onLongClick(View v)
				{	if (refreshView.getTag() == null)
						startAutoRefreshLocation();
					else
						stopAutoRefreshLocation();
					return(true);
				}
			});
			
			SupportMapFragment mapFrag = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
			// map and mapView are checked together before any mode draws. When either is null, the
			// modes leave rlContent invisible and return early.
			map = ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map)).getMap();
			mapView = ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map)).getView();
			// Without an initial device, clearMap runs and only the plain top bar stays visible;
			// the date, fence and save controls are hidden.
			final Device dev = getInitialDevice();
			if (dev == null)
			{	clearMap();
				v.findViewById(R.id.rlDevices).setVisibility(View.GONE);
				v.findViewById(R.id.rlOneDevice).setVisibility(View.GONE);
				v.findViewById(R.id.rlTopBar).setVisibility(View.VISIBLE);
				v.findViewById(R.id.txtNoDevices).setVisibility(View.GONE);
				v.findViewById(R.id.txtFenceLocation).setVisibility(View.GONE);
				v.findViewById(R.id.txtFenceRadius).setVisibility(View.GONE);
				txtRightCommand.setVisibility(View.GONE);
				v.findViewById(R.id.btnDate).setVisibility(View.GONE); 
			}
			else
			{	if ((map != null) && (mapView != null))
				{	map.getUiSettings().setMapToolbarEnabled(false);
					map.getUiSettings().setZoomControlsEnabled(false);
					// The history tab takes priority over the device type. Otherwise the SOS or
					// PSL flag is raised before setTrackNow, which decides from these flags
					// whether to replace the manual refresh controls.
					if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HISTOTRACK))
						setHistoTrack(-1);
					else
					{	if (dev != null)
						{	if (dev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.SOS)
								sosDeviceMode = true;
							else if (dev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.PSL)
								pslDeviceMode = true;
						}
						setTrackNow(dev);
	
					}
				}
			}
			
			// One date button serves both date-based tabs. On any other tab the tap does nothing.
			btnDate.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View v)
				{	if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HISTOTRACK))
					{	displayHistoTrackDatePicker();
					}
					else if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HEATMAP))
					{	displayHeatmapDatePicker();
					}
				}
			});
			
			// Same arm/disarm toggle as the menu entry; the button's tag is set next to the menu
			// entry's whenever a VLT device is shown.
			btnArm.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View v)
				{	Device dev = (Device)v.getTag();
					//update views
					if (dev.getLastArmedStatus() == 0)
						armDevice(dev);
					else
						disArmDevice(dev);
				}
			});
			
			//map view
			final View llMapView = v.findViewById(R.id.llMapView);
			// The tag holds the map type now shown, "map" or "sat", while the label names the type
			// the next tap switches to.
			llMapView.setTag("map");
			llMapView.setOnClickListener(new View.OnClickListener()
			{	@Override
				public void onClick(View v)
				{	if (mapView != null)
					{	TextView txtMapView = (TextView)v.findViewById(R.id.txtMapView);
						if (((String)llMapView.getTag()).compareTo("map") == 0)
						{	llMapView.setTag("sat");
							txtMapView.setText(R.string.generic_map);
							map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						}
						else
						{	llMapView.setTag("map");
							txtMapView.setText(R.string.generic_satellite);
							map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Turning auto refresh off lets the loop thread end on its next half-second check and clears
	 * the keep-screen-on flag.
	 */
	@Override
	protected void onFragmentHidden()
	{	//stop the map from refreshing
		refreshView.setTag(null);
		((ImageView)refreshView).setImageResource(R.drawable.selector_refresh);
		stopAutoRefreshLocation();
	}
	
	/**
	 * Same teardown as hiding: queued funnel workers are cleared and the refresh loop is told to
	 * stop.
	 */
	@Override
	protected void onFragmentEnd()
	{	//stop the map from refreshing
		refreshView.setTag(null);
		((ImageView)refreshView).setImageResource(R.drawable.selector_refresh);
		stopAutoRefreshLocation();
	}
	
	@Override
	protected void onFragmentVisible()
	{	
	}

	/**
	 * Hiding the fragment stopped auto refresh, so an SOS screen gets its controls and its forced
	 * refresh back on return.
	 */
	@Override
	public void onBack()
	{	if (sosDeviceMode)
		{	//reactivate refresh on
			setupForSOSDevice();
			setupAutoRefreshForSOSDevice();
		}
	}
	
	@Override
	protected void onInitializeListeners(Activity parentActivity)
	{	//
	}
			
	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{	//
	}

	/**
	 * Stops auto refresh, forgets cached trips, then rebuilds the mode that matches the parent's
	 * tab. Any tab other than history, track-now or heatmap is treated as the fence editor, where
	 * a non-null param becomes currentDevice. Without a parent activity only the reset and
	 * resetMenu run.
	 */
	@Override
	public void reload(Object param)
	{	//reset
		stopAutoRefreshLocation();
		histoTrackTrips = null;
		if ((map != null) && (mapView != null))
		{	selectedDevices.clear();
			if (getParentActivityUbTrack() != null)
			{	if (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HISTOTRACK)
					setHistoTrack(-1);
				else if (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.TRACKNOW)
				{	currentDevice = null;
					setTrackNow(null);
				}
				else if (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HEATMAP)
					setHeatmap(-1);
				else
				{	if (param != null)
						currentDevice = (Device)param;
					setForfence(currentDevice);
				}
			}
		}
		//reset menu
		resetMenu();
	}
	
	/**
	 * Hides every menu entry and the menu button, and marks the menu closed. Each mode calls this
	 * first and then shows only the entries it supports.
	 */
	private void resetMenu()
	{	txtMnuHeartBeat.setVisibility(View.GONE);
		llSeperatorHeartbeat.setVisibility(View.GONE);
		txtMnuArm.setVisibility(View.GONE);
		txtMnuLocate.setVisibility(View.GONE);
		rlMenu.setVisibility(View.GONE);
		ivMenu.setVisibility(View.GONE);
		menuShown = false;
	}
	
	@Override
	protected void onSaveState(Bundle outState)
	{	//
	}
	
	/**
	 * Switches to editing one device's geofence. The device must not be null, because its fence is
	 * read before any check. The owner gets a save command, map taps that place a new center, a
	 * draggable boundary marker that sets the radius, and a remove marker. Other users only see
	 * the stored fence.
	 */
	public void setForfence(Device device)
	{	resetMenu();
		ivFenceEnabled.setVisibility(View.VISIBLE);
		// The switch starts from the stored fence's enabled flag. From then on saveFence sends the
		// switch's tag, not the stored flag.
		if (device.getGeoFence().isEnabled())
		{	ivFenceEnabled.setImageResource(R.drawable.switchonblue);
			ivFenceEnabled.setTag(1);
		}
		else
		{	ivFenceEnabled.setImageResource(R.drawable.switchoff);
			ivFenceEnabled.setTag(0);
		}
		v.findViewById(R.id.pbLoading).setVisibility(View.GONE);
		txtRightCommand.setVisibility(View.GONE);
		topBarDevices.setOnClickListener(null);
		topBarOneDevice.setOnClickListener(null);
		topBarDevices.setClickable(false);
		topBarOneDevice.setClickable(false);
		txtTitle.setText(R.string.ubtrack_geofencing);
		llGeoFenceName.setVisibility(View.GONE);
		if (llBlockMap == null)
			llBlockMap = v.findViewById(R.id.llBlock);
		llBlockMap.setVisibility(View.GONE);
		txtMnuArm.setVisibility(View.GONE);
		btnArm.setVisibility(View.GONE);
		lastFetch = (new Date()).getTime();
		// rlContent is hidden before the map check and shown only after it passes. A missing map
		// leaves an empty screen with no map listeners installed. setForReportEntry, setHeatmap,
		// setHistoTrack and setTrackNow use the same pattern.
		rlContent.setVisibility(View.INVISIBLE);
		
		if ((v == null) || (map == null) || (mapView == null))
			return;
		rlContent.setVisibility(View.VISIBLE);

		//stop refresh if any
		stopAutoRefreshLocation();

		//set current device and clear map
		currentDevice = device;
		clearMap();

		//get last fence if any
		resetMapIfNeeded(device);

		//show 
		refreshView.setVisibility(View.GONE);//make invisible
		llLiveTracking.setVisibility(View.GONE); //show if needed
		llTrips.setVisibility(View.GONE);
		//show corresponding top bar and check if owner or not
		Profile profile = DataAccess.getInstance().getMyProfile();
		// Ownership is an equality check of the device's owner ID against the cached profile's
		// user ID. Only the owner sees the top bar with the save command.
		if ((currentDevice != null) && (profile != null) && (currentDevice.getOwnerID() == profile.getUserID()))
		{	v.findViewById(R.id.rlTopBar).setVisibility(View.VISIBLE);
			txtRightCommand.setVisibility(View.VISIBLE);
		}
		else
			v.findViewById(R.id.rlTopBar).setVisibility(View.GONE);
		v.findViewById(R.id.rlOneDevice).setVisibility(View.GONE);
		v.findViewById(R.id.rlDevices).setVisibility(View.GONE);
		v.findViewById(R.id.txtFenceLocation).setVisibility(View.VISIBLE);
		v.findViewById(R.id.txtFenceRadius).setVisibility(View.VISIBLE);
		v.findViewById(R.id.btnDate).setVisibility(View.GONE);

		//top bar 
		txtGeoFenceName.setText(R.string.fence_name);
		if (currentDevice != null)
		{	if ((currentDevice.getGeoFence().getGeoFenceName() != null) && (currentDevice.getGeoFence().getGeoFenceName().length() > 0))
				txtGeoFenceName.setText(currentDevice.getGeoFence().getGeoFenceName());
			//map
			if (currentDevice.getGeoFence().getGeoFenceRadius() != 0)
			{	fenceCenterPoint = new LatLng(currentDevice.getGeoFence().getGeoFenceLat(), currentDevice.getGeoFence().getGeoFenceLon());
				radius = currentDevice.getGeoFence().getGeoFenceRadius();
				displayFence(fenceCenterPoint);
			}
		}
		
		//set marker listeners
		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
		{	@Override
		    public void onMarkerDragStart(Marker marker)
			{	float[] result = new float[5];
				Location.distanceBetween(marker.getPosition().latitude, marker.getPosition().longitude, fenceCenterPoint.latitude, fenceCenterPoint.longitude, result);
				radius = result[0];
				circle.setRadius(radius);
				// While a drag is under way, the circle is drawn as an outline only and the remove
				// marker is hidden, so the marker is not left sitting at the old radius.
				circle.setFillColor(Color.TRANSPARENT);
				circle.setStrokeColor(Color.parseColor("#009ada"));
				if (markerRem != null)
					markerRem.setVisible(false);
			}
			@Override
			public void onMarkerDragEnd(Marker marker)
			{	//Release the marker
				float[] result = new float[5];
				Location.distanceBetween(marker.getPosition().latitude, marker.getPosition().longitude, fenceCenterPoint.latitude, fenceCenterPoint.longitude, result);
				radius = result[0];
				circle.setRadius(radius);
				// On release the fill and white outline are restored at the new radius.
				circle.setFillColor(Color.parseColor("#55009ada"));
				circle.setStrokeColor(Color.parseColor("#ffffff"));
				if (markerRem != null)
				{	//update coordinates for remove marker
					// Moves the remove marker due west of the center at the new radius. dLon in
					// radians is the radius divided by the radius of the parallel, R·cos(lat). For
					// example, 1000 m at latitude 60° gives 1000 / (6378137 · 0.5) ≈ 0.0003136 rad
					// ≈ 0.01797°.
					double dLon = radius / (earthRadius * Math.cos(Math.PI * fenceCenterPoint.latitude / 180));
					LatLng p2 = new LatLng(fenceCenterPoint.latitude, fenceCenterPoint.longitude - dLon * 180/Math.PI);
					markerRem.setPosition(p2);
					markerRem.setVisible(true);
				}
			}
			@Override
			public void onMarkerDrag(Marker marker)
			{	//Adjust the circle radius
				float[] result = new float[5];
				Location.distanceBetween(marker.getPosition().latitude, marker.getPosition().longitude, fenceCenterPoint.latitude, fenceCenterPoint.longitude, result);
				radius = result[0];
				circle.setRadius(radius);
				circle.setFillColor(Color.TRANSPARENT);
				circle.setStrokeColor(Color.parseColor("#009ada"));
			}
		});
		// Only the owner can move the fence with a map tap. The map is wiped and the fence redrawn
		// around the tapped point at the current radius. fenceRemoved is cleared, so a later save
		// creates or updates instead of deleting.
		if ((currentDevice != null) && (currentDevice.getOwnerID() == profile.getUserID()))
		{	map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
			{	@Override
				public void onMapClick(LatLng p)
				{	fenceRemoved = false;
					//reset map
					map.clear();
					//launch animation
					fenceCenterPoint = p;
					displayFence(p);
				}
			});
		}
		else
			map.setOnMapClickListener(null);
		// Marker titles identify each marker's role. "rem" removes the fence from the editor:
		// clearMap drops center and radius, and fenceRemoved marks it for deletion on save.
		// "bound" is consumed so the resize handle opens no info window. Any other marker returns
		// false and keeps the map's default click behaviour.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
		{	@Override
			public boolean onMarkerClick(Marker marker)
			{	boolean consumed = true;
				if ((marker.getTitle() != null) && (marker.getTitle().compareTo("rem") == 0))
				{	fenceRemoved = true;
					clearMap();
				}
				else if ((marker.getTitle() != null) && (marker.getTitle().compareTo("bound") == 0))
					;
				else
					consumed = false;
				return(consumed);
			}
		});
	}
	
	/**
	 * Moves the camera only when the device has no stored fence (radius 0): to zoom 12 over the
	 * device's last location, or else over the phone's last network fix. A position of exactly 0,0
	 * counts as unknown and leaves the camera alone. A missing location permission or any other
	 * failure is caught and ignored.
	 */
	private void resetMapIfNeeded(Device device)
	{	if (device.getGeoFence().getGeoFenceRadius() == 0)
		{	//show map at current location or last location
			double lat = 0;
			double lon = 0;
			if (device.hasLastLocation())
			{	lat = device.getLastLat();
				lon = device.getLastLon();
			}
			else if (getContext() != null)
			{	LocationManager systemService = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
				try
				{	Location loc = systemService.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (loc != null)
					{	lat = loc.getLatitude();
						lon = loc.getLongitude();
					}
				}
				catch (SecurityException exception)
				{	exception.toString();
				}
				catch (Exception e)
				{	//to prevent some rare crashes
				}
			}
			if ((lat != 0) || (lon != 0))
			{	//navigate to this location
				CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(12).build();
				map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}
	
	/**
	 * Asks the owner for a fence name, prefilled and fully selected with val. Done stores the
	 * trimmed text in fenceName and redraws the fence, so the center marker's title shows it.
	 * Cancel and the keyboard's editor action close the dialog without storing anything.
	 */
	private void displayFenceNameDialog(String val)
	{	if (getContext() != null)
		{	View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input, null);
		
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder = builder.setView(view).setCancelable(true);
			TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
			final EditText edtInput = (EditText)view.findViewById(R.id.edtInput);
			edtInput.setInputType(InputType.TYPE_CLASS_TEXT);
			edtInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{	@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{	Configuration.hideSoftKeyboard(edtInput);
					String strValue = edtInput.getText().toString().trim();
					dialogUpdateField.cancel();
					return false;
				}
			});
			txtTitle.setText(R.string.fence_updatename);
			if (val != null)
			{	edtInput.setText(val);
				edtInput.selectAll();
			}
			// The soft keyboard is raised straight away, so the prefilled, selected name can be
			// typed over.
			Configuration.showSoftKeyboard(Configuration.getAppContext(), edtInput);
			builder = builder.setPositiveButton(R.string.generic_done, new DialogInterface.OnClickListener() 
			{	@Override
				public void onClick(DialogInterface dialog, int which)
				{	Configuration.hideSoftKeyboard(edtInput);
					fenceName = edtInput.getText().toString().trim();
					//update map
					map.clear();
					// Redrawing from scratch is how the new name reaches the center marker's
					// title. The map is cleared first so the old markers and circle do not stay
					// underneath.
					displayFence(fenceCenterPoint);
					//dismiss dialog
					dialog.cancel();
				}
			});
			builder = builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener()
			{	@Override
				public void onClick(DialogInterface dialog, int id)
				{	Configuration.hideSoftKeyboard(edtInput);
					dialog.cancel();
				}
			});
			dialogUpdateField = builder.create();
			dialogUpdateField.setCancelable(true);
			// Every way of closing this dialog ends in cancel, including Done, Cancel, the editor
			// action and an outside touch. This listener is therefore the one place where the
			// reference is dropped.
			dialogUpdateField.setOnCancelListener(new DialogInterface.OnCancelListener()
			{	@Override
				public void onCancel(DialogInterface dialog)
				{	dialogUpdateField = null;
				}
			});
			dialogUpdateField.setCanceledOnTouchOutside(true);
			dialogUpdateField.show();
		}
	}
	
	/**
	 * Draws the fence around center at the current radius. It adds a center marker titled with the
	 * fence name and, for the owner, a draggable resize marker due east and a remove marker due
	 * west at radius distance. It then fits the camera on those three points with 70 dp padding
	 * and adds the filled circle. The east/west offset uses the same dLon = radius / (R·cos(lat))
	 * conversion as the drag handler.
	 */
	private void displayFence(LatLng center)
	{	double dLon = radius / (earthRadius * Math.cos(Math.PI * center.latitude / 180));
        LatLng p1 = new LatLng(center.latitude, center.longitude + dLon * 180/Math.PI);
    	LatLng p2 = new LatLng(center.latitude, center.longitude - dLon * 180/Math.PI);

    	MarkerOptions markerOptions = new MarkerOptions().position(center).icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer));
    	if ((currentDevice != null) && ((currentDevice.getGeoFence().getGeoFenceName() != null)) && (currentDevice.getGeoFence().getGeoFenceName().length() > 0))
    		markerOptions.title(currentDevice.getGeoFence().getGeoFenceName());
    	// A name typed in the rename dialog overrides the stored name as the center marker's
    	// title.
    	if (fenceName != null)
    		markerOptions.title(fenceName);
    	Marker markerCenter = map.addMarker(markerOptions);
    	
    	Profile profile = DataAccess.getInstance().getMyProfile();
    	// The center marker's info window opens for the owner even when the fence has no name, and
    	// for other users only when a name is stored.
    	if (((currentDevice != null) && (currentDevice.getOwnerID() == profile.getUserID())) || ((currentDevice.getGeoFence().getGeoFenceName() != null) && (currentDevice.getGeoFence().getGeoFenceName().length() > 0)))
    		markerCenter.showInfoWindow();
    	// The fence center is added without a snippet. Tapping the info window of such a marker
    	// opens the rename dialog, prefilled with the stored name or an empty string.
    	if ((currentDevice != null) && (currentDevice.getOwnerID() == profile.getUserID()))
    	{	map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
    		{	@Override
    			public void onInfoWindowClick(Marker marker)
	    		{	if (marker.getSnippet() == null)
	    			{	String name = "";
	    				if (currentDevice.getGeoFence().getGeoFenceName() != null)
	    					name = currentDevice.getGeoFence().getGeoFenceName();
	    				displayFenceNameDialog(name);
	    			}
	    		}
	    	});
    	}
    	else
    		map.setOnInfoWindowClickListener(null);
    	
    	//create markers
    	if ((currentDevice != null) && (profile != null) && (profile.getUserID() == currentDevice.getOwnerID()))
    	{	MarkerOptions boundaryMarker = new MarkerOptions().position(p1).icon(BitmapDescriptorFactory.fromResource(R.drawable.markerresize1));
	        MarkerOptions removeMarker = new MarkerOptions().position(p2).icon(BitmapDescriptorFactory.fromResource(R.drawable.removeblue));
	        
	        Marker markerBoundary = map.addMarker(boundaryMarker);
	        markerBoundary.setDraggable(true);
	        // These titles are the keys the marker click listener in setForfence matches on.
	        // markerRem is kept so the drag listener can hide the remove marker and move it.
	        markerBoundary.setTitle("bound");
	        markerRem = map.addMarker(removeMarker);
	        markerRem.setTitle("rem");
    	}

		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		boundsBuilder.include(new LatLng(center.latitude, center.longitude));
		boundsBuilder.include(new LatLng(p1.latitude, p1.longitude));
		boundsBuilder.include(new LatLng(p2.latitude, p2.longitude));
		LatLngBounds bounds = boundsBuilder.build();
		// 70 dp converted to pixels for the screen's density, so the fence keeps the same margin
		// on every display.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);

		map.animateCamera(cameraUpdate);
		
    	//create circle
        circle = map.addCircle(new CircleOptions()
            .center(center)
            .radius(radius)
            .strokeColor(Color.parseColor("#ffffff"))
            .fillColor(Color.parseColor("#55009ada"))
            .strokeWidth(4));
	}

	/**
	 * Picks the server call from the editor state. A fence ID of -1 means none is stored, so a
	 * placed fence that was not removed is created. With a stored fence, removal deletes it and
	 * anything else updates it with the current center, radius and switch state. With no stored
	 * fence and nothing placed, the tap does nothing.
	 */
	private void saveFence()
	{	if (currentDevice.getGeoFence().getGeoFenceID() == -1L)
		{	//create fence on server
			// fenceRemoved can be set here without a stored fence, when the owner placed a fence
			// and tapped its remove marker. That case sends nothing.
			if ((!fenceRemoved) && (fenceCenterPoint != null))
			{	GeoFence fence = new GeoFence();
				fence.setGeoFenceID(-1L);
				fence.setDeviceID(currentDevice.getId());
				if ((Integer)ivFenceEnabled.getTag() == 1)
					fence.setEnabled(true);
				else
					fence.setEnabled(false);
				fence.setGeoFenceLat(fenceCenterPoint.latitude);
				fence.setGeoFenceLon(fenceCenterPoint.longitude);
				fence.setGeoFenceName(fenceName);
				fence.setGeoFenceRadius(radius);
				fence.setPriority(1);
				fence.setType(1);
				createGeoFence(fence);
			}
		}
		else if (fenceRemoved)
		{	//delete fence on server
			deleteGeoFence(currentDevice.getGeoFence());
		}
		else
		{	//update fence on server
			GeoFence fence = new GeoFence();
			fence.setGeoFenceID(currentDevice.getGeoFence().getGeoFenceID());
			fence.setDeviceID(currentDevice.getId());
			if ((Integer)ivFenceEnabled.getTag() == 1)
				fence.setEnabled(true);
			else
				fence.setEnabled(false);
			fence.setGeoFenceLat(fenceCenterPoint.latitude);
			fence.setGeoFenceLon(fenceCenterPoint.longitude);
			String name = currentDevice.getGeoFence().getGeoFenceName();
			// The stored name is kept unless a non-blank name was typed during this edit.
			if ((fenceName != null) && (fenceName.trim().length() > 0))
				name = fenceName;
			fence.setGeoFenceName(name);
			fence.setGeoFenceRadius(radius);
			fence.setPriority(1);
			fence.setType(1);
			updateGeoFence(fence);
		}
	}
	
	/**
	 * Runs the create call on a new thread and handles the reply on the UI thread. A success must
	 * carry the new fence ID as a Long; that ID is stored on the fence, the fence is added to the
	 * device and made its selected fence, and the screen goes back with refresh.
	 */
	private void createGeoFence(final GeoFence fence)
	{	final ProgressDialog pDialog = showProgressDialog();
		new Thread(new Runnable()
		{	@Override
			public void run()
			{	//show error if failed
				UbWallResult result = DataAccess.getInstance().createDeviceFence(fence.getDeviceID(), fence.getGeoFenceName(), fence.isEnabled(), fence.getPriority(), fence.getType(), fence.getJSONObjectStructure());
				handler.post(new Runnable()
				{	@Override
					public void run()
					{	//dismiss progress dialog
						if (pDialog != null)
							pDialog.dismiss();
						
						// A success whose data is not a Long is reported as a generic error, and
						// nothing is stored in memory.
						if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
						{	if ((result.getData() != null) && (result.getData() instanceof Long))
							{	long id = ((Long)result.getData()).longValue();
								//store fence in memory
								fence.setGeoFenceID(id);
								currentDevice.addGeoFence(fence);
								currentDevice.setSelectedGeoFenceID(id);
								goBack(true);
							}
							else
								displayErrorMessage(R.string.err_generic);
						}
						else
							displayErrorMessage(result);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Same shape as createGeoFence, but a success must carry an Integer before the device's
	 * in-memory fence is replaced and the screen goes back.
	 */
	private void updateGeoFence(final GeoFence fence)
	{	final ProgressDialog pDialog = showProgressDialog();
		new Thread(new Runnable()
		{	@Override
			public void run()
			{	//show error if failed
				UbWallResult result = DataAccess.getInstance().updateDeviceFence(fence.getDeviceID(), fence.getGeoFenceID(), fence.getGeoFenceName(), fence.isEnabled(), fence.getPriority(), fence.getType(), fence.getJSONObjectStructure());
				handler.post(new Runnable()
				{	@Override
					public void run()
					{	//dismiss progress dialog
						if (pDialog != null)
							pDialog.dismiss();
						
						// A success whose data is not an Integer leaves the device's copy
						// unchanged and shows the generic error.
						if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
						{	if ((result.getData() != null) && (result.getData() instanceof Integer))
							{	//store fence in memory
								currentDevice.updateGeoFence(fence);
								goBack(true);
							}
							else
								displayErrorMessage(R.string.err_generic);
						}
						else
							displayErrorMessage(result);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Same shape as the other fence calls: a success carrying an Integer removes the fence from
	 * the device in memory and goes back with refresh.
	 */
	private void deleteGeoFence(final GeoFence fence)
	{	final ProgressDialog pDialog = showProgressDialog();
		new Thread(new Runnable()
		{	@Override
			public void run()
			{	//show error if failed
				UbWallResult result = DataAccess.getInstance().deleteDeviceFence(fence.getDeviceID(), fence.getGeoFenceID());
				handler.post(new Runnable()
				{	@Override
					public void run()
					{	//dismiss progress dialog
						if (pDialog != null)
							pDialog.dismiss();
						
						// Any other outcome leaves the fence on the device in memory and keeps the
						// editor open.
						if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
						{	if ((result.getData() != null) && (result.getData() instanceof Integer))
							{	//remove fence from memory
								currentDevice.removeGeoFence(fence);
								goBack(true);
							}
							else
								displayErrorMessage(R.string.err_generic);
						}
						else
							displayErrorMessage(result);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Flips the switch from its current Integer tag: 1 becomes 0 with the off icon, and any other
	 * value becomes 1 with the on icon. Only the view changes here; the new state reaches the
	 * server on save.
	 */
	private void fenceDisableEnableClick(int state)
	{	if (state == 1)
		{	ivFenceEnabled.setImageResource(R.drawable.switchoff);
			ivFenceEnabled.setTag(0);
		}
		else
		{	ivFenceEnabled.setImageResource(R.drawable.switchonblue);
			ivFenceEnabled.setTag(1);
		}
	}
	
	/**
	 * Shows where one alert happened. The top bar is filled from the entry and every map listener
	 * and info-window adapter is removed. Once the map view has been laid out again, a single
	 * marker is placed at the entry's position and the camera moves there at zoom 17.
	 */
	public void setForReportEntry(final ReportEntry entry)
	{	//setup map for report entry
		ivFenceEnabled.setVisibility(View.GONE);
		resetMenu();
		
		v.findViewById(R.id.pbLoading).setVisibility(View.GONE);
		
		//desactivate top bar
		topBarDevices.setOnClickListener(null);
		topBarOneDevice.setOnClickListener(null);
		topBarDevices.setClickable(false);
		topBarOneDevice.setClickable(false);
		v.findViewById(R.id.ivBattery).setVisibility(View.VISIBLE);
		
		txtTitle.setText(R.string.alerts_title);
		llGeoFenceName.setVisibility(View.INVISIBLE);
		if (btnPing == null)
			btnPing = v.findViewById(R.id.btnPing);
		txtMnuArm.setVisibility(View.GONE);
		txtMnuLocate.setVisibility(View.GONE);
		btnPing.setVisibility(View.INVISIBLE);
		btnArm.setVisibility(View.INVISIBLE);

		lastFetch = (new Date()).getTime();
		rlContent.setVisibility(View.INVISIBLE);
		
		// The edit and refresh controls are hidden before the map check, so they stay hidden even
		// when the map is missing.
		if ((v == null) || (map == null) || (mapView == null))
			return;
		rlContent.setVisibility(View.VISIBLE);

		//stop refresh if any
		stopAutoRefreshLocation();

		//clear map
		clearMap();

		//show 
		refreshView.setVisibility(View.GONE);//make invisible
		llLiveTracking.setVisibility(View.GONE); //show if needed
		llTrips.setVisibility(View.GONE);
		//show corresponding top bar
		v.findViewById(R.id.rlDevices).setVisibility(View.GONE);
		v.findViewById(R.id.rlOneDevice).setVisibility(View.GONE);
		v.findViewById(R.id.rlTopBar).setVisibility(View.VISIBLE);
		v.findViewById(R.id.txtNoDevices).setVisibility(View.GONE);
		v.findViewById(R.id.txtFenceLocation).setVisibility(View.GONE);
		v.findViewById(R.id.txtFenceRadius).setVisibility(View.GONE);
		txtRightCommand.setVisibility(View.GONE);
		v.findViewById(R.id.btnDate).setVisibility(View.GONE);

		//layout top bar if needed
		showReportEntryTopBar(entry);
		
		//stop flow
		fenceCenterPoint = null;
		fenceName = null;
		radius = 1000;
		circle = null;

		map.setOnMarkerClickListener(null);
		map.setOnMarkerDragListener(null);
		map.setOnMapClickListener(null);
		map.setInfoWindowAdapter(null);
		
		// Hiding and then showing the map view forces a new layout pass, which fires the one-shot
		// listener. The listener removes itself first, using the older method name before API 16,
		// so later layouts do not add the marker again.
		mapView.setVisibility(View.GONE);
		if (mapView.getViewTreeObserver().isAlive())
		{	mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{	@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout()
				{	if (Build.VERSION.SDK_INT < 16)
						mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					else
						mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					//navigate to location
					LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
					MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(entry.getLat(), entry.getLon())).icon(BitmapDescriptorFactory.fromResource(R.drawable.markerlocationblue));
					map.addMarker(markerOptions);
					boundsBuilder.include(new LatLng(entry.getLat(), entry.getLon()));
					CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(entry.getLat(), entry.getLon())).zoom(17).build();
					map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			});	
			mapView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fills the single-device bar from the alert entry rather than from a Device. The entry's
	 * message goes in the last-seen line and its server timestamp in the date. The device
	 * thumbnail is loaded asynchronously onto a white placeholder.
	 */
	private void showReportEntryTopBar(final ReportEntry entry)
	{	v.findViewById(R.id.rlOneDevice).setVisibility(View.VISIBLE);
		v.findViewById(R.id.rlTopBar).setVisibility(View.GONE);
		
		//set date
		TextView txtDate = (TextView)v.findViewById(R.id.txtDate);
		txtDate.setText(Configuration.getDate(entry.getServerTimestamp()) + " @ " + Configuration.getHistoTime(entry.getServerTimestamp()));
		v.findViewById(R.id.btnDate).setVisibility(View.VISIBLE);
		// The empty selector makes the date button look like a plain label. Its tap only acts on
		// the history and heatmap tabs.
		v.findViewById(R.id.btnDate).setBackgroundResource(R.drawable.selector_empty);
		//set name
		TextView txtDeviceName = (TextView)v.findViewById(R.id.txtDeviceName);
		txtDeviceName.setText(entry.getDeviceName());
		//set last seen
		TextView txtLastSeen = (TextView)v.findViewById(R.id.txtLastSeen);
		txtLastSeen.setText(entry.getMSG());
		final ImageView ivDevice = (ImageView)v.findViewById(R.id.ivDevice);
		ivDevice.setVisibility(View.VISIBLE);
		ivDevice.setImageBitmap(null);
		ivDevice.setBackgroundResource(R.drawable.color_white);
		DataAccess.getInstance().getImage(ivDevice, entry.getDevicePicture(), null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher()
		{	@Override
			public void onBitmapReady(View v, Bitmap b)
			{	((ImageView)v).setImageBitmap(b);
			}
		});
	}

	/**
	 * Shows location points for one device and day, one trip at a time. A d of -1 means the
	 * parent's selected date is used. If that is also -1, the fetch is made without a date. The
	 * reply is ignored when the heatmap tab is no longer selected.
	 */
	public void setHeatmap(long d)
	{	ivFenceEnabled.setVisibility(View.GONE);
		if (llBlockMap == null)
			llBlockMap = v.findViewById(R.id.llBlock);
		if (btnPing == null)
			btnPing = v.findViewById(R.id.btnPing);
		btnPing.setVisibility(View.GONE);
		llBlockMap.setVisibility(View.GONE);
		
		resetMenu();
		// currentDevice is taken from getInitialDevice here. The trip labels and the last-seen
		// update in the reply read it.
		if ((d == -1) && (getParentActivityUbTrack() != null))
		{	currentDevice = getInitialDevice();
			d = getParentActivityUbTrack().getSelectedDate();
			if (d != -1)
			{	TextView txtDate = (TextView)v.findViewById(R.id.txtDate);
				txtDate.setText(Configuration.getDate(d));
			}
		}
		final long date = d;
		txtRightCommand.setVisibility(View.GONE);
		topBarDevices.setOnClickListener(null);
		topBarOneDevice.setOnClickListener(null);
		topBarDevices.setClickable(false);
		topBarOneDevice.setClickable(false);
		txtTitle.setText(R.string.footer_heatmap);
		llGeoFenceName.setVisibility(View.INVISIBLE);
		txtMnuArm.setVisibility(View.GONE);
		btnArm.setVisibility(View.INVISIBLE);
		
		// The device to fetch is settled before the map check: the parent's initial device, or,
		// without a parent, the first selected device or null.
		final Device dev;
		if (getParentActivityUbTrack() != null)
		{	dev = getParentActivityUbTrack().getInitialDevice();
			showOneDeviceTopBar(dev, false, -1);
		}
		else
		{	if (selectedDevices.size() > 0)
				showOneDeviceTopBar(selectedDevices.get(0), false, -1);
			else
			{	v.findViewById(R.id.rlDevices).setVisibility(View.GONE);
				v.findViewById(R.id.rlOneDevice).setVisibility(View.GONE);
				v.findViewById(R.id.rlTopBar).setVisibility(View.VISIBLE);
				v.findViewById(R.id.txtNoDevices).setVisibility(View.GONE);
				v.findViewById(R.id.txtFenceLocation).setVisibility(View.GONE);
				v.findViewById(R.id.txtFenceRadius).setVisibility(View.GONE);
				v.findViewById(R.id.btnDate).setVisibility(View.GONE); 
			}
			if (selectedDevices.size() > 0)
				dev = selectedDevices.get(0);
			else
				dev = null;
		}
		
		rlContent.setVisibility(View.INVISIBLE);
		
		if ((v == null) || (map == null) || (mapView == null))
			return;
		rlContent.setVisibility(View.VISIBLE);

		//stop refresh if any
		stopAutoRefreshLocation();
		
		//stop flow
		fenceCenterPoint = null;
		fenceName = null;
		radius = 1000;
		circle = null;
		
		map.setInfoWindowAdapter(new HeatmapInfoWindowAdapter());
		map.setOnMarkerClickListener(null);
		map.setOnMarkerDragListener(null);
		map.setOnMapClickListener(null);
		
		refreshView.setVisibility(View.GONE);
		llLiveTracking.setVisibility(View.GONE);
		llTrips.setVisibility(View.GONE);
		clearMap();

		//fetch heatmap from web service
		v.findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
		v.findViewById(R.id.ivBattery).setVisibility(View.GONE);
		txtBatteryStatus.setText("");
		txtLastSeen.setText("");
		// The reply is either a Device, meaning there is no heatmap for the day, which only
		// refreshes the top bar and shows a toast, or a list of trips.
		funnel.addWorker(new Worker(new Worker.IThreadFunction()
		{	@Override
			public Object doWork()
			{	//code to run in background thread
				UbWallResult res;
				// A date of -1 calls the dateless overload.
				if (date == -1)
					res = DataAccess.getInstance().getHeatmapForDevice(dev);
				else
					res = DataAccess.getInstance().getHeatmapForDevice(dev, date);
				final UbWallResult result = res;
				handler.post(new Runnable()
				{	@Override
					public void run()
					{	if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HEATMAP))
						{	v.findViewById(R.id.btnDate).setVisibility(View.VISIBLE);
							v.findViewById(R.id.pbLoading).setVisibility(View.GONE);
							clearMap();
							
							// Toggling the map view's visibility forces the layout pass that fires
							// the one-shot listener registered below.
							mapView.setVisibility(View.GONE);
							mapView.setVisibility(View.VISIBLE);
							if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
							{	if (result.getData() != null)
								{	lastFetch = (new Date()).getTime();
									if (mapView.getViewTreeObserver().isAlive())
			    					{	mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			    						{	@SuppressLint("NewApi")
											@Override
			    							public void onGlobalLayout()
			    							{	if (Build.VERSION.SDK_INT < 16)
			    									mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    								else
			    									mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    								// A Device reply means no points were found for the
			    								// day. It still refreshes the top bar with that
			    								// device and date.
			    								if (result.getData() instanceof Device)
			    								{	Device device = (Device)result.getData();
			    									showOneDeviceTopBar(device, true, date);
			    									txtBatteryStatus.setText("");
			    									if (getContext() != null)
				    									Toast.makeText(getContext(), getResources().getString(R.string.map_noheatmap), Toast.LENGTH_SHORT).show();
			    								}
			    								else if (result.getData() instanceof ArrayList)
			    								{	//list should be displayed
			    									// The last trip is the default. The parent's stored
			    									// index is used only when it is set and within
			    									// range. With 5 trips and a stored index of 2,
			    									// tripIndex is 2 and "3" is shown. With a stored
			    									// index of 7, the last trip, "5", is shown.
			    									histoTrackTrips = (ArrayList<Trip>)result.getData();
			    									int tripIndex = histoTrackTrips.size() - 1;
			    									if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTripIndex() != -1) && (tripIndex >= getParentActivityUbTrack().getSelectedTripIndex()))
			    										tripIndex =  getParentActivityUbTrack().getSelectedTripIndex();
			    									if ((histoTrackTrips.size() > 0) && (histoTrackTrips.get(tripIndex) != null) && (histoTrackTrips.get(tripIndex).getLocations() != null))
			    									{	//update list view, update last seen
			    										// The device's last-seen time moves only when the
			    										// newest trip is shown, and only forward, to the
			    										// server timestamp of that trip's last point.
			    										if (tripIndex == histoTrackTrips.size() - 1)
			    										{	//we are only updating for last trip
			    											Trip lastTrip = histoTrackTrips.get(tripIndex);
			    											if ((lastTrip.getLocations() != null) && (lastTrip.getLocations().size() > 0))
			    											{	long lastSeen = lastTrip.getLocations().get(lastTrip.getLocations().size() - 1).getServerTimeStamp();
			    												if (currentDevice.getLastSeenTimestamp() < lastSeen)
			    													currentDevice.setLastSeenTimestamp(lastSeen);	
			    											}
			    										}
			    										llTrips.setTag(histoTrackTrips.get(tripIndex));

		    											int index = tripIndex + 1;
		    											// Non-VLT devices label each entry with the locate
		    											// string, and VLT devices with the trip string. The
		    											// number is the 1-based trip index.
		    											String prefix = strLocate;
		    											if (currentDevice.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.VLT)
		    												prefix = strTrip;
			    										txtTrip.setText(Configuration.getLocalizedNumberedString(prefix, index));
										    			
			    										displayHeatmapTrack(date, currentDevice, histoTrackTrips.get(tripIndex).getLocations());
			    										txtLastSeen.setText(Configuration.getLocalizedNumberedString(prefix, index) + " (" + histoTrackTrips.get(tripIndex).getStartTimeString() + " - " + histoTrackTrips.get(tripIndex).getEndTimeString() + ")");
				    				    				txtBatteryStatus.setText("");
			    									}
			    									else if (getContext() != null)
		    											Toast.makeText(getContext(), getResources().getString(R.string.map_nohisto), Toast.LENGTH_SHORT).show();
			    								}
			    								else if (getContext() != null)
		    										Toast.makeText(getContext(), getResources().getString(R.string.map_nohisto), Toast.LENGTH_SHORT).show();
			    							}
			    						});
			    					}
									
								}
								else if (getContext() != null)
	    							Toast.makeText(getContext(), getResources().getString(R.string.map_nohisto), Toast.LENGTH_SHORT).show();
							}
							else if (result.getCode() == UbWallResult.UBWALLCODE.NOSELECTEDDEVICE)
								v.findViewById(R.id.txtNoDevices).setVisibility(View.VISIBLE);
							else
								displayErrorMessage(result);
						}
					}
				});
				return(null);
			}
		}));
	}
	
	/**
	 * Redraws the heatmap for a trip picked from the list without fetching again. The trip's index
	 * is stored in the parent, so a later reload starts on the same trip.
	 */
	private void setHeatmapTrip(Trip trip)
	{	if (getParentActivityUbTrack() != null)
		{	getParentActivityUbTrack().setSelectedTripIndex(trip.getIndex());
			currentDevice = getInitialDevice();
		}

		//redisplay location for selected track after clearing map
		clearMap();
		llTrips.setTag(trip);
		
		String prefix = strLocate;
		if (currentDevice.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.VLT)
			prefix = strTrip;
		txtTrip.setText(Configuration.getLocalizedNumberedString(prefix, trip.getIndex() + 1));
		displayHeatmapTrack(currentDevice, trip.getLocations());
		txtLastSeen.setText(Configuration.getLocalizedNumberedString(prefix, trip.getIndex() + 1) + " (" + trip.getStartTimeString() + " - " + trip.getEndTimeString() + ")");
		txtBatteryStatus.setText("");
	}
	
	/**
	 * Updates the top bar with the fetched date and draws the points, both only while the heatmap
	 * tab is selected.
	 */
	private void displayHeatmapTrack(long date, Device device, ArrayList<com.zenretor.android.ubwall.data.Location> locations)
	{	if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HEATMAP))
		{	//layout top bar
			showOneDeviceTopBar(device, true, date);
			displayHeatmapTrack(device, locations);
		}
	}
	
	/**
	 * Adds one marker per location. Each marker uses the location's icon and is titled with the
	 * device name plus its speed, converted from knots and rounded to a whole number. It then fits
	 * the camera on all points with 80 dp padding, or shows a toast when the list is empty.
	 */
	private void displayHeatmapTrack(Device device, ArrayList<com.zenretor.android.ubwall.data.Location> locations)
	{	if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HEATMAP))
		{	//draw locations
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			int cnt = 0;
			for (com.zenretor.android.ubwall.data.Location loc : locations)
			{	//add marker
				Bitmap b = BitmapFactory.decodeResource(getResources(), loc.getMarkerResID());
				Profile profile = DataAccess.getInstance().getMyProfile();
				String mSpeed = "";
				// A speed unit of 0 means mph, and any other value means km/h. Without a profile
				// the speed is left blank. The unit label comes from resources when a context
				// exists.
				if (profile != null)
				{	if (profile.getSpeedUnit() == 0)
					{	double speed = Configuration.convertFromKnotsToMph((float)loc.getSpeed());
						int sp = (int)Math.round(speed);
						String format = "0 Mph";
						if (getContext() != null)
							format = "0 " + getString(R.string.unit_mph);
						DecimalFormat df = new DecimalFormat(format);
						mSpeed = df.format(sp);

					}
					else
					{	double speed = Configuration.convertFromKnotsToKmh((float)loc.getSpeed());
						int sp = (int)Math.round(speed);
						String format = "0 Kmh";
						if (getContext() != null)
							format = "0 " + getString(R.string.unit_kmh);
						DecimalFormat df = new DecimalFormat(format);
						mSpeed = df.format(sp);

					}
				}
				MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(loc.getLat(), loc.getLon())).title(device.getName() + " (" + mSpeed + ")").icon(BitmapDescriptorFactory.fromBitmap(b));
				// The snippet is "date @ time|battery|charging", with charging as 1 or 0.
				// HeatmapInfoWindowAdapter splits it on "|" and relies on that order.
				int i = (loc.wasCharging() ? 1 : 0);
				markerOptions.snippet(Configuration.getDate(loc.getServerTimeStamp()) + " @ " + Configuration.getHistoTime(loc.getServerTimeStamp()) + "|" + loc.getBatteryStatus() + "|" + i);				
				map.addMarker(markerOptions);
				boundsBuilder.include(new LatLng(loc.getLat(), loc.getLon()));
				cnt ++; 
			}
			// An empty list moves no camera and keeps the trip selector hidden, because
			// LatLngBounds.Builder cannot build from no points.
			if (locations.size() > 0)
			{	llTrips.setVisibility(View.VISIBLE);
				LatLngBounds bounds = boundsBuilder.build();
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);

				map.animateCamera(cameraUpdate);
			}
			else if (getContext() != null)
				Toast.makeText(getContext(), getResources().getString(R.string.map_nohisto), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shows one day's trips for one device. A d of -1 uses the parent's selected date, and the
	 * parent's selected trip index is passed to the server call. The reply is dropped if the
	 * history tab is no longer selected. A Device reply means the day has no trips.
	 */
	public void setHistoTrack(long d)
	{	//history track
		ivFenceEnabled.setVisibility(View.GONE);
		
		resetMenu();
		// When neither the argument nor the parent gives a date, date stays -1 and the dateless
		// fetch is used.
		if ((d == -1) && (getParentActivityUbTrack() != null))
		{	d = getParentActivityUbTrack().getSelectedDate();
			if (d != -1)
			{	TextView txtDate = (TextView)v.findViewById(R.id.txtDate);
				txtDate.setText(Configuration.getDate(d));
			}
		}
		final long date = d;
		txtRightCommand.setVisibility(View.GONE);
		topBarDevices.setOnClickListener(null);
		topBarOneDevice.setOnClickListener(null);
		topBarDevices.setClickable(false);
		topBarOneDevice.setClickable(false);
		txtTitle.setText(R.string.footer_histotrack);
		llGeoFenceName.setVisibility(View.INVISIBLE);
		txtMnuArm.setVisibility(View.GONE);
		btnArm.setVisibility(View.INVISIBLE);
		
		final Device dev;
		if (getParentActivityUbTrack() != null)
		{	dev = getParentActivityUbTrack().getInitialDevice();
			showOneDeviceTopBar(dev, false, -1);
		}
		else
		{	if (selectedDevices.size() > 0)
				showOneDeviceTopBar(selectedDevices.get(0), false, -1);
			else
			{	v.findViewById(R.id.rlDevices).setVisibility(View.GONE);
				v.findViewById(R.id.rlOneDevice).setVisibility(View.GONE);
				v.findViewById(R.id.rlTopBar).setVisibility(View.VISIBLE);
				v.findViewById(R.id.txtNoDevices).setVisibility(View.GONE);
				v.findViewById(R.id.txtFenceLocation).setVisibility(View.GONE);
				v.findViewById(R.id.txtFenceRadius).setVisibility(View.GONE);
				v.findViewById(R.id.btnDate).setVisibility(View.GONE); 
			}
			if (selectedDevices.size() > 0)
				dev = selectedDevices.get(0);
			else
				dev = null;
		}
		
		rlContent.setVisibility(View.INVISIBLE);
		
		if ((v == null) || (map == null) || (mapView == null))
			return;
		rlContent.setVisibility(View.VISIBLE);

		//stop refresh if any
		stopAutoRefreshLocation();
		
		//stop flow
		fenceCenterPoint = null;
		fenceName = null;
		radius = 1000;
		circle = null;
		
		map.setInfoWindowAdapter(null);
		map.setOnMarkerClickListener(null);
		map.setOnMarkerDragListener(null);
		map.setOnMapClickListener(null);
		
		refreshView.setVisibility(View.GONE);
		llLiveTracking.setVisibility(View.GONE);
		llTrips.setVisibility(View.GONE);
		clearMap();

		//fetch history track from web service
		v.findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
		
		// -1 means no trip has been chosen; the pick in the reply then falls back to the last
		// trip.
		int tripIndex = -1;
		if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTripIndex() != -1))
			tripIndex = getParentActivityUbTrack().getSelectedTripIndex();
		final int tIndex = tripIndex;
		//desactivate battery
		v.findViewById(R.id.ivBattery).setVisibility(View.GONE);
		txtBatteryStatus.setText("");
		txtLastSeen.setText("");
		funnel.addWorker(new Worker(new Worker.IThreadFunction()
		{	@Override
			public Object doWork()
			{	//code to run in background thread
				UbWallResult res;
				// Both overloads receive the trip index; only the date argument differs.
				if (date == -1)
				{	res = DataAccess.getInstance().getHistoTrackForDevice(dev, tIndex);

				}
				else
				{	res = DataAccess.getInstance().getHistoTrackForDevice(dev, date, tIndex);

				}
				final UbWallResult result = res;
				handler.post(new Runnable()
				{	@Override
					public void run()
					{	if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HISTOTRACK))
						{	v.findViewById(R.id.btnDate).setVisibility(View.VISIBLE);
							v.findViewById(R.id.pbLoading).setVisibility(View.GONE);
							clearMap();
							
							mapView.setVisibility(View.GONE);
							mapView.setVisibility(View.VISIBLE);
							if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
							{	if (result.getData() != null)
								{	lastFetch = (new Date()).getTime();
									// The drawing waits for the map view's next layout, forced by
									// the visibility toggle above. Nothing is drawn if the tree
									// observer is no longer alive.
									if (mapView.getViewTreeObserver().isAlive())
			    					{	mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			    						{	@SuppressLint("NewApi")
											@Override
			    							public void onGlobalLayout()
			    							{	if (Build.VERSION.SDK_INT < 16)
			    									mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    								else
			    									mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    								// A Device reply refreshes the top bar for that day
			    								// and shows the no-history toast.
			    								if (result.getData() instanceof Device)
			    								{	Device device = (Device)result.getData();
			    									showOneDeviceTopBar(device, true, date);
			    									txtBatteryStatus.setText("");
			    									if (getContext() != null)
				    									Toast.makeText(getContext(), getResources().getString(R.string.map_nohisto), Toast.LENGTH_SHORT).show();
			    								}
			    								else if (result.getData() instanceof ArrayList)
			    								{	//list should be displayed
			    									histoTrackTrips = (ArrayList<Trip>)result.getData();
			    									int tripIndex = histoTrackTrips.size() - 1;
			    									// The last trip is the default, and a chosen index
			    									// is used only when it is within range. With 3 trips
			    									// and tIndex 1, the second trip is shown; with
			    									// tIndex 5, the third.
			    									if ((tIndex >= 0) && (tripIndex >= tIndex))
			    										tripIndex = tIndex;
			    									// The picked trip must carry a track with its device
			    									// set. Otherwise the no-history toast is shown and
			    									// nothing is drawn.
			    									if ((histoTrackTrips.size() > 0) && (histoTrackTrips.get(tripIndex) != null) && (histoTrackTrips.get(tripIndex).getTrack() != null) && (histoTrackTrips.get(tripIndex).getTrack().getDevice() != null))
			    									{	//update list view, update last seen
			    										Device device = histoTrackTrips.get(tripIndex).getTrack().getDevice();
			    										// Only the newest trip moves the device's last-seen
			    										// time, and only forward.
			    										if (tripIndex == histoTrackTrips.size() - 1)
			    										{	//we are only updating for last trip
			    											Trip lastTrip = histoTrackTrips.get(histoTrackTrips.size() -1);
			    											if ((lastTrip.getLocations() != null) && (lastTrip.getLocations().size() > 0))
			    											{	long lastSeen = lastTrip.getLocations().get(lastTrip.getLocations().size() - 1).getServerTimeStamp();
			    												if (device.getLastSeenTimestamp() < lastSeen)
			    													device.setLastSeenTimestamp(lastSeen);	
			    											}
			    										}
			    										llTrips.setTag(histoTrackTrips.get(tripIndex));

		    											int index = tripIndex + 1;
			    										txtTrip.setText(Configuration.getLocalizedNumberedString(strTrip, index));
					    								
					    								displayHistoTrack(date, histoTrackTrips.get(tripIndex).getTrack().getDevice(), histoTrackTrips.get(tripIndex).getTrack().getLocations(), histoTrackTrips.get(tripIndex).getTrack().getDirectionPoints());
					    								txtLastSeen.setText(Configuration.getLocalizedNumberedString(strTrip, index) + " (" + histoTrackTrips.get(tripIndex).getStartTimeString() + " - " + histoTrackTrips.get(tripIndex).getEndTimeString() + ")");
					    								// The distance text comes already formatted from the
					    								// trip: in miles when the profile's speed unit is 0,
					    								// in km otherwise or without a profile.
					    								String dist = histoTrackTrips.get(tripIndex).getDistanceKm();
					    								Profile p = DataAccess.getInstance().getMyProfile();
					    								if ((p != null) && (p.getSpeedUnit() == 0))
					    									dist = histoTrackTrips.get(tripIndex).getDistanceMiles();
					    								txtBatteryStatus.setText(getResources().getString(R.string.ubtrack_tripdistance) + " " + dist);
			    									}
			    									else if (getContext() != null)
		    											Toast.makeText(getContext(), getResources().getString(R.string.map_nohisto), Toast.LENGTH_SHORT).show();
			    								}
			    								else if (getContext() != null)
		    										Toast.makeText(getContext(), getResources().getString(R.string.map_nohisto), Toast.LENGTH_SHORT).show();
			    							}
			    						});
			    					}
									
								}
								else if (getContext() != null)
	    							Toast.makeText(getContext(), getResources().getString(R.string.map_nohisto), Toast.LENGTH_SHORT).show();
							}
							else if (result.getCode() == UbWallResult.UBWALLCODE.NOSELECTEDDEVICE)
								v.findViewById(R.id.txtNoDevices).setVisibility(View.VISIBLE);
							else
								displayErrorMessage(result);
						}
					}
				});
				return(null);
			}
		}));
	}
	
	/**
	 * Shows a trip picked from the list. A trip without its track is stored as the parent's
	 * selected index and fetched behind a progress dialog. A trip that already has its track is
	 * redrawn at once from memory.
	 */
	private void setTrip(Trip trip)
	{	txtLastSeen.setText(Configuration.getLocalizedNumberedString(strTrip, trip.getIndex() + 1) + " (" + trip.getStartTimeString() + " - " + trip.getEndTimeString() + ")");
		txtBatteryStatus.setText(getResources().getString(R.string.ubtrack_tripdistance) + " ");
		// The fetch runs on the funnel and its reply is posted back, so the map keeps the previous
		// drawing until the reply clears it.
		if (trip.getTrack() == null)
		{	if (getParentActivityUbTrack() != null)
				getParentActivityUbTrack().setSelectedTripIndex(trip.getIndex());

		    //show progress
			final ProgressDialog pDialog = showProgressDialog(R.string.ubtrack_tripinfoprogress);
			// The user cannot dismiss the dialog; only the reply closes it.
			pDialog.setCancelable(false);
			//connect to server to get distance and trip track
			funnel.addWorker(new Worker(new Worker.IThreadFunction()
			{	@Override
				public Object doWork()
				{	//code to run in background thread
					UbWallResult result = DataAccess.getInstance().getTripTrack(trip);
					handler.post(new Runnable()
					{	@Override
						public void run()
						{	pDialog.dismiss();
							//update distance or show error message
							if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
							{	clearMap();
								// The fetched trip gets currentDevice as its track's device and
								// becomes the selector's tag, so the row that opens the list
								// reflects it.
								Trip t = (Trip)result.getData();
								t.getTrack().setDevice(currentDevice);
								llTrips.setTag(t);
								// An index of -1 stands for all trips and gets the "all trips"
								// label instead of a number.
								if (t.getIndex() == -1)
									txtTrip.setText(strAllTrips);
								else
									txtTrip.setText(Configuration.getLocalizedNumberedString(strTrip, t.getIndex() + 1));

								displayTrack(t.getLocations(), t.getTrack().getDirectionPoints());
								// The distance text is read from the trip that was picked, not
								// from the fetched copy.
								String dist = trip.getDistanceKm();
			    				Profile p = DataAccess.getInstance().getMyProfile();
			    				if ((p != null) && (p.getSpeedUnit() == 0))
			    					dist = trip.getDistanceMiles();
								txtBatteryStatus.setText(getResources().getString(R.string.ubtrack_tripdistance) + " " + dist);
							}
							else
								displayErrorMessage(result);
						}
					});
					return(null);
				}
			}));
		}
		else
		{	//redisplay location for selected track after clearing map
			clearMap();
			llTrips.setTag(trip);
			txtTrip.setText(Configuration.getLocalizedNumberedString(strTrip, trip.getIndex() + 1));
			txtTrip.setText(strTrip + " " + String.valueOf(trip.getIndex() + 1));
			displayTrack(trip.getLocations(), trip.getTrack().getDirectionPoints());
			String dist = trip.getDistanceKm();
			Profile p = DataAccess.getInstance().getMyProfile();
			if ((p != null) && (p.getSpeedUnit() == 0))
				dist = trip.getDistanceMiles();
			txtBatteryStatus.setText(getResources().getString(R.string.ubtrack_tripdistance) + " " + dist);
		}
	}
	
	/**
	 * Lays out the top bar for the day and draws the track, both only while the history tab is
	 * selected.
	 */
	private void displayHistoTrack(long date, Device device, ArrayList<com.zenretor.android.ubwall.data.Location> locations, ArrayList<LatLng> directionPoints)
	{	if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HISTOTRACK))
		{	//layout top bar
			showOneDeviceTopBar(device, true, date);
			displayTrack(locations, directionPoints);
		}
	}
	
	/**
	 * Adds a marker for each location whose type is not NA. Every location, NA ones included, goes
	 * into the camera bounds. The camera is fitted with 80 dp padding and the direction points are
	 * drawn as one 10 px polyline. An empty location list shows a toast instead of moving the
	 * camera, but the polyline is still added.
	 */
	private void displayTrack(ArrayList<com.zenretor.android.ubwall.data.Location> locations, ArrayList<LatLng> directionPoints)
	{	if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HISTOTRACK))
		{	//draw locations
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			for (com.zenretor.android.ubwall.data.Location loc : locations)
			{	//add marker
				// NA locations get no marker but still widen the bounds, so the camera frames the
				// whole route.
				if (loc.getType() != com.zenretor.android.ubwall.data.Location.LOCATIONTYPE.NA)
				{	MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(loc.getLat(), loc.getLon()));
					Bitmap b = BitmapFactory.decodeResource(getResources(), loc.getMarkerResID());
					markerOptions = markerOptions.icon(BitmapDescriptorFactory.fromBitmap(b));
					map.addMarker(markerOptions);
				}
				boundsBuilder.include(new LatLng(loc.getLat(), loc.getLon()));
			}
			if (locations.size() > 0)
			{	llTrips.setVisibility(View.VISIBLE);
				LatLngBounds bounds = boundsBuilder.build();
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);

				map.animateCamera(cameraUpdate);
			}
			else if (getContext() != null)
				Toast.makeText(getContext(), getResources().getString(R.string.map_nohisto), Toast.LENGTH_SHORT).show();

			//draw polyline
			PolylineOptions rectLine = new PolylineOptions().width(10).color(ContextCompat.getColor(getActivity(), R.drawable.color_blue));
			for(int i = 0 ; i < directionPoints.size() ; i++) 
				rectLine.add(directionPoints.get(i));
			map.addPolyline(rectLine);
		}
	}

	/**
	 * Lists histoTrackTrips in a dialog whose rows use tripClickListener. Nothing opens until a
	 * history or heatmap fetch has filled the list.
	 */
	private void displayTripsDialog()
	{	if (getContext() != null)
		{	View view = LayoutInflater.from(getContext()).inflate(R.layout.dialoglist, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder = builder.setView(view).setCancelable(true);
			// The shown dialog is kept in alertTrips so the row click can dismiss it.
			if (histoTrackTrips != null)
			{	AdapterTrips adapter = new AdapterTrips(getContext(), 0, histoTrackTrips);
				ListView lstTrips = (ListView)view.findViewById(R.id.lstItems);
				lstTrips.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				alertTrips = builder.show();
				alertTrips.setCancelable(true);
				alertTrips.setCanceledOnTouchOutside(true);
			}
		}
	}
	
	/**
	 * Live tracking for dev, or, with null, for whatever selectedDevices holds. SOS and PSL flags
	 * are raised here and never cleared in this class. VLT devices get the arm controls. After the
	 * map check, refreshLocation starts a server pull, and the SOS or PSL setup then replaces the
	 * manual refresh controls.
	 */
	public void setTrackNow(Device dev)
	{	ivFenceEnabled.setVisibility(View.GONE);
		resetMenu();
		txtRightCommand.setVisibility(View.GONE);
		// Only track-now mode makes the top bars open the device picker; every other mode removes
		// this listener.
		topBarDevices.setOnClickListener(topBarClickListener);
		topBarOneDevice.setOnClickListener(topBarClickListener);
		v.findViewById(R.id.ivBattery).setVisibility(View.VISIBLE);
		
		txtTitle.setText(R.string.footer_tracknow);
		llGeoFenceName.setVisibility(View.INVISIBLE);
		txtMnuArm.setVisibility(View.GONE);
		btnArm.setVisibility(View.INVISIBLE);
		// These flags outlive this call. reload, onBack and each refresh reply check
		// sosDeviceMode, and the camera logic checks pslDeviceMode.
		if (dev != null)
		{	if (dev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.SOS)
				sosDeviceMode = true;
			else if (dev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.PSL)
				pslDeviceMode = true;
			else if (dev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.VLT)
			{	if (dev.getLastArmedStatus() == 0)
					((TextView)txtMnuArm).setText(R.string.device_arm);
				else
					((TextView)txtMnuArm).setText(R.string.device_disarm);
				txtMnuArm.setTag(dev);
				txtMnuArm.setVisibility(View.VISIBLE);
				TextView txtArm = (TextView)v.findViewById(R.id.txtArm);
				if (dev.getLastArmedStatus() == 0)
					txtArm.setText(R.string.device_arm);
				else
					txtArm.setText(R.string.device_disarm);
				btnArm.setTag(dev);
				btnArm.setVisibility(View.VISIBLE);
			}
		}
		// The arm labels are set before the map check, so they reflect the cached device even if
		// the map is missing.
		rlContent.setVisibility(View.INVISIBLE);

		if ((v == null) || (map == null) || (mapView == null))
			return;
		rlContent.setVisibility(View.VISIBLE);

		//stop refresh if any
		stopAutoRefreshLocation();
		
		//stop flow
		fenceCenterPoint = null;
		fenceName = null;
		radius = 1000;
		circle = null;
		
		map.setOnMarkerClickListener(null);
		map.setOnMarkerDragListener(null);
		map.setOnMapClickListener(null);
		// Track-now markers carry "picture| |last seen" snippets, which CustomInfoWindowAdapter
		// splits to show the thumbnail and the last-seen line.
		map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		
		refreshView.setVisibility(View.VISIBLE);
		llLiveTracking.setVisibility(View.GONE); //show if needed
		llTrips.setVisibility(View.GONE);
		//display top bar corresponding to user
		v.findViewById(R.id.rlDevices).setVisibility(View.GONE);
		v.findViewById(R.id.rlOneDevice).setVisibility(View.GONE);
		v.findViewById(R.id.rlTopBar).setVisibility(View.VISIBLE);
		v.findViewById(R.id.txtNoDevices).setVisibility(View.GONE);
		v.findViewById(R.id.txtFenceLocation).setVisibility(View.GONE);
		v.findViewById(R.id.txtFenceRadius).setVisibility(View.GONE);
		v.findViewById(R.id.btnDate).setVisibility(View.GONE);
		
		clearMap();
		
		//fetch devices from web service
		v.findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
		
		// false: draw only after the map's next layout pass; true: fetch fresh data from the
		// server.
		refreshLocation(dev, false, true);
		
		// These run after refreshLocation, so they override the refresh controls it left visible.
		if (sosDeviceMode)
			setupForSOSDevice();
		if (pslDeviceMode)
			setupForPSLDevice();
	}
	
	/**
	 * Refreshes the live view. A non-null device replaces the selection with just that device. One
	 * selected device is fetched on its own, either from the server when serverPull is set or
	 * reused as is; none or several trigger a fetch of every device the server marks as selected.
	 * With direct, drawing happens as soon as the reply arrives; otherwise it waits for the next
	 * layout of the map view.
	 */
	private void refreshLocation(Device device, boolean direct, final boolean serverPull)
	{	final Device dev;
		// A null device keeps the current selection. This is how the refresh button and the auto
		// refresh loop redraw whatever is already selected.
		if (device != null)
		{	selectedDevices.clear();
			selectedDevices.add(device);
		}
		
		if (selectedDevices.size() > 0)
		{	if (selectedDevices.size() == 1)
				showOneDeviceTopBar(selectedDevices.get(0), false, -1);
			else
				showDevicesTopBar(selectedDevices);
		}
		// The single device is captured here, before the worker runs. postSelection may replace
		// selectedDevices from the worker afterwards. The arm controls below are set from this
		// cached device so they show before the reply arrives.
		if (selectedDevices.size() == 1)
			dev = selectedDevices.get(0);
		else
			dev = null;
		
		//set view here so that we can have last position plus updated position instantly after init
		if ((dev != null) && (dev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.VLT))
		{	if (dev.getLastArmedStatus() == 0)
				((TextView)txtMnuArm).setText(R.string.device_arm);
			else
				((TextView)txtMnuArm).setText(R.string.device_disarm);
			txtMnuArm.setTag(dev);
			txtMnuArm.setVisibility(View.VISIBLE);
			TextView txtArm = (TextView)v.findViewById(R.id.txtArm);
			if (dev.getLastArmedStatus() == 0)
				txtArm.setText(R.string.device_arm);
			else
				txtArm.setText(R.string.device_disarm);
			btnArm.setTag(dev);
			btnArm.setVisibility(View.VISIBLE);
		}
		
		//fetch devices from web service
		funnel.addWorker(new Worker(new Worker.IThreadFunction()
		{	@Override
			public Object doWork()
			{	//code to run in background thread
				// Runs on the worker thread; only the posted runnable touches views.
				UbWallResult res;
				ArrayList<Device> devices = new ArrayList<Device>();
				if (dev != null)
					res = getUpdatedSingleDevice(dev, serverPull);
				else
					res = getUpdatedMultipleDevices();
				final UbWallResult result = res;
				handler.post(new Runnable()
				{	@Override
					public void run()
					{	//hide loading and prepare map
						if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.TRACKNOW))
						{	v.findViewById(R.id.pbLoading).setVisibility(View.GONE);
							
							mapView.setVisibility(View.GONE);
							mapView.setVisibility(View.VISIBLE);
							clearMap();
							
							// Only a successful reply whose data is a list is drawn. Other replies
							// just clear the map, which leaves the screen empty.
							if ((result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) && (result.getData() != null) && (result.getData() instanceof ArrayList))
							{	lastFetch = (new Date()).getTime();
								final ArrayList<Device> selDevices = (ArrayList<Device>)result.getData();
								// With direct set, or when the tree observer is no longer alive,
								// drawing happens immediately. Any exception while drawing is
								// swallowed, so a reply that arrives during teardown does not
								// crash the app.
								if ((direct) || (!mapView.getViewTreeObserver().isAlive()))
								{	try
									{	displayTrackNow(selDevices);
									}
									catch (Exception e)
									{	//ignore display errors
									}
								}
								else
								{	mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
									{	@SuppressLint("NewApi")
										@Override
										public void onGlobalLayout()
										{	if (Build.VERSION.SDK_INT < 16)
												mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
											else
												mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
											try
											{	displayTrackNow(selDevices);
											}
											catch (Exception e)
											{	//ignore display errors
											}
										}
									});
								}
							}
							// For SOS devices every reply re-arms auto refresh.
							// setupAutoRefreshForSOSDevice does nothing while auto refresh is
							// already on.
							if (sosDeviceMode)
								setupAutoRefreshForSOSDevice();
						}
					}
				});
				return(null);
			}
		}));
	}
	
	/**
	 * Draws the fetched devices. Several devices get the multi-device bar; one device gets the
	 * single-device bar, the arm controls when VLT, and its last-seen date. One device is centered
	 * or fitted to its accuracy circle; several are fitted together with 25 dp padding. An empty
	 * list shows the no-devices message.
	 */
	private void displayTrackNow(ArrayList<Device> devices)
	{	if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.TRACKNOW))
		{	if (devices.size() > 1)
				showDevicesTopBar(devices);
			else if (devices.size() == 1)
			{	if (devices.get(0).getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.VLT)
				{	if (devices.get(0).getLastArmedStatus() == 0)
						((TextView)txtMnuArm).setText(R.string.device_arm);
					else
						((TextView)txtMnuArm).setText(R.string.device_disarm);
					
					txtMnuArm.setTag(devices.get(0));
					txtMnuArm.setVisibility(View.VISIBLE);

					TextView txtArm = (TextView)v.findViewById(R.id.txtArm);
					if (devices.get(0).getLastArmedStatus() == 0)
						txtArm.setText(R.string.device_arm);
					else
						txtArm.setText(R.string.device_disarm);
					btnArm.setTag(devices.get(0));
					btnArm.setVisibility(View.VISIBLE);
				}
				showOneDeviceTopBar(devices.get(0), false, -1);
			}
			
			//displays
			if (devices.size() == 1)
			{	TextView txtDate = (TextView)v.findViewById(R.id.txtDate);
				txtDate.setText(Configuration.getDate(devices.get(0).getLastSeenTimestamp()));
			}
			// The bounds only ever include devices that received a marker.
			if (devices.size() > 0)
			{	LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
				boolean atLeastOneActive = false;
				Marker marker = null;
				for (int i = 0 ; i < devices.size() ; i++)
				{	Device dev = devices.get(i);
					// A device with a nonzero latitude or longitude gets a marker. If none has,
					// the last device still gets one, at 0,0, so the bounds are never empty. Three
					// devices at 0,0 draw only the third; 0,0, a real point, 0,0 draw only the
					// second.
					if ((dev.getLastLon() != 0) || (dev.getLastLat() != 0) || (((i == devices.size() -1) && (!atLeastOneActive))))
					{	atLeastOneActive = true;
						MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(dev.getLastLat(), dev.getLastLon())).title(dev.getName()).icon(BitmapDescriptorFactory.fromResource(com.zenretor.android.ubwall.data.Location.getMarkerResIDForTrackNow(dev)));
						markerOptions.snippet(dev.getPicture() + "| |" + dev.getLastSeenMessage());
						marker = map.addMarker(markerOptions);
						// An SOS device whose position is outdated opens its info window at once.
						if ((sosDeviceMode) && (dev.isOutdated()))
	    					marker.showInfoWindow();
						boundsBuilder.include(new LatLng(dev.getLastLat(), dev.getLastLon()));
					}
				}
				if (devices.size() == 1)
				{	//navigate to this location
					Device dev = devices.get(0);
					float zoom = 15;
					// The current bearing is always kept, and during auto refresh the current zoom
					// is kept too, so periodic redraws do not reset what the user adjusted.
					// Otherwise the zoom is 15.
					float bearing = map.getCameraPosition().bearing;
					if (isAutoRefresh())
						zoom = map.getCameraPosition().zoom;
					if (pslDeviceMode)	//display info window
						displayPSLDeviceInfo(marker, dev);
					//draw circle if location accuracy > 0
					if (dev.getLastLocationAccuracy() > 0)
					{	CircleOptions circleOptions = new CircleOptions().center(new LatLng(dev.getLastLat(), dev.getLastLon())).radius(dev.getLastLocationAccuracy());
						circleOptions.strokeColor(Color.parseColor("#ffffff"));
						circleOptions.fillColor(Color.parseColor("#55009ada"));
						circleOptions.strokeWidth(4);
						map.addCircle(circleOptions);
						
						//move camera to include this circle
						//determine bounds based on accuracy
						double dLon = dev.getLastLocationAccuracy() / (earthRadius * Math.cos(Math.PI * dev.getLastLat() / 180));
				        double latO = dev.getLastLat();
						double lonO = dev.getLastLon() + dLon * 180/Math.PI;
				        LatLng point1 = new LatLng(latO, dev.getLastLon() - dLon * 180/Math.PI);
				        LatLng point2 = new LatLng(latO, lonO);
				        boundsBuilder.include(new LatLng(point2.latitude, point2.longitude));
						boundsBuilder.include(new LatLng(point1.latitude, point1.longitude));
						LatLngBounds bounds = boundsBuilder.build();
						int padding = 0;
						try
						{	padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
						}
						catch (Exception e)
						{	//keep default padding
						}
						
						// A PSL device under auto refresh is followed at the kept zoom and bearing
						// instead of being refitted to its circle on every update.
						if ((pslDeviceMode) && (isAutoRefresh()))
						{	CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(dev.getLastLat(), dev.getLastLon())).zoom(zoom).bearing(bearing).build();
							map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						}
						else
						{	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
							map.animateCamera(cameraUpdate);
						}
					}
					else
					{	CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(dev.getLastLat(), dev.getLastLon())).zoom(zoom).bearing(bearing).build();
						map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				}
				else
				{	//move camera to include all specified bounds
					// Several devices are fitted to all drawn markers. Their accuracy circles are
					// added without being included in the bounds.
					LatLngBounds bounds = boundsBuilder.build();
					int padding = 0;
					try
					{	padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
					}
					catch (Exception e)
					{	//keep default padding
					}
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
					map.animateCamera(cameraUpdate);
					//draw circles if accuracy set
					for (Device dev : devices)
					{	if (dev.getLastLocationAccuracy() > 0)
						{	CircleOptions circleOptions = new CircleOptions().center(new LatLng(dev.getLastLat(), dev.getLastLon())).radius(dev.getLastLocationAccuracy());
							circleOptions.strokeColor(Color.parseColor("#ffffff"));
							circleOptions.fillColor(Color.parseColor("#55009ada"));
							circleOptions.strokeWidth(4);
							map.addCircle(circleOptions);
						}
					}
				}
			}
			else
				v.findViewById(R.id.txtNoDevices).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on the worker thread. With serverPull, the device is fetched again, keeps its old
	 * picture when the reply has none, warms the thumbnail cache, is posted as the new selection,
	 * and is then reported to the server as the only selected device. The returned code is that of
	 * the select call, with its data replaced by the one-device list. Without serverPull, the
	 * given device is wrapped as a success.
	 */
	private UbWallResult getUpdatedSingleDevice(Device dev, boolean serverPull)
	{	UbWallResult res;
		ArrayList<Device> filteredDevices = new ArrayList<Device>();
		// A failed fetch of any device other than the initial one posts a refresh of the initial
		// device. A failure on the initial device itself is returned as is, so this never loops on
		// it.
		if (serverPull)
		{	res = DataAccess.getInstance().getSingleUbWallDeviceForUser(dev.getId(), dev.getDeviceClass().ordinal());
			if ((res.getCode() == UbWallResult.UBWALLCODE.SUCCESS) && (res.getData() != null) && (res.getData() instanceof Device))
			{	Device d = (Device)res.getData();
				if (d.getPicture() == null)
					d.setPicture(dev.getPicture());
				//must store device in selected devices
				DataAccess.getInstance().getImage(d.getPicture(), DataAccess.IMAGETYPE.THUMBNAIL);
				filteredDevices.add(d);
				postSelection(filteredDevices);
				ArrayList<Long> list = new ArrayList<Long>();
				list.add(d.getId());
				res = DataAccess.getInstance().selectUbWallDevices(list, d.getDeviceClass().ordinal());
				res.setData(filteredDevices);
			}
			else
			{	if (dev != getInitialDevice())
				{	//reset with initial device
					handler.post(new Runnable()
					{	@Override
						public void run()
						{	refreshLocation(getInitialDevice(), false, true);
						}
					});
				}
			}
		}
		else
		{	res = new UbWallResult(UbWallResult.UBWALLCODE.SUCCESS);
			filteredDevices.add(dev);
			postSelection(filteredDevices);
			res.setData(filteredDevices);
		}
		return(res);
	}
	
	/**
	 * A blocking fetch used after arm and disarm commands. It returns null on any failure, so
	 * callers keep their current device. The old picture fills in when the reply has none.
	 */
	private Device getUpdatedSingleDevice(Device dev)
	{	Device d = null;
		UbWallResult res = DataAccess.getInstance().getSingleUbWallDeviceForUser(dev.getId(), dev.getDeviceClass().ordinal());
		if ((res.getCode() == UbWallResult.UBWALLCODE.SUCCESS) && (res.getData() !=  null) && (res.getData() instanceof Device))
		{	d = (Device)res.getData();
			if (d.getPicture() == null)
				d.setPicture(dev.getPicture());
			DataAccess.getInstance().getImage(d.getPicture(), DataAccess.IMAGETYPE.THUMBNAIL);
		}
		return(d);
	}
	
	/**
	 * The fetches run on a worker thread, so the selection is replaced on the UI thread, where it
	 * is read.
	 */
	private void postSelection(final ArrayList<Device> selection)
	{	handler.post(new Runnable()
		{	@Override
			public void run()
			{	selectedDevices.clear();
				// Handler posts run in order, and the worker posts this before its result
				// runnable, so the selection already holds these devices when the reply is drawn.
				selectedDevices.addAll(selection);
			}
		});
	}
	
	/**
	 * Fetches all of the user's devices and keeps only those the server marks as selected, warming
	 * each thumbnail.
	 */
	private UbWallResult getUpdatedMultipleDevices()
	{	UbWallResult res;
		ArrayList<Device> filteredDevices = new ArrayList<Device>();
		res = DataAccess.getInstance().getUbWallDevicesForUser();
		if ((res.getCode() == UbWallResult.UBWALLCODE.SUCCESS) && (res.getData() != null) && (res.getData() instanceof JSONProvider.DevicesForUser))
		{	ArrayList<Device> devices = (((JSONProvider.DevicesForUser)res.getData()).ubTrackDevices);
			for (Device d : devices)
			{	if (d.isSelected())
				{	DataAccess.getInstance().getImage(d.getPicture(), DataAccess.IMAGETYPE.THUMBNAIL);
					filteredDevices.add(d);
				}
			}
			postSelection(filteredDevices);
			// With no device selected, the selection becomes empty and a refresh of the initial
			// device is posted. The original result is returned, whose data is not a list, so the
			// caller draws nothing from it.
			if (filteredDevices.size() > 0)
				res.setData(filteredDevices);
			else
			{	handler.post(new Runnable()
				{	@Override
					public void run()
					{	refreshLocation(getInitialDevice(), false, true);
					}
				});
			}
		}
		return(res);
	}
	
	//***************************************************************************************************
	//* 
	//*	AUTO REFRESH AND SOS MODE
	//*
	//***************************************************************************************************
	private boolean isAutoRefresh()
	{	synchronized (lockAutoRefresh)
		{	return(autoRefresh);	
		}
	}
	
	/**
	 * The loop thread reads the flag while the UI thread writes it, hence the lock. Turning it on
	 * keeps the screen awake and turning it off clears that window flag. parentActivity must be
	 * set before this is called.
	 */
	public void setAutoRefresh(boolean autoRefresh)
	{	synchronized (lockAutoRefresh)
		{	if (autoRefresh)
				parentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				parentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			this.autoRefresh = autoRefresh;
		}
	}

	/**
	 * Marks the refresh view as toggled and sets the flag, then starts the loop thread only if
	 * none is alive. Returns true only when a new thread was started.
	 */
	private boolean startAutoRefreshLocation()
	{	boolean ret = false;
		refreshView.setTag(this);
		((ImageView)refreshView).setImageResource(R.drawable.selector_refreshtoggled);
		setAutoRefresh(true);
		// While an older loop thread is still alive, no new one starts and false is returned.
		// setupAutoRefreshForSOSDevice retries one second later in that case.
		if ((thAutoRefresh == null) || (!thAutoRefresh.isAlive()))
		{	ret = true;
			// Each round posts a direct refresh and then sleeps in 20 steps of 500 ms, 10 seconds
			// in all. The flag is checked after every step, so a stop takes effect within about
			// half a second.
			thAutoRefresh = new Thread(new Runnable()
			{	public void run()
				{	while (isAutoRefresh())
					{	handler.post(new Runnable()
						{	@Override
							public void run()
							{	try
								{	refreshLocation(null, true, true);
								}
								catch (Exception e)
								{	//if fragment is being destroyed
								}
							}
						});
						//wait 10 sec while checking so that we can stop it
						for (int cnt = 0; cnt < 20 ; cnt ++)
						{	try
							{	Thread.sleep(500);
							}
							catch (Exception e)
							{	//ignore interruption
							}
							// Interruptions are ignored, so only the flag can end the wait early.
							if (!isAutoRefresh())
								break;
						}
					}
				}
			});
			thAutoRefresh.start();
		}
		return(ret);
	}
	
	/**
	 * Clears the funnel's workers, resets the refresh icon and the view's tag, and clears the
	 * flag. The loop thread ends on its next half-second check.
	 */
	private void stopAutoRefreshLocation()
	{	funnel.clearWorkers();
		refreshView.setTag(null);
		((ImageView)refreshView).setImageResource(R.drawable.selector_refresh);
		setAutoRefresh(false);
	}

	/**
	 * Updates the arm label, battery and last-seen line from a device state passed in from
	 * outside. Each block is wrapped so a call during teardown is ignored.
	 */
	public void refreshVLTDevice(Device device)
	{	try
		{	TextView txtArm = (TextView)v.findViewById(R.id.txtArm);
			if (device.getLastArmedStatus() == 0)
				txtArm.setText(R.string.device_arm);
			else
				txtArm.setText(R.string.device_disarm);
		}
		catch (Exception e)
		{	//just in case things are being destroyed
		}
		try
		{	ImageView ivBatteryLevel = (ImageView)v.findViewById(R.id.ivBattery);
			ivBatteryLevel.setImageResource(getBatteryImageResourceID(device.getBatteryLevel(), device.isCharging()));
			TextView txtBatteryLevel = (TextView)v.findViewById(R.id.txtBatterystatus);
			txtBatteryLevel.setText(getBatteryLevel(device.getBatteryLevel(), device.isCharging()));
			TextView txtLastSeen = (TextView)v.findViewById(R.id.txtLastSeen);
			txtLastSeen.setText(device.getLastSeen());
		}
		catch (Exception e)
		{	//just in case things are being destroyed
		}
	}
	
	//***************************************************************************************************
	//* 
	//*	SOS DEVICE
	//*
	//***************************************************************************************************
	private void setupForSOSDevice()
	{	//update UI (hide manual arm/disarm/refresh controls)
		// SOS devices lose the arm controls and both refresh gestures, and the refresh icon is
		// shown toggled, because their refresh is driven by setupAutoRefreshForSOSDevice rather
		// than by the user.
		txtMnuArm.setVisibility(View.GONE);
		btnArm.setVisibility(View.INVISIBLE);
		refreshView.setOnClickListener(null);
		refreshView.setOnLongClickListener(null);
		//activate refresh always for SOS devices
		((ImageView)refreshView).setImageResource(R.drawable.selector_refreshtoggled);
	}

	/**
	 * Waits one second off the UI thread, then tries to start auto refresh on it. If a previous
	 * loop thread is still alive, it tries once more a second later. Nothing happens when auto
	 * refresh is already on.
	 */
	private void setupAutoRefreshForSOSDevice()
	{	if (!isAutoRefresh())
		{	new Thread(new Runnable()
			{	public void run()
				{	try
					{	Thread.sleep(1000);
					}
					catch(Exception e)
					{	//ignore interruption
					}
					handler.post(new Runnable()
					{	@Override
						public void run()
						{	if (!startAutoRefreshLocation())
							{	//retry
								new Thread(new Runnable()
								{	public void run()
									{	try
										{	Thread.sleep(1000);
										}
										catch(Exception e)
										{	//ignore interruption
										}
										handler.post(new Runnable()
										{	@Override
											public void run()
											{	startAutoRefreshLocation();
											}
										});
									}
								}).start();
							}
						}
					});
				}
			}).start();
		}
	}

	//***************************************************************************************************
	//* 
	//*	PSL DEVICE
	//*
	//***************************************************************************************************
	public void refreshPSLDevice(final Device device)
	{	//refresh PSL device
		// The given device is drawn at once, without a server pull. The flag is then set directly,
		// without starting a loop thread or keeping the screen on, so the following draw follows a
		// PSL device at its current zoom and bearing.
		refreshLocation(device, true, false);
		synchronized (lockAutoRefresh)
		{	autoRefresh = true;
		}
	}
	
	/**
	 * PSL devices are refreshed only by ping and live tracking. The refresh view and top bar taps
	 * are removed, the ping button and locate entry appear, and the live tracking row gets its
	 * toggle handler but stays hidden.
	 */
	private void setupForPSLDevice()
	{	//update UI (hide manual arm/disarm/refresh controls)
		txtMnuArm.setVisibility(View.GONE);
		btnArm.setVisibility(View.INVISIBLE);
		refreshView.setOnClickListener(null);
		refreshView.setOnLongClickListener(null);
		refreshView.setVisibility(View.GONE);
		txtMnuLocate.setVisibility(View.VISIBLE);
		topBarDevices.setOnClickListener(null);
		topBarOneDevice.setOnClickListener(null);
		topBarDevices.setClickable(false);
		topBarOneDevice.setClickable(false);
		// The ping button reads its device from the tag that showOneDeviceTopBar sets.
		View btnPing = v.findViewById(R.id.btnPing);
		btnPing.setVisibility(View.VISIBLE);
		btnPing.setOnClickListener(new View.OnClickListener()
		{	@Override
			public void onClick(View v)
			{	Device device = (Device)v.getTag();
				pingPSLDevice(device);
			}
		});
		llLiveTracking.setVisibility(View.GONE);
		llLiveTracking.setOnClickListener(new View.OnClickListener()
		{	@Override
			public void onClick(View v)
			{	onPSLLiveTrackingClick();
			}
		});
	}
	
	/**
	 * Covers the map with the blocking layer for an outdated PSL device, turns the live switch
	 * off, hides its row, and makes ping available.
	 */
	private void disableMap()
	{	if (llBlockMap == null)
			llBlockMap = v.findViewById(R.id.llBlock);
		ivLiveTracking.setImageResource(R.drawable.switchoff);
		ivLiveTracking.setTag(0);
		llLiveTracking.setVisibility(View.GONE);
		llBlockMap.setVisibility(View.VISIBLE);
		enablePing();
	}
	
	/**
	 * Removes the blocking layer and disables ping. The live tracking row is hidden unless the
	 * device is in live mode, and otherwise left as it is.
	 */
	private void enableMap(Device dev)
	{	if (llBlockMap == null)
			llBlockMap = v.findViewById(R.id.llBlock);
		llBlockMap.setVisibility(View.GONE);
		if (dev.getPSLDeviceMode() != Device.PSLDEVICEMODE.LIVE)
			llLiveTracking.setVisibility(View.GONE);//hide if we are not live
		disablePing();
	}
	
	/**
	 * Greys out both ping entry points, the menu entry and the button. The color lookups are
	 * wrapped because getActivity can be null once the fragment is detached.
	 */
	private void disablePing()
	{	txtMnuLocate.setEnabled(false);
		try
		{	((TextView)txtMnuLocate).setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_darkgrey_color));
		}
		catch (Exception e)
		{	//just in case things are being destroyed
		}
		if (btnPing == null)
			btnPing = v.findViewById(R.id.btnPing);
		if (txtPing == null)
			txtPing = (TextView)v.findViewById(R.id.txtPing);
		btnPing.setEnabled(false);
		try
		{	txtPing.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_darkgrey_color));
		}
		catch (Exception e)
		{	//just in case things are being destroyed
		}
	}
	
	/**
	 * Mirror of disablePing: both entry points are enabled and drawn in the dark text color.
	 */
	private void enablePing()
	{	txtMnuLocate.setEnabled(true);
		try
		{	((TextView)txtMnuLocate).setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_lightblack_color));
		}
		catch (Exception e)
		{	//just in case things are being destroyed
		}
		if (btnPing == null)
			btnPing = v.findViewById(R.id.btnPing);
		if (txtPing == null)
			txtPing = (TextView)v.findViewById(R.id.txtPing);
		btnPing.setEnabled(true);
		try
		{	txtPing.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_lightblack_color));
		}
		catch (Exception e)
		{	//just in case things are being destroyed
		}
	}
	
	/**
	 * Sets the live switch from the device's mode, with tag 1 for live and 0 otherwise; ping is
	 * available only when not live. An outdated device then opens its info window, gets a blocked
	 * map and is set to STANDBY locally. Otherwise the map is unblocked. marker is the one drawn
	 * for the single device in displayTrackNow, which always draws one in that case.
	 */
	private void displayPSLDeviceInfo(Marker marker, Device dev)
	{	ivLiveTracking.setTag(0);
		ivLiveTracking.setImageResource(R.drawable.switchoff);
		if (dev.getPSLDeviceMode() == Device.PSLDEVICEMODE.LIVE)
		{	ivLiveTracking.setTag(1);
			ivLiveTracking.setImageResource(R.drawable.switchon);
			disablePing();
		}
		else
			enablePing();
		
		//display infowindow with last message and disable map if outdated, enable map otherwise 
		if (dev.isOutdated())
		{	marker.showInfoWindow();
			// The disableMap call enables ping again even if the device was live.
			disableMap();
			dev.setPSLDeviceMode(Device.PSLDEVICEMODE.STANDBY);
		}
		else
			enableMap(dev);
	}

	/**
	 * The switch flips to on before the command is sent, and flips back on a web error or a
	 * timeout. Success only closes the progress dialog.
	 */
	private void switchLiveTrackingOn(final Device device)
	{	ivLiveTracking.setImageResource(R.drawable.switchon);
		ivLiveTracking.setTag(1);
		
		final ProgressDialog pDialog = showProgressDialog();
		pDialog.show();
		//call turn dev live
		DataAccess.getInstance().turnOnPSLDeviceLiveTracking(device, new WebSocketProvider.ICommandListener()
		{	@Override
			public void onDone()
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	if (pDialog != null)
								pDialog.dismiss();
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
			// Restores the off state so the switch matches the device, then reports the error.
			@Override
			public void onWebError(final UbWallResult res)
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	ivLiveTracking.setImageResource(R.drawable.switchoff);
							ivLiveTracking.setTag(0);
							if (pDialog != null)
								pDialog.dismiss();
							displayErrorMessage(res);
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
			@Override
			public void onTimedOut()
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	ivLiveTracking.setImageResource(R.drawable.switchoff);
							ivLiveTracking.setTag(0);
							if (pDialog != null)
								pDialog.dismiss();
							if (getContext() != null)
								Toast.makeText(getContext(), getResources().getString(R.string.err_requesttimeout), Toast.LENGTH_SHORT).show();
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
		});
	}
	
	/**
	 * Mirror of switchLiveTrackingOn: the switch shows off first and goes back to on if the
	 * command fails or times out.
	 */
	private void switchLiveTrackingOff(final Device device)
	{	ivLiveTracking.setImageResource(R.drawable.switchoff);
		ivLiveTracking.setTag(0);
		
		final ProgressDialog pDialog = showProgressDialog();
		pDialog.show();
		//call turn dev off
		DataAccess.getInstance().turnOffPSLDeviceLiveTracking(device, new WebSocketProvider.ICommandListener()
		{	@Override
			public void onDone()
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	if (pDialog != null)
								pDialog.dismiss();
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
			@Override
			public void onWebError(final UbWallResult res)
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	ivLiveTracking.setImageResource(R.drawable.switchon);
							ivLiveTracking.setTag(1);
							if (pDialog != null)
								pDialog.dismiss();
							displayErrorMessage(res);
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
			@Override
			public void onTimedOut()
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	ivLiveTracking.setImageResource(R.drawable.switchon);
							ivLiveTracking.setTag(1);
							if (pDialog != null)
								pDialog.dismiss();
							if (getContext() != null)
								Toast.makeText(getContext(), getResources().getString(R.string.err_requesttimeout), Toast.LENGTH_SHORT).show();
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
		});
	}
	
	/**
	 * Sends a ping command. The reply only closes the progress dialog, or shows the error or
	 * timeout message; no location is drawn from it here.
	 */
	private void pingPSLDevice(Device device)
	{	final ProgressDialog pDialog = showProgressDialog();
		pDialog.show();
		DataAccess.getInstance().pingPSLDevice(device, new WebSocketProvider.ICommandListener()
		{	@Override
			public void onDone()
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	if (pDialog != null)
								pDialog.dismiss();
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
			@Override
			public void onWebError(final UbWallResult res)
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	if (pDialog != null)
								pDialog.dismiss();
							displayErrorMessage(res);
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
			@Override
			public void onTimedOut()
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	if (pDialog != null)
								pDialog.dismiss();
							if (getContext() != null)
								Toast.makeText(getContext(), getResources().getString(R.string.err_requesttimeout), Toast.LENGTH_SHORT).show();
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
		});
	}
	
	/**
	 * A null or 0 switch tag means off, so the tap turns live tracking on; any other value turns
	 * it off. The device comes from the row's tag, set by showOneDeviceTopBar, and nothing happens
	 * without one.
	 */
	private void onPSLLiveTrackingClick()
	{	//toggle switch 
		Device device = (Device)llLiveTracking.getTag();
		if (device != null)
		{	if (ivLiveTracking.getTag() == null)
				switchLiveTrackingOn(device);
			else
			{	int i = (Integer)ivLiveTracking.getTag();
				if (i == 0)
					switchLiveTrackingOn(device);
				else
					switchLiveTrackingOff(device);
			}
		}
	}
	
	//***************************************************************************************************
	//* 
	//*	TOP BAR
	//*
	//***************************************************************************************************
	private void showDevicesTopBar(ArrayList<Device> devices)
	{	ImageView ivDevice1 = (ImageView)v.findViewById(R.id.ivDevice1);
		// Callers only get here with two or more devices, so the first two slots are filled
		// unconditionally. Slots three and four appear for a third and fourth device, and the
		// "more" label appears from the fifth device on.
		ImageView ivDevice2 = (ImageView)v.findViewById(R.id.ivDevice2);
		ImageView ivDevice3 = (ImageView)v.findViewById(R.id.ivDevice3);
		ImageView ivDevice4 = (ImageView)v.findViewById(R.id.ivDevice4);
		TextView txtMoreDevices = (TextView)v.findViewById(R.id.txtMoreDevices);
		TextView txtDeviceCnt = (TextView)v.findViewById(R.id.txtDeviceCnt);
		// The count and label are joined first, so String.valueOf receives the finished text, for
		// example 3 followed by a space and the label.
		try
		{	txtDeviceCnt.setText(String.valueOf(devices.size() + " " + getResources().getString(R.string.device_devicesselected)));
		}
		catch (Exception e)
		{	//if getResources fails, must be closing
		}
		
		//desactivate by default
		ivDevice3.setVisibility(View.GONE);
		ivDevice4.setVisibility(View.GONE);
		txtMoreDevices.setVisibility(View.GONE);
		
		// Each slot uses the in-memory thumbnail when there is one. Otherwise it shows a white
		// placeholder that the asynchronous fetch replaces.
		Bitmap b = DataAccess.getInstance().getImageFromMemory(devices.get(0).getPicture(), null, DataAccess.IMAGETYPE.THUMBNAIL);
		ivDevice1.setImageBitmap(b);
		if (b == null)
		{	ivDevice1.setBackgroundResource(R.drawable.color_white);
			DataAccess.getInstance().getImage(ivDevice1, devices.get(0).getPicture(), null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher()
			{	@Override
				public void onBitmapReady(View v, Bitmap b)
				{	((ImageView)v).setImageBitmap(b);
				}
			});
		}
		b = DataAccess.getInstance().getImageFromMemory(devices.get(1).getPicture(), null, DataAccess.IMAGETYPE.THUMBNAIL);
		ivDevice2.setImageBitmap(b);
		if (b == null)
		{	ivDevice2.setBackgroundResource(R.drawable.color_white);
			DataAccess.getInstance().getImage(ivDevice2, devices.get(1).getPicture(), null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher()
			{	@Override
				public void onBitmapReady(View v, Bitmap b)
				{	((ImageView)v).setImageBitmap(b);
				}
			});
		}
		if (devices.size() > 2)
		{	b = DataAccess.getInstance().getImageFromMemory(devices.get(2).getPicture(), null, DataAccess.IMAGETYPE.THUMBNAIL);
			ivDevice3.setVisibility(View.VISIBLE);
			ivDevice3.setImageBitmap(b);
			if (b == null)
			{	ivDevice3.setBackgroundResource(R.drawable.color_white);
				DataAccess.getInstance().getImage(ivDevice3, devices.get(2).getPicture(), null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher()
				{	@Override
					public void onBitmapReady(View v, Bitmap b)
					{	((ImageView)v).setImageBitmap(b);
					}
				});
			}
		}
		if (devices.size() > 3)
		{	b = DataAccess.getInstance().getImageFromMemory(devices.get(3).getPicture(), null, DataAccess.IMAGETYPE.THUMBNAIL);
			ivDevice4.setVisibility(View.VISIBLE);
			ivDevice4.setImageBitmap(b);
			if (b == null)
			{	ivDevice4.setBackgroundResource(R.drawable.color_white);
				DataAccess.getInstance().getImage(ivDevice4, devices.get(3).getPicture(), null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher()
				{	@Override
					public void onBitmapReady(View v, Bitmap b)
					{	((ImageView)v).setImageBitmap(b);
					}
				});
			}
		}
		// Only four pictures fit; the label signals that more devices are selected.
		if (devices.size() > 4)
			txtMoreDevices.setVisibility(View.VISIBLE);
		v.findViewById(R.id.rlDevices).setVisibility(View.VISIBLE);
		v.findViewById(R.id.rlTopBar).setVisibility(View.GONE);
	}
	
	/**
	 * Stores dev in the tags of every control that acts on one device (arm, locate, ping and live
	 * tracking) and fills in the name, last seen, battery and picture. With showChangeDate, date
	 * is a timestamp in seconds. When it is 0 or less, the device's last-seen day is shown
	 * instead, or today for a device never seen.
	 */
	private void showOneDeviceTopBar(final Device dev, boolean showChangeDate, long date)
	{	txtMnuArm.setTag(dev);
		btnArm.setTag(dev);
		txtMnuLocate.setTag(dev);
		View btnPing = v.findViewById(R.id.btnPing);
		btnPing.setTag(dev);
		llLiveTracking.setTag(dev);
		//text
		TextView txtDeviceName = (TextView)v.findViewById(R.id.txtDeviceName);
		txtDeviceName.setText(dev.getName());
		TextView txtLastSeen = (TextView)v.findViewById(R.id.txtLastSeen);
		txtLastSeen.setText(dev.getLastSeen());
		ImageView ivBatteryLevel = (ImageView)v.findViewById(R.id.ivBattery);
		ivBatteryLevel.setImageResource(getBatteryImageResourceID(dev.getBatteryLevel(), dev.isCharging()));
		TextView txtBatteryLevel = (TextView)v.findViewById(R.id.txtBatterystatus);
		txtBatteryLevel.setText(getBatteryLevel(dev.getBatteryLevel(), dev.isCharging()));
		//image
		final ImageView ivDevice = (ImageView)v.findViewById(R.id.ivDevice);
		ivDevice.setVisibility(View.VISIBLE);
		// A cached thumbnail is shown at once. Otherwise a white placeholder waits for the
		// asynchronous fetch.
		Bitmap b = DataAccess.getInstance().getImageFromMemory(dev.getPicture(), null, DataAccess.IMAGETYPE.THUMBNAIL);
		ivDevice.setImageBitmap(b);
		if (b == null)
		{	ivDevice.setBackgroundResource(R.drawable.color_white);
			DataAccess.getInstance().getImage(dev.getPicture(), null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher()
			{	@Override
				public void onBitmapReady(Bitmap b)
				{	ivDevice.setImageBitmap(b);
				}
			});
		}
		//date
		if (showChangeDate)
		{	if (date <= 0)
			{	if (dev.getLastSeenTimestamp() > 0)
				{	TextView txtDate = (TextView)v.findViewById(R.id.txtDate);
					txtDate.setText(Configuration.getDate(dev.getLastSeenTimestamp()));
					
					Calendar cal = Calendar.getInstance();
					// Timestamps here are in seconds, so the last-seen value is multiplied by 1000
					// for Calendar, truncated to 00:00:00.000 local time, and divided by 1000
					// again before it becomes the parent's selected date.
					cal.setTimeInMillis(dev.getLastSeenTimestamp() * 1000);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					if (getParentActivityUbTrack() != null)
						getParentActivityUbTrack().setSelectedDate(cal.getTimeInMillis() / 1000);
				}
				else
				{	TextView txtDate = (TextView)v.findViewById(R.id.txtDate);
					txtDate.setText(Configuration.getDate(new Date()));
				}
			}
			else
			{	TextView txtDate = (TextView)v.findViewById(R.id.txtDate);
				txtDate.setText(Configuration.getDate(date));
			}
			v.findViewById(R.id.btnDate).setVisibility(View.VISIBLE);
			// The hollow selector makes the date look like a button here, unlike the flat label
			// used for alert entries.
			v.findViewById(R.id.btnDate).setBackgroundResource(R.drawable.selector_button_hollow);
		}
		//desactivate multiple devices view
		v.findViewById(R.id.rlOneDevice).setVisibility(View.VISIBLE);
		v.findViewById(R.id.rlTopBar).setVisibility(View.GONE);
		v.findViewById(R.id.rlDevices).setVisibility(View.GONE);
	}
	
	//***************************************************************************************************
	//* 
	//*	MAP
	//*
	//***************************************************************************************************
	private void clearMap()
	{	fenceName = null;
		fenceCenterPoint = null;
		radius = 1000;
		circle = null;
		markerRem = null;
		if (map != null)
			map.clear();
	}
	
	/**
	 * Opens a date picker on the last picked day, or on today the first time (year or day still
	 * 0). On API 11 and up it is limited to the last 90 days. A pick stores the day, makes its
	 * local midnight in seconds the parent's selected date, resets the trip index to -1 and
	 * reloads the history for that day.
	 */
	private void displayHistoTrackDatePicker()
	{	if (getContext() != null)
		{	//set calendar
			final Calendar c = Calendar.getInstance();
			// The picked day is kept in fields shared with the heatmap picker, so both open on the
			// same date.
			if ((year == 0) || (day == 0))
			{	year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
			    day = c.get(Calendar.DAY_OF_MONTH);
			}
			  
			DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener()
			{  	@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			    {	//update memory date
					FragmentMap.this.year = year;
					month = monthOfYear;
					day = dayOfMonth;
					c.set(year, monthOfYear, dayOfMonth);
		    		c.set(Calendar.HOUR_OF_DAY, 0);
		    		c.set(Calendar.MINUTE, 0);
		    		c.set(Calendar.SECOND, 0);
		    		c.set(Calendar.MILLISECOND, 0);
					TextView txtDate = (TextView)v.findViewById(R.id.txtDate);
					txtDate.setText(Configuration.getDate(c.getTime()));
					if (getParentActivityUbTrack() != null)
					{	getParentActivityUbTrack().setSelectedDate(c.getTimeInMillis() / 1000);
						getParentActivityUbTrack().setSelectedTripIndex(-1);
					}
					// setHistoTrack receives the day's midnight in seconds, the same unit stored
					// in the parent.
					setHistoTrack(c.getTime().getTime() / 1000);
			    }
			}, year, month, day);
			if (android.os.Build.VERSION.SDK_INT >= 11)
			{	long now = System.currentTimeMillis();
				// 90 days in milliseconds: 1000 × 60 × 60 × 24 × 90 = 7,776,000,000. The 1000L
				// literal keeps the product in long arithmetic, since it exceeds the int range.
				long ninetyDaysBefore = now - (1000L * 60 * 60 * 24 * 90);
				dpd.getDatePicker().setMaxDate(now);
				dpd.getDatePicker().setMinDate(ninetyDaysBefore);
			}
			dpd.show();
		}
	}
	
	/**
	 * Same picker and limits as for history, but a pick reloads the heatmap for that day.
	 */
	private void displayHeatmapDatePicker()
	{	if (getContext() != null)
		{	//set calendar
			final Calendar c = Calendar.getInstance();
			if ((year == 0) || (day == 0))
			{	year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
			    day = c.get(Calendar.DAY_OF_MONTH);
			}
			  
			DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener()
			{  	@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			    {	//update memory date
					FragmentMap.this.year = year;
					month = monthOfYear;
					day = dayOfMonth;
					c.set(year, monthOfYear, dayOfMonth);
		    		c.set(Calendar.HOUR_OF_DAY, 0);
		    		c.set(Calendar.MINUTE, 0);
		    		c.set(Calendar.SECOND, 0);
		    		c.set(Calendar.MILLISECOND, 0);
					TextView txtDate = (TextView)v.findViewById(R.id.txtDate);
					txtDate.setText(Configuration.getDate(c.getTime()));
					if (getParentActivityUbTrack() != null)
					{	getParentActivityUbTrack().setSelectedDate(c.getTimeInMillis() / 1000);
						getParentActivityUbTrack().setSelectedTripIndex(-1);
					}
					setHeatmap(c.getTime().getTime() / 1000);
			    }
			}, year, month, day);
			if (android.os.Build.VERSION.SDK_INT >= 11)
			{	long now = System.currentTimeMillis();
				long ninetyDaysBefore = now - (1000L * 60 * 60 * 24 * 90);
				dpd.getDatePicker().setMaxDate(now);
				dpd.getDatePicker().setMinDate(ninetyDaysBefore);
			}
			dpd.show();
		}
	}
	//***************************************************************************************************
	//* 
	//*	ARM/DISARM DEVICE COMMANDS
	//*
	//***************************************************************************************************
	private void armDevice(final Device dev)
	{	final ProgressDialog pDialog = showProgressDialog();
		// The device is fetched again inside onDone, before the UI update is posted. A fetched
		// device becomes the parent's initial device and refills the top bar, the arm label
		// switches to disarm, and the original device object is marked armed even if the fetch
		// failed.
		DataAccess.getInstance().armDevice(dev, new WebSocketProvider.ICommandListener()
		{	@Override
			public void onDone()
			{	//set user's device to armed
				final Device device = getUpdatedSingleDevice(dev); 
				handler.post(new Runnable()
				{	public void run()
					{	try
						{	if (pDialog != null)
								pDialog.dismiss();
							if (device != null)
							{	setInitialDevice(device);
								showOneDeviceTopBar(device, false, -1);
							}
							((TextView)v.findViewById(R.id.txtArm)).setText(R.string.device_disarm);
							// The home screen is flagged so it picks up the new armed state.
							dev.setLastArmedStatus(1);
							setHomeNeedsRefresh();
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
			@Override
			public void onWebError(final UbWallResult res)
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	if (pDialog != null)
								pDialog.dismiss();
							displayErrorMessage(res);
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
			@Override
			public void onTimedOut()
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	if (pDialog != null)
								pDialog.dismiss();
							if (getContext() != null)
								Toast.makeText(getContext(), getResources().getString(R.string.err_requesttimeout), Toast.LENGTH_SHORT).show();
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
		});
	}

	private void disArmDevice(final Device dev)
	{	final ProgressDialog pDialog = showProgressDialog();
		// Mirror of armDevice: the label switches to arm and status 0 is stored. Here each dialog
		// is dismissed only while it is still showing.
		DataAccess.getInstance().disArmDevice(dev, new WebSocketProvider.ICommandListener()
		{	@Override
			public void onDone()
			{	//set user's device to disarmed
				final Device device = getUpdatedSingleDevice(dev); 
				handler.post(new Runnable()
				{	public void run()
					{	try
						{	if ((pDialog != null) && (pDialog.isShowing()))
								pDialog.dismiss();
							if (device != null)
							{	setInitialDevice(device);
								showOneDeviceTopBar(device, false, -1);
							}
							((TextView)v.findViewById(R.id.txtArm)).setText(R.string.device_arm);
							dev.setLastArmedStatus(0);
							setHomeNeedsRefresh();
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
			@Override
			public void onWebError(final UbWallResult res)
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	if ((pDialog != null) && (pDialog.isShowing()))
								pDialog.dismiss();
							displayErrorMessage(res);
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
			@Override
			public void onTimedOut()
			{	handler.post(new Runnable()
				{	public void run()
					{	try
						{	if ((pDialog != null) && (pDialog.isShowing()))
								pDialog.dismiss();
							if (getContext() != null)
								Toast.makeText(getContext(), getResources().getString(R.string.err_requesttimeout), Toast.LENGTH_SHORT).show();
						}
						catch (Exception e)
						{	//just in case things are being destroyed
						}
					}
				});
			}
		});
	}

	//***************************************************************************************************
	//* 
	//*	LISTENERS
	//*
	//***************************************************************************************************
	//click listeners
	private View.OnClickListener clickLictenerFenceEnable = new View.OnClickListener()
	{	@Override
		public void onClick(View view)
		{	fenceDisableEnableClick((Integer)view.getTag());
		}
	};
	
	/**
	 * Each trip row carries its Trip as tag. The list dialog is closed and the trip is shown with
	 * the handler for the current tab; other tabs ignore the tap.
	 */
	private View.OnClickListener tripClickListener = new View.OnClickListener()
	{	@Override
		public void onClick(View v)
		{	//a trip was selected, display it
			alertTrips.dismiss();
			alertTrips = null;
			Trip trip = (Trip)v.getTag();
			if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HISTOTRACK))
				setTrip(trip);
			else if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HEATMAP))
				setHeatmapTrip(trip);
		}
	};
	
	/**
	 * Hands a copy of the current selection to the device picker and empties the local list before
	 * navigating.
	 */
	private View.OnClickListener topBarClickListener = new View.OnClickListener()
	{	@Override
		public void onClick(View v)
		{	if (getParentActivityUbTrack() != null)
			{	ArrayList<Device> devices = new ArrayList<Device>();
				for (Device dev : selectedDevices)
					devices.add(dev);
				selectedDevices.clear();
				getParentActivityUbTrack().goToSelectDevices(FragmentActivityUbTrack.FRAGMENTMAP, devices);
			}
		}
	};
	
	//***************************************************************************************************
	//* 
	//*	INFOWINDOW ADAPTERS
	//*
	//***************************************************************************************************
	/**
	  * Customizes the info window contents.
	  */
	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{	private final View myContentsView;

	    /**
	     * The contents view is inflated once and reused for every marker. Without a context,
	     * getInfoContents returns an empty View instead.
	     */
	    private CustomInfoWindowAdapter()
	    {	if (getContext() != null)
	    		myContentsView = (LayoutInflater.from(getContext())).inflate(R.layout.view_infowindow, null);
	    	else
	    		myContentsView = null;
	    }
	    
	    /**
	     * Track-now markers carry "picture|address|last seen" snippets. The snippet is split with
	     * limit -1 so empty fields survive: "p| |s" gives three parts. The thumbnail shows only
	     * when it is already in memory. A marker without a snippet is a fence center: the name
	     * line hides when untitled, and the owner sees the fence-name prompt.
	     */
	    @Override
	    public View getInfoContents(Marker marker)
	    {	View view;
	    	if (myContentsView != null)
	    	{	TextView txtLastSeen = ((TextView)myContentsView.findViewById(R.id.txtLastSeen));
		    	TextView txtResolvedAddress = ((TextView)myContentsView.findViewById(R.id.txtResolvedAddress));
		        ImageView ivDevice = ((ImageView)myContentsView.findViewById(R.id.ivDevice));
		        TextView txtDeviceName = ((TextView)myContentsView.findViewById(R.id.txtDeviceName));
		        txtDeviceName.setVisibility(View.VISIBLE);
		        txtResolvedAddress.setVisibility(View.GONE);
				// Each line is prefixed with U+200E, the left-to-right mark, so names in
				// right-to-left scripts start the line in left-to-right order.
				txtDeviceName.setText("\u200e" + marker.getTitle());
				if (marker.getSnippet() != null)
				{	String[] strs = marker.getSnippet().split("\\|", -1);
					txtResolvedAddress.setText("\u200e" + strs[1]);
					txtLastSeen.setText("\u200e" + strs[2]);
		        	Bitmap b = DataAccess.getInstance().getImageFromMemory(strs[0], null, DataAccess.IMAGETYPE.THUMBNAIL);
		        	if (b != null)
		        	{	ivDevice.setVisibility(View.VISIBLE);
		        		ivDevice.setImageBitmap(b);
		        	}
		        	else
		        		ivDevice.setVisibility(View.GONE);
				}
				else
				{	//for a geofence
			        if ((marker.getTitle() == null) || (marker.getTitle().length() == 0))
			        	txtDeviceName.setVisibility(View.GONE);
					Profile profile = DataAccess.getInstance().getMyProfile();
					if ((currentDevice != null) && (currentDevice.getOwnerID() == profile.getUserID()))
					{	txtResolvedAddress.setVisibility(View.VISIBLE);
					   	txtResolvedAddress.setText(R.string.fence_name);
					   	txtResolvedAddress.setText("\u200e" + txtResolvedAddress.getText());
					}
			        ivDevice.setVisibility(View.GONE);
			        txtLastSeen.setVisibility(View.GONE);
				}
				view = myContentsView;
	    	}
	    	else
	    		view = new View(getContext());
	        return(view);
	    }

	    /**
	     * Returning null keeps the map's default window frame, with getInfoContents supplying what
	     * is inside it.
	     */
	    @Override
	    public View getInfoWindow(Marker marker)
	    {	return(null);
	    }
	}
	
	/**
	  * Customizes the heatmap info window contents.
	  */
	private class HeatmapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{	private final View myContentsView;

	    /**
	     * Inflated once, like the track-now adapter, and reused for every heatmap marker.
	     */
	    private HeatmapInfoWindowAdapter()
	    {	if (getContext() != null)
	    		myContentsView = (LayoutInflater.from(getContext())).inflate(R.layout.view_infowindowheatmap, null);
	    	else
	    		myContentsView = null;
	    }
	    
	    /**
	     * Heatmap snippets are "date @ time|battery|charging", with charging as "1" or "0". The
	     * battery part is parsed as an int for both the text and the icon. A marker without a
	     * snippet shows only its title.
	     */
	    @Override
	    public View getInfoContents(Marker marker)
	    {	View view;
	    	if (myContentsView != null)
	    	{	TextView txtDeviceName = ((TextView)myContentsView.findViewById(R.id.txtDeviceName));
	    		TextView txtDateTime = ((TextView)myContentsView.findViewById(R.id.txtDateTime));
	    		TextView txtBatteryLevel = ((TextView)myContentsView.findViewById(R.id.txtBatteryLevel));
		        ImageView ivBatteryLevel = ((ImageView)myContentsView.findViewById(R.id.ivBattery));
		        txtDateTime.setVisibility(View.VISIBLE);
		        txtBatteryLevel.setVisibility(View.VISIBLE);
    			ivBatteryLevel.setVisibility(View.VISIBLE);
				txtDeviceName.setText("\u200e" + marker.getTitle());
				if (marker.getSnippet() != null)
				{	String[] strs = marker.getSnippet().split("\\|");
	    			txtDateTime.setText("\u200e" + strs[0]);
	    			
	    			boolean isCharging;
	    			// Any value other than exactly "1" counts as not charging.
	    			if (strs[2].compareTo("1") == 0)
	    				isCharging = true;
	    			else
	    				isCharging = false;
	    			try
	    			{	String bLevel = getBatteryLevel(Integer.parseInt(strs[1]), isCharging);
	    				txtBatteryLevel.setText("\u200e" + bLevel);
	    			}
					catch (Exception e)
					{	//just in case things are being destroyed
					}
	    			
					Bitmap b = BitmapFactory.decodeResource(getResources(), getBatteryImageResourceID(Integer.parseInt(strs[1]), isCharging));
					if (b != null)
					{	ivBatteryLevel.setVisibility(View.VISIBLE);
						ivBatteryLevel.setImageBitmap(b);
					}
		        	else
		        		ivBatteryLevel.setVisibility(View.GONE);
				}
				else
				{	txtDateTime.setVisibility(View.GONE);
					txtBatteryLevel.setVisibility(View.GONE);
	    			ivBatteryLevel.setVisibility(View.GONE);
				}
				
				view = myContentsView;
	    	}
	    	else
	    		view = new View(getContext());
	        return(view);
	    }

	    @Override
	    public View getInfoWindow(Marker marker)
	    {	return(null);
	    }
	}
	
	/**
	 * Backs the trip dialog with the given list rather than the ArrayAdapter's own storage, which
	 * is why getItem and getCount are overridden. The resource id 0 goes unused because getView
	 * inflates the row layout itself.
	 */
	public class AdapterTrips extends ArrayAdapter<Trip> 
	{	private LayoutInflater inflater = null;
		private ArrayList<Trip> list = null;

		public AdapterTrips(Context context, int resource, ArrayList<Trip> list) 
		{	super(context, resource);
			this.list = list;
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Trip getItem(int pos)
		{	return(list.get(pos));
		}

		@Override
		public int getCount()
		{	return(list.size());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{	View view = convertView;
			Trip item = getItem(position); 
			// The click listener is attached only when a row is first inflated. Recycled rows keep
			// it and only get the new trip as tag.
			if (convertView == null)
			{	view = inflater.inflate(R.layout.view_listitemtrip, null);
				view.setOnClickListener(tripClickListener);
			}
			view.setTag(item);
			view.setBackgroundResource(R.drawable.selector_transparentlightgrey);
			TextView txtName = (TextView)view.findViewById(R.id.txtName);
			TextView txtStartTime = ((TextView)view.findViewById(R.id.txtStartTime));
			// A trip index of -1 stands for all trips. Other rows are numbered from their
			// position, using the locate label for non-VLT devices on the heatmap tab, which needs
			// currentDevice to be set.
			if (item.getIndex() == -1)
			{	txtName.setText(strAllTrips);
				txtStartTime.setVisibility(View.INVISIBLE);
			}
			else
			{	if ((getParentActivityUbTrack() != null) && (getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HEATMAP) && (currentDevice.getUbTrackDeviceType() != Device.UBTRACKDEVICETYPE.VLT))
				{	txtName.setText(Configuration.getLocalizedNumberedString(strLocate, position + 1));
				}
				else
				{	txtName.setText(Configuration.getLocalizedNumberedString(strTrip, position + 1));
				}
				
				txtStartTime.setVisibility(View.VISIBLE);
				txtStartTime.setText("(" + item.getStartTimeString() + " - " + item.getEndTimeString() + ")");
			}
			return(view);
		}
	}
		
	//***************************************************************************************************
	//*
	//* INSTANCE VARIABLES
	//*
	//***************************************************************************************************
	//main views
	private View rlContent = null;
	/**
	 * The open rename dialog, or null once it has been cancelled.
	 */
	private AlertDialog dialogUpdateField = null;
	private View topBarDevices = null;
	private View topBarOneDevice = null;
	private View ivMenu = null;
	private View rlMenu = null;
	private View txtMnuArm = null;
	private View txtMnuHeartBeat = null;
	private View txtMnuLocate = null;
	private View llSeperatorHeartbeat = null;
	private boolean menuShown = false;
	private View txtLeftCommand = null;
	private View txtRightCommand = null;
	private TextView txtTitle = null;
	/**
	 * The map is null when the map fragment could not provide one. Every mode checks it before
	 * drawing.
	 */
	private GoogleMap map = null;
	private View mapView = null;
	private View refreshView = null;
	private View llLiveTracking = null;
	private ImageView ivLiveTracking = null;
	/**
	 * Looked up lazily on first use, like btnPing and txtPing.
	 */
	private View llBlockMap = null;
	private View btnPing = null;
	private TextView txtPing = null;
	
	/**
	 * The name typed in the rename dialog during this edit. Null means untouched, and the center
	 * marker then falls back to the stored name.
	 */
	private String fenceName = null;
	/**
	 * Center of the fence being edited; null when nothing is placed.
	 */
	private LatLng fenceCenterPoint = null;
	/**
	 * Fence radius in metres, set by the resize drag and reset to 1000 by clearMap and each mode
	 * switch.
	 */
	private double radius = 1000; //default
	/**
	 * The circle drawn by displayFence, resized in place by the drag listener.
	 */
	private Circle circle = null;
	/**
	 * The device the fence editor, the heatmap labels and the fetched trip tracks refer to.
	 */
	private Device currentDevice = null;
	/**
	 * Equatorial earth radius in metres, used to turn distances in metres into longitude offsets.
	 */
	private int earthRadius = 6378137;
	private Marker markerRem = null;
	/**
	 * Set by tapping the remove marker and cleared by placing a new center. While it is set,
	 * saveFence deletes the stored fence.
	 */
	private boolean fenceRemoved = false;
	private ImageView ivFenceEnabled = null;
	
	/**
	 * The last date picked in either picker, shared between them. A year or day of 0 means nothing
	 * has been picked; the month is 0-based as in Calendar.
	 */
	private int month = 0;
	private int day = 0;
	private int year = 0;	
	/**
	 * Guarded by lockAutoRefresh, because the loop thread reads it.
	 */
	private boolean autoRefresh = false;
	/**
	 * Set once an SOS device is shown and never cleared in this class.
	 */
	private boolean sosDeviceMode = false;
	private boolean pslDeviceMode = false;
	private Object lockAutoRefresh = new Object();
	/**
	 * The current loop thread, kept so a second one is not started while it is alive.
	 */
	private Thread thAutoRefresh = null;
	
	//history track
	private ArrayList<Trip> histoTrackTrips = null;
	/**
	 * The trip list dialog while it is open; the row click dismisses it and clears the field.
	 */
	private AlertDialog alertTrips = null;
	/**
	 * Its tag holds the trip currently shown.
	 */
	private View llTrips = null;
	private TextView txtTrip = null;
	private View llGeoFenceName = null;
	private TextView txtGeoFenceName = null;
	
	//translations
	private String strTrip = null;
	private String strLocate = null;
	private String strAllTrips = null;
	private String strTripStart = null;
	private View btnArm = null;
	
	//instance variables
	private ArrayList<Device> selectedDevices = new ArrayList<Device>();
	/**
	 * Shared by every fetch in this fragment; stopAutoRefreshLocation clears its workers.
	 */
	private WorkerFunnel funnel = new WorkerFunnel(1);
	/**
	 * Milliseconds of the last mode setup or successful fetch, starting at creation.
	 * reloadIfOutdated compares against it.
	 */
	private long lastFetch = (new Date()).getTime();
	private TextView txtLastSeen = null;
	private TextView txtBatteryStatus = null;
}
