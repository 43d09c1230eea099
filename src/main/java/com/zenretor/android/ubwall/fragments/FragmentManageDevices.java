/*
 * Shows the user's devices in a list with three tabs (all, owned, shared), built from the device
 * lists that DataAccess fetches. reload sets the heading, selects the All tab, clears the cached
 * items and forces a fetch. A tab click either reuses the cached items field or fetches on a
 * background thread, then posts the result back to the UI thread through handler. Every successful
 * fetch overwrites items; the All tab shows that list directly, while the Owned and Shared tabs
 * show filtered copies of it. AdapterDevices draws each item, and a row click opens the matching
 * details screen in the hosting UbTrack or UbGate activity.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.AspentaItem;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Group;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.lib.Size;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.util.ArrayList;

public class FragmentManageDevices extends FragmentBase {

	/**
	 * Each load gives this list a new AdapterDevices; onBack only refreshes whichever adapter is
	 * current.
	 */
	private ListView lstDevices=null;
	private ProgressBar pbLoading=null;
	private TextView txtDeviceClass=null;
	/**
	 * Cache built by getItems from the last successful fetch. While it is null (after reload, or
	 * before any fetch succeeds) every tab fetches from DataAccess instead of filtering.
	 */
	private ArrayList<AspentaItem> items=null;




	@Override
	protected void onActivityCreated() {
	}

	@Override
	protected void onFragmentHidden() {
	}

	@Override
	protected void onFragmentVisible() {
	}

	@Override
	protected void onInitialize() {
		txtDeviceClass=(TextView)v.findViewById(R.id.txtDeviceClass);

		final View tabAll=v.findViewById(R.id.tabAll);
		final View tabOwned=v.findViewById(R.id.tabOwned);
		final View tabShared=v.findViewById(R.id.tabShared);
		TextView txtAll=(TextView)v.findViewById(R.id.txtAll);
		TextView txtOwned=(TextView)v.findViewById(R.id.txtOwned);
		TextView txtShared=(TextView)v.findViewById(R.id.txtShared);

		// Each tab click shows its own label in white on the selected background and resets the
		// other two tabs to the blue selector, so only one tab looks selected; the click listeners
		// for Owned and Shared below follow the same pattern.
		tabAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtAll.setTextColor(getResources().getColor(R.drawable.font_white_color));
				txtOwned.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
				txtShared.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
				tabAll.setBackgroundResource(R.drawable.buttonhollowblueselected);
				tabOwned.setBackgroundResource(R.drawable.selector_button_tabblue);
				tabShared.setBackgroundResource(R.drawable.selector_button_tabblue);
				// Passing false lets a cached items list be shown without another fetch.
				loadAllDevices(false);
			}
		});

		tabOwned.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				txtAll.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
				txtOwned.setTextColor(getResources().getColor(R.drawable.font_white_color));
				txtShared.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
				tabAll.setBackgroundResource(R.drawable.selector_button_tabblue);
				tabOwned.setBackgroundResource(R.drawable.buttonhollowblueselected);
				tabShared.setBackgroundResource(R.drawable.selector_button_tabblue);
				loadOwnedDevices();
			}
		});

		tabShared.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) 
			{
				txtAll.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
				txtOwned.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
				txtShared.setTextColor(getResources().getColor(R.drawable.font_white_color));
				tabAll.setBackgroundResource(R.drawable.selector_button_tabblue);
				tabOwned.setBackgroundResource(R.drawable.selector_button_tabblue);
				tabShared.setBackgroundResource(R.drawable.buttonhollowblueselected);
				loadSharedDevices();
			}
		});

		// The add button prefers the UbTrack host; the choice dialog appears only when there is no
		// UbTrack host and the type is UBGATE. Otherwise the click does nothing.
		View rightCommand=v.findViewById(R.id.ivAddDevice);
		rightCommand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				if(getParentActivityUbTrack()!=null)
					getParentActivityUbTrack().goToFragmentAddDevice(FragmentActivityUbTrack.FRAGMENTDEVICES);
				else if(type==TYPE.UBGATE)
				{
					displayAddUbGate();
				}
			}
		});

		lstDevices=(ListView)v.findViewById(R.id.lstDevices);
		pbLoading=(ProgressBar)v.findViewById(R.id.pbLoading);
	}

	@Override
	protected void onInitializeListeners(Activity parentActivity) 
	{
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) 
	{

	}
	
	/**
	 * The row's tag is the AspentaItem set in getView. The first matching kind picks the target
	 * screen, and an item of none of the three kinds is ignored.
	 */
	private View.OnClickListener deviceClickListener=new View.OnClickListener() 
	{		
		@Override
		public void onClick(View v) 
		{
			AspentaItem item=(AspentaItem)v.getTag();
			if(item.isUbTrackDevice())
				selectUbTrackDevice(item.getUbTrackDevice());
			else if(item.isUbGateDevice())
				selectUbGateDevice(item.getUbGateDevice());
			else if(item.isUbGateGroup())
				selectUbGateGroup(item.getUbGateGroup());
		}
	};
	
	private View.OnClickListener deviceArmClickListener=new View.OnClickListener() 
	{		
		@Override
		public void onClick(View v) 
		{
			AspentaItem item=(AspentaItem)v.getTag();
			if(item.isUbTrackDevice())
				armDevice(item.getUbTrackDevice());				
		}
	};

	@Override
	protected void onSaveState(Bundle outState) 
	{
		
	}
	
	@Override
	public void onBack() 
	{
		// Re-renders the current rows from their items without refetching, and does nothing before
		// the list has an adapter.
		if(lstDevices!=null && lstDevices.getAdapter()!=null)
			((AdapterDevices)lstDevices.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void reload(Object param)
	{
		// UBGATE gets a fixed heading. UBTRACK uses the initial device's class name if it is
		// non-empty, otherwise a label for device type 1, 3 or 4, otherwise the generic trackers
		// text; for example, an empty class name with type 3 shows the personal live tracker
		// label.
		if(type==TYPE.UBGATE)
		{
			txtDeviceClass.setText(R.string.generic_ubgate);
		}
		else if(type==TYPE.UBTRACK)
		{
			Device originalDevice=getInitialDevice();
			txtDeviceClass.setText(R.string.generic_trackers);
			if(originalDevice!=null)
			{
				if(originalDevice.getDeviceClassName()!=null && originalDevice.getDeviceClassName().length()>0)
					txtDeviceClass.setText(originalDevice.getDeviceClassName());
				else if(originalDevice.getDeviceType()==1)
					txtDeviceClass.setText(R.string.generic_personalsmartlocator);
				else if(originalDevice.getDeviceType()==3)
					txtDeviceClass.setText(R.string.generic_personallivetracker);
				else if(originalDevice.getDeviceType()==4)
					txtDeviceClass.setText(R.string.generic_sostracker);
			}
		}

		View tabAll=v.findViewById(R.id.tabAll);
		View tabOwned=v.findViewById(R.id.tabOwned);
		View tabShared=v.findViewById(R.id.tabShared);
		TextView txtAll=(TextView)v.findViewById(R.id.txtAll);
		TextView txtOwned=(TextView)v.findViewById(R.id.txtOwned);
		TextView txtShared=(TextView)v.findViewById(R.id.txtShared);

		// Resets the tabs to All selected, matching the forced All load below.
		txtAll.setTextColor(getResources().getColor(R.drawable.font_white_color));
		txtOwned.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
		txtShared.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
		tabAll.setBackgroundResource(R.drawable.buttonhollowblueselected);
		tabOwned.setBackgroundResource(R.drawable.selector_button_tabblue);
		tabShared.setBackgroundResource(R.drawable.selector_button_tabblue);

		// Clearing the cache before forcing the load means no tab can filter data from before this
		// reload.
		items=null;
		loadAllDevices(true);
	}

	/**
	 * Always starts by showing the spinner and hiding the list, and each path below hides the
	 * spinner again. With force true, or no cache, it fetches; otherwise it rebinds the cached
	 * items.
	 */
	private void loadAllDevices(boolean force)
	{
		pbLoading.setVisibility(View.VISIBLE);
		lstDevices.setVisibility(View.INVISIBLE);

		if(!force && items!=null)
		{
			pbLoading.setVisibility(View.GONE);
			// getContext is null once the fragment is detached. In that case no adapter is set and
			// the list stays invisible.
			if(getContext()!=null)
			{
				AdapterDevices adapter=new AdapterDevices(getContext(), R.layout.view_listitemdevice, items);
				lstDevices.setAdapter(adapter);
				adapter.notifyDataSetChanged();			
				lstDevices.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			new Thread(new Runnable() 
			{	
				@Override
				public void run() 
				{
					// Runs on the worker thread; views are touched only inside the Runnable posted
					// to handler.
					final UbWallResult result=DataAccess.getInstance().getUbWallDevicesForUser();

					handler.post(new Runnable() 
					{			
						@Override
						public void run() 
						{
							pbLoading.setVisibility(View.GONE);

							// A failed code shows an error. A success whose data is missing or of
							// another type leaves the spinner hidden, the list invisible and items
							// unchanged.
							if(result.getCode()==UbWallResult.UBWALLCODE.SUCCESS)
							{
								if(result.getData()!=null && result.getData() instanceof JSONProvider.DevicesForUser)
								{
									// Stored in the shared cache so later tab switches can filter
									// it without fetching.
									items=getItems((JSONProvider.DevicesForUser)result.getData());
									if(getContext()!=null)
									{
										AdapterDevices adapter=new AdapterDevices(getContext(), R.layout.view_listitemdevice, items);
										lstDevices.setAdapter(adapter);
										adapter.notifyDataSetChanged();			
										lstDevices.setVisibility(View.VISIBLE);
									}
								}
							}
							else
								displayErrorMessage(result);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Fetches only when nothing is cached. On the worker thread the profile is read before the
	 * devices, so both are ready before posting.
	 */
	private void loadOwnedDevices()
	{
		pbLoading.setVisibility(View.VISIBLE);
		lstDevices.setVisibility(View.INVISIBLE);

		if(items==null)
		{
			new Thread(new Runnable() 
			{	
				@Override
				public void run() 
				{
					final Profile myProfile=DataAccess.getInstance().getMyProfile();
					final UbWallResult result=DataAccess.getInstance().getUbWallDevicesForUser();

					handler.post(new Runnable() 
					{			
						@Override
						public void run() 
						{
							pbLoading.setVisibility(View.GONE);

							if(result.getCode()==UbWallResult.UBWALLCODE.SUCCESS)
							{
								if(result.getData()!=null && result.getData() instanceof JSONProvider.DevicesForUser)
								{
									items=getItems((JSONProvider.DevicesForUser)result.getData());
									ArrayList<AspentaItem> list2=new ArrayList<AspentaItem>();

									for(AspentaItem i:items)
									{
										// With no profile nothing is added and an empty list is
										// shown. Groups are always kept, and devices are kept when
										// their owner ID equals the user's ID; for example, for
										// user 7 a device owned by 7 is kept and one owned by 9 is
										// dropped.
										if(myProfile!=null)
											if(i.isUbGateGroup() || i.getDevice().getOwnerID()==myProfile.getUserID())
												list2.add(i);
									}
									if(getContext()!=null)
									{
										AdapterDevices adapter=new AdapterDevices(getContext(), R.layout.view_listitemdevice, list2);
										lstDevices.setAdapter(adapter);
										adapter.notifyDataSetChanged();			
										lstDevices.setVisibility(View.VISIBLE);
									}
								}
							}
							else
								displayErrorMessage(result);
						}
					});
				}
			}).start();
		}
		else
		{
			pbLoading.setVisibility(View.GONE);
			// On the cached path the profile is read on the UI thread, right before filtering.
			Profile myProfile=DataAccess.getInstance().getMyProfile();
			ArrayList<AspentaItem> list2=new ArrayList<AspentaItem>();

			for(AspentaItem i:items)
			{
				if(myProfile!=null)
					if(i.isUbGateGroup() || i.getDevice().getOwnerID()==myProfile.getUserID())
						list2.add(i);
			}
			if(getContext()!=null)
			{
				AdapterDevices adapter=new AdapterDevices(getContext(), R.layout.view_listitemdevice, list2);
				lstDevices.setAdapter(adapter);
				adapter.notifyDataSetChanged();			
				lstDevices.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Works like loadOwnedDevices, including the fetch-or-filter choice, but keeps shared devices
	 * instead of owned ones and needs no profile.
	 */
	private void loadSharedDevices()
	{
		pbLoading.setVisibility(View.VISIBLE);
		lstDevices.setVisibility(View.INVISIBLE);
		if(items==null)
		{
			new Thread(new Runnable() 
			{	
				@Override
				public void run() 
				{
					final UbWallResult result=DataAccess.getInstance().getUbWallDevicesForUser();

					handler.post(new Runnable() 
					{			
						@Override
						public void run() 
						{
							pbLoading.setVisibility(View.GONE);

							if(result.getCode()==UbWallResult.UBWALLCODE.SUCCESS)
							{
								if(result.getData()!=null && result.getData() instanceof JSONProvider.DevicesForUser)
								{
									items=getItems((JSONProvider.DevicesForUser)result.getData());
									ArrayList<AspentaItem> list2=new ArrayList<AspentaItem>();

									for(AspentaItem i:items)
									{
										// Groups are dropped, items without a Device are dropped,
										// and only devices reporting isShared are kept.
										if(!i.isUbGateGroup() && i.getDevice()!=null && i.getDevice().isShared())
											list2.add(i);
									}
									if(getContext()!=null)
									{
										AdapterDevices adapter=new AdapterDevices(getContext(), R.layout.view_listitemdevice, list2);
										lstDevices.setAdapter(adapter);
										adapter.notifyDataSetChanged();			
										lstDevices.setVisibility(View.VISIBLE);
									}
								}
							}
							else
								displayErrorMessage(result);
						}
					});
				}
			}).start();
		}
		else
		{
			pbLoading.setVisibility(View.GONE);
			ArrayList<AspentaItem> list2=new ArrayList<AspentaItem>();

			for(AspentaItem i:items)
			{
				if(!i.isUbGateGroup() && i.getDevice()!=null && i.getDevice().isShared())
					list2.add(i);
			}
			if(getContext()!=null)
			{
				AdapterDevices adapter=new AdapterDevices(getContext(), R.layout.view_listitemdevice, list2);
				lstDevices.setAdapter(adapter);
				adapter.notifyDataSetChanged();			
				lstDevices.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds a fresh list and does not touch the items field. For UBTRACK it takes only ubTrack
	 * devices; for UBGATE it adds all groups first and then all devices, so groups appear above
	 * devices. Any other type yields an empty list.
	 */
	private ArrayList<AspentaItem> getItems(JSONProvider.DevicesForUser devicesForUser)
	{
		ArrayList<AspentaItem> items=new ArrayList<AspentaItem>();

		if(type==TYPE.UBTRACK)
		{
			Device entryDevice=getInitialDevice();
			for(Device dev:devicesForUser.ubTrackDevices)
			{
				// For example, an initial device of type 4 keeps only type-4 devices, while no
				// initial device keeps them all.
				if(entryDevice==null || dev.getDeviceType()==entryDevice.getDeviceType())
					items.add(new AspentaItem(dev));
			}
		}
		else if(type==TYPE.UBGATE)
		{
			for(Group grp:devicesForUser.ubGateGroups)
				items.add(new AspentaItem(grp));

			for(Device dev:devicesForUser.ubGateDevices)
				items.add(new AspentaItem(dev));
		}

		return items;
	}

	private void selectUbTrackDevice(Device dev)
	{
		//go to device details
		if(getParentActivityUbTrack()!=null)
			getParentActivityUbTrack().goToDeviceDetails(FragmentActivityUbTrack.FRAGMENTDEVICES, dev);
	}

	private void selectUbGateDevice(Device dev)
	{
		//go to device details
		if(getParentActivityUbGate()!=null)
			getParentActivityUbGate().goToDeviceDetails(FragmentActivityUbGate.FRAGMENTDEVICES, dev);
	}

	private void selectUbGateGroup(Group group)
	{
		//go to device details
		if(getParentActivityUbGate()!=null)
			getParentActivityUbGate().goToDeviceDetails(FragmentActivityUbGate.FRAGMENTDEVICES, group);		
	}

	private void armDevice(Device dev)
	{
		
	}

	
	
	
	
	/**
	 * Draws rows from the list passed in, which is either the cache itself or a filtered copy of
	 * it.
	 */
	private class AdapterDevices extends ArrayAdapter<AspentaItem>
	{
		private LayoutInflater inflater = null;
		private ArrayList<AspentaItem> itemList=null;
		private int resourceID=-1;
		private Size imageSize=null;

		public AdapterDevices(Context context, int resource,ArrayList<AspentaItem> items)
		{
			super(context, resource, items);
			this.resourceID=resource;
			this.itemList=items;
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Converts 60dp to pixels for the thumbnail request; at a density of 2.0 this gives
			// 120 by 120.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
			imageSize=new Size(width, height);
		}

		@Override
		public AspentaItem getItem(int position)
		{
			AspentaItem item=null;
			// A position past the end returns null instead of throwing.
			if(itemList!=null && itemList.size()>position)
				item=itemList.get(position);

			return item;
		}

		@Override
		public int getCount() 
		{		
			// Counts the list given to the constructor directly.
			return itemList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewParent)
		{
			View view=convertView;

			final AspentaItem item=getItem(position);

			// A new row is inflated only when no recycled view is given; otherwise the recycled
			// one is refilled below.
			if(convertView==null)
			{
				view=inflater.inflate(resourceID, null);
			}

			// The tag links the row to its item for deviceClickListener.
			view.setTag(item);
			view.setBackgroundResource(R.drawable.selector_whitetransparent);
			view.setOnClickListener(deviceClickListener);
			View btnArm=view.findViewById(R.id.btnArm);
			// The arm button is always hidden in this list.
			btnArm.setVisibility(View.GONE);

			((TextView)view.findViewById(R.id.txtDeviceName)).setText(item.getName());
			TextView txtDeviceID=(TextView)view.findViewById(R.id.txtDeviceID);
			txtDeviceID.setVisibility(View.GONE);
			// The second line shows the serial number for devices, or the number of devices for a
			// group, for example "5" followed by the devices label.
			if(item.isUbTrackDevice() || item.isUbGateDevice())
			{
				txtDeviceID.setText(getResources().getString(R.string.devices_deviceid) + " " + item.getUbTrackDevice().getSerialNumber());
				txtDeviceID.setVisibility(View.VISIBLE);
			}
			else if(item.isUbGateGroup())
			{
				txtDeviceID.setText(item.getUbGateGroup().getDevices().size() + " " + getResources().getString(R.string.generic_devices1));
				txtDeviceID.setVisibility(View.VISIBLE);
			}

			TextView txtDeviceLastSeen=(TextView)view.findViewById(R.id.txtDeviceLastSeen);
			if(item.isUbTrackDevice())
				txtDeviceLastSeen.setText(item.getUbTrackDevice().getLastSeen());
			else
				txtDeviceLastSeen.setVisibility(View.GONE);

			final ImageView ivDevice=(ImageView)view.findViewById(R.id.ivDevice);
			ivDevice.setTag(item);
			// Tries the in-memory cache first. A null result also clears any image left on a
			// recycled row until the asynchronous fetch delivers.
			Bitmap bitmap=DataAccess.getInstance().getImageFromMemory(item.getPicture(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL);
			ivDevice.setImageBitmap(bitmap);
			if(bitmap==null)
			{
				DataAccess.getInstance().getImage(item.getPicture(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher() {

					@Override
					public void onBitmapReady(Bitmap bitmap) {
						// The row may have been recycled for another item before the fetch
						// finishes. The identity check then drops the late bitmap so it cannot
						// show on the wrong row.
						if(ivDevice.getTag()==item)
							ivDevice.setImageBitmap(bitmap);
					}
				});
			}			
			return view;
		}
	}

	public static Fragment newInstance(Context context)
	{
		FragmentManageDevices frag=new FragmentManageDevices();
		return frag;
	}

	/**
	 * Layout inflated for this fragment, which must contain every view ID looked up in
	 * onInitialize, reload and the adapter.
	 */
	@Override
	public int getContentView() 
	{
		return R.layout.fragmentmanagedevices;
	}

	private void displayAddUbGate()
	{
		if(getContext()!=null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

			// The option order matters: index 0 adds a device and index 1 adds a group, as checked
			// by which below.
			String[] items = {getResources().getString(R.string.device_adddevice), getResources().getString(R.string.ubgate_addgroup)};

			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Any index other than 1 goes to add device.
					if(which==1)
					{
						if(getParentActivityUbGate()!=null)
							getParentActivityUbGate().goToFragmentSetVal(FragmentActivityUbGate.FRAGMENTDEVICES, new Group());
					}
					else
					{
						if(getParentActivityUbGate()!=null)
							getParentActivityUbGate().goToFragmentAddDevice(FragmentActivityUbGate.FRAGMENTDEVICES);
					}

					// The dialog is dismissed after navigation starts, whichever option was
					// picked.
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

}
