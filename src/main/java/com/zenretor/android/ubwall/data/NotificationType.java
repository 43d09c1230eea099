/*
 * Defines integer codes for notification types as constants. opensTracker decides from a code
 * whether its notification leads to the tracker screen.
 */
package com.zenretor.android.ubwall.data;

// --------------------------------------------------------------------------
// Notification types.
// --------------------------------------------------------------------------
public final class NotificationType {
    public static final int BATTERY_LOW = 1;
    public static final int BUMP_ALERT = 2;
    public static final int UNAUTHORIZED_MOVEMENT = 3;
    public static final int SOS_ALERT = 4;
    public static final int OUT_OF_ZONE = 6;
    public static final int BACK_TO_ZONE = 7;
    public static final int OVER_SPEED = 8;
    public static final int POWER_CONNECT = 11;
    /**
     * POWER_DISCONNECT is 10 and POWER_CONNECT is 11, the reverse of their listed order, so
     * compare by name, not position.
     */
    public static final int POWER_DISCONNECT = 10;
    public static final int CRITICALLOW_BATTERY = 18;
    public static final int DEVICE_ARMED = 71;
    public static final int DEVICE_DISARMED = 72;
    public static final int FIRMWARE_RELEASED = 73;
    public static final int SAFEZONE_ALERT = 61;
    
    /**
     * These two codes sit apart from the alert codes; opensTracker returns true for OPEN_PSL but
     * false for MAIN_APP.
     */
    public static final int MAIN_APP = 500;
    public static final int OPEN_PSL = 501;

    /**
     * The types whose notification opens the tracker screen of its device: every alert code here
     * except FIRMWARE_RELEASED, and OPEN_PSL.
     */
    public static boolean opensTracker(int type) {
        // A plain chain of equality tests, so any unlisted code, for example 5 or 500, returns
        // false.
        return type == BATTERY_LOW || type == BUMP_ALERT || type == UNAUTHORIZED_MOVEMENT
                || type == SOS_ALERT || type == OUT_OF_ZONE || type == BACK_TO_ZONE
                || type == OVER_SPEED || type == POWER_DISCONNECT || type == POWER_CONNECT
                || type == CRITICALLOW_BATTERY || type == SAFEZONE_ALERT || type == DEVICE_ARMED
                || type == DEVICE_DISARMED || type == OPEN_PSL;
    }
}
