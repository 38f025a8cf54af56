/*
 * Keeps an app-wide, owner-keyed registry of room members (live mirrors, protocol streams and
 * local image or video files) and shows them in whichever host window is attached. Callers on any
 * thread enter through methods that route their work through onMain, which runs it on the main
 * looper and answers with a JSON object holding "ok" and a "reason". A host registers through
 * attach and receives every member through addSlot; createTile builds each member's view, and for
 * live members the TextureView surface callbacks start and stop a ViewerClient. File members get a
 * RoomFileActor, also indexed by request id in FILES. close tears a member down in a fixed order
 * and quarantines it when cleanup fails; once no open member remains, the host is finished unless
 * it is identifying.
 */
package com.evvevel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalnevia.protocolreceiverdemo.ProtocolRuntime;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** App-lifetime owner of mirror room members; their host window is only a viewport. */
final class MirrorRoom {
  /**
   * Serves both onMain dispatch and the delayed work: the 4 s expiry of prepared sockets, the 4 s
   * launch watchdog, the opening-image reveal and the 250 ms quality poll.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Lease identity, not owner or id, decides whether a slot is still current, so callbacks
   * captured for a slot that has since been removed or replaced become no-ops.
   */
  private static final Leases<Slot> SLOTS = new Leases<>();
  /**
   * Holds at most 16 close records of file members, oldest dropped first, and is reported as
   * closed_file_events.
   */
  private static final ArrayDeque<JSONObject> CLOSED = new ArrayDeque<>();
  /**
   * Keyed by request id alone; every lookup except resetFile also compares the owner. It is a
   * concurrent map because fileOwned and fileCurrent read it without going through onMain.
   */
  private static final java.util.concurrent.ConcurrentHashMap<Long, RoomFileActor> FILES =
      new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * Held weakly so the static registry does not keep a finished window alive; detached clears it
   * and openWindow treats a null value as needing a new window.
   */
  private static WeakReference<MirrorRoomHost> activity = new WeakReference<>(null);
  // True while a room window is being opened and has not attached yet.
  private static boolean launching;

  /**
   * Yields an Activity only when a host is attached, in the foreground, not compact, backed by an
   * Activity context and not finishing; otherwise null, for example when the host is an overlay
   * whose context is not an Activity.
   */
  static Activity visibleReceiver() {
    MirrorRoomHost host = activity.get();
    if (host == null || !host.foreground() || host.compact()) return null;
    Context context = host.viewContext();
    if (!(context instanceof Activity)) return null;
    Activity receiver = (Activity) context;
    if (receiver.isFinishing()) return null;
    return receiver;
  }

  /**
   * Admits a protocol stream under the owner "protocol:" plus the stream id and reduces the JSON
   * result to its "ok" flag, so callers lose the failure reason.
   */
  static boolean beginProtocol(Context context, ProtocolRuntime.Stream stream) {
    return onMain(() -> {
      long id = stream.id();
      String owner = "protocol:" + id;
      // The availability check applies only to the first member and only for streams that do not
      // accept while busy; a stream that does accept skips it.
      if (!stream.acceptsWhileBusy()
          && SLOTS.size() == 0
          && !MainActivity.mirrorRoomAvailable()) {
        return failure("DEVICE_BUSY");
      }
      // The relay control server must report "mirror" as this owner's peer mode; any other mode,
      // or none, retires the stream before a slot is made.
      if (!"mirror".equals(RelayControlServer.peerMode(owner))) {
        return failure("PROTOCOL_RETIRED");
      }
      Slot slot = new Slot(owner, id, stream.peer(), "", null, stream.protocol(), null);
      slot.protocol = stream;
      slot.state = "playing";
      // add returns null when this owner already holds a lease; the protocol reservation taken for
      // the owner is then released so it is not left held.
      slot.lease = SLOTS.add(owner, id, slot);
      if (slot.lease == null) {
        RelayControlServer.releaseProtocol(owner);
        return failure("MIRROR_OWNER_BUSY");
      }
      // Streams that accept while busy join without preparing the main activity for incoming
      // content.
      if (!stream.acceptsWhileBusy()) MainActivity.prepareIncomingContent();
      return openWindow(context, slot);
    }).optBoolean("ok");
  }

  /**
   * Same as the full overload with no stream-cache entry.
   */
  static JSONObject beginFile(Context context, String owner, long id, Uri uri, String kind,
      WallProtocol.Assignment wall) {
    return beginFile(context, owner, id, uri, kind, wall, null);
  }

  static JSONObject beginFile(Context context, String owner, long id, Uri uri, String kind,
      WallProtocol.Assignment wall, IncomingStreamCache.Entry stream) {
    // Validated before dispatch, so a bad request never waits on the main thread; only the kinds
    // "image" and "video" are accepted.
    if (context == null || uri == null || !("image".equals(kind) || "video".equals(kind))) {
      return failure("INVALID_CONTENT");
    }
    return onMain(() -> {
      // The local start must still be current for this owner and id, and the device must not be
      // advertising that it is sending.
      if (!RelayControlServer.localStartCurrent(id, owner)
          || RelayControlServer.advertisedSending()) {
        return failure("DEVICE_BUSY_OR_REVOKED");
      }
      Leases<Slot> leases = SLOTS;
      // A repeated begin for the same owner and id is idempotent and reports accepted again; the
      // same owner with a different id falls through to add, which fails with MIRROR_OWNER_BUSY.
      if (leases.get(owner, id) != null) return accepted(id);
      // Availability is checked only when the room is empty; later members join the room that is
      // already open.
      if (leases.size() == 0
          && !MainActivity.mirrorRoomAvailable()) {
        return failure("DEVICE_BUSY");
      }
      // File slots have no pairing code, and the URI host, or "" when absent, stands in as the
      // slot host.
      Slot slot = new Slot(owner, id, uri.getHost() == null ? "" : uri.getHost(),
          "", uri, kind, wall);
      slot.stream = stream;
      slot.lease = leases.add(owner, id, slot);
      if (slot.lease == null) return failure("MIRROR_OWNER_BUSY");
      // The cache entry's opening block is warmed before the window opens so the actor can read it
      // when the tile is built.
      if (stream != null) stream.warmOpeningBlock();
      MainActivity.prepareIncomingContent();
      return openWindow(context, slot);
    });
  }

  /**
   * Reads the concurrent map directly, so it may be called from any thread.
   */
  static boolean fileOwned(String owner, long id) {
    RoomFileActor actor = FILES.get(id);
    return actor != null && actor.owner.equals(owner);
  }

  /**
   * Currency is decided by the actor from owner, id, worker id and start time; a missing actor is
   * never current.
   */
  static boolean fileCurrent(String owner, long id, String workerId, long started) {
    RoomFileActor actor = FILES.get(id);
    return actor != null && actor.current(owner, id, workerId, started);
  }

  static boolean stopFile(String owner, long id) {
    return stop(owner, id);
  }

  /**
   * Control is applied on the main thread; only the "ok" flag reaches the caller.
   */
  static boolean controlFile(String owner, long id) {
    return onMain(() -> {
      RoomFileActor actor = FILES.get(id);
      if (actor == null || !actor.owner.equals(owner)) return failure("FILE_NOT_CURRENT");
      actor.applyControl();
      return new JSONObject().put("ok", true);
    }).optBoolean("ok");
  }

  /**
   * A missing actor, or one held by another owner, yields FILE_NOT_CURRENT instead of a sample.
   */
  static JSONObject sampleFile(String owner, long id, WallVideoSyncCoordinator.Permit permit) {
    return onMain(() -> {
      RoomFileActor actor = FILES.get(id);
      return actor != null && actor.owner.equals(owner) ? actor.sample(permit)
          : failure("FILE_NOT_CURRENT");
    });
  }

  /**
   * Passes the response, permit and receipt time to the owning actor on the main thread, with the
   * same owner check as sampleFile.
   */
  static JSONObject correctFile(String owner, long id, JSONObject response,
      WallVideoSyncCoordinator.Permit permit, long receiptNs) {
    return onMain(() -> {
      RoomFileActor actor = FILES.get(id);
      return actor != null && actor.owner.equals(owner)
          ? actor.correct(response, permit, receiptNs)
          : failure("FILE_NOT_CURRENT");
    });
  }

  /**
   * Looks up the actor by the permit's request id only, with no owner check, and waits for the
   * main-thread run while discarding its result.
   */
  static void resetFile(WallVideoSyncCoordinator.ResetPermit permit) {
    onMain(() -> {
      RoomFileActor actor = FILES.get(permit.requestId());
      if (actor != null) actor.resetRate(permit);
      return new JSONObject().put("ok", true);
    });
  }

  /**
   * Builds a default endpoint for host; an IllegalArgumentException from the endpoint constructor
   * is reported as INVALID_SOURCE rather than thrown.
   */
  static JSONObject begin(
      Context context, String owner, long id, String host, String code) {
    if (host == null) return failure("INVALID_SOURCE");
    try {
      return begin(context, owner, id, host, code,
          new RelayMediaEndpoint(host, 48765, 0L));
    } catch (IllegalArgumentException ignored) {
      return failure("INVALID_SOURCE");
    }
  }

