package com.norvitor.dcfd;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns data rows into match keys "id:value": raw contacts that share a key are duplicates. The
 * id is N for a name, P for a phone number and E for an email address. The match settings are
 * read each time a key is made.
 */
public class DuplicateMatcher {

	private static final HashMap<String, String> NICKNAMES = new HashMap<String, String>();
	static {
		String[][] table = {
				{"robert", "bob", "bobby", "rob"}, {"william", "bill", "billy", "will"},
				{"james", "jim", "jimmy"}, {"michael", "mike"}, {"thomas", "tom", "tommy"},
				{"richard", "dick", "rick"}, {"joseph", "joe"}, {"david", "dave"},
				{"daniel", "dan", "danny"}, {"christopher", "chris"}, {"anthony", "tony"},
				{"elizabeth", "liz", "beth"}, {"katherine", "kate", "katie"},
				{"margaret", "maggie", "peggy"}, {"jennifer", "jenny", "jen"}};
		for (String[] names : table)
			for (int i = 1; i < names.length; i++)
				NICKNAMES.put(names[i], names[0]);
	}

	private SharedPreferences prefs;

	private DuplicateMatcher(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A matcher on the context's settings; it holds no other state, so each caller gets its own.
	 */
	public static DuplicateMatcher getInstance(Context context) {
		return new DuplicateMatcher(context);
	}

	/**
	 * The key id of a mime type, or null for a type that is not matched.
	 */
	public static String mimeTypeToId(String mimeType) {
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
			return "N";
		if (Phone.CONTENT_ITEM_TYPE.equals(mimeType))
			return "P";
		if (Email.CONTENT_ITEM_TYPE.equals(mimeType))
			return "E";
		return null;
	}

	/**
	 * Adds the row's keys to keys, as far as the settings match on its kind.
	 */
	public void addNormalizedKey(ArrayList<String> keys, DataShortRow row) {
		String id = mimeTypeToId(row.MIMETYPE);
		if ("N".equals(id) && prefs.getBoolean(SettingsActivity.MATCH_ON_NAMES, true)) {
			for (String name : normalizeName(row.DATA2, row.DATA3))
				keys.add(id + ":" + name);
		}
		else if ("P".equals(id) && prefs.getBoolean(SettingsActivity.MATCH_ON_PHONE_NUMBER, true)) {
			String number = ContactDataFormatter.stripSeparators(row.DATA1);
			int digits = Integer.parseInt(prefs.getString(SettingsActivity.MATCH_ON_PHONE_NUMBER_DIGITS, "-1"));
			if (number != null && digits > 0 && number.length() > digits)
				number = number.substring(number.length() - digits);
			if (number != null && number.length() > 0)
				keys.add(id + ":" + number);
		}
		else if ("E".equals(id) && prefs.getBoolean(SettingsActivity.MATCH_ON_EMAIL, true)) {
			String address = row.DATA1 == null ? "" : row.DATA1.trim().toLowerCase();
			if (address.length() > 0)
				keys.add(id + ":" + address);
		}
	}

	/**
	 * The forms of a name that match: lower case with single spaces, and with MATCH_ON_NICKNAMES
	 * also the form with the full name of a nickname. An empty name has no form.
	 */
	public List<String> normalizeName(String givenName, String familyName) {
		ArrayList<String> names = new ArrayList<String>();
		String given = givenName == null ? "" : givenName.trim().toLowerCase();
		String family = familyName == null ? "" : familyName.trim().toLowerCase();
		String name = (given + " " + family).trim().replaceAll("\\s+", " ");
		if (name.length() > 0) {
			names.add(name);
			String fullName = NICKNAMES.get(given);
			if (fullName != null && prefs.getBoolean(SettingsActivity.MATCH_ON_NICKNAMES, true))
				names.add((fullName + " " + family).trim());
		}
		return names;
	}
}
