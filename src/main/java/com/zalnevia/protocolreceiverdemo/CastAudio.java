/*
 * Decodes a stream of Opus packets on a background thread and plays the PCM through an AudioTrack.
 * Callers push packets with receive into a bounded queue, and the worker polls that queue. From
 * the first frame it builds a MediaCodec decoder and an AudioTrack sized to that frame's channel
 * count, then drains decoded output into the track. reset bumps a generation counter, so queued
 * frames from before it are ignored and the decoder and track are rebuilt; a change in channel
 * count rebuilds them too. close stops the worker and waits up to one second for it.
 */
package com.zalnevia.protocolreceiverdemo;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

final class CastAudio implements AutoCloseable {
    private static final String TAG = "ProtocolDemo";
    private static final int SAMPLE_RATE = 48_000;

    private final Runnable firstOutput;
    /**
     * Holds at most 24 packets; when it is full, receive evicts the oldest so the newest audio is
     * kept.
     */
    private final ArrayBlockingQueue<Frame> frames = new ArrayBlockingQueue<>(24);
    private final Thread worker = new Thread(this::play, "cast-opus");
    private volatile float gain;
    private volatile boolean closed;
    /**
     * Stamped into every frame on arrival; the worker compares it with the generation it is
     * rendering to spot frames queued before a reset.
     */
    private volatile int generation;

    CastAudio(Runnable firstOutput) { 
        this.firstOutput = firstOutput; 
        worker.start(); 
    }

    void gain(float value) { gain = value; }

    /**
     * Packets over 8192 bytes, or any packet after close, are dropped without notice.
     */
    void receive(byte[] data, long timestamp, int channels) {
        if (closed || data.length > 8192) return;
        Frame frame = new Frame(data, timestamp, channels, generation);
        if (!frames.offer(frame)) { 
            frames.poll(); 
            frames.offer(frame); 
        }
    }

    void reset() { 
        // Incrementing before clearing means a frame stamped with the old generation that slips in
        // after the clear still fails the generation check in play.
        generation++; 
        frames.clear(); 
    }

