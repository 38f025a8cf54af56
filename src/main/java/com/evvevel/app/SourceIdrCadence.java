/*
 * Measures the cadence of key outputs and decides when a sync hint is worth sending. observe takes
 * each output. Outputs not flagged as actual keys are only counted. Key outputs advance the newest
 * independent timestamp and add a gap to a 32-slot ring. needsSyncHint reads that timestamp and
 * the last hint time to rate-limit and skip hints, and observe reads the hint time back to count
 * periods that ended without one. snapshot summarises counters and ring statistics as JSON. All
 * three methods lock the same instance.
 */
package com.evvevel.app;

import org.json.JSONObject;

/** Actual output cadence, independent of whatever viewers receive on retry. */
final class SourceIdrCadence {
    private static final long SECOND_NS = 1_000_000_000L;
    private final long[] gaps = new long[32];
    private int next;
    private int size;
    private long last;
    private long lastPtsNs;
    private long newestIndependentPtsNs;
    private long independentInputOrdinal;
    private long keys;
    private long mismatches;
    private long naturalPeriods;
    private long lastHintInputNs;

    synchronized void observe(long ordinal, long bufferPtsUs, long inputOrdinal, boolean actualKey) {
        if (!actualKey) { mismatches++; return; }
        // Non-positive ordinals and any ordinal not above the last accepted one are dropped, so
        // repeats and reordered outputs add no gap and no key count.
        if (ordinal <= 0 || (last > 0 && ordinal <= last)) return;
        long ptsNs = bufferPtsUs * 1_000L;
        if (ptsNs > newestIndependentPtsNs) {
            // Counts a key period as satisfied without help when the last hint came at or before
            // the previous key, compared at microsecond resolution.
            if (newestIndependentPtsNs > 0 && lastHintInputNs / 1_000L <= newestIndependentPtsNs / 1_000L) {
                naturalPeriods++;
            }
            newestIndependentPtsNs = ptsNs;
            independentInputOrdinal = inputOrdinal;
        }
        // Ring of the last 32 presentation-time gaps in nanoseconds. The first key has no
        // predecessor, so it adds no gap.
        if (last > 0) { gaps[next] = ptsNs - lastPtsNs; next = (next + 1) % gaps.length; size = Math.min(gaps.length, size + 1); }
        last = ordinal; lastPtsNs = ptsNs; keys++;
    }

    synchronized boolean needsSyncHint(long inputNs, int fps, boolean elementaryStream,
            long inputOrdinal, long outputOrdinal) {
        // Hints are issued at most once per second of input time; zero means no hint has been
        // issued yet.
        if (lastHintInputNs != 0 && inputNs - lastHintInputNs < SECOND_NS) return false;
        // Skip the hint while a recent independent output covers the period,
        // or while the next expected one is about to arrive.
        long ageNs = inputNs - newestIndependentPtsNs;
        if (elementaryStream && newestIndependentPtsNs > 0 && inputNs >= newestIndependentPtsNs) {
            if (ageNs < SECOND_NS) return false;
            long expectedOutputs = independentInputOrdinal + fps;
            if (independentInputOrdinal > 0 && inputOrdinal >= expectedOutputs - 1
                    && outputOrdinal < expectedOutputs && ageNs < SECOND_NS / fps * 2 + SECOND_NS) {
                return false;
            }
        }
        // The hint time is stored only when a hint is granted, so refusals do not restart the
        // one-second limit.
        lastHintInputNs = inputNs;
        return true;
    }

    synchronized JSONObject snapshot() {
        JSONObject out = new JSONObject();
        try {
            // Until the ring fills, slots 0 to size-1 are exactly the filled ones. After that all
            // 32 are used, so write order does not matter for min, max or mean.
            long min = Long.MAX_VALUE, max = 0, sum = 0;
            for (int i = 0; i < size; i++) {
                min = Math.min(min, gaps[i]);
                max = Math.max(max, gaps[i]);
                sum += gaps[i];
            }
            out.put("independent_outputs", keys).put("flag_without_idr", mismatches)
                    .put("interval_samples", size)
                    .put("periods_satisfied_by_output", naturalPeriods)
                    .put("min_output_interval_ms",
                            size == 0 ? JSONObject.NULL : min / 1_000_000.0)
                    .put("max_output_interval_ms",
                            size == 0 ? JSONObject.NULL : max / 1_000_000.0)
                    .put("mean_output_interval_ms",
                            size == 0 ? JSONObject.NULL : sum / (size * 1_000_000.0))
                    .put("scope", "source_actual_nal5_output_clock_not_receiver_recovery");
        } catch (Exception ignored) {}
        // If a put throws, the partly filled object is still returned.
        return out;
    }
}
