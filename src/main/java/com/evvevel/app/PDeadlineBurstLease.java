/*
 * Records the exact key a deadline burst was chosen under, so a later check can tell whether that
 * burst still applies. The capture, route and settings objects are compared by reference, and
 * every numeric field is compared by value. A lease stops matching once it is revoked with a
 * non-zero code, and it never matches when the stall flag is false. The nested Request stages
 * pacer ceiling changes. A stage is refused by returning null, and an accepted stage builds a new
 * Request whose revision is one past the previous one.
 */
package com.evvevel.app;

/** Captures the key a deadline burst was selected under.
 *
 * A lease matches only the same key while active and can be revoked once.
 */
final class PDeadlineBurstLease {
    final Object capture;
    final Object route;
    final Object settings;
    final long requestRevision;
    final long session;
    final long cohort;
    final long pressureSerial;
    final int epoch;
    final int generation;
    final int capGeneration;
    final int configuredKbps;
    final int minimumCadence;
    final int sourceCadence;
    final int sourceState;
    final int selectedKbps;
    /**
     * Zero means active; the first non-zero code passed to revoke is kept.
     */
    private int revocationCode;

    PDeadlineBurstLease(Object capture, Object route, Object settings, long requestRevision, long session,
            long cohort, long pressureSerial, int epoch, int generation, int capGeneration,
            int configuredKbps, int minimumCadence, int sourceCadence, int sourceState,
            int selectedKbps) {
        this.capture = capture;
        this.route = route;
        this.settings = settings;
        this.requestRevision = requestRevision;
        this.session = session;
        this.cohort = cohort;
        this.pressureSerial = pressureSerial;
        this.epoch = epoch;
        this.generation = generation;
        this.capGeneration = capGeneration;
        this.configuredKbps = configuredKbps;
        this.minimumCadence = minimumCadence;
        this.sourceCadence = sourceCadence;
        this.sourceState = sourceState;
        this.selectedKbps = selectedKbps;
    }

    /**
     * Every field must match; a change to any single one, such as the pressure serial, ends the
     * match.
     */
    boolean matches(boolean stall, Object capture, Object route, Object settings, long requestRevision,
            long session, long cohort, long pressureSerial, int epoch, int generation,
            int capGeneration, int configuredKbps, int minimumCadence, int sourceCadence,
            int sourceState) {
        return revocationCode == 0 && stall && this.capture == capture && this.route == route
                && this.settings == settings && this.requestRevision == requestRevision
                && this.session == session
                && this.cohort == cohort
                && this.pressureSerial == pressureSerial
                && this.epoch == epoch && this.generation == generation
                && this.capGeneration == capGeneration
                && this.configuredKbps == configuredKbps && this.minimumCadence == minimumCadence
                && this.sourceCadence == sourceCadence && this.sourceState == sourceState;
    }

    /**
     * Only the first revocation succeeds; later calls return false and keep the original code. A
     * code of 0 returns true but leaves the lease active.
     */
    boolean revoke(int code) {
        if (revocationCode != 0) return false;
        revocationCode = code;
        return true;
    }

    boolean active() { return revocationCode == 0; }
    int revocationCode() { return revocationCode; }

    /**
     * All gates must hold: enabled, screen on, route open, no outstanding media or measurement
     * permits, and a pacer that is not warm.
     */
    static boolean mayStagePositive(boolean enabled, boolean screenOn, boolean routeOpen,
            int mediaPermits, int measurementPermits, boolean pacerWarm) {
        return enabled && screenOn && routeOpen && mediaPermits == 0
                && measurementPermits == 0 && !pacerWarm;
    }

    /** A staged pacer ceiling request; each accepted stage advances the revision. */
    static final class Request {
        final int ceilingKbps;
        final boolean softTarget;
        final long revision;

        /**
         * Initial state with zero ceiling, no soft target and revision 0, used as the first
         * previous value.
         */
        Request() { this(0, false, 0L); }

        Request(int ceilingKbps, boolean softTarget, long revision) {
            this.ceilingKbps = ceilingKbps;
            this.softTarget = softTarget;
            this.revision = revision;
        }

        /**
         * Returns null to reject. The permit and screen gates apply only to positive ceilings, so
         * a ceiling of 0 can be staged without them unless a soft target is active. previous must
         * be non-null.
         */
        static Request stage(Request previous, boolean validKey, boolean phaseAllows,
                boolean screenOn, boolean routeOpen, int mediaPermits, int measurementPermits,
                boolean pacerWarm, int ceilingKbps, boolean softTargetActive) {
            if (!validKey || !phaseAllows
                    || !StreamServer.DebugRequestedPacer.valid(ceilingKbps)
                    || (softTargetActive && ceilingKbps <= 0)
                    || (ceilingKbps > 0 && !mayStagePositive(validKey,
                            screenOn, routeOpen, mediaPermits, measurementPermits,
                            pacerWarm))) return null;
            return new Request(ceilingKbps, softTargetActive, previous.revision + 1L);
        }
    }
}
