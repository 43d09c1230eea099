/*
 * Starts the app for a user who has no session and checks that it routes to the Welcome screen,
 * where both the sign-up and the sign-in buttons are labelled.
 */
package com.zenretor.android.ubwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: the app's start routes a new user to Welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void newUserLandsOnWelcomeWithBothButtons() throws Exception {
		Activity shown = AppDriver.start();
		assertEquals(ActivityWelcome.class, shown.getClass());
		// A non-empty label is all that is checked; the wording may change.
		assertTrue(((TextView) shown.findViewById(R.id.btnSignup)).getText().length() > 0);
		assertTrue(((TextView) shown.findViewById(R.id.btnSignin)).getText().length() > 0);
	}
}
