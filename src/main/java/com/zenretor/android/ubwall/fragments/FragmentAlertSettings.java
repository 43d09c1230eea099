/*
 * Shows and edits the alert contacts of one device, which are up to four phone numbers and four
 * email addresses. onInitialize binds the rows and wires the back, add and remove controls. reload
 * redraws the rows from the held Device and is also how that Device arrives. Removing a contact
 * first asks for confirmation, then shifts the later slots of the Device down at once, saves all
 * eight contacts on a new thread for devices with id >= 0, and through handler either redraws the
 * rows or puts the slots back and shows the error. Adding a contact, and for unsaved devices
 * moving on to sharing settings, is handed to whichever parent activity getter returns non-null.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivityAddDevice;
import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;

/**
 * The view fields are filled in onInitialize from the layout in v, so reload and the remove
 * handlers must not run before it. Each numbered row, text and remove icon belongs to the matching
 * slot 1 to 4 of the Device.
 */
public class FragmentAlertSettings extends FragmentBase {

	/**
	 * Set only in reload, when it gets a non-null argument. The remove handlers change this object
	 * in place, and the add-phone and add-email navigations receive this same object.
	 */
	private Device device = null;
	private View rlAddPhoneNumber = null;
	private View rlPhone1 = null;
	private View rlPhone2 = null;
	private View rlPhone3 = null;
	private View rlPhone4 = null;
	private View rlAddEmail = null;
	private View rlEmail1 = null;
	private View rlEmail2 = null;
	private View rlEmail3 = null;
	private View rlEmail4 = null;
	private TextView txtPhone1 = null;
	private TextView txtPhone2 = null;
	private TextView txtPhone3 = null;
	private TextView txtPhone4 = null;
	private TextView txtEmail1 = null;
	private TextView txtEmail2 = null;
	private TextView txtEmail3 = null;
	private TextView txtEmail4 = null;
	
	private View ivRemoveEmail1 = null;
	private View ivRemoveEmail2 = null;
	private View ivRemoveEmail3 = null;
	private View ivRemoveEmail4 = null;
	private View ivRemovePhone1 = null;
	private View ivRemovePhone2 = null;
	private View ivRemovePhone3 = null;
	private View ivRemovePhone4 = null;
	private TextView txtDeviceName = null;
	
	/**
	 * Creates a bare fragment and does not use the context. The device is supplied later through
	 * reload.
	 */
	public static Fragment newInstance(Context context)
	{
		FragmentAlertSettings frag = new FragmentAlertSettings();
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
		return R.layout.fragmentalertsettings;
	}

