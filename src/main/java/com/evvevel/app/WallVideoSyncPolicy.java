/*
 * Decides how a local video player should correct drift against a reference player: do nothing,
 * change its playback rate, or seek. Sample parses a player status object, and missing or wrongly
 * typed fields become -1, false or defaults. decide first checks that both samples describe the
 * same playing content under the same control revision. It then bounds the local sample time from
 * the request's send and arrival times, optionally narrowed by ClockSync, and projects both
 * positions to now. Drift minus timing uncertainty is compared with a deadband. Rate-only samples
 * get a proportional rate between 0.5 and 1.5, and others get a ±3% catch-up or a seek.
 */
package com.evvevel.app;

import org.json.JSONObject;

final class WallVideoSyncPolicy {
    /**
     * Limit on the reference sample's age, the reply's age and the request's round trip, each
     * checked separately in decide.
     */
    static final long MAX_AGE_NS = 2_500_000_000L;
    /**
     * Upper bound of the deadband. It shrinks to half a second's worth of frames divided by the
     * frame rate when one is known.
     */
    static final double DEADBAND_MS = 80.0;
    static final double POSITION_MARGIN_MS = 20.0;
    static final double SEEK_MS = 500.0;
    /**
     * Minimum spacing between seek decisions.
     */
    static final long SEEK_COOLDOWN_NS = 5_000_000_000L;
    /**
     * Drift divisor for the proportional rate-only speed, and also the largest timing uncertainty
     * accepted.
     */
    static final double RATE_ONLY_HORIZON_MS = 1_000.0;
    static final double RATE_ONLY_MIN = 0.5;
    static final double RATE_ONLY_MAX = 1.5;

    static final class Sample {
        final String epoch;
        final long generation;
        final long request;
        final double frameRate;
        final long revision;
        final long applied;
        final long position;
        final long duration;
        final long at;
        final long queryBegin;
        final boolean playing;
        final boolean prepared;
        final boolean loop;
        final boolean playIntent;
        final boolean speedSupported;
        final boolean rateOnlySync;
        final boolean rateSupported;
        final double speed;
        final boolean normalRateRestoreNeeded;
        final double lastAcceptedRequestedSpeed;

        Sample(JSONObject root) {
            epoch = root.optString("player_epoch", "");
            generation = integer(root, "player_generation");
            request = integer(root, "request_id");
            double reportedFrameRate = root.optDouble("frame_rate", 0.0);
            // A non-finite or non-positive frame rate becomes 0, meaning unknown, and decide then
            // uses the full deadband.
            frameRate = Double.isFinite(reportedFrameRate) && reportedFrameRate > 0.0
                    ? reportedFrameRate : 0.0;
            revision = integer(root, "control_revision");
            applied = integer(root, "applied_control_revision");
            position = integer(root, "position_ms");
            duration = integer(root, "duration_ms");
            at = integer(root, "sampled_at_ns");
            queryBegin = optionalQueryBegin(root);
            playing = Boolean.TRUE.equals(root.opt("playing"));
            loop = Boolean.TRUE.equals(root.opt("loop"));
            // Falls back to playing when play_intent is absent or not a boolean.
            playIntent = root.opt("play_intent") instanceof Boolean
                    ? root.optBoolean("play_intent") : playing;
            prepared = Boolean.TRUE.equals(root.opt("prepared"));
            // Defaults to supported. Only an explicit false disables speed changes.
            speedSupported = !Boolean.FALSE.equals(root.opt("speed_supported"));
            rateOnlySync = Boolean.TRUE.equals(root.opt("rate_only_sync"));
            rateSupported = Boolean.TRUE.equals(root.opt("rate_supported"));
            // Normal mode accepts only the 0.97 to 1.03 band that its catch-up uses. Rate-only
            // mode accepts 0.5 to 1.5.
            double minSpeed = rateOnlySync ? RATE_ONLY_MIN : 0.97;
            double maxSpeed = rateOnlySync ? RATE_ONLY_MAX : 1.03;
            Object rawSpeed = root.opt("speed");
            // Rate-only mode requires speed to be a JSON number, and a missing or out-of-band
            // value becomes NaN, which valid() rejects. Normal mode falls back to 1.0, so a
            // reported 1.2 is read as 1.0.
            double parsedSpeed = rateOnlySync
                    ? (rawSpeed instanceof Number ? ((Number) rawSpeed).doubleValue() : Double.NaN)
                    : root.optDouble("speed", 1.0);
            speed = Double.isFinite(parsedSpeed) && parsedSpeed >= minSpeed && parsedSpeed <= maxSpeed
                    ? parsedSpeed : rateOnlySync ? Double.NaN : 1.0;
            normalRateRestoreNeeded = Boolean.TRUE.equals(root.opt("normal_rate_restore_needed"));
            Object rawLastSpeed = root.opt("last_accepted_requested_speed");
            double parsedLastSpeed = rawLastSpeed instanceof Number
                    ? ((Number) rawLastSpeed).doubleValue() : Double.NaN;
            lastAcceptedRequestedSpeed = Double.isFinite(parsedLastSpeed)
                    && parsedLastSpeed >= minSpeed && parsedLastSpeed <= maxSpeed
                    ? parsedLastSpeed : Double.NaN;
        }

