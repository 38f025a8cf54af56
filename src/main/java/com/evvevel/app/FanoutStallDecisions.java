/*
 * Static rules for fan-out stalls: decide maps a stall's state to NONE, DEADLINE_ROUND, WAIT or
 * FAIL, handoffRetryDue spaces handoff retries, and clampBoundMs keeps a bound positive.
 */
package com.evvevel.app;

final class FanoutStallDecisions {
    static final int NONE = 0;
    static final int DEADLINE_ROUND = 1;
    static final int WAIT = 2;
    static final int FAIL = 3;
    static final long DEFAULT_BOUND_MS = 5000L;
    static final long DEFAULT_INFLIGHT_BOUND_MS = 12_000L;
    static final long HANDOFF_RETRY_INTERVAL_MS = 1500L;

    private FanoutStallDecisions() { }

    /**
     * Checks run in order; e.g. with elapsed 6000, grace 2000 and bound 5000, a credit of -1 gives
     * DEADLINE_ROUND, 3000 gives WAIT, and 5000 or more gives FAIL.
     */
    static int decide(boolean selectedFaulted,
                      long elapsedMs,
                      long startupGraceMs,
                      long remainingCreditMs,
                      long boundMs) {
        if (selectedFaulted) return NONE;
        if (elapsedMs < startupGraceMs) return NONE;
        if (remainingCreditMs < 0L) return DEADLINE_ROUND;
        return remainingCreditMs < boundMs ? WAIT : FAIL;
    }

    static boolean handoffRetryDue(long lastAttemptMs,
                                   long nowMs,
                                   long retryIntervalMs) {
        // A negative last attempt means none has happened yet, so a retry is due at once.
        return lastAttemptMs < 0L || nowMs - lastAttemptMs >= retryIntervalMs;
    }

    static long clampBoundMs(long configured) {
        // Zero or negative values become 1 ms.
        return configured > 0L ? configured : 1L;
    }
}
