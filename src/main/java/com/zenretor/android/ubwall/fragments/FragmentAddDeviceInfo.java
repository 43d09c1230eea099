package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivityAddDevice;
import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.BLEDevice;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.Device;

/**
 * This fragment is used to enter a device name and a serial number, when adding
 * a device through its serial number. It is also used after BLE discovery, 
 * where the user inputs a name and a note about the serial number is displayed.
 */
public class FragmentAddDeviceInfo extends FragmentBase {

	// The device to add
	private Device device=null;
	
	// UI items
	private EditText edtSerial=null;
	private EditText edtDeviceName=null;
	private TextView txtNote=null;
	
	/**
	 * Get an instance of this fragment
	 * 
	 * @param context The application context
	 * @return An instance of this fragment
	 */
	public static Fragment newInstance(Context context){
		FragmentAddDeviceInfo frag=new FragmentAddDeviceInfo();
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
        return R.layout.fragmentadddeviceinfo;
	}
	@Override
	protected void onInitialize() {

		// Get items
		edtSerial=(EditText)v.findViewById(R.id.edtSerial);
		edtDeviceName=(EditText)v.findViewById(R.id.edtDeviceName);
		txtNote=(TextView)v.findViewById(R.id.txtNote);
		
		// Adjust the 'back' command
		View leftCommand = v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack(false);
			}
		});

		// Adjust the 'done' command so that goes to the next fragment
		View rightCommand = v.findViewById(R.id.txtRightCmd);
		rightCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});
		
		edtSerial.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				onDone();
				return false;
			}
		});
		
	}
	@Override
	public void onBack() {
		// reload(null) keeps the current device and only refreshes the fields.
		reload(null);
	}
	@Override
	public void reload(Object param) {
		// Resume fragment
		if (param!=null && param instanceof BLEDevice){
			// BLE DISCOVERY ADDING DEVICE
			BLEDevice bleDevice=(BLEDevice)param;
			device=new Device(bleDevice.getName());
			device.setBLEDevice(bleDevice);
		}
		else if (param instanceof String){
			device=null;
		}
		// This is the default note, which is replaced below for BLE devices.
		txtNote.setText(R.string.device_serialnumbernotice);
		// A device without a BLEDevice, e.g. one created by onDone, matches neither branch, so the
		// fields keep their text.
		if (device==null){
			// MANUAL ADDING DEVICE
			edtSerial.setVisibility(View.VISIBLE);
			edtDeviceName.setText("");
			edtSerial.setText("");
			Configuration.showSoftKeyboard(Configuration.getAppContext(), edtDeviceName);
			edtDeviceName.requestFocus();
		}
		else if (device.getBLEDevice()!=null){
			// BLE DEVICE
			edtSerial.setVisibility(View.GONE);
			txtNote.setText(R.string.device_serialnumbernotice1);
			edtDeviceName.setText(device.getName());
			edtDeviceName.selectAll();
			Configuration.showSoftKeyboard(Configuration.getAppContext(), edtDeviceName);
		}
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

	
	private void onDone(){
		Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtDeviceName);
		// A null device, or one without a BLEDevice, means manual entry, where both serial and
		// name are required. Trimming rejects input that is only whitespace.
		if (device==null || device.getBLEDevice()==null){
			String deviceSerial=edtSerial.getText().toString().trim();
			String deviceName=edtDeviceName.getText().toString().trim();
			if (deviceSerial==null || deviceSerial.length()<=0 || 
					deviceName==null || deviceName.length()<=0){
				displayErrorMessage(R.string.err_datamissing);
				return;
			}
			// A device made by an earlier onDone keeps its contacts and shares, with the serial
			// and name now in the fields.
			if (device==null)
				device=new Device(deviceSerial, deviceName);
			else {
				device.setSerialNumber(deviceSerial);
				device.setName(deviceName);
			}
		}
		else{
			String deviceName=edtDeviceName.getText().toString().trim();
			if (deviceName==null || deviceName.length()<=0){
				displayErrorMessage(R.string.err_inutdevicename);
				return;
			}
			device.setName(deviceName);
		}			

		// The first non-null parent activity type receives the device, checked in the same order
		// as in FragmentAddDevice.
		if (getParentActivityUbTrack()!=null)
			getParentActivityUbTrack().goToAlertSettings(FragmentActivityUbTrack.FRAGMENTADDDEVICEINFO, device);
    	else if (getParentActivityAddDevice()!=null)
    		getParentActivityAddDevice().goToAlertSettings(FragmentActivityAddDevice.FRAGMENTADDDEVICEINFO, device);
    	else if (getParentActivityUbGate()!=null)
    		getParentActivityUbGate().goToFragmentAlertSettings(FragmentActivityUbGate.FRAGMENTADDDEVICEINFO, device);
	}
	
}
