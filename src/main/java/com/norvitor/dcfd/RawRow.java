/*
 * Holds one raw contact's RawContacts columns together with a lazily loaded cache of its Data
 * rows. A RawRow comes from a cursor already on a row or from a raw contact ID. readDataRows must
 * run before removeDuplicateRows or getName, since both work on the cache. write and
 * removeDuplicateRows only fill a builder or an operation list that the caller supplies and later
 * applies.
 */
package com.norvitor.dcfd;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;

// RawContact Contact Data Row

class RawRow {
    /**
     * Projection shared by both constructors and by other raw-contact queries; read and write walk
     * it by index, so its order must match the fields and their index comments.
     */
    public static String[] rawColumns = {ContactsContract.RawContacts._ID, // 0
            ContactsContract.RawContacts.CONTACT_ID, // 1
            ContactsContract.RawContacts.TIMES_CONTACTED, // 2
            ContactsContract.RawContacts.LAST_TIME_CONTACTED, // 3
            ContactsContract.RawContacts.STARRED, // 4
            ContactsContract.RawContacts.CUSTOM_RINGTONE, // 5
            ContactsContract.RawContacts.SEND_TO_VOICEMAIL, // 6
            ContactsContract.RawContacts.ACCOUNT_NAME, // 7
            ContactsContract.RawContacts.ACCOUNT_TYPE // 8
    };

    public Long _ID; // 0
    public Long CONTACT_ID; // 1
    public Integer TIMES_CONTACTED; // 2
    public Long LAST_TIME_CONTACTED; // 3
    public Integer STARRED; // 4
    public String CUSTOM_RINGTONE; // 5
    public Integer SEND_TO_VOICEMAIL; // 6
    public String ACCOUNT_NAME; // 7
    public String ACCOUNT_TYPE; // 8

    /**
     * Null means the Data rows are not loaded yet, which is distinct from a loaded empty list;
     * readDataRows and removeDuplicateRows depend on that difference.
     */
    private ArrayList<DataRow> dataRows = null;

