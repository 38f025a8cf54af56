/*
 * Records timing for one native factory attempt, in the order begin, finish, returned. begin
 * allocates an array with one slot per NATIVE_FIELDS name, each set to -1. nativeOutput hands out
 * that same array, so writes into it are seen by the Snapshot that returned builds after checking
 * that the timestamps do not decrease. Snapshot copies the values and renders one attempt as JSON,
 * while Ledger adds snapshots into totals and keeps only the latest.
 */
package com.evvevel.app;

import java.util.Arrays;

/** Fixed-size native factory creation timing accumulator. */
final class NativeFactoryTiming {
    /**
     * The array index is the field position: nativeWall reads index 0 as the begin and index 1 as
     * the end, and json writes the slots in this order. There are 22 names, which sets the array
     * length.
     */
    static final String[] NATIVE_FIELDS = {
            "factory_begin_ns", "factory_end_ns", "window_egl_begin_ns", "window_egl_end_ns",
            "init_gl_begin_ns", "init_gl_end_ns", "hint_resolve_begin_ns", "hint_resolve_end_ns",
            "hint_begin_ns", "hint_end_ns", "device_api_level", "hint_symbol_queried_flag",
            "hint_symbol_present_flag", "hint_status", "final_contract_ns",
            "factory_success_flag", "cleanup_begin_ns", "cleanup_end_ns",
            "requested_hint_mode", "egl_width", "egl_height", "abi_version"
    };

    private long[] nativeValues;
    /**
     * -1 means not recorded, and json writes it unchanged.
     */
    private long begin = -1L, finish = -1L, returned = -1L, javaCleanupBegin = -1L, javaCleanupEnd = -1L;
    private long ownerThread = -1L;
    private int succeeded = -1, previouslyLoaded = -1;

    /**
     * A second call throws, so each instance times exactly one attempt.
     */
    void begin(long monotonicNs, boolean nativeLibraryPreviouslyLoaded,
               long creatingThreadId) {
        if (begin != -1L) throw new IllegalStateException("factory attempt already began");
        begin = monotonicNs; previouslyLoaded = nativeLibraryPreviouslyLoaded ? 1 : 0;
        ownerThread = creatingThreadId;
        nativeValues = new long[NATIVE_FIELDS.length];
        Arrays.fill(nativeValues, -1L);
    }

    /**
     * Returns the live array, not a copy, and null before begin.
     */
    long[] nativeOutput() { return nativeValues; }

    void javaCleanupBegin(long nanos) { javaCleanupBegin = nanos; }
    void javaCleanupEnd(long nanos) { javaCleanupEnd = nanos; }

    /**
     * Unguarded; a later call overwrites the time and the success flag.
     */
    void finish(long monotonicNs, boolean success) { finish = monotonicNs; succeeded = success ? 1 : 0; }

    /**
     * Rejects a second call, a missing begin, finish before begin (an unset finish of -1 fails
     * here) and a return before finish. Example: begin 100, finish 150, return 160 passes; return
     * 140 throws.
     */
    Snapshot returned(long monotonicNs, long attemptId, int configGeneration,
                      int referenceGeneration, int backendGeneration, int hintMode) {
        if (returned != -1L || begin < 0L || finish < begin || monotonicNs < finish)
            throw new IllegalStateException("factory attempt timing/order invalid");
        returned = monotonicNs;
        return new Snapshot(attemptId, configGeneration, referenceGeneration, backendGeneration,
                hintMode, begin, finish, returned, succeeded, javaCleanupBegin, javaCleanupEnd,
                previouslyLoaded, ownerThread, nativeValues);
    }

