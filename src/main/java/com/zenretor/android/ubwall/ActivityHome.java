/*
 * Home screen that shows the user's devices and gate groups, grouped by device type, either as a
 * three-column grid or as a list filtered by tabs, and sends taps and drawer choices on to other
 * screens. loadDevices fetches devices and device types on a worker thread, builds the shared
 * categories field, and posts back to the UI thread to draw the grid through populateDevices and
 * showDevices and the list through showListDevices. The tab handlers rebuild the list from that
 * same categories field without a new fetch. reloadProfile fetches the profile and firmware
 * updates in the background to update the unread badge and the drawer counters. Results from child
 * screens either trigger a reload or finish this activity.
 */
package com.zenretor.android.ubwall;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenretor.android.ubwall.base.ActionBarActivityBase;
import com.zenretor.android.ubwall.data.AspentaItem;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.DeviceType;
import com.zenretor.android.ubwall.data.FirmwareUpdate;
import com.zenretor.android.ubwall.data.Group;
import com.zenretor.android.ubwall.data.NotificationType;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.providers.JSONProvider;
import com.zenretor.android.ubwall.data.providers.PreferenceProvider;
import com.zenretor.android.ubwall.fragments.FragmentDrawer;
import com.zenretor.android.ubwall.lib.Size;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityHome extends ActionBarActivityBase implements FragmentDrawer.NavigationDrawerCallbacks {
    
    /**
     * Category list shared between threads. loadDevices replaces it from its worker thread, and
     * the tab handlers read it on the main thread to rebuild the list. buildDeviceCategories only
     * puts categories that hold at least one item into it.
     */
    ArrayList<ItemCategory> categories = new ArrayList<ItemCategory>();
    /**
     * Filter chosen by the tab bar. loadDevices reads it to pick which list builder runs, so a
     * refresh keeps the selected tab's subset. It starts as ALL, which matches the separator
     * pattern set in onCreate.
     */
    private DEVICEFILTER filter = DEVICEFILTER.ALL;
    private ScrollView scContent = null;
    private FragmentDrawer mNavigationDrawerFragment = null;
    private View ivNotCounter = null;
    private TextView txtNotCounter = null;
    /**
     * Created while the activity is constructed on the main thread, so every post and postDelayed
     * on it runs on the UI thread. Worker threads use it whenever they need to touch views.
     */
    private Handler handler = new Handler();
    /**
     * Grid thumbnail size in pixels, computed in onCreate from 60dp. The list adapter computes its
     * own 50dp size.
     */
    private Size imageSize = null;
    private LinearLayout llContent = null;
    private SwipeRefreshLayout swipeRefresh = null;
    private SwipeRefreshLayout swipeRefreshLayoutViewList = null;
    private ListView lstViewList = null;
    private View llTabs = null;
    private View llSeperatorLeft = null;
    private View llSeperatorRight = null;
    private ProgressDialog pDialog = null;
    
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell which child
     * screen returned, so they must stay distinct.
     */
    private final int REQUESTCODEADDDEVICE = 400;
    private final int REQUESTCODESETT = 401;
    private final int REQUESTCODELIVETRACKER = 402;
    private final int REQUESTCODENOTIFICATIONS = 403;
    private final int REQUESTCODEUBGATEDEVICE = 404;
    
    /**
     * Shared by grid slots and list rows. Each of them stores its AspentaItem as the view tag, and
     * the cast below relies on that.
     */
    private View.OnClickListener deviceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AspentaItem item = (AspentaItem)v.getTag();
            onDeviceClick(item);
        }
    };

    /**
     * Dispatches by item kind: trackers open the UbTrack screen, while gate devices and gate
     * groups open the UbGate screen. An item that passes none of the three checks is ignored.
     */
    private void onDeviceClick(AspentaItem item)
    {
        if (item.isUbTrackDevice())
        {
            openLiveTrackerDevice(item.getUbTrackDevice());
        } else if (item.isUbGateDevice()) {
            openUbGate(item.getUbGateDevice());
        } else if (item.isUbGateGroup()) {
            openUbGate(item.getUbGateGroup());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; any other result code leaves the home screen as it
        // is. After a device is added the reload uses noOpen true, so a lone new device is not
        // opened automatically.
        if (resultCode == RESULT_OK && requestCode == REQUESTCODEADDDEVICE) {
            loadDevices(true);
        } else if (resultCode == RESULT_OK && requestCode == REQUESTCODESETT) {
            // An OK result from settings, or from the notifications screen started by the toolbar
            // icon, closes the home screen as well.
            finish();
        } else if (resultCode == RESULT_OK && requestCode == REQUESTCODELIVETRACKER) {
            // From the tracker or gate screen, an OK result carrying an intent refreshes the
            // devices and the profile. An OK result with no intent closes this screen too.
            if (data != null)
            {
                // Shows the spinner at once, because loadDevices only sets it after its 300 ms
                // post.
                swipeRefresh.setRefreshing(true);
                loadDevices(true);
                reloadProfile();
            } else {
                finish();
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUESTCODENOTIFICATIONS) {
            finish();
        } else if (resultCode == RESULT_OK && requestCode == REQUESTCODEUBGATEDEVICE) {
            if (data != null)
            {
                swipeRefresh.setRefreshing(true);
                loadDevices(true);
                reloadProfile();
            } else {
                finish();
            }
        }
    }
    
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Profile profile = DataAccess.getInstance().getMyProfile();
        // This only turns the badge on; the notifications icon click hides it again. Counts above
        // 9 collapse to "9+", so 12 shows "9+" and 4 shows "4".
        if (profile != null && profile.getNotificationsUnreadCount() > 0) {
            ivNotCounter.setVisibility(View.VISIBLE);
            if (profile.getNotificationsUnreadCount() > 9) {
                txtNotCounter.setText("9+");
            }
            else {
                txtNotCounter.setText(String.valueOf(profile.getNotificationsUnreadCount()));
            }
            txtNotCounter.setVisibility(View.VISIBLE);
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
    protected void onCreate() {
        // Converts 60dp to pixels for the grid thumbnails. At a density of 2.0 this gives 120, and
        // the int cast drops any fraction.
        int imageWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        int imageHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        this.imageSize = new Size(imageWidth, imageHeight);

        scContent = (ScrollView)findViewById(R.id.scContent);
        llContent = (LinearLayout)findViewById(R.id.llContent);
        
        llSeperatorLeft = findViewById(R.id.llSeperatorLeft);
        llSeperatorRight = findViewById(R.id.llSeperatorRight);
        // All is the default filter, and this separator pattern is the same one the All tab's
        // click handler sets.
        llSeperatorLeft.setVisibility(View.INVISIBLE);
        llSeperatorRight.setVisibility(View.VISIBLE);
        
        this.ivNotCounter = findViewById(R.id.ivNotCounter);
        this.txtNotCounter = (TextView)findViewById(R.id.txtNotCounter);
        
        View ivAddDevice = findViewById(R.id.ivAddDevice);
        ivAddDevice.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityHome.this, FragmentActivityAddDevice.class);
                startActivityForResult(i, REQUESTCODEADDDEVICE);
            }
        });
        
        View ivDrawer = findViewById(R.id.ivDrawer);
        ivDrawer.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // mNavigationDrawerFragment is assigned later in onCreate, but always before a
                // click can be delivered.
                if (mNavigationDrawerFragment.isDrawerOpen())
                {
                    mNavigationDrawerFragment.closeDrawer();
                } else {
                    mNavigationDrawerFragment.openDrawer();
                }
            }
        });
        
        View ivNotifications = findViewById(R.id.ivNotifications);
        ivNotifications.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Hides the badge and resets the profile's unread count before opening the
                // notifications screen.
                ivNotCounter.setVisibility(View.INVISIBLE);
                txtNotCounter.setVisibility(View.INVISIBLE);
                Profile profile = DataAccess.getInstance().getMyProfile();
                if (profile != null) {
                    profile.resetNotificationsUnreadCount();
                }
                Intent i = new Intent(ActivityHome.this, ActivityNotifications.class);
                // Started for result with REQUESTCODENOTIFICATIONS, so an OK result finishes this
                // activity. openNotifications from the drawer uses plain startActivity and never
                // reaches onActivityResult.
                startActivityForResult(i, REQUESTCODENOTIFICATIONS);
            }
        });

        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_containergrid);
        // The grid and list swipe layouts both trigger the same full reload: devices with noOpen
        // true, plus the profile.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDevices(true);
                reloadProfile();
            }
        });
        
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.drawable.color_blue),
                getResources().getColor(R.drawable.color_white),
                getResources().getColor(R.drawable.color_blue),
                getResources().getColor(R.drawable.color_white));        

        lstViewList = (ListView)findViewById(R.id.lstViewList);
        swipeRefreshLayoutViewList = (SwipeRefreshLayout)findViewById(R.id.swipe_containerlist);
        swipeRefreshLayoutViewList.setColorSchemeColors(getResources().getColor(R.drawable.color_blue),
                getResources().getColor(R.drawable.color_white),
                getResources().getColor(R.drawable.color_blue),
                getResources().getColor(R.drawable.color_white));        
        swipeRefreshLayoutViewList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDevices(true);
                reloadProfile();
            }
        });
        
        llTabs = findViewById(R.id.llTabs);
        
        // initShowLevel must run after swipeRefresh, swipeRefreshLayoutViewList, lstViewList,
        // scContent and llTabs are looked up, since it sets their visibility straight away.
        // Swapping the order would dereference null fields.
        initShowLevel();
        initTabs();
        
        // Extras present when this screen is opened from a notification. The type defaults to -1
        // when the key is absent.
        String imsi = null;
        int type = -1;
        if (this.getIntent() != null)
        {
            Bundle b = this.getIntent().getExtras();
            if (b != null)
            {
                imsi = b.getString("imsi");
                type = b.getInt("notificationtype", -1);
            }

        }
        // Notification types that open the tracker screen directly
        if (imsi != null && NotificationType.opensTracker(type))
        {
            // noOpen is true here so that loadDevices does not also auto-open a sole device on top
            // of the tracker screen that openUbTrackDevice starts right after.
            loadDevices(true);
            openUbTrackDevice(type, imsi);
        }
        else {
            // Normal launch. noOpen false lets populateDevices open the user's only device
            // directly.
            loadDevices(false);
        }
        
        mNavigationDrawerFragment = (FragmentDrawer)this.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // reloadProfile comes after the drawer is set up, because the runnables it posts call
        // setFirmwareUpdatesCount and setNotificationsCount on the drawer fragment.
        reloadProfile();
        checkGCM();
    }
    
    @Override
    protected void onSaveState(Bundle outState) {
        
    }
    
    @Override
    protected int getContentView() {
        return R.layout.activityhome;
    }
    

    /**
     * Wires the three filter tabs. Each handler restyles all three tabs, sets the filter, and
     * rebuilds the list from the current categories without a network call. The grid is not
     * touched.
     */
    private void initTabs()
    {
        final View tabAll = findViewById(R.id.llTabAll);
        final View tabOwned = findViewById(R.id.llTabOwned);
        final View tabShared = findViewById(R.id.llTabShared);
        final TextView txtAll = (TextView)findViewById(R.id.txtTabAll);
        final TextView txtOwned = (TextView)findViewById(R.id.txtTabOwned);
        final TextView txtShared = (TextView)findViewById(R.id.txtTabShared);

        tabAll.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                llSeperatorLeft.setVisibility(View.INVISIBLE);
                llSeperatorRight.setVisibility(View.VISIBLE);
                txtAll.setTextColor(getResources().getColor(R.drawable.font_white_color));
                txtOwned.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
                txtShared.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
                tabAll.setBackgroundResource(R.drawable.buttonhollowblueselected);
                tabOwned.setBackgroundResource(R.drawable.selector_button_tabblue);
                tabShared.setBackgroundResource(R.drawable.selector_button_tabblue);
                // Saving the filter makes the next loadDevices build the same kind of list.
                filter = DEVICEFILTER.ALL;
                ArrayList<AspentaItem> items = buildAllAspentaItems(categories);
                showListDevices(items);
            }
        });
        tabOwned.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // With Owned selected both separators are hidden. All shows only the right
                // separator and Shared shows only the left one.
                llSeperatorLeft.setVisibility(View.INVISIBLE);
                llSeperatorRight.setVisibility(View.INVISIBLE);
                txtAll.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
                txtOwned.setTextColor(getResources().getColor(R.drawable.font_white_color));
                txtShared.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
                tabAll.setBackgroundResource(R.drawable.selector_button_tabblue);
                tabOwned.setBackgroundResource(R.drawable.buttonhollowblueselected);
                tabShared.setBackgroundResource(R.drawable.selector_button_tabblue);
                filter = DEVICEFILTER.OWNED;
                ArrayList<AspentaItem> items = buildOwnedAspentaItems(categories);
                showListDevices(items);
            }
        });
        tabShared.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                llSeperatorLeft.setVisibility(View.VISIBLE);
                llSeperatorRight.setVisibility(View.INVISIBLE);
                txtAll.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
                txtOwned.setTextColor(getResources().getColorStateList(R.color.selector_font_blue));
                txtShared.setTextColor(getResources().getColor(R.drawable.font_white_color));
                tabAll.setBackgroundResource(R.drawable.selector_button_tabblue);
                tabOwned.setBackgroundResource(R.drawable.selector_button_tabblue);
                tabShared.setBackgroundResource(R.drawable.buttonhollowblueselected);
                filter = DEVICEFILTER.SHARED;
                ArrayList<AspentaItem> items = buildSharedAspentaItems(categories);
                showListDevices(items);
            }
        });
    }
    
    
    /**
     * Restores the remembered layout. A preference value of 0 shows the grid (the scroll view
     * inside swipeRefresh) and hides the tabs; any other value shows the list with its tabs. The
     * toggle icon's tag tracks the mode (null for grid, 1 for list), and each click flips it and
     * writes 0 or 1 back to the preference.
     */
    private void initShowLevel()
    {
        final ImageView ivShowView = (ImageView)findViewById(R.id.ivSett);
        // The stored value is cast to Integer and unboxed, so the preference must hold an Integer.
        int viewType = (Integer)DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.REMEMBEREDVIEWTYPE);
        if (viewType == 0)
        {
            llTabs.setVisibility(View.GONE);
            ivShowView.setTag(null);
            this.swipeRefreshLayoutViewList.setVisibility(View.GONE);
            this.swipeRefreshLayoutViewList.setRefreshing(false);
            this.lstViewList.setVisibility(View.GONE);
            this.swipeRefresh.setVisibility(View.VISIBLE);
            this.scContent.fullScroll(ScrollView.FOCUS_UP);
            this.scContent.setVisibility(View.VISIBLE);
            // The icon shows the mode a click switches to: the list icon while the grid is
            // showing, and the grid icon while the list is showing.
            ivShowView.setImageResource(R.drawable.selector_listview);
        } else {
            llTabs.setVisibility(View.VISIBLE);
            ivShowView.setTag(1);
            this.swipeRefreshLayoutViewList.setVisibility(View.VISIBLE);
            this.swipeRefresh.setRefreshing(false);
            this.lstViewList.setSelection(0);
            this.lstViewList.setVisibility(View.VISIBLE);
            this.swipeRefresh.setVisibility(View.GONE);
            this.scContent.setVisibility(View.GONE);
            ivShowView.setImageResource(R.drawable.selector_gridview);
        }
        
        ivShowView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A null tag means the grid is showing, so this branch switches to the list and
                // stores 1.
                if (v.getTag() == null)
                {
                    llTabs.setVisibility(View.VISIBLE);
                    v.setTag(1);
                    swipeRefreshLayoutViewList.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                    lstViewList.setSelection(0);
                    lstViewList.setVisibility(View.VISIBLE);
                    swipeRefresh.setVisibility(View.GONE);
                    scContent.setVisibility(View.GONE);
                    ((ImageView)v).setImageResource(R.drawable.selector_gridview);
                    // Persisting here makes the next onCreate restore this layout through the
                    // branch above.
                    DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.REMEMBEREDVIEWTYPE, Integer.valueOf(1));
                } else {
                    llTabs.setVisibility(View.GONE);
                    v.setTag(null);
                    swipeRefreshLayoutViewList.setVisibility(View.GONE);
                    swipeRefreshLayoutViewList.setRefreshing(false);
                    lstViewList.setVisibility(View.GONE);
                    swipeRefresh.setVisibility(View.VISIBLE);
                    scContent.fullScroll(ScrollView.FOCUS_UP);
                    scContent.setVisibility(View.VISIBLE);
                    ((ImageView)v).setImageResource(R.drawable.selector_listview);
                    DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.REMEMBEREDVIEWTYPE, Integer.valueOf(0));
                }
            }
        });
    }
    
    /**
     * Opens the tracker screen from notification extras (imsi and notification type) instead of
     * from a Device. Both paths use REQUESTCODELIVETRACKER, so onActivityResult treats their
     * results the same way.
     */
    private void openUbTrackDevice(int type, String imsi)
    {
        Bundle extras = new Bundle();
        extras.putString("imsi", imsi);
        extras.putInt("notificationtype", type);
        Intent i = new Intent(this, FragmentActivityUbTrack.class);
        i.putExtras(extras);
        startActivityForResult(i, REQUESTCODELIVETRACKER);
    }
    
    
    /**
     * A null device starts nothing.
     */
    private void openLiveTrackerDevice(Device dev)
    {
        if (dev != null)
        {
            Bundle extras = new Bundle();
            extras.putParcelable("device", dev);
            Intent i = new Intent(this, FragmentActivityUbTrack.class);
            i.putExtras(extras);
            startActivityForResult(i, REQUESTCODELIVETRACKER);
        }
    }
    
    /**
     * Accepts a Device or a Group and stores it under "device" or "group" respectively. Any other
     * non-null object still starts the gate screen, with empty extras; null starts nothing.
     */
    private void openUbGate(Object obj)
    {
        if (obj != null)
        {
            Bundle extras = new Bundle();
            if (obj instanceof Device)
            {
                extras.putParcelable("device", (Device)obj);
            } else if (obj instanceof Group) {
                extras.putParcelable("group", (Group)obj);
            }
            Intent i = new Intent(this, FragmentActivityUbGate.class);
            i.putExtras(extras);
            startActivityForResult(i, REQUESTCODEUBGATEDEVICE);
        }
    }
    
    /**
     * Calls registerForGCM only when Google Play services reports SUCCESS. The call runs on a new
     * thread so it stays off the UI thread; any other status skips it silently.
     */
    private void checkGCM()
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS)
        {
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    DataAccess.getInstance().registerForGCM();   
                }
            }).start();
        }
    }
    
    /**
     * Fetches the user profile on a worker thread and, on success, also fetches the available
     * firmware updates. The update count and the unread count reach the drawer and the badge
     * through handler posts, because views may only be touched on the UI thread. A failed profile
     * fetch posts nothing.
     */
    private void reloadProfile()
    {
        
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                UbWallResult res = DataAccess.getInstance().getUserProfile();
                // The instanceof checks guard the casts below; a payload of any other type is
                // treated like a failure.
                if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS && res.getData() != null && res.getData() instanceof Profile)
                {
                    final Profile profile = (Profile)res.getData();
                    UbWallResult result = DataAccess.getInstance().getAvailableFirmwareUpdates();
                    if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS && result.getData() != null && result.getData() instanceof ArrayList) {
                        ArrayList<FirmwareUpdate> updates = (ArrayList<FirmwareUpdate>)result.getData();
                        // The count is the size of the returned list. For example, three pending
                        // updates give a drawer count of 3. A failed updates fetch skips only this
                        // step, and the unread check below still runs.
                        profile.setFirmwareUpdatesCnt(updates.size());
                        handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                mNavigationDrawerFragment.setFirmwareUpdatesCount(profile.getFirmwareUpdatesCnt());
                            }
                        });
                    }
                    
                    // A zero unread count leaves the badge and the drawer count untouched; they
                    // are not cleared here.
                    if (profile.getNotificationsUnreadCount() > 0) {
                        handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                ivNotCounter.setVisibility(View.VISIBLE);
                                if (profile.getNotificationsUnreadCount() > 9) {
                                    txtNotCounter.setText("9+");
                                }
                                else {
                                    txtNotCounter.setText(String.valueOf(profile.getNotificationsUnreadCount()));
                                }
                                txtNotCounter.setVisibility(View.VISIBLE);
                                mNavigationDrawerFragment.setNotificationsCount(profile.getNotificationsUnreadCount());
                            }
                        });
                    }
                }
            }
        }).start();
    }
    
    /**
     * When noOpen is false and the result has exactly one category holding exactly one item,
     * populateDevices opens that item directly. Every other case only draws the devices.
     */
    private void loadDevices(final boolean noOpen)
    {
        // All the work is deferred 300 ms through the handler, and the worker thread then sleeps
        // another 300 ms, so the request starts about 600 ms after the call. The spinners are
        // started inside the post, on the UI thread.
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                swipeRefreshLayoutViewList.setRefreshing(true);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {Thread.sleep(300);} catch (Exception e){}
                        ArrayList<Device> devices = null;
                        // The fetch, buildDeviceCategories and the list builders all run on this
                        // worker thread; only the drawing is posted back.
                        UbWallResult res = DataAccess.getInstance().getUbWallDevicesForUser();
                        ArrayList<AspentaItem> items = new ArrayList<AspentaItem>();
                        if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS && res.getData() != null && res.getData() instanceof JSONProvider.DevicesForUser)
                        {
                            JSONProvider.DevicesForUser devicesForUser = (JSONProvider.DevicesForUser)res.getData();
                            devices = devicesForUser.ubTrackDevices;
                            // res is replaced by the device type result. The code that
                            // populateDevices later checks is therefore SUCCESS only when both
                            // requests succeeded; if the first request fails, res still holds that
                            // failure.
                            res = DataAccess.getInstance().getDeviceTypes();
                            if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS && res.getData() != null && res.getData() instanceof ArrayList) {
                                ArrayList<DeviceType> deviceTypes = (ArrayList<DeviceType>)res.getData();
                                // This writes the shared categories field from the worker thread,
                                // while the tab handlers read it on the main thread.
                                categories = buildDeviceCategories(devicesForUser, deviceTypes);
                                
                                if (filter == DEVICEFILTER.ALL)
                                {
                                    // The list subset follows the current tab, so a refresh does
                                    // not reset the filter.
                                    items = buildAllAspentaItems(categories);
                                } else if (filter == DEVICEFILTER.OWNED) {
                                    items = buildOwnedAspentaItems(categories);
                                } else {
                                    items = buildSharedAspentaItems(categories);
                                }
                            }
                        }
                        final UbWallResult result = res;
                        // Never null: it is an empty list when the device fetch failed.
                        final ArrayList<Device> myDevices = devices == null ? new ArrayList<Device>() : devices;
                        if (categories == null)
                        {
                            categories = new ArrayList<ItemCategory>();
                        }
                        // Replaces the payload with the category list, which is what
                        // populateDevices casts to. On failure it holds whatever categories held
                        // before, but populateDevices then only shows the error.
                        result.setData(categories);
                        
                        final ArrayList<AspentaItem> aspentaItems = items;
                        
                        // Back on the UI thread, the spinners stop, the grid is drawn (or a sole
                        // item opened), and the list adapter is replaced. On failure items is
                        // still the empty list, so the list is cleared while the grid keeps its
                        // old content.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                swipeRefresh.setRefreshing(false);
                                swipeRefreshLayoutViewList.setRefreshing(false);
                                populateDevices(noOpen, result, myDevices);
                                showListDevices(aspentaItems);
                            }
                        });
                    }

                }).start();
            }
        }, 300);
    }
    
    /**
     * Builds the Owned list: devices whose isShared is false, plus every gate group, with each
     * category introduced by one header item. The header is added lazily with the first matching
     * item, so a category that holds only shared devices gets no header. Example: category A with
     * a shared tracker and an owned gate device yields [header A, gate device].
     */
    private ArrayList<AspentaItem> buildOwnedAspentaItems(ArrayList<ItemCategory> categories)
    {
        ArrayList<AspentaItem> items = new ArrayList<AspentaItem>();
        for (ItemCategory cat: categories)
        {
            boolean flag = false;
            for (AspentaItem item: cat.items)
            {
                // getDevice is only called for tracker and gate device items.
                if (item.isUbTrackDevice() || item.isUbGateDevice())
                { 
                    if (!item.getDevice().isShared())
                    {
                        if (flag == false)
                        {
                            flag = true;
                            items.add(new AspentaItem(cat.devType.getName()));
                        }
                        items.add(item);
                    }
                } else if (item.isUbGateGroup()) {
                    if (flag == false)
                    {
                        flag = true;
                        items.add(new AspentaItem(cat.devType.getName()));
                    }
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Mirror of the owned builder that keeps only devices whose isShared is true; gate groups are
     * never included. Headers are again added only for categories that contribute at least one
     * item.
     */
    private ArrayList<AspentaItem> buildSharedAspentaItems(ArrayList<ItemCategory> categories)
    {
        ArrayList<AspentaItem> items = new ArrayList<AspentaItem>();
        for (ItemCategory cat: categories)
        {
            boolean flag = false;
            for (AspentaItem item: cat.items)
            {
                if (item.isUbTrackDevice() || item.isUbGateDevice())
                { 
                    if (item.getDevice().isShared())
                    {
                        if (flag == false)
                        {
                            flag = true;
                            items.add(new AspentaItem(cat.devType.getName()));
                        }
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Unfiltered list: one header item per category followed by all of its items. Categories from
     * buildDeviceCategories always hold at least one item, so no header stands alone.
     */
    private ArrayList<AspentaItem> buildAllAspentaItems(ArrayList<ItemCategory> categories)
    {
        ArrayList<AspentaItem> items = new ArrayList<AspentaItem>();
        for (ItemCategory cat: categories)
        {
            items.add(new AspentaItem(cat.devType.getName()));
            for (AspentaItem item: cat.items)
            {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Overload that flattens the raw fetch result into trackers, then gate devices, then groups,
     * with no headers and no grouping by type.
     */
    private ArrayList<AspentaItem> buildAllAspentaItems(JSONProvider.DevicesForUser devicesForUser, ArrayList<DeviceType> deviceTypes)
    {
        ArrayList<AspentaItem> items = new ArrayList<AspentaItem>();
        for (Device dev: devicesForUser.ubTrackDevices)
        {
            items.add(new AspentaItem(dev));
        }

        for (Device dev: devicesForUser.ubGateDevices)
        {
            items.add(new AspentaItem(dev));
        }
        
        for (Group grp: devicesForUser.ubGateGroups)
        {
            items.add(new AspentaItem(grp));
        }        
        return items;
    }

    /**
     * Groups tracker devices, gate devices and gate groups by device type name. A map from type
     * name to category is built from deviceTypes, keeping the first DeviceType when names repeat,
     * and items whose type name has no match are dropped. The returned list holds only categories
     * that received an item, in the order they first received one. Example: types [A, B] with a
     * tracker of type B and a gate device of type A give [B, A].
     */
    private ArrayList<ItemCategory> buildDeviceCategories(JSONProvider.DevicesForUser devicesForUser, ArrayList<DeviceType> deviceTypes)
    {
        HashMap<String,ItemCategory> mapDeviceCategories = new HashMap<String,ItemCategory>();
        ArrayList<ItemCategory> list = new ArrayList<ItemCategory>();
        for (DeviceType dType: deviceTypes)
        {
            if (!mapDeviceCategories.containsKey(dType.getName()))
            {
                ItemCategory devCat = new ItemCategory();
                devCat.devType = dType;
                mapDeviceCategories.put(dType.getName(), devCat);
            }
        }
        
        // Trackers are placed first, so their categories come first in the returned list.
        for (Device dev: devicesForUser.ubTrackDevices)
        {
            if (mapDeviceCategories.containsKey(dev.getDeviceTypeName()))
            {
                ItemCategory devCat = mapDeviceCategories.get(dev.getDeviceTypeName());
                devCat.items.add(new AspentaItem(dev));
                // Only tracker devices get their class name set from the category's type name.
                dev.setDeviceClassName(devCat.devType.getName());
                // ItemCategory does not override equals, so contains compares by identity, which
                // keeps each category from being added twice.
                if (!list.contains(devCat))
                {
                    list.add(devCat);
                }
            }
        }
        
        for (Device dev: devicesForUser.ubGateDevices)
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
        
        for (Group grp: devicesForUser.ubGateGroups)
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
     * Runs on the UI thread with the result prepared by loadDevices, whose data is the category
     * list. A failure code shows the error and leaves the grid as it was.
     */
    private void populateDevices(boolean noOpen, UbWallResult res, ArrayList<Device> myDevices)
    {
        final UbWallResult result = res;
        if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
        {
            if (result.getData() != null && result.getData() instanceof ArrayList)
            {
                final ArrayList<ItemCategory> categories = (ArrayList<ItemCategory>)result.getData();

                if (!noOpen && categories.size() == 1 && categories.get(0).items.size() == 1)
                {
                    onDeviceClick(categories.get(0).items.get(0));
                    // When a sole item is opened, the grid is drawn 1500 ms later rather than at
                    // once.
                    handler.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            showDevices(categories);
                        }
                    }, 1500);
                } else {
                    showDevices(categories);
                }

            }
        } else {
            displayErrorMessage(result);
        }
    }
    
    /**
     * Builds a new adapter on every call instead of updating the old one; the adapter keeps the
     * list it is given.
     */
    private void showListDevices(ArrayList<AspentaItem> items)
    {
        AdapterItems adapter = new AdapterItems(this, R.layout.view_listitemaspenta, items);
        lstViewList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * The grid is always cleared first, so an empty list leaves it empty.
     */
    private void showDevices(ArrayList<ItemCategory> categories)
    {
        llContent.removeAllViews();
        if (categories.size() > 0)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View deviceRow = null;
            View llDevice2 = null;
            View llDevice3 = null;
            // Lays out each non-empty category as a header followed by rows of three slots.
            // Example: five items give two rows, items 0 to 2 in the first and items 3 and 4 in
            // the second, whose third slot stays invisible.
            for (ItemCategory value: categories)
            {
                if (value.items.size() != 0)
                {
                    // Categories with no items get no header at all.
                    View header = inflater.inflate(R.layout.view_devicetypeheader, null, false);
                    TextView txtTitle = (TextView)header.findViewById(R.id.txtDeviceType);
                    txtTitle.setText(value.devType.getName());
                    header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    llContent.addView(header);
                    for (int j = 0; j < value.items.size(); ++j)
                    {
                        ImageView ivDevice = null;
                        AspentaItem item = value.items.get(j);
                        // Indexes 0, 3, 6 and so on start a new row. deviceRow, llDevice2 and
                        // llDevice3 are kept across iterations so the next two items fill the same
                        // row. j restarts at 0 for each category, so a row never spans two
                        // categories.
                        if (j % 3 == 0)
                        {
                            deviceRow = inflater.inflate(R.layout.view_devicerow, null, false);
                            View llDevice1 = deviceRow.findViewById(R.id.llDevice1);
                            llDevice2 = deviceRow.findViewById(R.id.llDevice2);
                            llDevice3 = deviceRow.findViewById(R.id.llDevice3);
                            // INVISIBLE rather than GONE keeps these slots' space in the row until
                            // an item fills them.
                            llDevice2.setVisibility(View.INVISIBLE);
                            llDevice3.setVisibility(View.INVISIBLE);
                            TextView txtDevice1 = (TextView)llDevice1.findViewById(R.id.txtDevice1);
                            ivDevice = (ImageView)llDevice1.findViewById(R.id.ivDevice1);
                            View rlDeviceImage1 = (View)deviceRow.findViewById(R.id.rlDeviceImage1);
                            rlDeviceImage1.setOnClickListener(deviceClickListener);
                            txtDevice1.setText(item.getName());
                            rlDeviceImage1.setTag(item);
                            llContent.addView(deviceRow);
                        } else if (j % 3 == 2) {
                            llDevice3.setVisibility(View.VISIBLE);
                            TextView txtDevice3 = (TextView)llDevice3.findViewById(R.id.txtDevice3);
                            ivDevice = (ImageView)llDevice3.findViewById(R.id.ivDevice3);
                            View rlDeviceImage3 = (View)deviceRow.findViewById(R.id.rlDeviceImage3);
                            rlDeviceImage3.setOnClickListener(deviceClickListener);
                            txtDevice3.setText(item.getName());
                            rlDeviceImage3.setTag(item);
                        } else if (j % 3 == 1) {
                            llDevice2.setVisibility(View.VISIBLE);
                            TextView txtDevice2 = (TextView)llDevice2.findViewById(R.id.txtDevice2);
                            ivDevice = (ImageView)llDevice2.findViewById(R.id.ivDevice2);
                            View rlDeviceImage2 = (View)deviceRow.findViewById(R.id.rlDeviceImage2);
                            rlDeviceImage2.setOnClickListener(deviceClickListener);
                            txtDevice2.setText(item.getName());
                            rlDeviceImage2.setTag(item);
                        }
                        // The device type's icon is the default picture; a non-empty item picture
                        // overrides it.
                        String url = value.devType.getIcon();
                        if (item.getPicture() != null && item.getPicture().length() > 0)
                        {
                            url = item.getPicture();
                        }
                        // ivDevice is the image of whichever slot was just filled, and the
                        // callback sets the bitmap on the view it is handed.
                        DataAccess.getInstance().getImage(ivDevice, url, this.imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher() {

                            @Override
                            public void onBitmapReady(View view, Bitmap b) {
                                ((ImageView)view).setImageBitmap(b);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * One device type together with its items. There is no equals override, so instances compare
     * by identity.
     */
    private class ItemCategory {
        private DeviceType devType = null;
        private ArrayList<AspentaItem> items = new ArrayList<AspentaItem>();
    }
    
    /**
     * Which subset the list view shows; the tabs set it and loadDevices reads it.
     */
    private enum DEVICEFILTER {
        OWNED,
        SHARED,
        ALL
    }
    
    /**
     * List adapter that renders header items and device or group items with the same row layout,
     * switching its parts on and off per item. Its count comes from the list passed to the
     * constructor.
     */
    private class AdapterItems extends ArrayAdapter<AspentaItem> {

        private LayoutInflater inflater = null;
        private ArrayList<AspentaItem> itemList = null;
        private int resourceID = -1;
        private Size imageSize = null;

        public AdapterItems(Context context, int resourceId, ArrayList<AspentaItem> list) {
            super(context, resourceId, list);
            resourceID = resourceId;
            itemList = list;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // List thumbnails are 50dp, smaller than the 60dp grid icons.
            int imageWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            int imageHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            imageSize = new Size(imageWidth, imageHeight);
        }

        @Override
        public AspentaItem getItem(int pos) {
            AspentaItem item = null;
            // A position past the end returns null instead of throwing.
            if (itemList != null && itemList.size() > pos) {
                item = itemList.get(pos);
            }
            return item;
        }

        /**
         * Counts the list passed in; a null list would fail here.
         */
        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final AspentaItem item = getItem(position);
            // Recycled views are reused, so both branches below set every part's visibility
            // explicitly. Leaving one out would show stale parts from another row type.
            if (convertView == null) {
                view = inflater.inflate(resourceID, null);
            }
            // The tag carries the item for deviceClickListener, which is attached to header rows
            // as well.
            view.setTag(item);
            
            view.setBackgroundResource(R.drawable.selector_whitetransparent);
            view.setOnClickListener(deviceClickListener);

            View llHeader = view.findViewById(R.id.llHeader);
            TextView txtHeader = (TextView)view.findViewById(R.id.txtHeader);
            TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
            TextView txtSubtitle = (TextView)view.findViewById(R.id.txtSubtext);
            final ImageView ivImage = (ImageView)view.findViewById(R.id.ivImage);
            // The image's tag records which item this view currently shows; the asynchronous
            // callback below compares against it.
            ivImage.setTag(item);
            final ImageView ivBatteryLevel = (ImageView)view.findViewById(R.id.ivBatteryLevel);
            final TextView txtBatteryLevel = (TextView)view.findViewById(R.id.txtBatteryLevel);
            View llSeperator = view.findViewById(R.id.llSeperator);
            if (item.isHeader()) {
                llSeperator.setVisibility(View.GONE);
                llHeader.setVisibility(View.VISIBLE);
                txtTitle.setVisibility(View.GONE);
                txtSubtitle.setVisibility(View.GONE);
                txtBatteryLevel.setVisibility(View.GONE);
                ivBatteryLevel.setVisibility(View.GONE);
                ivImage.setVisibility(View.GONE);
                txtHeader.setText(item.getName());
            } else {
                llSeperator.setVisibility(View.VISIBLE);
                llHeader.setVisibility(View.GONE);
                txtTitle.setVisibility(View.VISIBLE);
                txtSubtitle.setVisibility(View.VISIBLE);
                txtBatteryLevel.setVisibility(View.VISIBLE);
                ivBatteryLevel.setVisibility(View.VISIBLE);
                ivImage.setVisibility(View.VISIBLE);
                txtTitle.setText(item.getName());
                if (item.isUbTrackDevice())
                {
                    txtSubtitle.setText(item.getDevice().getLastSeen());
                    ivBatteryLevel.setImageResource(getBatteryImageResourceID(item.getDevice().getBatteryLevel(), item.getDevice().isCharging()));
                    txtBatteryLevel.setText(getBatteryLevel(item.getDevice().getBatteryLevel(), item.getDevice().isCharging()));
                } else if (item.isUbGateDevice()) {
                    // The subtitle was just made visible above, so gate devices hide it
                    // afterwards.
                    txtSubtitle.setVisibility(View.GONE);
                    ivBatteryLevel.setImageResource(getBatteryImageResourceID(item.getDevice().getBatteryLevel(), item.getDevice().isCharging()));
                    txtBatteryLevel.setText(getBatteryLevel(item.getDevice().getBatteryLevel(), item.getDevice().isCharging()));
                } else if (item.isUbGateGroup()) {
                    ivBatteryLevel.setVisibility(View.GONE);
                    txtBatteryLevel.setVisibility(View.GONE);
                    // A group's subtitle is its device count formatted for the default locale,
                    // followed by a string resource; 3 devices give "3 " plus that text.
                    txtSubtitle.setText(DecimalFormat.getInstance().format(item.getUbGateGroup().getDevices().size()) + " " + getResources().getString(R.string.generic_devices1));
                }
                
                // Tries the in-memory cache first. Setting a null bitmap also clears the image a
                // recycled view still holds.
                Bitmap b = DataAccess.getInstance().getImageFromMemory(item.getPicture(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL);
                ivImage.setImageBitmap(b);
                if (b == null)
                {
                    // On a cache miss the image is fetched asynchronously and applied on the UI
                    // thread.
                    DataAccess.getInstance().getImage(item.getPicture(), imageSize, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher() {
                        
                        @Override
                        public void onBitmapReady(final Bitmap b) {
                            handler.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    // The view may have been recycled for another item while the
                                    // fetch ran. Comparing the tag by identity drops a bitmap
                                    // meant for an earlier item.
                                    if (ivImage.getTag() == item) {
                                        ivImage.setImageBitmap(b);
                                    }
                                }
                            });
                        }
                    });
                }
            }

            return view;
        }
    }

    /**
     * Each drawer callback passes 300 to sleepAndRunOnUIThread and starts its screen with plain
     * startActivity, so none of them reaches onActivityResult.
     */
    @Override
    public void openNotifications() {
        sleepAndRunOnUIThread(300, new ActionBarActivityBase.IRunAfterSleep() {
            @Override
            public void onWake() {
                Profile profile = DataAccess.getInstance().getMyProfile();
                if (profile != null) {
                    // Resets the unread count as the toolbar icon does, but leaves the badge
                    // visibility alone.
                    profile.resetNotificationsUnreadCount();
                }
                Intent i = new Intent(ActivityHome.this, ActivityNotifications.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void openFirmwareUpdates() {
        sleepAndRunOnUIThread(300, new ActionBarActivityBase.IRunAfterSleep() {
            @Override
            public void onWake() {
                Intent i = new Intent(ActivityHome.this, FragmentActivityFirmwareUpdates.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void openAccountInformation() {
        sleepAndRunOnUIThread(300, new ActionBarActivityBase.IRunAfterSleep() {
            @Override
            public void onWake() {
                Intent i = new Intent(ActivityHome.this, FragmentActivitySett.class);
                Bundle extras = new Bundle();
                // The three settings entries differ only in the "open" extra that selects the
                // section.
                extras.putString("open", "accountinformation");
                i.putExtras(extras);
                startActivity(i);
            }
        });
    }

    @Override
    public void openUserPreferences() {
        sleepAndRunOnUIThread(300, new ActionBarActivityBase.IRunAfterSleep() {
            @Override
            public void onWake() {
                Intent i = new Intent(ActivityHome.this, FragmentActivitySett.class);
                Bundle extras = new Bundle();
                extras.putString("open", "userpreferences");
                i.putExtras(extras);
                startActivity(i);
            }
        });
    }

    @Override
    public void openChangePassword() {
        sleepAndRunOnUIThread(300, new ActionBarActivityBase.IRunAfterSleep() {
            @Override
            public void onWake() {
                Intent i = new Intent(ActivityHome.this, FragmentActivitySett.class);
                Bundle extras = new Bundle();
                extras.putString("open", "changepassword");
                i.putExtras(extras);
                startActivity(i);
            }
        });
    }

    @Override
    public void openSubscriptions() {
        sleepAndRunOnUIThread(300, new ActionBarActivityBase.IRunAfterSleep() {
            @Override
            public void onWake() {
                Intent i = new Intent(ActivityHome.this, ActivitySubscriptions.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void openPaymentHistory() {
        sleepAndRunOnUIThread(300, new ActionBarActivityBase.IRunAfterSleep() {
            @Override
            public void onWake() {
                Intent i = new Intent(ActivityHome.this, ActivityPurchaseHistory.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void openSupport() {
        sleepAndRunOnUIThread(300, new ActionBarActivityBase.IRunAfterSleep() {
            @Override
            public void onWake() {
                Intent i = new Intent(ActivityHome.this, ActivitySupport.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void logout() {
        sleepAndRunOnUIThread(300, new ActionBarActivityBase.IRunAfterSleep() {
            @Override
            public void onWake() {
                // This dialog is a local variable, separate from the pDialog field that onPause
                // dismisses. Only the posted runnable below dismisses it.
                final ProgressDialog pDialog  =  ProgressDialog.show(ActivityHome.this, "", getResources().getString(R.string.generic_progress));
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        // The logout request runs on a worker thread, and its result is applied on
                        // the UI thread through the handler.
                        final UbWallResult res = DataAccess.getInstance().logout();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pDialog.dismiss();
                                // On success the welcome screen opens and home finishes; otherwise
                                // the error is shown and the user stays on this screen.
                                if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
                                {
                                    Intent i = new Intent(ActivityHome.this, ActivityWelcome.class);
                                    startActivity(i);
                                    finish();
                                } else {
                                    displayErrorMessage(res);
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
