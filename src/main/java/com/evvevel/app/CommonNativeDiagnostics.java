/*
 * Builds bounded JSON diagnostics for a video path: the operands behind an output-rejection
 * predicate, a ring of recent codec configuration rows, one decoder output-format change, and
 * normalized feedback payloads. ConfigHistory and NativeOutputGuard keep state across calls and
 * print it through their dump methods to a PrintWriter. The static helpers check incoming JSON and
 * return null or JSONObject.NULL when it does not match what they expect. Most builders catch
 * exceptions and store a short "UNKNOWN" status instead of throwing. Stored config rows and guard
 * snapshots are capped at MAX_CONFIG_ROW_CHARS, and csd strings are cut to CSD_PREFIX_CHARS.
 */
package com.evvevel.app;

import java.io.PrintWriter;

import org.json.JSONObject;

final class CommonNativeDiagnostics {
    private CommonNativeDiagnostics() {
    }

    /**
     * A Base64 csd string longer than this is reported as a prefix of this many characters with
     * truncated=true; a 700-char value yields 512 chars and truncated=true.
     */
    static final int CSD_PREFIX_CHARS = 512;
    /**
     * Slot count of the ConfigHistory ring: row n goes to slot n % 16, so index 16 overwrites
     * index 0.
     */
    static final int CONFIG_CAPACITY = 16;
    /**
     * Cap on a serialized config row or guard snapshot; a longer string is replaced by a short
     * status object rather than cut, so what is kept still parses as JSON.
     */
    static final int MAX_CONFIG_ROW_CHARS = 8192;

    /**
     * Mutable holder that the caller fills before calling toJson or oldNativeOutputGuard; nothing
     * here validates it. The ms fields must share the clock of the nowMs passed in.
     */
    static final class RejectOperands {
        boolean actualNative;
        int peerEpoch;
        int sourceEpoch;
        long firstPositive;
        long firstCompared;
        long effective;
        long configured;
        long connected;
        long progress;
        long wake;
        int sourceSequence;
        int renderedSequence;
        long ackRevision;
        int ackEpoch;
        long ackPresented;
        long ackAtZero;
        long ackAtSubtract;

        JSONObject toJson(long nowMs) throws Exception {
            // The latest of connected, progress and wake; connected=1000, progress=4000, wake=2500
            // and nowMs=9000 give expected 4000, expected_age_ms 5000 and expected_age_gt_3500
            // true.
            long expected = Math.max(connected, Math.max(progress, wake));
            // Ages are nowMs minus the stored value with no guard, so a zero stored time reports
            // nowMs as its age. ackAtZero==0 means there is no ack: the subtract operand becomes
            // null and the age -1; otherwise the age comes from ackAtSubtract, not ackAtZero.
            JSONObject out = new JSONObject()
                    .put("actual_native", actualNative)
                    .put("peer_epoch", peerEpoch)
                    .put("source_epoch", sourceEpoch)
                    .put("first_pts_positive_operand_us", firstPositive)
                    .put("first_pts_comparison_operand_us", firstCompared)
                    .put("effective_pts_operand_us", effective)
                    .put("configured_ms", configured)
                    .put("configured_age_ms", nowMs - configured)
                    .put("source_sequence", sourceSequence)
                    .put("rendered_sequence", renderedSequence)
                    .put("source_ahead", sourceSequence != renderedSequence)
                    .put("connected_ms", connected)
                    .put("progress_ms", progress)
                    .put("wake_ms", wake)
                    .put("expected_since_ms", expected)
                    .put("expected_age_ms", nowMs - expected)
                    .put("configured_age_gt_3500", nowMs - configured > 3500L)
                    .put("expected_age_gt_3500", nowMs - expected > 3500L)
                    .put("ack_revision", ackRevision)
                    .put("ack_epoch", ackEpoch)
                    .put("ack_presented_pts_us", ackPresented)
                    .put("ack_at_zero_operand_ms", ackAtZero)
                    .put("ack_at_subtract_operand_ms",
                            ackAtZero == 0L ? JSONObject.NULL : ackAtSubtract)
                    .put("ack_age_ms", ackAtZero == 0L ? -1L : nowMs - ackAtSubtract);
            return out;
        }
    }

