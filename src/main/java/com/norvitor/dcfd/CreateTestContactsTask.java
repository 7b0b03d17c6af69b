/*
 * Background task that puts a requested number of generated contacts into one account, each as a
 * raw contact with a structured name, two emails and three phone numbers. onPreExecute sets the
 * progress maximum to the requested count. doInBackground queues content-provider inserts and
 * applies them in batches. onPostExecute refreshes the expandable list's adapter. A failure during
 * creation is logged and added to the post-processing message instead of being thrown.
 */
package com.norvitor.dcfd;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.widget.ExpandableListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Random;

public class CreateTestContactsTask extends ProcessContactsTask {

    /**
     * Account type and name written on every new raw contact.
     */
    private AccountData account;
	private int requestedCount;

	public CreateTestContactsTask(DeleterActivity activity, AccountData account, int requestedCount) {
		super(activity);
        this.account = account;
		this.requestedCount = requestedCount;
	}

	@Override
	public String getProgressMessage() {
		return "Creating contacts";
	}

	@Override
	public String getDialogTitle() {
		return "Create Contacts";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		setMaxProgress(requestedCount);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		final ExpandableListView lv = ((DeleterActivity)activity).getExpandableListView();
		DeleteContactsAdapter adapter = (DeleteContactsAdapter)lv.getExpandableListAdapter();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected Integer doInBackground(Void... params) {
	    // Counts contacts queued so far; it starts at 0, so the first value published is 1.
	    Integer progress = 0;

	    try {
	            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

               Random random = new Random(10);
               // Stops early when the user cancels; operations already queued are still applied
               // after the loop.
               for(int i = 0; i < requestedCount && !userCancelled(); ++i) {
                    String firstName = "Dummy";
                    // For index 7 the name is given "Dummy", family "Contact7".
                    String lastName = "Contact" + i;
                    int rawContactInsertIndex = ops.size(); // index of the raw contact insert, used for back references
                    ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                            .withValue(RawContacts.ACCOUNT_TYPE, account.getType())
                            .withValue(RawContacts.ACCOUNT_NAME, account.getName())
                            .build());

                    // Each data insert references the raw contact insert at rawContactInsertIndex,
                    // and the provider fills in the new id when the batch runs; this needs the raw
                    // insert and its data rows in the same batch, which holds because batches are
                    // cut only after a whole contact is queued.
                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(StructuredName.FAMILY_NAME, lastName)
                            .withValue(StructuredName.GIVEN_NAME, firstName)
                            .build());

                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_HOME)
                            .withValue(CommonDataKinds.Email.DATA, (firstName + "@mail.example").toLowerCase())
                            .build());

                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_WORK)
                            .withValue(CommonDataKinds.Email.DATA, (firstName + "." + lastName + "@work.example").toLowerCase())
                            .build());

                   
                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_HOME)
                            .withValue(CommonDataKinds.Phone.DATA, MessageFormat.format("555-555-{0,number,####}", i%1000))
                            .build());

                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_WORK)
                            .withValue(CommonDataKinds.Phone.DATA, MessageFormat.format("444-555-{0,number,####}", i%1000))
                            .build());
                    
                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE)
                            .withValue(CommonDataKinds.Phone.DATA, MessageFormat.format("666-555-{0,number,####}", i%1000))
                            .build());
                            
                            // Published once the contact's seven operations are queued, before
                            // they are applied.
                            publishProgress(++progress);
                    // Each contact adds seven operations, so a batch of 56 goes out after every
                    // eighth contact; 20 contacts give batches of 56, 56 and 28.
                    if(ops.size() > 50) {
                        activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        ops.clear();
                    }
                }
                // Sends the last partial batch, including what was queued before a cancel.
                if(ops.size() > 0) {
                    activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                }
            } catch (Throwable t) {
                Log.e("DCFD", "Error creating test contacts", t);
                appendPostProcessingMsg("Error creating test contacts: " + t.getMessage());
            }
	        
	    return null;
	}
	
	/**
	 * Deletes each non-deleted raw contact whose account name and type equal the fixed pair in the
	 * query, all in one batch whose failures are ignored; each row's id and account are logged at
	 * debug level first.
	 */
	private void removeAnyAccount() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentResolver contentResolver = activity.getContentResolver();
        
        Cursor c = contentResolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, RawContacts.DELETED, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE}, RawContacts.ACCOUNT_NAME + "=? and " + RawContacts.ACCOUNT_TYPE + "=? and " + RawContacts.DELETED + "<>1", new String[]{"Any Account", "com.norvitor.any"}, null);
        
        // The cursor is closed only after the batch has been applied.
        c.moveToFirst();
        while(!c.isAfterLast()) {
            String accountName = DbUtils.getString(c, RawContacts.ACCOUNT_NAME);
            String accountType = DbUtils.getString(c, RawContacts.ACCOUNT_TYPE);
            long rawId = DbUtils.getLong(c, RawContacts._ID);
            
            Log.d("DCFD", " rawId = " + rawId + " accountName = " + accountName + " accountType = " + accountType);
            Uri oneContact = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
            ops.add(ContentProviderOperation.newDelete(oneContact).build());
            c.moveToNext();
        }
        
        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        }
        
        c.close();
    }
}
