/*
 * Builds a plain-text dump of contacts in the background and hands it to a send intent. For each
 * row of the supplied cursor, it queries the matching raw contacts and appends each RawRow's
 * toString followed by its data rows. Progress is published once per cursor row, and the finished
 * text becomes the intent body.
 */
package com.norvitor.dcfd;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

public class SendContactsTask extends ProcessContactsTask {
    /**
     * The task owns this cursor: doInBackground closes it, so the caller must not use it
     * afterwards.
     */
    private Cursor cursor;

    public SendContactsTask(BaseActivity activity, Cursor cursor) {
        super(activity);
        this.cursor = cursor;
    }

    @Override
    public String getProgressMessage() {
        return "Packaging contacts";
    }

    @Override
    public String getDialogTitle() {
        return "Sending Contacts";
    }

    @Override
    protected Integer doInBackground(Void... params) {
        StringBuffer buff = new StringBuffer();
        try {
            setMaxProgress(cursor.getCount());
            int progress = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
                Cursor c = null;
                try {
                    c = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, RawRow.rawColumns,
                            ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{Long.toString(id)}, null);
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        RawRow rr = new RawRow(c);
                        // RawRow's toString runs before readDataRows, so its dataRows part prints
                        // null and the rows follow as separate entries.
                        buff.append(rr.toString());
                        for (DataRow row : rr.readDataRows(contentResolver)) {
                            buff.append(row.toString());
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                // Progress counts cursor rows, not raw contacts, so it ends at the maximum set
                // from getCount.
                publishProgress(++progress);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        final Intent theIntent = new Intent(android.content.Intent.ACTION_SEND);

        final String theSubject = activity.getTitle() + " Contact Dump";
        final String theBody = buff.toString();

        theIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"dump@dev.example"});
        theIntent.putExtra(Intent.EXTRA_TEXT, theBody);
        theIntent.putExtra(Intent.EXTRA_SUBJECT, theSubject);
        theIntent.setType("message/rfc822");

        // startActivity runs only when some activity resolves the intent, so with no handler the
        // dump is silently discarded.
        Boolean intentSafe = activity.getPackageManager().queryIntentActivities(theIntent, 0).size() > 0;

        if (intentSafe) {
            activity.startActivity(theIntent);
        }
        return null;
    }
}
