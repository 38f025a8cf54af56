/*
 * Holds playback control state and preparation timing for relayed video. Control applies
 * revisioned once, loop, replay or play actions, PreparationWindow decides when waiting for
 * preparation has lasted too long, and the static predicates classify mode, action and state
 * strings.
 */
package com.evvevel.app;

final class RelayVideoPolicy {
    static final class Control {
        String mode;
        String action = "none";
        long revision;

        Control(String initialMode) {
            if (!validMode(initialMode)) throw new IllegalArgumentException("invalid mode");
            mode = initialMode;
        }

        /**
         * Revision 0 means the next one; any other revision must rise strictly and stay at most
         * 2^53−1, the largest integer a double holds exactly. Only once and loop change the mode,
         * while replay and play only set the action. Rejected calls change nothing.
         */
        boolean apply(String nextAction, long nextRevision) {
            if (!validAction(nextAction)) return false;
            long accepted = nextRevision == 0L ? revision + 1L : nextRevision;
            if (accepted <= revision || accepted > 9_007_199_254_740_991L) return false;
            if (validMode(nextAction)) mode = nextAction;
            action = nextAction;
            revision = accepted;
            return true;
        }
    }

    static final class PreparationWindow {
        private static final long FIRST_PREPARATION_TIMEOUT_MS = 15_000L;
        private static final long STALLED_PREPARATION_TIMEOUT_MS = 30_000L;

        private long firstSeen = -1L;
        private long lastProgress;
        private long lastCached = -1L;

        /**
         * Progress counts only when the anchor is positive and the cached amount grows. With no
         * anchor, a first call at 1000 and no growth, it expires at 16000.
         */
        boolean expired(long now, long currentAnchorMs, long cachedMs) {
            if (firstSeen < 0L) {
                firstSeen = now;
                lastProgress = now;
            }
            if (currentAnchorMs > 0L && cachedMs > lastCached) {
                lastCached = cachedMs;
                lastProgress = now;
            }
            // The first-preparation window counts from the later of the first call and the anchor.
            return now - Math.max(firstSeen, currentAnchorMs) >= FIRST_PREPARATION_TIMEOUT_MS
                || now - lastProgress >= STALLED_PREPARATION_TIMEOUT_MS;
        }
    }

    static boolean validMode(String value) { return "once".equals(value) || "loop".equals(value); }
    static boolean validAction(String value) { return "once".equals(value) || "loop".equals(value) || "replay".equals(value) || "play".equals(value); }
    static boolean preparedState(String state) { return "VIDEO_PREPARED".equals(state) || "VIDEO_PLAYING".equals(state) || "VIDEO_COMPLETED".equals(state); }
    /**
     * Any other string, including null, counts as viable.
     */
    static boolean viableState(String state) { return !"FAILED".equals(state) && !"CLOSED".equals(state) && !"CLEANUP_UNKNOWN".equals(state); }

    private RelayVideoPolicy() {}
}
