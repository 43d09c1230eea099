/*
 * Shows a report menu for the activity's initial device and turns a chosen row into a ReportParams
 * that the parent activity opens as a report-entries screen. onInitialize finds the views, tags
 * each alert row with its report type ID, picks which rows are visible for the device type, and
 * wires the click handlers. load(), reached through reload(), fills the device header, puts the
 * device in filteredDevices, and stores start and end Calendars in the date labels' tags. The
 * click handlers and date dialogs all read and change those tag Calendars, so they rely on load()
 * having run first.
 */
package com.zenretor.android.ubwall.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.lib.Size;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds the view references found in onInitialize, plus the device list and date state that load()
 * sets and the click handlers read.
 */
public class FragmentReports extends FragmentBase 
{
	private TextView txtSelectedDevicesVal = null;
	private TextView txtStartDateVal = null;
	private TextView txtEndDateVal = null;
	private ProgressBar pbLoading = null;
	/**
	 * Created fresh on each load() and holding at most the initial device; every report handler
	 * passes this same list on.
	 */
	private ArrayList<Device> filteredDevices = null;
	private ArrayList<Device> allDevices = null;
	private View scContent = null;
	private TextView txtDeviceName = null;
	/**
	 * Thumbnail size in pixels, worked out once in onInitialize from 85 dp.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	private View txtLeftCommand = null;
	/**
	 * Report type IDs joined by commas for the show-all row; it stays empty unless the initial
	 * device is a UBTRACK device.
	 */
	private String allAlertsTag = "";
	/**
	 * Localized prefix put in front of the owner's name in the shared-by label.
	 */
	private String sharedBy = null;
	
	/**
	 * The context argument is not used; it only returns a new, empty fragment.
	 */
	public static Fragment newInstance(Context context) {	
		FragmentReports frag = new FragmentReports();
		return(frag);
	}
	
	@Override
	protected void onFragmentHidden() {}
	@Override
	protected void onFragmentVisible() {}

	@Override
	public int getContentView() 
	{
		// The base class inflates this layout and exposes the result as v, which every
		// findViewById here searches.
		return(R.layout.fragmentreports);
	}
	
