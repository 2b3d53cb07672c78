/*
 * Serves image files from the cache subfolder "clip" as read-only content URIs. name() builds the
 * file names. file() resolves a URI only when its last segment matches that naming pattern and the
 * file exists. openFile and query both go through file(). insert, delete and update change
 * nothing.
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

/*把缓存目录 clip 下的文件以 content URI 只读暴露。
 *只认 name() 起的文件名，不接受路径。*/
public final class ClipProvider extends ContentProvider {
  static final String AUTHORITY = Config.APPLICATION_ID + ".clip";
  static final String DIR = "clip";

  static String name(String filesSha256, boolean jpg) {
    // The hash must have at least 16 characters, or substring throws; only its first 16 go into
    // the name.
    return "gtwall-clip-" + filesSha256.substring(0, 16) + (jpg ? ".jpg" : ".png");
  }

  static Uri uri(File f) {
    return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(f.getName()));
  }

  private File file(Uri uri) {
    String name = uri.getLastPathSegment();
    // The name must be exactly "gtwall-clip-" plus 16 lowercase hex digits plus ".png" or ".jpg",
    // so a segment naming any other file is rejected.
    if (getContext() == null || name == null || !name.matches("gtwall-clip-[0-9a-f]{16}\\.(png|jpg)")) {
      return null;
    }
    File f = new File(new File(getContext().getCacheDir(), DIR), name);
    return f.isFile() ? f : null;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    String n = uri.getLastPathSegment();
    // The type comes from the extension alone; anything not ending in ".jpg" is reported as PNG.
    return n != null && n.endsWith(".jpg") ? "image/jpeg" : "image/png";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!"r".equals(mode)) {
      // Any mode but "r", such as "rw" or "w", throws SecurityException.
      throw new SecurityException("只读");
    }
    File f = file(uri);
    if (f == null) {
      throw new FileNotFoundException(String.valueOf(uri));
    }
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] proj, String sel, String[] selArg, String sort) {
    File f = file(uri);
    if (f == null) {
      // A name that is unknown or missing gives a null cursor.
      return null;
    }
    if (proj == null) {
      proj = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    }
    MatrixCursor c = new MatrixCursor(proj, 1);
    Object[] row = new Object[proj.length];
    // Requested columns other than display name and size stay null in the single row.
    for (int i = 0; i < proj.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(proj[i])) {
        row[i] = f.getName();
      } else if (OpenableColumns.SIZE.equals(proj[i])) {
        row[i] = f.length();
      }
    }
    c.addRow(row);
    return c;
  }

  @Override
  public Uri insert(Uri u, ContentValues v) {
    return null;
  }

  @Override
  public int delete(Uri uri, String sel, String[] selArg) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues v, String sel, String[] selArg) {
    return 0;
  }
}
