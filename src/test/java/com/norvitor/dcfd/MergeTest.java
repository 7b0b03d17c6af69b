/*
 * Covers duplicate analysis in AnalyzerActivity and merging its pools, manual merging of contacts
 * selected in DeleterActivity, the help and phone-matching prompt shown before analysis, and the
 * edit and delete context menus on raw contact rows. The analysis result lives in the activity's
 * mergePools list, which the tests read directly. Merges are confirmed through dialogs, and the
 * tests then query which raw contacts still own Data rows, because merged-away raw contacts are
 * expected to hold none.
 */
package com.norvitor.dcfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 to 16: finding duplicates, merging them, and the raw contact's context menu. */
public class MergeTest extends AppTest {

	@Test
	public void analysisPoolsSharedKeysAndMergesTheChosenPrimaries() throws Exception {
		// Bob and Robert share a nickname name key, and Bob's 555-0102 and Dave's (555) 010-2 both
		// reduce to 5550102, so those three form one pool. Carol and Caroline share an email that
		// differs only in case, across accounts. Zed shares nothing with anyone.
		long bob = contact(GOOGLE, "Bob", "Baker", "555-0102", null);
		long robert = contact(GOOGLE, "Robert", "Baker", null, "rb@mail.example");
		long dave = contact(GOOGLE, "Dave", "Dunn", "(555) 010-2", null);
		long carol = contact(WORK, "Carol", "Cole", null, "Carol@Mail.example");
		long caroline = contact(GOOGLE, "Caroline", "Cole", null, "carol@mail.example");
		long zed = contact(GOOGLE, "Zed", "Zulu", "555-9999", "zed@mail.example");
		AnalyzerActivity activity = start(AnalyzerActivity.class, new Intent(context, AnalyzerActivity.class)
				.putExtra(BaseActivity.ACCOUNT_NAME_EXTRA, AccountData.COM_NORVITOR_ANY)
				.putExtra(BaseActivity.ACCOUNT_TYPE_EXTRA, AccountData.COM_NORVITOR_ANY));

		// Two pools are expected in this order, each listing its members in creation order.
		assertEquals(2, activity.mergePools.size());
		assertEquals(Arrays.asList(bob, robert, dave), ids(activity.mergePools.get(0)));
		assertEquals(Arrays.asList(carol, caroline), ids(activity.mergePools.get(1)));

		// the analysis expands the pools; the reason shows highlighted in each member
		ExpandableListView list = activity.getExpandableListView();
		// The fourth list row is expected to be Dave's. Row 1 of its data table holds the phone,
		// highlighted from the first matching digit onward.
		assertEquals("555) 010-2", highlighted(row(list, 3), 1));

		// Select all, then continue, opens an account chooser. Picking the GOOGLE account is
		// expected to make each pool's primary a raw contact of that account.
		click(activity, R.id.SelectAll);
		click(dialog(), R.id.ContinueButton);
		Dialog chooser = dialog();
		Spinner accounts = chooser.findViewById(R.id.AccountSpinner);
		for (int i = 0; i < accounts.getCount(); i++)
			if (GOOGLE.equals(((AccountData) accounts.getItemAtPosition(i)).getType()))
				accounts.setSelection(i);
		click(chooser, R.id.SetAccountButton);
		// Caroline replaces Carol as primary because Carol sits in the other account.
		assertEquals(caroline, activity.mergePools.get(1).getPrimary().rawId);

		click(activity, R.id.MergeSelected);
		// After the merge the pools are cleared, and only the primaries and the unpooled Zed still
		// own Data rows.
		click(dialog(), R.id.MergeButton);
		assertTrue(activity.mergePools.isEmpty());
		assertEquals(Arrays.asList(bob, caroline, zed), rawIdsWithData());
		// Bob keeps only his own name, and gains Robert's email and Dave's phone.
		assertEquals(Arrays.asList("Bob Baker", "555-0102", "rb@mail.example", "(555) 010-2"), data(bob));
		// Carol's address equals Caroline's apart from case, so it is not added a second time.
		assertEquals(Arrays.asList("Caroline Cole", "carol@mail.example"), data(caroline));
	}

