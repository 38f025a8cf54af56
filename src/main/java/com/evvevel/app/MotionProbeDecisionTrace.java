/*
 * Keeps a fixed ring of 128 decision rows, each a flat long array, so recording never builds text.
 * A caller takes the single reused staging Evaluation from begin, fills its main and per-peer
 * slots, and calls finish, which copies it into the ring under the trace's lock. begin resets that
 * same object, so one evaluation must be finished before the next begins. dispatch numbers a ready
 * decision and returns a ReadyDispatch whose note appends a separate row linked to that
 * evaluation. dump copies the retained rows under the lock, then prints one metadata line and one
 * line per row, oldest first.
 */
package com.evvevel.app;

import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Bounded, fixed-shape black-box record for motion-probe decisions. Recording writes
 * primitive slots only. All conversion to text occurs after the synchronized
 * snapshot has been copied.
 */
final class MotionProbeDecisionTrace {
    /**
     * Marks a slot that was never written; put and the peer skip in dump both test for it, so a
     * real value of Long.MIN_VALUE would print the same as an unwritten slot.
     */
    static final long UNEVALUATED = Long.MIN_VALUE;
    static final int CAPACITY = 128;
    static final int MAX_PEERS = 4;
    static final int PASSES = 3;

    enum F {
        EVENT_ID, KIND, RELATED_EVALUATION, DISPATCH_SEQUENCE,
        OBSERVED_BEGIN_NS, OBSERVED_END_NS, NOW_NS, NOW_MS,
        ENCODER_INSTANCE_NS, POINT_ID, BARRIER_US, PARAMETER_KBPS,
        HOLD_MS, POINT_SESSION, POINT_EPOCH, POINT_GENERATION, POINT_COHORT,
        USED_SESSION, USED_EPOCH, USED_GENERATION, USED_COHORT,
        MOVING, HEALTHY, CONTEXT_CURRENT,
        REARM_SESSION, REARM_EPOCH, REARM_GENERATION,
        REARM_COHORT, MOVING_GATE, HEALTHY_GATE, EMPTY_GATE,
        REARM_CURRENT_POINT, REARM_CLOSED, REARM_REQUESTED,
        AUTHORIZED_PEERS, STARTED_CHECK_NS,
        FIRST_SIZE, CURRENT_SIZE, START_NS,
        VIDEO_BEGIN_BYTES, VIDEO_END_BYTES,
        UDP_BEGIN_BYTES, UDP_END_BYTES,
        SPAN_NS, VIDEO_DELTA_BYTES, UDP_DELTA_BYTES,
        GROWING_COUNT, ALL_STABLE, VIDEO_KBPS, TX_KBPS, MIN_RX_KBPS,
        GROWTH_ALL, GROWTH_CURRENT_POINT, GROWTH_CLOSED,
        HOLD_READY, STEP_READY, READY_CURRENT_POINT, READY_CLOSED,
        CALLBACK_CLOSED, HANDLER_MISSING, CAPTURE_PREPARING,
        CALLBACK_BUDGET_KBPS, CALLBACK_CURRENT_ID, CALLBACK_ANNOUNCED_ID,
        CALLBACK_STATIC, CALLBACK_WIRE_CAP, CALLBACK_NO_TIER,
        CHANGE_RUN, LAST_CHANGE_MS, CONTINUOUS_MOTION,
        RECOVERY_COHORT, RECOVERY_AUDIENCE, SOURCE_CLEAR, RECOVERY_READY,
        TIER_CREATED_MS, TIER_PARAMETER_KBPS, TIER_REQUESTED_KBPS,
        MATCH_PROBE_KBPS, PARAMETER_MATCH,
        NEXT_KBPS, NEXT_REQUESTED_KBPS, PARAMETER_CHANGED, POST_ACCEPTED,
        ADVANCE_CREDIT, QUALITY_OR_LOAD_READY, TARGET_WIRE_SCOPE
    }