    /**
     * All six conditions must hold. The configured age must be strictly above 3500 ms, so
     * configured=1000 and nowMs=4500 give exactly 3500, which is false; this matches
     * configured_age_gt_3500 in toJson.
     */
    static boolean oldNativeOutputGuard(
            RejectOperands operands,
            long nowMs,
            boolean presentationStalled) {
        return operands.actualNative
                && operands.peerEpoch == operands.sourceEpoch
                && operands.firstPositive > 0L
                && operands.effective < operands.firstCompared
                && nowMs - operands.configured > 3500L
                && presentationStalled;
    }

    /**
     * An absent or non-string value, such as a number, gives JSONObject.NULL; a string gives its
     * length, a bounded prefix and a truncation flag, never the whole value past the cap.
     */
    private static Object csd(JSONObject config, String key) throws Exception {
        Object value = config.opt(key);
        if (!(value instanceof String)) return JSONObject.NULL;
        String encoded = (String) value;
        return new JSONObject()
                .put("base64_chars", encoded.length())
                .put("base64_prefix", bounded(encoded, CSD_PREFIX_CHARS))
                .put("truncated", encoded.length() > CSD_PREFIX_CHARS);
    }

    /**
     * Null becomes "UNKNOWN"; otherwise returns the first maxChars chars, or the whole string when
     * it is shorter.
     */
    private static String bounded(String value, int maxChars) {
        if (value == null) return "UNKNOWN";
        return value.substring(0, Math.min(maxChars, value.length()));
    }

    /**
     * Fixed ring of serialized rows. observed counts every add, including failed ones, and is also
     * the index given to the next row.
     */
    static final class ConfigHistory {
        private final String[] rows = new String[CONFIG_CAPACITY];
        private long observed;

        void add(JSONObject config, long sourceSession, int epoch, long publicationElapsedMs) {
            // The index is taken before parsing, so a row that throws still uses its slot and
            // indexes stay contiguous.
            long ordinal = observed++;
            try {
                // stream.parsed gates every SPS-derived field: when false, they are written as
                // JSON null and parse_reason (capped at 160 chars) holds the parser's reason.
                AvcStreamInfo stream = AvcStreamInfo.fromConfig(config);
                String row = new JSONObject()
                        .put("index", ordinal)
                        .put("source_session", sourceSession)
                        .put("epoch", epoch)
                        .put("revision", CommonAvcFormat.revision(config))
                        .put("publication_elapsed_ms", publicationElapsedMs)
                        .put("parsed", stream.parsed)
                        .put("parse_reason", bounded(stream.reason, 160))
                        .put("declared_width", config.optInt("width", -1))
                        .put("declared_height", config.optInt("height", -1))
                        .put("sps_visible_width", stream.parsed ? stream.visibleWidth : JSONObject.NULL)
                        .put("sps_visible_height", stream.parsed ? stream.visibleHeight : JSONObject.NULL)
                        .put("sps_coded_width", stream.parsed ? stream.codedWidth : JSONObject.NULL)
                        .put("sps_coded_height", stream.parsed ? stream.codedHeight : JSONObject.NULL)
                        .put("profile", stream.parsed ? stream.profileIdc : JSONObject.NULL)
                        .put("level", stream.parsed ? stream.levelIdc : JSONObject.NULL)
                        .put("csd0", csd(config, "csd0"))
                        .put("csd1", csd(config, "csd1"))
                        .toString();
                // An oversized row is replaced by its index and a status, so the slot still shows
                // which addition it held.
                rows[(int) (ordinal % CONFIG_CAPACITY)] =
                        row.length() > MAX_CONFIG_ROW_CHARS
                                ? new JSONObject()
                                .put("index", ordinal)
                                .put("status", "UNKNOWN_ROW_EXCEEDS_BOUND")
                                .toString()
                                : row;
            } catch (Exception ignored) {
                // Any exception, from parsing or JSON building, leaves a status-only row with no
                // index in this slot.
                rows[(int) (ordinal % CONFIG_CAPACITY)] = "{\"status\":\"UNKNOWN\"}";
            }
        }

