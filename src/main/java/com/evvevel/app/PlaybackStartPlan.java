package com.evvevel.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure playback-start policy.
 */
final class PlaybackStartPlan {
    /** Elapsed time below which an initial start begins at position zero. */
    static final long LATE_START_SEEK_MS = 80;

    private PlaybackStartPlan() { }

    static final class Estimate {
        final long offsetNs;
        final long roundTripNs;
        final long observedAtNs;

        private Estimate(long offsetValue, long roundTripValue,
                         long observed) {
            offsetNs = offsetValue;
            roundTripNs = roundTripValue;
            observedAtNs = observed;
        }

        /**
         * Returns null unless all three monotonic samples are causally valid.
         * Midpoint estimation assumes symmetric transport for the remote
         * sample and therefore has ±(round-trip / 2) uncertainty.
         */
        static Estimate sample(long sourceSentNs, long remoteSampledNs,
                               long sourceReceivedNs) {
            if (sourceSentNs <= 0 || remoteSampledNs <= 0 ||
                    sourceReceivedNs < sourceSentNs) return null;
            long round = sourceReceivedNs - sourceSentNs;
            // Round trips over one second are too uncertain and are rejected.
            if (round > 1_000_000_000L) return null;
            try {
                // Sent 1000, received 1600, remote sample 5000: midpoint 1300, offset 3700. The
                // midpoint never exceeds sourceReceivedNs, so only the subtraction can overflow.
                long offset = Math.subtractExact(remoteSampledNs,
                        sourceSentNs + round / 2);
                return new Estimate(offset, round, sourceReceivedNs);
            } catch (ArithmeticException bounded) {
                return null;
            }
        }

        /** Accepts only a successful reply whose request_id, if present, matches. */
        static Estimate clockReply(JSONObject p, long requestId,
                                   long sourceSentNs, long sourceReceivedNs) {
            if (requestId <= 0 || p == null ||
                    !Boolean.TRUE.equals(p.opt("ok"))) return null;
            // An absent request_id is accepted. A present one must equal requestId.
            if (p.has("request_id") && WallVideoSyncPolicy.integer(p, "request_id") != requestId) return null;
            return sample(sourceSentNs,
                    WallVideoSyncPolicy.integer(p, "sampled_at_ns"),
                    sourceReceivedNs);
        }

        /** Computes the receiver-minus-source offset from the exact start exchange. */
        static Estimate startExchange(long sourceSentNs, long remoteStartNs,
                                      long remoteReceivedNs,
                                      long sourceReceivedNs) {
            if (sourceSentNs <= 0 || sourceReceivedNs < sourceSentNs ||
                    remoteStartNs <= 0 || remoteReceivedNs < remoteStartNs)
                return null;
            long round = sourceReceivedNs - sourceSentNs;
            if (round > 2_000_000_000L) return null;
            // Remote hold time is removed from the round trip to leave pure network time, which is
            // capped at 120 ms.
            long hold = remoteReceivedNs - remoteStartNs;
            long network = round - hold;
            if (network < 0 || network > 120_000_000L) return null;
            // Sent 1000, received 51000 gives round 50000. Remote 10000 to 30000 gives hold 20000
            // and network 30000. Midpoints 20000 and 26000 give offset -6000.
            long remoteNetworkMidpoint = remoteStartNs + hold / 2;
            long sourceNetworkMidpoint = sourceSentNs + round / 2;
            try {
                return new Estimate(Math.subtractExact(
                        remoteNetworkMidpoint, sourceNetworkMidpoint),
                        network, sourceReceivedNs);
            } catch (ArithmeticException bounded) {
                return null;
            }
        }

        /** True when the estimate is at most five seconds old. */
        boolean suitableForFirstStart(long nowNs) {
            // A clock reading earlier than the sample is treated as unsuitable.
            return nowNs >= observedAtNs &&
                    nowNs - observedAtNs <= 5_000_000_000L;
        }

        long map(long sourceNs) {
            try {
                long mapped = Math.addExact(sourceNs, offsetNs);
                // A mapped time of 0, whether non-positive or overflowing, means no usable
                // instant.
                return mapped > 0 ? mapped : 0;
            } catch (ArithmeticException bounded) {
                return 0;
            }
        }

        Estimate better(Estimate other) {
            // On equal round trips this estimate is kept.
            return other != null && other.roundTripNs < roundTripNs ? other : this;
        }

        /** Diagnostic description of this estimate. */
        JSONObject observation() throws JSONException {
            return new JSONObject()
                    .put("receiver_minus_source_ns", offsetNs)
                    .put("round_trip_ns", roundTripNs)
                    .put("uncertainty_ns", (roundTripNs + 1) / 2)
                    .put("source_sample_elapsed_ns", observedAtNs);
        }