        boolean valid() {
            // Requires a prepared player, an epoch of 36 lowercase hex digits or hyphens, positive
            // generation and request ids, an applied revision equal to the control revision, a
            // position within 0 to duration, and a positive sample time.
            if (!prepared || !epoch.matches("[a-f0-9-]{36}") || generation <= 0
                    || request <= 0 || revision < 0 || applied != revision
                    || position < 0 || duration <= 0 || position > duration || at <= 0) {
                return false;
            }
            if (rateOnlySync) {
                return Double.isFinite(speed) && speed >= RATE_ONLY_MIN
                        && speed <= RATE_ONLY_MAX;
            }
            return true;
        }

        private static long optionalQueryBegin(JSONObject root) {
            try {
                return integer(root, "query_begin_ns");
            } catch (RuntimeException | OutOfMemoryError ignored) {
                // query_begin_ns is optional; a failure reading it means unknown.
                return -1;
            }
        }
    }

    static final class Decision {
        final String action;
        final String reason;
        final double speed;
        final double drift;
        final double uncertainty;
        final long position;
        final long at;

        Decision(String action, String reason, double speed, double drift,
                double uncertainty, long position, long at) {
            this.action = action;
            this.reason = reason;
            this.speed = speed;
            this.drift = drift;
            this.uncertainty = uncertainty;
            this.position = position;
            this.at = at;
        }

        /**
         * Carries speed 1.0 and -1 for position and time, so a caller can tell that no seek target
         * exists.
         */
        static Decision none(String reason) {
            return new Decision("none", reason, 1.0, 0.0, 0.0, -1, -1);
        }
    }

    /**
     * Without clock sync the local sample time is bounded only by the request's send and arrival
     * times.
     */
    static Decision decide(Sample reference, Sample local, long sentAt,
            long arrivedAt, long now, long lastSeekAt) {
        return decide(reference, local, sentAt, arrivedAt, now, lastSeekAt, null);
    }

