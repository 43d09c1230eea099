/*
 * Shows the ports of either one device or a group of devices in a list, filtered by three tabs,
 * and lets the user toggle ports from that list. reload picks the device or group and sets the
 * title, then one of six loaders runs, chosen by mode and selectedTab. Each loader either reuses
 * ports already held or fetches fresh data on a worker thread and posts the result through
 * handler, where a result for a tab no longer selected is dropped. AdapterDevicePorts draws the
 * rows and attaches portClickListener, which flips a port value at once, sends the command
 * asynchronously and flips it back on error or timeout. updatePorts applies pushed port values to
 * the held port objects and refreshes the list.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Group;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.UbGatePort;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider.ICommandListener;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider.UbGateDeviceEventInfo;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Relies on the base class for handler, through which every background load result, every control
 * callback and every pushed port update is posted before any view or port is touched.
 */
public class FragmentConnect extends FragmentBase {
	/** Device */
	private Device device = null;
	/**
	 * Set when a group is shown; every branch checks device first, so group mode applies only
	 * while device is null.
	 */
	private Group group = null;
	/**
	 * Loading spinner, made visible only by non-enforced fetches and hidden again when the posted
	 * result arrives.
	 */
	private View pbLoading = null;
	private ListView lstItems = null;
	private TextView txtTitle = null;
	
	/**
	 * CONTROL lists ports of type 3 and 4, MONITOR ports of type 1 and 2, and ALL lists every
	 * port.
	 */
	private enum SELECTEDTAB {ALL, CONTROL, MONITOR};
	/**
	 * Read by each posted load result, which discards its list when the user has switched to
	 * another tab while the fetch was running.
	 */
	private SELECTEDTAB selectedTab = SELECTEDTAB.ALL;
	
	public static Fragment newInstance(Context context) {
		Fragment frag = new FragmentConnect();
		return frag;
	}

	@Override
	protected void onFragmentHidden() {
		
	}
	
	@Override
	protected void onFragmentVisible() {
		// Reloads only while the web socket is closed; the current tab's loader then runs with
		// enforce set, which forces a fetch without showing the spinner. With the socket open
		// nothing is reloaded here.
		if (!DataAccess.getInstance().isWebSocketOpen()) {
			if (device != null) {
				if (selectedTab == SELECTEDTAB.ALL) {
					loadDeviceConnect(true);
				} else if (selectedTab == SELECTEDTAB.CONTROL) {
					loadDeviceConnectControl(true);
				} else if (selectedTab == SELECTEDTAB.MONITOR) {
					loadDeviceConnectMonitor(true);
				}
			} else if (group != null) {
				if (selectedTab == SELECTEDTAB.ALL) {
					loadGroupConnect(true);
				} else if (selectedTab == SELECTEDTAB.CONTROL) {
					loadGroupConnectControl(true);
				} else if (selectedTab == SELECTEDTAB.MONITOR) {
					loadGroupConnectMonitor(true);
				}	
			}
			
		}
	}
	
	/**
	 * The parent activity resumed
	 */
	public void onParentResume() {		
		// Only a visible fragment re-runs the reload check on resume.
		if (isVisible()) {
			onFragmentVisible();
		}
	}
	
	@Override
	public int getContentView() {
		return R.layout.fragmentconnect;
	}

