/*
 * Runs the add-or-edit device flow as pages of a pager that cannot be swiped, with one fixed index
 * for each screen. The adapter creates each screen lazily and keeps it in a sparse array, and
 * saveFragment lets a screen register itself in that same array. Each goTo method hands data to
 * its target screen through reload, shows that page, and pushes the caller's index onto the
 * inherited history. goBack pops that history to return to the previous screen, and finishes the
 * activity once the history is empty. Paging starts on the add-device screen.
 */
package com.zenretor.android.ubwall;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.zenretor.android.ubwall.base.FragmentActivityBase;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.fragments.FragmentAddAlertContact;
import com.zenretor.android.ubwall.fragments.FragmentAddDevice;
import com.zenretor.android.ubwall.fragments.FragmentAddDeviceInfo;
import com.zenretor.android.ubwall.fragments.FragmentAlertSettings;
import com.zenretor.android.ubwall.fragments.FragmentDeviceDiscovery;
import com.zenretor.android.ubwall.fragments.FragmentLookupUser;
import com.zenretor.android.ubwall.fragments.FragmentSharingSettings;
import com.zenretor.android.ubwall.lib.ViewPagerNoSwipe;

public class FragmentActivityAddDevice extends FragmentActivityBase  {
	/**
	 * Created in onCreate. The goTo methods read screens from it directly, while goBack and
	 * saveFragment reach the same object through the pager's getAdapter.
	 */
	private AdapterViewPager pagerAdapter = null;

    private ViewPagerNoSwipe viewPager = null;
    
    //Fragments to load at the view pager, for adding a device or editing it
    public static final int FRAGMENTADDDEVICE = 0;
    /**
     * Each index is the previous one plus one, starting from zero, so the seven screens take
     * indices 0 to 6.
     */
    public static final int FRAGMENTADDDEVICEINFO =                 FRAGMENTADDDEVICE + 1;
    public static final int FRAGMENTALERTSETTINGS =                 FRAGMENTADDDEVICEINFO + 1;
    public static final int FRAGMENTSHARINGSETTINGS =                 FRAGMENTALERTSETTINGS + 1;
    public static final int FRAGMENTADDALERTCONTACT =                 FRAGMENTSHARINGSETTINGS + 1;
    public static final int FRAGMENTLOOKUPUSER =                 FRAGMENTADDALERTCONTACT + 1;
    public static final int FRAGMENTDEVICEDISCOVERY =                 FRAGMENTLOOKUPUSER + 1;
    /**
     * One past the last index, 7 here. getCount and the offscreen limit both use it, so a screen
     * added at the end must become the base of this value.
     */
    public static final int FRAGMENTSSIZE = FRAGMENTDEVICEDISCOVERY + 1;
	
    //Load the content view	
	@Override
	protected int getContentView() {
		return R.layout.fragmentactivityadddevice;
	}
	
	//After creating the layout
	@Override
	protected void onCreate() {

    	viewPager = (ViewPagerNoSwipe) this.findViewById(R.id.viewPager);
    	// The application context is stored by the adapter and passed to every screen's
    	// newInstance.
    	pagerAdapter = new AdapterViewPager(getApplicationContext(),	this.getSupportFragmentManager());
    	viewPager.setAdapter(pagerAdapter);
    	// The pager keeps this many pages on each side of the current one. A limit of 7 with seven
    	// pages covers every page, so no screen is destroyed while paging.
    	viewPager.setOffscreenPageLimit(FRAGMENTSSIZE);

    	// The false flag switches pages without the scroll animation, and every page change in
    	// this class passes it.
    	viewPager.setCurrentItem((int)FRAGMENTADDDEVICE, false);
	}
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {}
	@Override
	protected void onSaveState(Bundle outState) {}

	
	/**
	 *  Call when press the back button, to go back in history.
	 *  
	 *  @param reload : if TRUE, back, and also apply a reload in the view pager item (FragmentBase.reload)  
	 */
	@Override
	public void goBack( boolean reload ) 
	{
		// An empty history means no goTo call is left to undo, so back closes the activity.
		if( history.size()>0 ){
			// The popped value is an origin index that a goTo method pushed, so the pager returns
			// to the screen that opened the current one.
			int index = history.pop();
			viewPager.setCurrentItem(index, false);
	    	// The screen is read from the adapter's sparse array. It is then told to reload with
	    	// null or to run onBack, and either call runs only while the screen reports itself
	    	// active.
	    	FragmentBase frag = ((AdapterViewPager)(	 viewPager.getAdapter()     )).getFragment(index);
	    	if( reload ){ 
	    		if( frag.isActive() ) frag.reload(null);
	    	}else{
	    		if( frag.isActive() ) frag.onBack();
	    	}
	    }else
			finish();	 
	}
	@Override
	public void onBackPressed() {
		// Sends the system back key through the screen history instead of the default activity
		// handling, so back steps through screens before it leaves.
		goBack(false);
		
	}
	
