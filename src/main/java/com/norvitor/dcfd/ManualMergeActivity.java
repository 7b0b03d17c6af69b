package com.norvitor.dcfd;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.RawContacts;

import java.util.Map;

/**
 * Merges the contacts selected in the main list: their raw contacts in the chosen account form one
 * pool, all selected, the first one primary.
 */
public class ManualMergeActivity extends MergeActivity {

	public static final String SELECTED_CONTACTS_EXTRA = "com.norvitor.dcfc.SELECTED_CONTACTS";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a configuration change the retained pool keeps its selection and primary.
		if (!restoreMergePools())
			// the selected ConcurrentHashSet arrives as a map once the intent has been parceled
			fillPool((Map<Long, ?>) getIntent().getSerializableExtra(SELECTED_CONTACTS_EXTRA));

		if (!mergePools.isEmpty())
			getExpandableListView().expandGroup(0);
		enableMergeButton();
	}

	private void fillPool(Map<Long, ?> contactIds) {
		MergePool pool = new MergePool(getString(R.string.manual_merge));
		for (Long contactId : contactIds.keySet()) {
			WhereClause where = new WhereClause(currentAccount, excludeFacebook());
			where.params.add(Long.toString(contactId));
			Cursor c = getContentResolver().query(RawContacts.CONTENT_URI,
					new String[] {RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
					where.getClauseString() + " and " + RawContacts.CONTACT_ID + "=? ",
					where.getParamArray(), null);
			try {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					AccountData account = AccountDataFactory.getInstance().getAccountWithAdd(this,
							DbUtils.getString(c, RawContacts.ACCOUNT_TYPE), DbUtils.getString(c, RawContacts.ACCOUNT_NAME));
					pool.addContactToPool(new MergedContact(DbUtils.getLong(c, RawContacts._ID), account)).setSelected(true);
				}
			} finally {
				c.close();
			}
		}
		if (pool.getContactsInPool() != null) {
			pool.setPrimary(null);
			mergePools.add(pool);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected int getLayoutResourceId() { return R.layout.manual_merge_list; }

	@Override
	public String getHelpUrl() {
		return HELP_MERGE_DETAILS;
	}

	// Back to the list, which sees RESULT_OK and lists the contacts afresh.
	@Override
	public void onMergeFinished() {
		finish();
	}
}
