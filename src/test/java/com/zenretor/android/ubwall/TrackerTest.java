package com.zenretor.android.ubwall;

import static com.zenretor.android.ubwall.AppDriver.find;
import static com.zenretor.android.ubwall.AppDriver.fragment;
import static com.zenretor.android.ubwall.AppDriver.open;
import static com.zenretor.android.ubwall.AppDriver.page;
import static com.zenretor.android.ubwall.AppDriver.pager;
import static com.zenretor.android.ubwall.AppDriver.text;
import static com.zenretor.android.ubwall.AppDriver.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DeviceType;
import com.zenretor.android.ubwall.data.Trip;
import com.zenretor.android.ubwall.fragments.FragmentDeviceTypes;
import com.zenretor.android.ubwall.fragments.FragmentMap;
import com.zenretor.android.ubwall.fragments.FragmentSelectDevice;
import com.zenretor.android.ubwall.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tracker screen's map pages: J17 track now, J18 HistoTrack, J19 heatmap, J30 device types.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	private static final String VAN = "356000000000006";
	private static final String TAG = "356000000000002";
	private static final String CAR = "356000000000001";

	/**
	 * J17 for a vehicle tracker: its marker where the server has it, the top bar, a heartbeat
	 * line over the WebSocket, a refresh after it moved, and a second tracker chosen in
	 * SelectDevice.
	 */
	@Test
	public void trackNowShowsVehicleTrackersAndTheirChanges() throws Exception {
		FragmentActivityUbTrack track = open(AppDriver.signIn("annasmith", "Anna12345"), "Delivery van");
		StandInServer server = AppDriver.server();
		JSONObject van = server.device(VAN);
		AppDriver.waitFor(() -> markers(track, "Delivery van") == 1);
		assertAt(marker(track, "Delivery van"), van.getDouble("ud_lastlat"), van.getDouble("ud_lastlon"));
		View map = page(track, FragmentMap.class);
		assertEquals("Delivery van", text(map, R.id.txtDeviceName));
		assertEquals("92%", text(map, R.id.txtBatterystatus));

		// A heartbeat line: battery and last seen (now) in the top bar
		String seen = text(map, R.id.txtLastSeen);
		AppDriver.waitFor(() -> server.isSubscribed(VAN));
		server.push(VAN, VAN + ",R,B41");
		AppDriver.waitFor(() -> "41%".equals(text(map, R.id.txtBatterystatus)));
		assertTrue(!seen.equals(text(map, R.id.txtLastSeen)));

		// The lines a vehicle tracker's screen reads carry no position: the moved tracker shows
		// on refresh (or polling).
		server.pushPosition(VAN, 25.25, 55.31, 40);
		map.findViewById(R.id.ivRefresh).performClick();
		AppDriver.waitFor(() -> markers(track, "Delivery van") == 1 && marker(track, "Delivery van").getPosition().latitude == 25.25);
		assertAt(marker(track, "Delivery van"), 25.25, 55.31);

		map.findViewById(R.id.rlOneDevice).performClick();
		View select = page(track, FragmentSelectDevice.class);
		AppDriver.waitFor(() -> tile(select, "My Car") != null);
		tile(select, "My Car").performClick();
		select.findViewById(R.id.txtRightCmd).performClick();
		// The map now shows the trackers the server keeps as selected.
		AppDriver.waitFor(() -> markers(track, "My Car") == 1 && markers(track, "Delivery van") == 1);
		assertEquals(View.VISIBLE, map.findViewById(R.id.rlDevices).getVisibility());
	}

	/**
	 * J17 for a personal safety locator: a GPS report line over the WebSocket moves its marker
	 * (the PSL listener must apply the line to the device).
	 */
	@Test
	public void trackNowMovesLocatorWithLivePosition() throws Exception {
		FragmentActivityUbTrack track = open("Kid's tag");
		StandInServer server = AppDriver.server();
		JSONObject tag = server.device(TAG);
		AppDriver.waitFor(() -> markers(track, "Kid's tag") == 1);
		assertAt(marker(track, "Kid's tag"), tag.getDouble("ud_lastlat"), tag.getDouble("ud_lastlon"));

		AppDriver.waitFor(() -> server.isSubscribed(TAG));
		server.pushPosition(TAG, 25.2301, 55.2802, 0);
		AppDriver.waitFor(() -> markers(track, "Kid's tag") == 1 && marker(track, "Kid's tag").getPosition().latitude == 25.2301);
		assertAt(marker(track, "Kid's tag"), 25.2301, 55.2802);
	}

	/**
	 * J18: the HistoTrack tab shows the last trip of the day the vehicle was last seen, with its
	 * route from the directions service and its length; a picked date lists its trips, and
	 * another trip is drawn with its own route.
	 */
	@Test
	public void histoTrackShowsTripRoutesOfADay() throws Exception {
		FragmentActivityUbTrack track = open("My Car");
		AppDriver.waitFor(() -> markers(track, "My Car") == 1);
		track.findViewById(R.id.llHistoTrack).performClick();
		View map = page(track, FragmentMap.class);
		AppDriver.waitFor(() -> map(track).getPolylines().size() == 1);
		assertRoute(map(track).getPolylines().get(0).getPoints(), 25.185, 55.2885, 25.1972, 55.2744);
		assertEquals(6, map(track).getMarkers().size());
		assertEquals("Trip distance: 2.0 km", text(map, R.id.txtBatterystatus));

		// The day before the last one seen, then back to that day: its two trips
		map.findViewById(R.id.btnDate).performClick();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(AppDriver.server().device(CAR).getLong("ud_lastseen") * 1000);
		Calendar before = (Calendar) day.clone();
		before.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DAY_OF_MONTH));
		AppDriver.waitFor(() -> ShadowToast.showedToast("No history for this day."));
		assertEquals(0, map(track).getMarkers().size());
		map.findViewById(R.id.btnDate).performClick();
		pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		AppDriver.waitFor(() -> map(track).getMarkers().size() == 6);

		map.findViewById(R.id.llTrips).performClick();
		View trips = ShadowDialog.getLatestDialog().findViewById(R.id.lstItems);
		AppDriver.waitFor(() -> find(trips, v -> v.getTag() instanceof Trip && ((Trip) v.getTag()).getIndex() == 0) != null);
		assertTrue(AppDriver.texts(trips).contains("Trip 2"));
		find(trips, v -> v.getTag() instanceof Trip && ((Trip) v.getTag()).getIndex() == 0).performClick();
		AppDriver.waitFor(() -> map(track).getMarkers().size() == 7);
		assertRoute(map(track).getPolylines().get(0).getPoints(), 25.2048, 55.2708, 25.185, 55.2885);
		assertEquals("Trip 1", text(map, R.id.txtTrip));
		assertEquals("Trip distance: 2.9 km", text(map, R.id.txtBatterystatus));
	}

	/**
	 * J19: the heatmap of the locator's last day, one marker per position, and the info window of
	 * one of them (time and battery).
	 */
	@Test
	public void heatmapShowsEachPositionOfTheDay() throws Exception {
		FragmentActivityUbTrack track = open("Kid's tag");
		AppDriver.waitFor(() -> markers(track, "Kid's tag") == 1);
		track.findViewById(R.id.rlHeatmap).performClick();
		AppDriver.waitFor(() -> map(track).getMarkers().size() == 7);
		List<Marker> positions = map(track).getMarkers();
		assertEquals(25.21, positions.get(0).getPosition().latitude, 1e-6);
		assertEquals(25.214, positions.get(6).getPosition().latitude, 1e-6);
		assertEquals("Locate 1", text(page(track, FragmentMap.class), R.id.txtTrip));

		Marker third = positions.get(2);
		String window = AppDriver.texts(map(track).getInfoWindowAdapter().getInfoContents(third));
		assertTrue(window, window.contains("Kid's tag (6 km/h)"));
		assertTrue(window, window.contains("68%"));
		assertTrue(window, window.contains(Configuration.getHistoTime(AppDriver.server().device(TAG).getLong("ud_lastseen") - 4 * 600)));
	}

	/**
	 * J30: SelectDevice opens the device types page; saving there returns to SelectDevice with its
	 * list (reload(null) must not iterate a null list), which still saves.
	 */
	@Test
	public void deviceTypesSaveReturnsToSelectDevice() throws Exception {
		FragmentActivityUbTrack track = open(AppDriver.signIn("annasmith", "Anna12345"), "Delivery van");
		AppDriver.waitFor(() -> markers(track, "Delivery van") == 1);
		page(track, FragmentMap.class).findViewById(R.id.rlOneDevice).performClick();
		View select = page(track, FragmentSelectDevice.class);
		AppDriver.waitFor(() -> tile(select, "My Car") != null);

		select.findViewById(R.id.txtDeviceTypes).performClick();
		ViewPager pager = pager(track);
		assertEquals(2, pager.getCurrentItem());
		View types = page(track, FragmentDeviceTypes.class);
		AppDriver.waitFor(() -> find(types, v -> v.getTag() instanceof DeviceType) != null);
		assertTrue(AppDriver.texts(types).contains("Vehicle tracker"));
		find(types, v -> v.getTag() instanceof DeviceType).performClick();
		types.findViewById(R.id.txtRightCmd).performClick();

		AppDriver.waitFor(() -> pager.getCurrentItem() == 1 && tile(select, "My Car") != null);
		assertTrue(tile(select, "Delivery van") != null);
		select.findViewById(R.id.txtRightCmd).performClick();
		AppDriver.waitFor(() -> pager.getCurrentItem() == 0 && markers(track, "Delivery van") == 1);
	}

	/**
	 * The keep-alive loops of the vehicle tracker and of the locator subscribe again once the
	 * events socket is back (they used to unsubscribe), so live lines reach the screen again.
	 */
	@Test
	public void keepAliveSubscribesAgainWhenTheSocketIsBack() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		StandInServer server = AppDriver.server();
		server.setEventsDown(true);
		FragmentActivityUbTrack car = open(home, "My Car");
		AppDriver.waitFor(() -> markers(car, "My Car") == 1);
		server.setEventsDown(false);
		waitLong(() -> server.isSubscribed(CAR));
		server.push(CAR, CAR + ",R,B33");
		View map = page(car, FragmentMap.class);
		AppDriver.waitFor(() -> "33%".equals(text(map, R.id.txtBatterystatus)));
		// Back on Home: the tracker screen closes and its keep-alive loop ends.
		AppDriver.close(car);

		server.setEventsDown(true);
		FragmentActivityUbTrack tag = open(home, "Kid's tag");
		AppDriver.waitFor(() -> markers(tag, "Kid's tag") == 1);
		server.setEventsDown(false);
		waitLong(() -> server.isSubscribed(TAG));
		server.pushPosition(TAG, 25.2222, 55.2777, 0);
		AppDriver.waitFor(() -> markers(tag, "Kid's tag") == 1 && marker(tag, "Kid's tag").getPosition().latitude == 25.2222);
	}

	// --------------------------------------------------------------------------

	/** As AppDriver.waitFor, for up to 45 s: a keep-alive loop acts every 30 s */
	static void waitLong(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 45000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			AppDriver.idle();
			Thread.sleep(100);
		}
	}

	static void pickDate(int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	/** The route starts and ends at the given points and has points between them */
	static void assertRoute(List<LatLng> route, double lat0, double lon0, double lat1, double lon1) {
		assertTrue(route.size() > 2);
		assertEquals(lat0, route.get(0).latitude, 1e-6);
		assertEquals(lon0, route.get(0).longitude, 1e-6);
		assertEquals(lat1, route.get(route.size() - 1).latitude, 1e-6);
		assertEquals(lon1, route.get(route.size() - 1).longitude, 1e-6);
	}

	static GoogleMap map(Activity a) {
		return ((SupportMapFragment) fragment(a, FragmentMap.class).getChildFragmentManager().findFragmentById(R.id.map)).getMap();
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
