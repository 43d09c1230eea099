/*
 * Entry screen that starts sign-up or sign-in, each for a result. An extra "signin" equal to 1
 * opens sign-in immediately. When either flow returns RESULT_OK with data, this screen finishes.
 */
package com.zenretor.android.ubwall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.zenretor.android.ubwall.base.ActivityBase;

public class ActivityWelcome extends ActivityBase {

	private View btnSignup = null;
	private View btnSignin = null;
	
	private final int REQUESTCODESIGNUP = 400;
	private final int REQUESTCODESIGNIN = 401;
	
	@Override
	protected int getContentView()
	{
		return R.layout.activitywelcome;
	}

	@Override
	protected void onCreate()
	{
		btnSignup = findViewById(R.id.btnSignup);
		btnSignin = findViewById(R.id.btnSignin);
		
		btnSignup.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				signup();
			}
		});
		
		btnSignin.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				signin();
			}
		});
		
		if(getIntent() != null && getIntent().getExtras() != null)
		{
			Bundle b = getIntent().getExtras();
			
			// Defaults to 0, so only an explicit 1 skips straight to sign-in. Sign-up is never
			// started this way.
			int direct = b.getInt("signin", 0);
			
			if(direct == 1)
				signin();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == REQUESTCODESIGNUP || requestCode == REQUESTCODESIGNIN)
			{
				// A success without data is ignored, and the welcome screen stays open.
				if (data != null)
				{
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		
	}

	@Override
	protected void onSaveState(Bundle outState) {
		
	}
	
	private void signup()
	{
		Intent i = new Intent(this, ActivitySignup.class);
		startActivityForResult(i, REQUESTCODESIGNUP);
	}
	
	private void signin()
	{
		Intent i = new Intent(this, ActivitySignin.class);
		startActivityForResult(i, REQUESTCODESIGNIN);
	}
}
