/*
 * Holds one user's account data and preferences, filled from a server JSON object with u_-prefixed
 * keys and written back to one by toJSONObject. Both JSON constructors go through parseJSON, which
 * requires u_id, u_firstname and u_lastname and leaves each absent or JSON-null optional key at
 * its field default. The month of birth is kept zero-based inside the object and one-based in
 * JSON, and a Session holding the server session key and expiry is attached only when a key
 * arrives. reset clears most personal data and marks the profile logged out, while clone builds a
 * new Profile field by field.
 */
package com.zenretor.android.ubwall.data;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

    /**
     * Stays -1 until a profile is parsed or setUserID is called; reset does not touch it, so a
     * logged-out profile still carries its id.
     */
    private long userID = -1;
    private String username = null;
    private String password = null;
    private String email = null;
    private String firstName = null;
    private String lastName = null;
    private String gender = null;
    /**
     * Day, month and year of birth use -1 for "unknown"; getBirthdate formats a date only when
     * none of the three is -1.
     */
    private int dob = -1;
    /**
     * Month is stored zero-based, as java.util.Calendar expects. parseJSON subtracts one from the
     * server value, and toJSONObject adds it back.
     */
    private int mob = -1;
    private int yob = -1;
    private String mobile = null;
    private String nickName = null;
    private String profilePic = null;
    private String address = null;
    private String countryID = null;
    private String countryName = null;
    private String facebookID = null;
    private String googlePlusID = null;
    private int emailValidated = 0;
    private int mobileValidated = 0;
    private long dateCreated = -1;
    private int notificationsUnreadCount = 0;
    /**
     * Never read from or written to JSON, and not copied by clone or cleared by reset, so it
     * changes only through setFirmwareUpdatesCnt.
     */
    private int firmwareUpdatesCnt = -1;
    private String timezone = null;
    private int speedUnit = -1;
    private int sendEmailNotifications = 0;
    private int sendSMSNotifications = 0;
    private int sendPushNotifications = 0;
    /**
     * Set to true by reset and never serialized, so a profile rebuilt from JSON always starts with
     * false.
     */
    private boolean loggedOut = false;
    /**
     * Non-static inner class, so each Session can only be created through an existing Profile and
     * keeps a reference to it.
     */
    public class Session {
        private String key = null;
        /**
         * Stays -1 when the server sends a session key without u_sessionexpiry.
         */
        private long expiry = -1;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public long getExpiry() {
            return expiry;
        }

        public void setExpiry(long expiry) {
            this.expiry = expiry;
        }
    }
    private Session session = null;

    public Profile() {

    }

    /**
     * The text is parsed before any field is set, so malformed JSON throws JSONException and no
     * Profile is returned.
     */
    public Profile(String jsonProfile) throws JSONException {
        JSONObject obj = new JSONObject(jsonProfile);
        parseJSON(obj);
    }

    public Profile(JSONObject obj) throws JSONException {
        parseJSON(obj);
    }

    /**
     * Marks the profile logged out and drops its personal data and session, but keeps userID,
     * username, firstName, lastName and the other fields not assigned here.
     */
    public void reset() {
        setLoggedOut(true);
        password = null;
        email = null;
        gender = null;
        dob = -1;
        mob = -1;
        yob = -1;
        mobile = null;
        nickName = null;
        profilePic = null;
        address = null;
        countryID = null;
        countryName = null;
        facebookID = null;
        googlePlusID = null;
        emailValidated = 0;
        mobileValidated = 0;
        dateCreated = -1;
        notificationsUnreadCount = 0;
        // With the session gone, toJSONObject writes neither u_sessionkey nor u_sessionexpiry.
        session = null;
        timezone = null;
        speedUnit = -1;
        sendEmailNotifications = 0;
    }

    /**
     * Copies fields one by one into a fresh Profile; any field not assigned here keeps the default
     * from the field declarations, so a new field must be added to this list to be carried over.
     */
    public Profile clone() {
        Profile prof = new Profile();

        prof.userID = userID;
        prof.username = username;
        prof.password = password;
        prof.email = email;
        prof.firstName = firstName;
        prof.lastName = lastName;
        prof.gender = gender;
        prof.dob = dob;
        prof.mob = mob;
        prof.yob = yob;
        prof.mobile = mobile;
        prof.nickName = nickName;
        prof.profilePic = profilePic;
        prof.address = address;
        prof.countryID = countryID;
        prof.countryName = countryName;
        prof.facebookID = facebookID;
        prof.googlePlusID = googlePlusID;
        prof.emailValidated = emailValidated;
        prof.mobileValidated = mobileValidated;
        prof.dateCreated = dateCreated;
        prof.notificationsUnreadCount = notificationsUnreadCount;
        // The copy shares the same Session instance, so setKey or setExpiry on one profile's
        // session is seen through the other.
        prof.session = session;
        prof.timezone = timezone;
        prof.speedUnit = speedUnit;
        prof.sendEmailNotifications = sendEmailNotifications;

        return prof;
    }

    /**
     * Required keys are read with getLong and getString, which throw JSONException when the key is
     * missing; optional keys are guarded by has and isNull so a missing or null value keeps the
     * current field value.
     */
    private void parseJSON(JSONObject obj) throws JSONException {
        userID = obj.getLong("u_id");
        firstName = obj.getString("u_firstname");
        lastName = obj.getString("u_lastname");

        if (obj.has("u_email") && !obj.isNull("u_email"))
            email = obj.getString("u_email");
        if (obj.has("u_gender") && !obj.isNull("u_gender"))
            gender = obj.getString("u_gender");
        if (obj.has("u_dob") && !obj.isNull("u_dob"))
            dob = obj.getInt("u_dob");
        if (obj.has("u_mob") && !obj.isNull("u_mob"))
            mob = obj.getInt("u_mob") - 1;
        if (obj.has("u_yob") && !obj.isNull("u_yob"))
            yob = obj.getInt("u_yob");
        if (obj.has("u_mobilenumber") && !obj.isNull("u_mobilenumber"))
            mobile = obj.getString("u_mobilenumber");
        if (obj.has("u_nickname") && !obj.isNull("u_nickname"))
            nickName = obj.getString("u_nickname");
        if (obj.has("u_picture") && !obj.isNull("u_picture"))
            profilePic = obj.getString("u_picture");
        if (obj.has("u_address") && !obj.isNull("u_address"))
            address = obj.getString("u_address");
        if (obj.has("u_facebookid") && !obj.isNull("u_facebookid"))
            facebookID = obj.getString("u_facebookid");
        if (obj.has("u_googleplusid") && !obj.isNull("u_googleplusid"))
            googlePlusID = obj.getString("u_googleplusid");
        if (obj.has("u_emailvalidated") && !obj.isNull("u_emailvalidated"))
            emailValidated = obj.getInt("u_emailvalidated");
        if (obj.has("u_mobilevalidated") && !obj.isNull("u_mobilevalidated"))
            mobileValidated = obj.getInt("u_mobilevalidated");
        if (obj.has("u_datecreated") && !obj.isNull("u_datecreated"))
            dateCreated = obj.getLong("u_datecreated");
        if (obj.has("u_username") && !obj.isNull("u_username"))
            username = obj.getString("u_username");
        if (obj.has("u_password") && !obj.isNull("u_password"))
            password = obj.getString("u_password");
        if (obj.has("u_countryid") && !obj.isNull("u_countryid"))
            countryID = obj.getString("u_countryid");
        if (obj.has("u_countryname") && !obj.isNull("u_countryname"))
            countryName = obj.getString("u_countryname");

        if (obj.has("u_unreadalerts") && !obj.isNull("u_unreadalerts"))
            notificationsUnreadCount = obj.getInt("u_unreadalerts");

        // A temporary Session collects key and expiry; an expiry that arrives without a key is
        // discarded, because the session is attached only when the key is non-null.
        Session session = new Session();
        if (obj.has("u_sessionkey") && !obj.isNull("u_sessionkey"))
            session.setKey(obj.getString("u_sessionkey"));
        if (obj.has("u_sessionexpiry") && !obj.isNull("u_sessionexpiry"))
            session.setExpiry(obj.getLong("u_sessionexpiry"));
        if (session.getKey() != null)
            setSession(session);

        if (obj.has("u_timezone") && !obj.isNull("u_timezone"))
            timezone = obj.getString("u_timezone");
        if (obj.has("u_speedunit") && !obj.isNull("u_speedunit"))
            speedUnit = obj.getInt("u_speedunit");
        if (obj.has("u_sendmailnotifications") && !obj.isNull("u_sendmailnotifications"))
            sendEmailNotifications = obj.getInt("u_sendmailnotifications");
        if (obj.has("u_sendsmsnotifications") && !obj.isNull("u_sendsmsnotifications"))
            sendSMSNotifications = obj.getInt("u_sendsmsnotifications");
        if (obj.has("u_sendpushnotifications") && !obj.isNull("u_sendpushnotifications"))
            sendPushNotifications = obj.getInt("u_sendpushnotifications");
    }

    /**
     * Builds the server-shaped object with the same keys parseJSON reads, so a profile can be
     * round-tripped through JSON.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("u_id", userID);
        // org.json's put removes the key when the value is null, so unset String fields are left
        // out of the output instead of being written as null.
        obj.put("u_username", username);
        obj.put("u_password", password);
        obj.put("u_email", email);
        obj.put("u_firstname", firstName);
        obj.put("u_lastname", lastName);
        obj.put("u_gender", gender);
        obj.put("u_dob", dob);
        // Undoes the shift made in parseJSON; an unknown month of -1 is written as 0, which
        // parseJSON turns back into -1.
        obj.put("u_mob", mob + 1);
        obj.put("u_yob", yob);
        obj.put("u_mobilenumber", mobile);
        obj.put("u_nickname", nickName);
        obj.put("u_picture", profilePic);
        obj.put("u_address", address);
        obj.put("u_facebookid", facebookID);
        obj.put("u_googleplusid", googlePlusID);
        obj.put("u_emailvalidated", emailValidated);
        obj.put("u_mobilevalidated", mobileValidated);
        obj.put("u_datecreated", dateCreated);
        obj.put("u_countryid", countryID);
        obj.put("u_countryname", countryName);
        // Session keys are written only when a session exists; a session with a null key sends no
        // u_sessionkey, since put drops it.
        if (session != null) {
            obj.put("u_sessionkey", session.getKey());
            obj.put("u_sessionexpiry", session.getExpiry());
        }
        obj.put("u_timezone", timezone);
        obj.put("u_speedunit", speedUnit);
        obj.put("u_sendmailnotifications", sendEmailNotifications);
        obj.put("u_sendsmsnotifications", sendSMSNotifications);
        obj.put("u_sendpushnotifications", sendPushNotifications);

        return obj;
    }

    public int getFirmwareUpdatesCnt()
    {
        return firmwareUpdatesCnt;
    }

    public void setFirmwareUpdatesCnt(int val)
    {
        firmwareUpdatesCnt = val;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long id) {
        userID = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getDob() {
        return dob;
    }

    public void setDob(int dob) {
        this.dob = dob;
    }

    public int getMob() {
        return mob;
    }

    /**
     * Returns an empty string unless day, month and year are all set; otherwise the date is built
     * in a Calendar and formatted by Configuration.getDate.
     */
    public String getBirthdate()
    {
        String val = "";

        if ((dob != -1) && (mob != -1) && (yob != -1)) {
            // getInstance starts from the current moment, so only the date part is replaced, and
            // mob is passed as is because it is already zero-based.
            Calendar c = Calendar.getInstance();
            c.set(yob, mob, dob);
            val = Configuration.getDate(c.getTime());
        }

        return val;
    }

    public void setMob(int mob) {
        this.mob = mob;
    }

    public int getYob() {
        return yob;
    }

    public void setYob(int yob) {
        this.yob = yob;
    }

    /**
     * Passes the stored number to Configuration.getLocalizedPhoneNumber and returns whatever it
     * produces, while getMobile returns the raw value.
     */
    public String getMobileText() {
        String formattedString = Configuration.getLocalizedPhoneNumber(mobile);
        return formattedString;
    }

    public String getMobile() { return mobile; }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    /**
     * Home town is kept in the address field, so this getter and setHomeTown read and write the
     * same value as u_address in JSON.
     */
    public String getHomeTown() {
        return address;
    }

    public void setHomeTown(String homeTown) {
        this.address = homeTown;
    }

    public String getFacebookID() {
        return facebookID;
    }

    public void setFacebookID(String facebookID) {
        this.facebookID = facebookID;
    }

    public String getGooglePlusID() {
        return googlePlusID;
    }

    public void setGooglePlusID(String googlePlusID) {
        this.googlePlusID = googlePlusID;
    }

    public int getEmailValidated() {
        return emailValidated;
    }

    public void setEmailValidated(int emailValidated) {
        this.emailValidated = emailValidated;
    }

    public int getMobileValidated() {
        return mobileValidated;
    }

    public void setMobileValidated(int mobileValidated) {
        this.mobileValidated = mobileValidated;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCountryID() {
        return countryID;
    }

    public void setCountryID(String countryID) {
        this.countryID = countryID;
    }

    /**
     * When countryID is set, the stored countryName is ignored and the name is derived from the
     * region code in the device's default locale, for example "DE" gives "Germany" under an
     * English locale; only when countryID is null is the server's countryName returned.
     */
    public String getCountryName() {
        String displayCountry;

        if (countryID != null) {
            Locale locale = new Locale("", countryID);
            displayCountry = locale.getDisplayCountry();
        }
        else
            displayCountry = countryName;

        return displayCountry;
    }

    public int getNotificationsUnreadCount() {
        return notificationsUnreadCount;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setSpeedUnit(int speedUnit) {
        this.speedUnit = speedUnit;
    }

    /**
     * Sets the unread count to zero locally; there is no setter for any other value, and parseJSON
     * is the only other place that changes it.
     */
    public void resetNotificationsUnreadCount() {
        notificationsUnreadCount = 0;
    }

    public void setSendEmailNotifications(int sendEmailNotifications) {
        this.sendEmailNotifications = sendEmailNotifications;
    }

    public void setSendSMSNotifications(int sendSMSNotifications) {
        this.sendSMSNotifications = sendSMSNotifications;
    }

    public int getSendSMSNotifications() {
        return sendSMSNotifications;
    }

    public void setSendPushNotifications(int sendPushNotifications) {
        this.sendPushNotifications = sendPushNotifications;
    }

    public int getSendPushNotifications() {
        return sendPushNotifications;
    }

    public String getTimezone() {
        return timezone;
    }

    public int getSpeedUnit() {
        return speedUnit;
    }

    public int getSendEmailNotifications() {
        return sendEmailNotifications;
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    public void setLoggedOut(boolean loggedState) {
        this.loggedOut = loggedState;
    }
}
