/*
 * Base for the app's fragment-hosting screens. It ties each activity's lifecycle to the DataAccess
 * singleton, shows error and progress dialogs, and routes navigation back to the welcome screen.
 * onCreate sets the subclass layout, loads configuration, restores saved state and then calls the
 * subclass onCreate(); saving goes the other way through onSaveState. Between onResume and onPause
 * the activity is registered as the authenticator, so onLoginNeeded can send the user to sign in.
 * Worker threads post their results back through the shared main-thread handler, and goHome and
 * gotoStartPage reset the history stack and consume the homeNeedsRefresh flag.
 */
package com.zenretor.android.ubwall.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.zenretor.android.ubwall.ActivityWelcome;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.providers.ApplicationStateProvider;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.util.Stack;

public abstract class FragmentActivityBase extends FragmentActivity implements DataAccess.IAuthenticator {
	
	/**
	 * Callback for links inside text set by setTextViewHTML; it receives the href of the clicked
	 * link in place of the default link handling.
	 */
	protected interface IURLLink {
		
		void onLinkClicked(String url);		
	}	
	
	/**
	 * Created when the activity is constructed, so it posts to the main thread; worker threads use
	 * it to get back to the UI.
	 */
	protected Handler handler = new Handler();
	/**
	 * Navigation history for subclasses' goBack; goHome and gotoStartPage clear it whenever they
	 * leave the screen.
	 */
	protected Stack<Integer> history = new Stack<Integer>();
	/**
	 * Set through setHomeNeedsRefresh; goHome reads and clears it to decide whether to return
	 * RESULT_OK.
	 */
	protected boolean homeNeedsRefresh = false;
	
