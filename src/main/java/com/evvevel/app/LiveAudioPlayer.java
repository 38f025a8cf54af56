/*
 * Receives UDP datagrams on a fixed port, checks a 12-byte header and passes copies through a
 * bounded queue from a receive thread to a decode thread. The decode thread feeds the AAC payloads
 * to a MediaCodec decoder and writes the 16-bit mono PCM to a streaming AudioTrack. The
 * synchronized start and stop methods create and tear down the socket, the queue and both daemon
 * threads, while status builds a JSON snapshot from volatile fields that the threads write. A
 * config packet must arrive before any audio can be decoded, because its payload is the
 * codec-specific data that the decoder and track are built from. Timing fields tie stream
 * timestamps to the elapsed-realtime clock, and the decode loop later re-anchors them to a video
 * clock once playback has been steady for a while.
 */
package com.evvevel.app;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/** Receives live AAC audio frames over UDP, decodes them and plays them through an AudioTrack. */
final class LiveAudioPlayer {
    private static final int PORT = 48766;
    /**
     * Used for the decoder format and the track, and to turn playback-head frames into
     * milliseconds: 24,000 frames * 1000 / 48,000 = 500 ms.
     */
    private static final int SAMPLE_RATE = 48_000;
    /**
     * Bit 0 of header byte 3; when it is set, the payload is codec-specific data rather than an
     * audio frame.
     */
    private static final int FLAG_CONFIG = 1;
    private static final int AUDIO_PIPELINE_MS = Integer.getInteger("evvevel.audio.pipeline", 200);
    // Added to the first packet's timestamp to form the playback anchor.
    private static final int CLOCK_OFFSET_MS = Integer.getInteger("evvevel.audio.clockOffset", 870);

    /**
     * Not instantiable; all state is static and shared by the two worker threads.
     */
    private LiveAudioPlayer() {}

    /**
     * Opened by start and closed by stop; the receive thread reads it through this static field.
     */
    private static DatagramSocket socket;
    private static Thread worker;
    private static Thread decoderWorker;
    private static volatile boolean running;
    private static volatile String state = "idle";
    private static volatile int packets;
    private static volatile int frames;
    private static volatile int errors;
    private static volatile int underruns;
    private static volatile int duplicates;
    private static volatile int anchors;
    private static volatile boolean reanchored;
    /**
     * -1 means no audio packet has been accepted since start.
     */
    private static volatile int lastSeq = -1;
    /**
     * Stream time at playback head zero. The receive loop sets it once per start, and
     * reanchorIfStable may overwrite it later.
     */
    private static volatile long firstTsMs = -1L;
    private static volatile long firstWallMs = -1L;
    private static volatile int lastTsMs = -1;
    private static volatile boolean playing;
    /**
     * Counts 16-bit samples (PCM bytes / 2); with one mono channel this equals frames.
     */
    private static volatile int decodedSamples;
    /**
     * The default of 9,600 samples is 200 ms at 48 kHz.
     */
    private static final int PREBUFFER_SAMPLES = Integer.getInteger("evvevel.audio.prebuffer", 9_600);
    /**
     * Capacity in packets; once the queue is full, new packets are dropped and counted as errors.
     */
    private static final int INBOX_CAPACITY = 512;
    /** Timestamp of the stream's first non-config packet, before the clock offset is added. */
    private static volatile long rawFirstTsMs = -1L;
    private static volatile int lastUnderrunSeen = -1;
    /**
     * Start of the current no-underrun window, or -1 before the first window.
     */
    private static volatile long stableSinceMs = -1L;
    /**
     * Replaced on each start, so packets left over from an earlier session are not decoded.
     */
    private static ArrayBlockingQueue<byte[]> inbox;
    /** Track currently owned by the decode loop; read by the status helpers. */
    private static volatile android.media.AudioTrack trackRef;
    /** Arrival time of the last packet and the largest gap seen between arrivals. */
    private static volatile long lastArrivalMs = -1L;
    private static volatile long maxGapMs = 0L;

