/*
 * Captures the audio other apps are playing through a MediaProjection, encodes it as mono 48 kHz
 * AAC, and sends each encoded frame as a UDP datagram to every viewer address. start checks its
 * preconditions, resets the shared counters, then starts a sender thread and a capture thread.
 * Both threads loop while the shared running flag is set; stop clears the flag and waits briefly
 * for each thread. The capture thread reads PCM, feeds the encoder and offers encoded frames to a
 * bounded queue, which the sender thread empties while also resending the codec config every two
 * seconds. status reports the state and counters as JSON without taking the lock.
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
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so a process has a single capture session; the private constructor prevents
 * instances.
 */
final class LiveAudioTransport {
    /**
     * Destination port on each viewer; the local socket is created unbound, so this is not the
     * port it listens on.
     */
    static final int PORT = 48766;
    /**
     * Used for the AudioRecord, the encoder format and the presentation-time step per sample.
     */
    private static final int RATE = 48000;
    private static final int CHANNELS = 1;

    /**
     * Polled by both loops; cleared by stop, and by run's finally block when capture ends on its
     * own.
     */
    private static volatile boolean running;
    /**
     * Lowercase values are set here and by the capture thread; the uppercase states appear only in
     * start's responses.
     */
    private static volatile String state = "idle";
    private static Thread worker;
    /**
     * Kept across stop and start and reused unless closed; stop does not close it.
     */
    private static DatagramSocket socket;
    private static volatile int packetsSent;
    /**
     * Latest csd-0 from the encoder, replaced on every output format change and read by the sender
     * thread for repeats.
     */
    private static volatile byte[] csdBytes;
    /**
     * True once the one-time config send before the first frame has reached at least one viewer;
     * reset only by start.
     */
    private static volatile boolean csdSent;
    /**
     * -1 means the config has never been repeated, so the first check in sendCsdIfDue sends at
     * once.
     */
    private static volatile long lastCsdMs = -1;

    /**
     * An AAC-LC frame holds 1024 samples, about 21.3 ms at 48 kHz, so 512 frames is roughly 10.9 s
     * of backlog before frames are dropped.
     */
    private static final ArrayBlockingQueue<SendItem> SEND_QUEUE =
            new ArrayBlockingQueue<>(512);
    private static Thread senderThread;
    private static volatile int framesSent;
    private static volatile int packetsFailed;
    private static volatile int configSent;
    /**
     * -1 means no frame has been sent yet; together with firstSendWallMs it anchors pacing to the
     * first frame.
     */
    private static long firstPtsUs = -1;
    private static long firstSendWallMs = -1;
    private static volatile int queueOverflow;
    private static volatile int sendFailures;

    private LiveAudioTransport() {}

