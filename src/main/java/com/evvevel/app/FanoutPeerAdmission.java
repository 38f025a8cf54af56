/*
 * Admits a peer to the geometry only when it is in the producer snapshot and, if the allowlist is
 * enabled, allowlisted.
 */
package com.evvevel.app;

final class FanoutPeerAdmission {
    private FanoutPeerAdmission() {}

    static boolean geometryMember(
            boolean inProducerSnapshot, boolean allowlistEnabled, boolean allowlisted) {
        return inProducerSnapshot && (!allowlistEnabled || allowlisted);
    }
}
