/*
 * Shared base for the app's Robolectric tests. Before each test it runs AsyncTask bodies on the
 * calling thread and registers a fresh ContactsProvider under the contacts authority, and after
 * each test it shuts that provider down. Helpers seed contacts and rows, start activities, flush
 * the main looper, lay out list rows, reach the latest dialog and click views. Every helper that
 * clicks or starts something idles the looper afterwards, so assertions see posted results.
 */
package com.norvitor.dcfd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.AppStart;
import stubs.ContactsProvider;

/**
 * Each test starts with an empty contacts provider stand-in and runs AsyncTasks in line, their
 * results delivered when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String GOOGLE = "com.google";
	protected static final String WORK = "com.example.work";
	protected Context context;
	private ContactsProvider provider;

	@Before
	public void setUpProvider() {
		// doInBackground runs at once on the caller's thread, but onPostExecute is still posted,
		// so results show only after idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		context = RuntimeEnvironment.getApplication();
		// Routes every ContactsContract URI the app's resolver queries to this provider instance.
		provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@After
	public void closeProvider() {
		provider.shutdown();
	}

	protected static long contact(String accountType, String given, String family, String phone, String email)
			throws Exception {
		return AppStart.addContact(accountType, accountType + "@mail.example", given, family,
				phone == null ? "" : phone, email == null ? "" : email);
	}

	/** A raw contact with no data rows, in the account that contact() uses. */
	protected long rawContact(String accountType, boolean starred) {
		ContentValues raw = new ContentValues();
		raw.put(RawContacts.ACCOUNT_TYPE, accountType);
		raw.put(RawContacts.ACCOUNT_NAME, accountType + "@mail.example");
		// STARRED is stored as 1 or 0.
		raw.put(RawContacts.STARRED, starred ? 1 : 0);
		return ContentUris.parseId(context.getContentResolver().insert(RawContacts.CONTENT_URI, raw));
	}

	/** Adds a data row of the given columns and values to a raw contact. */
	protected void addRow(long rawId, String mimeType, String... columnsAndValues) {
		ContentValues row = new ContentValues();
		row.put(Data.RAW_CONTACT_ID, rawId);
		row.put(Data.MIMETYPE, mimeType);
		// Arguments come in column, value pairs; with an odd count the last read of i + 1 runs
		// past the array and throws.
		for (int i = 0; i < columnsAndValues.length; i += 2)
			row.put(columnsAndValues[i], columnsAndValues[i + 1]);
		context.getContentResolver().insert(Data.CONTENT_URI, row);
	}

	protected static void idle() {
		// Runs every message queued on the main looper, including posted AsyncTask results and UI
		// updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main list of an account, as DeleterActivity is started for it. */
	protected static DeleterActivity launch(String accountType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeleterActivity.class);
		// Without these extras the activity starts on no particular account, which some tests use
		// on purpose.
		intent.putExtra(BaseActivity.ACCOUNT_NAME_EXTRA, accountType + "@mail.example");
		intent.putExtra(BaseActivity.ACCOUNT_TYPE_EXTRA, accountType);
		return start(DeleterActivity.class, intent);
	}

	protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// setup() takes the activity through create, start, resume and visible before it is
		// returned.
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		idle();
		return activity;
	}

	protected static List<String> listed(DeleterActivity activity) {
		ArrayList<String> names = new ArrayList<String>();
		// The cursor belongs to the adapter, so it is read here but not closed.
		Cursor c = ((DeleteContactsAdapter) activity.getExpandableListAdapter()).getCursor();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			names.add(DbUtils.getString(c, ContactsContract.Contacts.DISPLAY_NAME));
		return names;
	}

	/** The data1 values of a raw contact's data rows, in the order they were added. */
	protected List<String> data(long rawId) {
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] {ContactsContract.Data.DATA1}, ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] {Long.toString(rawId)}, ContactsContract.Data._ID);
		ArrayList<String> values = new ArrayList<String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			values.add(c.getString(0));
		c.close();
		return values;
	}

	/** The view rows the list shows, after a layout pass. */
	protected static View row(ExpandableListView list, int position) {
		// Lets pending list changes land before the layout pass.
		idle();
		// An exact 480 by 4000 pixel size is tall enough for the rows these tests create to be
		// laid out at once.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// Turns a flat list position into a child index; a row scrolled off or not laid out gives
		// null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	protected static Dialog dialog() {
		// The most recently created dialog, whichever screen opened it.
		return ShadowDialog.getLatestDialog();
	}

	protected static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** A mail app, for the intents that hand text to one. */
	protected void installMailApp() {
		// Registers an activity that accepts ACTION_SEND of message/rfc822, so
		// queryIntentActivities finds a mail app and the send is started.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		try {
			filter.addDataType("message/rfc822");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// The type string is fixed, so the checked exception is turned into an assertion
			// failure.
			throw new AssertionError(e);
		}
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, filter);
	}
}
