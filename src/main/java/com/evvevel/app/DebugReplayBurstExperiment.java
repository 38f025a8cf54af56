/*
 * Checks and records one paced replay burst of a fixed bank of access units, sent in either the
 * baseline or the strict-spacing shape, against a per-datagram plan built at construction from
 * DatagramMedia.planPVideo. The methods are shaped for this sequence: create validates the bank,
 * arm fixes a future time window and the media identity once, and each unit then goes through
 * input, prepare, and per datagram allowed, reserve and returned, ending with terminal. current
 * re-checks the clock and identity between steps. Any mismatch calls invalidate, which latches the
 * first reason. summary and dump report the counters, the Frame array and the flat records ledger
 * that these calls fill.
 */
package com.evvevel.app;

import java.io.PrintWriter;

final class DebugReplayBurstExperiment {
    static final String BASELINE = "baseline";
    static final String STRICT = "strict-spacing";
    /**
     * Longs per datagram record in the ledger; 28 longs take 224 bytes, the factor used in the
     * constructor's ledger bound.
     */
    static final int WORDS = 28;
    static final long MAX_BANK_BYTES = 64L * 1024 * 1024;
    static final long MAX_LEDGER_BYTES = 64L * 1024 * 1024;

    /**
     * Per-input state: the timing given to input, the cached plan result from prepare, the first
     * terminal outcome, and counts of datagrams reserved (seenPackets) and successfully sent.
     */
    static final class Frame {
        final int ordinal; final long pts, created, deadline;
        boolean planned, planFits, terminal;
        /**
         * Stays "NO_TERMINAL" until terminal stores the first status; later statuses are ignored.
         */
        String outcome = "NO_TERMINAL";
        long terminalNs, successfulPackets, wireBytes, seenPackets;
        // Modelled finish times for both shapes, computed before sending; not observed values.
        long baselineFinish = -1, strictFinish = -1;
        Frame(int ordinal, long pts, long created, long deadline) {
            this.ordinal = ordinal; this.pts = pts; this.created = created; this.deadline = deadline;
        }
    }

    final String shape, fixtureSha;
    final int[] sizes; final boolean[] keys;
    final int configBytes, configPackets, configPacketBytes;
    /**
     * packets holds each unit's datagram total, which for key units adds the configuration
     * datagrams that precede the video ones; videoPackets and videoPacketBytes cover only the
     * video part.
     */
    final int[] packets, videoPackets, videoPacketBytes;
    /**
     * Flat ledger of WORDS longs per reserved datagram, indexed as record * WORDS + column, in the
     * column order dump prints.
     */
    final Frame[] frames; final long[] records;
    final long expectedPackets, expectedWire;
    /**
     * retained counts ledger slots handed out; lastClock is the latest time accepted by current,
     * which must never go backward.
     */
    private long anchor, end, lastClock, sourceSession, observedInputs, observedAttempts, retained;
    private int epoch, generation, capGeneration;
    private long context, cohort, senderStart, senderCpu = -1, senderEnd, senderEndCpu = -1,
            senderTid = -1, senderEndTid = -1,
            sentBytes, successes, failures, terminals, sentFrames, setupWall = -1, setupCpu = -1;
    private Object configOwner, replayOwner, settingsOwner;
    /**
     * Becomes ARMED after a successful arm, then takes the first invalidation reason, which is
     * never overwritten.
     */
    private String reason = "STAGED";
    private boolean armAttempted, armed, invalid, overflow;

