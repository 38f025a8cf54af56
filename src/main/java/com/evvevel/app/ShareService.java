/*
 * Runs at most one screen capture at a time for PresenterLiveCoordinator. onStartCommand takes a
 * start only when the coordinator still wants that request and no capture is uncompleted. It then
 * runs Capture.begin on a daemon thread: begin sizes the video, starts a StreamServer with an
 * empty audience, starts a video tier and audio, and either publishes at once or waits for
 * publishPreparedPresenter. The static entry points match callers by capture id, random marker and
 * process epoch, so a call aimed at an older capture finds nothing. The lifecycle flags change
 * under LOCK, and finish() tears a capture down once on its own thread.
 */
package com.evvevel.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service (type mediaProjection) that shares this screen live. MainActivity starts it
 * through start() with the consent grant, or without one for system capture. It owns one
 * capture at a time: the backend that CaptureBackendPolicy picks (ScreenEncoder on a projection or
 * on the privileged display, or firmware screenrecord), the audio, the StreamServer the receivers
 * join, and the presenter groups PresenterLiveCoordinator adds, publishes and retires. Like
 * FlexGoReceiverService, its state lives in static fields so other classes read it without
 * binding.
 */
public final class ShareService extends Service {
    private static final String TAG = "FlexGoShare";
    private static final String CHANNEL = "flexgo-live-share"; private static final int NOTIFICATION = 0x1007;
    /**
     * Intent extras carried from start() to onStartCommand: the requesting owner and request id,
     * the consent result code and grant, and whether system capture was chosen.
     */
    static final String EXTRA_OWNER = "flexgo_owner", EXTRA_REQUEST = "flexgo_request_id",
            EXTRA_RESULT = "flexgo_result_code", EXTRA_GRANT = "flexgo_grant",
            EXTRA_SYSTEM = "flexgo_system_grant";
    /**
     * Longest encoded edge in pixels; begin() scales the screen down to it.
     */
    private static final int MAX_EDGE = 1920;

    /**
     * Readings other classes poll without binding. A capture's stop resets the running flag and
     * frame and rate readings only while that capture is still current.
     */
    static volatile boolean running;
    static volatile int width, height;
    static volatile String address, code;
    static volatile long sentFrames;
    static volatile float outputFps;
    static volatile int measuredWireKbps;

    /**
     * Guards the change of the current capture, the stopping, started and completed flags, the UI
     * token counter and the media kind.
     */
    private static final Object LOCK = new Object();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Replaced in onStartCommand only when empty or completed, so at most one capture is live at a
     * time.
     */
    private static volatile Capture capture;
    /**
     * Set in onCreate and cleared in onDestroy; the stop thread reads it to stop the service from
     * the main thread.
     */
    private static volatile ShareService instance;
    private static long lastUiToken, mediaKindSequence;
    private static String mediaKind;

    /** One consistent read of the current capture's identity and stop state. */
    static final class PresenterStopSnapshot {
        final long captureId, marker; final String processEpoch;
        final boolean running, stopping, completed;
        PresenterStopSnapshot(long captureId, long marker, String processEpoch, boolean running,
                              boolean stopping, boolean completed) {
            this.captureId = captureId; this.marker = marker; this.processEpoch = processEpoch;
            this.running = running; this.stopping = stopping; this.completed = completed;
        }
    }

    /** Player capture of the debug CLI, which this build does not take. */
    static final class DebugCliPlayerCapture {}

    private static final class Group {
        final PresenterRelayRoutes routes; final boolean wall;
        Group(PresenterRelayRoutes routes, boolean wall) { this.routes = routes; this.wall = wall; }
    }

    /**
     * Starts the service for a coordinator request whose dispatch MainActivity began; throws when
     * the platform refuses the start.
     */
    static void start(Context context, String owner, long requestId, int resultCode, Intent grant,
                      boolean systemGrant) {
        // Without a consent grant or system capture there is nothing to capture, so the request
        // fails before any service start.
        if (grant == null && !systemGrant) throw new IllegalArgumentException("CAPTURE_GRANT_MISSING");
        Intent start = new Intent(context, ShareService.class).putExtra(EXTRA_OWNER, owner)
                .putExtra(EXTRA_REQUEST, requestId).putExtra(EXTRA_RESULT, resultCode)
                .putExtra(EXTRA_SYSTEM, systemGrant);
        if (grant != null) start.putExtra(EXTRA_GRANT, grant);
        // startForegroundService returns null when the service cannot be found, which is reported
        // as a failed start.
        if (context.startForegroundService(start) == null) throw new IllegalStateException("SERVICE_START_FAILED");
    }

