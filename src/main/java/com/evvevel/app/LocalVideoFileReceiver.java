/*
 * Downloads one offered file for a session over a channel, checks its length and SHA-256 against
 * the offer, and only then renames the temporary file to a ".verified" name that readers can open.
 * Offers arrive through observe or the authenticated observeSecure paths and all reach
 * observeInternal. That method compares the offer's revision with highestRevision under lock,
 * retires the previous Lease and starts a new download on the single worker thread. The fields
 * current, highestRevision and closed are guarded by lock, and download rechecks valid(lease)
 * between steps, so a revoke or close stops it midway. A retired lease has its channel closed on
 * the aborter thread and its verified file deleted on the worker, and its revocation callbacks run
 * outside the lock.
 */
package com.evvevel.app;

import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/** Connects over the Wi-Fi route, verifies one bounded file, and only then publishes it privately. */
final class LocalVideoFileReceiver implements AutoCloseable {
    static final String OFFER = "local_video_file_offer_v1";
    static final String CAPABILITY = "local_video_file_v1";
    static final int VERSION = 1;
    static final int MAGIC = 0x554C5646; // "ULVF"
    static final int COMMIT_MAGIC = 0x554C5643; // "ULVC"

    interface NanoClock { long now(); }
    /**
     * download consults routeCurrent separately from current; unless overridden, it simply repeats
     * current.
     */
    interface Authority { boolean current(); default boolean routeCurrent() { return current(); } }
    /**
     * debugEndpoint only feeds the file_socket field of debugSnapshot, and any exception it throws
     * is ignored.
     */
    interface Channel extends AutoCloseable { InputStream input() throws IOException; OutputStream output() throws IOException; @Override void close() throws IOException; default JSONObject debugEndpoint() throws Exception { return new JSONObject().put("state", "UNKNOWN"); } }
    /**
     * The factory must pass the channel to attach before returning it; download rejects any
     * returned channel that is not the attached one.
     */
    interface ChannelRegistration { void attach(Channel channel) throws IOException; }
    interface ChannelFactory { Channel open(int port, ChannelRegistration registration) throws IOException; }

    /**
     * Immutable view of a parsed offer; the JSON key "bytes" becomes length.
     */
    static final class Offer {
        final long revision; final long length; final int port; final String id, token, sha256; final int version;
        Offer(long revision, long length, int port, String id, String token, String sha256, int version) {
            this.revision = revision; this.length = length; this.port = port; this.id = id; this.token = token; this.sha256 = sha256;
            this.version = version;
        }
        /**
         * Returns null instead of throwing on any mismatch; the catch-all turns missing keys and
         * wrong types into null. Both versions 1 and 2 pass here, and observeInternal then
         * requires the version that matches the path the offer came through.
         */
        static Offer parse(JSONObject message, long expectedSession) {
            try {
                if (message == null || integer(message, "session") != expectedSession) return null;
                long version = integer(message, "version");
                if (version != 1 && version != 2) return null;
                long revision = integer(message, "revision");
                long length = integer(message, "bytes");
                long port = integer(message, "port");
                String id = message.getString("id"), token = message.getString("token"), digest = message.getString("sha256");
                // The id must be 32 lowercase hex characters (16 bytes) and the token and digest
                // 64 (32 bytes each), so hex() later always gets even-length valid input. The port
                // range 1..65535 makes the int cast exact.
                if (revision <= 0 || length <= 0 || port <= 0 || port > 65535
                        || !id.matches("[0-9a-f]{32}") || !token.matches("[0-9a-f]{64}") || !digest.matches("[0-9a-f]{64}")) return null;
                return new Offer(revision, length, (int) port, id, token, digest, (int) version);
            } catch (Exception invalid) { return null; }
        }
        /**
         * Only Integer or Long values are accepted, so a JSON value such as 3.0 or "3" throws and
         * parse returns null.
         */
        private static long integer(JSONObject message, String name) throws Exception {
            Object value = message.get(name);
            if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
            throw new IOException("integer required");
        }
        /**
         * Field-by-field equality, used to recognise a resent identical offer at the same
         * revision.
         */
        boolean same(Offer other) {
            return other != null && version == other.version && revision == other.revision && length == other.length
                    && port == other.port && id.equals(other.id) && token.equals(other.token) && sha256.equals(other.sha256);
        }
    }

