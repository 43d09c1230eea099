/*
 * Edits the name and notification setting of one port of a device. reload receives a Device, takes
 * the first port flagged as selected and clears that flag. It then fills the name field and, for
 * port types 1 and 2, the notification switch; with no Device or no selected port it goes straight
 * back. Saving through the right command or the keyboard action stores the old values in view
 * tags, writes the edits onto the port, and calls updatePorts to send the device's port list on a
 * new thread. Success goes back, and failure restores the port from the tags and shows the error.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.UbGatePort;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.util.Iterator;

/**
 *  Fragment class responsible for handling the update of port name.
 */
public class FragmentUpdatePort extends FragmentBase{

	/*#-- class specific member variables ------------------------------------------------------------------------------*/
	private FragmentProfile.SetProfileObject object = null;
	private EditText edtPortName = null;
    private TextView txtNotification = null;
	private ImageView ivNotificationToggle = null;
    /**
     * Port being edited, found in reload among the device's ports. The save listeners change it in
     * place, so the list that updatePorts sends already holds the edit.
     */
    private UbGatePort port = null;
    private Device device = null;
    /**
     * Pending notification choice. reload sets it from the port and the toggle flips it; it
     * reaches the port only on save, and it is reset from the port when a save fails.
     */
    private boolean notification = false;

	/*#-- override methods ---------------------------------------------------------------------------------------------*/

	/**
	 * Creates a new instance of the fragment.
	 * @param context the context from which to create the fragment.
	 * @return the fragment instance.
	 */
	public static Fragment newInstance(Context context) {
		FragmentUpdatePort frag = new FragmentUpdatePort();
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
		return R.layout.fragmentupdateport;
	}

	@Override
	protected void onInitialize() {
		edtPortName = (EditText) v.findViewById(R.id.edtPortName);
        txtNotification = (TextView) v.findViewById(R.id.txtNotification);
		ivNotificationToggle = (ImageView) v.findViewById(R.id.ivNotificationToggle);

		View leftCommand =  v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is hidden before going back so that it does not stay open over the
				// previous screen.
				Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtPortName);
				goBack(false);
			}
		});
		
		View rightCommand =  v.findViewById(R.id.txtRightCmd);
		rightCommand.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtPortName);
				// The old name and notification flag are kept in the views' tags before the port
				// changes. updatePorts reads them back to undo the edit when the update fails, so
				// these lines must come before the setters.
				edtPortName.setTag(port.getPortName());
                ivNotificationToggle.setTag(port.isGetNotified());
                port.setPortName(edtPortName.getText().toString());
                if(notification) {
                    port.setGetNotified(true);
                } else {
                    port.setGetNotified(false);
                }
				updatePorts();
			}
		});
		
		// An editor action saves the same way as the right command. Returning false leaves the
		// event unconsumed, so its default handling still runs.
		edtPortName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
                edtPortName.setTag(port.getPortName());
                ivNotificationToggle.setTag(port.isGetNotified());
                port.setPortName(edtPortName.getText().toString());
                if(notification) {
                    port.setGetNotified(true);
                } else {
                    port.setGetNotified(false);
                }
				updatePorts();
				return false;
			}
		});

		ivNotificationToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the pending flag and the switch image change here; the port itself is
				// untouched until a save.
				if(notification) {
					notification = false;
					ivNotificationToggle.setImageResource(R.drawable.switchoff);
				} else {
					notification = true;
					ivNotificationToggle.setImageResource(R.drawable.switchon);
				}
			}
		});
	}

	@Override
	public void onBack() {

	}

	@Override
	public void reload(Object param) {
		/* Find the selected port of the device. If there is none, then go back to the
		previous screen. */
		if(param != null && param instanceof Device){

            this.device = (Device)param;

            // Cleared first, so that a device with no selected port leads to goBack instead of
            // editing a port left over from an earlier reload.
            this.port = null;
            Iterator<UbGatePort> it = device.getPorts().iterator();

            while(it.hasNext()){
                UbGatePort p = it.next();
                // The first port marked selected is taken and its flag cleared, so each selection
                // is used once. Any later selected ports are left as they are.
                if(p.isSelected()){
                    this.port = p;
                    this.notification = port.isGetNotified();
                    p.setSelected(false);
                    break;
                }
            }

            if(port != null){
                edtPortName.setText(port.getPortName());
                edtPortName.selectAll();
                // The notification switch and its label are shown only for port types 1 and 2 and
                // are hidden for every other type.
                if(port.getPortType() == 1 || port.getPortType() == 2) {
                    ivNotificationToggle.setVisibility(View.VISIBLE);
					txtNotification.setVisibility(View.VISIBLE);
                    if (port.isGetNotified()) {
                        ivNotificationToggle.setImageResource(R.drawable.switchon);
                    } else {
                        ivNotificationToggle.setImageResource(R.drawable.switchoff);
                    }
                    ivNotificationToggle.setTag(port.isGetNotified());
                } else {
                    ivNotificationToggle.setVisibility(View.GONE);
					txtNotification.setVisibility(View.GONE);
                }
				// The keyboard opens with the whole name selected, so typing replaces the old
				// name.
				Configuration.showSoftKeyboard(Configuration.getAppContext(), edtPortName);
			}else{
                goBack(false);
            }

		}else{
			goBack(false);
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
	 * Sends the updated ports of the device; restores the previous values on failure.
	 */
    private void updatePorts(){
        
		final ProgressDialog pDialog = showProgressDialog();
		
		new Thread(new Runnable() {
			public void run() {

				// This runs on the new thread. It sends every port of the device, not only the
				// edited one.
				final UbWallResult res = DataAccess.getInstance().updateUbGatePorts(device.getId(), device.getPorts());

				// The result is handled in a runnable posted through handler, which dismisses the
				// dialog and updates the views.
				handler.post(new Runnable() {
					public void run() {
						if(pDialog != null){
							pDialog.dismiss();
						}
						// On success, goBack(true) leaves the screen. Otherwise the values saved
						// in the tags before the edit are put back onto the port.
						if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
							goBack(true);
						} else {
                            port.setPortName((String)edtPortName.getTag());
                            port.setGetNotified((Boolean)ivNotificationToggle.getTag());
                            // Keeps the pending flag and its image in step with the restored port.
                            notification = port.isGetNotified();
                            ivNotificationToggle.setImageResource(notification ? R.drawable.switchon : R.drawable.switchoff);
							displayErrorMessage(res);
						}
					}
				});
			}
		}).start();
    }
	
}
