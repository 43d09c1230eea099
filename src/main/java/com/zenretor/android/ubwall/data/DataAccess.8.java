package com.zenretor.android.ubwall.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import com.zenretor.android.ubwall.data.providers.ApplicationStateProvider;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.data.providers.PreferenceProvider;
import com.zenretor.android.ubwall.data.providers.WebProvider;
import com.zenretor.android.ubwall.lib.Result;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import java.util.ArrayList;
import java.util.HashMap;

public class DataAccess {
    /**
     * Ordinals of these constants are passed as numeric class codes (UBGATE.ordinal() is 2, after
     * UNKNOWN 0 and UBTRACK 1), so reordering or inserting constants changes the value sent to the
     * parser.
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
        THUMBNAIL,
        BACKDROP,
        NORMAL
    }

	/**
	 * Events and listeners
	 */
    public interface IAuthenticator {
        public void onLoginNeeded();
    }

    public interface IImageFetcher {
        public void onBitmapReady(View view, Bitmap bitmap);
    }

    public interface IBitmapFetcher {
        public void onBitmapReady(Bitmap bitmap);
    }

    /**
     * onOutOfSafeZone returns a boolean to the caller, while onSafeZoneLocked returns nothing.
     */
    public interface IPSLSafeZone {
        public boolean onOutOfSafeZone(Device device);
        public void onSafeZoneLocked(Device device);
    }
	
	/**
	 * Private class members
	 */
	private PreferenceProvider prefProvider = new PreferenceProvider();
    private WebProvider webProvider = new WebProvider();
    private JSONProvider jsonProvider = new JSONProvider();
	/**
	 * Stays null here. getUbGateGroup returns ERROR for every lookup while this is null.
	 */
	private ArrayList<DeviceType> deviceTypes = null;
	private Profile profile = null;
    private ApplicationStateProvider appStateProvider = new ApplicationStateProvider();

