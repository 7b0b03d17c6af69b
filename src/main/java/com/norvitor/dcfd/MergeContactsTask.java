package com.norvitor.dcfd;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Merges each pool's selected raw contacts into that pool's primary raw contact, applying one
 * batch per pool. Processed pools drop out of the list shown by the adapter.
 */
public class MergeContactsTask extends ProcessContactsTask {

    private static final String WRONG_NUMBER_OF_ROWS = "wrong number of rows";
    private List<MergePool> mergePools;

    /**
     * Synchronized copy of the pools to process; processed pools are removed from it
     * and the adapter list is rebuilt from it when the task completes.
     */
    private List<MergePool> internalPoolList = Collections.synchronizedList(new ArrayList<MergePool>());

    public MergeContactsTask(MergeActivity activity, List<MergePool> mergePools) {
        super(activity);
        this.mergePools = mergePools;
        // Working copy. Pools are removed from it as they are processed, and updateAdapterList
        // rebuilds mergePools from it.
        this.internalPoolList.addAll(mergePools);
        // Counts only selected contacts in pools that have a primary, matching what doInBackground
        // processes. For example, a primary plus two selected and one unselected contact counts 3.
        int count = 0;
        for (MergePool pool : internalPoolList) {
            if (pool.getPrimary() == null) {
                // invalid pool - no primary selected
            }
            else {
                // Locks the same list object that MergePool synchronizes on.
                synchronized(pool.getContactsInPool()) {
                    for (MergedContact mc : pool.getContactsInPool()) {
                        if (mc.isSelected()) count++;
                    }
                }
            }
        }

        // max progress is equal to the number of contacts actually selected. that's how many
        // actual contacts are going to be processed.
        setMaxProgress(count);
    }

    @Override
    public String getProgressMessage() {
        return activity.getString(R.string.processing_msg_clean);
    }

