/*
 * Shows the preferences screen and reports through the activity result whether any watched
 * preference changed. onCreate starts with RESULT_CANCELED, and onPreferenceChange switches it to
 * RESULT_OK on a change. The phone-digits list also gets its summary rebuilt from a MessageFormat
 * pattern when the screen opens and whenever its value changes.
 */
package com.norvitor.dcfd;

import android.app.Activity;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import java.text.MessageFormat;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	public static final String SHOW_COUNT = "SHOW_COUNT";
	public static final String MATCH_ON_NAMES = "MATCH_ON_NAMES";
	public static final String MATCH_ON_NICKNAMES = "MATCH_ON_NICKNAMES";
	public static final String MATCH_ON_PHONE_NUMBER = "MATCH_ON_PHONE_NUMBER";
	public static final String MATCH_ON_PHONE_NUMBER_DIGITS = "MATCH_ON_PHONE_NUMBER_DIGITS";
	public static final String MATCH_ON_EMAIL = "MATCH_ON_EMAIL";
	public static final String KEEP_SCREEN_ON = "KEEP_SCREEN_ON";
	public static final String MATCH_PREFS = "MATCH_PREFS";
	public static final String EXCLUDE_FACEBOOK = "EXCLUDE_FACEBOOK";

	/**
	 * Pattern whose placeholder receives the digit count; it is loaded once in onCreate, before
	 * any listener can fire.
	 */
	private String digitMatchSummary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        setResult(Activity.RESULT_CANCELED);
        digitMatchSummary = getString(R.string.match_on_phone_digits_summary);
        ListPreference phoneDigitsPref = (ListPreference)findPreference(MATCH_ON_PHONE_NUMBER_DIGITS);
        if (phoneDigitsPref != null) {
            String value = phoneDigitsPref.getValue();
            // With no stored value the summary is formatted with -1; a value that fails to parse
            // leaves the summary unchanged.
            if(value == null) {
                value = "-1";
            }
            try {
            	int digitVal = Integer.parseInt(value);
            	phoneDigitsPref.setSummary( MessageFormat.format(digitMatchSummary, digitVal));
            } catch(Exception e) {
            	
            }
            phoneDigitsPref.setOnPreferenceChangeListener(this);
        }
        
        // Each of these keys must exist in the loaded XML, because the result of findPreference is
        // used without a null check.
        findPreference(MATCH_ON_NAMES).setOnPreferenceChangeListener(this);
        findPreference(MATCH_ON_NICKNAMES).setOnPreferenceChangeListener(this);
        findPreference(MATCH_ON_PHONE_NUMBER).setOnPreferenceChangeListener(this);
        findPreference(MATCH_ON_EMAIL).setOnPreferenceChangeListener(this);
        
        // The match preferences are only offered in the paid version.
        if (!getPackageName().equals(Version.PAID_VERSION_PACKAGE_NAME)) {
        	PreferenceCategory cat = (PreferenceCategory)findPreference(MATCH_PREFS);
        	getPreferenceScreen().removePreference(cat);
        }
    }

	public boolean onPreferenceChange(final Preference preference, Object newValue) {
        // Any change to a watched preference marks the result OK for the caller.
        setResult(Activity.RESULT_OK);
        if (MATCH_ON_PHONE_NUMBER_DIGITS.equals(preference.getKey())) {
            ListPreference phoneDigitsPref = (ListPreference)preference;
            // newValue arrives as the selected entry's String value; for example, "7" is parsed to
            // 7 before formatting.
            String summary = MessageFormat.format(digitMatchSummary, Integer.parseInt((String)newValue));
            phoneDigitsPref.setSummary(summary);
        }
        // Returning true lets the new value be saved.
        return true;
    }

    public boolean onPreferenceClick(Preference preference) {

        return true;
    }
}
