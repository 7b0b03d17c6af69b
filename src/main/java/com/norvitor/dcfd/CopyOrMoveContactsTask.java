package com.norvitor.dcfd;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Clones each selected contact's raw contacts in fromAccount, together with all of their data
 * rows, into toAccount. A move also deletes the source raw contacts.
 */
public class CopyOrMoveContactsTask extends ProcessContactsTask {

	public final static int OPERATION_COPY = 0;
	public final static int OPERATION_MOVE = 1;
	
	private AccountData fromAccount;
	private AccountData toAccount;
	private ConcurrentHashSet<Long> checkedStates;
	private int operation;

	public CopyOrMoveContactsTask(DeleterActivity activity,
			AccountData fromAccount, AccountData toAccount,
			ConcurrentHashSet<Long> checkedStates, int operation) {
		super(activity);
		this.fromAccount = fromAccount;
		this.toAccount = toAccount;
		// Works on a private copy of the selected ids, so removing ids while iterating leaves the
		// caller's set untouched.
		this.checkedStates = new ConcurrentHashSet<Long>();
		for(Long id : checkedStates.keySet()  ) {
			this.checkedStates.add(id);
		}
		this.operation = operation;
		// The super constructor showed the dialog before the operation was known.
		((TextView) progressDialog.findViewById(R.id.DialogTitle)).setText(getDialogTitle());
		progressDialog.setMessage(getProgressMessage());
	}

	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The progress maximum is the activity's selection count at start.
		setMaxProgress(((DeleterActivity)activity).getCheckedState().size());
	}


	@Override
	protected void onPostExecute(Integer result) {
		// The selection is cleared and the button disabled because the selected contacts have now
		// been handled.
		super.onPostExecute(result);
		((DeleterActivity)activity).getCheckedState().clear();
		DeleteContactsAdapter adapter = (DeleteContactsAdapter) ((DeleterActivity)activity).getExpandableListView().getExpandableListAdapter();
		adapter.notifyDataSetChanged();
		
		((Button)activity.findViewById(R.id.DeleteSelected)).setEnabled(false);

	}


	@Override
	public String getProgressMessage() {
		return activity.getString( operation == OPERATION_COPY ? R.string.processing_msg_copy : R.string.processing_msg_move);
	}


	@Override
	public String getDialogTitle() {
		return activity.getString(operation == OPERATION_COPY ? R.string.processing_title_copy : R.string.processing_title_move); 
	}


	@Override
	protected Integer doInBackground(Void... params) {
		// Starts at 1, so the first publish reports one finished contact.
		Integer progress = 1;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
		// For each selected contact
		for(Iterator<Long> idIt = this.checkedStates.iterator(); idIt.hasNext() && !userCancelled(); ) {
			Long cid = idIt.next();
			
			Cursor dataCursor = null;
			Cursor rawCursor = null;
			try  {

				// fetch each raw-contact in fromAccount corresponding to the selected contactId.
				rawCursor = queryRawContacts(fromAccount, cid, RawRow.rawColumns);
				if(rawCursor==null) {
					setPostProcessingMsg("The Android contact system returned a bad result.  I cannot go on like this.");
					break;
				}
				rawCursor.moveToFirst();
				while( !rawCursor.isAfterLast() ) {
					long rawId = DbUtils.getLong(rawCursor, RawContacts._ID); 
					
					// insert a copy in toAccount, keeping track of the insert's index for back references
					Builder rawBuilder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI); 
					// Taken before the insert is added, so data rows can back-reference it.
					// Flushing happens only between contacts, so a raw insert and its data rows
					// always land in the same batch.
					int rawContactInsertIndex = ops.size();
					
					RawRow rawRow = new RawRow(rawCursor);
					// Only the account fields change, so the copy lands in toAccount.
					rawRow.ACCOUNT_NAME = this.toAccount.getName();
					rawRow.ACCOUNT_TYPE = this.toAccount.getType();
					
					rawRow.write(rawBuilder);
					ops.add(rawBuilder.build());
					
					
					// select the data corresponding to the raw-contact
					try {
                        dataCursor = contentResolver.query(Data.CONTENT_URI, DataRow.dataColumns,
                                Data.RAW_CONTACT_ID + "=?",
                                new String[]{Long.toString(rawId)},
                                null);
						
						if(dataCursor==null) {
							setPostProcessingMsg("The Android contact system returned a bad result.  I cannot go on like this.");
							return null;
						}
						
						dataCursor.moveToFirst();
						while( !dataCursor.isAfterLast() ) {
							
							// insert a copy of the data for the new raw-contact
							Builder dataBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
							
							DataRow dataRow = new DataRow(dataCursor);
							dataBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex);
							
							dataRow.write(dataBuilder);
							ops.add(dataBuilder.build());
							
							dataCursor.moveToNext();
						}

					} finally {
						if(dataCursor != null) {
							dataCursor.close();
							dataCursor = null;
						}
					}

					// delete the row for the fromAccount
					if(OPERATION_MOVE == this.operation) {
                        // The delete is queued after the inserts for the copy, so within the batch
                        // the source goes away only after its copy.
                        ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId)).build());
					}
					
					rawCursor.moveToNext();
				}
				// Applied once more than 20 operations are queued, the last id is reached or the
				// user cancels. The check runs per contact, so a single batch can exceed 20 operations.
				// A failed batch does not stop the loop; it goes on with the next contact.
				if(ops.size() > 20 || !idIt.hasNext() || isCancelled()) {
					applyOps(ops, OPERATION_MOVE == this.operation ? R.string.error_move_unknown_error : R.string.error_copy_unknown_error);
				}
				
				} finally {
					if(rawCursor != null) {
						rawCursor.close();
						rawCursor = null;
					}
				}
			
			// The handled id is dropped from the local copy only.
			idIt.remove();
			
			publishProgress(progress++);
		}
		
		return null;
	}
}
