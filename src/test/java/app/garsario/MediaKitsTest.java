/*
 * Tests MediaKits and Mp4Editor under Robolectric. It covers photos and videos copied into the
 * app's DCIM folder and recorded in MediaStore, MP4 creation times rewritten in place, and the
 * image and video readers on real and missing files. Images are written with ImageIO, and MP4s are
 * assembled box by box in memory. Video metadata and frames are registered per path on
 * ShadowMediaMetadataRetriever. onlyRow and stored read the resulting row and its bytes back
 * through the content resolver.
 */
package app.garsario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MediaKitsTest {

    // Seconds between 1904-01-01 and 1970-01-01, the MP4 epoch and Java's.
    private static final long MP4_EPOCH_OFFSET = 2082844800L;

    /**
     * Each test gets a fresh temporary folder for its source files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * This is the same folder FileUtils2.getAppDir builds, so destinations can be checked as plain
     * paths.
     */
    private final String appDir =
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "app.garsario").getPath();

    private File image(String name, String format, int width, int height) throws IOException {
        File file = folder.newFile(name);
        // A blank RGB image, so only its size and format matter to the assertions.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file);
        return file;
    }

    /** The one row of that MediaStore table, with the columns asked for. */
    private Cursor onlyRow(Uri table, String... columns) {
        Cursor cursor = context.getContentResolver().query(table, columns, null, null, null);
        // The count check makes any extra or missing insert fail the test here.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        return cursor;
    }

    private byte[] stored(Uri table, long id) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(table, id))) {
            // Reading the row's content back lets the tests compare it with the source, byte for
            // byte.
            return in.readAllBytes();
        }
    }

    @Test
    public void insertPhoto2DCIMStoresPngWithItsNameTypeSizeAndBytes() throws IOException {
        File src = image("holiday.png", "png", 3, 2);

        String dest = MediaKits.insertPhoto2DCIM(context, "", src.getPath(), "beach");

        // An empty album puts the file straight under the app folder, keeping its own name.
        assertEquals(appDir + "/holiday.png", dest);
        Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor row = onlyRow(table, "_id", "_display_name", "mime_type", "width", "height", "relative_path")) {
            // Only the prefix is checked, so the display name may carry a suffix.
            assertTrue(row.getString(1).startsWith("holiday"));
            assertEquals("image/png", row.getString(2));
            assertEquals(3, row.getInt(3));
            assertEquals(2, row.getInt(4));
            assertEquals("DCIM/app.garsario", row.getString(5));
            // Equal bytes show the stored copy is the source file, unchanged.
            assertArrayEquals(Files.readAllBytes(src.toPath()), stored(table, row.getLong(0)));
        }
    }

    @Test
    public void insertPhoto2DCIMSavesAnUnknownTypeAsJpeg() throws IOException {
        File src = folder.newFile("note.dat");
        // These three bytes match none of the prefixes that ImageInfo.getImageType checks.
        Files.write(src.toPath(), new byte[]{1, 2, 3});

        // The album becomes a subfolder and the extension is replaced: Trip and note.dat give
        // Trip/note.jpg.
        assertEquals(appDir + "/Trip/note.jpg", MediaKits.insertPhoto2DCIM(context, "Trip", src.getPath(), ""));
        try (Cursor row = onlyRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "mime_type")) {
            assertEquals("image/jpeg", row.getString(0));
        }
    }

    private static byte[] box(String type, byte[]... children) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] child : children) body.write(child);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The size counts the box's own 8-byte header, so box("ftyp", "isom") is 4 + 4 + 4 = 12
        // bytes.
        data.writeInt(8 + body.size());
        // writeBytes keeps only the low byte of each char, so the type must be four ASCII
        // characters.
        data.writeBytes(type);
        body.writeTo(data);
        return out.toByteArray();
    }

    /** A version 0 full box whose creation time is 1 and modification time 2, padded to its size. */
    private static byte[] timedBox(String type, int bodySize, int nextTrackId) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(0);
        data.writeInt(1);
        data.writeInt(2);
        // Version-and-flags, the two times and the trailing id take 16 bytes, and the padding
        // fills the rest. mdhd's 24-byte body gets 8 bytes of padding and is 32 bytes with its
        // header.
        data.write(new byte[bodySize - 16]);
        // These are the body's last four bytes: 3 for mvhd and 0 for the others.
        data.writeInt(nextTrackId);
        return box(type, out.toByteArray());
    }

    private static byte[] trak() throws IOException {
        // Each trak is 8 + 92 (tkhd) + 40 (mdia around a 32-byte mdhd) = 140 bytes.
        return box("trak", timedBox("tkhd", 84, 0), box("mdia", timedBox("mdhd", 24, 0)));
    }

    /** ftyp, then moov with mvhd and two traks (tkhd, mdia/mdhd), then mdat. */
    private static byte[] mp4() throws IOException {
        // Layout: ftyp at 0 to 12, then moov at 12 to 408 with mvhd at 20 and traks at 128 and
        // 268, then a 24-byte mdat, 432 bytes in all.
        return concat(box("ftyp", "isom".getBytes()),
                box("moov", timedBox("mvhd", 100, 3), trak(), trak()),
                box("mdat", new byte[16]));
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    @Test
    public void insertVideo2DCIMStampsCreationTimesAndStoresTheRow() throws IOException {
        File src = folder.newFile("clip.mp4");
        Files.write(src.toPath(), mp4());
        // The shadow retriever answers these keys for this path, and the width, height and
        // duration asserted below come from here.
        ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");

        // Bounds in seconds since the MP4 epoch, taken around the call, so the written times can
        // be checked without knowing the exact instant.
        long before = System.currentTimeMillis() / 1000 + MP4_EPOCH_OFFSET;
        String dest = MediaKits.insertVideo2DCIM(context, "", src.getPath(), "trip");
        long after = System.currentTimeMillis() / 1000 + MP4_EPOCH_OFFSET;

        assertEquals(appDir + "/clip.mp4", dest);
        // mvhd's creation time sits at 32; the traks start at 128 and 268, with tkhd's 20 bytes
        // and mdhd's 120 bytes past that start.
        try (RandomAccessFile file = new RandomAccessFile(src, "r")) {
            for (long at : new long[]{32, 148, 248, 288, 388}) {
                file.seek(at);
                // The MP4 time fields are unsigned 32-bit. The offset plus any current Unix second
                // count passes 2^31, which a plain int would read as negative.
                long created = file.readInt() & 0xFFFFFFFFL;
                // The lower bound allows one second of slack below before.
                assertTrue(at + ": " + created, created >= before - 1 && created <= after);
                // The modification time is still 2, so only creation times were rewritten.
                assertEquals(2, file.readInt());
            }
        }
        Uri table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try (Cursor row = onlyRow(table, "_id", "mime_type", "width", "height", "duration", "relative_path")) {
            assertEquals("video/mp4", row.getString(1));
            assertEquals(640, row.getInt(2));
            assertEquals(360, row.getInt(3));
            assertEquals(1500, row.getLong(4));
            assertEquals("DCIM/app.garsario", row.getString(5));
            // The bytes are compared after stamping, so the stored copy must carry the new times.
            assertArrayEquals(Files.readAllBytes(src.toPath()), stored(table, row.getLong(0)));
        }
    }

    @Test
    public void setCreateTimeLeavesAFileWithoutMoovUnchanged() throws IOException {
        File src = folder.newFile("raw.mp4");
        byte[] bytes = concat(box("ftyp", "isom".getBytes()), box("mdat", new byte[32]));
        Files.write(src.toPath(), bytes);

        // A file with no moov box is expected to stay exactly as it was, byte for byte.
        Mp4Editor.setCreateTime(src.getPath(), System.currentTimeMillis());

        assertArrayEquals(bytes, Files.readAllBytes(src.toPath()));
    }

    @Test
    public void getImageOrientationReadsTheExifTagAndGivesZeroForAMissingFile() throws IOException {
        File jpeg = image("turned.jpg", "jpg", 4, 4);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // Writing the tag through ExifInterface puts the expected value in the file itself.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, MediaKits.getImageOrientation(jpeg.getPath()));
        // A path with no file gives 0 rather than an error.
        assertEquals(0, MediaKits.getImageOrientation(new File(folder.getRoot(), "none.jpg").getPath()));
    }

    @Test
    public void getVideoThumbSavesAFrameAsPng() throws IOException {
        File video = folder.newFile("clip.mp4");
        // The shadow returns this 8x6 frame for time 1 at this path, although the video file
        // itself is empty.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        String thumb = new File(folder.getRoot(), "clip.png").getPath();

        assertEquals(thumb, MediaKits.getVideoThumb(video.getPath(), thumb));
        // The saved file's first bytes must pass getImageType's PNG check.
        assertEquals("png", ImageInfo.getImageType(thumb));
    }

    @Test
    public void videoReadersGiveNothingForAMissingFile() {
        String missing = new File(folder.getRoot(), "none.mp4").getPath();
        assertEquals(0L, MediaKits.getVideoDuration(missing));
        Size size = MediaKits.getVideoSize(missing);
        assertEquals(0, size.getWidth());
        assertEquals(0, size.getHeight());
        // A missing file gives zero duration, a 0 by 0 size and false, and nothing throws.
        assertFalse(MediaKits.isVideo(missing));
    }

    @Test
    public void getStorageDirUsesTheAlbumUnderTheAppDirOrTheCameraFolderOnMiui() {
        assertEquals(appDir + "/Trip", MediaKits.getStorageDir("Trip"));
        // An empty album gives the app folder itself, with no trailing separator.
        assertEquals(appDir, MediaKits.getStorageDir(""));

        // Sets the maker that Platform.isMiui matches, then mounted, non-emulated storage; with
        // these set, the album no longer appears in the result.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(false);
        // The expected folder sits directly under the external storage root, not under DCIM.
        assertEquals(Environment.getExternalStorageDirectory() + "/相机", MediaKits.getStorageDir("Trip"));
    }
}
