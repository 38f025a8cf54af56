/*
 * Turns a discovery Record into a compact byte beacon and back, and decode accepts only the exact
 * layout that encode writes. encode checks the ids, the invitation and the name, then writes the
 * magic, one flag byte, the node and boot ids as 16 raw bytes each, the length-prefixed UTF-8
 * name, twelve numeric fields as zigzag varints and, when the invitation flag is set, 32
 * invitation bytes. decode reads in the same order and rejects unknown flags, oversized names,
 * out-of-range or noncanonical integers and trailing bytes. It rebuilds ids as lowercase hex, so
 * decoded ids pass identity.
 */
package com.evvevel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Compact binary discovery beacon: "FGB1", a flag byte, then the record fields in order. */
final class DiscoveryWire {
    private static final int MAGIC = 0x46474231; // "FGB1", big-endian, as RelayBeacon tests it.
    /**
     * Each flag is its own bit of the single flag byte, so any mix fits. decode rejects a byte
     * with any other bit set.
     */
    private static final int REQUEST = 1, SENDING = 2, WALL_BUSY = 4, INVITATION = 8;
    private static final int MAX_NAME_BYTES = 64;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private DiscoveryWire() {}

    /**
     * Plain immutable holder shared by encode and decode. Its constructor checks nothing; encode
     * does the checking.
     */
    static final class Record {
        final String node, boot, name;
        final long sequence, observedMs, intervalMs;
        final int port, width, height, rotation, receivers, limit;
        final boolean request, sending;
        final String invitation;
        final long bootGeneration;
        final int calibrationPosture;
        final boolean wallBusy;
        final int screenRequestState;

        Record(String node, String boot, String name, long sequence, long observedMs,
               long intervalMs, int port, int width, int height, int rotation, int receivers,
               int limit, boolean request, boolean sending, String invitation,
               long bootGeneration, int calibrationPosture, boolean wallBusy,
               int screenRequestState) {
            this.node = node; this.boot = boot; this.name = name; this.sequence = sequence;
            this.observedMs = observedMs; this.intervalMs = intervalMs; this.port = port;
            this.width = width; this.height = height; this.rotation = rotation;
            this.receivers = receivers; this.limit = limit; this.request = request;
            this.sending = sending; this.invitation = invitation;
            this.bootGeneration = bootGeneration; this.calibrationPosture = calibrationPosture;
            this.wallBusy = wallBusy; this.screenRequestState = screenRequestState;
        }
    }

    /** Install, instance, ticket and round ids: exactly 32 lowercase hex digits. */
    static boolean identity(String value) {
        return value != null && value.matches("[0-9a-f]{32}");
    }

    /**
     * The identity check also keeps writeHex from failing, because it guarantees an even count of
     * valid hex digits.
     */
    static byte[] encode(Record record) throws IOException {
        // Ids travel as raw bytes, so only canonical ids can be sent; an empty install id (no
        // context yet) makes the beacon unsendable.
        if (!identity(record.node) || !identity(record.boot) || record.name == null
                || record.invitation != null && !record.invitation.matches("[0-9a-f]{64}")) {
            throw new IOException("discovery record");
        }
        byte[] name = record.name.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters. For example, 22 three-byte characters make
        // 66 bytes and are rejected.
        if (name.length > MAX_NAME_BYTES) throw new IOException("discovery name");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        // The invitation bit is set whenever an invitation is present; it is not a field of its
        // own.
        out.writeByte((record.request ? REQUEST : 0) | (record.sending ? SENDING : 0)
                | (record.wallBusy ? WALL_BUSY : 0) | (record.invitation != null ? INVITATION : 0));
        writeHex(out, record.node);
        writeHex(out, record.boot);
        writeSigned(out, name.length);
        out.write(name);
        // The int fields widen to long so that one loop writes them all. Small values stay short:
        // rotation 90 zigzags to 180, which takes two bytes.
        for (long value : new long[] {record.sequence, record.observedMs, record.intervalMs,
                record.port, record.width, record.height, record.rotation, record.receivers,
                record.limit, record.bootGeneration, record.calibrationPosture,
                record.screenRequestState}) {
            writeSigned(out, value);
        }
        // Written last, which lets decode read it only after it has seen the flag.
        if (record.invitation != null) writeHex(out, record.invitation);
        out.flush();
        return bytes.toByteArray();
    }

