/*
 * Packs motion into bit value 1 and rotation into bit value 2 of an int, then reads them back. Any
 * nonzero value needs submission, but a probe starts only when the motion bit is set, reading is
 * true and no probe is already running.
 */
package com.evvevel.app;

/** Bit flags describing whether motion evidence was observed and/or assumed. */
final class MotionDiffEvidence {
    static final int OBSERVED = 1;
    static final int ASSUMED = 2;

    private MotionDiffEvidence() {
    }

    static int of(boolean motion, boolean rotation) {
        return (motion ? OBSERVED : 0) | (rotation ? ASSUMED : 0);
    }

    static boolean startsProbe(int flags, boolean alreadyRunning, boolean reading) {
        return !alreadyRunning && observed(flags) && reading;
    }

    static boolean needsSubmission(int flags) {
        return flags != 0;
    }

    static boolean assumed(int flags) {
        return (flags & ASSUMED) != 0;
    }

    static boolean observed(int flags) {
        return (flags & OBSERVED) != 0;
    }
}