    /**
     * Returns a JSON reply at once; the capture itself runs on the worker thread, so STARTING does
     * not mean audio is flowing.
     */
    static synchronized JSONObject start() {
        JSONObject response = new JSONObject();
        try {
            // Replies with the current counters rather than starting a second pair of threads.
            if (running) {
                return status().put("state", "ALREADY_RUNNING");
            }
            if (Build.VERSION.SDK_INT < 29) {
                return response.put("schema", "evvevel-audio-live/1").put("state", "UNSUPPORTED_API");
            }
            Context context = MainActivity.appContext();
            if (context == null) {
                return response.put("schema", "evvevel-audio-live/1").put("state", "NO_CONTEXT");
            }
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                return response.put("schema", "evvevel-audio-live/1")
                        .put("state", "RECORD_AUDIO_PERMISSION_REQUIRED");
            }
            // Checked here so a missing projection is reported synchronously instead of only in
            // the worker's state.
            MediaProjection projection = ShareService.debugCliProjection();
            if (projection == null) {
                return response.put("schema", "evvevel-audio-live/1").put("state", "NO_PROJECTION");
            }
            if (socket == null || socket.isClosed()) {
                socket = new DatagramSocket(null);
            }
            // Set before either thread starts; otherwise both loops would see false and exit
            // immediately.
            running = true;
            state = "starting";
            packetsSent = 0;
            framesSent = 0;
            configSent = 0;
            packetsFailed = 0;
            firstPtsUs = -1;
            firstSendWallMs = -1;
            queueOverflow = 0;
            sendFailures = 0;
            latSumMs = 0;
            latCount = 0;
            latMaxMs = 0;
            csdBytes = null;
            csdSent = false;
            lastCsdMs = -1;
            // Drops frames left over from a previous session so they are not sent with old
            // sequence numbers.
            SEND_QUEUE.clear();
            // Started before the worker so the queue already has a consumer when the first frame
            // is offered.
            senderThread = new Thread(LiveAudioTransport::sendLoop, "flexgo-audio-send");
            senderThread.setDaemon(true);
            senderThread.start();
            worker = new Thread(() -> run(projection), "flexgo-audio-live");
            worker.setDaemon(true);
            worker.start();
            return response.put("schema", "evvevel-audio-live/1")
                    .put("state", "STARTING")
                    .put("port", PORT);
        } catch (RuntimeException | IOException | JSONException error) {
            try {
                return response.put("state", "FAILED")
                        .put("error", error.getClass().getSimpleName());
            } catch (JSONException ignored) {
                return response;
            }
        }
    }

    /**
     * Joins are bounded, so a thread still blocked after the timeout keeps running until it next
     * checks the flag; the socket stays open for reuse.
     */
    static synchronized JSONObject stop() {
        running = false;
        state = "stopped";
        Thread w = worker;
        worker = null;
        if (w != null) {
            try {
                w.join(1500);
            } catch (InterruptedException ignored) {
            }
        }
        Thread sender = senderThread;
        senderThread = null;
        if (sender != null) {
            try {
                sender.join(800);
            } catch (InterruptedException ignored) {
            }
        }
        return status();
    }

    /**
     * Reads volatile fields without the lock, so the counters may come from slightly different
     * moments. For example, latSumMs 300 over latCount 4 reports an average of 75 ms, and -1 when
     * no frame has been sent.
     */
    static JSONObject status() {
        JSONObject response = new JSONObject();
        try {
            return response.put("schema", "evvevel-audio-live/1")
                    .put("state", state)
                    .put("running", running)
                    .put("port", PORT)
                    .put("packets_sent", packetsSent)
                    .put("frames_sent", framesSent)
                    .put("config_sent", configSent)
                    .put("packets_failed", packetsFailed)
                    .put("queue_overflow", queueOverflow)
                    .put("send_failures", sendFailures)
                    .put("capture_to_send_avg_ms", latCount == 0 ? -1 : latSumMs / latCount)
                    .put("capture_to_send_max_ms", latMaxMs);
        } catch (JSONException error) {
            return response;
        }
    }

    /**
     * Repeats start's checks on the worker thread; each failure sets a lowercase state and clears
     * running, which also ends the sender loop.
     */
    private static void run(MediaProjection projection) {
        if (Build.VERSION.SDK_INT < 29) {
            state = "unsupported_api";
            running = false;
            return;
        }
        Context context = MainActivity.appContext();
        if (context == null) {
            state = "no_context";
            running = false;
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            state = "record_audio_permission_required";
            running = false;
            return;
        }
        AudioRecord record = null;
        MediaCodec codec = null;
        try {
            // Only playback tagged with media, game or unknown usage is captured; other usages are
            // excluded.
            AudioPlaybackCaptureConfiguration config
                    = new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();
            // Record buffer: four times the minimum, at least 96000 bytes;
            // can be overridden with the evvevel.audio.recordbuf system property.
            int bufferSize = Math.max(
                    AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT) * 4,
                    96000);
            // Integer.getInteger keeps the computed size when the property is missing or not an
            // integer.
            bufferSize = Integer.getInteger("evvevel.audio.recordbuf", bufferSize);
            record = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build())
                    .setBufferSizeInBytes(bufferSize)
                    .setAudioPlaybackCaptureConfig(config)
                    .build();
            // Returning here still runs the finally block, which releases the recorder and clears
            // running while keeping this state.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                state = "record_not_initialized";
                return;
            }

            // AAC-LC, mono, 96 kbps; the input size cap allows up to 8192 16-bit samples per input
            // buffer.
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, RATE, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            record.startRecording();
            state = "running";

            // Each read takes at most 1024 samples, about 21.3 ms at 48 kHz, not the whole buffer.
            // The buffer size is in bytes, and each 16-bit sample takes two.
            short[] pcm = new short[Math.min(bufferSize / 2, 1024 * CHANNELS)];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Timestamps are in microseconds and advance by the number of samples fed, not by wall
            // time between reads.
            long pts = SystemClock.elapsedRealtimeNanos() / 1000L;
            int sequence = 0;
            while (running) {
                // Returns the number of shorts read; non-positive results skip encoding for this
                // pass.
                int read = record.read(pcm, 0, pcm.length);
                if (read > 0) {
                    int offset = 0;
                    while (offset < read && running) {
                        // Waits up to 5 ms; on timeout the rest of this read is not passed to the
                        // encoder.
                        int input = codec.dequeueInputBuffer(5_000L);
                        if (input < 0) {
                            break;
                        }
                        ByteBuffer inputBuffer = codec.getInputBuffer(input);
                        if (inputBuffer == null) {
                            break;
                        }
                        inputBuffer.clear();
                        // Limited by the buffer's capacity in samples; an input buffer with 16384
                        // bytes free takes 8192 samples, so a 1024-sample read fits in one buffer.
                        int count = Math.min(inputBuffer.remaining() / 2, read - offset);
                        if (count <= 0) {
                            break;
                        }
                        // Writing through a short view does not move inputBuffer's position, which
                        // is why the byte length count * 2 is passed explicitly.
                        inputBuffer.order(ByteOrder.nativeOrder())
                                .asShortBuffer()
                                .put(pcm, offset, count);
                        codec.queueInputBuffer(input, 0, count * 2, pts, 0);
                        // For 1024 samples this adds 1024 * 1000000 / 48000 = 21333 µs; integer
                        // division drops a third of a microsecond.
                        pts += count * 1_000_000L / RATE;
                        offset += count;
                        // Draining after each input keeps encoded output from holding up further
                        // input buffers.
                        sequence = drain(codec, info, sequence);
                    }
                }
                // Drain all pending output; a format change only updates the config.
                while (true) {
                    // A zero timeout makes this non-blocking, so the loop ends as soon as no
                    // output is ready.
                    int index = codec.dequeueOutputBuffer(info, 0L);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // csd-0 carries the AAC decoder config that the receiver needs before it
                        // can decode any frame.
                        ByteBuffer csd = codec.getOutputFormat().getByteBuffer("csd-0");
                        if (csd != null) {
                            byte[] bytes = new byte[csd.remaining()];
                            csd.get(bytes);
                            csdBytes = bytes;
                        }
                        // Keeps draining after a format change, whereas drain() returns at that
                        // point.
                        continue;
                    }
                    if (index < 0) {
                        break;
                    }
                    ByteBuffer output = codec.getOutputBuffer(index);
                    if (output != null && info.size > 0) {
                        byte[] bytes = new byte[info.size];
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        output.get(bytes);
                        // Tried before each frame is queued until one send succeeds, so viewers
                        // get the config ahead of the first frames they can receive.
                        if (sendConfigIfNeeded()) {
                            configSent++;
                        }
                        long now = SystemClock.elapsedRealtime();
                        // sequence++ runs when the item is built, so a rejected frame still uses
                        // up a number: if frame 7 overflows, the next queued frame is 8 and the
                        // receiver sees a gap.
                        if (SEND_QUEUE.offer(new SendItem(bytes, info.presentationTimeUs, sequence++, now))) {
                            lastInputWallMs = SystemClock.elapsedRealtime();
                            framesSent++;
                        } else {
                            queueOverflow++; // sender thread fell behind
                        }
                    }
                    // Every dequeued buffer is released, including empty ones, so the encoder can
                    // reuse it.
                    codec.releaseOutputBuffer(index, false);
                }
            }
        } catch (RuntimeException | IOException error) {
            // The state keeps the exception's class name; the finally block then clears running.
            state = "failed:" + error.getClass().getSimpleName();
        } finally {
            if (record != null) {
                try {
                    record.stop();
                    record.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                } catch (RuntimeException ignored) {
                }
            }
            // Any exit while running is still true clears running. It is reported as "ended" only
            // when no more specific state was set, and never after stop already set "stopped".
            if (!"stopped".equals(state) && running) {
                if ("running".equals(state)) {
                    state = "ended";
                }
                running = false;
            }
        }
    }

    /**
     * Returns the updated sequence because the int is passed by value. Unlike the inline loop in
     * run, it returns on a format change and does not update lastInputWallMs.
     */
    private static int drain(MediaCodec codec, MediaCodec.BufferInfo info, int sequence) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 0L);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                ByteBuffer config = codec.getOutputFormat().getByteBuffer("csd-0");
                if (config != null) {
                    byte[] bytes = new byte[config.remaining()];
                    config.get(bytes);
                    csdBytes = bytes;
                }
                return sequence;
            }
            if (index < 0) {
                return sequence;
            }
            ByteBuffer output = codec.getOutputBuffer(index);
            if (output != null && info.size > 0) {
                byte[] bytes = new byte[info.size];
                output.position(info.offset);
                output.limit(info.offset + info.size);
                output.get(bytes);
                if (sendConfigIfNeeded()) {
                    configSent++;
                }
                long now = SystemClock.elapsedRealtime();
                if (SEND_QUEUE.offer(new SendItem(bytes, info.presentationTimeUs, sequence++, now))) {
                    framesSent++;
                } else {
                    queueOverflow++; // sender thread fell behind
                }
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    /** Capture-to-send latency (ms), averaged + max. */
    private static volatile long lastInputWallMs = -1;
    /**
     * Written only by the sender thread and read by status; each sample is the time from offering
     * to the queue to being taken off it, not from the audio read.
     */
    private static volatile long latSumMs;
    private static volatile long latMaxMs;
    private static volatile long latCount;

    /**
     * Immutable record of one encoded frame; enqueueWallMs uses the same elapsedRealtime clock as
     * the sender's latency check.
     */
    private static final class SendItem {
        final byte[] data;
        final long ptsUs;
        final int seq;
        final long enqueueWallMs;

        SendItem(byte[] data, long ptsUs, int seq, long enqueueWallMs) {
            this.data = data;
            this.ptsUs = ptsUs;
            this.seq = seq;
            this.enqueueWallMs = enqueueWallMs;
        }
    }

    /**
     * Holds a frame until its presentation time, relative to the first
     * frame, has elapsed in real time (waiting at most 50 ms per call),
     * then sends it.
     */
    private static boolean pacedSend(byte[] data, int sequence, long ptsUs) {
        // The first call anchors encoder time to wall time; later frames are scheduled against
        // that pair.
        if (firstPtsUs < 0) {
            firstPtsUs = ptsUs;
            firstSendWallMs = SystemClock.elapsedRealtime();
        }
        // With the first frame at pts 1000000 µs sent at 5000 ms, a frame with pts 1042666 is due
        // at 5042 ms; if now is 5010, the call sleeps 32 ms.
        long dueMs = firstSendWallMs + ((ptsUs - firstPtsUs) / 1000L);
        long now = SystemClock.elapsedRealtime();
        if (dueMs > now) {
            try {
                // Because of the 50 ms cap, a frame more than 50 ms ahead is sent before it is
                // due; an interrupt just ends the wait early.
                Thread.sleep(Math.min(50L, dueMs - now));
            } catch (InterruptedException ignored) {
            }
        }
        // The header timestamp is elapsedRealtime cut to 32 bits, which wraps after about 24.8
        // days of uptime.
        return send(data, 0, sequence, (int) SystemClock.elapsedRealtime());
    }

    /** Periodic redundant-config repair (UDP style, ~2 s), independent of queue. */
    private static void sendCsdIfDue() {
        byte[] csd = csdBytes;
        if (csd == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // lastCsdMs changes only on success, so a failed repeat is retried on the next loop pass,
        // within about 80 ms.
        if (lastCsdMs <= 0 || now - lastCsdMs >= 2000L) {
            if (send(csd, 1, 0, (int) now)) {
                lastCsdMs = now;
                configSent++;
            }
        }
    }

    /** Sends queued frames as they arrive and records their queueing latency. */
    private static void sendLoop() {
        // When running clears, frames still queued are left behind; start clears them before the
        // next session.
        while (running) {
            SendItem item;
            try {
                // The 80 ms bound lets the loop notice stop and keeps the config repeat firing
                // even when no frames arrive.
                item = SEND_QUEUE.poll(80, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            sendCsdIfDue(); // repair even during starvation, not only per-queue
            if (item == null) {
                continue;
            }
            // Shares the pacing anchor with pacedSend; the anchor is reset only by start.
            if (firstPtsUs < 0) {
                firstPtsUs = item.ptsUs;
                firstSendWallMs = SystemClock.elapsedRealtime();
            }
            long now = SystemClock.elapsedRealtime();
            long lat = now - item.enqueueWallMs; // time spent queued
            if (lat >= 0) {
                latSumMs += lat;
                latCount++;
                if (lat > latMaxMs) {
                    latMaxMs = lat;
                }
            }
            // Counts one failure per frame, and only when no target accepted it.
            if (!send(item.data, 0, item.seq, (int) now)) {
                sendFailures++;
            }
        }
    }

    /**
     * Because csdSent is reset only by start, config from a later format change reaches viewers
     * only through the two-second repeat.
     */
    private static boolean sendConfigIfNeeded() {
        byte[] config = csdBytes;
        if (config == null || csdSent) {
            return false;
        }
        csdSent = send(config, 1, 0, 0);
        return csdSent;
    }

    private static boolean send(byte[] payload, int packetType, int sequence, int timestamp) {
        // The target list is fetched on every call, so viewers that join mid-stream receive the
        // next packet.
        List<InetAddress> targets = ShareService.debugViewerAddresses();
        if (targets.isEmpty() || socket == null) {
            return false;
        }
        // Header layout: 'U', 'A', version 1, packet type (0 audio, 1 config), 4-byte sequence,
        // 4-byte timestamp, then the payload.
        byte[] packet = new byte[12 + payload.length];
        packet[0] = 'U';
        packet[1] = 'A';
        packet[2] = 1;
        packet[3] = (byte) packetType;
        // Big-endian: sequence 258 is written as 0, 0, 1, 2.
        packet[4] = (byte) (sequence >>> 24);
        packet[5] = (byte) (sequence >>> 16);
        packet[6] = (byte) (sequence >>> 8);
        packet[7] = (byte) sequence;
        packet[8] = (byte) (timestamp >>> 24);
        packet[9] = (byte) (timestamp >>> 16);
        packet[10] = (byte) (timestamp >>> 8);
        packet[11] = (byte) timestamp;
        System.arraycopy(payload, 0, packet, 12, payload.length);
        boolean sent = false;
        // Sends one datagram per target; packetsSent counts datagrams, and the result is true if
        // any target succeeded.
        for (InetAddress target : targets) {
            try {
                socket.send(new DatagramPacket(packet, packet.length,
                        new InetSocketAddress(target, PORT)));
                packetsSent++;
                sent = true;
            } catch (IOException error) {
                packetsFailed++;
            }
        }
        return sent;
    }

}
