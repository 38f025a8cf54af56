/*
 * Stateless policy helpers for a sender's latency handling. They decide how a frame is retired,
 * check whether an encoded H.264 frame contains an IDR slice, and turn key and non-key frame
 * budgets into deadlines and remaining time. They also judge when the queue of future frames is
 * overloaded and when a submission is due. Every method depends only on its arguments and the
 * constants here, so calls need no ordering and share no state.
 */
package com.evvevel.app;

final class SenderLatencyPolicy {
    /**
     * Default key-frame budget and the floor of boundedKeyBudgetMs, so a smaller requested budget
     * is raised to 700 ms.
     */
    static final int DEFAULT_KEY_BUDGET_MS = 700;
    /**
     * Ceiling of boundedKeyBudgetMs; larger requests are cut to 2000 ms.
     */
    static final int MAX_CAPPED_KEY_BUDGET_MS = 2_000;
    /**
     * Used by futureQueueOverloaded: three pending frames already count as overload.
     */
    static final int MAX_FUTURE_FRAMES = 3;
    /**
     * Used by futureQueueOverloaded: a pending queue whose oldest frame is older than 180 ms
     * counts as overloaded.
     */
    static final long MAX_FUTURE_AGE_MS = 180L;
    static final long OUTPUT_WATCHDOG_RECHECK_MS = 100L;

    enum Retirement {
        SUPERSEDED,
        NO_AUDIENCE,
        KEEP_RECOVERY_IDR,
        WAIT_FOR_IDR,
    }

    private SenderLatencyPolicy() {}

    /**
     * Checks are ordered, so a stale generation reports SUPERSEDED even with no audience, and a
     * frame that was already dropped only matters when generation and audience both hold.
     */
    static Retirement retirement(boolean generationCurrent, boolean hasAudience,
                                 boolean frameAlreadyDropped) {
        if (!generationCurrent) return Retirement.SUPERSEDED;
        if (!hasAudience) return Retirement.NO_AUDIENCE;
        return frameAlreadyDropped ? Retirement.KEEP_RECOVERY_IDR : Retirement.WAIT_FOR_IDR;
    }

    // Looks for an IDR NAL unit in AVCC length-prefixed or Annex B start-code framing.
    static boolean independentAvcFrame(boolean visualAnchorDemand, byte[] frame) {
        if (!visualAnchorDemand || frame == null || frame.length == 0) return false;
        int offset = 0;
        boolean sawIdr = false, validAvcc = false;
        // AVCC pass, which reads 4-byte big-endian lengths; the loop needs at least one byte after
        // the prefix for the NAL header.
        while (offset + 4 < frame.length) {
            long nalLength = ((long) (frame[offset] & 0xFF) << 24)
                    | ((long) (frame[offset + 1] & 0xFF) << 16)
                    | ((frame[offset + 2] & 0xFF) << 8) | (frame[offset + 3] & 0xFF);
            // A zero length or one that overruns the array ends the walk; e.g. a 10-byte frame at
            // offset 0 accepts at most length 6.
            if (nalLength == 0 || nalLength > frame.length - offset - 4) break;
            // Mask 0x9F keeps the forbidden bit and the 5-bit type and drops nal_ref_idc, so 0x65
            // & 0x9F == 5 marks an IDR.
            sawIdr |= (frame[offset + 4] & 0x9F) == 5;
            validAvcc = true;
            offset += 4 + (int) nalLength;
        }
        // AVCC is accepted only when the lengths tile the whole array exactly; otherwise the bytes
        // are tried as Annex B.
        if (validAvcc && offset == frame.length) return sawIdr;
        if (frame.length >= 4 && frame[0] == 0 && frame[1] == 0
                && (frame[2] == 1 || frame[2] == 0 && frame[3] == 1)) {
            // Scans every position for a 3-byte or 4-byte start code and returns on the first IDR
            // header found.
            for (int cursor = 0; cursor + 3 < frame.length; cursor++) {
                if (frame[cursor] == 0 && frame[cursor + 1] == 0) {
                    int nalOffset = -1;
                    // With a 3-byte code the header index is cursor+3, which the loop bound keeps
                    // in range; the 4-byte case checks cursor+4 itself.
                    if (frame[cursor + 2] == 1) nalOffset = cursor + 3;
                    else if (cursor + 4 < frame.length && frame[cursor + 2] == 0
                            && frame[cursor + 3] == 1) nalOffset = cursor + 4;
                    if (nalOffset >= 0 && (frame[nalOffset] & 0x9F) == 5) return true;
                }
            }
            return false;
        }
        // A bare H.264 access unit may begin immediately with its NAL header.
        return (frame[0] & 0x9F) == 5;
    }

