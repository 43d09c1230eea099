package com.zenretor.android.ubwall.data;

import com.zenretor.android.ubwall.data.providers.ApplicationStateProvider;
import com.zenretor.android.ubwall.data.providers.BLEProvider;
import com.zenretor.android.ubwall.data.providers.FileProvider;
import com.zenretor.android.ubwall.data.providers.ImageCacheProvider;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.data.providers.PreferenceProvider;
import com.zenretor.android.ubwall.data.providers.WebProvider;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider;
import com.zenretor.android.ubwall.lib.SingleWorker;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;
import com.zenretor.android.ubwall.lib.WorkerFunnel;
import com.google.android.gms.analytics.Tracker;
import java.util.ArrayList;
import java.util.HashMap;

public class DataAccess {

    /**
     * Created lazily by getInstance(). Every later call returns this same object, so all screens
     * share one set of providers, funnels and the cached profile.
     */
    private static DataAccess dataLayer = null;

    //Providers
    private ImageCacheProvider imageProvider    = new ImageCacheProvider(Configuration.getAppContext());
    private FileProvider fileProvider           = new FileProvider();
    private PreferenceProvider prefProvider     = new PreferenceProvider();
    private WebProvider webProvider             = new WebProvider();
    private JSONProvider jsonProvider           = new JSONProvider();
    private BLEProvider bleProvider             = new BLEProvider();
    private WebSocketProvider webSocketProvider = null;
    private ApplicationStateProvider appStateProvider = new ApplicationStateProvider();
    //Funnels
    private WorkerFunnel funnelCachedImages = new WorkerFunnel(3);
    private WorkerFunnel funnelWebImages    = new WorkerFunnel(3);
    private WorkerFunnel funnelUbGate       = new WorkerFunnel(1);
    private WorkerFunnel funnelPSL          = new WorkerFunnel(1);
    private WorkerFunnel funnelVLT          = new WorkerFunnel(1);
    //Data
    private ArrayList<DeviceType> deviceTypes = null;
    private Profile profile = null;
    //Listeners
    public static enum TrackerName { APP_TRACKER, }

    public interface IAuthenticator {
        public void onLoginNeeded();
    }

    public interface IPSLSafeZone {
        boolean onOutOfSafeZone(Device ubDoor);
        void onSafeZoneLocked(Device ubDoor);
    }

    private Object lockObjectAuthenticator = new Object();
    private Object lockObjectPSLSafeZone   = new Object();
    private HashMap<Object, IAuthenticator> listenersAuthenticators = new HashMap<>();
    private IPSLSafeZone listenerPSLSafeZone = null;
    //AUTHENTICATION WORKER
    private SingleWorker loginWorker = new SingleWorker(new SingleWorker.SingleWorkerRunnable(){
        @Override
        public Object run(Object val) {
            UBWALLCODE result;

            if(val!= null && val instanceof Profile){
                Profile dataProfile = (Profile)val;
                // Both fields must be non-null and non-empty. A profile saved without a password
                // can never log in here and always ends at the authenticator.
                if(dataProfile.getUsername()!= null && dataProfile.getUsername().length()>0 &&
                        dataProfile.getPassword()!=null && dataProfile.getPassword().length()>0){
                    Object objLogin = login(dataProfile.getUsername(), dataProfile.getPassword());
                    if(objLogin == null){
                        triggerAuthenticator();
                        result = UBWALLCODE.NEEDAUTHENTICATION;
                    }
                    else{
                        UbWallResult login = (UbWallResult)objLogin;
                        if(login.getCode() == UBWALLCODE.SUCCESS){
                            result = login.getCode();
                        }
                        else if(login.getCode() == UBWALLCODE.AUTHERROR){
                            //##checkif error is caused b< authentication or connectivity and change accordingly
                            triggerAuthenticator();
                            result = UBWALLCODE.NEEDAUTHENTICATION;
                        }
                        else{
                            triggerAuthenticator();
                            result = UBWALLCODE.NEEDAUTHENTICATION;
                        }
                    }
                }
                else{
                    triggerAuthenticator();
                    result = UBWALLCODE.NEEDAUTHENTICATION;
                }
            }
            else{
                triggerAuthenticator();
                result = UBWALLCODE.NEEDAUTHENTICATION;
            }

            return result;
        }
    }, 180000);

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    public DataAccess(){
        getTracker(TrackerName.APP_TRACKER);
    }

