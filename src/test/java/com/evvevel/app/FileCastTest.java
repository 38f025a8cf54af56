package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evvevel.host.DeviceHost;
import com.evvevel.host.SystemScreens;
import com.zalnevia.flexgo.ui.FlexGoSnapshot;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Casting a picked file between two devices as the app starts them: this JVM is the presenter (device 1),
 * device 2 the receiver. The user's steps go through the home controller as the Compose UI calls it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileCastTest {
    private static final String RECEIVER = "10.77.0.2";
    private static Devices d2;
    private static File folder;
    private ActivityController<MainActivity> main;
    private FlexGoExperienceController home;
    private SystemScreens screens;

    /** On device 2: its room's file tile as the tile reports itself, {} while it shows none. */
    public static class Tile implements Function<String[], String> {
        @Override public String apply(String[] args) {
            try {
                Field slots = MirrorRoom.class.getDeclaredField("SLOTS");
                slots.setAccessible(true);
                for (MirrorRoom.Leases.Lease<?> lease : ((MirrorRoom.Leases<?>) slots.get(null)).all()) {
                    Field actor = lease.value.getClass().getDeclaredField("fileActor");
                    actor.setAccessible(true);
                    if (actor.get(lease.value) instanceof RoomFileActor file) return file.debug().toString();
                }
                return "{}";
            } catch (Exception e) {
                return e.toString();
            }
        }
    }

    /** On device 2: its control server stops ("stop", dropping the peers it served) or starts again. */
    public static class ControlServer implements Function<String[], String> {
        @Override public String apply(String[] args) {
            if (args[0].equals("stop")) RelayControlServer.stop(); else RelayControlServer.start();
            return "{}";
        }
    }

    @BeforeClass public static void start() throws Exception {
        folder = Files.createTempDirectory("picked").toFile();
        // Fades in from black over its first second; a tone plays under it.
        make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10,fade=in:0:10", "-t", "8", "-c:v", "libx264",
                "-profile:v", "baseline", "-pix_fmt", "yuv420p");
        make("still.png", "-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1");
        // Formats that no device decoder reads: the app converts it with FFmpeg.
        make("clip.mkv", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine", "-t", "6",
                "-c:v", "ffv1", "-c:a", "flac");
        d2 = Devices.start(2);
    }

    @AfterClass public static void end() throws Exception {
        if (d2 != null) d2.close();
        for (File made : folder.listFiles()) made.delete();
        folder.delete();
    }

    private static void make(String name, String... source) throws Exception {
        String[] command = new String[source.length + 5];
        command[0] = "ffmpeg"; command[1] = "-y"; command[2] = "-loglevel"; command[3] = "error";
        System.arraycopy(source, 0, command, 4, source.length);
        command[command.length - 1] = new File(folder, name).getPath();
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0);
    }

    @Before public void presenter() throws Exception {
        DeviceHost.avcCodecs();
        DeviceHost.ethernet(RuntimeEnvironment.getApplication());
        screens = new SystemScreens();
        main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // The receiver service MainActivity starts.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(FlexGoReceiverService.class, service).create().startCommand(0, 1);
        home = FlexGoExperienceController.obtain(main.get());
    }

    @After public void close() throws Exception {
        if (home.snapshot().optLong("session_id") > 0) home.onStop();
        await(s -> !"PLAYING".equals(s.optString("page")));
        d2.await(tile -> tile.equals("{}"), 20_000, Tile.class);
        main.pause().stop().destroy();
        // As when the app is swiped away: the next test starts from a fresh home.
        FlexGoExperienceController.exitUserInterface();
    }

    /** Runs this device in real time for ms. */
    private static void run(long ms) throws InterruptedException {
        for (long end = System.nanoTime() + ms * 1_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The presenter's page, as the UI shows it, once it passes. */
    private JSONObject await(Predicate<JSONObject> done) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        for (JSONObject state = home.snapshot(); ; state = home.snapshot()) {
            if (done.test(state)) return state;
            if (System.currentTimeMillis() > end) throw new AssertionError(state + "\nsession " + session() + "\ntile " + d2.call(Tile.class));
            run(100);
        }
    }

    /** The presenter's file session as its coordinator reports it. */
    private JSONObject session() throws Exception {
        Field owner = FlexGoExperienceController.class.getDeclaredField("nativeOwner");
        owner.setAccessible(true);
        return RelayMirrorCoordinator.status((String) owner.get(home));
    }

    /** Device 2's tile, once it passes (this device runs meanwhile). */
    private static JSONObject tile(Predicate<JSONObject> done) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        for (JSONObject tile = new JSONObject(d2.call(Tile.class)); ; tile = new JSONObject(d2.call(Tile.class))) {
            if (done.test(tile)) return tile;
            if (System.currentTimeMillis() > end) throw new AssertionError(tile.toString());
            run(300);
        }
    }

    private static JSONObject player(JSONObject tile) {
        return tile.optJSONObject("player") == null ? new JSONObject() : tile.optJSONObject("player");
    }

    /** Picks the file in the document picker the source button opens, as the device's picker answers. */
    private void pick(String kind, String name) {
        home.onChooseSource(kind);
        screens.started(main, shadowOf(main.get()).getNextStartedActivityForResult().intent);
        screens.pick(new File(folder, name));
    }

    /** Picks the file, selects device 2 once it is listed, casts, and waits for the playback panel. */
    private void cast(String kind, String name) throws Exception {
        pick(kind, name);
        JSONObject state = await(s -> receiver(s) != null);
        home.onToggleDevice(receiver(state).getString("id"));
        home.onCast();
        await(s -> s.optBoolean("playing") && !s.optBoolean("busy"));
    }

    private static JSONObject receiver(JSONObject state) {
        JSONArray peers = state.optJSONArray("peers");
        for (int i = 0; peers != null && i < peers.length(); i++) {
            if (RECEIVER.equals(peers.optJSONObject(i).optString("ip"))) return peers.optJSONObject(i);
        }
        return null;
    }

    @Test public void videoCastPlaysOnTheReceiverInStepWithThePreview() throws Exception {
        cast("VIDEO", "clip.mp4");
        JSONObject tile = tile(t -> player(t).optLong("position_ms") > 1_000);
        assertEquals("VIDEO_PLAYING", tile.getString("state"));
        assertTrue(tile.toString(), player(tile).getString("engine").startsWith("MEDIA3"));
        // Pulled from the presenter's stream server into the receiver's cache.
        assertTrue(tile.toString(), tile.getJSONObject("stream").getBoolean("complete"));
        // The presenter's preview keeps to the receiver's position.
        await(s -> s.optJSONObject("preview") != null && s.optJSONObject("preview").optInt("follows") >= 2
                && s.optJSONObject("preview").optBoolean("current_reference_valid")
                && Math.abs(s.optJSONObject("preview").optLong("current_drift_ms")) < 300);
    }

    @Test public void videoThatNeedsTheSoftwareFallbackPlaysOnTheReceiver() throws Exception {
        cast("VIDEO", "clip.mkv");
        JSONObject tile = tile(t -> player(t).optLong("position_ms") > 1_000);
        assertEquals("FFMPEG_COMPATIBLE_MEDIA3", player(tile).getString("engine"));
        assertTrue(tile.toString(), player(tile).getJSONObject("decoder_counters").getJSONObject("video").getInt("rendered_output_buffer_count") > 0);
    }

    @Test public void playbackPanelLoopsReplaysAndStops() throws Exception {
        cast("VIDEO", "clip.mp4");
        home.onVideoMode("loop");
        tile(t -> player(t).optBoolean("loop"));
        // Looping, the end starts the video again.
        long[] last = {0};
        tile(t -> {
            long position = player(t).optLong("position_ms");
            boolean again = position < last[0] && player(t).optBoolean("playing");
            last[0] = position;
            return again;
        });
        home.onVideoMode("once");
        tile(t -> "VIDEO_COMPLETED".equals(t.optString("state")));
        home.onReplay();
        tile(t -> "VIDEO_PLAYING".equals(t.optString("state")) && player(t).optLong("position_ms") < 3_000);
        home.onStop();
        await(s -> "HOME".equals(s.optString("page")));
        tile(t -> t.length() == 0);
    }

    @Test public void failedReceiverShowsInTheRetryPanelAndRetryRestartsIt() throws Exception {
        cast("VIDEO", "clip.mp4");
        d2.call(ControlServer.class, "stop");
        JSONObject state = await(s -> s.optJSONArray("playback_issues").length() > 0);
        assertEquals(RECEIVER, state.getJSONArray("playback_issues").getJSONObject(0).getString("id"));
        d2.call(ControlServer.class, "start");
        home.onRetryDevice(RECEIVER);
        await(s -> s.optJSONArray("playback_issues").length() == 0 && s.optBoolean("playing"));
        tile(t -> player(t).optBoolean("playing"));
    }

    @Test public void imageCastShowsOnTheReceiver() throws Exception {
        cast("IMAGE", "still.png");
        // Decoded, and drawn while the tile is on screen.
        tile(t -> "IMAGE_LOADED".equals(t.optString("state")) && t.optLong("first_image_draw_elapsed_ns") > 0);
    }

    @Test public void imageSharedFromAnotherAppBecomesTheSourceAndCasts() throws Exception {
        // As Android delivers it to the home on top: paused, the new intent, resumed.
        main.pause().newIntent(SystemScreens.share(new File(folder, "still.png"))).resume();
        // The screen shows the image channel of the dock; the mirror channel (the home's own) keeps no image.
        FlexGoExperienceController mirror = home;
        home = shown();
        JSONObject state = await(s -> receiver(s) != null && s.optInt("source_width") > 0);
        assertEquals("IMAGE", state.getString("source_kind"));
        assertEquals("", mirror.snapshot().getString("source_kind"));
        home.onToggleDevice(receiver(state).getString("id"));
        home.onCast();
        // Decoded, and drawn while the tile is on screen.
        tile(t -> "IMAGE_LOADED".equals(t.optString("state")) && t.optLong("first_image_draw_elapsed_ns") > 0);
    }

    @Test public void videoOpenedWithTheAppAtItsStartBecomesTheSource() throws Exception {
        // The app isn't showing: the open starts its home.
        main.pause().stop().destroy();
        FlexGoExperienceController.exitUserInterface();
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(SystemScreens.document(new File(folder, "clip.mp4")), "video/mp4")).setup().windowFocusChanged(true);
        home = FlexGoExperienceController.obtain(main.get());
        home = shown();
        await(s -> "VIDEO".equals(s.optString("source_kind")));
    }

    /** The dock channel the screen shows. */
    private FlexGoExperienceController shown() throws Exception {
        Field selected = FlexGoExperienceController.class.getDeclaredField("selectedChannel");
        selected.setAccessible(true);
        return (FlexGoExperienceController) selected.get(home);
    }

    @Test public void videoWhoseSizeCantBeReadShowsTheError() throws Exception {
        // No video in it: its size can't be read.
        Files.write(new File(folder, "broken.mp4").toPath(), new byte[4096]);
        pick("VIDEO", "broken.mp4");
        await(s -> "read_content_dimensions_failed".equals(s.optString("error")));
        Field shown = FlexGoExperienceController.class.getDeclaredField("lastPublished");
        shown.setAccessible(true);
        // The text the home shows.
        assertEquals("Could not read the content size", ((FlexGoSnapshot) shown.get(home)).getError());
    }

    @Test public void posterSkipsTheBlackOpeningOfThePickedVideo() throws Exception {
        pick("VIDEO", "clip.mp4");
        JSONObject state = await(s -> !"LOADING".equals(s.optString("poster_state")));
        assertEquals("READY", state.getString("poster_state"));
        assertEquals(1_000_000, state.getLong("poster_time_us"));
        assertTrue(state.getInt("poster_bytes") > 0);
        assertEquals(160, state.getInt("source_width"));
    }
}
