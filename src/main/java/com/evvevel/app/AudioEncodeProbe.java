/*
 * Captures device playback audio with the usages media, game and unknown through a media
 * projection for a bounded time, encodes it as mono 48 kHz AAC-LC with MediaCodec, and reports a
 * JSON summary. captureEncode checks its preconditions in turn and returns a state code at the
 * first one that fails. Otherwise it feeds recorded PCM to the encoder, and drainEncoder collects
 * the encoded frames and stores codec-specific data in the shared static codecConfig. When frames
 * exist and the input was not silent, decode plays them back through an AAC decoder so the input
 * and decoded levels can be compared.
 */
package com.evvevel.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class AudioEncodeProbe {
    private static final int RATE = 48_000;
    private static final int CHANNELS = 1;
    private static final int BITRATE = 96_000;
    /**
     * Set only by drainEncoder on an output format change and read once after encoding. Being
     * static, it persists across calls, so the value read is the one left by the most recent
     * format change of any call.
     */
    private static volatile byte[] codecConfig;

    private AudioEncodeProbe() {}

    /**
     * durationMs below 300 is raised to 300 for the capture deadline but is reported unchanged as
     * duration_ms. Every return carries a state code, and the finally block releases the recorder
     * and encoder on every path, early returns included.
     */
    static JSONObject captureEncode(int durationMs) {
        JSONObject out = new JSONObject();
        AudioRecord record = null;
        MediaCodec encoder = null;
        try {
            // Playback capture through AudioPlaybackCaptureConfiguration needs API 29 (Q), so
            // older devices stop here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                return out.put("schema", "evvevel-audio-encode/1").put("state", "UNSUPPORTED_API");
            Context context = MainActivity.appContext();
            if (context == null)
                return out.put("schema", "evvevel-audio-encode/1").put("state", "NO_CONTEXT");
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                return out.put("schema", "evvevel-audio-encode/1")
                        .put("state", "RECORD_AUDIO_PERMISSION_REQUIRED");
            }
            MediaProjection projection = ShareService.debugCliProjection();
            if (projection == null)
                return out.put("schema", "evvevel-audio-encode/1").put("state", "NO_PROJECTION");
            AudioPlaybackCaptureConfiguration capture =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();
            int min = AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The floor reuses BITRATE as a byte count. For example, a minimum of 3,840 gives
            // 15,360, so 96,000 bytes is used and pcm holds 48,000 shorts, one second of mono
            // audio.
            int bytes = Math.max(min * 4, BITRATE);
            record = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
                    .setBufferSizeInBytes(bytes)
                    .setAudioPlaybackCaptureConfig(capture).build();
            // A builder that could not set up the recorder is reported as a state rather than
            // thrown.
            if (record.getState() != AudioRecord.STATE_INITIALIZED)
                return out.put("schema", "evvevel-audio-encode/1")
                        .put("state", "RECORD_NOT_INITIALIZED");

            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, RATE, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
            // Each input buffer's capacity bounds how many samples one queue call takes, so a
            // single read may be spread over several input buffers.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            ArrayList<byte[]> frames = new ArrayList<>();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            short[] pcm = new short[bytes / 2];
            // Recording starts only after the encoder is running, so the first read can be queued
            // at once.
            record.startRecording();
            long end = System.nanoTime()
                    + (long) Math.max(300, durationMs) * 1_000_000L;
            long pcmSamples = 0L;
            long pcmEnergy = 0L;
            int peak = 0;
            long pts = 0L;
            // The label lets the inner loop give up on the current read and go straight to the
            // next one.
            capture:
            while (System.nanoTime() < end) {
                int n = record.read(pcm, 0, pcm.length);
                if (n <= 0) continue;
                pcmSamples += n;
                for (int i = 0; i < n; ++i) {
                    // The magnitude is computed in int, so -32768 becomes 32768 and does not wrap
                    // back to a negative short.
                    int magnitude = pcm[i] < 0 ? -pcm[i] : pcm[i];
                    peak = Math.max(peak, magnitude);
                    // Each square is at most 2^30, so the sum of squares stays in a long even for
                    // long captures.
                    pcmEnergy += (long) pcm[i] * pcm[i];
                }
                // Without a usable input buffer the rest of this read is dropped.
                for (int written = 0; written < n; ) {
                    int input = encoder.dequeueInputBuffer(10_000);
                    if (input < 0) continue capture;
                    ByteBuffer buffer = encoder.getInputBuffer(input);
                    if (buffer == null) continue capture;
                    buffer.clear();
                    // Limited both by the free space in the buffer, counted in 16-bit samples, and
                    // by the samples of this read still unqueued.
                    int count = Math.min(buffer.remaining() / 2, n - written);
                    if (count <= 0) continue capture;
                    // The PCM is written as shorts in native order, the layout the encoder expects
                    // for 16-bit input.
                    buffer.order(ByteOrder.nativeOrder());
                    buffer.asShortBuffer().put(pcm, written, count);
                    encoder.queueInputBuffer(input, 0, count * 2, pts, 0);
                    // Timestamps are in microseconds. 1,024 samples advance pts by 1,024,000,000 /
                    // 48,000 = 21,333, and the fraction is dropped each time.
                    pts += (long) count * 1_000_000L / RATE;
                    written += count;
                    // Draining after every queued buffer returns output buffers to the encoder
                    // while capture goes on.
                    drainEncoder(encoder, info, frames);
                }
            }
            record.stop();
            // If no input buffer frees up within 20 ms, end of stream is never signalled, and the
            // drain loop below ends only on its pass limit.
            int input = encoder.dequeueInputBuffer(20_000L);
            if (input >= 0)
                encoder.queueInputBuffer(input, 0, 0, pts,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // drainEncoder does not block and returns true while output is merely not ready. The
            // loop therefore makes up to 200 quick passes and stops early once the end-of-stream
            // buffer has been seen.
            for (int i = 0; i < 200 && drainEncoder(encoder, info, frames); ++i) {
                // drained by the predicate
            }
            // Read once into a local so that decode sees a single value.
            byte[] config = codecConfig;
            long encodedBytes = 0L;
            for (byte[] frame : frames) encodedBytes += frame.length;
            double rms = pcmSamples == 0L
                    ? 0.0
                    : Math.sqrt((double) pcmEnergy / (double) pcmSamples);
            // The bitrate follows from bytes per sample. For example, 12,000 encoded bytes for
            // 48,000 samples (one second) gives 12,000 × 8 × 48,000 / 48,000 = 96,000 bps.
            out.put("schema", "evvevel-audio-encode/1")
                    .put("state", "ENCODED")
                    .put("duration_ms", durationMs)
                    .put("pcm_samples", pcmSamples)
                    .put("pcm_bytes", pcmSamples * 2L)
                    .put("encoded_frames", frames.size())
                    .put("encoded_bytes", encodedBytes)
                    .put("input_rms", Math.rint(rms * 10.0) / 10.0)
                    .put("input_peak", peak)
                    .put("bitrate_bps", pcmSamples == 0L
                            ? 0 : (int) (encodedBytes * 8L * RATE / pcmSamples));
            // A zero peak means the capture was all silence, so the decode check is skipped.
            if (!frames.isEmpty() && peak > 0) {
                out.put("decode", decode(frames, config));
            }
            return out;
        } catch (RuntimeException | IOException | JSONException e) {
            try {
                out.put("state", "FAILED").put("error", e.getClass().getSimpleName());
            } catch (JSONException ignored) {
            }
            return out;
        } finally {
            if (record != null) {
                try { record.release(); } catch (RuntimeException ignored) {}
            }
            if (encoder != null) {
                try {
                    encoder.stop();
                    encoder.release();
                } catch (RuntimeException ignored) {}
            }
        }
    }

    /**
     * Does not block. It pulls every ready output buffer, returns true when none is ready, and
     * returns false after releasing the end-of-stream buffer.
     */
    private static boolean drainEncoder(MediaCodec encoder, MediaCodec.BufferInfo info,
                                        ArrayList<byte[]> frames) {
        for (;;) {
            int output = encoder.dequeueOutputBuffer(info, 0L);
            if (output == MediaCodec.INFO_TRY_AGAIN_LATER) return true;
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The AAC codec-specific data arrives with the new output format. It is copied
                // because the format's buffer belongs to the codec.
                ByteBuffer data = encoder.getOutputFormat().getByteBuffer("csd-0");
                if (data != null) {
                    byte[] copy = new byte[data.remaining()];
                    data.get(copy);
                    codecConfig = copy;
                }
                continue;
            }
            // Other negative status codes carry no buffer index, so they are skipped.
            if (output < 0) continue;
            ByteBuffer buffer = encoder.getOutputBuffer(output);
            if (buffer != null && info.size > 0
                    && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                byte[] copy = new byte[info.size];
                // Position and limit narrow the buffer to the valid region that BufferInfo
                // describes before the bytes are copied.
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                buffer.get(copy);
                frames.add(copy);
            }
            // Every dequeued index is released, even when nothing is copied, so the encoder can
            // reuse the buffer.
            encoder.releaseOutputBuffer(output, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return false;
        }
    }

    /**
     * Each frame goes into its own input buffer with pts 0, after which any ready output is
     * drained. If no input buffer frees up within 10 ms, that frame is skipped. Returns the
     * decoded sample count, RMS and peak, or an error name.
     */
    private static JSONObject decode(ArrayList<byte[]> frames, byte[] config) throws JSONException {
        JSONObject out = new JSONObject();
        MediaCodec decoder = null;
        try {
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, RATE, CHANNELS);
            // Without csd-0 the decoder is configured from rate and channel count alone.
            if (config != null) format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
            decoder.configure(format, null, null, 0);
            decoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long samples = 0L;
            long energy = 0L;
            int peak = 0;
            for (byte[] frame : frames) {
                int input = decoder.dequeueInputBuffer(10_000L);
                if (input >= 0) {
                    ByteBuffer buffer = decoder.getInputBuffer(input);
                    if (buffer != null) {
                        buffer.clear();
                        buffer.put(frame);
                        decoder.queueInputBuffer(input, 0, frame.length, 0L, 0);
                    }
                }
                for (;;) {
                    int output = decoder.dequeueOutputBuffer(info, 0L);
                    // The inner drain stops as soon as no output is ready, and the next frame is
                    // then queued.
                    if (output == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                            || output < 0) continue;
                    ByteBuffer buffer = decoder.getOutputBuffer(output);
                    if (buffer != null) {
                        // Decoded output is read as native-order 16-bit samples, and every short
                        // in the buffer is counted.
                        buffer.order(ByteOrder.nativeOrder());
                        ShortBuffer values = buffer.asShortBuffer();
                        int n = values.remaining();
                        for (int i = 0; i < n; ++i) {
                            short value = values.get();
                            peak = Math.max(peak, value < 0 ? -value : value);
                            energy += (long) value * value;
                            ++samples;
                        }
                    }
                    decoder.releaseOutputBuffer(output, false);
                }
            }
            int input = decoder.dequeueInputBuffer(10_000L);
            if (input >= 0)
                decoder.queueInputBuffer(input, 0, 0, 0L,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // After end of stream, it waits up to 200 times, 10 ms each, for the rest of the
            // output and stops at the end-of-stream buffer.
            for (int i = 0; i < 200; ++i) {
                int output = decoder.dequeueOutputBuffer(info, 10_000L);
                if (output == MediaCodec.INFO_TRY_AGAIN_LATER
                        || output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                        || output < 0) continue;
                // Samples in the end-of-stream buffer itself are not counted.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    decoder.releaseOutputBuffer(output, false);
                    break;
                }
                ByteBuffer buffer = decoder.getOutputBuffer(output);
                if (buffer != null) {
                    buffer.order(ByteOrder.nativeOrder());
                    ShortBuffer values = buffer.asShortBuffer();
                    int n = values.remaining();
                    for (int k = 0; k < n; ++k) {
                        short value = values.get();
                        peak = Math.max(peak, value < 0 ? -value : value);
                        energy += (long) value * value;
                        ++samples;
                    }
                }
                decoder.releaseOutputBuffer(output, false);
            }
            double rms = samples == 0L
                    ? 0.0
                    : Math.sqrt((double) energy / (double) samples);
            // Rounds to one decimal place. An RMS of 123.456 becomes rint(1234.56) / 10 = 123.5.
            out.put("samples", samples).put("rms", Math.rint(rms * 10.0) / 10.0).put("peak", peak);
            return out;
        } catch (RuntimeException | IOException e) {
            // Nothing was put before the failure, so the object holds only the error name.
            return out.put("error", e.getClass().getSimpleName());
        } finally {
            if (decoder != null) {
                try {
                    decoder.stop();
                    decoder.release();
                } catch (RuntimeException ignored) {}
            }
        }
    }
}
