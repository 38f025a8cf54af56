package com.evvevel.app;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.SystemClock;

import androidx.activity.ComponentActivity;
import java.lang.ref.WeakReference;
import java.util.UUID;
import org.json.JSONObject;

/**
 * Activity that plays relay video and applies rate and seek sync corrections to it; the static
 * entry points find the live instance through debugCliActivity.
 */
public class MediaContentActivity extends ComponentActivity {
    /**
     * Weak so this static field never keeps a finished activity alive; every reader must handle a
     * null result.
     */
    private static volatile WeakReference<MediaContentActivity> debugCliActivity = new WeakReference<>(null);
    /**
     * Random per class load and reported as player_epoch, so identifiers from an earlier load
     * cannot match this one.
     */
    private static final String RELAY_PLAYER_EPOCH = UUID.randomUUID().toString();

    private volatile MediaPlayer relayPlayer;
    private volatile long relayPlayerGeneration;
    private volatile WallFileVideoPlayer wallPlayer;
    private volatile float relaySyncSpeed = 1.0f;
    private volatile boolean relaySyncSpeedUnsupported;
    private volatile boolean relaySyncRestorePending;
    private volatile String relaySyncRateState = "NORMAL";
    private boolean relaySyncRateUncertain;
    private long relaySyncRateExpiresNs;
    private long relaySyncSequence;
    private String relaySyncGroup;
    private long relaySyncGroupGeneration;
    private SyncSeek pendingSyncSeek;
    private SyncSeek lastSyncSeek;
    private DebugSeekTrace debugSyncSeek;
    private String debugSyncSeekObserverState = "NOT_INSTALLED";
    private long debugSyncRateSequence;
    private long debugSyncRateRequestNs;
    private float debugSyncRateRequestedSpeed = 1f;
    private String debugSyncRateOutcome = "NOT_REQUESTED";
    private volatile boolean destroyed;
    private VideoPreviewPlayback playback = new VideoPreviewPlayback(true);
    private String kind;
    private boolean resumed;
    private WallProtocol.Assignment relayWall;
    private long relayRequestId;
    private boolean relayLocalOnly;

