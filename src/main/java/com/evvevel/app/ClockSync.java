/*
 * Estimates the offset between the local wall clock and a remote clock from four-timestamp
 * request/response exchanges, and answers delay, round-trip and uncertainty queries from the best
 * recent exchange. sample checks each exchange and keeps it in a deque ordered by arrival time and
 * trimmed to a 30 s window. It also keeps a separate wall reference that is not bound to that
 * window. The query methods choose an exchange through bestAt. All non-private methods synchronize
 * on the instance, so the deque, the reference and the counter are read and changed under one
 * lock.
 */
package com.evvevel.app;

import java.util.ArrayDeque;
import java.util.Iterator;

final class ClockSync {
    private static final long WINDOW_NS = 30_000_000_000L;
    private final ArrayDeque<Exchange> recent = new ArrayDeque<>();
    private Exchange wallReference;
    private int samples;

    /**
     * Returns false and records nothing when the exchange is implausible. That covers a
     * non-positive arrival, a negative round trip or remote hold, a remote hold longer than the
     * round trip, a round trip over 2 s, or an arrival earlier than the newest kept exchange.
     */
    synchronized boolean sample(long requestWall, long remoteReceiveWall,
                                long remoteSendWall, long responseReceiveWall) {
        long roundTrip = responseReceiveWall - requestWall;
        long remoteHold = remoteSendWall - remoteReceiveWall;
        if (responseReceiveWall <= 0 || roundTrip < 0 || remoteHold < 0
                || roundTrip < remoteHold || roundTrip > 2_000_000_000L) return false;
        if (!recent.isEmpty() && responseReceiveWall < recent.getLast().atNs) return false;
        long network = roundTrip - remoteHold;
        // Example: request 1000, remote receive 1600, remote send 1700, response 1300. That gives
        // roundTrip 300, hold 100, network 200, and offset 600/2 + 400/2 = 500.
        long offset = (remoteReceiveWall - requestWall) / 2 +
                (remoteSendWall - responseReceiveWall) / 2;
        Exchange candidate = new Exchange(responseReceiveWall, offset, network);
        if (wallReference == null) {
            wallReference = candidate;
        } else {
            long oldUncertainty = uncertaintyMs(wallReference, responseReceiveWall);
            long newUncertainty = uncertaintyMs(candidate, responseReceiveWall);
            // The reference is replaced when the new exchange is at least as certain now as the
            // aged reference. It is also replaced when the two offsets differ by more than their
            // combined uncertainty, so an offset jump larger than both error bounds is adopted at
            // once.
            if (newUncertainty <= oldUncertainty ||
                    Math.abs((double) candidate.offsetNs - wallReference.offsetNs) >
                            (oldUncertainty + newUncertainty) * 1_000_000.0) {
                wallReference = candidate;
            }
        }
        // Samples older than the window age out; later samples whose round trip
        // is not lower than the new one are dropped, so round trips rise from
        // oldest to newest.
        while (!recent.isEmpty() && responseReceiveWall - recent.getFirst().atNs >= WINDOW_NS)
            recent.removeFirst();
        while (!recent.isEmpty() && network <= recent.getLast().rttNs) recent.removeLast();
        // If the last entry has the same arrival time and survived with a lower round trip, the
        // candidate is not added, so arrival times stay strictly increasing.
        if (recent.isEmpty() || recent.getLast().atNs < responseReceiveWall)
            recent.addLast(candidate);
        // Counts every accepted exchange, including ones the deque did not keep.
        samples++;
        return true;
    }

    /**
     * Returns the oldest entry still younger than the window at nowWall; given the deque order, it
     * has the lowest round trip among those. Returns null when the deque is empty, when nowWall
     * precedes the entry reached, or when every entry has aged out.
     */
    private Exchange bestAt(long nowWall) {
        Exchange first = recent.peekFirst();
        if (first == null || nowWall < first.atNs) return null;
        if (nowWall - first.atNs < WINDOW_NS) return first;
        for (Exchange exchange : recent) {
            if (nowWall < exchange.atNs) return null;
            if (nowWall - exchange.atNs < WINDOW_NS) return exchange;
        }
        return null;
    }

