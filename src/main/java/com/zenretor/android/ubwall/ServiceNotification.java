/*
 * Handles taps and dismissals of the notifications posted by the push receiver and the safe-zone
 * service. The command arrives as a ServiceStartCmd ordinal under "start". A tap with a valid type
 * opens the content, through Configuration when the app is running or through the splash screen
 * otherwise. Both a tap and a dismissal then write null as that imsi's stored message history,
 * which the receiver reads again before its next notification. The service stops itself after each
 * intent and is not restarted.
 */
package com.zenretor.android.ubwall;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.providers.ApplicationStateProvider;

public class ServiceNotification extends Service{
	 
	private DataAccess dAccess=null;

	
    private Handler handler=new Handler();

    public enum ServiceStartCmd{
    	NOTIFICATIONSTART,
    	NOTIFICATIONDELETE
    }
    
    
    public void onStart(Intent intent,int nStartId)
    {
    	try
    	{
    		final Bundle extras = intent.getExtras();
    		if(extras!=null) {
    			// An absent key reads as 0, that is NOTIFICATIONSTART.
    			int ordinal = extras.getInt("start");
    				// Only the upper bound is checked; a negative value throws, and the catch
    				// below then just stops the service.
    				if(ServiceStartCmd.values().length>ordinal){

        				ServiceStartCmd command = ServiceStartCmd.values()[ordinal];
        				String imsi = extras.getString("imsi");

    				if(command == ServiceStartCmd.NOTIFICATIONSTART){
        				int type = extras.getInt("notificationtype", -1);
        				// Type -1, the default, opens nothing, but the stored history is still
        				// reset below.
        				if(type!=-1)
        					onUbTrackDeviceNotificationClick(type,imsi);	
        				
        		    	 DataAccess.getInstance().setPreference(imsi, null);
    				}
    				else if(command == ServiceStartCmd.NOTIFICATIONDELETE){
        		    	 DataAccess.getInstance().setPreference(imsi, null);
    				}
    			}
    		}
    		this.stopSelf();

    	}catch (Exception e)
    	{
    		this.stopSelf();
    	}
    }
 
    
	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
		  this.onStart(intent, startId);
	    // Not sticky, so the system does not restart the service with a null intent after it is
	    // killed.
	    return Service.START_NOT_STICKY;
	  }  
    
    @Override
	public void onCreate() {
       // The configuration is loaded before DataAccess is fetched, as the receiver also does,
       // because a pending intent may start this service in a fresh process.
       Configuration.LoadConfig(getApplicationContext(), null, false);
	   dAccess =DataAccess.getInstance();
	}

	@Override
	public void onDestroy() {
 
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {return null;}

	
	private void onUbTrackDeviceNotificationClick(int NotificationType, String imsi){
		// Any state other than NOTRUNNING lets Configuration open the target directly. Otherwise
		// the app is launched through its splash screen with the same type and imsi.
		if(DataAccess.getInstance().getAppState()!=ApplicationStateProvider.APPSTATE.NOTRUNNING)
			Configuration.openNotification(this, NotificationType,imsi);
		else
			openSplash(NotificationType,imsi);
	}
	
	
	private void openSplash(int type, String imsi) {
		Intent i = new Intent(this, ActivitySplash.class);
		Bundle b = new Bundle();
		b.putInt("notificationtype", type);
		b.putString("imsi",imsi);
		i.putExtras(b);
		// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
}
