/*
 * Plays AirPlay audio packets: callers push packets tagged with a format type, and one worker
 * thread turns them into 16-bit PCM for an AudioTrack. Raw PCM and ALAC are written straight from
 * the worker, while AAC-ELD (native) and AAC-LC (asynchronous MediaCodec) hand decoded blocks to a
 * second playback thread that batches them before writing. A generation counter links caller and
 * threads: flush bumps it, the worker then releases decoders and track, and anything tagged with
 * an older generation is dropped. push does nothing until start has created a worker, and stop
 * joins that worker, whose exit releases every decoder and the track.
 */
package com.zalnevia.protocolreceiverdemo;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * AirPlay 音频出口。AAC-LC 由 MediaCodec 解码，ALAC 与 AAC-ELD 由 native 解码；
 * 解码得到的 PCM 交给 AudioTrack 播放。
 */
public final class AirPlayAudioSink {
    private static final String TAG = "AudioSink";
    private static final int SAMPLE_RATE = 44_100;
    private static final int ALAC = 2;
    private static final int AAC_LC = 4;
    private static final int AAC_ELD = 8;
    /**
     * Starts muted, so nothing is audible until setLocalMuted(false); samples are still decoded
     * and written, only the track volume is 0.
     */
    private volatile boolean localMuted = true;
    /**
     * Linear gain from setVolume, always in (0, 1]; applied to the track at the next write.
     */
    private volatile float gain = 1f;
    /**
     * Run after every successful write while the track is playing, on whichever thread did the
     * write.
     */
    volatile Runnable audibleMedia;
    private Worker worker;

    public void setLocalMuted(boolean muted) {
        localMuted = muted;
    }

    /**
     * Any running worker is stopped and joined first, so at most one worker exists; the new one
     * starts with an empty queue and generation 0.
     */
    public synchronized void start() {
        stop();
        worker = new Worker();
        worker.start();
    }

    public synchronized void stop() {
        Worker old = worker;
        if (old == null) return;
        // Clearing active and interrupting wakes the worker from its queue poll or sleeps; its
        // finally block then calls reset, which releases codecs, the playback thread and the track
        // before the join returns.
        old.active = false;
        old.interrupt();
        joinWorker(old);
        worker = null;
    }

