/*
 * start spawns one daemon worker that opens an AudioRecord and configures an AAC-LC encoder. The
 * recorder uses playback capture through MediaProjection when a projection is given, otherwise the
 * remote submix source. The worker then loops, reading 16-bit mono PCM into encoder input buffers,
 * while drain pushes the codec config and encoded frames to the Sink. The volatile running flag is
 * polled by every loop; close clears it and waits briefly for the worker. state is a volatile
 * string that records the latest outcome, such as "running" or a reason like "submix_unavailable";
 * failures set it and end the worker instead of throwing to the caller.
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
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Best-effort playback or submix audio capture, encoded to AAC. */
final class LiveAudioCapture implements AutoCloseable {
    /**
     * Both callbacks run on the worker thread. onAudioConfig gets the encoder's csd-0 bytes when
     * it reports its output format, and onAudioFrame gets each encoded buffer copied out with its
     * presentation time in microseconds.
     */
    interface Sink {
        void onAudioConfig(byte[] audioSpecificConfig);
        void onAudioFrame(byte[] frame, long presentationTimeUs);
    }

    /**
     * These values shape both the recorder and the encoder format; CHANNELS = 1 must agree with
     * the CHANNEL_IN_MONO mask used when opening the recorder.
     */
    static final int SAMPLE_RATE = 48000;
    static final int CHANNELS = 1;
    private static final String TAG = "FlexGoLiveAudio";
    private static final int BITRATE = 96_000;

    private final Context context;
    private final MediaProjection projection;
    private final Sink sink;
    /**
     * Volatile so that close on another thread stops the read, feed and drain loops.
     */
    private volatile boolean running;
    private volatile String state = "idle";
    private Thread worker;

    LiveAudioCapture(Context context, MediaProjection projection, Sink sink) {
        this.context = context.getApplicationContext();
        this.projection = projection;
        this.sink = sink;
    }

    /**
     * Repeated calls while running are ignored; after close has cleared running, another call
     * starts a new worker.
     */
    void start() {
        if (running) return;
        running = true;
        worker = new Thread(this::run, "flexgo-live-audio-capture");
        worker.setDaemon(true);
        worker.start();
    }

    String state() {
        return state;
    }

    private AudioRecord openAudioRecord() {
        int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) return null;
        // Four times the platform minimum but never below 9600 bytes, which is 100 ms of 48 kHz
        // mono 16-bit audio (48000 × 2 × 0.1).
        int bufferBytes = Math.max(minimum * 4, 9600);
        AudioFormat format = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();
        // The projection path needs API 29 and RECORD_AUDIO, and captures only media, game and
        // unknown usages.
        if (projection != null) {
            if (Build.VERSION.SDK_INT < 29) {
                state = "unsupported_api";
                return null;
            }
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                state = "record_audio_permission_missing";
                return null;
            }
            try {
                AudioPlaybackCaptureConfiguration cfg =
                        new AudioPlaybackCaptureConfiguration.Builder(projection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .build();
                AudioRecord record = new AudioRecord.Builder()
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(bufferBytes)
                        .setAudioPlaybackCaptureConfig(cfg).build();
                // A record that failed to initialize is released here so its native resources are
                // freed before state reports the failure.
                if (record.getState() == AudioRecord.STATE_INITIALIZED) return record;
                record.release();
            } catch (RuntimeException ex) {
                Log.i(TAG, "Playback audio capture unavailable: " + ex.getMessage());
            }
            state = "playback_capture_unavailable";
            return null;
        }

