/*
 * Stores app settings in the private SharedPreferences file "ubwall", keyed by the enum constant's
 * name for typed values or by any name for free strings. The file handle comes from
 * Configuration's application context and is fetched again on each getPref call until that context
 * is available, so a provider built too early still works later.
 */
package com.zenretor.android.ubwall.data.providers;

import android.content.SharedPreferences;

import com.zenretor.android.ubwall.data.Configuration;

public class PreferenceProvider 
{
	/**
	 * Each constant fixes the stored type: PROFILE and GCMREGID are strings, GCMCODEVERSION a
	 * long, REMEMBEREDVIEWTYPE an int.
	 */
	public enum PreferenceType
	{
		PROFILE,
		GCMREGID,
		GCMCODEVERSION,
		REMEMBEREDVIEWTYPE
	}
	
	SharedPreferences pref;
	
	public PreferenceProvider()
	{
		pref = null;
		if(Configuration.getAppContext() != null)
		{
			pref = Configuration.getAppContext().getSharedPreferences("ubwall", 0);
		}
	}
	
	protected SharedPreferences getPref()
	{
		if(pref == null && Configuration.getAppContext() != null)
		{
			pref = Configuration.getAppContext().getSharedPreferences("ubwall", 0);
		}
		return pref;
	}
	
	/**
	 * pVal is cast to the type its constant maps to, so a value of another type throws
	 * ClassCastException; commit writes each change to disk before returning.
	 */
	public void setPreference(PreferenceType pType, Object pVal)
	{
		synchronized(this)
		{
			if(pType == PreferenceType.PROFILE)
			{
				setString(pType, (String)pVal);
			}
			else if(pType == PreferenceType.GCMREGID)
			{
				setString(pType, (String)pVal);
			}
			else if(pType == PreferenceType.GCMCODEVERSION)
			{
				setLong(pType, (Long)pVal);
			}
			else if(pType == PreferenceType.REMEMBEREDVIEWTYPE)
			{
				setInt(pType, (Integer)pVal);
			}
			
		}
	}
	
	/**
	 * Returns a String, Long or Integer according to the constant; a missing entry or unavailable
	 * preferences give null for strings and 0 for numbers.
	 */
	public Object getPreference(PreferenceType pType)
	{
		Object o = null;
		synchronized(this)
		{
			if(pType == PreferenceType.PROFILE)
			{
				o = getString(pType);
			}
			else if(pType == PreferenceType.GCMREGID)
			{
				o = getString(pType);
			}
			else if(pType == PreferenceType.GCMCODEVERSION)
			{
				o = getLong(pType);
			}
			else if(pType == PreferenceType.REMEMBEREDVIEWTYPE)
			{
				o = getInt(pType);
			}
		}
		
		return o;
	}
	
	private String getString(PreferenceType pType)
	{
		String val = null;
		if(getPref() != null)
		{
			val = getPref().getString(pType.toString(), null);
		}
		return val;
	}
	
	private void setString(PreferenceType pType, String val)
	{
		if(getPref() != null)
		{
			SharedPreferences.Editor editor = getPref().edit(); 
			 
			editor.putString(pType.toString(), val).commit(); 
		}
	}
	
	public String getString(String prefName)
	{
		String val = null;
		if(getPref() != null)
		{
			val = getPref().getString(prefName, null);
		}
		return val;
	}
	
	public void setString(String prefName, String val)
	{
		if(getPref() != null)
		{
			SharedPreferences.Editor editor = getPref().edit(); 
			 
			editor.putString(prefName, val).commit(); 
		}
	}
	
	private Integer getInt(PreferenceType pType)
	{
		Integer val = 0;
		if(getPref() != null)
		{
			val = getPref().getInt(pType.toString(), 0);
		}
		return val;
	}
	
	private void setInt(PreferenceType pType, Integer val)
	{
		if(getPref() != null)
		{
			SharedPreferences.Editor editor = getPref().edit(); 
			 
			editor.putInt(pType.toString(), val).commit(); 
		}
	}
	
	private long getLong(PreferenceType pType)
	{
		Long val = Long.valueOf(0);
		if(getPref() != null)
		{
			val = getPref().getLong(pType.toString(), 0);
		}
		return val;
	}
	
	private void setLong(PreferenceType pType, Long val)
	{
		if(getPref() != null)
		{
			SharedPreferences.Editor editor = getPref().edit(); 
			 
			editor.putLong(pType.toString(), val).commit(); 
		}
	}
}
