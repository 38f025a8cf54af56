/*
 * Plays one video through a LibVLC media player into an ObservedVideoTexture, which sits centred
 * inside a FrameLayout sized to the video's aspect, and exposes play, pause, seek, rate, loop,
 * snapshot, probe and diagnostics calls. prepare() either takes over a Selection opened earlier by
 * prepareSelection() for the same URI or acquires the reference-counted shared engine, then wires
 * vout, player and media listeners that update state, geometry and first-frame status. Playback
 * first runs muted ("priming") until the texture reports a new visible buffer;
 * confirmFirstOutput() then restores the wanted pause state and volume. A 250 ms tick polls
 * position and output, and release() frees native objects in order, chaining the instance onto a
 * static list when any step fails.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * One LibVLC player/media pair rendering into an observed texture.
 */
final class VlcFileVideoPlayer implements WallFileVideoPlayer {
  /**
   * Main-looper handler that runs the tick and queued restart requests on the same thread as the
   * checked API methods.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ObservedVideoTexture texture;
  private final Output output;
  private final Listener listener;
  private final Identity identity;
  /**
   * Counts inputs set on the player, starting at 1 and raised by each restart, so a restart
   * request queued for an older input is ignored.
   */
  private long inputGeneration = 1L;
  /**
   * Visible-buffer count taken when the current input was set; a first frame is confirmed only
   * once the texture count passes it, e.g. baseline 7 and count 8 with a known size.
   */
  private long visibleAtInputStart;
  /**
   * Non-null once release() has run; later calls return it unchanged.
   */
  private WallFileVideoPlayer.ReleaseResult released;

  private LibVLC engine;
  private MediaPlayer player;
  private Media media;
  /**
   * Descriptor opened for a content URI; this player closes it on restart or release.
   */
  private AssetFileDescriptor sourceDescriptor;
  private Uri sourceUri;
  /**
   * Label of the step prepare or restart is in, embedded in failure codes, e.g. a failure while
   * creating the MediaPlayer gives "LIBVLC_PREPARE_FAILED_PLAYER_" plus the exception name.
   */
  private String preparePhase = "NONE";
  /**
   * Network caching in ms for streamed inputs; lowered to 100 when an adopted selection's cache
   * already holds the prefix.
   */
  private int networkCacheMs = STREAM_CACHE_MS;
  /**
   * The restart request currently queued; while set, a second restart is not queued, and play or
   * seek target the next input.
   */
  private Runnable restart;
  /**
   * Position in ms to apply on the next Playing event; -1 means none.
   */
  private long pendingSeek = -1L;
  private final IncomingStreamCache.Entry stream;
  private final boolean streamed;
  private final boolean lowRateFfv1;
  /**
   * Link in the unknownHead chain, which keeps players whose release did not finish reachable.
   */
  private VlcFileVideoPlayer retainedNext;

  // A player opened ahead for an entry; prepare() adopts it when the entry matches. Main thread only.
  private static Selection selection;
  // Retired selections whose native release did not return.
  private static Selection unknownSelection;

  /**
   * Default network caching in ms for streamed inputs.
   */
  private static final int STREAM_CACHE_MS = 350;

  /** The LibVLC engine shared by all players and selections. */
  private static LibVLC sharedEngine;
  /** Number of holders of the shared engine; it is released when the last one lets go. */
  private static int engineUsers;
  /** Players whose native release did not return. */
  private static VlcFileVideoPlayer unknownHead;

  /**
   * Loads the native library, lazily creates the one engine with an option that suppresses the
   * title overlay, and counts the holder. Each call must be matched by exactly one
   * releaseEngine().
   */
  private static LibVLC acquireEngine(Context context) {
    requireMain();
    VlcNativeLoader.ensureLoaded();
    if (sharedEngine == null) {
      sharedEngine = new LibVLC(context.getApplicationContext(),
          new ArrayList<>(Collections.singletonList("--no-video-title-show")));
    }
    engineUsers += 1;
    return sharedEngine;
  }

  /**
   * Drops one holder and frees the engine at zero; e.g. two players and one selection give a count
   * of 3, and only the third release frees it.
   */
  private static void releaseEngine() {
    engineUsers -= 1;
    if (engineUsers == 0) {
      LibVLC drained = sharedEngine;
      sharedEngine = null;
      drained.release();
    }
  }

  /**
   * Engine, player and media opened early for one entry; ownership passes to a player in prepare()
   * or ends in retireSelection(). nextUnknown links retired selections.
   */
  private static final class Selection {
    final IncomingStreamCache.Entry entry;
    LibVLC engine;
    MediaPlayer player;
    Media media;
    Selection nextUnknown;

