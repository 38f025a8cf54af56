/*
 * Accumulates wall-clock and thread-CPU time for one access unit. The constructor records start
 * clocks, then callers report intervals through encoded, sink, parked, socket and accounted, and
 * finish closes the trace; once complete, every recording method does nothing. Each interval is
 * summed into per-phase totals, and bad or overflowing intervals are counted instead of added. The
 * derived phase values subtract those totals through difference and return -1 whenever any input
 * is unknown. appendJson writes a single JSON object of raw totals and derived values.
 */
package com.evvevel.app;

/**
 * Per-AU trace with a conservative partition:
 * TOTAL = OUTSIDE_ENCODE + ENCODE_OUTSIDE_SINK + PARK + SOCKET + ACCOUNTING + GUARD_AND_SINK_OTHER.
 * PARK/SOCKET/ACCOUNTING live inside sink; GUARD_AND_SINK_OTHER is the residual.
 * CPU is valid only when every interval was paired on the owner thread.
 */
final class SenderWorkTrace {
    final long startNs;
    final long startCpuNs;
    final long ownerThreadId;
    long endNs;
    /**
     * -1 until finish supplies the end CPU reading.
     */
    long endCpuNs = -1L;
    long endThreadId = -1L;
    boolean complete;

    long encodeCalls, encodeWallNs, encodeCpuNs;
    long sinkCalls, sinkWallNs, sinkCpuNs;
    long parkCalls, parkRequestedNs, parkWallNs, parkCpuNs;
    long parkPositiveExcessNs, maxParkExcessNs;
    long socketAttempts, socketWallNs, socketCpuNs;
    long socketSuccesses, socketFailures;
    long accountingCalls, accountingWallNs, accountingCpuNs;
    /**
     * Any nonzero count turns the matching derived wall or CPU values into -1.
     */
    long invalidIntervals, invalidCpuIntervals;

    SenderWorkTrace(long startNs, long startCpuNs, long ownerThreadId) {
        this.startNs = startNs;
        this.startCpuNs = startCpuNs;
        this.ownerThreadId = ownerThreadId;
    }

    private long elapsed(long startNs, long endNs) {
        // A negative start or a reversed interval is counted as invalid and adds 0.
        if (startNs < 0 || endNs < startNs) {
            invalidIntervals++;
            return 0L;
        }
        try {
            return Math.subtractExact(endNs, startNs);
        } catch (ArithmeticException e) {
            invalidIntervals++;
            return 0L;
        }
    }

    private long add(long total, long value) {
        // On overflow the old total is kept and both invalid counters rise, so wall and CPU
        // derived values all become unknown.
        try { return Math.addExact(total, value); }
        catch (ArithmeticException e) { invalidIntervals++; invalidCpuIntervals++; return total; }
    }

    private long cpu(long startCpu, long endCpu, long threadId) {
        // Thread CPU counters are per thread, so an interval from another thread is rejected. The
        // short overloads pass -1 starts, so any call through them invalidates every CPU-derived
        // value.
        if (threadId != ownerThreadId || startCpu < 0 || endCpu < startCpu) {
            invalidCpuIntervals++;
            return 0L;
        }
        try { return Math.subtractExact(endCpu, startCpu); }
        catch (ArithmeticException e) { invalidCpuIntervals++; return 0L; }
    }

    /**
     * Adds the cost of the counter-update body itself, measured from the bodyStart the caller took
     * before updating.
     */
    private void observed(long bodyStartNs) {
        observerUpdates++;
        long bodyEndNs = System.nanoTime();
        // Count only the monotonic wall time spent inside the counter update body.
        if (bodyEndNs >= bodyStartNs) observerBodyWallNs = add(observerBodyWallNs, bodyEndNs - bodyStartNs);
    }

    long observerUpdates, observerBodyWallNs;

    void encoded(long startNs, long endNs) {
        encoded(startNs, endNs, -1L, -1L, ownerThreadId);
    }

    void encoded(long startNs, long endNs, long startCpu, long endCpu, long threadId) {
        // The clock is read only while the trace is still recording.
        long bodyStart = complete ? 0L : System.nanoTime();
        if (!complete) {
            encodeCalls++;
            encodeWallNs = add(encodeWallNs, elapsed(startNs, endNs));
            encodeCpuNs = add(encodeCpuNs, cpu(startCpu, endCpu, threadId));
            observed(bodyStart);
        }
    }

    void sink(long startNs, long endNs) {
        sink(startNs, endNs, -1L, -1L, ownerThreadId);
    }

    void sink(long startNs, long endNs, long startCpu, long endCpu, long threadId) {
        long bodyStart = complete ? 0L : System.nanoTime();
        if (!complete) {
            sinkCalls++;
            sinkWallNs = add(sinkWallNs, elapsed(startNs, endNs));
            sinkCpuNs = add(sinkCpuNs, cpu(startCpu, endCpu, threadId));
            observed(bodyStart);
        }
    }

    void parked(long requestedNs, long startNs, long endNs) {
        parked(requestedNs, startNs, endNs, -1L, -1L, ownerThreadId);
    }

