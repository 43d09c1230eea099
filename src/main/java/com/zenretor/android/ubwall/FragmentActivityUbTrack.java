/*
 * Hosts a pager of 23 fixed pages for following one device: a map page shared by the Track Now,
 * Histotrack and Heatmap tabs, plus reports, device details, settings, alert contacts, safe zones
 * and more. Pages are switched by a footer of tab buttons and by goTo methods that child pages
 * call. The starting device comes from the launching intent, either as a parcel or looked up by
 * IMSI on a background thread, and its type decides which footer tabs show. Selecting a tab clears
 * the inherited history stack, while each goTo method shows its page and pushes the origin index
 * (unless it is -1 or FRAGMENTDEVICES), so goBack can pop it and finish the activity once the
 * stack is empty. For PSL and VLT devices, resume subscribes the selected device to web-socket
 * events and starts a keep-alive loop of about 30 seconds; pause tears it down, and incoming
 * events update the Device model and refresh whichever pages are active.
 */
package com.zenretor.android.ubwall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenretor.android.ubwall.base.FragmentActivityBase;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Device.UBTRACKDEVICETYPE;
import com.zenretor.android.ubwall.data.NotificationType;
import com.zenretor.android.ubwall.data.ReportEntry;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider;
import com.zenretor.android.ubwall.fragments.FragmentAddAlertContact;
import com.zenretor.android.ubwall.fragments.FragmentAddDevice;
import com.zenretor.android.ubwall.fragments.FragmentAddDeviceInfo;
import com.zenretor.android.ubwall.fragments.FragmentAlertSettings;
import com.zenretor.android.ubwall.fragments.FragmentChangePassword;
import com.zenretor.android.ubwall.fragments.FragmentDeviceDetails;
import com.zenretor.android.ubwall.fragments.FragmentDeviceDiscovery;
import com.zenretor.android.ubwall.fragments.FragmentDeviceTypes;
import com.zenretor.android.ubwall.fragments.FragmentGeoFences;
import com.zenretor.android.ubwall.fragments.FragmentLookupUser;
import com.zenretor.android.ubwall.fragments.FragmentManageDevices;
import com.zenretor.android.ubwall.fragments.FragmentMap;
import com.zenretor.android.ubwall.fragments.FragmentMore;
import com.zenretor.android.ubwall.fragments.FragmentPreferences;
import com.zenretor.android.ubwall.fragments.FragmentProfile;
import com.zenretor.android.ubwall.fragments.FragmentReportEntries;
import com.zenretor.android.ubwall.fragments.FragmentReports;
import com.zenretor.android.ubwall.fragments.FragmentReports.ReportParams;
import com.zenretor.android.ubwall.fragments.FragmentSafeZone;
import com.zenretor.android.ubwall.fragments.FragmentSelectDevice;
import com.zenretor.android.ubwall.fragments.FragmentSetVal;
import com.zenretor.android.ubwall.fragments.FragmentSharingSettings;
import com.zenretor.android.ubwall.fragments.FragmentSpeed;
import com.zenretor.android.ubwall.fragments.FragmentUbTrackSettings;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;
import com.zenretor.android.ubwall.lib.ViewPagerNoSwipe;

import java.util.ArrayList;

/**
 * Single screen for one device's session; history, handler, goHome, displayErrorMessage and the
 * home-refresh flag are not declared here, so they come from FragmentActivityBase.
 */
public class FragmentActivityUbTrack extends FragmentActivityBase {
    
    //fragments
    public static final int FRAGMENTMAP = 0;
    /**
     * Each constant is the pager position of one page. AdapterViewPager.getItem builds the page
     * for that position, and getFragmentType maps a fragment back to it (saveMapFragment does this
     * for the map), so a new page needs a value here, a case in both places and a larger
     * FRAGMENTSSIZE.
     */
    public static final int FRAGMENTSELECTDEVICE = 1;
    public static final int FRAGMENTDEVICETYPE = 2;
    public static final int FRAGMENTDEVICES = 3;
    public static final int FRAGMENTDEVICEDETAILS = 4;
    public static final int FRAGMENTUBTRACKSETTINGS = 5;
    public static final int FRAGMENTALERTSETTINGS = 6;
    public static final int FRAGMENTSHARINGSETTINGS = 7;
    public static final int FRAGMENTMORE = 8;
    public static final int FRAGMENTSPEED = 9;
    public static final int FRAGMENTADDALERTCONTACT = 10;
    public static final int FRAGMENTLOOKUPUSER = 11;
    public static final int FRAGMENTADDDEVICE = 12;
    public static final int FRAGMENTADDDEVICEINFO = 13;
    public static final int FRAGMENTPROFILE = 14;
    public static final int FRAGMENTSETVAL = 15;
    public static final int FRAGMENTCHANGEPASSWORD = 16;
    public static final int FRAGMENTREPORTS = 17;
    public static final int FRAGMENTREPORTENTRIES = 18;
    public static final int FRAGMENTPREFERENCES = 19;
    public static final int FRAGMENTDEVICEDISCOVERY = 20;
    public static final int FRAGMENTSAFEZONE = 21;
    public static final int FRAGMENTGEOFENCES = 22;
    /**
     * Page count, one past the highest index 22; getCount returns it and initTabView uses it as
     * the offscreen page limit.
     */
    public static final int FRAGMENTSSIZE = 23;
  
    /**
     * Current footer tab. HISTOTRACK, TRACKNOW and HEATMAP all show the map page, and onResume
     * reads the value to decide whether the map should reload.
     */
    public enum TABSELECTION {
        TRACKNOW, HISTOTRACK, REPORTS, DEVICES, MORE, SAFEZONE, HEATMAP
    };

    /**
     * Holds one cached instance per page index; getFragment returns null for a page not yet
     * created or registered, so callers check for null before using the result.
     */
    private AdapterViewPager pagerAdapter = null;
    /**
     * The current item changes only through setCurrentItem calls in this class, and each of those
     * calls passes false, so page switches happen without a scroll animation.
     */
    private ViewPagerNoSwipe viewPager = null;
    
    /**
     * Footer icons, swapped between pressed drawables and selector drawables by the setXSelected
     * methods; they are looked up in initTabView, so they stay null until a device has been
     * resolved.
     */
    private ImageView ivFooterTrackNow = null;
    private ImageView ivFooterHistotrack = null;
    private ImageView ivFooterHeatmap = null;
    private ImageView ivFooterSafeZone = null;
    private ImageView ivFooterReports = null;
    private ImageView ivFooterDevices = null;
    private ImageView ivFooterMore = null;
    /**
     * Clickable footer containers; initTabView gives them click listeners, and the tab methods
     * swap their backgrounds.
     */
    private View footerTrackNow = null;
    private View footerHistotrack = null;
    private View footerHeatmap = null;
    private View footerSafeZone = null;
    private View footerReports = null;
    private View footerDevices = null;
    private View footerMore = null;
   
    /**
     * Starts as TRACKNOW and changes only through setSelectedTab, which each tab method calls when
     * selected.
     */
    private TABSELECTION selectedTab = TABSELECTION.TRACKNOW;
    
    /**
     * Device the session started with, taken from the intent parcel or from the IMSI lookup. Its
     * type picks the footer layout and whether PSL or VLT subscriptions run, and getSelectedDevice
     * falls back to it when no device is selected.
     */
    private Device initialDevice = null;
    /**
     * Monitor guarding keepAliveDevice; subscribe threads also hold it while deciding whether to
     * start the keep-alive loop.
     */
    private Object lockDevice = new Object();
    /**
     * Shared by the PSL and VLT paths. Subscribe and keep-alive starts set it true and cleanup
     * sets it false; a running keep-alive loop checks it every 30 ms and exits soon after it turns
     * false.
     */
    private boolean keepAliveDevice = false;
    /**
     * Result of the latest subscribe call, written by subscribe threads and keep-alive threads;
     * while it is false, the keep-alive loop resubscribes instead of pinging.
     */
    private boolean subscribedWebSocket = false; 
    
    private Device selectedPSLDevice = null;
    
    
    /**
     * Devices chosen through saveSelectedDevices. The first entry overrides initialDevice in
     * getSelectedDevice, and an empty list means initialDevice is used.
     */
    private ArrayList<Device> selectedDevices = new ArrayList<Device>();
    
