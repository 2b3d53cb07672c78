/*
 * Serves JPEG capture files from a "feedback/capture" folder under the app cache through content
 * URIs. uri turns a file into a URI that carries only its name, and file maps a URI back into that
 * folder only when the name matches the shot-<digits>.jpg pattern. openFile and query both go
 * through file, so they reach no other path. Reads need an existing file, writes create one, and
 * query reports its name and size. Insert, delete and update change nothing.
 */
package com.selraren.gtwall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Exposes only app-private feedback capture files. */
public final class FeedbackProvider extends ContentProvider {
    static final String AUTHORITY = "com.selraren.gtwall.feedback";

    /**
     * The folder is created on every call, and the result of mkdirs is ignored, so a failure only
     * shows up later, when the file is opened.
     */
    static File dir(Context context) {
        File out = new File(new File(context.getCacheDir(), "feedback"), "capture");
        out.mkdirs();
        return out;
    }

    static Uri uri(File file) {
        // Only the file name goes into the URI. The parent folder is dropped, and file() rebuilds
        // it from dir when the URI comes back.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(file.getName()));
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null) throw new FileNotFoundException(String.valueOf(uri));
        // parseMode sets the write-only bit for "rw" as well as "w", so any mode with writing
        // counts as a write and gets MODE_CREATE. Reads of a missing file fail early.
        int bits = ParcelFileDescriptor.parseMode(mode);
        boolean write = (bits & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0;
        if (!write && !file.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(file, write ? (bits | ParcelFileDescriptor.MODE_CREATE) : bits);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        File file = file(uri);
        if (file == null) return null;
        // A null projection yields both openable columns, and any other requested column stays
        // null in the single row.
        String[] names = columns == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : columns;
        MatrixCursor cursor = new MatrixCursor(names, 1);
        Object[] row = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(names[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(names[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * The type is the same for every URI, including ones that file() rejects.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    private File file(Uri uri) {
        String name = uri.getLastPathSegment();
        // The pattern allows no path separators and no dot other than the one before "jpg", so the
        // result always sits directly inside dir. A missing context also yields null.
        if (getContext() == null || name == null || !name.matches("shot-[0-9]{8,20}\\.jpg")) return null;
        return new File(dir(getContext()), name);
    }
}
