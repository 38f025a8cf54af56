/*
 * Publishes one local video file to a single selected peer for as long as the control socket, its
 * route, the expiry deadline and an outside authority all stay valid. prepare() copies the source
 * into a private snapshot on a background thread and installs a sender. offer() then seals that
 * sender's offer under the shared key. Both close paths drop the sender, zero the key, close the
 * route and stop the executor. One lock guards the sender and key, and the volatile fields let
 * status() read without it.
 */
package com.evvevel.app;

import android.content.Context;
import android.net.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

final class DebugLocalVideoPublisher implements AutoCloseable {
    private final Object lock = new Object();
    /**
     * Identity token handed to the sender with every offer; it is never read here.
     */
    private final Object owner = new Object();
    private Context context;
    private Authority authority;
    private Socket control;
    private InetAddress peer;
    private InetAddress local;
    private long session;
    private String wall;
    private long expiryNs;
    private DebugLocalVideoRoute route;
    private Network wifi;
    private LocalVideoFileSender.RevisionLedger ledger;
    /**
     * Lets the sender re-check this publisher's validity on each grant instead of relying on a
     * one-time check.
     */
    private final LocalVideoFileSender.Authority grantAuthority = this::current;
    /**
     * Two daemon threads run preparation and asynchronous close, so pending work never keeps the
     * process alive.
     */
    private final ScheduledExecutorService executor =
            Executors.newScheduledThreadPool(2, runnable -> {
                Thread thread = new Thread(runnable, "FlexGoLocalVideoPublish");
                thread.setDaemon(true);
                return thread;
            });
    private byte[] key;
    private LocalVideoFileSender sender;
    private volatile boolean closed;
    private volatile long revision;
    private volatile long videoBytes;
    /**
     * Volatile so status() and the offer bookkeeping can be read without taking the lock.
     */
    private volatile String fileSha = "UNKNOWN";
    private volatile String state = "PREPARING";

    DebugLocalVideoPublisher(Context context, Socket control, long sessionId, String wallId,
            byte[] sealKey, long expiryNs, Authority authority,
            LocalVideoFileSender.RevisionLedger ledger) throws IOException {
        throw new IOException("invalid local publisher");
    }

    @FunctionalInterface
    interface Authority {
        boolean current();
    }

    private void closeAsync() {
        try { executor.execute(this::close); } catch (RuntimeException ignored) { }
    }

