/*
 * Wraps one backend video player behind the WallFileVideoPlayer interface and swaps the backend
 * when playback fails. prepare picks a VLC-based or Media3-based child, and the private bridge
 * listener watches that child's snapshots. An error, or a prepared Media3 player with no selected
 * video track, triggers a fallback posted to the main thread: the failed child is released, then
 * Media3 gives way to VLC, and VLC gives way to an FFmpeg-normalized temporary file played by
 * Media3. Mute, loop, rate, play intent and a pending seek live in fields so they can be replayed
 * onto each new child.
 */
package com.evvevel.app;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CompatibleFileVideoPlayer implements WallFileVideoPlayer {
    /**
     * 1.5 seconds: how long snapshotNow lets a Media3 child keep buffering over a complete cache
     * without a selected video track before falling back.
     */
    private static final long VIDEO_TRACK_WAIT_NS = 1_500_000_000L;
    /**
     * Shared by all instances, so conversions run one at a time in submission order; the daemon
     * thread does not keep the process alive.
     */
    private static final ExecutorService COMPATIBILITY = Executors.newSingleThreadExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "FlexGo-video-convert");
                thread.setDaemon(true);
                return thread;
            });

    private final Context context;
    private final Listener listener;
    private final Identity identity;
    private final FrameLayout output;
    private final IncomingStreamCache.Entry stream;
    private final boolean wallStream;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Cleared by release or a terminal failure; the bridge callbacks and the posted fallback check
     * it.
     */
    private boolean active = true;
    private boolean muted = true;
    private boolean loop;
    private boolean desiredPlaying;
    /**
     * True from requestFallback until a new child is set up; setters still store their values but
     * skip the child, and a second fallback is not queued.
     */
    private boolean fallingBack;
    /**
     * Set once the normalized file is playing; after that, child errors pass through instead of
     * starting another fallback.
     */
    private boolean converted;
    /**
     * Once set, adapt reports state ERROR with this code.
     */
    private String terminalError;
    /**
     * -1 means no seek is pending; otherwise the position waits here until a prepared child can
     * take it.
     */
    private long requestedSeek = -1L;
    private float rate = 1f;
    private Uri uri;
    private WallFileVideoPlayer child;
    /**
     * Signal of the conversion in flight; useConvertedVideo compares it by identity to discard
     * stale results.
     */
    private CancellationSignal conversion;
    private File temporaryVideo;
    private ReleaseResult released;
    /**
     * sampledAtNs of the first buffering snapshot seen over a complete cache; 0 means none yet,
     * and it is never reset.
     */
    private long completeInputSinceNs;

    /**
     * Without a stream entry, prepare always starts with Media3.
     */
    CompatibleFileVideoPlayer(Context context, long generation, Listener listener) {
        this(context, generation, listener, null);
    }

    CompatibleFileVideoPlayer(Context context, long generation, Listener listener,
            IncomingStreamCache.Entry stream) {
        this(context, generation, listener, stream, false);
    }

    CompatibleFileVideoPlayer(Context context, long generation, Listener listener,
            IncomingStreamCache.Entry stream, boolean wallStream) {
        // The handler, the FrameLayout and all the unsynchronized state below assume the main
        // looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("MAIN_ONLY");
        }
        if (context == null || listener == null) {
            throw new IllegalArgumentException("context/listener");
        }
        this.context = context;
        this.listener = listener;
        this.stream = stream;
        this.wallStream = wallStream;
        // Snapshots, frame metadata and probes are rebuilt with this identity, so listeners see
        // one player across backend swaps.
        identity = new Identity(UUID.randomUUID().toString(), generation);
        output = new FrameLayout(context);
    }

    @Override public Identity identity() { return identity; }
    @Override public boolean active() { return active; }
    @Override public View view() { return output; }

    /**
     * May succeed only once; a second call, a null uri or a released player throws.
     */
    @Override public void prepare(Uri uri) {
        if (!active || this.uri != null || uri == null) {
            throw new IllegalStateException("PREPARE_ONCE");
        }
        this.uri = uri;
        // Children get bridge, not listener, so their callbacks are filtered through the checks
        // below.
        child = stream != null && stream.useNativeOpening()
                ? new VlcFileVideoPlayer(context, identity.generation, bridge, stream,
                        stream.lowRateFfv1())
                : new Media3WallFileVideoPlayer(context, identity.generation, bridge, stream,
                        wallStream);
        attach();
        try {
            child.prepare(this.uri);
            child.setMuted(muted);
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            requestFallback(child, -1L);
        }
    }

    /**
     * Reports whether the current child reused earlier setup: Media3 asks the player, VLC reads
     * its reusedSelection flag.
     */
    boolean usedPrewarm() {
        return child instanceof Media3WallFileVideoPlayer prepared ? prepared.usedPrewarm()
                : child instanceof VlcFileVideoPlayer vlc && vlc.reusedSelection;
    }

    private void attach() {
        output.removeAllViews();
        output.addView(child.view(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The swap runs in a later main-thread message, so the caller, which may be the failed child's
     * own callback, finishes before that child is released.
     */
    private void requestFallback(WallFileVideoPlayer failed, long position) {
        if (fallingBack) {
            return;
        }
        fallingBack = true;
        main.post(() -> fallback(failed, position));
    }

    private void fallback(WallFileVideoPlayer failed, long position) {
        // A queued fallback is dropped if the wrapper was released or the child has already
        // changed.
        if (!active || child != failed) {
            return;
        }
        ReleaseResult oldRelease;
        try {
            oldRelease = failed.release();
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            reportFailure("PREVIOUS_BACKEND_RELEASE_UNKNOWN");
            return;
        }
        // No new backend is built unless the old one confirms a complete release; otherwise the
        // player ends in failure.
        if (!oldRelease.complete) {
            reportFailure("PREVIOUS_BACKEND_RELEASE_UNKNOWN");
            return;
        }
        // An explicit seek wins over the failure position, and 0 or -1 is not recorded. Example:
        // failure at 4200 ms with no pending seek sets requestedSeek to 4200, which snapshotNow
        // applies once the new child is prepared.
        if (requestedSeek < 0L && position > 0L) {
            requestedSeek = position;
        }
        // A VLC failure goes straight to conversion; only a Media3 failure tries VLC.
        if (failed instanceof VlcFileVideoPlayer) {
            convertVideo();
            return;
        }
        try {
            child = new VlcFileVideoPlayer(context, identity.generation, bridge, stream,
                    stream != null && stream.lowRateFfv1());
            // Cleared before configuring, so a failure of the new child can request its own
            // fallback.
            fallingBack = false;
            attach();
            configureChild(uri);
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            // If the constructor threw, child is still the released failed one and conversion
            // follows; if VLC was built but configuring it failed, a fresh fallback against it
            // ends in conversion.
            if (child == failed) {
                convertVideo();
            } else {
                requestFallback(child, position);
            }
        }
    }

    /**
     * Replays stored settings in the order prepare, mute, loop, rate, play, with rate only when
     * not 1; a stored seek is left for snapshotNow to apply after prepare.
     */
    private void configureChild(Uri uri) {
        child.prepare(uri);
        child.setMuted(muted);
        child.setLoop(loop);
        if (rate != 1f) {
            child.setRate(rate);
        }
        if (desiredPlaying) {
            child.play();
        }
    }

    private void convertVideo() {
        // With a stream entry the converter reads its descriptor uri, otherwise the uri given to
        // prepare.
        Uri source = stream == null ? uri : stream.descriptorUri();
        CancellationSignal signal = new CancellationSignal();
        conversion = signal;
        COMPATIBILITY.execute(() -> {
            File result = null;
            try {
                // IOException or OutOfMemoryError leave result null, which useConvertedVideo
                // reports as FILE_CONVERSION_FAILED.
                result = FfmpegMediaSupport.normalizeVideo(context, source, signal);
            } catch (IOException | OutOfMemoryError ignored) {
            }
            File owned = result;
            // If the main handler rejects the post, no one will take the file, so it is deleted
            // here.
            if (!main.post(() -> useConvertedVideo(signal, owned)) && owned != null) {
                //noinspection ResultOfMethodCallIgnored
                owned.delete();
            }
        });
    }

    private void useConvertedVideo(CancellationSignal signal, File file) {
        // A result arriving after release, after a newer conversion started, or after cancellation
        // is deleted and ignored.
        if (!active || conversion != signal || signal.isCanceled()) {
            if (file != null) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            return;
        }
        conversion = null;
        if (file == null) {
            reportFailure("FILE_CONVERSION_FAILED");
            return;
        }
        converted = true;
        // The wrapper owns this file until release deletes it.
        temporaryVideo = file;
        try {
            // No stream entry is passed, so the new player opens the local file directly.
            child = new Media3WallFileVideoPlayer(context, identity.generation, bridge);
            attach();
            fallingBack = false;
            configureChild(Uri.fromFile(file));
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            reportFailure("CONVERTED_PLAYBACK_FAILED");
        }
    }

    /**
     * Terminal: the wrapper goes inactive and pushes one final snapshot whose state is ERROR with
     * this code.
     */
    private void reportFailure(String code) {
        terminalError = code;
        fallingBack = false;
        active = false;
        listener.onSnapshot(this, adapt(child.snapshotNow()));
    }

    /**
     * Throws after release or a terminal failure, so control calls then fail loudly.
     */
    private WallFileVideoPlayer current() {
        if (!active || child == null) {
            throw new IllegalStateException("PLAYER_NOT_CURRENT");
        }
        return child;
    }

    /**
     * No texture while a fallback is pending or after release.
     */
    @Override public ObservedVideoTexture frameTexture() {
        return active && !fallingBack && child != null ? child.frameTexture() : null;
    }
    @Override public void play() {
        desiredPlaying = true;
        if (!fallingBack) {
            current().play();
        }
    }
    @Override public void pause() {
        desiredPlaying = false;
        if (!fallingBack) {
            current().pause();
        }
    }
    @Override public void setLoop(boolean loop) {
        this.loop = loop;
        if (!fallingBack) {
            current().setLoop(loop);
        }
    }
    @Override public void setMuted(boolean muted) {
        this.muted = muted;
        if (child != null && !fallingBack) {
            current().setMuted(muted);
        }
    }
    /**
     * Returns false during a fallback; throws if the player is not current.
     */
    @Override public boolean tryInitialSeek(long position) {
        return !fallingBack && current().tryInitialSeek(position);
    }
    @Override public boolean canArmBeforeFirstFrame() {
        // Only a VLC child qualifies.
        return active && !fallingBack && child instanceof VlcFileVideoPlayer;
    }
    @Override public boolean holdsSelectedOpeningFrame() {
        return active && !fallingBack && child != null
                && child.holdsSelectedOpeningFrame();
    }
    @Override public boolean holdOpeningFrameUntil(long deadline) {
        return active && !fallingBack && child != null
                && child.holdOpeningFrameUntil(deadline);
    }
    /**
     * Stored first; applied at once and cleared unless a fallback is pending, in which case
     * snapshotNow applies it to the next prepared child.
     */
    @Override public void seekExact(long position) {
        if (position < 0L) {
            throw new IllegalArgumentException("position");
        }
        requestedSeek = position;
        if (!fallingBack) {
            current().seekExact(position);
            requestedSeek = -1L;
        }
    }
    @Override public void setRate(float rate) {
        this.rate = rate;
        if (!fallingBack) {
            current().setRate(rate);
        }
    }
    @Override public void resetRate() { setRate(1f); }
    @Override public boolean rateOnlySyncSupported() {
        return active && !fallingBack && child != null
                && child.rateOnlySyncSupported();
    }
    @Override public double videoFrameRate() {
        return active && !fallingBack && child != null ? child.videoFrameRate() : 0d;
    }
    @Override public long observedFilePositionMs(Snapshot snapshot) {
        return active && !fallingBack && child != null
                ? child.observedFilePositionMs(snapshot) : -1L;
    }
    /**
     * During a fallback the snapshot reads as active BUFFERING, not prepared and not playing, so
     * listeners see a stall rather than the old child's failure.
     */
    private Snapshot adapt(Snapshot value) {
        boolean blank = fallingBack;
        boolean selectedSnapshot = converted
                && "MEDIA3_EXOPLAYER_1_8_1".equals(value.engine);
        // Blank forces active true even when the old child already reports inactive.
        return new Snapshot(identity, active && value.active || blank,
                value.prepared && !blank, terminalError != null ? "ERROR"
                : blank ? "BUFFERING" : value.state, value.positionMs, value.durationMs,
                value.isPlaying && !blank,
                desiredPlaying, loop, value.speed, value.queryBeginNs, value.sampledAtNs,
                value.pendingSeek, value.seekSerial, value.seekState,
                terminalError != null ? terminalError : value.errorCode, value.videoSize,
                value.decoderCounters, selectedSnapshot
                        ? "FFMPEG_COMPATIBLE_MEDIA3" : value.engine);
    }
    private Snapshot currentSnapshot(boolean diagnostics) {
        if (child == null) {
            throw new IllegalStateException("NOT_PREPARED");
        }
        return adapt(diagnostics ? child.snapshotDebugNow() : child.snapshotNow());
    }
    /**
     * Polling this also drives the fallback checks below, which run only before conversion and
     * while no fallback is pending.
     */
    @Override public Snapshot snapshotNow() {
        Snapshot value = currentSnapshot(false);
        if (active && !fallingBack && !converted
                && child instanceof Media3WallFileVideoPlayer
                && stream != null && stream.useNativeOpening()
                && !((Media3WallFileVideoPlayer) child).hasSelectedVideoTrack()) {
            // The snapshot returned is from the still-current child, adapted as blank since
            // fallingBack is now true.
            requestFallback(child, value.positionMs);
            return adapt(child.snapshotNow());
        }
        if (active && !fallingBack && !converted && !value.prepared
                && "BUFFERING".equals(value.state)
                && child instanceof Media3WallFileVideoPlayer
                && stream != null && stream.cache != null && stream.cache.complete()) {
            // Example: first seen at 10.0 s sampled time; a snapshot at 11.6 s gives a 1.6 s gap,
            // at least 1.5 s, so a missing video track triggers fallback.
            if (completeInputSinceNs == 0L) {
                completeInputSinceNs = value.sampledAtNs;
            }
            if (value.sampledAtNs - completeInputSinceNs >= VIDEO_TRACK_WAIT_NS
                    && !((Media3WallFileVideoPlayer) child).hasSelectedVideoTrack()) {
                requestFallback(child, value.positionMs);
                return adapt(child.snapshotNow());
            }
        }
        // A stored seek is applied only once the child reports prepared, and a fresh snapshot is
        // returned to reflect it.
        if (active && !fallingBack && requestedSeek >= 0L && value.prepared) {
            long position = requestedSeek;
            requestedSeek = -1L;
            child.seekExact(position);
            value = adapt(child.snapshotNow());
        }
        return value;
    }
    /**
     * Skips the fallback and seek handling that snapshotNow performs.
     */
    @Override public Snapshot snapshotDebugNow() { return currentSnapshot(true); }
    @Override public JSONObject nativeOutputEvidenceNow() {
        return child == null ? null : child.nativeOutputEvidenceNow();
    }
    @Override public FrameMetadata latestFrameMetadata() {
        FrameMetadata source = child == null ? null : child.latestFrameMetadata();
        // Metadata from the child is rebuilt with the wrapper's identity.
        return source == null ? null : new FrameMetadata(identity, source.ordinal,
                source.ptsUs, source.releaseTimeNs, source.observedElapsedNs);
    }
    @Override public PixelProbe probe(float[] left, float[] right) {
        PixelProbe source = current().probe(left, right);
        return new PixelProbe(identity, source.state, source.beforeNs, source.afterNs,
                source.bitmapW, source.bitmapH, source.outputW, source.outputH,
                source.normalizedX(), source.normalizedY(), source.bitmapX(),
                source.bitmapY(), source.argb());
    }
    /**
     * Idempotent: the first result is cached and returned by later calls. A running conversion is
     * cancelled; the temporary file is deleted only when the child reports a complete release.
     */
    @Override public ReleaseResult release() {
        if (released != null) {
            return released;
        }
        active = false;
        if (conversion != null) {
            conversion.cancel();
        }
        // NOT_CREATED covers release before prepare built a child.
        released = child == null ? new ReleaseResult("NOT_CREATED", true, true, true)
                : child.release();
        if (released.complete && temporaryVideo != null) {
            //noinspection ResultOfMethodCallIgnored
            temporaryVideo.delete();
            temporaryVideo = null;
        }
        return released;
    }

    /**
     * Callbacks from a replaced child or arriving after release are dropped.
     */
    private final Listener bridge = new Listener() {
        @Override public void onSnapshot(WallFileVideoPlayer source, Snapshot value) {
            if (!active || child != source) {
                return;
            }
            // A prepared Media3 child without a selected video track is treated like an error.
            boolean missingSelectedVideo = value.prepared
                    && source instanceof Media3WallFileVideoPlayer prepared
                    && !prepared.hasSelectedVideoTrack();
            // After conversion, errors are forwarded as they are and no further fallback is tried.
            if (("ERROR".equals(value.state) || missingSelectedVideo)
                    && !converted) {
                requestFallback(source, value.positionMs);
                return;
            }
            listener.onSnapshot(CompatibleFileVideoPlayer.this, adapt(value));
        }
        @Override public void onVideoSize(WallFileVideoPlayer source, VideoSizeInfo value) {
            if (active && child == source) {
                listener.onVideoSize(CompatibleFileVideoPlayer.this, value);
            }
        }
        @Override public void onDiscontinuity(WallFileVideoPlayer source, int reason) {
            if (active && child == source) {
                listener.onDiscontinuity(CompatibleFileVideoPlayer.this, reason);
            }
        }
        @Override public void onFirstFrame(WallFileVideoPlayer source, long renderTimeNs) {
            if (active && child == source) {
                listener.onFirstFrame(CompatibleFileVideoPlayer.this, renderTimeNs);
            }
        }
    };
}