    static Decision decide(Sample reference, Sample local, long sentAt,
            long arrivedAt, long now, long lastSeekAt, ClockSync sync) {
        if (reference == null || local == null || !reference.valid() || !local.valid()) {
            return Decision.none("SAMPLE_UNKNOWN");
        }
        // A non-looping player at or past its end counts as not playing.
        if (!reference.playing || !local.playing
                || reference.position >= reference.duration && !reference.loop
                || local.position >= local.duration && !local.loop) {
            return Decision.none("NOT_ACTUALLY_PLAYING");
        }
        if (reference.revision != local.revision) {
            return Decision.none("CONTROL_REVISION_MISMATCH");
        }
        // Durations may differ by up to 100 ms.
        if (reference.loop != local.loop
                || Math.abs(reference.duration - local.duration) > 100) {
            return Decision.none("CONTENT_CLOCK_MISMATCH");
        }
        // Send, arrival and now must be ordered, the reference sample must not be from the future,
        // and both it and the reply must be within 2.5 s of now.
        if (sentAt <= 0 || arrivedAt < sentAt || now < arrivedAt
                || now < reference.at || now - reference.at > MAX_AGE_NS
                || now - arrivedAt > MAX_AGE_NS) {
            return Decision.none("REFERENCE_STALE_OR_CLOCK_UNKNOWN");
        }
        if (arrivedAt - sentAt > MAX_AGE_NS) {
            return Decision.none("REMOTE_SAMPLE_TOO_OLD");
        }

        // Narrow the round-trip interval with the clock-sync estimate of when the
        // local sample was taken; if the intervals are disjoint, only the
        // query-begin lower bound is kept.
        if (sync != null && local.queryBegin > 0 && local.queryBegin <= local.at
                && sync.sample(sentAt, local.queryBegin, local.at, arrivedAt)) {
            ClockSync.Snapshot localToReference = sync.wallSnapshot(arrivedAt);
            // The local query's own duration, from queryBegin to at, is added to sentAt as the
            // earliest possible sample time. The offset then moves local.at onto the caller's
            // clock. As an example, take sentAt 1000, arrivedAt 3000 and a query taking 200, which
            // give lowerBound 1200. With sampledAt 2000 and uncertainty 300 the window becomes
            // 1700 to 2300.
            long lowerBound = sentAt + (local.at - local.queryBegin);
            long sampledAt = local.at - localToReference.offsetNs;
            sentAt = Math.max(lowerBound, sampledAt - localToReference.uncertaintyNs);
            long upperBound = Math.min(arrivedAt, sampledAt + localToReference.uncertaintyNs);
            if (sentAt <= upperBound) {
                arrivedAt = upperBound;
            } else {
                sentAt = lowerBound;
            }
        }

        long roundTrip = arrivedAt - sentAt;
        // mid estimates when the local sample was taken, using integer halving of the round trip.
        long mid = sentAt + roundTrip / 2L;
        // Half the round trip plus a position margin bounds the sample time error.
        double uncertainty = roundTrip / 2_000_000.0 + POSITION_MARGIN_MS;
        if (uncertainty > RATE_ONLY_HORIZON_MS) {
            return Decision.none("REQUEST_TIMING_TOO_UNCERTAIN");
        }
        // Each position is projected forward in milliseconds at its player's speed: the reference
        // from its own sample time, the local one from mid.
        double referencePosition = reference.position
                + (now - reference.at) / 1_000_000.0 * reference.speed;
        double localPosition = local.position
                + (now - mid) / 1_000_000.0 * local.speed;
        if (reference.loop) {
            localPosition = wrap(localPosition, local.duration);
            referencePosition = wrap(referencePosition, reference.duration);
        } else {
            // A non-looping reference stops at its end.
            referencePosition = Math.min(referencePosition, reference.duration);
        }
        double drift = referencePosition - localPosition;
        if (reference.loop) {
            // For loops the drift is folded into ±duration/2 to take the shorter way round. As an
            // example, with duration 10000, a reference at 100 and a local player at 9900, the
            // drift of -9800 becomes +200.
            if (drift > reference.duration / 2.0) drift -= reference.duration;
            if (drift < -reference.duration / 2.0) drift += reference.duration;
        }
        // Only the drift that remains after subtracting the timing uncertainty counts as certain,
        // and this value may be negative.
        double corrected = Math.abs(drift) - uncertainty;
        double frameRate = Math.max(reference.frameRate, local.frameRate);
        // As an example, at 30 fps the deadband is 500/30 ≈ 16.7 ms, while at 5 fps it would be
        // 100 and is capped at 80.
        double deadband = frameRate > 0.0
                ? Math.min(DEADBAND_MS, 500.0 / frameRate) : DEADBAND_MS;
        // Reference position at the moment the local sample was taken.
        double target = reference.position
                + (mid - reference.at) / 1_000_000.0 * reference.speed;
        // The seek target wraps for loops and otherwise is clamped to 0 through duration.
        double seekPosition = reference.loop
                ? wrap(target, reference.duration)
                : Math.max(0.0, Math.min(target, reference.duration));
        // Rate-only mode never seeks. It needs both support flags.
        if (local.rateOnlySync) {
            if (!local.rateSupported || !local.speedSupported) {
                return Decision.none("RATE_ONLY_UNSUPPORTED");
            }
            if (corrected <= deadband) {
                if (Math.abs(local.speed - 1.0) > 0.0001 || local.normalRateRestoreNeeded) {
                    return new Decision("rate", "RESTORE_NORMAL_RATE", 1.0,
                            drift, uncertainty, -1, local.at);
                }
                return new Decision("none", "WITHIN_DEADBAND_OR_UNCERTAINTY", 1.0,
                        drift, uncertainty, -1, local.at);
            }
            // As an example, a certain drift of 250 ms gives 1.25, or 0.75 when the drift is
            // negative. A certain drift of 700 ms would give 1.7, which is clamped to 1.5.
            double speed = Math.max(RATE_ONLY_MIN, Math.min(RATE_ONLY_MAX,
                    1.0 + Math.copySign(corrected / RATE_ONLY_HORIZON_MS, drift)));
            return new Decision("rate", "RATE_ONLY_PROPORTIONAL", speed, drift,
                    uncertainty, -1, local.at);
        }
        // In normal mode a non-normal rate is reset only when the player supports speed changes.
        if (corrected <= deadband) {
            if ((Math.abs(local.speed - 1.0) > 0.0001 || local.normalRateRestoreNeeded)
                    && local.speedSupported) {
                return new Decision("rate", "RESTORE_NORMAL_RATE", 1.0,
                        drift, uncertainty, -1, local.at);
            }
            return new Decision("none", "WITHIN_DEADBAND_OR_UNCERTAINTY", 1.0,
                    drift, uncertainty, -1, local.at);
        }
        // A seek needs more than 500 ms of certain drift and either no earlier seek or 5 s since
        // the last one. The target is truncated to whole milliseconds.
        if (corrected > SEEK_MS && (lastSeekAt <= 0 || now - lastSeekAt >= SEEK_COOLDOWN_NS)) {
            return new Decision("seek", "LARGE_CONFIDENT_DRIFT", 1.0, drift,
                    uncertainty, (long) seekPosition, local.at);
        }
        // When a seek is not allowed yet and rate changes are unsupported, nothing is done until
        // the cooldown allows a seek.
        if (!local.speedSupported) {
            return Decision.none("RATE_UNSUPPORTED_WAIT_FOR_SAFE_SEEK");
        }
        // Positive drift means the local player is behind the reference, so it speeds up by 3%.
        // Otherwise it slows by 3%.
        return new Decision("rate", "BOUNDED_CLOCK_CATCHUP", drift > 0 ? 1.03 : 0.97,
                drift, uncertainty, -1, local.at);
    }

    /**
     * Java's % keeps the dividend's sign, so negatives are shifted up. As an example, -100 with
     * duration 1000 gives 900.
     */
    static double wrap(double value, long duration) {
        double result = value % duration;
        return result < 0 ? result + duration : result;
    }

    /**
     * Only Integer or Long values count. Doubles, strings and missing keys give -1, which valid()
     * rejects for required fields.
     */
    static long integer(JSONObject root, String key) {
        Object value = root.opt(key);
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : -1;
    }

}
