/*
 * Runs one received file, either a still image or a video, inside a clipped frame view, from
 * opening through playback control to release. start() asks RelayControlServer whether opening may
 * begin and reads the playback snapshot. It then either decodes the image on a shared pool or
 * builds a CompatibleFileVideoPlayer and starts a 250 ms main-thread tick that polls the player
 * and reapplies control. Control revisions, scheduled start times, catch-up positions, rate and
 * seek corrections and the held opening frame all meet in fields shared by applyControl, observe,
 * correct, the tick and callbacks posted to the main handler. With a wall assignment, fit() maps
 * the source into the tile's viewport. close() marks the actor inactive and releases the player,
 * and it can be called again while a release is still incomplete.
 */
package com.evvevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoomFileActor {
    /**
     * Shared by every actor, so at most two image decodes run at once; the threads are daemons so
     * they do not keep the process alive.
     */
    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "FlexGo-image-decode");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * ready receives the player's frame texture for video, or null once an image bitmap has been
     * assigned; failed receives a reason code.
     */
    interface Listener {
        void ready(ObservedVideoTexture texture);
        void failed(String code);
    }

    /**
     * Used for the tick, the scheduled control pass, the opening-frame timeout and delivering
     * decoded images back to the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    final String owner;
    final long id;
    private final Uri uri;
    final String kind;
    final WallProtocol.Assignment wall;
    private final IncomingStreamCache.Entry stream;
    private final Listener listener;
    /**
     * Random per actor; current() and correct() compare it, with owner, id and generation, so
     * requests aimed at an earlier player for the same id are rejected.
     */
    final String epoch = UUID.randomUUID().toString();
    /**
     * Allocated once in the constructor; a value of zero or below makes construction throw.
     */
    final long generation;
    private final WallClipFrame view;
    private WallFileVideoPlayer player;
    private View picture;
    private ImageView image;
    private Bitmap bitmap;
    private String imageDecodeEngine = "NONE";
    private CancellationSignal imageCancellation;
    private WallFileVideoPlayer.ReleaseResult release;
    /**
     * Set by start() for any nonzero result of beginLocalOpening, including a refused one, so
     * start() never runs its opening twice.
     */
    private volatile boolean opened;
    /**
     * Cleared only by close(); every callback checks it and becomes a no-op afterwards.
     */
    private volatile boolean active = true;
    private boolean loop;
    /**
     * Turns false when setting or resetting the rate throws and never turns true again; sample()
     * reports it.
     */
    private boolean rateSupported = true;
    private boolean muted = true;
    /**
     * Whether playback should run; it starts false when the snapshot defers video start and
     * becomes true on play, replay or native arming.
     */
    private boolean desiredPlaying;
    private final long createdNs = SystemClock.elapsedRealtimeNanos();
    /**
     * Startup timestamps in elapsedRealtimeNanos; zero means the step has not happened yet, and
     * sinceCreation turns zero into null in debug output.
     */
    private long openNs;
    private long playerPrepareNs;
    private long readyNs;
    private long firstFrameNs;
    private long firstPlayingNs;
    private long firstVideoUncoveredNs;
    private long firstImageDrawNs;
    private boolean firstFrame;
    private boolean prepared;
    /**
     * Highest control revision applied successfully; applyControl skips revisions not above it,
     * and correct() accepts only this exact revision.
     */
    private long appliedRevision;
    private long controlBeginNs;
    private long controlReturnedNs;
    /**
     * The revision whose opening frame is being held, or -1 when no hold is active.
     */
    private long openingControlRevision = -1;
    /**
     * The revision for which play() was issued before the player was prepared, so that pass is not
     * repeated and the later pass skips the initial seek.
     */
    private long armedNativeRevision = -1;
    /**
     * The revision for which the catch-up seek already ran while waiting for the scheduled start,
     * so it is not repeated when the start fires.
     */
    private long prepositionedRevision = -1;
    private Runnable openingFrameCommit;
    private String initialAlignment = "NONE";
    private long controlObservedRevision;
    private long controlObservedNs;
    /**
     * Counts transitions into BUFFERING that happen after playback was first seen running.
     */
    private int bufferReentries;
    private boolean lastBuffering;
    private float rate = 1.0F;
    /**
     * Elapsed-time deadline after which the tick restores rate 1.0; zero means no correction rate
     * is pending.
     */
    private long rateDeadline;
    /**
     * Sequence of the last accepted correction; commands with an equal or lower sequence are
     * rejected.
     */
    private long correctSequence;
    /**
     * Revision and start time of the posted scheduledControl, so a repeated pass with the same
     * values does not repost it.
     */
    private long scheduledRevision;
    private long scheduledAt;
    private WallViewportMapping appliedWallMapping;
    private Runnable scheduledControl;
    private String state = "OPENING";
    private String reason = "none";
    /**
     * Polls the player every 250 ms: it restores an expired correction rate, feeds the fresh
     * snapshot to observe and gives applyControl a chance to pick up new revisions.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            try {
                if (player != null) {
                    restoreExpiredRate();
                    observe(player.snapshotNow());
                    applyControl();
                }
            } catch (RuntimeException | LinkageError ignored) {
                fail("FILE_PLAYER_QUERY_FAILED");
                return;
            }
            main.postDelayed(this, 250);
        }
    };

    /**
     * Must run on the main looper because it builds views and the handler-driven state assumes
     * main-thread access.
     */
    RoomFileActor(
        Context context,
        String owner,
        long id,
        Uri uri,
        String kind,
        WallProtocol.Assignment wall,
        IncomingStreamCache.Entry stream,
        Listener listener
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("MAIN_ONLY");
        }
        this.context = context;
        this.owner = owner;
        this.id = id;
        this.uri = uri;
        this.kind = kind;
        this.wall = wall;
        this.stream = stream;
        this.listener = listener;
        generation = RelayControlServer.allocateRequestId();
        if (generation <= 0) throw new IllegalStateException("PLAYER_GENERATION_UNAVAILABLE");
        view = new WallClipFrame(context);
        view.setBackgroundColor(0xff0b1b30);
        if (wall != null) view.coverUntilFileGeometry();
        // Wall geometry depends on the view size, so the mapping is recomputed on every layout
        // change.
        view.addOnLayoutChangeListener((target, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fit());
    }

    View view() { return view; }
    boolean isMuted() { return muted; }

    /**
     * The value is stored even without a player; start() applies it after prepare, and a failing
     * player call is ignored.
     */
    void setMuted(boolean value) {
        muted = value;
        if (active && player != null) {
            try {
                player.setMuted(value);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * True only for the opened, still-active actor whose owner, id, epoch and generation all
     * match.
     */
    boolean current(String owner, long id, String epoch, long generation) {
        return active && opened && this.id == id && this.owner.equals(owner)
            && this.epoch.equals(epoch) && this.generation == generation;
    }

    void start() {
        if (!active || opened) return;
        // A result of 1 lets opening proceed; any other nonzero result still marks the actor
        // opened but reports CONTROL_REVOKED straight to the listener, without fail() and its
        // file_play_failed event.
        int begin = RelayControlServer.beginLocalOpening(id);
        opened = begin != 0;
        if (begin != 1) {
            listener.failed("CONTROL_REVOKED");
            return;
        }
        JSONObject control = RelayControlServer.localPlaybackSnapshot(id);
        if (control == null) {
            fail("CONTROL_REVOKED");
            return;
        }
        loop = "loop".equals(control.optString("video_mode"));
        // With defer_video_start the player is prepared but not played until a later control pass
        // asks it to play.
        desiredPlaying = !control.optBoolean("defer_video_start");
        openNs = SystemClock.elapsedRealtimeNanos();
        RelayControlServer.localMediaEvent(id, "opening", "none");
        // Images take a separate path with no player and no tick, so applyControl does nothing for
        // them.
        if ("image".equals(kind)) {
            decodeImage();
            return;
        }
        view.setAwaitingPlayback(!desiredPlaying);
        // Each callback drops events once the actor is inactive or when the sender is not the
        // current player.
        player = new CompatibleFileVideoPlayer(context, generation, new WallFileVideoPlayer.Listener() {
            @Override public void onSnapshot(WallFileVideoPlayer sender, WallFileVideoPlayer.Snapshot snapshot) {
                if (active && player == sender) observe(snapshot);
            }
            @Override public void onVideoSize(WallFileVideoPlayer sender, WallFileVideoPlayer.VideoSizeInfo video) {
                if (active && player == sender) fit();
            }
            // Only the first frame counts; showVideoWhenReady uncovers the view if playback is
            // also wanted.
            @Override public void onFirstFrame(WallFileVideoPlayer sender, long firstFrameAtNs) {
                if (active && player == sender && !firstFrame) {
                    firstFrame = true;
                    firstFrameNs = firstFrameAtNs;
                    showVideoWhenReady();
                }
            }
        }, stream, wall != null);
        picture = player.view();
        view.addView(picture, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        view.setPicture(picture);
        // Any failure here, including running out of memory, fails the actor before the tick is
        // posted.
        try {
            playerPrepareNs = SystemClock.elapsedRealtimeNanos();
            player.prepare(uri);
            player.setMuted(muted);
            player.setLoop(loop);
            if (desiredPlaying) player.play();
            main.post(tick);
        } catch (RuntimeException | LinkageError | OutOfMemoryError failure) {
            fail("FILE_PREPARE_FAILED");
        }
    }

    /**
     * Needs both a first frame and a wish to play, and runs only once; it is called from
     * onFirstFrame and from every play path, so whichever of the two events comes last uncovers
     * the video and hands the texture to the listener.
     */
    private void showVideoWhenReady() {
        if (!firstFrame || !desiredPlaying || firstVideoUncoveredNs != 0) return;
        firstVideoUncoveredNs = SystemClock.elapsedRealtimeNanos();
        view.setAwaitingPlayback(false);
        listener.ready(player.frameTexture());
    }

    private void observe(WallFileVideoPlayer.Snapshot value) {
        // Snapshots from a different player identity are stale and ignored.
        if (!active || player == null || value.identity != player.identity()) return;
        if ("ERROR".equals(value.state) || "RELEASE_UNKNOWN".equals(value.state)) {
            fail("FILE_PLAYBACK_FAILED");
            return;
        }
        // On the first prepared snapshot, readiness is recorded, geometry fitted and control
        // applied at once instead of waiting for the next tick.
        if (value.prepared && !prepared) {
            prepared = true;
            readyNs = SystemClock.elapsedRealtimeNanos();
            state = "VIDEO_PREPARED";
            fit();
            RelayControlServer.localMediaEvent(id, wall == null
                ? "video_prepared" : "wall_video_prepared", "none");
            applyControl();
        }
        boolean buffering = "BUFFERING".equals(value.state);
        // Rebuffering counts only after playback started; firstPlayingNs is set only once the
        // video was uncovered and playing.
        if (buffering && !lastBuffering && firstPlayingNs > 0) bufferReentries++;
        lastBuffering = buffering;
        if (desiredPlaying && value.isPlaying) {
            state = "VIDEO_PLAYING";
            if (firstVideoUncoveredNs > 0 && firstPlayingNs == 0) {
                firstPlayingNs = SystemClock.elapsedRealtimeNanos();
            }
        } else if ("ENDED".equals(value.state) && !"VIDEO_COMPLETED".equals(state)) {
            state = "VIDEO_COMPLETED";
            RelayControlServer.localMediaEvent(id, "video_completed", "none");
        }
        // Playing is reported only after the video was uncovered; the last argument is the play
        // intent, true while playback is wanted and the clip is looping or not yet ended.
        RelayControlServer.localVideoProgress(id, prepared,
            firstVideoUncoveredNs > 0 && value.isPlaying, value.positionMs, value.durationMs,
            desiredPlaying && (loop || !"ENDED".equals(value.state)));
    }

    /**
     * Reads the latest control snapshot and applies it once per revision; appliedRevision advances
     * only at the end of a successful pass, so a failed pass is retried on the next tick.
     */
    void applyControl() {
        if (!active || player == null) return;
        JSONObject control = RelayControlServer.localPlaybackSnapshot(id);
        if (control == null) return;
        long revision = control.optLong("control_revision");
        if (revision <= appliedRevision) return;
        // A different revision cancels any opening-frame hold made for the previous one.
        if (openingFrameCommit != null && revision != openingControlRevision) {
            releaseOpeningFrame();
        }
        long scheduledPlayAt = control.optLong("scheduled_play_at_ns");
        long observedAt = SystemClock.elapsedRealtimeNanos();
        // Observation and begin/return timestamps are reset only when a new revision is first
        // seen, so retries keep the first observation time.
        if (revision != controlObservedRevision) {
            controlObservedRevision = revision;
            controlObservedNs = observedAt;
            controlBeginNs = 0;
            controlReturnedNs = 0;
        }
        boolean schedulePending = control.optBoolean("scheduled_play_pending");
        // -1 means the control gives no catch-up position.
        long catchUpPosition = control.optLong("join_position_ms", -1);
        // Before preparation, continue only if a positive scheduled start is pending and the
        // player can be armed before its first frame; otherwise the prepared snapshot triggers the
        // next pass.
        if (!prepared && (!schedulePending || scheduledPlayAt <= 0
            || !player.canArmBeforeFirstFrame())) return;
        // The start lies in the future: prepare the position now and post a pass for the start
        // time.
        if (schedulePending && scheduledPlayAt > observedAt) {
            if (scheduledControl != null && scheduledRevision == revision
                && scheduledAt == scheduledPlayAt) return;
            if (scheduledControl != null) main.removeCallbacks(scheduledControl);
            scheduledRevision = revision;
            scheduledAt = scheduledPlayAt;
            // With a catch-up position, pause and seek now so only play() remains at the start;
            // prepositionedRevision stops the seek being repeated then.
            if (prepared && catchUpPosition >= 0) {
                try {
                    player.pause();
                    player.seekExact(Math.max(0, catchUpPosition));
                    prepositionedRevision = revision;
                } catch (RuntimeException failure) {
                    // Positioning is best effort; the scheduled control still runs.
                }
            } else if (prepared && !desiredPlaying) {
                try {
                    if (player.snapshotNow().positionMs != 0) player.seekExact(0);
                } catch (RuntimeException failure) {
                    // Positioning is best effort; the scheduled control still runs.
                }
            }
            // The posted pass clears itself first so the rerun does not treat itself as already
            // scheduled.
            scheduledControl = () -> {
                scheduledControl = null;
                if (active) applyControl();
            };
            // The delay is rounded up to whole milliseconds so the pass never runs early:
            // 2_000_001 ns left gives (2_000_001 + 999_999) / 1_000_000 = 3 ms; a start already
            // passed gives 0.
            long remainingNs = scheduledPlayAt - SystemClock.elapsedRealtimeNanos();
            main.postDelayed(scheduledControl,
                Math.max(0, (remainingNs + 999_999) / 1_000_000));
            return;
        }
        // The start time has been reached or nothing is scheduled, so a leftover scheduled pass is
        // dropped.
        if (scheduledControl != null) {
            main.removeCallbacks(scheduledControl);
            scheduledControl = null;
        }
        // Not prepared yet but allowed to arm: start play natively at the common start once per
        // revision; the revision is not marked applied, so the pass runs again after preparation.
        if (!prepared) {
            if (armedNativeRevision == revision) return;
            try {
                player.play();
                desiredPlaying = true;
                armedNativeRevision = revision;
                showVideoWhenReady();
                initialAlignment = "NATIVE_ARMED_AT_COMMON_START";
            } catch (RuntimeException failure) {
                // Arming is retried on the next control pass.
            }
            return;
        }
        try {
            controlBeginNs = observedAt;
            boolean nextLoop = "loop".equals(control.optString("video_mode"));
            if (nextLoop != loop) {
                loop = nextLoop;
                player.setLoop(nextLoop);
            }
            String action = control.optString("action");
            // Replay first returns the rate to 1.0; if that throws, the rate is marked unsupported
            // and replay still continues.
            if ("replay".equals(action)) {
                if (rate != 1.0F) {
                    try {
                        player.resetRate();
                        rate = 1.0F;
                        rateDeadline = 0;
                    } catch (RuntimeException rateFailure) {
                        rateSupported = false;
                    }
                }
                // Replay starts at zero, or, for a scheduled replay, at the position
                // PlaybackStartPlan derives from the scheduled and observed times, the duration
                // and looping.
                long startPosition = 0;
                if (schedulePending) {
                    startPosition = PlaybackStartPlan.initialPositionMs(
                        scheduledPlayAt,
                        observedAt,
                        player.snapshotNow().durationMs,
                        loop);
                }
                player.seekExact(startPosition);
                desiredPlaying = true;
                player.play();
                showVideoWhenReady();
            } else if ("play".equals(action) || schedulePending) {
                // The opening-frame hold is allowed only for a first scheduled start: playback not
                // yet wanted, video not uncovered, no catch-up position and no native arming for
                // this revision.
                boolean allowInitialSeek = schedulePending && scheduledPlayAt > 0
                    && !desiredPlaying && firstVideoUncoveredNs == 0
                    && catchUpPosition < 0 && armedNativeRevision != revision;
                if (catchUpPosition >= 0 && prepositionedRevision != revision) {
                    player.seekExact(catchUpPosition);
                } else if (catchUpPosition < 0 && schedulePending
                    && armedNativeRevision != revision
                    && control.optBoolean("catch_up_initial_start")) {
                    long initialPosition = PlaybackStartPlan.initialPositionMs(
                        scheduledPlayAt,
                        observedAt,
                        player.snapshotNow().durationMs,
                        loop);
                    if (initialPosition > 0) {
                        boolean buffered = false;
                        try {
                            buffered = player.tryInitialSeek(initialPosition);
                        } catch (RuntimeException seekFailure) {
                            buffered = false;
                        }
                        initialAlignment = buffered
                            ? "BUFFERED_OR_NATIVE"
                            : "DEFERRED_TO_REFERENCE";
                        allowInitialSeek = false;
                    }
                }
                // The hold applies only when the player reports holding the opening frame it
                // selected.
                if (allowInitialSeek && player.holdsSelectedOpeningFrame()) {
                    commitPreparedOpening(revision);
                }
                desiredPlaying = true;
                player.play();
                showVideoWhenReady();
            }
            appliedRevision = revision;
            controlReturnedNs = SystemClock.elapsedRealtimeNanos();
            RelayControlServer.localPlaybackApplied(id, revision, true);
        } catch (RuntimeException | LinkageError failure) {
            RelayControlServer.localPlaybackApplied(id, revision, false);
        }
    }

    /**
     * Holds the prepared opening frame until the uncovered view has been committed to screen,
     * releasing it on commit or after a timeout; frame commit callbacks need API 29 and a live,
     * shown, hardware-accelerated view.
     */
    private void commitPreparedOpening(long revision) {
        if (Build.VERSION.SDK_INT < 29
            || !view.isHardwareAccelerated()
            || !view.isShown()
            || !view.getViewTreeObserver().isAlive()) return;
        float refreshRate = view.getDisplay() == null
            ? 60f : view.getDisplay().getRefreshRate();
        // About two refresh periods, clamped to 16..80 ms: 60 Hz gives round(2000 / 60) = 33 ms,
        // 120 Hz gives 17 ms, 24 Hz gives 83 and is clamped to 80; a non-finite or zero rate gives
        // 34.
        long timeoutMs = Math.max(16, Math.min(80,
            Float.isFinite(refreshRate) && refreshRate > 0f
                ? Math.round(1_000f * 2f / refreshRate)
                : 34));
        long deadlineNs = SystemClock.elapsedRealtimeNanos() + timeoutMs * 1_000_000L;
        // If the player refuses the hold, the view stays as it is and playback proceeds without
        // it.
        if (!player.holdOpeningFrameUntil(deadlineNs)) return;
        openingControlRevision = revision;
        // One runnable serves both the commit callback and the timeout; the revision check makes
        // it a no-op once another revision has taken over.
        openingFrameCommit = () -> {
            if (openingControlRevision == revision) releaseOpeningFrame();
        };
        try {
            view.getViewTreeObserver().registerFrameCommitCallback(
                openingFrameCommit);
            view.setAwaitingPlayback(false);
            view.invalidate();
            main.postDelayed(openingFrameCommit, timeoutMs);
        } catch (RuntimeException | LinkageError failure) {
            releaseOpeningFrame();
        }
    }

    /**
     * Safe to call repeatedly: it returns once nothing is held, otherwise it ends the player's
     * hold with deadline 0 and removes both the timeout and the commit callback.
     */
    private void releaseOpeningFrame() {
        Runnable commit = openingFrameCommit;
        if (commit == null) return;
        openingFrameCommit = null;
        openingControlRevision = -1;
        player.holdOpeningFrameUntil(0);
        main.removeCallbacks(commit);
        if (Build.VERSION.SDK_INT >= 29
            && view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().unregisterFrameCommitCallback(commit);
        }
    }

    /**
     * Places the picture inside a wall tile so the tile shows its share of the content; without a
     * wall the clip is switched off.
     */
    private void fit() {
        if (!active || picture == null || view.getWidth() <= 0 || view.getHeight() <= 0) return;
        if (wall == null) {
            view.setWallClip(false, null);
            return;
        }
        // The bitmap size is the default; a video size from the player replaces it, along with its
        // display aspect, which may differ from the pixel ratio.
        int sourceWidth = bitmap == null ? 0 : bitmap.getWidth();
        int sourceHeight = bitmap == null ? 0 : bitmap.getHeight();
        double sourceAspect = 0D;
        if (player != null) {
            WallFileVideoPlayer.VideoSizeInfo media = player.snapshotNow().videoSize;
            if (media != null) {
                sourceWidth = media.width;
                sourceHeight = media.height;
                sourceAspect = media.displayAspect();
            }
        }
        if (sourceWidth <= 0 || sourceHeight <= 0) return;
        // Fallback aspect from the pixel size, e.g. 1920 x 1080 gives 1.777...
        if (sourceAspect <= 0D) {
            sourceAspect = (double) sourceWidth / sourceHeight;
        }
        int viewportWidth = view.getWidth();
        int viewportHeight = view.getHeight();
        try {
            WallViewportMapping mapping = WallViewportMapping.create(
                wall.tile,
                wall.content,
                sourceWidth,
                sourceHeight,
                viewportWidth,
                viewportHeight);
            // The six values form the affine rows of the viewport-to-source map; the inverse maps
            // source to viewport and is read back as crop.
            double[] viewportToSource = mapping.viewportToSource();
            Matrix full = new Matrix();
            Matrix inverse = new Matrix();
            full.setValues(new float[]{
                (float) viewportToSource[0], (float) viewportToSource[1],
                (float) viewportToSource[2], (float) viewportToSource[3],
                (float) viewportToSource[4], (float) viewportToSource[5],
                0f, 0f, 1f,
            });
            // A singular mapping cannot be shown and fails the actor through the catch below.
            if (!full.invert(inverse)) {
                throw new IllegalArgumentException("wall matrix");
            }
            float[] crop = new float[9];
            inverse.getValues(crop);
            double displayWidth;
            double displayHeight;
            // The picture view draws the source fitted and centered; e.g. a 1000 x 500 viewport
            // with aspect 1.5 gives a 750 x 500 display rectangle at offset 125, 0.
            if ((double) viewportWidth / viewportHeight > sourceAspect) {
                displayHeight = viewportHeight;
                displayWidth = viewportHeight * sourceAspect;
            } else {
                displayWidth = viewportWidth;
                displayHeight = viewportWidth / sourceAspect;
            }
            double offsetX = (viewportWidth - displayWidth) / 2;
            double offsetY = (viewportHeight - displayHeight) / 2;
            // The crop transform is rescaled from that display rectangle to the full viewport, and
            // the letterbox offset is folded into the translation.
            double displayA = crop[0] * viewportWidth / displayWidth;
            double displayB = crop[1] * viewportWidth / displayHeight;
            double displayC = crop[3] * viewportHeight / displayWidth;
            double displayD = crop[4] * viewportHeight / displayHeight;
            double translationX = crop[2] * viewportWidth - displayA * offsetX - displayB * offsetY;
            double translationY = crop[5] * viewportHeight - displayC * offsetX - displayD * offsetY;
            // The linear part is split into X scale (first column length), rotation atan2(c, a)
            // and Y scale = determinant / X scale, which can be negative for a mirrored mapping.
            double scaleX = Math.hypot(displayA, displayC);
            double scaleY = (displayA * displayD - displayB * displayC) / scaleX;
            if (!Double.isFinite(scaleX) || scaleX <= 0D
                || !Double.isFinite(scaleY) || !Double.isFinite(translationX)
                || !Double.isFinite(translationY)) {
                throw new IllegalArgumentException("wall geometry");
            }
            // With the pivot at the origin, the view's scale, rotation and translation reproduce
            // the decomposed transform.
            picture.setPivotX(0f);
            picture.setPivotY(0f);
            picture.setScaleX((float) scaleX);
            picture.setScaleY((float) scaleY);
            picture.setRotation((float) Math.toDegrees(Math.atan2(displayC, displayA)));
            picture.setTranslationX((float) translationX);
            picture.setTranslationY((float) translationY);
            view.setWallClip(true, mapping.visibleInViewport);
            appliedWallMapping = mapping;
        } catch (RuntimeException failure) {
            fail("FILE_WALL_GEOMETRY_UNAVAILABLE");
        }
    }

    private void decodeImage() {
        // Records the first draw that actually shows the bitmap, only when the view is shown, its
        // window visible and alpha above zero.
        image = new ImageView(context) {
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (firstImageDrawNs == 0 && bitmap != null && isShown()
                    && getWindowVisibility() == View.VISIBLE && getAlpha() > 0f) {
                    firstImageDrawNs = SystemClock.elapsedRealtimeNanos();
                }
            }
        };
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        picture = image;
        view.addView(image, new FrameLayout.LayoutParams(-1, -1));
        view.setPicture(image);
        // Kept in a field so close() can cancel a decode still running.
        CancellationSignal signal = imageCancellation = new CancellationSignal();
        IMAGES.execute(() -> {
            try {
                // Pixel budget is the smaller of the screen's pixel count and maxMemory / 64, at
                // least 1; e.g. 1920 x 1080 = 2_073_600 against 268_435_456 / 64 = 4_194_304 gives
                // 2_073_600.
                long maxPixels = Math.max(1L, Math.min(
                    (long) context.getResources().getDisplayMetrics().widthPixels
                        * context.getResources().getDisplayMetrics().heightPixels,
                    Runtime.getRuntime().maxMemory() / 64L));
                StillImageDecoder.Result result = StillImageDecoder.decode(
                    context,
                    uri,
                    maxPixels,
                    16_384,
                    signal);
                Bitmap decoded = result.bitmap;
                // The bitmap is recycled on the main thread if the actor closed meanwhile, or here
                // if the post is rejected, so nothing keeps a bitmap no view holds.
                if (!main.post(() -> {
                    if (!active) {
                        decoded.recycle();
                        return;
                    }
                    bitmap = decoded;
                    imageDecodeEngine = result.engine;
                    image.setImageBitmap(decoded);
                    fit();
                    state = "IMAGE_LOADED";
                    RelayControlServer.localMediaEvent(id, wall == null
                        ? "image_bitmap_assigned" : "wall_image_assigned", "none");
                    listener.ready(null);
                })) {
                    decoded.recycle();
                }
            } catch (Exception | OutOfMemoryError failure) {
                // Failures are reported on the main thread and only while the actor is still
                // active.
                main.post(() -> { if (active) fail("IMAGE_DECODE_FAILED"); });
            }
        });
    }

    /**
     * Records and reports the failure once per active actor; it releases nothing, which is left to
     * close().
     */
    private void fail(String code) {
        if (!active) return;
        reason = code;
        state = "FAILED";
        RelayControlServer.localMediaEvent(id, "file_play_failed", code);
        listener.failed(code);
    }

    /**
     * Returns true once everything is released; the reason argument only decides whether localLeft
     * is reported.
     */
    boolean close(String reason) {
        // Already closed: retry an incomplete player release, sending the left and closed events
        // only when it completes.
        if (!active) {
            if (release != null && !release.complete && player != null) {
                try {
                    release = player.release();
                } catch (RuntimeException | LinkageError | OutOfMemoryError failure) {
                    release = new WallFileVideoPlayer.ReleaseResult("RELEASE_UNKNOWN", false, false, false);
                }
                if (release.complete) {
                    if ("USER_LEFT".equals(reason)) RelayControlServer.localLeft(id);
                    RelayControlServer.localMediaEvent(id, "closed", "none");
                }
            }
            return release == null || release.complete;
        }
        // Deactivate first so pending callbacks become no-ops, then stop the tick, retire the
        // player from sync, drop the opening hold and scheduled pass, and cancel the stream and
        // decode before releasing.
        active = false;
        main.removeCallbacks(tick);
        WallVideoSyncCoordinator.retirePlayer(owner, id);
        releaseOpeningFrame();
        if (scheduledControl != null) {
            main.removeCallbacks(scheduledControl);
            scheduledControl = null;
        }
        if (stream != null) stream.cancel();
        if (imageCancellation != null) imageCancellation.cancel();
        if (player != null) {
            try {
                release = player.release();
            } catch (RuntimeException | LinkageError | OutOfMemoryError failure) {
                release = new WallFileVideoPlayer.ReleaseResult("RELEASE_UNKNOWN", false, false, false);
            }
            // An incomplete release is reported as unknown cleanup and returns false, leaving the
            // closed event for a later close() call.
            if (!release.complete) {
                RelayControlServer.localMediaCleanupUnknown(id);
                return false;
            }
        }
        // The image view lets go of the bitmap before it is recycled, so it never draws a recycled
        // bitmap.
        if (image != null) image.setImageDrawable(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if ("USER_LEFT".equals(reason)) RelayControlServer.localLeft(id);
        RelayControlServer.localMediaEvent(id, "closed", "none");
        return true;
    }

    /**
     * Reports the player's timing for sync; a null permit skips only the permit checks, and any
     * mismatch returns a failure object instead of throwing.
     */
    JSONObject sample(WallVideoSyncCoordinator.Permit permit) throws Exception {
        if (!active || !prepared || player == null || permit != null && !permit.current()) {
            return failure("PLAYER_NOT_CURRENT");
        }
        // Index 0 is the current control revision and index 1 the applied one, as placed in the
        // result below.
        long[] revisions = RelayControlServer.localVideoSyncRevisions(owner, id);
        if (revisions == null) return failure("PLAYER_NOT_CURRENT");
        WallFileVideoPlayer.Snapshot snapshot = player.snapshotNow();
        // Checked again after taking the snapshot, because the player or permit may have changed
        // between the first check and the query.
        if (snapshot.identity != player.identity()
            || !active
            || permit != null && !permit.current()) {
            return failure("PLAYER_CHANGED");
        }
        // A non-negative observed position is texture-buffer source time; otherwise the player
        // position is used, and presentation says which one was sent.
        long observedFilePositionMs = player.observedFilePositionMs(snapshot);
        return new JSONObject()
            .put("ok", true)
            .put("valid", true)
            .put("prepared", snapshot.prepared)
            .put("request_id", id)
            .put("player_epoch", epoch)
            .put("player_generation", generation)
            .put("control_revision", revisions[0])
            .put("applied_control_revision", revisions[1])
            .put("position_ms", observedFilePositionMs < 0
                ? snapshot.positionMs : observedFilePositionMs)
            .put("duration_ms", snapshot.durationMs)
            .put("sampled_at_ns", snapshot.sampledAtNs)
            .put("query_begin_ns", snapshot.queryBeginNs)
            .put("playing", snapshot.isPlaying)
            .put("loop", snapshot.loop)
            .put("play_intent", desiredPlaying
                && (snapshot.loop || !"ENDED".equals(snapshot.state)))
            .put("speed", snapshot.speed)
            .put("frame_rate", player.videoFrameRate())
            .put("rate_only_sync", player.rateOnlySyncSupported())
            .put("speed_supported", rateSupported)
            .put("rate_supported", rateSupported)
            .put("last_accepted_requested_speed", rate)
            .put("normal_rate_restore_needed", rate != 1f)
            .put("backend", snapshot.engine)
            .put("backend_snapshot", snapshot.toJson())
            .put("clock", "local-elapsedRealtimeNanos")
            .put("presentation", observedFilePositionMs >= 0
                ? "TEXTURE_BUFFER_SOURCE_TIME"
                : "PLAYER_POSITION_NOT_PANEL_PRESENTATION");
    }

    /**
     * Applies one sync correction, a seek or a temporary rate, only for this exact player and
     * applied revision and only while it is fresh.
     */
    JSONObject correct(
        JSONObject command,
        WallVideoSyncCoordinator.Permit permit,
        long sentAt
    ) throws Exception {
        long now = SystemClock.elapsedRealtimeNanos();
        long sequence = command.optLong("sequence");
        long revision = command.optLong("reference_revision", -1);
        long target = command.optLong("target_elapsed_ns");
        // The command must arrive within 750 ms of sentAt, its target must lie in the past but no
        // more than 2.5 s ago, and its sequence must rise.
        if (!active || player == null || !prepared || !desiredPlaying
            || permit == null || !permit.current() || !permit.correction()
            || !epoch.equals(command.optString("player_epoch"))
            || generation != command.optLong("player_generation")
            || sequence <= correctSequence
            || revision != appliedRevision
            || !RelayControlServer.localVideoSyncRevisionCurrent(owner, id, revision)
            || now < sentAt || now - sentAt > 750_000_000L
            || target <= 0 || target > now
            || now - target > 2_500_000_000L) {
            return failure("CORRECTION_EXPIRED_OR_CHANGED");
        }
        WallFileVideoPlayer.Snapshot snapshot = player.snapshotNow();
        if (!snapshot.isPlaying) return failure("NOT_ACTUALLY_PLAYING");
        // The sequence is consumed only after the guards and the playing check pass, so an invalid
        // position or speed still uses it up.
        correctSequence = sequence;
        String action = command.optString("action");
        if ("seek".equals(action)) {
            long position = command.optLong("position_ms", -1);
            if (position < 0) return failure("INVALID_POSITION");
            // The seek target is projected forward by the lateness: position 10_000 with a target
            // 40 ms ago gives 10_040 ms, wrapped by duration when looping and capped at it
            // otherwise.
            double lateMs = (now - target) / 1E06;
            double projectedPosition = position + lateMs;
            long seekPosition = (long) (loop && snapshot.durationMs > 0
                ? WallVideoSyncPolicy.wrap(projectedPosition, snapshot.durationMs)
                : Math.min(projectedPosition, snapshot.durationMs));
            player.seekExact(Math.max(0, seekPosition));
        } else if ("rate".equals(action)) {
            // Only speeds from 0.5 to 1.5 are accepted; the player is called only for a new value,
            // but each accepted command renews the 2.5 s deadline.
            float value = (float) command.optDouble("speed", Double.NaN);
            if (!Float.isFinite(value) || value < 0.5f || value > 1.5f) {
                return failure("INVALID_SPEED");
            }
            try {
                if (rate != value) player.setRate(value);
                rate = value;
                rateDeadline = now + 2_500_000_000L;
            } catch (RuntimeException failure) {
                rateSupported = false;
                return failure("RATE_UNSUPPORTED");
            }
        } else {
            return failure("INVALID_ACTION");
        }
        // Success means the player call returned, not that the change is on screen.
        return new JSONObject()
            .put("ok", true)
            .put("sequence", sequence)
            .put("state", "API_RETURNED_NOT_PRESENTED");
    }

    /**
     * The permit must still be current and name this actor's owner, id, epoch and generation.
     */
    void resetRate(WallVideoSyncCoordinator.ResetPermit permit) {
        if (!active || player == null || permit == null || !permit.current()
            || !current(permit.owner(), permit.requestId(), permit.playerEpoch(), permit.playerGeneration())) {
            return;
        }
        try {
            player.resetRate();
            rate = 1f;
            rateDeadline = 0;
        } catch (RuntimeException failure) {
            rateSupported = false;
        }
    }

    /**
     * Called from the tick; a failing reset marks the rate unsupported and clears the deadline so
     * it is not retried on every tick.
     */
    private void restoreExpiredRate() {
        if (rate == 1f || rateDeadline <= 0
            || SystemClock.elapsedRealtimeNanos() < rateDeadline) return;
        try {
            player.resetRate();
            rate = 1f;
            rateDeadline = 0;
        } catch (RuntimeException ignored) {
            rateSupported = false;
            rateDeadline = 0;
        }
    }

    /**
     * Milliseconds since creation: createdNs + 12_500_000 gives 12.5; zero or any earlier value
     * gives null.
     */
    private Object sinceCreation(long value) {
        return value < createdNs ? JSONObject.NULL : (value - createdNs) / 1_000_000d;
    }

    /**
     * Null without a wall; otherwise the tile, content, view size and screen origin, plus the last
     * applied mapping when fit() produced one.
     */
    private Object debugWallGeometry() throws JSONException {
        if (wall == null) return JSONObject.NULL;
        int[] screenOrigin = new int[2];
        view.getLocationOnScreen(screenOrigin);
        JSONObject geometry = new JSONObject()
            .put("screen", WallProtocol.rect(wall.tile.bounds))
            .put("content", WallProtocol.rect(wall.content))
            .put("rotation", wall.tile.rotationDegrees)
            .put("revision", wall.revision)
            .put("viewport_width", view.getWidth())
            .put("viewport_height", view.getHeight())
            .put("screen_left", screenOrigin[0])
            .put("screen_top", screenOrigin[1]);
        if (appliedWallMapping != null) {
            JSONArray matrix = new JSONArray();
            for (double value : appliedWallMapping.viewportToSource()) {
                matrix.put(value);
            }
            geometry.put("viewport_to_source", matrix)
                .put("visible_in_viewport", appliedWallMapping.visibleInViewport == null
                    ? JSONObject.NULL : WallProtocol.rect(appliedWallMapping.visibleInViewport));
        }
        return geometry;
    }

    /**
     * Fields are read one after another without a lock, which snapshot_non_atomic states in the
     * output.
     */
    JSONObject debug() throws Exception {
        WallFileVideoPlayer.FrameMetadata metadata = player == null
            ? null : player.latestFrameMetadata();
        return new JSONObject()
            .put("kind", kind)
            .put("request_id", id)
            .put("active", active)
            .put("snapshot_non_atomic", true)
            .put("wall_geometry", debugWallGeometry())
            .put("state", state)
            .put("reason", reason)
            .put("player", player == null ? JSONObject.NULL : player.snapshotDebugNow().toJson())
            .put("output_evidence", player == null ? JSONObject.NULL : player.nativeOutputEvidenceNow())
            .put("declared_source_frame_rate", player == null ? 0d : player.videoFrameRate())
            .put("video_uncovered_elapsed_ns", firstVideoUncoveredNs)
            .put("observed_control_revision", controlObservedRevision)
            .put("control_observed_elapsed_ns", controlObservedNs)
            .put("last_control_begin_elapsed_ns", controlBeginNs)
            .put("last_control_return_elapsed_ns", controlReturnedNs)
            .put("first_image_draw_elapsed_ns", firstImageDrawNs)
            .put("image_decode_engine", imageDecodeEngine)
            .put("startup", new JSONObject()
                .put("scope", "receiver_local_from_file_actor_creation")
                .put("open_ms", sinceCreation(openNs))
                .put("prepare_ms", sinceCreation(playerPrepareNs))
                .put("ready_ms", sinceCreation(readyNs))
                .put("first_frame_ms", sinceCreation(firstFrameNs))
                .put("used_prewarmed_player",
                    player instanceof CompatibleFileVideoPlayer
                        && ((CompatibleFileVideoPlayer) player).usedPrewarm())
                .put("first_playing_ms", sinceCreation(firstPlayingNs))
                .put("initial_alignment", initialAlignment)
                .put("rebuffer_entries", bufferReentries))
            .put("control", RelayControlServer.localPlaybackSnapshot(id))
            .put("frame_metadata", metadata == null ? JSONObject.NULL : metadata.toJson())
            .put("stream", stream == null ? JSONObject.NULL : stream.snapshot());
    }

    /**
     * The shared shape of every rejection from sample() and correct().
     */
    private static JSONObject failure(String reasonCode) throws JSONException {
        return new JSONObject()
            .put("ok", false)
            .put("valid", false)
            .put("reason", reasonCode);
    }
}
