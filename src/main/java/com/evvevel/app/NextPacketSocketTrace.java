/*
 * Holds one staged capacity between a stage call and the next consume; every method locks the
 * instance, so consume reads and clears atomically. An out-of-range request or a consume without
 * protocol support wipes the staged value.
 */
package com.evvevel.app;

/** One-shot staged capacity, cleared when consumed. */
final class NextPacketSocketTrace {
    static final int MAX_CAPACITY = 16_384;

    private int next;

    synchronized boolean stage(boolean avcStarted, boolean restartRequested, int requestedCapacity) {
        if (!avcStarted || restartRequested) return false;
        if (requestedCapacity < 0 || requestedCapacity > MAX_CAPACITY) {
            next = 0;
            return false;
        }
        next = requestedCapacity;
        return true;
    }

    synchronized int consume(boolean protocolCapable, boolean transactionReady) {
        if (!protocolCapable) {
            next = 0;
            return 0;
        }
        // A transaction that is not ready leaves the value staged for a later consume.
        if (!transactionReady) return 0;
        int capacity = next;
        next = 0;
        return capacity;
    }

    synchronized int peek(boolean protocolCapable) { return protocolCapable ? next : 0; }

    synchronized void clear() { next = 0; }
}
