/*
 * Requests a local fallback only when native H.264 is selected, a transport failure time above
 * zero exists, and the clock has moved more than 2500 past the later of the two failure times.
 */
package com.evvevel.app;

public final class NativeRecoveryPolicy {
    private NativeRecoveryPolicy() {
    }

    public static boolean needsLocalFallback(boolean nativeH264Selected,
                                             long transportFailureNs,
                                             long otherReceiverFailureNs,
                                             long nowNs) {
        if (!nativeH264Selected || transportFailureNs <= 0L) return false;
        long latestFailure = Math.max(transportFailureNs, otherReceiverFailureNs);
        return nowNs >= latestFailure
                && nowNs - latestFailure > 2500L;
    }
}