    private DebugReplayBurstExperiment(String shape, String sha, int[] sizeBank, boolean[] keyBank,
                                       int configBytes) {
        this.shape = shape; fixtureSha = sha; sizes = sizeBank.clone(); keys = keyBank.clone();
        this.configBytes = configBytes; packets = new int[sizes.length];
        videoPackets = new int[sizes.length]; videoPacketBytes = new int[sizes.length];
        frames = new Frame[sizes.length]; DatagramMedia.UniformPPlan config =
                DatagramMedia.planPVideo(configBytes, 15);
        if (config == null) throw new IllegalArgumentException("invalid actual CONFIG plan");
        configPackets = config.packetCount; configPacketBytes = config.uniformPacketBytes;
        long pay = 0, dg = 0, wire = 0;
        for (int index = 0; index < sizes.length; index++) {
            pay = Math.addExact(pay, sizes[index]);
            DatagramMedia.UniformPPlan plan = DatagramMedia.planPVideo(sizes[index], 15);
            if (plan == null) throw new IllegalArgumentException("invalid fixture AU plan");
            videoPackets[index] = plan.packetCount; videoPacketBytes[index] = plan.uniformPacketBytes;
            // A key unit with 2 configuration and 5 video datagrams expects 7, the configuration
            // ones first.
            packets[index] = Math.addExact(plan.packetCount, keys[index] ? configPackets : 0);
            dg = Math.addExact(dg, packets[index]);
            wire = Math.addExact(wire, Math.addExact(plan.videoWireBytes,
                    keys[index] ? config.videoWireBytes : 0L));
        }
        // Each expected datagram costs 224 ledger bytes; e.g. 300,000 datagrams need 67,200,000
        // bytes, over the 67,108,864 limit, so the bank is rejected. Overflow in the sums throws
        // ArithmeticException instead.
        if (pay > MAX_BANK_BYTES || dg <= 0 || Math.multiplyExact(dg, 224L) > MAX_LEDGER_BYTES)
            throw new IllegalArgumentException("fixture/ledger resource bound");
        expectedPackets = dg; expectedWire = wire; records = new long[Math.toIntExact(Math.multiplyExact(dg, WORDS))];
    }

    /**
     * Accepts only one of the two shape constants, a 64-character lowercase hex sha, 2 to 4096
     * units with matching key flags, a key first unit, and configBytes from 2 to 65536.
     */
    static DebugReplayBurstExperiment create(String shape, String sha, int[] sizes, boolean[] keys,
                                             int configBytes) {
        if ((!BASELINE.equals(shape) && !STRICT.equals(shape)) || sha == null ||
                !sha.matches("[0-9a-f]{64}") || sizes == null || keys == null || sizes.length < 2 ||
                sizes.length > 4096 || sizes.length != keys.length || !keys[0] ||
                configBytes < 2 || configBytes > 65536)
            throw new IllegalArgumentException("bounded replay shape/bank required");
        return new DebugReplayBurstExperiment(shape, sha, sizes, keys, configBytes);
    }
    synchronized void setupCost(long wallNs, long cpuNs) { setupWall = wallNs; setupCpu = cpuNs; }

    /**
     * One-shot: any second call invalidates with ANCHOR_REARM, even if the first failed. The
     * window must start after nowNs and span at most 270 seconds. The session, epoch, generations,
     * context, cohort and owner objects stored here are the identity that current later compares
     * against.
     */
    synchronized boolean arm(long windowAnchor, long windowEnd, long nowNs, long session,
                             int armEpoch, int armGeneration, long armContext, long armCohort,
                             int armCapGeneration, Object config, Object job, Object settings) {
        if (armAttempted) { invalidate("ANCHOR_REARM"); return false; }
        armAttempted = true; if (invalid) return false;
        if (windowAnchor <= nowNs || windowEnd <= windowAnchor ||
                windowEnd - windowAnchor > 270000000000L || config == null ||
                job == null || settings == null || session <= 0) {
            invalidate("INVALID_WINDOW"); return false;
        }
        anchor = windowAnchor; end = windowEnd; lastClock = nowNs; sourceSession = session;
        epoch = armEpoch; generation = armGeneration; context = armContext; cohort = armCohort;
        capGeneration = armCapGeneration; configOwner = config; replayOwner = job;
        settingsOwner = settings; armed = true; reason = "ARMED"; return true;
    }

