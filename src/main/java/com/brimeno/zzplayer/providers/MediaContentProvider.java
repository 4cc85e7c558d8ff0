/*
 * Content provider that exposes the media table of PlayerDBHelper's database for query, insert,
 * update and delete. The request URI never selects a table or row: callers filter only through
 * selection and selectionArgs, and the URI serves just for change notifications. Each write
 * notifies observers of the URI, so cursors returned by query, which register for that URI, can
 * reload.
 */
package com.brimeno.zzplayer.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.brimeno.zzplayer.data.PlayerDBHelper;

public class MediaContentProvider extends ContentProvider {

    /**
     * Created in onCreate; the database itself is opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null selection deletes every row of the table.
        int rows = db.delete("media", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, which becomes an exception. On success, the
        // new row id is appended to the request URI, so row 5 gives a URI ending in /5.
        long id = db.insert("media", null, values);
        Uri newUri = Uri.withAppendedPath(uri, String.valueOf(id));
        if (id < 0) {
            throw new IllegalArgumentException("Unknown Uri");
        } else {
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }
    }

    @Override
    public boolean onCreate() {
        this.dbHelper = new PlayerDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        queryBuilder.setTables("media");
        // No grouping or having clause is used; the rows come back exactly as the selection and
        // sort order request.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows = db.update("media", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

}
