/*
 * Measures receive-side latency for a stream of numbered frames and keeps bounded debug records
 * that can be printed as single-line JSON. Per-sequence packet and completion times flow through
 * three bounded insertion-ordered maps into FrameTrace objects, which later stages fill with
 * decoder, native, pump, consumer and clock data before dumpFrames prints them. Samples rings keep
 * the last 256 positive durations and summarise them as percentiles. ReceiveEvents and
 * PresentationEvents are separate fixed-size ring buffers of flat long rows, each with its own
 * lock, totals and dump format. Readers always copy state under the lock, then format it outside
 * the lock.
 */
package com.evvevel.app;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds one receiver's pending and completed packet timing under this object's monitor; each
 * nested class synchronizes on its own instance, so locks are taken one object at a time.
 */
final class ReceiverTiming {
    /**
     * Doubles as the default trace capacity, the bound on remembered retired sequences and the
     * ring size of every Samples instance, so changing it changes all three.
     */
    static final int WINDOW = 256;
    /**
     * Upper bound on both the first-packet map and the completed-start map; the oldest inserted
     * entry is dropped first once either map goes past it.
     */
    static final int MAX_PENDING = 32;
    /**
     * The only trace capacity other than WINDOW that debugTraceCapacity will ever return.
     */
    static final int DEBUG_TRACE_CAPACITY = 4096;

    /**
     * Trace mode values; null is used by the helpers below as a third result meaning "not
     * granted".
     */
    enum TraceMode { DEFAULT, FRAMES }

    /**
     * Returns 4096 only when debug is set and the session value is an Integer exactly equal to
     * 4096; any other number, another boxed type such as Long, or null falls back to 256. For
     * example, an Integer of 1024 gives 256, not 1024.
     */
    static int debugTraceCapacity(boolean debug, Object sessionCapacity) {
        return debug && sessionCapacity instanceof Integer
                && ((Integer) sessionCapacity).intValue() == DEBUG_TRACE_CAPACITY
                ? DEBUG_TRACE_CAPACITY : WINDOW;
    }

    /**
     * A non-owner always gets DEFAULT; an owner gets FRAMES only when debug is on and the raw
     * value equals "frames", and otherwise gets null, so a caller must tell a refused owner
     * request apart from the non-owner default.
     */
    static TraceMode protectedTraceMode(boolean debug, boolean owner, Object raw) {
        if (!owner) return TraceMode.DEFAULT;
        return debug && "frames".equals(raw) ? TraceMode.FRAMES : null;
    }

    /**
     * Passes the requested mode through only when the ledger's current command is a "watch_join"
     * whose id equals a positive request id; a null request, a non-positive id, a missing snapshot
     * or any other command gives null.
     */
    static TraceMode ownedJoinTrace(
            TraceMode requested,
            long requestId,
            DebugCliLedger.Snapshot current) {
        return requested == null || requestId <= 0L || current == null
                || current.id != requestId || !"watch_join".equals(current.command)
                ? null
                : requested;
    }

    /**
     * Sequence to the nanoTime of its first packet, for frames not yet completed; insertion order
     * makes the first key the oldest, which is what the eviction loops rely on.
     */
    private final LinkedHashMap<Integer, Long> firstPackets = new LinkedHashMap<>();
    /**
     * Sequences already completed, used only as a set (values are always TRUE) so that late
     * packets of a finished frame do not start a new pending entry; it holds at most WINDOW keys.
     */
    private final LinkedHashMap<Integer, Boolean> retired = new LinkedHashMap<>();
    /**
     * First-packet times of completed frames, held until newFrame claims them; bounded to
     * MAX_PENDING so unclaimed entries age out.
     */
    private final LinkedHashMap<Integer, Long> completedStarts = new LinkedHashMap<>();
    /**
     * Ring of the most recent FrameTrace objects, oldest at the head, never longer than
     * traceCapacity.
     */
    private final ArrayDeque<FrameTrace> traces = new ArrayDeque<>();
    /**
     * Only assembly is recorded into by this class (in completed); the other Samples below are
     * package-visible and nothing in this class records into them.
     */
    final Samples assembly = new Samples();
    final Samples completeToInput = new Samples();
    final Samples inputToOutput = new Samples();
    final Samples outputToRelease = new Samples();
    final Samples releaseToPresent = new Samples();
    final Samples completeToPresent = new Samples();
    final Samples completeToConsumer = new Samples();
    /**
     * Fixed at construction to either WINDOW or DEBUG_TRACE_CAPACITY by debugTraceCapacity.
     */
    private final int traceCapacity;
    /**
     * Counts every trace created, so it also supplies the 1-based trace id; overwrittenFrames
     * counts traces dropped from the head of the ring.
     */
    private long observedFrames;
    private long overwrittenFrames;

    /**
     * The int is boxed to an Integer with debug forced on, so the capacity becomes 4096 exactly
     * when 4096 is passed and 256 for any other value, including 0 or negative numbers.
     */
    ReceiverTiming(int traceCapacity) {
        this.traceCapacity = debugTraceCapacity(true, traceCapacity);
    }

    ReceiverTiming() {
        this(WINDOW);
    }

    int frameTraceCapacity() {
        return traceCapacity;
    }

    /**
     * Keeps only the first arrival time of a sequence: repeats of a pending sequence and packets
     * for a retired one are ignored, so the earliest timestamp is never overwritten.
     */
    synchronized void packet(int sequence, long nanoTime) {
        if (retired.containsKey(sequence) || firstPackets.containsKey(sequence)) return;
        firstPackets.put(sequence, nanoTime);
        // Drops the oldest pending sequence until at most 32 remain; with 33 frames pending, the
        // first one inserted loses its start time, and its later completion records no assembly
        // sample.
        while (firstPackets.size() > MAX_PENDING)
            firstPackets.remove(firstPackets.keySet().iterator().next());
    }

    /**
     * Moves a frame from pending to completed: the first-packet time, if still known, gives an
     * assembly duration and is parked in completedStarts for newFrame; the sequence is retired in
     * every case, even when no start was seen.
     */
    synchronized void completed(int sequence, long nanoTime) {
        Long start = firstPackets.remove(sequence);
        if (start != null) assembly.record(start, nanoTime);
        if (start != null) {
            completedStarts.put(sequence, start);
            while (completedStarts.size() > MAX_PENDING) {
                completedStarts.remove(completedStarts.keySet().iterator().next());
            }
        }
        // Retiring even unknown sequences stops stray packets arriving after completion from
        // reopening them; the oldest of more than 256 retired keys is forgotten, after which that
        // sequence number can be tracked again.
        retired.put(sequence, Boolean.TRUE);
        while (retired.size() > WINDOW) retired.remove(retired.keySet().iterator().next());
    }

    /**
     * Number of frames that have at least one packet but no completion yet, at most MAX_PENDING.
     */
    synchronized int pendingCount() { return firstPackets.size(); }

    /**
     * Returns -1 in every call, the same value the receive-event dump declares as its unknown-CPU
     * marker.
     */
    static long debugThreadCpuTimeNs() {
        return -1L;
    }

    /**
     * Creates and retains the trace for one accepted frame; the parked first-packet time is
     * removed here, so a second trace for the same sequence gets null for it. When the ring is
     * full, the oldest trace is dropped and counted before the new one is added.
     */
    synchronized FrameTrace newFrame(
            String clockId, long source, int epoch, int sequence, long sourcePts,
            int config, int reference,
            long completeNs) {
        // Null when the frame was never pending, was evicted from either bounded map, or was
        // already claimed by an earlier trace.
        Long first = completedStarts.remove(sequence);
        FrameTrace trace = new FrameTrace(++observedFrames, clockId, source, epoch,
                sequence, sourcePts, config, reference, first, completeNs);
        // Equality rather than a greater-than test is enough because the ring only ever grows by
        // one here.
        if (traces.size() == traceCapacity) {
            traces.removeFirst(); ++overwrittenFrames;
        }
        traces.addLast(trace);
        return trace;
    }

    /**
     * Writes one metadata line and then one line per retained trace, oldest first, so the number
     * of frame lines equals the "retained" value in the metadata.
     */
    void dumpFrames(PrintWriter writer, String clockId) {
        FrameTrace[] snapshot;
        long observed, overwritten;
        // Copies the trace references and counters together under the lock so the counts describe
        // exactly the array being printed; the JSON is built afterwards without holding this lock.
        synchronized (this) {
            snapshot = traces.toArray(new FrameTrace[0]);
            observed = observedFrames;
            overwritten = overwrittenFrames;
        }
        // The clock id is inserted between quotes as given; capacity is final, so it is read
        // outside the lock.
        writer.println("FlexGo latency_meta {\"role\":\"viewer\",\"clock_id\":\""
                + clockId + "\",\"capacity\":" + traceCapacity + ",\"retained\":"
                + snapshot.length + ",\"observed_total\":" + observed
                + ",\"overwritten\":" + overwritten
                + ",\"units\":\"ns\",\"scope\":\"accepted-decoder-frames\"}");
        // Each trace's json() takes that trace's own lock, so a trace still being filled in prints
        // whatever fields are set at that moment.
        for (FrameTrace trace : snapshot) writer.println("FlexGo latency_frame " + trace.json());
    }