    /**
     * Every server call below follows the same pattern. It checks the session, requires a profile
     * with a session key (otherwise it calls the authenticator and returns NEEDAUTHENTICATION),
     * and sends the request. On SESSIONEXPIRED it resets the session and retries exactly once. A
     * second expiry or any other failure is mapped through translateWebManagerCode.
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

                // If the re-check after the reset fails, its code is returned as is and the
                // request is not resent.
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
     * Success also requires the parsed data to be an Integer. Anything else is downgraded to
     * ERROR.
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
     * As with group creation, a success without Integer data is reported as ERROR.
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
                // Passes 2, the ordinal of UBGATE, so the parser reads the response as UbGate
                // group devices.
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
     * There is no single-group request. This fetches all devices for the user and selects the
     * group locally, so the cost grows with the size of the account.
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
                // Not read afterwards. The retry goes through getUbGateGroup like the first
                // attempt.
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
     * Finds one UbGate group in a full devices-for-user response. A null deviceTypes list or data
     * of an unexpected type gives ERROR. If no group has the given ID, the result stays SUCCESS
     * with null data.
     */
    private UbWallResult getUbGateGroup(Result res, long groupID) {
        UbWallResult result = new UbWallResult(UbWallResult.UBWALLCODE.ERROR);
        HashMap<Integer, DeviceType> mapTypes = new HashMap<Integer, DeviceType>();

        result = jsonProvider.parseUbWallDevicesForUser(res.getResponse());

        if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
            if (result.getData() != null && (result.getData() instanceof JSONProvider.DevicesForUser)) {
                JSONProvider.DevicesForUser devicesForUser =
                        (JSONProvider.DevicesForUser) result.getData();

                // Data is cleared first so that a SUCCESS result carries either the matching group
                // or null, never the whole parsed DevicesForUser object.
                if (deviceTypes != null) {
                    result.setData(null);
                    // If deviceTypes holds two entries with the same ID, the later one wins.
                    for (DeviceType devType : deviceTypes)
                        mapTypes.put(devType.getID(), devType);

                    // Groups are enriched only up to the match because the loop breaks there.
                    // Groups with an unknown device type keep their own name and picture.
                    for (Group grp : devicesForUser.ubGateGroups) {
                        if (mapTypes.containsKey(grp.getDeviceType())) {
                            DeviceType dType = mapTypes.get(grp.getDeviceType());
                            grp.setDeviceTypeName(dType.getName());
                            // The device type icon is only a fallback. A group's own non-empty
                            // picture URL is kept.
                            if (grp.getPictureURL() == null || grp.getPictureURL().length() == 0)
                                grp.setPictureURL(dType.getIcon());
                        }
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
     * Analytics
     */
    public static enum TrackerName {
        APP_TRACKER;
    }

    /**
     * Created lazily by getTracker. Entries are never removed.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so that concurrent first calls create only one tracker per name. The tracker is
     * cached before the crash handler is installed, so a failure while installing still leaves a
     * usable tracker. If creation itself throws, nothing is cached, this returns null, and the
     * next call tries again.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            try {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(Configuration.getAppContext());
                Tracker t = analytics.newTracker("UA-00000000-0");
                // The Analytics session timeout is given in seconds, so 30 means half a minute.
                t.setSessionTimeout(30);
                mTrackers.put(trackerId, t);
                // The reporter wraps the handler that was the default at this moment, so earlier
                // crash handling still runs after the exception is reported. This happens once per
                // new tracker name.
                Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(t,
                        Thread.getDefaultUncaughtExceptionHandler(),
                        Configuration.getAppContext().getApplicationContext());
                Thread.setDefaultUncaughtExceptionHandler(myHandler);

            } catch (Exception e) {
            }
        }
        return mTrackers.get(trackerId);
    }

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
        // The cast unboxes the stored version, so the preference must hold a Long.
        String registrationID = (String)prefProvider.getPreference(PreferenceProvider.PreferenceType.GCMREGID);
        long registeredVersion = (Long)prefProvider.getPreference(PreferenceProvider.PreferenceType.GCMCODEVERSION);
        final long currentVersion = Configuration.getAppVersion();
        // A fresh registration is needed when no ID is stored or when the app version has changed
        // since the stored ID was saved. Otherwise the stored ID is only re-sent to the server.
        if (registrationID == null || registrationID.length()==0 || registeredVersion!=currentVersion) {
            // Registration and the server call block on the network, so they run on a separate
            // thread. Any exception is swallowed and nothing is stored, which leaves the next call
            // to try again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Configuration.getAppContext());
                        final String registrationID = gcm.register("YOUR_GCM_SENDER_ID");
                        UbWallResult result = registerGCMToken(registrationID);
                        if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
                            // The ID and version are saved only after the server accepts the
                            // token. A rejected token is therefore re-registered on the next call.
                            prefProvider.setPreference(PreferenceProvider.PreferenceType.GCMREGID, registrationID);
                            prefProvider.setPreference(PreferenceProvider.PreferenceType.GCMCODEVERSION, currentVersion);
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        } else {
            // Re-sends the stored ID on every call so the server side is refreshed. The
            // preferences are rewritten only on success.
            new Thread(new Runnable() {
                @Override
                public void run() {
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
     * For an ID obtained elsewhere. The current app version is read at save time, so the stored
     * pair always matches the running build.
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
     * Runs synchronously and is called from worker threads. Unlike the calls above, it neither
     * triggers the authenticator nor retries an expired session, and a missing session key gives
     * AUTHERROR.
     */
    public UbWallResult registerGCMToken(String token) {
        UbWallResult result = new UbWallResult(UbWallResult.UBWALLCODE.ERROR);
        Profile currentProfile = getMyProfile();
        if (currentProfile!=null && currentProfile.getSession()!=null && currentProfile.getSession().getKey()!=null) {
            // The device IMEI is sent with the token, so the server can tie the registration to
            // this handset.
            Result res = webProvider.requestRegisterToken(currentProfile.getUsername(), Configuration.getIMEI(), token, currentProfile.getSession().getKey());
            if (res.getCode() == Result.CODE.SUCCESS) {
                result = jsonProvider.parseResult(res.getResponse());
                // On success the parsed server result is returned as is, including a failure code
                // inside the response.
                return result;
            } else
                result.setCode(translateWebManagerCode(res.getCode()));
        } else
            result.setCode(UbWallResult.UBWALLCODE.AUTHERROR);
        return result;
    }

    public ApplicationStateProvider.APPSTATE getAppState(){
        return appStateProvider.getAppState();
    }

    public void updateActivityState(Activity act, ApplicationStateProvider.ACTIVITYSTATE state){
        appStateProvider.updateActivity(act, state);
    }

    public Activity getCurrentActivity(){
        return appStateProvider.getActiveActivity();
    }

    public Activity getTopActivity(){
        return appStateProvider.getTopActivity();
    }
}
