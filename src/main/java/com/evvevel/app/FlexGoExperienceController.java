/*
 * Runs the casting screen as one controller per dock mode. Every controller shares the home
 * controller's channel map and its dock targets and rows, and only the home's selected channel
 * renders into the single host view. User actions arrive on the main thread and change page,
 * source, selection and session fields. Blocking relay, import, poster and stop work goes to
 * dedicated executors, whose results return through the main Handler. Most posted results are
 * checked against generation and closed, so a reset that bumps generation voids older work. A cast
 * runs begin, then status polling through observePlayback, then a stop loop that ends in
 * finishStop.
 */
package com.evvevel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zalnevia.flexgo.ui.FlexGoActions;
import com.zalnevia.flexgo.ui.FlexGoDevice;
import com.zalnevia.flexgo.ui.FlexGoDeviceList;
import com.zalnevia.flexgo.ui.FlexGoHostView;
import com.zalnevia.flexgo.ui.FlexGoPlaybackIssue;
import com.zalnevia.flexgo.ui.FlexGoSnapshot;
import com.zalnevia.flexgo.ui.WallDocument;
import com.zalnevia.flexgo.ui.WallScreen;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance answers UI callbacks. The home instance forwards back presses and activity
 * results to whichever channel is selected, and publish from a channel that is not selected
 * redirects to the selected one.
 */