    /**
     * This check and assignment are not synchronized. The first call should come from one thread
     * if a single instance is required.
     */
    public static DataAccess getInstance(){
        if(dataLayer == null){
            dataLayer = new DataAccess();
        }
        return dataLayer;
    }

    public void cleanUP(){

    }

    /**
     * Non-success web codes are mapped through translateWebManagerCode(). The initial ERROR is
     * therefore always overwritten on both branches.
     */
    public UbWallResult forgotPassword(String userName){
        UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

        com.zenretor.android.ubwall.lib.Result webResult = webProvider.requestForgotPassword(userName);
        if(webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS){
            result.setCode(UBWALLCODE.SUCCESS);
        }
        else{
            result.setCode(translateWebManagerCode(webResult.getCode()));
        }

        return result;
    }

    public UbWallResult resendActivation(String userName){
        UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

        com.zenretor.android.ubwall.lib.Result webResult = webProvider.requestResendActivation(userName);
        if(webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS){
            result.setCode(UBWALLCODE.SUCCESS);
        }
        else{
            result.setCode(translateWebManagerCode(webResult.getCode()));
        }

        return result;
    }

    public UbWallResult signup(String firstName, String lastName, String username, String password, String email, String phone, String gender, int day, int month, int year){
        UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

        // Credentials are sent as one token, "user:password", encoded with
        // Configuration.toBase64String. For example, "ann" and "pw" give "ann:pw" before encoding.
        // getBytes() uses the platform default charset.
        String data = username + ":" + password;
        data = Configuration.toBase64String(data.getBytes());

        Profile user = new Profile();
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setUsername(username);
        user.setPassword(password);
        user.setEmail(email);
        user.setMobile(phone);
        user.setGender(gender);
        user.setDob(day);
        // The caller's month is stored plus one, so 0 becomes 1 and 11 becomes 12. Day and year
        // are stored unchanged.
        user.setMob(month+1);
        user.setYob(year);

        com.zenretor.android.ubwall.lib.Result webResult = webProvider.requestUbTrackSignup(user, data);
        if(webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS){
            result = jsonProvider.parseProfile(webResult.getResponse());

            if(result.getCode() == UBWALLCODE.SUCCESS){
                if(result.getData()!=null && result.getData() instanceof Profile){
                    Profile profile1 = (Profile)result.getData();
                    // The password is put back onto the parsed profile before saving, so the
                    // stored profile carries the credentials that loginWorker reads.
                    profile1.setPassword(password);
                    // A failed local save turns a successful server signup into ERROR. The parsed
                    // profile is still attached as data.
                    if(saveProfile(profile1) == false){
                        result.setCode(UBWALLCODE.ERROR);
                    }
                }
                else{
                    result.setCode(UBWALLCODE.ERROR);
                }
            }
        }
        else{
            result.setCode(translateWebManagerCode(webResult.getCode()));
        }

        return result;
    }

    /**
     * Returns the parsed Profile on SUCCESS. A server success whose body is not a Profile, or
     * whose save fails, is reported as ERROR.
     */
    public UbWallResult login(String username, String password){
        UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

        String data = username + ":" + password;
        data = Configuration.toBase64String(data.getBytes());

        com.zenretor.android.ubwall.lib.Result webResult = webProvider.requestUbTrackLogin(data);
        if(webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS){
            // From here on, the result code comes from the JSON parse, not from the HTTP result. A
            // parse failure keeps the parser's own code.
            result = jsonProvider.parseProfile(webResult.getResponse());

            if(result.getCode() == UBWALLCODE.SUCCESS){
                if(result.getData()!=null && result.getData() instanceof Profile) {
                    Profile currentProfile = (Profile) result.getData();
                    currentProfile.setPassword(password);
                    if(saveProfile(currentProfile) == false){
                        result.setCode(UBWALLCODE.ERROR);
                    }
                }
                else{
                    result.setCode(UBWALLCODE.ERROR);
                }
            }
        }
        else{
            result.setCode(translateWebManagerCode(webResult.getCode()));
        }

        return result;
    }

