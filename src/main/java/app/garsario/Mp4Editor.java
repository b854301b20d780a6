/*
 * Rewrites the creation-time fields in an MP4 file's movie and track headers in place, printing
 * header fields to standard output. setCreateTime turns a millisecond timestamp into seconds since
 * the MP4 epoch, then walks the boxes with findBox: the moov box at the top level, the mvhd inside
 * it, and for each trak its tkhd and the mdhd inside mdia. All helpers share one RandomAccessFile
 * and its file pointer. findBox searches forward from the current position and, on a match, leaves
 * the pointer just after that box's header, so each read or write depends on the seek done before
 * it.
 */
package app.garsario;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.TimeZone;

public class Mp4Editor {
    /**
     * Returns {start offset, total size} of the first sibling box named boxName, scanning from the
     * current pointer. It returns {0, 0} when no box matches or a header is too short, so callers
     * test the size for <= 0. The scan is bounded only by the file length, not by any enclosing
     * box.
     */
    private static long[] findBox(final RandomAccessFile raFile, final String boxName) throws IOException {
        long position = raFile.getFilePointer();
        // The 8-byte buffers serve both the 4-byte size and type reads and the 8-byte extended
        // size; ByteBuffer is big-endian by default, matching MP4 byte order.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(Long.BYTES);
        final byte[] buffer = new byte[Long.BYTES];

        final long length = raFile.length();
        long size = 0L;
        String type = "";
        while (!boxName.equals(type)) {
            // Fewer than 8 remaining bytes cannot hold a size and a type, so the search ends.
            if (length - position < 2 * Integer.BYTES) break;
            byteBuffer.clear();
            raFile.readFully(buffer, 0, Integer.BYTES);
            byteBuffer.put(buffer, 0, Integer.BYTES);
            int v = byteBuffer.getInt(0);
            if (1 == v) {
                // a size of 1 means a 64-bit size follows the type
                byteBuffer.clear();
                raFile.readFully(buffer, 0, Integer.BYTES);
                type = new String(buffer, 0, Integer.BYTES);

                raFile.readFully(buffer);
                byteBuffer.put(buffer);
                size = byteBuffer.getLong(0);
                // An extended header takes 16 bytes (size, type and 64-bit size), so a smaller
                // declared size is rejected.
                if (size < 2 * Integer.BYTES + Long.BYTES) break;
            } else {
                // a size of 0 means the box extends to the end of the file
                size = 0 == v ? length - position : (v & 0xFFFFFFFFL);
                raFile.readFully(buffer, 0, Integer.BYTES);
                type = new String(buffer, 0, Integer.BYTES);
                // Otherwise the size is read unsigned, so the bytes 00 00 00 20 give 32. Sizes
                // below the 8-byte header are rejected, so each step advances at least past a
                // header.
                if (size < 2 * Integer.BYTES) break;
            }

            System.out.println("box size: " + size + "; type: " + type);
            if (type.equals(boxName)) {
                // On a match the pointer sits 8 or 16 bytes into the box, exactly where callers
                // read the version byte.
                return new long[]{ position, size };
            } else {
                // A box that does not match is skipped whole; for example, an "ftyp" box at offset
                // 0 with size 32 moves the search to offset 32.
                position += size;
                raFile.seek(position);
            }
        }

        return new long[2];
    }

    /**
     * Reads bytes bytes into the start of an 8-byte buffer and decodes from index 0. One byte
     * gives a Byte, 3–4 bytes an Integer and 5–8 bytes a Long, while 2 bytes match no branch and
     * return byte 0. The bytes are left-aligned, so the 3-byte flags 00 00 01 decode as 0x00000100
     * = 256.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Number> T readNumber(final RandomAccessFile raFile, final int bytes) throws IOException {
        final ByteBuffer byteBuffer = ByteBuffer.allocate(Long.BYTES);
        final byte[] buffer = new byte[bytes];

        raFile.readFully(buffer);
        byteBuffer.put(buffer);

        if (Byte.BYTES == bytes) {
            return (T) ((Byte) byteBuffer.get(0));
        } else if (Integer.BYTES >= bytes && Short.BYTES < bytes) {
            return (T) ((Integer) byteBuffer.getInt(0));
        } else if (Long.BYTES >= bytes && Integer.BYTES < bytes) {
            return (T) ((Long) byteBuffer.getLong(0));
        }

        return (T) ((Byte) (byte)0);
    }

    private static byte readByte(final RandomAccessFile raFile) throws IOException {
        return raFile.readByte();
    }

    private static int readInt(final RandomAccessFile raFile) throws IOException {
        return raFile.readInt();
    }

    /** Writes seconds as a full box's time field: 32 bits in version 0 and 64 in version 1. */
    private static void writeTime(final RandomAccessFile raFile, final byte version, final int seconds) throws IOException {
        // Counts of 2^31 seconds or more arrive as negative ints. The mask restores the unsigned
        // value for the 64-bit field, and writeInt stores the same low 32 bits.
        if (1 == version) raFile.writeLong(seconds & 0xFFFFFFFFL); else raFile.writeInt(seconds);
    }