    public class NoSuchContact extends Exception {

    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned and must carry
     * every rawColumns name; the cursor is left open.
     */
    public RawRow(Cursor cur) {
        read(cur);
    }
    /**
     * Compares name and type ignoring case; the argument's name and type must be non-null, because
     * equalsIgnoreCase is called on them.
     */
    public boolean isSameAccount(RawRow rawrow) {
        return rawrow.ACCOUNT_NAME.equalsIgnoreCase(this.ACCOUNT_NAME) && rawrow.ACCOUNT_TYPE.equalsIgnoreCase(this.ACCOUNT_TYPE);
    }
    /**
     * Reads only the first row found under the RawContacts URI with rawID appended; a null cursor
     * or no row throws NoSuchContact, and the cursor is closed either way.
     */
    public RawRow(ContentResolver cr, long rawID) throws NoSuchContact {
        Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawID);
        Cursor c = null;
        try {
            c = cr.query(uri, rawColumns, null, null, null);
            if (c == null || !c.moveToFirst()) {
                throw new NoSuchContact(); // there should always be one of these
            }
            read(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void read(Cursor cur) {
        // i steps through rawColumns in order, so moving a line or a column shifts every later
        // field.
        int i = 0;
        _ID = DbUtils.getLong(cur, rawColumns[i++]);
        CONTACT_ID = DbUtils.getLong(cur, rawColumns[i++]);
        TIMES_CONTACTED = DbUtils.getInt(cur, rawColumns[i++]);
        LAST_TIME_CONTACTED = DbUtils.getLong(cur, rawColumns[i++]);
        STARRED = DbUtils.getInt(cur, rawColumns[i++]);
        CUSTOM_RINGTONE = DbUtils.getString(cur, rawColumns[i++]);
        SEND_TO_VOICEMAIL = DbUtils.getInt(cur, rawColumns[i++]);
        ACCOUNT_NAME = DbUtils.getString(cur, rawColumns[i++]);
        ACCOUNT_TYPE = DbUtils.getString(cur, rawColumns[i++]);
    }

    public void write(ContentProviderOperation.Builder builder) {
        // Starting at 2 keeps _ID and CONTACT_ID out of the builder; the other seven columns go in
        // rawColumns order.
        int i = 2;
        builder.withValue(rawColumns[i++], TIMES_CONTACTED); // 2
        builder.withValue(rawColumns[i++], LAST_TIME_CONTACTED); // 3
        builder.withValue(rawColumns[i++], STARRED); // 4
        builder.withValue(rawColumns[i++], CUSTOM_RINGTONE); // 5
        builder.withValue(rawColumns[i++], SEND_TO_VOICEMAIL); // 6
        builder.withValue(rawColumns[i++], ACCOUNT_NAME); // 7
        builder.withValue(rawColumns[i++], ACCOUNT_TYPE);
    }

    public ArrayList<DataRow> readDataRows(ContentResolver cr) {
        // Later calls return the cached list without querying. Because the list is assigned before
        // the query, a null cursor or a failed query leaves an empty list cached.
        if (dataRows != null) {
            return dataRows;
        } else {
            dataRows = new ArrayList<DataRow>();
        }

        Cursor c = null;
        try {
            c = cr.query(ContactsContract.Data.CONTENT_URI, DataRow.dataColumns, ContactsContract.Data.RAW_CONTACT_ID
                    + "=?", new String[]{Long.toString(_ID)}, null);
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    DataRow dr = new DataRow(c);
                    // Empty rows are dropped here, so they never reach duplicate removal or
                    // getName.
                    if (!dr.isEmpty()) {
                        dataRows.add(dr);
                    }
                    c.moveToNext();
                }
            }
            return dataRows;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Only appends delete operations to ops; nothing is applied here. Returns how many deletes
     * were queued. Afterwards dataRows holds one row per set of equal rows, in HashMap order rather
     * than query order.
     */
    public int removeDuplicateRows(ArrayList<ContentProviderOperation> ops) {
        if (dataRows == null) {
            throw new IllegalStateException("Cannot call removeDuplicateRows before calling readDataRows");
        }
        int dupeDataFound = 0;
        HashMap<DataRow, DataRow> rowMap = new HashMap<DataRow, DataRow>();
        for (DataRow dr : dataRows) {
            // Rows are matched on equals(), which ignores letter case.
            if (rowMap.containsKey(dr)) {
                // For rows A, B and a later A2 equal to A, one delete is queued, for A2's _ID, and
                // 1 is returned; the first-seen row of each set is never deleted.
                dupeDataFound++;
                Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dr._ID);
                ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(uri);
                ops.add(op.build());
            }
            rowMap.put(dr, dr);
        }
        dataRows.clear();
        for (DataRow dr : rowMap.values()) {
            dataRows.add(dr);
        }
        return dupeDataFound;
    }

    @Override
    public String toString() {
        // dataRows prints as null until readDataRows has run.
        return "RawRow{" + "_ID=" + _ID + ", CONTACT_ID=" + CONTACT_ID + ", TIMES_CONTACTED=" + TIMES_CONTACTED
                + ", LAST_TIME_CONTACTED=" + LAST_TIME_CONTACTED + ", STARRED=" + STARRED + ", CUSTOM_RINGTONE='"
                + CUSTOM_RINGTONE + '\'' + ", SEND_TO_VOICEMAIL=" + SEND_TO_VOICEMAIL + ", ACCOUNT_NAME='"
                + ACCOUNT_NAME + '\'' + ", ACCOUNT_TYPE='" + ACCOUNT_TYPE + '\'' + ", dataRows=" + dataRows + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Equality ignores _ID and the two contact-history columns, compares strings
        // case-sensitively and includes the cached dataRows, so a loaded copy and an unloaded copy
        // of one raw contact are unequal.
        RawRow rawRow = (RawRow) o;

        if (ACCOUNT_NAME != null ? !ACCOUNT_NAME.equals(rawRow.ACCOUNT_NAME) : rawRow.ACCOUNT_NAME != null) {
            return false;
        }
        if (ACCOUNT_TYPE != null ? !ACCOUNT_TYPE.equals(rawRow.ACCOUNT_TYPE) : rawRow.ACCOUNT_TYPE != null) {
            return false;
        }
        if (CONTACT_ID != null ? !CONTACT_ID.equals(rawRow.CONTACT_ID) : rawRow.CONTACT_ID != null) {
            return false;
        }
        if (CUSTOM_RINGTONE != null ? !CUSTOM_RINGTONE.equals(rawRow.CUSTOM_RINGTONE) : rawRow.CUSTOM_RINGTONE != null) {
            return false;
        }
        if (SEND_TO_VOICEMAIL != null ? !SEND_TO_VOICEMAIL.equals(rawRow.SEND_TO_VOICEMAIL)
                : rawRow.SEND_TO_VOICEMAIL != null) {
            return false;
        }
        if (STARRED != null ? !STARRED.equals(rawRow.STARRED) : rawRow.STARRED != null) {
            return false;
        }
        if (dataRows != null ? !dataRows.equals(rawRow.dataRows) : rawRow.dataRows != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal RawRows get equal hashes; the
        // hash changes when dataRows is loaded or deduplicated.
        int result = SEND_TO_VOICEMAIL != null ? SEND_TO_VOICEMAIL.hashCode() : 0;
        result = 31 * result + (ACCOUNT_NAME != null ? ACCOUNT_NAME.hashCode() : 0);
        result = 31 * result + (ACCOUNT_TYPE != null ? ACCOUNT_TYPE.hashCode() : 0);
        result = 31 * result + (dataRows != null ? dataRows.hashCode() : 0);
        return result;
    }

    /**
     * Returns the first StructuredName row's DISPLAY_NAME, or the placeholder if there is none. A
     * null dataRows throws NullPointerException, so readDataRows must run first.
     */
    public String getName() {
        String retval = "- no name found -";
        for (DataRow dr : dataRows) {
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(dr.MIMETYPE)) {
                retval = dr.DISPLAY_NAME;
                break;
            }
        }
        return retval;
    }
}
