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
import java.io.IOException;

/** Read-only access to received files under the app's external files dir. */
public final class ReceivedProvider extends ContentProvider {
    static final String AUTHORITY = "com.selraren.gtwall.files";

    private static File root(Context c) {
        return new File(c.getExternalFilesDir(null), "GT远程");
    }

    static Uri uri(Context c, File f) {
        File root = root(c);
        String base = root.getAbsolutePath(), path = f.getAbsolutePath();
        // For example, root/sub/a.pdf gives rel "/sub/a.pdf" and the segments "sub" and "a.pdf". A
        // file outside root keeps only its name, so its URI resolves to root/name.
        String rel = path.startsWith(base) ? path.substring(base.length()) : f.getName();
        Uri.Builder b = new Uri.Builder().scheme("content").authority(AUTHORITY);
        // Splitting on "/" yields an empty first part from the leading slash, which is skipped.
        for (String part : rel.split("/")) if (!part.isEmpty()) b.appendPath(part);
        return b.build();
    }

    private File file(Uri uri) {
        Context c = getContext();
        // Returns null before the provider is attached to a context, so callers report not found.
        if (c == null) return null;
        File root = root(c), f = root;
        for (String s : uri.getPathSegments()) {
            if (s.isEmpty() || s.equals(".") || s.equals("..")) return null;
            f = new File(f, s);
        }
        try {
            // Comparing canonical paths resolves symlinks. The appended separator rejects the root
            // itself and sibling folders whose names only begin with the root's name.
            if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) return null;
        } catch (IOException e) {
            return null;
        }
        return f.isFile() ? f : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return RemoteTools.mimeOf(String.valueOf(uri.getLastPathSegment()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f = file(uri);
        if (f == null) return null;
        // A null projection defaults to the display name and size columns. Requested columns other
        // than those two stay null in the single row.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "w" or "rw", throws a SecurityException before
        // the path is resolved.
        if (!"r".equals(mode)) throw new SecurityException("只读");
        File f = file(uri);
        if (f == null) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
