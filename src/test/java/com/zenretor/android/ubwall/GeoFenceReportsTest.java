/*
 * Drives the tracker screen under Robolectric to check two journeys: editing a device's geofences,
 * and reading its report entries down to one shown on the map. Each test opens "My Car" through
 * AppDriver and waits for its map marker, so the device data is loaded before any tap. It then
 * clicks views and calls the GoogleMap listeners directly, as a user's taps and drags would. It
 * checks the screen and the server's saved JSON for the car. The helpers find rows by the
 * GeoFence, DeviceSetting or ReportEntry object in a view's tag, and fence() rereads the server's
 * fence array on every call.
 */
package com.zenretor.android.ubwall;

import static com.zenretor.android.ubwall.AppDriver.find;
import static com.zenretor.android.ubwall.AppDriver.open;
import static com.zenretor.android.ubwall.AppDriver.page;
import static com.zenretor.android.ubwall.AppDriver.pager;
import static com.zenretor.android.ubwall.AppDriver.text;
import static com.zenretor.android.ubwall.TrackerTest.map;
import static com.zenretor.android.ubwall.TrackerTest.marker;
import static com.zenretor.android.ubwall.TrackerTest.markers;
import static com.zenretor.android.ubwall.TrackerTest.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DeviceSetting;
import com.zenretor.android.ubwall.data.GeoFence;
import com.zenretor.android.ubwall.data.ReportEntry;
import com.zenretor.android.ubwall.fragments.FragmentDeviceDetails;
import com.zenretor.android.ubwall.fragments.FragmentGeoFences;
import com.zenretor.android.ubwall.fragments.FragmentMap;
import com.zenretor.android.ubwall.fragments.FragmentReportEntries;
import com.zenretor.android.ubwall.fragments.FragmentReports;
import com.zenretor.android.ubwall.fragments.FragmentUbTrackSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/**
 * The tracker's geofences (J22) and reports (J25).
 */
@RunWith(RobolectricTestRunner.class)
public class GeoFenceReportsTest {

	/**
	 * Key under which the server's record of the car is read: its saved fences in fence() and its
	 * last-seen time in the reports test.
	 */
	private static final String CAR = "356000000000001";

