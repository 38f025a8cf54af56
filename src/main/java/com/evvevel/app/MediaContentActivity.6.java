package com.evvevel.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import java.lang.ref.WeakReference;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaContentActivity extends ComponentActivity {
    /**
     * Random per class load, so a permit carrying an epoch from an earlier process never matches a
     * current player.
     */
    private static final String RELAY_PLAYER_EPOCH = UUID.randomUUID().toString();
    private static long nextRelayPlayerGeneration = 0L;
    private static volatile WeakReference<MediaContentActivity> debugCliActivity = new WeakReference<>(null);
    private static volatile WeakReference<MediaContentActivity> diagnosticsActivity = new WeakReference<>(null);
    private Uri uri;
    private String kind;
    private boolean relayLocalOnly;
    private volatile boolean relayOpeningOwned;
    private long relayRequestId;
    private long relayControlApplied;
    private WallProtocol.Assignment relayWall;
    private WallCommissioningView wallCommissioning;
    private FrameLayout root;
    private VideoView video;
    private ReceiverControlsView controls;
    private boolean controlsVideoEnded;
    private volatile MediaPlayer relayPlayer;
    private volatile long relayPlayerGeneration;
    private volatile float relaySyncSpeed = 1f;
    private volatile boolean relaySyncSpeedUnsupported;
    private volatile boolean relaySyncRestorePending;
    private volatile String relaySyncRateState = "NORMAL";
    private String relaySyncRateOwner;
    private boolean relaySyncRateUncertain;
    private long relaySyncRateExpiresNs;
    private long debugSyncRateRequestNs;
    private long debugSyncRateSequence;
    private String debugSyncRateOutcome = "NOT_REQUESTED";
    private ImageView pausedFrameView;
    private final ReceiverSmallWindow receiverSmallWindow =
            new ReceiverSmallWindow(this);
    private volatile WallFileVideoPlayer wallPlayer;
    private boolean wallRateCallInFlight;
    private VideoPreviewPlayback playback = new VideoPreviewPlayback(true);
    private final VideoPreviewPlayback.PausedFrameGate pausedFrameGate =
            new VideoPreviewPlayback.PausedFrameGate();
    private Object videoSurfaceEpoch = new Object();
    private int restoredPosition;
    private boolean resumed;
    private volatile boolean destroyed;
    private boolean receiverAudioMuted = true;
    private long mediaKindSequence;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** VideoView that fills its measured bounds instead of keeping the video aspect. */
    private static final class WallVideoView extends VideoView {
        WallVideoView(Context context) {
            super(context);
        }

        /**
         * Takes the spec sizes whatever the mode, ignoring the video aspect.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                    View.MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    /**
     * Runs on the main thread and acts only when every part of the permit still matches this
     * activity: the process-wide epoch, request id, player generation and local stop ownership.
     * Any mismatch, or no live activity, answers RESET_NOT_CURRENT without touching the player.
     */
    static void resetLocalVideoSync(WallVideoSyncCoordinator.ResetPermit permit) {
        syncOnMain(() -> {
            MediaContentActivity activity = debugCliActivity.get();
            if (activity != null && permit != null && permit.current() && !activity.destroyed
                    && RELAY_PLAYER_EPOCH.equals(permit.playerEpoch())
                    && activity.relayRequestId == permit.requestId()
                    && activity.relayPlayerGeneration == permit.playerGeneration()
                    && RelayControlServer.localStopOwned(permit.requestId(), permit.owner())) {
                if (activity.wallPlayer != null && activity.wallPlayer.rateOnlySyncSupported()) {
                    // The stop owner is kept only when the wall player can change rate without
                    // seeking.
                    activity.relaySyncRateOwner = permit.owner();
                }
                activity.cancelSyncSeek("GROUP_STOPPED");
                // Marks the reset pending and drops any expiry before trying it. The returned
                // state can be NORMAL, DEFERRED_UNTIL_EXPLICIT_PLAY or RATE_RESET_UNKNOWN.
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
     * Speed goes back to 1 only while resumed, wanted and actually playing. Otherwise the reset
     * stays pending and is reported as deferred.
     */
    private void restoreRelaySyncSpeedIfPlaying() {
        if (wallPlayer != null) { restoreWallRate(); return; }
        if (!relaySyncRestorePending || relayPlayer == null) return;
        try {
            if (resumed && playback.desiredPlaying() && relayPlayer.isPlaying()) {
                // When speed is already 1 and not uncertain, the player is left alone and only the
                // bookkeeping is cleared.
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
     * Order matters: seek upkeep first, then wall rate normalization, then expiry, so an expired
     * or failed rate is restored in the same pass.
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
        // A deadline of 0 means none. The elapsed-realtime clock is monotonic and keeps counting
        // through deep sleep.
        if (relaySyncRateExpiresNs > 0L && SystemClock.elapsedRealtimeNanos() >= relaySyncRateExpiresNs) {
            relaySyncRateExpiresNs = 0L;
            relaySyncRestorePending = true;
        }
        if (relaySyncRestorePending) restoreRelaySyncSpeedIfPlaying();
    }

    /**
     * Skipped while a rate call is in flight, after an unknown reset, or when the snapshot belongs
     * to another player identity or generation.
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getData() != null) {
            setIntent(intent);
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first tries the small window, and otherwise moves the task back instead of
                // finishing.
                if (!enterReceiverSmallWindow(false)) moveTaskToBack(true);
            }
        });
        // Static weak references point at the most recently created activity without keeping it
        // alive.
        diagnosticsActivity = new WeakReference<>(this);
        debugCliActivity = new WeakReference<>(this);
        uri = getIntent() == null ? null : getIntent().getData();
        kind = getIntent() == null ? null : getIntent().getStringExtra("com.evvevel.app.MEDIA_KIND");
        relayLocalOnly = getIntent() != null && getIntent().getBooleanExtra("com.evvevel.app.DEBUG_RELAY_LOCAL", false);
        relayRequestId = relayLocalOnly ? getIntent().getLongExtra("com.evvevel.app.DEBUG_RELAY_REQUEST", 0L) : 0L;
        if (relayLocalOnly) {
            // Any nonzero result means this activity owns the opening. Only 1 lets it continue;
            // everything else finishes at once.
            int opening = RelayControlServer.beginLocalOpening(relayRequestId);
            relayOpeningOwned = opening != 0;
            if (opening != 1) { finish(); return; }
        }
        relayWall = relayLocalOnly ? RelayControlServer.localWallAssignment(relayRequestId) : null;
        JSONObject initialSnapshot = relayLocalOnly
                ? RelayControlServer.localPlaybackSnapshot(relayRequestId)
                : null;
        // Deferred start applies only on a fresh launch. Saved state below replaces the playback
        // object again.
        if (state == null && "video".equals(kind) && initialSnapshot != null
                && initialSnapshot.optBoolean("defer_video_start")) {
            playback = new VideoPreviewPlayback(false);
        }
        // Only content URIs with kind image or video are accepted.
        if (uri == null || !"content".equals(uri.getScheme()) || (!"image".equals(kind) && !"video".equals(kind))) {
            mediaTrace("open_failed", "invalid_request");
            finish(); return;
        }
        // Relay-local sessions are not counted.
        if (!relayLocalOnly) mediaKindSequence = ShareService.noteMediaKind(kind);
        if (state != null) {
            // Negative saved positions are clamped to 0, which means no seek on prepare.
            restoredPosition = Math.max(0, state.getInt("position", 0));
            playback = new VideoPreviewPlayback(state.getBoolean("playing", true));
        }
        // Starting paused with no surface yet, so the gate holds a null epoch.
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
        boolean small = receivingContent() && !keepsVisiblePresentation();
        receiverSmallWindow.configure(root, small);
        if (relayLocalOnly) controls.hide(false);
        else showControls();
    }

    private void showVideo() {
        if (relayLocalOnly && relayWall != null) { showWallFileVideo(); return; }
        mediaTrace("video_preparing", "UNKNOWN");
        // A wall assignment needs the view to fill its bounds so the wall transform can map the
        // video across the whole area.
        video = relayWall == null ? new VideoView(this) : new WallVideoView(this);
        video.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Every surface change gets a fresh identity object; paused frames are tied to the
                // epoch they were captured against.
                videoSurfaceEpoch = new Object();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                videoSurfaceEpoch = new Object();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // A destroyed surface drops the player reference and sets generation 0, which
                // marks that no relay player is current.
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
        pausedFrameView.setScaleType(relayWall == null ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
        pausedFrameView.setVisibility(View.GONE);
        pausedFrameView.setOnClickListener(view -> showControls());
        root.addView(pausedFrameView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        video.setOnPreparedListener(player -> {
            if (destroyed) return;
            // Generation is cleared before the new player is published, so no permit can match
            // until the new number is assigned below.
            relayPlayerGeneration = 0L;
            relayPlayer = player;
            applyReceiverAudioMuted(receiverAudioMuted);
            // Generation zero means the counter is exhausted; it stops below 2^53 - 1.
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
            relaySyncSpeed = 1f; relaySyncSpeedUnsupported = false;
            relaySyncRestorePending = false; relaySyncRateUncertain = false;
            relaySyncRateExpiresNs = 0L; relaySyncRateState = "NORMAL";
            debugSyncRateRequestNs = 0L; debugSyncRateSequence = 0L;
            debugSyncRateOutcome = "NOT_REQUESTED";
            debugInstallSeekObserver(player, relayPlayerGeneration);
            try {
                // The wall plan uses the video size and the root size at prepare time. It is
                // applied to both the video and the paused frame so they stay aligned.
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
                // Seeks only to a positive saved position, then clears it so a later prepare does
                // not seek again. The debug record notes whether the seek threw.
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
                // Removing before posting keeps a single progress callback queued.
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
            // In loop mode, while play is still wanted, playback restarts from 0 instead of
            // completing.
            if (relayLocalOnly) {
                JSONObject snapshot = RelayControlServer.localPlaybackSnapshot(relayRequestId);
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
            playback.completed();
            controlsVideoEnded = true;
            mediaTrace("video_completed", "none");
            // The old frame is dropped and the gate is tied to the current surface before a new
            // end frame is requested.
            clearPausedFrame();
            pausedFrameGate.paused(videoSurfaceEpoch);
            requestPausedFrame();
            restoredPosition = 0;
            updateToggle();
            showControls();
        });
        video.setOnErrorListener((player, what, extra) -> {
            // Returning true marks the error handled, so VideoView shows no dialog of its own and
            // does not call the completion listener.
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
        // Generation 0 means the counter is exhausted, so no wall player is built.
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
                    // Size changes are republished only for the current, active owner.
                    if (wallPlayer == owner && owner.active()) wallSnapshotChanged(owner, owner.snapshotNow());
                }
                @Override public void onDiscontinuity(WallFileVideoPlayer owner, int reason) {
                    if (wallPlayer != owner) return;
                    if (destroyed) return;
                }
                @Override public void onFirstFrame(WallFileVideoPlayer owner, long pts) {
                    if (wallPlayer != owner || destroyed) return;
                    if (wallCommissioning != null) {
                        wallCommissioning.fileReady(owner.frameTexture());
                    }
                }
            });
            wallPlayer = player;
            // For the file player, the player identity serves as the surface epoch.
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
            // Root layout changes resend the snapshot, but only for the still-current active
            // player.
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

}
