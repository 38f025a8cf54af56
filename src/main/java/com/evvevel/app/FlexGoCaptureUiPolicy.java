/*
 * Allows the capture UI to stop only when the active count is positive and equal to the capture
 * generation and both the target render and intro animation have finished, e.g. 3, 3, true, true
 * gives true.
 */
package com.evvevel.app;

final class FlexGoCaptureUiPolicy {
    static boolean mayStop(long activeCount, long captureGeneration,
                           boolean targetRendered, boolean introAnimated) {
        return activeCount > 0
                && activeCount == captureGeneration
                && targetRendered
                && introAnimated;
    }
}