    private boolean current() {
        try {
            // Any runtime exception thrown while checking, such as from a null field, counts as
            // not current.
            return !closed && System.nanoTime() < expiryNs && authority.current()
                    && !control.isClosed() && control.isConnected()
                    && local.equals(control.getLocalAddress()) && peer.equals(control.getInetAddress())
                    && route.current();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // Build the complete private copy before the peer may name it.
    void prepare(File source, File cache) {
        executor.execute(() -> {
            LocalVideoFileSender.Snapshot snapshot = null;
            LocalVideoFileSender candidate = null;
            try {
                // The first validity check happens on the executor thread, so a revoke between the
                // call and the task's start is still honoured.
                if (!current() || source == null || !source.isFile()) {
                    throw new IOException("source revoked");
                }
                long free = cache.getUsableSpace();
                long length = source.length();
                // The file may use at most a quarter of free space: with 1000 MB free, a 300 MB
                // source fails because 300 > 250.
                if (free <= 0 || length <= 0 || length > free / 4L) {
                    throw new IOException("insufficient source cache");
                }
                // Half the free space is reserved, so with 1000 MB free the copy stops if usable
                // space would fall below 500 MB.
                long reserve = free / 2L;
                FileInputStream input = new FileInputStream(source);
                snapshot = LocalVideoFileSender.Snapshot.copyWithSpaceReserve(input, cache, length,
                        this::current, reserve, () -> cache.getUsableSpace());
                candidate = LocalVideoFileSender.secureDebug(local, session, snapshot,
                        this::current, expiryNs);
                // The sender owns the snapshot from here on.
                snapshot = null;
                synchronized (lock) {
                    // Re-checked under the lock because the copy can take long; without it a
                    // sender could be installed after close() and never be closed.
                    if (!current()) throw new IOException("source revoked");
                    sender = candidate;
                    candidate = null;
                    state = "READY_FOR_SELECTED_PEER";
                }
            } catch (Exception error) {
                // Set before close() so close keeps this state instead of overwriting it with
                // CLOSED.
                state = "FAILED_OR_REVOKED";
                close();
            } finally {
                // Only objects whose ownership was not handed on are closed here; the nulling
                // above marks each handoff.
                if (candidate != null) candidate.close();
                if (snapshot != null) try { snapshot.close(); } catch (IOException ignored) { }
            }
        });
    }

    JSONObject offer() {
        synchronized (lock) {
            LocalVideoFileSender active;
            if (!current() || (active = sender) == null || key == null) return null;
            LocalVideoFileSender.Offer offer =
                    active.offer(owner, peer, grantAuthority, ledger);
            if (offer == null) return null;
            // Recorded for debugSnapshot(); these are the only places in this class where
            // revision, byte count and hash change.
            revision = offer.revision;
            videoBytes = offer.bytes;
            fileSha = offer.sha256;
            try {
                JSONObject payload = new JSONObject()
                        .put("version", offer.version).put("session", offer.session)
                        .put("revision", offer.revision).put("bytes", offer.bytes)
                        .put("port", offer.port).put("id", offer.id)
                        .put("token", offer.token).put("sha256", offer.sha256);
                return LocalVideoOfferSecurity.seal(key, session, wall, payload);
            } catch (Exception error) {
                return null;
            }
        }
    }

    String status() { return state; }

    JSONObject debugSnapshot() {
        synchronized (lock) {
            try {
                return new JSONObject()
                        .put("state", state).put("session", session).put("wall_id", wall)
                        .put("revision", revision > 0 ? revision : JSONObject.NULL)
                        .put("file_bytes", videoBytes > 0 ? videoBytes : JSONObject.NULL)
                        .put("file_sha256", fileSha)
                        .put("control_local", String.valueOf(control.getLocalSocketAddress()))
                        .put("control_remote", String.valueOf(control.getRemoteSocketAddress()))
                        .put("wifi_interface", route.interfaceName())
                        .put("wifi_network", String.valueOf(wifi))
                        .put("wifi_route_observed", route.current())
                        .put("file_socket",
                                sender == null ? JSONObject.NULL : sender.debugSnapshot())
                        .put("scope", "debug-selection-and-app-write-not-peer-playback");
            } catch (Exception error) {
                return new JSONObject();
            }
        }
    }

    // Idempotent hard invalidation. At most one signed revoke is returned.
    JSONObject revokeAndClose() {
        JSONObject revoke = null;
        LocalVideoFileSender active;
        synchronized (lock) {
            if (closed) return null;
            // A signed revoke is produced only while the key exists and the publisher is still
            // current. Any sealing error is swallowed, so close still proceeds and null is
            // returned.
            if (key != null && current()) try {
                // The revoke takes a fresh sequence number from the shared ledger as its revision.
                long sequence = ledger.next();
                JSONObject payload = new JSONObject().put("version", 2)
                        .put("session", session).put("revision", sequence).put("op", "revoke");
                revoke = LocalVideoOfferSecurity.seal(key, session, wall, payload);
            } catch (Exception ignored) { }
            closed = true;
            active = sender;
            sender = null;
            // The key bytes are zeroed in place before the reference is dropped, so the array no
            // longer holds them.
            if (key != null) Arrays.fill(key, (byte) 0);
            key = null;
            state = "CLOSED";
        }
        // The sender and route are closed after the lock is released, so offer() and
        // debugSnapshot() callers are not held up by them.
        if (active != null) active.close();
        route.close();
        executor.shutdown();
        return revoke;
    }

    @Override
    public void close() {
        LocalVideoFileSender active;
        synchronized (lock) {
            if (closed) return;
            closed = true;
            active = sender;
            sender = null;
            if (key != null) Arrays.fill(key, (byte) 0);
            key = null;
            // A failure state set by prepare() is preserved; any other state becomes CLOSED.
            if (!"FAILED_OR_REVOKED".equals(state)) state = "CLOSED";
        }
        if (active != null) active.close();
        route.close();
        executor.shutdown();
    }

    static Network networkFor(Context context, Socket socket) {
        return LanMediaTransport.controlNetwork(context, socket);
    }
}
