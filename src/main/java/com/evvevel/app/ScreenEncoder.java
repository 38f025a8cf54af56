/*
 * Encodes the screen to AVC for one capture run. start() configures the first candidate encoder
 * that accepts a surface-input format and points a mirroring virtual display at the encoder's
 * input surface. It then starts a daemon drain thread, which delivers parameter sets through
 * onConfig before any access unit through onVideo, and reports measured frame rate and bit rate
 * about once a second. requestKeyFrame and setBitrateKbps may come from other threads; they push
 * codec parameters and skip the codec once closed. close() waits up to a second for the drain
 * thread and only then releases display, codec and surface.
 */
package com.evvevel.app;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encodes the shared screen to AVC with a surface-input MediaCodec encoder. The capture draws into
 * the encoder's input surface: a MediaProjection virtual display, or without one the privileged
 * DisplayManager mirror (CAPTURE_VIDEO_OUTPUT). Output reaches the listener on the drain thread through
 * FirmwareScreenRecordCapture's listener, so the service can swap tiers: Annex B SPS/PPS,
 * then access units with System.nanoTime() microsecond timestamps.
 */
final class ScreenEncoder implements AutoCloseable {

    /** Identity token of one encoder output run, carried through fanout admission. */
    static final class FanoutSourceTag {}

    private static final String TAG = "FlexGoScreenEncoder";
    /**
     * Seconds between periodic key frames, passed to the encoder as KEY_I_FRAME_INTERVAL.
     */
    private static final int KEY_INTERVAL_S = 2;
    /**
     * Minimum gap between sync-frame requests; a request inside the gap is dropped, not queued.
     */
    private static final long KEY_REQUEST_SPACING_MS = 300L;

    private final Context context;
    private final MediaProjection projection;
    private final int width, height, dpi, fps;
    private final FirmwareScreenRecordCapture.Listener listener;
    /**
     * Current target in kbps, written by setBitrateKbps from any thread and compared there so
     * repeated values are skipped.
     */
    private volatile int kbps;
    /**
     * Set once by close(). The drain loop checks it between dequeues of at most 10 ms, so it stops
     * soon after close.
     */
    private volatile boolean closed;
    /**
     * Starts at zero, so the first request passes unless elapsedRealtime itself is still under 300
     * ms.
     */
    private volatile long lastKeyRequestMs;
    /**
     * Set by start() to the codec that accepted the format; the drain thread and parameter setters
     * read it.
     */
    private MediaCodec codec;
    private Surface input;
    private VirtualDisplay display;
    /**
     * Frame feeder started only when the encoder gave no input surface; close() stops it before
     * anything else.
     */
    private AutoCloseable hostFrames;
    private Thread drain;
    /**
     * Name of the encoder that accepted the format; empty until then, and passed with every
     * onQuality.
     */
    private String codecName = "";

    ScreenEncoder(Context context, MediaProjection projection, int width, int height, int dpi,
                  int fps, int kbps, FirmwareScreenRecordCapture.Listener listener) {
        this.context = context.getApplicationContext();
        this.projection = projection;
        // AVC macroblocks are 16 pixels; the size rounds down to them, never below one.
        this.width = Math.max(16, width & ~15);
        // For example, 1080 becomes 1072 and 2400 stays 2400; any value under 16, negatives
        // included, becomes 16.
        this.height = Math.max(16, height & ~15);
        // dpi and fps are floored at 1 and kbps at 100, so the format never carries a zero or
        // negative rate.
        this.dpi = Math.max(1, dpi);
        this.fps = Math.max(1, fps);
        this.kbps = Math.max(100, kbps);
        this.listener = listener;
    }

    int width() { return width; }
    int height() { return height; }

