/*
 * Records instrumented observe and evaluate calls in a bounded deque and turns them into text and
 * JSON dump lines with cost counters. A call starts with begin, which numbers the event and opens
 * its global scope. The caller then records predicate bits, peer scopes, state arrays and the
 * inputEnd and policyEnd times on the Event, and hands it to append. append stores the event,
 * evicts the oldest row when the deque is full, and adds the event's sizes and wall times to
 * running totals. snapshot copies the rows and counters, and dump formats that snapshot; no method
 * here takes a lock.
 */
package com.evvevel.app;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

// Fixed-capacity ring of instrumented media-age observe/evaluate calls, exported as
// JSON lines on dump together with cost counters.
final class MediaAgeUsedTrace {
    /**
     * A name's position in this array is its bit number in Event.bit and in each Scope's evaluated
     * and true masks, so names must keep their order and stay under 64 to fit in a long. The dump
     * publishes the array so readers can decode the hex masks.
     */
    static final String[] BITS = new String[]{
            "obs_barrier","obs_no_window","obs_duplicate_pts","tx_negative","tx_regressed",
            "pts_regressed","observed_ns_regressed","wire_ns_regressed","rx_bytes_regressed",
            "config_changed","reference_changed","source_now_regressed","feedback_gap","anchor_ttl",
            "lower_fell","upper_fell","active","peers_empty","eligible","fresh","low_age_expression",
            "lease_exists","healthy_expression","healthy_ten_seconds","missing_feedback_expired",
            "pending_exists","pending_ttl","pending_not_applied","application_wait","pending_barrier",
            "pending_settle","point_waiting","point_ttl","point_barrier","point_settle","count_two",
            "now_after_first","anchor_current","wire_600ms","lower_alarm","separated_intervals",
            "known_group","growth","rx_bytes_nonpositive","rx_span_nonpositive","tx_span_nonpositive",
            "first_tx_negative","rx_rate_nonpositive","tx_rate_nonpositive","not_all_growing",
            "group_majority_exception","zero_growing","rx_not_below_tx"
    };
    /**
     * Labels for the before and after state arrays by position: state() keys element i with
     * STATE[i], so arrays must follow this order and be no longer than it.
     */
    static final String[] STATE = new String[]{
            "session","cohort","epoch","generation","point_id","point_barrier_us",
            "point_at_ns","point_actual_kbps","point_waiting","lease_expiry_ns",
            "healthy_since_ns","pending_id","pending_at_ns","pending_barrier_us",
            "pending_applied_ns","pending_rejected","pending_superseded_by","lease_session",
            "lease_cohort","lease_epoch","lease_generation","lease_kbps","lease_expires_ns",
            "legacy_observations","legacy_sample_overwritten"
    };

    /**
     * Running count of begun calls, also used as the next event's id, so ids start at 1 and keep
     * rising after rows are evicted.
     */
    long observed;
    long observeCalls;
    long evaluateCalls;
    /**
     * Number of appended events whose scope recording was cut short; evicted events stay counted.
     */
    long missing;
    /**
     * recordObjects grows in begin; the size and time counters after it grow in append and keep
     * counting events that are later overwritten.
     */
    long recordObjects;
    long scopeObjects;
    long stateSlots;
    long windowObjects;
    long peerArrays;
    long inputWallNs;
    long policyWallNs;
    long finishWallNs;
    long maxCallWallNs;
    /**
     * Evictions so far; observed minus retained minus overwritten gives the calls that were begun
     * but never appended.
     */
    long overwritten;
    /**
     * Per-kind counts of the rows currently in the deque; together they equal rows.size().
     */
    long retainedObserve;
    long retainedEvaluate;
    private final int capacity;

    private final ArrayDeque<Event> rows = new ArrayDeque<>();
    /**
     * Package-private so the owner can set it; exported as source_clock_id.
     */
    String sourceClock = "UNKNOWN_SOURCE_CLOCK_ID";

    MediaAgeUsedTrace(int capacity) { this.capacity = capacity; }

    /**
     * Starts one record: kind 1 counts as observe and any other kind as evaluate. The event keeps
     * the nanoTime at entry as its begin, which append later uses to measure the three phases.
     */
    Event begin(int kind, long now, long tx, String observeId, MediaAgeControl.Sample sample,
                int peerCount, boolean active, int alarm, boolean healthyArgument) {
        long begin = System.nanoTime();
        observed++;
        if (kind == 1) observeCalls++;
        else evaluateCalls++;
        Event event = new Event(begin, observed, kind, now, tx, observeId, sample,
                peerCount, active, alarm, healthyArgument);
        recordObjects++;
        return event;
    }

