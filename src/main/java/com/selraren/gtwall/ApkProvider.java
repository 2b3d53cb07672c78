/*
 * Serves APK files from the update/ directory under the app cache through content Uris built by
 * uri(), and resolves each request by file name alone. query() and openFile() both go through
 * file(), which only accepts existing regular files whose names match the GTWall-*.apk pattern.
 * Every other operation returns null or zero and changes nothing.
 */
package com.selraren.gtwall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 缓存目录 update/ 下 GTWall-*.apk 安装包的只读内容出口：只认符合命名的文件名，
 * 防路径穿越；不支持写入、插入、删除。
 */
public final class ApkProvider extends ContentProvider {

    static final String AUTHORITY = "com.selraren.gtwall.apk";
    private static final String MIME = "application/vnd.android.package-archive";

    /** 按文件名构造该 APK 的内容 Uri */
    static Uri uri(File f) {
        // Only the encoded file name goes into the Uri; file() rebuilds the full path from the
        // cache directory.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(f.getName()));
    }

    /** 文件名 → 缓存目录内文件；不符 GTWall-*.apk 命名或无此文件回 null（防路径穿越） */
    private File file(Uri uri) {
        // The pattern allows only letters, digits, dots and hyphens between the prefix and ".apk",
        // with no '/', so the name always resolves to a file directly inside update/.
        String name = uri.getLastPathSegment();
        if (getContext() == null || name == null
                || !name.matches("GTWall-[0-9A-Za-z.\\-]+\\.apk")) return null;
        File f = new File(new File(getContext().getCacheDir(), "update"), name);
        return f.isFile() ? f : null;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, since the cache directory is looked up on each request.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return MIME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] selArgs, String sort) {
        File f = file(uri);
        if (f == null) return null;
        // Without a projection, the display name and size columns are returned. Requested columns
        // other than these two come back null.
        String[] cols = projection != null ? projection
                : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        c.addRow(row);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted; "w", "rw" and every other mode throw SecurityException.
        if (!"r".equals(mode)) throw new SecurityException("只读");
        File f = file(uri);
        if (f == null) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) {
        return 0;
    }
}
