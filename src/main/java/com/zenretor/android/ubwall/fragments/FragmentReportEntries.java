/*
 * Shows the history entries of one report. reload keeps the report parameters and resets the order
 * button to descending, then load fetches entries for the selected devices on a worker thread and
 * posts the result back through handler to fill the list. Devices are put into a map keyed by IMSI
 * before the fetch, and the adapter reads that map to show each row's device name. The order
 * button sorts the adapter's own list in place by server timestamp, and tapping a row's map area
 * opens the report map for that entry.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.ReportEntry;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Shows the entries of a report
 */
public class FragmentReportEntries extends FragmentBase{

	/** 
	 * Static helper method to create new instance of FragmentReportEntries
	 */
	public static Fragment newInstance(Context context) {
		// The context argument is not used; the fragment has no report parameters until reload
		// passes them in.
		FragmentReportEntries frag = new FragmentReportEntries();
		return frag;
	}

	@Override
	protected void onFragmentHidden() {
	}

	@Override
	protected void onFragmentVisible() {
	}

	private TextView txtTitle = null;
	private TextView txtReportTitle = null;
	private View txtLeftCommand = null;
	private ListView lstEntries = null;
	private ProgressBar pbLoading = null;
	private View btnOrder = null;
	private ImageView ivOrder = null;

	/**
	 * Filled by load on the worker thread before the fetch; getView reads it by each entry's IMSI.
	 */
	private HashMap<String, Device> devices = new HashMap<String, Device>();
	
	/**
	 * Kept between calls, so reload(null) loads the previously given report again.
	 */
	private FragmentReports.ReportParams params = null;
	
	@Override
	public int getContentView() {
		return R.layout.fragmentreportentries;
	}

	@Override
	protected void onInitialize() {

		// The button's tag, "D" or "A", holds the current order, and this image always mirrors it;
		// the click handler reads the tag to decide which way to switch.
		ivOrder = ((ImageView) v.findViewById(R.id.ivOrder)); 
		ivOrder.setImageResource(R.drawable.descending);
		btnOrder = v.findViewById(R.id.btnOrder);
		btnOrder.setTag("D");
		
		txtTitle =  (TextView) v.findViewById(R.id.txtTitle);
		txtReportTitle =  (TextView) v.findViewById(R.id.txtReportTitle);
		
		
		lstEntries = (ListView) v.findViewById(R.id.lstEntries);
		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);

		txtLeftCommand = v.findViewById(R.id.txtLeftCmd); 
		lstEntries =  (ListView) v.findViewById(R.id.lstEntries);

		txtLeftCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack(false);
			}
		});

		btnOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Switching from ascending to descending: the comparator swaps its parameter
				// names, so for timestamps 100 and 200, compare(100, 200) returns 200 compared to
				// 100, which is positive, and 200 sorts first.
				if ( ((String)view.getTag()).compareTo("A") == 0 ) {
					view.setTag("D");
					ivOrder.setImageResource(R.drawable.descending);
					
					if ( lstEntries.getAdapter() != null ) {
						ArrayList<ReportEntry> list = ((AdapterReportEntries)lstEntries.getAdapter()).getList();

						// The list is the adapter's backing list, so sorting it in place and then
						// calling notifyDataSetChanged is enough to redraw the rows in the new
						// order.
						Collections.sort(list, new Comparator<ReportEntry>() {
							   @Override
							   public int compare(ReportEntry item2, ReportEntry item1) {
							       return  Long.valueOf(item1.getServerTimestamp()).compareTo(Long.valueOf(item2.getServerTimestamp()));
							   }
							});
						
						((AdapterReportEntries)lstEntries.getAdapter()).notifyDataSetChanged();
					}
					
				} else {
					// Any tag other than "A" switches to ascending, oldest server timestamp first.
					view.setTag("A");
					ivOrder.setImageResource(R.drawable.ascending);
					
					if ( lstEntries.getAdapter() != null ) {
						ArrayList<ReportEntry> list = ((AdapterReportEntries)lstEntries.getAdapter()).getList();

						Collections.sort(list, new Comparator<ReportEntry>() {
							   @Override
							   public int compare(ReportEntry item1, ReportEntry item2) {
							       return  Long.valueOf(item1.getServerTimestamp()).compareTo(Long.valueOf(item2.getServerTimestamp()));
							   }
							});
						
						((AdapterReportEntries)lstEntries.getAdapter()).notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public void onBack() {}

	@Override
	public void reload(Object param) {
		if (param != null) {
			params = (FragmentReports.ReportParams)param;
		}
		
		// Only the indicator is reset here; load then installs a fresh adapter with the entries in
		// the order they were fetched.
		btnOrder.setTag("D");
		ivOrder.setImageResource(R.drawable.descending);
		
		load(params);
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {}

	@Override
	protected void onInitializeListeners(Activity parentActivity) {}

	@Override
	protected void onSaveState(Bundle outState) {}

	@Override
	protected void onActivityCreated() {}	
	

	private void load(final FragmentReports.ReportParams params) {

		// With no parameters yet, nothing is shown or loaded.
		if ( params != null ) {

			txtReportTitle.setText(Configuration.getDate(params.startDate) + " - " + Configuration.getDate(params.endDate));
			txtTitle.setText(params.title);


			// Report History
			pbLoading.setVisibility(View.VISIBLE);
			lstEntries.setVisibility(View.GONE);

			new Thread(new Runnable() {

				@Override
				public void run() {	

					// Runs on the worker thread before the fetch, so the map is filled before any
					// row is drawn.
					for ( Device dev: params.devices ) {
						devices.put(dev.getImsi(),dev);
					}

					final UbWallResult result = DataAccess.getInstance().getReportHitsoryForDevices(params.reportTypeID, params.startDate,params.endDate, params.deviceList);

					// Views are only touched inside this posted runnable, not on the worker
					// thread.
					handler.post(
							new Runnable() {

								@Override
								public void run() {
									pbLoading.setVisibility(View.GONE);
									// On failure the progress bar is hidden and an error is shown;
									// on success with null or non-list data the list simply stays
									// hidden.
									if ( result.getCode() == UbWallResult.UBWALLCODE.SUCCESS ) {
										if ( result.getData() != null && result.getData() instanceof ArrayList ) {
											ArrayList<ReportEntry> entries = (ArrayList<ReportEntry>)result.getData();

											// If the fragment has no context by the time the
											// result arrives, the result is dropped.
											if ( getContext() != null ) {
												AdapterReportEntries adapter = new AdapterReportEntries(getContext(), R.layout.view_listitemreportentry, entries);
												lstEntries.setAdapter(adapter);
												adapter.notifyDataSetChanged();

												// An empty result leaves the list hidden and shows a
												// short toast instead.
												if (entries.size() > 0) {
													lstEntries.setVisibility(View.VISIBLE);
												} else {
													Toast.makeText(getContext(), getResources().getString(R.string.reports_noentries), Toast.LENGTH_SHORT).show();
												}
											}

										}
									} else {
										displayErrorMessage(result);
									}
								}
							});
				}
			}).start();
		}	

	}

	/**
	 * Adapter for List of Report History entries
	 */
	private class AdapterReportEntries extends ArrayAdapter<ReportEntry> {

		private LayoutInflater inflater = null;
		private ArrayList<ReportEntry> itemList = null;
		private int resourceID = -1;

		public AdapterReportEntries(Context context, int resource, ArrayList<ReportEntry> objects) {
			super(context, resource, objects);

			resourceID = resource;
			itemList = objects;
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		}

		@Override
		public ReportEntry getItem(int pos) {
			ReportEntry entry = null;
			// Positions past the end return null rather than throwing.
			if ( itemList != null && itemList.size() > pos ) {
				entry = itemList.get(pos);
			}
			return entry;
		}

		@Override
		public int getCount() {
			// Counts the same list that the sort handler reorders, so count and items stay in
			// step.
			return itemList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			ReportEntry e = getItem(position);

			if ( convertView == null) {
				// Recycled rows are reused as they are; only a missing row is inflated.
				view = inflater.inflate(resourceID, null);
			}
			view.setTag(e);	

			// The device name is cleared first so that a recycled row does not keep the previous
			// entry's name when no device matches. A match also copies the name and picture onto
			// the entry itself.
			Device dev = devices.get(e.getIMSI());
			((TextView)view.findViewById(R.id.txtDeviceName)).setText("");

			if ( dev != null ) {
				e.setDeviceName(dev.getName());
				e.setDevicePicture(dev.getPicture());
				((TextView)view.findViewById(R.id.txtDeviceName)).setText(dev.getName());
				
			}
			
			((TextView)view.findViewById(R.id.txtEntryName)).setText(e.getMSG());
			((TextView)view.findViewById(R.id.txtDateTime)).setText(Configuration.getDate(e.getServerTimestamp()) + " @ " + Configuration.getHistoTime(e.getServerTimestamp()));
			
			TextView txtSpeed = ((TextView)view.findViewById(R.id.txtSpeed));
			
			// Speed unit 0 means mph, any other value km/h; the GPS speed is converted from knots
			// and truncated to a whole number before formatting.
			Profile profile = DataAccess.getInstance().getMyProfile();

			if ( profile != null ) {

				if (profile.getSpeedUnit() == 0 ) {
					int gpsSpeed = (int)Configuration.convertFromKnotsToMph((float)e.getGpsSpeed());

					String formatValue = "0 Mph";
					if ( getContext() != null )
						formatValue = "0 " + getString(R.string.unit_mph);

					// The pattern is a digit placeholder followed by the unit text, so a speed of
					// 12 formats as 12 followed by that unit.
					DecimalFormat df = new DecimalFormat(formatValue);
					String speed = df.format(gpsSpeed); 

					txtSpeed.setText(speed);
				} else {
					int gpsSpeed = (int)Configuration.convertFromKnotsToKmh((float)e.getGpsSpeed());
					String formatValue = "0 Kmh";

					if ( getContext() != null )
						formatValue = "0 " + getString(R.string.unit_kmh);

					DecimalFormat df = new DecimalFormat(formatValue);
					String speed = df.format(gpsSpeed); 

					txtSpeed.setText(speed);
				}
			} else {
				// Without a profile the raw speed is shown truncated, with no conversion and no
				// unit.
				txtSpeed.setText(String.valueOf((int)e.getGpsSpeed()));
			}
				 
			
			// The entry is stored on the map area so that the one shared click listener knows
			// which row was tapped.
			view.findViewById(R.id.rlMap).setTag(e);
			view.findViewById(R.id.rlMap).setOnClickListener(mapClickListener);
			return view;
		}
		
		public ArrayList<ReportEntry> getList() {
			return itemList;
		}
	}
	
	/**
	 * Passes this screen's identifier so the map screen knows where it was opened from; nothing
	 * happens when there is no parent activity.
	 */
	private View.OnClickListener mapClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ReportEntry entry = (ReportEntry)v.getTag();
			if ( getParentActivityUbTrack() != null ) {
				getParentActivityUbTrack().goToFragmentReportMap(FragmentActivityUbTrack.FRAGMENTREPORTENTRIES,entry);
			}
		}
	};
}
