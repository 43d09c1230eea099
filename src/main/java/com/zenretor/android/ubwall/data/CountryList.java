package com.zenretor.android.ubwall.data;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The countries offered in the country pickers, built from the ISO 3166 codes the platform knows.
 * Names are in the default locale, calling codes come from libphonenumber, and the list is sorted
 * by name.
 */
public class CountryList {
	
	/**
	 * One country. id is the two-letter ISO code (the value of the profile's "country" field),
	 * name its display name and phoneCountryCode its calling code with a leading "+", e.g. "+44"
	 * (null when it has none).
	 */
	public static class Country {
		public String id = null;
		public String name = null;
		public String phoneCountryCode = null;
		
		public Country(String id, String name, String phoneCountryCode){
			this.id = id;
			this.name = name;
			this.phoneCountryCode = phoneCountryCode;
		}
	}
	
	private ArrayList<Country> list = new ArrayList<Country>();
	
	/**
	 * @param withPhoneCodes
	 *            true for the phone-code pickers: countries without a calling code are left out.
	 *            false lists every country.
	 */
	public CountryList(boolean withPhoneCodes){
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		for(String iso : Locale.getISOCountries()){
			// Regions libphonenumber does not know (e.g. AQ) have no calling code.
			int code = 0;
			if(phoneNumberUtil.getSupportedRegions().contains(iso))
				code = phoneNumberUtil.getCountryCodeForRegion(iso);
			if(withPhoneCodes && code == 0)
				continue;
			String name = new Locale("", iso).getDisplayCountry();
			list.add(new Country(iso, name, code == 0 ? null : "+" + code));
		}
		final Collator collator = Collator.getInstance();
		Collections.sort(list, new Comparator<Country>() {
			@Override
			public int compare(Country c1, Country c2) {
				return collator.compare(c1.name, c2.name);
			}
		});
	}
	
	public ArrayList<Country> getList(){
		return list;
	}
	
	/**
	 * Finds a country by its ISO code, in any letter case. Returns null when there is none.
	 */
	public Country getCountry(String id){
		for(Country c : list){
			if(c.id.equalsIgnoreCase(id))
				return c;
		}
		return null;
	}
}
