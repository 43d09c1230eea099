/*
 * Lists the ports of a UbGate device sorted by port type, and opens the port editor when one is
 * tapped. reload takes the Device, keeps the previous one on a null parameter, and goes back when
 * there is none; otherwise loadDeviceSettings attaches a new adapter over device.getPorts(). Each
 * row carries its UbGatePort as tag for the shared portClickListener, which marks that port
 * selected and asks the UbGate activity to open the update screen with the whole device.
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
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.UbGatePort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentUbGateSettings extends FragmentBase 
{
	private Device device = null;
	private ListView lstItems = null;
	
    private View.OnClickListener portClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	UbGatePort port = (UbGatePort)v.getTag();
        	
        	// The next screen receives the device, not the port; the selected flag is set on the
        	// port object inside that device's list.
        	port.setSelected(true);
        	if (getParentActivityUbGate() != null)
        		getParentActivityUbGate().goToFragmentUpdatePort(FragmentActivityUbGate.FRAGMENTUBGATESETTINGS, device);
        }
    }; 
    
	public static Fragment newInstance(Context context) {
		FragmentUbGateSettings frag = new FragmentUbGateSettings();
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
	    return R.layout.fragmentubgatesettings;
	}
	
	@Override
	protected void onInitialize() {
        View  leftCommand = v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack(false);
			}
		});	

	    View rightCommand = v.findViewById(R.id.txtRightCmd);
	    rightCommand.setVisibility(View.GONE);
		
		lstItems = (ListView)(v.findViewById(R.id.lstItems));
	}

	@Override
	public void onBack() {
	}

	@Override
	public void reload(Object param) {
		if (param != null)
			device = (Device)param;

		if (device != null) {
			Profile profile = DataAccess.getInstance().getMyProfile();
			if (profile != null) {
				if (profile.getUserID() == device.getOwnerID()) {
				}
			}
			
			loadDeviceSettings();
		}
		else
			goBack(false);
	}

	@Override
	protected void onRestoreState(final Bundle savedInstanceState) {
	}

	@Override
	protected void onInitializeListeners(final Activity parentActivity) {
	}

	@Override
	protected void onSaveState(final Bundle outState) {
	}

	@Override
	protected void onActivityCreated() {
	}

	private void loadDeviceSettings() {
		if (getContext() != null) {
			// A new adapter is built on every reload, which sorts the device's port list again;
			// without a context the list keeps its old adapter.
			AdapterUbGateSettings adapter = new AdapterUbGateSettings(getContext(), R.layout.view_listitemport, device.getPorts());
			lstItems.setAdapter(adapter);
		}
	}

	private class AdapterUbGateSettings extends ArrayAdapter<UbGatePort> {
        private LayoutInflater inflater = null;
        private ArrayList<UbGatePort> itemList = null;
        private int resourceID = -1;

        public AdapterUbGateSettings(Context context, int resourceId, ArrayList<UbGatePort> list) {
            super(context,resourceId, list);
            resourceID = resourceId;
            itemList = list;

            // Sorts the passed list in place, so the device's own port list is reordered too; the
            // sort is stable, so ports of the same type keep their earlier order.
            Collections.sort(itemList, new Comparator<UbGatePort>() {
                public int compare(UbGatePort item1, UbGatePort item2) {
                    return Integer.valueOf(item1.getPortType()).compareTo(Integer.valueOf(item2.getPortType()));
                }
            });
            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
       
        public UbGatePort getItem(int pos) {
        	UbGatePort obj = null;
        	// A position at or past the end gives null instead of throwing.
        	if (itemList != null && itemList.size() > pos)
        		obj = itemList.get(pos);
        	return obj;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final UbGatePort obj = getItem(position);

            // Rows are recycled, so everything below is set again on every bind.
            if (convertView == null)
            	view = inflater.inflate(resourceID, null);

            // The tag is what portClickListener reads to find the tapped port.
            view.setTag(obj);
            view.setOnClickListener(portClickListener);
            
            ((TextView)view.findViewById(R.id.txtPort)).setText(obj.getPortName());
            
            TextView txtNotification = ((TextView)view.findViewById(R.id.txtPortValue));
            // Hidden first because a recycled row may still show another port's value; only types
            // 1 and 2 show the On or Off notification state.
            txtNotification.setVisibility(View.GONE);
            if (obj.getPortType() == 1 || obj.getPortType() == 2) {
                txtNotification.setVisibility(View.VISIBLE);
                if (obj.isGetNotified())
                    txtNotification.setText(R.string.generic_on);
                else
                	txtNotification.setText(R.string.generic_off);
            }
            
            return view;
        }
    }
}
