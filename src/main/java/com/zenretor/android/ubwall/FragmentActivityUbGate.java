package com.zenretor.android.ubwall;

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

import com.zenretor.android.ubwall.base.FragmentActivityBase;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Group;
import com.zenretor.android.ubwall.data.providers.WebSocketProvider;
import com.zenretor.android.ubwall.fragments.FragmentAddAlertContact;
import com.zenretor.android.ubwall.fragments.FragmentAddDevice;
import com.zenretor.android.ubwall.fragments.FragmentAddDeviceInfo;
import com.zenretor.android.ubwall.fragments.FragmentAlertSettings;
import com.zenretor.android.ubwall.fragments.FragmentChangePassword;
import com.zenretor.android.ubwall.fragments.FragmentConnect;
import com.zenretor.android.ubwall.fragments.FragmentDeviceDetails;
import com.zenretor.android.ubwall.fragments.FragmentDeviceDiscovery;
import com.zenretor.android.ubwall.fragments.FragmentLookupUser;
import com.zenretor.android.ubwall.fragments.FragmentManageDevices;
import com.zenretor.android.ubwall.fragments.FragmentManageGroup;
import com.zenretor.android.ubwall.fragments.FragmentMore;
import com.zenretor.android.ubwall.fragments.FragmentPickDevice;
import com.zenretor.android.ubwall.fragments.FragmentPreferences;
import com.zenretor.android.ubwall.fragments.FragmentProfile;
import com.zenretor.android.ubwall.fragments.FragmentSetVal;
import com.zenretor.android.ubwall.fragments.FragmentSharingSettings;
import com.zenretor.android.ubwall.fragments.FragmentUbGateSettings;
import com.zenretor.android.ubwall.fragments.FragmentUpdatePort;
import com.zenretor.android.ubwall.lib.ViewPagerNoSwipe;

import java.util.ArrayList;

public class FragmentActivityUbGate extends FragmentActivityBase
{
    /**
     * The three footer tabs. Each maps to one pager page: Connect, device details and More.
     */
    public enum TABSELECTION
    {
        CONNECT,
        DEVICES,
        MORE
    }

    //region private members
    private AdapterViewPager pagerAdapter = null;
    private ViewPagerNoSwipe viewPager = null;

    private ImageView ivFooterConnect = null;
    private ImageView ivFooterDevices = null;
    private ImageView ivFooterMore = null;

    private View footerConnect = null;
    private View footerDevices = null;
    private View footerMore = null;

    /**
     * Changed only when a tab is selected with doReload true. The goTo methods leave it as it is.
     */
    private TABSELECTION selectedTab = TABSELECTION.CONNECT;


    private Device initialDevice = null;
    private Group initialGroup = null;
    //endregion

    @Override
    protected void onRestoreState(Bundle savedInstanceState) { }

    @Override
    protected void onSaveState(Bundle outState) { }

    @Override
    protected int getContentView() { return R.layout.fragmentactivityubgate; }

