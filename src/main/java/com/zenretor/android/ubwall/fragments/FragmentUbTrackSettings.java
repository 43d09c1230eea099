/*
 * Shows the settings of a tracker device and sends the user on to the max speed or geofence
 * screens for it. reload takes a Device and fills the views that onInitialize looked up: the
 * device name, the geofence label, and the max speed text converted from knots to the profile's
 * unit. It also hides the speed section for PSL devices. Who may edit depends on whether the
 * profile's user ID matches the device owner. refreshVLTDevice rebuilds the max speed text from
 * live event data. Both click listeners pass the device field, which only reload sets.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider;

import java.text.DecimalFormat;

/**
 *  Fragment class responsible for handling the settings of a UB-Track device.
 */
public class FragmentUbTrackSettings extends FragmentBase {


	/**
	 * Device shown on the screen. It is set by reload and passed on by the max speed and geofence
	 * listeners, and it stays null until a reload passes a non-null parameter.
	 */
	private Device device = null;
	private View rlMaxSpeed = null ;
	private View ivArrowMaxSpeed = null;
	private TextView txtGeoFenceSetup =  null;
	private TextView txtGeoFenceSetting = null;
	private  View txtSpeedTitle = null;
	private  View txtSpeedDescription = null;
    private TextView txtDeviceName = null;
	/**
	 * Creates a new instance of the fragment.
	 * @param context the context from which to create the fragment.
	 * @return the fragment instance.
	 */
	public static Fragment newInstance(Context context) {
		// The context argument is not used and no arguments are attached, so the device reaches
		// this fragment only through reload.
		FragmentUbTrackSettings frag = new FragmentUbTrackSettings();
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
		return R.layout.fragmentubtracksettings;
	}

