package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.data.DataAccess;

import java.text.DecimalFormat;

/**
 * The host activity must implement NavigationDrawerCallbacks and call setUp() before the drawer is
 * opened, closed or clicked. Until then mDrawerLayout is null.
 */
public class FragmentDrawer extends Fragment {

    /**
     * Shared preference tracking whether the user has already seen the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    
    private TextView txtNotifications = null;
    private TextView txtFirmwareUpdates = null;
    
    private View mDrawer;
    
    public FragmentDrawer() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so the drawer opens on its own the first time setUp() runs.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // Stays false unless the fragment is being recreated from saved state. setUp() then
            // skips opening the drawer automatically.
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container. mDrawer must be assigned before initialize() looks views up in it.
        mDrawer = inflater.inflate(R.layout.fragment_drawer, container, false);
        initialize();
        return mDrawer;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes a host that does not implement the callbacks fail as soon as it
            // attaches, with a clear message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so clicks after that do not reach the old activity. Every click
        // handler checks for null.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unused")
    private void showGlobalContextActionBar() {
    }

    private ActionBar getActionBar() {
        // Assumes the host is an AppCompatActivity.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Initialize the drawer.
     */
    private void initialize() {
        
        //Obtain the drawer notification view.
        txtNotifications = (TextView)mDrawer.findViewById(R.id.txtNotification);
        txtFirmwareUpdates = (TextView)mDrawer.findViewById(R.id.txtFirmwareUpdates);
        
        View rlProfile = (View)mDrawer.findViewById(R.id.rlProfile);
        rlProfile.setOnClickListener(clickListenerProfile);
        
        View rlChangePwd = (View)mDrawer.findViewById(R.id.rlChangePassword);
        rlChangePwd.setOnClickListener(clickListenerChangePassword);
        
        View rlLogout = (View)mDrawer.findViewById(R.id.rlLogout);
        rlLogout.setOnClickListener(clickListenerLogout);
        
        View rlSupport = (View)mDrawer.findViewById(R.id.rlSupport);
        rlSupport.setOnClickListener(clickListenerSupport);
        
        View rlSubscriptions = (View)mDrawer.findViewById(R.id.rlSubscriptions);
        rlSubscriptions.setOnClickListener(clickListenerSubscriptions);
        
        View rlPaymentHistory = (View)mDrawer.findViewById(R.id.rlPaymentHistory);
        rlPaymentHistory.setOnClickListener(clickListenerPaymentHistory);
        
        View rlNotifications = (View)mDrawer.findViewById(R.id.rlNotifications);
        rlNotifications.setOnClickListener(clickListenerNotifications);
        
        View rlPreferences = (View)mDrawer.findViewById(R.id.rlPreferences);
        rlPreferences.setOnClickListener(clickListenerPreferences);
        
        View rlFirmwareUpdates = (View)mDrawer.findViewById(R.id.rlFirmwareUpdates);
        rlFirmwareUpdates.setOnClickListener(clickListenerFirmwareUpdates);
        
        // BLE check if we do not support it we will disable the firmware updates option.
        if(DataAccess.getInstance().isBLESupported() == false) {
            
            // Without BLE the firmware updates row is disabled and its label greyed out. Its click
            // listener stays set.
            rlFirmwareUpdates.setEnabled(false);
            TextView txtFirmwareUpdates = (TextView)mDrawer.findViewById(R.id.txtFirmwareUpdates);
            txtFirmwareUpdates.setTextColor(getResources().getColor(R.drawable.font_lightgrey_color));
            
        }
        
    }
    
    /**
     * Display the firmware updates count.
     */
    public void setFirmwareUpdatesCount(int count) {
        
        // A count of zero or less leaves the label as it is, so an earlier count is not cleared
        // here.
        if(count > 0) {
            
            // getResources() needs the fragment to be attached to an activity, so updates that
            // arrive while detached are dropped.
            if(getActivity() != null) {
                
                // The count uses the default locale's number format. In an English locale, 1234
                // appears as "(1,234)" after the label.
                txtFirmwareUpdates.setText(getResources().getString(R.string.more_firmwareupdates) + " (" + DecimalFormat.getInstance().format(count) + ")");
                
            }
            
        }
        
    }
    
