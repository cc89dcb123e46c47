/*
 * Content provider over a local SQLite database with two tables, accounts and messages, each
 * addressed by its URI. The table method maps a URI to its table. query, insert, update and delete
 * each run against that table, and every change notifies observers of the URI, so registered
 * cursors reload.
 */
package com.selterio.android.dbsqlitfor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MelodyProvider extends ContentProvider {
    public static final String AUTHORITY = "com.selterio.android.provider";
    public static final Uri ACCOUNTS_URI = Uri.parse("content://" + AUTHORITY + "/accounts");
    public static final Uri MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/messages");

    /**
     * Code 1 maps the accounts path and code 2 the messages path. Any other URI gets NO_MATCH,
     * which table turns into IllegalArgumentException.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, "accounts", 1);
        matcher.addURI(AUTHORITY, "messages", 2);
    }

    private DbHelper dbHelper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // onCreate runs only when no database file exists yet, so a schema change needs a
            // higher version here together with matching steps in onUpgrade.
            super(context, "melody.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // enabled is a text column. MelodyService selects rows with enabled = '1', so an
            // account must be stored with the string 1 to be connected.
            db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, password TEXT, enabled TEXT)");
            // The column names here match the keys that MessageStore.add puts; SQLite assigns _id.
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, packet_id TEXT, local_id INTEGER,"
                    + " jid TEXT, body TEXT, from_me INTEGER, msg_type TEXT, status TEXT, read INTEGER, groupchat INTEGER,"
                    + " thread TEXT, nick TEXT, file TEXT, progress INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static String table(Uri uri) {
        switch (matcher.match(uri)) {
            case 1:
                return "accounts";
            case 2:
                return "messages";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; the file is opened, and created on first
        // use, when a query or write first asks for it.
        dbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = dbHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the URI lets notifyChange from insert, update or delete tell this cursor's
        // observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite's insert returns -1 on failure, which gives a URI ending in /-1, and observers
        // are still notified.
        long id = dbHelper.getWritableDatabase().insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = dbHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = dbHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
