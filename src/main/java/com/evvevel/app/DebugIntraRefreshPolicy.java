package com.evvevel.app;

/** Cyclic intra refresh is requested only when support is confirmed. */
final class DebugIntraRefreshPolicy {
    static final int REQUESTED_PERIOD_FRAMES = 30;

    private DebugIntraRefreshPolicy() {}

    /**
     * Return the refresh period to request. The support value is a tri-state:
     * only TRUE enables it; null or FALSE yields the zero/off value.
     */
    static int appliedRequest(boolean enabled, int requested, Boolean supported) {
        // Any requested value other than 30 yields 0. For example, (true, 30, null) gives 0
        // because support is unknown.
        return enabled && requested == REQUESTED_PERIOD_FRAMES
                && Boolean.TRUE.equals(supported)
                ? REQUESTED_PERIOD_FRAMES : 0;
    }

    static boolean valid(int requested) {
        // Only off (0) or the single supported period (30) is accepted.
        return requested == 0 || requested == REQUESTED_PERIOD_FRAMES;
    }
}
