package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Group;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.util.ArrayList;

/**
 * Screen for editing one group's members. It shows persisted devices together with pending new
 * ones, lets the user remove either kind or pick more, and stores the result.
 */
public class FragmentManageGroup extends FragmentBase {
	
	private TextView txtHeader = null;
	private ListView lstItems = null;
	
	/**
	 * The group being edited. Only reload sets it, and a null or non-Group param keeps it, so
	 * reload(null) redraws the same group.
	 */
	private Group group = null;
		
	/**
	 * Initializes a new instance
	 */
	public static Fragment newInstance(Context context) {
		FragmentManageGroup frag = new FragmentManageGroup();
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
		return R.layout.fragmentmanagegroup;
	}

	
	/**
	 * Called upon initialization of this fragment
	 */
	@Override
	protected void onInitialize() {
		txtHeader = (TextView)v.findViewById(R.id.txtHeader);
		lstItems = (ListView)v.findViewById(R.id.lstItems);
		 
		View txtLeftCommand = v.findViewById(R.id.txtLeftCmd);
		txtLeftCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack(false);				
			}
		});
        
        View txtRightCommand = v.findViewById(R.id.txtRightCmd);
        txtRightCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDone(true);				
			}
		});
        
        View rlAddDevice = v.findViewById(R.id.rlAddDevice);
        rlAddDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker gets this same group object, and devices picked there come back as
				// new devices on it.
				if (getParentActivityUbGate() != null)
					getParentActivityUbGate().goToFragmentPickDevice(FragmentActivityUbGate.FRAGMENTMANAGEGROUP, group);
			}
		});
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
		// A null or non-Group param keeps the current group. If no group was ever set, the screen
		// goes back instead.
		if (param != null && param instanceof Group)
			group = (Group)param;
		
		if (group != null) {
			txtHeader.setText(group.getName());
			
			// A fresh list is built on every reload, so the adapter never holds the group's own
			// lists. Removals change the group and then call reload.
			ArrayList<Device> devices = new ArrayList<Device>();
			for (Device dev: group.getDevices())
				devices.add(dev);
			// Each new device is inserted at index 0, so new devices show above persisted ones in
			// reverse order. For example, new [A, B] and persisted [X] give [B, A, X].
			for (Device dev: group.getNewDevices())
				devices.add(0, dev);
			
			// Without a context the fragment is detached, and the list keeps its previous adapter.
			if (getContext() != null) {
				AdapterDevices adapter = new AdapterDevices(getContext(), R.layout.view_listitemgroupdevice, devices);
				lstItems.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
		else
			goBack(false);
	}
	
	
	/**
	 * Occurs when the fragment gets re-initialized after an application restart - use this to restore your saved information from the bundle
	 * @param savedInstanceState the bundle with the saved instance
	 */
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		
	}
	

	/**
	 * Click listener asking whether to remove a specific device from the group
	 */
	private View.OnClickListener removeDeviceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// AdapterDevices.getView sets this tag to the device of the row.
			final Device device = (Device)view.getTag();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    			builder.setTitle(R.string.app_name);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        removeDeviceFromGroup(device);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    }
                }
            };

            builder.setMessage(R.string.ubgate_reallyremovedevice).setPositiveButton(R.string.generic_yes, dialogClickListener)
                .setNegativeButton(R.string.generic_no, dialogClickListener).show();
		}
	};
	
	
	
	/**
	 * Our list view adapter
	 */
	private class AdapterDevices extends ArrayAdapter<Device> {
		private int resourceID = -1;
		private LayoutInflater inflater = null;
		private ArrayList<Device> itemList = null;
		
		/** 
		 * Initializes a new instance of this object
		 * @param context the context
		 * @param resourceId the resource Id
		 * @param list the items
		 */
		public AdapterDevices(Context context, int resourceId, ArrayList<Device> list) {
			super(context, resourceId, list);
			resourceID = resourceId;
			itemList = list;
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Returns the item object by the given position or null if not found
		 * @param pos the position
		 * @return the item object by the given position or null if not found
		 */
		@Override
		public Device getItem(int pos) {
			Device item = null;
			if (itemList != null && itemList.size() > pos)
				item = itemList.get(pos);
			
			return item;
		}
		
		/**
		 * Returns the count of items
		 * @return the count of items
		 */
		@Override
		public int getCount() {
			return itemList.size();
		}
		
		/**
    		 * Returns the view graphics
    		 */
		public View getView(int position, View convertView, ViewGroup parent) {
		    View view = convertView;
		    Device item = getItem(position);
		    
		    // Rows are recycled, so the tag and listener are set on every bind. Otherwise a reused
		    // row would keep the previous device.
		    if (convertView == null)
				view = inflater.inflate(resourceID, null);
		    
		    View ivRemove = view.findViewById(R.id.ivRemove);
		    ivRemove.setTag(item);
		    ivRemove.setOnClickListener(removeDeviceClickListener);
		    
		    TextView txtName = (TextView)view.findViewById(R.id.txtName);
		    txtName.setText(item.getName());
			return view;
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
	 * Called upon storing the member devices of the group
	 */
	private void onDone(final boolean goBack) {
		// Sends the full membership, persisted plus new devices, from a worker thread and handles
		// the result on the UI thread through handler.
		final ProgressDialog pDialog = showProgressDialog();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<Device> devs = new ArrayList<Device>();
				for (Device d: group.getDevices())
					devs.add(d);
				for (Device d: group.getNewDevices())
					devs.add(d);
				
				UbWallResult result = null;
				// An id of -1 marks a group that does not exist yet. Such a group is created with
				// its name and devices, and an existing group gets the devices added by id.
				if (group.getId() == -1)
					result = DataAccess.getInstance().addUbGateGroup(group.getName(), devs);
				else
					result = DataAccess.getInstance().addDevicesToUbGateGroup(group.getId(), devs);
				
				final UbWallResult res = result;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (pDialog != null)
							pDialog.dismiss();
						
						// New devices move into the persisted list only on success. On failure
						// they stay pending, so pressing Done again sends them again.
						if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
							for (Device dev: group.getNewDevices()) {
								group.addDevice(dev);
							}
							group.getNewDevices().clear();
							
							if (goBack) {
								// Before the device details are shown for this group, the port
								// list of every member is emptied.
								if (group.getId() != -1) {
									for (Device dev: group.getDevices()) {
										dev.getPorts().clear();
									}
									
									if (getParentActivityUbGate() != null)
										getParentActivityUbGate().invalidateToDeviceDetails(group);
								}
								else {
									if (getParentActivityUbGate() != null) {
										Device initialDevice = getParentActivityUbGate().getInitialDevice();
										
										// The initial device is matched by id against the members.
										// If it is a member, the app goes home; otherwise, or when
										// there is no initial device, it goes to manage devices.
										boolean match = false;
										if (initialDevice != null) {
											for (Device dev: group.getDevices()) {
												if (dev.getId() == initialDevice.getId()) {
													match = true;
													break;
												}
											}
										}
										
										if (match)
											goHome();
										else {
											if (getParentActivityUbGate() != null)
												getParentActivityUbGate().invalidateToManageDevices();
										}
									}
								}
							}
							else
								reload(group);
						}
						else {
							displayErrorMessage(res);
						}
					}
				});
			}
		}).start();
	}
	
	
	/** 
	 * Removes the given device from the group (either a persisted one or a new device to be added later on)
	 */
	private void removeDeviceFromGroup(Device device) {
		// The new-device list is checked first. A device found in both lists is removed only from
		// the new list.
		if (group.getNewDevices().contains(device))
			group.getNewDevices().remove(device);
		else if (group.getDevices().contains(device))
			group.getDevices().remove(device);
		
		// Rebuilds the adapter from the changed lists.
		reload(group);
	}
}
