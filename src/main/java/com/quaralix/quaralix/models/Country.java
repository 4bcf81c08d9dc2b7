/*
 * Keeps a country code in private shared preferences under one key. Reading returns null until it
 * is set. Setting or clearing writes synchronously with commit, and the returned success flag is
 * ignored.
 */
package com.quaralix.quaralix.models;

import android.content.Context;
import android.content.SharedPreferences;

public class Country {
	
	static final String COUNTRY_KEY = "letstalk.country";
	static final String SHARED_PREFS_NAME = "letstalk.sharedpreferences";
	
	public static String getCountry(Context c) {
		SharedPreferences sharedPref = c.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns null when no country has been stored yet.
		return sharedPref.getString(COUNTRY_KEY, null);
	}
	
	public static void setCountry(Context c, String countryCode) {
		SharedPreferences sharedPref = c.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		sharedPref.edit().putString(COUNTRY_KEY, countryCode).commit();
	}
    
    public static void clearCountry(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        sharedPref.edit().remove(COUNTRY_KEY).commit();
    }
}
