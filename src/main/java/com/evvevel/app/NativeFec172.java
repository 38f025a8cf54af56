/*
 * Checks whether a forward-error-correction block shape is within fixed limits, exposes a
 * parity-encode entry point that takes the class lock and returns false, and formats process-wide
 * counters and phase timings into one key=value line. The counters are static fields guarded by
 * the class monitor, which snapshot and the lock in encodeParity share. Thread CPU time is sampled
 * through Android's Debug.threadCpuTimeNanos, with -1 standing for a reading that could not be
 * taken.
 */
package com.evvevel.app;

import android.os.Debug;

final class NativeFec172 {
    private static boolean loadAttempted;
    private static boolean loaded;
    private static long selectedBlocks;
    private static long loadAttempts;
    private static long loadFailures;
    private static long jniAttempts;
    private static long normalReturns;
    private static long kernelCalls;
    private static long successes;
    private static long safeFalse;
    private static long copiedDataBytes;
    private static long copiedParityBytes;
    private static long loadPhaseNormal174;
    private static long loadPhaseExceptional174;
    private static long loadWallNs174;
    private static long loadCpuNs174;
    private static long loadCpuUnknown174;
    private static long jniNormalWallNs174;
    private static long jniNormalCpuNs174;
    private static long jniNormalCpuUnknown174;
    private static long jniExceptional174;
    private static long jniExceptionalWallNs174;
    private static long jniExceptionalCpuNs174;
    private static long jniExceptionalCpuUnknown174;

    private NativeFec172() {
    }

    /**
     * Returns the current thread's CPU time in nanoseconds, or -1 when the call throws, fails to
     * link or yields a negative value, so a caller can count the sample as unknown instead of
     * adding a bogus duration.
     */
    private static long threadCpu174() {
        try {
            long value = Debug.threadCpuTimeNanos();
            if (value >= 0L) return value;
        } catch (RuntimeException ignored) {
        } catch (LinkageError ignored) {
        }
        return -1L;
    }

    /**
     * Adds the elapsed wall time of a load phase and tallies the phase as normal or exceptional by
     * whether loaded is true at that moment. CPU time is added only when both samples are known
     * and the end is not below the start: a start of 1000 and an end of 1600 add 600, while a
     * start of -1 bumps loadCpuUnknown174 instead.
     */
    private static void recordLoad174(long wallStart, long cpuStart) {
        long cpu = threadCpu174();
        loadWallNs174 += System.nanoTime() - wallStart;
        if (loaded) {
            loadPhaseNormal174++;
        } else {
            loadPhaseExceptional174++;
        }
        if (cpuStart >= 0L && cpu >= cpuStart) {
            loadCpuNs174 += cpu - cpuStart;
        } else {
            loadCpuUnknown174++;
        }
    }

    /**
     * Does the same bookkeeping for one native call. Normal and exceptional returns go to separate
     * wall and CPU totals, and only the exceptional path keeps its own call count.
     */
    private static void recordJni174(long wallStart, long cpuStart, boolean normal) {
        long cpu = threadCpu174();
        long wall = System.nanoTime() - wallStart;
        boolean known = cpuStart >= 0L && cpu >= cpuStart;
        if (normal) {
            jniNormalWallNs174 += wall;
            if (known) {
                jniNormalCpuNs174 += cpu - cpuStart;
            } else {
                jniNormalCpuUnknown174++;
            }
        } else {
            jniExceptional174++;
            jniExceptionalWallNs174 += wall;
            if (known) {
                jniExceptionalCpuNs174 += cpu - cpuStart;
            } else {
                jniExceptionalCpuUnknown174++;
            }
        }
    }

    /**
     * Accepts 1 to 20 data shards, at most half as many parity shards rounded up, a payload of 1
     * to 1152 bytes, and an array with at least one row per shard. For example, 5 data shards
     * allow (5+1)/2 = 3 parity shards, and 1 data shard allows 1.
     */
    static boolean validShape(byte[][] fec, int payloadBytes,
                               int dataShards, int parityShards) {
        return fec != null
                && dataShards >= 1 && dataShards <= 20
                && parityShards >= 0
                && parityShards <= (dataShards + 1) / 2
                && payloadBytes >= 1 && payloadBytes <= 1152
                && fec.length >= dataShards + parityShards;
    }

    /**
     * Enters and leaves the class monitor, so it waits for any snapshot in progress, then reports
     * false without touching fec.
     */
    static boolean encodeParity(byte[][] fec, int payloadBytes,
                                int dataShards, int parityShards) {
        synchronized (NativeFec172.class) {
        }
        return false;
    }

    private static native long nativeEncodeParity(byte[][] fec,
                                                  int payloadBytes,
                                                  int dataShards,
                                                  int parityShards);

    /**
     * Reads every counter under the class lock, so the line is one consistent view.
     * loadPhaseCalls174 is the sum of the normal and exceptional load counts, and the normal JNI
     * call count is taken from normalReturns.
     */
    static synchronized String snapshot() {
        return "selectedBlocks=" + selectedBlocks
                + " loadAttempts=" + loadAttempts
                + " loadFailures=" + loadFailures
                + " loaded=" + loaded
                + " jniAttempts=" + jniAttempts
                + " normalReturns=" + normalReturns
                + " kernelCalls=" + kernelCalls
                + " successes=" + successes
                + " safeFalse=" + safeFalse
                + " copiedDataBytes=" + copiedDataBytes
                + " copiedParityBytes=" + copiedParityBytes
                + " copyScope=SUCCESSFUL_REGIONS_ON_NORMAL_JNI_RETURNS_EXCEPTION_COPIES_UNKNOWN"
                + " scratchBytes=34560 refsPointersKernelAndVMExtra=true"
                + " zeroCopy=false"
                + " phaseSchema=evvevel-native-fec-phase174/1"
                + " phaseScope=PROCESS_CUMULATIVE_SAME_PID_DELTAS"
                + " loadPhaseCalls174=" + (loadPhaseNormal174 + loadPhaseExceptional174)
                + " loadPhaseNormal174=" + loadPhaseNormal174
                + " loadPhaseExceptional174=" + loadPhaseExceptional174
                + " loadWallNs174=" + loadWallNs174
                + " loadCpuKnownNs174=" + loadCpuNs174
                + " loadCpuUnknown174=" + loadCpuUnknown174
                + " jniNormalCalls174=" + normalReturns
                + " jniNormalWallNs174=" + jniNormalWallNs174
                + " jniNormalCpuKnownNs174=" + jniNormalCpuNs174
                + " jniNormalCpuUnknown174=" + jniNormalCpuUnknown174
                + " jniExceptionalCalls174=" + jniExceptional174
                + " jniExceptionalWallNs174=" + jniExceptionalWallNs174
                + " jniExceptionalCpuKnownNs174=" + jniExceptionalCpuNs174
                + " jniExceptionalCpuUnknown174=" + jniExceptionalCpuUnknown174
                + " phaseCpuClock=ANDROID_CURRENT_THREAD_NANOS_UNKNOWN_SAMPLES_EXPLICIT"
                + " jniScope=VALIDATION_REGION_COPIES_KERNEL_INCLUSIVE"
                + " copyTimeSeparate=false"
                + " timingScope=LOAD_AND_JNI_DISJOINT_SUBSETS_OF_PARENT_ENCODE_NOT_ADDITIVE_TO_PARENT"
                + " phaseClockAndCounterObserverCostRemainsInParent=true";
    }
}