    /**
     * Stores a finished event. Size counters are added before eviction, so an event that is
     * evicted later still counts. With capacity 3 and three rows held, a fourth append removes the
     * oldest, lowers its kind's retained count, raises overwritten to 1 and leaves three rows.
     */
    void append(Event event) {
        scopeObjects += event.scopes.size();
        if (event.observeWindow != null) windowObjects++;
        if (event.observeWindowAfter != null) windowObjects++;
        for (Scope scope : event.scopes) if (scope.window != null) windowObjects++;
        if (event.peerInputs != null) peerArrays++;
        stateSlots += (event.before == null ? 0 : event.before.length)
                + (event.after == null ? 0 : event.after.length);
        if (rows.size() == capacity) {
            Event removed = rows.removeFirst();
            if (removed.kind == 1) retainedObserve--;
            else retainedEvaluate--;
            overwritten++;
        }
        if (event.kind == 1) retainedObserve++;
        else retainedEvaluate++;
        if (event.missing) missing++;
        rows.addLast(event);
        // End is stamped after insertion, so finish time includes the deque work; the phase sums
        // below depend on the caller setting inputEnd and policyEnd before this call.
        event.end = System.nanoTime();
        inputWallNs += event.inputEnd - event.begin;
        policyWallNs += event.policyEnd - event.inputEnd;
        finishWallNs += event.end - event.policyEnd;
        // Example: begin 100, inputEnd 130, policyEnd 180 and end 200 add 30, 50 and 20 to the
        // three sums and raise maxCallWallNs to at least 100.
        maxCallWallNs = Math.max(maxCallWallNs, event.end - event.begin);
    }

    /**
     * Plain key=value summary read straight from the live fields rather than a snapshot; heap
     * bytes and disabled calls are always printed as UNKNOWN.
     */
    void meta(PrintWriter writer, boolean selected) {
        writer.println("mediaAgeUsed selected=" + selected + " capacity=" + capacity
                + " observed=" + observed + " retained=" + rows.size()
                + " overwritten=" + overwritten + " missing=" + missing
                + " observeCalls=" + observeCalls + " evaluateCalls=" + evaluateCalls
                + " retainedObserve=" + retainedObserve + " retainedEvaluate=" + retainedEvaluate
                + " recordObjects=" + recordObjects + " scopeObjects=" + scopeObjects
                + " stateArraySlots=" + stateSlots + " windowSnapshots=" + windowObjects
                + " peerArrays=" + peerArrays + " inputWallNs=" + inputWallNs
                + " policyIncludingHooksWallNs=" + policyWallNs
                + " finishWallNs=" + finishWallNs
                + " maxCallWallNs=" + maxCallWallNs
                + " heapBytes=UNKNOWN"
                + " disabledCalls=UNKNOWN_NO_COUNTER_OFF");
    }

    /**
     * Copies the current rows into an array so dump can iterate without touching the live deque;
     * the Event objects themselves are shared. The counter order must match counters_order as
     * written by dump.
     */
    Snapshot snapshot() {
        return new Snapshot(rows.toArray(new Event[0]), new long[]{
                capacity, observed, rows.size(), overwritten, missing, observeCalls,
                evaluateCalls, retainedObserve, retainedEvaluate, recordObjects,
                scopeObjects, stateSlots, windowObjects, peerArrays, inputWallNs,
                policyWallNs, finishWallNs, maxCallWallNs
        }, sourceClock);
    }

