/*
 * Shows support text as HTML through setTextViewHTML and routes each tapped link through the
 * IURLLink callback. The support web address opens in a browser, and any other link is handed to
 * an email app as the recipient address. The back command simply finishes the activity.
 */
package com.zenretor.android.ubwall;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zenretor.android.ubwall.base.ActivityBase;

public class ActivitySupport extends ActivityBase
{
	@Override
	protected int getContentView()
	{
		return R.layout.activitysupport;
	}

	@Override
	protected void onCreate()
	{
		TextView txtSupport = (TextView)findViewById(R.id.txtSupport);
		setTextViewHTML(txtSupport, getResources().getString(R.string.supporttext),
		new IURLLink() {
			
			@Override
			public void onLinkClicked(String url) {
				// Only an exact string match with the support site opens the browser. Every other
				// link, whatever its form, goes to sendEmail.
				if(url.compareTo("http://www.vendor-support.example/support") == 0)
					gotToWebSite(url);
				else
					sendEmail(url);
			}
		});
		
		txtSupport.setLinksClickable(true);
		txtSupport.setMovementMethod(LinkMovementMethod.getInstance());
		
		View btnBack = findViewById(R.id.txtLeftCommand);
		
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				goBack();
			}
		});
	}
	
	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{
		
	}

	@Override
	protected void onSaveState(Bundle outState)
	{
		
	}
	
	private void gotToWebSite(String url)
	{
		try
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
		catch (Exception e)
		{

		}
	}
	
	private void sendEmail(String url)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		
		// The link text is used unchanged as the single recipient, with the app name as the
		// subject.
		String[] targetEmails = new String[]{url};
		
		emailIntent.putExtra(Intent.EXTRA_EMAIL, targetEmails);

		try {
		    // The chooser lets the user pick a mail app. Request code 101 has no result handling
		    // in this class.
		    startActivityForResult(Intent.createChooser(emailIntent,
		                    getResources().getString(R.string.generic_sendemail)), 101);
		} catch (ActivityNotFoundException ex) {

		}
	}

	private void goBack()
	{
		this.finish();
	}
}
