/*
 * Runs the firmware update flow as three pages of a non-swiping pager: the update list, device
 * discovery and the upgrade screen. The adapter creates the screens lazily and caches them in its
 * sparse array, which saveFragment also fills. The two goTo methods pass a FirmwareUpdate to their
 * screen through reload and push the caller's index onto the inherited history, which goBack pops.
 * While isProgramming is set, goBack does nothing, so during an update neither the back key nor a
 * direct goBack call can leave the current screen.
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
import com.zenretor.android.ubwall.data.FirmwareUpdate;
import com.zenretor.android.ubwall.fragments.FragmentDeviceDiscovery;
import com.zenretor.android.ubwall.fragments.FragmentFirmwareUpdateList;
import com.zenretor.android.ubwall.fragments.FragmentUpgrade;
import com.zenretor.android.ubwall.lib.ViewPagerNoSwipe;

/**
 * 
 * Fragment activity for the firmware updates, which is composed by :
 *  
 *  - FragmentFirmwareUpdateList: list all updates available.
 *  - FragmentDeviceDiscovery 
 *  - FragmentUpgrade
 * 
 *
 */
public class FragmentActivityFirmwareUpdates extends FragmentActivityBase   
{

	private AdapterViewPager pagerAdapter = null;

    private ViewPagerNoSwipe viewPager = null;
    
    //Fragments to load at the view pager
    public static final int FRAGMENTFIRMWAREUPDATELIST = 0;
    public static final int FRAGMENTDEVICEDISCOVERY =                 FRAGMENTFIRMWAREUPDATELIST + 1;
    public static final int FRAGMENTUPGRADE =                 FRAGMENTDEVICEDISCOVERY + 1;
    /**
     * The three screens take indices 0 to 2, so the page count is 3.
     */
    public static final int FRAGMENTSSIZE = FRAGMENTUPGRADE + 1;
	
    @Override protected int getContentView() { return R.layout.fragmentactivityfirmwareupdates; }

	@Override protected void onCreate() {

    	viewPager = (ViewPagerNoSwipe) this.findViewById(R.id.viewPager);
    	pagerAdapter = new AdapterViewPager(getApplicationContext(),	this.getSupportFragmentManager());
    	viewPager.setAdapter(pagerAdapter);

    	// Runs after setAdapter because it changes the pager's current page.
    	init();
    	
	}
	@Override protected void onRestoreState(Bundle savedInstanceState) {}
	@Override protected void onSaveState(Bundle outState) {}

	
	/**
	 *  Call when press the back button, to go back in history.
	 *  
	 *  @param reload : if TRUE, back, and also apply a reload in the view pager item (FragmentBase.reload)  
	 */
	@Override
	public void goBack( boolean reload ) 
	{
		// While an update is in progress the whole call is ignored, including the finish that
		// would follow an empty history.
		if( !isProgramming )
		{
			// Pops the origin index pushed by a goTo method. With nothing left, the activity
			// finishes instead.
			if( history.size()>0 ){
				int index = history.pop();
				viewPager.setCurrentItem(index, false);
		    	FragmentBase frag = ((AdapterViewPager)(	 viewPager.getAdapter()     )).getFragment(index);
		    	if( reload ){ 
		    		if( frag.isActive() ) frag.reload(null);
		    	}else{
		    		if( frag.isActive() ) frag.onBack();
		    	}
		    }else
		    	 finish();
		}
	}
	@Override
	public void onBackPressed() { goBack(false);	}
	
	/**
	 * Init fragment activity
	 */
	private void init() 
	{
		
		// A limit of 3 with three pages covers all of them, so no screen is destroyed while moving
		// between them.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem((int)FRAGMENTFIRMWAREUPDATELIST, false);
	
	}
	