	@Override
	protected void onInitialize() {
        // reload and refreshVLTDevice write into these fields, so they depend on this lookup
        // having run first.
        txtDeviceName = (TextView) v.findViewById(R.id.txtDeviceName);
		rlMaxSpeed = v.findViewById(R.id.rlMaxSpeed) ;
        ivArrowMaxSpeed = v.findViewById(R.id.ivArrowMaxSpeed);
		txtGeoFenceSetup =  (TextView)v.findViewById(R.id.txtGeoFenceSetup);
        txtGeoFenceSetting = (TextView)v.findViewById(R.id.txtGeoFenceSetting);
        txtSpeedDescription = v.findViewById(R.id.txtSpeedDescription);
        txtSpeedTitle = v.findViewById(R.id.txtSpeedTitle);

				/*
				  Listener managing the action to perform when pressing the "left" command button on the screen.
				 */
		View leftCommand =  v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack(false);
			}
		});

		View rightCommand =  v.findViewById(R.id.txtRightCmd);
		// This screen has no right-hand action, so that command is removed from the layout.
		rightCommand.setVisibility(View.GONE);

		/*
		Listener managing the action to perform when pressing the "max speed" row of the screen.
		 */
		rlMaxSpeed.setOnClickListener(maxSpeedClickListener);


        /*
		Listener managing the action to perform when pressing the "geofence" row of the screen.
		 */
		View rlGeoFence = v.findViewById(R.id.rlGeoFence);
		rlGeoFence.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a parent activity the tap does nothing; otherwise this screen's constant
				// and the current device go to the geofence screen.
				if(getParentActivityUbTrack() != null){
					getParentActivityUbTrack().goToFragmentGeoFences(FragmentActivityUbTrack.FRAGMENTUBTRACKSETTINGS, device);

				}
			}
		});
	}

	/**
	 * Listener managing click for max speed
	 */
	private View.OnClickListener maxSpeedClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(getParentActivityUbTrack() != null){
				getParentActivityUbTrack().goToFragmentSpeed(FragmentActivityUbTrack.FRAGMENTUBTRACKSETTINGS, device);
			}
		}
	};
	@Override
	public void onBack() {

	}

	@Override
	public void reload(Object param) {

		// A null parameter keeps the device from the previous reload, so the screen can be
		// refreshed without passing the device again.
		if(param != null){
			device = (Device) param;
		}

		//GeoFences action : if the profile is not the owner, we cannot edit the geofence, only see the list of the saved ones
		Profile profile = DataAccess.getInstance().getMyProfile();
		if(profile != null){
			// The fragment can be reloaded with different devices, so both branches set every
			// affected view. A non-owner loses the arrow and the row's click handling, and an
			// owner gets them back, because setOnClickListener makes the row clickable again.
			if(profile.getUserID() != device.getOwnerID()){
				ivArrowMaxSpeed.setVisibility(View.INVISIBLE);
				txtGeoFenceSetting.setText(R.string.ubtrack_viewgeofences);
				rlMaxSpeed.setOnClickListener(null);
				rlMaxSpeed.setClickable(false);
			}else{
				ivArrowMaxSpeed.setVisibility(View.VISIBLE);
				txtGeoFenceSetting.setText(R.string.ubtrack_managegeofences);
				rlMaxSpeed.setOnClickListener(maxSpeedClickListener);
			}
            txtGeoFenceSetup.setText("");
        }

		//Speed Action
		TextView txtMaxSpeed = (TextView) v.findViewById(R.id.txtMaxSpeed);
		// The speed text follows four cases. A positive max speed with a profile is converted and
		// formatted. A positive max speed without a profile is blank. A zero or negative max speed
		// shows the "set" prompt to the owner and blank to anyone else. With no device it is
		// blank.
		if(device != null && device.getMaxSpeed() > 0){
			if(profile != null){
				if(profile.getSpeedUnit()==0){
					// Rounded to whole units, as on the Speed page, so 64.9 shows as 65.
					int maxspeed = (int) Math.round(Configuration.convertFromKnotsToMph((float)device.getMaxSpeed()));
					// This literal suffix is used when the fragment has no context, since
					// getString needs one. The pattern "0" prints the rounded whole number without
					// grouping, so 120 becomes "120 Mph".
					String format = "0 " + "Mph";
					if (getContext()!=null)
						format = "0 " + getString(R.string.unit_mph);
					DecimalFormat df = new DecimalFormat(format);
					String speed = df.format(maxspeed);
					txtMaxSpeed.setText(speed);
				}else{
					// Any speed unit other than 0 is shown in km/h, with the same rounding and
					// formatting.
					int maxspeed = (int) Math.round(Configuration.convertFromKnotsToKmh((float)device.getMaxSpeed()));
					String format = "0 " + "Kmh";
					if (getContext()!=null)
						format = "0 " + getString(R.string.unit_kmh);
					DecimalFormat df = new DecimalFormat(format);
					String speed = df.format(maxspeed);
					txtMaxSpeed.setText(speed);
				}
			}else{
				txtMaxSpeed.setText("");
			}
		}else if(profile != null && device != null){
			if(profile.getUserID() != device.getOwnerID()){
				txtMaxSpeed.setText("");				
			}else{
				txtMaxSpeed.setText(R.string.generic_set);
			}
		}else{
			txtMaxSpeed.setText("");
		}

        // PSL devices hide the whole speed section. The else branch shows it again, so a later
        // reload with another device type brings it back.
        if(device != null && device.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.PSL) {
            txtSpeedTitle.setVisibility(View.GONE);
            txtSpeedDescription.setVisibility(View.GONE);
            rlMaxSpeed.setVisibility(View.GONE);
        } else {
            txtSpeedTitle.setVisibility(View.VISIBLE);
            txtSpeedDescription.setVisibility(View.VISIBLE);
            rlMaxSpeed.setVisibility(View.VISIBLE);
        }
        if(device != null) {
            txtDeviceName.setText(device.getName());
        } else {
            // Without a device, the name label is hidden rather than left blank.
            txtDeviceName.setVisibility(View.GONE);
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

	/**
	 * Takes a device and a WebSocketProvider event. The stored device absorbs the event, and the
	 * max speed text is rebuilt from dev using the same cases as reload. While the screen is
	 * visible, an event whose speed is not -1 for a device with a max speed of zero shows a
	 * warning.
	 */
	public void refreshVLTDevice(Device dev, WebSocketProvider.UbTrackVLTDeviceEventInfo info){


		// Any exception raised during the refresh is caught and ignored, which leaves the screen
		// as it was.
		try{
			//Speed Action
			TextView txtMaxSpeed = (TextView) v.findViewById(R.id.txtMaxSpeed);
			Profile profile = DataAccess.getInstance().getMyProfile();

			// The event updates the stored device field, while the display below reads dev, the
			// device passed in.
			device.updateVLTDevice(info);

			if(dev != null && dev.getMaxSpeed() > 0){
				if(profile != null){
					if(profile.getSpeedUnit()==0){
						int maxspeed = (int) Math.round(Configuration.convertFromKnotsToMph((float)dev.getMaxSpeed()));
						String format = "0 " + "Mph";
						if (getContext()!=null)
							format = "0 " + getString(R.string.unit_mph);
						DecimalFormat df = new DecimalFormat(format);
						String speed = df.format(maxspeed);
						txtMaxSpeed.setText(speed);
					}else{
						int maxspeed = (int) Math.round(Configuration.convertFromKnotsToKmh((float)dev.getMaxSpeed()));
						String format = "0 " + "Kmh";
						if (getContext()!=null)
							format = "0 " + getString(R.string.unit_kmh);
						DecimalFormat df = new DecimalFormat(format);
						String speed = df.format(maxspeed);
						txtMaxSpeed.setText(speed);
					}
				}else{
					txtMaxSpeed.setText("");
				}
			}else if(profile != null && dev != null){
				if(profile.getUserID() != device.getOwnerID()){
					txtMaxSpeed.setText("");				
				}else{
					txtMaxSpeed.setText(R.string.generic_set);
				}
			}else{
				txtMaxSpeed.setText("");
			}

			// The warning appears only while the screen is visible to the user, so events that
			// arrive in the background show no message.
			if(isMyVisibleToUser()){
				if(info.speed != -1){
					//If maxspeed is set to zero, warn that the max speed alert is off
					if(dev != null && dev.getMaxSpeed() == 0){
						displayErrorMessage(R.string.device_maxspeedoff);
					}
				}
			}

		}catch(Exception e){

		}
	}
}
