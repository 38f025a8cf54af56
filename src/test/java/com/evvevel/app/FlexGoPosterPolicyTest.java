package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Which frame becomes a poster, and that every frame not chosen is released. */
public class FlexGoPosterPolicyTest {
    private static int[] frame(int argb) {
        int[] pixels = new int[96 * 96];
        java.util.Arrays.fill(pixels, argb);
        return pixels;
    }

    /** Frames by time: black at 0, nothing scaled at 1 s (full frame instead), content from 2 s. */
    private static class Video implements FlexGoPosterPolicy.Frames<int[]> {
        final List<Integer> released = new ArrayList<>();
        final List<Long> fallbacks = new ArrayList<>();
        @Override public int[] decode(long timeUs) { return timeUs == 0 ? frame(0xff000000) : timeUs < 2_000_000 ? null : frame(0xff3080c0); }
        @Override public int[] fallback(long timeUs) { fallbacks.add(timeUs); return frame(0xffffffff); }
        @Override public boolean useful(int[] pixels) { return FlexGoPosterPolicy.analyze(pixels).hasContent(); }
        @Override public void release(int[] pixels) { released.add(pixels[0]); }
    }

    @Test public void firstUsefulSkipsBlankFramesAndReleasesThem() {
        Video video = new Video();
        FlexGoPosterPolicy.Selection selection = FlexGoPosterPolicy.firstUseful(8_000_000, 100, () -> 0, () -> true, video, true);
        assertEquals("READY", selection.state);
        assertEquals(2_000_000, selection.timeUs);
        assertEquals(0xff3080c0, ((int[]) selection.frame)[0]);
        // A black and a white frame were decoded and handed back; the full frame was asked for only where the scaled one was missing.
        assertEquals(List.of(0xff000000, 0xffffffff), video.released);
        assertEquals(List.of(1_000_000L), video.fallbacks);
        assertEquals(4, selection.attempts);
        // A white frame with a few dark lines still counts as blank; transparent pixels are not seen at all.
        int[] lines = frame(0xffffffff);
        for (int i = 0; i < 96; i++) lines[i] = 0xff000000;
        assertFalse(FlexGoPosterPolicy.analyze(lines).hasContent());
        FlexGoPosterPolicy.Pixels transparent = FlexGoPosterPolicy.analyze(frame(0x003080c0));
        assertEquals(0, transparent.visible);
        assertFalse(transparent.hasContent());
    }

    @Test public void cancellationAndDeadlineStopTheSearch() {
        Video video = new Video();
        long[] now = {0};
        boolean[] active = {true};
        // The clock passes the deadline while the first frame decodes: that frame is released, not returned.
        FlexGoPosterPolicy.Selection late = FlexGoPosterPolicy.firstUseful(8_000_000, 100, () -> now[0]++ * 100, () -> true,
                new Video() { @Override public int[] decode(long timeUs) { return frame(0xff3080c0); } }, true);
        assertEquals("TIMEOUT", late.state);
        assertNull(late.frame);
        FlexGoPosterPolicy.IndexSelection cancelled = FlexGoPosterPolicy.firstUsefulIndex(240, 100, () -> 0, () -> active[0],
                new FlexGoPosterPolicy.IndexedFrames<int[]>() {
                    @Override public int[] decode(int index) { active[0] = index < 30; return frame(index < 30 ? 0xff000000 : 0xff3080c0); }
                    @Override public boolean useful(int[] pixels) { return FlexGoPosterPolicy.analyze(pixels).hasContent(); }
                    @Override public void release(int[] pixels) { video.released.add(pixels[0]); }
                });
        assertEquals("CANCELLED", cancelled.state);
        assertEquals(-1, cancelled.index);
        assertEquals(2, cancelled.attempts);
        assertEquals(List.of(0xff000000, 0xff3080c0), video.released);
        // A full frame and its copy need 8 bytes a pixel plus 4 MB; unknown or over-12-MP sizes never fit.
        assertTrue(FlexGoPosterPolicy.rawFrameFits(1920 * 1080, 1920 * 1080 * 8L + 4_000_000L));
        assertFalse(FlexGoPosterPolicy.rawFrameFits(1920 * 1080, 1920 * 1080 * 8L + 3_999_999L));
        assertFalse(FlexGoPosterPolicy.rawFrameFits(0, Long.MAX_VALUE));
        assertFalse(FlexGoPosterPolicy.rawFrameFits(12_000_001, Long.MAX_VALUE));
        // The track's own rotation wins over the container's; -1 means the track declares none.
        assertEquals(90, FlexGoPosterPolicy.videoTrack("video/avc", 1920, 1080, -1, 90).rotation);
        assertEquals(0, FlexGoPosterPolicy.videoTrack("video/avc", 1920, 1080, 0, 90).rotation);
        assertNull(FlexGoPosterPolicy.videoTrack("audio/mp4a-latm", 1920, 1080, -1, 0));
    }
}
