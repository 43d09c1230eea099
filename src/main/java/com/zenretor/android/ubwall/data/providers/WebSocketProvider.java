package com.zenretor.android.ubwall.data.providers;

import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Device.PSLDEVICEMODE;
import com.zenretor.android.ubwall.data.UbGatePort;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Parses comma-separated ubgate and ubtrack messages from the socket and hands each one to the
 * matching listener list. The waitFor methods block the calling thread while they poll, so they
 * must not run on the thread that delivers onMessage.
 */
public class WebSocketProvider extends WebSocketClient {

	/**
	 * Tracks the socket state through onOpen, onClose and setClosed. isOpen returns this flag.
	 */
	private volatile boolean opened = false;
	private ArrayList<IUbGateDeviceListener> listeners = new ArrayList<IUbGateDeviceListener>();
	private ArrayList<IUbTrackPSLDeviceListener> listenersPSL = new ArrayList<IUbTrackPSLDeviceListener>();
	private ArrayList<IUbTrackVLTDeviceListener> listenersVLT = new ArrayList<IUbTrackVLTDeviceListener>();
	private Object lockObject = new Object();

	public WebSocketProvider(URI serverURI, Draft draft) {
		super(serverURI, draft);
	}
	
	public WebSocketProvider(URI serverUri) {
		super(serverUri);
	}

	@Override
	public void onOpen(ServerHandshake arg0) {
		opened = true;
	}