    /** Throws on anything but one complete, canonical record filling the given range exactly. */
    static Record decode(byte[] data, int offset, int length) throws IOException {
        // Five bytes cover the magic and the flag byte. Writing the check as offset > data.length
        // - length keeps offset + length from overflowing.
        if (data == null || offset < 0 || length < 5 || length > 8192
                || offset > data.length - length) {
            throw new IOException("discovery length");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
        if (in.readInt() != MAGIC) throw new IOException("discovery magic");
        int flags = in.readUnsignedByte();
        if ((flags & ~(REQUEST | SENDING | WALL_BUSY | INVITATION)) != 0) {
            throw new IOException("discovery flags");
        }
        String node = readHex(in, 16), boot = readHex(in, 16);
        long nameLength = readSigned(in);
        // The check against available() rejects a length that runs past the data before any array
        // is allocated. The 64 bound also keeps the int cast below exact.
        if (nameLength < 0 || nameLength > MAX_NAME_BYTES || nameLength > in.available()) {
            throw new IOException("discovery name");
        }
        byte[] name = new byte[(int) nameLength];
        in.readFully(name);
        // This must match encode's loop order exactly; reading fields in a different order would
        // silently swap them.
        long sequence = readSigned(in), observed = readSigned(in), interval = readSigned(in);
        // Fields held as int go through readInt, which throws instead of truncating a value
        // outside the int range.
        int port = readInt(in), width = readInt(in), height = readInt(in), rotation = readInt(in);
        int receivers = readInt(in), limit = readInt(in);
        long generation = readSigned(in);
        int posture = readInt(in), screenRequest = readInt(in);
        String invitation = (flags & INVITATION) != 0 ? readHex(in, 32) : null;
        // Trailing bytes are an error, so the given range must hold exactly one record.
        if (in.available() != 0) throw new IOException("discovery trailing bytes");
        return new Record(node, boot, new String(name, StandardCharsets.UTF_8), sequence,
                observed, interval, port, width, height, rotation, receivers, limit,
                (flags & REQUEST) != 0, (flags & SENDING) != 0, invitation, generation, posture,
                (flags & WALL_BUSY) != 0, screenRequest);
    }

    private static void writeHex(DataOutputStream out, String hex) throws IOException {
        for (int i = 0; i < hex.length(); i += 2) {
            out.writeByte(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
    }

    private static String readHex(DataInputStream in, int bytes) throws IOException {
        StringBuilder text = new StringBuilder(bytes * 2);
        for (int i = 0; i < bytes; i++) {
            int value = in.readUnsignedByte();
            // Character.forDigit yields lowercase digits, so the text matches the pattern that
            // identity checks.
            text.append(Character.forDigit(value >>> 4, 16)).append(Character.forDigit(value & 15, 16));
        }
        return text.toString();
    }

    /** Zigzag varint, as in VideoSyncWire: seven bits per byte, lowest group first. */
    private static void writeSigned(DataOutputStream out, long signed) throws IOException {
        // Zigzag maps signs onto small unsigned values: 0→0, -1→1, 1→2, -2→3. For example, 300
        // becomes 600, which is written as 0xD8 then 0x04.
        long value = (signed << 1) ^ (signed >> 63);
        // The high bit marks that more bytes follow, so a long takes at most ten bytes.
        while ((value & ~0x7fL) != 0) { out.writeByte((int) (value & 0x7f) | 0x80); value >>>= 7; }
        out.writeByte((int) value);
    }

    private static long readSigned(DataInputStream in) throws IOException {
        long value = 0;
        // The shifts stop after the tenth byte, at shift 63. A tenth byte with its continuation
        // bit set falls out of the loop and throws.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.readUnsignedByte();
            // At shift 63 only the lowest bit still fits in a long, so a tenth byte of 2 or more
            // would lose bits.
            if (shift == 63 && (b & 0xfe) != 0) throw new IOException("discovery integer overflow");
            value |= ((long) (b & 0x7f)) << shift;
            if ((b & 0x80) == 0) {
                // A zero final byte after the first would be a second encoding of a shorter value.
                if (shift > 0 && b == 0) throw new IOException("discovery noncanonical integer");
                // This undoes the zigzag: raw 3 gives 1 ^ -1 = -2.
                return (value >>> 1) ^ -(value & 1L);
            }
        }
        throw new IOException("discovery integer overflow");
    }

    private static int readInt(DataInputStream in) throws IOException {
        long value = readSigned(in);
        // A value that changes when cast to int lies outside the int range, for example 2^31.
        if (value != (int) value) throw new IOException("discovery integer range");
        return (int) value;
    }
}
