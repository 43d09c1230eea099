/*
 * Drives the add-device wizard and the alert-contact and sharing pages of a stored device through
 * AppDriver, then reads the device record the server keeps. Pages are fragments found by class
 * with AppDriver.page, and each step taps a page's own left and right commands (txtLeftCmd,
 * txtRightCmd) to go back or on. The helpers addPhone, addEmail and pickUser each open a sub-page
 * from a settings page, fill it and submit it; answer taps a button of the latest alert. Many
 * steps end with waitFor(() -> true), which advances the main looper by 20 ms once, so posted work
 * has run before the next lookup.
 */
package com.zenretor.android.ubwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zenretor.android.ubwall.AppDriver.find;
import static com.zenretor.android.ubwall.AppDriver.message;
import static com.zenretor.android.ubwall.AppDriver.page;
import static com.zenretor.android.ubwall.AppDriver.row;
import static com.zenretor.android.ubwall.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenretor.android.ubwall.fragments.FragmentAddAlertContact;
import com.zenretor.android.ubwall.fragments.FragmentAddDevice;
import com.zenretor.android.ubwall.fragments.FragmentAddDeviceInfo;
import com.zenretor.android.ubwall.fragments.FragmentAlertSettings;
import com.zenretor.android.ubwall.fragments.FragmentDeviceDetails;
import com.zenretor.android.ubwall.fragments.FragmentLookupUser;
import com.zenretor.android.ubwall.fragments.FragmentSharingSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * J15 add a device by serial number from Home's "+", J27 its alert contacts, J28 its sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

	/**
	 * J15, with a share first declined (the user must not be shared with on Save), the lookup
	 * left with Back (the sharing page keeps its Save), and a mistyped serial corrected after the
	 * server refused it (the contacts and the share stay).
	 */
	@Test
	public void addDeviceFromHomeWithContactsAndShare() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		// Home must list the account's devices before the add button is used.
		waitFor(() -> AppDriver.texts(home.getWindow().getDecorView()).contains("My Car"));
		home.findViewById(R.id.ivAddDevice).performClick();
		FragmentActivityAddDevice add = AppDriver.next(home);
		// Picks typing the serial on the first page of the wizard.
		page(add, FragmentAddDevice.class).findViewById(R.id.rlTextInput).performClick();
		// The info view is kept and reused when the wizard comes back to it to correct the serial.
		View info = page(add, FragmentAddDeviceInfo.class);
		((EditText) info.findViewById(R.id.edtSerial)).setText("VLT0090");
		((EditText) info.findViewById(R.id.edtDeviceName)).setText("Van");
		info.findViewById(R.id.txtRightCmd).performClick();
		addPhone(add, "+971", "501234567");
		// The settings page lists the added number joined with its calling code.
		waitFor(() -> text(add, FragmentAlertSettings.class).contains("+971501234567"));
		addEmail(add, "van@example.com");
		waitFor(() -> text(add, FragmentAlertSettings.class).contains("van@example.com"));
		page(add, FragmentAlertSettings.class).findViewById(R.id.txtRightCmd).performClick();

		pickUser(add, "Bob Jones", "Bob Jones");
		// Declining the share confirmation must leave Bob out of the device's users.
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Back from the lookup returns to sharing; the Save command must still be visible there.
		page(add, FragmentLookupUser.class).findViewById(R.id.txtLeftCmd).performClick();
		View sharing = page(add, FragmentSharingSettings.class);
		assertEquals(View.VISIBLE, sharing.findViewById(R.id.txtRightCmd).getVisibility());
		assertFalse(text(add, FragmentSharingSettings.class).contains("Bob"));
		// A lookup by e-mail lists the user by name.
		pickUser(add, "anna@example.com", "Anna Smith");
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> text(add, FragmentSharingSettings.class).contains("Anna Smith"));
		// Save sends the whole device; the server refuses the mistyped serial with a message.
		sharing.findViewById(R.id.txtRightCmd).performClick();
		assertEquals("Unknown serial number", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Back twice, from sharing through alert settings, reaches the info page again.
		sharing.findViewById(R.id.txtLeftCmd).performClick();
		page(add, FragmentAlertSettings.class).findViewById(R.id.txtLeftCmd).performClick();
		((EditText) info.findViewById(R.id.edtSerial)).setText("VLT0009");
		// Going forward again, the pages still hold the contacts and the share entered before.
		info.findViewById(R.id.txtRightCmd).performClick();
		page(add, FragmentAlertSettings.class).findViewById(R.id.txtRightCmd).performClick();
		sharing.findViewById(R.id.txtRightCmd).performClick();
		waitFor(() -> add.isFinishing());

		// Home gets RESULT_OK as the host would hand it, reloads and lists the new device.
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		AppDriver.returnResult(add, home);
		waitFor(() -> AppDriver.texts(home.getWindow().getDecorView()).contains("Van"));
		JSONObject stored = AppDriver.server().device("356000000000009");
		assertEquals("Van", stored.getString("ud_devicename"));
		// The first phone and the first e-mail fill slot 1 of each kind.
		assertEquals("+971501234567", stored.getString("ud_altmobile1"));
		assertEquals("van@example.com", stored.getString("ud_altemail1"));
		JSONArray users = stored.getJSONArray("ud_users");
		// Only Anna is stored; the declined share with Bob was never sent.
		assertEquals(1, users.length());
		assertEquals("annasmith", users.getJSONObject(0).getString("u_username"));
	}

	/** J27 on a stored device: an added phone and a removed e-mail each reach the server. */
	@Test
	public void alertContactsOfStoredDeviceAreSent() throws Exception {
		FragmentActivityUbTrack track = openDetailsRow("My Car", "Alert settings");
		// Waits for the stored contacts to load before editing.
		waitFor(() -> text(track, FragmentAlertSettings.class).contains("alerts@example.com"));
		addPhone(track, "+971", "509876543");
		waitFor(() -> text(track, FragmentAlertSettings.class).contains("+971509876543"));
		// Slot 1 already holds +971501111111, so the added number goes to slot 2 and is saved at
		// once.
		assertEquals("+971509876543", AppDriver.server().device("356000000000001").getString("ud_altmobile2"));

		// Removing a contact asks for confirmation first.
		page(track, FragmentAlertSettings.class).findViewById(R.id.ivRemoveEmail1).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !text(track, FragmentAlertSettings.class).contains("alerts@example.com"));
		JSONObject stored = AppDriver.server().device("356000000000001");
		// The removed e-mail leaves its slot as "", and the phone in slot 1 is untouched.
		assertEquals("", stored.getString("ud_altemail1"));
		assertEquals("+971501111111", stored.getString("ud_altmobile1"));
	}

	/** J28 on a stored device: share with a user found by name, invite an e-mail, remove a share. */
	@Test
	public void shareInviteAndRemoveShare() throws Exception {
		FragmentActivityUbTrack track = openDetailsRow("My Car", "Sharing settings");
		waitFor(() -> text(track, FragmentSharingSettings.class).contains("Anna Smith"));
		pickUser(track, "Bob Jones", "Bob Jones");
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> text(track, FragmentSharingSettings.class).contains("Bob Jones"));
		// Anna was already shared with, so adding Bob makes two users.
		assertEquals(2, AppDriver.server().device("356000000000001").getJSONArray("ud_users").length());

		// A plus sign in the address reaches the server as typed.
		pickUser(track, "carol+cars@example.com", "Invite carol+cars@example.com");
		answer(DialogInterface.BUTTON_POSITIVE);
		// ShadowToast gives null until a toast has shown.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("An invitation was sent to carol+cars@example.com.", ShadowToast.getTextOfLatestToast());
		JSONObject mail = AppDriver.server().outbox().get(AppDriver.server().outbox().size() - 1);
		assertEquals("invite", mail.getString("type"));
		assertEquals("carol+cars@example.com", mail.getString("to"));
		// The invitation mail carries the device's name.
		assertEquals("My Car", mail.getString("devicename"));

		View anna = find(page(track, FragmentSharingSettings.class), "Anna Smith");
		((View) anna.getParent()).findViewById(R.id.ivRemove).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !text(track, FragmentSharingSettings.class).contains("Anna Smith"));
		JSONArray users = AppDriver.server().device("356000000000001").getJSONArray("ud_users");
		assertEquals(1, users.length());
		// Only Bob remains after Anna's share is removed.
		assertEquals("bobjones", users.getJSONObject(0).getString("u_username"));
	}

	/** A number libphonenumber refuses for the picked country is not added. */
	@Test
	public void refusedPhoneNumberIsNotAdded() throws Exception {
		FragmentActivityUbTrack track = openDetailsRow("My Car", "Alert settings");
		waitFor(() -> text(track, FragmentAlertSettings.class).contains("+971501111111"));
		addPhone(track, "+971", "12345");
		// The refusal is an alert over the contact page, and nothing is saved.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertEquals(track.getString(R.string.err_badmobileformat), message());
		assertEquals("", AppDriver.server().device("356000000000001").getString("ud_altmobile2"));
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the alert closes, the contact page's back command returns to alert settings.
		page(track, FragmentAddAlertContact.class).findViewById(R.id.txtLeftCmd).performClick();
		waitFor(() -> text(track, FragmentAlertSettings.class).contains("+971501111111"));
		// The refused digits never appear in the list.
		assertFalse(text(track, FragmentAlertSettings.class).contains("12345"));
	}

	/** Signs in, opens the tracker from its Home tile, then its details (Devices) and the row */
	private static FragmentActivityUbTrack openDetailsRow(String device, String row) throws Exception {
		// open signs in as demouser first, then taps the device's tile on Home.
		FragmentActivityUbTrack track = AppDriver.open(device);
		track.findViewById(R.id.llDevices).performClick();
		ListView settings = page(track, FragmentDeviceDetails.class).findViewById(R.id.lstSettings);
		// The settings list fills after loading; more than one row means it is ready.
		waitFor(() -> settings.getAdapter() != null && settings.getAdapter().getCount() > 1);
		row(settings, row).performClick();
		// One 20 ms pump so the opened page's view exists.
		waitFor(() -> true);
		return track;
	}

	/** Alert settings "add a phone number", a country picked by its calling code, the number, Done */
	private static void addPhone(FragmentActivity host, String code, String number) throws Exception {
		page(host, FragmentAlertSettings.class).findViewById(R.id.rlAddPhoneNumber).performClick();
		View contact = page(host, FragmentAddAlertContact.class);
		contact.findViewById(R.id.edtPhoneCode).performClick();
		// Lets the country dialog show before its list is read.
		waitFor(() -> true);
		// Country rows are matched by the calling code in brackets, e.g. "(+971)".
		row(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lstItems), "(" + code + ")").performClick();
		((EditText) contact.findViewById(R.id.edtContact)).setText(number);
		// The right command submits the contact, and the number is checked only then.
		contact.findViewById(R.id.txtRightCmd).performClick();
		waitFor(() -> true);
	}

	private static void addEmail(FragmentActivity host, String email) throws Exception {
		page(host, FragmentAlertSettings.class).findViewById(R.id.rlAddEmail).performClick();
		View contact = page(host, FragmentAddAlertContact.class);
		((EditText) contact.findViewById(R.id.edtContact)).setText(email);
		// No wait follows; callers wait for the new address to be listed.
		contact.findViewById(R.id.txtRightCmd).performClick();
	}

	/** Sharing "share with a user", the query typed, then a tap on the listed row */
	private static void pickUser(FragmentActivity host, String query, String listed) throws Exception {
		page(host, FragmentSharingSettings.class).findViewById(R.id.rlAddShare).performClick();
		View lookup = page(host, FragmentLookupUser.class);
		((EditText) lookup.findViewById(R.id.edtSearch)).setText(query);
		ListView users = lookup.findViewById(R.id.lstUsers);
		// The user list shows only once the search results arrive.
		waitFor(() -> users.getVisibility() == View.VISIBLE);
		row(users, listed).performClick();
		waitFor(() -> true);
	}

	private static void answer(int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Lets the work the answer posted run before the next step.
		waitFor(() -> true);
	}

	/** The texts of the host's page of that class */
	private static String text(FragmentActivity host, Class<? extends Fragment> cls) {
		// Joins the texts of the page's visible views, one per line, for contains checks.
		return AppDriver.texts(page(host, cls));
	}
}
