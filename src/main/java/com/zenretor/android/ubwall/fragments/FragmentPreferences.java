/*
 * Shows and edits the preferences held in the profile from getMyProfile: a measurement unit chosen
 * from a two-row dialog, plus three notification checkboxes. onInitialize binds the views, fills
 * them from the profile through loadPreferences, and only then attaches the listeners. Each
 * checkbox change or unit pick calls updatePreferences, which sends the new values on a new thread
 * and handles the result in a Runnable posted to handler. The unit label's tag holds the last
 * confirmed MeasurementUnit. Each checkbox's tag holds its own change listener, so revertCheckBox
 * can undo a failed change without sending another request.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;

import java.util.ArrayList;

/**
 * Preferences screen fragment.
 */
public class FragmentPreferences extends FragmentBase
{

	/**
	 * Create a new instance of the fragment.
	 * 
	 * @param c Application context
	 * @return Fragment instance
	 */
	public static Fragment newInstance(Context c)
	{
		FragmentPreferences frag = new FragmentPreferences();
				
		return frag;		
	}

	@Override
	protected void onFragmentHidden()
	{
	}

	@Override
	protected void onFragmentVisible()
	{
	}

	@Override
	public int getContentView() 
	{
		return R.layout.fragmentpreferences;		
	}

	@Override
	protected void onInitializeListeners(Activity parentActivity) 
	{
	}

	/**
	 * Called by parent to cause the back button to be processed.
	 */
	@Override
	public void onBack()
	{
		
	}

	/**
	 * Called to reload fragment data.
	 */
	@Override
	public void reload(Object param) 
	{
	}

	
	@Override
	protected void onSaveState(Bundle outState) 
	{
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) 
	{
	}

	@Override
	protected void onActivityCreated()
	{
	}

