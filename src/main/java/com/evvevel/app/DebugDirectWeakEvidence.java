/*
 * Builds JSON evidence records for weak-viewer events. rawCounters wraps receiver statistics
 * counters with explicit presence and validity, feedback turns one evaluated feedback sample into
 * a record tagged with its identity, and weak merges a weak event's flags with a copy of the
 * latest feedback record. weak reads back feedback's identity_state, at_elapsed_ms,
 * source_session, epoch and generation keys, and only when all of them match the weak event's own
 * identity does it keep the feedback's counters and UDP packet value. Nonpositive or negative
 * sentinel values are written as JSON null throughout.
 */
package com.evvevel.app;

import org.json.JSONException;
import org.json.JSONObject;

final class DebugDirectWeakEvidence {

    private DebugDirectWeakEvidence() {}

    /**
     * Three-state result: null stats give all-null fields, an absent key gives present false with
     * null validity, and a present non-integral or negative value gives valid false; for example
     * -3 yields present true, valid false, value null.
     */
    private static JSONObject rawCounter(JSONObject receiverStats, String name)
            throws JSONException {
        if (receiverStats == null) {
            return new JSONObject()
                    .put("present", JSONObject.NULL)
                    .put("valid", JSONObject.NULL)
                    .put("value", JSONObject.NULL);
        }
        // opt returns null for an absent key, and an explicit JSON null is present but not a
        // number, so it is reported as invalid.
        boolean present = receiverStats.has(name);
        Object raw = receiverStats.opt(name);
        // Only integral boxed types count, so a Double such as 5.0 is rejected.
        boolean number = raw instanceof Byte || raw instanceof Short
                || raw instanceof Integer || raw instanceof Long;
        long parsed = number ? ((Number) raw).longValue() : -1L;
        boolean valid = present && number && parsed >= 0L;
        return new JSONObject()
                .put("present", present)
                .put("valid", present ? valid : JSONObject.NULL)
                .put("value", valid ? parsed : JSONObject.NULL);
    }

    // Wraps each receiver counter with its own presence and validity.
    static JSONObject rawCounters(JSONObject source) throws JSONException {
        return new JSONObject()
                .put("received", rawCounter(source, "received"))
                .put("expired", rawCounter(source, "expired"))
                .put("missing_frames", rawCounter(source, "missing_frames"))
                .put("udp_packets", rawCounter(source, "udp_packets"));
    }

    /**
     * The identity counts as validated only when it was declared with a positive session and
     * non-negative epoch and generation; otherwise the identity fields are null and weak() will
     * never bind this record.
     */
    static JSONObject feedback(
            long sourceSession,
            long epoch,
            long generation,
            boolean identityDeclared,
            long atElapsedMs,
            long sessionStartElapsedMs,
            long wakeElapsedMs,
            boolean hasLatencyGate,
            boolean freshRenderGate,
            long previousRendered,
            boolean lagFieldPresent,
            long evaluatedLagMs,
            long lagLimitMs,
            long feedbackSubmitToRenderMs,
            long feedbackClockUncertaintyMs,
            boolean endToEndSlow,
            long evaluatedPreviousReceived,
            long evaluatedReceived,
            long evaluatedPreviousExpired,
            long evaluatedExpired,
            long evaluatedPreviousMissing,
            long evaluatedMissing,
            long evaluatedReceivedProgress,
            long evaluatedLossDelta,
            boolean bad,
            boolean udpPacketsFieldPresent,
            boolean udpPacketsValid,
            long udpPacketsValue)
            throws JSONException {
        // Example: sourceSession 0 with epoch 2 gives identity_state UNKNOWN and nulls
        // source_session, epoch and generation.
        boolean valid = identityDeclared && sourceSession > 0L
                && epoch >= 0L && generation >= 0L;
        return new JSONObject()
                .put("identity_state",
                        valid ? "VALIDATED_FEEDBACK_TAG" : "UNKNOWN")
                .put("source_session", valid ? sourceSession : JSONObject.NULL)
                .put("epoch", valid ? epoch : JSONObject.NULL)
                .put("generation", valid ? generation : JSONObject.NULL)
                .put("at_elapsed_ms", atElapsedMs)
                .put("media_health_start_elapsed_ms", sessionStartElapsedMs)
                .put("wake_elapsed_ms", wakeElapsedMs > 0L ? wakeElapsedMs : JSONObject.NULL)
                .put("latency_gate", hasLatencyGate)
                .put("fresh_render", freshRenderGate)
                .put("previous_rendered", previousRendered)
                .put("lag_field_present", lagFieldPresent)
                .put("evaluated_lag_ms", evaluatedLagMs)
                .put("lag_limit_ms", lagLimitMs)
                .put("submit_to_render_ms",
                        feedbackSubmitToRenderMs >= 0L ? feedbackSubmitToRenderMs : JSONObject.NULL)
                .put("clock_uncertainty_ms",
                        feedbackClockUncertaintyMs >= 0L ? feedbackClockUncertaintyMs : JSONObject.NULL)
                .put("end_to_end_slow", endToEndSlow)
                .put("evaluated_previous_received", evaluatedPreviousReceived)
                .put("evaluated_received", evaluatedReceived)
                .put("evaluated_previous_expired", evaluatedPreviousExpired)
                .put("evaluated_expired", evaluatedExpired)
                .put("evaluated_previous_missing", evaluatedPreviousMissing)
                .put("evaluated_missing", evaluatedMissing)
                .put("evaluated_received_progress", evaluatedReceivedProgress)
                .put("evaluated_loss_delta", evaluatedLossDelta)
                .put("delta_source_generation", "UNKNOWN")
                .put("udp_packets_field_present", udpPacketsFieldPresent)
                .put("udp_packets_raw_value",
                        udpPacketsFieldPresent && udpPacketsValid && udpPacketsValue >= 0L
                                ? udpPacketsValue : JSONObject.NULL)
                .put("bad", bad)
                .put("scope", "latest-feedback; derived-gates-resampled-after-bad-not-atomic; loss-delta-not-wireless-loss");
    }