    /**
     * Display the notification count.
     */
    public void setNotificationsCount(int count) {
        
        if(count > 0) {
            
            if(getActivity() != null) {
                
                // Same rules as for firmware updates: counts of zero or less and calls while
                // detached change nothing.
                txtNotifications.setText(getResources().getString(R.string.more_notifications) + " (" + DecimalFormat.getInstance().format(count) + ")");
                
            }
            
        }
        
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp() has supplied the layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId must name this fragment's container in the activity layout. The same view is
        // used for every open, close and isDrawerOpen call.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // The drawer opens once to introduce it. The flag is then set in memory and saved with
            // apply(), which writes the preference in the background.
            mDrawerLayout.openDrawer(mFragmentContainerView);
            mUserLearnedDrawer = true;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
        }
    }
    
    /**
     * 
     * Open drawer.
     * 
     */
    public void openDrawer() {
        
        // Requires setUp() to have run first.
        mDrawerLayout.openDrawer(mFragmentContainerView);
        
    }
    
    /**
     * 
     * Close drawer.
     * 
     */
    public void closeDrawer() {
        
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        
    }
    
    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {

        /**
         * Handle logout.
         */
        void logout();
        
        /**
         * Open account information.
         */
        void openAccountInformation();
        
        /**
         * Open change password.
         */
        void openChangePassword();
        
        /**
         * Open notifications.
         */
        void openNotifications();
        
        /**
         * Open firmwares.
         */
        void openFirmwareUpdates();
        
        /**
         * Open support.
         */
        void openSupport();
        
        /**
         * Open subscriptions.
         */
        void openSubscriptions();
        
        /**
         * Open payment history.
         */
        void openPaymentHistory();
        
        /**
         * Open user preferences.
         */
        void openUserPreferences();
        
    }
    
    /**
     * 
     * Profile click handler.
     * 
     */
    private View.OnClickListener clickListenerProfile = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            profileClick();
            
        }
        
    };
    
    /**
     * 
     * Change password click handler.
     * 
     */
    private View.OnClickListener clickListenerChangePassword = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            changePasswordClick();
            
        }
        
    };
    
    /**
     * 
     * Logout click handler.
     * 
     */
    private View.OnClickListener clickListenerLogout = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            logoutClick();
            
        }
        
    };
    
    /**
     * 
     * Support click handler.
     * 
     */
    private View.OnClickListener clickListenerSupport = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            supportClick();
            
        }
        
    };
    
    /**
     * 
     * Subscriptions click handler.
     * 
     */
    private View.OnClickListener clickListenerSubscriptions = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            subscriptionsClick();
            
        }
        
    };

    /**
     * 
     * Notifications click handler.
     * 
     */
    private View.OnClickListener clickListenerNotifications = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            notificationsClick();
            
        }
        
    };
    
    /**
     * 
     * Preferences click handler.
     * 
     */
    private View.OnClickListener clickListenerPreferences = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            preferencesClick();
            
        }
        
    };
    
    /**
     * 
     * Firmwares click handler.
     * 
     */
    private View.OnClickListener clickListenerFirmwareUpdates = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            firmwaresClick();
            
        }
        
    };
    
    /**
     * 
     * Payment history click handler.
     * 
     */
    private View.OnClickListener clickListenerPaymentHistory = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            paymentHistoryClick();
            
        }
        
    };
    
    /**
     * 
     * Handle profile click.
     * 
     */
    private void profileClick() {
        
        // Reset drawer position.
        mDrawerLayout.closeDrawers();
        
        // Display account information.
        if(mCallbacks != null) {
            
            // The drawer is closed before the callback runs, so the callback always finds it
            // closed.
            mCallbacks.openAccountInformation();
            
        }
        
    }
    
    /**
     * 
     * Change password click.
     * 
     */
    private void changePasswordClick() {
        
        // Reset drawer position.
        mDrawerLayout.closeDrawers();
        
        // Display change password fragment.
        if(mCallbacks != null) {
            
            mCallbacks.openChangePassword();
            
        }
        
    }
    
    /**
     * 
     * Handle logout functionality.
     * 
     */
    private void logoutClick() {
        
        // Reset drawer position.
        mDrawerLayout.closeDrawers();
        
        // Logout.
        if(mCallbacks != null) {
            
            mCallbacks.logout();
            
        }
        
    }
    
    /**
     * 
     * Handle notifications click.
     * 
     */
    private void notificationsClick() {
        
        // Reset drawer position.
        mDrawerLayout.closeDrawers();
        
        // Reset notification count.
        txtNotifications.setText(getResources().getString(R.string.more_notifications));
        
        // Show notifications.
        if(mCallbacks != null) {
            
            // The count suffix is removed from the label before notifications open, so it stays
            // plain until setNotificationsCount() is given a positive count again.
            mCallbacks.openNotifications();
            
        }
        
    }
    
    /**
     * 
     * Handle preferences click.
     * 
     */
    private void preferencesClick() {
        
        // Reset drawer position.
        mDrawerLayout.closeDrawers();
        
        // Show user preferences.
        if(mCallbacks != null) {
            
            mCallbacks.openUserPreferences();
            
        }
        
    }
    
    /**
     * 
     * Handle firmware click.
     * 
     */
    private void firmwaresClick() {
        
        // Reset drawer position.
        mDrawerLayout.closeDrawers();
        
        // Show firmware updates.
        if(mCallbacks != null) {
            
            mCallbacks.openFirmwareUpdates();
            
        }
        
    }
    
    /**
     * 
     * Handle support click.
     * 
     */
    private void supportClick() {
        
        // Reset drawer position.
        mDrawerLayout.closeDrawers();
        
        // Show support.
        if(mCallbacks != null) {
        
            mCallbacks.openSupport();
            
        }
        
    }
    
    /**
     * 
     * Handle subscriptions click.
     * 
     */
    private void subscriptionsClick() {
        
        // Reset drawer position.
        mDrawerLayout.closeDrawers();
        
        // Show subscriptions.
        if(mCallbacks != null) {
            
            mCallbacks.openSubscriptions();
            
        }
        
    }
    
    /**
     * 
     * Handle payment history click.
     * 
     */
    private void paymentHistoryClick() {
        
        // Reset drawer position.
        mDrawerLayout.closeDrawers();
        
        // Show payment history.
        if(mCallbacks != null) {
            
            mCallbacks.openPaymentHistory();
            
        }
        
    }
    
}
