/*
 * Tracks one stop request, identified by a positive flow, a non-empty owner and a positive
 * requestId, and accumulates the backend's reports about it. observe accepts a report only for
 * that exact identity, with a positive epoch equal to the first one accepted and a known phase.
 * The leave and restart flags can only turn on. The fields are volatile so another thread can poll
 * the accessors.
 */
package com.evvevel.app;

final class FlexGoStopBarrier {
    final long flow;
    final String owner;
    final long requestId;
    private volatile long backendEpoch;
    private volatile String phase = "STOPPING";
    private volatile boolean leave;
    private volatile boolean restart;

    FlexGoStopBarrier(long flow, String owner, long requestId) {
        if (flow <= 0 || requestId <= 0 || owner == null || owner.isEmpty()) {
            throw new IllegalArgumentException("exact stop identity required");
        }
        this.flow = flow;
        this.owner = owner;
        this.requestId = requestId;
    }

    boolean matches(long flow, String owner, long requestId) {
        return this.flow == flow && this.requestId == requestId && this.owner.equals(owner);
    }

    /** Records an observation for this exact stop; returns false if it is rejected. */
    boolean observe(
        long flow,
        String owner,
        long requestId,
        long backendEpoch,
        String phase,
        boolean leave,
        boolean restart
    ) {
        if (!matches(flow, owner, requestId) || backendEpoch <= 0
            || (this.backendEpoch != 0 && this.backendEpoch != backendEpoch)
            || !knownPhase(phase)) {
            return false;
        }
        // restart without leave is rejected, and a CLEANUP_UNKNOWN report may carry neither flag:
        // CLEANUP_UNKNOWN with leave true returns false.
        if (restart && !leave || "CLEANUP_UNKNOWN".equals(phase)
            && (leave || restart)) return false;
        this.backendEpoch = backendEpoch;
        this.phase = phase;
        // OR-ed in, so a later report without the flag never clears one set earlier.
        this.leave |= leave;
        this.restart |= restart;
        return true;
    }

    private static boolean knownPhase(String phase) {
        return "STOPPING".equals(phase)
            || "FINALIZING".equals(phase)
            || "CLOSED".equals(phase)
            || "CLEANUP_UNKNOWN".equals(phase);
    }

    /**
     * Marks cleanup as unknown locally; the epoch and flags are left unchanged.
     */
    void unknown() { phase = "CLEANUP_UNKNOWN"; }
    long epoch() { return backendEpoch; }
    String phase() { return phase; }
    boolean safeToLeave() { return leave; }
    boolean safeToRestart() { return restart; }
}
