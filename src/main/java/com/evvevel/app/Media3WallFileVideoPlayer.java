/*
 * Plays one file, content or http(s) URI through a Media3 ExoPlayer and shows it in a letterboxed
 * view, reporting snapshots, first-frame, size and discontinuity events to its Listener. Static
 * main-thread state can hold a spare wall player under a 25-second lease, and one selected cached
 * stream already being decoded into an off-screen SurfaceTexture. prepare() adopts that selection,
 * takes the spare, or builds a new player. Custom renderers leave the codec operating rate unset,
 * and the video renderer can hold output to pin an opening frame. release() records whether
 * cleanup finished, and instances that did not finish are chained in a static list.
 */
package com.evvevel.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/** Media3 implementation hidden behind the file decoder boundary. */
final class Media3WallFileVideoPlayer implements WallFileVideoPlayer {
  private final android.content.Context context;
  private final WallFileVideoPlayer.Listener listener;
  private final Identity identity;
  private final ObservedVideoTexture texture;
  private final VideoOutput output;
  /**
   * Written by the frame metadata listener, which Media3 calls on its playback thread, and read on
   * the main thread, hence the atomic reference.
   */
  private final AtomicReference<FrameMetadata> metadata = new AtomicReference<>();
  /**
   * Incremented once per frame metadata callback, so the first published frame has ordinal 1.
   */
  private final AtomicLong metadataOrdinal = new AtomicLong();
  private final IncomingStreamCache.Entry stream;
  /**
   * Lets prepare() take the prewarmed spare, but only when a stream entry is also present.
   */
  private final boolean wallStream;
  /**
   * Non-null only while an AV1 track is bound to a SurfaceView; texture-based frame access and
   * file positions are then unavailable.
   */
  private SurfaceView directSurface;
  private ExoPlayer player;
  /**
   * Volatile because the metadata callback reads it off the main thread; it turns false on error,
   * failed prepare or release, and nothing here sets it back to true.
   */
  private volatile boolean active = true;
  /**
   * Set at the start of prepare(), so a second prepare() call throws even if the first one failed.
   */
  private boolean creationAttempted;
  private boolean prepared;
  private boolean usedPrewarmedPlayer;
  private boolean pendingSeek;
  /**
   * Counts seekExact calls; any nonzero value stops holdsSelectedOpeningFrame from reporting true.
   */
  private long seekSerial;
  private boolean renderedFirstFrame;
  private String seekState = "NONE";
  private String errorCode;
  /**
   * Last live snapshot; terminal snapshots copy its position, duration, loop and speed.
   */
  private Snapshot lastSnapshot;
  /**
   * Starts at width 0 so that onEvents keeps deriving geometry until a real width is known.
   */
  private VideoSizeInfo videoSize = new VideoSizeInfo(0, 0, 1f, 0);
  /**
   * Off-screen output taken over from the static selection; its view field is set once the texture
   * shows it.
   */
  private OpeningOutput openingOutput;
  private boolean outputBound;
  private FixedOperatingRateVideoRenderer fileRenderer;
  private final CounterTracker videoCounters = new CounterTracker();
  private final CounterTracker audioCounters = new CounterTracker();
  private boolean releaseAttempted;
  private boolean cleanupCallbackFailure;
  private ReleaseResult releaseResult;
  /**
   * Next link in the static chain headed by unknownHead.
   */
  private Media3WallFileVideoPlayer retainedNext;

  /**
   * Head of a chain of instances whose release did not complete, keeping each of them and its
   * player reachable.
   */
  private static Media3WallFileVideoPlayer unknownHead;
  private static ExoPlayer prewarmedWallPlayer;
  private static final long PREWARM_LEASE_MS = 25_000L;
  /**
   * The handler lives in a nested holder, so it is created on first use and posts to the main
   * looper.
   */
  private static final class PrewarmQueue {
    static final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
  }

  /**
   * A single Runnable instance, so removeCallbacks cancels exactly the expiry that was posted.
   */
  private static final Runnable prewarmExpiry = Media3WallFileVideoPlayer::releaseUnusedWallPlayer;

  /**
   * At most one selected entry, player and opening output exist at a time; they are set and
   * cleared together.
   */
  private static IncomingStreamCache.Entry selectedEntry;
  private static ExoPlayer selectedPlayer;
  private static OpeningOutput selectedOutput;

  /**
   * Without a stream entry, prepare() loads the URI directly with the default load control.
   */
  Media3WallFileVideoPlayer(android.content.Context context,
                            long activationId,
                            Listener listener) {
    this(context, activationId, listener, null);
  }

  Media3WallFileVideoPlayer(android.content.Context context,
                            long activationId,
                            Listener listener,
                            IncomingStreamCache.Entry stream) {
    this(context, activationId, listener, stream, false);
  }
  /**
   * Must run on the main thread. A random UUID gives each instance its own identity, and the
   * texture and output are created here so view() works before prepare().
   */
  Media3WallFileVideoPlayer(android.content.Context context,
                            long activationId,
                            Listener listener,
                            IncomingStreamCache.Entry stream,
                            boolean wallStream) {
    requireMain();
    if (context == null || listener == null) throw new IllegalArgumentException("context/listener");
    this.context = context;
    this.listener = listener;
    this.stream = stream;
    this.wallStream = wallStream;
    identity = new Identity(UUID.randomUUID().toString(), activationId);
    texture = new ObservedVideoTexture(context);
    output = new VideoOutput(context, texture);
  }

  private static void requireMain() {
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("MAIN_ONLY");
  }