	// functions to make transitions of fragments
	
	/**
	 * Opens FragmentLookupUser
	 * @param origin item (fragment type)
	 * @param device object to pass data
	 */
	public void goToFragmentLookupUser( int origin, Device device ) 
	{
		// If the screen already exists and is active, it is reloaded first and then shown.
		// Otherwise the page is shown first, which may make the adapter create it, and the array
		// is read again so the new instance can be reloaded if it is active by then. If it is
		// still not active, the device is not delivered.
		FragmentBase fragment    = pagerAdapter.getFragment((int)FRAGMENTLOOKUPUSER);
    	
    	if( fragment!=null && fragment.isActive() ){
        	fragment.reload(device);
        	viewPager.setCurrentItem((int)FRAGMENTLOOKUPUSER, false);
    	}else{
        	viewPager.setCurrentItem((int)FRAGMENTLOOKUPUSER, false);
        	fragment    = pagerAdapter.getFragment((int)FRAGMENTLOOKUPUSER);
        	if( fragment!=null && fragment.isActive() ){
            	fragment.reload(device);          		
        	}
    	}
    	// The origin is pushed in both branches, after the page switch, so a later goBack returns
    	// to the caller's page.
    	history.push(origin);
	}
	
	/**
	 * Opens FragmentAddAlertContact to add an e-mail
	 * @param origin item (fragment type)
	 * @param device object to pass data
	 */
	public void goToFragmentAddEmail( int origin, Device device ) 
	{
		// One screen serves both contact kinds. setAddEmail follows reload on the same instance in
		// both branches. The cast relies on index 4 holding a FragmentAddAlertContact, which is
		// what getItem creates for that index.
		FragmentBase fragment    = pagerAdapter.getFragment((int)FRAGMENTADDALERTCONTACT);
    	
    	if( fragment!=null && fragment.isActive() ){
        	fragment.reload(device);
        	  ((FragmentAddAlertContact) fragment	).setAddEmail();
        	viewPager.setCurrentItem((int)FRAGMENTADDALERTCONTACT, false);
    	}else{
        	viewPager.setCurrentItem((int)FRAGMENTADDALERTCONTACT, false);
        	fragment    = pagerAdapter.getFragment((int)FRAGMENTADDALERTCONTACT);
        	if( fragment!=null && fragment.isActive() ){
            	fragment.reload(device);         
            	  ((FragmentAddAlertContact) fragment	).setAddEmail();
        	}
    	}
    	history.push(origin);
	}
	
	/**
	 * Opens FragmentAddAlertContact to add a phone
	 * @param origin item (fragment type)
	 * @param device object to pass data
	 */
	public void goToFragmentAddPhone( int origin, Device device ) 
	{
		// Mirrors goToFragmentAddEmail but calls setAddPhone, which switches the shared contact
		// screen to phone entry.
		FragmentBase fragment    = pagerAdapter.getFragment((int)FRAGMENTADDALERTCONTACT);
    	
    	if( fragment!=null && fragment.isActive() ){
        	fragment.reload(device);
        	  ((FragmentAddAlertContact) fragment	).setAddPhone();
        	viewPager.setCurrentItem((int)FRAGMENTADDALERTCONTACT, false);
    	}else{
        	viewPager.setCurrentItem((int)FRAGMENTADDALERTCONTACT, false);
        	fragment    = pagerAdapter.getFragment((int)FRAGMENTADDALERTCONTACT);
        	if( fragment!=null && fragment.isActive() ){
            	fragment.reload(device);         
            	  ((FragmentAddAlertContact) fragment	).setAddPhone();
        	}
    	}
    	history.push(origin);
	}
	