    synchronized long delayMs(long movieWall, long nowWall) {
        Exchange exchange = bestAt(nowWall);
        if (exchange == null || movieWall <= 0) return -1;
        // movieWall is scaled by 1000 onto nanoseconds; the result is how long ago movieWall was
        // on the remote clock, as seen locally.
        long localMovie = nowWall + exchange.offsetNs - movieWall * 1000L;
        // Values earlier than minus half the round trip, or older than the window, give -1; small
        // negatives inside that margin clamp to 0 ms.
        if (localMovie < -exchange.rttNs / 2 || localMovie > WINDOW_NS) return -1;
        return Math.max(0, localMovie / 1_000_000L);
    }

    synchronized long rttMs(long nowWall) {
        Exchange exchange = bestAt(nowWall);
        // Rounds up, so 1_000_001 ns gives 2 ms.
        return exchange == null ? -1 : (exchange.rttNs + 999_999L) / 1_000_000L;
    }

    synchronized long uncertaintyMs(long nowWall) {
        Exchange exchange = bestAt(nowWall);
        return exchange == null ? -1 : uncertaintyMs(exchange, nowWall);
    }

    private static long uncertaintyMs(Exchange exchange, long nowWall) {
        // Age adds 1 ns per 10 µs elapsed. Example: rtt 20 ms and age 5 s give 10_000_000 +
        // 500_000 + 999_999, which floors to 11; plus 1 gives 12 ms.
        long ageUncertaintyNs = (nowWall - exchange.atNs) / 10_000L;
        long networkNs = exchange.rttNs / 2 + ageUncertaintyNs + 999_999L;
        return networkNs / 1_000_000L + 1;
    }

    synchronized int samples() { return samples; }

    synchronized Snapshot currentSnapshot(long nowWall) {
        return snapshot(bestAt(nowWall), nowWall);
    }

    synchronized Snapshot wallSnapshot(long nowWall) {
        // Falls back to the windowed exchange when there is no reference or nowWall precedes it.
        if (wallReference == null || nowWall < wallReference.atNs) return currentSnapshot(nowWall);
        return snapshot(wallReference, nowWall);
    }

    private Snapshot snapshot(Exchange exchange, long nowWall) {
        // An invalid snapshot still reports the newest kept arrival time, or 0 when nothing is
        // kept.
        if (exchange == null) return new Snapshot(false, recent.isEmpty() ? 0 : recent.getLast().atNs,
                0, -1, -1, -1);
        return new Snapshot(true, exchange.atNs, exchange.offsetNs, exchange.rttNs,
                uncertaintyMs(exchange, nowWall) * 1_000_000L, nowWall - exchange.atNs);
    }

    /**
     * rttNs holds the network time, which is the round trip minus the remote hold.
     */
    private static final class Exchange {
        final long atNs;
        final long offsetNs;
        final long rttNs;
        Exchange(long atNs, long offsetNs, long rttNs) {
            this.atNs = atNs; this.offsetNs = offsetNs; this.rttNs = rttNs;
        }
    }

    static final class Snapshot {
        final boolean valid;
        final long sampledAtNs;
        final long offsetNs;
        final long rttNs;
        final long uncertaintyNs;
        final long ageNs;

        Snapshot(boolean valid, long sampledAtNs, long offsetNs, long rttNs,
                 long uncertaintyNs, long ageNs) {
            this.valid = valid; this.sampledAtNs = sampledAtNs; this.offsetNs = offsetNs;
            this.rttNs = rttNs; this.uncertaintyNs = uncertaintyNs; this.ageNs = ageNs;
        }
    }
}