    enum P {
        TOKEN, CONNECTED_MS, FEEDBACK_RECEIVED_MS, AGE_ACCEPTED_MS,
        S_PTS_US, S_OBSERVED_NS, S_TOTAL_NS, S_LOCAL_NS,
        S_UNCERTAINTY_NS, S_WIRE_BYTES, S_WIRE_NS, S_CONFIG, S_REFERENCE,
        FIRST_PTS_US, FIRST_OBSERVED_NS, FIRST_TOTAL_NS, FIRST_LOCAL_NS,
        FIRST_UNCERTAINTY_NS, FIRST_WIRE_BYTES, FIRST_WIRE_NS,
        FIRST_CONFIG, FIRST_REFERENCE,
        AGE_VALID, LOCAL_BUSY, SAMPLE_NULL, AT_OR_BELOW_BARRIER, VALID_OBSERVATION,
        USED_UPPER_NS, USED_AGE_LIMIT_NS, LOSS_AT_FIRST_MS,
        LOSS_AT_SECOND_MS, LOSS_CLOCK_MS, RECENT_LOSS, HAS_FIRST,
        CONFIG_MISMATCH, REFERENCE_MISMATCH,
        WIRE_BYTES_REGRESSED, WIRE_NS_REGRESSED,
        USED_LOWER_NS, GROWING, STABLE,
        NO_PTS_PROGRESS, NO_WIRE_TIME_PROGRESS, NO_WIRE_BYTES_PROGRESS,
        RX_KBPS, TARGET_DOMAIN_CURRENT, TARGET_FIRST_TX_BYTES,
        TARGET_FIRST_TX_NS, TARGET_TX_BYTES, TARGET_TX_NS, TARGET_TX_KBPS
    }

    /** Every stop/advance/callback/dispatch cause is recorded as a distinct reason. */
    enum Reason {
        NO_POINT, CONTEXT_CHANGED, NO_HEALTHY_MOTION,
        OLD_WORKING_POINT, PRESENTATION_CONTEXT_CHANGED,
        WINDOW_STARTED, INVALID_COUNTER, NO_NEW_PRESENTATION_OR_WIRE,
        UNSTABLE_DISPATCH, NOT_ALL_STABLE, HOLD_NOT_READY, STEP_NOT_READY,
        READY_POINT_CHANGED, READY_CLOSED, READY_DISPATCH, SERVICE_NO_ENCODER,
        CALLBACK_RECEIVED, INITIAL_REJECTED, CAPTURE_PREPARING,
        CALLBACK_POST_RESULT, CALLBACK_POST_FAILED,
        CALLBACK_STALE_OR_BLOCKED, CALLBACK_NO_CONTINUOUS_MOTION,
        CALLBACK_RECOVERY_NOT_READY, CALLBACK_PARAMETER_MISMATCH,
        CALLBACK_ACCEPTED, QUALITY_TRIAL_DISPATCH
    }

    private static final int MAIN = F.values().length;
    private static final int PEER = P.values().length;
    /**
     * Row layout is MAIN main slots, then MAX_PEERS * PASSES blocks of PEER slots, pass-major:
     * ordinal 2 in pass 1 starts at MAIN + (1 * 4 + 2) * PEER. Columns follow enum ordinals, so
     * reordering F or P moves every position, and dump decodes with the same ordinals.
     */
    private static final int STRIDE = MAIN + MAX_PEERS * PASSES * PEER;
    /**
     * Nine columns in the order sample() takes its arguments; FIRST_SAMPLE must keep the same
     * order so one call can write either set.
     */
    private static final P[] SAMPLE = {
            P.S_PTS_US, P.S_OBSERVED_NS, P.S_TOTAL_NS,
            P.S_LOCAL_NS, P.S_UNCERTAINTY_NS, P.S_WIRE_BYTES,
            P.S_WIRE_NS, P.S_CONFIG, P.S_REFERENCE
    };
    private static final P[] FIRST_SAMPLE = {
            P.FIRST_PTS_US, P.FIRST_OBSERVED_NS, P.FIRST_TOTAL_NS,
            P.FIRST_LOCAL_NS, P.FIRST_UNCERTAINTY_NS,
            P.FIRST_WIRE_BYTES, P.FIRST_WIRE_NS,
            P.FIRST_CONFIG, P.FIRST_REFERENCE
    };

    private final long token;
    private final String clock;
    private final long instanceNs;
    /**
     * Preallocated ring storage; next is the slot to write next and retained is how many rows hold
     * data, at most CAPACITY.
     */
    private final long[][] rows = new long[CAPACITY][STRIDE];
    private final int[] reasons = new int[CAPACITY];
    private final Evaluation staging = new Evaluation(this);
    private int next;
    private int retained;
    private long nextEvent;
    private long nextDispatch;
    private long observed;
    private long overwritten;
    private long appendBodyNs;
    private long peerOmitted;