    /**
     * Waits until the thread has really ended even if the caller is interrupted meanwhile, then
     * restores the caller's interrupt flag instead of swallowing it.
     */
    private static void joinWorker(Thread worker) {
        boolean interrupted = false;
        while (worker.isAlive()) {
            try {
                worker.join();
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Empty packets and packets over 65,535 bytes are ignored; when the 512-slot queue is full the
     * packet is dropped and counted in drops rather than blocking the caller.
     */
    public synchronized void push(byte[] audio, int type) {
        Worker current = worker;
        if (current == null || audio.length == 0 || audio.length > 65_535) return;
        if (!current.queue.offer(new Packet(audio, type, worker.generation))) {
            worker.drops++;
        }
    }

    /**
     * Old packets are cleared here, and anything already polled carries the old generation and is
     * skipped; the worker notices the new generation on its next loop and calls reset, so decoders
     * and track start fresh.
     */
    public synchronized void flush() {
        Worker current = worker;
        if (current == null) return;
        current.generation++;
        current.queue.clear();
        current.drops = 0;
    }

    private final class Worker extends Thread {
        /**
         * Bounded input queue filled by push; at most 512 packets wait for decoding.
         */
        final ArrayBlockingQueue<Packet> queue = new ArrayBlockingQueue<>(512);
        volatile boolean active = true;
        /**
         * Written only under the sink's lock by flush; the threads compare it with
         * currentGeneration to detect a flush.
         */
        volatile int generation;
        int type = -1;
        /**
         * Generation the worker has caught up with; packets and PCM blocks from any other
         * generation are discarded.
         */
        int currentGeneration;
        /**
         * Shared decode output for ALAC and AAC-ELD; ELD output is copied before being queued
         * because the next decode reuses this array.
         */
        byte[] pcm = new byte[8192];
        AudioTrack track;
        int rate;
        int channels;
        long lastLog;
        volatile long drops;
        /**
         * Zeroed by reset and reported in the periodic log line.
         */
        volatile long pcmDrops;
        int peak;
        long windowFrames;
        long risingCrossings;
        int lastSample;
        long alac;
        long eld;
        MediaCodec aac;
        AacCallbacks callbacks;
        int aacRate;
        int aacChannels;
        long inputSamples;
        HandlerThread codecEvents;
        AacPlayback aacPlayback;
        long decodeNanos;
        long packets;
        long errors;
        float appliedGain;
        /**
         * Bytes written while the track is not yet playing; compared with the start level to
         * decide when to call play.
         */
        int buffered;

        Worker() {
            super("AirPlayAudio");
        }

        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                while (active) {
                    // The 15 ms timeout keeps the loop turning without input, so flushes are
                    // noticed and pending AAC-LC output is drained even when no packets arrive.
                    Packet packet = queue.poll(15, TimeUnit.MILLISECONDS);
                    if (currentGeneration != generation) {
                        reset();
                        currentGeneration = generation;
                    }
                    if (packet != null && packet.generation == currentGeneration) {
                        consume(packet);
                    }
                    if (aac != null) drainAac();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                reset();
            }
        }

        /**
         * A change of packet type closes the previous decoder and track and opens the decoder for
         * the new type; any IOException or RuntimeException releases the codec and forgets the
         * type.
         */
        void consume(Packet packet) throws InterruptedException {
            try {
                if (type != packet.type) {
                    reset();
                    type = packet.type;
                    if (type == ALAC) alac = openAlac();
                    if (type == AAC_ELD) {
                        eld = openEld();
                        // A zero handle means the native decoder could not be created; throwing
                        // sends the packet to the catch block, which counts the error.
                        if (eld == 0) throw new IOException("AAC-ELD decoder");
                        aacPlayback = new AacPlayback();
                        aacPlayback.start();
                    }
                    if (type == AAC_LC) {
                        MediaFormat format =
                                MediaFormat.createAudioFormat(
                                        MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 2);
                        format.setInteger(MediaFormat.KEY_PRIORITY, 0);
                        format.setInteger(
                                MediaFormat.KEY_AAC_PROFILE,
                                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                        // 44100 Hz、立体声 AAC-LC 的 AudioSpecificConfig。
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0x12, 0x10}));
                        aac = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                        // MediaCodec callbacks are delivered on this dedicated thread and only
                        // fill concurrent queues, which the worker then polls.
                        codecEvents = new HandlerThread("AirPlayAacEvents", Process.THREAD_PRIORITY_AUDIO);
                        codecEvents.start();
                        callbacks = new AacCallbacks();
                        aac.setCallback(callbacks, new Handler(codecEvents.getLooper()));
                        aac.configure(format, null, null, 0);
                        aac.start();
                        aacRate = SAMPLE_RATE;
                        aacChannels = 2;
                        aacPlayback = new AacPlayback();
                        aacPlayback.start();
                    }
                }
                int pcmLength = 0;
                // Raw packets must contain whole 16-bit stereo frames: 4 bytes per frame, so a
                // 4,093-byte packet is rejected and counted as an error.
                if (type == 0 || type == 1 || type == ALAC) {
                    // ALAC 解码到 pcm；其余类型的包本身就是 PCM。
                    byte[] source = type == ALAC ? pcm : packet.data;
                    pcmLength = type == ALAC ? decodeAlac(alac, packet.data, pcm) : source.length;
                    if (pcmLength == 0 || (pcmLength & 3) != 0) {
                        errors++;
                        return;
                    }
                    ensureTrack(SAMPLE_RATE, 2);
                    write(source, pcmLength);
                } else if (type == AAC_ELD && eld != 0) {
                    long decodeStart = System.nanoTime();
                    int decoded = decodeEld(eld, packet.data, pcm);
                    decodeNanos += System.nanoTime() - decodeStart;
                    packets++;
                    if (decoded <= 0) {
                        errors++;
                    } else {
                        // 交给输出线程写入 AudioTrack，解码线程不在写入上阻塞。
                        aacPlayback.enqueue(new PcmBlock(
                                Arrays.copyOf(pcm, decoded), SAMPLE_RATE, 2));
                    }
                } else if (aac != null) {
                    while (true) {
                        Integer input = callbacks.inputs.poll();
                        if (input != null) {
                        ByteBuffer buffer = aac.getInputBuffer(input);
                        buffer.clear();
                        // A packet larger than the codec's input buffer is not split; an empty
                        // input is queued instead and counted as an error.
                        int count = packet.data.length <= buffer.remaining() ? packet.data.length : 0;
                        if (count == 0) errors++;
                        buffer.put(packet.data, 0, count);
                        aac.queueInputBuffer(
                                input,
                                0,
                                count,
                                inputSamples * 1_000_000L / SAMPLE_RATE,
                                0);
                        // The timestamp advances by one frame of samples per packet; with 1024
                        // samples at 44,100 Hz the second packet is stamped 1024 × 1,000,000 /
                        // 44,100 = 23,219 µs.
                        inputSamples += type == AAC_ELD ? 480 : 1024;
                            return;
                        }
                        // A stop or flush ends the wait for an input buffer; the packet is
                        // abandoned.
                        if (!active || generation != currentGeneration) return;
                        // 没有空闲输入 Buffer 时先取走输出，再短暂等待，不丢帧。
                        drainAac();
                        if (aac == null) return;
                        Thread.sleep(1);
                    }
                }
            } catch (IOException | RuntimeException e) {
                errors++;
                // Only the first failure after a reset is logged, so a broken stream does not
                // flood the log.
                if (errors == 1) Log.w(TAG, "Audio format " + type + " failed", e);
                releaseCodec();
                // Forget the format so the next packet opens a fresh decoder.
                type = -1;
            }
        }

        /**
         * Takes finished outputs from the callback queue and forwards them until the queue is
         * empty or the worker is stopped or flushed; codec errors reported through onError are
         * rethrown here and handled like output failures.
         */
        void drainAac() throws InterruptedException {
            try {
                while (active && aac != null && generation == currentGeneration) {
                    if (callbacks.error != null) throw callbacks.error;
                    Output output = callbacks.outputs.poll();
                    if (output == null) return;
                    // A format entry carries no buffer, so it only updates rate and channels for
                    // the blocks that follow and is not released.
                    if (output.format != null) {
                        aacRate = output.format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        aacChannels = output.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        continue;
                    }
                    try {
                        if (output.size > 0) {
                            ByteBuffer pcm = aac.getOutputBuffer(output.index);
                            byte[] data = new byte[output.size];
                            pcm.position(output.offset);
                            pcm.get(data);
                            aacPlayback.enqueue(new PcmBlock(data, aacRate, aacChannels));
                        }
                    } finally {
                        // Released in finally so the codec regains the buffer even if enqueue
                        // throws or is interrupted.
                        aac.releaseOutputBuffer(output.index, false);
                    }
                }
            } catch (RuntimeException e) {
                errors++;
                Log.w(TAG, "AAC output failed", e);
                releaseCodec();
                type = -1;
            }
        }

        /**
         * Reuses the track while rate and channel count match; otherwise the old track is released
         * and a new one built.
         */
        void ensureTrack(int rate, int channels) {
            if (track != null && rate == this.rate && channels == this.channels) return;
            closeTrack();
            if (channels != 1 && channels != 2) {
                throw new IllegalArgumentException("channel count " + channels);
            }
            int mask = channels == 2
                    ? AudioFormat.CHANNEL_OUT_STEREO
                    : AudioFormat.CHANNEL_OUT_MONO;
            int min = AudioTrack.getMinBufferSize(
                    rate,
                    mask,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) throw new IllegalStateException("audio buffer size " + min);
            // At least a quarter second of audio: 44,100 × 2 channels × 2 bytes / 4 = 44,100
            // bytes, or four times the platform minimum if that is larger.
            int buffer = Math.max(
                    rate * channels * 2 / 4,
                    min * 4);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setChannelMask(mask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(buffer)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            this.rate = rate;
            this.channels = channels;
            // -1 differs from any gain write can request, so the first write sets the volume on
            // the new track.
            appliedGain = -1;
            buffered = 0;
            lastLog = SystemClock.elapsedRealtime();
        }

        /**
         * Writes without blocking and retries every 2 ms while the track is full, so a stop or
         * flush can cut a write short and drop its remaining bytes.
         */
        void write(byte[] data, int length) throws InterruptedException {
            float target = localMuted ? 0 : gain;
            if (appliedGain != target) {
                track.setVolume(target);
                appliedGain = target;
            }
            // Meter over the first channel only: each step of 2 × channels bytes reads one
            // little-endian 16-bit sample, tracking the peak and counting rises from ≤ 0 to > 0.
            for (int i = 0; i + 1 < length; i += 2 * channels) {
                short sample = (short) ((data[i] & 255) | (data[i + 1] << 8));
                if (lastSample <= 0 && sample > 0) risingCrossings++;
                lastSample = sample;
                peak = Math.max(peak, Math.abs(sample));
                windowFrames++;
            }
            int offset = 0;
            while (active && currentGeneration == generation && offset < length) {
                // At 44,100 Hz stereo, rate / 5 is 8,820 frames, 35,280 bytes; a track holding
                // 11,025 frames lowers this to 8,268 frames, 33,072 bytes.
                int startLevel = Math.min(rate / 5, track.getBufferSizeInFrames() * 3 / 4)
                        * channels * 2;
                if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING
                        && buffered >= startLevel) {
                    // 积累到目标水位（最多约 200ms）后才开始播放。
                    track.play();
                }
                int written = track.write(data, offset, length - offset, AudioTrack.WRITE_NON_BLOCKING);
                // A negative result is an AudioTrack error code; the rest of this chunk is
                // abandoned.
                if (written < 0) {
                    errors++;
                    break;
                }
                if (written == 0) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    Thread.sleep(2);
                    continue;
                }
                Runnable listener = audibleMedia;
                if (listener != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    listener.run();
                }
                offset += written;
                if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    buffered += written;
                }
            }
            long now = SystemClock.elapsedRealtime();
            // Once at least 3 seconds have passed, a statistics line is logged and the meter
            // window is cleared; the playback head is printed as an unsigned 32-bit value.
            if (now - lastLog >= 3_000) {
                Log.i(TAG, "ct=" + type
                        + " rate=" + rate
                        + " pcmFrames=" + windowFrames
                        + " rising=" + risingCrossings
                        + " peak=" + peak
                        + " head=" + (track.getPlaybackHeadPosition() & 0xffff_ffffL)
                        + " drops=" + (drops + pcmDrops)
                        + " errors=" + errors
                        + " underruns=" + track.getUnderrunCount()
                        + " pcmDrops=" + pcmDrops
                        + " inputQueue=" + queue.size()
                        + " eldPackets=" + packets
                        + " eldDecodeUs=" + (packets == 0 ? 0 : (decodeNanos / packets / 1_000)));
                peak = 0;
                windowFrames = 0;
                risingCrossings = 0;
                lastLog = now;
            }
        }

        /**
         * Also interrupts and joins the AAC playback thread, so no other thread still writes to
         * the track when reset closes it next.
         */
        void releaseCodec() {
            if (eld != 0) {
                closeEld(eld);
                eld = 0;
            }
            if (alac != 0) {
                closeAlac(alac);
                alac = 0;
            }
            if (aac != null) {
                aac.release();
                aac = null;
            }
            if (codecEvents != null) {
                codecEvents.quitSafely();
                codecEvents = null;
            }
            callbacks = null;
            if (aacPlayback != null) {
                aacPlayback.interrupt();
                joinWorker(aacPlayback);
                aacPlayback = null;
            }
        }

        void closeTrack() {
            if (track != null) {
                track.release();
                track = null;
            }
        }

        /**
         * Returns the worker to a state with no decoder and no track; the next packet reopens
         * whatever its type needs.
         */
        void reset() {
            releaseCodec();
            closeTrack();
            type = -1;
            decodeNanos = 0;
            packets = 0;
            errors = 0;
            risingCrossings = 0;
            windowFrames = 0;
            inputSamples = 0;
            pcmDrops = 0;
            peak = 0;
            lastSample = 0;
        }

        /**
         * Output thread for the AAC paths; the worker's queue handling and decoding never wait on
         * AudioTrack writes.
         */
        final class AacPlayback extends Thread {
            final ArrayBlockingQueue<PcmBlock> queue = new ArrayBlockingQueue<>(128);

            AacPlayback() {
                super("AirPlayPcm");
            }

            /**
             * Retries in 30 ms steps while the queue is full, so the worker stays responsive;
             * after stop or flush the block is silently discarded, and a dead output thread raises
             * an error that the caller turns into a codec release.
             */
            void enqueue(PcmBlock block) throws InterruptedException {
                while (active && currentGeneration == generation) {
                    if (!isAlive()) throw new IllegalStateException("PCM output stopped");
                    if (queue.offer(block, 30, TimeUnit.MILLISECONDS)) return;
                }
            }

            @Override
            public void run() {
                // 把短时间内到达的同格式 PCM 合并成一批（约 1/30 秒）再写入 AudioTrack。
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                byte[] batch = new byte[16_384];
                try {
                    PcmBlock block = null;
                    while (active && !isInterrupted()) {
                        if (block == null) block = queue.take();
                        int batchLength = block.data.length;
                        // The batch array grows when a single block is larger than it.
                        if (batch.length < batchLength) batch = new byte[batchLength];
                        System.arraycopy(block.data, 0, batch, 0, batchLength);
                        PcmBlock next;
                        long readDeadline = SystemClock.elapsedRealtime() + 24;
                        // Upper bound of one thirtieth of a second: 44,100 × 2 × 2 / 30 = 5,880
                        // bytes; the batch also closes after 24 ms or when a block of another
                        // format or one that does not fit arrives.
                        int maximumBatch = Math.min(
                                batch.length,
                                block.rate * block.channels * 2 / 30);
                        while (true) {
                            next = null;
                            if (batchLength >= maximumBatch) break;
                            long wait = Math.max(
                                    0, readDeadline - SystemClock.elapsedRealtime());
                            next = queue.poll(wait, TimeUnit.MILLISECONDS);
                            if (next == null
                                    || next.rate != block.rate
                                    || next.channels != block.channels
                                    || batchLength + next.data.length > batch.length) break;
                            System.arraycopy(
                                    next.data,
                                    0,
                                    batch,
                                    batchLength,
                                    next.data.length);
                            batchLength += next.data.length;
                        }
                        ensureTrack(block.rate, block.channels);
                        write(batch, batchLength);
                        // A block that ended the batch becomes the start of the next one instead
                        // of being lost.
                        block = next;
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; with active or the flag cleared, the thread
                    // closes the track and ends.
                    interrupt();
                } catch (RuntimeException e) {
                    Log.w(TAG, "PCM output failed", e);
                } finally {
                    closeTrack();
                }
            }
        }
    }

    /**
     * Input packet as pushed, with the generation current at push time.
     */
    private static final class Packet {
        final byte[] data;
        final int type;
        final int generation;

        Packet(byte[] data, int type, int generation) {
            this.data = data;
            this.type = type;
            this.generation = generation;
        }
    }

    /**
     * Decoded PCM block waiting for the AAC playback thread, with the format it must be played in.
     */
    private static final class PcmBlock {
        final byte[] data;
        final int rate;
        final int channels;

        PcmBlock(byte[] data, int rate, int channels) {
            this.data = data;
            this.rate = rate;
            this.channels = channels;
        }
    }

    /**
     * Either a filled output buffer (index, offset, size) or, when format is non-null, a format
     * change with index -1.
     */
    private static final class Output {
        final int index;
        final int offset;
        final int size;
        final MediaFormat format;

        Output(int index, int offset, int size, MediaFormat format) {
            this.index = index;
            this.offset = offset;
            this.size = size;
            this.format = format;
        }
    }

    /**
     * Runs on the codec event thread and only records events; the worker thread consumes them.
     */
    private static final class AacCallbacks extends MediaCodec.Callback {
        final ConcurrentLinkedQueue<Integer> inputs = new ConcurrentLinkedQueue<>();
        final ConcurrentLinkedQueue<Output> outputs = new ConcurrentLinkedQueue<>();
        volatile MediaCodec.CodecException error;

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            inputs.add(index);
        }

        @Override
        public void onOutputBufferAvailable(
                MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            outputs.add(new Output(index, info.offset, info.size, null));
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            outputs.add(new Output(-1, 0, 0, format));
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            error = e;
        }
    }

    /**
     * For example -6 dB gives 10^(-0.3) ≈ 0.50; any positive value is capped at 1, and NaN or
     * infinities leave the gain unchanged.
     */
    public void setVolume(float decibels) {
        // dB 换算为线性增益，上限为 1（0 dB）。
        if (!Float.isFinite(decibels)) return;
        gain = (float) Math.min(1, Math.pow(10, decibels / 20));
    }

    private static native long openAlac();
    private static native int decodeAlac(long handle, byte[] input, byte[] output);
    private static native void closeAlac(long handle);
    private static native long openEld();
    private static native int decodeEld(long handle, byte[] input, byte[] output);
    private static native void closeEld(long handle);
}
