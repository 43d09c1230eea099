/*
 * Lists the users a device is shared with, and lets the user add shares, remove shares and, for a
 * device not yet saved, register it on the server. reload receives the Device, picks the
 * description text and calls loadUsers, which inflates one row per shared Profile into llContent
 * and tags each remove icon with its Profile. A confirmed remove runs removeShare on a worker
 * thread and posts the outcome back through handler, which updates the device and calls reload
 * again. onInitialize must run before reload, because reload writes to txtDeviceName.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivityAddDevice;
import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.util.ArrayList;

public class FragmentSharingSettings extends FragmentBase {
	/**
	 * Set by reload whenever it gets a non-null parameter; the worker threads in removeShare and
	 * setNewDevice read and change this same object.
	 */
	private Device device = null;
	/**
	 * Rows added by the last loadUsers call, kept so the next call removes exactly those views and
	 * leaves the other children of llContent in place.
	 */
	private ArrayList<View> userItems = new ArrayList<View>();
	private TextView txtDeviceName = null;

	/**
	 * One listener serves every remove icon and takes the Profile from the clicked view's tag; a
	 * view without a Profile tag, or a fragment with no context, does nothing.
	 */
	private View.OnClickListener removeShareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (v.getTag() != null	&& v.getTag() instanceof Profile) {
				if (getContext() != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Profile p = (Profile)v.getTag();
								removeShare(p);
								break;
							}
						}
					};
					builder.setMessage(R.string.sharing_reallydeleteshare)
					.setPositiveButton(R.string.generic_yes, dialogClickListener)
					.setNegativeButton(R.string.generic_no, dialogClickListener).show();
				}
			}
		}
	};
	
	public static Fragment newInstance(Context context) {
		FragmentSharingSettings frag = new FragmentSharingSettings();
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
	    return R.layout.fragmentsharingsettings;
	}
	
	@Override
	protected void onInitialize() {
        txtDeviceName = (TextView)(v.findViewById(R.id.txtDeviceName));

        View  leftCommand = v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack(false);
			}
		});	
		
		// Hidden by default; setNewDevice shows it and replaces this empty listener with the save
		// action, and setOldDevice hides it again.
		View rightCommand = v.findViewById(R.id.txtRightCmd);
		rightCommand.setVisibility(View.GONE);
		rightCommand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});	
	
		View rlAddShare = v.findViewById(R.id.rlAddShare);
		rlAddShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        // The parent activities are checked in the order UbTrack, UbGate, AddDevice, and
		        // the first one found opens the user lookup with its own FRAGMENTSHARINGSETTINGS
		        // constant and the current device; with none of them, nothing happens.
		        if (getParentActivityUbTrack() != null)
		        	getParentActivityUbTrack().goToFragmentLookupUser(FragmentActivityUbTrack.FRAGMENTSHARINGSETTINGS, device);
		        else
		        	if (getParentActivityUbGate() != null)
		        		getParentActivityUbGate().goToFragmentLookupUser(FragmentActivityUbGate.FRAGMENTSHARINGSETTINGS, device);
				else
					if (getParentActivityAddDevice() != null)
						getParentActivityAddDevice().goToFragmentLookupUser(FragmentActivityAddDevice.FRAGMENTSHARINGSETTINGS, device);
			}
		});	
	}

	@Override
	public void onBack() {
	}

	@Override
	public void reload(Object param) {
		// A null parameter keeps the current device, so reload(null) just refreshes the screen.
		if (param != null)
		    device = (Device)param;
		
		TextView txttDescription = (TextView)v.findViewById(R.id.txtAlertDescription);
		// The wizard text is used for the add-device type, a missing device, a device without a
		// server id (id below zero) and the UbGate type; only a saved device under any other type,
		// e.g. id 12 under UbTrack, gets the plain sharing text.
		if (type == TYPE.ADDDEVICE || device == null || device.getId() < 0)
			txttDescription.setText(R.string.sharing_wizarddescription);
		else if (type == TYPE.UBGATE) 
			txttDescription.setText(R.string.sharing_wizarddescription);
		else
			txttDescription.setText(R.string.sharing_description);
		
		if (device != null) {
			TextView txtTitle = (TextView)(v.findViewById(R.id.txtTitle));
		    txtTitle.setText(getResources().getString(R.string.sharing_title));
		    loadUsers();
			// A non-negative id means the device already exists on the server, so the save command
			// stays hidden; a negative id shows it so the device can be registered.
			if (device.getId() >= 0)
				setOldDevice();
			else
				setNewDevice();
		}
		
		if (device != null)
		    txtDeviceName.setText(device.getName());
		else
			txtDeviceName.setVisibility(View.GONE);
	}

	@Override
	protected void onRestoreState(final Bundle savedInstanceState) {
	}

	@Override
	protected void onInitializeListeners(final Activity parentActivity) {
	}

	@Override
	protected void onSaveState(final Bundle outState) {
	}

	@Override
	protected void onActivityCreated() {
	}
	
	private void loadUsers() {
		if (getContext() == null)
			return;
		
		// Row height of 40 dp and margin of 10 dp in pixels; at density 2.0 that gives 80 and 20,
		// with any fraction cut off by the cast.
		int height  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		int margin  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout llContent = (LinearLayout)(v.findViewById(R.id.llContent));
		
		// Removing the stored rows one by one, instead of clearing llContent, keeps the layout's
		// fixed children.
		if (userItems.size() > 0) {
			for (View v : userItems) {
				llContent.removeView(v);
			}
		}
		userItems.clear();
		
		// Checked after the old rows are gone, so a missing device or user list leaves an empty
		// list rather than stale rows.
		if (device == null || device.getUsers() == null)
			return;
		
		for (Profile p : device.getUsers()) {
			// Inflated without a parent, so the row gets its layout params from addView; that is
			// why height and margins are set only after the row is added.
			View view = inflater.inflate(R.layout.view_item, null);
			llContent.addView(view);
			
			view.getLayoutParams().height = height;
			((LinearLayout.LayoutParams)view.getLayoutParams()).leftMargin = margin;
			((LinearLayout.LayoutParams)view.getLayoutParams()).rightMargin = margin;
			((LinearLayout.LayoutParams)view.getLayoutParams()).topMargin = margin;
			
			((TextView)view.findViewById(R.id.txtName)).setText(p.getFirstName() + " " + p.getLastName());
			// The Profile rides on the remove icon so the single shared listener knows which user
			// the click is for.
			view.findViewById(R.id.ivRemove).setTag(p);
			view.findViewById(R.id.ivRemove).setOnClickListener(removeShareClickListener);
			
			userItems.add(view);
		}
	}
	private void removeShare(final Profile p) {
		final ProgressDialog pDialog = showProgressDialog();
		new Thread(new Runnable() {
			public void run() {
				// Starts as success, so for a device without a server id the server call is
				// skipped and the user is only dropped from the local list that setNewDevice later
				// shares.
				UbWallResult result = new UbWallResult(UbWallResult.UBWALLCODE.SUCCESS);
				if (device.getId() >= 0)
					result = DataAccess.getInstance().unShareUbWallDevice(device.getId(), device.getDeviceClass().ordinal(), p.getUserID());
				
				final UbWallResult res = result;
				handler.post(new Runnable() {
					public void run() {
						if (pDialog != null)
							pDialog.dismiss();

						// On success the user leaves the device's list and reload rebuilds the
						// rows; on failure the list stays as it was and the error is shown.
						if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
							device.removeUser(p);
							reload(device);
						}
						else
							displayErrorMessage(res);
					}
				});
			}
		}).start();
	}
	
	private void setOldDevice() {
		View rightCommand = v.findViewById(R.id.txtRightCmd);
		rightCommand.setVisibility(View.GONE);
	}

	/**
	 * The save action runs on a worker thread: register the device if it has no id, share it with
	 * every listed user, then report to the parent activity.
	 */
	private void setNewDevice() {
		View rightCommand = v.findViewById(R.id.txtRightCmd);
		rightCommand.setVisibility(View.VISIBLE);
		rightCommand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				final ProgressDialog pDialog = showProgressDialog();
				new Thread(new Runnable() {
					public void run() {
						UbWallResult result = null;
						// A device that already has an id counts as registered; otherwise one
						// without a BLE device is added by serial number, and one with a BLE
						// device by its IMSI, firmware version and model number, both along with
						// the name, four mobiles and four emails.
						if (device.getId() >= 0)
							result = new UbWallResult(UbWallResult.UBWALLCODE.SUCCESS);
						else if (device.getBLEDevice() == null)
							result = DataAccess.getInstance().addManualUbWallDevice(
									device.getSerialNumber(),
									device.getName(),
									device.getMobile1(),
									device.getMobile2(),
									device.getMobile3(),
									device.getMobile4(),
									device.getEmail1(),
									device.getEmail2(),
									device.getEmail3(),
									device.getEmail4());
						else
							result = DataAccess.getInstance().addBLEUbWallDevice(
									device.getBLEDevice().getImsi(),
									device.getBLEDevice().getFirmwareVersion(),
									device.getBLEDevice().getModelNumber(),
									device.getName(),
									device.getMobile1(),
									device.getMobile2(),
									device.getMobile3(),
									device.getMobile4(),
									device.getEmail1(),
									device.getEmail2(),
									device.getEmail3(),
									device.getEmail4());
						
						// A successful registration carries the new id and a class index; an index
						// outside CLASSTYPE, or any other exception there, leaves the device class
						// unchanged.
						if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS && result.getData() != null)
						{
							JSONProvider.NewDeviceInfo info = (JSONProvider.NewDeviceInfo)result.getData();
							device.setId(info.deviceID);
							
							try
							{
								device.setDeviceClass(DataAccess.CLASSTYPE.values()[info.deviceClass]);
							} 
							catch (Exception e)
							{
							}
						}

						// Sharing needs both success and a non-negative id; a success without data
						// leaves the id negative, skips sharing and still counts as success.
						if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS && device.getId() >= 0)
						{
							ArrayList<Long> users = new ArrayList<Long>();
							if (device.getUsers() != null)
								for (Profile p : device.getUsers())
									users.add(p.getUserID());
							// With no users nothing is sent and the registration result stands;
							// otherwise the share result replaces it, so a failed share is
							// reported although the device was created.
							if (users.size() > 0)
								result = DataAccess.getInstance().shareUbWallDevice(device.getId(), device.getDeviceClass().ordinal(), users);
						}

						final UbWallResult res = result;
						handler.post(new Runnable() {
							public void run() {
								if (pDialog != null)
									pDialog.dismiss();

						        if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS) 
						        {
									// Parents are checked in the same order as for the add-share
									// row; the AddDevice activity sets RESULT_OK on its parent
									// activity when it has one, else on itself, and then finishes.
									if (getParentActivityUbTrack() != null)
										getParentActivityUbTrack().setManageDeviceSelected(true);
									else if (getParentActivityUbGate() != null)
									    getParentActivityUbGate().setManageDeviceSelected(true);
									else if (getParentActivityAddDevice() != null) {
										Activity fActivity = getParentActivityAddDevice();
										if (fActivity != null) {
											if (fActivity.getParent() == null)
												fActivity.setResult(Activity.RESULT_OK, new Intent());
											else
												fActivity.getParent().setResult(Activity.RESULT_OK, new Intent());
											
											fActivity.finish();
										}
									}
						        }
						        else
						        	displayErrorMessage(res);
							}
						});
					}
				}).start();
			}
       });	
	}
}
