/*
 * Holds up to 8 lease slots keyed by identity reference. offer places a new lease in a free slot
 * and posts a drain unless one is outstanding; drain activates needed slots and retires the rest.
 * request, limited to once per 600 ms of caller time, passes the first ready lease of a producer
 * to a callback, and nextWakeDelay tells the caller when to retry. Slot state changes under the
 * instance lock, while occupied and closed are volatile for lock-free checks. The nested classes
 * track per-producer input and bitrate state separately.
 */
package com.evvevel.app;

/** Fixed-capacity set of normal-route repair leases.  A posted drain
 * activates the needed ones; requests hand out one ready lease at a time.
 * Slots are retired once their lease is no longer needed or the set closes. */
final class NormalRepairDemandSet {
    static final int CAPACITY = 8;
    static final long NORMAL_INTERVAL_MS = 600L;

    interface Lease {
        Object identity();

        boolean needed();

        Object producer();

        boolean canRequestNow();

        boolean sourceKeyWorkPending();
    }

    interface Request { boolean request(Lease lease); }

    /** Posts the drain; false rejects the offer. */
    interface Poster { boolean post(); }

    /**
     * active is set only by drain, so an offered slot stays pending, invisible to request, until
     * the posted drain runs.
     */
    private static final class Slot {
        final Lease lease;
        boolean active;

        Slot(Lease lease) { this.lease = lease; }
    }

    /**
     * occupied tracks the non-null slots and changes wherever a slot is set or cleared.
     */
    private final Slot[] slots = new Slot[CAPACITY];
    private volatile int occupied;
    private volatile boolean closed;
    /**
     * At most one drain is outstanding; drain, a failed post and close clear this.
     */
    private boolean drainPosted;
    private long accepted, rejected, duplicates, retired, dueDispatches;