    /**
     * Writes one meta JSON line, one line per row and a closing cost line; before and after are
     * caller-supplied times, written unchanged.
     */
    void dump(PrintWriter writer, Snapshot snapshot, long before, long after) {
        Event[] rows = snapshot.rows;
        long formatBegin = System.nanoTime();
        // The meta line is built by string concatenation, and only the clock id goes through
        // JSONObject.quote. unevaluated_scalar is Long.MIN_VALUE, the value Scope and Event
        // numeric fields hold when never computed.
        writer.println("FlexGo media_age_used_meta {\"schema\":\"evvevel-media-age-used162/1\""
                + ",\"source_clock_id\":" + JSONObject.quote(snapshot.clock)
                + ",\"receiver_clock_id\":\"UNKNOWN_NOT_IN_SAMPLE\""
                + ",\"snapshot_before_ns\":" + before
                + ",\"snapshot_after_ns\":" + after
                + ",\"counters_order\":[\"capacity\",\"observed\",\"retained\",\"overwritten\",\"missing\",\"observe_calls\",\"evaluate_calls\",\"retained_observe\",\"retained_evaluate\",\"record_objects\",\"scope_objects\",\"state_array_slots\",\"window_snapshots\",\"peer_arrays\",\"input_wall_ns\",\"policy_including_hooks_wall_ns\",\"finish_wall_ns\",\"max_call_wall_ns\"]"
                + ",\"counters\":" + Arrays.toString(snapshot.counts)
                + ",\"rows\":" + rows.length
                + ",\"unevaluated_scalar\":-9223372036854775808"
                + ",\"scope\":\"instrumented-controller-calls-only; upstream eligibility subgates UNKNOWN; unevaluated predicate bits UNKNOWN; ring overwrite never upgraded\""
                + ",\"evaluate_exit_sites\":[\"UNKNOWN\",\"inactive-or-empty\",\"healthy-ten-seconds\",\"lease-expired\",\"pending-ttl\",\"await-application\",\"application-timeout\",\"new-point-not-observed\",\"new-point-observed\",\"point-ttl\",\"new-actual-point-not-observed\",\"unknown-current-peer\",\"wire-interval-invalid\",\"wire-rate-invalid\",\"no-common-growth\",\"no-oversubscription\",\"action\"]"
                + ",\"bits\":" + new JSONArray(Arrays.asList(BITS)) + "}");
        // A row that fails to format, even with OutOfMemoryError, is replaced by an error line
        // carrying its id, so the remaining rows are still written.
        for (Event row : rows) {
            try { writer.println("FlexGo media_age_used " + row.json()); }
            catch (Exception | OutOfMemoryError e) {
                writer.println("FlexGo media_age_used_error event_id=" + row.id + " state=UNKNOWN");
            }
        }
        // formatWallNs covers the meta line and all rows.
        writer.println("mediaAgeUsedExport formatWallNs=" + (System.nanoTime() - formatBegin)
                + " allocationBytes=UNKNOWN costScope=wall-including-hooks-and-counted-record/scope/state-array-units_not-heap-bytes coldOnly=true");
    }

    /**
     * Null becomes JSON null; otherwise element i is keyed by STATE[i].
     */
    private static Object state(long[] values) throws Exception {
        if (values == null) return JSONObject.NULL;
        JSONObject json = new JSONObject();
        for (int i = 0; i < values.length; i++) json.put(STATE[i], values[i]);
        return json;
    }

    /**
     * Writes the sample's raw fields plus the results of lower() and upper(); a null sample
     * becomes JSON null.
     */
    private static Object sample(MediaAgeControl.Sample sample) throws Exception {
        if (sample == null) return JSONObject.NULL;
        return new JSONObject().put("pts_us", sample.ptsUs)
                .put("observed_ns", sample.observedNs).put("total_ns", sample.totalNs)
                .put("local_ns", sample.localNs).put("uncertainty_ns", sample.uncertaintyNs)
                .put("lower_ns", sample.lower()).put("upper_ns", sample.upper())
                .put("wire_bytes", sample.wireBytes).put("wire_ns", sample.wireNs)
                .put("config", sample.config).put("reference", sample.reference);
    }

    /**
     * Rows, counters in counters_order, and the clock id, all captured together by snapshot().
     */
    static final class Snapshot {
        final Event[] rows;
        final long[] counts;
        final String clock;
        Snapshot(Event[] rows, long[] counts, String clock) {
            this.rows = rows;
            this.counts = counts;
            this.clock = clock;
        }
    }

    /**
     * Endpoints of an observe window: the first and last samples, their tx values and source
     * times, and the sample count; firstAt and lastAt are exported as first_source_ns and
     * last_source_ns.
     */
    static final class WindowSnapshot {
        final MediaAgeControl.Sample first;
        final MediaAgeControl.Sample last;
        final long firstTx;
        final long lastTx;
        final long firstAt;
        final long lastAt;
        final int count;
        WindowSnapshot(MediaAgeControl.Sample first, MediaAgeControl.Sample last,
                       long firstTx, long lastTx, long firstAt, long lastAt, int count) {
            this.first = first;
            this.last = last;
            this.firstTx = firstTx;
            this.lastTx = lastTx;
            this.firstAt = firstAt;
            this.lastAt = lastAt;
            this.count = count;
        }
        JSONObject json() throws Exception {
            return new JSONObject().put("first", sample(first)).put("last", sample(last))
                    .put("first_tx", firstTx).put("last_tx", lastTx)
                    .put("first_source_ns", firstAt).put("last_source_ns", lastAt)
                    .put("count", count);
        }
    }