	/**
	 * J22: from the device's settings, the geofence list; a fence added on the map, resized,
	 * renamed and switched off; another switched on; a third deleted. The server keeps each save
	 * and the list shows it.
	 */
	@Test
	public void geofencesAreAddedEditedAndDeleted() throws Exception {
		FragmentActivityUbTrack track = open("My Car");
		AppDriver.waitFor(() -> markers(track, "My Car") == 1);
		View list = openFences(track);
		// The seeded data already holds Office switched off; the second part of the test switches
		// it on.
		assertTrue(AppDriver.texts(list).contains("Office (disabled)"));
		ViewPager pager = pager(track);
		View mapPage = page(track, FragmentMap.class);
		GoogleMap map = map(track);

		list.findViewById(R.id.ivAddFence).performClick();
		// Adding a fence moves the pager to item 0, the map page, where the new fence is placed.
		assertEquals(0, pager.getCurrentItem());
		// A map tap sets the new fence's centre, and the fence starts with a 1000 m radius.
		map.getOnMapClickListener().onMapClick(new LatLng(25.21, 55.30));
		assertEquals(1000, map.getCircles().get(0).getRadius(), 0.5);
		Marker bound = marker(track, "bound");
		// Moves the radius handle 400 m due east. One degree of longitude is about 111320 m ×
		// cos(latitude); at 25.21° that is 111320 × 0.9048 ≈ 100720 m, so 400 m is about 0.00397°.
		// The 2 m tolerance below covers this approximation.
		bound.setPosition(new LatLng(25.21, 55.30 + 400 / (111320 * Math.cos(Math.toRadians(25.21)))));
		// setPosition alone does not reach the app, so the drag-end callback is fired by hand, as
		// the map would fire it after a real drag.
		map.getOnMarkerDragListener().onMarkerDragEnd(bound);
		assertEquals(400, map.getCircles().get(0).getRadius(), 2);
		// The first marker's info window opens the rename dialog, whose positive button applies
		// the typed name.
		map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(0));
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.edtInput)).setText("School");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the posted UI work run before the marker's title is read.
		AppDriver.idle();
		assertEquals("School", map.getMarkers().get(0).getTitle());
		// The enabled toggle switches the new fence off, and txtRightCommand saves it; the server
		// must then hold df_enabled 0.
		mapPage.findViewById(R.id.ivFenceEnabled).performClick();
		mapPage.findViewById(R.id.txtRightCommand).performClick();
		// The save counts as done only once the pager is back on item 22 and the list shows the
		// new label; reading the server earlier could find the old data.
		AppDriver.waitFor(() -> pager.getCurrentItem() == 22 && AppDriver.texts(list).contains("School (disabled)"));
		JSONObject school = fence("School");
		assertEquals(0, school.getInt("df_enabled"));
		// The server keeps the fence's shape as a JSON string inside df_structure, so it is parsed
		// a second time to read lat, lon and radius.
		JSONObject area = new JSONObject(school.getString("df_structure"));
		assertEquals(25.21, area.getDouble("lat"), 1e-6);
		assertEquals(55.30, area.getDouble("lon"), 1e-6);
		assertEquals(400, area.getDouble("radius"), 2);

		// Opening a saved fence draws only its own circle; Office's seeded radius is 150 m.
		row(list, "Office").performClick();
		AppDriver.waitFor(() -> map.getCircles().size() == 1);
		assertEquals(150, map.getCircles().get(0).getRadius(), 0.5);
		mapPage.findViewById(R.id.ivFenceEnabled).performClick();
		mapPage.findViewById(R.id.txtRightCommand).performClick();
		// Once Office is switched on, its label loses the "(disabled)" suffix.
		AppDriver.waitFor(() -> pager.getCurrentItem() == 22 && !AppDriver.texts(list).contains("Office (disabled)"));
		assertEquals(1, fence("Office").getInt("df_enabled"));

		row(list, "Home").performClick();
		AppDriver.waitFor(() -> map.getCircles().size() == 1);
		// The "rem" marker removes the circle on the map at once. The delete reaches the server
		// only when txtRightCommand saves.
		map.getOnMarkerClickListener().onMarkerClick(marker(track, "rem"));
		assertTrue(map.getCircles().isEmpty());
		mapPage.findViewById(R.id.txtRightCommand).performClick();
		AppDriver.waitFor(() -> pager.getCurrentItem() == 22 && row(list, "Home") == null);
		assertNull(fence("Home"));
		// Checks that the delete removed only Home and left the other two fences.
		assertTrue(row(list, "School") != null && row(list, "Office") != null);
	}

	/**
	 * J25: reports from the day the car was last seen, the vehicle status alerts of that range,
	 * and its over-speed entry shown on the map.
	 */
	@Test
	public void reportEntriesOfADateRangeAndOneOnTheMap() throws Exception {
		FragmentActivityUbTrack track = open("My Car");
		AppDriver.waitFor(() -> markers(track, "My Car") == 1);
		// Opens the reports page; the wait on svContent means its form has loaded before the date
		// is picked.
		track.findViewById(R.id.llReports).performClick();
		View reports = page(track, FragmentReports.class);
		AppDriver.waitFor(() -> reports.findViewById(R.id.svContent).isShown());
		reports.findViewById(R.id.rlStartDate).performClick();
		Calendar day = Calendar.getInstance();
		// ud_lastseen is in seconds and Calendar takes milliseconds, hence the × 1000. Starting
		// the range on that day keeps the car's alerts inside it.
		day.setTimeInMillis(AppDriver.server().device(CAR).getLong("ud_lastseen") * 1000);
		pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// Configuration.getDate takes seconds, so the picked day is divided back by 1000 before it
		// is compared with the label.
		assertEquals(Configuration.getDate(day.getTimeInMillis() / 1000), text(reports, R.id.txtStartDateVal));
		assertFalse(reports.findViewById(R.id.rlSOSAlerts).isShown());

		// All of the car's alerts come newest first, as the order mark shows; Order turns them round
		reports.findViewById(R.id.rlShowAll).performClick();
		View entries = page(track, FragmentReportEntries.class);
		ListView list = entries.findViewById(R.id.lstEntries);
		// Entries load asynchronously, so the test waits for the adapter to be set and to hold all
		// 3 alerts.
		AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("Over speed, Power disconnected, Device armed", messages(list));
		entries.findViewById(R.id.btnOrder).performClick();
		assertEquals("Device armed, Power disconnected, Over speed", messages(list));
		// Leaves the entries page so that the next category can be opened from the reports page.
		entries.findViewById(R.id.txtLeftCmd).performClick();

		reports.findViewById(R.id.rlVehicleStatus).performClick();
		// The entries page is reused, so the test also waits for "Device armed" to disappear;
		// otherwise it could read the earlier full list.
		AppDriver.waitFor(() -> find(entries, v -> v.getTag() instanceof ReportEntry) != null && !AppDriver.texts(entries).contains("Device armed"));
		String shown = AppDriver.texts(entries);
		// Passing the shown text as the failure message reports what the page really held.
		assertTrue(shown, shown.contains("Over speed") && shown.contains("75 km/h") && shown.contains("My Car"));
		assertFalse(shown, shown.contains("Device armed") || shown.contains("Power disconnected"));

		find(entries, v -> v.getId() == R.id.rlMap).performClick();
		ViewPager pager = pager(track);
		GoogleMap map = map(track);
		// Only the entry's own marker must be on the map, at zoom 17 exactly, with the entry's
		// message as the last-seen label.
		AppDriver.waitFor(() -> pager.getCurrentItem() == 0 && map.getMarkers().size() == 1);
		assertEquals(25.195, map.getMarkers().get(0).getPosition().latitude, 1e-6);
		assertEquals(55.279, map.getMarkers().get(0).getPosition().longitude, 1e-6);
		assertEquals(17, map.getCameraPosition().zoom, 0);
		assertEquals("Over speed", text(page(track, FragmentMap.class), R.id.txtLastSeen));
	}

	// --------------------------------------------------------------------------

	/** The report entries' messages in the list's order */
	private static String messages(ListView list) {
		// Reads the ReportEntry objects from the adapter rather than from the row views, so rows
		// that are not laid out count too. getAdapter() is called without a null check, so callers
		// wait for the adapter first. An empty list gives "".
		java.util.List<String> shown = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shown.add(((ReportEntry) list.getAdapter().getItem(i)).getMSG());
		return String.join(", ", shown);
	}

	/** Devices footer, the device's settings row, its geofence row: the list page */
	private static View openFences(FragmentActivityUbTrack track) throws Exception {
		// The path is the Devices footer, then the device-details row whose DeviceSetting has the
		// localized settings name, then the geofence row on the settings page. The row is looked
		// up again after the wait because the wait only reports that it exists.
		track.findViewById(R.id.llDevices).performClick();
		View details = page(track, FragmentDeviceDetails.class);
		String settings = track.getString(R.string.device_ubtracksetting);
		AppDriver.waitFor(() -> find(details, v -> v.getTag() instanceof DeviceSetting && ((DeviceSetting) v.getTag()).getName().equals(settings)) != null);
		find(details, v -> v.getTag() instanceof DeviceSetting && ((DeviceSetting) v.getTag()).getName().equals(settings)).performClick();
		page(track, FragmentUbTrackSettings.class).findViewById(R.id.rlGeoFence).performClick();
		View list = page(track, FragmentGeoFences.class);
		// The Home row appearing shows that the fence list has loaded.
		AppDriver.waitFor(() -> row(list, "Home") != null);
		return list;
	}

	private static View row(View list, String name) {
		// Returns the first view whose tag is a GeoFence with this name, or null when there is
		// none. Calling equals on the given name means a fence with a null name does not throw.
		return find(list, v -> v.getTag() instanceof GeoFence && name.equals(((GeoFence) v.getTag()).getGeoFenceName()));
	}

	/** The car's fence with this name as the server keeps it, or null */
	private static JSONObject fence(String name) throws Exception {
		// Reread on every call, so the result reflects the latest save. optString gives "" when
		// df_name is missing, so such entries never match. With duplicate names, the first one
		// wins.
		JSONArray fences = AppDriver.server().device(CAR).getJSONArray("ud_fences");
		for (int i = 0; i < fences.length(); i++) {
			if (name.equals(fences.getJSONObject(i).optString("df_name")))
				return fences.getJSONObject(i);
		}
		return null;
	}
}
