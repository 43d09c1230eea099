/*
 * Shows the firmware updates available for the user's devices as a tappable list. load() fetches
 * the updates on a background thread, stores each update's local file path and fills in a
 * device-type icon for devices without a picture, then posts to the UI thread through handler to
 * swap the progress bar for the list, an empty-state text or an error. Tapping a row either hands
 * an update that is ready to install to the parent activity's device discovery, or downloads its
 * file in the background and then refreshes the list. Rows show thumbnails from memory when cached
 * and otherwise fetch them asynchronously.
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
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivityFirmwareUpdates;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.DeviceType;
import com.zenretor.android.ubwall.data.FirmwareUpdate;
import com.zenretor.android.ubwall.lib.Size;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentFirmwareUpdateList extends FragmentBase {
    
    private View txtLeftCommand = null;
    private View pbLoading = null;
    private ListView lstItems = null;
    private View txtNoUpdates = null;
    
    public static Fragment newInstance(Context context) {
        FragmentFirmwareUpdateList frag = new FragmentFirmwareUpdateList();        
        return frag;
    }
    
    @Override
    protected void onFragmentHidden() {}
    
    @Override
    protected void onFragmentVisible() {    }
    
    @Override
    public int getContentView() {
        return R.layout.fragmentfirmwareupdatelist;
    }
    
    @Override
    protected void onInitialize() {
        // Hidden at first; load() makes it visible again for the duration of each fetch.
        pbLoading = v.findViewById(R.id.pbLoading); pbLoading.setVisibility(View.GONE);
        txtLeftCommand = v.findViewById(R.id.txtLeftCmd);
        lstItems = (ListView)v.findViewById(R.id.lstItems);
        txtNoUpdates = v.findViewById(R.id.txtNoUpdates);
        
        txtLeftCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(false);
            }
        });
        
        // Fetches on first setup; reload() repeats the same load, ignoring its parameter.
        load();
    }

    @Override
    public void onBack() {    }

    @Override
    public void reload(Object param) {
        load();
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
    
    /**
     * List and empty text are hidden before fetching so a reload never shows stale rows beside the
     * spinner; only the posted UI runnable hides the spinner again.
     */
    private void load() {
        txtNoUpdates.setVisibility(View.GONE);
        lstItems.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; result is final so the posted runnable can read the same
                // object, including the paths and pictures set below.
                final UbWallResult result = DataAccess.getInstance().getAvailableFirmwareUpdates();
                
                // File paths are filled in when the update list loads as an ArrayList. Fallback
                // icons also need the device-type list. If device types fail, the updates are
                // still shown, but without the icons.
                if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS && result.getData() != null && result.getData() instanceof ArrayList) {
                    ArrayList<FirmwareUpdate> list = (ArrayList<FirmwareUpdate>)result.getData();
                    
                    for (FirmwareUpdate update : list) {
                        // Each update gets the path that checkFirmwareUpdateFile returns before
                        // the list is shown, since the adapter reads these same objects.
                        String file = DataAccess.getInstance().checkFirmwareUpdateFile(update);
                        update.setUpdateFilePath(file);
                    }
                    
                    UbWallResult res = DataAccess.getInstance().getDeviceTypes();
                    if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS && res.getData() != null && res.getData() instanceof ArrayList) {
                        ArrayList<DeviceType> deviceTypes = (ArrayList<DeviceType>)res.getData();
                        // Device types are keyed by ID for lookup; with duplicate IDs the first
                        // one in the list is kept, e.g. two types with ID 3 leave the earlier one
                        // mapped.
                        HashMap<Integer,DeviceType> mapDeviceTypes = new HashMap<Integer,DeviceType>();
                        
                        for (DeviceType dType : deviceTypes) {
                            if (!mapDeviceTypes.containsKey(dType.getID())) mapDeviceTypes.put(dType.getID(), dType);
                        }
                        
                        for (FirmwareUpdate update : list) {
                            // Fall back to the device type icon when the device has no picture
                            if (update.getDevice().getPicture() == null) {
                                int deviceType = update.getDevice().getDeviceType();
                                // A device whose type has no entry keeps a null picture, and
                                // getView then leaves its image empty.
                                if (mapDeviceTypes.containsKey(deviceType)) {
                                    update.getDevice().setPicture(mapDeviceTypes.get(deviceType).getIcon());
                                }         
                            }
                        }
                    }
                    
                }
                
                // View changes must happen on the main thread, so they go through handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pbLoading.setVisibility(View.GONE);
                        
                        if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                            if (result.getData() != null && result.getData() instanceof ArrayList) {
                                ArrayList<FirmwareUpdate> list = (ArrayList<FirmwareUpdate>)result.getData();
                                // The adapter wraps the same list that was filled in on the
                                // background thread.
                                AdapterFirmwareUpdates adapter = new AdapterFirmwareUpdates(parentActivity, R.layout.view_listitemfirmwareupdate, list);
                                lstItems.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                lstItems.setVisibility(View.VISIBLE);
                                
                                // The list view stays visible even when empty; the empty-state
                                // text is shown on top of it.
                                if (list.size() == 0) txtNoUpdates.setVisibility(View.VISIBLE);
                            }
                        }
                        else displayErrorMessage(result);
                    }
                });
            }
        }).start();
    }
    
    private void downloadFirmwareUpdateFile(final FirmwareUpdate file) {
        // A progress dialog covers the screen while the file downloads.
        final ProgressDialog pDialog = showProgressDialog(R.string.firmwareupdates_downloadingfile);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null path is taken as failure: the dialog still closes, but the update and
                // list are left unchanged.
                final String filePath = DataAccess.getInstance().downloadFirmwareUpdateFile(file);
                
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null) pDialog.dismiss();
                        
                        if (filePath != null) {
                            // The path is stored on the same object the adapter holds, so
                            // notifying the adapter is enough to redraw that row.
                            file.setUpdateFilePath(filePath);
                            if (lstItems.getAdapter() != null) {
                                AdapterFirmwareUpdates adapter = (AdapterFirmwareUpdates)lstItems.getAdapter();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
                
            }
        }).start();
    }
    
    
    /**
     * Binds FirmwareUpdate objects to list rows; its list is the one passed in, not a copy made
     * here.
     */
    private class AdapterFirmwareUpdates extends ArrayAdapter<FirmwareUpdate> {
        private LayoutInflater inflater = null;        
        private ArrayList<FirmwareUpdate> itemList = null;
        private int resourceID = -1;
        /**
         * Target thumbnail size of 60 by 60 dp in pixels, e.g. 120 by 120 at a density of 2.0;
         * stays null if the fragment has no activity when the adapter is built.
         */
        private Size imageSize = null;
        
        public AdapterFirmwareUpdates(Context context, int resourceId, ArrayList<FirmwareUpdate> list) {
            super(context, resourceId, list);
            this.resourceID = resourceId;
            this.itemList = list;
            
            if (getActivity() != null) {
                int imageWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                int imageHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                imageSize = new Size(imageWidth, imageHeight);
            }
            
            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public FirmwareUpdate getItem(int pos) {
            FirmwareUpdate entry = null;
            
            // Returns null for a position past the end instead of throwing.
            if (itemList != null && itemList.size() > pos) entry = itemList.get(pos);
            
            return entry;
        }
        
        @Override
        public int getCount() {
            return itemList.size();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            FirmwareUpdate e = getItem(position);
            // Rows are inflated only when there is no recycled view to reuse.
            if (convertView == null) view = inflater.inflate(R.layout.view_listitemfirmwareupdate, null, false);
            // The tag carries the update to the shared click listener.
            view.setTag(e);
            
            view.setBackgroundResource(R.drawable.selector_whitetransparent);
            view.setOnClickListener(clickListenerFirmwareUpdate);
                        
            TextView txtProductName = (TextView)view.findViewById(R.id.txtProductName);
            TextView txtFirmwareName = (TextView)view.findViewById(R.id.txtFirmwareName);
            TextView txtStatus = (TextView)view.findViewById(R.id.txtStatus);
            ImageView ivImage = (ImageView)view.findViewById(R.id.ivDevice);
            
            txtProductName.setText(e.getDevice().getName());
            txtFirmwareName.setText(e.getName());
            
            // Status text and colour come from isReadyForInstall, which also decides what a tap
            // does.
            if (e.isReadyForInstall()) {
                txtStatus.setText(R.string.firmwareupdates_readyforinstall);
                txtStatus.setTextColor(getResources().getColor(R.drawable.font_blue_color));
            }
            else {
                txtStatus.setText(R.string.firmwareupdates_readyfordownload);
                txtStatus.setTextColor(getResources().getColor(R.drawable.font_lightblack_color));
            }
            
            
            // Clears any bitmap left in a recycled row before the new one is set or fetched.
            ivImage.setImageBitmap(null);
            if (e.getDevice().getPicture() != null) {
                Bitmap b = DataAccess.getInstance().getImageFromMemory(e.getDevice().getPicture(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL);
                ivImage.setImageBitmap(b);
                
                // Not cached in memory: fetch asynchronously
                if (b == null) {
                    // The fetcher is given the ImageView and hands it back as adapterView, so the
                    // bitmap lands on that view when it arrives.
                    DataAccess.getInstance().getImage(ivImage, e.getDevice().getPicture(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher() {
                        @Override
                        public void onBitmapReady(View adapterView, Bitmap b) {
                            ((ImageView)adapterView).setImageBitmap(b);
                        }
                    });
                }
            }
            
            return view;
        }
        
        /**
         * One listener serves every row; it reads the update from the tapped row's tag.
         */
        private View.OnClickListener clickListenerFirmwareUpdate = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirmwareUpdate fUpdate = (FirmwareUpdate)view.getTag();
                if (fUpdate.isReadyForInstall()) {
                    // Passes this list's fragment constant along with the update; nothing happens
                    // if the parent activity is not available.
                    if (getParentActivityFirmwareUpdates() != null) getParentActivityFirmwareUpdates().goToFragmentDeviceDiscovery(FragmentActivityFirmwareUpdates.FRAGMENTFIRMWAREUPDATELIST, fUpdate);
                }
                else {
                    // Updates that are not ready to install start a download instead.
                    downloadFirmwareUpdateFile(fUpdate);
                }
            }
        };

        /**
         * Exposes the same list object the adapter displays.
         */
        public ArrayList<FirmwareUpdate> getList() {
            return itemList;
        }
    }
}