	@Test
	public void poolOfNamelessContactsTakesNoOtherContactsNameAndSortsFirst() throws Exception {
		// Two identical named raw contacts and two nameless ones sharing an email give two pools.
		contact(GOOGLE, "Alice", "Archer", null, null);
		contact(GOOGLE, "Alice", "Archer", null, null);
		long first = nameless("info@mail.example");
		long second = nameless("info@mail.example");
		AnalyzerActivity activity = start(AnalyzerActivity.class, new Intent(context, AnalyzerActivity.class)
				.putExtra(BaseActivity.ACCOUNT_NAME_EXTRA, AccountData.COM_NORVITOR_ANY)
				.putExtra(BaseActivity.ACCOUNT_TYPE_EXTRA, AccountData.COM_NORVITOR_ANY));

		// sorted as found and reversed, so each pool is compared with the other
		for (int i = 0; i < 2; i++) {
			// From either starting order, the nameless pool is expected to sort first and to have
			// a null display name rather than borrowing Alice's.
			Collections.sort(activity.mergePools);
			assertEquals(Arrays.asList(first, second), ids(activity.mergePools.get(0)));
			assertNull(activity.mergePools.get(0).getDisplayName());
			assertEquals("Alice Archer", activity.mergePools.get(1).getDisplayName());
			Collections.reverse(activity.mergePools);
		}
	}

	@Test
	public void manualMergeJoinsTheSelectedContactsAndRefreshesTheList() throws Exception {
		contact(GOOGLE, "Alice", "Archer", "555-0101", null);
		contact(GOOGLE, "Alicia", "Archer", null, "alicia@mail.example");
		contact(GOOGLE, "Bob", "Baker", null, null);
		DeleterActivity list = launch(GOOGLE);
		// Checking the first two rows selects Alice and Alicia for a manual merge.
		row(list.getExpandableListView(), 0).findViewById(android.R.id.checkbox).performClick();
		row(list.getExpandableListView(), 1).findViewById(android.R.id.checkbox).performClick();

		// Item 8 starts the manual merge. Its dialog is cancelled first, and the merge activity is
		// then expected to be started for a result once idle has run.
		list.onMenuItemSelected(0, new RoboMenuItem(8));
		dialog().cancel();
		idle();
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		// as Android hands it to the started activity
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Rebuilding the intent from a Parcel makes the selection extra go through serialization
		// before ManualMergeActivity reads it.
		ManualMergeActivity merge = start(ManualMergeActivity.class, Intent.CREATOR.createFromParcel(parcel));
		parcel.recycle();
		MergePool pool = merge.mergePools.get(0);
		assertEquals(2, pool.getContactsInPool().size());
		// For a pool built from a selection, its first contact is expected to be the primary.
		assertEquals(pool.getContactsInPool().get(0), pool.getPrimary());

		click(merge, R.id.MergeSelected);
		click(dialog(), R.id.MergeButton);
		// Cancelling the progress dialog after the merge is expected to finish the merge activity
		// with RESULT_OK.
		click(dialog(), R.id.ProgressCancelButton);
		assertTrue(merge.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(merge).getResultCode());

		// Handing that result back to the list reloads it, and the two merged contacts then show
		// as one entry.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(Arrays.asList("Alice Archer", "Bob Baker"), listed(list));
	}

