/*
 * A ContentProvider that stands in for the media store in tests. openFile opens the file held in
 * image read-only, whatever the URI, and delete records its selection with the first argument and
 * reports one row; the other operations do nothing. Both fields are static and shared by all
 * instances and tests, so a test sets image before any file is opened.
 */
package com.brimeno.android.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The device's media store for tests: serves {@link #image} as every thumbnail, writes down deletes. */
public class MediaStoreThumbProvider extends ContentProvider {
    public static File image;
    /**
     * Nothing here clears this list, so entries from earlier tests remain.
     */
    public static final List<String> deletes = new ArrayList<String>();

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/png"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * A null cursor: queries find nothing.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri uri, String s, String[] a) {
        // Entries read "<selection> <first argument>".
        deletes.add(s + " " + a[0]);
        return 1;
    }
}
