package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** A poster is made for a picked video: its first frame is black, so the poster comes from a later one. */
@RunWith(RobolectricTestRunner.class)
public class FlexGoPosterExtractorTest {
    @After public void reset() { DataSource.reset(); }

    private static Bitmap solid(int argb) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(argb);
        return bitmap;
    }

    @Test public void posterSkipsTheBlackOpeningFrame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File video = new File(context.getCacheDir(), "picked.mp4");
        Files.write(video.toPath(), new byte[4096]);
        // The platform retriever can't read files here: Robolectric's stands in for it with what a 64x48, 8 s video gives.
        DataSource.setFileDescriptorTransform((fd, offset) -> "picked");
        DataSource source = DataSource.toDataSource("picked");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        ShadowMediaMetadataRetriever.addFrame(source, 0, solid(0xff000000));
        ShadowMediaMetadataRetriever.addFrame(source, 1_000_000, solid(0xff3080c0));
        List<FlexGoPosterExtractor.Metadata> reported = new ArrayList<>();
        FlexGoPosterExtractor.Result result = FlexGoPosterExtractor.extract(context, Uri.fromFile(video), true,
                new FlexGoPosterExtractor.Request(), reported::add);
        assertEquals("READY", result.state);
        assertEquals("FRAME", result.origin);
        assertEquals(1_000_000, result.timeUs);
        assertNotNull(result.bytes);
        assertEquals(64, reported.get(0).width);
        assertEquals(48, reported.get(0).height);
    }
}