    Selection(IncomingStreamCache.Entry entry) {
      this.entry = entry;
    }
  }

  /** Opens and parses an entry's media ahead of prepare(), without attaching any output. */
  static void prepareSelection(Context context, IncomingStreamCache.Entry entry) {
    requireMain();
    // Nothing is opened for an inactive entry, one already adopted, or one not using native
    // opening.
    if (!entry.active || entry.adoptedOpening || !entry.useNativeOpening()) return;
    // Only one selection exists at a time, so the previous one is retired first.
    retireSelection();
    Selection candidate = new Selection(entry);
    // Stored before any native call so the catch can retire whatever part was created.
    selection = candidate;
    try {
      candidate.engine = acquireEngine(context);
      candidate.player = new MediaPlayer(candidate.engine);
      candidate.media = new Media(candidate.engine, entry.uri());
      // No caching option here; prepare() adds it when it adopts the selection.
      streamOptions(candidate.media, 0, entry.lowRateFfv1());
      candidate.media.parseAsync(1, 1500);
    } catch (RuntimeException | LinkageError | OutOfMemoryError e) {
      retireSelection();
    }
  }

  /**
   * May be called from any thread; the work is posted to main and retires only if the pending
   * selection is still for this exact entry, so a newer selection survives.
   */
  static void dropSelection(IncomingStreamCache.Entry entry) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (selection != null && selection.entry == entry) retireSelection();
    });
  }

  /**
   * Releases player, then media, then the engine reference, each only if the earlier steps
   * returned. Any failure keeps the whole trio on the unknownSelection chain instead, e.g. a
   * throwing player release leaves media and engine count untouched.
   */
  private static void retireSelection() {
    Selection retired = selection;
    selection = null;
    if (retired == null) return;
    boolean released = false;
    try {
      if (retired.player != null) retired.player.release();
      released = true;
    } catch (RuntimeException | LinkageError e) {
    }
    try {
      if (released && retired.media != null) retired.media.release();
    } catch (RuntimeException | LinkageError e) {
      released = false;
    }
    try {
      if (released && retired.engine != null) releaseEngine();
    } catch (RuntimeException | LinkageError e) {
      released = false;
    }
    if (!released) {
      retired.nextUnknown = unknownSelection;
      unknownSelection = retired;
    }
  }

  /**
   * Volatile because active() may be read outside the main thread; fail() and release() clear it.
   */
  private volatile boolean active = true;
  private boolean muted = true;
  /**
   * True when prepare() adopted a preopened selection.
   */
  boolean reusedSelection;
  private boolean started;
  private boolean prepared;
  /**
   * Set once a new visible buffer arrives for the current input; each restart clears it.
   */
  private boolean firstFrame;
  /**
   * True while the player plays muted only to obtain a first picture.
   */
  private boolean priming;
  private boolean loop;
  /**
   * The caller's wanted play state, kept apart from the native playing state.
   */
  private boolean desiredPlaying;
  /**
   * Set when an input ended before any picture while no visible target existed; observeOutput()
   * restarts the input once the view is visible.
   */
  private boolean endedWhileHidden;
  private boolean releasing;
  /**
   * Set when closing a retired descriptor failed during a restart, which makes release() report
   * the media as not closed.
   */
  private boolean retirementUnknown;
  private String state = "IDLE";
  private long position = -1L;
  private long duration = -1L;
  private float speed = 1f;
  private long seekSerial;
  private String seekState = "NONE";
  private String error;
  private VideoSizeInfo size = new VideoSizeInfo(0, 0, 1f, 0);
  /**
   * Highest authority that has set geometry so far; sources of lower authority cannot replace it.
   */
  private int geometryAuthority;
  /**
   * Polls every 250 ms; because it reposts itself only while active and not releasing, fail() or
   * release() end the loop.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!active || releasing) return;
      observeOutput();
      publish();
      main.postDelayed(this, 250L);
    }
  };

  /**
   * Sizes the texture to the video aspect inside its own bounds and centres it, leaving bars on
   * the unused sides.
   */
  private static final class Output extends FrameLayout {
    final TextureView texture;
    double aspect;

    Output(Context context, TextureView texture) {
      super(context);
      this.texture = texture;
      addView(texture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * E.g. bounds 1000x1000 with aspect 16/9: width min(1000, 1778) = 1000 and height min(1000,
     * 562.5) rounded to 563. With aspect 0 the texture fills the bounds.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      int available = getMeasuredWidth();
      int vertical = getMeasuredHeight();
      int width = fittedTextureExtent(available, vertical, aspect);
      int height = fittedTextureExtent(vertical, available, aspect > 0 ? 1 / aspect : 0);
      texture.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      int width = texture.getMeasuredWidth();
      int height = texture.getMeasuredHeight();
      // Centring: with the example above, x = 0 and y = (1000 - 563) / 2 = 218.
      int x = (right - left - width) / 2;
      int y = (bottom - top - height) / 2;
      texture.layout(x, y, x + width, y + height);
    }
  }

  /**
   * Main thread only; stream is null for a non-streamed source, and the texture's buffer callback
   * drives first-frame detection.
   */
  VlcFileVideoPlayer(Context context, long generation, Listener listener,
      IncomingStreamCache.Entry stream, boolean lowRateFfv1) {
    requireMain();
    if (context == null || listener == null) throw new IllegalArgumentException("context/listener");
    identity = new Identity(UUID.randomUUID().toString(), generation);
    this.listener = listener;
    texture = new ObservedVideoTexture(context);
    output = new Output(context, texture);
    this.stream = stream;
    streamed = stream != null;
    this.lowRateFfv1 = lowRateFfv1;
    texture.onVideoBuffer(this::firstVisibleVideoBuffer);
  }

  private static void requireMain() {
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("MAIN_ONLY");
  }

  @Override public Identity identity() { return identity; }
  @Override public boolean active() { return active; }
  @Override public View view() { requireMain(); return output; }
  @Override public ObservedVideoTexture frameTexture() { return texture; }

  @Override public void prepare(Uri uri) {
    requireMain();
    // Allowed once per instance; fail() clears active, so a failed player cannot be prepared
    // again.
    if (!active || started || uri == null) throw new IllegalStateException("PREPARE_ONCE");
    started = true;
    sourceUri = uri;
    state = "BUFFERING";
    try {
      preparePhase = "ENGINE";
      // Adoption requires the entry's adoptedOpening flag and an equal URI. The selection's engine
      // reference moves here along with player and media, so no new acquireEngine() call is made.
      if (selection != null && selection.entry.active && selection.entry.adoptedOpening && selection.entry.uri().equals(uri)) {
        Selection adopted = selection;
        selection = null;
        engine = adopted.engine;
        player = adopted.player;
        media = adopted.media;
        reusedSelection = true;
        if (adopted.entry.cache.hasPrefix(524288L)) networkCacheMs = 100;
        // Added after adoption because prepareSelection() opened the media with no caching option.
        media.addOption(":network-caching=" + networkCacheMs);
      } else {
        engine = acquireEngine(output.getContext());
      }
      preparePhase = "PLAYER";
      if (player == null) player = new MediaPlayer(engine);
      // Captured so every listener can drop events from a player that is no longer current after
      // fail or release.
      MediaPlayer current = player;
      preparePhase = "VOUT";
      IVLCVout vlcVout = player.getVLCVout();
      vlcVout.setVideoView(texture);
      vlcVout.attachViews((view, w, h, visibleW, visibleH, sarNum, sarDen) -> {
        // Vout size has authority 3, and the visible size wins over the coded size, e.g. coded
        // 1920x1088 with visible 1920x1080 gives 1920x1080.
        if (!current(current) || w <= 0 || h <= 0) return;
        setVideoGeometry(visibleW > 0 ? visibleW : w, visibleH > 0 ? visibleH : h,
            sarNum, sarDen, 3);
      });
      // Keeps the vout window size equal to the texture's laid-out size; the check below covers a
      // texture already laid out.
      texture.addOnLayoutChangeListener((view, left, top, right, bottom,
          oldLeft, oldTop, oldRight, oldBottom) -> {
        if (!current(current) || right <= left || bottom <= top) return;
        current.getVLCVout().setWindowSize(right - left, bottom - top);
      });
      if (texture.getWidth() > 0 && texture.getHeight() > 0)
        vlcVout.setWindowSize(texture.getWidth(), texture.getHeight());
      player.setEventListener(e -> {
        if (!current(current)) return;
        switch (e.type) {
          case MediaPlayer.Event.Buffering:
            // READY only when buffering reaches 100 and a first frame has been seen.
            state = e.getBuffering() < 100f || !firstFrame ? "BUFFERING" : "READY";
            break;
          case MediaPlayer.Event.Playing:
            state = firstFrame ? "READY" : "BUFFERING";
            // A seek requested while ended or restarting is applied once the new input plays; the
            // player is then paused unless playback is wanted or priming.
            long requested = pendingSeek;
            if (requested >= 0) {
              pendingSeek = -1L;
              current.setTime(requested, true);
            }
            if (!desiredPlaying && !priming) current.pause();
            break;
          case MediaPlayer.Event.EndReached:
            observeOutput();
            // Ending with no picture fails only when playback was wanted and a visible target
            // existed; otherwise the player waits for visibility to restart.
            if (!firstFrame) {
              if (desiredPlaying && hasVisibleTarget()) {
                fail("LIBVLC_NO_VISIBLE_VIDEO_OUTPUT");
                return;
              }
              endedWhileHidden = true;
              state = "BUFFERING";
              priming = false;
            } else {
              state = "ENDED";
              if (loop && desiredPlaying) restartInput(current);
              else texture.expectPlayback(false);
            }
            break;
          case MediaPlayer.Event.EncounteredError:
            // fail() already published, so the common publish below is skipped.
            fail("LIBVLC_PLAYBACK_ERROR");
            return;
          default:
            break;
        }
        observeOutput();
        publish();
      });
      preparePhase = "CONTENT";
      if (media == null) media = openMedia();
      Media parsedMedia = media;
      media.setEventListener(parsed -> {
        // Ignores events from a media object replaced by a restart. Preroll starts on any
        // ParsedChanged, parsed or not.
        if (!current(current) || media != parsedMedia) return;
        if (parsed.type == Media.Event.ParsedChanged) {
          // 4: parsing done
          if (parsed.getParsedStatus() == 4) {
            duration = media.getDuration();
            readParsedVideoGeometry();
          }
          preroll(current);
          publish();
        }
      });
      player.setMedia(media);
      refreshVideoGeometry();
      // Geometry is attempted before parsing finishes, so the layout can size early when track
      // data is already known.
      if (geometryAuthority < 2) readParsedVideoGeometry();
      visibleAtInputStart = texture.visibleBuffers();
      preparePhase = "PARSE";
      // Streamed and content inputs skip parsing; http(s) passes flag 1, others 0. When parsing is
      // skipped or parseAsync() returns false, preroll starts at once; otherwise it waits for
      // ParsedChanged.
      if (streamed || "content".equals(uri.getScheme()) ||
          !media.parseAsync("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) ? 1 : 0, 5000)) {
        preroll(current);
        publish();
      }
      main.post(tick);
    } catch (IOException e) {
      fail("LIBVLC_CONTENT_OPEN_FAILED_" + preparePhase + "_" + e.getClass().getSimpleName());
      throw new IllegalStateException("CONTENT_UNAVAILABLE", e);
    } catch (RuntimeException | LinkageError | OutOfMemoryError e) {
      fail("LIBVLC_PREPARE_FAILED_" + preparePhase + "_" + e.getClass().getSimpleName());
      throw e;
    }
  }

  private boolean current(MediaPlayer candidate) {
    return active && !releasing && player == candidate;
  }

  /** Authority: 3 vout, 2 elementary stream/parsed, 1 stream header, 0 none. */
  private void setVideoGeometry(int width, int height, int sarNum, int sarDen, int authority) {
    if (width <= 0 || height <= 0 || authority < geometryAuthority) return;
    geometryAuthority = authority;
    float ratio = sarNum > 0 && sarDen > 0 ? (float) sarNum / sarDen : 1f;
    VideoSizeInfo changed = new VideoSizeInfo(width, height, ratio, 0);
    if (size.width != width || size.height != height || size.pixelWidthHeightRatio != ratio) {
      size = changed;
      output.aspect = changed.displayAspect();
      output.requestLayout();
      listener.onVideoSize(this, size);
    }
  }

  /**
   * Uses the first video track of the parsed media, at authority 2.
   */
  private void readParsedVideoGeometry() {
    if (media == null) return;
    for (int i = 0; i < media.getTrackCount(); i++) {
      IMedia.Track track = media.getTrack(i);
      if (track instanceof IMedia.VideoTrack) {
        IMedia.VideoTrack video = (IMedia.VideoTrack) track;
        setVideoGeometry(video.width, video.height, video.sarNum, video.sarDen, 2);
        return;
      }
    }
  }

  /**
   * Skipped once authority 2 is reached; otherwise it tries the decoding track, then the stream's
   * AVI header at authority 1 with square pixels.
   */
  private void refreshVideoGeometry() {
    if (geometryAuthority >= 2) return;
    IMedia.VideoTrack video = player.getCurrentVideoTrack();
    if (video != null)
      setVideoGeometry(video.width, video.height, video.sarNum, video.sarDen, 2);
    if (geometryAuthority == 0 && stream != null) {
      AviVideoHeader.Track bootstrap = stream.originalVideoTrack();
      if (bootstrap != null)
        setVideoGeometry(bootstrap.width, bootstrap.height, 1, 1, 1);
    }
  }

  /**
   * Content URIs open through a descriptor that is opened once and reused, with IOException when
   * the resolver gives none; other schemes open by URI. Caching applies only to streamed inputs.
   */
  private Media openMedia() throws IOException {
    Media opened;
    if ("content".equals(sourceUri.getScheme())) {
      if (sourceDescriptor == null) sourceDescriptor = output.getContext().getContentResolver()
          .openAssetFileDescriptor(sourceUri, "r");
      if (sourceDescriptor == null) throw new IOException("CONTENT_UNAVAILABLE");
      opened = new Media(engine, sourceDescriptor);
    } else {
      opened = new Media(engine, sourceUri); }
    streamOptions(opened, streamed ? networkCacheMs : 0, lowRateFfv1);
    return opened;
  }

  /**
   * Hardware decoding is enabled on every media this class opens, with the second flag false.
   */
  private static void streamOptions(Media item, int cacheMs, boolean lowRate) {
    if (cacheMs > 0) item.addOption(":network-caching=" + cacheMs);
    // Low-rate FFV1 decodes in software with two threads.
    if (lowRate) item.addOption(":avcodec-threads=2");
    item.setHWDecoderEnabled(true, false);
  }

  /**
   * Queued rather than run inline, since it is called from inside player callbacks. Old media and
   * descriptor sit in the retired lists until released, so release() can tell when a swap did not
   * finish.
   */
  private void restartInput(MediaPlayer candidate) {
    if (restart != null) return;
    long generation = inputGeneration;
    Runnable request = () -> {
      restart = null;
      if (!current(candidate) || !desiredPlaying || inputGeneration != generation) return;
      try {
        preparePhase = "RESTART_INPUT";
        candidate.stop();
        Media obsolete = media;
        AssetFileDescriptor retiredDescriptor = sourceDescriptor;
        sourceDescriptor = null;
        if (retiredDescriptor != null) retiredDescriptors.add(retiredDescriptor);
        Media replacement = openMedia();
        if (obsolete != null) {
          obsolete.setEventListener(null);
          retiredMedia.add(obsolete);
        }
        media = replacement;
        inputGeneration += 1L;
        // The new input goes through first-frame detection again, with its own buffer baseline.
        firstFrame = prepared = priming = false;
        position = -1L;
        state = "BUFFERING";
        endedWhileHidden = false;
        visibleAtInputStart = texture.visibleBuffers();
        candidate.setMedia(media);
        if (obsolete != null) {
          obsolete.release();
          retiredMedia.remove(obsolete);
        }
        if (retiredDescriptor != null) {
          try {
            retiredDescriptor.close();
            retiredDescriptors.remove(retiredDescriptor);
          } catch (IOException closeFailure) {
            retirementUnknown = true;
            throw closeFailure;
          }
        }
        // Volume, rate and play are reapplied because the player was stopped and given new media.
        candidate.setVolume(muted ? 0 : 100);
        candidate.setRate(speed);
        candidate.play();
      } catch (IOException | RuntimeException | LinkageError | OutOfMemoryError e) {
        fail("LIBVLC_RESTART_FAILED_" + e.getClass().getSimpleName());
      }
    };
    restart = request;
    main.post(request);
  }

  /**
   * Plays muted only to obtain a first picture; confirmFirstOutput() later pauses if playback is
   * not wanted and restores the volume.
   */
  private void preroll(MediaPlayer candidate) {
    if (!current(candidate) || priming || firstFrame) return;
    priming = true;
    state = "BUFFERING";
    candidate.setVolume(0);
    candidate.play();
  }

  /**
   * Throws after fail() or release(), and returns the player only while it is current.
   */
  private MediaPlayer currentPlayer() {
    requireMain();
    if (!active || releasing || player == null) throw new IllegalStateException("PLAYER_NOT_CURRENT");
    return player;
  }

  @Override public void play() {
    MediaPlayer candidate = currentPlayer();
    desiredPlaying = true;
    texture.expectPlayback(true);
    // When ended or a restart is already queued, playback continues through a new input rather
    // than the stopped one.
    if ("ENDED".equals(state) || restart != null) restartInput(candidate);
    else candidate.play();
  }

  @Override public void pause() {
    MediaPlayer candidate = currentPlayer();
    desiredPlaying = false;
    texture.expectPlayback(false);
    if (candidate.isPlaying()) candidate.pause();
  }

  @Override public void setLoop(boolean enabled) {
    MediaPlayer candidate = currentPlayer();
    loop = enabled;
    // Enabling loop after an end while playback is wanted restarts at once.
    if (enabled && desiredPlaying && "ENDED".equals(state)) restartInput(candidate);
  }

  @Override public void setMuted(boolean mute) {
    muted = mute;
    // Volume stays 0 while priming; confirmFirstOutput() applies the stored mute flag later. A
    // negative setVolume return counts as failure only when muting.
    if (currentPlayer().setVolume(mute || priming ? 0 : 100) < 0 && mute) throw new IllegalStateException("MUTE_UNSUPPORTED");
  }

  /**
   * The serial advances for each accepted request, deferred ones included. seekState records only
   * that the call returned, not that the position is shown.
   */
  @Override public void seekExact(long positionMs) {
    MediaPlayer candidate = currentPlayer();
    if (positionMs < 0) throw new IllegalArgumentException("position");
    long accepted = seekSerial;
    if (accepted == Long.MAX_VALUE) throw new IllegalStateException("SEEK_SERIAL_EXHAUSTED");
    seekSerial = accepted + 1L;
    seekState = "REQUESTED";
    if ("ENDED".equals(state) || restart != null) {
      pendingSeek = positionMs;
      seekState = "REQUESTED_FOR_NEXT_INPUT";
      return;
    }
    try {
      candidate.setTime(positionMs, true);
      seekState = "API_RETURNED_PRESENTATION_UNKNOWN";
    } catch (RuntimeException e) {
      seekState = "API_THROWN_STATE_UNKNOWN";
      throw e;
    }
  }

  /**
   * Checked by reading the rate back within 0.002, e.g. 1.5 passes but 1.51 read for 1.5 is
   * rejected. speed is stored only on success, and restarts reapply it.
   */
  @Override public void setRate(float rate) {
    if (!Float.isFinite(rate) || rate <= 0f) throw new IllegalArgumentException("speed");
    MediaPlayer candidate = currentPlayer();
    candidate.setRate(rate);
    float effective = candidate.getRate();
    if (!Float.isFinite(effective) || Math.abs(effective - rate) > 0.002f) {
      throw new UnsupportedOperationException("RATE_UNSUPPORTED");
    }
    speed = rate;
  }

  @Override public void resetRate() { setRate(1f); }

  /**
   * Returns the decoding track's rate, e.g. 30000/1001 ≈ 29.97, else the AVI header's rate/scale,
   * else 0.
   */
  @Override public double videoFrameRate() {
    if (!active || releasing || player == null) return 0;
    try {
      IMedia.VideoTrack video = player.getCurrentVideoTrack();
      if (video != null && video.frameRateNum > 0 && video.frameRateDen > 0)
        return (double) video.frameRateNum / video.frameRateDen;
    } catch (RuntimeException ignored) {
    }
    AviVideoHeader.Track track = stream == null ? null : stream.originalVideoTrack();
    return track == null ? 0 : (double) track.rate / track.scale;
  }

  /**
   * Texture buffer callback; it confirms the first frame only when a buffer newer than the input's
   * baseline has arrived.
   */
  private void firstVisibleVideoBuffer() {
    if (!active || releasing || firstFrame || player == null || !newVisiblePicture()) return;
    confirmFirstOutput();
    publish();
  }

  /**
   * True only when the output is shown, its window is visible and it has a non-zero size.
   */
  private boolean hasVisibleTarget() {
    return output.isShown() && output.getWindowVisibility() == View.VISIBLE &&
        output.getWidth() > 0 && output.getHeight() > 0;
  }

  /**
   * Also requires a known video size, so buffers before any geometry do not count.
   */
  private boolean newVisiblePicture() {
    return currentViewAdvanced(visibleAtInputStart, texture.visibleBuffers(), size.width, size.height);
  }

  /**
   * Ends priming: pauses if playback is not wanted, restores the mute state, and reports the
   * first-frame time.
   */
  private void confirmFirstOutput() {
    firstFrame = prepared = true;
    if (priming) {
      priming = false;
      if (!desiredPlaying) player.pause();
      player.setVolume(muted ? 0 : 100);
    }
    state = "READY";
    listener.onFirstFrame(this, SystemClock.elapsedRealtimeNanos());
  }

  /**
   * Polling path: refreshes geometry, position and length, confirms a missed first frame, and
   * restarts an input that ended while hidden once it becomes visible.
   */
  private void observeOutput() {
    if (!active || player == null) return;
    refreshVideoGeometry();
    position = player.getTime();
    long measured = player.getLength();
    if (measured > 0) duration = measured;
    if (!firstFrame && newVisiblePicture()) confirmFirstOutput();
    if (endedWhileHidden && desiredPlaying && hasVisibleTarget() && texture.isAvailable())
      restartInput(player);
  }

  /**
   * Suppressed during release so listeners get no snapshot of a half-torn-down player.
   */
  private void publish() {
    if (!releasing) listener.onSnapshot(this, snapshotNow());
  }

  /**
   * Terminal: clearing active stops the tick and makes current() false, so later native events are
   * ignored.
   */
  private void fail(String code) {
    error = code;
    state = "ERROR";
    active = false;
    main.removeCallbacks(tick);
    publish();
  }

  /**
   * Playing is reported only when the player is native-playing and has shown a first frame. The
   * two timestamps bracket the capture.
   */
  @Override public Snapshot snapshotNow() {
    requireMain();
    long captured = SystemClock.elapsedRealtimeNanos();
    if (active && player != null) {
      position = player.getTime();
      long measured = player.getLength();
      if (measured > 0) duration = measured;
    }
    return new Snapshot(identity, active, prepared, state, position, duration,
        active && player != null && player.isPlaying() && firstFrame, desiredPlaying, loop,
        player == null ? speed : player.getRate(), captured, SystemClock.elapsedRealtimeNanos(),
        false, seekSerial, seekState, error, size, null, "LIBVLC_3_7_5");
  }

  /**
   * Statistics come from the current media only, so counters start over with each restarted input.
   * A JSONException yields null.
   */
  @Override public JSONObject nativeOutputEvidenceNow() {
    requireMain();
    long begin = SystemClock.elapsedRealtimeNanos();
    IMedia.Stats stats = media == null ? null : media.getStats();
    try {
      return new JSONObject()
          .put("engine", "LIBVLC_3_7_5")
          .put("identity", identity.toJson())
          .put("prepare_phase", preparePhase)
          .put("error_code", error)
          .put("stream_network_cache_ms", streamed ? networkCacheMs : JSONObject.NULL)
          .put("ffv1_requested_software_threads", lowRateFfv1 ? 2 : JSONObject.NULL)
          .put("native_input_generation", inputGeneration)
          .put("counter_scope", "ONE_NATIVE_INPUT_NOT_ACTOR_CUMULATIVE")
          .put("view_width", output.getWidth())
          .put("view_height", output.getHeight())
          .put("texture_available", texture.isAvailable())
          .put("texture_width", texture.getWidth())
          .put("texture_height", texture.getHeight())
          .put("available", stats != null)
          .put("query_begin_ns", begin)
          .put("sampled_at_ns", SystemClock.elapsedRealtimeNanos())
          .put("decoded_video", stats == null ? JSONObject.NULL : stats.decodedVideo)
          .put("displayed_pictures", stats == null ? JSONObject.NULL : stats.displayedPictures)
          .put("lost_pictures", stats == null ? JSONObject.NULL : stats.lostPictures)
          .put("texture", texture.observation())
          .put("semantics", "LIBVLC_NATIVE_STATISTICS_NOT_PHYSICAL_PANEL_OR_OPTICAL_PRESENTATION");
    } catch (JSONException impossible) {
      return null;
    }
  }

  /**
   * Accepts 1 to 24 normalized points, cloned so the caller's arrays cannot change the result.
   * Pixels come from a 960x540 texture copy, e.g. x = 1.0 maps to 960, clamped to 959; with no
   * copy, zero points are returned.
   */
  @Override public PixelProbe probe(float[] x, float[] y) {
    requireMain();
    if (x == null || y == null || x.length != y.length || x.length < 1 || x.length > 24)
      throw new IllegalArgumentException("points");
    x = x.clone();
    y = y.clone();
    for (int i = 0; i < x.length; i++) {
      if (!Float.isFinite(x[i]) || !Float.isFinite(y[i]) || x[i] < 0f || x[i] > 1f || y[i] < 0f || y[i] > 1f)
        throw new IllegalArgumentException("point range");
    }
    long begin = SystemClock.elapsedRealtimeNanos();
    Bitmap bitmap = active && texture.isAvailable() ? texture.getBitmap(960, 540) : null;
    try {
      int points = bitmap == null ? 0 : x.length;
      int[] px = new int[points]; int[] py = new int[points]; int[] color = new int[points];
      for (int i = 0; i < points; i++) {
        px[i] = Math.min(bitmap.getWidth() - 1, (int) (x[i] * bitmap.getWidth()));
        py[i] = Math.min(bitmap.getHeight() - 1, (int) (y[i] * bitmap.getHeight()));
        color[i] = bitmap.getPixel(px[i], py[i]);
      }
      return new PixelProbe(identity, bitmap == null ? "OUTPUT_UNAVAILABLE" :
          "TEXTURE_COPY_OBSERVED_NOT_PRESENTATION", begin, SystemClock.elapsedRealtimeNanos(), bitmap == null ? 0 : bitmap.getWidth(),
          bitmap == null ? 0 : bitmap.getHeight(), texture.getWidth(), texture.getHeight(), x, y, px, py, color);
    } finally {
      if (bitmap != null) bitmap.recycle();
    }
  }


  /**
   * Objects held between a restart's swap and their release; a non-empty list at release means a
   * retirement did not finish.
   */
  private final ArrayList<Media> retiredMedia = new ArrayList<>();
  private final ArrayList<AssetFileDescriptor> retiredDescriptors = new ArrayList<>();

  /**
   * Idempotent. Cancels tick and restart, detaches listeners and views, then releases player,
   * media, retired descriptors and the source descriptor; the engine reference is dropped only
   * when all earlier steps returned. Otherwise the player stays chained on unknownHead with its
   * references kept.
   */
  @Override public ReleaseResult release() {
    requireMain();
    if (released != null) return released;
    releasing = true;
    active = false;
    main.removeCallbacks(tick);
    if (restart != null) {
      main.removeCallbacks(restart);
      restart = null;
    }
    // Provisional result, so a call made during the native steps returns RELEASE_UNKNOWN.
    released = new ReleaseResult("RELEASE_UNKNOWN", false, false, false);
    boolean mediaClosed = !retirementUnknown;
    boolean playerClosed = true;
    if (media != null) media.setEventListener(null);
    if (player != null) {
      player.setEventListener(null);
      playerClosed = false;
      try {
        player.getVLCVout().detachViews();
        playerClosed = true;
      } catch (Throwable ignored) {
      }
      try {
        player.release();
      } catch (Throwable e) {
        mediaClosed = false;
      }
    }
    if (mediaClosed && media != null) {
      try { media.release(); } catch (Throwable e) { mediaClosed = false; }
    }
    if (!retiredMedia.isEmpty()) mediaClosed = false;
    if (mediaClosed) for (Iterator<AssetFileDescriptor> i = retiredDescriptors.iterator(); i.hasNext();) {
      try { i.next().close(); i.remove(); } catch (IOException ignored) { mediaClosed = false; break; }
    }
    if (mediaClosed && sourceDescriptor != null) {
      try { sourceDescriptor.close(); sourceDescriptor = null; } catch (IOException ignored) { mediaClosed = false; }
    }
    if (playerClosed && mediaClosed && engine != null) {
      try { releaseEngine(); } catch (Throwable ignored) { mediaClosed = false; }
    }
    boolean closed = playerClosed && mediaClosed;
    if (closed) {
      player = null;
      media = null;
      engine = null;
      state = "RELEASED";
    } else {
      retainedNext = unknownHead;
      unknownHead = this;
      state = "RELEASE_UNKNOWN";
    }
    return released = new ReleaseResult(closed ? "RELEASE_RETURNED" : "RELEASE_UNKNOWN",
        closed, playerClosed, mediaClosed);
  }

  /**
   * Largest extent along A that fits both bounds, e.g. (1000, 400, 16/9) gives min(1000, 711) =
   * 711; invalid input returns boundsA.
   */
  static int fittedTextureExtent(int boundsA, int boundsB, double aspect) {
    if (boundsA <= 0 || boundsB <= 0 || aspect <= 0) return boundsA;
    return Math.max(1, (int) Math.round(Math.min(boundsA, boundsB * aspect)));
  }

  /**
   * True when the buffer count grew and the video size is known.
   */
  static boolean currentViewAdvanced(long before, long after, int width, int height) {
    return width > 0 && height > 0 && after > before;
  }

  /**
   * No per-frame metadata is produced; always returns null.
   */
  @Override public FrameMetadata latestFrameMetadata() { return null; }
}