    @Override
    protected void onCreate()
    {
        viewPager = (ViewPagerNoSwipe)findViewById(R.id.viewPager);
        pagerAdapter = new AdapterViewPager(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // The device extra takes precedence over the group extra. The footer views and their
        // listeners are set up only when the intent carries extras.
        if(getIntent() != null)
        {
            Bundle bundle = getIntent().getExtras();
            if(bundle != null)
            {
                initialDevice = (Device)bundle.getParcelable("device");
                if(initialDevice == null)
                {
                    initialGroup = (Group)bundle.getParcelable("group");
                    // initialGroup is set only when no device extra is present, so at most one of
                    // the two initial values comes from the intent.
                    initTabView(initialGroup);
                }
                else
                    initTabView(initialDevice);
            }
        }
    }

    /**
     * Pairs with onResume: every pause stops the keep-alive loop, unsubscribes the listener and
     * closes the socket provider.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        cleanup();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The Connect page is told about the resume only if it exists and is active.
        FragmentConnect fragment = (FragmentConnect)pagerAdapter.getFragment(FRAGMENTCONNECT);
        if(fragment != null && fragment.isActive())
            fragment.onParentResume();

        // Subscribes again on every resume, since onPause always tears the subscription down.
        subscribeToDevices();
    }

	@Override
	public void onBackPressed()
	{
        // The back key uses the same history as goBack without a reload, so it finishes the
        // activity once the history is empty.
        goBack(false);
	}

    /**
     * Sets up the tab and initializes view variables
     */
    private void initTabView(Object initialObject)
    {
        // An offscreen limit equal to the page count keeps every page the pager has created
        // attached. Because of that, getFragment keeps returning live fragments after moving away
        // from a page.
        viewPager.setOffscreenPageLimit(FRAGMENTSSIZE);

        ivFooterConnect = (ImageView)findViewById(R.id.ivFooterConnect);
        ivFooterDevices = (ImageView)findViewById(R.id.ivFooterManage);
        ivFooterMore =    (ImageView)findViewById(R.id.ivFooterMore);

        footerConnect = findViewById(R.id.llConnect);
        footerDevices = findViewById(R.id.llManage);
        footerMore =    findViewById(R.id.llMore);

        footerConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConnectSelected(true, null);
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

        // The first tab shown is Connect, reloaded with the initial device or group.
        setConnectSelected(true, initialObject);
    }

    /**
     * Page indices of the pager. Each index must match its case in getItem and its branch in
     * getFragmentType.
     */
    public static final int FRAGMENTCONNECT =       0;
    public static final int FRAGMENTDEVICES =       1;
    public static final int FRAGMENTDEVICEDETAILS = 2;
    public static final int FRAGMENTUBGATESETTINGS= 3;
    public static final int FRAGMENTALERTSETTINGS = 4;
    public static final int FRAGMENTSHARINGSETTINGS=5;
    public static final int FRAGMENTADDALERTCONTACT=6;
    public static final int FRAGMENTLOOKUPUSER =    7;
    public static final int FRAGMENTADDDEVICE =     8;
    public static final int FRAGMENTADDDEVICEINFO = 9;
    public static final int FRAGMENTDEVICEDISCOVERY=10;
    public static final int FRAGMENTMORE =          11;
    public static final int FRAGMENTPROFILE =       12;
    public static final int FRAGMENTSETVAL =        13;
    public static final int FRAGMENTCHANGEPASSWORD =14;
    public static final int FRAGMENTPREFERENCES =   15;
    public static final int FRAGMENTUPDATEPORT =    16;
    public static final int FRAGMENTMANAGEGROUP =   17;
    public static final int FRAGMENTPICKDEVICE =    18;
    /**
     * Number of pages. It is used both as the page count and as the offscreen limit, so every
     * index above must be below it. Adding a page means bumping this value.
     */
    public static final int FRAGMENTSSIZE =         19; //counter of the array

    /**
     * Creates each page once and keeps it by index. Both getFragment and history navigation rely
     * on that single instance.
     */
    private class AdapterViewPager extends FragmentPagerAdapter
    {
        private Context context = null;
        private SparseArray<FragmentBase> fragments = new SparseArray<>();

        public AdapterViewPager(Context context, FragmentManager fm)
        {
            super(fm);
            this.context = context;
        }

        public FragmentBase getFragment(int key)
        {
            return fragments.get(key);
        }

        /**
         * The pager keeps no saved state of its own. Fragments that come back are picked up
         * through saveFragment.
         */
        @Override
        public Parcelable saveState() { return null; }

        @Override
        public Fragment getItem(int position)
        {
            Fragment f = null;
            // A cached instance is returned as is, so reopening a page reuses its earlier state.
            // Reloading is left to the goTo and tab methods.
            if(fragments.get(position) != null)
            {
                f = (Fragment)fragments.get(position);
            }
            else
            {
                switch(position)
                {
                    case FRAGMENTCONNECT:
                        f = FragmentConnect.newInstance(context);
                        break;
                    case FRAGMENTDEVICES:
                        f = FragmentManageDevices.newInstance(context);
                        break;
                    case FRAGMENTDEVICEDETAILS:
                        f = FragmentDeviceDetails.newInstance(context);
                        break;
                    case FRAGMENTUBGATESETTINGS:
                        f = FragmentUbGateSettings.newInstance(context);
                        break;
                    case FRAGMENTALERTSETTINGS:
                        f = FragmentAlertSettings.newInstance(context);
                        break;
                    case FRAGMENTSHARINGSETTINGS:
                        f = FragmentSharingSettings.newInstance(context);
                        break;
                    case FRAGMENTADDALERTCONTACT:
                        f = FragmentAddAlertContact.newInstance(context);
                        break;
                    case FRAGMENTLOOKUPUSER:
                        f = FragmentLookupUser.newInstance(context);
                        break;
                    case FRAGMENTADDDEVICE:
                        f = FragmentAddDevice.newInstance(context);
                        break;
                    case FRAGMENTADDDEVICEINFO:
                        f = FragmentAddDeviceInfo.newInstance(context);
                        break;
                    case FRAGMENTDEVICEDISCOVERY:
                        f = FragmentDeviceDiscovery.newInstance(context);
                        break;
                    case FRAGMENTMORE:
                        f = FragmentMore.newInstance(context);
                        break;
                    case FRAGMENTPROFILE:
                        f = FragmentProfile.newInstance(context);
                        break;
                    case FRAGMENTSETVAL:
                        f = FragmentSetVal.newInstance(context);
                        break;
                    case FRAGMENTCHANGEPASSWORD:
                        f = FragmentChangePassword.newInstance(context);
                        break;
                    case FRAGMENTPREFERENCES:
                        f = FragmentPreferences.newInstance(context);
                        break;
                    case FRAGMENTUPDATEPORT:
                        f = FragmentUpdatePort.newInstance(context);
                        break;
                    case FRAGMENTMANAGEGROUP:
                        f = FragmentManageGroup.newInstance(context);
                        break;
                    case FRAGMENTPICKDEVICE:
                        f = FragmentPickDevice.newInstance(context);
                        break;
                    // An index with no case leaves the page null. That null is then stored under
                    // the index.
                    default:
                        break;
                }

                if(fragments.get(position) == null)
                    fragments.put(position, (FragmentBase)f);
            }

            return f;
        }

        @Override
        public int getCount()
        {
            // Every page exists in the pager up front. Pages are reached only by setCurrentItem
            // without animation, never by a swipe order.
            return FRAGMENTSSIZE;
        }
    }

    /**
     * moves to the previous page
     * @param isReload set to true if the previous fragment should reload
     */
    @Override
    public void goBack(boolean isReload)
    {
        // Pops the last recorded page index. isReload chooses between a full reload(null) and
        // onBack on that page, and neither runs if the page is inactive.
        if(history.size() > 0)
        {
            int previousPage = history.pop();
            viewPager.setCurrentItem(previousPage, false);
            FragmentBase frag = ((AdapterViewPager) viewPager.getAdapter()).getFragment(previousPage);
            if(isReload)
            {
                if(frag.isActive())
                    frag.reload(null);
            }
            else
            {
                if (frag.isActive())
                    frag.onBack();
            }
        }
        else
        {
            // With an empty history the activity finishes. If a refresh was requested, RESULT_OK
            // is reported to the parent activity when one exists, otherwise to this activity's
            // caller.
            if(homeNeedsRefresh)
            {
                if (getParent() == null)
                    setResult(RESULT_OK, new Intent());
                else
                    getParent().setResult(RESULT_OK, new Intent());
            }

            finish();
        }
    }

    /**
     * Move to the DeviceDetails fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param obj the Device or Group to reload with
     */
    public void goToDeviceDetails(int origin, Object obj)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTDEVICEDETAILS);
        if(fragment != null && fragment.isActive())
            fragment.reload(obj);