    /**
     * Holds both the ".part" temporary files and the ".verified" published files.
     */
    private final File directory;
    private final long session;
    private final Authority authority;
    private final ChannelFactory channelFactory;
    private final NanoClock clock;
    /**
     * One thread with a queue of one, so at most one task runs and one waits; a further execute
     * throws RejectedExecutionException, which startLocked and revokeLocked catch. The same
     * executor also deletes verified files of revoked leases.
     */
    private final ThreadPoolExecutor worker;
    /**
     * Closes channels of revoked leases on its own thread, so a blocking close never runs while
     * lock is held.
     */
    private final ThreadPoolExecutor aborter;
    private final AtomicLong cleanupFailures = new AtomicLong();
    private final AtomicLong abortFailures = new AtomicLong();
    /**
     * Total across every lease and retry, unlike the per-lease counter in Lease.
     */
    private final AtomicLong payloadBytesRead = new AtomicLong();
    private final Object lock = new Object();
    /**
     * Revision floor: offers below it are treated as replays, and a newer offer raises it.
     */
    private long highestRevision;
    /**
     * The only live lease; set by startLocked and cleared by revokeLocked.
     */
    private Lease current;
    private boolean closed;
    /**
     * Volatile because status() and cleanupFailure read or write it without taking lock.
     */
    private volatile String status = "idle";
    private boolean secureOnly;
    private byte[] secureKey;
    private String secureViewer;
    private long secureExpiresNs;
    private ScheduledExecutorService secureExpiry;

    LocalVideoFileReceiver(File cacheRoot, long session, Authority authority, ChannelFactory channelFactory) {
        this(cacheRoot, session, 0L, authority, channelFactory);
    }

    LocalVideoFileReceiver(File cacheRoot, long session, long highestAcceptedRevision, Authority authority,
                           ChannelFactory channelFactory) {
        this(cacheRoot, session, highestAcceptedRevision, authority, channelFactory, () -> System.nanoTime());
    }

