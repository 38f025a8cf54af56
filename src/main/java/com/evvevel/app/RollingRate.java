/*
 * Measures frame rate and bit rate over roughly the last two seconds, using a ring of 20 buckets
 * that each cover 100 ms. add puts each frame into the bucket for its timestamp and clears a slot
 * when a newer epoch reuses it. snapshot adds up the buckets still inside the window and divides
 * by the elapsed time. Both methods are synchronized because they share the arrays.
 */
package com.evvevel.app;

final class RollingRate {
    private static final int BUCKET_COUNT = 20;
    private static final long BUCKET_NS = 100_000_000L;
    private final long[] epochs = new long[BUCKET_COUNT];
    private final long[] counts = new long[BUCKET_COUNT];
    private final long[] bytes = new long[BUCKET_COUNT];
    private long firstNs;
    private boolean initialized;

    synchronized void add(long timestampNs, int sizeBytes) {
        if (!initialized) {
            firstNs = timestampNs;
            initialized = true;
        }
        long epoch = timestampNs / BUCKET_NS;
        // floorMod keeps the index in 0..19 even for negative epochs; for example, 2,350,000,000
        // ns gives epoch 23 and index 3.
        int index = (int) Math.floorMod(epoch, (long) BUCKET_COUNT);
        // The slot still holds data from an older epoch, 20 or more buckets back, so it starts
        // again from zero.
        if (epochs[index] != epoch) {
            epochs[index] = epoch;
            counts[index] = 0L;
            bytes[index] = 0L;
        }
        counts[index]++;
        bytes[index] += sizeBytes;
    }

    synchronized Sample snapshot(long nowNs) {
        long currentEpoch = nowNs / BUCKET_NS;
        long frames = 0L;
        long totalBytes = 0L;
        for (int i = 0; i < BUCKET_COUNT; i++) {
            long epoch = epochs[i];
            // Only the last 20 epochs are counted; when currentEpoch is 23, epochs 4 through 23
            // pass this test.
            if (epoch <= currentEpoch && epoch > currentEpoch - BUCKET_COUNT) {
                frames += counts[i];
                totalBytes += bytes[i];
            }
        }
        // Averaging window is clamped to between one and two seconds.
        double elapsedSeconds = initialized
                ? Math.min(2.0, Math.max(1.0, (nowNs - firstNs) / 1_000_000_000.0))
                : 2.0;
        // Example: 60 frames and 300,000 bytes over 2 s give 30 fps and 300000*8/2000 = 1200 kbps.
        return new Sample((float) (frames / elapsedSeconds), (int) (totalBytes * 8L / (elapsedSeconds * 1_000.0)));
    }

    static final class Sample {
        final float fps;
        final int kbps;

        Sample(float fps, int kbps) {
            this.fps = fps;
            this.kbps = kbps;
        }
    }
}
