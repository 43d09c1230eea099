/*
 * Drives the UbGate screen with Robolectric, from the Connect tab to a group's deletion, across
 * five tests. Each test opens a device or group, waits for its page view, then acts through the
 * local tap helpers and checks the result in the views, the dialogs and the store that server()
 * returns. Checks poll through waitFor, because sends and pushes finish asynchronously. The icon,
 * dialogShown and members helpers turn rows, dialogs and the stored group into values those waits
 * compare.
 */
package com.zenretor.android.ubwall;

import static com.zenretor.android.ubwall.AppDriver.find;
import static com.zenretor.android.ubwall.AppDriver.isSubscribed;
import static com.zenretor.android.ubwall.AppDriver.open;
import static com.zenretor.android.ubwall.AppDriver.page;
import static com.zenretor.android.ubwall.AppDriver.server;
import static com.zenretor.android.ubwall.AppDriver.stored;
import static com.zenretor.android.ubwall.AppDriver.text;
import static com.zenretor.android.ubwall.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenretor.android.ubwall.fragments.FragmentConnect;
import com.zenretor.android.ubwall.fragments.FragmentDeviceDetails;
import com.zenretor.android.ubwall.fragments.FragmentManageGroup;
import com.zenretor.android.ubwall.fragments.FragmentPickDevice;
import com.zenretor.android.ubwall.fragments.FragmentSetVal;
import com.zenretor.android.ubwall.fragments.FragmentUbGateSettings;
import com.zenretor.android.ubwall.fragments.FragmentUpdatePort;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/**
 * J31-J33: the UbGate screen opened from Home for a device or a group: its Connect tab (outputs,
 * inputs and alarms, live), port settings and the group's members, name and deletion.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class UbGateTest {

	private static final String HOMEGATE = "356000000000201";
	private static final String OFFICEGATE = "356000000000202";

	/** J31: a device's Connect tab: the three tabs, a switch sent and confirmed, a pushed input */
	@Test
	public void deviceConnectSwitchesAnOutputAndShowsInputsLive() throws Exception {
		Activity gate = open("Home gate");
		View connect = page(gate, FragmentConnect.class);
		// Both are awaited so that the port rows are listed and the device is subscribed before
		// any tap or push.
		waitFor(() -> find(connect, "Garage light") != null && isSubscribed(HOMEGATE));
		assertEquals("Home gate", text(connect, R.id.txtTitle));
		assertEquals("Controls", text(connect, R.id.txtOwned));
		assertEquals("Status", text(connect, R.id.txtShared));

		// Controls keeps the outputs, such as Gate opener, and drops inputs like Front door;
		// Status keeps inputs and alarms, and All brings every row back.
		tap(connect, R.id.tabOwned);
		waitFor(() -> find(connect, "Front door") == null);
		assertNotNull(find(connect, "Gate opener"));
		tap(connect, R.id.tabShared);
		waitFor(() -> find(connect, "Front door") != null);
		assertNull(find(connect, "Garage light"));
		assertNotNull(find(connect, "Motion sensor"));
		tap(connect, R.id.tabAll);
		waitFor(() -> find(connect, "Garage light") != null);

		tap(connect, "Garage light");
		// The server store sees the new value first; the icon then turns on only once the progress
		// dialog has closed.
		waitFor(() -> "1".equals(stored(HOMEGATE, "ug_port01value")));
		waitFor(() -> icon(connect, "Garage light") == R.drawable.switchon && !dialogShown());

		// Port 3 is Front door, so pushing "1" to it lights that input's icon.
		server().pushPort(HOMEGATE, 3, "1");
		waitFor(() -> icon(connect, "Front door") == R.drawable.inputswitchon);
	}

	/** J31: a group's Connect tab lists the ports of its devices; a switch and a pushed alarm */
	@Test
	public void groupConnectShowsThePortsOfEveryDevice() throws Exception {
		Activity gate = open("All gates");
		View connect = page(gate, FragmentConnect.class);
		waitFor(() -> find(connect, "Lights") != null && isSubscribed(HOMEGATE) && isSubscribed(OFFICEGATE));
		assertEquals("All gates", text(connect, R.id.txtTitle));
		assertNotNull(find(connect, "Garage light"));

		tap(connect, "Lights");
		// Lights is port 01 of the office gate; a tap that stores "0" shows it was on before.
		waitFor(() -> "0".equals(stored(OFFICEGATE, "ug_port01value")));
		waitFor(() -> icon(connect, "Lights") == R.drawable.switchoff && !dialogShown());

		server().pushPort(HOMEGATE, 4, "1");
		// Port 4 is Motion sensor, shown as an alarm, so a pushed "1" rings its bell icon.
		waitFor(() -> icon(connect, "Motion sensor") == R.drawable.alarambellon);
	}

	/**
	 * J31: a switch the UbGate does not confirm within the app's wait (10 s) is put back; one the
	 * server cannot be reached for is put back with its message.
	 */
	@Test
	public void anUnconfirmedSwitchIsPutBack() throws Exception {
		Activity gate = open("Home gate");
		View connect = page(gate, FragmentConnect.class);
		waitFor(() -> find(connect, "Garage light") != null && isSubscribed(HOMEGATE));
		// The store is still reached, but no confirmation comes back for this device.
		server().stopAnswering(HOMEGATE);

		tap(connect, "Garage light");
		// After one idle pass the icon already shows on, before any confirmation arrives.
		AppDriver.idle();
		assertEquals(R.drawable.switchon, icon(connect, "Garage light"));
		// About 8 of the 10 seconds pass here, leaving roughly 2 for waitFor until the switch is
		// put back to off.
		Thread.sleep(8000); // most of the app's wait
		waitFor(() -> icon(connect, "Garage light") == R.drawable.switchoff && !dialogShown());
		assertEquals("0", stored(HOMEGATE, "ug_port01value"));

		// With the server down, the switch fails at once with err_generic and the icon stays off.
		server().stop();
		tap(connect, "Garage light");
		String message = gate.getString(R.string.err_generic);
		// getMessage gives a CharSequence, so String.valueOf makes it comparable with equals.
		waitFor(() -> dialogShown() && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(R.drawable.switchoff, icon(connect, "Garage light"));
	}

	/** J32: the details page's settings row: a port renamed, its notification turned on, saved */
	@Test
	public void portSettingsRenameAPortAndTurnOnItsNotification() throws Exception {
		// The Home activity is kept so the device can be opened from it a second time.
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		Activity gate = open(home, "Home gate");
		View connect = page(gate, FragmentConnect.class);
		waitFor(() -> find(connect, "Motion sensor") != null);
		gate.findViewById(R.id.llManage).performClick();
		View details = page(gate, FragmentDeviceDetails.class);
		waitFor(() -> find(details, "Settings") != null);
		tap(details, "Settings");

		View settings = page(gate, FragmentUbGateSettings.class);
		waitFor(() -> find(settings, "Motion sensor") != null);
		tap(settings, "Motion sensor");
		View update = page(gate, FragmentUpdatePort.class);
		EditText name = (EditText) update.findViewById(R.id.edtPortName);
		assertEquals("Motion sensor", name.getText().toString());
		name.setText("Hall motion");
		tap(update, R.id.ivNotificationToggle);
		tap(update, R.id.txtRightCmd);

		waitFor(() -> find(settings, "Hall motion") != null);
		JSONObject stored = server().device(HOMEGATE);
		assertEquals("Hall motion", stored.getString("ug_port04name"));
		// Port 03 already had notifications on, so turning them on for port 04 stores "03,04".
		assertEquals("03,04", stored.getString("ug_portnotifications"));

		// The new names show on Connect once the device is opened again from Home.
		gate.findViewById(R.id.llConnect).performClick();
		// Back from the Connect page finishes the gate activity, so it must be reopened to show
		// the new name.
		gate.onBackPressed();
		assertTrue(gate.isFinishing());
		View again = page(open(home, "Home gate"), FragmentConnect.class);
		waitFor(() -> find(again, "Hall motion") != null);
	}

	/**
	 * J33: a group's details rows: its members edited (one removed, then picked again), the group
	 * renamed and deleted.
	 */
	@Test
	public void groupDetailsEditMembersRenameAndDelete() throws Exception {
		Activity gate = open("All gates");
		View connect = page(gate, FragmentConnect.class);
		waitFor(() -> find(connect, "Lights") != null);
		gate.findViewById(R.id.llManage).performClick();
		View details = page(gate, FragmentDeviceDetails.class);
		waitFor(() -> find(details, "Manage group devices") != null);
		assertEquals("All gates", text(details, R.id.txtDeviceID));

		tap(details, "Manage group devices");
		View manage = page(gate, FragmentManageGroup.class);
		waitFor(() -> find(manage, "Office gate") != null);
		View row = find(manage, "Office gate");
		// Climbs from the name's view to the ancestor row that holds the remove button.
		while (row.findViewById(R.id.ivRemove) == null)
			row = (View) row.getParent();
		row.findViewById(R.id.ivRemove).performClick();
		// Removal asks first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> find(manage, "Office gate") == null);
		tap(manage, R.id.txtRightCmd);
		// Saving updates the stored members, and the open Connect page then drops the office
		// gate's Lights row.
		waitFor(() -> members().equals("[201]") && find(connect, "Garage light") != null && find(connect, "Lights") == null);

		tap(details, "Manage group devices");
		tap(manage, R.id.rlAddDevice);
		View pick = page(gate, FragmentPickDevice.class);
		waitFor(() -> find(pick, "Office gate") != null);
		// Home gate is already a member, so the picker does not offer it.
		assertNull(find(pick, "Home gate"));
		tap(pick, "Office gate");
		waitFor(() -> find(manage, "Office gate") != null);
		tap(manage, R.id.txtRightCmd);
		waitFor(() -> members().equals("[201,202]") && find(connect, "Lights") != null);

		tap(details, R.id.rlDevice);
		View setVal = page(gate, FragmentSetVal.class);
		((EditText) setVal.findViewById(R.id.edtVal)).setText("Gates");
		tap(setVal, R.id.txtRightCmd);
		waitFor(() -> "Gates".equals(text(details, R.id.txtDeviceID)));
		// Group 301 is the one that "All gates" opens, as members() also assumes.
		assertEquals("Gates", server().group(301).getString("dg_name"));

		tap(details, "Delete group");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirmed deletion closes the screen and removes the group from the store.
		waitFor(() -> gate.isFinishing());
		assertNull(server().group(301));
	}

	// --------------------------------------------------------------------------

	/** Taps the text as a person would: its nearest view that answers clicks */
	private static void tap(View root, String text) {
		// Climbs to the nearest ancestor with a click listener; text that is not shown leaves v
		// null and throws.
		View v = find(root, text);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	private static void tap(View root, int id) {
		// An id missing from root makes findViewById return null and the click throw.
		root.findViewById(id).performClick();
	}

	/** The drawable resource shown in the row of the port named so */
	private static int icon(View root, String portName) {
		View row = find(root, portName);
		// Returns 0 while the port's row is not shown, so waits on an icon keep polling.
		while (row != null && row.findViewById(R.id.ivControl) == null)
			row = (View) row.getParent();
		// getCreatedFromResId gives the drawable's resource id, comparable with R.drawable values.
		return row == null ? 0 : shadowOf(((ImageView) row.findViewById(R.id.ivControl)).getDrawable()).getCreatedFromResId();
	}

	/** Whether the latest dialog (progress, message) is on screen */
	private static boolean dialogShown() {
		// The latest dialog may be a progress or an alert dialog; null before any dialog was made.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	/** The ids of the stored members of the group 301 */
	private static String members() {
		// Checked JSON exceptions are wrapped so members() can run inside waitFor's lambdas.
		try {
			JSONArray devices = server().group(301).getJSONArray("devices");
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < devices.length(); i++)
				ids.append(i == 0 ? "" : ",").append(devices.getJSONObject(i).getLong("ud_id"));
			return "[" + ids + "]";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
