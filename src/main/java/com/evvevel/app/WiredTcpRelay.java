/*
 * Runs per-reservation TCP relays on a wired network. Each relay receives framed media from one
 * upstream source and forwards it to a fixed set of reserved leaf addresses. reserve()
 * authenticates an invitation, checks bandwidth and heap headroom against the other live sessions,
 * and registers a Session in the shared SESSIONS map under LOCK. It then starts the session's
 * worker thread, which owns every socket and runs one poll loop: connect upstream once activated,
 * accept leaves and an owner control connection, read frames, fan them out, and keep memory
 * bounded. control() lets the owner activate, relayout, stop or query a session, and each
 * authenticated call renews the lease the worker enforces. Sessions stay in the map after retiring
 * and are pruned by later reservations once ten minutes have passed.
 */
package com.evvevel.app;

import android.net.Network;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Per-reservation relay bound to a wired network: an application-level TCP
// byte relay between one upstream source and the reserved leaves.

final class WiredTcpRelay {
    /**
     * Holds only static entry points and nested types, so it is never instantiated.
     */
    private WiredTcpRelay() {}

    /**
     * The worker fails the session with OWNER_LEASE_EXPIRED if ownerTouched is not refreshed
     * within this window. It is refreshed by control() calls and by hellos and pings on the
     * owner's control connection.
     */
    private static final long OWNER_LEASE_MS = 6_000;
    /**
     * Per-peer cap on bytes read or written in one poll round, so one busy socket cannot starve
     * the others in the single worker loop; 131,072 bytes is 128 KiB.
     */
    private static final int FAIR_BYTES = 131_072;
    /**
     * Keyed by relay_id in insertion order and guarded by LOCK; it also holds retired sessions
     * until a later reserve() prunes them.
     */
    private static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
    /**
     * Guards SESSIONS only; per-session state relies on volatile fields, the session's own
     * monitor, or confinement to its worker thread.
     */
    private static final Object LOCK = new Object();

    /**
     * Every rejection returns {ok:false, reason}, and any unexpected exception becomes
     * OPTIONAL_RELAY_RESERVATION_UNAVAILABLE. On success the session's snapshot is returned with
     * its relay_token added. Repeating an identical request returns the same token.
     */
    static JSONObject reserve(JSONObject request, String ownerAddress) {
        Session created = null;
        try {
            // The invitation credential is checked before any other request field is examined.
            if (request == null || !RelayPairing.sameCredential(
                    RelayPeerIdentity.advertisedInvitation(), request.optString("invitation")))
                return failure("INVITATION_INVALID");
            String id = request.optString("relay_id");
            String listen = request.optString("listen_address");
            // The relay id must be exactly 32 lowercase hex characters, and both the owner and
            // listen addresses must pass the unicast test.
            if (!id.matches("[0-9a-f]{32}") || !LanIp.unicast(ownerAddress) ||
                    !LanIp.unicast(listen))
                return failure("INVALID_RESERVATION");
            // getJSONArray throws on a missing array and addresses() throws on a bad entry, so
            // both end in the generic failure; duplicate addresses collapse in the set.
            Set<String> leaves = addresses(request.getJSONArray("leaves"));
            Set<String> parents = addresses(request.getJSONArray("parents"));
            if (leaves.isEmpty() || parents.isEmpty())
                return failure("EMPTY_RESERVATION");
            int kbps = request.optInt("stream_kbps", 0);
            // The upper bound keeps kbps times the leaf count within int range. For example, with
            // 4 leaves kbps may be at most 536,870,911.
            if (kbps <= 0 || kbps > Integer.MAX_VALUE / Math.max(1, leaves.size()))
                return failure("INVALID_RATE");
            RelayNetworkFacts.Snapshot now =
                    RelayNetworkFacts.observe(MainActivity.appContext());
            RelayNetworkFacts.Link link = now.wired(listen);
            if (link == null)
                return failure("OPTIONAL_WIRED_ROUTE_UNAVAILABLE");
            // Re-forms the listen address with the wired interface's index attached; this scoped
            // form is what the session binds, stores and compares on replay.
            listen = LanIp.text(LanIp.onInterface(
                    LanIp.parse(LanIp.withoutZone(listen)),
                    LanIp.interfaceIndex(link.iface)));
            // The memory budget is one twelfth of the maximum heap, clamped to 8–24 MiB. A 192 MiB
            // heap gives 16 MiB, 64 MiB gives the 8 MiB floor, and 512 MiB gives the 24 MiB cap.
            long memory = Math.max(8L << 20, Math.min(24L << 20,
                    Runtime.getRuntime().maxMemory() / 12));
            // Bandwidth is reserved for each leaf except the relay's own address when it is listed
            // as a leaf. For example, 3 leaves including the listen address at 2,000 kbps reserve
            // 4,000 kbps. The zone is stripped because leaves hold unscoped text.
            long reserved = (long) kbps * Math.max(0, leaves.size() -
                    (leaves.contains(LanIp.withoutZone(listen)) ? 1 : 0));
            synchronized (LOCK) {
                // A reused id is accepted only when every parameter matches, including the derived
                // reservation, and then the existing token is handed back.
                Session existing = SESSIONS.get(id);
                if (existing != null) {
                    return existing.ownerAddress.equals(ownerAddress) &&
                            existing.listenAddress.equals(listen) &&
                            existing.leaves.equals(leaves) &&
                            existing.parents.equals(parents) &&
                            existing.reservedKbps == reserved ?
                            existing.snapshot().put("relay_token", existing.token) :
                            failure("RESERVATION_ID_ALREADY_USED");
                }
                long active = 0;
                long retainedMemory = 0;
                // Retired sessions neither consume bandwidth nor memory and are removed once
                // retired for more than 600,000 ms (ten minutes). Live sessions add memory
                // regardless of network, but add bandwidth only when they share this link's
                // network.
                Iterator<Session> iterator = SESSIONS.values().iterator();
                while (iterator.hasNext()) {
                    Session old = iterator.next();
                    if (old.retired.getCount() == 0) {
                        if (SystemClock.elapsedRealtime() - old.retiredMs > 600_000L)
                            iterator.remove();
                        continue;
                    }
                    if (old.link.network.equals(link.network))
                        active += old.reservedKbps;
                    retainedMemory += old.memoryBudget;
                }
                // Capacity is converted from Mbps to kbps. When it is not finite, the bandwidth
                // check is skipped. The request's best_effort_overload flag also bypasses it.
                double capacity = WifiAudienceBudget.uploadMbps(link.route,
                        RelayCalibration.measuredUpload(link)) * 1000.0;
                long payload = ShareService.estimatedMediaPayloadKbps(
                        link.addresses);
                // Already-estimated media payload on these addresses counts against the same
                // capacity, with negative estimates treated as zero.
                if (Double.isFinite(capacity) && active + reserved +
                        Math.max(0, payload) > capacity &&
                        !request.optBoolean("best_effort_overload"))
                    return failure("CAPACITY_RESERVED");
                // All live budgets plus the new one must fit in half the heap the snapshot reports
                // as remaining.
                if (retainedMemory + memory > now.heapRemaining / 2)
                    return failure("RELAY_MEMORY_RESERVED");
                // The constructor already binds and listens. If it throws, created is still null
                // and only the generic failure is returned.
                created = new Session(id, ownerAddress, listen, link, leaves,
                        parents, memory, reserved);
                SESSIONS.put(id, created);
                try {
                    // If the thread cannot start, its finally block will never run, so
                    // registration is undone and the session is retired by hand here.
                    created.worker.start();
                } catch (RuntimeException | Error e) {
                    SESSIONS.remove(id);
                    created.listenerOwner.close();
                    created.retiredMs = SystemClock.elapsedRealtime();
                    created.retired.countDown();
                    throw e;
                }
                // The token is disclosed only here and on an identical replay.
                return created.snapshot().put("relay_token", created.token);
            }
        } catch (Exception ignored) {
            // If a session was already created, finish() asks its worker to stop; the caller only
            // sees a generic failure.
            if (created != null) created.finish();
            return failure("OPTIONAL_RELAY_RESERVATION_UNAVAILABLE");
        }
    }

