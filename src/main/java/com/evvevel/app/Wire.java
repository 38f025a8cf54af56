/*
 * Writes and reads framed packets on byte streams. read checks the magic, version, type range and
 * size limits before it allocates the payload, then returns a Packet. write checks the type and
 * the 4 MiB cap, then writes the same header fields in the same order and flushes. Packets built
 * by read carry no commit grant or completion.
 */
package com.evvevel.app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共享协议的二进制分帧。
 *
 * <p>每个包由大端 24 字节头部 {@code magic, version, type,
 * flags, sequence, payload length, presentation timestamp(microseconds)} 加有效载荷组成。
 * {@code VIDEO} 与 {@code CONFIG} 最大 4 MiB，其余消息最大 64 KiB。
 */
public final class Wire {
    public static final int MAGIC = 0x554C5631;
    public static final int VERSION = 1;
    public static final int PORT = 48765;
    /**
     * The message types run from 1 to 11 without gaps; read and write check types against HELLO
     * and AUDIO as the bounds.
     */
    public static final int HELLO = 1, WELCOME = 2, CONFIG = 3, VIDEO = 4, FEEDBACK = 5,
            ERROR = 6, STOP = 7, PING = 8, PONG = 9, AUDIO_CONFIG = 10, AUDIO = 11;
    /**
     * A bit in the flags field.
     */
    public static final int KEYFRAME = 1;
    public static final int MAX_PAYLOAD = 4 * 1024 * 1024;

    private Wire() {}

    public static final class Packet {
        /**
         * The payload is the array the caller supplied, held as is.
         */
        public final int type, flags, sequence; public final long timestampUs; public final byte[] payload;
        final ConfigKeyCommit.Completion assemblyCompletion167;
        final ConfigKeyCommit.Grant configKeyGrant167;
        /**
         * Leaves both commit fields null.
         */
        public Packet(int type, int flags, int sequence, long timestampUs, byte[] payload) {
            this(type, flags, sequence, timestampUs, payload, null);
        }
        Packet(int type, int flags, int sequence, long timestampUs, byte[] payload,
                ConfigKeyCommit.Grant grant) {
            this(type, flags, sequence, timestampUs, payload, grant, null);
        }
        Packet(int type, int flags, int sequence, long timestampUs, byte[] payload,
                ConfigKeyCommit.Grant grant,
                ConfigKeyCommit.Completion assemblyCompletion167) {
            this.assemblyCompletion167 = assemblyCompletion167; this.configKeyGrant167 = grant;
            this.type = type; this.flags = flags; this.sequence = sequence;
            this.timestampUs = timestampUs; this.payload = payload;
        }
        /**
         * Decodes the payload as UTF-8 and throws JSONException unless it parses as a JSON object.
         */
        public JSONObject json() throws JSONException { return new JSONObject(new String(payload, StandardCharsets.UTF_8)); }
    }

    public static Packet read(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        // 先校验 magic 与版本，再读取其余头部字段。
        int magic = in.readInt();
        if (magic != MAGIC) throw new IOException("不是 FlexGo 会话");
        int version = in.readUnsignedByte();
        if (version != VERSION) throw new IOException("共享版本不兼容：" + version);
        // The header is 4 bytes of magic, 1 of version, 1 of type, 2 of flags, 4 of sequence, 4 of
        // length and 8 of timestamp, 24 bytes in all. Flags are read as an unsigned 16-bit value.
        int type = in.readUnsignedByte(); int flags = in.readUnsignedShort(); int sequence = in.readInt();
        int length = in.readInt(); long timestamp = in.readLong();
        if (type < HELLO || type > AUDIO) throw new IOException("未知消息类型");
        // The length is checked before allocating, so a bad header cannot force a huge array; a
        // negative signed length is also rejected.
        if (length < 0 || length > MAX_PAYLOAD) throw new IOException("共享消息过大");
        // 除 VIDEO 与 CONFIG 外，其余消息限制为 64 KiB。
        if (type != VIDEO && type != CONFIG && length > 65_536) throw new IOException("控制消息过大");
        byte[] payload = new byte[length];
        // Blocks until the whole payload has arrived, or throws EOFException if the stream ends
        // first.
        in.readFully(payload);
        return new Packet(type, flags, sequence, timestamp, payload);
    }

    public static void write(OutputStream output, int type, int flags, int sequence, long timestampUs, byte[] payload) throws IOException {
        // A null payload is sent as a zero-length payload.
        if (payload == null) payload = new byte[0];
        if (type < HELLO || type > AUDIO || payload.length > MAX_PAYLOAD) throw new IOException("共享消息格式错误");
        DataOutputStream out = new DataOutputStream(output);
        // writeByte and writeShort keep only the low 8 and 16 bits of their values.
        out.writeInt(MAGIC); out.writeByte(VERSION); out.writeByte(type); out.writeShort(flags);
        out.writeInt(sequence); out.writeInt(payload.length); out.writeLong(timestampUs); out.write(payload); out.flush();
    }

    /**
     * Encodes the object's text as UTF-8 bytes, the inverse of Packet.json.
     */
    public static byte[] json(JSONObject object) { return object.toString().getBytes(StandardCharsets.UTF_8); }
}