    /**
     * One predicate-recording context within an event: the global scope has pass 0 and index -1,
     * and each peer scope carries its pass and its peer's position in that pass.
     */
    static final class Scope {
        final int pass;
        final int index;
        final MediaAgeControl.Peer peer;
        final WindowSnapshot window;
        /**
         * Bit i of evaluated means predicate BITS[i] was checked, and bit i of truth holds its
         * result; truth bits mean something only where evaluated is set.
         */
        long evaluated;
        long truth;
        /**
         * Long.MIN_VALUE marks a per-peer value that was never computed.
         */
        long rxSpan = Long.MIN_VALUE;
        long txSpan = Long.MIN_VALUE;
        long rxBytes = Long.MIN_VALUE;
        long rxKbps = Long.MIN_VALUE;
        long txKbps = Long.MIN_VALUE;
        Scope(int pass, int index, MediaAgeControl.Peer peer, WindowSnapshot window) {
            this.pass = pass;
            this.index = index;
            this.peer = peer;
            this.window = window;
        }
        /**
         * Masks are written as unsigned hex, so bits 0 and 2 set give "5". Peer fields appear only
         * in peer scopes.
         */
        JSONObject json() throws Exception {
            JSONObject json = new JSONObject().put("pass", pass).put("index", index)
                    .put("evaluated_hex", Long.toHexString(evaluated))
                    .put("true_hex", Long.toHexString(truth));
            if (peer != null) json.put("id", peer.id).put("group", peer.group)
                    .put("eligible_argument", peer.eligible);
            json.put("window", window == null ? JSONObject.NULL : window.json())
                    .put("rx_span_ns", rxSpan).put("tx_span_ns", txSpan)
                    .put("rx_bytes", rxBytes).put("rx_kbps", rxKbps).put("tx_kbps", txKbps);
            return json;
        }
    }

    /**
     * Everything recorded for one call: its arguments, state before and after, the scope list, the
     * exit site, the returned action and the phase timestamps.
     */
    static final class Event {
        final long id;
        final int kind;
        final long now;
        final long tx;
        final String observeId;
        final MediaAgeControl.Sample sample;
        final int peerArguments;
        final boolean active;
        final int alarm;
        final boolean recovery;
        final long begin;
        final ArrayList<Scope> scopes = new ArrayList<>();
        /**
         * The scope bit() writes into; it becomes null at the peer-scope limit or when allocation
         * fails, which makes bit() a no-op until global().
         */
        Scope current;
        int peerPass;
        int peerIndex = -1;
        long[] before;
        long[] after;
        long inputEnd;
        long policyEnd;
        long end;
        String reasonBefore;
        String reasonAfter;
        /**
         * For observe events, values 1 to 5 select the actual_observe_branch name in json(); any
         * other value prints UNKNOWN.
         */
        int exit;
        boolean missing;
        boolean policyException;
        /**
         * Stays Long.MIN_VALUE until set, matching unevaluated_scalar in the meta line.
         */
        long growing = Long.MIN_VALUE;
        long affected = Long.MIN_VALUE;
        long rx = Long.MIN_VALUE;
        long send = Long.MIN_VALUE;
        MediaAgeControl.Action result;
        WindowSnapshot observeWindow;
        WindowSnapshot observeWindowAfter;
        MediaAgeControl.Peer[] peerInputs;

        Event(long begin, long id, int kind, long now, long tx, String observeId,
              MediaAgeControl.Sample sample, int peerArguments,
              boolean active, int alarm, boolean recovery) {
            this.begin = begin;
            this.id = id;
            this.kind = kind;
            this.now = now;
            this.tx = tx;
            this.observeId = observeId;
            this.sample = sample;
            this.peerArguments = peerArguments;
            this.active = active;
            this.alarm = alarm;
            this.recovery = recovery;
            // Each event starts with the global scope at position 0 as its current scope.
            this.current = new Scope(0, -1, null, null);
            scopes.add(current);
        }

