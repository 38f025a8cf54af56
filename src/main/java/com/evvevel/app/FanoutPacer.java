/*
 * Paces packet sends against two optional bit-rate limits in kbps, a soft limit that allows a
 * short burst and a hard limit that spaces every packet, where 0 disables a limit. Callers poll
 * acquireDelay: it returns 0 and charges the packet once every active limit is due, otherwise the
 * nanoseconds still to wait. setBudget may change rates between polls without pulling any promised
 * due time earlier, and every method shares one monotonic clock reading under the pacer's lock.
 */
package com.evvevel.app;

final class FanoutPacer {
    interface Clock {
        long nowNs();
    }

    /**
     * Immutable copy of the rates and counters, taken under the pacer's lock.
     */
    static final class Snapshot {
        final int softKbps;
        final int hardKbps;
        final int softCreditBytes;
        final long grants;
        final long chargedBytes;
        final long waitPolls;
        final long waitRequestedNs;
        final long clockRegressions;

        Snapshot(int softKbps, int hardKbps, int softCreditBytes, long grants, long chargedBytes,
                 long waitPolls, long waitRequestedNs, long clockRegressions) {
            this.softKbps = softKbps;
            this.hardKbps = hardKbps;
            this.softCreditBytes = softCreditBytes;
            this.grants = grants;
            this.chargedBytes = chargedBytes;
            this.waitPolls = waitPolls;
            this.waitRequestedNs = waitRequestedNs;
            this.clockRegressions = clockRegressions;
        }
    }

    private static final int DEBUG_SOFT_CREDIT_BYTES = 9600;
    private static final int DEBUG_MAX_PACKET_BYTES = 1200;

    private final Clock clock;
    private int softKbps, hardKbps, softCreditBytes;
    /**
     * softDue and hardDue are the earliest clock times at which each limit lets the next packet
     * go; lastGrantNs and lastBytes let setBudget recompute them at a new rate.
     */
    private long softDue, hardDue, lastGrantNs, lastNow, grants, chargedBytes;
    private long waitPolls, waitRequestedNs, clockRegressions;
    private int lastBytes;
    private boolean initialized, hasGrant;

    FanoutPacer() { this(() -> System.nanoTime()); }
    FanoutPacer(Clock clock) {
        if (clock == null) throw new IllegalArgumentException("clock");
        this.clock = clock;
    }

    /**
     * Only 0 or the debug credit is accepted, and only before the first grant; otherwise nothing
     * changes and false is returned.
     */
    synchronized boolean setDebugSoftCreditBytes(int bytes) {
        if (hasGrant || !(bytes == 0 || bytes == DEBUG_SOFT_CREDIT_BYTES)) return false;
        softCreditBytes = bytes;
        return true;
    }

    synchronized void setBudget(int newSoftKbps, int newHardKbps) {
        if (newSoftKbps < 0 || newHardKbps < 0) throw new IllegalArgumentException("negative rate");
        // Repeating the current rates leaves the due times as they are.
        if (initialized && newSoftKbps == softKbps && newHardKbps == hardKbps) return;
        long now = now();
        if (!initialized) {
            initialized = true; softDue = now; hardDue = now;
        } else {
            // Existing promises are monotonic. A changed interval never shortens the current wait.
            softDue = Math.max(softDue, now);
            hardDue = Math.max(hardDue, now);
            // Recomputes the last packet's due time at the new rate and keeps the later value, so
            // slowing down extends the wait and speeding up never shortens it. Example: 1200 bytes
            // granted at 1000 kbps gives 9.6 ms; dropping to 500 kbps gives 19.2 ms.
            if (hasGrant && newSoftKbps > 0) {
                softDue = Math.max(softDue, add(lastGrantNs, interval(lastBytes, newSoftKbps)));
            }
            if (hasGrant && newHardKbps > 0) {
                hardDue = Math.max(hardDue, add(lastGrantNs, interval(lastBytes, newHardKbps)));
            }
        }
        softKbps = newSoftKbps;
        hardKbps = newHardKbps;
    }

    synchronized long acquireDelay(int packetBytes) {
        if (packetBytes <= 0 || softCreditBytes > 0 && packetBytes > DEBUG_MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("packet length");
        }
        long now = now();
        if (!initialized) {
            initialized = true; softDue = now; hardDue = now;
        }
        // A saturated clock with any active limit reports an unbounded wait instead of granting.
        if (now == Long.MAX_VALUE && (softKbps > 0 || hardKbps > 0)) {
            waitPolls = add(waitPolls, 1);
            waitRequestedNs = Long.MAX_VALUE;
            return Long.MAX_VALUE;
        }
        // Wait until every active limit (soft and hard) is due.
        long due = now;
        if (softKbps > 0) due = Math.max(due, softDue);
        if (hardKbps > 0) due = Math.max(due, hardDue);
        if (due > now) {
            long w = due - now;
            // A negative difference can only come from overflow, so it is reported as the longest
            // wait.
            long requested = w < 0 ? Long.MAX_VALUE : w;
            waitPolls = add(waitPolls, 1);
            waitRequestedNs = add(waitRequestedNs, requested);
            return requested;
        }

        if (softKbps > 0) {
            long soft = interval(packetBytes, softKbps);
            // By default the credit is twice this packet's soft interval, capped so the doubling
            // cannot overflow; the debug setting converts the credit bytes beyond one maximum
            // packet into nanoseconds.
            long credit = softCreditBytes == 0
                    ? (soft > 4611686018427387903L ? Long.MAX_VALUE : soft * 2)
                    : (softCreditBytes - DEBUG_MAX_PACKET_BYTES) * 8000000L / softKbps;
            long earliest = now >= Long.MIN_VALUE + credit ? now - credit : Long.MIN_VALUE;
            // The soft due time may lag behind now by at most the credit, which allows a short
            // burst while keeping the long-run soft rate.
            softDue = add(Math.max(softDue, earliest), soft);
        }
        if (hardKbps > 0) {
            // The hard limit has no credit: each grant pushes its due time a full interval past
            // now.
            hardDue = add(now, interval(packetBytes, hardKbps));
        }
        hasGrant = true; lastGrantNs = now; lastBytes = packetBytes;
        grants = add(grants, 1); chargedBytes = add(chargedBytes, packetBytes);
        return 0;
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(softKbps, hardKbps, softCreditBytes, grants, chargedBytes,
                waitPolls, waitRequestedNs, clockRegressions);
    }

    private long now() {
        // A backward step returns the last reading and is counted, so due times never move back.
        long n = clock.nowNs();
        if (initialized && n < lastNow) { clockRegressions = add(clockRegressions, 1); return lastNow; }
        lastNow = n;
        return n;
    }
    /**
     * Nanoseconds to send the bytes at the rate, rounded up: bytes * 8 bits * 1e9 / (kbps * 1000),
     * e.g. 1200 bytes at 1000 kbps gives 9,600,000.
     */
    private static long interval(int bytes, int kbps) {
        long bits = (long) bytes * 8000000L;
        long rate = kbps;
        return bits / rate + (bits % rate == 0 ? 0 : 1);
    }
    /**
     * Saturates at Long.MAX_VALUE instead of wrapping when b is non-negative.
     */
    private static long add(long a, long b) { return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b; }
}
