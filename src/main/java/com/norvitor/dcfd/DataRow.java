/*
 * Holds one full row of the contacts Data table: the parent supplies ids, MIMETYPE, DATA1..DATA3,
 * display name and account, and this subclass adds the two primary flags and DATA4..DATA15. A row
 * is filled by column name from a cursor's current position and copied into a
 * ContentProviderOperation builder by write. equals and hashCode look only at MIMETYPE and the
 * DATA columns, ignoring letter case, and never at the ids, flags, display name or account. As a
 * result, the same content under two raw contacts compares equal. isEmpty reports a row whose DATA
 * columns hold nothing.
 */
package com.norvitor.dcfd;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.Arrays;

class DataRow extends DataShortRow {
    /**
     * Projection for a query whose cursor can feed read, listing every column read uses, including
     * the account columns the parent needs. The numbered positions belong to this array only,
     * since read finds columns by name. This static field hides the parent's shorter list of the
     * same name, so callers pick one by the class they name.
     */
    public static String[] dataColumns = new String[]{
            ContactsContract.Data._ID,                // 0
            ContactsContract.Data.RAW_CONTACT_ID,     // 1
            ContactsContract.RawContacts.ACCOUNT_NAME,    // 2
            ContactsContract.RawContacts.ACCOUNT_TYPE,    // 3
            ContactsContract.Data.MIMETYPE,           // 4
            ContactsContract.Data.IS_PRIMARY,         // 5
            ContactsContract.Data.IS_SUPER_PRIMARY,   // 6
            ContactsContract.Data.DATA1,              // 7
            ContactsContract.Data.DATA2,              // 8
            ContactsContract.Data.DATA3,              // 9
            ContactsContract.Data.DATA4,              // 10
            ContactsContract.Data.DATA5,              // 11
            ContactsContract.Data.DATA6,              // 12
            ContactsContract.Data.DATA7,              // 13
            ContactsContract.Data.DATA8,              // 14
            ContactsContract.Data.DATA9,              // 15
            ContactsContract.Data.DATA10,             // 16
            ContactsContract.Data.DATA11,             // 17
            ContactsContract.Data.DATA12,             // 18
            ContactsContract.Data.DATA13,             // 19
            ContactsContract.Data.DATA14,             // 20
            ContactsContract.Data.DATA15,             // 21
            ContactsContract.Data.DISPLAY_NAME,       // 22
    };
    /**
     * Boxed, but filled from DbUtils.getInt's primitive result, so after read these are never
     * null; a column missing from the cursor gives 0.
     */
    public Integer IS_PRIMARY;
    public Integer IS_SUPER_PRIMARY;
    public String DATA4;
    public String DATA5;
    public String DATA6;
    public String DATA7;
    public String DATA8;
    public String DATA9;
    public String DATA10;
    public String DATA11;
    public String DATA12;
    public String DATA13;
    public String DATA14;
    /**
     * Read as a blob, unlike the other DATA columns, and compared and hashed by content rather
     * than by reference.
     */
    public byte[] DATA15;

    /**
     * The parent constructor already calls read, which dispatches to this override; this second
     * call reads the same current cursor row again and sets the same values.
     */
    public DataRow(Cursor c) {
        super(c);
        read(c);
    }

    @Override
    public void read(Cursor c) {
        // The parent fills its own fields and the account first; each getter below returns null or
        // 0 for a column absent from the cursor instead of throwing.
        super.read(c);
        IS_PRIMARY = DbUtils.getInt(c, ContactsContract.Data.IS_PRIMARY);
        IS_SUPER_PRIMARY = DbUtils.getInt(c, ContactsContract.Data.IS_SUPER_PRIMARY);
        DATA4 = DbUtils.getString(c, ContactsContract.Data.DATA4);
        DATA5 = DbUtils.getString(c, ContactsContract.Data.DATA5);
        DATA6 = DbUtils.getString(c, ContactsContract.Data.DATA6);
        DATA7 = DbUtils.getString(c, ContactsContract.Data.DATA7);
        DATA8 = DbUtils.getString(c, ContactsContract.Data.DATA8);
        DATA9 = DbUtils.getString(c, ContactsContract.Data.DATA9);
        DATA10 = DbUtils.getString(c, ContactsContract.Data.DATA10);
        DATA11 = DbUtils.getString(c, ContactsContract.Data.DATA11);
        DATA12 = DbUtils.getString(c, ContactsContract.Data.DATA12);
        DATA13 = DbUtils.getString(c, ContactsContract.Data.DATA13);
        DATA14 = DbUtils.getString(c, ContactsContract.Data.DATA14);
        DATA15 = DbUtils.getBlob(c, ContactsContract.Data.DATA15);
    }

