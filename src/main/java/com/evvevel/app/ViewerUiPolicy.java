/*
 * Tracks whether a viewer connection is wanted, whether the UI is in the foreground and which
 * surface is live. It hands out one connection ticket at a time, tied to the current generation
 * and surface. A surface change, a cancel or a suspend bumps the generation and drops the ticket,
 * so older tickets stop being current. The static helpers decide launch and restore cases and size
 * the details area and the media scale.
 */
package com.evvevel.app;

/** State machine that ties viewer connection tickets to the current surface and generation. */
final class ViewerUiPolicy {
    private Object surface;
    private long generation;
    private boolean requested;
    private boolean foreground;
    private Ticket connection;

    void request() { requested = true; }
    void cancel() { requested = false; invalidate(); }
    void suspend() { invalidate(); }
    void foreground(boolean value) { foreground = value; }
    long generation() { return generation; }
    boolean hasSurface() { return surface != null; }
    boolean requested() { return requested; }
    boolean foreground() { return foreground; }
    boolean surfaceMatches(Object value) { return value != null && surface == value; }

    boolean surfaceAvailable(Object value) {
        if (value == null) throw new IllegalArgumentException("Missing Surface identity");
        // Reporting the same surface again is not a change and keeps the outstanding ticket valid.
        if (surface == value) return false;
        surface = value;
        invalidate();
        return true;
    }

    boolean surfaceDestroyed(Object destroyed) {
        if (destroyed == null || surface != destroyed) return false;
        surface = null;
        invalidate();
        return true;
    }

    Ticket begin() {
        if (!requested || !foreground || surface == null || connection != null) return null;
        // Only one ticket is outstanding at a time; begin returns null until the current ticket is
        // invalidated or finished.
        connection = new Ticket(++generation, surface);
        return connection;
    }

    boolean current(Ticket ticket) {
        return ticket != null && requested && connection == ticket
            && ticket.generation == generation && ticket.surface == surface;
    }

    boolean finish(Ticket ticket) {
        if (!current(ticket)) return false;
        // Finishing a current ticket also ends the request, so a new connection needs another
        // request().
        cancel();
        return true;
    }

    private void invalidate() { generation++; connection = null; }

    static final class Ticket {
        final long generation;
        final Object surface;
        Ticket(long generation, Object surface) { this.generation = generation; this.surface = surface; }
    }

    static boolean acceptWatchLaunch(boolean alreadyConnected, boolean explicitSingleTopTransition) {
        return explicitSingleTopTransition || !alreadyConnected;
    }

    /** Restores after recreation only when all three conditions hold. */
    static boolean restoreAfterRecreation(
        boolean foreground, boolean requested, boolean immersiveReasserted) {
        return foreground && requested && immersiveReasserted;
    }

    static boolean restoreAfterRecreation(
        boolean foreground, boolean requested, boolean immersiveReasserted,
        String recordedProcess, String currentProcess) {
        // The process names must match in addition to the three-way check, so state recorded in a
        // different process does not restore.
        return ReceiverProcessRetirement.valid(recordedProcess)
            && recordedProcess.equals(currentProcess)
            && restoreAfterRecreation(foreground, requested, immersiveReasserted);
    }

    /** At most a third of the content height, within what is left after the reserved top and bottom. */
    static int detailsHeight(int contentHeight, int reservedTop, int reservedBottom) {
        if (contentHeight <= 0) return 0;
        int safeTop = Math.max(0, reservedTop);
        int safeBottom = Math.max(0, reservedBottom);
        // Example: height 1200 with top 100 and bottom 200 leaves 900, so the result is min(400,
        // 900) = 400; with top 900, only 100 is left.
        int available = Math.max(0, contentHeight - safeTop - safeBottom);
        return Math.min(contentHeight / 3, available);
    }

    /** Scale factors that fit the media into the available area while keeping its aspect ratio. */
    static float[] fitScale(int availableWidth, int availableHeight, int mediaWidth, int mediaHeight) {
        if (availableWidth <= 0 || availableHeight <= 0 || mediaWidth <= 0 || mediaHeight <= 0) {
            return new float[] {1f, 1f};
        }
        // Example: a 1000x1000 area and 1920x1080 media give a fit of about 0.521, so the scales
        // are 1.0 of the area's width and 0.5625 of its height.
        double fit = Math.min((double) availableWidth / mediaWidth,
            (double) availableHeight / mediaHeight);
        return new float[] {
            (float) (mediaWidth * fit / availableWidth),
            (float) (mediaHeight * fit / availableHeight)
        };
    }
}
