/*
 * Decides whether received live frames are too old to show and when each should be rendered. It
 * uses a valid synced clock snapshot whose uncertainty is at most 50 ms, and otherwise falls back
 * to a startup lag estimate. A frame's source timestamp in microseconds is mapped to local time by
 * subtracting the clock offset. Its render deadline is that arrival time plus an 850 ms budget,
 * and it expires once older than 1.5 s less the clock uncertainty. DecoderLead learns decode and
 * composition time from matched submit and show events. Timeline refuses frames from other
 * sessions or with non-increasing timestamps, and OpeningClock flags frames arriving well behind
 * the least recent delay.
 */
package com.evvevel.app;

import java.util.Arrays;

final class LiveWallPlayout {
    /**
     * Default decoder lead. DecoderLead returns it before warmup and snaps its target to it when
     * the learned median is within 12 ms.
     */
    static final long DECODE_LEAD_NS = 100_000_000L;
    /**
     * Snapshots less certain than this are not used for deadlines or expiry.
     */
    static final long MAX_UNCERTAINTY_NS = 50_000_000L;
    static final long MAX_SOURCE_AGE_NS = 1_500_000_000L;
    /**
     * Time from a frame's mapped arrival to its render deadline.
     */
    static final long BUDGET_NS = 850_000_000L;
    static final int MAX_FRAMES = 24;
    static final int MAX_BYTES = 12 * 1024 * 1024;

    private LiveWallPlayout() {
    }

    /**
     * True when up to 1.5 s of source time arrived in at most half that wall time. For source
     * 1,000,000 to 1,400,000 us the window is 400 ms, so arrivals spanning 200 ms or less count as
     * a burst. Invalid or non-increasing input yields false.
     */
    static boolean compressedArrivalBurst(long firstSourceUs, long lastSourceUs,
            long firstArrivalNs, long lastArrivalNs) {
        if (firstSourceUs <= 0 || lastSourceUs <= firstSourceUs
                || firstArrivalNs <= 0 || lastArrivalNs < firstArrivalNs) {
            return false;
        }
        long sourceWindowUs = lastSourceUs - firstSourceUs;
        if (sourceWindowUs > 1_500_000) return false;
        long arrivalWindowNs = lastArrivalNs - firstArrivalNs;
        return arrivalWindowNs <= sourceWindowUs * 1_000 / 2L;
    }

    /**
     * The 1.5 s age limit shrinks by the snapshot's uncertainty, so a less certain clock expires
     * frames sooner. Overflow in the mapping counts as not expired.
     */
    static boolean expired(ClockSync.Snapshot clock, StartupAnchor startup, long sourcePtsUs, long nowNs) {
        if (sourcePtsUs <= 0 || sourcePtsUs > Long.MAX_VALUE / 1_000L) return false;
        if (clock == null || !clock.valid || clock.uncertaintyNs < 0
                || clock.uncertaintyNs > MAX_UNCERTAINTY_NS) {
            // Without a usable snapshot the startup anchor decides, so startup must be non-null
            // here.
            return startup.expired(sourcePtsUs, nowNs);
        }
        try {
            long sourceNs = Math.multiplyExact(sourcePtsUs, 1_000L);
            long sourceArrivalNs = Math.subtractExact(sourceNs, clock.offsetNs);
            long age = Math.subtractExact(nowNs, sourceArrivalNs);
            return age > MAX_SOURCE_AGE_NS - clock.uncertaintyNs;
        } catch (ArithmeticException e) {
            return false;
        }
    }

    /**
     * @return zero when timing is not yet trustworthy.
     */
    static long deadline(boolean warmPlayback, boolean clockLive, ClockSync.Snapshot clock,
            long sourcePtsUs, long nowNs) {
        // Example: if the mapped arrival is 100 ms before now, renderNs is now plus 750 ms, which
        // is inside the window, so it is returned.
        if (!warmPlayback || !clockLive || clock == null || !clock.valid
                || sourcePtsUs <= 0 || clock.uncertaintyNs < 0
                || clock.uncertaintyNs > MAX_UNCERTAINTY_NS) return 0;
        try {
            long sourceNs = Math.multiplyExact(sourcePtsUs, 1_000L);
            long sourceArrivalNs = Math.subtractExact(sourceNs, clock.offsetNs);
            long renderNs = Math.addExact(sourceArrivalNs, BUDGET_NS);
            long remainingNs = Math.subtractExact(renderNs, nowNs);
            // A deadline more than budget plus uncertainty ahead means the source maps into the
            // future. A deadline more than 1.7 s past is also rejected. Both cases give zero.
            if (remainingNs > BUDGET_NS + clock.uncertaintyNs
                    || remainingNs < -1_700_000_000L) return 0;
            return renderNs;
        } catch (ArithmeticException e) {
            return 0;
        }
    }

    /**
     * A zero deadline, meaning timing is not trusted, is never kept.
     */
    static boolean keepScheduledOutput(long renderNs, long lastShownNs) {
        // A rebased deadline can be earlier than what the display has already
        // accepted; only a later deadline is kept.
        return renderNs > 0 && renderNs > lastShownNs;
    }

