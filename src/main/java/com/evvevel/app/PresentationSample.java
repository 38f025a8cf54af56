/*
 * Records when one frame was presented and, for a replayed frame with a usable clock snapshot, its
 * latency from source to presentation. capture() checks its inputs and returns null when the
 * timestamps are inconsistent. current() decides whether a sample still describes the frame being
 * played, and toJson() exports the fields along with the sample's age.
 */
package com.evvevel.app;

import org.json.JSONException;
import org.json.JSONObject;

/** Timing of one presented frame, with an end-to-end latency when a valid
 * clock estimate is available. */
final class PresentationSample {
    /** Oldest sample that still counts as current. */
    static final long MAX_SAMPLE_AGE_NS = 2_500_000_000L;
    /**
     * A clock snapshot must be younger than 30 s, and the same value also caps the accepted
     * latency.
     */
    private static final long MAX_CLOCK_AGE_NS = 30_000_000_000L;
    /**
     * Lets frameEndNs trail presentNs, and lets local exceed total, by up to 1 ms.
     */
    private static final long TIMESTAMP_TOLERANCE_NS = 1_000_000L;
    final long sourceSession;
    final int epoch;
    final long sourcePtsUs;
    final int sequence;
    final int configGeneration;
    final int referenceGeneration;
    final long presentNs;
    final long observedNs;
    /**
     * Source-to-presentation latency in ns, or -1 when clockValid is false.
     */
    final long totalNs;
    /**
     * Time from frameStartNs to presentNs, which needs no clock.
     */
    final long localNs;
    final boolean clockValid;
    final long clockSampledNs;
    final long clockAgeNs;
    final long clockUncertaintyNs;
    final long clockRttNs;

    private PresentationSample(long session, int epoch, long pts, int sequence,
            int configGeneration, int referenceGeneration, long present,
            long observed, long total, long local, boolean clockValid,
            ClockSync.Snapshot clock) {
        sourceSession = session;
        this.epoch = epoch;
        sourcePtsUs = pts;
        this.sequence = sequence;
        this.configGeneration = configGeneration;
        this.referenceGeneration = referenceGeneration;
        presentNs = present;
        observedNs = observed;
        totalNs = total;
        localNs = local;
        this.clockValid = clockValid;
        // Without a snapshot, all four clock fields are -1.
        clockSampledNs = clock == null ? -1L : clock.sampledAtNs;
        clockAgeNs = clock == null ? -1L : clock.ageNs;
        clockUncertaintyNs = clock == null ? -1L : clock.uncertaintyNs;
        clockRttNs = clock == null ? -1L : clock.rttNs;
    }

    static PresentationSample capture(long session, int epoch, long pts, int sequence,
                                      int configGeneration, int referenceGeneration,
                                      long frameStartNs, long frameEndNs, long presentNs,
                                      long observedNs, boolean replayed,
                                      ClockSync.Snapshot clock) {
        // Rejects an epoch outside 0..0x7fff, a non-positive pts or generation, and timestamps out
        // of order, where each time must be at least the one before it. frameEndNs may pass
        // presentNs by at most 1 ms.
        if (session < 0L || epoch < 0 || epoch > 0x7fff || pts <= 0L ||
                configGeneration <= 0 || referenceGeneration <= 0 ||
                frameStartNs < 0L || frameEndNs < frameStartNs ||
                presentNs < frameStartNs || observedNs < presentNs ||
                (frameEndNs > presentNs &&
                        frameEndNs - presentNs > TIMESTAMP_TOLERANCE_NS)) {
            return null;
        }
        long local = presentNs - frameStartNs;
        // Only replayed frames qualify, and the snapshot must be taken at or before presentation,
        // be under 30 s old, and have ageNs exactly equal to presentNs - sampledAtNs.
        boolean valid = replayed && clock != null && clock.valid &&
                clock.sampledAtNs >= 0L && clock.sampledAtNs <= presentNs &&
                clock.ageNs >= 0L && clock.ageNs < MAX_CLOCK_AGE_NS &&
                clock.ageNs == presentNs - clock.sampledAtNs &&
                clock.uncertaintyNs >= 0L && clock.rttNs >= 0L;
        long total = -1L;
        if (valid) {
            try {
                // Converts pts to ns and maps presentNs onto the source clock; the difference is
                // the latency. For example, pts 1000000 µs gives 1e9 ns, and present 5e8 plus
                // offset 5.2e8 gives 1.02e9, so the latency is 20 ms. An overflow throws and marks
                // the sample invalid.
                long sourceNs = Math.multiplyExact(pts, 1_000L);
                long wallNs = Math.addExact(presentNs, clock.offsetNs);
                long offsetFromPresenter = Math.subtractExact(wallNs, sourceNs);
                // A negative offset is accepted only up to half the round trip.
                valid = offsetFromPresenter >= -(clock.rttNs / 2L) &&
                        offsetFromPresenter <= MAX_CLOCK_AGE_NS;
                // With an rtt of 4 ms, an offset down to -2 ms passes, and total is clamped to 0.
                if (valid) {
                    total = Math.max(0L, offsetFromPresenter);
                    // local_ns may exceed total_ns only by the clock's
                    // uncertainty plus the timestamp tolerance.
                    valid = local <= total ||
                            local - total <= clock.uncertaintyNs ||
                            local - total - clock.uncertaintyNs <=
                                    TIMESTAMP_TOLERANCE_NS;
                    // For example, local 3 ms, total 1 ms and uncertainty 1.5 ms leave 0.5 ms of
                    // excess, which is within the 1 ms tolerance, so the sample stays valid.
                    if (!valid) total = -1L;
                }
            } catch (ArithmeticException rejected) {
                valid = false;
                total = -1L;
            }
        }
        return new PresentationSample(session, epoch, pts, sequence, configGeneration,
                referenceGeneration, presentNs, observedNs, total, local, valid, clock);
    }

    /**
     * Session, epoch and both generations must all match. A currentPtsUs of zero or less turns off
     * the pts check, and the sample must not lie in the future or be older than 2.5 s.
     */
    boolean current(long session, int currentEpoch, int currentConfig,
                    int currentReference, long currentPtsUs,
                    boolean playing, long nowNs) {
        return playing && sourceSession == session && epoch == currentEpoch &&
                configGeneration == currentConfig &&
                referenceGeneration == currentReference &&
                (currentPtsUs <= 0L || sourcePtsUs >= currentPtsUs) &&
                nowNs >= observedNs &&
                nowNs >= presentNs &&
                nowNs - presentNs <= MAX_SAMPLE_AGE_NS;
    }

    /**
     * sample_age_ns is -1 when nowNs is before presentNs, and current_resume is always true.
     */
    JSONObject toJson(long nowNs) throws JSONException {
        return new JSONObject().put("source_session", sourceSession)
                .put("epoch", epoch).put("source_pts_us", sourcePtsUs)
                .put("sequence", sequence)
                .put("config_generation", configGeneration)
                .put("reference_generation", referenceGeneration)
                .put("present_ns", presentNs).put("observed_ns", observedNs)
                .put("total_ns", totalNs)
                .put("local_ns", localNs).put("clock_valid", clockValid)
                .put("clock_sampled_ns", clockSampledNs)
                .put("clock_age_ns", clockAgeNs)
                .put("clock_uncertainty_ns", clockUncertaintyNs)
                .put("clock_rtt_ns", clockRttNs)
                .put("sample_age_ns", nowNs >= presentNs ? nowNs - presentNs : -1L)
                .put("current_resume", true);
    }
}