  /** Builds a spare wall player that is released again unless claimed within the lease. */
  static void prewarmForWall(android.content.Context context) {
    requireMain();
    if (prewarmedWallPlayer != null || selectedPlayer != null) return;
    try {
      prewarmedWallPlayer =
          buildPlayer(context.getApplicationContext(), true);
      // postDelayed returns false when the message cannot be queued; the spare is then released at
      // once so it does not outlive its lease.
      if (!PrewarmQueue.handler.postDelayed(prewarmExpiry, PREWARM_LEASE_MS)) releaseUnusedWallPlayer();
    } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
      // Prewarming is optional; failures are ignored.
    }
  }

  private static void releaseUnusedWallPlayer() {
    // The field is cleared before release(), so a throwing release leaves no stale reference
    // behind.
    ExoPlayer expired = prewarmedWallPlayer;
    prewarmedWallPlayer = null;
    if (expired != null) try { expired.release(); } catch (RuntimeException | LinkageError ignored) {}
  }

  /**
   * Starts decoding a cached stream entry muted and paused into an off-screen surface, so a later
   * prepare() for the same entry can adopt an already opened player.
   */
  static void prepareSelectedVideo(android.content.Context context, IncomingStreamCache.Entry entry) {
    requireMain();
    // Entries that are inactive, already adopted, or without a cache are ignored.
    if (!entry.active || entry.adoptedOpening || entry.cache == null) return;
    // Any earlier selection is dropped first, and its entry is told it is no longer ready.
    releaseSelection();
    try {
      ExoPlayer prewarmed = prewarmedWallPlayer;
      // A waiting spare is reused and its lease expiry is cancelled, so the timer cannot release a
      // player that is now selected.
      if (prewarmed != null) {
        selectedPlayer = prewarmed;
        prewarmedWallPlayer = null;
        PrewarmQueue.handler.removeCallbacks(prewarmExpiry);
      } else {
        selectedPlayer = buildPlayer(context, true);
      }
      selectedEntry = entry;
      OpeningOutput opening = selectedOutput = new OpeningOutput();
      selectedPlayer.addListener(new Player.Listener() {
        @Override public void onRenderedFirstFrame() {
          opening.receivedFirstFrame = true;
        }
        @Override public void onEvents(Player player, Player.Events events) {
          // Readiness is reported only while this entry is still the selection: the player must be
          // READY with a video track selected and no error.
          if (selectedEntry == entry) entry.reportOpeningReady(player.getPlaybackState() == Player.STATE_READY &&
              player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO) &&
              player.getPlayerError() == null);
        }
        // Errors report not-ready whether or not the entry is still selected.
        @Override public void onPlayerError(PlaybackException error) { entry.reportOpeningReady(false); }
      });
      selectedPlayer.setVolume(0f);
      selectedPlayer.setPlayWhenReady(false);
      selectedPlayer.setVideoSurface(selectedOutput.surface);
      selectedPlayer.setMediaSource(cachedMedia(entry, MediaItem.fromUri(entry.uri())));
      selectedPlayer.prepare();
    } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
      releaseSelection();
    }
  }

  static void dropSelectedVideo(IncomingStreamCache.Entry entry) {
    // Posting to the main handler lets callers use this off the main thread; the identity check
    // runs later, so a newer selection is left alone.
    PrewarmQueue.handler.post(() -> {
      if (selectedEntry == entry) releaseSelection();
    });
  }

  private static void releaseSelection() {
    IncomingStreamCache.Entry entry = selectedEntry;
    // The entry is told it is not ready before its player goes away.
    if (entry != null) entry.reportOpeningReady(false);
    ExoPlayer player = selectedPlayer;
    // The statics are cleared before release(), so a throwing release leaves no half-cleared
    // selection; the off-screen output is freed only after the player.
    selectedPlayer = null;
    selectedEntry = null;
    if (player != null) try { player.release(); } catch (RuntimeException | LinkageError ignored) {}
    if (selectedOutput != null) { selectedOutput.release(); selectedOutput = null; }
  }

  private static MediaSource cachedMedia(
      IncomingStreamCache.Entry entry,
      MediaItem item
  ) {
    // The factory creates a fresh CachedMediaDataSource over the entry's cache each time the
    // progressive source opens one.
    return new ProgressiveMediaSource.Factory(
        () -> new CachedMediaDataSource(entry.cache)
    ).createMediaSource(item);
  }

  private static ExoPlayer buildPlayer(
      android.content.Context context,
      boolean cachedMedia
  ) {
    ExoPlayer.Builder builder = new ExoPlayer.Builder(
        context,
        new FixedOperatingRateRenderersFactory(context))
        .setLooper(Looper.getMainLooper())
        .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
        .setSeekParameters(SeekParameters.EXACT);
    // For cached streams, buffering targets 1.5 s minimum and 3.5 s maximum, with playback
    // starting at 250 ms of buffered media, or 850 ms after a rebuffer; time thresholds take
    // priority over size.
    if (cachedMedia) builder.setLoadControl(new DefaultLoadControl.Builder()
        .setBufferDurationsMs(1_500, 3_500, 250, 850)
        .setPrioritizeTimeOverSizeThresholds(true)
        .build());
    return builder.build();
  }

  boolean usedPrewarm() {
    // True when prepare() adopted the selected player or took the prewarmed spare.
    return usedPrewarmedPlayer;
  }

  @Override public boolean holdsSelectedOpeningFrame() {
    // True only for an adopted selection whose off-screen output is shown in this texture, before
    // any seek, once a frame has reached either the off-screen surface or the player's first-frame
    // callback.
    return active && prepared && !releaseAttempted && seekSerial == 0 &&
        openingOutput != null && openingOutput.view == texture &&
        (openingOutput.receivedFirstFrame || renderedFirstFrame);
  }

  @Override public Identity identity() { return identity; }
  @Override public boolean active() { return active; }
  @Override public View view() { requireMain(); return output; }
  @Override public ObservedVideoTexture frameTexture() {
    // Null before any output is bound and while AV1 plays into a SurfaceView.
    return outputBound && directSurface == null ? texture : null;
  }
  @Override public FrameMetadata latestFrameMetadata() { return active ? metadata.get() : null; }
  @Override public boolean rateOnlySyncSupported() {
    requireMain();
    return active && player != null && !releaseAttempted;
  }

  @Override
  public void prepare(Uri uri) {
    requireMain();
    // Throws after a failed prepare as well, because creationAttempted is already set and active
    // has been cleared.
    if (!active || creationAttempted) throw new IllegalStateException("PREPARE_ONCE");
    // Only file, content, http and https schemes are accepted; a null URI is rejected the same
    // way.
    if (uri == null || (!"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme()) &&
        !"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())))
      throw new IllegalArgumentException("MEDIA_URI_REQUIRED");
    creationAttempted = true;
    try {
      // A selected player for this stream that already failed is handled first: unsupported
      // container or format errors keep it in this instance and fail the prepare, while any other
      // error discards it so a fresh player gets built.
      if (stream != null && stream == selectedEntry && selectedPlayer != null && selectedPlayer.getPlayerError() != null) {
        int code = selectedPlayer.getPlayerError().errorCode;
        if (code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
            code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ||
            code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES) {
          // Taking the failed player makes this instance own it, so release() frees it; the throw
          // then reaches the catch below, which marks the instance inactive.
          takeSelection();
          throw new IllegalStateException("preloaded media requires compatible player");
        }
        releaseSelection();
      }
      boolean adoptedSelection = stream != null && stream == selectedEntry && selectedPlayer != null;
      if (adoptedSelection) {
        takeSelection();
        usedPrewarmedPlayer = true;
        // An adopted player may still be buffering; prepared then becomes true later through
        // onPlaybackStateChanged.
        prepared = player.getPlaybackState() == Player.STATE_READY;
      } else if (wallStream && stream != null && prewarmedWallPlayer != null) {
        player = prewarmedWallPlayer;
        prewarmedWallPlayer = null;
        PrewarmQueue.handler.removeCallbacks(prewarmExpiry);
        usedPrewarmedPlayer = true;
      } else {
        // Any stream entry gets the cached-media buffer settings.
        player = buildPlayer(context, stream != null);
      }
      ExoPlayer attached = player;
      attached.addListener(new Player.Listener() {
        // Callbacks are ignored once this instance is inactive or holds a different player.
        private boolean current() { return active && player == attached; }
        @Override public void onEvents(Player ignored, Player.Events events) {
          if (!current()) return;
          // Track changes decide whether output goes through the texture or a SurfaceView.
          if (events.contains(Player.EVENT_TRACKS_CHANGED))
            bindVideoOutput(attached);
          // Geometry is also re-derived on any event while no width is known yet.
          if (events.contains(Player.EVENT_TRACKS_CHANGED) || videoSize.width <= 0)
            updateVideoGeometry(attached, attached.getVideoSize());
          publish();
        }

        @Override public void onPlaybackStateChanged(int playbackState) {
          if (!current()) return;
          if (playbackState == Player.STATE_READY) prepared = true;
          else if (playbackState == Player.STATE_ENDED) texture.expectPlayback(false);
        }

        @Override public void onVideoSizeChanged(VideoSize size) {
          if (current()) updateVideoGeometry(attached, size);
        }

        @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
          if (!current()) return;
          listener.onDiscontinuity(Media3WallFileVideoPlayer.this, reason);
        }

        @Override public void onRenderedFirstFrame() {
          // Counts only when the texture is not showing an adopted opening output; in that case
          // the texture's video-buffer callback reports the first frame instead.
          if (current() && (openingOutput == null || openingOutput.view == null)) firstVisibleOutput();
        }

        @Override public void onPlayerError(PlaybackException error) {
          // Errors arriving during release() only mark cleanup as failed, so the release result
          // becomes incomplete.
          if (releaseAttempted && player == attached) {
            cleanupCallbackFailure = true;
            return;
          }
          if (!current()) return;
          errorCode = "MEDIA3_ERROR_" + error.errorCode;
          // An error is terminal: metadata stops, and a final ERROR snapshot goes to the listener.
          active = false;
          metadata.set(null);
          lastSnapshot = terminalSnapshot("ERROR");
          listener.onSnapshot(Media3WallFileVideoPlayer.this, lastSnapshot);
        }
      });
      attached.setVideoFrameMetadataListener((presentationTimeUs, releaseTimeNs, format, mediaFormat) -> {
        if (!active) return;
        FrameMetadata value = new FrameMetadata(
            identity,
            metadataOrdinal.incrementAndGet(),
            presentationTimeUs,
            releaseTimeNs,
            android.os.SystemClock.elapsedRealtimeNanos());
        metadata.set(value);
        // If release() ran between the active check and set, compareAndSet removes only this
        // value, so metadata stays empty after release.
        if (!active) metadata.compareAndSet(value, null);
      });
      boolean usePreparedOutput = adoptedSelection;
      // An adopted selection is already prepared, so its output is bound and a snapshot published
      // right away instead of loading the media again.
      if (usePreparedOutput) bindVideoOutput(attached);
      // Playback waits for play() in every path.
      attached.setPlayWhenReady(false);
      if (usePreparedOutput) {
        updateVideoGeometry(attached, attached.getVideoSize());
        publish();
      } else {
        MediaItem item = MediaItem.fromUri(uri);
        // With no cache the player loads the URI itself; otherwise it reads through the stream's
        // cache.
        if (stream == null || stream.cache == null) attached.setMediaItem(item);
        else attached.setMediaSource(cachedMedia(stream, item));
        attached.prepare();
      }
    } catch (RuntimeException | Error e) {
      // Before rethrowing, the instance is marked inactive; a player already assigned stays in the
      // field so release() can free it.
      active = false;
      metadata.set(null);
      errorCode = "PREPARE_FAILED";
      throw e;
    }
  }


  @Override public double videoFrameRate() {
    Format format = player == null ? null : player.getVideoFormat();
    // Returns 0 when the format is missing or its rate is not a finite positive number.
    return format != null && Float.isFinite(format.frameRate) && format.frameRate > 0
        ? format.frameRate : 0;
  }

  @Override public long observedFilePositionMs(Snapshot snapshot) {
    long value = -1;
    // Only the texture path can estimate file position, and only while playing and not mid-seek.
    if (active && outputBound && directSurface == null && snapshot.isPlaying && !snapshot.pendingSeek) {
      long position = texture.filePositionMs(snapshot.sampledAtNs, snapshot.speed, videoFrameRate());
      // Estimates beyond the duration are dropped; with an unknown duration of -1, every estimate
      // of 0 or more is dropped.
      if (position <= snapshot.durationMs) value = position;
      // An empty trace section marks which clock the result came from.
      android.os.Trace.beginSection(value >= 0 ? "Muplex file texture clock" : "Muplex file player clock");
      android.os.Trace.endSection();
    }
    return value;
  }

  private static Format selectedVideoFormat(ExoPlayer player) {
    // The first selected track in a video group wins; without one, the player's current video
    // format is used, which may be null.
    for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
      if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
      for (int i = 0; i < group.length; i++)
        if (group.isTrackSelected(i)) return group.getTrackFormat(i);
    }
    return player.getVideoFormat();
  }

  private void takeSelection() {
    // Moves ownership of the static selection into this instance, so a later releaseSelection no
    // longer frees this player.
    player = selectedPlayer;
    selectedPlayer = null;
    selectedEntry = null;
    openingOutput = selectedOutput;
    selectedOutput = null;
  }

  private void firstVisibleOutput() {
    // Reported at most once per instance, and never after the instance becomes inactive or starts
    // releasing.
    if (renderedFirstFrame || !active || releaseAttempted) return;
    renderedFirstFrame = true;
    listener.onFirstFrame(this, android.os.SystemClock.elapsedRealtimeNanos());
  }

  private static final class OpeningOutput {
    /**
     * An off-screen SurfaceTexture, not in single-buffer mode, that an unshown selection decodes
     * into.
     */
    final android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture(false);
    final android.view.Surface surface;
    ObservedVideoTexture view;
    boolean receivedFirstFrame;
    OpeningOutput() {
      try {
        surface = new android.view.Surface(texture);
      } catch (RuntimeException | Error failure) {
        texture.release();
        throw failure;
      }
    }
    void release() {
      surface.release();
      // Once a view shows the texture, the view takes it back instead of it being released here.
      if (view == null) texture.release(); else view.releasePreparedOutput(texture);
    }
  }

  private void bindVideoOutput(ExoPlayer targetPlayer) {
    // No video format yet means no binding; a later track change retries.
    Format video = selectedVideoFormat(targetPlayer);
    if (video == null) return;
    boolean av1 = MimeTypes.VIDEO_AV1.equals(video.sampleMimeType);
    // Already bound with the matching kind is a no-op: a bound texture with a non-AV1 track has
    // false on both sides and returns here.
    if (outputBound && av1 == (directSurface != null)) return;
    // Every rebind discards the texture's file clock, because frames may come from a new target.
    texture.fileClock.clear();
    // A non-AV1 track with an adopted opening output not yet shown keeps the player rendering to
    // that surface and shows it inside the texture.
    if (!av1 && openingOutput != null && openingOutput.view == null) try {
      texture.showPreparedOutput(openingOutput.texture);
      openingOutput.view = texture;
      texture.onVideoBuffer(this::firstVisibleOutput);
      observeFileTexture(targetPlayer, texture);
      outputBound = true;
      return;
    } catch (RuntimeException ignored) {
      // Fall back to binding the texture view directly.
    }
    // Detaches the previous target; an opening output still holding the player's surface is
    // replaced by the set call below instead.
    if (outputBound && directSurface != null) targetPlayer.clearVideoSurfaceView(directSurface);
    else if (outputBound && openingOutput == null) targetPlayer.clearVideoTextureView(texture);
    // AV1 output always goes to a newly created SurfaceView; every other codec goes to the texture
    // view.
    if (av1) {
      directSurface = new SurfaceView(context);
      output.replace(directSurface);
      targetPlayer.setVideoSurfaceView(directSurface);
    } else {
      directSurface = null;
      output.replace(texture);
      targetPlayer.setVideoTextureView(texture);
    }
    // The opening output is freed only after the player has switched to its new target.
    if (openingOutput != null) { openingOutput.release(); openingOutput = null; }
    observeFileTexture(targetPlayer, av1 ? null : texture);
    outputBound = true;
  }

  private void observeFileTexture(ExoPlayer targetPlayer, ObservedVideoTexture targetTexture) {
    // Only stream-backed players get texture observation, and only renderers of the custom video
    // type are updated.
    if (stream == null) return;
    for (int i = 0; i < targetPlayer.getRendererCount(); i++) {
      Renderer renderer = targetPlayer.getRenderer(i);
      if (renderer instanceof FixedOperatingRateVideoRenderer) {
        fileRenderer = (FixedOperatingRateVideoRenderer) renderer;
        // Opening holds are cleared whenever the observed target changes.
        fileRenderer.openingFrameUntilNs = 0;
        fileRenderer.openingContinuationUntilNs = 0;
        fileRenderer.textureOutput = targetTexture;
      }
    }
  }

  @Override public boolean holdOpeningFrameUntil(long monotonicNs) {
    // Works only while the renderer feeds this texture.
    if (fileRenderer == null || fileRenderer.textureOutput != texture) return false;
    // Positive deadlines are accepted only while the selected opening frame is held; zero or
    // negative values clear the hold without that check.
    if (monotonicNs > 0 && !holdsSelectedOpeningFrame()) return false;
    // Also opens an 80 ms continuation window from now, measured on the same elapsedRealtimeNanos
    // clock the renderer compares the deadline against.
    if (monotonicNs > 0) fileRenderer.openingContinuationUntilNs = android.os.SystemClock.elapsedRealtimeNanos() + 80_000_000L;
    fileRenderer.openingFrameUntilNs = monotonicNs;
    return true;
  }

  private void updateVideoGeometry(ExoPlayer targetPlayer, VideoSize reported) {
    VideoSizeInfo next;
    if (reported.width > 0 && reported.height > 0) {
      next = new VideoSizeInfo(
          reported.width, reported.height,
          reported.pixelWidthHeightRatio, reported.unappliedRotationDegrees);
    } else {
      // No size reported yet: derive it from the selected track format,
      // swapping dimensions for quarter-turn rotations.
      Format format = selectedVideoFormat(targetPlayer);
      if (format == null || format.width <= 0 || format.height <= 0) return;
      boolean rotated = format.rotationDegrees == 90 || format.rotationDegrees == 270;
      float pixelRatio = format.pixelWidthHeightRatio;
      // Missing or invalid pixel ratios default to square pixels.
      if (!Float.isFinite(pixelRatio) || pixelRatio <= 0) pixelRatio = 1f;
      next = new VideoSizeInfo(
          rotated ? format.height : format.width,
          rotated ? format.width : format.height,
          rotated ? 1f / pixelRatio : pixelRatio,
          0);
    }
    // An unchanged size returns early, avoiding a relayout and a duplicate listener call.
    if (next.width == videoSize.width &&
        next.height == videoSize.height &&
        next.pixelWidthHeightRatio == videoSize.pixelWidthHeightRatio &&
        next.unappliedRotationDegrees == videoSize.unappliedRotationDegrees) return;
    videoSize = next;
    output.aspect = next.displayAspect();
    output.requestLayout();
    listener.onVideoSize(this, next);
  }

  private ExoPlayer currentPlayer() {
    requireMain();
    // Every control call goes through this gate and fails once the instance is inactive,
    // unprepared or releasing.
    if (!active || player == null || releaseAttempted)
      throw new IllegalStateException("PLAYER_NOT_CURRENT");
    return player;
  }

  /** Decoded Media3 track evidence without touching the release/lifecycle barrier. */
  boolean hasSelectedVideoTrack() {
    requireMain();
    // Still answers after an error, but returns false after a complete release has cleared the
    // player.
    return player != null && player.getCurrentTracks()
        .isTypeSelected(C.TRACK_TYPE_VIDEO);
  }
  @Override public void play() {
    currentPlayer().setPlayWhenReady(true);
    // Keeps the texture's expectation of incoming frames in step with playWhenReady.
    texture.expectPlayback(true);
  }
  @Override public void pause() {
    currentPlayer().setPlayWhenReady(false);
    texture.expectPlayback(false);
  }
  @Override public void setLoop(boolean enabled) {
    currentPlayer().setRepeatMode(enabled ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
  }
  @Override public void setMuted(boolean muted) { currentPlayer().setVolume(muted ? 0f : 1f); }
  @Override public JSONObject nativeOutputEvidenceNow() {
    requireMain();
    try {
      // Before any binding directSurface is null, so the texture observation is returned.
      if (directSurface == null) {
        return new JSONObject().put("texture", texture.observation());
      }
      return new JSONObject()
          .put("output", "SurfaceView")
          .put("surface_valid", directSurface.getHolder().getSurface().isValid());
    } catch (JSONException ignored) {
      return null;
    }
  }

  @Override public boolean tryInitialSeek(long ms) {
    ExoPlayer current = currentPlayer();
    // For streams, the seek happens only when at least 250 ms beyond the target is buffered:
    // buffered 5000 and a target of 4800 gives 4750 < 4800, so it returns false.
    if (stream != null && current.getBufferedPosition() - 250 < ms) return false;
    seekExact(ms);
    return true;
  }

  @Override public void seekExact(long ms) {
    requireMain();
    if (ms < 0) throw new IllegalArgumentException("position");
    ExoPlayer current = currentPlayer();
    // The serial is checked before incrementing so it cannot wrap.
    if (seekSerial == Long.MAX_VALUE) throw new IllegalStateException("SEEK_SERIAL_EXHAUSTED");
    seekSerial++;
    // pendingSeek is true only while the synchronous seekTo call runs; seekState records whether
    // that call returned or threw.
    pendingSeek = true;
    seekState = "REQUESTED_POSITION_MASKED";
    texture.fileClock.clear();
    try {
      current.seekTo(ms);
      seekState = "API_RETURNED_POSITION_MASKED_PRESENTATION_UNKNOWN";
    } catch (RuntimeException | Error e) {
      seekState = "API_THROWN_STATE_UNKNOWN";
      throw e;
    } finally {
      pendingSeek = false;
    }
  }

  @Override public void setRate(float numeric) {
    requireMain();
    if (!Float.isFinite(numeric) || numeric <= 0) throw new IllegalArgumentException("speed");
    // Sets only the speed; pitch keeps its default.
    currentPlayer().setPlaybackParameters(new PlaybackParameters(numeric));
  }

  @Override public void resetRate() { setRate(1f); }

  private void publish() {
    Snapshot next = snapshotNow();
    listener.onSnapshot(this, next);
  }

  @Override public Snapshot snapshotNow() {
    return snapshot(false);
  }
  @Override public Snapshot snapshotDebugNow() { return snapshot(true); }

  /**
   * Live snapshots are cached for later terminal snapshots; otherwise the state is ERROR with no
   * release result, RELEASED when release completed, and RELEASE_UNKNOWN when it did not.
   */
  private Snapshot snapshot(boolean counters) {
    requireMain();
    if (active && !releaseAttempted) {
      lastSnapshot = readSnapshot(null, counters);
      return lastSnapshot;
    }
    return terminalSnapshot(releaseResult == null ? "ERROR" : releaseResult.complete ? "RELEASED" : "RELEASE_UNKNOWN");
  }

  private Snapshot readSnapshot(String forcedState) {
    return readSnapshot(forcedState, false);
  }
  private Snapshot readSnapshot(String forcedState, boolean counters) {
    // The two timestamps bracket the player reads.
    long sampledAt = SystemClock.elapsedRealtimeNanos();
    ExoPlayer current = player;
    int state = current == null ? Player.STATE_IDLE : current.getPlaybackState();
    long position = current == null ? -1 : current.getCurrentPosition();
    long duration = current == null ? C.TIME_UNSET : current.getDuration();
    return new Snapshot(
        identity,
        active,
        prepared,
        forcedState != null ? forcedState : stateName(state),
        position < 0 ? -1 : position,
        duration <= 0 ? -1 : duration,
        current != null && current.isPlaying() && renderedFirstFrame,
        current != null && current.getPlayWhenReady(),
        current != null && current.getRepeatMode() == Player.REPEAT_MODE_ALL,
        current == null ? 1f : current.getPlaybackParameters().speed,
        sampledAt,
        SystemClock.elapsedRealtimeNanos(),
        pendingSeek,
        seekSerial,
        seekState,
        errorCode,
        videoSize,
        counters ? readDecoderCounters(current) : null);
  }

  private DecoderCountersInfo readDecoderCounters(ExoPlayer current) {
    // The video counters come first, then audio.
    return new DecoderCountersInfo(
        readDecoderCounter(current, true), readDecoderCounter(current, false));
  }

  /** Tracks the decoder counters instance, bumping a generation whenever it changes. */
  private final class CounterTracker {
    private DecoderCounters previous;
    private long generation;

    DecoderCounterSnapshot capture(DecoderCounters value, long sampledAt) {
      // A null instance resets tracking, so the next instance counts as new.
      if (value == null) {
        previous = null;
        return new DecoderCounterSnapshot(
            identity, "UNAVAILABLE_NULL", -1, sampledAt,
            android.os.SystemClock.elapsedRealtimeNanos(), null);
      }
      // Generation changes only with the counters instance: first instance gives 1, the same one
      // again stays 1, a replacement gives 2.
      if (value != previous) {
        if (generation == Long.MAX_VALUE) return new DecoderCounterSnapshot(
            identity, "COUNTER_GENERATION_EXHAUSTED", -1, sampledAt,
            android.os.SystemClock.elapsedRealtimeNanos(), null);
        generation++;
        previous = value;
      }
      // ensureUpdated makes the counter fields written by the playback thread visible before they
      // are read.
      value.ensureUpdated();
      int[] evidence = {
          value.decoderInitCount, value.decoderReleaseCount,
          value.queuedInputBufferCount, value.renderedOutputBufferCount,
          value.droppedBufferCount, value.droppedInputBufferCount,
          value.skippedInputBufferCount, value.skippedOutputBufferCount,
          value.maxConsecutiveDroppedBufferCount, value.droppedToKeyframeCount
      };
      return new DecoderCounterSnapshot(
          identity, "AVAILABLE", generation, sampledAt,
          android.os.SystemClock.elapsedRealtimeNanos(), evidence);
    }
  }

  private DecoderCounterSnapshot readDecoderCounter(ExoPlayer current, boolean video) {
    long sampledAt = android.os.SystemClock.elapsedRealtimeNanos();
    CounterTracker tracker = video ? videoCounters : audioCounters;
    try {
      return tracker.capture(current == null ? null :
          video ? current.getVideoDecoderCounters() : current.getAudioDecoderCounters(), sampledAt);
    } catch (RuntimeException rejected) {
      // A throwing query resets tracking the same way a null instance does.
      tracker.previous = null;
      return new DecoderCounterSnapshot(
          identity, "QUERY_THROWN_UNKNOWN", -1, sampledAt,
          android.os.SystemClock.elapsedRealtimeNanos(), null);
    }
  }

  private Snapshot terminalSnapshot(String state) {
    long now = SystemClock.elapsedRealtimeNanos();
    // Keeps the last observed position, duration, loop and speed, reports not playing, and carries
    // no decoder counters.
    return new Snapshot(identity, false, prepared, state,
        lastSnapshot == null ? -1 : lastSnapshot.positionMs,
        lastSnapshot == null ? -1 : lastSnapshot.durationMs, false, false,
        lastSnapshot != null && lastSnapshot.loop,
        lastSnapshot == null ? 1f : lastSnapshot.speed, now, now,
        pendingSeek, seekSerial, seekState, errorCode, videoSize);
  }

  private static String stateName(int state) {
    return switch (state) {
      case Player.STATE_BUFFERING -> "BUFFERING";
      case Player.STATE_READY -> "READY";
      case Player.STATE_ENDED -> "ENDED";
      // Any other value, including STATE_IDLE, maps to IDLE.
      default -> "IDLE";
    };
  }

  @Override public PixelProbe probe(float[] x, float[] y) {
    requireMain();
    // Between 1 and 24 points, given as parallel normalized coordinates.
    if (x == null || y == null || x.length != y.length || x.length < 1 || x.length > 24)
      throw new IllegalArgumentException("points");
    // Copies are checked and returned, so later changes by the caller do not alter the result.
    float[] px = x.clone();
    float[] py = y.clone();
    for (int i = 0; i < px.length; i++) {
      if (!Float.isFinite(px[i]) || !Float.isFinite(py[i]) ||
          px[i] < 0 || px[i] > 1 || py[i] < 0 || py[i] > 1)
        throw new IllegalArgumentException("point range");
    }
    int width = texture.getWidth();
    int height = texture.getHeight();
    long requested = SystemClock.elapsedRealtimeNanos();
    Bitmap frame = null;
    try {
      // An unavailable texture, including while AV1 plays into a SurfaceView, yields empty sample
      // arrays.
      if (!active || !texture.isAvailable() || width <= 0 || height <= 0) {
        return probeResult(
            "OUTPUT_UNAVAILABLE", requested, 0, 0, width, height,
            px, py, new int[0], new int[0], new int[0]);
      }
      // TextureView scales its copy to 960x540.
      frame = texture.getBitmap(960, 540);
      if (frame == null) {
        return probeResult(
            "BITMAP_UNAVAILABLE", requested, 0, 0, width, height,
            px, py, new int[0], new int[0], new int[0]);
      }
      int frameWidth = frame.getWidth();
      int frameHeight = frame.getHeight();
      int[] bitmapX = new int[px.length];
      int[] bitmapY = new int[px.length];
      int[] color = new int[px.length];
      for (int i = 0; i < px.length; i++) {
        // Coordinates scale and floor, then clamp to the last pixel: x = 1.0 on width 960 gives
        // 960, clamped to 959.
        bitmapX[i] = Math.min(
            frameWidth - 1, (int) Math.floor(px[i] * frameWidth));
        bitmapY[i] = Math.min(
            frameHeight - 1, (int) Math.floor(py[i] * frameHeight));
        color[i] = frame.getPixel(bitmapX[i], bitmapY[i]);
      }
      return probeResult(
          "TEXTURE_COPY_OBSERVED_NOT_PRESENTATION", requested,
          frameWidth, frameHeight, width, height, px, py, bitmapX, bitmapY, color);
    } finally {
      // The copy is recycled on every exit path.
      if (frame != null) frame.recycle();
    }
  }

  private PixelProbe probeResult(
      String outcome, long requested, int bitmapWidth, int bitmapHeight,
      int textureWidth, int textureHeight, float[] x, float[] y,
      int[] bitmapX, int[] bitmapY, int[] argb
  ) {
    return new PixelProbe(identity, outcome, requested, SystemClock.elapsedRealtimeNanos(),
        bitmapWidth, bitmapHeight, textureWidth, textureHeight, x, y, bitmapX, bitmapY, argb);
  }

  @Override public ReleaseResult release() {
    requireMain();
    // Repeated calls return the stored result without running cleanup again.
    if (releaseAttempted) return releaseResult;
    releaseAttempted = true;
    active = false;
    metadata.set(null);
    String state = "RELEASE_UNKNOWN";
    // An interim result is stored first, so snapshots taken during cleanup report RELEASE_UNKNOWN.
    releaseResult = new ReleaseResult("RELEASE_UNKNOWN", false, false, false);
    // A prepare that failed before a player was assigned starts out counted as failed.
    boolean failed = creationAttempted && player == null;
    boolean viewRemoved = false;
    boolean playerReleased = false;
    if (player != null) {
      try {
        // Detaches whichever target is current: the opening surface, the SurfaceView, or the
        // texture view if one was bound.
        if (openingOutput != null) {
          player.clearVideoSurface(openingOutput.surface);
        } else if (directSurface != null) {
          player.clearVideoSurfaceView(directSurface);
        } else {
          if (outputBound) player.clearVideoTextureView(texture);
        }
        viewRemoved = true;
      } catch (Throwable ignored) {
        failed = true;
      }
      try {
        player.release();
        playerReleased = true;
      } catch (Throwable ignored) {
        failed = true;
      }
    }
    // Never calling prepare counts as complete, with state NOT_CREATED; otherwise both steps must
    // succeed and no error callback may have marked cleanup as failed.
    boolean complete = !creationAttempted ||
        (!failed && !cleanupCallbackFailure && viewRemoved && playerReleased);
    if (!creationAttempted) state = "NOT_CREATED";
    else if (complete) state = "RELEASE_RETURNED";
    releaseResult = new ReleaseResult(state, complete, viewRemoved, playerReleased);
    // Only a complete release drops the player and frees the opening output; otherwise both stay
    // with this instance in the static chain.
    if (complete) {
      player = null;
      if (openingOutput != null) {
        openingOutput.release();
        openingOutput = null;
      }
    } else {
      retainedNext = unknownHead;
      unknownHead = this;
    }
    return releaseResult;
  }

  /**
   * Builds exactly one MediaCodec video renderer and one audio renderer; these overrides add no
   * extension renderers.
   */
  private static final class FixedOperatingRateRenderersFactory extends DefaultRenderersFactory {
    FixedOperatingRateRenderersFactory(android.content.Context context) {
      super(context);
    }

    @Override
    protected void buildVideoRenderers(
        android.content.Context context, int extensionRendererMode,
        MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback,
        android.os.Handler eventHandler,
        androidx.media3.exoplayer.video.VideoRendererEventListener eventListener,
        long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
      out.add(new FixedOperatingRateVideoRenderer(
          new MediaCodecVideoRenderer.Builder(context)
              .setCodecAdapterFactory(getCodecAdapterFactory())
              .setMediaCodecSelector(mediaCodecSelector)
              .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
              .setEnableDecoderFallback(enableDecoderFallback)
              .setEventHandler(eventHandler)
              .setEventListener(eventListener)
              .setMaxDroppedFramesToNotify(50)));
    }

    @Override
    protected void buildAudioRenderers(
        android.content.Context context, int extensionRendererMode,
        MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback,
        androidx.media3.exoplayer.audio.AudioSink audioSink,
        android.os.Handler eventHandler,
        androidx.media3.exoplayer.audio.AudioRendererEventListener eventListener,
        ArrayList<Renderer> out) {
      out.add(new FixedOperatingRateAudioRenderer(context, getCodecAdapterFactory(),
          mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink));
    }
  }

  private static final class FixedOperatingRateVideoRenderer
      extends MediaCodecVideoRenderer {
    /**
     * Written in renderOutputBufferV21 on the playback thread; the volatile fields below are
     * written from the main thread.
     */
    private long submittedPtsUs;
    private ObservedVideoTexture submittedTexture;
    private volatile ObservedVideoTexture textureOutput;
    private volatile long openingFrameUntilNs;
    private volatile long openingContinuationUntilNs;

    FixedOperatingRateVideoRenderer(MediaCodecVideoRenderer.Builder builder) { super(builder); }

    /** Holds output while the opening frame is pinned or the texture has not yet acquired the last submitted frame. */
    @Override protected boolean processOutputBuffer(
        long positionUs, long elapsedRealtimeUs, MediaCodecAdapter codec, ByteBuffer buffer,
        int bufferIndex, int bufferFlags, int sampleCount, long bufferPresentationTimeUs,
        boolean isDecodeOnlyBuffer, boolean isLastBuffer, Format format
    ) throws ExoPlaybackException {
      // Both volatile fields are read once, so each check uses a consistent value.
      ObservedVideoTexture holdingTexture = textureOutput;
      long holdUntilNs = openingFrameUntilNs;
      // Until the opening deadline, started non-decode-only buffers are not processed; returning
      // false leaves them to be tried again later.
      if (holdUntilNs > 0 && holdingTexture != null && !isDecodeOnlyBuffer && getState() == Renderer.STATE_STARTED &&
          android.os.SystemClock.elapsedRealtimeNanos() < holdUntilNs) return false;
      // When the texture has not yet acquired the last submitted frame, a later buffer waits; its
      // PTS loses the stream offset before being compared with submittedPtsUs.
      if (holdingTexture != null && holdingTexture == submittedTexture && !isDecodeOnlyBuffer &&
          getState() == Renderer.STATE_STARTED && holdingTexture.fileClock.awaitingAcquisition() &&
          bufferPresentationTimeUs - getOutputStreamOffsetUs() > submittedPtsUs) {
        long elapsedUs = getClock().elapsedRealtime() * 1000 - elapsedRealtimeUs;
        // The buffer waits while its time until due, scaled by speed, exceeds the time since this
        // render loop began: 40,000 µs ahead at speed 2 is 20,000 µs, more than 5,000 µs elapsed.
        if ((double) (bufferPresentationTimeUs - positionUs) / getPlaybackSpeed() > elapsedUs) return false;
      }
      long continuationUntilNs = openingContinuationUntilNs;
      boolean rendered = super.processOutputBuffer(
          positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags,
          sampleCount, bufferPresentationTimeUs, isDecodeOnlyBuffer, isLastBuffer, format);
      // The continuation window ends at the first rendered frame, unless the main thread has set a
      // new window in the meantime.
      if (rendered && !isDecodeOnlyBuffer && continuationUntilNs > 0 &&
          openingContinuationUntilNs == continuationUntilNs) openingContinuationUntilNs = 0;
      return rendered;
    }

    @Override protected boolean shouldDropOutputBuffer(
        long earlyUs, long elapsedSinceStartOfLoopUs, boolean isLastBuffer
    ) {
      long continuationUntilNs = openingContinuationUntilNs;
      // Inside the window, buffers up to 80 ms late are kept instead of dropped.
      if (continuationUntilNs > 0 && getState() == Renderer.STATE_STARTED &&
          earlyUs >= -80_000L && android.os.SystemClock.elapsedRealtimeNanos() < continuationUntilNs)
        return false;
      return super.shouldDropOutputBuffer(earlyUs, elapsedSinceStartOfLoopUs, isLastBuffer);
    }

    // Leaves the codec operating rate unset.
    @Override protected float getCodecOperatingRateV23(
        float operatingRate, Format format, Format[] streamFormats
    ) {
      return CODEC_OPERATING_RATE_UNSET;
    }

    @Override protected void renderOutputBufferV21(
        MediaCodecAdapter codec, int index, long presentationTimeUs, long releaseTimeNs
    ) {
      // The target and PTS are recorded before the frame is released to the surface, so the
      // texture clock sees the submission first.
      submittedTexture = textureOutput;
      if (submittedTexture != null) {
        submittedPtsUs = presentationTimeUs;
        submittedTexture.fileClock.submitted(presentationTimeUs, releaseTimeNs);
      }
      // Trace.isEnabled needs API 29; the section carrying the PTS is closed in finally.
      if (android.os.Build.VERSION.SDK_INT >= 29 && android.os.Trace.isEnabled()) {
        android.os.Trace.beginSection("Muplex file PTS us " + presentationTimeUs);
        try { super.renderOutputBufferV21(codec, index, presentationTimeUs, releaseTimeNs); }
        finally { android.os.Trace.endSection(); }
      } else super.renderOutputBufferV21(codec, index, presentationTimeUs, releaseTimeNs);
    }

    @Override protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
      // A position reset clears the last submission and any opening holds, and empties the file
      // clock.
      submittedTexture = null;
      openingFrameUntilNs = 0;
      openingContinuationUntilNs = 0;
      ObservedVideoTexture target = textureOutput;
      if (target != null) target.fileClock.clear();
      super.onPositionReset(positionUs, joining);
    }
  }

  private static final class FixedOperatingRateAudioRenderer extends MediaCodecAudioRenderer {
    FixedOperatingRateAudioRenderer(
        android.content.Context context,
        MediaCodecAdapter.Factory codecAdapterFactory,
        MediaCodecSelector mediaCodecSelector,
        boolean enableDecoderFallback,
        android.os.Handler eventHandler,
        androidx.media3.exoplayer.audio.AudioRendererEventListener eventListener,
        androidx.media3.exoplayer.audio.AudioSink audioSink) {
      super(context, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback,
          eventHandler, eventListener, audioSink);
    }

    /**
     * The audio codec also gets no operating rate.
     */
    @Override protected float getCodecOperatingRateV23(
        float operatingRate, Format format, Format[] streamFormats) {
      return CODEC_OPERATING_RATE_UNSET;
    }
  }

  /** Letterboxes its single child to the video's display aspect without stretching it. */
  private static final class VideoOutput extends FrameLayout {
    double aspect;

    VideoOutput(android.content.Context context, TextureView texture) {
      super(context);
      // Starts out showing the texture.
      replace(texture);
    }

    void replace(android.view.View content) {
      // Re-adding the current child is a no-op; new content fills the frame with MATCH_PARENT in
      // both dimensions.
      if (getChildAt(0) == content) return;
      removeAllViews();
      addView(content, new LayoutParams(-1, -1));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      int availableWidth = right - left;
      int availableHeight = bottom - top;
      int width = availableWidth;
      int height = availableHeight;
      // With no aspect known the child fills the frame; otherwise the longer side shrinks to the
      // aspect.
      if (aspect > 0 && availableWidth > 0 && availableHeight > 0) {
        if (availableWidth / (double) availableHeight > aspect) {
          // For example, 1920x1080 available with aspect 1.0 gives width 1080 and a 420-pixel
          // offset on each side.
          width = Math.max(1, (int) Math.round(availableHeight * aspect));
        } else {
          height = Math.max(1, (int) Math.round(availableWidth / aspect));
        }
      }
      int offsetX = (availableWidth - width) / 2;
      int offsetY = (availableHeight - height) / 2;
      getChildAt(0).layout(offsetX, offsetY, offsetX + width, offsetY + height);
    }
  }

}