    /**
     * The date and trip index are kept for child pages through the getters and setters near the
     * end of the class; both hold -1 until a setter is called.
     */
    private long selectedDate = -1;
    private int selectedTripIndex = -1;
    
    /**
     * Layout for this activity; it must contain viewPager, footer and every footer view that
     * initTabView looks up by id.
     */
    @Override
    protected int getContentView() {
        return R.layout.fragmentactivityubtrack;
    }
    
    /**
     * Chooses the session device from the intent extras. A Device parcel under "device" builds the
     * tabs at once. Otherwise, an "imsi" string plus a "notificationtype" int other than -1 starts
     * an asynchronous lookup. Every other case, including a missing intent or missing extras,
     * calls goHome.
     */
    @Override
    protected void onCreate() {
        viewPager = (ViewPagerNoSwipe)findViewById(R.id.viewPager);
        // The adapter is created before any device handling, because initTabView and every goTo
        // and tab method read pagerAdapter; the application context passed here is what each
        // page's newInstance receives.
        pagerAdapter = new AdapterViewPager(this.getApplicationContext(), getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        if(getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                // getParcelable gives null when the key is absent, which sends control to the IMSI
                // check.
                initialDevice = (Device)bundle.getParcelable("device");
                String imsi = bundle.getString("imsi");
                // A missing notificationtype yields the default -1, which leads to goHome when no
                // device parcel is present.
                int type = bundle.getInt("notificationtype", -1);
                if(initialDevice != null)
                    initTabView(initialDevice);
                else if(imsi != null && type != -1) {
                    setDevice(type, imsi);
                } else {
                    goHome();
                }
            }else
                goHome();
        }else
            goHome();
    }

    @Override
    protected void onDestroy() {
        // Replaces the safe-zone listener registered in initTabView with null on the DataAccess
        // singleton, so later safe-zone callbacks no longer reach this activity's pages.
        DataAccess.getInstance().setListenerPSLSafeZone(null);
        
        super.onDestroy();
    }
    
