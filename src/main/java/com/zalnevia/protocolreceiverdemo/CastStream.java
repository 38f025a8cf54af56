/*
 * Receives Cast media frames and sends video frames through a bounded queue to one lazily started
 * VP8 decoding thread, which renders onto the channel's output surface. All other frame types go
 * to a CastAudio object that is created on the first non-video frame. The constructor gets the
 * media channel and wires the channel's volume mirror and close callback to this stream and its
 * control. A generation counter lets resetStreams invalidate queued frames and force a new decoder
 * on the next keyframe. close stops work in order: set the flag, interrupt and join the decoder,
 * close the audio, then close the channel.
 */
package com.zalnevia.protocolreceiverdemo;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

final class CastStream implements AutoCloseable {
    private static final String TAG = "MuplexReceiver";
    final ProtocolRuntime.Channel channel;
    final CastControl control;
    /**
     * Holds at most 16 frames; receiveFrame uses offer, so a video frame arriving while the queue
     * is full is dropped rather than blocking the caller.
     */
    private final ArrayBlockingQueue<Frame> frames = new ArrayBlockingQueue<>(16);
    /**
     * Both flags are volatile because the decoder thread reads them while receiver and close
     * threads write them.
     */
    private volatile boolean stopped;
    private volatile int streamGeneration;
    private CastAudio audio;
    private Thread decoder;

    CastStream(ProtocolRuntime runtime, Runnable ready, long readyToken) {
        channel = runtime.mediaChannel(ready);
        control = new CastControl(channel.gate, channel.player, channel.volume, readyToken);
        // Volume changes on the channel are forwarded to gain, so audio follows the channel
        // volume.
        channel.volume.mirrorGain = this::gain;
        channel.closeMirror = control::stopApp;
    }

    /**
     * Synchronized with audio creation and close; before the first audio frame audio is null and
     * the value is dropped, but receiveFrame reapplies the current volume on every audio frame.
     */
    private synchronized void gain(float value) {
        if (audio != null) audio.gain(value);
    }

    /**
     * Starts at most one decoder thread, and never after close, because stopped is set under the
     * same lock.
     */
    private synchronized void startDecoder() {
        if (decoder != null || stopped) return;
        decoder = new Thread(this::decode, "Muplex Cast VP8");
        decoder.start();
    }

    void receiveFrame(byte[] frame, long timestampMs, boolean keyframe, int type) {
        if (stopped) return;
        // Type 0 is video; anything else goes to the audio path.
        if (type == 0) {
            startDecoder();
            // Each frame is tagged with the current generation so the decoder can skip frames
            // queued before a reset.
            frames.offer(new Frame(frame, timestampMs, keyframe, streamGeneration));
            return;
        }
        synchronized (this) {
            if (stopped) return;
            if (audio == null) audio = new CastAudio(() -> channel.ready(true));
            // Level is on a 0–100 scale, so level 75 gives gain 0.75, and muted gives 0.
            audio.gain(channel.volume.muted() ? 0f : channel.volume.level() / 100f);
            audio.receive(frame, timestampMs, type);
        }
    }

    void resetStreams() {
        frames.clear();
        // Frames offered before the increment still carry the old generation, and the decoder
        // discards them.
        streamGeneration++;
        if (audio != null) {
            audio.reset();
        }
    }

