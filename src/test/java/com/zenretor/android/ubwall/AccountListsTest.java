/*
 * Opens each account list from the signed-in home screen's drawer under Robolectric, then checks
 * its rows, colours, click targets and the intents it starts. Each test signs in afresh through
 * AppDriver. The helpers build on one another: loaded waits for a list's adapter, details taps a
 * subscription row and returns the activity it starts, and pay taps a control on the details
 * screen and hands the redirect target of the payment URL to the page's WebViewClient. Paying
 * tests call payingStandIn before signing in, and plainStandIn clears AppDriver.standIn after
 * every test.
 */
package com.zenretor.android.ubwall;

import static com.zenretor.android.ubwall.AppDriver.drawer;
import static com.zenretor.android.ubwall.AppDriver.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.android.ubwall.standin.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The drawer's lists: notifications (J11), subscriptions and the payment page (J12), payment history
 * (J13) and the support page (J14).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountListsTest {

	/** What a paying test's payment page answers */
	private static String paid = null;

	/**
	 * AppDriver.standIn is static, so clearing it after each test keeps a paying server set by one
	 * test from being used by the next.
	 */
	@After
	public void plainStandIn() {
		AppDriver.standIn = null;
	}

	@Test
	public void notificationsShowUnreadRowsApart() throws Exception {
		ActivityHome home = AppDriver.signIn("demouser", "Demo12345");
		TextView badge = home.findViewById(R.id.txtNotCounter);
		// The badge is read before the list opens, since showing the list marks the notifications
		// read, as checked at the end.
		AppDriver.waitFor(() -> "2".equals(badge.getText().toString()));
		Activity list = drawer(home, R.id.rlNotifications);
		assertEquals(ActivityNotifications.class, list.getClass());
		ListView rows = list.findViewById(R.id.lstEntries);
		AppDriver.waitFor(() -> rows.getAdapter() != null);
		assertEquals(4, rows.getAdapter().getCount());
		int unread = RuntimeEnvironment.getApplication().getResources().getColor(R.drawable.color_unreadnotification);
		int white = RuntimeEnvironment.getApplication().getResources().getColor(R.drawable.color_white);
		String[] messages = { "Kid's tag: SOS button pressed", "My Car: over speed (76 km/h)", "Home gate: Front door opened",
				"Firmware 2.1 for personal safety locators is available" };
		// Each row's texts must start with its message and a newline; rows 0 and 1 carry the
		// unread colour and rows 2 and 3 are white.
		for (int i = 0; i < 4; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			assertTrue(AppDriver.texts(row).startsWith(messages[i] + "\n"));
			assertEquals(i < 2 ? unread : white, ((ColorDrawable) row.getBackground()).getColor());
		}
		// Read once, they are read on the server too.
		JSONArray stored = AppDriver.server().notifications("demouser");
		// After the list was shown, every notification stored for the user must have unread set to
		// 0.
		for (int i = 0; i < stored.length(); i++)
			assertEquals(0, stored.getJSONObject(i).getInt("unread"));
	}

	@Test
	public void subscriptionsShowExpiryAndDetails() throws Exception {
		Activity subs = drawer(AppDriver.signIn("demouser", "Demo12345"), R.id.rlSubscriptions);
		assertEquals(ActivitySubscriptions.class, subs.getClass());
		ListView rows = loaded(subs);
		assertEquals(2, rows.getAdapter().getCount());
		View active = rows.getAdapter().getView(0, null, rows);
		View expired = rows.getAdapter().getView(1, null, rows);
		// The expected texts end in a newline, so every text of the row, the last one included, is
		// followed by one.
		assertTrue(AppDriver.texts(active).matches("My Car\nAnnual tracking plan\nExpires on .*\n49.00 USD\n"));
		assertTrue(AppDriver.texts(expired).matches("Kid's tag\nMonthly tracking plan\nExpired on .*\n5.00 USD\n"));
		int red = subs.getResources().getColor(R.drawable.font_red_color);
		assertEquals(red, ((TextView) expired.findViewById(R.id.txtExpiry)).getCurrentTextColor());
		// Only inequality is asserted for the active row, so any colour other than red passes.
		assertFalse(red == ((TextView) active.findViewById(R.id.txtExpiry)).getCurrentTextColor());

		active.performClick();
		Activity details = AppDriver.next(subs);
		assertTrue(AppDriver.texts(details.getWindow().getDecorView()).contains("My Car\nAnnual tracking plan\nExpires on "));
		// Auto-renew is on, so "renew now" does nothing.
		assertFalse(details.findViewById(R.id.rlRenewNow).hasOnClickListeners());
	}

	@Test
	public void renewNowIsCanceledByTheUnpaidPaymentPage() throws Exception {
		Activity subs = drawer(AppDriver.signIn("demouser", "Demo12345"), R.id.rlSubscriptions);
		Activity details = details(subs, 1);
		Activity page = pay(details, R.id.rlRenewNow);
		// Row 1 is the expired subscription, and its renew action must put renewsubscription=1 in
		// the page URL.
		assertTrue(page.getIntent().getStringExtra("url").contains("renewsubscription=1"));
		// With the default server the payment page finishes with RESULT_CANCELED, and the details
		// screen stays open.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
		assertFalse(details.isFinishing());
	}

	@Test
	public void paidRenewalReloadsTheListWithTheNewExpiry() throws Exception {
		payingStandIn("message=ORDER_COMPLETE");
		Activity subs = drawer(AppDriver.signIn("demouser", "Demo12345"), R.id.rlSubscriptions);
		Activity details = details(subs, 1);
		// returnResult hands the finished page's result to details. A completed order finishes
		// details, and passing its result on to the list makes the list reload.
		returnResult(pay(details, R.id.rlRenewNow), details);
		assertTrue(details.isFinishing());
		returnResult(details, subs);
		ListView rows = loaded(subs);
		View renewed = rows.getAdapter().getView(1, null, rows);
		assertTrue(AppDriver.texts(renewed).contains("Expires on "));
	}

	@Test
	public void paidAutoRenewOffTurnsTheSwitchOff() throws Exception {
		payingStandIn("message=ORDER_COMPLETE");
		Activity subs = drawer(AppDriver.signIn("demouser", "Demo12345"), R.id.rlSubscriptions);
		Activity details = details(subs, 0);
		Activity page = pay(details, R.id.ivSwitchAutoRenew);
		assertTrue(page.getIntent().getStringExtra("url").contains("disableautorenew=1"));
		returnResult(page, details);
		returnResult(details, subs);
		// Row 0 is reopened after the paid change. Renew now gains a click listener and the
		// auto-renew row's tag is null, which the test reads as the switch being off.
		details = details(subs, 0);
		assertTrue(details.findViewById(R.id.rlRenewNow).hasOnClickListeners());
		assertEquals(null, details.findViewById(R.id.rlAutoRenew).getTag());
	}

	@Test
	public void anOrderWithAnErrorCodeShowsItsMessageAndStays() throws Exception {
		// The query holds ORDER_COMPLETE together with an error code. The test expects the error
		// to decide: a dialog shows errormessage and details stays open.
		payingStandIn("message=ORDER_COMPLETE&errorcode=10486&errormessage=Declined");
		Activity subs = drawer(AppDriver.signIn("demouser", "Demo12345"), R.id.rlSubscriptions);
		Activity details = details(subs, 1);
		returnResult(pay(details, R.id.rlRenewNow), details);
		assertFalse(details.isFinishing());
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Declined", message.getText().toString());
	}

	@Test
	public void paymentHistoryListsThePayments() throws Exception {
		Activity history = drawer(AppDriver.signIn("demouser", "Demo12345"), R.id.rlPaymentHistory);
		assertEquals(ActivityPurchaseHistory.class, history.getClass());
		ListView rows = loaded(history);
		assertEquals(3, rows.getAdapter().getCount());
		String newest = AppDriver.texts(rows.getAdapter().getView(0, null, rows));
		// The newest payment comes first, with lines for date, amount with status in parentheses,
		// plan, transaction id and payer.
		assertTrue(newest, newest.matches(".*\n5.00 USD \\(Completed\\)\nMonthly tracking plan\n.* TXN-0003\n.* Demo User\n"));
		assertEquals(View.GONE, history.findViewById(R.id.txtNoPaymentsHistory).getVisibility());
	}

	@Test
	public void paymentHistoryWithoutPaymentsSaysSo() throws Exception {
		// This account has no payments, so the empty message becomes visible while the adapter is
		// set with zero rows.
		Activity history = drawer(AppDriver.signIn("annasmith", "Anna12345"), R.id.rlPaymentHistory);
		AppDriver.waitFor(() -> history.findViewById(R.id.txtNoPaymentsHistory).getVisibility() == View.VISIBLE);
		assertTrue(((TextView) history.findViewById(R.id.txtNoPaymentsHistory)).getText().length() > 0);
		assertEquals(0, ((ListView) history.findViewById(R.id.lstEntries)).getAdapter().getCount());
	}

	@Test
	public void supportLinksOpenTheWebsiteAndTheMail() throws Exception {
		Activity support = drawer(AppDriver.signIn("demouser", "Demo12345"), R.id.rlSupport);
		assertEquals(ActivitySupport.class, support.getClass());
		TextView text = support.findViewById(R.id.txtSupport);
		Spanned spanned = (Spanned) text.getText();
		ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
		// Exactly two clickable spans are expected, and their order in the text decides which is
		// checked as the web link and which as the mail link.
		assertEquals(2, links.length);

		links[0].onClick(text);
		Intent web = shadowOf(support).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vendor-support.example/support", web.getDataString());

		links[1].onClick(text);
		// The mail link starts a chooser, so the send intent is taken from its EXTRA_INTENT extra.
		Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("support@vendor-support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	// --------------------------------------------------------------------------

	/** The list of the screen once loaded */
	private static ListView loaded(Activity screen) throws Exception {
		ListView rows = screen.findViewById(R.id.lstEntries);
		// Waits until an adapter is set, since reading the row count before that would fail on a
		// null adapter.
		AppDriver.waitFor(() -> rows.getAdapter() != null);
		return rows;
	}

	/** Taps the subscription row and returns its details */
	private static Activity details(Activity subs, int row) throws Exception {
		ListView rows = loaded(subs);
		// getView with a null convertView builds a new row view, and performClick fires that
		// view's own listener rather than the ListView's item click.
		View view = rows.getAdapter().getView(row, null, rows);
		view.performClick();
		return AppDriver.next(subs);
	}

	/**
	 * Taps the control of the details that opens the payment page, then lets that page go where the
	 * payment page stand-in sends it, as its WebView would.
	 */
	private static Activity pay(Activity details, int control) throws Exception {
		details.findViewById(control).performClick();
		Activity page = AppDriver.next(details);
		// Fetching the payment URL without following redirects exposes its Location header, which
		// is the address the page would load next.
		HttpURLConnection c = (HttpURLConnection) new URL(page.getIntent().getStringExtra("url")).openConnection();
		c.setInstanceFollowRedirects(false);
		String result = c.getHeaderField("Location");
		c.disconnect();
		WebView web = page.findViewById(R.id.webView);
		// Handing that address to the WebViewClient, as a real navigation would, lets the page
		// read the result and finish, which is asserted next.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result);
		assertTrue(page.isFinishing());
		return page;
	}

	/** The next start runs a stand-in whose payment page answers so */
	private static void payingStandIn(String answer) {
		// The answer is kept in a static field that the anonymous subclass's paymentResult reads.
		// The supplier builds that server only at the next start.
		paid = answer;
		AppDriver.standIn = () -> new StandInServer(StandInServer.DEFAULTDATA) {
			@Override
			protected String paymentResult(Map<String, String> query) {
				return paid;
			}
		};
	}
}
