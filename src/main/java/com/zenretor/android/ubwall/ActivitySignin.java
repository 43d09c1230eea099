/*
 * Signs the user in with an identifier and password and, on success, opens the home screen and
 * finishes with RESULT_OK. onCreate prefills the identifier from the stored profile on a worker
 * thread. Both the sign-in button and the keyboard action on the password field run the same
 * non-empty check before calling signin. signin and the forgot-password dialog share one pattern:
 * a blocking DataAccess call on a new thread, then a handler post that updates the progress views
 * and shows the result. An account that is not yet validated gets its own message, which receives
 * the entered address.
 */
package com.zenretor.android.ubwall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenretor.android.ubwall.base.ActivityBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.UbWallResult.UBWALLCODE;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * "Activity Signin" allows the user to login by giving email and password
 */

public class ActivitySignin extends ActivityBase {

	// region "Fields"

	// View
	private EditText edtID = null;
	private EditText edtPassword = null;

	// endregion "Fields"

	@Override
	protected int getContentView() {
		return R.layout.activitysignin;
	}

	@Override
	protected void onCreate() {

		edtID = (EditText)this.findViewById(R.id.edtID);
		edtPassword = (EditText)this.findViewById(R.id.edtPwd);
		// Prefill the username from the stored profile
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Read off the UI thread; the text is set through handler, and nothing happens
				// when no profile or username is stored.
				Profile profile = DataAccess.getInstance().getMyProfile();

				if (profile != null && profile.getUsername() != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							edtID.setText(profile.getUsername());
							// Focus moves to the password field because the identifier is already
							// filled in.
							edtPassword.requestFocus();
						}
					});
				}

			}
		}).start();

		View btnCancel = this.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		View btnSignin = this.findViewById(R.id.btnSignin);
		btnSignin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both values are trimmed, so leading or trailing spaces in the password are
				// dropped before it is sent.
				String email = edtID.getText().toString().trim();
				String password = edtPassword.getText().toString().trim();
				if (email != null && email.length() > 0 && password != null && password.length() > 0) {
					signin(email, password);
				}
				else {
					// If either field is empty after trimming, the missing-data error is shown and
					// no request is made.
					displayErrorMessage(new UbWallResult(UBWALLCODE.MISSINGDATA));
				}
			}
		});

		edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// A null event means an IME action such as Done; for a hardware Enter only
				// ACTION_DOWN passes, so the key-up of the same press does not trigger a second
				// sign-in.
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}
				String email = edtID.getText().toString().trim();
				String password = edtPassword.getText().toString().trim();
				if (email != null && email.length() > 0 && password != null && password.length() > 0) {
					signin(email, password);
				}
				else {
					displayErrorMessage(new UbWallResult(UBWALLCODE.MISSINGDATA));
				}

				// Returning false reports the action as not consumed, leaving the editor's default
				// handling in place.
				return false;
			}
		});

		TextView txtForgotPassword = (TextView)findViewById(R.id.txtForgotPassword);
		// The link text comes from a string resource; clicking any link in it opens the
		// forgot-password dialog, whatever its url.
		setTextViewHTML(txtForgotPassword, getResources().getString(R.string.signinforgotpassword), new IURLLink() {
			@Override
			public void onLinkClicked(String url) {
				displayEmailDialog();
			}
		});
		txtForgotPassword.setLinksClickable(true);
		// LinkMovementMethod is required for the links in the text to receive clicks.
		txtForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
	}

	@Override
	protected void onSaveState(Bundle outState) {
	}

	// region "Private Methods"

	/**
	 * Check email format
	 * 
	 * @return true if the format is ok, else false
	 */
	private boolean checkEmailFormat(String username) {
		boolean ret = true;
		// The pattern comes from resources, and matches() requires it to cover the whole address,
		// not just a part of it.
		String regEx = getResources().getString(R.string.regex_email);

		try {
			Pattern patt = Pattern.compile(regEx);
			Matcher matcher = patt.matcher(username);
			// Check if the format is ok
			if (!matcher.matches()) {
				ret = false;
			}
		}
		catch (RuntimeException e) {

		}
		// If compiling or matching throws a RuntimeException, ret stays true and the address is
		// accepted.
		return ret;
	}

	/**
	 * Display the forgot password dialog
	 */
	private void displayEmailDialog() {
		// Build alert dialog
		LinearLayout llTitle = (LinearLayout)getLayoutInflater().inflate(R.layout.view_headertitle, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		TextView txtTitle = (TextView)llTitle.findViewById(R.id.txtTitle);
		txtTitle.setText(getResources().getString(R.string.forgotpassword_title));
		builder.setCustomTitle(llTitle);
		// Build layout associated to the view
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialog = layoutInflater.inflate(R.layout.dialog_forgotpassword, null);

		// Layout
		final EditText edtEmail = (EditText)dialog.findViewById(R.id.edtEmail);
		final ImageView ivButtonDone = (ImageView)dialog.findViewById(R.id.ivButtonDone);
		final TextView txtDone = (TextView)dialog.findViewById(R.id.txtButtonDone);
		final RelativeLayout rlProgress = (RelativeLayout)dialog.findViewById(R.id.rlProgress);
		final AlertDialog dialogForgotEmail = builder.setView(dialog).setCancelable(true).show();
		dialogForgotEmail.setCancelable(true);
		// The dialog closes with back but not on a touch outside, so a stray tap does not lose the
		// typed address.
		dialogForgotEmail.setCanceledOnTouchOutside(false);

		edtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Show the soft keyboard when the email field gets the focus
					dialogForgotEmail.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		ivButtonDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String email = edtEmail.getText().toString().trim();
				// An empty field is ignored without any message.
				if (email.length() == 0) {
					return;
				}
				else if (!checkEmailFormat(email)) {
					displayErrorMessage(R.string.err_bademailformat);
				}
				else {
					Configuration.hideSoftKeyboard(edtEmail);
					// The done label is swapped for the progress view while the request runs and
					// restored when the result is posted, whatever the outcome.
					txtDone.setVisibility(View.INVISIBLE);
					rlProgress.setVisibility(View.VISIBLE);
					new Thread(new Runnable() {

						@Override
						public void run() {
							final UbWallResult res = DataAccess.getInstance().forgotPassword(email);
							handler.post(new Runnable() {

								@Override
								public void run() {
									txtDone.setVisibility(View.VISIBLE);
									rlProgress.setVisibility(View.GONE);
									if (res.getCode() == UBWALLCODE.SUCCESS) {
										// Close the dialog
										dialogForgotEmail.cancel();
										// The entered address is formatted into the instructions
										// text shown after the dialog closes.
										String message = getResources().getString(R.string.forgotpassword_instructions, email);
										displayMessage(message);
									}
									else {
										displayErrorMessage(res);
									}
								}
							});
						}
					}).start();
				}
			}
		});
	}

	/**
	 * We request Signin
	 * 
	 * @param emailAddress
	 * @param password
	 */
	private void signin(final String emailAddress, final String password) {

		// The keyboard is hidden before the modal progress dialog appears.
		Configuration.hideSoftKeyboard(edtID);

		// The progress dialog blocks further input until the login result is posted and it is
		// dismissed.
		final ProgressDialog pDialog = ProgressDialog.show(this, "", this.getResources().getString(R.string.signinprogress));
		new Thread(new Runnable() {
			@Override
			public void run() {

				final UbWallResult res = DataAccess.getInstance().login(emailAddress, password);
				handler.post(new Runnable() {
					@Override
					public void run() {
						pDialog.dismiss();
						if (res.getCode() == UBWALLCODE.SUCCESS) {
							// Go to home
							Intent i = new Intent(ActivitySignin.this, ActivityHome.class);
							startActivity(i);
							// When this activity is embedded in a parent, RESULT_OK is set on the
							// parent; otherwise it is set on this activity before finishing.
							if (getParent() == null) {
								setResult(Activity.RESULT_OK, new Intent());
							}
							else {
								getParent().setResult(Activity.RESULT_OK, new Intent());
							}
							finish();
						}
						// User must activate his account
						else if (res.getCode() == UBWALLCODE.ACCOUNTNOTVALIDATED) {
							// The entered address is passed along with the result to the
							// account-not-activated message.
							displayAccountNotActivatedErrorMessage(res, emailAddress);
						}
						else {
							displayErrorMessage(res);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Go back
	 */
	private void goBack() {
		// We finish the activity
		this.finish();
	}

	// endregion "Private Methods"

}