    /**
     * Returns true only while armed and valid, with a monotonic clock, inFlight set, every stored
     * value matching and the window not yet ended. Owners compare by reference, so an equal but
     * different object counts as a change. Every failure invalidates for good.
     */
    synchronized boolean current(long nowNs, long session, int configuredEpoch,
                                 int encoderGeneration, long mediaContext, long mediaCohort,
                                 int configuredCapGeneration, Object config, Object job,
                                 Object settings, boolean inFlight) {
        if (!armed || invalid) return false;
        // The clock is checked before the context, so a backward clock is reported even when the
        // context also changed.
        if (nowNs < lastClock) { invalidate("CLOCK_BACKWARD"); return false; }
        lastClock = nowNs;
        if (!inFlight || session != sourceSession || configuredEpoch != epoch ||
                encoderGeneration != generation || mediaContext != context ||
                mediaCohort != cohort || configuredCapGeneration != capGeneration ||
                config != configOwner || job != replayOwner || settings != settingsOwner) {
            invalidate("CONTEXT_CHANGED"); return false;
        }
        // A time equal to end already counts as ended.
        if (nowNs >= end) { invalidate("WINDOW_ENDED_DURING_MEDIA"); return false; }
        return true;
    }
    /**
     * Before arm this does nothing, so changes made during setup do not spoil the run.
     */
    synchronized void mutationAfterArm(String mutationReason) {
        if (armed) invalidate(mutationReason);
    }

    synchronized void invalidate(String why) { if (!invalid) { invalid = true; reason = why; } }

    /**
     * Ordinals follow call order, and every call is counted. On a mismatch the frame is still
     * stored and returned, and the run is only invalidated; a call past the bank length returns
     * null. Inputs before arm or before the window anchor count as mismatches.
     */
    synchronized Frame input(int action, boolean key, long pts, long nowNs, long ownerDeadline) {
        long seenInputs = observedInputs++;
        if (seenInputs >= sizes.length) { invalidate("EXTRA_INPUT"); return null; }
        int ordinal = (int) seenInputs;
        Frame frame = new Frame(ordinal, pts, nowNs, ownerDeadline); frames[ordinal] = frame;
        if (!armed || action != sizes[ordinal] || key != keys[ordinal] || pts <= 0 ||
                nowNs < anchor || ownerDeadline <= nowNs) invalidate("INPUT_BANK_OR_WINDOW_MISMATCH");
        return frame;
    }

    /**
     * Models this frame's finish under both shapes from the same readiness (c0), previous due
     * (d0), previous datagram size (n0) and rate (r0), so both shapes must finish before the
     * deadline and window end. The first result is cached; after an arithmetic failure planFits
     * stays false.
     */
    synchronized boolean prepare(Frame frame, long nowNs, long c0, long d0, int n0, int r0) {
        if (frame == null || invalid || !armed) return false;
        if (frame.planned) return frame.planFits;
        frame.planned = true;
        try {
            frame.baselineFinish = finish(frame, nowNs, c0, d0, n0, r0, false);
            frame.strictFinish = finish(frame, nowNs, c0, d0, n0, r0, true);
            frame.planFits = frame.baselineFinish < frame.deadline &&
                    frame.strictFinish < frame.deadline && frame.baselineFinish < end &&
                    frame.strictFinish < end;
            if (!frame.planFits) invalidate("BOTH_ORIGINAL_DEADLINE_PLANS_NOT_FIT");
        } catch (ArithmeticException ignored) { invalidate("PLAN_ARITHMETIC_UNKNOWN"); }
        return frame.planFits;
    }
    /**
     * Simulates each datagram with zero call cost and returns the last one's due time. wire is the
     * transmit time in ns at rate kbps; 1200 bytes at 8000 kbps gives 1,200,000. readyAt may trail
     * due by up to two wire times: with readyAt 0, due 10,000,000 and wire 1,200,000 it becomes
     * 8,800,000, so the next baseline datagram is due at 10,000,000. Strict mode also holds each
     * due to the previous due plus spacing for the previous size, starting from capacity.
     */
    private long finish(Frame frame, long nowNs, long readyAt, long dueAt,
                        int capacity, int rate, boolean strict) {
        // Throws so that prepare's catch records PLAN_ARITHMETIC_UNKNOWN.
        if (rate <= 0 || nowNs < anchor || nowNs >= end) throw new ArithmeticException("clock/rate");
        long clock = nowNs; int last = capacity;
        for (int index = 0; index < packets[frame.ordinal]; index++) {
            // The first configPackets datagrams of a key unit use the configuration datagram size.
            int size = keys[frame.ordinal] && index < configPackets ? configPacketBytes
                    : videoPacketBytes[frame.ordinal];
            long due = Math.max(clock, strict && dueAt > 0 ? Math.max(readyAt,
                    Math.addExact(dueAt, spacing(last, rate))) : readyAt);
            long wire = Math.multiplyExact(size, 8_000_000L) / rate;
            readyAt = Math.addExact(Math.max(readyAt, Math.subtractExact(due, Math.multiplyExact(2L, wire))), wire);
            dueAt = due; clock = due; last = size;
        }
        return clock;
    }
    /**
     * Rounds up size * 8,000,000 / rate, the transmit time in ns at rate kbps; 1200 bytes at 7000
     * kbps gives 1,371,429.
     */
    static long spacing(int size, int rate) {
        if (size < 0 || rate <= 0) throw new ArithmeticException("spacing");
        return Math.addExact(Math.multiplyExact(size, 8_000_000L), rate - 1L) / rate;
    }