    /** Adds a lease into a free slot.  A full set or a failed drain post
     * rejects it. */
    synchronized boolean offer(Lease lease, Poster poster) {
        // A closed set, null identity or producer, or a lease no longer needed is rejected
        // outright.
        if (closed || lease == null || lease.identity() == null
                || lease.producer() == null || !lease.needed()) {
            rejected++;
            return false;
        }
        int free = -1;
        // The scan does not stop at the first free slot, so a duplicate anywhere is still found.
        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            if (slot == null) {
                if (free < 0) free = i;
                continue;
            }
            // Identity is compared by reference; a match returns true, counted as a duplicate,
            // only while the stored lease is needed, and the new lease is never stored.
            if (slot.lease.identity() == lease.identity()) {
                boolean stillMissing = slot.lease.needed();
                if (stillMissing) duplicates++;
                else rejected++;
                return stillMissing;
            }
        }
        if (free < 0) {
            rejected++;
            return false;
        }
        slots[free] = new Slot(lease);
        occupied++;
        // Only the first offer after a drain posts one; if posting returns false or throws a
        // RuntimeException, finally removes the slot and the reservation, so the lease counts only
        // as rejected.
        if (!drainPosted) {
            drainPosted = true;
            boolean posted = false;
            try {
                posted = poster != null && poster.post();
            } catch (RuntimeException ignored) {
                posted = false;
            } finally {
                if (!posted) {
                    slots[free] = null;
                    occupied--;
                    drainPosted = false;
                    rejected++;
                }
            }
            if (!posted) return false;
        }
        accepted++;
        return true;
    }

    /** Activates slots whose lease is still needed and retires the rest. */
    synchronized void drain() {
        // Cleared first so the next offer posts a fresh drain.
        drainPosted = false;
        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            if (slot == null) continue;
            // After close every remaining slot is retired; otherwise needed leases become active.
            if (closed || !slot.lease.needed()) {
                slots[i] = null;
                occupied--;
                retired++;
            }
            else slot.active = true;
        }
    }

    /**
     * First active slot, in slot order, whose lease belongs to producer by reference, can request
     * now and has no source key work pending; unneeded active slots met on the way are retired,
     * pending ones are skipped.
     */
    private synchronized Lease ready(Object producer) {
        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            if (slot == null || !slot.active) continue;
            if (!slot.lease.needed()) {
                slots[i] = null;
                occupied--;
                retired++;
                continue;
            }
            if (slot.lease.producer() == producer
                    && slot.lease.canRequestNow()
                    && !slot.lease.sourceKeyWorkPending()) {
                return slot.lease;
            }
        }
        return null;
    }

    /**
     * Can retire slots as a side effect through ready.
     */
    boolean hasRequestable(Object producer) {
        return !closed && ready(producer) != null;
    }

    /**
     * ready has released the lock before this runs, so the lease is checked again before it is
     * used.
     */
    static boolean requestable(Lease lease, Object producer) {
        return lease != null && lease.producer() == producer
                && lease.needed() && lease.canRequestNow()
                && !lease.sourceKeyWorkPending()
                && lease.needed();
    }

    /** Hands at most one due lease to the request. */
    boolean request(Object producer, long now, long lastRequestMs,
                    boolean suspended, Request request) {
        // A clock behind lastRequestMs blocks; with last 1000, now 1599 is refused and 1600
        // passes.
        if (closed || producer == null || suspended
                || now < lastRequestMs
                || now - lastRequestMs < NORMAL_INTERVAL_MS) {
            return false;
        }
        Lease lease = ready(producer);
        if (closed || !requestable(lease, producer)) return false;
        // Only the counter is locked; the callback runs without the monitor held.
        synchronized (this) {
            dueDispatches++;
        }
        return request.request(lease);
    }

    /**
     * Retires unneeded slots and treats pending and active ones alike as live. Returns -1 when
     * closed or empty, otherwise the time left to 600 ms clamped to 1..250, or 100 once due: last
     * 1000 with now 1100 gives 250, 1590 gives 10, 1700 gives 100.
     */
    synchronized long nextWakeDelay(long now, long lastRequestMs) {
        boolean active = false;
        for (int i = 0; i < slots.length; i++) {
            Slot slot = slots[i];
            if (slot == null) continue;
            if (!slot.lease.needed()) {
                slots[i] = null;
                occupied--;
                retired++;
                continue;
            }
            active = true;
        }
        if (closed || !active) return -1;
        long delay = now >= lastRequestMs
                ? NORMAL_INTERVAL_MS - (now - lastRequestMs)
                : NORMAL_INTERVAL_MS;
        return delay > 0 ? Math.max(1, Math.min(250, delay)) : 100;
    }

    synchronized String diagnostics() {
        int pending = 0, active = 0;
        for (Slot slot : slots) {
            if (slot == null) continue;
            if (slot.active) active++;
            else pending++;
        }
        return "capacity=" + CAPACITY + " pending=" + pending
                + " active=" + active
                + " accepted=" + accepted + " rejected=" + rejected
                + " duplicates=" + duplicates + " retired=" + retired
                + " dueDispatches=" + dueDispatches;
    }

    synchronized int size() {
        int n = 0;
        for (Slot slot : slots) if (slot != null) n++;
        return n;
    }

    /**
     * Reads the volatile count without taking the lock.
     */
    boolean empty() { return occupied == 0; }

    /**
     * Counters remain for diagnostics; later offers are rejected and requests return false.
     */
    synchronized void close() {
        closed = true;
        drainPosted = false;
        for (int i = 0; i < slots.length; i++) slots[i] = null;
        occupied = 0;
    }

    /** Remembers the producer that requested input until its coverage is
     * committed or it is retired. */
    static final class InputObligation {
        /**
         * One producer at a time, without locking; a non-null requested value replaces it.
         */
        private Object producer;

        void requested(Object value) {
            if (value != null) producer = value;
        }

        boolean needed(Object value) {
            return producer != null && producer == value;
        }

        Object producer() { return producer; }

        /**
         * Cleared only when coverage was accepted for the held producer.
         */
        void committed(Object value, boolean coverageAccepted) {
            if (coverageAccepted && needed(value)) producer = null;
        }

        void retire(Object value) {
            if (producer == value) producer = null;
        }

        void clear() { producer = null; }
    }

    /**
     * Tracks one producer whose effective rate is below its working rate, with a renewal deadline
     * 1.5 s ahead. idle96Debt records an episode that began at 96 or less with working above 96,
     * which allows a single rebuild.
     */
    static final class BudgetRestore {
        private static final long IDLE_MS = 1_500L;
        private Object producer;
        private int workingKbps;
        private long renewAtMs;
        private long episodes;
        private boolean rebuilt;
        private boolean idle96Debt;

        /**
         * Another producer needs a restore only when busy and not ready; for the tracked one
         * idleness excuses it unless idle96Debt is set.
         */
        boolean required(Object value, boolean idle, int effective, int working) {
            if (producer != value) return !idle && !ready(effective, working);
            if (!idle || idle96Debt) return !ready(effective, working);
            return false;
        }

        /**
         * Returns oldRenewMs unchanged for bad input, an already ready rate, or the same producer
         * and rate before renewAtMs. Otherwise it records a new episode, resetting rebuild and
         * debt only on a producer change, and returns the later deadline: now 10_000 and old 9_000
         * give 11_500.
         */
        long prepare(Object value, int effective, int working,
                     long now, long oldRenewMs) {
            if (value == null || working <= 0 || now < 0
                    || ready(effective, working)) return oldRenewMs;
            if (producer == value && workingKbps == working
                    && now < renewAtMs) {
                return oldRenewMs;
            }
            if (producer != value) {
                rebuilt = false;
                idle96Debt = effective <= 96 && working > 96;
            }
            producer = value;
            workingKbps = working;
            // Saturates at Long.MAX_VALUE instead of overflowing.
            renewAtMs = now > Long.MAX_VALUE - IDLE_MS
                    ? Long.MAX_VALUE : now + IDLE_MS;
            episodes++;
            return Math.max(oldRenewMs, renewAtMs);
        }

        Object producer() { return producer; }
        long episodes() { return episodes; }

        boolean rebuildNeeded(Object value, boolean noExpectedWork) {
            return producer == value && idle96Debt
                    && noExpectedWork && !rebuilt;
        }

        /**
         * Returns true at most once per episode, until the producer changes or clear runs.
         */
        boolean takeRebuild(Object value) {
            if (producer != value || !idle96Debt || rebuilt) {
                return false;
            }
            rebuilt = true;
            return true;
        }

        static long renew(long now, long oldRenewMs) {
            return Math.max(oldRenewMs, now > Long.MAX_VALUE - IDLE_MS
                    ? Long.MAX_VALUE : now + IDLE_MS);
        }

        void retire(Object value) {
            if (producer == value) clear();
        }

        void clear() {
            producer = null;
            workingKbps = 0;
            renewAtMs = 0;
            rebuilt = false;
            idle96Debt = false;
        }

        /**
         * A working rate of 0 or less is never ready.
         */
        static boolean ready(int effective, int working) {
            return working > 0 && effective >= working;
        }
    }
}