    static synchronized JSONObject start() {
        JSONObject out = new JSONObject();
        try {
            // A second start leaves the existing session untouched and reports its status with
            // this state.
            if (running) return status().put("state", "ALREADY_RUNNING");
            // Created unbound so that address reuse can be enabled before the bind to PORT.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new java.net.InetSocketAddress(PORT));
            try { socket.setReceiveBufferSize(1_048_576); } catch (RuntimeException ignored) {}
            // The 200 ms timeout makes receive return periodically so the loop can re-check
            // running after stop.
            socket.setSoTimeout(200);
            inbox = new java.util.concurrent.ArrayBlockingQueue<>(INBOX_CAPACITY);
            // Set before the threads start, since both loops exit as soon as they see it false.
            running = true;
            state = "starting";
            packets = 0;
            frames = 0;
            decodedSamples = 0;
            errors = 0;
            underruns = 0;
            duplicates = 0;
            lastSeq = -1;
            anchors = 0;
            reanchored = false;
            rawFirstTsMs = -1;
            lastUnderrunSeen = -1;
            stableSinceMs = -1;
            playing = false;
            firstTsMs = -1;
            firstWallMs = -1;
            lastTsMs = -1;
            lastArrivalMs = -1;
            maxGapMs = 0;
            trackRef = null;
            // Both threads are daemons, so they never keep the process alive on their own.
            decoderWorker = new Thread(LiveAudioPlayer::decodeLoop, "flexgo-audio-decode");
            decoderWorker.setDaemon(true);
            decoderWorker.start();
            worker = new Thread(LiveAudioPlayer::receiveLoop, "flexgo-audio-receive");
            worker.setDaemon(true);
            worker.start();
            out.put("schema", "evvevel-audio-live-viewer/1")
                    .put("state", "STARTING")
                    .put("port", PORT);
        } catch (RuntimeException | IOException | JSONException ex) {
            state = "bind_failed:" + ex.getClass().getSimpleName();
            // The socket is closed here only when the failure happened before running was set.
            if (!running && socket != null) socket.close();
            try { out.put("state", state); } catch (JSONException ignored) {}
        }
        return out;
    }

    /**
     * Clearing running first makes both loops leave. The receiver notices within its 200 ms socket
     * timeout, and the decoder after its 100 ms poll plus any decoding work in progress.
     */
    static synchronized JSONObject stop() {
        running = false;
        state = "stopped";
        playing = false;
        Thread dec = decoderWorker;
        Thread rx = worker;
        worker = null;
        decoderWorker = null;
        if (rx != null) {
            // Each join waits at most 1.2 s, and an interrupt just skips the wait.
            try { rx.join(1200); } catch (InterruptedException ignored) {}
        }

        if (dec != null) {
            try { dec.join(1200); } catch (InterruptedException ignored) {}
        }

        // Closed after the joins. If the receiver is still blocked, the close makes receive throw
        // and its loop breaks.
        DatagramSocket s = socket;
        if (s != null) {
            try { s.close(); } catch (RuntimeException ignored) {}
            socket = null;
        }
        return status();
    }

    /**
     * Each field is read separately, so a snapshot may mix values from slightly different moments.
     */
    static JSONObject status() {
        JSONObject out = new JSONObject();
        try {
            out.put("schema", "evvevel-audio-live-viewer/1")
                    .put("state", state)
                    .put("running", running)
                    .put("port", PORT)
                    .put("packets", packets)
                    .put("frames", frames)
                    .put("decoded_samples", decodedSamples)
                    .put("errors", errors)
                    .put("underruns", underruns)
                    .put("playing", playing)
                    .put("duplicates", duplicates)
                    .put("audio_media_ms", currentMediaMs())
                    .put("first_ts_ms", firstTsMs)
                    .put("first_ts_raw_ms", rawFirstTsMs)
                    .put("audio_audible_ms", audibleMs())
                    .put("max_gap_ms", maxGapMs);
            ArrayBlockingQueue<byte[]> q = inbox;
            out.put("backlog", q == null ? 0 : q.size())
                    .put("head_samples", headSamples())
                    .put("track_rate", trackRate())
                    .put("anchors", anchors);
        } catch (JSONException ignored) {}
        return out;
    }

    /** Once playback has run for 800ms without a new underrun, re-anchor the stream
     clock to the video clock published by ViewerClient. Called from the decode loop. */
    private static void reanchorIfStable(android.media.AudioTrack track) {
        if (!playing) return;
        long now = android.os.SystemClock.elapsedRealtime();
        if (underruns != lastUnderrunSeen) { // new underrun: restart the stability clock
            lastUnderrunSeen = underruns;
            stableSinceMs = now;
            return;
        }
        if (stableSinceMs < 0) {
            stableSinceMs = now;
            return;
        }
        if (now - stableSinceMs < 800) return;
        // Needs a video clock reading to anchor to; without one, try again later.
        if (ViewerClient.DEBUG_VIDEO_WALL_NS <= 0 || ViewerClient.DEBUG_VIDEO_MEDIA_US <= 0) return;
        // The anchor is chosen so the audible audio time equals the current video time. For
        // example, a video media time of 10,000,000 us gives 10,000 ms; with 50 ms since that
        // frame and a head of 480,000 frames (10,000 ms), the anchor is 10,000 + 50 - 10,000 = 50,
        // and audibleMs then reports 10,050.
        long videoMediaMs = ViewerClient.DEBUG_VIDEO_MEDIA_US / 1000;
        long videoWallMs = (android.os.SystemClock.elapsedRealtimeNanos() - ViewerClient.DEBUG_VIDEO_WALL_NS) / 1_000_000;
        long audibleMsNow = videoMediaMs + videoWallMs
                - (track.getPlaybackHeadPosition() * 1000L / SAMPLE_RATE);
        firstTsMs = audibleMsNow;
        reanchored = true;
        anchors++;
        stableSinceMs = now; // start the next stability window
    }

