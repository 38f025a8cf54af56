/*
 * State machine for dragging a diagnostics panel: begin moves it from COMPACT to DRAGGING, finish
 * moves it to RESTORING, and compact returns it to COMPACT. Every transition bumps generation, so
 * current can tell callbacks that hold an older generation they are stale. move places the panel
 * at its start point plus the drag offset, and constrain keeps it within bounds reduced by the
 * panel size.
 */
package com.evvevel.app;

final class DiagnosticsDragPolicy {

    enum Phase { COMPACT, DRAGGING, RESTORING }

    private Phase phase = Phase.COMPACT;
    private long generation;
    private float startX;
    private float startY;
    private float targetX;
    private float targetY;
    private int width;
    private int height;

    Phase phase() {
        return phase;
    }

    long generation() {
        return generation;
    }

    boolean expanded() {
        return phase != Phase.COMPACT;
    }

    boolean current(final long candidate) {
        return expanded() && candidate == generation;
    }

    /**
     * Refused while already expanded, for a non-positive view size, or for a non-finite point.
     */
    boolean begin(final float x, final float y, final int viewWidth,
            final int viewHeight) {
        if (expanded() || viewWidth <= 0 || viewHeight <= 0
                || !Float.isFinite(x) || !Float.isFinite(y)) {
            return false;
        }
        phase = Phase.DRAGGING;
        generation++;
        targetX = startX = x;
        targetY = startY = y;
        width = viewWidth;
        height = viewHeight;
        return true;
    }

    /**
     * rawX and rawY are offsets added to the start point, not absolute positions.
     */
    void move(final float rawX, final float rawY, final int minX,
            final int minY, final int maxX, final int maxY) {
        if (phase != Phase.DRAGGING || !Float.isFinite(rawX) || !Float.isFinite(rawY)) return;
        targetX = startX + rawX;
        targetY = startY + rawY;
        constrain(minX, minY, maxX, maxY);
    }

    /**
     * The panel's stored width and height are subtracted from the max bounds, so the whole panel
     * stays inside.
     */
    void constrain(final int minX, final int minY, final int maxX,
            final int maxY) {
        if (!expanded()) return;
        targetX = clamp(targetX, minX, maxX - width);
        targetY = clamp(targetY, minY, maxY - height);
    }

    boolean finish() {
        if (phase != Phase.DRAGGING) return false;
        phase = Phase.RESTORING;
        generation++;
        return true;
    }

    void compact() {
        phase = Phase.COMPACT;
        generation++;
    }

    float x() {
        return targetX;
    }

    float y() {
        return targetY;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    /**
     * When max is below min, max is raised to min. For value 50, min 0 and max -10 the result is
     * 0.
     */
    static float clamp(final float value, final int min, final int max) {
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }

    static boolean retainWindow(final boolean windowVisible, final boolean motionComplete) {
        return windowVisible || motionComplete;
    }
}
