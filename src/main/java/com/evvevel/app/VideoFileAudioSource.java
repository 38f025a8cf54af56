/*
 * Reads the first AAC audio track of a content URI on a background worker and hands its encoded
 * access units to a Sink, timed to a video playback anchor. The caller constructs the source,
 * calls start, feeds anchors through updatePlayback and finally calls close. The anchor fields,
 * the closed flag and the counters are guarded by one lock. The worker reads them through
 * anchor(), stopped() and stats(), and waits on that lock in waitForChange. For each new epoch the
 * worker seeks the extractor and sends the format again. It then either delivers samples inside
 * the lead window, skips late ones, or drops them if the anchor changed before delivery.
 */
package com.evvevel.app;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Extracts only AAC audio from a local video and exposes rejection-aware timed AUs. */
final class VideoFileAudioSource implements AutoCloseable {
    /**
     * All callbacks run on the worker thread. Exceptions from onState are swallowed, but any
     * RuntimeException from onFormat, isReady or onAccessUnit ends the worker with an ERROR state.
     */
    interface Sink {
        void onFormat(long epoch, Format format);
        boolean isReady(long epoch);
        void onAccessUnit(long epoch, long packetId, long sourcePtsUs, long targetPtsNs, byte[] bytes);
        void onState(String state, String detail);
    }

    /**
     * codecConfig is cloned on construction and on every read, so neither the caller's array nor a
     * returned array can change the stored bytes.
     */
    static final class Format {
        final String mime; final int sampleRate; final int channels; private final byte[] codecConfig;
        Format(String mime, int sampleRate, int channels, byte[] codecConfig) {
            this.mime = mime; this.sampleRate = sampleRate; this.channels = channels; this.codecConfig = codecConfig.clone();
        }
        byte[] codecConfig() { return codecConfig.clone(); }
    }

    /**
     * The counters are copied under the lock, so they are consistent with each other. seen equals
     * skippedLate plus submitted plus discardedEpoch plus callbackFailed.
     */
    static final class Stats {
        final long seen, skippedLate, submitted, discardedEpoch, callbackFailed;
        Stats(long seen, long skippedLate, long submitted, long discardedEpoch, long callbackFailed) {
            this.seen = seen; this.skippedLate = skippedLate; this.submitted = submitted;
            this.discardedEpoch = discardedEpoch; this.callbackFailed = callbackFailed;
        }
    }

    /**
     * Immutable copy of the anchor fields, so the worker can use one consistent set outside the
     * lock.
     */
    private static final class Anchor {
        final long epoch, positionUs, atNs; final boolean playing;
        Anchor(long epoch, long positionUs, long atNs, boolean playing) { this.epoch = epoch; this.positionUs = positionUs; this.atNs = atNs; this.playing = playing; }
    }

    /**
     * A single direct buffer of MAX_ACCESS_UNIT bytes is reused for every read, and a larger
     * sample stops the worker as unsupported. csd-0 must fit in MAX_CONFIG_BYTES.
     */
    private static final int MAX_ACCESS_UNIT = 64 * 1024; private static final int MAX_CONFIG_BYTES = 128;
    private final Object lock = new Object(); private final Context context; private final Uri uri; private final Sink sink;
    private final long leadUs, maxLateUs, anchorMaxAgeNs; private final Thread worker; private long anchorEpoch, mediaAnchorUs, sourceAnchorNs;
    private boolean anchorValid, playing, closed; private long seen, skippedLate, submitted, discardedEpoch, callbackFailed;

    VideoFileAudioSource(Context context, Uri uri, Sink sink, long leadUs, long maxLateUs, long anchorMaxAgeNs) {
        // Only content URIs are accepted. leadUs and maxLateUs may be zero, but the anchor age
        // limit must be positive.
        if (context == null || uri == null || sink == null || !"content".equals(uri.getScheme()) || leadUs < 0L || maxLateUs < 0L || anchorMaxAgeNs <= 0L) throw new IllegalArgumentException("invalid audio source");
        this.context = context.getApplicationContext(); this.uri = uri; this.sink = sink; this.leadUs = leadUs; this.maxLateUs = maxLateUs; this.anchorMaxAgeNs = anchorMaxAgeNs;
        worker = new Thread(this::run, "FlexGo-file-audio-source");
    }