    /**
     * Immutable percentile summary of a sorted array of durations, together with the running
     * counts of accepted and rejected samples.
     */
    static final class Snapshot {
        final int size; final long total, invalid;
        final long p50Ns, p95Ns, maxNs; final double meanNs;
        Snapshot(long[] values, long total, long invalid) {
            this.size = values.length; this.total = total; this.invalid = invalid;
            // With no samples, every statistic is -1000 ns, which summary prints as -1.0
            // microseconds.
            if (size == 0) { p50Ns = p95Ns = maxNs = -1_000; meanNs = -1_000; return; }
            // Nearest-rank median on the sorted array: with 10 values, (500 + 99) / 100 - 1 = 4,
            // the fifth smallest; with 1 value the index is 0.
            p50Ns = values[((size * 50) + 99) / 100 - 1];
            // Nearest-rank 95th percentile: with 10 values, (950 + 99) / 100 - 1 = 9, which is the
            // maximum; with 256 values it is index 243.
            p95Ns = values[((size * 95) + 99) / 100 - 1];
            maxNs = values[size - 1];
            // Summing as double avoids long overflow over many large durations at the cost of
            // exactness.
            double sum = 0; for (long v : values) sum += (double) v; meanNs = sum / size;
        }
    }

    /**
     * Fixed ring of the last 256 non-negative durations in nanoseconds, plus lifetime counts of
     * accepted and rejected records.
     */
    static final class Samples {
        private final long[] ns = new long[WINDOW];
        private int cursor;
        private int size;
        private long total;
        private long invalid;

        /**
         * Stores end minus start; once 256 values are held, each new one overwrites the oldest
         * slot, while total keeps counting every accepted record.
         */
        synchronized void record(long startNs, long endNs) {
            long delta = endNs - startNs;
            // Rejects an end before its start, and also a difference that wraps to negative when
            // the subtraction overflows; such records only raise the invalid count.
            if (endNs < startNs || delta < 0) { ++invalid; return; }
            ns[cursor] = delta;
            // Wraps at WINDOW, so slots 0 to size-1 are always the filled ones, which snapshot
            // relies on when copying the prefix.
            cursor = (cursor + 1) % WINDOW;
            size = Math.min(WINDOW, size + 1);
            ++total;
        }

        /**
         * Copies the filled prefix and counters under the lock, then sorts the copy outside it;
         * sorting discards arrival order, which the percentiles do not need.
         */
        Snapshot snapshot() {
            long[] values;
            long n, bad;
            synchronized (this) {
                values = Arrays.copyOf(ns, size); n = total; bad = invalid;
            }
            Arrays.sort(values);
            return new Snapshot(values, n, bad);
        }

        /**
         * Formats in microseconds with Locale.US so the decimal separator is always a dot; for
         * example, a p50 of 1,234,567 ns prints as 1234.6.
         */
        String summary() {
            Snapshot s = snapshot();
            return String.format(Locale.US,
                    "[n=%d,total=%d,p50=%.1f,p95=%.1f,max=%.1f,mean=%.1f,invalid=%d]",
                    s.size, s.total, s.p50Ns / 1_000d, s.p95Ns / 1_000d,
                    s.maxNs / 1_000d, s.meanNs / 1_000d, s.invalid);
        }
    }

    /**
     * Per-frame record that stages of the pipeline fill in over time, each setter under this
     * object's lock, and json() renders as one JSON object with null for anything never set.
     */
    static final class FrameTrace {
        /**
         * Two blocks of ten columns: offset 0 holds the first pump call's values and offset 10 the
         * second's, matching the offsets pumpCall writes to.
         */
        private static final String[] PUMP_FIELDS = {
                "q_begin_ns", "q_end_ns", "q_outcome", "q_mismatch_mask",
                "q_after_config", "q_after_reference", "q_after_backend",
                "q_codec_token", "q_result", "q_origin",
                "dq_begin_ns", "dq_end_ns", "dq_outcome", "dq_mismatch_mask",
                "dq_after_config", "dq_after_reference", "dq_after_backend",
                "dq_codec_token", "dq_result", "dq_origin"
        };
        /**
         * Names are printed by position against the array built in nativeSourceBudget, so both
         * must keep the same order and length (18).
         */
        private static final String[] NATIVE_SOURCE_BUDGET_FIELDS = {
                "input_source_cadence_generation", "decision_source_cadence_generation",
                "source_cadence_floor_us", "source_interval_samples",
                "source_interval_average_us", "source_scope_status", "source_budget_ns",
                "source_window_count", "source_window_total_ns", "source_window_mean_ns",
                "source_mean_qualified_flag", "hard_budget_selection",
                "input_context_current_flag", "decision_config_generation",
                "decision_reference_generation", "decision_backend_generation",
                "record_begin_ns", "record_end_ns"
        };
        /**
         * Paired by position with the 15 values built in nativeUpload.
         */
        private static final String[] NATIVE_UPLOAD_FIELDS = {
                "requested_mode", "reported_mode", "strategy",
                "capability_queried_flag", "unpack_subimage_supported_flag",
                "stride_y", "stride_u", "stride_v", "application_copy_bytes",
                "helper_total_wall_ns", "state_restored_flag", "egl_target_width",
                "egl_target_height", "record_begin_ns", "record_end_ns"
        };
        /**
         * Paired by position with the 29 values built in nativeCall; a missing name would silently
         * drop a trailing value, and a missing value would throw during json().
         */
        private static final String[] NATIVE_CALL_FIELDS = {
                "prepare_begin_ns", "prepare_end_ns", "java_result_return_ns",
                "original_work_end_ns", "original_work_ns", "source_au_bytes",
                "prepared_au_bytes", "result_present_flag", "input_pts_us",
                "output_pts_us", "api_begin_ns", "api_end_ns", "decode_begin_ns",
                "decode_end_ns", "decode_wall_ns", "decode_thread_cpu_ns",
                "copy_wall_ns", "upload_wall_ns", "draw_wall_ns", "swap_begin_ns",
                "swap_end_ns", "producer_timestamp_ns", "return_bitmask",
                "pending_inputs", "output_ready_flag", "swapped_flag",
                "reference_valid_flag", "record_begin_ns", "record_end_ns"
        };
        /**
         * Paired by position with the 23 values built in the long nativeBudget overload.
         */
        private static final String[] NATIVE_BUDGET_FIELDS = {
                "work_ns", "interval_samples", "interval_average_ms",
                "effective_interval_ms", "budget_ns", "window_total_ns",
                "window_count", "window_cursor", "window_mean_ns",
                "busy_frames_evaluated", "fallback_arrivals_evaluated",
                "evaluated_trigger_mask", "fallback_requested_flag",
                "busy_until_set_ms", "input_resume_epoch", "decision_resume_epoch",
                "decision_resume_floor_us", "epoch_window_count",
                "epoch_window_total_ns", "epoch_window_mean_ns",
                "mean_qualified_flag", "record_begin_ns", "record_end_ns"
        };

        final long id;
        final String clockId;
        final long session;
        final int epoch;
        final int sequence;
        final long sourcePtsUs;
        final int configGeneration;
        final int referenceGeneration;
        /**
         * Null when no first-packet time was parked for this sequence; printed as JSON null.
         */
        final Long firstPacketNs;
        final long completeNs;
        /**
         * Boxed so that "never recorded" prints as null instead of a misleading zero.
         */
        private Long codecPtsUs, inputNs, outputNs, releaseNs, presentNs, callbackNs;
        private Long consumerObservedNs, consumerLowerNs, consumerBeforeNs;
        private Long producerIdentityNs, consumerDomain;
        /**
         * Lifecycle text moves through queued, input-queued, decoded, release-submitted and
         * presented as the setters below are called, with discard and consume able to set other
         * values.
         */
        private String status = "queued";
        private String decoderBackend = "unknown";
        private String consumerBackend = "unknown";
        private int backendGeneration;
        private boolean clockValid;
        /**
         * Clock fields that are durations or sample times start at -1 so an unset value is
         * distinguishable from a measured zero.
         */
        private long clockSampledAtNs = -1L, clockOffsetNs, clockRttNs = -1L;
        private long clockUncertaintyNs = -1L, clockAgeNs = -1L, clockSnapshotAtNs;
        private boolean consumerClockValid;
        private long consumerClockSampledAtNs = -1L, consumerClockOffsetNs;
        private long consumerClockRttNs = -1L, consumerClockUncertaintyNs = -1L;
        private long consumerClockAgeNs = -1L;
        /**
         * Each array is written once by its recorder and printed by nativeNumbers or pumpNumbers;
         * null means the stage never reported.
         */
        private long[] nativeCall, nativeBudget, nativeSourceBudget, nativeUpload, pump;
        private NativeFactoryTiming.Snapshot nativeFactory;
        private ConsumerDataSpaceLedger.Sample dataSpaceUnknown, dataSpaceKnown, dataSpaceConflict;

        FrameTrace(long id, String clockId, long session, int epoch, int sequence,
                long sourcePtsUs, int configGeneration, int referenceGeneration,
                Long firstPacketNs, long completeNs) {
            this.id = id; this.clockId = clockId; this.session = session;
            this.epoch = epoch; this.sequence = sequence; this.sourcePtsUs = sourcePtsUs;
            this.configGeneration = configGeneration;
            this.referenceGeneration = referenceGeneration;
            this.firstPacketNs = firstPacketNs; this.completeNs = completeNs;
        }

