/*
 * Keeps a rolling window of the last 16 work durations and decides whether a recent mean exceeds a
 * budget derived from a cadence snapshot. capture copies the coordinator's cadence and source
 * values and derives budgetNs and sourceBudgetNs from them. Each record call stores one duration,
 * tags it with the epoch and source generation it may count toward, then recomputes the means, the
 * qualification flags, hardSelection and meanExceeded. record compares against whatever the latest
 * capture stored, so a new epoch is only recognised after capture runs. reset empties the window
 * but keeps the snapshot.
 */
package com.evvevel.app;

import java.util.Arrays;

final class NativeWorkBudget {
    interface CadenceSource {
        long budgetResumeEpoch();
        long budgetResumeFloorUs();
        int budgetIntervalSamples();
        long budgetIntervalAverageMs();
        long budgetSourceGeneration();
        long budgetSourceFloorUs();
        int budgetSourceIntervalSamples();
        long budgetSourceIntervalAverageUs();
        int budgetSourceStatus();
    }
    /**
     * Ring buffer indexed by cursor, with count filled slots up to 16; the two parallel arrays
     * hold each slot's tags, where -1 matches no epoch or generation.
     */
    private final long[] window = new long[16];
    private final long[] inputEpochs = new long[16];
    private final long[] inputSourceGenerations = new long[16];
    long decisionEpoch;
    long resumeFloorUs;
    int intervalSamples;
    long intervalAverageMs;
    long sourceGeneration;
    long sourceFloorUs;
    int sourceSamples;
    long sourceAverageUs;
    int sourceStatus;
    long intervalMs;
    long budgetNs;
    long sourceBudgetNs;
    long total;
    int count, cursor;
    long mean;
    int epochCount;
    long epochTotal, epochMean;
    int sourceCount;
    long sourceTotal, sourceMean;
    boolean meanQualified, meanExceeded;
    boolean sourceMeanQualified;
    int hardSelection;

    void capture(CadenceSource coordinator) {
        // All reads happen within one hold of the coordinator's monitor, so they agree with each
        // other only if the coordinator writes them under that same lock.
        synchronized (coordinator) {
            decisionEpoch = coordinator.budgetResumeEpoch();
            resumeFloorUs = coordinator.budgetResumeFloorUs();
            intervalSamples = coordinator.budgetIntervalSamples();
            // The interval average is read only with at least 4 samples; otherwise -1 marks it
            // unknown.
            intervalAverageMs = intervalSamples >= 4
                    ? coordinator.budgetIntervalAverageMs()
                    : -1L;
            sourceGeneration = coordinator.budgetSourceGeneration();
            sourceFloorUs = coordinator.budgetSourceFloorUs();
            sourceSamples = coordinator.budgetSourceIntervalSamples();
            sourceAverageUs =
                    coordinator.budgetSourceIntervalAverageUs();
            sourceStatus = coordinator.budgetSourceStatus();
        }
        // Without 4 samples a 33 ms interval is assumed.
        intervalMs = intervalSamples >= 4
                ? Math.max(1L, intervalAverageMs) : 33L;
        // Budget is 80% of the interval in ns, with a 12 ms floor: 33 ms gives 26_400_000, while
        // 10 ms gives 8_000_000 and is raised to 12_000_000.
        budgetNs = Math.max(12_000_000L, intervalMs * 800_000L);
        // Defined only for status 3 with at least 4 samples and a non-negative average;
        // microseconds are cut to whole milliseconds (at least 1) before the same rule, so 16_667
        // us gives 16 ms and 12_800_000 ns. Otherwise -1.
        sourceBudgetNs = sourceStatus == 3
                && sourceSamples >= 4
                && sourceAverageUs >= 0L
                ? Math.max(12_000_000L,
                Math.max(1L, sourceAverageUs / 1_000L) * 800_000L)
                : -1L;
    }

    /**
     * Unkeyed durations tag their source slot -1, so they never enter the source mean and
     * sourceMeanQualified stays false.
     */
    void record(long durationNs, long cadenceEpoch,
               long resumeFreshnessUs) {
        record(durationNs, cadenceEpoch, resumeFreshnessUs,
                -1L, false);
    }