    /**
     * Authenticates by requiring the caller to be on the owner's route and to hold the session
     * token. Unknown ids and bad credentials share one reason. Any exception becomes
     * RELAY_CONTROL_UNKNOWN.
     */
    static JSONObject control(String action, String token, JSONObject request,
            String remoteAddress) {
        try {
            if (request == null) return failure("INVALID_REQUEST");
            Session session;
            synchronized (LOCK) {
                session = SESSIONS.get(request.optString("relay_id"));
            }
            if (session == null || !LanIp.sameRoute(session.ownerAddress, remoteAddress) ||
                    !RelayPairing.sameCredential(session.token, token))
                return failure("RELAY_AUTH_REQUIRED");
            // The lease is refreshed before dispatch, so even a plain status call keeps the
            // session alive.
            session.ownerTouched = SystemClock.elapsedRealtime();
            if ("activate".equals(action)) {
                // The host is normalised to the same unscoped printed form addresses() stored, so
                // the parents lookup compares like with like; the port defaults to 48765.
                String host = LanIp.withoutZone(LanIp.text(
                        LanIp.parse(LanIp.withoutZone(request.optString("host")))));
                String code = request.optString("code");
                int port = request.optInt("port", 48765);
                if (!session.parents.contains(host) || !LanIp.sameFamily(
                        host, session.listenAddress) ||
                        !code.matches("[0-9]{6}") || port < 1 || port > 65535)
                    return failure("FROZEN_UPSTREAM_MISMATCH");
                // Under the session monitor, repeating the same activation succeeds while a
                // different upstream is refused once active. A stopped session cannot be
                // activated. The worker notices active on its next loop and connects.
                synchronized (session) {
                    if (session.active && (!host.equals(session.upstreamAddress) ||
                            port != session.upstreamPort || !code.equals(session.code)))
                        return failure("RELAY_ALREADY_ACTIVE");
                    if (session.stop) return failure("RELAY_RETIRED");
                    session.upstreamAddress = host;
                    session.upstreamPort = port;
                    session.code = code;
                    session.active = true;
                }
                RelayBeacon.changed();
            } else if ("layout".equals(action)) {
                // A missing revision reads as 0, which never exceeds the initial revision, so it
                // is ignored. A missing assignments object throws into the generic failure.
                long revision = request.optLong("revision");
                JSONObject assignments = request.getJSONObject("assignments");
                synchronized (session) {
                    // Only strictly newer revisions replace the layout; the string round trip
                    // stores a separate JSONObject from the request's.
                    if (revision > session.layout.revision)
                        session.layout = new Layout(new JSONObject(
                                assignments.toString()), revision);
                }
            } else if ("stop".equals(action)) {
                // Signals the worker and waits up to 700 ms for it to retire, so the returned
                // snapshot usually reports retired; after the timeout it returns anyway.
                session.finish();
                session.retired.await(700, TimeUnit.MILLISECONDS);
            } else if (!"status".equals(action)) {
                return failure("UNKNOWN_RELAY_ACTION");
            }
            return session.snapshot();
        } catch (Exception ignored) {
            return failure("RELAY_CONTROL_UNKNOWN");
        }
    }