        /**
         * Records the first native call report only; later calls return at once, so the earliest
         * report wins. The last two slots are timestamps taken around publishing the array.
         */
        synchronized void nativeCall(long prepareBeginNs, long prepareEndNs,
                long javaResultReturnNs, long originalWorkEndNs, long originalWorkNs,
                int sourceAuBytes, int preparedAuBytes, boolean resultPresent,
                long inputPtsUs, long outputPtsUs, long apiBeginNs, long apiEndNs,
                long decodeBeginNs, long decodeEndNs, long decodeWallNs,
                long decodeThreadCpuNs, long copyWallNs, long uploadWallNs,
                long drawWallNs, long swapBeginNs, long swapEndNs,
                long producerTimestampNs, int returnBitmask, int pendingInputs,
                int outputReady, int swapped, int referenceValid) {
            if (nativeCall != null) return;
            // The nanoTime here is record_begin_ns, read while the array literal is built; the
            // trailing zero is replaced by record_end_ns below.
            long[] values = {prepareBeginNs, prepareEndNs, javaResultReturnNs,
                    originalWorkEndNs, originalWorkNs, sourceAuBytes, preparedAuBytes,
                    resultPresent ? 1L : 0L, inputPtsUs, outputPtsUs, apiBeginNs,
                    apiEndNs, decodeBeginNs, decodeEndNs, decodeWallNs,
                    decodeThreadCpuNs, copyWallNs, uploadWallNs, drawWallNs,
                    swapBeginNs, swapEndNs, producerTimestampNs, returnBitmask,
                    pendingInputs, outputReady, swapped, referenceValid,
                    System.nanoTime(), 0L};
            nativeCall = values;
            // Written after the array is published to the field, which is harmless because json()
            // needs this same lock.
            values[values.length - 1] = System.nanoTime();
        }

        /**
         * Older form without the epoch-window fields; it fills them with -1 so the printed object
         * keeps its 23 columns.
         */
        synchronized void nativeBudget(long workNs, int intervalSamples,
                long intervalAverageMs, long effectiveIntervalMs, long budgetNs,
                long windowTotalNs, int windowCount, int windowCursor,
                long windowMeanNs, int busyFramesEvaluated,
                int fallbackArrivalsEvaluated, int evaluatedTriggerMask,
                boolean fallbackRequested, long busyUntilSetMs) {
            nativeBudget(workNs, intervalSamples, intervalAverageMs, effectiveIntervalMs,
                    budgetNs, windowTotalNs, windowCount, windowCursor, windowMeanNs,
                    busyFramesEvaluated, fallbackArrivalsEvaluated, evaluatedTriggerMask,
                    fallbackRequested, busyUntilSetMs, -1L, -1L, -1L, -1, -1L, -1L, -1);
        }

        /**
         * Same first-report-wins rule as nativeCall; booleans are stored as 1 or 0 so every column
         * is a long.
         */
        synchronized void nativeBudget(long workNs, int intervalSamples,
                long intervalAverageMs, long effectiveIntervalMs, long budgetNs,
                long windowTotalNs, int windowCount, int windowCursor,
                long windowMeanNs, int busyFramesEvaluated,
                int fallbackArrivalsEvaluated, int evaluatedTriggerMask,
                boolean fallbackRequested, long busyUntilSetMs,
                long inputResumeEpoch, long decisionResumeEpoch,
                long decisionResumeFloorUs, int epochWindowCount,
                long epochWindowTotalNs, long epochWindowMeanNs, int meanQualified) {
            if (nativeBudget != null) return;
            long[] values = {workNs, intervalSamples, intervalAverageMs,
                    effectiveIntervalMs, budgetNs, windowTotalNs, windowCount,
                    windowCursor, windowMeanNs, busyFramesEvaluated,
                    fallbackArrivalsEvaluated, evaluatedTriggerMask,
                    fallbackRequested ? 1L : 0L, busyUntilSetMs, inputResumeEpoch,
                    decisionResumeEpoch, decisionResumeFloorUs, epochWindowCount,
                    epochWindowTotalNs, epochWindowMeanNs, meanQualified,
                    System.nanoTime(), 0L};
            nativeBudget = values;
            values[values.length - 1] = System.nanoTime();
        }

        /**
         * First-report-wins source budget record; its three boolean inputs become 1 or 0 in the
         * same positions as their _flag names.
         */
        synchronized void nativeSourceBudget(long inputCadenceGeneration,
                long decisionCadenceGeneration, long cadenceFloorUs,
                int intervalSamples, long intervalAverageUs, int scopeStatus,
                long budgetNs, int windowCount, long windowTotalNs,
                long windowMeanNs, boolean meanQualified, int hardBudgetSelection,
                boolean inputContextCurrent, int decisionConfigGeneration,
                int decisionReferenceGeneration, int decisionBackendGeneration) {
            if (nativeSourceBudget != null) return;
            long[] values = {inputCadenceGeneration, decisionCadenceGeneration,
                    cadenceFloorUs, intervalSamples, intervalAverageUs, scopeStatus,
                    budgetNs, windowCount, windowTotalNs, windowMeanNs,
                    meanQualified ? 1L : 0L, hardBudgetSelection,
                    inputContextCurrent ? 1L : 0L, decisionConfigGeneration,
                    decisionReferenceGeneration, decisionBackendGeneration,
                    System.nanoTime(), 0L};
            nativeSourceBudget = values;
            values[values.length - 1] = System.nanoTime();
        }

        /**
         * Writes ten columns of one pump call at the given offset, 0 or 10 going by PUMP_FIELDS; a
         * repeated call at the same offset overwrites, unlike the native recorders. Any other
         * offset breaks the column pairing or throws.
         */
        synchronized void pumpCall(int offset, long beginNs, long endNs, int outcome,
                int mismatchMask, int afterConfig, int afterReference,
                int afterBackend, long codecToken, int result, int origin) {
            // Starting every slot at -1 makes an unreported call fail the begin > 0 test in
            // pumpNumbers, so its columns print as null.
            if (pump == null) {
                pump = new long[20];
                Arrays.fill(pump, -1L);
            }
            pump[offset] = beginNs;
            pump[offset + 1] = endNs;
            pump[offset + 2] = outcome;
            pump[offset + 3] = mismatchMask;
            pump[offset + 4] = afterConfig;
            pump[offset + 5] = afterReference;
            pump[offset + 6] = afterBackend;
            pump[offset + 7] = codecToken;
            pump[offset + 8] = result;
            pump[offset + 9] = origin;
        }

        /**
         * Prints the pump array as named fields, replacing values that pumpNumbers judges unknown
         * with null.
         */
        private String pumpNumbers() {
            if (pump == null) return "null";
            StringBuilder builder = new StringBuilder("{");
            for (int i = 0; i < pump.length; ++i) {
                if (i != 0) builder.append(',');
                // Example: for i = 13, base is 10 and column is 3, so the value is the second
                // call's mismatch mask, printed only if that call's begin is positive and its
                // outcome is nonzero.
                int base = i / 10 * 10;
                int column = i % 10;
                // A call's columns stay null until it began; its end stays null until
                // recorded, and mask/after columns stay null while the outcome is zero.
                boolean known = pump[base] > 0L
                        && (column != 1 || pump[i] > 0L)
                        && (pump[base + 2] != 0L || column < 3 || column > 6);
                builder.append('"').append(PUMP_FIELDS[i]).append("\":")
                        .append(known ? Long.toString(pump[i]) : "null");
            }
            return builder.append('}').toString();
        }

        /**
         * Older form without the target size; both EGL dimensions are recorded as -1.
         */
        synchronized void nativeUpload(int requestedMode, int reportedMode,
                int strategy, int capabilityQueried, int unpackSubimageSupported,
                int strideY, int strideU, int strideV, long applicationCopyBytes,
                long helperTotalWallNs, int stateRestored) {
            nativeUpload(requestedMode, reportedMode, strategy, capabilityQueried,
                    unpackSubimageSupported, strideY, strideU, strideV,
                    applicationCopyBytes, helperTotalWallNs, stateRestored, -1, -1);
        }

        /**
         * First-report-wins upload record, ending with begin and end timestamps like the other
         * native recorders.
         */
        synchronized void nativeUpload(int requestedMode, int reportedMode,
                int strategy, int capabilityQueried, int unpackSubimageSupported,
                int strideY, int strideU, int strideV, long applicationCopyBytes,
                long helperTotalWallNs, int stateRestored, int eglTargetWidth,
                int eglTargetHeight) {
            if (nativeUpload != null) return;
            long[] values = {requestedMode, reportedMode, strategy, capabilityQueried,
                    unpackSubimageSupported, strideY, strideU, strideV,
                    applicationCopyBytes, helperTotalWallNs, stateRestored,
                    eglTargetWidth, eglTargetHeight, System.nanoTime(), 0L};
            nativeUpload = values;
            values[values.length - 1] = System.nanoTime();
        }

        /**
         * Attaches a factory snapshot at most once, and only if it reports success and matches
         * this frame's config, reference and backend generations after input was queued on the
         * decoder backend named in the check; the return tells the caller whether it was taken.
         */
        synchronized boolean nativeFactory(NativeFactoryTiming.Snapshot factory) {
            if (nativeFactory == null && factory != null && factory.succeeded == 1
                    && inputNs != null && "openh264".equals(decoderBackend)
                    && configGeneration == factory.config
                    && referenceGeneration == factory.reference
                    && backendGeneration == factory.backend) {
                nativeFactory = factory;
                return true;
            }
            return false;
        }

        /**
         * Emits one field per name, reading values by index, so the values array must be at least
         * as long as the names array.
         */
        private static String nativeNumbers(String[] names, long[] values) {
            if (values == null) return "null";
            StringBuilder builder = new StringBuilder("{");
            for (int i = 0; i < names.length; ++i) {
                if (i != 0) builder.append(',');
                builder.append('"').append(names[i]).append("\":").append(values[i]);
            }
            return builder.append('}').toString();
        }