        // The submix path proceeds if either permission is granted.
        boolean privileged = context.checkSelfPermission(Manifest.permission.CAPTURE_AUDIO_OUTPUT)
                        == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
        if (!privileged) {
            state = "system_audio_permission_missing";
            return null;
        }
        try {
            AudioRecord record = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.REMOTE_SUBMIX)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(bufferBytes).build();
            if (record.getState() == AudioRecord.STATE_INITIALIZED) return record;
            record.release();
        } catch (RuntimeException ex) {
            Log.i(TAG, "System submix audio unavailable: " + ex.getMessage());
        }
        state = "submix_unavailable";
        return null;
    }

    private void run() {
        AudioRecord record = null;
        MediaCodec codec = null;
        try {
            record = openAudioRecord();
            // close may have run while opening; returning here still lets finally release the
            // record.
            if (record == null || !running) return;
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            record.startRecording();
            state = "running";
            // 1024 samples per read is about 21.3 ms at 48 kHz.
            short[] pcm = new short[1024 * CHANNELS];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Timestamps start from the monotonic clock in microseconds and then advance only by
            // the number of samples queued, not by elapsed time.
            long presentationUs = System.nanoTime() / 1000;
            while (running) {
                int read = record.read(pcm, 0, pcm.length);
                // A zero from read is skipped and the loop reads again; an error code ends capture.
                if (read < 0) {
                    state = "read_error:" + read;
                    Log.i(TAG, "Live audio read failed: " + read);
                    break;
                }
                if (read == 0) continue;
                int offset = 0;
                while (offset < read && running) {
                    // Waits up to 5 ms for an input buffer; if none comes, the rest of this read
                    // is left unqueued and the next read overwrites it.
                    int in = codec.dequeueInputBuffer(5000);
                    if (in < 0) break;
                    ByteBuffer inputBuffer = codec.getInputBuffer(in);
                    if (inputBuffer == null) break;
                    inputBuffer.clear();
                    // count is in samples: the buffer's free bytes halved, capped by the samples
                    // still pending from this read.
                    int count = Math.min(inputBuffer.remaining() / 2, read - offset);
                    if (count <= 0) break;
                    // PCM is written in native byte order as 16-bit values.
                    inputBuffer.order(ByteOrder.nativeOrder());
                    inputBuffer.asShortBuffer().put(pcm, offset, count);
                    codec.queueInputBuffer(in, 0, count * 2, presentationUs, 0);
                    // For 1024 samples this adds 1024 × 1 000 000 / 48000 = 21333 µs, with the
                    // remainder truncated by integer division.
                    presentationUs += count * 1_000_000L / SAMPLE_RATE;
                    offset += count;
                    // Draining after each queued buffer returns output buffers to the codec so
                    // that more input buffers become available.
                    drain(codec, info);
                }
                drain(codec, info);
            }
        } catch (Exception ex) {
            // The exception's simple class name goes into state, so callers can see why capture
            // ended.
            state = "unavailable:" + ex.getClass().getSimpleName();
            Log.i(TAG, "Live audio capture stopped gracefully: " + ex.getMessage());
        } finally {
            // Recorder and codec are each released in their own guard, so a failure releasing one
            // still lets the other be released.
            if (record != null) try { record.stop(); record.release(); } catch (RuntimeException ignored) {}
            if (codec != null) try { codec.stop(); codec.release(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Non-blocking (timeout 0): it loops until no output is ready. A format change forwards csd-0,
     * and any other negative code, such as try-again, ends this pass.
     */
    private void drain(MediaCodec codec, MediaCodec.BufferInfo info) {
        while (running) {
            int out = codec.dequeueOutputBuffer(info, 0);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                ByteBuffer config = codec.getOutputFormat().getByteBuffer("csd-0");
                if (config != null && config.remaining() > 0) {
                    byte[] bytes = new byte[config.remaining()];
                    config.get(bytes);
                    sink.onAudioConfig(bytes);
                }
                continue;
            }
            if (out < 0) break;
            ByteBuffer buffer = codec.getOutputBuffer(out);
            // Buffers flagged as codec config are skipped because the same data was already sent
            // through onAudioConfig.
            if (buffer != null && info.size > 0
                    && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                byte[] bytes = new byte[info.size];
                // Position and limit restrict the read to exactly the encoded bytes the codec
                // reported.
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                buffer.get(bytes);
                sink.onAudioFrame(bytes, info.presentationTimeUs);
            }
            // Every dequeued buffer is returned, including skipped or empty ones, otherwise the
            // codec would run out of output buffers.
            codec.releaseOutputBuffer(out, false);
        }
    }

    /**
     * Waits at most 800 ms and never joins from the worker itself, so the worker may still be
     * finishing after this returns; an interrupt during the wait is restored on the caller's
     * thread.
     */
    @Override
    public void close() {
        running = false;
        Thread t = worker;
        worker = null;
        if (t != null && t != Thread.currentThread()) {
            try { t.join(800); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
        }
    }
}
