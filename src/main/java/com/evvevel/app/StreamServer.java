/*
 * Serves one live stream over TCP to viewers and wired relays, and optionally moves their video
 * onto a UDP fanout. The encoder pushes configuration, video and audio through onConfig, onVideo,
 * onAudioConfig and onAudio. These update shared state under the media lock and feed each viewer's
 * outbox and video queue. Each accepted connection gets a reader thread, which handles HELLO and
 * later control packets, and a writer thread, which drains that viewer's queues. All FanoutBridge
 * work is serialized on one control thread, and a once-a-second tick times out stalled viewers,
 * pings, measures rates and reports to the Listener. start() must run before viewers can join, and
 * close() ends everything.
 */
package com.evvevel.app;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live source that viewers and wired relays join on TCP Wire.PORT, in the Wire framing.
 *
 * <p>A viewer opens with HELLO {code, tcp_video_version 1, live_edge_version, client, wall_id,
 * and for the UDP route fanout_ack_v1, common_unicast_v1 and udp_receive_port}. A wrong code or
 * version, or a host outside the audience, gets ERROR {reason, message} and the socket closes; a
 * relay's wall_id is its role, which must be the one the coordinator gave its address. An accepted viewer gets WELCOME
 * {session_id, tcp_video_version, transport "tcp" or "udp-unicast" with common_route_version,
 * udp_port and fanout_welcome, present_from_us, live_edge_now_us}, then CONFIG (JSON width, height,
 * csd0, csd1 in base64) and the units from the latest key frame on. VIDEO carries an Annex B
 * access unit, flags bit 0 key and the config epoch above it. After a FEEDBACK carrying
 * fanout_welcome_ack, video goes as DatagramMedia shards through FanoutBridge and PacketFanout
 * instead, while CONFIG, audio and control stay on TCP. Every second the source sends PING
 * {clock_sync, t0_ns, wall_layout: the viewer's assignment by its wall_id}; a viewer's PING is
 * answered with PONG {clock_sync, t0_ns echoed, t1_ns received, t2_ns sent}, on System.nanoTime,
 * the clock of the video timestamps. FEEDBACK that lost a reference asks the Listener for a key
 * frame. Audio goes as AUDIO_CONFIG (csd-0) and AUDIO, to viewers but not to relays, whose wire carries video only.
 */
final class StreamServer implements AutoCloseable {
    /**
     * Callbacks into the owning service. They arrive on several threads (the acceptor, per-viewer
     * readers and writers, the encoder's thread through requestKey, the ticker and the control
     * thread), so an implementation has to accept concurrent calls.
     */
    interface Listener {
        void onClients(int count, int bitrateKbps);
        void onKeyFrameNeeded();
        void onError(String message);
        void onPressure(double effectiveDepth);
        void onMediaConstraint(long ceilingKbps, int durationMs);
        void onMinimumCadence(int minimumMs);
        void onTransportStats(String transport, long sentBytes, long dropped, int fec, int lost,
                              int bitrateKbps, int peers);
    }

    /** Cohort of the fixed debug replay, which this build does not arm. */
    static final class DebugReplaySnapshot {
        final String state, actualRoute, peerAddress;
        final boolean allowed, cancelled;
        final int members, expectedPeers;
        final JSONArray peerAddresses;
        DebugReplaySnapshot(String state, String actualRoute, String peerAddress, boolean allowed,
                            boolean cancelled, int members, int expectedPeers, JSONArray peerAddresses) {
            this.state = state; this.actualRoute = actualRoute; this.peerAddress = peerAddress;
            this.allowed = allowed; this.cancelled = cancelled; this.members = members;
            this.expectedPeers = expectedPeers; this.peerAddresses = peerAddresses;
        }
    }

    static final class DebugRequestedPacer {
        private DebugRequestedPacer() {}
        /** 0 clears a request; a requested pacer ceiling may reach 24 Mbit/s. */
        static boolean valid(int ceilingKbps) { return ceilingKbps >= 0 && ceilingKbps <= 24_000; }
    }

    private static final String TAG = "FlexGoStream";
    /**
     * Share of forward-error-correction parity passed to DatagramMedia.encode for both the
     * configuration shards and the video shards of every fanned-out unit.
     */
    private static final int PARITY_PERCENT = 20;
    /**
     * The first three bound a viewer's life in tick, and KEY_SPACING_MS coalesces key requests in
     * requestKey. Since tick runs once a second, a viewer that never says HELLO is closed at the
     * first tick more than 5000 ms after connecting, so between about 5 and 6 seconds.
     */
    private static final long HELLO_DEADLINE_MS = 5_000L, READ_DEADLINE_MS = 8_000L,
            WRITE_DEADLINE_MS = 5_000L, KEY_SPACING_MS = 300L;

    /**
     * code must match the HELLO's code; only mode "smart" lets admitUdp offer the UDP route;
     * localAddress appears only in diagnostics.
     */
    private final String code, mode, localAddress;
    private final Listener listener;
    /**
     * Random positive nonzero id, sent in WELCOME and stamped on the fanout identity and every
     * DatagramMedia shard.
     */
    private final long session;
    /**
     * Copy-on-write so the acceptor, tick, encoder and viewer threads can iterate without locking
     * while viewers join and leave; it also holds connections that have not yet passed HELLO.
     */
    private final List<Viewer> viewers = new CopyOnWriteArrayList<>();
    /**
     * sentBytes counts every byte written to any TCP socket, control and video alike; sentFrames
     * counts TCP video frames fully written plus fanout frames the bridge accepted.
     */
    private final AtomicLong sentBytes = new AtomicLong(), sentFrames = new AtomicLong();
    /**
     * Monitor guarding config, audioConfig, epoch, sequence, latestPtsUs and gop, so a joining
     * viewer and the encoder see one consistent state.
     */
    private final Object media = new Object();
    private byte[] config, audioConfig;
    /**
     * epoch is a 15-bit counter shifted left one bit into the flags, leaving bit 0 for the key
     * flag; sequence numbers units across all epochs, and its pre-increment makes the first unit
     * 1.
     */
    private int epoch, sequence;
    private long latestPtsUs;
    /**
     * Units from the latest key frame on, offered to joining viewers; replaced by an empty one
     * whenever the configuration changes.
     */
    private PreparedTcpGop gop = new PreparedTcpGop();
    private volatile Set<String> audience;
    private volatile RelayRoleRoster relayRoles;
    private volatile WallLayout.Scene scene;
    /**
     * Incremented by each applyWall and sent with every PING's wall assignment, so viewers can
     * tell a newer layout from a repeated one.
     */
    private volatile long wallRevision;
    /**
     * wall is read only when a Viewer is constructed; tailPacing is stored and shown in
     * diagnostics; closed stops every loop and queued control task.
     */
    private volatile boolean wall, tailPacing, closed;
    /**
     * bitrateKbps is the encoder's media rate as last set, used by budget and onClients; wireKbps
     * is the TCP output rate measured over the last tick window.
     */
    private volatile int bitrateKbps, wireKbps;
    /**
     * windowBytes and windowStartMs hold the sentBytes total and the time at the previous tick,
     * the base of each rate window.
     */
    private volatile long lastKeyRequestMs, windowBytes, windowStartMs;
    private volatile String lastError = "";
    /**
     * server, ticker and control are created in start(); bridge and udp are created lazily by
     * ensureBridge on the control thread and are closed there.
     */
    private ServerSocketChannel server;
    private ScheduledExecutorService ticker;
    private ExecutorService control;
    private FanoutBridge bridge;
    private DatagramSocket udp;
    private final FanoutBridge.SourceIdentity source;

    StreamServer(String code, String mode, Listener listener, String localAddress) {
        this.code = code; this.mode = mode; this.listener = listener; this.localAddress = localAddress;
        // Masking clears the sign bit and the loop rejects 0, so the session lies in
        // 1..Long.MAX_VALUE.
        long id; do { id = new SecureRandom().nextLong() & Long.MAX_VALUE; } while (id == 0);
        session = id;
        // The fanout identity stays fixed for the session; config changes travel in the VIDEO
        // epoch and on TCP, so they never re-welcome the UDP peers.
        source = new FanoutBridge.SourceIdentity(session, 0, 0, this);
    }

    /** Binds TCP Wire.PORT on every interface and starts accepting viewers. */
    void start() throws IOException {
        server = ServerSocketChannel.open();
        // SO_REUSEADDR lets a restarted source bind the port again while sockets from a previous
        // run linger in TIME_WAIT.
        server.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        server.bind(new InetSocketAddress(Wire.PORT), 16);
        // The first rate window starts now, so the first tick divides by about one second and not
        // by the device's uptime.
        windowStartMs = SystemClock.elapsedRealtime();
        // A single thread owns the bridge, so fanout, admission, acknowledgements and budget
        // changes never run concurrently.
        control = Executors.newSingleThreadExecutor(daemon("flexgo-stream-fanout"));
        ticker = Executors.newSingleThreadScheduledExecutor(daemon("flexgo-stream-tick"));
        // With a fixed delay, a slow tick pushes the next one later instead of letting ticks pile
        // up.
        ticker.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
        Thread acceptor = new Thread(this::acceptLoop, "flexgo-stream-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> { Thread thread = new Thread(runnable, name); thread.setDaemon(true); return thread; };
    }

    /**
     * Any accept failure ends the loop for good. After close() has closed the server socket,
     * accept throws with closed already true, so no error is reported.
     */
    private void acceptLoop() {
        while (!closed) {
            try {
                SocketChannel channel = server.accept();
                channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
                Viewer viewer = new Viewer(channel);
                // Listed before its threads start, so tick sees the connection from the start and
                // the HELLO deadline applies.
                viewers.add(viewer);
                viewer.reader.start();
                viewer.writer.start();
            } catch (IOException failure) {
                if (!closed) { lastError = "ACCEPT_FAILED"; listener.onError("直播服务无法接受连接"); }
                return;
            }
        }
    }

    // ---- media from the encoder ------------------------------------------------------------

    void onConfig(String track, byte[] configJson) {
        // Null or empty configuration is ignored and leaves the current epoch in place.
        if (configJson == null || configJson.length == 0) return;
        synchronized (media) {
            // Byte-identical configuration keeps the epoch, so a repeat does not make joiners and
            // queues wait for another key frame.
            if (Arrays.equals(config, configJson)) return;
            config = configJson;
            // A new configuration starts a new epoch: joiners and queues wait for its key frame.
            epoch = (epoch + 1) & 0x7fff;
            gop = new PreparedTcpGop();
            // UDP viewers get the new CONFIG on TCP too, and each authorized viewer's queue is
            // reset so no unit of the old epoch follows it.
            for (Viewer viewer : viewers) if (viewer.authorized) {
                viewer.media.reset();
                viewer.send(Wire.CONFIG, epoch << 1, 0, latestPtsUs, configJson);
            }
        }
    }

    void onVideo(String track, byte[] accessUnit, boolean key, long ptsUs) {
        // Empty units and units after close are ignored.
        if (accessUnit == null || accessUnit.length == 0 || closed) return;
        int unitEpoch, unitSequence;
        boolean starved = false;
        synchronized (media) {
            // Units before the first configuration are dropped, since no viewer could decode them.
            if (config == null) return;
            // Epoch and sequence are taken under the lock, so TCP viewers and the fanout number
            // the same unit alike.
            unitEpoch = epoch; unitSequence = ++sequence; latestPtsUs = ptsUs;
            // The cache is stamped with elapsed realtime for choosing what a joining viewer gets.
            gop.offer(accessUnit, key, unitEpoch, unitSequence, ptsUs, SystemClock.elapsedRealtime());
            for (Viewer viewer : viewers) {
                // Viewers moved to the fanout get video only by UDP; their TCP queue stays out of
                // it.
                if (!viewer.authorized || viewer.udp) continue;
                // A queue that lost its key frame waits for the next one, which is then asked for.
                starved |= !viewer.media.offer(accessUnit, key, unitEpoch, unitSequence, ptsUs) && !key;
                // Wakes the writer that may be waiting on this viewer's monitor for work.
                viewer.wake();
            }
        }
        // Asked outside the media lock so the Listener callback cannot block the encoder's other
        // viewers.
        if (starved) requestKey();
        // A non-null bridge means some viewer was once admitted to UDP; the fanout itself runs on
        // the control thread.
        if (bridge != null) onControl(() -> fanout(accessUnit, key, unitEpoch, unitSequence, ptsUs));
    }

    /**
     * Kept for viewers that join later (hello sends it) and sent to current viewers, never to
     * relays.
     */
    void onAudioConfig(byte[] csd) {
        synchronized (media) {
            audioConfig = csd;
            for (Viewer viewer : viewers) if (viewer.authorized && !viewer.relay) viewer.send(Wire.AUDIO_CONFIG, 0, 0, 0, csd);
        }
    }

    /**
     * Audio rides the outbox without the media lock; a viewer already holding 64 or more queued
     * messages skips this frame, so audio is dropped rather than stacked behind a stalled socket.
     */
    void onAudio(byte[] frame, long ptsUs) {
        for (Viewer viewer : viewers) if (viewer.authorized && !viewer.relay && viewer.controlBacklog() < 64)
            viewer.send(Wire.AUDIO, 0, 0, ptsUs, frame);
    }

    /**
     * Coalesces requests from all threads: with a request passed at 1000 ms, one at 1200 ms
     * returns early, while one at 1300 ms passes because 300 is not below 300.
     */
    private void requestKey() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastKeyRequestMs < KEY_SPACING_MS) return;
        lastKeyRequestMs = now;
        listener.onKeyFrameNeeded();
    }

    // ---- settings and state for the service ------------------------------------------------

    void setMediaBitrateKbps(int kbps) {
        // Negative rates clamp to 0, which leaves the fanout unpaced; the fanout budget is
        // recomputed on the control thread.
        bitrateKbps = Math.max(0, kbps);
        onControl(this::budget);
    }

    /**
     * Only stored and reported in diagnostics.
     */
    void setSourceTailPacing(boolean enabled) { tailPacing = enabled; }

    /** Wall playback keeps bounded byte queues per viewer instead of three frames. */
    void setWall(boolean enabled) { wall = enabled; }

    /** Addresses that may join besides the code check; null admits every address. */
    void setAudience(Set<String> addresses) { audience = addresses; }

    /** The relay roles the coordinator gave: a relay joins only under its own role, from its address. */
    void setRelayRoles(RelayRoleRoster roles) { relayRoles = roles; }

    /** Sends each connected viewer its tile of the scene; false while no viewer is connected. */
    boolean applyWall(WallLayout.Scene next) {
        // The new layout reaches each viewer through an immediate PING instead of waiting up to a
        // second for the tick; later pings keep repeating it.
        scene = next;
        wallRevision++;
        boolean any = false;
        for (Viewer viewer : viewers) if (viewer.authorized) { ping(viewer); any = true; }
        return any;
    }

    /**
     * Counts authorized viewers only; connections still before HELLO are left out.
     */
    int clients() {
        int count = 0;
        for (Viewer viewer : viewers) if (viewer.authorized) count++;
        return count;
    }

    /**
     * Each address appears once, even when one host holds several connections under different wall
     * roles.
     */
    List<InetAddress> viewerAddresses() {
        List<InetAddress> out = new ArrayList<>();
        for (Viewer viewer : viewers) if (viewer.authorized && !out.contains(viewer.address)) out.add(viewer.address);
        return out;
    }

    int wireKbps() { return wireKbps; }

    /** Application bytes per second, in kbps, leaving through sockets bound to these addresses. */
    long payloadKbps(List<String> localAddresses) {
        // Uses each viewer's kbps from the last tick and counts connections still before HELLO;
        // the break keeps a viewer from counting twice when several addresses name its host.
        long total = 0;
        for (Viewer viewer : viewers) {
            String local = viewer.channel.socket().getLocalAddress().getHostAddress();
            for (String address : localAddresses) if (LanIp.sameHost(address, local)) { total += viewer.kbps; break; }
        }
        return total;
    }
    long sentFrames() { return sentFrames.get(); }

    /**
     * Sum of TCP video queue sizes over all connections.
     */
    int queuedFrames() {
        int total = 0;
        for (Viewer viewer : viewers) total += viewer.media.size();
        return total;
    }

    long droppedFrames() {
        long total = 0;
        for (Viewer viewer : viewers) total += viewer.media.dropped;
        return total;
    }

    /** Elapsed-realtime ms at which video last left for the relay of this role, or 0. */
    long relayProgressAtMs(String role) {
        // videoProgressMs is stamped only when the writer finishes a TCP video frame; the latest
        // stamp among connections with this wall_id wins.
        long at = 0;
        for (Viewer viewer : viewers) if (viewer.authorized && role.equals(viewer.wallId)) at = Math.max(at, viewer.videoProgressMs);
        return at;
    }

    /** Drops the relay subscription of this role. */
    void retireRelay(String role) {
        // Closes every connection whose wall_id equals the role, authorized or not.
        for (Viewer viewer : viewers) if (role.equals(viewer.wallId)) viewer.close();
    }

    /** Any received FEEDBACK that lost a reference, or a new missing-frame count, asks for a key. */
    static boolean referenceRecoveryRequested(JSONObject feedback, long missingFrames) {
        // A missing missing_frames defaults to the stored count, which is never greater. With 3
        // stored, a feedback of 5 asks for a key and one of 2 does not.
        return feedback != null && (feedback.optBoolean("need_keyframe")
                || feedback.optBoolean("request_keyframe")
                || feedback.optLong("missing_frames", missingFrames) > missingFrames);
    }

    // ---- debug replay: this build keeps it switched off ------------------------------------

    boolean setDebugFixedReplayTransport(String transport, int expectedPeers) { return false; }
    /**
     * Every debug setter, the transport one above included, refuses by returning false.
     */
    boolean setDebugFrameTraceCapacity(int capacity) { return false; }
    boolean setDebugReplayBurstShape(String shape, String sha256, int[] sizes, boolean[] keys) { return false; }
    boolean setDebugReplaySenderWork(boolean enabled) { return false; }
    boolean setDebugReplayNativeFec172(boolean enabled) { return false; }
    boolean setDebugRequestedPacerKbps(int kbps) { return false; }
    boolean armDebugFixedReplay() { return false; }
    boolean armDebugReplayBurstWindow(long anchorNs, long endNs) { return false; }

    /**
     * Built from the live viewers: "closed", "waiting" with no authorized viewer, else
     * "connected"; the route reads as UDP once any authorized viewer switched; allowed is false
     * and expectedPeers 0.
     */
    DebugReplaySnapshot debugReplaySnapshot() {
        JSONArray addresses = new JSONArray();
        boolean udpRoute = false;
        for (Viewer viewer : viewers) if (viewer.authorized) {
            addresses.put(viewer.address.getHostAddress());
            udpRoute |= viewer.udp;
        }
        return new DebugReplaySnapshot(closed ? "closed" : addresses.length() == 0 ? "waiting" : "connected",
                udpRoute ? FanoutBridge.ROUTE : "tcp",
                addresses.length() == 0 ? "" : addresses.optString(0), false, closed,
                addresses.length(), 0, addresses);
    }

    /**
     * One prefixed JSON line with the server state and a record per connection, including those
     * before HELLO; a JSON failure drops the whole line.
     */
    void dumpDiagnostics(PrintWriter writer) {
        try {
            JSONArray peers = new JSONArray();
            for (Viewer viewer : viewers) peers.put(new JSONObject()
                    .put("address", viewer.address.getHostAddress()).put("wall_id", viewer.wallId)
                    .put("authorized", viewer.authorized).put("udp", viewer.udp)
                    .put("queued_frames", viewer.media.size()).put("dropped", viewer.media.dropped)
                    .put("rtt_ms", viewer.rttMs));
            writer.println("FlexGo stream_server " + new JSONObject().put("session", session)
                    .put("mode", mode).put("local_address", localAddress == null ? JSONObject.NULL : localAddress)
                    .put("epoch", epoch).put("sequence", sequence).put("sent_frames", sentFrames.get())
                    .put("sent_bytes", sentBytes.get()).put("wire_kbps", wireKbps)
                    .put("bitrate_kbps", bitrateKbps).put("tail_pacing", tailPacing)
                    .put("last_error", lastError).put("peers", peers));
        } catch (JSONException ignored) {}
    }

    /**
     * A fixed line: no frame trace is kept.
     */
    void dumpFrameTrace(PrintWriter writer) {
        writer.println("FlexGo stream_frame_trace {\"retained\":0,\"reason\":\"DEBUG_ONLY\"}");
    }

    // ---- periodic work ---------------------------------------------------------------------

    private void tick() {
        // A tick already queued when close() began does nothing.
        if (closed) return;
        long now = SystemClock.elapsedRealtime();
        int deepest = 0;
        for (Viewer viewer : viewers) {
            // Three timeouts: no HELLO within 5 s, nothing read for 8 s (so an authorized viewer
            // must send PING or FEEDBACK at least that often), or one message or frame still being
            // written after 5 s.
            if ((!viewer.authorized && now - viewer.connectedMs > HELLO_DEADLINE_MS)
                    || now - viewer.lastReadMs > READ_DEADLINE_MS
                    || (viewer.pendingSinceMs > 0 && now - viewer.pendingSinceMs > WRITE_DEADLINE_MS)) {
                viewer.close();
                // A closed viewer is out of the list and skips the statistics.
                continue;
            }
            if (viewer.authorized) ping(viewer);
            long written = viewer.bytes;
            // Bytes times 8 over milliseconds is kbit/s: 250000 bytes in 1000 ms gives 2000.
            // windowStartMs is still the previous tick's here and is moved forward below.
            viewer.kbps = (int) ((written - viewer.windowBytes) * 8 / Math.max(1, now - windowStartMs));
            viewer.windowBytes = written;
            deepest = Math.max(deepest, viewer.media.size());
        }
        long elapsed = Math.max(1, now - windowStartMs);
        long bytes = sentBytes.get();
        // The same formula over all sockets, sent in the TCP stats and kept for wireKbps().
        wireKbps = (int) ((bytes - windowBytes) * 8 / elapsed);
        windowBytes = bytes; windowStartMs = now;
        int tcpPeers = 0, udpPeers = 0;
        for (Viewer viewer : viewers) if (viewer.authorized) { if (viewer.udp) udpPeers++; else tcpPeers++; }
        // Pressure is the fullest queue as a fraction of TcpMediaQueue.CAPACITY.
        listener.onPressure(deepest / (double) TcpMediaQueue.CAPACITY);
        // The TCP route reports no FEC and no loss, with cumulative bytes and drops.
        listener.onTransportStats("tcp", bytes, droppedFrames(), 0, 0, wireKbps, tcpPeers);
        if (bridge != null) {
            int peers = udpPeers;
            // Bridge statistics are read on the control thread that owns it; parity bytes fill the
            // fec argument, clamped to int, and a pending fanout key request is turned into a key
            // frame request.
            onControl(() -> {
                PacketFanout.AggregateStats stats = bridge.aggregateSnapshot();
                listener.onTransportStats(FanoutBridge.ROUTE, stats.payloadBytes, stats.dropped,
                        (int) Math.min(Integer.MAX_VALUE, stats.parityBytes), 0, wireKbps, peers);
                if (bridge.takeKeyRequest()) requestKey();
            });
        }
    }

    /**
     * t0_ns is System.nanoTime, the clock of the video timestamps; the viewer's PONG echoes it and
     * readLoop turns it into rttMs. The payload also carries this viewer's wall assignment.
     */
    private void ping(Viewer viewer) {
        try {
            viewer.send(Wire.PING, 0, 0, 0, Wire.json(new JSONObject().put("clock_sync", 1)
                    .put("t0_ns", System.nanoTime())
                    .put("wall_layout", WallProtocol.assignment(scene, viewer.wallId, wallRevision))));
        } catch (JSONException ignored) {}
    }

    private void clientsChanged() {
        listener.onClients(clients(), bitrateKbps);
    }

    // ---- UDP fanout, all on the control thread that owns the bridge --------------------------

    private void onControl(Runnable work) {
        // Work that reaches the queue once closing began would find the bridge closed.
        try { if (control != null) control.execute(() -> { if (!closed) work.run(); }); }
        catch (java.util.concurrent.RejectedExecutionException closedAlready) { }
    }

    /**
     * Runs only on the control thread. Three UDP peers at 4000 kbps get 3 * 4000 * 3 / 2 = 18000
     * kbps; with none the budget is still set as for one, 6000.
     */
    private void budget() {
        if (bridge == null) return;
        int peers = 0;
        for (Viewer viewer : viewers) if (viewer.udp) peers++;
        // Parity and headers ride on top of the media rate; 0 leaves the fanout unpaced.
        bridge.setAggregateKbps(bitrateKbps <= 0 ? 0 : Math.max(1, peers) * bitrateKbps * 3 / 2);
    }

    /**
     * Creates the UDP socket and bridge on first need. On failure both are cleared, so the viewer
     * stays on TCP and the next HELLO tries again.
     */
    private boolean ensureBridge() {
        if (bridge != null) return true;
        try {
            udp = new DatagramSocket();
            bridge = new FanoutBridge(DatagramMedia.PORT, 8, 8, 8 << 20, 64, 64, 64, 0,
                    (target, packet) -> udp.send(new DatagramPacket(packet, packet.length, target.address)));
            bridge.begin(session, 0, 0);
            budget();
            return true;
        } catch (IOException | RuntimeException failure) {
            if (udp != null) udp.close();
            udp = null; bridge = null;
            return false;
        }
    }

    /** Admits the viewer to the fanout and returns its welcome tag, or null for TCP video. */
    private FanoutBridge.Welcome admitUdp(Viewer viewer, JSONObject hello) {
        // Runs on the control thread, submitted from hello. Only mode "smart" with fanout support
        // in the HELLO qualifies; an isolated endpoint wins over the common one.
        if (!"smart".equals(mode) || !FanoutHandshake.supports(hello)) return null;
        CommonUnicastRoutePolicy.Endpoint isolated = CommonUnicastRoutePolicy.parseIsolated(hello, viewer.address);
        CommonUnicastRoutePolicy.Endpoint endpoint = isolated != null ? isolated
                : CommonUnicastRoutePolicy.parse(hello, viewer.address);
        if (endpoint == null || !endpoint.valid || !ensureBridge()) return null;
        FanoutBridge.Hello admission = new FanoutBridge.Hello(viewer.id, viewer,
                (InetSocketAddress) viewer.channel.socket().getRemoteSocketAddress(),
                new InetSocketAddress(endpoint.address, endpoint.port), true, true, true, true,
                isolated != null);
        // Membership refused by the bridge leaves the viewer on TCP.
        if (!bridge.add(admission)) return null;
        try {
            // (x & Long.MAX_VALUE) | 1 gives a positive odd tag, never 0. The viewer's udp flag
            // stays false until its acknowledgement, so video keeps coming over TCP until then.
            return bridge.welcomeBound(viewer.id, viewer, new SecureRandom().nextLong() & Long.MAX_VALUE | 1L, source);
        } catch (IllegalArgumentException refused) {
            // A refused welcome undoes the add, so no half-admitted member stays in the bridge.
            bridge.remove(viewer.id, viewer);
            return null;
        }
    }

    /**
     * Runs on the control thread. Only an ACK_ONLY result after a readable tag, followed by a
     * reconcile within 200 ms that reports every earlier route revoked, switches the viewer. Its
     * TCP queue is then reset, which stops TCP video, and the budget counts it. Any failure leaves
     * it on TCP.
     */
    private void acknowledge(Viewer viewer, JSONObject feedback) {
        if (bridge == null) return;
        try {
            FanoutHandshake.Tag tag = FanoutHandshake.readAck(feedback);
            if (tag == null) return;
            FanoutBridge.BoundFeedback result = bridge.acceptBoundFeedback(viewer.id, viewer, tag,
                    source, ++viewer.feedbackOrdinal);
            if (result != FanoutBridge.BoundFeedback.ACK_ONLY) return;
            if (bridge.reconcile(200).allRevoked) {
                viewer.udp = true;
                viewer.media.reset();
                budget();
            }
        } catch (JSONException | InterruptedException ignored) {}
    }

    /**
     * Only a viewer the bridge actually held is reconciled away and taken out of the budget.
     */
    private void leaveUdp(Viewer viewer) {
        if (bridge == null || !bridge.remove(viewer.id, viewer)) return;
        try { bridge.reconcile(200); } catch (InterruptedException ignored) {}
        budget();
    }

    /**
     * Runs on the control thread. It does nothing until some viewer has switched to UDP, and it
     * reads the configuration under the media lock because the encoder may replace it.
     */
    private void fanout(byte[] unit, boolean key, int unitEpoch, int unitSequence, long ptsUs) {
        boolean any = false;
        for (Viewer viewer : viewers) any |= viewer.udp;
        if (!any) return;
        try {
            FramePacketCollector collector = bridge.collector(8192, 8 << 20);
            byte[] current;
            synchronized (media) { current = config; }
            // A key frame carries the configuration first, under the negated unit sequence so its
            // shards never meet a video unit's in the receiver's assembler.
            if (key) {
                // With unit 42, the configuration shards go under -42 while the video shards use
                // 42.
                DatagramMedia.encode(session, Wire.CONFIG, unitEpoch << 1, -unitSequence, ptsUs,
                        current, PARITY_PERCENT, collector::configPacket);
                collector.completeConfig();
            }
            DatagramMedia.encode(session, Wire.VIDEO, (key ? Wire.KEYFRAME : 0) | (unitEpoch << 1), unitSequence,
                    ptsUs, unit, PARITY_PERCENT, collector::videoPacket);
            collector.completeVideo();
            // A key frame may take up to one second to leave, other units half a second.
            long deadline = System.nanoTime() + (key ? 1_000_000_000L : 500_000_000L);
            // Counted only when the bridge took the frame for at least one peer.
            if (bridge.offer(collector.finish(session, 0, 0, unitSequence, ptsUs, deadline, key, key)) > 0)
                sentFrames.incrementAndGet();
            // Loss reported through the fanout becomes a throttled key frame request.
            if (bridge.takeKeyRequest()) requestKey();
        } catch (IOException | RuntimeException failure) {
            // Membership is being reconciled; the next key frame restarts the members.
        }
    }

    // ---- viewers ---------------------------------------------------------------------------

    private final class Viewer {
        final SocketChannel channel;
        final InetAddress address;
        /**
         * "peer-" plus the identity hash, masked positive and made odd so it is never 0.
         */
        final String id;
        final TcpMediaQueue media = new TcpMediaQueue();
        final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
        final Thread reader, writer;
        final long connectedMs = SystemClock.elapsedRealtime();
        /**
         * lastReadMs starts at connect; pendingSinceMs is 0 while no write is in progress; rttMs
         * stays -1 until the first PONG; bytes and windowBytes feed the per-viewer rate in tick.
         */
        volatile long lastReadMs = connectedMs, pendingSinceMs, videoProgressMs, rttMs = -1, bytes, windowBytes;
        volatile int kbps;
        volatile boolean authorized, udp, closing, relay;
        volatile String wallId = "";
        /**
         * feedbackOrdinal is touched only on the control thread and missingFrames only by the
         * reader; controlSequence changes under the viewer's monitor in send.
         */
        long feedbackOrdinal, missingFrames;
        int controlSequence;

        Viewer(SocketChannel channel) {
            this.channel = channel;
            address = channel.socket().getInetAddress();
            id = "peer-" + (System.identityHashCode(this) & Integer.MAX_VALUE | 1);
            // Wall mode is fixed when the connection is accepted; a later setWall does not change
            // this queue.
            if (wall) media.enableWall();
            reader = new Thread(this::readLoop, "flexgo-stream-read");
            writer = new Thread(this::writeLoop, "flexgo-stream-write");
            reader.setDaemon(true); writer.setDaemon(true);
        }

        /**
         * Outbox length under the same monitor the writer uses.
         */
        int controlBacklog() { synchronized (this) { return outbox.size(); } }

        /**
         * Synchronized on the viewer, the monitor the writer waits on. A sequence of 0 takes the
         * next per-viewer control number, so CONFIG sent from onConfig is numbered that way too. A
         * message Wire.write rejects is dropped silently.
         */
        synchronized void send(int type, int flags, int sequence, long ptsUs, byte[] payload) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(24 + payload.length);
            try {
                Wire.write(bytes, type, flags, sequence == 0 ? ++controlSequence : sequence, ptsUs, payload);
            } catch (IOException invalid) { return; }
            outbox.add(bytes.toByteArray());
            notifyAll();
        }

        void wake() { synchronized (this) { notifyAll(); } }

        /**
         * Each packet refreshes lastReadMs, HELLO included. Until authorized, every packet goes to
         * hello, so the first packet must be HELLO.
         */
        private void readLoop() {
            try {
                InputStream input = channel.socket().getInputStream();
                while (!closed && !closing) {
                    Wire.Packet packet = Wire.read(input);
                    lastReadMs = SystemClock.elapsedRealtime();
                    if (!authorized) { hello(packet); continue; }
                    switch (packet.type) {
                        case Wire.FEEDBACK -> feedback(packet.json());
                        // t1 is stamped at receipt and t2 just before the reply is built, letting
                        // the viewer separate transit time from this side's handling.
                        case Wire.PING -> {
                            long received = System.nanoTime();
                            JSONObject ping = packet.json();
                            send(Wire.PONG, 0, 0, 0, Wire.json(new JSONObject().put("clock_sync", 1)
                                    .put("t0_ns", ping.optLong("t0_ns")).put("t1_ns", received)
                                    .put("t2_ns", System.nanoTime())));
                        }
                        // A missing or zero t0_ns leaves rttMs as it was.
                        case Wire.PONG -> {
                            long sent = packet.json().optLong("t0_ns", 0);
                            if (sent > 0) rttMs = (System.nanoTime() - sent) / 1_000_000L;
                        }
                        // STOP leaves the loop, and the finally block closes the connection.
                        case Wire.STOP -> { return; }
                        default -> { }
                    }
                }
            } catch (IOException | JSONException ended) {
                // The viewer left or sent something this source does not speak.
            } finally {
                // A refused viewer's writer delivers the ERROR, then closes the socket itself.
                if (!closing) close();
            }
        }

        /**
         * Checks run in order: code, tcp_video_version, then for an active relay role whether the
         * roster accepts this host for it, else the audience. A wall_id that is an active role
         * with the host not accepted gets AUDIENCE_REJECTED. The ERROR is queued, closing is set,
         * and the thrown exception ends the reader while the writer delivers the ERROR and closes
         * the socket.
         */
        private void hello(Wire.Packet packet) throws IOException, JSONException {
            if (packet.type != Wire.HELLO) throw new IOException("HELLO_REQUIRED");
            JSONObject hello = packet.json();
            String host = address.getHostAddress();
            Set<String> allowed = audience;
            RelayRoleRoster roles = relayRoles;
            String role = hello.optString("wall_id", "");
            boolean relay = roles != null && roles.activeRole(role);
            String refusal = !code.equals(hello.optString("code")) ? "CODE_REJECTED"
                    : hello.optInt("tcp_video_version") != 1 ? "VERSION_REJECTED"
                    : relay ? (roles.accepts(role, host) ? null : "AUDIENCE_REJECTED")
                    : allowed != null && allowed.stream().noneMatch(a -> LanIp.sameHost(a, host))
                    ? "AUDIENCE_REJECTED" : null;
            if (refusal != null) {
                send(Wire.ERROR, 0, 0, 0, Wire.json(new JSONObject().put("reason", refusal)
                        .put("message", "CODE_REJECTED".equals(refusal) ? "加入码不正确" : "此路投屏不接受该设备")));
                synchronized (this) { closing = true; notifyAll(); }
                throw new IOException(refusal);
            }
            // Relays skip the audience check entirely; their wall_id is kept as their role for
            // PINGs, progress and retirement.
            wallId = role;
            this.relay = relay;
            // A new hello from the same address and wall role replaces that earlier connection.
            for (Viewer old : viewers)
                if (old != this && old.address.equals(address) && old.wallId.equals(wallId)) old.close();
            FanoutBridge.Welcome tag = null;
            // Blocks this reader until the control thread decides the route; any failure there
            // means TCP.
            try { tag = control.submit(() -> admitUdp(this, hello)).get(); }
            catch (Exception ignored) {}
            boolean liveEdge = hello.optInt("live_edge_version") == 1;
            // Under the media lock no unit or configuration can fall between WELCOME, CONFIG and
            // priming; units after this block reach the viewer through onVideo because authorized
            // is set inside it.
            synchronized (StreamServer.this.media) {
                long now = SystemClock.elapsedRealtime();
                List<TcpWallStartGate.Unit> joining = gop.joining(epoch, now);
                // A viewer without live-edge support joins at the next key frame unless the
                // cached group is a lone key frame.
                if (!liveEdge && joining.size() > 1) joining = Collections.emptyList();
                JSONObject welcome = new JSONObject().put("session_id", session)
                        .put("tcp_video_version", 1).put("live_edge_version", 1)
                        .put("transport", tag != null ? FanoutBridge.ROUTE : "tcp")
                        .put("present_from_us", joining.isEmpty() ? latestPtsUs : joining.get(0).ptsUs)
                        .put("live_edge_now_us", latestPtsUs);
                if (tag != null) {
                    welcome.put(CommonUnicastRoutePolicy.ROUTE_VERSION, 1).put("udp_port", tag.udpPort);
                    FanoutHandshake.attachWelcome(welcome, tag);
                }
                send(Wire.WELCOME, 0, 0, 0, Wire.json(welcome));
                if (config != null) send(Wire.CONFIG, epoch << 1, 0, latestPtsUs, config);
                if (audioConfig != null && !relay) send(Wire.AUDIO_CONFIG, 0, 0, 0, audioConfig);
                // A UDP-welcomed viewer gets no TCP backlog; its queue fills from the next unit
                // until its acknowledgement moves it to UDP.
                if (tag == null && !joining.isEmpty()) media.prime(joining);
                authorized = true;
            }
            // An immediate ping gives the layout and a first round trip without waiting for the
            // tick; the key request, throttled, saves the new viewer a full group.
            ping(this);
            clientsChanged();
            requestKey();
        }

        /**
         * missingFrames keeps the highest count seen, so only a rise asks for a key again;
         * acknowledgements go to the control thread.
         */
        private void feedback(JSONObject feedback) {
            if (referenceRecoveryRequested(feedback, missingFrames)) requestKey();
            missingFrames = Math.max(missingFrames, feedback.optLong("missing_frames", missingFrames));
            if (feedback.has(FanoutHandshake.ACK) && bridge != null) onControl(() -> acknowledge(this, feedback));
        }

        /**
         * Control messages always come before video: each turn takes a queued message if there is
         * one, else one video frame. The 500 ms wait rechecks the flags even without a notify.
         * After closing, the loop returns only once the outbox is empty, which is how STOP and
         * ERROR still go out.
         */
        private void writeLoop() {
            try {
                while (true) {
                    byte[] message; TcpMediaQueue.Frame frame = null;
                    synchronized (this) {
                        while (!closing && !closed && outbox.isEmpty() && media.size() == 0) wait(500);
                        message = outbox.poll();
                        if (message == null && (closing || closed)) return;
                    }
                    // The frame is polled outside the viewer's monitor, so send can queue control
                    // messages while video is written.
                    if (message == null) frame = media.poll();
                    // Set for each message or frame so tick can close a writer stuck longer than
                    // WRITE_DEADLINE_MS.
                    pendingSinceMs = SystemClock.elapsedRealtime();
                    if (message != null) {
                        ByteBuffer buffer = ByteBuffer.wrap(message);
                        while (buffer.hasRemaining()) wrote(channel.write(buffer));
                    } else if (frame != null) {
                        while (frame.pending()) wrote(frame.writeTo(channel, TcpMediaQueue.WRITE_TURN_BYTES));
                        sentFrames.incrementAndGet();
                        videoProgressMs = SystemClock.elapsedRealtime();
                    }
                    pendingSinceMs = 0;
                }
            } catch (IOException | InterruptedException ended) {
                // The socket closed under the writer.
            } finally {
                close();
            }
        }

        /**
         * bytes is written only by this writer thread and read by tick.
         */
        private void wrote(long count) {
            sentBytes.addAndGet(count);
            bytes += count;
        }

        /**
         * Closing the channel makes blocked reads and writes fail, ending both threads. Only the
         * call that removes the viewer from the list leaves the fanout and reports the new count,
         * so repeated closes do that once.
         */
        void close() {
            synchronized (this) { closing = true; notifyAll(); }
            try { channel.close(); } catch (IOException ignored) {}
            if (viewers.remove(this)) {
                if (bridge != null) onControl(() -> leaveUdp(this));
                if (authorized) clientsChanged();
            }
        }
    }

    /**
     * A second call returns at once. Authorized viewers get STOP queued before anything shuts
     * down.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        for (Viewer viewer : viewers) {
            if (viewer.authorized) viewer.send(Wire.STOP, 0, 0, 0, new byte[0]);
            viewer.wake();
        }
        // Closing the server socket ends the accept loop without an error report.
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        if (ticker != null) ticker.shutdownNow();
        if (control != null) {
            // Bridge and socket close on their owning thread, after work already queued there;
            // shutdown lets that task still run.
            control.execute(() -> { if (bridge != null) bridge.close(); if (udp != null) udp.close(); });
            control.shutdown();
        }
        // Writers get a moment to deliver STOP before the sockets close.
        for (Viewer viewer : viewers) {
            // Each writer gets up to 300 ms to send STOP, so four viewers may hold close() for up
            // to 1.2 s; an interrupt is restored and the remaining viewers are still closed.
            try { viewer.writer.join(300); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
            viewer.close();
        }
    }
}
