/*
 * Keeps a ring of the last 16 submitted frames, storing each one's release time and media
 * position. positionMs finds a texture's release time in the ring and extrapolates the position by
 * the time elapsed since a choreographer marker, scaled by the playback rate. submitted and
 * acquired maintain a flag showing whether a submitted buffer still awaits acquisition. positionMs
 * returns -1 whenever the position cannot be pinned to one recorded frame.
 */
package com.evvevel.app;

final class FileTextureClock {
    private static final int CAPACITY = 16;
    private final long[] releasesNs = new long[CAPACITY];
    private final long[] positionsUs = new long[CAPACITY];

    private int count;
    private int next;
    private long latestReleaseNs;
    private volatile boolean awaitingAcquisition;
    // Submissions since the last acquired release matched a recorded one;
    // reaching CAPACITY stops waiting for an acquisition.
    private int submissionsSinceMatch = CAPACITY;

    synchronized void clear() {
        count = 0;
        next = 0;
        latestReleaseNs = 0;
        submissionsSinceMatch = CAPACITY;
        awaitingAcquisition = false;
    }

    synchronized void submitted(long positionUs, long releaseNs) {
        awaitingAcquisition = true;
        // A negative position or non-positive release is not stored, and latest becomes 0, which
        // lets the next valid acquisition stop the wait.
        latestReleaseNs = positionUs >= 0L && releaseNs > 0L ? releaseNs : 0L;
        if (submissionsSinceMatch < CAPACITY) submissionsSinceMatch++;
        if (latestReleaseNs == 0L) return;
        releasesNs[next] = releaseNs;
        positionsUs[next] = positionUs;
        next = (next + 1) % CAPACITY;
        if (count < CAPACITY) count++;
    }

    synchronized void acquired(long releaseNs) {
        if (!awaitingAcquisition || releaseNs <= 0L) return;
        int matches = 0;
        for (int i = 0; i < count; i++) if (releasesNs[i] == releaseNs) matches++;
        if (matches > 0) submissionsSinceMatch = 0;
        // Waiting stops when there is no valid latest release, when 16 submissions pass without a
        // match, or when the acquired time matches exactly one slot and is the latest one.
        if (latestReleaseNs == 0L
                || submissionsSinceMatch == CAPACITY
                || matches == 1 && latestReleaseNs == releaseNs) {
            awaitingAcquisition = false;
        }
    }

    /** True while a submitted buffer has not yet been reported as acquired. */
    boolean awaitingAcquisition() { return awaitingAcquisition; }

    synchronized long positionMs(
            long textureReleaseNs, long choreographerMarkerNs, long nowNs,
            float playbackRate, double fps) {
        if (textureReleaseNs <= 0L
                || choreographerMarkerNs <= 0L
                || nowNs < choreographerMarkerNs
                || !Float.isFinite(playbackRate)
                || playbackRate <= 0f) {
            return -1L;
        }

        int exact = -1;
        long previousSubmittedPositionUs = -1L;
        // Walks from newest to oldest; for example, with next 0 the first index is 15.
        // previousSubmittedPositionUs ends holding the nearest frame newer than the match.
        for (int offset = 0; offset < count; offset++) {
            int index = (next - 1 - offset + CAPACITY) % CAPACITY;
            if (releasesNs[index] == textureReleaseNs) {
                // A release time recorded twice is ambiguous.
                if (exact >= 0) return -1L;
                exact = index;
            } else if (exact < 0) {
                previousSubmittedPositionUs = positionsUs[index];
            }
        }
        if (exact < 0) return -1L;

        long exactUs = positionsUs[exact];
        double nominalDeltaUs;
        // A newer frame at an equal or lower position, such as after a backward seek, gives -1.
        if (previousSubmittedPositionUs > exactUs) {
            // Distance to the frame submitted after the matched one.
            nominalDeltaUs = previousSubmittedPositionUs - exactUs;
        } else if (previousSubmittedPositionUs < 0L
                && Double.isFinite(fps) && fps > 0d) {
            // No later frame yet: use one source frame interval.
            nominalDeltaUs = 1_000_000d / fps;
        } else {
            return -1L;
        }
        // For example, with exactUs 1,000,000, the next frame at 1,033,333, 10 ms elapsed and rate
        // 1.5, progress is 15,000 µs, below the 33,333 µs delta, so the result is 1015 ms.
        // Progress reaching the delta gives -1.
        double elapsedUs = (double) (nowNs - choreographerMarkerNs) / 1_000d;
        double progress = elapsedUs * playbackRate;
        if (progress >= nominalDeltaUs) return -1L;
        return (long) (((double) exactUs + progress) / 1_000d);
    }
}