    /**
     * True while any session has been activated and not yet told to stop.
     */
    static boolean forwarding() {
        synchronized (LOCK) {
            for (Session session : SESSIONS.values())
                if (session.active && !session.stop) return true;
            return false;
        }
    }

    /**
     * Sums reservations of sessions not yet retired on the given network, matching the bandwidth
     * accounting reserve() applies.
     */
    static long reservedPayloadKbps(Network network) {
        synchronized (LOCK) {
            long sum = 0;
            for (Session session : SESSIONS.values())
                if (session.retired.getCount() != 0 &&
                        session.link.network.equals(network))
                    sum += session.reservedKbps;
            return sum;
        }
    }

    /**
     * Only signals each worker; it does not wait, and the sessions stay in the map until pruned.
     */
    static void stopAll() {
        synchronized (LOCK) {
            for (Session session : SESSIONS.values()) session.finish();
        }
    }

    /**
     * One reservation's listener, upstream connection and leaves. The peers list, clock proxies,
     * cached welcome and config frames, and the GOP cache are touched only by the worker thread.
     * Other threads read the volatile status fields through snapshot().
     */
    private static final class Session implements Runnable {
        final String id, ownerAddress, listenAddress, token;
        final RelayNetworkFacts.Link link;
        final RelayGopCache gop;
        final Set<String> leaves, parents;
        final long memoryBudget, reservedKbps;
        final RelaySocketFlags.Owned listenerOwner;
        final FileDescriptor listener;
        final int port;
        final Thread worker;
        /**
         * Counted down exactly once, by the worker's finally block or by reserve() when start
         * fails; getCount() == 0 means retired.
         */
        final CountDownLatch retired = new CountDownLatch(1);
        volatile boolean stop, active, boundAddressLost;
        /**
         * These counters are written by the worker (retiredMs also by reserve() on start failure)
         * and are volatile so snapshot() on other threads sees recent values.
         */
        volatile long sentBytes, receivedBytes, videoFrames, droppedLeaves,
                controlSentBytes, retiredMs;
        volatile int sequence, controlConnections;
        volatile long ownerTouched = SystemClock.elapsedRealtime();
        volatile String state = "RESERVED", reason = "none", upstreamAddress, code;
        volatile int upstreamPort;
        /**
         * Replaced wholesale under the session monitor by control(); the worker reads the
         * reference once per layout frame.
         */
        volatile Layout layout = new Layout(new JSONObject(), 0);
        volatile long firstVideoMs = -1, firstKeyframeMs = -1;
        volatile String configDigest = "", welcomeSession = "";
        volatile Peer source;
        final List<Peer> peers = new ArrayList<>();
        final Map<Long, ClockRequest> clocks = new HashMap<>();
        RelayTcpWire.Frame welcome, config;
        /**
         * Proxy clock ids count down from -1, so each one handed out in a session is distinct.
         * lastHeartbeat starts at 0, so the first heartbeat fires on the first loop after the
         * source is set.
         */
        long nextClock = -1, lastHeartbeat;

        /**
         * Binds the listener to the listen address with port 0 so the kernel picks the port, which
         * is then read back. The backlog is at least 16 or the leaf count. The socket is closed if
         * any step fails, and the thread is created but not started.
         */
        Session(String id, String ownerAddress, String listenAddress,
                RelayNetworkFacts.Link link, Set<String> leaves,
                Set<String> parents, long memoryBudget, long reservedKbps)
                throws Exception {
            this.id = id;
            this.ownerAddress = ownerAddress;
            this.listenAddress = listenAddress;
            this.link = link;
            this.leaves = Collections.unmodifiableSet(leaves);
            this.parents = Collections.unmodifiableSet(parents);
            this.memoryBudget = memoryBudget;
            this.reservedKbps = reservedKbps;
            // A fresh 64-character hex token per session, compared later by control() and by
            // control-connection hellos.
            token = randomToken();
            gop = new RelayGopCache(memoryBudget);
            InetAddress bind = LanIp.parse(listenAddress);
            RelaySocketFlags.Owned owner = socket(link, bind);
            try {
                Os.bind(owner.fd, bind, 0);
                Os.listen(owner.fd, Math.max(16, leaves.size()));
                listenerOwner = owner;
                listener = listenerOwner.fd;
                port = ((InetSocketAddress) Os.getsockname(listenerOwner.fd))
                        .getPort();
            } catch (Exception e) {
                owner.close();
                throw e;
            }
            worker = new Thread(this, "flexgo-wired-relay");
            worker.setDaemon(true);
        }

        /**
         * Builds the status reply from volatile fields and is safe to call from any thread. The
         * binding text only varies with whether the link label is ETHERNET.
         */
        JSONObject snapshot() throws JSONException {
            return new JSONObject()
                    .put("ok", true).put("schema", "flexgo-wired-relay/1")
                    .put("relay_id", id).put("state", state)
                    .put("reason", reason).put("listen_address", listenAddress)
                    .put("port", port).put("network_handle",
                            link.network.getNetworkHandle()).put("binding",
                            "ETHERNET".equals(link.label) ?
                            "ETHERNET_NETWORK_BEFORE_LISTEN_AND_UPSTREAM_CONNECT" :
                            "WIRED_NETWORK_BEFORE_LISTEN_AND_UPSTREAM_CONNECT")
                    .put("source_subscriptions", source == null ? 0 : 1)
                    .put("active", active).put("retired", retired.getCount() == 0)
                    .put("received_wire_bytes", receivedBytes)
                    .put("sent_wire_bytes", sentBytes)
                    .put("received_video_frames", videoFrames)
                    .put("control_connections", controlConnections)
                    .put("sent_control_bytes", controlSentBytes)
                    .put("source_sequence", sequence)
                    .put("first_video_elapsed_ms", firstVideoMs)
                    .put("first_keyframe_elapsed_ms", firstKeyframeMs)
                    .put("config_sha256", configDigest)
                    .put("source_session", welcomeSession)
                    .put("dropped_leaf_connections", droppedLeaves)
                    .put("reserved_payload_kbps", reservedKbps)
                    .put("layout_revision", layout.revision)
                    .put("scope", "APPLICATION_TCP_BYTES_NOT_IP_RETRANSMISSIONS_OR_OPTICAL_PRESENTATION");
        }