    void start() { worker.start(); }

    /**
     * Epochs may never go backwards, and within one epoch monotonicNs may not decrease, though an
     * equal value is accepted. For example, with epoch 3 at 1000 ns, an update for epoch 3 at 900
     * ns throws, while epoch 4 at 900 ns is accepted.
     */
    void updatePlayback(long epoch, long positionUs, long monotonicNs, boolean nextPlaying) {
        if (epoch <= 0L || positionUs < 0L || monotonicNs <= 0L) throw new IllegalArgumentException("invalid playback anchor");
        synchronized (lock) {
            // Once closed, updates are silently dropped rather than rejected.
            if (closed) return;
            if (anchorValid && epoch < anchorEpoch) throw new IllegalArgumentException("stale epoch");
            if (anchorValid && epoch == anchorEpoch && monotonicNs < sourceAnchorNs) throw new IllegalArgumentException("stale anchor");
            anchorEpoch = epoch; mediaAnchorUs = positionUs; sourceAnchorNs = monotonicNs; playing = nextPlaying; anchorValid = true;
            // Wakes the worker so a new epoch or play state takes effect at once instead of after
            // up to 25 ms.
            lock.notifyAll();
        }
    }

    private Anchor anchor() { synchronized (lock) { return anchorValid ? new Anchor(anchorEpoch, mediaAnchorUs, sourceAnchorNs, playing) : null; } }
    private boolean stopped() { synchronized (lock) { return closed; } }
    Stats stats() { synchronized (lock) { return new Stats(seen, skippedLate, submitted, discardedEpoch, callbackFailed); } }

    private void waitForChange(long timeoutMs) throws InterruptedException {
        // The closed check under the lock keeps the worker from sleeping after close has already
        // notified.
        synchronized (lock) { if (!closed) lock.wait(timeoutMs); }
    }

    /**
     * State reporting can never fail the worker.
     */
    private void state(String state, String detail) { try { sink.onState(state, detail); } catch (RuntimeException ignored) { } }

