/*
 * Parses the RIFF/AVI header held in a byte array to find the first video stream's header and
 * format chunks, and reports that stream's number, frame-rate scale and rate, picture size and
 * codec tag. openingTrack walks the chunk tree with find and end, which bound every read by the
 * enclosing chunk's end. Only FFV1 or MJPG streams are accepted, and Track then decides whether
 * the stream qualifies for native opening.
 */
package com.evvevel.app;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads the video stream header from the front of an AVI file. */
final class AviVideoHeader {
    /**
     * Immutable description of the first video stream; rate divided by scale is its frame rate,
     * and width and height stay 0 when the format chunk gave no usable size.
     */
    static final class Track {
        final int number;
        final long scale;
        final long rate;
        final int width;
        final int height;
        final int compression;

        Track(int number, long scale, long rate, int width, int height, int compression) {
            this.number = number;
            this.scale = scale;
            this.rate = rate;
            this.width = width;
            this.height = height;
            this.compression = compression;
        }

        /**
         * True for FFV1 at 24 frames per second or less, tested as rate <= 24 * scale to avoid
         * division; e.g. scale 1001 and rate 24000 (about 23.98 fps) passes because 24000 <=
         * 24024.
         */
        boolean lowRateFfv1() {
            return compression == AviVideoHeader.FFV1
                    && rate <= 24L * scale;
        }

        boolean useNativeOpening() {
            return compression == AviVideoHeader.MJPG || lowRateFfv1();
        }
    }

    private static final int RIFF = fourcc("RIFF");
    private static final int AVI = fourcc("AVI ");
    private static final int LIST = fourcc("LIST");
    private static final int HDRL = fourcc("hdrl");
    private static final int STRL = fourcc("strl");
    private static final int STRH = fourcc("strh");
    private static final int STRF = fourcc("strf");
    private static final int VIDEO = fourcc("vids");
    private static final int FFV1 = fourcc("FFV1");
    private static final int MJPG = fourcc("MJPG");

    /**
     * Returns false when no acceptable video stream is found.
     */
    static boolean lowRateFfv1(byte[] data) {
        Track track = openingTrack(data);
        return track != null && track.lowRateFfv1();
    }

    static Track openingTrack(byte[] data) {
        if (data.length < 12) return null;
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != RIFF || b.getInt(8) != AVI) return null;
        // The RIFF size field counts the bytes after the first 8, so the walk ends at 8 + size,
        // clamped to the bytes actually present.
        int riff = (int) Math.min(data.length, 8L + unsigned(b.getInt(4)));
        int hdrl = find(b, 12, riff, LIST, HDRL);
        if (hdrl < 0) return null;
        int hdrlEnd = end(b, hdrl, riff);
        int strl = find(b, hdrl + 12, hdrlEnd, LIST, STRL);
        int number = 0;
        // Stream lists are numbered in order, non-video ones included, so number matches the
        // two-digit prefix of that stream's chunk tags in the movi list.
        while (strl >= 0) {
            int strlEnd = end(b, strl, hdrlEnd);
            int strh = find(b, strl + 12, strlEnd, STRH, 0);
            // A strh of at least 28 data bytes covers fccType at +8, scale at +28 and rate at +32.
            if (strh >= 0 && unsigned(b.getInt(strh + 4)) >= 28
                    && b.getInt(strh + 8) == VIDEO) {
                int strf = find(b, strl + 12, strlEnd, STRF, 0);
                // biCompression sits at data offset 16, so a strf under 20 bytes cannot hold it;
                // the first video stream decides the outcome, so any failure returns null rather
                // than trying later streams.
                if (strf < 0 || unsigned(b.getInt(strf + 4)) < 20) return null;
                int compression = b.getInt(strf + 24);
                if (compression != FFV1 && compression != MJPG) return null;
                long scale = unsigned(b.getInt(strh + 28));
                long rate = unsigned(b.getInt(strh + 32));
                int width = 0;
                int height = 0;
                // Size is read only when both the chunk and the header's own size field are at
                // least 40. A negative height marks a top-down bitmap, so its absolute value is
                // kept; Integer.MIN_VALUE is excluded because Math.abs cannot negate it.
                if (unsigned(b.getInt(strf + 4)) >= 40
                        && unsigned(b.getInt(strf + 8)) >= 40) {
                    width = b.getInt(strf + 12);
                    int rawHeight = b.getInt(strf + 16);
                    if (width > 0 && rawHeight != 0 && rawHeight != Integer.MIN_VALUE) {
                        height = Math.abs(rawHeight);
                    } else {
                        width = 0;
                    }
                }
                // Stream numbers above 99 cannot be written as two digits, so they are rejected.
                return scale <= 0 || rate <= 0 || number >= 100 ? null
                        : new Track(number, scale, rate, width, height, compression);
            }
            // end cannot be -1 here because find only returns chunks that fit within hdrlEnd.
            strl = find(b, end(b, strl, hdrlEnd), hdrlEnd, LIST, STRL);
            ++number;
        }
        return null;
    }

    /**
     * Returns the offset of the first sibling chunk from start with the tag (and, for LIST, the
     * form type), or -1; a chunk that overruns limit stops the scan.
     */
    private static int find(ByteBuffer b, int start, int limit, int tag, int form) {
        for (int p = start; p + 8 <= limit;) {
            int end = end(b, p, limit);
            if (end < 0) return -1;
            if (b.getInt(p) == tag && (tag != LIST
                    || unsigned(b.getInt(p + 4)) >= 4 && b.getInt(p + 8) == form)) {
                return p;
            }
            p = end;
        }
        return -1;
    }

    /**
     * Offset just past a chunk, including the pad byte of an odd size; e.g. size 5 at p 12 gives
     * 12 + 8 + 5 + 1 = 26. It is computed in long so a huge size cannot wrap, and is -1 when past
     * limit.
     */
    private static int end(ByteBuffer b, int p, int limit) {
        long end = p + 8L + unsigned(b.getInt(p + 4)) + (unsigned(b.getInt(p + 4)) & 1);
        return end <= limit ? (int) end : -1;
    }

    private static long unsigned(int value) {
        return Integer.toUnsignedLong(value);
    }

    /**
     * Packs four characters low byte first, matching how tags read through the little-endian
     * buffers.
     */
    static int fourcc(String s) {
        return s.charAt(0) | s.charAt(1) << 8 | s.charAt(2) << 16 | s.charAt(3) << 24;
    }

    private AviVideoHeader() {}
}
