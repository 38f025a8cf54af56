/*
 * Receives a live cast and decodes it onto the given Surface using three daemon threads that share
 * volatile state. The reader thread connects over TCP, sends HELLO, and dispatches incoming
 * packets; CONFIG and VIDEO frames pass through media() into a bounded queue. The pump thread
 * reassembles UDP datagrams into that same media() path and also sends periodic FEEDBACK and clock
 * PINGs over TCP. The decoder thread feeds the queue into a MediaCodec and releases output frames,
 * either immediately or at wall deadlines. Writes are serialized by writeLock and codec use by
 * codecLock. start runs once, and stop releases the codec before it returns.
 */
package com.evvevel.app;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiving side of a live cast. Joins a source (StreamServer or a relay leaf port) over Wire with
 * the six-digit code, takes CONFIG/VIDEO over TCP or the UDP fanout it was welcomed to, and decodes
 * into the Surface it is given. Listener calls arrive on the main thread.
 */
final class ViewerClient {
    private static final String TAG = "FlexGoViewer";
    /** A source that cannot be (re)joined for this long ends the viewer. */
    private static final long GIVE_UP_NS = 6_000_000_000L;
    /** Connections closed before any WELCOME; this many in a row mean the code was refused. */
    private static final int REJECTIONS = 3;

    /**
     * Every call is posted to the main looper; onState is dropped after an intentional stop, and
     * the others are dropped once the viewer is inactive.
     */
    interface Listener {
        void onState(String state, String reason);
        void onFormat(int width, int height, String mode);
        void onPresentation(CapturePresentation.Geometry geometry);
        void onWallLayout(WallProtocol.Assignment assignment);
        void onWallLayoutInvalid();
    }

    /** Identity of one welcomed connection; a reconnect or a new session makes a new one. */
    static final class ConnectionHealth {
        final Socket socket;
        final long sessionId;
        /**
         * A fresh Object per welcome, compared by identity in debugFrameConnectionCurrent to tell
         * whether a token still belongs to the current connection.
         */
        final Object debugLocalVideoOwner;

        ConnectionHealth(Socket socket, long sessionId, Object debugLocalVideoOwner) {
            this.socket = socket; this.sessionId = sessionId; this.debugLocalVideoOwner = debugLocalVideoOwner;
        }
    }

    /** The video clock LiveAudioPlayer follows: when the newest frame was shown and its pts. */
    static volatile long DEBUG_VIDEO_WALL_NS, DEBUG_VIDEO_MEDIA_US;

    /**
     * Clearing active ends all three thread loops; intentionalStop is set only by stop, and it
     * silences onState and the DECODER_FAILED report.
     */
    volatile boolean active, intentionalStop;
    volatile ConnectionHealth connectionHealth;
    /**
     * The current control socket, published before connect so stop, reroute, finish and a failed
     * send can close it and unblock the reader.
     */
    volatile Socket socket;

    private final Context context;
    private final String code, mode;
    private final Surface surface;
    private final SurfaceTexture texture;
    private final boolean frameTrace;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created once per viewer and sent in every HELLO, so reconnects present the same wall
     * identity.
     */
    private final String wallId = UUID.randomUUID().toString().replace("-", "");
    /**
     * writeLock guards output and sequence; codecLock guards codec, so stop's release waits for
     * any decode step in progress.
     */
    private final Object writeLock = new Object(), codecLock = new Object();
    /**
     * Holds up to 90 packets between the receiving threads and the decoder; media() handles
     * overflow.
     */
    private final ArrayBlockingQueue<Wire.Packet> media = new ArrayBlockingQueue<>(90);
    private final LiveTcpAudioSink audio = new LiveTcpAudioSink();
    private final LiveWallPlayout.Timeline timeline = new LiveWallPlayout.Timeline();
    private final TextureUpdateRate textureRate = new TextureUpdateRate();
    private final RateWindow receiveRate = new RateWindow(), codecRate = new RateWindow(),
            byteRate = new RateWindow();
    /**
     * Maps pts to the geometry read from that unit; insertion order lets input() drop the oldest
     * beyond 64 entries, and configure clears it.
     */
    private final Map<Long, CapturePresentation.Geometry> geometries = new LinkedHashMap<>();
    private final long[] trace;

    private volatile RelayMediaEndpoint endpoint;
    private volatile PreparedViewerSocket prepared;
    /**
     * waitingKey starts true, so dependent frames are skipped until the first key frame reaches
     * the decoder.
     */
    private volatile boolean isolated, wallPlayout, started, welcomed, playing, waitingKey = true;
    private volatile String state = "idle";
    private volatile OutputStream output;
    private volatile InetAddress sourceAddress;
    private volatile MulticastSocket udp;
    private volatile ReceiverPortIsolation.Binding binding;
    private volatile FanoutHandshake.Tag tag;
    private volatile DatagramMedia.Assembler assembler;
    private volatile ClockSync clock;
    private volatile CapturePresentation.Geometry geometry;
    private volatile byte[] config;
    private MediaCodec codec;
    private Thread reader, decoder, pump;
    private int sequence, traceNext;
    private volatile int width, height, configEpoch, lastUdpSequence, lastVideoSequence;
    /**
     * layoutRevision starts at -1 so that a first layout with revision 0 is accepted.
     */
    private volatile long sessionId, presentFromUs, openingFloorUs, lastQueuedPtsUs, lastRenderedPtsUs,
            lastRenderedAt, lastRenderElapsedNs, receivedFrames, decoderInputs, decoderOutputs,
            renderedOutputs, presented, missingFrames, skippedFrames, latestInputMs, inputRunStartMs,
            tcpInputs, expiredSeen, layoutRevision = -1;

