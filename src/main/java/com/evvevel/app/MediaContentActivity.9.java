package com.evvevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.activity.ComponentActivity;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaContentActivity extends ComponentActivity {
    private static volatile WeakReference<MediaContentActivity> debugCliActivity = new WeakReference<>(null);
    private static volatile WeakReference<MediaContentActivity> diagnosticsActivity = new WeakReference<>(null);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final ReceiverSmallWindow receiverSmallWindow = new ReceiverSmallWindow(this);
    private String kind; private VideoView video; private WallFileVideoPlayer wallReleaseUnknown; private volatile MediaPlayer relayPlayer;
    private volatile long relayPlayerGeneration;
    private ReceiverControlsView controls; private ImageView image; private ImageView pausedFrameView; private Bitmap displayedBitmap;
    private WallVideoSyncCoordinator.Permit debugSyncSeekPermit;
    private long mediaKindSequence;
    private long relayRequestId;
    private boolean relayLocalOnly;
    private volatile boolean relayOpeningOwned; private volatile boolean destroyed;
    private int restoredPosition; private VideoPreviewPlayback playback = new VideoPreviewPlayback(true);
    private final VideoPreviewPlayback.PausedFrameGate pausedFrameGate = new VideoPreviewPlayback.PausedFrameGate();
    /**
     * When no current position is available, 0 is passed with a false flag so positionForSave
     * decides from restoredPosition.
     */
    @Override protected void onSaveInstanceState(Bundle s) { super.onSaveInstanceState(s); Integer p = currentVideoPosition(); s.putInt("position", VideoPreviewPlayback.positionForSave(restoredPosition, p == null ? 0 : p, p != null)); s.putBoolean("playing", playback.desiredPlaying());
    }
    @Override protected void onDestroy() {
        // The wall player is released before wallReleaseUnknown is read, and a throwing
        // stopPlayback() also counts as unconfirmed, so either path leaves videoTerminalObserved
        // false.
        destroyed = true; receiverSmallWindow.close(); if (controls != null) controls.dispose(); cancelSyncSeek("ACTIVITY_DESTROYED"); debugSyncSeekPermit = null; releaseWallPlayer(); boolean videoTerminalObserved = wallReleaseUnknown == null; if (video != null) try { video.stopPlayback(); } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) { videoTerminalObserved = false; }
        // Each static slot is cleared only while it still points at this instance, so a newer
        // activity's registration survives this one's teardown. Views drop their drawables before
        // the bitmap is recycled, so nothing draws a recycled bitmap.
        relayPlayerGeneration = 0L; relayPlayer = null; if (!relayLocalOnly) ShareService.clearMediaKind(mediaKindSequence); if (debugCliActivity.get() == this) debugCliActivity = new WeakReference<>(null); if (diagnosticsActivity.get() == this) diagnosticsActivity = new WeakReference<>(null); pausedFrameGate.close(); if (pausedFrameView != null) pausedFrameView.setImageDrawable(null); discardPausedBitmap(); main.removeCallbacksAndMessages(null); decoder.shutdownNow(); if (image != null) image.setImageDrawable(null); if (displayedBitmap != null) displayedBitmap.recycle();
        // The release could not be confirmed; keep the release state retained.
        if (!videoTerminalObserved) retainReleaseUnknown();
        // "closed" is reported only when both the video stop and decoder shutdown are confirmed.
        // Otherwise the relay gets a cleanup-unknown event for the same request id.
        if (relayLocalOnly && relayOpeningOwned) {
            if (!videoTerminalObserved) RelayControlServer.localMediaCleanupUnknown(relayRequestId);
            else if (decoder.isTerminated()) RelayControlServer.localMediaEvent(relayRequestId, "closed", "none");
            else {
                // shutdownNow() does not wait for a running decode. This thread waits up to 5 s
                // off the main thread so onDestroy() never blocks, and it is a daemon so it cannot
                // keep the process alive.
                Thread tail = new Thread(() -> {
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
    protected boolean keepsVisiblePresentation() { return false; }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write "throw rethrow$(t)".
        throw (T) thrown;
    }

    private static final class WallVideoView extends VideoView {
        WallVideoView(Context context) { super(context); }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Take the offered size exactly instead of VideoView's aspect-preserving measure.
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        }
    }


    static final class WallRateLease {
        private WallRateLease() {}
        static long deadline(long sampledNs, long heldUptimeMs, long held) {
            // Inputs must satisfy 0 < heldUptimeMs <= sampledNs <= held, all in one unit, or no
            // lease (0) is granted.
            if (sampledNs <= 0 || heldUptimeMs <= 0 || heldUptimeMs > sampledNs || sampledNs > held) return 0;
            // A hold at least 2_500_000_000 units old has already expired.
            if (held - heldUptimeMs >= 2_500_000_000L) return 0;
            // Saturate instead of overflowing near Long.MAX_VALUE.
            long sampledExpiry = sampledNs > Long.MAX_VALUE - 2_500_000_000L
                    ? Long.MAX_VALUE : sampledNs + 2_500_000_000L;
            long heldExpiry = heldUptimeMs > Long.MAX_VALUE - 2_500_000_000L
                    ? Long.MAX_VALUE : heldUptimeMs + 2_500_000_000L;
            // Since heldUptimeMs <= sampledNs, this is the hold time plus the window. Example:
            // held 2_000_000_000, heldUptimeMs 1_000_000_000, sampledNs 1_200_000_000 gives
            // 3_500_000_000.
            long deadline = Math.min(sampledExpiry, heldExpiry);
            return deadline > held ? deadline : 0;
        }
    }

    static final class WallFileTransform {
        final double scaleX, scaleY, translateX, translateY; final int fitX, fitY, fitWidth, fitHeight;
        private WallFileTransform(double sx, double sy, double tx, double ty, int fx, int fy, int fw, int fh) {
            scaleX = sx; scaleY = sy; translateX = tx; translateY = ty; fitX = fx; fitY = fy; fitWidth = fw; fitHeight = fh;
        }
        static WallFileTransform create(WallVideoPlan plan, double sourceAspect, int width, int height) {
            if (plan == null || !Double.isFinite(sourceAspect) || sourceAspect <= 0 || width <= 0 || height <= 0) throw new IllegalArgumentException("wall fit");
            double containerAspect = width / (double) height;
            int fitWidth; int fitHeight;
            // Letterbox the source inside the container, centred. Example: 1920x1080 with aspect
            // 4/3 gives fit 1440x1080 at x 240, y 0.
            if (containerAspect > sourceAspect) {
                // Math.max(1, ...) keeps the fit size non-zero for the divisions below.
                fitHeight = height; fitWidth = Math.max(1, (int) Math.round(height * sourceAspect));
            } else { fitWidth = width; fitHeight = Math.max(1, (int) Math.round(width / sourceAspect)); }
            int fitX = (width - fitWidth) / 2; int fitY = (height - fitHeight) / 2;
            // Rescale the plan from the fitted rectangle to the full container. In the 1920x1080
            // example with plan scale 1 and translate 0, sx = 1920/1440 ≈ 1.333, sy = 1, and tx =
            // -240 * 1.333 = -320.
            double sx = plan.scaleX * width / fitWidth; double sy = plan.scaleY * height / fitHeight;
            double tx = plan.translateX - fitX * sx; double ty = plan.translateY - fitY * sy;
            // Non-finite results, or scales and offsets beyond 1e8, are rejected rather than
            // returned.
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
        final long sequence, generation, startedNs;
        final boolean wasPlaying;
        final long deadlineNs;
        String phase = "PAUSE_NOT_ENTERED";

        String authority = "ORIGINAL_REFERENCE";
        MediaPlayer player;

        long revision, seekSerial, resumeNs, resumeReturnedNs;

        WallVideoSyncCoordinator.Permit permit;
        boolean overlap, callbackUnique, pauseEntered;
        SyncSeek(MediaPlayer p, long g, long s, long r, WallVideoSyncCoordinator.Permit e, long now, boolean playing) {
            player = p; generation = g; sequence = s; revision = r; permit = e; startedNs = now;
            // The correction deadline is 2_500_000_000 after now, in now's unit.
            deadlineNs = now + 2_500_000_000L;
            wasPlaying = playing;
        }
        /**
         * A finished correction drops its player and permit references so it cannot act on them
         * again.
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
            // The serial saturates at Long.MAX_VALUE. The 0 returned then is ignored by
            // returned(), which accepts only positive serials.
            if (serial == Long.MAX_VALUE) return 0;
            // A new seek overlaps if an earlier one is still pending or an earlier callback could
            // not be matched.
            overlap = pending || ambiguousOutstanding; pending = true; serial++; origin = seekOrigin;
            playerGeneration = player; sequence = command; this.revision = revision; this.group = group;
            this.groupGeneration = groupGeneration; requestedPosition = positionMs; requestNs = requestUptimeNs;
            callbackNs = returnNs = callbackSampleNs = 0; callbackPosition = -1; nativeOutcome = "NOT_RETURNED"; association = "PENDING_NOT_COMPLETED"; return serial;
        }
        void returned(long traceSerial, long uptimeNs, boolean threw) {
            if (traceSerial <= 0 || serial != traceSerial) return;
            returnNs = uptimeNs; nativeOutcome = threw ? "THREW_STATE_UNKNOWN" : "RETURNED_NOT_COMPLETED";
        }
        void complete(long player, long currentRevision, boolean canDisplay, long uptimeNs,
                long positionMs, long sampledNs, boolean playing) {
            // Callbacks from another player generation are ignored, as are callbacks before any
            // seek began.
            if (player != playerGeneration || serial <= 0) return; callbackCount++; callbackNs = uptimeNs;
            callbackPosition = positionMs; callbackSampleNs = sampledNs;
            callbackPlaying = playing;
            // The callback carries no command identity. It is linked only to a single
            // non-overlapping seek whose call returned normally under the same control revision,
            // and sync seeks also need canDisplay. Any other callback marks ambiguity, which
            // nothing in this class clears.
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

    static final class FrameProbePoints {
        static float[][] parse(String raw) {
            // Length is capped before parsing so oversized input is never handed to the JSON
            // parser.
            if (raw == null || raw.length() > 4096) throw new IllegalArgumentException("INVALID_FRAME_POINTS");
            try {
                JSONArray points = new JSONArray(raw); if (points.length() < 1 || points.length() > 24) throw new IllegalArgumentException("INVALID_FRAME_POINTS");
                // The result is axis-major: row 0 holds every x and row 1 every y, each in [0, 1],
                // for 1 to 24 points.
                float[][] values = new float[2][points.length()];
                for (int i = 0; i < points.length(); i++) {
                    if (!(points.get(i) instanceof JSONArray pair) || pair.length() != 2) throw new IllegalArgumentException("INVALID_FRAME_POINTS");
                    for (int axis = 0; axis < 2; axis++) { if (!(pair.get(axis) instanceof Number n)) throw new IllegalArgumentException("INVALID_FRAME_POINTS"); double value = n.doubleValue(); if (!Double.isFinite(value) || value < 0 || value > 1) throw new IllegalArgumentException("INVALID_FRAME_POINTS"); values[axis][i] = (float) value; }
                }
                return values;
            } catch (JSONException e) { throw new IllegalArgumentException("INVALID_FRAME_POINTS", e); }
        }
    }

    static final class DebugMediaTrace {
        private long generation;
        private String kind = "none";
        private String phase = "none";
        private String error = "UNKNOWN";
        private boolean destroyed;
        private Object token;

        /**
         * Each begin issues a fresh identity token, so marks and destroys from an earlier open are
         * rejected. The generation stops at Long.MAX_VALUE.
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

        synchronized boolean mark(Object generationToken, String nextPhase,
                String errorIdentity) {
            if (generationToken == null || generationToken != token || destroyed) return false;
            // A failure phase is sticky: once reached, only the same phase may be written again,
            // so a later success cannot overwrite it.
            if ((phase.endsWith("_failed") || "video_error".equals(phase))
                    && !phase.equals(nextPhase)) return false;
            phase = nextPhase;
            error = errorIdentity;
            return true;
        }

        synchronized void destroy(Object generationToken) {
            if (generationToken == null || generationToken != token) return;
            destroyed = true;
            // Only in-flight phases become abandoned. Finished and failed outcomes are kept after
            // destroy.
            if ("opening".equals(phase) || "image_decoding".equals(phase)
                    || "video_preparing".equals(phase)) {
                phase = "abandoned_before_outcome";
                error = "UNKNOWN";
            }
        }

        synchronized Snapshot snapshot() {
            return new Snapshot(generation, kind, phase, error, destroyed);
        }

        synchronized boolean current(Object generationToken, long traceGeneration) {
            // At Long.MAX_VALUE the generation no longer changes between opens, so no trace is
            // treated as current.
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