    MotionProbeDecisionTrace(long token, String clock) {
        // With UNEVALUATED as the encoder instance, dump prints the metadata field and every row's
        // ENCODER_INSTANCE_NS as the string UNEVALUATED.
        this(token, clock, MotionProbeDecisionTrace.UNEVALUATED);
    }

    MotionProbeDecisionTrace(long token, String clock, long encoderInstanceNs) {
        this.token = token; this.clock = clock; this.instanceNs = encoderInstanceNs;
    }

    /**
     * Kind 1 marks an evaluation row. The returned object is the shared staging instance, not a
     * copy; only taking the event id is locked, the reset itself is not.
     */
    Evaluation begin(long nowNs) {
        staging.reset(1, eventId());
        staging.n(F.NOW_NS, nowNs);
        return staging;
    }

    private synchronized long eventId() { return ++nextEvent; }
    /**
     * Takes the next dispatch sequence under the lock, stores it in the evaluation, and captures
     * the evaluation's EVENT_ID and POINT_ID as they stand now; if POINT_ID is not yet set, the
     * ReadyDispatch carries UNEVALUATED.
     */
    ReadyDispatch dispatch(Evaluation deciding) {
        long sequence;
        synchronized (this) { sequence = ++nextDispatch; }
        deciding.n(F.DISPATCH_SEQUENCE, sequence);
        return new ReadyDispatch(this, deciding.values[F.EVENT_ID.ordinal()], sequence,
                deciding.values[F.POINT_ID.ordinal()]);
    }

    private synchronized void append(Record record, Reason reason) {
        long start = System.nanoTime();
        long[] row = rows[next];
        // A plain Record copies only MAIN slots, so without this clear a reused slot would keep
        // the previous row's peers and dump would print them.
        Arrays.fill(row, MotionProbeDecisionTrace.UNEVALUATED);
        System.arraycopy(record.values, 0, row, 0, MAIN);
        if (record instanceof Evaluation) {
            Evaluation evaluation = (Evaluation) record;
            System.arraycopy(evaluation.peers, 0, row, MAIN, evaluation.peers.length);
            // Peers beyond MAX_PEERS were counted in omitted instead of stored; the total is
            // reported as omitted_peer_passes.
            peerOmitted += evaluation.omitted;
        }
        reasons[next] = reason.ordinal();
        next = (next + 1) % CAPACITY; observed++;
        // Once the ring is full, each append replaces the oldest row and is counted as
        // overwritten.
        if (retained == CAPACITY) overwritten++; else retained++;
        // Measures only the copy work done inside the lock, not the time spent waiting for it.
        appendBodyNs += System.nanoTime() - start;
    }

