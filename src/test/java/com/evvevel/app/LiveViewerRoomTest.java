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

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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
 * Live streams from a StreamServer on loopback reach the mirror room the way a peer's
 * /api/live/receiver/start does: RelayPeerLive.begin, MirrorRoom, a tile, a ViewerClient.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewerRoomTest {
    private static final String CODE = "482913";
    // Where the start request came from; the media itself is on loopback.
    private static final String SOURCE = "192.168.77.2";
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

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String[]> owners = new ArrayList<>();
    private final List<TextureView> handed = new ArrayList<>();
    private ServiceController<FlexGoReceiverService> service;
    private StreamServer server;
    private Thread feed;
    private long nextId = 1;

    @Before public void source() throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> out.put(in)));
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(FlexGoReceiverService.class).create();
        server = new StreamServer(CODE, "smart", QUIET, null);
        server.start();
        server.onConfig("main", Wire.json(new JSONObject().put("width", 640).put("height", 360)
                .put("csd0", Base64.encodeToString(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e}, Base64.NO_WRAP))
                .put("csd1", Base64.encodeToString(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce}, Base64.NO_WRAP))));
        feed = new Thread(() -> {
            try {
                for (int i = 0; i < 900 && !Thread.currentThread().isInterrupted(); i++) {
                    boolean key = i % 15 == 0;
                    server.onVideo("main", new byte[] {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) i, 1, 2},
                            key, System.nanoTime() / 1000);
                    if (i % 3 == 0) server.onAudio(new byte[] {1, 2, 3, 4, (byte) i}, System.nanoTime() / 1000);
                    Thread.sleep(33);
                }
            } catch (InterruptedException stopped) { }
        });
        feed.setDaemon(true);
        feed.start();
    }

    @After public void end() {
        feed.interrupt();
        for (String[] owner : owners) RelayPeerLive.stop(owner[0], Long.parseLong(owner[1]));
        server.close();
        service.destroy();
        RelayControlServer.stop();
        ShadowAudioTrack.resetTest();
        idle();
    }

    @Test public void liveStartShowsTile() throws Exception {
        String[] owner = begin("mirror", CODE);
        awaitState(owner, "playing");
        JSONObject status = MirrorRoom.status(owner[0], id(owner));
        assertEquals(1, status.getInt("room_members"));
        assertTrue(status.getLong("decoder_output_frames") > 0);
        assertEquals("VIEWER_REQUESTED", RelayPeerLive.status(owner[0]).getString("state"));
        List<TextureView> tiles = textures();
        assertEquals(1, tiles.size());
        assertEquals(1f, tiles.get(0).getAlpha(), 0f);
    }

    @Test public void wallLayoutCropsTile() throws Exception {
        String[] owner = begin("wall", CODE);
        awaitState(owner, "playing");
        String wallId = MirrorRoom.status(owner[0], id(owner)).getJSONObject("wall_identity").getString("wall_id");
        TextureView texture = textures().get(0);
        assertTrue(texture.getWidth() > 0);
        // This screen shows the left half of the content.
        server.applyWall(new WallLayout.Scene(new WallLayout.Rect(0, 0, 2, 1),
                List.of(new WallLayout.Tile(wallId, new WallLayout.Rect(0, 0, 1, 1), 0))));
        await(() -> MirrorRoom.status(owner[0], id(owner)).opt("wall_revision") instanceof Long);
        Matrix transform = texture.getTransform(new Matrix());
        float[] values = new float[9];
        transform.getValues(values);
        assertNotEquals(1f, values[Matrix.MSCALE_X], 0.01f);
        assertFalse(texture.isOpaque());
    }

    @Test public void twoSourcesShowTwoTilesAndOneCloses() throws Exception {
        String[] first = begin("mirror", CODE), second = begin("mirror", CODE);
        awaitState(first, "playing");
        awaitState(second, "playing");
        assertEquals(2, textures().size());
        assertTrue(RelayPeerLive.stop(first[0], id(first)).getBoolean("ok"));
        idle();
        assertEquals("NOT_OWNED", MirrorRoom.status(first[0], id(first)).getString("state"));
        long frames = MirrorRoom.status(second[0], id(second)).getLong("decoder_output_frames");
        await(() -> MirrorRoom.status(second[0], id(second)).getLong("decoder_output_frames") > frames + 5);
        assertEquals(1, MirrorRoom.status(second[0], id(second)).getInt("room_members"));
        assertEquals(1, textures().size());
    }

    @Test public void liveAudioPlaysMutedPerTile() throws Exception {
        server.onAudioConfig(new byte[] {0x11, (byte) 0x88});
        String[] first = begin("mirror", CODE), second = begin("mirror", CODE);
        awaitState(first, "playing");
        awaitState(second, "playing");
        Set<Object> tracks = ConcurrentHashMap.newKeySet();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        Thread.sleep(500);
        assertTrue(tracks.isEmpty());
        List<ReceiverControlsView> controls = find(ReceiverControlsView.class);
        assertTrue(controls.get(0).isAudioMuted() && controls.get(1).isAudioMuted());
        controls.get(0).reveal(false);
        assertTrue(controls.get(0).performAudioClick());
        await(() -> !tracks.isEmpty());
        Thread.sleep(300);
        assertEquals(1, tracks.size());
    }

    @Test public void wrongCodeOrDeadSourceEndsTile() throws Exception {
        String[] refused = begin("mirror", "111111"), live = begin("mirror", CODE);
        awaitState(live, "playing");
        await(() -> "CLOSED".equals(RelayPeerLive.status(refused[0]).getString("state")));
        assertEquals("VIEWER_TERMINAL", RelayPeerLive.status(refused[0]).getString("reason"));
        server.close();
        await(() -> "CLOSED".equals(RelayPeerLive.status(live[0]).getString("state")));
        assertEquals("VIEWER_TERMINAL", RelayPeerLive.status(live[0]).getString("reason"));
        assertEquals("NOT_OWNED", MirrorRoom.status(live[0], id(live)).getString("state"));
        assertTrue(textures().isEmpty());
    }

    /** A peer controller claims this receiver and starts a live stream from the loopback source. */
    private String[] begin(String mode, String code) throws Exception {
        String owner = RelayControlServer.claimPeerController(mode, SOURCE, false);
        long id = nextId++;
        JSONObject started = RelayPeerLive.begin(owner, new JSONObject().put("host", SOURCE)
                .put("code", code).put("request_id", id).put("mode", mode)
                .put("transport_endpoint", new JSONObject().put("host", "127.0.0.1")
                        .put("port", Wire.PORT).put("generation", 0)), SOURCE);
        assertTrue(started.toString(), started.getBoolean("ok"));
        String[] pair = {owner, Long.toString(id)};
        owners.add(pair);
        idle();
        // TextureView needs a hardware layer for its SurfaceTexture; here the test hands it one.
        for (TextureView texture : textures()) {
            if (!handed.contains(texture)) {
                handed.add(texture);
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                        texture.getWidth(), texture.getHeight());
            }
        }
        return pair;
    }

    private static long id(String[] owner) { return Long.parseLong(owner[1]); }

    private void awaitState(String[] owner, String state) throws Exception {
        System.out.println("DBG textures=" + textures().size() + " " + MirrorRoom.status(owner[0], id(owner)) + " live=" + RelayPeerLive.status(owner[0]));
        await(() -> state.equals(MirrorRoom.status(owner[0], id(owner)).getString("state")));
    }

    private interface Check { boolean ok() throws Exception; }

    private void await(Check check) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (check.ok()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached");
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private List<TextureView> textures() { return find(TextureView.class); }

    private <T extends View> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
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
