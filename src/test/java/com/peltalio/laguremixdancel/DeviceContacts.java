package com.peltalio.laguremixdancel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

/**
 * The device's part (as AppHost): the device's contacts, a few of its own in name order (ids 1, 2,
 * 3); each keeps the ringtone that the app gives it. AppHost.prepare() registers it.
 */
public class DeviceContacts extends ContentProvider {
    private static final String[] NAMES = {"Ann", "Ben", "Cleo"};
    /**
     * Index i holds the ringtone of contact id i + 1. All start null and live only in memory while
     * the provider exists.
     */
    private final String[] ringtones = new String[NAMES.length];

    @Override public boolean onCreate() { return true; }

    /** Each contact's id, name and ringtone. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.CUSTOM_RINGTONE});
        // Ids are one-based, so Ann is 1 and Cleo is 3. update() subtracts 1 to undo this.
        for (int i = 0; i < NAMES.length; i++) c.addRow(new Object[]{i + 1, NAMES[i], ringtones[i]});
        return c;
    }

    /** The ringtone of the contact whose id is the one argument. */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Only args[0] is read and the selection is ignored. A missing argument or a non-number
        // throws.
        int i = Integer.parseInt(args[0]) - 1;
        // Ids outside 1..3 change nothing and report 0 rows updated.
        if (i < 0 || i >= NAMES.length) return 0;
        ringtones[i] = values.getAsString(Contacts.CUSTOM_RINGTONE);
        return 1;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public String getType(Uri uri) { return null; }
}
