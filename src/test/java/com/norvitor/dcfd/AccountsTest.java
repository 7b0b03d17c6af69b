/*
 * Tests the account chooser and the move and copy actions against a contacts provider seeded by
 * each test. The first test builds accounts from AccountManager entries and raw contacts, then
 * drives the account spinner and checks which contacts the list shows. The second test copies and
 * moves raw contacts from one account to another through the menu and the move dialog. It checks
 * each new raw contact's id, data rows and account, and whether the too-many-deletes warning is
 * shown.
 */
package com.norvitor.dcfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Paid jobs 12 and 13, begun behind the edition check: the account chooser, move and copy. */
public class AccountsTest extends AppTest {
	/**
	 * Item ids handed to onMenuItemSelected; only the id of the RoboMenuItem is set.
	 */
	private static final int MENU_MOVE = 6;
	private static final int MENU_COPY = 7;

	@Test
	public void accountsComeFromTheAccountManagerAndRawContactsAndFilterTheList() throws Exception {
		contact(GOOGLE, "Alice", "Archer", null, null);
		// Raw contacts of an account type that is only used by raw contacts, so the chooser must
		// find it through them.
		ContentValues rawOnly = new ContentValues();
		rawOnly.put(RawContacts.ACCOUNT_TYPE, "org.example.sim");
		rawOnly.put(RawContacts.ACCOUNT_NAME, "card");
		for (String name : new String[] {"Sim One", "Sim Two"}) {
			ContentValues row = new ContentValues();
			// The inserted row's URI ends in the new raw contact id, which links the name row to
			// it.
			row.put(Data.RAW_CONTACT_ID, context.getContentResolver().insert(RawContacts.CONTENT_URI, rawOnly).getLastPathSegment());
			row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			row.put(StructuredName.DISPLAY_NAME, name);
			context.getContentResolver().insert(Data.CONTENT_URI, row);
		}
		DeleterActivity activity = launch(GOOGLE);

		List<String> accounts = new ArrayList<String>();
		for (AccountData account : AccountDataFactory.getInstance().getAccounts())
			accounts.add(account.getType());
		// The any-account comes first, then the test expects the raw-contact-only type before the
		// Google one.
		assertEquals(Arrays.asList(AccountData.COM_NORVITOR_ANY, "org.example.sim", GOOGLE), accounts);

		Spinner spinner = new Spinner(activity);
		spinner.setAdapter(activity.accountAdapter);
		// Positions follow the order asserted above: 1 is the sim account and 2 is Google.
		activity.onItemSelected(spinner, null, 1, 1);
		assertEquals(Arrays.asList("Sim One", "Sim Two"), listed(activity));
		activity.onItemSelected(spinner, null, 2, 2);
		assertEquals(Arrays.asList("Alice Archer"), listed(activity));
	}

	@Test
	public void copyClonesEveryDataRowAndMoveDeletesTheSource() throws Exception {
		// Six raw contacts are made here, so the test expects the copy to get id alice + 6 and the
		// moved Bob to get alice + 7.
		long alice = contact(GOOGLE, "Alice", "Archer", "555-0101", "alice@mail.example");
		long bob = contact(GOOGLE, "Bob", "Baker", "555-0102", null);
		for (String name : new String[] {"Carol", "Dave", "Eve"})
			contact(GOOGLE, name, "Smith", null, null);
		contact(WORK, "Zed", "Zulu", null, null);
		DeleterActivity activity = launch(GOOGLE);

		check(activity, 0);
		activity.onMenuItemSelected(0, new RoboMenuItem(MENU_COPY));
		assertEquals(View.GONE, dialog().findViewById(R.id.TooManyDeletesWarning).getVisibility());
		// The target spinner is expected to open on the work account rather than the list's own
		// account.
		assertEquals(WORK, ((AccountData) ((Spinner) dialog().findViewById(R.id.AccountSpinner)).getSelectedItem()).getType());
		click(dialog(), R.id.MoveButton);
		assertEquals(Arrays.asList(alice, alice + 6), rawIds("Alice Archer"));
		// Comparing data1 values row by row checks that every data row was cloned, in order.
		assertEquals(data(alice), data(alice + 6));
		assertEquals(WORK, account(alice + 6));

		check(activity, 1);
		activity.onMenuItemSelected(0, new RoboMenuItem(MENU_MOVE));
		click(dialog(), R.id.MoveButton);
		assertEquals("Move", ContactListTest.text(dialog().getWindow().getDecorView(), R.id.DialogTitle));
		assertEquals(Arrays.asList(alice + 7), rawIds("Bob Baker"));
		assertEquals(Arrays.asList("Bob Baker", "555-0102"), data(alice + 7));
		// Move leaves no data rows on the source raw contact.
		assertTrue(data(bob).isEmpty());

		check(activity, 0);
		check(activity, 1);
		activity.onMenuItemSelected(0, new RoboMenuItem(MENU_MOVE));
		// With two contacts checked, a move brings up the too-many-deletes warning, which was
		// hidden for the single copy above.
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.TooManyDeletesWarning).getVisibility());
	}

	private static void check(DeleterActivity activity, int position) {
		row(activity.getExpandableListView(), position).findViewById(android.R.id.checkbox).performClick();
	}

	private List<Long> rawIds(String displayName) {
		// Name rows sorted by raw contact id, so a contact and its copy come back in creation
		// order.
		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID},
				Data.DISPLAY_NAME + "=? and " + Data.MIMETYPE + "='vnd.android.cursor.item/name'",
				new String[] {displayName}, Data.RAW_CONTACT_ID);
		List<Long> ids = new ArrayList<Long>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		return ids;
	}

	private String account(long rawId) {
		// Reads the first row without checking for one, so the raw contact must exist.
		Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts.ACCOUNT_TYPE},
				RawContacts._ID + "=?", new String[] {Long.toString(rawId)}, null);
		c.moveToFirst();
		String type = c.getString(0);
		c.close();
		return type;
	}
}
