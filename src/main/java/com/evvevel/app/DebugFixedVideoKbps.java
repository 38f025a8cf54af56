/*
 * Tracks one fixed encoder bitrate request through a small state machine: SELECTED, then
 * ACTIVE_REQUESTED or EXITED_TO_ADAPTIVE, with exit always ending in EXITED_TO_ADAPTIVE. begin
 * takes effect once and only from SELECTED, so after an exit it does nothing. State, reason and
 * the count of confirmed configurations change under the object lock. active is volatile, so
 * active and budget read it without locking.
 */
package com.evvevel.app;

/**
 * One-shot fixed encoder bitrate request. The requested rate is never a
 * measured rate; exiting restores adaptive control.
 */
final class DebugFixedVideoKbps {
    final int selectedKbps;
    private boolean begun;
    private volatile boolean active;
    private String state = "SELECTED";
    private String reason = "AWAITING_ENCODER";
    private int configuredRequests;

    DebugFixedVideoKbps(int selectedKbps) {
        // valid admits 0, but the constructor rejects it, so a stored rate is always 64 to 8000
        // kbps.
        if (!valid(selectedKbps) || selectedKbps == 0) {
            throw new IllegalArgumentException("fixed video kbps");
        }
        this.selectedKbps = selectedKbps;
    }

    synchronized void begin(boolean accepted, String rejection) {
        if (begun || !"SELECTED".equals(state)) return;
        begun = true;
        active = accepted;
        state = accepted ? "ACTIVE_REQUESTED" : "EXITED_TO_ADAPTIVE";
        reason = accepted
            ? "FIXED_CODEC_REQUEST_NOT_MEASURED_RATE" : rejection;
    }

    boolean active() { return active; }

    int budget(int adaptiveKbps) {
        // Example: with 2000 selected and active, an adaptive value of 900 is ignored and 2000 is
        // returned; once inactive, 900 passes through.
        return active ? selectedKbps : adaptiveKbps;
    }

    synchronized boolean exit(String correctness) {
        // A repeated exit returns false, so only the first exit records its reason.
        if ("EXITED_TO_ADAPTIVE".equals(state)) return false;
        active = false;
        state = "EXITED_TO_ADAPTIVE";
        reason = correctness;
        return true;
    }

    synchronized void configured(int kbps, boolean accepted) {
        if (active && kbps == selectedKbps && accepted) configuredRequests++;
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(selectedKbps, active, state, reason, configuredRequests);
    }

    static boolean valid(int kbps) {
        return kbps == 0 || kbps >= 64 && kbps <= 8000;
    }

    static final class Snapshot {
        final int selectedKbps;
        final boolean active;
        final String state;
        final String reason;
        final int configuredRequests;

        Snapshot(int selectedKbps, boolean active, String state,
                 String reason, int configuredRequests) {
            this.selectedKbps = selectedKbps;
            this.active = active;
            this.state = state;
            this.reason = reason;
            this.configuredRequests = configuredRequests;
        }
    }
}
