/*
 * Shows the user's devices that have the same device type as the parent activity's initial device,
 * lets the user tick and untick them, and sends the chosen set to the UbWall server. reload
 * records the initial device and the already chosen ids, clears the cached list and opens the All
 * tab. Each tab loader fetches the device list on a worker thread when nothing is cached, stores
 * it in devices, and rebuilds the adapter from that cache afterwards. Clicks set a pending state
 * per device (doSelect) on top of its stored isSelected flag; the adapter and saveSelections read
 * that state with the same rule. A successful save hands the chosen devices to the parent activity
 * and goes back.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.lib.Size;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentSelectDevice extends FragmentBase 
{
	/**
	 * Device the parent activity started from, set by reload. The All tab lists it first and
	 * checks it, and the adapter locks its row by id so it cannot be toggled.
	 */
	private Device originalDevice = null;
	/**
	 * Ids of devices already chosen before this screen opened, mapped to their Device. reload
	 * builds it from its parameter, and the All tab uses it to restore check marks; a null
	 * parameter keeps the previous map.
	 */
	private HashMap<Long, Device> selectedDevices = null;
	
	/*
	 * UI Elements
	 */
	private View llSeperatorLeft = null; 	//linear layout that holds the first divider line of the tab
	private View llSeperatorRight = null;	//linear layout that holds the second divider line of the tab
	private ListView lstDevices = null;
	private ProgressBar pbLoading = null;
	
	/**
	 * Cached server list (ubTrackDevices) of the user's devices of every type; null makes the next
	 * tab load fetch from the server. Each loader filters it into a new list for its adapter, so
	 * the same Device objects and their selection state are shared between tabs.
	 */
	private ArrayList<Device> devices = null;
	
	/**
	 * Toggles a row's pending state, where 1 means will be selected, -1 means will be unselected
	 * and 0 means no pending change, so isSelected decides. A row that counts as checked (pending
	 * 1, or selected with 0) becomes -1; any other row becomes 1. Example: a selected device with
	 * 0 goes to -1 and shows unchecked; a second click sets it to 1 and it shows checked again.
	 */
	private View.OnClickListener deviceClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Device dev = (Device)v.getTag();
			if (dev.doSelect() == 1)
			{
				dev.setDoSelect(-1);
			}
			else if (dev.doSelect() == 0 && dev.isSelected())
			{
				dev.setDoSelect(-1);
			}
			else
			{
				dev.setDoSelect(1);
			}
			
			//in case of ubtrack PSL devices or the history tab, allow only one selection
			if (dev.getDeviceClass() == DataAccess.CLASSTYPE.UBTRACK && (dev.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.PSL || 
					(getParentActivityUbTrack() != null && getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HISTOTRACK)))
			{
				// Single selection: every other device in the whole cached list, not only the
				// visible rows, that is selected or pending selection is set to -1. Drawing and
				// saving then treat the clicked device as the only chosen one among them.
				for(Device device : devices)
				{
					if (device != dev)
					{
						if (device.isSelected() || device.doSelect()==1)
						{
							device.setDoSelect(-1);
						}
					}
				}
			}
			
			((AdapterDevices)lstDevices.getAdapter()).notifyDataSetChanged();
		}
	};

	public static Fragment newInstance(Context context) {
		FragmentSelectDevice f = new FragmentSelectDevice();

		return f;
	}

	@Override
	public int getContentView() {
		return R.layout.fragmentselecteddevices;
	}
	
	@Override
	protected void onInitialize() 
	{
		// Starts in the All state, with the left divider hidden and the right one shown, which
		// matches what a click on the All tab sets.
		llSeperatorLeft = v.findViewById(R.id.llSeperatorLeft);
		llSeperatorRight = v.findViewById(R.id.llSeperatorRight);
		
		//init the bottom line separation of the tabs
		llSeperatorLeft.setVisibility(View.INVISIBLE);
		llSeperatorRight.setVisibility(View.VISIBLE);
		
		// Each tab click restyles all three tabs itself: white text and a hollow background on the
		// chosen tab, blue selectors on the other two. It also sets the dividers (All: right only,
		// Owned: none, Shared: left only) and then calls its loader.
		final View tabAll = v.findViewById(R.id.tabAll);
		final View tabOwned = v.findViewById(R.id.tabOwned);
		final View tabShared = v.findViewById(R.id.tabShared);
		
		final TextView txtAll = (TextView)v.findViewById(R.id.txtAll);
		final TextView txtOwned = (TextView)v.findViewById(R.id.txtOwned);
		final TextView txtShared = (TextView)v.findViewById(R.id.txtShared);
		
		//set click listeners on all tabs
		tabAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				llSeperatorLeft.setVisibility(View.INVISIBLE);
				llSeperatorRight.setVisibility(View.VISIBLE);
				txtAll.setTextColor(FragmentSelectDevice.this.getResources().getColor(R.drawable.font_white_color));
				txtOwned.setTextColor(FragmentSelectDevice.this.getResources().getColorStateList(R.color.selector_font_blue));
				txtShared.setTextColor(FragmentSelectDevice.this.getResources().getColorStateList(R.color.selector_font_blue));
				tabAll.setBackgroundResource(R.drawable.buttonhollowblueselected);
				tabOwned.setBackgroundResource(R.drawable.selector_button_tabblue);
				tabShared.setBackgroundResource(R.drawable.selector_button_tabblue);
				loadAllDevices();
			}
		});
		
		//set click listeners on all tabs
		tabOwned.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				llSeperatorLeft.setVisibility(View.INVISIBLE);
				llSeperatorRight.setVisibility(View.INVISIBLE);
				txtAll.setTextColor(FragmentSelectDevice.this.getResources().getColorStateList(R.color.selector_font_blue));
				txtOwned.setTextColor(FragmentSelectDevice.this.getResources().getColor(R.drawable.font_white_color));
				txtShared.setTextColor(FragmentSelectDevice.this.getResources().getColorStateList(R.color.selector_font_blue));
				tabAll.setBackgroundResource(R.drawable.selector_button_tabblue);
				tabOwned.setBackgroundResource(R.drawable.buttonhollowblueselected);
				tabShared.setBackgroundResource(R.drawable.selector_button_tabblue);
				loadOwnedDevices();
			}
		});
		
		//set click listeners on all tabs
		tabShared.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				llSeperatorLeft.setVisibility(View.VISIBLE);
				llSeperatorRight.setVisibility(View.INVISIBLE);
				txtAll.setTextColor(FragmentSelectDevice.this.getResources().getColorStateList(R.color.selector_font_blue));
				txtOwned.setTextColor(FragmentSelectDevice.this.getResources().getColorStateList(R.color.selector_font_blue));
				txtShared.setTextColor(FragmentSelectDevice.this.getResources().getColor(R.drawable.font_white_color));
				tabAll.setBackgroundResource(R.drawable.selector_button_tabblue);
				tabOwned.setBackgroundResource(R.drawable.selector_button_tabblue);
				tabShared.setBackgroundResource(R.drawable.buttonhollowblueselected);
				loadSharedDevices();
			}
		});
		
		// The left command leaves without saving. The right command sends the selections, and the
		// screen goes back only if the server accepts them.
		View leftCommand = v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack(false);
			}
		});
		
		View rightCommand = v.findViewById(R.id.txtRightCmd);
		rightCommand.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveSelections();
			}
		});
		
		View txtDeviceTypes = v.findViewById(R.id.txtDeviceTypes);
		txtDeviceTypes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				showDeviceTypes();
			}
		});
		
		// The loaders toggle these two views, so onInitialize must run before reload or any tab
		// click.
		lstDevices = (ListView)v.findViewById(R.id.lstDevices);
		pbLoading = (ProgressBar)v.findViewById(R.id.pbLoading);
	}

	/**
	 * Prepares the screen for a new visit: it records the initial device, drops the cache so the
	 * All tab fetches fresh data, rebuilds selectedDevices when a list is given, restores the All
	 * tab look and loads that tab.
	 */
	@Override
	public void reload(Object param) 
	{
		if (getParentActivityUbTrack() != null)
		{
			originalDevice = getParentActivityUbTrack().getInitialDevice();
		}
		else
		{
			originalDevice = null;
		}
		
		// Clearing the field makes loadAllDevices below fetch from the server instead of reusing
		// the old list.
		devices = null;
		
		// The parameter is an ArrayList<Device>, or null when the device types page goes back
		// here, which keeps the devices passed before. This local variable shadows the cleared
		// field. If two entries share an id, the first one is kept.
		ArrayList<Device> devices = (ArrayList<Device>)param;
		
		//persist already selected devices
		if (devices != null)
		{
			// A new map on each call, so ids from an earlier visit are not carried over. Example:
			// a list with ids 5, 7, 5 gives keys 5 and 7, and key 5 maps to the first entry.
			selectedDevices = new HashMap<Long, Device>();
			for(Device dev : devices)
			{
				if (!selectedDevices.containsKey(dev.getId()))
				{
					selectedDevices.put(dev.getId(), dev);
				}
			}
		}
		
		//reset the tabs to the all selection
		View tabAll = v.findViewById(R.id.tabAll);
		View tabOwned = v.findViewById(R.id.tabOwned);
		View tabShared = v.findViewById(R.id.tabShared);
		
		TextView txtAll = (TextView)v.findViewById(R.id.txtAll);
		TextView txtOwned = (TextView)v.findViewById(R.id.txtOwned);
		TextView txtShared = (TextView)v.findViewById(R.id.txtShared);
		
		txtAll.setTextColor(getResources().getColor(R.drawable.font_white_color));
		txtOwned.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
		txtShared.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
		tabAll.setBackgroundResource(R.drawable.buttonhollowblueselected);
		tabOwned.setBackgroundResource(R.drawable.selector_button_tabblue);
		tabShared.setBackgroundResource(R.drawable.selector_button_tabblue);
		
		//load all devices by default
		loadAllDevices();
	}

	
	/**
	 * Loads all we can list to use: owned, shared
	 */
	private void loadAllDevices()
	{
		// The progress bar covers the list until the new adapter is in place. After a failed fetch
		// the bar goes away but the list stays hidden.
		pbLoading.setVisibility(View.VISIBLE);
		lstDevices.setVisibility(View.INVISIBLE);
		
		if (devices == null)
		{
			// When nothing is cached, the network call runs on a worker thread. Every change to
			// views or to the devices field happens in the runnable posted to handler.
			new Thread(new Runnable() {
				
				@Override
				public void run() 
				{
					final UbWallResult result = DataAccess.getInstance().getUbWallDevicesForUser();
					handler.post(new Runnable(){
						public void run(){
							pbLoading.setVisibility(View.GONE);
							if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
							{
								// The list is cached and shown only when originalDevice is set and
								// the data has the expected type. Otherwise the progress bar
								// disappears and nothing is listed.
								if (originalDevice != null && result.getData() != null && result.getData() instanceof JSONProvider.DevicesForUser)
								{
									devices = ((JSONProvider.DevicesForUser)result.getData()).ubTrackDevices;
									
									Device selected = null;
									// The initial device heads the list and is marked selected.
									// The loop below skips its id, so it is not listed twice.
									ArrayList<Device> deviceList = new ArrayList<Device>();
									originalDevice.setSelected();
									deviceList.add(originalDevice);
									
									//better to display filtered device types
									for (Device dev : devices)
									{
										if (dev.getDeviceType() == originalDevice.getDeviceType() && dev.getId() != originalDevice.getId())
										{
											// Check marks come from selectedDevices, and every
											// other device of the type is cleared, pending state
											// included. Example: with selectedDevices {7} and
											// devices 5 and 7 of the initial type, the rows are
											// the initial device, 5 unchecked and 7 checked.
											if (selectedDevices.containsKey(dev.getId()))
											{
												dev.setSelected();
											}
											else
											{
												dev.setDoSelect(0);
												dev.setNotSelected();
											}
											deviceList.add(dev);
										}
									}
									
									if (selected != null)
									{
										selected.setSelected();
									}
									
									// getContext returns null once the fragment is detached. In
									// that case the result stays cached but is not shown.
									if (getContext() != null)
									{
										//set the data to the view 
										AdapterDevices adapter = new AdapterDevices(getContext(), R.layout.view_listitemdevicecheck, deviceList);
										lstDevices.setAdapter(adapter);
										adapter.notifyDataSetChanged();
										lstDevices.setVisibility(View.VISIBLE);
									}
								}
							}
							else
							{
								displayErrorMessage(result);
							}
						}
					});
				}
			}).start();
		}
		else
		{
			// The cached path runs on the calling thread. It first resets every pending change to
			// 0, which drops unsaved clicks made on another tab, then filters the same way as the
			// fetch path.
			for (Device dev : devices)
			{
				dev.setDoSelect(0);
			}
			
			pbLoading.setVisibility(View.GONE);
			
			ArrayList<Device> list = new ArrayList<Device>();
			
			originalDevice.setSelected();
			list.add(originalDevice);

			//better to display filtered device types
			for (Device dev : devices)
			{
				if (dev.getDeviceType() == originalDevice.getDeviceType() && dev.getId() != originalDevice.getId())
				{
					if (selectedDevices.containsKey(dev.getId()))
					{
						dev.setSelected();
					}
					else
					{
						dev.setDoSelect(0);
						dev.setNotSelected();
					}
					list.add(dev);
				}
			}
			
			if (getContext() != null)
			{
				//set the data to the view 
				AdapterDevices adapter = new AdapterDevices(getContext(), R.layout.view_listitemdevicecheck, list);
				lstDevices.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				lstDevices.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Loads the owned devices of the user
	 */
	private void loadOwnedDevices()
	{
		// Works like loadAllDevices, but the rows are the devices of the initial device's type
		// that the current profile owns. The initial device is not added on its own and
		// selectedDevices is not consulted, so check marks come from each device's isSelected
		// flag.
		pbLoading.setVisibility(View.VISIBLE);
		lstDevices.setVisibility(View.INVISIBLE);
		
		//check in memory devices for cache
		if (devices == null)
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() 
				{
					// The profile is read on the worker thread together with the device list. A
					// null profile lets no device pass, so the list is empty.
					final Profile myProfile = DataAccess.getInstance().getMyProfile();
					final UbWallResult result = DataAccess.getInstance().getUbWallDevicesForUser();
					handler.post(new Runnable(){
						public void run(){
							pbLoading.setVisibility(View.GONE);
							if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
							{
								if (result.getData() != null && result.getData() instanceof JSONProvider.DevicesForUser)
								{
									devices = ((JSONProvider.DevicesForUser)result.getData()).ubTrackDevices;
									
									Device selected = null;
									ArrayList<Device> deviceList = new ArrayList<Device>();
									
									// Without a parent activity no device passes, and an empty
									// list is shown.
									if (getParentActivityUbTrack() != null)
									{
										Device originalDevice = getParentActivityUbTrack().getInitialDevice();
										//better to display filtered device types
										for (Device dev : devices)
										{
											if (dev.getDeviceType() == originalDevice.getDeviceType() && myProfile != null && dev.getOwnerID() == myProfile.getUserID())
											{
												// On the history tab only one device may stay
												// chosen. Every selected row is cleared, and the
												// first one found is restored after the loop.
												// Example: rows A, B and C with A and C selected end
												// with only A checked.
												if (dev.isSelected() && getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HISTOTRACK)
												{
													dev.setNotSelected();
													if (selected == null)
													{
														selected = dev;
													}
												}
												deviceList.add(dev);
											}
										}
									}
									
									//keep only the first previously selected device selected
									if (selected != null)
									{
										selected.setSelected();
									}
									
									if (getContext() != null)
									{
										//set the data to the view 
										AdapterDevices adapter = new AdapterDevices(getContext(), R.layout.view_listitemdevicecheck, deviceList);
										lstDevices.setAdapter(adapter);
										adapter.notifyDataSetChanged();
										lstDevices.setVisibility(View.VISIBLE);
									}
								}
							}
							else
							{
								displayErrorMessage(result);
							}
						}
					});
				}
			}).start();
		}
		else
		{
			// As in loadAllDevices, pending changes are dropped first. On this path the profile is
			// read on the calling thread.
			for (Device dev : devices)
			{
				dev.setDoSelect(0);
			}
			
			pbLoading.setVisibility(View.GONE);
			Profile myProfile = DataAccess.getInstance().getMyProfile();
			Device selected = null;
			ArrayList<Device> list = new ArrayList<Device>();
			
			if (getParentActivityUbTrack() != null)
			{
				Device originalDevice = getParentActivityUbTrack().getInitialDevice();
				//better to display filtered device types
				for (Device dev : devices)
				{
					if (dev.getDeviceType() == originalDevice.getDeviceType() && myProfile != null && dev.getOwnerID() == myProfile.getUserID())
					{
						if (dev.isSelected() && getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HISTOTRACK)
						{
							dev.setNotSelected();
							if (selected == null)
							{
								selected = dev;
							}
						}
						list.add(dev);
					}
				}
			}
			
			//keep only the first previously selected device selected
			if (selected != null)
			{
				selected.setSelected();
			}
			
			if (getContext() != null)
			{
				//set the data to the view 
				AdapterDevices adapter = new AdapterDevices(getContext(), R.layout.view_listitemdevicecheck, list);
				lstDevices.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				lstDevices.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Loads the shared devices of the user
	 */
	private void loadSharedDevices()
	{
		// Works like loadOwnedDevices, except that the filter keeps devices whose isShared is true
		// instead of those the profile owns. The history tab rule of keeping only the first
		// selected device applies here too.
		pbLoading.setVisibility(View.VISIBLE);
		lstDevices.setVisibility(View.INVISIBLE);
		
		//check in memory devices for cache
		if (devices == null)
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() 
				{
					final UbWallResult result = DataAccess.getInstance().getUbWallDevicesForUser();
					handler.post(new Runnable(){
						public void run(){
							pbLoading.setVisibility(View.GONE);
							if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
							{
								if (result.getData() != null && result.getData() instanceof JSONProvider.DevicesForUser)
								{
									devices = ((JSONProvider.DevicesForUser)result.getData()).ubTrackDevices;
									
									Device selected = null;
									ArrayList<Device> deviceList = new ArrayList<Device>();
									if (getParentActivityUbTrack() != null)
									{
										Device originalDevice = getParentActivityUbTrack().getInitialDevice();
										//better to display filtered device types
										for (Device dev : devices)
										{
											if (dev.getDeviceType() == originalDevice.getDeviceType() && dev.isShared())
											{
												if (dev.isSelected() && getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HISTOTRACK)
												{
													dev.setNotSelected();
													if (selected == null)
													{
														selected = dev;
													}
												}
												deviceList.add(dev);
											}
										}
									}
									
									//keep only the first previously selected device selected
									if (selected != null)
									{
										selected.setSelected();
									}
									
									if (getContext() != null)
									{
										//set the data to the view 
										AdapterDevices adapter = new AdapterDevices(getContext(), R.layout.view_listitemdevicecheck, deviceList);
										lstDevices.setAdapter(adapter);
										adapter.notifyDataSetChanged();
										lstDevices.setVisibility(View.VISIBLE);
									}
								}
							}
							else
							{
								displayErrorMessage(result);
							}
						}
					});
				}
			}).start();
		}
		else
		{
			for (Device dev : devices)
			{
				dev.setDoSelect(0);
			}
			
			pbLoading.setVisibility(View.GONE);
			
			ArrayList<Device> list = new ArrayList<Device>();
			Device selected = null;
			if (getParentActivityUbTrack() != null)
			{
				Device originalDevice = getParentActivityUbTrack().getInitialDevice();
				//better to display filtered device types
				for (Device dev : devices)
				{
					if (dev.getDeviceType() == originalDevice.getDeviceType() && dev.isShared())
					{
						if (dev.isSelected() && getParentActivityUbTrack().getSelectedTab() == FragmentActivityUbTrack.TABSELECTION.HISTOTRACK)
						{
							dev.setNotSelected();
							if (selected == null)
							{
								selected = dev;
							}
						}
						list.add(dev);
					}
				}
			}
			
			//keep only the first previously selected device selected
			if (selected != null)
			{
				selected.setSelected();
			}
			
			if (getContext() != null)
			{
				//set the data to the view 
				AdapterDevices adapter = new AdapterDevices(getContext(), R.layout.view_listitemdevicecheck, list);
				lstDevices.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				lstDevices.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Saves the current user selections to the UBWALL server
	 */
	private void saveSelections()
	{
		// The dialog stays up until the posted runnable runs, and that runnable dismisses it on
		// both outcomes.
		final ProgressDialog pDialog = showProgressDialog();
		// The list reference is taken before the thread starts, so a reload that clears the field
		// during the save does not change what is sent. A null list counts as no selection.
		final ArrayList<Device> deviceSnapshot = devices;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				//send the user selected devices to UbWall server
				ArrayList<Long> selectedDevices = new ArrayList<Long>();
				final ArrayList<Device> selDevices = new ArrayList<Device>();
				int deviceClass = 0;
				for (Device dev : (deviceSnapshot != null ? deviceSnapshot : new ArrayList<Device>()))
				{
					// Uses the same rule as the adapter's check mark: pending 1, or selected with
					// no pending change. Example: a selected device with -1 is left out, and an
					// unselected device with 1 is sent.
					if ((dev.isSelected() && dev.doSelect() == 0) || dev.doSelect() == 1)
					{
						// deviceClass ends up as the class ordinal of the last chosen device, and
						// the request carries that single value for all ids.
						deviceClass = dev.getDeviceClass().ordinal();
						selectedDevices.add(dev.getId());
						selDevices.add(dev);
					}
				}
				
				//if at least one device selected then send to UBWALL
				if (selectedDevices.size() > 0)
				{
					// The server call runs on the worker thread. The parent activity gets the
					// chosen devices and the screen goes back only on SUCCESS; otherwise the
					// screen stays open and shows the error.
					final UbWallResult res = DataAccess.getInstance().selectUbWallDevices(selectedDevices, deviceClass);
					handler.post(new Runnable(){
						public void run(){
							if (pDialog != null)
							{
								pDialog.dismiss();
							}
							
							if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
							{
								if (getParentActivityUbTrack() != null)
								{
									getParentActivityUbTrack().saveSelectedDevices(selDevices);
								}
								
								goBack(true);
							}
							else
							{
								displayErrorMessage(res);
							}
						}
					});
				}
				else
				{
					// When nothing is chosen, no request is made and only the error message is
					// shown.
					handler.post(new Runnable(){
						public void run(){
							if (pDialog != null)
							{
								pDialog.dismiss();
							}
							
							displayErrorMessage(R.string.err_nodevicesselected);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Opens the device types screen
	 */
	private void showDeviceTypes()
	{
		// Asks the parent activity to open the device types page and passes this fragment's
		// constant. Without a parent activity nothing happens.
		if (getParentActivityUbTrack() != null)
		{
			getParentActivityUbTrack().goToDeviceTypesDevice(FragmentActivityUbTrack.FRAGMENTSELECTDEVICE);
		}
	}
	
	/**
	 * These base-class hooks are empty, so selections and the cached list are never written to or
	 * read from a Bundle.
	 */
	@Override
	protected void onFragmentHidden() {

	}

	@Override
	protected void onFragmentVisible() {

	}

	@Override
	protected void onInitializeListeners(Activity parentActivity) {

	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {

	}

	@Override
	protected void onSaveState(Bundle outState) {

	}

	@Override
	public void onBack() {

	}

	@Override
	protected void onActivityCreated() {

	}
	
	/**
	 * Class that represents the adapter bound to the devices list
	 *
	 */
	private class AdapterDevices extends ArrayAdapter<Device>
	{
		/**
		 * The row layout and the list are kept here because getView inflates the layout and
		 * getItem and getCount read the list directly.
		 */
		private LayoutInflater inflater = null;
		private ArrayList<Device> itemList = null;
		private int resourceID = -1;
		
		private Size imageSize = null;
		
		public AdapterDevices(Context context, int resource, ArrayList<Device> itemList) 
		{
			super(context, resource, itemList);
			
			this.resourceID = resource;
			this.itemList = itemList;
			
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The thumbnail is 60 dp in each direction, converted to pixels for this screen and
			// truncated by the int cast. Example: a density of 2.0 gives 120 x 120, and 1.5 gives
			// 90 x 90.
			int imageWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					60,
					FragmentSelectDevice.this.getResources()
							.getDisplayMetrics());

			int imageHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					60,
					FragmentSelectDevice.this.getResources()
							.getDisplayMetrics());
			
			imageSize = new Size(imageWidth, imageHeight);
		}
		
		@Override
		public Device getItem(int pos)
		{
			Device device = null;
			// A position past the end returns null instead of throwing.
			if (itemList != null && itemList.size() > pos)
			{
				device = itemList.get(pos);
			}
			return device;
		}
		
		@Override
		public int getCount()
		{
			return itemList.size();
		}
		
		/**
		 * A row shows checked when it is selected with no pending -1, or pending 1. Example:
		 * isSelected true with -1 shows unchecked, and isSelected false with 1 shows checked.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			Device dev = getItem(position);
			
			// A recycled row may be reused, so each state set below (tag, listener, check image,
			// texts, image, background) is set again on every bind.
			if (convertView == null)
			{
				view = inflater.inflate(resourceID, null);
			}
			
			// Tag and listener are set on every bind because a recycled row may have shown another
			// device, or the initial device, whose listener was removed.
			view.setTag(dev);
			view.setOnClickListener(deviceClickListener);
			
			//check selections
			if ((dev.isSelected() && dev.doSelect() != -1) || dev.doSelect() == 1)
			{
				((ImageView)view.findViewById(R.id.ivCheck)).setImageResource(R.drawable.checked);
			}
			else
			{
				((ImageView)view.findViewById(R.id.ivCheck)).setImageResource(R.drawable.unchecked);
			}
			
			//set device name
			((TextView)view.findViewById(R.id.txtDeviceName)).setText(dev.getName());
			//set device last seen
			((TextView)view.findViewById(R.id.txtState)).setText(dev.getLastSeen());
			//set device image (fetch from cache or from server)
			ImageView ivDevice = ((ImageView)view.findViewById(R.id.ivDevice));
			// The callback puts the bitmap on the view it receives, fetched at imageSize as a
			// THUMBNAIL.
			DataAccess.getInstance().getImage(ivDevice, dev.getPicture(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher() {
				
				@Override
				public void onBitmapReady(View view, Bitmap b) 
				{
					((ImageView)view).setImageBitmap(b);
				}
			});
			
			// White is set first so that a recycled row that last showed the initial device loses
			// its grey background.
			view.setBackgroundResource(R.drawable.color_white);
			
			//the initial device has no ability to select or deselect
			if (dev.getId() == originalDevice.getId())
			{
				// The initial device is matched by id, so its row is locked even when the list
				// holds a different object for it. The row loses its listener and gets a filled
				// check mark and a grey background, overriding what was set above.
				view.setOnClickListener(null);
				((ImageView)view.findViewById(R.id.ivCheck)).setImageResource(R.drawable.checkedfilled);
				view.setBackgroundResource(R.drawable.color_lightgrey);
			}
			return view;
		}
	}
}
