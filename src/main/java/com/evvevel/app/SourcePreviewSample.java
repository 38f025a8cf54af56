/*
 * Holds the latest playback report for one request id and epoch. The shorter record overloads fill
 * defaults and end in the full variant. That variant ignores other requests, refuses time going
 * backwards and recomputes validity on each report. age and valid judge freshness against
 * SourcePreviewSyncPolicy.MAX_AGE_MS. close stops all later updates.
 */
package com.evvevel.app;

import java.util.UUID;

/** Playback position sample bound to one request id and epoch. */
final class SourcePreviewSample {
    final long requestId;
    final String epoch;
    private boolean valid;
    private boolean closed;
    private long sequence;
    private long observedMs = -1;
    long position = -1, duration = -1, revision;
    boolean playing, playIntent, loop;

    SourcePreviewSample(long requestId) {
        // UUID text with hyphens removed is 32 lowercase hex characters, which passes the identity
        // check below.
        this(requestId, UUID.randomUUID().toString().replace("-", ""));
    }

    SourcePreviewSample(long requestId, String epoch) {
        if (requestId <= 0 || epoch == null || !epoch.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("preview sample identity");
        }
        this.requestId = requestId; this.epoch = epoch;
    }

    void record(long requestId, boolean ready, long position, long duration, long observedMs) {
        // Short form: not playing, revision 0, no loop, and play intent false.
        record(requestId, ready, false, position, duration, 0, false, observedMs);
    }

    void record(long requestId, boolean ready, boolean playing, long position,
                long duration, long revision, boolean loop, long observedMs) {
        record(requestId, ready, playing, position, duration, revision, loop, observedMs,
                playing);
    }

    void record(long requestId, boolean ready, boolean playing, long position,
                long duration, long revision, boolean loop, long observedMs,
                boolean playIntent) {
        // Reports for another request id change nothing, not even validity.
        if (closed || requestId != this.requestId) return;
        // An earlier observation time invalidates the sample but keeps the stored fields and
        // sequence as they were.
        if (observedMs < this.observedMs) { valid = false; return; }
        // The sequence stops at 2^53 − 1 and the sample turns invalid instead of counting further.
        if (sequence >= 9_007_199_254_740_991L) { valid = false; return; }
        sequence++;
        this.observedMs = observedMs;
        // Fields below are stored even when the new report is invalid, so readers must check
        // validity first.
        valid = ready && position >= 0 && duration > 0 && position <= duration && observedMs >= 0;
        this.position = position;
        this.duration = duration;
        this.revision = revision;
        this.playing = playing; this.loop = loop; this.playIntent = playIntent;
    }

    long sequence() { return sequence; }
    /**
     * Returns -1 when invalid, closed, never observed, or when now is before the observation.
     */
    long age(long now) { return valid && !closed && observedMs >= 0 && now >= observedMs ? now - observedMs : -1; }
    /**
     * Example: observed at 1000, then now 3500 is valid (age 2500) and now 3501 is not.
     */
    boolean valid(long now) { long age = age(now); return age >= 0 && age <= SourcePreviewSyncPolicy.MAX_AGE_MS; }
    void close() { closed = true; valid = false; }
}
