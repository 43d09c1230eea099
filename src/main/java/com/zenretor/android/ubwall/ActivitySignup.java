/*
 * Collects sign-up details in a form, validates them, and submits them to DataAccess on a
 * background thread, then moves to the home screen on success. Gender, date of birth and phone
 * country code are picked from dialogs rather than typed: their fields block keyboard input and
 * open a list or date picker on focus or click. Each pick travels back through a field's text or
 * tag, and the date-of-birth Calendar is stored as edtDOB's tag and read again at submit time. The
 * sign-up button runs a fixed chain of checks: password match, then required fields, then the
 * format checks in signup(), all before any request is sent.
 */
package com.zenretor.android.ubwall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.android.ubwall.base.ActivityBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.CountryList;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivitySignup extends ActivityBase
{
	//Properties
	private EditText				edtFirstname = null;
	private EditText				edtLastname = null;
	private EditText				edtID = null;
	private EditText				edtPassword = null;
	private EditText				edtConfirmPassword = null;
	private EditText				edtEmail = null;
	private EditText				edtMobile = null;
	private EditText				edtGender = null;
	private EditText				edtDOB = null;
	private EditText				edtPhoneCode = null;
	/**
	 * Both dialog fields are kept so the row click listeners can dismiss the dialog that holds the
	 * list the pick came from; each is null until its dialog is first shown.
	 */
	private AlertDialog 			dialogGender = null;
	private AlertDialog 			dialogCountry = null;
	/**
	 * Source of the rows in the country-code dialog; a new AdapterCountries reads its list each
	 * time the dialog opens.
	 */
	private CountryList				cList = new CountryList(true);

	@Override
	protected int getContentView()
	{
		return R.layout.activitysignup;
	}

	@Override
	protected void onCreate()
	{
		edtFirstname = (EditText)findViewById(R.id.edtFirstname);
		edtLastname = (EditText)findViewById(R.id.edtLastname);
		edtID = (EditText)findViewById(R.id.edtID);
		edtPassword = (EditText)findViewById(R.id.edtPwd);
		edtConfirmPassword = (EditText)findViewById(R.id.edtConfirmPwd);
		edtEmail = (EditText)findViewById(R.id.edtEmail);
		edtMobile = (EditText)findViewById(R.id.edtMobile);
		edtGender = (EditText)findViewById(R.id.edtGender);
		edtDOB = (EditText)findViewById(R.id.edtDOB);
		edtPhoneCode = (EditText)findViewById(R.id.edtPhoneCode);


		View btnSignup = findViewById(R.id.btnSignup);
		btnSignup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				String firstname = edtFirstname.getText().toString().trim();
				String lastName = edtLastname.getText().toString().trim();
				String id = edtID.getText().toString().trim();
				String password = edtPassword.getText().toString().trim();
				String confirmPassword = edtConfirmPassword.getText().toString().trim();
				String email = edtEmail.getText().toString().trim();
				String mobile = edtMobile.getText().toString().trim();
				String gender = edtGender.getText().toString().trim();
				// Stays null when no date was picked, and signup then sends day, month and year as
				// -1.
				Calendar c = null;
				
				if (edtDOB.getTag() != null)
					c = (Calendar)edtDOB.getTag();
				
				// Passwords are compared before the emptiness check, so two empty passwords pass
				// here and are then rejected as missing data. Gender and date of birth are not
				// required.
				if (password.compareTo(confirmPassword) == 0)
				{
					if (email != null && email.length() > 0 && 
						firstname != null && firstname.length() > 0 &&  
						lastName != null && lastName.length() > 0 &&
						id != null && id.length() > 0 &&
						password != null && password.length() > 0 && 
						mobile != null && mobile.length() > 0)
					{
						signup(firstname, lastName, id, password, email, mobile, gender, c);
					}
					else 
						displayErrorMessage(new UbWallResult(UbWallResult.UBWALLCODE.MISSINGDATA));
				}
				else 
					displayErrorMessage(new UbWallResult(UbWallResult.UBWALLCODE.PASSWORDNOMATCH));
			}
		});
		
		View btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				goBack();
			}
		});
		
		// Below API 14 the field is made unfocusable so that only a click opens the picker; the
		// null input type keeps the keyboard from editing the text at every level.
		if(Build.VERSION.SDK_INT < 14)
		{
			edtDOB.setFocusableInTouchMode(false);
			edtDOB.setFocusable(false);
		}
		edtDOB.setInputType(InputType.TYPE_NULL);
		edtDOB.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					Configuration.hideSoftKeyboard(edtDOB);
					displayDOBDialog();
				}
			}
		});

		edtDOB.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				Configuration.hideSoftKeyboard(edtDOB);
				displayDOBDialog();
			}
		});
		
		
		if(Build.VERSION.SDK_INT < 14)
		{
			edtGender.setFocusableInTouchMode(false);
			edtGender.setFocusable(false);
		}
		edtGender.setInputType(InputType.TYPE_NULL);
		edtGender.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					Configuration.hideSoftKeyboard(edtDOB);
					displayGenderDialog();
				}
			}
		});

		edtGender.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				Configuration.hideSoftKeyboard(edtDOB);
				displayGenderDialog();
			}
		});
		
		
		TextView txtSignupDisclaimer = (TextView)findViewById(R.id.txtSignupDisclaimer);
		setTextViewHTML(txtSignupDisclaimer, getResources().getString(R.string.signupdisclaimer), new IURLLink()
		{
			@Override
			public void onLinkClicked(String link)
			{
				// Only the privacy-statement link is matched exactly; every other link in the
				// disclaimer opens the terms page.
				if(link.compareTo("http://www.signupsite.example/privacystatment") == 0)
					goToPrivacyPolicy();
				else
					goToTerms();
			}
		});
		txtSignupDisclaimer.setLinksClickable(true);
		txtSignupDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());

		// Unlike the date and gender fields, focusability is left on at every API level, so both
		// the focus and the click listener can open the country dialog.
		edtPhoneCode.setInputType(InputType.TYPE_NULL);
		edtPhoneCode.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View arg0, boolean arg1)
			{
				if (arg1)
				{
					Configuration.hideSoftKeyboard(edtPhoneCode);
					displayCountriesDialog();
				}
			}
		});

		edtPhoneCode.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				Configuration.hideSoftKeyboard(edtPhoneCode);
				displayCountriesDialog();
			}
		});
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState)
	{}

	@Override
	protected void onSaveState(Bundle outState)
	{}

	private void displayCountriesDialog()
	{
		View view = getLayoutInflater().inflate(R.layout.dialoglist, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setView(view).setCancelable(true);
		// Resource 0 is never inflated, because the adapter builds its own rows in getView.
		AdapterCountries adapter = new AdapterCountries(this, 0);
		ListView lstGender = (ListView)view.findViewById(R.id.lstItems);
		lstGender.setAdapter(adapter);
		adapter.notifyDataSetChanged();		
		
		// The shown dialog is kept so countryClickListener can dismiss it after a pick.
		dialogCountry = builder.show();
		dialogCountry.setCancelable(true);
		dialogCountry.setCanceledOnTouchOutside(true);
	}
	
	
	private void goToPrivacyPolicy()
	{
		// Any failure to start a viewer, such as no activity handling the view intent, is
		// swallowed and nothing happens.
		try{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.signupsite.example/privacystatment"));
			startActivity(browserIntent);
		}catch(Exception e){}
	}

	private void goToTerms()
	{
		try{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.signupsite.example/terms"));
			startActivity(browserIntent);
		}catch(Exception e){}
	}

	/**
	 * Accepts only 8 to 15 characters, checked before the whole string must match the pattern from
	 * R.string.regex_pwd; a 7-character password fails without the pattern being read. A
	 * RuntimeException from compiling or matching leaves the result true.
	 */
	private boolean checkPasswordFormat(String pwd)
	{
		boolean ret = true;
		
		if (pwd.length() >= 8 && pwd.length() <= 15)
		{
			String regEx = getResources().getString(R.string.regex_pwd);
			try 
			{
				Pattern patt = Pattern.compile(regEx);
				Matcher matcher	= patt.matcher(pwd);
				
				if (!matcher.matches())
					ret = false;
			} 
			catch (RuntimeException e) 
			{
			}
		}
		else 
			ret = false;
		
		return ret;
	}
	
	/**
	 * Same shape as checkPasswordFormat with a 6 to 15 character range, so a 5-letter id fails
	 * before regex_username is tried.
	 */
	private boolean checkUsernameFormat(String username)
	{
		boolean ret = true;

		if (username.length() >= 6 && username.length() <= 15)
		{
			String regEx = getResources().getString(R.string.regex_username);
			try 
			{
				Pattern patt = Pattern.compile(regEx);
				Matcher matcher	= patt.matcher(username);
				
				if (!matcher.matches())
					ret = false;
			} 
			catch (RuntimeException e) 
			{
			}
		}
		else
			ret = false;

		return ret;
	}

	/**
	 * No length bounds here; the whole address must match regex_email, and a RuntimeException from
	 * the pattern leaves the result true.
	 */
	private boolean checkEmailFormat(String email)
	{
		boolean ret = true;
		String regEx = getResources().getString(R.string.regex_email);

		try 
		{
			Pattern patt = Pattern.compile(regEx);
			Matcher matcher	= patt.matcher(email);

			if (!matcher.matches())
				ret = false;
		} 
		catch (RuntimeException e) 
		{
		}

		return ret;
	}

	/**
	 * Validates the number as a country code from edtPhoneCode plus a national number from
	 * edtMobile, both read from the fields rather than from the argument. Any parse failure
	 * returns false: an empty code, or a mobile with non-digits, throws before libphonenumber is
	 * asked.
	 */
	private boolean checkMobileFormat(String mobile)
	{
		boolean ret = true;

		try
		{
			PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();

			// The code field holds a value such as "+44"; dropping the plus leaves "44" for
			// Integer.parseInt.
			String code = edtPhoneCode.getText().toString().replace("+", "");

			phoneNumber.setCountryCode(Integer.parseInt(code));
			// Parsing as a long drops leading zeros, so "07123" becomes the national number 7123.
			phoneNumber.setNationalNumber(Long.parseLong(edtMobile.getText().toString()));

			if (!phoneNumberUtil.isValidNumber(phoneNumber))
				return false;
		}
		catch (Exception e)
		{
			return false;
		}

		return ret;
	}

	/**
	 * Runs the format checks in order and shows only the first failure. It then sends the request
	 * from a new thread, with a progress dialog shown until the result is posted back through
	 * handler.
	 */
	private void signup(final String firstname, final String lastName, final String id, final String password, final String email, String mob, final String gender, final Calendar c)
	{
		if (!checkUsernameFormat(id))
			displayErrorMessage(R.string.err_badusernameformat);
		else if (!checkPasswordFormat(password))
			displayErrorMessage(R.string.err_badpasswordformat);
		else if (!checkEmailFormat(email))
			displayErrorMessage(R.string.err_bademailformat);
		else if (mob != null && mob.length() > 0 && !checkMobileFormat(mob))
			displayErrorMessage(R.string.err_badmobileformat);
		else
		{
			// Prefix the mobile number with the selected country code in "+<digits>" form
			if (mob != null && mob.length() > 0)
			{
				// With code "+44" and mobile "7123", joining gives "+447123", stripping gives
				// "447123", and a single leading plus is added back, so the result is the same
				// whether or not the code carried its plus.
				mob = edtPhoneCode.getText().toString() + mob;
				mob = mob.replace("+", "");
				mob = "+" + mob;
			}

			// Copied into a final local so the background Runnable can capture it.
			final String mobile = mob;
			
			Configuration.hideSoftKeyboard(edtID);
			final ProgressDialog pDialog = ProgressDialog.show(this, "", getResources().getString(R.string.signupprogress));
			
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// -1 marks each part as absent when no date of birth was chosen;
					// Calendar.MONTH is zero-based, so March is sent as 2.
					int d = -1,m = -1,y = -1;
					
					if (c != null)
					{
						d = c.get(Calendar.DAY_OF_MONTH);
						m = c.get(Calendar.MONTH);
						y = c.get(Calendar.YEAR);
					}
					
					final UbWallResult res = DataAccess.getInstance().signup(firstname, lastName, id, password, email, mobile, gender, d, m, y);
					
					// The result is posted through handler rather than handled on the worker
					// thread, which only makes the blocking signup call.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							pDialog.dismiss();
							if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS)
							{
								String message = getResources().getString(R.string.signuppostmessage, email);
								displayMessage(message, new IMessageListener()
								{
									@Override
									public void onOk()
									{
										Intent i = new Intent(ActivitySignup.this, ActivityHome.class);
										startActivity(i);
										
										// When this activity is hosted inside a parent activity,
										// the OK result is set on the parent instead of on this
										// one.
										if (getParent() == null)
											setResult(Activity.RESULT_OK, new Intent());
										else																			
											getParent().setResult(Activity.RESULT_OK, new Intent());
										
										// Finishing after starting the home screen keeps sign-up
										// out of the back stack.
										finish();
									}
								});							
							}
							else
								displayErrorMessage(res);
						}
					});
				}
			});
			thread.start();
		}

	}

	private void goBack()
	{
		finish();
	}

	
	
	private void displayDOBDialog()
	{
		// Holds the current time until a date is set, so it also supplies the picker's maximum
		// date, which blocks future birth dates. The same Calendar is then overwritten with the
		// pick and stored as edtDOB's tag for submit.
		final Calendar c = Calendar.getInstance();
		
		// The picker always opens at 1 January 1978, not at a previously chosen date.
		DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() 
		{
			@Override
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth)			
			{
				c.set(year, monthOfYear, dayOfMonth);
				edtDOB.setText(Configuration.getDate(c.getTime()));
				edtDOB.setTag(c);
			}
		}, 1978, Calendar.JANUARY, 1);
		
		
		// setMaxDate is only called from API 11, so older devices get no upper limit.
		if (Build.VERSION.SDK_INT >= 11)
			dpd.getDatePicker().setMaxDate(c.getTimeInMillis());
		
		dpd.show();
	}

	
	
	private void displayGenderDialog()
	{
		View view = getLayoutInflater().inflate(R.layout.dialoglist, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setView(view).setCancelable(true);
		
		// Labels come from string resources, and the label text itself is what edtGender shows and
		// signup sends.
		ArrayList<String> genders = new ArrayList<String>();
		genders.add(getResources().getString(R.string.generic_male));
		genders.add(getResources().getString(R.string.generic_female));
		
		AdapterGender adapter = new AdapterGender(this, 0, genders);
		ListView lstGender = (ListView)view.findViewById(R.id.lstItems);
		lstGender.setAdapter(adapter);
		adapter.notifyDataSetChanged();		
		dialogGender = builder.show();
		dialogGender.setCancelable(true);
		dialogGender.setCanceledOnTouchOutside(true);
	}

	/**
	 * Each country row carries its Country in its tag; picking one writes that country's phone
	 * code into edtPhoneCode and moves focus and the keyboard to the mobile field.
	 */
	private View.OnClickListener countryClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			if (dialogCountry != null)
				dialogCountry.dismiss();
			
			CountryList.Country c = (CountryList.Country) arg0.getTag();
			edtPhoneCode.setText(c.phoneCountryCode);
			
			edtMobile.requestFocus();
			Configuration.showSoftKeyboard(Configuration.getAppContext(), edtMobile);
		}
	};	
	
	/**
	 * Copies the row's string tag into edtGender, then closes the gender dialog.
	 */
	private View.OnClickListener genderClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			String gender = (String)arg0.getTag();
			edtGender.setText(gender);
			
			if (dialogGender != null)
				dialogGender.dismiss();
		}
	};
	
	/**
	 * Overrides getItem and getCount to serve cList's list, so ArrayAdapter's own storage stays
	 * empty and is never used.
	 */
	public class AdapterCountries extends ArrayAdapter<CountryList.Country>
	{
		private LayoutInflater inflater = null;
		private ArrayList<CountryList.Country> list = null;
		
		public AdapterCountries(Context context, int resource)
		{
			super(context, resource);
			populate();
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public CountryList.Country getItem(int pos)
		{
			return list.get(pos);
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public View getView(int position, View convertView,	ViewGroup parent)
		{
			View view = convertView;
			CountryList.Country iView = getItem(position);

			// The click listener is attached only when a row is first inflated; recycled rows keep
			// it, and the tag is refreshed on every call so a click reports the row's current
			// country.
			if (convertView == null)
			{
				view = inflater.inflate(R.layout.view_listitemsimple, null);
				view.setOnClickListener(countryClickListener);
			}

			view.setTag(iView);
			view.setBackgroundResource(R.drawable.selector_transparentlightgrey);
			
			TextView txtName = (TextView)view.findViewById(R.id.txtName);
			// Shows the country name followed by its phone code in parentheses.
			txtName.setText(iView.name + " ("+ iView.phoneCountryCode+")");
			
			return view;
		}
		
		private void populate()
		{
			list = cList.getList();
		}
	}
	
	
	/**
	 * Same pattern as AdapterCountries, but over the list passed in, with rows wired to
	 * genderClickListener.
	 */
	public class AdapterGender extends ArrayAdapter<String>
	{
		private LayoutInflater inflater = null;
		private ArrayList<String> list = null;
		
		public AdapterGender(Context context, int resource, ArrayList<String> list)
		{
			super(context, resource);
			this.list = list;
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public String getItem(int pos)
		{
			return list.get(pos);
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public View getView(int position, View convertView,	ViewGroup parent)
		{
			View view = convertView;
			String iView = getItem(position);

			if (convertView == null)
			{
				view = inflater.inflate(R.layout.view_listitemsimple, null);
				view.setOnClickListener(genderClickListener);
			}

			view.setTag(iView);
			view.setBackgroundResource(R.drawable.selector_transparentlightgrey);
			
			TextView txtName = (TextView)view.findViewById(R.id.txtName);
			txtName.setText(iView);
			
			return view;
		}
	}
}
