/*
 * Tracks one repair window made of a floor key (a sequence and a presentation time) plus up to 32
 * later keys reported through sentKey. An acknowledgement is accepted only if it names one of
 * those keys and carries an ordinal later than the lease's creation. A successful acknowledge or a
 * revoke ends the lease, after which sentKey and acknowledge do nothing.
 */
package com.evvevel.app;

/** Immediate-repair eligibility bounded by a key floor and the later keys sent after it. */
final class NormalRepairLease {
    static final int LATER_KEY_CAPACITY = 32;

    final long floorSequence;
    final long floorPts;
    final long createdOrdinal;
    final int configFloor;
    final int referenceFloor;
    /**
     * Parallel ring buffers: slot i of sequences and pts together form one retained key, next is
     * the slot to write, and count stops rising at 32.
     */
    private final long[] sequences = new long[LATER_KEY_CAPACITY];
    private final long[] pts = new long[LATER_KEY_CAPACITY];
    private int count;
    private int next;
    /**
     * Volatile so active() and revoke() work without the lock, while the synchronized methods
     * re-check it on entry.
     */
    private volatile boolean active = true;
    volatile long acknowledgedSequence = -1;
    volatile long acknowledgedPts = -1;
    volatile long acknowledgedOrdinal = -1;

    NormalRepairLease(long floorSequence, long floorPts, long createdOrdinal,
            int configFloor, int referenceFloor) {
        // Sequences are capped to the int range here and again in sentKey, so every stored
        // sequence fits an int.
        if (floorSequence <= 0 || floorSequence > Integer.MAX_VALUE
                || floorPts <= 0 || createdOrdinal <= 0
                || configFloor <= 0 || referenceFloor <= 0) {
            throw new IllegalArgumentException("repair floor");
        }
        this.floorSequence = floorSequence;
        this.floorPts = floorPts;
        this.createdOrdinal = createdOrdinal;
        this.configFloor = configFloor;
        this.referenceFloor = referenceFloor;
    }

    boolean active() {
        return active;
    }

    void revoke() {
        active = false;
    }

    synchronized void sentKey(long sequence, long pts) {
        if (!active || sequence < floorSequence || sequence > Integer.MAX_VALUE
                || pts < floorPts) {
            return;
        }
        // The floor key is matched directly by acknowledge, so it is not stored a second time.
        if (sequence == floorSequence && pts == floorPts) return;
        // Duplicates are found only among retained entries, so a key that was already overwritten
        // could be stored again.
        for (int i = 0; i < count; i++) {
            if (this.sequences[i] == sequence && this.pts[i] == pts) return;
        }
        // When the buffer is full the oldest key is overwritten: the 33rd key lands in slot 0 and
        // count stays 32.
        sequences[next] = sequence;
        this.pts[next] = pts;
        next = (next + 1) % LATER_KEY_CAPACITY;
        if (count < LATER_KEY_CAPACITY) count++;
    }

    synchronized boolean acknowledge(NormalRepairAck ack,
            long acknowledgedOrdinal) {
        // The ordinal must be strictly later than creation: for a lease created at 7, an ack at
        // ordinal 7 is refused and one at 8 can match.
        if (!active || ack == null || acknowledgedOrdinal <= createdOrdinal)
            return false;
        boolean matched = ack.keySequence == floorSequence
                && ack.keyPts == floorPts;
        for (int i = 0; !matched && i < count; i++) {
            matched = sequences[i] == ack.keySequence
                    && pts[i] == ack.keyPts;
        }
        if (!matched) return false;
        acknowledgedSequence = ack.keySequence;
        acknowledgedPts = ack.keyPts;
        this.acknowledgedOrdinal = acknowledgedOrdinal;
        active = false;
        return true;
    }

    synchronized int retainedLaterKeys() {
        return count;
    }
}