    /**
     * Earliest send time for a datagram of the given size. In the strict shape it is at least the
     * previous due plus this datagram's spacing; a dueAt of zero or below skips spacing. Returns
     * Long.MAX_VALUE when unarmed, invalid, or when the arithmetic overflows.
     */
    synchronized long allowed(long readyAt, long dueAt, int bytes, int rate) {
        if (invalid || !armed) return Long.MAX_VALUE;
        try { return STRICT.equals(shape) && dueAt > 0 ? Math.max(readyAt,
                Math.addExact(dueAt, spacing(bytes, rate))) : readyAt; }
        catch (ArithmeticException lost) { invalidate("SPACING_ARITHMETIC_UNKNOWN"); return Long.MAX_VALUE; }
    }

    /** Records one outgoing datagram and checks its header against the expected layout; returns the record index or -1. */
    synchronized int reserve(Frame frame, byte[] packet, long baseDue, long gatedDue,
                             int rate, int armedCap, int averageKbps) {
        // Every call is counted here, rejected ones included, while retained counts only the slots
        // handed out.
        observedAttempts++;
        // A rejected datagram gets no slot and -1. Once expectedPackets slots are used, overflow
        // latches and healthy turns false.
        if (frame == null || packet == null || packet.length < 48 || packet.length > 1200 || retained >= expectedPackets) {
            overflow = true; invalidate("PACKET_LEDGER_OVERFLOW_OR_UNKNOWN"); return -1;
        }
        int out = (int) retained++;
        int base = out * WORDS;
        // Columns 19 and 24 to 27 start at -1, so a datagram whose returned call never came shows
        // -1 in dump.
        for (int word = 0; word < WORDS; word++) records[base + word] = 0;
        records[base + 19] = -1; for (int word = 24; word < 28; word++) records[base + word] = -1;
        long actualSession = KernelReceiveMath.i64(packet, 8);
        long actualPts = KernelReceiveMath.i64(packet, 36);
        int actualType = packet[5] & 0xff;
        int actualFlags = (int) KernelReceiveMath.u16(packet, 6);
        int actualBlock = (int) KernelReceiveMath.u16(packet, 24);
        int actualShard = (int) KernelReceiveMath.u16(packet, 28);
        // seen is the datagram's position within its frame. In a key unit, positions after the
        // configuration datagrams restart at local position 0.
        int seen = (int) frame.seenPackets++;
        boolean setup = keys[frame.ordinal] && seen < configPackets;
        int localSeen = setup ? seen : seen - (keys[frame.ordinal] ? configPackets : 0);
        int au = setup ? configBytes : sizes[frame.ordinal];
        // Shard payload is the datagram size minus the 48-byte header. Data shards fill blocks of
        // 20 with 3 parity each, and a last partial block of k shards carries ceil(15% of k)
        // parity. E.g. a 45000-byte unit with 1000-byte shards has 45 shards: 2 full blocks (46
        // datagrams), then k 5, r 1. Local position 46 is block 2, shard 0.
        int shardBytes = (setup ? configPacketBytes : videoPacketBytes[frame.ordinal]) - 48;
        int shards = (au + shardBytes - 1) / shardBytes;
        int fullBlocks = shards / 20;
        int lastK = shards % 20;
        // Each full block carries 20 data and 3 parity shards.
        int fullShards = fullBlocks * 23;
        int expectedBlock = localSeen < fullShards ? localSeen / 23 :
                fullBlocks;
        int expectedShard = localSeen < fullShards ? localSeen % 23 :
                localSeen - fullShards;
        int expectedK = expectedBlock < fullBlocks ? 20 : lastK;
        int expectedR = (expectedK * 15 + 99) / 100;
        // The first four bytes must match the fixed constant, byte 4 must be 2, and the frame must
        // still be within its planned datagram count.
        boolean actualHeader = KernelReceiveMath.i32(packet, 0) == 1431066162 &&
                (packet[4] & 0xff) == 2 && seen < packets[frame.ordinal];
        // Configuration datagrams must be type 3 and video ones type 4. Flags hold the epoch
        // shifted left one bit, with bit 0 set only on video datagrams of key units. The length
        // must equal the planned uniform size.
        boolean expectedIdentity = actualHeader && actualSession == sourceSession &&
                actualPts == frame.pts && actualType == (setup ? 3 : 4) &&
                actualFlags == (epoch << 1 | (!setup && keys[frame.ordinal] ? 1 : 0)) &&
                packet.length == (setup ? configPacketBytes : videoPacketBytes[frame.ordinal]) &&
                KernelReceiveMath.i32(packet, 20) == au && actualBlock == expectedBlock &&
                actualShard == expectedShard;
        // A layout mismatch invalidates, but the datagram is still recorded and its index
        // returned, so dump shows what was actually sent.
        if (!expectedIdentity ||
                KernelReceiveMath.u16(packet, 26) != fullBlocks + (lastK == 0 ? 0 : 1) ||
                KernelReceiveMath.u16(packet, 30) != expectedK ||
                KernelReceiveMath.u16(packet, 32) != expectedR ||
                KernelReceiveMath.u16(packet, 34) != shardBytes) invalidate("PACKET_LAYOUT_OR_ORDER_MISMATCH");
        records[base] = frame.ordinal; records[base+1] = actualType; records[base+2] = actualFlags;
        records[base+3] = actualSession;
        records[base+4] = KernelReceiveMath.i32(packet, 16);
        // Column 5 holds the expected unit size, not the value read at offset 20.
        records[base+5] = au;
        records[base+6] = KernelReceiveMath.u16(packet, 24);
        records[base+7] = KernelReceiveMath.u16(packet, 26);
        records[base+8] = KernelReceiveMath.u16(packet, 28);
        records[base+9] = KernelReceiveMath.u16(packet, 30);
        records[base+10] = KernelReceiveMath.u16(packet, 32);
        records[base+11] = KernelReceiveMath.u16(packet, 34);
        records[base+12] = KernelReceiveMath.i64(packet, 36);
        // The 32-bit field is stored unsigned.
        records[base+13] = KernelReceiveMath.i32(packet, 44) & 0xffffffffL;
        records[base+14] = packet.length;
        // returned later requires the send to begin at or after both of these dues.
        records[base+15] = baseDue; records[base+16] = gatedDue;
        records[base+20] = rate; records[base+21] = armedCap; records[base+22] = averageKbps;
        records[base+23] = frame.deadline; return out;
    }

