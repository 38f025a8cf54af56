package com.evvevel.app;
import android.os.SystemClock;

import androidx.activity.ComponentActivity;
import java.lang.ref.WeakReference;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaContentActivity extends ComponentActivity {
    /**
     * This is generated once per class load, so an epoch from an earlier process never matches.
     */
    private static final String RELAY_PLAYER_EPOCH = UUID.randomUUID().toString();
    private static volatile WeakReference<MediaContentActivity> debugCliActivity =
            new WeakReference<>(null);

    private String kind;
    private boolean resumed;
    private volatile boolean destroyed;
    private VideoPreviewPlayback playback = new VideoPreviewPlayback(true);
    private boolean relayLocalOnly;
    private long relayRequestId;
    private volatile long relayPlayerGeneration;
    private WallProtocol.Assignment relayWall;
    private volatile float relaySyncSpeed = 1f;
    private volatile String relaySyncRateState = "NORMAL";
    private volatile boolean relaySyncSpeedUnsupported, relaySyncRestorePending;
    private boolean relaySyncRateUncertain, wallRateCallInFlight;
    private String relaySyncGroup, relaySyncRateOwner;
    private long relaySyncGroupGeneration, relaySyncSequence;
    private long relaySyncRateReceivedNs, relaySyncRateAnchorNs, relaySyncRateExpiresNs;
    private volatile WallFileVideoPlayer wallPlayer;
    private long debugSyncRateRequestNs;
    private long debugSyncRateSequence;
    private float debugSyncRateRequestedSpeed = 1f;
    private String debugSyncRateOutcome = "NOT_REQUESTED";

        /**
         * Applies one relay sync result (a "rate" or "seek" action) to the file wall player. Every
         * rejection returns a syncFailure code and leaves the player untouched. Ownership and
         * player identity are checked again around each step because the player can change between
         * checks.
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
            // The reference must be between 0 and 2.5 s old, measured on the elapsed-realtime
            // clock.
            long ageNs = nowNs - targetNs;
            WallFileVideoPlayer wall = wallPlayer;
            if (!epoch.equals(permit.playerEpoch()) || generation != permit.playerGeneration() ||
                    sequence <= 0 || targetNs <= 0 || ageNs < 0 || ageNs > 2_500_000_000L ||
                    uncertaintyMs < 0 || uncertaintyMs > 1000 ||
                    !wallOwnedCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit)) {
                return syncFailure("STALE_SYNC_REFERENCE");
            }
            // Rate-only players accept 0.5 to 1.5 but never a seek. They also need the event time
            // to fall between the target time and now.
            boolean neutralRateSupported = wall.rateOnlySyncSupported();
            if (neutralRateSupported &&
                    (eventNs <= 0 || targetNs > eventNs || eventNs > nowNs)) {
                return syncFailure("STALE_SYNC_REFERENCE");
            }
            if (!neutralRateSupported &&
                    !wallCorrectionCurrent(
                            wall, owner, requestId, epoch, generation, sampleRevision, permit)) {
                return syncFailure("STALE_SYNC_REFERENCE");
            }
            // A new group or group generation restarts sequence numbering, so its first positive
            // sequence is accepted.
            if (!syncGroup.equals(relaySyncGroup) || groupGeneration != relaySyncGroupGeneration) {
                relaySyncGroup = syncGroup;
                relaySyncGroupGeneration = groupGeneration;
                relaySyncSequence = 0;
            }
            // Duplicate and out-of-order sequences within a group are rejected.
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
                // Speed 1.0 on a rate-only player counts as neutral. It is allowed even after the
                // rate was marked unsupported, or while the player is not playing, so the player
                // can always be brought back to normal.
                boolean neutral = neutralRateSupported && speed == 1f;
                if (relaySyncSpeedUnsupported && !neutral) return syncFailure("SPEED_UNSUPPORTED");
                if (!neutral && (!snapshot.prepared || !snapshot.isPlaying || !snapshot.playWhenReady ||
                        !wallCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit))) {
                    return syncFailure("PLAYER_NOT_PLAYING");
                }
                if (!wallOwnedCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit)) {
                    return syncFailure("SYNC_CHANGED");
                }
                // The state is re-read just before setRate, because the player may have stopped or
                // been replaced since the first snapshot.
                WallFileVideoPlayer.Snapshot preRate = wall.snapshotNow();
                if (preRate.identity != wall.identity() || !neutral &&
                        (!preRate.prepared || !preRate.isPlaying || !preRate.playWhenReady ||
                        !wallCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit))) {
                    return syncFailure("PLAYER_NOT_PLAYING");
                }
                if (!wallOwnedCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit)) {
                    return syncFailure("SYNC_CHANGED");
                }
                // A zero lease means the event and target times give no usable lease, so a
                // non-neutral rate is refused.
                long rateLeaseNs = neutralRateSupported && !neutral
                        ? boundedWallRateLease(eventNs, targetNs, SystemClock.elapsedRealtimeNanos())
                        : 0;
                if (neutralRateSupported && !neutral && rateLeaseNs == 0) {
                    return syncFailure("STALE_SYNC_REFERENCE");
                }
                // The sequence is recorded before the player call, so a call that throws still
                // uses up this sequence and a retry with the same number is rejected.
                relaySyncSequence = sequence;
                debugSyncRateSequence = sequence;
                debugSyncRateRequestNs = SystemClock.elapsedRealtimeNanos();
                debugSyncRateRequestedSpeed = speed;
                debugSyncRateOutcome = "NOT_RETURNED";
                if (neutralRateSupported) {
                    relaySyncRateOwner = owner;
                    relaySyncRateReceivedNs = eventNs;
                    relaySyncRateAnchorNs = targetNs;
                }
                // An already accepted speed only renews the lease; the player is not called again.
                boolean sameRate = neutralRateSupported && !relaySyncRateUncertain &&
                        Float.compare(relaySyncSpeed, speed) == 0;
                if (sameRate) {
                    debugSyncRateOutcome = "SAME_ACCEPTED_FLOAT_LEASE_ONLY";
                } else {
                    // The in-flight flag makes restoreWallRate return at once while setRate is
                    // running.
                    try {
                        wallRateCallInFlight = true;
                        wall.setRate(speed);
                        debugSyncRateOutcome = "RETURNED";
                    }
                    catch (RuntimeException | LinkageError | OutOfMemoryError failure) {
                        debugSyncRateOutcome = "THREW_STATE_UNKNOWN";
                        if (!wallCurrent(wall, generation)) {
                            return syncFailure("SYNC_CHANGED_AFTER_RATE_THROW");
                        }
                        relaySyncSpeedUnsupported = true;
                        relaySyncRateUncertain = true;
                        relaySyncRestorePending = true;
                        relaySyncRateState = "RATE_SET_UNKNOWN";
                        relaySyncRateExpiresNs = neutralRateSupported ? rateLeaseNs
                                : SystemClock.elapsedRealtimeNanos() + 2_500_000_000L;
                        return syncFailure("SPEED_UNSUPPORTED");
                    }
                    finally {
                        wallRateCallInFlight = false;
                    }
                }
                // If ownership was lost during the call, the new speed is not recorded as current.
                if (!wallCurrent(wall, generation) ||
                        !RelayControlServer.localStopOwned(requestId, owner)) {
                    return syncFailure("SYNC_CHANGED_AFTER_RATE");
                }
                relaySyncSpeed = speed;
                relaySyncRateUncertain = false;
                relaySyncRestorePending = false;
                relaySyncRateState = sameRate ? "RATE_LEASE_RENEWED"
                        : "RATE_REQUEST_RETURNED";
                // Speed 1.0 needs no expiry. Otherwise the speed expires at the lease, or 2.5 s
                // from now when the player is not rate-only.
                relaySyncRateExpiresNs = speed == 1f ? 0 : neutralRateSupported ? rateLeaseNs
                        : SystemClock.elapsedRealtimeNanos() + 2_500_000_000L;
                if (neutralRateSupported) {
                    // If the lease already ran out while setRate was running, the normal rate is
                    // restored at once.
                    if (speed != 1f && SystemClock.elapsedRealtimeNanos() >= rateLeaseNs) {
                        relaySyncRestorePending = true;
                        restoreWallRate();
                    } else {
                        normalizeInactiveWallRate(wall, wall.snapshotNow());
                    }
                }
                state = relaySyncRateState;
            } else {
                if (!snapshot.prepared || !snapshot.isPlaying || !snapshot.playWhenReady) {
                    return syncFailure("PLAYER_NOT_PLAYING");
                }
                if (!wallCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit)) {
                    return syncFailure("SYNC_CHANGED");
                }
                long positionMs = result.getLong("position_ms");
                // Example: a position of 10_000 ms at an age of 1.2 s predicts 11_200 ms. A
                // looping 8_000 ms clip gives 3_200, and a non-looping one is clamped to 8_000.
                // The check on Long.MAX_VALUE keeps the sum from overflowing.
                long ageMs = ageNs / 1_000_000L;
                if (positionMs < 0 || snapshot.durationMs <= 0 ||
                        positionMs > Long.MAX_VALUE - ageMs) {
                    return syncFailure("INVALID_SYNC_POSITION");
                }
                long predicted = positionMs + ageMs;
                long target = snapshot.loop ? predicted % snapshot.durationMs : Math.min(predicted, snapshot.durationMs);
                // Return to the normal rate before requesting the seek.
                relaySyncRestorePending = true;
                restoreWallRate();
                snapshot = wall.snapshotNow();
                if (!snapshot.isPlaying || !snapshot.playWhenReady ||
                        !wallCorrectionCurrent(wall, owner, requestId, epoch, generation, sampleRevision, permit)) {
                    return syncFailure("SYNC_CHANGED");
                }
                // The sequence is only used up once the seek is about to be requested.
                relaySyncSequence = sequence;
                wallSeek("SYNC", target, sequence, sampleRevision);
                // This only reports that the seek was requested, not that the frame was shown.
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
     * This does nothing unless a restore is pending, a player exists and no rate call is in
     * flight.
     */
    private void restoreWallRate() {
        if (!relaySyncRestorePending || wallPlayer == null || wallRateCallInFlight) return;
        WallFileVideoPlayer wall = wallPlayer;
        // The generation is captured first so each later wallCurrent check detects a replaced
        // player.
        long generation = relayPlayerGeneration;
        wallRateCallInFlight = true;
        // This starts false so that, if rateOnlySyncSupported itself throws, the catch treats the
        // player as not rate-only.
        boolean neutralRateSupported = false;
        try {
            neutralRateSupported = wall.rateOnlySyncSupported();
            WallFileVideoPlayer.Snapshot snapshot = wall.snapshotNow();
            // Rate-only players restore only for the stored rate owner. Other players wait until
            // the activity is resumed and playback is both wanted and running.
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
            // resetRate is called only when the rate is not known to be 1.0 already.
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
            // Ownership is checked again after resetRate before 1.0 is recorded as the applied
            // speed.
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

    static JSONObject debugLocalVideoFrameProbe(String cliPlayerEpoch) {
        return syncFailure("DEBUG_ONLY");
    }

    private static JSONObject debugLocalVideoFrameProbeSample(float[][] grid) {
        // The weak reference does not keep the activity alive. It reads null once the activity is
        // collected.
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
            // The pixel copy sits between two snapshots. The sample is discarded if the backend
            // identity or either control revision changed while the copy was made.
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
            // The before and after snapshots are taken separately, which is why the result reports
            // snapshot_non_atomic.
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

}
