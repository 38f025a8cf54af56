/*
 * Keeps at most one pending start reservation under a lock and turns each poll into a decision.
 */
package com.evvevel.app;

/** Thread-safe holder of a single start reservation and its decisions. */
final class LocalVideoStartGate {
    enum Decision { WAIT, START, EXPIRED, INVALIDATED, UNKNOWN }
    static final class Reservation { final long id; final long epoch; final long targetNs; final long deadlineNs; private Reservation(long id,long epoch,long target,long deadline){this.id=id;this.epoch=epoch;this.targetNs=target;this.deadlineNs=deadline;} }

    private long nextId;
    private Reservation active;

    synchronized Reservation reserve(long nowNs, long targetNs, long windowNs, long epoch) {
        // Rejects a non-positive clock or epoch, a target not in the future, a negative window,
        // and exhausted ids.
        if (nowNs<=0 || targetNs<=nowNs || windowNs<0 || epoch<=0 || nextId==Long.MAX_VALUE) return null;
        // An overflowing deadline rejects the reservation, e.g. target Long.MAX_VALUE-1 with
        // window 5.
        long deadline; try { deadline = Math.addExact(targetNs, windowNs); } catch (ArithmeticException e) { return null; }
        // A new reservation replaces the old one, whose later polls return INVALIDATED.
        active = new Reservation(++nextId, epoch, targetNs, deadline);
        return active;
    }

    synchronized boolean cancel() { if (active == null) return false; active=null; return true; }
    synchronized boolean cancel(Reservation reservation) { if (active != reservation || reservation == null) return false; active=null; return true; }
    synchronized boolean isActive(Reservation reservation) { return reservation != null && active == reservation; }
    synchronized Decision poll(Reservation r, long nowNs, long epoch, boolean authorityStable) {
        if (r == null || active != r) return Decision.INVALIDATED;
        if (nowNs<=0) { active=null; return Decision.UNKNOWN; }
        if (!authorityStable || epoch!=r.epoch) { active=null; return Decision.INVALIDATED; }
        if (nowNs < r.targetNs) return Decision.WAIT;
        // Every decision except WAIT consumes the reservation. With target 100 and window 10: now
        // 105 or 110 gives START, and 111 gives EXPIRED.
        active=null;
        return nowNs > r.deadlineNs ? Decision.EXPIRED : Decision.START;
    }
}
