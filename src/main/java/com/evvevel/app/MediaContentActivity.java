/*
 * Shows one selected image or video full screen and, when launched for an owned relay request,
 * lets a local control server drive playback and crop the media to an assigned wall region.
 * onCreate reads the intent, picks the plain image, VideoView or Media3 wall path, and registers
 * the instance in static weak references that the static entry points use. Those entry points move
 * to the main thread through syncOnMain, which waits at most 750 ms and flags late work as
 * expired. Each prepared player gets a process-wide generation, and rate and seek corrections are
 * accepted only while that generation, the caller's permit, its control revision and a strictly
 * rising sequence still match. A 500 ms progress loop reports position, ends rate leases, resumes
 * or cancels paused sync seeks and restores normal speed, and onDestroy reports whether player and
 * decoder cleanup was confirmed.
 */
package com.evvevel.app;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presentation state lives in instance fields; the static entry points below find the current
 * instance through debugCliActivity or diagnosticsActivity and, where they touch a player, do it
 * inside lambdas posted to the main looper or while already on it.
 */
public class MediaContentActivity extends ComponentActivity {
    /**
     * Intent extra naming the media kind; createIntent and onCreate spell out the same string
     * literally instead of using this constant, so a change here must be repeated in both places.
     */
    public static final String EXTRA_KIND="com.evvevel.app.MEDIA_KIND";
    /**
     * The two accepted kinds; createIntent throws for any other value and onCreate finishes when
     * it sees one.
     */
    public static final String IMAGE="image", VIDEO="video";
    static final String DEBUG_CAPTURE_ID="com.evvevel.app.DEBUG_MEDIA_CAPTURE_ID", DEBUG_PROCESS_EPOCH="com.evvevel.app.DEBUG_MEDIA_PROCESS_EPOCH";
    static final String DEBUG_SESSION_MARKER="com.evvevel.app.DEBUG_MEDIA_SESSION_MARKER";
    /**
     * Static main-looper handler used by the static entry points to post work from any thread; it
     * exists independently of any instance, so posting works even between activity lifetimes.
     */
    private static final Handler DEBUG_CLI_MAIN=new Handler(Looper.getMainLooper());
    /**
     * Weak reference to the most recently created instance, set in onCreate and reset in onDestroy
     * only when it still points at the dying instance, so an older instance's teardown cannot
     * unregister a newer one.
     */
    private static volatile WeakReference<MediaContentActivity> debugCliActivity=new WeakReference<>(null);
    /**
     * Second weak reference with the same set and reset rule, read by the diagnostics snapshot and
     * the receiver front-bringing helpers.
     */
    private static volatile WeakReference<MediaContentActivity> diagnosticsActivity=new WeakReference<>(null);

    /**
     * Replies with status rejected and reason debug_only for every call; the operation and
     * position arguments are not consulted and no activity is touched.
     */
    public static JSONObject debugCliCommand(String operation, long requestId, long position) {
        return cliReply("rejected", "debug_only", requestId);
    }

    private static void runDebugCli(MediaContentActivity activity, String operation, long requestId, long position) {
        activity.executeDebugCli(operation, requestId, position);
    }

