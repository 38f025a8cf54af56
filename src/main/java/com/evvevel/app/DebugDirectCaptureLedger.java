/*
 * Records the lifecycle of one debug direct-capture attempt under the object's lock and renders it
 * as a JSON snapshot. begin resets every field and binds the ledger to a token, and the later
 * mutators act only while the ledger is selected and the caller's token matches, so calls carrying
 * an older token are dropped. Reason, encoder failure, encoder callback error and first weak
 * payload each keep their first accepted value. Stage keeps the latest value; encoder stage also
 * keeps the latest until an encoder failure freezes it. snapshot exposes the values only when the
 * attempt's ids are positive and its epoch equals the caller's live epoch; otherwise it reports
 * UNKNOWN or null.
 */
package com.evvevel.app;

import org.json.JSONException;
import org.json.JSONObject;

final class DebugDirectCaptureLedger {

    /**
     * stage() accepts these values in any order, so nothing here enforces the listed sequence.
     */
    enum Stage { NOT_SELECTED, REQUEST_ACCEPTED, PROJECTION_SETUP, SERVER_SETUP,
                 ENCODER_SETUP, ENCODER_START, SERVER_START, DISCOVERY_START,
                 READY, STOPPING, STOP_COMPLETED }

    /**
     * reason() keeps only the first non-NONE value; exception() and encoderState() map start
     * exceptions and encoder state strings onto these constants.
     */
    enum Reason { NONE, EXPLICIT_STOP_REQUESTED, PROJECTION_CALLBACK,
                  START_SECURITY_EXCEPTION, START_ARGUMENT_EXCEPTION,
                  START_STATE_EXCEPTION, START_OTHER_EXCEPTION,
                  SERVER_LISTENER_ERROR, ENCODER_GEOMETRY_CHANGED,
                  ENCODER_REPLACEMENT_REQUIRED, ENCODER_WEAK_VIEWER,
                  ENCODER_SETTINGS_CHANGED, ENCODER_WIRE_CAP_CHANGED,
                  ENCODER_LISTENER_ERROR_UNKNOWN, UNSPECIFIED_STOP }

    /**
     * encoderStage() stops advancing this once an encoder failure is recorded, so the snapshot
     * shows the stage where initialisation failed.
     */
    enum EncoderStage { NOT_STARTED, THREAD_START, INPUT_VALIDATION,
                        ENCODER_SELECTION, TIER_PLAN, PROFILE_SELECTION,
                        CODEC_CREATE, FORMAT_BUILD, CODEC_CONFIGURE,
                        INPUT_SURFACE_CREATE, CODEC_START, TIER_READY,
                        VIRTUAL_DISPLAY_CREATE, VIRTUAL_DISPLAY_CREATED,
                        QUALITY_NOTIFY, INITIALIZE_COMPLETE }

    /**
     * Shared by the start-failure slot and the separate callback slot;
     * DebugDirectEncoderFailure.classify produces these values from a throwable.
     */
    enum EncoderError { NONE, TIMEOUT, POST_REJECTED, CODEC_EXCEPTION,
                        ILLEGAL_ARGUMENT, ILLEGAL_STATE, SECURITY,
                        OUT_OF_MEMORY, LINKAGE, OTHER_RUNTIME, OTHER_ERROR,
                        UNKNOWN }

    /**
     * Every mutator compares its argument with this value, so only calls for the current attempt
     * change the ledger.
     */
    private long token;
    private long captureId;
    private String epoch;
    private long sessionMarker;
    private boolean selected;
    private long beginNs;
    private long updatedNs;
    private Stage stage = Stage.NOT_SELECTED;
    /**
     * Copy of stage taken when the first reason is accepted, and null until then; it becomes
     * reason_stage in the snapshot.
     */
    private Stage failureStage;
    private Reason reason = Reason.NONE;
    private EncoderStage encoderStage = EncoderStage.NOT_STARTED;
    private EncoderStage encoderFailureStage;
    private EncoderError encoderError = EncoderError.NONE;
    /**
     * Holds a value only when encoderError is CODEC_EXCEPTION; any other error stores null.
     */
    private Integer encoderCodecErrorCode;
    private EncoderError encoderCallbackError = EncoderError.NONE;
    private Integer encoderCallbackCodecErrorCode;
    /**
     * Zero means no callback error was recorded, and snapshot reports zero as null.
     */
    private long encoderCallbackObservedNs;
    private JSONObject firstWeak;
    private boolean weakObservationConfigured;