    private void play() {
        MediaCodec codec = null; 
        AudioTrack track = null; 
        int channels = 0; 
        long base = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int renderedGeneration = -1;
        boolean firstRendered = false;
        try {
            while (!closed) {
                // The 50 ms timeout lets the loop recheck closed and the generation, and drain
                // pending output, even when no packets arrive.
                Frame frame = frames.poll(50, TimeUnit.MILLISECONDS);
                // On a channel change, this frame then falls through and rebuilds the decoder and
                // track with its own count; on a generation change, stale frames are skipped.
                if (renderedGeneration != generation || frame != null && frame.channels() != channels) {
                    if (codec != null) { codec.release(); codec = null; }
                    if (track != null) { track.release(); track = null; }
                    firstRendered = false; 
                    renderedGeneration = generation;
                }
                if (frame != null && frame.generation() == renderedGeneration) {
                    if (codec == null) {
                        channels = frame.channels(); 
                        // The first frame's timestamp becomes the zero point, so presentation
                        // times start at 0.
                        base = frame.timestamp();
                        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
                        codec.configure(opusFormat(channels), null, null, 0); 
                        codec.start();
                        track = audioTrack(channels); 
                        track.setVolume(gain); 
                        track.play();
                    }
                    int input = codec.dequeueInputBuffer(5_000);
                    if (input >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(input); 
                        int size;
                        // A packet that does not fit is queued as an empty buffer, so the dequeued
                        // input index is still handed back.
                        if (buffer != null && frame.data().length <= buffer.remaining()) {
                            buffer.put(frame.data());
                            size = frame.data().length;
                        } else {
                            size = 0;
                        }
                        // 32-bit wrapping timestamp delta in 48 kHz units, converted to microseconds
                        long presentation = (((frame.timestamp() - base) & 0xffff_ffffL) * 1_000_000L) / SAMPLE_RATE;
                        // For example, base 0xFFFFFF00 and timestamp 0x00000380 give a masked
                        // delta of 0x480 = 1152 samples, or 1152 × 1,000,000 / 48,000 = 24,000 µs.
                        codec.queueInputBuffer(input, 0, size, presentation, 0);
                    }
                }
                if (codec != null && track != null) {
                    int output; 
                    // A zero timeout drains only ready buffers; any negative status, including a
                    // format change, ends this pass.
                    while ((output = codec.dequeueOutputBuffer(info, 0)) >= 0) {
                        try {
                            ByteBuffer decoded = codec.getOutputBuffer(output);
                            if (decoded != null && info.size > 0) {
                                decoded.position(info.offset); 
                                decoded.limit(info.offset + info.size);
                                int written = track.write(decoded, info.size, AudioTrack.WRITE_BLOCKING);
                                if (written < 0) throw new IOException("AudioTrack write " + written);
                            }
                        } finally { 
                            // Returns the buffer to the codec even when the write throws.
                            codec.releaseOutputBuffer(output, false); 
                        }
                    }
                    // Reapplied on every pass so calls to gain take effect while playing.
                    track.setVolume(gain);
                    int playedFrames = track.getPlaybackHeadPosition();
                    // Runs once per decoder and track lifetime, so it fires again after a reset or
                    // a channel change, on the worker thread.
                    if (!firstRendered && playedFrames > 0) {
                        firstRendered = true; 
                        firstOutput.run();
                        Log.i(TAG, "CAST_OPUS_OUTPUT sample_rate=" + SAMPLE_RATE + " channels=" + channels + " played_frames=" + playedFrames);
                    }
                }
            }
        } catch (InterruptedException error) { 
            Thread.currentThread().interrupt(); 
        } catch (IOException | RuntimeException error) { 
            // Any failure ends the worker for good; later receive calls only fill the queue.
            if (!closed) Log.w(TAG, "CAST_OPUS_FAILURE", error); 
        } finally {
            if (codec != null) codec.release(); 
            if (track != null) track.release();
            frames.clear();
        }
    }

    private static MediaFormat opusFormat(int channels) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, channels);
        // OpusHead identification header: version, channel count, pre-skip, input rate, gain, mapping family
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        // The header is 19 bytes: an 8-byte magic, version 1, the channel count, zero pre-skip,
        // the 48 kHz rate, zero gain and mapping family 0.
        head.put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) channels)
                .putShort((short) 0).putInt(SAMPLE_RATE).putShort((short) 0).put((byte) 0).flip();
        format.setByteBuffer("csd-0", head);
        // Zeroed 8-byte buffers supply the codec delay and seek pre-roll that MediaCodec expects
        // as csd-1 and csd-2.
        format.setByteBuffer("csd-1", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()));
        format.setByteBuffer("csd-2", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()));
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT); 
        return format;
    }

    private static AudioTrack audioTrack(int channels) throws IOException {
        // Any count other than 1 gets a stereo mask, while the decoder is configured with the real
        // count.
        int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minimum = AudioTrack.getMinBufferSize(SAMPLE_RATE, mask, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum < 0) throw new IOException("AudioTrack buffer " + minimum);
        // The buffer is at least the platform minimum or an eighth of a second of 16-bit PCM; for
        // stereo that is 2 × 48,000 × 2 / 8 = 24,000 bytes.
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setChannelMask(mask)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(minimum, channels * SAMPLE_RATE * 2 / 8))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
        // Releases the half-built track before failing so its native resources are not left held.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            throw new IOException("AudioTrack unavailable"); 
        }
        return track;
    }

    @Override
    public void close() {
        // Setting closed before the interrupt makes the worker exit without logging a failure; the
        // codec and track are released in the worker's finally, which may run after close returns
        // if the join times out.
        closed = true; 
        worker.interrupt();
        try { 
            worker.join(1_000); 
        } catch (InterruptedException error) { 
            Thread.currentThread().interrupt();
        }
    }

    private record Frame(byte[] data, long timestamp, int channels, int generation) {
    }
}
