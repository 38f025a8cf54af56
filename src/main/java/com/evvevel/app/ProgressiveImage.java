/*
 * Encodes an RGB image into a fixed number of equal-size packets and rebuilds progressively
 * sharper pictures from whichever packets arrive. encode box-averages the image at four scales and
 * codes each scale as quantized residuals against the reconstructed coarser scale. It then
 * deflates each layer, splits it into data shards, adds parity shards, and writes one shard of
 * every layer into each packet behind a shared header and a CRC. Receiver.accept parses and checks
 * each packet and files its body under its frame; once enough distinct packets are held,
 * decodeLayer rebuilds the next layer from the one below it. Receiver bounds memory and frame
 * count, drops frames that pass their deadline, and returns a Picture only when a layer was
 * decoded in that call and the result is newer or finer than the last one shown.
 */
package com.evvevel.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * ULPG/1 progressive still transport: four resolution layers, each deflated and
 * erasure-coded across a fixed number of equally sized packets.
 */
public final class ProgressiveImage {
    public static final int MAGIC = 0x554c5047; // "ULPG"
    /**
     * Hard cap on a whole packet, trailing CRC included; encode refuses to exceed it and parse
     * rejects longer input.
     */
    public static final int MAX_PACKET = 1200;
    public static final int MAX_PACKETS = 64;
    public static final int MAX_PIXELS = 1920 * 1080;
    /**
     * Fixed header size: 32 bytes of frame fields plus 12 bytes of metadata for each of the four
     * levels.
     */
    public static final int HEADER = 80;
    /**
     * Each level halves the box size of the one before, so pixel (x, y) at a level has its parent
     * at (x/2, y/2) one level coarser.
     */
    private static final int[] SCALES = {8, 4, 2, 1};

    private ProgressiveImage() {}

    private static int ceil(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }

    /**
     * Distinct packets needed before a level can be decoded. For 10 packets this gives 3, 5, 8 and
     * 10, and the last level always needs every packet because ceil(4n/4) is n.
     */
    private static int threshold(int packetCount, int level) {
        return ceil(packetCount * (level + 1), 4);
    }

    /**
     * Width and height are each limited to 1..1920 and their product to the 1080p pixel count, so
     * a 1920x1080 image passes while 1920x1920 fails; the long product cannot overflow.
     */
    private static void shape(int width, int height) throws IOException {
        if (width < 1 || height < 1 || width > 1920 || height > 1920
                || width * (long) height > MAX_PIXELS) {
            throw new IOException("image outside bounded 1080p pixel budget");
        }
    }

    /**
     * The cast keeps the low 32 bits of the CRC so it fits the 4-byte header and trailer fields.
     */
    private static int crc(byte[] bytes, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(bytes, offset, length);
        return (int) crc.getValue();
    }