    /**
     * Overwrites every field for a new attempt; with selected false the stage is NOT_SELECTED and
     * every mutator returns early until the next begin.
     */
    synchronized void begin(long token, long captureId, String epoch,
            long sessionMarker, boolean selected, long nowNs) {
        this.token = token;
        this.captureId = captureId;
        this.epoch = epoch;
        this.sessionMarker = sessionMarker;
        this.selected = selected;
        beginNs = nowNs;
        updatedNs = nowNs;
        stage = selected ? Stage.REQUEST_ACCEPTED : Stage.NOT_SELECTED;
        failureStage = null;
        reason = Reason.NONE;
        encoderStage = EncoderStage.NOT_STARTED;
        encoderFailureStage = null;
        encoderError = EncoderError.NONE;
        encoderCodecErrorCode = null;
        encoderCallbackError = EncoderError.NONE;
        encoderCallbackCodecErrorCode = null;
        encoderCallbackObservedNs = 0L;
        firstWeak = null;
        weakObservationConfigured = false;
    }

    /**
     * Last writer wins, so a late call for the same token can move the stage backwards.
     */
    synchronized void stage(long token, Stage next, long nowNs) {
        if (!selected || this.token != token || next == null) return;
        stage = next;
        updatedNs = nowNs;
    }

    /**
     * First reason wins: if PROJECTION_CALLBACK arrives while stage is SERVER_START, a later
     * EXPLICIT_STOP_REQUESTED is ignored and reason_stage stays SERVER_START.
     */
    synchronized void reason(long token, Reason next, long nowNs) {
        if (!selected || this.token != token || next == null || next == Reason.NONE
                || reason != Reason.NONE) return;
        reason = next;
        failureStage = stage;
        updatedNs = nowNs;
    }

    /**
     * Once encoderFailure has set an error, further stage updates are ignored, keeping
     * encoderStage equal to encoderFailureStage.
     */
    synchronized void encoderStage(long token, EncoderStage next, long nowNs) {
        if (!selected || this.token != token || next == null
                || encoderError != EncoderError.NONE) return;
        encoderStage = next;
        updatedNs = nowNs;
    }

    /**
     * Only the first non-NONE failure is stored; its stage is captured before the error is set,
     * and the codec code is discarded unless the error is CODEC_EXCEPTION.
     */
    synchronized void encoderFailure(long token, EncoderError next,
            Integer codecErrorCode, long nowNs) {
        if (!selected || this.token != token || next == null
                || next == EncoderError.NONE || encoderError != EncoderError.NONE) return;
        encoderFailureStage = encoderStage;
        encoderError = next;
        encoderCodecErrorCode = next == EncoderError.CODEC_EXCEPTION
                ? codecErrorCode : null;
        updatedNs = nowNs;
    }

    /**
     * Kept apart from encoderFailure and does not freeze encoderStage; only the first callback
     * error and its observation time are stored.
     */
    synchronized void encoderCallback(long token, EncoderError next,
            Integer codecErrorCode, long nowNs) {
        if (!selected || this.token != token || next == null
                || next == EncoderError.NONE
                || encoderCallbackError != EncoderError.NONE) return;
        encoderCallbackError = next;
        encoderCallbackCodecErrorCode = next == EncoderError.CODEC_EXCEPTION
                ? codecErrorCode : null;
        encoderCallbackObservedNs = nowNs;
        updatedNs = nowNs;
    }

    /**
     * Only the first payload is kept, and none is accepted once the stage is STOPPING or
     * STOP_COMPLETED.
     */
    synchronized void weak(long token, JSONObject payload, long nowNs) throws JSONException {
        if (!selected || this.token != token || payload == null || firstWeak != null
                || stage == Stage.STOPPING || stage == Stage.STOP_COMPLETED) return;
        // Keep an independent copy so later changes by the caller are not shared.
        firstWeak = new JSONObject(payload.toString());
        updatedNs = nowNs;
    }

    /**
     * Can set or clear the flag repeatedly and leaves updatedNs untouched.
     */
    synchronized void weakConfigured(long token, boolean configured) {
        if (selected && this.token == token) weakObservationConfigured = configured;
    }

