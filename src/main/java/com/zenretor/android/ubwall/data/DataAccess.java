/*
 * Serves as the app's single data layer: one shared instance turns each request into web calls,
 * JSON parsing, preference access, image caching, Bluetooth LE operations or web-socket messages.
 * Session state lives in one in-memory Profile, which is loaded lazily from preferences, replaced
 * by saveProfile and cleared by resetSession and resetProfile. checkSession restores a missing
 * session by logging in again with the stored credentials, and triggerAuthenticator asks
 * registered listeners for a fresh login. Images move from the memory cache to a disk-cache worker
 * and then to a download worker. Device commands go out over the web, and their replies are
 * awaited on the web socket.
 */
package com.zenretor.android.ubwall.data;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.view.View;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.data.Profile.Session;
import com.zenretor.android.ubwall.data.providers.ApplicationStateProvider;
import com.zenretor.android.ubwall.data.providers.BLEProvider;
import com.zenretor.android.ubwall.data.providers.BLEProvider.IBLEDeviceInfoListener;
import com.zenretor.android.ubwall.data.providers.BLEProvider.IBLEDeviceUnlockListener;
import com.zenretor.android.ubwall.data.providers.BLEProvider.IBLEIMSIListener;
import com.zenretor.android.ubwall.data.providers.BLEProvider.IBLEModeListener;
import com.zenretor.android.ubwall.data.providers.BLEProvider.IBLEUpgradeListener;
import com.zenretor.android.ubwall.data.providers.BLEProvider.IBLEUpgradeResultListener;
import com.zenretor.android.ubwall.data.providers.FileProvider;
import com.zenretor.android.ubwall.data.providers.ImageCacheProvider;
import com.zenretor.android.ubwall.data.providers.ImageCacheProvider.CacheTime;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.data.providers.JSONProvider.DevicesForUser;
import com.zenretor.android.ubwall.data.providers.JSONProvider.NewDeviceInfo;
import com.zenretor.android.ubwall.data.providers.PreferenceProvider;
import com.zenretor.android.ubwall.data.providers.PreferenceProvider.PreferenceType;
import com.zenretor.android.ubwall.data.providers.WebProvider;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider;
import com.zenretor.android.ubwall.lib.GMapV2GetRouteDirection;
import com.zenretor.android.ubwall.lib.HistoTrack;
import com.zenretor.android.ubwall.lib.Result;
import com.zenretor.android.ubwall.lib.Result.CODE;
import com.zenretor.android.ubwall.lib.SingleWorker;
import com.zenretor.android.ubwall.lib.Size;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;
import com.zenretor.android.ubwall.lib.Worker;
import com.zenretor.android.ubwall.lib.Worker.IThreadFunction;
import com.zenretor.android.ubwall.lib.WorkerFunnel;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.drafts.Draft_17;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Data access layer over the web service and the JSON, web-socket, BLE, image cache, preference
 * and file providers. All screens share the one instance returned by getInstance().
 * <p>
 * The session-backed web calls follow one pattern. They check the session, require a profile with
 * a session key (otherwise NEEDAUTHENTICATION is returned after triggerAuthenticator()), and send
 * the request. On SESSIONEXPIRED the session is reset and the request is retried exactly once; a
 * second SESSIONEXPIRED is not retried but goes through translateWebManagerCode like any other
 * failure.
 * <p>
 * VLT, PSL and UbGate commands run as workers on their funnels, and images are fetched on the
 * image funnels.
 */
public class DataAccess {

    /**
     * The ordinals serve as device class numbers. getDevicePhysicalAddressID sends
     * UBTRACK.ordinal() as the string "1", and getUbGateGroupDevices passes UBGATE.ordinal(),
     * which is 2, to the parser. Inserting or reordering constants therefore changes the values
     * that the server and the parser receive.
     */
    public enum CLASSTYPE {
        UNKNOWN,
        UBTRACK,
        UBGATE
    }

	/**
	 * Public enums
	 */
    public enum IMAGETYPE {
        /**
         * Each ordinal is passed to the image cache provider as the source type (THUMBNAIL 0,
         * BACKDROP 1, NORMAL 2), so reordering the constants changes which cached variant is read
         * or written. In every getImage overload, THUMBNAIL also selects the longer cache
         * lifetime.
         */
        THUMBNAIL,
        BACKDROP,
        NORMAL
    }

	/**
	 * Events and listeners
	 */
    public interface IAuthenticator {
        /**
         * Called from triggerAuthenticator on whatever thread needed the session, while the
         * authenticator lock is held. Any exception it throws is swallowed, so the remaining
         * listeners still run.
         */
        public void onLoginNeeded();
    }

    public interface IImageFetcher {
        /**
         * Delivered on the application handler only while the view's tag still equals the
         * request's seed, so a view reused for another image never receives the earlier bitmap.
         */
        public void onBitmapReady(View view, Bitmap bitmap);
    }

    public interface IBitmapFetcher {
        /**
         * Posted through the application handler with no view check. The preload form of getImage
         * passes a null fetcher, which the posted runnable skips.
         */
        public void onBitmapReady(Bitmap bitmap);
    }

    public interface IPSLSafeZone {
        /**
         * Invoked by setPSLOutOfSafeZone while lockObjectPSLSafeZone is held; this class does not
         * read the returned boolean.
         */
        public boolean onOutOfSafeZone(Device device);
        public void onSafeZoneLocked(Device device);
    }

    /**
     * Analytics
     */
    public static enum TrackerName {
        /**
         * Key into mTrackers. The constructor builds this tracker, so crash reporting is installed
         * as soon as the instance exists.
         */
        APP_TRACKER;
    }

    /**
     * Created by the first getInstance() call and reused by every later call.
     */
    private static DataAccess dataLayer = null;

    //Providers
    private ImageCacheProvider imageProvider    = new ImageCacheProvider(Configuration.getAppContext());
    /**
     * Maps image and firmware URLs to file names, and stores, checks and deletes firmware files
     * under the "firmware" folder.
     */
    private FileProvider fileProvider           = new FileProvider();
    private PreferenceProvider prefProvider     = new PreferenceProvider();
    private WebProvider webProvider             = new WebProvider();
    private JSONProvider jsonProvider           = new JSONProvider();
    private BLEProvider bleProvider             = new BLEProvider();
    /**
     * Created on demand by getWebSocketProvider(). It is set back to null when a connection
     * attempt fails or the socket is closed, so the next call builds a fresh provider.
     */
    private WebSocketProvider webSocketProvider = null;
    private ApplicationStateProvider appStateProvider = new ApplicationStateProvider();
    //Funnels
    private WorkerFunnel funnelCachedImages = new WorkerFunnel(3);
    private WorkerFunnel funnelWebImages    = new WorkerFunnel(3);
    /**
     * The UbGate, PSL and VLT funnels each carry the command workers for one device family. Every
     * command method calls clearWorkers() on its funnel before adding its own worker.
     */
    private WorkerFunnel funnelUbGate       = new WorkerFunnel(1);
    private WorkerFunnel funnelPSL = new WorkerFunnel(1);
    private WorkerFunnel funnelVLT          = new WorkerFunnel(1);
    //Data
    private ArrayList<DeviceType> deviceTypes = null;
    /**
     * In-memory copy of the persisted profile, including the session and the password.
     * getMyProfile and getCurrentProfile load it from preferences on first use; saveProfile
     * replaces it and writes it back as JSON.
     */
    private Profile profile = null;

