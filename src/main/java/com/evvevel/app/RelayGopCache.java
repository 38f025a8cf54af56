/*
 * Keeps the type-4 frames from the most recent key frame onward, so snapshot() can return a copy
 * of the current group. Later frames must share the key's media epoch and carry the next sequence
 * number. A gap, an epoch change, a byte-budget overflow or more than 2,500 ms since the key
 * empties the cache until another key frame arrives.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Bounded per-stream cache of the frames since the latest key frame. */
final class RelayGopCache {
    private final long limit;
    private final List<RelayTcpWire.Frame> frames = new ArrayList<>();
    private long bytes;
    private boolean valid;
    private int epoch = -1;
    private int sequence;
    private long startedMs;

    RelayGopCache(long limit) {
        if (limit < 4 * 1024 * 1024) throw new IllegalArgumentException("CACHE_BUDGET");
        this.limit = limit;
    }

    void clear() {
        frames.clear();
        bytes = 0;
        valid = false;
        epoch = -1;
    }
    void accept(RelayTcpWire.Frame item, long now) {
        if (item.type != 4) return;
        if (item.key()) {
            clear();
            epoch = item.mediaEpoch();
            sequence = item.sequence;
            startedMs = now;
            valid = true;
        } else if (!valid || item.mediaEpoch() != epoch || item.sequence != sequence + 1) {
            clear();
            return;
        }
        long size = item.wireBytes();
        // Compared as size > limit - bytes so the sum cannot overflow. With a 4 MiB limit and
        // 4,000,000 bytes held, a 200,000-byte frame exceeds the 194,304 bytes left and clears the
        // cache.
        if (size > limit - bytes || now - startedMs > 2_500) {
            clear();
            return;
        }
        frames.add(item);
        bytes += size;
        sequence = item.sequence;
    }
    List<RelayTcpWire.Frame> snapshot(long now) {
        if (!valid) return Collections.emptyList();
        if (now - startedMs > 2_500) { clear(); return Collections.emptyList(); }
        return new ArrayList<>(frames);
    }
    long bytes() { return bytes; }
}
