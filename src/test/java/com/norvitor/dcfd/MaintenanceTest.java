/*
 * Drives the maintenance actions of DeleterActivity against the contacts provider: mailing a text
 * dump of every raw contact, logging a debug report, and three cleanup passes over bad phone
 * numbers, whole raw contacts and single data rows. Menu actions are reached by item id through
 * onMenuItemSelected. The cleanup methods are called directly in the order
 * removeCorruptPhoneNumbers, removePerfectDuplicates, removeDuplicateDataRows, and each pass is
 * checked by reading the Data rows back.
 */
package com.norvitor.dcfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

/** Job 17: the jobs DeleterActivity offers its callers. */
public class MaintenanceTest extends AppTest {
	/**
	 * These menu item ids are plain numbers here; they are not read from the activity.
	 */
	private static final int MENU_SEND_CONTACTS = 10;
	private static final int MENU_DEBUG = 11;

	@Test
	public void contactDumpHoldsEveryRawContactWithItsDataRows() throws Exception {
		// The dump leaves through a started send intent, so an app able to take it must be
		// installed first.
		installMailApp();
		long alice = contact(GOOGLE, "Alice", "Archer", "555-0101", null);
		long work = contact(WORK, "Alice", "Archer", null, "alice@work.example");
		// With COM_NORVITOR_ANY as the account, the dump is expected to hold raw contacts of both
		// accounts.
		DeleterActivity activity = launch(AccountData.COM_NORVITOR_ANY);

		activity.onMenuItemSelected(0, new RoboMenuItem(MENU_SEND_CONTACTS));
		// The dump is built by queued work; idle runs it before the started intent is read.
		idle();
		String dump = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// Both raw contacts report CONTACT_ID=1, yet each is expected as its own RawRow entry.
		assertTrue(dump, dump.contains("RawRow{_ID=" + alice + ", CONTACT_ID=1,"));
		assertTrue(dump, dump.contains("RawRow{_ID=" + work + ", CONTACT_ID=1,"));
		assertTrue(dump, dump.contains("DATA1='555-0101'"));
		assertTrue(dump, dump.contains("DATA1='alice@work.example'"));
	}

	@Test
	public void debugReportLogsNearlyEmptyContacts() throws Exception {
		// A name and a single phone count as nearly empty, and the report goes to the DCFD log tag
		// rather than to the screen.
		contact(GOOGLE, "Alice", "Archer", "555-0101", null);
		DeleterActivity activity = launch(GOOGLE);
		activity.onMenuItemSelected(0, new RoboMenuItem(MENU_DEBUG));
		boolean logged = false;
		// Every item under the tag is scanned for the exact message, since other lines share the
		// tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DCFD"))
			logged |= "Nearly empty contact Alice Archer".equals(item.msg);
		assertTrue(logged);
	}

	@Test
	public void bogusNumbersPerfectDuplicatesAndRepeatedRowsAreDeleted() throws Exception {
		// Alice ends up with three numbers, and only +1 555-123-4567 is expected to survive the
		// corrupt-number pass.
		long alice = contact(GOOGLE, "Alice", "Archer", "555-1234", null);
		addPhone(alice, "+1 555-123-4567");
		addPhone(alice, "12345");
		// Bob and twin hold identical data in one account, so they are perfect duplicates of each
		// other.
		long bob = contact(GOOGLE, "Bob", "Baker", "555-010-2333", "bob@mail.example");
		long twin = contact(GOOGLE, "Bob", "Baker", "555-010-2333", "bob@mail.example");
		// the same data, but starred: not a perfect duplicate
		long starred = rawContact(GOOGLE, true);
		addRow(starred, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Bob", StructuredName.FAMILY_NAME, "Baker");
		addPhone(starred, "555-010-2333");
		addRow(starred, Email.CONTENT_ITEM_TYPE, Email.TYPE, "1", Email.ADDRESS, "bob@mail.example");
		// Carol holds the same phone twice and two organisation rows that differ only in case,
		// which leaves work for the data-row pass.
		long carol = contact(WORK, "Carol", "Cole", "555-010-3444", null);
		addPhone(carol, "555-010-3444");
		addRow(carol, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme", Organization.TITLE, "Engineer");
		addRow(carol, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "ACME", Organization.TITLE, "engineer");
		DeleterActivity activity = launch(GOOGLE);

		// Bob's single well-formed number must pass untouched.
		activity.removeCorruptPhoneNumbers();
		assertEquals(Arrays.asList("+1 555-123-4567"), phones(alice));
		assertEquals(Arrays.asList("555-010-2333"), phones(bob));

		// Of the identical pair, twin loses its rows and bob keeps his. The starred copy is kept
		// as well.
		activity.removePerfectDuplicates();
		assertEquals(Arrays.asList(), phones(twin));
		assertEquals(Arrays.asList("555-010-2333"), phones(bob));
		assertEquals(Arrays.asList("555-010-2333"), phones(starred));

		// The repeated phone on carol collapses to a single row.
		activity.removeDuplicateDataRows();
		assertEquals(Arrays.asList("555-010-3444"), phones(carol));
		// rows that differ only in letter case are duplicates too
		assertEquals(1, rows(carol, Organization.CONTENT_ITEM_TYPE).size());
	}

	private void addPhone(long rawId, String number) {
		addRow(rawId, Phone.CONTENT_ITEM_TYPE, Phone.TYPE, Integer.toString(Phone.TYPE_MOBILE), Phone.NUMBER, number);
	}

	private List<String> phones(long rawId) {
		return rows(rawId, Phone.CONTENT_ITEM_TYPE);
	}

	private List<String> rows(long rawId, String mimeType) {
		// Rows are ordered by Data._ID, so each list compares in a fixed order.
		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.DATA1},
				Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?", new String[] {Long.toString(rawId), mimeType}, Data._ID);
		List<String> values = new ArrayList<String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			values.add(c.getString(0));
		c.close();
		return values;
	}
}
