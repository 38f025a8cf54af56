/*
 * Chooses the screen orientation request from the connection state and the content size, and
 * remembers the request that was in force before it took over. update() takes ownership once
 * connected content has a clear axis. On disconnect or while an operation is in progress, it drops
 * ownership and keeps returning the saved request until the current one matches or applied()
 * confirms it.
 */
package com.evvevel.app;

/** Tracks the orientation the viewer requests and the original request to restore afterwards. */
final class ViewerOrientationPolicy {
    static final int NO_CHANGE = Integer.MIN_VALUE;
    static final int UNKNOWN = 0;
    static final int LANDSCAPE = 1;
    static final int PORTRAIT = 2;

    private final int landscapeRequest;
    private final int portraitRequest;
    private int originalRequest = NO_CHANGE;
    private int targetRequest = NO_CHANGE;
    private boolean owned;
    private boolean restorePending;

    ViewerOrientationPolicy(int landscapeRequest, int portraitRequest) {
        this.landscapeRequest = landscapeRequest;
        this.portraitRequest = portraitRequest;
    }
    /** Returns the orientation request to apply, or NO_CHANGE. */
    int update(boolean connected, boolean operationInProgress, int width, int height, int current) {
        if (!connected || operationInProgress) {
            if (owned) {
                owned = false;
                restorePending = true;
                targetRequest = NO_CHANGE;
            }
        }
        if (restorePending) {
            // Restoring wins over everything else, so the saved request is returned on every call
            // until it takes effect.
            if (current != originalRequest) return originalRequest;
            restorePending = false;
        }
        if (!connected || operationInProgress) return NO_CHANGE;
        int axis = axis(width, height);
        if (axis == UNKNOWN) return NO_CHANGE;
        if (!owned) {
            // Recorded only when ownership starts, so later updates never overwrite the request to
            // restore with one this policy set.
            originalRequest = current;
            owned = true;
        }
        targetRequest = axis == LANDSCAPE ? landscapeRequest : portraitRequest;
        return current != targetRequest ? targetRequest : NO_CHANGE;
    }

    void applied(int actual) { if (restorePending && actual == originalRequest) restorePending = false; }
    void restoreSaved(int request) {
        originalRequest = request; targetRequest = NO_CHANGE; owned = false; restorePending = true;
    }
    boolean owned() { return owned; }
    boolean restorePending() { return restorePending; }
    boolean needsRestore() { return owned || restorePending; }
    int originalRequest() { return originalRequest; }
    int targetRequest() { return targetRequest; }

    static int axis(int width, int height) {
        if (width <= 0 || height <= 0) return UNKNOWN;
        // A side needs more than a 10 percent margin: 1920x1080 is landscape (19200 > 11880),
        // while 1000x1050 is UNKNOWN and changes nothing. Longs keep the products from
        // overflowing.
        if ((long) width * 10L > (long) height * 11L) return LANDSCAPE;
        if ((long) height * 10L > (long) width * 11L) return PORTRAIT;
        return UNKNOWN;
    }
}