  static JSONObject begin(Context context, String owner, long id, String host, String code,
      RelayMediaEndpoint endpoint) {
    return begin(context, owner, id, host, code, endpoint, null);
  }

  static JSONObject begin(Context context, String owner, long id, String host, String code,
      RelayMediaEndpoint endpoint, WallProtocol.Assignment wall) {
    // Defaults: no private host, no opening picture, no show time and a zero floor.
    return begin(context, owner, id, host, code, endpoint, wall, "", 0L, 0L, 0L);
  }

  static JSONObject begin(Context context, String owner, long id, String host, String code,
      RelayMediaEndpoint endpoint, WallProtocol.Assignment wall, String privateHost,
      long openingPts, long showOpeningNs, long floorPts) {
    // Requires a non-null owner, a positive id, a unicast LAN host and a code of exactly six
    // digits: "012345" passes, "12345" and "12345a" fail.
    if (context == null || owner == null || id <= 0 || !LanIp.unicast(host)
        || code == null || !code.matches("[0-9]{6}")) {
      return failure("INVALID_SOURCE");
    }
    return onMain(() -> {
      // The owner must be an authorized peer controller and its live start must still be current
      // before any room state is touched.
      if (!RelayControlServer.peerControllerAuthorized(owner)) {
        return failure("PEER_AUTH_REQUIRED");
      }
      if (!RelayPeerLive.startCurrent(owner, id)) return failure("LIVE_NOT_CURRENT");
      Leases<Slot> leases = SLOTS;
      // An existing lease for the same owner and id is answered as accepted without a second slot.
      if (leases.get(owner, id) != null) return accepted(id);
      // Only non-invited mirrors are refused while this device is sending.
      boolean wallMember = RelayControlServer.invitedScreen(owner);
      if (!wallMember && RelayControlServer.advertisedSending()) {
        return failure("DEVICE_BUSY");
      }
      // The first member is gated differently: wall members only need the receiver to be
      // reachable, while plain mirrors need the mirror room itself to be available.
      if (leases.size() == 0 && (wallMember
          ? !MainActivity.receiverReachable() : !MainActivity.mirrorRoomAvailable())) {
        return failure("DEVICE_BUSY_OR_BACKGROUND");
      }
      // Existing members with neither an attached nor a launching room have unknown cleanup.
      if (leases.size() > 0 && activity.get() == null && !launching) {
        return failure("ROOM_CLEANUP_UNKNOWN");
      }
      Slot slot = new Slot(owner, id, host, code, null, "live", wall);
      slot.endpoint = endpoint;
      slot.lease = leases.add(owner, id, slot);
      if (slot.lease == null) return failure("MIRROR_OWNER_BUSY");
      // hasPicture needs a wall assignment, a positive opening pts and a show time no earlier than
      // now and at most 850 ms ahead. With now at 10.0 s, a show time of 10.5 s gives 500 ms and
      // passes, while 11.0 s gives 1 s and fails.
      long openingNow = SystemClock.elapsedRealtimeNanos();
      boolean hasPicture = wall != null && openingPts > 0L
          && showOpeningNs >= openingNow
          && showOpeningNs - openingNow <= 850_000_000L;
      slot.privateKey = privateHost;
      // The pts asked for encodes three cases: 0 without a wall, openingPts for a wall with a
      // usable picture, and -1 for a wall without one. The callback may deliver a picture later;
      // it is dropped once the lease is gone, the slot is closing or a live frame has already
      // shown.
      slot.opening = SelectedLiveOpening.take(host, privateHost,
          wall == null ? 0L : hasPicture ? openingPts : -1L,
          floorPts, picture -> {
            if (!SLOTS.current(slot.lease) || slot.closing || slot.firstLiveVisibleNs != 0L) {
              return;
            }
            slot.opening = picture;
            slot.openingPts = picture.pts;
            if (slot.viewer != null) {
              // Tells the viewer the opening image covers content up to the later of the floor and
              // the picture's pts.
              slot.viewer.openingDisplayedThrough(Math.max(floorPts, picture.pts));
            }
            // The view exists only after createTile ran; if the picture arrives earlier,
            // createTile reads slot.opening itself instead.
            if (slot.openingView != null) {
              slot.openingView.setImageBitmap(picture.bitmap);
              slot.openingView.setVisibility(View.VISIBLE);
              slot.label.setVisibility(View.GONE);
              MirrorRoomHost current = activity.get();
              if (current != null) firstPicture(current, slot);
            }
          });
      // The private floor applies only to non-wall mirrors; wall members keep zero.
      slot.privateFloorPts = wall == null ? Math.max(0L, floorPts) : 0L;
      if (slot.opening != null) {
        slot.openingPts = slot.opening.pts;
        // Without a usable picture the show time stays 0, so createTile reveals the opening view
        // at once instead of waiting.
        slot.showOpeningNs = hasPicture ? showOpeningNs : 0L;
      }
      // Opens a socket to the endpoint ahead of the viewer so startViewer can hand it over.
      prepareViewerConnection(slot);
      if (!wallMember) MainActivity.prepareIncomingContent();
      return openWindow(context, slot);
    });
  }

  /**
   * Closes any earlier prepared socket first, so a slot holds at most one; if construction fails,
   * pendingConnection stays null.
   */
  private static void prepareViewerConnection(MirrorRoom.Slot slot) {
    closePendingConnection(slot);
    PreparedViewerSocket prepared;
    try {
      prepared = new PreparedViewerSocket(slot.endpoint);
    } catch (RuntimeException | OutOfMemoryError ignored) {
      return;
    }
    slot.pendingConnection = prepared;
    // The identity check keeps the expiry from closing a newer prepared socket or one startViewer
    // already took, since startViewer nulls the field on handover.
    MAIN.postDelayed(() -> {
      if (slot.pendingConnection == prepared) closePendingConnection(slot);
    }, 4_000);
  }

  private static void closePendingConnection(MirrorRoom.Slot slot) {
    // The field is cleared before close so nothing else can reach the socket being closed.
    PreparedViewerSocket prepared = slot.pendingConnection;
    slot.pendingConnection = null;
    if (prepared != null) prepared.close();
  }

