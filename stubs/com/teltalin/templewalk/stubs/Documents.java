/*
 * Stand-in for the system's documents provider behind the file saver (not a real one): a document
 * content://com.android.externalstorage.documents/document/NAME is the file NAME in the app's data
 * dir under documents/. It opens documents for writing and deletes them, as the recording download
 * asks through ContentResolver and DocumentsContract.
 */
package com.teltalin.templewalk.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

public final class Documents extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** Where the documents live, listed by the host with the app's other files. */
    static File directory(android.content.Context context) {
        return new File(context.getDataDir(), "documents");
    }

    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.startsWith(".")) throw new FileNotFoundException(uri.toString());
        File dir = directory(getContext());
        dir.mkdirs();
        return new File(dir, name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:deleteDocument".equals(method)) return null;
        try {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
            if (!file(uri).delete()) throw new IllegalStateException("No document " + uri);
        } catch (FileNotFoundException missing) {
            throw new IllegalArgumentException(missing);
        }
        return new Bundle();
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