    void dump(PrintWriter writer) {
        long snapshotStart = System.nanoTime();
        int count; long caughtFrom, dropped, cost, peerDropped, dispatches, events;
        long[][] copy; int[] copiedReasons;
        synchronized (this) {
            count = retained; copy = new long[count][]; copiedReasons = new int[count];
            for (int i = 0; i < count; i++) {
                // Walks from the oldest retained row: after 130 appends next is 2 and count is
                // 128, so i = 0 reads slot 2 and i = 127 reads slot 1.
                int slot = (next - count + i + CAPACITY) % CAPACITY;
                copy[i] = rows[slot].clone(); copiedReasons[i] = reasons[slot];
            }
            caughtFrom = observed; dropped = overwritten; cost = appendBodyNs;
            peerDropped = peerOmitted; dispatches = nextDispatch; events = nextEvent;
        }
        long snapshotEnd = System.nanoTime();
        StringBuilder meta = new StringBuilder("FlexGo motion_probe_trace_meta {\"schema\":\"evvevel-motion-probe-decision/1\",\"enabled\":true,");
        meta.append("\"session_token\":").append(token).append(",\"clock_id\":\"").append(clock).append("\",");
        meta.append("\"encoder_instance_ns\":");
        if (instanceNs == MotionProbeDecisionTrace.UNEVALUATED) meta.append("\"UNEVALUATED\""); else meta.append(instanceNs);
        meta.append(",\"capacity\":").append(CAPACITY);
        meta.append(",\"observed_total\":").append(caughtFrom).append(",\"retained\":").append(count);
        meta.append(",\"overwritten\":").append(dropped).append(",\"ready_dispatches\":").append(dispatches);
        meta.append(",\"max_peers\":").append(MAX_PEERS);
        meta.append(",\"peer_passes\":").append(PASSES);
        meta.append(",\"started_total\":").append(events);
        // Every begin and every ReadyDispatch record() consumes an event id, but only finished
        // records are appended, so this difference counts rows started and never finished.
        meta.append(",\"nonterminal_or_missing_total\":").append(events - caughtFrom);
        meta.append(",\"peer_pass_labels\":\"0=validation,1=window-baseline,2=measurement\"");
        meta.append(",\"omitted_peer_passes\":").append(peerDropped);
        // Size of the preallocated ring in bytes, eight per long slot.
        meta.append(",\"primitive_ring_bytes\":").append((long) STRIDE * CAPACITY * 8L);
        meta.append(",\"append_body_total_ns\":").append(cost);
        meta.append(",\"snapshot_before_ns\":").append(snapshotStart).append(",\"snapshot_after_ns\":").append(snapshotEnd);
        meta.append(",\"clock_domains\":\"main NS=source-nano; peer S/FIRST OBSERVED_NS and WIRE_NS=receiver-nano; latency NS=durations; MS=source-elapsedRealtime; BARRIER_US=source-submit-nano/1000\"");
        meta.append(",\"advance_credit_labels\":\"0=WAIT,1=QUALITY_TRIAL_UNCONFIRMED,2=VERIFIED_LOAD; STEP_READY is loaded-credit, QUALITY_OR_LOAD_READY permits either advance\"");
        meta.append(",\"semantics\":\"S/FIRST fields snapshot the captured immutable Sample; predicate flags remain UNEVALUATED until used. CALLBACK_ACCEPTED means ready recheck accepted; PARAMETER_CHANGED is the existing applyEncodingBitrate result, not vendor-output-quality proof\"");
        meta.append(",\"unknown\":\"UNEVALUATED\"");
        meta.append(",\"cost_scope\":\"append body excludes lock wait/caller taps; snapshot includes copy+lock wait, excludes formatting/IO; total observer cost UNKNOWN\"}");
        writer.println(meta);
        F[] mainFields = F.values(); P[] peerFields = P.values(); Reason[] reasonNames = Reason.values();
        for (int i = 0; i < count; i++) {
            long[] row = copy[i]; StringBuilder line = new StringBuilder(2048);
            line.append("FlexGo motion_probe_decision {\"session_token\":").append(token);
            line.append(",\"reason\":\"").append(reasonNames[copiedReasons[i]]).append('"');
            for (F field : mainFields) put(line, field.name(), row[field.ordinal()]);
            line.append(",\"peers\":[");
            boolean first = true;
            // Blocks are emitted pass by pass and skipped when their TOKEN slot is unset, so a
            // block written through pn or sample without a token does not appear.
            for (int pass = 0; pass < PASSES; pass++) for (int ordinal = 0; ordinal < MAX_PEERS; ordinal++) {
                int base = MAIN + (pass * MAX_PEERS + ordinal) * PEER;
                if (row[P.TOKEN.ordinal() + base] == MotionProbeDecisionTrace.UNEVALUATED) continue;
                if (!first) line.append(','); first = false;
                line.append("{\"pass\":").append(pass).append(",\"ordinal\":").append(ordinal);
                for (P field : peerFields) put(line, field.name(), row[field.ordinal() + base]);
                line.append('}');
            }
            line.append("]}");
            writer.println(line);
        }
    }

    private static void put(StringBuilder out, String name, long value) {
        // Each field is prefixed with a comma, which stays valid because every line opens with
        // session_token before any put call.
        out.append(",\"").append(name).append("\":");
        if (value == MotionProbeDecisionTrace.UNEVALUATED) out.append("\"UNEVALUATED\""); else out.append(value);
    }