    /**
     * values is cloned, so writes to the accumulator's array after the snapshot are not seen in
     * it.
     */
    static final class Snapshot {
        final long id, begin, finish, returned, javaCleanupBegin, javaCleanupEnd, ownerThread;
        final int config, reference, backend, mode, succeeded, previouslyLoaded;
        private final long[] values;
        Snapshot(long id, int config, int reference, int backend, int mode,
                 long begin, long finish, long returned, int succeeded, long cleanupBegin,
                 long cleanupEnd, int previouslyLoaded, long ownerThread, long[] values) {
            this.id = id; this.config = config; this.reference = reference; this.backend = backend;
            this.mode = mode; this.begin = begin; this.finish = finish; this.returned = returned;
            this.succeeded = succeeded; this.javaCleanupBegin = cleanupBegin;
            this.javaCleanupEnd = cleanupEnd; this.previouslyLoaded = previouslyLoaded;
            this.ownerThread = ownerThread;
            this.values = values == null ? null : values.clone();
        }
        /**
         * The index must be below NATIVE_FIELDS.length, or the array access throws.
         */
        long nativeValue(int index) { return values == null ? -1L : values[index]; }
        long javaWall() { return returned - begin; }
        /**
         * Example: begin 1000 and end 1600 give 600; a begin of -1, or an end before the begin,
         * gives -1.
         */
        long nativeWall() {
            long nativeBegin = nativeValue(0), nativeEnd = nativeValue(1);
            return nativeBegin < 0L || nativeEnd < nativeBegin ? -1L : nativeEnd - nativeBegin;
        }
        /**
         * Built by hand without escaping, which is enough because every value written is a number
         * or null.
         */
        String json() {
            StringBuilder json = new StringBuilder("{\"attempt_id\":")
                    .append(id).append(",\"config_generation\":").append(config)
                    .append(",\"reference_generation\":").append(reference)
                    .append(",\"backend_generation\":").append(backend)
                    .append(",\"requested_hint_mode\":").append(mode)
                    .append(",\"java_create_begin_ns\":").append(begin)
                    .append(",\"java_create_finally_ns\":").append(finish)
                    .append(",\"caller_return_ns\":").append(returned)
                    .append(",\"java_create_success_flag\":").append(succeeded)
                    .append(",\"jni_previously_loaded_flag\":").append(previouslyLoaded)
                    .append(",\"java_owner_thread_id\":").append(ownerThread)
                    .append(",\"java_cleanup_begin_ns\":").append(javaCleanupBegin)
                    .append(",\"java_cleanup_end_ns\":").append(javaCleanupEnd).append(",\"native\":");
            if (values == null) json.append("null");
            else {
                json.append('{');
                for (int i = 0; i < NATIVE_FIELDS.length; i++) {
                    if (i != 0) json.append(',');
                    json.append('"').append(NATIVE_FIELDS[i]).append("\":").append(values[i]);
                }
                json.append('}');
            }
            return json.append(",\"allocated_buffers\":null,\"allocation_bytes\":null,")
                    .append("\"jit_driver_cache\":null}").toString();
        }
    }

    /**
     * Synchronized totals shared by all attempts; only the latest snapshot is kept.
     */
    static final class Ledger {
        private long attempts, successes, failures, javaWall, nativeKnown, nativeUnknown,
                nativeWall, firstInputs;
        private Snapshot latest;
        /**
         * Only peeks: the count rises in record, so repeated calls before record return the same
         * id.
         */
        synchronized long nextId() { return attempts + 1L; }
        synchronized void record(Snapshot snapshot) {
            // Any succeeded value other than 1, including -1, counts as a failure.
            attempts++; if (snapshot.succeeded == 1) successes++; else failures++;
            javaWall += snapshot.javaWall(); long wall = snapshot.nativeWall();
            if (wall < 0L) nativeUnknown++; else { nativeKnown++; nativeWall += wall; }
            latest = snapshot;
        }
        synchronized void firstInput() { firstInputs++; }
        /**
         * successes - firstInputs goes negative if firstInput is called more often than successes
         * are recorded. The overwritten count is attempts - 1 with a floor of 0; for example, 3
         * attempts give 2 details replaced by the latest.
         */
        synchronized String json() {
            StringBuilder json = new StringBuilder("{\"attempts\":")
                    .append(attempts).append(",\"successes\":").append(successes)
                    .append(",\"failures\":").append(failures)
                    .append(",\"java_create_total_wall_ns\":").append(javaWall)
                    .append(",\"native_factory_known_count\":").append(nativeKnown)
                    .append(",\"native_factory_UNKNOWN_count\":").append(nativeUnknown)
                    .append(",\"native_factory_total_wall_ns\":").append(nativeWall)
                    .append(",\"successful_bound_first_inputs\":")
                    .append(firstInputs)
                    .append(",\"successful_without_bound_first_input_so_far\":")
                    .append(successes - firstInputs)
                    .append(",\"overwritten_detail_count\":").append(Math.max(0L, attempts - 1L))
                    .append(",\"latest\":").append(latest == null ? "null" : latest.json());
            return json.append('}').toString();
        }
    }
}