    /**
     * Builds the reply object in a fixed key order; a JSONException is swallowed, so the caller
     * receives whatever keys were put before it.
     */
    private static JSONObject cliReply(String status, String reason, long requestId) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("schema", "evvevel-cli-media-accept/1").put("status", status).put("reason", reason).put("request_id", requestId);
        } catch (JSONException ignored) {}
        return reply;
    }

    /**
     * True only while a registered instance exists and receivingContent holds, meaning relay-local
     * mode with an owned opening and an instance that is neither destroyed nor finishing.
     */
    static boolean receivingContentActive(){MediaContentActivity activity=diagnosticsActivity.get();return activity!=null&&activity.receivingContent();}
    /**
     * Returns false without side effects when no instance is receiving; otherwise expands the
     * small window and relaunches the activity so the existing instance comes forward.
     */
    static boolean bringReceiverToFront(){MediaContentActivity activity=diagnosticsActivity.get();if(activity==null||!activity.receivingContent())return false;activity.restoreReceivingPresentation();return true;}
    /**
     * REORDER_TO_FRONT with SINGLE_TOP moves the existing task entry forward; the relaunch intent
     * carries no data, so onNewIntent sees getData() as null and does not recreate the activity.
     */
    protected void restoreReceivingPresentation(){receiverSmallWindow.expand();startActivity(new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP));}

    /**
     * Must run on the main thread; from any other thread, or when no live instance is registered,
     * it returns an empty object. For a prepared video it prefers the wall player's snapshot, else
     * reads the VideoView position and the MediaPlayer size and playing flag.
     */
    static JSONObject advancedDiagnosticsSnapshot() {
        JSONObject data = new JSONObject();
        if (Looper.myLooper() != Looper.getMainLooper()) return data;
        MediaContentActivity active = diagnosticsActivity.get();
        if (active == null || active.destroyed || active.isFinishing()) return data;
        try {
            data.put("active", true).put("kind", active.kind);
            // Position and size keys are added only for prepared video, so an image or a
            // still-preparing video yields just active and kind.
            if (VIDEO.equals(active.kind) && active.playback.isPrepared()) {
                if (active.wallPlayer != null) {
                    WallFileVideoPlayer.Snapshot snapshot = active.wallPlayer.snapshotNow();
                    data.put("position_ms", snapshot.positionMs).put("playing", snapshot.isPlaying);
                    if (snapshot.videoSize != null) data.put("width", snapshot.videoSize.width).put("height", snapshot.videoSize.height);
                } else {
                    // currentVideoPosition returns null when the position cannot be read; that
                    // case is written as JSON null instead of omitting the key.
                    Integer position = active.currentVideoPosition();
                    data.put("position_ms", position == null ? JSONObject.NULL : (Object) position);
                    if (active.relayPlayer != null) data.put("width", active.relayPlayer.getVideoWidth()).put("height", active.relayPlayer.getVideoHeight()).put("playing", active.relayPlayer.isPlaying());
                    else if (active.video != null) data.put("playing", active.video.isPlaying());
                }
            }
        } catch (RuntimeException | JSONException ignored) {}
        return data;
    }
    /**
     * Returns a new empty object on every call.
     */
    public static JSONObject debugCliSnapshot() {
        return new JSONObject();
    }

    /**
     * Every argument is ignored and the reply is a fixed UNKNOWN record; if even building it
     * fails, it falls back to a two-key UNKNOWN record and finally to an empty object, so the
     * method does not throw for exceptions, linkage errors or memory exhaustion.
     */
    static JSONObject debugCliPlayerMetrics(long id, String command, long deadline, long sequence, long active) {
        JSONObject result = new JSONObject();
        try {
            return result.put("schema", "evvevel-cli-player-metrics/1").put("state", "UNKNOWN").put("reason", "identity-or-player-unknown").put("physical_frame_presented", JSONObject.NULL).put("sample_clock", "source-monotonic-ns").put("scope", "player-reported-cumulative-counters;not-source-total-or-panel-proof");
        } catch (Exception | LinkageError | OutOfMemoryError ignored) { try { return result.put("state", "UNKNOWN").put("reason", "metrics-exception"); } catch (JSONException after) { return new JSONObject(); } }
    }

    /**
     * Accepts only Integer or Long entries; other stored types and negative values give null.
     * Example: a Long of -1 gives null, an Integer of 0 gives 0L.
     */
    private static Long nonnegativeMetric(PersistableBundle metrics, String name) {
        Object value = metrics.get(name);
        if (!(value instanceof Integer || value instanceof Long)) return null;
        long metric = ((Number) value).longValue();
        return metric >= 0 ? metric : null;
    }

    /**
     * Same filtering as nonnegativeMetric but also drops zero, so 0 gives null and 7 gives 7L.
     */
    private static Long positiveMetric(PersistableBundle metrics, String name) {
        Long value = nonnegativeMetric(metrics, name);
        return value != null && value > 0 ? value : null;
    }

    /**
     * String.matches requires the whole value to match the pattern; non-string entries and partial
     * matches give null.
     */
    private static String safeMetricString(PersistableBundle metrics, String name, String pattern) {
        Object value = metrics.get(name);
        return value instanceof String && ((String) value).matches(pattern) ? (String) value : null;
    }

    /**
     * Runs on the main thread for a ledger command. The deadline argument is compared as the
     * ledger id and startedNs is used as the VideoView seek target. The command is dropped without
     * a ledger mark unless the ledger's latest snapshot still names this id and the media_
     * command, so a superseded request leaves no outcome.
     */
    private void executeDebugCli(String operation, long deadline, long startedNs) {
        DebugCliLedger ledger = MainActivity.debugCliLedger();
        String command = "media_" + operation;
        DebugCliLedger.Snapshot before = ledger.snapshot();
        if (before.id != deadline || !command.equals(before.command)) return;
        // Availability is checked before close, so a close sent to a destroyed or replaced
        // instance is marked activity_unavailable instead of finishing anything.
        if (debugCliActivity.get() != this || destroyed || isFinishing()) { ledger.mark(deadline, command, "activity_unavailable"); return; }
        // Close is handled before the foreground check, so it works even while the activity is
        // paused.
        if ("close".equals(operation)) { finish(); ledger.mark(deadline, command, "finish_requested"); return; }
        // The remaining checks run in order and each writes its own reason, so the first failing
        // precondition is what the ledger shows.
        if (!resumed) { ledger.mark(deadline, command, "activity_not_foreground"); return; }
        if (!VIDEO.equals(kind) || (video == null && wallPlayer == null)) { ledger.mark(deadline, command, "not_video"); return; }
        if (!playback.isPrepared()) { ledger.mark(deadline, command, "not_prepared"); return; }
        try {
            if ("seek".equals(operation)) {
                // Any shown paused frame is dropped because it would no longer match the new
                // position; when the desired state is paused the gate is marked paused again
                // without a surface epoch.
                clearPausedFrame();
                if (!playback.desiredPlaying()) pausedFrameGate.paused(null);
                long debugSeekTrace = debugSeekBegin("CLI", startedNs, 0, relayControlApplied, null);
                // failed starts true and is cleared only after the seek call returns, so the
                // finally block records a throwing seek as failed in the trace.
                boolean failed = true;
                // restoredPosition is zeroed so a later prepare or resume does not jump back to an
                // older saved position.
                try { restoredPosition = 0; if (wallPlayer != null) wallSeek("CLI", startedNs, 0, relayControlApplied); else video.seekTo((int) startedNs); failed = false; }
                finally { debugSeekReturned(debugSeekTrace, failed); }
                // The ledger says frame unknown because only the seek request returned; nothing
                // here waits for a frame at the new position.
                ledger.mark(deadline, command, "seek_requested_frame_unknown"); return;
            }
            boolean play = "play".equals(operation);
            // A request matching the current desired state is answered without calling the player.
            if (playback.desiredPlaying() == play) { ledger.mark(deadline, command, "already_requested"); return; }
            // setDesired returns the command to apply; PLAY also clears restoredPosition so
            // resuming does not seek to a stale saved position.
            VideoPreviewPlayback.Command action = playback.setDesired(play);
            if (action == VideoPreviewPlayback.Command.PLAY) restoredPosition = 0;
            applyPlayback(action);
            // After a pause the old paused frame is cleared and a new capture is requested for the
            // current surface epoch, so the overlay shows the frame where playback stopped.
            if (action == VideoPreviewPlayback.Command.PAUSE) { clearPausedFrame(); pausedFrameGate.paused(videoSurfaceEpoch); requestPausedFrame(); }
            // Outcome names end in not_presented because only the request to the player has
            // returned at this point.
            updateToggle(); showControls(); ledger.mark(deadline, command, play ? "play_requested_not_presented" : "pause_requested_not_presented");
        } catch (RuntimeException ignored) { mediaTrace("video_command_failed", "player_call_failed_state_unknown"); ledger.mark(deadline, command, "player_call_failed_state_unknown"); }
    }

    /**
     * Tracing runs only in relay-local wall mode with a live player generation; otherwise it
     * returns 0, which debugSeekReturned treats as no trace. Group name and group generation are
     * attached only for SYNC seeks. Any failure also returns 0, so tracing cannot break the seek
     * that follows.
     */
    private long debugSeekBegin(String origin, long position, long sequence, long revision, WallVideoSyncCoordinator.Permit permit) {
        if (!relayLocalOnly || relayWall == null || relayPlayerGeneration <= 0) return 0;
        try {
            // A non-sync seek issued while a sync seek is pending makes the pending one ambiguous.
            if (pendingSyncSeek != null && !"SYNC".equals(origin)) pendingSyncSeek.overlap = true;
            // The trace object is created lazily and reset per player by debugInstallSeekObserver,
            // so serials count from 1 for each prepared MediaPlayer.
            if (debugSyncSeek == null) debugSyncSeek = new DebugSeekTrace();
            debugSyncSeekPermit = permit;
            boolean sync = "SYNC".equals(origin);
            // begin returns the new serial, or 0 once the serial has reached Long.MAX_VALUE.
            return debugSyncSeek.begin(origin, relayPlayerGeneration, sequence, revision, sync ? relaySyncGroup : null, sync ? relaySyncGroupGeneration : 0, position, SystemClock.elapsedRealtimeNanos());
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) { return 0; }
    }

    /**
     * Serial 0 means no trace was begun; the trace itself ignores serials that are not its latest,
     * so a return for an older seek after a newer begin changes nothing.
     */
    private void debugSeekReturned(long serial, boolean failed) {
        if (serial <= 0) return;
        try {
            DebugSeekTrace trace = debugSyncSeek;
            if (trace != null) trace.returned(serial, SystemClock.elapsedRealtimeNanos(), failed);
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {}
    }

    /**
     * Credits a seek-complete callback to the trace only if the callback's player and generation
     * are still current. The check is repeated after the player and server queries so a player
     * swapped during them is not credited. A missing server identity is passed as revision -1,
     * which cannot match a recorded revision.
     */
    private void debugSeekComplete(MediaPlayer player, long generation, long callbackNs) {
        if (destroyed || relayPlayer != player || relayPlayerGeneration != generation || debugSyncSeek == null) return;
        try {
            int position = player.getCurrentPosition();
            long nowNs = SystemClock.elapsedRealtimeNanos();
            boolean playing = player.isPlaying();
            long[] identity = RelayControlServer.localVideoSyncDebugIdentity(relayRequestId);
            boolean permitCurrent = identity != null && WallVideoSyncCoordinator.debugPermitCurrent(debugSyncSeekPermit);
            if (relayPlayer == player && relayPlayerGeneration == generation && !destroyed) {
                // permitCurrent lets complete() reject SYNC seeks whose permit has lapsed while
                // still accepting other origins.
                debugSyncSeek.complete(generation, identity == null ? -1L : identity[0], permitCurrent, callbackNs, position, nowNs, playing);
            }
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {}
    }

    /**
     * Called from the prepared listener for each new MediaPlayer in relay-local wall mode. It
     * cancels any pending sync seek with phase NEW_PLAYER and drops the previous traces, so
     * callbacks from the new player are never matched against the old player's seek. The listener
     * timestamps the callback at once and runs the matching logic on the main thread, posting it
     * when the callback arrives on another thread.
     */
    private void debugInstallSeekObserver(MediaPlayer player, long generation) {
        if (!relayLocalOnly || relayWall == null) return;
        try {
            cancelSyncSeek("NEW_PLAYER");
            lastSyncSeek = null;
            debugSyncSeek = null;
            debugSyncSeekPermit = null;
            player.setOnSeekCompleteListener(completed -> {
                long callbackNs = SystemClock.elapsedRealtimeNanos();
                Runnable runnable = () -> {
                    // The pending seek and trace are read before debugSeekComplete runs, because
                    // complete() can clear pending or set ambiguousOutstanding and would change
                    // the uniqueness result.
                    SyncSeek seek = pendingSyncSeek;
                    DebugSeekTrace trace = debugSyncSeek;
                    // The callback counts as unique only when exactly one non-overlapping sync seek is outstanding.
                    boolean unique = trace != null && trace.pending && !trace.overlap && !trace.ambiguousOutstanding
                            && "RETURNED_NOT_COMPLETED".equals(trace.nativeOutcome)
                            && seek != null && seek.seekSerial == trace.serial && !seek.overlap;
                    // The trace is updated even when the callback matches no sync seek, so the
                    // diagnostics still count callbacks from restore, replay and loop seeks.
                    debugSeekComplete(completed, generation, callbackNs);
                    // Resumption is considered only for the sync seek issued on this exact player
                    // and generation; callbacks from a replaced player fall through.
                    if (seek != null && seek.player == completed && seek.generation == generation
                            && relayPlayer == completed && relayPlayerGeneration == generation) {
                        // A unique callback settles the trace so the next sync seek is not flagged
                        // as overlapping this one.
                        if (unique && debugSyncSeek != null && seek.seekSerial == debugSyncSeek.serial) {
                            debugSyncSeek.pending = false;
                            debugSyncSeek.ambiguousOutstanding = false;
                        }
                        seek.callbackUnique = unique;
                        // With a non-unique callback, resumeSyncSeek keeps the seek paused under
                        // phase CALLBACK_ASSOCIATION_UNKNOWN, and maintainSyncSeek later resumes
                        // it on timeout or cancels it.
                        resumeSyncSeek(seek, unique ? "CURRENT_UNIQUE_CALLBACK" : "CALLBACK_ASSOCIATION_UNKNOWN", unique);
                    }
                };
                if (Looper.myLooper() == Looper.getMainLooper()) { runnable.run(); return; }
                main.post(runnable);
            });
            // Records only that the listener was registered; a callback is still needed before any
            // seek counts as completed.
            debugSyncSeekObserverState = "LISTENER_REGISTERED_NOT_CALLBACK_PROOF";
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            debugSyncSeekObserverState = "OBSERVER_REGISTRATION_UNKNOWN";
        }
    }

    /**
     * Ownership test: the seek is still the pending one, its player and generation are current, it
     * interrupted a playing video, the activity is resumed and alive, playback is prepared and
     * wanted playing, and the permit and local sync owner are still current. Failing this means
     * the player may no longer be touched for this seek.
     */
    private boolean syncSeekOwnerCurrent(SyncSeek seek) {
        return seek == pendingSyncSeek && seek.player != null && relayPlayer == seek.player
                && relayPlayerGeneration == seek.generation && seek.wasPlaying && resumed && !destroyed
                && !isFinishing() && playback.isPrepared() && playback.desiredPlaying() && seek.permit != null
                && seek.permit.current() && localVideoSyncCurrent(seek.permit.owner(), seek.permit.requestId(),
                seek.permit.playerEpoch(), seek.generation);
    }

    /**
     * Adds the requirement that the control revision captured in the seek is still current.
     * Callers use the gap between the two tests to keep a seek paused while it is owned but its
     * revision is stale, instead of cancelling it.
     */
    private boolean syncSeekCurrent(SyncSeek seek) {
        return syncSeekOwnerCurrent(seek) && RelayControlServer.localVideoSyncRevisionCurrent(seek.permit.owner(),
                seek.permit.requestId(), seek.revision);
    }

    /**
     * Relay intent extras; createRelayLocalIntent and onCreate use the same strings as literals.
     */
    private static final String DEBUG_RELAY_REQUEST="com.evvevel.app.DEBUG_RELAY_REQUEST",DEBUG_RELAY_LOCAL="com.evvevel.app.DEBUG_RELAY_LOCAL";
    /**
     * relayOpeningOwned is set when beginLocalOpening returns nonzero and gates mediaTrace,
     * receivingContent and the close report in onDestroy. activityResumed follows onPause and
     * onResume, while resumed stays true when onPause keeps the presentation playing.
     */
    private boolean relayLocalOnly,activityResumed;private volatile boolean relayOpeningOwned;
    /**
     * relayControlApplied is the highest control revision applied; syncRelayPlayback ignores
     * snapshots at or below it. mediaKindSequence comes from ShareService.noteMediaKind and is
     * handed back to clearMediaKind in onDestroy.
     */
    private long relayRequestId,relayControlApplied,mediaKindSequence;
    /**
     * Process-wide generation counter guarded by the class lock. The epoch is random per class
     * load, so identities from an earlier process never match this one.
     */
    private static long nextRelayPlayerGeneration;private static final String RELAY_PLAYER_EPOCH=UUID.randomUUID().toString();
    /**
     * Per-thread flag set by syncOnMain around a posted sample; it turns false once the waiting
     * caller stops waiting, and syncRpcCurrent reads it.
     */
    private static final ThreadLocal<AtomicBoolean>RELAY_SYNC_RPC=new ThreadLocal<>();
    private static final DebugMediaTrace DEBUG_MEDIA=null;
    private Object debugMediaToken;
    /**
     * relayPlayer is the MediaPlayer handed over by the VideoView prepared callback;
     * relayPlayerGeneration identifies it, and 0 means no current player.
     */
    private volatile MediaPlayer relayPlayer;private ShareService.DebugCliPlayerCapture debugPlayerCapture;private volatile long relayPlayerGeneration;
    /**
     * 2.5 seconds from pause to the point where maintainSyncSeek stops waiting for a seek
     * callback.
     */
    private static final long SYNC_SEEK_TIMEOUT_NS=2_500_000_000L;
    /**
     * At most one sync seek is pending; lastSyncSeek keeps the latest one, terminal or not, for
     * the diagnostics observation.
     */
    private SyncSeek pendingSyncSeek;private SyncSeek lastSyncSeek;private String debugSyncSeekObserverState="NOT_INSTALLED";
    /**
     * wallReleaseUnknown holds a wall player whose release was not confirmed. wallRateCallInFlight
     * blocks restoreWallRate and normalizeInactiveWallRate from re-entering while a rate call
     * runs. The wallSeek fields hold the last wall seek for wallSeekSnapshot.
     */
    private volatile WallFileVideoPlayer wallPlayer;private WallFileVideoPlayer wallReleaseUnknown;private boolean controlsVideoEnded,wallRateCallInFlight;private String wallReleaseState="NOT_RELEASED";private MediaContentActivity releaseUnknownNext;private volatile float relaySyncSpeed=1f;private String kind,wallSeekOrigin="NONE",wallSeekOutcome="NOT_REQUESTED";private long wallSeekPosition=-1,wallSeekRequestNs,wallSeekSequence,wallSeekReturnNs,wallSeekRevision;
    /**
     * Head of a class-wide list linked through releaseUnknownNext. Entries are only ever added,
     * which keeps instances with unconfirmed release strongly reachable for the life of the
     * process.
     */
    private static MediaContentActivity releaseUnknownHead;
    /**
     * Rate correction state shared by the MediaPlayer and wall paths. relaySyncSpeed is the last
     * accepted speed, relaySyncRateUncertain marks a rate call that threw after being issued,
     * relaySyncRestorePending asks the loop to return to 1.0, relaySyncRateExpiresNs is the lease
     * end, and relaySyncSequence is the highest accepted correction sequence in the current group
     * and group generation.
     */
    private boolean relaySyncRateUncertain;private volatile boolean relaySyncSpeedUnsupported;private volatile String relaySyncRateState="NORMAL";private String relaySyncGroup;private long relaySyncGroupGeneration;private long debugSyncRateSequence,debugSyncRateRequestNs,relaySyncRateReceivedNs,relaySyncRateExpiresNs,relaySyncRateAnchorNs,relaySyncSequence;private String relaySyncRateOwner;private DebugSeekTrace debugSyncSeek;private WallVideoSyncCoordinator.Permit debugSyncSeekPermit;private float debugSyncRateRequestedSpeed=1f;private String debugSyncRateOutcome="NOT_REQUESTED";private volatile boolean relaySyncRestorePending;
    /**
     * Wall assignment for this request; a non-null value selects the wall transforms and the
     * Media3 path for relay-local video.
     */
    private WallProtocol.Assignment relayWall;
    private final DebugPlayerMetricsState debugPlayerState=null;
    /**
     * Events reach the server only in relay-local mode after the opening was owned and before
     * destruction, so ordinary launches report nothing.
     */
    private void mediaTrace(String name, String detail) { if (relayLocalOnly && relayOpeningOwned&&!destroyed) RelayControlServer.localMediaEvent(relayRequestId, name, detail); }
    /**
     * Both handlers post to the main looper; onDestroy clears only main, so PixelCopy results on
     * pixelCopyHandler still arrive and finishPausedFrame recycles their bitmaps.
     */
    private final Handler main=new Handler(Looper.getMainLooper()),pixelCopyHandler=new Handler(Looper.getMainLooper());
    /**
     * Single background thread for image decoding; onDestroy shuts it down, and the closed event
     * waits for it to terminate.
     */
    private final ExecutorService decoder=Executors.newSingleThreadExecutor();
    private FrameLayout root;private ImageView image,pausedFrameView;private VideoView video;private ReceiverControlsView controls;private WallCommissioningView wallCommissioning;
    /**
     * pausedFrameShown records whether the paused bitmap was handed to the view;
     * discardPausedBitmap recycles only bitmaps that were not. restoredPosition is a millisecond
     * position to seek to after the next prepare.
     */
    private Bitmap displayedBitmap,pausedFrameBitmap;private boolean pausedFrameShown;private Matrix wallImageBaseMatrix;private int wallImageOutputWidth,wallImageOutputHeight;private Uri uri;private int restoredPosition;private volatile boolean destroyed;private boolean resumed;
    private final ReceiverSmallWindow receiverSmallWindow=new ReceiverSmallWindow(this);
    /**
     * Defaults to wanting playback; onCreate replaces it for a deferred start or saved state.
     * videoSurfaceEpoch is a fresh identity object whenever the surface changes, so the gate can
     * reject paused-frame copies taken from an older surface.
     */
    private VideoPreviewPlayback playback=new VideoPreviewPlayback(true);private final VideoPreviewPlayback.PausedFrameGate pausedFrameGate=new VideoPreviewPlayback.PausedFrameGate();private Object videoSurfaceEpoch=new Object();
    /**
     * Polls every 500 ms while resumed and finishes the activity once sharing stops; it stops
     * rescheduling itself when paused or destroyed, and onResume posts it again outside
     * relay-local mode.
     */
    private final Runnable monitorSharing=new Runnable(){public void run(){if(destroyed||!resumed)return;if(!ShareService.running){finish();return;}main.postDelayed(this,500);}};
    /**
     * Audio starts muted; applyReceiverAudioMuted stores later choices so a newly prepared
     * MediaPlayer takes them over.
     */
    private boolean receiverAudioMuted=true;
    /**
     * Relay-local progress loop every 500 ms: reads prepared, playing, position and duration from
     * whichever backend exists, reporting -1 for position and duration when a read throws. It runs
     * the rate and seek maintenance before reporting, and stops once the activity is destroyed or
     * no video backend exists; pausing does not stop it.
     */
    private final Runnable relayVideoProgress=new Runnable(){@Override public void run(){if(destroyed||!relayLocalOnly||(video==null&&wallPlayer==null))return;boolean prepared=playback.isPrepared(),playing=false;long position=-1,duration=-1;if(prepared)try{if(wallPlayer!=null){WallFileVideoPlayer.Snapshot snapshot=wallPlayer.snapshotNow();playing=snapshot.isPlaying;position=snapshot.positionMs;duration=snapshot.durationMs;}else{playing=video.isPlaying();position=video.getCurrentPosition();duration=video.getDuration();}}catch(RuntimeException ignored){position=-1;duration=-1;}maintainRelaySyncRate();RelayControlServer.localVideoProgress(relayRequestId,prepared,playing,position,duration);main.postDelayed(this,500);}};

    /**
     * The field is cleared before terminal() runs, so code reached from there already sees no
     * pending seek.
     */
    private void cancelSyncSeek(String phase) {
        SyncSeek seek = pendingSyncSeek;
        pendingSyncSeek = null;
        if (seek != null) {
            seek.terminal(phase);
        }
    }

    /**
     * Called from the progress loop every 500 ms. A seek that lost ownership is cancelled. An
     * owned seek with a stale revision waits until its deadline and is then cancelled. An owned,
     * current seek past its deadline is resumed. Example: paused at t, deadline t+2.5 s, tick at
     * t+3.0 s with everything current gives TIMEOUT_SAME_OWNED_PLAYER.
     */
    private void maintainSyncSeek() {
        SyncSeek seek = pendingSyncSeek;
        if (seek == null) {
            return;
        }
        if (!syncSeekOwnerCurrent(seek)) {
            cancelSyncSeek(
                    "CANCELLED_STALE_PAUSED_OR_SUPERSEDED"
            );
            return;
        }
        if (!syncSeekCurrent(seek)) {
            if (SystemClock.elapsedRealtimeNanos() >= seek.deadlineNs) {
                cancelSyncSeek("NEW_CONTROL_UNAPPLIED_RESUME_UNKNOWN");
                return;
            }
            seek.phase = "AWAITING_NEW_EXPLICIT_CONTROL_AUTHORITY";
            return;
        }
        if (SystemClock.elapsedRealtimeNanos() >= seek.deadlineNs) {
            resumeSyncSeek(
                    seek,
                    "TIMEOUT_SAME_OWNED_PLAYER",
                    false
            );
        }
    }

    /**
     * Acts only on the seek still pending, so a late callback for a replaced seek is ignored. Lost
     * ownership cancels it, and a stale revision parks it awaiting new control. An unassociated
     * callback without completion just records its phase. Otherwise the pending field is cleared
     * before start() so a second trigger cannot resume twice, and timestamps are taken around the
     * call.
     */
    private void resumeSyncSeek(
            SyncSeek seek,
            String phase,
            boolean complete
    ) {
        if (seek != pendingSyncSeek) {
            return;
        }
        if (!syncSeekOwnerCurrent(seek)) {
            cancelSyncSeek(
                    "CANCELLED_STALE_PAUSED_OR_SUPERSEDED"
            );
            return;
        }
        if (!syncSeekCurrent(seek)) {
            seek.phase = "AWAITING_NEW_EXPLICIT_CONTROL_AUTHORITY";
            return;
        }
        if (!complete
                && "CALLBACK_ASSOCIATION_UNKNOWN".equals(phase)) {
            seek.phase = phase;
            return;
        }
        MediaPlayer player = seek.player;
        pendingSyncSeek = null;
        try {
            seek.resumeNs = SystemClock.elapsedRealtimeNanos();
            player.start();
            seek.resumeReturnedNs =
                    SystemClock.elapsedRealtimeNanos();
            seek.terminal("RESUME_REQUEST_RETURNED_" + phase);
        } catch (RuntimeException | LinkageError | OutOfMemoryError failure) {
            // A throwing start() ends the seek without retrying, leaving the player in whatever
            // state the call reached.
            seek.terminal("RESUME_THROWN_STATE_UNKNOWN");
        }
    }

    /**
     * Called from syncRelayPlayback after a new control revision is applied, with that control's
     * action string. Any value other than loop or once cancels the pending seek. Otherwise the
     * seek adopts the new revision if it is still owned. It resumes at once when no native seek
     * was issued (serial 0) or when a unique, non-overlapping callback already arrived; in every
     * other case it stays paused under the new revision.
     */
    private void transferSyncSeekForMode(
            String mode,
            long revision
    ) {
        SyncSeek seek = pendingSyncSeek;
        if (seek == null) {
            return;
        }
        boolean explicitPlayback =
                "loop".equals(mode) || "once".equals(mode);
        if (!explicitPlayback) {
            cancelSyncSeek("EXPLICIT_CONTROL_SUPERSEDED");
            return;
        }
        // The ownership conditions are rechecked against the new revision, because the seek's own
        // revision is about to be replaced.
        if (seek.player != relayPlayer
                || seek.generation != relayPlayerGeneration
                || !seek.wasPlaying
                || !resumed
                || !playback.desiredPlaying()
                || seek.permit == null
                || !seek.permit.current()
                || !RelayControlServer.localVideoSyncRevisionCurrent(
                seek.permit.owner(),
                seek.permit.requestId(),
                revision
        )) {
            cancelSyncSeek("EXPLICIT_MODE_NOT_CURRENT");
            return;
        }
        seek.revision = revision;
        seek.authority = "NEW_EXPLICIT_MODE_REVISION";
        if (seek.seekSerial == 0) {
            resumeSyncSeek(
                    seek,
                    "NEW_EXPLICIT_MODE_NO_SEEK_ISSUED",
                    false
            );
            return;
        }
        if (seek.callbackUnique && !seek.overlap) {
            resumeSyncSeek(
                    seek,
                    "NEW_EXPLICIT_MODE_UNIQUE_CALLBACK",
                    true
            );
        }
    }

    /**
     * Pushes this instance onto the class-wide list under the class lock, so concurrent pushes
     * from onDestroy and the release tail thread do not lose entries.
     */
    private void retainReleaseUnknown() {
        synchronized (MediaContentActivity.class) {
            releaseUnknownNext = releaseUnknownHead;
            releaseUnknownHead = this;
        }
    }
    /**
     * Parses the probe grid from a raw string; see FrameProbePoints for the accepted format.
     */
    static float[][] frameProbePoints(String relativeMediaUrl) {
        return FrameProbePoints.parse(relativeMediaUrl);
    }

    /**
     * Rejects a null URI and kinds other than image or video with IllegalArgumentException. The
     * read grant lets the activity open the content URI it receives.
     */
    public static Intent createIntent(
            Context context,
            Uri data,
            String kind
    ) {
        if (data == null || (!"image".equals(kind) && !"video".equals(kind))) {
            throw new IllegalArgumentException(
                    "A selected image or video is required"
            );
        }
        return new Intent(context, MediaContentActivity.class)
                .setData(data)
                .putExtra("com.evvevel.app.MEDIA_KIND", kind)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    static Intent createRelayLocalIntent(
            Context context,
            Uri data,
            String kind,
            long requestId
    ) {
        // Request id 0 is the value onCreate uses for not relay-local, so only positive ids are
        // accepted.
        if (requestId <= 0) {
            throw new IllegalArgumentException("owned relay request required");
        }
        return createIntent(context, data, kind)
                .putExtra("com.evvevel.app.DEBUG_RELAY_LOCAL", true)
                .putExtra("com.evvevel.app.DEBUG_RELAY_REQUEST", requestId);
    }

    /**
     * Stops only when the server's localStopCurrent accepts the request and reason.
     */
    static boolean debugRelayStop(
            long requestId,
            String reason
    ) {
        return debugRelayStop(requestId, reason, false);
    }

    /**
     * Stops only when the server's localStopOwned accepts the request and reason.
     */
    static boolean debugRelayStopOwned(
            long requestId,
            String reason
    ) {
        return debugRelayStop(requestId, reason, true);
    }

    /**
     * The returned boolean says only whether the lambda was posted, not whether the activity
     * finished. On the main thread the lambda rechecks that the same instance is registered in
     * relay-local mode for this request before asking the server. Because of short-circuit order,
     * the server stop call runs only after those instance checks pass.
     */
    private static boolean debugRelayStop(
            long requestId,
            String reason,
            boolean finiteAlreadyOwned
    ) {
        MediaContentActivity activity = debugCliActivity.get();
        Handler mainHandler = DEBUG_CLI_MAIN;
        return activity != null && mainHandler != null
                && mainHandler.post(() -> {
                    if (debugCliActivity.get() != activity
                            || !activity.relayLocalOnly
                            || activity.relayRequestId != requestId
                            || !(finiteAlreadyOwned
                            ? RelayControlServer.localStopOwned(
                            requestId,
                            reason
                    )
                            : RelayControlServer.localStopCurrent(
                            requestId,
                            reason
                    ))
                            || activity.isFinishing()) {
                        return;
                    }
                    activity.finish();
                });
    }

    /**
     * Answers only on the main thread, where the instance fields are written; any other thread
     * gets false.
     */
    static boolean debugRelayMatches(long requestId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        MediaContentActivity activity = debugCliActivity.get();
        return activity != null
                && activity.relayLocalOnly
                && activity.relayRequestId == requestId
                && !activity.isFinishing();
    }

    /**
     * Like debugRelayStop, the result only reports a successful post. The posted lambda reapplies
     * the server's playback snapshot through syncRelayPlayback once localStopCurrent accepts the
     * request and owner.
     */
    static boolean debugRelayPlayback(
            long requestId,
            String owner
    ) {
        MediaContentActivity activity = debugCliActivity.get();
        Handler mainHandler = DEBUG_CLI_MAIN;
        return activity != null && mainHandler != null
                && mainHandler.post(() -> {
                    if (debugCliActivity.get() != activity
                            || !activity.relayLocalOnly
                            || activity.relayRequestId != requestId
                            || !RelayControlServer.localStopCurrent(
                            requestId,
                            owner
                    )
                            || activity.isFinishing()) {
                        return;
                    }
                    activity.syncRelayPlayback();
                });
    }

    /**
     * Composite currency test used by every sync path: wall-assigned relay-local video for this
     * request, this process's epoch, a positive matching generation, a live backend, and a current
     * sync owner on the server. The generation is compared again after the server call, so a
     * player replaced during that call fails the test.
     */
    static boolean localVideoSyncCurrent(
            String owner,
            long requestId,
            String epoch,
            long generation
    ) {
        MediaContentActivity activity = debugCliActivity.get();
        return activity != null
                && !activity.destroyed
                && activity.relayLocalOnly
                && activity.relayRequestId == requestId
                && "video".equals(activity.kind)
                && activity.relayWall != null
                && RELAY_PLAYER_EPOCH.equals(epoch)
                && generation > 0
                && activity.relayPlayerGeneration == generation
                && (activity.wallPlayer != null
                ? activity.wallPlayer.active()
                : activity.relayPlayer != null)
                && RelayControlServer.localVideoSyncOwnerCurrent(
                owner,
                requestId
        )
                && activity.relayPlayerGeneration == generation;
    }

    /**
     * Uniform failure reply; the catch returns an empty object only if JSON building throws.
     */
    private static JSONObject syncFailure(String reason) {
        try {
            return new JSONObject()
                    .put("ok", false)
                    .put("valid", false)
                    .put("reason", reason);
        } catch (JSONException impossible) {
            return new JSONObject();
        }
    }

    /**
     * On the main thread the sample runs directly. Elsewhere it is posted and the caller waits up
     * to 750 ms. In both the finally here and on timeout, rpcCurrent becomes false, so a sample
     * that starts or continues late sees syncRpcCurrent false and skips or refuses to act. A
     * sample that never ran leaves the result null, reported as SAMPLE_CANCELLED.
     */
    private static JSONObject syncOnMain(Supplier<JSONObject> sample) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return sample.get();
        }
        AtomicBoolean rpcCurrent = new AtomicBoolean(true);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JSONObject> result = new AtomicReference<>();
        Handler mainHandler = DEBUG_CLI_MAIN;
        // If the handler rejects the post, no sample runs and MAIN_UNAVAILABLE is returned.
        if (mainHandler == null || !mainHandler.post(() -> {
            try {
                RELAY_SYNC_RPC.set(rpcCurrent);
                if (rpcCurrent.get()) {
                    result.set(sample.get());
                }
            } catch (RuntimeException playerFailure) {
                // A RuntimeException from the sample becomes PLAYER_CALL_UNKNOWN; the latch is
                // counted down in finally, so the waiter is released either way.
                result.set(syncFailure("PLAYER_CALL_UNKNOWN"));
            } finally {
                RELAY_SYNC_RPC.remove();
                done.countDown();
            }
        })) {
            return syncFailure("MAIN_UNAVAILABLE");
        }
        try {
            if (!done.await(750, TimeUnit.MILLISECONDS)) {
                return syncFailure("MAIN_TIMEOUT");
            }
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before returning, so callers up the stack still see
            // the interruption.
            Thread.currentThread().interrupt();
            return syncFailure("INTERRUPTED");
        } finally {
            rpcCurrent.set(false);
        }
        JSONObject value = result.get();
        return value == null ? syncFailure("SAMPLE_CANCELLED") : value;
    }

    /**
     * Outside a syncOnMain sample the thread-local is null and the call counts as current, which
     * is how direct main-thread callers pass.
     */
    private static boolean syncRpcCurrent() {
        AtomicBoolean current = RELAY_SYNC_RPC.get();
        return current == null || current.get();
    }

    /**
     * Samples the MediaPlayer position for a sync owner, or delegates to wallSample for the wall
     * backend. Server revisions are read before and after the player queries, and the sample is
     * rejected as SAMPLE_CHANGED if they differ, if the player or generation changed, or if the
     * caller stopped waiting. Timestamps bracket getCurrentPosition, so sampled_at_ns is when the
     * position query returned.
     */
    static JSONObject sampleLocalVideo(
            String owner,
            long requestId,
            WallVideoSyncCoordinator.Permit permit
    ) {
        return syncOnMain(() -> {
            MediaContentActivity activity = debugCliActivity.get();
            if (activity == null
                    || activity.isFinishing()
                    || activity.destroyed
                    || !activity.playback.isPrepared()
                    || !RelayControlServer.localVideoSyncOwnerCurrent(
                    owner,
                    requestId
            )
                    || permit != null && !permit.current()) {
                return syncFailure("PLAYER_NOT_CURRENT");
            }
            if (activity.wallPlayer != null) {
                return activity.wallSample(
                        owner,
                        requestId,
                        permit,
                        false
                );
            }
            MediaPlayer player = activity.relayPlayer;
            long generation = activity.relayPlayerGeneration;
            if (player == null || !localVideoSyncCurrent(
                    owner,
                    requestId,
                    RELAY_PLAYER_EPOCH,
                    generation
            )) {
                return syncFailure("PLAYER_NOT_PREPARED");
            }
            long[] sampleRevision = RelayControlServer.localVideoSyncRevisions(
                    owner,
                    requestId
            );
            if (sampleRevision == null) {
                return syncFailure("REQUEST_NOT_CURRENT");
            }
            try {
                long beginNs = SystemClock.elapsedRealtimeNanos();
                int position = player.getCurrentPosition();
                long returnNs = SystemClock.elapsedRealtimeNanos();
                int duration = player.getDuration();
                boolean playing = player.isPlaying();
                boolean loop = player.isLooping();
                Object speed = JSONObject.NULL;
                // A speed query that throws marks speed unsupported for this player; the flag is
                // reset in the prepared listener for the next player.
                if (!activity.relaySyncSpeedUnsupported) {
                    try {
                        float sampledSpeed = player.getPlaybackParams()
                                .getSpeed();
                        speed = sampledSpeed;
                    } catch (RuntimeException unsupported) {
                        activity.relaySyncSpeedUnsupported = true;
                        activity.relaySyncRateState =
                                "SPEED_UNSUPPORTED";
                    }
                }
                long[] revisionAfter =
                        RelayControlServer.localVideoSyncRevisions(
                                owner,
                                requestId
                        );
                // Also rejects a negative position, a duration of zero or less and a clock reading
                // that went backwards.
                if (position < 0
                        || duration <= 0
                        || returnNs < beginNs
                        || revisionAfter == null
                        || revisionAfter[0] != sampleRevision[0]
                        || revisionAfter[1] != sampleRevision[1]
                        || activity.relayPlayer != player
                        || !localVideoSyncCurrent(
                        owner,
                        requestId,
                        RELAY_PLAYER_EPOCH,
                        generation
                )
                        || !syncRpcCurrent()
                        || permit != null && !permit.current()) {
                    return syncFailure("SAMPLE_CHANGED");
                }
                return new JSONObject()
                        .put("ok", true)
                        .put("valid", true)
                        .put("prepared", true)
                        .put("request_id", requestId)
                        .put("player_epoch", RELAY_PLAYER_EPOCH)
                        .put("player_generation", generation)
                        .put("control_revision", sampleRevision[0])
                        .put(
                                "applied_control_revision",
                                sampleRevision[1]
                        )
                        .put("position_ms", position)
                        .put("playing", playing)
                        .put("loop", loop)
                        .put("duration_ms", duration)
                        .put("sampled_at_ns", returnNs)
                        .put("query_begin_ns", beginNs)
                        .put("speed", speed)
                        .put(
                                "speed_supported",
                                !activity.relaySyncSpeedUnsupported
                        )
                        .put(
                                "last_accepted_requested_speed",
                                activity.relaySyncSpeed
                        )
                        .put(
                                "normal_rate_restore_needed",
                                activity.relaySyncSpeed != 1f
                                        || activity.relaySyncRateUncertain
                        )
                        .put(
                                "speed_reset_state",
                                activity.relaySyncRateState
                        )
                        .put(
                                "scope",
                                "fresh-MAIN-player-query;"
                                        + "monotonic-getCurrentPosition-return;"
                                        + "not-panel-time"
                        );
            } catch (Exception playerFailure) {
                return syncFailure("PLAYER_SAMPLE_UNAVAILABLE");
            }
        });
    }

    /**
     * Forwards to the overload below with the current elapsed time as the receive time; its
     * playerEpoch and playerGeneration arguments fill that overload's group and groupGeneration
     * parameters.
     */
    static JSONObject correctLocalVideo(
            String owner,
            long requestId,
            String playerEpoch,
            long playerGeneration,
            JSONObject command,
            WallVideoSyncCoordinator.Permit permit
    ) {
        return correctLocalVideo(
                owner,
                requestId,
                playerEpoch,
                playerGeneration,
                command,
                permit,
                SystemClock.elapsedRealtimeNanos()
        );
    }

    /**
     * Applies one rate or seek correction on the main thread. It requires a current correction
     * permit and hands wall playback to correctWallVideo. Missing command fields throw
     * JSONException and end as PLAYER_CORRECTION_UNKNOWN. Checks run in a fixed order so the reply
     * names the first condition that failed.
     */
    static JSONObject correctLocalVideo(String owner, long requestId, String group,
            long groupGeneration, JSONObject command, WallVideoSyncCoordinator.Permit permit,
            long receivedNs) {
        return syncOnMain(() -> {
            MediaContentActivity activity = debugCliActivity.get();
            if (activity == null || activity.isFinishing() || activity.destroyed
                    || permit == null || !permit.correction() || !permit.current()) {
                return syncFailure("SYNC_NOT_CURRENT");
            }
            if (activity.wallPlayer != null) {
                return activity.correctWallVideo(owner, requestId, group, groupGeneration,
                        command, permit, receivedNs);
            }
            // Rate commands are range-checked before any other parsing, so an out-of-range speed
            // is reported even when the rest of the command is stale.
            if ("rate".equals(command.optString("action"))) {
                Object rawSpeed = command.opt("speed");
                double speed = rawSpeed instanceof Number ? ((Number) rawSpeed).doubleValue()
                        : Double.NaN;
                // Accepted speeds lie within 0.970 to 1.030, a 3 percent band around normal; NaN,
                // infinities and non-numbers are refused.
                if (!Double.isFinite(speed) || speed < 0.970 || speed > 1.030) {
                    return syncFailure("INVALID_SYNC_SPEED");
                }
            }
            try {
                String playerEpoch = command.getString("player_epoch");
                long playerGeneration = command.getLong("player_generation");
                long revision = command.getLong("reference_revision");
                long sequence = command.getLong("sequence");
                long eventNs = command.getLong("target_elapsed_ns");
                long uncertainty = command.getLong("uncertainty_ms");
                // Age of the reference in nanoseconds; it must be between 0 and 2.5 s. Example: a
                // target 0.8 s in the past passes, one 3 s in the past is stale, one in the future
                // gives a negative age and is stale.
                long ageNs = SystemClock.elapsedRealtimeNanos() - eventNs;
                MediaPlayer player = activity.relayPlayer;
                if (!localVideoSyncCurrent(owner, requestId, playerEpoch, playerGeneration)
                        || !playerEpoch.equals(permit.playerEpoch())
                        || playerGeneration != permit.playerGeneration()
                        || !RelayControlServer.localVideoSyncRevisionCurrent(owner, requestId, revision)
                        || sequence <= 0 || eventNs <= 0 || ageNs < 0
                        || ageNs > 2_500_000_000L || uncertainty < 0 || uncertainty > 1_000) {
                    return syncFailure("STALE_SYNC_REFERENCE");
                }
                // A new group or group generation restarts sequence tracking at 0, so its first
                // command may use sequence 1.
                if (!group.equals(activity.relaySyncGroup) || groupGeneration != activity.relaySyncGroupGeneration) {
                    activity.relaySyncGroup = group;
                    activity.relaySyncGroupGeneration = groupGeneration;
                    activity.relaySyncSequence = 0;
                }
                // Sequences must rise strictly within a group: after 5 is accepted, a repeated 5
                // or a 4 is refused.
                if (sequence <= activity.relaySyncSequence) {
                    return syncFailure("STALE_SYNC_SEQUENCE");
                }
                if (!activity.resumed || !activity.playback.isPrepared()
                        || !activity.playback.desiredPlaying() || !player.isPlaying()) {
                    return syncFailure("PLAYER_NOT_PLAYING");
                }
                String action = command.getString("action");
                if (!"rate".equals(action) && !"seek".equals(action)) {
                    return syncFailure("INVALID_SYNC_ACTION");
                }
                // Rechecks everything just before acting, since the checks above took time and the
                // caller may have stopped waiting.
                if (!syncRpcCurrent() || !permit.current()
                        || !RelayControlServer.localVideoSyncRevisionCurrent(owner, requestId, revision)
                        || activity.relayPlayer != player || !localVideoSyncCurrent(
                                owner, requestId, playerEpoch, playerGeneration)) {
                    return syncFailure("SYNC_CHANGED");
                }
                // The sequence is consumed before the player call, so a command that then fails
                // cannot be replayed with the same sequence.
                activity.relaySyncSequence = sequence;
                if ("rate".equals(action)) {
                    Object raw = command.get("speed");
                    if (!(raw instanceof Number)) {
                        return syncFailure("INVALID_SYNC_SPEED");
                    }
                    float speed = ((Number) raw).floatValue();
                    if (!Float.isFinite(speed) || speed < 0.970f || speed > 1.030f) {
                        return syncFailure("INVALID_SYNC_SPEED");
                    }
                    // speedApplied becomes true just before setPlaybackParams, so the catch can
                    // tell a failure of that call from a failure while reading the params.
                    boolean speedApplied = false;
                    if (activity.relaySyncSpeedUnsupported) {
                        return syncFailure("SPEED_UNSUPPORTED");
                    }
                    try {
                        PlaybackParams params = player.getPlaybackParams();
                        params.setSpeed(speed);
                        // The playing and ownership checks are repeated after reading the params,
                        // because the read is a player call that can coincide with a stop.
                        if (!player.isPlaying() || !syncRpcCurrent() || !permit.current()
                                || !RelayControlServer.localVideoSyncRevisionCurrent(owner, requestId, revision)
                                || activity.relayPlayer != player
                                || !activity.playback.desiredPlaying() || !activity.resumed) {
                            return syncFailure("SYNC_CHANGED");
                        }
                        speedApplied = true;
                        player.setPlaybackParams(params);
                        activity.relaySyncSpeed = speed;
                        activity.relaySyncRestorePending = false;
                        activity.relaySyncRateState = "RATE_REQUEST_RETURNED";
                        activity.relaySyncRateUncertain = false;
                        // A speed of exactly 1 needs no lease; any other speed expires 2.5 s later
                        // and the progress loop then restores normal rate.
                        activity.relaySyncRateExpiresNs = speed == 1f ? 0
                                : SystemClock.elapsedRealtimeNanos() + 2_500_000_000L;
                    } catch (RuntimeException e) {
                        // The player rejected the speed change; remember it and schedule a restore to normal rate.
                        activity.relaySyncSpeedUnsupported = true;
                        activity.relaySyncRateState = "SPEED_UNSUPPORTED";
                        // A restore is scheduled only if a non-normal speed may be active: either
                        // this call was issued or an earlier speed was still in force. Uncertainty
                        // is set only when this call itself may have changed the speed.
                        if (speedApplied || activity.relaySyncSpeed != 1f) {
                            activity.relaySyncRateUncertain = speedApplied;
                            activity.relaySyncRestorePending = true;
                            activity.relaySyncRateExpiresNs = SystemClock.elapsedRealtimeNanos()
                                    + 2_500_000_000L;
                        }
                        return syncFailure("SPEED_UNSUPPORTED");
                    }
                } else {
                    long requestedMs = command.getLong("position_ms");
                    int duration = player.getDuration();
                    // The overflow guard keeps position plus age below Long.MAX_VALUE; negative
                    // positions and unknown durations are refused.
                    if (requestedMs < 0 || duration <= 0 || requestedMs > Long.MAX_VALUE
                            - ageNs / 1_000_000L) {
                        return syncFailure("INVALID_SYNC_POSITION");
                    }
                    // Target is the reported position advanced by the reference age in
                    // milliseconds. Example: position_ms 10000 and age 300 ms give 10300; a
                    // looping 8000 ms video seeks to 2300, a non-looping one clamps to 8000.
                    long target = requestedMs + ageNs / 1_000_000L;
                    target = player.isLooping() ? target % duration : Math.min(target, duration);
                    // Normal speed is restored before seeking, so the corrected position is not
                    // followed by playback at a correction rate.
                    activity.relaySyncRestorePending = true;
                    activity.restoreRelaySyncSpeedIfPlaying();
                    if (!player.isPlaying() || !syncRpcCurrent() || !permit.current()
                            || !RelayControlServer.localVideoSyncRevisionCurrent(owner, requestId, revision)
                            || !activity.resumed || !activity.playback.desiredPlaying()
                            || activity.relayPlayer != player || !localVideoSyncCurrent(
                                    owner, requestId, playerEpoch, playerGeneration)) {
                        return syncFailure("SYNC_CHANGED");
                    }
                    // Only one sync seek may be outstanding, whether tracked as the pending
                    // transaction or still pending in the trace.
                    if (activity.pendingSyncSeek != null) {
                        return syncFailure("SEEK_ALREADY_PENDING");
                    }
                    if (activity.debugSyncSeek != null && activity.debugSyncSeek.pending) {
                        return syncFailure("SEEK_ALREADY_PENDING");
                    }
                    // wasPlaying is true because isPlaying was checked just above; the deadline is
                    // 2.5 s from now.
                    SyncSeek pending = new SyncSeek(player, playerGeneration, sequence, revision,
                            permit, SystemClock.elapsedRealtimeNanos(), true);
                    activity.lastSyncSeek = pending;
                    activity.pendingSyncSeek = pending;
                    long seekSerial;
                    // Pause precedes the seek so playback does not run on during it. After pause,
                    // lost ownership cancels, a stale revision parks the seek awaiting new
                    // control, and an expired caller gets an immediate resume because the pause it
                    // caused must be undone.
                    try {
                        pending.pauseEntered = true;
                        pending.phase = "PAUSE_ENTERED";
                        player.pause();
                        pending.phase = "PAUSE_REQUEST_RETURNED";
                        if (!activity.syncSeekOwnerCurrent(pending)) {
                            activity.cancelSyncSeek("CANCELLED_AFTER_PAUSE");
                            return syncFailure("SYNC_CHANGED");
                        }
                        if (!activity.syncSeekCurrent(pending)) {
                            pending.phase = "AWAITING_NEW_EXPLICIT_CONTROL_AUTHORITY";
                            return syncFailure("CONTROL_CHANGED_BEFORE_SEEK");
                        }
                        if (!syncRpcCurrent()) {
                            activity.resumeSyncSeek(pending, "RPC_EXPIRED_AFTER_OWNED_PAUSE", false);
                            return syncFailure("MAIN_RPC_EXPIRED_BEFORE_SEEK");
                        }
                        // The trace serial is stored on the transaction so the seek-complete
                        // listener can match its callback to this seek.
                        seekSerial = activity.debugSeekBegin("SYNC", target, sequence, revision, permit);
                        pending.seekSerial = seekSerial;
                    } catch (RuntimeException | LinkageError | OutOfMemoryError e) {
                        activity.resumeSyncSeek(pending, "NATIVE_THROW_SAME_OWNED_PLAYER", false);
                        return syncFailure("PLAYER_CORRECTION_UNKNOWN");
                    }
                    try {
                        // The inner catch records a throwing seek in the trace before the outer
                        // catch resumes playback.
                        try {
                            player.seekTo(target, MediaPlayer.SEEK_CLOSEST);
                        } catch (Throwable e) {
                            activity.debugSeekReturned(seekSerial, true);
                            throw e;
                        }
                        activity.debugSeekReturned(seekSerial, false);
                        // From here the seek waits for the seek-complete listener or for
                        // maintainSyncSeek's 2.5 s deadline to resume playback.
                        pending.phase = "SEEK_RETURNED_AWAIT_CURRENT_CALLBACK";
                    } catch (RuntimeException | LinkageError | OutOfMemoryError e) {
                        activity.resumeSyncSeek(pending, "NATIVE_THROW_SAME_OWNED_PLAYER", false);
                        return syncFailure("PLAYER_CORRECTION_UNKNOWN");
                    }
                    // The reply confirms only that the seek request returned while playback is
                    // paused.
                    return new JSONObject().put("ok", true).put("request_id", requestId)
                            .put("sequence", sequence)
                            .put("state", "PAUSED_SEEK_REQUESTED_NOT_COMPLETED")
                            .put("scope", "local-file-playback-correction;not-codec-parameters-or-panel-sync");
                }
                return new JSONObject().put("ok", true).put("request_id", requestId)
                        .put("sequence", sequence).put("state", "RATE_REQUEST_RETURNED")
                        .put("scope", "local-file-playback-correction;not-codec-parameters-or-panel-sync");
            } catch (Exception e) {
                return syncFailure("PLAYER_CORRECTION_UNKNOWN");
            }
        });
    }

    /**
     * Returns a fixed DEBUG_ONLY failure regardless of state.
     */
    static JSONObject debugLocalVideoSyncSnapshot() {
        return syncFailure("DEBUG_ONLY");
    }

    /**
     * Debug observation of the MediaPlayer with no owner or permit check; it brackets the player
     * queries with the server's debug identity and refuses a sample if that identity, the player
     * or the generation changed. Wall playback is sampled in debug mode through wallSample.
     */
    private static JSONObject localVideoSyncObservation() {
        try {
            MediaContentActivity activity = debugCliActivity.get();
            if (activity == null || activity.destroyed || activity.isFinishing()
                    || !activity.relayLocalOnly || activity.relayWall == null || !"video".equals(activity.kind)) {
                return new JSONObject().put("state", "NOT_WALL_VIDEO").put("activity_available", activity != null);
            }
            if (activity.wallPlayer != null) {
                return activity.wallSample(null, activity.relayRequestId, null, true);
            }
            MediaPlayer player = activity.relayPlayer;
            long generation = activity.relayPlayerGeneration;
            long[] before = RelayControlServer.localVideoSyncDebugIdentity(activity.relayRequestId);
            if (player == null || generation <= 0 || before == null || !activity.playback.isPrepared()) {
                return syncFailure("PLAYER_NOT_CURRENT");
            }
            long start = SystemClock.elapsedRealtimeNanos();
            int position = player.getCurrentPosition();
            long end = SystemClock.elapsedRealtimeNanos();
            int duration = player.getDuration();
            boolean playing = player.isPlaying();
            boolean looping = player.isLooping();
            Object speed = JSONObject.NULL;
            // Speed errors here are ignored and report JSON null without marking speed
            // unsupported, so a debug read does not alter correction behaviour.
            try { speed = player.getPlaybackParams().getSpeed(); } catch (RuntimeException ignored) { }
            long[] after = RelayControlServer.localVideoSyncDebugIdentity(activity.relayRequestId);
            if (!syncRpcCurrent() || activity.destroyed || activity.relayPlayer != player
                    || activity.relayPlayerGeneration != generation || after == null
                    || after[0] != before[0] || after[1] != before[1]) {
                return syncFailure("SAMPLE_CHANGED");
            }
            return new JSONObject().put("state", "FRESH_MAIN_PLAYER_OBSERVATION").put("valid", true)
                    .put("request_id", activity.relayRequestId).put("player_epoch", RELAY_PLAYER_EPOCH)
                    .put("player_generation", generation).put("control_revision", before[0])
                    .put("applied_control_revision", before[1]).put("query_begin_ns", start)
                    .put("sampled_at_ns", end).put("clock", "local-elapsedRealtimeNanos")
                    .put("position_ms", position).put("playing", playing).put("loop", looping)
                    .put("duration_ms", duration).put("speed", speed)
                    .put("rate_supported", !activity.relaySyncSpeedUnsupported)
                    .put("rate_state", activity.relaySyncRateState)
                    .put("last_accepted_requested_speed", activity.relaySyncSpeed)
                    .put("normal_rate_restore_needed", activity.relaySyncSpeed != 1f || activity.relaySyncRateUncertain)
                    .put("rate_expires_ns", activity.relaySyncRateExpiresNs > 0
                            ? activity.relaySyncRateExpiresNs : JSONObject.NULL)
                    .put("last_rate_sequence", activity.debugSyncRateSequence > 0
                            ? activity.debugSyncRateSequence : JSONObject.NULL)
                    .put("last_rate_request_ns", activity.debugSyncRateRequestNs > 0
                            ? activity.debugSyncRateRequestNs : JSONObject.NULL)
                    .put("last_rate_requested_speed", activity.debugSyncRateSequence > 0
                            ? activity.debugSyncRateRequestedSpeed : JSONObject.NULL)
                    .put("last_rate_native_outcome", activity.debugSyncRateOutcome)
                    .put("seek_observer_state", activity.debugSyncSeekObserverState == null
                            ? "NOT_INSTALLED" : activity.debugSyncSeekObserverState)
                    .put("last_seek", activity.debugSyncSeek == null
                            ? JSONObject.NULL : activity.debugSyncSeek.snapshot())
                    .put("sync_seek_transaction", activity.lastSyncSeek == null
                            ? JSONObject.NULL : activity.lastSyncSeek.snapshot())
                    .put("scope", "fresh player clock plus bounded callback ledger; not frame or panel synchronization");
        } catch (Exception e) {
            return syncFailure("PLAYER_DEBUG_UNAVAILABLE");
        }
    }
    static final class WallRateLease {
        private WallRateLease() {}
        // Lease ends 2.5 s after the earlier of both timestamps (saturating); 0 when invalid or already expired.
        static long deadline(long anchorNs, long receivedNs, long nowNs) {
            // Rejects non-positive timestamps, a receive time after the anchor, an anchor after
            // now, and a receive time 2.5 s or more old. Example: anchor 10.0 s, received 9.8 s,
            // now 10.1 s gives min(12.5, 12.3) = 12.3 s, which is after now and is returned.
            if (
                anchorNs <= 0L ||
                receivedNs <= 0L ||
                receivedNs > anchorNs ||
                anchorNs > nowNs ||
                nowNs - receivedNs >= 2_500_000_000L
            ) {
                return 0L;
            }
            // Saturating addition: anchors within 2.5 s of Long.MAX_VALUE map to Long.MAX_VALUE
            // instead of wrapping negative.
            long controllerDeadline = anchorNs > Long.MAX_VALUE - 2_500_000_000L
                ? Long.MAX_VALUE
                : anchorNs + 2_500_000_000L;
            long senderDeadline = receivedNs > Long.MAX_VALUE - 2_500_000_000L
                ? Long.MAX_VALUE
                : receivedNs + 2_500_000_000L;
            long deadline = Math.min(
                controllerDeadline,
                senderDeadline
            );
            return deadline > nowNs ? deadline : 0L;
        }
    }
    /**
     * Returns null when no wall seek was requested yet. Callback time and association are fixed
     * values because Media3 events are not matched to individual seek requests here.
     */
    private JSONObject wallSeekSnapshot()
        throws JSONException {
        if (wallSeekRequestNs <= 0L) return null;
        return new JSONObject()
            .put("origin", wallSeekOrigin)
            .put("sequence", wallSeekSequence > 0L ? wallSeekSequence : JSONObject.NULL)
            .put("control_revision", wallSeekRevision)
            .put("player_generation", relayPlayerGeneration)
            .put("requested_position_ms", wallSeekPosition)
            .put("request_ns", wallSeekRequestNs)
            .put("return_ns", wallSeekReturnNs > 0L ? wallSeekReturnNs : JSONObject.NULL)
            .put("native_call_outcome", wallSeekOutcome)
            .put("seek_mode", "MEDIA3_EXACT_PRESERVE_PLAY_WHEN_READY")
            .put("callback_ns", JSONObject.NULL)
            .put("association", "UNKNOWN_EVENTS_ARE_NOT_COMMAND_OR_PRESENTATION_ACK");
    }

    /**
     * Ownership-level check for wall corrections: RPC still awaited, same wall player and
     * generation, a correction permit that is current, local sync ownership, and the given control
     * revision. It does not require playback, which lets a neutral rate be applied while paused.
     */
    private boolean wallOwnedCorrectionCurrent(
        WallFileVideoPlayer player,
        String sessionId,
        long requestId,
        String playerEpoch,
        long playerGeneration,
        long controlRevision,
        WallVideoSyncCoordinator.Permit permit
    ) {
        return syncRpcCurrent() &&
            wallCurrent(player, playerGeneration) &&
            permit != null &&
            permit.correction() &&
            permit.current() &&
            localVideoSyncCurrent(sessionId, requestId, playerEpoch, playerGeneration) &&
            RelayControlServer.localVideoSyncRevisionCurrent(
                sessionId,
                requestId,
                controlRevision
            );
    }
    /**
     * Adds resumed, prepared and wanted-playing to the ownership check; non-neutral corrections
     * and seeks use this stricter form.
     */
    private boolean wallCorrectionCurrent(
        WallFileVideoPlayer player,
        String sessionId,
        long requestId,
        String playerEpoch,
        long playerGeneration,
        long controlRevision,
        WallVideoSyncCoordinator.Permit permit
    ) {
        return wallOwnedCorrectionCurrent(
            player,
            sessionId,
            requestId,
            playerEpoch,
            playerGeneration,
            controlRevision,
            permit
        ) &&
            resumed &&
            playback.isPrepared() &&
            playback.desiredPlaying();
    }
    /**
     * Package-visible wrapper around WallRateLease.deadline with the same argument order.
     */
    static long boundedWallRateLease(
        long controllerExpiresNs,
        long anchorReceivedNs,
        long nowNs
    ) {
        return WallRateLease.deadline(
            controllerExpiresNs,
            anchorReceivedNs,
            nowNs
        );
    }
    /**
     * debugOnly uses the server's debug identity, skips the owner and permit checks and uses
     * snapshotDebugNow. Identities are read before and after the snapshot, and any difference, a
     * changed player, a changed snapshot identity or an expired RPC gives SAMPLE_CHANGED.
     */
    private JSONObject wallSample(
        String sessionId,
        long requestId,
        WallVideoSyncCoordinator.Permit permit,
        boolean debugOnly
    ) {
        try {
            WallFileVideoPlayer player = wallPlayer;
            long generation = relayPlayerGeneration;
            long[] start = debugOnly
                ? RelayControlServer.localVideoSyncDebugIdentity(requestId)
                : RelayControlServer.localVideoSyncRevisions(sessionId, requestId);
            if (
                !wallCurrent(player, generation) ||
                start == null ||
                !playback.isPrepared() ||
                (!debugOnly && (
                    !localVideoSyncCurrent(sessionId, requestId, RELAY_PLAYER_EPOCH, generation) ||
                    (permit != null && !permit.current())
                ))
            ) {
                return syncFailure("PLAYER_NOT_CURRENT");
            }
            WallFileVideoPlayer.Snapshot snapshot =
                debugOnly ? player.snapshotDebugNow() : player.snapshotNow();
            // Frame metadata is included only when it belongs to the same player identity as the
            // snapshot; otherwise JSON null.
            WallFileVideoPlayer.FrameMetadata metadata = player.latestFrameMetadata();
            long[] end = debugOnly
                ? RelayControlServer.localVideoSyncDebugIdentity(requestId)
                : RelayControlServer.localVideoSyncRevisions(sessionId, requestId);
            if (
                !syncRpcCurrent() ||
                !wallCurrent(player, generation) ||
                snapshot.identity != player.identity() ||
                end == null ||
                start[0] != end[0] ||
                start[1] != end[1] ||
                (!debugOnly && permit != null && !permit.current())
            ) {
                return syncFailure("SAMPLE_CHANGED");
            }
            // Non-debug samples prefer the backend's observed file position; a negative result
            // falls back to the snapshot position, and a still negative position is written as
            // JSON null.
            long reportedPositionMs =
                debugOnly ? -1L : player.observedFilePositionMs(snapshot);
            if (reportedPositionMs < 0L) reportedPositionMs = snapshot.positionMs;
            return new JSONObject()
                .put("ok", true)
                .put("valid", true)
                .put("prepared", snapshot.prepared)
                .put("request_id", requestId)
                .put("player_epoch", RELAY_PLAYER_EPOCH)
                .put("player_generation", generation)
                .put("backend", "MEDIA3_FILE_WALL")
                .put("backend_identity", snapshot.identity.toJson())
                .put("rate_only_sync", player.rateOnlySyncSupported())
                .put("control_revision", start[0])
                .put("applied_control_revision", start[1])
                .put("query_begin_ns", snapshot.queryBeginNs)
                .put("sampled_at_ns", snapshot.sampledAtNs)
                .put("clock", "local-elapsedRealtimeNanos")
                .put("position_ms", reportedPositionMs >= 0L
                    ? reportedPositionMs
                    : JSONObject.NULL)
                .put("duration_ms", snapshot.durationMs > 0L
                    ? snapshot.durationMs
                    : JSONObject.NULL)
                .put("playing", snapshot.isPlaying)
                .put("loop", snapshot.loop)
                .put("speed", snapshot.speed)
                .put("speed_supported", !relaySyncSpeedUnsupported)
                .put("rate_supported", !relaySyncSpeedUnsupported)
                .put("last_accepted_requested_speed", relaySyncSpeed)
                .put("normal_rate_restore_needed", relaySyncSpeed != 1f || relaySyncRateUncertain)
                .put("speed_reset_state", relaySyncRateState)
                .put("rate_state", relaySyncRateState)
                .put("rate_uncertain", relaySyncRateUncertain)
                .put(
                    "rate_expires_ns",
                    relaySyncRateExpiresNs > 0L ? relaySyncRateExpiresNs : JSONObject.NULL
                )
                .put(
                    "last_rate_receive_ns",
                    relaySyncRateReceivedNs > 0L ? relaySyncRateReceivedNs : JSONObject.NULL
                )
                .put(
                    "last_rate_anchor_ns",
                    relaySyncRateAnchorNs > 0L ? relaySyncRateAnchorNs : JSONObject.NULL
                )
                .put("backend_snapshot", snapshot.toJson())
                .put(
                    "frame_metadata",
                    metadata != null && metadata.identity == snapshot.identity
                        ? metadata.toJson()
                        : JSONObject.NULL
                )
                .put("state", "FRESH_MAIN_PLAYER_OBSERVATION")
                .put(
                    "last_rate_sequence",
                    debugSyncRateSequence > 0L ? debugSyncRateSequence : JSONObject.NULL
                )
                .put(
                    "last_rate_request_ns",
                    debugSyncRateRequestNs > 0L ? debugSyncRateRequestNs : JSONObject.NULL
                )
                .put(
                    "last_rate_requested_speed",
                    debugSyncRateSequence > 0L ? debugSyncRateRequestedSpeed : JSONObject.NULL
                )
                .put("last_rate_native_outcome", debugSyncRateOutcome)
                .put("last_seek", wallSeekRequestNs > 0L ? wallSeekSnapshot() : JSONObject.NULL)
                .put(
                    "sync_seek_transaction",
                    JSONObject.NULL
                )
                .put("release_state", wallReleaseState)
                .put(
                    "scope",
                    "fresh-MAIN-Media3-player-query;position-may-be-masked;metadata-not-presentation"
                );
        } catch (Exception error) {
            return syncFailure("PLAYER_SAMPLE_UNAVAILABLE");
        }
    }

        /**
         * Wall version of correctLocalVideo. eventNs is the local receive time passed in by the
         * caller, targetNs the reference time in the command. Backends that support rate-only sync
         * take speeds within 0.5 to 1.5 but no seeks; others take speeds within 0.97 to 1.03 and
         * seeks. Every path rechecks ownership before each player call.
         */
        private JSONObject correctWallVideo(
            String owner, long requestId, String syncGroup, long groupGeneration, JSONObject result,
            WallVideoSyncCoordinator.Permit permit, long eventNs) {
        try {
            String epoch = result.getString("player_epoch");
            long generation = result.getLong("player_generation");
            long sampleRevision = result.getLong("reference_revision");
            long sequence = result.getLong("sequence");
            long targetNs = result.getLong("target_elapsed_ns");
            long uncertaintyMs = result.getLong("uncertainty_ms");
            long nowNs = SystemClock.elapsedRealtimeNanos();
            long ageNs = nowNs - targetNs;
            WallFileVideoPlayer wall = wallPlayer;
            // Same staleness bounds as the MediaPlayer path: reference age 0 to 2.5 s and
            // uncertainty 0 to 1000 ms, plus the epoch and generation named by the permit.
            if (!epoch.equals(permit.playerEpoch()) || generation != permit.playerGeneration() ||
                    sequence <= 0 || targetNs <= 0 || ageNs < 0 || ageNs > 2_500_000_000L ||
                    uncertaintyMs < 0 || uncertaintyMs > 1000 ||
                    !wallOwnedCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit)) {
                return syncFailure("STALE_SYNC_REFERENCE");
            }
            boolean neutralRateSupported = wall.rateOnlySyncSupported();
            // For rate-only backends the reference must precede the receive time and the receive
            // time must not be in the future, because the lease below is computed from both.
            if (neutralRateSupported &&
                    (eventNs <= 0 || targetNs > eventNs || eventNs > nowNs)) {
                return syncFailure("STALE_SYNC_REFERENCE");
            }
            // Backends without rate-only sync must be resumed and playing for any correction,
            // including a speed of 1.
            if (!neutralRateSupported &&
                    !wallCorrectionCurrent(
                            wall, owner, requestId, epoch, generation, sampleRevision, permit)) {
                return syncFailure("STALE_SYNC_REFERENCE");
            }
            if (!syncGroup.equals(relaySyncGroup) || groupGeneration != relaySyncGroupGeneration) {
                relaySyncGroup = syncGroup;
                relaySyncGroupGeneration = groupGeneration;
                relaySyncSequence = 0;
            }
            if (sequence <= relaySyncSequence) return syncFailure("STALE_SYNC_SEQUENCE");
            String action = result.getString("action");
            if (!"rate".equals(action) && !"seek".equals(action)) {
                return syncFailure("INVALID_SYNC_ACTION");
            }
            if (neutralRateSupported && "seek".equals(action)) {
                return syncFailure("RATE_ONLY_SYNC_SEEK_FORBIDDEN");
            }
            WallFileVideoPlayer.Snapshot snapshot = wall.snapshotNow();
            if (snapshot.identity != wall.identity()) return syncFailure("SYNC_CHANGED");
            String state;
            if ("rate".equals(action)) {
                Object rawSpeed = result.get("speed");
                if (!(rawSpeed instanceof Number)) return syncFailure("INVALID_SYNC_SPEED");
                float speed = ((Number) rawSpeed).floatValue();
                float minimum = neutralRateSupported ? 0.5f : 0.97f;
                float maximum = neutralRateSupported ? 1.5f : 1.03f;
                if (!Float.isFinite(speed) || speed < minimum || speed > maximum) {
                    return syncFailure("INVALID_SYNC_SPEED");
                }
                // A speed of exactly 1 on a rate-only backend is neutral: it is accepted while
                // paused or not playing and even after speed was marked unsupported, because it
                // only returns to normal.
                boolean neutral = neutralRateSupported && speed == 1f;
                if (relaySyncSpeedUnsupported && !neutral) return syncFailure("SPEED_UNSUPPORTED");
                if (!neutral && (!snapshot.prepared || !snapshot.isPlaying || !snapshot.playWhenReady ||
                        !wallCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit))) {
                    return syncFailure("PLAYER_NOT_PLAYING");
                }
                if (!wallOwnedCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit)) {
                    return syncFailure("SYNC_CHANGED");
                }
                // A second snapshot is taken right before acting, so a player that stopped or
                // changed identity after the first check is refused.
                WallFileVideoPlayer.Snapshot preRate = wall.snapshotNow();
                if (preRate.identity != wall.identity() || !neutral &&
                        (!preRate.prepared || !preRate.isPlaying || !preRate.playWhenReady ||
                        !wallCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit))) {
                    return syncFailure("PLAYER_NOT_PLAYING");
                }
                if (!wallOwnedCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit)) {
                    return syncFailure("SYNC_CHANGED");
                }
                // Non-neutral rates on rate-only backends get a lease from boundedWallRateLease; a
                // zero lease means the reference is too old and the command is refused.
                long rateLeaseNs = neutralRateSupported && !neutral
                        ? boundedWallRateLease(eventNs, targetNs, SystemClock.elapsedRealtimeNanos())
                        : 0;
                if (neutralRateSupported && !neutral && rateLeaseNs == 0) {
                    return syncFailure("STALE_SYNC_REFERENCE");
                }
                // The sequence and debug rate fields are recorded before the player call, so a
                // failed call still consumes the sequence and leaves a trace.
                relaySyncSequence = sequence;
                debugSyncRateSequence = sequence;
                debugSyncRateRequestNs = SystemClock.elapsedRealtimeNanos();
                debugSyncRateRequestedSpeed = speed;
                debugSyncRateOutcome = "NOT_RETURNED";
                // Owner and timestamps are kept so restoreWallRate can later confirm the same
                // owner still holds the request.
                if (neutralRateSupported) {
                    relaySyncRateOwner = owner;
                    relaySyncRateReceivedNs = eventNs;
                    relaySyncRateAnchorNs = targetNs;
                }
                // An already accepted speed only renews the lease; the player is not called again.
                boolean sameRate = neutralRateSupported && !relaySyncRateUncertain &&
                        Float.compare(relaySyncSpeed, speed) == 0;
                // A repeat of an accepted speed on a rate-only backend skips the player and only
                // renews the lease.
                if (sameRate) {
                    debugSyncRateOutcome = "SAME_ACCEPTED_FLOAT_LEASE_ONLY";
                } else {
                    try {
                        wallRateCallInFlight = true;
                        wall.setRate(speed);
                        debugSyncRateOutcome = "RETURNED";
                    }
                    catch (RuntimeException | LinkageError | OutOfMemoryError failure) {
                        debugSyncRateOutcome = "THREW_STATE_UNKNOWN";
                        // If the player changed while the call threw, the old player's state is
                        // not recorded on the new one.
                        if (!wallCurrent(wall, generation)) {
                            return syncFailure("SYNC_CHANGED_AFTER_RATE_THROW");
                        }
                        relaySyncSpeedUnsupported = true;
                        relaySyncRateUncertain = true;
                        relaySyncRestorePending = true;
                        relaySyncRateState = "RATE_SET_UNKNOWN";
                        // After a throw, rate-only backends keep the computed lease as the restore
                        // deadline; others get 2.5 s from now.
                        relaySyncRateExpiresNs = neutralRateSupported ? rateLeaseNs
                                : SystemClock.elapsedRealtimeNanos() + 2_500_000_000L;
                        return syncFailure("SPEED_UNSUPPORTED");
                    }
                    finally {
                        wallRateCallInFlight = false;
                    }
                }
                // The owner must still hold the request after the call; otherwise the outcome is
                // reported as changed and the speed is not recorded as accepted.
                if (!wallCurrent(wall, generation) ||
                        !RelayControlServer.localStopOwned(requestId, owner)) {
                    return syncFailure("SYNC_CHANGED_AFTER_RATE");
                }
                relaySyncSpeed = speed;
                relaySyncRateUncertain = false;
                relaySyncRestorePending = false;
                relaySyncRateState = sameRate ? "RATE_LEASE_RENEWED"
                        : "RATE_REQUEST_RETURNED";
                // Expiry is 0 for speed 1, the lease for rate-only backends, and 2.5 s from now
                // otherwise.
                relaySyncRateExpiresNs = speed == 1f ? 0 : neutralRateSupported ? rateLeaseNs
                        : SystemClock.elapsedRealtimeNanos() + 2_500_000_000L;
                if (neutralRateSupported) {
                    // If the lease already ran out during the call, normal rate is restored at
                    // once; otherwise the rate is normalized if playback is no longer active.
                    if (speed != 1f && SystemClock.elapsedRealtimeNanos() >= rateLeaseNs) {
                        relaySyncRestorePending = true;
                        restoreWallRate();
                    } else {
                        normalizeInactiveWallRate(wall, wall.snapshotNow());
                    }
                }
                state = relaySyncRateState;
            } else {
                // Seeks require a prepared player that is playing with play-when-ready set.
                if (!snapshot.prepared || !snapshot.isPlaying || !snapshot.playWhenReady) {
                    return syncFailure("PLAYER_NOT_PLAYING");
                }
                if (!wallCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit)) {
                    return syncFailure("SYNC_CHANGED");
                }
                long positionMs = result.getLong("position_ms");
                long ageMs = ageNs / 1_000_000L;
                if (positionMs < 0 || snapshot.durationMs <= 0 ||
                        positionMs > Long.MAX_VALUE - ageMs) {
                    return syncFailure("INVALID_SYNC_POSITION");
                }
                // Same prediction as the MediaPlayer path: reported position plus reference age,
                // wrapped for loops or clamped to duration. Example: 5000 ms plus 200 ms in a 4000
                // ms loop gives 1200.
                long predicted = positionMs + ageMs;
                long target = snapshot.loop ? predicted % snapshot.durationMs : Math.min(predicted, snapshot.durationMs);
                // Return to the normal rate before requesting the seek.
                relaySyncRestorePending = true;
                // restoreWallRate may change playback, so a fresh snapshot and ownership check
                // follow before the seek.
                restoreWallRate();
                snapshot = wall.snapshotNow();
                if (!snapshot.isPlaying || !snapshot.playWhenReady ||
                        !wallCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit)) {
                    return syncFailure("SYNC_CHANGED");
                }
                // The sequence is recorded before wallSeek, so a throwing seek still consumes it;
                // the reply says the seek was requested, not presented.
                relaySyncSequence = sequence;
                wallSeek("SYNC", target, sequence, sampleRevision);
                state = "EXACT_SEEK_REQUESTED_NOT_PRESENTED";
            }
            return new JSONObject().put("ok", true).put("request_id", requestId).put("sequence", sequence)
                    .put("state", state)
                    .put("scope", "local-file-playback-correction;not-codec-parameters-or-panel-sync");
        } catch (Exception ignored) {
            return syncFailure("PLAYER_CORRECTION_UNKNOWN");
        }
    }

    /**
     * Returns to normal rate when a restore is pending. It does nothing without a wall player or
     * while another rate call is in flight. Rate-only backends need the recorded owner to still
     * hold the request; other backends restore only while resumed and playing, else the state
     * becomes DEFERRED_UNTIL_EXPLICIT_PLAY and the restore stays pending.
     */
    private void restoreWallRate() {
        if (!relaySyncRestorePending || wallPlayer == null || wallRateCallInFlight) return;
        WallFileVideoPlayer wall = wallPlayer;
        long generation = relayPlayerGeneration;
        wallRateCallInFlight = true;
        boolean neutralRateSupported = false;
        try {
            neutralRateSupported = wall.rateOnlySyncSupported();
            WallFileVideoPlayer.Snapshot snapshot = wall.snapshotNow();
            if (neutralRateSupported) {
                if (!wallCurrent(wall, generation)) {
                    relaySyncRateState = "RESTORE_NOT_OWNED";
                    return;
                }
                String owner = relaySyncRateOwner;
                if (owner == null ||
                        !RelayControlServer.localStopOwned(relayRequestId, owner)) {
                    relaySyncRateState = "RESTORE_NOT_OWNED";
                    return;
                }
            } else if (!wallCurrent(wall, generation) || !resumed || !playback.desiredPlaying() ||
                    !snapshot.isPlaying ||
                    RelayControlServer.localVideoSyncDebugIdentity(relayRequestId) == null) {
                relaySyncRateState = "DEFERRED_UNTIL_EXPLICIT_PLAY";
                return;
            }
            // The player is called only when a non-normal or uncertain rate may be active;
            // otherwise the bookkeeping alone is reset to normal.
            if (relaySyncSpeed != 1f || relaySyncRateUncertain) {
                if (!wallCurrent(wall, generation)) return;
                if (neutralRateSupported) {
                    if (!RelayControlServer.localStopOwned(
                            relayRequestId, relaySyncRateOwner)) return;
                } else if (!syncRpcCurrent() || !resumed || !playback.desiredPlaying()) {
                    return;
                }
                wall.resetRate();
            }
            // Ownership is checked once more after resetRate so state belonging to a replaced
            // player is not overwritten.
            if (!wallCurrent(wall, generation) ||
                    (neutralRateSupported && !RelayControlServer.localStopOwned(
                            relayRequestId, relaySyncRateOwner))) return;
            relaySyncSpeed = 1f;
            relaySyncRateUncertain = false;
            relaySyncRestorePending = false;
            relaySyncRateExpiresNs = 0;
            relaySyncRateState = "NORMAL_REQUEST_RETURNED";
        }
        catch (RuntimeException | LinkageError | OutOfMemoryError failure) {
            // A throw on a replaced player leaves the current state alone; otherwise speed is
            // marked unsupported and the restore is dropped, with uncertainty kept for rate-only
            // backends.
            if (!wallCurrent(wall, generation)) return;
            relaySyncSpeedUnsupported = true;
            relaySyncRestorePending = false;
            relaySyncRateExpiresNs = 0;
            relaySyncRateState = "RATE_RESET_UNKNOWN";
            if (neutralRateSupported) relaySyncRateUncertain = true;
        }
        finally {
            wallRateCallInFlight = false;
        }
    }

    /**
     * Returns a fixed DEBUG_ONLY failure for any argument.
     */
    static JSONObject debugLocalVideoFrameProbe(String cliPlayerEpoch) {
        return syncFailure("DEBUG_ONLY");
    }

    /**
     * Copies pixels at the grid points from the current wall player. grid[0] holds x values and
     * grid[1] y values, as produced by FrameProbePoints. Snapshots before and after, the probe
     * identity and the server debug identity must agree, otherwise SAMPLE_CHANGED; the two
     * snapshots are not taken atomically with the copy.
     */
    private static JSONObject debugLocalVideoFrameProbeSample(float[][] grid) {
        MediaContentActivity activity = debugCliActivity.get();
        if (activity == null || activity.destroyed || activity.isFinishing() ||
                !activity.relayLocalOnly || activity.relayWall == null ||
                !"video".equals(activity.kind)) {
            return syncFailure("NOT_FILE_WALL_BACKEND");
        }
        WallFileVideoPlayer wall = activity.wallPlayer;
        long generation = activity.relayPlayerGeneration;
        long[] localIdentity = RelayControlServer.localVideoSyncDebugIdentity(
                activity.relayRequestId);
        if (!activity.wallCurrent(wall, generation) || localIdentity == null) {
            return syncFailure("PLAYER_NOT_CURRENT");
        }
        try {
            WallFileVideoPlayer.Snapshot before = wall.snapshotNow();
            if (!syncRpcCurrent() || !activity.wallCurrent(wall, generation)) {
                return syncFailure("SAMPLE_CHANGED");
            }
            WallFileVideoPlayer.PixelProbe pixels = wall.probe(grid[0], grid[1]);
            WallFileVideoPlayer.Snapshot after = wall.snapshotNow();
            long[] afterIdentity = RelayControlServer.localVideoSyncDebugIdentity(
                    activity.relayRequestId);
            if (!syncRpcCurrent() || !activity.wallCurrent(wall, generation) ||
                    pixels.identity != wall.identity() ||
                    before.identity != after.identity || afterIdentity == null ||
                    afterIdentity[0] != localIdentity[0] ||
                    afterIdentity[1] != localIdentity[1]) {
                return syncFailure("SAMPLE_CHANGED");
            }
            return new JSONObject()
                    .put("schema", "evvevel-localvideo-frame-probe/1")
                    .put("ok", true)
                    .put("request_id", activity.relayRequestId)
                    .put("player_epoch", RELAY_PLAYER_EPOCH)
                    .put("player_generation", generation)
                    .put("control_revision", localIdentity[0])
                    .put("applied_control_revision", localIdentity[1])
                    .put("backend_identity", wall.identity().toJson())
                    .put("before", before.toJson())
                    .put("after", after.toJson())
                    .put("pixels", pixels.toJson())
                    .put("snapshot_non_atomic", true)
                    .put("scope", "explicit-DUMP-texture-copy;not-frame-presentation-or-panel-optical;" +
                            "no-lease-renewal-or-playback-action");
        } catch (RuntimeException | JSONException | OutOfMemoryError failure) {
            return syncFailure("FRAME_COPY_UNKNOWN");
        }
    }

    /** VideoView that fills its measured bounds instead of keeping the video aspect. */
    private static final class WallVideoView extends VideoView {
        WallVideoView(Context context) {
            super(context);
        }

        /**
         * Uses the size part of each measure spec regardless of its mode, so with MATCH_PARENT the
         * video surface covers the whole root and the wall transform starts from known bounds.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                    View.MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    /**
     * Stops group correction for a matching request: cancels a pending sync seek, clears any lease
     * and restores normal rate if playback allows. Off the main thread it waits up to 750 ms; the
     * reply is built but not returned to the caller.
     */
    static void resetLocalVideoSync(WallVideoSyncCoordinator.ResetPermit permit) {
        syncOnMain(() -> {
            MediaContentActivity activity = debugCliActivity.get();
            if (activity != null && permit != null && permit.current() && !activity.destroyed
                    && RELAY_PLAYER_EPOCH.equals(permit.playerEpoch())
                    && activity.relayRequestId == permit.requestId()
                    && activity.relayPlayerGeneration == permit.playerGeneration()
                    && RelayControlServer.localStopOwned(permit.requestId(), permit.owner())) {
                // Rate-only backends check the stored owner in restoreWallRate, so the reset
                // permit's owner is recorded first.
                if (activity.wallPlayer != null && activity.wallPlayer.rateOnlySyncSupported()) {
                    activity.relaySyncRateOwner = permit.owner();
                }
                activity.cancelSyncSeek("GROUP_STOPPED");
                activity.relaySyncRestorePending = true;
                activity.relaySyncRateExpiresNs = 0L;
                activity.restoreRelaySyncSpeedIfPlaying();
                try {
                    return new JSONObject().put("ok", true).put("state", activity.relaySyncRateState);
                } catch (JSONException e) {
                    return syncFailure("ENCODING_FAILED");
                }
            }
            return syncFailure("RESET_NOT_CURRENT");
        });
    }

    /**
     * Wall playback goes to restoreWallRate. For the MediaPlayer the restore runs only while
     * resumed, wanted playing and actually playing; otherwise the state becomes deferred and the
     * pending flag stays set for a later retry. setPlaybackParams is called only when a non-normal
     * or uncertain speed may be active.
     */
    private void restoreRelaySyncSpeedIfPlaying() {
        if (wallPlayer != null) { restoreWallRate(); return; }
        if (!relaySyncRestorePending || relayPlayer == null) return;
        try {
            if (resumed && playback.desiredPlaying() && relayPlayer.isPlaying()) {
                if (relaySyncSpeed != 1f || relaySyncRateUncertain) {
                    PlaybackParams params = relayPlayer.getPlaybackParams();
                    params.setSpeed(1f);
                    // Playback may have stopped or been superseded while the params were read.
                    if (!syncRpcCurrent() || !resumed || !playback.desiredPlaying()
                            || !relayPlayer.isPlaying()) {
                        return;
                    }
                    relayPlayer.setPlaybackParams(params);
                }
                relaySyncSpeed = 1f;
                relaySyncRestorePending = false;
                relaySyncRateUncertain = false;
                relaySyncRateExpiresNs = 0L;
                relaySyncRateState = "NORMAL";
                return;
            }
            relaySyncRateState = "DEFERRED_UNTIL_EXPLICIT_PLAY";
        } catch (RuntimeException e) {
            relaySyncSpeedUnsupported = true;
            relaySyncRestorePending = false;
            relaySyncRateExpiresNs = 0L;
            relaySyncRateState = "RATE_RESET_UNKNOWN";
        }
    }

    /**
     * Runs on each progress tick: first the sync seek deadline, then normalization of a rate left
     * on an inactive rate-only wall player, then lease expiry. Example: a lease ending at 12.3 s,
     * tick at 12.5 s, clears the expiry and triggers the restore in the same tick.
     */
    private void maintainRelaySyncRate() {
        maintainSyncSeek();
        if (wallPlayer != null && wallPlayer.rateOnlySyncSupported()
                && !"RATE_RESET_UNKNOWN".equals(relaySyncRateState)
                && (relaySyncSpeed != 1f || relaySyncRateUncertain)) {
            try {
                normalizeInactiveWallRate(wallPlayer, wallPlayer.snapshotNow());
            } catch (RuntimeException e) {
                relaySyncRestorePending = true;
                relaySyncRateExpiresNs = 0L;
            }
        }
        if (relaySyncRateExpiresNs > 0L && SystemClock.elapsedRealtimeNanos() >= relaySyncRateExpiresNs) {
            relaySyncRateExpiresNs = 0L;
            relaySyncRestorePending = true;
        }
        if (relaySyncRestorePending) restoreRelaySyncSpeedIfPlaying();
    }

    /**
     * Also skipped while a rate call is in flight, after a failed reset, for a stale player or
     * snapshot, or when speed is already a certain 1.0; the backend must report READY for playback
     * to count as active.
     */
    private void normalizeInactiveWallRate(WallFileVideoPlayer player, WallFileVideoPlayer.Snapshot snapshot) {
        // A sync rate is only kept while the wall player is actively playing.
        if (!wallRateCallInFlight && !"RATE_RESET_UNKNOWN".equals(relaySyncRateState)
                && wallCurrent(player, relayPlayerGeneration) && snapshot.identity == player.identity()
                && player.rateOnlySyncSupported() && (relaySyncSpeed != 1f || relaySyncRateUncertain)
                && (!resumed || !playback.desiredPlaying() || !snapshot.prepared || !snapshot.isPlaying
                        || !snapshot.playWhenReady || !"READY".equals(snapshot.state))) {
            relaySyncRestorePending = true;
            relaySyncRateExpiresNs = 0L;
            restoreWallRate();
        }
    }

    /**
     * Only intents carrying a URI replace the current one and recreate the activity; the data-less
     * reorder intent from restoreReceivingPresentation leaves it untouched.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getData() != null) {
            setIntent(intent);
            recreate();
        }
    }

    /**
     * Order matters: the back handler and static registrations come first, relay ownership is
     * claimed before the URI is validated, playback desire is chosen from the server snapshot or
     * saved state, and only then are the views built. Back press enters the small window when
     * possible and otherwise moves the task back instead of finishing.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!enterReceiverSmallWindow(false)) moveTaskToBack(true);
            }
        });
        diagnosticsActivity = new WeakReference<>(this);
        debugCliActivity = new WeakReference<>(this);
        uri = getIntent() == null ? null : getIntent().getData();
        kind = getIntent() == null ? null : getIntent().getStringExtra("com.evvevel.app.MEDIA_KIND");
        relayLocalOnly = getIntent() != null && getIntent().getBooleanExtra("com.evvevel.app.DEBUG_RELAY_LOCAL", false);
        relayRequestId = relayLocalOnly ? getIntent().getLongExtra("com.evvevel.app.DEBUG_RELAY_REQUEST", 0L) : 0L;
        if (relayLocalOnly) {
            // Any nonzero result marks the opening as owned, enabling traces and the close report;
            // any result other than 1 finishes the activity at once.
            int opening = RelayControlServer.beginLocalOpening(relayRequestId);
            relayOpeningOwned = opening != 0;
            if (opening != 1) { finish(); return; }
        }
        relayWall = relayLocalOnly ? RelayControlServer.localWallAssignment(relayRequestId) : null;
        JSONObject initialSnapshot = relayLocalOnly
                ? RelayControlServer.localPlaybackSnapshot(relayRequestId)
                : null;
        // The server may ask for a paused start, but only on a fresh creation; saved state below
        // takes precedence after recreation.
        if (state == null && "video".equals(kind) && initialSnapshot != null
                && initialSnapshot.optBoolean("defer_video_start")) {
            playback = new VideoPreviewPlayback(false);
        }
        // Only content URIs with a supported kind proceed; the trace reaches the server only when
        // the opening was owned.
        if (uri == null || !"content".equals(uri.getScheme()) || (!"image".equals(kind) && !"video".equals(kind))) {
            mediaTrace("open_failed", "invalid_request");
            finish(); return;
        }
        if (!relayLocalOnly) mediaKindSequence = ShareService.noteMediaKind(kind);
        if (state != null) {
            // Saved positions are clamped at 0, so a stored -5 restores from the start; the saved
            // playing flag replaces the desired state.
            restoredPosition = Math.max(0, state.getInt("position", 0));
            playback = new VideoPreviewPlayback(state.getBoolean("playing", true));
        }
        // A video meant to start paused marks the gate paused so a frame can be captured once the
        // surface exists.
        if ("video".equals(kind) && !playback.desiredPlaying()) pausedFrameGate.paused(null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setOnClickListener(view -> showControls());
        setContentView(root);
        if ("image".equals(kind)) showImage(); else showVideo();
        if (relayWall != null) {
            wallCommissioning = new WallCommissioningView(this);
            wallCommissioning.assignment(relayWall);
            root.addView(wallCommissioning,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        addControls();
        // The small window is used for received content unless keepsVisiblePresentation asks for
        // the full presentation.
        boolean small = receivingContent() && !keepsVisiblePresentation();
        receiverSmallWindow.configure(root, small);
        // Relay-local playback starts with controls hidden; other launches reveal them.
        if (relayLocalOnly) controls.hide(false);
        else showControls();
    }

    /**
     * Relay-local wall video uses the Media3 backend; everything else uses a VideoView, stretched
     * by WallVideoView when a wall assignment exists.
     */
    private void showVideo() {
        if (relayLocalOnly && relayWall != null) { showWallFileVideo(); return; }
        mediaTrace("video_preparing", "UNKNOWN");
        video = relayWall == null ? new VideoView(this) : new WallVideoView(this);
        video.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A new surface identity makes paused-frame copies from the previous surface
                // stale.
                videoSurfaceEpoch = new Object();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                videoSurfaceEpoch = new Object();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Once the surface is gone the player is dropped and the generation zeroed, so
                // sync calls see no current player until the next prepare.
                cancelSyncSeek("SURFACE_DESTROYED");
                videoSurfaceEpoch = new Object();
                relayPlayerGeneration = 0L;
                relayPlayer = null;
            }
        });
        video.setOnClickListener(view -> showControls());
        root.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        pausedFrameView = new ImageView(this);
        // Wall playback stretches the paused frame with FIT_XY so it lines up with the transformed
        // video view; otherwise it is letterboxed like the video.
        pausedFrameView.setScaleType(relayWall == null ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
        pausedFrameView.setVisibility(View.GONE);
        pausedFrameView.setOnClickListener(view -> showControls());
        root.addView(pausedFrameView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        video.setOnPreparedListener(player -> {
            if (destroyed) return;
            // Generation is zeroed before the new player is stored, so localVideoSyncCurrent fails
            // during setup because it requires a positive generation.
            relayPlayerGeneration = 0L;
            relayPlayer = player;
            applyReceiverAudioMuted(receiverAudioMuted);
            // Generation zero means the counter is exhausted; it stops below 2^53 - 1.
            synchronized (MediaContentActivity.class) {
                // Example: after generations 1 to 3, the next player gets 4; at the cap the player
                // keeps generation 0 and no sync call accepts it.
                long next;
                if (nextRelayPlayerGeneration >= 9007199254740991L) {
                    next = 0L;
                } else {
                    next = nextRelayPlayerGeneration + 1L;
                    nextRelayPlayerGeneration = next;
                }
                relayPlayerGeneration = next;
            }
            // Rate correction state is reset for the new player, including clearing an earlier
            // unsupported-speed finding.
            relaySyncSpeed = 1f; relaySyncSpeedUnsupported = false;
            relaySyncRestorePending = false; relaySyncRateUncertain = false;
            relaySyncRateExpiresNs = 0L; relaySyncRateState = "NORMAL";
            debugSyncRateRequestNs = 0L; debugSyncRateSequence = 0L;
            debugSyncRateOutcome = "NOT_REQUESTED";
            debugInstallSeekObserver(player, relayPlayerGeneration);
            try {
                // The wall plan is computed from the video and root sizes, applied to both the
                // video view and the paused-frame view, and reported to the server.
                if (relayWall != null) {
                    int videoWidth = player.getVideoWidth();
                    int videoHeight = player.getVideoHeight();
                    int viewportWidth = root.getWidth();
                    int viewportHeight = root.getHeight();
                    WallVideoPlan wallPlan = WallVideoPlan.create(relayWall,
                            videoWidth, videoHeight, viewportWidth, viewportHeight);
                    applyWallVideoTransform(video, wallPlan);
                    applyWallVideoTransform(pausedFrameView, wallPlan);
                    RelayControlServer.localWallVideoPlan(relayRequestId, wallPlan,
                            videoWidth, videoHeight, viewportWidth, viewportHeight);
                }
                VideoPreviewPlayback.Command command = playback.onPrepared();
                if (relayWall == null) {
                    receiverSmallWindow.contentAspect(player.getVideoWidth(),
                            player.getVideoHeight());
                    boolean small = receivingContent() && !keepsVisiblePresentation();
                    receiverSmallWindow.configure(root, small);
                }
                // The saved position is applied once after prepare and then cleared; the seek is
                // traced as RESTORE.
                if (restoredPosition > 0) {
                    long debugSeek = debugSeekBegin("RESTORE", restoredPosition, 0L,
                            relayControlApplied, null);
                    try { video.seekTo(restoredPosition); }
                    catch (Throwable e) { debugSeekReturned(debugSeek, true); throw e; }
                    debugSeekReturned(debugSeek, false);
                    restoredPosition = 0;
                }
                applyPlayback(command);
                updateToggle();
                mediaTrace(relayWall == null ? "video_prepared" : "wall_video_prepared", "none");
                // Relay mode applies the server's current playback control and restarts the
                // progress loop, removing any queued instance first so only one loop runs.
                if (relayLocalOnly) { syncRelayPlayback(); main.removeCallbacks(relayVideoProgress);
                    main.post(relayVideoProgress); }
            } catch (RuntimeException | OutOfMemoryError ignored) {
                playback.failed();
                mediaTrace("video_prepare_failed", "video_prepare_failed");
                updateToggle();
                showError("video_play_error");
            }
        });
        video.setOnCompletionListener(player -> {
            if (destroyed) return;
            if (relayLocalOnly) {
                JSONObject snapshot = RelayControlServer.localPlaybackSnapshot(relayRequestId);
                // In relay loop mode with playback wanted, completion restarts from 0 instead of
                // entering the ended state.
                if (snapshot != null && "loop".equals(snapshot.optString("video_mode"))
                        && playback.desiredPlaying()) {
                    long debugSeek = debugSeekBegin("LOOP_FALLBACK", 0L, 0L,
                            relayControlApplied, null);
                    try { video.seekTo(0); }
                    catch (Throwable e) { debugSeekReturned(debugSeek, true); throw e; }
                    debugSeekReturned(debugSeek, false);
                    video.start();
                    return;
                }
            }
            // On real completion the final frame is captured for the paused overlay and the
            // controls offer replay.
            playback.completed();
            controlsVideoEnded = true;
            mediaTrace("video_completed", "none");
            clearPausedFrame();
            pausedFrameGate.paused(videoSurfaceEpoch);
            requestPausedFrame();
            restoredPosition = 0;
            updateToggle();
            showControls();
        });
        // Returning true reports the error as handled, so VideoView does not show its own error
        // dialog; the player and generation are dropped so sync calls stop at once.
        video.setOnErrorListener((player, what, extra) -> {
            if (destroyed) return true;
            cancelSyncSeek("PLAYER_ERROR");
            relayPlayerGeneration = 0L;
            relayPlayer = null;
            mediaTrace("video_error", "player_error");
            playback.failed();
            clearPausedFrame();
            updateToggle();
            showError("video_play_error"); return true;
        });
        try { video.setVideoURI(uri); }
        catch (RuntimeException ignored) { mediaTrace("open_failed", "video_open_failed"); playback.failed(); showError("video_open_error"); }
    }

    /**
     * Assigns a generation before creating the Media3 player because the player is constructed
     * with it; a generation of 0 means the counter is exhausted and the video fails. Preparation
     * continues in wallSnapshotChanged, driven by the player's snapshot events.
     */
    private void showWallFileVideo() {
        mediaTrace("video_preparing", "UNKNOWN");
        synchronized (MediaContentActivity.class) {
            long next;
            if (nextRelayPlayerGeneration >= 9007199254740991L) {
                next = 0L;
            } else {
                next = nextRelayPlayerGeneration + 1L;
                nextRelayPlayerGeneration = next;
            }
            relayPlayerGeneration = next;
        }
        if (relayPlayerGeneration <= 0L) {
            playback.failed(); showError("video_play_error"); return;
        }
        try {
            WallFileVideoPlayer player = new Media3WallFileVideoPlayer(this,
                    relayPlayerGeneration, new WallFileVideoPlayer.Listener() {
                @Override public void onSnapshot(WallFileVideoPlayer owner,
                                                 WallFileVideoPlayer.Snapshot snapshot) {
                    wallSnapshotChanged(owner, snapshot); }
                @Override public void onVideoSize(WallFileVideoPlayer owner,
                                                  WallFileVideoPlayer.VideoSizeInfo info) {
                    // Video size changes are handled by re-running snapshot handling with a fresh
                    // snapshot, which recomputes the transform.
                    if (wallPlayer == owner && owner.active()) wallSnapshotChanged(owner, owner.snapshotNow());
                }
                @Override public void onDiscontinuity(WallFileVideoPlayer owner, int reason) {
                    if (wallPlayer != owner) return;
                    if (destroyed) return;
                }
                // The first decoded frame hands the frame texture to the commissioning view.
                @Override public void onFirstFrame(WallFileVideoPlayer owner, long pts) {
                    if (wallPlayer != owner || destroyed) return;
                    if (wallCommissioning != null) {
                        wallCommissioning.fileReady(owner.frameTexture());
                    }
                }
            });
            wallPlayer = player;
            // The player's identity serves as the surface epoch for the paused-frame gate.
            videoSurfaceEpoch = player.identity();
            View view = player.view();
            view.setOnClickListener(ignored -> showControls());
            root.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            pausedFrameView = new ImageView(this);
            pausedFrameView.setScaleType(ImageView.ScaleType.FIT_XY);
            pausedFrameView.setVisibility(View.GONE);
            root.addView(pausedFrameView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            // Layout changes of the root recompute the wall transform for the new size.
            root.addOnLayoutChangeListener((ignored, l, t, r, b, ol, ot, orr, ob) -> {
                if (wallPlayer == player && player.active() && !destroyed)
                    wallSnapshotChanged(player, player.snapshotNow());
            });
            player.prepare(uri);
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            playback.failed();
            mediaTrace("video_prepare_failed", "video_prepare_failed");
            releaseWallPlayer();
            showError("video_play_error");
        }
    }

/**
 * True only for the stored, active wall player with the expected generation while the activity is
 * alive, not finishing, relay-local and wall-assigned.
 */
private boolean wallCurrent(WallFileVideoPlayer player, long generation) { return player!=null && wallPlayer==player && player.active() && relayPlayerGeneration==generation && !destroyed && !isFinishing() && relayLocalOnly && relayWall!=null; }

/**
 * Handles every snapshot from the current wall player. Stale snapshots are ignored. ERROR fails
 * playback, unprepared snapshots wait, and a prepared snapshot recomputes the transform. The first
 * prepared snapshot also starts playback bookkeeping if the server still allows the start, and
 * ENDED shows the final frame. Source width is width times pixel aspect, so 1440 × 1080 with
 * aspect 4/3 becomes 1920 wide.
 */
private void wallSnapshotChanged(WallFileVideoPlayer player, WallFileVideoPlayer.Snapshot snapshot) { if(wallPlayer!=player||destroyed||isFinishing()||relayPlayerGeneration!=player.identity().generation||snapshot.identity!=player.identity()) return; normalizeInactiveWallRate(player,snapshot); if("ERROR".equals(snapshot.state)){ playback.failed(); mediaTrace("video_error","player_error"); updateToggle(); showError("video_play_error"); return; } if(!snapshot.prepared) return; try { WallFileVideoPlayer.VideoSizeInfo videoSize=snapshot.videoSize; if(videoSize==null||videoSize.width<=0||videoSize.height<=0||root.getWidth()<=0||root.getHeight()<=0) return; double sourceWidth=(double)videoSize.width*videoSize.pixelWidthHeightRatio; if(!Double.isFinite(sourceWidth)||sourceWidth<1.0||sourceWidth>2.147483647E09) throw new IllegalArgumentException("wall video geometry unavailable"); int width=(int)Math.round(sourceWidth); int height=videoSize.height; WallVideoPlan plan=WallVideoPlan.create(relayWall,width,height,root.getWidth(),root.getHeight()); WallFileTransform transform=WallFileTransform.create(plan,videoSize.displayAspect(),root.getWidth(),root.getHeight()); View view=player.view(); view.setPivotX(0f); view.setPivotY(0f); view.setScaleX((float)transform.scaleX); view.setScaleY((float)transform.scaleY); view.setTranslationX((float)transform.translateX); view.setTranslationY((float)transform.translateY); RelayControlServer.localWallVideoPlan(relayRequestId,plan,width,height,root.getWidth(),root.getHeight()); RelayControlServer.localWallVideoBackendTransform(relayRequestId,transform.toJson()); if(!playback.isPrepared()){ if(!RelayControlServer.localStartCurrent(relayRequestId)) return; relaySyncSpeed=1.0F; relaySyncRateUncertain=false; relaySyncRestorePending=false; relaySyncSpeedUnsupported=false; relaySyncRateExpiresNs=0L; relaySyncRateState="NORMAL"; debugSyncSeek=null; debugSyncSeekPermit=null; relaySyncRateOwner=null; relaySyncRateAnchorNs=0L; relaySyncRateReceivedNs=0L; debugSyncSeekObserverState="MEDIA3_EVENTS_NOT_SEEK_COMPLETION"; VideoPreviewPlayback.Command command=playback.onPrepared(); int position=restoredPosition; if(position>0){ wallSeek("RESTORE",position,0L,relayControlApplied); restoredPosition=0; } applyPlayback(command); mediaTrace("wall_video_prepared","none"); syncRelayPlayback(); main.removeCallbacks(relayVideoProgress); main.post(relayVideoProgress); updateToggle(); } if("ENDED".equals(snapshot.state)){ playback.completed(); controlsVideoEnded=true; mediaTrace("video_completed","none"); clearPausedFrame(); pausedFrameGate.paused(videoSurfaceEpoch); requestPausedFrame(); restoredPosition=0; updateToggle(); showControls(); } } catch(RuntimeException|JSONException failure){ playback.failed(); mediaTrace("video_prepare_failed","wall_video_geometry_failed"); updateToggle(); showError("video_play_error"); } }

/**
 * Records origin, position and request time before calling the player, so a throw leaves
 * THREW_STATE_UNKNOWN in the snapshot; an expired RPC or stale player throws IllegalStateException
 * before the seek call.
 */
private void wallSeek(String origin, long position, long sequence, long revision) { WallFileVideoPlayer player=wallPlayer; if(!wallCurrent(player, relayPlayerGeneration)) throw new IllegalStateException("wall player not current"); wallSeekOrigin=origin; wallSeekPosition=position; wallSeekSequence=sequence; wallSeekRevision=revision; wallSeekRequestNs=SystemClock.elapsedRealtimeNanos(); wallSeekReturnNs=0L; wallSeekOutcome="NOT_RETURNED"; try { if(!syncRpcCurrent()||!wallCurrent(player, relayPlayerGeneration)) throw new IllegalStateException("wall seek expired or changed"); player.seekExact(position); wallSeekReturnNs=SystemClock.elapsedRealtimeNanos(); wallSeekOutcome="RETURNED_NOT_PRESENTED"; } catch(RuntimeException|LinkageError|OutOfMemoryError failure) { wallSeekOutcome="THREW_STATE_UNKNOWN"; throw failure; } }

/**
 * Clears the field, generation and surface epoch before release, so callbacks during release see
 * the player as stale. An incomplete or throwing release keeps the player in wallReleaseUnknown,
 * which onDestroy treats as unconfirmed cleanup.
 */
private void releaseWallPlayer() { WallFileVideoPlayer player=wallPlayer; wallPlayer=null; relayPlayerGeneration=0L; videoSurfaceEpoch=new Object(); if(player!=null){ try { WallFileVideoPlayer.ReleaseResult result=player.release(); wallReleaseState=result.state; if(!result.complete) wallReleaseUnknown=player; } catch(RuntimeException|LinkageError|OutOfMemoryError failure) { wallReleaseUnknown=player; wallReleaseState="RELEASE_UNKNOWN"; } } }

/**
 * Pivot at the top-left corner, so a view point x maps to x × scaleX + translateX, and likewise
 * for y.
 */
private static void applyWallVideoTransform(View view, WallVideoPlan plan) { view.setPivotX(0f); view.setPivotY(0f); view.setScaleX((float)plan.scaleX); view.setScaleY((float)plan.scaleY); view.setTranslationX((float)plan.translateX); view.setTranslationY((float)plan.translateY); }

/**
 * Non-wall image path: decodes off the main thread with a pixel budget of the smaller of screen
 * pixels and a sixteenth of max heap. Example: 1080 × 2400 gives 2,592,000, under 16,777,216 for a
 * 256 MiB heap. The bitmap is recycled if the activity ended or the post fails.
 */
private void showImage(){ if(relayWall!=null){ showWallImage(); return; } mediaTrace("image_decoding","UNKNOWN"); image=new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setOnClickListener(v->showControls()); root.addView(image,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER)); int maxWidth=Math.max(1,getResources().getDisplayMetrics().widthPixels), maxHeight=Math.max(1,getResources().getDisplayMetrics().heightPixels); try{decoder.execute(()->{long boundedPixels=(long)maxWidth*maxHeight; try{long outputBudget=Math.max(1L,Runtime.getRuntime().maxMemory()/16L); StillImageDecoder.Result result=StillImageDecoder.decode(this,uri,Math.min(boundedPixels,outputBudget),16384,null); Bitmap bitmap=result.bitmap; if(!main.post(()->{if(destroyed||isFinishing())bitmap.recycle(); else try{displayedBitmap=bitmap; image.setImageBitmap(bitmap); if(wallCommissioning!=null)wallCommissioning.mediaReady(); receiverSmallWindow.contentAspect(bitmap.getWidth(),bitmap.getHeight()); receiverSmallWindow.configure(root,receivingContent()&&!keepsVisiblePresentation()); mediaTrace("image_bitmap_assigned","none"); }catch(RuntimeException|OutOfMemoryError failure){mediaTrace("image_delivery_failed","image_delivery_failed"); showError("image_open_error");}})) { bitmap.recycle(); mediaTrace("image_delivery_failed","result_delivery_failed"); } } catch(Exception|OutOfMemoryError failure){mediaTrace("image_decode_failed","image_decode_failed"); main.post(()->{if(!destroyed&&!isFinishing())showError("image_open_error");});}});}catch(RuntimeException|OutOfMemoryError failure){mediaTrace("image_decode_failed","image_decode_submission_failed"); showError("image_open_error");}}

/**
 * Decoding is posted to the root so the view size is known after layout, and the decode runs with
 * that size on the decoder thread.
 */
private void showWallImage(){ mediaTrace("wall_image_decoding","UNKNOWN"); image=new ImageView(this); image.setScaleType(ImageView.ScaleType.MATRIX); image.addOnLayoutChangeListener((v,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->fitWallImageWindow()); image.setOnClickListener(v->showControls()); root.addView(image,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER)); if(!root.post(()->{if(destroyed||isFinishing())return; int viewWidth=root.getWidth(), viewHeight=root.getHeight(); try{decoder.execute(()->decodeWallImage(viewWidth,viewHeight));}catch(RuntimeException|OutOfMemoryError failure){mediaTrace("wall_image_decode_failed","wall_image_decode_submission_failed");showError("image_open_error");}})){mediaTrace("wall_image_decode_failed","wall_view_unavailable");showError("image_open_error");}}

// Decodes only the wall's region of the image; on failure falls back to decoding the whole image.
private void decodeWallImage(int viewWidth,int viewHeight){ Bitmap decoded=null; BitmapRegionDecoder regionDecoder=null; try{int orientation=WallImageOrientation.normalize(readOrientation(uri)); try(InputStream input=getContentResolver().openInputStream(uri)){ if(input==null)throw new IllegalStateException("file unavailable"); regionDecoder=BitmapRegionDecoder.newInstance(input,false); int width=regionDecoder.getWidth(), height=regionDecoder.getHeight(), visualWidth=WallImageOrientation.visualWidth(width,height,orientation), visualHeight=WallImageOrientation.visualHeight(width,height,orientation); long budget=Math.max(1L,Runtime.getRuntime().maxMemory()/16L); WallImagePlan plan=WallImagePlan.create(relayWall,visualWidth,visualHeight,viewWidth,viewHeight,budget); int[] regionBounds=plan.visible?WallImageOrientation.encodedRegion(width,height,orientation,plan.left,plan.top,plan.right,plan.bottom):null; RelayControlServer.localWallPlan(relayRequestId,plan,visualWidth,visualHeight,orientation,regionBounds); if(!plan.visible){main.post(()->{if(!destroyed&&!isFinishing()){mediaTrace("wall_background","none");}}); return;} BitmapFactory.Options options=new BitmapFactory.Options(); options.inSampleSize=plan.sample; options.inPreferredConfig=Bitmap.Config.ARGB_8888; decoded=regionDecoder.decodeRegion(new Rect(regionBounds[0],regionBounds[1],regionBounds[2],regionBounds[3]),options); if(decoded==null)throw new IllegalStateException("region decode failed"); Bitmap oriented=orient(decoded,orientation); decoded=null; showWallBitmap(oriented,plan,viewWidth,viewHeight,0.0,0.0,oriented.getWidth(),oriented.getHeight()); return; } } catch(Exception|OutOfMemoryError failure){ if(decoded!=null)decoded.recycle(); decodeFullWallImage(viewWidth,viewHeight); } finally{if(regionDecoder!=null)regionDecoder.recycle();}}

/**
 * Fallback that decodes the whole image within budget and maps the plan from original to decoded
 * size. Example: an original 4000 wide decoded to 1000 gives scale 0.25, so plan.left 800 becomes
 * source x 200. The local is nulled after handing off, so the finally block does not recycle the
 * shown bitmap.
 */
private void decodeFullWallImage(int viewWidth,int viewHeight){ Bitmap bitmap=null; try{long budget=Math.max(1L,Runtime.getRuntime().maxMemory()/16L); StillImageDecoder.Result result=StillImageDecoder.decode(this,uri,budget,16384,null); bitmap=result.bitmap; WallImagePlan plan=WallImagePlan.create(relayWall,result.width,result.height,viewWidth,viewHeight,budget); RelayControlServer.localWallPlan(relayRequestId,plan,result.width,result.height,1,null); if(!plan.visible){main.post(()->{if(!destroyed&&!isFinishing())mediaTrace("wall_background","none");}); return;} double scaleX=(double)bitmap.getWidth()/result.width, scaleY=(double)bitmap.getHeight()/result.height; Bitmap shown=bitmap; bitmap=null; showWallBitmap(shown,plan,viewWidth,viewHeight,plan.left*scaleX,plan.top*scaleY,(plan.right-plan.left)*scaleX,(plan.bottom-plan.top)*scaleY); }catch(Exception|OutOfMemoryError failure){mediaTrace("wall_image_decode_failed","wall_image_decode_failed"); main.post(()->{if(!destroyed&&!isFinishing())showError("image_open_error");});}finally{if(bitmap!=null)bitmap.recycle();}}

	/**
	 * Runs the view update on the main thread and recycles the bitmap if the activity is gone or
	 * the post is refused.
	 */
	private void showWallBitmap(Bitmap bitmap, WallImagePlan plan,
			int outputWidth, int outputHeight, double sourceX, double sourceY,
			double sourceWidth, double sourceHeight) {
		if (!main.post(() -> {
			if (destroyed || isFinishing()) {
				bitmap.recycle();
				return;
			}
			try {
				// Maps the source rectangle onto the plan's view rectangle: scale is viewWidth /
				// sourceWidth, translation viewX − scale × sourceX. Example: source x 200 and
				// width 500 into viewWidth 1000 at viewX 0 gives scale 2 and translation −400.
				float sourceScaleX = (float) (plan.viewWidth / sourceWidth);
				float sourceScaleY = (float) (plan.viewHeight / sourceHeight);
				Matrix matrix = new Matrix();
				matrix.setScale(sourceScaleX, sourceScaleY);
				matrix.postTranslate((float) (plan.viewX - sourceScaleX * sourceX),
						(float) (plan.viewY - sourceScaleY * sourceY));
				// The base matrix and output size are kept so fitWallImageWindow can refit on
				// later layouts without decoding again.
				wallImageBaseMatrix = new Matrix(matrix);
				wallImageOutputWidth = outputWidth;
				wallImageOutputHeight = outputHeight;
				displayedBitmap = bitmap;
				image.setImageBitmap(bitmap);
				fitWallImageWindow();
				mediaTrace("wall_image_assigned", "none");
			} catch (RuntimeException | OutOfMemoryError error) {
				// A bitmap already assigned to the view is not recycled here, since the view still
				// draws it.
				if (displayedBitmap != bitmap) {
					bitmap.recycle();
				}
				mediaTrace("wall_image_delivery_failed",
						"wall_image_delivery_failed");
				showError("image_open_error");
			}
		})) {
			bitmap.recycle();
			mediaTrace("wall_image_delivery_failed", "result_delivery_failed");
		}
	}

	/**
	 * Fits the planned output size into the current view with uniform scale and centring. Example:
	 * view 1000 × 1000 and output 2000 × 1000 give scale 0.5 and a vertical offset of (1000 − 500)
	 * / 2 = 250.
	 */
	private void fitWallImageWindow() {
		if (image == null || wallImageBaseMatrix == null ||
				wallImageOutputWidth <= 0 || wallImageOutputHeight <= 0 ||
				image.getWidth() <= 0 || image.getHeight() <= 0) return;
		float scale = Math.min(image.getWidth() / (float)
				wallImageOutputWidth, image.getHeight() /
				(float) wallImageOutputHeight);
		Matrix matrix = new Matrix(wallImageBaseMatrix);
		matrix.postScale(scale, scale);
		matrix.postTranslate((image.getWidth() - wallImageOutputWidth *
				scale) / 2f, (image.getHeight() - wallImageOutputHeight *
				scale) / 2f);
		image.setImageMatrix(matrix);
	}

	/**
	 * Opens a separate stream for EXIF data; a missing stream or any read failure counts as normal
	 * orientation.
	 */
	private int readOrientation(Uri uri) {
		try (InputStream input = getContentResolver().openInputStream(uri)) {
			return input == null ? ExifInterface.ORIENTATION_NORMAL :
					new ExifInterface(input).getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception ignored) {
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	/**
	 * Builds the matrix for each EXIF orientation; unknown values return the source unchanged. The
	 * source is recycled only when createBitmap returned a new bitmap.
	 */
	private static Bitmap orient(Bitmap source, int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
			default: return source;
		}
		Bitmap out = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
		if (out != source) source.recycle();
		return out;
	}

	/**
	 * Close finishes the activity; the audio toggle appears only for video; viewport size changes
	 * are forwarded while not destroyed.
	 */
	private void addControls() {
		controls = new ReceiverControlsView(this);
		controls.setCloseDescriptionKey("end_playback");
		controls.setInteractionAllowed(() -> !destroyed && !isFinishing());
		if ("video".equals(kind)) {
			controls.setAudioToggle(true, receiverAudioMuted,
					this::applyReceiverAudioMuted);
		}
		controls.setOnClose(this::finish);
		root.addView(controls, controls.bottomRightLayoutParams());
		root.addOnLayoutChangeListener((view, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> {
			if (!destroyed) controls.onViewportSize(right - left,
					bottom - top);
		});
		updateToggle();
	}

	/**
	 * The choice is stored first so a MediaPlayer prepared later is set from it; player errors are
	 * ignored.
	 */
	private void applyReceiverAudioMuted(boolean muted) {
		receiverAudioMuted = muted;
		if (wallPlayer != null) {
			try {
				wallPlayer.setMuted(muted);
			} catch (RuntimeException ignored) {
			}
		}
		if (relayPlayer != null) {
			float volume = muted ? 0f : 1f;
			try {
				relayPlayer.setVolume(volume, volume);
			} catch (RuntimeException ignored) {
			}
		}
	}

	private void showControls() {
		if (controls != null) controls.reveal();
	}

	/**
	 * Toggles only a prepared video; a pause is followed by a frame capture for the overlay.
	 */
	private void toggleVideoFromControls() {
		if ((video == null && wallPlayer == null) ||
				!playback.isPrepared()) return;
		VideoPreviewPlayback.Command command = playback.toggle();
		if (command == VideoPreviewPlayback.Command.PLAY) restoredPosition = 0;
		applyPlayback(command);
		if (command == VideoPreviewPlayback.Command.PAUSE) {
			clearPausedFrame();
			pausedFrameGate.paused(videoSurfaceEpoch);
			requestPausedFrame();
		}
		updateToggle();
		showControls();
	}

	/**
	 * Relay-local playback shows no play or pause action. Received content with a small window
	 * available shows a fullscreen or picture-in-picture button instead of the playback action.
	 */
	protected void updateToggle() {
		if (controls == null) return;
		ReceiverControlsView.Action action = ReceiverControlsView.Action.NONE;
		if ("video".equals(kind) && !relayLocalOnly &&
				playback.isPrepared()) {
			action = playback.desiredPlaying()
					? ReceiverControlsView.Action.PAUSE :
					controlsVideoEnded
					? ReceiverControlsView.Action.REPLAY
					: ReceiverControlsView.Action.PLAY;
		}
		if (receivingContent()
				&& receiverSmallWindow.available()) {
			controls.setPrimary(
					isReceiverSmallWindow()
							? ReceiverControlsView.Action.FULLSCREEN
							: ReceiverControlsView.Action.PIP,
					() -> enterReceiverSmallWindow(false));
		} else {
			controls.setPrimary(action, this::toggleVideoFromControls);
		}
	}

	/**
	 * The wall player starts only while resumed, wanted playing and with a server identity
	 * present; pausing a rate-only wall player also restores normal rate. Pausing the VideoView
	 * cancels any sync seek, since it can no longer resume into playback.
	 */
	private void applyPlayback(VideoPreviewPlayback.Command command) {
		if (command == VideoPreviewPlayback.Command.PLAY) {
			controlsVideoEnded = false;
		}
		if (wallPlayer != null) {
			WallFileVideoPlayer player = wallPlayer;
			if (wallCurrent(player, relayPlayerGeneration)) {
				if (command == VideoPreviewPlayback.Command.PLAY) {
					if (!resumed || !playback.desiredPlaying() ||
							RelayControlServer.localVideoSyncDebugIdentity(
									relayRequestId) == null) return;
					clearPausedFrame();
					player.play();
				} else if (command == VideoPreviewPlayback.Command.PAUSE) {
					player.pause();
					if (player.rateOnlySyncSupported()) {
						relaySyncRestorePending = true;
						relaySyncRateExpiresNs = 0L;
						restoreWallRate();
					}
				}
			}
		} else if (video != null) {
			if (command == VideoPreviewPlayback.Command.PLAY) {
				clearPausedFrame();
				video.start();
			} else if (command == VideoPreviewPlayback.Command.PAUSE) {
				cancelSyncSeek("USER_PAUSED");
				video.pause();
			}
		}
	}

	/**
	 * Applies the server's playback control for relay-local video. The loop flag is applied on
	 * every call; replay and play actions run once per control revision above relayControlApplied.
	 * A throw reports the revision as not applied and leaves relayControlApplied unchanged, so the
	 * next call retries it.
	 */
	private void syncRelayPlayback() {
		if (!relayLocalOnly || destroyed || !"video".equals(kind) ||
				(video == null && wallPlayer == null)) return;
		JSONObject control = RelayControlServer.localPlaybackSnapshot(relayRequestId);
		if (control == null) return;
		long revision = control.optLong("control_revision", 0L);
		try {
			if (wallPlayer != null) {
				wallPlayer.setLoop("loop".equals(
						control.optString("video_mode", "once")));
			} else if (relayPlayer != null) {
				relayPlayer.setLooping("loop".equals(
						control.optString("video_mode", "once")));
			}
			if (!playback.isPrepared()) return;
			if (revision <= relayControlApplied) return;
			// A new control revision clears any correction rate on rate-only wall players before
			// the action runs.
			if (wallPlayer != null && wallPlayer.rateOnlySyncSupported()) {
				relaySyncRestorePending = true;
				relaySyncRateExpiresNs = 0L;
				restoreWallRate();
			}
			String action = control.optString("action", "");
			// Replay clears the paused frame and saved position, seeks to 0 with tracing, and then
			// requests playback.
			if ("replay".equals(action)) {
				clearPausedFrame();
				restoredPosition = 0;
				long seekBegin = debugSeekBegin("REPLAY", 0L, 0L,
						revision, null);
				try {
					if (wallPlayer != null) {
						wallSeek("REPLAY", 0L, 0L, revision);
					} else {
						video.seekTo(0);
					}
				} catch (Throwable error) {
					debugSeekReturned(seekBegin, true);
					throw error;
				}
				debugSeekReturned(seekBegin, false);
				applyPlayback(playback.setDesired(true));
			} else if ("play".equals(action)) {
				applyPlayback(playback.setDesired(true));
			}
			relayControlApplied = revision;
			updateToggle();
			restoreRelaySyncSpeedIfPlaying();
			RelayControlServer.localPlaybackApplied(
					relayRequestId, revision, true);
			transferSyncSeekForMode(action, revision);
		} catch (RuntimeException ignored) {
			RelayControlServer.localPlaybackApplied(
					relayRequestId, revision, false);
		}
	}

	/**
	 * Captures the current VideoView frame for the paused overlay; the wall backend does not use
	 * it. The gate returns null when no capture is wanted. The bitmap size comes from a budget of
	 * a thirty-second of max heap, and a weak reference keeps a pending copy from holding the
	 * activity.
	 */
	private void requestPausedFrame() {
		if (wallPlayer != null) return;
		Object epoch = pausedFrameGate.beginCopy(videoSurfaceEpoch);
		if (epoch == null) return;
		Bitmap bitmap = null;
		try {
			if (video == null || video.getWidth() <= 0 ||
					video.getHeight() <= 0 ||
					!video.getHolder().getSurface().isValid()) {
				// A view without size or a valid surface ends the capture as failed so the gate
				// can decide whether to retry later.
				pausedFrameGate.finished(epoch, false, videoSurfaceEpoch);
				return;
			}
			long budget = Math.max(1, Runtime.getRuntime().maxMemory() / 32);
			int[] size = ImageDecodeSizing.target(
					video.getWidth(), video.getHeight(), budget);
			bitmap = Bitmap.createBitmap(size[0], size[1],
					Bitmap.Config.ARGB_8888);
			Bitmap target = bitmap;
			WeakReference<MediaContentActivity> reference =
					new WeakReference<>(this);
			PixelCopy.request(video, bitmap, result -> {
				MediaContentActivity activity = reference.get();
				if (activity == null) {
					target.recycle();
					return;
				}
				activity.finishPausedFrame(
						epoch, target, result == PixelCopy.SUCCESS);
			}, pixelCopyHandler);
		} catch (RuntimeException | OutOfMemoryError ignored) {
			pausedFrameGate.finished(epoch, false, videoSurfaceEpoch);
			if (bitmap != null) bitmap.recycle();
		}
	}

	/**
	 * An accepted copy replaces the previous paused bitmap and is shown if needed; any other
	 * outcome recycles it, and RETRY requests a new capture while the activity lives.
	 */
	private void finishPausedFrame(Object epoch, Bitmap copied,
			boolean copySucceeded) {
		VideoPreviewPlayback.PausedFrameGate.Finish result =
				pausedFrameGate.finished(epoch, copySucceeded,
						videoSurfaceEpoch);
		if (result == VideoPreviewPlayback.PausedFrameGate.Finish.ACCEPT &&
				!destroyed) {
			discardPausedBitmap();
			pausedFrameBitmap = copied;
			showPausedFrameIfNeeded();
			return;
		}
		copied.recycle();
		if (result == VideoPreviewPlayback.PausedFrameGate.Finish.RETRY &&
				!destroyed) requestPausedFrame();
	}

	/**
	 * Shows the stored frame only when the gate agrees for the current resumed state.
	 */
	private void showPausedFrameIfNeeded() {
		if (pausedFrameView != null && pausedFrameBitmap != null &&
				pausedFrameGate.shouldShow(resumed)) {
			pausedFrameView.setImageBitmap(pausedFrameBitmap);
			pausedFrameView.setVisibility(View.VISIBLE);
			pausedFrameShown = true;
		}
	}

	/**
	 * Marks the gate playing and hides the overlay before dropping the bitmap, so the view no
	 * longer references it.
	 */
	private void clearPausedFrame() {
		pausedFrameGate.playing();
		if (pausedFrameView != null) {
			pausedFrameView.setVisibility(View.GONE);
			pausedFrameView.setImageDrawable(null);
		}
		discardPausedBitmap();
	}

	/**
	 * Bitmaps already handed to the view are not recycled here, since the view may still be
	 * drawing them.
	 */
	private void discardPausedBitmap() {
		Bitmap bitmap = pausedFrameBitmap;
		pausedFrameBitmap = null;
		if (bitmap != null && !pausedFrameShown) bitmap.recycle();
		pausedFrameShown = false;
	}

	/**
	 * Positions outside 0 to Integer.MAX_VALUE, an unprepared player or a failing read give null;
	 * the VideoView path defers to VideoPreviewPlayback.readPosition.
	 */
	private Integer currentVideoPosition() {
		if (wallPlayer != null) {
			if (!playback.isPrepared()) return null;
			try {
				long position = wallPlayer.snapshotNow().positionMs;
				return position >= 0 && position <= Integer.MAX_VALUE
						? (int) position : null;
			} catch (RuntimeException ignored) {
				return null;
			}
		}
		if (video == null || !playback.isPrepared()) return null;
		return VideoPreviewPlayback.readPosition(new VideoPreviewPlayback.PositionReader() {
			@Override public int duration() { return video.getDuration(); }
			@Override public int position() { return video.getCurrentPosition(); }
		});
	}

	/**
	 * The error text is added above the media and the controls are raised above it, so close stays
	 * reachable.
	 */
	private void showError(String key) {
		TextView text = new TextView(this);
		FlexGoText.bind(text, key);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(18f);
		root.addView(text, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		if (controls != null) controls.bringToFront();
		showControls();
	}

	/**
	 * Rounds value times density; 16 at density 2.75 gives 44 pixels.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	@Override public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		FlexGoText.refresh(root);
		updateToggle();
	}

	/**
	 * Received content means a relay-local instance that owns its opening and is still alive and
	 * not finishing.
	 */
	private boolean receivingContent() {
		return relayLocalOnly && relayOpeningOwned && !destroyed &&
				!isFinishing();
	}

	protected boolean isReceiverSmallWindow() {
		return receiverSmallWindow.active();
	}

	protected void raiseReceiverTask() {
		receiverSmallWindow.expand();
	}

	/**
	 * Saves the current position first so a later recreate resumes there. A non-native request
	 * while already in the overlay expands it back; otherwise it asks the small window to enter.
	 */
	protected boolean enterReceiverSmallWindow(boolean nativeRequested) {
		if (!receivingContent()) return false;
		Integer position = currentVideoPosition();
		if (position != null) restoredPosition = position;
		if (!nativeRequested && receiverSmallWindow.overlay()) {
			receiverSmallWindow.expand();
			updateToggle();
			return true;
		}
		boolean entered = receiverSmallWindow.enter(root, true, nativeRequested);
		updateToggle();
		return entered;
	}

	/**
	 * Leaving the app through the home action requests native small-window entry.
	 */
	@Override protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		enterReceiverSmallWindow(true);
	}

	@Override public void onPictureInPictureModeChanged(
			boolean inPictureInPictureMode, Configuration newConfig) {
		super.onPictureInPictureModeChanged(
				inPictureInPictureMode, newConfig);
		receiverSmallWindow.nativeModeChanged(inPictureInPictureMode);
		FlexGoApplication.pictureInPicture(this,
				inPictureInPictureMode);
		// Controls are hidden in picture-in-picture because the window is too small for them.
		if (inPictureInPictureMode && controls != null) {
			controls.hide(false);
		}
		updateToggle();
	}

	/**
	 * When the presentation stays visible or the small window keeps playback, resumed stays true
	 * and playback continues. Otherwise playback is backgrounded, the position saved and a paused
	 * frame requested if none exists.
	 */
	@Override protected void onPause() {
		activityResumed = false;
		UiRefreshRateHints.clear(this);
		if (keepsVisiblePresentation() ||
				receiverSmallWindow.preservesPlayback()) {
			if (controls != null) controls.hide(false);
			super.onPause();
			return;
		}
		resumed = false;
		if (controls != null) controls.hide(false);
		main.removeCallbacks(monitorSharing);
		Integer currentPosition = currentVideoPosition();
		if (currentPosition != null) restoredPosition = currentPosition;
		applyPlayback(playback.background());
		if ((video != null || wallPlayer != null) &&
				!playback.desiredPlaying()) {
			pausedFrameGate.backgrounded();
			if (pausedFrameBitmap == null) requestPausedFrame();
		}
		super.onPause();
	}

	/**
	 * Resume reconfigures the small window, restarts share monitoring outside relay mode, and
	 * clears the saved position when the player can report its own. The paused overlay is shown or
	 * recaptured when playback stays paused.
	 */
	@Override protected void onResume() {
		super.onResume();
		activityResumed = true;
		receiverSmallWindow.hostResumed();
		receiverSmallWindow.configure(
				root, receivingContent() && !keepsVisiblePresentation());
		UiRefreshRateHints.apply(this);
		resumed = true;
		if (!relayLocalOnly) main.post(monitorSharing);
		if (currentVideoPosition() != null) restoredPosition = 0;
		applyPlayback(playback.foreground());
		if ((video != null || wallPlayer != null) &&
				!playback.desiredPlaying()) {
			showPausedFrameIfNeeded();
			if (pausedFrameBitmap == null) requestPausedFrame();
		}
	}
    /**
     * Saves the position chosen by VideoPreviewPlayback.positionForSave from the pending restore
     * position and the live one, plus the desired playing state.
     */
    @Override protected void onSaveInstanceState(Bundle s) { super.onSaveInstanceState(s); Integer p = currentVideoPosition(); s.putInt("position", VideoPreviewPlayback.positionForSave(restoredPosition, p == null ? 0 : p, p != null)); s.putBoolean("playing", playback.desiredPlaying());
    }
    @Override protected void onDestroy() {
        // destroyed is set first so callbacks arriving during teardown bail out.
        // videoTerminalObserved is true only if the wall release was confirmed and
        // VideoView.stopPlayback did not throw.
        destroyed = true; receiverSmallWindow.close(); if (controls != null) controls.dispose(); cancelSyncSeek("ACTIVITY_DESTROYED"); debugSyncSeekPermit = null; releaseWallPlayer(); boolean videoTerminalObserved = wallReleaseUnknown == null; if (video != null) try { video.stopPlayback(); } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) { videoTerminalObserved = false; }
        // Static registrations are reset only if they still point here, and pending main-thread
        // work is dropped before the decoder is stopped.
        relayPlayerGeneration = 0L; relayPlayer = null; if (!relayLocalOnly) ShareService.clearMediaKind(mediaKindSequence); if (debugCliActivity.get() == this) debugCliActivity = new WeakReference<>(null); if (diagnosticsActivity.get() == this) diagnosticsActivity = new WeakReference<>(null); pausedFrameGate.close(); if (pausedFrameView != null) pausedFrameView.setImageDrawable(null); discardPausedBitmap(); main.removeCallbacksAndMessages(null); decoder.shutdownNow(); if (image != null) image.setImageDrawable(null); if (displayedBitmap != null) displayedBitmap.recycle();
        // The release could not be confirmed; keep the release state retained.
        if (!videoTerminalObserved) retainReleaseUnknown();
        // Relay-local instances report unconfirmed cleanup, an immediate close once the decoder
        // has terminated, or hand the wait to a daemon thread.
        if (relayLocalOnly && relayOpeningOwned) {
            if (!videoTerminalObserved) RelayControlServer.localMediaCleanupUnknown(relayRequestId);
            else if (decoder.isTerminated()) RelayControlServer.localMediaEvent(relayRequestId, "closed", "none");
            else {
                Thread tail = new Thread(() -> {
                    // Waits up to 5 seconds for the decoder; on timeout or interruption the
                    // instance is retained and cleanup reported as unknown.
                    boolean encoderStopped; try { encoderStopped = decoder.awaitTermination(5000, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); encoderStopped = false; }
                    if (encoderStopped) RelayControlServer.localMediaEvent(relayRequestId, "closed", "none");
                    else { retainReleaseUnknown(); RelayControlServer.localMediaCleanupUnknown(relayRequestId); }
                }, "flexgo-file-release-tail");
                tail.setDaemon(true);
                tail.start();
            }
        }
        super.onDestroy();
    }
    /**
     * Returns false here; a subclass can override it to keep the full presentation visible during
     * onPause and onCreate.
     */
    protected boolean keepsVisiblePresentation() { return false; }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Converts a wall plan into view scale and translation for a backend that letterboxes the
     * video inside its view. The source is first fitted into the container, then the plan is
     * rescaled from that fitted rectangle to the full view.
     */
    static final class WallFileTransform {
        final double scaleX, scaleY, translateX, translateY; final int fitX, fitY, fitWidth, fitHeight;
        private WallFileTransform(double sx, double sy, double tx, double ty, int fx, int fy, int fw, int fh) {
            scaleX = sx; scaleY = sy; translateX = tx; translateY = ty; fitX = fx; fitY = fy; fitWidth = fw; fitHeight = fh;
        }
        static WallFileTransform create(WallVideoPlan plan, double sourceAspect, int width, int height) {
            if (plan == null || !Double.isFinite(sourceAspect) || sourceAspect <= 0 || width <= 0 || height <= 0) throw new IllegalArgumentException("wall fit");
            double containerAspect = width / (double) height;
            int fitWidth; int fitHeight;
            // Example: container 1920 × 1080 (aspect 1.78) with source aspect 1.33 is wider,
            // giving fit 1440 × 1080 at fitX 240. Plan scaleX 2 then gives sx = 2 × 1920 / 1440 ≈
            // 2.667 and tx = plan.translateX − 640.
            if (containerAspect > sourceAspect) {
                fitHeight = height; fitWidth = Math.max(1, (int) Math.round(height * sourceAspect));
            } else { fitWidth = width; fitHeight = Math.max(1, (int) Math.round(width / sourceAspect)); }
            int fitX = (width - fitWidth) / 2; int fitY = (height - fitHeight) / 2;
            double sx = plan.scaleX * width / fitWidth; double sy = plan.scaleY * height / fitHeight;
            double tx = plan.translateX - fitX * sx; double ty = plan.translateY - fitY * sy;
            // Non-finite results and scaled sizes or translations beyond 1e8 pixels throw, and
            // wallSnapshotChanged reports that as a geometry failure.
            if (!Double.isFinite(sx) || !Double.isFinite(sy) || !Double.isFinite(tx) || !Double.isFinite(ty)
                    || sx * width > 1e8 || sy * height > 1e8 || Math.abs(tx) > 1e8 || Math.abs(ty) > 1e8)
                throw new IllegalArgumentException("wall fit bounds");
            return new WallFileTransform(sx, sy, tx, ty, fitX, fitY, fitWidth, fitHeight);
        }
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("scale_x", scaleX).put("scale_y", scaleY)
                    .put("translate_x", translateX).put("translate_y", translateY)
                    .put("intrinsic_fit_x", fitX).put("intrinsic_fit_y", fitY)
                    .put("intrinsic_fit_width", fitWidth).put("intrinsic_fit_height", fitHeight);
        }
    }

    /** State of one seek correction on an owned player. */
    private static final class SyncSeek {
        /**
         * sequence, generation and startedNs identify the correction; deadlineNs is startedNs plus
         * 2.5 s.
         */
        final long sequence, generation, startedNs;
        final boolean wasPlaying;
        final long deadlineNs;
        /**
         * Phase and authority are text states reported by snapshot(); authority changes when a new
         * explicit mode revision takes over the seek.
         */
        String phase = "PAUSE_NOT_ENTERED";

        String authority = "ORIGINAL_REFERENCE";
        MediaPlayer player;

        long revision, seekSerial, resumeNs, resumeReturnedNs;

        WallVideoSyncCoordinator.Permit permit;
        boolean overlap, callbackUnique, pauseEntered;
        SyncSeek(MediaPlayer p, long g, long s, long r, WallVideoSyncCoordinator.Permit e, long now, boolean playing) {
            player = p; generation = g; sequence = s; revision = r; permit = e; startedNs = now;
            deadlineNs = now + SYNC_SEEK_TIMEOUT_NS;
            wasPlaying = playing;
        }
        /**
         * Ends the transaction and drops the player and permit, so syncSeekOwnerCurrent fails for
         * it from then on.
         */
        void terminal(String value) { phase = value; player = null; permit = null; }
        JSONObject snapshot() throws JSONException {
            return new JSONObject().put("sequence", sequence).put("player_generation", generation)
                    .put("expected_control_revision", revision).put("was_playing", wasPlaying)
                    .put("phase", phase)
                    .put("resume_authority", authority)
                    .put("started_ns", startedNs)
                    .put("deadline_ns", deadlineNs)
                    .put("resume_request_ns", resumeNs > 0 ? resumeNs : JSONObject.NULL)
                    .put("resume_return_ns", resumeReturnedNs > 0 ? resumeReturnedNs : JSONObject.NULL)
                    .put("seek_serial", seekSerial > 0 ? seekSerial : JSONObject.NULL)
                    .put("overlap", overlap)
                    .put("scope", "owned player correction transaction; returned calls are not presentation proof");
        }
    }

    /**
     * Trace of the latest traced seek on the current MediaPlayer and of callbacks from that
     * player. pending and ambiguousOutstanding make overlapping seeks visible, since a MediaPlayer
     * seek callback carries no request identity.
     */
    static final class DebugSeekTrace {
        long serial, revision, sequence, playerGeneration, groupGeneration, requestNs, returnNs;
        boolean pending, ambiguousOutstanding;
        long callbackCount, callbackNs, callbackSampleNs;
        String origin = "NONE"; String nativeOutcome = "NOT_REQUESTED"; String association = "NO_CALLBACK";
        long requestedPosition = -1;
        long callbackPosition = -1; boolean overlap, callbackPlaying;
        String group;
        long begin(String seekOrigin, long player, long command, long revision, String group,
                long groupGeneration, long positionMs, long requestUptimeNs) {
            // Serials stop at Long.MAX_VALUE, and begin returns 0 from then on, which callers
            // treat as no trace.
            if (serial == Long.MAX_VALUE) return 0;
            // A seek begun while the previous one is still pending or ambiguous is flagged as
            // overlapping.
            overlap = pending || ambiguousOutstanding; pending = true; serial++; origin = seekOrigin;
            playerGeneration = player; sequence = command; this.revision = revision; this.group = group;
            this.groupGeneration = groupGeneration; requestedPosition = positionMs; requestNs = requestUptimeNs;
            callbackNs = returnNs = callbackSampleNs = 0; callbackPosition = -1; nativeOutcome = "NOT_RETURNED"; association = "PENDING_NOT_COMPLETED"; return serial;
        }
        void returned(long traceSerial, long uptimeNs, boolean threw) {
            // Only the latest serial records a return, so a late return from an older seek is
            // ignored.
            if (traceSerial <= 0 || serial != traceSerial) return;
            returnNs = uptimeNs; nativeOutcome = threw ? "THREW_STATE_UNKNOWN" : "RETURNED_NOT_COMPLETED";
        }
        void complete(long player, long currentRevision, boolean canDisplay, long uptimeNs,
                long positionMs, long sampledNs, boolean playing) {
            // Callbacks from another player generation or before any seek are ignored. A match
            // requires a single pending returned seek with the same revision and, for SYNC seeks,
            // a current permit; anything else marks the trace ambiguous until the observer clears
            // it or the trace is replaced.
            if (player != playerGeneration || serial <= 0) return; callbackCount++; callbackNs = uptimeNs;
            callbackPosition = positionMs; callbackSampleNs = sampledNs;
            callbackPlaying = playing;
            if (pending && !overlap && !ambiguousOutstanding && "RETURNED_NOT_COMPLETED".equals(nativeOutcome)
                    && currentRevision == revision && (!"SYNC".equals(origin) || canDisplay)) {
                association = "SINGLE_PENDING_SEEK_CANDIDATE_NOT_PRESENTATION"; pending = false;
            } else { association = "UNKNOWN_OVERLAP_STALE_OR_UNMATCHED"; ambiguousOutstanding = true; }
        }
        JSONObject snapshot() throws JSONException {
            return new JSONObject().put("serial", serial).put("origin", origin)
                    .put("seek_mode", "SYNC".equals(origin) ? "MEDIA_PLAYER_SEEK_CLOSEST" : "VIDEO_VIEW_DEFAULT")
                    .put("player_generation", playerGeneration).put("sequence", sequence > 0 ? sequence : JSONObject.NULL)
                    .put("control_revision", revision).put("group_generation", groupGeneration)
                    .put("requested_position_ms", requestedPosition).put("request_ns", requestNs)
                    .put("return_ns", returnNs > 0 ? returnNs : JSONObject.NULL).put("native_call_outcome", nativeOutcome)
                    .put("pending", pending).put("overlap", overlap).put("callback_count", callbackCount)
                    .put("callback_ns", callbackNs > 0 ? callbackNs : JSONObject.NULL)
                    .put("callback_position_ms", callbackPosition >= 0 ? callbackPosition : JSONObject.NULL)
                    .put("callback_sampled_at_ns", callbackSampleNs > 0 ? callbackSampleNs : JSONObject.NULL)
                    .put("callback_playing", callbackNs > 0 ? callbackPlaying : JSONObject.NULL)
                    .put("association", association).put("settled_sequence_candidate",
                            "SINGLE_PENDING_SEEK_CANDIDATE_NOT_PRESENTATION".equals(association)
                                    && sequence > 0 ? sequence : JSONObject.NULL)
                    .put("scope", "MediaPlayer callback has no command identity; candidate only, not a displayed-frame proof");
        }
    }

    /**
     * Accepts a JSON array of 1 to 24 [x, y] pairs, each a finite number within 0 to 1, in at most
     * 4096 characters; any other input throws IllegalArgumentException with INVALID_FRAME_POINTS.
     * Example: [[0.5,0.25],[1,0]] gives {{0.5, 1}, {0.25, 0}}.
     */
    static final class FrameProbePoints {
        static float[][] parse(String raw) {
            if (raw == null || raw.length() > 4096) throw new IllegalArgumentException("INVALID_FRAME_POINTS");
            try {
                JSONArray points = new JSONArray(raw); if (points.length() < 1 || points.length() > 24) throw new IllegalArgumentException("INVALID_FRAME_POINTS");
                float[][] values = new float[2][points.length()];
                for (int i = 0; i < points.length(); i++) {
                    if (!(points.get(i) instanceof JSONArray pair) || pair.length() != 2) throw new IllegalArgumentException("INVALID_FRAME_POINTS");
                    for (int axis = 0; axis < 2; axis++) { if (!(pair.get(axis) instanceof Number n)) throw new IllegalArgumentException("INVALID_FRAME_POINTS"); double value = n.doubleValue(); if (!Double.isFinite(value) || value < 0 || value > 1) throw new IllegalArgumentException("INVALID_FRAME_POINTS"); values[axis][i] = (float) value; }
                }
                return values;
            } catch (JSONException e) { throw new IllegalArgumentException("INVALID_FRAME_POINTS", e); }
        }
    }

    /**
     * Token-guarded record of one media opening. Every method is synchronized, so a begin on one
     * thread and a mark on another see consistent fields.
     */
    static final class DebugMediaTrace {
        private long generation;
        private String kind = "none";
        private String phase = "none";
        private String error = "UNKNOWN";
        private boolean destroyed;
        private Object token;

        /**
         * Each begin issues a new token and a generation that saturates at Long.MAX_VALUE; unknown
         * kinds are stored as invalid.
         */
        synchronized Object begin(String requestedKind) {
            token = new Object();
            if (generation < Long.MAX_VALUE) generation++;
            kind = "video".equals(requestedKind) ? "video"
                    : "image".equals(requestedKind) ? "image" : "invalid";
            phase = "opening";
            error = "UNKNOWN";
            destroyed = false;
            return token;
        }

        /**
         * Stale tokens and destroyed traces are refused. Once a phase ending in _failed or
         * video_error is reached, only the same phase may be written again, so a failure cannot be
         * overwritten by a later success.
         */
        synchronized boolean mark(Object generationToken, String nextPhase,
                String errorIdentity) {
            if (generationToken == null || generationToken != token || destroyed) return false;
            if ((phase.endsWith("_failed") || "video_error".equals(phase))
                    && !phase.equals(nextPhase)) return false;
            phase = nextPhase;
            error = errorIdentity;
            return true;
        }

        /**
         * Destroying during an opening, decoding or preparing phase records the outcome as
         * abandoned_before_outcome.
         */
        synchronized void destroy(Object generationToken) {
            if (generationToken == null || generationToken != token) return;
            destroyed = true;
            if ("opening".equals(phase) || "image_decoding".equals(phase)
                    || "video_preparing".equals(phase)) {
                phase = "abandoned_before_outcome";
                error = "UNKNOWN";
            }
        }

        synchronized Snapshot snapshot() {
            return new Snapshot(generation, kind, phase, error, destroyed);
        }

        /**
         * Current only for the live token, before destruction, with a positive generation equal to
         * the trace's and below Long.MAX_VALUE.
         */
        synchronized boolean current(Object generationToken, long traceGeneration) {
            return generationToken != null && generationToken == token && !destroyed
                    && traceGeneration > 0 && generation < Long.MAX_VALUE && generation == traceGeneration;
        }

        static final class Snapshot {
            final long generation;
            final String kind;
            final String phase;
            final String error;
            final boolean destroyed;

            Snapshot(long generation, String kind, String phase, String error,
                    boolean destroyed) {
                this.generation = generation;
                this.kind = kind;
                this.phase = phase;
                this.error = error;
                this.destroyed = destroyed;
            }
        }
    }
}
