/*
 * Pure decision rules for a video source. They turn measured rates, ages, frame sizes and viewer
 * health into bitrate targets, output sides and frame rates, and into yes/no triggers for encoder
 * restarts, recovery steps, motion probes and key frames. Most members are static functions of
 * their arguments, and callers chain them: minimumKbps and pressureFactor feed pressuredKbps,
 * recoveryIncrementKbps sizes recovery and probe steps, and maxSide feeds the common-format side
 * rules. A few small nested trackers hold state; the caller owns them, feeds them observations in
 * time order and resets them. Two rule families exist side by side: string modes ("quality",
 * "crowd", anything else) and SourceSettings keyed on speed() and moreViewers(), whose frame-rate
 * path is fixed at 18 fps.
 */
package com.evvevel.app;

import java.util.Locale;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class SourcePolicy {
    /**
     * Maximum age, in ms, of a RecoveryHealth report that RecoveryHealth.complete still accepts.
     */
    static final long RECOVERY_HEALTH_FRESH_MS = 2500L;
    /**
     * Wait before a recovery step when the transport is stable; recoveryDue uses 10000 ms
     * otherwise.
     */
    static final long CAP_RECOVERY_STEP_MS = 3000L;
    /**
     * How long a MotionCheckpoint counts as recent in MotionCheckpoint.recent.
     */
    static final long RECOVERED_WORKING_POINT_SETTLE_MS = 30000L;

    private SourcePolicy() {
    }

    /**
     * A change is worth a restart when it is at least an eighth of the current rate, and never
     * less than 64 kbps. For example, current 1000 gives a threshold of 125, so 880 is not due and
     * 870 is. The long cast keeps the subtraction from overflowing on extreme ints.
     */
    static boolean bitrateRestartDue(int currentKbps, int nextKbps) {
        return Math.abs((long) currentKbps - nextKbps) >= Math.max(64, currentKbps / 8);
    }

    /**
     * Because && binds tighter than ||, any drop to a positive lower rate is due at once.
     * Otherwise a restart-sized change is due, but when restartByDefault is true increases are
     * excluded. Example: 1000 to 1200 is due when restartByDefault is false, and not due when it
     * is true.
     */
    static boolean bitrateOnlyRestartDue(int currentKbps, int nextKbps, boolean restartByDefault) {
        return nextKbps > 0 && nextKbps < currentKbps
                || bitrateRestartDue(currentKbps, nextKbps) && (!restartByDefault || nextKbps <= currentKbps);
    }

    /**
     * A new target can only shrink the current budget, never raise it.
     */
    static int budgetAfterTargetChange(int currentBudgetKbps, int targetKbps) {
        return Math.min(currentBudgetKbps, targetKbps);
    }

    /**
     * A negative belowSinceMs means no shortfall is pending. A clock earlier than the start also
     * returns false, so a backwards step cannot trigger recovery.
     */
    static boolean recoveryDue(long belowSinceMs, long nowMs, boolean transportStable) {
        return belowSinceMs >= 0 && nowMs >= belowSinceMs && nowMs - belowSinceMs >=
                (transportStable ? CAP_RECOVERY_STEP_MS : 10000L);
    }

    /**
     * A negative pendingSinceMs means nothing is pending; otherwise 10000 ms must have elapsed.
     */
    static boolean bitrateRecoveryDue(long pendingSinceMs, long nowMs) {
        return pendingSinceMs >= 0 && nowMs - pendingSinceMs >= 10000L;
    }

    /**
     * Age minus backlog is the delay that the queue does not explain. It is only judged when
     * backlog is at most 250 ms. Example: in the auto budget of 750, age 1200 with backlog 200
     * leaves 1000, so the source is slow.
     */
    static boolean endToEndSlow(String mode, long ageMs, long backlogMs) {
        if (ageMs < 0 || backlogMs < 0) return false;
        long budget = "quality".equals(mode) ? 1000L : "crowd".equals(mode) ? 500L : 750L;
        return backlogMs <= 250L && ageMs - backlogMs > budget;
    }

    /**
     * Same rule with a budget taken from settings: 500 ms for speed, 1000 ms otherwise.
     */
    static boolean endToEndSlow(SourceSettings settings, long ageMs, long backlogMs) {
        if (ageMs < 0 || backlogMs < 0) return false;
        return backlogMs <= 250L && ageMs - backlogMs > (settings.speed() ? 500L : 1000L);
    }

    /**
     * With a positive viewer floor, the goal is max(current, floor) limited to the target; without
     * one, the goal is the target. One increment is added to the current rate, capped at that
     * goal. Example, not moreViewers: current 1000, target 3000, floor 2000 gives goal 2000 and a
     * step of 200, so 1200. With floor 800 the goal is 1000 and the rate stays at 1000.
     */
    static int recoveryKbps(SourceSettings settings, int currentKbps, int targetKbps, int viewerFloorKbps) {
        int floor = viewerFloorKbps > 0 ? Math.min(targetKbps, Math.max(currentKbps, viewerFloorKbps)) : targetKbps;
        return Math.min(floor, currentKbps + recoveryIncrementKbps(settings, currentKbps));
    }

    /**
     * Commits only when an accepted motion frame confirms that the selected checkpoint is the
     * current positive one and the cap sits below it.
     */
    static boolean checkpointCommitDue(boolean motionFrameAccepted, int current,
                                       int selectedCheckpoint, int capCheckpoint) {
        return motionFrameAccepted && current > 0 && selectedCheckpoint == current && capCheckpoint < current;
    }

    /**
     * Changes no more than 250 ms apart extend the run, which is capped at 3. A non-positive
     * previousChangeMs means no earlier change, so the run restarts at 1.
     */
    static int contentChangeRun(long previousChangeMs, int previousRun, long currentMs) {
        return previousChangeMs > 0 && currentMs - previousChangeMs <= 250L
                ? Math.min(3, previousRun + 1) : 1;
    }

    /**
     * The closing window is 1.5 times changeWindowMs, clamped to 250..500 ms: 100 gives 250, 200
     * gives 300, and 400 gives 500. A timestamp earlier than the previous change also restarts the
     * run at 1.
     */
    static int contentChangeRun(long previousChangeMs, int previousRun, long currentMs,
                                int changeWindowMs) {
        long closeWindowMs = Math.max(250L, Math.min(500L, changeWindowMs + changeWindowMs / 2L));
        return previousChangeMs > 0 && currentMs >= previousChangeMs && currentMs - previousChangeMs <= closeWindowMs
                ? Math.min(3, previousRun + 1) : 1;
    }

    /**
     * Only short windows of 1..250 ms qualify, and both earlier timestamps must be positive and
     * not after frameMs. The frame must still fall inside the window opened by the last change,
     * during continuous motion with a fresh heartbeat.
     */
    static boolean motionDiffMayAssumeChanged(int changeWindowMs, long frameMs, long previousChangeMs,
                                              int fps, long previousFrameMs,
                                              boolean freshHeartbeat) {
        return freshHeartbeat && changeWindowMs > 0 && changeWindowMs <= 250
                && previousChangeMs > 0 && frameMs >= previousChangeMs
                && previousFrameMs > 0 && frameMs >= previousFrameMs
                && frameMs - previousChangeMs < changeWindowMs
                && continuousMotion(fps, previousFrameMs, frameMs);
    }

    /**
     * Needs at least 3 fps and a gap of at most 500 ms since the previous frame.
     */
    static boolean continuousMotion(int fps, long previousFrameMs, long frameMs) {
        return fps >= 3 && previousFrameMs > 0 && frameMs - previousFrameMs <= 500L;
    }

    /**
     * Needs no outstanding tickets, a fresh state, a known earlier key frame and at least 2000 ms
     * since it.
     */
    static boolean motionKeyFrameDue(boolean fresh, long lastKeyFrameMs, long nowMs,
                                     int pendingTickets) {
        return pendingTickets <= 0 && fresh && lastKeyFrameMs > 0
                && nowMs - lastKeyFrameMs >= 2000L;
    }

    /**
     * Returns -1 unless queue is positive and loss is exactly zero. An existing non-negative start
     * time is kept, so the healthy streak does not move forward on each call.
     */
    static long nextHealthySince(long currentHealthySinceMs, double loss, int queue, long nowMs) {
        if (queue <= 0 || loss != 0.0) return -1;
        return currentHealthySinceMs >= 0 ? currentHealthySinceMs : nowMs;
    }

    /**
     * normalizeMinimumFps keeps only 10, so this is true when the current constraint is 10 and the
     * pending value is anything else.
     */
    static boolean cadenceConstraintExpired(int currentFps, int pendingFps) {
        return normalizeMinimumFps(currentFps) == 10 && normalizeMinimumFps(pendingFps) == 0;
    }

    /**
     * During recovery ticks the request passes unchanged. Otherwise it is capped at the ceiling,
     * or at 900 when no ceiling is set, and then at a positive viewer floor. Example: request
     * 2000, no ceiling and floor 600 gives 600.
     */
    static int motionStarterKbps(int requestedKbps, int ceilingKbps, int viewerFloorKbps,
                                 int recoveryTicks) {
        if (recoveryTicks > 0) return requestedKbps;
        int starter = Math.min(requestedKbps, ceilingKbps > 0 ? ceilingKbps : 900);
        return viewerFloorKbps > 0 ? Math.min(starter, viewerFloorKbps) : starter;
    }

    /**
     * A non-positive current ceiling means none is set, so the pressured target becomes the
     * ceiling.
     */
    static int motionCeilingAfterPressure(int currentCeilingKbps, int pressuredTargetKbps) {
        return currentCeilingKbps > 0 ? Math.min(currentCeilingKbps, pressuredTargetKbps)
                : pressuredTargetKbps;
    }

    /**
     * Without an encoder side cap, the starter side is held to at most 1280.
     */
    static int motionStarterSide(int recoverySide, int encoderSideCap) {
        return encoderSideCap > 0 ? recoverySide : Math.min(recoverySide, 1280);
    }

    /**
     * Stale health resets the streak to -1 instead of extending it.
     */
    static long nextMotionHealthySince(long currentHealthySinceMs, double loss, int queue,
                                       boolean freshHealth, long nowMs) {
        return freshHealth ? nextHealthySince(currentHealthySinceMs, loss, queue, nowMs) : -1;
    }

    /**
     * Takes the smaller of the two rates, never below zero.
     */
    static int learnedMotionKbps(int viewerFloorKbps, int priorDeviceKbps) {
        return Math.max(0, Math.min(viewerFloorKbps, priorDeviceKbps));
    }

    /**
     * With more viewers and no immediate user action, frames at or after motion onset are held to
     * 96 kbps.
     */
    static int effectiveCodecKbps(int targetKbps, boolean moreViewers,
                                  boolean immediateUserIntervention, long motionOnsetUs,
                                  long frameUs) {
        return moreViewers && !immediateUserIntervention && frameUs >= motionOnsetUs
                ? Math.min(targetKbps, 96) : targetKbps;
    }

    /**
     * kbps equals bits per millisecond, so bits divided by kbps, rounded up, is the send time in
     * ms. 15 ms is added and the total is capped at 700. Example: 30000 bytes at 2000 kbps is
     * 240000 bits, which gives 120 + 15 = 135 ms.
     */
    static long keyDrainMs(long encodedBytes, int currentLiveKbps) {
        if (encodedBytes <= 0 || currentLiveKbps <= 0) return 0;
        long wireBits = encodedBytes * 8L;
        return Math.min(700, (wireBits + currentLiveKbps - 1) / currentLiveKbps + 15);
    }

    /**
     * Uses 700 as the motion ceiling.
     */
    static boolean impossibleKeyReplanDue(long frameWireAgeMs, int currentLiveKbps,
                                          int remainingPlannedFrames, long ageMs,
                                          long driftMinMs, long driftMaxMs,
                                          boolean alreadyCorrected) {
        return impossibleKeyReplanDue(frameWireAgeMs, currentLiveKbps, remainingPlannedFrames,
                ageMs, driftMinMs, driftMaxMs, alreadyCorrected, 700);
    }

    /**
     * Checked only for an uncorrected plan whose constraint falls in the requested tier, with a
     * wire age over 1200 and a positive live rate. The excess over 1200, times 8, is compared with
     * live rate times a ceiling clamped to 700..2000. Example: wire age 2000 gives 800, and 800
     * times 8 is 6400; that exceeds a live rate of 5 times 700 (3500), so a replan is due.
     */
    static boolean impossibleKeyReplanDue(long frameWireAgeMs, int currentLiveKbps,
                                          int remainingPlannedFrames, long ageMs,
                                          long driftMinMs, long driftMaxMs,
                                          boolean alreadyCorrected, int motionKbpsCeiling) {
        if (alreadyCorrected || remainingPlannedFrames < 0
                || !wireConstraintBelongsToTier(ageMs, driftMinMs, driftMaxMs)
                || frameWireAgeMs <= 1200 || currentLiveKbps <= 0) return false;
        long remainingMs = frameWireAgeMs - 1200L;
        long clampedMotionKbps = Math.max(700, Math.min(2000, motionKbpsCeiling));
        return remainingMs * 8L > (long) currentLiveKbps * clampedMotionKbps;
    }

    /**
     * A non-positive minimum never matches; both ends of the range are inclusive.
     */
    static boolean wireConstraintBelongsToTier(long constrainedAgeUs, long requestedMinUs,
                                               long requestedMaxUs) {
        return requestedMinUs > 0 && constrainedAgeUs >= requestedMinUs
                && constrainedAgeUs <= requestedMaxUs;
    }

    /**
     * Outcome of a motion probe check; only VERIFIED_LOAD lets the probe step forward.
     */
    enum MotionProbeCredit {
        WAIT,
        QUALITY_TRIAL_UNCONFIRMED,
        VERIFIED_LOAD
    }

    /**
     * WAIT unless the stream has been stable for 2000 ms at the candidate side with material
     * content and positive rates and sizes. The height must also be at least 0.9 of the width:
     * 1080x1920 passes and 1920x1080 waits. The load counts as verified when the runtime rate
     * reaches 70% of the raw encoded rate, for example 1400 of 2000.
     */
    static MotionProbeCredit motionProbeCredit(long stableMs, boolean atCandidateSide,
                                               boolean materialContent, int rawEncodedKbps,
                                               int runtimeKbps, int frameWidth,
                                               int frameHeight) {
        if (stableMs < 2000 || !atCandidateSide || !materialContent
                || rawEncodedKbps <= 0 || runtimeKbps <= 0 || frameWidth <= 0
                || frameHeight <= 0 || frameHeight * 10L < frameWidth * 9L) return MotionProbeCredit.WAIT;
        if (runtimeKbps * 10L >= rawEncodedKbps * 7L) return MotionProbeCredit.VERIFIED_LOAD;
        return MotionProbeCredit.QUALITY_TRIAL_UNCONFIRMED;
    }

    /**
     * A probe step is ready only when motionProbeCredit returns VERIFIED_LOAD.
     */
    static boolean motionProbeStepReady(long stableMs, boolean atCandidateSide,
                                        boolean materialContent, int rawEncodedKbps,
                                        int runtimeKbps, int frameWidth,
                                        int frameHeight) {
        return motionProbeCredit(stableMs, atCandidateSide, materialContent,
                rawEncodedKbps, runtimeKbps, frameWidth, frameHeight)
                == MotionProbeCredit.VERIFIED_LOAD;
    }

    /**
     * The null checks run first because sameContext calls equals on the checkpoint's settings. The
     * checkpoint must also match the live frame size, rate and fps exactly.
     */
    static boolean motionCapacityPointCurrent(MotionCheckpoint checkpoint, long generation,
                                              int audience, int sourceWidth, int sourceHeight,
                                              int frameWidth, int frameHeight,
                                              int runtimeKbps, int fps,
                                              SourceSettings settings, long nowMs) {
        return checkpoint != null && checkpoint.settings != null && settings != null
                && checkpoint.observedAtMs >= 0 && nowMs >= 0
                && sourceWidth > 0 && sourceHeight > 0 && frameWidth > 0 && frameHeight > 0
                && runtimeKbps > 0 && fps > 0
                && checkpoint.sameContext(generation, audience, sourceWidth, sourceHeight,
                settings) && checkpoint.recent(nowMs) && checkpoint.width == frameWidth
                && checkpoint.height == frameHeight && checkpoint.kbps == runtimeKbps
                && checkpoint.fps == fps;
    }

    /**
     * A non-positive live rate yields 0 and speed mode keeps the live rate. In any other case the
     * result never exceeds liveKbps.
     */
    static int motionProbeStarterKbps(SourceSettings settings, int liveKbps, MotionCheckpoint checkpoint,
                                      long generation, int audience, int sourceWidth, int sourceHeight,
                                      int frameWidth, int frameHeight, int fps, long nowMs) {
        if (liveKbps <= 0) return 0;
        if (settings.speed()) return liveKbps;
        // Start from a recent checkpoint of the same context, otherwise from a fixed starter rate
        return Math.min(liveKbps, checkpoint != null
                && checkpoint.sameContext(generation, audience, sourceWidth, sourceHeight, settings)
                && checkpoint.recent(nowMs) && checkpoint.width == frameWidth
                && checkpoint.height == frameHeight && checkpoint.fps == fps ? checkpoint.kbps : 1500);
    }

    /**
     * Example, not moreViewers: live 1500 plus max(50, 300) gives 1800, unless the ceiling is
     * lower.
     */
    static int motionProbeNextKbps(SourceSettings settings, int liveKbps, int ceilingKbps) {
        return Math.min(ceilingKbps, liveKbps + recoveryIncrementKbps(settings, liveKbps));
    }

    /**
     * The checkpoint's own settings are passed to sameContext, so the caller's current settings
     * are not part of the match. A matching checkpoint is returned only when its rate is positive
     * and below the ceiling; 0 means there is no rollback point.
     */
    static int motionProbeRollbackKbps(MotionCheckpoint checkpoint, long generation,
                                       int audience, int sourceWidth, int sourceHeight,
                                       int frameWidth, int frameHeight, int fps,
                                       long nowMs, int ceilingKbps) {
        return checkpoint != null && checkpoint.sameContext(generation, audience, sourceWidth,
                sourceHeight, checkpoint.settings) && checkpoint.recent(nowMs)
                && checkpoint.width == frameWidth && checkpoint.height == frameHeight
                && checkpoint.fps == fps && checkpoint.kbps > 0 && checkpoint.kbps < ceilingKbps
                ? checkpoint.kbps : 0;
    }

    /**
     * Keeps the three newest samples accepted at least 1 s apart in wire time, each with a lower
     * and upper toggle bound. newerUnselected records that a later sample was skipped for spacing,
     * which keeps the window immature until a spaced sample is taken.
     */
    static final class MotionProbeStability {
        private static final long MIN_SAMPLE_SPACING_NS = 1_000_000_000L;
        private final long[] pts = new long[3];
        private final long[] wire = new long[3];
        private final long[] lower = new long[3];
        private final long[] upper = new long[3];
        private int count;
        private long lastObservedPts;
        private long lastObservedWire;
        private boolean newerUnselected;

        /**
         * Clearing the last observed times lets any positive sample start a new window.
         */
        void reset() {
            count = 0;
            lastObservedPts = 0;
            lastObservedWire = 0;
            newerUnselected = false;
        }

        /**
         * Rejects non-positive times, a negative lower bound, inverted bounds and samples not
         * newer than the last one seen, including skipped ones. The last seen times are updated
         * before the spacing test. Example: wire times 1.0 s, 1.4 s and 2.1 s keep 1.0 and 2.1;
         * 1.4 only sets newerUnselected. When full, the oldest slot is shifted out.
         */
        void observe(long wirePtsNs, long wireTimeNs, long lowerToggleNs,
                     long upperToggleNs) {
            if (wirePtsNs <= 0 || wireTimeNs <= 0 || lowerToggleNs < 0
                    || upperToggleNs < lowerToggleNs
                    || wirePtsNs <= lastObservedPts || wireTimeNs <= lastObservedWire) return;
            lastObservedPts = wirePtsNs;
            lastObservedWire = wireTimeNs;
            if (count > 0 && wireTimeNs - wire[count - 1] < MIN_SAMPLE_SPACING_NS) {
                newerUnselected = true;
                return;
            }
            if (count == 3) {
                for (int i = 0; i < 2; i++) {
                    pts[i] = pts[i + 1];
                    wire[i] = wire[i + 1];
                    lower[i] = lower[i + 1];
                    upper[i] = upper[i + 1];
                }
                count = 2;
            }
            pts[count] = wirePtsNs;
            wire[count] = wireTimeNs;
            lower[count] = lowerToggleNs;
            upper[count] = upperToggleNs;
            count++;
            newerUnselected = false;
        }

        /**
         * Needs three samples spanning at least 2 s and no skipped sample newer than the last one.
         */
        private boolean mature() {
            return !newerUnselected && count == 3
                    && wire[2] - wire[0] >= 2_000_000_000L;
        }

        /**
         * The newest lower bound does not pass the oldest upper bound, so the intervals still
         * overlap across the window.
         */
        boolean stable() {
            return mature() && lower[2] <= upper[0];
        }

        /**
         * Each interval lies wholly above the previous one, and the total rise is at least 50 ms
         * in ns.
         */
        boolean growing() {
            return mature() && lower[1] > upper[0] && lower[2] > upper[1]
                    && lower[2] - upper[0] >= 50_000_000L;
        }
    }

    /**
     * Non-finite pressure leaves the rate unchanged. Otherwise the rate is scaled by pressure
     * clamped to 0.5..0.95, not below min(live, minimum) and not above live. Example, not speed:
     * live 1000 and pressure 0.3 give factor 0.5, so max(200, 500) = 500.
     */
    static int mediaAgeProbeKbps(SourceSettings settings, int liveKbps, int viewerFloorKbps, double pressure) {
        if (!Double.isFinite(pressure)) return liveKbps;
        double factor = Math.max(0.5, Math.min(0.95, pressure));
        return Math.min(liveKbps, Math.max(Math.min(liveKbps, minimumKbps(settings, viewerFloorKbps)), (int) (liveKbps * factor)));
    }

    /**
     * Counts qualifying observations within one epoch; a result of true needs at least three of
     * them spread over at least 2000 ms.
     */
    static final class WireConstraintWindow {
        int epoch = -1;
        int count;
        long lastAtMs = -1;
        long firstAtMs = -1;
        long lastPtsUs;

        void reset() {
            epoch = -1;
            count = 0;
            lastAtMs = -1;
            firstAtMs = -1;
            lastPtsUs = 0;
        }

        /**
         * An ineligible observation clears the window. A new epoch, a clock going backwards or a
         * gap over 2500 ms restarts the window at this observation. A non-increasing pts is then
         * ignored without counting. Example: rising pts at 1000, 2000 and 3000 ms reach count 3
         * with a span of 2000, so true. Later qualifying calls stay true.
         */
        boolean observe(int epoch, long wirePtsUs, long observedAtMs, boolean eligible) {
            if (!eligible || epoch < 0 || wirePtsUs <= 0) {
                reset();
                return false;
            }
            if (this.epoch != epoch || observedAtMs < lastAtMs || observedAtMs - lastAtMs > 2500) {
                reset();
                this.epoch = epoch;
                firstAtMs = observedAtMs;
            }
            if (wirePtsUs <= lastPtsUs) return false;
            lastPtsUs = wirePtsUs;
            lastAtMs = observedAtMs;
            return ++count >= 3 && observedAtMs - firstAtMs >= 2000;
        }
    }

    /**
     * Snapshot of viewer health counts for one generation and audience.
     */
    static final class RecoveryHealth {
        final long generation;
        final long observedAtMs;
        final int audience;
        final int healthy;
        final int networkBad;
        final int localBusy;
        final int unknown;

        RecoveryHealth(long generation, long observedAtMs, int audience, int healthy,
                       int networkBad, int localBusy, int unknown) {
            this.generation = generation;
            this.observedAtMs = observedAtMs;
            this.audience = audience;
            this.healthy = healthy;
            this.networkBad = networkBad;
            this.localBusy = localBusy;
            this.unknown = unknown;
        }

        /**
         * Every viewer must be healthy, and the counts must be for the expected generation and a
         * positive audience. The snapshot must be at most 2500 ms old and not from the future.
         */
        boolean complete(long expectedGeneration, int expectedAudience, long nowMs) {
            return generation >= 0 && generation == expectedGeneration
                    && audience > 0 && audience == expectedAudience && healthy == audience
                    && networkBad == 0 && localBusy == 0 && unknown == 0
                    && nowMs >= observedAtMs
                    && nowMs - observedAtMs <= RECOVERY_HEALTH_FRESH_MS;
        }
    }

    /**
     * A working point (output size, rate and fps) tied to the generation, audience, source size
     * and settings it was seen under.
     */
    static final class MotionCheckpoint {
        final long generation;
        final long observedAtMs;
        final int audience;
        final int sourceWidth;
        final int sourceHeight;
        final int width;
        final int height;
        final int kbps;
        final int fps;
        final SourceSettings settings;

        /**
         * The fps comes from submissionFps, which yields 18 for a positive audience and 0
         * otherwise.
         */
        MotionCheckpoint(long generation, long observedAtMs, int audience, int sourceWidth,
                         int sourceHeight, int width, int height, int kbps, SourceSettings settings) {
            this(generation, observedAtMs, audience, sourceWidth, sourceHeight, width, height,
                    kbps, submissionFps(settings, kbps, 0, audience), settings);
        }

        MotionCheckpoint(long generation, long observedAtMs, int audience, int sourceWidth,
                         int sourceHeight, int width, int height, int kbps, int fps,
                         SourceSettings settings) {
            this.generation = generation;
            this.observedAtMs = observedAtMs;
            this.audience = audience;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.width = width;
            this.height = height;
            this.kbps = kbps;
            this.fps = fps;
            this.settings = settings;
        }

        /**
         * A negative generation or non-positive audience never matches. Equality is tested on this
         * checkpoint's settings, so they must be non-null.
         */
        boolean sameContext(long generation, int audience, int sourceWidth, int sourceHeight,
                            SourceSettings settings) {
            return this.generation >= 0 && this.generation == generation && this.audience > 0
                    && this.audience == audience && this.sourceWidth == sourceWidth
                    && this.sourceHeight == sourceHeight && this.settings.equals(settings);
        }

        /**
         * Counts only within 30 s after the observation and not before it.
         */
        boolean recent(long nowMs) {
            return nowMs >= observedAtMs && nowMs - observedAtMs <= RECOVERED_WORKING_POINT_SETTLE_MS;
        }

        /**
         * A request reaches the checkpoint when it is at least as large in each dimension and in
         * rate.
         */
        boolean reached(int requestedWidth, int requestedHeight, int requestedKbps) {
            return requestedWidth >= width && requestedHeight >= height && requestedKbps >= kbps;
        }

        boolean reached(int requestedWidth, int requestedHeight, int requestedKbps,
                        int requestedFps) {
            return reached(requestedWidth, requestedHeight, requestedKbps) && requestedFps >= fps;
        }
    }

    /**
     * Records whether the current side came only from the common ceiling. volatile makes a write
     * visible to reads on other threads.
     */
    static final class CommonCeilingProvenance {
        private volatile boolean ceilingOnly;

        /**
         * Only a starting side of 1920 counts as ceiling-only.
         */
        void initial(int side) {
            ceilingOnly = side == 1920;
        }

        void constrained() {
            ceilingOnly = false;
        }

        /**
         * Rebuilds to 1920 or 3840 keep the flag; any other side clears it.
         */
        void rebuilt(int side) {
            if (side != 1920 && side != 3840) ceilingOnly = false;
        }

        boolean ceilingOnly() {
            return ceilingOnly;
        }
    }

    /**
     * Requires an 18 fps target equal to the frame, at 3840x2160 in either orientation.
     */
    static boolean exactCommonNative(CommonAvcFormat.Target target, int width, int height) {
        return target != null && target.width == width && target.height == height
                && target.fps == 18 && (width == 3840 && height == 2160
                || width == 2160 && height == 3840);
    }

    /**
     * Target and source size are ignored; the rate is baseFps(settings), which is 18.
     */
    static int commonFrameRate(SourceSettings settings,
                               CommonAvcFormat.Target target, int sourceWidth,
                               int sourceHeight) {
        return baseFps(settings);
    }

    /**
     * Returns 3840 only when every check holds; otherwise constrainedSide is returned. The checks
     * are a ceiling-only provenance for the rebuilt generation and an exact native target. The
     * sides must be 1920 constrained and 3840 common, with no cadence side applied. The source
     * must be half the target in each dimension, such as 1920x1080 for 3840x2160.
     * exactCommonNative rejects a null target before target.width is read.
     */
    static int commonCeilingApplicationSide(CommonCeilingProvenance provenance,
                                            long generation, long rebuiltGeneration,
                                            CommonAvcFormat.Target target,
                                            int frameWidth, int frameHeight,
                                            int sourceWidth, int sourceHeight,
                                            int constrainedSide,
                                            int commonCeilingSide,
                                            int cadenceAppliedMaxSide) {
        return provenance != null && provenance.ceilingOnly() && generation > 0
                && generation == rebuiltGeneration
                && exactCommonNative(target, frameWidth, frameHeight)
                && constrainedSide == 1920 && commonCeilingSide == 3840
                && sourceWidth == target.width / 2 && sourceHeight == target.height / 2
                && cadenceAppliedMaxSide == 0 ? 3840 : constrainedSide;
    }

    /**
     * With a target and no viewer ceiling or side cap, a side of 1920 is lifted to 3840.
     */
    static int commonMaxSide(SourceSettings settings, int kbps, int minimumFps,
                             int audience, int viewerCeilingKbps, int maxSideCap,
                             CommonAvcFormat.Target target) {
        int side = maxSide(settings, kbps, minimumFps, audience, viewerCeilingKbps, maxSideCap);
        return target != null && side == 1920 && viewerCeilingKbps == 0 && maxSideCap == 0
                ? 3840 : side;
    }

    /**
     * Sides above 1920 snap back to 1920 unless a target exists and the side is at least 3840.
     * Example: 2560 gives 1920, and 3840 without a target gives 1920.
     */
    static int commonExactSide(int side, CommonAvcFormat.Target target) {
        return side <= 1920 || (target != null && side >= 3840) ? side : 1920;
    }

    /**
     * With a target, an encoder at 3840 and a side of at least 1920, the result jumps straight to
     * 3840. Otherwise the side takes a normal recovery step and is then snapped.
     */
    static int commonRecoverySide(int side, int encoder, int constrained,
                                  int source, CommonAvcFormat.Target target) {
        if (target != null && side >= 1920 && encoder == 3840) return 3840;
        return commonExactSide(recoverySide(side, encoder, constrained, source), target);
    }

    static int targetKbps(SourceSettings settings, int sourceWidth, int sourceHeight, int viewerCeilingKbps) {
        return targetKbps(settings, sourceWidth, sourceHeight, viewerCeilingKbps, 0);
    }

    /**
     * Source size is ignored. The base is 4800, or a positive debug rate accepted by
     * DebugVideoTarget.valid. A viewer ceiling limits it to 60% of that ceiling, but not below 64:
     * a ceiling of 2000 gives 1200, and 50 gives 64.
     */
    static int targetKbps(SourceSettings settings, int sourceWidth, int sourceHeight, int viewerCeilingKbps,
                          int debugKbps) {
        int fixed = DebugVideoTarget.valid(debugKbps) && debugKbps > 0 ? debugKbps : 4800;
        return viewerCeilingKbps > 0 ? Math.min(fixed, Math.max(64, viewerCeilingKbps * 3 / 5)) : fixed;
    }

    /**
     * Example: speed with a viewer ceiling of 300 gives min(180, 180) = 180.
     */
    static int minimumKbps(SourceSettings settings, int viewerCeilingKbps) {
        int local = settings.speed() ? 180 : 200;
        return viewerCeilingKbps > 0 ? Math.min(local, Math.max(64, viewerCeilingKbps * 3 / 5)) : local;
    }

    /**
     * With more viewers, pressure of 0.95 or more keeps 55%, 0.50 or more keeps 70%, and less
     * keeps 90%. Otherwise the split is 65% and 80% at 0.95.
     */
    static double pressureFactor(SourceSettings settings, double pressure) {
        if (settings.moreViewers()) return pressure >= 0.95 ? 0.55 : pressure >= 0.50 ? 0.70 : 0.90;
        return pressure >= 0.95 ? 0.65 : 0.80;
    }

    /**
     * The scaled rate never falls below min(current, floor), so a rate already under the floor is
     * left as is. Example, not moreViewers: current 1000 at pressure 0.96 gives 650, then is
     * capped by maxKbps.
     */
    static int pressuredKbps(SourceSettings settings, int currentKbps, int maxKbps, int viewerCeilingKbps, double pressure) {
        int floor = minimumKbps(settings, viewerCeilingKbps);
        return Math.min(maxKbps, Math.max(Math.min(currentKbps, floor),
                (int) (currentKbps * pressureFactor(settings, pressure))));
    }

    /**
     * Steps are 10% (at least 32) with more viewers, otherwise 20% (at least 50).
     */
    static int recoveryIncrementKbps(SourceSettings settings, int targetKbps) {
        if (settings.moreViewers()) return Math.max(32, targetKbps / 10);
        return Math.max(50, targetKbps / 5);
    }

    /**
     * Decreases, and any non-positive current side, apply at once. Increases grow by at most a
     * quarter of the current side, at least 1. Example: 960 toward 1920 gives 1200.
     */
    static int recoverySideStep(int current, int requested) {
        if (current <= 0 || requested <= current) return requested;
        int increment = Math.max(1, current / 4);
        return Math.min(requested, current + increment);
    }

    /**
     * Locale.US keeps lowercasing independent of the device locale, for example the Turkish
     * dotless i.
     */
    static boolean restartBitrateByDefault(String encoderName) {
        return encoderName != null && encoderName.toLowerCase(Locale.US).startsWith("omx.qcom.");
    }

    /**
     * A positive limit caps the request at max(current, limit), and the result is then stepped.
     * Example: current 960, requested 1920 and constrained 1280 cap the request at 1280, and the
     * step gives 1200.
     */
    static int recoverySide(int currentSide, int requestedSide, int constrainedSide, int sourceSide) {
        int limit = Math.max(constrainedSide, sourceSide);
        return recoverySideStep(currentSide,
                limit > 0 ? Math.min(requestedSide, Math.max(currentSide, limit)) : requestedSide);
    }

    /**
     * null or any unknown mode maps to "auto".
     */
    static String mode(String mode) {
        return !"crowd".equals(mode) && !"quality".equals(mode) ? "auto" : mode;
    }

    static int baseFps(String mode) {
        return "crowd".equals(mode) ? 20 : 24;
    }

    /**
     * The settings argument is not read.
     */
    static int baseFps(SourceSettings settings) { return 18; }

    /**
     * Source size is ignored; the viewer ceiling rule is the same as in the settings version.
     */
    static int targetKbps(String mode, int sourceWidth, int sourceHeight, int viewerCeilingKbps) {
        int local;
        if ("quality".equals(mode)) local = 4800;
        else if ("crowd".equals(mode)) local = 1200;
        else local = 3800;
        return viewerCeilingKbps > 0 ? Math.min(local, Math.max(64, viewerCeilingKbps * 3 / 5)) : local;
    }

    static int minimumKbps(String mode, int viewerCeilingKbps) {
        int local;
        if ("quality".equals(mode)) local = 200;
        else if ("crowd".equals(mode)) local = 150;
        else local = 180;
        return viewerCeilingKbps > 0 ? Math.min(local, Math.max(64, viewerCeilingKbps * 3 / 5)) : local;
    }

    static double pressureFactor(String mode, double pressure) {
        if ("quality".equals(mode)) return pressure >= 0.95 ? 0.75 : 0.90;
        if ("crowd".equals(mode)) return pressure >= 0.95 ? 0.55 : 0.70;
        return pressure >= 0.95 ? 0.65 : 0.80;
    }

    static int pressuredKbps(String mode, int currentKbps, int maxKbps, int viewerCeilingKbps, double pressure) {
        int floor = minimumKbps(mode, viewerCeilingKbps);
        return Math.min(maxKbps, Math.max(Math.min(currentKbps, floor),
                (int) (currentKbps * pressureFactor(mode, pressure))));
    }

    /**
     * Speed uses the "auto" table; every other setting uses "quality".
     */
    static int maxSide(SourceSettings settings, int kbps, int minimumFps, int audience,
                       int viewerCeilingKbps, int maxSideCap) {
        return maxSide(settings.speed() ? "auto" : "quality", kbps, minimumFps, audience,
                viewerCeilingKbps, maxSideCap);
    }

    /**
     * The mode table maps rate to side, a positive viewer ceiling applies a second table, and a
     * positive cap applies last. Example: "auto" at 2000 kbps gives 1600, and a viewer ceiling of
     * 1500 lowers it to 1280.
     */
    static int maxSide(String mode, int kbps, int minimumFps, int audience,
                       int viewerCeilingKbps, int maxSideCap) {
        int side;
        if ("quality".equals(mode)) {
            if (kbps >= 1500) side = 1920;
            else if (kbps >= 750) side = 1600;
            else if (kbps >= 350) side = 1280;
            else side = 960;
        } else if ("crowd".equals(mode)) {
            if (kbps >= 900) side = 1280;
            else if (kbps >= 600) side = 960;
            else if (kbps >= 350) side = 720;
            else if (kbps >= 200) side = 480;
            else side = 320;
        } else {
            if (kbps >= 2600) side = 1920;
            else if (kbps >= 1500) side = 1600;
            else if (kbps >= 850) side = 1280;
            else if (kbps >= 500) side = 960;
            else if (kbps >= 250) side = 720;
            else side = 480;
        }
        if (viewerCeilingKbps > 0) {
            int viewerSide;
            if (viewerCeilingKbps >= 5000) viewerSide = 1920;
            else if (viewerCeilingKbps >= 2500) viewerSide = 1600;
            else if (viewerCeilingKbps >= 1200) viewerSide = 1280;
            else if (viewerCeilingKbps >= 700) viewerSide = 960;
            else if (viewerCeilingKbps >= 400) viewerSide = 720;
            else if (viewerCeilingKbps >= 200) viewerSide = 480;
            else if (viewerCeilingKbps >= 100) viewerSide = 320;
            else viewerSide = 256;
            side = Math.min(side, viewerSide);
        }
        return maxSideCap > 0 ? Math.min(side, maxSideCap) : side;
    }

    /**
     * A non-positive audience means no submission. Below 350 kbps fixed low rates apply, 350..900
     * halves the base rate, and a minimum of 10 can raise the result. Example: "auto" at 600 gives
     * 12, and "quality" at 300 with a minimum of 10 gives 10.
     */
    static int submissionFps(String mode, int kbps, int minimumFps, int audience) {
        if (audience <= 0) return 0;
        int fps = baseFps(mode);
        if (kbps < 350) {
            if ("quality".equals(mode)) fps = 4;
            else if ("crowd".equals(mode)) fps = 8;
            else fps = 6;
        } else if (kbps <= 900) {
            fps /= 2;
        }
        return Math.max(fps, normalizeMinimumFps(minimumFps));
    }

    /**
     * Base is 30 for speed or 18; below 350 kbps it is 8 or 3, and up to 900 it halves to 15 or 9.
     */
    static int submissionFps(boolean speed, int kbps, int minimumFps, int audience) {
        if (audience <= 0) return 0;
        int fps = speed ? 30 : 18;
        if (kbps < 350) {
            fps = speed ? 8 : 3;
        } else if (kbps <= 900) {
            fps /= 2;
        }
        return Math.max(fps, normalizeMinimumFps(minimumFps));
    }

    static int submissionFps(SourceSettings settings, int kbps, int minimumFps,
                             int audience) {
        return submissionFps(settings, kbps, minimumFps, audience, 0);
    }

    static int submissionFps(SourceSettings settings, int kbps, int minimumFps,
                             int audience, int floorKbps) {
        return submissionFps(settings, kbps, minimumFps, audience, floorKbps,
                baseFps(settings));
    }

    /**
     * Rate, minimum and floor are ignored. Any delivery target other than 18 throws; the overload
     * above passes baseFps(settings), which is 18.
     */
    static int submissionFps(SourceSettings settings, int kbps, int minimumFps,
                             int audience, int floorKbps, int deliveryTargetFps) {
        if (audience <= 0) return 0;
        if (deliveryTargetFps != 18) throw new IllegalArgumentException(
                "Fixed product capture requires 18fps");
        return 18;
    }

    /**
     * Since only a minimum of 10 normalizes to a positive value, a heartbeat is due only at 10 fps
     * with a positive rate and 100 ms since the last accepted capture.
     */
    static boolean heartbeatDue(int submissionFps, int encodeKbps, long lastAcceptedCaptureMs,
                                long captureMs) {
        return encodeKbps > 0 && normalizeMinimumFps(submissionFps) > 0
                && captureMs - lastAcceptedCaptureMs >= 100L;
    }

    /**
     * 10 is the only recognized minimum; every other value means no constraint.
     */
    static int normalizeMinimumFps(int requestedFps) {
        return requestedFps == 10 ? 10 : 0;
    }

    /**
     * The ratio is 0.85 times sqrt(encoded rate × 75 or 160, divided by 8, over the raw age),
     * capped at 0.85 and floored at 256 pixels. Example: side 1920, 1000 kbps with no minimum and
     * a raw age of 80000 give sqrt(20000/80000) = 0.5. That makes a ratio of 0.425 and a side of
     * 816.
     */
    static int constrainedSide(int side, long rawAgeNs, int encodedKbps, int minimumFps) {
        if (rawAgeNs <= 0 || encodedKbps <= 0) return side;
        double targetKbps = encodedKbps * (normalizeMinimumFps(minimumFps) == 10 ? 75.0 : 160.0);
        double ratio = Math.min(0.85,
                Math.sqrt((targetKbps / 8.0) / rawAgeNs) * 0.85);
        return Math.max(256, (int) (side * ratio));
    }

    /**
     * The measured side is held to at least 85% of the side (or 256) and never above it. In the
     * example above, 816 becomes 1632.
     */
    static int constrainedMotionSide(int side, long rawAgeNs, int encodedKbps, int minimumFps) {
        int measuredSide = constrainedSide(side, rawAgeNs, encodedKbps, minimumFps);
        return Math.min(side, Math.max(measuredSide, Math.max(256, side * 85 / 100)));
    }

    /**
     * The queue head must be a key frame as well as the health report being complete.
     */
    static boolean recoveryReady(RecoveryHealth health, long generation,
                                 int audience, long nowMs, boolean headIsKey) {
        return headIsKey && health != null
                && health.complete(generation, audience, nowMs);
    }

    /**
     * Applied means the current rate is at the restore floor, or above it by less than a
     * restart-sized change. With a floor of 1000, 1100 counts and 1200 does not. The caller also
     * needs at least 3 frames, capture lag of 0..750 ms and 1500 ms of output.
     */
    static boolean movingOutputEvidence(boolean recoveryReady, int currentKbps,
                                        int motionRestoreFloorKbps, long frames,
                                        long captureLagMs, long outputMs) {
        boolean applied = motionRestoreFloorKbps > 0 && currentKbps >= motionRestoreFloorKbps
                && (currentKbps == motionRestoreFloorKbps || !bitrateRestartDue(motionRestoreFloorKbps, currentKbps));
        return recoveryReady && applied && frames >= 3
                && captureLagMs >= 0 && captureLagMs <= 750L
                && outputMs >= 1500L;
    }

    /**
     * A non-positive timestamp means the unchanged time is unknown.
     */
    static boolean staticPicture(long unchangedSinceMs, long nowMs) {
        return unchangedSinceMs > 0 && nowMs - unchangedSinceMs >= 1500L;
    }

    /**
     * Speed uses the default 900 cap when no ceiling is set; other settings leave the request
     * uncapped without a ceiling.
     */
    static int motionStarterKbps(SourceSettings settings, int requestedKbps, int ceilingKbps,
                                 int viewerFloorKbps, int recoveryTicks) {
        if (settings.speed()) {
            return motionStarterKbps(requestedKbps, ceilingKbps, viewerFloorKbps, recoveryTicks);
        }
        if (recoveryTicks > 0) return requestedKbps;
        int starter = ceilingKbps > 0 ? Math.min(requestedKbps, ceilingKbps) : requestedKbps;
        return viewerFloorKbps > 0 ? Math.min(starter, viewerFloorKbps) : starter;
    }

    /**
     * Only speed applies the 1280 cap when no encoder side cap is set.
     */
    static int motionStarterSide(SourceSettings settings, int recoverySide, int encoderSideCap) {
        if (settings.speed()) return motionStarterSide(recoverySide, encoderSideCap);
        return recoverySide;
    }

    /**
     * Per-observation judgement after a single deadline drop for one viewer. HOLD_CANDIDATE keeps
     * the candidate geometry while the same context stays clean, and ALLOW_EXISTING leaves current
     * behaviour. Any failed check clears the hold. Most failures also set a latch that returns
     * ALLOW_EXISTING for new events until verifiedRecovery(true) clears it.
     */
    static final class IsolatedDeadlineGeometryShadow {
        enum Decision { HOLD_CANDIDATE, ALLOW_EXISTING, UNKNOWN }

        /**
         * Immutable set of inputs for one observe call.
         */
        static final class Observation {
            final SourceSettings settings; final long nowMs, eventMs, sourceSession, cohort, sourceSerial, droppedTotal, droppedDelta, connectedMs, feedbackMs;
            final int epoch, audience, generation, queueFrames; final long previousSerial; final boolean sameContextProven, allSourceTerminalsAccounted, feedbackCountersComplete, receiverWindowCoversEvent, deadlineExpired, receiverHealthy, receiverNoLossOrMissing, receiverProgressConfirmed, geometryStillCurrent;
            /**
             * Parameter order differs from field order: epoch, generation and audience come
             * straight after cohort, and previousSerial follows sourceSerial.
             */
            Observation(SourceSettings settings,long nowMs,long eventMs,long sourceSession,long cohort,int epoch,int generation,int audience,long sourceSerial,long previousSerial,long droppedTotal,long droppedDelta,int queueFrames,long connectedMs,long feedbackMs,boolean sameContextProven,boolean allSourceTerminalsAccounted,boolean feedbackCountersComplete,boolean receiverWindowCoversEvent,boolean deadlineExpired,boolean receiverHealthy,boolean receiverNoLossOrMissing,boolean receiverProgressConfirmed,boolean geometryStillCurrent){this.settings=settings;this.nowMs=nowMs;this.eventMs=eventMs;this.sourceSession=sourceSession;this.cohort=cohort;this.epoch=epoch;this.generation=generation;this.audience=audience;this.sourceSerial=sourceSerial;this.previousSerial=previousSerial;this.droppedTotal=droppedTotal;this.droppedDelta=droppedDelta;this.queueFrames=queueFrames;this.connectedMs=connectedMs;this.feedbackMs=feedbackMs;this.sameContextProven=sameContextProven;this.allSourceTerminalsAccounted=allSourceTerminalsAccounted;this.feedbackCountersComplete=feedbackCountersComplete;this.receiverWindowCoversEvent=receiverWindowCoversEvent;this.deadlineExpired=deadlineExpired;this.receiverHealthy=receiverHealthy;this.receiverNoLossOrMissing=receiverNoLossOrMissing;this.receiverProgressConfirmed=receiverProgressConfirmed;this.geometryStillCurrent=geometryStillCurrent;}
        }
        /**
         * Baseline captured when a hold starts and compared on each later call.
         */
        private long session,cohort,serial,dropped,eventMs,feedbackMs,firstMs,lastMs;
        private int epoch,generation;
        private boolean active,blockedUntilVerifiedRecovery;
        /**
         * false leaves both the hold and the latch unchanged.
         */
        void verifiedRecovery(boolean verified){ if(verified){active=false;blockedUntilVerifiedRecovery=false;}}
        Decision observe(Observation o) {
            // Unreadable input drops any hold without setting the latch.
            if(o==null||o.settings==null||o.nowMs<=0){active=false;return Decision.UNKNOWN;}
            // Multi-viewer, speed and moreViewers settings are outside this rule.
            if(o.audience!=1||o.settings.speed()||o.settings.moreViewers()) {active=false;blockedUntilVerifiedRecovery=true;return Decision.ALLOW_EXISTING;}
            // The source must have been connected for at least 4000 ms, with feedback no older
            // than 3500 ms and not before the event. Every proof flag must be set.
            if(o.sourceSession<=0||o.cohort<=0||o.epoch<0||o.generation<0||o.sourceSerial<=0||o.droppedTotal<0||o.connectedMs<=0||o.feedbackMs<=0||o.eventMs<=0||o.nowMs<o.connectedMs||o.nowMs<o.feedbackMs||o.feedbackMs<o.eventMs||o.nowMs-o.connectedMs<4000||o.nowMs-o.feedbackMs>3500||!o.sameContextProven||!o.allSourceTerminalsAccounted||!o.feedbackCountersComplete||!o.receiverWindowCoversEvent||!o.receiverProgressConfirmed||!o.geometryStillCurrent){active=false;blockedUntilVerifiedRecovery=true;return Decision.UNKNOWN;}
            if(o.queueFrames<0){active=false;blockedUntilVerifiedRecovery=true;return Decision.UNKNOWN;}
            // A receiver showing trouble or queued frames falls back to the existing path.
            if(!o.receiverHealthy||!o.receiverNoLossOrMissing||o.queueFrames>0){active=false;blockedUntilVerifiedRecovery=true;return Decision.ALLOW_EXISTING;}
            // While holding, any change of identity or a counter going backwards ends the hold as
            // UNKNOWN.
            if(active){if(o.nowMs<lastMs||o.sourceSession!=session||o.cohort!=cohort||o.epoch!=epoch||o.generation!=generation||o.feedbackMs<=feedbackMs||o.sourceSerial<serial||o.droppedTotal<dropped){active=false;blockedUntilVerifiedRecovery=true;return Decision.UNKNOWN;}
                // Another frame or drop, or 3000 ms since the hold began, ends the hold in favour
                // of the existing path.
                if(o.sourceSerial>serial||o.droppedTotal>dropped||o.nowMs-firstMs>=3000){active=false;blockedUntilVerifiedRecovery=true;return Decision.ALLOW_EXISTING;}
                if(o.eventMs!=eventMs){active=false;blockedUntilVerifiedRecovery=true;return Decision.UNKNOWN;}
                // Each confirming feedback must be newer than the last, so the stored feedback
                // time advances.
                lastMs=o.nowMs;feedbackMs=o.feedbackMs;return Decision.HOLD_CANDIDATE;}
            if(blockedUntilVerifiedRecovery)return Decision.ALLOW_EXISTING;
            // A hold starts only for the next serial and exactly one new expired-deadline drop
            // seen less than 2500 ms ago. The Long.MAX_VALUE check keeps previousSerial + 1 from
            // overflowing. Failure here does not set the latch.
            if(o.previousSerial<0||o.previousSerial==Long.MAX_VALUE||o.sourceSerial!=o.previousSerial+1||o.droppedDelta!=1||o.droppedTotal<1||!o.deadlineExpired||o.eventMs<=0||o.nowMs<o.eventMs||o.nowMs-o.eventMs>=2500)return Decision.UNKNOWN;
            session=o.sourceSession;cohort=o.cohort;epoch=o.epoch;generation=o.generation;serial=o.sourceSerial;dropped=o.droppedTotal;eventMs=o.eventMs;feedbackMs=o.feedbackMs;firstMs=lastMs=o.nowMs;active=true;return Decision.HOLD_CANDIDATE;
        }
    }

    /**
     * Priming applies only within the first 6000 ms and before any motion frame. The request and
     * full-frame change must both be present, with recovery not clean and the frame service not
     * recovering.
     */
    static boolean staticPrimingActive(boolean fixedWallRequested,
                                       boolean entireFrameChanged,
                                       boolean recoveryClean,
                                       boolean frameServiceRecovering,
                                       int motionFrameIndex, long primingAgeMs) {
        if (!fixedWallRequested || !entireFrameChanged || recoveryClean
                || frameServiceRecovering || motionFrameIndex > 0) return false;
        return primingAgeMs >= 0 && primingAgeMs < 6000L;
    }

    /**
     * Pacing applies without motion input while the picture is moving or the frame service is
     * recovering.
     */
    static boolean staticTailPacing(boolean motionInput, boolean moving,
                                   boolean frameServiceRecovering) {
        return !motionInput && (moving || frameServiceRecovering);
    }
}