	/**
	 * Opens FragmentAddDevice
	 * @param origin item (fragment type)
	 */
	public void goToFragmentAddDevice( int origin ) 
	{
		// reload receives null, so the first screen gets no device data when it is revisited.
		FragmentBase fragment    = pagerAdapter.getFragment((int) FRAGMENTADDDEVICE );
    	
    	if( fragment!=null && fragment.isActive() ){
        	fragment.reload(null);
        	viewPager.setCurrentItem((int)FRAGMENTADDDEVICE, false);
    	}else{
        	viewPager.setCurrentItem((int)FRAGMENTADDDEVICE, false);
        	fragment    = pagerAdapter.getFragment((int)FRAGMENTADDDEVICE);
        	if( fragment!=null && fragment.isActive() ){
            	fragment.reload(null);         		
        	}
    	}
    	history.push(origin);
	}
	
	/**
	 * Opens FragmentDeviceDiscovery
	 * @param origin item (fragment type)
	 */
	public void goToFragmentDeviceDiscovery( int origin  ) 
	{
		FragmentBase fragment    = pagerAdapter.getFragment((int) FRAGMENTDEVICEDISCOVERY );
    	
    	if( fragment!=null && fragment.isActive() ){
        	// The discovery screen gets the literal "adddevice" as its reload argument, whereas
        	// the firmware-update activity passes the same screen type a FirmwareUpdate.
        	fragment.reload("adddevice");
        	viewPager.setCurrentItem((int)FRAGMENTDEVICEDISCOVERY, false);
    	}else{
        	viewPager.setCurrentItem((int)FRAGMENTDEVICEDISCOVERY, false);
        	fragment    = pagerAdapter.getFragment((int)FRAGMENTDEVICEDISCOVERY);
        	if( fragment!=null && fragment.isActive() ){
            	fragment.reload("adddevice");         		
        	}
    	}
    	history.push(origin);
	}
	
	/**
	 * Opens FragmentAddDeviceInfo
	 * @param origin item (fragment type)
	 * @param device object to pass data
	 */
	public void goToFragmentAddDeviceInfo( int origin , Object device ) 
	{
		// Takes Object rather than Device, and whatever the caller passes goes to reload
		// unchanged.
		FragmentBase fragment    = pagerAdapter.getFragment((int) FRAGMENTADDDEVICEINFO );
    	  
    	if( fragment!=null && fragment.isActive() ){
        	fragment.reload(device);
        	viewPager.setCurrentItem((int)FRAGMENTADDDEVICEINFO, false);
    	}else{
        	viewPager.setCurrentItem((int)FRAGMENTADDDEVICEINFO, false);
        	fragment    = pagerAdapter.getFragment((int)FRAGMENTADDDEVICEINFO);
        	if( fragment!=null && fragment.isActive() ){
            	fragment.reload(device);         		
        	}
    	}
    	history.push(origin);
	}
	
	/**
	 * Opens FragmentAlertSettings
	 * @param origin item (fragment type)
	 * @param device object to pass data
	 */
	public void goToAlertSettings(int origin,Device device) 
	{
		// Same reload-and-show order as goToFragmentLookupUser, with the alert settings page as
		// the target.
		FragmentBase fragment    = pagerAdapter.getFragment((int) FRAGMENTALERTSETTINGS );
    	
    	if( fragment!=null && fragment.isActive() ){
        	fragment.reload(device);
        	viewPager.setCurrentItem((int)FRAGMENTALERTSETTINGS, false);
    	}else{
        	viewPager.setCurrentItem((int)FRAGMENTALERTSETTINGS, false);
        	fragment    = pagerAdapter.getFragment((int)FRAGMENTALERTSETTINGS);
        	if( fragment!=null && fragment.isActive() ){
            	fragment.reload(device);         		
        	}
    	}
    	history.push(origin);
	}
	
	/**
	 * Opens FragmentSharingSettings
	 * @param origin item (fragment type)
	 * @param device object to pass data
	 */
	public void goToSharingSettings(int origin,Device device) 
	{
		// Same reload-and-show order as goToFragmentLookupUser, with the sharing settings page as
		// the target.
		FragmentBase fragment    = pagerAdapter.getFragment((int) FRAGMENTSHARINGSETTINGS );
    	
    	if( fragment!=null && fragment.isActive() ){
        	fragment.reload(device);
        	viewPager.setCurrentItem((int)FRAGMENTSHARINGSETTINGS, false);
    	}else{
        	viewPager.setCurrentItem((int)FRAGMENTSHARINGSETTINGS, false);
        	fragment    = pagerAdapter.getFragment((int)FRAGMENTSHARINGSETTINGS);
        	if( fragment!=null && fragment.isActive() ){
            	fragment.reload(device);         		
        	}
    	}
    	history.push(origin);
	}
	
