/*
 * Takes at most one item from the ingress per pump call, packetizes it, checks that the frame
 * matches the item's identity and deadline, and offers it through a caller-supplied Commit. Commit
 * gets a guard; only when it invokes the guard does commitCurrent run bridge.offer under the
 * ingress lock, so pump's own bridge call happens only while the item is still the current
 * in-flight item. Flag arrays record how far the attempt got, and pump turns them into a reason. A
 * polled item goes to resolve with true after a clean transfer and false otherwise.
 */
package com.evvevel.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Moves one polled media item from the ingress queue to the fanout bridge. A media item is owned
 * by either the queue or the in-flight transfer.
 */
final class FanoutMediaDispatch<T> {
    /**
     * The frame must carry the item's session, epoch, generation, sequence, deadline and key flag,
     * or the item is cancelled before any offer.
     */
    interface Packetizer<T> {
        PacketFanout.Frame packetize(FanoutMediaIngress.Item<T> item) throws IOException;
    }

    /**
     * Valid once, only on the pumping thread, and only until Commit.offer returns; any other call
     * sets the misuse flag and throws.
     */
    interface GuardedOffer {
        int offer() throws IOException;
    }

    /**
     * Expected to call the guard and return its value; a differing return yields the
     * offer-result-invalid reason.
     */
    interface Commit<T> {
        int offer(FanoutMediaIngress.Item<T> item, GuardedOffer guard) throws IOException;
    }

    /**
     * acceptedQueues is the bridge count on success and 0 on every failure; retired lists items
     * the ingress drained during this call.
     */
    static final class Result<T> {
        final FanoutMediaIngress.Item<T> item;
        final int acceptedQueues;
        final String reason;
        final List<FanoutMediaIngress.Item<T>> retired;

        Result(FanoutMediaIngress.Item<T> item, int acceptedQueues, String reason,
               List<FanoutMediaIngress.Item<T>> retired) {
            this.item = item;
            this.acceptedQueues = acceptedQueues;
            this.reason = reason;
            this.retired = Collections.unmodifiableList(retired);
        }
    }

    private final FanoutMediaIngress<T> ingress;
    private final FanoutBridge bridge;
    private final Packetizer<T> packetizer;
    private final Commit<T> commit;

    FanoutMediaDispatch(FanoutMediaIngress<T> ingress, FanoutBridge bridge,
                        Packetizer<T> packetizer, Commit<T> commit) {
        if (ingress == null || bridge == null || packetizer == null || commit == null) {
            throw new IllegalArgumentException();
        }
        this.ingress = ingress;
        this.bridge = bridge;
        this.packetizer = packetizer;
        this.commit = commit;
    }

    /** Commit at most one frame; packetization or deadline failure is pre-offer cancellation. */
    Result<T> pump(long nowNs) {
        String reason;
        FanoutMediaIngress.Poll<T> poll = ingress.poll(nowNs);
        // No item means the queue was empty, an item was already in flight, or expiry drained the
        // queue, and those drained items are returned as retired.
        if (poll.item == null) {
            return new Result<>(null, 0,
                poll.expired.isEmpty() ? "empty-or-handoff-pending"
                    : "expired-reference-reset", poll.expired);
        }
        FanoutMediaIngress.Item<T> item = poll.item;
        PacketFanout.Frame packetFrame = null;
        boolean packetized = true;
        boolean offerReturned = false;
        // One-element arrays let the guard lambdas record progress, since captured locals must be
        // effectively final, and the reason logic reads them afterwards.
        final boolean[] guardReportedActual = {false};
        final boolean[] bridgeInvoked = {false};
        final boolean[] transportAccepted = {false};
        int accepted = 0;
        reason = null;
        try {
            packetFrame = packetizer.packetize(item);
            if (packetFrame == null || packetFrame.session != item.source.session
                || packetFrame.epoch != item.source.epoch
                || packetFrame.generation != item.source.generation
                || packetFrame.sequence != item.sequence || packetFrame.deadlineNs != item.deadlineNs
                || packetFrame.keyWithConfig != item.independent) {
                throw new IOException("packetizer identity mismatch");
            }
            // item.deadlineNs is compared with System.nanoTime here, not with nowNs, right before
            // the offer.
            if (System.nanoTime() >= item.deadlineNs) {
                throw new IOException("expired before fanout offer");
            }
        } catch (IOException | RuntimeException | LinkageError cancelled) {
            packetized = false;
        }
        if (packetized) {
            final PacketFanout.Frame frame = packetFrame;
            try {
            final Thread offeringThread = Thread.currentThread();
            final boolean[] validGuard = {true};
            final int[] guardedResult = {0};
            final AtomicBoolean guardMisused = new AtomicBoolean();
            try { accepted = commit.offer(item, () -> {
                // A second call is caught because guardReportedActual is already true; it still
                // marks misuse, which later forces the invalid-result reason even if Commit
                // returned normally.
                if (Thread.currentThread() != offeringThread || !validGuard[0]
                    || guardReportedActual[0]) {
                    guardMisused.set(true);
                    throw new IOException("invalid guarded offer invocation");
                }
                guardReportedActual[0] = true;
                // commitCurrent throws when the item is no longer current, in which case
                // bridge.offer is never called and bridgeInvoked stays false.
                guardedResult[0] = ingress.commitCurrent(item, () -> {
                    bridgeInvoked[0] = true;
                    return bridge.offer(frame);
                });
                transportAccepted[0] = true;
                return guardedResult[0];
            }); } finally { validGuard[0] = false; }
            // Example: Commit swallows the guard's exception after bridge.offer threw, leaving
            // guard entered, bridge called and no acceptance, which gives
            // offer-exception-UNKNOWN-reference-reset.
            if (!guardReportedActual[0]) {
                reason = "guard-without-offer-reference-reset";
            } else if (!transportAccepted[0]) {
                reason = bridgeInvoked[0]
                    ? "offer-exception-UNKNOWN-reference-reset"
                    : "offer-not-started-reference-reset";
            } else if (guardMisused.get() || accepted != guardedResult[0]) {
                reason = "offer-result-invalid-UNKNOWN-reference-reset";
            }
            offerReturned = true;
            } catch (IOException | RuntimeException | LinkageError cancelled) {
                reason = null;
            }
        }
        if (offerReturned) {
            try {
                // A reason already set turns into an exception so the item is resolved as failed
                // while that reason is kept.
                if (reason != null) {
                    throw new IOException("guard did not report actual completed offer");
                }
                ingress.resolve(item, true);
                return new Result<>(item, accepted, "transferred-not-sent",
                    new ArrayList<>());
            } catch (IOException | RuntimeException | LinkageError cancelled) {
                // Falls through to the failure path with any reason already determined.
            }
        }
        // Failure resolve drains the rest of the chain unless a reset already happened after the
        // poll.
        List<FanoutMediaIngress.Item<T>> retired = ingress.resolve(item, false);
        // Example: a packetizer frame with the wrong sequence leaves packetized false, giving
        // before-offer-failed-reference-reset.
        if (reason == null) {
            if (!packetized) {
                reason = "before-offer-failed-reference-reset";
            } else if (!guardReportedActual[0]) {
                reason = "guard-exception-before-offer-reference-reset";
            } else if (bridgeInvoked[0]) {
                reason = "offer-exception-UNKNOWN-reference-reset";
            } else {
                reason = "offer-not-started-reference-reset";
            }
        }
        return new Result<>(item, 0, reason, retired);
    }
}
