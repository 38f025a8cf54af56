/*
 * Coordinates one capture experiment through a fixed sequence of synchronized calls. stage records
 * a pending selection, beginCaptureRequest adds a request id, and resolveCaptureRequest marks the
 * grant ready. consumeGrant then turns the pending data into the single active Selection.
 * recordArm authorizes its CaptureWorkGate so the gate can be released, while cancel revokes it
 * and end closes it and frees the slot. A failed step in the pending phase usually clears the
 * pending data, so the sequence restarts at stage. Selection and request ids share one counter.
 */
package com.evvevel.app;

import java.util.Locale;

/**
 * DEBUG-only coordinator for one capture experiment.  It keeps
 * startup, arming and end stale-safe.
 */
final class DebugCaptureExperimentPolicy {
    /** Selection is unique per DEBUG live source session. */
    static final class Selection {
        final long selectionId;
        final long requestId;
        final long sessionToken;
        final String route;
        final int expectedPeers;
        /** DEBUG-only source authority consumed by the current source actors. */
        final CaptureWorkGate captureWork;

        /**
         * The new gate starts WAITING and is keyed by both the session token and the selection id.
         */
        private Selection(Pending pending, long requestId, long sessionToken) {
            selectionId = pending.selectionId;
            this.requestId = requestId;
            this.sessionToken = sessionToken;
            route = pending.route;
            expectedPeers = pending.expectedPeers;
            captureWork = new CaptureWorkGate(sessionToken, selectionId);
        }
    }

    /** Capture work starts only after local arming. */
    private enum GateState { WAITING, AUTHORIZED, RELEASED, CANCELLED, ENDED }

    /** DEBUG-only starting gate for selected capture work. */
    static final class CaptureWorkGate {
        final long sessionToken, selectionId;
        /**
         * Moves WAITING to AUTHORIZED (authorize) to RELEASED (release); revoke sends any
         * non-ENDED state to CANCELLED, and end forces ENDED. Volatile so the unsynchronized
         * getters see the latest write.
         */
        private volatile GateState state = GateState.WAITING;
        /**
         * Stays true after revoke or end, so adaptationAllowed keeps permitting a source that was
         * released once.
         */
        private volatile boolean everReleased;
        private volatile long releasedAtMs;

        private CaptureWorkGate(long sessionToken, long selectionId) {
            this.sessionToken = sessionToken;
            this.selectionId = selectionId;
        }
        /**
         * Only a WAITING gate moves, so a cancelled or ended gate cannot be authorized again.
         */
        private synchronized void authorize() {
            if (state == GateState.WAITING) state = GateState.AUTHORIZED;
        }
        boolean waiting() { return state == GateState.WAITING || state == GateState.AUTHORIZED; }
        boolean authorized() { return state == GateState.AUTHORIZED; }

        /** Exact two-field release commit with a positive release time; requires prior authorization. */
        synchronized boolean release(long expectedTokenArg, long expectedSelectionIdArg, long releasedAtMs) {
            // Both ids must match and the gate must be AUTHORIZED, so a gate is released at most
            // once; revoke from RELEASED leads to CANCELLED, which authorize ignores.
            if (expectedTokenArg != sessionToken || expectedSelectionIdArg != selectionId
                    || state != GateState.AUTHORIZED || releasedAtMs <= 0) return false;
            this.releasedAtMs = releasedAtMs;
            state = GateState.RELEASED;
            everReleased = true;
            return true;
        }
        boolean released() { return state == GateState.RELEASED; }
        /**
         * ENDED is terminal; a later revoke leaves it ENDED.
         */
        synchronized void revoke() {
            if (state != GateState.ENDED) state = GateState.CANCELLED;
        }
        boolean revoked() { return state == GateState.CANCELLED || state == GateState.ENDED; }
        private synchronized void end() { state = GateState.ENDED; }
        /** Whether this selected source was ever released. */
        boolean adaptationStarted() { return everReleased; }
        long releasedAtMs() { return releasedAtMs; }
        String state() { return state.name().toLowerCase(Locale.US); }
    }

    private static final class Pending {
        final long selectionId;
        final String route;
        final int expectedPeers;
        Pending(long selectionId, String route, int expectedPeers) {
            this.selectionId = selectionId; this.route = route; this.expectedPeers = expectedPeers;
        }
    }

    private long nextId;
    private Pending pending; private long requestId; private boolean grantReady;
    private Selection active; private boolean cancelled, armed;

    /**
     * Decides whether a capture source may select work immediately.  Unselected
     * or ungated sources need only a connection; a selected source may select
     * only while its gate is released.
     */
    static boolean sourceWorkAllowed(boolean selected, CaptureWorkGate gate, int connected) {
        // A positive connection count is required in every case.
        return connected > 0 && (!selected || gate == null || gate.released());
    }

    /**
     * A selected source may adapt only after its gate was ever released.
     * Unselected or ungated sources are always allowed.
     */
    static boolean adaptationAllowed(boolean selected, CaptureWorkGate gate) {
        return !selected || gate == null || gate.adaptationStarted();
    }

