/*
 * Base for the app's fragments. It inflates the subclass layout, restores saved state, records
 * which kind of host activity it lives in and registers itself with that host. Subclasses supply
 * the layout and the hooks called along the way: onInitializeListeners at attach, onRestoreState
 * and onInitialize while the view is built, onActivityCreated, and onSaveState. Visibility changes
 * of a shown fragment reach onFragmentVisible or onFragmentHidden. Navigation, error dialogs and
 * device selection are forwarded to the host, and battery helpers turn a percentage into display
 * text and an icon.
 */
package com.zenretor.android.ubwall.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenretor.android.ubwall.FragmentActivityAddDevice;
import com.zenretor.android.ubwall.FragmentActivityFirmwareUpdates;
import com.zenretor.android.ubwall.FragmentActivitySett;
import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.text.DecimalFormat;

public abstract class FragmentBase extends Fragment {
	
	/**
	 * Kind of host activity, set in onCreateView from the host's class.
	 */
	public enum TYPE {
		UBTRACK,
		UBGATE,
		ADDDEVICE,
		FIRMWAREUPDATES,
		SETTINGS
	}
	
	/**
	 * Stays UBTRACK when the host matches none of the checked classes or the fragment has no
	 * activity yet.
	 */
	protected TYPE type = TYPE.UBTRACK;
	protected Handler handler = new Handler();
	/**
	 * Root of the inflated layout, set in onCreateView; null until then.
	 */
	protected View v = null;
	/**
	 * Set in onAttach and not cleared anywhere here, so it keeps the last host after detaching.
	 */
	protected Activity parentActivity = null;
    /**
     * True from the end of onCreateView until onDestroyView.
     */
    private boolean active = false;
    /**
     * Last visibility hint, recorded as true only when the fragment was already shown as the hint
     * arrived.
     */
    private boolean myVisibleToUser = false;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	
	    // A hint that reaches a fragment not currently shown (no view yet, hidden or detached)
	    // only resets the flag to false and fires neither callback; for example, a true hint
	    // before onCreateView leaves it false.
	    if(isVisible() == true) {
	    	
	        if(isVisibleToUser == false) { // not visible
	            
	        	myVisibleToUser = false;
	        	
	        	onFragmentHidden();
	        }
	        else { // visible	        	
	        	
	        	this.myVisibleToUser = true;
	        	
	    		onFragmentVisible();	        	
	        }
	    } else {
	    	
	    	myVisibleToUser = false;
	    }		
	}	
	
	
	@Override
	public void onAttach(Activity activity) {
	
		super.onAttach(activity);         
		// Stored before onInitializeListeners so subclasses can already use parentActivity there.
		parentActivity = activity;
        onInitializeListeners(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		ViewGroup root = null;
		
		// Inflated without a parent; the fragment manager attaches the returned view.
		root = (ViewGroup) inflater.inflate(getContentView(), null);

		v = root; 

		// Restored before the host type is found and before onInitialize, so initialization sees
		// saved values.
		if(savedInstanceState != null) {
			
			onRestoreState(savedInstanceState);
		}        		
		
		FragmentActivity act = getActivity();
		if(act != null) {
			
			if(act instanceof FragmentActivityUbTrack) {

				type = TYPE.UBTRACK;
			}
			else if(act instanceof FragmentActivityUbGate) {

				type = TYPE.UBGATE;
			}
			else if(act instanceof FragmentActivityAddDevice) {

				type = TYPE.ADDDEVICE;
			}
			else if(act instanceof FragmentActivityFirmwareUpdates) {

				type = TYPE.FIRMWAREUPDATES;
			}
			else if(act instanceof FragmentActivitySett) {

				type = TYPE.SETTINGS;
			}			
		}
		
		onInitialize();
		
		// The host must be a FragmentActivityBase, since saveFragment is reached through a cast.
		setActive(true);
		((FragmentActivityBase)getActivity()).saveFragment(this);
		
		return root;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Forwards to the subclass hook once the host activity's onCreate has finished.
		onActivityCreated();
	}	

	@Override
    public void onStart() {
        super.onStart();
    }
    
	@Override
    public void onDestroyView() {

        // Cleared before the view goes away, so isActive() reports false from here on.
        setActive(false);
        
        super.onDestroyView();
    }

	
    @Override
    public void onResume() {

        super.onResume();
    }	
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Subclass state goes into the framework's bundle and comes back to onRestoreState in
		// onCreateView.
		onSaveState(outState);
	}
    	
	public abstract void onBack();
    
	protected abstract void onInitialize();
	
	protected abstract void onInitializeListeners(Activity activity);
	
	public abstract int getContentView();
	
	protected abstract void onSaveState(Bundle outState);

	protected abstract void onRestoreState(Bundle savedInstanceState);
	
	public abstract void reload(Object data);
	
	protected abstract void onFragmentVisible(); 
	
	protected abstract void onFragmentHidden();  
	
	protected abstract void onActivityCreated();	
	
	
	/**
	 * Forwards to a UbTrack host first, then a UbGate host; any other host makes this a no-op.
	 */
	public void invalidateToDeviceSettings(Device device) {
		
		if(this.getParentActivityUbTrack() != null) {
			
			this.getParentActivityUbTrack().invalidateToDeviceDetails(device);
		}
		else if(this.getParentActivityUbGate() != null) {
			
			this.getParentActivityUbGate().invalidateToDeviceDetails(device);
		}
	}	
	
	/**
	 * Asks a UbGate host first, then a UbTrack host; returns null for any other host or when
	 * detached.
	 */
	public Device getInitialDevice() {
		
		Device dev = null;
		
		if(this.getParentActivityUbGate() != null) {
			
			dev = this.getParentActivityUbGate().getInitialDevice();
		}
		else if(this.getParentActivityUbTrack() != null) {
			
			dev = this.getParentActivityUbTrack().getInitialDevice();
		}		
		
		return dev;
	}	

	public void setInitialDevice(Device device) {
		
		if(this.getParentActivityUbGate() != null) {
			
			this.getParentActivityUbGate().setInitialDevice(device);
		}
		else if(this.getParentActivityUbTrack() != null) {
			
			this.getParentActivityUbTrack().setInitialDevice(device);
		}				
	}	
	
	/**
	 * This and the forwarding methods below do nothing when the fragment is detached or the host
	 * is not a FragmentActivityBase.
	 */
	public void goHome() {
		
		FragmentActivity act = getActivity();
		
		if(act != null && act instanceof FragmentActivityBase) {
			
			((FragmentActivityBase)act).goHome();
		}
	}
	
	public void gotoStartPage(boolean signinPage) {
		
		FragmentActivity act = getActivity();
		
		if(act != null && act instanceof FragmentActivityBase) {
			
			((FragmentActivityBase)act).gotoStartPage(signinPage);
		}		
	}
	
	public void setHomeNeedsRefresh() {
		
		FragmentActivity act = getActivity();
		
		if(act != null && act instanceof FragmentActivityBase) {
			
			((FragmentActivityBase)act).setHomeNeedsRefresh();
		}
	}	
	
	/**
	 * Returns null when the fragment has no context, so callers must check before dismissing.
	 */
	public ProgressDialog showProgressDialog() {
		
		ProgressDialog pd = null;
		
		if(getContext() != null) {
			
			pd = ProgressDialog.show(getContext(), "", getResources().getString(R.string.generic_progress));
		}
		
		return pd;
	}	
	
	public ProgressDialog showProgressDialog(int textResID) {
		
		ProgressDialog pd = null;
		
		if(getContext() != null) {
			
			pd = ProgressDialog.show(getContext(), "", getResources().getString(textResID));
		}
		
		return pd;
	}	
	
	public void goBack(boolean usingHistory) {
		
		FragmentActivity act = getActivity();
		
		if(act != null && act instanceof FragmentActivityBase) {
			
			((FragmentActivityBase)act).goBack(usingHistory);
		}		
	}
	
	public void displayErrorMessage(UbWallResult result) {
		
		FragmentActivity act = getActivity();
		
		if(act != null && act instanceof FragmentActivityBase) {
			
			((FragmentActivityBase)act).displayErrorMessage(result);
		}
	}
	
	public void displayErrorMessage(int resID) {
		
		FragmentActivity act = getActivity();
		
		if(act != null && act instanceof FragmentActivityBase) {
			
			((FragmentActivityBase)act).displayErrorMessage(resID);
		}
	}
	
	public void displayErrorMessage(String message) {
		
		FragmentActivity act = getActivity();
		
		if(act != null && act instanceof FragmentActivityBase) {
			
			((FragmentActivityBase)act).displayErrorMessage(message);
		}
	}	
	
	/**
	 * Each getParentActivity method returns the host cast to one type, or null when detached or
	 * when the host is of another type.
	 */
	public FragmentActivityUbTrack getParentActivityUbTrack() {

		FragmentActivityUbTrack actUbTrack = null;
		
		FragmentActivity act = getActivity();
		if(act != null && act instanceof FragmentActivityUbTrack) {

			actUbTrack = (FragmentActivityUbTrack) act;
		}		
		
		return actUbTrack;
	}	
	
	public FragmentActivityUbGate getParentActivityUbGate() {
		
		FragmentActivityUbGate actUbGate = null;
		
		FragmentActivity act = getActivity();
		if(act != null && act instanceof FragmentActivityUbGate) {

			actUbGate = (FragmentActivityUbGate) act;
		}		
		
		return actUbGate;
	}		
	
	public FragmentActivityAddDevice getParentActivityAddDevice() {

		FragmentActivityAddDevice actAddDevice = null;
		
		FragmentActivity act = getActivity();
		if(act != null && act instanceof FragmentActivityAddDevice) {

			actAddDevice = (FragmentActivityAddDevice) act;
		}			
		
		return actAddDevice;
	}

	public FragmentActivityFirmwareUpdates getParentActivityFirmwareUpdates() {

		FragmentActivityFirmwareUpdates actFirmwareUpdates = null;
		
		FragmentActivity act = getActivity();
		if(act != null && act instanceof FragmentActivityFirmwareUpdates) {

			actFirmwareUpdates = (FragmentActivityFirmwareUpdates) act;
		}			
		
		return actFirmwareUpdates;
	}	

	public FragmentActivitySett getParentActivitySettings() {

		FragmentActivitySett actFirmwareUpdates = null;
		
		FragmentActivity act = getActivity();
		if(act != null && act instanceof FragmentActivitySett) {

			actFirmwareUpdates = (FragmentActivitySett) act;
		}			
		
		return actFirmwareUpdates;
	}		
	
    public boolean isActive() {
        
    	return active;
    }

    protected void setActive(boolean flag) {
        
        this.active = flag;
    }	
	
    /**
     * DecimalFormat "0%" multiplies by 100 and rounds to a whole percent. A full battery, or 99
     * while charging, is shown as 100%; otherwise the level is divided by 100, so 45 becomes 0.45
     * and then "45%".
     */
    protected String getBatteryLevel(int batteryLevel, boolean isCharging) {
        
		String level;
		
		DecimalFormat df = new DecimalFormat("0%"); 
		
		df.format(0);
		if(batteryLevel == 100 || (batteryLevel == 99 && isCharging)) {						
			
			level = df.format(1);								
		}
		else {
		
			float bLevel = (float)batteryLevel/(float)100;
			level = df.format(bLevel);						
		}
		
    	return level;
    }	
    
    /**
     * Picks a band and a charging or plain variant. 100 (or 99 while charging) gets the full icon,
     * then the bands are at least 80, 60, 40 and 20, and everything below, including negative
     * values, gets the low icon. For example, 99 not charging gives battery080 and 19 charging
     * gives batterycharginglow.
     */
    protected int getBatteryImageResourceID(int batteryLevel, boolean isCharging) {
        int res;
        
		if(batteryLevel == 100 || (batteryLevel == 99 && isCharging)) {
			if(!isCharging)
				res = R.drawable.battery100;					
			else
				res = R.drawable.batterycharging100;
		}
		else if(batteryLevel >= 80) {
			if(!isCharging)
				res = R.drawable.battery080;					
			else
				res = R.drawable.batterycharging080;
		}
		else if(batteryLevel >= 60) {
			if(!isCharging)
				res = R.drawable.battery060;					
			else
				res = R.drawable.batterycharging060;
		}
		else if(batteryLevel >= 40) {
			if(!isCharging)
				res = R.drawable.battery040;					
			else
				res = R.drawable.batterycharging040;
		}
		else if(batteryLevel >= 20) {
			if(!isCharging)
				res = R.drawable.battery020;					
			else
				res = R.drawable.batterycharging020;
		}
		else {
			if(!isCharging)
				res = R.drawable.batterylow;					
			else
				res = R.drawable.batterycharginglow;
		}
    	
    	return res;
    }      
    
    
    /**
     * Reflects the last hint from setUserVisibleHint; it is false whenever that hint arrived while
     * the fragment was not shown.
     */
    protected boolean isMyVisibleToUser() {
    	
    	return myVisibleToUser;
    }
}