        /**
         * Marks the frame as handed to the codec with its codec-side timestamp; calling it again
         * simply overwrites both values.
         */
        synchronized void input(long codecPtsUs, long inputNs) {
            this.codecPtsUs = codecPtsUs;
            this.inputNs = inputNs;
            status = "input-queued";
        }

        /**
         * The generation stored here is later compared in nativeFactory and may be replaced by
         * consume.
         */
        synchronized void backend(String decoderBackend, int backendGeneration) {
            this.decoderBackend = decoderBackend;
            this.backendGeneration = backendGeneration;
        }

        synchronized void output(long outputNs) {
            this.outputNs = outputNs;
            status = "decoded";
        }

        synchronized void release(long releaseNs) {
            this.releaseNs = releaseNs;
            status = "release-submitted";
        }

        /**
         * Sets the producer-side present times and the clock estimate in effect at that moment;
         * status becomes presented unconditionally.
         */
        synchronized void present(long presentNs, long callbackNs, boolean clockValid,
                long clockSampledAtNs, long clockOffsetNs, long clockRttNs,
                long clockUncertaintyNs, long clockAgeNs, long clockSnapshotAtNs) {
            this.presentNs = presentNs;
            this.callbackNs = callbackNs;
            status = "presented";
            this.clockValid = clockValid;
            this.clockSampledAtNs = clockSampledAtNs;
            this.clockOffsetNs = clockOffsetNs;
            this.clockRttNs = clockRttNs;
            this.clockUncertaintyNs = clockUncertaintyNs;
            this.clockAgeNs = clockAgeNs;
            this.clockSnapshotAtNs = clockSnapshotAtNs;
        }

        /**
         * Applies a discard status only while neither a presentation nor a consumer observation
         * exists, so a frame already seen on screen keeps its status.
         */
        synchronized void discard(String status) {
            if (presentNs == null && consumerObservedNs == null) this.status = status;
        }

        /**
         * Minimal form with no backend name, identity, read-before time, consumer clock or domain;
         * all of these become null or -1, so such a trace can never match hasConsumerIdentity or
         * accept a dataSpace sample.
         */
        synchronized void consume(long lowerNs, long observedNs, int backendGeneration) {
            consume("unknown", -1L, -1L, lowerNs, observedNs, backendGeneration,
                    false, -1L, 0L, -1L, -1L, -1L);
        }

        /**
         * Adds a missing domain of -1, which stores a null domain.
         */
        synchronized boolean consume(String backend, long identityNs, long readBeforeNs,
                long lowerNs, long observedNs, int backendGeneration, boolean clockValid,
                long sampledAtNs, long offsetNs, long rttNs, long uncertaintyNs,
                long ageNs) {
            return consume(backend, identityNs, readBeforeNs, lowerNs, observedNs,
                    backendGeneration, clockValid, sampledAtNs, offsetNs, rttNs,
                    uncertaintyNs, ageNs, -1L);
        }

        /**
         * Accepts only the first consumer observation and returns false for later ones, leaving
         * the earlier data untouched.
         */
        synchronized boolean consume(String consumerBackend, long identityNs,
                long readBeforeNs, long lowerNs, long observedNs, int backendGeneration,
                boolean consumerClockValid, long consumerClockSampledAtNs,
                long consumerClockOffsetNs, long consumerClockRttNs,
                long consumerClockUncertaintyNs, long consumerClockAgeNs, long domain) {
            if (consumerObservedNs != null) return false;
            // Non-positive lower bound, identity or domain, or a negative read-before time, are
            // stored as null so json() prints null for them.
            consumerLowerNs = lowerNs > 0L ? Long.valueOf(lowerNs) : null;
            consumerBeforeNs = readBeforeNs >= 0L ? Long.valueOf(readBeforeNs) : null;
            producerIdentityNs = identityNs > 0L ? Long.valueOf(identityNs) : null;
            consumerObservedNs = observedNs;
            consumerDomain = domain > 0L ? Long.valueOf(domain) : null;
            this.consumerBackend = consumerBackend;
            // Overwrites the generation set by backend(), so nativeFactory compares against the
            // consumer's generation once this runs.
            this.backendGeneration = backendGeneration;
            this.consumerClockValid = consumerClockValid;
            this.consumerClockSampledAtNs = consumerClockSampledAtNs;
            this.consumerClockOffsetNs = consumerClockOffsetNs;
            this.consumerClockRttNs = consumerClockRttNs;
            this.consumerClockUncertaintyNs = consumerClockUncertaintyNs;
            this.consumerClockAgeNs = consumerClockAgeNs;
            // A frame already presented keeps the presented status.
            if (presentNs == null) status = "consumer-identity-observed";
            return true;
        }

        /**
         * True only when both given values are positive and equal the identity and domain stored
         * by consume; unset or non-positive values never match.
         */
        synchronized boolean hasConsumerIdentity(long identityNs, long domain) {
            return identityNs > 0L && domain > 0L
                    && producerIdentityNs != null && producerIdentityNs.longValue() == identityNs
                    && consumerDomain != null && consumerDomain.longValue() == domain;
        }

        /**
         * Accepts a sample only if it matches this frame's identity and domain, has equal
         * timestamps and a positive identity; then it keeps the first sample of each of the three
         * statuses and rejects repeats or any other status.
         */
        synchronized boolean dataSpace(ConsumerDataSpaceLedger.Sample sample) {
            if (sample == null
                    || producerIdentityNs == null
                    || producerIdentityNs.longValue() != sample.identity
                    || consumerDomain == null
                    || consumerDomain.longValue() != sample.domain
                    || sample.timestamp1 != sample.timestamp2
                    || sample.identity <= 0L) {
                return false;
            }
            if ("unknown".equals(sample.status) && dataSpaceUnknown == null) {
                dataSpaceUnknown = sample;
            } else if ("known".equals(sample.status) && dataSpaceKnown == null) {
                dataSpaceKnown = sample;
            } else {
                if (!"conflict".equals(sample.status) || dataSpaceConflict != null) return false;
                dataSpaceConflict = sample;
            }
            return true;
        }

        /**
         * Builds the whole JSON object under the lock; null boxed values are appended as the text
         * null by StringBuilder. consumer_clock_snapshot_at_ns repeats consumer_observed_ns, and
         * the data-space status ranks conflict over known over unknown, with unobserved when none
         * was stored.
         */
        synchronized String json() {
            return new StringBuilder("{\"role\":\"viewer\",\"clock_id\":\"").append(clockId)
                    .append("\",\"trace_id\":").append(id)
                    .append(",\"source_session\":").append(session)
                    .append(",\"epoch\":").append(epoch)
                    .append(",\"pts_us\":").append(sourcePtsUs)
                    .append(",\"source_submit_us\":").append(sourcePtsUs)
                    .append(",\"sequence\":").append(sequence)
                    .append(",\"config_generation\":").append(configGeneration)
                    .append(",\"reference_generation\":").append(referenceGeneration)
                    .append(",\"first_datagram_ns\":").append(firstPacketNs)
                    .append(",\"complete_ns\":").append(completeNs)
                    .append(",\"codec_pts_us\":").append(codecPtsUs)
                    .append(",\"input_ns\":").append(inputNs)
                    .append(",\"output_ns\":").append(outputNs)
                    .append(",\"release_ns\":").append(releaseNs)
                    .append(",\"present_ns\":").append(presentNs)
                    .append(",\"callback_observed_ns\":").append(callbackNs)
                    .append(",\"consumer_observed_ns\":").append(consumerObservedNs)
                    .append(",\"consumer_observation_lower_ns\":").append(consumerLowerNs)
                    .append(",\"consumer_read_before_ns\":").append(consumerBeforeNs)
                    .append(",\"producer_identity_ns\":").append(producerIdentityNs)
                    .append(",\"consumer_domain\":").append(consumerDomain)
                    .append(",\"consumer_backend\":\"").append(consumerBackend)
                    .append("\",\"decoder_backend\":\"").append(decoderBackend)
                    .append("\",\"backend_generation\":").append(backendGeneration)
                    .append(",\"native_call\":")
                    .append(nativeNumbers(NATIVE_CALL_FIELDS, nativeCall))
                    .append(",\"native_budget\":")
                    .append(nativeNumbers(NATIVE_BUDGET_FIELDS, nativeBudget))
                    .append(",\"native_source_budget\":")
                    .append(nativeNumbers(NATIVE_SOURCE_BUDGET_FIELDS, nativeSourceBudget))
                    .append(",\"pump\":").append(pumpNumbers())
                    .append(",\"native_upload\":")
                    .append(nativeNumbers(NATIVE_UPLOAD_FIELDS, nativeUpload))
                    .append(nativeFactory == null ? "" : ",\"native_factory\":" + nativeFactory.json())
                    .append(",\"consumer_observation_is_upper_bound\":true")
                    .append(",\"consumer_clock_valid\":").append(consumerClockValid)
                    .append(",\"consumer_clock_source_session\":").append(session)
                    .append(",\"consumer_clock_sampled_at_ns\":").append(consumerClockSampledAtNs)
                    .append(",\"consumer_clock_offset_ns\":").append(consumerClockOffsetNs)
                    .append(",\"consumer_clock_rtt_ns\":").append(consumerClockRttNs)
                    .append(",\"consumer_clock_uncertainty_ns\":").append(consumerClockUncertaintyNs)
                    .append(",\"consumer_clock_age_ns\":").append(consumerClockAgeNs)
                    .append(",\"consumer_clock_snapshot_at_ns\":").append(consumerObservedNs)
                    .append(",\"consumer_dataspace_status\":\"")
                    .append(dataSpaceConflict != null ? "conflict"
                            : dataSpaceKnown != null ? "known"
                            : dataSpaceUnknown != null ? "unknown" : "unobserved")
                    .append("\",\"consumer_dataspace_metadata_only\":true")
                    .append(",\"consumer_dataspace_first_unknown\":")
                    .append(dataSpaceUnknown == null ? "null" : dataSpaceUnknown.json())
                    .append(",\"consumer_dataspace_first_known\":")
                    .append(dataSpaceKnown == null ? "null" : dataSpaceKnown.json())
                    .append(",\"consumer_dataspace_first_conflict\":")
                    .append(dataSpaceConflict == null ? "null" : dataSpaceConflict.json())
                    .append(",\"status\":\"").append(status)
                    .append("\",\"clock_valid\":").append(clockValid)
                    .append(",\"clock_source_session\":").append(session)
                    .append(",\"clock_sampled_at_ns\":").append(clockSampledAtNs)
                    .append(",\"clock_offset_ns\":").append(clockOffsetNs)
                    .append(",\"clock_rtt_ns\":").append(clockRttNs)
                    .append(",\"clock_uncertainty_ns\":").append(clockUncertaintyNs)
                    .append(",\"clock_age_ns\":").append(clockAgeNs)
                    .append(",\"clock_snapshot_at_ns\":").append(clockSnapshotAtNs)
                    .append("}").toString();
        }
    }

