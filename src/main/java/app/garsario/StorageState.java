/*
 * Reports whether primary external storage is mounted read-write and whether it is emulated,
 * straight from Environment.
 */
package app.garsario;

import android.os.Environment;

/** The external storage's state, from Environment. */
public final class StorageState {
    public static boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isEmulated() {
        return Environment.isExternalStorageEmulated();
    }
}
