/*
 * Keeps a fixed-size ring of send-call observations for media packets, plus running counters, for
 * a diagnostic dump. attempt validates a packet's header against the caller's session, epoch and
 * timestamp. It then claims the ring slot for the next serial id and returns that id, or returns 0
 * when nothing is recorded. The hooks entering, returned and finishAttempt must be called with
 * that id in that order. They move the row from ATTEMPTED to CALL_IN_PROGRESS to a socket outcome,
 * and its sink state from PENDING to a finish outcome. Out-of-order or repeated calls put the row
 * into an unknown state and count invalidCall; ids whose slot was reused count as late. Every
 * mutator shares the object's monitor, and dump copies under that lock before printing.
 */
package com.evvevel.app;

import java.io.PrintWriter;

/** Bounded ring of socket-call observations for media packets.
 *
 * It records only entry to and return or throw from the send call; it cannot prove
 * kernel acceptance or delivery.
 */
final class PacketSocketCallTrace {
    /**
     * HEADER is the byte count before the payload; the payload length is read from offset 34.
     */
    private static final int MAGIC = 0x554C_5632, HEADER = 48;
    private final Row[] ring;
    /**
     * Cumulative counters; none is ever reset.
     */
    private long serial, attempts, returned, threw, unobserved, hookFailures,
            unscopedHookFailures, sinkReturned,
            sinkFailedUnknown, invalid, evicted, late, postSeal, hookCalls,
            hookTotalNs, hookMaxNs, invalidCall, unbound, dumpCount,
            dumpLockTotalNs, dumpLockMaxNs;
    /**
     * Once set, attempt records nothing and only counts postSeal.
     */
    private boolean sealed;

    /**
     * Rows are preallocated and reused, so an id of 0 marks a slot that has never been used.
     */
    PacketSocketCallTrace(int capacity) {
        if (capacity <= 0 || capacity > 16_384) throw new IllegalArgumentException("invalid trace capacity");
        ring = new Row[capacity];
        for (int index = 0; index < capacity; index++) ring[index] = new Row();
    }

    /**
     * A negative clock delta is clamped to 0 before it is added.
     */
    private void cost(long startNs) {
        long delta = Math.max(0L, System.nanoTime() - startNs);
        hookCalls++;
        hookTotalNs += delta;
        hookMaxNs = Math.max(hookMaxNs, delta);
    }

