package com.evvevel.app;

/** Debug launch options are disabled; every consume returns its default. */
final class ViewerDebugOptions {
    /**
     * Static holders only. Each consume() returns a constant and keeps no state, so repeated calls
     * give the same answer.
     */
    private ViewerDebugOptions() {}

    static final class NextWallLiveTrial {
        /** Never provides a live trial config. */
        static WallLiveTrial.Config consume() { return null; }
    }

    static final class NextWallSyncProbe {
        /** Never provides a sync probe config. */
        static WallFrameSync.Config consume() { return null; }
    }

    static final class NextViewerRenderRelease {
        /** Render release override is always off. */
        static boolean consume() { return false; }
    }

    static final class NextDecoderPump {
        /** Decoder pump override is always off. */
        static boolean consume() { return false; }
    }

    /**
     * This is the only option whose default is on.
     */
    static final class NextViewerFanout {
        /** Viewer fanout is always on. */
        static boolean consume() { return true; }
    }
}
