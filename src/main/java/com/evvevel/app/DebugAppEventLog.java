/*
 * Keeps a bounded, in-memory trail of debug command events, each an operation with a phase and an
 * optional request id. It serializes them to JSON with counters that show how much was dropped.
 * add appends under the instance lock and drops the oldest entry once 128 are held. The static
 * helpers map route, action and result strings onto the enums, and null or unrecognized strings
 * fall back to OTHER or OTHER_STAGE. The static snapshot reads CURRENT and returns only a
 * DEBUG_DISABLED marker while it is null.
 */
package com.evvevel.app;

import java.util.ArrayDeque;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DebugAppEventLog {
    static final class Entry {
        final long ordinal, atNs, requestId;
        final Op op; final Phase phase;
        Entry(long ordinal, long atNs, long requestId, Op op, Phase phase) {
            this.ordinal=ordinal; this.atNs=atNs; this.requestId=requestId;
            this.op=op; this.phase=phase;
        }
    }

    enum Op {
        SOURCE_STATUS, SOURCE_START, SOURCE_STOP, SOURCE_MODE,
        SOURCE_MEDIA, SOURCE_EXPERIMENT, SOURCE_WALL, VIEWER_STATUS,
        VIEWER_JOIN, VIEWER_LEAVE, OTHER
    }

    enum Phase {
        RECEIVED, ACCEPTED_NOT_COMPLETED, REJECTED, QUERY_OBSERVED,
        RESULT_UNKNOWN, EXCEPTION, SERVICE_OWNER_REJECTED,
        SERVICE_OWNER_ACCEPTED_NOT_COMPLETED, PERMISSION_GRANTED,
        PERMISSION_DENIED, CONNECTING, WAITING, PLAYING_REPORTED,
        RECONNECTING, STOP_REQUESTED, SOURCE_RUNNING_REPORTED,
        SOURCE_STOPPING_REPORTED, SOURCE_NOT_RUNNING_REPORTED,
        COMPLETED_REPORTED, FAILED_REPORTED, SUPERSEDED_UNKNOWN,
        OTHER_STAGE
    }

    private static final int CAPACITY = 128;
    private static final DebugAppEventLog CURRENT = null;

    /**
     * A new random value per instance, so snapshots from different runs can be told apart even
     * when ordinals restart at 1.
     */
    private final String processEpoch=UUID.randomUUID().toString();
    private final ArrayDeque<Entry> entries=new ArrayDeque<>();
    private long observed, overwritten;

    synchronized void add(Op operation, Phase operationPhase, long request,
        long nanoTime) {
        if (operation == null || operationPhase == null) return;
        // Eviction happens before the append, so size never exceeds 128. Overwritten counts every
        // dropped entry.
        if (entries.size() == CAPACITY) { entries.removeFirst(); overwritten++; }
        // Observed stops at Long.MAX_VALUE instead of wrapping, so ordinals stay positive. In that
        // case later entries repeat the same ordinal.
        if (observed < Long.MAX_VALUE) observed++;
        // Negative request ids are clamped to 0, and snapshot writes 0 as JSON null, so both mean
        // no request.
        entries.addLast(new Entry(observed, nanoTime, Math.max(0L, request),
            operation, operationPhase));
    }

    /**
     * Entries come out oldest first. Retained plus overwritten equals observed_total until
     * observed saturates.
     */
    synchronized JSONObject snapshot(int processId) throws JSONException {
        JSONArray array = new JSONArray();
        for (Entry entry : entries) {
            array.put(new JSONObject()
                .put("ordinal", entry.ordinal)
                .put("elapsed_ns", entry.atNs)
                .put("operation", entry.op.name())
                .put("phase", entry.phase.name())
                .put("request_id", entry.requestId > 0
                    ? entry.requestId : JSONObject.NULL));
        }
        return new JSONObject()
            .put("schema", "evvevel-debug-app-events/1")
            .put("process_id", processId > 0
                ? processId : JSONObject.NULL)
            .put("process_epoch", processEpoch)
            .put("clock", "System.nanoTime-process-boot-domain")
            .put("scope",
                "instrumented-debug-cli-events-only-not-all-android-logs")
            .put("capacity", CAPACITY).put("observed_total", observed)
            .put("retained", entries.size()).put("overwritten", overwritten)
            .put("events", array);
    }

    static void record(Op operation, Phase phase, long request) {
    }

    static JSONObject currentSnapshot(int processId) throws JSONException {
        DebugAppEventLog log = CURRENT;
        if (log == null) {
            return new JSONObject().put("state", "DEBUG_DISABLED");
        }
        return log.snapshot(processId);
    }

    /**
     * Route strings are compared with the literal first, so a null route returns OTHER without
     * throwing. Two routes can share one Op, such as start and start_experiment.
     */
    static Op source(String route) {
        if ("status".equals(route)) return Op.SOURCE_STATUS;
        if ("start".equals(route) || "start_experiment".equals(route)) {
            return Op.SOURCE_START;
        }
        if ("stop".equals(route)) return Op.SOURCE_STOP;
        if ("mode".equals(route) || "mode_bandwidth_fenced".equals(route)) {
            return Op.SOURCE_MODE;
        }
        if ("media".equals(route)) return Op.SOURCE_MEDIA;
        if ("experiment".equals(route)) return Op.SOURCE_EXPERIMENT;
        if ("wall_peers".equals(route) || "wall_scene".equals(route)) {
            return Op.SOURCE_WALL;
        }
        return Op.OTHER;
    }

    static Op viewer(String route) {
        if ("status".equals(route)) return Op.VIEWER_STATUS;
        if ("join".equals(route)) return Op.VIEWER_JOIN;
        if ("leave".equals(route)) return Op.VIEWER_LEAVE;
        return Op.OTHER;
    }

    /**
     * Example: action "capture_start" with result "waiting_ticket" gives SOURCE_START and WAITING.
     * A null action or result falls through to OTHER or OTHER_STAGE, and any "media_"-prefixed
     * action maps to SOURCE_MEDIA.
     */
    static void ledger(long request, String action, String result) {
        Op operation = Op.OTHER;
        if ("capture_start".equals(action)) operation = Op.SOURCE_START;
        else if ("capture_cancel".equals(action)) operation = Op.SOURCE_STOP;
        else if ("watch_join".equals(action)) operation = Op.VIEWER_JOIN;
        else if ("watch_leave".equals(action)) operation = Op.VIEWER_LEAVE;
        else if (action != null && action.startsWith("media_")) {
            operation = Op.SOURCE_MEDIA;
        }
        Phase phase = Phase.OTHER_STAGE;
        if ("permission_granted".equals(result)) {
            phase = Phase.PERMISSION_GRANTED;
        } else if ("permission_denied".equals(result)) {
            phase = Phase.PERMISSION_DENIED;
        } else if ("connecting".equals(result) ||
            "connection_started".equals(result)) {
            phase = Phase.CONNECTING;
        } else if ("waiting".equals(result) ||
            "waiting_surface".equals(result) ||
            "waiting_ticket".equals(result)) {
            phase = Phase.WAITING;
        } else if ("playing".equals(result)) {
            phase = Phase.PLAYING_REPORTED;
        } else if ("reconnecting".equals(result)) {
            phase = Phase.RECONNECTING;
        } else if ("stop_requested_unconfirmed".equals(result) ||
            "cancel_requested_unconfirmed".equals(result)) {
            phase = Phase.STOP_REQUESTED;
        } else if ("completed".equals(result)) {
            phase = Phase.COMPLETED_REPORTED;
        } else if ("superseded_outcome_unknown".equals(result)) {
            phase = Phase.SUPERSEDED_UNKNOWN;
        } else if ("post_failed".equals(result) ||
            "busy".equals(result) ||
            "invalid_input".equals(result) ||
            "invalid_host".equals(result) ||
            "invalid_code".equals(result) ||
            "launch_failed".equals(result)) {
            phase = Phase.FAILED_REPORTED;
        }
        record(operation, phase, request);
    }
}
