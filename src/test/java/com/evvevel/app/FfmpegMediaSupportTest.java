/*
 * Drives FfmpegMediaSupport.normalizeVideo and StillImageDecoder.decode with the ffmpeg and
 * ffprobe executables, so both must be on the PATH. A one-second FFV1/FLAC Matroska clip is served
 * through a Robolectric content URI, and the normalized copy must probe as MPEG-4 video at the
 * same 320×240 with AAC audio. A Targa still must then decode through the FFmpeg engine at its
 * 300×200 size.
 */
package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class FfmpegMediaSupportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void convertsAVideoAndDecodesAStillThroughDebianFfmpeg() throws Exception {
        File video = new File(context.getFilesDir(), "clip.mkv");
        // Two lavfi test sources: a 320×240 pattern at 10 frames per second for one second, and a
        // one-second sine tone.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=1",
                "-f", "lavfi", "-i", "sine=duration=1", "-c:v", "ffv1", "-c:a", "flac", video.getPath());
        Uri picked = Uri.parse("content://com.evvevel.test/picked/clip.mkv");
        // The supplier opens a fresh stream each time the resolver opens the URI.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(video);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        File copy = FfmpegMediaSupport.normalizeVideo(context, picked, new CancellationSignal());
        // csv=p=0 prints one line per stream without section names; the audio stream has no width
        // or height, so its line is just "aac".
        assertEquals("mpeg4,320,240\naac\n", run("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name,width,height", "-of", "csv=p=0", copy.getPath()));

        // A Targa image, which the platform decoders do not read, falls through to FFmpeg.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File image = new File(context.getFilesDir(), "still.tga");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=300x200", "-frames:v", "1",
                image.getPath());
        StillImageDecoder.Result still = StillImageDecoder.decode(context, Uri.fromFile(image),
                1L << 24, 150, null);
        assertEquals(Arrays.asList("FFMPEG", 300, 200, 150, 100), Arrays.asList(still.engine,
                still.width, still.height, still.bitmap.getWidth(), still.bitmap.getHeight()));
    }

    private static String run(String... command) throws IOException, InterruptedException {
        // Error output is merged into the output, which is read in full before waiting, so a full
        // pipe cannot stall the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Any nonzero exit fails with the command's output as the message.
        assertEquals(output, 0, process.waitFor());
        return output;
    }
}
