/*
 * Shows one subscription passed in as a parcelable extra and lets the user switch auto-renew or
 * renew now. Each action opens ActivityWebViewSubscription with a URL from DataAccess. onCreate
 * wires the click handlers, then loadSubscriptionDetails fills the views and records the current
 * auto-renew state as a tag on rlAutoRenew; autoRenew later reads that tag to choose the opposite
 * action. When the web flow reports success, the activity returns RESULT_OK and closes so the
 * caller can refresh. An error code shows a message and keeps the screen open.
 */
package com.zenretor.android.ubwall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenretor.android.ubwall.base.ActivityBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Subscription;

import java.text.DecimalFormat;
import java.util.Date;

public class ActivitySubscriptionDetails extends ActivityBase {

	/**
	 * Set once in onCreate from the "subscription" extra. Later methods use it without a null
	 * check, which holds because onCreate finishes the activity when it is missing.
	 */
	private Subscription subscription = null;
	
	private ImageView ivSwitchAutoRenew = null;
	private View rlAutoRenew = null;
	private View rlRenewNow = null;
	
	/**
	 * Request codes for the three web flows. onActivityResult never compares them, so all three
	 * results are handled alike.
	 */
	final private int ACTIVITYCODERENEWNOW = 401;
	final private int ACTIVITYCODENOAUTORENEW = 402;
	final private int ACTIVITYCODEAUTORENEW = 403;
	
	@Override
	protected int getContentView()
	{
		return R.layout.activitysubscriptiondetails;
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		
	}

	@Override
	protected void onSaveState(Bundle outState) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled order comes back as RESULT_CANCELED and is ignored here, leaving the screen
		// unchanged.
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			Bundle extras = data.getExtras();

			if (extras != null)
			{
				// Falls back to -2 when the extra is missing. The web view writes 0 for success,
				// the parsed error code otherwise, or -1 if that code is not a number.
				int ret = extras.getInt("return", -2);
				
				if (ret == 0)
				{
					// When this activity is hosted in a parent, the result must be set on the
					// parent to reach the caller. The empty Intent keeps data non-null, which
					// ActivitySubscriptions requires before it reloads.
					if (getParent() == null)
					{
						this.setResult(Activity.RESULT_OK, new Intent());
					} else
					{
						getParent().setResult(Activity.RESULT_OK, new Intent());
					}

					this.finish();
				} else
				{
					String errMsg = extras.getString("errmessage");

					if (errMsg != null)
					{
						displayMessage(errMsg);
					} else
					{
						displayErrorMessage(R.string.err_generic);
					}
				}
			}
		}
	}
	
	@Override
	protected void onCreate()
	{
		// Without a subscription there is nothing to show, so both else branches close the
		// activity.
		if(getIntent() != null && getIntent().getExtras() != null)
		{
			subscription = getIntent().getExtras().getParcelable("subscription");
			
			if(subscription != null)
			{
				View txtLeftCommand = findViewById(R.id.txtLeftCommand);
				txtLeftCommand.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0)
					{
						ActivitySubscriptionDetails.this.finish();
					}
				});
				
				// The row and the switch image both call autoRenew, so a tap on either has the
				// same effect.
				rlAutoRenew = findViewById(R.id.rlAutoRenew);
				rlAutoRenew.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view)
					{
						autoRenew();
					}
				});
				
				ivSwitchAutoRenew = (ImageView)findViewById(R.id.ivSwitchAutoRenew);
				ivSwitchAutoRenew.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view)
					{
						autoRenew();
					}
				});
				
				rlRenewNow = findViewById(R.id.rlRenewNow);
				rlRenewNow.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view)
					{
						renewNow();
					}
				});
				
				// Runs only after all three view fields are assigned, because it reads them.
				loadSubscriptionDetails();
			}else
				finish();
		}else
			finish();
	}

	private void loadSubscriptionDetails()
	{
		TextView txtTitle = (TextView)findViewById(R.id.txtDevicename);
		TextView txtSubTitle = (TextView)findViewById(R.id.txtSubtext);
		TextView txtExpiry = (TextView)findViewById(R.id.txtExpiry);
		txtExpiry.setTextColor(ContextCompat.getColor(this, R.drawable.font_darkgrey_color));
		TextView txtPrice = (TextView)findViewById(R.id.txtPrice);
		
		txtTitle.setText(subscription.getDeviceName());
		txtSubTitle.setText(subscription.getSmoName());
		
		StringBuffer buffer = new StringBuffer();
		Date now = new Date();
		
		// The end date is multiplied by 1000, so it is held in seconds while Date uses
		// milliseconds. An end date equal to now already counts as expired and is shown in red.
		if(subscription.getSubscriptionEndDate()*1000L <= now.getTime())
		{
			txtExpiry.setTextColor(ContextCompat.getColor(this, R.drawable.font_red_color));
			buffer.append(getResources().getString(R.string.subscriptions_expiredon));
		}else
			buffer.append(getResources().getString(R.string.subscriptions_expireson));
		
		buffer.append(" ");
		
		buffer.append(Configuration.getDate(subscription.getSubscriptionEndDate()));
		
		txtExpiry.setText(buffer.toString());
		
		// The price is stored in hundredths: 1999 becomes 19.99 and is shown as "19.99 USD".
		DecimalFormat df = new DecimalFormat("0.00 USD");
		String price = df.format((float)subscription.getSmoPrice() / (float)100);
		
		txtPrice.setText(price);
		
		// The tag stores the state for autoRenew: null means off and 1 means on. With auto-renew
		// on, renew now is disabled by removing its listener and greying its text.
		if(!subscription.isAutoRenew())
		{
			ivSwitchAutoRenew.setImageResource(R.drawable.switchoff);
			rlAutoRenew.setTag(null);
		}else
		{
			rlAutoRenew.setTag(1);
			ivSwitchAutoRenew.setImageResource(R.drawable.switchonblue);
			rlRenewNow.setOnClickListener(null);
			TextView txtRenewNow = (TextView)findViewById(R.id.txtRenewNow);
			txtRenewNow.setTextColor(ContextCompat.getColor(this, R.drawable.color_lightgrey));
		}
	}
	
	private void autoRenew()
	{
		// Chooses the opposite of the current state: a null tag asks to turn auto-renew on, and
		// any tag asks to turn it off.
		if(rlAutoRenew.getTag() == null)
		{
			String url = DataAccess.getInstance().getSubscriptionAutoRenew(subscription);
			
			Intent i = new Intent(this, ActivityWebViewSubscription.class);
			
			Bundle extras = new Bundle();
			extras.putString("url", url);
			
			i.putExtras(extras);
			
			startActivityForResult(i, ACTIVITYCODEAUTORENEW);
		}else
		{
			String url = DataAccess.getInstance().getSubscriptionNoAutoRenew(subscription);
			
			Intent i = new Intent(this, ActivityWebViewSubscription.class);
			
			Bundle extras = new Bundle();
			extras.putString("url", url);
			
			i.putExtras(extras);
			
			startActivityForResult(i, ACTIVITYCODENOAUTORENEW);
		}
	}
	
	private void renewNow()
	{
		// Uses the same web flow as autoRenew but with the one-off renewal URL. It is reachable
		// only while auto-renew is off, because otherwise the listener was removed.
		String url = DataAccess.getInstance().getSubscriptionRenewNow(subscription);
		
		Intent i = new Intent(this, ActivityWebViewSubscription.class);
		
		Bundle extras = new Bundle();
		extras.putString("url", url);
		
		i.putExtras(extras);
		
		startActivityForResult(i, ACTIVITYCODERENEWNOW);
	}
}