	@Override
	public void onMessage(String strMessage) {
		if (strMessage != null && strMessage.length() > 0){
			// String.split drops trailing empty segments, so they don't count toward the length
			// checks.
			String[] segments = strMessage.split(",");
			// check if this is a ubtrack message, otherwise treat this as ubgate
			// count segments
			// if it's ubtrack it has at least three segments
			// [1] holds "R" in ubtrack responses
			// [2] in ubtrack response would hold the response place holder, or the received timestamp
			//
			// if it's a ubtrack request, 
			// [0] should hold the userid (imsi) 
			// [1] should equal to [0]
			// [2] should hold the request name
			if (segments.length >= 3){
				// Checked before the segment 0 equals segment 1 test, so a request whose id is "R"
				// would be read as a response.
				if (segments[1].compareTo("R") == 0){
					// this is a ubtrack response
					// check se[2] for the request name)
					// battery request
					if (segments[2].matches("[BN]\\d{2}")){
						// this a battery response msg
						UbTrackVLTDeviceEventInfo ei = new UbTrackVLTDeviceEventInfo();
						String strBattery = segments[2].substring(1,3);
						try{
							// format: USERID,R,(B|N)bb,...
							ei.imsi = segments[0];
							ei.heartBeatMessage = true;
							ei.batteryLevel = Integer.parseInt(strBattery, 10);
							ei.batteryConnectedStatus = segments[2].startsWith("B") ? 0:1;
							// Seconds since the epoch from the local clock, not from the message.
							ei.lastBatteryConnectionTime = new Date().getTime() / 1000;
							
							// triggering the even here even though we don't know yet, if the req
							// was made from our wall, this is because this is a live heartbeat msg,
							// listeners should determine if this is valid.
							triggerUbTrackVLTDeviceEventListeners(ei);
						}catch(Exception e){}
					}else if (segments[2].compareTo("B") == 0){
						UbTrackPSLDeviceEventInfo ei = new UbTrackPSLDeviceEventInfo();
						ei.isLocationUpdate = false;
						ei.imsi = segments[0];
						ei.mode = Device.PSLDEVICEMODE.NA;
						triggerUbTrackPSLDeviceEventListeners( ei);
					}
					else if (segments[2].compareTo("STANDBY") == 0){
						UbTrackPSLDeviceEventInfo ei = new UbTrackPSLDeviceEventInfo();
						ei.isLocationUpdate = false;
						ei.imsi = segments[0];
						ei.mode = Device.PSLDEVICEMODE.STANDBY;
						triggerUbTrackPSLDeviceEventListeners( ei);
					}
					else if (segments[2].contains("ARMED")){
						// this is an arming msg
						UbTrackVLTDeviceEventInfo ei = new UbTrackVLTDeviceEventInfo();
						ei.imsi = segments[0];
						ei.armMessage = true;
						
						// TODO: check seg2 to see which tag is this reply for, if the tag is a VLT task for the
						// current wall
						if (segments[2].compareTo("ARMED") == 0)
							ei.armed = true;
						else
							ei.armed = false;
						triggerUbTrackVLTDeviceEventListeners(ei);
					}else if (segments[2].compareTo("S") == 0){
						// this is a set speed response
                        UbTrackVLTDeviceEventInfo ei = new UbTrackVLTDeviceEventInfo();
                        ei.imsi = segments[0];
                        
                        // TODO: check seg2 to see which tag is this reply for, if the tag is a VLT task for the
                        // current wall
                        try{
                        	// A missing or non-numeric fourth segment leaves speed at -1, and the
                        	// event is still fired.
                        	ei.speed = Integer.parseInt(segments[3]);
                        }catch(Exception e){}
                        
                        triggerUbTrackVLTDeviceEventListeners(ei);
					}
				}else if (segments[0].compareTo(segments[1]) == 0){
					// this is a ubtrack gps reply
					try{
                        UbTrackPSLDeviceEventInfo ei = new UbTrackPSLDeviceEventInfo();
                        ei.imsi = segments[0];
                        ei.lastLon = Double.parseDouble(segments[6]);
                        ei.lastLat = Double.parseDouble(segments[7]);
                        ei.lastSeen = Long.parseLong(segments[2]);
                        ei.batteryLevel = Integer.parseInt(segments[30]);
                        // Only "N" sets charging, and any other value leaves it false.
                        if (segments[31].compareTo("N") == 0)
                            ei.isCharging = true;
                        ei.lastLocationAccuracy = Integer.parseInt(segments[33]);
                        // Code 19 maps to STANDBY, 0 or 20 to LIVE, and any other code leaves mode
                        // NA.
                        if (segments[4].compareTo("19") == 0)
                            ei.mode = Device.PSLDEVICEMODE.STANDBY;
                        else if (segments[4].compareTo("0") == 0 || segments[4].compareTo("20") == 0)
                            ei.mode = Device.PSLDEVICEMODE.LIVE;
                        ei.speed = segments[8];
                        triggerUbTrackPSLDeviceEventListeners(ei);
					}catch(Exception e){
						
					}
				}else{
					// we assume this is ubgate
					if (strMessage.contains(":")){
						UbGateDeviceEventInfo ei = new UbGateDeviceEventInfo();
						ei.imsi = segments[0];
            			String[] subs;
            			// Port keys are segment positions. For "ID,3:x,,7:y", keys 1 and 3 are
            			// filled and the empty segment 2 is skipped. Segments that don't split
            			// into exactly two parts, or whose first part isn't an integer, are
            			// skipped.
            			for(int i = 1; i < segments.length; i ++){
            				if (segments[i].length() > 0){
            					subs = segments[i].split(":");
            					if (subs.length == 2){
            						try{
            							UbGatePort gp = new UbGatePort(i, Integer.parseInt(subs[0]), subs[1]);
            							ei.ports.put(i, gp);
            						}catch(Exception e){}
            					}
            				}
            			}
            			triggerUbGateDeviceEventListeners(ei);
					}
				}
			}
		}
	}

	@Override
	public void onClose(int arg0, String arg1, boolean arg2) {
		opened = false;
	}

	@Override
	public void onError(Exception arg0) {
	}

	/**
	 * Clears only the local flag and does not touch the socket.
	 */
	public void setClosed(){
		opened = false;
	}
	
	public boolean isOpen(){
		return opened;
	}
	
	// will attempt to connect to the websocket server and will block until
    // the connection is established or failed
    public boolean connectToWebSocketServer(){
    	// check if we are already connected
    	if (!opened){
    		try {
				// connectBlocking waits for the handshake and reports whether it opened. An
				// exception leaves the flag false.
				opened = connectBlocking();
			} catch (Exception e) {
			}
		}
    	
		// TODO: throw an error here
    	return opened; 
    }
	
	
	private void triggerUbGateDeviceEventListeners(UbGateDeviceEventInfo ei){
		synchronized (lockObject) {
			for( IUbGateDeviceListener l : listeners){
				try{
					l.onDeviceEvent(ei);
				}catch(Exception e){}
			}
		}
	}
	
	public void addUbGateDeviceListener(IUbGateDeviceListener l){
		synchronized (lockObject) {
			// Duplicates, by equals, are ignored, so adding the same listener twice registers it
			// once.
			if (!listeners.contains(l))
				listeners.add(l);
		}
	}
	
