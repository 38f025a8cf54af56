/*
 * Robolectric tests that make a real media file with an external ffmpeg process, import it through
 * RelayControlServer as the cast controller, start local playback, and build whichever activity
 * the started intent names. The owner and id fields are set by cast and read by state and by the
 * playback control and stop calls, so cast must run first in each test. state idles the main
 * looper and polls localStatus until the request leaves OPENING or REQUESTED. The video test fires
 * the VideoView's prepared and completion listeners itself, passing a new MediaPlayer.
 */
package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** This device as a cast target: startLocal opens the picked file in MediaContentActivity and the playback panel's controls reach it. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileCastTest {
    /**
     * A fresh directory for each test, deleted afterwards, holds the generated media.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Controller token from claimCastController; each later server call passes it.
     */
    private String owner;
    /**
     * request_id of the current local start; the playback control and stop calls send it back.
     */
    private long id;

    /**
     * The array has four fixed options, then the caller's source arguments, then the output path.
     * With the image test's seven source arguments it has 12 slots: 0 to 3 fixed, 4 to 10 source,
     * 11 the path. Running these tests needs ffmpeg on the PATH.
     */
    private File media(String name, String... source) throws Exception {
        File file = new File(folder.getRoot(), name);
        String[] command = new String[source.length + 5];
        command[0] = "ffmpeg"; command[1] = "-y"; command[2] = "-loglevel"; command[3] = "error";
        System.arraycopy(source, 0, command, 4, source.length);
        command[command.length - 1] = file.getPath();
        Process process = new ProcessBuilder(command).inheritIO().start();
        // && stops at a timeout, so exitValue, which throws while the process still runs, is only
        // called after ffmpeg has ended; a timeout or a non-zero exit fails the test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0);
        return file;
    }

    /**
     * T lets callers get the concrete activity type, which is only known from the started intent,
     * so the cast to Class<T> is unchecked.
     */
    private <T extends MediaContentActivity> T cast(File file, String extension, String kind, String mode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.retainApplicationContext(app);
        owner = RelayControlServer.claimCastController();
        // The returned name, not the file path, is what startLocal is given to identify the media.
        String name = RelayControlServer.importNativeMedia(owner, new FileInputStream(file), extension, () -> true);
        JSONObject started = RelayControlServer.startLocal(owner, name, kind, null, mode, false);
        id = started.getLong("request_id");
        // Runs the work queued on the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Without the overlay permission there is no small window: the full-screen activity is started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        @SuppressWarnings("unchecked") Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Tries up to 200 times, idling and then sleeping 20 ms each round, and returns the first
     * state that is neither OPENING nor REQUESTED. If the request is still opening after that, the
     * current state is returned, so a stuck open shows as an assertion mismatch instead of a hang.
     */
    private String state() throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String state = RelayControlServer.localStatus(owner).getString("state");
            if (!state.equals("OPENING") && !state.equals("REQUESTED")) return state;
            Thread.sleep(20);
        }
        return RelayControlServer.localStatus(owner).getString("state");
    }

    @Test public void castImageShows() throws Exception {
        // One 320x240 test-pattern frame written as PNG.
        File image = media("picked.png", "-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1");
        MediaContentActivity activity = cast(image, "png", "image", "once");
        assertEquals("IMAGE_LOADED", state());
        assertTrue(MediaContentActivity.receivingContentActive());
        activity.finish();
    }

    @Test public void castVideoLoopsReplaysAndStops() throws Exception {
        // A two-second clip at 15 frames per second in yuv420p.
        File video = media("picked.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-t", "2", "-pix_fmt", "yuv420p");
        MediaContentActivity activity = cast(video, "mp4", "video", "once");
        VideoView view = findVideo(activity.getWindow().getDecorView());
        MediaPlayer player = new MediaPlayer();
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        // The result is ignored; the call only waits until the prepared state has been reported.
        state();
        assertTrue(RelayControlServer.localStatus(owner).getBoolean("video_prepared"));
        assertTrue(view.isPlaying());
        // Loop from the panel: the end starts the video again from 0.
        assertTrue(RelayControlServer.localPlaybackControl(owner, id, "loop", 1, 0, false, 0).optBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        // Moving to 1500 ms first means the later check for position 0 shows the loop really
        // restarted the video.
        view.seekTo(1500);
        shadowOf(view).getOnCompletionListener().onCompletion(player);
        assertEquals(0, view.getCurrentPosition());
        assertTrue(view.isPlaying());
        assertNotEquals("VIDEO_COMPLETED", RelayControlServer.localStatus(owner).getString("state"));
        // Once: the end is reported as completed.
        assertTrue(RelayControlServer.localPlaybackControl(owner, id, "once", 2, 0, false, 0).optBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        view.seekTo(1500);
        shadowOf(view).getOnCompletionListener().onCompletion(player);
        assertEquals("VIDEO_COMPLETED", RelayControlServer.localStatus(owner).getString("state"));
        // Replay seeks to the start and plays; the applied revision goes back to the panel.
        assertTrue(RelayControlServer.localPlaybackControl(owner, id, "replay", 3, 0, false, 0).optBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, RelayControlServer.localStatus(owner).getLong("control_applied_revision"));
        assertEquals(0, view.getCurrentPosition());
        assertTrue(view.isPlaying());
        // Stop closes the window.
        assertTrue(RelayControlServer.stopLocalOwned(owner, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Depth-first search that returns the first VideoView under view, or null.
     */
    private static VideoView findVideo(android.view.View view) {
        if (view instanceof VideoView) return (VideoView) view;
        if (view instanceof android.view.ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                VideoView found = findVideo(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
