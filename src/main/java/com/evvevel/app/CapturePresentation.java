/*
 * Attaches a viewport rectangle to H.264 access units as a user_data_unregistered SEI message,
 * reads it back, and tracks per-timestamp geometry between an encoder's input and output in a
 * bounded ledger. Every Geometry is built and range-checked by rectangle, including those decoded
 * from an SEI. attachSei and readSei first detect whether the buffer uses Annex B start codes or
 * AVCC length prefixes, then walk its NAL units and SEI messages through inspect. Malformed
 * structure raises IllegalArgumentException internally, and the callers fall back to the unchanged
 * buffer or a full-frame geometry. Ledger expects reserve and commit before take for the same
 * codec object and timestamp, and take reports nothing for an unfinished or failed ticket.
 */
package com.evvevel.app;

import android.media.MediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.CRC32;

final class CapturePresentation {
    /**
     * Immutable viewport inside a coded frame of codedWidth by codedHeight; y counts from the
     * bottom edge when built by forViewport or forDraw, and fromSei is true only for values
     * decoded from an SEI.
     */
    static final class Geometry {
        final int codedWidth;
        final int codedHeight;
        final int x;
        final int y;
        final int width;
        final int height;
        final long ptsUs;
        final boolean fromSei;

        private Geometry(int codedWidth, int codedHeight, int x, int y,
                         int width, int height, long ptsUs, boolean fromSei) {
            this.codedWidth = codedWidth;
            this.codedHeight = codedHeight;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.ptsUs = ptsUs;
            this.fromSei = fromSei;
        }

        /**
         * True when the rectangle covers the whole coded frame, e.g. 0,0,1920x1080 in a 1920x1080
         * frame.
         */
        boolean fullFrame() {
            return x == 0 && y == 0 && width == codedWidth && height == codedHeight;
        }

        /**
         * Compares frame size and rectangle only; ptsUs and fromSei are ignored, and null never
         * matches.
         */
        boolean sameViewport(Geometry other) {
            return other != null
                    && codedWidth == other.codedWidth && codedHeight == other.codedHeight
                    && x == other.x && y == other.y
                    && width == other.width && height == other.height;
        }
    }

    /**
     * Bounded map from presentation timestamp to Ticket, scoped to one codec object at a time;
     * every method synchronizes on the ledger, so calls from different threads are serialized.
     */
    static final class Ledger {
        private final int capacity;
        /**
         * The LinkedHashMap keeps insertion order, so its first key is always the oldest
         * reservation.
         */
        private final LinkedHashMap<Long, Ticket> entries = new LinkedHashMap<>();
        /**
         * Compared by identity; a different codec object in reserve drops every pending entry.
         */
        private Object codecScope;
        /**
         * Set by a PARTIAL_FRAME output and consumed by the next output buffer; cleared on a codec
         * change and by clear.
         */
        private boolean partialPending;
        /**
         * This counter and those below only grow and are reported by summary; clear leaves them
         * untouched.
         */
        private long reserved;
        private long committed;
        private long matched;
        private long missed;
        private long early;
        private long conflicts;
        private long evicted;
        private long partialSkipped;

        /**
         * Capacity must be 1 to 4096 entries.
         */
        Ledger(int capacity) {
            if (capacity < 1 || capacity > 4096) {
                throw new IllegalArgumentException("capacity");
            }
            this.capacity = capacity;
        }

        /**
         * Returns a new unfinished ticket, or null for null arguments or an already reserved
         * timestamp; in the duplicate case the earlier ticket is poisoned, so neither reservation
         * can later match. Example: capacity 2 holding pts 0 and 33333, reserving 66666 evicts 0
         * first.
         */
        synchronized Ticket reserve(Object codec, Geometry geometry) {
            if (codec == null || geometry == null) {
                return null;
            }
            // Switching codecs discards tickets of the previous one, so geometry is never handed
            // across codec instances.
            if (codecScope != codec) {
                entries.clear();
                partialPending = false;
                codecScope = codec;
            }
            Ticket existing = entries.get(geometry.ptsUs);
            if (existing != null) {
                existing.poisoned = true;
                conflicts++;
                return null;
            }
            // Evict the oldest reservations first.
            while (entries.size() >= capacity) {
                // An evicted ticket can no longer be committed or taken, since both look it up in
                // entries.
                Long oldest = entries.keySet().iterator().next();
                entries.remove(oldest);
                evicted++;
            }
            Ticket ticket = new Ticket(codec, geometry);
            entries.put(geometry.ptsUs, ticket);
            reserved++;
            return ticket;
        }