    /**
     * Guards listenersAuthenticators for add, remove and the notification loop in
     * triggerAuthenticator.
     */
    private Object lockObjectAuthenticator = new Object();
    /**
     * Guards listenerPSLSafeZone so that replacing the listener and notifying it never interleave.
     */
    private Object lockObjectPSLSafeZone   = new Object();
    /**
     * Holds one listener per key object; adding again with the same key replaces the earlier
     * listener.
     */
    private HashMap<Object, IAuthenticator> listenersAuthenticators = new HashMap<>();
    private IPSLSafeZone listenerPSLSafeZone = null;
    //AUTHENTICATION WORKER
    private SingleWorker loginWorker = new SingleWorker(new SingleWorker.SingleWorkerRunnable(){
        @Override
        public Object run(Object val) {
            UBWALLCODE result;

            // A missing argument, or one that is not a Profile, gives nothing to log in with, so
            // the listeners are asked for a fresh login.
            if(val!= null && val instanceof Profile){
                Profile dataProfile = (Profile)val;
                // Both stored credentials must be non-empty. A profile loaded without a password,
                // for example, goes straight to NEEDAUTHENTICATION without a web call.
                if(dataProfile.getUsername()!= null && dataProfile.getUsername().length()>0 &&
                        dataProfile.getPassword()!=null && dataProfile.getPassword().length()>0){
                    Object objLogin = login(dataProfile.getUsername(), dataProfile.getPassword());
                    if(objLogin == null){
                        triggerAuthenticator();
                        result = UBWALLCODE.NEEDAUTHENTICATION;
                    }
                    else{
                        UbWallResult login = (UbWallResult)objLogin;
                        // On SUCCESS, login() has already saved the new profile and session.
                        if(login.getCode() == UBWALLCODE.SUCCESS){
                            result = login.getCode();
                        }
                        else if(login.getCode() == UBWALLCODE.AUTHERROR){
                            //##checkif error is caused b< authentication or connectivity and change accordingly
                            triggerAuthenticator();
                            // Only AUTHERROR becomes a login request. Other failures, such as
                            // NODATANETWORK, are returned below unchanged, so a network outage
                            // does not send the user to the login screen.
                            result = UBWALLCODE.NEEDAUTHENTICATION;
                        }
                        else{
                            result = login.getCode();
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

            // checkSession reads this code as the session outcome for its caller.
            return result;
        }
    }, 180000);

    /**
     * Holds the trackers built by getTracker, one per TrackerName.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Building the app tracker here also installs the analytics exception reporter as the default
     * uncaught exception handler.
     */
    public DataAccess(){
        getTracker(TrackerName.APP_TRACKER);
    }

    /**
     * Lazily creates the shared instance. All screens use this object, so its profile, caches,
     * funnels and socket act as process-wide state.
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
     * Needs no session. Success depends only on the transport code, and the response body is not
     * parsed. Any other code goes through translateWebManagerCode: AUTHERROR, NODATANETWORK and
     * SESSIONEXPIRED keep their meaning, and everything else becomes ERROR.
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

    /**
     * Same shape as forgotPassword: no session, success decided by the transport code alone, and
     * an unparsed body.
     */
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

    /**
     * Registers a new account and, when the server answers with a profile, keeps it as the
     * signed-in profile. The credentials travel twice: once as the encoded "username:password"
     * string and once inside the Profile built below.
     */
    public UbWallResult signup(String firstName, String lastName, String username, String password, String email, String phone, String gender, int day, int month, int year){
        UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

        // The credential string is joined with a colon and encoded through
        // Configuration.toBase64String from its default-charset bytes, the same form that login()
        // sends.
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
        // The month is stored shifted up by one, so a month argument of 0 is saved as 1 and 11 as
        // 12. Day and year are stored as passed.
        user.setMob(month+1);
        user.setYob(year);

        com.zenretor.android.ubwall.lib.Result webResult = webProvider.requestUbTrackSignup(user, data);
        if(webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS){
            // Replaces the ERROR placeholder with the parser's result, so a parse failure code
            // comes straight from jsonProvider.
            result = jsonProvider.parseProfile(webResult.getResponse());

            if(result.getCode() == UBWALLCODE.SUCCESS){
                if(result.getData()!=null && result.getData() instanceof Profile){
                    Profile profile1 = (Profile)result.getData();
                    // The parsed profile receives the plain password so that loginWorker can later
                    // log in again from the stored profile.
                    profile1.setPassword(password);
                    // A failed preference write turns a server-side success into ERROR, even
                    // though the account now exists. The in-memory profile has been replaced all
                    // the same.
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
     * Logs in and makes the returned profile the current one. Every later session-backed call
     * reads the session key inside the parsed profile. The password is kept so that checkSession
     * can log in again after the session is dropped.
     */
    public UbWallResult login(String username, String password){
        UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

        String data = username + ":" + password;
        data = Configuration.toBase64String(data.getBytes());

        // No session is needed. The credentials are sent only inside the encoded string, not as
        // separate fields.
        com.zenretor.android.ubwall.lib.Result webResult = webProvider.requestUbTrackLogin(data);
        if(webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS){
            result = jsonProvider.parseProfile(webResult.getResponse());

            if(result.getCode() == UBWALLCODE.SUCCESS){
                if(result.getData()!=null && result.getData() instanceof Profile) {
                    Profile currentProfile = (Profile) result.getData();
                    // As in signup, the stored password feeds loginWorker's silent re-login.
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
            // AUTHERROR stays AUTHERROR here, and loginWorker uses that code to decide whether to
            // ask the listeners for a login.
            result.setCode(translateWebManagerCode(webResult.getCode()));
        }

        return result;
    }

    /**
     * Changes the password using the current session. Unlike most session-backed calls, a missing
     * profile or session key returns AUTHERROR without triggering the authenticator. If the
     * session check after an expiry fails, that check's code is returned.
     */
    public UbWallResult changePassword(String oldPass, String newPass){
        UbWallResult result = new UbWallResult(checkSession());
        if(result.getCode() == UBWALLCODE.SUCCESS){
            com.zenretor.android.ubwall.lib.Result webResult = null;
            Profile currentProfile = getCurrentProfile();

            if(currentProfile!=null && currentProfile.getSession() != null && currentProfile.getSession().getKey()!=null) {
                // The fourth argument is always null here.
                webResult = webProvider.requestChangePassword(currentProfile.getUsername(), oldPass, newPass, null, currentProfile.getSession().getKey());
                if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS) {
                    result = jsonProvider.parseProfile(webResult.getResponse());
                    if (result.getCode() == UBWALLCODE.SUCCESS) {
                        if(result.getData()!=null && result.getData() instanceof Profile) {
                            Profile currentProfile2 = (Profile) result.getData();
                            // Stores the new password so that a later silent re-login uses it
                            // rather than the old one.
                            currentProfile2.setPassword(newPass);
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
                    // Clears the session and persists that change, so the checkSession call just
                    // below finds no session and runs loginWorker with the stored credentials.
                    resetSession();
                    result = new UbWallResult(checkSession());
                    if(result.getCode() == UBWALLCODE.SUCCESS){
                        currentProfile = getCurrentProfile();
                        if(currentProfile!=null && currentProfile.getSession() != null && currentProfile.getSession().getKey()!=null) {
                            webResult = webProvider.requestChangePassword(currentProfile.getUsername(), oldPass, newPass, null, currentProfile.getSession().getKey());
                            if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS) {
                                result = jsonProvider.parseProfile(webResult.getResponse());
                                if (result.getCode() == UBWALLCODE.SUCCESS) {
                                    if(result.getData()!=null && result.getData() instanceof Profile) {
                                        Profile currentProfile2 = (Profile) result.getData();
                                        currentProfile2.setPassword(newPass);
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
        // The result holds the first failure on the path taken: the session check, the transport
        // code, the parser, or ERROR when the profile could not be saved.
        return result;
    }

    /**
     * Logs out on the server, then clears the local session and profile. It reads the profile
     * field directly instead of loading it, so if nothing in this process has loaded or saved a
     * profile yet, ERROR is returned without a request.
     */
    public UbWallResult logout(){
        UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);
        if(profile!=null && profile.getUsername()!= null && profile.getSession() != null && profile.getSession().getKey()!=null) {
            com.zenretor.android.ubwall.lib.Result webResult = webProvider.requestLogout(profile.getUsername(), profile.getSession().getKey());
            // An expired session also counts as logged out, so both codes clear the local state.
            if (webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SUCCESS ||
                    webResult.getCode() == com.zenretor.android.ubwall.lib.Result.CODE.SESSIONEXPIRED) {
                // The session is cleared and saved first. Then resetProfile(true) resets the
                // profile, clears the stored GCM registration id and writes the reset profile.
                resetSession();
                resetProfile(true);
                result.setCode(UBWALLCODE.SUCCESS);
            }
            else {
                // Any other failure leaves the session and profile untouched, so the user is still
                // signed in locally.
                result.setCode(translateWebManagerCode(webResult.getCode()));
            }
        }

        return result;
    }

    /**
     * Fetches the profile from the server and makes it current. Session, username and password are
     * copied from the in-memory profile onto the parsed one, because the session-backed calls and
     * loginWorker read them from the saved profile.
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
                            // Unlike login and signup, the save result is not checked, so a failed
                            // preference write still returns SUCCESS.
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
                            // The session check after the expiry succeeded but there is still no
                            // session key, so a fresh login is requested.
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
     * Updates one profile field on the server by name and value and returns the output of
     * jsonProvider.parseResult. The in-memory profile is not changed.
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
     * Parses the device list and gives each UbTrack device, UbGate device and UbGate group its
     * type name, plus the type icon when it has no picture of its own. It depends on deviceTypes:
     * if that list was never loaded, a successfully parsed list still comes back as ERROR, with
     * the parsed data left in the result.
     */
    private UbWallResult completeUbTrackDevicesForUser(com.zenretor.android.ubwall.lib.Result webResult){
        UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

        // Maps type id to type. If two types share an id, the later one in deviceTypes wins.
        HashMap<Integer, DeviceType> mapTypes = new HashMap<Integer, DeviceType>();
        result = jsonProvider.parseUbWallDevicesForUser(webResult.getResponse());
        if(result.getCode() == UBWALLCODE.SUCCESS){
            if(result.getData() != null && result.getData() instanceof JSONProvider.DevicesForUser){
                JSONProvider.DevicesForUser devicesForUser = (JSONProvider.DevicesForUser)result.getData();

                if(deviceTypes!=null){
                    for(DeviceType devType : deviceTypes){
                        mapTypes.put(devType.getID(), devType);
                    }
                    for(Device dev : devicesForUser.ubTrackDevices){
                        if(mapTypes.containsKey(dev.getDeviceType())){
                            DeviceType dType = mapTypes.get(dev.getDeviceType());
                            dev.setDeviceTypeName(dType.getName());
                            // A device with a null or empty picture takes its type's icon; for
                            // example, a device of type 3 with picture "" receives type 3's icon.
                            // A device whose type id is missing from the map keeps its own name
                            // and picture.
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
                    for(Group grp : devicesForUser.ubGateGroups){
                        if(mapTypes.containsKey(grp.getDeviceType())){
                            DeviceType dType = mapTypes.get(grp.getDeviceType());
                            grp.setDeviceTypeName(dType.getName());
                            // Groups keep their picture in a separate URL field but follow the
                            // same fallback to the type icon.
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
     * Returns a JSONProvider.DevicesForUser holding UbTrack devices, UbGate devices and UbGate
     * groups, completed by completeUbTrackDevicesForUser. getHistoTrackForDevice,
     * getHeatmapForDevice and getAvailableFirmwareUpdates call it to find devices.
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
     * Fetches the user's subscriptions and returns whatever jsonProvider.parseSubscriptions
     * produces.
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

	/**
	 * Metodo para invalidar la sesion actual del perfil y guardar el perfil.
	 */
	private void resetSession() {

		// Removes the session from the loaded or stored profile and persists the change; nothing
		// happens when no profile can be loaded. Each SESSIONEXPIRED path calls this before
		// checkSession, so the re-check must log in again instead of reusing the rejected key.
		Profile profile = getMyProfile();
		if (profile != null) {
			profile.setSession(null);
			saveProfile(profile);
		}
	}

	private UBWALLCODE checkSession() {

		UBWALLCODE ret = UBWALLCODE.SUCCESS;
		// Loads the profile from preferences if needed, without touching device types, so this
		// check never starts a device type fetch.
		Profile profile = getMyProfile();
		if (profile != null) {

			Session session = profile.getSession();
			// Two cases return SUCCESS without a session: a profile marked as logged out, and no
			// profile at all (after the listeners are notified). Callers then find no session key
			// and request authentication themselves, so with no profile triggerAuthenticator runs
			// more than once.
			if (session == null && true != profile.isLoggedOut()) {
				// Si la sesion no es valida intenta reestablecer la sesion.
				ret = (UBWALLCODE)loginWorker.StartWork(profile);
			}
		} else {

			// Si el perfil no existe solicita un nuevo login
			triggerAuthenticator();
		}

		// SUCCESS, unless loginWorker ran and reported a failure.
		return ret;
	}

	/**
	 * Returns the profile like getMyProfile. While deviceTypes is null, it also fetches the device
	 * types through getAllUbWallDeviceTypes. That fetch runs its own checkSession and web request,
	 * so every call made before the types load costs an extra round trip.
	 */
	private Profile getCurrentProfile() {

		if (profile == null) {

			// Load session
			String jsonProfile = (String)prefProvider.getPreference(PreferenceType.PROFILE);

			try {
				// If the constructor throws on the stored value, the exception is swallowed and
				// profile stays null, which callers treat as needing authentication.
				profile = new Profile(jsonProfile);
			} catch (Exception ex) {
			}
		}
		
		// Load device types
		if (deviceTypes == null) {
			// getAllUbWallDeviceTypes uses getMyProfile rather than this method, so this call
			// cannot re-enter itself.
			UbWallResult result = getAllUbWallDeviceTypes();
			if (result.getCode() == UBWALLCODE.SUCCESS
					&& result.getData() != null
					&& result.getData() instanceof ArrayList<?>) {
				// Any failure leaves deviceTypes null, so the next getCurrentProfile call tries
				// again.
				deviceTypes = (ArrayList<DeviceType>) result.getData();
			}
		}

		return profile;
	}

	/**
	 * Loads the profile from the PROFILE preference on first use and keeps it in the field. Later
	 * calls return the cached object and do not reread the preference.
	 */
	public Profile getMyProfile() {
		
		if (profile == null) {

			// Load session
			String jsonProfile = (String)prefProvider.getPreference(PreferenceType.PROFILE);

			try {
				profile = new Profile(jsonProfile);
			} catch (Exception ex) {
			}
		}
		
		return profile;
	}

	private boolean saveProfile(Profile profile) {

		boolean ret = true;
		// The field is replaced before serializing, so even when the write fails the in-memory
		// profile is the new one and only the stored copy is stale.
		this.profile = profile;

		try {

			// Serialization and write failures land in the catch and turn into false.
			String jsonProfile = profile.toJSONObject().toString();

			prefProvider.setPreference(PreferenceType.PROFILE, jsonProfile);

		} catch (Exception ex) {

			ret = false;
		}

		return ret;
	}

	/**
	 * Método para reiniciar el profile del usuario.
	 * @param storeAll identifica si todos los datos guardados deben ser eliminados.
	 * @return regresa true en caso de que el proceso se complete, falso en caso contrario.
	 */
	private boolean resetProfile(boolean storeAll) {
		// Resets the in-memory profile through Profile.reset(). When storeAll is true, it also
		// clears the stored GCM registration id and writes the reset profile. With no profile
		// loaded, storeAll writes an empty string as the stored profile.
		boolean ret = true;

		if (profile != null) {
			if (profile != null) {
				profile.reset();
			}
		}

		// With storeAll false, only the in-memory object changes and nothing is persisted.
		if (storeAll) {
			try {
				// Clearing the id makes registerForGCM request a new registration the next time it
				// runs.
				prefProvider.setPreference(PreferenceType.GCMREGID, null);

				String jsonProfile = "";
				if (profile != null) {
					jsonProfile = profile.toJSONObject().toString();
				}
				prefProvider.setPreference(PreferenceType.PROFILE, jsonProfile);
			} catch (Exception ex) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Operacion para integrar un objeto para recibir el evento de solicitud de autenticacion.
	 *
	 * @param key      indica el identificador del objeto que hace la solicitud.
	 * @param listener indica la interfaz de respuesta.
	 */
	public void addAuthenticator(Object key, IAuthenticator listener) {

		// Registers a login-request listener under the given key. Calls from any thread are
		// serialized on lockObjectAuthenticator.
		synchronized (lockObjectAuthenticator) {
			if (listenersAuthenticators.containsKey(key)) {
				listenersAuthenticators.remove(key);
			}
			listenersAuthenticators.put(key, listener);
		}
	}

	/**
	 * Operacion para eliminar un objeto de la recepcion de evento de solicitud de autenticacion.
	 *
	 * @param key identifica el objeto que hizo la solicitud.
	 */
	public void removeAuthenticator(Object key) {
		// Removes the listener stored under the key; an unknown key is ignored.
		synchronized (lockObjectAuthenticator) {
			if (listenersAuthenticators.containsKey(key)) {
				listenersAuthenticators.remove(key);
			}
		}
	}

	/**
	 * Metodo para notificar a los objetos registrado sobre una solicitud de autenticacion de sesion.
	 */
	private void triggerAuthenticator() {

		// Listeners are notified only when there is no profile or the profile is not marked as
		// logged out, so a user who chose to log out is not sent to the login screen. In either
		// case, if a profile exists it is then reset and persisted through resetProfile(true).
		synchronized (lockObjectAuthenticator) {
			Profile profile = getMyProfile();
			// The listeners run on the calling thread, often a funnel worker rather than the UI
			// thread, while the lock is held.
			if (profile == null || !profile.isLoggedOut()) {
				for (Map.Entry<Object, IAuthenticator> entry : listenersAuthenticators
						.entrySet()) {
					// Each listener is isolated, so an exception from one does not stop the
					// others.
					try {

						IAuthenticator authenticator = entry.getValue();
						authenticator.onLoginNeeded();

					} catch (RuntimeException rex) {
					} catch (Exception ex) {
					}
				}
			}

			if (profile != null) {
				// Runs after the listeners, so they still see the profile as it was before the
				// reset.
				resetProfile(true);
			}
		}
	}

	/**
	 * Web Images
     **/

	public String getUbWallPicturesPath() {
		// Delegates to the image cache provider.
		return imageProvider.getUbWallPicturesPath();
	}

	/**
	 * Shrinks an image to the given bounds and returns the path produced by the image cache
	 * provider, or null on any failure. A content Uri is resolved through the media store for its
	 * file path and stored orientation. Without a Uri, the current file path is used and its
	 * rotation is read from EXIF.
	 */
	public String downScaleImage(Uri image, String currentImagePath, int maxHeight,
								 int maxWidth) {

		String path = null;
		// Stays 0 when no rotation is known, and the provider then treats the image as unrotated.
		int orientation = 0;

		// Obtiene el contexto actual de la aplicacion
		Context c = Configuration.getAppContext();
		if (image != null) {

			// Si la informacion de la imagen fue entregada por medio de una 
			// uri entonces se inspecciona para obtener la ruta del archivo
			// y su orientacion, y se redimensiona la imagen.

			String[] columns = {Images.Media.DATA, Images.Media.ORIENTATION};

			ContentResolver cResolver = c.getContentResolver();
			Cursor cursor = null;
			try {
				// The media store columns supply the file path and the orientation in degrees. A
				// null cursor or an empty result makes the reads below throw, which ends in the
				// catch with path still null.
				cursor = cResolver.query(image, columns, null, null,
						null);
				cursor.moveToFirst();

				int filePathColumnIndex = cursor.getColumnIndex(columns[0]);
				int orientationColumnIndex = cursor.getColumnIndex(columns[1]);

				String filePath = cursor.getString(filePathColumnIndex);

				orientation = cursor.getInt(orientationColumnIndex);

				path = imageProvider.downScaleImage(c, filePath, orientation,
						maxHeight, maxWidth);

			} catch (Exception ex) {
				// Se ignora la excepcion ya que la imagen no se pudo cargar desde la media gallery
			} finally {
				// The cursor is closed on both success and failure.
				if (cursor != null) {
					cursor.close();
				}
			}

		} else {

			// Sin uri se utiliza la ruta del archivo actual; la orientacion
			// se obtiene de los datos EXIF antes de redimensionar la imagen.

			try {
				File imageFile = new File(currentImagePath);

				ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
				// A file without an orientation tag is read as ORIENTATION_NORMAL.
				int exifOrientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);

				// Only the three pure rotations are mapped. For example, ORIENTATION_ROTATE_270
				// becomes 270, while NORMAL and any mirrored value leave orientation at 0.
				switch (exifOrientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						orientation = 90;
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						orientation = 180;
						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						orientation = 270;
						break;
				}

				path = imageProvider.downScaleImage(c, currentImagePath,
						orientation, maxHeight, maxWidth);

			} catch (Exception ex) {
				// Se ignora la excepcion ya que la imagen no se pudo cargar desde el archivo
			}
		}

		return path;
	}

	/**
	 * Operation to upload a user picture to the account configured.
	 *
	 * @param imagePath specifies the image path to upload.
	 * @return returns the operation result that specifies whenever the upload response was successful.
	 */
	public UbWallResult uploadUserPic(String imagePath) {
		// Uploads a profile picture with the current session key. It neither runs checkSession nor
		// retries after an expiry, and a missing session key returns ERROR without notifying the
		// authenticator. The other two upload methods below behave the same way.
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

		// getCurrentProfile may also start the device type fetch.
		Profile profile = getCurrentProfile();
		if (profile != null && profile.getSession() != null && profile.getSession().getKey() != null) {
			Result res = webProvider.uploadUserImage(profile.getUsername(), imagePath, profile.getSession().getKey());

			if (res.getCode() == Result.CODE.SUCCESS) {
				result = jsonProvider.parseResult(res.getResponse());
			} else {
				// A SESSIONEXPIRED reply is returned as SESSIONEXPIRED for the caller to handle.
				result.setCode(translateWebManagerCode(res.getCode()));
			}
		}

		return result;
	}

	/**
	 * Operation to upload a device image.
	 *
	 * @param deviceID    specifies the device tied to the image to upload.
	 * @param deviceClass specifies the device class tied to the image to upload.
	 * @param imagePath   specifies the image path required to be uploaded.
	 * @return returns the operation result that specifies whenever the upload response was successful.
	 */
	public UbWallResult uploadDevicePic(long deviceID, String deviceClass, String imagePath) {
		// Uploads a device picture. The device id is sent as its decimal string (42 as "42"),
		// together with the caller's class string.
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

		Profile profile = getCurrentProfile();
		if (profile != null && profile.getSession() != null && profile.getSession().getKey() != null) {
			Result res = webProvider.uploadDeviceImage(profile.getUsername(), String.valueOf(deviceID), deviceClass, imagePath, profile.getSession().getKey());

			if (res.getCode() == Result.CODE.SUCCESS) {
				result = jsonProvider.parseResult(res.getResponse());
			} else {
				result.setCode(translateWebManagerCode(res.getCode()));
			}
		}

		return result;
	}

	/**
	 * Operation to upload an image tied to the group specified.
	 *
	 * @param groupID   specifies the group to upload the image.
	 * @param imagePath specifies the image path to upload.
	 * @return returns the operation result that specifies whenever the upload response was successful.
	 */
	public UbWallResult uploadGroupPic(long groupID, String imagePath) {
		// Uploads a group picture under the decimal string of the group id.
		UbWallResult result = new UbWallResult(UBWALLCODE.ERROR);

		Profile profile = getCurrentProfile();
		if (profile != null && profile.getSession() != null && profile.getSession().getKey() != null) {
			Result res = webProvider.uploadGroupImage(profile.getUsername(), String.valueOf(groupID), imagePath, profile.getSession().getKey());

			if (res.getCode() == Result.CODE.SUCCESS) {
				result = jsonProvider.parseResult(res.getResponse());
			} else {
				result.setCode(translateWebManagerCode(res.getCode()));
			}
		}

		return result;
	}

	/**
	 * Operation for retrieving an image extending a view and with the specified dimensions and type.
	 *
	 * @param view     specifies the view to extend with the image retrieved.
	 * @param imageURL specifies the image url to retrieve.
	 * @param size     specifies the dimensions desired.
	 * @param imgType  specifies the image type desired.
	 * @param iFetcher specifies a listener for events regarding the image retrieving process.
	 */
	public void getImage(final View view, final String imageURL, final Size size, final IMAGETYPE imgType, final boolean isBlackAndWhite, final IImageFetcher iFetcher) {

		// Tags the view with the current time in milliseconds as the request seed. When a recycled
		// view is asked for another image, its tag changes, and triggerBitmapReadyOnUIThread drops
		// the earlier request's callback. Two requests on the same view within the same
		// millisecond share a seed.
		final long seed = new Date().getTime();
		// Overwrites any existing tag. The view must not use its tag for other data, because the
		// seed is read back as a Long.
		view.setTag(seed);

		// This overload keeps images for two days and thumbnails for a week, which is shorter than
		// the other getImage forms (a week and two weeks).
		CacheTime cTime = CacheTime.TWODAYS;
		if (imgType == IMAGETYPE.THUMBNAIL) {
			cTime = CacheTime.WEEK;
		}

		final CacheTime cacheTime = cTime;

		if (imageURL != null) {

			// The file name derived from the URL is the key for both the disk cache and the memory
			// cache.
			final String fileName = fileProvider.getFileName(imageURL);

			// The memory cache is checked on the caller's thread, so only a miss costs a worker.
			Bitmap b = getBitmapFromMemCache(imageURL, size, imgType.ordinal());
			if (b == null) {

				funnelCachedImages.addWorker(new Worker(new IThreadFunction() {

					@Override
					public Object doWork() {

						// Obtiene el bitmap desde el cache existente
						Bitmap b = imageProvider.getCachedImage(Configuration.getAppContext(), fileName, cacheTime, size,
								imgType.ordinal());
						// A disk hit is delivered at once. A disk miss goes to getImageFromWeb,
						// which downloads in a second worker and delivers the bitmap in colour,
						// because the black-and-white flag is not passed on.
						if (b != null) {
							if (isBlackAndWhite) {
								// The black-and-white bitmap is rebuilt from the memory-cache
								// entry for the same URL, size and type, not from b.
								b = getImageFromMemory(imageURL, size, imgType, isBlackAndWhite);
							}
							triggerBitmapReadyOnUIThread(seed, view, b, iFetcher);

							try {
								// Holds this disk worker for 100 ms after each hit before it
								// returns.
								Thread.sleep(100);
							} catch (Exception ex) {
							}
						} else {

							// Si no se encontro la imagen en el cache entonces
							// se debe obtener de la web...

							getImageFromWeb(view, fileName, imageURL, size, imgType, cacheTime, seed, iFetcher);
						}
						return null;
					}
				}));
			} else {
				if (isBlackAndWhite) {
					b = getImageFromMemory(imageURL, size, imgType, isBlackAndWhite);
				}
				// A memory hit is also delivered through the handler rather than called directly.
				triggerBitmapReadyOnUIThread(seed, view, b, iFetcher);
			}
		}
	}

	/**
	 * Operation to retrieve an image class compatible to android's views with the specified dimensions and type.
	 *
	 * @param view     specifies the view to extend with the image retrieved.
	 * @param imageURL specifies the image url to extend.
	 * @param size     specifies the dimensions required.
	 * @param imgType  specifies the image type required.
	 * @param iFetcher specifies a listener for the event fired.
	 */
	public void getImage(final View view, final String imageURL, final Size size, final IMAGETYPE imgType, final IImageFetcher iFetcher) {

		// Same flow as the black-and-white overload without the conversion; the seed tag guards
		// recycled views in the same way.
		final long seed = new Date().getTime();
		view.setTag(seed);

		// Normal images stay cached for a week and thumbnails for two weeks.
		CacheTime cTime = CacheTime.WEEK;
		if (imgType == IMAGETYPE.THUMBNAIL) {
			cTime = CacheTime.TWOWEEKS;
		}

		final CacheTime cacheTime = cTime;

		if (imageURL != null) {

			final String fileName = fileProvider.getFileName(imageURL);

			Bitmap b = getBitmapFromMemCache(imageURL, size, imgType.ordinal());

			if (b == null) {

				// The disk lookup runs off the caller's thread, and a miss continues in
				// funnelWebImages.
				funnelCachedImages.addWorker(new Worker(new IThreadFunction() {

					@Override
					public Object doWork() {
						// Obtiene el bitmap desde el cache existente
						Bitmap b = imageProvider.getCachedImage(
								Configuration.getAppContext(), fileName,
								cacheTime, size, imgType.ordinal());
						if (b != null) {

							triggerBitmapReadyOnUIThread(seed, view, b, iFetcher);

							try {
								Thread.sleep(100);
							} catch (Exception ex) {
							}

						} else {

							// Si no se encontro la imagen en el cache entonces
							// se debe obtener de la web...
							getImageFromWeb(view, fileName, imageURL, size,
									imgType, cacheTime, seed, iFetcher);

						}

						return null;
					}
				}));

			} else {
				triggerBitmapReadyOnUIThread(seed, view, b, iFetcher);
			}
		}
	}

	/**
	 * Operation to retrieve an image and build a bitmap for processing requirements.
	 *
	 * @param imageURL specifies the image URL to fetch.
	 * @param size     specifies the image dimensions desired.
	 * @param imgType  specifies the image type desired.
	 * @param iFetcher specifies a listener for the event fired.
	 */
	public void getImage(final String imageURL, final Size size, final IMAGETYPE imgType, final IBitmapFetcher iFetcher) {

		// Bitmap-only form for callers without a view. There is no seed check, so every bitmap
		// found is delivered to the fetcher.
		CacheTime cTime = CacheTime.WEEK;
		if (imgType == IMAGETYPE.THUMBNAIL) {
			cTime = CacheTime.TWOWEEKS;
		}

		final CacheTime cacheTime = cTime;

		if (imageURL != null) {

			final String fileName = fileProvider.getFileName(imageURL);

			// The memory cache is checked first, on the caller's thread.
			Bitmap b = getBitmapFromMemCache(imageURL, size, imgType.ordinal());

			if (b == null) {

				funnelCachedImages.addWorker(new Worker(new IThreadFunction() {

					@Override
					public Object doWork() {
						// Obtiene el bitmap desde el cache existente
						Bitmap b = imageProvider.getCachedImage(
								Configuration.getAppContext(), fileName,
								cacheTime, size, imgType.ordinal());
						if (b != null) {

							triggerBitmapReadyOnUIThread(b, iFetcher);

							try {
								Thread.sleep(100);
							} catch (Exception ex) {
							}

						} else {

							// Si no se encontro la imagen en el cache entonces
							// se debe obtener de la web...
							getImageFromWeb(fileName, imageURL, size,
									imgType, cacheTime, iFetcher);

						}

						return null;
					}
				}));

			} else {
				triggerBitmapReadyOnUIThread(b, iFetcher);

			}
		}
	}

	/**
	 * Operation to preload an image into the cache, downloading it when it is not cached yet.
	 *
	 * @param imageURL specifies the image URL to fetch.
	 * @param imgType  specifies the image type desired.
	 */
	public void getImage(final String imageURL, final IMAGETYPE imgType) {

		// Preloads the cache without delivering anything. The memory and disk lookups run on the
		// caller's thread, so the disk read blocks that thread; only the download, when one is
		// needed, runs on funnelWebImages.
		CacheTime cTime = CacheTime.WEEK;
		if (imgType == IMAGETYPE.THUMBNAIL) {
			cTime = CacheTime.TWOWEEKS;
		}

		final CacheTime cacheTime = cTime;

		if (imageURL != null) {

			final String fileName = fileProvider.getFileName(imageURL);

			// A null size looks up the entry stored without a size.
			Bitmap b = getBitmapFromMemCache(imageURL, null, imgType.ordinal());

			if (b == null) {

				b = imageProvider.getCachedImage(
						Configuration.getAppContext(), fileName,
						cacheTime, null, imgType.ordinal());
				// The download is started with a null fetcher, so the bitmap is only written to
				// the cache.
				if (b == null) {
					// Si no se encontro la imagen en el cache entonces
					// se debe obtener de la web...
					getImageFromWeb(fileName, imageURL, null, imgType, cacheTime, null);
				}
			}
		}
	}

	/**
	 * Operation for extracting a bitmap stored into a static cache of memory requested.
	 *
	 * @param imageURL specifies the image url to fetch from memory.
	 * @param size     specifies the image dimension desired.
	 * @param imgType  specifies the image type desired.
	 * @return Retorna un bitmap con la información de la imagen encontrada.
	 */
	public Bitmap getImageFromMemory(final String imageURL, final Size size, final IMAGETYPE imgType) {
		// Returns the memory-cache entry or null; nothing is loaded from disk or the web.
		return getBitmapFromMemCache(imageURL, size, imgType.ordinal());
	}

	/**
	 * Operation for extracting a bitmap stored into a static cache of memory requested.
	 *
	 * @param imageURL specifies an image url to retrieve.
	 * @param size     specifies the image size desired.
	 * @param imgType  specifies the image type desired.
	 * @return returns a bitmap with the requested image.
	 */
	public Bitmap getImageFromMemory(final String imageURL, final Size size, final IMAGETYPE imgType, final boolean isBlackAndWhite) {
		Bitmap b = getImageFromMemory(imageURL, size, imgType);

		// The image cache provider converts the bitmap that the memory cache returned.
		if (isBlackAndWhite) {
			b = imageProvider.convertColorIntoBlackAndWhiteImage(b);
		}

		return b;
	}

	/**
	 * Posts delivery to the application handler. When Configuration has no handler, the bitmap is
	 * dropped and the listener is never called.
	 */
	private void triggerBitmapReadyOnUIThread(final long key, final View view,
											  final Bitmap b, final IImageFetcher iFetcher) {

		if (Configuration.getAppHandler() != null) {

			Configuration.getAppHandler().post(new Runnable() {

				@Override
				public void run() {

					try {

						// A missing or non-Long tag throws here and the exception is swallowed, so
						// the callback is skipped.
						long seed = (Long) view.getTag();
						// Example: a request tagged 1000 finishes after the view was re-tagged
						// 1005 for a newer image. Since 1005 is not 1000, the old bitmap is not
						// shown.
						if (seed == key) {
							if (iFetcher != null) {
								iFetcher.onBitmapReady(view, b);
							}
						}
					} catch (Exception ex) {

					}
				}
			});

		}
	}

	/**
	 * Same posting without a view or seed. The fetcher may be null, as when preloading.
	 */
	private void triggerBitmapReadyOnUIThread(final Bitmap b,
											  final IBitmapFetcher iFetcher) {

		if (Configuration.getAppHandler() != null) {

			Configuration.getAppHandler().post(new Runnable() {

				@Override
				public void run() {

					try {

						if (iFetcher != null) {
							iFetcher.onBitmapReady(b);
						}
					} catch (Exception ex) {

					}
				}
			});

		}
	}

	/**
	 * Downloads the image on funnelWebImages, writes it to the disk cache through writeCachedImage
	 * and delivers the bitmap that call returns. If the download or the write fails, nothing is
	 * delivered, so the listener gets no callback.
	 */
	private void getImageFromWeb(final View view, final String fileName,
								 final String url, final Size size, final IMAGETYPE imgType,
								 final CacheTime cacheTime, final long key,
								 final IImageFetcher iFetcher) {

		funnelWebImages.addWorker(new Worker(new IThreadFunction() {

			@Override
			public Object doWork() {

				String imageURL = url;
				// The image type ordinal selects the cached variant, as in the lookups.
				int sourceType = imgType.ordinal();

				// Descarga la imagen obtenida
				InputStream iStream = null;
				if (webProvider != null) {
					iStream = webProvider.downloadImage(imageURL);
				}

				// A null stream means the download failed, so nothing is written or delivered.
				if (iStream != null) {

					// Escribe el stream recibido en la cache correspondiente
					Bitmap b = imageProvider.writeCachedImage(
							Configuration.getAppContext(), iStream,
							fileName, cacheTime, size, sourceType);

					if (b != null) {

						// Notifica la imagen descargada
						triggerBitmapReadyOnUIThread(key, view, b, iFetcher);
					}

					// Cierra el flujo de datos
					try {
						// The stream is closed after the cache write has consumed it; close errors
						// are ignored.
						iStream.close();
					} catch (Exception ex) {

					}
				}

				return null;
			}
		}));
	}

	/**
	 * Bitmap-only counterpart used by the view-less getImage forms, with the same rule: no
	 * callback when the download or the write fails.
	 */
	private void getImageFromWeb(final String fileName,
								 final String url, final Size size, final IMAGETYPE imgType,
								 final CacheTime cacheTime, final IBitmapFetcher iFetcher) {

		funnelWebImages.addWorker(new Worker(new IThreadFunction() {

			@Override
			public Object doWork() {

				String imageURL = url;
				int sourceType = imgType.ordinal();

				// Descarga la imagen obtenida
				InputStream iStream = null;
				if (webProvider != null) {
					iStream = webProvider.downloadImage(imageURL);
				}

				if (iStream != null) {

					// Escribe el stream recibido en la cache correspondiente
					Bitmap b = imageProvider.writeCachedImage(
							Configuration.getAppContext(), iStream,
							fileName, cacheTime, size, sourceType);

					if (b != null) {

						// Notifica la imagen descargada
						triggerBitmapReadyOnUIThread(b, iFetcher);
					}

					// Cierra el flujo de datos
					try {
						iStream.close();
					} catch (Exception ex) {

					}
				}

				return null;
			}
		}));
	}

	/**
	 * Looks up the memory cache by the URL's file name plus size and source type, the same key
	 * parts the other image methods derive from the URL.
	 */
	private Bitmap getBitmapFromMemCache(String src, Size containerSize, int source) {

		String fileName = fileProvider.getFileName(src);

		return imageProvider.getMemCachedImage(fileName, containerSize, source);
	}

	/**
	 * Maps a transport code to the app code. AUTHERROR, NODATANETWORK and SESSIONEXPIRED keep
	 * their meaning, and every other code, SUCCESS included, becomes ERROR. This is why onWebError
	 * in the command workers never receives SUCCESS.
	 */
	private UBWALLCODE translateWebManagerCode(Result.CODE code) {
		UBWALLCODE sCode = UBWALLCODE.ERROR;

		if (code == Result.CODE.AUTHERROR) {
			sCode = UBWALLCODE.AUTHERROR;
		} else if (code == Result.CODE.NODATANETWORK) {
			sCode = UBWALLCODE.NODATANETWORK;
		} else if (code == Result.CODE.SESSIONEXPIRED) {
			sCode = UBWALLCODE.SESSIONEXPIRED;
		}

		return sCode;
	}

	/**
	 * Preferences
	 * *
	 */
	public void setPreference(PreferenceType pType, Object pVal) {

		// Stores a typed preference through the preference provider; the value is not checked
		// here.
		prefProvider.setPreference(pType, pVal);
	}

	/**
	 * Returns the stored value for a typed preference. Callers cast it to the type they expect,
	 * for example a String for PROFILE.
	 */
	public Object getPreference(PreferenceType pType) {

		return prefProvider.getPreference(pType);
	}

	/**
	 * Free-form string preferences by name, kept apart from the typed PreferenceType entries.
	 */
	public String getPreference(String prefName) {

		return prefProvider.getString(prefName);
	}

	public void setPreference(String prefName, String prefVal) {

		prefProvider.setString(prefName, prefVal);
	}

	/**
	 * Bluetooth Low energy
	 * *
	 */

	/**
	 * Operation for starting a scan for Bluetooth LE devices.
	 *
	 * @param listener   specifies a listener for the scan events.
	 * @param timeScan specifies the scan time.
	 * @return returns the scan start result reported by the provider.
	 */
	public boolean startBLEScan(BLEProvider.IBLEScanner listener, int timeScan) {
		// Starts a scan for the given time with the application context; the listener receives the
		// results through the provider.
		return bleProvider.startScan(Configuration.getAppContext(), listener, timeScan);
	}

	/**
	 * Operation to identify whenever the Bluetooth service is supported.
	 *
	 * @return returns true if the Bluetooth is supported.
	 */
	public boolean isBLESupported() {
		// Asks the provider each time it is called. Every BLE method below checks it before
		// touching a device.
		boolean ret = false;
		ret = bleProvider.isSupported();
		return ret;
	}

	/**
	 * Operation for reading the device information.
	 *
	 * @param device specifies the device to read.
	 * @param listener specifies a listener for the events fired by the operation performed.
	 */
	public void readBLEDeviceInfo(BluetoothDevice device, IBLEDeviceInfoListener listener) {

		// Errors reach the listener synchronously on the caller's thread: 400 with
		// ble_errnotsupported when BLE is unavailable, and 402 with ble_errdeviceconnect when no
		// device is given. Without a listener, these failures pass silently.
		if (isBLESupported()) {
			if (device != null) {
				bleProvider.readDeviceInfo(Configuration.getAppContext(), device, listener);
			} else if (listener != null) {
				listener.onError(402, R.string.ble_errdeviceconnect);
			}
		} else if (listener != null) {
			listener.onError(400, R.string.ble_errnotsupported);
		}
	}

	/**
	 * Operation for reading the IMSI associated to a Bluetooth device.
	 *
	 * @param device   specifies the device to read.
	 * @param listener specifies a listener for the receive operation executed.
	 */
	public void readBLEDeviceIMSI(BluetoothDevice device, IBLEIMSIListener listener) {
		// Applies the same checks and error codes as readBLEDeviceInfo before asking the provider
		// for the IMSI.
		if (isBLESupported()) {
			if (device != null) {
				bleProvider.readDeviceIMSI(Configuration.getAppContext(), device, listener);
			} else if (listener != null) {
				listener.onError(402, R.string.ble_errdeviceconnect);
			}
		} else if (listener != null) {
			listener.onError(400, R.string.ble_errnotsupported);
		}
	}

	/**
	 * Operation for reading the current mode.
	 *
	 * @param device   specifies the device to read.
	 * @param listener specifies a listener for the receive operation execute.
	 */
	public void readBLEDeviceMode(BluetoothDevice device, IBLEModeListener listener) {
		// Same guards as above; the provider's checkDeviceMode reports the mode to the listener.
		if (isBLESupported()) {
			if (device != null) {
				bleProvider.checkDeviceMode(Configuration.getAppContext(), device, listener);
			} else if (listener != null) {
				listener.onError(402, R.string.ble_errdeviceconnect);
			}
		} else if (listener != null) {
			listener.onError(400, R.string.ble_errnotsupported);
		}

	}

	/**
	 * Operation for unlocking a BLE device.
	 *
	 * @param device   specifies the device to unlock.
	 * @param listener specifies a listener that handles the operations events.
	 */
	public void unlockBLEDevice(BluetoothDevice device, IBLEDeviceUnlockListener listener) {
		// Same guards as above before unlocking.
		if (isBLESupported()) {
			if (device != null) {
				bleProvider.unlockDevice(Configuration.getAppContext(), device, listener);
			} else if (listener != null) {
				listener.onError(402, R.string.ble_errdeviceconnect);
			}
		} else if (listener != null) {
			listener.onError(400, R.string.ble_errnotsupported);
		}
	}

	/**
	 * Operación para actualizar el software de un dispositivo remoto vía ble.
	 *
	 * @param macAddress Dirección MAC del dispositivo remoto.
	 * @param fUpdate Instancia con la información del software a actualizar.
	 * @param listener Instancia para monitorear el proceso de actualización del dispositivo.
	 */
	public void updateBLEDevice(String macAddress, FirmwareUpdate fUpdate, IBLEUpgradeListener listener) {
		// Only BLE support is checked. The MAC address and firmware package go to the provider as
		// given.
		if (isBLESupported()) {
			bleProvider.upgradeDevice(Configuration.getAppContext(), macAddress, fUpdate, listener);
		} else {
			if (listener != null) {
				listener.onError(400, R.string.ble_errnotsupported);
			}

		}
	}

	/**
	 * Operación para validar el resultado de un comando de actualización de firmware.
	 *
	 * @param context Contexto asociado a la aplicación.
	 * @param macAddress Dirección MAC del dispositivo de bluetooth.
	 * @param listener Instancia para monitorear el proceso de actualización del dispositivo.
	 */
	public void checkUpdateResult(Context context, String macAddress, IBLEUpgradeResultListener listener) {
		// Uses the caller's context rather than the application context, unlike the other BLE
		// calls.
		if (isBLESupported()) {
			bleProvider.checkUpgradeResult(context, macAddress, listener);
		} else {
			if (listener != null) {
				listener.onError(400, R.string.ble_errnotsupported);
			}

		}
	}

	/**
	 * Fetches the purchase history and returns the output of jsonProvider.parsePayments; the type
	 * of the parsed data is not checked here.
	 */
	public UbWallResult getUserPurchaseHistory()
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			// A profile with no session key after a successful check means a fresh login is
			// needed.
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestUserPurchaseHistory(profile.getUsername(), profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parsePayments(res.getResponse());
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestUserPurchaseHistory(profile2.getUsername(), profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parsePayments(res.getResponse());
							}
							else 
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds the payment page URL for renewing a subscription now; nothing is sent. It needs a
	 * loaded or stored profile with a session key and returns null otherwise. It does not run
	 * checkSession, so the URL carries whatever session key is currently stored.
	 */
	public String getSubscriptionRenewNow(Subscription subscription)
	{
		String url = null;
		
		Profile profile = getMyProfile();
		if (profile != null && profile.getSession() != null && profile.getSession().getKey() != null)
		{
			StringBuffer buffer = new StringBuffer();
			// The base address goes through Configuration.getServerURL. The query then carries the
			// user id, the subscription id, the action flag and the fixed mobile and sandbox
			// flags.
			buffer.append(Configuration.getServerURL("https://payments.example/payment/paypal_ec_redirect.php?userid="));
			buffer.append(profile.getUsername());
			buffer.append("&subscriptionid=");
			buffer.append(subscription.getId());
			buffer.append("&renewsubscription=1&mobile=1");
			buffer.append("&sandbox=1");
			
			// The signature comes from Configuration.hashMac with HmacSHA256 over the username and
			// session key. It changes whenever the session key changes, so a URL built before a
			// re-login carries the old signature.
			String sig = Configuration.hashMac("HmacSHA256", profile.getUsername(), profile.getSession().getKey());
			
			buffer.append("&sig=");
			buffer.append(sig);
			url = buffer.toString();
		}
		
		return url;
	}
	
	/**
	 * Same URL as getSubscriptionRenewNow, with enableautorenew=1 as the action flag.
	 */
	public String getSubscriptionAutoRenew(Subscription subscription)
	{
		String url = null;
		
		Profile profile = getMyProfile();
		if (profile != null && profile.getSession() != null && profile.getSession().getKey() != null)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append(Configuration.getServerURL("https://payments.example/payment/paypal_ec_redirect.php?userid="));
			buffer.append(profile.getUsername());
			buffer.append("&subscriptionid=");
			buffer.append(subscription.getId());
			buffer.append("&enableautorenew=1&mobile=1");
			buffer.append("&sandbox=1");
			
			String sig = Configuration.hashMac("HmacSHA256", profile.getUsername(), profile.getSession().getKey());
			
			buffer.append("&sig=");
			buffer.append(sig);
			url = buffer.toString();
		}
		
		return url;
	}
	
	/**
	 * Same URL as getSubscriptionRenewNow, with disableautorenew=1 as the action flag.
	 */
	public String getSubscriptionNoAutoRenew(Subscription subscription)
	{
		String url = null;
		
		Profile profile = getMyProfile();
		if (profile != null && profile.getSession() != null && profile.getSession().getKey() != null)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append(Configuration.getServerURL("https://payments.example/payment/paypal_ec_redirect.php?userid="));
			buffer.append(profile.getUsername());
			buffer.append("&subscriptionid=");
			buffer.append(subscription.getId());
			buffer.append("&disableautorenew=1&mobile=1");
			buffer.append("&sandbox=1");
			
			String sig = Configuration.hashMac("HmacSHA256", profile.getUsername(), profile.getSession().getKey());
			
			buffer.append("&sig=");
			buffer.append(sig);
			url = buffer.toString();
		}
		
		return url;
	}
	
	/**
	 * Registers a device by serial number with up to four phone numbers and four email addresses.
	 * Success requires the parsed data to be a NewDeviceInfo; anything else becomes ERROR.
	 */
	public UbWallResult addManualUbWallDevice(String serial, String deviceName, String mobile1, String mobile2, String mobile3, String mobile4, String email1, String email2, String email3, String email4)
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestManualAddUbWallDevice(profile.getUsername(), serial, deviceName, mobile1, mobile2, mobile3, mobile4, email1, email2, email3, email4, profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parseAddUbWallDeviceResult(res.getResponse());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						// A successful parse without NewDeviceInfo data is treated as a failure,
						// so callers can cast getData() whenever the code is SUCCESS.
						if (!(result.getData() != null && result.getData() instanceof NewDeviceInfo))
						{
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestManualAddUbWallDevice(profile2.getUsername(), serial, deviceName, mobile1, mobile2, mobile3, mobile4, email1, email2, email3, email4, profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parseAddUbWallDeviceResult(res.getResponse());
								
								if (result.getCode() == UBWALLCODE.SUCCESS)
								{
									if (!(result.getData() != null && result.getData() instanceof NewDeviceInfo))
									{
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}
							else 
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Registers a device read over BLE, identified by IMSI, firmware version and product id. It
	 * takes the same contact fields and applies the same NewDeviceInfo check as
	 * addManualUbWallDevice.
	 */
	public UbWallResult addBLEUbWallDevice(String imsi, String firmwareVersion, String productID, String deviceName, String mobile1, String mobile2, String mobile3, String mobile4, String email1, String email2, String email3, String email4)
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestBLEAddUbWallDevice(profile.getUsername(), imsi, firmwareVersion, productID, deviceName, mobile1, mobile2, mobile3, mobile4, email1, email2, email3, email4, profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parseAddUbWallDeviceResult(res.getResponse());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						if (!(result.getData() != null && result.getData() instanceof NewDeviceInfo))
						{
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestBLEAddUbWallDevice(profile2.getUsername(), imsi, firmwareVersion, productID, deviceName, mobile1, mobile2, mobile3, mobile4, email1, email2, email3, email4, profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parseAddUbWallDeviceResult(res.getResponse());
								
								if (result.getCode() == UBWALLCODE.SUCCESS)
								{
									if (!(result.getData() != null && result.getData() instanceof NewDeviceInfo))
									{
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}
							else 
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else 
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Updates a device's name and contacts by serial number; the web call takes the serial before
	 * the username. Success requires Integer data from parseUpdateResult.
	 */
	public UbWallResult updateUbWallDevice(String serial, String deviceName, String mobile1, String mobile2, String mobile3, String mobile4, String email1, String email2, String email3, String email4)
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestUpdateUbWallDevice(serial, profile.getUsername(), deviceName, mobile1, mobile2, mobile3, mobile4, email1, email2, email3, email4, profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parseUpdateResult(res.getResponse());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						if (!(result.getData() != null && result.getData() instanceof Integer))
						{
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestUpdateUbWallDevice(serial, profile2.getUsername(), deviceName, mobile1, mobile2, mobile3, mobile4, email1, email2, email3, email4, profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parseUpdateResult(res.getResponse());
								
								if (result.getCode() == UBWALLCODE.SUCCESS)
								{
									if (!(result.getData() != null && result.getData() instanceof Integer))
									{
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}
							else
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else 
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Saves notification and unit preferences on the server and, once the server confirms with
	 * Integer data, copies them into the in-memory profile. For the notification arguments, -1
	 * means "leave unchanged" locally. Every value, including -1, is sent as given.
	 */
	public UbWallResult updateUserPreferences(String timezone, int speedunit, int sendmail, int smsNotifications, int pushNotifications)
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestUpdatePreference(profile.getUsername(), timezone, speedunit, sendmail, smsNotifications, pushNotifications, profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parseUpdateResult(res.getResponse());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						// The local profile is changed only after a confirmed update, and it is
						// not written to preferences here. The change persists only when a later
						// saveProfile stores the profile.
						if (result.getData() != null && result.getData() instanceof Integer)
						{
							this.profile.setTimezone(timezone);
							this.profile.setSpeedUnit(speedunit);
							// Example: sendmail 1, smsNotifications -1 and pushNotifications 0 set
							// email to 1 and push to 0 and leave SMS as it was. Timezone and speed
							// unit are always copied.
							if (sendmail != -1)
							{
								this.profile.setSendEmailNotifications(sendmail);
							}
							if (pushNotifications != -1)
							{
								this.profile.setSendPushNotifications(pushNotifications);
							}
							if (smsNotifications != -1)
							{
								this.profile.setSendSMSNotifications(smsNotifications);
							}
						}
						else
						{
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestUpdatePreference(profile2.getUsername(), timezone, speedunit, sendmail, smsNotifications, pushNotifications, profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parseUpdateResult(res.getResponse());
								
								if (result.getCode() == UBWALLCODE.SUCCESS)
								{
									if (result.getData() != null && result.getData() instanceof Integer)
									{
										this.profile.setTimezone(timezone);
										this.profile.setSpeedUnit(speedunit);
										if (sendmail != -1)
										{
											this.profile.setSendEmailNotifications(sendmail);
										}
										if (pushNotifications != -1)
										{
											this.profile.setSendPushNotifications(pushNotifications);
										}
										if (smsNotifications != -1)
										{
											this.profile.setSendSMSNotifications(smsNotifications);
										}
									}
									else
									{
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}
							else
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else 
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Fetches a report for the given type, time range and device list string, and returns the
	 * output of jsonProvider.parseReportHistoryForDevices unchecked.
	 */
	public UbWallResult getReportHitsoryForDevices(String reportTypeID, long startDate, long enddate, String deviceList)
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestReportHistoryForDevices(profile.getUsername(), reportTypeID, startDate, enddate, deviceList, profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parseReportHistoryForDevices(res.getResponse());
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestReportHistoryForDevices(profile2.getUsername(), reportTypeID, startDate, enddate, deviceList, profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parseReportHistoryForDevices(res.getResponse());
							}
							else
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else 
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}
	
	/**
	 * Creates a fence for a device from the given name, enabled flag, priority, type and JSON
	 * structure. Success requires Long data from parseCreateFenceResult; any other data turns the
	 * result into ERROR.
	 */
	public UbWallResult createDeviceFence(long deviceID, String fenceName, boolean enabled, int priority, int type, JSONObject structure)
	{
		UbWallResult result = new UbWallResult(checkSession());
		
		if (result.getCode() == UBWALLCODE.SUCCESS)
		{
			Profile profile = getCurrentProfile();
			if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null)
			{
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
			else
			{
				Result res = webProvider.requestCreateDeviceFence(deviceID, profile.getUsername(), fenceName, enabled, priority, type, structure, profile.getSession().getKey());
				if (res.getCode() == CODE.SUCCESS)
				{
					result = jsonProvider.parseCreateFenceResult(res.getResponse());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						if (!(result.getData() != null && result.getData() instanceof Long))
						{
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}
				else if (res.getCode() == CODE.SESSIONEXPIRED)
				{
					resetSession();
					
					result = new UbWallResult(checkSession());
					
					if (result.getCode() == UBWALLCODE.SUCCESS)
					{
						Profile profile2 = getCurrentProfile();
						if (profile2 == null || profile2.getSession() == null || profile2.getSession().getKey() == null)
						{
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
						else
						{
							res = webProvider.requestCreateDeviceFence(deviceID, profile2.getUsername(), fenceName, enabled, priority, type, structure, profile2.getSession().getKey());
							
							if (res.getCode() == CODE.SUCCESS)
							{
								result = jsonProvider.parseCreateFenceResult(res.getResponse());
								
								if (result.getCode() == UBWALLCODE.SUCCESS)
								{
									if (!(result.getData() != null && result.getData() instanceof Long))
									{
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}
							else
							{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}
					}
				}
				else 
				{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}
		}
		return result;
	}

	// Device fence
	public UbWallResult updateDeviceFence(long deviceID, final long fenceID, final String fenceName, boolean enabled, int priority,
			int type, final JSONObject structure){
		// Updates an existing fence, passing the structure object to the web provider as is.
		// Success requires Integer data from parseUpdateResult.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				//Using the current profile to access information
				Result res = webProvider.requestUpdateDeviceFence(deviceID,fenceID, profile.getUsername(),fenceName, enabled, priority, type, structure, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseUpdateResult(res.getResponse());
					//Checking if response result is fine
					if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
						if( result.getData() == null || !(result.getData() instanceof Integer) ){
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestUpdateDeviceFence(deviceID,fenceID, profile1.getUsername(),fenceName, enabled, priority, type, structure, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseUpdateResult(res.getResponse());
								//Checking if response result is fine
								if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
									if( result.getData() == null || !(result.getData() instanceof Integer) ){
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
	
	public UbWallResult deleteDeviceFence(long deviceID, final long fenceID){
		// Deletes a fence, with the same Integer check on the parsed result.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestDeleteDeviceFence(deviceID,fenceID, profile.getUsername(), profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseUpdateResult(res.getResponse());
					//Checking if response result is fine
					if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
						if( result.getData() == null || !(result.getData() instanceof Integer) ){
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestDeleteDeviceFence(deviceID,fenceID, profile1.getUsername(),profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseUpdateResult(res.getResponse());
								//Checking if response result is fine
								if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
									if( result.getData() == null || !(result.getData() instanceof Integer) ){
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
		
	// Get a specific device info based on device id and device class
	public UbWallResult getSingleUbWallDeviceForUser(long deviceID, int deviceClass){
		// Fetches one device by id and class; the class number is also passed to
		// parseSingleUbWallDeviceForUser.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestSingleUbWallDeviceForUser(profile.getUsername(), deviceID, deviceClass, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseSingleUbWallDeviceForUser(res.getResponse(), deviceClass);
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestSingleUbWallDeviceForUser(profile1.getUsername(), deviceID, deviceClass, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseSingleUbWallDeviceForUser(res.getResponse(), deviceClass);
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
		
	public UbWallResult lookupUsers(String searchString, int pageNumber, int rowsPerPage, boolean orderByFirstname){
		// Searches users page by page. The page number, page size and ordering are passed straight
		// to the web provider.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestLookupUsers(profile.getUsername(), searchString, pageNumber, rowsPerPage, orderByFirstname, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseLookupUsers(res.getResponse());
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestLookupUsers(profile1.getUsername(), searchString, pageNumber, rowsPerPage, orderByFirstname, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseLookupUsers(res.getResponse());
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
	
	public UbWallResult lookupUsers(String searchString, int pageNumber){
		// Short form of lookupUsers that always sends 0 as rows per page and false for ordering by
		// first name.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestLookupUsers(profile.getUsername(), searchString, pageNumber, 0, false, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseLookupUsers(res.getResponse());
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestLookupUsers(profile1.getUsername(), searchString, pageNumber, 0, false, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseLookupUsers(res.getResponse());
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
	
	// Get personal registered user notifications
	public UbWallResult getMyNotifications(){
		// Fetches the user's notifications and returns the output of parseNotifications.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestUserNotifications(profile.getUsername(), profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseNotifications(res.getResponse());
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestUserNotifications(profile1.getUsername(), profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseNotifications(res.getResponse());
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}

	// Device sharing
	public UbWallResult shareUbWallDevice(long deviceID, int deviceClass, ArrayList<Long> subscribers){
		// Shares a device with the listed subscriber ids; success requires Integer data.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestShareUbWallDevice(profile.getUsername(), deviceID, deviceClass, subscribers, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseShareUbWallDeviceResult(res.getResponse());
					//Checking if response result is fine
					if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
						if( result.getData() == null || !(result.getData() instanceof Integer) ){
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestShareUbWallDevice(profile1.getUsername(), deviceID, deviceClass, subscribers, profile1.getSession().getKey());	
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseShareUbWallDeviceResult(res.getResponse());
								//Checking if response result is fine
								if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
									if( result.getData() == null || !(result.getData() instanceof Integer) ){
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
	
	public UbWallResult unShareUbWallDevice(long deviceID, int deviceClass, long subscriberID){
		// Removes one subscriber from a shared device; success requires Integer data.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestUnShareUbWallDevice(profile.getUsername(), deviceID, deviceClass, subscriberID, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseUnShareUbWallDeviceResult(res.getResponse());
					//Checking if response result is fine
					if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
						if( result.getData() == null || !(result.getData() instanceof Integer) ){
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestUnShareUbWallDevice(profile1.getUsername(), deviceID, deviceClass, subscriberID, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseUnShareUbWallDeviceResult(res.getResponse());
								//Checking if response result is fine
								if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
									if( result.getData() == null || !(result.getData() instanceof Integer) ){
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
	
	// Delete a ubwall device
	public UbWallResult deleteUbWallDevice(long deviceID, int deviceClass){
		// Deletes a device; success requires Integer data from parseDeleteUbWallDeviceResult.
		UbWallResult result = new UbWallResult(checkSession());
		//Checking if user is login properly
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestDeleteUbWallDevice(profile.getUsername(), deviceID, deviceClass, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseDeleteUbWallDeviceResult(res.getResponse());
					//Checking if response result is fine
					if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
						if( result.getData() == null || !(result.getData() instanceof Integer) ){
							result.setCode(UBWALLCODE.ERROR);
						}
					}
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestDeleteUbWallDevice(profile1.getUsername(), deviceID, deviceClass, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){								
								result = jsonProvider.parseDeleteUbWallDeviceResult(res.getResponse());
								//Checking if response result is fine
								if( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ){
									if( result.getData() == null || !(result.getData() instanceof Integer) ){
										result.setCode(UBWALLCODE.ERROR);
									}
								}
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}
	
	/**
	 * Fetches the tracked locations of one device from a timestamp in seconds; the parser also
	 * receives the device. getHistoTrackForDevice expects the data to be a list of Trip objects.
	 */
	private UbWallResult getDeviceHistoTrack(Device device, long timestamp){
		//Acquiring a valid session
		UbWallResult result = new UbWallResult(checkSession());
		if( result.getCode() == UBWALLCODE.SUCCESS ){
			//Load current profile and check if is null, if not, load the session object
			Profile profile = getCurrentProfile();
			//Using the current profile to access information
			if( profile != null && profile.getSession() != null && profile.getSession().getKey() != null){
				Result res = webProvider.requestHistoTrackForDevice(profile.getUsername(), device.getId(), timestamp, profile.getSession().getKey());
				if( res.getCode() == Result.CODE.SUCCESS ){
					result = jsonProvider.parseHistoTrackLocations(device, res.getResponse());
				}else if( res.getCode() == Result.CODE.SESSIONEXPIRED){
					//Here the session expired, have to try again once more after make 
					//sure we got new session
					resetSession();
					//Checking valid session before
					result = new UbWallResult(checkSession());
					//we got valid session, so call again
					if( result.getCode() == UBWALLCODE.SUCCESS ){
						//Load current profile and check if is null, if not, load the session object
						Profile profile1 = getCurrentProfile();
						//Using the current profile to access information
						if( profile1 != null && profile1.getSession() != null && profile1.getSession().getKey() != null){
							res = webProvider.requestHistoTrackForDevice(profile1.getUsername(), device.getId(), timestamp, profile1.getSession().getKey());
							if( res.getCode() == Result.CODE.SUCCESS ){
								result = jsonProvider.parseHistoTrackLocations(device, res.getResponse());
							}else{
								result.setCode(translateWebManagerCode(res.getCode()));
							}
						}else{
							//No valid profile or session, the user has to authenticate
							triggerAuthenticator();
							result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}else{
					result.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{
				//No valid profile or session, the user has to authenticate
				triggerAuthenticator();
				result.setCode(UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return result;
	}

	/**
	 * Heatmap counterpart of getDeviceHistoTrack; getHeatmapForDevice also expects a list in the
	 * data.
	 */
	private UbWallResult getDeviceHeatmap(Device device, long requestTs){
		UbWallResult ubRes = new UbWallResult(checkSession());
		if(ubRes.getCode()==UBWALLCODE.SUCCESS){
			Profile p = getCurrentProfile();
			if((p!=null) && (p.getSession()!=null) && (p.getSession().getKey()!=null)){
				Result res = webProvider.requestHeatmapForDevice(p.getUsername(), device.getId(), requestTs, p.getSession().getKey());
				if(res.getCode() == CODE.SUCCESS)
					ubRes = jsonProvider.parseHeatmapLocations(device, res.getResponse());
				else if(res.getCode() == CODE.SESSIONEXPIRED){
					resetSession();
					ubRes = new UbWallResult(checkSession());
					if(ubRes.getCode()==UBWALLCODE.SUCCESS){
						p = getCurrentProfile();
						if((p!=null) && (p.getSession() != null) && (p.getSession().getKey()!=null)){
							res = webProvider.requestHeatmapForDevice(p.getUsername(), device.getId(), requestTs, p.getSession().getKey());
							if(res.getCode()==CODE.SUCCESS)
								ubRes = jsonProvider.parseHeatmapLocations(device, res.getResponse());
							else
								ubRes.setCode(translateWebManagerCode(res.getCode()));
						}else{
							triggerAuthenticator();
							ubRes.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}
					}
				}
				else{
					ubRes.setCode(translateWebManagerCode(res.getCode()));
				}
			}else{ //need to trigger new session
				triggerAuthenticator();
				ubRes.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
			}
		}
		return ubRes;
	}

	/**
	 * Sends an email invitation for a device name and returns the output of parseResult.
	 */
	public UbWallResult sendInvite(String email, String deviceName){
		UbWallResult ubRes = new UbWallResult(checkSession());
		if(ubRes.getCode()==UBWALLCODE.SUCCESS){
			Profile p = getCurrentProfile();
			if((p!=null) && (p.getSession()!=null) && (p.getSession().getKey()!=null)){
				Result res = webProvider.requestInvite(p.getUsername(), email, deviceName, p.getSession().getKey());
				if(res.getCode() == CODE.SUCCESS){
					ubRes = jsonProvider.parseResult(res.getResponse());
					if(ubRes.getCode()==UBWALLCODE.SUCCESS){

					}
				}
				else if(res.getCode() == CODE.SESSIONEXPIRED){
					//try to do this operation once more before continuing
					resetSession();
					ubRes = new UbWallResult(checkSession());
					if(ubRes.getCode()==UBWALLCODE.SUCCESS){
						p = getCurrentProfile();
						if((p!=null) && (p.getSession() != null) && (p.getSession().getKey()!=null)){
							res = webProvider.requestInvite(p.getUsername(), email, deviceName, p.getSession().getKey());
							if(res.getCode()==CODE.SUCCESS){
								ubRes = jsonProvider.parseResult(res.getResponse());
								if(ubRes.getCode()==UBWALLCODE.SUCCESS){

								}
							}else
								ubRes.setCode(translateWebManagerCode(res.getCode()));
						}else{
							triggerAuthenticator();
							ubRes.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}

					}
				}else
					ubRes.setCode(translateWebManagerCode(res.getCode()));

			}else{
				triggerAuthenticator();
				ubRes.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
			}

		}
		return ubRes;

	}

	/**
	 * Fetches a full day of locations starting at the device's last-seen timestamp, parsed by
	 * parseAllTripsLocations.
	 */
	private UbWallResult getAllTrips(Device device) {
		UbWallResult ubRes = new UbWallResult(checkSession());
		if (ubRes.getCode() == UBWALLCODE.SUCCESS) {
			Profile p = getCurrentProfile();
			if ((p != null) && (p.getSession() != null)
					&& (p.getSession().getKey() != null)) {
				Result res = webProvider.requestFullDayLocationsforDevice(
						p.getUsername(), device.getId(), device
						.getLastSeenTimestamp(), p.getSession()
						.getKey());
				if (res.getCode() == CODE.SUCCESS) {
					ubRes = jsonProvider.parseAllTripsLocations(res.getResponse());
				} else if (res.getCode() == CODE.SESSIONEXPIRED) {
					// try to do this operation once more before
					// continuing
					resetSession();
					ubRes = new UbWallResult(checkSession());
					if (ubRes.getCode() == UBWALLCODE.SUCCESS) {
						p = getCurrentProfile();
						if ((p != null) && (p.getSession() != null)
								&& (p.getSession().getKey() != null)) {
							res = webProvider.requestFullDayLocationsforDevice(
									p.getUsername(), device.getId(), device
									.getLastSeenTimestamp(), p.getSession()
									.getKey());
							if (res.getCode() == CODE.SUCCESS) {
								ubRes = jsonProvider.parseAllTripsLocations(res.getResponse());
							} else
								ubRes.setCode(translateWebManagerCode(res
										.getCode()));
						} else {
							triggerAuthenticator();
							ubRes.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}

					}
				} else
					ubRes.setCode(translateWebManagerCode(res.getCode()));

			} else {
				triggerAuthenticator();
				ubRes.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
			}

		}
		return ubRes;

	}

	/**
	 * Same request, with an explicit device id and timestamp instead of a Device.
	 */
	private UbWallResult getAllTrips(long deviceID, long timestamp) {
		UbWallResult ubRes = new UbWallResult(checkSession());
		if (ubRes.getCode() == UBWALLCODE.SUCCESS) {
			Profile p = getCurrentProfile();
			if ((p != null) && (p.getSession() != null)
					&& (p.getSession().getKey() != null)) {
				Result res = webProvider.requestFullDayLocationsforDevice(
						p.getUsername(), deviceID, timestamp, p.getSession()
						.getKey());
				if (res.getCode() == CODE.SUCCESS) {
					ubRes = jsonProvider.parseAllTripsLocations(res.getResponse());
				} else if (res.getCode() == CODE.SESSIONEXPIRED) {
					// try to do this operation once more before
					// continuing
					resetSession();
					ubRes = new UbWallResult(checkSession());
					if (ubRes.getCode() == UBWALLCODE.SUCCESS) {
						p = getCurrentProfile();
						if ((p != null) && (p.getSession() != null)
								&& (p.getSession().getKey() != null)) {
							res = webProvider.requestFullDayLocationsforDevice(
									p.getUsername(), deviceID, timestamp, p
									.getSession().getKey());
							if (res.getCode() == CODE.SUCCESS) {
								ubRes = jsonProvider.parseAllTripsLocations(res.getResponse());
							} else
								ubRes.setCode(translateWebManagerCode(res
										.getCode()));
						} else {
							triggerAuthenticator();
							ubRes.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}

					}
				} else
					ubRes.setCode(translateWebManagerCode(res.getCode()));

			} else {
				triggerAuthenticator();
				ubRes.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
			}

		}
		return ubRes;

	}

	/**
	 * Fills one trip with a driving route and its distances. Directions are requested from the
	 * first location to the last, with at most the eight latest intermediate points as waypoints,
	 * and the route points, locations and distance strings are stored on the trip. An empty trip
	 * gets an empty track and null distances. A failed directions lookup returns ERROR and leaves
	 * the trip unchanged.
	 */
	public UbWallResult getTripTrack(Trip trip){
		UbWallResult ubRes = new UbWallResult(UBWALLCODE.ERROR);
		// getLocations() must not be null, since size() is called on it.
		ArrayList<Location> locations = trip.getLocations();
		//get the directions
		GMapV2GetRouteDirection v2GetRouteDirection = new GMapV2GetRouteDirection();
		// at most the last 8 intermediate locations are used as waypoints
		ArrayList<LatLng> wayPoints = new ArrayList<LatLng>();
		int i = 1;
		// Example: 12 locations give size-1 = 11, which exceeds 8, so i starts at 3 and indices 3
		// to 10 become waypoints, with origin index 0 and destination index 11. With 5 locations,
		// indices 1 to 3 are used.
		if((locations.size()-1) > 8)
			i = (locations.size()-1) - 8;
		for(; i<(locations.size()-1); i++) {
			LatLng latLng =new LatLng(locations.get(i).getLat(), 
					locations.get(i).getLon());
			wayPoints.add(latLng);
		}
		// A single location gives no waypoints, and the same point serves as origin and
		// destination.
		if(locations.size()>0){
			Document document = v2GetRouteDirection.getDocument( 
					new LatLng(locations.get(0).getLat(),
							locations.get(0).getLon()) , 
							new LatLng(locations.get(locations.size()-1).getLat(), 
									locations.get(locations.size()-1).getLon()), wayPoints,"driving");
			if(document!=null){
				ArrayList<LatLng> directionPoint = v2GetRouteDirection.getDirection(document);
				HistoTrack hTrack = new HistoTrack();
				hTrack.setDirectionPoints(directionPoint);
				hTrack.setLocations(locations);
				trip.setTrack(hTrack);
				// The unit labels fall back to "Km" and "Miles" when the string resources cannot
				// be read.
				String distanceStringInKm = "Km";
				try{
					distanceStringInKm = Configuration.getAppContext().getString(R.string.unit_km);
				}catch(Exception e){}
				String distanceInKm = v2GetRouteDirection.getDistanceValue(document, distanceStringInKm);
				trip.setDistanceKm(distanceInKm);
				String distanceStringInMiles = "Miles";
				try{
					distanceStringInMiles = Configuration.getAppContext().getString(R.string.unit_miles);
				}catch(Exception e){}
				String distanceInMiles = v2GetRouteDirection.getDistanceValueMiles(document, distanceStringInMiles);
				trip.setDistanceMiles(distanceInMiles);
				ubRes.setCode(UBWALLCODE.SUCCESS);
				ubRes.setData(trip);
			}
			else{
				// Without a route document, the data stays null and the trip keeps whatever track
				// it had.
				ubRes.setCode(UBWALLCODE.ERROR);
			}

		}else{
			HistoTrack hTrack = new HistoTrack();
			hTrack.setDirectionPoints(new ArrayList<LatLng>());
			hTrack.setLocations(locations);
			trip.setTrack(hTrack);
			trip.setDistanceKm(null);
			trip.setDistanceMiles(null);
			ubRes.setCode(UBWALLCODE.SUCCESS);
			ubRes.setData(trip);
		}
		return ubRes;
	}

	/**
	 * Loads a day's trips for a device and adds the route and distances to one of them. With a
	 * null device, the first selected UbTrack device from a fresh device list is used. The result
	 * data ends up as the trip list, as the device itself when the day has no trips, or as nothing
	 * beyond the failure code. The trip index is clamped to the last trip.
	 */
	public UbWallResult getHistoTrackForDevice(Device device, long timestamp, int tripIndex ){
		// Starts as SUCCESS so that a device supplied by the caller skips the list lookup.
		UbWallResult ubRes = new UbWallResult(UBWALLCODE.SUCCESS);
		Device actualDevice = null;
		if(device != null)
			ubRes.setData((Device)device);
		else{
			// Only UbTrack devices are searched, and only the first one whose isSelected() is true
			// counts.
			ubRes = getUbWallDevicesForUser();
			if((ubRes.getCode()==UBWALLCODE.SUCCESS) && (ubRes.getData()!=null) && (ubRes.getData() instanceof DevicesForUser) ){
				DevicesForUser devsForUser = ((DevicesForUser) ubRes.getData());
				ArrayList<Device> devices = devsForUser.ubTrackDevices;
				for(Device dev : devices)
					if(dev.isSelected()){
						actualDevice = dev;
						ubRes.setData(actualDevice);
						break;
					}
			}
		}
		if(ubRes.getCode()==UBWALLCODE.SUCCESS){
			// If no device was selected, the data is still the DevicesForUser list, which fails
			// this check and returns NOSELECTEDDEVICE. A failed list fetch skips this block and
			// returns its own code.
			if((ubRes.getData()!=null) && ubRes.getData() instanceof Device)
				actualDevice = (Device)ubRes.getData();
			else{
				ubRes.setCode(UBWALLCODE.NOSELECTEDDEVICE);
				return ubRes;
			}
			// A timestamp of 0 requests the day of the device's last report.
			if(timestamp==0){
				// start of the day of the last seen timestamp
				long timeStamp = actualDevice.getLastSeenTimestamp();
				// The last-seen value is in seconds. It is converted to milliseconds, truncated to
				// local midnight and turned back into seconds; in a UTC time zone, for example,
				// 90000 (day two, 01:00) becomes 86400.
				Date date=new Date((long)timeStamp*1000);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND,0);
				calendar.set(Calendar.MILLISECOND,0);                             
				long dateTimeStamp = calendar.getTimeInMillis()/1000;
				ubRes = getDeviceHistoTrack(actualDevice, dateTimeStamp);
			}
			else
				ubRes = getDeviceHistoTrack(actualDevice, timestamp);
			if(ubRes.getCode()==UBWALLCODE.SUCCESS){
				if((ubRes.getData()!=null) && (ubRes.getData() instanceof ArrayList<?>)){
					ArrayList<Trip> trips = (ArrayList<Trip>) ubRes.getData();
					//fetch directions and distances for actual trip
					if(trips.size()>0){
						ubRes.setData(trips);
						int lastTripIndex = trips.size()-1;
						// Example: with 3 trips, index -1 or 7 becomes 2, the last trip, while
						// index 1 stays 1.
						if((tripIndex<0) || (tripIndex>lastTripIndex))
							tripIndex = lastTripIndex;
						Trip lastTrip = trips.get(tripIndex);
						ArrayList<Location> locations = lastTrip.getLocations();
						//get the directions
						GMapV2GetRouteDirection v2GetRouteDirection = new GMapV2GetRouteDirection();
						ArrayList<LatLng> wayPoints = new ArrayList<LatLng>();
						int i = 1;
						// Uses the same eight-waypoint window as getTripTrack.
						if((locations.size()-1) > 8)
							i = (locations.size()-1) - 8;
						for(; i<(locations.size()-1); i++) {
							LatLng latLng =new LatLng(locations.get(i).getLat(), 
									locations.get(i).getLon());
							wayPoints.add(latLng);
						}
						if(locations.size()>0){
							Document document = v2GetRouteDirection.getDocument( 
									new LatLng(locations.get(0).getLat(),
											locations.get(0).getLon()) , 
											new LatLng(locations.get(locations.size()-1).getLat(), 
													locations.get(locations.size()-1).getLon()), wayPoints,"driving");
							if(document!=null){
								ArrayList<LatLng> directionPoint = v2GetRouteDirection.getDirection(document);
								HistoTrack hTrack = new HistoTrack();
								// Unlike getTripTrack, the track also records the device it
								// belongs to.
								hTrack.setDevice(actualDevice);
								hTrack.setDirectionPoints(directionPoint);
								hTrack.setLocations(locations);
								lastTrip.setTrack(hTrack);
								String distanceStringInKm = "Km";
								try{
									distanceStringInKm = Configuration.getAppContext().getString(R.string.unit_km);
								}catch(Exception e){}
								String distanceInKm = v2GetRouteDirection.getDistanceValue(document, distanceStringInKm);
								lastTrip.setDistanceKm(distanceInKm);
								String distanceStringInMiles = "Miles";
								try{
									distanceStringInMiles = Configuration.getAppContext().getString(R.string.unit_miles);
								}catch(Exception e){}
								String distanceInMiles = v2GetRouteDirection.getDistanceValueMiles(document, distanceStringInMiles);
								lastTrip.setDistanceMiles(distanceInMiles);
							}
							else{
								// With no route, the code becomes ERROR while the data remains the
								// trip list.
								ubRes.setCode(UBWALLCODE.ERROR);
							}

						}else{
							HistoTrack hTrack = new HistoTrack();
							hTrack.setDevice(actualDevice);
							hTrack.setDirectionPoints(new ArrayList<LatLng>());
							hTrack.setLocations(locations);
							lastTrip.setTrack(hTrack);
							lastTrip.setDistanceKm(null);
							lastTrip.setDistanceMiles(null);
						}

					}else{
						// With no trips that day, the result is SUCCESS with the device itself as
						// data, which callers can tell apart from a list.
						ubRes.setData(actualDevice);
					}
				}else
					ubRes.setCode(UBWALLCODE.ERROR);
			}
		}
		return ubRes;
	}

	public UbWallResult getHistoTrackForDevice(Device device, int tripIndex) {
		// Passes timestamp 0, which selects the day of the device's last report.
		UbWallResult ubRes = getHistoTrackForDevice(device, 0, tripIndex);

		return ubRes;
	}

	/**
	 * Uses the same device selection and day rounding as getHistoTrackForDevice but returns the
	 * heatmap trips without computing routes.
	 */
	public UbWallResult getHeatmapForDevice(Device device, long timestamp){
		UbWallResult ubRes = new UbWallResult(UBWALLCODE.SUCCESS);
		Device actualDevice = null;
		if(device != null)
			ubRes.setData((Device)device);
		else{
			ubRes = getUbWallDevicesForUser();
			if((ubRes.getCode()==UBWALLCODE.SUCCESS) && (ubRes.getData()!=null) && (ubRes.getData() instanceof DevicesForUser) ){
				DevicesForUser devsForUser = ((DevicesForUser) ubRes.getData());
				ArrayList<Device> devices = devsForUser.ubTrackDevices;
				for(Device dev : devices)
					if(dev.isSelected()){
						actualDevice = dev;
						ubRes.setData(actualDevice);
						break;
					}
			}
		}
		if(ubRes.getCode()==UBWALLCODE.SUCCESS){
			if((ubRes.getData()!=null) && ubRes.getData() instanceof Device)
				actualDevice = (Device)ubRes.getData();
			else{
				ubRes.setCode(UBWALLCODE.NOSELECTEDDEVICE);
				return ubRes;
			}
			if(timestamp==0){
				// start of the day of the last seen timestamp
				long timeStamp = actualDevice.getLastSeenTimestamp();
				Date date=new Date((long)timeStamp*1000);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND,0);
				calendar.set(Calendar.MILLISECOND,0);                             
				long dateTimeStamp = calendar.getTimeInMillis()/1000;
				ubRes = getDeviceHeatmap(actualDevice, dateTimeStamp);
			}
			else
				ubRes = getDeviceHeatmap(actualDevice, timestamp);
			if(ubRes.getCode()==UBWALLCODE.SUCCESS){
				if((ubRes.getData()!=null) && (ubRes.getData() instanceof ArrayList<?>)){
					ArrayList<Trip> trips = (ArrayList<Trip>) ubRes.getData();
					// An empty heatmap replaces the list with the device as data, as in
					// getHistoTrackForDevice.
					if(trips.size()>0){
						ubRes.setData(trips);
					}else{
						ubRes.setData(actualDevice);
					}
				}else
					ubRes.setCode(UBWALLCODE.ERROR);
			}
		}

		return ubRes;
	}

	/**
	 * Heatmap for the day of the device's last report.
	 */
	public UbWallResult getHeatmapForDevice(Device device){
		UbWallResult ubRes = getHeatmapForDevice(device, 0);

		return ubRes;
	}

	/**
	 * Marks the given device ids as selected for a device type on the server; success requires
	 * Integer data.
	 */
	public UbWallResult selectUbWallDevices(ArrayList<Long> devIds, int deviceTypeId){
		UbWallResult ubRes = new UbWallResult(checkSession());
		if(ubRes.getCode()==UBWALLCODE.SUCCESS){
			Profile p = getCurrentProfile();
			if((p!=null) && (p.getSession()!=null) && (p.getSession().getKey()!=null)){
				Result res = webProvider.requestSelectUbWallDevices(p.getUsername(), devIds, deviceTypeId, p.getSession().getKey());
				if(res.getCode() == CODE.SUCCESS){
					ubRes = jsonProvider.parseSelectUbWallDevicesResult(res.getResponse());
					if(ubRes.getCode()==UBWALLCODE.SUCCESS){
						if((ubRes.getData()==null) || !(ubRes.getData() instanceof Integer)){
							ubRes.setCode(UBWALLCODE.ERROR);
						}
					}
				}
				else if(res.getCode() == CODE.SESSIONEXPIRED){
					//try to do this operation once more before continuing
					resetSession();
					ubRes = new UbWallResult(checkSession());
					if(ubRes.getCode()==UBWALLCODE.SUCCESS){
						p = getCurrentProfile();
						if((p!=null) && (p.getSession() != null) && (p.getSession().getKey()!=null)){
							res = webProvider.requestSelectUbWallDevices(p.getUsername(), devIds, deviceTypeId, p.getSession().getKey());
							if(res.getCode()==CODE.SUCCESS){
								ubRes = jsonProvider.parseSelectUbWallDevicesResult(res.getResponse());
								if(ubRes.getCode()==UBWALLCODE.SUCCESS){
									if((ubRes.getData()==null) || !(ubRes.getData() instanceof Integer)){
										ubRes.setCode(UBWALLCODE.ERROR);
									}
								}
							}else
								ubRes.setCode(translateWebManagerCode(res.getCode()));
						}else{
							triggerAuthenticator();
							ubRes.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}

					}
				}else
					ubRes.setCode(translateWebManagerCode(res.getCode()));

			}else{
				triggerAuthenticator();
				ubRes.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
			}

		}
		return ubRes;

	}

	//Gets all UbWall device types from the web
	private UbWallResult getAllUbWallDeviceTypes(){
		UbWallResult ubRes = new UbWallResult(checkSession());
		if(ubRes.getCode()==UBWALLCODE.SUCCESS){
			// Uses getMyProfile rather than getCurrentProfile, because getCurrentProfile calls
			// this method while deviceTypes is null.
			Profile p = getMyProfile();
			if((p!=null) && (p.getSession()!=null) && (p.getSession().getKey()!=null)){
				Result res = webProvider.requestAllUbWallDeviceTypes(p.getUsername(), p.getSession().getKey());
				if(res.getCode() == CODE.SUCCESS){
					// getCurrentProfile stores this parsed result as deviceTypes when its data is
					// a list.
					ubRes = jsonProvider.parseAllUbWallDeviceTypes(res.getResponse());
				}
				else if(res.getCode() == CODE.SESSIONEXPIRED){
					//try to do this operation once more before continuing
					resetSession();
					ubRes = new UbWallResult(checkSession());
					if(ubRes.getCode()==UBWALLCODE.SUCCESS){
						p = getMyProfile();
						if((p!=null) && (p.getSession() != null) && (p.getSession().getKey()!=null)){
							res = webProvider.requestAllUbWallDeviceTypes(p.getUsername(), p.getSession().getKey());
							if(res.getCode()==CODE.SUCCESS){
								ubRes = jsonProvider.parseAllUbWallDeviceTypes(res.getResponse());
							}else
								ubRes.setCode(translateWebManagerCode(res.getCode()));
						}else{
							triggerAuthenticator();
							ubRes.setCode(UBWALLCODE.NEEDAUTHENTICATION);
						}

					}
				}else
					ubRes.setCode(translateWebManagerCode(res.getCode()));

			}else{
				triggerAuthenticator();
				ubRes.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
			}

		}
		return ubRes;

	}

	/**
	 * Returns the cached types when they exist. Otherwise it fetches them without storing them,
	 * because only getCurrentProfile fills deviceTypes.
	 */
	public UbWallResult getDeviceTypes() {
		UbWallResult ubRes = new UbWallResult(UbWallResult.UBWALLCODE.ERROR);
		if(deviceTypes==null){
			ubRes = getAllUbWallDeviceTypes();
		}else{
			ubRes.setCode(UbWallResult.UBWALLCODE.SUCCESS);
			ubRes.setData(deviceTypes);
		}
		return ubRes;
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                  NON WEB METHODS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void connectToPSLDevice(BluetoothDevice device, BLEProvider.IBLEConnection listener){
        // Connects to a PSL device over Bluetooth with the application context; connection events
        // reach the listener.
        bleProvider.connectToPSLDevice(Configuration.getAppContext(), device, listener);
    }
    /**
     * Disconnects whatever device the BLE provider is connected to.
     */
    public void disconnectBLEDevice(){
        bleProvider.disconnectBluetoothDevice();
    }

    /////////////////////////////////////////////////////
    ////////////////////////// FIRMWARE UPDATE  ///////////
    ////////////////////////////////////////////////////

    ///////////////////////// WEB ////////////

    public UbWallResult getAvailableFirmwareUpdates(){
        //first we need to delete all the firmware files we have stored. (some could have been downloaded)
        fileProvider.cleanUpFiles("firmware");

        // Old downloads in the "firmware" folder are removed before the session check, so they are
        // gone even if the request then fails. On success, each offered update receives the device
        // type of the matching device from the user's device list.
        UbWallResult result = new UbWallResult(checkSession());
        if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
            Profile profile = getMyProfile();
            if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                Result res = webProvider.requestAvailableFirmwareUpdates(profile.getUsername(), profile.getSession().getKey());
                if(res.getCode()== Result.CODE.SUCCESS){
                    result = jsonProvider.parseAvailableFirmwareUpdates(res.getResponse());
                    // The device list is used only to copy device types. If it cannot be fetched,
                    // the updates are returned without them and the code stays SUCCESS.
                    if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS && result.getData()!=null && result.getData() instanceof ArrayList){
                        UbWallResult r = getUbWallDevicesForUser();
                        if(r.getCode()== UbWallResult.UBWALLCODE.SUCCESS && r.getData()!=null && r.getData() instanceof JSONProvider.DevicesForUser){
                            JSONProvider.DevicesForUser devicesForUser = (JSONProvider.DevicesForUser)r.getData();
                            ArrayList<FirmwareUpdate> firmwares = (ArrayList<FirmwareUpdate>)result.getData();
                            // Matching is by device id. UbTrack devices are checked first, and
                            // UbGate devices only when no UbTrack device matched; an update whose
                            // id matches neither keeps the type it was parsed with.
                            for(FirmwareUpdate f: firmwares){ //put the correct deviceType
                                boolean found = false;
                                for (Device dev : devicesForUser.ubTrackDevices) {
                                    if (f.getDevice().getId() == dev.getId()) {
                                        f.getDevice().setDeviceType(dev.getDeviceType());
                                        found = true;
                                        break;
                                    }
                                }
                                if(!found){
                                    for (Device dev : devicesForUser.ubGateDevices) {
                                        if (f.getDevice().getId() == dev.getId()) {
                                            f.getDevice().setDeviceType(dev.getDeviceType());
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
                else if(res.getCode()== Result.CODE.SESSIONEXPIRED){
                    //retry
                    resetSession();
                    result = new UbWallResult(checkSession());

                    if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
                        profile = getMyProfile();
                        if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                            res = webProvider.requestAvailableFirmwareUpdates(profile.getUsername(), profile.getSession().getKey());
                            if(res.getCode()== Result.CODE.SUCCESS){
                                result = jsonProvider.parseAvailableFirmwareUpdates(res.getResponse());
                                if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS && result.getData()!=null && result.getData() instanceof ArrayList){
                                    UbWallResult r = getUbWallDevicesForUser();
                                    if(r.getCode()== UbWallResult.UBWALLCODE.SUCCESS && r.getData()!=null && r.getData() instanceof JSONProvider.DevicesForUser){
                                        JSONProvider.DevicesForUser devicesForUser = (JSONProvider.DevicesForUser)r.getData();
                                        ArrayList<FirmwareUpdate> firmwares = (ArrayList<FirmwareUpdate>)result.getData();
                                        for(FirmwareUpdate f: firmwares){ //put the correct deviceType
                                            boolean found = false;
                                            for (Device dev : devicesForUser.ubTrackDevices) {
                                                if (f.getDevice().getId() == dev.getId()) {
                                                    f.getDevice().setDeviceType(dev.getDeviceType());
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            if(!found){
                                                for (Device dev : devicesForUser.ubGateDevices) {
                                                    if (f.getDevice().getId() == dev.getId()) {
                                                        f.getDevice().setDeviceType(dev.getDeviceType());
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                            else{
                                result.setCode(translateWebManagerCode(res.getCode()));
                            }
                        }
                        else{
                            triggerAuthenticator();
                            result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                        }
                    }
                }
                else{
                    result.setCode(translateWebManagerCode(res.getCode()));
                }
            }
            else{
                triggerAuthenticator();
                result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
            }
        }
        return result;
    }

    /**
     * Records on the server which firmware id a device now runs. The device class is a string
     * here, unlike the int classes elsewhere.
     */
    public UbWallResult updateDeviceFirmwareID(String deviceClass, long deviceID, long firmwareID){
        UbWallResult result = new UbWallResult(checkSession());
        if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
            Profile profile = getMyProfile();
            if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                Result res = webProvider.requestUpdateDeviceFirmwareID(profile.getUsername(), deviceClass, deviceID, firmwareID, profile.getSession().getKey());
                if(res.getCode()== Result.CODE.SUCCESS){
                    result = jsonProvider.parseResult(res.getResponse());
                }
                else if(res.getCode()== Result.CODE.SESSIONEXPIRED){
                    //retry
                    resetSession();
                    result = new UbWallResult(checkSession());

                    if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
                        profile = getMyProfile();
                        if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                            res = webProvider.requestUpdateDeviceFirmwareID(profile.getUsername(), deviceClass, deviceID, firmwareID, profile.getSession().getKey());
                            if(res.getCode()== Result.CODE.SUCCESS){
                                result = jsonProvider.parseResult(res.getResponse());
                            }
                            else{
                                result.setCode(translateWebManagerCode(res.getCode()));
                            }
                        }
                        else{
                            triggerAuthenticator();
                            result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                        }
                    }
                }
                else{
                    result.setCode(translateWebManagerCode(res.getCode()));
                }
            }
            else{
                triggerAuthenticator();
                result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
            }
        }
        return result;
    }

    ///////////////////////////// FILE ////////////////////
    public String checkFirmwareUpdateFile(FirmwareUpdate fUpdate){
        // Checks whether the update's file has already been downloaded, using the file name taken
        // from its URL. A name that fails isPlainFileName returns null before the file system is
        // touched.
        String filename = fileProvider.getFileName(fUpdate.getUrl());
        if(!isPlainFileName(filename)){
            return null;
        }
        return fileProvider.fileExists(Configuration.getAppContext(), filename, "firmware");
    }

    /**
     * Accepts only a bare file name: non-empty, not "." or "..", without slash or backslash, and
     * equal to its own File.getName(). "fw.bin" passes, while "../fw.bin", "a\\b.bin", ".." and ""
     * fail.
     */
    private static boolean isPlainFileName(String filename){
        return filename != null && !filename.isEmpty()
                && !filename.equals(".") && !filename.equals("..")
                && filename.indexOf('/') < 0 && filename.indexOf('\\') < 0
                && filename.equals(new File(filename).getName());
    }

    /**
     * Downloads the update file into the external "firmware" folder and returns the stored path.
     * It returns null when the download fails or when the name taken from the URL is not a plain
     * file name.
     */
    public String downloadFirmwareUpdateFile(FirmwareUpdate fUpdate){
        String path = null;
        InputStream stream = webProvider.downloadFile(fUpdate.getUrl());
        if(stream!=null){
            String filename = fileProvider.getFileName(fUpdate.getUrl());
            if(isPlainFileName(filename)){
                path = fileProvider.writeToFileExternal(Configuration.getAppContext(), filename, "firmware", stream, 0, null);
            }
        }
        return path;
    }

    /**
     * Deletes the stored file and clears the path recorded on the update.
     */
    public void deleteFirmwareUpdateFile(FirmwareUpdate fUpdate){
        fileProvider.deleteFile(fUpdate.getUpdateFilePath());
        fUpdate.setUpdateFilePath(null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                  AUXILARY METHODS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private WebSocketProvider getWebSocketProvider(){
        if(webSocketProvider==null){
            try {
                // Only builds the client for the configured web-socket address, using the
                // Java-WebSocket library's Draft_17 protocol draft; connectToWebSocketServer does
                // the connecting. A failure leaves the field null, and the next call tries again.
                webSocketProvider = new WebSocketProvider(new URI(Configuration.getServerURL(Configuration.WEBSOCKETSERVER)), new Draft_17());
            }catch(Exception e){
            }
        }
        return webSocketProvider;
    }

    /**
     * Closes an open socket and always forgets the provider, so the next use builds a new one. If
     * no provider existed yet, one is created just to check isOpen().
     */
    public void closeWebSocketProvider(){
        if(getWebSocketProvider()!=null && getWebSocketProvider().isOpen()) {
            try {
                getWebSocketProvider().close();
            } catch (Exception e) {
            }
        }
        webSocketProvider = null;
    }

    /**
     * False when the provider cannot be created.
     */
    public boolean isWebSocketOpen(){
        return getWebSocketProvider() != null? getWebSocketProvider().isOpen():false;
    }

    /**
     * Keeps the socket alive: it connects when needed, then sends the text "ping". A failed
     * connection drops the provider, and a failed send marks it closed through setClosed().
     */
    public void pingSocket() {
        boolean ret = true;
        if (!getWebSocketProvider().isOpen()) {
            ret = getWebSocketProvider().connectToWebSocketServer();
        }
        if (ret) {
            try {
                getWebSocketProvider().send("ping");
            } catch (Exception e) {
                if(getWebSocketProvider()!=null){
                    getWebSocketProvider().setClosed();
                }
            }
        }
        else{
            webSocketProvider = null;
        }
    }

    /**
     * Subscribes to live updates from one VLT device: connects if needed, sends "+imsi:" followed
     * by the device IMSI, then registers the listener. It returns false for a null device, an
     * unavailable provider, a failed connection (which also drops the provider) or a failed send,
     * in which case the listener is not registered.
     */
    public boolean subscribeToUbTrackVLTDevice(Device device, WebSocketProvider.IUbTrackVLTDeviceListener listener){
        boolean ret = true;
        if(device==null || getWebSocketProvider()==null) return false;

        if(!getWebSocketProvider().isOpen()){
            ret = getWebSocketProvider().connectToWebSocketServer();
        }
        if(ret){
            try
            {
                getWebSocketProvider().send("+imsi:" + device.getImsi());
                getWebSocketProvider().addUbTrackVLTDeviceListener(listener);
            }
            catch (Exception e){
                ret = false;
            }
        }
        else{
            webSocketProvider = null;
            ret = false;
        }
        return ret;
    }

    /**
     * Removes the listener, then sends "-imsi:" with the IMSI. Only a null device or an
     * unavailable provider gives false; a closed socket or a failed send still returns true.
     */
    public boolean unsubscribeFromUbTrackVLTDevice(Device device, WebSocketProvider.IUbTrackVLTDeviceListener listener){
        boolean ret = true;
        if(device==null || getWebSocketProvider()==null) return false;

        if(getWebSocketProvider().isOpen()){
            try
            {
                getWebSocketProvider().removeUbTrackVLTDeviceListener(listener);
                getWebSocketProvider().send("-imsi:" + device.getImsi());
            }
            catch (Exception e){}
        }
        return ret;
    }

    /**
     * Queues an arm command on the VLT funnel. A successful web request hands the outcome to the
     * web socket, which waits for the device's arm reply by IMSI. Every other path ends in one
     * onWebError call carrying the failure code.
     */
    public void armDevice(final Device device, final WebSocketProvider.ICommandListener listener){
        // Called before each new VLT command is added, as in every VLT command.
        funnelVLT.clearWorkers();
        funnelVLT.addWorker(new Worker(new Worker.IThreadFunction(){
            @Override
            public Object doWork() {
                UbWallResult result = new UbWallResult(checkSession());
                if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
                    Profile profile = getCurrentProfile();
                    if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                        Result res = webProvider.requestArm(profile.getUsername(), device.getId(), profile.getSession().getKey());
                        if(res.getCode()== Result.CODE.SUCCESS){
                            // From here on, the listener is served by the socket wait, not by
                            // onWebError.
                            getWebSocketProvider().waitForVLTArmResponse(device.getImsi(), listener);
                            return null;
                        }
                        else if(res.getCode()== Result.CODE.SESSIONEXPIRED){
                            //retry
                            resetSession();
                            result = new UbWallResult(checkSession());

                            if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
                                profile = getCurrentProfile();
                                if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                                    res = webProvider.requestArm(profile.getUsername(), device.getId(), profile.getSession().getKey());
                                    if(res.getCode()== Result.CODE.SUCCESS){
                                        getWebSocketProvider().waitForVLTArmResponse(device.getImsi(), listener);
                                        return null;
                                    }
                                    else{
                                        result.setCode(translateWebManagerCode(res.getCode()));
                                    }
                                }
                                else{
                                    triggerAuthenticator();
                                    result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                                }
                            }
                        }
                        else{
                            result.setCode(translateWebManagerCode(res.getCode()));
                        }
                    }
                    else{
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                    }
                }
                // Reached only on failure. The result never carries SUCCESS, because
                // translateWebManagerCode maps unlisted codes to ERROR.
                if(listener!=null) listener.onWebError(result);
                return null;
            }

        }));
    }

    /**
     * Disarm counterpart of armDevice on the same funnel, waiting for the disarm reply by IMSI.
     */
    public void disArmDevice(final Device device, final WebSocketProvider.ICommandListener listener){
        funnelVLT.clearWorkers();
        funnelVLT.addWorker(new Worker(new Worker.IThreadFunction(){
            @Override
            public Object doWork() {
                UbWallResult result = new UbWallResult(checkSession());
                if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
                    Profile profile = getCurrentProfile();
                    if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                        Result res = webProvider.requestDisArm(profile.getUsername(), device.getId(), profile.getSession().getKey());
                        if(res.getCode()== Result.CODE.SUCCESS){
                            getWebSocketProvider().waitForVLTDisArmResponse(device.getImsi(), listener);
                            return null;
                        }
                        else if(res.getCode()== Result.CODE.SESSIONEXPIRED){
                            //retry
                            resetSession();
                            result = new UbWallResult(checkSession());

                            if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
                                profile = getCurrentProfile();
                                if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                                    res = webProvider.requestDisArm(profile.getUsername(), device.getId(), profile.getSession().getKey());
                                    if(res.getCode()== Result.CODE.SUCCESS){
                                        getWebSocketProvider().waitForVLTDisArmResponse(device.getImsi(), listener);
                                        return null;
                                    }
                                    else{
                                        result.setCode(translateWebManagerCode(res.getCode()));
                                    }
                                }
                                else{
                                    triggerAuthenticator();
                                    result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                                }
                            }
                        }
                        else{
                            result.setCode(translateWebManagerCode(res.getCode()));
                        }
                    }
                    else{
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                    }
                }
                if(listener!=null) listener.onWebError(result);
                return null;
            }

        }));
    }

    /**
     * Sets a VLT device's speed limit. The value is sent to the server, the parsed reply must be
     * SUCCESS, and the socket then waits for the device to confirm the same value.
     */
    public void updateDeviceMaxSpeed(final Device device, final String maxSpeed, final WebSocketProvider.ICommandListener listener){
        funnelVLT.clearWorkers();
        funnelVLT.addWorker(new Worker(new Worker.IThreadFunction(){
            @Override
            public Object doWork() {
                UbWallResult result = new UbWallResult(checkSession());
                if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
                    Profile profile = getCurrentProfile();
                    if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                        String mSpeed = maxSpeed;
                        // A speed unit of 0 means the value was entered in mph.
                        if(profile.getSpeedUnit() == 0){ //convert the value to km/h before sending it
                            // A non-numeric maxSpeed makes parseFloat throw inside the worker.
                            float speed = Configuration.convertFromMphToKmh(Float.parseFloat(maxSpeed));
                            // Rounded to a whole number, so a converted 96.56 is sent as "97". In
                            // other units, the string is sent unchanged.
                            int sp = Math.round(speed);
                            mSpeed = String.valueOf(sp);
                        }
                        Result res = webProvider.requestUpdateDeviceMaxSpeed(device.getId(), profile.getUsername(),  mSpeed, profile.getSession().getKey());
                        if(res.getCode()== Result.CODE.SUCCESS){
                            // The server's reply must also parse as SUCCESS; a parsed failure
                            // falls through to onWebError with that code.
                            result = jsonProvider.parseUpdateSpeedResult(res.getResponse());
                            if(result.getCode() == UbWallResult.UBWALLCODE.SUCCESS){
                                getWebSocketProvider().waitForVLTSetSpeedResponse(device.getImsi(), mSpeed, listener);
                                return null;
                            }
                        }
                        else if(res.getCode()== Result.CODE.SESSIONEXPIRED){
                            //retry
                            resetSession();
                            result = new UbWallResult(checkSession());

                            if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
                                profile = getCurrentProfile();
                                if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                                    // The retry reuses the value converted before the first
                                    // attempt.
                                    res = webProvider.requestUpdateDeviceMaxSpeed(device.getId(), profile.getUsername(),  mSpeed, profile.getSession().getKey());
                                    if(res.getCode()== Result.CODE.SUCCESS){
                                        result = jsonProvider.parseUpdateSpeedResult(res.getResponse());
                                        if(result.getCode() == UbWallResult.UBWALLCODE.SUCCESS){
                                            getWebSocketProvider().waitForVLTSetSpeedResponse(device.getImsi(), mSpeed, listener);
                                            return null;
                                        }
                                    }
                                    else{
                                        result.setCode(translateWebManagerCode(res.getCode()));
                                    }
                                }
                                else{
                                    triggerAuthenticator();
                                    result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                                }
                            }
                        }
                        else{
                            result.setCode(translateWebManagerCode(res.getCode()));
                        }
                    }
                    else{
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                    }
                }
                // Unlike the other command workers, this one returns the failure result; the
                // listener call is still how callers learn of it.
                if(listener!=null) listener.onWebError(result);
                return result;
            }
        }));
    }

    /**
     * Requests a heartbeat from a VLT device; the reply, with its arguments, arrives through the
     * socket wait by IMSI.
     */
    public void getHeartBeat(final Device device, final WebSocketProvider.ICommandListenerWithArguments listener){
        funnelVLT.clearWorkers();
        funnelVLT.addWorker(new Worker(new Worker.IThreadFunction(){
            @Override
            public Object doWork() {
                UbWallResult result = new UbWallResult(checkSession());
                if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
                    Profile profile = getCurrentProfile();
                    if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                        Result res = webProvider.requestHeartBeat(profile.getUsername(), device.getId(), profile.getSession().getKey());
                        if(res.getCode()== Result.CODE.SUCCESS){
                            getWebSocketProvider().waitForVLTHeartBeatResponse(device.getImsi(), listener);
                            return null;
                        }
                        else if(res.getCode()== Result.CODE.SESSIONEXPIRED){
                            //retry
                            resetSession();
                            result = new UbWallResult(checkSession());

                            if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
                                profile = getCurrentProfile();
                                if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                                    res = webProvider.requestHeartBeat(profile.getUsername(), device.getId(), profile.getSession().getKey());
                                    if(res.getCode()== Result.CODE.SUCCESS){
                                        getWebSocketProvider().waitForVLTHeartBeatResponse(device.getImsi(), listener);
                                        return null;
                                    }
                                    else{
                                        result.setCode(translateWebManagerCode(res.getCode()));
                                    }
                                }
                                else{
                                    triggerAuthenticator();
                                    result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                                }
                            }
                        }
                        else{
                            result.setCode(translateWebManagerCode(res.getCode()));
                        }
                    }
                    else{
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                    }
                }
                if(listener!=null) listener.onWebError(result);
                return null;
            }

        }));
    }

    /**
     * PSL form of subscribeToUbTrackVLTDevice, with the same "+imsi:" message, return rules and
     * listener order.
     */
    public boolean subscribeToUbTrackPSLDevice(Device device, WebSocketProvider.IUbTrackPSLDeviceListener listener){
        boolean ret = true;
        if(device==null || getWebSocketProvider()==null) return false;

        if(!getWebSocketProvider().isOpen()){
            ret = getWebSocketProvider().connectToWebSocketServer();
        }
        if(ret){
            try
            {
                getWebSocketProvider().send("+imsi:" + device.getImsi());
                getWebSocketProvider().addUbTrackPSLDeviceListener(listener);
            }
            catch (Exception e){
                ret = false;
            }
        }
        else{
            webSocketProvider = null;
            ret = false;
        }
        return ret;
    }

    // ----------------
    //      PUBLIC
    // ----------------

    public boolean unsubscribeFromUbTrackPSLDevice(Device device, WebSocketProvider.IUbTrackPSLDeviceListener listener) {
        // Same as the VLT unsubscribe: false only for a null device or an unavailable provider.
        boolean ret = true;

        if ((device != null) && (getWebSocketProvider() != null)) {
            if (getWebSocketProvider().isOpen()) {
                try {
                    getWebSocketProvider().removeUbTrackPSLDeviceListener(listener);
                    getWebSocketProvider().send("-imsi:" + device.getImsi());
                } catch (Exception e) {
                }
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Pings a PSL device through the server on the PSL funnel, then waits on the socket for the
     * ping reply.
     */
    public void pingPSLDevice(final Device device, final WebSocketProvider.ICommandListener listener) {
        // All PSL commands share this funnel, and clearWorkers() is called before each one is
        // added.
        funnelPSL.clearWorkers();
        funnelPSL.addWorker(new Worker(new Worker.IThreadFunction() {
            public Object doWork() {
                UbWallResult result = new UbWallResult(checkSession());
                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                    Profile profile = getCurrentProfile();
                    if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                        Result res = webProvider.requestPingPSLDevice(profile.getUsername(), device, profile.getSession().getKey());
                        if (res.getCode() == Result.CODE.SUCCESS) {
                            getWebSocketProvider().waitForPLSPingResponse(device.getImsi(), listener);
                            return null;
                        } else if (res.getCode() == Result.CODE.SESSIONEXPIRED) {
                            resetSession();
                            result = new UbWallResult(checkSession());
                            if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                                profile = getCurrentProfile();
                                if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                                    res = webProvider.requestPingPSLDevice(profile.getUsername(), device, profile.getSession().getKey());
                                    if (res.getCode() == Result.CODE.SUCCESS) {
                                        getWebSocketProvider().waitForPLSPingResponse(device.getImsi(), listener);
                                        return null;
                                    } else {
                                        result.setCode(translateWebManagerCode(res.getCode()));
                                    }
                                } else {
                                    triggerAuthenticator();
                                    result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                                }
                            }
                        } else {
                            result.setCode(translateWebManagerCode(res.getCode()));
                        }
                    } else {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                    }
                }

                if (listener != null) {
                    listener.onWebError(result);
                }

                return null;
            }
        }));
    }

    /**
     * Switches a PSL device to live tracking and waits on the socket for the LIVE mode reply.
     */
    public void turnOnPSLDeviceLiveTracking(final Device device, final WebSocketProvider.ICommandListener listener) {
        funnelPSL.clearWorkers();
        funnelPSL.addWorker(new Worker(new Worker.IThreadFunction() {
            public Object doWork() {
                UbWallResult result = new UbWallResult(checkSession());
                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                    Profile profile = getCurrentProfile();
                    if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                        Result res = webProvider.requestPSLDeviceLiveTracking(profile.getUsername(), device, profile.getSession().getKey());
                        if (res.getCode() == Result.CODE.SUCCESS) {
                            getWebSocketProvider().waitForPLSModeResponse(device.getImsi(), Device.PSLDEVICEMODE.LIVE, listener);
                            return null;
                        } else if (res.getCode() == Result.CODE.SESSIONEXPIRED) {
                            resetSession();
                            result = new UbWallResult(checkSession());
                            if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                                profile = getCurrentProfile();
                                if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                                    res = webProvider.requestPSLDeviceLiveTracking(profile.getUsername(), device, profile.getSession().getKey());
                                    if (res.getCode() == Result.CODE.SUCCESS) {
                                        getWebSocketProvider().waitForPLSModeResponse(device.getImsi(), Device.PSLDEVICEMODE.LIVE, listener);
                                        return null;
                                    } else {
                                        result.setCode(translateWebManagerCode(res.getCode()));
                                    }
                                } else {
                                    triggerAuthenticator();
                                    result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                                }
                            }
                        } else {
                            result.setCode(translateWebManagerCode(res.getCode()));
                        }
                    } else {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                    }
                }

                if (listener != null) {
                    listener.onWebError(result);
                }

                return null;
            }
        }));
    }

    /**
     * Puts a PSL device into standby and waits on the socket for the STANDBY mode reply.
     */
    public void turnOffPSLDeviceLiveTracking(final Device device, final WebSocketProvider.ICommandListener listener) {
        funnelPSL.clearWorkers();
        funnelPSL.addWorker(new Worker(new Worker.IThreadFunction() {
            public Object doWork() {
                UbWallResult result = new UbWallResult(checkSession());
                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                    Profile profile = getCurrentProfile();
                    if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                        Result res = webProvider.requestPSLDeviceStandby(profile.getUsername(), device, profile.getSession().getKey());
                        if (res.getCode() == Result.CODE.SUCCESS) {
                            getWebSocketProvider().waitForPLSModeResponse(device.getImsi(), Device.PSLDEVICEMODE.STANDBY, listener);
                            return null;
                        } else if (res.getCode() == Result.CODE.SESSIONEXPIRED) {
                            resetSession();
                            result = new UbWallResult(checkSession());
                            if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                                profile = getCurrentProfile();
                                if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                                    res = webProvider.requestPSLDeviceStandby(profile.getUsername(), device, profile.getSession().getKey());
                                    if (res.getCode() == Result.CODE.SUCCESS) {
                                        getWebSocketProvider().waitForPLSModeResponse(device.getImsi(), Device.PSLDEVICEMODE.STANDBY, listener);
                                        return null;
                                    } else {
                                        result.setCode(translateWebManagerCode(res.getCode()));
                                    }
                                } else {
                                    triggerAuthenticator();
                                    result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                                }
                            }
                        } else {
                            result.setCode(translateWebManagerCode(res.getCode()));
                        }
                    } else {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                    }
                }

                if (listener != null) {
                    listener.onWebError(result);
                }

                return null;
            }
        }));
    }

    /**
     * Sets the PSL button to send SOS; the socket waits for a button-setting reply.
     */
    public void setPSLButtonToSendSOS(final Device device, final WebSocketProvider.ICommandListener listener) {
        funnelPSL.clearWorkers();
        funnelPSL.addWorker(new Worker(new Worker.IThreadFunction() {
            public Object doWork() {
                UbWallResult result = new UbWallResult(checkSession());
                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                    Profile profile = getCurrentProfile();
                    if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                        Result res = webProvider.requestSetPSLButtonToSendSOS(profile.getUsername(), device, profile.getSession().getKey());
                        if (res.getCode() == Result.CODE.SUCCESS) {
                            getWebSocketProvider().waitForPLSButtonSettingResponse(device.getImsi(), listener);
                            return null;
                        } else if (res.getCode() == Result.CODE.SESSIONEXPIRED) {
                            resetSession();
                            result = new UbWallResult(checkSession());
                            if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                                profile = getCurrentProfile();
                                if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                                    res = webProvider.requestSetPSLButtonToSendSOS(profile.getUsername(), device, profile.getSession().getKey());
                                    if (res.getCode() == Result.CODE.SUCCESS) {
                                        getWebSocketProvider().waitForPLSButtonSettingResponse(device.getImsi(), listener);
                                        return null;
                                    } else {
                                        result.setCode(translateWebManagerCode(res.getCode()));
                                    }
                                } else {
                                    triggerAuthenticator();
                                    result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                                }
                            }
                        } else {
                            result.setCode(translateWebManagerCode(res.getCode()));
                        }
                    } else {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                    }
                }

                if (listener != null) {
                    listener.onWebError(result);
                }

                return null;
            }
        }));
    }

    /**
     * Sets the PSL button to switch on live mode, with the same button-setting reply wait.
     */
    public void setPSLButtonToEnableLiveMode(final Device device, final WebSocketProvider.ICommandListener listener) {
        funnelPSL.clearWorkers();
        funnelPSL.addWorker(new Worker(new Worker.IThreadFunction() {
            public Object doWork() {
                UbWallResult result = new UbWallResult(checkSession());
                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                    Profile profile = getCurrentProfile();
                    if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                        Result res = webProvider.requestSetPSLButtonToEnableLiveMode(profile.getUsername(), device, profile.getSession().getKey());
                        if (res.getCode() == Result.CODE.SUCCESS) {
                            getWebSocketProvider().waitForPLSButtonSettingResponse(device.getImsi(), listener);
                            return null;
                        } else if (res.getCode() == Result.CODE.SESSIONEXPIRED) {
                            resetSession();
                            result = new UbWallResult(checkSession());
                            if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                                profile = getCurrentProfile();
                                if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                                    res = webProvider.requestSetPSLButtonToEnableLiveMode(profile.getUsername(), device, profile.getSession().getKey());
                                    if (res.getCode() == Result.CODE.SUCCESS) {
                                        getWebSocketProvider().waitForPLSButtonSettingResponse(device.getImsi(), listener);
                                        return null;
                                    } else {
                                        result.setCode(translateWebManagerCode(res.getCode()));
                                    }
                                } else {
                                    triggerAuthenticator();
                                    result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                                }
                            }
                        } else {
                            result.setCode(translateWebManagerCode(res.getCode()));
                        }
                    } else {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                    }
                }

                if (listener != null) {
                    listener.onWebError(result);
                }

                return null;
            }
        }));
    }

    /**
     * Asks the server for a device's physical address id. The class is always sent as the UBTRACK
     * ordinal, "1", whatever the device's own class.
     */
    public UbWallResult getDevicePhysicalAddressID(Device device) {
        UbWallResult result = new UbWallResult(checkSession());
        if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
            Profile profile = getCurrentProfile();
            if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                Result res = webProvider.requestDevicePhysicalID(profile.getUsername(), device.getId(), String.valueOf(CLASSTYPE.UBTRACK.ordinal()), profile.getSession().getKey());
                if (res.getCode() == Result.CODE.SUCCESS) {
                    result = jsonProvider.parseDevicePhysicalID(res.getResponse());
                } else if (res.getCode() == Result.CODE.SESSIONEXPIRED) {
                    resetSession();
                    result = new UbWallResult(checkSession());
                    if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                        profile = getCurrentProfile();
                        if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                            res = webProvider.requestDevicePhysicalID(profile.getUsername(), device.getId(), String.valueOf(CLASSTYPE.UBTRACK.ordinal()), profile.getSession().getKey());
                            if (res.getCode() == Result.CODE.SUCCESS) {
                                result = jsonProvider.parseDevicePhysicalID(res.getResponse());
                            } else {
                                result.setCode(translateWebManagerCode(res.getCode()));
                            }
                        } else {
                            triggerAuthenticator();
                            result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                        }
                    }
                } else {
                    result.setCode(translateWebManagerCode(res.getCode()));
                }
            } else {
                triggerAuthenticator();
                result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
            }
        }
        return result;
    }

    /**
     * Replaces the single safe-zone listener; null removes it.
     */
    public void setListenerPSLSafeZone(IPSLSafeZone listener) {
        synchronized (lockObjectPSLSafeZone) {
            listenerPSLSafeZone = listener;
        }
    }

    /**
     * Only notifies the listener locally; nothing is sent to the server.
     */
    public void lockPSLToSafeZone(Device device) {
        synchronized (lockObjectPSLSafeZone) {
            if (listenerPSLSafeZone != null) {
                listenerPSLSafeZone.onSafeZoneLocked(device);
            }
        }
    }

    /**
     * Notifies the listener first, under the lock and on the caller's thread, then posts the
     * out-of-safe-zone alert on the same thread. The alert's outcome stays inside this method, and
     * the branches without a session key set NEEDAUTHENTICATION without calling
     * triggerAuthenticator.
     */
    public void setPSLOutOfSafeZone(final Device device) {
        synchronized (lockObjectPSLSafeZone) {
            if (listenerPSLSafeZone != null) {
                listenerPSLSafeZone.onOutOfSafeZone(device);
            }
        }

        UbWallResult result = new UbWallResult(checkSession());
        if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
            Profile profile = getCurrentProfile();
            if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                Result res = webProvider.requestAlertDeviceOutOfSafeZone(profile.getUsername(), device.getId(), profile.getSession().getKey());
                if (res.getCode() == Result.CODE.SESSIONEXPIRED) {
                    resetSession();
                    result = new UbWallResult(checkSession());
                    if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                        profile = getCurrentProfile();
                        if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                            res = webProvider.requestAlertDeviceOutOfSafeZone(profile.getUsername(), device.getId(), profile.getSession().getKey());
                            if (res.getCode() != Result.CODE.SUCCESS) {
                                result.setCode(translateWebManagerCode(res.getCode()));
                            }
                        } else {
                            result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                        }
                    }
                } else {
                    if (res.getCode() != Result.CODE.SUCCESS) {
                        result.setCode(translateWebManagerCode(res.getCode()));
                    }
                }
            } else {
                result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
            }
        }
    }

    /**
     * Subscribes to each device's IMSI over one connection, calling addUbGateDeviceListener once
     * per device. A failed send for one device sets false, but the loop continues; a failed
     * connection drops the provider. An empty list returns true after connecting if needed.
     */
    public boolean subscribeToUbGateDevices(ArrayList<Device> devices, WebSocketProvider.IUbGateDeviceListener listener) {
        boolean ret = true;

        if ((devices != null) && (getWebSocketProvider() != null)) {
            if (getWebSocketProvider().isOpen() == false)
                ret = getWebSocketProvider().connectToWebSocketServer();

            if (ret == true) {
                for (Device device : devices) {
                    try {
                        getWebSocketProvider().send("+imsi:" + device.getImsi());
                        getWebSocketProvider().addUbGateDeviceListener(listener);
                    } catch (Exception e) {
                        ret = false;
                    }
                }
            } else {
                webSocketProvider = null;
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Removes the listener and sends "-imsi:" for each device. It returns false only for a null
     * list or an unavailable provider.
     */
    public boolean unsubscribeFromUbGateDevices(ArrayList<Device> devices, WebSocketProvider.IUbGateDeviceListener listener) {
        boolean ret = true;

        if ((devices != null) && (getWebSocketProvider() != null)) {
            if (getWebSocketProvider().isOpen() == true) {
                for (Device device : devices) {
                    try {
                        getWebSocketProvider().removeUbGateDeviceListener(listener);
                        getWebSocketProvider().send("-imsi:" + device.getImsi());
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Sets one port of a UbGate device through the server, then waits on the socket for a matching
     * reply keyed by IMSI, port index and value.
     */
    public void controlUbGatePortAsync(final String imsi, final long deviceID, final int portIndex, final String portVal, final WebSocketProvider.ICommandListener listener) {
        funnelUbGate.clearWorkers();
        funnelUbGate.addWorker(new Worker(new Worker.IThreadFunction() {
            public Object doWork() {
                UbWallResult result = new UbWallResult(checkSession());
                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                    Profile profile = getCurrentProfile();
                    if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                        Result res = webProvider.requestControlPort(profile.getUsername(), deviceID, portIndex, portVal, profile.getSession().getKey());
                        if (res.getCode() == Result.CODE.SUCCESS) {
                            getWebSocketProvider().waitForUbGateResponse(imsi, portIndex, portVal, listener);
                            return null;
                        } else if (res.getCode() == Result.CODE.SESSIONEXPIRED) {
                            resetSession();
                            result = new UbWallResult(checkSession());
                            if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                                profile = getCurrentProfile();
                                if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                                    res = webProvider.requestControlPort(profile.getUsername(), deviceID, portIndex, portVal, profile.getSession().getKey());
                                    if (res.getCode() == Result.CODE.SUCCESS) {
                                        getWebSocketProvider().waitForUbGateResponse(imsi, portIndex, portVal, listener);
                                        return null;
                                    } else {
                                        result.setCode(translateWebManagerCode(res.getCode()));
                                    }
                                } else {
                                    triggerAuthenticator();
                                    result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                                }
                            }
                        } else {
                            result.setCode(translateWebManagerCode(res.getCode()));
                        }
                    } else {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                    }
                }

                if (listener != null) {
                    listener.onWebError(result);
                }

                return null;
            }
        }));
    }

    /**
     * Saves port settings for a UbGate device and returns the output of parseResult. It uses
     * getMyProfile, so it never loads device types, and it returns early whenever no session key
     * is present.
     */
    public UbWallResult updateUbGatePorts(long deviceID, ArrayList<UbGatePort> ports) {
        UbWallResult result = new UbWallResult(checkSession());

        if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
            Profile profile = getMyProfile();

            if (profile==null || profile.getSession()==null || profile.getSession().getKey()==null) {
                triggerAuthenticator();
                result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                return result;
            }

            Result res = webProvider.requestUpdatePorts(profile.getUsername(), deviceID, ports, profile.getSession().getKey());
            if (res.getCode()==Result.CODE.SUCCESS) {
                result = jsonProvider.parseResult(res.getResponse());

            } else if (res.getCode()== Result.CODE.SESSIONEXPIRED) {
                resetSession();

                // If this re-check fails, its code is returned as is.
                result = new UbWallResult(checkSession());
                if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
                    profile = getMyProfile();

                    if (profile==null || profile.getSession()==null || profile.getSession().getKey()==null) {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                        return result;
                    }
                    res = webProvider.requestUpdatePorts(profile.getUsername(), deviceID, ports, profile.getSession().getKey());
                    if (res.getCode()==Result.CODE.SUCCESS)
                        result = jsonProvider.parseResult(res.getResponse());
                    else
                        result.setCode(translateWebManagerCode(res.getCode()));
                }

            } else {

                result.setCode(translateWebManagerCode(res.getCode()));
            }

        }
        return result;
    }

    /**
     * Creates a UbGate group from a name and a device list; success requires Integer data.
     */
    public UbWallResult addUbGateGroup(String name, ArrayList<Device> devices) {
        UbWallResult result = new UbWallResult(checkSession());

        if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
            Profile profile = getCurrentProfile();

            if (profile==null || profile.getSession()==null || profile.getSession().getKey()==null) {
                triggerAuthenticator();
                result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                return result;
            }

            Result res = webProvider.requestCreateGroup(profile.getUsername(), name, devices, profile.getSession().getKey());
            if (res.getCode()==Result.CODE.SUCCESS) {
                result = jsonProvider.parseCreateGroupResult(res.getResponse());
                if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS
                        && (result.getData()==null || !(result.getData() instanceof Integer))) {
                    result.setCode(UbWallResult.UBWALLCODE.ERROR);
                }
            } else if (res.getCode()== Result.CODE.SESSIONEXPIRED) {
                resetSession();

                result = new UbWallResult(checkSession());
                if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
                    profile = getCurrentProfile();

                    if (profile==null || profile.getSession()==null || profile.getSession().getKey()==null) {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                        return result;
                    }
                    res = webProvider.requestCreateGroup(profile.getUsername(), name, devices, profile.getSession().getKey());

                    if (res.getCode()==Result.CODE.SUCCESS) {
                        result = jsonProvider.parseCreateGroupResult(res.getResponse());
                        if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS
                                && (result.getData()==null || !(result.getData() instanceof Integer))) {
                            result.setCode(UbWallResult.UBWALLCODE.ERROR);
                        }
                    } else
                        result.setCode(translateWebManagerCode(res.getCode()));
                }

            } else
                result.setCode(translateWebManagerCode(res.getCode()));
        }
        return result;
    }

    /**
     * Deletes a UbGate group. The reply is parsed with the device-delete parser and must hold
     * Integer data.
     */
    public UbWallResult deleteUbGateGroup(long id) {
        UbWallResult result = new UbWallResult(checkSession());

        if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
            Profile profile = getCurrentProfile();

            if (profile==null || profile.getSession()==null || profile.getSession().getKey()==null) {
                triggerAuthenticator();
                result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                return result;
            }

            Result res = webProvider.requestDeleteUbGateGroup(profile.getUsername(), id, profile.getSession().getKey());
            if (res.getCode()==Result.CODE.SUCCESS) {
                result = jsonProvider.parseDeleteUbWallDeviceResult(res.getResponse());
                if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS
                        && (result.getData()==null || !(result.getData() instanceof Integer))) {
                    result.setCode(UbWallResult.UBWALLCODE.ERROR);
                }
            } else if (res.getCode()== Result.CODE.SESSIONEXPIRED) {
                resetSession();

                result = new UbWallResult(checkSession());
                if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
                    profile = getCurrentProfile();

                    if (profile==null || profile.getSession()==null || profile.getSession().getKey()==null) {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                        return result;
                    }
                    res = webProvider.requestDeleteUbGateGroup(profile.getUsername(), id, profile.getSession().getKey());

                    if (res.getCode()==Result.CODE.SUCCESS) {
                        result = jsonProvider.parseDeleteUbWallDeviceResult(res.getResponse());
                        if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS
                                && (result.getData()==null || !(result.getData() instanceof Integer))) {
                            result.setCode(UbWallResult.UBWALLCODE.ERROR);
                        }
                    } else
                        result.setCode(translateWebManagerCode(res.getCode()));
                }

            } else
                result.setCode(translateWebManagerCode(res.getCode()));
        }

        return result;
    }

    /**
     * Adds devices to an existing group and returns the output of parseResult.
     */
    public UbWallResult addDevicesToUbGateGroup(long groupID, ArrayList<Device> devices){
        UbWallResult result = new UbWallResult(checkSession());

        if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
            Profile profile = getMyProfile();

            if (profile==null || profile.getSession()==null || profile.getSession().getKey()==null) {
                triggerAuthenticator();
                result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                return result;
            }

            Result res = webProvider.requestAddDevicesToGroup(profile.getUsername(), groupID, devices, profile.getSession().getKey());
            if (res.getCode()==Result.CODE.SUCCESS) {
                result = jsonProvider.parseResult(res.getResponse());

            } else if (res.getCode()== Result.CODE.SESSIONEXPIRED) {
                resetSession();

                result = new UbWallResult(checkSession());
                if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
                    profile = getMyProfile();

                    if (profile==null || profile.getSession()==null || profile.getSession().getKey()==null) {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                        return result;
                    }
                    res = webProvider.requestAddDevicesToGroup(profile.getUsername(), groupID, devices, profile.getSession().getKey());
                    if (res.getCode()==Result.CODE.SUCCESS)
                        result = jsonProvider.parseResult(res.getResponse());
                    else
                        result.setCode(translateWebManagerCode(res.getCode()));
                }

            } else {

                result.setCode(translateWebManagerCode(res.getCode()));
            }
        }
        return result;
    }

    /**
     * Lists a group's devices, parsed as UbGate class 2.
     */
    public UbWallResult getUbGateGroupDevices(long groupID){
        UbWallResult result = new UbWallResult(checkSession());
        if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
            Profile profile = getMyProfile();
            if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null) {
                triggerAuthenticator();
                result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                return result;
            }
            Result res = webProvider.requestUbGateGroupDevices(profile.getUsername(), groupID, profile.getSession().getKey());
            if (res.getCode() == Result.CODE.SUCCESS) {
                result = jsonProvider.parseGroupDevices(res.getResponse(), CLASSTYPE.UBGATE.ordinal());
            } else if (res.getCode() == Result.CODE.SESSIONEXPIRED) {
                resetSession();
                result = new UbWallResult(checkSession());
                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                    profile = getMyProfile();
                    if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null) {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                        return result;
                    }
                    res = webProvider.requestUbGateGroupDevices(profile.getUsername(), groupID, profile.getSession().getKey());
                    if (res.getCode() == Result.CODE.SUCCESS)
                        result = jsonProvider.parseGroupDevices(res.getResponse(), CLASSTYPE.UBGATE.ordinal());
                    else
                        result.setCode(translateWebManagerCode(res.getCode()));
                }
            } else {
                result.setCode(translateWebManagerCode(res.getCode()));
            }
        }
        return result;
    }

    /**
     * Renames a group and returns the output of parseUpdateResult without checking its data type.
     */
    public UbWallResult updateUbGateGroupName(long groupID, String name){
        UbWallResult result = new UbWallResult(checkSession());
        if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
            Profile profile = getMyProfile();
            if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null) {
                triggerAuthenticator();
                result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                return result;
            }
            Result res = webProvider.requestUpdateGroupName(profile.getUsername(), groupID, name, profile.getSession().getKey());
            if (res.getCode() == Result.CODE.SUCCESS) {
                result = jsonProvider.parseUpdateResult(res.getResponse());

            } else if (res.getCode() == Result.CODE.SESSIONEXPIRED) {
                resetSession();

                result = new UbWallResult(checkSession());
                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                    profile = getMyProfile();

                    if (profile == null || profile.getSession() == null || profile.getSession().getKey() == null) {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                        return result;
                    }
                    res = webProvider.requestUpdateGroupName(profile.getUsername(), groupID, name, profile.getSession().getKey());
                    if (res.getCode() == Result.CODE.SUCCESS)
                        result = jsonProvider.parseUpdateResult(res.getResponse());
                    else
                        result.setCode(translateWebManagerCode(res.getCode()));
                }
            } else {
                result.setCode(translateWebManagerCode(res.getCode()));
            }
        }
        return result;
    }

    /**
     * Finds one group by fetching the full device list and picking the group out in
     * getUbGateGroup; no single-group request is made.
     */
    public UbWallResult getSingleUbGateGroupForUser(long groupID){
        UbWallResult result = new UbWallResult(checkSession());
        if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
            Profile profile = getCurrentProfile();
            if (profile==null || profile.getSession()==null || profile.getSession().getKey()==null) {
                triggerAuthenticator();
                result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                return result;
            }
            Result res = webProvider.requestUbWallDevicesForUser(profile.getUsername(), profile.getSession().getKey());
            if (res.getCode()==Result.CODE.SUCCESS)
                result = getUbGateGroup(res, groupID);
            else if (res.getCode()== Result.CODE.SESSIONEXPIRED){
                resetSession();
                result = new UbWallResult(checkSession());
                HashMap<Integer, ArrayList<Device>> mapDevices = new HashMap<Integer, ArrayList<Device>>();
                if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
                    profile = getCurrentProfile();
                    if (profile==null || profile.getSession()==null || profile.getSession().getKey()==null) {
                        triggerAuthenticator();
                        result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
                        return result;
                    }
                    res = webProvider.requestUbWallDevicesForUser(profile.getUsername(), profile.getSession().getKey());
                    if (res.getCode()==Result.CODE.SUCCESS)
                        result = getUbGateGroup(res, groupID);
                    else
                        result.setCode(translateWebManagerCode(res.getCode()));
                }
        } else {
                result.setCode(translateWebManagerCode(res.getCode()));
            }
        }
        return result;
    }

    /**
     * Parses the full device list, fills type names and icons on the groups up to and including
     * the one with the given id, and returns that group as data. No matching id gives SUCCESS with
     * null data, and an unloaded deviceTypes gives ERROR.
     */
    private UbWallResult getUbGateGroup(Result res, long groupID) {
        UbWallResult result = new UbWallResult(UbWallResult.UBWALLCODE.ERROR);
        HashMap<Integer, DeviceType> mapTypes = new HashMap<Integer, DeviceType>();

        result = jsonProvider.parseUbWallDevicesForUser(res.getResponse());

        if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
            if (result.getData() != null && (result.getData() instanceof JSONProvider.DevicesForUser)) {
                JSONProvider.DevicesForUser devicesForUser =
                        (JSONProvider.DevicesForUser) result.getData();

                if (deviceTypes != null) {
                    // Cleared before the search, so a miss leaves null rather than the whole list.
                    result.setData(null);
                    for (DeviceType devType : deviceTypes)
                        mapTypes.put(devType.getID(), devType);

                    for (Group grp : devicesForUser.ubGateGroups) {
                        if (mapTypes.containsKey(grp.getDeviceType())) {
                            DeviceType dType = mapTypes.get(grp.getDeviceType());
                            grp.setDeviceTypeName(dType.getName());
                            if (grp.getPictureURL() == null || grp.getPictureURL().length() == 0)
                                grp.setPictureURL(dType.getIcon());
                        }
                        // Example: for groups 5, 9 and 12 and id 9, types are filled on 5 and 9,
                        // then the loop stops and group 12 is never touched.
                        if (grp.getId() == groupID) {
                            result.setData(grp);
                            break;
                        }
                    }
                } else {
                    result.setCode(UbWallResult.UBWALLCODE.ERROR);
                }
            } else {
                result.setCode(UbWallResult.UBWALLCODE.ERROR);
            }
        }
        return result;
    }

    /**
     * Creates a tracker once per name and installs the analytics exception reporter as the default
     * uncaught handler, chained to the handler already set. Being synchronized, concurrent first
     * calls build only one tracker.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            try {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(Configuration.getAppContext());
                Tracker t = analytics.newTracker("UA-00000000-0");
                // Session timeout of 30 seconds.
                t.setSessionTimeout(30);
                mTrackers.put(trackerId, t);
                Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(t,
                        Thread.getDefaultUncaughtExceptionHandler(),
                        Configuration.getAppContext().getApplicationContext());
                Thread.setDefaultUncaughtExceptionHandler(myHandler);

            } catch (Exception e) {
            }
        }
        // Null when creation failed before the put.
        return mTrackers.get(trackerId);
    }

    /**
     * Reports a screen view. Any failure is swallowed, so analytics errors never reach the screen.
     */
    public void sendScreenView(String screenName) {
        // May return null if a tracker has not yet been initialized
        try {
            Tracker t = getTracker(TrackerName.APP_TRACKER);
            if (t != null) {
                t.setScreenName(screenName);
                t.send(new HitBuilders.AppViewBuilder().build());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Google Cloud Messaging
     */
    public void registerForGCM(){
        // Registers for push messages on a background thread. If there is no stored id, the stored
        // id is empty, or it was stored under another app version, a new id is requested from GCM
        // and sent to the server; otherwise the stored id is re-sent. Both preferences are updated
        // only after the server accepts the id.
        String registrationID = (String)prefProvider.getPreference(PreferenceProvider.PreferenceType.GCMREGID);
        // The stored version is unboxed directly from the preference value.
        long registeredVersion = (Long)prefProvider.getPreference(PreferenceProvider.PreferenceType.GCMCODEVERSION);
        final long currentVersion = Configuration.getAppVersion();
        // Example: an id stored under version 12 while the app is at 13 triggers a new
        // registration.
        if (registrationID == null || registrationID.length()==0 || registeredVersion!=currentVersion) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Configuration.getAppContext());
                        final String registrationID = gcm.register("YOUR_GCM_SENDER_ID");
                        UbWallResult result = registerGCMToken(registrationID);
                        if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
                            prefProvider.setPreference(PreferenceProvider.PreferenceType.GCMREGID, registrationID);
                            prefProvider.setPreference(PreferenceProvider.PreferenceType.GCMCODEVERSION, currentVersion);
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The same id is sent again and stored again on success.
                    UbWallResult result = registerGCMToken(registrationID);
                    if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
                        prefProvider.setPreference(PreferenceProvider.PreferenceType.GCMREGID, registrationID);
                        prefProvider.setPreference(PreferenceProvider.PreferenceType.GCMCODEVERSION, currentVersion);
                    }
                }
            }).start();
        }
    }

    /**
     * Sends an id obtained elsewhere to the server on a new thread, and stores it with the current
     * app version once it is accepted.
     */
    public void registerGCMWithUbWallServer(final String registrationID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UbWallResult result = registerGCMToken(registrationID);
                if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
                    prefProvider.setPreference(PreferenceProvider.PreferenceType.GCMREGID, registrationID);
                    long currentVersion = Configuration.getAppVersion();
                    prefProvider.setPreference(PreferenceProvider.PreferenceType.GCMCODEVERSION, currentVersion);
                }
            }
        }).start();

    }

    /**
     * Sends a push token together with the device IMEI from Configuration. There is no session
     * check or retry: a missing session key gives AUTHERROR, and a transport failure gives its
     * translated code. It runs on the caller's thread, which is why the register methods above
     * call it from threads of their own.
     */
    public UbWallResult registerGCMToken(String token) {
        UbWallResult result = new UbWallResult(UbWallResult.UBWALLCODE.ERROR);
        Profile currentProfile = getMyProfile();
        if (currentProfile!=null && currentProfile.getSession()!=null && currentProfile.getSession().getKey()!=null) {
            Result res = webProvider.requestRegisterToken(currentProfile.getUsername(), Configuration.getIMEI(), token, currentProfile.getSession().getKey());
            if (res.getCode() == Result.CODE.SUCCESS) {
                result = jsonProvider.parseResult(res.getResponse());
                return result;
            } else
                result.setCode(translateWebManagerCode(res.getCode()));
        } else
            result.setCode(UbWallResult.UBWALLCODE.AUTHERROR);
        return result;
    }

    /**
     * Delegates to the application state provider.
     */
    public ApplicationStateProvider.APPSTATE getAppState(){
        return appStateProvider.getAppState();
    }

    /**
     * Records an activity's lifecycle state in the application state provider.
     */
    public void updateActivityState(Activity act, ApplicationStateProvider.ACTIVITYSTATE state){
        appStateProvider.updateActivity(act, state);
    }

    /**
     * Returns the activity the application state provider reports as active.
     */
    public Activity getCurrentActivity(){
        return appStateProvider.getActiveActivity();
    }

    /**
     * Returns the activity the application state provider reports as on top.
     */
    public Activity getTopActivity(){
        return appStateProvider.getTopActivity();
    }
}