final class FlexGoExperienceController implements FlexGoActions {
  /**
   * Request codes for projection consent, the per-channel file picker and the dock's shared media
   * picker. activityResult consumes these three and returns false for other codes.
   */
  private static final int CAPTURE_REQUEST = 24321;
  private static final int FILE_REQUEST = 24322;
  private static final int MEDIA_REQUEST = 24323;
  /**
   * Static holder through which obtain, retainCapture, retainNativeCapture and exitUserInterface
   * reach the home controller. close removes this instance from it through discard.
   */
  private static final FlexGoExperienceStore<FlexGoExperienceController> STORE =
      new FlexGoExperienceStore<>();
  /**
   * Points to itself on the home instance and to the creating home on channels. Shared state such
   * as dock targets, dock rows, the picker flag and the host is read through it.
   */
  private final FlexGoExperienceController homeController;
  /**
   * The same map object in every instance, keyed by dock mode. The home registers itself under
   * LIVE, and selectDockChannel adds the other channels on first use.
   */
  private final Map<String, FlexGoExperienceController> channels;
  /**
   * Meaningful only on the home instance. It names the channel that renders and receives forwarded
   * callbacks, and starts as the home itself.
   */
  private FlexGoExperienceController selectedChannel;
  /**
   * Results from background work are posted here. close removes every callback and message this
   * Handler still holds.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Guards nativeOwner, pendingId, pendingLive and fileName where worker threads and the main
   * thread both change them, as in ensureController, finishStop, releaseController and
   * onCancelStart.
   */
  private final Object ownerLock = new Object();
  /**
   * Single thread, so relay calls such as claiming the owner, begin, identification and
   * disconnects run in submission order. onBack's cleanup task therefore runs only after a begin
   * task that was already queued.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "flexgo-experience"); t.setDaemon(true); return t; });
  /**
   * Runs the runStop loop on its own thread, so a stop keeps polling even while the main worker is
   * blocked in a relay call.
   */
  private final ExecutorService stopWorker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "flexgo-stop"); t.setDaemon(true); return t; });
  /**
   * Samples device name, local address and network label off the main thread; sampleMetadata lets
   * at most one sample be pending.
   */
  private final ExecutorService metadataWorker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "flexgo-ui-metadata"); t.setDaemon(true); return t; });
  /**
   * One thread with a one-slot queue. cancelPosterWork purges cancelled queued tasks so the slot
   * is freed for the next extraction.
   */
  private final ThreadPoolExecutor posterWorker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), r -> { Thread t = new Thread(r, "flexgo-poster"); t.setDaemon(true); return t; });
  /**
   * Runs blocking closes for cancelled poster requests, aborted imports and retired preparations.
   * close shuts it down without interrupting, so queued closes still run.
   */
  private final ExecutorService posterCleanup = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "flexgo-poster-close"); t.setDaemon(true); return t; });
  /**
   * Runs PreparedPickerMedia.prepare for the chosen file, one preparation at a time.
   */
  private final ExecutorService resourceWorker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "flexgo-file-prepare"); t.setDaemon(true); return t; });
  /**
   * Unbounded pool, so each device retry, which can wait up to 35 s, gets its own thread and
   * retries for different routes do not queue behind each other.
   */
  private final ExecutorService retryWorkers = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "flexgo-ui-retry"); t.setDaemon(true); return t; });
  /**
   * Weak so that a finished activity can be collected. attach hands the same reference object to
   * every channel, so the clear in detach empties it for all of them at once.
   */
  private WeakReference<MainActivity> activity;
  private FlexGoHostView host;
  private FlexGoPreviewView preview;
  /**
   * Canonical device ids this channel will cast to, in selection order. Once a start begins,
   * frozenTargets replaces it as the wire target list.
   */
  private final Set<String> selected = new LinkedHashSet<>();
  /**
   * Used on the home only: the last selection saved by rememberTargets. It is copied into idle
   * channels when they are switched to and into dock channels after their stop.
   */
  private final Set<String> dockTargets = new LinkedHashSet<>();
  /**
   * Used on the home only: the device rows shown by dock channels, rebuilt from the selected
   * channel's rows on each refreshDevices.
   */
  private List<FlexGoDevice> dockRows = new ArrayList<>();
  /**
   * Starts 10 s in the past so the first refreshDevices requests discovery at once. For now = 0,
   * the difference 0 - (-10000) already reaches the 10000 ms threshold.
   */
  private long lastDiscoveryRequestMs = -10_000L;
  private List<FlexGoDevice> devices = new ArrayList<>();
  /**
   * Last snapshot rendered. Setting it to null forces the next publish to repaint even if nothing
   * changed.
   */
  private FlexGoSnapshot lastPublished;
  /**
   * One of HOME, QUICK, DEVICES, WALL or PLAYING. Many actions are refused outside specific pages.
   */
  private String page = "HOME";
  private String kind = "";
  private String sourceName = "";
  private String error = "";
  private String videoMode = "once";
  private String orientation = "portrait";
  /**
   * Content URI of the picked file, null for live and pull sources. posterCurrent drops results
   * whose URI differs from it.
   */
  private Uri sourceUri;
  /**
   * Poster state moves from LOADING to READY or UNAVAILABLE, or is LIVE for screen capture. The
   * numeric fields below use -1 for a value that is not known yet.
   */
  private String posterState = "UNAVAILABLE";
  private String posterOrigin = "NONE";
  private long posterTimeUs = -1L;
  private int posterFrameIndex = -1;
  private long posterDecodedPtsUs = -1L;
  /**
   * -1 while a poster is loading, 0 after cancelPoster, and otherwise the extractor's count.
   */
  private int posterAttempts;
  private byte[] posterBytes;
  private int sourceWidth;
  private int sourceHeight;
  /**
   * True only during the onChooseSource call made by onReplaceMedia. It lets the same kind be
   * picked again on Quick without clearing the source and selection first.
   */
  private boolean pickAgain;
  private int grantResult;
  /**
   * Projection consent data kept from activityResult until a live preparation or start dispatches
   * it. When it is null, the system capture path is used.
   */
  private Intent captureGrant;
  private String fileName;
  /**
   * The running or queued poster extraction and its 7 s timeout callback; cancelPoster cancels
   * both together.
   */
  private Future<?> posterFuture;
  private Runnable posterTimeout;
  /**
   * Volatile because worker threads compare against it. Replacing or nulling it makes the old
   * request stale in posterCurrent.
   */
  private volatile FlexGoPosterExtractor.Request posterRequest;
  /**
   * Metadata sampling state. pending blocks a second sample, the ticket rejects results from an
   * older sample or activity, and nextMetadataMs keeps samples 2 s apart.
   */
  private boolean metadataPending;
  private long metadataTicket;
  private long nextMetadataMs;
  /**
   * Capture session token at the time of an overlay choice, or 0 when there is none; keepsOverlay
   * compares it with the current token.
   */
  private long overlayChoiceToken;
  /**
   * Wall layout being edited and its scene JSON. onWall creates both, and onWallChanged replaces
   * the JSON only after it validates.
   */
  private WallDocument wallDocument;
  private String wallJson;
  /**
   * Flags for the current start or session: wall mode, live capture rather than a file, a picker
   * or consent dialog open, and background work in progress.
   */
  private boolean wall;
  private boolean live;
  private boolean choosing;
  private boolean busy;
  /**
   * Flow epoch. Every reset increments it, and background tasks capture it and discard their
   * results once it differs. It is volatile because worker threads read it.
   */
  private volatile long generation = 1L;
  /**
   * Earliest times for the next status poll and the next wall identification poll, in
   * elapsedRealtime milliseconds.
   */
  private long nextPollMs;
  private long nextIdentifyPollMs;
  /**
   * Background preparations for the chosen source: the file preparation, the per-target video
   * warmup and the live capture warmup.
   */
  private PreparedPickerMedia resourcePreparation;
  private SelectedVideoWarmup selectedVideoWarmup;
  private SelectedLiveWarmup selectedLiveWarmup;
  /**
   * Viewer that asked for this screen while the consent dialog was open. showLiveSelection casts
   * to it once the source is ready.
   */
  private ScreenRequests.Viewer invitedViewer;
  /**
   * Request id of an unpublished live capture prepared before Start, or 0 when none. begin passes
   * it to PresenterLiveCoordinator.prepare.
   */
  private long preparedLiveId;
  /**
   * Stops refreshChannel from preparing a live capture again after one try. It is cleared by
   * target changes, dock switches, handoffs and clearSource.
   */
  private boolean livePreparationAttempted;
  /**
   * Handles of the running import, so that onCancelStart and close can abort it from another
   * thread.
   */
  private volatile InputStream importingInput;
  private volatile CancellationSignal importCancellation;
  /**
   * Diagnostics from the last begin attempt, written by the worker and read by snapshot.
   */
  private volatile String lastBeginPhase = "IDLE";
  private volatile int lastBeginAttempts;
  private volatile String lastBeginReason = "";
  private volatile String lastBeginException = "";
  private boolean polling;
  /**
   * 0 when idle; otherwise the start request id of the running session, which polling, stop and
   * retry all address.
   */
  private volatile long sessionId;
  /**
   * Token of a capture session adopted from ShareService, or 0. When sessionId is 0 alongside it,
   * the capture has no live request and onStop stops it through the activity.
   */
  private long externalCaptureToken;
  /**
   * Request id that begin obtained but the main thread has not yet turned into sessionId, together
   * with its live flag. close, onBack and onCancelStart act on it.
   */
  private volatile long pendingId;
  private volatile boolean pendingLive;
  /**
   * Native presenter owner returned by RelayControlServer.claimCastController, or null when no
   * owner is held.
   */
  private volatile String nativeOwner;
  private volatile long identifyId;
  /**
   * Set while onBack's background cancel runs, so a second back press does nothing.
   */
  private boolean cancelling;
  private String stopPhase = "NONE";
  /**
   * The current stop: the barrier object, its phase for the UI, and whether the local preview
   * release was attempted and confirmed. finishStop waits for a confirmed local release.
   */
  private volatile FlexGoStopBarrier stopAttempt;
  private boolean stopLocalReleaseAttempted;
  private volatile boolean stopLocalReleaseKnown = true;
  private boolean playing;
  private boolean starting;
  private volatile boolean cancelStartRequested;
  /**
   * Page to return to after a stop caused by cancelling a start. Null means a normal stop, which
   * ends on Home or on Quick.
   */
  private String returnPageAfterStop;
  private String cachedDeviceName = "Muplex";
  private String cachedNetworkName = "";
  private String cachedNetworkKind = "network";
  private String cachedLocalIp = "";
  private String playbackFailureNames = "";
  /**
   * Departure keys already announced, and target addresses confirmed playing in a wall, which
   * refreshDevices marks busy.
   */
  private final Set<String> announcedDepartures = new LinkedHashSet<>();
  private final Set<String> confirmedWallScreens = new LinkedHashSet<>();
  /**
   * Page on which Start was pressed. A failed or cancelled start returns there.
   */
  private String startOrigin;
  private long startClickElapsedNs;
  /**
   * Byte and time counters captured at Start for the diagnostics snapshot.
   */
  private volatile long selectionBytesAtStart;
  private volatile long warmedAtStartBytes;
  private volatile long warmedAtStartVideoUs;
  /**
   * Sequence number that lets only the latest delayed clear of departureName run, plus the text
   * shown.
   */
  private long departureSequence;
  private String departureName = "";
  /**
   * Wire target list fixed at Start. While it is set, selectedJson returns a copy of it instead of
   * the live selection.
   */
  private JSONArray frozenTargets;
  /**
   * Routes with a retry in flight, and for each route how many retries ended without playback.
   */
  private final Set<String> retryingDevices = new LinkedHashSet<>();
  private final Map<String, Integer> retryAttention = new HashMap<>();
  private List<FlexGoPlaybackIssue> playbackIssues = new ArrayList<>();
  /**
   * Wi-Fi stall advice flag, the session it belongs to, and the time it expires.
   */
  private boolean wifiAdvice;
  private long wifiAdviceSession;
  private long wifiAdviceUntil;
  /**
   * Dock mode this channel serves. It is empty on the home until selectDockChannel assigns one,
   * and while it is empty selectionMode falls back to the source kind.
   */
  private String dockMode = "";
  /**
   * Home-only flag set while the shared media picker is open. It blocks dock switches and screen
   * requests.
   */
  private boolean mediaPickerOpen;
  /**
   * Set once by close. Every entry point and most posted results check it.
   */
  private volatile boolean closed;

  /**
   * Channel constructor: shares the home's map and activity reference. selectDockChannel's
   * computeIfAbsent inserts the new channel into the map.
   */
  private FlexGoExperienceController(FlexGoExperienceController home, String mode) {
    homeController = home;
    channels = home.channels;
    dockMode = mode;
    activity = home.activity;
  }

  /**
   * True when this instance is the one the home currently renders.
   */
  private boolean selectedChannel() { return homeController.selectedChannel == this; }

  /**
   * Mode used for cast blocks and device availability: the dock mode, or the source kind while no
   * dock mode is set.
   */
  private String selectionMode() {
    return dockMode.isEmpty() ? kind : dockMode;
  }

  /**
   * A channel has a flow when it is off Home, has a picker open or work in progress, or holds a
   * session or an adopted capture.
   */
  private boolean channelHasFlow() {
    return !"HOME".equals(page) || choosing || busy || sessionId > 0L || externalCaptureToken > 0L;
  }

  /**
   * True if any channel in the shared map has a flow. detach uses this to decide whether to keep
   * running in the background.
   */
  private boolean anyFlow() {
    for (FlexGoExperienceController channel : channels.values()) {
      if (channel.channelHasFlow()) return true;
    }
    return false;
  }

  /**
   * Switches the dock to a mode. It is ignored without an activity, while the media picker is
   * open, while the selected channel is choosing, or while this selected channel is busy on the
   * wall page. MEDIA is handled apart: with a local cast block it shows the MEDIA channel's Quick
   * page, otherwise it opens the shared picker, and activityResult later routes the picked file to
   * the VIDEO or IMAGE channel.
   */
  @Override
  public void onDockMode(String mode) {
    MainActivity current = activity == null ? null : activity.get();
    if (current == null || homeController.mediaPickerOpen || homeController.selectedChannel.choosing
        || (homeController.selectedChannel == this && homeController.selectedChannel.busy
            && "WALL".equals(homeController.selectedChannel.page))) return;
    if ("MEDIA".equals(mode)) {
      if (!RelayControlServer.localCastBlock(mode).isEmpty()) {
        FlexGoExperienceController channel = selectDockChannel(mode);
        channel.page = "QUICK";
        channel.refreshChannel();
      } else if (current.canEditCastDock()) {
        try {
          // Set before launching so that activityResult accepts the MEDIA_REQUEST result. A launch
          // failure clears it and shows the error on the selected channel.
          homeController.mediaPickerOpen = true;
          current.startActivityForResult(filePicker(mode), MEDIA_REQUEST);
        } catch (RuntimeException ignored) {
          homeController.mediaPickerOpen = false;
          homeController.selectedChannel.error = "open_source_failed";
          homeController.selectedChannel.publish();
        }
      }
      return;
    }
    // Modes outside this list are ignored.
    if (!Arrays.asList("LIVE", "EXTEND", "VIDEO", "IMAGE", "PULL").contains(mode)) return;
    FlexGoExperienceController channel = selectDockChannel(mode);
    // An idle channel without a prepared capture gets one more live preparation attempt from
    // refreshChannel.
    if (channel.sessionId == 0L && !channel.starting && channel.preparedLiveId == 0L) {
      channel.livePreparationAttempted = false;
    }
    // Only an empty channel opens a source, and EXTEND uses the live source. A channel that
    // already has a source just refreshes.
    if (channel.kind.isEmpty()) {
      channel.onChooseSource("EXTEND".equals(mode) ? "LIVE" : mode);
    }
    channel.refreshChannel();
  }

  /**
   * Makes the channel for mode the selected one, creating it on first use. An idle previous
   * channel (no session, not starting) loses its live and video warmups. An idle next channel
   * takes the shared dock targets. On a real switch it starts from the cached dock rows, the host
   * swaps to its preview, and it repaints at once.
   */
  private FlexGoExperienceController selectDockChannel(String mode) {
    FlexGoExperienceController next = channels.computeIfAbsent(
        mode, key -> new FlexGoExperienceController(homeController, key));
    FlexGoExperienceController previous = homeController.selectedChannel;
    if (previous != next && previous.sessionId == 0L && !previous.starting) {
      previous.retireLiveWarmup();
      if (previous.selectedVideoWarmup != null) {
        previous.selectedVideoWarmup.close();
        previous.selectedVideoWarmup = null;
      }
    }
    homeController.selectedChannel = next;
    next.activity = homeController.activity;
    next.dockMode = mode;
    if (next.sessionId == 0L && !next.starting && !next.choosing) {
      // An idle channel takes over the shared dock targets.
      next.selected.clear();
      next.selected.addAll(homeController.dockTargets);
      // A kept video source gets back the warmup that was closed when the channel was left.
      if ("VIDEO".equals(next.kind) && next.sourceUri != null && next.selectedVideoWarmup == null) {
        next.selectedVideoWarmup = new SelectedVideoWarmup();
      }
    }
    // Start the switched channel from the cached dock rows.
    if (previous != next) next.devices = new ArrayList<>(homeController.dockRows);
    if (homeController.host != null) homeController.host.setPreview(next.preview);
    next.lastPublished = null;  // Paint the new channel immediately.
    return next;
  }

  /**
   * Replace reopens the picker for an idle VIDEO or IMAGE channel, and a MEDIA channel goes back
   * through onDockMode. pickAgain lets onChooseSource reopen the same kind without clearing the
   * selection, and the finally block resets it even if the picker throws.
   */
  @Override
  public void onReplaceMedia() {
    if ("MEDIA".equals(dockMode)) { onDockMode("MEDIA"); return; }
    if (sessionId != 0L || busy || choosing || (!"VIDEO".equals(dockMode) && !"IMAGE".equals(dockMode))) return;
    pickAgain = true;
    try { onChooseSource(dockMode); } finally { pickAgain = false; }
  }

  /**
   * Dock modes that are actually playing: sessions that are confirmed playing and neither starting
   * nor cancelling.
   */
  private List<String> activeModes() {
    List<String> modes = new ArrayList<>();
    for (FlexGoExperienceController channel : channels.values()) {
      if (channel.playing && channel.sessionId > 0L && !channel.starting
          && !channel.cancelling && !channel.dockMode.isEmpty()) {
        modes.add(channel.dockMode);
      }
    }
    return modes;
  }

  /**
   * Dock modes of VIDEO or IMAGE channels that hold a picked file.
   */
  private List<String> mediaDrafts() {
    List<String> modes = new ArrayList<>();
    for (FlexGoExperienceController channel : channels.values()) {
      if (channel.sourceUri != null
          && ("VIDEO".equals(channel.dockMode) || "IMAGE".equals(channel.dockMode))) {
        modes.add(channel.dockMode);
      }
    }
    return modes;
  }

  /**
   * Home constructor: registers itself under LIVE and selects itself. main is null when the
   * controller is created to adopt a capture without an activity.
   */
  FlexGoExperienceController(MainActivity main) {
    homeController = this;
    channels = new LinkedHashMap<>();
    selectedChannel = this;
    channels.put("LIVE", this);
    if (main != null) attach(main);
  }

  /**
   * Gets the controller through STORE.attach, which builds one with this activity when needed. It
   * reattaches when the stored activity differs or when detach has released the host.
   */
  static FlexGoExperienceController obtain(MainActivity activity) {
    FlexGoExperienceController controller = STORE.attach(
        activity, () -> new FlexGoExperienceController(activity));
    if (controller.activity == null || controller.activity.get() != activity || controller.host == null) {
      controller.attach(activity);
    }
    return controller;
  }

  /**
   * Takes the controller out of the store and closes it; closing the home also closes its
   * channels.
   */
  static void exitUserInterface() {
    FlexGoExperienceController controller = STORE.take();
    if (controller != null) controller.close();
  }

  /**
   * Adopts a running ShareService capture into the stored controller, creating one without an
   * activity if none exists.
   */
  static void retainCapture(String owner) {
    STORE.getOrCreate(() -> new FlexGoExperienceController(null)).resumeCapture(owner);
  }

  /**
   * Adopts a live request already known to PresenterLiveCoordinator as a Playing session. It is
   * refused for a non-positive id or null owner, a status that is not ok, a mismatched request id,
   * a CLOSED or FAILED state, or a stop in progress. playing stays false until the first status
   * poll confirms playback.
   */
  static boolean retainNativeCapture(long requestId, String owner) {
    if (requestId <= 0L || owner == null) return false;
    JSONObject status = PresenterLiveCoordinator.status(owner, requestId);
    if (!status.optBoolean("ok") || status.optLong("request_id", 0L) != requestId
        || "CLOSED".equals(status.optString("state"))
        || "FAILED".equals(status.optString("state"))) return false;
    FlexGoExperienceController controller =
        STORE.getOrCreate(() -> new FlexGoExperienceController(null));
    if (controller.stopAttempt != null || !"NONE".equals(controller.stopPhase)) return false;
    // Voids the async results of the previous flow. clearSource(false) keeps the current
    // orientation.
    controller.generation++;
    controller.clearSource(false);
    controller.selected.clear();
    controller.nativeOwner = owner;
    controller.sessionId = requestId;
    controller.externalCaptureToken = 0L;
    controller.kind = "LIVE";
    controller.live = true;
    controller.wall = "wall".equals(status.optString("mode"));
    controller.page = "PLAYING";
    controller.playing = false;
    controller.busy = false;
    controller.choosing = false;
    controller.posterState = "LIVE";
    controller.error = "";
    JSONArray targets = status.optJSONArray("targets");
    if (targets != null) for (int i = 0; i < targets.length(); i++) {
      JSONObject target = targets.optJSONObject(i);
      if (target != null) controller.selected.add(target.optString("address"));
    }
    // Freezes the adopted targets so that selectedJson reports them as the wire list.
    controller.frozenTargets = DeviceRouteSelection.addresses(
        controller.selected, controller.devices);
    controller.refreshDevices();
    controller.publish();
    return true;
  }

  /**
   * Binds to an activity: drops the old host and preview, builds a fresh host, points every
   * channel at the new reference and forces each to repaint. Bumping metadataTicket and resetting
   * the schedule voids an older sample and lets sampleMetadata run at once. Orientation, and live
   * source size, are read from the display only when no session or capture exists. A file
   * session's preview is rebuilt.
   */
  void attach(MainActivity current) {
    releaseHost();
    activity = new WeakReference<>(current);
    metadataTicket++;
    metadataPending = false;
    nextMetadataMs = 0L;
    host = new FlexGoHostView(current, selectedChannel);
    lastPublished = null;
    for (FlexGoExperienceController channel : channels.values()) {
      channel.activity = activity;
      channel.lastPublished = null;
    }
    sampleMetadata();
    DisplayMetrics metrics = new DisplayMetrics();
    current.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    if (sessionId == 0L && externalCaptureToken == 0L) {
      orientation = metrics.widthPixels >= metrics.heightPixels ? "landscape" : "portrait";
      if ("LIVE".equals(kind)) {
        sourceWidth = metrics.widthPixels;
        sourceHeight = metrics.heightPixels;
      }
    }
    if (sessionId > 0L && !live && !starting && sourceUri != null
        && stopAttempt == null) preparePreview();
    publish();
  }

  /**
   * Leaves the activity. If STORE.detach returns false, nothing else happens. Otherwise the
   * previews and the host are released and the shared activity reference is cleared for all
   * channels. Without a flow the controller closes; with one it keeps running in the background.
   */
  void detach(MainActivity current) {
    boolean showBackground = !closed && hasFlow();
    if (!STORE.detach(this, current, showBackground)) return;
    for (FlexGoExperienceController channel : channels.values()) {
      if (channel != this && channel.preview != null) {
        channel.preview.close();
        channel.preview = null;
      }
    }
    releaseHost();
    activity.clear();
    if (!showBackground) close();
  }

  /**
   * Closes this instance's preview and removes the host from its parent view.
   */
  private void releaseHost() {
    if (preview != null) {
      preview.close();
      if (stopAttempt != null) {
        // Closing the preview during a stop counts as the local release attempt.
        stopLocalReleaseAttempted = true;
        stopLocalReleaseKnown = Boolean.TRUE.equals(preview.snapshot().opt("local_release_known"));
      }
      preview = null;
    }
    if (host != null) {
      host.setPreview(null);
      if (host.getParent() instanceof ViewGroup) ((ViewGroup) host.getParent()).removeView(host);
      host = null;
    }
  }

  /**
   * True while any live channel is starting, running or holding a prepared capture. While it is
   * true, outside captures are not adopted.
   */
  private boolean presenterOwnedByDock() {
    for (FlexGoExperienceController channel : channels.values()) {
      if ("LIVE".equals(channel.kind)
          && (channel.starting || channel.sessionId > 0L || channel.preparedLiveId > 0L)) return true;
    }
    return false;
  }

  /**
   * Adopts the ShareService capture as an outside capture. It is skipped while the dock owns the
   * presenter, after close, during any stop, when the service is not running or has an unpublished
   * capture, or when a native live session is already held.
   */
  void resumeCapture(String owner) {
    if (presenterOwnedByDock() || closed || stopAttempt != null || !"NONE".equals(stopPhase)
        || !ShareService.running || ShareService.hasUnpublishedCapture()) return;
    if (nativeOwner == null && owner != null) nativeOwner = owner;
    if (sessionId > 0L && live && externalCaptureToken == 0L && nativeOwner != null) return;
    // Adopt the service's current capture session as an outside capture.
    long token = ShareService.currentUiSessionToken();
    if (token <= 0L || externalCaptureToken == token) return;
    JSONObject status = PresenterLiveCoordinator.debugStatus();
    JSONObject cli;
    try {
      cli = ShareService.debugCliSourceSnapshot();
    } catch (JSONException ignored) {
      cli = new JSONObject();
    }
    JSONObject lifecycle = cli.optJSONObject("capture_lifecycle");
    long cliRequest = status.optLong("request_id", 0L);
    // The capture counts as owned by the coordinator's request only if the status is ok, its
    // request id equals the service's capture_id, and the request is neither closed nor failed.
    boolean cliOwned = status.optBoolean("ok") && cliRequest > 0L && lifecycle != null
        && lifecycle.optLong("capture_id", 0L) == cliRequest
        && !"CLOSED".equals(status.optString("state"))
        && !"FAILED".equals(status.optString("state"));
    // The reads above can take time, so the service state and token are checked again before any
    // state changes.
    if (!ShareService.running || ShareService.currentUiSessionToken() != token) return;
    generation++;
    clearSource(false);
    selected.clear();
    externalCaptureToken = token;
    // When the coordinator does not own the capture, sessionId stays 0, and onStop stops the
    // capture through the activity.
    sessionId = cliOwned ? cliRequest : 0L;
    kind = "LIVE";
    live = true;
    wall = cliOwned && "wall".equals(status.optString("mode"));
    sourceWidth = ShareService.width;
    sourceHeight = ShareService.height;
    page = "PLAYING";
    busy = false;
    choosing = false;
    // Set to playing at once, because the capture is already running.
    playing = true;
    error = "";
    posterState = "LIVE";
    JSONArray targets = cliOwned ? status.optJSONArray("targets") : null;
    if (targets != null) for (int i = 0; i < targets.length(); i++) {
      JSONObject target = targets.optJSONObject(i);
      // Only unicast target addresses become selection entries.
      if (target != null && LanIp.unicast(target.optString("address"))) selected.add(target.optString("address"));
    }
    frozenTargets = DeviceRouteSelection.addresses(selected, devices);
    refreshDevices();
    publish();
  }

  /**
   * Every channel returns the home's single host view.
   */
  View view() { return homeController.host; }

  // Remembers that the choice was made inside the current capture session's overlay.
  void noteOverlayChoice(boolean insideOverlay) {
    overlayChoiceToken = insideOverlay ? ShareService.currentUiSessionToken() : 0L;
  }

  /**
   * True only while the overlay session that recorded the choice is still the current one.
   */
  boolean keepsOverlay() {
    return overlayChoiceToken > 0L && overlayChoiceToken == ShareService.currentUiSessionToken();
  }

  /**
   * Incoming content may take over only an open, idle controller: no session, no adopted capture,
   * no stop, and nothing advertised as sending.
   */
  boolean canReceive() {
    return !closed && sessionId == 0L && externalCaptureToken == 0L && stopAttempt == null
        && !RelayControlServer.advertisedSending();
  }

  /**
   * Gives the screen to incoming content. It resets to Home with no source, selection or wall
   * draft, then stops identification and disconnects the native owner on the worker.
   */
  void incomingContent() {
    if (!canReceive()) return;
    generation++;
    choosing = false;
    cancelImport();
    // Owner and identification are read before the reset, so the background task targets the flow
    // being abandoned.
    String owner = nativeOwner;
    long identification = identifyId;
    if ("PULL".equals(kind)) kind = "";
    clearSource();
    selected.clear();
    wallDocument = null;
    wallJson = null;
    page = "HOME";
    busy = false;
    error = "";
    publish();
    if (owner != null) worker.execute(() -> {
      stopIdentification(owner, identification);
      RelayControlServer.disconnectPresenter(owner);
      synchronized (ownerLock) {
        // The owner is cleared only if no new flow claimed a different one in the meantime.
        if (owner.equals(nativeOwner)) { nativeOwner = null; pendingId = 0L; }
      }
    });
  }

  /**
   * True while the host view is attached to a parent.
   */
  boolean ownsPage() {
    return !closed && homeController.host != null && homeController.host.getParent() != null;
  }

  boolean hasFlow() { return anyFlow(); }

  /**
   * Orientation may change only with no session, capture, picker or work in progress.
   */
  boolean changingOrientationAllowed() {
    return sessionId == 0L && externalCaptureToken == 0L && !choosing && !busy;
  }

  /**
   * Returns to Home and clears the source, selection and wall draft. While a session, adopted
   * capture, busy step or stop exists, it is refused and only repaints.
   */
  void home() {
    if (sessionId != 0L || externalCaptureToken > 0L || busy || stopAttempt != null) { publish(); return; }
    generation++;
    clearSource();
    selected.clear();
    wallDocument = null;
    wallJson = null;
    page = "HOME";
    error = "";
    choosing = false;
    refreshDevices();
    publish();
  }

  /**
   * The home refreshes the selected channel and every channel with a flow, iterating over a copy
   * of the map's values. Any other channel refreshes only itself.
   */
  void refresh() {
    if (this != homeController) { refreshChannel(); return; }
    for (FlexGoExperienceController channel : new ArrayList<>(channels.values())) {
      if (channel.selectedChannel() || channel.channelHasFlow()) channel.refreshChannel();
    }
  }

  /**
   * Periodic tick for one channel. It samples metadata, adopts an outside capture if idle,
   * refreshes devices, keeps a live preparation ready on selection pages, tracks an adopted
   * capture and polls the running session. Every path ends in publish.
   */
  private void refreshChannel() {
    if (closed || homeController.host == null) return;
    sampleMetadata();
    if (stopAttempt != null) { publish(); return; }
    // Only the idle home on Home adopts a running service capture, and only while no dock channel
    // owns the presenter.
    if ("HOME".equals(page) && sessionId == 0L && !busy && !choosing
        && this == homeController && !presenterOwnedByDock() && ShareService.running) {
      resumeCapture(null);
    }
    refreshDevices();
    if (selectedChannel() && "LIVE".equals(kind) && sessionId == 0L && !starting
        && ("QUICK".equals(page) || "DEVICES".equals(page) || "WALL".equals(page))) {
      // A prepared capture that the coordinator has retired is forgotten. The channel then takes
      // over another channel's preparation, or prepares its own if it has not tried yet.
      if (preparedLiveId > 0L
          && PresenterLiveCoordinator.preparationRetired(nativeOwner, preparedLiveId)) {
        preparedLiveId = 0L;
      }
      if (!livePreparationAttempted && preparedLiveId == 0L && !adoptLivePreparation()) {
        prepareLiveSelection();
      }
    }
    if (externalCaptureToken > 0L) {
      if (!ShareService.running || ShareService.currentUiSessionToken() != externalCaptureToken) {
        JSONObject status = PresenterLiveCoordinator.debugStatus();
        String captureState = status.optString("state");
        // While the adopted live request is still alive, keep it adopted.
        if (sessionId > 0L && status.optLong("request_id", 0L) == sessionId
            && !"CLOSED".equals(captureState) && !"FAILED".equals(captureState)) {
          playing = false;
          publish();
          return;
        }
        // sessionId is zeroed before home() because home refuses while a session exists; the owner
        // is released afterwards.
        externalCaptureToken = 0L;
        sessionId = 0L; busy = false; playing = false; stopPhase = "NONE"; home(); releaseController();
        // Pick up a capture session that is still running.
        if (ShareService.running) resumeCapture(null);
      }
      publish();
      return;
    }
    long now = SystemClock.elapsedRealtime();
    if (nativeOwner != null) RelayControlServer.controllerAuthorized(nativeOwner);
    // Wall identification status is polled at most once per second.
    if ("WALL".equals(page) && identifyId > 0L && nativeOwner != null && now >= nextIdentifyPollMs) {
      nextIdentifyPollMs = now + 1_000L; RelayWallIdentityCoordinator.status(nativeOwner);
    }
    // Only one status poll is in flight at a time. Its result is applied only if the controller is
    // open and the flow and session are unchanged.
    if (sessionId > 0L && now >= nextPollMs && !polling) {
      // Poll faster while the start is still settling.
      nextPollMs = now + (starting ? 200 : 1_000); polling = true;
      long expected = sessionId; long frame = generation; String owner = nativeOwner;
      worker.execute(() -> {
        JSONObject response = live
            ? PresenterLiveCoordinator.status(owner, expected)
            : RelayMirrorCoordinator.status(owner);
        main.post(() -> { if (closed || frame != generation || expected != sessionId) return;
          polling = false; observePlayback(response); });
      });
    }
    publish();
  }

  /**
   * Rebuilds this channel's device rows from the beacon's peers, passing the selection and
   * previous rows through DeviceRouteSelection and FlexGoDeviceList.reconcile. When this channel
   * is selected, it also rebuilds the home's dock rows and updates both warmups.
   */
  private void refreshDevices() {
    long now = SystemClock.elapsedRealtime();
    // Request discovery only from pages that show the device rail.
    if (("HOME".equals(page) || "QUICK".equals(page) || "DEVICES".equals(page)
        || "WALL".equals(page)) && now - lastDiscoveryRequestMs >= 10_000L) {
      lastDiscoveryRequestMs = now;
      RelayBeacon.requestNow();
    }
    JSONArray peers = RelayBeacon.peers(); List<FlexGoDevice> next = new ArrayList<>();
    String localIp = cachedLocalIp;
    for (int i = 0; i < peers.length(); i++) { JSONObject p = peers.optJSONObject(i);
      // Peers at this device's own cached address are skipped.
      if (p != null) { String ip = p.optString("address"); if (!ip.equals(localIp)) {
        JSONObject d = p.optJSONObject("display");
        int orientedWidth = d == null ? 0 : d.optInt("physical_width");
        int orientedHeight = d == null ? 0 : d.optInt("physical_height");
        // A rotation of 1 or 3 swaps the physical edges: physical 1920 x 1080 at rotation 1 gives
        // width 1080 and height 1920.
        int width = d != null && (d.optInt("rotation") == 1 || d.optInt("rotation") == 3) ? orientedHeight : orientedWidth;
        int height = d != null && (d.optInt("rotation") == 1 || d.optInt("rotation") == 3) ? orientedWidth : orientedHeight;
        // The id falls back to the address.
        String id = p.optString("id", ip);
        // A peer whose playback is confirmed in one of our walls counts as busy.
        boolean inWall = p.optBoolean("wall_busy") || channels.values().stream().anyMatch(
            channel -> channel.wall && channel.sessionId > 0L && channel.selected.contains(id)
                && channel.confirmedWallScreens.stream().anyMatch(endpoint -> LanIp.sameRoute(endpoint, ip)));
        // Busy when the peer reports sending or is confirmed in one of our walls. Available unless
        // an available key is present and false.
        next.add(new FlexGoDevice(id, p.optString("name", ip), ip, width, height, selected.contains(id),
            p.optBoolean("sending") || inWall, !p.has("available") || p.optBoolean("available"),
            inWall, p.optInt("cast_count"), p.optInt("screen_request_state"))); } } }
    DeviceRouteSelection.migrate(selected, devices, next);
    List<FlexGoDevice> start = DeviceRouteSelection.previousWithCurrentKeys(devices, next);
    next = FlexGoDeviceList.reconcile(start, next, selected);
    // Home and Quick hide unavailable devices unless they are selected.
    if ("HOME".equals(page) || "QUICK".equals(page)) {
      next = new ArrayList<>(next);
      next.removeIf(device -> !device.isAvailable() && !selected.contains(device.getId()));
    }
    // The list object is replaced only when its content differs.
    if (!next.equals(devices)) devices = next;
    // The selected channel also maintains the shared dock rows, keyed by the shared dock targets,
    // hiding unavailable devices that are not dock targets.
    if (selectedChannel()) {
      DeviceRouteSelection.migrate(homeController.dockTargets, homeController.dockRows, devices);
      List<FlexGoDevice> startDockRows = DeviceRouteSelection.previousWithCurrentKeys(
          homeController.dockRows, devices);
      homeController.dockRows = new ArrayList<>(FlexGoDeviceList.reconcile(
          startDockRows, devices, homeController.dockTargets));
      homeController.dockRows.removeIf(device -> !device.isAvailable()
          && !homeController.dockTargets.contains(device.getId()));
    }
    // Keep the selected file's warmup following the current target selection.
    if (selectedChannel() && selectedVideoWarmup != null
        && ("QUICK".equals(page) || "DEVICES".equals(page) || "WALL".equals(page))) {
      selectedVideoWarmup.update(devices, selected,
          resourcePreparation == null ? null : resourcePreparation.peek());
    }
    // Keep the live warmup bound to the current capture feed and selection.
    if (selectedChannel() && "LIVE".equals(kind) && !starting && sessionId == 0L
        && ("QUICK".equals(page) || "DEVICES".equals(page) || "WALL".equals(page))) {
      SelectedLiveFeed liveFeed = ShareService.liveSelectionFeed(preparedLiveId);
      if (selectedLiveWarmup != null && !selectedLiveWarmup.uses(liveFeed)) retireLiveWarmup();
      if (liveFeed != null && !selected.isEmpty() && selectedLiveWarmup == null) {
        selectedLiveWarmup = new SelectedLiveWarmup(liveFeed, "EXTEND".equals(dockMode) || "WALL".equals(page));
      }
      if (selectedLiveWarmup != null) selectedLiveWarmup.update(devices, selected);
    }
  }

  /**
   * Renders the selected channel; a channel that is not selected forwards the call to it. It does
   * nothing after close or without an activity or host.
   */
  private void publish() {
    MainActivity current = activity == null ? null : activity.get();
    if (closed || current == null || homeController.host == null) return;
    if (!selectedChannel()) { homeController.selectedChannel.publish(); return; }
    current.updateScreenRequestAvailability();
    // The home without a dock mode, and any wall page, show the channel's own rows; dock channels
    // show the shared dock rows. With no error the network warning is shown. playbackPaused is set
    // when not starting or playing and either a device failure is shown or a file session sits on
    // Playing.
    FlexGoSnapshot snapshot = FlexGoSnapshot.builder()
        .page(page).deviceName(cachedDeviceName).appVersion("26.12.5.08+cNone.release.092443.601aa3e.mod.s-3588")
        .dockMode(dockMode).runningModes(activeModes()).mediaDrafts(mediaDrafts())
        .receiveLayout(current.receiveLayout()).receiving(MainActivity.receivingContentActive())
        .localCastBlock(RelayControlServer.localCastBlock(selectionMode()))
        .webCastCode(WebCastPanel.code())
        .networkName(cachedNetworkName).networkKind(cachedNetworkKind)
        .localIp(value(cachedLocalIp, FlexGoText.get(current, "not_connected")))
        .sourceKind(kind).sourceName(sourceLabel(current)).sourceWidth(sourceWidth).sourceHeight(sourceHeight)
        .posterBytes(posterBytes).posterState(posterState)
        .previewReady(preview != null && preview.pictureReady())
        .devices("".equals(dockMode) || "WALL".equals(page) ? devices : homeController.dockRows)
        .busy(busy || choosing)
        .error(error.isEmpty() ? networkWarning(current) : ("playback_devices_failed".equals(error)
            ? FlexGoText.get(current, error, playbackFailureNames) : FlexGoText.get(current, error)))
        .playing(playing)
        .playbackPaused(!starting && !playing && ("playback_devices_failed".equals(error)
            || (!live && sessionId > 0L && "PLAYING".equals(page))))
        .startAction(starting ? (wall ? "WALL" : "CAST") : "").startCancelling(cancelStartRequested)
        .wallSession(wall).departureName(departureName)
        .wifiAdvice(wifiAdvice && sessionId == wifiAdviceSession && "NONE".equals(stopPhase))
        .playbackIssues(playbackIssues)
        .stopPhase(stopPhase).restartAllowed(stopAttempt == null && "NONE".equals(stopPhase))
        .videoMode(videoMode).orientation(orientation).wallDocument(wallDocument).build();
    // Render only when the snapshot changed.
    if (snapshot.equals(lastPublished)) return;
    lastPublished = snapshot;
    homeController.host.renderChannel(snapshot, this, preview);
  }

  /**
   * Returns the unresponsive-network text on Home once a metadata sample has been pending 6 s past
   * its due time. sampleMetadata sets that due time 2 s after a sample starts, so a sample started
   * at t = 0 shows the warning from t = 8000 ms.
   */
  private String networkWarning(MainActivity current) {
    return "HOME".equals(page) && metadataPending
        && SystemClock.elapsedRealtime() >= nextMetadataMs + 6_000L
        ? current.getString(R.string.network_unresponsive) : "";
  }

  /**
   * Starts a background sample of device name, local address and network label, at most one at a
   * time and no more often than every 2 s. If a call throws, the fields it did not reach keep
   * their cached values. The result is applied only for the same ticket and activity.
   */
  private void sampleMetadata() {
    MainActivity current = activity == null ? null : activity.get();
    long now = SystemClock.elapsedRealtime();
    if (closed || current == null || metadataPending || now < nextMetadataMs) return;
    metadataPending = true; nextMetadataMs = now + 2_000L; long ticket = ++metadataTicket;
    metadataWorker.execute(() -> {
      String name = cachedDeviceName;
      String ip = cachedLocalIp;
      NetworkLabel network = new NetworkLabel(cachedNetworkKind, cachedNetworkName);
      try {
        name = RelayControlServer.deviceName();
        ip = RelayControlServer.localAddress();
        network = networkName(current, ip);
      } catch (RuntimeException ignored) {}
      String sampledName = name;
      NetworkLabel sampledNetwork = network;
      String sampledIp = ip;
      main.post(() -> { if (closed || ticket != metadataTicket
          || activity == null || activity.get() != current) return;
        metadataPending = false;
        cachedDeviceName = value(sampledName, "Muplex");
        cachedNetworkName = sampledNetwork.name();
        cachedNetworkKind = sampledNetwork.kind();
        cachedLocalIp = value(sampledIp, ""); publish(); });
    });
  }

  /**
   * Opens a source of the given kind from a chooser page. PULL switches straight to Quick. LIVE
   * goes directly to the selection when a prepared capture is adopted, capture is shareable or
   * system capture is usable, and otherwise asks for projection consent. File kinds open the
   * picker. If a launch fails, an error is shown, and the source is cleared if none was chosen.
   */
  @Override public void onChooseSource(String mode) {
    MainActivity current = activity.get();
    if (current == null || closed || busy || choosing || sessionId > 0L || stopAttempt != null) return;
    long previewId = preparedLiveId;
    // Without dock editing rights only Pull or an unpublished prepared capture may proceed.
    if ("PULL".equals(mode) || current.canEditCastDock() || (previewId > 0L
        && PresenterLiveCoordinator.unpublished(previewId))) {
      if (!("HOME".equals(page) || "QUICK".equals(page) || "DEVICES".equals(page))) return;
      // Picking the kind already shown on Quick is ignored, except during a replace.
      if (!pickAgain && kind.equals(mode) && "QUICK".equals(page)) return;
      if ("PULL".equals(mode)) {
        generation++; clearSource(); releaseController(); wallDocument = null;
        wallJson = null; error = ""; kind = "PULL"; page = "QUICK"; refresh(); return;
      }
      if ("LIVE".equals(mode) || "VIDEO".equals(mode) || "IMAGE".equals(mode) || "MEDIA".equals(mode)) {
        // Without a dock mode the selection is cleared; dock channels keep theirs.
        if (!pickAgain) { generation++; clearSource(); if (dockMode.isEmpty()) selected.clear(); }
        kind = mode; error = ""; choosing = true;
        try {
          if ("LIVE".equals(mode)) {
            if (adoptLivePreparation() || PresenterLiveCoordinator.shareableCapture()
                || ShareService.canUseSystemCapture(current)) {
              choosing = false; showLiveSelection(current);
              return;
            }
            requestProjectionConsent(current);
          } else current.startActivityForResult(filePicker(kind), FILE_REQUEST);
        } catch (RuntimeException ignored) {
          choosing = false;
          if (sourceUri == null) clearSource();
          error = "open_source_failed";
        }
        publish();
      }
    }
  }

  /**
   * From API 34 the consent intent is built with a user-choice configuration; earlier versions use
   * the plain capture intent.
   */
  private void requestProjectionConsent(MainActivity current) {
    MediaProjectionManager manager = current.getSystemService(MediaProjectionManager.class);
    Intent intent = Build.VERSION.SDK_INT >= 34
        ? manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForUserChoice())
        : manager.createScreenCaptureIntent();
    current.startActivityForResult(intent, CAPTURE_REQUEST);
  }

  /**
   * Shows the live source on Quick, or keeps Devices or Wall, using the display's real size as the
   * source size. It refreshes relay routes and the channel, then serves a waiting viewer.
   */
  private void showLiveSelection(MainActivity current) {
    posterState = "LIVE"; DisplayMetrics m = new DisplayMetrics();
    current.getWindowManager().getDefaultDisplay().getRealMetrics(m);
    sourceWidth = m.widthPixels; sourceHeight = m.heightPixels;
    if (!"WALL".equals(page) && !"DEVICES".equals(page)) page = "QUICK";
    PresenterRelayRoutes.refreshWhileChoosing();
    refresh();
    // A viewer that asked for this screen becomes the single target once the source is open.
    if (invitedViewer != null) {
      ScreenRequests.Viewer viewer = invitedViewer;
      invitedViewer = null;
      castToOne(viewer);
    }
  }

  /**
   * Takes over a prepared live capture from another idle channel for this selected idle channel.
   * Channels are tried in map order until a handoff succeeds. Returns false when nothing was
   * adopted or no owner could be claimed.
   */
  private boolean adoptLivePreparation() {
    if (!selectedChannel() || preparedLiveId != 0L || sessionId != 0L
        || starting || stopAttempt != null) return false;
    for (FlexGoExperienceController channel : channels.values()) {
      long prepared = channel.preparedLiveId;
      if (channel == this || prepared == 0L || channel.closed || channel.busy
          || channel.starting || channel.sessionId != 0L || channel.stopAttempt != null) continue;
      String owner;
      try { owner = ensureController(generation); } catch (IllegalStateException ignored) { return false; }
      // Take over another idle channel's prepared capture; on failure try the next one.
      if (!PresenterLiveCoordinator.handoffPreparation(
          channel.nativeOwner, owner, prepared)) continue;
      channel.retireLiveWarmup();
      channel.preparedLiveId = 0L;
      channel.livePreparationAttempted = false;
      preparedLiveId = prepared;
      livePreparationAttempted = true;
      return true;
    }
    return false;
  }

  /**
   * Prepares an unpublished live capture for the selection, using the held consent grant or, when
   * none is held, system capture. It requires an activity with dock editing rights, no picker open
   * and the service not running. If dispatch fails, the prepared request is withdrawn again.
   */
  private void prepareLiveSelection() {
    MainActivity current = activity == null ? null : activity.get();
    Intent grant = captureGrant; boolean systemGrant = grant == null;
    if (current == null || choosing || ShareService.running || !current.canEditCastDock()
        || (systemGrant && !ShareService.canUseSystemCapture(current))) return;
    // Set before the attempt, so a failure is not retried on every refresh.
    livePreparationAttempted = true;
    try {
      String owner = ensureController(generation);
      JSONObject pending = PresenterLiveCoordinator.prepareUnpublished(owner);
      long attempt = pending.optLong("request_id", 0L);
      if (!pending.optBoolean("ok") || attempt <= 0L) return;
      preparedLiveId = attempt;
      // A failed dispatch withdraws the prepared request again.
      if (current.dispatchExperienceCapture(
          owner, attempt, grantResult, grant, systemGrant)) {
        captureGrant = null;
      } else { preparedLiveId = 0L; cancelPending(owner, attempt, true); }
    } catch (RuntimeException ignored) {}
  }

  // MainActivity ActivityResult. Return false only for codes owned elsewhere.
  boolean activityResult(MainActivity current, int request, int result, Intent data) {
    // The shared media picker's result is consumed here in every case, including stale ones. A
    // content URI selects the VIDEO or IMAGE channel. If that channel has a session, is starting,
    // busy or stopping, a toast says it is casting; otherwise its source is replaced.
    if (request == MEDIA_REQUEST) {
      if (!homeController.mediaPickerOpen || homeController.closed
          || homeController.activity.get() != current) return true;
      homeController.mediaPickerOpen = false;
      if (result != Activity.RESULT_OK) return true;
      Uri uri = data == null ? null : data.getData();
      if (uri == null || !"content".equals(uri.getScheme())) {
        FlexGoExperienceController fail = homeController.selectedChannel;
        fail.error = "open_selected_content_failed"; fail.publish(); return true;
      }
      String modality = pickedMediaKind(current, uri);
      FlexGoExperienceController channel = homeController.selectDockChannel(modality);
      if (channel.sessionId != 0L || channel.busy || channel.starting
          || channel.stopAttempt != null) {
        Toast.makeText(current, FlexGoText.get(current, modality.toLowerCase(Locale.ROOT))
            + " \u00b7 " + FlexGoText.get(current, "casting"), Toast.LENGTH_SHORT).show();
        channel.refreshChannel();
        return true;
      }
      channel.generation++;
      channel.clearSource();
      channel.kind = modality;
      channel.error = "";
      channel.acceptResource(uri);
      return true;
    }
    // The home hands all other results to the selected channel.
    if (this == homeController && !selectedChannel()) return selectedChannel.activityResult(
        current, request, result, data);
    if (request != CAPTURE_REQUEST && request != FILE_REQUEST) return false;
    // A result that arrives after a reset, close or activity change is consumed and ignored.
    if (activity == null || activity.get() != current || !choosing || closed) return true;
    choosing = false;
    // On cancel, a channel that had no source returns to Home.
    if (result != Activity.RESULT_OK || data == null) {
      if (sourceUri == null) { clearSource(); page = "HOME"; }
      publish();
      return true;
    }
    MainActivity stable = activity.get();
    if (stable == null) return true;
    if (request == CAPTURE_REQUEST) {
      // The consent grant is kept for a later preparation or start instead of being used here.
      captureGrant = data;
      grantResult = result;
      showLiveSelection(stable);
    } else {
      Uri uri = data.getData();
      if (uri == null || !"content".equals(uri.getScheme())) {
        if (sourceUri == null) clearSource();
        error = "open_selected_content_failed"; publish(); return true;
      }
      // Replacing an existing file clears it but keeps the chosen kind.
      if (sourceUri != null) {
        String savedKind = kind;
        generation++; clearSource(); kind = savedKind;
      }
      if ("MEDIA".equals(kind)) kind = pickedMediaKind(stable, uri);
      acceptResource(uri);
    }
    return true;
  }

  private static Intent filePicker(String kind) {
    String[] mime = "MEDIA".equals(kind)
        ? new String[] { "image/*", "video/*", "application/octet-stream" }
        : new String[] { "VIDEO".equals(kind) ? "video/*" : "image/*", "application/octet-stream" };
    return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  /**
   * Decides VIDEO or IMAGE for a picked file. The provider's MIME type is checked first, then the
   * extension from suffix is checked against MimeTypeMap and a list of image extensions. A file
   * with neither gets mp4 from suffix's VIDEO default, and so counts as VIDEO.
   */
  private static String pickedMediaKind(MainActivity current, Uri uri) {
    String mime = current.getContentResolver().getType(uri);
    if (mime != null && mime.startsWith("video/")) return "VIDEO";
    if (mime != null && mime.startsWith("image/")) return "IMAGE";
    String extension = suffix(current, uri, "VIDEO");
    String guessed = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(extension);
    if ((guessed != null && guessed.startsWith("image/"))
        || extension.matches("png|jpe?g|gif|webp|heif|heic|bmp|avif|tiff?")) return "IMAGE";
    return "VIDEO";
  }

  /**
   * sourceUri is set first, because posterCurrent drops results whose URI differs from it.
   */
  private void acceptResource(Uri uri) {
    sourceUri = uri; readSourceMetadata(uri); prepareResource();
    page = "QUICK"; refresh();
  }

  /**
   * Restarts background preparation of the chosen file, replacing any earlier one, and creates a
   * fresh per-target warmup for video. When preparation reports back, the warmup is updated on the
   * Devices or Wall page. The report is skipped if this preparation was replaced or the warmup
   * closed.
   */
  private void prepareResource() {
    retireResourcePreparation();
    Uri uri = sourceUri; MainActivity current = activity == null ? null : activity.get();
    if (uri == null || current == null) return;
    Context app = current.getApplicationContext(); String expected = kind;
    PreparedPickerMedia prepared = resourcePreparation = new PreparedPickerMedia();
    if ("VIDEO".equals(expected)) selectedVideoWarmup = new SelectedVideoWarmup();
    resourceWorker.execute(() -> prepared.prepare(app, uri,
        "VIDEO".equals(expected), () -> suffix(app, uri, expected),
        () -> main.post(() -> {
          if (resourcePreparation != prepared || selectedVideoWarmup == null) return;
          if ("DEVICES".equals(page) || "WALL".equals(page)) {
            selectedVideoWarmup.update(devices, selected, prepared.peek());
          }
        })));
  }

  /**
   * Closes the video warmup and retires the resource preparation, whose closing runs on
   * posterCleanup.
   */
  private void retireResourcePreparation() {
    if (selectedVideoWarmup != null) {
      selectedVideoWarmup.close();
      selectedVideoWarmup = null;
    }
    if (resourcePreparation == null) return;
    resourcePreparation.retire(posterCleanup);
    resourcePreparation = null;
  }

  /**
   * Reads the file's name, dimensions and poster off the main thread. Metadata arrives first and
   * fills in the name and size; the final result sets the poster. A 7 s timeout marks the poster
   * unavailable and cancels the work. Either ending sets a dimensions error if no size was found.
   */
  private void readSourceMetadata(Uri uri) {
    long readGeneration = generation; String expected = kind; MainActivity current = activity.get();
    if (current == null) return; cancelPoster();
    Context app = current.getApplicationContext();
    FlexGoPosterExtractor.Request request = new FlexGoPosterExtractor.Request();
    // posterAttempts -1 marks a load in progress.
    posterRequest = request; posterState = "LOADING"; posterBytes = null;
    posterOrigin = "NONE"; posterTimeUs = -1L; posterFrameIndex = -1;
    posterDecodedPtsUs = -1L; posterAttempts = -1;
    posterTimeout = () -> {
      if (!posterCurrent(readGeneration, uri, request) || !"LOADING".equals(posterState)) return;
      posterState = "UNAVAILABLE";
      request.diagnostics.terminal("TIMEOUT");
      // Missing dimensions at timeout: images report an open error and videos a dimension read
      // failure.
      if (sourceWidth <= 0 || sourceHeight <= 0) {
        error = "IMAGE".equals(expected) ? "image_open_error" : "read_content_dimensions_failed";
      }
      cancelPosterWork();
      publish();
    };
    main.postDelayed(posterTimeout, 7_000L);
    posterFuture = posterWorker.submit(() -> {
      FlexGoPosterExtractor.Result result = FlexGoPosterExtractor.extract(app, uri,
          "VIDEO".equals(expected), request, metadata -> main.post(() -> {
            if (!posterCurrent(readGeneration, uri, request)) return;
            if (metadata.name != null && !metadata.name.trim().isEmpty()) sourceName = metadata.name;
            if (metadata.width > 0 && metadata.height > 0) {
              sourceWidth = metadata.width;
              sourceHeight = metadata.height;
              // Only dimension errors are cleared once dimensions arrive.
              if ("read_content_dimensions_failed".equals(error)
                  || "reading_content_dimensions".equals(error)) error = "";
            }
            publish();
          }));
      main.post(() -> {
        // request.active() is false after cancellation, so a result that finishes after a cancel
        // is dropped.
        if (!posterCurrent(readGeneration, uri, request) || !request.active()) return;
        if (posterTimeout != null) { main.removeCallbacks(posterTimeout); posterTimeout = null; }
        posterBytes = result.bytes; posterState = result.bytes == null ? "UNAVAILABLE" : "READY";
        posterOrigin = result.origin; posterTimeUs = result.timeUs;
        posterAttempts = result.attempts; posterFrameIndex = result.frameIndex;
        posterDecodedPtsUs = result.decodedPtsUs;
        if (sourceWidth <= 0 || sourceHeight <= 0) {
          error = "IMAGE".equals(expected) ? "image_open_error" : "read_content_dimensions_failed";
        } publish(); });
    });
  }

  /**
   * A poster callback applies only while the controller is open, the flow, request and URI are
   * unchanged, and the request is still active.
   */
  private boolean posterCurrent(long token, Uri uri, FlexGoPosterExtractor.Request request) {
    return !closed && token == generation && request == posterRequest
        && request.active() && uri.equals(sourceUri);
  }

  /**
   * Cancels the poster request, closing its IO on posterCleanup, cancels the future with
   * interruption, and purges cancelled tasks from the worker's one-slot queue.
   */
  private void cancelPosterWork() {
    FlexGoPosterExtractor.Request request = posterRequest;
    if (request != null && request.cancel()) posterCleanup.execute(request::cancelIo);
    if (posterFuture != null) {
      // Running work is stopped by closing its IO; queued work is cancelled.
      posterFuture.cancel(true);
      posterFuture = null;
    }
    posterWorker.purge();
  }

  /**
   * Cancels the timeout and the work, then resets every poster field to unavailable.
   */
  private void cancelPoster() {
    if (posterTimeout != null) { main.removeCallbacks(posterTimeout); posterTimeout = null; }
    cancelPosterWork();
    posterRequest = null;
    posterBytes = null; posterState = "UNAVAILABLE"; posterOrigin = "NONE";
    posterTimeUs = -1L; posterFrameIndex = -1; posterDecodedPtsUs = -1L;
    posterAttempts = 0;
  }

  /**
   * Anchors the web cast panel to the home's host view.
   */
  @Override public void onWebCastAnchor(int height, int sourceCategoryCount) {
    MainActivity current = activity.get();
    if (current != null) WebCastPanel.anchor(current, view(), height, sourceCategoryCount);
  }

  @Override public void onWebCast() {
    MainActivity current = activity.get();
    if (current != null) WebCastPanel.open(current);
  }

  /**
   * Opens audience tools only for a selected target during a live Playing session.
   */
  @Override public void onDeviceSettings(String id) {
    MainActivity current = activity.get();
    if (current == null || !selected.contains(id) || !"PLAYING".equals(page)
        || !"LIVE".equals(kind)) return;
    for (FlexGoDevice device : devices) if (device.getId().equals(id)) {
      LiveToolsPanel.forAudience(current, device.getIp()); return;
    }
  }

  /**
   * Saves the receive layout through the activity and repaints.
   */
  @Override public void onReceiveLayout(String value) {
    MainActivity current = activity.get();
    if (current != null) { current.setReceiveLayout(value); publish(); }
  }

  @Override public void onReceivePane(int columns, int rows, int column, int row) {
    MainActivity current = activity.get();
    if (current != null) current.receivePane(columns, rows, column, row);
  }

  /**
   * Screen requests are sent only while idle.
   */
  @Override public void onInviteDevice(String id) {
    MainActivity current = activity.get();
    if (current != null && sessionId == 0L && !busy && !choosing) {
      ScreenRequests.request(current, id);
    }
  }

  /**
   * Moves from Quick to Devices for choosing several targets, starting from an empty selection.
   */
  @Override public void onChooseMultiple() {
    if (!"QUICK".equals(page) || "PULL".equals(kind) || busy || choosing || sessionId != 0L) return;
    page = "DEVICES"; selected.clear(); refresh();
  }

  /**
   * Decides whether a viewer's screen request can be offered. The selected channel must be idle on
   * Home or Quick, with no picker open and no stop, nothing advertised as sending, and no
   * exclusive receiver.
   */
  boolean canConsiderScreenRequest() {
    FlexGoExperienceController channel = homeController.selectedChannel;
    return !closed && channel != null && !homeController.mediaPickerOpen
        && !channel.busy && !channel.choosing
        && channel.stopAttempt == null && ("HOME".equals(channel.page) || "QUICK".equals(channel.page))
        && !RelayControlServer.advertisedSending()
        && !RelayControlServer.hasExclusiveReceiver();
  }

  /**
   * Answers a screen request by casting the live screen to that viewer. If consent is still
   * pending, the viewer waits in invitedViewer; if the live source opened at once, the cast starts
   * now.
   */
  void shareWithViewer(ScreenRequests.Viewer viewer) {
    if (!canConsiderScreenRequest()) return;
    FlexGoExperienceController channel = selectDockChannel("LIVE");
    channel.onChooseSource("LIVE");
    if (channel.choosing && "LIVE".equals(channel.kind)) {
      channel.invitedViewer = viewer;
    } else if ("QUICK".equals(channel.page) && "LIVE".equals(channel.kind)) {
      channel.castToOne(viewer);
    }
  }

  /**
   * Casts the current source to the single viewer, saving it as the dock targets first.
   */
  private void castToOne(ScreenRequests.Viewer viewer) {
    if (busy || choosing || sessionId != 0L || !"QUICK".equals(page)) return;
    selected.clear(); selected.add(viewer.id); rememberTargets(); refreshDevices(); publish();
    begin(false, viewer);
  }

  /**
   * Toggles a target on Quick or Devices, or on Home for an empty live or extend channel, where
   * selecting a target first opens the live source. Adding is refused under a local cast block, or
   * when the device has no row or is unavailable for the selection mode. Live selections update
   * relay routes.
   */
  @Override public void onToggleDevice(String id) {
    boolean recovery = "HOME".equals(page) && kind.isEmpty()
        && ("LIVE".equals(dockMode) || "EXTEND".equals(dockMode));
    if (busy || choosing || sessionId != 0L
        || (!"QUICK".equals(page) && !"DEVICES".equals(page) && !recovery)) return;
    // The id is mapped to the current row's key, so a toggle matches the stored selection.
    String canonical = DeviceRouteSelection.canonical(id, devices);
    boolean removing = selected.contains(canonical);
    if (removing) selected.remove(canonical);
    else {
      String blocked = selectionMode();
      if (!RelayControlServer.localCastBlock(blocked).isEmpty()
          || devices.stream().noneMatch(
              d -> d.getId().equals(canonical) && d.unavailableReason(blocked).isEmpty())) return;
      if (recovery) {
        // Selecting a target from Home first opens the live source.
        onChooseSource("LIVE");
        // If the live source neither opened nor is waiting for consent, the target is not added.
        if (!choosing && !"QUICK".equals(page)) return;
      }
      selected.add(canonical);
    }
    rememberTargets();
    if ("LIVE".equals(kind)) {
      // A new first target allows another live preparation attempt.
      if (preparedLiveId == 0L && !selected.isEmpty()) livePreparationAttempted = false;
      PresenterRelayRoutes.selectionChanged(DeviceRouteSelection.addresses(selected, devices));
      if (selected.size() > 1) PresenterRelayRoutes.refreshWhileChoosing();
    }
    refreshDevices();
    error = ""; publish();
  }

  /**
   * Saves this channel's selection as the shared dock targets.
   */
  private void rememberTargets() {
    homeController.dockTargets.clear();
    homeController.dockTargets.addAll(selected);
  }

  /**
   * Sources other than PULL start a cast. PULL sends a screen request to each selected device that
   * is available for pull. Nothing is sent while an update prompt shows, without an activity,
   * while busy or in a session, or under a pull block.
   */
  @Override public void onCast() {
    if (!"PULL".equals(kind)) {
      begin(false);
      return;
    }
    MainActivity current = activity.get();
    if (FlexGoApplication.showUpdateIfReady(current) || current == null || busy || choosing
        || sessionId != 0L || !RelayControlServer.localCastBlock("PULL").isEmpty()) return;
    refreshDevices();
    for (FlexGoDevice device : devices) {
      if (selected.contains(device.getId()) && device.unavailableReason("PULL").isEmpty()) {
        ScreenRequests.request(current, device.getId());
      }
    }
    refreshDevices();
    publish();
  }

  /**
   * Starts the wall cast from the wall editor; begin checks the page and the selection.
   */
  @Override public void onWallPlay() { begin(true); }

  /**
   * Opens the wall editor for two or more valid targets. Source dimensions must be known and at
   * most 32768 per side. Screens are numbered from 1 in selection order with each device's size,
   * the initial layout is built, and wall identification starts on the worker. A failure returns
   * to Devices with an error.
   */
  @Override public void onWall() {
    if (busy || selected.size() < 2 || !validSelection(true)) return;
    if (sourceWidth <= 0 || sourceHeight <= 0) {
      error = "reading_content_dimensions"; publish(); return;
    }
    if (sourceWidth > 32_768 || sourceHeight > 32_768) {
      error = "wall_content_unsupported"; publish(); return;
    }
    java.util.List<WallScreen> screens = new java.util.ArrayList<>();
    int ordinal = 1;
    // Each selected id adds one screen for its matching row; ids without a row are left out.
    for (String id : selected) {
      for (FlexGoDevice device : devices) {
        if (id.equals(device.getId())) {
          screens.add(new WallScreen(id, device.getName(), ordinal++,
              device.getWidth(), device.getHeight(), 0d, 0d, 1d));
        }
      }
    }
    wallDocument = WallDocument.Companion.initial(screens, sourceWidth, sourceHeight);
    wallJson = wallDocument.toSceneJson();
    page = "WALL"; busy = true; error = ""; publish();
    long token = generation; JSONArray targets = selectedJson();
    Map<String, String> installations = DeviceRouteSelection.installations(selected, devices);
    boolean video = "VIDEO".equals(kind);
    worker.execute(() -> {
      JSONObject result = null; String owner;
      try {
        owner = ensureController(token);
        stopIdentification();
        // A reset while the owner was being claimed ends the task without posting a result.
        if (closed || token != generation) return;
        result = RelayWallIdentityCoordinator.begin(owner, targets, video, installations);
        if (result.optBoolean("ok")) identifyId = result.optLong("session_id", 0L);
        // A reset during identification begin stops the new identification, and after close it
        // also disconnects the owner.
        if (closed || token != generation) {
          if (identifyId > 0L) stopIdentification(owner, identifyId);
          if (closed) RelayControlServer.disconnectPresenter(owner);
          return;
        }
      } catch (Exception ignored) {}
      JSONObject finalResult = result;
      main.post(() -> {
        if (closed || token != generation) return; busy = false;
        if (finalResult != null && finalResult.optBoolean("ok")) identifyId = finalResult.optLong("session_id", 0L);
        else { page = "DEVICES"; wallDocument = null; wallJson = null; error = "identify_screens_failed"; }
        publish();
      });
    });
  }

  /**
   * Accepts an edited scene only when RelayWallDraft.parse validates it against the selection.
   * Otherwise the previous scene stays and an error is shown.
   */
  @Override public void onWallChanged(String json) {
    if (!"WALL".equals(page) || json == null) return;
    try {
      RelayWallDraft.parse(new JSONObject(json), new ArrayList<>(selected));
      wallJson = json;
    } catch (Exception ignored) { error = "layout_out_of_range"; publish(); }
  }

  private boolean validSelection(boolean wall) { return validSelection(wall, null); }

  /**
   * Refreshes devices and checks that the selection is non-empty and unblocked, and that each id
   * has a row available for the mode, EXTEND for walls. A viewer with a return ticket need only be
   * available and outside a wall. Wall targets also need known dimensions. The first failure sets
   * an error.
   */
  private boolean validSelection(boolean wall, ScreenRequests.Viewer viewer) {
    refreshDevices(); String target = wall ? "EXTEND" : selectionMode();
    if (selected.isEmpty() || !RelayControlServer.localCastBlock(target).isEmpty()) return false;
    // By operator precedence, the viewer exception and the general availability test are OR-ed
    // first, and the result is AND-ed with the wall size test.
    for (String id : selected) {
      boolean ok = false; for (FlexGoDevice device : devices) if (id.equals(device.getId())) {
        // An invited viewer with a return ticket only needs to be available and outside a wall.
        ok = (!wall && viewer != null && viewer.ticket != null && viewer.id.equals(id)
                && device.isAvailable() && !device.getInVideoWall()
                || device.unavailableReason(target).isEmpty())
            && (!wall || device.getWidth() > 0 && device.getHeight() > 0); break;
      }
      if (!ok) { error = "selected_device_unavailable"; publish(); return false; }
    }
    return true;
  }

  private void begin(boolean wall) { begin(wall, null); }

  /**
   * Starts a cast. On the main thread it validates, may ask for consent, captures its inputs,
   * freezes the targets and switches to Playing. The worker then claims an owner, builds the begin
   * request, supplies the file, runs FlexGoStartGate and posts the request id back, where it
   * becomes sessionId. A failure goes Home or back to the page Start was pressed on.
   */
  private void begin(boolean wall, ScreenRequests.Viewer viewer) {
    // Click time on two clocks: elapsedRealtimeNanos for diagnostics, and a System.nanoTime
    // microsecond value sent as live_click_us.
    long localClickNs = SystemClock.elapsedRealtimeNanos();
    long clickWallUs = System.nanoTime() / 1_000L;
    MainActivity updateOwner = activity == null ? null : activity.get();
    if (FlexGoApplication.showUpdateIfReady(updateOwner)) return;
    // Refused while busy or in a session, outside the Wall page for walls or outside Quick and
    // Devices otherwise, with an exclusive receiver, with an invalid selection, or with fewer than
    // two wall targets.
    if (busy || choosing || sessionId != 0L || (wall ? !"WALL".equals(page)
        : !("DEVICES".equals(page) || "QUICK".equals(page)))
        || RelayControlServer.hasExclusiveReceiver()
        || !validSelection(wall, viewer) || (wall && selected.size() < 2)) return;
    boolean liveSource = "LIVE".equals(kind);
    long liveId = liveSource ? preparedLiveId : 0L;
    // Without a prepared capture or a held grant, a live start needs capture consent.
    boolean needsGrant = liveSource && liveId == 0L && captureGrant == null;
    // A live start with no prepared capture and no grant needs consent unless capture is shareable
    // or system capture is usable. Consent returns through activityResult, which only shows the
    // selection again.
    if (needsGrant && !PresenterLiveCoordinator.shareableCapture()) {
      MainActivity current = activity.get();
      if (current == null || !current.canEditCastDock()) return;
      if (!ShareService.canUseSystemCapture(current)) {
        choosing = true;
        try {
          requestProjectionConsent(current);
        } catch (RuntimeException ignored) {
          choosing = false; error = "open_source_failed";
        }
        publish();
        return;
      }
    }
    if (!liveSource && sourceUri == null) return;
    // An image whose poster failed and whose size is unknown cannot be cast.
    if ("IMAGE".equals(kind) && "UNAVAILABLE".equals(posterState)
        && sourceWidth <= 0 && sourceHeight <= 0) {
      error = "image_open_error"; publish(); return;
    }
    // Everything the worker needs is captured now, so later changes on the main thread do not leak
    // into this start.
    long token = generation; JSONArray targets = selectedJson();
    Map<String, String> installations = DeviceRouteSelection.installations(selected, devices);
    Uri selectedSource = sourceUri;
    PreparedPickerMedia localMediaPreparation = resourcePreparation;
    SelectedVideoWarmup firstRouteWarmup = selectedVideoWarmup;
    JSONObject videoOpenings = firstRouteWarmup == null ? null : firstRouteWarmup.snapshot();
    SelectedLiveWarmup liveWarmup = selectedLiveWarmup;
    JSONObject liveOpenings = liveWarmup == null ? null : liveWarmup.keys();
    selectionBytesAtStart = firstRouteWarmup == null ? 0L : firstRouteWarmup.transferred();
    // Keep the selection warmup alive briefly so Start can take over its openings.
    if (firstRouteWarmup != null) main.postDelayed(firstRouteWarmup::close, 30_000L);
    String wallScene;
    // The wall scene is converted to wire form against the current rows; a failure means a
    // selected device is gone.
    try { wallScene = wall ? DeviceRouteSelection.wireScene(wallJson, devices) : null; }
    catch (Exception ignored) { error = "selected_device_unavailable"; publish(); return; }
    frozenTargets = DeviceRouteSelection.copy(targets);
    busy = true; error = ""; this.wall = wall; announcedDepartures.clear();
    departureName = ""; departureSequence++; startOrigin = page; page = "PLAYING"; playing = false; starting = true;
    cancelStartRequested = false;
    returnPageAfterStop = null;
    startClickElapsedNs = localClickNs;
    warmedAtStartBytes = 0L;
    warmedAtStartVideoUs = 0L; lastBeginPhase = "PREPARING";
    lastBeginAttempts = 0; lastBeginReason = ""; lastBeginException = "";
    publish();
    worker.execute(() -> {
      try {
        // Any identification session is stopped. For walls, its id is sent as
        // retiring_identification_id.
        String owner = ensureController(token); long retiring = identifyId; stopIdentification();
        JSONObject begin = new JSONObject().put("targets", targets)
            .put("mode", wall ? "wall" : "mirror");
        if (viewer != null && viewer.ticket != null) {
          begin.put("requested_viewer", viewer.id).put("return_ticket", viewer.ticket);
        }
        if (videoOpenings != null) begin.put("selection_openings", videoOpenings);
        if (liveOpenings != null) begin.put("live_openings", liveOpenings)
            .put("live_click_us", clickWallUs);
        if (wall) { begin.put("scene", new JSONObject(wallScene)); if (retiring > 0L) begin.put("retiring_identification_id", retiring); }
        // File sources need a native file name. A name from an earlier try is reused; otherwise
        // the warmed preparation is offered first, then the descriptor itself, and last a stream
        // import.
        if (!liveSource) {
          MainActivity current = activity.get();
          if (current == null) throw new IllegalStateException("activity gone");
          if (fileName == null && localMediaPreparation != null) {
            PreparedPickerMedia.Ready warmed = localMediaPreparation.take();
            if (warmed != null) {
              warmedAtStartBytes = localMediaPreparation.warmedBytes();
              warmedAtStartVideoUs = localMediaPreparation.videoAheadUs();
              try {
                fileName = RelayControlServer.offerNativeMedia(owner, warmed.source,
                    warmed.extension, () -> !closed && token == generation);
              } finally {
                // If the warmed source was not accepted, it is closed here.
                if (fileName == null) PreparedPickerMedia.close(warmed.source);
              }
            } else {
              // There is no warmed result to take, so the preparation is retired.
              localMediaPreparation.retire(posterCleanup);
            }
          }
          if (fileName == null) {
            String extension = suffix(current, selectedSource, kind);
            // The signal is published so that onCancelStart can abort the open and the import from
            // another thread.
            CancellationSignal cancel = new CancellationSignal(); importCancellation = cancel;
            if (closed || token != generation) { cancel.cancel(); return; }
            AssetFileDescriptor descriptor = null;
            try {
              descriptor = current.getContentResolver().openAssetFileDescriptor(
                  selectedSource, "r", cancel);
              if (descriptor == null) throw new IllegalArgumentException("content unavailable");
              if (closed || token != generation) { cancel.cancel(); return; }
              fileName = RelayControlServer.offerNativeMedia(owner, descriptor, extension,
                  () -> !closed && token == generation);
              if (fileName != null) {
                // The native side now owns the descriptor.
                descriptor = null;
              } else {
                // When the descriptor offer is declined, the content is streamed in, and
                // importingInput lets cancellation close the stream.
                try (InputStream input = descriptor.createInputStream()) {
                  importingInput = input;
                  if (closed || token != generation) { cancel.cancel(); return; }
                  fileName = RelayControlServer.importNativeMedia(owner, input, extension,
                      () -> !closed && token == generation);
                }
              }
            } finally {
              importingInput = null; importCancellation = null;
              if (descriptor != null) descriptor.close();
            }
          }
          if (fileName == null) throw new IllegalArgumentException("content import failed");
          begin.put("file", fileName).put("kind", kind.toLowerCase(Locale.US)).put("video_mode", videoMode);
        }
        // A reset ends the task silently; a pending cancel request makes it fail instead.
        if (closed || token != generation) return;
        if (cancelStartRequested) throw new CancellationException("cast cancelled");
        java.util.function.BooleanSupplier current = () -> !closed && token == generation;
        java.util.function.LongSupplier now = () -> SystemClock.elapsedRealtime();
        FlexGoStartGate.Pause pause = Thread::sleep;
        FlexGoStartGate.Attempt attempt = () -> {
          if (liveSource) return PresenterLiveCoordinator.prepare(
              owner, begin, liveId, installations);
          return RelayMirrorCoordinator.begin(owner, begin, installations, firstRouteWarmup);
        };
        // FlexGoStartGate runs the attempt with the supplied currency check, clock and pause, and
        // reports the phase, attempt count and response.
        FlexGoStartGate.Result outcome = FlexGoStartGate.run(current, now, pause, attempt);
        if (token == generation) {
          lastBeginPhase = value(outcome.phase, "UNKNOWN");
          lastBeginAttempts = outcome.attempts;
          lastBeginReason = value(outcome.safeReason, "");
          lastBeginException = value(outcome.exceptionClass, "");
        }
        JSONObject activation = outcome.response;
        if (activation == null) throw new IllegalStateException("START_REQUEST_UNAVAILABLE");
        // A rejected start cancels any request it created, reading request_id and else session_id,
        // and then fails with the reason.
        if (!Boolean.TRUE.equals(activation.opt("ok"))) {
          Log.i("MuplexCast", "Local start " + outcome.phase + " " + outcome.safeReason);
          long pendingRequestId = activation.optLong("request_id", 0L);
          if (pendingRequestId <= 0L) {
            pendingRequestId = activation.optLong("session_id", 0L);  // Mirror compatibility.
          }
          if (pendingRequestId > 0L) {
            cancelPending(owner, pendingRequestId, liveSource);
          }
          throw new IllegalStateException(activation.optString("reason"));
        }
        long request = activation.getLong("request_id");
        if (request <= 0L) throw new IllegalStateException("INVALID_START_REQUEST_ID");
        // Recorded under the lock so that onBack, onCancelStart and close can act on it before it
        // becomes the session.
        synchronized (ownerLock) { pendingId = request; pendingLive = liveSource; }
        if (closed || token != generation) { cancelPending(owner, request, liveSource); return; }
        // On the main thread the request becomes the session; a reset in between cancels the
        // request instead.
        main.post(() -> {
          if (closed || token != generation) { cancelPending(owner, request, liveSource); return; }
          pendingId = 0L;
          sessionId = request; this.live = liveSource; playing = false; nextPollMs = 0L;
          // The prepared capture is consumed by this request.
          if (preparedLiveId == request) preparedLiveId = 0L;
          if (liveWarmup != null) {
            main.postDelayed(liveWarmup::close, 30_000L);
          }
          // A live start without a prepared capture must now start capture with the held grant,
          // unless the response reports a shared capture. If dispatch fails, the request is denied
          // and the channel returns Home.
          if (liveSource && liveId == 0L && !activation.optBoolean("shared_capture")) {
            Intent grant = captureGrant;
            captureGrant = null;
            MainActivity currentActivity = activity.get();
            if (currentActivity == null || !currentActivity.dispatchExperienceCapture(
                owner, request, grantResult, grant, needsGrant)) {
              PresenterLiveCoordinator.permissionDenied(request, "SERVICE_START_FAILED");
              sessionId = 0L; busy = false; page = "HOME"; clearSource(); releaseController();
              error = "start_failed";
            }
          }
          publish(); refresh();
        });
      } catch (Exception failure) {
        // On failure, a live start that was not cancelled, rejected, limited or timed out goes
        // Home with an error. Every other case returns to the origin page, with an error unless
        // the start was cancelled.
        main.post(() -> {
          if (closed || token != generation) return; busy = false; starting = false;
          // Targets stay frozen only if a session exists.
          if (sessionId == 0L) frozenTargets = null;
          if ("PREPARING".equals(lastBeginPhase)) lastBeginPhase = "FAILED";
          if (lastBeginException.isEmpty()) lastBeginException = failure.getClass().getSimpleName();
          // A failed live start returns Home; rejections and limits keep the selector.
          if (liveSource && sessionId == 0L && !cancelStartRequested
              && !"REJECTED".equals(lastBeginPhase)
              && !"ATTEMPT_LIMIT".equals(lastBeginPhase)
              && !"WAIT_TIMEOUT".equals(lastBeginPhase)) {
            home();
            releaseController();
            error = "start_failed";
            publish();
          } else {
            restoreChooserAfterStart();
            error = cancelStartRequested ? "" : "start_devices_failed";
            cancelStartRequested = false;
            publish();
          }
        });
      }
    });
  }

  /**
   * Returns the native owner for the flow, reusing an authorized one or claiming a new one. It
   * throws when the controller is closed, the flow has changed, or no owner is available.
   */
  private String ensureController(long token) {
    synchronized (ownerLock) {
      if (closed || token != generation) throw new IllegalStateException("selection cancelled");
      // Reuse the current owner while it is still authorized.
      if (nativeOwner != null && RelayControlServer.controllerAuthorized(nativeOwner)) return nativeOwner;
      nativeOwner = RelayControlServer.claimCastController();
      if (nativeOwner == null) throw new IllegalStateException("controller unavailable");
      return nativeOwner;
    }
  }

  /**
   * Withdraws a request that never became a session. Live requests are denied and stopped; mirror
   * requests are stopped.
   */
  private static void cancelPending(String owner, long attempt, boolean live) {
    if (live) {
      PresenterLiveCoordinator.permissionDenied(
          attempt, "SELECTION_CANCELLED");
      PresenterLiveCoordinator.stop(owner, attempt);
    }
    else RelayMirrorCoordinator.stop(owner, attempt);
  }

  private void stopIdentification() { stopIdentification(nativeOwner, identifyId); }

  /**
   * Stops an identification session. identifyId is cleared only if it still names that session.
   */
  private void stopIdentification(String owner, long expected) {
    if (expected == 0L) return;
    RelayWallIdentityCoordinator.stop(owner, expected);
    if (identifyId == expected) identifyId = 0L;
  }

  /**
   * Back, in priority order: forward to the selected channel, ignore while closed or cancelling,
   * cancel a start, leave the wall editor, abort a picker or busy step, ignore other busy states,
   * send the task to the background while playing, then step from Devices to Quick or from Quick
   * to Home.
   */
  @Override public void onBack() {
    if (this == homeController && !selectedChannel()) { selectedChannel.onBack(); return; }
    if (closed || cancelling) return;
    if (starting) { onCancelStart(); return; }
    if ("WALL".equals(page) && sessionId == 0L) {
      generation++; String owner = nativeOwner; long id = identifyId;
      // The generation bump voided the running poster load, so a poster that is still loading is
      // started again.
      if (sourceUri != null && "LOADING".equals(posterState)) readSourceMetadata(sourceUri);
      page = "DEVICES"; busy = false; wallDocument = null; wallJson = null; error = ""; publish();
      worker.execute(() -> stopIdentification(owner, id)); return;
    }
    // Aborting shows Home at once but stays busy until the worker has cancelled the pending
    // request, stopped identification and disconnected the owner.
    if ((busy || choosing) && sessionId == 0L) {
      generation++; cancelling = true; cancelImport(); choosing = false; clearSource();
      selected.clear(); page = "HOME"; busy = true; error = ""; wallDocument = null; wallJson = null; publish();
      // Because the worker is single-threaded, this runs after any begin task already queued on
      // it.
      worker.execute(() -> { String owner = nativeOwner; long attempt = pendingId;
        if (owner != null && attempt > 0L) cancelPending(owner, attempt, pendingLive);
        stopIdentification();
        if (owner != null) RelayControlServer.disconnectPresenter(owner);
        synchronized (ownerLock) { if (owner != null && owner.equals(nativeOwner)) nativeOwner = null; pendingId = 0L; }
        main.post(() -> { if (closed) return; cancelling = false; busy = false; publish(); });
      });
      return;
    }
    if (busy) return;
    if ("PLAYING".equals(page)) {
      // Playback keeps running; only the task goes to the background.
      MainActivity current = activity.get();
      if (current != null) current.moveTaskToBack(true);
      return;
    }
    if ("DEVICES".equals(page)) { selected.clear(); page = "QUICK"; refreshDevices(); publish(); return; }
    if ("QUICK".equals(page)) { home(); releaseController(); }
  }

  /**
   * Stops the session. A start that has not yet been cancelled is cancelled instead. An adopted
   * outside capture is stopped through the activity. A native session gets a FlexGoStopBarrier for
   * the new epoch, and runStop drives it on stopWorker.
   */
  @Override public void onStop() {
    if (closed || stopAttempt != null) return;
    if (starting && !cancelStartRequested) { onCancelStart(); return; }
    if (busy) return;
    if (externalCaptureToken > 0L && sessionId == 0L) {
      MainActivity current = activity.get();
      if (current == null) return;
      // An adopted outside capture is stopped through the activity.
      busy = true; stopPhase = "STOPPING"; error = ""; publish();
      if (!current.stopExperienceCapture(externalCaptureToken)) {
        busy = false; stopPhase = "NONE"; error = "ending_playback"; publish(); return;
      }
      refresh();
      return;
    }
    if (sessionId <= 0L || nativeOwner == null) return;
    // Incrementing generation voids polls and other pending results of the session. polling is
    // reset because a dropped poll result never clears it.
    long epoch = ++generation; polling = false;
    FlexGoStopBarrier attempt = new FlexGoStopBarrier(epoch, nativeOwner, sessionId);
    boolean liveStop = live; stopLocalReleaseAttempted = false;
    // Without a preview there is nothing local to release.
    stopLocalReleaseKnown = preview == null;
    stopAttempt = attempt; busy = true; stopPhase = "STOPPING"; error = ""; publish();
    stopWorker.execute(() -> runStop(attempt, liveStop));
  }

  /**
   * Cancels a start. If a session id is already set, this becomes a stop that returns to the
   * origin page. Otherwise the prepared capture is dropped and the import aborted. The worker then
   * either turns the pending request or the prepared capture into a session to stop, or just
   * restores the chooser.
   */
  @Override public void onCancelStart() {
    if (closed || !starting || cancelStartRequested || stopAttempt != null) return;
    cancelStartRequested = true;
    if (sessionId > 0L) {
      returnPageAfterStop = startOrigin;
      busy = false;
      onStop();
      return;
    }
    long token = ++generation; long localId = preparedLiveId; preparedLiveId = 0L;
    CancellationSignal signal = importCancellation; InputStream input = importingInput;
    // Close a running import off the main thread.
    posterCleanup.execute(() -> cancelImport(signal, input));
    publish();
    worker.execute(() -> {
      String owner; long pid; boolean pending;
      synchronized (ownerLock) {
        owner = nativeOwner;
        // A pending request, or else the prepared capture, is what the stop must target.
        pid = pendingId > 0L ? pendingId : localId;
        pending = pendingId > 0L ? pendingLive : localId > 0L;
        // Nothing to stop: the owner state is cleared here, and any owner is disconnected below.
        if (owner == null || pid == 0L) { nativeOwner = null; pendingId = 0L; fileName = null; }
      }
      if (owner != null && pid > 0L) {
        long request = pid; boolean liveRequest = pending;
        main.post(() -> { if (closed || token != generation) return;
          sessionId = request; pendingId = 0L; live = liveRequest;
          returnPageAfterStop = startOrigin;
          busy = false;
          onStop();
        });
        return;
      }
      if (owner != null) RelayControlServer.disconnectPresenter(owner);
      main.post(() -> {
        if (closed || token != generation) return;
        frozenTargets = null;
        busy = false; starting = false; cancelStartRequested = false;
        restoreChooserAfterStart(); error = ""; publish();
      });
    });
  }

  private boolean currentStop(FlexGoStopBarrier attempt) {
    return !closed && stopAttempt == attempt && generation == attempt.flow
        && sessionId == attempt.requestId && attempt.owner.equals(nativeOwner);
  }

  /**
   * Stop loop on stopWorker, running while the attempt is current. Once the stop is safe to
   * restart and the local release is known, it disconnects the presenter, finishing when released
   * or no longer authorized. Until then it sends the stop once, resends it each second while
   * cleanup is unknown, and posts each status to applyStopEvidence.
   */
  private void runStop(FlexGoStopBarrier attempt, boolean liveStop) {
    long started = SystemClock.elapsedRealtime(); long lastStop = 0L; boolean stopSent = false;
    while (currentStop(attempt)) {
      try {
        if (attempt.safeToRestart() && stopLocalReleaseKnown) {
          boolean released = RelayControlServer.disconnectPresenter(attempt.owner);
          if (released || !RelayControlServer.controllerAuthorized(attempt.owner)) {
            main.post(() -> finishStop(attempt)); break;
          }
          main.post(() -> stopUnknown(attempt));
        } else {
          long now = SystemClock.elapsedRealtime();
          // Send the stop once, and again each second while cleanup is unknown.
          if (!stopSent || ("CLEANUP_UNKNOWN".equals(attempt.phase()) && now >= lastStop)) {
            if (liveStop) PresenterLiveCoordinator.stop(attempt.owner, attempt.requestId);
            else RelayMirrorCoordinator.stop(attempt.owner, attempt.requestId);
            lastStop = now + 1_000L; stopSent = true;
          }
          JSONObject status = liveStop
              ? PresenterLiveCoordinator.stopStatus(attempt.owner, attempt.requestId)
              : RelayMirrorCoordinator.stopStatus(attempt.owner, attempt.requestId);
          main.post(() -> applyStopEvidence(attempt, status));
        }
      } catch (RuntimeException ignored) { main.post(() -> stopUnknown(attempt)); }
      long elapsed = SystemClock.elapsedRealtime() - started;
      // Poll spacing is 50 ms during the first second, 100 ms up to 5 s, then 250 ms, or 1 s while
      // cleanup is unknown. At 3 s elapsed, for example, the wait is 100 ms.
      long delay = "CLEANUP_UNKNOWN".equals(attempt.phase()) ? 1_000L
          : elapsed < 1_000L ? 50L : elapsed < 5_000L ? 100L : 250L;
      // An interrupt, such as shutdownNow in close, ends the loop.
      try { Thread.sleep(delay); } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt(); break;
      }
    }
  }

  // Only an integral Long or Integer counts; anything else yields 0.
  private static long exactPositiveLong(Object value) {
    // Negative values clamp to 0, and a Double such as 7.0 gives 0.
    if (!(value instanceof Long) && !(value instanceof Integer)) return 0L;
    return Math.max(0L, ((Number) value).longValue());
  }

  /**
   * Applies a stop status. It must be ok, name this request, carry boolean safe flags and be
   * accepted by the barrier; otherwise cleanup becomes unknown. When the stop is safe to leave,
   * the local preview is released once, and the page moves to the return page or Home.
   */
  private void applyStopEvidence(FlexGoStopBarrier attempt, JSONObject status) {
    if (!currentStop(attempt)) return;
    // Accept only boolean evidence; any other type is treated as unknown.
    boolean parsed = status != null && Boolean.TRUE.equals(status.opt("ok"))
        && exactPositiveLong(status.opt("request_id")) == attempt.requestId
        && status.opt("safe_to_leave") instanceof Boolean
        && status.opt("safe_to_restart") instanceof Boolean;
    if (!parsed || !attempt.observe(generation, nativeOwner, sessionId,
        exactPositiveLong(status.opt("stop_epoch")), status.optString("stop_phase", ""),
        Boolean.TRUE.equals(status.opt("safe_to_leave")),
        Boolean.TRUE.equals(status.opt("safe_to_restart")))) { stopUnknown(attempt); return; }
    stopPhase = attempt.phase();
    if (attempt.safeToLeave() && !"HOME".equals(page)) {
      if (!stopLocalReleaseAttempted) {
        FlexGoPreviewView closing = preview; playing = false;
        // When returning to the chooser, keep the source and only drop the preview.
        if (returnPageAfterStop != null) {
          if (closing != null) closing.close(); preview = null;
          if (selectedChannel() && homeController.host != null) {
            homeController.host.setPreview(null);
          }
        } else {
          clearSource();
        }
        // The release counts as known when there was no preview or when the closed preview reports
        // it.
        stopLocalReleaseKnown = closing == null
            || Boolean.TRUE.equals(closing.snapshot().opt("local_release_known"));
        stopLocalReleaseAttempted = true;
      }
      if (!stopLocalReleaseKnown) { stopUnknown(attempt); return; }
      // Only a full stop drops the target selection and the wall draft.
      if (returnPageAfterStop == null) {
        selected.clear();
        wallDocument = null;
        wallJson = null;
      }
      page = returnPageAfterStop != null ? returnPageAfterStop : "HOME"; error = "";
    }
    publish();
  }

  private void stopUnknown(FlexGoStopBarrier attempt) {
    if (!currentStop(attempt)) return;
    attempt.unknown(); stopPhase = "CLEANUP_UNKNOWN"; publish();
  }

  /**
   * Ends a stop once it is safe to restart and the local release is known, and only if the owner
   * is still the attempt's. Dock channels get the shared targets back. A cancelled start returns
   * to its origin page and prepares the file again; live and extend channels return to Quick with
   * the live selection; others go Home.
   */
  private void finishStop(FlexGoStopBarrier attempt) {
    if (!currentStop(attempt) || !attempt.safeToRestart() || !stopLocalReleaseKnown) return;
    synchronized (ownerLock) { if (!attempt.owner.equals(nativeOwner)) return; nativeOwner = null; pendingId = 0L; fileName = null; }
    stopAttempt = null; stopPhase = "NONE";
    if (!dockMode.isEmpty()) {
      selected.clear();
      selected.addAll(homeController.dockTargets);
    }
    sessionId = 0L; externalCaptureToken = 0L; busy = false; playing = false; frozenTargets = null;
    if (returnPageAfterStop != null) {
      page = returnPageAfterStop; returnPageAfterStop = null; starting = false;
      cancelStartRequested = false; startOrigin = null;
      // The file is prepared again, and its poster reloaded if it was still loading.
      if (sourceUri != null) { prepareResource(); if ("LOADING".equals(posterState)) readSourceMetadata(sourceUri); }
      error = ""; publish(); return;
    }
    if ("EXTEND".equals(dockMode) || "LIVE".equals(dockMode)) {
      // A finished live cast returns to Quick Start with the previous targets.
      generation++; clearSource(); wallDocument = null; wallJson = null;
      kind = "LIVE"; page = "QUICK"; error = ""; choosing = false;
      livePreparationAttempted = true; MainActivity current = activity == null ? null : activity.get();
      if (current != null) showLiveSelection(current); else publish();
      return;
    }
    home();
  }

  /**
   * Returns to the page on which Start was pressed and restarts any file work that the start took
   * over or voided.
   */
  private void restoreChooserAfterStart() {
    if (startOrigin == null) return;
    page = startOrigin; startOrigin = null;
    if (sourceUri != null && "LOADING".equals(posterState)) readSourceMetadata(sourceUri);
    // A null fileName means no file was handed over, so preparation starts again.
    if (sourceUri != null && fileName == null) prepareResource();
  }

  /**
   * Applies a status poll. When the source is ending, it stops the session. Otherwise it updates
   * Wi-Fi advice, settles the start, builds a file preview once playback starts, records confirmed
   * wall screens, announces departures, merges failures with retry state into issues, and sets
   * playing.
   */
  private void observePlayback(JSONObject payload) {
    if (sessionId == 0L || stopAttempt != null || !"NONE".equals(stopPhase)) return;
    if (CastPlaybackStatus.sourceEnding(payload)) {
      busy = false; starting = false; playing = false;
      onStop(); return;
    }
    boolean active = CastPlaybackStatus.hasPlayback(payload);
    boolean liveAdvice = live && payload.optBoolean("wifi_stall_advice");
    long now = SystemClock.elapsedRealtime();
    // The advice window opens the first time advice appears in a session. Advice first seen at t =
    // 10000 ms shows until t = 18000 ms, and later advice in that session stays hidden.
    if (liveAdvice && wifiAdviceSession != sessionId) {
      wifiAdviceSession = sessionId; wifiAdviceUntil = now + 8_000L;
    }
    // Show the advice for at most 8 s per session.
    wifiAdvice = liveAdvice && now < wifiAdviceUntil;
    java.util.List<String> failures = CastPlaybackStatus.failures(payload);
    // The start settles when the status reports it for the frozen target count.
    if (starting && CastPlaybackStatus.startupSettled(payload,
        frozenTargets == null ? 0 : frozenTargets.length())) {
      starting = false; busy = false; startOrigin = null;
    }
    if (!starting && active && !live && preview == null) preparePreview();
    Set<String> confirmed = new LinkedHashSet<>();
    JSONArray targets = payload.optJSONArray("targets");
    if (targets != null) for (int i = 0; i < targets.length(); i++) {
      JSONObject target = targets.optJSONObject(i);
      if (CastPlaybackStatus.targetHasPlayback(target)) confirmed.add(target.optString("address"));
    }
    confirmedWallScreens.clear();
    if (wall) confirmedWallScreens.addAll(confirmed);
    // Announce each departed target once per session and request.
    java.util.List<String> departedRoutes = new java.util.ArrayList<>();
    if (targets != null) for (int i = 0; i < targets.length(); i++) {
      JSONObject target = targets.optJSONObject(i);
      if (!CastPlaybackStatus.left(target)) continue;
      String route = target.optString("address");
      // With session 5 and request 12 the key is 5:<route>:12, so a later request 13 for the same
      // route forms a new key.
      String key = sessionId + ":" + route + ":" + target.optLong("request_id");
      if (!announcedDepartures.add(key)) continue;
      String label = route;
      for (FlexGoDevice device : devices) if (route.equals(device.getIp())) {
        label = device.getName(); break;
      }
      departedRoutes.add(label);
    }
    if (!departedRoutes.isEmpty()) {
      departureName = android.text.TextUtils.join(" \u00b7 ", departedRoutes);
      // The name is cleared after 2 s unless a newer departure has replaced it.
      long token = ++departureSequence;
      main.postDelayed(() -> {
        if (!closed && token == departureSequence) { departureName = ""; publish(); }
      }, 2_000L);
    }
    // A route that plays again drops its retry attention.
    retryAttention.keySet().removeAll(confirmed);
    // Routes with retry attention or a retry in flight are listed as issues even when this status
    // shows no failure for them.
    for (String route : retryAttention.keySet()) if (!failures.contains(route)) failures.add(route);
    for (String route : retryingDevices) if (!failures.contains(route)) failures.add(route);
    java.util.List<FlexGoPlaybackIssue> issues = new java.util.ArrayList<>();
    for (String route : failures) {
      String issueName = route;
      for (FlexGoDevice device : devices) if (route.equals(device.getIp())) { issueName = device.getName(); break; }
      issues.add(new FlexGoPlaybackIssue(route, issueName,
          retryingDevices.contains(route), retryAttention.getOrDefault(route, 0)));
    }
    playbackIssues = issues;
    // Failures fill the device-failure error with their names; without failures, that error is
    // cleared.
    if (!failures.isEmpty()) {
      java.util.List<String> names = new java.util.ArrayList<>();
      for (String ip : failures) {
        String label = ip; for (FlexGoDevice d : devices) if (ip.equals(d.getIp())) {
          label = d.getName(); break;
        } names.add(label);
      }
      playbackFailureNames = android.text.TextUtils.join(" \u00b7 ", names);
      error = "playback_devices_failed";
    } else if ("playback_devices_failed".equals(error)) { error = ""; playbackFailureNames = ""; }
    playing = active; if (preview != null) preview.observe(payload, wall, videoMode);
    publish();
  }

  /**
   * Retries one listed issue route on its own thread. It requests a retry until one is accepted,
   * then polls status every 250 ms for up to 35 s, until the route plays or has failed for good.
   * The result is applied only for the same flow and session, and a retry that ends without
   * playback raises the route's attention count.
   */
  @Override public void onRetryDevice(String address) {
    if (closed || sessionId <= 0L || busy || stopAttempt != null
        || retryingDevices.contains(address)) return;
    boolean present = false; for (FlexGoPlaybackIssue issue : playbackIssues) {
      if (address.equals(issue.getId())) { present = true; break; }
    }
    if (!present) return;
    long token = generation; long session = sessionId; String owner = nativeOwner;
    boolean liveRetry = live; retryingDevices.add(address);
    replaceRetryIssue(address, true); publish();
    // Each retry waits up to 35 s on its own thread.
    retryWorkers.execute(() -> {
      JSONObject latest = null; boolean recovered = false; boolean accepted = false;
      long deadline = SystemClock.elapsedRealtime() + 35_000L;
      try {
        while (!closed && token == generation && session == sessionId
            && SystemClock.elapsedRealtime() < deadline) {
          if (!accepted) {
            JSONObject response = liveRetry
                ? PresenterLiveCoordinator.retry(owner, session, address)
                : RelayMirrorCoordinator.retry(owner, session, address);
            // A refused retry ends the wait.
            if (!response.optBoolean("ok")) break;
            accepted = "RETRY_REQUESTED".equals(response.optString("state"));
          }
          if (accepted) {
            latest = liveRetry
                ? PresenterLiveCoordinator.status(owner, session)
                : RelayMirrorCoordinator.status(owner);
            JSONArray targets = latest.optJSONArray("targets"); JSONObject route = null;
            if (targets != null) for (int i = 0; i < targets.length(); i++) {
              JSONObject candidate = targets.optJSONObject(i);
              if (candidate != null && address.equals(candidate.optString("address"))) route = candidate;
            }
            if (CastPlaybackStatus.targetHasPlayback(route)) { recovered = true; break; }
            // Stop waiting once the route has failed for good.
            if (route != null && !route.optBoolean("retry_pending")
                && ("FAILED".equals(route.optString("state"))
                    || "CLEANUP_UNKNOWN".equals(route.optString("state")))) break;
          }
          Thread.sleep(250L);
        }
      } catch (Exception ignored) {}
      JSONObject finalStatus = latest; boolean repaired = recovered;
      main.post(() -> {
        if (closed || token != generation || session != sessionId) return;
        retryingDevices.remove(address);
        if (!repaired) retryAttention.put(address, retryAttention.getOrDefault(address, 0) + 1);
        // The last status is fed through observePlayback so the issues reflect it.
        if (finalStatus != null) observePlayback(finalStatus);
        replaceRetryIssue(address, false); publish();
      });
    });
  }

  /**
   * Rebuilds the issue list with the route's retrying flag and its current attention count.
   */
  private void replaceRetryIssue(String address, boolean retrying) {
    java.util.List<FlexGoPlaybackIssue> next = new java.util.ArrayList<>();
    for (FlexGoPlaybackIssue issue : playbackIssues) {
      next.add(address.equals(issue.getId())
          ? new FlexGoPlaybackIssue(issue.getId(), issue.getName(), retrying,
              retryAttention.getOrDefault(address, 0))
          : issue);
    }
    playbackIssues = next;
  }

  /**
   * Builds a fresh preview for the file source, closing any old one, and shows it when this
   * channel is selected.
   */
  private void preparePreview() {
    MainActivity current = activity.get();
    if (current == null || homeController.host == null || sourceUri == null) return;
    if (preview != null) preview.close(); boolean video = "VIDEO".equals(kind);
    preview = new FlexGoPreviewView(current, sourceUri, video, this::publish);
    if (selectedChannel()) homeController.host.setPreview(preview);
  }

  @Override public void onReplay() { controlVideo("replay"); }

  /**
   * Invalid modes and busy states are ignored; with a session, the mode is sent to the running
   * video.
   */
  @Override public void onVideoMode(String mode) {
    // Before a session exists the mode is only remembered for Start.
    if (!RelayVideoPolicy.validMode(mode) || busy) return;
    if (sessionId == 0L) { videoMode = mode; publish(); return; }
    controlVideo(mode);
  }

  /**
   * Sends a video control synchronously to a running file session. A refusal shows
   * content_preparing. An accepted valid mode is remembered and passed to the preview with the
   * control revision.
   */
  private void controlVideo(String mode) {
    if (closed || busy || live || sessionId == 0L || !"VIDEO".equals(kind)) return;
    JSONObject response = RelayMirrorCoordinator.control(nativeOwner, sessionId, mode);
    if (!response.optBoolean("ok")) { error = "content_preparing"; }
    else {
      error = ""; if (RelayVideoPolicy.validMode(mode)) videoMode = mode;
      if (preview != null) preview.explicitControl(
          mode, response.optLong("control_revision", 0L), wall);
    }
    publish();
  }

  /**
   * Changes orientation through the activity. For live sources the source size follows: 1080 x
   * 2400 becomes 2400 x 1080 in landscape. The wall draft is dropped because it was built for the
   * old size.
   */
  @Override public void onOrientation(String next) {
    MainActivity current = activity.get();
    if (current == null || !changingOrientationAllowed() || !current.experienceSetOrientation(next)) return;
    orientation = next;
    if ("LIVE".equals(kind)) { int longEdge = Math.max(sourceWidth, sourceHeight);
      int shortEdge = Math.min(sourceWidth, sourceHeight);
      sourceWidth = "landscape".equals(next) ? longEdge : shortEdge;
      sourceHeight = "landscape".equals(next) ? shortEdge : longEdge;
      wallDocument = null; wallJson = null; }
    publish();
  }

  @Override public void onAdvancedDiagnostics() {
    MainActivity current = activity == null ? null : activity.get();
    if (current != null && advancedDiagnosticsAvailable()
        && current.experienceAvailable()) {
      current.experienceShowAdvancedDiagnostics();
    }
  }

  /**
   * Diagnostics are available only from an idle Home with no session, identification or held
   * grant.
   */
  boolean advancedDiagnosticsAvailable() {
    return !closed && !busy && !choosing && "HOME".equals(page)
        && sessionId == 0L && identifyId == 0L && captureGrant == null;
  }

  @Override public void onNetworkInfo() {
    MainActivity current = activity == null ? null : activity.get();
    if (current != null) current.experienceNetworkInfo();
  }

  /**
   * Takes the owner and file name under the lock, and disconnects the owner on the worker.
   */
  private void releaseController() {
    String owner; synchronized (ownerLock) { owner = nativeOwner; nativeOwner = null; fileName = null; }
    // Disconnect off the main thread.
    if (owner != null) worker.execute(() -> RelayControlServer.disconnectPresenter(owner));
  }

  private void clearSource() { clearSource(true); }

  /**
   * Closes and forgets the live warmup.
   */
  private void retireLiveWarmup() {
    if (selectedLiveWarmup != null) {
      selectedLiveWarmup.close();
      selectedLiveWarmup = null;
    }
  }

  /**
   * Drops the source and everything tied to it: warmups, routes, frozen targets, the prepared
   * capture (cancelled on the worker), poster, preparation, start state, retry state, grant and
   * preview. The adoption paths pass restoreOrientation false so the current orientation stays.
   */
  private void clearSource(boolean restoreOrientation) {
    retireLiveWarmup();
    confirmedWallScreens.clear();
    invitedViewer = null;
    // A PULL source also leaves the screen request picker.
    if ("PULL".equals(kind)) ScreenRequests.leavePicker();
    PresenterRelayRoutes.clearSelection();
    frozenTargets = null;
    long prepared = preparedLiveId;
    String owner = nativeOwner;
    preparedLiveId = 0L;
    livePreparationAttempted = false;
    if (prepared > 0L && owner != null) worker.execute(() -> cancelPending(owner, prepared, true));
    cancelPoster();
    retireResourcePreparation();
    starting = false;
    cancelStartRequested = false;
    returnPageAfterStop = null;
    startOrigin = null;
    retryingDevices.clear();
    retryAttention.clear();
    playbackIssues = new ArrayList<>();
    overlayChoiceToken = 0L;
    captureGrant = null;
    grantResult = 0;
    sourceUri = null;
    sourceName = "";
    kind = "";
    sourceWidth = 0;
    sourceHeight = 0;
    fileName = null;
    if (preview != null) {
      preview.close();
      preview = null;
    }
    if (selectedChannel() && homeController.host != null) homeController.host.setPreview(null);
    MainActivity current = activity == null ? null : activity.get();
    if (restoreOrientation && current != null) current.experienceRestoreOrientation();
  }

  /**
   * Closes once. The home closes its channels first. Under the lock it marks the controller
   * closed, bumps generation and takes the owner and pending request. It then cancels import,
   * poster and preparation, releases the preview, and on the calling thread cancels the pending
   * request, stops identification and disconnects the owner.
   */
  void close() {
    if (closed) return;
    retireLiveWarmup();
    if (this == homeController) {
      for (FlexGoExperienceController channel : new ArrayList<>(channels.values())) {
        if (channel != this) channel.close();
      }
    }
    STORE.discard(this);
    String owner; long attempt; boolean attemptLive;
    synchronized (ownerLock) {
      closed = true;
      generation++;
      owner = nativeOwner;
      nativeOwner = null;
      attempt = pendingId;
      attemptLive = pendingLive;
      pendingId = 0L;
    }
    captureGrant = null;
    choosing = false;
    cancelImport();
    cancelPoster();
    retireResourcePreparation();
    if (preview != null) {
      preview.close();
      preview = null;
    }
    if (selectedChannel() && homeController.host != null) homeController.host.setPreview(null);
    if (owner != null) {
      if (attempt > 0L) cancelPending(owner, attempt, attemptLive);
      if (identifyId > 0L) RelayWallIdentityCoordinator.stop(owner, identifyId);
      RelayControlServer.disconnectPresenter(owner);
    }
    // Workers are interrupted, while posterCleanup is shut down without interrupting, so its
    // queued closes still run.
    posterWorker.shutdownNow();
    posterCleanup.shutdown();
    worker.shutdownNow();
    stopWorker.shutdownNow();
    metadataWorker.shutdownNow();
    resourceWorker.shutdownNow();
    retryWorkers.shutdownNow();
    // Only callbacks posted through this instance's own Handler are removed.
    main.removeCallbacksAndMessages(null);
  }

  private void cancelImport() { cancelImport(importCancellation, importingInput); }

  /**
   * Cancels the signal and closes the stream, ignoring failures from either.
   */
  private static void cancelImport(CancellationSignal signal, InputStream input) {
    if (signal != null) {
      try { signal.cancel(); } catch (RuntimeException ignored) {}
    }
    if (input != null) {
      try { input.close(); } catch (IOException ignored) {}
    }
  }

  /**
   * Diagnostic state as JSON. If building throws, filling stops and whatever was added so far is
   * returned.
   */
  JSONObject snapshot() {
    JSONObject state = new JSONObject();
    try {
      JSONArray peers = new JSONArray();
      for (FlexGoDevice device : devices) {
        peers.put(new JSONObject().put("id", device.getId()).put("name", device.getName())
            .put("ip", device.getIp()).put("width", device.getWidth()).put("height", device.getHeight())
            .put("selected", device.isSelected()).put("busy", device.isBusy())
            .put("available", device.isAvailable()));
      }
      JSONArray issues = new JSONArray();
      for (FlexGoPlaybackIssue issue : playbackIssues) {
        issues.put(new JSONObject().put("id", issue.getId()).put("name", issue.getName())
            .put("retrying", issue.getRetrying()));
      }
      state.put("wall_scene", wallJson == null ? JSONObject.NULL : new JSONObject(wallJson))
          .put("orientation", orientation).put("video_mode", videoMode).put("playback_issues", issues)
          .put("device_name", cachedDeviceName).put("network_name", cachedNetworkName)
          .put("local_ip", cachedLocalIp);
      MainActivity current = activity == null ? null : activity.get();
      state.put("page", page).put("source_kind", kind)
          .put("source_name", current == null ? sourceName : sourceLabel(current))
          .put("source_width", sourceWidth).put("source_height", sourceHeight).put("busy", busy)
          .put("choosing", choosing).put("grant_held", captureGrant != null)
          .put("prepared_capture_id", preparedLiveId).put("capture_started", sessionId > 0L && live)
          .put("session_id", sessionId).put("identify_id", identifyId).put("selected", selectedJson())
          .put("peers", peers)
          .put("file_timing",
              !live && sessionId > 0L ? RelayMirrorCoordinator.debugTiming() : JSONObject.NULL)
          .put("physical_routing",
              live && sessionId > 0L ? PresenterLiveCoordinator.routingSnapshot(sessionId) : JSONObject.NULL)
          .put("relay_precheck", PresenterRelayRoutes.precheckStatus()).put("error", error).put("wall", wall)
          .put("playing", playing).put("start_action", starting ? wall ? "WALL" : "CAST" : "")
          .put("start_cancelling", cancelStartRequested).put("start_click_elapsed_ns", startClickElapsedNs);
      PreparedPickerMedia preparation = resourcePreparation;
      state.put("resource_prepare_state", preparation == null ? "NONE" : preparation.state())
          .put("resource_warmed_bytes", preparation == null ? 0L : preparation.warmedBytes())
          .put("resource_warmed_video_us", preparation == null ? 0L : preparation.videoAheadUs())
          .put("selection_bytes_before_start", selectionBytesAtStart);
      SelectedVideoWarmup warmup = selectedVideoWarmup;
      FlexGoStopBarrier stop = stopAttempt;
      state.put("selection_bytes_sent", warmup == null ? 0L : warmup.transferred())
          .put("resource_warmed_before_start_bytes", warmedAtStartBytes)
          .put("resource_warmed_before_start_video_us", warmedAtStartVideoUs).put("stop_phase", stopPhase)
          .put("stop_epoch", stop == null ? 0L : stop.epoch())
          .put("safe_to_leave", stop != null && stop.safeToLeave() && stopLocalReleaseKnown)
          .put("stop_local_release_known", stopLocalReleaseKnown)
          .put("restart_allowed", stop == null && "NONE".equals(stopPhase))
          .put("poster_state", posterState).put("poster_origin", posterOrigin)
          .put("poster_time_us", posterTimeUs).put("poster_time_is_requested", true)
          .put("poster_attempts", posterAttempts).put("poster_frame_index", posterFrameIndex)
          .put("poster_frame_index_is_requested", true).put("poster_decoded_pts_us", posterDecodedPtsUs);
      byte[] poster = posterBytes;
      FlexGoPosterExtractor.Request request = posterRequest;
      state.put("poster_bytes", poster != null ? poster.length : 0)
          .put("poster_diagnostics",
              request == null ? JSONObject.NULL : new JSONObject(request.diagnostics.snapshot()))
          .put("begin_phase", lastBeginPhase).put("begin_attempts", lastBeginAttempts)
          .put("begin_reason", lastBeginReason).put("begin_exception", lastBeginException)
          .put("identification",
              identifyId > 0L && nativeOwner != null ? RelayWallIdentityCoordinator.inspect(nativeOwner)
                  : JSONObject.NULL);
      FlexGoPreviewView currentPreview = preview;
      state.put("preview", currentPreview == null ? JSONObject.NULL : currentPreview.snapshot())
          .put("presentation", "UNKNOWN");
    } catch (Exception ignored) {}
    return state;
  }

  /**
   * Accepts a VIDEO or IMAGE content URI handed in from outside. The home passes it to the dock
   * channel for that kind, which accepts it only when idle on a chooser page with dock editing
   * rights.
   */
  void chooseProvidedResource(String mode, Uri uri) {
    // The home hands it to the dock channel of its kind, as a picked file goes.
    if (this == homeController && ("VIDEO".equals(mode) || "IMAGE".equals(mode))) {
      homeController.selectDockChannel(mode).chooseProvidedResource(mode, uri);
      return;
    }
    MainActivity current = activity.get();
    if (current == null || busy || choosing || sessionId != 0L || !current.canEditCastDock()
        || !("HOME".equals(page) || "QUICK".equals(page) || "DEVICES".equals(page))
        || !("VIDEO".equals(mode) || "IMAGE".equals(mode)) || uri == null
        || !"content".equals(uri.getScheme())) return;
    generation++;
    clearSource();
    if (!pickAgain && dockMode.isEmpty()) selected.clear();
    kind = mode;
    error = "";
    acceptResource(uri);
  }

  WallDocument editorDocument() {
    return "WALL".equals(page) ? wallDocument : null;
  }

  /**
   * Swaps in an edited wall document; its scene still goes through onWallChanged's validation.
   */
  void replaceEditorDocument(WallDocument document) {
    if (!"WALL".equals(page) || busy || document == null) return;
    wallDocument = document;
    onWallChanged(document.toSceneJson());
    publish();
  }

  /**
   * The frozen start targets while they are set, otherwise the addresses of the current selection.
   */
  private JSONArray selectedJson() {
    JSONArray frozen = frozenTargets;
    return frozen == null ? DeviceRouteSelection.addresses(selected, devices) : DeviceRouteSelection.copy(frozen);
  }

  /**
   * Live sources show the device-screen label; a file shows its name, or else a generic video or
   * image label.
   */
  private String sourceLabel(MainActivity current) {
    if ("LIVE".equals(kind)) return FlexGoText.get(current, "current_device_screen");
    if (sourceUri == null) return "";
    if (!sourceName.isEmpty()) return sourceName;
    if ("VIDEO".equals(kind)) return FlexGoText.get(current, "video");
    if ("IMAGE".equals(kind)) return FlexGoText.get(current, "image");
    return "";
  }

  /**
   * Network kind and label shown by publish.
   */
  private record NetworkLabel(String kind, String name) {}

  /**
   * Falls back for null or empty values.
   */
  private static String value(String candidate, String fallback) {
    return candidate == null || candidate.isEmpty() ? fallback : candidate;
  }

  /**
   * File extension for a URI. It takes the suffix of the display name, or of the last path segment
   * when there is none, if MediaFilePolicy accepts it. Next it tries the extension MimeTypeMap
   * gives for the provider's type, and last mp4 for video and jpg otherwise. For a display name
   * Clip.MOV, the candidate is mov.
   */
  private static String suffix(Context context, Uri uri, String kind) {
    // Prefer the provider's display name extension, then the MIME type.
    String name = uri.getLastPathSegment();
    try (Cursor cursor = context.getContentResolver().query(
        uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (column >= 0 && !cursor.isNull(column)) name = cursor.getString(column);
      }
    } catch (RuntimeException ignored) {}
    if (name != null) {
      int dot = name.lastIndexOf('.');
      if (dot >= 0) {
        String fromName = name.substring(dot + 1).toLowerCase(Locale.US);
        if (MediaFilePolicy.extension(fromName)) return fromName;
      }
    }
    String mime = context.getContentResolver().getType(uri);
    String value = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    if (value != null) value = value.toLowerCase(Locale.US);
    return MediaFilePolicy.extension(value) ? value : "VIDEO".equals(kind) ? "mp4" : "jpg";
  }

  /**
   * Labels the network, preferring the one whose link addresses share a route with localIp and
   * otherwise the active one. Ethernet gives the localized name plus the interface, and Wi-Fi
   * gives the SSID, falling back to WifiManager's connection info and then to Wi-Fi with the
   * interface. Anything else gives the interface name or a local network label.
   */
  private static NetworkLabel networkName(MainActivity current, String localIp) {
    try {
      ConnectivityManager manager = (ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network sampledNetwork = manager.getActiveNetwork();
      // Prefer the network whose link addresses share a route with the local address.
      for (Network candidate : manager.getAllNetworks()) {
        LinkProperties properties = manager.getLinkProperties(candidate);
        if (properties != null && localIp != null && properties.getLinkAddresses().stream().anyMatch(
            address -> LanIp.sameRoute(localIp, address.getAddress().getHostAddress()))) {
          sampledNetwork = candidate;
          break;
        }
      }
      Network network = sampledNetwork;
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
      LinkProperties properties = manager.getLinkProperties(network);
      String interfaceName = properties == null ? "" : value(properties.getInterfaceName(), "");
      if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        return new NetworkLabel("ethernet", FlexGoText.get(current, "ethernet")
            + (interfaceName.isEmpty() ? "" : " \u00b7 " + interfaceName));
      }
      if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        WifiManager wifi = (WifiManager) current.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        TransportInfo transport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? capabilities.getTransportInfo() : null;
        WifiInfo info = transport instanceof WifiInfo ? (WifiInfo) transport
            : (wifi == null ? null : wifi.getConnectionInfo());
        String ssid = info == null ? null : info.getSSID();
        if ((ssid == null || ssid.isBlank() || "<unknown ssid>".equalsIgnoreCase(ssid) || "0x".equals(ssid))
            && wifi != null) {
          WifiInfo connectionInfo = wifi.getConnectionInfo();
          if (connectionInfo != null) ssid = connectionInfo.getSSID();
        }
        // SSIDs come quoted, so "Office" in quotes becomes Office.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
          ssid = ssid.substring(1, ssid.length() - 1);
        }
        // A missing or placeholder SSID falls back to a Wi-Fi label.
        if (ssid == null || ssid.isBlank() || "<unknown ssid>".equalsIgnoreCase(ssid) || "0x".equals(ssid)) {
          ssid = interfaceName.isEmpty() ? "Wi-Fi" : "Wi-Fi \u00b7 " + interfaceName;
        }
        return new NetworkLabel("wifi", ssid);
      }
      return new NetworkLabel("network",
          interfaceName.isEmpty() ? FlexGoText.get(current, "local_network") : interfaceName);
    } catch (RuntimeException ignored) {
      // Any runtime failure gives the generic local network label.
      return new NetworkLabel("network", FlexGoText.get(current, "local_network"));
    }
  }
}