    // ---- what other classes read ---------------------------------------------------------------

    static boolean canUseSystemCapture(MainActivity activity) {
        // Picks the initial tier as if no projection existed; any answer other than
        // MEDIA_PROJECTION means capture can run without consent.
        return CaptureBackendPolicy.selectInitial(CaptureBackendPolicy.hasDisplayManagerPermission(activity),
                false, CaptureBackendPolicy.hasFirmwareScreenRecord(activity), false)
                != CaptureBackendPolicy.Tier.MEDIA_PROJECTION;
    }

    static long currentUiSessionToken() {
        Capture current = capture;
        // Zero stands for no UI session: not running, no capture, or a capture already stopping.
        return running && current != null && !current.stopping ? current.uiToken : 0L;
    }

    static boolean hasUnpublishedCapture() {
        Capture current = capture;
        // True only for a warmed capture that has started but is not yet published.
        return running && current != null && current.prepared && !current.published;
    }

    static SelectedLiveFeed liveSelectionFeed(long id) {
        Capture current = capture;
        // An id of 0 matches any current capture; otherwise it must equal the capture id.
        return running && current != null && !current.stopping && (id == 0 || id == current.captureId)
                ? current.feed : null;
    }

    static int audienceCountForDisplay() {
        JSONArray hosts = PresenterLiveCoordinator.playingAudienceHosts();
        // The coordinator's playing hosts take precedence; the server's connection count is used
        // only when that list is null.
        if (hosts != null) return hosts.length();
        StreamServer server = serverOf(capture);
        return server == null ? 0 : server.clients();
    }

    static MediaProjection debugCliProjection() {
        Capture current = capture;
        return running && current != null ? current.projection : null;
    }

    static List<InetAddress> debugViewerAddresses() {
        StreamServer server = serverOf(capture);
        return server == null ? Collections.emptyList() : server.viewerAddresses();
    }

    static long estimatedMediaPayloadKbps(List<String> localAddresses) {
        StreamServer server = serverOf(capture);
        // A negative estimate from the server is clamped to zero.
        return server == null || localAddresses == null ? 0L : Math.max(0L, server.payloadKbps(localAddresses));
    }

    static String debugCliProcessEpoch() { return DebugJoinCredential.processEpoch(); }

    static boolean debugCliMediaAvailable() {
        Capture current = capture;
        return running && current != null && current.mediaAvailable;
    }

    static PresenterStopSnapshot debugPresenterStopSnapshot() {
        // Read under LOCK so the flags agree with each other. With no capture it reports completed
        // and not running, with zero ids.
        synchronized (LOCK) {
            Capture current = capture;
            return current == null ? new PresenterStopSnapshot(0L, 0L, null, false, false, true)
                    : new PresenterStopSnapshot(current.captureId, current.marker, current.processEpoch,
                    current.started && !current.completed, current.stopping, current.completed);
        }
    }

    static boolean debugStopPresenterCapture(long captureId, long marker, String processEpoch) {
        Capture current = matching(captureId, marker, processEpoch);
        // Only an exact, not yet stopping capture is stopped. The stop is internal, so the
        // coordinator is not asked to stop its own sessions.
        if (current == null || current.stopping) return false;
        finish(current, "PRESENTER_STOPPED", false);
        return true;
    }

    static JSONObject debugCliSourceSnapshot() throws JSONException {
        Capture current = capture;
        JSONObject out = new JSONObject().put("running", running).put("media_kind", mediaKind == null
                ? JSONObject.NULL : mediaKind);
        if (current == null) return out;
        StreamServer server = current.server;
        return out.put("capture_lifecycle", new JSONObject().put("capture_id", current.captureId)
                        .put("marker", current.marker).put("process_epoch", current.processEpoch)
                        .put("state", current.state).put("tier", current.tier)
                        .put("prepared", current.prepared).put("published", current.published)
                        .put("media_available", current.mediaAvailable)
                        .put("stopping", current.stopping).put("completed", current.completed)
                        .put("reason", current.reason))
                .put("width", width).put("height", height).put("fps", outputFps)
                .put("requested_video_kbps", current.requestedKbps)
                .put("measured_video_kbps", current.measuredVideoKbps)
                .put("wire_kbps", measuredWireKbps).put("sent_frames", sentFrames)
                .put("clients", server == null ? 0 : server.clients())
                .put("presenter_groups", current.groups.size());
    }

