/*
 * Tracks open control requests in one scope and closes their bound sockets when the scope is
 * cancelled. begin registers a Request unless the scope is already cancelled. cancel marks the
 * scope under its monitor, copies the live requests, then cancels each one outside the lock. Each
 * Request keeps its state under the owner's monitor, so scope and request flags are always read
 * together. A socket whose close throws is kept in a list, which is what cancellationFailed
 * reports.
 */
package com.evvevel.app;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Owns control requests and closes their bound sockets on cancellation. */
class OwnedControlScope {
    /**
     * Identity set, so requests compare by reference; a request leaves it only through its own
     * close, not through cancel.
     */
    private final Set<Request> requests = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Sockets whose close threw; once non-empty, cancellationFailed stays true because nothing
     * removes entries.
     */
    private final ArrayList<Socket> failedCloses = new ArrayList<>();
    private boolean cancelled;

    synchronized boolean active() { return !cancelled; }
    synchronized int inFlight() { return requests.size(); }
    synchronized boolean cancellationFailed() { return !failedCloses.isEmpty(); }

    /**
     * The cancelled flag is never reset, so after cancel every later begin throws.
     */
    synchronized Request begin() throws IOException {
        if (cancelled) throw new IOException("control owner cancelled");
        Request request = new Request(this);
        requests.add(request);
        return request;
    }

    /**
     * The socket closes run outside the monitor; requests closed after the snapshot was taken
     * return early in their own cancel because finished is set.
     */
    void cancel() {
        final ArrayList<Request> snapshot;
        synchronized (this) {
            cancelled = true;
            snapshot = new ArrayList<>(requests);
        }
        for (Request request : snapshot) request.cancel();
    }

    /**
     * A null socket means the request never had one bound.
     */
    private void closeOwned(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException | RuntimeException ignored) {
            synchronized (this) { failedCloses.add(socket); }
        }
    }

    /**
     * All mutable fields are guarded by the owner's monitor, not by this object.
     */
    static final class Request implements AutoCloseable {
        private final OwnedControlScope owner;
        private Socket socket;
        private boolean cancelled;
        private boolean finished;

        Request(OwnedControlScope owner) { this.owner = owner; }

        boolean active() {
            synchronized (owner) { return !owner.cancelled && !cancelled && !finished; }
        }

        void check() throws IOException {
            if (!active()) throw new IOException("control request cancelled");
        }

        /**
         * Refuses when the scope or request is inactive, or when a bound socket is still open; a
         * socket that is already closed may be replaced. A refused socket is not closed here.
         */
        void bind(Socket accepted) throws IOException {
            synchronized (owner) {
                if (owner.cancelled || cancelled || finished || socket != null && !socket.isClosed()) {
                    throw new IOException("control socket no longer owned");
                }
                socket = accepted;
            }
        }

        /**
         * Runs at most once, and does nothing after close; the socket is read under the lock but
         * closed outside it.
         */
        void cancel() {
            final Socket owned;
            synchronized (owner) {
                if (finished || cancelled) return;
                cancelled = true;
                owned = socket;
            }
            owner.closeOwned(owned);
        }

        /**
         * Idempotent; it drops the socket reference without closing it and unregisters the
         * request.
         */
        @Override public void close() {
            synchronized (owner) {
                if (finished) return;
                finished = true;
                socket = null;
                owner.requests.remove(this);
            }
        }
    }
}
