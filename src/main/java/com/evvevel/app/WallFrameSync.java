/*
 * Turns a media presentation timestamp into a target time on the local clock, or decides to drop
 * the frame or show it immediately. decide is a pure function: it converts microseconds to
 * nanoseconds, subtracts the ClockSync offset, adds the configured delay and compares the result
 * with now and with the last accepted target. Disabled flags, an unsynchronized or too uncertain
 * clock, targets too far ahead and overflow all fall back to IMMEDIATE_UNKNOWN with target 0.
 */
package com.evvevel.app;

final class WallFrameSync {
    enum Action {
        IMMEDIATE_UNKNOWN,
        PRESENT_AT,
        DROP_LATE,
        DROP_REORDERED,
    }

    static final class Decision {
        final Action action;
        final long targetNs;

        Decision(Action action, long targetNs) {
            this.action = action;
            this.targetNs = targetNs;
        }
    }

    /** Immutable validated debug synchronization bounds. */
    static final class Config {
        final long delayNs;
        final long maxUncertaintyNs;
        final long maxFutureNs;

        /**
         * Delay and future window must be positive; zero uncertainty is allowed.
         */
        Config(long delayNs, long maxUncertaintyNs, long maxFutureNs) {
            if (delayNs <= 0
                    || maxUncertaintyNs < 0
                    || maxFutureNs <= 0) {
                throw new IllegalArgumentException(
                        "invalid debug synchronization bounds");
            }
            this.delayNs = delayNs;
            this.maxUncertaintyNs = maxUncertaintyNs;
            this.maxFutureNs = maxFutureNs;
        }
    }

    /**
     * Maps a presentation timestamp to the local display clock. Malformed or
     * unsynchronized data fails open.
     */
    static Decision decide(
            Config config,
            boolean debugEnabled,
            boolean auditEnabled,
            boolean primaryAllowed,
            ClockSync.Snapshot snapshot,
            long presentationUs,
            long nowNs,
            long lastAcceptedTargetNs) {
        // Any disabled flag, a missing, invalid or too uncertain snapshot, or a non-positive time
        // fails open.
        if (config == null || !debugEnabled || !auditEnabled || !primaryAllowed
                || snapshot == null || !snapshot.valid
                || snapshot.uncertaintyNs < 0
                || snapshot.uncertaintyNs > config.maxUncertaintyNs
                || presentationUs <= 0 || nowNs <= 0L) {
            return new Decision(Action.IMMEDIATE_UNKNOWN, 0L);
        }
        try {
            // Example: 1_000_000 us becomes 1_000_000_000 ns; offset 200_000_000 gives
            // 800_000_000; delay 50_000_000 gives target 850_000_000; at now 840_000_000,
            // 10_000_000 ns remain, so PRESENT_AT if that is within maxFutureNs and the target is
            // past the last accepted one.
            long presentationNs = Math.multiplyExact(
                    presentationUs, 1000L);
            long participantNs = Math.subtractExact(
                    presentationNs, snapshot.offsetNs);
            long targetNs = Math.addExact(
                    participantNs, config.delayNs);
            long remainingNs = Math.subtractExact(targetNs, nowNs);
            if (remainingNs <= 0L) {
                return new Decision(Action.DROP_LATE, targetNs);
            }
            if (remainingNs > config.maxFutureNs) {
                return new Decision(Action.IMMEDIATE_UNKNOWN, 0L);
            }
            // A non-positive last target means none accepted yet; an equal target is dropped too,
            // so accepted targets strictly increase.
            if (lastAcceptedTargetNs > 0L
                    && targetNs <= lastAcceptedTargetNs) {
                return new Decision(Action.DROP_REORDERED, targetNs);
            }
            return new Decision(Action.PRESENT_AT, targetNs);
        } catch (ArithmeticException overflow) {
            return new Decision(Action.IMMEDIATE_UNKNOWN, 0L);
        }
    }
}
