/*
 * Measures the real encoded frame rate: encoded() takes strictly increasing nanosecond timestamps,
 * ignores the first second after the first one, then counts frames over a five-second window and
 * returns a single Measurement, after which it always returns null. startup() picks a starting
 * rate from an advertised value.
 */
package com.evvevel.app;

final class FirstSourceFpsCalibration {
    static final int MIN_FPS = 5;
    static final int MAX_FPS = 18;
    static final long WARMUP_NS = 1_000_000_000L;
    static final long WINDOW_NS = 5_000_000_000L;

    private long first;
    private long begin;
    private long last;
    private long frames;
    private boolean finished;

    /**
     * Subtracts a margin and clamps to 5..18, e.g. 15 gives 13, 8.5 gives floor(7.5) = 7, 30 gives
     * 18, and null, NaN or non-positive give 18.
     */
    static int startup(Double advertised) {
        if (advertised == null || !Double.isFinite(advertised) || advertised <= 0) return MAX_FPS;
        int margin = advertised > 10 ? 2 : 1;
        return (int) Math.max(MIN_FPS, Math.min(MAX_FPS, Math.floor(advertised - margin)));
    }

    synchronized Measurement encoded(long nanos) {
        // Zero, negative and non-increasing timestamps are ignored, so repeats cannot inflate the
        // count.
        if (finished || nanos <= 0 || nanos <= last) return null;
        last = nanos;
        if (first == 0) {
            first = nanos;
            return null;
        }
        if (nanos - first < WARMUP_NS) return null;
        if (begin == 0) {
            begin = nanos;
            frames = 1;
            return null;
        }
        frames++;
        if (nanos - begin < WINDOW_NS) return null;
        finished = true;
        return new Measurement(frames, nanos - begin);
    }

    static final class Measurement {
        final long frames;
        final long elapsedNs;
        final double fps;

        Measurement(long frames, long elapsedNs) {
            this.frames = frames;
            this.elapsedNs = elapsedNs;
            // Counts intervals, not frames: 91 frames across 5 s give 90 / 5 = 18.0 fps.
            this.fps = (frames - 1L) * 1_000_000_000.0 / elapsedNs;
        }
    }
}
