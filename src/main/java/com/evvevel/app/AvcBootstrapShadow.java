/*
 * Tracks, under one monitor, how an AVC encoder's output callbacks line up with the inputs
 * reserved for it, without deciding anything itself. Format and config callbacks feed
 * AvcBootstrapEvidence. reserve registers a submission by presentation time, both in the ledger
 * and in pending. video looks that time up, checks producer, config and swap state, and passes
 * matching buffers on to get a candidate. finish then settles candidates that were waiting for
 * their input's swap. A mismatch or a failed evidence step calls invalidate, which latches broken,
 * closes both helpers and drops what is pending; after that the callbacks mostly just count.
 * summary renders the counters and latched values as one key=value line.
 */
package com.evvevel.app;

import android.media.MediaCodec;

import java.util.LinkedHashMap;

/** Stream-scoped bootstrap evidence collected from the shadow callback chain. */
final class AvcBootstrapShadow {
    private final Object codec;
    private final int capacity;
    private final EncoderOutputEvidence.Ledger inputs;
    private final AvcBootstrapEvidence evidence;
    /**
     * Reserved inputs keyed by PTS in insertion order, so the first key is the oldest. reserve
     * keeps the map within capacity, and invalidate empties it.
     */
    private final LinkedHashMap<Long, EncoderOutputEvidence.Submission> pending =
            new LinkedHashMap<>();
    /**
     * Candidates produced while their input's swap was still pending, keyed by PTS until finish
     * classifies them.
     */
    private final LinkedHashMap<Long, AvcBootstrapEvidence.Candidate> waitingSwap =
            new LinkedHashMap<>();
    /**
     * Running counters reported by summary. workNs sums the time spent inside the synchronized
     * callback bodies, clamped so a negative interval adds nothing.
     */
    private long formats, formatOk, configBuffers, configOk, reserved, reserveUnknown,
            evicted, videoBuffers, videoBytes, partialBuffers, keyBuffers,
            unmatched, structural, unknown, pendingSwap, abandonedInputs,
            abandonedCandidates, candidateEvicted, callbackUnknown, hookFailures,
            workNs;
    /**
     * Values latched once. A first...Ns field is set only while it is still zero, and the
     * mismatch... fields copy the counters at the first mismatching video buffer so the state
     * leading up to it can be read later.
     */
    private long firstFormatNs, firstConfigNs, firstReserveNs, firstReserveOkNs,
            firstVideoNs, firstReserveRejectNs, firstReserveRejectPts,
            firstMismatchNs, firstMismatchPts, firstMismatchOutputIndex,
            firstMismatchPendingFirstPts, firstMismatchPendingLastPts,
            mismatchFormats, mismatchFormatOk, mismatchConfigs, mismatchConfigOk,
            mismatchReserved, mismatchReserveUnknown;
    private int firstReserveRejectMask, firstMismatchMask;
    /**
     * -2 means no mismatch was recorded or no input was found for it; otherwise video stores 0 for
     * a pending swap, 1 for a succeeded swap and -1 for any other swap state.
     */
    private int firstMismatchPendingCount, firstMismatchSwapState = -2;
    private boolean firstMismatchComplete;
    private boolean broken;
    /**
     * Highest PTS ever offered to reserve, whether accepted or not; it stays zero until the first
     * positive one.
     */
    private long previousReservePts;


    /**
     * capacity bounds the ledger, pending and waitingSwap alike. A null codec or a non-positive
     * capacity is rejected before any state is built.
     */
    AvcBootstrapShadow(Object codec, int capacity, int width, int height) {
        if (codec == null || capacity <= 0) throw new IllegalArgumentException();
        this.codec = codec;
        this.capacity = capacity;
        inputs = new EncoderOutputEvidence.Ledger(capacity);
        evidence = new AvcBootstrapEvidence(codec, width, height);
    }

    synchronized void format(Object format, byte[] csd) {
        long t = System.nanoTime();
        try {
            // Timing and counts are recorded even after the shadow is broken, so first-seen values
            // reflect the raw callback stream.
            if (firstFormatNs == 0) firstFormatNs = t;
            ++formats;
            if (broken) return;
            if (evidence.onFormat(format, csd)) ++formatOk;
            else invalidate();
        } finally { workNs += Math.max(0, System.nanoTime() - t); }
    }

    synchronized void config(Object buffer, byte[] snapshot, int flags) {
        long t = System.nanoTime();
        try {
            if (firstConfigNs == 0) firstConfigNs = t;
            ++configBuffers;
            if (broken) return;
            if (evidence.onConfig(buffer, snapshot, flags)) ++configOk;
            else invalidate();
        } finally { workNs += Math.max(0, System.nanoTime() - t); }
    }

