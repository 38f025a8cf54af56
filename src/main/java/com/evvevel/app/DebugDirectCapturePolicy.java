/*
 * Holds static checks and helpers for the debug direct-capture mode: a configuration guard that
 * throws when the mode is combined with incompatible settings, a gate that runs graphics work only
 * when graphics is available, a diagnostic line describing shader precision and size limits, and
 * two boolean inversions for replacement and resizing.
 */
package com.evvevel.app;

final class DebugDirectCapturePolicy {

    private DebugDirectCapturePolicy() {}

    static void requireCompatible(boolean debugBuild, boolean directCapture,
            boolean exactBoostEligible, boolean cooperativeFanout,
            boolean statusQueryFlow, boolean mediaAgeTiming,
            boolean developerFpsCap, boolean otherCaptureExperiment,
            int targetFps) {
        // The guard applies only when directCapture is true; for example, direct capture with
        // targetFps 30 throws, while any combination passes when directCapture is false.
        if (directCapture && (!debugBuild || !exactBoostEligible
                || !cooperativeFanout || statusQueryFlow || mediaAgeTiming
                || developerFpsCap || otherCaptureExperiment || targetFps != 0)) {
            throw new IllegalStateException(
                    "direct capture requires DEBUG fixed4K fanout, key flow and media age off, no cap or other capture experiment");
        }
    }

    /**
     * When unavailable is true the operation is skipped without any signal to the caller.
     */
    static void withGraphics(boolean unavailable, Runnable operation) {
        if (!unavailable) operation.run();
    }

    static String captureCoordinates(boolean unavailable, boolean highpSupported,
            int vertexRangeLog2, int fragmentMediumpRangeLog2,
            int fragmentHighpRangeLog2, int maxTextureSize,
            int maxViewportWidth, int maxViewportHeight) {
        // None of the precision or size arguments are read in this branch.
        if (unavailable) {
            return "captureCoordinates GL=UNAVAILABLE_NOT_QUERIED colorPath=UNKNOWN_DIRECT_SURFACE";
        }
        return "captureCoordinates highpRequested=" + highpSupported
                + " vertexHighpBits=" + vertexRangeLog2
                + " fragmentMediumpBits=" + fragmentMediumpRangeLog2
                + " fragmentHighpBits=" + fragmentHighpRangeLog2
                + " maxTexture=" + maxTextureSize
                + " maxViewport=" + maxViewportWidth + "x" + maxViewportHeight
                + " defaultFragmentFloat=mediump colorPath=unchanged-RGBA8-SDR";
    }

    /**
     * Returns false exactly when replacement is required.
     */
    static boolean replacementAllowed(boolean replacementRequired) {
        return !replacementRequired;
    }

    /**
     * Returns false exactly when geometry is locked.
     */
    static boolean resizingAllowed(boolean geometryLocked) {
        return !geometryLocked;
    }
}
