/*
 * Plays a live mono 48 kHz AAC stream. onConfig supplies the decoder configuration, and onFrame
 * queues encoded frames with an optional play-at time on the System.nanoTime clock. A single
 * daemon worker decodes the frames with MediaCodec and writes the PCM to a streaming AudioTrack.
 * The sink starts muted, and the worker runs only while it is unmuted. Muting or closing clears
 * the queue and interrupts the worker, which releases the codec and track as it exits. Worker
 * start and stop happen under lock, while the queue and the volatile flags are read without it.
 */
package com.evvevel.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

final class LiveTcpAudioSink implements AutoCloseable {
    private static final String TAG = "FlexGoLiveAudioSink";
    private static final int SAMPLE_RATE = 48_000;
    private static final int CHANNELS = 1;
    private static final int QUEUE_CAPACITY = 64;
    /**
     * Bounded to 64 frames; onFrame drops the oldest frame when the queue is full instead of
     * blocking the producer.
     */
    private final ArrayBlockingQueue<Packet> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final Object lock = new Object();

    private Thread worker;
    private volatile byte[] csd;
    private volatile boolean closed;
    private volatile boolean muted = true;

    boolean isMuted() {
        return muted;
    }

    /**
     * Each real change of mute state discards queued frames, so playback after unmuting starts
     * from fresh frames, not stale ones.
     */
    void setMuted(boolean shouldMute) {
        synchronized (lock) {
            if (closed || muted == shouldMute) return;
            muted = shouldMute;
            queue.clear();
            if (muted) stopWorkerLocked();
            else ensureWorkerLocked();
        }
    }

    void onConfig(byte[] config) {
        if (closed || config == null || config.length == 0) return;
        // The worker compares config arrays by identity, so each call rebuilds the decoder even
        // when the bytes are equal.
        byte[] copy = config.clone();
        synchronized (lock) {
            csd = copy;
            if (!muted) ensureWorkerLocked();
        }
    }

    void onFrame(byte[] aac, long playAtElapsedNs) {
        // Frames are dropped until a config has arrived, because the decoder cannot be built
        // without one; the frame array is queued as given.
        if (closed || muted || aac == null || aac.length == 0 || csd == null) return;
        Packet packet = new Packet(aac, playAtElapsedNs);
        // Untimed frames are never paced, so dropping one old frame first keeps the queue near 32
        // entries and bounds latency.
        if (playAtElapsedNs == 0 && queue.size() >= QUEUE_CAPACITY / 2) {
            // Untimed packets: drop one old packet once the queue is half full.
            queue.poll();
        }
        if (!queue.offer(packet)) {
            // Queue full: drop the oldest packet to make room.
            queue.poll();
            queue.offer(packet);
        }
    }

    private void ensureWorkerLocked() {
        if (worker != null || closed || muted) return;
        worker = new Thread(this::decodeLoop, "flexgo-live-audio-play");
        worker.setDaemon(true);
        worker.start();
    }

    private void stopWorkerLocked() {
        Thread current = worker;
        worker = null;
        // The interrupt wakes the worker from poll or sleep, and the worker then releases its own
        // codec and track.
        if (current != null) current.interrupt();
    }

    private void decodeLoop() {
        MediaCodec codec = null;
        AudioTrack track = null;
        byte[] usedCsd = null;
        try {
            while (!closed && !muted) {
                byte[] currentCsd = csd;
                if (currentCsd == null) {
                    Thread.sleep(30);
                    continue;
                }
                // A new config array from onConfig, or the first one, tears down and rebuilds both
                // codec and track.
                if (codec == null || currentCsd != usedCsd) {
                    releaseAudio(codec, track);
                    codec = null;
                    track = null;

                    MediaFormat format = MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(currentCsd));
                    codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    codec.configure(format, null, null, 0);
                    codec.start();
                    int minimum = AudioTrack.getMinBufferSize(
                        SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                        .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setBufferSizeInBytes(Math.max(minimum * 2, SAMPLE_RATE / 5))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                    track.play();
                    usedCsd = currentCsd;
                }

                Packet packet = queue.poll(60, TimeUnit.MILLISECONDS);
                if (packet == null) continue;
                if (packet.playAtElapsedNs > 0) {
                    // The worker wakes 20 ms before the target time to leave room for decoding;
                    // frames that are already late are decoded at once.
                    long wait = packet.playAtElapsedNs - System.nanoTime() - 20_000_000L;
                    if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
                }
                // Re-checked after the possibly long sleep, so a mute or close during the wait
                // does not decode one more frame.
                if (closed || muted || Thread.currentThread().isInterrupted()) break;

                // The timeout is 5 ms, since it is given in microseconds; if no input buffer frees
                // up in that time, the frame is dropped.
                int inputIndex = codec.dequeueInputBuffer(5_000);
                if (inputIndex >= 0) {
                    ByteBuffer input = codec.getInputBuffer(inputIndex);
                    if (input != null) {
                        input.clear();
                        input.put(packet.data);
                        codec.queueInputBuffer(
                            inputIndex, 0, packet.data.length, 0, 0);
                    }
                }

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (!closed && !muted) {
                    // Drains all ready output without blocking; format changes and other negative
                    // codes retry the loop, and WRITE_BLOCKING waits until the track takes every
                    // byte.
                    int outputIndex = codec.dequeueOutputBuffer(info, 0);
                    if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;
                    if (outputIndex < 0) continue;
                    ByteBuffer output = codec.getOutputBuffer(outputIndex);
                    if (output != null && info.size > 0) {
                        byte[] pcm = new byte[info.size];
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        output.get(pcm);
                        track.write(pcm, 0, pcm.length, AudioTrack.WRITE_BLOCKING);
                    }
                    codec.releaseOutputBuffer(outputIndex, false);
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception failure) {
            Log.i(TAG, "Live audio playback stopped: " + failure.getMessage());
        } finally {
            releaseAudio(codec, track);
            synchronized (lock) {
                // The field is cleared only if no newer worker has replaced this thread after a
                // mute and unmute.
                if (worker == Thread.currentThread()) worker = null;
            }
        }
    }

    private static void releaseAudio(MediaCodec codec, AudioTrack track) {
        if (codec != null) {
            try {
                // Codec and track are released in separate try blocks, so a failure stopping one
                // still releases the other.
                codec.stop();
                codec.release();
            } catch (RuntimeException ignored) {
            }
        }
        if (track != null) {
            try {
                track.pause();
                track.flush();
                track.stop();
                track.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (closed) return;
            // Setting muted as well makes the worker's loop exit and makes onFrame reject every
            // later frame.
            closed = true;
            muted = true;
            queue.clear();
            stopWorkerLocked();
        }
    }

    private static final class Packet {
        final byte[] data;
        final long playAtElapsedNs;

        Packet(byte[] data, long playAtElapsedNs) {
            this.data = data;
            this.playAtElapsedNs = playAtElapsedNs;
        }
    }
}
