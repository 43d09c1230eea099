package com.zenretor.android.ubwall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.android.ubwall.data.AspentaItem;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.fragments.FragmentDeviceDetails;
import com.zenretor.android.ubwall.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the app as its host would: starts the stand-in server, launches ActivitySplash and follows
 * the activities the app starts. Shared by the tests and the start command, with the helpers the
 * tests share to find, read and tap what the app shows.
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
	 * Ends the app of the earlier start as the end of its process would, so that the next start is
	 * a fresh launch (the stored preferences and files stay, as the host keeps them): its screens
	 * close, its threads end, what it left on the main thread is dropped, and its singletons are
	 * forgotten. Each start gets a fresh stand-in server.
	 */
	public static synchronized void reset() throws Exception {
		closeAll();
		if (server != null) {
			server.stop();
			server = null;
		}
		// The app's threads of an earlier start end first (3 s at most), so that none of them
		// stores its profile into this one or subscribes on its socket; those that run on are not
		// waited for again.
		long end = System.currentTimeMillis() + 3000;
		java.util.List<Thread> running;
		while (!(running = appThreads()).isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		lingering.addAll(running);
		// What they posted to the main thread (e.g. a subscription started again 2 s after a
		// change of trackers) would run on a closed screen: a new process starts without it.
		java.util.List<Object[]> posted = new java.util.ArrayList<Object[]>();
		android.os.MessageQueue queue = Looper.getMainLooper().getQueue();
		synchronized (queue) {
			for (android.os.Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
				if (m.getTarget() != null && (appCode(m.getTarget()) || m.getCallback() != null && appCode(m.getCallback())))
					posted.add(new Object[] { m.getTarget(), m.getCallback() });
			}
		}
		for (Object[] p : posted) {
			android.os.Handler target = (android.os.Handler) p[0];
			if (appCode(target))
				target.removeCallbacksAndMessages(null);
			else
				target.removeCallbacks((Runnable) p[1]);
		}
		server();
		forget(com.zenretor.android.ubwall.data.DataAccess.class, "dataLayer");
		forget(com.zenretor.android.ubwall.data.Configuration.class, "APPCONTEXT");
		forget(com.zenretor.android.ubwall.data.Configuration.class, "HANDLER");
		ServiceBLESafeZone.devices.clear();
		Application app = RuntimeEnvironment.getApplication();
		if (watched != app) {
			app.registerActivityLifecycleCallbacks(new Screens());
			watched = app;
		}
	}

	/**
	 * Every screen shown closes (pause ends the keep-alive loops and polling), whoever built it;
	 * the last opened first, as when the app is closed.
	 */
	public static void closeAll() {
		java.util.List<Activity> shown = new java.util.ArrayList<Activity>(screens.keySet());
		java.util.Collections.reverse(shown);
		for (Activity screen : shown)
			close(screen);
		screens.clear();
	}

	private static void forget(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Closes the screen as the host does when it ends it: pause (if resumed), stop (if started),
	 * destroy, from the state the screen is in.
	 */
	public static void close(Activity screen) {
		Instrumentation host = new Instrumentation();
		String state = screens.get(screen);
		if (state == null)
			return;
		if (state.equals("resumed"))
			step(() -> host.callActivityOnPause(screen));
		if (state.equals("resumed") || state.equals("paused") || state.equals("started"))
			step(() -> host.callActivityOnStop(screen));
		step(() -> host.callActivityOnDestroy(screen));
		screens.remove(screen);
	}

	private static void step(Runnable lifecycleStep) {
		try {
			lifecycleStep.run();
		} catch (RuntimeException e) {
			// the screen's own fault on its way out; it closes all the same
		}
	}

	/** The app's screens not yet destroyed, with their state, whoever built them */
	private static final java.util.Map<Activity, String> screens = new java.util.LinkedHashMap<Activity, String>();
	private static Application watched = null;

	private static class Screens implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity a, Bundle saved) {
			screens.put(a, "created");
		}

		@Override
		public void onActivityStarted(Activity a) {
			screens.put(a, "started");
		}

		@Override
		public void onActivityResumed(Activity a) {
			screens.put(a, "resumed");
		}

		@Override
		public void onActivityPaused(Activity a) {
			screens.put(a, "paused");
		}

		@Override
		public void onActivityStopped(Activity a) {
			screens.put(a, "stopped");
		}

		@Override
		public void onActivitySaveInstanceState(Activity a, Bundle out) {
		}

		@Override
		public void onActivityDestroyed(Activity a) {
			screens.remove(a);
		}
	}

	private static final java.util.Set<Thread> lingering = new java.util.HashSet<Thread>();

	private static boolean appCode(Object o) {
		return appClass(o.getClass().getName());
	}

	/** Whether the class is the app's own, not the stand-in server's */
	private static boolean appClass(String name) {
		return name.startsWith("com.zenretor.android.ubwall.") && !name.contains(".standin.");
	}

	/** The other threads running the app's code, but those that ran on past an earlier wait */
	private static java.util.List<Thread> appThreads() {
		java.util.List<Thread> found = new java.util.ArrayList<Thread>();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : t.getKey() == Thread.currentThread() || lingering.contains(t.getKey()) ? new StackTraceElement[0] : t.getValue()) {
				if (appClass(frame.getClassName())) {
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
		ActivityHome home = next(signin);
		// Welcome and Sign-in pause under Home, as the host pauses the screens it covers.
		new Instrumentation().callActivityOnPause(welcome);
		new Instrumentation().callActivityOnPause(signin);
		return home;
	}

	/**
	 * Waits until the app starts another activity, then creates and resumes it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		// The intent is marshalled as the platform does between activities: the new screen gets its
		// own copy of what it is handed (less what the parcels leave out).
		Parcel parcel = Parcel.obtain();
		started().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		intent.setExtrasClassLoader(AppDriver.class.getClassLoader());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return (T) controller.get();
	}

	/**
	 * Waits until the app starts another activity; returns the intent it starts it with.
	 */
	public static Intent started() throws InterruptedException {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/**
	 * Signs in as demouser and opens the device or group of that name from its tile on Home;
	 * returns the screen it opens.
	 */
	public static <T extends Activity> T open(String name) throws Exception {
		return open(signIn("demouser", "Demo12345"), name);
	}

	/**
	 * Waits for the tile (or list row) of the device or group of that name on Home, taps it and
	 * returns the screen it opens.
	 */
	public static <T extends Activity> T open(ActivityHome home, String name) throws Exception {
		View root = home.getWindow().getDecorView();
		waitFor(() -> tile(root, name) != null);
		tile(root, name).performClick();
		return next(home);
	}

	/** The Devices (Manage) footer: the details page of the screen's device, once loaded */
	public static View details(FragmentActivity screen) throws Exception {
		screen.findViewById(screen instanceof FragmentActivityUbGate ? R.id.llManage : R.id.llDevices).performClick();
		View details = page(screen, FragmentDeviceDetails.class);
		waitFor(() -> details.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
		return details;
	}

	/**
	 * Taps an entry of Home's drawer and returns the screen it opens.
	 */
	public static <T extends Activity> T drawer(ActivityHome home, int entry) throws Exception {
		home.findViewById(entry).performClick();
		return next(home);
	}

	/**
	 * Hands the finished screen's result to the screen that started it, as the host does.
	 */
	public static void returnResult(Activity finished, Activity caller) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/**
	 * The shown view under root whose tag is the device or group of that name: a Home tile or list
	 * row (its AspentaItem), or a row of a device list (its Device).
	 */
	public static View tile(View root, String name) {
		return find(root, v -> v.getTag() instanceof AspentaItem && name.equals(((AspentaItem) v.getTag()).getName())
				|| v.getTag() instanceof Device && name.equals(((Device) v.getTag()).getName()));
	}

	/**
	 * The shown TextView with exactly this text under root, or null.
	 */
	public static View find(View root, String text) {
		return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	/**
	 * The first shown view under root (root too) that meets the condition, or null.
	 */
	public static View find(View v, Predicate<View> condition) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (condition.test(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), condition);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The row of the list showing the text, as its adapter makes it (all rows, shown or not).
	 */
	public static View row(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (texts(row).contains(text))
				return row;
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * The screen's page (fragment) of that class, one whose view is made.
	 */
	public static <T extends Fragment> T fragment(Activity screen, Class<T> cls) {
		for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f) && f.getView() != null)
				return cls.cast(f);
		}
		throw new AssertionError("no page " + cls.getSimpleName());
	}

	/**
	 * The view of the screen's page of that class.
	 */
	public static View page(Activity screen, Class<? extends Fragment> cls) {
		return fragment(screen, cls).getView();
	}

	/**
	 * The pager that shows the screen's pages.
	 */
	public static ViewPager pager(Activity screen) {
		return screen.findViewById(R.id.viewPager);
	}

	/**
	 * The text of the TextView (or EditText) of that id under root.
	 */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The message of the latest alert dialog, once one other than a progress dialog shows.
	 */
	public static String message() throws InterruptedException {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * A value the stand-in stores for the device.
	 */
	public static String stored(String imsi, String key) {
		try {
			return server().device(imsi).optString(key);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Whether the app is subscribed to the device's events on the stand-in.
	 */
	public static boolean isSubscribed(String imsi) {
		try {
			return server().isSubscribed(imsi);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * What a list does when pulled down: it tells the app's refresh listener. (The platform calls
	 * it at the end of the pull's spinner animation, which Robolectric does not run.)
	 */
	public static void pull(View swipe) throws Exception {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}

	/**
	 * Lets the app's delayed work of the next ms milliseconds on the main thread run.
	 */
	public static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs what the app posted to the main thread, letting its worker threads go on, until the
	 * condition holds (10 s at most). The main looper's clock moves on with the real one, so that
	 * what the app posts with a delay runs too.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			advance(20);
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
