/*
 * Drives a firmware upgrade of a Bluetooth LE device and shows its progress on screen. reload
 * receives the FirmwareUpdate, resets the progress views and checks the Bluetooth state, asking
 * the user to turn Bluetooth on when it is disabled. startUpgrade unlocks the device first when it
 * is in NORMAL mode, then hands off to performUpgrade. The listener passed to
 * DataAccess.updateBLEDevice posts its progress, completion and error callbacks through handler,
 * and the run ends in finalizeUpgrade or processUpgradeError. The parent activity is marked as
 * programming at the start and finished on the completion and error paths; onInitialize must bind
 * the views before reload runs.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.FirmwareUpdate;
import com.zenretor.android.ubwall.data.providers.BLEProvider;

public class FragmentUpgrade extends FragmentBase{
	
	/**
	 * Holds the update being applied. Only reload assigns it, and only when given a
	 * FirmwareUpdate, so reload(null) reuses the last one.
	 */
	private FirmwareUpdate fUpdate = null;
	
    /**
     * The context argument is not used; the fragment gets its data later through reload.
     */
    public static Fragment newInstance(Context context){
    	FragmentUpgrade frag = new FragmentUpgrade();
        return frag;
    }
    
	private TextView txtRate = null;
	private ProgressBar progressBar = null;
	private TextView txtEstimated = null;
	private TextView txtLog = null;
	private TextView txtTitle = null;

	@Override
	protected void onFragmentHidden() {
		
	}
	
	@Override
	protected void onFragmentVisible() {
		
	}
	
	@Override
	public int getContentView() {
		return R.layout.fragmentupgrade;
	}
	
	@Override
	protected void onInitializeListeners(Activity activity) {
		
	}

	@Override
	protected void onInitialize() {
		// reload and the listener callbacks use these views without null checks, so this binding
		// must happen before any of them run.
		txtRate = (TextView)v.findViewById(R.id.txtRate);
		progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
		txtEstimated = (TextView)v.findViewById(R.id.txtEstimated);
		txtLog = (TextView)v.findViewById(R.id.txtLog);
		txtTitle = (TextView)v.findViewById(R.id.txtTitle);
	}

	@Override
	protected void onActivityCreated() {
	}

	@Override
	public void onBack() {
		// Passes null so the stored fUpdate is kept; the screen resets and, if Bluetooth is on and
		// the device is set, the upgrade path starts again.
		reload(null);
	}

	@Override
	public void reload(Object param) {
		// The progress display is reset before any branch, so a reload always starts from 0% and
		// the default estimate text.
		txtLog.setText("");
		txtEstimated.setText(R.string.ble_estimated);
		progressBar.setProgress(0);
		txtRate.setText("0%");
		// Any param that is not a FirmwareUpdate is ignored and the previous fUpdate stays in
		// place.
		if (param != null && param instanceof FirmwareUpdate){
			fUpdate = (FirmwareUpdate)param;
		}
		// The whole chain fUpdate, device and BLE device must be non-null to show the title.
		// Otherwise an error is shown and goBack runs twice, first with false and then with true.
		// Execution still reaches the Bluetooth check below, where the same null check keeps
		// startUpgrade from running.
		if (fUpdate != null && fUpdate.getDevice() != null && fUpdate.getDevice().getBLEDevice() != null){
			String text = String.format(getResources().getString(R.string.ble_upgradingdevice), fUpdate.getDevice().getName());
			txtTitle.setText(text);
		}
		else{
			displayErrorMessage(R.string.err_generic);
			goBack(false);
			goBack(true);
		}
		
		// Only DISABLED and ENABLED are handled; any other state leaves the screen reset with no
		// upgrade started.
		Configuration.BluetoothState state = Configuration.checkBluetoothState();
		if (state == Configuration.BluetoothState.DISABLED){
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity).setMessage(R.string.ble_bluetoothdisabled);
			
			builder = builder.setPositiveButton(R.string.ble_enable, new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int which) 
	            	{ 
	            		dialog.dismiss();
	            		// If enabling succeeds, this follows the same device check as the ENABLED
	            		// branch; if it fails, only an error is shown and the fragment stays open.
	            		if (Configuration.enableBluetooth()){
	            			if (fUpdate != null && fUpdate.getDevice() != null && fUpdate.getDevice().getBLEDevice() != null){
	            				startUpgrade();
	            			}
	            			else{
	            				// The error and navigation happen only while the parent activity
	            				// is available.
	            				if (getParentActivityFirmwareUpdates() != null){
	                				displayErrorMessage(R.string.ble_errdeviceconnect);
	                				goBack(true);
	                			}
	            			}
	            		}
	            		else{
	            			displayErrorMessage(R.string.err_bluetoothenableerror);
	            		}
	            	}});
			 
			builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int which) 
	            	{ 
	            	dialog.dismiss();
	            	goBack(false);
	            	}})
	            	.show();	 
		}
		else if (state == Configuration.BluetoothState.ENABLED){
			if (fUpdate != null && fUpdate.getDevice() != null && fUpdate.getDevice().getBLEDevice() != null){
				startUpgrade();
			}
			else{
				if (getParentActivityFirmwareUpdates() != null){
    				displayErrorMessage(R.string.ble_errdeviceconnect);
    				goBack(true);
    			}
			}
		}
	}

	@Override
	protected void onRestoreState(Bundle savedInMemoryState) {
		
	}

	@Override
	protected void onSaveState(Bundle outState) {
		
	}
	
	/**
	 * The caller has already checked that the fUpdate chain is non-null. A device in NORMAL mode
	 * must be unlocked before the upgrade; in any other mode performUpgrade runs directly. The
	 * setup dialog is passed on and dismissed at onUpgradeStart or on an error.
	 */
	private void startUpgrade(){
		if (getParentActivityFirmwareUpdates() != null){
			getParentActivityFirmwareUpdates().setIsProgramming();
			final ProgressDialog pDialog = showProgressDialog(R.string.ble_upgradesetuprogress);
			if (fUpdate.getDevice().getBLEDevice().getMode() == BLEProvider.MODE.NORMAL){
				DataAccess.getInstance().unlockBLEDevice(fUpdate.getDevice().getBLEDevice().getDevice(), new BLEProvider.IBLEDeviceUnlockListener(){
					@Override
					public void onDeviceUnlocked() {
						handler.post(
			            new Runnable() {
			                @Override
			                public void run() {
			                	performUpgrade(fUpdate, pDialog);
							}
			            });
					}

					@Override
					public void onError(final int errCode, final int msg) {
						// The dialog is dismissed right in the callback; the rest of the error
						// handling is posted through handler.
						if (pDialog != null)
							pDialog.dismiss();
						handler.post(
			            new Runnable() {
			                @Override
			                public void run() {
			                	if (getParentActivityFirmwareUpdates() != null){
			                		getParentActivityFirmwareUpdates().setFinishedProgramming();
			                		displayErrorMessage(msg);
			                		goBack(true);
			                	}
							}
			            }); 
					}
				});
			}
			else{
				performUpgrade(fUpdate, pDialog);
			}
		}
	}
	
	/**
	 * The listener is expected to signal onUpgradeStart before onUpgradeProgress, because the
	 * bar's maximum is set there and progress values are raw block counts.
	 */
	private void performUpgrade(final FirmwareUpdate firmwareUpdate, final ProgressDialog pDialog){
		DataAccess.getInstance().updateBLEDevice(firmwareUpdate.getDevice().getBLEDevice().getMacAddress(), firmwareUpdate, new BLEProvider.IBLEUpgradeListener(){

			@Override
			public void onDeviceFound(BluetoothDevice device) {
				// Writes the found device onto fUpdate's BLE device. startUpgrade passes fUpdate
				// as firmwareUpdate, so both refer to the same object.
				fUpdate.getDevice().getBLEDevice().setBluetoothDevice(device);
			}

			@Override
			public void onUpgradeProgress(final BLEProvider.ProgInfo info) {
				handler.post(
            	new Runnable() {
                @Override
                public void run() {
                	// The bar's max is nBlocks, so iBlocks can be used directly as the progress
                	// value.
                	progressBar.setProgress(info.iBlocks);
                	displayPercentage(info);
				}
            	});
			}

			@Override
			public void onUpgradeStart(final BLEProvider.ProgInfo info) {
				handler.post(
            	new Runnable() {
                @Override
                public void run() {
                	if (pDialog != null)
						pDialog.dismiss();
                	// The setup dialog stays visible until the first start callback arrives.
                	progressBar.setMax(info.nBlocks);
				}
            	});
			}

			@Override
			public void onUpgradeComplete() {
				handler.post(
            	new Runnable() {
                @Override
                public void run() {
                	finalizeUpgrade();
                }});
			}

			@Override
			public void onError(final int errCode, final int msg) {
				handler.post(
            	new Runnable() {
                @Override
                public void run() {
                	if (pDialog != null)
						pDialog.dismiss();
                	processUpgradeError(errCode, msg);
                }});
			}

			@Override
			public void onTimeRemaining(final long timeMS) {
				handler.post(
            	new Runnable() {
                @Override
                public void run() {
                	displayRemainingTime(timeMS);
                }});
			}
		});
	}
	
	private void displayPercentage(BLEProvider.ProgInfo info){
		// Integer percent is computed before the float division. Example: iBlocks 37 and nBlocks
		// 120 give 3700/120 = 30.833334. Because that is 10 or more, it is cut to 5 characters,
		// giving "30.83%". With 5 blocks, 500/120 = 4.1666665 is cut to 4 characters, giving
		// "4.16%". The value is truncated, not rounded.
		float rate = (info.iBlocks * 100) / (float) info.nBlocks;
		String r = String.valueOf(rate);
		
		if ((rate / 10.0F) < 1.0F){
			if (r.length() > 4) r = r.substring(0, 4);
		}
		else{
			if (r.length() > 5) r = r.substring(0, 5);
		}
		
		txtRate.setText(r + "%");
	}
	
	private void displayRemainingTime(long timeMS){
		// Example: 125500 ms gives sec 125, mins 2 and secs 5, padded to "05", so the text reads
		// "Estimated: 2:05". Java division truncates toward zero, so -65000 ms gives -1 and -5,
		// and Math.abs turns that into "1:05".
		int sec = (int)(timeMS / 1000);
		int mins = sec / 60;
		int secs = sec % 60;
		
		String seconds = String.valueOf(Math.abs(secs));
		if (seconds.length() == 1)
			seconds = "0" + seconds;
		
		txtEstimated.setText("Estimated: " + Math.abs(mins) + ":" + seconds);
	}
	
	private void processUpgradeError(final int errCode, final int msg){
		// The message is always shown while the parent is present. Only errCode 430 leaves the
		// screen: goBack(false) runs at once, the update file is deleted on a background thread,
		// and goBack(true) is posted after the delete returns. Other codes keep the fragment open.
		if (getParentActivityFirmwareUpdates() != null){
			getParentActivityFirmwareUpdates().setFinishedProgramming();
			displayErrorMessage(msg);
			if (errCode == 430){
				goBack(false);
				new Thread(
					new Runnable() {
			        @Override
			        public void run() {
			        	DataAccess.getInstance().deleteFirmwareUpdateFile(fUpdate);
			        	handler.post(
				            new Runnable() {
				                @Override
				                public void run() {
				                	goBack(true);
				                }});
			        }
			     }).start();
			}
		}
	}
	
	/**
	 * The parent is marked finished before the finalizing dialog appears. Nothing runs if the
	 * parent activity is gone.
	 */
	private void finalizeUpgrade(){
		if (getParentActivityFirmwareUpdates() != null){
			getParentActivityFirmwareUpdates().setFinishedProgramming();
			 ProgressDialog progressDialog = showProgressDialog(R.string.ble_upgradefinalizerogress);
	         onSuccessfulUpdate(progressDialog);
		}
	}
	
	/**
	 * The background thread only posts back to handler. That posted runnable dismisses the dialog,
	 * shows the success message and calls goBack(false) and then goBack(true), the same pair used
	 * by reload's error path.
	 */
	private void onSuccessfulUpdate(final ProgressDialog progressDialog){	     
		 new Thread(
	     new Runnable() {
	        @Override
	        public void run() {
	        	handler.post(
	            new Runnable() {
	                @Override
	                public void run() {
	                	if (progressDialog != null)
	        				progressDialog.dismiss();
	                	displayErrorMessage(R.string.ble_updatesuccess);
	                	goBack(false);
	                	goBack(true);
	                }});
	        }
	     }).start();
	}
}