    private void decode() {
        var info = new MediaCodec.BufferInfo();
        MediaCodec codec = null;
        int width = 0, height = 0, generation = 0;
        long firstTimestamp = 0;
        try {
            while (!stopped) {
                // The 50 ms timeout lets the loop recheck stopped and drain output even when no
                // input arrives.
                Frame frame = frames.poll(50, TimeUnit.MILLISECONDS);
                // After a reset the codec is released, so decoding resumes only at the next valid
                // keyframe.
                if (generation != streamGeneration) {
                    generation = streamGeneration;
                    if (codec != null) {
                        codec.release();
                        codec = null;
                    }
                }
                if (frame != null && frame.generation != generation) {
                    continue;
                }
                // A codec is created only from a keyframe with a valid header, and recreated only
                // when its size differs; delta frames before that are skipped by the null check
                // below.
                if (frame != null && frame.keyframe && frame.sizeIsValid()) {
                    int nextWidth = frame.width(), nextHeight = frame.height();
                    if (codec == null || width != nextWidth || height != nextHeight) {
                        if (codec != null) codec.release();
                        codec = MediaCodec.createDecoderByType(
                            MediaFormat.MIMETYPE_VIDEO_VP8);
                        codec.configure(MediaFormat.createVideoFormat(
                                MediaFormat.MIMETYPE_VIDEO_VP8,
                                nextWidth, nextHeight),
                            channel.output().surface(), null, 0);
                        codec.start();
                        width = nextWidth;
                        height = nextHeight;
                        channel.output().size(width, height);
                        // The keyframe that configured the codec is the zero point for
                        // presentation times.
                        firstTimestamp = frame.timestamp;
                        Log.i(TAG, "CAST_DECODER " + width + "x" + height);
                    }
                }
                if (codec == null) continue;
                if (frame != null) {
                    int input = codec.dequeueInputBuffer(10000);
                    if (input >= 0) {
                        var pointer = codec.getInputBuffer(input);
                        int size = 0;
                        // A frame that does not fit the input buffer is queued with size 0, so the
                        // buffer still goes back to the codec.
                        if (pointer != null && frame.bytes.length <= pointer.remaining()) {
                            pointer.put(frame.bytes);
                            size = frame.bytes.length;
                        }
                        // 90 kHz RTP clock (wrapping at 32 bits) to microseconds.
                        long pts = ((frame.timestamp - firstTimestamp) & 0xffff_ffffL) * 1000L / 90L;
                        // Example: a frame 45000 ticks after the first gets pts 500000 µs; a
                        // timestamp slightly below the first wraps to a large positive value
                        // instead of going negative.
                        codec.queueInputBuffer(input, 0, size, pts, 0);
                    }
                }
                // Drains every ready output buffer without waiting, rendering it to the surface
                // only when it holds data.
                for (;;) {
                    int index = codec.dequeueOutputBuffer(info, 0);
                    if (index < 0) break;
                    codec.releaseOutputBuffer(index, info.size > 0);
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "CAST_DECODER_FAILED", error);
            // A decoder failure outside shutdown releases the Cast session from the gate.
            if (!stopped) channel.gate.release(Sessions.Kind.CAST, null);
        } finally {
            if (codec != null) codec.release();
            frames.clear();
        }
    }

    /**
     * Idempotent. The join waits at most 1.5 s, then audio and channel are closed regardless.
     */
    @Override public synchronized void close() {
        if (stopped) return;
        stopped = true;
        if (decoder != null) {
            decoder.interrupt();
            try { decoder.join(1500); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (audio != null) audio.close();
        channel.close();
    }

    private static final class Frame {
        final byte[] bytes;
        final long timestamp;
        final boolean keyframe;
        final int generation;
        Frame(byte[] bytes, long timestamp, boolean keyframe, int generation) {
            this.bytes = bytes;
            this.timestamp = timestamp;
            this.keyframe = keyframe;
            this.generation = generation;
        }
        // VP8 keyframe header: start code 9d 01 2a followed by 14-bit width and height.
        boolean sizeIsValid() {
            return bytes.length >= 10 && (bytes[3] & 0xff) == 0x9d
                && (bytes[4] & 0xff) == 0x01 && (bytes[5] & 0xff) == 0x2a
                && width() > 0 && height() > 0;
        }
        /**
         * Example: bytes 6 and 7 of 0x80 and 0x07 give 0x780 = 1920; the 0x3f mask keeps the low 6
         * bits of the second byte.
         */
        int width() {
            return (bytes[6] & 0xff) | ((bytes[7] & 0x3f) << 8);
        }
        int height() {
            return (bytes[8] & 0xff) | ((bytes[9] & 0x3f) << 8);
        }
    }
}
