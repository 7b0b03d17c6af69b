package com.norvitor.dcfd;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Deletes the raw contacts in account of each selected contact; the any-account deletes all of
 * them.
 */
public class DeleteContactsTask extends ProcessContactsTask {

	private AccountData account;
	private ConcurrentHashSet<Long> checkedStates;

	public DeleteContactsTask(DeleterActivity activity, AccountData account,
			ConcurrentHashSet<Long> checkedStates) {
		super(activity);
		this.account = account;
		// A private copy of the selected ids, so removing ids while iterating leaves the caller's
		// set untouched.
		this.checkedStates = new ConcurrentHashSet<Long>();
		this.checkedStates.putAll(checkedStates);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		setMaxProgress(checkedStates.size());
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The deleted contacts leave the selection; the list follows the provider's change.
		super.onPostExecute(result);
		((DeleterActivity)activity).clearAllSelections();
	}

	// Called from ProcessContactsTask's constructor, so only the activity may be read here.
	@Override
	public String getProgressMessage() {
		return activity.getString(R.string.processing_msg_delete);
	}

	@Override
	public String getDialogTitle() {
		return activity.getString(R.string.deleting);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Integer progress = 1;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		for(Iterator<Long> idIt = this.checkedStates.iterator(); idIt.hasNext() && !userCancelled(); ) {
			Long cid = idIt.next();

			Cursor rawCursor = null;
			try  {
				// each raw-contact in account corresponding to the selected contactId
				rawCursor = queryRawContacts(account, cid, new String[] {RawContacts._ID});
				if(rawCursor==null) {
					setPostProcessingMsg("The Android contact system returned a bad result.  I cannot go on like this.");
					break;
				}
				for (rawCursor.moveToFirst(); !rawCursor.isAfterLast(); rawCursor.moveToNext()) {
					long rawId = DbUtils.getLong(rawCursor, RawContacts._ID);
					ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId)).build());
				}

				if(ops.size() >= BATCH_SIZE || !idIt.hasNext() || isCancelled()) {
					applyOps(ops, R.string.error_delete_unknown_error);
				}
			} finally {
				if(rawCursor != null) {
					rawCursor.close();
				}
			}

			idIt.remove();

			publishProgress(progress++);
		}

		return null;
	}
}