        /**
         * Chooses between a first exchange and the newest one. While the first
         * is recent, the one with the lower round trip wins; otherwise the
         * newest is used.
         */
        static Estimate bestRecent(Estimate first, Estimate latest, long nowNs) {
            if (latest == null) return first;
            if (first == null || !first.suitableForFirstStart(nowNs)) return latest;
            return first.better(latest);
        }
    }

    /**
     * Derives the network allowance from the remaining budget. The budget is
     * capped and overflow yields 0.
     *
     * @param lowLatency allows the shorter allowance when the remaining budget
     * is at most 120 ms.
     */
    static long deadline(long sourceStartNs, long remainingBudgetNs,
                         boolean lowLatency) {
        if (sourceStartNs <= 0 || remainingBudgetNs < 0) return 0;
        // Remaining 300 ms without low latency gives transit max(250, 600 + 200) = 800 ms. Low
        // latency with 100 ms gives max(90, 200 + 65) = 265 ms.
        long budget = Math.min(1_000_000_000L, remainingBudgetNs);
        long reserve = lowLatency && remainingBudgetNs <= 120_000_000L
                ? 65_000_000L : 200_000_000L;
        long minimum = lowLatency && remainingBudgetNs <= 120_000_000L
                ? 90_000_000L : 250_000_000L;
        // The budget cap of 1 s makes 2 s + 200 ms, which is then limited to 1.5 s.
        long transit = Math.max(minimum, Math.min(1_500_000_000L,
                budget * 2 + reserve));
        try { return Math.addExact(sourceStartNs, transit); }
        catch (ArithmeticException overflow) { return 0; }
    }

    static long deadline(long sourceStartNs, long remainingBudgetNs) {
        return deadline(sourceStartNs, remainingBudgetNs, false);
    }

    /**
     * The open-time phase for the initial local start.
     *
     * @param startedRealtimeNs local monotonic-clock start instant
     * @param nowRealtimeNs      current local monotonic-clock instant
     * @return 0 near the beginning of the source; otherwise a valid playlist
     *         phase, or 0 when a non-looping asset has already expired
     */
    static long initialPositionMs(long startedRealtimeNs, long nowRealtimeNs,
                                  long durationMs, boolean loop) {
        if (startedRealtimeNs <= 0 || nowRealtimeNs <= startedRealtimeNs ||
                durationMs <= 0) return 0;
        // Integer division truncates, so 79.9 ms counts as 79 and still starts at zero.
        long elapsedMs = (nowRealtimeNs - startedRealtimeNs) / 1_000_000L;
        if (elapsedMs < LATE_START_SEEK_MS) return 0;
        // Elapsed 12500 over duration 10000 gives 2500 when looping. A non-looping asset returns
        // 0.
        if (loop) return elapsedMs % durationMs;
        return elapsedMs < durationMs ? elapsedMs : 0;
    }

    /**
     * Projects the position reported in a ready reply forward to the seek
     * target; returns -1 when the reply does not match or is too stale.
     */
    static long audienceJoinPosition(JSONObject ready, long request,
            long sourceRevision, long outboundTransitMs, long seekElapsedMs) {
        if (!ready.optBoolean("ok") ||
                ready.optLong("request_id") != request ||
                ready.optBoolean("activity_closed") ||
                !ready.optBoolean("video_prepared") ||
                !ready.optBoolean("video_playing") ||
                ready.optLong("control_applied_revision", -1) != sourceRevision ||
                outboundTransitMs < 0 || seekElapsedMs < 0) return -1;
        JSONObject sample = ready.optJSONObject("preview_sample");
        long position;
        long duration;
        long observedPositionAge;
        boolean loop = "loop".equals(ready.optString("video_mode"));
        // A valid preview sample overrides the ready fields, including the loop flag.
        if (sample != null && sample.optBoolean("valid")) {
            if (sample.optLong("request_id") != request ||
                    sample.optLong("control_revision", -1) != sourceRevision ||
                    !sample.optBoolean("playing")) return -1;
            position = sample.optLong("position_ms", -1);
            duration = sample.optLong("duration_ms", -1);
            observedPositionAge = sample.optLong("age_ms", -1);
            loop = sample.optBoolean("loop");
        } else {
            position = ready.optLong("position_ms", -1);
            duration = ready.optLong("duration_ms", -1);
            observedPositionAge = ready.optLong("position_age_ms", -1);
        }
        if (duration <= 0 || position < 0 || position > duration ||
                observedPositionAge < 0 ||
                observedPositionAge + outboundTransitMs > 2500L) return -1;
        // Only half the outbound transit is added. Position 4000, age 100, transit 200 and seek 50
        // give 4250.
        long target = position + observedPositionAge + outboundTransitMs / 2 +
                seekElapsedMs;
        // With duration 4200, 4250 wraps to 50 when looping, otherwise it clamps to 4200.
        return loop ? target % duration : Math.min(target, duration);
    }
}