    void parked(long requestedNs, long startNs, long endNs, long startCpu, long endCpu, long threadId) {
        long bodyStart = complete ? 0L : System.nanoTime();
        if (!complete) {
            long actual = elapsed(startNs, endNs);
            // Excess is time slept beyond the request, with a negative request treated as 0; e.g.
            // 1 ms requested and 1.3 ms slept gives 300 µs.
            long excess = Math.max(0L, actual - Math.max(0L, requestedNs));
            parkCalls++;
            parkRequestedNs = add(parkRequestedNs, Math.max(0L, requestedNs));
            parkWallNs = add(parkWallNs, actual);
            parkCpuNs = add(parkCpuNs, cpu(startCpu, endCpu, threadId));
            parkPositiveExcessNs = add(parkPositiveExcessNs, excess);
            maxParkExcessNs = Math.max(maxParkExcessNs, excess);
            observed(bodyStart);
        }
    }

    void socket(long startNs, long endNs, boolean success) {
        socket(startNs, endNs, -1L, -1L, ownerThreadId, success);
    }

    void socket(long startNs, long endNs, long startCpu, long endCpu, long threadId, boolean success) {
        long bodyStart = complete ? 0L : System.nanoTime();
        if (!complete) {
            socketAttempts++;
            socketWallNs = add(socketWallNs, elapsed(startNs, endNs));
            socketCpuNs = add(socketCpuNs, cpu(startCpu, endCpu, threadId));
            // Every attempt counts toward exactly one of successes or failures.
            if (success) socketSuccesses++; else socketFailures++;
            observed(bodyStart);
        }
    }

    void accounted(long startNs, long endNs, long startCpu, long endCpu, long threadId) {
        long bodyStart = complete ? 0L : System.nanoTime();
        if (!complete) {
            accountingCalls++;
            accountingWallNs = add(accountingWallNs, elapsed(startNs, endNs));
            accountingCpuNs = add(accountingCpuNs, cpu(startCpu, endCpu, threadId));
            observed(bodyStart);
        }
    }

    void finish(long endNs, long endCpuNs, long endThreadId) {
        // The first finish wins; later calls cannot move the end point.
        if (complete) return;
        this.endNs = endNs;
        this.endCpuNs = endCpuNs;
        this.endThreadId = endThreadId;
        complete = true;
    }

    /**
     * -1 before finish or when the end is earlier than the start.
     */
    long wallNs() { return complete && endNs >= startNs ? endNs - startNs : -1L; }
    long cpuNs() {
        // CPU totals are valid only when finish ran on the owner thread and both readings are
        // ordered.
        return complete && endThreadId == ownerThreadId && startCpuNs >= 0 && endCpuNs >= startCpuNs
                ? endCpuNs - startCpuNs : -1L;
    }
    /**
     * Subtracts the parts in order and fails with -1 if the total or any part is negative or a
     * part exceeds what remains; e.g. 10 minus 4 and 3 gives 3, while 10 minus 4 and 7 gives -1.
     */
    private long difference(long total, long... parts) {
        long value = total;
        if (value < 0) return -1L;
        for (long part : parts) {
            if (part < 0 || part > value) return -1L;
            value -= part;
        }
        return value;
    }

    long encodeOutsideSinkNs() {
        // Time spent in encode calls but not in the nested sink calls.
        return complete && invalidIntervals == 0 ? difference(encodeWallNs, sinkWallNs) : -1L;
    }

    long guardAndSinkOtherNs() {
        // Residual sink time after park, socket and accounting are removed.
        return complete && invalidIntervals == 0
                ? difference(sinkWallNs, parkWallNs, socketWallNs, accountingWallNs) : -1L;
    }

    long outsideEncodeNs() {
        return complete && invalidIntervals == 0 ? difference(wallNs(), encodeWallNs) : -1L;
    }

    long encodeOutsideSinkCpuNs() {
        return complete && invalidCpuIntervals == 0 ? difference(encodeCpuNs, sinkCpuNs) : -1L;
    }

    long guardAndSinkOtherCpuNs() {
        return complete && invalidCpuIntervals == 0
                ? difference(sinkCpuNs, parkCpuNs, socketCpuNs, accountingCpuNs) : -1L;
    }

    long outsideEncodeCpuNs() {
        return complete && invalidCpuIntervals == 0 ? difference(cpuNs(), encodeCpuNs) : -1L;
    }

    long unattributedNs() {
        if (!complete || invalidIntervals != 0) return -1L;
        // E.g. 10 ms wall, 6 ms encode, 4 ms sink, 1 ms park and 2 ms socket: 10 − 2 − 1 − 2 = 5
        // ms. A -1 from encodeOutsideSinkNs fails difference as a negative part.
        return difference(wallNs(), encodeOutsideSinkNs(), parkWallNs, socketWallNs);
    }