    /**
     * Applies one rate or seek correction to the relay player and returns a JSON result; every
     * rejection is a syncFailure code, and any exception becomes PLAYER_CORRECTION_UNKNOWN.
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
            // Checks speed before the staleness checks so a bad speed always reports
            // INVALID_SYNC_SPEED; a non-number becomes NaN and fails isFinite. The range allows at
            // most a 3% change.
            if ("rate".equals(command.optString("action"))) {
                Object rawSpeed = command.opt("speed");
                double speed = rawSpeed instanceof Number ? ((Number) rawSpeed).doubleValue()
                        : Double.NaN;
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
                // Age of the reference point on the elapsed-realtime clock. It must fall within 0
                // to 2.5 s, so a timestamp in the future or an old command is stale.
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
                // A new group or group generation restarts the sequence count. This happens even
                // if the command then fails.
                if (!group.equals(activity.relaySyncGroup) || groupGeneration != activity.relaySyncGroupGeneration) {
                    activity.relaySyncGroup = group;
                    activity.relaySyncGroupGeneration = groupGeneration;
                    activity.relaySyncSequence = 0;
                }
                // Within one group, sequences must strictly increase, so duplicates and reordered
                // commands are rejected.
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
                // Rechecks every authority right before state is changed, since the earlier checks
                // and player queries may be outdated.
                if (!syncRpcCurrent() || !permit.current()
                        || !RelayControlServer.localVideoSyncRevisionCurrent(owner, requestId, revision)
                        || activity.relayPlayer != player || !localVideoSyncCurrent(
                                owner, requestId, playerEpoch, playerGeneration)) {
                    return syncFailure("SYNC_CHANGED");
                }
                // The sequence is used up before the correction runs, so a failed rate or seek
                // still blocks that number and a retry needs a higher one.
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
                    boolean speedApplied = false;
                    // Once set, every later rate command fails without touching the player; no
                    // line in this class clears it.
                    if (activity.relaySyncSpeedUnsupported) {
                        return syncFailure("SPEED_UNSUPPORTED");
                    }
                    try {
                        PlaybackParams params = player.getPlaybackParams();
                        params.setSpeed(speed);
                        // Last check before the player is changed; getPlaybackParams ran after the
                        // previous check.
                        if (!player.isPlaying() || !syncRpcCurrent() || !permit.current()
                                || !RelayControlServer.localVideoSyncRevisionCurrent(owner, requestId, revision)
                                || activity.relayPlayer != player
                                || !activity.playback.desiredPlaying() || !activity.resumed) {
                            return syncFailure("SYNC_CHANGED");
                        }
                        // Set just before setPlaybackParams so the catch can tell a throw from the
                        // set call, where the rate may have changed, from a throw earlier, where
                        // the player was untouched.
                        speedApplied = true;
                        player.setPlaybackParams(params);
                        activity.relaySyncSpeed = speed;
                        activity.relaySyncRestorePending = false;
                        activity.relaySyncRateState = "RATE_REQUEST_RETURNED";
                        activity.relaySyncRateUncertain = false;
                        // Normal speed has no expiry; any other accepted speed is recorded as
                        // expiring 2.5 s from now.
                        activity.relaySyncRateExpiresNs = speed == 1f ? 0
                                : SystemClock.elapsedRealtimeNanos() + 2_500_000_000L;
                    } catch (RuntimeException e) {
                        // The player rejected the speed change; remember it and schedule a restore to normal rate.
                        activity.relaySyncSpeedUnsupported = true;
                        activity.relaySyncRateState = "SPEED_UNSUPPORTED";
                        // A restore is only scheduled if the rate may have changed now or an
                        // earlier non-normal speed is still in effect.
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
                    // Rejects positions whose addition of the age in ms would overflow a long.
                    if (requestedMs < 0 || duration <= 0 || requestedMs > Long.MAX_VALUE
                            - ageNs / 1_000_000L) {
                        return syncFailure("INVALID_SYNC_POSITION");
                    }
                    // Projects the position forward by the command's age. Example: position_ms
                    // 10000 aged 300 ms gives 10300; a looping 8000 ms clip wraps to 2300, and a
                    // non-looping one clamps to 8000.
                    long target = requestedMs + ageNs / 1_000_000L;
                    target = player.isLooping() ? target % duration : Math.min(target, duration);
                    // A seek first marks and tries a return to normal rate, so a correction speed
                    // does not carry across the jump.
                    activity.relaySyncRestorePending = true;
                    activity.restoreRelaySyncSpeedIfPlaying();
                    // Checks again because the rate restore just called into the player.
                    if (!player.isPlaying() || !syncRpcCurrent() || !permit.current()
                            || !RelayControlServer.localVideoSyncRevisionCurrent(owner, requestId, revision)
                            || !activity.resumed || !activity.playback.desiredPlaying()
                            || activity.relayPlayer != player || !localVideoSyncCurrent(
                                    owner, requestId, playerEpoch, playerGeneration)) {
                        return syncFailure("SYNC_CHANGED");
                    }
                    // Only one seek may be in flight, and both the transaction and the debug trace
                    // must be idle.
                    if (activity.pendingSyncSeek != null) {
                        return syncFailure("SEEK_ALREADY_PENDING");
                    }
                    if (activity.debugSyncSeek != null && activity.debugSyncSeek.pending) {
                        return syncFailure("SEEK_ALREADY_PENDING");
                    }
                    SyncSeek pending = new SyncSeek(player, playerGeneration, sequence, revision,
                            permit, SystemClock.elapsedRealtimeNanos(), true);
                    // Kept after the pending slot clears so observations can still report the last
                    // transaction.
                    activity.lastSyncSeek = pending;
                    activity.pendingSyncSeek = pending;
                    long seekSerial;
                    try {
                        // Phase marks record how far the pause got, so a snapshot taken after a
                        // throw shows where it stopped.
                        pending.pauseEntered = true;
                        pending.phase = "PAUSE_ENTERED";
                        player.pause();
                        pending.phase = "PAUSE_REQUEST_RETURNED";
                        // Order matters. Lost ownership cancels the seek. Lost control authority
                        // leaves the player paused, awaiting new control. An expired RPC resumes
                        // playback.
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
                        seekSerial = activity.debugSeekBegin("SYNC", target, sequence, revision, permit);
                        pending.seekSerial = seekSerial;
                    } catch (RuntimeException | LinkageError | OutOfMemoryError e) {
                        activity.resumeSyncSeek(pending, "NATIVE_THROW_SAME_OWNED_PLAYER", false);
                        return syncFailure("PLAYER_CORRECTION_UNKNOWN");
                    }
                    try {
                        try {
                            player.seekTo(target, MediaPlayer.SEEK_CLOSEST);
                        } catch (Throwable e) {
                            activity.debugSeekReturned(seekSerial, true);
                            throw e;
                        }
                        activity.debugSeekReturned(seekSerial, false);
                        pending.phase = "SEEK_RETURNED_AWAIT_CURRENT_CALLBACK";
                    } catch (RuntimeException | LinkageError | OutOfMemoryError e) {
                        activity.resumeSyncSeek(pending, "NATIVE_THROW_SAME_OWNED_PLAYER", false);
                        return syncFailure("PLAYER_CORRECTION_UNKNOWN");
                    }
                    // Success means the seek was requested, not that it finished; the transaction
                    // waits for the player's callback.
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

    static JSONObject debugLocalVideoSyncSnapshot() {
        return syncFailure("DEBUG_ONLY");
    }

    /**
     * Reports a fresh sample of the relay player. Anything but a local-only wall video returns
     * NOT_WALL_VIDEO.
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
            // Control identity is read before and after sampling, and the sample is discarded if
            // either revision moved, so the position always pairs with the revisions reported.
            long[] before = RelayControlServer.localVideoSyncDebugIdentity(activity.relayRequestId);
            if (player == null || generation <= 0 || before == null || !activity.playback.isPrepared()) {
                return syncFailure("PLAYER_NOT_CURRENT");
            }
            // Timestamps bracket getCurrentPosition, giving the window in which the position was
            // taken.
            long start = SystemClock.elapsedRealtimeNanos();
            int position = player.getCurrentPosition();
            long end = SystemClock.elapsedRealtimeNanos();
            int duration = player.getDuration();
            boolean playing = player.isPlaying();
            boolean looping = player.isLooping();
            Object speed = JSONObject.NULL;
            // Speed queries can throw; speed is then reported as null.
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

}
