package com.evvevel.app;

/**
 * Identity (session, epoch, generation, cohort) that a later callback is compared against.
 */
final class MotionProbeContextGate {
    final long session;
    final int epoch;
    final int generation;
    final long cohort;
    /**
     * Latches on the first granted rearm and is never cleared, so each gate grants at most one.
     */
    private boolean rearmRequested;

    MotionProbeContextGate(long session, int epoch, int generation, long cohort) {
        this.session = session;
        this.epoch = epoch;
        this.generation = generation;
        this.cohort = cohort;
    }

    boolean current(long candidateSession, int candidateEpoch, int candidateGeneration, long candidateCohort) {
        return session == candidateSession
                && epoch == candidateEpoch
                && generation == candidateGeneration
                && cohort == candidateCohort;
    }

    /** Returns true only for the first authorized, open request whose context is no longer current. */
    boolean requestRearm(long candidateSession, int candidateEpoch, int candidateGeneration, long candidateCohort,
                         boolean recoveryAuthorized, boolean closed) {
        // A candidate matching this gate's identity is still current, so there is nothing to
        // rearm.
        if (closed || !recoveryAuthorized || rearmRequested
                || current(candidateSession, candidateEpoch, candidateGeneration, candidateCohort)) {
            return false;
        }
        rearmRequested = true;
        return true;
    }

    /** All three identifiers must be the same positive value, with viewers present, healthy and not closed. */
    static boolean canRearm(long captured, long observed, long used, int viewers, boolean healthy, boolean closed) {
        // captured > 0 rejects zero or negative identifiers even when all three agree.
        return !closed && healthy && viewers > 0 && captured > 0L
                && captured == observed && captured == used;
    }
}
