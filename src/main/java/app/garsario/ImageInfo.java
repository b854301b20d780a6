/*
 * Reads an image file's size and kind without decoding its pixels. getImageInfo asks BitmapFactory
 * for the bounds only, and getImageType matches the first 12 bytes against fixed prefixes. Only
 * getImageInfo constructs an ImageInfo.
 */
package app.garsario;

import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ImageInfo extends Size {
    private ImageInfo(int width, int height) {
        super(width, height);
    }

    /** The image's size, read from its header without decoding the pixels. */
    public static ImageInfo getImageInfo(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file BitmapFactory cannot decode leaves -1 in both fields, so the size comes back as
        // -1 by -1.
        return new ImageInfo(options.outWidth, options.outHeight);
    }

    /** "jpg", "png", "gif", "bmp" or "webp" from the file's first bytes, else "unknown". */
    public static String getImageType(String path) {
        byte[] head = new byte[12];
        int read;
        try (FileInputStream in = new FileInputStream(path)) {
            read = in.read(head);
        } catch (IOException e) {
            return "unknown";
        }
        // ISO-8859-1 turns each byte into one char, so prefixes compare byte for byte; an empty
        // file reads -1, which is clamped to 0 and ends as unknown.
        String ascii = new String(head, 0, Math.max(read, 0), StandardCharsets.ISO_8859_1);
        if (ascii.startsWith("\u00FF\u00D8\u00FF")) return "jpg";
        if (ascii.startsWith("\u0089PNG")) return "png";
        if (ascii.startsWith("GIF8")) return "gif";
        if (ascii.startsWith("BM")) return "bmp";
        // The second tag is matched at offset 8, so this case needs all 12 bytes to have been
        // read.
        if (ascii.startsWith("RIFF") && ascii.startsWith("WEBP", 8)) return "webp";
        return "unknown";
    }
}
