package com.zenretor.android.ubwall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenretor.android.ubwall.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its host would: starts the stand-in server, launches ActivitySplash and follows
 * the activities the app starts. Shared by the tests and the start command.
 */
public class AppDriver {
	private static StandInServer server = null;

	/**
	 * The stand-in server of the running test; the server setting points the app at it.
	 */
	public static synchronized StandInServer server() throws Exception {
		if (server == null) {
			server = new StandInServer(StandInServer.DEFAULTDATA);
			server.start(Integer.getInteger("standin.port", 0));
			System.setProperty("ubwall.server", server.getBaseURL());
		}
		return server;
	}

	/**
	 * Gives each test a fresh stand-in server, and forgets what an earlier test left in the app's
	 * singletons.
	 */
	public static synchronized void reset() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
		}
		server();
		Field f = com.zenretor.android.ubwall.data.DataAccess.class.getDeclaredField("dataLayer");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Launches the app from its launcher activity and returns the activity it settles on.
	 */
	public static Activity start() throws Exception {
		reset();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), ActivitySplash.class);
		Activity splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
		return next(splash);
	}

	/**
	 * Starts the app and signs in from the Welcome screen as a person would; returns Home.
	 */
	public static ActivityHome signIn(String username, String password) throws Exception {
		Activity welcome = start();
		welcome.findViewById(R.id.btnSignin).performClick();
		Activity signin = next(welcome);
		((EditText) signin.findViewById(R.id.edtID)).setText(username);
		((EditText) signin.findViewById(R.id.edtPwd)).setText(password);
		signin.findViewById(R.id.btnSignin).performClick();
		return next(signin);
	}

	/**
	 * Waits until the app starts another activity, then creates and resumes it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, started[0]).setup();
		idle();
		return (T) controller.get();
	}

	/**
	 * Runs what the app posted to the main thread, letting its worker threads go on, until the
	 * condition holds (10 s at most). The main thread's clock goes on with the real one, so posts
	 * delayed by the app run in time.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The texts of the shown views under root, one a line.
	 */
	public static String texts(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