    static class Record {
        final MotionProbeDecisionTrace owner;
        final long[] values = new long[MAIN];
        boolean finished;
        Record(MotionProbeDecisionTrace owner) { this.owner = owner; }
        /**
         * Setting every slot to UNEVALUATED makes fields left untouched during this decision read
         * as unknown; the id, kind, start time and encoder instance are then stamped.
         */
        void reset(int kind, long eventId) {
            Arrays.fill(values, MotionProbeDecisionTrace.UNEVALUATED); finished = false;
            n(F.EVENT_ID, eventId); n(F.KIND, kind);
            n(F.OBSERVED_BEGIN_NS, System.nanoTime());
            n(F.ENCODER_INSTANCE_NS, owner.instanceNs);
        }
        /**
         * Setters return their argument so recording can sit inside an expression: if
         * (e.b(F.MOVING, moving)) stores 1 or 0 and still branches on moving.
         */
        long n(F field, long value) { values[field.ordinal()] = value; return value; }
        int i(F field, int value) { n(field, value); return value; }
        boolean b(F field, boolean value) { n(field, value ? 1 : 0); return value; }
        void finish(Reason reason) {
            // The flag makes finish run once: a second call changes neither OBSERVED_END_NS nor
            // appends a duplicate row until reset clears it.
            if (finished) return; finished = true; n(F.OBSERVED_END_NS, System.nanoTime());
            owner.append(this, reason);
        }
    }

    static final class Evaluation extends Record {
        /**
         * Peer slots use the same layout as a row after its MAIN slots; omitted counts peer()
         * calls rejected for an ordinal at or above MAX_PEERS.
         */
        final long[] peers = new long[MAX_PEERS * PASSES * PEER];
        long omitted;
        Evaluation(MotionProbeDecisionTrace owner) { super(owner); }
        @Override void reset(int kind, long eventId) {
            super.reset(kind, eventId); Arrays.fill(peers, MotionProbeDecisionTrace.UNEVALUATED); omitted = 0;
        }
        void peer(int ordinal, int pass, long token, long connected, long received, long age) {
            // Only peer() counts overflow; pn ignores any ordinal or pass out of range, negatives
            // included, so such writes from sample or the setters leave no record.
            if (ordinal >= MAX_PEERS) { omitted++; return; }
            pn(ordinal, pass, P.TOKEN, token); pn(ordinal, pass, P.CONNECTED_MS, connected);
            pn(ordinal, pass, P.FEEDBACK_RECEIVED_MS, received); pn(ordinal, pass, P.AGE_ACCEPTED_MS, age);
        }
        long pn(int ordinal, int pass, P field, long value) {
            if (ordinal >= 0 && ordinal < MAX_PEERS && pass >= 0 && pass < PASSES)
                peers[(pass * MAX_PEERS + ordinal) * PEER + field.ordinal()] = value;
            return value;
        }
        int pi(int ordinal, int pass, P field, int value) { pn(ordinal, pass, field, value); return value; }
        boolean pb(int ordinal, int pass, P field, boolean value) { pn(ordinal, pass, field, value ? 1 : 0); return value; }
        void sample(int ordinal, int pass, boolean first, long pts, long observed, long total, long local,
                    long uncertainty, long bytes, long wire, int config, int reference) {
            // first selects the FIRST_ columns, otherwise the S_ columns.
            P[] names = first ? FIRST_SAMPLE : SAMPLE;
            pn(ordinal, pass, names[0], pts); pn(ordinal, pass, names[1], observed);
            pn(ordinal, pass, names[2], total); pn(ordinal, pass, names[3], local);
            pn(ordinal, pass, names[4], uncertainty); pn(ordinal, pass, names[5], bytes);
            pn(ordinal, pass, names[6], wire); pn(ordinal, pass, names[7], config);
            pn(ordinal, pass, names[8], reference);
        }
    }

    static final class ReadyDispatch {
        final MotionProbeDecisionTrace owner;
        final long evaluationId;
        final long sequence;
        final long point;

        ReadyDispatch(MotionProbeDecisionTrace owner, long evaluationId, long sequence, long point) {
            this.owner = owner; this.evaluationId = evaluationId; this.sequence = sequence; this.point = point;
        }

        Record record() {
            Record record = new Record(owner);
            // Kind 2 marks a dispatch-outcome row. Each call allocates a fresh Record instead of
            // using staging, so notes never disturb the evaluation in progress; RELATED_EVALUATION
            // links back to the deciding evaluation's id.
            record.reset(2, owner.eventId());
            record.n(F.RELATED_EVALUATION, evaluationId);
            record.n(F.DISPATCH_SEQUENCE, sequence);
            record.n(F.POINT_ID, point);
            return record;
        }

        /**
         * Each note appends its own row at once, so several notes for one dispatch produce several
         * rows sharing one sequence.
         */
        void note(Reason reason) { record().finish(reason); }
    }
}