    @Override
	public void saveFragment(Fragment frag ) {
 		
    	// Maps the instance to its fixed page index by class. An unrecognised class gives -1.
    	int type = getFragmentType( frag);
    	AdapterViewPager adapter = (AdapterViewPager) this.viewPager.getAdapter();

    	// Only the first instance stored for an index is kept. Later instances for the same index
    	// are ignored, whether they arrive here or from getItem.
    	if( adapter.fragments.get(type)==null )
    		adapter.fragments.put(type, (FragmentBase) frag);
	}
    
    /*
	 * Pager Adapter : save fragments 
	 * 			
	 */
	private class AdapterViewPager extends FragmentPagerAdapter {
		private Context context = null;

		/**
		 * Maps a page index to its screen instance. saveFragment fills it, and goBack and every
		 * goTo method read from it.
		 */
		private SparseArray<FragmentBase> fragments = new SparseArray<FragmentBase>();

		public AdapterViewPager(Context context, FragmentManager fm) {

			super(fm);
			this.context = context;

		}

		public  FragmentBase getFragment( int position){
			return fragments.get(position);
		}
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public Fragment getItem(int position) {

			// Returns the cached instance if getItem or saveFragment already stored one. Otherwise
			// it builds the screen for that index and caches it, so the array holds at most one
			// screen per index.
			Fragment f       =  null;
			  
			// the fragment is already saved in memory, then return it 
			if(  fragments.get(position)!=null ){
				f         =   (Fragment)fragments.get(position);
			}else{
			
				// create a new fragment
				switch (position) {
				case (int)FRAGMENTADDDEVICE:
					f = FragmentAddDevice.newInstance(context);
					break;
				case (int)FRAGMENTADDDEVICEINFO:
					f = FragmentAddDeviceInfo.newInstance(context);
					break;
				case (int)FRAGMENTALERTSETTINGS:
					f = FragmentAlertSettings.newInstance(context);
					break;
				case (int)FRAGMENTSHARINGSETTINGS:
					f = FragmentSharingSettings.newInstance(context);
					break;
					
				case (int)FRAGMENTADDALERTCONTACT:
					f = FragmentAddAlertContact.newInstance(context);
					break;
				case (int)FRAGMENTLOOKUPUSER:
					f = FragmentLookupUser.newInstance(context);
					break;
				case (int)FRAGMENTDEVICEDISCOVERY:
					f = FragmentDeviceDiscovery.newInstance(context);
					break;
				}
				
				// is not saved in the sparseArray, then save it
				if(  fragments.get(position)==null )
					fragments.put(position , (FragmentBase)f);
				
			}
			
			return f;	
		}

		@Override
		public int getCount() {
			// The page count, 7 for indices 0 to 6.
			return FRAGMENTSSIZE;
		}


		
	}

	/**
	 * Does the reverse of getItem's switch: it turns a screen instance back into its page index,
	 * or gives -1 when the instance matches none of the seven classes.
	 */
	private int getFragmentType( Fragment fragment ){
		
		int type = -1;
		if( fragment instanceof FragmentAlertSettings )
    		return (int) FRAGMENTALERTSETTINGS;
    	if( fragment instanceof FragmentSharingSettings )
    		return (int) FRAGMENTSHARINGSETTINGS;
    	if( fragment instanceof FragmentAddAlertContact )
    		return (int) FRAGMENTADDALERTCONTACT;
    	if( fragment instanceof FragmentLookupUser )
    		return (int) FRAGMENTLOOKUPUSER;
    	if( fragment instanceof FragmentAddDevice )
    		return (int) FRAGMENTADDDEVICE;
    	if( fragment instanceof FragmentAddDeviceInfo )
    		return (int) FRAGMENTADDDEVICEINFO;
    	if( fragment instanceof FragmentDeviceDiscovery )
    		return (int) FRAGMENTDEVICEDISCOVERY;
		
		return type;
	
	}
	
}
