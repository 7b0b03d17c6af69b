/*
 * Checks the normalized match keys that DuplicateMatcher builds from single name, phone and email
 * data rows, how the match settings change those keys, and how ContactDataFormatter highlights the
 * part of a table cell that carries a pool reason. Each key case builds a one-row MatrixCursor,
 * wraps it in a DataShortRow and returns whatever addNormalizedKey appends to an empty list. The
 * setting cases commit preferences partway through a test, so every assertion after a commit
 * depends on the settings written before it.
 */
package com.norvitor.dcfd;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.Spanned;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvitor.dcfd.ContactDataFormatter.SearchTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The match keys that pool duplicates, and how the formatter shows a pool's reasons. */
public class DuplicateMatcherTest extends AppTest {

	@Test
	public void namesMatchLowerCasedAndByNicknameWhileTheSettingsSaySo() {
		// Given and family names are trimmed and lower-cased into one N key. The nickname match
		// adds a second key after the literal one, so Bob also yields robert baker.
		assertEquals(Arrays.asList("N:bob baker", "N:robert baker"), keys(StructuredName.CONTENT_ITEM_TYPE, "x", " Bob ", "BAKER"));
		// A null family name is left out rather than written as text, so only the given name
		// remains.
		assertEquals(Arrays.asList("N:carol"), keys(StructuredName.CONTENT_ITEM_TYPE, "x", "Carol", null));
		// An empty given name with no family name gives no key at all, not an empty one.
		assertEquals(Arrays.asList(), keys(StructuredName.CONTENT_ITEM_TYPE, "x", "", null));

		// commit writes synchronously, so the next key request is expected to see the change. With
		// nicknames off, only the literal name key is left.
		prefs().edit().putBoolean(SettingsActivity.MATCH_ON_NICKNAMES, false).commit();
		assertEquals(Arrays.asList("N:bob baker"), keys(StructuredName.CONTENT_ITEM_TYPE, "x", "Bob", "Baker"));
		// Name matching off suppresses every name key, whatever the nickname setting says.
		prefs().edit().putBoolean(SettingsActivity.MATCH_ON_NAMES, false).commit();
		assertEquals(Arrays.asList(), keys(StructuredName.CONTENT_ITEM_TYPE, "x", "Bob", "Baker"));
	}

	@Test
	public void phonesMatchOnTheirDigitsOrTheLastOnesChosen() {
		// Every non-digit is stripped, so +1 (555) 010-2345 keys as 15550102345.
		assertEquals(Arrays.asList("P:15550102345"), keys(Phone.CONTENT_ITEM_TYPE, "+1 (555) 010-2345", "2", null));
		assertEquals(Arrays.asList(), keys(Phone.CONTENT_ITEM_TYPE, "", "2", null));

		// With the digit count set to 7, only the last seven digits are kept: 15550102345 ends in
		// 0102345.
		prefs().edit().putString(SettingsActivity.MATCH_ON_PHONE_NUMBER_DIGITS, "7").commit();
		assertEquals(Arrays.asList("P:0102345"), keys(Phone.CONTENT_ITEM_TYPE, "+1 (555) 010-2345", "2", null));
		// A number shorter than the chosen count keeps all its digits (12345) rather than being
		// dropped.
		assertEquals(Arrays.asList("P:12345"), keys(Phone.CONTENT_ITEM_TYPE, "123-45", "2", null));
		prefs().edit().putBoolean(SettingsActivity.MATCH_ON_PHONE_NUMBER, false).commit();
		assertEquals(Arrays.asList(), keys(Phone.CONTENT_ITEM_TYPE, "555-0102", "2", null));
	}

	@Test
	public void emailsMatchWhateverTheirCase() {
		assertEquals(Arrays.asList("E:bob@mail.example"), keys(Email.CONTENT_ITEM_TYPE, " Bob@Mail.Example", "1", null));
		assertEquals(Arrays.asList(), keys(Email.CONTENT_ITEM_TYPE, null, "1", null));
		// A MIME type other than name, phone or email yields no key.
		assertEquals(Arrays.asList(), keys("vnd.android.cursor.item/note", "Bob", null, null));

		prefs().edit().putBoolean(SettingsActivity.MATCH_ON_EMAIL, false).commit();
		assertEquals(Arrays.asList(), keys(Email.CONTENT_ITEM_TYPE, "bob@mail.example", "1", null));
	}

	@Test
	public void formatterHighlightsTheRowsThatHoldAReason() {
		// The cursor takes the formatter's REQUIRED_COLUMNS, so each array built by row() must
		// follow that column order.
		MatrixCursor rows = new MatrixCursor(ContactDataFormatter.REQUIRED_COLUMNS);
		rows.addRow(row(StructuredName.CONTENT_ITEM_TYPE, "Bob Baker", "Bob", "Baker"));
		rows.addRow(row(Phone.CONTENT_ITEM_TYPE, "(555) 010-2", "2", null));
		rows.addRow(row(Email.CONTENT_ITEM_TYPE, "Bob@Mail.example", "1", null));
		rows.addRow(row(Email.CONTENT_ITEM_TYPE, "other@mail.example", "1", null));
		TableLayout table = new TableLayout(context);
		// Each reason pairs a key prefix with a normalized value. The phone reason 5550102 is the
		// digits of the row (555) 010-2, and the email reason matches despite the row's capitals.
		List<SearchTarget> reasons = Arrays.asList(new SearchTarget("N", "robert baker"),
				new SearchTarget("P", "5550102"), new SearchTarget("E", "bob@mail.example"));

		ContactDataFormatter.formatAllRowsToTable(rows, table, -1, context.getResources(), reasons);
		rows.close();

		assertEquals("Bob Baker", highlight(table, 0));
		// The phone highlight runs from the first matching digit to the last, so the opening
		// parenthesis is left outside the span.
		assertEquals("555) 010-2", highlight(table, 1));
		assertEquals("Bob@Mail.example", highlight(table, 2));
		// The second email shares no reason, so its cell holds plain text and highlight returns
		// the empty string.
		assertEquals("", highlight(table, 3));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The row array follows DataShortRow.dataColumns, with data1 to data3 in the sixth to eighth
	 * slots, and the cursor is moved to its row before the wrap.
	 */
	private List<String> keys(String mimeType, String data1, String data2, String data3) {
		MatrixCursor c = new MatrixCursor(DataShortRow.dataColumns);
		c.addRow(new Object[] {1, 1, "a", GOOGLE, mimeType, data1, data2, data3, "x"});
		c.moveToFirst();
		ArrayList<String> keys = new ArrayList<String>();
		DuplicateMatcher.getInstance(context).addNormalizedKey(keys, new DataShortRow(c));
		c.close();
		return keys;
	}

	private static Object[] row(String mimeType, String data1, String data2, String data3) {
		return new Object[] {1, "a", GOOGLE, mimeType, 0, data1, data2, data3, null, null, null, null, null, null, null};
	}

	private static String highlight(TableLayout table, int row) {
		// The value sits in the second cell of each table row; the first cell is not inspected.
		CharSequence text = ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(1)).getText();
		if (!(text instanceof Spanned))
			return "";
		Spanned spanned = (Spanned) text;
		// Only the first span is read, so each highlighted row is expected to hold a single span.
		Object span = spanned.getSpans(0, spanned.length(), Object.class)[0];
		return spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
	}
}