    /** Throws when no surface-input AVC encoder can be configured or the display is refused. */
    void start() throws Exception {
        // Candidates are tried in the order the query returns them; the first that configures is
        // kept.
        List<AvcEncoderCandidates.Candidate> candidates = AvcEncoderCandidates.query(width, height, fps);
        if (candidates.isEmpty()) throw new IllegalStateException("NO_SURFACE_AVC_ENCODER");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // MediaFormat takes bits per second, so the kbps target is multiplied by 1000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, kbps * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_INTERVAL_S);
        // A still screen produces no new surface frames; the encoder repeats the last one so
        // viewers keep getting units at least every second.
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1_000_000L);
        Exception last = null;
        // A candidate that fails to create or configure is released before the next is tried, so
        // no codec is left open, and its failure is remembered for rethrowing.
        for (AvcEncoderCandidates.Candidate candidate : candidates) {
            try {
                codec = MediaCodec.createByCodecName(candidate.info.getName());
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codecName = candidate.info.getName();
                break;
            } catch (Exception failure) {
                last = failure;
                if (codec != null) codec.release();
                codec = null;
            }
        }
        if (codec == null) throw last != null ? last : new IllegalStateException("ENCODER_CONFIGURE_FAILED");
        // The input surface must be created after configure and before start, as MediaCodec
        // requires for surface input.
        input = codec.createInputSurface();
        codec.start();
        // The listener learns the target rate, encoder name and rounded size before any output
        // arrives.
        listener.onQuality(kbps, codecName, width, height);
        if (projection != null) {
            display = projection.createVirtualDisplay("FlexGo", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, input, null, null);
        } else {
            DisplayManager displays = context.getSystemService(DisplayManager.class);
            display = displays.createVirtualDisplay("FlexGo", width, height, dpi, input,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR
                            | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);
        }
        // The codec is already started when this throws; the caller's close() releases it.
        if (display == null) throw new IllegalStateException("VIRTUAL_DISPLAY_REFUSED");
        // A host without encoder input surfaces has no screen to draw into it.
        if (input == null) hostFrames = HostScreenCapture.start(codec, width, height, fps);
        // Daemon thread, so a drain still blocked in dequeue does not keep the process alive.
        drain = new Thread(this::drainLoop, "flexgo-screen-encoder");
        drain.setDaemon(true);
        drain.start();
    }

    /** Requests an IDR, at most once per 300 ms. */
    void requestKeyFrame() {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so changes to the wall clock cannot suppress or repeat
        // requests.
        if (now - lastKeyRequestMs < KEY_REQUEST_SPACING_MS) return;
        lastKeyRequestMs = now;
        Bundle parameters = new Bundle();
        parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        setParameters(parameters);
    }

    void setBitrateKbps(int value) {
        // Zero, negative and unchanged values return early, so onQuality reports only real
        // changes.
        if (value <= 0 || value == kbps) return;
        kbps = value;
        Bundle parameters = new Bundle();
        parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, value * 1000);
        setParameters(parameters);
        listener.onQuality(value, codecName, width, height);
    }

    private void setParameters(Bundle parameters) {
        MediaCodec current = codec;
        if (closed || current == null) return;
        // A codec in a bad state throws a RuntimeException here; it is swallowed and that
        // parameter change is lost.
        try { current.setParameters(parameters); } catch (RuntimeException ignored) {}
    }

    private void drainLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long windowStart = SystemClock.elapsedRealtime();
        long windowBytes = 0;
        int windowFrames = 0;
        // Access units that arrive before any parameter set are dropped, so listeners never get
        // video they cannot decode.
        boolean configSent = false;
        try {
            while (!closed) {
                // The 10 ms timeout bounds how long the loop waits before it checks closed again.
                int index = codec.dequeueOutputBuffer(info, 10_000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Some encoders give the parameter sets only in the output format.
                    byte[] config = formatConfig(codec.getOutputFormat());
                    if (!configSent && config != null) { listener.onConfig(config); configSent = true; }
                    continue;
                }
                // Any other negative index, such as try-again-later, carries no buffer and is
                // skipped.
                if (index < 0) continue;
                ByteBuffer buffer = codec.getOutputBuffer(index);
                if (buffer != null && info.size > 0) {
                    byte[] bytes = new byte[info.size];
                    // Position and limit are set explicitly because the encoded bytes sit at
                    // info.offset inside the buffer.
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    buffer.get(bytes);
                    // Codec-config buffers go to onConfig and are left out of the frame and byte
                    // counts.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        listener.onConfig(bytes);
                        configSent = true;
                    } else if (configSent) {
                        listener.onVideo(bytes, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0,
                                info.presentationTimeUs);
                        windowFrames++;
                        windowBytes += bytes.length;
                    }
                }
                // Every dequeued index is released, including empty and config buffers, so the
                // encoder does not run out of output buffers.
                codec.releaseOutputBuffer(index, false);
                long now = SystemClock.elapsedRealtime();
                if (now - windowStart >= 1_000L) {
                    // Bytes times 8 over milliseconds gives kbps. For example, 30 units and 150000
                    // bytes over 1000 ms report 30.0 fps and 150000*8/1000 = 1200 kbps.
                    listener.onPerformance(windowFrames * 1_000f / (now - windowStart),
                            (int) (windowBytes * 8L / (now - windowStart)));
                    windowStart = now;
                    windowFrames = 0;
                    windowBytes = 0;
                }
            }
        } catch (RuntimeException failure) {
            // After close() the codec is stopped and released under the loop, so a failure then is
            // expected and not reported.
            if (!closed) {
                Log.w(TAG, "encoder stopped", failure);
                listener.onError("编码器已停止");
            }
        }
    }

    /** csd-0 and csd-1 of an AVC output format as one Annex B buffer, or null. */
    private static byte[] formatConfig(MediaFormat format) {
        ByteBuffer sps = format.getByteBuffer("csd-0"), pps = format.getByteBuffer("csd-1");
        if (sps == null || pps == null || !sps.hasRemaining() || !pps.hasRemaining()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ByteBuffer part : new ByteBuffer[] {sps, pps}) {
            byte[] bytes = new byte[part.remaining()];
            // A duplicate is read so the output format's own buffer keeps its position.
            part.duplicate().get(bytes);
            // Parameter sets without a start code get the 4-byte one.
            if (bytes.length < 4 || bytes[0] != 0 || bytes[1] != 0
                    || (bytes[2] != 1 && (bytes[2] != 0 || bytes[3] != 1))) out.write(new byte[] {0, 0, 0, 1}, 0, 4);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    @Override public void close() {
        // Only the first call does any work; later calls return at once.
        if (closed) return;
        closed = true;
        try { if (hostFrames != null) hostFrames.close(); } catch (Exception ignored) {}
        Thread thread = drain;
        // A close from the drain thread itself skips the join, which could not finish while that
        // thread is the one waiting.
        if (thread != null && thread != Thread.currentThread()) {
            try { thread.join(1_000L); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        }
        // The display is released before the codec stops, so nothing still renders into the
        // codec's input surface.
        if (display != null) try { display.release(); } catch (RuntimeException ignored) {}
        if (codec != null) {
            try { codec.stop(); } catch (RuntimeException ignored) {}
            try { codec.release(); } catch (RuntimeException ignored) {}
        }
        // The input surface is released last, after the codec that created it.
        if (input != null) input.release();
    }
}