        /**
         * Prints a summary header and then the retained rows from oldest to newest;
         * policyConsumed=false is a fixed literal.
         */
        void dump(PrintWriter out) {
            out.println("commonNativeConfigHistory capacity=" + CONFIG_CAPACITY
                    + " observed=" + observed
                    + " retained=" + Math.min(observed, CONFIG_CAPACITY)
                    + " overwritten=" + Math.max(0L, observed - CONFIG_CAPACITY)
                    + " csdPrefixChars=" + CSD_PREFIX_CHARS
                    + " maxRowChars=" + MAX_CONFIG_ROW_CHARS
                    + " policyConsumed=false");
            // With observed=20 this runs i=4..19 and reads slots 4..15 then 0..3, so the oldest
            // retained row comes first even after wrap-around.
            for (long i = Math.max(0L, observed - CONFIG_CAPACITY); i < observed; i++) {
                out.println("FlexGo common_native_config "
                        + rows[(int) (i % CONFIG_CAPACITY)]);
            }
        }
    }

    /**
     * Immutable record of one output-format change and the identity values it was captured under;
     * a negative crop value means unknown and is reported as null.
     */
    static final class DecoderOutput {
        final long session;
        final long revision;
        final int epoch;
        final int configGeneration;
        final int referenceGeneration;
        final int backendGeneration;
        final Object codecIdentity;
        final long observedNs;
        final int width;
        final int height;
        final int left;
        final int top;
        final int right;
        final int bottom;

        DecoderOutput(
                long session,
                long revision,
                int epoch,
                int configGeneration,
                int referenceGeneration,
                int backendGeneration,
                Object codecIdentity,
                long observedNs,
                int width,
                int height,
                int left,
                int top,
                int right,
                int bottom) {
            this.session = session;
            this.revision = revision;
            this.epoch = epoch;
            this.configGeneration = configGeneration;
            this.referenceGeneration = referenceGeneration;
            this.backendGeneration = backendGeneration;
            this.codecIdentity = codecIdentity;
            this.observedNs = observedNs;
            this.width = width;
            this.height = height;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Every identity value must be equal; the codec identity is compared by reference, and a
         * null current identity never matches, even against a stored null.
         */
        boolean matches(
                long currentSession,
                long currentRevision,
                int currentEpoch,
                int currentConfigGeneration,
                int currentReferenceGeneration,
                int currentBackendGeneration,
                Object currentCodecIdentity) {
            return session == currentSession
                    && revision == currentRevision
                    && epoch == currentEpoch
                    && configGeneration == currentConfigGeneration
                    && referenceGeneration == currentReferenceGeneration
                    && backendGeneration == currentBackendGeneration
                    && codecIdentity == currentCodecIdentity
                    && currentCodecIdentity != null;
        }

        /**
         * Gives JSONObject.NULL unless the codec is current, the identity matches, observedNs is
         * positive, the sample is not earlier than the observation, and both sizes are positive.
         * Once matches passes, the current* values equal the stored ones. For observedNs=5000000
         * and sampleNowNs=7500000, sample_age_ns is 2500000.
         */
        Object current(
                long currentSession,
                long currentRevision,
                int currentEpoch,
                int currentConfigGeneration,
                int currentReferenceGeneration,
                int currentBackendGeneration,
                Object currentCodecIdentity,
                long sampleNowNs,
                boolean currentCodec) {
            if (!currentCodec
                    || !matches(
                    currentSession,
                    currentRevision,
                    currentEpoch,
                    currentConfigGeneration,
                    currentReferenceGeneration,
                    currentBackendGeneration,
                    currentCodecIdentity)
                    || observedNs <= 0L
                    || sampleNowNs < observedNs
                    || width <= 0
                    || height <= 0) {
                return JSONObject.NULL;
            }
            try {
                return new JSONObject()
                        .put("kind", "INFO_OUTPUT_FORMAT_CHANGED")
                        .put("source_session", currentSession)
                        .put("revision", currentRevision)
                        .put("epoch", currentEpoch)
                        .put("config_generation", currentConfigGeneration)
                        .put("reference_generation", currentReferenceGeneration)
                        .put("backend_generation", currentBackendGeneration)
                        .put("observed_viewer_ns", observedNs)
                        .put("sample_age_ns", sampleNowNs - observedNs)
                        .put("width", width)
                        .put("height", height)
                        .put("crop_left", left < 0 ? JSONObject.NULL : left)
                        .put("crop_top", top < 0 ? JSONObject.NULL : top)
                        .put("crop_right", right < 0 ? JSONObject.NULL : right)
                        .put("crop_bottom", bottom < 0 ? JSONObject.NULL : bottom);
            } catch (Exception ignored) {
                // A JSON failure also yields JSONObject.NULL, so callers can put the result into a
                // JSONObject directly.
                return JSONObject.NULL;
            }
        }
    }

