/*
 * Exposes one SQLite table through a content provider: every operation ignores the Uri's path and
 * acts on the whole sms table, narrowed only by the given selection. The database helper is
 * created in onCreate, but the file is opened on the first query or write.
 * XTravel.isHasNoReadMessage queries is_read through SMS_URI.
 */
package com.zenrotro.xtravel.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The pushed messages, in SQLite: _id, msg_id (the order the message is about), title, message,
 * time and is_read ("true" once shown). Rows come back in insertion order.
 */
public class SMSProvider extends ContentProvider {

    /**
     * Must match the authority the provider is registered under, or SMS_URI resolves to no
     * provider.
     */
    private static final String AUTHORITY = "com.zenrotro.xtravel.provider.SMSProvider";
    public static final Uri SMS_URI = Uri.parse("content://" + AUTHORITY + "/sms");

    private static final String TABLE = "sms";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // onCreate of the helper runs only when sms.db does not exist yet; the schema is tied to
        // version 1.
        helper = new SQLiteOpenHelper(getContext(), "sms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // is_read is TEXT rather than a number, which is why readers compare it with
                // "true".
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT, "
                        + "title TEXT, message TEXT, time TEXT, is_read TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Defaulting to _id ASC gives the insertion order described above.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
                sortOrder == null ? "_id ASC" : sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which is reported as a null Uri.
        if (id < 0) {
            return null;
        }
        return ContentUris.withAppendedId(SMS_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row.
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A null selection updates every row.
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
