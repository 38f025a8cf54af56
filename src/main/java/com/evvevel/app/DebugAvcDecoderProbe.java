/*
 * Runs one capability query at a time on a supplied executor, and callers poll the outcome as JSON
 * by request id. start records the id and the start time from the injected clock, marks the run in
 * flight, and hands run to the executor. run calls the query off the caller's thread. Under the
 * object lock, it then stores either the result or a failure code, but only if its id is still the
 * current one. status reads the same shared fields under that lock.
 */
package com.evvevel.app;

import java.util.concurrent.Executor;
import java.util.function.LongSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-worker, fire-and-poll AVC declaration probe with a fixed deadline.
 */
final class DebugAvcDecoderProbe {
    /**
     * Deadline of 15,000,000,000 clock units, which is 15 s if the clock reads nanoseconds; both
     * run and status compare against it.
     */
    static final long TIMEOUT_NS = 15_000_000_000L;

    /**
     * Blocking capability source called on the executor thread; a null return is recorded as
     * NULL_RESULT.
     */
    interface Query {
        CommonAvcFormat.Caps probe();
    }

    private final Executor executor; private final Query query; private final LongSupplier clock;
    private long id;
    private boolean inFlight;
    private long started, ended; private boolean expired; private CommonAvcFormat.Caps caps; private String failure;
    DebugAvcDecoderProbe(Executor executor, Query query, LongSupplier clock) {
        if (executor == null || query == null || clock == null) throw new IllegalArgumentException("missing probe dependency");
        this.executor = executor; this.query = query; this.clock = clock;
    }

    /**
     * Refusals leave state untouched: INVALID_REQUEST for ids of zero or less, BUSY while a run is
     * in flight, and DUPLICATE_REQUEST when the id repeats the last accepted one.
     */
    synchronized String start(long requestId) {
        if (requestId <= 0) return "INVALID_REQUEST";
        if (inFlight) return "BUSY";
        if (id == requestId) return "DUPLICATE_REQUEST";
        id = requestId; started = clock.getAsLong(); ended = 0; expired = false;
        caps = null; failure = null; inFlight = true;
        // Captured id lets a finished run tell whether it is still the current request.
        final long run = id;
        try { executor.execute(() -> run(run)); return "STARTED"; }
        catch (RuntimeException | LinkageError | OutOfMemoryError e) {
            // If the executor rejects the task, the run closes at once; the id stays set, so
            // status for it reports UNKNOWN with reason EXECUTOR_FAILED.
            inFlight = false; ended = clock.getAsLong(); failure = "EXECUTOR_FAILED"; return "UNKNOWN";
        }
    }

    private void run(long runId) { CommonAvcFormat.Caps result = null; String error = null;
        try { result = query.probe(); if (result == null) error = "NULL_RESULT"; }
        catch (RuntimeException | LinkageError | OutOfMemoryError e) { error = "PROBE_FAILED"; }
        synchronized (this) { if (runId != id) return; ended = clock.getAsLong(); inFlight = false;
            // A backwards clock also counts as expired; e.g. started 0 and ended 16,000,000,000
            // exceeds the deadline, so the result is dropped and failure becomes TIMEOUT.
            if (ended < started || ended - started > TIMEOUT_NS) expired = true;
            if (expired || error != null) { if (expired) error = "TIMEOUT"; failure = error; } else caps = result;
        }
    }

    synchronized JSONObject status(long requestId, int pid, String epoch) throws JSONException {
        long now = clock.getAsLong();
        // Expiry is latched while polling, so an overdue run reports TIMEOUT before its worker
        // returns; run never clears expired, so it records TIMEOUT too.
        if (inFlight && (now < started || now - started > TIMEOUT_NS)) expired = true;
        boolean exact = requestId > 0 && requestId == id;
        // Any other or non-positive id gets UNKNOWN with REQUEST_MISMATCH and nulls for every
        // per-run field.
        String state = !exact || expired ? "UNKNOWN" : inFlight ? "RUNNING" : caps != null && caps.known ? "OBSERVED" : "UNKNOWN";
        String reason = !exact ? "REQUEST_MISMATCH" : expired ? "TIMEOUT" : inFlight ? "IN_PROGRESS" : failure != null ? failure : caps != null && !caps.known ? caps.reason : "";
        return new JSONObject().put("schema", "evvevel-cli-avc-capabilities/1").put("state", state)
                .put("request_id", requestId).put("process_id", pid).put("process_epoch", epoch)
                .put("probe_start_ns", exact ? started : JSONObject.NULL)
                .put("probe_end_ns", exact && ended > 0 ? ended : JSONObject.NULL).put("reason", reason)
                .put("worker_in_flight", exact && inFlight)
                .put("capabilities", exact && caps != null && !expired ? caps.toJsonV2() : JSONObject.NULL)
                .put("scope", "default-decoder-hardware-declarations-not-measured-playback");
    }
}