        /**
         * Does not wait. The worker sees stop at its next loop check, which comes within the 100
         * ms poll timeout, and the interrupt breaks a blocked poll.
         */
        void finish() {
            stop = true;
            worker.interrupt();
        }

        /**
         * Each loop round checks the lease and the link, connects upstream if needed, polls, and
         * accepts. It then services the peers, prunes closed ones, bounds memory, heartbeats and
         * expires clock proxies. Any exception ends the whole session.
         */
        @Override public void run() {
            ScheduledExecutorService linkMonitor = null;
            try {
                InetAddress identity = LanIp.parse(listenAddress);
                linkMonitor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread t = new Thread(runnable, "Muplex-relay-link");
                    t.setDaemon(true);
                    return t;
                });
                // Checks every 200 ms whether the bound address has left the link; it only sets a
                // flag, and the loop throws on its next pass.
                linkMonitor.scheduleWithFixedDelay(() -> {
                    if (!stop && RelayNetworkFacts.lostBoundAddress(
                            MainActivity.appContext(), link, identity))
                        boundAddressLost = true;
                }, 0, 200, TimeUnit.MILLISECONDS);
                while (!stop) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - ownerTouched > OWNER_LEASE_MS)
                        throw new IOException("OWNER_LEASE_EXPIRED");
                    if (boundAddressLost)
                        throw new IOException("BOUND_WIRED_LINK_LOST");
                    if (active && source == null) connectUpstream();
                    // Works on a copy because accept() and connectUpstream() add peers mid-round.
                    // Poll slot i + 1 matches current index i, and newly added peers are first
                    // polled next round.
                    ArrayList<Peer> current = new ArrayList<>(peers);
                    StructPollfd[] pollers = new StructPollfd[current.size() + 1];
                    pollers[0] = poll(listener, OsConstants.POLLIN);
                    for (int i = 0; i < current.size(); i++) {
                        Peer p = current.get(i);
                        pollers[i + 1] = poll(p.fd, OsConstants.POLLIN |
                                (p.queue.isEmpty() ? 0 : OsConstants.POLLOUT));
                    }
                    try {
                        Os.poll(pollers, 100);
                    } catch (ErrnoException e) {
                        // EINTR is retried, and any other poll error fails the session unless a
                        // stop was already requested.
                        if (stop) break;
                        if (e.errno != OsConstants.EINTR) throw e;
                        continue;
                    }
                    if ((pollers[0].revents & OsConstants.POLLIN) != 0) accept();
                    for (int i = 0; i < current.size(); i++) {
                        Peer p = current.get(i);
                        // A peer may already have been closed earlier this round, for example by a
                        // newer hello from the same leaf address.
                        if (p.closed) continue;
                        try {
                            short revents = pollers[i + 1].revents;
                            if ((revents & OsConstants.POLLIN) != 0) read(p);
                            if (!p.closed && (revents & OsConstants.POLLOUT) != 0)
                                write(p);
                            if (!p.closed && (revents & (OsConstants.POLLERR |
                                    OsConstants.POLLHUP | OsConstants.POLLNVAL)) != 0)
                                throw new IOException("TCP_PEER_CLOSED");
                            // An unauthorised peer must send its hello within 5 s of connecting.
                            // Queued output must make progress within 2.5 s of the queue last
                            // becoming non-empty or of the last successful write.
                            if ((!p.authorized && now - p.lastRead > 5_000) ||
                                    (!p.queue.isEmpty() && now - p.lastWrite > 2_500))
                                throw new IOException("PEER_PROGRESS_DEADLINE");
                        } catch (Exception failure) {
                            // A failure on the upstream socket fails the whole session; a leaf or
                            // control failure drops only that peer.
                            if (p.upstream) throw failure;
                            p.close();
                            droppedLeaves++;
                        }
                    }
                    peers.removeIf(p -> p.closed);
                    int control = 0;
                    for (Peer p : peers)
                        if (p.control && !p.closed) control++;
                    controlConnections = control;
                    boundMemory();
                    // Heartbeats go out at most every 200 ms, and only once an upstream source
                    // exists.
                    if (source != null && now - lastHeartbeat >= 200) {
                        lastHeartbeat = now;
                        heartbeat(now);
                    }
                    // Proxied clock pings are forgotten after 2 s or as soon as the asking leaf
                    // closes.
                    clocks.entrySet().removeIf(e -> e.getValue().peer.closed ||
                            now - e.getValue().at > 2_000);
                }
            } catch (Exception failure) {
                // A failure after a stop request is not recorded, so a requested stop ends as
                // CLOSED rather than FAILED.
                if (!stop) {
                    reason = failure.getMessage() == null ?
                            failure.getClass().getSimpleName() : failure.getMessage();
                    state = "FAILED";
                }
            } finally {
                stop = true;
                active = false;
                if (linkMonitor != null) linkMonitor.shutdownNow();
                listenerOwner.close();
                for (Peer p : peers) p.close();
                peers.clear();
                source = null;
                clocks.clear();
                gop.clear();
                welcome = null;
                config = null;
                if (!"FAILED".equals(state)) state = "CLOSED";
                // retiredMs is written before the latch opens, so any thread that sees the session
                // as retired also reads its retirement time.
                retiredMs = SystemClock.elapsedRealtime();
                retired.countDown();
            }
        }

        /**
         * The socket is bound to the relay's listen address on the wired network before
         * connecting, so upstream traffic leaves from that address. EINPROGRESS is treated as a
         * pending connect. This blocks the worker loop for up to 1.8 s.
         */
        private void connectUpstream() throws Exception {
            InetAddress bind = LanIp.parse(listenAddress);
            RelaySocketFlags.Owned owner = socket(link, bind);
            FileDescriptor fd = owner.fd;
            try {
                Os.bind(fd, bind, 0);
                InetAddress destination = LanIp.onInterface(
                        LanIp.parse(upstreamAddress),
                        LanIp.interfaceIndex(link.iface));
                try {
                    Os.connect(fd, destination, upstreamPort);
                } catch (ErrnoException e) {
                    if (e.errno != OsConstants.EINPROGRESS) throw e;
                }
                long deadline = SystemClock.elapsedRealtime() + 1_800;
                while (!stop) {
                    try {
                        // getpeername succeeds only once the connection is established, so it is
                        // retried after 50 ms polls until the deadline.
                        Os.getpeername(fd);
                        break;
                    } catch (ErrnoException notReady) {
                        if (SystemClock.elapsedRealtime() >= deadline)
                            throw new IOException("UPSTREAM_CONNECT_DEADLINE");
                        Os.poll(new StructPollfd[]{poll(fd, OsConstants.POLLOUT)}, 50);
                    }
                }
                if (stop) throw new IOException("STOPPED");
                // The upstream peer is trusted without a hello of its own. The relay's hello
                // carrying the activation code is queued first, so it is the first frame written.
                Peer p = new Peer(owner, true, upstreamAddress);
                p.authorized = true;
                p.offer(RelayTcpWire.control(1,
                        new JSONObject().put("code", code)
                                .put("tcp_video_version", 1)
                                .put("live_edge_version", 1)
                                .put("client", "FlexGo relay")
                                .put("wall_id", "relay-" + id)));
                peers.add(p);
                source = p;
                state = "CONNECTING";
            } catch (Exception e) {
                owner.close();
                throw e;
            }
        }

        /**
         * Any address that is neither a reserved leaf nor the owner's host is closed silently. A
         * descriptor that cannot be taken over counts as a dropped leaf.
         */
        private void accept() throws Exception {
            FileDescriptor raw;
            try {
                raw = Os.accept(listener, null);
            } catch (ErrnoException e) {
                if (!wouldBlock(e)) throw e;
                return;
            }
            RelaySocketFlags.Owned owner;
            try {
                owner = RelaySocketFlags.consume(raw);
            } catch (Exception ownershipFailure) {
                droppedLeaves++;
                return;
            }
            FileDescriptor client = owner.fd;
            try {
                options(client);
                String address = LanIp.withoutZone(LanIp.text(((InetSocketAddress)
                        Os.getpeername(client)).getAddress()));
                if (!leaves.contains(address) && !LanIp.sameHost(ownerAddress, address))
                    throw new IOException("PEER_NOT_RESERVED");
                peers.add(new Peer(owner, false, address));
            } catch (Exception e) {
                owner.close();
            }
        }

        /**
         * Alternates between draining complete frames and reading more bytes, capped at FAIR_BYTES
         * of new data per call. Frames already buffered are always processed before the budget
         * check. The buffer limit is narrowed for the read and restored in finally, even on error.
         */
        private void read(Peer p) throws Exception {
            int budget = FAIR_BYTES;
            while (!p.closed) {
                RelayTcpWire.Frame complete = p.reader.take();
                if (complete != null) {
                    received(p, complete);
                    continue;
                }
                if (budget <= 0) return;
                ByteBuffer b = p.reader.destination();
                int old = b.limit();
                ((Buffer) b).limit(Math.min(old, b.position() + budget));
                int read;
                try {
                    read = Os.read(p.fd, b);
                } catch (ErrnoException e) {
                    if (wouldBlock(e) || e.errno == OsConstants.EINTR) return;
                    throw e;
                } finally {
                    ((Buffer) b).limit(old);
                }
                // A zero-byte read is end of stream, which the caller turns into closing this peer
                // or failing the session.
                if (read == 0) throw new IOException("TCP_EOF");
                budget -= read;
                p.lastRead = SystemClock.elapsedRealtime();
                if (p.upstream) receivedBytes += read;
            }
        }

        /**
         * Writes from the head cursor until the budget is spent or the socket would block; the
         * writer returns 0 for EAGAIN or EINTR, which ends this round.
         */
        private void write(Peer p) throws Exception {
            int budget = FAIR_BYTES;
            while (budget > 0 && !p.queue.isEmpty()) {
                RelayTcpWire.Cursor c = p.queue.peek();
                int wrote = c.write((b, o, l) -> {
                    try {
                        return Os.write(p.fd, b, o, l);
                    } catch (ErrnoException e) {
                        if (wouldBlock(e) || e.errno == OsConstants.EINTR) return 0;
                        throw new IOException(e);
                    }
                }, budget);
                if (wrote == 0) return;
                budget -= wrote;
                // queued tracks unsent bytes, so it is lowered by what was actually written.
                // Control-connection bytes and leaf bytes are counted separately, and bytes sent
                // upstream are not counted.
                p.queued -= wrote;
                p.lastWrite = SystemClock.elapsedRealtime();
                if (p.control) controlSentBytes += wrote;
                else if (!p.upstream) sentBytes += wrote;
                if (!c.pending()) p.queue.remove();
            }
        }

        /**
         * Dispatches by peer role. A non-upstream peer's first frame must be a type 1 hello, which
         * makes it either the owner's control connection or a media leaf. After that, each role
         * accepts only its own frame types.
         */
        private void received(Peer p, RelayTcpWire.Frame f) throws Exception {
            if (!p.upstream) {
                JSONObject json = f.json();
                if (!p.authorized) {
                    if (f.type != 1)
                        throw new IOException("HELLO_REQUIRED");
                    if (json.optInt("relay_control_version") == 1) {
                        if (!RelayPeerRole.control(
                                LanIp.withoutZone(ownerAddress), p.address, id,
                                json.optString("relay_id"), token,
                                json.optString("relay_token"), 1))
                            throw new IOException("CONTROL_OWNER_REJECTED");
                        // Only one control connection is kept; a newly accepted one closes any
                        // earlier one, and its reply is a type 2 snapshot.
                        for (Peer old : peers)
                            if (old != p && old.control) old.close();
                        p.control = true;
                        p.authorized = true;
                        ownerTouched = SystemClock.elapsedRealtime();
                        p.offer(RelayTcpWire.control(2, snapshot()));
                        return;
                    }
                    // A leaf is admitted only if its address is reserved, the session is active,
                    // its code matches the activation code, and it speaks tcp_video_version 1.
                    if (!leaves.contains(p.address) || !active ||
                            !code.equals(json.optString("code")) ||
                            json.optInt("tcp_video_version") != 1)
                        throw new IOException("LEAF_HELLO_REJECTED");
                    // A fresh hello from the same leaf address replaces that address's older media
                    // connection.
                    for (Peer old : peers)
                        if (old != p && !old.upstream && !old.control &&
                                old.authorized && old.address.equals(p.address))
                            old.close();
                    p.authorized = true;
                    p.wallId = json.optString("wall_id", "");
                    p.liveEdge = json.optInt("live_edge_version") == 1;
                    p.oneWayCopy = json.optInt("tcp_copy_one_way_version") == 1;
                    bootstrap(p);
                    return;
                }
                if (p.control) {
                    // On the control connection only type 8 pings are allowed; each refreshes the
                    // lease and is answered with a type 9 snapshot echoing t0_ns.
                    if (f.type != 8)
                        throw new IOException("CONTROL_PING_REQUIRED");
                    ownerTouched = SystemClock.elapsedRealtime();
                    p.offer(RelayTcpWire.control(9,
                            snapshot().put("t0_ns", json.optLong("t0_ns"))));
                    return;
                }
                if (f.type == 8) {
                    // Leaf clock pings are proxied upstream under a relay-local id.
                    if (source != null && clocks.size() < Math.max(64, leaves.size() * 8)) {
                        long proxy = nextClock--;
                        clocks.put(proxy, new ClockRequest(p,
                                json.optLong("t0_ns", 0)));
                        source.offer(RelayTcpWire.control(8,
                                new JSONObject().put("clock_sync", 1).put("t0_ns", proxy)));
                    }
                } else if (f.type != 9 && f.type != 5) {
                    throw new IOException("UNSUPPORTED_LEAF_CONTROL");
                }
                return;
            }
            switch (f.type) {
                case 2 -> {
                    // The welcome is kept so leaves that join later can be bootstrapped, and it is
                    // sent now to every leaf already admitted for media.
                    welcome = f;
                    welcomeSession = f.json().optString("session_id", "");
                    state = "CONNECTED";
                    for (Peer leaf : peers)
                        if (RelayPeerRole.media(leaf.upstream, leaf.authorized,
                                leaf.control, leaf.closed)) welcomeLeaf(leaf);
                }
                case 3 -> {
                    config = f;
                    configDigest = f.digest();
                    // A new config makes the cached GOP useless. Every media leaf gets the config
                    // and then waits for the next keyframe.
                    gop.clear();
                    for (Peer leaf : peers)
                        if (RelayPeerRole.media(leaf.upstream, leaf.authorized,
                                leaf.control, leaf.closed)) {
                            leaf.waitingKey = true;
                            leaf.offer(f);
                        }
                }
                case 4 -> {
                    // A media frame before both welcome and config fails the session.
                    if (config == null || welcome == null)
                        throw new IOException("MEDIA_BEFORE_CONFIGURATION");
                    long nowMs = SystemClock.elapsedRealtime();
                    gop.accept(f, nowMs);
                    videoFrames++;
                    sequence = f.sequence;
                    if (firstVideoMs < 0) firstVideoMs = nowMs;
                    if (firstKeyframeMs < 0 && f.key()) firstKeyframeMs = nowMs;
                    state = "FORWARDING";
                    for (Peer leaf : peers) {
                        if (!RelayPeerRole.media(leaf.upstream, leaf.authorized,
                                leaf.control, leaf.closed) || (leaf.waitingKey && !f.key()))
                            continue;
                        // A leaf whose queue would exceed the session budget is dropped rather
                        // than allowed to grow. With a 16 MiB budget, a leaf holding 15.9 MiB and
                        // offered a 200 KiB frame is closed.
                        if (leaf.queued + f.wireBytes() > memoryBudget) {
                            leaf.close();
                            droppedLeaves++;
                        } else {
                            leaf.waitingKey = false;
                            leaf.offer(f);
                        }
                    }
                }
                case 9 -> {
                    JSONObject json = f.json();
                    // The reply's t0_ns is a proxy id; the matching leaf gets it back with its own
                    // original t0_ns. Replies to the heartbeat's own pings carry a nanoTime value,
                    // so they normally find no entry and are dropped.
                    ClockRequest request = clocks.remove(json.optLong("t0_ns", 0));
                    if (request != null && !request.peer.closed) {
                        json.put("t0_ns", request.original);
                        request.peer.offer(RelayTcpWire.control(9, json));
                    }
                }
                case 6, 7 ->
                        throw new IOException(f.type == 7 ?
                                "SOURCE_STOPPED" : "SOURCE_ERROR");
                case 8 -> {
                    // Each leaf gets its own copy with the upstream wall_layout replaced by its
                    // assignment from the current layout, looked up by its wall_id. A leaf with no
                    // assignment gets a disabled entry at the current revision.
                    JSONObject base = f.json();
                    base.remove("wall_layout");
                    Layout assignments = layout;
                    for (Peer leaf : peers) {
                        if (!RelayPeerRole.media(leaf.upstream, leaf.authorized,
                                leaf.control, leaf.closed)) continue;
                        JSONObject copy = new JSONObject(base.toString());
                        JSONObject assignment = assignments.assignments.optJSONObject(leaf.wallId);
                        if (assignment == null)
                            assignment = new JSONObject().put("revision", assignments.revision)
                                    .put("enabled", false);
                        copy.put("wall_layout", assignment);
                        leaf.offer(RelayTcpWire.control(8, copy));
                    }
                }
                default -> throw new IOException("UNSUPPORTED_SOURCE_CONTROL");
            }
        }

        private void welcomeLeaf(Peer p) throws Exception {
            welcomeLeaf(p, 0);
        }

        /**
         * With a positive live edge, it is set as live_edge_now_us and present_from_us is raised
         * to at least that value. For example, 1,000,000 with an edge of 1,250,000 becomes
         * 1,250,000. Without a live edge, any live_edge_now_us is removed.
         */
        private void welcomeLeaf(Peer p, long relayLiveEdgeUs) throws Exception {
            JSONObject json = welcome.json();
            if (relayLiveEdgeUs > 0) {
                json.put("live_edge_now_us", relayLiveEdgeUs);
            } else {
                json.remove("live_edge_now_us");
            }
            if (p.oneWayCopy) json.put("tcp_copy_one_way_version", 1);
            if (relayLiveEdgeUs > 0) json.put("present_from_us",
                    Math.max(relayLiveEdgeUs, json.optLong("present_from_us")));
            p.offer(RelayTcpWire.control(2, json));
        }

        /**
         * A new leaf receives the welcome, stamped with the last cached frame's pts, then the
         * config, then the cached GOP frames. A leaf without live-edge support gets the GOP only
         * when it holds at most one frame. With nothing cached, the leaf waits for the next
         * keyframe.
         */
        private void bootstrap(Peer p) throws Exception {
            List<RelayTcpWire.Frame> gop = this.gop.snapshot(SystemClock.elapsedRealtime());
            if (!p.liveEdge && gop.size() > 1) gop = Collections.emptyList();
            if (welcome != null)
                welcomeLeaf(p, gop.isEmpty() ? 0L : gop.get(gop.size() - 1).ptsUs);
            if (config != null) p.offer(config);
            for (RelayTcpWire.Frame frame : gop) p.offer(frame);
            p.waitingKey = gop.isEmpty();
        }

        /**
         * Counts each distinct frame object once through an identity set, because one frame is
         * shared by the GOP cache and every queue it was offered to. A 100 KB frame queued for
         * five leaves and cached counts as 100 KB, not 600 KB.
         */
        private long residentBytes() {
            Set<RelayTcpWire.Frame> frames = Collections.newSetFromMap(new IdentityHashMap<>());
            if (config != null) frames.add(config);
            if (welcome != null) frames.add(welcome);
            frames.addAll(gop.snapshot(SystemClock.elapsedRealtime()));
            for (Peer peer : peers) if (!peer.closed)
                for (RelayTcpWire.Cursor cursor : peer.queue) frames.add(cursor.frame);
            long total = 0;
            for (RelayTcpWire.Frame frame : frames) total += frame.wireBytes();
            return total;
        }

        /**
         * Once over budget, the GOP cache is dropped first. Then the leaf with the largest queue
         * is closed, with the total recomputed after each close, until usage fits or no leaf
         * remains. The upstream and control connections are never closed here.
         */
        private void boundMemory() {
            if (residentBytes() <= memoryBudget) return;
            gop.clear();
            while (residentBytes() > memoryBudget) {
                Peer largest = null;
                for (Peer peer : peers) if (!peer.upstream && !peer.control &&
                        !peer.closed && (largest == null || peer.queued > largest.queued))
                    largest = peer;
                if (largest == null) break;
                largest.close();
                droppedLeaves++;
            }
        }

        /**
         * Each heartbeat queues a clock ping and a type 5 receipt report with the frame count and
         * last sequence. It fails the session if the source has sent nothing for 2 s, and drops
         * any leaf whose queue exceeds the budget.
         */
        private void heartbeat(long now) throws Exception {
            source.offer(RelayTcpWire.control(8,
                    new JSONObject().put("clock_sync", 1).put("t0_ns", System.nanoTime())));
            source.offer(RelayTcpWire.control(5,
                    new JSONObject().put("received", videoFrames)
                            .put("video_sequence", sequence)));
            if (now - source.lastRead > 2_000)
                throw new IOException("SOURCE_CONTROL_DEADLINE");
            for (Peer p : peers) if (!p.upstream && p.authorized && p.queued > memoryBudget) {
                p.close();
                droppedLeaves++;
            }
        }
    }

    /**
     * One TCP connection acting as the upstream, the owner's control connection or a media leaf.
     * It is used only on the worker thread.
     */
    private static final class Peer {
        final RelaySocketFlags.Owned owner;
        final FileDescriptor fd;
        final boolean upstream;
        final String address;
        final RelayTcpWire.Reader reader;
        /**
         * Cursors track each frame's unsent remainder. queued is raised by offer() and lowered by
         * write(), so it equals the bytes still to send.
         */
        final ArrayDeque<RelayTcpWire.Cursor> queue = new ArrayDeque<>();
        long queued, lastRead = SystemClock.elapsedRealtime(),
                lastWrite = lastRead;
        /**
         * waitingKey starts true, so a leaf gets no media until bootstrap() hands it a GOP or a
         * keyframe arrives.
         */
        boolean authorized, closed, waitingKey = true, control, oneWayCopy, liveEdge;
        String wallId = "";

        Peer(RelaySocketFlags.Owned owner, boolean upstream, String address) {
            this.owner = owner;
            fd = owner.fd;
            this.upstream = upstream;
            this.address = address;
            reader = new RelayTcpWire.Reader(upstream);
        }

        void offer(RelayTcpWire.Frame f) {
            // The write deadline starts when the queue goes from empty to holding data.
            if (queue.isEmpty()) lastWrite = SystemClock.elapsedRealtime();
            queue.add(f.cursor());
            queued += f.wireBytes();
        }

        /**
         * Safe to call repeatedly. Clearing the queue removes this peer's frames from
         * residentBytes() and the largest-queue search.
         */
        void close() {
            if (closed) return;
            closed = true;
            owner.close();
            queue.clear();
            queued = 0;
        }
    }

    /**
     * Layout revisions are only ever replaced whole, so the worker never sees assignments and a
     * revision from different updates.
     */
    private static final class Layout {
        final JSONObject assignments;
        final long revision;
        Layout(JSONObject assignments, long revision) {
            this.assignments = assignments;
            this.revision = revision;
        }
    }

    /**
     * Remembers which leaf asked, its own t0_ns, and when, for the 2-second expiry in the worker
     * loop.
     */
    private static final class ClockRequest {
        final Peer peer;
        final long original, at;
        ClockRequest(Peer peer, long original) {
            this.peer = peer;
            this.original = original;
            at = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Every entry must be a unicast address string, or the whole reservation fails. Entries are
     * stored unscoped in their printed form, and an empty array yields an empty set, which
     * reserve() rejects.
     */
    private static Set<String> addresses(JSONArray source) throws Exception {
        Set<String> values = new LinkedHashSet<>();
        for (int i = 0; i < source.length(); i++) {
            Object value = source.get(i);
            if (!(value instanceof String) || !LanIp.unicast(LanIp.withoutZone((String) value)))
                throw new IOException("INVALID_ADDRESS");
            values.add(LanIp.text(LanIp.parse(LanIp.withoutZone((String) value))));
        }
        return values;
    }

    private static JSONObject failure(String reason) {
        try {
            return new JSONObject().put("ok", false).put("reason", reason);
        } catch (JSONException ignored) {
            // put with a non-null key and these values cannot throw, so reaching this marks a
            // broken invariant.
            throw new AssertionError(ignored);
        }
    }

    /**
     * 32 random bytes become 64 lowercase hex characters. The mask after >>> undoes sign
     * extension, so byte 0xA5 yields "a5".
     */
    private static String randomToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(Character.forDigit((b >>> 4) & 0xf, 16))
                    .append(Character.forDigit(b & 0xf, 16));
        return text.toString();
    }

    /**
     * The address family follows the bind address. The descriptor is bound to the link's Network
     * before any bind, listen or connect, so its traffic stays on that network. On failure the raw
     * descriptor is closed before ownership passes.
     */
    private static RelaySocketFlags.Owned socket(
            RelayNetworkFacts.Link link, InetAddress address) throws Exception {
        FileDescriptor fd = Os.socket(address instanceof Inet6Address ?
                OsConstants.AF_INET6 : OsConstants.AF_INET,
                OsConstants.SOCK_STREAM, OsConstants.IPPROTO_TCP);
        try {
            link.network.bindSocket(fd);
            options(fd);
        } catch (Exception e) {
            closeFd(fd);
            throw e;
        }
        return RelaySocketFlags.consume(fd);
    }

    /**
     * Both options are best effort; a failure to set either is ignored.
     */
    private static void options(FileDescriptor fd) {
        try { Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP,
                OsConstants.TCP_NODELAY, 1); } catch (Exception ignored) { }
        try { Os.setsockoptInt(fd, OsConstants.SOL_SOCKET,
                OsConstants.SO_REUSEADDR, 1); } catch (Exception ignored) { }
    }

    private static StructPollfd poll(FileDescriptor fd, int events) {
        StructPollfd value = new StructPollfd();
        value.fd = fd;
        value.events = (short) events;
        return value;
    }

    /**
     * On Linux EWOULDBLOCK has the same value as EAGAIN, so this one check covers both.
     */
    private static boolean wouldBlock(ErrnoException e) {
        return e.errno == OsConstants.EAGAIN;
    }

    /**
     * A null descriptor is ignored and close errors are swallowed, since this runs only on paths
     * that are already failing.
     */
    private static void closeFd(FileDescriptor fd) {
        if (fd == null) return;
        try { Os.close(fd); } catch (Exception ignored) { }
    }
}
