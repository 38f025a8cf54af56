package com.evvevel.app;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.activity.ComponentActivity;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaContentActivity extends ComponentActivity {
    private static final Handler DEBUG_CLI_MAIN = new Handler(Looper.getMainLooper());
    private static volatile WeakReference<MediaContentActivity> debugCliActivity =
            new WeakReference<>(null);
    /**
     * Random per process, so an epoch and generation pair taken from another process never matches
     * this one.
     */
    private static final String RELAY_PLAYER_EPOCH = UUID.randomUUID().toString();
    /**
     * Head of a static list linked through releaseUnknownNext; every activity pushed by
     * retainReleaseUnknown stays strongly reachable from here.
     */
    private static MediaContentActivity releaseUnknownHead;
    /**
     * Holds a flag only while syncOnMain's posted task runs on main; a sample called directly on
     * main sees null, which syncRpcCurrent treats as current.
     */
    private static final ThreadLocal<AtomicBoolean> RELAY_SYNC_RPC = new ThreadLocal<>();

    private VideoPreviewPlayback playback = new VideoPreviewPlayback(true);
    private volatile boolean destroyed;
    private String kind;
    private WallProtocol.Assignment relayWall;
    private long relayRequestId;
    private boolean relayLocalOnly;
    private volatile float relaySyncSpeed = 1f;
    private volatile String relaySyncRateState = "NORMAL";
    private volatile boolean relaySyncSpeedUnsupported;
    private boolean relaySyncRateUncertain;
    private SyncSeek pendingSyncSeek;
    private volatile WallFileVideoPlayer wallPlayer;
    private volatile MediaPlayer relayPlayer;
    private volatile long relayPlayerGeneration;
    private MediaContentActivity releaseUnknownNext;
    private boolean resumed;

    private void cancelSyncSeek(String phase) {
        // The field is cleared before terminal() runs, so pendingSyncSeek is already null by the
        // time terminal() is called.
        SyncSeek seek = pendingSyncSeek;
        pendingSyncSeek = null;
        if (seek != null) {
            seek.terminal(phase);
        }
    }

    private void maintainSyncSeek() {
        SyncSeek seek = pendingSyncSeek;
        if (seek == null) {
            return;
        }
        // A lost owner cancels at once; a control that has only gone stale waits until the
        // deadline for new explicit authority before cancelling.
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
        // Same owner and current control but past the deadline: resume anyway with complete false.
        if (SystemClock.elapsedRealtimeNanos() >= seek.deadlineNs) {
            resumeSyncSeek(
                    seek,
                    "TIMEOUT_SAME_OWNED_PLAYER",
                    false
            );
        }
    }

    private void resumeSyncSeek(
            SyncSeek seek,
            String phase,
            boolean complete
    ) {
        // Only the seek still pending may resume; a callback or timeout that fires for a replaced
        // seek does nothing.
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
        // An unknown callback association with complete false only records the phase and leaves
        // the seek pending for maintainSyncSeek or a later callback.
        if (!complete
                && "CALLBACK_ASSOCIATION_UNKNOWN".equals(phase)) {
            seek.phase = phase;
            return;
        }
        MediaPlayer player = seek.player;
        // Cleared before start() so that whether start returns or throws, the seek is terminal and
        // never resumed twice.
        pendingSyncSeek = null;
        try {
            seek.resumeNs = SystemClock.elapsedRealtimeNanos();
            player.start();
            seek.resumeReturnedNs =
                    SystemClock.elapsedRealtimeNanos();
            seek.terminal("RESUME_REQUEST_RETURNED_" + phase);
        } catch (RuntimeException | LinkageError | OutOfMemoryError failure) {
            seek.terminal("RESUME_THROWN_STATE_UNKNOWN");
        }
    }

    private void transferSyncSeekForMode(
            String mode,
            long revision
    ) {
        SyncSeek seek = pendingSyncSeek;
        if (seek == null) {
            return;
        }
        // Only loop and once carry a pending seek across a mode change; any other mode cancels it.
        boolean explicitPlayback =
                "loop".equals(mode) || "once".equals(mode);
        if (!explicitPlayback) {
            cancelSyncSeek("EXPLICIT_CONTROL_SUPERSEDED");
            return;
        }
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
        // Serial 0 means no seek was issued, so it resumes with complete false under a phase that
        // does not hold the seek back.
        if (seek.seekSerial == 0) {
            resumeSyncSeek(
                    seek,
                    "NEW_EXPLICIT_MODE_NO_SEEK_ISSUED",
                    false
            );
            return;
        }
        // Resume only on a unique, non-overlapping callback; otherwise the seek stays pending for
        // a callback or the deadline.
        if (seek.callbackUnique && !seek.overlap) {
            resumeSyncSeek(
                    seek,
                    "NEW_EXPLICIT_MODE_UNIQUE_CALLBACK",
                    true
            );
        }
    }

    private void retainReleaseUnknown() {
        synchronized (MediaContentActivity.class) {
            releaseUnknownNext = releaseUnknownHead;
            releaseUnknownHead = this;
        }
    }
    static float[][] frameProbePoints(String relativeMediaUrl) {
        return FrameProbePoints.parse(relativeMediaUrl);
    }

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
        // Request ids must be positive; callers later match the running activity by this id.
        if (requestId <= 0) {
            throw new IllegalArgumentException("owned relay request required");
        }
        return createIntent(context, data, kind)
                .putExtra("com.evvevel.app.DEBUG_RELAY_LOCAL", true)
                .putExtra("com.evvevel.app.DEBUG_RELAY_REQUEST", requestId);
    }

    static boolean debugRelayStop(
            long requestId,
            String reason
    ) {
        return debugRelayStop(requestId, reason, false);
    }

    static boolean debugRelayStopOwned(
            long requestId,
            String reason
    ) {
        return debugRelayStop(requestId, reason, true);
    }

    private static boolean debugRelayStop(
            long requestId,
            String reason,
            boolean finiteAlreadyOwned
    ) {
        // Returns true once the task is posted, not once the activity has finished; every
        // condition is checked again on main because the activity or request may have changed
        // before the task runs.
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

    static boolean debugRelayMatches(long requestId) {
        // Off the main thread the answer is always false, since the fields it reads are updated on
        // main.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        MediaContentActivity activity = debugCliActivity.get();
        return activity != null
                && activity.relayLocalOnly
                && activity.relayRequestId == requestId
                && !activity.isFinishing();
    }

    static boolean debugRelayPlayback(
            long requestId,
            String owner
    ) {
        MediaContentActivity activity = debugCliActivity.get();
        Handler mainHandler = DEBUG_CLI_MAIN;
        // True only means the task was posted; syncRelayPlayback runs only if the request still
        // matches when it does.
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

    private static JSONObject syncOnMain(Supplier<JSONObject> sample) {
        // On the main thread the sample runs inline, because posting and then waiting on the latch
        // from main would block the very looper that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return sample.get();
        }
        AtomicBoolean rpcCurrent = new AtomicBoolean(true);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JSONObject> result = new AtomicReference<>();
        Handler mainHandler = DEBUG_CLI_MAIN;
        if (mainHandler == null || !mainHandler.post(() -> {
            try {
                RELAY_SYNC_RPC.set(rpcCurrent);
                if (rpcCurrent.get()) {
                    result.set(sample.get());
                }
            } catch (RuntimeException playerFailure) {
                result.set(syncFailure("PLAYER_CALL_UNKNOWN"));
            } finally {
                RELAY_SYNC_RPC.remove();
                // Counted down in finally so the waiter is released even when the sample throws an
                // Error that the catch does not take.
                done.countDown();
            }
        })) {
            return syncFailure("MAIN_UNAVAILABLE");
        }
        try {
            // The caller waits at most 750 ms; a late main thread gives MAIN_TIMEOUT, not a
            // blocked caller.
            if (!done.await(750, TimeUnit.MILLISECONDS)) {
                return syncFailure("MAIN_TIMEOUT");
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return syncFailure("INTERRUPTED");
        } finally {
            // Runs after every outcome, including a timeout, so a task that starts late skips the
            // sample, and one already running fails its syncRpcCurrent check and is not used.
            rpcCurrent.set(false);
        }
        JSONObject value = result.get();
        // A null result is reported as SAMPLE_CANCELLED, not returned as null.
        return value == null ? syncFailure("SAMPLE_CANCELLED") : value;
    }

    private static boolean syncRpcCurrent() {
        AtomicBoolean current = RELAY_SYNC_RPC.get();
        return current == null || current.get();
    }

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
            // A wall player, when present, is sampled through wallSample, not through the
            // MediaPlayer path.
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
                // beginNs and returnNs bracket only getCurrentPosition; returnNs is reported as
                // sampled_at_ns, and the gap between them bounds the query latency.
                long beginNs = SystemClock.elapsedRealtimeNanos();
                int position = player.getCurrentPosition();
                long returnNs = SystemClock.elapsedRealtimeNanos();
                int duration = player.getDuration();
                boolean playing = player.isPlaying();
                boolean loop = player.isLooping();
                Object speed = JSONObject.NULL;
                // Once getPlaybackParams has thrown, the flag stays set and later samples report
                // speed as JSON null without calling it again.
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
                // Revisions are read again after the player queries; a change in either entry
                // means a control landed mid-sample, so the sample is rejected rather than mixing
                // states.
                long[] revisionAfter =
                        RelayControlServer.localVideoSyncRevisions(
                                owner,
                                requestId
                        );
                // Negative position, non-positive duration or a backwards clock reading also
                // reject the sample.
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

    static JSONObject correctLocalVideo(
            String owner,
            long requestId,
            String playerEpoch,
            long playerGeneration,
            JSONObject command,
            WallVideoSyncCoordinator.Permit permit
    ) {
        // Stamps the correction with the current monotonic time taken here on the calling thread.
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
}