    ViewerClient(Context context, String host, int port, String code, String mode, Surface surface,
                 SurfaceTexture texture, boolean frameTrace, Listener listener) {
        this.context = context; this.code = code; this.mode = mode;
        this.surface = surface; this.texture = texture; this.frameTrace = frameTrace;
        this.listener = listener;
        // The first endpoint comes from host and port; initialTransport before start, or reroute
        // while active, may replace it.
        this.endpoint = new RelayMediaEndpoint(host, port, 0L);
        // Four longs per frame: sequence, pts, arrival and render time (elapsed ms).
        this.trace = new long[(frameTrace ? 4096 : 256) * 4];
    }

    /**
     * True only when the view exists, is shown, is not fully transparent, and some part of it is
     * visible on screen.
     */
    static boolean shown(TextureView view) {
        return view != null && view.isShown() && view.getAlpha() > 0f
                && view.getGlobalVisibleRect(new Rect());
    }

    /** Only before start: an isolated port gets its own ephemeral UDP socket, advertised in HELLO. */
    boolean setIsolatedReceiverPort(boolean isolated) {
        // After start the UDP socket is already bound, so the change is refused and false is
        // returned.
        if (started) return false;
        this.isolated = isolated;
        return true;
    }

    /** The prepared socket, when given, is owned from here on and used for the first connect. */
    void initialTransport(RelayMediaEndpoint endpoint, PreparedViewerSocket prepared) {
        // After start a prepared socket cannot be used; it is closed here because ownership passed
        // to this call.
        if (started) {
            if (prepared != null) prepared.close();
            return;
        }
        if (endpoint != null) this.endpoint = endpoint;
        this.prepared = prepared;
    }

    /**
     * Returns false when inactive or given null; otherwise the next open() in run picks up the new
     * endpoint.
     */
    boolean reroute(RelayMediaEndpoint next) {
        if (next == null || !active) return false;
        endpoint = next;
        // Closing the current connection makes the reader join the new endpoint.
        close(socket);
        return true;
    }

    void setAudioMuted(boolean muted) { audio.setMuted(muted); }

    /** Frames up to this pts were already shown from the opening picture and are not shown again. */
    void openingDisplayedThrough(long ptsUs) { openingFloorUs = Math.max(openingFloorUs, ptsUs); }

    /** In wall playout each frame is released at its common deadline on the source clock. */
    void requestWallPlayout(boolean wall) { wallPlayout = wall; }

    /**
     * The started guard makes a second call a no-op; the UDP socket is set up before the threads
     * start so that pump and the first HELLO can see it.
     */
    synchronized void start() {
        if (started) return;
        started = true;
        active = true;
        try {
            // The socket is created unbound and then bound by ReceiverPortIsolation according to
            // the isolated flag.
            MulticastSocket socket = new MulticastSocket(null);
            try {
                binding = ReceiverPortIsolation.bind(socket, isolated);
                // A 100 ms receive timeout lets pump check active and keep its feedback and ping
                // timers running when no datagrams arrive; the 1 MiB buffer is best effort.
                socket.setSoTimeout(100);
                try { socket.setReceiveBufferSize(1 << 20); } catch (IOException ignored) { }
                udp = socket;
            } catch (IOException unavailable) {
                // If binding fails, the socket is closed and udp stays null; pump then only sleeps
                // and sends feedback and pings.
                socket.close();
            }
        } catch (IOException ignored) {
            // Without a UDP socket the source keeps sending media over TCP.
        }
        state("connecting", "none");
        reader = thread(this::run, "flexgo-viewer-connect");
        decoder = thread(this::decode, "flexgo-viewer-decode");
        pump = thread(this::pump, "flexgo-viewer-udp");
    }

    /**
     * Closing the sockets unblocks the reader's read and pump's receive; interrupting ends the
     * decoder's poll; clearing the queue drops pending frames.
     */
    void stop() {
        intentionalStop = true;
        active = false;
        PreparedViewerSocket pending = prepared;
        prepared = null;
        if (pending != null) pending.close();
        close(socket);
        MulticastSocket current = udp;
        if (current != null) current.close();
        audio.close();
        for (Thread thread : new Thread[] {reader, decoder, pump}) if (thread != null) thread.interrupt();
        media.clear();
        // The codec is released before returning, so the caller may release the Surface next.
        synchronized (codecLock) { releaseCodec(); }
    }

