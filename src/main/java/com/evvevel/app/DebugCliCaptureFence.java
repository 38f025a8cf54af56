/*
 * Keeps two one-way flags under one lock: dispatch can begin once and never after cancel, and
 * cancel reports whether dispatch had already begun.
 */
package com.evvevel.app;

/** Guards a single capture dispatch against cancellation. */
final class DebugCliCaptureFence {
    private boolean cancelled, dispatched;
    synchronized boolean beginDispatch() { if (cancelled || dispatched) return false; dispatched = true; return true; }
    synchronized boolean cancel() { cancelled = true; return dispatched; }
    synchronized boolean cancelled() { return cancelled; }
    synchronized boolean dispatched() { return dispatched; }
    synchronized boolean mayRetire(boolean projectionCallbackInterrupted) {
        // Retiring is allowed on projection interruption, or when cancel came before any dispatch.
        return projectionCallbackInterrupted || (cancelled && !dispatched);
    }
}
