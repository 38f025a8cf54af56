/*
 * Streams an AVI file from its start, locates the movi list and reads its chunks in order,
 * counting the chosen video stream's frames until a target time is reached. read buffers up to 64
 * KiB, uses AviVideoHeader to pick the stream and find the movi list, then chains the unread part
 * of that buffer ahead of the live stream so readFrames sees one continuous byte sequence. Both
 * stop early when abort returns true; the result tells whether at least one frame was read.
 */
package com.evvevel.app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/** Reads the opening video frames of an AVI stream up to a target timestamp. */
final class AviVideoOpening {
    /**
     * Called after each counted frame with the stream offset just past that frame and its capped
     * timestamp in microseconds.
     */
    interface Progress {
        void frame(long runPosition, long contiguousMicroseconds);
    }

    private static final int LIST = AviVideoHeader.fourcc("LIST");
    private static final int MOVI = AviVideoHeader.fourcc("movi");
    private static final int RECORD = AviVideoHeader.fourcc("rec ");

    static boolean read(InputStream input, long fileLength, long maxBytes,
            long targetUs, BooleanSupplier abort, Progress progress) throws IOException {
        // Nothing beyond maxBytes is read, even when the file is longer.
        long limited = Math.min(fileLength, maxBytes);
        if (limited < 12 || abort.getAsBoolean()) return false;
        // The header and the movi list header must both lie within this first block; readFully
        // throws EOFException if the stream is shorter.
        int initial = (int) Math.min(65536, limited);
        byte[] prefix = new byte[initial];
        new DataInputStream(input).readFully(prefix);
        AviVideoHeader.Track track = AviVideoHeader.openingTrack(prefix);
        if (track == null) return false;
        ByteBuffer riff = ByteBuffer.wrap(prefix).order(ByteOrder.LITTLE_ENDIAN);
        long riffEnd = Math.min(fileLength,
                8L + Integer.toUnsignedLong(riff.getInt(4)));
        long p = 12;
        // Top-level chunks are walked only while a full 12-byte LIST header fits both the RIFF
        // bounds and the buffered prefix.
        while (p + 12 <= Math.min(riffEnd, prefix.length)) {
            int at = (int) p;
            long size = Integer.toUnsignedLong(riff.getInt(at + 4));
            long end = p + 8 + size;
            if (end > riffEnd) return false;
            if (size >= 4 && riff.getInt(at) == LIST
                    && riff.getInt(at + 8) == MOVI) {
                at += 12;
                // Prefix bytes after the movi form type come first, then the rest of input, so the
                // position passed on is the true file offset.
                InputStream branch = new SequenceInputStream(
                        new ByteArrayInputStream(prefix, at, prefix.length - at), input);
                return readFrames(new DataInputStream(branch), at,
                        Math.min(end, limited), track, targetUs, abort, progress);
            }
            // An odd-sized chunk is followed by one pad byte.
            p = end + (size & 1);
        }
        return false;
    }

    private static boolean readFrames(DataInputStream input, long position, long limit,
            AviVideoHeader.Track track, long targetUs, BooleanSupplier abort,
            Progress progress) throws IOException {
        int number = track.number;
        // Two ASCII digits, low byte first; e.g. stream 3 gives '0' then '3', so the tags read as
        // "03dc" and "03db".
        int compressed = ('0' + number / 10) | ('0' + number % 10) << 8;
        int dcTag = 0x63640000 | compressed; // "##dc": compressed video chunk
        int dbTag = 0x62640000 | compressed; // "##db": uncompressed video chunk
        byte[] buffer = new byte[65536];
        // End offset of the rec list being read, or 0 outside one; only one level is entered.
        long recordEnd = 0;
        long frames = 0;
        while (position + 8 <= limit && !abort.getAsBoolean()) {
            // Reaching the end of a rec list restores the movi limit as the bound.
            if (position == recordEnd) recordEnd = 0;
            long bound = recordEnd > 0 ? recordEnd : limit;
            long headerEnd = position + 8;
            if (headerEnd > bound) break;
            int tag = Integer.reverseBytes(input.readInt());
            long size = Integer.toUnsignedLong(Integer.reverseBytes(input.readInt()));
            long pad = size & 1;
            long remaining = size + pad;
            // A chunk that overruns its bound ends the scan instead of reading past it.
            if (remaining > bound - headerEnd) break;
            // Other LIST chunks, and rec lists that are odd-sized or nested, have their form read
            // and the rest skipped as one unit.
            if (tag == LIST && size >= 4) {
                int form = Integer.reverseBytes(input.readInt());
                position += 12;
                remaining -= 4;
                // Descend into an even-sized rec list so its chunks are read one by one.
                if (form == RECORD && recordEnd == 0 && pad == 0) {
                    recordEnd = position + remaining;
                    continue;
                }
            } else {
                position = headerEnd;
            }
            // Payload is read and discarded in 64 KiB steps, since the stream can only be advanced
            // by reading.
            while (remaining > 0) {
                if (abort.getAsBoolean()) return frames > 0;
                int count = (int) Math.min(buffer.length, remaining);
                input.readFully(buffer, 0, count);
                position += count;
                remaining -= count;
            }
            // Empty chunks are not counted as frames.
            if (size > 0 && (tag == dcTag || tag == dbTag)) {
                ++frames;
                // The timestamp marks the frame's end: frames * scale / rate seconds, capped at
                // the target; with scale 1 and rate 25, frame 3 gives 120000 microseconds.
                long timestamp = (long) Math.min(targetUs,
                        (double) frames * track.scale * 1e6 / track.rate);
                progress.frame(position, timestamp);
                if (timestamp >= targetUs) return true;
            }
        }
        return frames > 0;
    }

    private AviVideoOpening() {}
}
