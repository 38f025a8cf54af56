/*
 * Builds and parses a framed TCP format: a 24-byte big-endian header holding magic, version 1,
 * type, 16-bit flags, sequence, payload length and a 64-bit pts, then the payload. own and control
 * check outgoing frames before building them. Reader gathers incoming bytes: the caller fills the
 * buffer that destination returns, then calls take, which gives a Frame once header and payload
 * are both full. Cursor writes one frame's header and then its payload through a Writer in pieces,
 * within a byte budget per call.
 */
package com.evvevel.app;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class RelayTcpWire {
    static Frame own(int type, int flags, int sequence, long pts, byte[] payload) throws IOException {
        // A null payload becomes empty; a non-null array is kept as is, not copied.
        byte[] owned = payload == null ? new byte[0] : payload;
        if (!validOrigin(type, flags, owned.length)) {
            throw new IOException("INVALID_TCP_FRAME");
        }
        byte[] header = new byte[24];
        // Byte offsets: magic 0 to 3, version 4, type 5, flags 6 to 7, sequence 8 to 11, length 12
        // to 15, pts 16 to 23.
        ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN)
                .putInt(Wire.MAGIC).put((byte) 1).put((byte) type)
                .putShort((short) flags).putInt(sequence).putInt(owned.length)
                .putLong(pts);
        return new Frame(header, owned, type, flags, sequence, pts);
    }

    static Frame control(int type, JSONObject json) throws IOException {
        return own(type, 0, 0, 0, Wire.json(json));
    }

    /** Types 3 and 4 may carry up to 4 MiB; all others up to 64 KiB. */
    private static boolean validOrigin(int type, int flags, int payloadBytes) {
        // For example, type 2 with 70000 bytes is rejected, while CONFIG or VIDEO with 70000 bytes
        // passes if it is within Wire.MAX_PAYLOAD.
        return type >= 1
                && type <= 9
                && flags >= 0
                && flags <= 0xffff
                && payloadBytes >= 0
                && payloadBytes <= Wire.MAX_PAYLOAD
                && (type == Wire.CONFIG || type == Wire.VIDEO
                || payloadBytes <= 65536);
    }

    private RelayTcpWire() {
    }

    interface Writer {
        int write(byte[] source, int offset, int length) throws IOException;
    }

    static final class Reader {
        /**
         * When false, incoming CONFIG and VIDEO frames are rejected during header decoding.
         */
        private final boolean acceptsPhoneOrigin;
        private final ByteBuffer header = ByteBuffer.allocate(24)
                .order(ByteOrder.BIG_ENDIAN);
        private int type;
        private int flags;
        private int sequence;
        private long pts;
        private ByteBuffer payload;

        Reader(boolean acceptsPhoneOrigin) {
            this.acceptsPhoneOrigin = acceptsPhoneOrigin;
        }

        ByteBuffer destination() throws IOException {
            // The header buffer is returned until its 24 bytes are filled; after that, the header
            // is decoded and the payload buffer is returned. For an empty payload, that buffer has
            // no room left.
            if (header.hasRemaining()) {
                return header;
            }
            decodeHeader();
            return payload;
        }

        /** Bounds were allocated before this copy-only point; a frame cannot grow while owned. */
        Frame take() throws IOException {
            if (header.hasRemaining()) {
                return null;
            }
            decodeHeader();
            // Returns null while payload bytes are still missing, so take can be called after
            // every read.
            if (payload.hasRemaining()) {
                return null;
            }
            Frame frame = new Frame(
                    header.array().clone(),
                    payload.array(),
                    type,
                    flags,
                    sequence,
                    pts
            );
            payload = null;
            ((Buffer) header).clear();
            return frame;
        }

        private void decodeHeader() throws IOException {
            // A non-null payload means this frame's header is already decoded, so repeated calls
            // from destination and take do not parse it again.
            if (payload != null) {
                return;
            }
            // A flipped read-only view leaves the real header's position at 24, so hasRemaining
            // stays false until clear.
            ByteBuffer headerView = header.asReadOnlyBuffer().order(ByteOrder.BIG_ENDIAN);
            ((Buffer) headerView).flip();
            if (headerView.getInt() != Wire.MAGIC || headerView.get() != 1) {
                throw new IOException("UNKNOWN_TCP_WIRE_VERSION");
            }
            // Masking reads type and flags as unsigned values.
            type = headerView.get() & 0xff;
            flags = headerView.getShort() & 0xffff;
            sequence = headerView.getInt();
            int bytes = headerView.getInt();
            pts = headerView.getLong();
            // The length is checked before allocation, so a negative or oversized length never
            // allocates a buffer.
            if (!validOrigin(type, flags, bytes)
                    || !acceptsPhoneOrigin && (
                    type == Wire.CONFIG || type == Wire.VIDEO
            )) {
                throw new IOException("INVALID_OR_UNAUTHORIZED_TCP_FRAME");
            }
            payload = ByteBuffer.allocate(bytes);
        }
    }

    /** Immutable owned header plus immutable owned payload. */
    static final class Frame {
        private final byte[] header;
        private final byte[] payload;
        final int type;
        final int flags;
        final int sequence;
        final long ptsUs;

        private Frame(byte[] header, byte[] payload, int type, int flags, int sequence, long pts) {
            this.header = header;
            this.payload = payload;
            this.type = type;
            this.flags = flags;
            this.sequence = sequence;
            this.ptsUs = pts;
        }

        int payloadBytes() {
            return payload.length;
        }

        int wireBytes() {
            return payload.length + 24;
        }

        boolean key() {
            // Bit 0 of flags marks a key frame, and only for type 4.
            return type == 4 && (flags & 1) != 0;
        }

        int mediaEpoch() {
            // The upper 15 bits of flags hold the media epoch; flags 0x0007 give key bit 1 and
            // epoch 3.
            return flags >>> 1;
        }

        JSONObject json() throws JSONException {
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        }

        String digest() {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload);
                StringBuilder out = new StringBuilder();
                // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
                for (byte value : digest) {
                    out.append(Character.forDigit((value >>> 4) & 0x0f, 16))
                            .append(Character.forDigit(value & 0x0f, 16));
                }
                return out.toString();
            } catch (NoSuchAlgorithmException impossible) {
                // Every Java platform must provide SHA-256, so this path is not expected to run.
                throw new AssertionError(impossible);
            }
        }

        Cursor cursor() {
            return new Cursor(this);
        }
    }

    /** Owns the partially written state of one admitted frame. */
    static final class Cursor {
        final Frame frame;
        private int headerAt;
        private int payloadAt;

        Cursor(Frame frame) {
            if (frame == null) {
                throw new IllegalArgumentException();
            }
            this.frame = frame;
        }

        boolean pending() {
            // The header is always finished before any payload byte is written.
            return headerAt < frame.header.length || payloadAt < frame.payload.length;
        }

        int remaining() {
            // With a 10-byte payload, headerAt 24 and payloadAt 4, six bytes remain.
            return frame.header.length - headerAt + frame.payload.length - payloadAt;
        }

        /** Writes up to budget bytes; stops early when the writer accepts none. */
        int write(Writer writer, int budget) throws IOException {
            if (budget < 0) {
                throw new IllegalArgumentException("NEGATIVE_BUDGET");
            }
            int written = 0;
            while (budget > 0 && pending()) {
                // Each writer call covers only one array, so header and payload bytes never share
                // a call.
                final boolean inHeader = headerAt < frame.header.length;
                final byte[] source = inHeader ? frame.header : frame.payload;
                final int offset = inHeader ? headerAt : payloadAt;
                // With budget 100 and headerAt 0, 24 header bytes are requested first and the loop
                // moves on to the payload.
                final int requested = Math.min(budget, source.length - offset);
                final int count = writer.write(source, offset, requested);
                // A negative count or a count above the request is rejected, so the offsets stay
                // within bounds.
                if (count < 0 || count > requested) {
                    throw new IOException("INVALID_WRITE_COUNT");
                }
                // A count of zero means the writer can take no more for now; progress is kept for
                // the next call.
                if (count == 0) {
                    break;
                }
                if (inHeader) {
                    headerAt += count;
                } else {
                    payloadAt += count;
                }
                written += count;
                budget -= count;
            }
            return written;
        }
    }
}