    LocalVideoFileReceiver(File cacheRoot, long session, long highestAcceptedRevision, Authority authority,
                           ChannelFactory channelFactory, NanoClock clock) {
        if (cacheRoot == null || session <= 0 || authority == null || channelFactory == null) {
            throw new IllegalArgumentException("receiver identity");
        }
        if (highestAcceptedRevision < 0 || clock == null) throw new IllegalArgumentException("revision floor or clock");
        directory = new File(cacheRoot, "evvevel-local-video-v1");
        this.session = session;
        this.authority = authority;
        this.channelFactory = channelFactory;
        this.clock = clock;
        highestRevision = highestAcceptedRevision;
        // Daemon threads, so a pending download does not keep the process alive.
        worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1), task -> {
                    Thread thread = new Thread(task, "FlexGoLocalVideoReceive");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
        aborter = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1), task -> {
                    Thread thread = new Thread(task, "FlexGoLocalVideoAbort");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    /** Secure receivers cannot be built here; every request is rejected. */
    static LocalVideoFileReceiver secureDebug(File cacheRoot, long session, long highestAcceptedRevision, Authority authority,
                                              ChannelFactory channelFactory, byte[] key, String viewer, long validity) {
        System.nanoTime();
        throw new IllegalArgumentException("secure receiver identity");
    }

    /**
     * Closes first, then reports "expired" unless a cleanup failure has already left the status at
     * "cleanup-unknown".
     */
    private void expireSecure() {
        close();
        synchronized (lock) { if (cleanupFailures.get() == 0) status = "expired"; }
    }

    static boolean enabled(boolean configuredEnabled) {
        return false;
    }

    /**
     * Plain offers are ignored while the receiver is in secure-only mode.
     */
    void observe(JSONObject message) {
        synchronized (lock) { if (secureOnly) return; }
        observeInternal(message, false);
    }

    /**
     * The key is copied under lock and the copy zeroed afterwards, so the stored key never leaves
     * the lock. Expiry here uses System.nanoTime rather than the injected clock.
     */
    void observeSecure(JSONObject message) {
        byte[] key; String viewer;
        synchronized (lock) {
            if (closed || !secureOnly || secureKey == null || System.nanoTime() >= secureExpiresNs) return;
            key = secureKey.clone();
            viewer = secureViewer;
        }
        try { observeAuthenticated(key, viewer, message); }
        finally { Arrays.fill(key, (byte) 0); }
    }

    void observeSecure(byte[] key, String viewer, JSONObject message) {
        synchronized (lock) { if (secureOnly) return; }
        observeAuthenticated(key, viewer, message);
    }

    /**
     * Messages that LocalVideoOfferSecurity.open rejects are dropped silently. A "revoke" is
     * accepted at the current revision as well as above it: with a floor of 5, revoke 5 cancels
     * the current lease and keeps the floor at 5, while revoke 4 is ignored.
     */
    private void observeAuthenticated(byte[] key, String viewer, JSONObject message) {
        JSONObject opened = LocalVideoOfferSecurity.open(key, session, viewer, message);
        if (opened == null) return;
        if ("revoke".equals(opened.optString("op", ""))) {
            Object value = opened.opt("revision");
            if (!(value instanceof Integer) && !(value instanceof Long)) return;
            long revision = ((Number) value).longValue();
            if (revision <= 0) return;
            final Lease cancelled;
            synchronized (lock) {
                if (closed || revision < highestRevision) return;
                cancelled = revokeLocked();
                highestRevision = revision;
                status = cleanupFailures.get() > 0 ? "cleanup-unknown" : "revoked";
            }
            notifyRetired(cancelled);
        } else if (Offer.parse(opened, session) != null) {
            observeInternal(opened, true);
        }
    }

    private void observeInternal(JSONObject message, boolean secure) {
        Offer offer = Offer.parse(message, session);
        // Authenticated offers use protocol version 2, plain ones version 1.
        if (offer != null && offer.version != (secure ? 2 : 1)) offer = null;
        final Lease cancelled;
        synchronized (lock) {
            if (closed) return;
            // An invalid or unauthorized offer retires whatever lease is running.
            if (offer == null || !authorized()) {
                cancelled = revokeLocked();
                status = cleanupFailures.get() > 0 ? "cleanup-unknown" : "revoked";
            } else if (offer.revision < highestRevision) {
                cancelled = secure ? null : revokeLocked();
                if (!secure) status = "replayed";
            } else if (offer.revision == highestRevision) {
                // A repeat of the same offer restarts only once the lease is retryable and its
                // backoff has passed; otherwise the running lease is left untouched.
                if (current != null && current.offer.same(offer) && !current.cancelled) {
                    if (!current.retryable || clock.now() < current.retryAfterNs) return;
                    // The attempt count stops at Integer.MAX_VALUE instead of wrapping to a
                    // negative value.
                    int nextAttempt = current.attempt == Integer.MAX_VALUE ? Integer.MAX_VALUE : current.attempt + 1;
                    cancelled = revokeLocked();
                    startLocked(offer, nextAttempt);
                } else {
                    cancelled = secure ? null : revokeLocked();
                    if (!secure) status = "replayed-or-changed";
                }
            } else {
                // A newer revision always replaces the current lease and starts again from attempt
                // 1.
                cancelled = revokeLocked();
                highestRevision = offer.revision;
                startLocked(offer, 1);
            }
        }
        // Callbacks run after the lock is released, so they may call back into this receiver.
        notifyRetired(cancelled);
    }

    /**
     * current is set before execute, so download's first check already sees this lease as current.
     */
    private void startLocked(Offer offer, int attempt) {
        Lease lease = new Lease(offer, attempt);
        current = lease;
        lease.task = () -> download(lease);
        try { worker.execute(lease.task); status = "queued"; }
        catch (RuntimeException ignored) {
            try {
                lease.retryAfterNs = Math.addExact(clock.now(), TimeUnit.MILLISECONDS.toNanos(500));
                lease.retryable = true;
            } catch (ArithmeticException overflow) { lease.retryable = false; }
            status = "worker-unavailable";
        }
    }

    String status() { return status; }

    boolean secureOwnerCurrent() {
        synchronized (lock) { return secureOnly && !closed && authorized(); }
    }

    /** Debug-only status snapshot. */
    JSONObject debugSnapshot() {
        // verified is reported only while the lease is uncancelled and still authorized, not
        // merely because a file was published; a JSON failure yields an empty object.
        synchronized (lock) {
            try {
                Lease lease = current;
                boolean verified = lease != null && lease.verified != null && !lease.cancelled && authorized();
                return new JSONObject()
                        .put("state", status)
                        .put("session", session)
                        .put("revision", lease == null ? JSONObject.NULL : lease.offer.revision)
                        .put("file_bytes", lease == null ? JSONObject.NULL : lease.offer.length)
                        .put("file_sha256", lease == null ? JSONObject.NULL : lease.offer.sha256)
                        .put("verified", verified)
                        .put("payload_bytes_read_total", payloadBytesRead.get())
                        .put("current_attempt_bytes_read", lease == null ? JSONObject.NULL : lease.payloadBytesRead.get())
                        .put("file_socket", lease == null || lease.endpoint == null ? JSONObject.NULL : new JSONObject(lease.endpoint))
                        .put("scope", "file-payload-read-including-retries-not-playback-or-wifi-airtime");
            } catch (Exception impossible) { return new JSONObject(); }
        }
    }
    long cleanupFailures() { return cleanupFailures.get(); }
    long abortFailures() { return abortFailures.get(); }
    long revisionFloor() { synchronized (lock) { return highestRevision; } }
    boolean retryable() { synchronized (lock) { return current != null && current.retryable; } }
    /**
     * Writes status without lock; the field is volatile.
     */
    private void cleanupFailure() { cleanupFailures.incrementAndGet(); status = "cleanup-unknown"; }
    private boolean authorized() {
        // A secure-mode deadline that has passed, or an authority that throws, both count as
        // unauthorized.
        try { return (!secureOnly || System.nanoTime() < secureExpiresNs) && authority.current(); }
        catch (RuntimeException ignored) { return false; }
    }
    private boolean routeAuthorized() { try { return authority.routeCurrent(); } catch (RuntimeException ignored) { return false; } }

    /**
     * A lease stays valid only while it is still current, uncancelled, not closed and authorized.
     */
    private boolean valid(Lease lease) {
        synchronized (lock) { return !closed && current == lease && !lease.cancelled && authorized(); }
    }

    private void check(Lease lease) throws IOException {
        if (!valid(lease)) throw new IOException("selection revoked");
    }

    /**
     * Called by the factory through ChannelRegistration while connecting. A second attach is
     * refused, and attaching early lets revokeLocked abort the channel even before open returns.
     */
    private void attach(Lease lease, Channel newChannel) throws IOException {
        if (newChannel == null) throw new IOException("missing file channel");
        synchronized (lock) {
            if (closed || current != lease || lease.cancelled || !authorized() || lease.channel != null) {
                throw new IOException("selection revoked or channel already attached");
            }
            lease.channel = newChannel;
        }
    }

    private void download(Lease lease) {
        File part = null, verified = null; boolean retry = false;
        try {
            check(lease);
            if (!routeAuthorized()) throw new IOException("Wi-Fi route unavailable");
            // isDirectory is checked again after a failed mkdir, because another thread may have
            // created the directory in between.
            if (!directory.isDirectory() && !directory.mkdir() && !directory.isDirectory()) throw new IOException("cache unavailable");
            // The file must fit in a quarter of the usable space, and the download aborts if
            // usable space falls below half. For example, with 8 GiB usable, at most 2 GiB is
            // accepted and the download stops if free space drops under 4 GiB.
            long usable = directory.getUsableSpace(), reserve = usable / 2;
            if (usable <= 0 || lease.offer.length > usable / 4) throw new IOException("insufficient cache");
            part = File.createTempFile("evvevel-local-", ".part", directory);
            Channel channel = channelFactory.open(lease.offer.port, attached -> attach(lease, attached));
            // A channel that was never attached, or is a different object from the attached one,
            // cannot be aborted by revokeLocked, so it is closed and the failure is permanent.
            if (channel == null || lease.channel != channel) {
                if (channel != null) { try { channel.close(); } catch (IOException ignored) { } }
                throw new PermanentFailure("file channel was not attached before connection");
            }
            // A revoke that landed between attach and here is honoured at once, even though the
            // aborter may also be closing the channel.
            if (lease.cancelled) {
                try { channel.close(); } catch (IOException ignored) { }
                throw new IOException("selection revoked");
            }
            try { lease.endpoint = channel.debugEndpoint().toString(); }
            catch (Exception ignored) { lease.endpoint = null; }
            try (Channel openChannel = channel; FileOutputStream out = new FileOutputStream(part)) {
                check(lease);
                DataOutputStream request = new DataOutputStream(channel.output());
                // The request holds a magic int, version byte, session long, revision long and the
                // 16-byte id; only version 1 then sends the raw 32-byte token.
                request.writeInt(MAGIC); request.writeByte(lease.offer.version); request.writeLong(session);
                request.writeLong(lease.offer.revision);
                byte[] id = hex(lease.offer.id);
                request.write(id);
                if (lease.offer.version == 1) request.write(hex(lease.offer.token));
                request.flush();
                DataInputStream in = new DataInputStream(channel.input());
                if (lease.offer.version == 2) {
                    // Version 2 answers the sender's challenge with a token proof instead of sending the token.
                    if (in.readInt() != MAGIC || in.readUnsignedByte() != 2) throw new PermanentFailure("proof challenge mismatch");
                    // The sender first returns its magic and version 2, then a 32-byte challenge
                    // that the proof binds to this session, revision and id.
                    byte[] challenge = new byte[32];
                    in.readFully(challenge);
                    check(lease);
                    request.write(LocalVideoOfferSecurity.proof(hex(lease.offer.token), session, lease.offer.revision, id, challenge));
                    request.flush();
                }
                // The response header must repeat the magic and version, then give the exact
                // offered length and a 32-byte digest equal to the offer's.
                if (in.readInt() != MAGIC || in.readUnsignedByte() != lease.offer.version || in.readLong() != lease.offer.length) {
                    throw new PermanentFailure("file header mismatch");
                }
                byte[] digest = new byte[32];
                in.readFully(digest);
                if (!MessageDigest.isEqual(digest, hex(lease.offer.sha256))) throw new PermanentFailure("digest header mismatch");
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[65536];
                long remaining = lease.offer.length, sinceRouteCheck = 0;
                while (remaining > 0) {
                    check(lease);
                    if (directory.getUsableSpace() < reserve) throw new IOException("cache reservation lost");
                    // Each read is capped at the remaining count, so no byte beyond the declared
                    // length is consumed; 0 or -1 counts as truncation.
                    int count = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (count <= 0) throw new IOException("truncated file");
                    lease.payloadBytesRead.addAndGet(count); payloadBytesRead.addAndGet(count);
                    out.write(buffer, 0, count); sha.update(buffer, 0, count); remaining -= count;
                    sinceRouteCheck += count;
                    // The route is rechecked once at least 1 MiB (1,048,576 bytes) has arrived
                    // since the last check, rather than on every buffer.
                    if (sinceRouteCheck >= 1024 * 1024) {
                        if (!routeAuthorized()) throw new IOException("Wi-Fi route changed");
                        sinceRouteCheck = 0;
                    }
                }
                // Exactly length bytes must be followed by the commit magic and version; anything
                // else is a permanent failure.
                if (in.readInt() != COMMIT_MAGIC || in.readUnsignedByte() != lease.offer.version) throw new PermanentFailure("file commit mismatch");
                // The data is synced to disk before the digest is compared and the file published.
                out.flush(); out.getFD().sync();
                check(lease);
                if (!routeAuthorized()) throw new IOException("Wi-Fi route changed");
                if (!MessageDigest.isEqual(sha.digest(), digest)) throw new PermanentFailure("file digest mismatch");
            } finally { if (lease.channel == channel) lease.channel = null; }
            check(lease);
            verified = new File(directory, part.getName() + ".verified");
            synchronized (lock) {
                if (closed || current != lease || lease.cancelled || !authorized()) throw new IOException("selection revoked");
                // Renaming under lock means revokeLocked always either sees lease.verified or runs
                // before the rename and makes the check above fail. An existing target is never
                // overwritten.
                if (verified.exists() || !part.renameTo(verified)) throw new IOException("publish failed");
                // Nulling part and verified hands the file over to the lease, so the finally block
                // no longer deletes it.
                part = null;
                lease.verified = verified; verified = null;
                status = "verified-file-only";
            }
        } catch (PermanentFailure ignored) {
            // PermanentFailure extends IOException and is caught first, so mismatches of header,
            // digest or commit are never retried.
            if (valid(lease)) status = "failed";
        } catch (IOException ignored) {
            // A transient failure is retryable only if the lease is still current and authorized.
            retry = valid(lease);
            if (retry) status = "failed";
        } catch (Exception | OutOfMemoryError ignored) {
            // Any other exception, including OutOfMemoryError, marks the lease failed without
            // retry.
            if (valid(lease)) status = "failed";
        } finally {
            Channel channel = lease.channel; lease.channel = null;
            if (channel != null) { try { channel.close(); } catch (Exception ignored) { abortFailures.incrementAndGet(); } }
            boolean cleaned = true;
            if (part != null && part.exists() && !part.delete()) { cleanupFailure(); cleaned = false; }
            if (verified != null && verified.exists() && !verified.delete()) { cleanupFailure(); cleaned = false; }
            File orphan = null;
            synchronized (lock) {
                // Even after publishing, the file is deleted if the lease is no longer current,
                // cancelled, closed or unauthorized at this point.
                if ((closed || current != lease || lease.cancelled || !authorized()) && lease.verified != null) { orphan = lease.verified; lease.verified = null; }
            }
            if (orphan != null && orphan.exists() && !orphan.delete()) { cleanupFailure(); cleaned = false; }
            // Only transient failures with a clean cache are retried, with exponential backoff.
            if (retry && cleaned) {
                synchronized (lock) {
                    if (!closed && current == lease && !lease.cancelled && authorized()) {
                        // Backoff is 500 ms shifted by attempt - 1, capped at a shift of 4:
                        // attempts 1, 2, 3, 4 and 5 onward wait 500 ms, 1 s, 2 s, 4 s and 8 s.
                        // Nothing is scheduled here; only the next identical offer in
                        // observeInternal restarts the download.
                        long backoff = TimeUnit.MILLISECONDS.toNanos(500L << Math.min(4, lease.attempt - 1));
                        try {
                            lease.retryAfterNs = Math.addExact(clock.now(), backoff);
                            lease.retryable = true;
                        } catch (ArithmeticException overflow) { lease.retryable = false; }
                    }
                }
            }
        }
    }

    /**
     * Caller must hold lock. Returns the retired lease so the caller can run its callbacks after
     * releasing the lock.
     */
    private Lease revokeLocked() {
        Lease lease = current; current = null;
        if (lease == null) return null;
        lease.cancelled = true;
        Channel channel = lease.channel;
        if (channel != null) {
            try { aborter.execute(() -> {
                // The close is skipped if download has already cleared the channel itself.
                if (lease.cancelled && lease.channel == channel) {
                    try { channel.close(); }
                    catch (Exception ignored) { abortFailures.incrementAndGet(); }
                }
            }); }
            catch (RuntimeException ignored) { abortFailures.incrementAndGet(); }
        }
        // A task still waiting in the queue is removed so it never starts.
        if (lease.task != null) worker.remove(lease.task);
        File file = lease.verified; lease.verified = null;
        if (file != null) {
            // Deletion runs on the worker; if the worker rejects the task or is shut down, it is
            // counted as a cleanup failure.
            try { worker.execute(() -> { if (file.exists() && !file.delete()) cleanupFailure(); }); }
            catch (RuntimeException ignored) { cleanupFailure(); }
        }
        return lease;
    }

    /**
     * Callbacks are taken and the registrations cleared under lock, so each callback runs at most
     * once. They run outside the lock, and their RuntimeExceptions are swallowed.
     */
    private void notifyRetired(Lease lease) {
        if (lease == null) return;
        ArrayList<Runnable> callbacks = new ArrayList<>();
        synchronized (lock) {
            for (LeaseRegistration registration : lease.registrations) {
                if (registration.callback != null) callbacks.add(registration.callback);
                registration.callback = null;
            }
            lease.registrations.clear();
        }
        for (Runnable callback : callbacks) { try { callback.run(); } catch (RuntimeException ignored) { } }
    }

    private Runnable closeHook;
    /**
     * Only one hook may be set while it is pending. If the receiver is already closed, the
     * callback runs at once on the caller's thread.
     */
    void onClose(Runnable callback) {
        boolean alreadyClosed;
        synchronized (lock) {
            if (closeHook != null) throw new IllegalStateException("close hook already set");
            alreadyClosed = closed;
            if (!alreadyClosed) closeHook = callback;
        }
        if (alreadyClosed && callback != null) callback.run();
    }

    /**
     * Repeated calls return early. Revocation and key zeroing happen under lock, then callbacks
     * and the hook run, and only then are the executors shut down, which still lets the already
     * queued abort and delete tasks finish.
     */
    @Override public void close() {
        final Lease cancelled; final Runnable hook;
        synchronized (lock) {
            if (closed) return;
            closed = true; cancelled = revokeLocked(); hook = closeHook; closeHook = null;
            if (secureKey != null) { Arrays.fill(secureKey, (byte) 0); secureKey = null; }
            secureViewer = null;
            status = cleanupFailures.get() > 0 ? "cleanup-unknown" : "closing";
        }
        notifyRetired(cancelled);
        if (hook != null) { try { hook.run(); } catch (RuntimeException ignored) { } }
        worker.shutdown(); aborter.shutdown();
        ScheduledExecutorService expiry = secureExpiry;
        if (expiry != null) expiry.shutdown();
    }

    /**
     * Expects even-length hex; every caller passes strings already validated by Offer.parse.
     */
    private static byte[] hex(String value) {
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    /**
     * Per-offer download state. channel, cancelled and endpoint are volatile because the download
     * thread reads them without lock; verified is changed only under lock.
     */
    private static final class Lease {
        final Offer offer; final int attempt; Runnable task; final AtomicLong payloadBytesRead = new AtomicLong(); long retryAfterNs; boolean retryable; final ArrayList<LeaseRegistration> registrations = new ArrayList<>();
        volatile Channel channel; volatile boolean cancelled; File verified;
        volatile String endpoint;
        Lease(Offer offer, int attempt) { this.offer = offer; this.attempt = attempt; }
    }

    private final class LeaseRegistration implements LocalVideoVerifiedLease.Registration {
        final Lease lease; Runnable callback;
        LeaseRegistration(Lease lease, Runnable callback) { this.lease = lease; this.callback = callback; }
        /**
         * Closing after the lease has been retired is harmless, because the registration list is
         * already empty.
         */
        @Override public void close() {
            synchronized (lock) { callback = null; lease.registrations.remove(this); }
        }
    }

    private static final class PermanentFailure extends IOException {
        PermanentFailure(String message) { super(message); }
    }

    /** Returns the current verified lease; only a secure receiver hands one out. */
    LocalVideoVerifiedLease acquireVerified() {
        // A lease is handed out only in secure-only mode, and only once it is published,
        // uncancelled, not closed and authorized.
        synchronized (lock) {
            final Lease lease = current;
            return !secureOnly || lease == null || lease.verified == null || closed || lease.cancelled || !authorized()
                    ? null : new VerifiedLease(lease);
        }
    }

    /**
     * Bound to one Lease, so it stops being current as soon as that lease is replaced or revoked.
     */
    private final class VerifiedLease implements LocalVideoVerifiedLease {
        private final Lease lease;
        VerifiedLease(Lease lease) { this.lease = lease; }
        @Override public long sessionId() { return session; }
        @Override public long revision() { return lease.offer.revision; }
        @Override public String fileId() { return lease.offer.id; }
        @Override public String sha256() { return lease.offer.sha256; }
        @Override public long lengthBytes() { return lease.offer.length; }
        @Override public boolean current() {
            synchronized (lock) {
                return !closed && current == lease && !lease.cancelled && lease.verified != null && authorized();
            }
        }
        @Override public ParcelFileDescriptor openReadOnly() throws IOException {
            synchronized (lock) {
                if (!current()) throw new IOException("verified selection revoked");
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(lease.verified, ParcelFileDescriptor.MODE_READ_ONLY);
                // authorized() consults the authority and the clock again, so currency is
                // rechecked after the open and the descriptor is closed if it has lapsed.
                if (!current()) { descriptor.close(); throw new IOException("verified selection revoked"); }
                return descriptor;
            }
        }
        /**
         * Returns null for a null callback or a lease that is no longer current; otherwise the
         * callback runs once, when notifyRetired retires this lease.
         */
        @Override public Registration onRevoked(Runnable callback) {
            if (callback == null) return null;
            synchronized (lock) {
                if (!current()) return null;
                LeaseRegistration registration = new LeaseRegistration(lease, callback);
                lease.registrations.add(registration); return registration;
            }
        }
    }
}
