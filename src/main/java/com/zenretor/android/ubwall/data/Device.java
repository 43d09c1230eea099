/*
 * Models one tracked device as the app holds it: it is built from a server JSON record, rebuilt
 * from an Android Parcel, and patched in place by WebSocket event info for PSL and VLT trackers.
 * The JSON constructor fills identity, owner, contact, location, battery, mode, fence, user and
 * port state. The parcel pair carries a fixed subset of that state in one agreed field order.
 * Time-based readers work on the stored seconds timestamps, and the subtype mapping picks which
 * staleness rule and last-seen text apply. Geofences sit in a map keyed by fence ID, with one
 * optional selected ID.
 */
package com.zenretor.android.ubwall.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Parcelable {

    /**
     * Parcelled as the enum ordinal, so reordering CLASSTYPE constants changes how existing
     * parcels decode.
     */
    private DataAccess.CLASSTYPE deviceClass = DataAccess.CLASSTYPE.UNKNOWN;

    private String deviceClassName = "";

    private long id = -1;//device id

    private long ownerID = -1;

    private String ownerName = null;

    private String imsi = null;//device imsi

    private int deviceType = -1;

    private String deviceTypeName = null;

    private String name = null;

    private String picture = null;

    private boolean isShared = false;

    private boolean isSelected = false;

    private String activationCode = null;

    private String mobile1 = null;
    private String mobile2 = null;
    private String mobile3 = null;
    private String mobile4 = null;

    private String email1 = null;
    private String email2 = null;
    private String email3 = null;
    private String email4 = null;

    private boolean doSendAlerts = false;

    /**
     * Stays null unless the JSON carried ud_users or addUser has run, so callers of getUsers must
     * handle null.
     */
    private ArrayList<Profile> users = null;

    private String serialNumber = null;

    private String productID = null;

    private String firmwareVersion = null;

    /**
     * Seconds since the epoch; every reader multiplies by 1000 before building a Date. -1 means
     * unset, and any value of 0 or below is treated as never seen.
     */
    private long lastSeen = -1;
    /**
     * Holds the last text built by getMaxLastSeenString or getLastSeenString; each call rebuilds
     * it rather than reading it back.
     */
    private String lastSeenStr = null;

    /**
     * Latitude and longitude both 0.0 is read by hasLastLocation as no known position.
     */
    private double lastLat = 0.0;

    private double lastLon = 0.0;

    private double lastLocationAccuracy = 0.0;

    /**
     * -1.0 until the JSON or a VLT speed event supplies a value.
     */
    private double maxSpeed = -1.0;

    /**
     * Keyed by fence ID, so adding a fence with an existing ID replaces the old one instead of
     * holding two.
     */
    private HashMap<Long, GeoFence> mapGeoFences = new HashMap<Long, GeoFence>();

    /**
     * -1 matches no fence in practice, so getGeoFence falls back to an empty fence.
     */
    private long selectedGeoFenceID = -1;

    private int batteryLevel = 0;
    private boolean isCharging = false;

    private int lastArmedStatus = 0;

    /**
     * These timestamps share lastSeen's seconds unit and -1 default, and getMaxLastSeen compares
     * them directly.
     */
    private long lastArmTime = -1;
    private long lastPowerConnectedTime = -1;

    private long lastPingSOSTime = -1;

    private PSLDEVICEMODE pslDeviceMode = PSLDEVICEMODE.NA;

    private PSLDEVICEPUSHBUTTONMODE pslDevicePushButtonMode = PSLDEVICEPUSHBUTTONMODE.NA;

    private long groupID = -1;
    private String portNotifications = null;

    /**
     * Filled only by the JSON constructor's port scan and kept sorted by descending port type.
     */
    private ArrayList<UbGatePort> ports = new ArrayList<UbGatePort>();

    /**
     * Port type codes compared with UbGatePort.getPortType during the port scan.
     */
    public static final int PORT_TYPE_SWITCHED_INPUT = 1;
    public static final int PORT_TYPE_PULSE_INPUT = 2;
    public static final int PORT_TYPE_SWITCHED_OUTPUT = 3;
    public static final int PORT_TYPE_PULSE_OUTPUT = 4;
    public static final int PORT_VOLTAGE_ANALOG_INPUT = 5;
    public static final int PORT_POWER_ANALOG_INPUT = 6;
    public static final int PORT_RESISTANCE_ANALOG_INPUT = 7;
    public static final int PORT_VOLTAGE_ANALOG_OUTPUT = 8;
    public static final int PORT_POWER_ANALOG_OUTPUT = 9;
    /**
     * During the scan a port of this type stops the loop, so later port slots are never read.
     */
    public static final int PORT_TYPE_UNUSED = 99;

    /**
     * Ports of this type are skipped but the scan continues.
     */
    public static final int PORT_TYPE_UNALLOCATED = 0;

    /**
     * Plain int flag with no behaviour in this class beyond its setter and getter.
     */
    private int doSelect = 0;

    private BLEDevice bleDevice = null;

    public enum UBTRACKDEVICETYPE {
        NA, SOS, VLT, PLT, PSL, HAT, PTT
    }

    public enum PSLDEVICEMODE {
        NA, LIVE, STANDBY
    }

    public enum PSLDEVICEPUSHBUTTONMODE {
        NA, SENDSOS, ENABLELIVEMODE
    }

    //to be used to receive parcels
    public Device(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; one read out of step
        // shifts every later value.
        id = in.readLong();
        ownerID = in.readLong();
        imsi = in.readString();
        deviceType = in.readInt();
        name = in.readString();
        picture = in.readString();
        lastSeen = in.readLong();
        lastArmTime = in.readLong();
        lastPingSOSTime = in.readLong();
        lastPowerConnectedTime = in.readLong();
        lastLat = in.readDouble();
        lastLon = in.readDouble();
        // Any nonzero value counts as true here, while the writer only ever emits 1 or 0.
        int isS = in.readInt();
        if (isS == 0)
            isShared = false;
        else
            isShared = true;
        int isSel = in.readInt();
        if (isSel == 0)
            isSelected = false;
        else
            isSelected = true;
        activationCode = in.readString();
        lastLocationAccuracy = in.readDouble();
        serialNumber = in.readString();
        int dClass = in.readInt();
        // Ordinal written by writeToParcel, so the CLASSTYPE constants must keep the same order
        // between writer and reader.
        deviceClass = DataAccess.CLASSTYPE.values()[dClass];
        productID = in.readString();
        batteryLevel = in.readInt();
        isCharging = false;
        int powerConnected = in.readInt();
        // Charging is true only for exactly 1, unlike the shared and selected flags above.
        if (powerConnected == 1)
            isCharging = true;
        // The writer emits -1 for NA, 0x14 (20) for LIVE and 0x13 (19) for STANDBY, the same codes
        // the JSON constructor reads from ud_lastmsgtype; 0 also maps to LIVE as in the JSON path.
        int pslMode = in.readInt();
        if (pslMode == -1)
            pslDeviceMode = PSLDEVICEMODE.NA;
        else if (pslMode == 0 || pslMode == 0x14)
            pslDeviceMode = PSLDEVICEMODE.LIVE;
        else
            pslDeviceMode = PSLDEVICEMODE.STANDBY;

        // The writer emits -1, 1 or 2; anything other than -1 or 1 becomes ENABLELIVEMODE.
        int pslPBMode = in.readInt();
        if (pslPBMode == -1)
            pslDevicePushButtonMode = PSLDEVICEPUSHBUTTONMODE.NA;
        else if (pslPBMode == 1)
            pslDevicePushButtonMode = PSLDEVICEPUSHBUTTONMODE.SENDSOS;
        else
            pslDevicePushButtonMode = PSLDEVICEPUSHBUTTONMODE.ENABLELIVEMODE;

        lastArmedStatus = in.readInt();
        firmwareVersion = in.readString();
        ownerName = in.readString();
        deviceClassName = in.readString();
    }


    public Device(String name) {
        this.name = name;
    }

    public Device(String serial, String name) {
        this.serialNumber = serial;
        this.name = name;
    }

    /**
     * Lets the caller force the class after JSON parsing; an index at or beyond the enum size
     * keeps whatever class the JSON gave.
     */
    public Device(JSONObject obj, int deviceClass) throws JSONException {
        this(obj);
        if (DataAccess.CLASSTYPE.values().length > deviceClass)
            this.deviceClass = DataAccess.CLASSTYPE.values()[deviceClass];
    }

    /**
     * ud_id and ud_imsi are required, and getLong or getString throws JSONException without them.
     * Most optional keys are read only when present and non-null, and many sit in try blocks so a
     * bad value keeps the field default.
     */
    public Device(JSONObject obj) throws JSONException {

        this.id = obj.getLong("ud_id");

        this.imsi = obj.getString("ud_imsi");

        // Read before ud_users, because the user loop compares each profile's ID against ownerID
        // to leave the owner out.
        if (obj.has("ud_ownerid") && !obj.isNull("ud_ownerid"))
            this.ownerID = obj.getLong("ud_ownerid");

        if (obj.has("ud_ownerusername") && !obj.isNull("ud_ownerusername"))
            this.ownerName = obj.getString("ud_ownerusername");

        if (obj.has("ud_devicetype") && !obj.isNull("ud_devicetype"))
            try {
                this.deviceType = obj.getInt("ud_devicetype");
            } catch (Exception e) {
            }


        if (obj.has("ud_devicename") && !obj.isNull("ud_devicename"))
            this.name = obj.getString("ud_devicename");

        if (obj.has("ud_picture") && !obj.isNull("ud_picture"))
            this.picture = obj.getString("ud_picture");

        if (obj.has("ud_lastseen") && !obj.isNull("ud_lastseen"))
            try {
                this.lastSeen = obj.getLong("ud_lastseen");
            } catch (Exception e) {
            }

        if (obj.has("ud_lastpingsostimestamp") && !obj.isNull("ud_lastpingsostimestamp"))
            try {
                this.lastPingSOSTime = obj.getLong("ud_lastpingsostimestamp");
            } catch (Exception e) {
            }

        if (obj.has("ud_lastpowerconnectedtimestamp") && !obj.isNull("ud_lastpowerconnectedtimestamp"))
            try {
                this.lastPowerConnectedTime = obj.getLong("ud_lastpowerconnectedtimestamp");
            } catch (Exception e) {
            }

        if (obj.has("ud_lastarmtimestamp") && !obj.isNull("ud_lastarmtimestamp"))
            try {
                this.lastArmTime = obj.getLong("ud_lastarmtimestamp");
            } catch (Exception e) {
            }

        if (obj.has("ud_lastlat") && !obj.isNull("ud_lastlat"))
            try {
                this.lastLat = obj.getDouble("ud_lastlat");
            } catch (Exception e) {
            }

        if (obj.has("ud_lastlon") && !obj.isNull("ud_lastlon"))
            try {
                this.lastLon = obj.getDouble("ud_lastlon");
            } catch (Exception e) {
            }

        if (obj.has("ud_lastreportedbatterylevel") && !obj.isNull("ud_lastreportedbatterylevel"))
            try {
                this.batteryLevel = obj.getInt("ud_lastreportedbatterylevel");
            } catch (Exception e) {
            }


        // Reset first so that a missing key or any value other than 1 leaves the device shown as
        // not charging.
        this.isCharging = false;
        if (obj.has("ud_lastpowerconnectedstatus") && !obj.isNull("ud_lastpowerconnectedstatus"))
            try {
                int powerConnected = obj.getInt("ud_lastpowerconnectedstatus");
                if (powerConnected == 1)
                    this.isCharging = true;
            } catch (Exception e) {
            }

        if (obj.has("sd_isshared") && !obj.isNull("sd_isshared"))
            try {
                int s = obj.getInt("sd_isshared");
                if (s == 1)
                    this.isShared = true;
                else
                    this.isShared = false;
            } catch (Exception e) {
            }

        if (obj.has("sd_isselected") && !obj.isNull("sd_isselected"))
            try {
                int s = obj.getInt("sd_isselected");
                if (s == 1)
                    this.isSelected = true;
                else
                    this.isSelected = false;
            } catch (Exception e) {
            }

        // Message type 19 means STANDBY and 0 or 20 means LIVE; any other code sets NA, which
        // makes isOutdated use the shorter PSL threshold.
        if (obj.has("ud_lastmsgtype") && !obj.isNull("ud_lastmsgtype"))
            try {
                int m = obj.getInt("ud_lastmsgtype");
                if (m == 19)
                    this.pslDeviceMode = PSLDEVICEMODE.STANDBY;
                else if (m == 0 || m == 20)
                    this.pslDeviceMode = PSLDEVICEMODE.LIVE;
                else
                    this.pslDeviceMode = PSLDEVICEMODE.NA;
            } catch (Exception e) {
            }
        if (obj.has("ud_pushbuttonmode") && !obj.isNull("ud_pushbuttonmode"))
            try {
                int pbm = obj.getInt("ud_pushbuttonmode");
                if (pbm == 1)
                    this.pslDevicePushButtonMode = PSLDEVICEPUSHBUTTONMODE.SENDSOS;
                else if (pbm == 2)
                    this.pslDevicePushButtonMode = PSLDEVICEPUSHBUTTONMODE.ENABLELIVEMODE;
                else
                    this.pslDevicePushButtonMode = PSLDEVICEPUSHBUTTONMODE.NA;
            } catch (Exception e) {
            }


        if (obj.has("activationCode") && !obj.isNull("activationCode"))
            this.activationCode = obj.getString("ud_activationdate");

        // An empty string is treated like a missing value, so the field stays null rather than
        // holding "".
        if (obj.has("ud_altmobile1") && !obj.isNull("ud_altmobile1") && (obj.getString("ud_altmobile1").length() > 0))
            this.mobile1 = obj.getString("ud_altmobile1");

        if (obj.has("ud_altmobile2") && !obj.isNull("ud_altmobile2") && (obj.getString("ud_altmobile2").length() > 0))
            this.mobile2 = obj.getString("ud_altmobile2");

        if (obj.has("ud_altmobile3") && !obj.isNull("ud_altmobile3") && (obj.getString("ud_altmobile3").length() > 0))
            this.mobile3 = obj.getString("ud_altmobile3");

        if (obj.has("ud_altmobile4") && !obj.isNull("ud_altmobile4") && (obj.getString("ud_altmobile4").length() > 0))
            this.mobile4 = obj.getString("ud_altmobile4");

        if (obj.has("ud_altemail1") && !obj.isNull("ud_altemail1") && (obj.getString("ud_altemail1").length() > 0))
            this.email1 = obj.getString("ud_altemail1");

        if (obj.has("ud_altemail2") && !obj.isNull("ud_altemail2") && (obj.getString("ud_altemail2").length() > 0))
            this.email2 = obj.getString("ud_altemail2");

        if (obj.has("ud_altemail3") && !obj.isNull("ud_altemail3") && (obj.getString("ud_altemail3").length() > 0))
            this.email3 = obj.getString("ud_altemail3");

        if (obj.has("ud_altemail4") && !obj.isNull("ud_altemail4") && (obj.getString("ud_altemail4").length() > 0))
            this.email4 = obj.getString("ud_altemail4");

        if (obj.has("ud_maxspeed") && !obj.isNull("ud_maxspeed"))
            try {
                this.maxSpeed = obj.getDouble("ud_maxspeed");
            } catch (Exception e) {
            }


        // A fence that GeoFence rejects is skipped, but an element that is not a JSON object
        // throws from getJSONObject outside the try and aborts the whole constructor.
        if (obj.has("ud_fences") && !obj.isNull("ud_fences")) {
            JSONArray arrFences = obj.getJSONArray("ud_fences");

            for (int i = 0; i < arrFences.length(); i++) {
                JSONObject objFence = arrFences.getJSONObject(i);
                try {
                    GeoFence fence = new GeoFence(objFence);
                    this.addGeoFence(fence);
                } catch (Exception ex) {
                    ex.toString();
                }
            }
        }

        if (obj.has("ud_sendalerts") && !obj.isNull("ud_sendalerts"))
            try {
                int s = obj.getInt("ud_sendalerts");
                if (s == 1)
                    this.doSendAlerts = true;
                else
                    this.doSendAlerts = false;
            } catch (Exception e) {
            }

        if (obj.has("ud_users") && !obj.isNull("ud_users")) {
            try {
                JSONArray arr = obj.getJSONArray("ud_users");
                this.users = new ArrayList<Profile>();
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        JSONObject o = arr.getJSONObject(i);
                        Profile profile = new Profile(o);
                        try {
                            // The owner is left out of users, so the list holds only the other
                            // accounts linked to the device.
                            if (profile.getUserID() != this.ownerID) {
                                this.users.add(profile);
                            }
                        } catch (Exception r) {
                        }
                    } catch (Exception x) {
                    }

                }
            } catch (Exception e) {
            }
        }

        // These keys have no try block, so a value of the wrong type throws JSONException out of
        // the constructor.
        if (obj.has("ud_lastlocationaccuracy") && !obj.isNull("ud_lastlocationaccuracy")) {
            this.lastLocationAccuracy = obj.getDouble("ud_lastlocationaccuracy");
        }

        if (obj.has("ud_lastarmstatus") && !obj.isNull("ud_lastarmstatus")) {
            this.lastArmedStatus = obj.getInt("ud_lastarmstatus");
        }

        if (obj.has("ud_lastreportedfirmwareversion") && !obj.isNull("ud_lastreportedfirmwareversion")) {
            this.firmwareVersion = obj.getString("ud_lastreportedfirmwareversion");
        }

        if (obj.has("ii_serialnumber") && !obj.isNull("ii_serialnumber")) {
            this.serialNumber = obj.getString("ii_serialnumber");
        }

        if (obj.has("ii_deviceclass") && !obj.isNull("ii_deviceclass")) {
            // The integer is used as an ordinal, so it must lie within the CLASSTYPE range or the
            // constructor throws.
            this.deviceClass = DataAccess.CLASSTYPE.values()[obj.getInt("ii_deviceclass")];
        }

        if (obj.has("pb_productid") && !obj.isNull("pb_productid")) {
            this.productID = obj.getString("pb_productid");
        }


        if (obj.has("ug_groupid") && !obj.isNull("ug_groupid")) {
            this.groupID = obj.getLong("ug_groupid");
        }

        if (obj.has("ug_portnotifications") && !obj.isNull("ug_portnotifications")) {
            this.portNotifications = obj.getString("ug_portnotifications");
        }

        // Scans slots 1 to 24 as keys prefixed ug_port01 through ug_port24. Each UbGatePort is
        // given imsi and id, which were read at the top of this constructor.
        for (int i = 1; i < 25; i++) {
            String prefix = "ug_port";
            if (i < 10)
                prefix += "0" + i;
            else
                prefix += i;
            if (obj.has(prefix + "value") && !obj.isNull(prefix + "value")) {
                try {
                    UbGatePort port = new UbGatePort(this.imsi, this.id, i, prefix, obj);
                    if (port.getPortType() == PORT_TYPE_UNUSED) break;
                    if (port.getPortType() != PORT_TYPE_UNALLOCATED) {
                        // Pulse-input ports have their value reset to "0" instead of keeping the
                        // reported one.
                        if (port.getPortType() == PORT_TYPE_PULSE_INPUT)
                            port.setPortValue("0");

                        // Two-digit index matched as a substring of portNotifications; for example
                        // port 3 becomes "03", and a notifications string containing "03" marks
                        // that port as notified.
                        String index = String.valueOf(port.getIndex());
                        if (index.length() == 1)
                            index = "0" + index;
                        if (portNotifications != null && portNotifications.contains(index))
                            port.setGetNotified(true);
                        this.ports.add(port);
                    }
                } catch (Exception e) {
                }
            }
        }

        // Orders ports by type from high to low; for example types 1, 4, 3 become 4, 3, 1.
        Collections.sort(this.ports, new Comparator<UbGatePort>() {
            @Override
            public int compare(UbGatePort item1, UbGatePort item2) {
                return Integer.valueOf(item2.getPortType()).compareTo(item1.getPortType());//decreasing
            }
        });
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOwnerID() {
        return ownerID;
    }

    public String getImsi() {
        return imsi;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int type) {
        this.deviceType = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String pic) {
        this.picture = pic;
    }

    /**
     * SOS devices are stale after 24 hours without a report. PSL devices are stale after 12
     * minutes in LIVE mode and after 2 minutes in any other mode. Every other type is never stale.
     * Example: a PSL in STANDBY last seen 150 seconds ago gives 150000 ms, which is over 120000
     * ms, so it returns true.
     */
    public boolean isOutdated() {
        if (getUbTrackDeviceType() == UBTRACKDEVICETYPE.SOS) {
            long now = new Date().getTime();
            long lastSeenInMs = lastSeen * 1000;
            // A lastSeen of -1 or 0 gives a product of 0 or below, so a device that never reported
            // always counts as stale.
            if (lastSeenInMs <= 0 || now - lastSeenInMs > 24 * 60 * 60 * 1000)
                return true;
        } else if (getUbTrackDeviceType() == UBTRACKDEVICETYPE.PSL) {
            long now = new Date().getTime();
            long lastSeenInMs = lastSeen * 1000;
            if (getPSLDeviceMode() == PSLDEVICEMODE.LIVE) {
                if (lastSeenInMs <= 0 || now - lastSeenInMs > 12 * 60 * 1000)
                    return true;
            } else {
                if (lastSeenInMs <= 0 || now - lastSeenInMs > 2 * 60 * 1000)
                    return true;
            }
        }
        return false;
    }

    public String getLastSeenMessage() {

        // SOS and PSL get the precise form that shows only the time when the report was today; all
        // others get the plain date and time text.
        if (getUbTrackDeviceType() == UBTRACKDEVICETYPE.SOS)
            return getLastSeenPreciseString();
        else if (getUbTrackDeviceType() == UBTRACKDEVICETYPE.PSL) {
            return getLastSeenPreciseString();
        } else
            return getLastSeenString();
    }

    public String getLastSeen() {

        // VLT devices report the latest of several event timestamps rather than just lastSeen, so
        // an arming or power event also counts as being seen.
        if (getUbTrackDeviceType() == UBTRACKDEVICETYPE.SOS)
            return getLastSeenPreciseString();
        else if (getUbTrackDeviceType() == UBTRACKDEVICETYPE.VLT)
            return getMaxLastSeenString();
        else
            return getLastSeenString();

    }

    //get the max timestamp from all possible events
    public long getMaxLastSeen() {

        // Takes the largest of the four seconds timestamps; with lastSeen 100, arm 250 and the
        // rest -1 the result is 250. With all four unset it returns -1.
        long maxLastSeen = Math.max(this.lastSeen, this.lastPingSOSTime);

        maxLastSeen = Math.max(maxLastSeen, this.lastArmTime);

        maxLastSeen = Math.max(maxLastSeen, this.lastPowerConnectedTime);

        return maxLastSeen;
    }

    private String getMaxLastSeenString() {
        long maxLastSeen = Math.max(this.lastSeen, this.lastPingSOSTime);

        maxLastSeen = Math.max(maxLastSeen, this.lastArmTime);

        maxLastSeen = Math.max(maxLastSeen, this.lastPowerConnectedTime);

        // When the maximum is -1 or 0 the product is 0 or below and the never-used text is chosen;
        // otherwise the date is formatted from milliseconds and the time from the raw seconds
        // value.
        long lastSeenInMs = maxLastSeen * 1000;
        if (lastSeenInMs <= 0) {
            lastSeenStr = Configuration.getAppContext().getString(R.string.device_neverbeenused);
        } else {
            SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            lastSeenStr = Configuration.getAppContext().getString(R.string.device_lastseenon) + " " + df.format(new Date(lastSeenInMs)) + " @ " + Configuration.getSystemFormatTime(maxLastSeen);
        }
        return lastSeenStr;
    }

    private String getLastSeenString() {
        long now = new Date().getTime();
        long l = now - this.lastSeen * 1000;
        // A lastSeen of 0 or -1 is reported as never used, the same rule getMaxLastSeenString
        // applies.
        if (this.lastSeen * 1000 <= 0) {
            lastSeenStr = Configuration.getAppContext().getString(R.string.device_neverbeenused);
        } else {
            SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            lastSeenStr = Configuration.getAppContext().getString(R.string.device_lastseenon) + " " + df.format(new Date(this.lastSeen * 1000)) + " @ " + Configuration.getSystemFormatTime(this.lastSeen);
        }
        return lastSeenStr;
    }

    private String getLastSeenPreciseString() {

        SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        String lastSeen = "";

        Calendar cal = Calendar.getInstance();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(this.lastSeen * 1000);

        // Same calendar year and day as now shows only the last-seen time; older reports fall
        // through to a date plus time form.
        if (cal1.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
            lastSeen = Configuration.getAppContext().getString(R.string.device_lastseen) + " @ " + Configuration.getPreciseSystemFormatTime(this.lastSeen);
        else if (getUbTrackDeviceType() == UBTRACKDEVICETYPE.SOS) {
            long now = new Date().getTime();
            if (this.lastSeen * 1000 <= 0) {
                lastSeen = Configuration.getAppContext().getString(R.string.device_neverbeenused);
            } else {
                lastSeen = Configuration.getAppContext().getString(R.string.device_lastseenon) + " " + df.format(new Date(this.lastSeen * 1000)) + " @ " + Configuration.getPreciseSystemFormatTime(this.lastSeen);
            }
        } else
            lastSeen = Configuration.getAppContext().getString(R.string.device_lastseenon) + " " + df.format(new Date(this.lastSeen * 1000)) + " @ " + Configuration.getPreciseSystemFormatTime(this.lastSeen);

        return lastSeen;
    }

    public double getLastLat() {
        return lastLat;
    }

    public boolean hasLastLocation() {
        // Exactly (0.0, 0.0) counts as no location, so a real fix at that point would also read as
        // none.
        return !(lastLat == 0.0 && lastLon == 0.0);
    }

    public double getLastLon() {
        return lastLon;
    }

    public boolean isShared() {
        return isShared;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setNotSelected() {
        this.isSelected = false;
    }

    public void setSelected() {
        this.isSelected = true;
    }

    public void setDoSelect(int flag) {
        this.doSelect = flag;
    }

    public int doSelect() {
        return doSelect;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getMobile1() {
        return mobile1;
    }

    public String getMobile2() {
        return mobile2;
    }

    public String getMobile3() {
        return mobile3;
    }

    public String getMobile4() {
        return mobile4;
    }

    public void setMobile1(String mobile) {
        this.mobile1 = mobile;
    }

    public void setMobile2(String mobile) {
        this.mobile2 = mobile;
    }

    public void setMobile3(String mobile) {
        this.mobile3 = mobile;
    }

    public void setMobile4(String mobile) {
        this.mobile4 = mobile;
    }

    public String getEmail1() {
        return email1;
    }

    public String getEmail2() {
        return email2;
    }

    public String getEmail3() {
        return email3;
    }

    public String getEmail4() {
        return email4;
    }

    public void setEmail1(String email) {
        this.email1 = email;
    }

    public void setEmail2(String email) {
        this.email2 = email;
    }

    public void setEmail3(String email) {
        this.email3 = email;
    }

    public long getLastSeenTimestamp() {
        return this.lastSeen;
    }

    public void setLastSeenTimestamp(long val) {
        this.lastSeen = val;
    }

    public void setEmail4(String email) {
        this.email4 = email;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double speed) {
        this.maxSpeed = speed;
    }

    public void setSelectedGeoFenceID(long val) {
        this.selectedGeoFenceID = val;
    }

    public void resetSelectedGeoFenceID() {
        this.selectedGeoFenceID = -1;
    }

    public GeoFence getGeoFence() {
        // Falls back to GeoFence.emptyGeoFence rather than null when no fence is selected or the
        // selected ID is no longer in the map.
        return mapGeoFences.containsKey(selectedGeoFenceID) ? mapGeoFences.get(selectedGeoFenceID) : GeoFence.emptyGeoFence();
    }

    /**
     * Only replaces a fence whose ID is already stored; a fence with an unknown ID is ignored,
     * unlike addGeoFence.
     */
    public void updateGeoFence(GeoFence fence) {
        if (mapGeoFences.containsKey(fence.getGeoFenceID())) {
            mapGeoFences.remove(fence.getGeoFenceID());
            mapGeoFences.put(fence.getGeoFenceID(), fence);
        }
    }

    public void removeGeoFence(GeoFence fence) {
        if (mapGeoFences.containsKey(fence.getGeoFenceID())) {
            mapGeoFences.remove(fence.getGeoFenceID());
        }
    }

    /**
     * Inserts a new fence or replaces the one with the same ID, so the map holds at most one fence
     * per ID.
     */
    public void addGeoFence(GeoFence fence) {
        if (mapGeoFences.containsKey(fence.getGeoFenceID())) {
            mapGeoFences.remove(fence.getGeoFenceID());
        }
        mapGeoFences.put(fence.getGeoFenceID(), fence);
    }

    /**
     * Returns a new list each call in HashMap iteration order, so callers get no fixed ordering
     * and changes to the list do not touch the map.
     */
    public ArrayList<GeoFence> getGeoFences() {
        ArrayList<GeoFence> geoFences = new ArrayList<GeoFence>();
        for (Map.Entry<Long, GeoFence> entry : mapGeoFences.entrySet()) {
            geoFences.add(entry.getValue());
        }
        return geoFences;
    }

    public double getLastLocationAccuracy() {
        return lastLocationAccuracy;
    }

    public int getLastArmedStatus() {
        return lastArmedStatus;
    }

    public void setLastArmedStatus(int val) {
        lastArmedStatus = val;
    }

    public boolean isDoSendAlerts() {
        return this.doSendAlerts;
    }

    public ArrayList<Profile> getUsers() {
        return this.users;
    }

    public String getProductID() {
        return productID;
    }

    public DataAccess.CLASSTYPE getDeviceClass() {
        return this.deviceClass;
    }


    public void setDeviceClass(DataAccess.CLASSTYPE classType) {
        this.deviceClass = classType;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(String serial) {
        this.serialNumber = serial;
    }


    /**
     * Assumes users is not null, that is, the JSON had ud_users or addUser has run; it matches by
     * Profile equality, while addUser matches by user ID.
     */
    public void removeUser(Profile p) {
        if (this.users.contains(p))
            this.users.remove(p);
    }

    /**
     * Creates the list on first use and adds the profile only if no entry shares its user ID;
     * returns true when the profile was added.
     */
    public boolean addUser(Profile p) {
        if (this.users == null)
            this.users = new ArrayList<Profile>();
        boolean flag = true;
        for (Profile user : this.users) {
            if (user.getUserID() == p.getUserID()) {
                flag = false;
                break;
            }
        }

        if (flag)
            this.users.add(p);

        return flag;
    }

    public void setBLEDevice(BLEDevice dev) {
        bleDevice = dev;
    }

    public BLEDevice getBLEDevice() {
        return bleDevice;
    }

    /**
     * Set only through its setter; neither the JSON constructor nor the parcel pair fills it.
     */
    public String getDeviceTypeName() {
        return this.deviceTypeName;
    }

    public void setDeviceTypeName(String val) {
        this.deviceTypeName = val;
    }

    public long getGroupID() {
        return this.groupID;
    }

    public String getPortNotifications() {
        return this.portNotifications;
    }

    public ArrayList<UbGatePort> getPorts() {
        return this.ports;
    }


    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    public boolean isCharging() {
        return this.isCharging;
    }

    /**
     * A subtype exists only for the UBTRACK class; for example deviceType 9 gives PSL under
     * UBTRACK but NA under any other class, and so does any unlisted code.
     */
    public UBTRACKDEVICETYPE getUbTrackDeviceType() {
        if (this.deviceClass == DataAccess.CLASSTYPE.UBTRACK) {
            if (this.deviceType == 4) return UBTRACKDEVICETYPE.SOS;
            else if (this.deviceType == 1) return UBTRACKDEVICETYPE.VLT;
            else if (this.deviceType == 2) return UBTRACKDEVICETYPE.PLT;
            else if (this.deviceType == 9) return UBTRACKDEVICETYPE.PSL;
            else if (this.deviceType == 10) return UBTRACKDEVICETYPE.HAT;
            else if (this.deviceType == 11) return UBTRACKDEVICETYPE.PTT;
        }
        return UBTRACKDEVICETYPE.NA;
    }

    public PSLDEVICEMODE getPSLDeviceMode() {
        return pslDeviceMode;
    }

    public PSLDEVICEPUSHBUTTONMODE getPSLDevicePushButtonMode() {
        return pslDevicePushButtonMode;
    }

    public void setPSLDeviceMode(PSLDEVICEMODE val) {
        this.pslDeviceMode = val;
    }

    public void setPSLDevicePushButtonMode(PSLDEVICEPUSHBUTTONMODE val) {
        this.pslDevicePushButtonMode = val;
    }


    /**
     * A NA mode in the event leaves the current mode as it is. Position, battery, charging and
     * accuracy change only when the event is a location update.
     */
    public void updatePSLDevice(WebSocketProvider.UbTrackPSLDeviceEventInfo info) {
        if (info.mode != PSLDEVICEMODE.NA)
            pslDeviceMode = info.mode;

        if (info.isLocationUpdate) {
            lastLat = info.lastLat;
            lastLon = info.lastLon;
            lastSeen = info.lastSeen;
            isCharging = info.isCharging;
            lastLocationAccuracy = info.lastLocationAccuracy;
            batteryLevel = info.batteryLevel;
        }
    }

    /**
     * The branches are exclusive, so each event applies one kind of change: speed first, then
     * battery, otherwise the armed flag. An event with both speed and battery updates only
     * maxSpeed.
     */
    public void updateVLTDevice(WebSocketProvider.UbTrackVLTDeviceEventInfo info) {
        if (info.speed != -1) {
            // Incoming speed passes through Configuration.convertFromKmhToKnots before it is
            // stored.
            maxSpeed = Configuration.convertFromKmhToKnots(info.speed);
        } else if (info.batteryLevel != -1) {
            batteryLevel = info.batteryLevel;
            isCharging = false;
            if (info.batteryConnectedStatus == 1)
                isCharging = true;
            lastPowerConnectedTime = info.lastBatteryConnectionTime;
        } else if (info.armed) {
            lastArmedStatus = 1;
        } else
            lastArmedStatus = 0;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getDeviceClassName() {
        return deviceClassName;
    }

    public void setDeviceClassName(String deviceClassName) {
        this.deviceClassName = deviceClassName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same subset and order the Parcel constructor reads. Contacts, users, fences,
     * ports, maxSpeed, groupID, deviceTypeName and the alert flag are not written, so a parcelled
     * copy keeps their defaults.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeLong(ownerID);
        parcel.writeString(imsi);
        parcel.writeInt(deviceType);
        parcel.writeString(name);
        parcel.writeString(picture);
        parcel.writeLong(lastSeen);
        parcel.writeLong(lastArmTime);
        parcel.writeLong(lastPingSOSTime);
        parcel.writeLong(lastPowerConnectedTime);
        parcel.writeDouble(lastLat);
        parcel.writeDouble(lastLon);
        if (isShared)
            parcel.writeInt(1);
        else
            parcel.writeInt(0);

        if (isSelected)
            parcel.writeInt(1);
        else
            parcel.writeInt(0);

        parcel.writeString(activationCode);
        parcel.writeDouble(lastLocationAccuracy);
        parcel.writeString(serialNumber);
        parcel.writeInt(deviceClass.ordinal());
        parcel.writeString(productID);
        parcel.writeInt(batteryLevel);

        if (isCharging)
            parcel.writeInt(1);
        else
            parcel.writeInt(0);

        int pslMode = -1;
        // Writes the same numeric codes the JSON path reads, so the Parcel constructor maps them
        // back to LIVE and STANDBY, and -1 back to NA.
        if (pslDeviceMode == PSLDEVICEMODE.LIVE)
            pslMode = 0x14;
        else if (pslDeviceMode == PSLDEVICEMODE.STANDBY)
            pslMode = 0x13;

        parcel.writeInt(pslMode);

        int pslPBMode = -1;
        if (pslDevicePushButtonMode == PSLDEVICEPUSHBUTTONMODE.SENDSOS)
            pslPBMode = 1;
        else if (pslDevicePushButtonMode == PSLDEVICEPUSHBUTTONMODE.ENABLELIVEMODE)
            pslPBMode = 2;

        parcel.writeInt(pslPBMode);

        parcel.writeInt(lastArmedStatus);

        parcel.writeString(firmwareVersion);

        parcel.writeString(ownerName);

        parcel.writeString(deviceClassName);
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        // Rebuilds through the Parcel constructor, which depends on writeToParcel's field order.
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
