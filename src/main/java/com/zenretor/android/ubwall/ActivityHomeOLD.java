package com.zenretor.android.ubwall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenretor.android.ubwall.base.ActivityBase;
import com.zenretor.android.ubwall.data.AspentaItem;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.DeviceType;
import com.zenretor.android.ubwall.data.FirmwareUpdate;
import com.zenretor.android.ubwall.data.Group;
import com.zenretor.android.ubwall.data.NotificationType;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.lib.Size;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Home screen that lists the user's devices grouped under a header per device type, three tiles
 * per row, and launches the add-device, settings, notifications, tracker and gate screens for a
 * result.
 */
public class ActivityHomeOLD extends ActivityBase
{
	

	/**
	 * One device type and the items of that type shown under its header; items keep the order in
	 * which they were added.
	 */
	private class ItemCategory
	{
		private DeviceType devType = null;
		private ArrayList<AspentaItem> items = new ArrayList<AspentaItem>();
	}
	
	/**
	 * onActivityResult tells the launched screens apart by these codes, so each must stay
	 * distinct.
	 */
	private final int REQUESTCODEADDDEVICE = 400;
	private final int REQUESTCODESETT = 401;
	private final int REQUESTCODELIVETRACKER = 402;
	private final int REQUESTCODENOTIFICATIONS = 403;
	private final int REQUESTCODEUBGATEDEVICE = 404;
	
	private View scContent = null;
	private View pbloading = null;
	private View ivNotCounter = null;
	private TextView txtNotCounter = null;
	private Handler handler = new Handler();
	
	private Size imageSize = null;
	
	private LinearLayout llContent = null;
	
	private SwipeRefreshLayout swipeRefresh = null;
	