        /**
         * Marks a still-registered ticket finished; tickets that were evicted, taken or dropped by
         * a codec change are ignored. A second commit of the same ticket poisons it instead of
         * overwriting success.
         */
        synchronized void commit(Ticket ticket, boolean success) {
            if (ticket == null || entries.get(ticket.geometry.ptsUs) != ticket) {
                return;
            }
            if (ticket.finished) {
                ticket.poisoned = true;
                conflicts++;
                return;
            }
            ticket.finished = true;
            ticket.success = success;
            // A failed commit still finishes the ticket, so take later counts it as missed but not
            // early.
            if (success) {
                committed++;
            }
        }

        /**
         * Once the codec scope matches, removes the entry for ptsUs, so each reservation is taken
         * at most once; geometry is returned only for a finished, successful, unpoisoned ticket of
         * this codec.
         */
        synchronized Geometry take(Object codec, long ptsUs) {
            if (codec == null || codecScope != codec) {
                missed++;
                return null;
            }
            Ticket ticket = entries.remove(ptsUs);
            if (ticket == null) {
                missed++;
                return null;
            }
            // A ticket taken before commit counts as both early and missed.
            if (ticket.codec != codec || ticket.poisoned
                    || !ticket.finished || !ticket.success) {
                if (!ticket.finished) {
                    early++;
                }
                missed++;
                return null;
            }
            matched++;
            return ticket.geometry;
        }

        /**
         * Decides whether an output buffer may be matched to a geometry; for each rejected kind of
         * buffer the entry at its timestamp is dropped rather than left until eviction. Example:
         * flags PARTIAL_FRAME then 0 rejects both buffers and adds 2 to partialSkipped.
         */
        synchronized boolean outputEligible(Object codec, long ptsUs, int flags) {
            if (codec == null || codec != codecScope) {
                return false;
            }
            // Codec config output carries codec-specific data rather than a frame, so its
            // timestamp's reservation is discarded.
            if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                entries.remove(ptsUs);
                return false;
            }
            if ((flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0) {
                partialPending = true;
                entries.remove(ptsUs);
                partialSkipped++;
                return false;
            }
            // The buffer completing a partial frame is skipped as well.
            if (partialPending) {
                partialPending = false;
                entries.remove(ptsUs);
                partialSkipped++;
                return false;
            }
            // End of stream is checked after the partial flags, so an end-of-stream buffer that
            // follows a partial frame is counted in partialSkipped.
            if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                entries.remove(ptsUs);
                return false;
            }
            return true;
        }

        /**
         * Resets scope and entries but keeps the counters, so summary reports totals across
         * codecs.
         */
        synchronized void clear() {
            entries.clear();
            codecScope = null;
            partialPending = false;
        }

