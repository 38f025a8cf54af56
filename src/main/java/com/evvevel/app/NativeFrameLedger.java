/*
 * Matches frames published with a presentation time in microseconds against later reads of a
 * producer timestamp in nanoseconds, within one generation that reset starts. publish queues a
 * value in insertion order. observe looks the value up by producerNs / 1000, moves its time into a
 * bounded set of retired times, and returns it with a lower bound on when the producer value
 * changed. Each refused call bumps one counter, and snapshot copies those counters along with the
 * two set sizes. All non-private methods synchronize on the ledger, and noteRead relies on that
 * lock.
 */
package com.evvevel.app;

import java.util.Iterator;
import java.util.LinkedHashMap;

final class NativeFrameLedger<T> {
    /**
     * Caps both the pending queue and the retired set; when either grows past it, the oldest entry
     * goes first.
     */
    static final int MAX_PENDING = 64;

    private static final long UNKNOWN = -1L;

    static final class Snapshot {
        final int generation;
        final int pending;
        final int retired;
        final long published;
        final long observed;
        final long unknown;
        final long duplicate;
        final long evicted;
        final long invalid;
        final long oldGeneration;

        Snapshot(int generation, int pending, int retired, long published,
                 long observed, long unknown, long duplicate, long evicted,
                 long invalid, long oldGeneration) {
            this.generation = generation;
            this.pending = pending;
            this.retired = retired;
            this.published = published;
            this.observed = observed;
            this.unknown = unknown;
            this.duplicate = duplicate;
            this.evicted = evicted;
            this.invalid = invalid;
            this.oldGeneration = oldGeneration;
        }
    }

    static final class Observation<T> {
        final T value;
        final long ptsUs;
        final long producerNs;
        final long beforeNs;
        final long observedNs;
        final long lowerBoundNs;

        Observation(T value, long ptsUs, long producerNs, long beforeNs,
                    long observedNs, long lowerBoundNs) {
            this.value = value;
            this.ptsUs = ptsUs;
            this.producerNs = producerNs;
            this.beforeNs = beforeNs;
            this.observedNs = observedNs;
            this.lowerBoundNs = lowerBoundNs;
        }
    }

    private static final class Entry<T> {
        final T value;
        final long swapBeginNs;

        Entry(T value, long swapBeginNs) {
            this.value = value;
            this.swapBeginNs = swapBeginNs;
        }
    }

    /**
     * publish only accepts strictly increasing times, so insertion order here is ascending pts and
     * the first key is the oldest.
     */
    private final LinkedHashMap<Long, Entry<T>> pending =
            new LinkedHashMap<Long, Entry<T>>();
    private final LinkedHashMap<Long, Boolean> retired =
            new LinkedHashMap<Long, Boolean>();
    private int generation;
    private long highestPublishedPts;
    private boolean hasRead;
    private long lastReadBefore;
    private long lastReadAfter;
    private long currentProducer;
    private long currentLower = UNKNOWN;
    private long published;
    private long observed;
    private long unknown;
    private long duplicate;
    private long evicted;
    private long invalid;
    private long oldGeneration;

    synchronized void reset(int nextGeneration) {
        generation = nextGeneration;
        pending.clear();
        retired.clear();
        highestPublishedPts = 0L;
        hasRead = false;
        lastReadBefore = 0L;
        lastReadAfter = 0L;
        currentProducer = 0L;
        currentLower = UNKNOWN;
        published = 0L;
        observed = 0L;
        unknown = 0L;
        duplicate = 0L;
        evicted = 0L;
        invalid = 0L;
        oldGeneration = 0L;
    }

    synchronized boolean publish(long ptsUs, T value, long swapBeginNs,
                                 int publishGeneration) {
        if (publishGeneration != generation) {
            oldGeneration++;
            return false;
        }
        // The upper limit is Long.MAX_VALUE / 1000, so the matching nanosecond value, ptsUs *
        // 1000, still fits in a long.
        if (ptsUs <= 0L || ptsUs > 9_223_372_036_854_775L
                || value == null || swapBeginNs < 0L) {
            invalid++;
            return false;
        }
        // Duplicates are tested before ordering, so a repeat of a pending or retired time counts
        // as duplicate rather than invalid. A time that has aged out of retired falls through to
        // the ordering test and counts as invalid.
        if (pending.containsKey(ptsUs) || retired.containsKey(ptsUs)) {
            duplicate++;
            return false;
        }
        if (ptsUs <= highestPublishedPts) {
            invalid++;
            return false;
        }
        highestPublishedPts = ptsUs;
        pending.put(ptsUs, new Entry<T>(value, swapBeginNs));
        published++;
        // Only one entry can be over the cap after a single put, so removing the first key
        // restores the bound.
        if (pending.size() > MAX_PENDING) {
            Iterator<Long> iterator = pending.keySet().iterator();
            iterator.next();
            iterator.remove();
            evicted++;
        }
        return true;
    }

    synchronized Observation<T> observe(long producerNs, long beforeNs,
                                        long afterNs, int displayGeneration) {
        if (displayGeneration != generation) {
            oldGeneration++;
            return null;
        }
        // producerNs must be a whole number of microseconds so it maps back to exactly one
        // published pts; for example, 33366000 ns maps to 33366 us.
        if (producerNs <= 0L || producerNs % 1000L != 0L || beforeNs < 0L
                || beforeNs > afterNs) {
            invalid++;
            return null;
        }
        long ptsUs = producerNs / 1000L;
        Entry<T> entry = pending.get(ptsUs);
        // A read that finished before the entry's swap began cannot have seen it. This check runs
        // before noteRead, so such reads leave the read history unchanged.
        if (entry != null && afterNs < entry.swapBeginNs) {
            invalid++;
            return null;
        }
        // Runs before the lookup result is used, so reads of unknown or already retired times
        // still advance the read history.
        long lower = noteRead(producerNs, beforeNs, afterNs);
        if (entry == null) {
            if (retired.containsKey(ptsUs)) {
                duplicate++;
            } else {
                unknown++;
            }
            return null;
        }
        pending.remove(ptsUs);
        retired.put(ptsUs, Boolean.TRUE);
        if (retired.size() > MAX_PENDING) {
            Iterator<Long> iterator = retired.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
        observed++;
        return new Observation<T>(entry.value, ptsUs, producerNs, beforeNs,
                afterNs, lower);
    }

    /**
     * Derives the lower bound from consecutive reads. When the producer value changes, the bound
     * becomes the start of the previous read, which still returned the old value. With reads
     * (5000000, 100..150), (5000000, 200..250) and (6000000, 300..350), the first two return -1
     * and the third returns 200. A read that starts before the previous one ended overlaps it, so
     * the result is unknown and no state changes.
     */
    private long noteRead(long producerNs, long beforeNs, long afterNs) {
        if (hasRead && beforeNs < lastReadAfter) return UNKNOWN;
        if (!hasRead || producerNs != currentProducer) {
            currentLower = hasRead ? lastReadBefore : UNKNOWN;
            currentProducer = producerNs;
            hasRead = true;
        }
        lastReadBefore = beforeNs;
        lastReadAfter = afterNs;
        return currentLower;
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(generation, pending.size(), retired.size(),
                published, observed, unknown, duplicate, evicted, invalid,
                oldGeneration);
    }
}
