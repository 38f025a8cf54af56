/*
 * Keeps an epoch-scoped video clock that turns media timestamps into monotonic-clock targets using
 * only validated observations. Every state change through advance starts a new epoch and forgets
 * the anchor, so anything tagged with an older epoch is rejected. observe accepts a position
 * report only for the current epoch while PLAYING at 1x, within the age and uncertainty limits and
 * without a backward jump beyond tolerance. map projects a packet through the last accepted anchor
 * and returns null whenever freshness or range checks fail. All methods synchronize on the
 * instance, and a pause fence blocks observe and map independently of the epoch.
 */
package com.evvevel.app;

/** Conservative source-local video clock. It never synthesizes time. */
final class VideoPlaybackClock {
    enum State { PREPARING, READY, PLAYING, BUFFERING, PAUSED, COMPLETED, FAILED, CLOSED }

    /**
     * Lets callers read epoch, state and anchor validity as one consistent set.
     */
    static final class Snapshot {
        final long sourceInstance, playbackEpoch; final State state; final boolean anchorKnown;
        private Snapshot(long sourceInstance, long playbackEpoch, State state, boolean anchorKnown) {
            this.sourceInstance = sourceInstance; this.playbackEpoch = playbackEpoch; this.state = state; this.anchorKnown = anchorKnown;
        }
    }

    /**
     * Carries the target time together with the observation time and uncertainty that back it.
     */
    static final class Mapping {
        final long sourceInstance, playbackEpoch, targetMonotonicNs, observedNs, uncertaintyNs;
        private Mapping(long sourceInstance, long playbackEpoch, long targetMonotonicNs, long observedNs, long uncertaintyNs) {
            this.sourceInstance = sourceInstance; this.playbackEpoch = playbackEpoch;
            this.targetMonotonicNs = targetMonotonicNs; this.observedNs = observedNs; this.uncertaintyNs = uncertaintyNs;
        }
    }

    private final long sourceInstance, maxAnchorAgeNs, maxObservationAgeNs, maxUncertaintyNs, regressionToleranceUs;
    /**
     * Epochs start at 1. An observedNs of 0 means no observation has been accepted in the current
     * epoch.
     */
    private long epoch = 1L; private State state = State.PREPARING; private boolean continuityBroken, continuityKnown, pauseFence;
    private boolean anchorKnown; private long anchorMediaUs, anchorNs, observedNs, uncertaintyNs, observedPositionUs;

    VideoPlaybackClock(long sourceInstance, long maxAnchorAgeNs, long maxObservationAgeNs, long maxUncertaintyNs, long regressionToleranceUs) {
        if (sourceInstance <= 0L || maxAnchorAgeNs <= 0L || maxObservationAgeNs <= 0L || maxUncertaintyNs < 0L || regressionToleranceUs < 0L)
            throw new IllegalArgumentException("invalid playback clock policy");
        this.sourceInstance = sourceInstance; this.maxAnchorAgeNs = maxAnchorAgeNs; this.maxObservationAgeNs = maxObservationAgeNs;
        this.maxUncertaintyNs = maxUncertaintyNs; this.regressionToleranceUs = regressionToleranceUs;
    }

    /**
     * Returns the new epoch. Passing CLOSED makes every later call throw, and reaching
     * Long.MAX_VALUE closes the clock before throwing.
     */
    synchronized long advance(State nextState) {
        if (nextState == null || state == State.CLOSED) throw new IllegalStateException("clock closed or invalid state");
        if (epoch == Long.MAX_VALUE) { state = State.CLOSED; anchorKnown = false; throw new IllegalStateException("epoch exhausted"); }
        epoch++; state = nextState; continuityBroken = false; continuityKnown = false; anchorKnown = false; observedNs = 0L; return epoch;
    }

    /**
     * Bumps the epoch while keeping the same state, so anything stamped before the pause goes
     * stale. The fence outlives later advance calls until releasePauseFence is called.
     */
    synchronized void fencePause() {
        if (state == State.CLOSED) return;
        pauseFence = true;
        advance(state);
    }

    /**
     * Releasing the fence does not restore the anchor, so a fresh observe is needed before map
     * succeeds.
     */
    synchronized void releasePauseFence() { pauseFence = false; }

    synchronized Snapshot snapshot() { return new Snapshot(sourceInstance, epoch, state, anchorKnown); }

    synchronized void rejectObservation(long instance, long observedEpoch) {
        // Only the anchor is dropped. Continuity and observedNs stay, so the next observation is
        // still checked against the previous position.
        if (instance == sourceInstance && observedEpoch == epoch && state == State.PLAYING) anchorKnown = false;
    }

