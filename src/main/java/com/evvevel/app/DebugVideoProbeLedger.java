/*
 * Follows one decoder key-frame chain: inputs are added in strictly increasing PTS order; the
 * first key-frame output whose PTS matches an input starts the chain; the next input added becomes
 * the target; outputs must then match the inputs one by one. Swap results are recorded per input,
 * and ready() holds once every entry from the chain start through the target has an output and a
 * successful swap. The first failure reason sticks, and every call turns false after it or after
 * the 5-second deadline.
 */
package com.evvevel.app;

import java.util.ArrayList;

/**
 * Fixed-capacity ledger that follows decoder inputs and outputs of one
 * key-frame chain up to a selected target input, within a time budget.
 */
final class DebugVideoProbeLedger {
    static final int CAPACITY = 256;
    /**
     * 16 << 20 is 16,777,216 bytes, the total output length allowed for the chain.
     */
    static final int MAX_BYTES = 16 << 20;

    static final class Input {
        final long pts;
        long acquireSerial;
        long textureTimestamp;
        long acquiredAtNs;
        boolean swapKnown, swapOk;
        Input(long pts) { this.pts = pts; }
    }

    final ArrayList<Input> inputs = new ArrayList<>(CAPACITY);
    final long deadlineNs;
    /**
     * Indices into inputs; -1 means the chain has not started or no target has been chosen.
     */
    int chainStart = -1, nextOutput = -1, targetIndex = -1;
    long lastOutputPts;
    int ignoredBeforeIdr;
    int bytes, outputs;
    String failure;

    DebugVideoProbeLedger(long now) {
        deadlineNs = now + 5_000_000_000L;
    }
    /**
     * The deadline is checked lazily on each call, so expiry is recorded only when a caller asks.
     */
    boolean alive(long now) {
        if (failure == null && now >= deadlineNs) fail("expired");
        return failure == null;
    }
    void fail(String reason) { if (failure == null) failure = reason; }
    /**
     * Linear search; since PTS values strictly increase, at most one entry matches.
     */
    int find(long pts) {
        for (int i = 0; i < inputs.size(); ++i) if (inputs.get(i).pts == pts) return i;
        return -1;
    }

    /**
     * Returns true only for the input that becomes the target; once a target exists, further
     * inputs are refused, e.g. inputs 100 and 200, a key output at 100, then input 300 gives a
     * target index of 2.
     */
    boolean input(long pts, long now) {
        if (!alive(now) || targetIndex >= 0) return false;
        if (pts <= 0 || (!inputs.isEmpty() && pts <= inputs.get(inputs.size() - 1).pts)) {
            fail("input-PTS-not-strictly-increasing");
            return false;
        }
        if (inputs.size() >= CAPACITY) { fail("input-bank-capacity"); return false; }
        inputs.add(new Input(pts));
        if (chainStart >= 0) { targetIndex = inputs.size() - 1; return true; }
        return false;
    }

    boolean output(long pts, boolean keyFrame, int length, long now) {
        if (!alive(now) || targetOutputSeen()) return false;
        int i = find(pts);
        if (chainStart < 0) {
            // Outputs before the chain starts, with an unknown PTS or no key flag, are only
            // counted.
            if (i < 0 || !keyFrame) { ++ignoredBeforeIdr; return false; }
            chainStart = i;
            nextOutput = i;
        } else if (keyFrame) {
            fail("new-KEY-during-selected-chain");
            return false;
        }
        // Each output must match the next recorded input; an unknown PTS and a skipped, repeated
        // or reordered one get different reasons.
        if (i != nextOutput) {
            fail(i < 0 ? "output-without-lease-input" : "missing-duplicate-or-reordered-output");
            return false;
        }
        // Comparing against MAX_BYTES - bytes keeps bytes + length from overflowing int.
        if (length <= 0 || length > MAX_BYTES - bytes || outputs >= CAPACITY) {
            fail("AU-bank-capacity");
            return false;
        }
        if (outputs > 0 && pts <= lastOutputPts) {
            fail("output-PTS-not-strictly-increasing");
            return false;
        }
        bytes += length;
        ++outputs;
        lastOutputPts = pts;
        ++nextOutput;
        return true;
    }

    /**
     * A swap for an unknown PTS is ignored; a second result for the same PTS, or any false result,
     * fails the ledger.
     */
    void swap(long pts, boolean ok) {
        int i = find(pts);
        if (i < 0) return;
        Input input = inputs.get(i);
        if (input.swapKnown) fail("duplicate-swap-result");
        else {
            input.swapKnown = true;
            input.swapOk = ok;
            if (!ok) fail("swap-failed");
        }
    }
    /**
     * 0 stands for "no target"; this is unambiguous because input() rejects PTS values of 0 or
     * less.
     */
    long targetPts() { return targetIndex < 0 ? 0 : inputs.get(targetIndex).pts; }
    boolean targetOutputSeen() { return targetIndex >= 0 && nextOutput > targetIndex; }
    /**
     * With chainStart 0 and target index 2, exactly 3 outputs and 3 successful swaps are needed.
     */
    boolean ready(long now) {
        if (!alive(now) || !targetOutputSeen() ||
                outputs != targetIndex - chainStart + 1) return false;
        for (int i = chainStart; i <= targetIndex; ++i)
            if (!inputs.get(i).swapKnown || !inputs.get(i).swapOk) return false;
        return true;
    }
}