        /**
         * Example: bit(3, true) sets mask 8 in both masks; a later bit(3, false) clears it from
         * truth but leaves it marked as evaluated.
         */
        void bit(int index, boolean value) {
            if (current == null) return;
            long mask = 1L << index;
            current.evaluated |= mask;
            if (value) current.truth |= mask;
            else current.truth &= ~mask;
        }

        /**
         * Switches back to the global scope, which also restores recording after current became
         * null.
         */
        void global() {
            current = scopes.get(0);
        }

        /**
         * Opens a scope for the next peer. Indices restart at 0 when the pass changes: peers in
         * pass 1 get 0, 1 and 2, and the first peer of pass 2 gets 0 again. Because peerPass
         * starts at 0, a first call with pass 0 also gets index 0.
         */
        void peer(int pass, MediaAgeControl.Peer peer, WindowSnapshot window) {
            if (pass != peerPass) {
                peerPass = pass;
                peerIndex = -1;
            }
            // The index advances even when the scope is dropped below, so later indices still
            // match peer positions.
            peerIndex++;
            // The global scope plus at most 256 peer scopes are kept per event.
            if (scopes.size() >= 257) {
                missing = true;
                current = null;
                return;
            }
            try {
                current = new Scope(pass, peerIndex, peer, window);
                scopes.add(current);
            } catch (RuntimeException | OutOfMemoryError e) {
                missing = true;
                current = null;
            }
        }

        /**
         * Builds one row: every scope in order, the peer argument list, state arrays, windows,
         * branch, timings and the returned action. Any JSON failure propagates, and dump catches
         * it per row.
         */
        JSONObject json() throws Exception {
            JSONArray peerRows = new JSONArray();
            for (Scope scope : scopes) peerRows.put(scope.json());
            JSONArray input = new JSONArray();
            if (peerInputs != null) {
                for (MediaAgeControl.Peer peer : peerInputs) {
                    input.put(new JSONObject().put("id", peer.id).put("group", peer.group)
                            .put("eligible", peer.eligible));
                }
            }
            JSONObject json = new JSONObject()
                    .put("event_id", id).put("kind", kind == 1 ? "observe" : "evaluate")
                    .put("source_now_ns", now).put("before", state(before))
                    .put("after", state(after)).put("reason_before", reasonBefore)
                    .put("reason_after", reasonAfter).put("actual_exit_site", exit)
                    .put("missing", missing).put("policy_exception", policyException)
                    .put("peer_argument_count", peerArguments).put("active_argument", active)
                    .put("alarm_ms_argument", alarm)
                    .put("recovery_healthy_argument", recovery)
                    .put("peer_arguments", input)
                    .put("observe_window_before", observeWindow == null
                            ? JSONObject.NULL : observeWindow.json())
                    .put("observe_window_after", observeWindowAfter == null
                            ? JSONObject.NULL : observeWindowAfter.json())
                    .put("actual_observe_branch", kind != 1 ? "NOT_OBSERVE" :
                            exit == 1 ? "barrier-ignore" :
                            exit == 2 ? "begin-no-window" :
                            exit == 3 ? "duplicate-ignore" :
                            exit == 4 ? "reset-first-true-bit" :
                            exit == 5 ? "extend" : "UNKNOWN")
                    .put("observe_id", observeId)
                    .put("sample_argument", sample(sample)).put("tx_bytes_argument", tx)
                    .put("scopes", peerRows)
                    .put("growing", growing).put("affected_groups", affected)
                    .put("rx_kbps", rx).put("tx_kbps", send)
                    .put("input_snapshot_wall_ns", inputEnd - begin)
                    .put("policy_including_hooks_wall_ns", policyEnd - inputEnd)
                    .put("finish_wall_ns", end - policyEnd);
            // A null result is written as JSON null rather than left out, so every row carries the
            // key.
            if (result != null) {
                json.put("returned_action", new JSONObject().put("id", result.id)
                        .put("at_ns", result.atNs).put("cohort", result.cohort)
                        .put("epoch", result.epoch).put("generation", result.generation)
                        .put("pacing_kbps", result.pacingKbps).put("rx_kbps", result.rxKbps)
                        .put("tx_kbps", result.txKbps).put("factor", result.factor));
            } else json.put("returned_action", JSONObject.NULL);
            return json;
        }
    }
}
