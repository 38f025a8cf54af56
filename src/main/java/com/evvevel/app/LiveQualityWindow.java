/*
 * Measures stalls in a live view: each gap runs from the later of the previous display and the
 * last input up to the next display, and gaps of at least GAP_MS are kept with a kind based on how
 * many inputs followed. displayed is called per display, recentStall answers whether a stall just
 * ended, and finish closes a session and returns a Snapshot. Gaps older than WINDOW_MS are pruned,
 * and at most MAX_EVENTS are kept, with the oldest evicted first.
 */
package com.evvevel.app;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

final class LiveQualityWindow {
    static final int GAP_MS = 750;
    static final int WINDOW_MS = 30 * 60 * 1000;
    static final int MAX_EVENTS = 128;
    static final int EVENT_BYTES = 9;  // ageMs:4, durationMs:4, kind:1 (all big-endian)
    static final byte INPUT_ARRIVING = 1;
    static final byte FEW_INPUTS = 2;
    private static final int DISPLAY_CONTINUITY_MS = 4_000;
    private static final int DISPLAY_CONFIRM_GRACE_MS = 1_500;

    private final ArrayDeque<Gap> events = new ArrayDeque<>();
    /**
     * -1 means nothing is displayed; while it is negative, recentStall returns false and displayed
     * records no gap.
     */
    private long displayedMs = -1;
    private long inputsAtDisplay;
    private long lastConfirmedStallMs = -1;

    void hidden() {
        displayedMs = -1;
        lastConfirmedStallMs = -1;
    }

    /** True shortly after a confirmed stall, or when a recent input run began after a gap of at least GAP_MS. */
    boolean recentStall(long nowMs, long inputRunStartedMs, long lastInputMs, long inputs) {
        if (displayedMs < 0) return false;
        // Example of the second branch: displayedMs 1000, lastInputMs 1200, run start 2000, now
        // 2500 and three new inputs give 2000 - 1200 = 800 >= GAP_MS within the 1500 ms grace, so
        // the result is true.
        return lastConfirmedStallMs >= 0 && nowMs >= lastConfirmedStallMs
                && nowMs - lastConfirmedStallMs <= DISPLAY_CONTINUITY_MS
                || inputs - inputsAtDisplay >= 3
                && inputRunStartedMs <= nowMs
                && lastInputMs > 0
                && nowMs - inputRunStartedMs <= DISPLAY_CONFIRM_GRACE_MS
                && inputRunStartedMs - Math.max(displayedMs, lastInputMs) >= GAP_MS;
    }

    void displayed(long nowMs, long inputs, long displayAtMs, long lastInputMs) {
        if (inputs <= 0) hidden();
        else {
            // A gap is measured only after an earlier display and once new inputs have arrived
            // since then; three or more new inputs mark it INPUT_ARRIVING, and fewer mark it
            // FEW_INPUTS.
            if (displayedMs >= 0 && inputs > inputsAtDisplay && lastInputMs > 0) {
                long endMs = Math.min(nowMs, displayAtMs);
                record(endMs, endMs - Math.max(displayedMs, lastInputMs),
                        inputs - inputsAtDisplay >= 3 ? INPUT_ARRIVING : FEW_INPUTS);
            }
            displayedMs = nowMs;
            inputsAtDisplay = inputs;
        }
    }

    Snapshot finish(long nowMs, long displayAtMs, long lastInputMs, long inputs) {
        // Unlike displayed, this records a pending gap only when at least three inputs arrived,
        // and always as INPUT_ARRIVING.
        if (displayedMs >= 0 && inputs - inputsAtDisplay >= 3 && displayAtMs <= nowMs && lastInputMs > 0)
            record(displayAtMs, displayAtMs - Math.max(displayedMs, lastInputMs), INPUT_ARRIVING);
        hidden();
        prune(nowMs);
        return events.isEmpty() ? null : new Snapshot(events.toArray(new Gap[0]));
    }

    private void record(long endMs, long durationMs, byte kind) {
        if (durationMs < GAP_MS) return;
        // Only INPUT_ARRIVING gaps open the DISPLAY_CONTINUITY_MS window that recentStall checks.
        if (kind == INPUT_ARRIVING) lastConfirmedStallMs = endMs;
        prune(endMs);
        if (events.size() == MAX_EVENTS) events.removeFirst();
        events.addLast(new Gap(endMs, (int)Math.min(durationMs, WINDOW_MS), kind));
    }

    static long inputRunStart(long previousInputMs, long currentRunStartMs, long nowMs) {
        // A run continues while inputs are at most 500 ms apart: previous 1000, run start 800, now
        // 1400 keeps 800; now 1600 starts a new run at 1600.
        return currentRunStartMs > 0 && nowMs - previousInputMs <= 500 ? currentRunStartMs : nowMs;
    }

    private void prune(long nowMs) {
        while (!events.isEmpty() && nowMs - events.getFirst().endMs >= WINDOW_MS) events.removeFirst();
    }

    static final class Snapshot {
        private final Gap[] gaps;

        Snapshot(Gap[] gaps) {
            this.gaps = gaps;
        }

        /**
         * Returns null when no gap is inside the window or a gap ends after reportMs. A gap that
         * ended 1,790,000 ms before the report with 60,000 ms duration is clipped to 1,800,000 -
         * 1,790,000 = 10,000 ms.
         */
        byte[] encode(long reportMs) {
            int first = 0;
            while (first < gaps.length && reportMs - gaps[first].endMs >= WINDOW_MS) first++;
            if (first == gaps.length) return null;
            ByteBuffer out = ByteBuffer.allocate((gaps.length - first) * EVENT_BYTES);
            for (int i = first; i < gaps.length; i++) {
                Gap g = gaps[i];
                if (g.endMs > reportMs) return null;
                int endedBefore = (int)(reportMs - g.endMs);
                int duration = Math.min(g.durationMs, WINDOW_MS - endedBefore);
                if (duration >= GAP_MS)
                    out.putInt(endedBefore).putInt(duration).put(g.kind);
            }
            // The buffer was sized for every remaining gap, but clipped gaps under GAP_MS are
            // skipped, so only the written prefix is returned.
            return out.position() == 0 ? null : Arrays.copyOf(out.array(), out.position());
        }
    }

    private static final class Gap {
        final long endMs;
        final int durationMs;
        final byte kind;

        Gap(long endMs, int durationMs, byte kind) {
            this.endMs = endMs;
            this.durationMs = durationMs;
            this.kind = kind;
        }
    }
}
