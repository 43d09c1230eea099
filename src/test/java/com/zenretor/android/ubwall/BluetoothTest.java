package com.zenretor.android.ubwall;

import static com.zenretor.android.ubwall.AppDriver.advance;
import static com.zenretor.android.ubwall.AppDriver.message;
import static com.zenretor.android.ubwall.AppDriver.page;
import static com.zenretor.android.ubwall.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zenretor.android.ubwall.data.FirmwareUpdate;
import com.zenretor.android.ubwall.fragments.FragmentSafeZone;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * J16, J34, J35: the Bluetooth jobs. The phone's Bluetooth and the tracker are Robolectric's
 * Bluetooth shadows: the tracker advertises to the app's scan and answers its GATT connection with
 * a service of its own. BLEProvider's service/characteristic UUIDs, IMSI key and unlock secret are
 * blank, so every job stops at its first GATT lookup, where the app finds none of its services.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private static final String MAC = "00:11:22:33:44:55";

	@Before
	public void phoneWithBluetoothLE() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** J16: Home "+" > via Bluetooth, with Bluetooth off at first: turn on, scan, read the info of the device found */
	@Test
	public void addDeviceViaBluetoothScansAndReadsEachDeviceFound() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		home.findViewById(R.id.ivAddDevice).performClick();
		Activity add = AppDriver.next(home);
		add.findViewById(R.id.rlViaBluetooth).performClick();
		AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(add.getString(R.string.ble_bluetoothdisabled), message());
		off.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

		BluetoothDevice tracker = tracker();
		advertise(tracker);
		BluetoothGatt gatt = readAndReleased(tracker);
		// The device information service is looked up under its blank UUID: not found (422), so the
		// device is not listed and neither model, firmware nor IMSI (blank key) is read.
		advance(300);
		assertEquals(1, shadowOf(tracker).getBluetoothGatts().size());
		assertTrue(gatt.getServices().size() > 0);
		assertEquals(0, ((ListView) add.findViewById(R.id.lstDevices)).getAdapter().getCount());
	}

	/** J34: the SafeZone tab of a PSL tracker gets its IMSI from the server, scans, reads the IMSI of the device found */
	@Test
	public void safeZoneScansForTheTrackerAndReadsTheIMSIOfEachDeviceFound() throws Exception {
		FragmentActivityUbTrack track = openTracker("Kid's tag");
		track.findViewById(R.id.llSafeZone).performClick();
		BluetoothDevice tracker = tracker();
		advertise(tracker);
		readAndReleased(tracker);
		assertEquals("356000000000002", track.getSelectedDevice().getBLEDevice().getImsi());
		// The IMSI characteristic is looked up under the blank service UUID: not found (420), so no
		// device matches and Lock is never offered.
		advance(300);
		View safeZone = page(track, FragmentSafeZone.class);
		assertEquals("Kid's tag", text(safeZone, R.id.txtTitle));
		assertEquals(track.getString(R.string.ubtrackpls_searchingfordevice), text(safeZone, R.id.txtStatus));
		assertEquals(View.GONE, track.findViewById(R.id.btnLockUnlock).getVisibility());
	}

	/**
	 * J34 past the IMSI match: the service, started as Lock starts it, keeps its foreground
	 * notification; the SafeZone page shows the lock; a dropped link sends the alert.
	 */
	@Test
	public void safeZoneServiceKeepsItsNotificationAndAlertsWhenTheLinkDrops() throws Exception {
		FragmentActivityUbTrack track = openTracker("Kid's tag");
		BluetoothDevice tracker = tracker();
		Bundle lock = new Bundle();
		lock.putInt("cmd", ServiceBLESafeZone.STARTCOMMAND.CONNECT.ordinal());
		lock.putParcelable("bluetoothdevice", tracker);
		lock.putParcelable("device", track.getSelectedDevice());
		Intent connect = new Intent(track, ServiceBLESafeZone.class).putExtras(lock);
		ServiceController<ServiceBLESafeZone> service = Robolectric.buildService(ServiceBLESafeZone.class, connect).create().startCommand(0, 1);
		AppDriver.waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
		Notification shown = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(track.getString(R.string.ubtrackpls_locknotification) + " Kid's tag",
				shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		track.findViewById(R.id.llSafeZone).performClick();
		View safeZone = page(track, FragmentSafeZone.class);
		AppDriver.waitFor(() -> { advance(100); return track.getString(R.string.ubtrackpls_devicelocked).equals(text(safeZone, R.id.txtStatus)); });
		assertEquals(track.getString(R.string.ubtrackpls_unlockdevice), text(safeZone, R.id.txtLockUnlock));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, tracker));
		AppDriver.idle();
		Intent dropped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ServiceBLESafeZone.STARTCOMMAND.DISCONNECTED.ordinal(), dropped.getIntExtra("cmd", -1));
		service.withIntent(dropped).startCommand(0, 2);
		AppDriver.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		JSONArray notes = AppDriver.server().notifications("demouser");
		assertTrue(notes.toString().contains("Kid's tag: left the safe zone"));
		assertEquals(track.getString(R.string.ubtrackpls_outofrange), text(safeZone, R.id.txtStatus));
	}

	/** J35: drawer > firmware updates: list, download, scan, check the device found */
	@Test
	public void firmwareUpdateListsDownloadsScansAndChecksTheDevice() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		home.findViewById(R.id.ivDrawer).performClick();
		home.findViewById(R.id.rlFirmwareUpdates).performClick();
		Activity fw = AppDriver.next(home);
		ListView updates = (ListView) fw.findViewById(R.id.lstItems);
		AppDriver.waitFor(() -> updates.getVisibility() == View.VISIBLE && updates.getChildCount() == 1);
		assertEquals("Kid's tag\nPSL firmware 2.1\n" + fw.getString(R.string.firmwareupdates_readyfordownload) + "\n",
				AppDriver.texts(updates.getChildAt(0)));

		updates.getChildAt(0).performClick();
		AppDriver.waitFor(() -> AppDriver.texts(updates).contains(fw.getString(R.string.firmwareupdates_readyforinstall)));
		File file = new File(((FirmwareUpdate) updates.getChildAt(0).getTag()).getUpdateFilePath());
		assertEquals(4096, file.length());

		updates.getChildAt(0).performClick();
		BluetoothDevice tracker = tracker();
		advertise(tracker);
		ListView found = (ListView) fw.findViewById(R.id.lstDevices);
		AppDriver.waitFor(() -> found.getChildCount() == 1);
		assertEquals("PSL-tag\n", AppDriver.texts(found));

		found.getChildAt(0).performClick();
		// The mode characteristic is looked up under its blank (null) UUID: the tracker's service
		// throws on it, the connect thread reports a discovery error (404) with the connect message,
		// and the upgrade page is not reached. (The progress dialog shown meanwhile has a message
		// too: "Checking the device…".)
		AppDriver.waitFor(() -> { advance(100); AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog) && shadowOf(d).getMessage() != null; });
		assertEquals(fw.getString(R.string.ble_errdeviceconnect), message());
		List<BluetoothGatt> gatts = shadowOf(tracker).getBluetoothGatts();
		assertEquals(1, gatts.size());
		assertTrue(gatts.get(0).getServices().size() > 0);
	}

	/** Signs in and opens the named tracker from Home */
	private static FragmentActivityUbTrack openTracker(String name) throws Exception {
		FragmentActivityUbTrack track = AppDriver.open(name);
		AppDriver.waitFor(() -> { advance(100); return track.findViewById(R.id.llSafeZone).getVisibility() == View.VISIBLE; });
		return track;
	}

	/**
	 * The tracker: it accepts a GATT connection and offers one service with one characteristic
	 * (UUIDs of its own).
	 */
	private static BluetoothDevice tracker() {
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		shadowOf(dev).setName("PSL-tag");
		shadowOf(dev).setGattConnectionInterceptor(gatt -> {
			BluetoothGattService service = new BluetoothGattService(UUID.nameUUIDFromBytes("stand-in service".getBytes()),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(new BluetoothGattCharacteristic(UUID.nameUUIDFromBytes("stand-in value".getBytes()),
					BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).notifyConnection(MAC);
		});
		return dev;
	}

	/** Waits for the app's scan, then the tracker advertises to it */
	private static void advertise(BluetoothDevice dev) throws Exception {
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		AppDriver.waitFor(() -> { advance(100); return !adapter.getLeScanCallbacks().isEmpty(); });
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(adapter.getLeScanCallbacks()))
			scan.onLeScan(dev, -50, new byte[0]);
	}

	/** Waits until the app has connected to the tracker, discovered its services and closed the connection */
	private static BluetoothGatt readAndReleased(BluetoothDevice dev) throws Exception {
		List<BluetoothGatt> gatts = shadowOf(dev).getBluetoothGatts();
		AppDriver.waitFor(() -> { advance(100); return gatts.size() > 0 && gatts.get(0).getServices().size() > 0 && shadowOf(gatts.get(0)).isClosed(); });
		return gatts.get(0);
	}
}
