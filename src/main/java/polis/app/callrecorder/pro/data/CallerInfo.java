/*
 * Looks a phone number up through the contacts PhoneLookup filter URI and returns a contact's name
 * or photo. Both public methods go through lookup, which queries one column, reads the first
 * matching row and always closes the cursor. A photo needs a second step: the found _ID becomes a
 * contact URI, whose photo stream is decoded.
 */
package polis.app.callrecorder.pro.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Looks a phone number up in the contacts.
 */
public class CallerInfo {
    private final Context context;


    public CallerInfo(Context context) {
        this.context = context;
    }


    /** The contact's display name, or "unknown" when no contact has the number. */
    public String getContactName(String number) {
        String name = lookup(number, ContactsContract.PhoneLookup.DISPLAY_NAME);
        return name == null ? "unknown" : name;
    }


    /** The contact's photo, or null when there is no contact or no photo. */
    public Bitmap getContactPhoto(String number) {
        // Each call queries the contacts again; RecordingsAdapter calls this and getContactName
        // for every row it binds.
        String id = lookup(number, ContactsContract.PhoneLookup._ID);
        if (id == null)
            return null;
        // The lookup's _ID is the contact's id, so it can address the Contacts table directly.
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
        InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(), contact);
        return photo == null ? null : BitmapFactory.decodeStream(photo);
    }


    private String lookup(String number, String column) {
        // Uri.encode keeps characters such as + or # in the number from breaking the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
