/*
 * Shows a checkable list of device types and records the user's picks as pending changes until
 * they are saved. onInitialize wires the back and save commands, then loadDeviceTypes fetches the
 * list from DataAccess on a worker thread and posts the result through handler to fill
 * AdapterDeviceTypes. Each row carries its DeviceType as a tag, so the shared
 * deviceTypeClickListener toggles that item's doSelect value (1 pending select, -1 pending
 * deselect, 0 none) and redraws the list. saveSelections folds each pending value into isSelected,
 * resets it to 0 and leaves the screen; the back command leaves without calling saveSelections.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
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

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.DeviceType;
import com.zenretor.android.ubwall.lib.Size;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.util.ArrayList;

/**
 * 
 * Fragment to show list of Device Types.
 * 
 */
public class FragmentDeviceTypes extends FragmentBase {
    
    // User interface objects.
    private ListView lstDeviceTypes = null;
    private ProgressBar pbLoading = null;
    
    // Display variables.
    private ArrayList<DeviceType> deviceTypes = null;
    
    /**
     * 
     * Specify fragment instance values and obtain instance.
     * 
     */
    public static Fragment newInstance(Context context) {
        
        FragmentDeviceTypes deviceTypes = new FragmentDeviceTypes();
        return deviceTypes;
        
    }
    
    /**
     * 
     * Fragment is now visible.
     * 
     */
    @Override
    protected void onFragmentVisible() {

    }

    /**
     * 
     * Called when fragment is no longer visible.
     * 
     */
    @Override
    protected void onFragmentHidden() {

    }

    /**
     * 
     * Identify XML layout to use for the device type fragment.
     * 
     */
    @Override
    public int getContentView() {
        
        return R.layout.fragmentdevicetypes;
        
    }