    private void run() {
        long activeEpoch = -1L; MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null); int trackIndex = -1; MediaFormat source = null; boolean audio = false;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i); String mime = format.getString(MediaFormat.KEY_MIME);
                // The first AAC track wins. The audio flag separates "no audio at all" from
                // "audio, but not AAC".
                if (mime != null && mime.startsWith("audio/")) { audio = true; if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) { trackIndex = i; source = format; break; } }
            }
            if (trackIndex < 0) { state(audio ? "UNSUPPORTED" : "NO_AUDIO", audio ? "当前仅支持 AAC 音轨" : "视频没有可读取的音轨"); return; }
            String mime = source.getString(MediaFormat.KEY_MIME);
            if (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) { state("UNSUPPORTED", "当前仅支持 AAC 音轨"); return; }
            int sampleRate = source.getInteger(MediaFormat.KEY_SAMPLE_RATE); int channels = source.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Only mono or stereo is accepted, with a csd-0 of 1 to 128 bytes.
            ByteBuffer csd0 = source.getByteBuffer("csd-0"); if (sampleRate <= 0 || channels < 1 || channels > 2 || csd0 == null || csd0.remaining() <= 0 || csd0.remaining() > MAX_CONFIG_BYTES) { state("UNSUPPORTED", "音轨参数不受支持"); return; }
            // duplicate() copies the bytes without moving the position of the format's own buffer.
            byte[] config = new byte[csd0.remaining()]; csd0.duplicate().get(config); Format audioFormat = new Format(mime, sampleRate, channels, config);
            extractor.selectTrack(trackIndex); ByteBuffer sample = ByteBuffer.allocateDirect(MAX_ACCESS_UNIT); boolean formatSent = false; boolean ended = false; long packetId = 0L; state("WAITING_FOR_VIDEO", "等待视频播放时钟");
            while (!stopped()) {
                Anchor current = anchor(); long now = System.nanoTime();
                // The worker holds while there is no anchor, playback is paused, the anchor lies
                // in the future, or the anchor is older than anchorMaxAgeNs, so audio never runs
                // on a clock that has stopped updating.
                if (current == null || !current.playing || now < current.atNs || now - current.atNs > anchorMaxAgeNs) { waitForChange(25L); continue; }
                if (current.epoch != activeEpoch) {
                    // A new epoch repositions to the sync sample at or before the anchor position,
                    // resends the format and restarts packet numbering from zero.
                    activeEpoch = current.epoch; extractor.seekTo(current.positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    sink.onFormat(activeEpoch, audioFormat);
                    state("ACTIVE", "音轨已就绪"); ended = false; packetId = 0L; formatSent = true;
                }
                if (!formatSent) { waitForChange(25L); continue; }
                // Back-pressure from the sink is polled every 25 ms, or sooner when the anchor
                // changes.
                if (!sink.isReady(activeEpoch)) { waitForChange(25L); continue; }
                // After the end of the track the worker idles until a new epoch seeks again.
                if (ended) { waitForChange(25L); continue; }
                long sourcePts = extractor.getSampleTime(); if (sourcePts < 0L) { state("END", "音轨播放结束"); ended = true; continue; }
                if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) { state("UNSUPPORTED", "受保护音轨无法读取"); break; }
                if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0) { state("UNSUPPORTED", "音轨分片格式不受支持"); break; }
                // Extrapolates at 1x speed. For example, a position of 2,000,000 us anchored at
                // 10,000,000,000 ns, with now at 10,050,000,000 ns, gives mediaNow 2,050,000 us.
                long mediaNow = current.positionUs + (now - current.atNs) / 1000L;
                // The wait is the gap in ms, clamped to 1 to 25. For example, pts 2,200,000,
                // mediaNow 2,050,000 and lead 100,000 give a gap of 50 ms, so the worker waits 25
                // ms.
                if (sourcePts > mediaNow + leadUs) { waitForChange(Math.max(1L, Math.min(25L, (sourcePts - mediaNow - leadUs) / 1000L))); continue; }
                // Samples later than maxLateUs are skipped without being read. packetId still
                // advances, so ids keep matching extractor order within the epoch.
                if (mediaNow > sourcePts && mediaNow - sourcePts > maxLateUs) {
                    synchronized (lock) {
                        seen++;
                        skippedLate++;
                    }
                    extractor.advance();
                    packetId++;
                    continue;
                }
                ((Buffer) sample).clear(); int size = extractor.readSampleData(sample, 0);
                if (size <= 0 || size > MAX_ACCESS_UNIT) { state("UNSUPPORTED", "音频帧无效或过大"); break; }
                // position and limit are reset so that exactly the bytes just read are copied.
                byte[] bytes = new byte[size]; ((Buffer) sample).position(0); ((Buffer) sample).limit(size); sample.get(bytes);
                // The target time is atNs plus the pts offset in ns. For example, pts 2,020,000
                // with position 2,000,000 and atNs 10,000,000,000 gives 10,020,000,000. An
                // overflow stops the worker with ERROR.
                long target; try { target = Math.addExact(current.atNs, Math.multiplyExact(sourcePts - current.positionUs, 1000L)); } catch (ArithmeticException e) { state("ERROR", "音频时钟超出范围"); break; }
                // The anchor is re-read just before delivery. A pause, new epoch or close since
                // the top of the loop drops the unit, counted as discardedEpoch, instead of
                // sending it under a stale epoch.
                Anchor after = anchor();
                boolean submit = after != null && after.playing && after.epoch == activeEpoch && !stopped();
                try {
                    if (submit) sink.onAccessUnit(activeEpoch, packetId, sourcePts, target, bytes);
                } catch (RuntimeException failure) {
                    // The failure is counted before it is rethrown. The outer catch then reports
                    // ERROR and the worker exits.
                    synchronized (lock) { seen++; callbackFailed++; }
                    throw failure;
                }
                synchronized (lock) {
                    seen++;
                    if (submit) submitted++;
                    else discardedEpoch++;
                }
                extractor.advance(); packetId++;
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and exits without reporting ERROR.
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException failure) { state("ERROR", "音频读取或传输失败"); }
        finally { extractor.release(); if (stopped()) state("CLOSED", "音频已停止"); }
    }

    /**
     * Interrupting the worker wakes a pending wait at once. close does not join the thread.
     */
    @Override public void close() { synchronized (lock) { closed = true; lock.notifyAll(); } worker.interrupt(); }
}
