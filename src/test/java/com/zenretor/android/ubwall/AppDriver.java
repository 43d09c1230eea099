package com.zenretor.android.ubwall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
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
	 * Makes the stand-in of the next start (null: the plain one); a test may give a subclass, e.g.
	 * one whose payment page answers paid, and sets it back to null when done.
	 */
	public static java.util.concurrent.Callable<StandInServer> standIn = null;

	/**
	 * The stand-in server of the running test; the server setting points the app at it.
	 */
	public static synchronized StandInServer server() throws Exception {
		if (server == null) {
			server = standIn != null ? standIn.call() : new StandInServer(StandInServer.DEFAULTDATA);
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
		// The screens of the previous test close, as they do when the app ends, so that none of
		// their loops runs on into this test.
		for (ActivityController<? extends Activity> controller : screens) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed
			}
		}
		screens.clear();
		if (server != null) {
			server.stop();
			server = null;
		}
		// The app's threads of an earlier test end first (3 s at most), so that none of them
		// stores its profile into this one; those that run on are not waited for again.
		long end = System.currentTimeMillis() + 3000;
		java.util.List<Thread> running;
		while (!(running = appThreads()).isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		lingering.addAll(running);
		server();
		Field f = com.zenretor.android.ubwall.data.DataAccess.class.getDeclaredField("dataLayer");
		f.setAccessible(true);
		f.set(null, null);
	}

	private static final java.util.List<ActivityController<? extends Activity>> screens = new java.util.ArrayList<>();

	/** Keeps the controller of a screen shown, for reset() */
	private static <T extends ActivityController<? extends Activity>> T shown(T controller) {
		screens.add(controller);
		return controller;
	}

	private static final java.util.Set<Thread> lingering = new java.util.HashSet<Thread>();

	/** The other threads running the app's code, but those that ran on past an earlier wait */
	private static java.util.List<Thread> appThreads() {
		java.util.List<Thread> found = new java.util.ArrayList<Thread>();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : t.getKey() == Thread.currentThread() || lingering.contains(t.getKey()) ? new StackTraceElement[0] : t.getValue()) {
				if (frame.getClassName().startsWith("com.zenretor.android.ubwall.") && !frame.getClassName().contains(".standin.")) {
					found.add(t.getKey());
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Launches the app from its launcher activity and returns the activity it settles on.
	 */
	public static Activity start() throws Exception {
		reset();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), ActivitySplash.class);
		Activity splash = shown(Robolectric.buildActivity(ActivitySplash.class, launch).setup()).get();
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
		// The intent is marshalled as the platform does between activities: the new screen gets its
		// own copy of what it is handed (less what the parcels leave out).
		Parcel parcel = Parcel.obtain();
		started[0].writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		intent.setExtrasClassLoader(AppDriver.class.getClassLoader());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = shown(Robolectric.buildActivity(cls, intent).setup());
		idle();
		return (T) controller.get();
	}

	/**
	 * Runs what the app posted to the main thread, letting its worker threads go on, until the
	 * condition holds (10 s at most). The main looper's clock moves on with the real one, so that
	 * what the app posts with a delay runs too.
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
