/*
 * Edits a device's maximum speed in the user's unit, while the device holds it in knots. reload
 * fills the field by converting the stored value to mph when the profile's speed unit is 0, or to
 * km/h otherwise, and opens the keyboard. Saving, from the right command or the keyboard action,
 * sends the raw text through DataAccess.updateDeviceMaxSpeed. Only when onDone arrives is the text
 * parsed, converted back to knots and stored on the device before going back. Each callback passes
 * its work to handler and dismisses the progress dialog there.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider;
import com.zenretor.android.ubwall.lib.UbWallResult;

public class FragmentSpeed extends FragmentBase {
	private Device device = null;
	private EditText edtSpeed = null;
	private TextView txtSpeed = null;

	public static Fragment newInstance(Context context) {
		FragmentSpeed frag = new FragmentSpeed();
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
	    return R.layout.fragmentspeed;
	}
	
	@Override
	protected void onInitialize() {
        txtSpeed = (TextView)(v.findViewById(R.id.txtSpeed));
        edtSpeed = (EditText)(v.findViewById(R.id.edtSpeed));
        
        View  leftCommand = v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The click parameter named v hides the fragment's view root, so the field is
				// found again through FragmentSpeed.this.v.
				EditText edtSpeed = (EditText)(FragmentSpeed.this.v.findViewById(R.id.edtSpeed));
				Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtSpeed);
				
				goBack(false);
			}
		});	

		View rightCommand = v.findViewById(R.id.txtRightCmd);
		rightCommand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String speed = edtSpeed.getText().toString();
				// Empty text sends no request.
				if (speed != null && speed.length() > 0) {
					setSpeed(speed);
				}
			}
		});	

		edtSpeed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String speed = edtSpeed.getText().toString();
				if (speed != null && speed.length() > 0) {
					setSpeed(speed);
				}
				
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});	

		Profile profile = DataAccess.getInstance().getMyProfile();
		if (profile != null) {
			// A speed unit of 0 means miles per hour and any other value kilometres per hour, the
			// same rule reload and onDone use.
			if (profile.getSpeedUnit() == 0) {
				txtSpeed.setText(getResources().getString(R.string.ubtrack_speed) + " (Mph)");
			}
			else {
				txtSpeed.setText(getResources().getString(R.string.ubtrack_speed) + " (Kmh)");
			}
		}
	}

	@Override
	public void onBack() {
	}

	@Override
	public void reload(Object param) {
    	// The parameter must be a non-null Device; the cast and getMaxSpeed run without a check.
    	device = (Device)param;
        // Zero or below empties the field; with no profile the field keeps whatever it held.
        if (device.getMaxSpeed() > 0) {
    		Profile profile = DataAccess.getInstance().getMyProfile();
    		if (profile != null) {
    			String mSpeed;
    			if (profile.getSpeedUnit() == 0) {
    				// Knots converted and rounded to a whole number, e.g. 10 knots is about 11.5
    				// mph and shows as 12, or 18.52 km/h and shows as 19.
    				double speed = Configuration.convertFromKnotsToMph((float)device.getMaxSpeed());
    				int sp = (int)(Math.round(speed));
    				mSpeed = String.valueOf(sp);
    			}
    			else {
    				double speed = Configuration.convertFromKnotsToKmh((float)device.getMaxSpeed());
    				int sp = (int)(Math.round(speed));
    				mSpeed = String.valueOf(sp);
    			}
    			edtSpeed.setText(String.valueOf(mSpeed));
    			edtSpeed.selectAll();
    		}
        }
        else
        	edtSpeed.setText("");
    	
    	Configuration.showSoftKeyboard(Configuration.getAppContext(), edtSpeed);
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

	private void setSpeed(final String speed) {
		final ProgressDialog pDialog = showProgressDialog();

		DataAccess.getInstance().updateDeviceMaxSpeed(device, speed, new WebSocketProvider.ICommandListener() {
			
			@Override
			public void onWebError(final UbWallResult res) {
				handler.post(new Runnable() {
					public void run() {
						// Any exception while dismissing the dialog or showing the error is
						// swallowed.
						try {
							if (pDialog != null)
								pDialog.dismiss();
							
							displayErrorMessage(res);
						} catch (Exception e) { }
					}
				});
			}
			
			@Override
			public void onTimedOut()  {
				handler.post(new Runnable() {
					public void run() {
						try {
							if (pDialog != null)
								pDialog.dismiss();
							
							if (getContext() != null)
								Toast.makeText(getContext(), getResources().getString(R.string.err_requesttimeout), Toast.LENGTH_SHORT).show();
						} catch (Exception e) { }
					}
				});
			}

			@Override
			public void onDone() {
				// With no profile the number is stored as typed, without conversion.
				double sp = 0;
				Profile myProfile = DataAccess.getInstance().getMyProfile();
				try {
					sp = Double.parseDouble(speed);
					if (myProfile != null) {
						if (myProfile.getSpeedUnit() == 0) {
							sp = Configuration.convertFromMphToKnots((float)sp);
						}
						else {
							sp = Configuration.convertFromKmhToKnots((float)sp);
						}
					}
				}
				catch (Exception e) {
					// Unparseable text closes the dialog and stays on the screen, the local limit
					// unchanged.
					handler.post(new Runnable() {
						public void run() {
							if (pDialog != null)
								pDialog.dismiss();
						}
					});
					return;
				}
				
				final double maxSpeed = sp;
		        handler.post(new Runnable() {
					@Override
					public void run() {
						if (pDialog != null)
							pDialog.dismiss();

						// The limit is stored locally only after the server accepted it; 0 means
						// the limit is off, and that notice appears only while the fragment is
						// visible.
						device.setMaxSpeed(maxSpeed);
						
						if (isMyVisibleToUser()) {
							if (maxSpeed == 0)
								displayErrorMessage(R.string.device_maxspeedoff);
						}
						goBack(true);
					}
				});
			}
		});
	}
}