    @Override
    protected void onDestroy() {
    	
    	DataAccess.getInstance().removeAuthenticator(this);
    	
    	// DESTROYED is reported before the framework teardown in super.onDestroy().
    	DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.DESTROYED);        
    	super.onDestroy();
    }

	@Override
	protected void onResume() {
		
		// Registered on each resume and removed on each pause, so the registration spans the time
		// this activity is in the foreground.
		DataAccess.getInstance().addAuthenticator(this, this); 
		DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.ACTIVE);		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		
		DataAccess.getInstance().removeAuthenticator(this);		
		DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.PAUSED);		
		super.onPause();
	}	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
            	
		// The layout is set first so that its views exist when the subclass onCreate() looks them
		// up.
		setContentView(getContentView());
		
		Configuration.LoadConfig(this, handler, true);
		
		// Saved state is applied before onCreate() so the subclass builds its screen from restored
		// fields; on a fresh start the bundle is null and this step is skipped.
		if(savedInstanceState != null) {
			
			onRestoreState(savedInstanceState);
		}		
		
		onCreate();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Subclass state is written into the same bundle after the framework's own entries.
		onSaveState(outState);
	}
	
	/**
	 * Restoration already happened in onCreate through onRestoreState; this override is empty and
	 * does not call super, so the framework's later restore pass does nothing here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
	}	
	
	/**
	 * Clears history and finishes. A pending home refresh becomes RESULT_OK with an empty intent;
	 * without one, no result is set.
	 */
	public void goHome() {
		
		history.clear();

		if(homeNeedsRefresh) {

			homeNeedsRefresh = false;
			
			// For an embedded activity the result is set on its parent rather than on this one.
			if (getParent() == null) {
			    setResult(Activity.RESULT_OK, new Intent());
			} else {
			    getParent().setResult(Activity.RESULT_OK, new Intent());
			}				
		}
		
		finish();
	}
	
	/**
	 * Maps the result code to a string resource, but a non-null result message always takes
	 * precedence. For example EMAILUSED with no message shows err_emailused with an OK button;
	 * ACCOUNTNOTVALIDATED has no mapping, so it shows err_generic (or its message) with resend and
	 * cancel buttons. NEEDAUTHENTICATION shows nothing.
	 */
	public void displayErrorMessage(final UbWallResult result) {
		
		int messageID = R.string.err_generic;
		
		if(result.getCode()==UbWallResult.UBWALLCODE.MISSINGDATA) {
			
			messageID = R.string.err_datamissing;
		}
		else if(result.getCode()==UbWallResult.UBWALLCODE.REGISTERUSERERROR){
			
			messageID = R.string.err_registeruser;
		}		
		else if(result.getCode()==UbWallResult.UBWALLCODE.EMAILUSED){
		
			messageID = R.string.err_emailused;
		}	
		else if(result.getCode()==UbWallResult.UBWALLCODE.PASSWORDNOMATCH){
		
			messageID = R.string.err_passwordnomatch;
		}
		else if(result.getCode()==UbWallResult.UBWALLCODE.NODATANETWORK){
		
			messageID = R.string.err_nodatanetwork;
		}
		else if(result.getCode()==UbWallResult.UBWALLCODE.INVALIDDATE){
			
			messageID = R.string.err_invaliddate;
		}
		else if(result.getCode()==UbWallResult.UBWALLCODE.NEEDAUTHENTICATION) {
			
			return;
		}		
		
		// Any exception from building or showing the dialog is swallowed, so the caller gets
		// neither a dialog nor an error.
		try {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(FragmentActivityBase.this);
			
			if(result.getMessage() != null) {
				
				builder = builder.setMessage(result.getMessage());
			}
			else {
			
				builder = builder.setMessage(messageID);
			}
			
			if(result.getCode()==UbWallResult.UBWALLCODE.ACCOUNTNOTVALIDATED) {
				
				builder.setPositiveButton(R.string.generic_resendactivation, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
								
						// Null makes the resend use the signed-in profile's username.
						displayResendActivationDialog(null);
						
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
								
						dialog.cancel();
					}
				})				
				.show();				
			}			
			else {
			
				builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
								
						dialog.cancel();
					}
				}).show();
			}
		}
		catch(Exception ignored) {}
	}
        
	/**
	 * Same dialog layout as displayErrorMessage(UbWallResult), but the fallback text is always
	 * err_generic and the resend button passes the given email instead of relying on the profile.
	 */
	protected void displayAccountNotActivatedErrorMessage(final UbWallResult res, final String email) {
		
		try {
			
			final int messageID = R.string.err_generic;                                                
				 
			AlertDialog.Builder builder = new AlertDialog.Builder(FragmentActivityBase.this);
			
			if(res.getMessage() != null) {
				
				builder = builder.setMessage(res.getMessage());
			}
			else {
			
				builder = builder.setMessage(messageID);
			}
			
			if(res.getCode()==UbWallResult.UBWALLCODE.ACCOUNTNOTVALIDATED) {
				
				builder.setPositiveButton(R.string.generic_resendactivation, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
								
						displayResendActivationDialog(email);
						
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
								
						dialog.cancel();
					}
				})				
				.show();				
			}			
			else {
			
				builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
								
						dialog.cancel();
					}
				}).show();
			}
		}
		catch(Exception ignored) {}
	}		
	
	/**
	 * Plain dialog with an OK button; failures are swallowed as in the result overload.
	 */
	public void displayErrorMessage(int resID) {
		
		try {
		
			AlertDialog.Builder builder = new AlertDialog.Builder(FragmentActivityBase.this);
			
			builder = builder.setMessage(resID);
			
			builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
							
					dialog.cancel();
				}
			}).show();
		}
		catch(Exception ignored) {}		
	}
	
	public void displayErrorMessage(String message) {
		
		try {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(FragmentActivityBase.this);
			
			builder = builder.setMessage(message);
			
			builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
							
					dialog.cancel();
				}
			}).show();
		}
		catch(Exception ignored) {}			
	}
	
	/**
	 * Shows a progress dialog, runs resendActivation on a new thread, then posts back to the main
	 * thread to dismiss it and show the outcome. A null userID falls back to the username from
	 * getMyProfile(); if there is no profile, resendActivation receives null.
	 */
	private void displayResendActivationDialog(final String userID) {
		
		final ProgressDialog pDialog = ProgressDialog.show(this, "", getResources().getString(R.string.generic_progress));
		Thread th = new Thread(new Runnable() {
			
			public void run() {
				
				UbWallResult res = new UbWallResult(UbWallResult.UBWALLCODE.ERROR);
				
				// get user			
				String email = userID;
				if(email == null) {
				
					Profile profile = com.zenretor.android.ubwall.data.DataAccess.getInstance().getMyProfile();
					if(profile != null) {
						
						email = profile.getUsername();
					}				
				}
				
				// Final copy so the posted runnable can put the address into the success message.
				final String userEmail = email;

				res = DataAccess.getInstance().resendActivation(userEmail);
				final UbWallResult result = res;					
                
				handler.post(new Runnable() {
                    public void run() {     
                    	
                    	// The activity may have been destroyed while the call was running, which
                    	// leaves the dialog without a window.
                    	try {
                    		pDialog.dismiss();
                    	}
                    	catch(Exception ignored) {}
                    	
                    	// On success the address is formatted into forgotpassword_instructions;
                    	// any other result goes through the code-to-message mapping, including
                    	// NEEDAUTHENTICATION, which shows nothing.
                    	if(result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
	
                    		String message = getResources().getString(R.string.forgotpassword_instructions, userEmail);
                    		displayErrorMessage(message);
                    	}
                    	else {
                    	
                    		displayErrorMessage(result);
                    	}
                    }
                });									
			}
		});
		
		th.start();		
	}
	
	/**
	 * Swaps a URLSpan for a ClickableSpan over the same start, end and flags, so a click calls the
	 * listener with the span's URL; with a null listener the link does nothing.
	 */
	private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final IURLLink listener)
	{
	  final int start = strBuilder.getSpanStart(span);
	  final int end = strBuilder.getSpanEnd(span);
	  final int flags = strBuilder.getSpanFlags(span);
	  ClickableSpan clickable = new ClickableSpan() {
		  
		  public void onClick(View view) {
		    
			  if(listener != null) {
				  
				  listener.onLinkClicked(span.getURL());
			  }
		  }
	  };
	  strBuilder.setSpan(clickable, start, end, flags);
	  // Removing the original span leaves only the new ClickableSpan over that range.
	  strBuilder.removeSpan(span);
	}	
	
	/**
	 * Parses html into spans, then rewires every link found over the full text before setting it
	 * on the view.
	 */
	protected void setTextViewHTML(TextView text, String html, final IURLLink listener)
	{
	  CharSequence sequence = Html.fromHtml(html);
	  SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	  // getSpans returns an array, so spans can be replaced inside the loop without disturbing the
	  // iteration.
	  URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
	  for(URLSpan span : urls) {
	    makeLinkClickable(strBuilder, span, listener);
	  }
	  text.setText(strBuilder);
	}	
	
	/**
	 * Opens the welcome screen, with extra "signin"=1 when signinPage is set, and finishes this
	 * activity. Result data is always null, so that Home finishes too, whatever refresh is pending.
	 */
	public void gotoStartPage(boolean signinPage) {
		
		history.clear();
		
		Intent i = new Intent(this, ActivityWelcome.class);
		
    	//Create the bundle
		if(signinPage) {
			
	    	Bundle b = new Bundle();
	    	b.putInt("signin", 1);
	    	i.putExtras(b);
		}
		
		startActivity(i);
		
		Intent data = null;
		
		if (getParent() == null) {
		    setResult(Activity.RESULT_OK, data);
		} else {
		    getParent().setResult(Activity.RESULT_OK, data);
		}		
		
		finish();
	}
	
	public void setHomeNeedsRefresh() {
		
		this.homeNeedsRefresh = true;
	}
	
	public abstract void goBack(boolean usingHistory);
	
	/**
	 * Called at the end of onCreate, after layout, configuration and saved state are in place.
	 */
	protected abstract void onCreate();
	
	protected abstract int getContentView();
	
	protected abstract void onSaveState(Bundle outState);
	
	protected abstract void onRestoreState(Bundle savedInstanceState);
	
	/**
	 * FragmentBase.onCreateView calls this with each fragment as its view is created.
	 */
	public abstract void saveFragment(Fragment fragment); 
	
	@Override
	public void onLoginNeeded() {
		
		// The 500 ms delay goes through the main-thread handler, so the switch to the sign-in
		// screen runs on the UI thread whichever thread reported the login need.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {

				gotoStartPage(true);				
			}
		}, 500);		
	}

}
