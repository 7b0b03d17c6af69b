/*
 * Runs the main contact screen: an expandable list of contacts as groups with their raw contacts
 * as children, with checkboxes, search text and account filtering, and buttons and menu entries
 * that act on the checked contacts. The set of checked contact ids, checkedState, is one object
 * shared with the list adapter, the copy/move and delete tasks and the merge screens, and it
 * survives configuration changes through getOtherData. updateAdapterData clears that set, closes
 * and replaces activityCursor, and hands the new cursor to the adapter. A DataSetObserver on the
 * adapter calls enableButtons and updateCount when list data changes. Several public methods walk
 * all raw contacts or data rows, log findings and send ContentProviderOperation batches to the
 * contacts provider.
 */
package com.norvitor.dcfd;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the click listener for the five list buttons and as the preference listener for the
 * show-count setting.
 */
public class DeleterActivity extends BaseActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Preference key, default true; opening the options menu in a paid build sets it to false,
	 * which hides the menu reminder text for good.
	 */
	public static final String PREF_SHOW_MENU_HINT = "com.norvitor.dcfd.SHOW_MENU_HINT";
	/**
	 * Preference key, default true; when false, startAnalyzeActivity skips the phone-matching
	 * warning. The dialog's checkbox writes the inverse of its checked state here.
	 */
	public static final String PREF_SHOW_PHONE_WARNING = "com.norvitor.dcfd.SHOW_PHONE_WARNING";

	/**
	 * Search text starting with this keyword, followed by spaces and a count, starts
	 * CreateTestContactsTask for the current account instead of filtering on the typed text.
	 */
	private static final String CREATE_KEYWORD = "$create";
	/**
	 * Search text exactly equal to this makes doSearch throw a RuntimeException.
	 */
	private static final String CRASH_KEYWORD = "$crashme$";

	/**
	 * Menu item ids, handled in onMenuItemSelected only after super.onMenuItemSelected returns
	 * false.
	 */
	private static final int MENU_MOVE = 6;
	private static final int MENU_COPY = 7;
	private static final int MENU_MERGE = 8;
	private static final int MENU_ANALYZE = 9;
	private static final int MENU_SEND_CONTACTS = 10;
	private static final int MENU_DEBUG = 11;

	/**
	 * Used for both ManualMergeActivity and AnalyzerActivity; onActivityResult does not inspect it
	 * and reacts only to RESULT_OK.
	 */
	private static final int MERGE_REQUEST_CODE = 1;

	/**
	 * Preference keys handed to HelpDialog; while true, the default, a help dialog appears first
	 * and the merge or analyze screen starts when it is dismissed.
	 */
	private static final String HELP_SHOW_MERGE = "showMergeHelpOnMenu";
	private static final String HELP_SHOW_ANALYZE = "showAnalyzeHelpOnMenu";

	/**
	 * Bundle key for the list of expanded group positions written by onSaveInstanceState.
	 */
	private static final String STATE_LIST_EXPANDED = "STATE_LIST_EXPANDED";

	// keeps track of checked items across orientation changes
	private ConcurrentHashSet<Long> checkedState = new ConcurrentHashSet<Long>();

	// current cursor
	private Cursor activityCursor = null;

	/**
	 * Registered on the adapter in onCreate and unregistered in onDestroy.
	 */
	private MyObserver myDataSetObserver = new MyObserver();

	/**
	 * requestFeature must come before setContentView, as the platform requires. The checked set is
	 * restored before the adapter is built because the adapter receives this same set object;
	 * replacing checkedState afterwards would leave the adapter holding the old set.
	 */
	public void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_list);
		super.onCreate(savedInstanceState);

		// set up the query
		activityCursor = getCursor(currentSearchText, currentAccount);
		// The activity manages this cursor until updateAdapterData or onDestroy closes it and
		// stops managing it.
		startManagingCursor(activityCursor);

		// restore state after orientation change or whatever
		RetainedData rd = (RetainedData)getLastNonConfigurationInstance();
		// Index 0 matches the position of checkedState in the array built by getOtherData, so the
		// checked ids carry over to the new activity instance.
		if ( rd != null && rd.otherData != null ) {
			checkedState = (ConcurrentHashSet<Long>)rd.otherData[0];
		}

		// create & set the ListAdapter
		MyDeleteContactsAdapter sca = new MyDeleteContactsAdapter(
				this,
				activityCursor,
				R.layout.contact_list_item,
				new String[] {ContactsContract.Data.DISPLAY_NAME},
				new int[] {android.R.id.text1},
				R.layout.raw_contact_item,
				new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE },
				new int[] {R.id.AccountNameAndType},
				checkedState);

		setListAdapter(sca);
		sca.registerDataSetObserver(myDataSetObserver);

		// get my buttons
		((Button)findViewById(R.id.SelectAll)).setOnClickListener(this);
		((Button)findViewById(R.id.ClearAll)).setOnClickListener(this);
		((Button)findViewById(R.id.DeleteSelected)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.SearchButton)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.ClearSearchButton)).setOnClickListener(this);

		// show the current count if appropriate
		((TextView)findViewById(R.id.CountTextView)).setVisibility(prefs.getBoolean(SettingsActivity.SHOW_COUNT, true) ? View.VISIBLE : View.GONE);
		// Paired with the unregistration in onDestroy; onSharedPreferenceChanged reacts only to
		// the show-count key.
		prefs.registerOnSharedPreferenceChangeListener(this);
		updateCount();

		// Paid builds hide the upgrade button and show the account spinner positioned on
		// currentAccount; other builds wire the upgrade button to open a store page.
		if ( isPaid() ) {
			if ( prefs.getBoolean(PREF_SHOW_MENU_HINT, true) )
				((TextView)findViewById(R.id.MenuReminder)).setVisibility(View.VISIBLE);

			((Button)findViewById(R.id.UpgradeButton)).setVisibility(View.GONE);

			// show the account selector
			accountSpinner = (Spinner)findViewById(R.id.AccountSpinner);
			if ( accountSpinner != null ) {
				accountSpinner.setVisibility(View.VISIBLE);
				accountSpinner.setAdapter(accountAdapter);
				int pos = accountAdapter.getPosition(currentAccount);
				Log.d("DCFD", "account spinner pos = " + pos);
				accountSpinner.setOnItemSelectedListener(this);
				accountSpinner.setSelection(pos);
			}
		}
		else {
			// add the upgrade link
			((Button)findViewById(R.id.UpgradeButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The store URL is built by substituting the button's tag into
					// Version.MARKET_URL. Any failure, including no activity able to handle the
					// link, is logged and shown as a toast instead of ending the activity.
					try {
						// Launch Market
						String marketUrl = MessageFormat.format(Version.MARKET_URL,
								(String)v.getTag());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW,
								Uri.parse(marketUrl));
						startActivity(goToMarket);
					}
					catch(Throwable t) {
						Toast.makeText(DeleterActivity.this, R.string.market_not_started, Toast.LENGTH_LONG).show();
						Log.e("DCFD", "Problem linking to market", t);
					}
				}
			});
		}

		// Sets the first enabled states from the restored checked set and the cursor's size, and
		// refreshes the count text.
		enableButtons();
	}

	/**
	 * Shows or hides the count line as soon as the show-count setting changes; other keys are
	 * ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ( SettingsActivity.SHOW_COUNT.equals(key) )
			((TextView)findViewById(R.id.CountTextView)).setVisibility(sharedPreferences.getBoolean(key, true) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Retained across configuration changes; onCreate reads element 0 back as the checked set.
	 */
	public Object[] getOtherData() {
		return new Object[] {checkedState};
	}

	/**
	 * Records the positions of expanded groups. For example, groups 0 and 3 open gives [0, 3], and
	 * onRestoreInstanceState expands those positions again. Positions refer to the list order at
	 * save time.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		ArrayList<Integer> expanded = new ArrayList<Integer>();
		ExpandableListView elv = this.getExpandableListView();
		ExpandableListAdapter ela = elv.getExpandableListAdapter();
		for (int i=0; i< ela.getGroupCount(); i++) {
			if (elv.isGroupExpanded(i))
				expanded.add(i);
		}
		outState.putIntegerArrayList(STATE_LIST_EXPANDED, expanded);
	}

	/**
	 * Runs after the base restore. When the bundle has no saved entry, all groups stay collapsed.
	 */
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		ArrayList<Integer> expanded = state.getIntegerArrayList(STATE_LIST_EXPANDED);
		if (expanded != null) {
			for (Integer i : expanded)
				getExpandableListView().expandGroup(i);
		}    
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Undoes the listener and observer registrations from onCreate, then closes the current cursor
	 * and stops managing it.
	 */
	protected void onDestroy() {
		super.onDestroy();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		getExpandableListAdapter().unregisterDataSetObserver(myDataSetObserver);
		
		// clean up cursor
		if ( activityCursor != null ) {
			activityCursor.close();
			stopManagingCursor(activityCursor);
		}
	}

	protected void onStart() {
		super.onStart();
	}

	public String getHelpUrl() {
		return HELP_MAIN;
	}

	/**
	 * Only paid builds get the move, copy, merge and analyze items. The base class then adds its
	 * own items, and returning true lets the menu show.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if ( isPaid() ) {
			menu.add(0, MENU_MOVE, 0, R.string.move).setIcon(R.drawable.ic_menu_move);
			menu.add(0, MENU_COPY, 1, R.string.copy).setIcon(R.drawable.ic_menu_copy);
			menu.add(0, MENU_MERGE, 2, R.string.manual_merge).setIcon(R.drawable.ic_menu_clean);
			menu.add(0, MENU_ANALYZE, 3, R.string.analyze).setIcon(R.drawable.ic_menu_find_dups);
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * The base class gets the first chance at each item, and this activity's ids are handled only
	 * when it declines. Merge and analyze may first show a help dialog whose dismissal starts the
	 * screen.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		if ( !super.onMenuItemSelected(featureId, item) ) {
			BaseActivity.HelpDialog helpDialog;

			switch ( item.getItemId() ) {
			case MENU_MOVE:
				(new CopyMoveDialog(this, CopyMoveDialog.MOVE)).show();
				break;
			case MENU_COPY:
				(new CopyMoveDialog(this, CopyMoveDialog.COPY)).show();
				break;
			case MENU_MERGE:
				if ( prefs.getBoolean(HELP_SHOW_MERGE, true) ) {
					helpDialog = new BaseActivity.HelpDialog(this, HELP_MERGE_DETAILS, HELP_SHOW_MERGE);
					// Dismissal from any button, or from cancel, runs this listener, so the merge
					// screen opens however the help dialog closes.
					helpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							startMergeActivity(ManualMergeActivity.class);
						}
					});
					helpDialog.show();
				}
				else
					startMergeActivity(ManualMergeActivity.class);
				break;
			case MENU_ANALYZE:
				if ( prefs.getBoolean(HELP_SHOW_ANALYZE, true)) {
					helpDialog = new BaseActivity.HelpDialog(this, HELP_FIND_DUPLICATES, HELP_SHOW_ANALYZE);
					helpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							startAnalyzeActivity();
						}
					});
					helpDialog.show();
				}
				else
					startAnalyzeActivity();
				break;
			case MENU_SEND_CONTACTS:
				// The send task gets a fresh cursor for the current filter and account, not
				// activityCursor.
				startAsyncTask(new SendContactsTask(this, getCursor(currentSearchText, currentAccount)), null, null, null);
				break;
			case MENU_DEBUG:
				doDebugOps();
				break;
			default:
				break;
			}
			handled = false;
		}
		return handled;
	}

	/**
	 * Walks every raw contact in contact_id order, reads its data rows and logs by name each raw
	 * contact that has fewer than 4 rows. The ops list is sent with applyBatch when it holds more
	 * than 100 entries or at the last row. A failure is printed and the walk goes on.
	 */
	public void doDebugOps() {
		/**
		 * log raw contacts that have very few data rows
		 */
		Cursor c = null;

		try {
			c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, RawRow.rawColumns,
					null, null, "contact_id");

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
			// runs and no batch is sent.
			for ( c.moveToFirst(); !c.isAfterLast(); c.moveToNext() ) {
				RawRow currentRow = new RawRow(c);
				ArrayList<DataRow> dataRows = currentRow.readDataRows(getContentResolver());
				if ( 2554L == currentRow._ID.longValue() )
					Log.d("DCFD", "break");
				if ( dataRows.size() < 4 )
					Log.d("DCFD", "Nearly empty contact " + currentRow.getName());

				if ( ops.size() > 100 || c.isLast() ) {
					// flush ops
					Log.d("DCFD", "************** ops size = " + ops.size());
					try {
						getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						ops.clear();
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			if ( null != c ) c.close();
		}
	}

	/**
	 * Reads phone and structured-name data rows in one query, sorted by raw contact id and then by
	 * ContactDataFormatter.SORT_ORDER_CLAUSE_NAME_FIRST. lastNameFound keeps the DATA1 of the
	 * latest name row and is used only to label log lines, so a raw contact without a name row
	 * shows the previous name.
	 */
	public void removeCorruptPhoneNumbers() {
		/**
		 * remove phone numbers with a bogus length
		 */
		Cursor c = null;

		try {
			String sortOrder = "raw_contact_id, " + ContactDataFormatter.SORT_ORDER_CLAUSE_NAME_FIRST;
			c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, DataRow.dataColumns,
					"mimetype=? or mimetype=?",
					new String[] { Phone.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE },
					sortOrder
			);

			String lastNameFound = "-no name-";
			ContentProviderOperation.Builder dataBuilder;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for ( c.moveToFirst(); !c.isAfterLast(); c.moveToNext() ) {
				DataRow currentRow = new DataRow(c);
				if ( currentRow.MIMETYPE.equals(StructuredName.CONTENT_ITEM_TYPE) ) {
					if ( null != currentRow.DATA1 )
						lastNameFound = currentRow.DATA1;
				}
				else if ( currentRow.MIMETYPE.equals(Phone.CONTENT_ITEM_TYPE) ) {
					if ( null != currentRow.DATA1 ) {
						// Strips plus signs, spaces, dots and hyphens before measuring. For
						// example, '+1 555-123-4567' becomes '15551234567', length 11, and is
						// kept, while '555-1234' becomes 7 characters and is deleted. Parentheses
						// and other characters stay and count toward the length.
						String s = currentRow.DATA1.replaceAll("[+ .-]", "");
						int l = s.length();
						// Lengths below 6 and exactly 7, 9 or 12 are deleted. Lengths of 6, 8, 10,
						// 11 and 13 or more are kept.
						if ( l < 6 || l == 7 || l == 9 || l == 12 ) {
							Log.d("DCFD", "Bogus number " + currentRow.DATA1 + " " + lastNameFound);
							// Deletes only this data row by its _ID; the raw contact and its other
							// rows remain.
							dataBuilder = ContentProviderOperation.newDelete(
									ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, currentRow._ID));
							ops.add(dataBuilder.build());
						}
					}
				}

				// Each row queues at most one operation and the flush happens once the count
				// passes 100, so a batch holds at most 101. If applyBatch throws, ops is not
				// cleared and the same operations are sent again at the next flush.
				if ( ops.size() > 100 || c.isLast() ) {
					// flush ops
					Log.d("DCFD", "************** ops size = " + ops.size());
					try {
						getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						ops.clear();
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			if ( null != c ) c.close();
		}
	}

	/**
	 * Loads every raw contact with its data rows and deletes each one that equals an earlier one
	 * as a whole raw contact. Batching follows the same rule as removeCorruptPhoneNumbers: more
	 * than 100 queued operations, or the last row.
	 */
	public void removePerfectDuplicates() {
		/**
		 * look for identical contacts
		 */
		Cursor c = null;

		try {
			String whereClause = null;
			c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, RawRow.rawColumns,
					whereClause, null, "contact_id");

			// HashMap lookup also depends on RawRow.hashCode agreeing with equals. Every kept
			// RawRow, with its data rows, stays in memory until the walk ends.
			HashMap<RawRow, Long> rowMap = new HashMap<RawRow, Long>();
			ContentProviderOperation.Builder dataBuilder;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for ( c.moveToFirst(); !c.isAfterLast(); c.moveToNext() ) {
				RawRow currentRow = new RawRow(c);
				currentRow.readDataRows(getContentResolver());
				// Equality is decided by RawRow.equals, taken after readDataRows. The first of equal
				// raw contacts is kept, and every later one is deleted.
				if ( !rowMap.containsKey(currentRow))
					rowMap.put(currentRow, currentRow._ID);
				else {
					Log.d("DCFD", "Found complete dupe for " + currentRow.getName());
					// A delete through the RawContacts URI removes the whole raw contact, not
					// single data rows.
					dataBuilder = ContentProviderOperation.newDelete(
							ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, currentRow._ID));
					ops.add(dataBuilder.build());
				}

				if ( ops.size() > 100 || c.isLast() ) {
					// flush ops
					Log.d("DCFD", "************** ops size = " + ops.size());
					try {
						getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						ops.clear();
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
				}
			}

		} finally {
			if ( null != c ) c.close();
		}
	}

	/**
	 * Unlike the batching methods, builds a fresh ops list for each raw contact and sends it at
	 * once. A failed batch affects only that raw contact.
	 */
	public void removeDuplicateDataRows() {
		/**
		 * remove duplicate data rows within each raw contact
		 */
		Cursor c = null;

		try {
			String whereClause = null;
			c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, RawRow.rawColumns,
					whereClause, null, "contact_id");

			for ( c.moveToFirst(); !c.isAfterLast(); c.moveToNext() ) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				RawRow currentRow = new RawRow(c);
				currentRow.readDataRows(getContentResolver());
				// removeDuplicateRows fills ops and returns a count; with 0, no batch is sent for
				// this raw contact.
				int i = currentRow.removeDuplicateRows(ops);
				if ( i > 0 ) {
					Log.d("DCFD", "Found " + i + " duplicate data rows for this contact");
					try {
						getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
				}
			}

		} finally {
			if ( null != c ) c.close();
		}
	}


	/**
	 * The warning appears only when both its own preference and phone-number matching are on, each
	 * defaulting to true. The dialog's buttons then start AnalyzerActivity themselves.
	 */
	private void startAnalyzeActivity() {
		if ( prefs.getBoolean(PREF_SHOW_PHONE_WARNING, true) && prefs.getBoolean(SettingsActivity.MATCH_ON_PHONE_NUMBER, true) ) {
			PhoneMatchingWarningDialog pmwd = new PhoneMatchingWarningDialog(this);
			pmwd.show();
		}
		else
			startMergeActivity(AnalyzerActivity.class);
	}

	/**
	 * Sends the current account's name and type and the checked ids to the given screen, so
	 * currentAccount must be non-null. The result comes back through onActivityResult.
	 */
	private void startMergeActivity(Class mergeActivityClass) {
		Intent i = new Intent(this, mergeActivityClass);
		i.putExtra(ACCOUNT_NAME_EXTRA, currentAccount.getName());
		i.putExtra(ACCOUNT_TYPE_EXTRA, currentAccount.getType());
		i.putExtra(ManualMergeActivity.SELECTED_CONTACTS_EXTRA, checkedState);
		this.startActivityForResult(i, MERGE_REQUEST_CODE);
	}

	/**
	 * RESULT_OK from any request clears the checked ids and queries again with the current filter
	 * and account; any other result leaves the list as it is.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( RESULT_OK == resultCode ) {
			checkedState.clear();
			updateAdapterData(currentSearchText, currentAccount);
		}
	}

	/**
	 * Opening the menu once in a paid build turns the hint off for good. Move and copy need a
	 * checked contact, a specific account and more than 2 account adapter entries. Merge needs 1
	 * to 9 checked contacts, so 10 disables it. Analyze is always enabled.
	 */
	public boolean onMenuOpened(int featureId, Menu menu) {
		if ( isPaid() ) {
			prefs.edit().putBoolean(PREF_SHOW_MENU_HINT, false).commit();
			((TextView)findViewById(R.id.MenuReminder)).setVisibility(View.GONE);

			enableMenu(menu, MENU_MOVE,
					!checkedState.isEmpty() && currentAccount != null && !currentAccount.isAnyAccount() && accountAdapter.getCount() > 2 );
			enableMenu(menu, MENU_COPY,
					!checkedState.isEmpty() && currentAccount != null && !currentAccount.isAnyAccount() && accountAdapter.getCount() > 2 );
			enableMenu(menu, MENU_MERGE,
					!checkedState.isEmpty() && currentAccount != null && 10 > checkedState.size() );
			enableMenu(menu, MENU_ANALYZE, true);
		}
		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * A null menu, or an id that was never added as in the free build, is skipped.
	 */
	private void enableMenu(Menu menu, int menuId, boolean enable) {
		if ( null != menu ) {
			MenuItem item = menu.findItem(menuId);
			if ( null != item ) item.setEnabled(enable);
		}
	}

	/**
	 * The hardware search key opens the search dialog and is consumed; other keys go to the base
	 * class.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean retVal = true;
		if ( event.getKeyCode() == KeyEvent.KEYCODE_SEARCH ) {
			SearchDialog d = new SearchDialog(this);
			d.show();
		}
		else
			retVal = super.onKeyUp(keyCode, event);
		return retVal;
	}

	public void onClick(View view) {
		switch ( view.getId() ) {
		case R.id.SelectAll:
			selectAllContacts();
			break;

		case R.id.ClearAll:
			clearAllSelections();
			break;

		case R.id.ClearSearchButton:
			// Clears only the text filter and keeps the current account; this also clears the
			// checked ids.
			updateAdapterData(null, currentAccount);
			break;

		case R.id.DeleteSelected:
			deleteSelectedContacts();
			break;

		case R.id.SearchButton:
			SearchDialog d = new SearchDialog(this);
			d.show();
			break;
		}
	}

	/**
	 * get the Cursor that shows the main list of contacts for this Activity.
	 * 
	 * @param searchText text to filter on, or null for no filter
	 * @param searchAccount account to restrict the list to, or null for all
	 * @return the contacts cursor, or null if the query failed
	 */
	private Cursor getCursor(String searchText, AccountData searchAccount) {
		String whereClause = "";
		ArrayList<String> whereParams = new ArrayList<String>();
		final String RAW_CONTACTS_VIEW;

		// Before API 14 the subqueries use view_raw_contacts_restricted, and from 14 on
		// view_raw_contacts. Both are table names written into the selection, not public provider
		// constants.
		if (Build.VERSION.SDK_INT < 14) {
			RAW_CONTACTS_VIEW = "view_raw_contacts_restricted";
		} else {
			RAW_CONTACTS_VIEW = "view_raw_contacts";
		}

		if ( null != searchText ) {
			// filter the query
			String cleanSearch = searchText.replaceAll("([\\\\_%])", "\\\\$1");	// escape \, _, and % for LIKE
			// A contact matches when any of its data rows, of any mimetype, contains the text in
			// data1; the match goes through raw contact ids to contact ids.
			whereClause += "(_ID in (select rw.contact_id from data d " +
			"join " + RAW_CONTACTS_VIEW + " rw on rw._id = d.raw_contact_id " +
			"where d.data1 LIKE ? ESCAPE '\\'))";
			whereParams.add("%" + cleanSearch + "%");
		}
		// setup the account query
		if ( null != searchAccount && !searchAccount.isAnyAccount() ) {
			// The null account selects contacts that have a raw contact with both account type and
			// name null, and it adds no parameters.
			if ( searchAccount.isNullAccount() ) {
				whereClause += (whereClause.length() > 0 ? " and" : "") +
				"(_ID in (select rw.contact_id from " + RAW_CONTACTS_VIEW + " rw " +
				"where account_type is null and account_name is null))";
			}
			else {
				// Parameters are added in type-then-name order to fit the placeholders. With a
				// search, the array is [%text%, type, name].
				whereClause += (whereClause.length() > 0 ? " and" : "") +
				"(_ID in (select rw.contact_id from " + RAW_CONTACTS_VIEW + " rw " +
				"where account_type = ? and account_name = ?))";
				whereParams.add(searchAccount.getType());
				whereParams.add(searchAccount.getName());
			}
		}

		Cursor c;

		// The upper-cased display name makes the order ignore case. A disk I/O failure puts an
		// error message in the empty-list view and returns null.
		try {
			c = getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
					whereClause,
					whereParams.toArray(new String[whereParams.size()]),
					"UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ")");
		} catch ( SQLiteDiskIOException ex ) {
			((TextView)findViewById(android.R.id.empty)).setText(R.string.empty_list_with_error);
			c = null;
		}

		return c;
	}

	// select all loaded contacts
	private void selectAllContacts() {
		// Adds the id of every row in the adapter's cursor, which means only contacts that match
		// the current filter. Ids already checked stay checked.
		MyDeleteContactsAdapter a = (MyDeleteContactsAdapter) getExpandableListView().getExpandableListAdapter();
		Cursor c = a.getCursor();
		if ( c != null ) {
			c.moveToFirst();
			while ( !c.isAfterLast() ) {
				Long id = DbUtils.getLong(c, ContactsContract.Contacts._ID);
				checkedState.add(id);
				c.moveToNext();
			}
			a.notifyDataSetChanged();
			enableButtons();
		}
	}

	// clear all checked contacts
	void clearAllSelections() {
		// Clears the shared set itself, so the adapter and any dialog see the empty selection.
		checkedState.clear();
		MyDeleteContactsAdapter a = (MyDeleteContactsAdapter) getExpandableListView().getExpandableListAdapter();
		a.notifyDataSetChanged();
		enableButtons();
	}

	// ask for confirmation before deleting the selected contacts
	private void deleteSelectedContacts() {
		DeleteConfirmDialog d = new DeleteConfirmDialog(this);
		d.show();
	}

	/**
	 * set a new search string and account for the list; clears the selection.
	 * set the search string to null to clear it
	 * 
	 * @param searchText text to filter on, or null
	 * @param searchAccount account to restrict the list to
	 */
	public void updateAdapterData(String searchText, AccountData searchAccount) {
		checkedState.clear();

		// Whitespace-only text counts as no filter; other text is trimmed, so '  bob ' filters on
		// 'bob'.
		if (searchText != null) {
			if (searchText.trim().length() > 0)
				searchText = searchText.trim();
			else
				searchText = null;
		}

		currentSearchText = searchText;
		TextView currentSearchDisplay = (TextView) findViewById(R.id.CurrentSearch);
		// The search area and its filter message show only while a filter is active.
		findViewById(R.id.SearchArea).setVisibility(searchText != null ? View.VISIBLE : View.GONE);
		String msg = "";
		if ( null != searchText )
			msg = MessageFormat.format(getResources().getString(R.string.filter_format), searchText);
		currentSearchDisplay.setText(msg);

		MyDeleteContactsAdapter a = (MyDeleteContactsAdapter) getExpandableListView().getExpandableListAdapter();
		// clean up cursor
		if ( activityCursor != null ) {
			activityCursor.close();
			stopManagingCursor(activityCursor);
		}

		activityCursor = getCursor(searchText, searchAccount);
		startManagingCursor(activityCursor);
		a.changeCursor(activityCursor);
		a.notifyDataSetChanged();
		enableButtons();
	}

	/**
	 * Argument 0 of the message is the number of checked ids and argument 1 is the number of
	 * groups in the list.
	 */
	public void updateCount() {
		int count = getExpandableListAdapter().getGroupCount();
		String m = MessageFormat.format(getString(R.string.count_message),
				checkedState.size(), count);
		((TextView)findViewById(R.id.CountTextView)).setText(m);
	}

	/**
	 * Delete and clear need at least one checked id. Select all needs at least one contact in the
	 * list. Ends by refreshing the count.
	 */
	public void enableButtons() {
		Button b;

		b = (Button)findViewById(R.id.DeleteSelected);
		b.setEnabled(!checkedState.isEmpty());

		// select all button
		int items = getExpandableListAdapter().getGroupCount();
		b = (Button)findViewById(R.id.SelectAll);
		b.setEnabled(items > 0 );

		// clear selection button
		b = (Button)findViewById(R.id.ClearAll);
		b.setEnabled(!checkedState.isEmpty());

		updateCount();
	}

	/**
	 * Each button that searches dismisses the dialog only when doSearch returns true; cancel
	 * closes it without changes.
	 */
	private class SearchDialog extends Dialog {

		/**
		 * '$create N' needs a specific account. It starts creating N test contacts and then
		 * filters on 'dummy'. Plain '$create', with no count, is used as filter text. A
		 * non-numeric count throws NumberFormatException from parseInt. When the account check
		 * fails, false keeps the dialog open.
		 */
		private boolean doSearch() {
			boolean success = true;
			String searchText = ((EditText) findViewById(R.id.SearchText)).getEditableText().toString();

			// test keyword: create dummy contacts in the current account
			if ( null != searchText && searchText.startsWith(CREATE_KEYWORD) ) {
				if ( currentAccount == null || currentAccount.isAnyAccount() ) {
					Toast.makeText(DeleterActivity.this,
							"Choose an account first",
							Toast.LENGTH_LONG)
							.show();
					success = false;
				}
				else {
					// Splits on runs of spaces, so '$create   10' gives ['$create', '10'] and a
					// count of 10.
					String[] p = searchText.split(" +");
					if ( p.length > 1 ) {
						int count = Integer.parseInt(p[1]);
						(new CreateTestContactsTask(DeleterActivity.this, currentAccount, count))
						.execute(null, null, null);
						searchText = "dummy";
					}
				}
			}
			// check for crash command for testing
			if ( null != searchText && searchText.equals(CRASH_KEYWORD) ) {
				throw new RuntimeException("Intentionally created error using search dialog with crash keyword");
			}
			// An empty field clears the filter by passing null; the current account is kept.
			if ( success )
				updateAdapterData(searchText.length() == 0 ? null : searchText, currentAccount);

			return success;
		}

		public SearchDialog(Context context) {
			super(context);

			// basic setup
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.search_dialog);

			EditText et = (EditText) findViewById(R.id.SearchText);
			et.setText(currentSearchText);
			// The keyboard search action runs the same doSearch as the button. Returning false
			// leaves the editor's default handling in place.
			et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					if ( EditorInfo.IME_ACTION_SEARCH == i ) {
						if ( doSearch() )
							SearchDialog.this.dismiss();
					}
					return false;
				}
			});

			((Button) findViewById(R.id.SearchButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if ( doSearch() )
						SearchDialog.this.dismiss();
				}
			});

			((Button) findViewById(R.id.CancelButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					SearchDialog.this.cancel();
				}
			});

			((Button) findViewById(R.id.ShowAllButton)).setOnClickListener(new View.OnClickListener() {
				// Empties the field first, so doSearch reads an empty string and clears the
				// filter.
				public void onClick(View view) {
					((EditText) findViewById(R.id.SearchText)).setText((String)null);
					if ( doSearch() )
						SearchDialog.this.dismiss();
				}
			});

			((Button) findViewById(R.id.CreateButton)).setOnClickListener(new View.OnClickListener() {
				// Fills in the keyword with a count of 10, then runs doSearch as for a typed
				// entry.
				public void onClick(View view) {
					((EditText) findViewById(R.id.SearchText)).setText(CREATE_KEYWORD + " 10");
					if ( doSearch() )
						SearchDialog.this.dismiss();
				}
			});
		}
	}

	// copy/move contacts to a different account
	private class CopyMoveDialog extends Dialog {

		/**
		 * The menu enables this only for a non-null, specific account. A warning appears when more
		 * than a quarter of that account's contacts are checked: 30 of 100 gives 0.3 and shows it,
		 * while 25 of 100 gives exactly 0.25 and does not. Any error while counting is logged, and
		 * the dialog still opens.
		 */
		public CopyMoveDialog(Context context, final int operation) {
			super(context);

			// basic setup
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.copy_move_to_dialog);

			findViewById(R.id.TooManyDeletesWarning).setVisibility(View.GONE);

			if ( currentAccount != null ) {
				// check for too many copies
				Cursor c = null;

				try {
					c = getCursor(null, currentAccount);
					// With zero contacts, the float division gives infinity when any are checked,
					// so the warning shows. It gives NaN when none are checked, so no warning
					// shows. No exception is thrown.
					final int countAllContacts = c.getCount();
					c.close();

					if ( ((float)checkedState.size() / countAllContacts) > .25 ) {
						findViewById(R.id.TooManyDeletesWarning).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.TooManyDeleteMsg))
						.setText( MessageFormat.format(getResources().getString(R.string.move_too_many_with_account_msg),
								currentAccount.getNameLabel(), currentAccount.getTypeLabel()));
					}
				}
				catch ( Exception e ) {
					Log.e("DCFD", "Exception getting contact count in CopyMoveDialog", e);
				}
				finally {
					if ( c != null ) c.close();
				}
			}

			// setup the accounts spinner
			final Spinner accountSpinner = ((Spinner) findViewById(R.id.AccountSpinner));
			ArrayList<AccountData> accounts = new ArrayList<AccountData>(AccountDataFactory.getInstance().getAccounts());
			// The factory list's first entry is always dropped, then the current account.
			// remove(Object) depends on AccountData equality, so the current account may stay in
			// the list.
			accounts.remove(0);					// drop the first entry
			accounts.remove(currentAccount);		// don't want the same account showing
			final AccountAdapter moveAdapter = new AccountAdapter(context, false, accounts);

			accountSpinner.setAdapter(moveAdapter);
			accountSpinner.setSelection(0);		// select the first account

			// set the text
			TextView msg = (TextView)findViewById(R.id.MoveFromToMessageView);
			msg.setText(MessageFormat.format(getResources().getString(currentAccount.isAnyAccount() ? R.string.move_to_account_from_any : R.string.move_to_account),
					checkedState.size(), currentAccount.getNameLabel(), currentAccount.getTypeLabel(),
					getResources().getString(operation == CopyMoveDialog.COPY ? R.string.copy : R.string.move)));

			// setup the button
			Button copyMoveButton = (Button)findViewById(R.id.MoveButton);
			copyMoveButton.setText(operation == CopyMoveDialog.COPY ? R.string.copy : R.string.move);
			copyMoveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The target is read from the spinner at click time. The task gets the shared
					// checked set itself.
					AccountData searchAccount = moveAdapter.getItem(((Spinner) findViewById(R.id.AccountSpinner)).getSelectedItemPosition());
					startAsyncTask(new CopyOrMoveContactsTask(DeleterActivity.this, currentAccount, searchAccount, checkedState, operation),
							null, null, null);
					CopyMoveDialog.this.dismiss();
				}
			});

			((Button)findViewById(R.id.CancelButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					CopyMoveDialog.this.cancel();
				}
			});
		}

		/**
		 * Operation codes for the dialog and CopyOrMoveContactsTask; any value other than COPY
		 * gets the move labels.
		 */
		public static final int COPY = 0;
		public static final int MOVE = 1;

	}

	// confirm delete contacts
	private class DeleteConfirmDialog extends Dialog {
		/**
		 * Checks for too many deletions only for no account, the any-account entry or a synced
		 * account, with the same 25% threshold as the copy/move dialog. The warning names an
		 * account only when a specific one is selected.
		 */
		public DeleteConfirmDialog(Context context) {
			super(context, android.R.style.Theme_Dialog);

			// basic setup
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.delete_confirm);

			findViewById(R.id.TooManyDeletesWarning).setVisibility(View.GONE);

			if ( currentAccount == null || currentAccount.isAnyAccount() || currentAccount.isSynced() ) {
				// check for too many deletions
				Cursor c = null;

				try {
					c = getCursor(null, currentAccount);
					final int countAllContacts = c.getCount();
					c.close();

					if ( ((float)checkedState.size() / countAllContacts) > .25 ) {
						findViewById(R.id.TooManyDeletesWarning).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.TooManyDeleteMsg))
						.setText( currentAccount == null || currentAccount.isAnyAccount() ? getResources().getString(R.string.delete_too_many_msg) :
							MessageFormat.format(getResources().getString(R.string.delete_too_many_with_account_msg), currentAccount.getNameLabel(), currentAccount.getTypeLabel()));
					}
				}
				catch ( Exception e ) {
					Log.e("DCFD", "Exception getting contact count in CopyMoveDialog", e);
				}
				finally {
					if ( c != null ) c.close();
				}
			}

			// Message arguments are the checked count, then the account name label or the
			// all-accounts string, then the account type label. currentAccount must be non-null
			// here.
			String msgFmt = getResources().getString(currentAccount.isAnyAccount() ? R.string.delete_confirm_all_accounts_msg : R.string.delete_confirm_msg);
			String msg = MessageFormat.format(msgFmt,
					checkedState.size(),
					currentAccount.isAnyAccount() ? getResources().getString(R.string.all_accounts) : currentAccount.getNameLabel(),
					currentAccount.getTypeLabel()
			);

			((TextView) findViewById(R.id.ConfirmMessage)).setText(msg);

			((Button) findViewById(R.id.DeleteButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Starts DeleteContactsTask with the current account and the shared checked
					// set, then closes the dialog.
					startAsyncTask(new DeleteContactsTask(DeleterActivity.this, currentAccount, checkedState), null, null, null);
					DeleteConfirmDialog.this.dismiss();
				}
			});

			((Button) findViewById(R.id.CancelButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					DeleteConfirmDialog.this.cancel();
				}
			});
		}
	}

	// need this wrapper class so the ExpandableListAdapter can get a hold of the activity
	private class MyDeleteContactsAdapter extends DeleteContactsAdapter {

		public MyDeleteContactsAdapter(DeleterActivity activity, Cursor cursor,
				int groupLayout, String[] groupFrom, int[] groupTo,
				int childLayout, String[] childrenFrom, int[] childrenTo, ConcurrentHashSet<Long> checkedState) {
			super(activity, cursor, groupLayout, groupFrom, groupTo, childLayout,
					childrenFrom, childrenTo, checkedState);
		}

		@Override
		public DeleterActivity getActivity() {
			return DeleterActivity.this;
		}
	}

	/**
	 * Both action buttons dismiss the dialog and start AnalyzerActivity; the first also turns
	 * phone-number matching off in the preferences before starting.
	 */
	private class PhoneMatchingWarningDialog extends Dialog {
		public PhoneMatchingWarningDialog(Context context) {
			super(context, android.R.style.Theme_Dialog);

			// basic setup
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.phone_match_warning_dialog);

			((Button)findViewById(R.id.TurnOffPhoneMatchingButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					prefs.edit().putBoolean(SettingsActivity.MATCH_ON_PHONE_NUMBER, false).commit();
					PhoneMatchingWarningDialog.this.dismiss();
					startMergeActivity(AnalyzerActivity.class);
				}
			});

			// continue with phone matching left on
			((Button)findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PhoneMatchingWarningDialog.this.dismiss();
					startMergeActivity(AnalyzerActivity.class);
				}
			});

			CheckBox cb = (CheckBox)findViewById(R.id.DontShowAgainCheckBox);
			cb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Stores the inverse of the checkbox, so checking it makes
					// startAnalyzeActivity skip this dialog from then on.
					prefs.edit().putBoolean(PREF_SHOW_PHONE_WARNING, !((CheckBox)v).isChecked()).commit();
				}
			});
		}

	}

	public class MyObserver extends DataSetObserver {
		/**
		 * Keeps the buttons and count in step with adapter changes. enableButtons already calls
		 * updateCount, so the count text is written twice.
		 */
		public void onChanged() {
			super.onChanged();
			enableButtons();
			updateCount();
		}
	}

	/**
	 * Returns the same set object the adapter and dialogs use, so changes made by callers are
	 * visible to them.
	 */
	public ConcurrentHashSet<Long> getCheckedState() {
		return checkedState;
	}


}
