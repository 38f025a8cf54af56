/*
 * Tracks at most four outstanding frames from one source session, epoch and generation, and counts
 * how each one ends. add admits a frame only inside its creation-to-deadline window, with a
 * strictly rising pts, and only while the tracker is neither blocked nor retired. Entries leave
 * through terminal, cancelUnreleased or expire. A failed or expired frame blocks admission until
 * confirmKey succeeds with no entries left, and retire blocks for good.
 */
package com.evvevel.app;

final class FanoutSourceAdmissionTracker {
    enum Terminal { NOT_TRACKED, SENT, FAILED }

    static final int CAPACITY = 4;
    // Grace period after an entry's deadline before it counts as expired.
    private static final long EXPIRY_GRACE_NS = 250_000_000L;
    private final Entry[] entries = new Entry[CAPACITY];
    private int size;
    private long session;
    /**
     * Never reset, so pts must keep rising across sessions as well; starting from 0, the first
     * admitted pts must be positive.
     */
    private long lastPts;
    /**
     * Here -1 means no domain yet; epoch and generation are overwritten by the next add that finds
     * the tracker empty.
     */
    private int epoch = -1;
    private int generation = -1;
    private boolean blocked;
    private boolean retired;
    long admitted;
    long completed;
    long rejected;
    long expired;
    long failed;
    long retiredUnresolved;

    boolean add(long sourceSession, long pts, int sourceEpoch, int sourceGeneration,
                long created, long deadline, long now) {
        // The window is created <= now < deadline; e.g. created 100 and deadline 200 accept now
        // from 100 through 199. While entries exist, a frame from another session, epoch or
        // generation is rejected.
        if (retired || blocked || sourceSession <= 0L || pts <= lastPts
                || sourceEpoch < 0 || sourceGeneration < 0 || created <= 0L || deadline <= created
                || now < created || now >= deadline || size >= CAPACITY
                || (size > 0 && (sourceSession != session || sourceEpoch != epoch
                    || sourceGeneration != generation))) {
            ++rejected;
            return false;
        }
        if (size == 0) {
            session = sourceSession;
            epoch = sourceEpoch;
            generation = sourceGeneration;
        }
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i] != null) continue;
            entries[i] = new Entry(
                    sourceSession, pts, sourceEpoch, sourceGeneration, created, deadline);
            ++size;
            lastPts = pts;
            ++admitted;
            return true;
        }
        ++rejected;
        return false;
    }

    Terminal terminal(long pts, int sourceEpoch,
                      int sourceGeneration, long created, long deadline, long now,
                      String reason) {
        // Matches on pts, epoch, generation, created and deadline but not on session; a null
        // reason or a now before created leaves the entry tracked. Any reason other than "sent"
        // counts as completed and failed and blocks the tracker.
        for (int i = 0; i < entries.length; ++i) {
            Entry entry = entries[i];
            if (entry == null
                    || entry.pts != pts
                    || entry.epoch != sourceEpoch
                    || entry.generation != sourceGeneration
                    || entry.created != created || entry.deadline != deadline
                    || now < created || reason == null) continue;
            entries[i] = null;
            --size;
            ++completed;
            if ("sent".equals(reason)) return Terminal.SENT;
            blocked = true;
            ++failed;
            return Terminal.FAILED;
        }
        return Terminal.NOT_TRACKED;
    }

    /**
     * Undoes an admission for a frame that was never handed on: admitted goes down and rejected
     * goes up. Only the first entry with that pts is removed, and the tracker is not blocked.
     */
    void cancelUnreleased(long pts) {
        for (int i = 0; i < entries.length; ++i) {
            Entry entry = entries[i];
            if (entry == null || entry.pts != pts) continue;
            entries[i] = null;
            --size;
            --admitted;
            ++rejected;
            return;
        }
    }

    /**
     * An entry expires only 250 ms after its deadline; e.g. a deadline of 1,000,000,000 ns expires
     * at now 1,250,000,000 or later.
     */
    boolean expire(long now) {
        boolean changed = false;
        for (int i = 0; i < entries.length; ++i) {
            Entry entry = entries[i];
            if (entry != null && now >= entry.deadline
                    && now - entry.deadline >= EXPIRY_GRACE_NS) {
                entries[i] = null;
                --size;
                ++expired;
                changed = true;
            }
        }
        if (changed) blocked = true;
        return changed;
    }

    /**
     * Time until the earliest entry expires, grace included: 100 ms before the deadline gives 350
     * ms, 100 ms past it gives 150 ms, and 300 ms past it gives 0. Adding the grace saturates at
     * Long.MAX_VALUE, and an empty tracker returns 0 instead of the seed.
     */
    long remainingNs(long now) {
        long min = Long.MAX_VALUE;
        for (Entry entry : entries) {
            if (entry != null) {
                long remaining = entry.deadline - now,
                        value = remaining <= 0L
                            ? Math.max(
                                0L, remaining + EXPIRY_GRACE_NS)
                            : (remaining > Long.MAX_VALUE
                                    - EXPIRY_GRACE_NS
                                ? Long.MAX_VALUE
                                : remaining
                                    + EXPIRY_GRACE_NS);
                min = Math.min(min, value);
            }
        }
        return size == 0 ? 0L : min;
    }

    void block() { blocked = true; }

    /**
     * Lifts a block only once every entry is resolved; a retired tracker stays blocked.
     */
    boolean confirmKey() {
        if (retired || size != 0) return false;
        blocked = false;
        return true;
    }

    /**
     * Idempotent. Open entries are added to retiredUnresolved and dropped without counting as
     * completed or expired.
     */
    void retire() {
        if (retired) return;
        retired = true;
        blocked = true;
        retiredUnresolved += size;
        for (int i = 0; i < entries.length; ++i) entries[i] = null;
        size = 0;
    }

    int size() { return size; }
    boolean hasDomain(int sourceEpoch, int sourceGeneration) {
        return size > 0 && epoch == sourceEpoch && generation == sourceGeneration;
    }
    boolean blocked() { return blocked; }

    private static final class Entry {
        final long session, pts, created, deadline;
        final int epoch, generation;
        Entry(long session, long pts, int epoch, int generation,
              long created, long deadline) {
            this.session = session; this.pts = pts; this.epoch = epoch; this.generation = generation;
            this.created = created; this.deadline = deadline;
        }
    }
}