    /** Tracks the least observed arrival lag, used while no clock snapshot is usable. */
    static final class StartupAnchor {
        /**
         * Least arrival-minus-source lag seen so far, in ns; Long.MAX_VALUE until the first valid
         * frame.
         */
        private long minimumLagNs = Long.MAX_VALUE;
        synchronized void received(long sourcePtsUs, long arrivalNs) {
            if (sourcePtsUs <= 0 || sourcePtsUs > Long.MAX_VALUE / 1_000L
                    || arrivalNs <= 0) return;
            minimumLagNs = Math.min(minimumLagNs, arrivalNs - sourcePtsUs * 1_000L);
        }
        /**
         * Same deadline rule as deadline(), with the minimum lag in place of the clock offset and
         * no uncertainty margin. Returns zero before any frame is received.
         */
        synchronized long provisional(long sourcePtsUs, long nowNs) {
            if (minimumLagNs == Long.MAX_VALUE || sourcePtsUs <= 0
                    || sourcePtsUs > Long.MAX_VALUE / 1_000L) return 0;
            try {
                long arrivalNs = Math.addExact(sourcePtsUs * 1_000L, minimumLagNs);
                long renderNs = Math.addExact(arrivalNs, BUDGET_NS);
                long remainingNs = renderNs - nowNs;
                return remainingNs > BUDGET_NS || remainingNs < -1_700_000_000L
                        ? 0 : renderNs;
            } catch (ArithmeticException e) {
                return 0;
            }
        }
        /**
         * Mirrors the clock path with a fixed 1.5 s limit; false before any lag is known.
         */
        synchronized boolean expired(long sourcePtsUs, long nowNs) {
            if (minimumLagNs == Long.MAX_VALUE || sourcePtsUs <= 0
                    || sourcePtsUs > Long.MAX_VALUE / 1_000L) return false;
            try {
                long arrivalNs = Math.addExact(sourcePtsUs * 1_000L, minimumLagNs);
                return Math.subtractExact(nowNs, arrivalNs) > MAX_SOURCE_AGE_NS;
            } catch (ArithmeticException e) {
                return false;
            }
        }
    }

    /**
     * Learns the decoder+composition lead from the times frames are actually shown.
     * Only submissions that ran well behind the display wall clock are recorded. Once
     * 16 stable samples are collected, the target becomes their median clamped to
     * 80..190 ms, or stays at 100 ms when the median is close to it.
     */
    static final class DecoderLead {
        private static final int WINDOW = 16;
        /**
         * textures, inputNs and sourceUs form one ring of pending submissions indexed by next. A
         * slot is overwritten after 16 further submissions, so a frame shown later than that is
         * never matched.
         */
        private final long[] textures = new long[WINDOW];
        private final long[] inputNs = new long[WINDOW];
        private final long[] sourceUs = new long[WINDOW];
        private final long[] samples = new long[WINDOW];
        private final long[] sorted = new long[WINDOW];
        private int next;
        private int sampleNext;
        private int sampleCount;
        private volatile long targetNs;          // becomes non-zero after warmup
        private long anchorSourceUs;
        synchronized void submitted(long streamTexture, long ptsUs, long dequeueNs, long outputNs,
                long displayWallNs) {
            // Records only while learning, and only with a positive texture and ordered times. The
            // display wall clock must also be at least 150 ms past dequeue and 60 ms past output.
            if (!learning() || streamTexture <= 0 || dequeueNs <= 0
                    || outputNs < dequeueNs
                    || displayWallNs - dequeueNs < 150_000_000L
                    || displayWallNs - outputNs < 60_000_000L) return;
            textures[next] = streamTexture;
            inputNs[next] = outputNs;
            sourceUs[next] = ptsUs;
            next = (next + 1) % textures.length;
        }
        /** Presentation timestamp of a shown frame for this stream texture. */
        synchronized void shown(long streamTexture, long presentationNs) {
            if (!learning() || streamTexture <= 0) return;
            int found = -1;
            for (int i = 0; i < textures.length; i++) if (textures[i] == streamTexture) {
                found = i;
                break;
            }
            if (found < 0) return;
            textures[found] = 0;       // each recorded submission is matched once
            // The lead is measured from decoder output, not dequeue, to presentation.
            long sample = presentationNs - inputNs[found];
            // Samples outside 35..250 ms are not a decoder/compositor lead and are ignored.
            if (sample < 35_000_000L || sample > 250_000_000L) return;
            samples[sampleNext] = sample;
            sampleNext = (sampleNext + 1) % samples.length;
            sampleCount = Math.min(WINDOW, sampleCount + 1);
            // Nothing is decided until 16 in-range samples fill the window. After that, each new
            // sample re-evaluates the latest 16.
            if (sampleCount < WINDOW) return;
            System.arraycopy(samples, 0, sorted, 0, WINDOW);
            java.util.Arrays.sort(sorted);
            // The spread of the middle samples must stay within 30 ms to move the target.
            if (sorted[12] - sorted[3] > 30_000_000L) return;
            // The median is the mean of the 8th and 9th smallest. For example, 140 and 150 ms give
            // 145 ms, which is over 12 ms from 100 ms and within 80..190, so the target becomes
            // 145 ms and learning stops.
            long median = (sorted[WINDOW / 2 - 1] + sorted[WINDOW / 2]) / 2;
            // The source time of the frame that completed the window; at() ramps from here.
            anchorSourceUs = sourceUs[found];
            targetNs = Math.abs(median - DECODE_LEAD_NS) < 12_000_000L
                    ? DECODE_LEAD_NS : Math.max(80_000_000L, Math.min(190_000_000L, median));
        }
        /** Ramps the correction in gradually as source time moves past the anchor. */
        long at(long sourcePtsUs) {
            if (targetNs == 0 || sourcePtsUs <= anchorSourceUs) return DECODE_LEAD_NS;
            long elapsedUs = Math.min(2_000_000L, sourcePtsUs - anchorSourceUs);
            // The allowed correction grows by 1 ms per 16 ms of source time, up to 125 ms at the 2
            // s cap. With target 145 ms and 400 ms elapsed, the limit is 25 ms, giving 125 ms.
            long correctionLimit = elapsedUs * 1_000 / WINDOW;
            return DECODE_LEAD_NS + Math.max(-correctionLimit,
                    Math.min(correctionLimit, targetNs - DECODE_LEAD_NS));
        }
        boolean learning() { return targetNs == 0; }
        long target() { return targetNs; }
    }

