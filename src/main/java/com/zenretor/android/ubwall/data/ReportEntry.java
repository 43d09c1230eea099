/*
 * Holds one device report entry built from a server JSON object with tl_-prefixed keys plus an
 * at_shortdescription message. The constructor requires the timestamps, message type, message and
 * device IMSI and throws if any is missing, while position and speed are optional and default to
 * 0. Device name and picture are not in the JSON and are filled later through their setters.
 */
package com.zenretor.android.ubwall.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportEntry {

    private long serverTimestamp = -1;
    private long gpsTimestamp = -1;
    private int msgType = -1;
    private double lat = 0;
    private double lon = 0;
    private double gpsSpeed = 0;
    private String imsi = null;
    private String msg = null;
    /**
     * Not set by the constructor, so it stays null until setDeviceName is called; devicePicture
     * below works the same way.
     */
    private String deviceName = null;
    private String devicePicture = null;

    /**
     * getLong, getInt and getString throw JSONException on a missing key, so an entry without
     * server timestamp, GPS timestamp, message type, short description or device IMSI cannot be
     * built.
     */
    public ReportEntry(JSONObject obj) throws JSONException {
        serverTimestamp = obj.getLong("tl_servertimestamp");
        gpsTimestamp = obj.getLong("tl_gpstimestamp");
        msgType = obj.getInt("tl_msgtype");
        msg = obj.getString("at_shortdescription");
        imsi = obj.getString("tl_deviceimsi");

        // A value that is present but cannot be read as a double is swallowed here, leaving the
        // coordinate at 0 instead of failing the whole entry.
        if (obj.has("tl_lat") && !obj.isNull("tl_lat")) {
            try {
                lat = obj.getDouble("tl_lat");
            } catch (Exception ex) {

            }
        }
        if (obj.has("tl_lon") && !obj.isNull("tl_lon")){
            try {
                lon = obj.getDouble("tl_lon");
            } catch (Exception ex) {

            }
        }
        // Unlike latitude and longitude, speed has no try block, so a value that cannot be read as
        // a double makes the constructor throw.
        if (obj.has("tl_gpsspeed") && !obj.isNull("tl_gpsspeed"))
            gpsSpeed = obj.getDouble("tl_gpsspeed");
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(long serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public long getGpsTimestamp() {
        return gpsTimestamp;
    }

    public void setGpsTimestamp(long gpsTimestamp) {
        this.gpsTimestamp = gpsTimestamp;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getGpsSpeed() {
        return gpsSpeed;
    }

    public void setGpsSpeed(double gpsSpeed) {
        this.gpsSpeed = gpsSpeed;
    }

    public String getIMSI() {
        return imsi;
    }

    public void setIMSI(String val) {
        imsi = val;
    }

    public String getMSG() {
        return msg;
    }

    public void setMSG(String val) {
        msg = val;
    }

    public String getDeviceName() { return deviceName; }

    public void setDeviceName(String val) { deviceName = val; }

    public String getDevicePicture() { return devicePicture; }

    public void setDevicePicture(String val) { devicePicture = val; }
}
