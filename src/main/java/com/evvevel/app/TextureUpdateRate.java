/*
 * Keeps the last 256 accepted update times in a ring buffer. From them it derives the updates per
 * second, the age of the last update and the longest gap between updates. An update counts only
 * when its producer timestamp differs from the last accepted one and its observed time does not go
 * backwards.
 */
package com.evvevel.app;

/** Counts texture updates over a one-second sliding window. */
final class TextureUpdateRate {
    private static final long WINDOW_MS = 1000L;

    private final long[] updates = new long[256];
    private long timestampNs;
    private long firstMs = -1L;
    private long overwrittenMs = -1L;
    private long latestMs = -1L;
    private int next;
    private int count;
    private long totalUpdates;
    private long longestGapMs = -1L;
    private long longestGapEndMs = -1L;
    /** -1 means the next update starts a new cadence segment. */
    private long gapFromMs = -1L;

    void reset() {
        firstMs = overwrittenMs = latestMs = -1L;
        timestampNs = 0L;
        next = count = 0;
        totalUpdates = 0L;
        longestGapMs = longestGapEndMs = gapFromMs = -1L;
    }

    /** Do not count a cadence gap across an interruption. */
    void pauseGapMeasurement() {
        gapFromMs = -1L;
    }

    /** @return whether the update was counted. */
    boolean observe(long nextTimestampNs, long observedMs) {
        // Only the previous timestamp is compared, so a repeated frame is counted once, while an
        // older timestamp seen again later is counted.
        if (nextTimestampNs <= 0L || observedMs < 0L || observedMs < latestMs ||
                nextTimestampNs == timestampNs) return false;
        timestampNs = nextTimestampNs;
        if (firstMs < 0L) firstMs = observedMs;
        if (gapFromMs >= 0L && observedMs - gapFromMs > longestGapMs) {
            longestGapMs = observedMs - gapFromMs;
            longestGapEndMs = observedMs;
        }
        gapFromMs = observedMs;
        ++totalUpdates;
        latestMs = observedMs;
        // overwrittenMs keeps the newest time lost from the ring, which framesPerSecond uses to
        // judge whether the window is complete.
        if (count == updates.length) overwrittenMs = updates[next];
        else ++count;
        updates[next] = observedMs;
        next = (next + 1) % updates.length;
        return true;
    }

    /** Returns -1 until the last second is fully represented by samples. */
    int framesPerSecond(long nowMs) {
        // Returns -1 until 1000 ms have passed since the first update, and within 1000 ms of an
        // overwritten sample, since the count could then be short. Example: with updates at 0,
        // 500, 900 and 1000 ms, asked at 1400, the walk from the newest counts 1000, 900 and 500.
        // It stops at 0, which is 1400 ms old, and returns 3.
        if (firstMs < 0L || nowMs < latestMs || nowMs - firstMs < WINDOW_MS ||
                (overwrittenMs >= 0L && nowMs - overwrittenMs < WINDOW_MS)) return -1;
        int frames = 0;
        while (frames < count) {
            int index = (next + updates.length - 1 - frames) % updates.length;
            if (nowMs - updates[index] >= WINDOW_MS) break;
            ++frames;
        }
        return frames;
    }

    long lastUpdateAgeMs(long nowMs) {
        return latestMs >= 0L && nowMs >= latestMs ? nowMs - latestMs : -1L;
    }

    long totalUpdates() { return totalUpdates; }
    long firstUpdateMs() { return firstMs; }
    long latestUpdateMs() { return latestMs; }
    long longestGapMs() { return longestGapMs; }
    long longestGapEndMs() { return longestGapEndMs; }
}
