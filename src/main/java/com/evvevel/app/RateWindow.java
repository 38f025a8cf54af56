/*
 * Adds deltas into twenty 100 ms buckets, each kept in slot bucket-number modulo 20, and reports a
 * rate over the last two seconds. Every method locks the instance.
 */
package com.evvevel.app;

import java.util.Arrays;

/** Small lock-protected twenty-bucket rate sampler. */
final class RateWindow {
    static final int SLOTS = 20;
    private static final int BUCKET_MS = 100;

    private final long[] slots = new long[SLOTS];
    private final long[] values = new long[SLOTS];

    synchronized void clear() {
        Arrays.fill(slots, 0L);
        Arrays.fill(values, 0L);
    }

    synchronized void add(long now, long delta) {
        long bucket = now / BUCKET_MS;
        int index = (int) (bucket % slots.length);
        if (slots[index] != bucket) {
            slots[index] = bucket;
            values[index] = 0;
        }
        values[index] += delta;
    }

    /** Returns units per second across the complete two-second window. */
    synchronized float perSecond(long now) {
        long bucket = now / BUCKET_MS;
        long total = 0;
        for (int i = 0; i < slots.length; i++) {
            long slotBucket = slots[i];
            // Counts only slots from the current bucket back 19 buckets; e.g. at bucket 105, slots
            // holding 86 to 105 count, while a stale 85 or a future bucket is skipped.
            if (slotBucket <= bucket && bucket - slotBucket < slots.length) {
                total += values[i];
            }
        }
        return total / 2.0f;
    }
}
