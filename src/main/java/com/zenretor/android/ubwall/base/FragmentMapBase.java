/*
 * Base for fragments that hold a map. It is built like FragmentBase but registers with the UbTrack
 * host through saveMapFragment instead of saveFragment. On resume it checks Google Play services,
 * hiding the view and offering the error dialog when they are unavailable. On view destruction it
 * removes the nested map fragment, then calls onFragmentEnd.
 */
package com.zenretor.android.ubwall.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;

public abstract class FragmentMapBase extends FragmentBase {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		ViewGroup root = null;
		// Any failure, including a host that is not a FragmentActivityUbTrack, is caught, and the
		// method then returns the root if inflation got that far, or null. FragmentBase's host
		// type detection is not repeated here.
		try {
			
			root = (ViewGroup) inflater.inflate(getContentView(), null);
	
			v = root; 
	
			if(savedInstanceState != null) {
				
				onRestoreState(savedInstanceState);
			}        
			
			onInitialize();
			
			setActive(true);
			
			((FragmentActivityUbTrack)getActivity()).saveMapFragment(this);
		}
		catch(Exception e) {

			e.toString();
		}
		
		return root;
	}	
	
	 @Override
	 public void onDestroyView() {

		 // remove MapFragment
	     SupportMapFragment mapFragment = (SupportMapFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.map);   
	     // Removal runs before onFragmentEnd and super.onDestroyView, and a failing commit is
	     // ignored.
	     if(mapFragment != null) {
	    	 
	 		FragmentManager fM = getFragmentManager();
			try {
				
				fM.beginTransaction().remove(mapFragment).commit();				
			}
			catch(Exception e) {};	    	 
	     }
		 
		onFragmentEnd();

		super.onDestroyView();
	 }
	
    @Override
    public void onResume() {
    	
    	// Checked on each resume: with services available the map view is shown; otherwise it is
    	// hidden and the error dialog is offered.
    	int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.parentActivity);
    	if(code == ConnectionResult.SUCCESS)
    		v.setVisibility(View.VISIBLE);
    	else {
    		
    		v.setVisibility(View.INVISIBLE);
    		
    		// Cancelling or dismissing the dialog finishes the host activity; no dialog is shown
    		// when none is returned for the code.
    		Dialog d = GooglePlayServicesUtil.getErrorDialog(code, this.parentActivity, -1, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialogInterface) {
				
					if(parentActivity != null && parentActivity instanceof FragmentActivity) {
						
						((FragmentActivity)parentActivity).finish();						
					}
				}
			});
    		
    		if(d != null) {
    			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
				
						if(parentActivity != null && parentActivity instanceof FragmentActivity) {
						
							((FragmentActivity)parentActivity).finish();						
						}
					}
				});
    			d.show();
    		}
    	}
    
        super.onResume();
    }	
    
    protected abstract void onFragmentEnd();
}
