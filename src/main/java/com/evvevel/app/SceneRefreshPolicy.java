/*
 * Grants a single one-time credit for a planned scene refresh. consider classifies each predicted
 * frame and marks the credit eligible only when the modeled burst schedule overruns the frame's
 * full budget; commit then spends it once. Every consider call resets eligibility, so commit must
 * follow its matching consider with no other consider in between. Per-verdict counts and the last
 * model value feed diagnostics.
 */
package com.evvevel.app;

import java.util.Arrays;

final class SceneRefreshPolicy {
    static final String OUTCOME = "debug-planned-scene-refresh";
    enum Verdict { CREDIT_USED, NOT_CURRENT, KEY_OR_NOT_P, CAP_OR_OVERRIDE,
        INVALID_PLAN_OR_CLOCK, FITS_FULL_BUDGET, PLAN_OUTSIDE_FULL_BUDGET }

    /**
     * One counter per Verdict, indexed by ordinal.
     */
    private final long[] counts = new long[Verdict.values().length];
    private long optimisticNs = -1L;
    private boolean spent;
    private boolean eligible;

    synchronized boolean available(){return !spent;}

    /**
     * Classifies a predicted frame by whether the default burst schedule fits
     * its full deadline budget; only a plan outside that budget makes the
     * single credit eligible for commit.
     */
    synchronized Verdict consider(boolean current, boolean forceKey, boolean predictedFrame,
            int mandatorySplitCount, int explicitSplitCount, boolean gapRecoveryActive,
            DefaultFrameBurst.Plan frontPlan, long frontVideoBytes, int frontReservedMs,
            long startNs, long deadlineNs, long nowNs) {
        // The budget in nanoseconds: 40 ms gives 40,000,000, and deadlineNs minus startNs must
        // equal it exactly.
        long budgetNs = frontReservedMs * 1_000_000L;
        Verdict verdict;
        // Checks run in this order, so the first failing condition names the verdict, and a spent
        // credit is reported before anything else.
        if(spent) verdict=Verdict.CREDIT_USED;
        else if(!current) verdict=Verdict.NOT_CURRENT;
        else if(forceKey || !predictedFrame) verdict=Verdict.KEY_OR_NOT_P;
        else if(mandatorySplitCount!=0 || explicitSplitCount!=0 || gapRecoveryActive)
            verdict=Verdict.CAP_OR_OVERRIDE;
        else if(frontPlan==null || frontPlan.key || !frontPlan.valid()
                || frontPlan.videoBytes!=frontVideoBytes
                || frontReservedMs!=SenderLatencyPolicy.frameDeadlineBudgetMs(false,0,SenderLatencyPolicy.DEFAULT_KEY_BUDGET_MS)
                || startNs<=0 || nowNs<startNs || nowNs>=deadlineNs
                || deadlineNs-startNs!=budgetNs)
            verdict=Verdict.INVALID_PLAN_OR_CLOCK;
        else {
            long offsetNs=DefaultFrameBurst.scheduleNs(
                    frontPlan,24_000,0L,false);
            // Subtracts a 2.4 ms allowance floored at zero: an offset of 45 ms gives 42.6 ms,
            // which exceeds a 40 ms budget and becomes eligible; a negative offset stores -1.
            optimisticNs=offsetNs<0
                    ? -1L : Math.max(0L,offsetNs-2_400_000L);
            if(offsetNs<0) verdict=Verdict.INVALID_PLAN_OR_CLOCK;
            else verdict=optimisticNs>budgetNs
                    ? Verdict.PLAN_OUTSIDE_FULL_BUDGET
                    : Verdict.FITS_FULL_BUDGET;
        }
        // Any other verdict clears eligibility left by an earlier call.
        eligible=verdict==Verdict.PLAN_OUTSIDE_FULL_BUDGET;
        counts[verdict.ordinal()]++;
        return verdict;
    }

    synchronized boolean commit(){
        if(spent||!eligible) return false;
        spent=true;
        eligible=false;
        return true;
    }

    synchronized long optimisticNs(){return optimisticNs;}

    /**
     * Both arrays must be 25 long, hold the same objects by identity at 0, 2 and 23, have null at
     * 24, and be equal element by element.
     */
    static boolean sameContext(Object[] decision, Object[] validation){
        return decision!=null&&validation!=null&&decision.length==25
                &&validation.length==25&&decision[0]==validation[0]
                &&decision[2]==validation[2]&&decision[23]==validation[23]
                &&decision[24]==null&&validation[24]==null
                &&Arrays.equals(decision,validation);
    }

    /**
     * Returns false only when all three hold: same source, blocked, and a target id equal to
     * OUTCOME.
     */
    static boolean congestionRetirement(boolean sameSource, boolean blocked,
            String targetId){
        return !sameSource||!blocked||!OUTCOME.equals(targetId);
    }

    synchronized String diagnostics(){
        return "enabled=true creditSpent=" + spent + " maxChoices=1"
                + " optimisticModelNs=" + optimisticNs + " counts="
                + Arrays.toString(counts);
    }
}