    static JSONObject advancedDiagnosticsSource() {
        JSONObject out = new JSONObject();
        try {
            Capture current = capture;
            StreamServer server = serverOf(current);
            // A JSON failure while filling returns whatever was put so far.
            if (!running || current == null || server == null) return out.put("active", false);
            JSONArray hosts = PresenterLiveCoordinator.playingAudienceHosts();
            out.put("active", true).put("fps", outputFps).put("kbps", measuredWireKbps)
                    .put("width", width).put("height", height)
                    .put("queue_frames", server.queuedFrames()).put("dropped_frames", server.droppedFrames())
                    .put("sent_frames", server.sentFrames())
                    .put("requested_video_kbps", current.requestedKbps)
                    .put("measured_video_kbps", current.measuredVideoKbps)
                    .put("hosts", hosts == null ? new JSONArray() : hosts)
                    .put("devices_known", hosts != null);
        } catch (JSONException ignored) {}
        return out;
    }

    static long noteMediaKind(String kind) {
        // Each note returns a new sequence number. For example, note A returns 5 and note B
        // returns 6; clearMediaKind(5) then leaves B in place, and only clearMediaKind(6) clears
        // it.
        synchronized (LOCK) { mediaKind = kind; return ++mediaKindSequence; }
    }

    static void clearMediaKind(long sequence) {
        synchronized (LOCK) { if (sequence == mediaKindSequence) mediaKind = null; }
    }

    // ---- presenter groups ------------------------------------------------------------------

    static boolean addPresenterGroup(long captureId, long marker, String processEpoch, long sessionId,
                                     PresenterRelayRoutes routes, boolean wall) {
        Capture current;
        synchronized (LOCK) {
            current = matching(captureId, marker, processEpoch);
            // Groups join only a published, non-stopping capture. A session id already present has
            // its routes replaced.
            if (current == null || current.stopping || !current.published || routes == null) return false;
            current.groups.put(sessionId, new Group(routes, wall));
        }
        // admit() runs after LOCK is released and rebuilds the whole audience from every group.
        current.admit();
        return true;
    }

    static void removePresenterGroup(long captureId, long marker, String processEpoch, long sessionId,
                                     boolean ownerSession) {
        Capture current;
        synchronized (LOCK) {
            current = matching(captureId, marker, processEpoch);
            // Removal also works on a stopping capture, since matching rules out only completed
            // ones. The re-admit then drops that session's addresses.
            if (current == null) return;
            current.groups.remove(sessionId);
        }
        current.admit();
    }

    /** The warmed capture starts serving: its server admits viewers from here on. */
    static boolean publishPreparedPresenter(long id, long marker, String processEpoch,
                                            PresenterRelayRoutes routes, boolean wall) {
        Capture current;
        synchronized (LOCK) {
            current = matching(id, marker, processEpoch);
            // A warmed capture publishes once, and only after a key frame has gone out, which is
            // what sets mediaAvailable.
            if (current == null || current.stopping || !current.prepared || current.published
                    || !current.mediaAvailable || current.server == null) return false;
            // The publishing group is keyed by the capture id itself; admit() reads it back by
            // that key for the standby role.
            current.groups.put(id, new Group(routes, wall));
            current.server.setWall(wall);
            current.published = true;
        }
        current.publish();
        return true;
    }

    static String applyPresenterWall(long captureId, long marker, String processEpoch, WallLayout.Scene scene) {
        Capture current = matching(captureId, marker, processEpoch);
        StreamServer server = serverOf(current);
        // current is non-null whenever server is, because serverOf returns null for a null
        // capture.
        if (server == null || current.stopping || scene == null) return "SOURCE_NOT_CURRENT";
        return server.applyWall(scene) ? "APPLIED_TO_SERVER" : "NO_CONNECTED_VIEWER";
    }

