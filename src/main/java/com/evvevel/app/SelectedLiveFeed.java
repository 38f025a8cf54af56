/*
 * Serves a live encoded video stream over a raw socket to peers that were granted access by key.
 * allow() creates or renews a 30 s grant tied to the requesting peer's route, and frame() feeds
 * encoded units into a GOP buffer only while some grant is selected. stream() claims a grant for
 * one socket, writes a bare HTTP 200 header, then loops: it waits on this object's monitor for a
 * new sequence, writes the decoder configuration when it changes, and writes units in order.
 * revoke() and close() end grants, close their sockets and drop buffered state once none remain;
 * notifyAll() in revoke() and frame() wakes waiting stream loops.
 */
package com.evvevel.app;

import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

final class SelectedLiveFeed {
    static final String PATH = "/api/peer/live-opening";

    /**
     * One grant per key, holding the peer it was first allowed for, an expiry in elapsedRealtime
     * milliseconds, and at most one streaming socket.
     */
    private final HashMap<String, Grant> grants = new HashMap<>();
    /**
     * Volatile so frame() and latestPts() can test it without the lock; allow() sets it and
     * revoke() recomputes it from the grant map.
     */
    private volatile boolean selected;
    private volatile long latestPts;
    private byte[] config;
    private int epoch;
    private int sequence;
    private PreparedTcpGop gop = new PreparedTcpGop();

    /**
     * Reports 0 while nothing is selected, so callers see no timestamp left over after the last
     * revoke.
     */
    long latestPts() {
        return selected ? latestPts : 0;
    }

    synchronized void allow(String key, String peer) {
        Grant grant = grants.get(key);
        if (grant == null) {
            grant = new Grant(peer);
            grants.put(key, grant);
        }
        // A grant keeps the peer it was created with; an allow from another route leaves the
        // expiry unchanged.
        if (!LanIp.sameRoute(grant.peer, peer)) return;
        // For example, an allow at 10 000 ms elapsed keeps the grant usable until 40 000 ms.
        grant.expires = SystemClock.elapsedRealtime() + 30_000;
        selected = true;
    }

    synchronized void revoke(String key) {
        Grant grant = grants.remove(key);
        if (grant != null && grant.connection != null) {
            try {
                grant.connection.close();
            } catch (IOException ignored) {
            }
        }
        selected = !grants.isEmpty();
        // With no grants left, the buffered GOP and configuration are dropped, so a later
        // selection starts without stale frames.
        if (!selected) {
            gop = new PreparedTcpGop();
            config = null;
        }
        // Wakes stream loops blocked in wait(500) so they see the revocation at once.
        notifyAll();
    }

    synchronized void close() {
        // Keys are copied first because revoke() removes entries from the map being walked.
        for (String key : grants.keySet().toArray(new String[0])) revoke(key);
    }

    void frame(byte[] config, byte[] payload, boolean key, int epoch,
               int sequence, long ptsUs) {
        // Cheap unlocked check; it is repeated under the lock because a revoke can run in between.
        if (!selected) return;
        synchronized (this) {
            if (!selected) return;
            // Config is compared by identity: a new array or epoch starts a fresh GOP so units
            // from different decoder setups are not mixed.
            if (this.config != config || this.epoch != epoch) {
                gop = new PreparedTcpGop();
            }
            this.config = config;
            this.epoch = epoch;
            this.sequence = sequence;
            latestPts = ptsUs;
            gop.offer(payload, key, this.epoch, sequence, ptsUs,
                    SystemClock.elapsedRealtime());
            notifyAll();
        }
    }

    /**
     * Returns false without writing when the grant is missing, from another route, expired or
     * already streaming; otherwise streams until the grant is revoked or replaced, expires, or the
     * thread is interrupted, and returns true. Write failures propagate as IOException.
     */
    boolean stream(String key, Socket socket) throws IOException {
        Grant grant;
        synchronized (this) {
            grant = grants.get(key);
            if (grant == null
                    || !LanIp.sameRoute(grant.peer, LanIp.peer(socket))
                    || grant.expires <= SystemClock.elapsedRealtime()
                    || grant.connection != null) {
                return false;
            }
            // Claiming the grant makes a second connection for the same key fail the check above.
            grant.connection = socket;
        }
        try {
            BufferedOutputStream output =
                    new BufferedOutputStream(socket.getOutputStream(), 65_536);
            output.write((
                    "HTTP/1.1 200 OK\r\n"
                            + "Content-Type: application/octet-stream\r\n"
                            + "Cache-Control: no-store\r\n"
                            + "Connection: close\r\n\r\n"
            ).getBytes(StandardCharsets.US_ASCII));
            output.flush();
            int lastSequence = 0;
            byte[] writtenConfig = null;
            int lastUnit = 0;
            boolean keyStarted = false;
            while (true) {
                List<TcpWallStartGate.Unit> units;
                byte[] nextConfig;
                int nextSequence;
                synchronized (this) {
                    long now = SystemClock.elapsedRealtime();
                    // Ends if the grant was revoked, recreated under the same key, or taken by
                    // another socket.
                    if (grants.get(key) != grant || grant.connection != socket) break;
                    if (now >= grant.expires) {
                        revoke(key);
                        break;
                    }
                    nextConfig = config;
                    nextSequence = sequence;
                    // Nothing new yet: wait up to 500 ms, then recheck expiry before looking
                    // again.
                    if (nextConfig == null || nextSequence == lastSequence) {
                        try {
                            wait(500);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        continue;
                    }
                    units = gop.joining(epoch, now);
                }
                // An empty batch still marks the sequence consumed, so the loop waits for the next
                // frame instead of spinning.
                if (units.isEmpty()) {
                    lastSequence = nextSequence;
                    continue;
                }
                // Packet type 3 carries the decoder configuration, type 4 an access unit.
                if (writtenConfig != nextConfig) {
                    // After new configuration the key-start state resets, so the receiver restarts
                    // from a key unit.
                    Wire.write(output, Wire.CONFIG, 0, 0, 0, nextConfig);
                    keyStarted = false;
                }
                for (TcpWallStartGate.Unit unit : units) {
                    // Until a key unit is sent, only key units may start the stream;
                    // afterwards units must continue the sequence without gaps.
                    if (keyStarted && unit.sequence - lastUnit <= 0
                            || (!keyStarted || unit.sequence - lastUnit != 1) && !unit.key) {
                        continue;
                    }
                    Wire.write(output, Wire.VIDEO,
                            unit.key ? Wire.KEYFRAME : 0,
                            unit.sequence, unit.ptsUs, unit.bytes);
                    lastUnit = unit.sequence;
                    keyStarted = true;
                }
                output.flush();
                lastSequence = nextSequence;
                writtenConfig = nextConfig;
            }
        } finally {
            synchronized (this) {
                // Only clears the slot if no other socket has claimed it since.
                if (grant.connection == socket) grant.connection = null;
            }
        }
        return true;
    }

    private static final class Grant {
        final String peer;
        long expires;
        Socket connection;

        Grant(String peer) {
            this.peer = peer;
        }
    }
}