    @Override
    public String getDialogTitle() {
        return activity.getString(R.string.processing_title_clean);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    private void updateAdapterList() {
        // clear out the list and rebuild it from the internal list, which may be
        // missing processed pools.
        mergePools.clear();
        // Sorted by MergePool.compareTo: larger pools first, then by display name.
        for (MergePool mp : internalPoolList) if (mp != null) mergePools.add(mp);
        Collections.sort(mergePools);
        ((MergeActivity)activity).notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // onMergeFinished runs only once the progress dialog is dismissed, not directly from here.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                ((MergeActivity)activity).onMergeFinished();
            }
        });
        updateAdapterList();
    }

    @Override
    protected Integer doInBackground(Void... params)  {

        // Published progress is a running count: 1 for the primary, then one more for each
        // selected non-primary contact.
        Integer progress = 1;

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Removals go through this iterator, so handled pools leave internalPoolList during the
        // loop.
        Iterator<MergePool> iter = internalPoolList.iterator();
        while (iter.hasNext()) {
            if (userCancelled()) break;

            final MergePool mp = iter.next();
            final MergedContact primaryContact = mp.getPrimary();
            // Pools without a selected primary are left in the list, so they are still shown after
            // the task.
            if (null == primaryContact) continue;

            try {
                // *** FIRST *** - Mark the raw contact which will be the target of the merge as primary, only need to do this for the name.
                RawRow mergeTarget;
                try {
                    // Throws NoSuchContact when the primary raw contact no longer exists. The
                    // thrown message starts with WRONG_NUMBER_OF_ROWS, so the outer catch reports
                    // it as a missing primary.
                    mergeTarget = new RawRow(contentResolver, primaryContact.rawId);
                } catch(RawRow.NoSuchContact nsc) {
                    // The primary contact no longer exists: drop the pool so it is not processed
                    // again and report it as missing below.
                    iter.remove();
                    synchronized(mp.getContactsInPool()) {
                        for (MergedContact mc : mp.getContactsInPool()) if (mc.isSelected()) publishProgress(progress++);
                    }

                    // skip to the next one
                    throw new OperationApplicationException(WRONG_NUMBER_OF_ROWS);
                }

                Log.d("DCFD", "Target of merge is: " + mergeTarget._ID);

                // assert
                Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, primaryContact.rawId);
                // This assert is the first operation in the batch. If the target row is gone when
                // the batch runs, applyBatch throws and the pool is reported as an error.
                ContentProviderOperation.Builder op = ContentProviderOperation.newAssertQuery(uri);
                op.withExpectedCount(1);
                ops.add(op.build());

                ArrayList<DataRow> drs = mergeTarget.readDataRows(contentResolver);
                for (DataRow dr : drs) {
                    // Every structured-name row of the target is marked primary. Copied rows never
                    // include names.
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(dr.MIMETYPE)) {
                        uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dr._ID);
                        op = ContentProviderOperation.newUpdate(uri);
                        op.withValue(ContactsContract.Data.IS_PRIMARY, 1);
                        Log.d("DCFD", "Marked " + mergeTarget.getName() + " as primary name for " + mergeTarget._ID);
                        ops.add(op.build());
                    }
                }

                publishProgress(progress++);

                // *** SECOND *** - Move all the other data rows
                synchronized(mp.getContactsInPool()) {
                    for (MergedContact mc : mp.getContactsInPool()) {

                        // only selected contacts other than the primary are merged
                        if (mc.isSelected() && !mc.isPrimary()) {

                            // A selected contact that has vanished is skipped but still counted in
                            // progress.
                            try {
                                RawRow contactToMerge = new RawRow(contentResolver, mc.rawId);

                                // Source data rows are read now, so the inserts carry their values
                                // even though the source raw contact is deleted later in the same
                                // batch.
                                mergeRawContacts(contactToMerge, mergeTarget, ops);

                                Log.d("DCFD", "Removing duplicate contact: " + contactToMerge.getName() + " (" + contactToMerge._ID + ")");
                                uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contactToMerge._ID);
                                op = ContentProviderOperation.newDelete(uri);
                                // Lets the provider yield between operations of a long batch.
                                op.withYieldAllowed(true);
                                ops.add(op.build());
                            } catch (RawRow.NoSuchContact nsc) {
                                // not a problem if the merge item doesn't exist
                            }

                            publishProgress(progress++);
                        }
                    }
                }

                try {
                    // Any failure is only reported. The pool is still removed below, so it is not
                    // retried.
                    contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (Exception all) {
                    appendPostProcessingMsg(
                            MessageFormat.format(
                                    activity.getString(R.string.error_merge_unknown_error),
                                    mp != null ? mp.getDisplayName() : "",
                                    all != null ? all.getLocalizedMessage() : ""
                            )
                    );
                }

                // Now remove the pool from the original list of data so that it is not processed
                // again and also doesn't get redisplayed on the ArrayAdapter.
                iter.remove();

            } catch (OperationApplicationException e) {
                // Raised when the primary contact of the pool no longer exists.
                if (e.getMessage().startsWith(WRONG_NUMBER_OF_ROWS)) {
                    appendPostProcessingMsg(MessageFormat.format(activity.getString(R.string.error_merge_missing_primary), mp.getDisplayName()));
                }
                else {
                    appendPostProcessingMsg(MessageFormat.format(activity.getString(R.string.error_merge_unknown_error), mp.getDisplayName(), e.getLocalizedMessage()));
                }
            }

            // Runs after success and after every caught error, so one pool's operations never
            // reach the next pool's batch.
            ops.clear();
        }

        return null;
    }

    /**
     * Copies data rows from one to the other. Marks the data rows as not primary.
     */
    private void mergeRawContacts(RawRow from, RawRow to, ArrayList<ContentProviderOperation> ops) {

        // prevent duplicate data
        ArrayList<DataRow> prevDataRows = to.readDataRows(contentResolver);
        // The duplicate check depends on DataRow.equals.
        ArrayList<DataRow> currDataRows = from.readDataRows(contentResolver);
        for (DataRow dr : currDataRows) {

            // Name rows and rows the target already has are not copied.
            if (
                !ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(dr.MIMETYPE)
                && !prevDataRows.contains(dr)
            ) {
                ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                // Attaches the copy to the target raw contact.
                op.withValue(ContactsContract.Data.RAW_CONTACT_ID, to._ID);
                // Copied rows are never primary, so they do not compete with the target's own
                // primary rows.
                dr.IS_PRIMARY = 0;
                dr.write(op);

                Log.d("DCFD", "Writing merged data to target contact: from " + from._ID + " to " + to._ID
                        + " data=" + dr.toString());
                ops.add(op.build());
                // Adding the row here means two equal rows from the source are copied only once.
                prevDataRows.add(dr);
            }
        }
    }

}