    /**
     * Per-session gate for presentation that holds the bound session's clock and its highest
     * submitted timestamp.
     */
    static final class Timeline {
        private boolean bound;
        private long session, submittedPtsUs;
        private ClockSync clock;

        synchronized ClockSync bind(long newSession, boolean live) {
            // A first or changed session resets the clock and the timestamp floor.
            if (!bound || session != newSession) {
                bound = true;
                session = newSession;
                clock = null;
                submittedPtsUs = 0L;
            }
            if (live && clock == null) clock = new ClockSync();
            // The clock is created lazily for live binds and kept across non-live binds, but
            // callers receive it only when live.
            return live ? clock : null;
        }

        synchronized void clear() {
            bound = false;
            clock = null;
            submittedPtsUs = 0L;
        }

        synchronized boolean canPresent(long newSession, long ptsUs) {
            // Non-positive timestamps always pass for the bound session. Others must exceed the
            // highest submitted one, so duplicates are refused.
            return bound && newSession == session && (ptsUs <= 0 || ptsUs > submittedPtsUs);
        }

        synchronized void submitted(long newSession, long ptsUs) {
            if (bound && session == newSession) submittedPtsUs = Math.max(submittedPtsUs, ptsUs);
        }
    }

    /**
     * Estimates the least delay, in microseconds, between a frame's source timestamp and method
     * entry, over a sliding 30 to 60 s span.
     */
    static final class OpeningClock {
        private long offsetUs = Long.MAX_VALUE, windowStartNs, bucketMinUs = Long.MAX_VALUE;
        private long previousBucketMinUs = Long.MAX_VALUE;

        synchronized void sample(long sourcePtsUs, long methodEnterNs) {
            if (sourcePtsUs <= 0 || methodEnterNs <= 0) return;
            long methodEnterUs = methodEnterNs / 1_000L;
            // The bucket rolls every 30 s; the first sample starts the first bucket.
            if (windowStartNs == 0 || methodEnterNs - windowStartNs >= 30_000_000_000L) {
                // The finished bucket becomes the previous one only if it started less than 60 s
                // ago; a longer gap discards it.
                previousBucketMinUs = windowStartNs == 0
                        || methodEnterNs - windowStartNs >= 60_000_000_000L
                        ? Long.MAX_VALUE : bucketMinUs;
                bucketMinUs = Long.MAX_VALUE;
                windowStartNs = methodEnterNs;
            }
            // The offset is the least delay over the current and previous 30 s buckets;
            // a previous bucket older than 60 s is dropped.
            bucketMinUs = Math.min(bucketMinUs, methodEnterUs - sourcePtsUs);
            offsetUs = Math.min(previousBucketMinUs, bucketMinUs);
        }

        synchronized boolean stale(long sourcePtsUs, long nowNs) {
            if (sourcePtsUs <= 0 || offsetUs == Long.MAX_VALUE) return false;
            // Stale when the current delay exceeds the least delay by over 95 ms. For example, an
            // offset of 20,000 us and a current delay of 130,000 us give 110,000 us of excess.
            return nowNs / 1_000L - sourcePtsUs - offsetUs > 95_000L;
        }

        /**
         * Seeding uses now as the method entry time, so it counts as an ordinary sample.
         */
        synchronized void seed(long sourcePtsUs, long nowNs) { sample(sourcePtsUs, nowNs); }
    }
}