	private void addUbGateDevicePriorityListener(IUbGateDeviceListener l){
		synchronized (lockObject) {
			if (!listeners.contains(l))
				listeners.add(0, l);
		}
	}
	
	public void removeUbGateDeviceListener(IUbGateDeviceListener l){
		synchronized (lockObject) {
			listeners.remove(l);
		}
	}
	
	public void waitForUbGateResponse(String imsi, int index, String val, ICommandListener cl){
		// add the listener
		UbGateDeviceListener gl = new UbGateDeviceListener(imsi, index, val); 
		// Added at index 0 so it sees each event first. It removes non-matching ports from the
		// shared event's map, so listeners after it never see those ports.
		addUbGateDevicePriorityListener(gl);
		
		// wait for the result
		long maxTime = 2000;
		// 2000 iterations with a 5 ms sleep each give a timeout of at least about 10 seconds. The
		// PSL and VLT waits use 6000 iterations, about 30 seconds.
		for(long i = 0; i < maxTime; i++){
			try{Thread.sleep(5);}catch(Exception e){}
			if (gl.getRes() == 1)
				break;
		}
		// remove the listener
		removeUbGateDeviceListener(gl);
		
		// The outcome is reported after the listener is removed, so a match that lands between
		// the last poll and the removal is still reported through onDone. The other waits do the
		// same.
		if (gl.getRes() == 0){
			if (cl != null)
				cl.onTimedOut();
		}else{
			if (cl != null)
				cl.onDone();
		}
	}
	
	public interface IUbGateDeviceListener{
		
		/**
		 * Called when a ubgate device reports any port change. This could either
		 * by a response to a specific req made by the end user, or a change in any
		 * of the ubgate device's port that is buffered & sent to the wall.
		 * @param ei
		 */
		public void onDeviceEvent(UbGateDeviceEventInfo ei);
	}

	/**
	 * Waits for any PSL event for the imsi, since the one-argument constructor leaves mode NA.
	 */
	public void waitForPLSPingResponse(String imsi, ICommandListener cl) {
		// add the listener
		UbTrackPSLDeviceListener pl = new UbTrackPSLDeviceListener(imsi); 
		addUbTrackPSLDevicePriorityListener(pl);
		
		// wait for the result
		long maxTime = 6000;
		for(long i = 0; i < maxTime; i++){
			try{Thread.sleep(5);}catch(Exception e){}
			if (pl.getRes() == 1)
				break;
		}
		// remove the listener
		removeUbTrackPSLDeviceListener(pl);
		
		if (pl.getRes() == 0){
			if (cl != null)
				cl.onTimedOut();
		}else{
			if (cl != null)
				cl.onDone();
		}
	}
	
	public void waitForPLSModeResponse(String imsi, PSLDEVICEMODE mode, ICommandListener cl) {
		// add the listener
		UbTrackPSLDeviceListener pl = new UbTrackPSLDeviceListener(imsi, mode); 
		addUbTrackPSLDevicePriorityListener(pl);
		
		// wait for the result
		long maxTime = 6000;
		for(long i = 0; i < maxTime; i++){
			try{Thread.sleep(5);}catch(Exception e){}
			if (pl.getRes() == 1)
				break;
		}
		// remove the listener
		removeUbTrackPSLDeviceListener(pl);
		
		if (pl.getRes() == 0){
			if (cl != null)
				cl.onTimedOut();
		}else{
			if (cl != null)
				cl.onDone();
		}
	}
	
	public void waitForPLSButtonSettingResponse(String imsi, ICommandListener cl) {
		// add the listener
		UbTrackPSLDeviceListener pl = new UbTrackPSLDeviceListener(imsi, PSLDEVICEMODE.NA); 
		addUbTrackPSLDevicePriorityListener(pl);
		
		// wait for the result
		long maxTime = 6000;
		for(long i = 0; i < maxTime; i++){
			try{Thread.sleep(5);}catch(Exception e){}
			if (pl.getRes() == 1)
				break;
		}
		// remove the listener
		removeUbTrackPSLDeviceListener(pl);
		
		if (pl.getRes() == 0){
			if (cl != null)
				cl.onTimedOut();
		}else{
			if (cl != null)
				cl.onDone();
		}
	}
	
	private class UbGateDeviceListener implements IUbGateDeviceListener{
		private String imsi = null;
		private int portIndex = -1;
		private String portVal = null;
		Object lockObject = new Object();
		int res = 0;
		
