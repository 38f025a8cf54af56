/*
 * Shows a muted, sender-only preview of either a still image or a video. The image is decoded on a
 * background thread and handed to the view through the main-looper handler. For video, observe()
 * validates pushed JSON references and feeds them to SourcePreviewSyncPolicy, and applyReference()
 * turns its decisions into seek, loop, rate and play/pause calls. A self-reposting 2-second follow
 * task repeats that step. Each player gets a generation number, so listener callbacks and
 * rate-expiry tasks from a replaced player are dropped. close() stops the loop and releases the
 * player and bitmap.
 */
package com.evvevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sender-local file preview. It is separate from and never drives any audience player. */
final class FlexGoPreviewView extends FrameLayout {

    private final Uri source;
    private final boolean video;
    private final Runnable redraw;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WallFileVideoPlayer player;
    private ImageView image;
    private boolean closed;
    private boolean pictureReady;
    /**
     * Starts true and is only ever ANDed with release results, so one incomplete or throwing
     * release keeps it false and makes every later open() return without building a player.
     */
    private boolean releaseKnown = true;
    private final SourcePreviewSyncPolicy sync = new SourcePreviewSyncPolicy();
    private final SourcePreviewSyncPolicy.LocalRate localRate = new SourcePreviewSyncPolicy.LocalRate();
    private boolean prepared;
    private boolean started;
    private boolean wall;
    private boolean referenceSeen;
    private String referenceKind = "NONE";
    private String skipReason = "REFERENCE_UNAVAILABLE";
    private CancellationSignal imageCancellation;
    private Bitmap imageBitmap;
    private long follows;
    private long clockFallbackResumes;
    private long lastFollowMs;
    private long seekRequests;
    private long playerGeneration;
    private Runnable rateExpiry;
    private String mode = "once";
    private String state = "PREPARING";
    /**
     * A negative value means no follow has been applied yet, and snapshot() then reports null for
     * the last target and drift.
     */
    private long lastTargetMs = -1L;
    private long lastDriftMs;
    private long lastReferenceAgeMs = -1L;

    /**
     * Re-posts itself every 2000 ms until closed, but only follows once wall mode is set or a
     * reference has been accepted, so a plain mirror preview is left alone.
     */
    private final Runnable follow = new Runnable() {
        @Override public void run() {
            if (closed) return;
            if (wall || referenceSeen) {
                applyReference();
            }
            main.postDelayed(this, 2000L);
        }
    };

    /**
     * A video source opens a player and starts the follow loop; an image source only starts the
     * background decode.
     */
    FlexGoPreviewView(Context context, Uri source, boolean video, Runnable redraw) {
        super(context);
        this.source = source;
        this.video = video;
        this.redraw = redraw;
        setBackgroundColor(0xFF0B1B32);
        if (video) {
            open();
            main.postDelayed(follow, 2000L);
        } else {
            openImage(context, source);
        }
    }

    boolean pictureReady() { return pictureReady; }

    /**
     * The guard makes redraw run once, on the first frame or first decoded image, not on every
     * later frame.
     */
    private void markPictureReady() {
        if (!pictureReady) {
            pictureReady = true;
            redraw.run();
        }
    }

