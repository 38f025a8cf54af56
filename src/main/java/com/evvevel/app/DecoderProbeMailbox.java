/*
 * Buffers codec input-slot and output callbacks in two bounded FIFO queues for a consumer thread.
 * Each offer rejects a slot that is already queued. An overflow or duplicate records the first
 * failure reason, after which further offers are refused and counted. pollInput returns at once,
 * while pollOutput blocks for a bounded time and is woken by offers, failure or close. Every
 * instance method of the mailbox is synchronized, and counters exposes the tallies.
 */
package com.evvevel.app;

import java.util.ArrayDeque;
import java.util.HashSet;

final class DecoderProbeMailbox {
    enum Mode {
        SYNC,
        ASYNC;

        /**
         * A null value defaults to SYNC; any string other than sync or async throws.
         */
        static Mode parse(String value) {
            if (value == null || "sync".equals(value)) return SYNC;
            if ("async".equals(value)) return ASYNC;
            throw new IllegalArgumentException("api_mode must be sync or async");
        }
    }

    static final class Output {
        final int slot;
        final int offset;
        final int size;
        final long ptsUs;
        final int flags;
        final long callbackObservedNs;

        /**
         * callbackObservedNs must be positive, while ptsUs and flags are not checked.
         */
        Output(int slot, int offset, int size, long ptsUs, int flags, long callbackObservedNs) {
            if (slot < 0 || offset < 0 || size < 0 || callbackObservedNs <= 0) {
                throw new IllegalArgumentException("invalid codec callback output");
            }
            this.slot = slot;
            this.offset = offset;
            this.size = size;
            this.ptsUs = ptsUs;
            this.flags = flags;
            this.callbackObservedNs = callbackObservedNs;
        }
    }

    private final int capacity;
    /**
     * pendingInputs and pendingOutputs mirror the slots currently queued, which gives
     * constant-time duplicate checks; a slot can be offered again once it has been polled.
     */
    private final ArrayDeque<Integer> inputs = new ArrayDeque<>();
    private final ArrayDeque<Output> outputs = new ArrayDeque<>();
    private final HashSet<Integer> pendingInputs = new HashSet<>();
    private final HashSet<Integer> pendingOutputs = new HashSet<>();
    private boolean closed;
    /**
     * An empty string means no failure; the first non-empty reason set by fail is kept.
     */
    private String failure = "";
    private int peakInputs;
    private int peakOutputs;
    private int inputEvents;
    private int outputEvents;
    private int rejected;
    private int overflows;

    DecoderProbeMailbox(int capacity) {
        if (capacity < 1 || capacity > 256) {
            throw new IllegalArgumentException("mailbox capacity1..256");
        }
        this.capacity = capacity;
    }

    synchronized boolean offerInput(int slot) {
        // After close or failure, an offer is refused and counted in rejected without recording a
        // new failure.
        if (closed || !failure.isEmpty()) {
            rejected++;
            return false;
        }
        // A negative slot short-circuits before add, so it never enters the set. A duplicate
        // leaves the set unchanged and records a failure.
        if (slot < 0 || !pendingInputs.add(slot)) {
            return fail("invalid-or-duplicate-input-slot");
        }
        // The slot was already added to the set above, so an overflow removes it again before
        // failing. An overflow counts in both overflows and rejected.
        if (inputs.size() == capacity) {
            overflows++;
            pendingInputs.remove(slot);
            return fail("input-mailbox-overflow");
        }
        inputs.addLast(slot);
        inputEvents++;
        peakInputs = Math.max(peakInputs, inputs.size());
        notifyAll();
        return true;
    }

    synchronized boolean offerOutput(Output output) {
        if (closed || !failure.isEmpty()) {
            rejected++;
            return false;
        }
        if (output == null || !pendingOutputs.add(output.slot)) {
            return fail("invalid-or-duplicate-output-slot");
        }
        if (outputs.size() == capacity) {
            overflows++;
            pendingOutputs.remove(output.slot);
            return fail("output-mailbox-overflow");
        }
        outputs.addLast(output);
        outputEvents++;
        peakOutputs = Math.max(peakOutputs, outputs.size());
        notifyAll();
        return true;
    }

    /**
     * Does not block; -1 means no input slot is queued.
     */
    synchronized int pollInput() {
        Integer slot = inputs.pollFirst();
        if (slot == null) return -1;
        pendingInputs.remove(slot);
        return slot;
    }

    /**
     * Timeouts are limited to 0 through 1,000,000 microseconds, and 0 never waits. The loop
     * re-checks after each wakeup and splits the remaining nanoseconds into the millis and nanos
     * that wait takes; for example, 2,500,000 ns becomes wait(2, 500000). Outputs queued before
     * close or failure are still returned, and null means none arrived in time.
     */
    synchronized Output pollOutput(long timeoutUs) throws InterruptedException {
        if (timeoutUs < 0 || timeoutUs > 1_000_000) {
            throw new IllegalArgumentException("bounded callback wait required");
        }
        long deadline = System.nanoTime() + timeoutUs * 1_000L;
        while (outputs.isEmpty() && !closed && failure.isEmpty() && timeoutUs > 0) {
            long remainingNs = deadline - System.nanoTime();
            if (remainingNs <= 0) break;
            wait(remainingNs / 1_000_000L, (int) (remainingNs % 1_000_000L));
        }
        Output output = outputs.pollFirst();
        if (output != null) pendingOutputs.remove(output.slot);
        return output;
    }

    /**
     * Always returns false so that offers can return its result directly, and wakes waiting
     * pollers so they stop blocking.
     */
    synchronized boolean fail(String reason) {
        if (failure.isEmpty()) failure = reason == null || reason.isEmpty()
            ? "callback-failure"
            : reason;
        rejected++;
        notifyAll();
        return false;
    }

    synchronized String failure() {
        return failure;
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    /**
     * Returns, in order: queued inputs, queued outputs, peak inputs, peak outputs, input events,
     * output events, rejected, overflows, and 1 if closed or 0 otherwise.
     */
    synchronized int[] counters() {
        return new int[] {
            inputs.size(), outputs.size(), peakInputs, peakOutputs,
            inputEvents, outputEvents, rejected, overflows, closed ? 1 : 0
        };
    }
}
