/*
 * Gates for deferring a motion tail on its own and for deferring its wake-up, plus the delay until
 * a motion sample is more than 500 ms old. Cancelled, changed or invalid-image states block both
 * gates.
 */
package com.evvevel.app;

final class MotionTailDeferPolicy {
    private MotionTailDeferPolicy() {}

    static boolean deferTailOnly(boolean enabled, boolean pending,
            boolean fullStillCoalesced, boolean fullRequested,
            boolean alreadyDeferred, boolean cancelled, boolean changed,
            boolean invalidImage, boolean sliceAdvanced) {
        return enabled && pending && fullStillCoalesced && !fullRequested
                && !alreadyDeferred && !cancelled && !changed
                && !invalidImage && !sliceAdvanced;
    }

    static boolean deferWake(boolean enabled, boolean wakePending, boolean tailPending,
                             boolean cancelled, boolean changed, boolean invalidImage) {
        return enabled && wakePending && tailPending
                && !cancelled && !changed && !invalidImage;
    }
    /**
     * Returns 1 when the motion time is unset or later than the estimate. Example: motion 1000 and
     * estimate 1200 give 1000+500+1-1200 = 301.
     */
    static long motionExpiryDelayMs(long motionUtcMs, long estimatedUtcMs) {
        if (motionUtcMs <= 0L || estimatedUtcMs < motionUtcMs) return 1L;
        long delay = motionUtcMs + 500L + 1L - estimatedUtcMs;
        return delay < 1L ? 1L : delay;
    }
}