    /**
     * The cancellation signal is kept so close() can stop an in-flight decode.
     */
    private void openImage(Context context, Uri source) {
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(-1, -1));
        final CancellationSignal cancellation = new CancellationSignal();
        imageCancellation = cancellation;
        Thread thread = new Thread(() -> {
            Bitmap decoded = null;
            // Any exception or OutOfMemoryError leaves decoded null, which the posted task reports
            // as UNAVAILABLE.
            try { decoded = StillImageDecoder.decode(context, source,
                    4000000L,
                    4096, cancellation).bitmap;
            } catch (Exception | OutOfMemoryError ignored) {}
            Bitmap ready = decoded;
            // If post() fails, no task will ever own the bitmap, so it is recycled here; if the
            // view closes before the task runs, the task recycles it instead.
            if (!main.post(() -> {
                if (closed) { if (ready != null) ready.recycle(); return; }
                imageBitmap = ready;
                image.setImageBitmap(ready);
                state = ready == null ? "UNAVAILABLE" : "IMAGE_READY";
                if (ready != null) markPictureReady();
            }) && ready != null) ready.recycle();
        }, "FlexGo-preview-image");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A player whose release result is unknown is never replaced. The generation bump and the rate
     * and sync resets happen before the new player exists, so any state left from the old one is
     * discarded.
     */
    private void open() {
        if (closed || !releasePlayer()) return;
        long generation = ++playerGeneration;
        localRate.newPlayer(generation);
        sync.resetPlayer();
        final WallFileVideoPlayer opened = new CompatibleFileVideoPlayer(
                getContext(), generation, new WallFileVideoPlayer.Listener() {
                    @Override public void onFirstFrame(WallFileVideoPlayer listenerPlayer,
                                                       long listenerGeneration) {
                        // Comparing against the current player drops late callbacks from a player
                        // that has already been released or replaced.
                        if (closed || player != listenerPlayer) return;
                        markPictureReady();
                    }

                    @Override public void onSnapshot(WallFileVideoPlayer listenerPlayer,
                                                     WallFileVideoPlayer.Snapshot snapshot) {
                        if (closed || player != listenerPlayer) return;
                        if ("ERROR".equals(snapshot.state)) {
                            state = "UNAVAILABLE";
                            return;
                        }
                        // Only the false-to-true transition triggers the first sync or mirror
                        // start; repeated prepared snapshots do not replay it.
                        boolean firstPrepared = snapshot.prepared && !prepared;
                        prepared = snapshot.prepared;
                        state = snapshot.isPlaying ? "PLAYING" : snapshot.state;
                        if (firstPrepared) {
                            if (wall || referenceSeen) applyReference();
                            else if (started) playMirror(false);
                        }
                    }
                });
        player = opened;
        addView(opened.view(), new LayoutParams(-1, -1));
        // A prepare failure releases the half-built player at once, leaving state UNAVAILABLE and
        // player null when the release is known to be complete.
        try {
            opened.setMuted(true);
            opened.prepare(source);
        } catch (RuntimeException | LinkageError | OutOfMemoryError e) {
            state = "UNAVAILABLE";
            releasePlayer();
        }
    }

    /**
     * Wall mode trusts only video_sync; copy mode falls back to preview_sync when video_sync fails
     * validation. The receipt time is captured once and passed into the Reference, so the policy
     * can age the position from that moment.
     */
    void observe(JSONObject push, boolean wall, String mode) {
        if (closed || !video || push == null) return;
        this.wall = wall;
        this.mode = mode;
        referenceKind = wall ? "WALL_AUDIENCE_REFERENCE" : "COPY_SELECTED_AUDIENCE";
        JSONObject reference = push.optJSONObject("video_sync");
        if (!wall && !validReference(reference)) {
            reference = push.optJSONObject("preview_sync");
        }
        long now = SystemClock.elapsedRealtime();
        if (validReference(reference)) {
            SourcePreviewSyncPolicy.Reference next = new SourcePreviewSyncPolicy.Reference(
                    reference.optLong("playback_epoch"),
                    reference.optLong("sequence"),
                    reference.optLong("control_revision"),
                    reference.optLong("position_ms"),
                    reference.optLong("duration_ms"),
                    reference.optLong("age_ms"),
                    now,
                    reference.optBoolean("playing"),
                    reference.optBoolean("loop"));
            // A reference is only followed when the policy accepts it; otherwise earlier accepted
            // state remains in effect.
            if (sync.accept(next, now)) {
                referenceSeen = true;
                applyReference();
            }
        } else {
            // Without a valid reference, any non-normal playback rate is pulled back to 1.0 so the
            // preview does not keep drifting at a catch-up speed.
            sync.unavailable();
            skipReason = "REFERENCE_UNAVAILABLE";
            restoreNormalRate();
        }
        // Clock fallback: if any audience target reports video_playing and the policy has no
        // usable target, the prepared preview is started or resumed in place without seeking. For
        // example, targets [{video_playing:false},{video_playing:true}] set anyPlaying, and a
        // paused player is resumed and clockFallbackResumes is incremented.
        JSONArray targets = push.optJSONArray("targets");
        boolean anyPlaying = false;
        if (targets != null) {
            for (int index = 0; index < targets.length(); index++) {
                JSONObject target = targets.optJSONObject(index);
                anyPlaying |= target != null && target.optBoolean("video_playing");
            }
        }
        SourcePreviewSyncPolicy.Decision current = sync.target(now, localPosition());
        if (anyPlaying && !current.usable() && prepared && player != null) {
            try {
                if (!started || !player.snapshotNow().playWhenReady) {
                    started = true;
                    clockFallbackResumes++;
                    playMirror(false);
                }
            } catch (RuntimeException e) { state = "UNAVAILABLE"; }
        }
    }