    /**
     * Fixed-capacity ring of 46-long rows describing receive calls and the assembly terminals they
     * produced, with lifetime counters that keep growing after rows are overwritten.
     */
    static final class ReceiveEvents {
        /**
         * Outcome codes index the outcomes array; code 0 is reported as "other exits", and values
         * outside 0 to 5 are not counted.
         */
        static final int PROCESSED = 1, CONTINUED = 2, TIMEOUT = 3, RECEIVE_ERROR = 4, PROCESSING_ERROR = 5;
        /**
         * Row layout: 0 event id, 1 and 2 receive id, 3 to 11 receive times, length and outcome,
         * 12 kind (1 receive, 2 assembly), 13 header flags or parent id, 14 to 27 header fields,
         * 28 to 34 context, 35 to 45 work columns.
         */
        static final int FIELDS = 46;
        /**
         * Packet mode reserves 32768 rows times 46 longs, about 1.5 million longs; frames mode
         * uses 4096 rows.
         */
        static final int CAPACITY = 32768;
        /**
         * Printed in order from column 3, so the nine names cover columns 3 to 11.
         */
        private static final String[] JSON_FIELDS = {
                "receive_enter_ns", "received_ns", "accept_end_ns", "health_enter_ns",
                "health_acquired_ns", "offer_end_ns", "process_end_ns",
                "packet_length", "outcome"
        };
        /**
         * Printed in order from column 35, covering columns 35 to 45.
         */
        private static final String[] WORK_FIELDS = {
                "receive_thread_id", "receive_enter_cpu_ns", "receive_exit_ns",
                "receive_exit_cpu_ns", "accept_call_ns", "accept_call_cpu_ns",
                "accept_acquired_ns", "accept_acquired_cpu_ns", "accept_body_end_ns",
                "accept_body_end_cpu_ns", "process_end_cpu_ns"
        };

        private final long[] rows;
        private final int capacity;
        private final boolean framesOnly;
        /**
         * next is the row slot to write, and retained the number of valid rows ending just before
         * next.
         */
        private int next, retained;
        /**
         * observed is the id of the latest stored row; candidateRows counts the rows each call
         * could produce before filtering.
         */
        private long observed, overwritten, candidateRows;
        private long stagingOverflow, receiveCalls;
        private long filteredReceiveRows, filteredPacketBytes;
        private long filteredConfigRows, filteredVideoRows, filteredKeyRows;
        /**
         * Indexed by outcome code 0 to 5.
         */
        private final long[] outcomes = new long[6];
        /**
         * Indexed by row kind, where only 1 and 2 are used; retainedKinds is lowered again when a
         * row of that kind is overwritten.
         */
        private final long[] kinds = new long[3];
        private final long[] retainedKinds = new long[3];
        /**
         * Tally of filtered rows per assembler disposition from 0 to 12; other dispositions are
         * filtered but not tallied here.
         */
        private final long[] filteredDispositions = new long[13];
        /**
         * Random per instance, so dumps from two watches can be told apart.
         */
        final String watchId = "watch-receive-" + UUID.randomUUID();

        /**
         * Frames-only mode uses the smaller 4096-row ring and, in recordDetailed, stores -1
         * instead of CPU times.
         */
        ReceiveEvents(boolean framesOnly) {
            this.framesOnly = framesOnly;
            capacity = framesOnly ? 4096 : CAPACITY;
            rows = new long[capacity * FIELDS];
        }

        ReceiveEvents() {
            this(false);
        }

        int capacity() { return capacity; }
        boolean framesOnly() { return framesOnly; }

        // In frames-only mode, continued parent rows without terminal rows that the
        // gate passed to the assembler with one of these dispositions are only counted.
        private boolean filterParent(
                long outcome, DatagramMedia.Diagnostics diagnostics) {
            return framesOnly && diagnostics != null
                    && diagnostics.terminalCount == 0
                    && diagnostics.terminalOverflow == 0
                    && outcome == CONTINUED && diagnostics.parsed
                    && diagnostics.validated
                    && diagnostics.gate == 3
                    && (diagnostics.disposition == 8
                    || diagnostics.disposition == 9
                    || diagnostics.disposition == 6
                    || diagnostics.disposition == 7);
        }

        /**
         * Records a receive call with no diagnostics: one parent row, no terminal rows and no
         * filtering.
         */
        synchronized void record(
                long receiveIdHigh, long receiveIdLow,
                long enter, long received, long accept,
                long healthEnter, long healthAcquired, long offer, long process,
                long length, long outcome) {
            recordDetailed(receiveIdHigh, receiveIdLow, enter, received, accept,
                    healthEnter, healthAcquired, offer, process, length, outcome, null);
        }

        /**
         * Counts the call and its outcome, then either counts a filtered parent and stops, or
         * writes one assembly row per staged terminal followed by the receive row, each through
         * beginRow.
         */
        synchronized void recordDetailed(
                long receiveIdHigh, long receiveIdLow,
                long enter, long received, long accept,
                long healthEnter, long healthAcquired, long offer, long process,
                long length, long outcome, DatagramMedia.Diagnostics diagnostics) {
            ++receiveCalls;
            // Counted before filtering, so candidate rows include rows that are filtered away.
            candidateRows += 1
                    + (diagnostics == null ? 0 : diagnostics.terminalCount);
            // Outcomes are counted for every call, filtered or not, which is why the dump scopes
            // outcome counts to all receive calls.
            if (outcome >= 0 && outcome < outcomes.length) ++outcomes[(int) outcome];
            // A filtered call adds no rows and so leaves observed and the event ids unchanged.
            if (filterParent(outcome, diagnostics)) {
                ++filteredReceiveRows;
                if (length > 0) filteredPacketBytes += length;
                if (diagnostics.disposition >= 0
                        && diagnostics.disposition < filteredDispositions.length) {
                    ++filteredDispositions[diagnostics.disposition];
                }
                if (diagnostics.type == 3) {
                    ++filteredConfigRows;
                }
                if (diagnostics.type == 4) {
                    ++filteredVideoRows;
                    if ((diagnostics.flags & 1) != 0) {
                        ++filteredKeyRows;
                    }
                }
                return;
            }
            // Predicts the id the parent row will get, since each terminal row consumes one id
            // first: with observed at 10 and two terminals, the terminals become 11 and 12, the
            // parent 13, and both terminals store 13.
            long originalId = observed
                    + (diagnostics == null ? 0 : diagnostics.terminalCount) + 1L;
            if (diagnostics != null) {
                // Terminals that did not fit in staging are only counted; they have no rows here.
                stagingOverflow += diagnostics.terminalOverflow;
                for (int index = 0; index < diagnostics.terminalCount; ++index) {
                    // Terminal data is packed 16 longs per terminal; the index mapping below
                    // decides which dump name each value gets, so it must stay aligned with the
                    // assembly branch of dump.
                    int base = index * 16;
                    int row = beginRow(receiveIdHigh, receiveIdLow, 2);
                    rows[row + 3] = enter;
                    rows[row + 4] = received;
                    rows[row + 5] = diagnostics.terminals[base + 10];
                    rows[row + 6] = diagnostics.terminals[base + 9];
                    rows[row + 7] = diagnostics.terminals[base + 11];
                    rows[row + 8] = diagnostics.terminals[base + 12];
                    rows[row + 9] = process;
                    rows[row + 10] = diagnostics.terminals[base + 13];
                    rows[row + 11] = diagnostics.terminals[base + 14];
                    // Column 13 on an assembly row is the parent's id, printed as
                    // receive_event_id.
                    rows[row + 13] = originalId;
                    rows[row + 14] = diagnostics.terminals[base + 1];
                    rows[row + 15] = diagnostics.terminals[base + 2];
                    rows[row + 16] = diagnostics.terminals[base + 3];
                    rows[row + 17] = diagnostics.terminals[base + 4];
                    rows[row + 18] = diagnostics.terminals[base + 5];
                    rows[row + 19] = diagnostics.terminals[base + 6];
                    rows[row + 21] = diagnostics.terminals[base + 7];
                    rows[row + 25] = diagnostics.terminals[base + 8];
                    rows[row + 26] = diagnostics.terminals[base];
                    rows[row + 27] = diagnostics.terminals[base + 15];
                    context(row, diagnostics);
                }
            }
            // Written after the terminals, so the parent row sits after its terminal rows in the
            // ring and in the dump.
            int row = beginRow(receiveIdHigh, receiveIdLow, 1);
            rows[row + 3] = enter;
            rows[row + 1] = receiveIdHigh;
            rows[row + 2] = receiveIdLow;
            rows[row + 3] = enter; rows[row + 4] = received; rows[row + 5] = accept;
            rows[row + 6] = healthEnter; rows[row + 7] = healthAcquired;
            rows[row + 8] = offer; rows[row + 9] = process; rows[row + 10] = length;
            rows[row + 11] = outcome;
            if (diagnostics != null) {
                // Bit 1 means the header was parsed and bit 2 that it was validated; dump decodes
                // them as header_parsed and header_validated.
                rows[row + 13] = (diagnostics.parsed ? 1 : 0)
                        | (diagnostics.validated ? 2 : 0);
                rows[row + 14] = diagnostics.session;
                rows[row + 15] = diagnostics.type;
                rows[row + 16] = diagnostics.flags;
                rows[row + 17] = diagnostics.sequence;
                rows[row + 18] = diagnostics.ptsUs; rows[row + 19] = diagnostics.total;
                rows[row + 20] = diagnostics.block; rows[row + 21] = diagnostics.blocks;
                rows[row + 22] = diagnostics.index; rows[row + 23] = diagnostics.k;
                rows[row + 24] = diagnostics.r; rows[row + 25] = diagnostics.size;
                rows[row + 26] = diagnostics.disposition;
                rows[row + 27] = diagnostics.nowMs;
                context(row, diagnostics);
                rows[row + 35] = diagnostics.receiveThreadId;
                // In frames mode, CPU columns hold -1, the declared unknown value; wall-clock
                // columns are still stored.
                rows[row + 36] = framesOnly ? -1 : diagnostics.receiveEnterCpuNs;
                rows[row + 37] = diagnostics.receiveExitNs;
                rows[row + 38] = framesOnly ? -1 : diagnostics.receiveExitCpuNs;
                rows[row + 39] = diagnostics.acceptCallNs;
                rows[row + 40] = framesOnly ? -1 : diagnostics.acceptCallCpuNs;
                rows[row + 41] = diagnostics.acceptAcquiredNs;
                rows[row + 42] = framesOnly ? -1 : diagnostics.acceptAcquiredCpuNs;
                rows[row + 43] = diagnostics.acceptBodyEndNs;
                rows[row + 44] = framesOnly ? -1 : diagnostics.acceptBodyEndCpuNs;
                rows[row + 45] = framesOnly ? -1 : diagnostics.processEndCpuNs;
            }
        }

