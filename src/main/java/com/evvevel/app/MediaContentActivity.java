package com.evvevel.app;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.activity.ComponentActivity;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaContentActivity extends ComponentActivity {
    public static final String EXTRA_KIND="com.evvevel.app.MEDIA_KIND";
    public static final String IMAGE="image", VIDEO="video";
    static final String DEBUG_CAPTURE_ID="com.evvevel.app.DEBUG_MEDIA_CAPTURE_ID", DEBUG_PROCESS_EPOCH="com.evvevel.app.DEBUG_MEDIA_PROCESS_EPOCH";
    static final String DEBUG_SESSION_MARKER="com.evvevel.app.DEBUG_MEDIA_SESSION_MARKER";
    private static final Handler DEBUG_CLI_MAIN=new Handler(Looper.getMainLooper());
    private static volatile WeakReference<MediaContentActivity> debugCliActivity=new WeakReference<>(null);
    private static volatile WeakReference<MediaContentActivity> diagnosticsActivity=new WeakReference<>(null);

    /**
     * This always answers rejected with reason debug_only, whatever the arguments.
     */
    public static JSONObject debugCliCommand(String operation, long requestId, long position) {
        return cliReply("rejected", "debug_only", requestId);
    }

    private static void runDebugCli(MediaContentActivity activity, String operation, long requestId, long position) {
        activity.executeDebugCli(operation, requestId, position);
    }

    private static JSONObject cliReply(String status, String reason, long requestId) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("schema", "evvevel-cli-media-accept/1").put("status", status).put("reason", reason).put("request_id", requestId);
        } catch (JSONException ignored) {}
        return reply;
    }

    /**
     * The weak reference keeps the static field from holding a destroyed activity.
     */
    static boolean receivingContentActive(){MediaContentActivity activity=diagnosticsActivity.get();return activity!=null&&activity.receivingContent();}
    static boolean bringReceiverToFront(){MediaContentActivity activity=diagnosticsActivity.get();if(activity==null||!activity.receivingContent())return false;activity.restoreReceivingPresentation();return true;}
    /**
     * REORDER_TO_FRONT with SINGLE_TOP brings the existing instance forward rather than starting a
     * new one.
     */
    protected void restoreReceivingPresentation(){receiverSmallWindow.expand();startActivity(new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP));}

    static JSONObject advancedDiagnosticsSnapshot() {
        JSONObject data = new JSONObject();
        // Off the main thread this always returns an empty object.
        if (Looper.myLooper() != Looper.getMainLooper()) return data;
        MediaContentActivity active = diagnosticsActivity.get();
        if (active == null || active.destroyed || active.isFinishing()) return data;
        try {
            data.put("active", true).put("kind", active.kind);
            if (VIDEO.equals(active.kind) && active.playback.isPrepared()) {
                if (active.wallPlayer != null) {
                    WallFileVideoPlayer.Snapshot snapshot = active.wallPlayer.snapshotNow();
                    data.put("position_ms", snapshot.positionMs).put("playing", snapshot.isPlaying);
                    if (snapshot.videoSize != null) data.put("width", snapshot.videoSize.width).put("height", snapshot.videoSize.height);
                } else {
                    Integer position = active.currentVideoPosition();
                    // The cast to Object keeps the conditional from unboxing a null Integer, which
                    // would throw NullPointerException.
                    data.put("position_ms", position == null ? JSONObject.NULL : (Object) position);
                    if (active.relayPlayer != null) data.put("width", active.relayPlayer.getVideoWidth()).put("height", active.relayPlayer.getVideoHeight()).put("playing", active.relayPlayer.isPlaying());
                    else if (active.video != null) data.put("playing", active.video.isPlaying());
                }
            }
        } catch (RuntimeException | JSONException ignored) {}
        return data;
    }
    public static JSONObject debugCliSnapshot() {
        JSONObject root = new JSONObject();
        return root;
    }

    static JSONObject debugCliPlayerMetrics(long id, String command, long deadline, long sequence, long active) {
        JSONObject result = new JSONObject();
        try {
            // The result is always UNKNOWN; if building it fails, a shorter reply is tried, and
            // then an empty object.
            return result.put("schema", "evvevel-cli-player-metrics/1").put("state", "UNKNOWN").put("reason", "identity-or-player-unknown").put("physical_frame_presented", JSONObject.NULL).put("sample_clock", "source-monotonic-ns").put("scope", "player-reported-cumulative-counters;not-source-total-or-panel-proof");
        } catch (Exception | LinkageError | OutOfMemoryError ignored) { try { return result.put("state", "UNKNOWN").put("reason", "metrics-exception"); } catch (JSONException after) { return new JSONObject(); } }
    }

    /**
     * Only Integer or Long values count; negatives and other types give null, so -1 gives null and
     * 0 gives 0.
     */
    private static Long nonnegativeMetric(PersistableBundle metrics, String name) {
        Object value = metrics.get(name);
        if (!(value instanceof Integer || value instanceof Long)) return null;
        long metric = ((Number) value).longValue();
        return metric >= 0 ? metric : null;
    }

    /**
     * Zero is also rejected, so only values of 1 or more pass.
     */
    private static Long positiveMetric(PersistableBundle metrics, String name) {
        Long value = nonnegativeMetric(metrics, name);
        return value != null && value > 0 ? value : null;
    }

    /**
     * String.matches needs the whole value to match the pattern.
     */
    private static String safeMetricString(PersistableBundle metrics, String name, String pattern) {
        Object value = metrics.get(name);
        return value instanceof String && ((String) value).matches(pattern) ? (String) value : null;
    }

    private void executeDebugCli(String operation, long deadline, long startedNs) {
        DebugCliLedger ledger = MainActivity.debugCliLedger();
        String command = "media_" + operation;
        DebugCliLedger.Snapshot before = ledger.snapshot();
        // A ledger entry with a different id or command belongs to another request, so this
        // returns without marking anything and leaves that entry untouched.
        if (before.id != deadline || !command.equals(before.command)) return;
        if (debugCliActivity.get() != this || destroyed || isFinishing()) { ledger.mark(deadline, command, "activity_unavailable"); return; }
        // Close is handled before the foreground and video checks, so it works even when the
        // activity is paused or showing an image.
        if ("close".equals(operation)) { finish(); ledger.mark(deadline, command, "finish_requested"); return; }
        if (!resumed) { ledger.mark(deadline, command, "activity_not_foreground"); return; }
        if (!VIDEO.equals(kind) || (video == null && wallPlayer == null)) { ledger.mark(deadline, command, "not_video"); return; }
        if (!playback.isPrepared()) { ledger.mark(deadline, command, "not_prepared"); return; }
        try {
            if ("seek".equals(operation)) {
                clearPausedFrame();
                if (!playback.desiredPlaying()) pausedFrameGate.paused(null);
                long debugSeekTrace = debugSeekBegin("CLI", startedNs, 0, relayControlApplied, null);
                // Starts as true so the finally block records a failure if either seek call
                // throws.
                boolean failed = true;
                try { restoredPosition = 0; if (wallPlayer != null) wallSeek("CLI", startedNs, 0, relayControlApplied); else video.seekTo((int) startedNs); failed = false; }
                finally { debugSeekReturned(debugSeekTrace, failed); }
                // The seek is only issued here and its completion is not awaited, so the outcome
                // says the frame is unknown.
                ledger.mark(deadline, command, "seek_requested_frame_unknown"); return;
            }
            boolean play = "play".equals(operation);
            // Asking for the state already desired is reported without any player call.
            if (playback.desiredPlaying() == play) { ledger.mark(deadline, command, "already_requested"); return; }
            VideoPreviewPlayback.Command action = playback.setDesired(play);
            if (action == VideoPreviewPlayback.Command.PLAY) restoredPosition = 0;
            applyPlayback(action);
            // After a pause, the old frame is dropped and the gate is armed with the current
            // surface epoch before a new paused frame is requested.
            if (action == VideoPreviewPlayback.Command.PAUSE) { clearPausedFrame(); pausedFrameGate.paused(videoSurfaceEpoch); requestPausedFrame(); }
            updateToggle(); showControls(); ledger.mark(deadline, command, play ? "play_requested_not_presented" : "pause_requested_not_presented");
        } catch (RuntimeException ignored) { mediaTrace("video_command_failed", "player_call_failed_state_unknown"); ledger.mark(deadline, command, "player_call_failed_state_unknown"); }
    }

    private long debugSeekBegin(String origin, long position, long sequence, long revision, WallVideoSyncCoordinator.Permit permit) {
        // A zero serial means no trace was started, and debugSeekReturned ignores serials of zero
        // or below.
        if (!relayLocalOnly || relayWall == null || relayPlayerGeneration <= 0) return 0;
        try {
            // A non-sync seek issued while a sync seek is pending makes the pending one ambiguous.
            if (pendingSyncSeek != null && !"SYNC".equals(origin)) pendingSyncSeek.overlap = true;
            if (debugSyncSeek == null) debugSyncSeek = new DebugSeekTrace();
            debugSyncSeekPermit = permit;
            // The sync group and its generation are recorded only for SYNC seeks; other origins
            // record null and 0.
            boolean sync = "SYNC".equals(origin);
            return debugSyncSeek.begin(origin, relayPlayerGeneration, sequence, revision, sync ? relaySyncGroup : null, sync ? relaySyncGroupGeneration : 0, position, SystemClock.elapsedRealtimeNanos());
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) { return 0; }
    }

    private void debugSeekReturned(long serial, boolean failed) {
        if (serial <= 0) return;
        try {
            DebugSeekTrace trace = debugSyncSeek;
            if (trace != null) trace.returned(serial, SystemClock.elapsedRealtimeNanos(), failed);
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {}
    }

    private void debugSeekComplete(MediaPlayer player, long generation, long callbackNs) {
        if (destroyed || relayPlayer != player || relayPlayerGeneration != generation || debugSyncSeek == null) return;
        try {
            int position = player.getCurrentPosition();
            long nowNs = SystemClock.elapsedRealtimeNanos();
            boolean playing = player.isPlaying();
            long[] identity = RelayControlServer.localVideoSyncDebugIdentity(relayRequestId);
            boolean permitCurrent = identity != null && WallVideoSyncCoordinator.debugPermitCurrent(debugSyncSeekPermit);
            // Ownership is checked again after the player and relay-server queries, so the
            // completion is only recorded against the player and generation that are still
            // current.
            if (relayPlayer == player && relayPlayerGeneration == generation && !destroyed) {
                // A missing sync identity is recorded as -1.
                debugSyncSeek.complete(generation, identity == null ? -1L : identity[0], permitCurrent, callbackNs, position, nowNs, playing);
            }
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {}
    }

    private void debugInstallSeekObserver(MediaPlayer player, long generation) {
        if (!relayLocalOnly || relayWall == null) return;
        try {
            // A new player drops the pending seek and all seek traces, so callbacks are never
            // matched against state from an earlier player.
            cancelSyncSeek("NEW_PLAYER");
            lastSyncSeek = null;
            debugSyncSeek = null;
            debugSyncSeekPermit = null;
            player.setOnSeekCompleteListener(completed -> {
                // The timestamp is taken on the callback thread before posting, so the main-thread
                // queueing delay is not counted in it.
                long callbackNs = SystemClock.elapsedRealtimeNanos();
                Runnable runnable = () -> {
                    SyncSeek seek = pendingSyncSeek;
                    DebugSeekTrace trace = debugSyncSeek;
                    // The callback counts as unique only when exactly one non-overlapping sync seek is outstanding.
                    boolean unique = trace != null && trace.pending && !trace.overlap && !trace.ambiguousOutstanding
                            && "RETURNED_NOT_COMPLETED".equals(trace.nativeOutcome)
                            && seek != null && seek.seekSerial == trace.serial && !seek.overlap;
                    // The unique flag is computed from the trace before this call records the
                    // completion.
                    debugSeekComplete(completed, generation, callbackNs);
                    // Callbacks from a replaced player or generation only update the debug trace
                    // and never resume a seek.
                    if (seek != null && seek.player == completed && seek.generation == generation
                            && relayPlayer == completed && relayPlayerGeneration == generation) {
                        if (unique && debugSyncSeek != null && seek.seekSerial == debugSyncSeek.serial) {
                            debugSyncSeek.pending = false;
                            debugSyncSeek.ambiguousOutstanding = false;
                        }
                        seek.callbackUnique = unique;
                        resumeSyncSeek(seek, unique ? "CURRENT_UNIQUE_CALLBACK" : "CALLBACK_ASSOCIATION_UNKNOWN", unique);
                    }
                };
                // All seek state is read and written on the main thread, either inline or posted.
                if (Looper.myLooper() == Looper.getMainLooper()) { runnable.run(); return; }
                main.post(runnable);
            });
            // A registered listener does not prove a callback will ever arrive.
            debugSyncSeekObserverState = "LISTENER_REGISTERED_NOT_CALLBACK_PROOF";
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            debugSyncSeekObserverState = "OBSERVER_REGISTRATION_UNKNOWN";
        }
    }

    /**
     * The seek may resume only while it is still the pending one, its player and generation are
     * current, it was playing and playback is still wanted, and its permit is still valid.
     */
    private boolean syncSeekOwnerCurrent(SyncSeek seek) {
        return seek == pendingSyncSeek && seek.player != null && relayPlayer == seek.player
                && relayPlayerGeneration == seek.generation && seek.wasPlaying && resumed && !destroyed
                && !isFinishing() && playback.isPrepared() && playback.desiredPlaying() && seek.permit != null
                && seek.permit.current() && localVideoSyncCurrent(seek.permit.owner(), seek.permit.requestId(),
                seek.permit.playerEpoch(), seek.generation);
    }

    /**
     * Also requires the permit's sync revision to be the latest.
     */
    private boolean syncSeekCurrent(SyncSeek seek) {
        return syncSeekOwnerCurrent(seek) && RelayControlServer.localVideoSyncRevisionCurrent(seek.permit.owner(),
                seek.permit.requestId(), seek.revision);
    }

    private static final String DEBUG_RELAY_REQUEST="com.evvevel.app.DEBUG_RELAY_REQUEST",DEBUG_RELAY_LOCAL="com.evvevel.app.DEBUG_RELAY_LOCAL";
    private boolean relayLocalOnly,activityResumed;private volatile boolean relayOpeningOwned;
    private long relayRequestId,relayControlApplied,mediaKindSequence;
    /**
     * Generated once per class load, so it differs between process runs.
     */
    private static long nextRelayPlayerGeneration;private static final String RELAY_PLAYER_EPOCH=UUID.randomUUID().toString();
    private static final ThreadLocal<AtomicBoolean>RELAY_SYNC_RPC=new ThreadLocal<>();
    private static final DebugMediaTrace DEBUG_MEDIA=null;
    private Object debugMediaToken;
    private volatile MediaPlayer relayPlayer;private ShareService.DebugCliPlayerCapture debugPlayerCapture;private volatile long relayPlayerGeneration;
    /**
     * 2.5 seconds in nanoseconds.
     */
    private static final long SYNC_SEEK_TIMEOUT_NS=2_500_000_000L;
    private SyncSeek pendingSyncSeek;private SyncSeek lastSyncSeek;private String debugSyncSeekObserverState="NOT_INSTALLED";
    private volatile WallFileVideoPlayer wallPlayer;private WallFileVideoPlayer wallReleaseUnknown;private boolean controlsVideoEnded,wallRateCallInFlight;private String wallReleaseState="NOT_RELEASED";private MediaContentActivity releaseUnknownNext;private volatile float relaySyncSpeed=1f;private String kind,wallSeekOrigin="NONE",wallSeekOutcome="NOT_REQUESTED";private long wallSeekPosition=-1,wallSeekRequestNs,wallSeekSequence,wallSeekReturnNs,wallSeekRevision;
    private static MediaContentActivity releaseUnknownHead;
    private boolean relaySyncRateUncertain;private volatile boolean relaySyncSpeedUnsupported;private volatile String relaySyncRateState="NORMAL";private String relaySyncGroup;private long relaySyncGroupGeneration;private long debugSyncRateSequence,debugSyncRateRequestNs,relaySyncRateReceivedNs,relaySyncRateExpiresNs,relaySyncRateAnchorNs,relaySyncSequence;private String relaySyncRateOwner;private DebugSeekTrace debugSyncSeek;private WallVideoSyncCoordinator.Permit debugSyncSeekPermit;private float debugSyncRateRequestedSpeed=1f;private String debugSyncRateOutcome="NOT_REQUESTED";private volatile boolean relaySyncRestorePending;
    private WallProtocol.Assignment relayWall;
    private final DebugPlayerMetricsState debugPlayerState=null;
    /**
     * Events are sent only for a local relay session this activity owns, while it is not
     * destroyed.
     */
    private void mediaTrace(String name, String detail) { if (relayLocalOnly && relayOpeningOwned&&!destroyed) RelayControlServer.localMediaEvent(relayRequestId, name, detail); }
    private final Handler main=new Handler(Looper.getMainLooper()),pixelCopyHandler=new Handler(Looper.getMainLooper());
    private final ExecutorService decoder=Executors.newSingleThreadExecutor();
    private FrameLayout root;private ImageView image,pausedFrameView;private VideoView video;private ReceiverControlsView controls;private WallCommissioningView wallCommissioning;
    private Bitmap displayedBitmap,pausedFrameBitmap;private boolean pausedFrameShown;private Matrix wallImageBaseMatrix;private int wallImageOutputWidth,wallImageOutputHeight;private Uri uri;private int restoredPosition;private volatile boolean destroyed;private boolean resumed;
    private final ReceiverSmallWindow receiverSmallWindow=new ReceiverSmallWindow(this);
    private VideoPreviewPlayback playback=new VideoPreviewPlayback(true);private final VideoPreviewPlayback.PausedFrameGate pausedFrameGate=new VideoPreviewPlayback.PausedFrameGate();private Object videoSurfaceEpoch=new Object();
    /**
     * Polls every 500 ms and finishes the activity once sharing stops; the loop ends when the
     * activity is destroyed or leaves the foreground.
     */
    private final Runnable monitorSharing=new Runnable(){public void run(){if(destroyed||!resumed)return;if(!ShareService.running){finish();return;}main.postDelayed(this,500);}};
    private boolean receiverAudioMuted=true;
    /**
     * Reports every 500 ms, using -1 for an unknown position or duration, including after a player
     * call throws; the sync rate is maintained on each tick.
     */
    private final Runnable relayVideoProgress=new Runnable(){@Override public void run(){if(destroyed||!relayLocalOnly||(video==null&&wallPlayer==null))return;boolean prepared=playback.isPrepared(),playing=false;long position=-1,duration=-1;if(prepared)try{if(wallPlayer!=null){WallFileVideoPlayer.Snapshot snapshot=wallPlayer.snapshotNow();playing=snapshot.isPlaying;position=snapshot.positionMs;duration=snapshot.durationMs;}else{playing=video.isPlaying();position=video.getCurrentPosition();duration=video.getDuration();}}catch(RuntimeException ignored){position=-1;duration=-1;}maintainRelaySyncRate();RelayControlServer.localVideoProgress(relayRequestId,prepared,playing,position,duration);main.postDelayed(this,500);}};

}
