/*
 * SQLite store of recordings: one table in recordings.db, created at version 1. Writes go through
 * addRecording and deleteRecording. Every list query hands its cursor to read, which maps each row
 * to a Recording and closes the cursor. Lists sort newest call first, whatever the insert order.
 * getLatestRecording instead takes the highest id, which is the row inserted last.
 */
package polis.app.callrecorder.pro.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorded calls, one row each. Lists come newest call first.
 */
public class RecordingsDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "recordings";
    /**
     * The id tie-break keeps rows with equal call times in a fixed order, newest insert first.
     * Example: times 1000, 3000 and 2000, inserted in that order, list as 3000, 2000, 1000.
     */
    private static final String ORDER = "call_time DESC, id DESC";


    public RecordingsDatabase(Context context) {
        super(context, "recordings.db", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_name TEXT, phone_number TEXT, call_state TEXT, call_time INTEGER,"
                + " duration INTEGER, file_path TEXT)");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    public void addRecording(Recording recording) {
        // The id column is left out so that AUTOINCREMENT assigns it; the Recording's own id is
        // ignored.
        ContentValues values = new ContentValues();
        values.put("contact_name", recording.getContactName());
        values.put("phone_number", recording.getPhoneNumber());
        values.put("call_state", recording.getCallState());
        values.put("call_time", recording.getCallTime());
        values.put("duration", recording.getDuration());
        values.put("file_path", recording.getFilePath());
        getWritableDatabase().insert(TABLE, null, values);
    }


    public List<Recording> getAllRecordings() {
        return read(getReadableDatabase().query(TABLE, null, null, null, null, null, ORDER));
    }


    /** The rows whose number or contact name contains query. */
    public List<Recording> searchRecordings(String query) {
        // The query is bound inside the LIKE pattern, so % and _ in it act as wildcards. An empty
        // query matches every row whose number or name is not null.
        String like = "%" + query + "%";
        return read(getReadableDatabase().query(TABLE, null,
                "phone_number LIKE ? OR contact_name LIKE ?", new String[]{like, like},
                null, null, ORDER));
    }


    /** The last added row, or null when there is none. */
    public Recording getLatestRecording() {
        // This orders by id, not by call time, and limits the result to one row, so it returns the
        // row inserted last even when its call is older.
        List<Recording> latest = read(getReadableDatabase().query(TABLE, null, null, null,
                null, null, "id DESC", "1"));
        return latest.isEmpty() ? null : latest.get(0);
    }


    public void deleteRecording(Recording recording) {
        getWritableDatabase().delete(TABLE, "id = ?",
                new String[]{String.valueOf(recording.getId())});
    }


    private List<Recording> read(Cursor cursor) {
        List<Recording> recordings = new ArrayList<>();
        while (cursor.moveToNext()) {
            recordings.add(new Recording(
                    cursor.getString(cursor.getColumnIndexOrThrow("contact_name")),
                    cursor.getString(cursor.getColumnIndexOrThrow("phone_number")),
                    cursor.getString(cursor.getColumnIndexOrThrow("call_state")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("call_time")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("duration")),
                    cursor.getString(cursor.getColumnIndexOrThrow("file_path")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("id"))));
        }
        cursor.close();
        return recordings;
    }
}
