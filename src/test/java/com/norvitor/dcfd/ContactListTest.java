/*
 * Tests the main contact list: seeding and first start, expanding a contact into its raw contacts,
 * search, selection counts and deleting. Contacts are seeded with the AppTest helpers or from a
 * text file through AppStart. The tests then drive the activity with clicks and check the
 * adapter's cursor, the view text and the dialogs. The private helpers read a view's text, flatten
 * a raw contact row's data table into label and value cells, and list raw contact ids.
 */
package com.norvitor.dcfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.RawContacts;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppStart;

/** Jobs 1 to 5: the main list, expanding, searching, selecting and deleting. */
public class ContactListTest extends AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startListsContactsByNameWithTheirCount() throws Exception {
		File contacts = folder.newFile("contacts.txt");
		// A header line starting with # is followed by one contact per line: type, account name,
		// given, family, phone, email; an empty field has no value.
		Files.write(contacts.toPath(), Arrays.asList("# type, name, given, family, phone, email",
				"com.google, a@mail.example, bob, Baker, 555-0102,",
				"com.google, a@mail.example, Carol, Cole, , carol@mail.example",
				"com.example.work, w@mail.example, Alice, Archer, 555-0101,",
				"com.google, a@mail.example, Alice, Archer, , alice@mail.example"));
		AppStart.seed(contacts);
		DeleterActivity activity = AppStart.launch();