        /**
         * Diagnostic text of the current size and the cumulative counters.
         */
        synchronized String summary() {
            return "size=" + entries.size() + " reserved=" + reserved
                    + " committed=" + committed + " matched=" + matched
                    + " missed=" + missed + " early=" + early
                    + " conflicts=" + conflicts + " evicted=" + evicted
                    + " partialSkipped=" + partialSkipped;
        }
    }

    /**
     * Reservation for one timestamp; finished and success are set once by commit, and poisoned is
     * set by a duplicate reserve or a second commit.
     */
    static final class Ticket {
        private final Object codec;
        private final Geometry geometry;
        private boolean finished;
        private boolean success;
        private boolean poisoned;

        private Ticket(Object codec, Geometry geometry) {
            this.codec = codec;
            this.geometry = geometry;
        }
    }

    /**
     * Largest access unit, in bytes, that is parsed or produced.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Upper bound on NAL units per access unit; attachSei needs room for one more.
     */
    private static final int MAX_NALS = 4096;
    /**
     * Upper bound on an SEI NAL body, excluding its header byte, before unescaping.
     */
    private static final int MAX_SEI = 64 * 1024;

    /**
     * 16-byte identifier that marks this code's SEI among other user_data_unregistered messages;
     * it starts the payload and is matched byte for byte by uuidAt.
     */
    private static final byte[] UUID = {
            0x4F, 0x3A, 0x5D, 0x00, (byte) 0xF0, 0x35, 0x4B, 0x17,
            (byte) 0x81, (byte) 0xD8, 0x64, 0x77, (byte) 0xD4, (byte) 0x9A, 0x04, 0x35};
    /**
     * Payload layout: 16 UUID bytes, version 1, a zero byte and a zero short (20), six ints (24),
     * the pts long (8), and a CRC32 of the first 52 bytes (4), giving 56.
     */
    private static final int PAYLOAD_BYTES = 56;

    /**
     * Geometry covering the whole frame, or null if the size or pts is out of range.
     */
    static Geometry fullFrame(int width, int height, long ptsUs) {
        return rectangle(width, height, 0, 0, width, height, ptsUs, false);
    }

    /**
     * Fits a draw area into the frame keeping its aspect ratio, centred, and returns it in
     * bottom-left coordinates. Example: frame 1080x1920, draw 1280x720: scale = min(0.84375,
     * 2.667) = 0.84375, rendered 1080x608, x = 0, topY = 656, so y = 1920 - 656 - 608 = 656.
     */
    static Geometry forDraw(int frameWidth, int frameHeight,
                            int drawWidth, int drawHeight, long ptsUs) {
        if (drawWidth < 1 || drawHeight < 1
                || !dimensions(frameWidth, frameHeight) || ptsUs < 0) {
            return null;
        }
        float scale = Math.min(
                frameWidth / (float) drawWidth, frameHeight / (float) drawHeight);
        // Rounded sizes are clamped to at least 1 pixel; if rounding overshoots the frame,
        // forViewport returns null.
        int renderedWidth = Math.max(1, Math.round(drawWidth * scale));
        int renderedHeight = Math.max(1, Math.round(drawHeight * scale));
        // Integer division centres the rectangle, leaving any odd pixel on the right or bottom
        // side.
        int x = (frameWidth - renderedWidth) / 2;
        int topY = (frameHeight - renderedHeight) / 2;
        return forViewport(frameWidth, frameHeight, x, topY,
                renderedWidth, renderedHeight,
                ptsUs);
    }

    // Converts a top-left based viewport into bottom-left based coordinates.
    static Geometry forViewport(int frameWidth, int frameHeight,
                                int x, int topY, int width, int height,
                                long ptsUs) {
        // Bounds are summed as long so x + width cannot overflow int before the comparison.
        if (!dimensions(frameWidth, frameHeight) || x < 0 || topY < 0
                || width < 1 || height < 1
                || x + (long) width > frameWidth
                || topY + (long) height > frameHeight) {
            return null;
        }
        // Flips to bottom-left origin: frame height 1080, topY 100, height 200 gives y = 780.
        return rectangle(frameWidth, frameHeight, x,
                frameHeight - topY - height, width, height, ptsUs, false);
    }

    /**
     * Single validator for every Geometry: each frame side 2 to 32768, non-negative pts, and a
     * non-empty rectangle wholly inside the frame; returns null otherwise.
     */
    private static Geometry rectangle(int codedWidth, int codedHeight, int x, int y,
                                      int width, int height, long ptsUs,
                                      boolean fromSei) {
        if (!dimensions(codedWidth, codedHeight) || ptsUs < 0
                || x < 0 || y < 0 || width < 1 || height < 1
                || x + (long) width > codedWidth
                || y + (long) height > codedHeight) {
            return null;
        }
        return new Geometry(codedWidth, codedHeight, x, y,
                width, height, ptsUs, fromSei);
    }

    /**
     * Same as the three-argument form with no buffer flags.
     */
    static byte[] attachSei(byte[] avc, Geometry geometry) {
        return attachSei(avc, geometry, 0);
    }

    // Inserts a user_data_unregistered SEI carrying the geometry before the first slice NAL.
    static byte[] attachSei(byte[] avc, Geometry geometry, int flags) {
        // Config, end-of-stream and partial buffers, null input, and geometry that fails
        // rectangle's checks all return the same array unchanged.
        if ((flags & (MediaCodec.BUFFER_FLAG_END_OF_STREAM
                | MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                | MediaCodec.BUFFER_FLAG_PARTIAL_FRAME)) != 0
                || avc == null || geometry == null
                || rectangle(geometry.codedWidth, geometry.codedHeight,
                geometry.x, geometry.y, geometry.width, geometry.height,
                geometry.ptsUs, false) == null) {
            return avc;
        }
        try {
            Framing framing = framing(avc);
            // Unparseable or ambiguous framing gives null; a full NAL list leaves no room for the
            // inserted SEI NAL.
            if (framing == null || framing.nals.size() >= MAX_NALS) {
                return avc;
            }
            int target = -1;
            for (Nal nal : framing.nals) {
                // Types 1 to 5 are coded slices; the SEI goes at the start of the first one's
                // prefix, so parameter sets and other leading NALs stay in front of it.
                if (nal.type >= 1 && nal.type <= 5) {
                    target = nal.boundary;
                    break;
                }
            }
            if (target < 0) {
                return avc;
            }
            // An existing copy of this SEI, or any malformed SEI, leaves the buffer unchanged, so
            // attaching twice does not duplicate the message.
            Seen existing = inspect(framing, avc, geometry.codedWidth,
                    geometry.codedHeight, geometry.ptsUs);
            if (existing.bad || existing.ownCount > 0) {
                return avc;
            }
            ByteBuffer payload = ByteBuffer.allocate(PAYLOAD_BYTES)
                    .order(ByteOrder.BIG_ENDIAN);
            // Version 1 followed by three zero reserved bytes; decode rejects any other values.
            payload.put(UUID).put((byte) 1).put((byte) 0).putShort((short) 0);
            payload.putInt(geometry.codedWidth).putInt(geometry.codedHeight)
                    .putInt(geometry.x).putInt(geometry.y)
                    .putInt(geometry.width).putInt(geometry.height)
                    .putLong(geometry.ptsUs);
            // The CRC covers the first 52 bytes, UUID through pts, and fills the last 4.
            CRC32 crc = new CRC32();
            crc.update(payload.array(), 0, PAYLOAD_BYTES - 4);
            payload.putInt((int) crc.getValue());
            ByteArrayOutputStream out = new ByteArrayOutputStream(PAYLOAD_BYTES + 3);
            // SEI message header: payload type 5 (user_data_unregistered) and size 56, each a
            // single byte since both are below 255, then the 0x80 rbsp trailing bits byte.
            out.write(5);
            out.write(PAYLOAD_BYTES);
            out.write(payload.array(), 0, PAYLOAD_BYTES);
            out.write(0x80);
            // Emulation prevention is applied to the whole RBSP, so zero runs inside the payload
            // values cannot form start codes.
            byte[] rbsp = escape(out.toByteArray());
            // Annex B gets a 4-byte start code; AVCC reuses the stream's length-field size.
            int prefixBytes = framing.lengthSize == 0 ? 4 : framing.lengthSize;
            // One NAL header byte plus the escaped RBSP, so at least 60 bytes.
            long seiSize = (long) 1 + rbsp.length;
            // The output must stay within MAX_BYTES, and the SEI size must fit the stream's length
            // field, e.g. at most 255 for 1-byte lengths.
            if (avc.length + (long) prefixBytes + seiSize > MAX_BYTES
                    || (framing.lengthSize == 1 && seiSize > 255)
                    || (framing.lengthSize == 2 && seiSize > 65535)) {
                return avc;
            }
            // The new array is zero-filled, so for Annex B only the fourth start-code byte needs
            // writing to form 00 00 00 01.
            byte[] result = new byte[avc.length + prefixBytes + (int) seiSize];
            System.arraycopy(avc, 0, result, 0, target);
            if (framing.lengthSize == 0) {
                result[target + 3] = 1;
            } else {
                // Big-endian length, e.g. seiSize 60 with 4-byte fields writes 00 00 00 3C.
                for (int i = 0; i < prefixBytes; i++) {
                    result[target + i] = (byte) (seiSize >>> (8 * (prefixBytes - i - 1)));
                }
            }
            int seiStart = target + prefixBytes;
            // NAL header 6: nal_ref_idc 0, nal_unit_type 6 (SEI).
            result[seiStart] = 6;
            System.arraycopy(rbsp, 0, result, seiStart + 1, rbsp.length);
            // The rest of the original, starting at the first slice's prefix, follows the SEI.
            System.arraycopy(avc, target, result, seiStart + (int) seiSize, avc.length - target);
            return result;
        } catch (IllegalArgumentException ignored) {
            return avc;
        }
    }

    /**
     * Returns the geometry from this code's SEI when exactly one valid copy exists and its coded
     * size, pts and CRC match; otherwise a full-frame geometry for the given values, or null if
     * those are out of range. Buffers with no slice NAL also yield full frame.
     */
    static Geometry readSei(byte[] avc, int frameWidth, int frameHeight, long ptsUs) {
        Geometry fallback = fullFrame(frameWidth, frameHeight, ptsUs);
        if (fallback == null) {
            return null;
        }
        try {
            Framing framing = framing(avc);
            if (framing == null) {
                return fallback;
            }
            boolean picture = false;
            for (Nal nal : framing.nals) {
                // Any slice NAL, types 1 to 5, marks the buffer as a picture.
                picture |= nal.type >= 1 && nal.type <= 5;
            }
            if (!picture) {
                return fallback;
            }
            Seen seen = inspect(framing, avc, frameWidth, frameHeight, ptsUs);
            return seen.bad || seen.ownCount != 1 || seen.geometry == null
                    ? fallback : seen.geometry;
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * One NAL unit: boundary is where its start code or length field begins, and start to end
     * spans the header byte and payload.
     */
    private static final class Nal {
        final int boundary;
        final int start;
        final int end;
        final int type;

        Nal(int boundary, int start, int end, byte[] data) {
            // Rejects empty or out-of-range spans, so annex and avcc fail on zero-length NALs.
            if (start < 0 || start >= data.length || end <= start || end > data.length) {
                throw new IllegalArgumentException("NAL range");
            }
            this.boundary = boundary;
            this.start = start;
            this.end = end;
            // The low five bits of the header byte are nal_unit_type.
            type = data[start] & 0x1F;
        }
    }

    /**
     * lengthSize is 0 for Annex B, else 1, 2 or 4 bytes of AVCC length.
     */
    private static final class Framing {
        final int lengthSize;
        final List<Nal> nals;

        Framing(int lengthSize, List<Nal> nals) {
            this.lengthSize = lengthSize;
            this.nals = nals;
        }
    }

    /**
     * Result of inspect: how many SEI messages carry this UUID, whether one of them disqualified
     * the buffer, and the decoded geometry when a single valid copy was found.
     */
    private static final class Seen {
        int ownCount;
        boolean bad;
        Geometry geometry;
    }

    // Walks all SEI messages; every SEI NAL must end with RBSP trailing bits.
    private static Seen inspect(Framing framing, byte[] avc, int frameWidth,
                                int frameHeight, long ptsUs) {
        Seen result = new Seen();
        for (Nal nal : framing.nals) {
            if (nal.type != 6) {
                continue;
            }
            // SEI bodies over 64 KiB mark the result bad instead of throwing.
            if (nal.end - nal.start - 1 > MAX_SEI) {
                result.bad = true;
                return result;
            }
            byte[] rbsp = unescape(avc, nal.start + 1, nal.end);
            int position = 0;
            boolean trailing = false;
            // Each iteration reads one message header, type then size, each a run of 0xFF bytes
            // plus a final byte that are summed, and skips its payload; e.g. bytes FF 05 give type
            // 260.
            while (position < rbsp.length) {
                // 0x80 followed only by zeros is the rbsp_trailing_bits and ends the walk; a 0x80
                // with later non-zero bytes is parsed as a payload type instead.
                if ((rbsp[position] & 0xFF) == 0x80) {
                    trailing = true;
                    for (int i = position + 1; i < rbsp.length; i++) {
                        trailing &= rbsp[i] == 0;
                    }
                    if (trailing) {
                        break;
                    }
                }
                int type = 0;
                boolean typeDone = false;
                while (position < rbsp.length) {
                    int byteValue = rbsp[position++] & 0xFF;
                    type += byteValue;
                    if (byteValue != 255) {
                        typeDone = true;
                        break;
                    }
                }
                // Running out of bytes mid-header is malformed; the exception propagates to
                // attachSei or readSei, which catch it.
                if (!typeDone) {
                    throw new IllegalArgumentException("SEI type");
                }
                int size = 0;
                boolean sizeDone = false;
                while (position < rbsp.length) {
                    int byteValue = rbsp[position++] & 0xFF;
                    size += byteValue;
                    if (byteValue != 255) {
                        sizeDone = true;
                        break;
                    }
                }
                if (!sizeDone) {
                    throw new IllegalArgumentException("SEI size");
                }
                // The payload must fit within the remaining RBSP bytes.
                if (size < 0 || size > rbsp.length - position) {
                    throw new IllegalArgumentException("SEI bounds");
                }
                // size >= 16 keeps uuidAt inside the payload; a matching UUID with the wrong size,
                // a second copy, or a failed decode marks the result bad.
                if (type == 5 && size >= 16 && uuidAt(rbsp, position)) {
                    result.ownCount++;
                    if (result.ownCount != 1 || size != PAYLOAD_BYTES) {
                        result.bad = true;
                        return result;
                    }
                    Geometry geometry = decode(rbsp, position, frameWidth,
                            frameHeight, ptsUs);
                    if (geometry == null) {
                        result.bad = true;
                        return result;
                    }
                    result.geometry = geometry;
                }
                // Skips the payload of every message, this code's or another's.
                position += size;
            }
            // An SEI NAL whose messages run to its end without reaching trailing bits is
            // malformed.
            if (!trailing) {
                throw new IllegalArgumentException("SEI trailing bits");
            }
        }
        return result;
    }

    /**
     * Decodes a 56-byte payload at offset after checking the version bytes, coded size equal to
     * the frame, pts equal to ptsUs, and the stored CRC32 over bytes 0 to 51; the rectangle is
     * then checked by rectangle. Returns null on any mismatch.
     */
    private static Geometry decode(byte[] data, int offset, int frameWidth,
                                   int frameHeight, long ptsUs) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, PAYLOAD_BYTES - 4);
        // wrap starts the buffer at offset; the position then moves past the 16 UUID bytes to the
        // version byte.
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, PAYLOAD_BYTES)
                .order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(offset + 16);
        if ((buffer.get() & 0xFF) != 1 || buffer.get() != 0 || buffer.getShort() != 0) {
            return null;
        }
        int codedWidth = buffer.getInt();
        int codedHeight = buffer.getInt();
        int x = buffer.getInt();
        int y = buffer.getInt();
        int width = buffer.getInt();
        int height = buffer.getInt();
        long payloadPts = buffer.getLong();
        // The stored CRC is read as unsigned to compare with CRC32.getValue, which is never
        // negative.
        long stored = buffer.getInt() & 0xFFFFFFFFL;
        if (codedWidth != frameWidth || codedHeight != frameHeight
                || payloadPts != ptsUs || stored != crc.getValue()) {
            return null;
        }
        return rectangle(codedWidth, codedHeight, x, y, width, height, ptsUs, true);
    }

    /**
     * Callers guarantee that 16 bytes are available at offset.
     */
    private static boolean uuidAt(byte[] data, int offset) {
        for (int i = 0; i < UUID.length; i++) {
            if (data[offset + i] != UUID[i]) {
                return false;
            }
        }
        return true;
    }

    // Adds emulation prevention bytes.
    private static byte[] escape(byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 16);
        int zeros = 0;
        for (byte value : rbsp) {
            int next = value & 0xFF;
            // After two zero bytes, any byte 0 to 3 gets a 0x03 inserted first, e.g. 00 00 01
            // becomes 00 00 03 01; the counter restarts because 0x03 breaks the run.
            if (zeros >= 2 && next <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(next);
            zeros = next == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    // Strips emulation prevention bytes, rejecting malformed sequences.
    private static byte[] unescape(byte[] data, int offset, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(end - offset);
        int zeros = 0;
        for (int i = offset; i < end; i++) {
            int value = data[i] & 0xFF;
            // A 0x03 after two zeros is dropped only if another byte follows and it is 0 to 3;
            // otherwise the escape is invalid.
            if (zeros >= 2 && value == 3) {
                if (i + 1 >= end || (data[i + 1] & 0xFF) > 3) {
                    throw new IllegalArgumentException("SEI escape");
                }
                zeros = 0;
                continue;
            }
            // 00 00 followed by 00, 01 or 02 cannot appear inside an escaped NAL.
            if (zeros >= 2 && value <= 2) {
                throw new IllegalArgumentException("unescaped SEI sequence");
            }
            out.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    // Accepts the data only if exactly one framing (Annex B or AVCC) parses it.
    private static Framing framing(byte[] data) {
        // Inputs shorter than 3 bytes or over MAX_BYTES are not parsed.
        if (data == null || data.length < 3 || data.length > MAX_BYTES) {
            return null;
        }
        Framing result = null;
        int matches = 0;
        try {
            result = annex(data);
            matches++;
        } catch (IllegalArgumentException ignored) {
        }
        // All three AVCC length sizes are tried; if more than one framing parses, matches exceeds
        // 1 and null is returned, e.g. data valid both as Annex B and as 4-byte AVCC.
        for (int size : new int[]{4, 2, 1}) {
            try {
                result = avcc(data, size);
                matches++;
            } catch (IllegalArgumentException ignored) {
            }
        }
        return matches == 1 ? result : null;
    }

    /**
     * Parses start-code framing: the first start code must begin within the first four bytes,
     * preceded only by zeros, and each NAL runs to the next start code or the buffer end.
     */
    private static Framing annex(byte[] data) {
        int position = findPrefix(data, 0);
        if (position < 0 || position > 3) {
            throw new IllegalArgumentException("Annex prefix");
        }
        for (int i = 0; i < position; i++) {
            if (data[i] != 0) {
                throw new IllegalArgumentException("Annex leading");
            }
        }
        List<Nal> nals = new ArrayList<>();
        while (position < data.length) {
            int boundary = position;
            int payload = position + prefix(data, position);
            int next = findPrefix(data, payload);
            int end = next < 0 ? data.length : next;
            // Trims zero padding before the next start code or buffer end; a NAL reduced to
            // nothing fails in the Nal constructor.
            while (end > payload && data[end - 1] == 0) {
                end--;
            }
            add(nals, new Nal(boundary, payload, end, data), data);
            if (next < 0) {
                break;
            }
            position = next;
        }
        return new Framing(0, nals);
    }

    /**
     * Parses length-prefixed framing with big-endian lengths of lengthSize bytes; each length must
     * be at least 2 and fit in the remaining data, so the buffer is consumed exactly.
     */
    private static Framing avcc(byte[] data, int lengthSize) {
        List<Nal> nals = new ArrayList<>();
        int position = 0;
        while (position < data.length) {
            if (data.length - position < lengthSize) {
                throw new IllegalArgumentException("AVCC prefix");
            }
            int boundary = position;
            long size = 0;
            for (int i = 0; i < lengthSize; i++, position++) {
                // Accumulated in a long so a 4-byte length with the top bit set stays positive and
                // is rejected by the bounds check.
                size = (size << 8) | (data[position] & 0xFF);
            }
            if (size < 2 || size > data.length - position) {
                throw new IllegalArgumentException("AVCC length");
            }
            int start = position;
            position += (int) size;
            add(nals, new Nal(boundary, start, position, data), data);
        }
        if (nals.isEmpty()) {
            throw new IllegalArgumentException("empty AVCC");
        }
        return new Framing(lengthSize, nals);
    }

    /**
     * Every NAL needs a header and at least one more byte, a zero forbidden bit, and type 1 to 23;
     * types 0 and 24 to 31 make the framing attempt fail.
     */
    private static void add(List<Nal> nals, Nal nal, byte[] data) {
        if (nals.size() >= MAX_NALS || nal.end - nal.start < 2
                || (data[nal.start] & 0x80) != 0 || nal.type < 1 || nal.type > 23) {
            throw new IllegalArgumentException("NAL bounds");
        }
        nals.add(nal);
    }

    /**
     * Length of a start code at position: 4 for 00 00 00 01, 3 for 00 00 01, 0 if none.
     */
    private static int prefix(byte[] data, int position) {
        if (position + 4 <= data.length && data[position] == 0
                && data[position + 1] == 0 && data[position + 2] == 0
                && data[position + 3] == 1) {
            return 4;
        }
        return position + 3 <= data.length && data[position] == 0
                && data[position + 1] == 0 && data[position + 2] == 1 ? 3 : 0;
    }

    /**
     * First index at or after from where a start code begins, or -1.
     */
    private static int findPrefix(byte[] data, int from) {
        for (int i = from; i + 3 <= data.length; i++) {
            if (prefix(data, i) != 0) {
                return i;
            }
        }
        return -1;
    }

    private CapturePresentation() {
    }

    /**
     * Each side must be 2 to 32768.
     */
    private static boolean dimensions(int width, int height) {
        return width >= 2 && height >= 2
                && width <= 32768
                && height <= 32768;
    }
}