    /**
     * Keeps pass counters plus three snapshots: the latest pass, and the first and last passes
     * where the old predicate was true. Both methods are synchronized, so a dump sees counters and
     * snapshots from whole passes. SNAPSHOT_LIMIT is only reported; it matches those three fields.
     */
    static final class NativeOutputGuard {
        private static final int SNAPSHOT_LIMIT = 3;
        private String firstOldTrue;
        private String lastOldTrue;
        private String current;
        private long passes;
        private long oldTruePasses;
        private long historyVetoPasses;

        synchronized void observe(
                long nowMs,
                long sourceSession,
                long revision,
                long historyConfirmedPts,
                RejectOperands operands,
                boolean confirmedStatic,
                boolean presentationStalled,
                boolean oldPredicateTrue,
                boolean finalReject,
                boolean scopeStable,
                JSONObject latestFeedback,
                long latestFeedbackAtMs) {
            // Counters go up before the snapshot is built, so its "pass" value equals the new
            // passes count.
            passes++;
            if (oldPredicateTrue) oldTruePasses++;
            // A veto pass is one where the old predicate holds but history already has a confirmed
            // PTS above zero.
            boolean historyVeto = oldPredicateTrue && historyConfirmedPts > 0L;
            if (historyVeto) historyVetoPasses++;
            String snapshot;
            try {
                snapshot = new JSONObject()
                        .put("schema", 1)
                        .put("pass", passes)
                        .put("clock", "source_elapsedRealtime_ms")
                        .put("now_ms", nowMs)
                        .put("source_session", sourceSession)
                        .put("revision", revision)
                        .put("history_confirmed_pts_us", historyConfirmedPts)
                        .put("history_confirmed", historyConfirmedPts > 0L)
                        .put("confirmed_static", confirmedStatic)
                        .put("presentation_stalled", presentationStalled)
                        .put("old_predicate_true", oldPredicateTrue)
                        .put("history_veto", historyVeto)
                        .put("final_reject", finalReject)
                        .put("scope_unchanged_during_capture", scopeStable)
                        .put("operands", operands.toJson(nowMs))
                        .put("feedback_at_ms", latestFeedbackAtMs)
                        .put("feedback_age_ms", latestFeedbackAtMs == 0L ? -1L : nowMs - latestFeedbackAtMs)
                        .put("latest_applied_feedback", latestFeedback == null
                                ? JSONObject.NULL : latestFeedback)
                        .put("scope", "same maintain pass live reads; old guard is counterfactual without history; not current usability")
                        .toString();
                // The whole snapshot is swapped for a status object instead of being cut, so dump
                // can still reparse it.
                if (snapshot.length() > MAX_CONFIG_ROW_CHARS) {
                    snapshot = "{\"status\":\"UNKNOWN_ROW_EXCEEDS_BOUND\"}";
                }
            } catch (Exception ignored) {
                snapshot = "{\"status\":\"UNKNOWN\"}";
            }
            // current is replaced on each pass; firstOldTrue is set once and lastOldTrue on each
            // true pass, so with a single true pass both hold the same string.
            current = snapshot;
            if (oldPredicateTrue) {
                if (firstOldTrue == null) firstOldTrue = snapshot;
                lastOldTrue = snapshot;
            }
        }