    synchronized boolean healthy() { return armed && !invalid && !overflow; }

    /**
     * Completes a reserved slot; the -1 from a rejected reserve is ignored. A success adds the
     * slot's datagram length to sentBytes and to the frame's wire bytes. A send that begins before
     * either stored due, or ends at or after the frame deadline or window end, invalidates.
     */
    synchronized void returned(Frame frame, int record, long beginNs, long endNs, boolean sent,
                               long wallNs, long cpuNs, long commitStartNs, long commitCpuNs) {
        if (record < 0) return;
        int base = record * WORDS;
        records[base+17] = beginNs; records[base+18] = endNs; records[base+19] = sent ? 1 : 0;
        records[base+24] = wallNs; records[base+25] = cpuNs;
        if (endNs < beginNs || beginNs < records[base + 15] || beginNs < records[base + 16] ||
                endNs >= frame.deadline || endNs >= end) invalidate("ACTUAL_SEND_CLOCK_OR_DEADLINE_UNKNOWN");
        if (sent) { successes++; sentBytes += records[base + 14]; frame.successfulPackets++; frame.wireBytes += records[base + 14]; }
        else failures++;
        // Elapsed from the caller's commitStartNs up to this line, so the bookkeeping above is
        // included.
        records[base+26] = System.nanoTime() - commitStartNs;
        records[base+27] = commitCpuNs;
    }

