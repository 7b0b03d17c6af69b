/*
 * Reads one typed value from a cursor's current row by column name, for the row classes and the
 * list adapter. Every getter catches any Throwable, including the exception getColumnIndexOrThrow
 * raises for a column missing from the projection. It logs the error under the DCFD tag and
 * returns a default: null for strings and blobs, 0 for ints and longs. A 0 or null result
 * therefore cannot tell a failed read from a stored value.
 */
package com.norvitor.dcfd;

import android.database.Cursor;
import android.util.Log;

public class DbUtils {
    public static String getString(Cursor c, String colName) {
        String value = null;
        try {
            value = c.getString(c.getColumnIndexOrThrow(colName));
        } catch (Throwable tr) {
            Log.e("DCFD", "Error getting data from column.", tr);
        }
        return value;
    }

    public static int getInt(Cursor c, String colName) {
        int value = 0;
        try {
            value = c.getInt(c.getColumnIndexOrThrow(colName));
        } catch (Throwable tr) {
            Log.e("DCFD", "Error getting data from column.", tr);
        }
        return value;
    }

    public static long getLong(Cursor c, String colName) {
        long value = 0;
        try {
            value = c.getLong(c.getColumnIndexOrThrow(colName));
        } catch (Throwable tr) {
            Log.e("DCFD", "Error getting data from column.", tr);
        }
        return value;
    }

    public static byte[] getBlob(Cursor c, String colName) {
        byte[] value = null;
        try {
            value = c.getBlob(c.getColumnIndexOrThrow(colName));
        } catch (Throwable tr) {
            Log.e("DCFD", "Error getting data from column.", tr);
        }
        return value;
    }
}
