/*
 * Matches each positive producer token published with a value against a later consumer read of the
 * same token, and hands the value out through observe at most once. Unclaimed tokens wait in an
 * insertion-ordered pending map of at most 64 entries. Tokens that are claimed, evicted or
 * published twice move to a retired map of at most 64 keys, which lets repeats be told apart from
 * unknown tokens. A generation set by reset gates publish and observe. noteRead carries
 * read-ordering state across observe calls to give each Observation its lower bound.
 */
package com.evvevel.app;

import java.util.LinkedHashMap;

/**
 * Matches published producer timestamps with consumer reads.  Each published
 * token is observed at most once; duplicate, unknown, evicted, invalid and
 * stale-generation events are counted.
 */
final class SurfaceConsumerLedger<T> {
    static final int MAX_PENDING = 64;
    static final int MAX_RETIRED = 64;

    /**
     * Returned by a successful observe; beforeNs and observedNs are the start and end of the read
     * that claimed the token.
     */
    static final class Observation<T> {
        final T value;
        final long producerNs;
        final long beforeNs, observedNs;
        /** Read-before time recorded for the previous producer, or -1. */
        final long lowerBoundNs;

        Observation(T value, long producerNs, long beforeNs,
                    long observedNs, long lowerBoundNs) {
            this.value = value;
            this.producerNs = producerNs;
            this.beforeNs = beforeNs;
            this.observedNs = observedNs;
            this.lowerBoundNs = lowerBoundNs;
        }
    }

    static final class Snapshot {
        final int generation;
        final int pending, retired;
        final long published, observed, unknown, duplicateObservations;
        final long duplicatePublications, ambiguousPublications, evicted;
        final long invalid, oldGeneration;

        Snapshot(int generation, int pending, int retired, long published, long observed,
                 long unknown, long duplicateObservations, long duplicatePublications,
                 long ambiguousPublications, long evicted, long invalid,
                 long oldGeneration) {
            this.generation = generation;
            this.pending = pending;
            this.retired = retired;
            this.published = published;
            this.observed = observed;
            this.unknown = unknown;
            this.duplicateObservations = duplicateObservations;
            this.duplicatePublications = duplicatePublications;
            this.ambiguousPublications = ambiguousPublications;
            this.evicted = evicted;
            this.invalid = invalid;
            this.oldGeneration = oldGeneration;
        }
    }

    /**
     * Lower bound used when none can be given: no earlier producer was read, or the reads
     * overlapped.
     */
    private static final long UNKNOWN = -1L;
    private static final class Entry<T> {
        final T value;
        final long submissionBeginNs;
        Entry(T value, long submissionBeginNs) {
            this.value = value;
            this.submissionBeginNs = submissionBeginNs;
        }
    }

    /**
     * The first key is always the oldest, and it is the one evicted once the size passes
     * MAX_PENDING.
     */
    private final LinkedHashMap<Long, Entry<T>> pending = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Boolean> retired = new LinkedHashMap<>();
    private int generation;
    private boolean hasRead;
    private long lastReadBefore, lastReadAfter, currentProducer;
    private long currentLower = UNKNOWN;
    private long published, observed, unknown, duplicateObservations,
            duplicatePublications, ambiguousPublications, evicted, invalid,
            oldGeneration;

    /**
     * Clears both maps, the read state and every counter, so calls still tagged with the previous
     * generation only add to oldGeneration.
     */
    synchronized void reset(int newGeneration) {
        generation = newGeneration;
        pending.clear();
        retired.clear();
        hasRead = false;
        lastReadBefore = lastReadAfter = currentProducer = 0L;
        currentLower = UNKNOWN;
        published = observed = unknown = duplicateObservations = 0;
        duplicatePublications = ambiguousPublications = evicted = invalid = 0;
        oldGeneration = 0;
    }

    /** Registers a producer token so that a later consumer read can claim it. */
    synchronized boolean publish(long producerNs, T value, long submissionBeginNs,
                                 int publishGeneration) {
        if (publishGeneration != generation) { oldGeneration++; return false; }
        if (producerNs <= 0 || value == null || submissionBeginNs < 0) {
            invalid++; return false;
        }
        // Example: token 500 published twice while pending is dropped and retired, so a later read
        // of it counts as a duplicate observation and returns null.
        if (pending.containsKey(producerNs)) {
            // The same token published twice is ambiguous; retire it.
            pending.remove(producerNs);
            rememberRetired(producerNs);
            duplicatePublications++;
            ambiguousPublications++;
            return false;
        }
        // This holds only while the token is among the last 64 retired; after that it is accepted
        // as new.
        if (retired.containsKey(producerNs)) {
            // A retired token is never accepted again.
            duplicatePublications++;
            return false;
        }
        pending.put(producerNs, new Entry<>(value, submissionBeginNs));
        published++;
        // The evicted token is retired, so a late read of it counts as a duplicate observation
        // rather than as unknown.
        if (pending.size() > MAX_PENDING) {
            long dropped = pending.keySet().iterator().next();
            pending.remove(dropped);
            rememberRetired(dropped);
            evicted++;
        }
        return true;
    }

    /** Consumes at most one matching published entry per consumer read. */
    synchronized Observation<T> observe(long producerNs, long beforeNs,
                                        long afterNs, int observedGeneration) {
        if (observedGeneration != generation) { oldGeneration++; return null; }
        if (producerNs <= 0 || beforeNs < 0 || beforeNs > afterNs) {
            invalid++; return null;
        }
        Entry<T> entry = pending.get(producerNs);
        if (entry != null && afterNs < entry.submissionBeginNs) {
            // A read cannot end before the submission of its producer began.
            invalid++; return null;
        }
        // Called before the lookup result is used, so reads of unknown or retired tokens still
        // advance the read state; reads rejected above do not.
        long lower = noteRead(producerNs, beforeNs, afterNs);
        if (entry == null) {
            if (retired.containsKey(producerNs)) duplicateObservations++;
            else unknown++;
            return null;
        }
        pending.remove(producerNs);
        rememberRetired(producerNs);
        observed++;
        return new Observation<>(entry.value, producerNs, beforeNs, afterNs, lower);
    }

    /**
     * Returns the start time of the last read made before the token changed, or UNKNOWN. Example:
     * reads (token 1, 100 to 110), then (token 2, 120 to 130), then (token 2, 140 to 150) return
     * -1, 100 and 100. A read that starts before the previous one ended, such as 125 to 135 after
     * 120 to 130, returns UNKNOWN and leaves the state untouched.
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

    /**
     * Putting a key that is already present keeps its old position, since a LinkedHashMap keeps
     * the order in which keys were first inserted.
     */
    private void rememberRetired(long producerNs) {
        retired.put(producerNs, Boolean.TRUE);
        if (retired.size() > MAX_RETIRED) {
            retired.remove(retired.keySet().iterator().next());
        }
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(generation, pending.size(), retired.size(), published,
                observed, unknown, duplicateObservations, duplicatePublications,
                ambiguousPublications, evicted, invalid, oldGeneration);
    }
}