    /**
     * Big-endian unsigned 16-bit read.
     */
    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    private static int i32(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * The low word is masked so its sign bit does not spread into the high half.
     */
    private static long i64(byte[] data, int offset) {
        return ((long) i32(data, offset) << 32) | (i32(data, offset + 4) & 0xffffffffL);
    }

    synchronized long attempt(byte[] frame, long session, int epoch, int generation,
            long ptsUs) {
        long started = System.nanoTime();
        try {
            if (sealed) {
                postSeal++;
                return 0;
            }
            attempts++;
            // Requires a frame of 48 to 1200 bytes, byte 4 equal to 2, type 3 or 4, a session
            // match at offset 8, an epoch match in the upper 15 bits at offset 6, and a timestamp
            // match at offset 36. It also requires block below blocks, 1 to 20 data shards, at
            // most 10 parity, shard below data plus parity, and length equal to header plus
            // payload; for example, a payload of 100 needs 148 bytes.
            boolean valid = frame != null && frame.length >= HEADER && frame.length <= 1_200
                    && i32(frame, 0) == MAGIC && frame[4] == 2
                    && ((frame[5] & 0xff) == 3 || (frame[5] & 0xff) == 4)
                    && i64(frame, 8) == session && (u16(frame, 6) >>> 1) == epoch
                    && i64(frame, 36) == ptsUs && generation >= 0 && u16(frame, 26) != 0
                    && u16(frame, 24) < u16(frame, 26) && u16(frame, 30) != 0
                    && u16(frame, 30) <= 20 && u16(frame, 32) <= 10
                    && u16(frame, 28) < u16(frame, 30) + u16(frame, 32)
                    && u16(frame, 34) != 0 && frame.length == HEADER + u16(frame, 34);
            // Recording stops at the top serial, so ++serial cannot overflow.
            if (!valid || serial == Long.MAX_VALUE) {
                invalid++;
                return 0;
            }
            long id = ++serial;
            // Slot is (id - 1) modulo capacity; with capacity 4, id 5 reuses slot 0 from id 1,
            // which counts one eviction.
            Row row = ring[(int) ((id - 1) % ring.length)];
            if (row.id != 0) evicted++;
            row.id = id;
            row.session = session;
            row.epoch = epoch;
            row.generation = generation;
            row.ptsUs = ptsUs;
            row.type = frame[5] & 0xff;
            row.sequence = i32(frame, 16);
            row.block = u16(frame, 24);
            row.blocks = u16(frame, 26);
            row.shard = u16(frame, 28);
            row.data = u16(frame, 30);
            row.parity = u16(frame, 32);
            row.bytes = frame.length;
            row.attemptNs = System.nanoTime();
            // The row is reused, so timestamps and flags from its earlier id are cleared.
            row.endNs = 0;
            row.returnNs = 0;
            row.beginNs = 0;
            row.markNs = 0;
            row.closeObserved = false;
            row.state = "ATTEMPTED";
            row.sinkState = "PENDING";
            return id;
        } finally {
            cost(started);
        }
    }

    /**
     * Returns null for ids of 0 or less, and for ids whose slot now holds a newer id.
     */
    private Row current(long id) {
        if (id <= 0) return null;
        Row row = ring[(int) ((id - 1) % ring.length)];
        return row.id == id ? row : null;
    }

    synchronized void unbound() {
        unbound++;
    }

    /**
     * A positive id whose row is gone counts as late; negative ids count only as unscoped. No hook
     * cost is recorded here.
     */
    synchronized void hookFailed(long id) {
        hookFailures++;
        Row row = current(id);
        if (row == null) {
            unscopedHookFailures++;
            if (id > 0) late++;
            return;
        }
        row.state = "HOOK_FAILURE_SOCKET_UNKNOWN";
    }

    synchronized void entering(long id) {
        long started = System.nanoTime();
        try {
            Row row = current(id);
            if (row == null) {
                if (id != 0) late++;
                return;
            }
            // Only the first entry into a freshly attempted, unfinished row is accepted.
            if (!"ATTEMPTED".equals(row.state) || !"PENDING".equals(row.sinkState)) {
                row.state = "MULTIPLE_CALLS_UNKNOWN";
                invalidCall++;
                return;
            }
            row.markNs = System.nanoTime();
            // A call entered after seal is flagged as having seen the close.
            row.closeObserved |= sealed;
            row.state = "CALL_IN_PROGRESS";
        } finally {
            cost(started);
        }
    }

    /**
     * The parameter returned shadows the counter, hence this.returned below.
     */
    synchronized void returned(long id, long calledNs, long readyNs,
            boolean returned, boolean closePredecessorObserved) {
        long started = System.nanoTime();
        try {
            Row row = current(id);
            if (row == null) {
                if (id != 0) late++;
                return;
            }
            // Timestamps must be ordered markNs <= calledNs <= readyNs; for example, a mark at 100
            // with a call at 90 is rejected.
            if (!"CALL_IN_PROGRESS".equals(row.state) || !"PENDING".equals(row.sinkState)
                    || row.markNs <= 0 || calledNs < row.markNs || readyNs < calledNs) {
                row.state = "CALL_TIMESTAMP_OR_IDENTITY_UNKNOWN";
                invalidCall++;
                return;
            }
            row.beginNs = calledNs;
            row.returnNs = readyNs;
            row.closeObserved |= closePredecessorObserved || sealed;
            row.state = returned ? "SOCKET_RETURNED" : "SOCKET_THROWN_UNKNOWN";
            if (returned) this.returned++;
            else threw++;
        } finally {
            cost(started);
        }
    }

    /**
     * Sets the sink outcome once and resolves any socket state left open.
     */
    synchronized void finishAttempt(long id, boolean sinkReturned,
            boolean closeObservedBeforeFinish) {
        long started = System.nanoTime();
        try {
            Row row = current(id);
            if (row == null) {
                if (id != 0) late++;
                return;
            }
            if (!"PENDING".equals(row.sinkState)) {
                row.sinkState = "MULTIPLE_FINISH_UNKNOWN";
                invalidCall++;
                return;
            }
            row.endNs = System.nanoTime();
            row.closeObserved |= closeObservedBeforeFinish || sealed;
            row.sinkState = sinkReturned ? "SINK_RETURNED" : "SINK_DID_NOT_RETURN_UNKNOWN";
            if (sinkReturned) this.sinkReturned++;
            else sinkFailedUnknown++;
            // No entering call means the socket was never observed; entering without a return
            // leaves the outcome unknown; rows that already have a socket outcome keep it.
            if ("ATTEMPTED".equals(row.state)) {
                row.state = "NO_SOCKET_OBSERVATION_UNKNOWN";
                unobserved++;
            } else if ("CALL_IN_PROGRESS".equals(row.state)) {
                row.state = "CALL_OUTCOME_UNKNOWN";
            }
        } finally {
            cost(started);
        }
    }

    /**
     * Rows mid-call at seal are flagged, and later hooks OR the sealed flag into their rows. No
     * hook cost is recorded here.
     */
    synchronized void seal() {
        sealed = true;
        for (Row row : ring) {
            if ("CALL_IN_PROGRESS".equals(row.state)) row.closeObserved = true;
        }
    }

    /**
     * Rows and counters are copied under the lock and printed outside it, so writer I/O does not
     * hold the monitor; the dump lock cost measures only the copy.
     */
    void dump(PrintWriter writer) {
        Row[] rows;
        int count;
        boolean sealedAtDump;
        long attempts, returned, threw, unobserved, invalid, evicted, late, postSeal,
                hookCalls, hookTotalNs, hookMaxNs, invalidCall, unbound, dumpCount,
                dumpLockTotalNs, dumpLockMaxNs, sinkReturned, sinkFailedUnknown,
                hookFailures, unscopedHookFailures;
        synchronized (this) {
            long started = System.nanoTime();
            // Covers the last capacity ids; with serial 10 and capacity 4 it takes ids 7 to 10,
            // and with serial 0 the count is 0.
            long first = Math.max(1, serial - ring.length + 1);
            count = (int) (serial - first + 1);
            rows = new Row[count];
            for (int index = 0; index < count; index++) {
                Row row = current(first + index);
                if (row != null) rows[index] = row.copy();
            }
            long cost = Math.max(0L, System.nanoTime() - started);
            // The reported dump count includes this dump.
            this.dumpCount++;
            this.dumpLockTotalNs += cost;
            this.dumpLockMaxNs = Math.max(this.dumpLockMaxNs, cost);
            attempts = this.attempts;
            returned = this.returned;
            threw = this.threw;
            unobserved = this.unobserved;
            invalid = this.invalid;
            evicted = this.evicted;
            late = this.late;
            postSeal = this.postSeal;
            hookCalls = this.hookCalls;
            hookTotalNs = this.hookTotalNs;
            hookMaxNs = this.hookMaxNs;
            invalidCall = this.invalidCall;
            unbound = this.unbound;
            dumpCount = this.dumpCount;
            dumpLockTotalNs = this.dumpLockTotalNs;
            dumpLockMaxNs = this.dumpLockMaxNs;
            sinkReturned = this.sinkReturned;
            sinkFailedUnknown = this.sinkFailedUnknown;
            hookFailures = this.hookFailures;
            unscopedHookFailures = this.unscopedHookFailures;
            sealedAtDump = sealed;
        }
        writer.println("FlexGo packet_socket_trace enabled=true scope=source-java-socket-call "
                + "kernel_transmit=UNKNOWN attempts=" + attempts
                + " returned_observations=" + returned + " threw_observations_unknown=" + threw
                + " no_socket_observation_unknown=" + unobserved
                + " invalid=" + invalid + " evicted=" + evicted + " late=" + late
                + " post_seal=" + postSeal + " hook_calls=" + hookCalls
                + " hook_body_total_ns=" + hookTotalNs + " hook_body_max_ns=" + hookMaxNs
                + " sealed=" + sealedAtDump + " invalid_call=" + invalidCall
                + " unbound=" + unbound + " dump_count=" + dumpCount
                + " dump_lock_total_ns=" + dumpLockTotalNs
                + " dump_lock_max_ns=" + dumpLockMaxNs
                + " sink_returned=" + sinkReturned
                + " sink_did_not_return_unknown=" + sinkFailedUnknown
                + " hook_failures=" + hookFailures
                + " unscoped_hook_failures=" + unscopedHookFailures
                + " external_hook_failure_window=CHECK_CALLER_COUNTER");
        for (Row row : rows) {
            if (row == null) continue;
            // sequence is stored as a signed int and printed as unsigned.
            writer.println("FlexGo packet_socket_call id=" + row.id + " session=" + row.session
                    + " epoch=" + row.epoch + " generation=" + row.generation
                    + " sequence=" + Integer.toUnsignedLong(row.sequence)
                    + " pts_us=" + row.ptsUs + " type=" + row.type + " block=" + row.block
                    + " blocks=" + row.blocks + " shard=" + row.shard + " data=" + row.data
                    + " parity=" + row.parity + " bytes=" + row.bytes
                    + " attempt_ns=" + row.attemptNs + " mark_ns=" + row.markNs
                    + " begin_ns=" + row.beginNs + " return_ns=" + row.returnNs
                    + " end_ns=" + row.endNs + " state=" + row.state
                    + " sink_state=" + row.sinkState
                    + " close_observed=" + row.closeObserved);
        }
    }

    /**
     * A mutable ring slot; copy gives dump a snapshot that later reuse of the slot cannot change.
     */
    private static final class Row {
        long id, session, ptsUs, attemptNs, markNs, beginNs, returnNs, endNs;
        int epoch, generation, type, sequence, block, blocks, shard, data, parity, bytes;
        String state, sinkState;
        boolean closeObserved;

        Row copy() {
            Row row = new Row();
            row.id = id;
            row.session = session;
            row.ptsUs = ptsUs;
            row.attemptNs = attemptNs;
            row.markNs = markNs;
            row.beginNs = beginNs;
            row.returnNs = returnNs;
            row.endNs = endNs;
            row.epoch = epoch;
            row.generation = generation;
            row.type = type;
            row.sequence = sequence;
            row.block = block;
            row.blocks = blocks;
            row.shard = shard;
            row.data = data;
            row.parity = parity;
            row.bytes = bytes;
            row.state = state;
            row.sinkState = sinkState;
            row.closeObserved = closeObserved;
            return row;
        }
    }
}