        /**
         * Shared by receive and assembly rows, filling the context columns 28 to 34 in the same
         * place for both kinds.
         */
        private void context(int row, DatagramMedia.Diagnostics diagnostics) {
            rows[row + 28] = diagnostics.contextSession;
            rows[row + 29] = diagnostics.contextEpoch;
            rows[row + 30] = diagnostics.contextConfig;
            rows[row + 31] = diagnostics.contextReference;
            rows[row + 32] = diagnostics.gate;
            rows[row + 33] = diagnostics.sequenceDelta;
            rows[row + 34] = diagnostics.offerFlags;
        }

        /**
         * Claims the next slot, clears it, stamps id, receive id and kind, and sets the unknown
         * markers; when the ring is full it first removes the old row's kind from the retained
         * tally.
         */
        private int beginRow(long receiveIdHigh, long receiveIdLow, int kind) {
            int row = next * FIELDS;
            // The old row's kind must be read before the fill below clears it.
            if (retained == capacity) retainedKinds[(int) rows[row + 12]]--;
            Arrays.fill(rows, row, row + FIELDS, 0);
            rows[row] = ++observed; rows[row + 1] = receiveIdHigh;
            rows[row + 2] = receiveIdLow;
            rows[row + 12] = kind;
            // Context epoch, config and reference, the thread id and every CPU column default to
            // -1, while wall-clock work columns stay 0, matching the cpu_unknown -1 and
            // wall_absent 0 values printed in the dump metadata.
            rows[row + 29] = rows[row + 30] = rows[row + 31] = -1;
            rows[row + 35] = rows[row + 36] = rows[row + 38] = rows[row + 40]
                    = rows[row + 42] = rows[row + 44] = rows[row + 45] = -1;
            ++kinds[kind]; ++retainedKinds[kind];
            next = (next + 1) % capacity;
            // Once full, retained stays at capacity and every new row counts as an overwrite.
            if (retained == capacity) ++overwritten; else ++retained;
            return row;
        }

        /**
         * Immutable copy of rows and counters taken under the lock for printing.
         */
        private static final class ReceiveSnapshot {
            final long[] rows, outcomes, kinds, retainedKinds;
            final int retained;
            final long observed, overwritten, stagingOverflow;
            final long receiveCalls, candidateRows;
            final long filteredReceiveRows, filteredPacketBytes;
            final long[] filteredDispositions;
            final long filteredConfigRows, filteredVideoRows, filteredKeyRows;

            ReceiveSnapshot(
                    long[] rows, long[] outcomes, long[] kinds, long[] retainedKinds,
                    int retained,
                    long observed, long overwritten, long stagingOverflow,
                    long receiveCalls, long candidateRows,
                    long filteredReceiveRows, long filteredPacketBytes,
                    long[] filteredDispositions,
                    long filteredConfigRows, long filteredVideoRows,
                    long filteredKeyRows) {
                this.rows = rows; this.outcomes = outcomes; this.kinds = kinds;
                this.retainedKinds = retainedKinds;
                this.retained = retained;
                this.observed = observed; this.overwritten = overwritten;
                this.stagingOverflow = stagingOverflow;
                this.receiveCalls = receiveCalls; this.candidateRows = candidateRows;
                this.filteredReceiveRows = filteredReceiveRows;
                this.filteredPacketBytes = filteredPacketBytes;
                this.filteredDispositions = filteredDispositions;
                this.filteredConfigRows = filteredConfigRows;
                this.filteredVideoRows = filteredVideoRows;
                this.filteredKeyRows = filteredKeyRows;
            }
        }

        /**
         * Copies counters always and rows only when asked, unrolling the ring so the copy runs
         * from oldest to newest.
         */
        private synchronized ReceiveSnapshot snapshot(boolean rows) {
            long[] copy = rows ? new long[retained * FIELDS] : null;
            if (rows && retained > 0) {
                // Example with capacity 4, next 1 and retained 4: the oldest slot is 1, the first
                // copy takes slots 1 to 3, and the second copy takes slot 0.
                int oldestIndex = (next - retained + capacity) % capacity;
                int firstRows = Math.min(retained, capacity - oldestIndex);
                System.arraycopy(
                        this.rows, oldestIndex * FIELDS, copy, 0, firstRows * FIELDS);
                if (firstRows < retained) {
                    System.arraycopy(this.rows, 0, copy, firstRows * FIELDS,
                            (retained - firstRows) * FIELDS);
                }
            }
            return new ReceiveSnapshot(copy, outcomes.clone(), kinds.clone(), retainedKinds.clone(),
                    retained, observed, overwritten, stagingOverflow,
                    receiveCalls, candidateRows,
                    filteredReceiveRows, filteredPacketBytes,
                    filteredDispositions.clone(),
                    filteredConfigRows, filteredVideoRows, filteredKeyRows);
        }

        /**
         * Counters only; rows are not copied.
         */
        String summary() {
            ReceiveSnapshot s = snapshot(false);
            return new StringBuilder("FlexGo receiveEvents extended=true scope=watch")
                    .append(" watchId=").append(watchId)
                    .append(" capacity=").append(capacity)
                    .append(" mode=").append(framesOnly ? "frames" : "packets")
                    .append(" filterVersion=").append(framesOnly ? 1 : 0)
                    .append(" retained=").append(s.retained)
                    .append(" observed=").append(s.observed)
                    .append(" overwritten=").append(s.overwritten)
                    .append(" processed=").append(s.outcomes[PROCESSED])
                    .append(" continued=").append(s.outcomes[CONTINUED])
                    .append(" timeouts=").append(s.outcomes[TIMEOUT])
                    .append(" receiveErrors=").append(s.outcomes[RECEIVE_ERROR])
                    .append(" processingErrors=").append(s.outcomes[PROCESSING_ERROR])
                    .append(" otherExits=").append(s.outcomes[0])
                    .append(" receiveObserved=").append(s.kinds[1])
                    .append(" assemblyObserved=").append(s.kinds[2])
                    .append(" retainedReceive=").append(s.retainedKinds[1])
                    .append(" retainedAssembly=").append(s.retainedKinds[2])
                    .append(" stagingOverflow=").append(s.stagingOverflow)
                    .append(" receiveCalls=").append(s.receiveCalls)
                    .append(" candidateRows=").append(s.candidateRows)
                    .append(" filteredReceiveRows=")
                    .append(s.filteredReceiveRows)
                    .append(" filteredPacketBytes=")
                    .append(s.filteredPacketBytes).toString();
        }