    public static void setCreateTime(final String mp4Path, final long ts) {
        RandomAccessFile raFile = null;
        try {
            // MP4 timestamps count seconds since 1904-01-01 UTC
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
            calendar.set(1904, Calendar.JANUARY,1,0,0,0);

            // Integer division drops the milliseconds before the int cast; for example, a ts
            // 90,500 ms after the epoch gives 90.
            int seconds = (int)((ts - calendar.getTimeInMillis())/1000);
            raFile = new RandomAccessFile(mp4Path, "rw");
            long[] box = findBox(raFile, "moov");
            // Without a moov box the method returns before any byte is written.
            if (0 >= box[1]) return;

            System.out.println("moov box position: " + box[0] + "; size: " + box[1]);

            String prefix = "";
            long[] mvhdBox = findBox(raFile, "mvhd");
            if (0 >= mvhdBox[1]) return;

            prefix += "----";

            System.out.println(prefix + "mvhd box position: " + mvhdBox[0] + "; size: " + mvhdBox[1]);
            byte version = readByte(raFile);
            System.out.println(prefix + "mvhd box version: " + version);
            System.out.println(prefix + "mvhd box flag: " + readNumber(raFile, 3));
            // Overwrites the creation time that follows version and flags. The modification time
            // is not written.
            writeTime(raFile, version, seconds);
            // Of the reads from here on, only nextTrackId is used; the rest just print fields and
            // move the pointer in 4-byte steps.
            System.out.println(prefix + "mvhd box create at: " + readInt(raFile));
            raFile.seek(raFile.getFilePointer() - Integer.BYTES);
            System.out.println(prefix + "mvhd box modify at: " + readInt(raFile));
            System.out.println(prefix + "mvhd box timescale: " + readInt(raFile));
            System.out.println(prefix + "mvhd box duration: " + readInt(raFile));

            // The 52 skipped bytes are the version-0 rate (4), volume (2), reserved (10) and
            // matrix (36), which leaves the six predefined values and next_track_ID.
            raFile.seek(raFile.getFilePointer() + 52);
            System.out.println(prefix + "mvhd box preview time: " + readInt(raFile));
            System.out.println(prefix + "mvhd box preview duration: " + readInt(raFile));
            System.out.println(prefix + "mvhd box poster time: " + readInt(raFile));
            System.out.println(prefix + "mvhd box selection time: " + readInt(raFile));
            System.out.println(prefix + "mvhd box selection duration: " + readInt(raFile));
            System.out.println(prefix + "mvhd box current time: " + readInt(raFile));
            // next_track_ID bounds the loop to nextTrackId - 1 trak boxes; for example, 3 allows
            // two.
            int nextTrackId = readInt(raFile);
            System.out.println(prefix + "mvhd box next track Id: " + nextTrackId);

            // Jumping to the end of mvhd lets the trak search continue among the boxes that follow
            // it.
            raFile.seek(mvhdBox[0] + mvhdBox[1]);
            prefix += "----";

            for (int i = 1; i < nextTrackId; i++) {
                long[] trakBox = findBox(raFile, "trak");
                if (0 >= trakBox[1]) break;

                box = findBox(raFile, "tkhd");
                if (0 < box[1]) {
                    System.out.println(prefix + "tkhd box position: " + box[0] + "; size: " + box[1]);
                    version = readByte(raFile);
                    System.out.println(prefix + "tkhd box version: " + version);
                    System.out.println(prefix + "tkhd box flag: " + readNumber(raFile, 3));
                    writeTime(raFile, version, seconds);
                    System.out.println(prefix + "tkhd box create at: " + readInt(raFile));
                    raFile.seek(raFile.getFilePointer() - Integer.BYTES);
                    System.out.println(prefix + "tkhd box modify at: " + readInt(raFile));
                    System.out.println(prefix + "tkhd box track id: " + readInt(raFile));
                    System.out.println(prefix + "tkhd box reserved: " + readInt(raFile));
                    System.out.println(prefix + "tkhd box duration: " + readInt(raFile));

                    // In version 0 these 52 bytes are reserved (8), layer, alternate group, volume
                    // and reserved (2 each) and the matrix (36), which leaves width and height
                    // next.
                    raFile.seek(raFile.getFilePointer() + 52);
                    System.out.println(prefix + "tkhd box width: " + readInt(raFile));
                    System.out.println(prefix + "tkhd box height: " + readInt(raFile));
                    // Seeking to the end of tkhd lets the mdia search start at the next sibling
                    // box.
                    raFile.seek(box[0] + box[1]);
                }

                box = findBox(raFile, "mdia");
                if (0 >= box[1]) continue;

                System.out.println(prefix + "mdia box position: " + box[0] + "; size: " + box[1]);
                box = findBox(raFile, "mdhd");
                if (0 >= box[1])  continue;

                System.out.println(prefix + "mdhd box position: " + box[0] + "; size: " + box[1]);
                version = readByte(raFile);
                System.out.println(prefix + "mdhd box version: " + version);
                System.out.println(prefix + "mdhd box flag: " + readNumber(raFile, 3));
                writeTime(raFile, version, seconds);
                System.out.println(prefix + "mdhd box create at: " + readInt(raFile));
                raFile.seek(raFile.getFilePointer() - Integer.BYTES);
                System.out.println(prefix + "mdhd box modify at: " + readInt(raFile));
                System.out.println(prefix + "mdhd box timescale: " + readInt(raFile));
                System.out.println(prefix + "mdhd box duration: " + readInt(raFile));

                // continue with the next track after this trak box
                raFile.seek(trakBox[0] + trakBox[1]);
            }
        } catch (IOException e) {
            // Any IOException is printed and swallowed, and fields already written stay written;
            // the finally block closes the file.
            e.printStackTrace();
        } finally {
            if (null != raFile) {
                try {
                    raFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
