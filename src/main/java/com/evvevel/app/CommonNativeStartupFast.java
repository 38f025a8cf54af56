/*
 * A stateless predicate that admits a peer to the one-time startup-fast path only when every flag
 * is favourable and every numeric check passes.
 */
package com.evvevel.app;

final class CommonNativeStartupFast {
    private CommonNativeStartupFast() {}

    /**
     * Observation must come within 3500 ms of joining: joined at 1000 with observation at 4500
     * passes, 4501 fails. The media pts must also not precede cacheUs.
     */
    static boolean peer(boolean selected, boolean used, boolean permitted,
            boolean staticExotic, boolean revision0, boolean disqualified,
            boolean pressured, long joinedMs, long observedMs,
            long configRevision, int width, long sessionRevision,
            int orientation, long cacheUs, long firstUs,
            MediaAgeControl.Sample media, long nowMs) {
        return selected && !used && permitted && staticExotic && revision0 &&
            !disqualified && !pressured && joinedMs > 0L && observedMs >= joinedMs &&
            observedMs - joinedMs <= 3_500L &&
            configRevision == sessionRevision && width == orientation &&
            cacheUs > 0L && firstUs > 0L && media != null &&
            media.ptsUs >= cacheUs && MediaAgeControl.validObservation(media, nowMs);
    }
}
