package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zenretor.android.ubwall.ActivityNotifications;
import com.zenretor.android.ubwall.FragmentActivityFirmwareUpdates;
import com.zenretor.android.ubwall.FragmentActivitySett;
import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.FirmwareUpdate;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.util.ArrayList;

/**
 * Menu screen for profile, password, logout, home, notifications, preferences and firmware
 * updates. It works under a UbTrack, Settings or UbGate parent activity.
 */
public class FragmentMore extends FragmentBase {

	private TextView txtNotifications = null;
	private TextView txtFirmwareUpdates = null;
	
	/**
	 * Initializes a new instance
	 */
	public static Fragment newInstance(Context context) {
		FragmentMore frag = new FragmentMore();
		return frag;
	}
    
	/**
	 * Occurs when this fragment gets hidden
	 */
	@Override
	protected void onFragmentHidden() {
		
	}

	
	/**
	 * Occurs when this fragment gets visible
	 */
	@Override
	protected void onFragmentVisible() {
		
	}
	
	
	/**
	 * Returns the content view for this fragment
	 */
	@Override
	public int getContentView() {
		return R.layout.fragmentmore;
	}

	
	/**
	 * Called upon initialization of this fragment
	 */
	@Override
	protected void onInitialize() {
		txtNotifications = (TextView)v.findViewById(R.id.txtNotification);
		txtFirmwareUpdates = (TextView)v.findViewById(R.id.txtFirmwareUpdates);
		
		View rlProfile = v.findViewById(R.id.rlProfile);
		rlProfile.setOnClickListener(clickListenerProfile);
		
		View rlChangePwd = v.findViewById(R.id.rlChangePassword);
		rlChangePwd.setOnClickListener(clickListenerChangePassword);
		
		View rlLogout = v.findViewById(R.id.rlLogout);
		rlLogout.setOnClickListener(clickListenerLogout);
		
		View rlHome = v.findViewById(R.id.rlHome);
		rlHome.setOnClickListener(clickListenerHome);
		
		View rlNotifications = v.findViewById(R.id.rlNotifications);
		rlNotifications.setOnClickListener(clickListenerNotifications);
		
		View rlPreferences = v.findViewById(R.id.rlPreferences);
		rlPreferences.setOnClickListener(clickListenerPreferences);

		View rlFirmwareUpdates = v.findViewById(R.id.rlFirmwareUpdates);
		rlFirmwareUpdates.setOnClickListener(clickListenerFirmwareUpdates);
		
		// Without BLE support the firmware row is disabled and greyed out. A disabled view does
		// not fire its click listener, so firmware updates cannot be opened.
		if (!DataAccess.getInstance().isBLESupported()) {
			rlFirmwareUpdates.setEnabled(false);			
			TextView txtFirmwareUpdates = (TextView)v.findViewById(R.id.txtFirmwareUpdates);
			txtFirmwareUpdates.setTextColor(parentActivity.getResources().getColor(R.drawable.font_lightgrey_color));
		}
		// reloadProfile refreshes the counts from the server in the background. Under a Settings
		// parent, reload(null) first fills the labels from the cached profile.
		reloadProfile();
		
		if (getParentActivitySettings() != null)
			reload(null);
	}

	
	/**
	 * Occurs when the hardware back button gets pushed
	 */
	@Override
	public void onBack() {
		
	}
	/**
	 * Reloads this fragment with the given parameter
	 */
	@Override
	public void reload(Object param) {
		// The param is ignored. A label is changed only when its count is above zero, for example
		// "Notifications (3)". Otherwise its text is left as it is.
		Profile profile = DataAccess.getInstance().getMyProfile();
		
		if (profile != null) {
			if (profile.getNotificationsUnreadCount() > 0)
				txtNotifications.setText(getResources().getString(R.string.more_notifications) +
						" (" + profile.getNotificationsUnreadCount() + ")");
		}
		
		if (profile != null) {
			if (profile.getFirmwareUpdatesCnt() > 0)
				txtFirmwareUpdates.setText(getResources().getString(R.string.more_firmwareupdates) +
						" (" + profile.getFirmwareUpdatesCnt() + ")");
		}

	}

	
	/**
	 * An event is raised when the fragment stops and might have changed the containing activity
	 * @param parentActivity the parent activity
	 */
	@Override
	protected void onInitializeListeners(Activity parentActivity) {
		
	}
	
	
	/**
	 * Occurs when the fragment gets re-initialized after an application restart - use this to restore your saved information from the bundle
	 * @param savedInstanceState the bundle with the saved instance
	 */
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		
	}

	
	/**
	 * Occurs when the fragment want to save its state - use this to store your information in the bundle
	 * @param outState the bundle
	 */
	@Override
	protected void onSaveState(Bundle outState) {
		
	}
	
	
	/**
	 * Occurs when this activity has been created
	 */
	@Override
	protected void onActivityCreated() {
		
	}
	
	
	/**
	 * Occurs when the profile button gets pushed
	 */
	private View.OnClickListener clickListenerProfile = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Parents are checked in the order UbTrack, Settings, UbGate, and the first non-null
			// one handles the click. With none of them, the click does nothing.
			if (getParentActivityUbTrack() != null)
				getParentActivityUbTrack().goToFragmentProfile(FragmentActivityUbTrack.FRAGMENTMORE, "refresh");
			else if (getParentActivitySettings() != null)
				getParentActivitySettings().goToFragmentProfile(FragmentActivitySett.FRAGMENTMORE, "refresh");
			else if (getParentActivityUbGate() != null)
				getParentActivityUbGate().goToFragmentProfile(FragmentActivityUbGate.FRAGMENTMORE, "refresh");
		}
	};
	
	
	/**
	 * Occurs when the change password button gets pushed
	 */
	private View.OnClickListener clickListenerChangePassword = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (getParentActivityUbTrack() != null)
				getParentActivityUbTrack().goToFragmentChangePassword(FragmentActivityUbTrack.FRAGMENTMORE);
			else if (getParentActivitySettings() != null)
				getParentActivitySettings().goToFragmentChangePassword(FragmentActivitySett.FRAGMENTMORE);
			else if (getParentActivityUbGate() != null)
				getParentActivityUbGate().goToFragmentChangePassword(FragmentActivityUbGate.FRAGMENTMORE);
		}
	};
	
	
	/**
	 * Occurs when the logout button gets pushed
	 */
	private View.OnClickListener clickListenerLogout = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			logout();
		}
	};
	
	
	/**
	 * Occurs when the home button gets pushed
	 */
	private View.OnClickListener clickListenerHome = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goHome();
		}
	};
	
	
	/**
	 * Occurs when the notifications button gets pushed
	 */
	private View.OnClickListener clickListenerNotifications = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoNotifications();
		}
	};
	
	
	/**
	 * Occurs when the preferences button gets pushed
	 */
	private View.OnClickListener clickListenerPreferences = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (getParentActivityUbTrack() != null)
				getParentActivityUbTrack().goToPreferences(FragmentActivityUbTrack.FRAGMENTMORE);
			else if (getParentActivitySettings() != null)
				getParentActivitySettings().goToPreferences(FragmentActivitySett.FRAGMENTMORE);
			else if (getParentActivityUbGate() != null)
				getParentActivityUbGate().goToFragmentPreferences(FragmentActivityUbGate.FRAGMENTMORE);
		}
	};
	
	
	/** 
	 * Occurs when the firmware updates button gets pushed
	 */
	private View.OnClickListener clickListenerFirmwareUpdates = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			gotoFirmwareUpdates();
		}
	};
	
	
	/**
	 * Called upon calling the logout method
	 */
	private void logout() {
		// Logs out from a worker thread. Only on success does the app go to the start page;
		// otherwise the error is shown and this screen stays.
		final ProgressDialog pDialog = showProgressDialog();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final UbWallResult res = DataAccess.getInstance().logout();

				//goto the UI thread and set the data appropriately
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (pDialog != null)
							pDialog.dismiss();
						
						if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
							gotoStartPage(false);
						else {
							displayErrorMessage(res);
						}
					}
				});
			}
		}).start();
	}
	
	
	/** 
	 * Occurs when the notifications button got pushed
	 */
	private void gotoNotifications() {
		// The unread count is reset locally and the count suffix is dropped from the label before
		// the notifications activity opens. With no cached profile, only the label is reset.
		Profile profile = DataAccess.getInstance().getMyProfile();
		
		if (profile != null)
			profile.resetNotificationsUnreadCount();
		
		txtNotifications.setText(getResources().getString(R.string.more_notifications));
		Intent i = new Intent(getContext(), ActivityNotifications.class);
		startActivity(i);
	}
	
	
	/**
	 * Retrieves the user profile and updates the notification text
	 */
	private void reloadProfile() {
		// Two requests run one after the other on one worker thread. The firmware count is fetched
		// only after the profile loads, and it is stored on that profile before posting. If either
		// request fails, no error is shown.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final UbWallResult res = DataAccess.getInstance().getUserProfile();
				if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS && res.getData() != null) {
					if (res.getData() instanceof Profile) {
						final Profile profile = (Profile)res.getData();
						
						UbWallResult result = DataAccess.getInstance().getAvailableFirmwareUpdates();
						if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS && result.getData() != null) {
							// Only the raw ArrayList type is checked, and only the size is read,
							// so the element type does not matter here.
							if (result.getData() instanceof ArrayList) {
								ArrayList<FirmwareUpdate> updates = (ArrayList<FirmwareUpdate>)result.getData();
								profile.setFirmwareUpdatesCnt(updates.size());
							}
						}
						
						handler.post(new Runnable() {							
							@Override
							public void run() {
								// The posted code may run after the fragment is detached, when
								// getResources() throws IllegalStateException. The catch ignores
								// any exception and leaves the labels unchanged.
								try {
									if (profile.getNotificationsUnreadCount() > 0)
										txtNotifications.setText(getResources().getString(R.string.more_notifications) +
												" (" + profile.getNotificationsUnreadCount() + ")");
									
									if (profile.getFirmwareUpdatesCnt() > 0)
										txtFirmwareUpdates.setText(getResources().getString(R.string.more_firmwareupdates) +
												" (" + profile.getFirmwareUpdatesCnt() + ")");
								}
								catch(Exception e) {}
							}
						});
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Navigate to the firmware updates
	 */
	private void gotoFirmwareUpdates() {
		Intent i = new Intent(getContext(), FragmentActivityFirmwareUpdates.class);
		startActivity(i);
	}
}
