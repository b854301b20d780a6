/*
 * Copies photos and videos into the device's shared media collection, and reads the basic image
 * and video properties that this needs. The duration, MIME type and size readers each open their
 * own MediaMetadataRetriever and release it in a finally block. They fall back to 0, an empty
 * string or a 0x0 size when the file is missing or unreadable. insertPhoto2DCIM and
 * insertVideo2DCIM build a destination path under getStorageDir and pass it to
 * savePhotoToMediaStore or saveVideoToMediaStore. On Android Q and later those stream the bytes
 * into a new MediaStore row under DCIM/<package name>; on older versions they copy the file to the
 * destination path, insert a row whose DATA column points at it and broadcast a media scan.
 */
package app.garsario;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class MediaKits {
    public static String getStorageDir(final String albumPath) {
        // The ternary applies to the whole || expression. The "相机" folder under external storage
        // is used when Platform.isMiui() and StorageState.isMounted() hold and
        // StorageState.isEmulated() is false, or when Platform.isSamsung() holds and SDK_INT is
        // exactly N_MR1. Otherwise albumPath is appended to FileUtils2.getAppDir(): albumPath "x"
        // gives appDir + "/x", and a null or empty albumPath gives the app directory itself.
        return Platform.isMiui() && StorageState.isMounted() && !StorageState.isEmulated() || Platform.isSamsung() && Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 ? Environment.getExternalStorageDirectory() + File.separator + "相机" : TextUtils.isEmpty(albumPath) ? FileUtils2.getAppDir().getAbsolutePath() : FileUtils2.getAppDir() + File.separator + albumPath;
    }

    public static long getVideoDuration(final String videoPath) {
        if (!FileUtils2.exists(videoPath)) return 0L;
        long duration = 0L;

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // extractMetadata returns the duration in milliseconds as a string, or null when the
            // key is absent; a null or non-numeric value makes parseLong throw, and the catch
            // turns that into a 0 result.
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
        }

        return duration;
    }

    public static int getImageOrientation(String imagePath) {
        // On an IOException this stays 0, which is ORIENTATION_UNDEFINED, whereas a readable file
        // with no orientation tag yields ORIENTATION_NORMAL.
        int ret = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            ret = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("MediaKits","Image getImageOrientation:"+ret);
        return ret;
    }

    static String getMimeType(final String videoPath) {
        Log.e("MediaKits", "getMimeType: " + FileUtils2.exists(videoPath));
        if (!FileUtils2.exists(videoPath)) return "";
        String ret = "";

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // extractMetadata returns null when the container has no MIME entry, so callers can
            // receive null as well as ""; isVideo guards against both with TextUtils.isEmpty.
            ret = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (Exception e) {
            e.printStackTrace();

            Log.e("MediaKits", "getMimeType: " + e.toString());
        } finally {
            try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
        }

        return ret;
    }

    public static Size getVideoSize(final String videoPath) {
        Size ret = new Size(0, 0);
        if (!FileUtils2.exists(videoPath)) return ret;

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // Both parseInt calls run before setSize, so a missing width or height leaves the
            // result at 0x0 rather than half set.
            ret.setSize(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)), Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
        }

        return ret;
    }

    public static String getVideoThumb(String videoPath, String thumbPath) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            // setDataSource runs before the cache check, so an unreadable videoPath throws out of
            // this method even when thumbPath already exists; the finally block still releases the
            // retriever.
            media.setDataSource(videoPath);
            File file = new File(thumbPath);
            if (file.exists()) {
                Log.d("MediaKits", "getVideoThumb: " + thumbPath);
                return thumbPath;
            } else {
                // The saveBitmap result is only logged; the caller gets thumbPath whether or not
                // the save succeeded.
                Log.d("MediaKits", "getVideoThumb: " + BitmapFiles.saveBitmap(thumbPath, media.getFrameAtTime(), Bitmap.CompressFormat.PNG));
                return thumbPath;
            }
        } finally {
            try { media.release(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    public static String insertPhoto2DCIM(Context context, String albumPath, String srcPath, String description) {
        Log.d("MediaKits", "insertPhoto2DCIM filePath: " + srcPath);
        String destDir = getStorageDir(albumPath);
        FileUtils2.mkdirs(destDir);
        FileUtils2.FileInfo fileInfo = FileUtils2.getFileInfo(srcPath);
        String imageType = ImageInfo.getImageType(srcPath);
        // The extension follows ImageInfo.getImageType, and "unknown" falls back to "jpg"; for
        // example, an unrecognised source named pic is saved as destDir/pic.jpg.
        if ("unknown".equals(imageType)) {
            imageType = "jpg";
        }
        String destPath = destDir + File.separator + (fileInfo != null ? fileInfo.name : new File(srcPath).getName()) + "." + imageType;
        // On Q and later savePhotoToMediaStore never writes destPath, so the returned path only
        // names the copy made on older versions.
        savePhotoToMediaStore(context, srcPath, destPath, description);
        Log.d("MediaKits", "insertPhoto2DCIM savePath: " + destPath);
        return destPath;
    }

    public static void savePhotoToMediaStore(Context context, String srcFilePath, String destFilePath, String description) {
        FileUtils2.FileInfo fileInfo = FileUtils2.getFileInfo(srcFilePath);
        String imageType = ImageInfo.getImageType(srcFilePath);
        // The MIME type comes from the same type string: "unknown" and "jpg" map to image/jpeg,
        // and anything else becomes "image/" + type, so "png" becomes image/png.
        if ("unknown".equals(imageType) || "jpg".equals(imageType)) {
            imageType = "image/jpeg";
        } else {
            imageType = "image/" + imageType;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileInfo != null ? fileInfo.name : FileUtils2.getFileName(srcFilePath));
        contentValues.put(MediaStore.Images.Media.DESCRIPTION, description);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, imageType);
        ImageInfo imageInfo = ImageInfo.getImageInfo(srcFilePath);
        contentValues.put(MediaStore.Images.Media.WIDTH, imageInfo.getWidth());
        contentValues.put(MediaStore.Images.Media.HEIGHT, imageInfo.getHeight());
        ContentResolver contentResolver = context.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // android.os.FileUtils.copy exists only from API 29, which is why it is used only in
            // this branch.
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + context.getPackageName());
            Uri insertUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            try (OutputStream outputStream = contentResolver.openOutputStream(insertUri)) {
                if (outputStream != null) {
                    try (FileInputStream inputStream = new FileInputStream(srcFilePath)) {
                        FileUtils.copy(inputStream, outputStream);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy deletes the newly inserted row, so no empty entry is left in the
                // collection.
                contentResolver.delete(insertUri, null, null);
            }
        } else {
            // An existing file at destFilePath is kept and not overwritten, but a row is still
            // inserted for it.
            if (!new File(destFilePath).exists()) {
                FileUtils2.copyFile(srcFilePath, destFilePath);
            }

            contentValues.put(MediaStore.Images.Media.DATA, destFilePath);
            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            // 通知系统刷新图库
            context.sendBroadcast(intent);
        }
    }

    /**
     * 保存视频到媒体库
     */
    public static String insertVideo2DCIM(Context context,
                                          String albumPath, String srcPath, String description) {
        Log.d("MediaKits", "insertVideo2DCIM: " + srcPath);
        String destDir = getStorageDir(albumPath);
        FileUtils2.mkdirs(destDir);
        FileUtils2.FileInfo fileInfo = FileUtils2.getFileInfo(srcPath);
        // The extension is always ".mp4", whatever the source's real format.
        String destPath = destDir + File.separator + (fileInfo != null ? fileInfo.name : FileUtils2.getFileName(srcPath)) + ".mp4";
        // setCreateTime edits the source file in place before the copy, so the saved copy carries
        // the new header times; calling it after the save would leave the copy unchanged.
        Mp4Editor.setCreateTime(srcPath, System.currentTimeMillis());
        saveVideoToMediaStore(context, srcPath, destPath, description);
        return destPath;
    }

    static void saveVideoToMediaStore(Context context, String srcFilePath, String destFilePath, String description) {
        ContentValues contentValues = new ContentValues();
        // Unlike the photo path, DISPLAY_NAME always comes from FileUtils2.getFileName. The three
        // metadata readers below each open the file separately and fall back to empty or 0 on
        // failure.
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, FileUtils2.getFileName(srcFilePath));
        contentValues.put(MediaStore.Video.Media.DESCRIPTION, description);
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, MediaKits.getMimeType(srcFilePath));
        Size videoSize = MediaKits.getVideoSize(srcFilePath);
        contentValues.put(MediaStore.Video.Media.WIDTH, videoSize.getWidth());
        contentValues.put(MediaStore.Video.Media.HEIGHT, videoSize.getHeight());
        contentValues.put(MediaStore.Video.Media.DURATION, MediaKits.getVideoDuration(srcFilePath));

        ContentResolver contentResolver = context.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Images.Media.RELATIVE_PATH and Video.Media.RELATIVE_PATH are the same MediaColumns
            // column, so this applies to the video row.
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + context.getPackageName());
            Uri insertUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            try (OutputStream outputStream = contentResolver.openOutputStream(insertUri)) {
                if (outputStream != null) {
                    try (FileInputStream inputStream = new FileInputStream(srcFilePath)) {
                        FileUtils.copy(inputStream, outputStream);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                contentResolver.delete(insertUri, null, null);
            }
        } else {
            if (!FileUtils2.exists(destFilePath)) {
                FileUtils2.copyFile(srcFilePath, destFilePath);
            }

            contentValues.put(MediaStore.Video.Media.DATA, destFilePath);
            Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            // 通知系统刷新图库
            context.sendBroadcast(intent);
        }
    }

    public static boolean isVideo(String srcFilePath) {
        String mimeType = MediaKits.getMimeType(srcFilePath);
        Log.e("MediaKits", "isVideo: " + mimeType);
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        // For example, "video/mp4" gives true, while "audio/mpeg", or an empty or null result from
        // a missing or unreadable file, gives false.
        return mimeType.contains("video");
    }
}
