/*
 * Edits one value on a reusable screen. reload() takes a profile-field descriptor, a Device or a
 * Group, remembers it in one of three fields and sets up labels, input type, length filter and
 * right-to-left layout to match. The Done button or the keyboard action reads edtVal, prefixes the
 * phone code for the mobile field, and hands the text to onDone. onDone dispatches to a profile
 * update, a device rename, a group rename or a new-group handoff. Server calls run on a worker
 * thread and post their result back through handler. The phone code is never typed; it comes from
 * a country list dialog.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.CountryList;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Group;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentSetVal extends FragmentBase {
	/**
	 * Built once in onInitialize and applied only to device and group names; reload clears filters
	 * first, so profile fields are not capped at 40 characters.
	 */
	private InputFilter[] maxLength40 = null;
	/**
	 * After reload with a non-null parameter, at most one of object, device and group is set;
	 * onDone and reload test them in that order.
	 */
	private FragmentProfile.SetProfileObject object = null;
	private Device device = null;
	private Group group = null;
	private EditText edtVal = null, edtPhoneCode = null;
	private TextView txtVal = null, txtTitle = null, rightCommand=null, txtDash=null;
	/**
	 * Filled by setPreviousVal for the email and mobile fields only and read by checkFormats for
	 * every non-mobile field; other fields keep whatever was set before.
	 */
	private String regex = "";
	private TextWatcher textWatcher = new PhoneNumberTextWatcher();
	private CountryList cList = new CountryList(true);
	/**
	 * Kept so countryClickListener can dismiss the dialog after a pick.
	 */
	private AlertDialog dialogCountry = null;
	/**
	 * The context argument is not used; the fragment is set up later through onInitialize and
	 * reload.
	 */
	public static Fragment newInstance(Context context) {
		FragmentSetVal frag=new FragmentSetVal();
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
		return R.layout.fragmentsetval;
	}

	@Override
	protected void onInitialize() {
		int maxLength = 40;
    	maxLength40 = new InputFilter[1];
    	maxLength40[0] = new InputFilter.LengthFilter(maxLength);
		edtVal = (EditText)v.findViewById(R.id.edtVal);
		txtVal = (TextView)v.findViewById(R.id.txtVal);
		txtTitle = (TextView)v.findViewById(R.id.txtTitle);
		txtDash = (TextView)v.findViewById(R.id.txtDash);
		edtPhoneCode = (EditText)v.findViewById(R.id.edtPhoneCode);
		final View leftCommand = v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Hides the keyboard before leaving; goBack(false) leaves without a change result,
				// unlike goBack(true) after a profile save.
				Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtVal);
				goBack(false);
			}
		});
		rightCommand = (TextView)v.findViewById(R.id.txtRightCmd);
		rightCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtVal);
				// Empty text is ignored. For the mobile field the code is prepended: code "+44"
				// and text "7700900123" give "+447700900123".
				String val = edtVal.getText().toString();
				if(val != null && val.length()>0){
					// getPairName is "mobile" only when a profile descriptor is set, so device and
					// group names are never prefixed.
					if(getPairName().compareToIgnoreCase("mobile")==0){//Add phone code
						val = edtPhoneCode.getText().toString() + val;
					}
					onDone(val);
				}
			}
		});
		edtVal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            String val = edtVal.getText().toString();
				if(val != null && val.length()>0){
					if(getPairName().compareToIgnoreCase("mobile")==0){//Add phone code
						val = edtPhoneCode.getText().toString() + val;
					}
					onDone(val);
				}
	            // Returning false leaves the editor's default handling of the action in place.
	            return false;
	        }
	    });
	}

	@Override
	public void onBack() {
		
	}

	@Override
	public void reload(Object param) {
		// The same instance is reused for different targets, so title, button text, filters and
		// phone-code views are reset before each setup.
		txtTitle.setText(R.string.generic_setting);
		rightCommand.setText(R.string.generic_done);
		edtVal.setFilters(new InputFilter[0]);
		edtPhoneCode.setVisibility(View.GONE);
		txtDash.setVisibility(View.GONE);
		// A null parameter keeps the previous target and only redraws the screen for it.
		if(param != null){
			device = null;
			object = null;
			group = null;
			if(param instanceof FragmentProfile.SetProfileObject){
				object = (FragmentProfile.SetProfileObject)param;
			}else if(param instanceof Device){
				device = (Device)param;
			}else if(param instanceof Group){
				group = (Group)param;
			}
		}
		if(object != null){
			txtVal.setText(object.res);
			setPreviousVal(object.res);
		}else if(device != null){
			txtTitle.setText(R.string.device_setting);
			txtVal.setText(R.string.device_name);
			edtVal.setText(device.getName());
			edtVal.setFilters(maxLength40);
			edtVal.selectAll();
			Locale locale = Locale.getDefault();
	    	// For Arabic the edit box is anchored to the parent's left edge and placed left of its
	    	// label.
	    	if(locale.getLanguage().compareTo("ar") == 0){
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)edtVal.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.LEFT_OF, R.id.txtVal);
				edtVal.setLayoutParams(params);
	    	}
		}else if(group != null){
			txtTitle.setText(R.string.ubgate_groupsettings);
			txtVal.setText(R.string.ubgate_groupname);
			edtVal.setText(group.getName());
			edtVal.setFilters(maxLength40);
			edtVal.selectAll();
			// Id -1 marks a group not yet on the server. The title becomes "add" and the button
			// "next", and onDone hands the group on instead of renaming it.
			if(group.getId()==-1){
				txtTitle.setText(R.string.ubgate_addgroup);
				rightCommand.setText(R.string.generic_next);
			}
			Locale locale = Locale.getDefault();
	    	if(locale.getLanguage().compareTo("ar") == 0){
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)edtVal.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.LEFT_OF, R.id.txtVal);
				edtVal.setLayoutParams(params);
	    	}
		}
		// TYPE_NULL blocks typing into the code box; both focus and click open the country dialog
		// instead.
		edtPhoneCode.setInputType(InputType.TYPE_NULL);
		edtPhoneCode.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus){
				if(hasFocus){
					Configuration.hideSoftKeyboard(edtPhoneCode);
					displayCountriesDialog();
				}
			}
		});
		edtPhoneCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Configuration.hideSoftKeyboard(edtPhoneCode);
				displayCountriesDialog();
			}
		});
		Configuration.showSoftKeyboard(Configuration.getAppContext(), edtVal);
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
	////////////////////////////////////////////////////////////////
	private void onDone(String val){
		// A profile field is validated inside setVal. Device and group names are only checked for
		// non-blank text here, so all-space input does nothing.
		if(object != null){
			setVal(val);
		}else if(device != null){
			if(val != null && val.trim().length()>0){
				changeDeviceName(device, val);
			}
		}else if(group != null){
			if(group.getId()!=-1){
				if(val != null && val.trim().length()>0){
					changeGroupName(group, val);
				}
			}else{
				if(val != null && val.trim().length()>0){
					// For a new group only the local name is set; creation is left to the
					// manage-group screen that receives it.
					group.setName(val);
					if(getParentActivityUbGate() != null)
						getParentActivityUbGate().goToFragmentManageGroup(FragmentActivityUbGate.FRAGMENTSETVAL, group);
					Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtVal);
				}
			}
		
		}
	}
	
	private void displayCountriesDialog(){
		// No context means the fragment is detached, and no dialog is shown.
		if(this.getContext() != null){
			View view = LayoutInflater.from(this.getContext()).inflate(R.layout.dialoglist, null);
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.getContext());
			builder =builder.setView(view).setCancelable(true);
			AdapterCountries adapter = new AdapterCountries(this.getContext(), 0);
			ListView lstGender = (ListView)view.findViewById(R.id.lstItems);
	    	lstGender.setAdapter(adapter);
	    	adapter.notifyDataSetChanged();
			// show() both builds and displays the dialog; the returned instance is kept so a row
			// click can close it.
			dialogCountry = builder.show();
			dialogCountry.setCancelable(true);
			dialogCountry.setCanceledOnTouchOutside(true);
		}
	}
	///////////////////////////////////////////////////////////////
	//region Device
	private void changeDeviceName(final Device device, final String newName){
		// The progress dialog is shown on the UI thread. The request runs on a new thread, and its
		// result is posted to handler so the views and dialog are touched on the UI thread again.
		final ProgressDialog pDialog = showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every mobile and email slot is resent with its current value, so only the name
				// changes.
				final UbWallResult res = DataAccess.getInstance().updateUbWallDevice(device.getSerialNumber(), newName, device.getMobile1(), device.getMobile2(), device.getMobile3(), device.getMobile4(), device.getEmail1(), device.getEmail2(), device.getEmail3(), device.getEmail4());
				handler.post(new Runnable() {
					@Override
					public void run() {
						pDialog.dismiss();
						// The local Device is renamed only after the server reports success; on
						// failure it keeps its old name.
						if(res.getCode() == UbWallResult.UBWALLCODE.SUCCESS){
							device.setName(newName);
							invalidateToDeviceSettings(device);
						}else{
							displayErrorMessage(res);
						}
					}
				});
			}
		}).start();
	}
	//endregion
	///////////////////////////////////////////////////////////////
	//region Group
	private void changeGroupName(final Group group, final String newName){
		final ProgressDialog pDialog = showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the group id and new name are sent; the local Group is renamed only on
				// success.
				final UbWallResult res = DataAccess.getInstance().updateUbGateGroupName(group.getId(), newName);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(pDialog!=null)
							pDialog.dismiss();
						if(res.getCode() == UbWallResult.UBWALLCODE.SUCCESS){
							group.setName(newName);
							if(getParentActivityUbGate() != null)
								getParentActivityUbGate().invalidateToDeviceDetails(group);
						}else{
							displayErrorMessage(res);
						}
					}
				});
			}
		}).start();
	}
	//endregion
	///////////////////////////////////////////////////////////////
	//region User Info
	private void setVal(String val){
		final String value;
		final String name = getPairName();
		
		// A non-zero result is a string resource for the error, and no request is made.
		int resID = checkFormats(name, val);
		if(resID != 0){
			displayErrorMessage(resID);
			return;
		}else{
			// Strips every plus and puts one in front. The Arabic code order "44+" gives
			// "44+7700900123", which becomes "+447700900123".
			if(name.compareTo("mobile")==0){
				val = val.replace("+", "");
				val = "+" + val;
			}
			value = val;
		}
		
		final ProgressDialog pDialog = showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final UbWallResult res = DataAccess.getInstance().updateProfile(name, value);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(pDialog!=null)
							pDialog.dismiss();
						if(res.getCode() == UbWallResult.UBWALLCODE.SUCCESS){
							// The normalized value is written into the profile before leaving with
							// goBack(true).
							saveToProfile(value);
							goBack(true);
						}else{
							displayErrorMessage(res);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Returns 0 when the value is accepted. The mobile branch reads edtPhoneCode and edtVal
	 * directly, not val. An empty or non-numeric part throws, and the catch counts that as
	 * invalid.
	 */
	private int checkFormats(String name, String val){
		int ret = 0;
		boolean res = true;
		try{
			if(name.compareTo("mobile")==0){
				final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
				final Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
				// Removing the plus handles both "+44" and the Arabic "44+" forms before parsing
				// to 44.
				String code = edtPhoneCode.getText().toString().replace("+", "");
				phoneNumber.setCountryCode(Integer.parseInt(code));
				phoneNumber.setNationalNumber(Long.parseLong(edtVal.getText().toString()));
				if (!phoneNumberUtil.isValidNumber(phoneNumber))
					res = false;
			}else{
				Pattern patt = Pattern.compile(regex);
				Matcher matcher = patt.matcher(val);
				if(!matcher.matches()){
					res = false;
				}
			}
		}catch(Exception ex){
			res = false;
		}
		// Only mobile and email map to an error message. For any other field a failed regex match
		// still returns 0, so the value is sent.
		if(!res){
			if(name.compareTo("mobile")==0){
				ret = R.string.err_badmobileformat;
			}else if(name.compareTo("email")==0){
				ret = R.string.err_bademailformat;
			}
		}
		return ret;
	}
	
	/**
	 * Maps the descriptor's label resource to the field key sent to the server; returns an empty
	 * key when no descriptor is set or the label matches none.
	 */
	private String getPairName(){
		String pairName = "";
		if(object!=null && object.res ==  R.string.generic_firstname){
			pairName = "firstname";
		}else if(object!=null && object.res ==  R.string.generic_lastname){
			pairName = "lastname";
		}else if(object!=null && object.res ==  R.string.generic_email){
			pairName = "email";
		}else if(object!=null && object.res ==  R.string.generic_address){
			pairName = "address";
		}else if(object!=null && object.res ==  R.string.generic_mobile){
			pairName = "mobile";
		}
		return pairName;
	}
	
	/**
	 * Pre-fills edtVal from the profile field named by resID and sets its keyboard type; for
	 * mobile it also shows the code box and dash and splits the stored number between them.
	 */
	private void setPreviousVal(int resID){
		Locale locale = Locale.getDefault();
		if(locale.getLanguage().compareTo("ar") == 0){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)edtVal.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.LEFT_OF, R.id.txtVal);
			edtVal.setLayoutParams(params);
		}
		edtPhoneCode.setVisibility(View.GONE);
		txtDash.setVisibility(View.GONE);
		// The watcher is detached so the setText calls below cannot trigger its formatting.
		edtVal.removeTextChangedListener(textWatcher);
		if(resID == R.string.generic_firstname){
			edtVal.setText(object.profile.getFirstName());
			edtVal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		}else if(resID == R.string.generic_lastname){
			edtVal.setText(object.profile.getLastName());
			edtVal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		}else if(resID == R.string.generic_email){
			edtVal.setText(object.profile.getEmail());
			regex = getResources().getString(R.string.regex_email);
			edtVal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}else if(resID == R.string.generic_address){
			edtVal.setText(object.profile.getHomeTown());
			edtVal.setInputType(InputType.TYPE_CLASS_TEXT);
		}else if(resID == R.string.generic_mobile){
			edtPhoneCode.setVisibility(View.VISIBLE);
			// For Arabic, the chain runs code box at the left, dash right of it, then edtVal right
			// of the dash. Passing 0 clears the ALIGN_PARENT_LEFT rule this method added to edtVal
			// above.
			if(locale.getLanguage().compareTo("ar") == 0){
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)edtPhoneCode.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				edtPhoneCode.setLayoutParams(params);
				params = (RelativeLayout.LayoutParams)txtDash.getLayoutParams();
				params.addRule(RelativeLayout.RIGHT_OF, R.id.edtPhoneCode);
				txtDash.setLayoutParams(params);
				params = (RelativeLayout.LayoutParams)edtVal.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				params.addRule(RelativeLayout.RIGHT_OF, R.id.txtDash);
				params.addRule(RelativeLayout.LEFT_OF, R.id.txtVal);
				edtVal.setLayoutParams(params);
			}
			txtDash.setVisibility(View.VISIBLE);
			
			edtPhoneCode.setText("");//Show default country.
			// The profile's country gives a default code; an unknown id leaves the box empty.
			if(object.profile.getCountryID() != null && cList.getCountry(object.profile.getCountryID()) != null){
				CountryList.Country c = cList.getCountry(object.profile.getCountryID());
				if(c != null){
					edtPhoneCode.setText(c.phoneCountryCode);
				}
			}
			String prevPhoneNumber = object.profile.getMobileText();//Set to edtTexts previous phone number.
	  	  	if(prevPhoneNumber != null && prevPhoneNumber.length() > 0){
		        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		  	  	try {
		  	  		// Forcing a leading plus lets parse work with a null default region, because
		  	  		// the country code is then read from the number itself.
		  	  		String num = prevPhoneNumber.replace("+", "");
		  	  		num = "+" + num;
		  	        Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(num, null);
		  	        if(phoneNumber.hasCountryCode()){
		  	        	if(locale.getLanguage().compareTo("ar") == 0){
		  	        		// Arabic shows the plus after the digits, for example "44+", matching
		  	        		// the right-to-left layout.
		  	        		edtPhoneCode.setText(phoneNumber.getCountryCode()+"+");
		  	        	}else{
		  	        		edtPhoneCode.setText("+"+phoneNumber.getCountryCode());
		  	        	}
		  	        	edtVal.setText(""+phoneNumber.getNationalNumber());
		  	        	edtVal.selectAll();
		  	        }
		  	      }catch (Exception e) {}
	  	  	}
			edtVal.setInputType(InputType.TYPE_CLASS_PHONE);
			regex = getResources().getString(R.string.regex_mobile);
		}else{
			edtVal.setText("");
			edtVal.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		edtVal.selectAll();
	}
	  
	/**
	 * Writes the saved value to the profile property chosen by the same label test as getPairName.
	 */
	private void saveToProfile(String val){
		if(object.res ==  R.string.generic_firstname){
			object.profile.setFirstName(val);
		}else if(object.res ==  R.string.generic_lastname){
			object.profile.setLastName(val);
		}else if(object.res ==  R.string.generic_email){
			object.profile.setEmail(val);
		}else if(object.res ==  R.string.generic_address){
			object.profile.setHomeTown(val);
		}else if(object.res ==  R.string.generic_mobile){
			object.profile.setMobile(val);
		}
	}
	//endregion
	///////////////////////////////////////////////////////////////
	//region mobile formatter
	public class PhoneNumberTextWatcher implements TextWatcher {
		/**
		 * Editing s inside afterTextChanged calls the watcher again; this flag makes those nested
		 * calls do nothing.
		 */
		private boolean isFormatting;
		private boolean deleting;
		
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	      if (!isFormatting) {
	    	  int selStart = Selection.getSelectionStart(s);
	    	  int selEnd = Selection.getSelectionEnd(s);
	        // Marks a single-character delete with no selection when the character removed is '-'
	        // or the text starts with '+', so the user can delete the inserted separator without
	        // it coming back.
	        if (s.length() > 1 && count == 1 && after == 0 && (s.charAt(start) == '-' || s.charAt(after)=='+') && selStart == selEnd ) {
	           deleting = true;
	        } else {
	           deleting = false;
	        }
	      }
	    }
	
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	
	    @Override
	    public void afterTextChanged(Editable s) {
	        if (!isFormatting) {
	            isFormatting = true;
	            if (!deleting) {
		          if(s.length() == 1){
		             if(s.charAt(s.length()-1) != '+'){
	                    s.insert(0, "+");
		             }
		          }else if(s.length() == 4){
		             if(s.charAt(s.length()-1) != '-')
	                    s.append('-');
		          }
	            }
	          isFormatting = false;
	       }
	    }
	}
	//endregion
	///////////////////////////////////////////////////////////////
	//region Regex
	public class PartialRegexInputFilter implements InputFilter {
		private Pattern mPattern;
		public PartialRegexInputFilter(String regex) {
		    mPattern = Pattern.compile(regex);
		}
		@Override
		public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned destination, int destinationStart, int destinationEnd) {
	        // Build the 'result' string, what the EditText string would be if we accepted this replacement.
	        String newVal = (
	            // Start with all of the old string up the beginning of the replacement
	            destination.subSequence(0, destinationStart).toString()
	            // Add in the new string we're inserting
	            + source.subSequence(sourceStart, sourceEnd)
	            // Add the remainder of the old string
	            + destination.subSequence(destinationEnd, destination.length()).toString()
	        );

	        Matcher matcher = mPattern.matcher(newVal);

	        // Accept the input if it's a valid intermediate, according to the regex
	        return (matcher.matches() || matcher.hitEnd()) ? null : "";
		}
	}
	//endregion
	///////////////////////////////////////////////////////////////
	public class AdapterCountries extends ArrayAdapter<CountryList.Country>{
		private LayoutInflater inflater = null;
		private ArrayList<CountryList.Country> list = null;
		public AdapterCountries(Context context, int resource) {
			super(context, resource);
			populate();
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public CountryList.Country getItem(int pos){
			return list.get(pos);
		}
		@Override
		public int getCount(){
			return list.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			CountryList.Country iView = getItem(position);
			// The click listener is attached only when a row is first inflated. Recycled rows keep
			// it, and the tag is reset on every call so a click reads the country now shown.
			if (convertView == null) {
				view = inflater.inflate(R.layout.view_listitemsimple, null);
				view.setOnClickListener(countryClickListener);
			}
			view.setTag(iView);
			view.setBackgroundResource(R.drawable.selector_transparentlightgrey);
			TextView txtName = (TextView)view.findViewById(R.id.txtName);
			// Each row shows the country name followed by its phone code in parentheses.
			txtName.setText(iView.name + " (" + iView.phoneCountryCode + ")");
			return view;
		}
		
		private void populate(){
			list = cList.getList();
		}
		
	}
	
	/**
	 * Closes the dialog, copies the picked country's code into edtPhoneCode, and moves focus and
	 * the keyboard to the number field.
	 */
	private View.OnClickListener countryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(dialogCountry != null){
				dialogCountry.dismiss();
			}
			CountryList.Country c = (CountryList.Country)v.getTag();
			edtPhoneCode.setText(c.phoneCountryCode);
			edtVal.requestFocus();
			Configuration.showSoftKeyboard(Configuration.getAppContext(), edtVal);
		}
	};
}
