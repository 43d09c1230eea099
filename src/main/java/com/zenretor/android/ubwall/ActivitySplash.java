/*
 * Shows a splash layout, loads configuration, and routes to the next screen after a background
 * check of the stored profile. Notification extras "imsi" and "notificationtype" are read from the
 * launching intent. A notification that arrives while a top activity exists is opened directly;
 * otherwise a logged-in user goes home, with the extras forwarded when they apply, and anyone else
 * goes to the welcome screen.
 */
package com.zenretor.android.ubwall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.NotificationType;
import com.zenretor.android.ubwall.data.Profile;

public class ActivitySplash extends Activity
{
	private Handler				handler = new Handler();	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getContentView());	
		// Configuration is loaded before the routing logic in onCreate() runs.
		Configuration.LoadConfig(this, handler, true);
		onCreate();
	}
	
	protected int getContentView()
	{
		return R.layout.activitysplash;
	}
	
	protected void onCreate()
	{
		String imsi = null;
		int type = -1;
		
		if (getIntent() != null)
		{
			Bundle b = getIntent().getExtras();
			
			if (b != null)
			{
				imsi = b.getString("imsi");
				// -1 means the launch did not come from a notification.
				type = b.getInt("notificationtype", -1);
			}
		}
		
		checkFlash(type, imsi);
	}
	
	private void checkFlash(final int type, final String imsi)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Profile profile = DataAccess.getInstance().getMyProfile();
				// Counts as logged in only when a profile exists with a non-empty username and a
				// non-empty password.
				final boolean isLoggedIN = (profile != null) && (profile.getUsername() != null) && (profile.getPassword() != null) &&
										   (profile.getUsername().length() > 0) && (profile.getPassword().length() > 0);
			
				// Keeps the splash visible for about 700 ms beyond the profile lookup; an
				// interrupt only cuts the wait short.
				try{Thread.sleep(700);}catch(Exception e){}

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// A notification opened while the app is already running is handled directly
						if (type != -1 && DataAccess.getInstance().getTopActivity() != null)
						{
							Configuration.openNotification(ActivitySplash.this, type, imsi);
							// Every route finishes the splash, so Back does not return to it.
							finish();
						}
						else
						{
							if (isLoggedIN)
							{
								Intent i = new Intent(ActivitySplash.this, ActivityHome.class);

								// Extras are forwarded only when an imsi is present and the type
								// is neither absent nor MAIN_APP.
								if (imsi != null && (type != -1 && type != NotificationType.MAIN_APP))
								{
									Bundle b = new Bundle();
									b.putInt("notificationtype", type);
									b.putString("imsi", imsi);
									i.putExtras(b);
								}

								startActivity(i);
								finish();
							}
							else
							{
								Intent i = new Intent(ActivitySplash.this, ActivityWelcome.class);
								startActivity(i);
								finish();
							}
						}
					}
				});
			}
		});
		thread.start();
	}
}