    /** Stream time currently audible: the anchor plus the track's playback head, or -1 if unknown. */
    private static long audibleMs() {
        // Local copy, because the decode thread may null trackRef at any moment.
        android.media.AudioTrack t = trackRef;
        if (t == null || firstTsMs < 0) return -1;
        try {
            return firstTsMs + (t.getPlaybackHeadPosition() * 1000L / SAMPLE_RATE);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /** Sample rate of the current track, or -1 if there is none. */
    private static int trackRate() {
        android.media.AudioTrack t = trackRef;
        if (t == null) return -1;
        try {
            return t.getSampleRate();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Frames played by the current track, or -1 when there is no track or the call fails.
     */
    private static long headSamples() {
        android.media.AudioTrack t = trackRef;
        if (t == null) return -1;
        try {
            return t.getPlaybackHeadPosition();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Extrapolates from the first packet's arrival using elapsed time. After a re-anchor, it adds
     * the new anchor to the time since that same first arrival.
     */
    private static long currentMediaMs() {
        if (firstTsMs < 0 || firstWallMs < 0) return -1;
        return firstTsMs + (android.os.SystemClock.elapsedRealtime() - firstWallMs);
    }

    private static void receiveLoop() {
        // A single buffer is reused for every receive, which is why each accepted packet is copied
        // before queueing.
        byte[] buffer = new byte[4096];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (java.net.SocketTimeoutException ignored) {
                continue;
            } catch (IOException ignored) {
                // Any other I/O error, including the one raised when stop closes the socket, ends
                // the loop.
                break;
            }
            int len = packet.getLength();
            // Header layout: bytes 0-1 are 'U','A', byte 3 holds the flags, bytes 4-7 the sequence
            // number and bytes 8-11 the timestamp in ms, both big-endian. Byte 2 is not examined,
            // and the length check guarantees that all 12 bytes are present.
            if (len < 12 || buffer[0] != 'U' || buffer[1] != 'A') {
                errors++;
                continue;
            }
            // Track the largest gap between packet arrivals.
            long nowMs = android.os.SystemClock.elapsedRealtime();
            // The first packet after start has no predecessor, so it records its arrival without
            // measuring a gap.
            if (lastArrivalMs > 0) {
                long gap = nowMs - lastArrivalMs;
                if (gap > maxGapMs) maxGapMs = gap;
            }
            lastArrivalMs = nowMs;
            int flags = buffer[3] & 0xFF;
            int seq = readInt(buffer, 4);
            int tsMs = readInt(buffer, 8);
            // Config packets never set the anchor; only the first audio packet since start does.
            if (firstTsMs < 0 && (flags & FLAG_CONFIG) == 0) {
                rawFirstTsMs = tsMs;
                firstTsMs = tsMs + CLOCK_OFFSET_MS;
                firstWallMs = nowMs;
            }
            lastTsMs = tsMs;
            // Counted before the duplicate check, so packets includes the duplicates that are
            // dropped.
            packets++;
            // Drop an audio packet that repeats the previous sequence number.
            if ((flags & FLAG_CONFIG) == 0) {
                // Only the immediately preceding sequence number is compared, so an older or
                // reordered repeat still passes.
                if (seq == lastSeq) {
                    duplicates++;
                    continue;
                }
                lastSeq = seq;
            }
            byte[] copy = new byte[len];
            System.arraycopy(buffer, 0, copy, 0, len);
            ArrayBlockingQueue<byte[]> q = inbox;
            if (q != null && !q.offer(copy)) errors++; // queue full: packet dropped
        }
    }

    /**
     * Big-endian. The & 0xFF masks stop sign extension, so bytes 00 00 01 2C give 300.
     */
    private static int readInt(byte[] data, int at) {
        return ((data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16)
                | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
    }

    private static void decodeLoop() {
        // The decoder and track are owned by this thread alone; other threads reach the track only
        // through trackRef.
        MediaCodec decoder = null;
        android.media.AudioTrack track = null;
        try {
            while (running) {
                // The 100 ms poll timeout lets the loop re-check running while the queue is empty.
                byte[] packet = inbox.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (packet == null) continue;
                int flags = packet[3] & 0xFF;
                // The payload is everything after the 12-byte header.
                byte[] out = new byte[packet.length - 12];
                System.arraycopy(packet, 12, out, 0, out.length);
                if ((flags & FLAG_CONFIG) != 0) {
                    // Every config packet replaces the decoder and the track.
                    if (decoder != null) {
                        try {
                            decoder.stop();
                            decoder.release();
                        } catch (RuntimeException ignored) {}
                        decoder = null;
                    }
                    if (track != null) {
                        try {
                            track.stop();
                            track.release();
                        } catch (RuntimeException ignored) {}
                        track = null;
                    }
                    // Cleared before the rebuild so the status helpers never call into a released
                    // track.
                    trackRef = null;
                    MediaFormat format = MediaFormat.createAudioFormat(
                            MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(out));
                    decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    decoder.configure(format, null, null, 0);
                    decoder.start();
                    // The requested size is the larger of twice the platform minimum and 9,600
                    // bytes, which is 4,800 mono 16-bit frames or 100 ms.
                    int min = android.media.AudioTrack.getMinBufferSize(SAMPLE_RATE,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    track = new android.media.AudioTrack.Builder()
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(SAMPLE_RATE)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build())
                            .setBufferSizeInBytes(Math.max(min * 2, 9600))
                            .setTransferMode(android.media.AudioTrack.MODE_STREAM)
                            .build();
                    // Publish the new track for the status readers.
                    trackRef = track;
                    state = "running";
                    // A new track starts unplayed, so it prebuffers again before playing.
                    playing = false;
                    continue;
                }
                // Audio that arrives before any config packet cannot be decoded and is dropped.
                if (decoder == null || track == null) {
                    errors++;
                    continue;
                }
                // Waits up to 5 ms for an input buffer. If none comes free, this packet is
                // skipped, but ready output is still drained below.
                int inputIndex = decoder.dequeueInputBuffer(5_000);
                if (inputIndex >= 0) {
                    ByteBuffer input = decoder.getInputBuffer(inputIndex);
                    if (input != null) {
                        input.clear();
                        input.put(out);
                        decoder.queueInputBuffer(inputIndex, 0, out.length, 0, 0);
                    }
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Drains every output buffer that is ready without waiting, stopping at the first
                // try-again result.
                while (true) {
                    int outputIndex = decoder.dequeueOutputBuffer(info, 0);
                    if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                    // Format changes and other negative codes carry no data, so the loop asks for
                    // the next buffer.
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || outputIndex < 0) continue;
                    ByteBuffer decoded = decoder.getOutputBuffer(outputIndex);
                    if (decoded != null && info.size > 0) {
                        byte[] pcm = new byte[info.size];
                        decoded.position(info.offset);
                        decoded.limit(info.offset + info.size);
                        decoded.get(pcm);
                        // Start early if this write would not fit in the unstarted track.
                        if (!playing && decodedSamples + pcm.length / 2 > track.getBufferSizeInFrames()) {
                            track.play();
                            playing = true;
                        }
                        // A short write counts as an error, but the full length is still added to
                        // decodedSamples.
                        if (track.write(pcm, 0, pcm.length, AudioTrack.WRITE_BLOCKING) != pcm.length) errors++;
                        decodedSamples += pcm.length / 2;
                        frames++;
                        // Start playback once enough samples are buffered.
                        if (!playing && decodedSamples >= PREBUFFER_SAMPLES) {
                            track.play();
                            playing = true;
                        }
                        // Copied after each write so reanchorIfStable can see whether a new
                        // underrun occurred.
                        underruns = track.getUnderrunCount();
                        reanchorIfStable(track);
                    }
                    // Every dequeued output buffer is returned to the codec, including empty ones.
                    decoder.releaseOutputBuffer(outputIndex, false);
                }
            }
        } catch (IOException | RuntimeException ex) {
            state = "failed:" + ex.getClass().getSimpleName();
        } catch (InterruptedException ignored) {
            state = "stopped";
        } finally {
            playing = false;
            if (decoder != null) {
                try {
                    decoder.stop();
                    decoder.release();
                } catch (RuntimeException ignored) {}
            }
            if (track != null) {
                try {
                    track.stop();
                    track.release();
                } catch (RuntimeException ignored) {}
            }
            trackRef = null;
            // An exit while running is still true, such as after an exception, leaves state as
            // ended, replacing a failed state set above.
            if (running) state = "ended";
        }
    }
}