	@Test
	public void analyzeMenuShowsHelpThenOffersToTurnPhoneMatchingOff() throws Exception {
		DeleterActivity list = launch(GOOGLE);
		// Item 9 starts analysis, and it first shows the find-duplicates help with the
		// don't-show-again box unchecked.
		list.onMenuItemSelected(0, new RoboMenuItem(9));
		assertEquals(BaseActivity.HELP_FIND_DUPLICATES, shadowOf((WebView) dialog().findViewById(R.id.helpView)).getLastLoadedUrl());
		CheckBox dontShowAgain = dialog().findViewById(R.id.DontShowAgainCheckBox);
		assertFalse(dontShowAgain.isChecked());
		// Two clicks leave the box unchecked, so the help must show again on the next request,
		// which the last assertion checks.
		dontShowAgain.performClick();
		dontShowAgain.performClick();
		dialog().cancel();
		idle();
		// Cancelling the help brings up the phone-matching prompt. Turning matching off writes
		// MATCH_ON_PHONE_NUMBER as false and starts AnalyzerActivity for the list's account type.
		click(dialog(), R.id.TurnOffPhoneMatchingButton);

		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsActivity.MATCH_ON_PHONE_NUMBER, true));
		Intent analyzer = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(AnalyzerActivity.class.getName(), analyzer.getComponent().getClassName());
		assertEquals(GOOGLE, analyzer.getStringExtra(BaseActivity.ACCOUNT_TYPE_EXTRA));

		list.onMenuItemSelected(0, new RoboMenuItem(9));
		assertFalse(((CheckBox) dialog().findViewById(R.id.DontShowAgainCheckBox)).isChecked());
	}

	@Test
	public void contextMenuDeletesTheRawContactFromThePool() throws Exception {
		long alice = contact(GOOGLE, "Alice", "Archer", null, null);
		contact(GOOGLE, "Alice", "Archer", null, null);
		contact(GOOGLE, "Alice", "Archer", null, null);
		// The selection holds only id 1. The pool built from it is expected to hold all three raw
		// contacts, and two after the delete.
		ConcurrentHashSet<Long> selected = new ConcurrentHashSet<Long>();
		selected.add(1L);
		ManualMergeActivity merge = start(ManualMergeActivity.class, new Intent(context, ManualMergeActivity.class)
				.putExtra(BaseActivity.ACCOUNT_NAME_EXTRA, GOOGLE + "@mail.example")
				.putExtra(BaseActivity.ACCOUNT_TYPE_EXTRA, GOOGLE)
				.putExtra(ManualMergeActivity.SELECTED_CONTACTS_EXTRA, selected));

		ContextMenuBuilder menu = new ContextMenuBuilder(merge);
		// Row 1 is expected to be alice's raw contact. Its menu offers only delete, which removes
		// her data rows, shrinks the pool and sets RESULT_OK.
		row(merge.getExpandableListView(), 1).createContextMenu(menu);
		assertEquals(1, menu.size());
		assertEquals(merge.getString(R.string.delete_contact), menu.getItem(0).getTitle().toString());
		menu.performItemAction(menu.getItem(0), 0);
		idle();

		assertEquals(2, merge.mergePools.get(0).getContactsInPool().size());
		assertFalse(rawIdsWithData().contains(alice));
		assertEquals(Activity.RESULT_OK, shadowOf(merge).getResultCode());
	}

	@Test
	public void contextMenuEditOpensTheContactsEditorOrSaysNoneIsThere() {
		DeleterActivity activity = launch(GOOGLE);
		View view = new View(activity);
		// These arguments are expected to give a single edit item for raw contact 7.
		EditDeleteContextMenu.addContextMenu(view, 7, true, false, null);
		ContextMenuBuilder menu = new ContextMenuBuilder(context);
		view.createContextMenu(menu);
		assertEquals(1, menu.size());

		menu.performItemAction(menu.getItem(0), 0);
		// With no app able to take the edit intent, a toast says that the action is not available.
		assertEquals(context.getString(R.string.content_menu_not_available), ShadowToast.getTextOfLatestToast());

		Intent edit = new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.android.contacts/raw_contacts/7"));
		// Registering a match for the raw_contacts/7 edit URI makes the same menu item start that
		// intent.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(edit, new ResolveInfo());
		menu.performItemAction(menu.getItem(0), 0);
		assertEquals(edit.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	/** A raw contact with an email address and no name row. */
	private long nameless(String email) {
		long rawId = rawContact(GOOGLE, false);
		addRow(rawId, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email);
		return rawId;
	}

	private static List<Long> ids(MergePool pool) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (MergedContact mc : pool.getContactsInPool())
			ids.add(mc.rawId);
		return ids;
	}

	/** The text of a raw contact row's data cell, where it is highlighted. */
	private static String highlighted(View rawContactRow, int tableRow) {
		TextView value = (TextView) ((TableRow) ((TableLayout) rawContactRow.findViewById(R.id.ContactData))
				.getChildAt(tableRow)).getChildAt(1);
		Spanned text = (Spanned) value.getText();
		// Only the first span counts. A cell holding plain text fails the Spanned cast above.
		Object span = text.getSpans(0, text.length(), Object.class)[0];
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	/**
	 * Distinct raw contact ids that own any Data row, in ascending order, which tells surviving
	 * raw contacts from merged-away ones.
	 */
	private List<Long> rawIdsWithData() {
		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID},
				null, null, Data.RAW_CONTACT_ID);
		ArrayList<Long> ids = new ArrayList<Long>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			if (!ids.contains(c.getLong(0)))
				ids.add(c.getLong(0));
		c.close();
		return ids;
	}
}