    /** Controlled report aggregation skips the time before release. */
    static long mediaHealthStart(boolean selected, CaptureWorkGate gate, long defaultStartMs) {
        // E.g. default 1000 with release at 1500 gives 1500, and release at 800 gives 1000; an
        // unreleased gate keeps the default.
        if (!selected || gate == null || gate.releasedAtMs() <= 0) return defaultStartMs;
        return Math.max(defaultStartMs, gate.releasedAtMs());
    }

    /**
     * Returns a new selection id or 0. Any earlier pending stage is discarded first, even when
     * refused. The active parameter is the caller's flag, while this.active is the current
     * selection.
     */
    synchronized long stage(boolean debug, boolean active, String route, int expectedPeers) {
        clearPending();
        if (!debug || active || this.active != null) return 0;
        // Multicast accepts only 1, 3 or 4 peers before the cohort policy sees it.
        if ("multicast".equals(route) && expectedPeers != 1 && expectedPeers != 3 && expectedPeers != 4) return 0;
        // Validates route and peer count with the replay cohort policy.
        try { new DebugReplayCohortPolicy(route, expectedPeers); }
        catch (IllegalArgumentException e) { return 0; }
        pending = new Pending(allocateId(), route, expectedPeers);
        return pending.selectionId;
    }

    /**
     * Only one request per stage: a repeat call, a zero id or a wrong selection id clears the
     * pending stage and returns 0.
     */
    synchronized long beginCaptureRequest(boolean debug, long selectionId) {
        if (!debug || this.active != null || pending == null || selectionId == 0
                || pending.selectionId != selectionId || requestId != 0) { clearPending(); return 0; }
        requestId = allocateId();
        return requestId;
    }

    synchronized boolean resolveCaptureRequest(boolean armed, long requestId, boolean granted) {
        // A stale request id is ignored without touching pending, so only the current request can
        // deny its own stage.
        if (pending == null || requestId == 0 || requestId != this.requestId) return false;
        if (!armed || !granted) { clearPending(); return false; }
        // A repeated grant returns false but leaves the grant ready.
        if (grantReady) return false;
        grantReady = true;
        return true;
    }

    /** Call after starting a DEBUG+live source with its newly allocated token. */
    synchronized Selection consumeGrant(boolean sourceStarted, long requestId, long sessionToken) {
        // As in resolveCaptureRequest, stale ids are ignored, while any other failure clears the
        // pending stage.
        if (pending == null || requestId == 0 || requestId != this.requestId) return null;
        if (!sourceStarted || !grantReady || sessionToken == 0 || active != null) {
            clearPending();
            return null;
        }
        // Constructed before clearPending, which zeroes this.requestId.
        active = new Selection(pending, this.requestId, sessionToken);
        cancelled = false; armed = false;
        clearPending();
        return active;
    }

    /**
     * matches guarantees active is non-null before captureWork is read; a cancelled or ended gate
     * blocks arming.
     */
    synchronized boolean canArm(boolean selected, long sessionToken, long selectionId) {
        return selected && matches(sessionToken, selectionId) && !cancelled
                && !active.captureWork.revoked();
    }

    /** Transitions only the exact selected source after the activity armed its replay. */
    synchronized boolean recordArm(boolean selected, long sessionToken, long selectionId,
                                   boolean activityArmed) {
        if (!canArm(selected, sessionToken, selectionId) || !activityArmed) return false;
        // The armed flag and gate authorization move together; release on the gate needs this step
        // first.
        armed = true;
        active.captureWork.authorize();
        return true;
    }

    synchronized boolean armed(long sessionToken, long selectionId) {
        return matches(sessionToken, selectionId) && armed && !cancelled
                && !active.captureWork.revoked();
    }

    synchronized boolean cancel(boolean selected, long sessionToken, long selectionId) {
        // Cancel succeeds once per selection, because cancelled is cleared only by end.
        if (!selected || !matches(sessionToken, selectionId) || cancelled) return false;
        cancelled = true; armed = false;
        active.captureWork.revoke();
        return true;
    }

    synchronized boolean matches(long sessionToken, long selectionId) {
        // Zero is never a valid token or selection id.
        return active != null && sessionToken != 0 && selectionId != 0
                && active.sessionToken == sessionToken
                && active.selectionId == selectionId;
    }
    synchronized boolean end(long sessionToken) {
        // Only the token is checked; the gate is forced to ENDED so holders see revoked(), and the
        // slot frees for a new stage.
        if (active == null || sessionToken == 0 || active.sessionToken != sessionToken) return false;
        active.captureWork.end();
        active = null; cancelled = false; armed = false;
        return true;
    }

    synchronized boolean reset(boolean debug, boolean active) {
        // Clears pending only while nothing is active; otherwise it returns false and keeps it.
        if (!debug || active || this.active != null) return false;
        clearPending();
        return true;
    }

    private void clearPending() { pending = null; requestId = 0; grantReady = false; }
    private long allocateId() {
        // Throws on exhaustion instead of wrapping, so ids never repeat within one instance.
        if (nextId == Long.MAX_VALUE) throw new IllegalStateException("DEBUG capture experiment IDs exhausted");
        return ++nextId;
    }
}