	@Override
	protected void onInitialize() {
		pbLoading = v.findViewById(R.id.pbLoading);
		lstItems = (ListView)v.findViewById(R.id.lstItems);
		txtTitle = (TextView)v.findViewById(R.id.txtTitle);
		final View tabAll = v.findViewById(R.id.tabAll);
		final View tabOwned = v.findViewById(R.id.tabOwned);
		final View tabShared = v.findViewById(R.id.tabShared);
		final TextView txtAll = (TextView)v.findViewById(R.id.txtAll);
		final TextView txtOwned = (TextView)v.findViewById(R.id.txtOwned);
		final TextView txtShared = (TextView)v.findViewById(R.id.txtShared);

		// Each tab click highlights its own tab, resets the other two, and runs that tab's loader
		// without enforce, so held ports are reused and a fetch happens only when the ports are
		// missing or empty.
		tabAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedTab = SELECTEDTAB.ALL;
				txtAll.setTextColor(getResources().getColor(R.drawable.font_white_color));
				txtOwned.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
				txtShared.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
				tabAll.setBackgroundResource(R.drawable.buttonhollowblueselected);
				tabOwned.setBackgroundResource(R.drawable.selector_button_tabblue);
				tabShared.setBackgroundResource(R.drawable.selector_button_tabblue);
				if (device != null) {
					loadDeviceConnect(false);
				} else if (group != null) {
					loadGroupConnect(false);
				}
			}
		});

		tabOwned.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedTab = SELECTEDTAB.CONTROL;
				txtAll.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
				txtOwned.setTextColor(getResources().getColor(R.drawable.font_white_color));
				txtShared.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
				tabAll.setBackgroundResource(R.drawable.selector_button_tabblue);
				tabOwned.setBackgroundResource(R.drawable.buttonhollowblueselected);
				tabShared.setBackgroundResource(R.drawable.selector_button_tabblue);
				if (device != null) {
					loadDeviceConnectControl(false);
				} else if (group != null) {
					loadGroupConnectControl(false);
				}
			}
		});

		tabShared.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedTab = SELECTEDTAB.MONITOR;
				txtAll.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
				txtOwned.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
				txtShared.setTextColor(getResources().getColor(R.drawable.font_white_color));
				tabAll.setBackgroundResource(R.drawable.selector_button_tabblue);
				tabOwned.setBackgroundResource(R.drawable.selector_button_tabblue);
				tabShared.setBackgroundResource(R.drawable.buttonhollowblueselected);
				if (device != null) {
					loadDeviceConnectMonitor(false);
				} else if (group != null) {
					loadGroupConnectMonitor(false);
				}
			}
		});
		// The left command leaves the fragment through goBack(false).
		View leftCommand = v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack(false);
			}
		});
		
		View rightCommand = v.findViewById(R.id.txtRightCmd);
		// The right command has no role on this screen and is hidden.
		rightCommand.setVisibility(View.GONE);
		
		// The initial device is preferred over the initial group; when both are null, reload
		// receives null and does nothing.
		if (getParentActivityUbGate() != null) {
			Device dev = getParentActivityUbGate().getInitialDevice();
			if (dev != null) {
				reload(dev);
			} else {
				Group group = getParentActivityUbGate().getInitialGroup();
				reload(group);
			}
		}

	}

	@Override
	public void onBack() {
		
	}

	@Override
	public void reload(Object param) {
		// A null param leaves the fragment's state and views unchanged.
		if (param != null) {
			View tabAll = v.findViewById(R.id.tabAll);
			View tabOwned = v.findViewById(R.id.tabOwned);
			View tabShared = v.findViewById(R.id.tabShared);
			TextView txtAll = (TextView)v.findViewById(R.id.txtAll);
			TextView txtOwned = (TextView)v.findViewById(R.id.txtOwned);
			TextView txtShared = (TextView)v.findViewById(R.id.txtShared);

			// The tab and its visuals are reset to ALL, and the ALL loader runs below.
			selectedTab = SELECTEDTAB.ALL;
			txtAll.setTextColor(getResources().getColor(R.drawable.font_white_color));
			txtOwned.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
			txtShared.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
			tabAll.setBackgroundResource(R.drawable.buttonhollowblueselected);
			tabOwned.setBackgroundResource(R.drawable.selector_button_tabblue);
			tabShared.setBackgroundResource(R.drawable.selector_button_tabblue);
			
			// A Device leaves group as it was, but device wins because it is checked first
			// everywhere; a Group clears device so that the group branch is reached.
			if ((param != null) && (param instanceof Device)) {
				device = (Device)param;
			} else if ((param != null) && (param instanceof Group)) {
				device = null;
				group = (Group)param;
			}

			// Without a profile, or when neither a device nor a group is held, the fragment goes
			// back instead of loading.
			Profile profile = DataAccess.getInstance().getMyProfile();
			if ((profile != null) && (device != null)) {
				txtTitle.setText(device.getName());
				loadDeviceConnect(false);
			} else if ((profile != null) && (group != null)) {
				txtTitle.setText(group.getName());
				loadGroupConnect(false);
			} else {
				goBack(false);
			}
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
	 * Loads ALL ports data for all group devices
	 * @param enforce
	 */
	private void loadGroupConnect(boolean enforce) {
		// Hidden first so a spinner left by an earlier call does not stay up when this call is
		// served from memory.
		pbLoading.setVisibility(View.GONE);
		
		// Only the first device's ports decide whether a fetch is needed, so a group whose first
		// device has ports is drawn from memory. An empty device list skips the fetch and shows an
		// empty list.
		if ((group.getDevices().size() > 0) && 
				(enforce || (group.getDevices().get(0).getPorts() == null) || (group.getDevices().get(0).getPorts().size() == 0))) {
			// enforce marks a silent refresh, so the spinner appears only for fetches triggered by
			// the user or by reload.
			if (enforce == false) {
				pbLoading.setVisibility(View.VISIBLE);
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {					
					// The device list is replaced on the worker thread, and only when the call
					// succeeded with an ArrayList; otherwise the old devices stay.
					final UbWallResult res = DataAccess.getInstance().getUbGateGroupDevices(group.getId());
					if ((res.getCode() == UBWALLCODE.SUCCESS) && (res.getData() != null) && (res.getData() instanceof ArrayList<?>)) {
						group.setDevices((ArrayList<Device>)res.getData());
					}
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							pbLoading.setVisibility(View.GONE);
							// The spinner is hidden even for a stale result, but the list is only
							// replaced while ALL is still selected; the group's devices were
							// already updated either way.
							if (selectedTab != SELECTEDTAB.ALL) {
								return;
							}
							if (res.getCode() == UBWALLCODE.SUCCESS) {
								ArrayList<UbGatePort> ports = new ArrayList<UbGatePort>();
								for (Device dev : group.getDevices()) {
									for (UbGatePort port : dev.getPorts()) {
										ports.add(port);
									}
								}

								// Sorts by descending port type, so control ports come before
								// status ports; for example types 1, 3, 2, 4 end up as 4, 3, 2, 1.
								// This order lets the adapter put its controls header on row 0 and
								// its status header on the first type 1 or 2 row.
								Collections.sort(ports, new Comparator<UbGatePort>() {
									@Override
									public int compare(UbGatePort item1, UbGatePort item2) {										
										return Integer.valueOf(item2.getPortType()).compareTo(item1.getPortType());
									}
								});
								
								// A fragment detached during the fetch has no context, and the
								// list is then left untouched.
								if (getContext() != null) {
									AdapterDevicePorts adapter = new AdapterDevicePorts(getContext(), R.layout.view_listitemportconnect, ports);
									lstItems.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								}
							} else {
								displayErrorMessage(res);
							}
						}
					});
				}
			}).start();

		} else {
			// In-memory path: the same flatten, sort and bind as the posted result, done at once
			// on the calling thread.
			ArrayList<UbGatePort> ports = new ArrayList<UbGatePort>();
			for (Device dev : group.getDevices()) {
				for (UbGatePort port : dev.getPorts()) {
					ports.add(port);
				}
			}
			Collections.sort(ports, new Comparator<UbGatePort>() {
				@Override
				public int compare(UbGatePort item1, UbGatePort item2) {										
					return Integer.valueOf(item2.getPortType()).compareTo(item1.getPortType());
				}
			});
			
			if (getContext() != null) {
				AdapterDevicePorts adapter = new AdapterDevicePorts(getContext(), R.layout.view_listitemportconnect, ports);
				lstItems.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Loads CONTROL ports data for all group devices
	 * @param enforce
	 */
	private void loadGroupConnectControl(boolean enforce) {
		pbLoading.setVisibility(View.GONE);
		
		// Same fetch rule as loadGroupConnect: only the first device's ports decide between memory
		// and network.
		if ((group.getDevices().size() > 0) && 
				(enforce || (group.getDevices().get(0).getPorts() == null) || (group.getDevices().get(0).getPorts().size() == 0))) {
			if (enforce == false) {
				pbLoading.setVisibility(View.VISIBLE);
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {					
					final UbWallResult res = DataAccess.getInstance().getUbGateGroupDevices(group.getId());
					if ((res.getCode() == UBWALLCODE.SUCCESS) && (res.getData() != null) && (res.getData() instanceof ArrayList<?>)) {
						group.setDevices((ArrayList<Device>)res.getData());
					}
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							pbLoading.setVisibility(View.GONE);
							// Drops the list when CONTROL is no longer selected, while the group
							// keeps the fetched devices.
							if (selectedTab != SELECTEDTAB.CONTROL) {
								return;
							}
							if (res.getCode() == UBWALLCODE.SUCCESS) {
								ArrayList<UbGatePort> ports = new ArrayList<UbGatePort>();
								for (Device dev : group.getDevices()) {
									for (UbGatePort port : dev.getPorts()) {
										// Keeps only ports of type 3 and 4; after the descending
										// sort, type 4 rows precede type 3 rows.
										if ((port.getPortType() == 3) || (port.getPortType() == 4)) {
											ports.add(port);
										} 
									}
								}
								Collections.sort(ports, new Comparator<UbGatePort>() {
									@Override
									public int compare(UbGatePort item1, UbGatePort item2) {										
										return Integer.valueOf(item2.getPortType()).compareTo(item1.getPortType());
									}
								});
								
								if (getContext() != null) {
									AdapterDevicePorts adapter = new AdapterDevicePorts(getContext(), R.layout.view_listitemportconnect, ports);
									lstItems.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								}
							} else {
								displayErrorMessage(res);
							}
						}
					});
				}
			}).start();

		} else {
			ArrayList<UbGatePort> ports = new ArrayList<UbGatePort>();
			for (Device dev : group.getDevices()) {
				for (UbGatePort port : dev.getPorts()) {
					if ((port.getPortType() == 3) || (port.getPortType() == 4)) {
						ports.add(port);
					}
				}
			}
			Collections.sort(ports, new Comparator<UbGatePort>() {
				@Override
				public int compare(UbGatePort item1, UbGatePort item2) {										
					return Integer.valueOf(item2.getPortType()).compareTo(item1.getPortType());
				}
			});
			
			if (getContext() != null) {
				AdapterDevicePorts adapter = new AdapterDevicePorts(getContext(), R.layout.view_listitemportconnect, ports);
				lstItems.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}

	}
	
	/**
	 * Loads STATUS ports data for all group devices
	 * @param enforce
	 */
	private void loadGroupConnectMonitor(boolean enforce) {
		pbLoading.setVisibility(View.GONE);
		
		// Same fetch rule as loadGroupConnect: only the first device's ports decide between memory
		// and network.
		if ((group.getDevices().size() > 0) && 
				(enforce || (group.getDevices().get(0).getPorts() == null) || (group.getDevices().get(0).getPorts().size() == 0))) {
			if (enforce == false) {
				pbLoading.setVisibility(View.VISIBLE);
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {					
					final UbWallResult res = DataAccess.getInstance().getUbGateGroupDevices(group.getId());
					if ((res.getCode() == UBWALLCODE.SUCCESS) && (res.getData() != null) && (res.getData() instanceof ArrayList<?>)) {
						group.setDevices((ArrayList<Device>)res.getData());
					}
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							pbLoading.setVisibility(View.GONE);
							// Drops the list when MONITOR is no longer selected, while the group
							// keeps the fetched devices.
							if (selectedTab != SELECTEDTAB.MONITOR) {
								return;
							}
							if (res.getCode() == UBWALLCODE.SUCCESS) {
								ArrayList<UbGatePort> ports = new ArrayList<UbGatePort>();
								for (Device dev : group.getDevices()) {
									for (UbGatePort port : dev.getPorts()) {
										// Keeps only ports of type 1 and 2; after the sort, type 2
										// rows precede type 1 rows.
										if ((port.getPortType() == 1) || (port.getPortType() == 2)) {
											ports.add(port);
										}
									}
								}
								Collections.sort(ports, new Comparator<UbGatePort>() {
									@Override
									public int compare(UbGatePort item1, UbGatePort item2) {										
										return Integer.valueOf(item2.getPortType()).compareTo(item1.getPortType());
									}
								});
								
								if (getContext() != null) {
									AdapterDevicePorts adapter = new AdapterDevicePorts(getContext(), R.layout.view_listitemportconnect, ports);
									lstItems.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								}
							} else {
								displayErrorMessage(res);
							}
						}
					});
				}
			}).start();

		} else {
			ArrayList<UbGatePort> ports = new ArrayList<UbGatePort>();
			for (Device dev : group.getDevices()) {
				for (UbGatePort port : dev.getPorts()) {
					if ((port.getPortType() == 1) || (port.getPortType() == 2)) {
						ports.add(port);
					}
				}
			}
			Collections.sort(ports, new Comparator<UbGatePort>() {
				@Override
				public int compare(UbGatePort item1, UbGatePort item2) {										
					return Integer.valueOf(item2.getPortType()).compareTo(item1.getPortType());
				}
			});
			
			if (getContext() != null) {
				AdapterDevicePorts adapter = new AdapterDevicePorts(getContext(), R.layout.view_listitemportconnect, ports);
				lstItems.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Loads ALL ports data for one device
	 * @param enforce
	 */
	private void loadDeviceConnect(boolean enforce) {
		// A single device is fetched when its ports are null or empty, or when enforce forces a
		// refresh; unlike the group loaders, the ports are not sorted and keep the order the
		// device holds them in.
		if ((device.getPorts() == null) || (device.getPorts().size() == 0) || enforce) {
			if (enforce == false) {
				pbLoading.setVisibility(View.VISIBLE);
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The device class is passed as its enum ordinal together with the device id.
					final UbWallResult result = DataAccess.getInstance().getSingleUbWallDeviceForUser(device.getId(), device.getDeviceClass().ordinal());				
					handler.post(new Runnable() {
						@Override
						public void run() {
							pbLoading.setVisibility(View.GONE);
							if (result.getCode() == UBWALLCODE.SUCCESS) {
								// The fetched device replaces the held one even when the tab has
								// changed meanwhile; only its picture is carried over from the old
								// object.
								Device singleDevice = (Device)result.getData();
								singleDevice.setPicture(device.getPicture());
								device = singleDevice;
								// The list is bound only while ALL is still selected and the
								// fragment has a context.
								if ((getContext() != null) && (selectedTab == SELECTEDTAB.ALL)) {
									AdapterDevicePorts adapter = new AdapterDevicePorts(getContext(), R.layout.view_listitemportconnect, device.getPorts());
									lstItems.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								}
							} else {
								// A failed fetch keeps the old device and only shows the error.
								displayErrorMessage(result);
							}
						}
					});
				}
			}).start();

		} else {
			if (getContext() != null) {
				// Served from memory, in the order the device holds its ports.
				AdapterDevicePorts adapter = new AdapterDevicePorts(getContext(), R.layout.view_listitemportconnect, device.getPorts());
				lstItems.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Loads CONTROL ports data for one device
	 * @param enforce
	 */
	private void loadDeviceConnectControl(boolean enforce) {
		// Same fetch rule as loadDeviceConnect: missing or empty ports, or enforce.
		if ((device.getPorts() == null) || (device.getPorts().size() == 0) || enforce) {
			if (enforce == false) {
				pbLoading.setVisibility(View.VISIBLE);
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					final UbWallResult result = DataAccess.getInstance().getSingleUbWallDeviceForUser(device.getId(), device.getDeviceClass().ordinal());				
					handler.post(new Runnable() {
						@Override
						public void run() {
							pbLoading.setVisibility(View.GONE);
							if (result.getCode() == UBWALLCODE.SUCCESS) {
								Device singleDevice = (Device)result.getData();
								singleDevice.setPicture(device.getPicture());
								// The fresh device is kept even when the tab changed; the filtered
								// list below is then built but not bound.
								device = singleDevice;
								ArrayList<UbGatePort> ports = new ArrayList<UbGatePort>();
								for (UbGatePort port : device.getPorts()) {
									// Keeps only ports of type 3 and 4.
									if ((port.getPortType() == 3) || (port.getPortType() == 4)) {
										ports.add(port);
									}
								}
								if ((getContext() != null) && (selectedTab == SELECTEDTAB.CONTROL)) {
									AdapterDevicePorts adapter = new AdapterDevicePorts(getContext(), R.layout.view_listitemportconnect, ports);
									lstItems.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								}
								
							} else {
								displayErrorMessage(result);
							}
						}
					});
				}
			}).start();

		} else {
			ArrayList<UbGatePort> ports = new ArrayList<UbGatePort>();
			for (UbGatePort port : device.getPorts()) {
				if ((port.getPortType() == 3) || (port.getPortType() == 4)) {
					ports.add(port);
				}
			}
			if (getContext() != null) {
				AdapterDevicePorts adapter = new AdapterDevicePorts(getContext(), R.layout.view_listitemportconnect, ports);
				lstItems.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Loads STATUS ports data for one device
	 * @param enforce
	 */
	private void loadDeviceConnectMonitor(boolean enforce) {
		// Same fetch rule as loadDeviceConnect: missing or empty ports, or enforce.
		if ((device.getPorts() == null) || (device.getPorts().size() == 0) || enforce) {
			if (enforce == false) {
				pbLoading.setVisibility(View.VISIBLE);
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					final UbWallResult result = DataAccess.getInstance().getSingleUbWallDeviceForUser(device.getId(), device.getDeviceClass().ordinal());				
					handler.post(new Runnable() {
						@Override
						public void run() {
							pbLoading.setVisibility(View.GONE);
							if (result.getCode() == UBWALLCODE.SUCCESS) {
								Device singleDevice = (Device)result.getData();
								singleDevice.setPicture(device.getPicture());
								// The fresh device is kept even when the tab changed; the filtered
								// list below is then built but not bound.
								device = singleDevice;
								ArrayList<UbGatePort> ports = new ArrayList<UbGatePort>();
								for (UbGatePort port : device.getPorts()) {
									// Keeps only ports of type 1 and 2.
									if ((port.getPortType() == 1) || (port.getPortType() == 2)) {
										ports.add(port);
									}
								}
								if ((getContext() != null) && (selectedTab == SELECTEDTAB.MONITOR)) {
									AdapterDevicePorts adapter = new AdapterDevicePorts(getContext(), R.layout.view_listitemportconnect, ports);
									lstItems.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								}
								
							} else {
								displayErrorMessage(result);
							}
						}
					});
				}
			}).start();

		} else {
			ArrayList<UbGatePort> ports = new ArrayList<UbGatePort>();
			for (UbGatePort port : device.getPorts()) {
				if ((port.getPortType() == 1) || (port.getPortType() == 2)) {
					ports.add(port);
				}
			}
			if (getContext() != null) {
				AdapterDevicePorts adapter = new AdapterDevicePorts(getContext(), R.layout.view_listitemportconnect, ports);
				lstItems.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Draws one row per port with its header, icon, name and, for type 2, its last trigger time. A
	 * new adapter is built on each load, so deviceStatusIndex starts again at -1 for every list.
	 */
	private class AdapterDevicePorts extends ArrayAdapter<UbGatePort> {
		private LayoutInflater inflater = null;
		private ArrayList<UbGatePort> itemList = null;
		private int resourceID = -1;
		/**
		 * Position of the row that carries the status header; -1 until the first type 1 or 2 row
		 * is drawn.
		 */
		private int deviceStatusIndex = -1;
		
		public AdapterDevicePorts(Context context, int resourceId, ArrayList<UbGatePort> objects) {
			super(context, resourceId, objects);
			resourceID = resourceId;
			itemList = objects;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Returns null for a position past the end of the list instead of throwing.
		 */
		@Override
		public UbGatePort getItem(int pos) {
			UbGatePort obj = null;
			if ((itemList != null) && (itemList.size() > pos)) {
				obj = itemList.get(pos);
			}
			return obj;
		}
		
		@Override
		public int getCount() {
			return itemList.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			UbGatePort obj = getItem(position);
			// Recycled rows are reused, so every view set below is reset on each call rather than
			// assumed to be in its default state.
			if (convertView == null) {
				view = inflater.inflate(resourceID, null);
			}
			
			View rlItem = view.findViewById(R.id.rlItem);
			// The tag carries the port to portClickListener, which reads it back with getTag.
			rlItem.setTag(obj);
			rlItem.setOnClickListener(portClickListener);
			rlItem.setBackgroundResource(R.drawable.selector_whitelightgrey);
			
			TextView txtLastTrigger = (TextView)view.findViewById(R.id.txtLastTrigger);
			txtLastTrigger.setVisibility(View.GONE);
			
			// Hidden first because a recycled row may still show the header from its earlier
			// position.
			TextView txtHeader = (TextView)view.findViewById(R.id.txtHeader);
			txtHeader.setVisibility(View.GONE);
			// Row 0 always gets the controls header; if row 0 is a type 1 or 2 port, the status
			// block below replaces that text.
			if (position == 0) {
				txtHeader.setText(R.string.ubgate_devicecontrols);
				txtHeader.setVisibility(View.VISIBLE);
				
			}

			ImageView ivControl = (ImageView)view.findViewById(R.id.ivControl);
			ivControl.setImageResource(R.drawable.switchoff);

			// Status rows lose the click listener and the pressed background, so only rows of
			// other types can be toggled. The status header goes on the first such row drawn and
			// stays there on redraws; for types 4, 3, 1 the controls header is on row 0 and the
			// status header on row 2.
			if ((obj.getPortType() == 1) || (obj.getPortType() == 2)) {
				rlItem.setOnClickListener(null);
				rlItem.setClickable(false);
				rlItem.setBackgroundResource(R.drawable.color_white);
				if ((deviceStatusIndex == -1) || (deviceStatusIndex == position)) {
					deviceStatusIndex = position;

					txtHeader.setVisibility(View.VISIBLE);
					txtHeader.setText(R.string.ubgate_devicestatus);
				}
			}
			
			// Type 3 shows an on or off switch, where any value other than "0" counts as on; type
			// 4 always shows the play icon whatever its value.
			if (obj.getPortType() == 3) {
				if (obj.getPortValue().compareTo("0") == 0) {
					ivControl.setImageResource(R.drawable.switchoff);
				} else {
					ivControl.setImageResource(R.drawable.switchon);
				}
			} else if (obj.getPortType() == 4) {
				ivControl.setImageResource(R.drawable.sceneplay);
			} else if (obj.getPortType() == 1) {
				if (obj.getPortValue().compareTo("0") == 0) {
					ivControl.setImageResource(R.drawable.inputswitchoff);
				} else {
					ivControl.setImageResource(R.drawable.inputswitchon);
				}

			} else if (obj.getPortType() == 2) {
				// Type 2 rows show the last trigger time formatted from the port's timestamp,
				// which updatePorts stores in seconds.
				txtLastTrigger.setText(getResources().getString(R.string.ubgate_lasttrigger) + " " + Configuration.getTriggerDateTime(obj.getPortTimeStamp()));
				txtLastTrigger.setVisibility(View.VISIBLE);

				if (obj.getPortValue().compareTo("0") == 0) {
					ivControl.setImageResource(R.drawable.alarambelloff);
				} else {
					ivControl.setImageResource(R.drawable.alarambellon);
				}
			}
			
			TextView txtPort = (TextView)view.findViewById(R.id.txtPort);
			txtPort.setText(obj.getPortName());

			return view;
		}
		
	}

	/**
	 * Toggles the tapped port at once, then sends the new value; the row shows the new state
	 * before the device confirms it.
	 */
	private View.OnClickListener portClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final UbGatePort port = (UbGatePort)v.getTag();
		
			// Only values "0" and "1" are toggled: "0" becomes "1" and "1" becomes "0"; any other
			// value makes the tap do nothing.
			if ((port.getPortValue().compareTo("0") == 0) || (port.getPortValue().compareTo("1") == 0)) {
				String newVal = "0";
				if (port.getPortValue().compareTo("0") == 0) {
					newVal = "1";
				}
				port.setPortValue(newVal);
				// The command is sent only while the list has an adapter; without one the port
				// keeps its flipped value and nothing is sent.
				if (lstItems.getAdapter() != null) {
					((AdapterDevicePorts)lstItems.getAdapter()).notifyDataSetChanged();
					
					// The dialog stays up until one of the three callbacks dismisses it.
					final ProgressDialog pDialog = showProgressDialog();

					// Each callback swallows any exception, so a failure while handling the
					// outcome never reaches the caller of the listener.
					DataAccess.getInstance().controlUbGatePortAsync(port.getDeviceIMSI(), port.getDeviceID(), port.getIndex(),
							newVal, new ICommandListener() {
								@Override
								public void onDone() {
									try {
										onControlSuccess(pDialog);
									} catch (Exception ex) {}
								}

								@Override
								public void onWebError(UbWallResult res) {
									try {
										onControlWebError(port, pDialog, res);
									} catch (Exception ex) {}
								}
								
								@Override
								public void onTimedOut() {
									try {
										onControlTimedOut(port, pDialog);
									} catch (Exception ex) {}
								}
							});

				}
			} 
		}
	};

	/**
	 * On control command success
	 * @param pDialog
	 */
	private void onControlSuccess(final ProgressDialog pDialog) {
		// The dismiss is posted through handler because the command listener may call back from
		// another thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (pDialog != null) {
					pDialog.dismiss();
				}
			}
		});
		
	}

	/**
	 * On control command failed
	 * @param port
	 * @param pDialog
	 * @param res
	 */
	private void onControlWebError(final UbGatePort port, final ProgressDialog pDialog, final UbWallResult res) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Reverts the optimistic toggle by flipping the current value again; for example a
				// port set to "1" by the tap goes back to "0". Any value other than "1" becomes
				// "1".
				if (port.getPortValue().compareTo("1") == 0) {
					port.setPortValue("0");
				} else {
					port.setPortValue("1");
				}
				((AdapterDevicePorts)lstItems.getAdapter()).notifyDataSetChanged();

				
				if (pDialog != null) {
					pDialog.dismiss();
				}
				// The error is shown after the list is redrawn and the dialog is dismissed.
				displayErrorMessage(res);
			}
		});
	}
	
	/**
	 * On control command time out
	 * @param port
	 * @param pDialog
	 */
	private void onControlTimedOut(final UbGatePort port, final ProgressDialog pDialog) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Reverts the optimistic toggle the same way as onControlWebError, but shows no
				// error message.
				if (port.getPortValue().compareTo("1") == 0) {
					port.setPortValue("0");
				} else {
					port.setPortValue("1");
				}
				((AdapterDevicePorts)lstItems.getAdapter()).notifyDataSetChanged();

				
				if (pDialog != null) {
					pDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Applies the port values of a device event to the displayed ports
	 * @param info
	 */
	public void updatePorts(final UbGateDeviceEventInfo info) {
		// Posted through handler, so the port objects and the adapter are changed on the same
		// thread as the clicks and loads; any exception during the update is swallowed and the
		// update is dropped.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (device != null) {
						// In device mode every matching port index is applied when the event's
						// imsi equals the device's IMSI.
						for (UbGatePort port : device.getPorts()) {
							// In device mode the IMSI check is repeated for each port, and ports
							// whose index is not in the event keep their values.
							if ((device.getImsi().compareTo(info.imsi) == 0) && info.ports.containsKey(port.getIndex())) {
								port.setPortValue(info.ports.get(port.getIndex()).getPortValue());
								// Type 2 ports get a fresh timestamp only when the event sets them
								// to "1"; the time is stored in seconds, e.g. 1700000000123 ms
								// becomes 1700000000.
								if ((port.getPortType() == 2) && (info.ports.get(port.getIndex()).getPortValue().compareTo("1")==0)) {
									port.setPortTimeStamp((new Date().getTime()) / 1000);
								}
							}
						}
						if (lstItems.getAdapter() != null) {
							((AdapterDevicePorts)lstItems.getAdapter()).notifyDataSetChanged();
						}
					} else if (group != null) {
						// In group mode the devices are searched for the first whose IMSI equals
						// the event's imsi.
						for (Device device : group.getDevices()) {
							if (device.getImsi().compareTo(info.imsi) == 0) {
								for (UbGatePort port : device.getPorts()) {
									if (info.ports.containsKey(port.getIndex())) {
										port.setPortValue(info.ports.get(port.getIndex()).getPortValue());
										// Unlike device mode, any value in the event refreshes the
										// type 2 timestamp, not only "1".
										if (port.getPortType() == 2) {
											port.setPortTimeStamp((new Date().getTime()) / 1000);
										}
									}
								}
								if (lstItems.getAdapter() != null) {
									((AdapterDevicePorts)lstItems.getAdapter()).notifyDataSetChanged();
								}
								// Stops after the first matching device, so a second device with
								// the same IMSI is not updated and an event for an unknown IMSI
								// changes nothing.
								return;
							}
						}
						
					}
				} catch (Exception ex) {
				}
			}
		});
		
	}
}
