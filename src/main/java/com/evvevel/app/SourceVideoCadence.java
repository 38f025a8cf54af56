/*
 * Tracks the spacing of video presentation timestamps and publishes a rolling average interval, a
 * status code naming the latest reset, and a generation counter that changes on every reset or
 * re-anchor. welcome and configure set the session, epoch and clock scope, and packet does nothing
 * until configure is called with an endpoint configuration. Each accepted video packet either
 * anchors the timeline or adds one interval to an eight-slot ring, while admitContext,
 * rejectedVideo and untrustedScope throw the intervals away through clear.
 */
package com.evvevel.app;

import java.util.Arrays;

final class SourceVideoCadence {
    static final int CLOCK_UNKNOWN = 0;
    static final int NEED_ANCHOR = 1;
    static final int WARMUP = 2;
    static final int CONTINUOUS = 3;
    static final int SEQUENCE_GAP = 4;
    static final int BAD_PTS = 5;
    static final int SOURCE_GAP = 6;
    static final int REFERENCE_CHANGED = 7;
    static final int OFFER_REJECTED = 8;
    static final int UNBOUND_SCOPE = 9;

    /**
     * Any jump larger than 2.5 seconds, in microseconds, between accepted timestamps restarts
     * measurement from a new anchor.
     */
    static final long GAP_US = 2_500_000L;

    private final long[] intervalsUs = new long[8];
    private boolean configured;
    private boolean currentVideoValid;
    private boolean contextKnown;
    private int contextConfig;
    private int contextReference;
    private boolean domainKnown;
    private boolean sequenceKnown;
    private int lastSequence;
    int samples;
    private int cursor;
    private long session;
    private int epoch;
    private boolean clockKnown;
    /**
     * clear leaves this highest accepted timestamp alone, so timestamps must keep rising across
     * ordinary resets; only a session, epoch or clock change drops it to zero.
     */
    private long highPtsUs;
    private long lastPtsUs;
    private long totalUs;
    long generation;
    long floorUs;
    long averageUs = -1L;
    int status = CLOCK_UNKNOWN;

    void welcome(long session, boolean clockKnown) {
        if (session != this.session) {
            contextKnown = false;
            domainKnown = false;
            sequenceKnown = false;
            highPtsUs = 0L;
        }
        if (this.clockKnown != clockKnown) highPtsUs = 0L;
        this.session = session; this.clockKnown = clockKnown;
        configured = false; currentVideoValid = false;
        clear(clockKnown ? UNBOUND_SCOPE : CLOCK_UNKNOWN);
    }

    void configure(long session, int epoch, boolean clockKnown,
                   boolean endpointConfiguration) {
        if (!endpointConfiguration) {
            untrustedScope();
            return;
        }
        if (!domainKnown || session != this.session || epoch != this.epoch) {
            domainKnown = true;
            this.session = session; this.epoch = epoch;
            contextKnown = false;
            sequenceKnown = false; highPtsUs = 0L;
            clear(NEED_ANCHOR);
        }
        configured = true;
        if (clockKnown != this.clockKnown) {
            this.clockKnown = clockKnown; highPtsUs = 0L;
            clear(clockKnown ? NEED_ANCHOR : CLOCK_UNKNOWN);
        }
        else this.clockKnown = clockKnown;
        if (!clockKnown) status = CLOCK_UNKNOWN;
    }

    void packet(int kind, int sequenceFirst, long highPtsUsArg) {
        currentVideoValid = false;
        if (!configured) return;
        if (sequenceKnown) {
            int advance = sequenceFirst - lastSequence;
            // Duplicate and older sequence numbers are ignored without touching any state. A skip
            // such as 10 to 13 resets with SEQUENCE_GAP, but the packet is still processed.
            if (advance <= 0) return;
            if (advance > 1) clear(SEQUENCE_GAP);
        }
        sequenceKnown = true; lastSequence = sequenceFirst;
        // Kind 3 only advances the sequence; anything but kind 4 with a known clock resets.
        if (kind == 3) return;
        if (kind != 4 || !clockKnown) { clear(CLOCK_UNKNOWN); return; }
        // A repeat of 5_000_000 after 5_000_000 resets with BAD_PTS and keeps that floor.
        if (highPtsUsArg <= 0L ||
            (highPtsUs > 0L && highPtsUsArg <= highPtsUs)) {
            clear(BAD_PTS);
            return;
        }
        currentVideoValid = true;
        // The gap reset zeroes lastPtsUs, so the next branch re-anchors on this packet.
        if (lastPtsUs > 0L && highPtsUsArg - lastPtsUs > GAP_US) clear(SOURCE_GAP);
        if (lastPtsUs == 0L) {
            anchor(highPtsUsArg);
            return;
        }
        // Example: an anchor at 1_000_000 then 1_033_333 gives interval 33_333, samples 1, average
        // 33_333 and WARMUP. The fourth interval switches to CONTINUOUS, and from the ninth on
        // each overwritten slot is subtracted from totalUs.
        long interval = highPtsUsArg - lastPtsUs;
        totalUs += interval - intervalsUs[cursor];
        intervalsUs[cursor] = interval;
        cursor = (cursor + 1) % intervalsUs.length;
        samples = Math.min(intervalsUs.length, samples + 1);
        averageUs = totalUs / samples;
        status = samples < 4 ? WARMUP : CONTINUOUS;
        highPtsUs = highPtsUsArg; lastPtsUs = highPtsUsArg;
    }

    void admitContext(int config, int reference,
                      long completedVideoHighPtsUs) {
        // The anchor survives only if the latest packet was valid video whose timestamp is the one
        // being completed. Measurement then resumes from that packet instead of waiting for the
        // next one.
        if (contextKnown && (contextConfig != config ||
                contextReference != reference)) {
            boolean keepAnchor = currentVideoValid && clockKnown &&
                    completedVideoHighPtsUs == highPtsUs;
            clear(REFERENCE_CHANGED);
            if (keepAnchor) anchor(completedVideoHighPtsUs);
        }
        contextKnown = true;
        contextConfig = config;
        contextReference = reference;
    }

    void rejectedVideo() {
        currentVideoValid = false;
        clear(OFFER_REJECTED);
    }

    void untrustedScope() {
        configured = false; currentVideoValid = false;
        clear(UNBOUND_SCOPE);
    }

    /**
     * highPtsUs, sequence and context tracking are left untouched.
     */
    private void clear(int reason) {
        generation++; totalUs = 0L; lastPtsUs = 0L; floorUs = 0L;
        samples = 0; cursor = 0; averageUs = -1L; status = reason;
        Arrays.fill(intervalsUs, 0L);
    }

    private void anchor(long highPtsUsArg) {
        generation++;
        highPtsUs = highPtsUsArg; lastPtsUs = highPtsUsArg; floorUs = highPtsUsArg;
        status = WARMUP;
    }
}
