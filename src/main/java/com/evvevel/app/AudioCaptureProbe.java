/*
 * Reports whether the app can record audio and measures short recordings, returning only summary
 * numbers as JSON under the "evvevel-audio-probe/1" schema. status only builds and releases a
 * microphone recorder to check that it initializes; capture records the microphone, and
 * playbackCapture records other apps' playback through a MediaProjection taken from ShareService.
 * Both capture methods check the context and RECORD_AUDIO permission, build a 48 kHz mono 16-bit
 * recorder, read until a deadline, then stop and compute sample count, read count, RMS and peak.
 * Failures become a "state" string plus the exception's simple class name instead of a thrown
 * exception.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** Audio capture readiness and capture probes. */
final class AudioCaptureProbe {
    private AudioCaptureProbe() {
    }

    /** Preflight that verifies recorder construction without recording. */
    static JSONObject status() {
        // If a failure happens after the OBSERVED fields are written, the catch overwrites state
        // with UNAVAILABLE but keeps sample_rate, channels and min_buffer_bytes.
        JSONObject out = new JSONObject();
        try {
            Context app = MainActivity.appContext();
            if (app == null) return out.put("schema", "evvevel-audio-probe/1").put("state", "NO_CONTEXT");
            if (app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return out.put("schema", "evvevel-audio-probe/1")
                        .put("state", "RECORD_AUDIO_PERMISSION_REQUIRED");
            }
            // getMinBufferSize returns a negative error code for unsupported parameters; that
            // value is reported as is, and the 48000 floor below still yields a usable size.
            int minimum = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            out.put("schema", "evvevel-audio-probe/1").put("state", "OBSERVED")
                    .put("sample_rate", 48000).put("channels", 1)
                    .put("min_buffer_bytes", minimum);
            AudioRecord record = null;
            try {
                // The buffer is at least 48000 bytes, which is 0.5 s of 16-bit mono at 48 kHz; a
                // minimum of 3840 gives max(7680, 48000) = 48000.
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minimum * 2, 48000));
                // Recording is never started here, so the check costs no audio and only reflects
                // whether construction succeeded.
                out.put("initialized", record.getState() == AudioRecord.STATE_INITIALIZED);
            } finally {
                if (record != null) record.release();
            }
        } catch (RuntimeException | JSONException e) {
            try { out.put("state", "UNAVAILABLE").put("error", e.getClass().getSimpleName()); }
            catch (JSONException ignored) {}
        }
        return out;
    }

    /**
     * Captures playback audio through the debug projection for a bounded
     * window and returns only aggregate metrics.
     */
    static JSONObject playbackCapture(int requestedMillis) {
        JSONObject out = new JSONObject();
        AudioRecord record = null;
        try {
            // Playback capture needs Android 10 (Q) or later, so older devices stop here before
            // any recorder is built.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return out.put("schema", "evvevel-audio-probe/1").put("state", "UNSUPPORTED_API");
            }
            Context app = MainActivity.appContext();
            if (app == null) return out.put("schema", "evvevel-audio-probe/1").put("state", "NO_CONTEXT");
            if (app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return out.put("schema", "evvevel-audio-probe/1")
                        .put("state", "RECORD_AUDIO_PERMISSION_REQUIRED");
            }
            // The projection must already exist; this method never requests one and reports
            // NO_PROJECTION when it is absent.
            MediaProjection projection = ShareService.debugCliProjection();
            if (projection == null) return out.put("schema", "evvevel-audio-probe/1").put("state", "NO_PROJECTION");
            // Only audio tagged with media, game or unknown usage is captured; streams with other
            // usages are not matched.
            AudioPlaybackCaptureConfiguration configuration =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();
            // At least 96000 bytes, one second of 48 kHz mono 16-bit audio, or four times the
            // platform minimum if that is larger.
            int buffer = Math.max(
                    AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT) * 4, 96000);
            record = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(48000)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build())
                    .setBufferSizeInBytes(buffer)
                    .setAudioPlaybackCaptureConfig(configuration)
                    .build();
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                return out.put("schema", "evvevel-audio-probe/1").put("state", "NOT_INITIALIZED");
            }
            // Holds one short per 16-bit sample, so a single read can drain the whole buffer.
            short[] pcm = new short[buffer / 2];
            int reads = 0, peak = 0;
            long samples = 0, sumSquares = 0;
            record.startRecording();
            // Requests below 200 ms are raised to 200 ms, yet duration_ms reports the requested
            // value; multiplying by 1_000_000L keeps the nanosecond sum in long range.
            long deadline = System.nanoTime()
                    + Math.max(200, requestedMillis) * 1_000_000L;
            // The deadline is checked only between reads, and each blocking read asks for a full
            // buffer, so the run can last longer than the deadline.
            while (System.nanoTime() < deadline) {
                int read = record.read(pcm, 0, pcm.length);
                // Zero or negative error returns are retried without counting, so a failing
                // recorder just spins until the deadline.
                if (read <= 0) continue;
                reads++; samples += read;
                for (int index = 0; index < read; index++) {
                    // The short is widened to int before negation, so -32768 becomes 32768 without
                    // overflow.
                    int value = pcm[index] < 0 ? -pcm[index] : pcm[index];
                    if (value > peak) peak = value;
                    // Each square is at most 2^30, so the long sum holds about 8.6 billion
                    // samples, roughly 50 hours at 48 kHz, before overflowing.
                    sumSquares += (long) pcm[index] * pcm[index];
                }
            }
            record.stop();
            // RMS is rounded to one decimal: 1234.567 becomes rint(12345.67) / 10 = 1234.6; zero
            // samples give 0 instead of dividing by zero.
            double rootMean = samples == 0 ? 0d : Math.sqrt((double) sumSquares / samples);
            out.put("schema", "evvevel-audio-probe/1").put("state", "CAPTURED")
                    .put("mode", "playback")
                    .put("duration_ms", requestedMillis)
                    .put("sample_rate", 48000)
                    .put("samples", samples).put("reads", reads)
                    .put("rms", Math.rint(rootMean * 10d) / 10d)
                    .put("peak", peak);
        } catch (RuntimeException | JSONException e) {
            try { out.put("state", "FAILED").put("error", e.getClass().getSimpleName()); }
            catch (JSONException ignored) {}
        } finally {
            if (record != null) {
                // Release errors are swallowed so they cannot replace the CAPTURED or FAILED
                // result already written.
                try { record.release(); } catch (RuntimeException ignored) {}
            }
        }
        return out;
    }

    /** Captures a bounded in-memory microphone window and returns only aggregate metrics. */
    static JSONObject capture(int requestedMillis) {
        JSONObject out = new JSONObject();
        AudioRecord record = null;
        try {
            Context app = MainActivity.appContext();
            if (app == null) return out.put("schema", "evvevel-audio-probe/1").put("state", "NO_CONTEXT");
            if (app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return out.put("schema", "evvevel-audio-probe/1")
                        .put("state", "RECORD_AUDIO_PERMISSION_REQUIRED");
            }
            // Same sizing rule as playback capture: at least 96000 bytes, about one second of
            // audio.
            int buffer = Math.max(AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) * 4, 96000);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                return out.put("schema", "evvevel-audio-probe/1").put("state", "NOT_INITIALIZED");
            }
            short[] pcm = new short[buffer / 2];
            int reads = 0;
            long samples = 0, sumSquares = 0;
            int peak = 0;
            record.startRecording();
            // The floor is 100 ms here rather than 200 ms, and as in playback capture duration_ms
            // echoes the request, not the clamped time.
            long deadline = System.nanoTime() + Math.max(100, requestedMillis) * 1_000_000L;
            while (System.nanoTime() < deadline) {
                int read = record.read(pcm, 0, pcm.length);
                if (read <= 0) continue;
                reads++;
                samples += read;
                for (int index = 0; index < read; index++) {
                    int value = pcm[index] < 0 ? -pcm[index] : pcm[index];
                    if (value > peak) peak = value;
                    sumSquares += (long) pcm[index] * pcm[index];
                }
            }
            record.stop();
            double rootMean = samples == 0 ? 0d : Math.sqrt((double) sumSquares / samples);
            // Unlike playbackCapture, the result carries no "mode" field.
            out.put("schema", "evvevel-audio-probe/1").put("state", "CAPTURED")
                    .put("duration_ms", requestedMillis).put("sample_rate", 48000)
                    .put("samples", samples).put("reads", reads)
                    .put("rms", Math.rint(rootMean * 10d) / 10d).put("peak", peak);
        } catch (RuntimeException | JSONException e) {
            try { out.put("state", "FAILED").put("error", e.getClass().getSimpleName()); }
            catch (JSONException ignored) {}
        } finally {
            if (record != null) {
                try { record.release(); } catch (RuntimeException ignored) {}
            }
        }
        return out;
    }
}
