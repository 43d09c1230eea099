package com.zenretor.android.ubwall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * J36 push: registration on Home's start, a message shown in the app or as a notification, the
 * tap that opens its tracker (or the old Home for other types), and the swipe that clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static final String IMSI = "356000000000001";

	@Test
	public void aMessageInTheBackgroundPostsANotificationWhoseTapOpensTheTracker() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Activity home = AppDriver.signIn("demouser", "Demo12345");
		AppDriver.waitFor(() -> token().length() > 0);
		assertEquals("356938035643809", AppDriver.server().account("demouser").getString("imei"));
		assertEquals(token(), app.getSharedPreferences("ubwall", 0).getString("GCMREGID", null));

		// In front: a dialog in the app, no notification.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		push("4", "My Car", IMSI, "My Car: over speed");
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown != before && shown.isShowing());
		assertEquals("My Car: over speed", shadowOf(shown).getMessage().toString());
		assertTrue(notifications().isEmpty());

		// In the background: one notification per IMSI, keeping its last 6 messages.
		leave(home);
		for (int i = 1; i <= 7; i++)
			push("4", "My Car", IMSI, "message " + i);
		// A notification's id is the second of its first message.
		Thread.sleep(1100);
		push("61", "Kid's tag", "356000000000002", "Kid's tag: out of the safe zone");
		assertEquals(2, notifications().size());
		Notification car = notification("My Car");
		assertArrayEquals(new String[] { "message 2", "message 3", "message 4", "message 5", "message 6", "message 7" },
				lines(car.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

		// The tap runs ServiceNotification, which opens the tracker and forgets its messages.
		Intent started = tap(car.contentIntent);
		assertEquals(FragmentActivityUbTrack.class.getName(), started.getComponent().getClassName());
		assertEquals(IMSI, started.getStringExtra("imsi"));
		assertEquals(4, started.getIntExtra("notificationtype", -1));
		assertNull(app.getSharedPreferences("ubwall", 0).getString(IMSI, null));

		// Swiping the other one away forgets its messages too.
		assertTrue(app.getSharedPreferences("ubwall", 0).getString("356000000000002", "").endsWith("|Kid's tag: out of the safe zone"));
		assertNull(tap(notification("Kid's tag").deleteIntent));
		assertNull(app.getSharedPreferences("ubwall", 0).getString("356000000000002", null));
	}

	@Test
	public void aMessageOfAnotherTypeOpensTheOldHome() throws Exception {
		leave(AppDriver.signIn("demouser", "Demo12345"));
		push("73", "UbWall", IMSI, "A new firmware is out");
		Intent started = tap(notifications().get(0).contentIntent);
		assertEquals(ActivityHomeOLD.class.getName(), started.getComponent().getClassName());
		assertFalse(started.hasExtra("imsi"));
		// The host starts it: the old Home shows the user's devices.
		Activity old = Robolectric.buildActivity(ActivityHomeOLD.class, started).setup().get();
		AppDriver.waitFor(() -> {
			AppDriver.advance(50);
			return AppDriver.texts(old.getWindow().getDecorView()).contains("My Car");
		});
	}

	@Test
	public void aTapWhileTheAppIsClosedStartsItThroughTheSplash() throws Exception {
		AppDriver.signIn("demouser", "Demo12345");
		AppDriver.closeAll();
		push("72", "My Car", IMSI, "My Car: disarmed");
		Intent splash = tap(notification("My Car").contentIntent);
		assertEquals(ActivitySplash.class.getName(), splash.getComponent().getClassName());
		Activity home = AppDriver.next(Robolectric.buildActivity(ActivitySplash.class, splash).setup().get());
		assertEquals(ActivityHome.class, home.getClass());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FragmentActivityUbTrack.class.getName(), started.getComponent().getClassName());
		assertEquals(IMSI, started.getStringExtra("imsi"));
		assertEquals(72, started.getIntExtra("notificationtype", -1));
	}

	// --------------------------------------------------------------------------

	/** The screens pause, as when they are covered or the user leaves the app */
	private static void leave(Activity... screens) {
		for (Activity screen : screens)
			new Instrumentation().callActivityOnPause(screen);
	}

	private static String token() {
		try {
			return AppDriver.server().account("demouser").optString("token");
		} catch (Exception e) {
			return "";
		}
	}

	/** Delivers a message to the app as GCM does */
	private static void push(String type, String deviceName, String imsi, String message) {
		Context app = RuntimeEnvironment.getApplication();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
		gcm.putExtra("notificationType", type).putExtra("deviceName", deviceName).putExtra("imsi", imsi).putExtra("message", message);
		app.sendBroadcast(gcm);
		AppDriver.idle();
	}

	private static List<Notification> notifications() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static Notification notification(String title) {
		for (Notification n : notifications()) {
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE)))
				return n;
		}
		throw new AssertionError("no notification " + title);
	}

	/**
	 * Sends the notification's intent as the host does on a tap or swipe, runs the service it
	 * starts, and returns the activity that starts (or null).
	 */
	private static Intent tap(PendingIntent intent) throws Exception {
		intent.send();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ServiceNotification.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(ServiceNotification.class, service).create().startCommand(0, 1);
		AppDriver.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String[] lines(CharSequence[] texts) {
		String[] lines = new String[texts.length];
		for (int i = 0; i < texts.length; i++)
			lines[i] = texts[i].toString();
		return lines;
	}
}
