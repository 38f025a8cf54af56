/*
 * Runs this device's JSON control server and holds the shared state that its routes read and
 * change. start() binds the port and hands each accepted connection to a pooled thread. There
 * serve() parses one request, route() and handle() dispatch it by path, and reply(), write() or
 * empty() send a single response before the socket closes. Authority comes from bearer tokens:
 * local cast tokens in CAST and peer tokens in PEERS, whose leases every request renews and a
 * one-second timer revokes. Playback records in LOCALS are created by startLocal() or startFile()
 * and advanced by player callbacks until a close runs recordClosed() once, outside LOCK.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Display;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This device's HTTP/1.1 JSON control server on TCP 48810, in the exact format RelayNetworkClient
 * sends and reads, and the process-wide record of what the device sends and receives: occupancy,
 * local cast and peer controller tokens, owned media files, local playback records and request
 * ids. The endpoint bodies live in the classes each route names.
 */
final class RelayControlServer {
    /** Taken before the coordinators' locks, and around every occupancy change that may retire. */
    static final Object SESSION_ADMISSION_LOCK = new Object();
    private static final String TAG = "FlexGoControl";
    private static final int PORT = 48_810;
    /** A peer controller that makes no request for this long is revoked. */
    private static final long PEER_LEASE_MS = 30_000L;
    /** Ids and revisions stay exactly representable as JSON numbers. */
    private static final long MAX_ID = 9_007_199_254_740_991L;
    /**
     * MAX_BODY caps the Content-Length that Request.body() will read whole; uploads stream through
     * receiveFile() and are not bound by it. MAX_REPLY is the size past which reply() swaps the
     * body for a RESPONSE_TOO_LARGE failure.
     */
    private static final int MAX_BODY = 65_536, MAX_REPLY = 8_192;
    /**
     * startLocal() uses this to open the media activity on the main thread rather than on the
     * connection's worker thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The only source for secret(), so controller tokens, leases and sample epochs all come from a
     * cryptographic generator.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * One occupancy table shared by local sources, protocol receivers and peer controllers; each
     * owner string (a peer token or a protocol owner) or source session is its own entry.
     */
    private static final ReceiverOccupancy OCCUPANCY =
            new ReceiverOccupancy(PresenterLiveCoordinator::retireUnpublished);
    /**
     * Keeps issued release receipts so that release() can answer a repeated request with the
     * receipt it already gave.
     */
    private static final PeerReleaseReceipts RECEIPTS = new PeerReleaseReceipts();
    /**
     * Tokens issued by claimCastController(); disconnectPresenter() removes one and tears down
     * what it owned.
     */
    private static final Set<String> CAST = ConcurrentHashMap.newKeySet();
    /**
     * Token to Peer. A revoked peer stays here until expirePeers() finds its forgottenAt older
     * than the receipt TTL, so late releases can still find it.
     */
    private static final Map<String, Peer> PEERS = new ConcurrentHashMap<>();
    /**
     * Generated file name to its owner, source and, for copied files, the file on disk;
     * dropOwned() removes an owner's entries.
     */
    private static final Map<String, Owned> OWNED = new ConcurrentHashMap<>();
    /** Guards LOCALS and every Local field. Nothing outside this class is called while held. */
    private static final Object LOCK = new Object();
    /**
     * Insertion-ordered by request id, so iteration runs oldest to newest: latest() keeps the last
     * match and register() trims from the oldest end.
     */
    private static final LinkedHashMap<Long, Local> LOCALS = new LinkedHashMap<>();
    /**
     * Read and advanced only inside the synchronized allocateRequestId().
     */
    private static long lastRequestId;
    /**
     * listener, workers and leases are set together in start() and cleared together in stop(),
     * both under the class monitor.
     */
    private static ServerSocket listener;
    private static ExecutorService workers;
    private static ScheduledExecutorService leases;
    /**
     * Cached by mediaDirectory(), which also runs under the class monitor.
     */
    private static File mediaDirectory;

    private RelayControlServer() {}

    // ---------------------------------------------------------------- lifecycle