		private UbGateDeviceListener(String imsi, int index, String val){
			this.imsi = imsi;
			this.portIndex = index;
			this.portVal = val;
		}
		
		public void setRes(int val){
			synchronized (lockObject) {
				res = val;	
			}
		}
		
		public int getRes(){
			synchronized (lockObject) {
				return res;
			}
		}
		@Override
		public void onDeviceEvent(UbGateDeviceEventInfo ei) {
			// An event for another imsi is ignored. ei.imsi is always set from segment 0 by
			// onMessage.
			if (ei == null || ei.imsi.compareTo(imsi) != 0 )
				return;
			
			if (ei.ports == null || !ei.ports.containsKey(portIndex))
				return;
			
			// Only the requested port index is compared. A differing value is dropped from
			// ei.ports, which later listeners receive.
			if (ei.ports.get(portIndex).getPortValue().compareTo(portVal) == 0)
				setRes(1);
			else
				ei.ports.remove(portIndex);
		}
		
	}

	public interface IUbTrackPSLDeviceListener{
		
		public void onWebError(UbWallResult r);
		
		public void onTimedOut();
		
		public void onPSLDeviceEvent(UbTrackPSLDeviceEventInfo ei);
	}

	private class UbTrackPSLDeviceListener implements IUbTrackPSLDeviceListener{
		Object lockObject = new Object();
		private String imsi = null;
		private PSLDEVICEMODE mode = PSLDEVICEMODE.NA;
		int res = 0;
		
		@Override
		public void onWebError(UbWallResult r) {
			
		}
		
		@Override
		public void onTimedOut() {
			
		}
		
		private UbTrackPSLDeviceListener(String imsi){
			this.imsi = imsi;
		}
		
		private UbTrackPSLDeviceListener(String imsi, PSLDEVICEMODE mode){
			this.imsi = imsi;
			this.mode = mode;
		}
		
		public void setRes(int val){
			synchronized (lockObject) {
				res = val;	
			}
		}
		
		public int getRes(){
			synchronized (lockObject) {
				return res;
			}
		}

		@Override
		public void onPSLDeviceEvent(UbTrackPSLDeviceEventInfo ei) {
			if (ei == null || ei.imsi.compareTo(imsi) != 0 )
				return;
			
			// NA matches any event for this imsi. The ping and button-setting waits rely on this.
			if (mode == PSLDEVICEMODE.NA || mode == ei.mode)
				setRes(1);
		}
		
	}
	
	private void addUbTrackPSLDevicePriorityListener(IUbTrackPSLDeviceListener l){
		synchronized (lockObject) {
			if (!listenersPSL.contains(l))
				listenersPSL.add(0, l);
		}
	}
	
	public void addUbTrackPSLDeviceListener(IUbTrackPSLDeviceListener l){
		synchronized (lockObject) {
			if (!listenersPSL.contains(l))
				listenersPSL.add(l);
		}
	}
	
	public void removeUbTrackPSLDeviceListener(IUbTrackPSLDeviceListener l){
		synchronized (lockObject) {
			listenersPSL.remove(l);
		}
	}
	
	private void triggerUbTrackPSLDeviceEventListeners(UbTrackPSLDeviceEventInfo ei){
		synchronized (lockObject) {
			// Holds lockObject for the whole dispatch. A listener that adds or removes listeners
			// from inside its callback changes the list under the iterator, and the resulting
			// exception is not caught per listener.
			for( IUbTrackPSLDeviceListener l : listenersPSL){
				try{
					l.onPSLDeviceEvent(ei);
				}catch(Exception e){}
			}
		}
	}
	
	public class UbTrackPSLDeviceEventInfo{
		public boolean isLocationUpdate = true;
		public String imsi = null;
		public double lastLat = 0.0;
		public double lastLon = 0.0;
		public String speed = null;
		public double lastLocationAccuracy = 0.0;
		public int batteryLevel = 0;
		public boolean isCharging = false;
		public long lastSeen = 0;
		public PSLDEVICEMODE mode = PSLDEVICEMODE.NA;
	}
	
	public class UbGateDeviceEventInfo{
		public String imsi = null;
		public HashMap<Integer, UbGatePort> ports = new HashMap<Integer, UbGatePort>();
	} 