    /**
     * 
     * Setup user interface controls used within the device type fragment.
     * 
     */
    @Override
    protected void onInitialize() {
        
        // Setup the back button.
        final View leftCommand = v.findViewById(R.id.txtLeftCmd);
        leftCommand.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Leaves with false, whereas saveSelections leaves with true after applying the
                // pending marks.
                goBack(false);
                
            }
            
        });
        
        // Setup the save button.
        final View rightCommand = v.findViewById(R.id.txtRightCmd);
        rightCommand.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                saveSelections();
                
            }
            
        });
        
        // Obtain the other ui elements.
        lstDeviceTypes = (ListView)v.findViewById(R.id.lstDeviceTypes);
        pbLoading = (ProgressBar)v.findViewById(R.id.pbLoading);
        
        // Runs last because loadDeviceTypes immediately changes the visibility of pbLoading and
        // lstDeviceTypes, which must already be looked up above.
        loadDeviceTypes();
        
    }

    /**
     * 
     * Initialize listeners for the parent activity.
     * 
     */
    @Override
    protected void onInitializeListeners(Activity parentActivity) {
    }

    /**
     * 
     * Reload the device type fragment ui.
     * 
     */
    @Override
    public void reload(Object param) {
        
        // Refetches the whole list, and a new adapter is built from the new result rather than the
        // old one being updated.
        loadDeviceTypes();
        
    }

    /**
     * 
     * Handle back used within fragment.
     * 
     */
    @Override
    public void onBack() {
    }
    
    /**
     * 
     * Obtain a list of device types that will be displayed to the user.
     * 
     */
    private void loadDeviceTypes() {
        
        // The spinner shows and the list is hidden while the fetch runs; INVISIBLE keeps the
        // list's layout space, so the screen does not shift.
        pbLoading.setVisibility(View.VISIBLE);
        lstDeviceTypes.setVisibility(View.INVISIBLE);
        
        // Obtain device types in a different thread.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                
                // The fetch happens on this new thread, and its result is handed to handler, so
                // the views below are changed from the handler's thread and not from this worker
                // thread.
                final UbWallResult result = DataAccess.getInstance().getDeviceTypes();
                
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        // The spinner is removed on both success and failure.
                        pbLoading.setVisibility(View.GONE);
                        
                        // Display the list to the user.
                        if(result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                            
                            // A successful result whose data is missing or is not an ArrayList
                            // leaves the list hidden and deviceTypes unchanged.
                            if(result.getData() != null && result.getData() instanceof ArrayList<?>) {
                                
                                deviceTypes = (ArrayList<DeviceType>)result.getData();
                                
                                // getContext returns null once the fragment is detached, which can
                                // happen while the fetch is running; in that case the result is
                                // stored in deviceTypes but nothing is shown.
                                if(getContext() != null) {
                                
                                    AdapterDeviceTypes adapter = new AdapterDeviceTypes(getContext(), R.layout.view_listitemdevicetypecheck, deviceTypes);
                                    lstDeviceTypes.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                    lstDeviceTypes.setVisibility(View.VISIBLE);
                                    
                                }
                                
                            }
                            
                        } else {
                            
                            // On failure the list stays hidden and only the error message is
                            // shown.
                            displayErrorMessage(result);
                            
                        }
                        
                    }
                    
                });
                
            }
            
        }).start();
        
    }
    
    /**
     * 
     * Apply the pending selections and return to the previous screen.
     * 
     */
    private void saveSelections() {
        
        // Before the list has loaded, deviceTypes is null and the save button does nothing, not
        // even leaving the screen.
        if(deviceTypes != null) {
            
            for(DeviceType devType : deviceTypes) {
                
                // Example: an item with isSelected false and doSelect 1 becomes isSelected true
                // and doSelect 0; an item with doSelect 0 is left as it is.
                if(devType.doSelect() == 1) {
                    
                    devType.setSelected(true);
                    devType.setDoSelect(0);
                    
                } else if(devType.doSelect() == -1) {
                    
                    devType.setSelected(false);
                    devType.setDoSelect(0);
                    
                }
                
            }
            
            goBack(true);
            
        }
        
    }

    /**
     * 
     * Handle restoration of the device type fragment values.
     * 
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    /**
     * 
     * Handle saving of the device type fragment values.
     * 
     */
    @Override
    protected void onSaveState(Bundle outState) {
        
    }

    /**
     * 
     * Handle operations when the activity is created for the device type fragment.
     * 
     */
    @Override
    protected void onActivityCreated() {
        
    }
    
    /**
     * Device Type checkmark click listener.
     */
    private View.OnClickListener deviceTypeClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            // Toggle the pending selection state of the device type.
            DeviceType devType = (DeviceType)v.getTag();
            
            
            // Toggling flips whatever the row currently shows. A pending select (1) becomes a
            // pending deselect, and an item already selected with no pending change gets -1.
            // Everything else, meaning a pending deselect or an unselected item, gets 1. Example:
            // a selected item clicked twice goes from 0 to -1 (unticked), then from -1 to 1
            // (ticked again).
            if(devType.doSelect() == 1) {
                
                devType.setDoSelect(-1);
                
            } else if(devType.doSelect() == 0 && devType.isSelected()) {
            
                devType.setDoSelect(-1);
                
            } else {
                
                devType.setDoSelect(1);
                
            }
            
            ((AdapterDeviceTypes)lstDeviceTypes.getAdapter()).notifyDataSetChanged();
            
        }
        
    };
    
    /**
     * Adaptor that displays the device type list to the user.
     */
    private class AdapterDeviceTypes extends ArrayAdapter<DeviceType> {
        
        private LayoutInflater inflater = null;
        
        /**
         * The same list is passed to super, but getItem and getCount read this field directly.
         */
        private ArrayList<DeviceType> itemList = null;
        private int resourceID = -1;
        
        /**
         * Pixel size requested for each icon thumbnail, computed once in the constructor.
         */
        private Size imageSize = null;
        
        /**
         * 
         * Initialize adaptor.
         * 
         */
        public AdapterDeviceTypes(Context context, int resourceID, ArrayList<DeviceType> devices) {
            
            super(context, resourceID, devices);
            
            this.resourceID = resourceID;
            itemList = devices;
            
            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // Set image size for device type icon
            int imageWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
            // Using 45 dp for both sides gives a square. applyDimension scales by screen density
            // and the cast truncates, so a density of 1.5 gives 67 px.
            int imageHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
            imageSize = new Size(imageWidth, imageHeight);
            
        }
        
        /**
         * 
         * Return the device at the position specified.
         * 
         */
        public DeviceType getItem(int pos) {
            
            DeviceType deviceType = null;
            
            // Returns null instead of throwing when pos is at or past the end of the list.
            if(itemList != null && itemList.size() > pos) {
                
                deviceType = itemList.get(pos);
                
            }
            
            return deviceType;
            
        }
        
        /**
         * 
         * List item count.
         * 
         */
        public int getCount() {
            // itemList is non-null here because loadDeviceTypes only builds an adapter from a
            // non-null list.
            return itemList.size();
        }
        
        /**
         * 
         * Return the view for the items at the position specified.
         * 
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View view = convertView;
            DeviceType dev = getItem(position);
            
            // A recycled row (convertView) is reused, and a new row is inflated from resourceID
            // only when none is supplied.
            if(convertView == null) {
                view = inflater.inflate(resourceID, null);
            }
            
            // The tag lets the single shared deviceTypeClickListener find the DeviceType that was
            // tapped. It is set on every call because recycled rows change items.
            view.setTag(dev);
            view.setOnClickListener(deviceTypeClickListener);
            
            // Show checkmark if selected and not pending deselection, or pending selection.
            if((dev.isSelected() == true && dev.doSelect() != -1) || dev.doSelect() == 1) {
                
                ((ImageView)view.findViewById(R.id.ivCheck)).setImageResource(R.drawable.checkticked);
                
            } else {
                
                ((ImageView)view.findViewById(R.id.ivCheck)).setImageResource(R.drawable.selector_waypoint);
                
            }
            
            // Display name.
            ((TextView)view.findViewById(R.id.txtDeviceTypeName)).setText(dev.getName());
             
            // Display icon.
            final ImageView ivDeviceType = (ImageView)view.findViewById(R.id.ivDeviceType);
            // The icon view's tag records the icon it was last asked to load, so a reused row
            // already showing the same icon skips a new fetch. When the icon has changed, the old
            // bitmap is cleared, a white background is shown and the thumbnail is requested.
            if(ivDeviceType.getTag() == null ||
               (ivDeviceType.getTag() instanceof String && (String)ivDeviceType.getTag() != dev.getIcon())) {
                
                ivDeviceType.setImageBitmap(null);
                ivDeviceType.setBackgroundResource(R.drawable.color_white);
                ivDeviceType.setTag(dev.getIcon());
                
                // The image arrives later through the callback, which sets it on the view it is
                // given.
                DataAccess.getInstance().getImage(ivDeviceType, dev.getIcon(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher() {

                    @Override
                    public void onBitmapReady(View view, Bitmap b) {
                        
                        ((ImageView)view).setImageBitmap(b);
                        
                    }
                    
                });
                
            }
            
            return view;
            
        }
        
    }

}
