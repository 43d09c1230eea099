/*
 * Tracks which activities of the app exist and what state each is in, so callers can ask whether
 * the app is in the foreground, in the background or not running. Lifecycle code reports each
 * change through updateActivity, which keeps one entry per activity class name in a map and
 * remembers the last activity reported ACTIVE. The query methods only read that map or that field.
 */
package com.zenretor.android.ubwall.data.providers;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class ApplicationStateProvider 
{
	public enum APPSTATE{
		FOREGROUND,
		BACKGROUND,
		NOTRUNNING
	}
	
	public enum ACTIVITYSTATE{
		ACTIVE,
		PAUSED,
		DESTROYED
	}
	
	private Activity topActivity;
	/**
	 * Keyed by class name, so two live instances of the same activity class share one entry and
	 * the latest update overwrites the earlier one.
	 */
	private HashMap<String, ActivityInfo> activityStates; // <classname, activitystate>
		
	public ApplicationStateProvider(){ 
		topActivity = null;
		activityStates = new HashMap<String, ActivityInfo>();
	}
		
	public void updateActivity(Activity act, ACTIVITYSTATE state){
		ActivityInfo oldInfo = null;
		
		// The old entry is taken out first so that a new state replaces it, and so the DESTROYED
		// branch can decide whether to restore it.
		if(activityStates.containsKey(act.getClass().getName())){
			oldInfo = activityStates.get(act.getClass().getName());
			activityStates.remove(act.getClass().getName());
		}
		
		if(state != ACTIVITYSTATE.DESTROYED){
			if(state == ACTIVITYSTATE.ACTIVE)
				topActivity = act;
			ActivityInfo info = new ActivityInfo();
			info.act = act;
			info.state = state;
			activityStates.put(act.getClass().getName(), info);
		}
		else{
			// A destroy only removes the entry if the activity was last seen PAUSED; an ACTIVE
			// entry, or none at all, is left as it was. For example, A paused then destroyed
			// leaves the map empty, so topActivity is cleared.
			if(oldInfo != null && oldInfo.state == ACTIVITYSTATE.PAUSED){
				// paused activity destroyed: stays removed from the dictionary
				if(activityStates.size() == 0)
					topActivity = null;
			}
			else{
				// put the previous info back in the dictionary
				if(oldInfo != null)
					activityStates.put(act.getClass().getName(), oldInfo);
			}
		}	
	}
	
	public APPSTATE getAppState(){
		APPSTATE ret = APPSTATE.NOTRUNNING;
		if(activityStates.size() == 0)
			return ret;
		
		// Any entry left in the map means the app is running; it counts as foreground only if at
		// least one entry is ACTIVE.
		ret = APPSTATE.BACKGROUND;
		for(Map.Entry<String, ActivityInfo> entry : activityStates.entrySet()) {
			ActivityInfo info = entry.getValue();
			
			if(info.state == ACTIVITYSTATE.ACTIVE){
				ret = APPSTATE.FOREGROUND;
				break;
			}		    
		}
		return ret;
	}

	public Activity getActiveActivity(){
		Activity activeAct = null;
		if(activityStates.size() == 0)
			return activeAct;
		
		// Returns the first ACTIVE entry in HashMap iteration order, which can differ from
		// topActivity if more than one entry is ACTIVE.
		for(Map.Entry<String, ActivityInfo> entry : activityStates.entrySet()) {
			ActivityInfo info = entry.getValue();
			
			if(info.state == ACTIVITYSTATE.ACTIVE){
				activeAct = info.act;
				break;
			}		    
		}
		return activeAct;
	}
	
	public Activity getTopActivity(){		
		return topActivity;		
	}
	
	private class ActivityInfo{
		private Activity act;
		private ACTIVITYSTATE state;
		
		public ActivityInfo(){
			act = null;
			// The default state is overwritten as soon as updateActivity fills the object in.
			state = ACTIVITYSTATE.DESTROYED;
		}
	}
}