        /**
         * Prints a metadata line and then one line per retained row, oldest first; nanoTime taken
         * before and after the copy bounds when it was made.
         */
        void dump(PrintWriter writer, long requestId) {
            long beforeNs = System.nanoTime();
            ReceiveSnapshot s = snapshot(true);
            long afterNs = System.nanoTime();
            writer.println("FlexGo receive_event_meta {\"schema\":\"evvevel-receive-events/3\""
                    + ",\"watch_id\":\"" + watchId + "\""
                    + ",\"request_id\":" + requestId
                    + ",\"scope\":\"watch-lifetime-debug-observations\""
                    + ",\"clock\":\"viewer-nano\""
                    + ",\"capacity\":" + capacity
                    + ",\"retained\":" + s.retained
                    + ",\"observed_total\":" + s.observed
                    + ",\"overwritten\":" + s.overwritten
                    + ",\"snapshot_before_ns\":" + beforeNs
                    + ",\"snapshot_after_ns\":" + afterNs
                    + ",\"receive_observed\":" + s.kinds[1]
                    + ",\"assembly_observed\":" + s.kinds[2]
                    + ",\"retained_receive\":" + s.retainedKinds[1]
                    + ",\"retained_assembly\":" + s.retainedKinds[2]
                    + ",\"staging_overflow\":" + s.stagingOverflow
                    + ",\"assembly_schema\":\"evvevel-assembly-events/1\""
                    + ",\"assembly_deadline_clock\":\"elapsedRealtime-ms\""
                    + ",\"mode\":\"" + (framesOnly ? "frames" : "packets") + "\""
                    + ",\"filter_version\":" + (framesOnly ? 1 : 0)
                    + ",\"receive_calls_total\":" + s.receiveCalls
                    + ",\"candidate_rows_total\":" + s.candidateRows
                    + ",\"eligible_rows_total\":" + s.observed
                    + ",\"candidate_rows_scope\":\"staged-parent-and-terminal-rows;"
                    + "staging-overflow-excluded\""
                    + ",\"filtered_receive_rows\":" + s.filteredReceiveRows
                    + ",\"filtered_packet_bytes\":" + s.filteredPacketBytes
                    + ",\"filtered_dispositions\":"
                    + Arrays.toString(s.filteredDispositions)
                    + ",\"filtered_config_rows\":" + s.filteredConfigRows
                    + ",\"filtered_video_rows\":" + s.filteredVideoRows
                    + ",\"filtered_key_rows\":" + s.filteredKeyRows
                    + ",\"outcome_counts\":" + Arrays.toString(s.outcomes)
                    + ",\"outcome_scope\":\"all-receive-calls-including-filtered\""
                    + ",\"event_id_scope\":\"stored-events-after-filter-not-packet-ordinal\""
                    + ",\"coverage\":\"selected-lifecycle-and-anomalies-not-packet-absence-proof\""
                    + ",\"packet_work_cpu_enabled\":" + !framesOnly
                    + ",\"work_schema\":\"ulive-receive-work/1\""
                    + ",\"cpu_clock\":\"current-threadCpuTimeNanos\""
                    + ",\"cpu_unknown\":-1"
                    + ",\"cpu_thread_identity\":"
                    + "\"java-thread-id-scoped-to-clock-id\""
                    + ",\"wall_absent\":0"
                    + ",\"kernel_ready_observed\":false}");
            // The snapshot is already in oldest-first order, so row index times FIELDS walks it
            // directly.
            for (int index = 0; index < s.retained; ++index) {
                int row = index * FIELDS;
                // Rebuilds the receive id from the two halves stored in columns 1 and 2.
                String peer = "viewer-" + new UUID(s.rows[row + 1], s.rows[row + 2]);
                // Kind 2 marks an assembly row; every other kind is printed as a receive event.
                boolean assembly = s.rows[row + 12] == 2;
                StringBuilder line = new StringBuilder(1050)
                        .append(assembly
                                ? "FlexGo assembly_event {\"event_id\":"
                                : "FlexGo receive_event {\"event_id\":")
                        .append(s.rows[row])
                        .append(",\"clock_id\":\"").append(peer).append('"');
                // Receive rows print columns 3 to 11 and 35 to 45 by name, the header flag bits,
                // then the block and shard columns only this kind uses.
                if (!assembly) {
                    for (int field = 0; field < JSON_FIELDS.length; ++field) {
                        append(line, JSON_FIELDS[field], s.rows[row + 3 + field]);
                    }
                    for (int field = 0; field < WORK_FIELDS.length; ++field) {
                        append(line, WORK_FIELDS[field], s.rows[row + 35 + field]);
                    }
                    line.append(",\"header_parsed\":")
                            .append((s.rows[row + 13] & 1) != 0)
                            .append(",\"header_validated\":")
                            .append((s.rows[row + 13] & 2) != 0);
                    append(line, "block_index", s.rows[row + 20]);
                    append(line, "shard_index", s.rows[row + 22]);
                    append(line, "data_shards", s.rows[row + 23]);
                    append(line, "parity_shards", s.rows[row + 24]);
                    append(line, "assembler_disposition", s.rows[row + 26]);
                    append(line, "assembler_now_ms", s.rows[row + 27]);
                } else {
                    append(line, "receive_event_id", s.rows[row + 13]);
                    append(line, "receive_enter_ns", s.rows[row + 3]);
                    append(line, "received_ns", s.rows[row + 4]);
                    append(line, "now_ms", s.rows[row + 5]);
                    append(line, "created_ms", s.rows[row + 6]);
                    append(line, "deadline_ms", s.rows[row + 7]);
                    append(line, "completed_blocks", s.rows[row + 8]);
                    append(line, "recorded_at_ns", s.rows[row + 9]);
                    append(line, "stored_data_shards", s.rows[row + 10]);
                    append(line, "stored_parity_shards", s.rows[row + 11]);
                    append(line, "reason", s.rows[row + 26]);
                    append(line, "recovered_data_shards", s.rows[row + 27]);
                }
                // Header and context columns are printed for both kinds.
                append(line, "header_session", s.rows[row + 14]);
                append(line, "header_type", s.rows[row + 15]);
                append(line, "header_flags", s.rows[row + 16]);
                append(line, "header_sequence", s.rows[row + 17]);
                append(line, "header_pts_us", s.rows[row + 18]);
                append(line, "total_length", s.rows[row + 19]);
                append(line, "block_count", s.rows[row + 21]);
                append(line, "shard_size", s.rows[row + 25]);
                append(line, "context_session", s.rows[row + 28]);
                append(line, "context_epoch", s.rows[row + 29]);
                append(line, "context_config", s.rows[row + 30]);
                append(line, "context_reference", s.rows[row + 31]);
                append(line, "gate_reason", s.rows[row + 32]);
                append(line, "sequence_delta", s.rows[row + 33]);
                append(line, "offer_flags", s.rows[row + 34]);
                writer.println(line.append('}'));
            }
        }

        /**
         * Appends a leading comma, so every call follows a field that already exists.
         */
        private static void append(StringBuilder builder, String name, long value) {
            builder.append(",\"").append(name).append("\":").append(value);
        }
    }

    /**
     * Fixed 4096-row ring of 38-long presentation rows with lifetime totals per event code,
     * written either from full arguments or by the allocation-free pump form.
     */
    static final class PresentationEvents {
        static final int CAPACITY = 4096;
        static final int FIELDS = 38;
        static final int CALLBACK = 1;
        static final int PROOF = 2;
        static final int DEQUEUE = 3;
        static final int RELEASED = 4;
        static final int RELEASE_THROWN = 5;
        static final int CALLBACKS_CLEARED = 6;
        static final int DISCONTINUITY = 7;
        static final int PROOF_CLEARED = 9;
        static final int CALLBACK_RETIRED = 10;
        static final int PUMP_OUTPUT = 11;
        static final int PUMP_RETIRE = 12;
        /**
         * One name per column in the order of the row layout; dump prints every column under these
         * names.
         */
        static final String[] FIELDS_JSON = {
                "event_id", "event", "detail", "at_ns", "codec_pts_us", "event_time_ns",
                "context_session", "context_epoch", "config_generation",
                "reference_generation", "backend_generation", "registered_backend",
                "registered_codec", "current_codec", "event_codec",
                "stamp_session", "stamp_epoch", "stamp_config", "stamp_reference",
                "stamp_backend", "source_pts_us", "sequence", "released_ns",
                "input_ns", "complete_ns", "state_flags", "reject_mask", "count",
                "aux_a", "aux_b", "decoder_identity", "configured_epoch",
                "resume_floor_us", "pending_config_generation",
                "presented_pts_us", "presented_epoch", "presented_config",
                "presented_reference"
        };
        static final int HAS_STAMP = 0x1;
        static final int SOURCE_PTS_INVALID = 0x2;
        static final int NOT_ALIVE = 0x2;
        static final int ALIVE = 0x2;
        static final int REGISTERED = 0x8;
        static final int NOT_ACTIVE = 0x4;
        static final int ACTIVE = 0x4;
        static final int RELEASE_INVALID = 0x4;
        static final int NOT_READY = 0x8;
        static final int WRONG_DECODER = 0x10;
        static final int CURRENT_DECODER = 0x10;
        static final int READY = 0x8;
        static final int WRONG_HEALTH = 0x20;
        static final int CURRENT_HEALTH = 0x20;
        static final int WRONG_CODEC = 0x40;
        static final int WRONG_CONFIG = 0x80;
        static final int WRONG_REFERENCE = 0x100;
        static final int SAME_BACKEND = 0x200;
        static final int REGISTERED_CODEC = 0x400;
        static final int KEY_REQUIRED = 0x10;
        static final int RESUME_REJECT = 0x1;
        static final int MISSING_STAMP = 0x1;
        static final int SAME_CONFIG = 0x80;
        static final int SAME_REFERENCE = 0x100;
        static final int PRESENT_FUTURE = 0x200;
        static final int PRESENT_TOO_OLD = 0x400;
        static final int AWAITING_KEY = 0x1000;
        static final int HAS_CONFIG = 0x800;
        static final int EPOCH_KNOWN = 0x2000;
        static final int CURRENT_CODEC = 0x40;
        static final int PRESENT_BEFORE_RELEASE = 0x8;