    static long remainingFrameNs(boolean keyFrame, long startNs, long nowNs) {
        // Uses the 700 ms default, so a key frame gets 700 ms and any other frame 220 ms.
        return remainingFrameNs(keyFrame, startNs, nowNs, DEFAULT_KEY_BUDGET_MS);
    }

    static int boundedKeyBudgetMs(int requestedKeyBudgetMs) {
        // Clamps to [700, 2000]: 300 becomes 700, 1500 stays 1500, 5000 becomes 2000.
        return Math.max(DEFAULT_KEY_BUDGET_MS,
                Math.min(MAX_CAPPED_KEY_BUDGET_MS, requestedKeyBudgetMs));
    }

    static int frameDeadlineBudgetMs(boolean keyFrame, int keyFrames, int keyBudgetMs) {
        // Non-key frames always get 220 ms; a requested key budget is honoured only when keyFrames
        // is positive.
        if (!keyFrame) return 220;
        return keyFrames > 0 ? boundedKeyBudgetMs(keyBudgetMs) : DEFAULT_KEY_BUDGET_MS;
    }

    // Give a key frame its bounded budget plus a 250 ms margin, or 750 ms at the default budget.
    static int keyAssemblyDeadlineMs(int keyBudgetMs) {
        int safeBudget = boundedKeyBudgetMs(keyBudgetMs);
        // E.g. 1200 gives 1450 ms, while 500 is raised to 700 and gives 750 ms.
        return safeBudget > DEFAULT_KEY_BUDGET_MS ? safeBudget + 250 : 750;
    }

    static long remainingFrameNs(boolean keyFrame, long startNs, long nowNs, int keyBudgetMs) {
        // Budget in nanoseconds: the bounded key budget times 1e6, or 220 ms for other frames.
        long budgetNs = keyFrame ? boundedKeyBudgetMs(keyBudgetMs) * 1_000_000L : 220_000_000L;
        // Elapsed time is clamped at zero, so a reversed clock never adds time, and the result
        // never drops below zero; e.g. a 700 ms budget with 500 ms elapsed leaves 200 ms.
        return Math.max(0L, budgetNs - Math.max(0L, nowNs - startNs));
    }

    static boolean eagerCaptureAnalysis(boolean reduceColor, boolean keyGranted,
                                        boolean noEncoderInput) {
        return reduceColor && keyGranted && noEncoderInput;
    }

    static boolean futureQueueOverloaded(int pendingFrames, long pendingBytes,
                                         long oldestAgeMs, int candidateBytes) {
        // Any single trigger is enough; e.g. two frames with 1.5 MiB pending plus a 600 KiB
        // candidate exceed the 2 MiB byte cap.
        return pendingFrames >= MAX_FUTURE_FRAMES
                || pendingBytes + candidateBytes > 2 * 1024 * 1024
                || (pendingFrames > 0 && oldestAgeMs > MAX_FUTURE_AGE_MS);
    }

    static boolean submissionDue(long nowNs, long deadlineNs, boolean explicitForce,
                                 boolean newerInputReady, boolean noSubmittedUnreleasedInput) {
        // A newer input forces submission only when no submitted input is still unreleased.
        return nowNs >= deadlineNs || explicitForce
                || (newerInputReady && noSubmittedUnreleasedInput);
    }
}
