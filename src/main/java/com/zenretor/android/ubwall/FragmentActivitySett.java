/*
 * Runs the account settings area as five pages of a non-swiping pager, starting on the More
 * screen. An optional "open" extra in the launching intent can jump straight to the profile,
 * preferences or change-password screen. The goTo methods pass data to their screen through reload
 * and push the caller's page index onto the inherited history. goBack pops that history, or
 * finishes the activity when it is empty. The adapter builds screens lazily and caches them in its
 * sparse array, which saveFragment also fills.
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
import com.zenretor.android.ubwall.fragments.FragmentChangePassword;
import com.zenretor.android.ubwall.fragments.FragmentMore;
import com.zenretor.android.ubwall.fragments.FragmentPreferences;
import com.zenretor.android.ubwall.fragments.FragmentProfile;
import com.zenretor.android.ubwall.fragments.FragmentSetVal;
import com.zenretor.android.ubwall.lib.ViewPagerNoSwipe;

public class FragmentActivitySett extends FragmentActivityBase   {
	
	private AdapterViewPager pagerAdapter = null;

    private ViewPagerNoSwipe viewPager = null;
    
    //Fragments to load at the view pager
    public static final int FRAGMENTMORE = 0;
    public static final int FRAGMENTPROFILE =                 FRAGMENTMORE + 1;
    public static final int FRAGMENTSETVAL =                 FRAGMENTPROFILE + 1;
    public static final int FRAGMENTCHANGEPASSWORD =                 FRAGMENTSETVAL + 1;
    public static final int FRAGMENTPREFERENCES =                 FRAGMENTCHANGEPASSWORD + 1;
    /**
     * The five screens take indices 0 to 4, so the page count is 5.
     */
    public static final int FRAGMENTSSIZE = FRAGMENTPREFERENCES + 1;
	
    @Override
	protected int getContentView() {
		return R.layout.fragmentactivitysett;
	}
	
	@Override
	protected void onCreate() {

    	viewPager = (ViewPagerNoSwipe) this.findViewById(R.id.viewPager);
    	pagerAdapter = new AdapterViewPager(getApplicationContext(),	this.getSupportFragmentManager());
    	viewPager.setAdapter(pagerAdapter);

    	// Runs after setAdapter because it sets the offscreen limit and the first page on the
    	// pager.
    	initTabView();
    	
    	// see if the activity has to open a specific fragment
		if(  getIntent()!=null && getIntent().getExtras()!=null   ){
			
			Bundle extras = getIntent().getExtras();
			// A missing key gives null, and the More screen then stays shown.
			String  open = extras.getString("open");
			
			if(  open!=null  ){
				
				// compareTo returning 0 means an exact, case-sensitive match. Any value other than
				// the three checked leaves the More screen shown.
				if(  open.compareTo("accountinformation")==0  ){
					
					// The page is switched at once. The goTo call is posted through the inherited
					// handler after a 200 ms sleep on a new thread, so reload is attempted 200 ms
					// after the switch rather than straight away.
					viewPager.setCurrentItem(FRAGMENTPROFILE, false);
					new Thread( new Runnable() {	
						 @Override public void run() {
							   // If the sleep is interrupted, the exception is swallowed and the
							   // post still happens.
							   try{ Thread.sleep(200);} catch(Exception e){ }
							   // An origin of -1 makes goToFragmentProfile skip the history push,
							   // and "refresh" is passed where a user name would go.
							   handler.post(new Runnable() {	@Override	public void run() {
								   
								   //open the fragment
								   goToFragmentProfile( -1, "refresh" );
								   
							   } 
						   });		
						} 
					}).start();
					
					
				}else if(  open.compareTo("userpreferences")==0   ){
					
					// open preferences fragment
					goToPreferences( -1 );
					
				}else if(   open.compareTo("changepassword")==0  ){
	
					// Uses the same delayed pattern as the account branch, targeting the
					// change-password screen with no reload argument.
					viewPager.setCurrentItem(FRAGMENTCHANGEPASSWORD, false);
					new Thread( new Runnable() {	
						 @Override public void run() {
							   try{ Thread.sleep(200);} catch(Exception e){ }
							   
							   handler.post(new Runnable() {	@Override	public void run() {
								   
								   //open the fragment
								   goToFragmentChangePassword(-1);
								   
							   } 
						   });		
						} 
					}).start();
					
				}
				
			}
			
		}
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
		// Pops an index pushed by a goTo method. Origins of -1 are never pushed, so back from a
		// screen opened by onCreate steps over it.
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
	@Override
	public void onBackPressed() {
		goBack(false);
		
	}
	
	/**
	 * Init content View
	 */
	private void initTabView() {
		
		// A limit of 5 with five pages covers all of them, so no screen is destroyed while paging.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setCurrentItem((int)FRAGMENTMORE, false);
	
	}
	
	public void goToFragmentSetVal( int previousFragment , FragmentProfile.SetProfileObject object )
    {
    	// If the screen is already active it is reloaded before the switch. After the switch,
    	// whichever instance is active then is reloaded, so an already active screen gets reload
    	// both times. History always receives previousFragment here.
    	FragmentBase fragment    = pagerAdapter.getFragment((int)FRAGMENTSETVAL);
    	
    	if( fragment!=null && fragment.isActive() )
        	fragment.reload(object);
    	
		viewPager.setCurrentItem((int)FRAGMENTSETVAL, false);
		fragment    = pagerAdapter.getFragment((int)FRAGMENTSETVAL);
    	if( fragment!=null && fragment.isActive() )
        	fragment.reload(object);          		
    	
		history.push(previousFragment);
	
	}
	
    /**
     * Same reload-before-and-after order as goToFragmentSetVal, with null as the argument. An
     * origin of -1 skips the history push, which is how onCreate opens this screen.
     */
    public void goToPreferences( int previousFragment )
    {
    	FragmentBase fragment    = pagerAdapter.getFragment((int)FRAGMENTPREFERENCES);
    	
    	if( fragment!=null && fragment.isActive() )
        	fragment.reload(null);
    	
		viewPager.setCurrentItem((int)FRAGMENTPREFERENCES, false);
		fragment    = pagerAdapter.getFragment((int)FRAGMENTPREFERENCES);
    	if( fragment!=null && fragment.isActive() )
        	fragment.reload(null);        	
    	
    	if( previousFragment != -1 )
    		history.push(previousFragment);
    }
    
    /**
     * Go to the fragment :  FragmentProfile
     * @param previousFragment
     */
    public void goToFragmentProfile( int previousFragment , String userName )
    {
    	// An active profile screen gets userName before it is shown. Otherwise the page is shown
    	// first and the looked-up instance is reloaded only if it is active.
    	FragmentBase fragment    = pagerAdapter.getFragment((int)FRAGMENTPROFILE);
    	
    	if( fragment!=null && fragment.isActive() ){
        	fragment.reload(userName);
        	viewPager.setCurrentItem((int)FRAGMENTPROFILE, false);
    	}else{
        	viewPager.setCurrentItem((int)FRAGMENTPROFILE, false);
        	fragment    = pagerAdapter.getFragment((int)FRAGMENTPROFILE);
        	if( fragment!=null && fragment.isActive() )
            	fragment.reload(userName);          		
    	}
		
    	if( previousFragment != -1 )
    		history.push(previousFragment);
    	
    	
    }
    
    public void goToFragmentChangePassword( int previousFragment  )
    {
    	// Follows the goToFragmentProfile order, with null as the reload argument.
    	FragmentBase fragment    = pagerAdapter.getFragment((int)FRAGMENTCHANGEPASSWORD);
    	
    	if( fragment!=null && fragment.isActive() ){
        	fragment.reload(null);
        	viewPager.setCurrentItem((int)FRAGMENTCHANGEPASSWORD, false);
    	}else{
        	viewPager.setCurrentItem((int)FRAGMENTCHANGEPASSWORD, false);
        	fragment    = pagerAdapter.getFragment((int)FRAGMENTCHANGEPASSWORD);
        	if( fragment!=null && fragment.isActive() )
            	fragment.reload(null);          		
    	}
		
    	if( previousFragment != -1 )
    		history.push(previousFragment);
    	
    }
    
    @Override
	public void saveFragment(Fragment frag ) {
 		
    	int type = getFragmentType( frag);
    	AdapterViewPager adapter = (AdapterViewPager) this.viewPager.getAdapter();

    	// Keeps the first instance stored per index and ignores later ones for the same index.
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
		 * Maps a page index to its screen. goBack and every goTo method read from it.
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
			// Returning null means the adapter saves no state of its own.
			return null;
		}

		@Override
		public Fragment getItem(int position) {

			// Returns the cached screen if there is one. Otherwise it creates the screen with the
			// application context and caches it.
			Fragment f       =  null;
			  
			// the fragment is already saved in memory, then return it 
			if(  fragments.get(position)!=null ){
				f         =   (Fragment)fragments.get(position);
			}else{
			
				// create a new fragment
				switch (position) {
				case (int)FRAGMENTMORE:
					f = FragmentMore.newInstance(context);
					break;
				case (int)FRAGMENTPROFILE:
					f = FragmentProfile.newInstance(context);
					break;
				case (int)FRAGMENTSETVAL:
					f = FragmentSetVal.newInstance(context);
					break;
				case (int)FRAGMENTCHANGEPASSWORD:
					f = FragmentChangePassword.newInstance(context);
					break;
				case (int)FRAGMENTPREFERENCES:
					f = FragmentPreferences.newInstance(context);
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

	/**
	 * Reverses getItem's switch, turning a screen instance into its page index, and gives -1 for
	 * any other class.
	 */
	private int getFragmentType( Fragment fragment ){
			
		int type = -1;
		
	    if( fragment instanceof FragmentMore )
			return (int) FRAGMENTMORE;
		if( fragment instanceof FragmentProfile )
			return (int) FRAGMENTPROFILE;
		if( fragment instanceof FragmentSetVal )
			return (int) FRAGMENTSETVAL;
		if( fragment instanceof FragmentChangePassword )
			return (int) FRAGMENTCHANGEPASSWORD;
		if( fragment instanceof FragmentPreferences )
			return (int) FRAGMENTPREFERENCES;	
			
		return type;
	
	}
	
}
