/*
 * Holds the app's permission name strings as constants in a nested class, one of them marked for
 * push.
 */
package com.zenretor.android.ubwall;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.zenretor.android.ubwall.permission.MAPS_RECEIVE";
        /**
		 * For push
		 */
		public static final String C2D_MESSAGE = "com.zenretor.android.ubwall.permission.C2D_MESSAGE";
    }
}
