/*
 * Keeps the frames from the newest key frame onward, so that a viewer joining mid-stream can start
 * at a decodable point. offer() is fed frames in stream order, and joining() returns a copy. Any
 * broken bound discards the whole group. There is no locking here.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Join backlog: the frames of the latest GOP, bounded in count, bytes and
 * age since its key frame. */
final class PreparedTcpGop {
    private static final int MAX_FRAMES = 24;
    private static final int MAX_BYTES = 6 << 20;
    private static final long MAX_AGE_MS = 1250L;
    private final List<TcpWallStartGate.Unit> frames = new ArrayList<>();
    private int bytes;
    private long keyTimeMs;

    void offer(byte[] payload, boolean keyFrame, int epoch, int sequence,
               long sourcePtsUs, long nowMs) {
        // A key frame restarts the group and its age clock; delta frames that arrive before any
        // key frame are dropped.
        if (keyFrame) { clear(); keyTimeMs = nowMs; }
        else if (frames.isEmpty()) return;
        // A 25th frame, a payload past 6 MiB in total, more than 1250 ms since the key frame, or
        // an epoch change clears everything, including this frame. Later deltas are then ignored
        // until the next key frame.
        if (frames.size() >= MAX_FRAMES || payload.length > MAX_BYTES - bytes ||
                nowMs - keyTimeMs > MAX_AGE_MS ||
                (!frames.isEmpty() && frames.get(0).epoch != epoch)) {
            clear();
            return;
        }
        frames.add(new TcpWallStartGate.Unit(payload, keyFrame, epoch,
                sequence, sourcePtsUs));
        bytes += payload.length;
    }

    List<TcpWallStartGate.Unit> joining(int epoch, long nowMs) {
        // Returns a copy only for the same epoch and a group no older than 1250 ms; otherwise it
        // returns an empty list.
        return !frames.isEmpty() && frames.get(0).epoch == epoch &&
                nowMs - keyTimeMs <= MAX_AGE_MS ? new ArrayList<>(frames) :
                Collections.<TcpWallStartGate.Unit>emptyList();
    }
    private void clear() { frames.clear(); bytes = 0; }
}