    /**
     * Daemon threads do not keep the process alive if stop is never called.
     */
    private static Thread thread(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Each pass is one connection attempt. Terminal answers, too many rejections, or a timeout end
     * the loop with a reason; any other failure waits 500 ms and retries.
     */
    private void run() {
        long since = System.nanoTime();
        int rejected = 0;
        String reason = "SOURCE_UNREACHABLE";
        while (active) {
            Socket current = null;
            boolean connected = false;
            // Reset per attempt, so the checks below see only whether this connection was
            // welcomed.
            welcomed = false;
            try {
                current = open();
                connected = true;
                serve(current);
            } catch (Terminal terminal) {
                reason = terminal.getMessage();
                break;
            } catch (Exception | OutOfMemoryError ignored) {
            } finally {
                // Cleared under writeLock so that pump's send does not write to the closed stream.
                synchronized (writeLock) { output = null; }
                close(current);
            }
            // A stop or finish during the attempt ends the loop without a further state report.
            if (!active) return;
            if (welcomed) {
                // The outage is timed from the loss of a working connection.
                since = System.nanoTime();
                rejected = 0;
                reason = "SOURCE_LOST";
            } else if (connected && ++rejected >= REJECTIONS) {
                reason = "HELLO_REJECTED";
                break;
            }
            if (System.nanoTime() - since > GIVE_UP_NS) break;
            // Cleared so that the first frame rendered after reconnecting reports playing again;
            // reconnecting is reported only when playback was under way.
            playing = false;
            if ("playing".equals(state)) state("reconnecting", "none");
            // An interrupt during the wait ends the reader quietly.
            try { Thread.sleep(500); } catch (InterruptedException stopped) { return; }
        }
        if (active) finish(reason);
    }

    /**
     * The guard makes a second call harmless. Interrupting only the decoder is enough, because its
     * finally block releases the codec, and pump and the reader see active turn false.
     */
    private void finish(String reason) {
        if (!active) return;
        active = false;
        close(socket);
        MulticastSocket current = udp;
        if (current != null) current.close();
        audio.close();
        Thread decoding = decoder;
        if (decoding != null) decoding.interrupt();
        state("stopped", reason);
    }

    /**
     * A prepared socket is used at most once, because it is cleared here whether or not it matches
     * the target endpoint.
     */
    private Socket open() throws IOException {
        RelayMediaEndpoint target = endpoint;
        PreparedViewerSocket early = prepared;
        prepared = null;
        if (early != null && target.same(early.endpoint)) {
            socket = early.socket;
            // If stop ran meanwhile, the prepared socket is closed at once instead of being kept.
            if (!active) early.close();
            early.awaitConnection();
            return early.socket;
        }
        // A prepared socket for a different endpoint, such as one left over after a reroute, is
        // closed and replaced by a fresh connect.
        if (early != null) early.close();
        Socket fresh = new Socket();
        // Published before connect, so stop can cut a blocking connect short.
        socket = fresh;
        // If stop ran between publishing the socket and this check, closing it now makes the
        // connect below throw instead of waiting up to 3 s.
        if (!active) fresh.close();
        fresh.setTcpNoDelay(true);
        fresh.connect(new InetSocketAddress(LanIp.parse(target.host), target.port), 3_000);
        return fresh;
    }

    /**
     * Sends HELLO and then dispatches packets until the socket fails, a Terminal is thrown, or the
     * viewer stops; output is replaced under writeLock for each connection.
     */
    private void serve(Socket current) throws IOException, JSONException {
        current.setTcpNoDelay(true);
        // The source answers PINGs at least every second, so silence this long is a dead link.
        current.setSoTimeout(8_000);
        InputStream in = new BufferedInputStream(current.getInputStream(), 65_536);
        synchronized (writeLock) { output = new BufferedOutputStream(current.getOutputStream(), 65_536); }
        sourceAddress = current.getInetAddress();
        JSONObject hello = new JSONObject().put("code", code).put("tcp_video_version", 1)
                .put("live_edge_version", 1).put("client", Build.MANUFACTURER + " " + Build.MODEL)
                .put("wall_id", wallId).put("preference", mode);
        MulticastSocket receiver = udp;
        // The UDP route is offered only when a receive socket exists and the debug option allows
        // it for this connection; otherwise HELLO carries no route.
        if (receiver != null && ViewerDebugOptions.NextViewerFanout.consume()) {
            // The UDP route is offered for the address this connection leaves from; the source
            // refuses it for loopback and keeps such a viewer on TCP.
            InetAddress local = current.getLocalAddress();
            // An isolated binding advertises its own ephemeral socket, while the shared port is
            // advertised through the common route policy.
            JSONObject route = binding.isolated
                    ? ReceiverPortIsolation.advertisement(binding, receiver, local, true)
                    : CommonUnicastRoutePolicy.advertisement(local, binding.port, true);
            FanoutHandshake.advertise(hello);
            if (binding.isolated) ReceiverPortIsolation.attachHello(hello, binding, receiver);
            if (route != null) hello.put(CommonUnicastRoutePolicy.CAPABILITY, route);
        }
        send(Wire.HELLO, hello);
        while (active) {
            Wire.Packet packet = Wire.read(in);
            switch (packet.type) {
                case Wire.WELCOME -> welcome(current, packet.json());
                // Media that arrives before WELCOME is ignored, so session state and the assembler
                // are always set before frames are queued.
                case Wire.CONFIG, Wire.VIDEO -> { if (welcomed) media(packet, false); }
                case Wire.PING -> ping(packet.json());
                case Wire.PONG -> pong(packet.json());
                case Wire.AUDIO_CONFIG -> audio.onConfig(packet.payload);
                case Wire.AUDIO -> audio.onFrame(packet.payload, 0);
                // ERROR uses the reason in its payload, and STOP uses SOURCE_STOPPED; either one
                // ends the reader without a retry.
                case Wire.ERROR -> throw new Terminal(reason(packet));
                case Wire.STOP -> throw new Terminal("SOURCE_STOPPED");
                default -> { }
            }
        }
    }

    /**
     * May run again on the same connection. Each welcome replaces the route tag, the assembler,
     * the clock binding and the connection identity.
     */
    private void welcome(Socket current, JSONObject welcome) throws JSONException {
        long session = welcome.optLong("session_id", 0L);
        FanoutHandshake.Tag route = null;
        MulticastSocket receiver = udp;
        // A welcome to a UDP route that does not match this viewer's socket is not acknowledged,
        // so the source keeps this viewer on TCP.
        if (receiver != null && welcome.has(FanoutHandshake.WELCOME)) try {
            // If parsing fails, route stays null and no acknowledgement is attached to feedback.
            route = binding.isolated ? ReceiverPortIsolation.readWelcome(welcome, binding, receiver, true)
                    : FanoutHandshake.readWelcome(welcome, true, binding.port);
        } catch (JSONException ignored) { }
        // On the shared port the source may name a multicast group to join instead.
        if (receiver != null && !binding.isolated && welcome.has("group")) try {
            InetAddress group = LanIp.parse(welcome.optString("group"));
            if (group.isMulticastAddress()) receiver.joinGroup(group);
        } catch (IOException ignored) { }
        // For example, after session 42, a reconnect welcomed again as 42 keeps lastQueuedPtsUs,
        // so units already queued are dropped as duplicates; a welcome for 43 clears that state
        // and the stored config.
        if (session != sessionId) {
            // A new session restarts the stream: its pts and sequences start over.
            lastQueuedPtsUs = 0; lastUdpSequence = 0; config = null; waitingKey = true;
        }
        sessionId = session;
        tag = route;
        presentFromUs = welcome.optLong("present_from_us", 0L);
        // A fresh assembler per welcome; expiredSeen is reset alongside it so that datagram()
        // compares counts against this assembler only.
        assembler = new DatagramMedia.Assembler(session, 120);
        expiredSeen = 0;
        clock = timeline.bind(session, true);
        connectionHealth = new ConnectionHealth(current, session, new Object());
        // Set last, so datagram() and feedback never see welcomed while the tag, assembler or
        // clock still belong to an earlier connection.
        welcomed = true;
        // Sent at once, so an accepted UDP route is acknowledged without waiting for pump's next
        // feedback.
        feedback();
    }

    /**
     * Synchronized because both the reader (TCP) and pump (UDP) call it. Only the first copy of a
     * pts is kept: with lastQueuedPtsUs at 1_000_000, a UDP copy of 1_000_000 is dropped. A pts of
     * 0 is never treated as a duplicate.
     */
    private synchronized void media(Wire.Packet packet, boolean datagram) {
        long now = SystemClock.elapsedRealtime();
        if (packet.type == Wire.VIDEO) {
            boolean key = (packet.flags & Wire.KEYFRAME) != 0;
            // The same unit may arrive over both transports; only the first copy is kept.
            if (packet.timestampUs > 0 && packet.timestampUs <= lastQueuedPtsUs) return;
            if (datagram) {
                // A dependent frame after a gap in the UDP sequence cannot be decoded.
                int gap = lastUdpSequence == 0 ? 0 : packet.sequence - lastUdpSequence - 1;
                if (!key && gap != 0) {
                    missingFrames += Math.max(1, gap);
                    waitingKey = true;
                }
                lastUdpSequence = packet.sequence;
            }
            lastQueuedPtsUs = Math.max(lastQueuedPtsUs, packet.timestampUs);
            lastVideoSequence = packet.sequence;
            receivedFrames++;
            tcpInputs++;
            receiveRate.add(now, 1);
            byteRate.add(now, packet.payload.length);
            // A new input run starts with the first packet, or after a silence of at least
            // LiveQualityWindow.GAP_MS.
            if (latestInputMs == 0 || now - latestInputMs >= LiveQualityWindow.GAP_MS) inputRunStartMs = now;
            latestInputMs = now;
            record(packet.sequence, packet.timestampUs, now, 0);
        } else {
            // Byte-identical configs, such as one repeated on reconnect, are skipped so the codec
            // is not recreated.
            if (Arrays.equals(config, packet.payload)) return;
            config = packet.payload;
        }
        // On overflow, only queued VIDEO is purged while pending CONFIG is kept; a non-key packet
        // offered afterwards is then skipped by input() until a key frame arrives.
        if (!media.offer(packet)) {
            // The decoder fell behind: pending frames are dropped and a key frame is awaited.
            media.removeIf(pending -> pending.type == Wire.VIDEO);
            waitingKey = true;
            media.offer(packet);
        }
    }

    /**
     * Echoes the source's t0 and adds the receive time t1 and the send time t2 for its clock
     * estimate; a layout carried by the ping is applied between those two timestamps.
     */
    private void ping(JSONObject request) throws JSONException {
        long received = System.nanoTime();
        if (request.has("wall_layout")) layout(request.optJSONObject("wall_layout"));
        send(Wire.PONG, new JSONObject().put("t0_ns", request.optLong("t0_ns"))
                .put("t1_ns", received).put("t2_ns", System.nanoTime()));
    }

    /**
     * A reply is used only when it carries both source timestamps; the local receive time
     * completes the sample.
     */
    private void pong(JSONObject reply) {
        ClockSync current = clock;
        if (current != null && reply.has("t1_ns") && reply.has("t2_ns")) {
            current.sample(reply.optLong("t0_ns"), reply.optLong("t1_ns"), reply.optLong("t2_ns"),
                    System.nanoTime());
        }
    }

    /**
     * An equal revision is applied again. A revision that fails to parse is still recorded and
     * reported as invalid, so older revisions stay rejected.
     */
    private void layout(JSONObject wall) {
        long revision = wall == null ? -1 : wall.optLong("revision", 0L);
        // An older revision never replaces a newer layout.
        if (wall == null || revision < layoutRevision) return;
        layoutRevision = revision;
        try {
            WallProtocol.Assignment assignment = WallProtocol.parseAssignment(wall);
            main.post(() -> { if (active) listener.onWallLayout(assignment); });
        } catch (JSONException invalid) {
            main.post(() -> { if (active) listener.onWallLayoutInvalid(); });
        }
    }

    /** Receives UDP media and sends FEEDBACK and clock PINGs on the side. */
    private void pump() {
        byte[] buffer = new byte[DatagramMedia.MAX_DATAGRAM + 1];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        long lastFeedback = 0, lastPing = 0;
        while (active) {
            MulticastSocket receiver = udp;
            try {
                // With no UDP socket, the thread sleeps so that feedback and pings continue.
                if (receiver == null) Thread.sleep(100);
                else {
                    packet.setLength(buffer.length);
                    receiver.receive(packet);
                    datagram(packet);
                }
            } catch (SocketTimeoutException ignored) {
            } catch (InterruptedException stopped) {
                return;
            } catch (IOException closed) {
                // A receive error that happens while active drops the UDP socket for good; later
                // passes only sleep.
                if (!active) return;
                udp = null;
            }
            long now = System.nanoTime();
            if (now - lastFeedback >= (waitingKey ? 200_000_000L : 500_000_000L)) {
                lastFeedback = now;
                feedback();
            }
            if (now - lastPing >= 1_000_000_000L) {
                lastPing = now;
                try {
                    // Goes over the TCP control connection; send does nothing while no connection
                    // is open.
                    send(Wire.PING, new JSONObject().put("clock_sync", 1).put("t0_ns", System.nanoTime()));
                } catch (JSONException ignored) { }
            }
        }
    }

    /**
     * Each datagram goes to the assembler, which returns a finished packet or null. Frames the
     * assembler expired count as missing and request a key frame; for example, an expired count of
     * 5 against 3 seen adds 2.
     */
    private void datagram(DatagramPacket packet) {
        DatagramMedia.Assembler current = assembler;
        InetAddress source = sourceAddress;
        // Datagrams from anyone but the welcomed source are ignored.
        if (current == null || !welcomed || source == null || !source.equals(packet.getAddress())) return;
        Wire.Packet complete = current.accept(packet.getData(), packet.getLength(),
                SystemClock.elapsedRealtime());
        if (current.expiredFrames != expiredSeen) {
            missingFrames += current.expiredFrames - expiredSeen;
            expiredSeen = current.expiredFrames;
            waitingKey = true;
        }
        if (complete != null) media(complete, true);
    }

    /**
     * Reports counters and whether a key frame is needed; nothing is sent before a welcome,
     * because the counters would not belong to a session.
     */
    private void feedback() {
        if (!welcomed) return;
        try {
            JSONObject value = new JSONObject().put("received", receivedFrames)
                    .put("video_sequence", lastVideoSequence).put("missing_frames", missingFrames)
                    .put("need_keyframe", waitingKey).put("request_keyframe", waitingKey)
                    .put("presented_content_pts_us", lastRenderedPtsUs)
                    .put("decoded", decoderOutputs).put("rendered", renderedOutputs);
            FanoutHandshake.Tag route = tag;
            // Every feedback repeats the acknowledgement; the first one that arrives binds the route.
            if (route != null) FanoutHandshake.attachAck(value, route);
            send(Wire.FEEDBACK, value);
        } catch (JSONException ignored) { }
    }

    /**
     * Sequence numbers grow by one per message under writeLock, so reader and pump messages are
     * ordered. The timestamp is in microseconds taken from nanoTime.
     */
    private void send(int type, JSONObject message) {
        synchronized (writeLock) {
            OutputStream out = output;
            if (out == null) return;
            try {
                Wire.write(out, type, 0, ++sequence, System.nanoTime() / 1000, Wire.json(message));
            } catch (IOException failed) {
                // The reader sees the closed socket and reconnects.
                output = null;
                close(socket);
            }
        }
    }

    /**
     * Polling with a 10 ms timeout keeps drain() running even when no input arrives. Each step
     * holds codecLock, so stop's release cannot race a codec call.
     */
    private void decode() {
        try {
            while (active) {
                Wire.Packet packet = media.poll(10, TimeUnit.MILLISECONDS);
                synchronized (codecLock) {
                    if (!active) break;
                    if (packet != null && packet.type == Wire.CONFIG) configure(packet);
                    else if (packet != null && codec != null) input(packet);
                    if (codec != null) drain();
                }
            }
        } catch (InterruptedException stopped) {
            // The interrupt flag is restored on the way out; the finally block releases the codec
            // in every case.
            Thread.currentThread().interrupt();
        } catch (Exception | OutOfMemoryError failure) {
            Log.w(TAG, "Live decoder stopped: " + failure);
            // A failure caused by an intentional stop, such as a codec released under it, is not
            // reported as a decoder failure.
            if (active && !intentionalStop) finish("DECODER_FAILED");
        } finally {
            synchronized (codecLock) { releaseCodec(); }
        }
    }

    /**
     * Width, height and csd0 are required; if one is missing, the JSONException ends the decoder
     * thread and the viewer with DECODER_FAILED.
     */
    private void configure(Wire.Packet packet) throws IOException, JSONException {
        JSONObject value = packet.json();
        int w = value.getInt("width"), h = value.getInt("height");
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(Base64.decode(value.getString("csd0"), Base64.DEFAULT)));
        if (value.has("csd1")) {
            format.setByteBuffer("csd-1", ByteBuffer.wrap(Base64.decode(value.getString("csd1"), Base64.DEFAULT)));
        }
        if (Build.VERSION.SDK_INT >= 30) format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        // The old codec is released before the new one is created, and a key frame is awaited
        // because the old reference chain is gone.
        releaseCodec();
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, surface, null, 0);
        codec.start();
        configEpoch++;
        waitingKey = true;
        geometries.clear();
        boolean changed = w != width || h != height;
        width = w; height = h;
        String shown = value.optString("mode", mode);
        // onFormat fires only when the coded size changes, so a repeated config with the same size
        // stays silent.
        if (changed) main.post(() -> { if (active) listener.onFormat(w, h, shown); });
    }

    /**
     * Up to 5 attempts with a 10 ms input wait each, draining between them so that output frames
     * free input buffers.
     */
    private void input(Wire.Packet packet) {
        boolean key = (packet.flags & Wire.KEYFRAME) != 0;
        if (waitingKey && !key) {
            skippedFrames++;
            return;
        }
        for (int attempt = 0; attempt < 5; attempt++) {
            int index = codec.dequeueInputBuffer(10_000);
            if (index < 0) {
                drain();
                continue;
            }
            ByteBuffer buffer = codec.getInputBuffer(index);
            // A buffer too small for the unit is queued empty to return it to the codec; the loop
            // then ends and a key frame is awaited.
            if (buffer == null || buffer.capacity() < packet.payload.length) {
                codec.queueInputBuffer(index, 0, 0, packet.timestampUs, 0);
                break;
            }
            buffer.clear();
            buffer.put(packet.payload);
            codec.queueInputBuffer(index, 0, packet.payload.length, packet.timestampUs,
                    key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            // Cleared only once a frame is actually queued, so a skipped key frame keeps dependent
            // frames out.
            waitingKey = false;
            decoderInputs++;
            geometries.put(packet.timestampUs,
                    CapturePresentation.readSei(packet.payload, width, height, packet.timestampUs));
            while (geometries.size() > 64) geometries.remove(geometries.keySet().iterator().next());
            return;
        }
        // No input buffer freed up: the unit is lost and the chain restarts at a key frame.
        waitingKey = true;
    }

    /**
     * Dequeues without waiting until nothing is ready, so frames are released as soon as they
     * decode; codec-config buffers are returned without rendering.
     */
    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (codec != null) {
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;
            if (index < 0) return;
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codec.releaseOutputBuffer(index, false);
                continue;
            }
            decoderOutputs++;
            long pts = info.presentationTimeUs;
            // Frames before the live edge, or already shown by the opening picture, only warm up
            // the decoder.
            boolean show = pts >= presentFromUs && (openingFloorUs <= 0 || pts > openingFloorUs);
            long now = System.nanoTime();
            ClockSync current = clock;
            // A deadline is computed only for shown frames in wall playout with a bound clock;
            // otherwise at is 0 and the frame is released at once.
            long at = !show || !wallPlayout || current == null ? 0
                    : LiveWallPlayout.deadline(true, current.samples() > 0,
                    current.currentSnapshot(now), pts, now);
            // A future deadline uses the timestamped release, which renders at that nanoTime-based
            // time; a deadline already passed renders now, or drops the frame when it is not
            // shown.
            if (at > now) codec.releaseOutputBuffer(index, at);
            else codec.releaseOutputBuffer(index, show);
            // Removed whether or not the frame is shown, so geometries of dropped frames are
            // discarded too.
            CapturePresentation.Geometry frame = geometries.remove(pts);
            if (show) rendered(pts, frame);
        }
    }

    /**
     * Updates the clock that audio follows, the trace and the rates. A geometry change is posted
     * only when the viewport differs, and the first frame after a (re)connect reports playing.
     */
    private void rendered(long pts, CapturePresentation.Geometry frame) {
        long now = SystemClock.elapsedRealtime();
        renderedOutputs++;
        lastRenderedAt = now;
        lastRenderElapsedNs = SystemClock.elapsedRealtimeNanos();
        lastRenderedPtsUs = pts;
        codecRate.add(now, 1);
        DEBUG_VIDEO_WALL_NS = lastRenderElapsedNs;
        DEBUG_VIDEO_MEDIA_US = pts;
        timeline.submitted(sessionId, pts);
        record(0, pts, 0, now);
        if (frame != null && !frame.sameViewport(geometry)) {
            geometry = frame;
            main.post(() -> { if (active) listener.onPresentation(frame); });
        }
        if (!playing) {
            playing = true;
            state("playing", "none");
        }
    }

    /**
     * Nulled before stopping, so a drain loop sees no codec; errors are ignored so that a failing
     * codec cannot block stop or reconfiguration.
     */
    private void releaseCodec() {
        MediaCodec current = codec;
        codec = null;
        if (current == null) return;
        try { current.stop(); } catch (RuntimeException ignored) { }
        try { current.release(); } catch (RuntimeException ignored) { }
    }

    /**
     * The field changes at once for snapshots, while the listener hears the change later on the
     * main thread.
     */
    private void state(String next, String reason) {
        state = next;
        main.post(() -> {
            // After an intentional stop nothing more is reported.
            if (!intentionalStop) listener.onState(next, reason);
        });
    }

    /**
     * Synchronized because the reader, pump and decoder all call it. The render lookup fills the
     * first row with that pts and an empty render time, and does nothing when the row has been
     * overwritten. Arrivals overwrite the oldest row once the ring is full.
     */
    private synchronized void record(int sequence, long pts, long arrivalMs, long renderMs) {
        // Arrivals add a row; a render fills the render time of the row with the same pts.
        if (renderMs != 0) {
            for (int i = 0; i < trace.length; i += 4) {
                if (trace[i + 1] == pts && trace[i + 3] == 0) {
                    trace[i + 3] = renderMs;
                    return;
                }
            }
            return;
        }
        int at = traceNext * 4;
        trace[at] = sequence; trace[at + 1] = pts; trace[at + 2] = arrivalMs; trace[at + 3] = 0;
        traceNext = (traceNext + 1) % (trace.length / 4);
    }

    /**
     * Prints from traceNext onward, so rows come oldest first; rows never written have zero
     * arrival time and are skipped.
     */
    synchronized void dumpFrameTrace(PrintWriter out) {
        int rows = trace.length / 4;
        out.println("FlexGo viewer_frames session=" + sessionId + " received=" + receivedFrames
                + " decoded=" + decoderOutputs + " rendered=" + renderedOutputs
                + " skipped=" + skippedFrames + " missing=" + missingFrames);
        for (int i = 0; i < rows; i++) {
            int at = ((traceNext + i) % rows) * 4;
            if (trace[at + 2] == 0) continue;
            out.println("FlexGo viewer_frame sequence=" + trace[at] + " pts_us=" + trace[at + 1]
                    + " arrival_elapsed_ms=" + trace[at + 2] + " render_elapsed_ms=" + trace[at + 3]);
        }
    }

    /** True when this update shows a frame this viewer rendered into the texture it was given. */
    boolean observeTextureUpdate(TextureView view, SurfaceTexture updated) {
        if (!active || updated != texture || renderedOutputs == 0) return false;
        long timestamp = updated.getTimestamp();
        // A decoder renders with its buffer pts as the frame timestamp.
        if (timestamp == 0) timestamp = lastRenderedPtsUs * 1000L;
        if (!textureRate.observe(timestamp, SystemClock.elapsedRealtime())) return false;
        presented++;
        return true;
    }

    long qualityLatestInputMs() { return latestInputMs; }

    long qualityInputRunStartMs() { return inputRunStartMs; }

    long qualityTcpInputs() { return tcpInputs; }

    long getLastRenderedAt() { return lastRenderedAt; }

    CapturePresentation.Geometry presentationGeometry() { return geometry; }

    /**
     * Returns an empty object until a geometry has been seen.
     */
    JSONObject presentationSnapshot() {
        CapturePresentation.Geometry current = geometry;
        JSONObject value = new JSONObject();
        if (current == null) return value;
        try {
            value.put("coded_width", current.codedWidth).put("coded_height", current.codedHeight)
                    .put("x", current.x).put("y", current.y).put("width", current.width)
                    .put("height", current.height).put("pts_us", current.ptsUs)
                    .put("from_sei", current.fromSei).put("full_frame", current.fullFrame());
        } catch (JSONException ignored) { }
        return value;
    }

    /**
     * True only while active, the token is the current connection's identity, and that
     * connection's socket is both current and open.
     */
    boolean debugFrameConnectionCurrent(Object token) {
        ConnectionHealth health = connectionHealth;
        return active && token != null && health != null && health.debugLocalVideoOwner == token
                && socket == health.socket && !health.socket.isClosed();
    }

    Network controlMediaNetwork(Socket control) {
        return LanMediaTransport.controlNetwork(context, control);
    }

    /**
     * snapshot_connection_changed is true when a welcome replaced the connection while the values
     * were being read, so they may mix two connections.
     */
    JSONObject debugCliSnapshot() {
        ConnectionHealth before = connectionHealth;
        JSONObject value = new JSONObject();
        try {
            Socket control = socket;
            ReceiverPortIsolation.Binding receive = binding;
            NetworkInterface media = null;
            try {
                if (control != null && control.isConnected()) {
                    // The interface is looked up only while the control socket is connected.
                    media = NetworkInterface.getByInetAddress(control.getLocalAddress());
                }
            } catch (IOException ignored) { }
            value.put("state", state).put("active", active)
                    .put("wall_identity", new JSONObject().put("state", welcomed ? "OBSERVED" : "PENDING")
                            .put("wall_id", wallId))
                    .put("rendered_outputs", renderedOutputs).put("surface_reported_presented", presented)
                    .put("received_complete_frames", receivedFrames)
                    .put("decoder_input_frames", decoderInputs).put("decoder_output_frames", decoderOutputs)
                    .put("skipped_frames", skippedFrames).put("missing_frames", missingFrames)
                    .put("media_session", sessionId).put("config_epoch", configEpoch)
                    .put("width", width).put("height", height)
                    .put("isolated_receive_port", receive != null && receive.isolated)
                    .put("udp_receive_port", receive == null ? JSONObject.NULL : receive.port)
                    .put("udp_route", tag != null)
                    .put("output_release_mode", wallPlayout ? "WALL_DEADLINE" : "IMMEDIATE")
                    .put("receiver_trace_mode", frameTrace ? "FRAMES" : "RING")
                    .put("receiver_trace_capacity", trace.length / 4)
                    .put("media_interface", media == null ? JSONObject.NULL : media.getName())
                    .put("control_local", control == null ? JSONObject.NULL
                            : String.valueOf(control.getLocalSocketAddress()))
                    .put("control_remote", control == null ? JSONObject.NULL
                            : String.valueOf(control.getRemoteSocketAddress()))
                    .put("last_render_elapsed_ms", lastRenderedAt)
                    .put("snapshot_connection_changed", before != connectionHealth);
        } catch (JSONException ignored) { }
        return value;
    }

    /**
     * kbps is bytes per second times 8 divided by 1000; for example, 250_000 B/s gives 2000.
     */
    JSONObject hudMeasurements(TextureView view) {
        long now = SystemClock.elapsedRealtime();
        DatagramMedia.Assembler current = assembler;
        JSONObject value = new JSONObject();
        try {
            value.put("fps", Math.max(0, textureRate.framesPerSecond(now)))
                    .put("kbps", Math.round(byteRate.perSecond(now) * 8 / 1000.0))
                    .put("expired_frames", current == null ? 0 : current.expiredFrames)
                    .put("receive_fps", receiveRate.perSecond(now))
                    .put("codec_fps", codecRate.perSecond(now))
                    .put("update_age_ms", view == null ? JSONObject.NULL
                            : Math.max(0, textureRate.lastUpdateAgeMs(now)));
        } catch (JSONException ignored) { }
        return value;
    }

    /**
     * Falls back to SOURCE_ERROR when the payload has no reason or cannot be parsed.
     */
    private static String reason(Wire.Packet error) {
        try { return error.json().optString("reason", "SOURCE_ERROR"); }
        catch (JSONException unreadable) { return "SOURCE_ERROR"; }
    }

    /**
     * Accepts null and ignores close errors, so it can be called on any path.
     */
    private static void close(Socket socket) {
        if (socket == null) return;
        try { socket.close(); } catch (IOException ignored) { }
    }

    /** A source answer that no reconnect can change, such as a refused code or a stopped cast. */
    private static final class Terminal extends IOException {
        /**
         * Subclassing IOException lets it pass through serve's throws clause; run catches it
         * before the general handler, so it is never retried.
         */
        Terminal(String reason) { super(reason); }
    }
}