    /**
     * Asks the policy for a decision from the current local position and whether rate changes are
     * supported, and records its reason as skipReason.
     */
    private void applyReference() {
        if (closed || !prepared || player == null) return;
        long now = SystemClock.elapsedRealtime();
        SourcePreviewSyncPolicy.Decision decision = sync.decide(
                now, localPosition(), localRate.supported());
        skipReason = decision.reason;
        if (!decision.usable()) {
            // FOLLOW_INTERVAL still mirrors loop and play/pause from the current target, touching
            // play state only when it differs from the player's playWhenReady. Every other
            // unusable reason just restores the normal rate.
            if ("FOLLOW_INTERVAL".equals(decision.reason)) {
                SourcePreviewSyncPolicy.Decision current = sync.target(now, localPosition());
                if (current.usable()) try {
                    player.setLoop(current.loop);
                    if (current.playing != player.snapshotNow().playWhenReady) {
                        if (current.playing) player.play(); else player.pause();
                        state = current.playing ? "PLAYING" : "PAUSED";
                    }
                } catch (RuntimeException | LinkageError e) { state = "UNAVAILABLE"; }
            } else restoreNormalRate();
            return;
        }
        lastTargetMs = decision.target;
        lastDriftMs = decision.drift;
        lastReferenceAgeMs = decision.age;
        try {
            // The speed is reset to 1.0 before seeking, and the follow stops if that fails. After
            // the seek, the decision is passed to settle() before loop, speed and play state are
            // applied.
            if ("seek".equals(decision.action)) {
                if (!setLocalSpeed(1.0F)) return;
                player.seekExact(decision.target);
                seekRequests++;
                decision = SourcePreviewSyncPolicy.settle(decision, false);
            }
            player.setLoop(decision.loop);
            // A paused target always uses rate 1.0. Returning on a failed speed change skips
            // sync.applied(), so the next tick retries.
            if (!setLocalSpeed(decision.playing ? decision.speed : 1.0F)) return;
            if (decision.playing) player.play();
            else player.pause();
            sync.applied(now);
            started = true;
            follows++;
            lastFollowMs = now;
            state = decision.playing ? "PLAYING" : "PAUSED";
        } catch (RuntimeException | LinkageError e) { state = "UNAVAILABLE"; }
    }

    /**
     * Returns -1 when unprepared, when there is no player or when the snapshot throws; snapshot()
     * reports any negative position as null.
     */
    private long localPosition() {
        try { return prepared && player != null ? player.snapshotNow().positionMs : -1L; }
        catch (RuntimeException e) { return -1L; }
    }

    /**
     * Refuses while the committed rate is uncertain. setRate is only called when the new speed
     * differs from the requested one by at least 0.001: a request of 1.0205 after 1.02 skips the
     * call but still commits and rearms expiry. A throwing setRate leaves the real rate unknown,
     * so the player is rebuilt.
     */
    private boolean setLocalSpeed(float speed) {
        if (localRate.uncertain()) return false;
        if (Math.abs(localRate.requested() - speed) >= 0.001F) {
            if (!localRate.supported()) return false;
            try { player.setRate(speed); }
            catch (RuntimeException e) {
                localRate.failed();
                reopen("LOCAL_RATE_SET_RESULT_UNKNOWN");
                return false;
            }
        }
        cancelRateExpiry();
        long generation = playerGeneration;
        localRate.committed(generation, speed, SystemClock.elapsedRealtime());
        // A speed other than 1.0 expires after 2000 ms. The task restores 1.0 only if the same
        // player and generation are still current and localRate says this ticket has expired.
        if (speed != 1.0F) {
            long ticket = localRate.ticket();
            final WallFileVideoPlayer owner = player;
            rateExpiry = () -> {
                if (!closed && player == owner && playerGeneration == generation &&
                        localRate.expired(generation, ticket,
                                SystemClock.elapsedRealtime())) {
                    restoreNormalRate();
                }
            };
            main.postDelayed(rateExpiry, 2000L);
        }
        return true;
    }

