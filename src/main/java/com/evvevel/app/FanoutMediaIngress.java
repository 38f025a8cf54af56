/*
 * Holds a FIFO of media items for one current source, bounded by count and total bytes, and hands
 * them out one at a time: poll moves the head into inFlight, commitCurrent runs the send under the
 * same lock, and resolve ends the handoff. Any break in the chain drains the queue, returns the
 * dropped items as retired, requires an independent item to restart and bumps chainSerial. Breaks
 * include an out-of-order sequence, an expired deadline, a capacity overflow outside the
 * key-prefix rule, a failed current resolve, a source change or close. inFlightSerial records the
 * chain an item came from, so commitCurrent rejects it after any reset. Every method except the
 * constructor and drain is synchronized, and drain is only called from synchronized methods.
 */
package com.evvevel.app;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bounded queue of media items from a changing source, handed out one at a time. It holds
 * references to media frames only.
 */
final class FanoutMediaIngress<T> {
    /** Value/source are caller-owned references; the queue never copies payloads. */
    static final class Item<T> {
        final T value;
        final FanoutBridge.SourceIdentity source;
        final long sequence;
        final long deadlineNs;
        final int bytes;
        final boolean independent;

        Item(T value, FanoutBridge.SourceIdentity source, long sequence,
             long deadlineNs, int bytes, boolean independent) {
            // Requiring a sequence of at least 1 means the initial lastSequence of 0 accepts any
            // first item.
            if (value == null || source == null || sequence <= 0
                || deadlineNs <= 0 || bytes <= 0) throw new IllegalArgumentException();
            this.value = value;
            this.source = source;
            this.sequence = sequence;
            this.deadlineNs = deadlineNs;
            this.bytes = bytes;
            this.independent = independent;
        }
    }

    static final class Result<T> {
        final boolean accepted;
        final String reason;
        final List<Item<T>> retired;

        Result(boolean accepted, String reason, List<Item<T>> retired) {
            this.accepted = accepted;
            this.reason = reason;
            this.retired = Collections.unmodifiableList(retired);
        }
    }

    static final class Poll<T> {
        final Item<T> item;
        final List<Item<T>> expired;

        Poll(Item<T> item, List<Item<T>> expired) {
            this.item = item;
            this.expired = Collections.unmodifiableList(expired);
        }
    }

    /**
     * Both limits apply to queued items only; poll subtracts an item's bytes once it goes in
     * flight.
     */
    private final int maxFrames;
    private final long maxBytes;
    private final ArrayDeque<Item<T>> queue = new ArrayDeque<>();
    private long bytes;
    /**
     * Null until replaceSource, so every offer before that returns stale-source.
     */
    private FanoutBridge.SourceIdentity source;
    /**
     * Advanced before the waiting, expiry and capacity checks, so a refused sequence 5 still makes
     * a later 5 count as non-monotonic.
     */
    private long lastSequence;
    private boolean needIndependent = true;
    /**
     * Set when an overflowing dependent item was dropped but the queued independent head kept;
     * dependent items are then refused until an independent one arrives.
     */
    private boolean preservedPrefixGap;
    private long chainSerial;
    private Item<T> inFlight;
    private long inFlightSerial;
    private boolean closed;

    interface CommitAction {
        int run() throws IOException;
    }

    FanoutMediaIngress(int maxFrames, long maxBytes) {
        if (maxFrames <= 0 || maxBytes <= 0) throw new IllegalArgumentException();
        this.maxFrames = maxFrames;
        this.maxBytes = maxBytes;
    }

    /** Drop the predecessor chain synchronously; never silently remap a non-monotonic source. */
    synchronized List<Item<T>> replaceSource(FanoutBridge.SourceIdentity next) {
        // A source cannot change while an item is in flight, so that item's handoff must be
        // resolved first.
        if (closed || next == null || inFlight != null) {
            throw new IllegalStateException("source unavailable or previous handoff unresolved");
        }
        List<Item<T>> retired = drain();
        source = next;
        lastSequence = 0;
        needIndependent = true;
        preservedPrefixGap = false;
        chainSerial++;
        return retired;
    }

    synchronized Result<T> offer(Item<T> item, long nowNs) {
        return offer(item, nowNs, false);
    }

