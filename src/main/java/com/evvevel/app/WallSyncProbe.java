/*
 * Logs, in a ring of 512 text rows, what WallFrameSync.decide would choose for each observed
 * frame, and keeps running counts per action. It only records and schedules nothing. observe
 * carries the last presented target into the next decision for reorder detection, and clears it
 * whenever the session, epoch, config or reference generation changes. dump snapshots the counters
 * and retained rows under the same monitor as observe, then prints outside the lock, so the two
 * may run on different threads.
 */
package com.evvevel.app;

import java.io.PrintWriter;

final class WallSyncProbe {
    private static final int CAPACITY = 512;

    private final WallFrameSync.Config config;
    private final String[] rows = new String[CAPACITY];
    private long observed;
    private long eligible;
    private long late;
    private long reordered;
    private long unknown;
    /**
     * Target time of the last PRESENT_AT decision in the current stream, passed to decide as its
     * baseline. It is 0 after a reset.
     */
    private long lastTarget;
    private long lastSession;
    /**
     * The generation markers start at -1, so the first observation with non-negative generations
     * is treated as a change of stream.
     */
    private int lastEpoch = -1;
    private int lastConfig = -1;
    private int lastReference = -1;

    WallSyncProbe(WallFrameSync.Config config) {
        this.config = config;
    }

    synchronized void observe(boolean active, boolean hasDisplayTime,
            boolean sourceClockValid, ClockSync.Snapshot clock, long sessionToken,
            int epoch, int configGeneration, int referenceGeneration,
            long renderIntervalCount, long sourcePtsUs, long systemTimeNs) {
        // A change of any identity means the previous target belongs to another stream, so the
        // reorder baseline is cleared before deciding.
        if (sessionToken != lastSession || epoch != lastEpoch
                || configGeneration != lastConfig || referenceGeneration != lastReference) {
            lastTarget = 0L;
            lastSession = sessionToken;
            lastEpoch = epoch;
            lastConfig = configGeneration;
            lastReference = referenceGeneration;
        }
        WallFrameSync.Decision decision = WallFrameSync.decide(config, active, hasDisplayTime,
                sourceClockValid, clock, sourcePtsUs, systemTimeNs, lastTarget);
        switch (decision.action) {
            case PRESENT_AT: eligible++; lastTarget = decision.targetNs; break;
            case DROP_LATE: late++; break;
            case DROP_REORDERED: reordered++; break;
            default: unknown++; break;
        }
        // observed is a long, so the slot stays correct past int range. The 513th observation
        // overwrites slot 0.
        int index = (int) (observed % CAPACITY);
        rows[index] = "FlexGo wall_sync_prediction session=" + sessionToken
                + " epoch=" + epoch + " config=" + configGeneration
                + " reference=" + referenceGeneration + " sequence=" + renderIntervalCount
                + " source_us=" + sourcePtsUs + " observed_ns=" + systemTimeNs
                + " wall=" + hasDisplayTime + " source_clock=" + sourceClockValid
                + " clock_valid=" + (clock != null && clock.valid)
                + " offset_ns=" + (clock == null ? 0 : clock.offsetNs)
                + " uncertainty_ns=" + (clock == null ? -1 : clock.uncertaintyNs)
                + " clock_age_ns=" + (clock == null ? -1 : clock.ageNs)
                + " action=" + decision.action + " target_ns=" + decision.targetNs
                + " actual_schedule=false actual_frame_outcome=unchanged";
        observed++;
    }

    void dump(PrintWriter writer) {
        String header;
        String[] copy;
        // Rows are copied under the lock so that slow writer output never blocks observe.
        synchronized (this) {
            header = "FlexGo wall_sync_probe observed=" + observed
                    + " retained=" + Math.min(observed, CAPACITY)
                    + " overwritten=" + Math.max(0L, observed - CAPACITY)
                    + " eligible=" + eligible + " late=" + late
                    + " reordered=" + reordered + " unknown=" + unknown
                    + " delay_ns=" + config.delayNs
                    + " max_uncertainty_ns=" + config.maxUncertaintyNs
                    + " max_future_ns=" + config.maxFutureNs
                    + " actual_schedule=false";
            // As an example, with observed at 700, first is 188, and 512 rows are copied oldest
            // first, starting at slot 188 and wrapping through slot 187.
            long first = Math.max(0L, observed - CAPACITY);
            copy = new String[(int) (observed - first)];
            for (long i = first; i < observed; i++) {
                copy[(int) (i - first)] = rows[(int) (i % CAPACITY)];
            }
        }
        writer.println(header);
        for (String row : copy) writer.println(row);
    }
}
