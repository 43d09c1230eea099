/*
 * Lists the geofences of one device and lets the user add one. The device arrives through
 * reload(), which also decides whether the add button shows and binds the device's fences straight
 * into the list, with no background loading. Tapping a row stores that fence's ID as the device's
 * selected fence and opens the fence screen via the parent activity; the add button clears the
 * selection and opens the same screen.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.GeoFence;

import java.util.ArrayList;

public class FragmentGeoFences extends FragmentBase {
    
    private ListView lstGeoFences = null;
    private ProgressBar pbLoading = null;
    /**
     * Set only by reload(); until then it is null, and the add button does nothing.
     */
    private Device device = null;
    private View rightCommand = null;
    /**
     * Suffix text read once in onInitialize and appended to the titles of disabled fences.
     */
    private String disabled = null;
    
    public static Fragment newInstance(Context context) {
        FragmentGeoFences frag = new FragmentGeoFences();        
        return frag;
    }
    
    @Override
    protected void onFragmentHidden() {}
    
    @Override
    protected void onFragmentVisible() {   }
    
    @Override
    public int getContentView() {
        return R.layout.fragmentgeofences;
    }
    
    @Override
    protected void onInitialize() {
        View leftCommand = v.findViewById(R.id.txtLeftCmd);
        leftCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(false);
            }
        });
        
        rightCommand = v.findViewById(R.id.ivAddFence);
        rightCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGeoFence();
            }
        });
        
        lstGeoFences = (ListView)v.findViewById(R.id.lstGeoFences);
        pbLoading = (ProgressBar)v.findViewById(R.id.pbLoading);
        
        disabled = getResources().getString(R.string.generic_disabled);
    }

    @Override
    public void onBack() {    }

    @Override
    public void reload(Object param) {
        // A null parameter keeps the previous device, so reload(null) just rebinds it.
        if (param != null) this.device = (Device)param;

        if (device != null) {
            // Shown by default and hidden again below only for a PSL device that already has a
            // fence.
            rightCommand.setVisibility(View.VISIBLE);
            
            // PSL devices support only a single geofence
            if (device.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.PSL) {
                if (device.getGeoFences().size() >= 1) rightCommand.setVisibility(View.GONE);
            }
            
            loadGeoFences(device.getGeoFences());
        }
    }
    
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {}
    
    @Override
    protected void onInitializeListeners(Activity parentActivity) {
    }
    
    @Override
    protected void onSaveState(Bundle outState) {}
    
    @Override
    protected void onActivityCreated() {
    }
    
    private void loadGeoFences(ArrayList<GeoFence> fences) {
        // Both views start hidden; with no fences, or no context, nothing is shown and no empty
        // text exists.
        lstGeoFences.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);
        
        // Requires a non-null list of fences, since size() is called on it.
        if (getContext() != null && fences.size() > 0) {
            AdapterGeoFences adapter = new AdapterGeoFences(getContext(), R.layout.view_listitemgeofence, fences);
            lstGeoFences.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            lstGeoFences.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Shared by all rows; the selected ID is set on the device before navigating, so goToFence
     * receives it with that fence chosen.
     */
    private View.OnClickListener clickListenerGeoFence = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GeoFence fence = (GeoFence)v.getTag();
            device.setSelectedGeoFenceID(fence.getGeoFenceID());
            
            if (getParentActivityUbTrack() != null) getParentActivityUbTrack().goToFence(FragmentActivityUbTrack.FRAGMENTGEOFENCES, device);
        }
    };
    
    private class AdapterGeoFences extends ArrayAdapter<GeoFence> {
        private LayoutInflater inflater = null;        
        private ArrayList<GeoFence> itemList = null;
        
        public AdapterGeoFences(Context context, int resourceId, ArrayList<GeoFence> list) {
            super(context, resourceId, list);
            this.itemList = list;
            
            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public GeoFence getItem(int pos) {
            GeoFence fence = null;
            
            // Returns null for a position past the end of the list.
            if (itemList != null && itemList.size() > pos) fence = itemList.get(pos);
            
            return fence;
        }
        
        @Override
        public int getCount() {
            return itemList.size();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            GeoFence fence = getItem(position);
            // Inflates only when there is no recycled view.
            if (convertView == null) view = inflater.inflate(R.layout.view_listitemgeofence, null);
            view.setTag(fence);
            
            view.setOnClickListener(clickListenerGeoFence);
            
            TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
            txtTitle.setText(fence.getGeoFenceName());
            // E.g. a disabled fence named "Home" shows "Home" followed by a space and the disabled
            // text.
            if (!fence.isEnabled()) txtTitle.setText(txtTitle.getText() + " " + disabled);

            return view;
        }
    }
    
    /**
     * With no device yet, the add button does nothing.
     */
    private void addGeoFence() {
        if (device == null) return;
        // Clears any ID left by an earlier row tap; otherwise the fence screen would get the
        // device still pointing at that fence.
        device.resetSelectedGeoFenceID();
        if (getParentActivityUbTrack() != null) getParentActivityUbTrack().goToFence(FragmentActivityUbTrack.FRAGMENTGEOFENCES, device);    
    }
}
