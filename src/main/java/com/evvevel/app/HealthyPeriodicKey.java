/*
 * Decides whether a captured snapshot of producer, timing and peer feedback state is fit for use,
 * and returns a status code. Snapshot freezes the inputs at capture time. failure and
 * referenceFailure compare it with the live producer, serial and clocks, testing ownership, then
 * context, then clocks, then peers, and return the code of the first group that fails, or READY.
 * referenceFailure replaces the per-peer checks with a count the caller supplies and also requires
 * the snapshot's referenceUse flag. due is a separate boolean gate.
 */
package com.evvevel.app;

final class HealthyPeriodicKey {
    /**
     * Result codes; neither method here returns FORCED.
     */
    static final int READY = 0, MISSING = 1, OWNER = 2, CONTEXT = 3, CLOCK = 4, PEER = 5, FORCED = 6;

    private HealthyPeriodicKey() {}

    /**
     * One peer's media sample paired with the wall-clock time its feedback arrived.
     */
    static final class Peer {
        final MediaAgeControl.Sample sample;
        final long feedbackAtMs;

        Peer(MediaAgeControl.Sample sample, long feedbackAtMs) {
            this.sample = sample;
            this.feedbackAtMs = feedbackAtMs;
        }
    }

    static final class Snapshot {
        final Object server, config, settings, prior, unicast;
        final OrdinaryPDeadlineDiagnostic.Producer producer;
        final long serial, normalToken, session;
        final int epoch, generation;
        final long cohort, pressure;
        final int capGeneration, pacing, minimum, cadence, state;
        final String route;
        final long priorPtsUs, forcedAfterUs, observedNs, observedMs;
        private final Peer[] peers;
        final boolean referenceUse;

        Snapshot(Object server, Object config, Object settings, Object prior, Object unicast,
                 OrdinaryPDeadlineDiagnostic.Producer producer, long serial, long normalToken,
                 long session, int epoch, int generation, long cohort, long pressure,
                 int capGeneration, int pacing, int minimum, int cadence, int state, String route,
                 long priorPtsUs, long forcedAfterUs, long observedNs, long observedMs,
                 Peer[] peers) {
            // Delegates with referenceUse false, so snapshots built this way get CONTEXT from
            // referenceFailure once the ownership checks pass.
            this(server, config, settings, prior, unicast, producer, serial, normalToken, session,
                    epoch, generation, cohort, pressure, capGeneration, pacing, minimum, cadence,
                    state, route, priorPtsUs, forcedAfterUs, observedNs, observedMs, peers, false);
        }

        Snapshot(Object server, Object config, Object settings, Object prior, Object unicast,
                 OrdinaryPDeadlineDiagnostic.Producer producer, long serial, long normalToken,
                 long session, int epoch, int generation, long cohort, long pressure,
                 int capGeneration, int pacing, int minimum, int cadence, int state, String route,
                 long priorPtsUs, long forcedAfterUs, long observedNs, long observedMs,
                 Peer[] peers, boolean referenceUse) {
            this.server = server; this.config = config; this.settings = settings;
            this.prior = prior; this.unicast = unicast; this.producer = producer;
            this.serial = serial; this.normalToken = normalToken; this.session = session;
            this.epoch = epoch; this.generation = generation; this.cohort = cohort;
            this.pressure = pressure; this.capGeneration = capGeneration;
            this.pacing = pacing; this.minimum = minimum; this.cadence = cadence;
            this.state = state; this.route = route; this.priorPtsUs = priorPtsUs;
            this.forcedAfterUs = forcedAfterUs; this.observedNs = observedNs;
            // Cloning the array keeps the caller from adding or replacing peers later; the Peer
            // objects themselves are shared.
            this.observedMs = observedMs; this.peers = peers.clone();
            this.referenceUse = referenceUse;
        }

        /**
         * Exposes only the count, keeping the array private.
         */
        int peers() { return peers.length; }
    }

    static boolean due(boolean generic, boolean confirmed, int requested) {
        // True only when generic is set and either confirmed is set or requested is nonzero.
        return generic && (confirmed || requested != 0);
    }

    static int failure(Snapshot current, OrdinaryPDeadlineDiagnostic.Producer active,
                       long serial, boolean precise, boolean owner,
                       long receiveNs, long wallMs) {
        if (current == null) return MISSING;
        // Producer identity is compared by reference, so a different producer object with equal
        // fields still fails as OWNER.
        if (!precise || active == null || current.producer != active || active.retired
                || current.normalToken <= 0 || current.config == null
                || current.prior == null) {
            return OWNER;
        }
        // The prior presentation time must lie strictly after forcedAfterUs, and at least one peer
        // is required.
        if (current.serial != serial || !owner || current.peers.length == 0
                || current.priorPtsUs <= current.forcedAfterUs) return CONTEXT;
        // Receive and wall times must not precede what the snapshot observed or the producer's
        // instanceNs; e.g. receiveNs one below observedNs returns CLOCK.
        if (current.observedNs <= 0 || current.observedMs < 0 || receiveNs < current.observedNs
                || receiveNs < active.instanceNs || wallMs < current.observedMs) return CLOCK;
        for (Peer peer : current.peers) {
            // Every peer must pass. Feedback may be at most 3500 ms older than wallMs, so with
            // wallMs 10000 feedback at 6500 passes and at 6400 returns PEER. The sample also may
            // not predate priorPtsUs and must satisfy MediaAgeControl.validObservation at
            // receiveNs.
            if (peer == null || peer.sample == null || peer.feedbackAtMs <= 0
                    || wallMs < peer.feedbackAtMs || wallMs - peer.feedbackAtMs > 3_500
                    || peer.sample.ptsUs < current.priorPtsUs
                    || !MediaAgeControl.validObservation(peer.sample, receiveNs)) return PEER;
        }
        return READY;
    }

    static int referenceFailure(Snapshot current, OrdinaryPDeadlineDiagnostic.Producer active,
                                long serial, boolean precise, boolean owner, long receiveNs,
                                long wallMs, int observed) {
        if (current == null) return MISSING;
        if (!precise || active == null || current.producer != active || active.retired
                || current.normalToken <= 0 || current.config == null || current.prior == null) {
            return OWNER;
        }
        // Unlike failure, this also requires referenceUse on the snapshot.
        if (!current.referenceUse || current.serial != serial || !owner
                || current.peers.length == 0 || current.priorPtsUs <= current.forcedAfterUs) {
            return CONTEXT;
        }
        if (current.observedNs <= 0 || current.observedMs < 0 || receiveNs < current.observedNs
                || receiveNs < active.instanceNs || wallMs < current.observedMs) return CLOCK;
        // observed is the only peer test here: zero means READY, any other value PEER.
        return observed == 0 ? READY : PEER;
    }
}