	public void waitForVLTArmResponse(String imsi, ICommandListener cl) {
		// add the listener
		UbTrackVLTDeviceListener vl = new UbTrackVLTDeviceListener(imsi, true); 
		addUbTrackVLTDevicePriorityListener(vl);
		
		// wait for the result
		long maxTime = 6000;
		for(long i = 0; i < maxTime; i++){
			try{Thread.sleep(5);}catch(Exception e){}
			if (vl.getRes() == 1)
				break;
		}
		// remove the listener
		removeUbTrackVLTDeviceListener(vl);
		
		if (vl.getRes() == 0){
			if (cl != null)
				cl.onTimedOut();
		}else{
			if (cl != null)
				cl.onDone();
		}
		
	}

	public void waitForVLTDisArmResponse(String imsi, ICommandListener cl) {
		// add the listener
		UbTrackVLTDeviceListener vl = new UbTrackVLTDeviceListener(imsi, false); 
		addUbTrackVLTDevicePriorityListener(vl);
		
		// wait for the result
		long maxTime = 6000;
		for(long i = 0; i < maxTime; i++){
			try{Thread.sleep(5);}catch(Exception e){}
			if (vl.getRes() == 1)
				break;
		}
		// remove the listener
		removeUbTrackVLTDeviceListener(vl);
		
		if (vl.getRes() == 0){
			if (cl != null)
				cl.onTimedOut();
		}else{
			if (cl != null)
				cl.onDone();
		}
	}

	/**
	 * An unparsable strSpeed throws before any listener is added and is reported through
	 * onTimedOut.
	 */
	public void waitForVLTSetSpeedResponse(String imsi, String strSpeed, ICommandListener cl) {
		try{
			float speed = Float.parseFloat(strSpeed);
			// add the listener
			UbTrackVLTDeviceListener vl = new UbTrackVLTDeviceListener(imsi, speed); 
			addUbTrackVLTDevicePriorityListener(vl);
			
			// wait for the result
			long maxTime = 6000;
			for(long i = 0; i < maxTime; i++){
				try{Thread.sleep(5);}catch(Exception e){}
				if (vl.getRes() == 1)
					break;
			}
			// remove the listener
			removeUbTrackVLTDeviceListener(vl);
			
			if (vl.getRes() == 0){
				if (cl != null)
					cl.onTimedOut();
			}else{
				if (cl != null)
					cl.onDone();
			}
		}catch(NumberFormatException e){
			if (cl != null)
				cl.onTimedOut();
		}catch(Exception e){}
		
	}
	
	
	public void waitForVLTHeartBeatResponse(String imsi, ICommandListenerWithArguments cl) {
		// add the listener
		UbTrackVLTDeviceListener vl = new UbTrackVLTDeviceListener(imsi, 1); 
		addUbTrackVLTDevicePriorityListener(vl);
		
		// wait for the result
		long maxTime = 6000;
		for(long i = 0; i < maxTime; i++){
			try{Thread.sleep(5);}catch(Exception e){}
			if (vl.getRes() == 1)
				break;
		}
		// remove the listener
		removeUbTrackVLTDeviceListener(vl);
		
		if (vl.getRes() == 0){
			if (cl != null)
				cl.onTimedOut();
		}else if (cl != null){
			HeartbeatMessage msg = new HeartbeatMessage();
			msg.batteryConnectedStatus = vl.getBatteryConnectedStatus();
			msg.batteryLevel = vl.getBatteryLevel();
			msg.lastBatteryConnectionTime = vl.getLastBatteryConnectionTime();
			cl.onDone(msg);
		}
	}
	
	/**
	 * Values are copied from the listener on success. -1 means the field was not filled.
	 */
	public class HeartbeatMessage{
		public int batteryLevel = -1;
		public int batteryConnectedStatus = -1;
		public long lastBatteryConnectionTime = -1; 
	}
	
	// the VLTDeviceEventInfo object will hold the time of the last battery connection action,
	// or -1 if none was reported
	public class UbTrackVLTDeviceEventInfo{
		public String imsi = null;
		public boolean armed = false;
		public boolean armMessage = false;
		public int speed = -1;
		public boolean heartBeatMessage = false;
		public int batteryLevel = -1;
		public int batteryConnectedStatus = -1;
		public long lastBatteryConnectionTime = -1; 
	}
	
	public interface IUbTrackVLTDeviceListener{
		
		public void onWebError(UbWallResult r);
		
