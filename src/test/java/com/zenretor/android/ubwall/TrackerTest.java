package com.zenretor.android.ubwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenretor.android.ubwall.data.AspentaItem;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.fragments.FragmentMap;
import com.zenretor.android.ubwall.fragments.FragmentSelectDevice;
import com.zenretor.android.ubwall.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

/**
 * The tracker screen's map pages: J17 track now, J18 HistoTrack, J19 heatmap, J30 device types.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	private static final String VAN = "356000000000006";

	/**
	 * J17 for a vehicle tracker: its marker where the server has it, the top bar, a heartbeat
	 * line over the WebSocket, a refresh after it moved, and a second tracker chosen in
	 * SelectDevice.
	 */
	@Test
	public void trackNowShowsVehicleTrackersAndTheirChanges() throws Exception {
		FragmentActivityUbTrack track = open("annasmith", "Anna12345", "Delivery van");
		StandInServer server = AppDriver.server();
		JSONObject van = server.device(VAN);
		AppDriver.waitFor(() -> markers(track, "Delivery van") == 1);
		assertAt(marker(track, "Delivery van"), van.getDouble("ud_lastlat"), van.getDouble("ud_lastlon"));
		View map = page(track, FragmentMap.class).getView();
		assertEquals("Delivery van", text(map, R.id.txtDeviceName));
		assertEquals("92%", text(map, R.id.txtBatterystatus));

		AppDriver.waitFor(() -> server.isSubscribed(VAN));
		server.push(VAN, VAN + ",R,B41");
		AppDriver.waitFor(() -> "41%".equals(text(map, R.id.txtBatterystatus)));

		server.pushPosition(VAN, 25.25, 55.31, 40);
		map.findViewById(R.id.ivRefresh).performClick();
		AppDriver.waitFor(() -> markers(track, "Delivery van") == 1 && marker(track, "Delivery van").getPosition().latitude == 25.25);
		assertAt(marker(track, "Delivery van"), 25.25, 55.31);

		map.findViewById(R.id.rlOneDevice).performClick();
		View select = page(track, FragmentSelectDevice.class).getView();
		AppDriver.waitFor(() -> row(select, "My Car") != null);
		row(select, "My Car").performClick();
		select.findViewById(R.id.txtRightCmd).performClick();
		// The map now shows the trackers the server keeps as selected.
		AppDriver.waitFor(() -> markers(track, "My Car") == 1 && markers(track, "Delivery van") == 1);
		assertEquals(View.VISIBLE, map.findViewById(R.id.rlDevices).getVisibility());
	}

	// --------------------------------------------------------------------------

	/** Signs in, waits for the device's tile on Home and opens it */
	static FragmentActivityUbTrack open(String user, String password, String deviceName) throws Exception {
		ActivityHome home = AppDriver.signIn(user, password);
		View root = home.getWindow().getDecorView();
		AppDriver.waitFor(() -> row(root, deviceName) != null);
		row(root, deviceName).performClick();
		return AppDriver.next(home);
	}

	/** The shown view whose tag is the named device (or a Home item of it) */
	static View row(View root, String deviceName) {
		return find(root, v -> {
			Object tag = v.getTag();
			if (tag instanceof AspentaItem)
				tag = ((AspentaItem) tag).getDevice();
			return tag instanceof Device && deviceName.equals(((Device) tag).getName());
		});
	}

	static View find(View v, Predicate<View> p) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T page(Activity a, Class<T> cls) {
		for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f))
				return (T) f;
		}
		throw new AssertionError("no page " + cls.getSimpleName());
	}

	static GoogleMap map(Activity a) {
		return ((SupportMapFragment) page(a, FragmentMap.class).getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static int markers(Activity a, String title) {
		int n = 0;
		for (Marker m : map(a).getMarkers())
			n += title.equals(m.getTitle()) ? 1 : 0;
		return n;
	}

	static Marker marker(Activity a, String title) {
		for (Marker m : map(a).getMarkers()) {
			if (title.equals(m.getTitle()))
				return m;
		}
		return null;
	}

	static void assertAt(Marker m, double lat, double lon) {
		LatLng p = m.getPosition();
		assertEquals(lat, p.latitude, 1e-6);
		assertEquals(lon, p.longitude, 1e-6);
	}
}
