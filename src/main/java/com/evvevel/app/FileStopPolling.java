/*
 * Drives a peer to close one request before a deadline, using an injectable clock. It resends stop
 * at most every 500 ms, polls status, and backs off between polls. A null status, a status for
 * another request, or unknown cleanup ends the attempt with the peer's terminal receipt. A thrown
 * status consults the receipt but keeps polling while it is false.
 */
package com.evvevel.app;

final class FileStopPolling {
    interface Peer {
        /** Asks the peer to stop the given request. */
        void stop(long requestId) throws Exception;

        /** Current release status; null means not proven closed. */
        Status status() throws Exception;

        /** Optional non-transport proof that this exact request has closed. */
        default boolean terminalReceipt() throws Exception {
            return false;
        }
    }

    interface Clock {
        long nowMs();

        void pause(long milliseconds) throws InterruptedException;
    }

    static final class Status {
        final long requestId;
        final boolean closed;
        final boolean cleanupUnknown;

        Status(long requestId, boolean closed, boolean cleanupUnknown) {
            this.requestId = requestId;
            this.closed = closed;
            this.cleanupUnknown = cleanupUnknown;
        }
    }

    /**
     * Returns false for a non-positive id, or once the deadline passes without proof of closure.
     */
    static boolean close(long requestId, long deadline, Clock clock, Peer peer) {
        if (requestId <= 0) return false;
        long lastStop = -1;
        long delay = 0;
        while (clock.nowMs() < deadline) {
            long now = clock.nowMs();
            // Stop goes out on the first pass and again once 500 ms have passed since the last
            // send.
            if (lastStop < 0 || now - lastStop >= 500) {
                try {
                    peer.stop(requestId);
                } catch (Exception ignored) {
                    // Status polling decides the outcome.
                }
                lastStop = now;
            }
            try {
                Status status = peer.status();
                if (status == null || status.requestId != requestId) {
                    return terminal(peer);
                }
                if (status.cleanupUnknown) return terminal(peer);
                if (status.closed) return true;
            } catch (Exception ignored) {
                if (terminal(peer)) return true;
            }
            long remaining = deadline - clock.nowMs();
            if (remaining <= 0) return false;
            // Pauses grow 25, 50, 100, 200, 200 ms and are cut to the time left before the
            // deadline.
            delay = Math.min(200, delay == 0 ? 25 : delay * 2);
            try {
                clock.pause(Math.min(delay, remaining));
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag and gives up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private static boolean terminal(Peer peer) {
        try {
            return peer.terminalReceipt();
        } catch (Exception ignored) {
            return false;
        }
    }
}