		public void onTimedOut();
		
		public void onVLTDeviceEvent(UbTrackVLTDeviceEventInfo ei);
	}
	
	private class UbTrackVLTDeviceListener implements IUbTrackVLTDeviceListener{
		Object lockObject = new Object();
		private String imsi = null;
		private double speed = 0.0;
		private int heartBeatMessage = 0;
		private boolean armStatus = false;
		int res = 0;
		private int batteryConnectedStatus = -1;
		private int batteryLevel = -1;
		private long lastBatteryConnectionTime = -1;
		
		private UbTrackVLTDeviceListener(String imsi, double speed){
			this.imsi = imsi;
			this.speed = speed;
			this.heartBeatMessage = -1;
		}
		
		private UbTrackVLTDeviceListener(String imsi, int heartBeatMessage){
			this.imsi = imsi;
			this.speed = -1;
			this.heartBeatMessage = heartBeatMessage;
		}
		
		private UbTrackVLTDeviceListener(String imsi, boolean armStatus){
			this.imsi = imsi;
			this.speed = -1;
			this.heartBeatMessage = -1;
			this.armStatus = armStatus;
		}
		
		public void setRes(int val){
			synchronized (lockObject) {
				res = val;	
			}
		}
		
		public int getRes(){
			synchronized (lockObject) {
				return res;
			}
		}

		public int getBatteryConnectedStatus() {
			return batteryConnectedStatus;
		}

		public void setBatteryConnectedStatus(int batteryConnectedStatus) {
			this.batteryConnectedStatus = batteryConnectedStatus;
		}

		public int getBatteryLevel() {
			return batteryLevel;
		}

		public void setBatteryLevel(int batteryLevel) {
			this.batteryLevel = batteryLevel;
		}

		public long getLastBatteryConnectionTime() {
			return lastBatteryConnectionTime;
		}

		public void setLastBatteryConnectionTime(long lastBatteryConnectionTime) {
			this.lastBatteryConnectionTime = lastBatteryConnectionTime;
		}

		@Override
		public void onVLTDeviceEvent(UbTrackVLTDeviceEventInfo ei) {
			if (ei == null || ei.imsi.compareTo(imsi) != 0 )
				return;
			
			// The mode follows from which field is not -1: speed first, then heartbeat, otherwise
			// arm status. Speed is an int in the event and a double here, so only whole-number
			// speeds can match.
			if (speed != -1){
				if (ei.speed == speed)
					setRes(1);
			}else if (heartBeatMessage != -1){
				if (ei.heartBeatMessage){
					this.setBatteryConnectedStatus(ei.batteryConnectedStatus);
					this.setBatteryLevel(ei.batteryLevel);
					this.setLastBatteryConnectionTime(ei.lastBatteryConnectionTime);
					setRes(1);
				}
			}else{
				// Only an arming event for this imsi whose armed flag equals armStatus counts.
				if (ei.armMessage && ei.armed == armStatus)
					setRes(1);
			}
		}

		@Override
		public void onWebError(UbWallResult r) {
			
		}

		@Override
		public void onTimedOut() {
			
		}
	}
	
	private void addUbTrackVLTDevicePriorityListener(IUbTrackVLTDeviceListener l){
		synchronized (lockObject) {
			if (!listenersVLT.contains(l))
				listenersVLT.add(0, l);
		}
	}
	
	public void addUbTrackVLTDeviceListener(IUbTrackVLTDeviceListener l){
		synchronized (lockObject) {
			if (!listenersVLT.contains(l))
				listenersVLT.add(l);
		}
	}
	
	public void removeUbTrackVLTDeviceListener(IUbTrackVLTDeviceListener l){
		synchronized (lockObject) {
			listenersVLT.remove(l);
		}
	}
	
	private void triggerUbTrackVLTDeviceEventListeners(UbTrackVLTDeviceEventInfo ei){
		synchronized (lockObject) {
			for( IUbTrackVLTDeviceListener l : listenersVLT){
				try{
					l.onVLTDeviceEvent(ei);
				}catch(Exception e){}
			}
		}
	}
	
	public interface ICommandListener{
		public void onWebError(UbWallResult r);
		public void onTimedOut();
		public void onDone();
	}
	
	public interface ICommandListenerWithArguments{
		public void onWebError(UbWallResult r);
		public void onTimedOut();
		public void onDone(Object args);
	}

}
