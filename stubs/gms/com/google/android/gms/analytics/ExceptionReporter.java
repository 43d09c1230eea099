// Stand-in for the Google Play services class ExceptionReporter, written from the app's calls.
// Nothing is reported; uncaught exceptions go on to the wrapped handler.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler originalHandler;

	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
		this.originalHandler = originalHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		if (originalHandler != null)
			originalHandler.uncaughtException(thread, throwable);
	}
}
