/*
 * Holds the short form of a contacts Data row: ids, mime type, DATA1..DATA3, display name and the
 * raw contact's account, all read by column name from a cursor's current row. write copies the
 * mime type and DATA1..DATA3 into a ContentProviderOperation builder. equals, hashCode and isEmpty
 * work on those same few columns, ignoring letter case. DataRow extends this class by overriding
 * each of these methods and calling up to them.
 */
package com.norvitor.dcfd;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;

class DataShortRow {
    /**
     * Projection covering every column read looks up; the numbered positions belong to this array
     * only, since read finds columns by name.
     */
    public static String[] dataColumns = new String[]{
            ContactsContract.Data._ID,                // 0
            ContactsContract.Data.RAW_CONTACT_ID,     // 1
            ContactsContract.RawContacts.ACCOUNT_NAME,    // 2
            ContactsContract.RawContacts.ACCOUNT_TYPE,    // 3
            ContactsContract.Data.MIMETYPE,           // 4
            ContactsContract.Data.DATA1,              // 5
            ContactsContract.Data.DATA2,              // 6
            ContactsContract.Data.DATA3,              // 7
            ContactsContract.Data.DISPLAY_NAME,       // 8
    };

    public Long _ID;
    public Long RAW_CONTACT_ID;
    public String MIMETYPE;
    public String DATA1;
    public String DATA2;
    public String DATA3;
    public String DISPLAY_NAME;
    /**
     * Resolved in read through the shared AccountDataFactory instance from the raw contact's
     * account type and name.
     */
    public AccountData account;

    /**
     * read is overridable, so a subclass override runs here, before the subclass constructor body.
     */
    public DataShortRow(Cursor c) {
        read(c);
    }

    public void read(Cursor c) {
        _ID = DbUtils.getLong(c, ContactsContract.Data._ID);
        RAW_CONTACT_ID = DbUtils.getLong(c, ContactsContract.Data.RAW_CONTACT_ID);
        MIMETYPE = DbUtils.getString(c, ContactsContract.Data.MIMETYPE);
        DATA1 = DbUtils.getString(c, ContactsContract.Data.DATA1);
        DATA2 = DbUtils.getString(c, ContactsContract.Data.DATA2);
        DATA3 = DbUtils.getString(c, ContactsContract.Data.DATA3);
        DISPLAY_NAME = DbUtils.getString(c, ContactsContract.Data.DISPLAY_NAME);
        account = AccountDataFactory.getInstance().getAccount(
                DbUtils.getString(c, ContactsContract.RawContacts.ACCOUNT_TYPE),
                DbUtils.getString(c, ContactsContract.RawContacts.ACCOUNT_NAME)
        );
    }

    public void write(ContentProviderOperation.Builder builder) {
        builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE);
        builder.withValue(ContactsContract.Data.DATA1, DATA1);
        builder.withValue(ContactsContract.Data.DATA2, DATA2);
        builder.withValue(ContactsContract.Data.DATA3, DATA3);
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = this == o;
        if (!isEqual && o != null && getClass() == o.getClass()) {
            DataShortRow dataRow = (DataShortRow) o;
            // Only MIMETYPE and DATA1..DATA3 count, each matching when both are null or equal
            // ignoring case. _ID, RAW_CONTACT_ID, DISPLAY_NAME and account are left out.
            isEqual = (DATA1 != null ? DATA1.equalsIgnoreCase(dataRow.DATA1) : dataRow.DATA1 == null)
                    && (DATA2 != null ? DATA2.equalsIgnoreCase(dataRow.DATA2) : dataRow.DATA2 == null)
                    && (DATA3 != null ? DATA3.equalsIgnoreCase(dataRow.DATA3) : dataRow.DATA3 == null)
                    && (MIMETYPE != null ? MIMETYPE.equalsIgnoreCase(dataRow.MIMETYPE) : dataRow.MIMETYPE == null);
        }

        return isEqual;
    }

    /**
     * Hashes what equals compares, folding case as equalsIgnoreCase does, so equal rows hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = hashIgnoreCase(MIMETYPE);
        result = 31 * result + hashIgnoreCase(DATA1);
        result = 31 * result + hashIgnoreCase(DATA2);
        result = 31 * result + hashIgnoreCase(DATA3);
        return result;
    }

    /**
     * 0 for null; otherwise a hash of the value that ignores letter case.
     */
    protected static int hashIgnoreCase(String val) {
        int result = 0;
        if (val != null) {
            for (int i = 0; i < val.length(); i++) {
                // Upper- then lower-casing each char maps every pair that equalsIgnoreCase accepts
                // to one value; for example, "Ab" and "aB" both give 31*97 + 98 = 3105.
                result = 31 * result + Character.toLowerCase(Character.toUpperCase(val.charAt(i)));
            }
        }
        return result;
    }

    public boolean isEmpty() {
        // A null string and an empty string count alike; MIMETYPE is not checked.
        return isEmptyValue(DATA1)
                && isEmptyValue(DATA2)
                && isEmptyValue(DATA3);
    }

    protected boolean isEmptyValue(String val) {
        return val == null || val.length() == 0;
    }

    @Override
    public String toString() {
        return "DataShortRow{"
                + "_ID=" + _ID
                + ", RAW_CONTACT_ID=" + RAW_CONTACT_ID
                + ", MIMETYPE='" + MIMETYPE + '\''
                + ", DATA1='" + DATA1 + '\''
                + ", DATA2='" + DATA2 + '\''
                + ", DATA3='" + DATA3 + '}';
    }
}
