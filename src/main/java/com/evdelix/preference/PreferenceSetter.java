/*
 * Minimal string key-value store that PreferenceChecker reads and writes through.
 */
package com.evdelix.preference;

public interface PreferenceSetter {
	public String getPreference(String key);
	public void setPreference(String key, String value);
}
