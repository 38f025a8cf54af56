/*
 * Tracks whether one peer is reachable from two kinds of evidence: application beacons recorded by
 * beacon(), and HTTP probes run through due, begin and finish while beacons are stale. The peer
 * counts as available until both the last confirmation is older than the grace period and three
 * probes in a row have failed.
 */
package com.evvevel.app;

/**
 * Two-lane peer liveness: application beacons, backed by bounded HTTP probes
 * while beacons are not fresh.
 */
final class PeerPresence {
    static final long BEACON_FRESH_MS = 3000;
    static final long PROBE_INTERVAL_MS = 3000;
    static final long OFFLINE_GRACE_MS = 12000;

    long lastBeaconMs;
    long lastHttpMs;
    long advertisedIntervalMs = 2000;
    /**
     * Starts one probe interval in the past so the first probe is not held back by the attempt
     * spacing.
     */
    long lastAttemptMs = -PROBE_INTERVAL_MS;
    int consecutiveFailures;
    boolean probing;

    PeerPresence(long nowMs) { lastBeaconMs = nowMs; }

    void beacon(long nowMs) {
        lastBeaconMs = nowMs;
        consecutiveFailures = 0;
    }

    void interval(long milliseconds) {
        if (milliseconds >= 500 && milliseconds <= 60000) advertisedIntervalMs = milliseconds;
    }

    /**
     * With the default 2000 ms interval, fresh is max(3000, 3000) = 3000 ms and grace is
     * max(12000, 8000) = 12000 ms; at 5000 ms they become 6000 and 17000.
     */
    long freshMs() { return Math.max(BEACON_FRESH_MS, advertisedIntervalMs + 1000); }
    long graceMs() { return Math.max(OFFLINE_GRACE_MS, advertisedIntervalMs * 3 + 2000); }
    long lastConfirmedMs() { return Math.max(lastBeaconMs, lastHttpMs); }

    boolean available(long nowMs) {
        return nowMs - lastConfirmedMs() < graceMs() || consecutiveFailures < 3;
    }

    boolean due(long nowMs) {
        return !probing && nowMs - lastBeaconMs >= freshMs() &&
                nowMs - lastAttemptMs >= PROBE_INTERVAL_MS;
    }

    /**
     * The returned confirmation time goes back into finish, so a beacon arriving mid-probe keeps a
     * failed probe from counting.
     */
    long begin(long nowMs) {
        probing = true;
        lastAttemptMs = nowMs;
        return lastConfirmedMs();
    }

    /** A failure counts only when no confirmation has arrived since the probe began. */
    void finish(long nowMs, boolean success, long confirmedAtBeginMs) {
        probing = false;
        if (success) {
            lastHttpMs = nowMs;
            consecutiveFailures = 0;
        } else if (lastConfirmedMs() <= confirmedAtBeginMs) {
            consecutiveFailures++;
        }
    }

    void rejected() { probing = false; }

    String state(long nowMs) {
        if (!available(nowMs)) return "CONFIRMED_OFFLINE";
        if (nowMs - lastBeaconMs < freshMs()) return "BEACON";
        if (nowMs - lastHttpMs < graceMs() && lastHttpMs > 0) return "HTTP_VERIFIED";
        return "VERIFYING";
    }
}
