/*
 * Queues outgoing media frames for one TCP client, each framed by a 24-byte big-endian header, and
 * lets the writer send them in bounded turns. In normal mode at most 3 frames are held. A key
 * frame empties the queue first, and a full queue is emptied so the client waits for the next key
 * frame. Wall mode instead bounds the queue by 24 frames, 12 MiB and a 750 ms age for the head,
 * and drops from the head up to a key frame when an offer or poll hits a bound. dropped counts
 * every frame that is discarded or refused.
 */
package com.evvevel.app;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.GatheringByteChannel;
import java.util.ArrayDeque;
import java.util.List;

/**
 * A bounded queue of framed media messages that keeps whole-message
 * boundaries and restarts from a key frame after overflow.
 */
final class TcpMediaQueue {
    static final int CAPACITY = 3;
    private static final long WALL_MAX_QUEUED_BYTES = 12L * 1024 * 1024;
    static final int WRITE_TURN_BYTES = 128 * 1024;
    private static final int UNSENT_WINDOW_MS = 100;

    /**
     * The result is bitrate * 100 / 8, clamped to 16 KiB..128 KiB. For example, 8000 gives 100000,
     * and 1000 gives 12500, which is raised to 16384. The long arithmetic avoids overflow before
     * the clamp.
     */
    static int wallUnsentLowWaterBytes(int bitrate) {
        long bytes = Math.max(16L * 1024,
                Math.min((long) WRITE_TURN_BYTES, ((long) bitrate * UNSENT_WINDOW_MS) / 8));
        return (int) bytes;
    }
    static final class Frame {
        final int sequence; final boolean key;
        final long queuedNs;
        final ByteBuffer header, payload;
        private final ByteBuffer[] parts;
        Frame(byte[] data, boolean key, int epoch, int sequence, long ptsUs, long queuedNs) {
            this.sequence = sequence; this.key = key; this.queuedNs = queuedNs;
            // The header holds a 4-byte constant and two single bytes. A 16-bit field follows,
            // with the key flag in bit 0 and the epoch above it, then the sequence, the payload
            // length and the pts.
            header = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN);
            header.putInt(0x554C5631).put((byte) 1).put((byte) 4)
                    .putShort((short) ((key ? 1 : 0) | (epoch << 1)))
                    .putInt(sequence).putInt(data.length).putLong(ptsUs).flip();
            payload = ByteBuffer.wrap(data).asReadOnlyBuffer();
            parts = new ByteBuffer[] { header, payload };
        }
        boolean pending() { return header.hasRemaining() || payload.hasRemaining(); }
        long remaining() { return (long) header.remaining() + payload.remaining(); }
        /**
         * Writes at most maxBytes of what is left, header first, and returns the bytes the channel
         * took. A partial write leaves the positions advanced, so pending() tells whether to call
         * again. Example: with 10 header bytes left and maxBytes 100, one gathering write sends
         * the header plus at most 90 payload bytes.
         */
        long writeTo(GatheringByteChannel out, int maxBytes) throws IOException {
            int headerRemaining = header.remaining();
            if (headerRemaining >= maxBytes) return writeAtMost(out, header, maxBytes);
            if (headerRemaining == 0) return writeAtMost(out, payload, maxBytes);
            // Write header and payload together, but no more than maxBytes in total.
            int oldLimit = payload.limit();
            int payloadBytes = Math.min(maxBytes - headerRemaining, payload.remaining());
            payload.limit(payload.position() + payloadBytes);
            // The payload limit is restored in finally so remaining() stays right even if the
            // write throws.
            try { return out.write(parts); } finally { payload.limit(oldLimit); }
        }

