/*
 * Opens a content URI as a seekable relay source on a background worker and publishes it as Ready
 * as soon as it opens. It then warms the source by reading its opening so that later reads find
 * the data ready. Warming first tries the AVI opening reader for AVI video, then a MediaExtractor
 * pass over video samples, and otherwise reads plain bytes from the head and, for video, the tail.
 * A volatile retired flag, polled between steps, lets take() or retire() on another thread stop
 * the warm-up. take() hands ownership to its caller, while retire() cancels a pending open and
 * closes an unclaimed source on an executor.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/** A retained picker source. It is opened and warmed in the background and
 * handed over only through {@link #take()}. */
final class PreparedPickerMedia {
    // Upper bound on bytes warmed while preparing a source.
    private static final int MAX_WINDOW_BYTES = 48 << 20;
    // Largest single video sample that is read while warming.
    private static final int MAX_SAMPLE_BYTES = 16 << 20;
    // Amount of video, in source time, warmed before the source counts as ready.
    private static final long VIDEO_WINDOW_US = 2_000_000L;

    /**
     * Whoever receives this from take() owns the source and is responsible for closing it.
     */
    static final class Ready {
        final RelayMediaSource source;
        final String extension; Ready(RelayMediaSource source, String extension) {
            this.source = source; this.extension = extension;
        }
    }

    /**
     * Passed to openAssetFileDescriptor so that retire() can abort a provider open that is still
     * blocking.
     */
    private final CancellationSignal cancellation = new CancellationSignal();
    /**
     * prepare moves it from OPENING to READY, SEQUENTIAL_PROVIDER or UNAVAILABLE, and take() or
     * retire() move it to ADOPTED or RETIRED; other threads read it without the lock.
     */
    private volatile String state = "OPENING";
    /**
     * Guarded by this instance's monitor and cleared by take() and retire(), so ownership of the
     * source passes exactly once.
     */
    private Ready ready;
    /**
     * Never cleared once set; every warm-up loop polls it, so a taken or retired source stops
     * being read.
     */
    private volatile boolean retired;
    // Progress counters, written by the preparing worker and read by other
    // threads.
    private volatile long warmedBytes;
    private volatile long videoAheadUs;

    /**
     * Blocks, so it must run on a worker thread. Every failure is swallowed and shows up only
     * through state(). sourceOpenProbe runs only after the source has been published.
     */
    void prepare(Context context, Uri uri, boolean video,
            Supplier<String> extension, Runnable sourceOpenProbe) {
        AssetFileDescriptor stream = null;
        RelayMediaSource source = null;
        boolean published = false;
        try {
            // A retirement that came before the worker ran skips the provider open entirely.
            if (retired) return;
            stream = context.getContentResolver().openAssetFileDescriptor(
                    uri, "r", cancellation);
            if (stream == null) return;
            // When seekable returns null the descriptor cannot be read by position; stream is
            // still set, so the finally block closes it.
            source = RelayMediaSource.seekable(stream);
            if (source == null) {
                synchronized (this) {
                    if (!retired) state = "SEQUENTIAL_PROVIDER";
                }
                return;
            }
            // The seekable source now owns the descriptor.
            stream = null;
            // The extension is resolved before the lock is taken, so the lock covers only the
            // retired check and the publication.
            String type = extension.get();
            // take() and retire() use the same lock, so either retire() sees the Ready and closes
            // it, or this block sees retired and the finally block closes the unpublished source.
            synchronized (this) {
                if (retired) return;
                ready = new Ready(source, type);
                state = "READY";
                // From here on, the source belongs to take() or retire(), so the finally block
                // must not close it even if warming fails.
                published = true;
            }
            sourceOpenProbe.run();
            // AVI video first tries the dedicated reader, bounded by 48 MiB and two seconds of
            // video and reporting into the counters. A true result ends warming; false or an
            // IOException falls through to the extractor pass.
            if (video && "avi".equalsIgnoreCase(type) && !retired) {
                try (InputStream opening =
                             source.open(0L)) {
                    if (AviVideoOpening.read(opening,
                            source.length,
                            MAX_WINDOW_BYTES,
                            VIDEO_WINDOW_US,
                            () -> retired,
                            (warmed, ahead) -> {
                                warmedBytes = warmed;
                                videoAheadUs = ahead;
                            })) return;
                } catch (IOException ignored) {}
            }
            // True ends warming; false, meaning no video track, nothing warmed or an extractor
            // error, falls back to plain read-ahead.
            if (video && readVideoOpening(source)) return;
            byte[] buffer = new byte[65_536];
            // Warm the first 512 KiB of the file.
            long head = Math.min(source.length,
                    524_288L);
            readAhead(source, 0L, head, buffer);
            // For video, also warm the last 128 KiB, where MP4 metadata may live.
            if (!video) return;
            // The tail never starts before the head ends. For a 300 KiB file, head is 307200 and
            // tail is max(307200, 307200 - 131072) = 307200, so zero bytes remain and readAhead
            // returns at once.
            long tail = Math.max(head,
                    source.length - 131_072L);
            readAhead(source, tail, source.length - tail, buffer);
        } catch (IOException | RuntimeException ignored) {
            // Provider refusal is a quiet prepared failure.
        } finally {
            // Closes the descriptor only when the seekable source never took it over.
            try { if (stream != null) stream.close(); }
            catch (IOException ignored) {}
            if (source != null && !published) close(source);
            // Only an attempt that is unpublished, not retired and still OPENING becomes
            // UNAVAILABLE; SEQUENTIAL_PROVIDER and RETIRED are kept.
            if (!published) synchronized (this) {
                if (!retired && "OPENING".equals(state)) state = "UNAVAILABLE";
            }
        }
    }