    void appendJson(StringBuilder out) {
        // Counts recording calls plus one; each counts as two clock samples.
        long observedCalls = encodeCalls + 1L + sinkCalls + parkCalls + socketAttempts + accountingCalls;
        // CPU totals print as -1 once any CPU interval is invalid, while wall totals always print
        // raw. The wall-sample count also adds observerUpdates.
        out.append("{\"state\":\"").append(complete ? "COMPLETE" : "INCOMPLETE_UNKNOWN")
                .append("\",\"schema\":2")
                .append(",\"scope\":\"DEQUEUED_AU_TO_TERMINAL_RECORDING\"")
                .append(",\"wall_start_ns\":").append(startNs).append(",\"wall_end_ns\":").append(endNs)
                .append(",\"wall_ns\":").append(wallNs())
                .append(",\"java_thread_id\":").append(ownerThreadId)
                .append(",\"thread_cpu_ns\":").append(cpuNs())
                .append(",\"cpu_scope\":\"SAME_THREAD_PAIRED_COUNTERS_PHASE_UNKNOWN_IF_ANY_INVALID\"")
                .append(",\"encode_calls\":").append(encodeCalls)
                .append(",\"encode_wall_ns\":").append(encodeWallNs)
                .append(",\"encode_thread_cpu_ns\":").append(invalidCpuIntervals == 0 ? encodeCpuNs : -1L)
                .append(",\"sink_calls\":").append(sinkCalls)
                .append(",\"sink_wall_ns\":").append(sinkWallNs)
                .append(",\"sink_thread_cpu_ns\":").append(invalidCpuIntervals == 0 ? sinkCpuNs : -1L)
                .append(",\"encode_outside_sink_wall_ns\":").append(encodeOutsideSinkNs())
                .append(",\"encode_outside_sink_thread_cpu_ns\":").append(encodeOutsideSinkCpuNs())
                .append(",\"prepare_scope\":\"CRC_FEC_PACKETIZATION_AND_OTHER_ENCODE_CALL_WORK_INCLUDING_SCHEDULING\"")
                .append(",\"park_calls\":").append(parkCalls)
                .append(",\"park_requested_ns\":").append(parkRequestedNs)
                .append(",\"park_wall_ns\":").append(parkWallNs)
                .append(",\"park_thread_cpu_ns\":").append(invalidCpuIntervals == 0 ? parkCpuNs : -1L)
                .append(",\"park_positive_excess_sum_ns\":").append(parkPositiveExcessNs)
                .append(",\"park_max_excess_ns\":").append(maxParkExcessNs)
                .append(",\"socket_attempts\":").append(socketAttempts)
                .append(",\"socket_successes\":").append(socketSuccesses)
                .append(",\"socket_failures\":").append(socketFailures)
                .append(",\"socket_call_wall_ns\":").append(socketWallNs)
                .append(",\"socket_thread_cpu_ns\":").append(invalidCpuIntervals == 0 ? socketCpuNs : -1L)
                .append(",\"accounting_calls\":").append(accountingCalls)
                .append(",\"accounting_wall_ns\":").append(accountingWallNs)
                .append(",\"accounting_thread_cpu_ns\":").append(invalidCpuIntervals == 0 ? accountingCpuNs : -1L)
                .append(",\"guard_and_sink_other_wall_ns\":").append(guardAndSinkOtherNs())
                .append(",\"guard_and_sink_other_thread_cpu_ns\":").append(guardAndSinkOtherCpuNs())
                .append(",\"guard_scope\":\"SINK_MINUS_PARK_SOCKET_ACCOUNTING_INCLUDES_QUIET_RECHECK_LOCKS_PACKET_CONSTRUCTION_LOOP_AND_OBSERVER_UNKNOWN\"")
                .append(",\"outside_encode_wall_ns\":").append(outsideEncodeNs())
                .append(",\"outside_encode_thread_cpu_ns\":").append(outsideEncodeCpuNs())
                .append(",\"partition\":\"TOTAL=OUTSIDE_ENCODE+ENCODE_OUTSIDE_SINK+PARK+SOCKET+ACCOUNTING+GUARD_AND_SINK_OTHER_WHEN_VALID\"")
                .append(",\"unattributed_wall_ns\":").append(unattributedNs())
                .append(",\"invalid_intervals\":").append(invalidIntervals)
                .append(",\"invalid_cpu_intervals\":").append(invalidCpuIntervals)
                .append(",\"cpu_counter_samples_from_observed_calls\":").append(observedCalls * 2L)
                .append(",\"wall_clock_samples_from_observed_calls\":")
                .append((encodeCalls + 1L + sinkCalls + parkCalls + socketAttempts + accountingCalls
                        + observerUpdates) * 2L)
                .append(",\"clock_sampling_cost\":\"UNKNOWN;COUNTS_NOT_WALL_COST;ONLY_COMPLETE_OBSERVED_CALLS\"")
                .append(",\"observer_updates\":").append(observerUpdates)
                .append(",\"observer_update_body_wall_ns\":").append(observerBodyWallNs)
                .append(",\"observer_cost_scope\":\"OVERLAPPING_COUNTER_BODY_SUBSET_NOT_ADDED_TO_PARTITION;CLOCK_CPU_SAMPLING_CALL_COST_NOT_ISOLATED\"")
                .append(",\"scheduling_cause\":\"UNKNOWN\",\"includes_observer_cost\":true}");
    }
}
