/*
 * Tracks one positive request id through launch, enter, stop and release, and every call with a
 * different id is refused. The expected order is launch, then enter, then released. If
 * cancelPending runs before launch, it closes the gate directly. Once unknown is set, launch,
 * enter, cancelPending and released all refuse, and only closed() still reports.
 */
package com.evvevel.app;

final class FileReleaseGate {
    static final int REJECTED = 0;
    static final int OPEN = 1;
    static final int CLOSING = 2;

    private final long requestId;
    private boolean launched;
    private boolean opened;
    private boolean closed;
    private boolean unknown;
    private boolean stopRequested;

    FileReleaseGate(long requestId) {
        if (requestId <= 0) throw new IllegalArgumentException("request");
        this.requestId = requestId;
    }

    synchronized boolean launch(long request) {
        if (request != requestId || launched || opened || closed || unknown) return false;
        launched = true;
        return true;
    }

    /**
     * A stop recorded after launch makes entry return CLOSING, so the caller opens but must close
     * at once. A second enter is rejected.
     */
    synchronized int enter(long request) {
        if (request != requestId || !launched || opened || closed || unknown) return REJECTED;
        opened = true;
        return stopRequested ? CLOSING : OPEN;
    }

    /** Records the stop request; returns true only when nothing was launched yet and the gate closes here. */
    synchronized boolean cancelPending(long request) {
        if (request != requestId || closed || unknown) return false;
        stopRequested = true;
        if (launched || opened) return false;
        closed = true;
        return true;
    }

    /**
     * Accepts after enter, or after cancelPending closed the gate, and keeps returning true on
     * repeat calls.
     */
    synchronized boolean released(long request) {
        if (request != requestId || unknown || !(opened || closed)) return false;
        closed = true;
        return true;
    }

    /**
     * Has no effect once the gate is closed.
     */
    synchronized void unknown(long request) {
        if (request == requestId && !closed) unknown = true;
    }

    synchronized boolean closed() { return closed; }
}
