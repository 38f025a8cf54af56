/*
 * Opens the content URI as a file descriptor, hands it to a fresh LibVLC instance and waits for
 * parsing to finish. It then returns the dimensions of the first video track with a usable size.
 * The request is checked before opening and while waiting, and the descriptor stays bound to it
 * for the whole call. The finally block releases the media, the LibVLC instance and the
 * descriptor, in that order.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.IMedia;

/** Reads video dimensions, corrected for sample aspect and rotation, by parsing the media with LibVLC. */
final class VlcMediaMetadata {
    static FlexGoPosterExtractor.Metadata read(Context context, Uri uri, String source,
            FlexGoPosterExtractor.Request request) throws Exception {
        request.check();
        AssetFileDescriptor descriptor = null;
        LibVLC vlc = null;
        Media media = null;
        try {
            VlcNativeLoader.ensureLoaded();
            descriptor = context.getContentResolver().openAssetFileDescriptor(
                uri, "r", request.cancellation);
            if (descriptor == null) throw new IOException("SOURCE_UNAVAILABLE");
            // Bound here and unbound in the finally block before the descriptor is closed.
            request.bind(descriptor);
            vlc = new LibVLC(context.getApplicationContext(), new ArrayList<>(
                Collections.singletonList("--no-video-title-show")));
            media = new Media(vlc, descriptor);
            CountDownLatch done = new CountDownLatch(1);
            media.setEventListener(event -> {
                // Event type 3: parsing state changed.
                if (event.type == Media.Event.ParsedChanged) done.countDown();
            });
            // The parse timeout is the time left before the request deadline, capped at 4000 ms
            // and at least 1 ms: 2500 ms left gives 2500, and a passed deadline gives 1.
            long budget = Math.max(1L, Math.min(4_000L,
                request.deadlineMs - SystemClock.elapsedRealtime()));
            if (!media.parseAsync(0, (int) budget))
                throw new IOException("METADATA_PARSE_REJECTED");
            while (!done.await(80L, TimeUnit.MILLISECONDS)) request.check();
            request.check();
            for (int index = 0; index < media.getTrackCount(); index++) {
                if (!(media.getTrack(index) instanceof IMedia.VideoTrack)) continue;
                IMedia.VideoTrack track = (IMedia.VideoTrack) media.getTrack(index);
                // Sample aspect stretches the stored width: 720x576 with SAR 16:15 reports
                // 768x576; a missing ratio counts as 1.
                double aspect = track.sarNum > 0 && track.sarDen > 0
                    ? (double) track.sarNum / track.sarDen : 1d;
                long width = Math.round(track.width * aspect);
                long height = track.height;
                // Tracks with no size, or with a width too large for an int, are skipped in favour
                // of the next video track.
                if (width <= 0 || width > Integer.MAX_VALUE || height <= 0) continue;
                // Orientations 4 to 7 swap width and height.
                boolean rotated = track.orientation == 4
                    || track.orientation == 5
                    || track.orientation == 6
                    || track.orientation == 7;
                request.diagnostics.videoMetadataOrigin("LIBVLC_VIDEO_TRACK");
                return new FlexGoPosterExtractor.Metadata(
                    source,
                    rotated ? (int) height : (int) width,
                    rotated ? (int) width : (int) height);
            }
            throw new IOException("VIDEO_TRACK_UNAVAILABLE");
        } finally {
            if (media != null) {
                // Release errors are swallowed so the LibVLC instance and the descriptor still get
                // released.
                try { media.setEventListener(null); media.release(); }
                catch (RuntimeException | LinkageError ignored) {}
            }
            if (vlc != null) {
                try { vlc.release(); } catch (RuntimeException | LinkageError ignored) {}
            }
            if (descriptor != null) {
                request.unbind(descriptor);
                descriptor.close();
            }
        }
    }
}
