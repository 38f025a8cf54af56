/*
 * Computes a temporary higher send rate for a block of FEC packets whose paced schedule would run
 * past its deadline. triggerReason validates the inputs and tests whether the configured rate,
 * capped by the nominal and maximum rates, can start every packet within the protected window of
 * period minus phase. After a deadline failure, it also tests the shorter window of min(budget,
 * protected). selectKbps then picks the smallest rate that moves the FEC bytes within the
 * withdrawal window, capped by a ceiling derived from headroom. It falls back to the configured
 * rate when nothing triggers or the burst would not meet the window.
 */
package com.evvevel.app;

/** Selects a bounded burst rate for FEC blocks that would otherwise miss their deadline. */
final class PDeadlineBurst {
    /**
     * Slack granted to uncapped schedules in bestScheduleExceeds, limited to two packet intervals.
     */
    private static final long INITIAL_SOFT_CREDIT_NS = 2_400_000L;
    private PDeadlineBurst() {}

    static int selectKbps(boolean enabled, boolean stallSuppressed, int configuredKbps,
            long fecBytes, int fecPackets, int packetBytes, long periodNs,
            long phaseNs, long budgetNs, int headroomKbps, int nominalKbps,
            int maxKbps) {
        // This overload passes false for the soft-target flag, so only reason 1 can trigger a
        // burst.
        return selectKbps(enabled, stallSuppressed, configuredKbps, fecBytes,
                fecPackets, packetBytes, periodNs, phaseNs, budgetNs,
                headroomKbps, nominalKbps, maxKbps, false);
    }

    static int selectKbps(boolean enabled, boolean stallSuppressed, int configuredKbps,
            long fecBytes, int fecPackets, int packetBytes, long periodNs,
            long phaseNs, long budgetNs, int headroomKbps, int nominalKbps,
            int maxKbps, boolean softTargetActive) {
        int reason = triggerReason(enabled, stallSuppressed, configuredKbps, fecBytes,
                fecPackets, packetBytes, periodNs, phaseNs, budgetNs,
                headroomKbps, nominalKbps, maxKbps, softTargetActive);
        // A non-zero reason implies triggerReason validated the inputs, so withdrawalNs is
        // positive and the divisions below cannot divide by zero.
        if (reason == 0) return configuredKbps;
        long protectedNs = periodNs - phaseNs;
        long withdrawalNs = Math.min(budgetNs, protectedNs);
        // Reason 2 is judged against the shorter withdrawal window; reason 1 is judged against the
        // whole protected window.
        long eligibilityBudgetNs = reason == 2 ? withdrawalNs : protectedNs;
        int boundedCeiling = bounded(headroomKbps, nominalKbps, maxKbps);
        // If even the ceiling cannot meet the window, bursting would not rescue the block, so the
        // configured rate is kept.
        if (boundedCeiling <= configuredKbps
                || bestScheduleExceeds(fecPackets, packetBytes, boundedCeiling,
                        maxKbps > 0, eligibilityBudgetNs)) return configuredKbps;

        // The floor is the configured rate or the rate that fits the FEC bytes into the
        // withdrawal window, capped at the bounded ceiling.
        long floorKbps = Math.max(
                configuredKbps, ceilDivide(fecBytes * 8_000_000L, withdrawalNs));
        // Example: 12000 FEC bytes over a 10 ms withdrawal window gives ceil(12000 * 8000000 /
        // 10000000) = 9600 kbps, then capped by the ceiling.
        int burstKbps = (int) Math.min(boundedCeiling, floorKbps);
        if (burstKbps <= configuredKbps) return configuredKbps;
        // The floor is rounded and may sit below the ceiling, so the schedule is checked again at
        // the rate actually chosen.
        return !bestScheduleExceeds(fecPackets, packetBytes, burstKbps, maxKbps > 0,
                eligibilityBudgetNs) ? burstKbps : configuredKbps;
    }

    /**
     * Tests whether the last packet would start after the budget, counting (fecPackets - 1)
     * intervals from zero. Example: 1200-byte packets at 9600 kbps give a 1000000 ns interval; 10
     * packets need 9000000 ns with a max cap, or 7000000 ns without one after a 2000000 ns credit.
     */
    private static boolean bestScheduleExceeds(int fecPackets, int packetBytes,
            int kbps, boolean fullPeriod, long startBudgetNs) {
        long intervalNs = fullPeriod
                ? ceilDivide(packetBytes * 8_000_000L, kbps)
                : packetBytes * 8_000_000L / kbps;
        long credit = fullPeriod ? 0 : Math.min(INITIAL_SOFT_CREDIT_NS,
                2L * intervalNs);
        return Math.max(0, (fecPackets - 1L) * intervalNs - credit)
                > startBudgetNs;
    }

    /** Returns 1 when the bounded configured rate cannot start all FEC packets within the
     * protected window, 2 when after a deadline failure it only misses the shorter withdrawal
     * budget, and 0 otherwise or for invalid input.
     */
    static int triggerReason(boolean enabled, boolean stallSuppressed, int configuredKbps,
            long fecBytes, int fecPackets, int packetBytes, long periodNs,
            long phaseNs, long budgetNs, int headroomKbps, int nominalKbps,
            int maxKbps, boolean postDeadlineFailure) {
        // The fecBytes bound keeps fecBytes * 8000000 within long range; the budget must be
        // exactly 75 ms or 160 ms, and any other value disables the burst.
        if (!enabled || stallSuppressed || configuredKbps <= 0 || headroomKbps <= 0
                || nominalKbps < 0 || maxKbps < 0 || fecPackets <= 0 || packetBytes < 49
                || packetBytes > 1_200 || fecBytes <= 0
                || fecBytes != fecPackets * (long) packetBytes
                || fecBytes > 1_152_921_504_606L || periodNs <= 0
                || phaseNs < 0 || phaseNs >= periodNs
                || (budgetNs != 75_000_000L && budgetNs != 160_000_000L)) return 0;
        long protectedNs = periodNs - phaseNs;
        // Here the configured rate is bounded; selectKbps bounds headroom instead to find the
        // burst ceiling.
        int boundedCeiling = bounded(configuredKbps, nominalKbps, maxKbps);
        if (bestScheduleExceeds(fecPackets, packetBytes, boundedCeiling, maxKbps > 0,
                protectedNs)) return 1;
        if (postDeadlineFailure && bestScheduleExceeds(fecPackets, packetBytes, boundedCeiling,
                        maxKbps > 0, Math.min(budgetNs, protectedNs))) return 2;
        return 0;
    }

    /**
     * A nominal or max rate of zero means no cap from that input.
     */
    private static int bounded(int headroomKbps, int nominalKbps, int maxKbps) {
        int ceiling = headroomKbps;
        if (nominalKbps > 0) ceiling = Math.min(ceiling, nominalKbps);
        if (maxKbps > 0) ceiling = Math.min(ceiling, maxKbps);
        return ceiling;
    }

    /**
     * Rounds up for positive operands.
     */
    private static long ceilDivide(long numerator, long denominator) {
        return numerator / denominator + (numerator % denominator == 0 ? 0 : 1);
    }
}
