package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.CountryList;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class used to add mobile/email address to a device as an alert recipient.
 */
public class FragmentAddAlertContact extends FragmentBase {

	// The device
	private Device device=null;

	// Edittext, used to input the mobile/email address
	private EditText edtContact=null;
	private TextView txtContact=null;

	// True to add a mobile, false to add an email address
	private boolean addingPhone=true;

	// The edittext to display the country code (example +357)
	private EditText edtPhoneCode=null;
	
	// The 'dash' textview
	private TextView txtDash=null;
	
	// The regex used to check the validity of the mobile/email
	private String regex="";
	
	// The country list
	private CountryList cList=new CountryList(true);
	
	// The dialog displayed when selecting a country
	private AlertDialog dialogCountry=null;
	
	/**
	 * Get an instance of this fragment
	 * 
	 * @param context The application context
	 * @return An instance of this fragment
	 */
	public static Fragment newInstance(Context context){
		FragmentAddAlertContact frag=new FragmentAddAlertContact();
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
        return R.layout.fragmentaddalertcontact;
	}
	@Override
	protected void onInitialize() {
		// Get UI items
		edtContact=(EditText)v.findViewById(R.id.edtContact);
		txtContact=(TextView)v.findViewById(R.id.txtContact);
		edtPhoneCode=(EditText)v.findViewById(R.id.edtPhoneCode);
		txtDash=(TextView)v.findViewById(R.id.txtDash);

		// Adjust 'back' command, to hide keyboard when exiting the fragment
		View leftCommand = v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtContact);
				goBack(false);
			}
		});

		// Adjust adding command to add contact to the list
		View rightCommand = v.findViewById(R.id.txtRightCmd);
		rightCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the empty check, so an empty submit still closes
				// it but adds nothing.
				String contact=edtContact.getText().toString();
				Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtContact);
				if (contact==null || contact.length()<=0)
					return;
				if (addingPhone){
					// If adding a phone, add the phone country code at the beginning of the phone number
					contact=edtPhoneCode.getText().toString() + contact;
					// Every '+' is stripped and exactly one is put back in front. For example
					// "+357" and "99123456" become "+35799123456", and a '+' the user typed inside
					// the number is dropped too.
					contact=contact.replace("+", "");
					contact="+" + contact;
				}
				addContact(contact);
			}
		});
		// Same flow as the add command, except the keyboard stays open. Returning false leaves the
		// editor action unconsumed, so default handling still runs.
		edtContact.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					String contact=edtContact.getText().toString();
					if (contact==null || contact.length()<=0)
						return false;
					if (addingPhone){
						// If adding a phone, add the phone country code at the beginning of the phone number
						contact=edtPhoneCode.getText().toString() + contact;
						contact=contact.replace("+", "");
						contact="+" + contact;
					}
				addContact(contact);
				return false;
			}
		});
		
		// Adjust the edittext displaying the country code to display a 'countries popup'
		// when the user clicks on the edittext
		edtPhoneCode.setInputType(0);
		// Clicks on the code field open the country dialog. The field's input type is cleared, so
		// text in it only comes from a selected country.
		edtPhoneCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Configuration.hideSoftKeyboard(FragmentAddAlertContact.this.edtPhoneCode);
				displayCountriesDialog();
			}
		});
		
	}
	@Override
	public void onBack() {
		
	}
	@Override
	public void reload(Object param) {
		// Retrieve the device from the parameters
		this.device=(Device)param;
		
		// Adjust UI, depending on the language, especially in Arabic the edittext cannot
		// display LTR country code
		Locale locale = Locale.getDefault();
		if (locale.getLanguage().compareTo("ar")==0){
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) edtPhoneCode.getLayoutParams();
	        // An anchor of 0 clears the RIGHT_OF rule, so the code field can be pinned to the
	        // parent's left edge instead.
	        params.addRule(RelativeLayout.RIGHT_OF, 0);
	        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        edtPhoneCode.setLayoutParams(params);
	        
	        RelativeLayout.LayoutParams contactParams = (RelativeLayout.LayoutParams) edtContact.getLayoutParams();
	        contactParams.addRule(RelativeLayout.LEFT_OF, R.id.txtContact);
	        edtContact.setLayoutParams(contactParams);
		}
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
	
    /**
     * Display the 'countries dialog'
     */
    private void displayCountriesDialog(){
    	// No context means the fragment is detached, and no dialog can be built.
    	if (getContext()==null)
    		return;
    	View view = LayoutInflater.from(getContext()).inflate(R.layout.dialoglist, null);
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	builder = builder.setView(view).setCancelable(true);
    	AdapterCountries adapter=new AdapterCountries(getContext(), 0);
    	
    	ListView lstCountries=(ListView)view.findViewById(R.id.lstItems);
    	lstCountries.setAdapter(adapter);
    	adapter.notifyDataSetChanged();
    	
    	// Kept in a field so that countryClickListener can dismiss it after a country is picked.
    	dialogCountry=builder.show();
    	dialogCountry.setCancelable(true);
    	dialogCountry.setCanceledOnTouchOutside(true);
    }
    
    /**
     * Adjust UI to allow entering a mobile phone
     */
    public void setAddPhone(){
		// The focus listener is removed before requestFocus, so focusing the code field here does
		// not pop the country dialog at once. It is attached again only after focus is set.
		edtPhoneCode.setOnFocusChangeListener(null);
    	edtPhoneCode.setVisibility(View.VISIBLE);
		edtPhoneCode.setText("");
		txtDash.setVisibility(View.VISIBLE);
    	edtContact.setText("");
    	txtContact.setText(R.string.generic_phone);
        edtContact.setInputType(InputType.TYPE_CLASS_PHONE);
        addingPhone=true;
		edtPhoneCode.requestFocus();
		edtPhoneCode.setOnFocusChangeListener(focusListenerPhoneCode);
    }

    /**
     * Adjust UI to allow entering an email address
     */
    public void setAddEmail(){
    	edtPhoneCode.setVisibility(View.GONE);
		txtDash.setVisibility(View.GONE);
    	edtContact.setText("");
    	txtContact.setText(R.string.generic_email);
        edtContact.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        addingPhone=false;
		Configuration.showSoftKeyboard(Configuration.getAppContext(), edtContact);
    }
    
    /**
     * Add a mobile/email address to the device
     * 
     * @param contact The mobile/email address
     */
    private void addContact(String contact){
    	String name;
    	ProgressDialog pDialog;
    	
        if (addingPhone){
        	name="mobile";
        	// Stored in the field because checkFormats reads it for the email case.
        	regex=getResources().getString(R.string.regex_mobile);
        }
        else{
        	name="email";
        	regex=getResources().getString(R.string.regex_email);
        }

        // Check the format of the mobile/email address
        int resID=checkFormats(name, contact);
        if (resID!=0){
        	// Cannot add, bad format
        	displayErrorMessage(resID);
        }
        else{
        	// Add contact, depending if is a mobile/email
        	final boolean wasFull=addingPhone ? device.getMobile4()!=null : device.getEmail4()!=null;
        	if (addingPhone){
            	// Slots are filled in order 1 to 4, taking the first null one. When all four are
            	// set, the device is left unchanged.
            	if (device.getMobile1()==null)
            		device.setMobile1(contact);
            	else if (device.getMobile2()==null)
            		device.setMobile2(contact);
            	else if (device.getMobile3()==null)
            		device.setMobile3(contact);
            	else if (device.getMobile4()==null)
            		device.setMobile4(contact);            		
        	}
        	else{
            	if (device.getEmail1()==null)
            		device.setEmail1(contact);
            	else if (device.getEmail2()==null)
            		device.setEmail2(contact);
            	else if (device.getEmail3()==null)
            		device.setEmail3(contact);
            	else if (device.getEmail4()==null)
            		device.setEmail4(contact);
        	}
        	
        	pDialog=null;
        	// A negative id means the device is not yet registered with the server. No progress
        	// dialog is shown and no server call is made.
        	if (device.getId()>=0)
        		pDialog=showProgressDialog();
        	final ProgressDialog pDialogF=pDialog;
        	
        	// If the device is already registered with the server, update it, otherwise, just add the contact
        	// to the device instance (that will be saved later).
        	new Thread(new Runnable(){
        		public void run(){
        			UbWallResult result=new UbWallResult(UbWallResult.UBWALLCODE.SUCCESS);
        			
        			// Only registered devices are sent to the server. Otherwise result stays
        			// SUCCESS and the contact lives only in the Device instance.
        			if (device.getId()>=0){
            			// Update device in the cloud
        				result=DataAccess.getInstance().updateUbWallDevice(
        						device.getSerialNumber(), 
        						device.getName(),
        						device.getMobile1(), 
        						device.getMobile2(),
        						device.getMobile3(), 
        						device.getMobile4(), 
        						device.getEmail1(), 
        						device.getEmail2(), 
        						device.getEmail3(), 
        						device.getEmail4());
        			}
        			final UbWallResult res=result;
        			// Dismissing the dialog, navigating and rolling back are posted through
        			// handler rather than run on this worker thread.
        			handler.post(new Runnable(){
        				public void run(){
        					if (pDialogF!=null)
        						pDialogF.dismiss();

        					if (res.getCode()==UbWallResult.UBWALLCODE.SUCCESS){
        						goBack(true);
        					}
        					else{
                            	// Rollback relies on slots being filled contiguously from 1. It
                            	// clears the highest set slot, the one just added. When slot 4 was
                            	// already set before this add, no slot is cleared.
                            	if (addingPhone){
                            		// Remove mobile
                            		if (device.getMobile2()==null)
                                		device.setMobile1(null);
                            		else if (device.getMobile3()==null)
                                		device.setMobile2(null);
                            		else if (device.getMobile4()==null)
                                		device.setMobile3(null);
                            		else if (!wasFull)
                                		device.setMobile4(null);
                            	}
                            	else{
                            		// Remove email
                            		if (device.getEmail2()==null)
                                		device.setEmail1(null);
                            		else if (device.getEmail3()==null)
                                		device.setEmail2(null);
                            		else if (device.getEmail4()==null)
                                		device.setEmail3(null);
                            		else if (!wasFull)
                                		device.setEmail4(null);
                            	}

        						// Display error message
        						displayErrorMessage(res);
        					}
        				}
        			});
        		}
        	}).start();
        }
    }
    
    /**
     * Returns 0 if valid, else the error string id for name; an unknown name also yields 0. The
     * mobile check reads the two edit texts directly, not val. Any exception, such as an empty or
     * non-numeric field, counts as invalid.
     */
    private int checkFormats(String name, String val){
    	int ret=0;
    	boolean res=true;
    	
    	try {
        	if (name.compareTo("mobile")==0){
        	    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        	    Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
        	    
        	    String code=edtPhoneCode.getText().toString().replace("+", "");
        	    // An empty code, when no country was picked, makes parseInt throw, and that is
        	    // reported as a bad mobile format.
        	    phoneNumber.setCountryCode(Integer.parseInt(code));
        	    // Parsing to long drops leading zeros, so "0991" is checked as national number
        	    // 991.
        	    phoneNumber.setNationalNumber(Long.parseLong(edtContact.getText().toString()));
        	    
        	    if (phoneNumberUtil.isValidNumber(phoneNumber)){
        	    	res=true;
        	    }else{
        	    	res=false;
            	}
        	}
        	else{
        		Pattern patt=Pattern.compile(regex);
            	Matcher matcher=patt.matcher(val);
            	// matches() requires the whole value to fit the pattern, not just a part of it.
            	if (!matcher.matches()){
            		res=false;
            	}        		
        	}
		} catch (Exception e) {
    		res=false;
		}
    	
    	if (!res){
        	if (name.compareTo("mobile")==0){
        		ret=R.string.err_badmobileformat;
        	}
        	else if (name.compareTo("email")==0){
        		ret=R.string.err_bademailformat;
        	}
    	}
    	
    	return ret;
    }
    
    /**
     * The listener that is invoked when the user clicks on one of the country items
     */
    private View.OnClickListener countryClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (dialogCountry!=null)
				dialogCountry.dismiss();
			// The tag is the Country set in getView for this row.
			CountryList.Country c=(CountryList.Country)v.getTag();
			edtPhoneCode.setText(c.phoneCountryCode);
			edtContact.requestFocus();
			Configuration.showSoftKeyboard(Configuration.getAppContext(), edtContact);
		}
    };

    /**
     * The adapter used to display the countries in the 'countries list'.
     */
    public class AdapterCountries extends ArrayAdapter<CountryList.Country>{
    	private LayoutInflater inflater=null;
    	private ArrayList<CountryList.Country> list=null;
    	
    	/**
    	 * Constructor
    	 * 
    	 * @param context The application context
    	 * @param resource N/A
    	 */
		public AdapterCountries(Context context, int resource) {
			// The resource is unused because getView inflates its own row layout. Items come from
			// list, not from the ArrayAdapter's own storage.
			super(context, resource);
			populate();
			inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}

		@Override
		public CountryList.Country getItem(int pos) {
			return list.get(pos);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=convertView;
			CountryList.Country country=getItem(position);
			
			// The click listener is attached only to newly inflated rows. Recycled rows keep it,
			// and the tag is reset below so a click always reads the current row's country.
			if (convertView == null){
				view=inflater.inflate(R.layout.view_listitemsimple, null);   
				view.setOnClickListener(countryClickListener);
			}
			
			view.setTag(country);
			view.setBackgroundResource(R.drawable.selector_transparentlightgrey);
			
			TextView txtName=(TextView)view.findViewById(R.id.txtName);
			txtName.setText(country.name + " (" + country.phoneCountryCode + ")");
			return view;
		}

		private void populate(){
			list=cList.getList();
		}
		
    }

	/**
	 * Each time the code field gains focus, the keyboard is hidden and the country dialog opens.
	 */
	private View.OnFocusChangeListener focusListenerPhoneCode=new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus){
				Configuration.hideSoftKeyboard(edtPhoneCode);
				displayCountriesDialog();
			}
		}
    };

}
