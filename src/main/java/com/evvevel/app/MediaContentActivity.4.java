package com.evvevel.app;

import androidx.activity.ComponentActivity;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaContentActivity extends ComponentActivity {
    /**
     * Generated once per class load, so a restarted process reports a different player epoch than
     * any earlier one.
     */
    private static final String RELAY_PLAYER_EPOCH = UUID.randomUUID().toString();
    private VideoPreviewPlayback playback = new VideoPreviewPlayback(true);
    private volatile WallFileVideoPlayer wallPlayer;
    private volatile long relayPlayerGeneration;
    private String wallReleaseState = "NOT_RELEASED";
    private long wallSeekSequence;
    private long wallSeekRevision;
    /**
     * -1 means no seek position has been requested yet.
     */
    private long wallSeekPosition = -1L;
    private long wallSeekRequestNs;
    private long wallSeekReturnNs;
    private String wallSeekOrigin = "NONE";
    private String wallSeekOutcome = "NOT_REQUESTED";
    private volatile float relaySyncSpeed = 1f;
    private volatile boolean relaySyncSpeedUnsupported;
    private volatile String relaySyncRateState = "NORMAL";
    private float debugSyncRateRequestedSpeed = 1f;
    private long debugSyncRateSequence;
    private long debugSyncRateRequestNs;
    private String debugSyncRateOutcome = "NOT_REQUESTED";
    private boolean resumed;
    static final class WallRateLease {
        private WallRateLease() {}
        // Lease ends 2.5 s after the earlier of both timestamps (saturating); 0 when invalid or already expired.
        static long deadline(long anchorNs, long receivedNs, long nowNs) {
            // Rejects non-positive timestamps, a receipt later than the anchor, an anchor later
            // than now, and a receipt 2.5 s or more in the past.
            if (
                anchorNs <= 0L ||
                receivedNs <= 0L ||
                receivedNs > anchorNs ||
                anchorNs > nowNs ||
                nowNs - receivedNs >= 2_500_000_000L
            ) {
                return 0L;
            }
            // Saturate instead of adding, so that a timestamp near Long.MAX_VALUE cannot wrap to a
            // negative deadline.
            long controllerDeadline = anchorNs > Long.MAX_VALUE - 2_500_000_000L
                ? Long.MAX_VALUE
                : anchorNs + 2_500_000_000L;
            long senderDeadline = receivedNs > Long.MAX_VALUE - 2_500_000_000L
                ? Long.MAX_VALUE
                : receivedNs + 2_500_000_000L;
            // The guard above ensures receivedNs <= anchorNs, so the sender deadline is the
            // smaller one. Example: received 1.0 s, anchor 1.2 s, now 3.0 s gives min(3.7 s, 3.5
            // s) = 3.5 s.
            long deadline = Math.min(
                controllerDeadline,
                senderDeadline
            );
            return deadline > nowNs ? deadline : 0L;
        }
    }
    private long relaySyncRateAnchorNs;
    private long relaySyncRateReceivedNs;
    private long relaySyncRateExpiresNs;
    private boolean relaySyncRateUncertain;
    private JSONObject wallSeekSnapshot()
        throws JSONException {
        // Null means no seek has been recorded, and the caller tests the same condition before
        // calling.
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

    private boolean wallOwnedCorrectionCurrent(
        WallFileVideoPlayer player,
        String sessionId,
        long requestId,
        String playerEpoch,
        long playerGeneration,
        long controlRevision,
        WallVideoSyncCoordinator.Permit permit
    ) {
        // A null or non-correction permit short-circuits before the server-side revision lookup
        // runs.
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
    private boolean wallCorrectionCurrent(
        WallFileVideoPlayer player,
        String sessionId,
        long requestId,
        String playerEpoch,
        long playerGeneration,
        long controlRevision,
        WallVideoSyncCoordinator.Permit permit
    ) {
        // Adds the foreground conditions on top of ownership: the activity is resumed, playback is
        // prepared, and play is desired.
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
     * Forwards controllerExpiresNs as the lease anchor and anchorReceivedNs as the receive time.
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
    private JSONObject wallSample(
        String sessionId,
        long requestId,
        WallVideoSyncCoordinator.Permit permit,
        boolean debugOnly
    ) {
        try {
            // Read each volatile field once, so that every check and the snapshot refer to the
            // same player and generation.
            WallFileVideoPlayer player = wallPlayer;
            long generation = relayPlayerGeneration;
            // The revision pair is read before the snapshot and again after it, so a control
            // change during sampling can be detected. Debug requests use only the request identity
            // and skip the session and permit checks.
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
            WallFileVideoPlayer.FrameMetadata metadata = player.latestFrameMetadata();
            long[] end = debugOnly
                ? RelayControlServer.localVideoSyncDebugIdentity(requestId)
                : RelayControlServer.localVideoSyncRevisions(sessionId, requestId);
            // If the player, its identity or either revision changed between the two reads, the
            // sample is dropped rather than mixed across states.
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
            // Debug samples report the raw snapshot position. A negative observed position falls
            // back to the snapshot, and a position that is still negative is sent as null.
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

}