    /**
     * Returns one packet per index; every packet has the same length, and each carries one shard
     * of every layer.
     */
    public static Encoded encode(
            int[] pixels, int width, int height, long sessionId, int frameId, long ptsUs,
            int packetCount, int qualityStep) throws IOException {
        shape(width, height);
        // The packet count must fit the single header byte, and at least four packets are needed
        // so each level's threshold stays distinct.
        if (pixels.length != width * height || packetCount < 4 || packetCount > MAX_PACKETS
                || qualityStep < 1 || qualityStep > 64 || ptsUs < 0L) {
            throw new IOException("invalid progressive image arguments");
        }
        byte[][] compressedLayers = new byte[4][];
        int[] decodedBytes = new int[4];
        int[] shardSizes = new int[4];
        int[] crcs = new int[4];
        int[] previous = null;
        int previousWidth = 0;
        // Header plus the trailing packet CRC.
        int packetBytes = HEADER + 4;
        for (int level = 0; level < 4; level++) {
            int scale = SCALES[level];
            int levelWidth = ceil(width, scale);
            int levelHeight = ceil(height, scale);
            // The base layer stores plain rounded averages, while finer layers quantize their
            // residuals by qualityStep.
            int step = level == 0 ? 1 : qualityStep;
            // Six bytes per pixel: three channels, each a 16-bit zigzag value written low byte
            // first.
            byte[] raw = new byte[levelWidth * levelHeight * 6];
            int rawOffset = 0;
            int[] current = new int[levelWidth * levelHeight];
            for (int y = 0; y < levelHeight; y++) {
                for (int x = 0; x < levelWidth; x++) {
                    int left = x * scale;
                    int top = y * scale;
                    // Boxes are clipped at the right and bottom edges. For example, width 10 at
                    // scale 8 makes box x=1 cover columns 8..9, so its area is smaller than 64.
                    int right = Math.min(width, (x + 1) * scale);
                    int bottom = Math.min(height, (y + 1) * scale);
                    int area = (right - left) * (bottom - top);
                    int r = 0;
                    int g = 0;
                    int b = 0;
                    for (int yy = top; yy < bottom; yy++) {
                        for (int xx = left; xx < right; xx++) {
                            int color = pixels[yy * width + xx];
                            r += (color >>> 16) & 255;
                            g += (color >>> 8) & 255;
                            b += color & 255;
                        }
                    }
                    // Prediction uses the previous level's reconstructed pixels, not the source
                    // image, so it matches what the decoder will hold.
                    int base = previous != null
                            ? previous[(y / 2) * previousWidth + x / 2]
                            : 0;
                    int result = 0xff000000;
                    int total;
                    int parent;
                    for (int channel = 0; channel < 3; channel++) {
                        total = channel == 0 ? r : channel == 1 ? g : b;
                        int shift = 16 - channel * 8;
                        parent = (base >>> shift) & 255;
                        // delta is the box sum minus the parent's contribution. For example, with
                        // area 16, parent 100, sum 1700 and step 4, delta is 100, the divisor is
                        // 64, q is (100+32)/64 = 2, and the rebuilt value is 108.
                        int delta = total - parent * area;
                        int q;
                        if (level == 0) {
                            // Rounded average of the box. parent is 0 here, so delta equals total.
                            q = (total + area / 2) / area;
                        } else {
                            int divisor = step * area;
                            // Rounds half away from zero symmetrically, so negative residuals
                            // quantize like their positive mirror.
                            q = delta >= 0
                                    ? (delta + divisor / 2) / divisor
                                    : -((-delta + divisor / 2) / divisor);
                        }
                        // Zigzag maps signed to unsigned: q=2 becomes 4 and q=-2 becomes 3. The
                        // decoder rejects anything above 510.
                        int zigzag = q >= 0 ? q * 2 : -q * 2 - 1;
                        raw[rawOffset++] = (byte) zigzag;
                        raw[rawOffset++] = (byte) (zigzag >>> 8);
                        // Applies the same clamp the decoder uses, so the next level predicts from
                        // values the receiver will actually reconstruct.
                        int value = Math.max(0, Math.min(255, parent + q * step));
                        result |= value << shift;
                    }
                    current[y * levelWidth + x] = result;
                }
            }
            byte[] segment = deflate(raw);
            compressedLayers[level] = segment;
            decodedBytes[level] = segment.length;
            crcs[level] = crc(segment, 0, segment.length);
            // Each layer is split into k equal shards. For example, a 1000-byte segment with k=2
            // gives 500-byte shards; the last shard is zero-padded.
            shardSizes[level] = ceil(segment.length, threshold(packetCount, level));
            // Every packet carries one shard of each level, so the per-packet size is the header,
            // the CRC and the sum of shard sizes.
            packetBytes += shardSizes[level];
            previous = current;
            previousWidth = levelWidth;
        }
        // Packets are never fragmented, so a frame that does not fit is refused as a whole.
        if (packetBytes > MAX_PACKET) {
            throw new BudgetExceeded(packetCount + " physical packets require " + packetBytes
                    + " bytes each; max=" + MAX_PACKET + "; no fragmentation");
        }
        byte[][][] data = new byte[4][][];
        for (int level = 0; level < 4; level++) {
            int k = threshold(packetCount, level);
            int size = shardSizes[level];
            byte[][] shards = new byte[packetCount][size];
            // Data shards are filled from the segment in order. For a 5-byte segment with k=4, the
            // size is 2, shard 2 gets one byte and shard 3 starts past the end and stays all zero.
            for (int i = 0; i < k; i++) {
                int offset = i * size;
                if (offset < decodedBytes[level]) {
                    System.arraycopy(compressedLayers[level], offset, shards[i], 0,
                            Math.min(size, decodedBytes[level] - offset));
                }
            }
            // For the last level k equals the packet count, so it gets no parity shards.
            if (k < packetCount) {
                byte[][] coefficients = ErasureCode.matrix(k, packetCount - k);
                for (int i = k; i < packetCount; i++) {
                    // Each packet index from k onward gets a shard combined from the k data shards
                    // using row i of the coefficients.
                    ErasureCode.combine(coefficients[i], shards, k, shards[i]);
                }
            }
            data[level] = shards;
        }
        byte[][] packets = new byte[packetCount][packetBytes];
        for (int index = 0; index < packetCount; index++) {
            ByteBuffer output = ByteBuffer.wrap(packets[index]).order(ByteOrder.BIG_ENDIAN);
            // Byte 6 holds the packet index; parse zeroes exactly that byte to compare packets of
            // one frame.
            output.putInt(MAGIC).put((byte) 1).put((byte) packetCount).put((byte) index)
                  .put((byte) 4).putLong(sessionId).putInt(frameId).putLong(ptsUs)
                  .putShort((short) width).putShort((short) height);
            for (int level = 0; level < 4; level++) {
                output.put((byte) threshold(packetCount, level)).put((byte) SCALES[level])
                      .putShort((short) (level == 0 ? 1 : qualityStep))
                      .putInt(decodedBytes[level]).putInt(crcs[level]);
            }
            for (int level = 0; level < 4; level++) output.put(data[level][index]);
            // The trailing CRC covers the header and every shard, and parse checks it before
            // reading any field.
            output.putInt(crc(packets[index], 0, packetBytes - 4));
        }
        // decodedBytes holds the compressed segment lengths, which the header also carries so the
        // receiver can strip shard padding.
        return new Encoded(packets, decodedBytes);
    }