	public void goToFragmentDeviceDiscovery( int origin, FirmwareUpdate fUpdate )
	{
		// If the discovery screen is already active, it gets the update before it is shown.
		// Otherwise showing the page may create it, and it is looked up again and reloaded only if
		// it is active by then.
		FragmentBase fragment    = pagerAdapter.getFragment((int)FRAGMENTDEVICEDISCOVERY);
    	
    	if( fragment!=null && fragment.isActive() ){
        	fragment.reload(fUpdate);
        	viewPager.setCurrentItem((int)FRAGMENTDEVICEDISCOVERY, false);
    	}else{
        	viewPager.setCurrentItem((int)FRAGMENTDEVICEDISCOVERY, false);
        	fragment    = pagerAdapter.getFragment((int)FRAGMENTDEVICEDISCOVERY);
        	if( fragment!=null && fragment.isActive() ){
            	fragment.reload(fUpdate);          		
        	}
    	}
    	
    	history.push(origin);
	}
	
	/**
	 * Same order as goToFragmentDeviceDiscovery, with the upgrade screen as the target.
	 */
	public void goToFragmentUpgrade( int origin, FirmwareUpdate fUpdate  )
	{
		FragmentBase fragment    = pagerAdapter.getFragment((int)FRAGMENTUPGRADE);
    	
    	if( fragment!=null && fragment.isActive() ){
        	fragment.reload(fUpdate);
        	viewPager.setCurrentItem((int)FRAGMENTUPGRADE, false);
    	}else{
        	viewPager.setCurrentItem((int)FRAGMENTUPGRADE, false);
        	fragment    = pagerAdapter.getFragment((int)FRAGMENTUPGRADE);
        	if( fragment!=null && fragment.isActive() ){
            	fragment.reload(fUpdate);          		
        	}
    	}
    	
    	history.push(origin);
		
	}
	
	/**
	 * Starts false, so back works until setIsProgramming is called. Only the two methods below
	 * change it, and only goBack reads it.
	 */
	private boolean isProgramming = false;
	
	//call this method when the updating begins
	public void setIsProgramming()
	{
		isProgramming = true;
	}
	
	//call this method when the updating ends
	public void setFinishedProgramming()
	{
		isProgramming = false;
	}
	
    @Override 
    public void saveFragment(Fragment frag ) {
 		
    	int type = getFragmentType( frag);
    	AdapterViewPager adapter = (AdapterViewPager) this.viewPager.getAdapter();

    	// Keeps the first instance stored per index and ignores later ones. The index comes from
    	// getFragmentType, so an unknown class is filed under -1.
    	if( adapter.fragments.get(type)==null )
    		adapter.fragments.put(type, (FragmentBase) frag);
    }
	
	/*
	 * Pager Adapter : save fragments 
	 * 			
	 */
	private class AdapterViewPager extends FragmentPagerAdapter {
		private Context context = null;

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
			// Returning null means the adapter saves no state of its own.
			return null;
		}

		@Override
		public Fragment getItem(int position) {

			// Returns the cached screen for the index if there is one. Otherwise it builds the
			// screen with the application context and caches it.
			Fragment f       =  null;
			  
			// the fragment is already saved in memory, then return it 
			if(  fragments.get(position)!=null ){
				f         =   (Fragment)fragments.get(position);
			}else{
			
				// create a new fragment
				switch (position) 
				{
				
					case (int)FRAGMENTFIRMWAREUPDATELIST:
						f = FragmentFirmwareUpdateList.newInstance(context);
						break;
					case (int)FRAGMENTDEVICEDISCOVERY:
						f = FragmentDeviceDiscovery.newInstance(context);
						break;
					case (int)FRAGMENTUPGRADE:
						f = FragmentUpgrade.newInstance(context);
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
			return FRAGMENTSSIZE;
		}
		
	}
	
	private int getFragmentType( Fragment fragment ){
		
		if( fragment instanceof FragmentFirmwareUpdateList )
    		return (int) FRAGMENTFIRMWAREUPDATELIST;
    	if( fragment instanceof FragmentDeviceDiscovery )
    		return (int) FRAGMENTDEVICEDISCOVERY;
    	if( fragment instanceof FragmentUpgrade )
    		return (int) FRAGMENTUPGRADE;
		
		// -1 marks an instance that is none of the three screens.
		return -1;
	
	}
	
}
