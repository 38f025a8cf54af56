/*
 * Runs ScreenEncoder against a Robolectric shadow AVC encoder and checks what its listener
 * receives. The shadow codec copies each input buffer to its output. The codec list advertises it
 * under the same name, with surface input and a 320x240 format. The listener keeps the config
 * bytes, appends each quality report's size, and appends K or P for each frame that arrives after
 * the config. The test waits for three frames, closes the encoder, then checks the config's first
 * NAL byte and the recorded order.
 */
package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The privileged display tier: the screen reaches the listener as SPS/PPS, then key frames first. */
@RunWith(RobolectricTestRunner.class)
public class ScreenEncoderTest {
    @Test public void screenEncodesToConfigThenKeyFrame() throws Exception {
        // A codec made by name finds its buffers under that name.
        ShadowMediaCodec.addEncoder("host.avc.encoder", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in)));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240)).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        AtomicReference<byte[]> config = new AtomicReference<>();
        AtomicReference<String> order = new AtomicReference<>("");
        // Any three onVideo calls release the wait; frames that come before the config still count
        // here but are left out of order.
        CountDownLatch frames = new CountDownLatch(3);
        Context context = RuntimeEnvironment.getApplication();
        ScreenEncoder encoder = new ScreenEncoder(context, null, 330, 250, 160, 10, 500, new FirmwareScreenRecordCapture.Listener() {
            @Override public void onConfig(byte[] annexb) { config.set(annexb); }
            @Override public void onVideo(byte[] unit, boolean key, long ptsUs) {
                if (config.get() != null) order.updateAndGet(text -> text + (key ? "K" : "P"));
                frames.countDown();
            }
            @Override public void onPerformance(float fps, int kbps) {}
            @Override public void onQuality(int kbps, String detail, int w, int h) {
                order.updateAndGet(text -> text + w + "x" + h + ":");
            }
            @Override public void onError(String message) {}
        });
        try {
            encoder.start();
            assertTrue(frames.await(10, TimeUnit.SECONDS));
        } finally {
            encoder.close();
        }
        // SPS (type 7) then PPS (type 8), each behind a 4-byte start code.
        byte[] annexb = config.get();
        // 0x67 & 0x1f is 7, so the first NAL after the start code is the SPS.
        assertEquals(0x67, annexb[4] & 0xff);
        // The encoder was asked for 330x250 but must report 320x240 before any frame, and its
        // first two frames after the config must be a key frame and then a delta.
        assertTrue(order.get(), order.get().startsWith("320x240:KP"));
    }
}
