// Stand-in for the Google Play services class HitBuilders, written from the app's calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/**
	 * Builds a screen view hit; the hit holds no parameters.
	 */
	public static class AppViewBuilder {

		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}
}
