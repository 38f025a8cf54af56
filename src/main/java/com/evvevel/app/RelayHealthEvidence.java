package com.evvevel.app;

/** Counts consecutive relay status misses. */
final class RelayHealthEvidence {
    private int transientMisses;

    void observed() { transientMisses = 0; }

    /** True when a miss has been recorded and both given conditions hold. */
    boolean establishedLossAfterStatusMiss(boolean liveMediaObserved, boolean statusMissed) {
        return transientMisses > 0 && liveMediaObserved && statusMissed;
    }

    /**
     * Resets the miss count when observed and not active, otherwise counts a miss (up to two).
     * Returns true when not observed and two misses have been counted.
     */
    boolean unavailable(boolean observed, boolean active) {
        // An observation while active still counts as a miss. The count stops at 2.
        if (observed && !active) observed();
        else if (transientMisses < 2) transientMisses++;
        // An observed status is never reported unavailable, even if a miss was counted.
        return !observed && transientMisses >= 2;
    }
}