        /**
         * Ring storage of CAPACITY rows; next and retained follow the same rule as in
         * ReceiveEvents.
         */
        private final long[] rows;
        private int next, retained;
        private long observed, overwritten, callbacksRejected;
        /**
         * Indexed by event code from 1 to 12; codes outside that range are stored in rows but not
         * counted.
         */
        private final long[] totals = new long[PUMP_RETIRE + 1];
        final String watchId = "watch-presentation-" + UUID.randomUUID();

        /**
         * Allocates the whole ring up front, 4096 times 38 longs.
         */
        PresentationEvents() { rows = new long[CAPACITY * FIELDS]; }

        /**
         * Writes all 38 columns, so no clearing is needed before reuse of the slot.
         */
        synchronized void record(long event, long detail, long at, long pts,
                long eventTime, long session, long epoch, long config, long reference,
                long backendGeneration, long registeredBackend, long registeredCodec,
                long currentCodec, long eventCodec,
                long stampSession, long stampEpoch, long stampConfig,
                long stampReference, long stampBackend,
                long sourcePtsUs, long sourceSequence, long releasedNs,
                long inputNs, long completeNs, long stateFlags,
                long rejectMask, long count, long auxA, long auxB,
                long decoderIdentity, long configuredEpoch,
                long resumeFloorUs, long pendingConfigGeneration,
                long presentedPtsUs, long presentedEpoch,
                long presentedConfig, long presentedReference) {
            int row = next * FIELDS;
            rows[row] = ++observed; rows[row + 1] = event; rows[row + 2] = detail;
            rows[row + 3] = at; rows[row + 4] = pts; rows[row + 5] = eventTime;
            rows[row + 6] = session; rows[row + 7] = epoch; rows[row + 8] = config;
            rows[row + 9] = reference; rows[row + 10] = backendGeneration;
            rows[row + 11] = registeredBackend; rows[row + 12] = registeredCodec;
            rows[row + 13] = currentCodec; rows[row + 14] = eventCodec;
            rows[row + 15] = stampSession; rows[row + 16] = stampEpoch;
            rows[row + 17] = stampConfig; rows[row + 18] = stampReference;
            rows[row + 19] = stampBackend; rows[row + 20] = sourcePtsUs;
            rows[row + 21] = sourceSequence; rows[row + 22] = releasedNs;
            rows[row + 23] = inputNs; rows[row + 24] = completeNs;
            rows[row + 25] = stateFlags;
            rows[row + 26] = rejectMask; rows[row + 27] = count;
            rows[row + 28] = auxA; rows[row + 29] = auxB;
            rows[row + 30] = decoderIdentity; rows[row + 31] = configuredEpoch;
            rows[row + 32] = resumeFloorUs;
            rows[row + 33] = pendingConfigGeneration;
            rows[row + 34] = presentedPtsUs;
            rows[row + 35] = presentedEpoch;
            rows[row + 36] = presentedConfig;
            rows[row + 37] = presentedReference;
            // The cast is safe because the range test above keeps the index within the array.
            if (event > 0 && event < totals.length) ++totals[(int) event];
            // Counts callback arrivals that carried any reject bit; pumpRow never adds to this
            // count.
            if (event == CALLBACK && rejectMask != 0) ++callbacksRejected;
            // After 4096 rows the oldest is overwritten and counted as such.
            next = (next + 1) % CAPACITY;
            if (retained == CAPACITY) ++overwritten; else ++retained;
        }

        // Records a backend-pump observation without allocating; codec_pts_us is -1,
        // aux_b is 0 and the unused columns are 0.
        synchronized void pumpRow(int event, long atNs, long eventTimeNs,
                int detail, int count, int auxA, long rejectMask,
                long configuredEpoch, long session, long epoch,
                int config, int reference, int backend, int stateFlags,
                long decoderIdentity, long resumeFloorUs,
                long pendingConfigGeneration, long presentedPtsUs) {
            int row = next * FIELDS;
            // Clears the slot first because this form writes only some columns, and stale values
            // from an overwritten row must not remain.
            Arrays.fill(rows, row, row + FIELDS, 0);
            rows[row] = ++observed; rows[row + 1] = event;
            rows[row + 2] = detail;
            rows[row + 3] = atNs; rows[row + 4] = -1;
            rows[row + 5] = eventTimeNs;
            rows[row + 6] = session; rows[row + 7] = epoch;
            rows[row + 8] = config; rows[row + 9] = reference;
            rows[row + 10] = backend;
            rows[row + 25] = stateFlags;
            rows[row + 26] = rejectMask;
            rows[row + 27] = count; rows[row + 28] = auxA;
            rows[row + 29] = 0;
            rows[row + 30] = decoderIdentity;
            rows[row + 31] = configuredEpoch;
            rows[row + 32] = resumeFloorUs;
            rows[row + 33] = pendingConfigGeneration;
            rows[row + 34] = presentedPtsUs;
            // Counted in totals like record, but rejected callbacks are not tallied here.
            if (event > 0 && event < totals.length) ++totals[event];
            next = (next + 1) % CAPACITY;
            if (retained == CAPACITY) ++overwritten; else ++retained;
        }

        /**
         * Copies counters and, when asked, each retained row one at a time from oldest to newest;
         * with next 2 and retained 4096, the first copied slot is 2.
         */
        private synchronized Snapshot snapshot(boolean rows) {
            long[] copy = rows ? new long[retained * FIELDS] : null;
            if (rows) for (int i = 0; i < retained; ++i) {
                int source = (next - retained + i + CAPACITY) % CAPACITY;
                System.arraycopy(this.rows, source * FIELDS, copy, i * FIELDS, FIELDS);
            }
            return new Snapshot(copy, totals.clone(), retained, observed,
                    overwritten, callbacksRejected);
        }

        /**
         * Counters only, labelled per event code; events counted in totals but not named here are
         * left out of the line.
         */
        String summary() {
            Snapshot s = snapshot(false);
            return "FlexGo presentationEvents extended=true scope=watch"
                    + " capacity=" + CAPACITY + " retained=" + s.retained
                    + " observed=" + s.observed + " overwritten=" + s.overwritten
                    + " callbackArrivals=" + s.totals[CALLBACK]
                    + " callbackRejected=" + s.rejected
                    + " dequeued=" + s.totals[DEQUEUE]
                    + " released=" + s.totals[RELEASED]
                    + " releaseThrown=" + s.totals[RELEASE_THROWN]
                    + " callbackClears=" + s.totals[CALLBACKS_CLEARED]
                    + " callbackRetired=" + s.totals[CALLBACK_RETIRED]
                    + " pumpOutput=" + s.totals[PUMP_OUTPUT]
                    + " pumpRetire=" + s.totals[PUMP_RETIRE]
                    + " discontinuities=" + s.totals[DISCONTINUITY]
                    + " proofClears=" + s.totals[PROOF_CLEARED];
        }

        /**
         * Prints a metadata line and then each retained row oldest first, naming every column from
         * FIELDS_JSON.
         */
        void dump(PrintWriter writer) {
            Snapshot s = snapshot(true);
            writer.println("FlexGo presentation_event_meta {\"schema\":\"evvevel-presentation-events/1\""
                    + ",\"watch_id\":\"" + watchId + "\""
                    + ",\"scope\":\"watch-lifetime-debug-observations\""
                    + ",\"capacity\":" + CAPACITY
                    + ",\"retained\":" + s.retained
                    + ",\"observed_total\":" + s.observed
                    + ",\"overwritten\":" + s.overwritten
                    + ",\"pump175_rows_use_documented_columns\":true"
                    + ",\"identity_tokens_are_proof\":false"
                    + ",\"clock\":\"viewer-nano\"}");
            // Each line repeats the watch id so rows can be grouped without the metadata line.
            for (int row = 0; row < s.retained; ++row) {
                StringBuilder line = new StringBuilder(900).append(
                        "FlexGo presentation_event {\"watch_id\":\"" + watchId + '"');
                for (int field = 0; field < FIELDS; ++field) {
                    line.append(",\"").append(FIELDS_JSON[field]).append("\":")
                            .append(s.rows[row * FIELDS + field]);
                }
                writer.println(line.append('}'));
            }
        }

        /**
         * Immutable copy used by summary and dump; rows is null when only counters were requested.
         */
        private static final class Snapshot {
            final long[] rows, totals; final int retained; final long observed, overwritten, rejected;
            Snapshot(long[] rows, long[] totals, int retained, long observed,
                    long overwritten, long rejected) {
                this.rows = rows; this.totals = totals; this.retained = retained;
                this.observed = observed; this.overwritten = overwritten; this.rejected = rejected;
            }
        }
    }

}