    static void retirePresenterRelay(long captureId, long marker, String processEpoch, String role) {
        Capture current = matching(captureId, marker, processEpoch);
        StreamServer server = serverOf(current);
        if (server == null || role == null) return;
        server.retireRelay(role);
        // The routes moved off the failed relay.
        current.admit();
    }

    static long presenterRelayMediaProgressAtMs(long captureId, long marker, String processEpoch, String role) {
        StreamServer server = serverOf(matching(captureId, marker, processEpoch));
        return server == null || role == null ? 0L : server.relayProgressAtMs(role);
    }

    private static Capture matching(long captureId, long marker, String processEpoch) {
        Capture current = capture;
        return current != null && current.captureId == captureId && current.marker == marker
                && current.processEpoch.equals(processEpoch) && !current.completed ? current : null;
    }

    private static StreamServer serverOf(Capture current) {
        // The server of a completed capture is hidden even while its field is still being cleared.
        return current == null || current.completed ? null : current.server;
    }

    // ---- the service -----------------------------------------------------------------------

    @Override public void onCreate() {
        super.onCreate();
        MainActivity.retainApplicationContext(this);
        instance = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // The service must enter the foreground soon after startForegroundService, so this runs
        // first, even for starts it then refuses.
        foreground();
        // A restart can deliver a null intent; the owner is then null and the start is refused.
        String owner = intent == null ? null : intent.getStringExtra(EXTRA_OWNER);
        long request = intent == null ? 0L : intent.getLongExtra(EXTRA_REQUEST, 0L);
        // Only a coordinator request still awaiting its capture is taken; a redelivered or stale
        // start fails its pending dispatch, if any.
        if (owner == null || FlexGoApplication.stopped()
                || !PresenterLiveCoordinator.wantsCapture(owner, request)) {
            if (owner != null) PresenterLiveCoordinator.captureDispatchFailed(owner, request, "CAPTURE_NOT_WANTED");
            // The service stops itself only when no uncompleted capture remains.
            if (capture == null || capture.completed) stopSelf();
            return START_NOT_STICKY;
        }
        Capture next;
        // The slot is claimed under LOCK before begin runs, so a second start while a capture is
        // live gets CAPTURE_BUSY.
        synchronized (LOCK) {
            Capture current = capture;
            if (current != null && !current.completed) {
                next = null;
            } else {
                // The request id becomes the capture id, and the coordinator says whether this is
                // a warmed capture that waits to be published.
                next = new Capture(this, owner, request, PresenterLiveCoordinator.preparingCapture(request));
                capture = next;
            }
        }
        if (next == null) {
            PresenterLiveCoordinator.captureDispatchFailed(owner, request, "CAPTURE_BUSY");
            return START_NOT_STICKY;
        }
        int result = intent.getIntExtra(EXTRA_RESULT, 0);
        Intent grant = intent.getParcelableExtra(EXTRA_GRANT);
        // begin() runs on its own daemon thread, keeping encoder, server and audio setup off the
        // main thread.
        Thread starter = new Thread(() -> next.begin(result, grant), "flexgo-share-start");
        starter.setDaemon(true);
        starter.start();
        return START_NOT_STICKY;
    }

