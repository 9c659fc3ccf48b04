// Stand-in for the device's address book (Android's contacts provider behind ContactsContract),
// which the Robolectric host doesn't have: serves the contacts a run gives it, for the app's
// ContactHelper (Contacts, Data, Phone and Email queries).
package com.calnotro.mobile.stub.device;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The contacts live in an in-memory database: table contacts (_id, display_name, has_phone_number)
 * and table data (contact_id, mimetype, data1..data3) with the name, phone and e-mail rows of
 * ContactsContract's column names. The query's selection and order are the caller's own.
 */
public class DeviceContactsProvider extends DeviceProvider {
    private static final int CONTACTS = 1;
    private static final int DATA = 2;
    private static final int PHONES = 3;
    private static final int EMAILS = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
    }

    public DeviceContactsProvider() {
        super("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1, data2, data3)");
    }

    /** Registers a new, empty address book with Robolectric's content resolver and returns it. */
    public static DeviceContactsProvider install() {
        return Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * As install, filled from a text file: one contact a line, "name TAB mobile numbers TAB e-mails"
     * (numbers and e-mails separated by commas; empty fields allowed).
     */
    public static DeviceContactsProvider install(File file) throws Exception {
        DeviceContactsProvider provider = install();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] parts = (line + "\t\t").split("\t", -1);
            provider.add(parts[0].trim(), null, null, split(parts[1]), split(parts[2]));
        }
        return provider;
    }

    private static String[] split(String list) {
        return list.trim().length() == 0 ? new String[0] : list.trim().split("\\s*,\\s*");
    }

    /**
     * Adds a contact: its display name, the given and family names of its name row (null for
     * none), its mobile numbers and its e-mails. Returns its id (the app's cindex).
     */
    public long add(String displayName, String givenName, String familyName, String[] mobiles, String[] emails) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, displayName);
        contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, mobiles.length > 0 ? 1 : 0);
        long id = mDb.insert("contacts", null, contact);

        ContentValues name = data(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, displayName);
        name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
        name.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
        mDb.insert("data", null, name);
        for (String mobile : mobiles) {
            ContentValues phone = data(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, mobile);
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            mDb.insert("data", null, phone);
        }
        for (String email : emails) {
            mDb.insert("data", null, data(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email));
        }
        return id;
    }

    private static ContentValues data(long contactId, String mimeType, String data1) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put("data1", data1);
        return values;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == CONTACTS) {
            // The platform's LOCALIZED collation: case-insensitive order here.
            String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
            return mDb.query("contacts", projection, selection, selectionArgs, null, null, order);
        }
        if (match == DATA) {
            return mDb.query("data", projection, selection, selectionArgs, null, null, sortOrder == null ? "_id" : sortOrder);
        }
        if (match == PHONES || match == EMAILS) {
            String mimeType = match == PHONES ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            int count = selectionArgs == null ? 0 : selectionArgs.length;
            String[] args = new String[count + 1];
            args[0] = mimeType;
            if (count > 0) {
                System.arraycopy(selectionArgs, 0, args, 1, count);
            }
            String where = ContactsContract.Data.MIMETYPE + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
            return mDb.query("data", projection, where, args, null, null, sortOrder == null ? "_id" : sortOrder);
        }
        return null;
    }

    /** Closes the address book's database (a run calls it when it is done with the provider). */
    @Override
    public void shutdown() {
        mDb.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
