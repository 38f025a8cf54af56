/*
 * Pure decision helpers that turn timestamps and state flags into delays, confirmed times and
 * yes/no answers for deferring motion tail and full observations. None of the methods keeps state,
 * so each result depends only on its arguments. Callers combine them: for example,
 * retainCandidateForRetry feeds resubmitNeeded, and exactDelayMs gives the delay before a deferred
 * tail should be looked at again.
 */
package com.evvevel.app;

final class MotionTailAssumptionPolicy {
    private MotionTailAssumptionPolicy() {}

    /**
     * Returns 1 for any missing, non-positive or future-dated input, so the caller retries almost
     * at once. Otherwise it waits until the earlier of origin plus baseline and last filtered plus
     * 501, with each delay floored at 1. Example: origin 1000, baseline 300, lastFiltered 1050 and
     * now 1100 give firstDelay 200 and lastDelay 451, so the result is 200.
     */
    static long exactDelayMs(long originMs, int firstInsideBaselineMs,
                             long lastFilteredMs, long nowMs) {
        if (originMs <= 0L || firstInsideBaselineMs <= 0
                || nowMs < originMs || lastFilteredMs <= 0L || nowMs < lastFilteredMs) {
            return 1L;
        }
        long firstDelay = originMs - nowMs + firstInsideBaselineMs;
        if (firstDelay < 1L) firstDelay = 1L;
        long lastDelay = lastFilteredMs - nowMs + 501L;
        if (lastDelay < 1L) lastDelay = 1L;
        return Math.min(firstDelay, lastDelay);
    }
    /**
     * Returns comparisonMs only when every check passes, and 0 otherwise. The candidate full time
     * must equal its base exactly when the candidate tail time equals its own base. The comparison
     * time must move past lastConfirmedMs, and it must be received no more than 500 ms after it.
     * Example: comparison 1000 with receive 1600 fails, because 600 exceeds 500.
     */
    static long confirmedComparisonTime(boolean fullKnown, boolean tailKnown,
                                        long fullBaseTime, long tailBaseTime,
                                        long candidateFullMs, long candidateTailMs,
                                        long comparisonMs, long nextSourceUtcMs,
                                        long latestTailMs, long sendWallMs,
                                        long lastConfirmedMs, long receiveWallMs) {
        if (!fullKnown || !tailKnown || fullBaseTime <= 0L || tailBaseTime <= 0L
                || candidateFullMs <= 0L || candidateTailMs <= 0L
                || candidateFullMs > fullBaseTime
                || (candidateFullMs == fullBaseTime)
                        != (candidateTailMs == tailBaseTime)
                || nextSourceUtcMs <= fullBaseTime || nextSourceUtcMs <= candidateFullMs
                || latestTailMs <= 0L || latestTailMs == tailBaseTime
                || latestTailMs == candidateTailMs
                || comparisonMs <= lastConfirmedMs || comparisonMs <= 0L
                || sendWallMs < comparisonMs || sendWallMs > receiveWallMs
                || receiveWallMs < comparisonMs || receiveWallMs - comparisonMs > 500L) {
            return 0L;
        }
        return comparisonMs;
    }
    static boolean freshChange(boolean accepted, boolean changed) {
        return accepted && changed;
    }

    /**
     * Once enabled, it is due if forced, unarmed, without a due time, when the clock is before
     * dueAt, on a bad interval, or once a full interval has passed dueAt. Example: dueAt 1000 with
     * interval 500 is not due at 1400 but is due at 1500.
     */
    static boolean exactDue(boolean enabled, long dueAt, int intervalMs,
                            long nowMs, boolean armed, boolean forced) {
        return enabled && (forced || !armed || dueAt <= 0L || nowMs < dueAt
                || intervalMs <= 0 || nowMs - dueAt >= intervalMs);
    }

    /**
     * A known gesture needs a durable match, and an unknown one falls back to the session track
     * check; nothing is reported twice.
     */
    static boolean fullOriginAfterAssumption(boolean gestureKnown,
            boolean durableGestureMatch, boolean alreadyReported,
            boolean sessionValidTrack) {
        return !alreadyReported
                && (gestureKnown ? durableGestureMatch : sessionValidTrack);
    }

    static boolean mayDeferFullObservation(boolean enabled,
            boolean latestSliceIsTail, boolean completedTailPending,
            boolean sufficientGesturePeaks, boolean tailDeferExpired,
            boolean tailHasDelayedArrival) {
        return enabled && latestSliceIsTail && completedTailPending
                && !sufficientGesturePeaks && !tailDeferExpired
                && tailHasDelayedArrival;
    }

    static boolean resubmitNeeded(boolean retainCandidate,
                                  boolean candidateAlreadyAccepted,
                                  boolean candidateFresh) {
        // Only a candidate that was already accepted is resubmitted, either because it is retained
        // for retry or because it is no longer fresh.
        return candidateAlreadyAccepted && (retainCandidate || !candidateFresh);
    }

    static boolean retainCandidateForRetry(boolean fingerprintHidden,
                                           long timeoutMs,
                                           boolean retryable) {
        // A zero or negative timeout turns off the retryable path, leaving only the
        // hidden-fingerprint case.
        return fingerprintHidden || (timeoutMs > 0L && retryable);
    }

    static boolean tailCanBeDeferred(boolean enabled, boolean pending,
                                     boolean sent, boolean knownOutsideOrigin,
                                     boolean fullDelayed, boolean cancelled,
                                     boolean changed, boolean invalidImage,
                                     boolean sliceReady) {
        return enabled && pending && !sent && !knownOutsideOrigin
                && !fullDelayed && !cancelled && !changed && !invalidImage
                && sliceReady;
    }
}
