/*
 * Compresses a Bitmap into a file at the given path, in the caller's format at quality 100.
 */
package app.garsario;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapFiles {
    /** Writes the bitmap to path in that format; false when there is no bitmap or the write fails. */
    public static boolean saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) return false;
        // Opening creates or truncates the file, so a compress that fails partway can leave a
        // partial or empty file at path.
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
