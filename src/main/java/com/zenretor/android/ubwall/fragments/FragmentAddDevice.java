package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zenretor.android.ubwall.FragmentActivityAddDevice;
import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;

/**
 * The fragment that is displayed when the app starts and no devices are registered.
 * User can manually add a device or can add a device through BTLE discovery.
 */
public class FragmentAddDevice extends FragmentBase {

	/**
	 * Get an instance of this fragment
	 * 
	 * @param context The application context
	 * @return An instance of this fragment
	 */
	public static Fragment newInstance(Context context){
		FragmentAddDevice frag=new FragmentAddDevice();
		return frag;
	}
	@Override
	protected void onFragmentHidden() {
		
	}
	@Override
	protected void onFragmentVisible() {
		
	}
	@Override
	public int getContentView() {
        return R.layout.fragmentadddevice;
	}
	@Override
	protected void onInitialize() {
		// 'Back' command
		View leftCommand = v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack(false);
			}
		});
		
		// Command to add the device through manual entry
		View rlTextInput = v.findViewById(R.id.rlTextInput);
		rlTextInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Parent activity types are checked in this fixed order and the first non-null one
			    // handles the click. If none matches, the click does nothing. The "manual" string
			    // makes FragmentAddDeviceInfo.reload reset to manual entry.
			    if (getParentActivityUbTrack()!=null)
			    	getParentActivityUbTrack().goToFragmentAddDeviceInfo(FragmentActivityUbTrack.FRAGMENTADDDEVICE, "manual");
				else if (getParentActivityAddDevice()!=null)
					getParentActivityAddDevice().goToFragmentAddDeviceInfo(FragmentActivityAddDevice.FRAGMENTADDDEVICE, "manual");
		    	else if (getParentActivityUbGate()!=null)
		    		getParentActivityUbGate().goToFragmentAddDeviceInfo(FragmentActivityUbGate.FRAGMENTADDDEVICE, "manual");
			}
		});

		// Command to add the device through BTLE discovery
		View rlViaBluetooth = v.findViewById(R.id.rlViaBluetooth);
		rlViaBluetooth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Same ordering as the manual command, and each parent gets the same first
			    // argument as in the manual entry call.
			    if (getParentActivityUbTrack()!=null)
			    	getParentActivityUbTrack().goToFragmentDeviceDiscovery(FragmentActivityUbTrack.FRAGMENTADDDEVICE);
	    		else if (getParentActivityAddDevice()!=null)
					getParentActivityAddDevice().goToFragmentDeviceDiscovery(FragmentActivityAddDevice.FRAGMENTADDDEVICE);
				else if (getParentActivityUbGate()!=null)
					getParentActivityUbGate().goToFragmentDeviceDiscovery(FragmentActivityUbGate.FRAGMENTADDDEVICE);
			}
		});		
	}
	@Override
	public void onBack() {
		
	}
	@Override
	public void reload(Object param) {
		
	}
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		
	}

	@Override
	protected void onInitializeListeners(Activity parentActivity) {
		
	}
	@Override
	protected void onSaveState(Bundle outState) {
		
	}
	@Override
	protected void onActivityCreated() {
		
	}
}
