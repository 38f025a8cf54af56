/*
 * Runs the receiver service in this JVM and drives presenters against it, either the in-process
 * Source or the same Source on device 2 via Devices.call. Each start asks the receiver's control
 * server for presence, claims playback to get a controller token, and posts a live start; the test
 * then finds the new TextureView among the window manager's views and hands it a SurfaceTexture.
 * Status is read through the control server or MirrorRoom while the main looper is pumped in real
 * time. The control server calls run on another thread because they wait for this device's main
 * looper, so every call goes through pumped. The started list and Source's static server are
 * shared state that end() tears down after each test.
 */
package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.Base64;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evvevel.host.HostAac;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Live streams reach this device's mirror room as a presenter starts them (presence, claim,
 * POST /api/live/receiver/start to the control server). This JVM is device 1 (10.77.0.1) and a source itself;
 * device 2 (10.77.0.2) is a second source.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewerRoomTest {
    /** This device's address in its test namespace (BUILD.md): the control server refuses loopback sources. */
    private static final String HERE = "10.77.0.1";
    /**
     * The code every Source's StreamServer is built with; a start that sends another code, such as
     * "111111" in wrongCodeOrDeadSourceEndsTile, gets a tile that closes with VIEWER_TERMINAL.
     */
    private static final String CODE = "482913";
    /**
     * Device 2, started once for the class and shared by every test; its address becomes the
     * source's own address in start().
     */
    private static Devices other;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every Live that start() returned, in order; end() stops each one, and start() removes their
     * textures to single out the new tile.
     */
    private final List<Live> started = new ArrayList<>();
    private ServiceController<FlexGoReceiverService> service;

    /** A started stream: the presenter's controller token, its request id and the tile's texture here. */
    private record Live(String controller, long id, TextureView texture) {}

    /**
     * A presenter: a StreamServer with CODE fed with video and audio, and the live start that
     * PresenterLiveCoordinator sends a receiver. Args: receiver, own address, mode, code [, wall assignment];
     * or "close", which ends the source.
     */
    public static final class Source implements Function<String[], String> {
        /**
         * Passed to StreamServer so that its callbacks do nothing.
         */
        private static final StreamServer.Listener QUIET = new StreamServer.Listener() {
            @Override public void onClients(int count, int bitrateKbps) {}
            @Override public void onKeyFrameNeeded() {}
            @Override public void onError(String message) {}
            @Override public void onPressure(double effectiveDepth) {}
            @Override public void onMediaConstraint(long ceilingKbps, int durationMs) {}
            @Override public void onMinimumCadence(int minimumMs) {}
            @Override public void onTransportStats(String transport, long sentBytes, long dropped, int fec,
                    int lost, int bitrateKbps, int peers) {}
        };
        /**
         * Static, so each JVM has one source: the in-process one and device 2's are separate; open
         * and close guard it with the class lock.
         */
        private static StreamServer server;
        private static Thread feed;

        /**
         * Builds the reply in order: presence from the receiver (args[0]), a claim with its
         * invitation and the mode that yields the controller token, then the start request sent
         * with that token. The token is added to the reply so start() can build its Live. Any
         * failure comes back as {"failed": ...}, so the caller's assert on "ok" shows the reason.
         */
        @Override public String apply(String[] args) {
            try {
                if ("close".equals(args[0])) {
                    close();
                    return "{}";
                }
                open();
                JSONObject presence = RelayNetworkClient.json(args[0], "GET", "/api/presence", null, null);
                String controller = RelayNetworkClient.json(args[0], "POST", "/api/peer/claim-playback", null,
                        new JSONObject().put("invitation", presence.getString("identity_invitation"))
                                .put("mode", args[2])).getString("controller");
                long id = RelayControlServer.allocateRequestId();
                JSONObject body = new JSONObject().put("host", args[1]).put("code", args[3]).put("mode", args[2])
                        .put("request_id", id).put("conversation", LiveMeeting.key());
                // A fifth argument carries a wall assignment; without it the start is marked
                // lifecycle only. liveStartShowsTile passes four arguments, wallLayoutCropsTile
                // five.
                if (args.length > 4) body.put("wall", new JSONObject(args[4]));
                else body.put("live_lifecycle_only", true);
                // The transport endpoint names the source's own address (args[1]) and Wire.PORT.
                body.put("transport_endpoint", new RelayMediaEndpoint(args[1], Wire.PORT, 0).json());
                return RelayNetworkClient.json(args[0], "POST", "/api/live/receiver/start", controller, body)
                        .put("controller", controller).toString();
            } catch (Exception failed) {
                return "{\"failed\":" + JSONObject.quote(String.valueOf(failed)) + "}";
            }
        }

        /**
         * Returns early while a server is open, so repeated starts from one JVM share a single
         * stream. The video and audio configs are sent before the feed thread starts, so every
         * frame follows them.
         */
        static synchronized void open() throws Exception {
            if (server != null) return;
            StreamServer live = new StreamServer(CODE, "smart", QUIET, null);
            live.start();
            live.onConfig("main", Wire.json(new JSONObject().put("width", 640).put("height", 360)
                    .put("csd0", Base64.encodeToString(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e}, Base64.NO_WRAP))
                    .put("csd1", Base64.encodeToString(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce}, Base64.NO_WRAP))));
            live.onAudioConfig(new byte[] {0x11, (byte) 0x88});
            feed = new Thread(() -> {
                try {
                    // At most 18,000 frames about 33 ms apart, roughly ten minutes. Every 15th
                    // frame is a key frame (i = 0, 15, 30), about one per 495 ms, and audio goes
                    // with every third frame, about every 99 ms. Timestamps are microseconds from
                    // System.nanoTime.
                    for (int i = 0; i < 18_000 && !Thread.currentThread().isInterrupted(); i++) {
                        boolean key = i % 15 == 0;
                        live.onVideo("main", new byte[] {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) i, 1, 2},
                                key, System.nanoTime() / 1000);
                        // An AAC-LC unit of silence.
                        if (i % 3 == 0) live.onAudio(new byte[] {1, 0x18, 0x20, 7}, System.nanoTime() / 1000);
                        Thread.sleep(33);
                    }
                } catch (InterruptedException stopped) { }
            });
            // A daemon thread, so a feed left running cannot keep the JVM alive.
            feed.setDaemon(true);
            feed.start();
            // Set only after start and the feed have begun; if start throws, server stays null and
            // the next open tries again.
            server = live;
        }

        /**
         * A no-op when nothing is open, so end() can call it after every test. Clearing server
         * lets the next open build a fresh stream.
         */
        static synchronized void close() {
            if (server == null) return;
            feed.interrupt();
            server.close();
            server = null;
        }
    }

    @BeforeClass public static void startOther() throws Exception { other = Devices.start(2); }

    @AfterClass public static void stopOther() throws Exception { if (other != null) other.close(); }

    @Before public void receiver() throws Exception {
        // The shadow decoder copies each input buffer to its output, so the room's decoder output
        // frames grow from the fed units; both buffers are 1 << 20 bytes.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in)));
        HostAac.codecs();
        // Overlay permission is granted so the room's window can be opened.
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(FlexGoReceiverService.class).create();
        // Robolectric instruments the framework's classes on first use; opening the room's window once keeps the
        // first start within MirrorRoom's 2 s wait for the main thread.
        MirrorRoomOverlay.open(app, true).finish();
        // The control server comes up on its own thread.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(50)) {
            idle();
            try (java.net.Socket probe = new java.net.Socket(HERE, 48810)) {
                break;
            } catch (java.io.IOException refused) {
                if (System.currentTimeMillis() > end) throw refused;
            }
        }
    }

    /**
     * Each started stream is stopped by its controller and id first, then the in-process source,
     * the service and the control server go, and the final idle runs whatever the teardown posted.
     */
    @After public void end() {
        for (Live live : started) RelayPeerLive.stop(live.controller, live.id);
        Source.close();
        service.destroy();
        RelayControlServer.stop();
        ShadowAudioTrack.resetTest();
        idle();
    }

    @Test public void liveStartShowsTile() throws Exception {
        Live live = start(null, "mirror", CODE);
        // The state stays VIEWER_REQUESTED even while its viewer reports playing.
        assertEquals("VIEWER_REQUESTED", awaitPlaying(live).getString("state"));
        JSONObject status = MirrorRoom.status(live.controller, live.id);
        assertEquals(1, status.getInt("room_members"));
        assertTrue(status.getLong("decoder_output_frames") > 0);
        // Exactly one TextureView exists across all windows: this tile's.
        assertEquals(List.of(live.texture), textures());
        assertEquals(1f, live.texture.getAlpha(), 0f);
    }

    /**
     * The content is 2 by 1 and this screen's tile covers (0,0,1,1), so the texture is scaled
     * horizontally and not shifted left. Reapplying the scene with the tile at (1,0,1,1) must make
     * the translation negative, showing the right half. The second scene names the tile by the
     * viewer's wall_id, not by HERE.
     */
    @Test public void wallLayoutCropsTile() throws Exception {
        // The presenter's scene: this screen shows the left half of the content; later the right half.
        WallLayout.Rect content = new WallLayout.Rect(0, 0, 2, 1);
        WallLayout.Scene left = new WallLayout.Scene(content, List.of(new WallLayout.Tile(HERE,
                new WallLayout.Rect(0, 0, 1, 1), 0)));
        Live live = start(null, "wall", CODE, WallProtocol.assignment(left, HERE, 1L).toString());
        String wallId = awaitPlaying(live).getJSONObject("viewer").getJSONObject("wall_identity").getString("wall_id");
        float[] values = new float[9];
        live.texture.getTransform(new Matrix()).getValues(values);
        assertNotEquals(1f, values[Matrix.MSCALE_X], 0.01f);
        assertTrue(values[Matrix.MTRANS_X] >= 0);
        assertFalse(live.texture.isOpaque());
        assertTrue(Source.server.applyWall(new WallLayout.Scene(content, List.of(new WallLayout.Tile(wallId,
                new WallLayout.Rect(1, 0, 1, 1), 0)))));
        await(() -> {
            live.texture.getTransform(new Matrix()).getValues(values);
            return values[Matrix.MTRANS_X] < 0;
        });
    }

    @Test public void twoSourcesShowTwoTilesAndOneCloses() throws Exception {
        Live mine = start(null, "mirror", CODE), theirs = start(other, "mirror", CODE);
        awaitPlaying(mine);
        awaitPlaying(theirs);
        assertEquals(2, textures().size());
        // The remote is printed as a socket address: a leading slash, device 2's address and
        // Wire.PORT.
        assertEquals("/" + other.address + ":" + Wire.PORT,
                MirrorRoom.status(theirs.controller, theirs.id).getString("control_remote"));
        // The user closes this device's tile; device 2's plays on.
        assertTrue(shown(mine).performCloseClick());
        idle();
        JSONObject closed = status(mine);
        assertEquals("CLOSED", closed.getString("state"));
        assertEquals("USER_LEFT", closed.getString("reason"));
        // A snapshot of device 2's decoded frames; more than five further frames show its tile
        // keeps decoding after this one closed.
        long frames = MirrorRoom.status(theirs.controller, theirs.id).getLong("decoder_output_frames");
        await(() -> MirrorRoom.status(theirs.controller, theirs.id).getLong("decoder_output_frames") > frames + 5);
        assertEquals(1, MirrorRoom.status(theirs.controller, theirs.id).getInt("room_members"));
        assertEquals(List.of(theirs.texture), textures());
    }

    @Test public void liveAudioPlaysMutedPerTile() throws Exception {
        Live mine = start(null, "mirror", CODE), theirs = start(other, "mirror", CODE);
        awaitPlaying(mine);
        awaitPlaying(theirs);
        // A concurrent set, as the audio listener may run on another thread; only distinct tracks
        // count, so one playing track gives size 1.
        Set<Object> tracks = ConcurrentHashMap.newKeySet();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        // With both tiles muted, 500 ms without any track receiving data shows muted tiles play
        // nothing.
        pump(500);
        assertTrue(tracks.isEmpty());
        assertTrue(controls(mine).isAudioMuted() && controls(theirs).isAudioMuted());
        // This device's tile unmutes alone.
        assertTrue(shown(mine).performAudioClick());
        await(() -> !tracks.isEmpty());
        pump(300);
        assertEquals(1, tracks.size());
        assertTrue(controls(theirs).isAudioMuted());
    }

    @Test public void wrongCodeOrDeadSourceEndsTile() throws Exception {
        Live refused = start(null, "mirror", "111111"), live = start(other, "mirror", CODE);
        awaitPlaying(live);
        await(() -> "CLOSED".equals(status(refused).getString("state")));
        assertEquals("VIEWER_TERMINAL", status(refused).getString("reason"));
        // Closing device 2's source runs off the main thread while it is pumped, as the receiver
        // reacts on that looper.
        pumped(() -> other.call(Source.class, "close"));
        await(() -> "CLOSED".equals(status(live).getString("state")));
        assertEquals("VIEWER_TERMINAL", status(live).getString("reason"));
        // Once closed, the room no longer owns the stream, and no tile texture remains.
        assertEquals("NOT_OWNED", MirrorRoom.status(live.controller, live.id).getString("state"));
        assertTrue(textures().isEmpty());
    }

    /**
     * A source (this device when null) starts a live stream here; the tile it gets is handed its
     * SurfaceTexture, which TextureView only makes with a hardware layer.
     */
    private Live start(Devices source, String mode, String code, String... wall) throws Exception {
        // Arguments in Source's order: receiver (always HERE), the source's own address, mode,
        // code, then an optional wall assignment.
        List<String> args = new ArrayList<>(List.of(HERE, source == null ? HERE : source.address, mode, code));
        args.addAll(List.of(wall));
        String[] given = args.toArray(new String[0]);
        // A null source runs Source in this JVM, still through pumped because the control server
        // waits on the main looper.
        JSONObject reply = new JSONObject(pumped(() -> source == null ? new Source().apply(given)
                : source.call(Source.class, given)));
        assertTrue(reply.toString(), reply.optBoolean("ok"));
        idle();
        List<TextureView> fresh = textures();
        for (Live earlier : started) fresh.remove(earlier.texture);
        // Fails if the start added no tile or more than one.
        assertEquals(1, fresh.size());
        TextureView texture = fresh.get(0);
        // The listener is called directly with a fresh SurfaceTexture at the view's size, as no
        // hardware layer ever makes one here.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                texture.getWidth(), texture.getHeight());
        Live live = new Live(reply.getString("controller"), reply.getLong("request_id"), texture);
        started.add(live);
        return live;
    }

    /** The presenter's poll: GET /api/live/receiver/status with its controller token. */
    private JSONObject status(Live live) throws Exception {
        return pumped(() -> RelayNetworkClient.json(HERE, "GET", "/api/live/receiver/status", live.controller, null));
    }

    private JSONObject awaitPlaying(Live live) throws Exception {
        // One-element array so the lambda can hand out the last status it read.
        JSONObject[] status = new JSONObject[1];
        await(() -> "playing".equals((status[0] = status(live)).getJSONObject("viewer").optString("state")));
        return status[0];
    }

    /** The room leaves its small window and the tile's controls show, as a tap on the tile does. */
    private static ReceiverControlsView shown(Live live) {
        // bringToFront must report success before the controls are looked up.
        assertTrue(MirrorRoom.bringToFront());
        idle();
        ReceiverControlsView controls = controls(live);
        controls.reveal(true);
        // Advances the main looper 500 ms of its clock so work posted by reveal runs before the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controls;
    }

    private static ReceiverControlsView controls(Live live) {
        // The tile is the texture's parent; the first ReceiverControlsView among its children is
        // returned.
        ViewGroup tile = (ViewGroup) live.texture.getParent();
        for (int i = 0; i < tile.getChildCount(); i++) {
            if (tile.getChildAt(i) instanceof ReceiverControlsView control) return control;
        }
        throw new AssertionError("tile without controls");
    }

    /** Runs work off the main thread (the control server waits for this device's main looper) while pumping it. */
    private static <T> T pumped(Callable<T> work) throws Exception {
        // The work runs on a daemon thread named presenter while the main looper is pumped 10 ms
        // at a time; get rethrows its failure wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(work);
        Thread thread = new Thread(task, "presenter");
        thread.setDaemon(true);
        thread.start();
        while (!task.isDone()) pump(10);
        return task.get();
    }

    private interface Check { boolean ok() throws Exception; }

    private static void await(Check check) throws Exception {
        // Checks every 50 ms of pumping for up to 20 s; an exception from the check ends the wait
        // at once.
        for (long end = System.currentTimeMillis() + 20_000; !check.ok(); pump(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
        }
    }

    /** This device's main looper in real time, as a device runs it. */
    private static void pump(long ms) throws InterruptedException {
        // Each 10 ms sleep is matched by 10 ms of looper time, keeping the looper's clock roughly
        // in step with the wall clock.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Runs only the main looper tasks that are already due, without advancing its clock.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private List<TextureView> textures() { return find(TextureView.class); }

    private <T extends View> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Every root view in the shadow window manager is walked depth first, parents before their
        // children.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View root : windows.getViews()) collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }
}
