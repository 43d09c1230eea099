package com.zenretor.android.ubwall.data;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.data.providers.WebProvider;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider;
import com.zenretor.android.ubwall.lib.Result;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.Worker;
import com.zenretor.android.ubwall.lib.WorkerFunnel;
import java.util.ArrayList;

/**
 * Front for the web, JSON and web-socket providers. It checks the session before every web request
 * and retries once on expiry. PSL and UbGate commands run as workers on their funnels; the other
 * methods run on the caller's thread.
 */
public class DataAccess {

    // Regular methods to Access any data
    private WebProvider webProvider = new WebProvider();
    private JSONProvider jsonProvider = new JSONProvider();

    // Regular refences to helpers
    private WebSocketProvider webSocketProvider = null;

    // Used to queue and resolve UbGate, PSL commands
    private WorkerFunnel funnelUbGate = new WorkerFunnel(1);
    /**
     * Shared by every PSL command; each call clears it before queuing its own worker.
     */
    private WorkerFunnel funnelPSL = new WorkerFunnel(1);

    // Used the save a logged profile.
    private Profile profile = null;

    // This object is used as lock for synchronized operations.
    private Object lockObjectPSLSafeZone = new Object();
    private IPSLSafeZone listenerPSLSafeZone = null;

    // Types
    public enum CLASSTYPE {UNKNOWN, UBTRACK, UBGATE}

    // Interfaces
    public interface IPSLSafeZone {
        public boolean onOutOfSafeZone(Device device);
        public void onSafeZoneLocked(Device device);
    }

    // ----------------
    //      PUBLIC
    // ----------------

    public boolean unsubscribeFromUbTrackPSLDevice(Device device, WebSocketProvider.IUbTrackPSLDeviceListener listener) {
        boolean ret = true;

        // Returns false only when device or provider is null. A closed socket returns true with
        // nothing sent, and send errors are ignored.
        if ((device != null) && (getWebSocketProvider() != null)) {
            if (getWebSocketProvider().isOpen()) {
                try {
                    // The listener is removed before the "-imsi:" message is sent, so it is gone
                    // even if the send throws.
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

    public void pingPSLDevice(final Device device, final WebSocketProvider.ICommandListener listener) {
        // All five PSL commands clear the same funnelPSL before adding their worker, so a new PSL
        // call of any kind affects workers queued by the others too. UbGate commands use their own
        // funnel and are not touched by this.
        funnelPSL.clearWorkers();
        funnelPSL.addWorker(new Worker(new Worker.IThreadFunction() {
            public Object doWork() {
                UbWallResult result = new UbWallResult(checkSession());
                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                    Profile profile = getCurrentProfile();
                    // A request needs a profile with a session and a non-null key. Without one,
                    // the authenticator is triggered and NEEDAUTHENTICATION is reported instead of
                    // sending.
                    if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                        Result res = webProvider.requestPingPSLDevice(profile.getUsername(), device, profile.getSession().getKey());
                        if (res.getCode() == Result.CODE.SUCCESS) {
                            // On success the worker returns without calling onWebError. Instead
                            // the listener is handed to the web-socket wait for this device's
                            // IMSI.
                            getWebSocketProvider().waitForPLSPingResponse(device.getImsi(), listener);
                            return null;
                        } else if (res.getCode() == Result.CODE.SESSIONEXPIRED) {
                            resetSession();
                            result = new UbWallResult(checkSession());
                            // If the fresh checkSession fails, its code is left in result and is
                            // what the listener receives.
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

                // This is reached for every failure: a failed first checkSession, a missing
                // session key, a failed retry, or a translated web error. result carries the code
                // of whichever step failed last.
                if (listener != null) {
                    listener.onWebError(result);
                }

                return null;
            }
        }));
    }

    /**
     * Same flow as pingPSLDevice; on success it waits for a LIVE mode reply for the device's IMSI.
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
     * Same flow as pingPSLDevice, but it sends the standby request and waits for a STANDBY mode
     * reply.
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
     * Same flow as pingPSLDevice; on success it waits for the button-setting reply.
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
     * Same flow as setPSLButtonToSendSOS, with the live-mode request; both wait for the same kind
     * of button-setting reply.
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
     * This is the synchronous form of the request flow and runs on the caller's thread. device
     * must be non-null because device.getId() is called. On success, result is replaced by what
     * parseDevicePhysicalID returns.
     */
    public UbWallResult getDevicePhysicalAddressID(Device device) {
        UbWallResult result = new UbWallResult(checkSession());
        if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
            Profile profile = getCurrentProfile();
            if ((profile != null) && (profile.getSession() != null) && (profile.getSession().getKey() != null)) {
                // The class type goes to the server as the enum's position, not its name. UNKNOWN
                // is 0, UBTRACK 1 and UBGATE 2, so this sends "1". Reordering or inserting
                // CLASSTYPE constants changes the value the server receives.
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
     * This takes the same lock as the notifiers, so once it returns, the previous listener is not
     * called again. Passing null makes the notifications do nothing.
     */
    public void setListenerPSLSafeZone(IPSLSafeZone listener) {
        synchronized (lockObjectPSLSafeZone) {
            listenerPSLSafeZone = listener;
        }
    }

    /**
     * The listener is called while lockObjectPSLSafeZone is held, so setListenerPSLSafeZone cannot
     * swap it during the call. A callback that blocks also blocks the setter.
     */
    public void lockPSLToSafeZone(Device device) {
        synchronized (lockObjectPSLSafeZone) {
            if (listenerPSLSafeZone != null) {
                listenerPSLSafeZone.onSafeZoneLocked(device);
            }
        }
    }

    /**
     * Unlike the PSL commands, this runs on the caller's thread and blocks on the web request. The
     * listener is told first, under the lock, before any network call, and the boolean it returns
     * is not used.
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
            // In this method a missing profile or key sets NEEDAUTHENTICATION without calling
            // triggerAuthenticator, unlike the other requests.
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
                    if (result.getCode() != UbWallResult.UBWALLCODE.SUCCESS) {
                        result.setCode(translateWebManagerCode(res.getCode()));
                    }
                }
            } else {
                result.setCode(UbWallResult.UBWALLCODE.NEEDAUTHENTICATION);
            }
        }
    }

    public boolean subscribeToUbGateDevices(ArrayList<Device> devices, WebSocketProvider.IUbGateDeviceListener listener) {
        boolean ret = true;

        // The socket is connected on demand when it is closed. If connecting fails, the stored
        // provider reference is cleared and nothing is sent.
        if ((devices != null) && (getWebSocketProvider() != null)) {
            if (getWebSocketProvider().isOpen() == false)
                ret = getWebSocketProvider().connectToWebSocketServer();

            if (ret == true) {
                // A failed send for one device sets the result to false, but the loop keeps
                // subscribing the rest. The listener is added once per device in the list. An
                // empty list still returns true.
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

    public boolean unsubscribeFromUbGateDevices(ArrayList<Device> devices, WebSocketProvider.IUbGateDeviceListener listener) {
        boolean ret = true;

        // Same rules as the PSL unsubscribe: false only for a null list or provider. A closed
        // socket or failed sends still return true. The listener is removed inside the loop, so an
        // empty list leaves it registered.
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

    public void controlUbGatePortAsync(final String imsi, final long deviceID, final int portIndex, final String portVal, final WebSocketProvider.ICommandListener listener) {
        // funnelUbGate is separate from funnelPSL, so clearing it here leaves queued PSL commands
        // alone. The IMSI, port index and port value are passed on to the web-socket wait for this
        // port's reply.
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
}
