/*
 * Lets at most one retry be in flight: begin claims the slot, finish releases it, and close
 * refuses every later begin. All methods are synchronized, so threads can share one gate.
 */
package com.evvevel.app;

final class MulticastRetryGate {
    private boolean pending;
    private boolean closed;
    synchronized boolean begin(boolean wakefulnessAllowed, boolean expiredSuppression) {
        if (closed || pending || !wakefulnessAllowed || expiredSuppression) return false;
        pending = true;
        return true;
    }
    synchronized void finish() { pending = false; }
    synchronized void close() { closed = true; }
    synchronized boolean pending() { return pending; }
}