        viewPager.setCurrentItem(FRAGMENTDEVICEDETAILS, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTDEVICEDETAILS);
            if(fragment != null && fragment.isActive())
                fragment.reload(obj);
        }

        // Moves made from the devices page are not recorded, so back from here returns to whatever
        // was pushed earlier, or finishes the activity when nothing was.
        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the FragmentSetVal fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param obj the object to reload with
     */
    public void goToFragmentSetVal(int origin, Object obj)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTSETVAL);
        if(fragment != null && fragment.isActive())
            fragment.reload(obj);

        viewPager.setCurrentItem(FRAGMENTSETVAL, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTSETVAL);
            if(fragment != null && fragment.isActive())
                fragment.reload(obj);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the FragmentProfile fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param user should be a username to reload with
     */
    public void goToFragmentProfile(int origin, String user)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTPROFILE);
        if(fragment != null && fragment.isActive())
        {
            fragment.reload(user);
            viewPager.setCurrentItem(FRAGMENTPROFILE, false);
        }
        else
        {
            viewPager.setCurrentItem(FRAGMENTPROFILE, false);
            fragment = pagerAdapter.getFragment(FRAGMENTPROFILE);
            if (fragment != null && fragment.isActive())
                fragment.reload(user);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the FragmentChangePassword fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     */
    public void goToFragmentChangePassword(int origin)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTCHANGEPASSWORD);
        if(fragment != null && fragment.isActive())
        {
            fragment.reload(null);
            viewPager.setCurrentItem(FRAGMENTCHANGEPASSWORD, false);
        }
        else
        {
            viewPager.setCurrentItem(FRAGMENTCHANGEPASSWORD, false);
            fragment = pagerAdapter.getFragment(FRAGMENTCHANGEPASSWORD);
            if (fragment != null && fragment.isActive())
                fragment.reload(null);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the FragmentLookupUser fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param obj should be a Device object
     */
    public void goToFragmentLookupUser(int origin, Device obj)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTLOOKUPUSER);
        if(fragment != null && fragment.isActive())
            fragment.reload(obj);

        viewPager.setCurrentItem(FRAGMENTLOOKUPUSER, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTLOOKUPUSER);
            if(fragment != null && fragment.isActive())
                fragment.reload(obj);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the FragmentAddAlertContact fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param obj should be a Device object
     */
    public void goToFragmentAddEmail(int origin, Device obj)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTADDALERTCONTACT);
        if(fragment != null && fragment.isActive())
        {
            // The email mode is applied only together with a reload, and only while the fragment
            // is active. A page that is still inactive after the switch gets neither.
            fragment.reload(obj);
            ((FragmentAddAlertContact)fragment).setAddEmail();
        }

        viewPager.setCurrentItem(FRAGMENTADDALERTCONTACT, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTADDALERTCONTACT);
            if(fragment != null && fragment.isActive())
            {
                fragment.reload(obj);
                ((FragmentAddAlertContact)fragment).setAddEmail();
            }
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the FragmentAddAlertContact fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param obj should be a Device object
     */
    public void goToFragmentAddPhone(int origin, Device obj)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTADDALERTCONTACT);
        if(fragment != null && fragment.isActive())
        {
            // The phone mode follows the same rule as the email variant: it is applied after the
            // reload and only to an active fragment.
            fragment.reload(obj);
            ((FragmentAddAlertContact)fragment).setAddPhone();
        }

        viewPager.setCurrentItem(FRAGMENTADDALERTCONTACT, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTADDALERTCONTACT);
            if(fragment != null && fragment.isActive())
            {
                fragment.reload(obj);
                ((FragmentAddAlertContact)fragment).setAddPhone();
            }
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the FragmentAddDevice fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     */
    public void goToFragmentAddDevice(int origin)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTADDDEVICE);
        if(fragment != null && fragment.isActive())
           fragment.reload(null);

        viewPager.setCurrentItem(FRAGMENTADDDEVICE, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTADDDEVICE);
            if(fragment != null && fragment.isActive())
                fragment.reload(null);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the DeviceDiscovery fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     */
    public void goToFragmentDeviceDiscovery(int origin)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTDEVICEDISCOVERY);
        if(fragment != null && fragment.isActive())
        {
            // Discovery is always reloaded with the fixed argument "adddevice", never with caller
            // data.
            fragment.reload("adddevice");
            viewPager.setCurrentItem(FRAGMENTDEVICEDISCOVERY, false);
        }
        else
        {
            viewPager.setCurrentItem(FRAGMENTDEVICEDISCOVERY, false);
            fragment = pagerAdapter.getFragment(FRAGMENTDEVICEDISCOVERY);
            if(fragment != null && fragment.isActive())
                fragment.reload("adddevice");
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the AddDeviceInfo fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param obj the object to reload with
     */
    public void goToFragmentAddDeviceInfo(int origin, Object obj)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTADDDEVICEINFO);
        if(fragment != null && fragment.isActive())
            fragment.reload(obj);

        viewPager.setCurrentItem(FRAGMENTADDDEVICEINFO, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTADDDEVICEINFO);
            if(fragment != null && fragment.isActive())
                fragment.reload(obj);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the UbGateSettings fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param obj should be a Device object
     */
    public void goToFragmentUbGateSettings(int origin, Device obj)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTUBGATESETTINGS);
        if(fragment != null && fragment.isActive())
            fragment.reload(obj);

        viewPager.setCurrentItem(FRAGMENTUBGATESETTINGS, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTUBGATESETTINGS);
            if(fragment != null && fragment.isActive())
                fragment.reload(obj);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the Alertsettings fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param obj should be a Device object
     */
    public void goToFragmentAlertSettings(int origin, Device obj)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTALERTSETTINGS);
        if(fragment != null && fragment.isActive())
            fragment.reload(obj);

        viewPager.setCurrentItem(FRAGMENTALERTSETTINGS, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTALERTSETTINGS);
            if(fragment != null && fragment.isActive())
                fragment.reload(obj);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the SharingSettings fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param obj should be a Device object
     */
    public void goToFragmentSharingSettings(int origin, Device obj)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTSHARINGSETTINGS);
        if(fragment != null && fragment.isActive())
            fragment.reload(obj);

        viewPager.setCurrentItem(FRAGMENTSHARINGSETTINGS, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTSHARINGSETTINGS);
            if(fragment != null && fragment.isActive())
                fragment.reload(obj);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move the FragmentUpdatePort fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param obj should be a Device object
     */
    public void goToFragmentUpdatePort(int origin, Device obj)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTUPDATEPORT);
        if(fragment != null && fragment.isActive())
            fragment.reload(obj);

        viewPager.setCurrentItem(FRAGMENTUPDATEPORT, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTUPDATEPORT);
            if(fragment != null && fragment.isActive())
                fragment.reload(obj);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move the Preferences fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     */
    public void goToFragmentPreferences(int origin)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTPREFERENCES);
        if(fragment != null && fragment.isActive())
            fragment.reload(null);

        viewPager.setCurrentItem(FRAGMENTPREFERENCES, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTPREFERENCES);
            if(fragment != null && fragment.isActive())
                fragment.reload(null);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the manage group fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param group should be a Group object
     */
    public void goToFragmentManageGroup(int origin, Group group)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTMANAGEGROUP);
        if(fragment != null && fragment.isActive())
            fragment.reload(group);

        viewPager.setCurrentItem(FRAGMENTMANAGEGROUP, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTMANAGEGROUP);
            if(fragment != null && fragment.isActive())
                fragment.reload(group);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Move to the pick device fragment and reload
     * @param origin use -1 if you don't want the move to be added to the back history stack
     * @param group should be a Group object
     */
    public void goToFragmentPickDevice(int origin, Group group)
    {
        FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTPICKDEVICE);
        if(fragment != null && fragment.isActive())
            fragment.reload(group);

        viewPager.setCurrentItem(FRAGMENTPICKDEVICE, false);

        if(fragment == null || !fragment.isActive())
        {
            fragment = pagerAdapter.getFragment(FRAGMENTPICKDEVICE);
            if(fragment != null && fragment.isActive())
                fragment.reload(group);
        }

        if(origin != -1 && origin != FRAGMENTDEVICES)
            history.push(origin);
    }

    /**
     * Moves to the device details of the given group, wiping the back history stack
     */
    public void invalidateToDeviceDetails(Group prevGroup)
    {
        // The refresh flag makes the final back press report RESULT_OK. The history is cleared
        // here and again by each tab selection below.
        setHomeNeedsRefresh();
        history.clear();

        //reload the connect and devices pages
        setConnectSelected(true, prevGroup);
        setManageDeviceSelected(true);
        // FRAGMENTDEVICES as the origin pushes nothing, so the history stays empty and back
        // finishes the activity.
        goToDeviceDetails(FRAGMENTDEVICES, prevGroup);
    }

    /**
     * Moves to the device details of the given device, wiping the back history stack
     */
    public void invalidateToDeviceDetails(Device device)
    {
        setHomeNeedsRefresh();
        history.clear();

        //reload the devices page
        setManageDeviceSelected(true);
        // Only the devices tab is refreshed here. The Connect page keeps its current data.
        goToDeviceDetails(FRAGMENTDEVICES, device);
    }

    /**
     * Moves to the devices view, wiping the back history stack
     */
    public void invalidateToManageDevices()
    {
        setHomeNeedsRefresh();
        history.clear();
        setManageDeviceSelected(true);
    }

    /**
     * Updates the footer view when the connect view is selected
     * @param doReload use true if the tab should be selected and its fragment reloaded
     * @param obj the object to reload the connect fragment with
     */
    private void setConnectSelected(boolean doReload, final Object obj)
    {
        // true selects this tab: it clears the history, shows the pressed icon and reloads the
        // page. false only restores the unselected look and never calls back into another tab, so
        // the calls between the three tab methods cannot loop.
        if(doReload)
        {
            history.clear();

            footerConnect.setBackgroundResource(R.drawable.color_transparent);
            ivFooterConnect.setImageResource(R.drawable.connectpressed);
            // A non-clickable image passes taps through to the footer layout that holds the
            // listener.
            ivFooterConnect.setClickable(false);

            setSelectedTab(TABSELECTION.CONNECT);
            FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTCONNECT);
            if(fragment != null && fragment.isActive())
            {
                fragment.reload(obj);
                viewPager.setCurrentItem(FRAGMENTCONNECT, false);
            }
            else
            {
                // Unlike the goTo methods, this reloads the page whenever it exists after the
                // switch, whether or not it is active.
                viewPager.setCurrentItem(FRAGMENTCONNECT, false);
                fragment = pagerAdapter.getFragment(FRAGMENTCONNECT);
                if(fragment != null)
                    fragment.reload(obj);
            }


            setManageDeviceSelected(false);
            setMoreSelected(false);
        }
        else
        {
            footerConnect.setBackgroundResource(R.drawable.selector_tab);
            ivFooterConnect.setImageResource(R.drawable.selector_connect);
        }
    }

    /**
     * Updates the footer view when the devices view is selected
     * @param doReload use true if the tab should be selected and its fragment reloaded
     */
    public void setManageDeviceSelected(boolean doReload)
    {
        if(doReload)
        {
            history.clear();

            footerDevices.setBackgroundResource(R.drawable.color_transparent);
            ivFooterDevices.setImageResource(R.drawable.devicespressed);
            ivFooterDevices.setClickable(false);

            setSelectedTab(TABSELECTION.DEVICES);
            // The devices tab shows the device details page, not FRAGMENTDEVICES, and always
            // reloads it with null.
            FragmentBase fragment = pagerAdapter.getFragment(FRAGMENTDEVICEDETAILS);
            if(fragment != null && fragment.isActive())
            {
                fragment.reload(null);
                viewPager.setCurrentItem(FRAGMENTDEVICEDETAILS, false);
            }
            else
            {
                viewPager.setCurrentItem(FRAGMENTDEVICEDETAILS, false);
                fragment = pagerAdapter.getFragment(FRAGMENTDEVICEDETAILS);
                if(fragment != null)
                    fragment.reload(null);
            }

            setConnectSelected(false, null);
            setMoreSelected(false);
        }
        else
        {
            footerDevices.setBackgroundResource(R.drawable.selector_tab);
            ivFooterDevices.setImageResource(R.drawable.selector_devices);
        }
    }

    /**
     * Updates the footer view when the more view is selected
     * @param doReload use true if the tab should be selected
     */
    private void setMoreSelected(boolean doReload)
    {
        if(doReload)
        {
            history.clear();

            footerMore.setBackgroundResource(R.drawable.color_transparent);
            ivFooterMore.setImageResource(R.drawable.morepressed);
            ivFooterMore.setClickable(false);

            setSelectedTab(TABSELECTION.MORE);

            // The More page is shown without any reload.
            viewPager.setCurrentItem(FRAGMENTMORE, false);

            setConnectSelected(false, null);
            setManageDeviceSelected(false);
        }
        else
        {
            footerMore.setBackgroundResource(R.drawable.selector_tab);
            ivFooterMore.setImageResource(R.drawable.selector_more);
        }
    }

    private void setSelectedTab(TABSELECTION tab) {selectedTab = tab;}
    public TABSELECTION getSelectedTab(){return selectedTab;}

    /**
     * saves a fragment to the fragments list if it has not yet been saved.
     * @param fragment the fragment to be saved
     */
    @Override
    public void saveFragment(Fragment fragment)
    {
        int fragmentType = getFragmentType(fragment);
        AdapterViewPager adapter = (AdapterViewPager)viewPager.getAdapter();
        if(adapter.fragments.get(fragmentType) == null)
            adapter.fragments.put(fragmentType, (FragmentBase)fragment);
    }

    /**
     * Maps a fragment to its page index. This must stay in step with the constants and with the
     * getItem switch. Any other fragment class maps to -1.
     */
    private int getFragmentType(Fragment fragment)
    {
        if(fragment instanceof FragmentConnect)
            return FRAGMENTCONNECT;
        else if(fragment instanceof FragmentManageDevices)
            return FRAGMENTDEVICES;
        else if(fragment instanceof FragmentDeviceDetails)
            return FRAGMENTDEVICEDETAILS;
        else if(fragment instanceof FragmentUbGateSettings)
            return FRAGMENTUBGATESETTINGS;
        else if(fragment instanceof FragmentAlertSettings)
            return FRAGMENTALERTSETTINGS;
        else if(fragment instanceof FragmentSharingSettings)
            return FRAGMENTSHARINGSETTINGS;
        else if(fragment instanceof FragmentMore)
            return FRAGMENTMORE;
        else if(fragment instanceof FragmentAddAlertContact)
            return FRAGMENTADDALERTCONTACT;
        else if(fragment instanceof FragmentLookupUser)
            return FRAGMENTLOOKUPUSER;
        else if(fragment instanceof FragmentAddDevice)
            return FRAGMENTADDDEVICE;
        else if(fragment instanceof FragmentAddDeviceInfo)
            return FRAGMENTADDDEVICEINFO;
        else if(fragment instanceof FragmentProfile)
            return FRAGMENTPROFILE;
        else if(fragment instanceof FragmentSetVal)
            return FRAGMENTSETVAL;
        else if(fragment instanceof FragmentChangePassword)
            return FRAGMENTCHANGEPASSWORD;
        else if(fragment instanceof FragmentPreferences)
            return FRAGMENTPREFERENCES;
        else if(fragment instanceof FragmentDeviceDiscovery)
            return FRAGMENTDEVICEDISCOVERY;
        else if(fragment instanceof FragmentUpdatePort)
            return FRAGMENTUPDATEPORT;
        else if(fragment instanceof FragmentManageGroup)
            return FRAGMENTMANAGEGROUP;
        else if(fragment instanceof FragmentPickDevice)
            return FRAGMENTPICKDEVICE;
        else
            return -1;
    }

    /*** Listeners ***/
    private boolean subscribedWebSocket = false;
    /**
     * Guards only the keepAlive flag and its generation. subscribedWebSocket and the initial device
     * and group are accessed without it.
     */
    private Object lockObject = new Object();
    private boolean keepAlive = false;
    private int keepAliveGeneration = 0;

    /**
     * called when data comes in through the socket connection
     */
    private WebSocketProvider.IUbGateDeviceListener ubGateDeviceListener = new WebSocketProvider.IUbGateDeviceListener()
    {
        /**
         * @param eventInfo the message received
         */
        @Override public void onDeviceEvent(WebSocketProvider.UbGateDeviceEventInfo eventInfo)
        {
            FragmentConnect fragment = (FragmentConnect)pagerAdapter.getFragment(FRAGMENTCONNECT);
            if(fragment != null && fragment.isActive())
                fragment.updatePorts(eventInfo);
        }
    };

    /**
     * Subscribe to listen to devices on the provider websocket
     */
    private void subscribeToDevices()
    {
        // Subscribing runs off the UI thread. The keep-alive loop is started only after the first
        // subscribe attempt has returned, so its first ping or resubscribe sees that result.
        final int generation = nextKeepAliveGeneration();
        new Thread(new Runnable() { public void run()
        {
            // The device comes first: a single initial device is wrapped in a one-item list,
            // otherwise the group's devices are used. With neither set, null is passed on.
            ArrayList<Device> devices = null;
            if(initialDevice != null)
            {
                devices = new ArrayList<>();
                devices.add(initialDevice);
            }
            else if(initialGroup != null)
            {
                devices = initialGroup.getDevices();
            }

            subscribedWebSocket = DataAccess.getInstance().subscribeToUbGateDevices(devices, ubGateDeviceListener);

            //continue ping the websocket
            synchronized(lockObject)
            {
                if(generation == keepAliveGeneration)
                    runKeepAlive();
            }
        }}
        ).start();
    }

    /**
     * Set up a keep alive loop to keep the socket open,
     * resubscribing when the socket is no longer open.
     */
    private void runKeepAlive()
    {
        // Each resume starts a new loop tied to the current generation, so a later cleanup or
        // resume stops it at its next check.
        setKeepAlive(true);
        final int generation;
        synchronized(lockObject){generation = keepAliveGeneration;}
        new Thread(new Runnable() { public void run()
        {
            while(isKeepAliveCurrent(generation))
            {
                //wait for a total of thirty seconds
                int i=0;
                // 1000 sleeps of 30 ms wait about 30 s between pings. Checking the flag after each
                // sleep lets cleanup end the loop within about 30 ms instead of waiting out the
                // full interval.
                while(i < 1000)
                {
                    try {Thread.sleep(30);} catch (Exception ex) {}
                    if(!isKeepAliveCurrent(generation))
                        break;
                    i++;
                }

                // The flag is checked again after the wait so a loop stopped during the sleep does
                // not ping or resubscribe.
                if(isKeepAliveCurrent(generation))
                {
                    //only ping once the websocket is open and subscribed
                    if(DataAccess.getInstance().isWebSocketOpen() && subscribedWebSocket)
                    {
                        DataAccess.getInstance().pingSocket();
                    }
                    else
                    {
                        // When the socket is closed or the last subscribe returned false, this
                        // resubscribes instead of pinging. The device list is built the same way
                        // as in subscribeToDevices.
                        ArrayList<Device> devices = null;
                        if (initialDevice != null)
                        {
                            devices = new ArrayList<>();
                            devices.add(initialDevice);
                        }
                        else if (initialGroup != null)
                        {
                            devices = initialGroup.getDevices();
                        }

                        subscribedWebSocket = DataAccess.getInstance().subscribeToUbGateDevices(devices, ubGateDeviceListener);
                    }
                }
            }
        }}
        ).start();
    }

    private void setKeepAlive(boolean keepAlive)
    {
        synchronized(lockObject){this.keepAlive = keepAlive;}
    }

    private int nextKeepAliveGeneration()
    {
        synchronized(lockObject){return ++keepAliveGeneration;}
    }

    private boolean isKeepAliveCurrent(int generation)
    {
        synchronized(lockObject){return keepAlive && generation == keepAliveGeneration;}
    }

    private void cleanup()
    {
        // The flag is cleared on the calling thread before the unsubscribe thread starts, so the
        // keep-alive loop exits at its next check rather than resubscribing.
        setKeepAlive(false);
        nextKeepAliveGeneration();
        new Thread(new Runnable() { public void run()
        {
            ArrayList<Device> devices = null;
            if(initialDevice != null)
            {
                devices = new ArrayList<>();
                devices.add(initialDevice);
            }
            else if(initialGroup != null)
            {
                devices = initialGroup.getDevices();
            }

            // Unsubscribes the same listener instance with a device list built the same way as at
            // subscribe time: the initial device alone, else the group's devices, else null.
            DataAccess.getInstance().unsubscribeFromUbGateDevices(devices, ubGateDeviceListener);
            DataAccess.getInstance().closeWebSocketProvider();
        }}
        ).start();
    }

    public Device getInitialDevice()
    {
        return initialDevice;
    }

    /**
     * The subscribe, keep-alive and cleanup code read this field each time they run. A change
     * takes effect on the next subscribe, resubscribe or unsubscribe, not on the current
     * subscription.
     */
    public void setInitialDevice(Device initialDevice)
    {
        this.initialDevice = initialDevice;
    }

    public Group getInitialGroup()
    {
        return initialGroup;
    }

    /**
     * Read on each subscribe, resubscribe and unsubscribe like the initial device, but used only
     * while no initial device is set.
     */
    public void setInitialGroup(Group initialGroup)
    {
        this.initialGroup = initialGroup;
    }
}