    synchronized EncoderOutputEvidence.Submission reserve(long pts,
            OrdinaryPDeadlineDiagnostic.Producer producer, Object encoder, Object tier,
            Object codec, byte[] config) {
        long t = System.nanoTime();
        try {
            if (firstReserveNs == 0) firstReserveNs = t;
            // Once broken, every reservation is refused and counted as unknown, and the caller
            // receives null.
            if (broken) { ++reserveUnknown; return null; }
            // mask only explains a rejection. It is computed before asking the ledger but stored
            // only if the ledger returns null, so it is a precheck and not the reason of record.
            int mask = 0;
            // PTS must be positive and strictly increasing.
            if (pts <= 0 || previousReservePts > 0 && pts <= previousReservePts)
                mask |= 1;
            // The PTS bar only moves upward, so a rejected out-of-order PTS does not lower it. For
            // example, 100 then 90 keeps the bar at 100, and a later 95 is still flagged.
            if (pts > previousReservePts) previousReservePts = pts;
            if (producer == null) mask |= 1 << 1;
            else {
                if (producer.retired) mask |= 1 << 2;
                if (producer.encoder != encoder) mask |= 1 << 3;
                if (producer.tier != tier) mask |= 1 << 4;
                if (producer.codec != codec) mask |= 1 << 5;
                if (producer.config != config) mask |= 1 << 7;
            }
            // Bit 6 flags a missing, empty or over-64 KiB config.
            if (config == null || config.length == 0 || config.length > 64 * 1024)
                mask |= 1 << 6;
            // The parameter codec shadows the field; this compares it with the codec the shadow
            // was built for.
            if (codec != this.codec) mask |= 1 << 9;
            EncoderOutputEvidence.Submission use =
                    inputs.reserve(pts, producer, encoder, tier, codec, config);
            if (use == null) {
                if (firstReserveRejectNs == 0) {
                    firstReserveRejectNs = t; firstReserveRejectPts = pts;
                    // Bit 8 marks a rejection where none of the prechecks fired, so a stored
                    // reject mask is never zero.
                    firstReserveRejectMask = mask == 0 ? 1 << 8 : mask;
                }
                ++reserveUnknown; return null;
            }
            if (firstReserveOkNs == 0) firstReserveOkNs = t;
            // Evicts the oldest reservations first to make room. With capacity 3 and PTS 1, 2, 3
            // pending, reserving 4 drops 1 and counts one eviction.
            while (pending.size() >= capacity) {
                pending.remove(pending.keySet().iterator().next());
                ++evicted;
            }
            // A repeated PTS replaces the stored submission but keeps its original position in the
            // eviction order.
            pending.put(pts, use);
            ++reserved;
            return use;
        } finally { workNs += Math.max(0, System.nanoTime() - t); }
    }

    /**
     * Closes the swap of a reserved input and counts the candidate that was
     * waiting for it, if any.
     */
    synchronized void finish(EncoderOutputEvidence.Submission input,
            boolean submitted) {
        long t = System.nanoTime();
        try {
            // This method does not check broken. After invalidate, waitingSwap is empty, so only
            // the input's own swap gets closed.
            if (input == null) return;
            input.finishSwap(submitted);
            // Candidates are keyed by PTS, so this picks up whatever video parked for this input.
            AvcBootstrapEvidence.Candidate c = waitingSwap.remove(input.ptsUs);
            if (c == null) return;
            if (c.state() == AvcBootstrapEvidence.State.STRUCTURAL_IDR_CANDIDATE)
                ++structural;
            else ++unknown;
        } finally { workNs += Math.max(0, System.nanoTime() - t); }
    }

    synchronized void video(Object buffer, long pts, int flags, byte[] snapshot,
            OrdinaryPDeadlineDiagnostic.Producer producer, byte[] config) {
        long t = System.nanoTime();
        try {
            if (firstVideoNs == 0) firstVideoNs = t;
            ++videoBuffers;
            // These totals are taken before the broken check, so byte, partial and key counts
            // cover every buffer delivered.
            if (snapshot != null) videoBytes += snapshot.length;
            boolean partial = (flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0;
            if (partial) ++partialBuffers;
            if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) ++keyBuffers;
            if (broken) { ++unknown; return; }
            EncoderOutputEvidence.Submission input = pending.get(pts);
            boolean swapClosed = input != null && input.mayObserve();
            // Mismatch bits are: 0 when nothing is pending at all, 1 when other PTS values are
            // pending but not this one, 2 when mayObserve is false for the found input, 3 when the
            // producer differs, and 4 when the config array differs by reference.
            int mask = input == null
                    ? (pending.isEmpty() ? (1 << 0) : (1 << 1))
                    : ((swapClosed ? 0 : (1 << 2))
                    | (input.producer != producer ? (1 << 3) : 0)
                    | (input.configRef != config ? (1 << 4) : 0));
            if (mask != 0) {
                // Only the first mismatch is captured, together with the pending range and the
                // counters at that moment.
                if (firstMismatchNs == 0) {
                    firstMismatchNs = t; firstMismatchPts = pts;
                    firstMismatchOutputIndex = videoBuffers;
                    firstMismatchMask = mask;
                    firstMismatchPendingCount = pending.size();
                    // Walks insertion order to take the oldest and newest pending PTS. For
                    // example, keys 10, 20, 30 give first 10 and last 30.
                    for (Long key : pending.keySet()) {
                        if (firstMismatchPendingFirstPts == 0) firstMismatchPendingFirstPts = key;
                        firstMismatchPendingLastPts = key;
                    }
                    firstMismatchSwapState = input == null ? -2
                            : (input.swapPending() ? 0 : (input.swapSucceeded() ? 1 : -1));
                    mismatchFormats = formats; mismatchFormatOk = formatOk;
                    mismatchConfigs = configBuffers; mismatchConfigOk = configOk;
                    mismatchReserved = reserved; mismatchReserveUnknown = reserveUnknown;
                    firstMismatchComplete = true;
                }
                // A mismatch breaks the whole stream: the buffer is counted as both unmatched and
                // unknown, and everything pending is abandoned.
                ++unmatched; ++unknown; invalidate(); return;
            }
            AvcBootstrapEvidence.Candidate result =
                    evidence.onVideo(buffer, input, pts, flags, snapshot);
            // Partial-frame buffers leave the reservation in place, so the remaining pieces with
            // the same PTS still match it.
            if (!partial) pending.remove(pts);
            if (result == null) { ++unknown; return; }
            // While the input's swap is still pending, the candidate cannot be classified yet and
            // finish will count it later. When waitingSwap is full, the oldest parked candidate is
            // dropped and counted as unknown.
            if (input.swapPending()) {
                if (waitingSwap.size() >= capacity) {
                    waitingSwap.remove(waitingSwap.keySet().iterator().next());
                    ++candidateEvicted; ++unknown;
                }
                waitingSwap.put(pts, result);
                ++pendingSwap;
            } else if (result.state()
                    == AvcBootstrapEvidence.State.STRUCTURAL_IDR_CANDIDATE) {
                ++structural;
            } else ++unknown;
        } finally { workNs += Math.max(0, System.nanoTime() - t); }
    }

