/*
 * Wraps a send-and-close backend so that at most one send runs at a time and the backend close is
 * attempted at most once, and only when no send is in flight. The state flags live under the
 * gate's monitor, while the backend calls themselves run outside it.
 */
package com.evvevel.app;

import java.io.IOException;

/** Retires the duplicate send object before its one possible close may start. */
final class NativeSendResourceGate {
    interface Backend {
        void send(byte[] datagram, PacketFanout.FrameTiming timing) throws IOException;

        void close() throws IOException;
    }

    private final Backend backend;

    private boolean sending;

    private boolean retired;

    private boolean closing;

    private boolean closed;

    private boolean closeUncertain;

    NativeSendResourceGate(Backend backend) {
        if (backend == null) throw new IllegalArgumentException("backend");
        this.backend = backend;
    }

    void send(byte[] datagram) throws IOException {
        send(datagram, null);
    }

    void send(byte[] datagram, PacketFanout.FrameTiming timing) throws IOException {
        // Accepts datagrams of 1 to 1200 bytes; anything else fails before any state changes.
        if (datagram == null || datagram.length == 0 || datagram.length > 1200) {
            throw new IOException("invalid media datagram");
        }
        synchronized (this) {
            if (retired || closed || closing) throw new IOException("native resource retired");
            if (sending) throw new IOException("native send already in flight");
            sending = true;
        }
        try {
            backend.send(datagram, timing);
        } catch (LinkageError e) {
            throw new IOException("native backend result unknown", e);
        } finally {
            synchronized (this) {
                sending = false;
            }
        }
    }

    synchronized void invalidate() {
        retired = true;
    }

    void closeDuplicate() throws IOException {
        synchronized (this) {
            // Retiring first means no new send can start, even when this close attempt is refused.
            retired = true;
            if (closed) return;
            if (closeUncertain) throw new IOException("native duplicate closure unknown");
            if (sending) throw new FanoutSocketRegistry.ClosePendingException();
            if (closing) throw new IOException("native duplicate close uncertain");
            closing = true;
        }
        try {
            backend.close();
        } catch (Throwable outcome) {
            synchronized (this) {
                closeUncertain = true;
                closing = false;
            }
            throw outcome;
        }
        synchronized (this) {
            closed = true;
            closing = false;
        }
    }
}
