/*
 * Drives the account screens from a fresh start of the app through AppDriver. Each test taps from
 * Welcome into Sign-up or Sign-in, fills the fields, then checks the dialog message shown and what
 * AppDriver.server() stored or mailed. Most dialog checks go through press and nextMessage: they
 * remember the latest alert, run the tap, and pump the main looper until a different alert shows.
 * The session tests read the profile the app keeps in the "ubwall" shared preferences to see a
 * re-login happen or fail.
 */
package com.zenretor.android.ubwall;

import static com.zenretor.android.ubwall.AppDriver.advance;
import static com.zenretor.android.ubwall.AppDriver.message;
import static com.zenretor.android.ubwall.AppDriver.pull;
import static com.zenretor.android.ubwall.AppDriver.returnResult;
import static com.zenretor.android.ubwall.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.android.ubwall.data.CountryList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * J2 sign up, J3 sign in (wrong password, silent re-login on a lost session, back to sign-in), J4
 * forgot password and J5 resend activation, each from the app's start against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void signUpShowsTheMessageThenHome() throws Exception {
		// openFromWelcome calls AppDriver.start, which resets the app, so every test begins on a
		// fresh Welcome screen.
		Activity signup = openFromWelcome(R.id.btnSignup);
		fillSignup(signup, "carladiaz", "Carla12345", "Carla12345", "7400123456");
		signup.findViewById(R.id.edtGender).performClick();
		// The gender list holds plain strings, so clickRow matches "Female" by equals.
		clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstItems), "Female");
		signup.findViewById(R.id.edtDOB).performClick();
		DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 4 is May; that is why u_mob is checked as 5 below.
		dob.updateDate(1990, 4, 20);
		dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the date dialog's button posted before the next field is tapped.
		AppDriver.idle();
		signup.findViewById(R.id.edtPhoneCode).performClick();
		// "GB" matches the Country row by its id, and the code field then shows its calling code.
		clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstItems), "GB");
		assertEquals("+44", text(signup.getWindow().getDecorView(), R.id.edtPhoneCode));

		// The message quotes the e-mail that fillSignup always types.
		assertEquals("Your account was created. An activation e-mail was sent to carla@example.com.", press(signup, R.id.btnSignup));
		JSONObject account = AppDriver.server().account("carladiaz");
		assertEquals("Carla", account.getString("u_firstname"));
		// The stored mobile is the picked code joined with the typed digits: "+44" + "7400123456".
		assertEquals("+447400123456", account.getString("u_mobilenumber"));
		assertEquals("1", account.getString("u_gender"));
		assertEquals(20, account.getInt("u_dob"));
		assertEquals(5, account.getInt("u_mob"));
		assertEquals(1990, account.getInt("u_yob"));
		// The newest mail is the last in the outbox.
		assertEquals("activation", last(AppDriver.server().outbox()).getString("type"));
		// Home opens only once the success dialog is closed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ActivityHome.class, AppDriver.next(signup).getClass());
		assertTrue(signup.isFinishing());
	}

	@Test
	public void signUpRefusesWhatItsChecksOrTheServerRefuse() throws Exception {
		Activity signup = openFromWelcome(R.id.btnSignup);
		// The phone code picked below stays for every later press, because fillSignup never
		// touches it.
		fillSignup(signup, "carladiaz", "Carla12345", "Carla54321", "7400123456");
		signup.findViewById(R.id.edtPhoneCode).performClick();
		clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstItems), "GB");
		assertEquals("The passwords do not match.", press(signup, R.id.btnSignup));
		// Each fillSignup rewrites all seven fields, so each press below changes one field against
		// otherwise valid values.
		fillSignup(signup, "carla", "Carla12345", "Carla12345", "7400123456");
		assertEquals(signup.getString(R.string.err_badusernameformat), press(signup, R.id.btnSignup));
		fillSignup(signup, "carladiaz", "Carla 1234", "Carla 1234", "7400123456");
		assertEquals(signup.getString(R.string.err_badpasswordformat), press(signup, R.id.btnSignup));
		fillSignup(signup, "carladiaz", "Carla12345", "Carla12345", "12");
		assertEquals("Please enter a valid mobile number.", press(signup, R.id.btnSignup));
		// annasmith already exists on the server, so this refusal comes from the server's answer
		// rather than the app's own checks.
		fillSignup(signup, "annasmith", "Carla12345", "Carla12345", "7400123456");
		assertEquals("The username is taken", press(signup, R.id.btnSignup));
		// None of the five refused presses created the account or started a screen.
		assertNull(AppDriver.server().account("carladiaz"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void signInShowsTheErrorForAWrongPasswordThenOpensHome() throws Exception {
		Activity welcome = AppDriver.start();
		welcome.findViewById(R.id.btnSignin).performClick();
		Activity signin = AppDriver.next(welcome);
		((EditText) signin.findViewById(R.id.edtID)).setText("demouser");
		((EditText) signin.findViewById(R.id.edtPwd)).setText("Wrong12345");
		// A wrong password leaves the user on Sign-in with no screen started.
		assertEquals("Wrong username or password", press(signin, R.id.btnSignin));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		((EditText) signin.findViewById(R.id.edtPwd)).setText("Demo12345");
		// Success shows no dialog, so a plain click is followed by waiting for the started
		// activity.
		signin.findViewById(R.id.btnSignin).performClick();
		assertEquals(ActivityHome.class, AppDriver.next(signin).getClass());
		assertTrue(signin.isFinishing());
		// Welcome gets Sign-in's result as the host would hand it, and finishes in response.
		returnResult(signin, welcome);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void aLostSessionSignsInAgainSilently() throws Exception {
		Activity home = signInToHome();
		// The old key is kept so the wait below can see it replaced.
		String key = storedProfile().getString("u_sessionkey");
		AppDriver.server().expireSessions("demouser");
		// The next call meets "session expired": the app signs in again and goes on.
		pull(home.findViewById(R.id.swipe_containergrid));
		// Lets the refresh's posted work run so its request meets the expired session.
		advance(1000);
		// A new session key in the stored profile shows the silent sign-in finished.
		AppDriver.waitFor(() -> !key.equals(storedProfile().optString("u_sessionkey")));
		// The password stays stored, so a later lost session can sign in again the same way.
		assertEquals("Demo12345", storedProfile().getString("u_password"));
		advance(1000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(home.isFinishing());
	}

	@Test
	public void aLostSessionWhoseCredentialsNoLongerWorkGoesBackToSignIn() throws Exception {
		Activity home = signInToHome();
		AppDriver.server().expireSessions("demouser");
		// With the password changed on the server, the silent re-login is refused.
		AppDriver.server().setPassword("demouser", "Changed12345");
		pull(home.findViewById(R.id.swipe_containergrid));
		advance(1000);
		// The app empties the stored password once the re-login is refused.
		AppDriver.waitFor(() -> storedProfile().optString("u_password").isEmpty());
		advance(500);
		Activity welcome = AppDriver.next(home);
		assertEquals(ActivityWelcome.class, welcome.getClass());
		assertTrue(home.isFinishing());
		// Welcome goes on to Sign-in by itself, and the username field is filled after the screen
		// is made, hence the wait.
		Activity signin = AppDriver.next(welcome);
		assertEquals(ActivitySignin.class, signin.getClass());
		AppDriver.waitFor(() -> text(signin.getWindow().getDecorView(), R.id.edtID).equals("demouser"));
	}

	@Test
	public void forgotPasswordChecksTheAddressAndSendsTheInstructions() throws Exception {
		Activity signin = openFromWelcome(R.id.btnSignin);
		TextView link = signin.findViewById(R.id.txtForgotPassword);
		Spanned spanned = (Spanned) link.getText();
		// Calling the span's onClick is what a tap on the link does; performClick on the TextView
		// would not reach the span.
		spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(link);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText email = dialog.findViewById(R.id.edtEmail);
		// This address is refused with a message while the e-mail dialog stays open.
		email.setText("demo@example");
		dialog.findViewById(R.id.ivButtonDone).performClick();
		assertEquals("Please enter a valid e-mail address.", message());
		email.setText("demo@example.com");
		// nextMessage is needed here because the error alert above is still the latest one.
		assertEquals("An e-mail with the instructions was sent for demo@example.com.", nextMessage(() -> dialog.findViewById(R.id.ivButtonDone).performClick()));
		assertFalse(dialog.isShowing());
		JSONObject mail = last(AppDriver.server().outbox());
		assertEquals("forgotpassword", mail.getString("type"));
		assertEquals("demo@example.com", mail.getString("to"));
	}

	@Test
	public void signingInToANotActivatedAccountOffersToResendTheActivation() throws Exception {
		Activity signin = openFromWelcome(R.id.btnSignin);
		((EditText) signin.findViewById(R.id.edtID)).setText("newuser1");
		((EditText) signin.findViewById(R.id.edtPwd)).setText("Newuser123");
		// The not-activated answer shows an alert whose positive button offers to resend.
		assertEquals("The account is not activated yet", press(signin, R.id.btnSignin));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Resend activation", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The message names the username as typed, not the address the mail goes to.
		assertEquals("An e-mail with the instructions was sent for newuser1.", nextMessage(() -> offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		JSONObject mail = last(AppDriver.server().outbox());
		assertEquals("resend", mail.getString("type"));
		assertEquals("newuser1@example.com", mail.getString("to"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	// --------------------------------------------------------------------------

	private static Activity openFromWelcome(int button) throws Exception {
		Activity welcome = AppDriver.start();
		welcome.findViewById(button).performClick();
		return AppDriver.next(welcome);
	}

	/**
	 * Signs in from Welcome and waits for Home to show the devices.
	 */
	private static Activity signInToHome() throws Exception {
		Activity home = AppDriver.signIn("demouser", "Demo12345");
		// waitFor already advances 20 ms a round; the extra 50 ms lets Home's delayed loading run
		// sooner.
		AppDriver.waitFor(() -> {
			advance(50);
			return AppDriver.texts(home.getWindow().getDecorView()).contains("My Car");
		});
		return home;
	}

	private static JSONObject storedProfile() {
		try {
			// Mode 0 is MODE_PRIVATE; an absent PROFILE reads as "{}".
			return new JSONObject(RuntimeEnvironment.getApplication().getSharedPreferences("ubwall", 0).getString("PROFILE", "{}"));
		} catch (Exception e) {
			// An unreadable profile counts as empty, so optString gives "" to the waits above.
			return new JSONObject();
		}
	}

	private static void fillSignup(Activity signup, String username, String password, String confirm, String mobile) {
		((EditText) signup.findViewById(R.id.edtFirstname)).setText("Carla");
		((EditText) signup.findViewById(R.id.edtLastname)).setText("Diaz");
		((EditText) signup.findViewById(R.id.edtID)).setText(username);
		((EditText) signup.findViewById(R.id.edtPwd)).setText(password);
		((EditText) signup.findViewById(R.id.edtConfirmPwd)).setText(confirm);
		((EditText) signup.findViewById(R.id.edtEmail)).setText("carla@example.com");
		((EditText) signup.findViewById(R.id.edtMobile)).setText(mobile);
	}

	/** Taps the row of the dialog list whose text, or country code, is the given one */
	private static void clickRow(ListView list, String textOrCountry) {
		// getView(i, null, list) builds a fresh row; clicking it reaches only a click listener set
		// on the row itself, not the list's item-click listener.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item.equals(textOrCountry) || (item instanceof CountryList.Country && ((CountryList.Country) item).id.equals(textOrCountry))) {
				list.getAdapter().getView(i, null, list).performClick();
				return;
			}
		}
		// Fails the test naming the missing row rather than clicking nothing.
		throw new AssertionError("no row " + textOrCountry);
	}

	/** Clicks the button and returns the message of the dialog the screen then shows */
	private static String press(Activity activity, int button) throws Exception {
		return nextMessage(() -> activity.findViewById(button).performClick());
	}

	/** Runs the action and returns the message of the next dialog (not a progress dialog) to show */
	private static String nextMessage(Runnable action) throws Exception {
		// Comparing by identity keeps a dialog already showing from being taken as the answer.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		// A ProgressDialog is also an AlertDialog, so this may stop on it; message() then waits on
		// for a dialog that is not a progress one.
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return message();
	}

	private static JSONObject last(List<JSONObject> list) {
		// An empty outbox makes get(-1) throw, which fails the test.
		return list.get(list.size() - 1);
	}
}