    /**
     * Returns true when warming is finished or must stop: the window is reached, the track ends,
     * the instance is retired, or some bytes were warmed before a bound hit. Returns false when
     * the caller should fall back to byte read-ahead.
     */
    private boolean readVideoOpening(RelayMediaSource source) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (retired) return true;
            source.configureExtractor(extractor);
            MediaFormat selected = null;
            // Only the first video track is selected; audio and other tracks are never read.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    selected = format;
                    extractor.selectTrack(i);
                    break;
                }
            }
            if (selected == null) return false;
            // Without KEY_MAX_INPUT_SIZE the buffer is 2 MiB; otherwise the hint is clamped to
            // between 256 KiB and 16 MiB, so 100000 becomes 262144 and 40 MiB becomes 16 MiB.
            int capacity = 2 * 1024 * 1024;
            if (selected.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                capacity = Math.max(256 * 1024, Math.min(MAX_SAMPLE_BYTES,
                        selected.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)));
            ByteBuffer sample = ByteBuffer.allocate(capacity);
            // A negative time means no sample is available, so the loop never runs and the result
            // depends on warmedBytes, which can hold bytes from an earlier AVI attempt.
            long firstSampleUs = extractor.getSampleTime();
            // Read video samples until the window is covered, the track ends
            // or a bound is hit.
            while (!retired && firstSampleUs >= 0L &&
                    warmedBytes < MAX_WINDOW_BYTES) {
                // From API 28 the extractor reports the next sample's size, so the buffer grows to
                // fit it; a sample of unknown size or over 16 MiB stops warming.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    long needed = extractor.getSampleSize();
                    if (needed > MAX_SAMPLE_BYTES || needed < 0L) break;
                    if (needed > sample.capacity())
                        sample = ByteBuffer.allocate((int) needed);
                }
                ((Buffer) sample).clear();
                long sampleTimeUs = extractor.getSampleTime();
                int size = extractor.readSampleData(sample, 0);
                // A size outside the buffer is treated like the end of data.
                if (size <= 0 || size > sample.capacity()) break;
                warmedBytes += size;
                // Ahead time is measured from the first sample, and max keeps it from dropping
                // when sample times arrive out of order.
                videoAheadUs = Math.max(videoAheadUs, sampleTimeUs -
                        firstSampleUs);
                // With a first sample at 40000 µs, a sample at 2040000 µs gives 2000000 and stops
                // warming.
                if (videoAheadUs >= VIDEO_WINDOW_US) return true;
                // Running out of samples counts as fully warmed.
                if (!extractor.advance()) return true;
            }
            return warmedBytes > 0L || retired;
        } catch (IOException | RuntimeException ignored) {
            return false;
        } finally {
            extractor.release();
        }
    }

    /**
     * Reads and discards up to remaining bytes starting at start, adding each read to warmedBytes.
     * It stops early on retirement or end of stream, and an IOException ends warming in prepare.
     */
    private void readAhead(RelayMediaSource source, long start, long remaining,
            byte[] buffer) throws IOException {
        if (remaining <= 0L || retired) return;
        try (InputStream input = source.open(start)) {
            while (!retired && remaining > 0L) {
                int amount = input.read(buffer, 0,
                        (int) Math.min(buffer.length, remaining));
                if (amount <= 0) break;
                warmedBytes += amount;
                remaining -= amount;
            }
        }
    }

    /** Transfers ownership of the prepared source, if any, and retires this
     * instance. */
    synchronized Ready take() {
        // The first caller after publication gets the Ready and retires the instance, which stops
        // warming. Before publication it returns null and leaves the instance open, so prepare can
        // still publish.
        Ready value = ready;
        ready = null;
        if (value != null) {
            retired = true;
            state = "ADOPTED";
        }
        return value;
    }

    /** Returns the prepared source without taking it, or null once retired. */
    synchronized Ready peek() { return retired ? null : ready; }

    /**
     * Does nothing if already retired. Cancelling the open and closing an unclaimed source both
     * happen on the executor, off the caller's thread.
     */
    void retire(Executor blockingWorkExecutor) {
        Ready value;
        synchronized (this) {
            if (retired) return;
            retired = true;
            state = "RETIRED";
            // Drop the reference now; cancellation and the blocking close run
            // on the executor.
            value = ready;
            ready = null;
        }
        blockingWorkExecutor.execute(() -> {
            // Cancelling comes first, and the finally block closes the source even if cancel
            // throws.
            try { cancellation.cancel(); }
            finally { if (value != null) close(value.source); }
        });
    }

    /**
     * Close failures are ignored because nobody is left to handle them.
     */
    static void close(RelayMediaSource source) {
        try { source.close(); } catch (IOException ignored) {}
    }

    String state() { return state; }
    long warmedBytes() { return warmedBytes; }
    long videoAheadUs() { return videoAheadUs; }
}
