package com.evvevel.app;

/**
 * Optional bitrate and frame-rate caps for startup media; zero means no cap.
 */
final class StartupMediaBudget {
    static final StartupMediaBudget DEFAULT = new StartupMediaBudget(0, 0);

    final int maximumKbps;
    final int maximumFps;

    StartupMediaBudget(int videoKbps, int frameRate) {
        // The rate cap is any non-negative value. The frame cap is 0 or 5..18.
        if (videoKbps < 0 || (frameRate != 0
                && (frameRate < 5 || frameRate > 18))) {
            throw new IllegalArgumentException("Invalid startup media budget");
        }
        maximumKbps = videoKbps;
        maximumFps = frameRate;
    }

    int bitrate(int requestedKbps) {
        // For example, cap 800 and request 1200 give 800. Cap 0 passes the request through.
        return maximumKbps == 0 ? requestedKbps
                : Math.min(maximumKbps, requestedKbps);
    }

    int fps(int requestedFps) {
        return maximumFps == 0 ? requestedFps
                : Math.min(maximumFps, requestedFps);
    }

    /** True only when neither cap is set. */
    boolean allowsFirstHardwareSample() {
        return maximumKbps == 0 && maximumFps == 0;
    }
}
