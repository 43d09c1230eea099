/*
 * Builds a subscription record from one JSON object and can send it through an Android Parcel.
 * Required keys are read with getters that throw when the key is absent, and the exception leaves
 * the constructor. Optional keys are read only when present and non-null, so any field left unset
 * keeps its default of -1, null or false. A comma-separated list of "start-end" cycle pairs is
 * parsed, and the cycle with the latest end sets the overall subscription start and end dates.
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package com.zenretor.android.ubwall.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONObject;

public class Subscription implements Parcelable {
    /**
     * Each field starts at a value meaning "not supplied" (-1 for numbers, null for strings, false
     * for flags), and its getter returns that value unchanged when the JSON lacked the key or held
     * null.
     */
    private long id = -1;
    private long offeringID = -1;
    private long deviceID = -1;
    private int deviceClass = -1;
    private String serialNumber = null;
    private long dateCreated = -1;
    private boolean active = false;
    private String autorenewProfileID = null;
    private String autorenewProfileStatus = null;
    private long smoID = -1;
    private long smosmpID = -1;
    private String smoName = null;
    private String smoDescription = null;
    private int smoValidity = -1;
    private int smoPrice = -1;
    private long smoStartDate = -1;
    private long smoExpiryDate = -1;
    private int promptOnActivation = -1;
    private String promoCodeClassID = null;
    private boolean smoEnabled = false;
    private int smoVisibility = -1;
    private boolean smoDefault = false;
    private String smoThumb = null;
    private String smoSmallImage = null;
    private String smoLargeImage = null;
    /**
     * Filled only by addSubscriptionCycle while the JSON constructor runs; the Parcel constructor
     * leaves it empty.
     */
    private ArrayList<SubscriptionCycle> subscriptionCycles = new ArrayList<SubscriptionCycle>();

    /**
     * Start and end of the cycle with the latest end date, kept by addSubscriptionCycle; both stay
     * -1 when no cycle was parsed.
     */
    private long subscriptionStartDate = -1;
    private long subscriptionEndDate = -1;

    private String deviceName = null;


    /**
     * sms_id, sms_deviceid, sms_deviceclass, sms_serialnumber, smo_name, smo_price and
     * sms_subsciptioncycles are required: getLong, getInt and getString throw JSONException when
     * such a key is missing or its value cannot be converted, so no object is built.
     */
    public Subscription (JSONObject jSubscription) throws Exception {
        id = jSubscription.getLong("sms_id");

        if (jSubscription.has("sms_offeringid") && !jSubscription.isNull("sms_offeringid")) {
            offeringID = jSubscription.getLong("sms_offeringid");
        }

        deviceID = jSubscription.getLong("sms_deviceid");

        deviceClass = jSubscription.getInt("sms_deviceclass");

        serialNumber = jSubscription.getString("sms_serialnumber");

        if (jSubscription.has("sms_datecreated") && !jSubscription.isNull("sms_datecreated")) {
            dateCreated = jSubscription.getLong("sms_datecreated");
        }

        if (jSubscription.has("sms_active") && !jSubscription.isNull("sms_active")) {
            // Only the exact value 1 counts as active; 2 or -1 leave the flag false, while
            // smo_enabled and smo_isdefault below treat any non-zero value as true.
            active = jSubscription.getInt("sms_active") == 1;
        }

        if (jSubscription.has("sms_autorenewprofileid") && !jSubscription.isNull("sms_autorenewprofileid")) {
            autorenewProfileID = jSubscription.getString("sms_autorenewprofileid");
        }

        if (jSubscription.has("sms_autorenewprofilestatus") && !jSubscription.isNull("sms_autorenewprofilestatus")) {
            autorenewProfileStatus = jSubscription.getString("sms_autorenewprofilestatus");
        }

        if (jSubscription.has("smo_id") && !jSubscription.isNull("smo_id")) {
            smoID = jSubscription.getLong("smo_id");
        }

        if (jSubscription.has("smo_smpid") && !jSubscription.isNull("smo_smpid")) {
            smosmpID = jSubscription.getLong("smo_smpid");
        }

        smoName = jSubscription.getString("smo_name");

        if (jSubscription.has("smo_description") && !jSubscription.isNull("smo_description")) {
            smoDescription = jSubscription.getString("smo_description");
        }

        if (jSubscription.has("smo_subscriptionvalidity") && !jSubscription.isNull("smo_subscriptionvalidity")) {
            smoValidity = jSubscription.getInt("smo_subscriptionvalidity");
        }

        smoPrice = jSubscription.getInt("smo_price");

        if (jSubscription.has("smo_startdate") && !jSubscription.isNull("smo_startdate")) {
            smoStartDate = jSubscription.getLong("smo_startdate");
        }

        if (jSubscription.has("smo_expirydate") && !jSubscription.isNull("smo_expirydate")) {
            smoExpiryDate = jSubscription.getLong("smo_expirydate");
        }

        if (jSubscription.has("smo_promptonactivation") && !jSubscription.isNull("smo_promptonactivation")) {
            promptOnActivation = jSubscription.getInt("smo_promptonactivation");
        }

        if (jSubscription.has("smo_promocodeclassid") && !jSubscription.isNull("smo_promocodeclassid")) {
            promoCodeClassID = jSubscription.getString("smo_promocodeclassid");
        }

        if (jSubscription.has("smo_enabled") && !jSubscription.isNull("smo_enabled")) {
            smoEnabled = jSubscription.getInt("smo_enabled") != 0;
        }

        if (jSubscription.has("smo_visibility") && !jSubscription.isNull("smo_visibility")) {
            smoVisibility = jSubscription.getInt("smo_visibility");
        }

        if (jSubscription.has("smo_isdefault") && !jSubscription.isNull("smo_isdefault")) {
            smoDefault = jSubscription.getInt("smo_isdefault") != 0;
        }

        if (jSubscription.has("smo_thumb") && !jSubscription.isNull("smo_thumb")) {
            smoThumb = jSubscription.getString("smo_thumb");
        }

        if (jSubscription.has("smo_smallimage") && !jSubscription.isNull("smo_smallimage")) {
            smoSmallImage = jSubscription.getString("smo_smallimage");
        }

        if (jSubscription.has("smo_largeimage") && !jSubscription.isNull("smo_largeimage")) {
            smoLargeImage = jSubscription.getString("smo_largeimage");
        }

        // The key is read with the spelling "sms_subsciptioncycles". Example: "100-500,300-900"
        // yields cycles (100,500) and (300,900), leaving the start date at 300 and the end date at
        // 900.
        String str_subscriptioncycles = jSubscription.getString("sms_subsciptioncycles");
        // An empty string adds no cycle, so the subscription start and end dates stay -1.
        if (str_subscriptioncycles != null && str_subscriptioncycles.length() > 0) {
            String[] subscriptionCyclesArr = str_subscriptioncycles.split(",");
            if (subscriptionCyclesArr.length > 0) {
                for (String cycle : subscriptionCyclesArr) {
                    String[] cyclePeriodArr = cycle.split("-");
                    // An entry with no dash, such as "100", splits into one part and is skipped; a
                    // part that is not a plain number makes Long.parseLong throw
                    // NumberFormatException out of the constructor.
                    if (cyclePeriodArr != null && cyclePeriodArr.length > 1) {
                        long cycleStart = Long.parseLong(cyclePeriodArr[0]);
                        long cycleExpiry = Long.parseLong(cyclePeriodArr[1]);
                        addSubscriptionCycle(cycleStart, cycleExpiry);
                    }
                }
            }
        }

        if (jSubscription.has("ud_devicename") && !jSubscription.isNull("ud_devicename")) {
            deviceName = jSubscription.getString("ud_devicename");
        }
    }

    /**
     * Appends one cycle and keeps the dates of the cycle with the latest end. Because the test
     * uses >=, a later cycle with an equal end wins: adding (100,500) and then (300,500) leaves
     * the start date at 300.
     */
    private void addSubscriptionCycle(long start, long expiry) {
        SubscriptionCycle sc = new SubscriptionCycle();
        sc.start = start;
        sc.end = expiry;
        subscriptionCycles.add(sc);

        if (sc.end >= this.subscriptionEndDate) {
            this.subscriptionEndDate = sc.end;
            this.subscriptionStartDate = sc.start;
        }

    }

    public long getId() {
        return id;
    }
    public long getOfferingID() {
        return this.offeringID;
    }
    public long getDeviceID() {
        return deviceID;
    }
    public int getDeviceClass() {
        return deviceClass;
    }
    public String getSerialNumber() {
        return serialNumber;
    }
    public long getDateCreated() {
        return dateCreated;
    }
    public boolean isActive() {
        return active;
    }

    /**
     * True only when a profile ID is present and the status equals "activeprofile", ignoring case;
     * a null ID or status gives false.
     */
    public boolean isAutoRenew() {
        boolean ret = false;

        if (autorenewProfileID != null && autorenewProfileStatus != null) {
            if (autorenewProfileStatus.compareToIgnoreCase("activeprofile") == 0) {
                ret = true;
            }
        }

        return ret;
    }

    public String getAutorenewProfileID() {
        return autorenewProfileID;
    }
    public String getAutorenewProfileStatus() {
        return autorenewProfileStatus;
    }

    public long getSmoID() {
        return smoID;
    }
    public long getSmosmpID() {
        return smosmpID;
    }
    public String getSmoName() {
        return smoName;
    }
    public String getSmoDescription() {
        return smoDescription;
    }
    public int getSmoValidity() {
        return smoValidity;
    }
    public int getSmoPrice() {
        return smoPrice;
    }
    public long getSmoStartDate() {
        return smoStartDate;
    }
    public long getSmoExpiryDate() {
        return smoExpiryDate;
    }
    public int getPromptOnActivation() {
        return promptOnActivation;
    }
    public boolean isSmoEnabled() {
        return smoEnabled;
    }
    public String getPromoCodeClassID() {
        return promoCodeClassID;
    }
    public int getSmoVisibility() {
        return smoVisibility;
    }
    public boolean isSmoDefault() {
        return smoDefault;
    }
    public String getSmoThumb() {
        return smoThumb;
    }
    public String getSmoSmallImage() {
        return smoSmallImage;
    }
    public String getSmoLargeImage() {
        return smoLargeImage;
    }

    public long getSubscriptionStartDate() {
        return subscriptionStartDate;
    }
    public long getSubscriptionEndDate() {
        return subscriptionEndDate;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back one for one.
        // Booleans go out as the ints 1 and 0.
        dest.writeLong(id);
        dest.writeLong(offeringID);
        dest.writeLong(deviceID);
        dest.writeInt(deviceClass);
        dest.writeString(serialNumber);
        dest.writeLong(dateCreated);
        dest.writeInt(active ? 1 : 0);

        dest.writeString(autorenewProfileID);
        dest.writeString(autorenewProfileStatus);

        dest.writeLong(smoID);
        dest.writeLong(smosmpID);
        dest.writeString(smoName);
        dest.writeString(smoDescription);
        dest.writeInt(smoValidity);
        dest.writeInt(smoPrice);
        dest.writeLong(smoStartDate);
        dest.writeLong(smoExpiryDate);
        dest.writeInt(promptOnActivation);
        dest.writeString(promoCodeClassID);
        dest.writeInt(smoEnabled ? 1 : 0);

        dest.writeInt(smoVisibility);
        dest.writeInt(smoDefault ? 1 : 0);
        dest.writeString(smoThumb);
        dest.writeString(smoSmallImage);
        dest.writeString(smoLargeImage);

        // Only the derived start and end dates are written; the cycle list is not written at all.
        dest.writeLong(subscriptionStartDate);
        dest.writeLong(subscriptionEndDate);

        dest.writeString(deviceName);
    }

    /**
     * Android uses this creator to rebuild Subscription objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel source) {
            return new Subscription(source);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    /* constructor used by parcel */
    public Subscription(Parcel in){
        // Reads in exactly the order writeToParcel writes; reordering either side shifts every
        // later value into the wrong field.
        id = in.readLong();
        offeringID = in.readLong();
        deviceID = in.readLong();
        deviceClass = in.readInt();
        serialNumber = in.readString();
        dateCreated = in.readLong();
        active = in.readInt() == 1;

        autorenewProfileID = in.readString();
        autorenewProfileStatus = in.readString();

        smoID = in.readLong();
        smosmpID = in.readLong();

        smoName = in.readString();
        smoDescription = in.readString();
        smoValidity = in.readInt();
        smoPrice = in.readInt();
        smoStartDate = in.readLong();
        smoExpiryDate = in.readLong();
        promptOnActivation = in.readInt();
        promoCodeClassID = in.readString();
        smoEnabled = in.readInt() == 1;

        smoVisibility = in.readInt();
        smoDefault = in.readInt() == 1;
        smoThumb = in.readString();
        smoSmallImage = in.readString();
        smoLargeImage = in.readString();

        subscriptionStartDate = in.readLong();
        subscriptionEndDate = in.readLong();

        deviceName = in.readString();
    }


    /**
     * Holds one start and end pair; addSubscriptionCycle sets the private fields directly.
     */
    private class SubscriptionCycle {
        private long start = -1;
        private long end = -1;
    }
}