	@Override
	protected void onInitialize() 
	{
		View leftCommand = v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				goBack(false);
			}
		});
						
		// These lookups must come before loadPreferences, which writes to these four fields.
		chkSendMail = (CheckBox)v.findViewById(R.id.chkEmailNotifications);
		chkSendSMS = (CheckBox)v.findViewById(R.id.chkSMSNotifications);
		chkSendPush = (CheckBox)v.findViewById(R.id.chkPushNotifications);
		txtMeasurementUnitsVal = (TextView)v.findViewById(R.id.txtMeasurementUnitsVal);
				
		// Loading runs before the checked-change listeners are attached at the end of this method,
		// so setting the boxes from the profile sends no update request.
		loadPreferences();
		
		View rlMeasurementUnits = v.findViewById(R.id.rlMeasurementUnits);
		rlMeasurementUnits.setOnClickListener(new View.OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				displayMeasurementUnitsDialog();				
			}
		});	
		
		// Tapping anywhere on the row flips the checkbox, which fires its checked-change listener
		// just as a direct tap on the box does.
		View rlEmailNotifications = v.findViewById(R.id.rlEmailNotifications);
		rlEmailNotifications.setOnClickListener(new View.OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				chkSendMail.setChecked(!chkSendMail.isChecked());				
			}
		});	
		
		View rlSMSNotifications = v.findViewById(R.id.rlSMSNotifications);
		rlSMSNotifications.setOnClickListener(new View.OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				chkSendSMS.setChecked(!chkSendSMS.isChecked());				
			}
		});	
		
		View rlPushNotifications = v.findViewById(R.id.rlPushNotifications);
		rlPushNotifications.setOnClickListener(new View.OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				chkSendPush.setChecked(!chkSendPush.isChecked());				
			}
		});	
				
		chkSendMail.setOnCheckedChangeListener(emailNotificationsCheckedChangeListener);
		chkSendSMS.setOnCheckedChangeListener(smsNotificationsCheckedChangeListener);
		chkSendPush.setOnCheckedChangeListener(pushNotificationsCheckedChangeListener);
		
		// Each box keeps its listener as its tag. revertCheckBox reads the tag back to reattach
		// the listener after a silent state change, so these tags must stay the listeners.
		chkSendMail.setTag(emailNotificationsCheckedChangeListener);
		chkSendSMS.setTag(smsNotificationsCheckedChangeListener);
		chkSendPush.setTag(pushNotificationsCheckedChangeListener);
		
	}
	
	/**
	 * Load the user preferences.
	 */
	private void loadPreferences()
	{
		Profile profile = DataAccess.getInstance().getMyProfile();
		if (profile != null)
		{			
			MeasurementUnit unit = new MeasurementUnit();
			// Speed unit 0 maps to US customary and 1 to metric, the same ids the dialog uses. Any
			// other value keeps the id but leaves name null, so the label shows no text.
			unit.id = profile.getSpeedUnit();
			if (profile.getSpeedUnit() == 0)
			{
				unit.name = getResources().getString(R.string.preferences_uscustomary);
			}
			else if (profile.getSpeedUnit() == 1)
			{
				unit.name = getResources().getString(R.string.preferences_metric);
			}
			
			txtMeasurementUnitsVal.setText(unit.name);
			// This tag is what the checkbox listeners read, so each notification change resends
			// the current unit.
			txtMeasurementUnitsVal.setTag(unit);
			
			// Stored flags are ints. Only 1 counts as on, so 0 or any other value unchecks the
			// box.
			if (profile.getSendEmailNotifications() == 1)
			{
				chkSendMail.setChecked(true);
			}
			else
			{
				chkSendMail.setChecked(false);
			}
			
			if (profile.getSendSMSNotifications() == 1)
			{
				chkSendSMS.setChecked(true);
			}
			else
			{
				chkSendSMS.setChecked(false);
			}
			
			if (profile.getSendPushNotifications() == 1)
			{
				chkSendPush.setChecked(true);
			}
			else
			{
				chkSendPush.setChecked(false);
			}
		}
	}
	
	/**
	 * Update the preferences.
	 * 
	 * @param pDialog Progress dialog to hide on update complete
	 * @param timezone Timezone
	 * @param unit Measurement unit
	 * @param sendmail Email notifications
	 * @param sendSMS SMS notifications
	 * @param sendPush Push notifications
	 * @param flag Flag to toggle update behaviour
	 */
	private void updatePreferences(final ProgressDialog pDialog, final String timezone, final MeasurementUnit unit, final int sendmail, final int sendSMS, final int sendPush, final int flag)
	{
		// A value of -1 for sendSMS or sendPush marks that field as not changed by this call. flag
		// is 0 for a checkbox change and 1 for a unit pick. The request runs on a new thread, and
		// only the posted Runnable touches the views.
		new Thread(new Runnable() 
		{				
			@Override
			public void run() 
			{
				// Every caller shown passes an empty timezone, and unit must be non-null because
				// unit.id is read here.
				final UbWallResult res = DataAccess.getInstance().updateUserPreferences(timezone, unit.id, sendmail, sendSMS, sendPush); 
				
				handler.post(new Runnable() 
				{					
					@Override
					public void run() 
					{		
						if (pDialog != null) pDialog.dismiss();
						// On success only the unit label and, for a unit selection, the unit tag are
						// refreshed. The checkboxes already show the new state.
						if (res.getCode() == UBWALLCODE.SUCCESS)
						{
							txtMeasurementUnitsVal.setText(unit.name);
							// Only a unit pick stores the new unit as the tag. For a checkbox
							// change, the unit is the one already in the tag, or the metric
							// default when none was set.
							if (flag == 1)
							{
								txtMeasurementUnitsVal.setTag(unit);
							}
						}
						else
						{
							// For flag 1 nothing is reverted, because the label and tag are only
							// changed on success; the error is still shown.
							if (flag == 0)
							{
								// sendmail is always set, so the checkbox that changed is found via push and SMS first
								if (sendPush != -1)
								{
									// Example: turning SMS off with email on calls with sendmail
									// 1, sendSMS 0 and sendPush -1, so this test fails and
									// chkSendSMS is flipped back.
									revertCheckBox(chkSendPush);
								}
								else if (sendSMS != -1)
								{
									revertCheckBox(chkSendSMS);
								}
								else if (sendmail != -1)
								{
									revertCheckBox(chkSendMail);
								}
							}
							displayErrorMessage(res);
						}
					}
				});				
			}
		}).start();
	}
	
	/**
	 * Revert the check box state after an update.
	 * 
	 * @param chk Check box
	 */
	private void revertCheckBox(CheckBox chk)
	{
		// The listener is removed first so that flipping the box back does not fire a new update
		// request. It is then restored from the tag.
		chk.setOnCheckedChangeListener(null);
		chk.setChecked(!chk.isChecked());
		chk.setOnCheckedChangeListener((OnCheckedChangeListener) chk.getTag());
	}
	
	private AlertDialog dialogMeasurementUnits = null;
	
	/**
	 * Display the measurement unit selection dialog.
	 */
	private void displayMeasurementUnitsDialog()
	{
		// A non-null field means a dialog is already open, so repeat taps on the row do nothing
		// until it is dismissed or cancelled.
		if (dialogMeasurementUnits == null)
		{
			// Without a context, nothing is shown.
			if (getContext() != null)
			{
				View view = LayoutInflater.from(getContext()).inflate(R.layout.dialoglist,null);
	            Builder builder = new AlertDialog.Builder(getContext());
                builder = builder.setView(view)
                                    .setCancelable(true);        
                                    
                ArrayList<MeasurementUnit> units = new ArrayList<MeasurementUnit>();
        		MeasurementUnit unit = new MeasurementUnit();
        		unit.name = getResources().getString(R.string.preferences_uscustomary);
        		// Ids 0 and 1 match the speed unit values read in loadPreferences.
        		unit.id = 0;
        		
        		MeasurementUnit unit1 = new MeasurementUnit();
        		unit1.name = getResources().getString(R.string.preferences_metric);
        		unit1.id = 1;
        		
        		units.add(unit);
        		units.add(unit1);
        		
        		AdapterMeasurementUnits adapter = new AdapterMeasurementUnits(getContext(), 0,
        				units);
        		
        		ListView lstGender = (ListView)view.findViewById(R.id.lstItems);
        		lstGender.setAdapter(adapter);
        		adapter.notifyDataSetChanged();
                                    
                // show() builds and displays the dialog. The returned instance is kept so a row
                // click can dismiss it and the null check above can block a second dialog.
                dialogMeasurementUnits = builder.show();
                dialogMeasurementUnits.setCancelable(true);
                dialogMeasurementUnits.setCanceledOnTouchOutside(true);
                dialogMeasurementUnits.setOnDismissListener(new DialogInterface.OnDismissListener() 
                {				
                    @Override
                    public void onDismiss(DialogInterface dialog) 
                    {
                        // Clearing the field lets the next row tap build a fresh dialog.
                        dialogMeasurementUnits = null;	
                    }
                });
                
                dialogMeasurementUnits.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {				
                    @Override
                    public void onCancel(DialogInterface dialog) 
                    {
                        dialogMeasurementUnits = null;	
                    }
                });
			}
		}
	}
	
	private TextView txtMeasurementUnitsVal = null;	
	private CheckBox chkSendMail = null;
	private CheckBox chkSendSMS = null;
	private CheckBox chkSendPush = null;
	
	private OnCheckedChangeListener emailNotificationsCheckedChangeListener = new OnCheckedChangeListener() 
	{
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			ProgressDialog pDialog = showProgressDialog();
			int sendmail = isChecked ? 1 : 0;
			MeasurementUnit unit = (MeasurementUnit) txtMeasurementUnitsVal.getTag();
			// If no unit tag was ever set, for example when getMyProfile returned null, the
			// request falls back to metric with id 1.
			if (unit == null)
			{
				unit = new MeasurementUnit();
	    		unit.name = getResources().getString(R.string.preferences_metric);
	    		unit.id = 1;
			}
			// Only the email value is given; SMS and push are -1, and flag 0 marks a checkbox
			// change.
			updatePreferences(pDialog, "", unit, sendmail, -1, -1, 0);
		}
	};
	
	private OnCheckedChangeListener smsNotificationsCheckedChangeListener = new OnCheckedChangeListener() 
	{
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			ProgressDialog pDialog = showProgressDialog();
			int sendSMS = isChecked ? 1 : 0;
			MeasurementUnit unit = (MeasurementUnit) txtMeasurementUnitsVal.getTag();
			if (unit == null)
			{
				unit = new MeasurementUnit();
	    		unit.name = getResources().getString(R.string.preferences_metric);
	    		unit.id = 1;
			}
			// The current email state is sent as well, because the update call always carries an
			// email value.
			int sendmail = 0;
			if (chkSendMail.isChecked())
			{
				sendmail = 1;
			}
			updatePreferences(pDialog, "", unit, sendmail, sendSMS, -1, 0);
		}
	};
	
	private OnCheckedChangeListener pushNotificationsCheckedChangeListener = new OnCheckedChangeListener() 
	{
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			ProgressDialog pDialog = showProgressDialog();
			int sendPush = isChecked ? 1 : 0;
			MeasurementUnit unit = (MeasurementUnit) txtMeasurementUnitsVal.getTag();
			if (unit == null)
			{
				unit = new MeasurementUnit();
	    		unit.name = getResources().getString(R.string.preferences_metric);
	    		unit.id = 1;
			}
			int sendmail = 0;
			if (chkSendMail.isChecked())
			{
				sendmail = 1;
			}
			updatePreferences(pDialog, "", unit, sendmail, -1, sendPush, 0);
		}
	};
		
	/**
	 * Pairs a unit id, 0 for US customary or 1 for metric, with its display name. id starts at -1
	 * until set.
	 */
	private class MeasurementUnit
	{
		public String name = null;
		public int id = -1;
	}
	
	/**
	 * Serves the unit dialog's rows from its own list rather than from ArrayAdapter storage. The
	 * super call gets resource 0 and no items, and getItem and getCount are overridden to read
	 * list.
	 */
	public class AdapterMeasurementUnits extends ArrayAdapter<MeasurementUnit> 
	{
		private LayoutInflater inflater = null;
		private ArrayList<MeasurementUnit> list = null;
		
		public AdapterMeasurementUnits(Context context, int resource, ArrayList<MeasurementUnit> list) 
		{
			super(context, resource);	
			this.list = list;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public MeasurementUnit getItem(int pos) 
		{
			return list.get(pos);
		}
		
		@Override
		public int getCount() 
		{
			return list.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = convertView;								
			MeasurementUnit iView = getItem(position);			
			
			// The click listener is attached only when a row is first inflated, and recycled rows
			// keep it. The tag is reset below for every position, so a click always reports that
			// row's current unit.
			if (convertView == null)
			{
				view = inflater.inflate(R.layout.view_listitemsimple, null);	
				
				view.setOnClickListener(measurementUnitClickListener);
			}
						
			view.setTag(iView);			
			view.setBackgroundResource(R.drawable.selector_transparentlightgrey);
			
			TextView txtName = (TextView)view.findViewById(R.id.txtName);
			// The row's text is the unit's display name from the list built in
			// displayMeasurementUnitsDialog.
			txtName.setText(iView.name);			
										
			return view;
		}
		
	}
	
	/**
	 * A row click closes the dialog first, and the dismiss listener then clears
	 * dialogMeasurementUnits.
	 */
	private View.OnClickListener measurementUnitClickListener = new View.OnClickListener() 
	{		
		@Override
		public void onClick(View v)
		{
			if (dialogMeasurementUnits != null)
			{
				dialogMeasurementUnits.dismiss();
			}
			
			MeasurementUnit unit = (MeasurementUnit)v.getTag();
			
			// The tag is stored once the request succeeds so that later checkbox updates send the
			// chosen unit.
			
			ProgressDialog pDialog = showProgressDialog();
			int sendmail = 0;
			if (chkSendMail.isChecked())
			{
				sendmail = 1;
			}
			// SMS and push are sent as -1 so they stay as they are. flag 1 makes a successful
			// request store the chosen unit as the label tag, and a failed one revert no checkbox.
			updatePreferences(pDialog, "", unit, sendmail, -1, -1, 1);
		}
	};
	
}
