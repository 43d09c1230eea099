package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Group;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the user's UbGate devices that are not already in the group. Tapping one adds it to the
 * group's new devices and goes back.
 */
public class FragmentPickDevice extends FragmentBase {

	private ListView lstItems = null;
	private ProgressBar pbLoading = null;
	
	private Group group = null;
	
	/**
	 * Initializes a new instance
	 */
	public static Fragment newInstance(Context context) {
		FragmentPickDevice frag = new FragmentPickDevice();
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
		return R.layout.fragmentpickdevice;
	}

	
	/**
	 * Called upon initialization of this fragment
	 */
	@Override
	protected void onInitialize() {
		lstItems = (ListView)v.findViewById(R.id.lstDevices);
		pbLoading = (ProgressBar)v.findViewById(R.id.pbLoading);
		
		View txtLeftCommand = v.findViewById(R.id.txtLeftCmd);
		txtLeftCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack(false);				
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
		// goes back.
		if (param != null && param instanceof Group)
			group = (Group)param;
		
		if (group != null) {
			loadDevices();
		}
		else
			goBack(false);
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
	 * Loads the devices and removes the devices which exist in the group already
	 */
	private void loadDevices() {
		// The spinner shows until loading ends. The list becomes visible only when an adapter was
		// set, so on error or when detached it stays hidden.
		pbLoading.setVisibility(View.VISIBLE);
		lstItems.setVisibility(View.GONE);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final UbWallResult res = DataAccess.getInstance().getUbWallDevicesForUser();
				// Filtering runs on the worker thread. items is null unless the result is a
				// successful DevicesForUser.
				final ArrayList<Device> items = (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS && res.getData() != null &&
						res.getData() instanceof JSONProvider.DevicesForUser) ? getItems((JSONProvider.DevicesForUser)res.getData()) : null;
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						pbLoading.setVisibility(View.GONE);
						
						if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
							// These are the same checks that made items non-null, so a null list
							// never reaches the adapter.
							if (res.getData() != null && res.getData() instanceof JSONProvider.DevicesForUser) {
								if (getContext() != null) {
									AdapterDevices adapter = new AdapterDevices(getContext(), R.layout.view_listitemsimple, items);
									lstItems.setAdapter(adapter);
									adapter.notifyDataSetChanged();
									lstItems.setVisibility(View.VISIBLE);
								}
							}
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
	 * Filters the items
	 * @param devicesForUser the devices for the user
	 * @return the filtered collection of devices
	 */
	private ArrayList<Device> getItems(JSONProvider.DevicesForUser devicesForUser) {
		// Devices are keyed by IMSI, so any candidate with the same IMSI as a member is excluded,
		// even if it is a different object. HashMap accepts a null key, so one member with a null
		// IMSI hides every candidate whose IMSI is null.
		HashMap<String, Device> mapDevices = new HashMap<String, Device>();
		for (Device device: group.getDevices()) {
			if (!mapDevices.containsKey(device.getImsi()))
				mapDevices.put(device.getImsi(), device);
		}
		for (Device device: group.getNewDevices()) {
			if (!mapDevices.containsKey(device.getImsi()))
				mapDevices.put(device.getImsi(), device);
		}
		
		ArrayList<Device> items = new ArrayList<Device>();
		// Only the UbGate type yields candidates. Any other type returns an empty list, never
		// null.
		if (type == TYPE.UBGATE) {
			for (Device dev: devicesForUser.ubGateDevices) {
				if (!mapDevices.containsKey(dev.getImsi()))
					items.add(dev);
			}
		}
		
		return items;
	}
	
	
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
		    
		    if (convertView == null)
				view = inflater.inflate(resourceID, null);
		    
		    // The whole row is clickable. The tag is reset on every bind because rows are
		    // recycled.
		    view.setTag(item);
		    view.setOnClickListener(deviceClickListener);
		    TextView txtName = (TextView)view.findViewById(R.id.txtName);
		    txtName.setText(item.getName());
			return view;
		}
	}
	
	
	/**
	 * Reacts on a click on a specific device
	 */
	private View.OnClickListener deviceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Device dev = (Device)view.getTag();
			// This group is the same object the manage screen passed in. The device stays pending
			// there until Done stores it.
			group.addNewDevice(dev);
			
			goBack(true);
		}
	};
}
