/*
 * Defines the inputs for judging one frame's delay from a source send to a viewer's presentation.
 * These are a scope naming connection, session and configuration, the source frame's send timing,
 * and the presentation's timing and clock quality. evaluate ignores all of them and returns one
 * shared UNKNOWN result.
 */
package com.evvevel.app;

final class SameFrameDelayEvidence {
    /**
     * Only one status exists, so every result reports UNKNOWN.
     */
    enum Status { UNKNOWN }

    /**
     * SourceFrame and Presentation each carry a Scope; connection and sourceConfig are held as
     * plain Objects.
     */
    static final class Scope {
        final Object connection;
        final Object sourceConfig;
        final long session;
        final int epoch;
        final int generation;
        final int viewerConfig;
        final int viewerReference;
        Scope(Object connection, Object sourceConfig, long session, int epoch, int generation,
                int viewerConfig, int viewerReference) {
            this.connection = connection;
            this.sourceConfig = sourceConfig;
            this.session = session;
            this.epoch = epoch;
            this.generation = generation;
            this.viewerConfig = viewerConfig;
            this.viewerReference = viewerReference;
        }
    }

    /**
     * Send-side record of a frame: its sequence, its presentation timestamp in microseconds, and
     * nanosecond times around its first packet send.
     */
    static final class SourceFrame {
        final Scope scope;
        final int sequence;
        final long ptsUs;
        final long firstSendBeginNs;
        final long firstSendReturnNs;
        final boolean firstPacketReturned;
        SourceFrame(Scope scope, int sequence, long ptsUs, long firstSendBeginNs,
                long firstSendReturnNs, boolean firstPacketReturned) {
            this.scope = scope;
            this.sequence = sequence;
            this.ptsUs = ptsUs;
            this.firstSendBeginNs = firstSendBeginNs;
            this.firstSendReturnNs = firstSendReturnNs;
            this.firstPacketReturned = firstPacketReturned;
        }
    }

    /**
     * Viewer-side record with nanosecond timing and clock-sync fields (validity, sample time, age,
     * round trip, uncertainty); evaluate reads none of them.
     */
    static final class Presentation {
        final Scope scope;
        final int sequence;
        final long ptsUs;
        final long presentNs;
        final long observedNs;
        final long sampleAgeNs;
        final long totalNs;
        final long localNs;
        final boolean currentResume;
        final boolean clockValid;
        final long clockSampledNs;
        final long clockAgeNs;
        final long clockRttNs;
        final long uncertaintyNs;

        Presentation(Scope scope, int sequence, long ptsUs, long presentNs, long observedNs,
                long sampleAgeNs, long totalNs, long localNs, boolean currentResume,
                boolean clockValid, long clockSampledNs, long clockAgeNs, long clockRttNs,
                long uncertaintyNs) {
            this.scope = scope;
            this.sequence = sequence;
            this.ptsUs = ptsUs;
            this.presentNs = presentNs;
            this.observedNs = observedNs;
            this.sampleAgeNs = sampleAgeNs;
            this.totalNs = totalNs;
            this.localNs = localNs;
            this.currentResume = currentResume;
            this.clockValid = clockValid;
            this.clockSampledNs = clockSampledNs;
            this.clockAgeNs = clockAgeNs;
            this.clockRttNs = clockRttNs;
            this.uncertaintyNs = uncertaintyNs;
        }
    }

    /**
     * All fields are fixed initializers and the constructor is private, so the shared UNKNOWN
     * instance is the only Result; the -1 bounds mean no range.
     */
    static final class Result {
        final Status status = Status.UNKNOWN;
        final String reason = "source-and-feedback-provenance-unavailable";
        final long lowerNs = -1L;
        final long upperNs = -1L;

        private Result() {}
    }

    private static final Result UNKNOWN = new Result();

    private SameFrameDelayEvidence() {}

    /**
     * Every argument is ignored and callers always receive the same instance, so results from two
     * calls compare equal by identity.
     */
    static Result evaluate(Scope scope, SourceFrame source, Presentation presentation,
            long sourceClockMinNs, long sourceClockMaxNs, long presentationMinNs,
            long presentationMaxNs, long nowNs, long clockUncertaintyNs) {
        // Source and feedback provenance is unavailable, so no delay range is emitted.
        return UNKNOWN;
    }
}
