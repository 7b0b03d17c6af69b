/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric,
 * the host here, does not have. It keeps contacts, raw contacts and data rows in SQLite and does
 * the real work of the calls the app makes, and only those. Compiled for the tests and the start,
 * never into the app.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1;
	private static final int RAW_CONTACTS = 2;
	private static final int RAW_CONTACT = 3;
	private static final int DATA = 4;
	private static final int DATA_ROW = 5;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
	}

	private static final String[] SCHEMA = {
		"create table contacts (_id integer primary key autoincrement, display_name text)",
		"create table raw_contacts (_id integer primary key autoincrement, contact_id integer,"
			+ " account_name text, account_type text, sourceid text, deleted integer not null default 0,"
			+ " times_contacted integer, last_time_contacted integer, starred integer,"
			+ " custom_ringtone text, send_to_voicemail integer)",
		"create table data (_id integer primary key autoincrement, raw_contact_id integer not null,"
			+ " mimetype text, is_primary integer default 0, is_super_primary integer default 0,"
			+ " data1 text, data2 text, data3 text, data4 text, data5 text, data6 text, data7 text,"
			+ " data8 text, data9 text, data10 text, data11 text, data12 text, data13 text, data14 text,"
			+ " data15 blob)",
		// the app names this view in its own SQL
		"create view view_raw_contacts as select * from raw_contacts",
		// a data row as the phone's provider gives it, with its raw contact's and contact's columns
		"create view view_data as select data.*, contact_id, account_name, account_type, display_name"
			+ " from data join raw_contacts on raw_contacts._id = raw_contact_id"
			+ " left join contacts on contacts._id = contact_id",
	};

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null name gives an in-memory database, so the contacts last only as long as this
		// provider, unlike Android's provider, which keeps them on disk.
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA)
					db.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		// Only the contacts, raw contacts, single raw contact and data URIs are served here; other
		// URIs, such as a single contact, throw, though Android's provider answers them.
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			table = "contacts";
			break;
		case RAW_CONTACT:
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
			// fall through
		case RAW_CONTACTS:
			table = "raw_contacts";
			break;
		case DATA:
			table = "view_data";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		long id;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			// a contact of its own, until its name joins it to another
			ContentValues contact = new ContentValues();
			contact.putNull("display_name");
			values.put("contact_id", db.insertOrThrow("contacts", null, contact));
			id = db.insertOrThrow("raw_contacts", null, values);
			break;
		case DATA:
			boolean isName = StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"));
			if (isName && values.getAsString(StructuredName.DISPLAY_NAME) == null)
				values.put(StructuredName.DISPLAY_NAME, join(values.getAsString(StructuredName.GIVEN_NAME),
						values.getAsString(StructuredName.FAMILY_NAME)));
			id = db.insertOrThrow("data", null, values);
			long rawId = values.getAsLong("raw_contact_id");
			// only a name row can change a contact's name
			if (isName) {
				aggregate(rawId, values.getAsString(StructuredName.DISPLAY_NAME));
				updateDisplayName(contactOf(rawId));
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only a single data row can be updated here; Android's provider also updates raw
		// contacts, contacts and other tables, where this stub throws.
		if (MATCHER.match(uri) != DATA_ROW)
			throw new IllegalArgumentException("Unknown URI " + uri);
		String[] id = {uri.getLastPathSegment()};
		Long contactId = longFor("select contact_id from view_data where _id=?", id);
		int count = db.update("data", values, DatabaseUtils.concatenateWhere(selection, "_id=?"),
				DatabaseUtils.appendSelectionArgs(selectionArgs, id));
		updateDisplayName(contactId);
		if (count > 0)
			notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] id = {uri.getLastPathSegment()};
		Long contactId;
		int count;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACT:
			contactId = longFor("select contact_id from raw_contacts where _id=?", id);
			// The raw contact row and its data rows are removed at once; Android's provider, for a
			// caller that is not a sync adapter, only sets the raw contact's deleted flag.
			count = db.delete("raw_contacts", DatabaseUtils.concatenateWhere(selection, "_id=?"),
					DatabaseUtils.appendSelectionArgs(selectionArgs, id));
			if (count > 0)
				db.delete("data", "raw_contact_id=?", id);
			dropIfEmpty(contactId);
			break;
		case DATA_ROW:
			contactId = longFor("select contact_id from view_data where _id=?", id);
			count = db.delete("data", DatabaseUtils.concatenateWhere(selection, "_id=?"),
					DatabaseUtils.appendSelectionArgs(selectionArgs, id));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		updateDisplayName(contactId);
		if (count > 0)
			notifyChange();
		return count;
	}

	/**
	 * Applies the batch whole or not at all, and notifies once at its end.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
			notifyChange();
		}
	}

	@Override
	public String getType(Uri uri) {
		// This stub gives null for every URI, unlike Android's provider, which returns the MIME
		// type of a contact, raw contact or data URI.
		return null;
	}

	@Override
	public void shutdown() {
		db.close();
	}

	/**
	 * As the phone's provider aggregates: a raw contact named as another contact joins it.
	 */
	private void aggregate(long rawId, String name) {
		if (name == null || name.length() == 0)
			return;
		Long contactId = contactOf(rawId);
		Long other = longFor("select _id from contacts where display_name=? and _id<>?",
				new String[] {name, String.valueOf(contactId)});
		if (other == null)
			return;
		ContentValues values = new ContentValues();
		values.put("contact_id", other);
		db.update("raw_contacts", values, "_id=?", new String[] {String.valueOf(rawId)});
		dropIfEmpty(contactId);
	}

	// A contact goes with its last raw contact.
	private void dropIfEmpty(Long contactId) {
		db.delete("contacts", "_id=? and not exists (select 1 from raw_contacts where contact_id=contacts._id)",
				new String[] {String.valueOf(contactId)});
	}

	/**
	 * A contact is named by its raw contacts' name rows, a primary one first.
	 */
	private void updateDisplayName(Long contactId) {
		if (contactId == null)
			return;
		db.execSQL("update contacts set display_name = (select data1 from view_data"
				+ " where contact_id=contacts._id and mimetype=? order by is_primary desc, raw_contact_id, _id limit 1)"
				+ " where _id=?", new Object[] {StructuredName.CONTENT_ITEM_TYPE, contactId});
	}

	private Long contactOf(long rawId) {
		return longFor("select contact_id from raw_contacts where _id=?", new String[] {String.valueOf(rawId)});
	}

	private Long longFor(String sql, String[] args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
		} finally {
			c.close();
		}
	}

	private static String join(String given, String family) {
		return ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
	}

	// While a batch runs, its end notifies once for all of its writes.
	private void notifyChange() {
		if (!db.inTransaction())
			getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}
}