    /**
     * Session-backed calls share one pattern. checkSession() must pass first, or its code is
     * returned without any request. On SESSIONEXPIRED, the session is reset and checked again, and
     * the request is retried exactly once. A second SESSIONEXPIRED is not retried; it goes through
     * translateWebManagerCode().
     */
    public UbWallResult changePassword(String oldPass, String newPass){
        UbWallResult result = new UbWallResult(checkSession());
        if(result.getCode() == UBWALLCODE.SUCCESS){
            com.zenretor.android.ubwall.lib.Result webResult = null;
            Profile currentProfile = getCurrentProfile();

            // Unlike the other session-backed calls, a missing session key here returns AUTHERROR
            // and does not call triggerAuthenticator().
            if(currentProfile!=null && currentProfile.getSession() != null && currentProfile.getSession().getKey()!=null) {
                webResult = webProvider.requestChangePassword(currentProfile.getUsername(), oldPass, newPass, null, currentProfile.getSession().getKey());
                if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS) {
                    result = jsonProvider.parseProfile(webResult.getResponse());
                    if (result.getCode() == UBWALLCODE.SUCCESS) {
                        if(result.getData()!=null && result.getData() instanceof Profile) {
                            Profile currentProfile2 = (Profile) result.getData();
                            currentProfile2.setPassword(currentProfile.getPassword());
                            if(saveProfile(currentProfile2) == false){
                                result.setCode(UBWALLCODE.ERROR);
                            }
                        }
                        else{
                            result.setCode(UBWALLCODE.ERROR);
                        }
                    }
                }
                else if(webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SESSIONEXPIRED){
                    // resetSession() must come before checkSession(), so the check establishes a
                    // new session instead of reusing the expired key.
                    resetSession();
                    result = new UbWallResult(checkSession());
                    if(result.getCode() == UBWALLCODE.SUCCESS){
                        // The profile is re-read after the new check, because the retry must use
                        // the new session key, not the one captured before the reset.
                        currentProfile = getCurrentProfile();
                        if(currentProfile!=null && currentProfile.getSession() != null && currentProfile.getSession().getKey()!=null) {
                            webResult = webProvider.requestChangePassword(currentProfile.getUsername(), oldPass, newPass, null, currentProfile.getSession().getKey());
                            if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS) {
                                result = jsonProvider.parseProfile(webResult.getResponse());
                                if (result.getCode() == UBWALLCODE.SUCCESS) {
                                    if(result.getData()!=null && result.getData() instanceof Profile) {
                                        Profile currentProfile2 = (Profile) result.getData();
                                        currentProfile2.setPassword(currentProfile.getPassword());
                                        if(saveProfile(currentProfile2) == false){
                                            result.setCode(UBWALLCODE.ERROR);
                                        }
                                    }
                                    else{
                                        result.setCode(UBWALLCODE.ERROR);
                                    }
                                }
                            }
                            else{
                                result.setCode(translateWebManagerCode(webResult.getCode()));
                            }
                        }
                        else{
                            result.setCode(UBWALLCODE.AUTHERROR);
                        }
                    }
                }
                else {
                    result.setCode(translateWebManagerCode(webResult.getCode()));
                }
            }
            else{
                result.setCode(UBWALLCODE.AUTHERROR);
            }
        }
        return result;
    }

    /**
     * Needs a profile with a username and a session key. Without them no request is sent and ERROR
     * is returned.
     */
    public UbWallResult logout(){
        UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
        if(profile!=null && profile.getUsername()!= null && profile.getSession() != null && profile.getSession().getKey()!=null) {
            com.zenretor.android.ubwall.lib.Result webResult = webProvider.requestLogout(profile.getUsername(), profile.getSession().getKey());
            // SESSIONEXPIRED counts as a successful logout, since the server session is already
            // gone. In both cases the local session and profile are cleared.
            if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS ||
                    webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SESSIONEXPIRED) {
                resetSession();
                resetProfile(true);
                result.setCode(UBWALLCODE.SUCCESS);
            }
            else {
                result.setCode(translateWebManagerCode(webResult.getCode()));
            }
        }

        return result;
    }

    /**
     * Refreshes the profile from the server. The session, username and password held in memory are
     * carried over onto the parsed copy before it is saved.
     */
    public UbWallResult getUserProfile(){
        UbWallResult result = new UbWallResult(checkSession());
        if(result.getCode() == UBWALLCODE.SUCCESS){
            Profile currentProfile = getCurrentProfile();

            com.zenretor.android.ubwall.lib.Result webResult = null;

            if(currentProfile!=null && currentProfile.getSession() != null && currentProfile.getSession().getKey()!=null) {
                webResult = webProvider.requestUserProfile(currentProfile.getUsername(), currentProfile.getSession().getKey());
                if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS) {
                    result = jsonProvider.parseProfile(webResult.getResponse());
                    if (result.getCode() == UBWALLCODE.SUCCESS) {
                        if(result.getData()!=null && result.getData() instanceof Profile) {
                            Profile currentProfile2 = (Profile) result.getData();
                            //##copy profile info from previous profile in memory
                            currentProfile2.setSession(currentProfile.getSession());
                            currentProfile2.setUsername(currentProfile.getUsername());
                            currentProfile2.setPassword(currentProfile.getPassword());
                            // The save result is ignored here. A failed local save still returns
                            // SUCCESS with the new profile, unlike login and signup.
                            saveProfile(currentProfile2);
                        }
                        else{
                            result.setCode(UBWALLCODE.ERROR);
                        }
                    }
                }
                else if(webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SESSIONEXPIRED){
                    resetSession();
                    result = new UbWallResult(checkSession());
                    if(result.getCode() == UBWALLCODE.SUCCESS){
                        currentProfile = getCurrentProfile();
                        if(currentProfile!=null && currentProfile.getSession() != null && currentProfile.getSession().getKey()!=null) {
                            webResult = webProvider.requestUserProfile(currentProfile.getUsername(), currentProfile.getSession().getKey());
                            if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS) {
                                result = jsonProvider.parseProfile(webResult.getResponse());
                                if (result.getCode() == UBWALLCODE.SUCCESS) {
                                    if(result.getData()!=null && result.getData() instanceof Profile) {
                                        Profile currentProfile2 = (Profile) result.getData();
                                        //##copy profile info from previous profile in memory
                                        currentProfile2.setSession(currentProfile.getSession());
                                        currentProfile2.setUsername(currentProfile.getUsername());
                                        currentProfile2.setPassword(currentProfile.getPassword());
                                        saveProfile(currentProfile2);
                                    }
                                    else{
                                        result.setCode(UBWALLCODE.ERROR);
                                    }
                                }
                            }
                            else{
                                result.setCode(translateWebManagerCode(webResult.getCode()));
                            }
                        }
                        else{
                            // A retry with no usable session after a successful re-check asks the
                            // registered authenticators for a login.
                            triggerAuthenticator();
                            result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
                        }
                    }
                }
                else {
                    result.setCode(translateWebManagerCode(webResult.getCode()));
                }
            }
            else{
                triggerAuthenticator();
                result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
            }
        }

        return result;
    }

    /**
     * Sends one field/value pair. The response is parsed with parseResult(), not as a profile, so
     * nothing is saved locally and the cached profile is not updated.
     */
    public UbWallResult updateProfile(String field, String value){
        UbWallResult result = new UbWallResult(checkSession());
        if(result.getCode() == UBWALLCODE.SUCCESS){
            com.zenretor.android.ubwall.lib.Result webResult = null;
            Profile currentProfile = getCurrentProfile();

            if(currentProfile!=null && currentProfile.getSession() != null && currentProfile.getSession().getKey()!=null) {
                webResult = webProvider.requestUpdateUserProfile(currentProfile.getUsername(), field, value, currentProfile.getSession().getKey());
                if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS) {
                    result = jsonProvider.parseResult(webResult.getResponse());
                }
                else if(webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SESSIONEXPIRED){
                    resetSession();
                    result = new UbWallResult(checkSession());
                    if(result.getCode() == UBWALLCODE.SUCCESS){
                        currentProfile = getCurrentProfile();
                        if(currentProfile!=null && currentProfile.getSession() != null && currentProfile.getSession().getKey()!=null) {
                            webResult = webProvider.requestUpdateUserProfile(currentProfile.getUsername(), field, value, currentProfile.getSession().getKey());
                            if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS) {
                                result = jsonProvider.parseResult(webResult.getResponse());
                            }
                            else{
                                result.setCode(translateWebManagerCode(webResult.getCode()));
                            }
                        }
                        else{
                            triggerAuthenticator();
                            result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
                        }
                    }
                }
                else {
                    result.setCode(translateWebManagerCode(webResult.getCode()));
                }
            }
            else{
                triggerAuthenticator();
                result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
            }
        }
        return result;
    }

    /**
     * Parses the device lists and fills in each device's and group's type name and default picture
     * from deviceTypes. The ubTrackDevices, ubGateDevices and ubGateGroups lists are iterated
     * without null checks, so the parser must supply all three.
     */
    private UbWallResult completeUbTrackDevicesForUser(com.zenretor.android.ubwall.lib.Result webResult){
        UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

        // Keyed by type ID. If deviceTypes holds two entries with the same ID, the later one wins.
        HashMap<Integer, DeviceType> mapTypes = new HashMap<Integer, DeviceType>();
        result = jsonProvider.parseUbWallDevicesForUser(webResult.getResponse());
        if(result.getCode() == UBWALLCODE.SUCCESS){
            if(result.getData() != null && result.getData() instanceof JSONProvider.DevicesForUser){
                JSONProvider.DevicesForUser devicesForUser = (JSONProvider.DevicesForUser)result.getData();

                // With deviceTypes not yet loaded, the result is ERROR even though parsing
                // succeeded, and the parsed lists are still attached unannotated.
                if(deviceTypes!=null){
                    for(DeviceType devType : deviceTypes){
                        mapTypes.put(devType.getID(), devType);
                    }
                    for(Device dev : devicesForUser.ubTrackDevices){
                        // Items whose type ID is not in deviceTypes keep their own name and
                        // picture.
                        if(mapTypes.containsKey(dev.getDeviceType())){
                            DeviceType dType = mapTypes.get(dev.getDeviceType());
                            dev.setDeviceTypeName(dType.getName());
                            // The type icon is only a fallback. A picture that is already set is
                            // never replaced, and an empty string counts as unset.
                            if(dev.getPicture() == null || dev.getPicture().length() == 0){
                                dev.setPicture(dType.getIcon());
                            }
                        }
                    }
                    for(Device dev : devicesForUser.ubGateDevices){
                        if(mapTypes.containsKey(dev.getDeviceType())){
                            DeviceType dType = mapTypes.get(dev.getDeviceType());
                            dev.setDeviceTypeName(dType.getName());
                            if(dev.getPicture() == null || dev.getPicture().length() == 0){
                                dev.setPicture(dType.getIcon());
                            }
                        }
                    }
                    // Groups use getPictureURL()/setPictureURL(), not getPicture(), but follow the
                    // same fallback rule as devices.
                    for(Group grp : devicesForUser.ubGateGroups){
                        if(mapTypes.containsKey(grp.getDeviceType())){
                            DeviceType dType = mapTypes.get(grp.getDeviceType());
                            grp.setDeviceTypeName(dType.getName());
                            if(grp.getPictureURL() == null || grp.getPictureURL().length() == 0){
                                grp.setPictureURL(dType.getIcon());
                            }
                        }
                    }
                }
                else{
                    result.setCode(UBWALLCODE.ERROR);
                }
            }
            else{
                result.setCode(UBWALLCODE.ERROR);
            }
        }

        return result;
    }

    /**
     * Same session and retry pattern as changePassword(). A successful response on either attempt
     * goes through completeUbTrackDevicesForUser(), so device types must be loaded first for a
     * SUCCESS result.
     */
    public UbWallResult getUbWallDevicesForUser(){
        UbWallResult result = new UbWallResult(checkSession());
        if(result.getCode() == UBWALLCODE.SUCCESS){
            com.zenretor.android.ubwall.lib.Result webResult = null;
            Profile currentProfile = getCurrentProfile();

            if(currentProfile!=null && currentProfile.getSession() != null && currentProfile.getSession().getKey()!=null) {
                webResult = webProvider.requestUbWallDevicesForUser(currentProfile.getUsername(), currentProfile.getSession().getKey());
                if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS) {
                    result = completeUbTrackDevicesForUser(webResult);
                }
                else if(webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SESSIONEXPIRED){
                    resetSession();
                    result = new UbWallResult(checkSession());
                    HashMap<Integer, DeviceType> mapTypes = new HashMap<Integer, DeviceType>();
                    if(result.getCode() == UBWALLCODE.SUCCESS){
                        currentProfile = getCurrentProfile();
                        if(currentProfile!=null && currentProfile.getSession() != null && currentProfile.getSession().getKey()!=null) {
                            webResult = webProvider.requestUbWallDevicesForUser(currentProfile.getUsername(), currentProfile.getSession().getKey());
                            if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS) {
                                result = completeUbTrackDevicesForUser(webResult);
                            }
                            else{
                                result.setCode(translateWebManagerCode(webResult.getCode()));
                            }
                        }
                        else{
                            triggerAuthenticator();
                            result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
                        }
                    }
                }
                else {
                    result.setCode(translateWebManagerCode(webResult.getCode()));
                }
            }
            else{
                triggerAuthenticator();
                result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
            }
        }
        return result;
    }


    /**
     * Same session and retry pattern. The parsed subscriptions are returned as they are and are
     * not stored in this class.
     */
    public UbWallResult getUserSubscriptions(){
        UbWallResult result = new UbWallResult(checkSession());
        if(result.getCode() == UBWALLCODE.SUCCESS){
            com.zenretor.android.ubwall.lib.Result webResult = null;
            Profile currentProfile = getCurrentProfile();

            if(currentProfile!=null && currentProfile.getSession() != null && currentProfile.getSession().getKey()!=null) {
                webResult = webProvider.requestUserSubscriptions(currentProfile.getUsername(), currentProfile.getSession().getKey());
                if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS) {
                    result = jsonProvider.parseSubscriptions(webResult.getResponse());
                }
                else if(webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SESSIONEXPIRED){
                    resetSession();
                    result = new UbWallResult(checkSession());
                    if(result.getCode() == UBWALLCODE.SUCCESS){
                        currentProfile = getCurrentProfile();
                        if(currentProfile!=null && currentProfile.getSession() != null && currentProfile.getSession().getKey()!=null) {
                            webResult = webProvider.requestUserSubscriptions(currentProfile.getUsername(), currentProfile.getSession().getKey());
                            if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS) {
                                result = jsonProvider.parseSubscriptions(webResult.getResponse());
                            }
                            else{
                                result.setCode(translateWebManagerCode(webResult.getCode()));
                            }
                        }
                        else{
                            triggerAuthenticator();
                            result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
                        }
                    }
                }
                else {
                    result.setCode(translateWebManagerCode(webResult.getCode()));
                }
            }
            else{
                triggerAuthenticator();
                result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
            }
        }
        return result;
    }

}
