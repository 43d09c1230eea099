package com.zenretor.android.ubwall.data;

import android.bluetooth.BluetoothDevice;
import com.zenretor.android.ubwall.data.providers.BLEProvider;
import com.zenretor.android.ubwall.data.providers.FileProvider;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.data.providers.WebProvider;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider;
import com.zenretor.android.ubwall.lib.Result;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.Worker;
import com.zenretor.android.ubwall.lib.WorkerFunnel;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

import org.java_websocket.drafts.Draft_17;

public class DataAccess {
    private FileProvider fileProvider = new FileProvider();
    private WebProvider webProvider = new WebProvider();
    private JSONProvider jsonProvider = new JSONProvider();
    private BLEProvider bleProvider = new BLEProvider();
    private WebSocketProvider webSocketProvider = null;

    private WorkerFunnel funnelVLT= new WorkerFunnel(1);

    private Profile profile = null;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                  NON WEB METHODS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void connectToPSLDevice(BluetoothDevice device, BLEProvider.IBLEConnection listener){
        bleProvider.connectToPSLDevice(Configuration.getAppContext(), device, listener);
    }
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

        UbWallResult result = new UbWallResult(checkSession());
        if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
            Profile profile = getMyProfile();
            if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                Result res = webProvider.requestAvailableFirmwareUpdates(profile.getUsername(), profile.getSession().getKey());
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

    public UbWallResult updateDeviceFirmwareID(String deviceClass, long deviceID, long firmwareID){
        UbWallResult result = new UbWallResult(checkSession());
        if(result.getCode()== UbWallResult.UBWALLCODE.SUCCESS){
            Profile profile = getMyProfile();
            if(profile!=null && profile.getSession()!=null && profile.getSession().getKey()!=null){
                Result res = webProvider.requestUpdateDeviceFirmwareID(profile.getUsername(), deviceClass, deviceID, firmwareID, profile.getSession().getKey());
                if(res.getCode()== Result.CODE.SUCCESS){
                    res.toString();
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
                                res.toString();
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
        String filename = fileProvider.getFileName(fUpdate.getUrl());
        if(!isPlainFileName(filename)){
            return null;
        }
        return fileProvider.fileExists(Configuration.getAppContext(), filename, "firmware");
    }

    private static boolean isPlainFileName(String filename){
        return filename != null && !filename.isEmpty()
                && !filename.equals(".") && !filename.equals("..")
                && filename.indexOf('/') < 0 && filename.indexOf('\\') < 0
                && filename.equals(new File(filename).getName());
    }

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
                webSocketProvider = new WebSocketProvider(new URI("ws://events.example:8080/events/"), new Draft_17());
            }catch(Exception e){
            }
        }
        return webSocketProvider;
    }

    public void closeWebSocketProvider(){
        if(getWebSocketProvider()!=null && getWebSocketProvider().isOpen()) {
            try {
                getWebSocketProvider().close();
            } catch (Exception e) {
            }
        }
        webSocketProvider = null;
    }

    public boolean isWebSocketOpen(){
        return getWebSocketProvider() != null? getWebSocketProvider().isOpen():false;
    }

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

    public void armDevice(final Device device, final WebSocketProvider.ICommandListener listener){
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
                if(listener!=null) listener.onWebError(result);
                return null;
            }

        }));
    }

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
                        if(profile.getSpeedUnit() == 0){ //convert the value to km/h before sending it
                            float speed = Configuration.convertFromMphToKmh(Float.parseFloat(maxSpeed));
                            int sp = Math.round(speed);
                            mSpeed = String.valueOf(sp);
                        }
                        Result res = webProvider.requestUpdateDeviceMaxSpeed(device.getId(), profile.getUsername(),  mSpeed, profile.getSession().getKey());
                        if(res.getCode()== Result.CODE.SUCCESS){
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
                if(listener!=null) listener.onWebError(result);
                return result;
            }
        }));
    }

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

}