    /**
     * Starts the live subscription that matches the device type each time the activity comes to
     * the front; onPause stops it, so the two must stay paired.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Only PSL and VLT devices subscribe. For any other type, or while initialDevice is still
        // null because the IMSI lookup has not finished, nothing happens here, and setDevice
        // subscribes later instead.
        if (initialDevice != null && initialDevice.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.PSL) {
            subscribeToPSLDevice();

            // The map is asked to refresh only on the TRACKNOW and HISTOTRACK tabs, and only if
            // its page exists and is active; reloadIfOutdated decides whether anything is stale.
            if (getSelectedTab() == TABSELECTION.HISTOTRACK ||
                    getSelectedTab() == TABSELECTION.TRACKNOW) {
                FragmentMap fragment = (FragmentMap)pagerAdapter.getFragment(FRAGMENTMAP);
                if (fragment != null && fragment.isActive()) {
                    fragment.reloadIfOutdated();
                }
            }
        } else if (initialDevice != null && initialDevice.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.VLT) {
            subscribeToVLTDevice();
        }
    }

    /**
     * Mirrors onResume: cleanup clears the keep-alive flag at once and does the unsubscribe on a
     * background thread.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (initialDevice != null && initialDevice.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.PSL) {
            cleanupPSLDevice();
        } else if (initialDevice != null && initialDevice.getUbTrackDeviceType() == Device.UBTRACKDEVICETYPE.VLT) {
            cleanupVLTDevice();
        }
    }
    
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {  
        
    }

    @Override
    protected void onSaveState(Bundle outState) {    
        
    }
        
    /**
     * On the map page the back key goes to FragmentMap.goBack(false), so the map can handle it
     * first; on other pages, or before the map exists, the activity pops its own history.
     */
    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == FRAGMENTMAP) {
            AdapterViewPager adapter = (AdapterViewPager)viewPager.getAdapter();
            FragmentMap frag = (FragmentMap)adapter.getFragment(FRAGMENTMAP);
            if (frag != null) {
                frag.goBack(false);
            } else {
                goBack(false);
            }
        } else {
            goBack(false);
        }
    }
        
    /**
     * Resolves a device for a notification. It fetches the user's devices on a new thread behind a
     * progress dialog, then posts the result through handler, where the dialog is closed and the
     * views are built.
     */
    private void setDevice(final int type, final String imsi) {
        final ProgressDialog pDialog = ProgressDialog.show(this, "", getResources().getString(R.string.generic_progress));

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking fetch, hence the worker thread; res is read only inside the posted
                // runnable.
                final UbWallResult res = DataAccess.getInstance().getUbWallDevicesForUser();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before any branch, so it closes on every
                        // outcome, including errors.
                        pDialog.dismiss();
                        // A failed code shows the error and leaves the activity open with no
                        // device, while success with data of the wrong type goes home.
                        if(res.getCode() == UBWALLCODE.SUCCESS) {
                            if(res.getData() != null && res.getData() instanceof JSONProvider.DevicesForUser) {
                                JSONProvider.DevicesForUser dos = (JSONProvider.DevicesForUser)res.getData();
                                // Type -1 or MAIN_APP goes home without searching the list;
                                // onCreate never passes -1, so in practice only MAIN_APP reaches
                                // this branch.
                                if(type == -1 || type == NotificationType.MAIN_APP) {
                                    goHome();
                                }else {
                                    ArrayList<Device> devices = dos.ubTrackDevices;
                                    for(Device dev : devices) {
                                        // compareTo returning 0 means the IMSI strings are equal.
                                        // The first match wins, and break stops the search so
                                        // initialDevice is set only once.
                                        if(dev.getImsi().compareTo(imsi) == 0) {
                                            initialDevice = dev;
                                            // The tabs are built and the subscription started here
                                            // because onResume may already have run while
                                            // initialDevice was still null, and so started
                                            // nothing.
                                            initTabView(dev);
                                            if (dev.getUbTrackDeviceType() == UBTRACKDEVICETYPE.PSL) {
                                                subscribeToPSLDevice();
                                            } else if (dev.getUbTrackDeviceType() == UBTRACKDEVICETYPE.VLT) {
                                                subscribeToVLTDevice();
                                            }
                                            break;
                                        }
                                    }
                                    // initialDevice can still be null here only if no IMSI
                                    // matched, since onCreate's parcel path never calls setDevice.
                                    if(initialDevice == null)
                                        goHome();
                                }
                            }else
                                goHome();
                        }else
                            displayErrorMessage(res);
                    }
                });                
            }
        })).start();
    }
    
    /**
     * Prepares the UI for the resolved device. PSL devices get a safe-zone listener, every page is
     * kept alive, the footer listeners are wired, footer items are hidden or shown by device type,
     * and Track Now is selected last so the map page receives dev.
     */
    private void initTabView(Device dev) {
        if (dev.getUbTrackDeviceType() == UBTRACKDEVICETYPE.PSL) {
            // DataAccess callbacks are forwarded to the safe-zone page only when it exists and is
            // active; otherwise a lock event is dropped.
            DataAccess.getInstance().setListenerPSLSafeZone(new DataAccess.IPSLSafeZone() {

                @Override
                public void onSafeZoneLocked(Device device) {
                    FragmentSafeZone frag = (FragmentSafeZone)pagerAdapter.getFragment(FRAGMENTSAFEZONE);
                    if (frag != null && frag.isActive()) {
                        frag.onDeviceLocked(device);
                    }
                }

                @Override
                public boolean onOutOfSafeZone(Device device) {
                    // Returns false when the safe-zone page is missing or inactive, so DataAccess
                    // learns that the out-of-zone event was not handled.
                    boolean handled = false;
                    FragmentSafeZone frag = (FragmentSafeZone)pagerAdapter.getFragment(FRAGMENTSAFEZONE);
                    if (frag != null && frag.isActive()) {
                        handled = frag.onDeviceUnlocked(device);
                    }
                    return handled;
                }
            });
        }
        
        // With a limit of 23 and only 23 pages, every page stays within the limit of any current
        // page, so the pager keeps each page once it has been created and the cached instances
        // stay attached.
        viewPager.setOffscreenPageLimit(FRAGMENTSSIZE);
        
        ivFooterTrackNow = (ImageView)findViewById(R.id.ivFooterTrackNow);
        ivFooterHistotrack = (ImageView)findViewById(R.id.ivFooterHistotrack);
        ivFooterHeatmap = (ImageView)findViewById(R.id.ivFooterHeatmap);        
        ivFooterSafeZone = (ImageView)findViewById(R.id.ivFooterSafeZone);        
        ivFooterReports = (ImageView)findViewById(R.id.ivFooterReports);
        ivFooterDevices = (ImageView)findViewById(R.id.ivFooterDevices);
        ivFooterMore = (ImageView)findViewById(R.id.ivFooterMore);
        footerTrackNow = (View)findViewById(R.id.llTrackNow);
        footerHistotrack = (View)findViewById(R.id.llHistoTrack);
        footerHeatmap = (View)findViewById(R.id.rlHeatmap);        
        footerSafeZone = (View)findViewById(R.id.llSafeZone);        
        footerReports = (View)findViewById(R.id.llReports);
        footerDevices = (View)findViewById(R.id.llDevices);
        footerMore = (View)findViewById(R.id.llMore);
               
        // Each footer tap calls its tab method with true, and that method resets the other six
        // tabs, so only one tab looks pressed.
        footerTrackNow.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                setTrackNowSelected(true, null);   
            }
        });
        footerHistotrack.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                setHistotrackSelected(true);
            }
        });
        footerHeatmap.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                setHeatmapSelected(true);
            }
        });
        footerReports.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                setReportsSelected(true);
            }
        });
        footerDevices.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                setManageDeviceSelected(true);
            }
        });
        footerMore.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                setMoreSelected(true);
            }
        });
        footerSafeZone.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                setSafeZoneSelected(true);
            }
        });
        
        if (!DataAccess.getInstance().isBLESupported()) {
        } else {
        }
        
        
        // SOS hides Histotrack and Heatmap and sets weightSum 3. PSL and PTT hide Histotrack and
        // show Safe Zone, keeping the layout's weight sum. HAT and every other non-VLT type hide
        // Histotrack and set weightSum 4. VLT leaves the footer as inflated.
        if (dev.getUbTrackDeviceType() == UBTRACKDEVICETYPE.VLT) {
            
            
        }else if (dev.getUbTrackDeviceType() == UBTRACKDEVICETYPE.SOS) {
            LinearLayout footer = (LinearLayout)findViewById(R.id.footer);
            footer.setWeightSum(3.0f);
            ivFooterHistotrack.setVisibility(View.GONE);
            footerHistotrack.setVisibility(View.GONE);
            ivFooterHeatmap.setVisibility(View.GONE);
            footerHeatmap.setVisibility(View.GONE);
        }else if (dev.getUbTrackDeviceType() == UBTRACKDEVICETYPE.PSL || dev.getUbTrackDeviceType() == UBTRACKDEVICETYPE.PTT) {
            ivFooterHistotrack.setVisibility(View.GONE);
            footerHistotrack.setVisibility(View.GONE);            
            ivFooterSafeZone.setVisibility(View.VISIBLE);
            footerSafeZone.setVisibility(View.VISIBLE);
        }else if (dev.getUbTrackDeviceType() == UBTRACKDEVICETYPE.HAT) {
            LinearLayout footer = (LinearLayout)findViewById(R.id.footer);
            footer.setWeightSum(4.0f);
            ivFooterHistotrack.setVisibility(View.GONE);
            footerHistotrack.setVisibility(View.GONE);   
        }else {
            LinearLayout footer = (LinearLayout)findViewById(R.id.footer);
            footer.setWeightSum(4.0f);
            ivFooterHistotrack.setVisibility(View.GONE);
            footerHistotrack.setVisibility(View.GONE);            
        }
        
        // Runs after the footer views are found and configured, because setTrackNowSelected
        // changes them and passes dev on to the map page.
        setTrackNowSelected(true,dev);
        
    }
    
    /**
     * Pops the last origin pushed by a goTo method and shows that page. With reload true the page
     * reloads with null; with false its onBack runs; an inactive page gets neither call. An empty
     * stack ends the activity.
     */
    @Override
    public void goBack(boolean reload) {
        if (history.size() > 0) {
            int index = history.pop();
            viewPager.setCurrentItem(index, false);
            AdapterViewPager adapter = (AdapterViewPager)viewPager.getAdapter();
            FragmentBase frag = adapter.getFragment(index);
            if (reload) {
                if (frag.isActive()) {
                    frag.reload(null);
                }
            } else {
                if (frag.isActive()) {
                    frag.onBack();
                }
            }
        } else {
            // When a refresh is flagged, RESULT_OK is set on this activity, or on its parent when
            // it runs as a child, before finishing; without the flag no result is set.
            if(homeNeedsRefresh) {
                if(getParent() == null) {
                    setResult(Activity.RESULT_OK, new Intent());
                } else {
                    getParent().setResult(Activity.RESULT_OK, new Intent());
                }
            }
            finish();
        }
    }
    
    /**
     * Resets navigation to the Devices tab and opens details for device. Origin FRAGMENTDEVICES is
     * never pushed, so the history stays empty and back finishes the activity, with home flagged
     * for refresh.
     */
    public void invalidateToDeviceDetails(Device device) {
        setHomeNeedsRefresh();
        history.clear();
        setManageDeviceSelected(true);
        goToDeviceDetails(FRAGMENTDEVICES, device);
    }
    
    //actions from child fragments to parent activity
    public void goToSelectDevices(int origin, ArrayList<Device> selectedDevices) {       
        // If history has an entry, that entry is popped, its page is shown and reloaded with
        // selectedDevices, and only then is the select-device page shown. Origin is pushed
        // afterwards, so it replaces the popped entry. Example: history [8] with origin 4 ends as
        // [4].
        if (history.size() > 0) {
            int index = history.pop();
            viewPager.setCurrentItem(index, false);
            AdapterViewPager adapter = (AdapterViewPager)viewPager.getAdapter();
            FragmentBase frag = adapter.getFragment(index);
            if (frag.isActive()) {
                frag.reload(selectedDevices);
            }
        }
        // This is the shared pattern of the goTo methods. The page reloads now if it is already
        // active; otherwise the page is switched and the page is looked up again, because the
        // switch may have created and registered it. Reload runs at most once.
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTSELECTDEVICE);
        if (frag != null && frag.isActive()) {
            frag.reload(selectedDevices);
        }
        viewPager.setCurrentItem(FRAGMENTSELECTDEVICE, false);
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTSELECTDEVICE);                        
            if (frag != null && frag.isActive()) {
                frag.reload(selectedDevices);
            }
        } 
        
        // -1 means there is no origin, and FRAGMENTDEVICES is never pushed; any other index is
        // pushed so that goBack can return to it.
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        }        
    }
    
    /**
     * Shows the device-type page with a null reload and records origin for goBack.
     */
    public void goToDeviceTypesDevice(int origin) {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTDEVICETYPE);
        if (frag != null && frag.isActive()) {
            frag.reload(null);
        }
        viewPager.setCurrentItem(FRAGMENTDEVICETYPE, false);
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTDEVICETYPE);                        
            if (frag != null && frag.isActive()) {
                frag.reload(null);
            }
        } 
                
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
    }
    
    /**
     * Opens device details for device. Example: with origin 8 (More), history gains 8 and back
     * returns to More; with origin 3, history is unchanged.
     */
    public void goToDeviceDetails(int origin, Device device) {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTDEVICEDETAILS);
        if (frag != null && frag.isActive()) {
            frag.reload(device);
        }
        viewPager.setCurrentItem(FRAGMENTDEVICEDETAILS, false);
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTDEVICEDETAILS);                        
            if (frag != null && frag.isActive()) {
                frag.reload(device);
            }
        } 
        
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        }         
    }
    
    /**
     * Opens the speed page for device, using the same reload, switch and origin steps as
     * goToDeviceDetails.
     */
    public void goToFragmentSpeed(int origin, Device device) {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTSPEED);
        if (frag != null && frag.isActive()) {
            frag.reload(device);
        }
        viewPager.setCurrentItem(FRAGMENTSPEED, false);
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTSPEED);                        
            if (frag != null && frag.isActive()) {
                frag.reload(device);
            }
        }
        	
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        }    
    }
    
    /**
     * object is passed unchanged to the set-value page's reload; its type is whatever that page
     * accepts.
     */
    public void goToFragmentSetVal(int origin, Object object)  {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTSETVAL);
        if (frag != null && frag.isActive()) {
            frag.reload(object);
        }
        viewPager.setCurrentItem(FRAGMENTSETVAL, false);
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTSETVAL);                        
            if (frag != null && frag.isActive()) {
                frag.reload(object);
            }
        }
        	
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        }    	   	
    }
    
    /**
     * This variant reloads the profile page with username before the switch when the page is
     * active; otherwise it switches first and looks the page up again. Either way reload runs at
     * most once.
     */
    public void goToFragmentProfile(int origin, String username)  {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTPROFILE);
        if (frag != null && frag.isActive()) {           
            frag.reload(username);
            viewPager.setCurrentItem(FRAGMENTPROFILE, false);
        }else {
            viewPager.setCurrentItem(FRAGMENTPROFILE, false);
            frag = pagerAdapter.getFragment(FRAGMENTPROFILE);
            if (frag != null && frag.isActive()) {
                frag.reload(username);
            }
        }
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
        
    }
    
    /**
     * Opens the report entries page with params, in the same order as goToFragmentProfile.
     */
    public void goToFragmentReportEntries(int origin, ReportParams params)  {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTREPORTENTRIES);
        if (frag != null && frag.isActive()) {           
            frag.reload(params);
            viewPager.setCurrentItem(FRAGMENTREPORTENTRIES, false);
        }else {
            viewPager.setCurrentItem(FRAGMENTREPORTENTRIES, false); 
            frag = pagerAdapter.getFragment(FRAGMENTREPORTENTRIES);
            if (frag != null && frag.isActive()) {
                frag.reload(params);
            }
        }
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
        
    }
    
    /**
     * Opens the change-password page with a null reload, in the same order as goToFragmentProfile.
     */
    public void goToFragmentChangePassword(int origin)  {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTCHANGEPASSWORD);
        if (frag != null && frag.isActive()) {           
            frag.reload(null);
            viewPager.setCurrentItem(FRAGMENTCHANGEPASSWORD, false);
        }else {
            viewPager.setCurrentItem(FRAGMENTCHANGEPASSWORD, false); 
            frag = pagerAdapter.getFragment(FRAGMENTCHANGEPASSWORD);
            if (frag != null && frag.isActive()) {
                frag.reload(null);
            }
        }
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
        
    }

    /**
     * Opens the user lookup page for device and records origin under the usual rule.
     */
    public void goToFragmentLookupUser(int origin, Device device)  {
            FragmentBase frag = pagerAdapter.getFragment(FRAGMENTLOOKUPUSER);
            if (frag != null && frag.isActive()) {
                frag.reload(device);
            }
            viewPager.setCurrentItem(FRAGMENTLOOKUPUSER, false); 
            if (frag == null || !frag.isActive()) {
                frag = pagerAdapter.getFragment(FRAGMENTLOOKUPUSER);                        
                if (frag != null && frag.isActive()) {
                    frag.reload(device);
                }
            }
            
            if (origin!=-1 && origin!=FRAGMENTDEVICES) {
                history.push(origin);
            }      
    }
    
    /**
     * Opens the geofence page for device and records origin under the usual rule.
     */
    public void goToFragmentGeoFences(int origin, Device device)  {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTGEOFENCES);
        if (frag != null && frag.isActive()) {
            frag.reload(device);
        }
        viewPager.setCurrentItem(FRAGMENTGEOFENCES, false); 
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTGEOFENCES);                        
            if (frag != null && frag.isActive()) {
                frag.reload(device);
            }
        }
        
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        }      
    }
    
    /**
     * Page 10 serves both email and phone entry. reload(device) runs first and setAddEmail then
     * sets the mode, in either branch; goToFragmentAddPhone is the same except that it calls
     * setAddPhone.
     */
    public void goToFragmentAddEmail(int origin, Device device) {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTADDALERTCONTACT);
        if (frag != null && frag.isActive()) {
            frag.reload(device);
            FragmentAddAlertContact acFrag = (FragmentAddAlertContact)frag;
            acFrag.setAddEmail();
        }
        viewPager.setCurrentItem(FRAGMENTADDALERTCONTACT, false); 
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTADDALERTCONTACT);                        
            if (frag != null && frag.isActive()) {
                frag.reload(device);
                FragmentAddAlertContact acFrag = (FragmentAddAlertContact)frag;
                acFrag.setAddEmail();
            }
        }
        
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
    }
    
    /**
     * Phone-entry form of the alert-contact page; the mode call follows reload(device) as in
     * goToFragmentAddEmail.
     */
    public void goToFragmentAddPhone(int origin, Device device) {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTADDALERTCONTACT);
        if (frag != null && frag.isActive()) {
            frag.reload(device);
            FragmentAddAlertContact acFrag = (FragmentAddAlertContact)frag;
            acFrag.setAddPhone();
        }
        viewPager.setCurrentItem(FRAGMENTADDALERTCONTACT, false); 
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTADDALERTCONTACT);                        
            if (frag != null && frag.isActive()) {
                frag.reload(device);
                FragmentAddAlertContact acFrag = (FragmentAddAlertContact)frag;
                acFrag.setAddPhone();
            }
        } 
        
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
    }
    
    /**
     * Opens the add-device page with a null reload.
     */
    public void goToFragmentAddDevice(int origin) {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTADDDEVICE);
        if (frag != null && frag.isActive()) {
            frag.reload(null);
        }
        viewPager.setCurrentItem(FRAGMENTADDDEVICE, false);
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTADDDEVICE);                         
            if (frag != null && frag.isActive()) {
                frag.reload(null);
            }
        } 

        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
    }
    
    /**
     * The discovery page is reloaded with the fixed string "adddevice" as its argument, before the
     * switch if it is active and after it otherwise.
     */
    public void goToFragmentDeviceDiscovery(int origin) {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTDEVICEDISCOVERY);
        if (frag != null && frag.isActive()) {
            frag.reload("adddevice");
            viewPager.setCurrentItem(FRAGMENTDEVICEDISCOVERY, false); 
        }else {
            viewPager.setCurrentItem(FRAGMENTDEVICEDISCOVERY, false); 
            frag = pagerAdapter.getFragment(FRAGMENTDEVICEDISCOVERY);                        
            if (frag != null && frag.isActive()) {
                frag.reload("adddevice");
            }
        }
        
        
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
    }
    
    /**
     * param is passed unchanged to the add-device-info page.
     */
    public void goToFragmentAddDeviceInfo(int origin, Object param) {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTADDDEVICEINFO);
        if (frag != null && frag.isActive()) {
            frag.reload(param);
        }
        viewPager.setCurrentItem(FRAGMENTADDDEVICEINFO, false); 
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTADDDEVICEINFO);                         
            if (frag != null && frag.isActive()) {
                frag.reload(param);
            }
        } 

        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
    }
    
    /**
     * Opens the device settings page for device.
     */
    public void goToUbTrackSettings(int origin, Device device) {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTUBTRACKSETTINGS);
        if (frag != null && frag.isActive()) {
            frag.reload(device);
        }
        viewPager.setCurrentItem(FRAGMENTUBTRACKSETTINGS, false); 
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTUBTRACKSETTINGS);                        
            if (frag != null && frag.isActive()) {
                frag.reload(device);
            }
        } 
                
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
    }
    
    /**
     * Opens the alert settings page for device.
     */
    public void goToAlertSettings(int origin, Device device) {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTALERTSETTINGS);
        if (frag != null && frag.isActive()) {
            frag.reload(device);
        }
        viewPager.setCurrentItem(FRAGMENTALERTSETTINGS, false); 
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTALERTSETTINGS);                        
            if (frag != null && frag.isActive()) {
                frag.reload(device);
            }
        }
        
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
    }
    
    /**
     * Opens the sharing settings page for device.
     */
    public void goToSharingSettings(int origin, Device device) {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTSHARINGSETTINGS);
        if (frag != null && frag.isActive()) {
            frag.reload(device);
        }
        viewPager.setCurrentItem(FRAGMENTSHARINGSETTINGS, false); 
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTSHARINGSETTINGS);                        
            if (frag != null && frag.isActive()) {
                frag.reload(device);
            }
        } 
        
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
    }
    
    /**
     * Uses the map page with setForfence(device) in place of reload; the footer drawables and
     * selectedTab keep their current values.
     */
    public void goToFence(int origin, Device device) {       
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTMAP);
        if (frag != null && frag.isActive()) {
            ((FragmentMap)frag).setForfence(device);
            viewPager.setCurrentItem(FRAGMENTMAP, false); 
        }else {
            viewPager.setCurrentItem(FRAGMENTMAP, false); 
            frag = pagerAdapter.getFragment(FRAGMENTMAP);                        
            if (frag != null && frag.isActive()) {
                ((FragmentMap)frag).setForfence(device);
            }
        }
        
        
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
    }

    /**
     * Shows a report entry on the map page through setForReportEntry; like goToFence, it leaves
     * the tab state unchanged and pushes origin under the usual rule.
     */
    public void goToFragmentReportMap(int origin, ReportEntry entry)  {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTMAP);
        if (frag != null && frag.isActive()) {
            ((FragmentMap)frag).setForReportEntry(entry);
            viewPager.setCurrentItem(FRAGMENTMAP, false); 
        }else {
            viewPager.setCurrentItem(FRAGMENTMAP, false); 
            frag = pagerAdapter.getFragment(FRAGMENTMAP);                        
            if (frag != null && frag.isActive()) {
                ((FragmentMap)frag).setForReportEntry(entry);
            }
        }
        
        
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
    }
    
    /**
     * Opens the preferences page with a null reload.
     */
    public void goToPreferences(int origin) {
        FragmentBase frag = pagerAdapter.getFragment(FRAGMENTPREFERENCES);
        if (frag != null && frag.isActive()) {
            frag.reload(null);
        }
        viewPager.setCurrentItem(FRAGMENTPREFERENCES, false); 
        if (frag == null || !frag.isActive()) {
            frag = pagerAdapter.getFragment(FRAGMENTPREFERENCES);                        
            if (frag != null && frag.isActive()) {
                frag.reload(null);
            }
        } 
        
        if (origin!=-1 && origin!=FRAGMENTDEVICES) {
            history.push(origin);
        } 
    }
    
    //footer select TABSELECTION
    private void setTrackNowSelected(boolean flag, Device dev) {
        // true makes Track Now the root tab: history is cleared, the icon shows pressed and is
        // made unclickable, the map switches to live tracking for dev (null from footer taps), and
        // the other six tabs are reset. false only restores the selector drawables.
        if (flag) {
            history.clear();
            
            footerTrackNow.setBackgroundResource(R.drawable.color_transparent);
            ivFooterTrackNow.setImageResource(R.drawable.tracknowpressed);
            ivFooterTrackNow.setClickable(false);
            
            setSelectedTab(TABSELECTION.TRACKNOW);
            
            FragmentBase frag = pagerAdapter.getFragment(FRAGMENTMAP);
            // In the fallback branch only a null check is made after the switch, so setTrackNow
            // also reaches a map page that is not yet active.
            if (frag != null && frag.isActive()) {
                ((FragmentMap)frag).setTrackNow(dev);
                viewPager.setCurrentItem(FRAGMENTMAP, false);
            } else {
                viewPager.setCurrentItem(FRAGMENTMAP, false);  
                frag = pagerAdapter.getFragment(FRAGMENTMAP);
                if (frag != null) {
                    ((FragmentMap)frag).setTrackNow(dev);
                }
            }            
            
            // Each reset passes false, which only swaps drawables, so these calls never lead back
            // into a selection.
            setHeatmapSelected(false);
            setHistotrackSelected(false);
            setReportsSelected(false);
            setManageDeviceSelected(false);
            setMoreSelected(false);                          
            setSafeZoneSelected(false);            
        } else {
            footerTrackNow.setBackgroundResource(R.drawable.selector_tab);
            ivFooterTrackNow.setImageResource(R.drawable.selector_tracknow);
        }        
    }
    /**
     * Same steps as Track Now, but puts the map in Histotrack mode with -1 as its argument;
     * initTabView hides this tab for every device type except VLT.
     */
    private void setHistotrackSelected(boolean flag) {
        if (flag) {
            history.clear();
            footerHistotrack.setBackgroundResource(R.drawable.color_transparent);
            ivFooterHistotrack.setImageResource(R.drawable.histotrackpressed);
            ivFooterHistotrack.setClickable(false);
            
            setSelectedTab(TABSELECTION.HISTOTRACK);
            
            FragmentBase frag = pagerAdapter.getFragment(FRAGMENTMAP);
            if (frag != null && frag.isActive()) {
                
                ((FragmentMap)frag).setHistoTrack(-1);
                viewPager.setCurrentItem(FRAGMENTMAP, false);
            } else {
                viewPager.setCurrentItem(FRAGMENTMAP, false);  
                frag = pagerAdapter.getFragment(FRAGMENTMAP);
                if (frag != null) {
                    
                    ((FragmentMap)frag).setHistoTrack(-1);
                }
            }             
            
            
            setHeatmapSelected(false);
            setTrackNowSelected(false, null);
            setReportsSelected(false);
            setManageDeviceSelected(false);
            setMoreSelected(false);            
            setSafeZoneSelected(false);            
        } else {
            footerHistotrack.setBackgroundResource(R.drawable.selector_tab);
            ivFooterHistotrack.setImageResource(R.drawable.selector_histotrack);
        }
    }
    /**
     * Heatmap mode of the same map page, also given -1; initTabView hides this tab for SOS
     * devices.
     */
    private void setHeatmapSelected(boolean flag) {
        if (flag) {
            history.clear();
            
            footerHeatmap.setBackgroundResource(R.drawable.color_transparent);
            ivFooterHeatmap.setImageResource(R.drawable.heatmappressed);
            ivFooterHeatmap.setClickable(false);
            
            setSelectedTab(TABSELECTION.HEATMAP);
            
            FragmentBase frag = pagerAdapter.getFragment(FRAGMENTMAP);
            if (frag != null && frag.isActive()) {
                ((FragmentMap)frag).setHeatmap(-1);
                viewPager.setCurrentItem(FRAGMENTMAP, false);
            } else {
                viewPager.setCurrentItem(FRAGMENTMAP, false);  
                frag = pagerAdapter.getFragment(FRAGMENTMAP);
                if (frag != null) {
                    ((FragmentMap)frag).setHeatmap(-1);
                }
            }            
            
            setTrackNowSelected(false, null);
            setHistotrackSelected(false);
            setReportsSelected(false);
            setManageDeviceSelected(false);
            setMoreSelected(false);            
            setSafeZoneSelected(false);            
        } else {
            footerHeatmap.setBackgroundResource(R.drawable.selector_tab);
            ivFooterHeatmap.setImageResource(R.drawable.selector_heatmap);
        }
    }
    /**
     * The Reports tab calls reload(null) on the reports page, so its data is reloaded on every
     * selection.
     */
    private void setReportsSelected(boolean flag) {
        if (flag) {
            history.clear();
            
            footerReports.setBackgroundResource(R.drawable.color_transparent);
            ivFooterReports.setImageResource(R.drawable.reportspressed);
            ivFooterReports.setClickable(false);
            
            setSelectedTab(TABSELECTION.REPORTS);
            
            FragmentBase frag = pagerAdapter.getFragment(FRAGMENTREPORTS);
            if (frag != null && frag.isActive()) {
                frag.reload(null);
                viewPager.setCurrentItem(FRAGMENTREPORTS, false);
            } else {
                viewPager.setCurrentItem(FRAGMENTREPORTS, false);  
                frag = pagerAdapter.getFragment(FRAGMENTREPORTS);                        
                if (frag != null) {
                    frag.reload(null);
                }
            }            

            setHeatmapSelected(false);
            setTrackNowSelected(false, null);
            setHistotrackSelected(false);            
            setManageDeviceSelected(false);
            setMoreSelected(false);            
            setSafeZoneSelected(false);            
        } else {
            footerReports.setBackgroundResource(R.drawable.selector_tab);
            ivFooterReports.setImageResource(R.drawable.selector_reports);
        }
    }
    
    /**
     * Public so child pages can return to the Devices tab. The page shown is device details (index
     * 4), reloaded with null, not the manage-devices page at index 3.
     */
    public void setManageDeviceSelected(boolean flag) {
        if (flag) {
            history.clear();
            
            footerDevices.setBackgroundResource(R.drawable.color_transparent);
            ivFooterDevices.setImageResource(R.drawable.devicespressed);
            ivFooterDevices.setClickable(false);
            
            setSelectedTab(TABSELECTION.DEVICES);
            
            FragmentBase frag = pagerAdapter.getFragment(FRAGMENTDEVICEDETAILS);
            if (frag != null && frag.isActive()) {
                
                frag.reload(null);
                viewPager.setCurrentItem(FRAGMENTDEVICEDETAILS, false);
            } else {
                viewPager.setCurrentItem(FRAGMENTDEVICEDETAILS, false);  
                frag = pagerAdapter.getFragment(FRAGMENTDEVICEDETAILS);                        
                if (frag != null) {                    
                    frag.reload(null);
                }
            } 

            setHeatmapSelected(false);
            setTrackNowSelected(false, null);
            setHistotrackSelected(false);            
            setReportsSelected(false);
            setMoreSelected(false);            
            setSafeZoneSelected(false);            
        } else {
            footerDevices.setBackgroundResource(R.drawable.selector_tab);
            ivFooterDevices.setImageResource(R.drawable.selector_devices);
        }
    }
    /**
     * The More tab switches pages without reloading the More page.
     */
    private void setMoreSelected(boolean flag) {
        if (flag) {
            history.clear();
            
            footerMore.setBackgroundResource(R.drawable.color_transparent);
            ivFooterMore.setImageResource(R.drawable.morepressed);
            ivFooterMore.setClickable(false);
            
            setSelectedTab(TABSELECTION.MORE);
            
            viewPager.setCurrentItem(FRAGMENTMORE, false);

            setHeatmapSelected(false);
            setTrackNowSelected(false, null);
            setHistotrackSelected(false);            
            setReportsSelected(false);
            setManageDeviceSelected(false);  
            setSafeZoneSelected(false);                
        } else {
            footerMore.setBackgroundResource(R.drawable.selector_tab);
            ivFooterMore.setImageResource(R.drawable.selector_more);
        }
    }
    
    /**
     * The Safe Zone tab reloads its page with null; initTabView makes this tab visible for PSL and
     * PTT devices.
     */
    public void setSafeZoneSelected(boolean flag) {
        
        
        if (flag) {
            history.clear();
            
            footerSafeZone.setBackgroundResource(R.drawable.color_transparent);
            ivFooterSafeZone.setImageResource(R.drawable.safezonepressed);
            ivFooterSafeZone.setClickable(false);
            
            setSelectedTab(TABSELECTION.SAFEZONE);
            
            FragmentBase frag = pagerAdapter.getFragment(FRAGMENTSAFEZONE);
            if (frag != null && frag.isActive()) {
                frag.reload(null);
                viewPager.setCurrentItem(FRAGMENTSAFEZONE, false);
            } else {
                viewPager.setCurrentItem(FRAGMENTSAFEZONE, false);  
                frag = pagerAdapter.getFragment(FRAGMENTSAFEZONE);                        
                if (frag != null) {
                    frag.reload(null);
                }
            }            

            setHeatmapSelected(false);
            setTrackNowSelected(false, null);
            setHistotrackSelected(false);                        
            setManageDeviceSelected(false);
            setMoreSelected(false);            
            setReportsSelected(false);
        } else {
            footerSafeZone.setBackgroundResource(R.drawable.selector_tab);
            ivFooterSafeZone.setImageResource(R.drawable.selector_safezone);
        } 
    }
    
    /**
     * The only writer of selectedTab; the tab methods call it when selected.
     */
    private void setSelectedTab(TABSELECTION selection) {
        selectedTab = selection;
    }
    
    /**
     * Read by onResume to decide on a map reload, and public for the pages.
     */
    public TABSELECTION getSelectedTab() {
        return selectedTab;
    }
    
    /**
     * Restarts the VLT subscription after a change of selection. Cleanup runs at once for the old
     * device; after a 2000 ms pause on a new thread, subscribeToVLTDevice is posted through
     * handler. By then the old keep-alive loop, which polls every 30 ms, has had time to see the
     * cleared flag before it turns true again.
     */
    private void onVLTChangedSelection() {
        cleanupVLTDevice();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupted sleep is ignored, and the resubscribe is posted early.
                    Thread.sleep(2000);
                } catch (Exception ex) {

                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        subscribeToVLTDevice();
                    }
                });
            }
        }).start();
    }
    
    /**
     * Sets the keep-alive flag on the caller's thread, then subscribes on a worker. The flag is
     * checked again under lockDevice after the blocking subscribe call; if cleanup cleared it in
     * the meantime, the new subscription is undone and the provider closed instead of starting a
     * loop.
     */
    private void subscribeToVLTDevice() {
        setVLTKeepAlive(true);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The device is read on the worker thread, so it reflects the selection when the
                // thread runs; a null device does nothing.
                Device device = getSelectedDevice();
                if (device != null) {
                    subscribedWebSocket = DataAccess.getInstance().subscribeToUbTrackVLTDevice(device, ubTrackVLTDeviceListener);
                    synchronized (lockDevice) {
                        if (keepAliveDevice) {
                            // runVLTKeepAlive re-enters lockDevice through setVLTKeepAlive, which
                            // Java's reentrant monitors allow. Holding the lock across the check
                            // and that setVLTKeepAlive(true) keeps a concurrent cleanup's false
                            // from being overwritten.
                            runVLTKeepAlive();
                            return;
                        }
                    }
                    DataAccess.getInstance().unsubscribeFromUbTrackVLTDevice(device, ubTrackVLTDeviceListener);
                    DataAccess.getInstance().closeWebSocketProvider();
                }
            }
        })).start();
    }
    
    /**
     * Starts a worker that sleeps in up to 1000 steps of 30 ms, about 30 seconds, checking the
     * flag after each step, then pings or resubscribes; clearing the flag stops it within one
     * step.
     */
    private void runVLTKeepAlive() {
        setVLTKeepAlive(true);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                boolean keepalive = getVLTKeepAlive();
                while (keepalive) {
                    // Short sleeps instead of a single 30-second sleep let cleanup end the loop
                    // promptly.
                    for (int i=0; i<1000; i++) {
                        try {
                            Thread.sleep(30);
                        } catch (Exception ex) {

                        }
                        // keepalive is also the outer loop condition, so a false here skips the
                        // ping block and ends the while loop.
                        if (!(keepalive = getVLTKeepAlive())) break;
                    }
                    if (keepalive) {
                        // A ping is sent only while both the socket is open and the last subscribe
                        // call succeeded. Otherwise the loop subscribes again and stores its
                        // result in subscribedWebSocket.
                        if (DataAccess.getInstance().isWebSocketOpen() && subscribedWebSocket) {
                            DataAccess.getInstance().pingSocket();
                        } else {
                            Device device = getSelectedDevice();
                            if (device != null) {
                                // The new result decides whether the next cycle pings or tries
                                // again; when no device is selected, this cycle makes no attempt.
                                subscribedWebSocket = DataAccess.getInstance().subscribeToUbTrackVLTDevice(device, ubTrackVLTDeviceListener);
                            }
                        }
                    }
                }
            }
        })).start();
    }
    
    /**
     * Writes the same keepAliveDevice flag as setPSLKeepAlive under the same lock, so VLT and PSL
     * keep-alive share one value.
     */
    private void setVLTKeepAlive(boolean flag) {
        synchronized (lockDevice) {
            keepAliveDevice = flag;
        }
    }
    
    /**
     * Locked read, so the loop sees the value written by cleanup on another thread.
     */
    private boolean getVLTKeepAlive() {
        synchronized (lockDevice) {
            return keepAliveDevice;
        }
    }
    
    /**
     * Clears the flag synchronously so any keep-alive loop stops within about 30 ms. It captures
     * the selected device before the thread starts, so a later change of selection does not change
     * which device is unsubscribed, and then does the network work on a new thread.
     */
    private void cleanupVLTDevice() {
        setVLTKeepAlive(false);
        final Device device = getSelectedDevice();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (device != null) {                
                    DataAccess.getInstance().unsubscribeFromUbTrackVLTDevice(device, ubTrackVLTDeviceListener);
                }
                // The provider is closed even when no device was selected.
                DataAccess.getInstance().closeWebSocketProvider();
            }
        })).start();
    }
    
    /**
     * Receives VLT events and posts each one through handler. There the selected device's model is
     * updated, then the details, settings, map and reports pages are refreshed where they exist
     * and are active.
     */
    private WebSocketProvider.IUbTrackVLTDeviceListener ubTrackVLTDeviceListener = new WebSocketProvider.IUbTrackVLTDeviceListener() {
        @Override
        public void onVLTDeviceEvent(final WebSocketProvider.UbTrackVLTDeviceEventInfo info) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Events are dropped unless the session device is VLT, which also holds after
                    // setInitialDevice has replaced it.
                    if (initialDevice != null && initialDevice.getUbTrackDeviceType() == UBTRACKDEVICETYPE.VLT) {
                        Device device = getSelectedDevice();
                        if (device != null) {
                            // The model is updated before any page refresh so each page reads the
                            // new state; the settings page also receives the raw info.
                            device.updateVLTDevice(info);
           
                            FragmentDeviceDetails frag = (FragmentDeviceDetails)pagerAdapter.getFragment(FRAGMENTDEVICEDETAILS);
                            if (frag != null && frag.isActive()) {
                                frag.refreshVLTDevice(device);
                            }

                            FragmentUbTrackSettings frag1 = (FragmentUbTrackSettings)pagerAdapter.getFragment(FRAGMENTUBTRACKSETTINGS);
                            if (frag1 != null && frag1.isActive()) {
                                frag1.refreshVLTDevice(device, info);
                            }
                            
                            FragmentMap frag2 = (FragmentMap)pagerAdapter.getFragment(FRAGMENTMAP);
                            if (frag2 != null && frag2.isActive()) {
                                frag2.refreshVLTDevice(device);
                            }

                            FragmentReports frag3 = (FragmentReports)pagerAdapter.getFragment(FRAGMENTREPORTS);
                            if (frag3 != null && frag3.isActive()) {
                                frag3.refreshVLTDevice(device);
                            }
                            
                        }
                    }
                }
            });
        }
        // Timeouts and web errors cause no action here; the keep-alive loop resubscribes whenever
        // the socket is not open or the last subscribe failed.
        @Override
        public void onTimedOut() { }
        @Override
        public void onWebError(UbWallResult res) { }
    };
    
    /**
     * PSL counterpart of onVLTChangedSelection, with the same 2000 ms gap between cleanup and
     * resubscribe.
     */
    private void onPSLChangedSelection() {
        cleanupPSLDevice();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {

                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        subscribeToPSLDevice();
                    }
                });
            }
        }).start();
    }
    
    /**
     * PSL counterpart of subscribeToVLTDevice. It shares keepAliveDevice and subscribedWebSocket
     * with the VLT path, and onResume starts only the path that matches initialDevice's type.
     */
    private void subscribeToPSLDevice() {
        setPSLKeepAlive(true);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Device device = getSelectedDevice();
                if (device != null) {
                    subscribedWebSocket = DataAccess.getInstance().subscribeToUbTrackPSLDevice(device, ubTrackPSLDeviceListener);
                    synchronized (lockDevice) {
                        if (keepAliveDevice) {
                            // Started while lockDevice is held, for the same reason as in
                            // subscribeToVLTDevice: cleanup's false cannot land between the check
                            // and the flag being set again.
                            runPSLKeepAlive();
                            return;
                        }
                    }
                    DataAccess.getInstance().unsubscribeFromUbTrackPSLDevice(device, ubTrackPSLDeviceListener);
                    DataAccess.getInstance().closeWebSocketProvider();
                }


            }
        })).start();
    }
    
    /**
     * Uses the same 1000 × 30 ms polling as runVLTKeepAlive; it pings while the socket is open and
     * the last subscribe succeeded, and otherwise resubscribes the selected device to PSL events.
     */
    private void runPSLKeepAlive() {
        setPSLKeepAlive(true);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                boolean keepalive = getPSLKeepAlive();
                while (keepalive) {
                    for (int i=0; i<1000; i++) {
                        try {
                            Thread.sleep(30);
                        } catch (Exception ex) {

                        }
                        if (!(keepalive = getPSLKeepAlive())) break;
                    }
                    if (keepalive) {
                        if (DataAccess.getInstance().isWebSocketOpen() && subscribedWebSocket) {
                            DataAccess.getInstance().pingSocket();
                        } else {
                            Device device = getSelectedDevice();
                            if (device != null) {
                                subscribedWebSocket = DataAccess.getInstance().subscribeToUbTrackPSLDevice(device, ubTrackPSLDeviceListener);
                            }
                        }
                    }
                }
            }
        })).start();
    }
    
    /**
     * Same lock and flag as setVLTKeepAlive.
     */
    private void setPSLKeepAlive(boolean flag) {
        synchronized (lockDevice) {
            keepAliveDevice = flag;
        }
    }
    
    /**
     * Locked read of the shared keep-alive flag.
     */
    private boolean getPSLKeepAlive() {
        synchronized (lockDevice) {
            return keepAliveDevice;
        }
    }
    
    /**
     * Same steps as cleanupVLTDevice, but it unsubscribes the PSL listener; the device is captured
     * before the thread starts.
     */
    private void cleanupPSLDevice() {
        setPSLKeepAlive(false);
        final Device device = getSelectedDevice();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (device != null) {                
                    DataAccess.getInstance().unsubscribeFromUbTrackPSLDevice(device, ubTrackPSLDeviceListener);
                }
                DataAccess.getInstance().closeWebSocketProvider();
            }
        })).start();
    }

    /**
     * As the VLT listener does, this one applies the event to the selected device's model first,
     * then refreshes the pages with it, and only when initialDevice is a PSL device.
     */
    private WebSocketProvider.IUbTrackPSLDeviceListener ubTrackPSLDeviceListener = new WebSocketProvider.IUbTrackPSLDeviceListener() {
        @Override
        public void onPSLDeviceEvent(final  WebSocketProvider.UbTrackPSLDeviceEventInfo info) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // For PSL events the settings page is not refreshed; only the map, reports and
                    // details pages are.
                    if (initialDevice != null && initialDevice.getUbTrackDeviceType() == UBTRACKDEVICETYPE.PSL) {
                        Device device = getSelectedDevice();
                        if (device != null) {                            
                            device.updatePSLDevice(info);

                            FragmentMap frag = (FragmentMap)pagerAdapter.getFragment(FRAGMENTMAP);
                            if (frag != null && frag.isActive()) {
                                frag.refreshPSLDevice(device);
                            }
                            
                            FragmentReports frag2 = (FragmentReports)pagerAdapter.getFragment(FRAGMENTREPORTS);
                            if (frag2 != null && frag2.isActive()) {
                                frag2.refreshPSLDevice(device);
                            }
                            
                            FragmentDeviceDetails frag3 = (FragmentDeviceDetails)pagerAdapter.getFragment(FRAGMENTDEVICEDETAILS);
                            if (frag3 != null && frag3.isActive()) {
                                frag3.refreshPSLDevice(device);
                            }
                        }
                    }
                }
            });
        }
        // No action on timeouts or web errors, as in the VLT listener.
        @Override
        public void onTimedOut() { }
        @Override
        public void onWebError(UbWallResult res) { }
    };

    /**
     * Registers the map page, which getFragmentType does not recognise; the first instance stored
     * at index 0 is kept, and later ones are ignored.
     */
    public void saveMapFragment(Fragment frag) {
        AdapterViewPager adapter = (AdapterViewPager)viewPager.getAdapter();  
        if(adapter.fragments.get(FRAGMENTMAP) == null) {
            adapter.fragments.put(FRAGMENTMAP, (FragmentBase)frag);
        }
    }
    
    /**
     * Lets pages register themselves under their index. An existing entry is never replaced, so
     * the instance from getItem or from the first registration wins.
     */
    @Override
    public void saveFragment(Fragment frag) {
        int type = getFragmentType(frag);
        AdapterViewPager adapter = (AdapterViewPager)viewPager.getAdapter();  
        // An unrecognised fragment gets type -1 and is stored under key -1, which no page index
        // uses.
        if(adapter.fragments.get(type) == null) {
            adapter.fragments.put(type, (FragmentBase)frag);
        }
    }
    
    /**
     * Maps a page instance to its index by instanceof checks in a fixed order, the first match
     * winning; FragmentMap has no branch and yields -1.
     */
    private int getFragmentType(Fragment fragment) {
        int type = -1;
        if(fragment instanceof FragmentSelectDevice)
            type = FRAGMENTSELECTDEVICE;
        else if(fragment instanceof FragmentDeviceTypes)
            type = FRAGMENTDEVICETYPE;
        else if(fragment instanceof FragmentManageDevices)
            type = FRAGMENTDEVICES;
        else if(fragment instanceof FragmentDeviceDetails) 
            type = FRAGMENTDEVICEDETAILS;
        else if(fragment instanceof FragmentUbTrackSettings) 
            type = FRAGMENTUBTRACKSETTINGS;
        else if(fragment instanceof FragmentAlertSettings)
            type = FRAGMENTALERTSETTINGS;
        else if(fragment instanceof FragmentSharingSettings)
            type = FRAGMENTSHARINGSETTINGS;
        else if(fragment instanceof FragmentMore)
            type = FRAGMENTMORE;
        else if(fragment instanceof FragmentSpeed)
            type = FRAGMENTSPEED;
        else if(fragment instanceof FragmentAddAlertContact)
            type = FRAGMENTADDALERTCONTACT;
        else if(fragment instanceof FragmentLookupUser)
            type = FRAGMENTLOOKUPUSER;
        else if(fragment instanceof FragmentAddDevice)
            type = FRAGMENTADDDEVICE;
        else if(fragment instanceof FragmentAddDeviceInfo)
            type = FRAGMENTADDDEVICEINFO;
        else if(fragment instanceof FragmentProfile)
            type = FRAGMENTPROFILE;
        else if(fragment instanceof FragmentSetVal)
            type = FRAGMENTSETVAL;
        else if(fragment instanceof FragmentChangePassword)
            type = FRAGMENTCHANGEPASSWORD;
        else if(fragment instanceof FragmentReports)
            type = FRAGMENTREPORTS;
        else if(fragment instanceof FragmentReportEntries)
            type = FRAGMENTREPORTENTRIES;
        else if(fragment instanceof FragmentPreferences)
            type = FRAGMENTPREFERENCES;
        else if(fragment instanceof FragmentDeviceDiscovery)
            type = FRAGMENTDEVICEDISCOVERY;
        else if(fragment instanceof FragmentSafeZone)
            type = FRAGMENTSAFEZONE;
        else if(fragment instanceof FragmentGeoFences)
            type = FRAGMENTGEOFENCES;
        return type;
    }
    
    /**
     * Read by pages. setInitialDevice replaces the value without re-running initTabView or
     * changing any subscription.
     */
    public Device getInitialDevice() {
        return initialDevice;
    }    
    
    public void setInitialDevice(Device device) {
        this.initialDevice = device;
    }
    
    /**
     * Restarts the PSL or VLT subscription before replacing the list. The cleanup step reads
     * getSelectedDevice at once, so it unsubscribes the old selection, and the resubscribe about 2
     * s later reads the new one. Example: changing [A] to [B] unsubscribes A and then subscribes
     * B.
     */
    public void saveSelectedDevices(ArrayList<Device> list) {
        if (initialDevice != null && initialDevice.getUbTrackDeviceType() == UBTRACKDEVICETYPE.PSL) {
            onPSLChangedSelection();
        } else if (initialDevice != null && initialDevice.getUbTrackDeviceType() == UBTRACKDEVICETYPE.VLT) {
            onVLTChangedSelection();
        }
        // Entries are copied into the held list, so later changes to list do not alter the
        // selection.
        selectedDevices.clear();
        for (Device dev : list) {
            selectedDevices.add(dev);
        }
    }
    
    /**
     * Example: selection [B, C] returns B; an empty selection returns initialDevice, which may be
     * null.
     */
    public Device getSelectedDevice() {
        Device dev = initialDevice;
        if (selectedDevices != null && selectedDevices.size() > 0) {
            dev = selectedDevices.get(0);
        }
        return dev;
    }
    
    /**
     * Returns a new list holding the same Device objects, so callers may change the list freely,
     * but edits to a Device reach the shared model.
     */
    public ArrayList<Device> getSelectedDevices() {
        ArrayList<Device> devices = new ArrayList<Device>();
        if (selectedDevices != null) {
            for(Device dev : selectedDevices)
                devices.add(dev);
        }
        return devices;
    } 
    
    /**
     * -1 until setSelectedTripIndex is called.
     */
    public int getSelectedTripIndex() {
        return selectedTripIndex;
    }

    public void setSelectedTripIndex(int index) {
        this.selectedTripIndex = index;
    }

    /**
     * -1 until setSelectedDate is called.
     */
    public long getSelectedDate() {
        return selectedDate;
    }
    
    public void setSelectedDate(long date) {
        this.selectedDate = date;
    }
    
    /**
     * Keeps its own SparseArray of page instances keyed by position, filled by getItem and by the
     * activity's saveFragment and saveMapFragment, so the activity can find pages without asking
     * the FragmentManager.
     */
    private class AdapterViewPager extends FragmentPagerAdapter {
        /**
         * Application context passed to each page's newInstance.
         */
        private Context context = null;
        private SparseArray<FragmentBase> fragments = new SparseArray<FragmentBase>();
        
        public AdapterViewPager(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        /**
         * Returns null for a position whose page has not been created or registered.
         */
        public FragmentBase getFragment(int position) {
            return fragments.get(position);
        }
        
        /**
         * Returns null, so the adapter adds no state of its own to what the pager saves.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * Returns the cached instance when one exists, so a page registered through saveFragment
         * is reused rather than built again; otherwise it builds the page for position and caches
         * it.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            
            if (fragments.get(position) != null) {
                f = fragments.get(position);
            } else {
                // Positions 0 to 22 each have a case, matching getCount.
                switch (position) {
                    case FRAGMENTMAP:f = FragmentMap.newInstance(context); break;
                    case FRAGMENTSELECTDEVICE:f = FragmentSelectDevice.newInstance(context); break;
                    case FRAGMENTDEVICETYPE:f = FragmentDeviceTypes.newInstance(context); break;
                    case FRAGMENTDEVICES:f = FragmentManageDevices.newInstance(context); break;
                    case FRAGMENTDEVICEDETAILS:f = FragmentDeviceDetails.newInstance(context); break;
                    case FRAGMENTUBTRACKSETTINGS:f = FragmentUbTrackSettings.newInstance(context); break;
                    case FRAGMENTALERTSETTINGS:f = FragmentAlertSettings.newInstance(context); break;
                    case FRAGMENTSHARINGSETTINGS:f = FragmentSharingSettings.newInstance(context); break;
                    case FRAGMENTMORE:f = FragmentMore.newInstance(context); break;
                    case FRAGMENTSPEED:f = FragmentSpeed.newInstance(context); break;
                    case FRAGMENTADDALERTCONTACT:f = FragmentAddAlertContact.newInstance(context); break;
                    case FRAGMENTLOOKUPUSER:f = FragmentLookupUser.newInstance(context); break;
                    case FRAGMENTADDDEVICE:f = FragmentAddDevice.newInstance(context); break;
                    case FRAGMENTADDDEVICEINFO:f = FragmentAddDeviceInfo.newInstance(context); break;
                    case FRAGMENTPROFILE:f = FragmentProfile.newInstance(context); break;
                    case FRAGMENTSETVAL:f = FragmentSetVal.newInstance(context); break;
                    case FRAGMENTCHANGEPASSWORD:f = FragmentChangePassword.newInstance(context); break;
                    case FRAGMENTREPORTS:f = FragmentReports.newInstance(context); break;
                    case FRAGMENTREPORTENTRIES:f = FragmentReportEntries.newInstance(context); break;
                    case FRAGMENTPREFERENCES:f = FragmentPreferences.newInstance(context); break;
                    case FRAGMENTDEVICEDISCOVERY:f = FragmentDeviceDiscovery.newInstance(context); break;
                    case FRAGMENTSAFEZONE:f = FragmentSafeZone.newInstance(context); break;
                    case FRAGMENTGEOFENCES:f = FragmentGeoFences.newInstance(context); break;
                }
                if (fragments.get(position) == null) {
                    fragments.put(position, (FragmentBase)f);
                }
            }
            return f;
        }
        @Override
        public int getCount() {
            // 23 pages, the same count used as the offscreen limit.
            return FRAGMENTSSIZE;
        }
    }    
}