    /**
     * The first status per frame wins; only "sent" counts toward sentFrames, which summary
     * compares with the bank size.
     */
    synchronized void terminal(Frame frame, String statusText, long nowNs) {
        if (frame == null || frame.terminal) return;
        frame.terminal = true; frame.outcome = statusText; frame.terminalNs = nowNs; terminals++;
        if ("sent".equals(statusText)) sentFrames++;
    }

    synchronized void senderStarted(long wall, long cpu, long thread) {
        senderStart = wall; senderCpu = cpu; senderTid = thread;
    }

    synchronized void senderStopped(long wall, long cpu, long thread) {
        senderEnd = wall; senderEndCpu = cpu; senderEndTid = thread;
    }

    /**
     * The full-bank flag needs a valid, non-overflowed run, a stopped sender, a window already
     * ended, every unit input, terminal and sent, every planned datagram and wire byte successful,
     * and no socket failure.
     */
    synchronized String summary(boolean senderStopped, long nowNs) {
        boolean banked = armed && !invalid && !overflow && senderStopped && nowNs >= end &&
                observedInputs == sizes.length && terminals == sizes.length &&
                sentFrames == sizes.length && successes == expectedPackets &&
                sentBytes == expectedWire && failures == 0;
        // The reserved-without-return count is retained minus counted returns. Sender wall time is
        // -1 unless a start was recorded and the end is not before it; thread CPU is -1 unless the
        // same thread id was given at start and stop.
        return "shape=" + shape + " fixtureSha=" + fixtureSha + " state=" + reason +
                " armed=" + armed + " invalid=" + invalid + " overflow=" + overflow +
                " expectedInputs=" + sizes.length + " observedInputs=" + observedInputs +
                " terminalInputs=" + terminals + " sentInputs=" + sentFrames +
                " expectedPackets=" + expectedPackets + " packetReservations=" + observedAttempts +
                " retainedPackets=" + retained +
                " socketAttempts=" + (successes + failures) + " socketSuccess=" + successes +
                " socketFailure=" + failures + " reservedWithoutReturnedCall_UNKNOWN=" +
                (retained - successes - failures) + " expectedWire=" + expectedWire +
                " successfulWire=" + sentBytes + " anchorNs=" + anchor + " fixedEndNs=" + end +
                " commonWindowNs=" + (armed ? end - anchor : 0) +
                " fullBankCommonWindow=" + banked +
                " pairStatus=REQUIRES_OTHER_ARM_COMPLETE_PACKET_IDENTITY_COMPARISON" +
                " configuredMeanIsNotProof=true setupWallNs=" + setupWall +
                " setupCpuNs=" + setupCpu +
                " senderWallNs=" + (senderEnd >= senderStart && senderStart > 0 ? senderEnd - senderStart : -1) +
                " senderThreadCpuNs=" + (senderEndTid == senderTid && senderCpu >= 0 &&
                senderEndCpu >= senderCpu ? senderEndCpu - senderCpu : -1) +
                " cpuScope=WHOLE_SENDER_THREAD_NOT_INCREMENTAL_OBSERVER_COST" +
                " ledgerPrimitiveBytes=" + ((long) records.length * Long.BYTES) +
                " allocationAndCounterClockCost=PARTLY_UNMEASURED_NOT_ZERO cold=" + senderStopped;
    }