		// Alice, in two accounts, is listed once, and the lower-case "bob" falls between "Alice"
		// and "Carol", so the order ignores case.
		assertEquals(Arrays.asList("Alice Archer", "bob Baker", "Carol Cole"), listed(activity));
		String screen = AppStart.screen(activity);
		assertTrue(screen, screen.contains("0 selected of 3\n"));
		assertTrue(screen, screen.contains("Alice Archer\n[ ]\nbob Baker\n[ ]\nCarol Cole\n"));
	}

	@Test
	public void firstStartShowsTheFacebookNoticeAndAboutOnce() throws Exception {
		AppStart.launch();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The first start shows exactly two dialogs: the notice first, then the about dialog.
		assertEquals(2, shown.size());
		AlertDialog notice = (AlertDialog) shown.get(0);
		assertEquals(context.getString(R.string.facebook_warning),
				shadowOf(notice).getMessage().toString());
		Dialog about = shown.get(1);
		assertTrue(((TextView) about.findViewById(R.id.MessageArea)).getText().toString().startsWith("Version 1.0\n"));
		assertEquals(BaseActivity.EULA_URL, shadowOf((WebView) about.findViewById(R.id.Eula)).getLastLoadedUrl());

		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AppStart.launch();
		// getShownDialogs keeps counting across launches, so a count still at 2 means the second
		// start opened no dialog.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void expandedContactShowsEachRawContactAndDimsOtherAccounts() throws Exception {
		// An empty account type, with a null account name in the intent below, makes the phone
		// account the list's own account.
		long phone = contact("", "Alice", "Archer", "555-0101", null);
		contact(GOOGLE, "Alice", "Archer", null, "alice@mail.example");
		// an IM row whose type is text, not a number
		addRow(phone, Im.CONTENT_ITEM_TYPE, Im.DATA, "alice.chat", Im.TYPE, "chat");
		Intent phoneAccount = new Intent(context, DeleterActivity.class)
				.putExtra(BaseActivity.ACCOUNT_NAME_EXTRA, (String) null);
		DeleterActivity activity = start(DeleterActivity.class, phoneAccount);
		ExpandableListView list = activity.getExpandableListView();

		// Clicking the group row expands it, and its raw contacts follow as rows 1 and 2.
		row(list, 0).performClick();
		View own = row(list, 1), other = row(list, 2);
		assertEquals("Phone (Phone contacts)", text(own, R.id.AccountNameAndType));
		assertEquals(Arrays.asList("Name", "Alice Archer", "Phone Mobile", "555-0101", "IM", "alice.chat"), cells(own));
		assertEquals(Color.WHITE, ((TextView) own.findViewById(R.id.AccountNameAndType)).getCurrentTextColor());

		assertEquals("com.google@mail.example (unknown account type)", text(other, R.id.AccountNameAndType));
		assertEquals(Arrays.asList("Name", "Alice Archer", "Email Home", "alice@mail.example"), cells(other));
		// A raw contact from another account is dimmed: its label's alpha is 136 out of 255, while
		// the own account's label stays opaque white.
		assertEquals(136, Color.alpha(((TextView) other.findViewById(R.id.AccountNameAndType)).getCurrentTextColor()));
		assertEquals(activity.getResources().getDrawable(R.drawable.ic_contact_picture_2).getIntrinsicWidth(),
				((ImageView) other.findViewById(R.id.AccountIcon)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void searchFiltersOnAnyValueLiterallyAndHighlights() throws Exception {
		contact(GOOGLE, "Alice", "Archer", "555-0101", null);
		contact(GOOGLE, "Bob", "Baker", null, "bob_b@mail.example");
		contact(GOOGLE, "Carol", "Cole", null, "bobxb@mail.example");
		DeleterActivity activity = launch(GOOGLE);

		search(activity, "arch", R.id.SearchButton);
		assertEquals(Arrays.asList("Alice Archer"), listed(activity));
		assertEquals("Filter: arch", text(activity.getWindow().getDecorView(), R.id.CurrentSearch));
		// The display name row's text carries the highlight as a span.
		Spanned name = (Spanned) ((TextView) row(activity.getExpandableListView(), 0).findViewById(android.R.id.text1)).getText();
		ForegroundColorSpan span = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
		assertEquals(Color.YELLOW, span.getForegroundColor());
		// The match ignores case: "arch" highlights "Arch" in "Alice Archer", characters 6 to 10,
		// after the six characters of "Alice ".
		assertEquals(6, name.getSpanStart(span));
		assertEquals(10, name.getSpanEnd(span));

		search(activity, "bob_b", R.id.SearchButton);
		assertEquals(Arrays.asList("Bob Baker"), listed(activity));

		click(activity, R.id.ClearSearchButton);
		assertEquals(3, listed(activity).size());
		// Clearing the search lists all three contacts and hides the search area.
		assertEquals(View.GONE, activity.findViewById(R.id.SearchArea).getVisibility());

		search(activity, "carol", R.id.SearchButton);
		// The show-all button drops the filter whatever text was typed.
		search(activity, "ignored", R.id.ShowAllButton);
		assertEquals(3, listed(activity).size());
	}

	@Test
	public void selectAllClearAllAndOneCheckboxKeepTheCountLine() throws Exception {
		contact(GOOGLE, "Alice", "Archer", null, null);
		contact(GOOGLE, "Bob", "Baker", null, null);
		DeleterActivity activity = launch(GOOGLE);
		TextView count = activity.findViewById(R.id.CountTextView);

		click(activity, R.id.SelectAll);
		assertEquals("2 selected of 2", count.getText().toString());
		assertTrue(activity.findViewById(R.id.DeleteSelected).isEnabled());
		click(activity, R.id.ClearAll);
		assertEquals("0 selected of 2", count.getText().toString());
		assertFalse(activity.findViewById(R.id.DeleteSelected).isEnabled());

		// Row 1 is the second contact, since nothing is expanded.
		row(activity.getExpandableListView(), 1).findViewById(android.R.id.checkbox).performClick();
		assertEquals("1 selected of 2", count.getText().toString());
		assertTrue(activity.findViewById(R.id.ClearAll).isEnabled());
	}

	@Test
	public void deleteRemovesTheSelectedContactsInTheChosenAccountOnly() throws Exception {
		contact(GOOGLE, "Alice", "Archer", null, null);
		long kept = contact(WORK, "Alice", "Archer", null, null);
		for (String name : new String[] {"Bob", "Carol", "Dave", "Eve"})
			contact(GOOGLE, name, "Smith", null, null);
		// a synced account, whose type label falls back to its type
		shadowOf(AccountManager.get(context)).addAuthenticator(new AuthenticatorDescription(GOOGLE, "com.google.sync", 1, 0, 0, 0));
		DeleterActivity activity = launch(GOOGLE);

		row(activity.getExpandableListView(), 0).findViewById(android.R.id.checkbox).performClick();
		click(activity, R.id.DeleteSelected);
		Dialog confirm = dialog();
		assertEquals(View.GONE, confirm.findViewById(R.id.TooManyDeletesWarning).getVisibility());
		// The message names the account by its name, followed by the label in brackets.
		assertEquals("Delete 1 selected contacts from com.google@mail.example (com.google)?",
				text(confirm.getWindow().getDecorView(), R.id.ConfirmMessage));
		click(confirm, R.id.DeleteButton);
		assertEquals(Arrays.asList("Bob Smith", "Carol Smith", "Dave Smith", "Eve Smith"), listed(activity));
		assertEquals("0 selected of 4", text(activity.getWindow().getDecorView(), R.id.CountTextView));
		// Six raw contacts were seeded and only the Google one of Alice went, so five are left,
		// the work one among them.
		List<Long> left = rawIds(null);
		assertEquals(5, left.size());
		assertTrue(left.contains(kept));

		click(activity, R.id.SelectAll);
		// After select all, this click toggles the first row's box back off; the warning is
		// expected to show for what remains selected.
		row(activity.getExpandableListView(), 0).findViewById(android.R.id.checkbox).performClick();
		click(activity, R.id.DeleteSelected);
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.TooManyDeletesWarning).getVisibility());

		// An intent with no account extras starts the list on all accounts, and the confirm
		// message says so.
		DeleterActivity everyAccount = start(DeleterActivity.class, new Intent(context, DeleterActivity.class));
		row(everyAccount.getExpandableListView(), 0).findViewById(android.R.id.checkbox).performClick();
		click(everyAccount, R.id.DeleteSelected);
		assertEquals("Delete 1 selected contacts from all accounts?",
				text(dialog().getWindow().getDecorView(), R.id.ConfirmMessage));
	}

	private void search(DeleterActivity activity, String text, int button) {
		// Opens the search dialog from the activity, types the text, then clicks the given button
		// inside the dialog.
		click(activity, R.id.SearchButton);
		Dialog search = dialog();
		((EditText) search.findViewById(R.id.SearchText)).setText(text);
		click(search, button);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static List<String> cells(View rawContactRow) {
		// Each table row holds a label cell then a value cell, so the result alternates label and
		// value, e.g. "Name", "Alice Archer".
		TableLayout table = rawContactRow.findViewById(R.id.ContactData);
		ArrayList<String> cells = new ArrayList<String>();
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow tableRow = (TableRow) table.getChildAt(i);
			for (int j = 0; j < tableRow.getChildCount(); j++)
				cells.add(((TextView) tableRow.getChildAt(j)).getText().toString());
		}
		return cells;
	}

	/** The raw contacts of the contact, or all of them for null. */
	List<Long> rawIds(Long contactId) {
		// Sorted by _id, so ids come back in creation order; a null contact id drops the selection
		// and lists all raw contacts.
		Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
				contactId == null ? null : "contact_id=?", contactId == null ? null : new String[] {contactId.toString()}, "_id");
		ArrayList<Long> ids = new ArrayList<Long>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		return ids;
	}
}