	private ProgressDialog pDialog = null;
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{   
		// Only RESULT_OK is acted on; a cancelled child screen leaves this screen as it was.
		if (resultCode == Activity.RESULT_OK)
        {
			if (requestCode == REQUESTCODEADDDEVICE)
            {
				loadDevices(true);
            }
            else if (requestCode == REQUESTCODESETT)
            {
            	// An OK result from settings closes the home screen as well.
            	finish();
            }
			else if (requestCode == REQUESTCODELIVETRACKER)
			{
				// OK with data refreshes devices and profile; OK without data closes the home
				// screen.
				if (data != null)
				{
					swipeRefresh.setRefreshing(true);
					loadDevices(true);
					reloadProfile();	
				}
				else
				{
					finish();
				}
				
			}
			else if (requestCode == REQUESTCODENOTIFICATIONS)
			{
				finish();
			}
			else if (requestCode == REQUESTCODEUBGATEDEVICE)
			{
				if (data != null)
				{
					swipeRefresh.setRefreshing(true);
					loadDevices(true);
					reloadProfile();	
				}
				else
				{
					finish();
				}
				
			}
        }
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Update the unread notification counter in the title bar
		Profile profile = DataAccess.getInstance().getMyProfile();
		if(profile != null)
		{
			// This only ever shows the badge; it is hidden in the notifications click handler.
			if (profile.getNotificationsUnreadCount() > 0) 
			{
				ivNotCounter.setVisibility(View.VISIBLE);
				
				// Counts above 9 are capped in the badge, e.g. 12 shows "9+" and 7 shows "7".
				if (profile.getNotificationsUnreadCount() > 9)
				{
					txtNotCounter.setText("9+");
				}
				else
				{
					txtNotCounter.setText(String.valueOf(profile.getNotificationsUnreadCount()));
				}
			
				txtNotCounter.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (pDialog != null && pDialog.isShowing())
		{
			pDialog.dismiss();
			pDialog = null;
		}
	}
	
	@Override
	protected void onCreate()
	{
		// Thumbnails are 60dp square converted to pixels, e.g. 120 px at density 2.0; the cast
		// truncates any fraction.
		int imageWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());	
		int imageHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());	
		imageSize = new Size(imageWidth, imageHeight);
		
		pbloading = findViewById(R.id.pbLoading);
		pbloading.setVisibility(View.GONE);
		scContent = findViewById(R.id.scContent);
		llContent = (LinearLayout)findViewById(R.id.llContent);
		ivNotCounter = findViewById(R.id.ivNotCounter);
		txtNotCounter = (TextView)findViewById(R.id.txtNotCounter);
		View ivAddDevice = findViewById(R.id.ivAddDevice);
		ivAddDevice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(ActivityHomeOLD.this, FragmentActivityAddDevice.class);
				startActivityForResult(i, REQUESTCODEADDDEVICE);
			}
		});
		View ivSett = findViewById(R.id.ivSett);
		ivSett.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(ActivityHomeOLD.this, FragmentActivitySett.class);
				startActivityForResult(i, REQUESTCODESETT);
			}
		});
		View ivNotifications = findViewById(R.id.ivNotifications);
		ivNotifications.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The badge is hidden and the local unread count reset before the notifications
				// screen opens, so onResume will not show it again for the same count.
				ivNotCounter.setVisibility(View.INVISIBLE);
				txtNotCounter.setVisibility(View.INVISIBLE);
				Profile profile = DataAccess.getInstance().getMyProfile();
				if(profile != null)
				{
					profile.resetNotificationsUnreadCount();
				}
				Intent i = new Intent(ActivityHomeOLD.this, ActivityNotifications.class);
				startActivityForResult(i, REQUESTCODENOTIFICATIONS);
			}
		});	
		
		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				loadDevices(true);
				reloadProfile();
			}
		});
		// Scheme colors for animation
		swipeRefresh.setColorSchemeColors(getResources().getColor(R.drawable.color_blue),
				getResources().getColor(R.drawable.color_white),
				getResources().getColor(R.drawable.color_blue),
				getResources().getColor(R.drawable.color_white));
		
		// A notification tap passes an imsi and a notification type; -1 means no type was given.
		String imsi = null;
		int type = -1;
		if (getIntent() != null)
		{
			Bundle b = getIntent().getExtras();
			if (b != null)
			{
				imsi = b.getString("imsi");
				type = b.getInt("notificationtype" , -1);
			}
		}
			
		// Only these notification types, and only when an imsi is present, open the tracker
		// straight away by imsi.
		if(imsi != null && NotificationType.opensTracker(type))
		{
			loadDevices(true);
			openUbTrackDevice(type, imsi);
		}
		else
		{
			loadDevices(false);
		}
	
		// Profile reload and GCM registration run on their own threads, independent of the device
		// load.
		reloadProfile();
		checkGCM();
	}
	@Override
	protected void onSaveState(Bundle outState)
	{
	}
	
	@Override
	protected int getContentView()
	{
		return R.layout.activityhomeold;
	}
	
	/**
	 * Shared by every tile; showDevices stores each tile's AspentaItem in its tag.
	 */
	private View.OnClickListener deviceClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			AspentaItem item = (AspentaItem)v.getTag();
			onDeviceClick(item);
		}
	};
	
	/**
	 * An item that is none of the three kinds is ignored.
	 */
	private void onDeviceClick(AspentaItem item)
	{
		if (item.isUbTrackDevice())
		{
			openLiveTrackerDevice(item.getUbTrackDevice());
		}
		else if ( item.isUbGateDevice())
		{
			openUbGate(item.getUbGateDevice());
		}
		else if (item.isUbGateGroup())
		{
			openUbGate(item.getUbGateGroup());
		}
	}
	
	/**
	 * Opens the tracker by imsi and notification type instead of by a Device object, for
	 * notification taps.
	 */
	private void openUbTrackDevice(final int notificationType, String imsi)
	{
		Bundle extras = new Bundle();
		extras.putString("imsi", imsi);
		extras.putInt("notificationtype", notificationType);
		Intent i = new Intent(ActivityHomeOLD.this, FragmentActivityUbTrack.class);
		i.putExtras(extras);
		startActivityForResult(i, REQUESTCODELIVETRACKER);
	}
	
	private void openLiveTrackerDevice(Device dev)
	{
		if (dev != null)
		{
			Bundle extras = new Bundle();
			extras.putParcelable("device", dev);
			
			Intent i = new Intent(ActivityHomeOLD.this, FragmentActivityUbTrack.class);
			i.putExtras(extras);
			startActivityForResult(i, REQUESTCODELIVETRACKER);
		}
	}
	
	/**
	 * A null obj starts nothing. A Device goes in the "device" extra and a Group in "group"; any
	 * other type still starts the gate screen, with empty extras.
	 */
	private void openUbGate(Object obj)
	{
		if (obj != null)
		{
			Bundle extras = new Bundle();
			if (obj instanceof Device)
			{
				extras.putParcelable("device",(Device)obj);
			}
			else if (obj instanceof Group)
			{
				extras.putParcelable("group",(Group)obj);
			}
			
			Intent i = new Intent(ActivityHomeOLD.this, FragmentActivityUbGate.class);
			i.putExtras(extras);
			startActivityForResult(i, REQUESTCODEUBGATEDEVICE);
		}
	}
	
	private void checkGCM()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ActivityHomeOLD.this);
		// Registration is attempted only when Play services report SUCCESS; any other code skips
		// it.
		if (resultCode == ConnectionResult.SUCCESS)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					DataAccess.getInstance().registerForGCM();					
				}
			}).start();
		}
	}
	
	/**
	 * Fetches the profile, then the firmware update count, on a worker thread; the badge is
	 * touched only through handler.post on the main thread.
	 */
	private void reloadProfile()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final UbWallResult res = DataAccess.getInstance().getUserProfile();
				if ( res.getCode() == UbWallResult.UBWALLCODE.SUCCESS &&
						res.getData() != null &&
						res.getData() instanceof Profile )
				{
					final Profile profile = ((Profile)res.getData());
					
					
					final UbWallResult result = DataAccess.getInstance().getAvailableFirmwareUpdates();
					
					// The firmware update count is stored only when that call succeeds and returns
					// a list; otherwise the profile keeps its previous count.
					if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
					{
						if (result.getData() != null && result.getData() instanceof ArrayList<?>)
						{
							ArrayList<FirmwareUpdate> updates = (ArrayList<FirmwareUpdate>)result.getData();
							profile.setFirmwareUpdatesCnt(updates.size());
						}
					}
			
					if (profile.getNotificationsUnreadCount() > 0)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								ivNotCounter.setVisibility(View.VISIBLE);
								if (profile.getNotificationsUnreadCount() > 9)
								{
									txtNotCounter.setText("9+");
								}
								else
								{
									txtNotCounter.setText(String.valueOf(profile.getNotificationsUnreadCount()));
								}
							
								txtNotCounter.setVisibility(View.VISIBLE);
							}
						});
					}
				}
				
			}
		}).start();
	}
	
	/**
	 * When noOpen is false and the result has exactly one category holding one item, that item is
	 * opened automatically. The spinner starts after a 300 ms handler delay, and the worker waits
	 * another 300 ms before fetching.
	 */
	private void loadDevices( final boolean noOpen)
	{
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				swipeRefresh.setRefreshing(true);
				
				new Thread( new Runnable()
				{
					
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(300);
						}
						catch (Exception e)
						{
							
						}
						ArrayList<Device> devices = null;
						ArrayList<ItemCategory>	categories = new ArrayList<ItemCategory>();
						
						UbWallResult res = DataAccess.getInstance().getUbWallDevicesForUser();
						// Categories are built only when both the device list and the device types
						// load successfully.
						if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS && res.getData() != null && 
								res.getData() instanceof JSONProvider.DevicesForUser)
						{
							JSONProvider.DevicesForUser devicesForUser = (JSONProvider.DevicesForUser)res.getData();
							
							devices = devicesForUser.ubTrackDevices;
							res = DataAccess.getInstance().getDeviceTypes();
							if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS && res.getData() != null && res.getData() instanceof ArrayList<?>)
							{
								ArrayList<DeviceType> deviceTypes = (ArrayList<DeviceType>)res.getData();
								
								categories = buildDeviceCategories(devicesForUser, deviceTypes);
							}
						}
						
						// result is the last call made: the device-types result if the device list
						// succeeded, otherwise the device-list result. Its code alone decides
						// between showing devices and showing an error.
						final UbWallResult result = res;
						
						// Defaulted to an empty list so populateDevices never receives null
						// devices.
						if (devices == null)
						{
							devices = new ArrayList<Device>();
						}
						final ArrayList<Device> myDevices = devices;
						
						if (categories == null)
						{
							categories = new ArrayList<ItemCategory>();
						}
						final ArrayList<ItemCategory> deviceCategories = categories;

						// The payload is replaced with the category list, so populateDevices
						// always finds a list here.
						result.setData(deviceCategories);
						
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								swipeRefresh.setRefreshing(false);
								populateDevices( noOpen, result, myDevices);
							}
							
						});
					}
				}).start();
			}
		}, 300);
	}
	
	/**
	 * Groups items by device type name. When several types share a name, the first one wins. Items
	 * whose type name matches no type are dropped, and types with no items are left out.
	 * Categories appear in the order their first item is met: tracker devices, then gate devices,
	 * then groups.
	 */
	private ArrayList<ItemCategory> buildDeviceCategories(final JSONProvider.DevicesForUser devicesForUser, final ArrayList<DeviceType> deviceTypes)
	{
		HashMap<String, ItemCategory> mapDeviceCategories = new HashMap<String, ItemCategory>();
		ArrayList<ItemCategory> list = new ArrayList<ItemCategory>();
		
		for(DeviceType dType : deviceTypes)
		{
			if (!mapDeviceCategories.containsKey(dType.getName()))
			{
				ItemCategory devCat = new ItemCategory();
				devCat.devType = dType;
				mapDeviceCategories.put(dType.getName(), devCat);
			}
		}
		
		for(Device  dev : devicesForUser.ubTrackDevices)
		{
			if (mapDeviceCategories.containsKey(dev.getDeviceTypeName()))
			{
				ItemCategory devCat = mapDeviceCategories.get(dev.getDeviceTypeName());
				devCat.items.add(new AspentaItem(dev));
				// Only tracker devices get their class name set from the matched type.
				dev.setDeviceClassName(devCat.devType.getName());
				if (!list.contains(devCat))
				{
					list.add(devCat);
				}
			}
		}
		
		for(Device  dev : devicesForUser.ubGateDevices)
		{
			if (mapDeviceCategories.containsKey(dev.getDeviceTypeName()))
			{
				ItemCategory devCat = mapDeviceCategories.get(dev.getDeviceTypeName());
				devCat.items.add(new AspentaItem(dev));
				if (!list.contains(devCat))
				{
					list.add(devCat);
				}
			}
		}
		
		for(Group  grp : devicesForUser.ubGateGroups)
		{
			if (mapDeviceCategories.containsKey(grp.getDeviceTypeName()))
			{
				ItemCategory devCat = mapDeviceCategories.get(grp.getDeviceTypeName());
				devCat.items.add(new AspentaItem(grp));
				if (!list.contains(devCat))
				{
					list.add(devCat);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Shows an error for a failed result. For a single item with noOpen not set, the item is opened
	 * first and the list is drawn 1.5 s later.
	 */
	private void populateDevices(final boolean noOpen, final UbWallResult result, final ArrayList<Device> myDevices)
	{

		if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
		{
			if (result.getData() != null && result.getData() instanceof ArrayList<?>)
			{
				
				final ArrayList<ItemCategory> categories = (ArrayList<ItemCategory>)result.getData();
				
				// A single device is opened directly
				if (!noOpen && categories.size() == 1 && categories.get(0).items.size() == 1)
				{
					onDeviceClick(categories.get(0).items.get(0));
					handler.postDelayed( new Runnable()
					{
						@Override
						public void run()
						{
							showDevices(categories);
						}
					}, 1500);
				}
				else
				{
					showDevices(categories);
				}
				
			}
		}
		else
		{
			displayErrorMessage(result);
		}
		
	}
	
	/**
	 * The tiles are always cleared first, so an empty category list leaves none on screen.
	 */
	private void showDevices(final ArrayList<ItemCategory> categories)
	{
		llContent.removeAllViews();
		if (categories.size() > 0)
		{
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View deviceRow = null, llDevice1 = null, llDevice2  = null, llDevice3 = null, rlDeviceImage1 = null , 
					rlDeviceImage2 = null, rlDeviceImage3 = null;
			for (ItemCategory value: categories)
			{
				if (value.items.size() != 0)
				{
					View header = inflater.inflate(R.layout.view_devicetypeheader, null, false);
					TextView txtTitle = (TextView)header.findViewById(R.id.txtDeviceType);
					txtTitle.setText(value.devType.getName());
					header.setLayoutParams( new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT ) );
					llContent.addView(header);
				
					// Items are laid out three per row
					int j = 0;
					for (AspentaItem item : value.items)
					{
						ImageView ivDevice = null; 
						// A new row hides slots 2 and 3 so a partial row shows blanks, e.g. 4
						// items give rows [1,2,3] and [4,_,_].
						if(j % 3 == 0)
						{
							deviceRow = inflater.inflate(R.layout.view_devicerow, null, false);
							llDevice1 = deviceRow.findViewById(R.id.llDevice1);
							llDevice2 = deviceRow.findViewById(R.id.llDevice2);
							llDevice3 = deviceRow.findViewById(R.id.llDevice3);
							
							llDevice2.setVisibility(View.INVISIBLE);
							llDevice3.setVisibility(View.INVISIBLE);
							
							TextView txtDevice = (TextView)llDevice1.findViewById(R.id.txtDevice1);
							ivDevice = (ImageView)llDevice1.findViewById(R.id.ivDevice1);
							rlDeviceImage1 = deviceRow.findViewById(R.id.rlDeviceImage1);
							rlDeviceImage1.setOnClickListener(deviceClickListener);
							txtDevice.setText(item.getName());
							rlDeviceImage1.setTag(item);
							llContent.addView(deviceRow);	
						}
						else if(j % 3 == 2)
						{
							llDevice3.setVisibility(View.VISIBLE);
							TextView txtDevice = (TextView)llDevice3.findViewById(R.id.txtDevice3);
							ivDevice = ((ImageView)llDevice3.findViewById(R.id.ivDevice3));
							rlDeviceImage3 = deviceRow.findViewById(R.id.rlDeviceImage3);
							rlDeviceImage3.setOnClickListener(deviceClickListener);
							txtDevice.setText(item.getName());
							rlDeviceImage3.setTag(item);
						}
						else if(j % 3 == 1)
						{
							llDevice2.setVisibility(View.VISIBLE);
							TextView txtDevice = (TextView)llDevice2.findViewById(R.id.txtDevice2);
							ivDevice = ((ImageView)llDevice2.findViewById(R.id.ivDevice2));
							rlDeviceImage2 = deviceRow.findViewById(R.id.rlDeviceImage2);
							rlDeviceImage2.setOnClickListener(deviceClickListener);
							txtDevice.setText(item.getName());
							rlDeviceImage2.setTag(item);
						}
				
						// Falls back to the type's icon when the item has no picture or an empty
						// one.
						String url = value.devType.getIcon();
				
						if (item.getPicture() != null && item.getPicture().length() > 0)
						{
							url = item.getPicture();
						}
						DataAccess.getInstance().getImage(ivDevice, url, imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher()
						{
							@Override
							public void onBitmapReady(View view, Bitmap b)
							{
								((ImageView)view).setImageBitmap(b);	
							}
						});
						j++;
					}
				}
			}
		}	
	}
	
	
}
