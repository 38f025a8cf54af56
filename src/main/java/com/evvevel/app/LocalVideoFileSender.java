/*
 * Serves one prepared file snapshot to renderers that hold a per-owner grant, either over a TCP
 * listener or over supplied streams in tests. Snapshot.copyWithSpaceReserve streams a source into
 * a temp file while hashing it with SHA-256 and enforcing size and free-space limits. offer
 * creates or reuses a Grant for an owner, with a random id and token and a revision drawn from a
 * RevisionLedger, and returns an Offer that tells the renderer how to connect. Each connection
 * goes through process, which matches the request to a grant, checks the token or a nonce proof,
 * and streams the snapshot while rechecking the grant before every chunk. The lock guards all
 * grant and socket state, and revoking a grant or closing the sender closes its sockets to abort
 * transfers.
 */
package com.evvevel.app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class LocalVideoFileSender implements AutoCloseable {
    static final int VERSION = 1;
    /**
     * Both sides start their headers with this int, and COMMIT_MAGIC follows the payload only when
     * the whole transfer succeeded.
     */
    static final int MAGIC = 1431066182;
    static final int COMMIT_MAGIC = 1431066179;
    /**
     * One shared generator for grant ids, grant tokens and proof-mode nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Guards grants, sockets, each Grant's socket set and the change of closed to true.
     */
    private final Object lock = new Object();
    /**
     * Keyed by owner identity rather than equals, so owners that compare equal still get separate
     * grants, and each owner has at most one grant.
     */
    private final IdentityHashMap<Object, Grant> grants = new IdentityHashMap<>();
    /**
     * Every accepted socket still being served, so close can shut them all down.
     */
    private final Set<Socket> sockets = new HashSet<>();
    private final long session;
    private final Snapshot snapshot;
    private final Authority serverAuthority;
    private final boolean proofMode;
    /**
     * A System.nanoTime deadline, checked only in proof mode.
     */
    private final long expiresNs;
    private final ServerSocket listener;
    private final ThreadPoolExecutor workers;
    private final Thread acceptThread;

    private final AtomicLong payloadBytesWritten = new AtomicLong();
    private final AtomicLong completedTransfers = new AtomicLong();
    /**
     * The most recent transfer that passed authentication, which debugSnapshot reads.
     */
    private volatile DebugTransfer lastAuthenticatedTransfer;

    /**
     * Volatile so the accept loop can see close without taking the lock.
     */
    private volatile boolean closed;

    private LocalVideoFileSender(
            InetAddress local,
            long session,
            Snapshot snapshot,
            Authority authority,
            boolean inMemory,
            boolean proofMode,
            long expiresNs) throws IOException {
        // A real listener needs a concrete local address, not the wildcard, and proof mode needs a
        // deadline still in the future; every failure gives the same message.
        if ((!inMemory && (local == null || local.isAnyLocalAddress()))
                || session <= 0 || snapshot == null || authority == null || !safe(authority)
                || (proofMode && (expiresNs <= 0 || System.nanoTime() >= expiresNs))) {
            throw new IOException("unverified source identity");
        }
        this.session = session;
        this.snapshot = snapshot;
        serverAuthority = authority;
        this.proofMode = proofMode;
        this.expiresNs = expiresNs;
        if (inMemory) {
            listener = null;
            workers = null;
            acceptThread = null;
        } else {
            ServerSocket server = new ServerSocket();
            listener = server;
            try {
                server.setReuseAddress(false);
                // Port 0 lets the OS pick a free port, which offerPort then advertises.
                server.bind(new InetSocketAddress(local, 0));
            } catch (IOException | RuntimeException e) {
                // Closes the unbound server so it does not leak when the constructor throws.
                try { server.close(); } catch (IOException ignored) {}
                throw e;
            }
            // At most two transfers run at once; the SynchronousQueue holds no backlog, so a third
            // connection is rejected by AbortPolicy and then closed in accept. Idle threads end
            // after 30 seconds.
            workers = new ThreadPoolExecutor(
                    0, 2, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "FlexGoFileSend");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
            // The accept thread starts last, once every field has been set.
            acceptThread = new Thread(this::accept, "FlexGoFileAccept");
            acceptThread.setDaemon(true);
            acceptThread.start();
        }
    }

    LocalVideoFileSender(
            InetAddress local,
            long session,
            Snapshot snapshot,
            Authority authority) throws IOException {
        this(local, session, snapshot, authority, false, false, Long.MAX_VALUE);
    }

    static LocalVideoFileSender secureDebug(
            InetAddress local, long session, Snapshot snapshot, Authority authority, long expiresNs)
            throws IOException {
        throw new IOException("debug only");
    }

    static LocalVideoFileSender inMemoryForTest(
            long session, Snapshot snapshot, Authority authority) throws IOException {
        return new LocalVideoFileSender(null, session, snapshot, authority, true, false, Long.MAX_VALUE);
    }

    static LocalVideoFileSender secureInMemoryForTest(
            long session, Snapshot snapshot, Authority authority, long expiresNs) throws IOException {
        return new LocalVideoFileSender(
                null, session, snapshot, authority, true, true, expiresNs);
    }

    void serveInMemoryForTest(InputStream input, OutputStream output, InetAddress peer)
            throws IOException {
        // Only in-memory instances may use this; it passes a null socket, so nothing is tracked
        // for revocation and no DebugTransfer is recorded.
        if (listener != null || input == null || output == null || peer == null) {
            throw new IOException("test-only stream required");
        }
        process(input, output, peer, null);
    }

    private int offerPort() {
        // In-memory instances have no listener and report 1.
        return listener == null ? 1 : listener.getLocalPort();
    }

    /**
     * Returns null for any null argument, a closed sender, a lapsed server authority or proof
     * deadline (which revokes every grant), a lapsed renderer authority (which revokes this
     * owner's grant), or an exhausted ledger.
     */
    Offer offer(Object owner, InetAddress renderer, Authority rendererAuthority,
            RevisionLedger ledger) {
        if (owner == null || renderer == null || rendererAuthority == null || ledger == null) {
            return null;
        }
        synchronized (lock) {
            if (closed) return null;
            if (!safe(serverAuthority) || (proofMode && System.nanoTime() >= expiresNs)) {
                revokeAllLocked();
                return null;
            }
            Grant active = grants.get(owner);
            if (!safe(rendererAuthority)) {
                if (active != null) {
                    revokeLocked(active);
                }
                return null;
            }
            // The grant is reused only for the same renderer address and the same ledger and
            // authority instances, so a repeat call returns the same revision, id and token. Any
            // other change revokes the old grant, closing its sockets, and issues a new grant with
            // a fresh revision.
            if (active != null) {
                if (!active.revoked
                        && active.peer.equals(renderer) && active.ledger == ledger
                        && active.authority == rendererAuthority && safe(active.authority)) {
                    return new Offer(session, active.revision, snapshot.length, offerPort(),
                            active.id, active.token, snapshot.digest, proofMode ? 2 : 1);
                }
                revokeLocked(active);
            }

            // Offer hex-encodes these, giving a 32-character id and a 64-character token.
            byte[] id = new byte[16];
            byte[] token = new byte[32];
            RANDOM.nextBytes(id);
            RANDOM.nextBytes(token);
            long revision;
            try {
                // If the ledger is exhausted, null is returned and nothing is stored; any earlier
                // grant has already been revoked above.
                revision = ledger.next();
            } catch (IllegalStateException ex) {
                return null;
            }
            Grant grant = new Grant(
                    owner, renderer, rendererAuthority, id, token, ledger, revision);
            grants.put(owner, grant);
            // Version 2 tells the renderer to answer a nonce challenge instead of sending the
            // token.
            return new Offer(session, grant.revision, snapshot.length, offerPort(), id, token,
                    snapshot.digest, proofMode ? 2 : 1);
        }
    }

    void revoke(Object owner) {
        synchronized (lock) {
            Grant grant = grants.get(owner);
            if (grant != null) {
                revokeLocked(grant);
            }
        }
    }

    /**
     * Caller must hold the lock. Setting revoked first makes current fail for transfers in
     * progress, and closing the grant's sockets unblocks any reads or writes on them.
     */
    private void revokeLocked(Grant grant) {
        grant.revoked = true;
        grants.remove(grant.owner);
        for (Socket socket : new ArrayList<>(grant.sockets)) {
            closeSocket(socket);
        }
        grant.sockets.clear();
    }

    private void revokeAllLocked() {
        for (Grant grant : new ArrayList<>(grants.values())) {
            revokeLocked(grant);
        }
    }

    /**
     * An authority that throws counts as not current.
     */
    private static boolean safe(Authority authority) {
        try {
            return authority.current();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A grant is current only while it is unrevoked and is still the grant mapped to its owner, so
     * a reissued offer makes the old one stale. A lapsed server authority or deadline revokes
     * every grant here, and a lapsed renderer authority revokes this grant. Callers that already
     * hold the lock can call this because Java monitors are reentrant.
     */
    private boolean current(Grant grant) {
        synchronized (lock) {
            if (closed || grant.revoked || grants.get(grant.owner) != grant) {
                return false;
            }
            if (!safe(serverAuthority) || (proofMode && System.nanoTime() >= expiresNs)) {
                revokeAllLocked();
                return false;
            }
            if (!safe(grant.authority)) {
                revokeLocked(grant);
                return false;
            }
            return true;
        }
    }

    /**
     * Runs until the sender is closed; any accept failure while still open closes the whole
     * sender.
     */
    private void accept() {
        while (!closed) {
            try {
                Socket socket = listener.accept();
                try {
                    // A 3-second read timeout stops a stalled peer from holding a worker forever.
                    socket.setSoTimeout(3000);
                } catch (IOException optionError) {
                    closeSocket(socket);
                    continue;
                }
                synchronized (lock) {
                    // Checks closed again under the lock so a socket accepted during close is not
                    // left untracked.
                    if (closed) { closeSocket(socket); return; }
                    sockets.add(socket);
                }
                try {
                    workers.execute(() -> serve(socket));
                } catch (RejectedExecutionException ignored) {
                    synchronized (lock) { sockets.remove(socket); }
                    closeSocket(socket);
                }
            } catch (IOException e) {
                if (!closed) {
                    close();
                }
                return;
            }
        }
    }

    /**
     * Errors are swallowed; the finally block always untracks and closes the socket.
     */
    private void serve(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            process(in, out, socket.getInetAddress(), socket);
        } catch (IOException | RuntimeException ignored) {
        } finally {
            synchronized (lock) { sockets.remove(socket); }
            closeSocket(socket);
        }
    }

    /**
     * The request is an int magic, an unsigned byte version (1 for token mode, 2 for proof mode),
     * a long session, a long revision, a 16-byte id, and in token mode only a 32-byte token. Any
     * mismatch returns without replying. The reply is the magic, the version, a long length, the
     * 32-byte digest, the payload, then COMMIT_MAGIC and the version.
     */
    private void process(InputStream input, OutputStream output, InetAddress peer, Socket socket)
            throws IOException {
        DataInputStream in = new DataInputStream(input);
        DataOutputStream out = new DataOutputStream(output);
        if (in.readInt() != MAGIC) return;
        int version = in.readUnsignedByte();
        if (version != (proofMode ? 2 : 1)) return;
        if (in.readLong() != session) return;
        long revision = in.readLong();
        byte[] id = new byte[16];
        in.readFully(id);
        byte[] token = null;
        if (!proofMode) { token = new byte[32]; }
        if (token != null) in.readFully(token);
        Grant grant = null;
        synchronized (lock) {
            // A match needs an equal revision, a peer address equal to the connection's address,
            // constant-time equality of id and token (token only in token mode), and a current
            // grant.
            for (Grant candidate : new ArrayList<>(grants.values())) {
                if (candidate.revision == revision && candidate.peer.equals(peer)
                        && MessageDigest.isEqual(candidate.id, id)
                        && (proofMode || MessageDigest.isEqual(candidate.token, token))
                        && current(candidate)) { grant = candidate; break; }
            }
            // In token mode the socket is registered at once so revocation can close it; in proof
            // mode this waits until the proof checks out.
            if (grant != null && !proofMode && socket != null) {
                grant.sockets.add(socket);
            }
        }
        if (grant == null) return;
        if (proofMode) {
            // Challenge the peer with a fresh nonce and check its proof of the grant token.
            byte[] serverNonce = new byte[32];
            RANDOM.nextBytes(serverNonce);
            out.writeInt(MAGIC);
            out.writeByte(2);
            out.write(serverNonce);
            out.flush();
            // The peer must answer with the 32-byte proof computed over the token, session,
            // revision, id and this connection's nonce.
            byte[] requestProof = new byte[32];
            in.readFully(requestProof);
            byte[] expected;
            try {
                expected = LocalVideoOfferSecurity.proof(
                        grant.token, session, revision, id, serverNonce);
            } catch (GeneralSecurityException e) {
                return;
            }
            if (!MessageDigest.isEqual(expected, requestProof)) return;
            synchronized (lock) {
                // The grant may have been revoked during the handshake, so it is checked again
                // before the socket is registered.
                if (!current(grant)) return;
                if (socket != null) {
                    grant.sockets.add(socket);
                }
            }
        }
        DebugTransfer debug = null;
        try {
            if (!current(grant)) return;
            // Only real sockets get a debug record; in-memory test streams do not.
            if (socket != null) {
                debug = new DebugTransfer(socket, grant.revision);
                lastAuthenticatedTransfer = debug;
            }
            try (FileInputStream stream = new FileInputStream(snapshot.file)) {
                out.writeInt(MAGIC); out.writeByte(version); out.writeLong(snapshot.length);
                out.write(snapshot.digest); byte[] buffer = new byte[65536];
                long remaining = snapshot.length;
                while (remaining > 0) {
                    if (!current(grant)) throw new IOException("revoked");
                    // Reads at most what remains, so no more than snapshot.length bytes are ever
                    // sent; a file that has shrunk ends with EOFException.
                    int read = stream.read(
                            buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read <= 0) throw new EOFException("snapshot changed");
                    out.write(buffer, 0, read);
                    // Counts bytes handed to the socket, not bytes the peer received.
                    payloadBytesWritten.addAndGet(read);
                    if (debug != null) {
                        debug.bytes.addAndGet(read);
                    }
                    remaining -= read;
                }
                // Once the length has been sent, the file must be at its end, since an extra byte
                // means it grew; the grant is checked both before and after that read.
                if (!current(grant) || stream.read() != -1 || !current(grant)) {
                    throw new IOException("snapshot changed or revoked");
                }
                // The trailer is written only after the full payload and every check, so it marks
                // a complete transfer.
                out.writeInt(COMMIT_MAGIC);
                out.writeByte(version);
                out.flush();
                completedTransfers.incrementAndGet();
                if (debug != null) {
                    debug.state = "COMPLETED";
                }
            }
        } catch (Throwable t) {
            // A failure after COMPLETED, such as one while closing the file, keeps the completed
            // state.
            if (debug != null && !"COMPLETED".equals(debug.state)) {
                debug.state = "INTERRUPTED_OR_FAILED";
            }
            throw t;
        } finally {
            if (socket != null) {
                // Runs on every path; grant is non-null here because a null grant returned
                // earlier.
                synchronized (lock) { grant.sockets.remove(socket); }
            }
        }
    }

    // Diagnostic view of the last authenticated transfer and the running totals.
    JSONObject debugSnapshot() throws JSONException {
        // Reads the volatile field once so every value comes from the same record.
        DebugTransfer debug = lastAuthenticatedTransfer;
        JSONObject transfer = debug == null ? null : new JSONObject()
                .put("local", debug.local)
                .put("remote", debug.remote)
                .put("revision", debug.revision)
                .put("payload_bytes_written", debug.bytes.get())
                .put("state", debug.state);
        return new JSONObject()
                .put("listener_local", listener == null ? JSONObject.NULL
                        : String.valueOf(listener.getLocalSocketAddress()))
                .put("last_authenticated_transfer",
                        transfer == null ? (Object) JSONObject.NULL : transfer)
                .put("payload_bytes_written_total", payloadBytesWritten.get())
                .put("completed_transfers", completedTransfers.get())
                .put("scope", "authenticated-socket-app-bytes-written-not-peer-received-or-wifi-airtime");
    }

    private static void closeSocket(Socket socket) { try { socket.close(); } catch (IOException ignored) {} }
    /**
     * Lowercase, two characters per byte; for example, the byte 0x0f becomes "0f" and a 32-byte
     * digest gives 64 characters.
     */
    private static String hex(byte[] value) {
        char[] digits = "0123456789abcdef".toCharArray(); char[] result = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) { int b = value[i] & 0xff; result[i * 2] = digits[b >>> 4]; result[i * 2 + 1] = digits[b & 0xf]; }
        return new String(result);
    }

    /**
     * Idempotent. Setting closed under the lock stops accept from registering new sockets. Closing
     * the listener makes accept throw and exit, shutdownNow interrupts the workers, and the
     * snapshot's temp file is deleted.
     */
    @Override public void close() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            for (Grant grant : new ArrayList<>(grants.values())) {
                revokeLocked(grant);
            }
            for (Socket socket : new ArrayList<>(sockets)) {
                closeSocket(socket);
            }
            sockets.clear();
        }
        if (listener != null) { try { listener.close(); } catch (IOException ignored) {} }
        if (workers != null) workers.shutdownNow();
        try { snapshot.close(); } catch (IOException ignored) {}
    }

    interface Authority { boolean current(); }
    static boolean enabled(boolean flag, boolean shipped) { return flag && shipped; }
    /**
     * Shared across offers so each new grant gets a strictly larger revision.
     */
    static final class RevisionLedger {
        private long value;
        /**
         * Starts at 0, so the first revision is 1, and it throws at Long.MAX_VALUE instead of
         * wrapping to a negative value.
         */
        synchronized long next() { if (value == Long.MAX_VALUE) throw new IllegalStateException("revision exhausted"); return ++value; }
    }
    /**
     * Its state moves from WRITING to COMPLETED or INTERRUPTED_OR_FAILED.
     */
    private static final class DebugTransfer {
        final String local;
        final String remote;
        final long revision;
        final AtomicLong bytes = new AtomicLong();
        volatile String state = "WRITING";
        DebugTransfer(Socket socket, long revision) {
            this.local = String.valueOf(socket.getLocalSocketAddress());
            this.remote = String.valueOf(socket.getRemoteSocketAddress());
            this.revision = revision;
        }
    }
    /**
     * Carries the byte fields as lowercase hex strings for the renderer.
     */
    final static class Offer {
        final long session; final long revision; final long bytes; final int port; final String id; final String token; final String sha256; final int version;
        Offer(long session, long revision, long bytes, int port, byte[] id, byte[] token, byte[] digest, int version) {
            this.session = session; this.revision = revision; this.bytes = bytes; this.port = port; this.id = hex(id); this.token = hex(token); this.sha256 = hex(digest); this.version = version;
        }
    }
    private static final class Grant {
        final Object owner; final InetAddress peer; final Authority authority; final byte[] id; final byte[] token;
        /**
         * The sockets set is only touched while holding the sender's lock.
         */
        final RevisionLedger ledger; volatile boolean revoked; final Set<Socket> sockets = new HashSet<>();
        final long revision;
        Grant(Object owner, InetAddress peer, Authority authority, byte[] id, byte[] token,
                RevisionLedger ledger, long revision) {
            this.owner = owner; this.peer = peer; this.authority = authority;
            this.id = id; this.token = token; this.ledger = ledger; this.revision = revision;
        }
    }
    /**
     * Owns a temp file holding the copied bytes together with their length and SHA-256 digest;
     * close deletes the file.
     */
    final static class Snapshot implements AutoCloseable {
        final File file; final long length; final byte[] digest;
        private Snapshot(File file, long length, byte[] digest) { this.file = file; this.length = length; this.digest = digest; }

        static Snapshot copy(InputStream input, File directory, long maxBytes,
                BooleanSupplier stillSelected) throws Exception {
            // Reserves no free space and reports unlimited free bytes, so only maxBytes limits the
            // copy.
            return copyWithSpaceReserve(input, directory, maxBytes, stillSelected,
                    0L, () -> Long.MAX_VALUE);
        }

        static Snapshot copyWithSpaceReserve(InputStream input, File directory, long maxBytes,
                BooleanSupplier stillSelected, long minimumFreeAfterWrite,
                LongSupplier freeBytes) throws Exception {
            // stillSelected is checked before every read, at end of input, and once more after the
            // streams close, so a deselection at any point aborts the copy.
            if (input == null || directory == null || !directory.isDirectory() || maxBytes <= 0
                    || stillSelected == null || minimumFreeAfterWrite < 0 || freeBytes == null) {
                throw new IOException("invalid source");
            }
            File temp = File.createTempFile("evvevel-send-", ".snapshot", directory);
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[65536]; long total = 0;
                // The source stream is closed here too, on success and on failure.
                try (InputStream source = input; FileOutputStream output = new FileOutputStream(temp)) {
                    while (true) {
                        if (!stillSelected.getAsBoolean()) throw new IOException("selection revoked");
                        int read = source.read(buffer);
                        if (read < 0) {
                            // Empty input is rejected, so every snapshot has at least one byte.
                            if (total == 0 || !stillSelected.getAsBoolean()) {
                                throw new IOException("empty or revoked");
                            }
                            // The data is synced to disk before the digest is published.
                            output.flush(); output.getFD().sync();
                            break;
                        }
                        if (read == 0) throw new IOException("no progress");
                        // Written as a subtraction so that total + read cannot overflow; with
                        // maxBytes 100, total 90 and read 20, 20 > 10 throws.
                        if (read > maxBytes - total) throw new IOException("snapshot limit");
                        long available = freeBytes.getAsLong();
                        // The first clause keeps the difference from going negative; with 1000
                        // bytes available, a reserve of 900 and a read of 200, 200 > 100 throws.
                        if (available < minimumFreeAfterWrite
                                || read > available - minimumFreeAfterWrite) {
                            throw new IOException("insufficient snapshot space");
                        }
                        output.write(buffer, 0, read); digest.update(buffer, 0, read); total += read;
                    }
                }
                if (!stillSelected.getAsBoolean()) throw new IOException("selection revoked");
                return new Snapshot(temp, total, digest.digest());
            } catch (Throwable t) { Files.deleteIfExists(temp.toPath()); throw t; }
        }

        @Override public void close() throws IOException { Files.deleteIfExists(file.toPath()); }
    }
}