    /**
     * instanceof also matches subclasses; any exception that is none of the three types maps to
     * START_OTHER_EXCEPTION.
     */
    static Reason exception(Exception error) {
        if (error instanceof SecurityException) return Reason.START_SECURITY_EXCEPTION;
        if (error instanceof IllegalArgumentException) return Reason.START_ARGUMENT_EXCEPTION;
        if (error instanceof IllegalStateException) return Reason.START_STATE_EXCEPTION;
        return Reason.START_OTHER_EXCEPTION;
    }

    /**
     * The literal is the receiver of equals, so a null or unrecognised state maps to
     * ENCODER_LISTENER_ERROR_UNKNOWN.
     */
    static Reason encoderState(String state) {
        if ("stopped-capture-geometry-changed".equals(state)) return Reason.ENCODER_GEOMETRY_CHANGED;
        if ("stopped-encoder-replacement-required".equals(state)) return Reason.ENCODER_REPLACEMENT_REQUIRED;
        if ("stopped-weak-viewer".equals(state)) return Reason.ENCODER_WEAK_VIEWER;
        if ("stopped-settings-changed".equals(state)) return Reason.ENCODER_SETTINGS_CHANGED;
        if ("stopped-wire-cap-changed".equals(state)) return Reason.ENCODER_WIRE_CAP_CHANGED;
        return Reason.ENCODER_LISTENER_ERROR_UNKNOWN;
    }

    /**
     * A snapshot is valid only for a selected attempt with positive token, captureId and
     * sessionMarker and an epoch equal to liveEpoch; an attempt from another epoch reads as
     * UNKNOWN.
     */
    synchronized JSONObject snapshot(String liveEpoch) throws JSONException {
        boolean valid = selected
                && token > 0L
                && captureId > 0L
                && sessionMarker > 0L
                && epoch != null
                && epoch.equals(liveEpoch);
        // Valid snapshots report each value, while invalid ones give null for ids and times and
        // UNKNOWN for enum fields; the scope strings and first_weak_capacity are constant.
        return new JSONObject()
                .put("schema", "evvevel-debug-direct-lifecycle/1")
                .put("state", valid ? "OBSERVED" : "UNKNOWN")
                .put("capture_id", valid ? captureId : JSONObject.NULL)
                .put("process_epoch", valid ? epoch : JSONObject.NULL)
                .put("session_marker", valid ? sessionMarker : JSONObject.NULL)
                .put("begin_ns", valid ? beginNs : JSONObject.NULL)
                .put("updated_ns", valid ? updatedNs : JSONObject.NULL)
                .put("stage", valid ? stage.name() : "UNKNOWN")
                .put("reason", valid ? reason.name() : "UNKNOWN")
                .put("reason_stage", valid && failureStage != null
                        ? failureStage.name() : JSONObject.NULL)
                .put("reason_scope", "first-observed-event-not-necessarily-root-cause")
                .put("encoder_init_stage", valid ? encoderStage.name() : "UNKNOWN")
                .put("encoder_init_error", valid ? encoderError.name() : "UNKNOWN")
                .put("encoder_init_error_stage", valid && encoderFailureStage != null
                        ? encoderFailureStage.name() : JSONObject.NULL)
                .put("encoder_codec_error_code", valid && encoderCodecErrorCode != null
                        ? encoderCodecErrorCode : JSONObject.NULL)
                .put("encoder_error_scope",
                        "start-wait-outcome-last-observed-stage-timeout-and-callbacks-not-root-cause")
                .put("encoder_callback_error",
                        valid ? encoderCallbackError.name() : "UNKNOWN")
                .put("encoder_callback_error_code",
                        valid && encoderCallbackCodecErrorCode != null
                                ? encoderCallbackCodecErrorCode : JSONObject.NULL)
                .put("encoder_callback_observed_ns",
                        valid && encoderCallbackObservedNs > 0L
                                ? encoderCallbackObservedNs : JSONObject.NULL)
                .put("encoder_callback_scope",
                        "first-callback-observation-candidate-identity-and-final-effect-UNKNOWN")
                .put("first_weak_state", valid
                        ? (firstWeak == null ? "NOT_OBSERVED_OR_UNKNOWN" : "OBSERVED")
                        : "UNKNOWN")
                .put("first_weak", valid && firstWeak != null
                        ? firstWeak : JSONObject.NULL)
                .put("first_weak_capacity", 1)
                .put("first_weak_probe", valid && weakObservationConfigured
                        ? "CONFIGURED" : "UNKNOWN")
                .put("scope", "debug-process-lifecycle-only-no-presentation-or-stop-completion-proof");
    }
}
