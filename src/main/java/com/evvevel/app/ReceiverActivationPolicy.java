/*
 * Remembers when a compact presentation was requested so a later check can tell whether it is
 * still within 1.5 s. Long.MIN_VALUE means none; a full-screen request or a check outside that
 * window clears it.
 */
package com.evvevel.app;

final class ReceiverActivationPolicy {
    private static final long UNDERLAY_MS = 1500L;
    private long compactAt = Long.MIN_VALUE;

    synchronized void compactRequested(long now) {
        compactAt = now;
    }

    synchronized void fullScreenRequested() {
        compactAt = Long.MIN_VALUE;
    }

    /** True within 1.5 s after a compact request; otherwise the request is dropped. */
    synchronized boolean consumeCompactUnderlay(long now) {
        boolean armed = compactAt != Long.MIN_VALUE
                && now >= compactAt
                && now - compactAt < UNDERLAY_MS;
        if (!armed) compactAt = Long.MIN_VALUE;
        return armed;
    }
}