    private void foreground() {
        try {
            FlexGoReceiverService.foreground(this, CHANNEL, NOTIFICATION, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } catch (RuntimeException refused) {
            // A refused foreground start is only logged; the capture start goes on.
            Log.w(TAG, "foreground refused: " + refused.getClass().getSimpleName());
        }
    }

    @Override public void onTaskRemoved(Intent root) {
        FlexGoApplication.taskRemoved(this);
        super.onTaskRemoved(root);
    }

    @Override public void onDestroy() {
        instance = null;
        Capture current = capture;
        // A capture that is not already stopping is stopped as external, so the coordinator
        // releases its receivers too.
        if (current != null && !current.stopping) finish(current, "SERVICE_DESTROYED", true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Stops the capture once, on its own thread. A stop the coordinator did not ask for also stops
     * the coordinator's sessions, so the receivers are released.
     */
    private static void finish(Capture current, String reason, boolean external) {
        synchronized (LOCK) {
            // stopping is set under LOCK, so only the first caller for a capture goes on to close
            // it.
            if (current.stopping) return;
            current.stopping = true; current.reason = reason; current.state = "STOPPING";
        }
        // Teardown runs on a new thread, so callers such as encoder callbacks and the main thread
        // do not wait on joins and releases.
        Thread stopper = new Thread(() -> {
            current.close();
            synchronized (LOCK) {
                current.completed = true; current.state = "STOPPED";
                // Statics are reset only if this capture still holds the slot; a newer capture's
                // readings are kept.
                if (capture == current) {
                    running = false; sentFrames = 0; outputFps = 0f; measuredWireKbps = 0;
                }
            }
            if (external) PresenterLiveCoordinator.debugStop(current.captureId);
            // The service stop is posted to the main thread and skipped if the service is gone or
            // a new capture has taken the slot.
            MAIN.post(() -> {
                ShareService service = instance;
                if (service != null && capture == current) {
                    service.stopForeground(STOP_FOREGROUND_REMOVE);
                    service.stopSelf();
                }
            });
        }, "flexgo-share-stop");
        stopper.setDaemon(true);
        stopper.start();
    }

    /** One capture: from the dispatch of a coordinator request to its stop. */
    private static final class Capture implements FirmwareScreenRecordCapture.Listener, StreamServer.Listener {
        final Context context;
        final String owner, processEpoch = DebugJoinCredential.processEpoch();
        /**
         * captureId is the coordinator's request id, marker is random per capture, and uiToken
         * comes from an increasing counter.
         */
        final long captureId, marker, uiToken;
        final boolean prepared;
        /**
         * Presenter groups by session id in insertion order. admit() copies the values while
         * holding the map's own lock.
         */
        final Map<Long, Group> groups = Collections.synchronizedMap(new LinkedHashMap<>());
        final SelectedLiveFeed feed = new SelectedLiveFeed();
        final FirstSourceFpsCalibration calibration = new FirstSourceFpsCalibration();
        /**
         * started and mediaAvailable move only toward true; stopping and completed are set under
         * LOCK by finish.
         */
        volatile boolean started, published, stopping, completed, mediaAvailable;
        volatile String state = "STARTING", tier = "", reason = "none";
        volatile int requestedKbps, measuredVideoKbps;
        volatile StreamServer server;
        volatile ScreenEncoder encoder;
        volatile FirmwareScreenRecordCapture firmware;
        volatile LiveAudioCapture audio;
        volatile MediaProjection projection;
        volatile LiveDiscovery.Publisher publisher;
        volatile StreamOverlay overlay;
        /**
         * Latest config message: JSON with the encoded size and Base64 SPS and PPS. Units that
         * arrive before the first one are not forwarded.
         */
        volatile byte[] config;
        /**
         * epoch counts config changes and sequence counts video units; both are read and written
         * under synchronized(this).
         */
        private int epoch, sequence, encodedWidth, encodedHeight;

        Capture(Context context, String owner, long captureId, boolean prepared) {
            this.context = context.getApplicationContext(); this.owner = owner;
            this.captureId = captureId; this.prepared = prepared;
            // The mask clears the sign bit and zero is drawn again, so the marker is always
            // positive.
            long value; do { value = new SecureRandom().nextLong() & Long.MAX_VALUE; } while (value == 0);
            marker = value;
            // Taken under LOCK, so each capture's token is larger than the one before it.
            synchronized (LOCK) { uiToken = ++lastUiToken; }
        }

        void begin(int resultCode, Intent grant) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
                display.getRealMetrics(metrics);
                // The longer edge is scaled down to 1920 at most.
                double scale = Math.min(1.0, MAX_EDGE / (double) Math.max(metrics.widthPixels, metrics.heightPixels));
                int w = Math.max(16, (int) (metrics.widthPixels * scale) & ~15);
                int h = Math.max(16, (int) (metrics.heightPixels * scale) & ~15);
                // The coordinator's startup budget turns the configured fps and the profile's
                // bitrate into the values used.
                StartupMediaBudget budget = PresenterLiveCoordinator.captureBudget(captureId);
                int fps = budget.fps(FixedEncodingProfile.CONFIGURED_FPS);
                int kbps = budget.bitrate(FixedEncodingProfile.enforcePermanentBudget(w, h,
                        FixedEncodingProfile.initialKbps(w, h, fps)));
                if (grant != null) {
                    MediaProjectionManager manager = context.getSystemService(MediaProjectionManager.class);
                    // No projection is made without a grant or a projection manager; startVideo
                    // then picks a system tier.
                    projection = manager == null ? null : manager.getMediaProjection(resultCode, grant);
                }
                // Six digits, zero-padded: a draw of 42 becomes 000042.
                String joinCode = String.format(java.util.Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
                String local = RelayControlServer.localAddress();
                StreamServer created = new StreamServer(joinCode, "smart", this, local);
                created.setWall(PresenterLiveCoordinator.nativeWallCaptureDefault(captureId));
                created.setMediaBitrateKbps(kbps);
                // Nobody is admitted until the coordinator's routes name the audience; a warmed
                // capture's, once it is published.
                created.setAudience(Collections.emptySet());
                created.start();
                // server is set before startVideo, so the first encoder callbacks find a server to
                // feed.
                server = created;
                startVideo(w, h, metrics.densityDpi, fps, kbps);
                audio = new LiveAudioCapture(context, projection, new LiveAudioCapture.Sink() {
                    @Override public void onAudioConfig(byte[] csd) { created.onAudioConfig(csd); }
                    @Override public void onAudioFrame(byte[] frame, long ptsUs) { created.onAudio(frame, ptsUs); }
                });
                audio.start();
                synchronized (LOCK) {
                    // A stop that arrived during startup throws here, so it takes the failure path
                    // instead of marking the capture running.
                    if (stopping) throw new IllegalStateException("STOPPED_WHILE_STARTING");
                    code = joinCode; address = local; started = true; state = "RUNNING";
                    running = true;
                }
                // An unwarmed capture publishes now; a warmed one waits for
                // publishPreparedPresenter.
                if (!prepared) publish();
                PresenterLiveCoordinator.captureDispatched(captureId);
                // admit runs again after captureDispatched, so the audience reflects what the
                // coordinator holds after the dispatch.
                if (!prepared) admit();
            } catch (Exception failure) {
                Log.w(TAG, "capture start failed", failure);
                // Only messages shaped like codes, 3 to 64 capital letters or underscores such as
                // NO_SURFACE_AVC_ENCODER, are passed on; anything else becomes
                // CAPTURE_START_FAILED.
                String why = failure.getMessage() != null && failure.getMessage().matches("[A-Z_]{3,64}")
                        ? failure.getMessage() : "CAPTURE_START_FAILED";
                // A stop that arrived during the start closed only what existed then.
                boolean late = stopping;
                PresenterLiveCoordinator.captureDispatchFailed(owner, captureId, why);
                finish(this, why, false);
                if (late) close();
            }
        }

        /** Starts the chosen tier, falling back as CaptureBackendPolicy allows. */
        private void startVideo(int w, int h, int dpi, int fps, int kbps) throws Exception {
            boolean screenRecord = CaptureBackendPolicy.hasFirmwareScreenRecord(context);
            CaptureBackendPolicy.Tier chosen = CaptureBackendPolicy.selectInitial(
                    CaptureBackendPolicy.hasDisplayManagerPermission(context), projection != null,
                    screenRecord, projection != null);
            // Tries tiers until one starts. After a failure the policy names the next tier; the
            // failure is rethrown when it names the same tier, or MEDIA_PROJECTION with no
            // projection.
            while (true) {
                // tier is set before each attempt, so diagnostics show the last tier tried.
                tier = chosen.name();
                try {
                    switch (chosen) {
                        case DISPLAY_MANAGER_MEDIACODEC -> startEncoder(null, w, h, dpi, fps, kbps);
                        case FIRMWARE_SCREENRECORD_AUDIORECORD -> {
                            FirmwareScreenRecordCapture recorder = new FirmwareScreenRecordCapture(w, h, kbps, this);
                            // firmware is set before start(), so a later close() can release a
                            // recorder whose start failed partway.
                            firmware = recorder;
                            recorder.start();
                        }
                        case MEDIA_PROJECTION -> {
                            if (projection == null) throw new IllegalStateException("PROJECTION_UNAVAILABLE");
                            // From API 34 a callback must be registered before the display.
                            projection.registerCallback(new MediaProjection.Callback() {
                                // The platform ending the projection stops the capture as
                                // external, so the coordinator's sessions end too.
                                @Override public void onStop() { finish(Capture.this, "PROJECTION_STOPPED", true); }
                            }, MAIN);
                            startEncoder(projection, w, h, dpi, fps, kbps);
                        }
                    }
                    return;
                } catch (Exception failure) {
                    CaptureBackendPolicy.Tier next = CaptureBackendPolicy.fallbackAfterFailure(chosen,
                            screenRecord, projection != null);
                    if (next == chosen || next == CaptureBackendPolicy.Tier.MEDIA_PROJECTION && projection == null)
                        throw failure;
                    chosen = next;
                }
            }
        }

        private void startEncoder(MediaProjection source, int w, int h, int dpi, int fps, int kbps) throws Exception {
            ScreenEncoder created = new ScreenEncoder(context, source, w, h, dpi, fps, kbps, this);
            encoder = created;
            // A failed start closes the encoder at once and clears the field, so only a started
            // encoder stays for close().
            try { created.start(); }
            catch (Exception failure) { created.close(); encoder = null; throw failure; }
        }

        /** Serving starts: advertise the session and show the stream readings. */
        void publish() {
            // The audience is set before the session is advertised.
            admit();
            publisher = LiveDiscovery.advertise(context, RelayControlServer.deviceName(), Wire.PORT,
                    address == null ? "" : address);
            StreamOverlay bubble = new StreamOverlay(context);
            overlay = bubble;
            bubble.show();
            // A stop that arrived meanwhile closed only what existed then.
            if (stopping) close();
        }

        /**
         * Hands the server what the coordinator holds for this capture, and the routes of the
         * presenter groups on it: their receivers and relays are the audience, and each relay joins
         * under the role the routes gave it.
         */
        void admit() {
            // Does nothing until begin() has set the server.
            StreamServer current = server;
            if (current == null) return;
            Set<String> addresses = PresenterLiveCoordinator.captureReceiverAddresses(captureId);
            Map<String, String> roles = new HashMap<>(PresenterLiveCoordinator.captureRelayRoles(captureId));
            List<Group> joined;
            synchronized (groups) { joined = new ArrayList<>(groups.values()); }
            for (Group group : joined) {
                // The coordinator's addresses gain each group's physical addresses; a later
                // group's role overwrites an earlier one with the same key, in insertion order.
                addresses.addAll(group.routes.physicalAddresses());
                roles.putAll(group.routes.sourceRoles());
            }
            // A published warmed capture's standby relay is confirmed on its routes after the start.
            Group own = groups.get(captureId);
            current.setRelayRoles(new RelayRoleRoster(roles, addresses, own == null ? null : own.routes.standbyRole));
            current.setAudience(addresses);
        }

        // ---- encoder output ----------------------------------------------------------------

        @Override public void onConfig(byte[] annexbConfig) {
            byte[] sps = null, pps = null;
            // The NAL type is the low five bits of the byte after the 4-byte start code: 7 is SPS
            // and 8 is PPS. A config missing either is ignored.
            for (byte[] nal : nals(annexbConfig)) {
                int type = nal.length > 4 ? nal[4] & 0x1f : 0;
                if (type == 7) sps = nal; else if (type == 8) pps = nal;
            }
            if (sps == null || pps == null) return;
            try {
                byte[] json = Wire.json(new JSONObject().put("width", encodedWidth).put("height", encodedHeight)
                        .put("csd0", Base64.encodeToString(sps, Base64.NO_WRAP))
                        .put("csd1", Base64.encodeToString(pps, Base64.NO_WRAP)));
                // epoch wraps at 32768, so 32767 becomes 0. Units read it together with their
                // sequence under the same lock.
                synchronized (this) { config = json; epoch = (epoch + 1) & 0x7fff; }
                StreamServer current = server;
                if (current != null) current.onConfig("main", json);
            } catch (JSONException ignored) {}
        }

        @Override public void onVideo(byte[] unit, boolean keyframe, long presentationUs) {
            StreamServer current = server;
            byte[] currentConfig;
            int unitEpoch, unitSequence;
            // sequence advances before the checks below, so units that are dropped still take a
            // number.
            synchronized (this) { currentConfig = config; unitEpoch = epoch; unitSequence = ++sequence; }
            if (current == null || currentConfig == null || stopping) return;
            current.onVideo("main", unit, keyframe, presentationUs);
            feed.frame(currentConfig, unit, keyframe, unitEpoch, unitSequence, presentationUs);
            // The first forwarded key frame sets mediaAvailable, which publishPreparedPresenter
            // requires.
            if (keyframe) mediaAvailable = true;
            FirstSourceFpsCalibration.Measurement measured = calibration.encoded(System.nanoTime());
            // A measurement is stored only when the calibration returns one.
            if (measured != null) new SourceFrameRateStore(context).record(measured);
        }

        @Override public void onPerformance(float fps, int measuredKbps) {
            outputFps = fps; measuredVideoKbps = measuredKbps;
        }

        @Override public void onQuality(int targetKbps, String detail, int w, int h) {
            requestedKbps = targetKbps; encodedWidth = w; encodedHeight = h;
            // The static size readings follow the encoded size, not the screen size.
            width = w; height = h;
        }

        @Override public void onError(String message) {
            Log.w(TAG, "capture error: " + message);
            // An encoder failure stops the capture as external, so the coordinator's sessions are
            // ended too.
            finish(this, "CAPTURE_FAILED", true);
        }

        // ---- server events -----------------------------------------------------------------

        @Override public void onClients(int count, int bitrateKbps) {}

        /**
         * Only an encoder tier can honour the request; while the firmware recorder runs, encoder
         * is null and nothing happens.
         */
        @Override public void onKeyFrameNeeded() {
            ScreenEncoder current = encoder;
            if (current != null) current.requestKeyFrame();
        }

        @Override public void onPressure(double effectiveDepth) {}
        @Override public void onMediaConstraint(long ceilingKbps, int durationMs) {}
        @Override public void onMinimumCadence(int minimumMs) {}

        @Override public void onTransportStats(String transport, long sent, long dropped, int fec,
                                               int lost, int bitrateKbps, int peers) {
            StreamServer current = server;
            // Only the current capture writes the static readings.
            if (current == null || capture != this) return;
            measuredWireKbps = current.wireKbps();
            sentFrames = current.sentFrames();
        }

        void close() {
            // Each resource is taken out of its field before it closes, so a second close() finds
            // null and skips it.
            LiveDiscovery.Publisher advertised = publisher; publisher = null;
            if (advertised != null) advertised.stop();
            StreamOverlay bubble = overlay; overlay = null;
            // The overlay is destroyed on the main thread.
            if (bubble != null) MAIN.post(bubble::destroy);
            LiveAudioCapture sound = audio; audio = null;
            if (sound != null) sound.close();
            ScreenEncoder video = encoder; encoder = null;
            if (video != null) video.close();
            FirmwareScreenRecordCapture recorder = firmware; firmware = null;
            if (recorder != null) recorder.close();
            StreamServer serving = server; server = null;
            if (serving != null) serving.close();
            feed.close();
            // The projection is stopped last, after the audio and encoder that draw from it.
            MediaProjection source = projection; projection = null;
            if (source != null) try { source.stop(); } catch (RuntimeException ignored) {}
        }

        /** The NAL units of an Annex B buffer, each with a 4-byte start code. */
        private static List<byte[]> nals(byte[] annexb) {
            // Scans for 00 00 01. Each unit ends where the next start code begins, with trailing
            // zeros trimmed, which drops the extra zero of a 4-byte code. For example, 00 00 00 01
            // A B 00 00 01 C gives 00 00 00 01 A B and 00 00 00 01 C. With no start code the list
            // is empty.
            List<byte[]> out = new ArrayList<>();
            int start = -1;
            for (int i = 0; i + 2 < annexb.length; i++) {
                if (annexb[i] == 0 && annexb[i + 1] == 0 && annexb[i + 2] == 1) {
                    if (start >= 0) out.add(withStartCode(annexb, start, trimZeros(annexb, start, i)));
                    start = i + 3;
                    i += 2;
                }
            }
            if (start >= 0) out.add(withStartCode(annexb, start, annexb.length));
            return out;
        }

        private static int trimZeros(byte[] data, int start, int end) {
            while (end > start && data[end - 1] == 0) end--;
            return end;
        }

        private static byte[] withStartCode(byte[] data, int start, int end) {
            byte[] out = new byte[4 + end - start];
            // The first three bytes stay zero from allocation, so each unit begins with 00 00 00
            // 01.
            out[3] = 1;
            System.arraycopy(data, start, out, 4, end - start);
            return out;
        }
    }
}