    private static byte[] deflate(byte[] raw) throws IOException {
        // finish() is called before the loop, so deflate keeps producing output until the whole
        // stream, trailer included, is written.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                int count = deflater.deflate(buffer);
                // Guards against looping forever if the deflater stops producing output before it
                // finishes.
                if (count == 0) throw new IOException("deflater made no progress");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            // end() frees the native zlib state whether or not compression succeeded.
            deflater.end();
        }
    }

    private static byte[] inflate(byte[] input, int expected) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(input);
            // One spare byte lets an oversized stream be detected: it would fill the array and
            // leave offset at expected + 1.
            byte[] output = new byte[expected + 1];
            int offset = 0;
            while (!inflater.finished() && offset < output.length) {
                int count = inflater.inflate(output, offset, output.length - offset);
                if (count == 0 && !inflater.finished()) {
                    throw new IOException("incomplete residual deflate stream");
                }
                offset += count;
            }
            // The stream must inflate to exactly the expected size, end cleanly and leave no
            // unread input.
            if (offset != expected || !inflater.finished() || inflater.getRemaining() != 0) {
                throw new IOException("residual inflate size/trailing data mismatch");
            }
            return output;
        } catch (DataFormatException error) {
            throw new IOException("invalid residual deflate stream", error);
        } finally {
            inflater.end();
        }
    }

    /**
     * Fields as read from one packet; sizes holds the per-level shard sizes recomputed from
     * lengths and thresholds.
     */
    private static final class Header {
        long session;
        int frame;
        long ptsUs;
        int width;
        int height;
        int packetCount;
        int index;
        int[] thresholds = new int[4];
        int[] steps = new int[4];
        int[] lengths = new int[4];
        int[] crcs = new int[4];
        int[] sizes = new int[4];
        /**
         * The 80 header bytes with the packet index zeroed, shared by every packet of one encoded
         * frame.
         */
        byte[] identity;
    }

    private static Header parse(byte[] packet, int length) throws IOException {
        int bodyBytes = HEADER + 4;
        // A packet must hold at least one body byte beyond the header and CRC, fit MAX_PACKET and
        // lie inside the buffer.
        if (length <= HEADER + 4 || length > MAX_PACKET || length > packet.length) {
            throw new IOException("invalid packet size/CRC");
        }
        int testedCrc = crc(packet, 0, length - 4);
        int physicalCrc = ByteBuffer.wrap(packet, length - 4, 4).getInt();
        if (testedCrc != physicalCrc) {
            throw new IOException("invalid packet size/CRC");
        }
        ByteBuffer input = ByteBuffer.wrap(packet, 0, length).order(ByteOrder.BIG_ENDIAN);
        if (input.getInt() != MAGIC || input.get() != 1) {
            throw new IOException("invalid ULPG/1 magic/version");
        }
        Header header = new Header();
        // Counts and sizes are read as unsigned bytes and shorts.
        header.packetCount = input.get() & 255;
        header.index = input.get() & 255;
        // The level-count byte must be 4, and the index must address one of this frame's packets.
        if (input.get() != 4 || header.packetCount < 4 || header.packetCount > MAX_PACKETS
                || header.index >= header.packetCount) {
            throw new IOException("invalid packet counts");
        }
        header.session = input.getLong();
        header.frame = input.getInt();
        header.ptsUs = input.getLong();
        header.width = input.getShort() & 65535;
        header.height = input.getShort() & 65535;
        shape(header.width, header.height);
        if (header.ptsUs < 0) throw new IOException("negative PTS");
        for (int level = 0; level < 4; level++) {
            header.thresholds[level] = input.get() & 255;
            int scale = input.get() & 255;
            header.steps[level] = input.getShort() & 65535;
            header.lengths[level] = input.getInt();
            header.crcs[level] = input.getInt();
            int levelWidth = ceil(header.width, SCALES[level]);
            int levelHeight = ceil(header.height, SCALES[level]);
            // Compressed segments may not exceed the raw residual size plus deflate overhead.
            int rawBound = levelWidth * levelHeight * 6 + 1024;
            // Every per-level field must match what encode would have written for this packet
            // count, so forged thresholds, scales or steps are refused before any shard is sliced.
            if (header.thresholds[level] != threshold(header.packetCount, level)
                    || scale != SCALES[level] || header.steps[level] < 1
                    || header.steps[level] > 64 || (level == 0 && header.steps[level] != 1)
                    || header.lengths[level] < 1 || header.lengths[level] > rawBound) {
                throw new IOException("invalid segment metadata");
            }
            header.sizes[level] = ceil(header.lengths[level], header.thresholds[level]);
            bodyBytes += header.sizes[level];
        }
        // The shard sizes recomputed from the header must account for every body byte exactly,
        // which also guarantees that decodeLayer's slices stay in bounds.
        if (bodyBytes != length) throw new IOException("inconsistent packet body length");
        header.identity = Arrays.copyOf(packet, HEADER);
        header.identity[6] = 0;
        return header;
    }

    /**
     * Reassembly state for one frame, keyed by frame number in the receiver.
     */
    private static final class Frame {
        final Header header;
        /**
         * Arrival time of the frame's first packet; deadlines are measured from it.
         */
        final long firstMs;
        final byte[][] bodies;
        int count;
        /**
         * Highest decoded level, with -1 meaning none; pixels holds that level's image and is the
         * reference for the next one.
         */
        int level = -1;
        int[] pixels;
        Frame(Header header, long firstMs) {
            this.header = header;
            this.firstMs = firstMs;
            this.bodies = new byte[header.packetCount][];
        }
    }

    /** The layers of one frame need more than MAX_PACKET bytes per packet; the frame is not sent. */
    public static final class BudgetExceeded extends IOException {
        BudgetExceeded(String message) { super(message); }
    }

    public static final class Encoded {
        public final byte[][] packets;
        /**
         * Taken from packets[0], which always exists because encode requires at least four
         * packets.
         */
        public final int packetBytes;
        public final int compressedBytes;
        /**
         * Equals packet count times packetBytes, since all packets have the same length.
         */
        public final int wireBytes;
        public final int[] segmentBytes;
        Encoded(byte[][] packets, int[] segmentBytes) {
            this.packets = packets;
            this.segmentBytes = segmentBytes.clone();
            int compressed = 0;
            for (int value : segmentBytes) compressed += value;
            int wire = 0;
            for (byte[] packet : packets) wire += packet.length;
            this.compressedBytes = compressed;
            this.wireBytes = wire;
            this.packetBytes = packets[0].length;
        }
    }

    /**
     * Rebuilds one layer from the frame's stored bodies and the previous level's pixels; the
     * caller must have decoded level - 1 first.
     */
    private static int[] decodeLayer(Frame frame, int level) throws IOException {
        Header header = frame.header;
        int k = header.thresholds[level];
        int shardSize = header.sizes[level];
        int start = 0;
        // A level's shard starts after the shards of all coarser levels within each body.
        for (int previous = 0; previous < level; previous++) start += header.sizes[previous];
        byte[][] shards = new byte[header.packetCount][];
        for (int index = 0; index < header.packetCount; index++) {
            if (frame.bodies[index] != null) {
                shards[index] = Arrays.copyOfRange(frame.bodies[index], start, start + shardSize);
            }
        }
        // Missing packets leave null slots; the loop below reads the first k shards after this
        // call.
        ErasureCode.recoverReduced(shards, k, header.packetCount - k);
        byte[] segment = new byte[header.lengths[level]];
        for (int i = 0; i < k; i++) {
            int offset = i * shardSize;
            if (offset < segment.length) {
                // Concatenates the first k shards and drops padding past the segment length
                // recorded in the header.
                System.arraycopy(shards[i], 0, segment, offset, Math.min(shardSize, segment.length - offset));
            }
        }
        // The CRC from the header catches a reconstruction that is well-formed but wrong.
        if (crc(segment, 0, segment.length) != header.crcs[level]) {
            throw new IOException("reconstructed segment CRC mismatch");
        }
        int levelWidth = ceil(header.width, SCALES[level]);
        int levelHeight = ceil(header.height, SCALES[level]);
        byte[] raw = inflate(segment, levelWidth * levelHeight * 6);
        int[] output = new int[levelWidth * levelHeight];
        int rawOffset = 0;
        // Width of the coarser level, used to index each pixel's parent at (x/2, y/2).
        int previousWidth = level == 0 ? 0 : ceil(header.width, SCALES[level - 1]);
        for (int y = 0; y < levelHeight; y++) {
            for (int x = 0; x < levelWidth; x++) {
                int reference = level == 0 ? 0 : frame.pixels[(y / 2) * previousWidth + x / 2];
                int value = 0xff000000;
                int channelValue;
                for (int channel = 0; channel < 3; channel++) {
                    int zigzag = (raw[rawOffset++] & 255) | ((raw[rawOffset++] & 255) << 8);
                    if (zigzag > 510) throw new IOException("residual outside -255..255");
                    // Reverses the encoder's zigzag: 4 becomes 2 and 3 becomes -2.
                    int residual = (zigzag & 1) != 0 ? -((zigzag + 1) / 2) : zigzag / 2;
                    int shift = 16 - channel * 8;
                    channelValue = ((reference >>> shift) & 255) + residual * header.steps[level];
                    // The base layer carries absolute values, so an out-of-range value means
                    // corrupt data; finer levels are clamped like the encoder's reconstruction.
                    if (level == 0 && (channelValue < 0 || channelValue > 255)) {
                        throw new IOException("base RGB outside 0..255");
                    }
                    value |= Math.max(0, Math.min(255, channelValue)) << shift;
                }
                output[y * levelWidth + x] = value;
            }
        }
        return output;
    }

    public static final class Picture {
        public final long session;
        public final int frame;
        public final long ptsUs;
        public final int level;
        public final int width;
        public final int height;
        public final int originalWidth;
        public final int originalHeight;
        public final int uniquePackets;
        public final int[] argb;

        /**
         * argb is kept without copying and is the frame's current pixel array.
         */
        Picture(Header header, int level, int uniquePackets, int[] argb) {
            this.session = header.session;
            this.ptsUs = header.ptsUs;
            this.frame = header.frame;
            this.level = level;
            this.uniquePackets = uniquePackets;
            this.originalWidth = header.width;
            this.originalHeight = header.height;
            this.width = ceil(header.width, SCALES[level]);
            this.height = ceil(header.height, SCALES[level]);
            this.argb = argb;
        }

        /**
         * Nearest-neighbour upscale to the original size. At scale 8, source pixel (17, 5) reads
         * argb[0 * width + 2].
         */
        public int[] fullSize() {
            int[] full = new int[originalWidth * originalHeight];
            int scale = SCALES[level];
            for (int y = 0; y < originalHeight; y++) {
                for (int x = 0; x < originalWidth; x++) {
                    full[y * originalWidth + x] =
                            argb[(y / scale) * width + (x / scale)];
                }
            }
            return full;
        }
    }

    /**
     * Reassembles frames for one session under limits on frame count, buffered body bytes and
     * per-frame age; not synchronized.
     */
    public static final class Receiver {
        private final long session;
        private final long deadlineMs;
        private final int maxFrames;
        private final int maxPacketBytes;
        private final LongSupplier nanoClock;
        /**
         * Insertion order makes the first key the oldest frame started, which eviction removes
         * first.
         */
        private final LinkedHashMap<Integer, Frame> frames = new LinkedHashMap<>();
        /**
         * Frame number and level of the last Picture returned; older frames are rejected as late.
         */
        private Integer lastFrame;
        private int lastLevel = -1;
        private long lastPictureMs = -1L;
        /**
         * Newest frame retired or expired; packets for frames not newer than it are treated as
         * late.
         */
        private Integer watermark;
        /**
         * Sum of body bytes held across all in-flight frames, kept in step by every store and
         * retire.
         */
        private int buffered;

        /**
         * Counters per outcome of accept and expire, readable by callers.
         */
        public long duplicates;
        public long conflicts;
        public long evicted;
        public long expired;
        public long late;
        public long wrongSession;
        public long invalid;
        public long pictures;
        public long peakPacketBytes;

        public Receiver(long session, long deadlineMs) {
            this(session, deadlineMs, 3, 256 * 1024);
        }

        Receiver(long session, long deadlineMs, int maxFrames, int maxPacketBytes) {
            // The default work clock is System.nanoTime, which is monotonic.
            this(session, deadlineMs, maxFrames, maxPacketBytes, () -> System.nanoTime());
        }

        Receiver(
                long session, long deadlineMs, int maxFrames, int maxPacketBytes,
                LongSupplier nanoClock) {
            // maxPacketBytes at least MAX_PACKET guarantees that one packet body always fits in an
            // empty buffer.
            if (deadlineMs < 1 || deadlineMs > 1_000 || maxFrames < 1 || maxFrames > 8
                    || maxPacketBytes < MAX_PACKET || maxPacketBytes > 1_048_576) {
                throw new IllegalArgumentException("invalid receiver bounds");
            }
            if (nanoClock == null) throw new IllegalArgumentException("missing work clock");
            this.session = session;
            this.deadlineMs = deadlineMs;
            this.maxFrames = maxFrames;
            this.maxPacketBytes = maxPacketBytes;
            this.nanoClock = nanoClock;
        }

        public int bufferedBytes() { return buffered; }

        public int inFlightFrames() { return frames.size(); }

        /**
         * Returns whether no picture has been produced yet or the last one is at least a second old.
         */
        public boolean stale(long nowMs) {
            return lastPictureMs < 0 || nowMs - lastPictureMs >= 1_000;
        }

        /**
         * Drops a frame's bodies from the byte count and advances the watermark so later packets
         * of that frame count as late.
         */
        private void retire(int frame) {
            Frame removed = frames.remove(frame);
            if (removed != null) {
                for (byte[] packet : removed.bodies) {
                    if (packet != null) buffered -= packet.length;
                }
            }
            // The watermark moves even when no frame was stored under that number.
            if (watermark == null || newer(frame, watermark)) watermark = frame;
        }

        /**
         * Scans every frame rather than stopping early, since a frame inserted later could in
         * principle carry an earlier firstMs.
         */
        public void expire(long nowMs) {
            var iterator = frames.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                if (nowMs - entry.getValue().firstMs >= deadlineMs) {
                    for (byte[] packet : entry.getValue().bodies) {
                        if (packet != null) buffered -= packet.length;
                    }
                    int frame = entry.getKey();
                    iterator.remove();
                    expired++;
                    if (watermark == null || newer(frame, watermark)) watermark = frame;
                }
            }
        }

        /**
         * Returns a Picture when this packet let a new level be decoded in time and that level is
         * newer or finer than the last one shown, otherwise null with a counter raised.
         */
        public Picture accept(byte[] packet, int length, long nowMs) {
            // Decode time is measured on the monotonic work clock and added to the arrival time.
            long decodeStartNs = nanoClock.getAsLong();
            // Expiry runs first, so the budget checks below see only live frames.
            expire(nowMs);
            Header header;
            try {
                header = parse(packet, length);
            } catch (IOException error) {
                invalid++;
                return null;
            }
            if (header.session != session) {
                wrongSession++;
                return null;
            }
            var frame = frames.get(header.frame);
            // A packet for a frame older than the last one shown is late, and any partial state
            // for that frame is dropped.
            if (lastFrame != null && header.frame != lastFrame && !newer(header.frame, lastFrame)) {
                if (frame != null) retire(header.frame);
                late++;
                return null;
            }
            if (frame == null) {
                // A new frame must be newer than both the watermark and the last frame shown.
                if ((watermark != null && !newer(header.frame, watermark))
                        || (lastFrame != null && !newer(header.frame, lastFrame))) {
                    late++;
                    return null;
                }
                // Evicts the oldest frames until there is room. The loop ends at the latest once
                // the map is empty, because buffered is then 0 and a body is always under
                // maxPacketBytes.
                while (frames.size() >= maxFrames
                        || buffered + length - (HEADER + 4) > maxPacketBytes) {
                    retire(frames.keySet().iterator().next());
                    evicted++;
                }
                if (watermark != null && !newer(header.frame, watermark)) {
                    // Eviction may have advanced the watermark past this frame.
                    late++;
                    return null;
                }
                frame = new Frame(header, nowMs);
                frames.put(header.frame, frame);
            }
            // Every packet of a frame must carry an identical header apart from the index; a
            // mismatch leaves the stored state untouched.
            if (!Arrays.equals(header.identity, frame.header.identity)) {
                conflicts++;
                return null;
            }
            if (frame.bodies[header.index] != null) {
                duplicates++;
                return null;
            }
            int body = length - (HEADER + 4);
            // Even an existing frame may not grow the buffer past the limit; the frame is then
            // dropped whole.
            if (buffered + body > maxPacketBytes) {
                retire(header.frame);
                evicted++;
                return null;
            }
            // Stores only the shard bytes, without the header and CRC.
            frame.bodies[header.index] = Arrays.copyOfRange(packet, HEADER, length - 4);
            frame.count++;
            buffered += body;
            peakPacketBytes = Math.max(peakPacketBytes, buffered);
            boolean decoded = false;
            try {
                // One packet can unlock several levels at once. With 8 packets, the fourth
                // distinct packet decodes levels 0 and 1 if level 0 was still pending.
                while (frame.level < 3 && frame.count >= header.thresholds[frame.level + 1]) {
                    int nextLevel = frame.level + 1;
                    frame.pixels = decodeLayer(frame, nextLevel);
                    frame.level = nextLevel;
                    decoded = true;
                }
            } catch (IOException | IllegalArgumentException error) {
                // Corrupt reconstructed data counts as invalid input and drops the frame.
                invalid++;
                retire(header.frame);
                return null;
            }
            // A frame whose decode finished past its deadline is dropped rather than shown late.
            long decodedMs = nowMs + (nanoClock.getAsLong() - decodeStartNs) / 1_000_000L;
            if (decodedMs - frame.firstMs >= deadlineMs) {
                retire(header.frame);
                expired++;
                return null;
            }
            Picture picture = null;
            if (decoded && (lastFrame == null || newer(header.frame, lastFrame)
                    || (header.frame == lastFrame && frame.level > lastLevel))) {
                lastFrame = header.frame;
                lastLevel = frame.level;
                lastPictureMs = decodedMs;
                pictures++;
                picture = new Picture(header, frame.level, frame.count, frame.pixels);
            }
            // A frame with every packet received has nothing left to decode, so its memory is
            // released and the watermark advances.
            if (frame.count == header.packetCount) retire(header.frame);
            return picture;
        }
    }

    // Wrapping frame-number comparison.
    private static boolean newer(int value, int reference) {
        // The int subtraction wraps, so Integer.MIN_VALUE counts as newer than Integer.MAX_VALUE;
        // the result is meaningful only for frames less than 2^31 apart.
        return value - reference > 0;
    }
}