    /**
     * Unless the caller passes cold, only a placeholder line is printed. Otherwise it prints the
     * summary, the column header, one line per retained slot, and one line per bank unit, where
     * units never input print -1 and NO_INPUT_NOT_ATTEMPTED.
     */
    void dump(PrintWriter writer, boolean cold, long nowNs) {
        if (!cold) { writer.println("FlexGo replayBurst ledger=NOT_EXPORTED_WHILE_MEDIA_OWNER_LIVE noPacketSnapshot=true"); return; }
        writer.println("FlexGo replayBurst " + summary(true, nowNs));
        long exportStart = System.nanoTime();
        writer.println("FlexGo replayBurstColumns ordinal,type,flags,session,sequence,payloadBytes,block,blocks,index,k,r,shardBytes,pts,wholeAuCrc32NotShardHash,datagramBytes,originalDue,shapeDue,sendBegin,sendReturn,outcome,rateKbps,hardCapKbps,ageKbps,deadline,prepWall,prepCpu,commitWall,commitCpuUnknown");
        for (int record = 0; record < retained; record++) {
            writer.print("FlexGo replayBurstPacket ");
            int base = record * WORDS;
            for (int word = 0; word < WORDS; word++)
                writer.print((word == 0 ? "" : ",") + records[base + word]);
            writer.println();
        }
        for (int index = 0; index < frames.length; index++) {
            Frame frame = frames[index];
            // Expected wire is video datagram count times its uniform size, plus the configuration
            // datagrams on key units. The not-successful count below is taken against the planned
            // total, so planned datagrams never sent are included.
            long expectedWireAu = (long) videoPackets[index] * videoPacketBytes[index] +
                    (keys[index] ? (long) configPackets * configPacketBytes : 0);
            writer.println("FlexGo replayBurstAU ordinal=" + index +
                    " expectedPayload=" + sizes[index] + " expectedKey=" + keys[index] +
                    " expectedPackets=" + packets[index] + " expectedWire=" + expectedWireAu +
                    " pts=" + (frame == null ? -1 : frame.pts) +
                    " created=" + (frame == null ? -1 : frame.created) +
                    " deadline=" + (frame == null ? -1 : frame.deadline) +
                    " baselineModelFinish=" + (frame == null ? -1 : frame.baselineFinish) +
                    " strictModelFinish=" + (frame == null ? -1 : frame.strictFinish) +
                    " modelFits=" + (frame != null && frame.planFits) +
                    " actualPackets=" + (frame == null ? 0 : frame.seenPackets) +
                    " successfulPackets=" + (frame == null ? 0 : frame.successfulPackets) +
                    " notSuccessfulPackets=" + (packets[index] - (frame == null ? 0 : frame.successfulPackets)) +
                    " terminal=" + (frame == null ? "NO_INPUT_NOT_ATTEMPTED" : frame.outcome) +
                    " terminalNs=" + (frame == null ? -1 : frame.terminalNs) +
                    " modelScope=ZERO_CALL_COST_NECESSARY_SCHEDULE_ONLY_ACTUAL_CPU_UNKNOWN");
        }
        // Timing is read before this line is written, so writing and flushing it are not included.
        writer.println("FlexGo replayBurstExport observedWallUntilFinalLineNs=" + (System.nanoTime() - exportStart) + " remainderAndWriterFlushCost=UNKNOWN_NOT_ZERO");
    }
}