    synchronized Result<T> offer(Item<T> item, long nowNs, boolean preservePendingKeyPrefix) {
        if (item == null || nowNs <= 0) throw new IllegalArgumentException();
        List<Item<T>> retired = new ArrayList<>();
        if (closed || source == null || !source.same(item.source)) {
            return new Result<>(false, "stale-source", retired);
        }
        // Example: with lastSequence 7, a duplicate 7 drains the whole queue, not only the
        // duplicate.
        if (item.sequence <= lastSequence) {
            retired.addAll(drain());
            needIndependent = true;
            preservedPrefixGap = false;
            chainSerial++;
            return new Result<>(false, "non-monotonic-reference-reset", retired);
        }
        lastSequence = item.sequence;
        if (preservedPrefixGap && !item.independent) {
            return new Result<>(false, "waiting-independent", retired);
        }
        if (nowNs >= item.deadlineNs) {
            retired.addAll(drain());
            needIndependent = true;
            preservedPrefixGap = false;
            chainSerial++;
            return new Result<>(false, "expired", retired);
        }
        // maxBytes - item.bytes cannot go negative here because item.bytes > maxBytes is tested
        // first; with maxBytes 1000, bytes 900 and an item of 200, 900 > 800 overflows.
        if (item.bytes > maxBytes || queue.size() >= maxFrames || bytes > maxBytes - item.bytes) {
            Item<T> retainedHead = queue.peekFirst();
            // Drops only the new dependent item and keeps the queue and chainSerial intact, while
            // the queued head is independent and still before its deadline.
            if (preservePendingKeyPrefix && inFlight == null
                && !item.independent
                && retainedHead != null
                && retainedHead.independent
                && nowNs < retainedHead.deadlineNs) {
                needIndependent = true;
                preservedPrefixGap = true;
                return new Result<>(false, "capacity-preserved-key-prefix", retired);
            }
            retired.addAll(drain());
            needIndependent = true;
            preservedPrefixGap = false;
            chainSerial++;
            // After the drain an independent item that fits starts a new chain; for example, a
            // full queue of 4 frames plus an independent arrival is drained and the arrival
            // enqueued.
            if (item.bytes > maxBytes || !item.independent) {
                return new Result<>(false, "capacity-reference-reset", retired);
            }
        }
        if (needIndependent && !item.independent) {
            return new Result<>(false, "waiting-independent", retired);
        }
        queue.addLast(item);
        bytes += item.bytes;
        if (item.independent) {
            needIndependent = false;
            preservedPrefixGap = false;
        }
        return new Result<>(true, "enqueued-not-sent", retired);
    }

    /** Retire pending media once the head item's deadline has passed. */
    synchronized List<Item<T>> expirePending(long nowNs) {
        if (nowNs <= 0) throw new IllegalArgumentException();
        // Only the head deadline is checked, and nothing expires while an item is in flight.
        if (inFlight != null || queue.isEmpty() || nowNs < queue.peekFirst().deadlineNs) {
            return new ArrayList<>();
        }
        List<Item<T>> retired = drain();
        needIndependent = true;
        preservedPrefixGap = false;
        chainSerial++;
        return retired;
    }

    /**
     * Atomically transfer the head reference to exactly one sender, unless an item is already in
     * flight or the pending chain has expired.
     */
    synchronized Poll<T> poll(long nowNs) {
        if (nowNs <= 0) throw new IllegalArgumentException();
        // An in-flight item blocks further polling, which the dispatcher reports as
        // empty-or-handoff-pending.
        if (inFlight != null) return new Poll<>(null, new ArrayList<>());
        List<Item<T>> expired = expirePending(nowNs);
        if (!expired.isEmpty()) return new Poll<>(null, expired);
        Item<T> item = queue.pollFirst();
        if (item != null) {
            // The item leaves the byte total now, so capacity counts only what still waits in the
            // queue.
            bytes -= item.bytes;
            inFlight = item;
            inFlightSerial = chainSerial;
        }
        return new Poll<>(item, new ArrayList<>());
    }

    /**
     * Runs the caller-owned handoff action while this queue lock remains held, only if the item
     * is still the current in-flight item of the current chain.
     */
    synchronized int commitCurrent(Item<T> item, CommitAction action) throws IOException {
        if (closed || item == null || item != inFlight || inFlightSerial != chainSerial || action == null) {
            throw new IOException("handoff invalidated before offer");
        }
        // The action runs under this lock, so no offer, expiry, reset or close can interleave with
        // the send.
        return action.run();
    }

    /** Resolve the item handed out by poll(). On failure the whole chain is quarantined. */
    synchronized List<Item<T>> resolve(Item<T> item, boolean offered) {
        // Resolving the same item twice throws because inFlight is already null.
        if (item == null || item != inFlight) throw new IllegalArgumentException("wrong or already-resolved item");
        inFlight = null;
        // Success, or failure of an item polled before a chain reset, keeps the queued remainder.
        // Otherwise failure drains it and bumps the serial.
        if (offered || inFlightSerial != chainSerial) return new ArrayList<>();
        needIndependent = true;
        preservedPrefixGap = false;
        chainSerial++;
        return drain();
    }

    /** True only between poll() transferring an item and its caller-invoked resolve(). */
    synchronized boolean inFlight() { return inFlight != null; }
    synchronized Item<T> peekPending() { return inFlight == null ? queue.peekFirst() : null; }

    /**
     * After close, offer returns stale-source while replaceSource and commitCurrent throw; a still
     * in-flight item resolves with an empty list because the serial moved.
     */
    synchronized List<Item<T>> close() {
        closed = true;
        needIndependent = true;
        preservedPrefixGap = false;
        chainSerial++;
        return drain();
    }

    synchronized int size() { return queue.size(); }
    synchronized long queuedBytes() { return bytes; }

    /**
     * Returns a new list of the queued items; callers reset needIndependent and chainSerial
     * themselves where a chain ends.
     */
    private List<Item<T>> drain() {
        List<Item<T>> copy = new ArrayList<>(queue);
        queue.clear();
        bytes = 0;
        return copy;
    }
}