    /** A pause/seek/invalidation taints only its epoch; later epochs must observe again. */
    synchronized boolean observe(long instance, long observedEpoch, long mediaPositionUs, long sourceTimeNs,
            long beforeNs, long afterNs, float playbackRate, long locationUncertaintyNs) {
        // continuityBroken latches for the rest of the epoch. Only advance clears it.
        if (instance != sourceInstance || observedEpoch != epoch || state != State.PLAYING || continuityBroken || pauseFence) return false;
        if (observedNs != 0L && afterNs <= observedNs) return false;
        // beforeNs and afterNs bracket the read, and sourceTimeNs may not lie after it. Only rate
        // 1.0 is accepted, because every projection assumes 1 us of media per 1000 ns.
        if (mediaPositionUs < 0L || sourceTimeNs <= 0L || beforeNs <= 0L || afterNs < beforeNs
                || sourceTimeNs > afterNs || locationUncertaintyNs < 0L || playbackRate != 1.0f) {
            anchorKnown = false;
            return false;
        }
        try {
            if (Math.subtractExact(afterNs, sourceTimeNs) > maxAnchorAgeNs) { anchorKnown = false; return false; }
            long uncertainty;
            // For example, before 1,000, after 1,400 and a location uncertainty of 100 give 500
            // ns.
            try { uncertainty = Math.addExact(Math.subtractExact(afterNs, beforeNs), locationUncertaintyNs); }
            catch (ArithmeticException failure) { anchorKnown = false; return false; }
            if (uncertainty > maxUncertaintyNs) { anchorKnown = false; return false; }
            long candidateObservedMediaUs;
            // Projects the position to afterNs. For example, 5,000,000 us at 9,000,000,000 ns read
            // at 9,002,000,000 ns gives 5,002,000 us.
            try { candidateObservedMediaUs = Math.addExact(mediaPositionUs, Math.subtractExact(afterNs, sourceTimeNs) / 1000L); }
            catch (ArithmeticException failure) { anchorKnown = false; return false; }
            if (continuityKnown) {
                long expected;
                // Forward jumps pass, and only a backward step beyond tolerance breaks continuity.
                // For example, last 5,002,000 at 9,002,000,000 and now 9,012,000,000 give an
                // expected 5,012,000, so a candidate of 5,000,000 regresses 12,000 us and fails a
                // 10,000 tolerance.
                try { expected = Math.addExact(observedPositionUs, Math.subtractExact(afterNs, observedNs) / 1000L); }
                catch (ArithmeticException failure) { anchorKnown = false; return false; }
                long regression;
                try {
                    if (candidateObservedMediaUs < expected) {
                        regression = Math.subtractExact(expected, candidateObservedMediaUs);
                        if (regression > regressionToleranceUs) { anchorKnown = false; continuityBroken = true; return false; }
                    }
                } catch (ArithmeticException failure) { anchorKnown = false; return false; }
            }
            anchorMediaUs = mediaPositionUs; anchorNs = sourceTimeNs; observedNs = afterNs;
            uncertaintyNs = uncertainty; observedPositionUs = candidateObservedMediaUs; continuityKnown = true; anchorKnown = true;
            return true;
        } catch (ArithmeticException failure) {
            anchorKnown = false; return false;
        }
    }

    synchronized Mapping map(long instance, long mappedEpoch, long packetMediaUs, long currentMonotonicNs) {
        // A current time earlier than the last observation is refused, which also keeps the age
        // checks below non-negative.
        if (instance != sourceInstance || mappedEpoch != epoch || state != State.PLAYING || !anchorKnown
                || pauseFence || packetMediaUs < 0L || currentMonotonicNs < observedNs) return null;
        try {
            // Both the observation and the source timestamp behind it must be fresh.
            if (Math.subtractExact(currentMonotonicNs, observedNs) > maxObservationAgeNs
                    || Math.subtractExact(currentMonotonicNs, anchorNs) > maxAnchorAgeNs) return null;
            // For example, anchor 5,000,000 us at 9,000,000,000 ns maps packet 5,040,000 us to
            // 9,040,000,000 ns.
            long delta = Math.multiplyExact(Math.subtractExact(packetMediaUs, anchorMediaUs), 1000L);
            long target = Math.addExact(anchorNs, delta);
            if (target <= 0L) return null;
            // The absolute distance between the target and now is bounded by maxObservationAgeNs,
            // so far-future or far-past targets are refused.
            long separation = target >= currentMonotonicNs ? Math.subtractExact(target, currentMonotonicNs)
                    : Math.subtractExact(currentMonotonicNs, target);
            if (separation > maxObservationAgeNs) return null;
            return new Mapping(sourceInstance, epoch, target, observedNs, uncertaintyNs);
        } catch (ArithmeticException failure) { return null; }
    }
}