	/**
	 * Every remove icon follows the same pattern: a yes/no dialog whose positive button calls
	 * removePhone or removeEmail with the icon's slot number. Any other button leaves the device
	 * unchanged.
	 */
	@Override
	protected void onInitialize() {
		
		txtDeviceName = (TextView)v.findViewById(R.id.txtDeviceName);
		
		rlAddPhoneNumber = v.findViewById(R.id.rlAddPhoneNumber);
		rlPhone1 = v.findViewById(R.id.rlPhone1);
		rlPhone2 = v.findViewById(R.id.rlPhone2);
		rlPhone3 = v.findViewById(R.id.rlPhone3);
		rlPhone4 = v.findViewById(R.id.rlPhone4);
		
		rlAddEmail = v.findViewById(R.id.rlAddEmail);
		rlEmail1 = v.findViewById(R.id.rlEmail1);
		rlEmail2 = v.findViewById(R.id.rlEmail2);
		rlEmail3 = v.findViewById(R.id.rlEmail3);
		rlEmail4 = v.findViewById(R.id.rlEmail4);
		
		txtPhone1 = (TextView)v.findViewById(R.id.txtPhone1);
		txtPhone2 = (TextView)v.findViewById(R.id.txtPhone2);
		txtPhone3 = (TextView)v.findViewById(R.id.txtPhone3);
		txtPhone4 = (TextView)v.findViewById(R.id.txtPhone4);
		
		txtEmail1 = (TextView)v.findViewById(R.id.txtEmail1);
		txtEmail2 = (TextView)v.findViewById(R.id.txtEmail2);
		txtEmail3 = (TextView)v.findViewById(R.id.txtEmail3);
		txtEmail4 = (TextView)v.findViewById(R.id.txtEmail4);
		
		ivRemovePhone1 = v.findViewById(R.id.ivRemovePhone1);
		ivRemovePhone2 = v.findViewById(R.id.ivRemovePhone2);
		ivRemovePhone3 = v.findViewById(R.id.ivRemovePhone3);
		ivRemovePhone4 = v.findViewById(R.id.ivRemovePhone4);
		
		ivRemoveEmail1 = v.findViewById(R.id.ivRemoveEmail1);
		ivRemoveEmail2 = v.findViewById(R.id.ivRemoveEmail2);
		ivRemoveEmail3 = v.findViewById(R.id.ivRemoveEmail3);
		ivRemoveEmail4 = v.findViewById(R.id.ivRemoveEmail4);
		
		// The left command leaves this screen through goBack(false). No contact change is saved
		// from here, because each removal saves itself.
		View leftCommand = (View)v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				goBack(false);
			}
		});
		// The right command starts hidden with an empty handler. setNewDevice later replaces both
		// when reload finds an unsaved device.
		View rightCommand = (View)v.findViewById(R.id.txtRightCmd);
		rightCommand.setVisibility(View.GONE);
		rightCommand.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
			}
		});			
		
		// The three parent getters are tried in order, and the first non-null one receives the
		// call with its own FRAGMENTALERTSETTINGS constant and the current device. If all three
		// are null, the click does nothing.
		rlAddPhoneNumber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getParentActivityUbTrack() != null)
					getParentActivityUbTrack().goToFragmentAddPhone(FragmentActivityUbTrack.FRAGMENTALERTSETTINGS, device);
				else
				if (getParentActivityUbGate() != null)
					getParentActivityUbGate().goToFragmentAddPhone(FragmentActivityUbGate.FRAGMENTALERTSETTINGS, device);
				else
				if (getParentActivityAddDevice() != null)
					getParentActivityAddDevice().goToFragmentAddPhone(FragmentActivityAddDevice.FRAGMENTALERTSETTINGS, device);
			}
		});
		
		// The dispatch order is the same as for adding a phone: UbTrack, then UbGate, then
		// AddDevice.
		rlAddEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getParentActivityUbTrack() != null)
					getParentActivityUbTrack().goToFragmentAddEmail(FragmentActivityUbTrack.FRAGMENTALERTSETTINGS, device);
				else
				if (getParentActivityUbGate() != null)
					getParentActivityUbGate().goToFragmentAddEmail(FragmentActivityUbGate.FRAGMENTALERTSETTINGS, device);			
				else
				if (getParentActivityAddDevice() != null)
					getParentActivityAddDevice().goToFragmentAddEmail(FragmentActivityAddDevice.FRAGMENTALERTSETTINGS, device);
			}
		});

		
		// The confirmation dialog needs a context, so this handler returns early without showing
		// anything when getContext() is null.
		ivRemovePhone1.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if (getContext() == null)
	        		return;
	        		
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	        	builder.setTitle(R.string.app_name);
	        	
	        	// One listener serves both buttons. Only BUTTON_POSITIVE acts, so "no" and any
	        	// other button simply close the dialog.
	        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	        switch (which){
	        	        case DialogInterface.BUTTON_POSITIVE:

	        	        	removePhone(1);
	        	        	
	        	       		break;
	        	        }
	        	    }
	        	};
	        	
	        	// The builder calls are chained, so the message, both buttons and show() are set
	        	// on the same builder before the dialog appears.
	        	builder.setMessage(R.string.alerts_reallydeletecontact).setPositiveButton(R.string.generic_yes, dialogClickListener)
	        	    .setNegativeButton(R.string.generic_no, dialogClickListener).show();
	        	
	        }
	    });

		// The dialog is the same as for slot 1 but confirms removal of phone slot 2. This handler
		// has no null-context check before building the dialog.
		ivRemovePhone2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	        	builder.setTitle(R.string.app_name);
	        	
	        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	        switch (which){
	        	        case DialogInterface.BUTTON_POSITIVE:

	        	        	removePhone(2);
	        	        	
	        	       		break;
	        	        }
	        	    }
	        	};
	        	
	        	builder.setMessage(R.string.alerts_reallydeletecontact).setPositiveButton(R.string.generic_yes, dialogClickListener)
	        	    .setNegativeButton(R.string.generic_no, dialogClickListener).show();
	        	
			}
		});

		ivRemovePhone3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	        	builder.setTitle(R.string.app_name);
	        	
	        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	        switch (which){
	        	        case DialogInterface.BUTTON_POSITIVE:

	        	        	removePhone(3);
	        	        	
	        	       		break;
	        	        }
	        	    }
	        	};
	        	
	        	builder.setMessage(R.string.alerts_reallydeletecontact).setPositiveButton(R.string.generic_yes, dialogClickListener)
	        	    .setNegativeButton(R.string.generic_no, dialogClickListener).show();
	        	
			}
		});

		ivRemovePhone4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

	        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	        	builder.setTitle(R.string.app_name);
	        	
	        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	        switch (which){
	        	        case DialogInterface.BUTTON_POSITIVE:

	        	        	removePhone(4);
	        	        	
	        	       		break;
	        	        }
	        	    }
	        	};
	        	
	        	builder.setMessage(R.string.alerts_reallydeletecontact).setPositiveButton(R.string.generic_yes, dialogClickListener)
	        	    .setNegativeButton(R.string.generic_no, dialogClickListener).show();
	        	
			}
		});

		// Email removal uses the same confirmation flow as phone removal and ends in removeEmail
		// with the slot number.
		ivRemoveEmail1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	        	builder.setTitle(R.string.app_name);
	        	
	        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	        switch (which){
	        	        case DialogInterface.BUTTON_POSITIVE:

	        	        	removeEmail(1);
	        	        	
	        	       		break;
	        	        }
	        	    }
	        	};
	        	
	        	builder.setMessage(R.string.alerts_reallydeletecontact).setPositiveButton(R.string.generic_yes, dialogClickListener)
	        	    .setNegativeButton(R.string.generic_no, dialogClickListener).show();
	        	
			}
		});		
		
		ivRemoveEmail2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	        	builder.setTitle(R.string.app_name);
	        	
	        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	        switch (which){
	        	        case DialogInterface.BUTTON_POSITIVE:

	        	        	removeEmail(2);
	        	        	
	        	       		break;
	        	        }
	        	    }
	        	};
	        	
	        	builder.setMessage(R.string.alerts_reallydeletecontact).setPositiveButton(R.string.generic_yes, dialogClickListener)
	        	    .setNegativeButton(R.string.generic_no, dialogClickListener).show();
	        	
			}
		});		

		ivRemoveEmail3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	        	builder.setTitle(R.string.app_name);
	        	
	        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	        switch (which){
	        	        case DialogInterface.BUTTON_POSITIVE:

	        	        	removeEmail(3);
	        	        	
	        	       		break;
	        	        }
	        	    }
	        	};
	        	
	        	builder.setMessage(R.string.alerts_reallydeletecontact).setPositiveButton(R.string.generic_yes, dialogClickListener)
	        	    .setNegativeButton(R.string.generic_no, dialogClickListener).show();
	        	
			}
		});		

		ivRemoveEmail4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	        	builder.setTitle(R.string.app_name);
	        	
	        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	        switch (which){
	        	        case DialogInterface.BUTTON_POSITIVE:

	        	        	removeEmail(4);
	        	        	
	        	       		break;
	        	        }
	        	    }
	        	};
	        	
	        	builder.setMessage(R.string.alerts_reallydeletecontact).setPositiveButton(R.string.generic_yes, dialogClickListener)
	        	    .setNegativeButton(R.string.generic_no, dialogClickListener).show();
	        	
			}
		});		
		
	}	

	@Override
	protected void onActivityCreated() {
	}

	/**
	 * Redraws from the device already held, because reload(null) keeps the current field. Changes
	 * made to that same object while another screen was shown therefore appear on return.
	 */
	@Override
	public void onBack() {
		reload(null);
	}
	
	/**
	 * reload rebuilds the whole contact area on every call. It first restores the default state,
	 * with both add rows shown and all eight contact rows hidden, so rows left over from an
	 * earlier device or an earlier slot count do not stay visible.
	 */
	@Override
	public void reload(Object param) {
		
		rlAddPhoneNumber.setVisibility(View.VISIBLE);
		rlAddEmail.setVisibility(View.VISIBLE);
		
		rlPhone1.setVisibility(View.GONE);
		rlPhone2.setVisibility(View.GONE);
		rlPhone3.setVisibility(View.GONE);
		rlPhone4.setVisibility(View.GONE);
		
		rlEmail1.setVisibility(View.GONE);
		rlEmail2.setVisibility(View.GONE);
		rlEmail3.setVisibility(View.GONE);
		rlEmail4.setVisibility(View.GONE);
		
		// A null param keeps the previous device. This is how onBack and a successful removal
		// redraw without passing a new object.
		if (param != null)
			device = (Device)param;
		
		if (device != null)
		{
			// Each slot is checked on its own, and a row is shown only when its value is non-null.
			// Phone numbers are displayed through Configuration.getLocalizedPhoneNumber, while
			// emails are shown as stored.
			if (device.getMobile1() != null)
			{
				txtPhone1.setText(Configuration.getLocalizedPhoneNumber(device.getMobile1()));
				rlPhone1.setVisibility(View.VISIBLE);
			}
			if (device.getMobile2() != null)
			{
				txtPhone2.setText(Configuration.getLocalizedPhoneNumber(device.getMobile2()));
				rlPhone2.setVisibility(View.VISIBLE);
			}
			if (device.getMobile3() != null)
			{
				txtPhone3.setText(Configuration.getLocalizedPhoneNumber(device.getMobile3()));
				rlPhone3.setVisibility(View.VISIBLE);
			}
			// A filled fourth slot is what hides the add row. With three numbers the add row stays
			// visible; with four it disappears, capping phones at four.
			if (device.getMobile4() != null)
			{
				rlAddPhoneNumber.setVisibility(View.GONE);
				txtPhone4.setText(Configuration.getLocalizedPhoneNumber(device.getMobile4()));
				rlPhone4.setVisibility(View.VISIBLE);
			}
			if (device.getEmail1() != null)
			{
				txtEmail1.setText(device.getEmail1());
				rlEmail1.setVisibility(View.VISIBLE);
			}
			if (device.getEmail2() != null)
			{
				txtEmail2.setText(device.getEmail2());
				rlEmail2.setVisibility(View.VISIBLE);
			}
			if (device.getEmail3() != null)
			{
				txtEmail3.setText(device.getEmail3());
				rlEmail3.setVisibility(View.VISIBLE);
			}
			// The add-email row follows the same rule: it is hidden only when email slot 4 holds a
			// value.
			if (device.getEmail4() != null)
			{
				rlAddEmail.setVisibility(View.GONE);
				txtEmail4.setText(device.getEmail4());
				rlEmail4.setVisibility(View.VISIBLE);
			}		
			
			// An id of zero or more marks a saved device, which hides the right command. A
			// negative id marks an unsaved device, which shows the right command leading on to
			// sharing settings.
			if (device.getId() >= 0)
				setOldDevice();
			else
				setNewDevice();
		}
		
		// With no device, the name label is hidden. This branch never makes it visible again.
		if (device != null)
			txtDeviceName.setText(device.getName());
		else
			txtDeviceName.setVisibility(View.GONE);
		
		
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
	
	/**
	 * The right command is looked up again in v instead of being kept in a field. Hiding it is all
	 * that happens for a saved device.
	 */
	private void setOldDevice()
	{
		View rightCommand = (View)v.findViewById(R.id.txtRightCmd);
		rightCommand.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the right command and gives it a listener that passes the held device to the sharing
	 * settings of the present parent activity. reload calls this on every redraw of an unsaved
	 * device, so the listener is simply replaced each time.
	 */
	private void setNewDevice()
	{
		View rightCommand = (View)v.findViewById(R.id.txtRightCmd);
		rightCommand.setVisibility(View.VISIBLE);
		rightCommand.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				// The parent methods are named differently here: UbGate uses
				// goToFragmentSharingSettings, while the other two activities use
				// goToSharingSettings.
				if (getParentActivityUbTrack() != null)
					getParentActivityUbTrack().goToSharingSettings(FragmentActivityUbTrack.FRAGMENTALERTSETTINGS, device);
				else
				if (getParentActivityUbGate() != null)
					getParentActivityUbGate().goToFragmentSharingSettings(FragmentActivityUbGate.FRAGMENTALERTSETTINGS, device);
				else
				if (getParentActivityAddDevice() != null)
					getParentActivityAddDevice().goToSharingSettings(FragmentActivityAddDevice.FRAGMENTALERTSETTINGS, device);


			}
		});			
		
		
	}
	
	/**
	 * Removal edits the device before saving it, so the screen and the server request both see the
	 * compacted list. Values after the removed slot move up one place. For example, removing slot
	 * 2 from A, B, C, D gives A, C, D, null.
	 */
	private void removePhone(final int index)
	{
		// The progress dialog is shown before any work starts and is dismissed only inside the
		// posted result runnable.
		final ProgressDialog pDialog = showProgressDialog();
		
		// contact keeps the removed value so that the failure branch can put it back. It stays
		// null if index is not between 1 and 4.
		String contact = null;
		// Each branch copies the next slot down only while that slot is non-null, and then nulls
		// the last copied slot. Removing slot 1 from A, B, null, null gives B, null, null, null.
		if (index == 1)
		{
			contact = device.getMobile1();
			if (device.getMobile2() != null)
			{
				device.setMobile1(device.getMobile2());
				if (device.getMobile3() != null)
				{
					device.setMobile2(device.getMobile3());
					if (device.getMobile4() != null)
					{
						device.setMobile3(device.getMobile4());
						device.setMobile4(null);
					}						
					else
						device.setMobile3(null);
				}
				else
					device.setMobile2(null);
			}
			else
				device.setMobile1(null);
				
		} else
		if (index == 2)
		{
			// For slot 2, slot 1 is untouched and slots 3 and 4 move up. Removing slot 2 from A,
			// B, C, null gives A, C, null, null.
			contact = device.getMobile2();
			if (device.getMobile3() != null)
			{
				device.setMobile2(device.getMobile3());
				if (device.getMobile4() != null)
				{
					device.setMobile3(device.getMobile4());
					device.setMobile4(null);
				}						
				else
					device.setMobile3(null);
			}
			else
				device.setMobile2(null);
		} else 
		if (index == 3)
		{
			contact = device.getMobile3();
			if (device.getMobile4() != null)
			{
				device.setMobile3(device.getMobile4());
				device.setMobile4(null);
			}						
			else
				device.setMobile3(null);				
		} else 
		if (index == 4)
		{
			// The last slot has nothing after it to shift, so it is just cleared.
			contact = device.getMobile4();
			device.setMobile4(null);
		}			
		
		// A final copy is needed because the anonymous runnables below can only capture
		// effectively final locals.
		final String fContact = contact;
		
		// The save runs on a new thread. The outcome is then posted through handler, so the dialog
		// and the views are only touched inside that posted runnable.
		new Thread(new Runnable()
		{

			@Override
			public void run() {

				// The result defaults to success. An unsaved device with a negative id is
				// therefore changed only locally and redraws at once without any request.
				UbWallResult res = new UbWallResult(UBWALLCODE.SUCCESS);
				
				// The update sends the serial number, the name and all eight contact slots, not
				// just the changed one, so the whole compacted list is written together.
				if (device.getId() >= 0)
					res = DataAccess.getInstance().updateUbWallDevice(device.getSerialNumber(), device.getName(), 
							device.getMobile1(), device.getMobile2(), device.getMobile3(), device.getMobile4(),
							device.getEmail1(), device.getEmail2(), device.getEmail3(), device.getEmail4());
				
				final UbWallResult result = res;
				
				// The posted runnable reads the result and the device after the thread has
				// finished changing the slots. No other thread touches the slots during this round
				// trip.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The dialog is closed before either branch, so it goes away on success
						// and on failure alike.
						if (pDialog != null)
							pDialog.dismiss();
		        		if (result.getCode() == UBWALLCODE.SUCCESS)
		        		{
		        			reload(device);		        				        			
		        		}
		        		else
		        		{
		        			// The removed number goes back into its own slot and the later slots
		        			// shift down again. Removing A from A, B, C and then failing
		        			// leaves A, B, C.
		        			if (index <= 3)
		        				device.setMobile4(device.getMobile3());
		        			// The steps run from the highest slot downward, so each slot is copied
		        			// before it is overwritten. Removing slot 1 from A, B, C, D left B, C,
		        			// D, null; the steps then give B, C, D, D, then B, C, C, D, then B, B,
		        			// C, D, and finally A, B, C, D.
		        			if (index <= 2)
		        				device.setMobile3(device.getMobile2());
		        			if (index <= 1)
		        				device.setMobile2(device.getMobile1());
		        			// The saved value goes back only into the slot that was removed. For
		        			// index 4 none of the shifts above apply, so slot 4 simply gets its
		        			// old value back.
		        			if (index == 1)
		        				device.setMobile1(fContact);
		        			else
		        			if (index == 2)
		        				device.setMobile2(fContact);
		        			else
		        			if (index == 3)
		        				device.setMobile3(fContact);
		        			else
		        			if (index == 4)
		        				device.setMobile4(fContact);		        			
		        			
		        			// The error is reported after the slots are restored, so the device
		        			// object matches what the server still holds.
		        			displayErrorMessage(result);
		        		}
					}
				});				
			}			
		}).start();
		
	}
	
	/**
	 * This mirrors removePhone step for step but works on the email slots. The mobile slots pass
	 * through unchanged into the update.
	 */
	private void removeEmail(final int index)
	{
		final ProgressDialog pDialog = showProgressDialog();
		
		// The removed address is kept for the failure branch. The shift rules match removePhone:
		// removing slot 1 from a, b, null, null gives b, null, null, null.
		String contact = null;
		if (index == 1)
		{
			contact = device.getEmail1();
			if (device.getEmail2() != null)
			{
				device.setEmail1(device.getEmail2());
				if (device.getEmail3() != null)
				{
					device.setEmail2(device.getEmail3());
					if (device.getEmail4() != null)
					{
						device.setEmail3(device.getEmail4());
						device.setEmail4(null);
					}						
					else
						device.setEmail3(null);
				}
				else
					device.setEmail2(null);
			}
			else
				device.setEmail1(null);
				
		} else
		if (index == 2)
		{
			contact = device.getEmail2();
			if (device.getEmail3() != null)
			{
				device.setEmail2(device.getEmail3());
				if (device.getEmail4() != null)
				{
					device.setEmail3(device.getEmail4());
					device.setEmail4(null);
				}						
				else
					device.setEmail3(null);
			}
			else
				device.setEmail2(null);
		} else 
		if (index == 3)
		{
			contact = device.getEmail3();
			if (device.getEmail4() != null)
			{
				device.setEmail3(device.getEmail4());
				device.setEmail4(null);
			}						
			else
				device.setEmail3(null);				
		} else 
		if (index == 4)
		{
			contact = device.getEmail4();
			device.setEmail4(null);
		}			
		
		// A final copy is needed so that the posted runnable can restore the removed address.
		final String fContact = contact;
		
		new Thread(new Runnable()
		{

			@Override
			public void run() {

				// For a negative id no request is made, and the default success result triggers an
				// immediate reload.
				UbWallResult res = new UbWallResult(UBWALLCODE.SUCCESS);
				
				if (device.getId() >= 0)
					res = DataAccess.getInstance().updateUbWallDevice(device.getSerialNumber(), device.getName(), 
							device.getMobile1(), device.getMobile2(), device.getMobile3(), device.getMobile4(),
							device.getEmail1(), device.getEmail2(), device.getEmail3(), device.getEmail4());
				
				final UbWallResult result = res;
				
				// The outcome is applied inside the runnable posted through handler, the same way
				// as for phones.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (pDialog != null)
							pDialog.dismiss();
		        		if (result.getCode() == UBWALLCODE.SUCCESS)
		        		{
		        			reload(device);		        				        			
		        		}
		        		else
		        		{
		        			// On failure the email goes back into its own slot and the later
		        			// slots shift down again. The rows keep showing the old list
		        			// because reload is not called.
		        			if (index <= 3)
		        				device.setEmail4(device.getEmail3());
		        			// As with phones, the shifts run from slot 4 down to slot 2 before the
		        			// removed address is put back. Undoing the removal of slot 2 from a,
		        			// c, d, null gives a, c, d, d, then a, c, c, d, then a, b, c, d.
		        			if (index <= 2)
		        				device.setEmail3(device.getEmail2());
		        			if (index <= 1)
		        				device.setEmail2(device.getEmail1());
		        			if (index == 1)
		        				device.setEmail1(fContact);
		        			else
		        			if (index == 2)
		        				device.setEmail2(fContact);
		        			else
		        			if (index == 3)
		        				device.setEmail3(fContact);
		        			else
		        			if (index == 4)
		        				device.setEmail4(fContact);		        			
		        			
		        			// The error is shown only after the email slots are back in their
		        			// pre-removal order.
		        			displayErrorMessage(result);
		        		}
					}
				});				
			}			
		}).start();
		
	}	
	
}
