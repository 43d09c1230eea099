/*
 * Drives the app's device screens end to end under Robolectric and checks both what the views show
 * and what the server record holds afterwards. Each test opens a device through AppDriver, acts on
 * the map, details or settings page, then polls with waitFor until the reply has changed the view,
 * and finally reads the record back through AppDriver.server() or stored. VLT and PSL are the
 * server keys of the two trackers most tests use. backHome and rowValue are shared helpers for
 * leaving a screen and for reading a settings row.
 */
package com.zenretor.android.ubwall;

import static com.zenretor.android.ubwall.AppDriver.details;
import static com.zenretor.android.ubwall.AppDriver.isSubscribed;
import static com.zenretor.android.ubwall.AppDriver.message;
import static com.zenretor.android.ubwall.AppDriver.open;
import static com.zenretor.android.ubwall.AppDriver.page;
import static com.zenretor.android.ubwall.AppDriver.pager;
import static com.zenretor.android.ubwall.AppDriver.returnResult;
import static com.zenretor.android.ubwall.AppDriver.row;
import static com.zenretor.android.ubwall.AppDriver.stored;
import static com.zenretor.android.ubwall.AppDriver.text;
import static com.zenretor.android.ubwall.AppDriver.tile;
import static com.zenretor.android.ubwall.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.fragments.FragmentAlertSettings;
import com.zenretor.android.ubwall.fragments.FragmentDeviceDetails;
import com.zenretor.android.ubwall.fragments.FragmentMap;
import com.zenretor.android.ubwall.fragments.FragmentSetVal;
import com.zenretor.android.ubwall.fragments.FragmentSharingSettings;
import com.zenretor.android.ubwall.fragments.FragmentSpeed;
import com.zenretor.android.ubwall.fragments.FragmentUbTrackSettings;
import com.zenretor.android.ubwall.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The device pages (J20, J21, J23, J24, J26, J28, J29): FragmentDeviceDetails opened by the
 * Devices / Manage footer, the tracker commands confirmed over the WebSocket, FragmentSpeed and
 * FragmentSetVal.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsTest {

	/** J20: arm on the map, the details page shows it; disarm there; the stand-in keeps both */
	@Test
	public void armFromMapAndDisarmFromDetails() throws Exception {
		FragmentActivity track = open("My Car");
		StandInServer server = AppDriver.server();
		View map = page(track, FragmentMap.class);
		// The Arm button is clicked only after the server reports the device subscribed and the
		// button is shown, because the label flips only when the command is confirmed, and the
		// next waitFor polls for exactly that flip.
		waitFor(() -> server.isSubscribed(VLT) && map.findViewById(R.id.btnArm).getVisibility() == View.VISIBLE);
		assertEquals("Arm", text(map, R.id.txtArm));
		map.findViewById(R.id.btnArm).performClick();
		waitFor(() -> "Disarm".equals(text(map, R.id.txtArm)));
		// ud_lastarmstatus holds 1 after arming and 0 after disarming; it is checked on the server
		// record, not just on the view.
		assertEquals(1, server.device(VLT).getInt("ud_lastarmstatus"));

		// The details page starts from the state the map set, so it must already read Disarm
		// before it is clicked.
		View details = details(track);
		waitFor(() -> details.findViewById(R.id.btnArm).getVisibility() == View.VISIBLE);
		assertEquals("Disarm", text(details, R.id.txtArm));
		details.findViewById(R.id.btnArm).performClick();
		waitFor(() -> "Arm".equals(text(details, R.id.txtArm)));
		assertEquals(0, server.device(VLT).getInt("ud_lastarmstatus"));
	}

	/**
	 * J21: locate a PSL tracker from the map, whose fix unblocks the map; set its push button to
	 * live mode on the details page
	 */
	@Test
	public void pslLocateAndPushButton() throws Exception {
		FragmentActivity track = open("Kid's tag");
		StandInServer server = AppDriver.server();
		// The SOS ping timestamp is read before the locate, so a strictly larger value afterwards
		// shows that the ping reached the server.
		long before = server.device(PSL).getLong("ud_lastpingsostimestamp");
		View map = page(track, FragmentMap.class);
		waitFor(() -> server.isSubscribed(PSL) && map.findViewById(R.id.btnPing).getVisibility() == View.VISIBLE);
		// llBlock covers the map until the tracker has a fix: it is visible before the locate and
		// must turn GONE once the fix arrives.
		assertEquals(View.VISIBLE, map.findViewById(R.id.llBlock).getVisibility());
		map.findViewById(R.id.btnPing).performClick();
		// This is the dialog the locate click opened; the test waits for it to close and then
		// requires that no toast was shown.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(server.device(PSL).getLong("ud_lastpingsostimestamp") > before);
		waitFor(() -> map.findViewById(R.id.llBlock).getVisibility() == View.GONE);

		View details = details(track);
		assertEquals("SOS", rowValue(details, "SOS button settings"));
		row(details.findViewById(R.id.lstSettings), "SOS button settings").performClick();
		Dialog functions = ShadowDialog.getLatestDialog();
		ListView list = functions.findViewById(R.id.lstItems);
		// Item 1 of the function list is picked; the row then changes from SOS to Live, and the
		// server stores ud_pushbuttonmode 2.
		list.getAdapter().getView(1, null, list).performClick();
		waitFor(() -> "Live".equals(rowValue(details, "SOS button settings")));
		assertEquals(2, server.device(PSL).getInt("ud_pushbuttonmode"));
	}

	/** J23: the maximum speed, typed in the profile's unit (km/h), confirmed and shown as typed */
	@Test
	public void maxSpeed() throws Exception {
		FragmentActivity track = open("My Car");
		StandInServer server = AppDriver.server();
		waitFor(() -> server.isSubscribed(VLT));
		row(details(track).findViewById(R.id.lstSettings), "Settings").performClick();
		View settings = page(track, FragmentUbTrackSettings.class);
		// The current maximum is shown with the profile's unit (120 km/h), while the edit field
		// gets the bare number.
		assertEquals("120 km/h", text(settings, R.id.txtMaxSpeed));
		settings.findViewById(R.id.rlMaxSpeed).performClick();
		View speed = page(track, FragmentSpeed.class);
		assertEquals("120", text(speed, R.id.edtSpeed));
		((EditText) speed.findViewById(R.id.edtSpeed)).setText("63");
		speed.findViewById(R.id.txtRightCmd).performClick();
		// Confirming brings the pager back to the settings page, whose text is then checked for
		// the new value.
		waitFor(() -> pager(track).getCurrentItem() == FragmentActivityUbTrack.FRAGMENTUBTRACKSETTINGS);
		assertEquals("63 km/h", text(settings, R.id.txtMaxSpeed));
		// The server keeps the speed in another unit, so the stored value is multiplied by 1.852
		// and rounded. For example, about 34.02 × 1.852 ≈ 63.0, which rounds to 63, so a small
		// conversion error still passes.
		assertEquals(63, Math.round(server.device(VLT).getDouble("ud_maxspeed") * 1.852));
	}

	/** J24: the heartbeat of a VLT tracker shows its battery */
	@Test
	public void heartbeat() throws Exception {
		FragmentActivity track = open("My Car");
		StandInServer server = AppDriver.server();
		waitFor(() -> server.isSubscribed(VLT));
		View details = details(track);
		row(details.findViewById(R.id.lstSettings), "Get heartbeat").performClick();
		// The heartbeat reply appears as a dialog message. startsWith lets any text after the
		// battery level vary, and the full message is the failure text.
		assertTrue(message(), message().startsWith("Heartbeat received. Battery level: 85%"));
	}

	/** J26: the header; renaming keeps the alert contacts; a new picture from the camera */
	@Test
	public void detailsRenameAndPicture() throws Exception {
		FragmentActivity track = open("My Car");
		StandInServer server = AppDriver.server();
		View details = details(track);
		assertEquals("My Car", text(details, R.id.txtDeviceName));
		assertEquals("ID: VLT0001", text(details, R.id.txtDeviceID));
		assertEquals("Firmware version 1.40", text(details, R.id.txtFirmwareVersion));
		// Only the prefix is checked, so the time shown after Last seen is not pinned.
		assertTrue(text(details, R.id.txtDeviceLastSeen).startsWith("Last seen"));

		details.findViewById(R.id.rlDevice).performClick();
		View setVal = page(track, FragmentSetVal.class);
		assertEquals("My Car", text(setVal, R.id.edtVal));
		((EditText) setVal.findViewById(R.id.edtVal)).setText("Family car");
		setVal.findViewById(R.id.txtRightCmd).performClick();
		// Three conditions are waited for: the pager is back on details, the new name is shown,
		// and ivDevice is clickable again, since the picture step below clicks it.
		waitFor(() -> pager(track).getCurrentItem() == FragmentActivityUbTrack.FRAGMENTDEVICEDETAILS && "Family car".equals(text(details, R.id.txtDeviceName))
				&& details.findViewById(R.id.ivDevice).hasOnClickListeners());
		assertEquals("Family car", server.device(VLT).getString("ud_devicename"));
		// The alert contacts must survive the rename, so the record still holds the phone and
		// email next to the new ud_devicename.
		assertEquals("+971501111111", server.device(VLT).getString("ud_altmobile1"));
		assertEquals("alerts@example.com", server.device(VLT).getString("ud_altemail1"));

		// The camera feature is turned on before the picture menu opens; item 1 of that menu must
		// start an ACTION_IMAGE_CAPTURE intent.
		shadowOf(track.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		String before = server.device(VLT).getString("ud_picture");
		details.findViewById(R.id.ivDevice).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent camera = shadowOf(track).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		// The test plays the camera. It writes a 640×480 JPEG at quality 90 to the path the app
		// passed in EXTRA_OUTPUT, then returns RESULT_OK with no data, so the app has to read the
		// photo from that file.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(track).receiveResult(camera, Activity.RESULT_OK, null);
		// Passes once the stored ud_picture differs from the value read before the capture.
		waitFor(() -> !before.equals(stored(VLT, "ud_picture")));
	}

	/** J26: a UbGate group renamed from its details page */
	@Test
	public void renameGroup() throws Exception {
		FragmentActivity gate = open("All gates");
		StandInServer server = AppDriver.server();
		View details = details(gate);
		// For a group, txtDeviceID shows the group name; after the rename, group 301 on the server
		// holds the new name in dg_name.
		assertEquals("All gates", text(details, R.id.txtDeviceID));
		details.findViewById(R.id.rlDevice).performClick();
		View setVal = page(gate, FragmentSetVal.class);
		((EditText) setVal.findViewById(R.id.edtVal)).setText("Both gates");
		setVal.findViewById(R.id.txtRightCmd).performClick();
		waitFor(() -> "Both gates".equals(text(details, R.id.txtDeviceID)));
		assertEquals("Both gates", server.group(301).getString("dg_name"));
	}

	/** J28: the alert and sharing rows open those pages */
	@Test
	public void alertAndSharingRows() throws Exception {
		FragmentActivity track = open("My Car");
		View details = details(track);
		row(details.findViewById(R.id.lstSettings), "Alert settings").performClick();
		assertEquals(FragmentActivityUbTrack.FRAGMENTALERTSETTINGS, pager(track).getCurrentItem());
		assertTrue(AppDriver.texts(page(track, FragmentAlertSettings.class)).contains("+971501111111"));
		// Back returns to the details page, so the second row can be clicked on it.
		track.onBackPressed();
		row(details.findViewById(R.id.lstSettings), "Sharing settings").performClick();
		assertEquals(FragmentActivityUbTrack.FRAGMENTSHARINGSETTINGS, pager(track).getCurrentItem());
		assertTrue(AppDriver.texts(page(track, FragmentSharingSettings.class)).contains("Anna Smith"));
	}

	/** J28: a device shared with me is dropped; it leaves Home */
	@Test
	public void dropSharedDevice() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		FragmentActivity track = open(home, "Site helmet");
		View details = details(track);
		// A shared device names its owner in the header. Removing it empties ud_users on the
		// record rather than deleting the record, as deleteDevice does.
		assertEquals("Shared by annasmith", text(details, R.id.txtDeviceSharedBy));
		row(details.findViewById(R.id.lstSettings), "Remove shared device").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backHome(home, track);
		assertEquals(0, AppDriver.server().device("356000000000005").getJSONArray("ud_users").length());
	}

	/** J29: a deleted device leaves Home and the stand-in */
	@Test
	public void deleteDevice() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		FragmentActivity track = open(home, "Grandpa SOS");
		View details = details(track);
		row(details.findViewById(R.id.lstSettings), "Delete device").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backHome(home, track);
		// Deleting removes the whole record, so the lookup by key returns null.
		assertNull(AppDriver.server().device("356000000000004"));
	}

	/** J26: a UbGate device's details show its battery */
	@Test
	public void gateDetails() throws Exception {
		View details = details(open("Home gate"));
		assertEquals("Home gate", text(details, R.id.txtDeviceID));
		// A gate's txtFirmwareVersion holds the bare firmware string, without the prefix a tracker
		// shows. The battery is checked by its prefix, so whatever follows 90 is not pinned.
		assertEquals("UBG0201", text(details, R.id.txtFirmwareVersion));
		assertTrue(text(details, R.id.txtBatteryLevel).startsWith("90"));
	}

	/** J23: a maximum speed of 0 turns the alert off, with a warning */
	@Test
	public void maxSpeedZeroWarns() throws Exception {
		FragmentActivity track = open("My Car");
		waitFor(() -> isSubscribed(VLT));
		row(details(track).findViewById(R.id.lstSettings), "Settings").performClick();
		View settings = page(track, FragmentUbTrackSettings.class);
		settings.findViewById(R.id.rlMaxSpeed).performClick();
		View speed = page(track, FragmentSpeed.class);
		((EditText) speed.findViewById(R.id.edtSpeed)).setText("0");
		speed.findViewById(R.id.txtRightCmd).performClick();
		waitFor(() -> pager(track).getCurrentItem() == FragmentActivityUbTrack.FRAGMENTUBTRACKSETTINGS);
		// A speed of 0 is accepted and the pager returns to settings; the message confirms that
		// the speed alert is now off.
		assertEquals("The maximum speed is 0, so the speed alert is off.", message());
		// The pause gives any later dialog time to appear, and the waitFor pass runs once more
		// before the dialogs are counted.
		Thread.sleep(1500);
		waitFor(() -> true);
		// Counts dialogs that are still showing, leaving out progress dialogs, so exactly one such
		// dialog may remain open.
		long warnings = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && !(d instanceof ProgressDialog)).count();
		assertEquals("one confirmation, one warning", 1, warnings);
		// With the alert off, the row shows Set instead of a speed, and the stored value parses as
		// 0.
		assertEquals("Set", text(settings, R.id.txtMaxSpeed));
		assertEquals(0, Double.parseDouble(stored(VLT, "ud_maxspeed")), 0);
	}

	/** J20: a command sent on an expired session signs in again and is still confirmed */
	@Test
	public void armAfterSessionExpired() throws Exception {
		FragmentActivity track = open("My Car");
		View details = details(track);
		waitFor(() -> isSubscribed(VLT));
		// Sessions expire only after the device is subscribed, so the arm click meets an expired
		// session; the label flip and the stored 1 show that the command still went through.
		AppDriver.server().expireSessions("demouser");
		details.findViewById(R.id.btnArm).performClick();
		waitFor(() -> "Disarm".equals(text(details, R.id.txtArm)));
		assertEquals("1", stored(VLT, "ud_lastarmstatus"));
	}

	// --------------------------------------------------------------------------

	private static final String VLT = "356000000000001";
	/**
	 * Server key of the PSL tracker, which opens as Kid's tag; device(PSL) reads its record.
	 */
	private static final String PSL = "356000000000002";


	/** The screen finished itself for Home, which reloads without the device */
	private static void backHome(ActivityHome home, FragmentActivity screen) throws Exception {
		// The name is read from the screen's intent before the screen finishes, because it is
		// needed to check that the tile has gone.
		String name = ((Device) screen.getIntent().getParcelableExtra("device")).getName();
		waitFor(screen::isFinishing);
		// Hands the finished screen's result to Home, which then reloads its tiles.
		returnResult(screen, home);
		// My Car must still be listed, so a half-reloaded, empty tile list cannot satisfy the
		// check that the removed name is absent.
		waitFor(() -> tile(home.getWindow().getDecorView(), "My Car") != null && tile(home.getWindow().getDecorView(), name) == null);
	}

	/** The value shown on the details row with this text */
	private static String rowValue(View details, String name) {
		// Finds the settings row by its label and returns its txtValue, for example SOS or Live on
		// the SOS button row.
		return text(row(details.findViewById(R.id.lstSettings), name), R.id.txtValue);
	}
}
