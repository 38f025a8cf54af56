/*
 * Holds the inputs and tallies for pacing a key burst. A Request arms a burst with a fixed expiry,
 * zeroCreditNs computes when a key plan's packets would be paced out at a given rate, and a Lease
 * snapshots the burst's parameters. The Lease also counts, through record, the config and video
 * packets and bytes actually sent.
 */
package com.evvevel.app;

/** Pacing credit for a key burst sent at an ordinary P proposal. */
final class OrdinaryKeyBurst {
    static final int CEILING_KBPS = 24_000;

    static final class Request {
        final long revision, armNs, expiresNs, normalToken;
        final Object encoder;
        final OrdinaryPDeadlineDiagnostic.CombinedGrant combined;

        Request(long revision, long armNs, long normalToken, Object encoder) {
            // Requests built without a grant carry combined as null.
            this(revision, armNs, normalToken, encoder, null);
        }

        Request(long revision, long armNs, long normalToken, Object encoder,
                OrdinaryPDeadlineDiagnostic.CombinedGrant combined) {
            this.revision = revision;
            this.armNs = armNs;
            // Every request expires 180_000_000_000 ns, that is 180 s, after armNs.
            this.expiresNs = armNs + 180_000_000_000L;
            this.normalToken = normalToken;
            this.encoder = encoder;
            this.combined = combined;
        }
    }

    /** Time by which the plan's config packets and all but one video packet are paced out, or -1. */
    static long zeroCreditNs(DatagramMedia.KeyPlan plan, int kbps, long startNs) {
        // A missing plan, a non-positive rate, a negative start or an empty packet class yields
        // -1.
        if (plan == null || kbps <= 0 || startNs < 0
                || plan.configPackets <= 0 || plan.videoPackets <= 0) return -1;
        try {
            final long config = Math.multiplyExact(
                    plan.configPackets, ceilSpacing(plan.configPacketBytes, kbps));
            final long video = Math.multiplyExact(
                    plan.videoPackets - 1L, ceilSpacing(plan.videoPacketBytes, kbps));
            return Math.addExact(startNs, Math.addExact(config, video));
        } catch (ArithmeticException arithmeticFailure) {
            return -1;
        }
    }

    private static long ceilSpacing(int packetBytes, int kbps) {
        // Bytes x 8 bits x 1e9 ns per second, divided by kbps x 1000 bits per second, reduces to
        // bytes x 8_000_000 / kbps nanoseconds per packet.
        final long bits = (long) packetBytes * 8_000_000L;
        // Rounds up so pacing never comes out shorter than the exact spacing: 1 byte at 24000 kbps
        // is 333.33 ns and becomes 334.
        return (bits + kbps - 1) / kbps;
    }

    static final class Lease {
        final Request request;
        final OrdinaryPDeadlineDiagnostic.Producer producer;
        final Object video;
        final Object config, settings, peer, prior;
        final String route;
        final long serial, session, cohort, pressure, deadlineNs;
        final int epoch, generation, capGeneration, pacing, minimum, cadence, state;
        final DatagramMedia.KeyPlan plan;
        /**
         * Mutable tallies, unlike the final snapshot fields, which start at zero and are
         * accumulated by record.
         */
        long configPackets, configBytes, videoPackets, videoBytes;
        boolean revoked, traceRevoked;
        int reason;

        Lease(Request request, OrdinaryPDeadlineDiagnostic.Producer producer, Object video,
                Object config, Object settings, Object peer, Object prior,
                String route, long serial, long session, long cohort, long pressure,
                long deadlineNs, int epoch, int generation, int capGeneration,
                int pacing, int minimum, int cadence, int state, DatagramMedia.KeyPlan plan) {
            this.request = request;
            this.producer = producer;
            this.video = video;
            this.config = config;
            this.settings = settings;
            this.peer = peer;
            this.prior = prior;
            this.route = route;
            this.serial = serial;
            this.session = session;
            this.cohort = cohort;
            this.pressure = pressure;
            this.deadlineNs = deadlineNs;
            this.epoch = epoch;
            this.generation = generation;
            this.capGeneration = capGeneration;
            this.pacing = pacing;
            this.minimum = minimum;
            this.cadence = cadence;
            this.state = state;
            this.plan = plan;
        }

        /**
         * Each call adds one packet and its length to either the config or the video tallies, so
         * record(true, 300) twice gives configPackets 2 and configBytes 600.
         */
        void record(boolean config, int length) {
            if (config) {
                configPackets++;
                configBytes += length;
            } else {
                videoPackets++;
                videoBytes += length;
            }
        }
    }
}