	@Override
	protected void onInitialize() 
	{
		sharedBy = getResources().getString(R.string.device_sharedby);
		
		// Converts 85 dp to pixels for the current screen density; for example, a density of 2.0
		// gives 170 px. Width and height are the same, so the thumbnail is square.
		imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
		imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
		
		txtLeftCommand = v.findViewById(R.id.txtLeftCommand);
		txtLeftCommand.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				// Goes back through the base class, passing false.
				FragmentReports.this.goBack(false);
			}
		});
		
		txtDeviceName = (TextView)v.findViewById(R.id.txtDeviceName);
		txtSelectedDevicesVal = (TextView)v.findViewById(R.id.txtSelectedDevicesVal);
		txtStartDateVal = (TextView)v.findViewById(R.id.txtStartDateVal);
		txtEndDateVal = (TextView)v.findViewById(R.id.txtEndDateVal);
		pbLoading = (ProgressBar)v.findViewById(R.id.pbLoading);
		scContent = v.findViewById(R.id.svContent);
		
		View rlSelectedDevices = v.findViewById(R.id.rlSelectedDevices);
		rlSelectedDevices.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
			}
		});
		
		View rlStartDate = v.findViewById(R.id.rlStartDate);
		rlStartDate.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				// The tag is the same Calendar object load() stored, so the dialog changes it in
				// place and no setTag is needed afterwards.
				displayStartCalendarDialog((Calendar)txtStartDateVal.getTag());
			}
		});
		
		View rlEndDate = v.findViewById(R.id.rlEndDate);
		rlEndDate.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				displayEndCalendarDialog((Calendar)txtEndDateVal.getTag());				
			}
		});
		
		View rlSecurityAlerts = v.findViewById(R.id.rlSecurityAlerts);
		// Each alert row carries its report type ID as a string tag, and its click handler sends
		// that tag as reportTypeID. The tags must be set before the visibility block below,
		// because allAlertsTag is built from them.
		rlSecurityAlerts.setTag("11");
		
		View rlLocationAlerts = v.findViewById(R.id.rlLocationAlerts);
		rlLocationAlerts.setTag("10");
		
		View rlUnauthorizedMovement = v.findViewById(R.id.rlUnauthorizedMovement);
		rlUnauthorizedMovement.setTag("13");
		
		View rlVehicleStatus = v.findViewById(R.id.rlVehicleStatus);
		rlVehicleStatus.setTag("12");
		
		View rlPingModeReporting = v.findViewById(R.id.rlPingModeReporting);
		rlPingModeReporting.setTag("8");
		
		View rlEmergencyModeReporting = v.findViewById(R.id.rlEmergencyModeReporting);
		rlEmergencyModeReporting.setTag("9");
		
		View rlPowerAlerts = v.findViewById(R.id.rlPowerAlerts);
		rlPowerAlerts.setTag("6");
		
		View rlSOSAlerts = v.findViewById(R.id.rlSOSAlerts);
		rlSOSAlerts.setTag("7");
		
		// Chooses which alert rows show for the device type and builds allAlertsTag from the
		// visible rows. For a PSL device the visible rows are power, SOS and ping mode, so
		// allAlertsTag becomes "6,7,8". Nothing here runs for a missing or non-UBTRACK device, so
		// all rows keep their layout visibility.
		Device initialDevice = getInitialDevice();
		if ((initialDevice!=null) && (initialDevice.getDeviceClass() == DataAccess.CLASSTYPE.UBTRACK))
		{
			// The SOS and HAT branches set the same rows and the same tag list.
			if (initialDevice.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.SOS)
			{	//power alerts + sos alerts
				rlPowerAlerts.setVisibility(View.VISIBLE);
				rlLocationAlerts.setVisibility(View.GONE);
				rlSOSAlerts.setVisibility(View.VISIBLE);
				rlSecurityAlerts.setVisibility(View.GONE);
				rlUnauthorizedMovement.setVisibility(View.GONE);
				rlVehicleStatus.setVisibility(View.GONE);
				rlPingModeReporting.setVisibility(View.GONE);
				rlEmergencyModeReporting.setVisibility(View.GONE);				
				allAlertsTag = (String)rlPowerAlerts.getTag() + "," + (String)rlSOSAlerts.getTag();
			}
			else
			if (initialDevice.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.HAT)
			{	//power alerts + sos alerts
				rlPowerAlerts.setVisibility(View.VISIBLE);
				rlLocationAlerts.setVisibility(View.GONE);
				rlSOSAlerts.setVisibility(View.VISIBLE);
				rlSecurityAlerts.setVisibility(View.GONE);
				rlUnauthorizedMovement.setVisibility(View.GONE);
				rlVehicleStatus.setVisibility(View.GONE);
				rlPingModeReporting.setVisibility(View.GONE);
				rlEmergencyModeReporting.setVisibility(View.GONE);				
				allAlertsTag = (String)rlPowerAlerts.getTag() + "," + (String)rlSOSAlerts.getTag();
			}
			else
			if (initialDevice.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.PSL || initialDevice.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.PTT)
			{	//power alerts + sos alerts + ping mode reporting
				rlPowerAlerts.setVisibility(View.VISIBLE);			
				rlLocationAlerts.setVisibility(View.GONE);
				rlSOSAlerts.setVisibility(View.VISIBLE);
				rlSecurityAlerts.setVisibility(View.GONE);
				rlUnauthorizedMovement.setVisibility(View.GONE);
				rlVehicleStatus.setVisibility(View.GONE);
				rlPingModeReporting.setVisibility(View.VISIBLE);	
				rlEmergencyModeReporting.setVisibility(View.GONE);										
				allAlertsTag = (String)rlPowerAlerts.getTag() + "," + (String)rlSOSAlerts.getTag() + "," + (String)rlPingModeReporting.getTag();
			}
			else
			if (initialDevice.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.VLT)
			{	//power alerts + vehicle status alerts + security alerts
				rlPowerAlerts.setVisibility(View.VISIBLE);			
				rlLocationAlerts.setVisibility(View.GONE);
				rlSOSAlerts.setVisibility(View.GONE);
				rlSecurityAlerts.setVisibility(View.VISIBLE);
				rlUnauthorizedMovement.setVisibility(View.GONE);
				rlVehicleStatus.setVisibility(View.VISIBLE);
				rlPingModeReporting.setVisibility(View.GONE);
				rlEmergencyModeReporting.setVisibility(View.GONE);								
				allAlertsTag = (String)rlPowerAlerts.getTag() + "," + (String)rlSecurityAlerts.getTag() + "," + (String)rlVehicleStatus.getTag();
			}
			else
			{	//no alerts
				rlPowerAlerts.setVisibility(View.GONE);			
				rlLocationAlerts.setVisibility(View.GONE);
				rlSOSAlerts.setVisibility(View.GONE);
				rlSecurityAlerts.setVisibility(View.GONE);
				rlUnauthorizedMovement.setVisibility(View.GONE);
				rlVehicleStatus.setVisibility(View.GONE);
				rlPingModeReporting.setVisibility(View.GONE);
				rlEmergencyModeReporting.setVisibility(View.GONE);								
				// A device type with no branch hides every alert row, and show-all then asks for
				// the report ID "0".
				allAlertsTag = "0";				
			}
		}
		
		View rlShowAll = v.findViewById(R.id.rlShowAll);
		rlShowAll.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				// Builds a request for all of the device's alert types over the chosen range. The
				// dates are in seconds: the tag Calendars hold milliseconds, and integer division
				// drops the rest, so an end of 23:59:59.999 becomes the whole second 23:59:59.
				ReportParams params = new ReportParams();
				params.startDate = ((Calendar)txtStartDateVal.getTag()).getTimeInMillis() / 1000;
				params.endDate = ((Calendar)txtEndDateVal.getTag()).getTimeInMillis() / 1000;
				params.reportTypeID = allAlertsTag;
				params.title = FragmentReports.this.getString(R.string.reports_alerts);
				params.devices = filteredDevices;
	
				// Joins the device IDs with commas and no trailing comma; for example, IDs 5 and
				// 12 give "5,12". An empty list leaves the string empty.
				params.deviceList = "";	
				for (Device dev:filteredDevices)
				{
					if (params.deviceList.length() > 0)
						params.deviceList += ",";
					params.deviceList += String.valueOf(dev.getId());
				}							
				// If the fragment is not attached to that activity type, the click does nothing.
				if (FragmentReports.this.getParentActivityUbTrack() != null)
					FragmentReports.this.getParentActivityUbTrack().goToFragmentReportEntries(FragmentActivityUbTrack.FRAGMENTREPORTS, params);
			}
		});
		
		rlSecurityAlerts.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				ReportParams params = new ReportParams();
				params.startDate = ((Calendar)txtStartDateVal.getTag()).getTimeInMillis() / 1000;
				params.endDate = ((Calendar)txtEndDateVal.getTag()).getTimeInMillis() / 1000;
				// The ID comes from the clicked view's own tag, which was set at the top of
				// onInitialize.
				params.reportTypeID = (String)v.getTag();
				params.title = FragmentReports.this.getString(R.string.reports_securityalerts);
				// The same list object is handed over, so a later load() that replaces
				// filteredDevices does not change requests already sent.
				params.devices = filteredDevices;
	
				params.deviceList = "";	
				for (Device dev:filteredDevices)
				{
					if (params.deviceList.length() > 0)
						params.deviceList += ",";
					params.deviceList += String.valueOf(dev.getId());
				}							
				if (FragmentReports.this.getParentActivityUbTrack() != null)
					FragmentReports.this.getParentActivityUbTrack().goToFragmentReportEntries(FragmentActivityUbTrack.FRAGMENTREPORTS, params);
			}
		});
		
		rlLocationAlerts.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				ReportParams params = new ReportParams();
				params.startDate = ((Calendar)txtStartDateVal.getTag()).getTimeInMillis() / 1000;
				params.endDate = ((Calendar)txtEndDateVal.getTag()).getTimeInMillis() / 1000;
				// Apart from the title and the tag it reads, this handler and those below build
				// the request exactly as the security handler does.
				params.reportTypeID = (String)v.getTag();
				params.title = FragmentReports.this.getString(R.string.reports_locations);
				params.devices = filteredDevices;
	
				params.deviceList = "";	
				for (Device dev:filteredDevices)
				{
					if (params.deviceList.length() > 0)
						params.deviceList += ",";
					params.deviceList += String.valueOf(dev.getId());
				}							
				if (FragmentReports.this.getParentActivityUbTrack() != null)
					FragmentReports.this.getParentActivityUbTrack().goToFragmentReportEntries(FragmentActivityUbTrack.FRAGMENTREPORTS, params);
			}
		});
				
		rlUnauthorizedMovement.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				ReportParams params = new ReportParams();
				params.startDate = ((Calendar)txtStartDateVal.getTag()).getTimeInMillis() / 1000;
				params.endDate = ((Calendar)txtEndDateVal.getTag()).getTimeInMillis() / 1000;
				params.reportTypeID = (String)v.getTag();
				params.title = FragmentReports.this.getString(R.string.reports_tripalerts);
				params.devices = filteredDevices;
	
				params.deviceList = "";	
				for (Device dev:filteredDevices)
				{
					if (params.deviceList.length() > 0)
						params.deviceList += ",";
					params.deviceList += String.valueOf(dev.getId());
				}							
				if (FragmentReports.this.getParentActivityUbTrack() != null)
					FragmentReports.this.getParentActivityUbTrack().goToFragmentReportEntries(FragmentActivityUbTrack.FRAGMENTREPORTS, params);
			}
		});
		
		rlVehicleStatus.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				ReportParams params = new ReportParams();
				params.startDate = ((Calendar)txtStartDateVal.getTag()).getTimeInMillis() / 1000;
				params.endDate = ((Calendar)txtEndDateVal.getTag()).getTimeInMillis() / 1000;
				params.reportTypeID = (String)v.getTag();
				params.title = FragmentReports.this.getString(R.string.reports_vehiclestatus);
				params.devices = filteredDevices;
	
				params.deviceList = "";	
				for (Device dev:filteredDevices)
				{
					if (params.deviceList.length() > 0)
						params.deviceList += ",";
					params.deviceList += String.valueOf(dev.getId());
				}							
				if (FragmentReports.this.getParentActivityUbTrack() != null)
					FragmentReports.this.getParentActivityUbTrack().goToFragmentReportEntries(FragmentActivityUbTrack.FRAGMENTREPORTS, params);
			}
		});
		
		rlPingModeReporting.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				ReportParams params = new ReportParams();
				params.startDate = ((Calendar)txtStartDateVal.getTag()).getTimeInMillis() / 1000;
				params.endDate = ((Calendar)txtEndDateVal.getTag()).getTimeInMillis() / 1000;
				params.reportTypeID = (String)v.getTag();
				params.title = FragmentReports.this.getString(R.string.reports_pingmodereporting);
				params.devices = filteredDevices;
	
				params.deviceList = "";	
				for (Device dev:filteredDevices)
				{
					if (params.deviceList.length() > 0)
						params.deviceList += ",";
					params.deviceList += String.valueOf(dev.getId());
				}							
				if (FragmentReports.this.getParentActivityUbTrack() != null)
					FragmentReports.this.getParentActivityUbTrack().goToFragmentReportEntries(FragmentActivityUbTrack.FRAGMENTREPORTS, params);
			}
		});

		rlEmergencyModeReporting.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				ReportParams params = new ReportParams();
				params.startDate = ((Calendar)txtStartDateVal.getTag()).getTimeInMillis() / 1000;
				params.endDate = ((Calendar)txtEndDateVal.getTag()).getTimeInMillis() / 1000;
				params.reportTypeID = (String)v.getTag();
				params.title = FragmentReports.this.getString(R.string.reports_emergencymodereporting);
				params.devices = filteredDevices;
	
				params.deviceList = "";	
				for (Device dev:filteredDevices)
				{
					if (params.deviceList.length() > 0)
						params.deviceList += ",";
					params.deviceList += String.valueOf(dev.getId());
				}							
				if (FragmentReports.this.getParentActivityUbTrack() != null)
					FragmentReports.this.getParentActivityUbTrack().goToFragmentReportEntries(FragmentActivityUbTrack.FRAGMENTREPORTS, params);
			}
		});
		
		rlPowerAlerts.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				ReportParams params = new ReportParams();
				params.startDate = ((Calendar)txtStartDateVal.getTag()).getTimeInMillis() / 1000;
				params.endDate = ((Calendar)txtEndDateVal.getTag()).getTimeInMillis() / 1000;
				params.reportTypeID = (String)v.getTag();
				// Here devices is set before title; the order of the two has no effect.
				params.devices = filteredDevices;
				params.title = FragmentReports.this.getString(R.string.reports_poweralerts);
				
				params.deviceList = "";	
				for (Device dev:filteredDevices)
				{
					if (params.deviceList.length() > 0)
						params.deviceList += ",";
					params.deviceList += String.valueOf(dev.getId());
				}							
				if (FragmentReports.this.getParentActivityUbTrack() != null)
					FragmentReports.this.getParentActivityUbTrack().goToFragmentReportEntries(FragmentActivityUbTrack.FRAGMENTREPORTS, params);				
			}
		});
		
		rlSOSAlerts.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) 
			{
				ReportParams params = new ReportParams();
				params.startDate = ((Calendar)txtStartDateVal.getTag()).getTimeInMillis() / 1000;
				params.endDate = ((Calendar)txtEndDateVal.getTag()).getTimeInMillis() / 1000;
				params.reportTypeID = (String)v.getTag();
				params.title = FragmentReports.this.getString(R.string.reports_sosalerts);
				params.devices = filteredDevices;
	
				params.deviceList = "";	
				for (Device dev:filteredDevices)
				{
					if (params.deviceList.length() > 0)
						params.deviceList += ",";
					params.deviceList += String.valueOf(dev.getId());
				}							
				if (FragmentReports.this.getParentActivityUbTrack() != null)
					FragmentReports.this.getParentActivityUbTrack().goToFragmentReportEntries(FragmentActivityUbTrack.FRAGMENTREPORTS, params);
			}
		});
	}

	@Override
	public void onBack() {}

	@Override
	public void reload(Object param) 
	{
		// Every reload rebuilds the whole screen state, including both date Calendars.
		load();		
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {}

	@Override
	protected void onInitializeListeners(Activity parentActivity) {}

	@Override
	protected void onSaveState(Bundle outState) {}

	@Override
	protected void onActivityCreated() {}
	
	/**
	 * Updates only the last-seen label. Any exception, for example when device is null, is caught
	 * and ignored, so the label keeps its old text.
	 */
	public void refreshVLTDevice(Device device)
	{
		try
		{ 
			TextView txtLastSeen = (TextView)v.findViewById(R.id.txtdeviceLastSeen); 
			txtLastSeen.setText(device.getLastSeen());		
	   }
	   catch (Exception e)
	   {}
	}
	
	/**
	 * Has the same body as refreshVLTDevice.
	 */
	public void refreshPSLDevice(Device device)
	{
		try
		{ 
			TextView txtLastSeen = (TextView)v.findViewById(R.id.txtdeviceLastSeen); 
			txtLastSeen.setText(device.getLastSeen());
  	    }
	    catch (Exception e)
   		{}
	}
	
	/**
	 * Fills the device header from device and starts two async fetches, one for the thumbnail and
	 * one for the owner's name. Called by load() before the date tags are set.
	 */
	private void setDeviceInfo(final Device device)
	{				
		 ((TextView)v.findViewById(R.id.txtdeviceName)).setText(device.getName());
		 ((TextView)v.findViewById(R.id.txtdeviceSerialNumber)).setText(getResources().getString(R.string.devices_deviceid) + " " + device.getSerialNumber());
		 
		 ((TextView)v.findViewById(R.id.txtdeviceLastSeen)).setText(device.getLastSeen());		 
		 // With no firmware version, the label shows only its localized caption.
		 if (device.getFirmwareVersion() != null)
		 {
			 String fVersion = device.getFirmwareVersion();
			
			 try
			 {
				 // Shows numeric versions with two decimals; for example, "1.5" becomes "1.50". A
				 // value that cannot be parsed throws, the exception is ignored, and the raw
				 // string is shown.
				 DecimalFormat df = new DecimalFormat("0.00");
				 fVersion = df.format(Float.parseFloat(fVersion));				
			 }
			 catch (Exception e)
			 {}
			 ((TextView)v.findViewById(R.id.txtDeviceFirmware)).setText(getResources().getString(R.string.device_firmwareversion) + " " + fVersion);
		 }
		 else
		 {
			 ((TextView)v.findViewById(R.id.txtDeviceFirmware)).setText(getResources().getString(R.string.device_firmwareversion));
		 }
		 
		 // The label is cleared first, so a label left from another device never shows. It is
		 // hidden when the current user owns the device, but the fetch below still runs and still
		 // sets its text.
		 Profile profile = DataAccess.getInstance().getMyProfile();		 
		 final TextView txtDeviceSharedBy = ((TextView)v.findViewById(R.id.txtSharedBy));
		 txtDeviceSharedBy.setText("");
		 if (profile != null)
		 {
			 if (device.getOwnerID() == profile.getUserID()) 
			 {
				 txtDeviceSharedBy.setVisibility(View.GONE);						 
			 }
		 }
		 
		//image
	    ImageView ivDevice = (ImageView)v.findViewById(R.id.ivDeviceImage);
	    
	    // Asks for the thumbnail at the 85 dp pixel size worked out in onInitialize.
	    Size imageSize = new Size(imageWidth, imageHeight);
   
	    // The fetcher gets back the view it was given and sets the bitmap on it.
	    DataAccess.getInstance().getImage(ivDevice, device.getPicture(), 
	    		imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher() 
		{						
			@Override
			public void onBitmapReady(View view, Bitmap b) 
			{
				((ImageView)view).setImageBitmap(b);	
			}
		});
	    
	   
	    //get shared by
		 new Thread(new Runnable() {			
				@Override
				public void run() 
				{
					// Runs off the calling thread, since it is a blocking data call. The result is
					// posted through handler so the label is changed from the handler's thread.
					UbWallResult result = DataAccess.getInstance().getSingleUbWallDeviceForUser(device.getId(), device.getDeviceClass().ordinal());
					
					handler.post(new Runnable() {
						@Override
						public void run() 
						{
							// On any code other than SUCCESS, the label stays empty.
							if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
							{
								Device dev = (Device)result.getData();
								txtDeviceSharedBy.setText(sharedBy + " " + dev.getOwnerName());
							}
						}
					});					
				}
	    }).start();
	}
	
	/**
	 * Hides both the content and the progress bar. It shows the content again only when the parent
	 * activity has an initial device, so without one the screen stays blank.
	 */
	private void load()
	{
		pbLoading.setVisibility(View.GONE);
		scContent.setVisibility(View.GONE);
		
		filteredDevices = new ArrayList<Device>();
		
		if (parentActivity != null)
		{
			//get the initial device
			if ((getParentActivityUbTrack() != null)&&(getParentActivityUbTrack().getInitialDevice() != null))
			{
				Device device = getParentActivityUbTrack().getInitialDevice();
				
				setDeviceInfo(device);
				
				// The list holds only the initial device, so each report covers this one device.
				filteredDevices.add(getParentActivityUbTrack().getInitialDevice());
				txtDeviceName.setText(getParentActivityUbTrack().getInitialDevice().getName());
				
				// A selected date of -1 means none, and the range then defaults to today.
				// Otherwise the stored value is in seconds and is turned into milliseconds as a
				// long. The end is set to the last millisecond of that day.
				Calendar c = Calendar.getInstance();
				if (getParentActivityUbTrack().getSelectedDate() != -1)
					c.setTimeInMillis((long)getParentActivityUbTrack().getSelectedDate() * 1000);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				c.set(Calendar.MILLISECOND, 999);		
											
				// Configuration.getDate takes seconds, so the millisecond time is divided by 1000
				// here and in the dialogs.
				txtEndDateVal.setText(Configuration.getDate(c.getTime().getTime() / 1000));
				txtEndDateVal.setTag(c);
				
				// The start is midnight of the same day, so a fresh load always covers exactly one
				// calendar day.
				Calendar c1 = Calendar.getInstance();
				if (getParentActivityUbTrack().getSelectedDate() != -1)
					c1.setTimeInMillis((long)getParentActivityUbTrack().getSelectedDate() * 1000);
				c1.set(Calendar.HOUR_OF_DAY, 0);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.SECOND, 0);
				c1.set(Calendar.MILLISECOND, 0);			
				
				txtStartDateVal.setText(Configuration.getDate(c1.getTime().getTime() / 1000));
				txtStartDateVal.setTag(c1);		
				scContent.setVisibility(View.VISIBLE);
			}
		}		
	}
	
	/**
	 * Shows a date picker that starts on the current start date. A valid choice updates the start
	 * tag in place and moves the end forward if needed.
	 */
	@SuppressLint("NewApi")
	private void displayStartCalendarDialog(Calendar c)
	{
		// Without a context no dialog can be built, so the request is dropped.
		if (getContext() == null)
			return;
		
		DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {				
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{	
				// Builds the chosen day at the current time of day and compares it with now. Any
				// later day is after now and is rejected, while today passes because the Calendar
				// was made just before the Date.
				Calendar cSel = Calendar.getInstance();
				cSel.set(Calendar.YEAR, year);
				cSel.set(Calendar.MONTH, monthOfYear);	
				cSel.set(Calendar.DAY_OF_MONTH, dayOfMonth);										
			 
				if (cSel.getTime().getTime() > new Date().getTime())
				{					
					displayErrorMessage(new UbWallResult(UbWallResult.UBWALLCODE.INVALIDDATE));
				}
				else
				{
					// Changing c changes the start tag itself, since it is the object stored in
					// txtStartDateVal.
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, monthOfYear);	
					c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);																		
					
					// This is the end tag's own Calendar, so the adjustment below updates the
					// stored end without setTag.
					Calendar calEndDate = (Calendar)txtEndDateVal.getTag();
					
					// An end at or before the new start is moved to the last millisecond of the
					// start's day, matching load().
					if (calEndDate.getTimeInMillis() <= c.getTimeInMillis())
					{
						calEndDate.setTimeInMillis(c.getTimeInMillis());
						calEndDate.set(Calendar.HOUR_OF_DAY, 23);
						calEndDate.set(Calendar.MINUTE, 59);
						calEndDate.set(Calendar.SECOND, 59);
						calEndDate.set(Calendar.MILLISECOND, 999);
						txtEndDateVal.setText(Configuration.getDate(calEndDate.getTime().getTime() / 1000));
					}
					
					txtStartDateVal.setText(Configuration.getDate(c.getTime().getTime() / 1000));	 
					
					// Stores the new start in seconds so the next load() starts from this day. The
					// end date is never stored, so a reload makes the end match the start's day
					// again.
					if (getParentActivityUbTrack() != null)
						getParentActivityUbTrack().setSelectedDate(c.getTimeInMillis() / 1000);
				}				
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)) ;
 
		// DatePicker limits need getDatePicker, which exists only from API 11 (Honeycomb), so
		// older systems get no range limits and rely on the future-date check in the listener.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) 
		{ 
			//no min max date for OS < 3.0 :(
		}
		else
		{
			// The latest day the picker allows is today, up to its last millisecond.
			Calendar cal = Calendar.getInstance();    
			long now = System.currentTimeMillis() ;
			cal.setTimeInMillis(now);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
					
			// The earliest day the picker allows is midnight three months before today.
			Calendar cal1 = Calendar.getInstance();
			cal1.add(Calendar.MONTH, -3);
			cal1.set(Calendar.HOUR_OF_DAY, 0);
			cal1.set(Calendar.MINUTE, 0);
			cal1.set(Calendar.SECOND, 0);
			cal1.set(Calendar.MILLISECOND, 0);		 
		 
			//maximumDate
			dpd.getDatePicker().setMaxDate(cal.getTimeInMillis());
		 
			//minimumDate
			dpd.getDatePicker().setMinDate(cal1.getTimeInMillis());
		}
		 
		dpd.show();
	  }
	 
	/**
	 * Shows a date picker for the end date. The earliest day allowed is the current start, and a
	 * valid choice sets the end to the last millisecond of the chosen day.
	 */
	@SuppressLint("NewApi")
	private void displayEndCalendarDialog(Calendar c)
	{
		if (getContext() == null)
			return;
		
		DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {				
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{	
				Calendar cSel = Calendar.getInstance();
				cSel.set(Calendar.YEAR, year);
				cSel.set(Calendar.MONTH, monthOfYear);	
				cSel.set(Calendar.DAY_OF_MONTH, dayOfMonth);										
			 
				// This check works as in the start dialog, so an end later than today is refused.
				if (cSel.getTime().getTime() > new Date().getTime())
				{					
					displayErrorMessage(new UbWallResult(UbWallResult.UBWALLCODE.INVALIDDATE));
				}
				else
				{
					// This changes the end tag's Calendar in place. It does not update the
					// selected date in the activity.
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, monthOfYear);	
					c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					c.set(Calendar.HOUR_OF_DAY, 23);
					c.set(Calendar.MINUTE, 59);
					c.set(Calendar.SECOND, 59);
					c.set(Calendar.MILLISECOND, 999);
					
					txtEndDateVal.setText(Configuration.getDate(c.getTime().getTime() / 1000));
				}				
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)) ;
 
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) 
		{ 
			//no min max date for OS <3.0 :(
		}
		else
		{
			Calendar cal = Calendar.getInstance();    
			long now = System.currentTimeMillis() ;
			cal.setTimeInMillis(now);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
		 
			//maximumDate
			dpd.getDatePicker().setMaxDate(cal.getTimeInMillis());
		 
			//minimumDate
			Calendar calStartDate = (Calendar)txtStartDateVal.getTag();
			// The start tag is read when the dialog opens, so the minimum follows the latest start
			// choice; it holds midnight, so the start's own day can be picked.
			dpd.getDatePicker().setMinDate(calStartDate.getTimeInMillis());
			
		}
		 
		dpd.show();
	  }
	
	/**
	 * An inner class, so each instance is tied to a FragmentReports. The click handlers build one
	 * per click and pass it to goToFragmentReportEntries.
	 */
	public class ReportParams
	{
		/**
		 * startDate and endDate are seconds, worked out from the tag Calendars' milliseconds.
		 */
		public long startDate;
		public long endDate;
		/**
		 * Either one row's tag or a comma-joined list such as allAlertsTag.
		 */
		public String reportTypeID;
		/**
		 * The handlers replace this default list with a reference to filteredDevices.
		 */
		public ArrayList<Device> devices = new ArrayList<Device>();
		/**
		 * The IDs of devices, joined by commas.
		 */
		public String deviceList;
		public String title;		
	}
}
