/*
 * Fragment screen for changing the user's password. Tapping the right command or firing an editor
 * action on the confirm field runs the same checks: all three fields must be non-empty and the two
 * new entries must match. setNewPassword then checks the format against a regex resource, calls
 * DataAccess on a worker thread, and posts the result back through the inherited handler. On
 * success the screen goes back; otherwise the error is shown. onInitialize binds fields from the
 * inherited view v, so the listeners work only after it has run.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentChangePassword extends FragmentBase {
	
	private EditText edtOldPwd;
	private EditText edtNewPwd;
	private EditText edtConfirmNewPwd;

	/**
	 * Fields stay null until onInitialize binds them; every listener and reload dereferences them.
	 */
	public FragmentChangePassword() {
		this.edtOldPwd = null;
		this.edtNewPwd = null;
		this.edtConfirmNewPwd = null;
	}

	public static Fragment newInstance(Context context) {
		FragmentChangePassword frag = new FragmentChangePassword();
				
		return frag;
	}

	@Override
	protected void onFragmentHidden() {
		
	}

	@Override
	protected void onFragmentVisible() {

	}

	@Override
	public int getContentView() {
		return R.layout.fragmentchangepassword;
	}

	@Override
	protected void onInitialize() {
		this.edtOldPwd = (EditText) this.v.findViewById(R.id.edtOldPwd);
		this.edtNewPwd = (EditText) this.v.findViewById(R.id.edtNewPwd);
		this.edtConfirmNewPwd = (EditText) this.v.findViewById(R.id.edtConfirmNewPwd);
		// The left command discards the input and leaves after hiding the keyboard.
		View leftCommand = this.v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener( new View.OnClickListener() {
	        @Override
            public void onClick(View  v) {
		       Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtConfirmNewPwd);
		       goBack(false);
           }
        });
		
		View rightCommand = this.v.findViewById(R.id.txtRightCmd);
		rightCommand.setOnClickListener( new View.OnClickListener() {
	        @Override
            public void onClick(View  v) {
		       String oldPwd = edtOldPwd.getText().toString();
		       String newPwd = edtNewPwd.getText().toString();
		       String confirmNewPwd = edtConfirmNewPwd.getText().toString();
		       // If any field is empty, the tap does nothing and shows no message.
		       if (oldPwd != null && oldPwd.length() > 0 &&
		    	   newPwd != null && newPwd.length() > 0 &&
		    	   confirmNewPwd != null && confirmNewPwd.length() > 0) {
		    	   // compareTo returning 0 means exact, case-sensitive equality, so "abc1" against
		    	   // "Abc1" gives PASSWORDNOMATCH.
		    	   if (newPwd.compareTo(confirmNewPwd) == 0) {
		    		   // The keyboard is hidden only on a match, so on a mismatch the user can
		    		   // keep typing.
		    		   Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtConfirmNewPwd);
		    		   setNewPassword(oldPwd, newPwd);
		    	   } else {
		    		   displayErrorMessage(new UbWallResult(UbWallResult.UBWALLCODE.PASSWORDNOMATCH));
		    	   }
		       }
           }
        });
		
		// This repeats the right command's checks, so the keyboard action submits like the button,
		// whatever actionId is.
		edtConfirmNewPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	String oldPwd = edtOldPwd.getText().toString();
		    	String newPwd = edtNewPwd.getText().toString();
		    	String confirmNewPwd = edtConfirmNewPwd.getText().toString();
			    if (oldPwd != null && oldPwd.length() > 0 &&
				     newPwd != null && newPwd.length() > 0 &&
				     confirmNewPwd != null && confirmNewPwd.length() > 0) {
				     if (newPwd.compareTo(confirmNewPwd) == 0) {
				    	 Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtConfirmNewPwd);
				    	 setNewPassword(oldPwd, newPwd);
				     } else {
				    	 displayErrorMessage(new UbWallResult(UbWallResult.UBWALLCODE.PASSWORDNOMATCH));
				     }
		      }
			  // Returning false leaves the event unconsumed, so the platform's default action
			  // handling still runs.
			  return false;
		   }
		});			
	}

	@Override
	public void onBack() {
		
	}

	@Override
	public void reload(Object param) {		
		// Opening the keyboard on the old-password field puts focus on the first input.
		Configuration.showSoftKeyboard(Configuration.getAppContext(), this.edtOldPwd);
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		
	}

	@Override
	protected void onInitializeListeners(Activity parentActivity) {
		
	}

	@Override
	protected void onSaveState(Bundle outState) {		
		
	}

	@Override
	protected void onActivityCreated() {
		
	}
	

	private void setNewPassword(final String oldPwd, final String newPwd) {
		if (! checkPasswordFormat(newPwd)) {
			displayErrorMessage(R.string.err_badpasswordformat); 
		} else {
		    // The dialog is shown on the calling thread before the worker starts and is captured
		    // as final for dismissal later.
		    final ProgressDialog pDialog = showProgressDialog();
		    Thread invokeServiceThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The blocking service call runs on the worker thread; its result reaches the
					// views only through handler.post.
					final UbWallResult res = DataAccess.getInstance().changePassword(oldPwd, newPwd);
					handler.post(new Runnable() {
						@Override
						public void run() {
						    if (pDialog != null) {
						    	pDialog.dismiss();
						    }
						    // Only SUCCESS leaves the screen; any other code keeps the fields and
						    // shows the result's error.
						    if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
						    	goBack(false);
						    } else {
						    	displayErrorMessage(res);
						    }							
						}
					});					
				}
		    });	
		    invokeServiceThread.start();		
		}
	}
	
	/**
	 * Returns true only when the whole password matches regex_pwd, because matches() needs a full
	 * match. For example, "[a-z]{4}" accepts "abcd" but rejects "abcde". If compiling or matching
	 * throws a RuntimeException, ret stays true and the password is accepted.
	 */
	private boolean checkPasswordFormat(String newPassword) {
		boolean ret = true;
		String regEx = getResources().getString(R.string.regex_pwd);
		try { 
            Pattern patt = Pattern.compile(regEx);				
            Matcher matcher = patt.matcher(newPassword);				
            if (!matcher.matches()) {
            	ret = false;
            }
		} catch (RuntimeException e) {}
		return ret;
	}

}