    static synchronized void start() {
        // A non-null listener means the server is running, so a second start() does nothing. After
        // a failed bind listener stays null and a later call tries again.
        if (listener != null) return;
        ServerSocket server;
        // created keeps a handle on the socket so it can be closed if setReuseAddress or bind
        // throws; server alone would not be readable in the catch.
        ServerSocket created = null;
        try {
            server = created = new ServerSocket();
            // Must be set before bind; it lets the port be bound again soon after a previous
            // listener closed.
            server.setReuseAddress(true);
            // InetSocketAddress(port) is the wildcard address, so the server listens on every
            // interface, with up to 64 connections queued for accept.
            server.bind(new InetSocketAddress(PORT), 64);
        } catch (IOException failed) {
            if (created != null) try { created.close(); } catch (IOException ignored) {}
            Log.w(TAG, "control port " + PORT + " unavailable", failed);
            return;
        }
        // Published only after a successful bind, so stop() never sees a socket that failed to
        // bind.
        listener = server;
        // A cached pool grows a thread per concurrent connection. Daemon threads keep these
        // workers from holding the process open.
        ExecutorService pool = Executors.newCachedThreadPool(daemon("flexgo-control"));
        workers = pool;
        leases = Executors.newSingleThreadScheduledExecutor(daemon("flexgo-control-lease"));
        // Fixed delay means a slow run of expirePeers() pushes the next one back instead of
        // overlapping it; the first run is one second after start.
        leases.scheduleWithFixedDelay(RelayControlServer::expirePeers, 1, 1, TimeUnit.SECONDS);
        // The acceptor is given the local server and pool, not the static fields, so stop()
        // clearing those fields does not change the loop; it ends once the socket is closed.
        Thread acceptor = new Thread(() -> accept(server, pool), "flexgo-control-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Closes the port, then releases every controller, relay and selection opening. */
    static void stop() {
        // The fields are swapped out under the class monitor and closed afterwards outside it, so
        // a start() racing with stop() sees listener null and can bind afresh.
        ServerSocket server;
        ExecutorService pool;
        ScheduledExecutorService timer;
        synchronized (RelayControlServer.class) {
            server = listener; listener = null;
            pool = workers; workers = null;
            timer = leases; leases = null;
        }
        // Closing the socket makes accept() throw, and the acceptor's isClosed() check then ends
        // its loop.
        if (server != null) try { server.close(); } catch (IOException ignored) {}
        // shutdownNow also makes later execute() calls reject, which accept() answers by closing
        // the socket.
        if (pool != null) pool.shutdownNow();
        if (timer != null) timer.shutdownNow();
        // Iterates a copy because disconnectPresenter() removes each token from CAST as it goes.
        for (String owner : new ArrayList<>(CAST)) disconnectPresenter(owner);
        // Copied for the same reason: revoke() can lead to map changes while iterating.
        for (Peer peer : new ArrayList<>(PEERS.values())) revoke(peer);
        WiredTcpRelay.stopAll();
        SelectedVideoOpening.stop();
        SelectedLiveOpening.stop();
    }

    /**
     * Every thread from one factory gets the same name; the daemon flag is the point.
     */
    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    // ---------------------------------------------------------------- device facts

    static String deviceName() {
        return FlexGoDeviceIdentity.name(MainActivity.appContext());
    }

    /**
     * Returns null when no application context is available yet instead of calling the resolver.
     */
    static String localAddress() {
        Context context = MainActivity.appContext();
        return context == null ? null : LanAddressResolver.resolve(context);
    }

    /** The default display's physical mode and rotation, or UNKNOWN with zero sizes. */
    static JSONObject display() {
        // Sizes stay zero when there is no context, manager or display, or when the lookup throws;
        // state then reads UNKNOWN.
        JSONObject value = new JSONObject();
        int width = 0, height = 0, rotation = 0;
        try {
            Context context = MainActivity.appContext();
            DisplayManager manager = context == null ? null
                    : context.getSystemService(DisplayManager.class);
            Display display = manager == null ? null : manager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) {
                // Physical mode sizes are reported, not the current window or rotated size;
                // rotation is sent separately.
                Display.Mode mode = display.getMode();
                width = mode.getPhysicalWidth();
                height = mode.getPhysicalHeight();
                rotation = display.getRotation();
            }
        } catch (RuntimeException ignored) {
        }
        // A JSONException here leaves value with whatever keys were put before it.
        try {
            value.put("state", width > 0 && height > 0 ? "ANDROID_REPORTED_MODE" : "UNKNOWN")
                    .put("physical_width", width).put("physical_height", height)
                    .put("rotation", rotation);
        } catch (JSONException ignored) {
        }
        return value;
    }

    /**
     * Ids run 1, 2, ... up to MAX_ID. Once MAX_ID has been handed out every later call returns 0,
     * which callers treat as REQUEST_ID_EXHAUSTED. It shares the class monitor with start() and
     * stop().
     */
    static synchronized long allocateRequestId() {
        return lastRequestId >= MAX_ID ? 0L : ++lastRequestId;
    }

    // ---------------------------------------------------------------- occupancy

    static boolean beginSource(Object session, List<String> addresses) {
        // The two-argument form advertises the source.
        return beginSource(session, addresses, true);
    }

    static boolean beginSource(Object session, List<String> addresses, boolean advertise) {
        // A refusal returns before calibration or the beacon are told anything.
        if (!OCCUPANCY.beginSource(session, advertise)) return false;
        // Calibration gets its own copy of the address list.
        RelayCalibration.sourceAccepted(session, new ArrayList<>(addresses));
        // Each successful occupancy change here is followed by RelayBeacon.changed().
        RelayBeacon.changed();
        return true;
    }

    static boolean publishSource(Object session, List<String> addresses) {
        if (!OCCUPANCY.publishSource(session)) return false;
        RelayCalibration.sourceAccepted(session, new ArrayList<>(addresses));
        RelayBeacon.changed();
        return true;
    }

    /**
     * Runs its three steps even for a session that was never begun.
     */
    static void endSource(Object session) {
        OCCUPANCY.endSource(session);
        RelayCalibration.sourceEnded(session);
        RelayBeacon.changed();
    }

    static boolean sending() { return OCCUPANCY.sending(); }
    static boolean advertisedSending() { return OCCUPANCY.advertisedSending(); }
    static boolean hasExclusiveReceiver() { return OCCUPANCY.hasExclusiveReceiver(); }
    static boolean wallBusy() { return OCCUPANCY.wallBusy(); }
    static int castCount() { return OCCUPANCY.count(); }

    /** The FlexGoText key that blocks casting from this device in the given mode, or "". */
    static String localCastBlock(String mode) {
        // wall_busy wins over receiving_content. EXTEND is blocked by any cast at all, while any
        // other mode is blocked only by an exclusive receiver. Example: mode EXTEND, castCount 1,
        // no exclusive receiver gives receiving_content; another mode with the same counts gives
        // "".
        if (wallBusy()) return "wall_busy";
        if (hasExclusiveReceiver() || "EXTEND".equals(mode) && castCount() > 0) {
            return "receiving_content";
        }
        return "";
    }

    /** Third-party receivers; one that accepts while busy coexists with this device's sending. */
    static boolean reserveProtocol(String owner, long id, boolean acceptsWhileBusy) {
        boolean reserved;
        synchronized (SESSION_ADMISSION_LOCK) {
            // The busy-tolerant path reserves and binds in one call. The other reserves first and
            // removes the entry if bind fails, so no reservation is left without its id.
            if (acceptsWhileBusy) {
                reserved = OCCUPANCY.reserveExternalMirror(owner, id);
            } else {
                reserved = OCCUPANCY.reserve(owner, "mirror");
                if (reserved && !OCCUPANCY.bind(owner, id, "mirror")) {
                    OCCUPANCY.remove(owner);
                    reserved = false;
                }
            }
        }
        // The beacon is told only on success, after the admission lock is released.
        if (reserved) RelayBeacon.changed();
        return reserved;
    }

    /**
     * Removes and signals even when owner has no entry.
     */
    static void releaseProtocol(String owner) {
        OCCUPANCY.remove(owner);
        RelayBeacon.changed();
    }

    // ---------------------------------------------------------------- local cast controllers

    static String claimCastController() {
        // No token is issued once the application reports it has stopped.
        if (FlexGoApplication.stopped()) return null;
        // 32 random bytes give a 64-character hex token.
        String token = secret(32);
        CAST.add(token);
        return token;
    }

    static boolean localCastController(String owner) {
        return owner != null && CAST.contains(owner);
    }

    /** Only this device's own UI holds presenter controllers; no remote pairing client exists. */
    static boolean controllerAuthorized(String owner) {
        return localCastController(owner);
    }

    static boolean disconnectPresenter(String owner) {
        // CAST.remove is true only for the first caller with a given token, so the teardown below
        // runs once per token.
        if (owner == null || !CAST.remove(owner)) return false;
        RelayMirrorCoordinator.controllerDisconnected(owner);
        PresenterLiveCoordinator.controllerDisconnected(owner);
        RelayWallIdentityCoordinator.controllerDisconnected(owner);
        // Records are stopped before the owner's files are dropped, so a player is asked to stop
        // before its source is closed.
        for (Local record : records(owner)) stopRecord(record);
        dropOwned(owner);
        return true;
    }

    // ---------------------------------------------------------------- peer controllers

    private static final class Peer {
        final String token, mode;
        /**
         * 16 bytes, 32 hex characters. Sent as peer_release_lease in the claim reply, and
         * release() requires it to match.
         */
        final String lease = secret(16);
        /** Claimed with an accepted screen-request ticket rather than an invitation. */
        final boolean ticket;
        /**
         * Tracks the bound request id and whether its media closed; read and changed only under
         * the peer's monitor.
         */
        final PeerReleaseReceipts.Closure closure = new PeerReleaseReceipts.Closure();
        /**
         * Written by request threads in touch() and read by the lease timer, hence volatile.
         */
        volatile long touched = SystemClock.elapsedRealtime();
        /**
         * Set under the peer's monitor in revoke() and read without it in peer(), hence volatile.
         */
        volatile boolean revoked;
        /** When its media closed after revocation; kept a while longer for late releases. */
        long forgottenAt;
        /**
         * quality and qualityId are written together under the peer's monitor; release() uses the
         * snapshot only when qualityId names the request being released.
         */
        LiveQualityWindow.Snapshot quality;
        long qualityId;

        Peer(String token, String mode, boolean ticket) {
            this.token = token; this.mode = mode; this.ticket = ticket;
        }
    }

    /**
     * Returns a new 64-hex controller token, or null when the receiver cannot be reserved. The
     * caller has already matched a ticket to proofSession, the claiming address.
     */
    static String claimPeerController(String mode, String proofSession, boolean acceptedTicket) {
        // The mode is checked before a token is generated or any occupancy is reserved.
        if (!ReceiverOccupancy.valid(mode)) return null;
        String token = secret(32);
        synchronized (SESSION_ADMISSION_LOCK) {
            // A returned screen is a mirror that may coexist with this device's own sending.
            if (!OCCUPANCY.reserve(token, mode, acceptedTicket)) return null;
        }
        // Added after the reservation; until then occupancy holds the token but peer() returns
        // null for it.
        PEERS.put(token, new Peer(token, mode, acceptedTicket));
        return token;
    }

    private static Peer peer(String owner) {
        // Revoked peers stay in PEERS for late releases but get no authority from here.
        Peer peer = owner == null ? null : PEERS.get(owner);
        return peer == null || peer.revoked ? null : peer;
    }

    static boolean peerControllerAuthorized(String owner) {
        return peer(owner) != null;
    }

    /** "mirror" or "wall" for a reserved owner (protocol owners are mirrors), else null. */
    static String peerMode(String owner) {
        // Answered from occupancy, not PEERS, so protocol owners and revoked peers still in
        // occupancy get a mode too.
        return owner == null ? null : OCCUPANCY.mode(owner);
    }

    /** A screen this device asked for: the claim came with an accepted screen-request ticket. */
    static boolean invitedScreen(String owner) {
        Peer peer = peer(owner);
        return peer != null && peer.ticket;
    }

    static boolean admitPeerMedia(String owner, long id, String mode, String sourceHost) {
        Peer peer = peer(owner);
        // The media's mode must equal the mode the controller claimed.
        return peer != null && peer.mode.equals(mode) && bindMedia(peer, id, sourceHost);
    }

    private static boolean bindMedia(Peer peer, long id, String sourceHost) {
        // The revoked check and the bind happen while the admission lock is held.
        synchronized (SESSION_ADMISSION_LOCK) {
            if (peer.revoked || !OCCUPANCY.bind(peer.token, id, peer.mode)) return false;
        }
        synchronized (peer) {
            // A rejected id from the closure is ignored; the occupancy bind above still counts.
            try { peer.closure.bound(id); } catch (IllegalArgumentException ignored) {}
        }
        RelayCalibration.receiverAccepted(peer.token, id, sourceHost);
        RelayBeacon.changed();
        return true;
    }

    static void peerMediaClosed(String owner, long id) {
        // Occupancy and calibration are told first, whatever the owner's state.
        OCCUPANCY.closed(owner, id);
        RelayCalibration.receiverEnded(owner, id);
        // Uses PEERS directly rather than peer(), so the closure is updated for revoked peers too;
        // that is what lets forgetIfClosed() release them.
        Peer peer = owner == null ? null : PEERS.get(owner);
        if (peer != null) {
            synchronized (peer) { peer.closure.closed(id); }
            forgetIfClosed(peer);
        }
        RelayBeacon.changed();
    }

    static void peerQuality(String owner, long id, LiveQualityWindow.Snapshot quality) {
        // Stored for revoked peers as well, since a release can still ask for it.
        Peer peer = owner == null ? null : PEERS.get(owner);
        if (peer == null) return;
        synchronized (peer) { peer.quality = quality; peer.qualityId = id; }
    }

    private static void touch(String owner) {
        // Only live peers are renewed; a null or unknown owner does nothing.
        Peer peer = peer(owner);
        if (peer != null) peer.touched = SystemClock.elapsedRealtime();
    }

    private static void expirePeers() {
        long now = SystemClock.elapsedRealtime();
        for (Peer peer : new ArrayList<>(PEERS.values())) {
            try {
                // Revoked once idle more than 30000 ms. Example: touched at 10000, checked at
                // 40001, 30001 > 30000, so it is revoked.
                if (!peer.revoked && now - peer.touched > PEER_LEASE_MS) revoke(peer);
                boolean stale;
                synchronized (peer) {
                    // forgottenAt is 0 until forgetIfClosed() runs, so only peers whose media
                    // closed after revocation can go stale.
                    stale = peer.forgottenAt > 0 && now - peer.forgottenAt > PeerReleaseReceipts.TTL_MS;
                }
                // The two-argument remove drops the entry only if it still maps to this same Peer.
                if (stale) PEERS.remove(peer.token, peer);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Ends the controller's authority and everything it started; the record goes once media closed. */
    private static void revoke(Peer peer) {
        synchronized (peer) {
            // The flag is tested and set under the monitor, so concurrent revokes run the teardown
            // only once.
            if (peer.revoked) return;
            peer.revoked = true;
        }
        RelayPeerLive.expired(peer.token);
        IncomingStreamCache.retireOwner(peer.token);
        RelayCalibration.receiverForgotten(peer.token);
        for (Local record : records(peer.token)) stopRecord(record);
        dropOwned(peer.token);
        // Frees occupancy now if the media already closed; otherwise peerMediaClosed() does it
        // when it closes.
        forgetIfClosed(peer);
        RelayBeacon.changed();
    }

    private static void forgetIfClosed(Peer peer) {
        synchronized (peer) {
            // Proceeds only for a revoked peer whose media closed and that was not already
            // forgotten, so the steps after the block run once.
            if (!peer.revoked || !peer.closure.mediaClosed || peer.forgottenAt > 0) return;
            // Also starts the clock expirePeers() uses to remove the record.
            peer.forgottenAt = SystemClock.elapsedRealtime();
        }
        // Occupancy and live state are released outside the peer's monitor.
        OCCUPANCY.remove(peer.token);
        RelayPeerLive.forgetClosed(peer.token);
    }

    // ---------------------------------------------------------------- owned media files

    private static final class Owned {
        final String owner;
        final RelayMediaSource source;
        /**
         * Null for sources offered without a copy; set for files written by receiveFile().
         */
        final File file;

        Owned(String owner, RelayMediaSource source, File file) {
            this.owner = owner; this.source = source; this.file = file;
        }
    }

    /** Takes ownership of the source on success; the name is relay-&lt;uuid&gt;.ext. */
    static String offerNativeMedia(String owner, RelayMediaSource source, String extension,
                                   BooleanSupplier current) {
        // current is checked last, after the cheap checks.
        if (!localCastController(owner) || source == null || !source.available()
                || !MediaFilePolicy.extension(extension) || !current.getAsBoolean()) return null;
        // The caller supplies only the extension; the name itself is random, so it cannot be
        // chosen by the caller.
        String name = "relay-" + UUID.randomUUID() + "." + extension;
        OWNED.put(name, new Owned(owner, source, null));
        return name;
    }

    /** A seekable descriptor becomes owned; otherwise null and the caller keeps the descriptor. */
    static String offerNativeMedia(String owner, AssetFileDescriptor descriptor, String extension,
                                   BooleanSupplier current) {
        RelayMediaSource source = descriptor == null ? null : RelayMediaSource.seekable(descriptor);
        // A descriptor that is not seekable yields null here.
        return source == null ? null : offerNativeMedia(owner, source, extension, current);
    }

    /** Copies the stream into the media directory within the storage budget. */
    static String importNativeMedia(String owner, InputStream input, String extension,
                                    BooleanSupplier current) {
        Context context = MainActivity.appContext();
        if (!localCastController(owner) || input == null || context == null
                || !MediaFilePolicy.extension(extension)) return null;
        String name = "relay-" + UUID.randomUUID() + "." + extension;
        try {
            // The transfer stops as soon as the caller's check fails or the token stops being a
            // cast controller; receiveFile() then deletes the partial file.
            File file = receiveFile(context, name, input, -1L,
                    () -> current.getAsBoolean() && localCastController(owner));
            OWNED.put(name, new Owned(owner, new RelayMediaSource(file), file));
            return name;
        } catch (IOException | RuntimeException failed) {
            // Any failure returns null; the input stream is not closed here.
            return null;
        }
    }

    static RelayMediaSource ownedMediaSource(String owner, String file, String kind) {
        Owned owned = file == null ? null : OWNED.get(file);
        // && binds tighter than ||, so the source is returned only to its owner and only when kind
        // is video or image.
        return owned == null || !owned.owner.equals(owner)
                || !"video".equals(kind) && !"image".equals(kind) ? null : owned.source;
    }

    /** The copied file behind an owned name, for IncomingStreamProvider; null for none. */
    static File ownedFile(String name) {
        // Null for unknown names and for descriptor-only offers, which have no file.
        Owned owned = name == null ? null : OWNED.get(name);
        return owned == null ? null : owned.file;
    }

    static boolean supportedMediaName(String name, String kind) {
        // Checks the name's form only, not whether it is in OWNED.
        return ("video".equals(kind) || "image".equals(kind)) && MediaFilePolicy.ownedName(name);
    }

    private static void dropOwned(String owner) {
        // ConcurrentHashMap iterators allow remove() while other threads change the map; entries
        // added during the walk may or may not be seen.
        for (Iterator<Owned> it = OWNED.values().iterator(); it.hasNext(); ) {
            Owned owned = it.next();
            if (!owned.owner.equals(owner)) continue;
            it.remove();
            // Each dropped entry's source is closed and, for copies, its file deleted; close
            // errors are ignored.
            try { owned.source.close(); } catch (IOException ignored) {}
            if (owned.file != null) owned.file.delete();
        }
    }

    /** Stale copies from an earlier process are removed once, when the directory is first used. */
    private static synchronized File mediaDirectory(Context context) throws IOException {
        // Cached after the first success. A failure throws without caching, so the next call tries
        // again.
        if (mediaDirectory != null) return mediaDirectory;
        File directory = new File(context.getCacheDir(), "relay-media");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("media directory");
        // Only names MediaFilePolicy.ownedName() accepts are deleted; other files in the directory
        // are left.
        File[] stale = directory.listFiles((dir, name) -> MediaFilePolicy.ownedName(name));
        if (stale != null) for (File file : stale) file.delete();
        return mediaDirectory = directory;
    }

    /** Writes length bytes (or until end of stream when length is -1); the file is gone on failure. */
    private static File receiveFile(Context context, String name, InputStream input, long length,
                                    BooleanSupplier active) throws IOException {
        File directory = mediaDirectory(context);
        File file = new File(directory, name);
        boolean complete = false;
        // An unknown length of -1 reserves 0 bytes up front.
        try (MediaFilePolicy.Lease lease = MediaFilePolicy.storage(directory)
                .reserve(Math.max(0L, length));
             OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[65_536];
            long copied = 0;
            // Length -1 reads to end of stream; otherwise it stops exactly at length.
            while (length < 0 || copied < length) {
                // Checked before every read, so cancellation takes effect within one buffer.
                if (!active.getAsBoolean()) throw new IOException("media transfer cancelled");
                // Never reads past the declared length. Example: length 100000 reads at most
                // 65536, then at most 34464.
                int read = input.read(buffer, 0, length < 0 ? buffer.length
                        : (int) Math.min(buffer.length, length - copied));
                if (read < 0) {
                    // End of stream is normal only for an unknown length; with a declared length
                    // it means the sender stopped early.
                    if (length < 0) break;
                    throw new EOFException("media truncated");
                }
                lease.write(output, buffer, read);
                copied += read;
            }
            // Zero bytes is rejected even when the length was unknown.
            if (copied <= 0) throw new IOException("empty media");
            // Set only after every check passes; the resources are closed before the finally block
            // runs, so a partial file is deleted after its stream is closed.
            complete = true;
            return file;
        } finally {
            if (!complete) file.delete();
        }
    }

    // ---------------------------------------------------------------- local playback records

    /** One file played on this device: the self target of a cast, or a file a peer started. */
    private static final class Local {
        final long id;
        final String owner, file, kind;
        /**
         * peer marks a record started by a peer; only those have cleanup in recordClosed().
         * deferVideoStart is passed to the player through the playback snapshot.
         */
        final boolean peer, deferVideoStart;
        final WallProtocol.Assignment wall;
        final IncomingStreamCache.Entry stream;
        /**
         * Holds the video mode, the current control action and its revision; applied is the last
         * revision a player confirmed.
         */
        final RelayVideoPolicy.Control control;
        /**
         * A fresh random epoch per record, so preview samples from different records cannot be
         * mixed up.
         */
        final String sampleEpoch = secret(16);
        /** MirrorRoom tile when true, otherwise the media activity window. */
        boolean room;
        /**
         * Lifecycle flags: launched when a start was dispatched, opened once beginLocalOpening()
         * admits it, stopRequested once a stop was asked, closed once nothing is open.
         */
        boolean launched, opened, stopRequested, closed;
        String state = "REQUESTED", reason = "none", wallState;
        String controlState = "NONE", controlReason = "none";
        /**
         * startAtNs 0 means no scheduled start; joinPositionMs -1 means none given.
         */
        long startAtNs, joinPositionMs = -1L, applied;
        boolean catchUp;
        boolean prepared, playing, desired;
        /**
         * position and duration are -1 until the first progress report; progressAtMs is 0 before
         * it, and sequence counts reports.
         */
        long position = -1L, duration = -1L, progressAtMs, sequence;
        JSONObject wallPlan, backendTransform;

        Local(long id, String owner, String file, String kind, boolean peer,
              WallProtocol.Assignment wall, IncomingStreamCache.Entry stream, String videoMode,
              boolean deferVideoStart) {
            this.id = id; this.owner = owner; this.file = file; this.kind = kind; this.peer = peer;
            this.wall = wall; this.stream = stream; this.deferVideoStart = deferVideoStart;
            this.control = new RelayVideoPolicy.Control(videoMode);
            this.wallState = wall == null ? "NONE" : "ASSIGNED";
        }

        boolean terminal() {
            // CLEANUP_UNKNOWN is terminal without being closed, so a later "closed" event still
            // closes the record.
            return closed || "FAILED".equals(state) || "CLEANUP_UNKNOWN".equals(state);
        }
    }

    private static void register(Local record) {
        synchronized (LOCK) {
            LOCALS.put(record.id, record);
            // Closed records are kept for late status reads, the oldest dropped past 64.
            Iterator<Local> it = LOCALS.values().iterator();
            while (LOCALS.size() > 64 && it.hasNext()) if (it.next().closed) it.remove();
        }
    }

    private static List<Local> records(String owner) {
        List<Local> result = new ArrayList<>();
        // The matches are copied under LOCK so callers can stop them afterwards without holding
        // it.
        synchronized (LOCK) {
            for (Local record : LOCALS.values()) if (record.owner.equals(owner)) result.add(record);
        }
        return result;
    }

    /** Called with LOCK held: the owner's newest record. */
    private static Local latest(String owner) {
        Local result = null;
        // The walk runs oldest to newest, so the last match is the newest record.
        for (Local record : LOCALS.values()) if (record.owner.equals(owner)) result = record;
        return result;
    }

    private static boolean ownerCurrent(Local record) {
        // Peer records follow their peer's authorization; other records follow CAST.
        return record.peer ? peerControllerAuthorized(record.owner)
                : localCastController(record.owner);
    }

    /** Called with LOCK held. */
    private static boolean current(Local record) {
        // A null record is not current; stopRequested counts as no longer current.
        return record != null && !record.closed && !record.stopRequested && ownerCurrent(record);
    }

    private static Local currentFor(String owner, long id) {
        // Reads LOCALS, so it is called with LOCK held, as each caller here does.
        Local record = LOCALS.get(id);
        return current(record) && record.owner.equals(owner) ? record : null;
    }

    static JSONObject startLocal(String owner, String name, String kind,
                                 WallProtocol.Assignment wall, String videoMode,
                                 boolean deferVideoStart) {
        try {
            if (!localCastController(owner)) return failure("PAIRING_REQUIRED");
            if (!"video".equals(kind) && !"image".equals(kind)) return failure("INVALID_CONTENT");
            if (!RelayVideoPolicy.validMode(videoMode)) return failure("INVALID_VIDEO_MODE");
            Owned owned = name == null ? null : OWNED.get(name);
            if (owned == null || !owned.owner.equals(owner)) return failure("UPLOAD_NOT_OWNED");
            Context context = MainActivity.appContext();
            if (context == null) return failure("ACTIVITY_UNAVAILABLE");
            // The media window opens files by Uri; a descriptor-only offer has none.
            if (owned.file == null) return failure("LOCAL_MEDIA_UNAVAILABLE");
            long id = allocateRequestId();
            if (id <= 0) return failure("REQUEST_ID_EXHAUSTED");
            // The media window takes content Uris only: IncomingStreamProvider serves the file.
            Uri uri = Uri.parse("content://" + context.getPackageName() + ".stream/" + name);
            Local record = new Local(id, owner, name, kind, false, wall, null, videoMode,
                    deferVideoStart);
            // The record is registered before the post, so the activity finds it when it asks
            // beginLocalOpening().
            record.launched = true;
            register(record);
            // post() returns false when the main looper is not accepting messages; the record is
            // then marked failed so it does not linger as pending.
            if (!MAIN.post(() -> ReceiverMediaActivity438.open(context, uri, kind, id))) {
                localStartFailed(id, "DISPATCH_FAILED");
                return failure("DISPATCH_FAILED");
            }
            return ok().put("request_id", id).put("state", "REQUESTED");
        } catch (JSONException failed) {
            return failure("ENCODING_FAILED");
        }
    }

    static JSONObject localStatus(String owner) {
        synchronized (LOCK) {
            // The newest record is reported even if it is closed.
            Local record = latest(owner);
            if (record == null) return failure("REQUEST_NOT_FOUND");
            try {
                return status(record);
            } catch (JSONException failed) {
                return failure("ENCODING_FAILED");
            }
        }
    }

    /** Called with LOCK held. */
    private static JSONObject status(Local record) throws JSONException {
        long now = SystemClock.elapsedRealtime();
        // A sample is valid only for a prepared, open video with at least one progress report and
        // a position within a positive duration. Example: position 5000 with duration 4000 is
        // invalid.
        boolean valid = "video".equals(record.kind) && record.prepared && !record.closed
                && record.sequence > 0 && record.duration > 0 && record.position >= 0
                && record.position <= record.duration;
        JSONObject sample = new JSONObject().put("schema", "flexgo-passive-source-sample/1")
                .put("request_id", record.id).put("file", record.file).put("valid", valid);
        if (valid) {
            sample.put("sample_epoch", record.sampleEpoch).put("sequence", record.sequence)
                    .put("position_ms", record.position).put("duration_ms", record.duration)
                    .put("age_ms", now - record.progressAtMs)
                    .put("control_revision", record.applied).put("playing", record.playing)
                    .put("loop", "loop".equals(record.control.mode))
                    .put("play_intent", record.desired);
        }
        // position_age_ms is -1 until the first progress report.
        JSONObject value = ok().put("request_id", record.id).put("state", record.state)
                .put("reason", record.reason).put("kind", record.kind).put("file", record.file)
                .put("video_mode", record.control.mode).put("wall_state", record.wallState)
                .put("wall_plan", record.wallPlan == null ? JSONObject.NULL : record.wallPlan)
                .put("wall_backend_transform", record.backendTransform == null
                        ? JSONObject.NULL : record.backendTransform)
                .put("video_prepared", record.prepared).put("video_playing", record.playing)
                .put("position_ms", record.position).put("duration_ms", record.duration)
                .put("position_age_ms", record.progressAtMs > 0 ? now - record.progressAtMs : -1L)
                .put("control_revision", record.control.revision)
                .put("control_applied_revision", record.applied)
                .put("control_state", record.controlState)
                .put("control_reason", record.controlReason)
                .put("activity_closed", record.closed).put("preview_sample", sample);
        if (record.stream != null) {
            // Only the three counters are copied out of the cache snapshot.
            JSONObject stream = record.stream.snapshot();
            value.put("encoded_stream", new JSONObject()
                    .put("cached_bytes", stream.optLong("cached_bytes"))
                    .put("received_bytes", stream.optLong("received_bytes"))
                    .put("complete", stream.optBoolean("complete")));
        }
        return value;
    }

    static JSONObject localPlaybackControl(String owner, long requestId, String action,
                                           long revision, long startAtNs,
                                           boolean catchUpInitialStart, long joinPositionMs) {
        Local record;
        long accepted;
        synchronized (LOCK) {
            // The check and the changes happen under one hold of LOCK, so a stop cannot slip
            // between them.
            record = currentFor(owner, requestId);
            if (record == null) return failure("REQUEST_NOT_CURRENT");
            if (!"video".equals(record.kind)) return failure("NOT_VIDEO");
            // apply() decides whether action and revision are accepted; on refusal nothing else
            // changes.
            if (!record.control.apply(action, revision)) return failure("CONTROL_REJECTED");
            // Negative start times are stored as 0, which the snapshot reads as no scheduled
            // start.
            record.startAtNs = Math.max(0L, startAtNs);
            record.catchUp = catchUpInitialStart;
            record.joinPositionMs = joinPositionMs;
            record.controlState = "REQUESTED";
            record.controlReason = "none";
            // Read while still under LOCK so the reply carries the revision this call set.
            accepted = record.control.revision;
        }
        // The players also poll the snapshot, so a dispatch that finds no player yet is fine.
        if (record.room) MirrorRoom.controlFile(owner, requestId);
        else MediaContentActivity.debugRelayPlayback(requestId, owner);
        try {
            return ok().put("request_id", requestId).put("state", "CONTROL_ACCEPTED")
                    .put("control_revision", accepted);
        } catch (JSONException failed) {
            return failure("ENCODING_FAILED");
        }
    }

    /** Stops a record that never began opening; nothing will play for it afterwards. */
    static boolean cancelPendingLocalOwned(String owner, long requestId) {
        // Only a record that never reached beginLocalOpening() can be cancelled here.
        Local record;
        synchronized (LOCK) {
            record = LOCALS.get(requestId);
            if (record == null || !record.owner.equals(owner) || record.closed || record.opened) {
                return false;
            }
            record.stopRequested = true;
            // closed is set here, so a later "closed" event returns early and recordClosed() runs
            // once for this record.
            record.closed = true;
            record.state = "CLOSED";
        }
        // The room tile is told outside LOCK, keeping the rule that nothing outside the class is
        // called under it.
        if (record.room) MirrorRoom.stopFile(owner, requestId);
        recordClosed(record);
        return true;
    }

    static boolean stopLocalOwned(String owner, long requestId) {
        Local record;
        synchronized (LOCK) {
            record = LOCALS.get(requestId);
            if (record == null || !record.owner.equals(owner)) return false;
        }
        return stopRecord(record);
    }

    private static boolean stopRecord(Local record) {
        // A record that never opened is closed outright; the player is not involved.
        if (cancelPendingLocalOwned(record.owner, record.id)) return true;
        synchronized (LOCK) {
            // An already closed record counts as stopped.
            if (record.closed) return true;
            // After this, current() is false, so start, control and opening checks refuse the
            // record.
            record.stopRequested = true;
        }
        // The result is whatever the tile or activity returns for the stop.
        return record.room ? MirrorRoom.stopFile(record.owner, record.id)
                : MediaContentActivity.debugRelayStopOwned(record.id, record.owner);
    }

    static boolean localStartCurrent(long id) {
        synchronized (LOCK) { return current(LOCALS.get(id)); }
    }

    static boolean localStartCurrent(long id, String owner) {
        synchronized (LOCK) { return currentFor(owner, id) != null; }
    }

    static boolean localStopOwned(long id, String owner) {
        synchronized (LOCK) {
            Local record = LOCALS.get(id);
            // Unlike the start checks, this accepts a stopped record or one whose owner lost its
            // token, so a stop can still reach it.
            return record != null && !record.closed && record.owner.equals(owner);
        }
    }

    static boolean localStopCurrent(long id, String owner) {
        // The same test as the start check.
        return localStartCurrent(id, owner);
    }

    static boolean localDispatchPending(long id) {
        synchronized (LOCK) {
            Local record = LOCALS.get(id);
            // Pending means dispatched but not yet admitted, closed or stopped.
            return record != null && record.launched && !record.opened && !record.closed
                    && !record.stopRequested;
        }
    }

    static void localStartFailed(long id, String reason) {
        Local record;
        synchronized (LOCK) {
            record = LOCALS.get(id);
            // A closed record keeps its final state and reason.
            if (record == null || record.closed) return;
            record.state = "FAILED";
            // A null reason is stored as UNKNOWN.
            record.reason = reason == null ? "UNKNOWN" : reason;
            record.closed = true;
        }
        // Runs outside LOCK.
        recordClosed(record);
    }

    /** Runs the room tile's start while the record is still owned and current. */
    static boolean launchLocalOwned(long id, String owner, Runnable start) {
        synchronized (LOCK) {
            Local record = currentFor(owner, id);
            if (record == null) return false;
            // The flag is set under LOCK; the caller's start runs after it is released.
            record.launched = true;
        }
        start.run();
        return true;
    }

    /** 0: not a record of this device; 1: open it now; 2: owned, but stopped or already opened. */
    static int beginLocalOpening(long id) {
        synchronized (LOCK) {
            Local record = LOCALS.get(id);
            if (record == null) return 0;
            // opened is set once, so the first call for a current record returns 1 and every later
            // one returns 2.
            if (record.opened || !current(record)) return 2;
            record.opened = true;
            record.state = "OPENING";
            return 1;
        }
    }

    static WallProtocol.Assignment localWallAssignment(long id) {
        synchronized (LOCK) {
            Local record = LOCALS.get(id);
            // Returned for any record, closed or not.
            return record == null ? null : record.wall;
        }
    }

    static JSONObject localPlaybackSnapshot(long id) {
        synchronized (LOCK) {
            Local record = LOCALS.get(id);
            // Only current records get a snapshot; a player sees null once a stop was requested.
            if (!current(record)) return null;
            try {
                return new JSONObject().put("video_mode", record.control.mode)
                        .put("defer_video_start", record.deferVideoStart)
                        .put("control_revision", record.control.revision)
                        .put("action", record.control.action)
                        .put("catch_up_initial_start", record.catchUp)
                        .put("join_position_ms", record.joinPositionMs)
                        .put("scheduled_play_pending", record.startAtNs > 0
                                && record.applied < record.control.revision)
                        .put("scheduled_play_at_ns", record.startAtNs);
            } catch (JSONException failed) {
                return null;
            }
        }
    }

    static void localPlaybackApplied(long id, long revision, boolean ok) {
        synchronized (LOCK) {
            Local record = LOCALS.get(id);
            // Reports older than the applied revision are ignored; a report for the same revision
            // is taken. Example: applied 4, revision 3 is ignored.
            if (record == null || revision < record.applied) return;
            // A failure records its state but leaves applied where it was.
            if (ok) record.applied = revision;
            record.controlState = ok ? "APPLIED" : "FAILED";
            record.controlReason = ok ? "none" : "PLAYER_CONTROL_FAILED";
        }
    }

    /** Player milestones; "closed" means nothing of the record is open any more. */
    static void localMediaEvent(long id, String name, String detail) {
        Local record;
        synchronized (LOCK) {
            record = LOCALS.get(id);
            if (record == null || name == null) return;
            // Only "closed" falls through to recordClosed(); every other branch returns inside the
            // lock.
            if ("closed".equals(name)) {
                if (record.closed) return;
                record.closed = true;
                record.playing = false;
                if (!"FAILED".equals(record.state)) record.state = "CLOSED";
            } else if (record.terminal()) {
                return;
            } else if (name.endsWith("_failed") || "video_error".equals(name)) {
                record.state = "FAILED";
                // detail wins unless it is null or "none". Example: video_error with detail "none"
                // gives reason VIDEO_ERROR.
                record.reason = detail == null || "none".equals(detail)
                        ? name.toUpperCase(Locale.ROOT) : detail.toUpperCase(Locale.ROOT);
                return;
            } else if (name.endsWith("_prepared")) {
                record.prepared = true;
                record.state = "VIDEO_PREPARED";
                return;
            } else if (name.endsWith("_assigned") || "wall_background".equals(name)) {
                record.state = "IMAGE_LOADED";
                if ("wall_background".equals(name)) record.wallState = "BACKGROUND";
                return;
            } else if ("video_completed".equals(name)) {
                record.state = "VIDEO_COMPLETED";
                return;
            } else {
                // Other milestones only move a REQUESTED record on to OPENING.
                if ("REQUESTED".equals(record.state)) record.state = "OPENING";
                return;
            }
        }
        recordClosed(record);
    }

    static void localMediaCleanupUnknown(long id) {
        synchronized (LOCK) {
            Local record = LOCALS.get(id);
            // Only open records change; after this, terminal() is true, so later milestones other
            // than "closed" are ignored.
            if (record == null || record.closed) return;
            record.state = "CLEANUP_UNKNOWN";
            record.reason = "PLAYER_RELEASE_UNKNOWN";
        }
    }

    static void localLeft(long id) {
        synchronized (LOCK) {
            Local record = LOCALS.get(id);
            // Changes the reason only; the state is left as it was.
            if (record != null) record.reason = "USER_LEFT";
        }
    }

    static void localVideoProgress(long id, boolean prepared, boolean playing, long positionMs,
                                   long durationMs) {
        // Without a separate intent, desired playing equals actual playing.
        localVideoProgress(id, prepared, playing, positionMs, durationMs, playing);
    }

    static void localVideoProgress(long id, boolean prepared, boolean playing, long positionMs,
                                   long durationMs, boolean desiredPlaying) {
        synchronized (LOCK) {
            Local record = LOCALS.get(id);
            if (record == null || record.closed) return;
            // Progress is stored even for a terminal record that is not closed.
            record.prepared = prepared;
            record.playing = playing;
            record.desired = desiredPlaying;
            record.position = positionMs;
            record.duration = durationMs;
            record.progressAtMs = SystemClock.elapsedRealtime();
            record.sequence++;
            if (record.terminal()) return;
            // Playing moves any non-terminal state to VIDEO_PLAYING; prepared only advances
            // OPENING or REQUESTED.
            if (playing) record.state = "VIDEO_PLAYING";
            else if (prepared && ("OPENING".equals(record.state)
                    || "REQUESTED".equals(record.state))) record.state = "VIDEO_PREPARED";
        }
    }

    static void localWallVideoPlan(long id, WallVideoPlan plan, int videoWidth, int videoHeight,
                                   int viewWidth, int viewHeight) {
        try {
            JSONObject value = new JSONObject().put("kind", "video").put("visible", plan.visible)
                    .put("scale_x", plan.scaleX).put("scale_y", plan.scaleY)
                    .put("translate_x", plan.translateX).put("translate_y", plan.translateY)
                    .put("video_width", videoWidth).put("video_height", videoHeight)
                    .put("view_width", viewWidth).put("view_height", viewHeight);
            // An encoding failure drops the plan without changing the record.
            wallPlan(id, value, plan.visible);
        } catch (JSONException ignored) {
        }
    }

    static void localWallPlan(long id, WallImagePlan plan, int width, int height,
                              int orientation, int[] region) {
        try {
            JSONArray bounds = null;
            if (region != null) {
                bounds = new JSONArray();
                // The region array is copied value by value; a null region is sent as JSON null.
                for (int value : region) bounds.put(value);
            }
            JSONObject value = new JSONObject().put("kind", "image").put("visible", plan.visible)
                    .put("left", plan.left).put("top", plan.top).put("right", plan.right)
                    .put("bottom", plan.bottom).put("sample", plan.sample)
                    .put("view_x", plan.viewX).put("view_y", plan.viewY)
                    .put("view_width", plan.viewWidth).put("view_height", plan.viewHeight)
                    .put("image_width", width).put("image_height", height)
                    .put("orientation", orientation)
                    .put("region", bounds == null ? JSONObject.NULL : bounds);
            wallPlan(id, value, plan.visible);
        } catch (JSONException ignored) {
        }
    }

    private static void wallPlan(long id, JSONObject plan, boolean visible) {
        synchronized (LOCK) {
            Local record = LOCALS.get(id);
            // Stored for any record present, closed or not.
            if (record == null) return;
            record.wallPlan = plan;
            // A visible plan is PLANNED, a hidden one BACKGROUND.
            record.wallState = visible ? "PLANNED" : "BACKGROUND";
        }
    }

    static void localWallVideoBackendTransform(long id, JSONObject transform) {
        synchronized (LOCK) {
            Local record = LOCALS.get(id);
            if (record != null) record.backendTransform = transform;
        }
    }

    /** [control revision, applied revision] while the owner's record is current, else null. */
    static long[] localVideoSyncRevisions(String owner, long id) {
        synchronized (LOCK) {
            Local record = currentFor(owner, id);
            // Index 0 is the requested revision, index 1 the applied one.
            return record == null ? null : new long[] {record.control.revision, record.applied};
        }
    }

    static long[] localVideoSyncDebugIdentity(long id) {
        synchronized (LOCK) {
            // Checks currency but not the owner.
            Local record = LOCALS.get(id);
            return current(record) ? new long[] {record.control.revision, record.applied} : null;
        }
    }

    static boolean localVideoSyncRevisionCurrent(String owner, long id, long revision) {
        synchronized (LOCK) {
            Local record = currentFor(owner, id);
            // True only while the given revision is still the latest request.
            return record != null && record.control.revision == revision;
        }
    }

    static boolean localVideoSyncOwnerCurrent(String owner, long id) {
        return localStartCurrent(id, owner);
    }

    /** Outside LOCK, once per record: frees what a peer's file held. */
    private static void recordClosed(Local record) {
        // Local cast records need no cleanup here.
        if (!record.peer) return;
        // Closing the media here lets a revoked peer be forgotten.
        peerMediaClosed(record.owner, record.id);
        if (record.stream != null) {
            // For streamed files the cache transfer is cancelled and the entry retired.
            IncomingStreamCache.cancel(record.owner, record.file);
            IncomingStreamCache.retired(record.owner, record.file);
        }
    }

    /** Video sync reaches the room tile or the media activity that plays the record. */
    private static final WallVideoSyncCoordinator.Host SYNC_HOST = new WallVideoSyncCoordinator.Host() {
        @Override
        public JSONObject sample(String owner, long id, WallVideoSyncCoordinator.Permit permit) {
            // A null answer means the id is not a record of this owner.
            Boolean room = room(owner, id);
            if (room == null) return failure("FILE_NOT_CURRENT");
            // Room records are sampled from their tile, others from the media activity.
            return room ? MirrorRoom.sampleFile(owner, id, permit)
                    : MediaContentActivity.sampleLocalVideo(owner, id, permit);
        }

        @Override
        public void reset(WallVideoSyncCoordinator.ResetPermit permit) {
            // The record may be gone by now; each player checks the permit itself.
            MirrorRoom.resetFile(permit);
            MediaContentActivity.resetLocalVideoSync(permit);
        }

        @Override
        public boolean current(String owner, long id, String epoch, long generation) {
            // Not current when the record is gone or belongs to someone else.
            Boolean room = room(owner, id);
            return room != null && (room ? MirrorRoom.fileCurrent(owner, id, epoch, generation)
                    : MediaContentActivity.localVideoSyncCurrent(owner, id, epoch, generation));
        }
    };

    private static Boolean room(String owner, long id) {
        synchronized (LOCK) {
            Local record = LOCALS.get(id);
            // Three results: null for no record of this owner, else whether it plays in a room
            // tile.
            return record == null || !record.owner.equals(owner) ? null : record.room;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Request {
        final Socket socket;
        final InputStream in;
        final String method, path, remote;
        final Map<String, String> headers = new HashMap<>();
        /**
         * First stamped when the request line arrives, then moved to the end of the body by
         * body().
         */
        long receivedNs = SystemClock.elapsedRealtimeNanos();

        Request(Socket socket, InputStream in, String method, String path) {
            this.socket = socket; this.in = in; this.method = method; this.path = path;
            this.remote = LanIp.peer(socket);
        }

        String bearer() {
            String value = headers.get("authorization");
            // The prefix match is case-sensitive and the token is trimmed.
            return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : null;
        }

        byte[] body() throws IOException {
            String length = headers.get("content-length");
            // A non-numeric Content-Length throws NumberFormatException, which serve() swallows,
            // so the connection closes with no reply.
            int size = length == null ? 0 : Integer.parseInt(length);
            if (size < 0 || size > MAX_BODY) throw new IOException("request body length");
            byte[] body = new byte[size];
            for (int read = 0; read < size; ) {
                int count = in.read(body, read, size - read);
                if (count < 0) throw new EOFException("request body truncated");
                read += count;
            }
            // Stamped after the last byte so reply timings start from the full request.
            receivedNs = SystemClock.elapsedRealtimeNanos();
            return body;
        }

        JSONObject json() throws IOException {
            byte[] body = body();
            // An empty or unparseable body gives null rather than an error.
            if (body.length == 0) return null;
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException invalid) {
                return null;
            }
        }
    }

    private static void accept(ServerSocket server, ExecutorService pool) {
        while (!server.isClosed()) {
            Socket socket;
            try {
                // Accept errors are retried while the socket is open; once it closes the loop
                // ends.
                socket = server.accept();
            } catch (IOException failed) {
                continue;
            }
            try {
                pool.execute(() -> serve(socket));
            } catch (RejectedExecutionException stopped) {
                // A pool already shut down rejects the task, so the connection is closed
                // unanswered.
                try { socket.close(); } catch (IOException ignored) {}
            }
        }
    }

    private static void serve(Socket connection) {
        try (Socket socket = connection) {
            // Each blocking read waits at most 10 s, so a stalled client cannot hold a worker for
            // ever.
            socket.setSoTimeout(10_000);
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String line = RelayNetworkClient.readLine(in);
            String[] parts = line == null ? new String[0] : line.split(" ");
            // The request line must split into exactly three parts with an HTTP/1.x version.
            if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) {
                empty(socket, "400 Bad Request");
                return;
            }
            Request request = new Request(socket, in, parts[0], parts[1]);
            for (int count = 0; ; count++) {
                String header = RelayNetworkClient.readLine(in);
                // At most 60 lines are read in total, so a request may carry up to 59 headers
                // before its blank line. Example: 59 headers and a blank line pass; a 60th header
                // gets 400.
                if (header == null || count >= 60) {
                    empty(socket, "400 Bad Request");
                    return;
                }
                if (header.isEmpty()) break;
                int colon = header.indexOf(':');
                // Names are lowercased for lookup; a repeated name keeps its last value, and lines
                // without a name before the colon are skipped.
                if (colon > 0) request.headers.put(header.substring(0, colon).trim()
                        .toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            route(request);
        } catch (Exception | LinkageError ignored) {
        }
    }

    private static void route(Request request) throws Exception {
        String path = request.path, owner = request.bearer();
        // Every request with a live peer token renews its lease before routing.
        touch(owner);
        if (PresenceEndpoint.publicRequest(request.method, path)) {
            // The body is read and discarded so the client's request is fully consumed.
            request.body();
            reply(request, presence());
        } else if ("GET".equals(request.method) && path.startsWith(SelectedLiveFeed.PATH + "/")) {
            SelectedLiveFeed feed = ShareService.liveSelectionFeed(0);
            // The feed writes its own response; 404 is sent only when there is no feed or it
            // declines.
            if (feed == null || !feed.stream(path.substring(SelectedLiveFeed.PATH.length() + 1),
                    request.socket)) empty(request.socket, "404 Not Found");
        } else if ((RelayCalibration.PATH + "sample").equals(path)) {
            // Writes its own response, or nothing when refused.
            RelayCalibration.sample(request.socket, owner);
        } else if ("/api/upload".equals(path)) {
            reply(request, upload(request, owner));
        } else if (VideoSyncWire.PATH.equals(path)) {
            byte[] encoded;
            try {
                // body() errors land in the same catch, so an oversized body also gets
                // INVALID_SYNC_PACKET.
                JSONObject body = VideoSyncWire.decode(request.body());
                JSONObject result = videoSync(body.optString("op"), owner, body, request);
                // An unknown op gives INVALID_SYNC_OP here, whereas the JSON route for an unknown
                // action answers 404.
                encoded = VideoSyncWire.encode(result == null ? failure("INVALID_SYNC_OP") : result);
            } catch (IOException invalid) {
                encoded = VideoSyncWire.encode(failure("INVALID_SYNC_PACKET"));
            }
            write(request.socket, encoded, VideoSyncWire.MIME);
        } else {
            JSONObject body = request.json();
            JSONObject result;
            try {
                // Any exception from a handler becomes a REQUEST_FAILED reply rather than a
                // dropped connection.
                result = handle(request, path, owner, body);
            } catch (Exception failed) {
                result = failure("REQUEST_FAILED");
            }
            if (result == null) empty(request.socket, "404 Not Found");
            else reply(request, result);
        }
    }

    /** The JSON routes; null for an unknown path. */
    private static JSONObject handle(Request request, String path, String owner, JSONObject body)
            throws Exception {
        Context context = MainActivity.appContext();
        String remote = request.remote;
        // The prefix routes run first and receive body as parsed, possibly null.
        if (path.startsWith("/api/relay/session/")) {
            return WiredTcpRelay.control(path.substring("/api/relay/session/".length()), owner,
                    body, remote);
        }
        if (path.startsWith(RelayCalibration.PATH)) {
            return RelayCalibration.control(path.substring(RelayCalibration.PATH.length()), owner,
                    body, remote);
        }
        if (path.startsWith("/api/video-sync/")) {
            return videoSync(path.substring("/api/video-sync/".length()), owner, body, request);
        }
        // Every fixed route below gets a non-null body, so its opt lookups fall back to their
        // defaults.
        if (body == null) body = new JSONObject();
        switch (path) {
            case ScreenRequests.ASK:
            case ScreenRequests.ANSWER:
                return ScreenRequests.receive(path, remote, body);
            case "/api/peer/identify": {
                boolean prepare = body.optBoolean("prepare_video");
                JSONObject result = RelayPeerIdentity.begin(body.optString("invitation"),
                        body.optInt("number"), body.optLong("request_id"), prepare);
                // Receipt fields are added only when the caller asked to prepare video.
                if (prepare) preparedVideo(result, context, remote);
                return result;
            }
            case "/api/peer/status":
                return RelayPeerIdentity.status(owner)
                        .put("prepared_video_receipt", SelectedVideoOpening.readyReceipt(remote));
            case "/api/peer/stop":
                return RelayPeerIdentity.stop(owner, body.optLong("request_id"));
            case "/api/peer/release":
                return RelayPeerIdentity.release(owner, body.optLong("request_id"));
            case "/api/peer/claim-playback":
                return claim(request, body, context);
            case "/api/peer/video-opening":
                return SelectedVideoOpening.control(context, remote, body);
            case SelectedLiveFeed.PATH:
                return SelectedLiveOpening.control(context, remote, body);
            case "/api/live/receiver/start": {
                long id = body.optLong("request_id");
                JSONObject result = RelayPeerLive.begin(owner, body, remote);
                // The request a later release must name: this one once bound, else none.
                Peer peer = owner == null ? null : PEERS.get(owner);
                long bound = 0L;
                if (peer != null) synchronized (peer) {
                    // 0 when this start did not bind the closure to the requested id.
                    if (peer.closure.requestId == id) bound = id;
                }
                return result.put("peer_release_request_id", bound);
            }
            case "/api/live/receiver/route":
                return RelayPeerLive.reroute(owner, body, remote);
            case "/api/live/receiver/status":
                return RelayPeerLive.status(owner);
            case "/api/live/receiver/stop":
                return RelayPeerLive.stop(owner, body.optLong("request_id"));
            case "/api/live/receiver/release":
                return release(owner, body, context);
            case "/api/disconnect": {
                Peer peer = peer(owner);
                if (peer == null) return failure("PEER_AUTH_REQUIRED");
                // Revocation here ends the controller at its own request.
                revoke(peer);
                return ok().put("state", "DISCONNECTED");
            }
            case "/api/stream/offer":
                try {
                    return IncomingStreamCache.offer(context, owner, remote, body);
                } catch (Exception refused) {
                    return failure("STREAM_OFFER_FAILED");
                }
            case "/api/start":
                return startFile(request, owner, body, context);
            case "/api/status":
                return fileOwner(owner) ? localStatus(owner) : failure("PEER_AUTH_REQUIRED");
            case "/api/playback":
                return fileOwner(owner) ? localPlaybackControl(owner, body.optLong("request_id"),
                        body.optString("action"), body.optLong("control_revision"),
                        body.optLong("start_at_ns"), body.optBoolean("catch_up_initial_start"),
                        body.optLong("join_position_ms", -1L))
                        : failure("PEER_AUTH_REQUIRED");
            case "/api/playback/clock": {
                long id = body.optLong("request_id");
                synchronized (LOCK) {
                    // Ownership and currency are checked under LOCK; the clock is sampled after it
                    // is released.
                    if (!fileOwner(owner) || currentFor(owner, id) == null) {
                        return failure("REQUEST_NOT_CURRENT");
                    }
                }
                return ok().put("request_id", id)
                        .put("sampled_at_ns", SystemClock.elapsedRealtimeNanos());
            }
            case "/api/stop":
                return stopFile(owner, body.optLong("request_id"));
            case "/api/relay/capabilities":
                return RelayNetworkFacts.observe(context).json();
            case "/api/relay/reserve":
                return WiredTcpRelay.reserve(body, remote);
            case "/api/live/conversation":
                return LiveMeeting.receive(remote, body);
            default:
                return null;
        }
    }

    private static boolean fileOwner(String owner) {
        // Either kind of token may use the shared file routes; the handlers then check that it
        // owns the record.
        return peerControllerAuthorized(owner) || localCastController(owner);
    }

    private static void preparedVideo(JSONObject result, Context context, String remote)
            throws JSONException {
        // The node id and ready receipt are added in place to the caller's result.
        result.put("prepared_video_node_id", FlexGoDeviceIdentity.installId(context))
                .put("prepared_video_receipt", SelectedVideoOpening.readyReceipt(remote));
    }

    private static JSONObject presence() throws JSONException {
        Context context = MainActivity.appContext();
        JSONObject value = new JSONObject().put("schema", PresenceEndpoint.SCHEMA)
                .put("port", PORT)
                .put("node_id", FlexGoDeviceIdentity.installId(context))
                .put("instance_id", FlexGoDeviceIdentity.instanceId())
                .put("name", deviceName()).put("display", display())
                .put("wall_busy", wallBusy()).put("sending", advertisedSending())
                .put("cast_count", castCount())
                .put("screen_request_state", ScreenRequests.selfState())
                .put("screen_request_version", 1)
                .put("selection_live_version", 1).put("selection_video_version", 1)
                .put("observed_elapsed_ms", SystemClock.elapsedRealtime())
                .put("boot_generation", FlexGoDeviceIdentity.launchGeneration(context))
                .put("discovery_interval_ms", RelayBeacon.summaryIntervalMs())
                .put("calibration_posture", RelayCalibration.posture());
        String invitation = RelayPeerIdentity.advertisedInvitation();
        // The invitation key appears only while one is advertised.
        if (invitation != null) value.put("identity_invitation", invitation);
        return value;
    }

    private static JSONObject claim(Request request, JSONObject body, Context context)
            throws JSONException {
        JSONObject result = RelayPeerIdentity.claimPlayback(body.optString("invitation"),
                body.optString("mode"), request.remote);
        // The extra fields are added only when the claim succeeded and its controller is a live
        // peer.
        Peer peer = result.optBoolean("ok") ? peer(result.optString("controller")) : null;
        if (peer == null) return result;
        // The receive and reply times bracket the claim so the client can measure the exchange.
        result.put("claim_clock_received_ns", request.receivedNs)
                .put("peer_release_version", 1).put("peer_release_lease", peer.lease)
                .put("relay_endpoint_version", 1).put("peer_process_retirement_version", 1)
                .put("receiver_installation", FlexGoDeviceIdentity.installId(context))
                .put("receiver_generation", FlexGoDeviceIdentity.instanceId())
                .put("media_stream_cache_version", 1).put("stream_start_offer_version", 1)
                .put("stream_start_image_offer_version", 1).put("video_sync_binary_version", 1)
                .put("mirror_video_sync_version", 1).put("scheduled_playback_version", 1);
        if (body.optBoolean("request_ready_receipt")) preparedVideo(result, context, request.remote);
        return result.put("claim_clock_reply_ns", SystemClock.elapsedRealtimeNanos());
    }

    /** Starts a peer's offered or uploaded file in a room tile. */
    private static JSONObject startFile(Request request, String owner, JSONObject body,
                                        Context context) throws JSONException {
        Peer peer = peer(owner);
        // Only live peer controllers may start files here.
        if (peer == null || context == null) return failure("PEER_AUTH_REQUIRED");
        String kind = body.optString("kind"), file = body.optString("file");
        String videoMode = body.optString("video_mode", "once");
        if (!"video".equals(kind) && !"image".equals(kind)) return failure("INVALID_CONTENT");
        if (!RelayVideoPolicy.validMode(videoMode)) return failure("INVALID_VIDEO_MODE");
        WallProtocol.Assignment wall;
        try {
            wall = WallProtocol.startAssignment(peer.mode, body);
        } catch (JSONException invalid) {
            return failure("INVALID_LAYOUT");
        }
        // One open record per owner: a start is refused while the newest is still open.
        synchronized (LOCK) {
            Local previous = latest(owner);
            if (previous != null && !previous.closed) return failure("REQUEST_BUSY");
        }
        JSONObject offer = body.optJSONObject("stream_offer");
        if (offer != null) {
            try {
                // An inline stream offer replaces the file name with the one the cache assigns.
                file = IncomingStreamCache.offer(context, owner, request.remote, offer)
                        .getString("file");
            } catch (Exception refused) {
                return failure("STREAM_OFFER_FAILED");
            }
        }
        IncomingStreamCache.Entry stream = null;
        Uri uri = null;
        // Stream names come from the cache; other names must be owned copies with a file on disk.
        if (MediaFilePolicy.streamName(file)) {
            stream = IncomingStreamCache.find(owner, file, kind);
            if (stream != null) uri = stream.uri();
        } else {
            Owned owned = OWNED.get(file);
            if (owned != null && owned.owner.equals(owner) && owned.file != null) {
                uri = Uri.fromFile(owned.file);
            }
        }
        if (uri == null) return failure("FILE_NOT_OWNED");
        long id = allocateRequestId();
        // The id is allocated before binding so the bind records the request a release must name.
        if (id <= 0 || !bindMedia(peer, id, request.remote)) {
            // A refused start retires the owner's stream cache entries.
            if (stream != null) IncomingStreamCache.retireOwner(owner);
            return failure(id <= 0 ? "REQUEST_ID_EXHAUSTED" : "DEVICE_BUSY");
        }
        Local record = new Local(id, owner, file, kind, true, wall, stream, videoMode,
                body.optBoolean("defer_video_start"));
        // Peer records always play in a room tile.
        record.room = true;
        // Registered before the tile starts so its callbacks find the record.
        register(record);
        JSONObject started = MirrorRoom.beginFile(context, owner, id, uri, kind, wall, stream);
        if (!started.optBoolean("ok")) {
            String reason = started.optString("reason", "DISPATCH_UNKNOWN");
            // An unknown dispatch may still open the tile, so the record stays to be stopped.
            if (reason.contains("UNKNOWN")) localMediaCleanupUnknown(id);
            else localStartFailed(id, reason);
            return failure(reason);
        }
        return ok().put("request_id", id).put("state", "REQUESTED")
                .put("stream_file", offer == null ? null : file)
                .put("initial_clock_received_ns", request.receivedNs)
                .put("initial_clock_reply_ns", SystemClock.elapsedRealtimeNanos());
    }

    private static JSONObject stopFile(String owner, long id) throws JSONException {
        Local record;
        synchronized (LOCK) {
            record = LOCALS.get(id);
            // Unknown ids, other owners' records and tokens with no authority all get the same
            // answer.
            if (!fileOwner(owner) || record == null || !record.owner.equals(owner)) {
                return failure("REQUEST_NOT_FOUND");
            }
        }
        // Stopped outside LOCK; the state is read again after, so a record closed by the stop
        // reports CLOSED.
        stopRecord(record);
        synchronized (LOCK) {
            return ok().put("request_id", id)
                    .put("state", record.closed ? "CLOSED" : "STOP_REQUESTED");
        }
    }

    private static JSONObject upload(Request request, String owner) throws JSONException {
        Context context = MainActivity.appContext();
        String name = request.headers.get("x-filename");
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // Only the text after the last dot is kept, lowercased; the rest of the client's name is
        // never stored.
        String extension = dot < 0 ? null : name.substring(dot + 1).toLowerCase(Locale.US);
        // The filename header is parsed before authorization is checked, but nothing is written
        // until both checks pass.
        if (peer(owner) == null || context == null) return failure("PEER_AUTH_REQUIRED");
        if (!MediaFilePolicy.extension(extension)) return failure("INVALID_MEDIA_NAME");
        String file = "relay-" + UUID.randomUUID() + "." + extension;
        try {
            // The length comes from the raw header, through MediaFilePolicy.
            long length = MediaFilePolicy.contentLength(request.headers.get("content-length"));
            // Each chunk renews the lease, so a long upload does not expire its controller.
            File stored = receiveFile(context, file, request.in, length, () -> {
                touch(owner);
                return peerControllerAuthorized(owner);
            });
            // Stored under the generated name; the reply tells the client which name to start.
            OWNED.put(file, new Owned(owner, new RelayMediaSource(stored), stored));
            return ok().put("file", file).put("bytes", stored.length());
        } catch (IOException | RuntimeException failed) {
            return failure("UPLOAD_FAILED");
        }
    }

    /**
     * The replay-safe release: the same request always gets the same receipt. A controller this
     * process never issued gets a terminal receipt when the request names an earlier process of
     * this installation, whose media went with it.
     */
    private static JSONObject release(String owner, JSONObject body, Context context)
            throws JSONException {
        String lease = body.optString("lease_id"), nonce = body.optString("cleanup_nonce");
        long id = PeerReleaseReceipts.exactRequestId(body.opt("request_id"));
        long now = SystemClock.elapsedRealtime();
        String installation = FlexGoDeviceIdentity.installId(context);
        // A request that already has a receipt is answered from it before any state is checked.
        PeerReleaseReceipts.Receipt receipt = RECEIPTS.find(owner, lease, id, nonce, now, false);
        if (receipt != null) return receipt(receipt, context);
        Peer peer = owner == null ? null : PEERS.get(owner);
        if (peer == null) {
            // Without a peer this process issued, a receipt comes only from the retirement check,
            // which compares the request's installation and generation with this process.
            receipt = ReceiverProcessRetirement.terminalReceipt(RECEIPTS, owner, lease, id, nonce,
                    body.optString("receiver_installation", null),
                    body.optString("receiver_generation", null), installation,
                    FlexGoDeviceIdentity.instanceId(), false, now);
            return receipt == null ? releaseFailure("PEER_AUTH_REQUIRED")
                    : receipt(receipt, context).put("receiver_process_retired", true)
                    .put("retired_receiver_generation", body.optString("receiver_generation"));
        }
        // Any field that fails validation or a lease that differs from the peer's ends it here.
        if (!PeerReleaseReceipts.validRequest(owner, lease, id, nonce) || !peer.lease.equals(lease)) {
            return releaseFailure("RELEASE_IDENTITY_MISMATCH");
        }
        String quality = null;
        synchronized (peer) {
            PeerReleaseReceipts.Closure closure = peer.closure;
            // A request that was never bound (its start failed) has nothing left open.
            if (id != closure.requestId && !(closure.mediaClosed && (id == 0 || id > closure.requestId))) {
                return releaseFailure("RELEASE_REQUEST_MISMATCH");
            }
            // Release waits until the media actually closed.
            if (!closure.mediaClosed) return releaseFailure("RECEIVER_NOT_RELEASED");
            // The nonce is tied to the bound request, so a different nonce for it is refused.
            if (!closure.bindNonce(closure.requestId, nonce)) {
                return releaseFailure("CLEANUP_NONCE_MISMATCH");
            }
            // Quality events go out only when the client asked with "q" and the snapshot is for
            // this request.
            if (body.has("q") && peer.quality != null && peer.qualityId == id) {
                byte[] events = peer.quality.encode(now);
                if (events != null) quality = Base64.encodeToString(events, Base64.NO_WRAP);
            }
        }
        // Revoked outside the peer's monitor, after all checks passed.
        revoke(peer);
        // The receipt is stored so a repeat of this request returns it unchanged.
        return receipt(RECEIPTS.released(owner, lease, id, nonce, now, quality), context);
    }

    private static JSONObject receipt(PeerReleaseReceipts.Receipt receipt, Context context)
            throws JSONException {
        // Both flags report true for each receipt issued here, including replays and retirements.
        return ok().put("schema", PeerReleaseReceipts.SCHEMA).put("state", "DISCONNECTED")
                .put("lease_id", receipt.leaseId).put("request_id", receipt.requestId)
                .put("cleanup_nonce", receipt.cleanupNonce).put("receipt_id", receipt.receiptId)
                .put("lease_released", true).put("media_closed", true)
                .put("receiver_installation", FlexGoDeviceIdentity.installId(context))
                .put("receiver_generation", FlexGoDeviceIdentity.instanceId())
                .put("q", receipt.quality);
    }

    private static JSONObject releaseFailure(String reason) throws JSONException {
        // Failures carry the receipt schema so clients parse them the same way.
        return failure(reason).put("schema", PeerReleaseReceipts.SCHEMA);
    }

    /** configure, status, stop, sample and correct, for the record's owner token. */
    private static JSONObject videoSync(String action, String owner, JSONObject body,
                                        Request request) {
        // Only owners of file records may sync; a missing body is refused the same way.
        if (body == null || !fileOwner(owner)) return failure("SYNC_AUTH_REQUIRED");
        long id = body.optLong("request_id"), generation = body.optLong("generation");
        String group = body.optString("group_id");
        switch (action) {
            case "configure": {
                // Configure samples first, with no permit, and passes the sample on only if it
                // succeeded.
                JSONObject sample = SYNC_HOST.sample(owner, id, null);
                return sample.optBoolean("ok")
                        ? WallVideoSyncCoordinator.configure(owner, body, sample, SYNC_HOST) : sample;
            }
            case "status":
                return WallVideoSyncCoordinator.status(owner, id, group, generation);
            case "stop":
                return WallVideoSyncCoordinator.stop(owner, id, group, generation);
            case "sample":
            case "correct": {
                boolean correction = "correct".equals(action);
                // Sample and correct each need a permit for this group and generation from the
                // caller's address.
                WallVideoSyncCoordinator.Permit permit = WallVideoSyncCoordinator.permit(owner, id,
                        group, generation, request.remote, correction);
                if (permit == null) return failure("SYNC_NOT_CURRENT");
                if (!correction) return SYNC_HOST.sample(owner, id, permit);
                Boolean room = room(owner, id);
                if (room == null) return failure("FILE_NOT_CURRENT");
                // Corrections get the request's arrival time so the player can allow for its age.
                return room ? MirrorRoom.correctFile(owner, id, body, permit, request.receivedNs)
                        : MediaContentActivity.correctLocalVideo(owner, id, group, generation, body,
                        permit, request.receivedNs);
            }
            default:
                // Unknown actions return null, which each caller handles in its own way.
                return null;
        }
    }

    /** Every JSON reply carries the arrival and reply times that the start plans sample. */
    private static void reply(Request request, JSONObject value) throws IOException {
        byte[] body;
        try {
            // The caller's object is changed in place before encoding.
            value.put("readiness_clock_received_ns", request.receivedNs)
                    .put("readiness_clock_reply_ns", SystemClock.elapsedRealtimeNanos());
            body = value.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException failed) {
            body = failure("ENCODING_FAILED").toString().getBytes(StandardCharsets.UTF_8);
        }
        // The client refuses bodies over 8192 bytes.
        if (body.length > MAX_REPLY) {
            // The swap keeps the reply within what the client accepts.
            body = failure("RESPONSE_TOO_LARGE").toString().getBytes(StandardCharsets.UTF_8);
        }
        write(request.socket, body, "application/json");
    }

    private static void write(Socket socket, byte[] body, String type) throws IOException {
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        // Every reply sent here is 200 OK; failures are reported in the body.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static void empty(Socket socket, String status) throws IOException {
        OutputStream out = socket.getOutputStream();
        // A status-only reply with an empty body, used for 400 and 404.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String secret(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        // Two lowercase hex digits per byte. Example: byte 0xA3, held as -93, gives 'a' from (-93
        // >>> 4) & 15 = 10 and '3' from -93 & 15.
        StringBuilder text = new StringBuilder(bytes * 2);
        for (byte item : value) {
            text.append(Character.forDigit((item >>> 4) & 15, 16)).append(Character.forDigit(item & 15, 16));
        }
        return text.toString();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("ok", true);
    }

    private static JSONObject failure(String reason) {
        try {
            // Never throws; on a JSON error it returns an empty object instead.
            return new JSONObject().put("ok", false).put("reason", reason);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }
}
