/*
 * Describes one port of a device: its value, integer type code, timestamp and optional name, plus
 * notification and selection flags that change only through setters. A port is built either
 * directly from an index, type and value, or from a JSON object whose keys all start with a
 * caller-supplied prefix. When no name is set, getPortName falls back to a localized name looked
 * up from the type code.
 */
package com.zenretor.android.ubwall.data;

import com.zenretor.android.ubwall.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UbGatePort {
    private int index = -1;
    private String portValue = null;
    private int portType = -1;
    private long portTimeStamp = -1;
    private String portName = null;
    private boolean getNotified = false;
    private boolean selected = false;
    private String deviceIMSI = null;
    private long deviceID = -1;

    /**
     * Leaves the device IMSI and name null and the device ID and timestamp at -1.
     */
    public UbGatePort(int index, int portType, String portValue) {
        this.index = index;
        this.portType = portType;
        this.portValue = portValue;
    }

    /**
     * Each key is the prefix plus a suffix: with prefix "p1_" the keys are "p1_value", "p1_type",
     * "p1_timestamp" and "p1_name". Value, type and timestamp are required and throw JSONException
     * when missing. isNull is true for a missing key as well as a null one, so the name is
     * optional.
     */
    public UbGatePort (String deviceIMSI, long deviceID, int index, String prefix, JSONObject jPort) throws JSONException {
        this.deviceIMSI = deviceIMSI;
        this.deviceID = deviceID;
        this.index = index;

        this.portValue = jPort.getString(prefix + "value");
        this.portType = jPort.getInt(prefix + "type");
        this.portTimeStamp = jPort.getLong(prefix + "timestamp");
        if (!jPort.isNull(prefix + "name")) {
            this.portName = jPort.getString(prefix + "name");
        }
    }

    public String getPortValue() {
        return portValue;
    }

    public void setPortValue(String val) {
        this.portValue = val;
    }

    public int getPortType() {
        return portType;
    }

    public long getPortTimeStamp() {
        return portTimeStamp;
    }

    public void setPortTimeStamp(long val) {
        this.portTimeStamp = val;
    }

    public String getDeviceIMSI() {
        return this.deviceIMSI;
    }

    public long getDeviceID() {
        return this.deviceID;
    }

    /**
     * A null or empty name falls back to the default for the port type, so this never returns the
     * empty stored name.
     */
    public String getPortName() {
        if (portName == null || portName.length() == 0) {
            return getDefaultName(this.portType);
        } else {
            return this.portName;
        }
    }

    public void setPortName(String val) {
        this.portName = val;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Looks up a string resource for type codes 0 to 9 through the application context from
     * Configuration. Any other code, such as -1 from a port built without a type, returns the
     * empty string.
     */
    private String getDefaultName(int portType) {
        String ret = "";
        switch (portType) {
            case 0:
                ret = Configuration.getAppContext().getResources().getString(R.string.ubgate_portnotused);
                break;
            case 1:
                ret = Configuration.getAppContext().getResources().getString(R.string.ubgate_switchedinput);
                break;
            case 2:
                ret = Configuration.getAppContext().getResources().getString(R.string.ubgate_pulseinput);
                break;
            case 3:
                ret = Configuration.getAppContext().getResources().getString(R.string.ubgate_switchedoutput);
                break;
            case 4:
                ret = Configuration.getAppContext().getResources().getString(R.string.ubgate_pulseoutput);
                break;
            case 5:
                ret = Configuration.getAppContext().getResources().getString(R.string.ubgate_voltageanaloginput);
                break;
            case 6:
                ret = Configuration.getAppContext().getResources().getString(R.string.ubgate_poweranaloginput);
                break;
            case 7:
                ret = Configuration.getAppContext().getResources().getString(R.string.ubgate_resistanceanaloginput);
                break;
            case 8:
                ret = Configuration.getAppContext().getResources().getString(R.string.ubgate_voltageanalogoutput);
                break;
            case 9:
                ret = Configuration.getAppContext().getResources().getString(R.string.ubgate_poweranalogoutput);
                break;
        }

        return ret;
    }

    public boolean isGetNotified() {
        return getNotified;
    }

    public void setGetNotified(boolean val) {
        getNotified = val;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean val) {
        this.selected = val;
    }
}