    /**
     * Returns a fresh object and never modifies lastMaintain, working on a copy of it instead.
     */
    static JSONObject weak(
            long sourceSession,
            int epoch,
            int generation,
            String peerId,
            long atElapsedMs,
            long observedAtNs,
            boolean weakNow,
            boolean stalled,
            boolean noPackets,
            boolean heldBeforeRenderer,
            boolean stillStatic,
            long sessionStartElapsedMs,
            long lastRenderAdvanceElapsedMs,
            long lastStaticWakeElapsedMs,
            long lastMaintainAtElapsedMs,
            long udpPacketsCounterEvaluated,
            int submittedFrames,
            int rendererRendered,
            JSONObject lastMaintain)
            throws JSONException {
        // matches needs the whole string to fit, so "peer-12" passes while "peer-0", "peer-" and
        // names longer than ten digits are reported as UNKNOWN.
        boolean peerValid = peerId != null && peerId.matches("peer-[1-9][0-9]{0,9}");
        // optLong defaults to -1 for a missing key, and valid identities are non-negative, so a
        // feedback record lacking any identity key never matches; for example weak epoch 3 against
        // feedback epoch 2 fails.
        boolean feedbackMatchesWeak =
                lastMaintainAtElapsedMs > 0L
                        && lastMaintain != null
                        && "VALIDATED_FEEDBACK_TAG".equals(
                                lastMaintain.optString("identity_state"))
                        && lastMaintain.optLong("at_elapsed_ms", -1L) == lastMaintainAtElapsedMs
                        && sourceSession > 0L && epoch >= 0 && generation >= 0
                        && lastMaintain.optLong("source_session", -1L) == sourceSession
                        && lastMaintain.optLong("epoch", -1L) == epoch
                        && lastMaintain.optLong("generation", -1L) == generation;
        // Round-trips through a string to get a deep copy, so nulling counters below does not
        // touch the caller's object.
        JSONObject maintainCopy = lastMaintain == null
                ? null
                : new JSONObject(lastMaintain.toString());
        JSONObject maintain = maintainCopy;
        // Feedback that does not match this weak event keeps no counters.
        if (maintain != null && !feedbackMatchesWeak) {
            // Putting JSONObject.NULL keeps these keys present with null values, even if the
            // source record lacked them.
            maintain.put("raw_counters", JSONObject.NULL);
            maintain.put("udp_packets_field_present", JSONObject.NULL);
            maintain.put("udp_packets_raw_value", JSONObject.NULL);
        }
        // The UDP value is read from the caller's lastMaintain rather than the copy; they differ
        // only when there is no match, and then the field is null anyway.
        return new JSONObject()
                .put("source_session", sourceSession > 0L
                        ? sourceSession : JSONObject.NULL)
                .put("epoch", epoch >= 0 ? epoch : JSONObject.NULL)
                .put("generation", generation >= 0 ? generation : JSONObject.NULL)
                .put("peer", peerValid ? peerId : "UNKNOWN")
                .put("observed_elapsed_ms", atElapsedMs)
                .put("observed_ns", observedAtNs)
                .put("bad", weakNow)
                .put("stalled", stalled)
                .put("no_packets", noPackets)
                .put("source_ahead", heldBeforeRenderer)
                .put("confirmed_static", stillStatic)
                .put("media_health_start_elapsed_ms",
                        sessionStartElapsedMs > 0L ? sessionStartElapsedMs : JSONObject.NULL)
                .put("last_render_progress_elapsed_ms",
                        lastRenderAdvanceElapsedMs > 0L ? lastRenderAdvanceElapsedMs : JSONObject.NULL)
                .put("last_static_wake_elapsed_ms",
                        lastStaticWakeElapsedMs > 0L ? lastStaticWakeElapsedMs : JSONObject.NULL)
                .put("feedback_elapsed_ms",
                        lastMaintainAtElapsedMs > 0L ? lastMaintainAtElapsedMs : JSONObject.NULL)
                .put("feedback_observed", lastMaintainAtElapsedMs > 0L)
                .put("udp_packets_counter_evaluated", udpPacketsCounterEvaluated)
                .put("udp_packets_from_latest_matching_feedback",
                        feedbackMatchesWeak
                                && lastMaintain.optBoolean("udp_packets_field_present")
                                && !lastMaintain.isNull("udp_packets_raw_value")
                                ? lastMaintain.optLong("udp_packets_raw_value")
                                : JSONObject.NULL)
                .put("source_sequence", submittedFrames)
                .put("rendered_sequence", rendererRendered)
                .put("feedback", maintain == null ? JSONObject.NULL : maintain)
                .put("feedback_binding", feedbackMatchesWeak
                        ? "MATCHED_TAG_NONATOMIC" : "UNKNOWN")
                .put("scope", "first-direct-weak-peer-same-maintain; volatile-operands-may-change; not-wireless-loss-proof");
    }
}