    private void cancelRateExpiry() {
        if (rateExpiry != null) main.removeCallbacks(rateExpiry);
        rateExpiry = null;
    }

    /**
     * Returns once 1.0 is committed. If that failed because the rate became uncertain, the player
     * is reopened; if it failed only because rate changes are unsupported, nothing more is done.
     */
    private void restoreNormalRate() {
        if (closed || !prepared || player == null || setLocalSpeed(1.0F)) return;
        if (localRate.uncertain()) reopen("NORMAL_RATE_RESTORE_UNKNOWN");
    }

    private void reopen(String reason) {
        skipReason = reason;
        open();
    }

    /**
     * Makes the policy wait for the given control revision. Only loop or once is stored as the
     * mode; replay seeks a copy-mode preview with no accepted reference back to 0 and plays it.
     */
    void explicitControl(String mode, long revision, boolean wall) {
        if (closed || !video) return;
        this.wall = wall;
        sync.requireRevision(revision);
        skipReason = "WAIT_CONTROL_REVISION";
        restoreNormalRate();
        if ("loop".equals(mode) || "once".equals(mode)) {
            this.mode = mode;
        }
        if (!wall && !referenceSeen) playMirror("replay".equals(mode));
    }

    /**
     * Plays without any reference. Looping follows the stored mode, and a replay first submits a
     * seek to 0.
     */
    private void playMirror(boolean replay) {
        if (!prepared || player == null || closed) return;
        try {
            player.setLoop("loop".equals(mode));
            if (replay) {
                player.seekExact(0L);
                seekRequests++;
            }
            player.play();
            state = "PLAYING";
        } catch (RuntimeException e) { state = "UNAVAILABLE"; }
    }

    /**
     * Each of the six fields must be a finite whole number, so a position_ms of 1500.5 or a string
     * "1500" rejects the reference. Then 0 ≤ position ≤ duration, duration > 0, age between 0 and
     * 2500 ms, epoch and sequence positive, revision non-negative, and playing and loop real
     * booleans.
     */
    private static boolean validReference(JSONObject push) {
        if (push == null || !Boolean.TRUE.equals(push.opt("valid"))) return false;
        // References the policy classifies as transient buffering from the playing and play_intent
        // values are rejected before any field checks.
        if (SourcePreviewSyncPolicy.transientBuffering(push.opt("playing"),
                push.opt("play_intent"))) return false;
        String[] fields = {"age_ms", "playback_epoch", "sequence",
                "position_ms", "duration_ms", "control_revision"};
        for (String field : fields) {
            Object value = push.opt(field);
            if (!(value instanceof Number)) return false;
            Number number = (Number) value;
            double decimal = number.doubleValue();
            if (!Double.isFinite(decimal) || decimal != number.longValue()) return false;
        }
        long position = push.optLong("position_ms", -1L);
        long duration = push.optLong("duration_ms", 0L);
        long age = push.optLong("age_ms", -1L);
        return position >= 0L && duration > 0L && position <= duration &&
                age >= 0L && age <= 2500L &&
                push.optLong("playback_epoch") > 0L && push.optLong("sequence") > 0L &&
                push.optLong("control_revision", -1L) >= 0L &&
                push.opt("playing") instanceof Boolean &&
                push.opt("loop") instanceof Boolean;
    }

    /**
     * Rate and sync state are reset before the release attempt. If the release is incomplete or
     * throws, the view and player reference stay in place and false is returned, so open() will
     * not stack a second player.
     */
    private boolean releasePlayer() {
        prepared = false;
        cancelRateExpiry();
        localRate.released();
        sync.resetPlayer();
        if (player != null) {
            try {
                WallFileVideoPlayer.ReleaseResult result = player.release();
                releaseKnown &= result.complete;
            } catch (RuntimeException | LinkageError | OutOfMemoryError e) {
                releaseKnown = false;
            }
            if (!releaseKnown) {
                state = "LOCAL_RELEASE_UNKNOWN";
                return false;
            }
            removeView(player.view());
            player = null;
        }
        return releaseKnown;
    }

