/*
 * Robolectric tests that sign in as demouser, open the account settings pages from Home's drawer
 * or a device's More tab, and act on them by typing and clicking. After each step a test checks
 * two things: what the page shows, and what the server stores, read back through account().
 * Actions whose result arrives later are followed by AppDriver.waitFor on the expected state, not
 * by a direct assertion. The photo test writes real JPEG files and registers Gallery as the media
 * store, setting Gallery.path before the gallery pick so the store's query can answer with that
 * file.
 */
package com.zenretor.android.ubwall;

import static com.zenretor.android.ubwall.AppDriver.drawer;
import static com.zenretor.android.ubwall.AppDriver.message;
import static com.zenretor.android.ubwall.AppDriver.open;
import static com.zenretor.android.ubwall.AppDriver.page;
import static com.zenretor.android.ubwall.AppDriver.pager;
import static com.zenretor.android.ubwall.AppDriver.returnResult;
import static com.zenretor.android.ubwall.AppDriver.row;
import static com.zenretor.android.ubwall.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.fragments.FragmentChangePassword;
import com.zenretor.android.ubwall.fragments.FragmentDeviceDetails;
import com.zenretor.android.ubwall.fragments.FragmentMore;
import com.zenretor.android.ubwall.fragments.FragmentPreferences;
import com.zenretor.android.ubwall.fragments.FragmentProfile;
import com.zenretor.android.ubwall.fragments.FragmentSetVal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * The account settings pages: J7 change password, J8 account information, J9 preferences, and
 * the More page (J6 from More).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * J7: regex_pwd refuses a short password and the server a wrong old one; the change is
	 * stored, and the app's own sign-in after the session ended uses the new password.
	 */
	@Test
	public void changePasswordThenTheAppSignsInWithTheNewOne() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		FragmentActivitySett sett = drawer(home, R.id.rlChangePassword);
		View page = page(sett, FragmentChangePassword.class);
		type(page, R.id.edtOldPwd, "Demo12345");
		type(page, R.id.edtNewPwd, "short");
		type(page, R.id.edtConfirmNewPwd, "short");
		page.findViewById(R.id.txtRightCmd).performClick();
		assertEquals(sett.getString(R.string.err_badpasswordformat), message());
		type(page, R.id.edtOldPwd, "Wrong1234");
		type(page, R.id.edtNewPwd, "Secret678");
		type(page, R.id.edtConfirmNewPwd, "Secret678");
		page.findViewById(R.id.txtRightCmd).performClick();
		assertEquals("The old password does not match", message());
		// A refused change leaves the settings activity open, so the same page can be retried.
		assertFalse(sett.isFinishing());
		// Only the old password is retyped: the new and confirm fields still hold Secret678 from
		// the attempt before.
		type(page, R.id.edtOldPwd, "Demo12345");
		page.findViewById(R.id.txtRightCmd).performClick();
		AppDriver.waitFor(sett::isFinishing);
		assertEquals("Secret678", account().getString("password"));

		// Ending demouser's sessions on the server means the profile below can only load its first
		// name after the app signs in again with the stored password.
		AppDriver.server().expireSessions("demouser");
		View profile = page(drawer(home, R.id.rlProfile), FragmentProfile.class);
		AppDriver.waitFor(() -> "Demo".equals(text(profile, R.id.txtFirstnameVal)));
	}

	/**
	 * J8: a name and a mobile (country code picked from the list) through FragmentSetVal, then
	 * country, gender and birth date through their dialogs; reopened, the page shows what the
	 * server stored.
	 */
	@Test
	public void accountInformationChangesAreReadBackFromTheServer() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		FragmentActivitySett sett = drawer(home, R.id.rlProfile);
		View profile = page(sett, FragmentProfile.class);
		AppDriver.waitFor(() -> "Demo".equals(text(profile, R.id.txtFirstnameVal)));

		profile.findViewById(R.id.rlFirstname).performClick();
		View setval = page(sett, FragmentSetVal.class);
		// Tapping a profile row moves the settings pager to the FragmentSetVal page, prefilled
		// with the current value.
		assertEquals(FragmentActivitySett.FRAGMENTSETVAL, pager(sett).getCurrentItem());
		assertEquals("Demo", text(setval, R.id.edtVal));
		type(setval, R.id.edtVal, "Dana");
		setval.findViewById(R.id.txtRightCmd).performClick();
		// Saving returns to the profile, which shows the value only once the server has accepted
		// it.
		AppDriver.waitFor(() -> "Dana".equals(text(profile, R.id.txtFirstnameVal)));

		// The mobile row reuses the same FragmentSetVal page, now split into a country code field
		// and a number field.
		profile.findViewById(R.id.rlMobile).performClick();
		// The code is taken from the stored number, +971501234567 as asserted in the e-mail test.
		assertEquals("+971", text(setval, R.id.edtPhoneCode));
		setval.findViewById(R.id.edtPhoneCode).performClick();
		// The country code is chosen from a list dialog, by the row whose text matches: picking
		// the United Kingdom sets +44, so typing 7400123456 gives +447400123456.
		row(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lstItems), "United Kingdom (+44)").performClick();
		type(setval, R.id.edtVal, "7400123456");
		setval.findViewById(R.id.txtRightCmd).performClick();
		// Spaces are stripped before comparing, so the check holds whether or not the page groups
		// the digits.
		AppDriver.waitFor(() -> text(profile, R.id.txtMobileVal).replace(" ", "").equals("+447400123456"));

		profile.findViewById(R.id.rlCountry).performClick();
		row(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lstItems), "United Kingdom").performClick();
		AppDriver.waitFor(() -> "United Kingdom".equals(text(profile, R.id.txtCountryVal)));
		profile.findViewById(R.id.rlGender).performClick();
		row(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lstItems), "Female").performClick();
		AppDriver.waitFor(() -> "Female".equals(text(profile, R.id.txtGenderVal)));
		profile.findViewById(R.id.rlBirthdate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month is zero-based: 2 is March, which the page shows as "Mar 5, 1990" and
		// the server stores as 3.
		date.updateDate(1990, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> "Mar 5, 1990".equals(text(profile, R.id.txtBirthdateVal)));

		JSONObject stored = account();
		// Joining the fields into one string lets a single assertion show every stored value when
		// it fails; the United Kingdom is stored by its ISO code GB.
		assertEquals("Dana +447400123456 GB 1 5 3 1990", stored.getString("u_firstname") + " " + stored.getString("u_mobilenumber") + " "
				+ stored.getString("u_countryid") + " " + stored.getString("u_gender") + " " + stored.getInt("u_dob") + " "
				+ stored.getInt("u_mob") + " " + stored.getInt("u_yob"));

		// Closing and reopening from the drawer builds fresh pages, so the values below can only
		// come from a new server read.
		profile.findViewById(R.id.txtLeftCmd).performClick();
		assertTrue(sett.isFinishing());
		View again = page(drawer(home, R.id.rlProfile), FragmentProfile.class);
		AppDriver.waitFor(() -> "Dana".equals(text(again, R.id.txtFirstnameVal)));
		assertEquals("+447400123456", text(again, R.id.txtMobileVal).replace(" ", ""));
		assertEquals("United Kingdom", text(again, R.id.txtCountryVal));
		assertEquals("Female", text(again, R.id.txtGenderVal));
		assertEquals("Mar 5, 1990", text(again, R.id.txtBirthdateVal));
	}

	/**
	 * J8 photo: a camera shot and a gallery pick (turned 90 degrees), each scaled down to 400
	 * pixels, uploaded, stored as the user's picture and shown.
	 */
	@Test
	public void profilePhotoFromCameraAndGalleryIsScaledUploadedAndShown() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		// With a camera reported, the photo dialog offers the camera as item 1 next to the gallery
		// as item 0.
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// MediaStore Uris use the authority "media", so every media query the app makes is
		// answered by Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		FragmentActivitySett sett = drawer(home, R.id.rlProfile);
		View profile = page(sett, FragmentProfile.class);
		ImageView photo = profile.findViewById(R.id.ivAccount);
		// An initial picture must be shown first, so the later size check cannot pass on an empty
		// view.
		AppDriver.waitFor(() -> photo.getDrawable() != null);

		profile.findViewById(R.id.rlAccountInfo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(sett).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The app asked the camera to write to EXTRA_OUTPUT, so the JPEG is created at that path
		// before RESULT_OK is delivered with no data intent.
		picture(new File(output.getPath()));
		shadowOf(sett).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The 1200x900 picture scaled to a longer side of 400 is 1200/3 by 900/3, that is 400x300;
		// images/user-1.png is the picture stored before the upload.
		assertEquals("400x300", uploadedAndShown(photo, "images/user-1.png"));

		File gallery = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		picture(gallery);
		Gallery.path = gallery.getPath();
		// The camera upload changed the stored picture, so the name to wait past is read again
		// here.
		String before = account().getString("u_picture");
		profile.findViewById(R.id.rlAccountInfo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(sett).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Gallery ignores the id in the Uri and answers any query with Gallery.path and a turn of
		// 90.
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		shadowOf(sett).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The 90 degree turn makes 1200x900 into 900x1200; scaled to 400, that is 300x400.
		assertEquals("300x400", uploadedAndShown(photo, before));
	}

	/**
	 * J9: the speed unit and the SMS alerts are stored and shown again on reopening; a change the
	 * server does not take puts the checkbox back.
	 */
	@Test
	public void preferencesAreStoredAndARefusedChangeIsUndone() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		FragmentActivitySett sett = drawer(home, R.id.rlPreferences);
		View page = page(sett, FragmentPreferences.class);
		// A new account starts on the metric unit.
		assertEquals(sett.getString(R.string.preferences_metric), text(page, R.id.txtMeasurementUnitsVal));
		page.findViewById(R.id.rlMeasurementUnits).performClick();
		row(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lstItems), sett.getString(R.string.preferences_uscustomary)).performClick();
		AppDriver.waitFor(() -> sett.getString(R.string.preferences_uscustomary).equals(text(page, R.id.txtMeasurementUnitsVal)));
		page.findViewById(R.id.rlSMSNotifications).performClick();
		// The SMS toggle has no dialog: a click sends the change, so the test waits until the
		// server stores 1.
		AppDriver.waitFor(() -> account().optInt("u_sendsmsnotifications") == 1);
		assertEquals(0, account().getInt("u_speedunit"));

		page.findViewById(R.id.txtLeftCmd).performClick();
		assertTrue(sett.isFinishing());
		FragmentActivitySett again = drawer(home, R.id.rlPreferences);
		View reopened = page(again, FragmentPreferences.class);
		assertEquals(sett.getString(R.string.preferences_uscustomary), text(reopened, R.id.txtMeasurementUnitsVal));
		assertTrue(((CheckBox) reopened.findViewById(R.id.chkSMSNotifications)).isChecked());

		// With the server stopped, the next change cannot be stored.
		AppDriver.server().stop();
		CheckBox mail = reopened.findViewById(R.id.chkEmailNotifications);
		assertTrue(mail.isChecked());
		reopened.findViewById(R.id.rlEmailNotifications).performClick();
		assertEquals(again.getString(R.string.err_generic), message());
		// The email checkbox was checked before the failed click and is checked again after the
		// error.
		assertTrue(mail.isChecked());
	}

	/**
	 * The More page of a device screen: unread and firmware badges, Notifications, Home, and
	 * Logout (J6), which ends the session, opens Welcome and closes Home.
	 */
	@Test
	public void moreShowsBadgesAndLeadsToNotificationsHomeAndLogout() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		FragmentActivity gate = openGate(home);
		View more = page(gate, FragmentMore.class);
		// The firmware badge is filled in by a later load, so the test waits for it before reading
		// the notification count.
		AppDriver.waitFor(() -> AppDriver.texts(more).contains("Firmware updates (1)"));
		assertEquals("Notifications (2)", text(more, R.id.txtNotification));
		more.findViewById(R.id.rlNotifications).performClick();
		assertEquals(ActivityNotifications.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
		// Opening Notifications drops the count from the label.
		assertEquals("Notifications", text(more, R.id.txtNotification));
		more.findViewById(R.id.rlHome).performClick();
		// The Home item only finishes the device screen, going back to the Home activity below it.
		assertTrue(gate.isFinishing());

		// A rename leaves a Home refresh pending: the logout closes Home all the same.
		FragmentActivity second = openGate(home);
		second.findViewById(R.id.llManage).performClick();
		View details = page(second, FragmentDeviceDetails.class);
		// The rename row is clicked only once the details page has stopped loading.
		AppDriver.waitFor(() -> details.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
		details.findViewById(R.id.rlDevice).performClick();
		type(page(second, FragmentSetVal.class), R.id.edtVal, "Front gate");
		page(second, FragmentSetVal.class).findViewById(R.id.txtRightCmd).performClick();
		AppDriver.waitFor(() -> "Front gate".equals(text(details, R.id.txtDeviceID)));
		second.findViewById(R.id.llMore).performClick();
		View more2 = page(second, FragmentMore.class);
		more2.findViewById(R.id.rlLogout).performClick();
		Activity welcome = AppDriver.next(second);
		assertEquals(ActivityWelcome.class, welcome.getClass());
		assertTrue(second.isFinishing());
		// Logout clears the stored password of the local profile.
		assertTrue(TextUtils.isEmpty(DataAccess.getInstance().getMyProfile().getPassword()));
		// Home is still open until the device screen's result reaches it; returnResult delivers
		// that result, and only then does Home finish.
		assertFalse(home.isFinishing());
		returnResult(second, home);
		assertTrue(home.isFinishing());
	}

	/**
	 * FragmentSetVal refuses a malformed e-mail (regex_email) and a mobile number libphonenumber
	 * finds invalid, sending nothing; a well-formed e-mail is stored and shown.
	 */
	@Test
	public void malformedEmailAndInvalidMobileAreRefused() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		FragmentActivitySett sett = drawer(home, R.id.rlProfile);
		View profile = page(sett, FragmentProfile.class);
		AppDriver.waitFor(() -> "demo@example.com".equals(text(profile, R.id.txtEmailVal)));
		profile.findViewById(R.id.rlEmail).performClick();
		View setval = page(sett, FragmentSetVal.class);
		type(setval, R.id.edtVal, "dana@example");
		setval.findViewById(R.id.txtRightCmd).performClick();
		// "dana@example" has no dot after the @, so the e-mail check refuses it and nothing
		// reaches the server.
		assertEquals(sett.getString(R.string.err_bademailformat), message());
		type(setval, R.id.edtVal, "dana@example.org");
		setval.findViewById(R.id.txtRightCmd).performClick();
		AppDriver.waitFor(() -> "dana@example.org".equals(text(profile, R.id.txtEmailVal)));

		profile.findViewById(R.id.rlMobile).performClick();
		// "12" after +971 is too short to pass libphonenumber's check.
		type(setval, R.id.edtVal, "12");
		setval.findViewById(R.id.txtRightCmd).performClick();
		assertEquals(sett.getString(R.string.err_badmobileformat), message());
		JSONObject stored = account();
		// The refused mobile left the stored number unchanged, while the accepted e-mail was
		// stored.
		assertEquals("dana@example.org +971501234567", stored.getString("u_email") + " " + stored.getString("u_mobilenumber"));
	}

	// --------------------------------------------------------------------------

	/** Opens the "Home gate" tile of Home, then its More tab */
	private static FragmentActivity openGate(ActivityHome home) throws Exception {
		FragmentActivity gate = open(home, "Home gate");
		// The More tab must be open before a test looks up FragmentMore's page.
		gate.findViewById(R.id.llMore).performClick();
		return gate;
	}

	/**
	 * Sets the text directly, without key events; the field must be an EditText.
	 */
	private static void type(View page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	/** A 1200x900 JPEG, as a camera or the gallery would hold it */
	private static void picture(File file) throws Exception {
		// The size 1200x900 makes each scaling result easy to work out, and filling only the left
		// half makes the picture uneven, so a turn changes its content as well as its size.
		BufferedImage image = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, 600, 900);
		g.dispose();
		// The camera's output folder or the cache folder may not exist yet.
		file.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", file);
	}

	/**
	 * Waits until the server stores a picture other than the one before and the page shows it;
	 * returns its size as uploaded, which the page's picture has too.
	 */
	private static String uploadedAndShown(ImageView photo, String before) throws Exception {
		// The upload is finished only when the stored picture name differs from the one passed in.
		AppDriver.waitFor(() -> !account().optString("u_picture").equals(before));
		// The stored name is a path relative to the server's base URL; the picture is read over
		// HTTP and decoded to get its real size.
		BufferedImage uploaded = ImageIO.read(new URL(AppDriver.server().getBaseURL() + "/" + account().getString("u_picture")));
		String size = uploaded.getWidth() + "x" + uploaded.getHeight();
		// The drawable may still be another type or hold no bitmap while loading, so both are
		// checked before comparing sizes.
		AppDriver.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null
				&& size.equals(size(((BitmapDrawable) photo.getDrawable()).getBitmap())));
		return size;
	}

	/** The account of demouser as the server stores it */
	private static JSONObject account() {
		// Checked exceptions become AssertionError so that lambdas passed to waitFor can call
		// this.
		try {
			return AppDriver.server().account("demouser");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Uses the same WxH form as uploadedAndShown, so the two sizes compare as strings.
	 */
	private static String size(Bitmap b) {
		return b.getWidth() + "x" + b.getHeight();
	}

	/** The device's media store as the gallery answers it: one picture, taken turned by 90 degrees */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the gallery pick; query hands it back as the picture's file path.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The columns are the ones the caller asked for, and a single row is returned whatever
			// the Uri or selection.
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? path : 90;
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/** The scan of the camera's output file (arg): this store hands back the file's own Uri */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The Uri returned for the scanned file is a file Uri built from arg, the file's path.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Gallery stores nothing, so writes return null or 0.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
