/*
 * Turns a local image or video path into a MediaStore content Uri. It reuses the row whose DATA
 * column equals the path, or else adds a row. Before Q the new row points at the file where it is;
 * from Q a new entry is made and the file's bytes are copied into it. getImageUri and getVideoUri
 * differ only in which table they use.
 */
package plugin.share;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.FileUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Content Uris of local files, which the receiving app reads through FLAG_GRANT_READ_URI_PERMISSION. */
public class ShareUris {

  public static Uri getImageUri(Context context, String path) {
    return getUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
  }

  public static Uri getVideoUri(Context context, String path) {
    return getUri(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
  }

  /** The row of that file in the MediaStore table, found by its path, or inserted when absent. */
  private static Uri getUri(Context context, Uri table, String path) {
    ContentResolver resolver = context.getContentResolver();
    // A null cursor falls through to insertion, because try-with-resources skips closing a null
    // resource.
    try (Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
        MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        // A match gives the table's Uri with the row id appended, so id 42 gives a Uri ending in
        // /42.
        return ContentUris.withAppendedId(table, cursor.getLong(0));
      }
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      // Before Q, MediaStore registers the file where it is.
      values.put(MediaStore.MediaColumns.DATA, path);
      return resolver.insert(table, values);
    }
    // From Q, apps may not register a path, so the file's bytes go into a new MediaStore entry.
    Uri uri = resolver.insert(table, values);
    try (InputStream in = new FileInputStream(path); OutputStream out = resolver.openOutputStream(uri)) {
      FileUtils.copy(in, out);
    } catch (IOException e) {
      // If the copy fails, the failure is printed and the new Uri is still returned.
      e.printStackTrace();
    }
    return uri;
  }
}
