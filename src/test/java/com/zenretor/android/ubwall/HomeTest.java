/*
 * Checks the Home screen under Robolectric from a signed-in start: the grid and the remembered
 * list, the owned and shared tabs, and pull-to-refresh. It also checks that tile taps start the
 * tracker or gate screens, that a lone device opens at once, and the offline re-login and logout
 * paths. Every test signs in through AppDriver and reads state from AppDriver.server() and from
 * the "ubwall" shared preferences, whose PROFILE entry holds the signed-in profile as JSON. One
 * test points AppDriver.standIn at a modified seed file and resets it in finally, so later tests
 * get the default server. The rows() and row() helpers read the list by building each adapter
 * view.
 */
package com.zenretor.android.ubwall;

import static com.zenretor.android.ubwall.AppDriver.pull;
import static com.zenretor.android.ubwall.AppDriver.started;
import static com.zenretor.android.ubwall.AppDriver.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Group;
import com.zenretor.android.ubwall.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J1 (a signed-in user starts the app), J10 (devices on Home) and J6 (log out from the drawer).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void signedInStartLandsOnHomeWithDevicesInGridAndRememberedList() throws Exception {
		AppDriver.signIn("demouser", "Demo12345");
		Activity home = AppDriver.start();
		assertEquals(ActivityHome.class, home.getClass());
		View grid = home.findViewById(R.id.llContent);
		// Waits for "All gates", the last name checked below, before reading the tiles.
		AppDriver.waitFor(() -> AppDriver.texts(grid).contains("All gates"));
		String tiles = AppDriver.texts(grid);
		for (String name : new String[] { "Vehicle tracker", "My Car", "Kid's tag", "Pet tracker", "Grandpa SOS", "Site helmet", "Home gate",
				"Office gate", "All gates" })
			assertTrue(name + " in " + tiles, tiles.contains(name));
		// The tabs are hidden in grid mode; ivSett switches Home to the list and shows them.
		assertEquals(View.GONE, home.findViewById(R.id.llTabs).getVisibility());

		home.findViewById(R.id.ivSett).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.llTabs).getVisibility());
		assertTrue(rows(home).contains("Home gate"));

		// The choice is remembered: the next start shows the list.
		home = AppDriver.start();
		assertEquals(ActivityHome.class, home.getClass());
		// Copies home into a variable that never changes, because home is reassigned and the
		// lambda needs an effectively final variable.
		Activity again = home;
		AppDriver.waitFor(() -> rows(again).contains("All gates"));
		// A restart keeps list mode: the list is visible and the grid's scroll view is gone.
		assertEquals(View.VISIBLE, home.findViewById(R.id.lstViewList).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.scContent).getVisibility());
	}

	@Test
	public void tabsFilterOwnedAndSharedDevices() throws Exception {
		ActivityHome home = listView();
		home.findViewById(R.id.llTabOwned).performClick();
		String owned = rows(home);
		assertTrue(owned, owned.contains("My Car") && owned.contains("Home gate") && owned.contains("All gates"));
		// The Owned tab leaves out devices shared with the user.
		assertFalse(owned, owned.contains("Site helmet") || owned.contains("Hard hat tracker"));

		home.findViewById(R.id.llTabShared).performClick();
		String shared = rows(home);
		// startsWith also checks the order: Hard hat tracker comes before Site helmet at the top
		// of the Shared tab.
		assertTrue(shared, shared.startsWith("Hard hat tracker\nSite helmet\n"));
		assertFalse(shared, shared.contains("My Car") || shared.contains("All gates"));

		home.findViewById(R.id.llTabAll).performClick();
		assertTrue(rows(home).contains("Site helmet") && rows(home).contains("My Car"));
	}

	@Test
	public void pullToRefreshShowsWhatChangedOnTheServer() throws Exception {
		ActivityHome home = listView();
		String before = row(home, "My Car");
		// Changes the car's position on the server only, so the row changes only if the pull
		// really reloads from the server.
		AppDriver.server().pushPosition("356000000000001", 25.2, 55.3, 0);
		pull(home.findViewById(R.id.swipe_containerlist));
		// The test waits for any change to the row, then checks that the row still starts with the
		// name and then the last-seen line.
		AppDriver.waitFor(() -> !row(home, "My Car").equals(before));
		assertTrue(row(home, "My Car").startsWith("My Car\nLast seen on "));
	}

	@Test
	public void tappingATileOpensTheTrackerOrTheGateScreen() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		View grid = home.findViewById(R.id.llContent);
		AppDriver.waitFor(() -> AppDriver.texts(grid).contains("All gates"));

		Intent opened = tap(home, grid, "My Car");
		assertEquals(FragmentActivityUbTrack.class.getName(), opened.getComponent().getClassName());
		// The tracker gets the Device as a parcelable "device" extra.
		Device car = opened.getParcelableExtra("device");
		assertEquals("356000000000001", car.getImsi());

		opened = tap(home, grid, "Home gate");
		assertEquals(FragmentActivityUbGate.class.getName(), opened.getComponent().getClassName());
		assertEquals("356000000000201", ((Device) opened.getParcelableExtra("device")).getImsi());

		opened = tap(home, grid, "All gates");
		assertEquals(FragmentActivityUbGate.class.getName(), opened.getComponent().getClassName());
		// A group tile passes the Group as a "group" extra instead of a device.
		Group group = opened.getParcelableExtra("group");
		assertEquals(2, group.getDevices().size());
	}

	@Test
	public void aSingleDeviceOpensAtStartButNotOnRefresh() throws Exception {
		// bobjones is given one device: Grandpa SOS, shared with him.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(StandInServer.DEFAULTDATA.toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < seed.getJSONArray("devices").length(); i++) {
			if (seed.getJSONArray("devices").getJSONObject(i).getLong("ud_id") == 104)
				seed.getJSONArray("devices").getJSONObject(i).getJSONArray("shares").put(4);
		}
		File file = new File("target/single-device/standin-data.json");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		// AppDriver builds its server from this supplier, so this sign-in sees the modified data.
		AppDriver.standIn = () -> new StandInServer(file);
		try {
			ActivityHome home = AppDriver.signIn("bobjones", "Bobjones123");
			// With a single device, sign-in goes straight to that device's tracker.
			Intent opened = started();
			assertEquals(FragmentActivityUbTrack.class.getName(), opened.getComponent().getClassName());
			assertEquals("356000000000004", ((Device) opened.getParcelableExtra("device")).getImsi());

			SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_containergrid);
			pull(swipe);
			// Waits for the refresh to start and then to end, so the check that no screen was
			// started covers the whole refresh.
			AppDriver.waitFor(() -> swipe.isRefreshing());
			AppDriver.waitFor(() -> !swipe.isRefreshing());
			// null means the refresh opened no screen: only the start path opens a lone device.
			assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			assertTrue(AppDriver.texts(home.findViewById(R.id.llContent)).contains("Grandpa SOS"));

			// Once that device is dropped, Home shows no tile at all.
			FragmentActivity track = AppDriver.open(home, "Grandpa SOS");
			View details = AppDriver.details(track);
			AppDriver.row(details.findViewById(R.id.lstSettings), "Remove shared device").performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Confirming the removal finishes the tracker, and returnResult hands its result back
			// to Home, which then drops the tile.
			AppDriver.waitFor(track::isFinishing);
			AppDriver.returnResult(track, home);
			AppDriver.waitFor(() -> !AppDriver.texts(home.findViewById(R.id.llContent)).contains("Grandpa SOS"));
		} finally {
			// Reset even on failure, so other tests do not run against this file.
			AppDriver.standIn = null;
		}
	}

	/** A sign-in again that can't reach the server leaves the user signed in, with the password kept */
	@Test
	public void aReloginWithoutTheServerKeepsTheUserSignedIn() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		// The session is dropped, as after the server's "session expired" answer, and then the
		// server can't be reached.
		DataAccess.getInstance().getMyProfile().setSession(null);
		AppDriver.server().stop();
		SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_containergrid);
		pull(swipe);
		// The failed refresh says so.
		assertEquals(home.getString(R.string.err_generic), AppDriver.message());
		assertFalse(home.isFinishing());
		// "{}" as the default makes optString return "" when nothing is stored.
		String stored = RuntimeEnvironment.getApplication().getSharedPreferences("ubwall", Context.MODE_PRIVATE).getString("PROFILE", "{}");
		assertEquals("Demo12345", new JSONObject(stored).optString("u_password"));
	}

	@Test
	public void logoutFromTheDrawerEndsTheSessionAndShowsWelcome() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		assertTrue(AppDriver.server().signedIn("demouser"));
		home.findViewById(R.id.rlLogout).performClick();
		Activity welcome = AppDriver.next(home);
		assertEquals(ActivityWelcome.class, welcome.getClass());
		assertTrue(home.isFinishing());
		assertFalse(AppDriver.server().signedIn("demouser"));
		String stored = RuntimeEnvironment.getApplication().getSharedPreferences("ubwall", Context.MODE_PRIVATE).getString("PROFILE", "{}");
		// optString gives "" both for an empty password and for a missing one, so either way
		// counts as cleared.
		assertEquals("", new JSONObject(stored).optString("u_password"));
		// With the password gone, the next start goes to Welcome.
		assertEquals(ActivityWelcome.class, AppDriver.start().getClass());
	}

	// --------------------------------------------------------------------------

	/** Signs in and switches Home to the list, waiting for its rows */
	private static ActivityHome listView() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		// ivSett switches Home to the list; waiting for "All gates" means the rows have loaded.
		home.findViewById(R.id.ivSett).performClick();
		AppDriver.waitFor(() -> rows(home).contains("All gates"));
		return home;
	}

	/** The texts of the list rows, one a line (header rows give their type name) */
	private static String rows(Activity home) {
		ListView list = home.findViewById(R.id.lstViewList);
		StringBuilder out = new StringBuilder();
		// Checking for a null adapter in the loop condition makes the result "" until the adapter
		// is set, so waitFor can keep polling this method. Calling getView with no recycled view
		// builds every row, including those off screen.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			out.append(AppDriver.texts(list.getAdapter().getView(i, null, list)));
		return out.toString();
	}

	/** The texts of the list row with this name */
	private static String row(Activity home, String name) {
		// The name is passed with a trailing line break, to match the name as a whole line of the
		// row's text.
		return AppDriver.texts(AppDriver.row(home.findViewById(R.id.lstViewList), name + "\n"));
	}

	/** Taps the grid tile named so and returns the intent of the screen it starts */
	private static Intent tap(Activity home, View grid, String name) throws Exception {
		// started() returns the intent of the screen the tap started.
		tile(grid, name).performClick();
		return started();
	}
}