    @Override
    public void write(ContentProviderOperation.Builder builder) {
        // The parent writes MIMETYPE and DATA1..DATA3; neither class writes _ID, RAW_CONTACT_ID or
        // the account, so anything linking the row to a raw contact must come from the builder's
        // caller.
        super.write(builder);
        // Null fields are passed through too, so every listed column is set on the operation,
        // including to null.
        builder.withValue(ContactsContract.Data.IS_PRIMARY, IS_PRIMARY);
        builder.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, IS_SUPER_PRIMARY);
        builder.withValue(ContactsContract.Data.DATA4, DATA4);
        builder.withValue(ContactsContract.Data.DATA5, DATA5);
        builder.withValue(ContactsContract.Data.DATA6, DATA6);
        builder.withValue(ContactsContract.Data.DATA7, DATA7);
        builder.withValue(ContactsContract.Data.DATA8, DATA8);
        builder.withValue(ContactsContract.Data.DATA9, DATA9);
        builder.withValue(ContactsContract.Data.DATA10, DATA10);
        builder.withValue(ContactsContract.Data.DATA11, DATA11);
        builder.withValue(ContactsContract.Data.DATA12, DATA12);
        builder.withValue(ContactsContract.Data.DATA13, DATA13);
        builder.withValue(ContactsContract.Data.DATA14, DATA14);
        builder.withValue(ContactsContract.Data.DATA15, DATA15);
    }

    @Override
    public boolean equals(Object o) {
        // The same instance short-circuits to true; otherwise only an object of exactly this class
        // is compared, so a DataShortRow never equals a DataRow even with matching columns.
        boolean isEqual = this == o;
        if (!isEqual && o != null && getClass() == o.getClass()) {
            DataRow dataRow = (DataRow) o;
            // Each String column matches when both are null or equalsIgnoreCase holds; for
            // example, DATA5 "Home" and "HOME" match. DATA15 uses Arrays.equals, which is true for
            // two nulls or equal bytes, and super.equals adds MIMETYPE and DATA1..DATA3.
            isEqual = (DATA10 != null ? DATA10.equalsIgnoreCase(dataRow.DATA10) : dataRow.DATA10 == null)
                    && (DATA11 != null ? DATA11.equalsIgnoreCase(dataRow.DATA11) : dataRow.DATA11 == null)
                    && (DATA12 != null ? DATA12.equalsIgnoreCase(dataRow.DATA12) : dataRow.DATA12 == null)
                    && (DATA13 != null ? DATA13.equalsIgnoreCase(dataRow.DATA13) : dataRow.DATA13 == null)
                    && (DATA14 != null ? DATA14.equalsIgnoreCase(dataRow.DATA14) : dataRow.DATA14 == null)
                    && (Arrays.equals(DATA15, dataRow.DATA15))
                    && (DATA4 != null ? DATA4.equalsIgnoreCase(dataRow.DATA4) : dataRow.DATA4 == null)
                    && (DATA5 != null ? DATA5.equalsIgnoreCase(dataRow.DATA5) : dataRow.DATA5 == null)
                    && (DATA6 != null ? DATA6.equalsIgnoreCase(dataRow.DATA6) : dataRow.DATA6 == null)
                    && (DATA7 != null ? DATA7.equalsIgnoreCase(dataRow.DATA7) : dataRow.DATA7 == null)
                    && (DATA8 != null ? DATA8.equalsIgnoreCase(dataRow.DATA8) : dataRow.DATA8 == null)
                    && (DATA9 != null ? DATA9.equalsIgnoreCase(dataRow.DATA9) : dataRow.DATA9 == null)
                    && super.equals(dataRow);
        }

        return isEqual;
    }

    /**
     * Extends the parent hash with DATA4..DATA15 using the usual multiply-by-31 chain, ignoring
     * letter case as equals does. DATA15 is hashed by content.
     */
    @Override
    public int hashCode() {
        // Seeding with the parent hash brings in MIMETYPE and DATA1..DATA3, which super.equals
        // compares; the flags stay out because equals ignores them.
        int result = super.hashCode();
        result = 31 * result + hashIgnoreCase(DATA4);
        result = 31 * result + hashIgnoreCase(DATA5);
        result = 31 * result + hashIgnoreCase(DATA6);
        result = 31 * result + hashIgnoreCase(DATA7);
        result = 31 * result + hashIgnoreCase(DATA8);
        result = 31 * result + hashIgnoreCase(DATA9);
        result = 31 * result + hashIgnoreCase(DATA10);
        result = 31 * result + hashIgnoreCase(DATA11);
        result = 31 * result + hashIgnoreCase(DATA12);
        result = 31 * result + hashIgnoreCase(DATA13);
        result = 31 * result + hashIgnoreCase(DATA14);
        result = 31 * result + (DATA15 != null ? Arrays.hashCode(DATA15) : 0);
        return result;
    }

    /**
     * True when every DATA string is null or zero-length and DATA15 is null or has no bytes.
     * MIMETYPE, the flags and ids are not checked, so a row holding only a mime type counts as
     * empty.
     */
    public boolean isEmpty() {
        return super.isEmpty()
                && isEmptyValue(DATA4)
                && isEmptyValue(DATA5)
                && isEmptyValue(DATA6)
                && isEmptyValue(DATA7)
                && isEmptyValue(DATA8)
                && isEmptyValue(DATA9)
                && isEmptyValue(DATA10)
                && isEmptyValue(DATA11)
                && isEmptyValue(DATA12)
                && isEmptyValue(DATA13)
                && isEmptyValue(DATA14)
                && (DATA15 == null || DATA15.length == 0);
    }

    @Override
    public String toString() {
        // Only non-null DATA columns are appended; DATA15 appears in the array's default string
        // form, not as its bytes.
        return "DataRow{"
                + "_ID=" + _ID
                + ", RAW_CONTACT_ID=" + RAW_CONTACT_ID
                + ", MIMETYPE='" + MIMETYPE + '\''
                + ", IS_PRIMARY=" + IS_PRIMARY
                + ", IS_SUPER_PRIMARY=" + IS_SUPER_PRIMARY
                + (DATA1 != null ? ", DATA1='" + DATA1 + "'" : "")
                + (DATA2 != null ? ", DATA2='" + DATA2 + "'" : "")
                + (DATA3 != null ? ", DATA3='" + DATA3 + "'" : "")
                + (DATA4 != null ? ", DATA4='" + DATA4 + "'" : "")
                + (DATA5 != null ? ", DATA5='" + DATA5 + "'" : "")
                + (DATA6 != null ? ", DATA6='" + DATA6 + "'" : "")
                + (DATA7 != null ? ", DATA7='" + DATA7 + "'" : "")
                + (DATA8 != null ? ", DATA8='" + DATA8 + "'" : "")
                + (DATA9 != null ? ", DATA9='" + DATA9 + "'" : "")
                + (DATA10 != null ? ", DATA10='" + DATA10 + "'" : "")
                + (DATA11 != null ? ", DATA11='" + DATA11 + "'" : "")
                + (DATA12 != null ? ", DATA12='" + DATA12 + "'" : "")
                + (DATA13 != null ? ", DATA13='" + DATA13 + "'" : "")
                + (DATA14 != null ? ", DATA14='" + DATA14 + "'" : "")
                + (DATA15 != null ? ", DATA15=" + DATA15 : "")
                + '}';
    }
}
