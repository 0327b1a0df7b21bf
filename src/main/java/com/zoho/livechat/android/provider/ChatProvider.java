/*
 * Serves the tables listed in ChatDatabase.TABLES through a ContentProvider. Each URI must name
 * exactly one table in a single path segment. Every call opens the shared database through
 * ChatDatabase, and each insert, update and delete notifies the URI's observers, which queries
 * register for.
 */
package com.zoho.livechat.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;

/**
 * Serves ChatDatabase's tables: content://AUTHORITY/TABLE.
 */
public class ChatProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Does no work at creation; the database opens on the first call that needs it.
        return true;
    }

    private SQLiteDatabase database() {
        return ChatDatabase.INSTANCE.getDatabase(getContext());
    }

    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (uri.getPathSegments().size() != 1 || !Arrays.asList(ChatDatabase.TABLES).contains(table)) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the URI so that the notifyChange calls below let its observers
        // reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database().insert(table(uri), null, values);
        // Observers are notified even when the insert failed; then insert returns -1, and null is
        // handed back.
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The count may be 0, which ChatDatabase's upsert helpers read as a cue to insert.
        int count = database().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
