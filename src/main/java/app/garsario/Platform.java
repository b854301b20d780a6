/*
 * Compares Build.MANUFACTURER with fixed maker names, ignoring case, so callers can take
 * maker-specific paths.
 */
package app.garsario;

import android.os.Build;

/** The device's maker, from Build. */
public final class Platform {
    public static boolean isMiui() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
