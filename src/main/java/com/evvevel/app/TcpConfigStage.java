/*
 * Holds at most one staged configuration, made of a session, a 15-bit epoch and a revision. stage
 * replaces it freely when the session differs. Within the pending session it only moves forward:
 * the revision is never lower, the epoch is equal or newer under wraparound, and an exact repeat
 * is refused. clear drops the staged state but keeps the two counters that callers bump.
 */
package com.evvevel.app;

/** Tracks one pending staged TCP configuration per session. */
final class TcpConfigStage {
    private boolean pending;
    private long session;
    private int epoch;
    private long revision;
    private long stagedAccepted;
    private long keyPromotionCommitted;

    boolean stage(long session, int epoch, long revision) {
        // Session 0 is what clear sets and what snapshot reports when nothing is pending, so it
        // cannot be staged; the epoch must fit the 15 bits that newer compares.
        if (session == 0L || epoch < 0 || epoch > 0x7fff || revision < 0) return false;
        if (pending && this.session == session) {
            if (revision < this.revision) return false;
            // Example: with epoch 5 pending, epoch 4 is refused, while epoch 6 is accepted with
            // the same or a higher revision.
            if (epoch != this.epoch && !newer(epoch, this.epoch)) return false;
            // An exact duplicate leaves the pending state unchanged.
            if (epoch == this.epoch && revision == this.revision) return false;
        }
        this.session = session; this.epoch = epoch;
        this.revision = revision; this.pending = true;
        return true;
    }

    /**
     * True only when the staged epoch is the active one and is newer than the key's epoch, and the
     * staged revision is at least the key's.
     */
    boolean matchesKey(long keySession, int keyEpoch, long keyRevision, int activeEpoch) {
        return pending && session == keySession && epoch == activeEpoch
                && revision >= keyRevision && newer(epoch, keyEpoch);
    }

    boolean pending() { return pending; }
    void metadataStaged() { ++stagedAccepted; }
    void keyPromotionCommitted() { ++keyPromotionCommitted; }

    Snapshot snapshot(String connectionClockId, long currentSession, int activeEpoch,
                      boolean ownerCurrent) {
        // The pending-only fields read 0 or -1 when nothing is staged.
        return new Snapshot(connectionClockId, currentSession, activeEpoch, ownerCurrent, pending,
                pending ? session : 0L, pending ? epoch : -1, pending ? revision : -1L,
                stagedAccepted, keyPromotionCommitted);
    }

    void clear() { pending = false; session = 0L; revision = 0L; epoch = 0; }

    static boolean admit(boolean connected, boolean committed) { return connected && committed; }

    /** Compares 15-bit epochs with wraparound. */
    static boolean newer(int candidate, int base) {
        // Example: candidate 2 against base 32766 gives (2 - 32766) & 0x7fff = 4, so it is newer.
        // Swapped, the delta is 32764, past half the range, so it is not newer. Equal epochs give
        // 0, which is never newer.
        int delta = (candidate - base) & 0x7fff;
        return delta > 0 && delta < 0x4000;
    }

    static final class Snapshot {
        final String connectionClockId; final long currentSession;
        final int activeEpoch; final boolean ownerCurrent; final boolean pending;
        final long pendingSession, pendingRevision, stagedAccepted, keyPromotionCommitted;
        final int pendingEpoch;
        Snapshot(String clock, long session, int active, boolean owner, boolean pending,
                 long pendingSession, int pendingEpoch, long pendingRevision,
                 long stagedAccepted, long keyPromotionCommitted) {
            connectionClockId = clock; currentSession = session; activeEpoch = active;
            ownerCurrent = owner; this.pending = pending; this.pendingSession = pendingSession;
            this.pendingEpoch = pendingEpoch; this.pendingRevision = pendingRevision;
            this.stagedAccepted = stagedAccepted;
            this.keyPromotionCommitted = keyPromotionCommitted;
        }
    }
}