  // Caller holds the Slot lease.
  private static JSONObject openWindow(Context context, Slot slot) {
    // Decides both whether the small-window arrival notice is sent and the compact extra passed on
    // the automatic launch.
    boolean overlay = MainActivity.homeReceivesInSmallWindow();
    MirrorRoomHost host = activity.get();
    // Notifies the small window of new content unless the room shows in the small window or the
    // attached host is already compact.
    if (!overlay && (host == null || !host.compact())) ReceiverSmallWindow.newContentArrival();
    try {
      // With a live host the slot is added straight away; otherwise at most one launch runs at a
      // time, and slots admitted meanwhile are picked up when attach walks every lease.
      if (host != null && !host.isFinishing()) {
        host.addSlot(slot);
      } else if (!launching) {
        launching = true;
        // When inline attachment succeeds no window is launching, so the flag drops again at once.
        if (MainActivity.attachInlineRoom()) {
          launching = false;
        } else if (MainActivity.receiverHomeForeground()) {
          context.startActivity(new Intent(context, MirrorRoomActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
          // Tries an overlay host first; if it throws, falls back to the activity with extras
          // marking an automatic window and whether it should start compact.
          try {
            attach(MirrorRoomOverlay.open(context, overlay));
          } catch (RuntimeException unavailable) {
            context.startActivity(new Intent(context, MirrorRoomActivity.class)
                .putExtra("com.zalnevia.muplex.AUTOMATIC_WINDOW", true)
                .putExtra("com.zalnevia.muplex.RECEIVER_GRID_COMPACT", overlay)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          }
        }
        // Watchdog: after 4 s, a slot that is still current but has neither a viewer nor a file
        // actor, with no host attached, is closed as RECEIVER_WINDOW_UNAVAILABLE.
        MAIN.postDelayed(() -> {
          if (SLOTS.current(slot.lease) && slot.viewer == null && slot.fileActor == null
              && activity.get() == null) {
            launching = false;
            close(slot, "RECEIVER_WINDOW_UNAVAILABLE");
          }
        }, 4_000);
      }
      return accepted(slot.id);
    } catch (RuntimeException | Error ignored) {
      close(slot, "VIEWER_START_FAILED");
      return failure("VIEWER_START_FAILED");
    }
  }

  /**
   * Moves a live member to a new media endpoint without touching its presentation.
   */
  static JSONObject reroute(String owner, long id, RelayMediaEndpoint endpoint) {
    return onMain(() -> {
      if (!RelayControlServer.peerControllerAuthorized(owner)
          || !RelayPeerLive.startCurrent(owner, id)) {
        return failure("LIVE_NOT_CURRENT");
      }
      Leases.Lease<Slot> lease = SLOTS.get(owner, id);
      if (lease == null || lease.value.closing) return failure("LIVE_NOT_CURRENT");
      Slot slot = lease.value;
      // The same endpoint again is idempotent; anything else must carry a strictly higher
      // generation, so 5 after 5 or 4 after 5 fails as STALE_ROUTE_GENERATION.
      if (slot.endpoint.same(endpoint)) {
        return new JSONObject().put("ok", true).put("state", "ROUTE_ALREADY_ACCEPTED");
      }
      if (endpoint.generation <= slot.endpoint.generation) {
        return failure("STALE_ROUTE_GENERATION");
      }
      // A running viewer must accept the route first; without one the endpoint is replaced and a
      // new socket is prepared for the later start.
      if (slot.viewer != null && !slot.viewer.reroute(endpoint)) {
        return failure("VIEWER_ROUTE_REJECTED");
      }
      slot.endpoint = endpoint;
      if (slot.viewer == null) prepareViewerConnection(slot);
      return new JSONObject().put("ok", true).put("state", "ROUTE_ACCEPTED_NOT_PRESENTATION")
          .put("generation", endpoint.generation);
    });
  }

  // Read-only channel truth: started_visible means a first texture frame, not merely a managed
  // viewer.
  static JSONObject liveLifecycle(String owner, long id) {
    // Answers NOT_OWNED when the owner does not hold a lease with this id.
    return onMain(() -> {
      Leases.Lease<Slot> lease = SLOTS.get(owner, id);
      if (lease == null) return new JSONObject().put("state", "NOT_OWNED");
      Slot slot = lease.value;
      // After a first visible texture frame on an open slot the state reads "playing", whatever
      // the viewer reported; before it, the slot's own state.
      boolean presenting = slot.firstLiveVisibleNs > 0L && !slot.closing;
      return new JSONObject()
          .put("state", presenting ? "playing" : slot.state)
          .put("started_visible", presenting);
    });
  }

  /**
   * Prints timing only for open members with a viewer; first-texture and first-draw times are 0
   * until those events happen.
   */
  static void dumpLiveFrameTiming(java.io.PrintWriter out) {
    SelectedLiveOpening.dump(out);
    for (Leases.Lease<Slot> lease : SLOTS.all()) {
      Slot slot = lease.value;
      if (slot.closing || slot.viewer == null) continue;
      out.println("FlexGo live_frame_timing request_id=" + slot.id
          + " first_texture_elapsed_ns=" + slot.firstLiveVisibleNs);
      out.println("FlexGo private_live_opening source_us=" + slot.openingPts
          + " first_draw_elapsed_ns=" + slot.openingDrawNs);
      out.println("FlexGo layout_messages unchanged=" + slot.unchangedLayoutMessages
          + " applied=" + slot.appliedLayoutMessages);
      slot.viewer.dumpFrameTrace(out);
    }
  }

  static JSONObject status(String owner, long id) {
    // Answers NOT_OWNED for an unmatched owner and id.
    return onMain(() -> {
      Leases<Slot> leases = SLOTS;
      Leases.Lease<Slot> lease = leases.get(owner, id);
      if (lease == null) return new JSONObject().put("state", "NOT_OWNED");
      Slot slot = lease.value;
      ViewerClient viewer = slot.viewer;
      org.json.JSONObject network = viewer == null ? null : viewer.debugCliSnapshot();
      MirrorRoomHost host = activity.get();
      // Network fields come from the viewer snapshot through field, so they read as JSON null with
      // no viewer or a missing key. recent_visible_stall is evaluated only for a live slot whose
      // host is in the foreground and whose texture is shown.
      return new JSONObject().put("state", slot.state).put("reason", slot.reason)
          .put("watch_active", !slot.closing && viewer != null)
          .put("viewer_present", viewer != null)
          .put("foreground", host != null && host.foreground())
          .put("window_mode", host != null && host.overlay() ? "overlay" : "activity")
          .put("foreground_scope", host != null && host.compact() ? "SMALL_WINDOW_VISIBLE"
              : host != null && host.overlay() ? "OVERLAY_VISIBLE_WITHOUT_ACTIVITY_FOCUS"
              : "ACTIVITY_RESUMED")
          .put("viewer_pip", host != null && host.compact())
          .put("room_members", leases.size())
          .put("request_id", id)
          .put("wall_identity", field(network, "wall_identity"))
          .put("rendered_outputs", field(network, "rendered_outputs"))
          .put("recent_visible_stall",
              slot.quality != null && viewer != null && host != null && host.foreground()
                  && ViewerClient.shown(slot.texture) && slot.quality.recentStall(
                  SystemClock.elapsedRealtime(), viewer.qualityLatestInputMs(),
                  viewer.qualityInputRunStartMs(), viewer.qualityTcpInputs()))
          .put("surface_presented", field(network, "surface_reported_presented"))
          .put("received_complete_frames", field(network, "received_complete_frames"))
          .put("decoder_input_frames", field(network, "decoder_input_frames"))
          .put("decoder_output_frames", field(network, "decoder_output_frames"))
          .put("media_session", field(network, "media_session"))
          .put("config_epoch", field(network, "config_epoch"))
          .put("isolated_receive_port", field(network, "isolated_receive_port"))
          .put("udp_receive_port", field(network, "udp_receive_port"))
          .put("output_release_mode", field(network, "output_release_mode"))
          .put("receiver_trace_mode", field(network, "receiver_trace_mode"))
          .put("receiver_trace_capacity", field(network, "receiver_trace_capacity"))
          .put("media_interface", field(network, "media_interface"))
          .put("control_local", field(network, "control_local"))
          .put("control_remote", field(network, "control_remote"))
          .put("wall_revision", slot.wall == null ? JSONObject.NULL : Long.valueOf(slot.wall.revision))
          .put("presentation", "UNKNOWN");
    });
  }

  /**
   * ok is true only when the lease is gone after close; a member quarantined by failed cleanup
   * keeps its lease, so stop reports false.
   */
  static boolean stop(String owner, long id) {
    return onMain(() -> {
      Leases<Slot> leases = SLOTS;
      Leases.Lease<Slot> lease = leases.get(owner, id);
      if (lease == null) return failure("LIVE_MISMATCH");
      close(lease.value, "none");
      return new JSONObject().put("ok", !leases.current(lease));
    }).optBoolean("ok", false);
  }

  /**
   * If dispatch fails the failure object has no "active" key, so the default reports the room as
   * active.
   */
  static boolean active() {
    return onMain(() ->
        new JSONObject().put("active", SLOTS.size() > 0)).optBoolean("active", true);
  }

  /**
   * Requires an owned member and a live, non-finishing host; the whole room goes compact, not just
   * one member.
   */
  static boolean pip(String owner, long id) {
    return onMain(() -> {
      MirrorRoomHost host = activity.get();
      if (SLOTS.get(owner, id) == null || host == null || host.isFinishing()) {
        return failure("ROOM_NOT_CURRENT");
      }
      host.smallWindow();
      return new JSONObject().put("ok", true);
    }).optBoolean("ok");
  }

  // Device-local Home projection only. This neither creates nor transfers a mirror lease.
  static boolean overlayPane(Rect pane, String label) {
    // Only an overlay host can project a Home pane; other host kinds, or none, return false. This
    // runs on the calling thread without onMain.
    MirrorRoomHost host = activity.get();
    if (!(host instanceof MirrorRoomOverlay) || host.isFinishing()) return false;
    ((MirrorRoomOverlay) host).homePane(pane, label);
    return true;
  }

  static boolean leaveOverlayPane() {
    MirrorRoomHost host = activity.get();
    return host instanceof MirrorRoomOverlay
        && ((MirrorRoomOverlay) host).leaveHomePane();
  }

  /**
   * Refuses off the main thread, and when the room is empty and not identifying, returning false
   * instead of blocking.
   */
  static boolean bringToFront() {
    if (Looper.myLooper() != Looper.getMainLooper()) return false;
    MirrorRoomHost host = activity.get();
    if (host == null || host.isFinishing()
        || (SLOTS.size() == 0 && !host.identifying())) return false;
    host.bringToFront();
    return true;
  }

  static org.json.JSONObject identityStatus() throws JSONException {
    MirrorRoomHost host = activity.get();
    return host == null || host.isFinishing() ? null : host.identityStatus();
  }

  static org.json.JSONObject identify(int number, long requestId) throws JSONException {
    MirrorRoomHost host = activity.get();
    return host == null || host.isFinishing() ? null : host.identify(number, requestId);
  }

  /**
   * Once identity is cleared, an empty room has nothing left to show, so its host is finished.
   */
  static boolean clearIdentity(long requestId, String epoch) {
    MirrorRoomHost host = activity.get();
    if (host == null || host.isFinishing()
        || !host.clearIdentity(requestId, epoch)) return false;
    if (SLOTS.size() == 0) host.finish();
    return true;
  }

  // Main-thread UI reads only.
  static org.json.JSONArray advancedDiagnosticsSnapshot() {
    // Calls from other threads get an empty array rather than a stale read.
    org.json.JSONArray result = new org.json.JSONArray();
    if (Looper.myLooper() != Looper.getMainLooper()) return result;
    for (Leases.Lease<Slot> lease : SLOTS.all()) {
      Slot slot = lease.value;
      ViewerClient viewer = slot.viewer;
      if (slot.closing || viewer == null) continue;
      try {
        // A member whose measurements fail is left out while the rest are still reported; the host
        // is included only while the member is playing.
        result.put(viewer.hudMeasurements(slot.texture)
            .put("active", true)
            .put("host", "playing".equals(slot.state) ? slot.host : "")
            .put("width", slot.width)
            .put("height", slot.height));
      } catch (RuntimeException | org.json.JSONException ignored) {
      }
    }
    return result;
  }

  // Room UI actions are refused in this build.
  static org.json.JSONObject debugUxAction(Intent intent) {
    // Refuses every intent without inspecting it.
    return failure("DEBUG_ONLY");
  }

  /**
   * Accepts only the eight room_ actions; room_status only reads, while the others change the UI
   * and must pass the checks that follow.
   */
  private static org.json.JSONObject debugUxActionBody(Intent intent) throws Exception {
    String action = intent.getStringExtra("ux_action");
    if (!"room_status".equals(action)
        && !"room_tap".equals(action)
        && !"room_fullscreen".equals(action)
        && !"room_overview".equals(action)
        && !"room_close".equals(action)
        && !"room_audio".equals(action)
        && !"room_small".equals(action)
        && !"room_restore".equals(action)) {
      return failure("INVALID_ROOM_ACTION");
    }
    MirrorRoomHost host = activity.get();
    String processEpoch = ShareService.debugCliProcessEpoch();
    // Arming the colour fixture is allowed only from a status request with no members at all.
    if ("room_status".equals(action)
        && "arm".equals(intent.getStringExtra("fixture_pixels"))
        && SLOTS.all().isEmpty()) {
      ObservedVideoTexture.armLabColorFixture();
    }
    boolean clicked = false;
    if (!"room_status".equals(action)) {
      // Mutations must carry the current process epoch, so an intent prepared for an earlier
      // process is rejected.
      if (!processEpoch.equals(intent.getStringExtra("expected_process_epoch"))) {
        return failure("PROCESS_EPOCH_MISMATCH");
      }
      if (host == null || !host.foreground()) return failure("ROOM_NOT_FOREGROUND");
      // The slot id must be a Long extra above zero; an Integer extra fails the instanceof test
      // and is rejected.
      Object rawId = intent.getExtras() == null ? null : intent.getExtras().get("room_slot_id");
      if (!(rawId instanceof Long) || (long) rawId <= 0L) {
        return failure("INVALID_ROOM_SLOT_ID");
      }
      Slot slot = null;
      for (Leases.Lease<Slot> lease : SLOTS.all()) {
        // Members are matched by uiId, not request id, and closing members are skipped, so a tap
        // meant for a retired slot cannot land on its successor.
        if (lease.value.uiId == (long) rawId && !lease.value.closing) {
          slot = lease.value;
          break;
        }
      }
      if (slot == null) return failure("ROOM_SLOT_RETIRED");
      if ("room_small".equals(action) || "room_restore".equals(action)) {
        boolean small = "room_small".equals(action);
        // Toggles only when the compact state differs; a request for the state already in place
        // still counts as dispatched.
        if (host.compact() != small) {
          if (small) host.smallWindow(); else host.bringToFront();
        }
        clicked = true;
      } else {
        // Muting a plain image slot is refused because it has no audio; protocol slots are checked
        // by their own tile.
        if ("room_audio".equals(action)
            && intent.hasExtra("muted")
            && slot.protocol == null
            && "image".equals(slot.kind)) {
          return failure("NO_AUDIO");
        }
        // When the requested mute already matches, nothing is clicked and the action counts as
        // done.
        if ("room_audio".equals(action)
            && intent.hasExtra("muted")
            && intent.getBooleanExtra("muted", true) == slot.audioMuted) {
          clicked = true;
        } else {
          // With reveal_controls set, a tap is sent first if the tile reports its controls hidden,
          // so the later click hits a visible control.
          if (intent.getBooleanExtra("reveal_controls", false)
              && !host.tileSnapshot(slot).optBoolean("controls_visible")) {
            host.debugClick(slot, "room_tap");
          }
          clicked = host.debugClick(slot, action);
        }
      }
    }
    // Lists every member, closing ones included, with identity hashes so successive snapshots can
    // tell whether the viewer or surface objects changed.
    JSONArray members = new JSONArray();
    for (Leases.Lease<Slot> lease : SLOTS.all()) {
      Slot slot = lease.value;
      members.put(new JSONObject()
          .put("room_slot_id", slot.uiId)
          .put("request_id", slot.id)
          .put("source_ip", slot.host)
          .put("state", slot.state)
          .put("closing", slot.closing)
          .put("viewer_identity", slot.viewer == null
              ? JSONObject.NULL : System.identityHashCode(slot.viewer))
          .put("surface_identity", slot.surface == null
              ? JSONObject.NULL : System.identityHashCode(slot.surface))
          .put("surface_texture_identity", slot.surfaceTexture == null
              ? JSONObject.NULL : System.identityHashCode(slot.surfaceTexture))
          .put("surface_available_events", slot.surfaceAvailableEvents)
          .put("surface_destroyed_events", slot.surfaceDestroyedEvents)
          .put("viewer_starts", slot.viewerStarts)
          .put("viewer_stops", slot.viewerStops)
          .put("protocol_playback", slot.protocol == null ? JSONObject.NULL
              : slot.protocol.observations())
          .put("kind", slot.kind)
          .put("first_live_visible_elapsed_ns", slot.firstLiveVisibleNs)
          .put("wall_at_start", slot.liveWallAtStart)
          .put("wall_screen", slot.wall == null ? JSONObject.NULL
              : WallProtocol.rect(slot.wall.tile.bounds))
          .put("content", slot.fileActor == null ? JSONObject.NULL : slot.fileActor.debug())
          .put("ui", host == null ? JSONObject.NULL : host.tileSnapshot(slot))
          .put("capture_presentation", slot.viewer == null
              ? JSONObject.NULL : slot.viewer.presentationSnapshot())
          .put("presentation_transform", presentationTransform(slot))
          .put("viewer", slot.viewer == null ? JSONObject.NULL
              : slot.viewer.debugCliSnapshot())
          .put("view_metrics", slot.viewer == null ? JSONObject.NULL
              : slot.viewer.hudMeasurements(slot.texture)));
    }
    return new JSONObject()
        .put("schema", "flexgo-room-ui/1")
        .put("ok", true)
        .put("click_dispatched", clicked)
        .put("process_epoch", processEpoch)
        .put("foreground", host != null && host.foreground())
        .put("window_mode", host != null && host.overlay() ? "overlay" : "activity")
        .put("small_window", host != null && host.compact())
        .put("foreground_scope", host != null && host.compact() ? "SMALL_WINDOW_VISIBLE"
            : host != null && host.overlay() ? "OVERLAY_VISIBLE_WITHOUT_ACTIVITY_FOCUS"
            : "ACTIVITY_RESUMED")
        .put("members", members)
        .put("closed_file_events", new org.json.JSONArray(CLOSED))
        .put("scope", "UI snapshot and real View.performClick; dispatch is not playback or physical-panel proof");
  }

  /**
   * A body may throw any exception; onMain turns it into a failure result.
   */
  private interface MainCall { JSONObject run() throws Exception; }
  // Runs the call on the main thread; other threads wait at most two seconds for it.
  private static JSONObject onMain(MainCall body) {
    // On the main thread the body runs inline, so there is no wait and no timeout.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      try { return body.run(); }
      catch (Exception | Error ignored) { return failure("SNAPSHOT_OR_DISPATCH_UNKNOWN"); }
    }
    // A one-element array and a latch pass the result back from the main thread to the waiting
    // caller.
    JSONObject[] result = new JSONObject[1];
    java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    // After a timeout the caller sets this false, so a body not yet started is skipped when it
    // runs. A body already running completes but its result is discarded, which is why the caller
    // reports DISPATCH_UNKNOWN rather than failure.
    AtomicBoolean active = new AtomicBoolean(true);
    if (!MAIN.post(() -> {
      if (!active.compareAndSet(true, false)) { done.countDown(); return; }
      try { result[0] = body.run(); }
      catch (Exception | Error ignored) {
        result[0] = failure("SNAPSHOT_OR_DISPATCH_UNKNOWN");
      } finally { done.countDown(); }
    })) return failure("DISPATCH_UNAVAILABLE");
    try {
      if (!done.await(2, TimeUnit.SECONDS)) {
        active.set(false);
        return failure("DISPATCH_UNKNOWN");
      }
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
      return failure("DISPATCH_UNKNOWN");
    }
    // A null result is also reported as DISPATCH_UNKNOWN.
    return result[0] == null ? failure("DISPATCH_UNKNOWN") : result[0];
  }

  /**
   * A second, non-finishing host is refused and finished, so at most one host holds the room. An
   * accepted host gets every member; a member that fails to add is closed alone, and an empty room
   * finishes at once.
   */
  static void attach(MirrorRoomHost room) {
    MirrorRoomHost previous = activity.get();
    if (previous != null && previous != room && !previous.isFinishing()) {
      room.finish();
      return;
    }
    activity = new WeakReference<>(room);
    launching = false;
    for (Leases.Lease<Slot> lease : SLOTS.all()) {
      try {
        room.addSlot(lease.value);
      } catch (RuntimeException | Error ignored) {
        close(lease.value, "VIEWER_START_FAILED");
      }
    }
    if (SLOTS.size() == 0) room.finish();
  }

  /**
   * Ignored for a host that is not current; otherwise every member closes with ROOM_CLOSED,
   * because members cannot outlive their window.
   */
  static void detached(MirrorRoomHost room) {
    if (activity.get() != room) return;
    activity.clear();
    launching = false;
    for (Leases.Lease<Slot> lease : SLOTS.all()) close(lease.value, "ROOM_CLOSED");
  }

  // Host-initiated close of every member.
  static void closeAll(MirrorRoomHost room) {
    // Only the current host may close all members; "none" marks this as a normal close.
    if (activity.get() != room) return;
    for (Leases.Lease<Slot> lease : SLOTS.all()) close(lease.value, "none");
  }

  /**
   * The flag makes the announcement at most once per slot. The host is called from a posted task,
   * which checks again that the lease is current and the slot open.
   */
  private static void firstPicture(MirrorRoomHost room, Slot slot) {
    if (slot.firstPictureAnnounced || slot.closing) return;
    slot.firstPictureAnnounced = true;
    MAIN.post(() -> {
      if (SLOTS.current(slot.lease) && !slot.closing) room.firstPicture(slot);
    });
  }

  /**
   * Returns the cached tile when one exists, so a host re-adding a member reuses its view.
   * Protocol, file and live members each get their own tile layout.
   */
  static View createTile(MirrorRoomHost room, Object opaque) {
    Slot slot = (Slot) opaque;
    View cached = slot.tile;
    if (cached != null) return cached;
    if (slot.protocol != null) {
      android.widget.FrameLayout tile =
          new android.widget.FrameLayout(room.viewContext());
      tile.setBackgroundColor(0xFF0B1B30);
      // Applies the slot's stored mute before the stream's view is created.
      if (slot.protocol.hasAudio()) slot.protocol.mute(slot.audioMuted);
      slot.protocol.onFirstPicture(() -> firstPicture(room, slot));
      View content = slot.protocol.view(room.viewContext());
      slot.tile = tile;
      tile.addView(content, new android.widget.FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      room.configureTile(slot, tile, content, () -> close(slot, "USER_LEFT"),
          slot.protocol.hasAudio(), slot.audioMuted, muted -> {
            slot.audioMuted = muted; slot.protocol.mute(muted);
          });
      return tile;
    }
    if (slot.fileUri != null) return createFileTile(room, slot);
    // Live tiles must be WallClipFrame because fit casts slot.tile to that type.
    android.widget.FrameLayout tile = new WallClipFrame(room.viewContext());
    tile.setBackgroundColor(0xFF12222C);
    TextureView texture = new TextureView(room.viewContext());
    slot.tile = tile; slot.texture = texture;
    // The texture stays transparent until the viewer reports playing or the first live frame
    // replaces the opening image.
    texture.setAlpha(0);
    tile.addView(texture, new android.widget.FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    slot.commissioning = new WallCommissioningView(room.viewContext());
    slot.commissioning.assignment(slot.wall);
    tile.addView(slot.commissioning, new android.widget.FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    TextView label = new TextView(room.viewContext());
    slot.label = label;
    label.setTextColor(Color.WHITE); label.setTextSize(14);
    label.setPadding(12, 8, 64, 8); FlexGoText.bind(label, "connecting");
    tile.addView(label, new android.widget.FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // An opening view is made even without a picture when a private key is set, because the
    // picture may still arrive through the take callback.
    if (slot.opening != null || !slot.privateKey.isEmpty()) {
      ImageView opening = new AppCompatImageView(room.viewContext()) {
        @Override protected void onDraw(Canvas canvas) {
          super.onDraw(canvas);
          // Records the first draw while the view is shown and still the slot's opening view, for
          // the timing dump.
          if (slot.openingDrawNs == 0L && slot.openingView == this && isShown()) {
            slot.openingDrawNs = SystemClock.elapsedRealtimeNanos();
          }
        }
      };
      opening.setScaleType(ImageView.ScaleType.FIT_CENTER);
      if (slot.opening != null) opening.setImageBitmap(slot.opening.bitmap);
      slot.openingView = opening;
      // Wall members position the bitmap with an explicit matrix recomputed on every layout
      // change.
      if (slot.wall != null) {
        opening.setScaleType(ImageView.ScaleType.MATRIX);
        opening.addOnLayoutChangeListener((changed, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) ->
                fitOpening(slot, opening, right - left, bottom - top));
      }
      tile.addView(opening, new android.widget.FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // With no picture yet the view stays invisible and the connecting label remains; with a
      // picture the label is hidden.
      if (slot.opening == null) opening.setVisibility(View.INVISIBLE);
      else label.setVisibility(View.GONE);
      Runnable reveal = () -> {
        if (SLOTS.current(slot.lease) && !slot.closing && slot.openingView == opening
            && slot.opening != null) {
          opening.setVisibility(View.VISIBLE);
          firstPicture(room, slot);
        }
      };
      // The delay is rounded up to whole milliseconds, so 1,500,001 ns waits 2 ms and the picture
      // never shows early.
      long delayNanos = slot.showOpeningNs - SystemClock.elapsedRealtimeNanos();
      if (delayNanos > 0L) {
        opening.setVisibility(View.INVISIBLE);
        MAIN.postDelayed(reveal, (delayNanos + 999_999L) / 1_000_000L);
      } else {
        // With no future deadline, posting to the view lets the reveal wait for the view's own
        // message queue.
        opening.post(reveal);
      }
    }
    // Live tiles always offer audio control; the mute callback stores the choice and passes it to
    // any running viewer.
    room.configureTile(slot, tile, texture,
        () -> { if (SLOTS.current(slot.lease)) close(slot, "USER_LEFT"); },
        true, slot.audioMuted, muted -> {
          slot.audioMuted = muted; ViewerClient viewer = slot.viewer;
          if (viewer != null) viewer.setAudioMuted(muted);
        });
    texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture created, int width, int height) {
        // Events for a removed lease or a replaced TextureView are ignored.
        if (!SLOTS.current(slot.lease) || slot.texture != texture) return;
        slot.surfaceAvailableEvents++;
        try {
          // A new SurfaceTexture replaces the old surface: the viewer is stopped and the surface
          // released first, and any failure there quarantines the slot instead of wrapping the new
          // texture.
          if (slot.surfaceTexture != created) {
            try { stopViewer(slot); releaseSurface(slot); }
            catch (RuntimeException | Error ignored) {
              quarantine(slot);
              RelayPeerLive.stopped(slot.owner, slot.id, false,
                  "SURFACE_REPLACEMENT_CLEANUP_UNKNOWN"); return;
            }
            slot.surfaceTexture = created;
            try { slot.surface = new Surface(created); }
            catch (RuntimeException | Error ignored) {
              quarantine(slot); RelayPeerLive.stopped(slot.owner, slot.id, false,
                  "SURFACE_CREATE_UNKNOWN"); return;
            }
            slot.ticket.surfaceAvailable(created);
          }
          // Each availability event refits and tries to start the viewer; startViewer itself
          // refuses when one is already running.
          fit(slot); startViewer(room, slot);
        } catch (RuntimeException | Error ignored) { close(slot, "SURFACE_START_FAILED"); }
      }
      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture resized, int width, int height) {
        if (slot.surfaceTexture == resized) fit(slot);
      }
      // The return value tells the TextureView whether to release the SurfaceTexture. While
      // closing, it is kept only if the slot still holds it, which happens after failed cleanup,
      // so the quarantined owner retains it.
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture destroyed) {
        slot.surfaceDestroyedEvents++;
        if (slot.closing) return slot.surfaceTexture != destroyed;
        if (slot.surfaceTexture != destroyed) return true;
        slot.ticket.surfaceDestroyed(destroyed);
        try {
          // A clean loss of surface leaves the member "waiting" until a new surface arrives.
          stopViewer(slot); releaseSurface(slot); slot.state = "waiting";
          return true;
        } catch (RuntimeException | Error ignored) {
          // Failed Java handle recovery is unknown, not clean.
          quarantine(slot); RelayPeerLive.stopped(slot.owner, slot.id, false,
              "SURFACE_CLEANUP_UNKNOWN"); return false;
        }
      }
      // A frame counts only when the viewer confirms the update for this texture and the host is
      // in the foreground.
      @Override public void onSurfaceTextureUpdated(SurfaceTexture updated) {
        ViewerClient viewer = slot.viewer;
        if (!slot.closing && slot.texture == texture && slot.surfaceTexture == updated
            && viewer != null && viewer.observeTextureUpdate(texture, updated)
            && room.foreground()) {
          if (slot.firstLiveVisibleNs == 0L) {
            slot.firstLiveVisibleNs = SystemClock.elapsedRealtimeNanos();
            // Release the private snapshot only after the same channel has visibly resumed.
            SelectedLiveOpening.finish(slot.host, slot.privateKey);
            ImageView opening = slot.openingView;
            if (opening != null) {
              // Removing the opening is posted and checks that the tile and view are unchanged, so
              // a rebuilt tile is never altered by an old callback.
              MAIN.post(() -> {
                if (slot.tile == tile && slot.openingView == opening
                    && opening.getParent() == tile) {
                  texture.setAlpha(1f);
                  tile.removeView(opening); slot.openingView = null;
                  slot.opening = null; opening.setImageDrawable(null);
                }
              });
            }
            firstPicture(room, slot);
          }
          if (slot.commissioning != null) slot.commissioning.videoFramePresented();
          // Each counted frame is fed to the quality window with the viewer's input counters.
          slot.quality.displayed(SystemClock.elapsedRealtime(), viewer.qualityTcpInputs(),
              viewer.qualityLatestInputMs(), viewer.qualityInputRunStartMs());
        }
      }
    });
    return tile;
  }

  /**
   * Builds a file member's tile around a new RoomFileActor whose failure and readiness callbacks
   * apply only while the lease is current.
   */
  private static View createFileTile(MirrorRoomHost room, Slot slot) {
    android.widget.FrameLayout tile = new android.widget.FrameLayout(room.viewContext());
    slot.tile = tile;
    tile.setBackgroundColor(0xFF0B1B30);
    RoomFileActor actor = new RoomFileActor(room.viewContext(), slot.owner, slot.id,
        slot.fileUri, slot.kind, slot.wall, slot.stream, new RoomFileActor.Listener() {
          @Override public void failed(String reason) {
            if (SLOTS.current(slot.lease)) close(slot, reason);
          }

          @Override public void ready(ObservedVideoTexture texture) {
            if (!SLOTS.current(slot.lease)) return;
            slot.state = "playing";
            if (slot.commissioning != null) slot.commissioning.fileReady(texture);
            firstPicture(room, slot);
          }
        });
    actor.setMuted(slot.audioMuted);
    slot.fileActor = actor;
    // Registers the actor under the request id, replacing any earlier entry with that id.
    FILES.put(slot.id, actor);
    tile.addView(actor.view(), new android.widget.FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    slot.commissioning = new WallCommissioningView(room.viewContext());
    slot.commissioning.assignment(slot.wall);
    tile.addView(slot.commissioning, new android.widget.FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    room.configureTile(slot, tile, actor.view(),
        () -> { if (SLOTS.current(slot.lease)) close(slot, "USER_LEFT"); },
        "video".equals(slot.kind), slot.audioMuted, muted -> {
          slot.audioMuted = muted; actor.setMuted(muted);
        });
    // The actor starts in a later task, and only if the relay server still grants local ownership;
    // otherwise the slot closes as CONTROL_REVOKED.
    MAIN.post(() -> {
      if (SLOTS.current(slot.lease) && !slot.closing
          && !RelayControlServer.launchLocalOwned(slot.id, slot.owner, actor::start)) {
        close(slot, "CONTROL_REVOKED");
      }
    });
    return tile;
  }

  /**
   * Starts only for a current, open slot without a viewer and with a valid surface; any of these
   * failing is a silent no-op, while a revoked source closes the slot.
   */
  private static void startViewer(MirrorRoomHost room, Slot slot) {
    if (!SLOTS.current(slot.lease) || slot.closing || slot.viewer != null
        || slot.surface == null || !slot.surface.isValid()) return;
    if (!RelayControlServer.peerControllerAuthorized(slot.owner)
        || !RelayPeerLive.startCurrent(slot.owner, slot.id)) {
      close(slot, "SOURCE_LEASE_REVOKED");
      return;
    }
    // A null ticket from the UI policy means the start is not allowed now, and nothing happens.
    ViewerUiPolicy.Ticket ticket = slot.ticket.begin();
    if (ticket == null) return;
    // The listener compares itself against slot.viewer through this array because the viewer is
    // only known after its constructor returns.
    ViewerClient[] createdRef = new ViewerClient[1];
    try {
      ViewerClient viewer = new ViewerClient(room.getApplicationContext(),
          slot.endpoint.host, slot.endpoint.port, slot.code,
          "clear", slot.surface, slot.surfaceTexture, false, new ViewerClient.Listener() {
        // Events from a replaced viewer, an outdated ticket or a removed lease are all dropped.
        private boolean current() {
          return SLOTS.current(slot.lease) && slot.viewer == createdRef[0]
              && slot.ticket.current(ticket);
        }
        @Override public void onState(String state, String reason) {
          if (!current()) return; slot.state = state; slot.reason = reason;
          // "stopped" is terminal and closes the member; "playing" shows the texture and hides the
          // label.
          if ("stopped".equals(state)) close(slot, "VIEWER_TERMINAL");
          else if ("playing".equals(state)) {
            slot.texture.setAlpha(1f);
            slot.label.setVisibility(View.GONE);
          }
          else if (slot.openingView == null) {
            slot.label.setVisibility(View.VISIBLE);
            FlexGoText.bind(slot.label, "reconnecting".equals(state)
                ? "reconnecting" : "connecting");
          }
        }
        @Override public void onFormat(int width, int height, String mode) {
          if (!current()) return;
          try { slot.width = width; slot.height = height; fit(slot); }
          catch (RuntimeException | Error ignored) { close(slot, "SURFACE_LAYOUT_FAILED"); }
        }
        @Override public void onPresentation(CapturePresentation.Geometry geometry) {
          if (!current()) return;
          if (geometry != null) {
            slot.width = geometry.codedWidth;
            slot.height = geometry.codedHeight;
          }
          fit(slot);
        }
        @Override public void onWallLayout(WallProtocol.Assignment updated) {
          if (!current()) return;
          // A member that started as a wall member ignores a cleared layout instead of falling
          // back to plain fitting.
          if (updated == null && slot.liveWallAtStart) return;
          // The assignment is stored either way, but only a changed viewport is counted as applied
          // and triggers a refit.
          boolean sameViewport = WallProtocol.Assignment.sameViewport(slot.wall, updated);
          slot.wall = updated;
          if (sameViewport) {
            slot.unchangedLayoutMessages++;
            return;
          }
          slot.appliedLayoutMessages++;
          if (slot.commissioning != null) slot.commissioning.assignment(updated);
          fit(slot);
        }
        @Override public void onWallLayoutInvalid() {
          if (current()) close(slot, "INVALID_LAYOUT");
        }
      });
      createdRef[0] = viewer;
      slot.viewer = viewer;
      viewer.setAudioMuted(slot.audioMuted);
      viewer.openingDisplayedThrough(Math.max(slot.privateFloorPts, slot.openingPts));
      viewer.requestWallPlayout("wall".equals(RelayControlServer.peerMode(slot.owner)));
      // Without an isolated receiver port the start is abandoned through the catch as
      // VIEWER_START_FAILED.
      if (!viewer.setIsolatedReceiverPort(true)) {
        throw new IllegalStateException("Receiver port not isolated");
      }
      // The prepared socket passes to the viewer and the field is cleared so neither the expiry
      // nor closePendingConnection closes it.
      viewer.initialTransport(slot.endpoint, slot.pendingConnection);
      slot.pendingConnection = null;
      viewer.start();
      slot.viewerStarts++;
      RelayPeerLive.started(slot.owner, slot.id, true, "none");
      scheduleQualityPoll();
    } catch (RuntimeException | Error ignored) { close(slot, "VIEWER_START_FAILED"); }
  }

  /**
   * The mapping's viewport-to-source coefficients are inverted to map the picture into the view.
   * The pre and post scales imply normalized coordinates: in a 1920-pixel-wide bitmap, pixel 960
   * becomes 0.5 before the inverse, then is multiplied by the view width.
   */
  private static void fitOpening(Slot slot, ImageView opening, int width, int height) {
    if (width <= 0 || height <= 0 || slot.opening == null || slot.wall == null) return;
    Bitmap picture = slot.opening.bitmap;
    try {
      WallViewportMapping mapping = WallViewportMapping.create(
          slot.wall.tile, slot.wall.content,
          picture.getWidth(), picture.getHeight(), width, height);
      double[] coefficients = mapping.viewportToSource();
      Matrix source = new Matrix();
      source.setValues(new float[] {
          (float) coefficients[0], (float) coefficients[1], (float) coefficients[2],
          (float) coefficients[3], (float) coefficients[4], (float) coefficients[5],
          0f, 0f, 1f});
      Matrix inverse = new Matrix();
      // A singular mapping leaves the previous matrix in place.
      if (!source.invert(inverse)) return;
      inverse.preScale(1f / picture.getWidth(), 1f / picture.getHeight());
      inverse.postScale(width, height);
      opening.setImageMatrix(inverse);
      // The visible region is normalized and converted to pixels: x 0.25 in a 400-pixel view clips
      // from 100. No visible region gives an empty clip, which hides the image.
      WallLayout.Rect visible = mapping.visibleInViewport;
      android.graphics.Rect clip = visible == null ? new android.graphics.Rect()
          : new android.graphics.Rect(
          (int) Math.round(visible.x * width),
          (int) Math.round(visible.y * height),
          (int) Math.round(visible.right() * width),
          (int) Math.round(visible.bottom() * height));
      opening.setClipBounds(clip);
    } catch (IllegalArgumentException ignored) {
      // Invalid layouts reveal no pixels.
      opening.setClipBounds(new android.graphics.Rect());
    }
  }

  /**
   * Needs a texture, a known content size and a laid-out view; otherwise it returns, and a later
   * size change or format event calls it again.
   */
  private static void fit(Slot slot) {
    if (slot.texture == null || slot.width <= 0 || slot.height <= 0) return;
    int viewWidth = slot.texture.getWidth(), viewHeight = slot.texture.getHeight();
    if (viewWidth <= 0 || viewHeight <= 0) return;
    // Wall members are laid out entirely by WallRenderer; others clear the wall clip and get a
    // scale and translate from ReceiverPresentation.
    if (slot.wall != null) {
      WallRenderer.apply((WallClipFrame) slot.tile, slot.texture, slot.wall,
          slot.width, slot.height);
      return;
    }
    ((WallClipFrame) slot.tile).setWallClip(false, null);
    ReceiverPresentation.Fit fit = ReceiverPresentation.fit(viewWidth, viewHeight, slot.width,
        slot.height, slot.viewer == null ? null : slot.viewer.presentationGeometry());
    if (fit == null) return;
    Matrix matrix = new Matrix(); matrix.setScale(fit.scaleX, fit.scaleY);
    matrix.postTranslate(fit.translateX, fit.translateY);
    slot.texture.setTransform(matrix);
    MirrorRoomHost room = activity.get();
    // The host is told after each non-wall transform change.
    if (room != null) room.presentationChanged();
  }

  // Content size snapshot for the compact window.
  static int[] smallWindowAspect(Object opaque) {
    // Anything that is not a Slot gives 0×0. Protocol streams report their own size; wall file
    // members report the rounded wall tile bounds, at least 1 each, and other file members report
    // the tile's current size.
    if (!(opaque instanceof Slot)) return new int[] {0, 0};
    Slot slot = (Slot) opaque;
    if (slot.protocol != null) return slot.protocol.size();
    if (slot.fileActor != null) {
      if (slot.wall != null) {
        return new int[] {
            (int) Math.max(1, Math.round(slot.wall.tile.bounds.width)),
            (int) Math.max(1, Math.round(slot.wall.tile.bounds.height))};
      }
      return new int[] {slot.tile == null ? 0 : slot.tile.getWidth(),
          slot.tile == null ? 0 : slot.tile.getHeight()};
    }
    // Live members need a current lease and a known size; wall members report wall tile bounds,
    // others the fitted content size.
    if (!SLOTS.current(slot.lease) || slot.width <= 0 || slot.height <= 0) {
      return new int[] {0, 0};
    }
    if (slot.wall != null) {
      return new int[] {
          (int) Math.max(1, Math.round(slot.wall.tile.bounds.width)),
          (int) Math.max(1, Math.round(slot.wall.tile.bounds.height))};
    }
    // Fitting content into a view of its own size yields the presented dimensions after any
    // presentation crop.
    ReceiverPresentation.Fit fit = ReceiverPresentation.fit(slot.width, slot.height,
        slot.width, slot.height, slot.viewer == null ? null
        : slot.viewer.presentationGeometry());
    if (fit == null) return new int[] {0, 0};
    return new int[] {fit.width, fit.height};
  }

  /**
   * Reports the view size, the nine texture matrix values and, when the viewer has geometry, the
   * region of interest mapped into view space. For example, x 0 and width 960 of coded width 1920
   * in a 1000-pixel view gives 0 to 500 before the matrix.
   */
  private static org.json.JSONObject presentationTransform(Slot slot)
      throws org.json.JSONException {
    org.json.JSONObject snapshot = new org.json.JSONObject();
    if (slot.texture == null) return snapshot;
    int viewWidth = slot.texture.getWidth(), viewHeight = slot.texture.getHeight();
    Matrix transform = slot.texture.getTransform(new Matrix());
    float[] matrix = new float[9]; transform.getValues(matrix);
    org.json.JSONArray values = new org.json.JSONArray();
    for (float value : matrix) values.put(value);
    snapshot.put("view_width", viewWidth).put("view_height", viewHeight)
        .put("texture_transform_9", values);
    CapturePresentation.Geometry geometry = slot.viewer == null ? null
        : slot.viewer.presentationGeometry();
    if (geometry != null) {
      float left = (float) (geometry.x * viewWidth) / geometry.codedWidth;
      float top = (float) (geometry.y * viewHeight) / geometry.codedHeight;
      float right = (float) ((geometry.x + geometry.width) * viewWidth)
          / geometry.codedWidth;
      float bottom = (float) ((geometry.y + geometry.height) * viewHeight)
          / geometry.codedHeight;
      RectF actual = new RectF(left, top, right, bottom);
      transform.mapRect(actual);
      snapshot.put("roi_view_bounds", new org.json.JSONArray(
          new double[] {actual.left, actual.top, actual.right, actual.bottom}));
    }
    return snapshot;
  }

  /**
   * Keeps at most one poll scheduled.
   */
  private static boolean qualityPollPending;
  private static void scheduleQualityPoll() {
    if (qualityPollPending) return; qualityPollPending = true;
    // Every 250 ms, members not shown in a foreground host are marked hidden for quality tracking;
    // polling continues while any open live member has a viewer.
    MAIN.postDelayed(() -> {
      qualityPollPending = false; boolean more = false; MirrorRoomHost room = activity.get();
      for (Leases.Lease<Slot> lease : SLOTS.all()) {
        Slot slot = lease.value; if (slot.quality == null || slot.closing || slot.viewer == null) continue;
        if (room == null || !room.foreground() || !ViewerClient.shown(slot.texture)) slot.quality.hidden();
        more = true;
      }
      if (more) scheduleQualityPoll();
    }, 250);
  }

  /**
   * The ticket is suspended and the field cleared before stopping; if stop throws, the viewer is
   * put back and the error rethrown so close can quarantine it.
   */
  private static void stopViewer(Slot slot) {
    if (slot.quality != null) slot.quality.hidden();
    slot.ticket.suspend();
    ViewerClient viewer = slot.viewer;
    slot.viewer = null;
    if (viewer != null) {
      slot.viewerStops++;
      try {
        viewer.stop();
      } catch (RuntimeException | Error error) {
        // Preserve the Java owner so fatal close can quarantine and retain it.
        slot.viewer = viewer;
        throw error;
      }
    }
  }

  /**
   * If release throws, both fields keep their values because the clearing line is never reached.
   */
  private static void releaseSurface(Slot slot) {
    Surface surface = slot.surface; if (surface != null) surface.release();
    slot.surface = null; slot.surfaceTexture = null;
  }

  /**
   * Tears one member down: close record, quality report, ticket cancel, actor or viewer stop,
   * surface release, then lease removal, or quarantine when cleanup failed.
   */
  private static void close(Slot slot, String reason) {
    closePendingConnection(slot);
    // A quarantined member is already closing; this flag lets a later close retry its cleanup.
    boolean retryCleanup = "CLEANUP_UNKNOWN".equals(slot.state);
    // Only the current lease closes; a quarantined slot may retry its cleanup.
    if (!SLOTS.current(slot.lease) || slot.closing && !retryCleanup) return;
    // Ends the private opening for this host and key before teardown.
    SelectedLiveOpening.finish(slot.host, slot.privateKey);
    if (slot.fileActor != null) {
      try {
        JSONObject record = new JSONObject()
            .put("room_slot_id", slot.uiId).put("request_id", slot.id)
            .put("kind", slot.kind).put("reason", reason)
            .put("observed_elapsed_ns", SystemClock.elapsedRealtimeNanos())
            .put("content", slot.fileActor.debug());
        CLOSED.addLast(record);
        while (CLOSED.size() > 16) CLOSED.removeFirst();
      } catch (Exception | LinkageError | OutOfMemoryError ignored) {
      }
    }
    boolean cleanupClean = true;
    // Set before any teardown so callbacks fired during cleanup see the member as closing.
    slot.closing = true;
    // The final quality snapshot, when one exists, is sent to the relay server for this owner and
    // id.
    if (slot.quality != null && slot.viewer != null) {
      MirrorRoomHost room = activity.get();
      if (room == null || !room.foreground() || !ViewerClient.shown(slot.texture)) {
        slot.quality.hidden();
      }
      LiveQualityWindow.Snapshot quality = slot.quality.finish(SystemClock.elapsedRealtime(),
          slot.viewer.qualityLatestInputMs(), slot.viewer.qualityInputRunStartMs(),
          slot.viewer.qualityTcpInputs());
      if (quality != null) RelayControlServer.peerQuality(slot.owner, slot.id, quality);
    }
    slot.ticket.cancel();
    slot.state = "stopped"; slot.reason = reason;
    // A file actor reports whether its cleanup was clean; a file member that never got an actor
    // reports a failed local start instead.
    if (slot.fileActor != null) cleanupClean = slot.fileActor.close(reason);
    else if (slot.fileUri != null) {
      RelayControlServer.localStartFailed(slot.id, reason);
    }
    try { stopViewer(slot); } catch (RuntimeException | Error ignored) { cleanupClean = false; }
    // The surface is released only after the viewer stopped cleanly, so a viewer that may still
    // write to it keeps its surface.
    if (cleanupClean) {
      try {
        releaseSurface(slot);
      } catch (RuntimeException | Error ignored) {
        cleanupClean = false;
      }
    }
    MirrorRoomHost room = activity.get();
    // Only clean cleanup gives up the lease and views; otherwise the member stays owned in
    // quarantine.
    if (cleanupClean) {
      if (slot.commissioning != null) slot.commissioning.retire();
      SLOTS.remove(slot.lease);
      // A stale callback cannot remove the successor that reused the same request id.
      if (slot.fileActor != null) FILES.remove(slot.id, slot.fileActor);
      if (room != null) {
        try { room.removeSlot(slot); } catch (RuntimeException | Error ignored) { }
      }
      slot.tile = null; slot.texture = null; slot.label = null;
    } else {
      quarantine(slot);
    }
    // Protocol ownership is released only after clean cleanup; live members report stopped with
    // the real reason or RECEIVER_CLEANUP_UNKNOWN; file members report nothing here.
    if (slot.protocol != null && cleanupClean) {
      RelayControlServer.releaseProtocol(slot.owner); slot.protocol.leave();
    } else if (slot.protocol == null && slot.fileUri == null) {
      RelayPeerLive.stopped(slot.owner, slot.id, cleanupClean,
          cleanupClean ? reason : "RECEIVER_CLEANUP_UNKNOWN");
    }
    // Any member not closing keeps the room open; a room holding only quarantined members still
    // finishes.
    for (Leases.Lease<Slot> remaining : SLOTS.all()) {
      if (!remaining.value.closing) return;
    }
    launching = false;
    // An identifying host is kept even with no members.
    boolean keepIdentity = room != null && room.identifying();
    if (room != null && !keepIdentity) room.finish();
  }

  // Marks a slot whose cleanup failed; it stays owned until a later close retries.
  private static void quarantine(Slot slot) {
    // The ticket is cancelled and the label and texture set to the error look, while the lease,
    // viewer and surface are kept for a later retry.
    slot.closing = true;
    slot.ticket.cancel();
    slot.state = "CLEANUP_UNKNOWN";
    try {
      if (slot.label != null) FlexGoText.bind(slot.label, "end_cast_error");
      if (slot.texture != null) slot.texture.setAlpha(0f);
    } catch (RuntimeException | Error ignored) { }
  }

  /**
   * A missing source or key becomes JSON null, so status fields are always present.
   */
  private static Object field(org.json.JSONObject source, String key) {
    return source == null || !source.has(key) ? JSONObject.NULL : source.opt(key);
  }

  /**
   * If building the object fails, an empty object still reads as ok false through optBoolean.
   */
  private static JSONObject failure(String reason) {
    try { return new JSONObject().put("ok", false).put("reason", reason); }
    catch (Exception ignored) { return new JSONObject(); }
  }

  /**
   * Accepted means only requested; presentation stays UNKNOWN until a picture actually shows.
   */
  private static JSONObject accepted(long id) {
    try {
      return new JSONObject().put("ok", true).put("request_id", id)
          .put("state", "REQUESTED").put("presentation", "UNKNOWN");
    } catch (Exception ignored) { return failure("ENCODING_FAILED"); }
  }

  /**
   * All fields are read and written on the main thread through onMain bodies and view callbacks.
   */
  private static final class Slot {
    /**
     * Set from the process-wide counter when constructed, so debug taps address this object rather
     * than a request id.
     */
    final long uiId = nextUiId++;
    final String owner, host, code;
    /**
     * True for live members that started with a wall assignment; it decides whether a cleared
     * layout is ignored.
     */
    final boolean liveWallAtStart;
    RelayMediaEndpoint endpoint;
    final Uri fileUri;
    final String kind;
    /**
     * Only live members track quality; protocol and file members leave it null.
     */
    final LiveQualityWindow quality;
    final ViewerUiPolicy ticket = new ViewerUiPolicy();
    final long id;
    ViewerClient viewer;
    PreparedViewerSocket pendingConnection;
    ProtocolRuntime.Stream protocol;
    IncomingStreamCache.Entry stream;
    RoomFileActor fileActor;
    WallProtocol.Assignment wall;
    WallCommissioningView commissioning;
    FrameLayout tile;
    TextureView texture;
    Surface surface;
    SurfaceTexture surfaceTexture;
    TextView label;
    ImageView openingView;
    SelectedLiveOpening.Picture opening;
    Leases.Lease<Slot> lease;
    int width, height;
    String state = "connecting", reason = "none";
    long openingPts, privateFloorPts, showOpeningNs;
    long openingDrawNs;
    long firstLiveVisibleNs;
    /**
     * Members start muted; the tile's mute callback updates this value.
     */
    boolean audioMuted = true; String privateKey = "";
    boolean closing, firstPictureAnnounced;
    int unchangedLayoutMessages, appliedLayoutMessages;
    int surfaceAvailableEvents, surfaceDestroyedEvents, viewerStarts, viewerStops;
    /**
     * Shorthand for a live member without a wall assignment.
     */
    Slot(String owner, long id, String host, String code) { this(owner, id, host, code, null, "live", null); }
    Slot(String owner, long id, String host, String code, Uri fileUri, String kind,
        WallProtocol.Assignment wall) {
      this.owner = owner; this.id = id; this.host = host; this.code = code;
      this.fileUri = fileUri; this.kind = kind; this.wall = wall;
      this.liveWallAtStart = "live".equals(kind) && wall != null;
      this.quality = "live".equals(kind) ? new LiveQualityWindow() : null;
      // The ticket is requested and set to foreground at once so startViewer can begin it.
      ticket.request(); ticket.foreground(true);
    }
  }

  // Owner-keyed leases: at most one lease per owner.
  static final class Leases<T> {
    /**
     * Insertion order makes all() list members in the order they joined.
     */
    private final java.util.LinkedHashMap<String, Lease<T>> entries = new java.util.LinkedHashMap<>();

    /**
     * Rejects a null owner or value, a non-positive id and any owner that already holds a lease.
     */
    Lease<T> add(String owner, long id, T value) {
      if (owner == null || id <= 0 || value == null || entries.containsKey(owner)) return null;
      Lease<T> lease = new Lease<>(owner, id, value);
      entries.put(owner, lease);
      return lease;
    }

    /**
     * A lease matches only when both owner and id agree.
     */
    Lease<T> get(String owner, long id) {
      Lease<T> lease = entries.get(owner);
      return lease != null && lease.id == id ? lease : null;
    }

    /**
     * Current means this exact lease object is still stored for its owner.
     */
    boolean current(Lease<T> lease) {
      return lease != null && entries.get(lease.owner) == lease;
    }

    /**
     * Removing a stale lease is a no-op, so a newer lease for the same owner survives.
     */
    boolean remove(Lease<T> lease) {
      if (!current(lease)) return false;
      entries.remove(lease.owner);
      return true;
    }

    int size() { return entries.size(); }
    /**
     * Returns a copy, so loops that close members can remove leases while they iterate.
     */
    List<Lease<T>> all() { return new ArrayList<>(entries.values()); }

    static final class Lease<T> {
      final String owner;
      final long id;
      final T value;
      Lease(String owner, long id, T value) { this.owner = owner; this.id = id; this.value = value; }
    }
  }
  // Unique per process, independent of player request_id, so stale taps cannot hit a successor.
  private static long nextUiId = 1;
}
