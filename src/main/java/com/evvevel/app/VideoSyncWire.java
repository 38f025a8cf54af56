/*
 * Turns a JSONObject of video sync fields into a small binary packet and parses such packets back.
 * encode walks the fixed key table in order. For each present value it writes a one-byte tag
 * (table index plus one), a one-byte type and a payload, and ends with a zero tag. decode reverses
 * this and rejects unknown or repeated tags, bad types, trailing bytes and packets outside 5 to
 * 1024 bytes.
 */
package com.evvevel.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Compact tagged binary codec for video sync fields; only the known keys are carried. */
final class VideoSyncWire {
    static final String MIME = "application/x-flexgo-video-sync";
    static final String PATH = "/api/video-sync/binary";
    /**
     * Tag numbers are positions in this array plus one, so reordering or inserting keys changes
     * the wire format.
     */
    private static final String[] KEYS = {"op", "group_id", "generation", "request_id",
        "player_epoch", "player_generation", "reference_revision", "sequence", "target_elapsed_ns",
        "uncertainty_ms", "action", "position_ms", "speed", "ok", "valid",
        "prepared", "control_revision", "applied_control_revision", "duration_ms", "sampled_at_ns",
        "query_begin_ns", "playing", "loop", "rate_only_sync", "rate_supported",
        "speed_supported", "last_accepted_requested_speed", "normal_rate_restore_needed", "state", "reason", "backend"};

    private VideoSyncWire() {}

    static byte[] encode(JSONObject fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x46475301); // "FGS" magic followed by version 1, big-endian.
        for (int i = 0; i < KEYS.length; i++) {
            Object value = fields.opt(KEYS[i]);
            // Keys outside the table, missing values and JSON null are all left out of the packet.
            if (value == null || value == JSONObject.NULL) continue;
            out.writeByte(i + 1);
            // Booleans carry their value in the type byte itself (0 or 1), with no payload.
            if (value instanceof Boolean) { out.writeByte(((Boolean) value) ? 1 : 0); }
            else if (value instanceof Integer || value instanceof Long) {
                // Zigzag maps signed to unsigned so small negatives stay short: -1 becomes 1 and 1
                // becomes 2, then the result is written as a varint.
                out.writeByte(2); long n = ((Number) value).longValue(); writeUnsigned(out, (n << 1) ^ (n >> 63)); }
            else if (value instanceof Number) {
                double n = ((Number) value).doubleValue();
                if (!Double.isFinite(n)) throw new IOException("non-finite sync scalar"); out.writeByte(3); out.writeDouble(n); }
            else if (value instanceof String) {
                String text = (String) value;
                if ("group_id".equals(KEYS[i])) {
                    // Only lowercase hex is accepted, so the lowercase text that decode rebuilds
                    // matches the input exactly; 64 characters pack into 32 bytes.
                    if (!text.matches("[a-f0-9]{64}")) throw new IOException("sync group"); out.writeByte(5);
                    for (int x = 0; x < 64; x += 2) out.writeByte(Integer.parseInt(text.substring(x, x + 2), 16));
                } else if ("player_epoch".equals(KEYS[i])) {
                    // The same lowercase rule applies here, matching what UUID.toString produces
                    // on decode; the value is sent as two 8-byte longs.
                    if (!text.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) throw new IOException("sync epoch");
                    UUID uuid = UUID.fromString(text); out.writeByte(6); out.writeLong(uuid.getMostSignificantBits()); out.writeLong(uuid.getLeastSignificantBits());
                } else {
                    byte[] data = text.getBytes(StandardCharsets.UTF_8);
                    if (data.length > 256) throw new IOException("sync text"); out.writeByte(4); writeUnsigned(out, data.length); out.write(data); }
            } else throw new IOException("sync scalar type");
        }
        out.writeByte(0); out.flush();
        if (bytes.size() > 1024) throw new IOException("sync packet size");
        return bytes.toByteArray();
    }

    static JSONObject decode(byte[] packet) throws IOException {
        // Five bytes is the 4-byte header plus the zero terminator of an empty field list.
        if (packet == null || packet.length < 5 || packet.length > 1024) throw new IOException("sync packet size");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        JSONObject fields = new JSONObject();
        if (in.readInt() != 0x46475301) throw new IOException("sync version");
        int count = 0;
        try {
            while (count <= KEYS.length) {
                int tag = in.readUnsignedByte();
                // The terminator must be the final byte; ByteArrayInputStream reports the exact
                // remaining count, so any trailing data is rejected.
                if (tag == 0) { if (in.available() != 0) throw new IOException("sync trailing bytes"); return fields; }
                if (tag > KEYS.length || fields.has(KEYS[tag - 1])) throw new IOException("sync duplicate/unknown field");
                String key = KEYS[tag - 1]; int type = in.readUnsignedByte(); Object value = switch (type) {
                    case 0 -> false; case 1 -> true; case 2 -> { long x = readUnsigned(in); yield (x >>> 1) ^ -(x & 1L); }
                    case 3 -> { double n = in.readDouble(); if (!Double.isFinite(n)) throw new IOException("sync non-finite"); yield n; }
                    // The length is checked against 256 and against the remaining bytes before the
                    // array is allocated, so a bad length cannot force a large allocation.
                    case 4 -> { long n = readUnsigned(in); if (n < 0 || n > 256 || n > in.available()) throw new IOException("sync text length"); byte[] data = new byte[(int) n]; in.readFully(data); yield new String(data, StandardCharsets.UTF_8); }
                    case 5 -> { if (!"group_id".equals(key)) throw new IOException("sync group type"); StringBuilder string = new StringBuilder(64); for (int i = 0; i < 32; i++) string.append(String.format(Locale.ROOT,"%02x",in.readUnsignedByte())); yield string.toString(); }
                    case 6 -> { if (!"player_epoch".equals(key)) throw new IOException("sync epoch type"); yield new UUID(in.readLong(), in.readLong()).toString(); }
                    default -> throw new IOException("sync scalar type");
                };
                fields.put(key, value); count++;
            }
        } catch (JSONException e) {
            throw new IOException("sync scalar", e);
        }
        throw new IOException("sync field count");
    }

    private static void writeUnsigned(DataOutputStream out, long value) throws IOException {
        // Writes groups of 7 bits, lowest first, with the high bit set on all but the last: 300
        // becomes 0xAC 0x02. The unsigned shift lets negative longs finish in ten bytes.
        while ((value & ~0x7fL) != 0) { out.writeByte((int) (value & 0x7f) | 0x80); value >>>= 7; }
        out.writeByte((int) value);
    }
    private static long readUnsigned(DataInputStream in) throws IOException {
        long value = 0; for (int shift = 0; shift < 64; shift += 7) {
            // The tenth byte sits at shift 63, where only one bit fits, so any higher bit is
            // overflow.
            int b = in.readUnsignedByte(); if (shift == 63 && (b & 0xfe) != 0) throw new IOException("sync integer overflow");
            value |= ((long) (b & 0x7f)) << shift; if ((b & 0x80) == 0) {
                // A zero final byte after a continuation (such as 0x80 0x00) is refused, so each
                // value has exactly one encoding.
                if (shift > 0 && b == 0) throw new IOException("sync noncanonical integer"); return value; }
        }
        throw new IOException("sync integer overflow");
    }
}