    /**
     * closed is set first so posted decode, listener and expiry tasks bail out.
     * removeCallbacksAndMessages(null) clears the follow loop and any pending rate expiry before
     * the player is released and the bitmap recycled.
     */
    void close() {
        closed = true;
        if (imageCancellation != null) imageCancellation.cancel();
        sync.unavailable();
        main.removeCallbacksAndMessages(null);
        releasePlayer();
        if (image != null) image.setImageDrawable(null);
        if (imageBitmap != null) {
            imageBitmap.recycle();
            imageBitmap = null;
        }
    }

    /**
     * The local position is read between two clock samples, so the recorded query window bounds
     * when it was taken. The current target is computed at the later sample. Any exception in the
     * put chain is swallowed, so keys added before it are still returned.
     */
    JSONObject snapshot() {
        JSONObject summary = new JSONObject();
        long sampleBegin = SystemClock.elapsedRealtime();
        long position = localPosition();
        long sampleEnd = SystemClock.elapsedRealtime();
        SourcePreviewSyncPolicy.Decision current = sync.target(sampleEnd, position);
        try {
            summary.put("state", state)
                    .put("prepared", prepared)
                    .put("wall", wall)
                    .put("follows", follows)
                    .put("last_follow_ms", lastFollowMs)
                    .put("required_revision", sync.requiredRevision())
                    .put("sequence", sync.sequence())
                    .put("receiver_control_requests", 0)
                    .put("clock_fallback_resumes", clockFallbackResumes)
                    .put("clock_fallback_scope",
                            "PREVIEW_ONLY_ACTUAL_AUDIENCE_PLAYING_NO_POSITION_INVENTION")
                    .put("interval_ms", 2000L)
                    .put("muted", true)
                    .put("position_is_presentation", false)
                    .put("sample_query_begin_ms", sampleBegin)
                    .put("sample_elapsed_ms", sampleEnd)
                    .put("local_position_ms", position < 0L ? JSONObject.NULL : position)
                    .put("position_ms", position < 0L ? JSONObject.NULL : position)
                    .put("reference_kind", referenceKind)
                    .put("reference_age_ms", sync.referenceAge(sampleEnd) < 0L ?
                            JSONObject.NULL : sync.referenceAge(sampleEnd))
                    .put("current_reference_valid", current.usable())
                    .put("current_reference_reason", current.reason)
                    .put("current_reference_target_ms",
                            current.usable() ? current.target : JSONObject.NULL)
                    .put("current_drift_ms", current.usable() ? current.drift : JSONObject.NULL)
                    .put("last_target_position_ms", lastTargetMs < 0L ? JSONObject.NULL : lastTargetMs)
                    .put("last_drift_ms", lastTargetMs < 0L ? JSONObject.NULL : lastDriftMs)
                    .put("last_follow_reference_age_ms", lastReferenceAgeMs < 0L ?
                            JSONObject.NULL : lastReferenceAgeMs)
                    .put("skip_reason", skipReason)
                    .put("seek_requests", seekRequests)
                    .put("seek_completed", JSONObject.NULL)
                    .put("seek_pending", JSONObject.NULL)
                    .put("seek_semantics", "API_SUBMITTED_NO_COMPLETION_OR_PRESENTATION_ACK")
                    .put("player_generation", playerGeneration)
                    .put("rate_supported", localRate.supported())
                    .put("local_rate_uncertain", localRate.uncertain())
                    .put("requested_local_speed", localRate.requested())
                    .put("local_release_known", releaseKnown)
                    .put("view_width", getWidth())
                    .put("view_height", getHeight())
                    .put("attached", isAttachedToWindow())
                    .put("backend", player == null ? JSONObject.NULL :
                            player.snapshotNow().engine)
                    .put("backend_snapshot", player == null ? JSONObject.NULL :
                            player.snapshotDebugNow().toJson())
                    .put("backend_output_evidence", player == null ? JSONObject.NULL :
                            player.nativeOutputEvidenceNow());
        } catch (Exception ignored) {}
        return summary;
    }
}
