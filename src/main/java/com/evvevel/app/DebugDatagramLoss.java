/*
 * Decides, for each arriving encoded datagram, whether to drop it for loss testing. Dropping runs
 * inside a time-limited window bound to one owner, assembler, session and epoch. start opens the
 * window after validating the request, drop counts each matching datagram and samples it against a
 * seeded Random, and stop, revoke or the deadline close the window. Expiry is checked lazily
 * against the nowNs the caller passes to start, drop, stop and snapshot. stop and snapshot respond
 * only to the request id and identity that opened the window.
 */
package com.evvevel.app;

import java.lang.ref.WeakReference;
import java.util.Random;

/** Dual-owner, lifetime-bounded encoded AU/datagram drop injector.*/
final class DebugDatagramLoss {
    /**
     * Immutable view of the window state and counters, returned by snapshot.
     */
    static final class Snapshot {
        final String state; final boolean active; final int ratePpm;
        final long seed, remainingNs, arrived, dropped, arrivedBytes, droppedBytes;
        Snapshot(String state, boolean active, int ratePpm, long seed,
                  long remainingNs, long arrived, long dropped,
                  long arrivedBytes, long droppedBytes) {
            this.state = state; this.active = active; this.ratePpm = ratePpm; this.seed = seed;
            this.remainingNs = remainingNs; this.arrived = arrived; this.dropped = dropped;
            this.arrivedBytes = arrivedBytes; this.droppedBytes = droppedBytes;
        }
    }

    /**
     * Held weakly; once either referent is collected, get() returns null and matches fails for
     * every later call.
     */
    private WeakReference<Object> owner, assembler;
    /**
     * requestId is the last id start accepted; only a strictly larger id can start again, and it
     * remains set after the window closes.
     */
    private long requestId, session, deadlineNs;
    private long seed, arrived, dropped, arrivedBytes, droppedBytes;
    private int epoch, ratePpm;
    private Random random;
    private boolean active;
    private String state = "OFF";

    synchronized boolean start(long request, Object newOwner, Object newAssembler,
                               long newSession, int newEpoch, int rate, int durationMs,
                               long configuredSeed, long nowNs) {
        // Expiring first lets a window whose deadline has passed be replaced without an explicit
        // stop.
        expire(nowNs);
        // The last clause guards the deadline sum: durationMs * 1_000_000 must fit above nowNs
        // within a long.
        if (active || request <= requestId || newOwner == null || newAssembler == null
                || newSession <= 0 || newEpoch < 0 || rate < 0 || rate > 1_000_000
                || durationMs < 100 || durationMs > 60_000 || configuredSeed <= 0
                || nowNs <= 0 || durationMs > (Long.MAX_VALUE - nowNs) / 1_000_000)
            return false;
        WeakReference<Object> newOwnerRef = new WeakReference<>(newOwner);
        WeakReference<Object> newAssemblerRef = new WeakReference<>(newAssembler);
        // A fixed positive seed repeats the same drop decisions for the same sequence of matching
        // datagrams.
        Random newRandom = new Random(configuredSeed);
        requestId = request; owner = newOwnerRef; assembler = newAssemblerRef;
        session = newSession; epoch = newEpoch; ratePpm = rate;
        seed = configuredSeed; deadlineNs = nowNs + durationMs * 1_000_000L;
        random = newRandom;
        droppedBytes = arrivedBytes = dropped = arrived = 0; active = true;
        state = "ACTIVE";
        return true;
    }

    /** Counts an arriving datagram of the matching owner and decides whether to drop it. */
    synchronized boolean drop(Object newOwner, Object newAssembler, long newSession,
                              int newEpoch, int bytes, long nowNs) {
        expire(nowNs);
        // Non-matching or empty datagrams are not counted and use no random draw.
        if (!active || !matches(newOwner, newAssembler, newSession, newEpoch) || bytes <= 0)
            return false;
        arrived++; arrivedBytes += bytes;
        // nextInt yields 0..999999, so ratePpm 0 never drops, 1_000_000 always drops, and 250_000
        // drops about one in four.
        boolean lose = random.nextInt(1_000_000) < ratePpm;
        if (lose) { dropped++; droppedBytes += bytes; }
        return lose;
    }

    synchronized boolean stop(long classifiedRequest, Object newOwner,
                              Object newAssembler, long newSession,
                              int newEpoch, long nowNs) {
        expire(nowNs);
        if (requestId != classifiedRequest || !matches(newOwner, newAssembler, newSession, newEpoch))
            return false;
        // Returns true even if the window had already expired or been revoked, and leaves that
        // state as it was.
        if (active) { active = false; state = "STOPPED"; }
        return true;
    }

    synchronized void revoke() {
        // Does not call expire, so a window that has passed its deadline unobserved is reported as
        // OWNER_REVOKED rather than EXPIRED.
        if (active) { active = false; state = "OWNER_REVOKED"; }
    }

    synchronized void revokeIf(Object oldOwner, Object oldAssembler,
                               long oldSession, int oldEpoch) {
        if (matches(oldOwner, oldAssembler, oldSession, oldEpoch)) revoke();
    }

    private boolean matches(Object newOwner, Object newAssembler,
                            long newSession, int newEpoch) {
        // Referents are compared by identity, not equals.
        return newOwner != null && newAssembler != null && owner != null
                && assembler != null && owner.get() == newOwner
                && assembler.get() == newAssembler && session == newSession
                && epoch == newEpoch;
    }

    private void expire(long nowNs) {
        if (active && nowNs >= deadlineNs) {
            active = false; state = "EXPIRED";
        }
    }

    synchronized Snapshot snapshot(long classifiedRequest, Object newOwner,
                                   Object newAssembler, long newSession,
                                   int newEpoch, long nowNs) {
        expire(nowNs);
        // Null on identity mismatch; remainingNs is clamped to 0 and is always 0 once inactive.
        return requestId != classifiedRequest
                || !matches(newOwner, newAssembler, newSession, newEpoch) ? null
                : new Snapshot(state, active, ratePpm, seed,
                active ? Math.max(0, deadlineNs - nowNs) : 0,
                arrived, dropped, arrivedBytes, droppedBytes);
    }
}