        /**
         * Stored strings are parsed back into JSONObjects so they nest as objects in one line; if
         * this fails, only a single fallback line is printed.
         */
        synchronized void dump(PrintWriter out, String peer) {
            try {
                out.println("FlexGo common_native_guard " + new JSONObject()
                        .put("peer", peer)
                        .put("captured_passes", passes)
                        .put("old_true_passes", oldTruePasses)
                        .put("history_veto_passes", historyVetoPasses)
                        .put("retained_snapshot_limit", SNAPSHOT_LIMIT)
                        .put("snapshot_max_chars", MAX_CONFIG_ROW_CHARS)
                        .put("current", current == null ? JSONObject.NULL : new JSONObject(current))
                        .put("first_old_true", firstOldTrue == null
                                ? JSONObject.NULL : new JSONObject(firstOldTrue))
                        .put("last_old_true", lastOldTrue == null
                                ? JSONObject.NULL : new JSONObject(lastOldTrue)));
            } catch (Exception ignored) {
                out.println("commonNativeGuard diagnostic=UNKNOWN");
            }
        }
    }

    /**
     * Normalizes one feedback payload. When StreamServer.referenceRecoveryRequested returns true
     * for it and missingFrames, the effective presented PTS and static-ack fields are forced to
     * -1, while the raw values are kept beside them. Any exception returns null rather than a
     * partial object.
     */
    static JSONObject feedback(
            JSONObject payload,
            long missingFrames,
            long applicationElapsedMs) {
        try {
            // Defaults to -1 when the key is absent or cannot be read as a long.
            long presented = payload.optLong("presented_content_pts_us", -1L);
            boolean referenceRecovery = StreamServer.referenceRecoveryRequested(
                    payload, missingFrames);
            JSONObject out = new JSONObject()
                    .put("applied_elapsed_ms", applicationElapsedMs)
                    .put("missing_previous", missingFrames)
                    .put("missing_input", payload.optLong("missing_frames", missingFrames))
                    .put("need_keyframe_input", payload.optBoolean("need_keyframe", false))
                    .put("request_keyframe_input", payload.optBoolean("request_keyframe", false))
                    .put("lost_reference", referenceRecovery)
                    .put("presented_raw_pts_us", presented)
                    .put("presented_field", field(payload, "presented_content_pts_us"))
                    .put("presented_effective_pts_us",
                            referenceRecovery ? -1L : presented)
                    .put("static_ack_raw_revision",
                            payload.optLong("static_ack_revision", -1L))
                    .put("static_ack_raw_epoch",
                            payload.optInt("static_ack_epoch", -1))
                    .put("static_ack_effective_revision",
                            referenceRecovery ? -1L
                                    : payload.optLong("static_ack_revision", -1L))
                    .put("static_ack_effective_epoch",
                            referenceRecovery ? -1
                                    : payload.optInt("static_ack_epoch", -1))
                    .put("rendered", payload.optLong("rendered", -1L))
                    .put("rendered_sequence", payload.optInt("rendered_sequence", -1))
                    .put("video_sequence", payload.optInt("video_sequence", -1));
            // Both nested objects are optional; optJSONObject gives null when a key is missing or
            // not an object.
            JSONObject geometry = payload.optJSONObject("common_geometry");
            JSONObject mediaAge = payload.optJSONObject("media_age");
            // Reported even when common_geometry is absent, defaulting to 0.
            out.put("geometry_version", payload.optInt("common_geometry_version", 0));
            if (geometry != null) {
                out.put("geometry_session", geometry.optLong("source_session", -1L))
                        .put("geometry_revision", geometry.optLong("revision", -1L))
                        .put("geometry_epoch", geometry.optInt("epoch", -1))
                        .put("geometry_status", bounded(
                                geometry.optString("status", "UNKNOWN"), 48));
            } else {
                out.put("geometry_status", "UNKNOWN");
            }
            if (mediaAge != null) {
                out.put("reference_generation",
                                mediaAge.optInt("reference_generation", -1))
                        .put("config_generation",
                                mediaAge.optInt("config_generation", -1))
                        .put("media_age_session",
                                mediaAge.optLong("source_session", -1L))
                        .put("media_age_epoch", mediaAge.optInt("epoch", -1));
            } else {
                // Without media_age the two generations are written as explicit null, while
                // media_age_session and media_age_epoch are left out.
                out.put("reference_generation", JSONObject.NULL)
                        .put("config_generation", JSONObject.NULL);
            }
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Classifies the raw value, not its coerced one: "123" as a string gives COERCED_OR_INVALID,
     * yet optLong may still read it as 123 in presented_raw_pts_us, which is what this tag
     * exposes.
     */
    private static String field(JSONObject payload, String key) {
        Object value = payload.opt(key);
        if (!payload.has(key)) return "ABSENT";
        if (value == JSONObject.NULL) return "NULL";
        if (value instanceof Number) return "NUMBER";
        return "COERCED_OR_INVALID";
    }

    /**
     * Accepts only version 1 and kind INFO_OUTPUT_FORMAT_CHANGED, and rebuilds an object holding
     * just the listed fields. Each field must be an Integer or Long, except crop fields, which may
     * be missing or null. The bounds checks then match those in DecoderOutput.current.
     */
    static JSONObject readOutput(JSONObject observation) {
        if (observation.optInt("debug_decoder_output_version", 0) != 1) {
            return null;
        }
        JSONObject value = observation.optJSONObject("debug_decoder_output");
        if (value == null || !"INFO_OUTPUT_FORMAT_CHANGED".equals(value.optString("kind"))) {
            return null;
        }
        try {
            JSONObject out = new JSONObject().put("kind", "INFO_OUTPUT_FORMAT_CHANGED");
            for (String field : new String[]{
                    "source_session", "revision", "epoch", "config_generation",
                    "reference_generation", "backend_generation", "observed_viewer_ns",
                    "sample_age_ns", "width", "height", "crop_left", "crop_top",
                    "crop_right", "crop_bottom"}) {
                Object number = value.opt(field);
                if (field.startsWith("crop_") &&
                        (number == null || number == JSONObject.NULL)) {
                    out.put(field, JSONObject.NULL);
                    continue;
                }
                // One non-integral field rejects the whole object; width stored as 1920.0 (a
                // Double) gives null, not a rounded copy.
                if (!(number instanceof Integer) && !(number instanceof Long)) {
                    return null;
                }
                out.put(field, value.getLong(field));
            }
            if (out.getLong("observed_viewer_ns") <= 0L ||
                    out.getLong("sample_age_ns") < 0L ||
                    out.getLong("width") <= 0L || out.getLong("height") <= 0L) {
                return null;
            }
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the value only when session, revision and epoch all equal the expected ones, and
     * JSONObject.NULL otherwise. A missing field reads as -1, so it matches an expected value of
     * -1.
     */
    static Object outputAtSource(
            JSONObject value,
            long expectedSession,
            long expectedRevision,
            int expectedEpoch) {
        if (value == null
                || value.optLong("source_session", -1L) != expectedSession
                || value.optLong("revision", -1L) != expectedRevision
                || value.optInt("epoch", -1) != expectedEpoch) {
            return JSONObject.NULL;
        }
        return value;
    }
}
