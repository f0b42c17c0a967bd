// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric lacks. The
// start or a test registers it through Robolectric (Robolectric.setupContentProvider(ContactsStandIn.class,
// ContactsContract.AUTHORITY)) and fills it with addContact. It answers queries on Contacts.CONTENT_URI,
// Email.CONTENT_URI and Phone.CONTENT_URI from an in-memory SQLite database, so the callers' selections, arguments
// and sort orders apply as they would on a device. It starts empty, like a device without contacts.
package com.quavoria.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int EMAILS = 2;
	private static final int PHONES = 3;

	private static final class Contact {
		final long id;
		final String name;
		final boolean visible;
		final String[] emails;
		final String[] phones;

		Contact(long id, String name, boolean visible, String[] emails, String[] phones) {
			this.id = id;
			this.name = name;
			this.visible = visible;
			this.emails = emails;
			this.phones = phones;
		}
	}

	private static final List<Contact> contacts = new ArrayList<Contact>();
	private static int version = 0;

	private static SQLiteDatabase db;
	private static int dbVersion = -1;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Adds a contact in a visible group with the given emails and phone numbers (either may be null); returns its id.
	 */
	public static long addContact(String name, String[] emails, String[] phones) {
		return add(name, true, emails, phones);
	}

	/**
	 * Adds a contact that belongs to no visible group (e.g. one only synced from another account).
	 */
	public static long addHiddenContact(String name, String[] emails, String[] phones) {
		return add(name, false, emails, phones);
	}

	private static synchronized long add(String name, boolean visible, String[] emails, String[] phones) {
		long id = contacts.size() + 1;
		contacts.add(new Contact(id, name, visible, emails != null ? emails : new String[0], phones != null ? phones : new String[0]));
		version++;
		return id;
	}

	public static synchronized void reset() {
		contacts.clear();
		version++;
	}

	@Override
	public boolean onCreate() {
		matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		matcher.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		return true;
	}

	/**
	 * The tables are built again from the added contacts whenever they changed (or the database was closed).
	 */
	private static synchronized SQLiteDatabase database() {
		if (db != null && db.isOpen() && dbVersion == version) {
			return db;
		}
		if (db != null && db.isOpen()) {
			db.close();
		}
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, in_visible_group INTEGER,"
				+ " has_phone_number INTEGER, photo_thumb_uri TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 INTEGER, data4 TEXT)");
		// Only these columns exist, so naming any other column in a projection, selection or sort
		// order (lookup, say) is an SQLite error here, while a device has it.
		String columns = "data._id AS _id, contact_id, mimetype, data1, data2, data4, display_name, in_visible_group,"
				+ " has_phone_number, photo_thumb_uri";
		db.execSQL("CREATE VIEW emails AS SELECT " + columns + " FROM data JOIN contacts ON contacts._id = contact_id"
				+ " WHERE mimetype = '" + Email.CONTENT_ITEM_TYPE + "'");
		db.execSQL("CREATE VIEW phones AS SELECT " + columns + " FROM data JOIN contacts ON contacts._id = contact_id"
				+ " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		for (Contact contact : contacts) {
			ContentValues row = new ContentValues();
			row.put("_id", contact.id);
			row.put("display_name", contact.name);
			row.put("in_visible_group", contact.visible ? 1 : 0);
			row.put("has_phone_number", contact.phones.length > 0 ? 1 : 0);
			db.insert("contacts", null, row);
			for (String email : contact.emails) {
				insertData(contact.id, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
			}
			for (String phone : contact.phones) {
				insertData(contact.id, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE);
			}
		}
		dbVersion = version;
		return db;
	}

	private static void insertData(long contactId, String mimeType, String value, int type) {
		ContentValues row = new ContentValues();
		row.put("contact_id", contactId);
		row.put("mimetype", mimeType);
		row.put("data1", value);
		// Every email is TYPE_HOME and every phone TYPE_MOBILE, and data4 stays null, where a
		// device fills in Phone.NORMALIZED_NUMBER.
		row.put("data2", type);
		db.insert("data", null, row);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		switch (matcher.match(uri)) {
			case CONTACTS:
				table = "contacts";
				break;
			case EMAILS:
				table = "emails";
				break;
			case PHONES:
				table = "phones";
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return database().query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		switch (matcher.match(uri)) {
			case CONTACTS:
				return ContactsContract.Contacts.CONTENT_TYPE;
			case EMAILS:
				return Email.CONTENT_TYPE;
			case PHONES:
				return Phone.CONTENT_TYPE;
			default:
				return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A device's provider accepts writes; this one refuses them all.
		throw new UnsupportedOperationException("read-only stand-in; use addContact");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only stand-in; use reset");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only stand-in");
	}
}
