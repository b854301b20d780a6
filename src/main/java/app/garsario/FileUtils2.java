/*
 * Path helpers over java.io.File: the app's DCIM folder, existence and directory checks, a file's
 * name with and without its extension, and a byte copy. getFileInfo builds on exists and
 * getFileName, and nothing here holds state.
 */
package app.garsario;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils2 {
    /** The app's folder in the shared gallery storage, DCIM/<package>, as MediaStore's RELATIVE_PATH names it. */
    public static File getAppDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "app.garsario");
    }

    public static boolean exists(String path) {
        // A null or empty path is false without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean mkdirs(String dir) {
        File file = new File(dir);
        // True when the directory is already there or was just made; false when a plain file holds
        // the path or creation fails.
        return file.isDirectory() || file.mkdirs();
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /** Null where there is no such file. */
    public static FileInfo getFileInfo(String path) {
        if (!exists(path)) return null;
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that only start with a dot whole: "a.tar.gz" gives "a.tar",
        // ".nomedia" stays ".nomedia", and "photo" stays "photo".
        return new FileInfo(dot > 0 ? name.substring(0, dot) : name);
    }

    public static boolean copyFile(String src, String dest) {
        // The source opens first, so a missing source fails before the destination is created or
        // truncated.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static final class FileInfo {
        /** The file's name without its extension. */
        public final String name;

        FileInfo(String name) {
            this.name = name;
        }
    }
}