    /**
     * Repeated calls still count: each one increments callbackUnknown and adds the current map
     * sizes, which are zero after the first call. Waiting candidates are counted both as abandoned
     * and as unknown.
     */
    synchronized void invalidate() {
        ++callbackUnknown;
        broken = true;
        inputs.close();
        evidence.close();
        abandonedInputs += pending.size();
        abandonedCandidates += waitingSwap.size();
        unknown += waitingSwap.size();
        pending.clear();
        waitingSwap.clear();
    }

    /**
     * Counts a hook failure separately from the other causes, then invalidates.
     */
    synchronized void fail() { ++hookFailures; invalidate(); }

    /**
     * Reads the live map sizes alongside the counters. The fixed labels, such as authority=none,
     * state that the shadow makes no decision.
     */
    synchronized String summary() {
        return "codecBootstrapShadow=enabled broken=" + broken
                + " formats=" + formats + " formatOk=" + formatOk
                + " configBuffers=" + configBuffers + " configOk=" + configOk
                + " reserved=" + reserved + " reserveUnknown=" + reserveUnknown
                + " inputEvicted=" + evicted
                + " ledgerEvicted=" + inputs.evictions()
                + " videoBuffers=" + videoBuffers + " videoBytes=" + videoBytes
                + " partialBuffers=" + partialBuffers + " keyBuffers=" + keyBuffers
                + " unmatched=" + unmatched + " structuralCandidate=" + structural
                + " unknown=" + unknown + " pendingSwapObserved=" + pendingSwap
                + " pendingInput=" + pending.size()
                + " pendingCandidate=" + waitingSwap.size()
                + " abandonedInputs=" + abandonedInputs
                + " abandonedCandidates=" + abandonedCandidates
                + " candidateEvicted=" + candidateEvicted
                + " callbackUnknown=" + callbackUnknown
                + " hookFailures=" + hookFailures
                + " hookBodyNs=" + workNs
                + " firstFormatNs=" + firstFormatNs
                + " firstConfigNs=" + firstConfigNs
                + " firstReserveNs=" + firstReserveNs
                + " firstReserveOkNs=" + firstReserveOkNs
                + " firstVideoNs=" + firstVideoNs
                + " firstReserveRejectNs=" + firstReserveRejectNs
                + " firstReserveRejectPts=" + firstReserveRejectPts
                + " firstReserveRejectMask=" + firstReserveRejectMask
                + " reserveRejectMaskScope=precheck-not-authority"
                + " firstMismatchNs=" + firstMismatchNs
                + " firstMismatchPts=" + firstMismatchPts
                + " firstMismatchOutputIndex=" + firstMismatchOutputIndex
                + " firstMismatchMask=" + firstMismatchMask
                + " firstMismatchComplete=" + firstMismatchComplete
                + " firstMismatchPendingCount=" + firstMismatchPendingCount
                + " firstMismatchPendingFirstPts="
                + firstMismatchPendingFirstPts
                + " firstMismatchPendingLastPts=" + firstMismatchPendingLastPts
                + " firstMismatchSwapState=" + firstMismatchSwapState
                + " mismatchFormats=" + mismatchFormats
                + " mismatchFormatOk=" + mismatchFormatOk
                + " mismatchConfigs=" + mismatchConfigs
                + " mismatchConfigOk=" + mismatchConfigOk
                + " mismatchReserved=" + mismatchReserved
                + " mismatchReserveUnknown=" + mismatchReserveUnknown
                + " authority=none fullDecode=UNKNOWN";
    }
}