    void record(long durationNs, long cadenceEpoch,
               long resumeFreshnessUs,
               long uploadSourceGeneration, boolean sourceKey) {
        // Subtracting the overwritten value first keeps total equal to the sum of the live window;
        // before the buffer wraps that value is 0.
        total -= window[cursor];
        window[cursor] = durationNs;
        // A sample in the decision epoch whose freshness is still below a positive resume floor is
        // tagged -1 and never counts toward the epoch mean.
        inputEpochs[cursor] = cadenceEpoch == decisionEpoch
                && resumeFloorUs > 0L
                && resumeFreshnessUs < resumeFloorUs ? -1L
                : cadenceEpoch;
        // The same gate against sourceFloorUs for the source generation.
        inputSourceGenerations[cursor] = !sourceKey
                || (uploadSourceGeneration == sourceGeneration
                && sourceFloorUs > 0L
                && resumeFreshnessUs < sourceFloorUs)
                ? -1L : uploadSourceGeneration;
        total += durationNs;
        cursor = (cursor + 1) % window.length;
        count = Math.min(window.length, count + 1);
        // count is at least 1 here, so the division is safe; this mean ignores tags.
        mean = total / count;
        epochCount = 0;
        epochTotal = 0L;
        sourceCount = 0;
        sourceTotal = 0L;
        // Rebuilt from the tags on every call, so an epoch or generation changed by capture takes
        // effect at once.
        for (int i = 0; i < count; i++) {
            if (inputEpochs[i] != decisionEpoch) continue;
            epochCount++;
            epochTotal += window[i];
            // Source samples are a subset of epoch samples; a negative sourceGeneration matches
            // none.
            if (sourceGeneration >= 0L
                    && inputSourceGenerations[i]
                    == sourceGeneration) {
                sourceCount++;
                sourceTotal += window[i];
            }
        }
        epochMean = epochCount == 0 ? -1L : epochTotal / epochCount;
        // Needs 4 snapshot samples, the current sample in the decision epoch and past any resume
        // floor, and at least 12 of the 16 slots tagged with that epoch.
        meanQualified = intervalSamples >= 4
                && cadenceEpoch == decisionEpoch
                && (resumeFloorUs <= 0L
                || resumeFreshnessUs >= resumeFloorUs)
                && epochCount >= 12;
        sourceMean = sourceCount == 0 ? -1L : sourceTotal / sourceCount;
        // Same epoch and resume conditions except the sample count, plus a keyed sample of the
        // current generation past a positive source floor, a defined source budget and 12 matching
        // slots.
        sourceMeanQualified = sourceKey
                && cadenceEpoch == decisionEpoch
                && (resumeFloorUs <= 0L
                || resumeFreshnessUs >= resumeFloorUs)
                && uploadSourceGeneration == sourceGeneration
                && sourceFloorUs > 0L
                && resumeFreshnessUs >= sourceFloorUs
                && sourceBudgetNs >= 0L
                && sourceCount >= 12;
        // The source mean wins when both qualify; -1 means neither did, and meanExceeded is then
        // false.
        hardSelection = sourceMeanQualified ? 1
                : meanQualified ? 0 : -1;
        meanExceeded = hardSelection == 1
                ? sourceMean > sourceBudgetNs
                : hardSelection == 0 && epochMean > budgetNs;
    }

    /**
     * The snapshot and budgets survive, so new samples are judged against the last capture; the -1
     * tags keep stale slots from matching.
     */
    void reset() {
        Arrays.fill(window, 0L);
        Arrays.fill(inputEpochs, -1L);
        Arrays.fill(inputSourceGenerations, -1L);
        epochTotal = 0L;
        mean = 0L;
        total = 0L;
        count = 0;
        cursor = 0;
        epochCount = 0;
        epochMean = -1L;
        meanQualified = false;
        meanExceeded = false;
        sourceCount = 0;
        sourceTotal = 0L;
        sourceMean = -1L;
        sourceMeanQualified = false;
        hardSelection = -1;
    }
}