        private static int writeAtMost(GatheringByteChannel out, ByteBuffer in,
                                       int maxBytes) throws IOException {
            int oldLimit = in.limit();
            in.limit(in.position() + Math.min(maxBytes, in.remaining()));
            try { return out.write(in); } finally { in.limit(oldLimit); }
        }
    }

    private final ArrayDeque<Frame> frames = new ArrayDeque<>();
    private long queuedBytes;
    private boolean awaitingKey = true;
    private int epoch;
    long dropped;
    private boolean wall;
    private int capacity = CAPACITY;

    /** Switches to wall mode, where the queue is bounded by bytes and age. */
    synchronized void enableWall() {
        wall = true;
        // Count ceiling; the byte bound in fitsWall is the main limit.
        capacity = 24;
    }

    private int normalCapacity() {
        return wall ? 24 : CAPACITY;
    }

    synchronized void reset() {
        dropped += frames.size(); frames.clear();
        queuedBytes = 0;
        awaitingKey = true; capacity = normalCapacity();
    }

    private void append(Frame frame) {
        frames.addLast(frame);
        queuedBytes += frame.remaining();
    }

    synchronized boolean prime(List<TcpWallStartGate.Unit> units) {
        if (!frames.isEmpty() || units.isEmpty() || !units.get(0).key) return false;
        // Example: priming 3 units in normal mode allows 6 frames until poll brings the queue back
        // to 3 or fewer.
        capacity = Math.max(normalCapacity(), units.size() + CAPACITY);
        long nowNs = wall ? System.nanoTime() : 0;
        for (TcpWallStartGate.Unit unit : units) {
            append(new Frame(unit.bytes, unit.key, unit.epoch,
                    unit.sequence, unit.ptsUs, nowNs));
        }
        epoch = units.get(0).epoch; awaitingKey = false; return true;
    }

    synchronized boolean offer(byte[] data, boolean key, int newEpoch,
                               int sequence, long ptsUs) {
        return offer(data, key, newEpoch, sequence, ptsUs, wall ? System.nanoTime() : 0);
    }

    /** @param nowNs caller's single timestamp for consistent wall backpressure checks. */
    synchronized boolean offer(byte[] data, boolean key, int newEpoch,
                               int sequence, long ptsUs, long nowNs) {
        // In wall mode a new epoch flushes the frames of the old one, and the queue then waits for
        // a key frame.
        if (wall && !awaitingKey && epoch != newEpoch) reset();
        if (wall && !frames.isEmpty() && !fitsWall(data.length, nowNs))
            discardWallHead(data.length, nowNs);
        if (key) {
            // In normal mode a key frame discards everything queued and counts it in dropped, so
            // the client resumes from the newest key frame.
            if (!wall) reset();
            awaitingKey = false; epoch = newEpoch;
        } else if (awaitingKey) {
            dropped++;
            return false;
        } else if (!wall && frames.size() >= capacity) {
            // A slow client drops its queue and rejoins at the next key frame.
            reset(); dropped++; return false;
        }
        append(new Frame(data, key, newEpoch, sequence, ptsUs, nowNs));
        return true;
    }

    /**
     * A negative size checks only the head's age, which is how poll discards stale frames without
     * an incoming one. The queue must not be empty, because expiredWallHead reads the head.
     */
    private boolean fitsWall(int payloadBytes, long nowNs) {
        return !expiredWallHead(nowNs) && (payloadBytes < 0 ||
                (frames.size() < capacity && queuedBytes + 24L +
                        payloadBytes <= WALL_MAX_QUEUED_BYTES));
    }

    private boolean expiredWallHead(long nowNs) {
        return nowNs - frames.peekFirst().queuedNs > 750_000_000L;
    }

    /**
     * Removes at least one frame, then keeps removing until the queue is empty or its head is a
     * key frame and the check passes. An empty result leaves no key frame to resume from, so later
     * non-key offers are refused.
     */
    private void discardWallHead(int incomingBytes, long nowNs) {
        do {
            long bytes = frames.removeFirst().remaining(); queuedBytes -= bytes; dropped++;
        } while (!frames.isEmpty() && (!frames.peekFirst().key ||
                !fitsWall(incomingBytes, nowNs)));
        awaitingKey = frames.isEmpty();
    }

    synchronized Frame poll() { return poll(wall ? System.nanoTime() : 0); }

    /** @param nowNs must use the same clock as the frames' queued times. */
    synchronized Frame poll(long nowNs) {
        // In wall mode, frames that waited past the age limit are dropped up to the next key frame.
        if (wall && !frames.isEmpty() && expiredWallHead(nowNs))
            discardWallHead(-1, nowNs);
        Frame frame = frames.pollFirst();
        if (frame != null) queuedBytes -= frame.remaining();
        // Returns the frame limit to normal once a primed backlog has drained.
        if (frames.size() <= normalCapacity()) capacity = normalCapacity();
        return frame;
    }
    synchronized int size() { return frames.size(); }
    /** Queued media bytes plus fixed headers. */
    synchronized int bytes() {
        // Clamp to the int range.
        return (int) Math.min(Integer.MAX_VALUE, queuedBytes);
    }
}
