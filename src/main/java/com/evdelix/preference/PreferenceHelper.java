/*
 * Static helpers that read and write string settings in the app's private SharedPreferences file
 * "weq4usettings", using "DEFAULT_VALUE" both as the default for a missing key and as the stored
 * form of null. Other helpers build on these two calls for the client ID, the auto-use mode and
 * the last-number record.
 */
package com.evdelix.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdelix.Settings;
import com.evdelix.activity.AutoUse;
import com.evdelix.util.MLog;

public class PreferenceHelper {

	/**
	 * Writes only when the key is unset, unless Settings.alwaysSetPreferences forces the write
	 * every time.
	 */
	public static void checkAndSet(Context context, String key, String value) {
		String currVal = getPreference(context, key);
		if ("DEFAULT_VALUE".equals(currVal)) {
			setPreference(context, key, value);
		} else if (Settings.alwaysSetPreferences){
		 	setPreference(context, key, value);
		}		
	}
	
	/**
	 * Generates the ID once, as a random non-negative long in decimal, and returns the stored
	 * value on later calls.
	 */
	public static String getClientID(Context context) {
		String clientId = getPreference(context, "clientID");
		if (clientId == null || "DEFAULT_VALUE".equals(clientId)) {
			clientId = "" + (long)(Math.random() * Long.MAX_VALUE);
			setPreference(context, "clientID", clientId);
		}
		return clientId;
	}

	/**
	 * Maps stored auto-use values, old or new, onto the current codes: "noFreephone" gives
	 * "BusPrem", unset or an "on"-style value gives "BusPremFree", and "off" or "false" gives "".
	 */
	public static String getAutoUse(Context context) {
		String result = null;
		
		String pref = getPreference(context, "autoUse");
		String valStr = pref.toLowerCase();
		switch(valStr) {
			case "nofreephone": result = "BusPrem"; break;
			case "all": case "on": case "default_value": case "true" : result = "BusPremFree"; break; 
			case "off": case "false":  result = ""; break;
			// Any other value is kept if AutoUse.validateAutoUse accepts it, otherwise it falls
			// back to "BusPremFree".
			default: result = AutoUse.validateAutoUse(pref)?pref:"BusPremFree"; break; 
		}
		return result;
	}
	
	public static String getPreference(Context context, String key) {
		// A null context reads as unset, not as an error.
		if (context == null) {
			MLog.error("Trying to get preference with null context!");
			return "DEFAULT_VALUE";
		}

		SharedPreferences preferences = context.getSharedPreferences("weq4usettings",
				Context.MODE_PRIVATE);
		return preferences.getString(key, "DEFAULT_VALUE");
	}
	
	
	
	public static void setPreference(Context context, String key, String value) {
		MLog.info("Seting pref " + key + " to " + value);
		SharedPreferences preferences = context.getSharedPreferences("weq4usettings",
				Context.MODE_PRIVATE);

		
		// A null value is stored as the sentinel, so a later read cannot tell it from a key that
		// was never set.
		if (value == null) value = "DEFAULT_VALUE";

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value can be read back as soon as this returns.
		editor.commit();  
	}
	

	

	
	/**
	 * Stores the number with the current time in epoch milliseconds as text.
	 */
	public static void setLastNumber(Context context, String number) {
		PreferenceHelper.setPreference(context, "lastNumber", number);
		String ts = "" + System.currentTimeMillis();
		PreferenceHelper.setPreference(context, "lastNumberWhen", ts);
	}

	public static String onOff(boolean onOff) {
		if (onOff) return "On";
		return "Off";
	}

}
