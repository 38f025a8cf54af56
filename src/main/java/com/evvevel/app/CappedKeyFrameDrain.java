/*
 * Buffers encoded video access units that arrive while one publication is still awaiting its
 * delivery result, and records diagnostic rings about that flow. A drain instance moves through a
 * small state machine. begin or reserveFlow marks a unit as held, publishFlow stamps its
 * publication time, and then exactly one of delivery, mediaTerminal, releaseAdmittedP, timedOut or
 * failFlow clears the hold. Any failure sets needsIndependent, which makes defer refuse more units
 * until an independent frame resets the reference. InputGate decides whether a new encoder input
 * may be submitted from the pending count and a cadence deadline. FlowTrace keeps fixed-size rings
 * keyed by presentation time and prints them as JSON lines under its own lock.
 */
package com.evvevel.app;

import java.io.PrintWriter;
import java.util.ArrayDeque;

final class CappedKeyFrameDrain {
    /**
     * Immutable record of one deferred unit; poll returns these in the order defer added them.
     */
    static final class AccessUnit {
        final byte[] bytes;
        final boolean key;
        final long ptsUs;
        final long outputNs;
        final long heldNs;

        /**
         * Convenience form for units with no timing data; outputNs and heldNs stay 0.
         */
        AccessUnit(byte[] bytes, boolean key, long ptsUs) {
            this(bytes, key, ptsUs, 0L, 0L);
        }

        AccessUnit(byte[] bytes, boolean key, long ptsUs, long outputNs,
                long heldNs) {
            this.bytes = bytes;
            this.key = key;
            this.ptsUs = ptsUs;
            this.outputNs = outputNs;
            this.heldNs = heldNs;
        }
    }

    /**
     * Outcome of matching a completion report against the held publication; IGNORED leaves all
     * state untouched, and ACTIVE keeps the hold in place.
     */
    enum Delivery {
        IGNORED,
        ACTIVE,
        SENT,
        FAILED,
        REFERENCE_CONTINUES
    }

    /**
     * Caps on the deferred queue: the default constructor allows 2 units, a flow-private drain 3,
     * and MAX_BYTES (2,097,152) bounds their total payload.
     */
    static final int MAX_DEFERRED = 2;
    static final int FLOW_MAX_DEFERRED = 3;
    static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Slack added after deadlineNs before timedOut gives up on a held unit, 250 ms.
     */
    static final long TERMINAL_GRACE_NS = 250_000_000L;
    /**
     * A deferred non-key unit whose age from its pts exceeds this 220 ms bound makes stalePrefix
     * report true.
     */
    static final long P_SOURCE_AGE_NS = 220_000_000L;

    /**
     * Admission policy for encoder inputs: a hard cap on pending inputs, a softer normal cap and a
     * cadence deadline set by submitted.
     */
    static final class InputGate {
        static final int HARD_PENDING = 4;
        /**
         * Evaluates to 2, the same threshold inputAllowed uses.
         */
        static final int NORMAL_PENDING = HARD_PENDING - 2;

        enum Decision {
            ALLOW,
            // Pending inputs reached the normal limit, but cadence still
            // permits another input below the hard limit.
            ESCAPE,
            CADENCE,
            FULL,
        }

        /**
         * Earliest time for the next input; 0 after reset, so any non-negative nowNs passes the
         * cadence check.
         */
        long nextInputNs;
        /**
         * Written only by finalAdmissionDebug so a caller can report why the last final check
         * passed or failed.
         */
        Decision debugFinalDecision;
        String debugFinalReason;

        Decision decision(int pending, long nowNs) {
            return decision(pending, nowNs, HARD_PENDING);
        }

        /**
         * Uses the stored cadence deadline; the four-argument form lets a caller test against
         * another deadline.
         */
        Decision decision(int pending, long nowNs, int ceiling) {
            return decision(pending, nowNs, ceiling, nextInputNs);
        }

        /**
         * Checks run in a fixed order: capacity first, so a full pipeline reports FULL even when
         * cadence would also block. The ceiling is clamped into 1..4, so ceiling 0 still allows
         * one pending input and ceiling 10 acts as 4. ESCAPE needs pending of at least 2 below the
         * limit, so it only occurs with a ceiling of 3 or more. With ceiling 4, pending 3 and
         * nowNs past the deadline, the result is ESCAPE.
         */
        Decision decision(int pending, long nowNs, int ceiling, long cadenceAtNs) {
            if (pending >= Math.max(1, Math.min(HARD_PENDING, ceiling))) {
                return Decision.FULL;
            }
            if (nowNs < cadenceAtNs) {
                return Decision.CADENCE;
            }
            return (pending >= NORMAL_PENDING) ? Decision.ESCAPE : Decision.ALLOW;
        }

        /**
         * Admits only a live source that has no key publication reserved, and only when decision
         * returns ALLOW or ESCAPE; FULL and CADENCE both reject.
         */
        boolean finalAdmission(boolean live, boolean keyReserved,
                int pending, long nowNs) {
            return finalAdmission(live, keyReserved, pending, nowNs, HARD_PENDING);
        }

        boolean finalAdmission(boolean live, boolean keyReserved,
                int pending, long nowNs, int ceiling) {
            if (!live || keyReserved) {
                return false;
            }
            Decision decision = decision(pending, nowNs, ceiling);
            return decision == Decision.ALLOW ||
                    decision == Decision.ESCAPE;
        }

        /**
         * Same rule as finalAdmission, but judged against an explicit cadence deadline instead of
         * nextInputNs.
         */
        boolean finalAdmissionPhase(boolean live, boolean keyReserved,
                int pending, long nowNs, int ceiling, long cadenceAtNs) {
            if (!live || keyReserved) {
                return false;
            }
            Decision decision = decision(pending, nowNs, ceiling, cadenceAtNs);
            return decision == Decision.ALLOW ||
                    decision == Decision.ESCAPE;
        }

        boolean finalAdmissionDebug(boolean live, boolean keyReserved,
                int pending, long nowNs, int ceiling) {
            return finalAdmissionDebug(
                    live, keyReserved, pending, nowNs, ceiling, nextInputNs);
        }

        /**
         * Same outcome as finalAdmissionPhase, while leaving debugFinalDecision null when liveness
         * or a reservation rejects before any decision is computed, and naming that cause in
         * debugFinalReason.
         */
        boolean finalAdmissionDebug(boolean live, boolean keyReserved,
                int pending, long nowNs, int ceiling, long cadenceAtNs) {
            debugFinalDecision = null;
            if (!live) {
                debugFinalReason = "not-live";
                return false;
            }
            if (keyReserved) {
                debugFinalReason = "publication-reserved";
                return false;
            }
            debugFinalDecision =
                    decision(pending, nowNs, ceiling, cadenceAtNs);
            debugFinalReason = "decision";
            return debugFinalDecision == Decision.ALLOW ||
                    debugFinalDecision == Decision.ESCAPE;
        }

        /**
         * Sets the next cadence deadline one frame interval ahead. The expression is a ceiling
         * division of one second by fpsCap: fpsCap 60 gives 1,000,000,059 / 60 = 16,666,667 ns.
         * fpsCap 0 divides by 1 and yields 999,999,999 ns, about one second.
         */
        void submitted(long nowNs, int fpsCap) {
            long intervalNs =
                    (fpsCap + 999_999_999L) /
                    Math.max(1, fpsCap);
            nextInputNs = nowNs + intervalNs;
        }

        /**
         * Clears only the cadence deadline; the debug fields keep their last values.
         */
        void reset() {
            nextInputNs = 0L;
        }
    }

    /**
     * Bounded diagnostic rings. The key-flow ring of 256 entries is keyed by pts and updated at
     * each stage of a unit. Gate and recovery rings are used only while their arrays exist. All
     * mutation happens under the instance lock.
     */
    static final class FlowTrace {
        static final int CAPACITY = 256;

        /**
         * One unit's lifecycle timestamps; 0 means a stage was not reached, and epoch and
         * generation are -1 until mediaTerminal supplies them.
         */
        private static final class Entry {
            long pts;
            boolean key;
            long outputNs;
            long heldNs;
            long publicationNs;
            long terminalNs;
            String outcome;
            long createdNs;
            long deadlineNs;
            long mediaTerminalNs;
            int epoch;
            int generation;
            MediaTerminalObservation callback;
        }

        /**
         * Snapshot of one gate evaluation with the inputs it saw.
         */
        private static final class GateEntry {
            long tick;
            String phase;
            long decisionNs;
            long policyNowMs;
            long observedNs;
            InputGate.Decision decision;
            int pending;
            int limit;
            String context;
            String lookaheadContext;
            boolean lookahead;
            String finalReason;
            boolean admitted;
            long nextInputNs;
            long inputPtsUs;
            long outputPtsUs;
            long availableNs;
            long textureNs;
            long submittedTextureNs;
            long analysisCalls;
            long analysisNs;
            long analysisTextureNs;
            long tierCreatedMs;
            boolean dirty;
            boolean waiting;
            int staged;
            int sourceQueue;
            long sourceStateAtMs;
            long sourceDropAtMs;
            long pressureAtMs;
            int observedPending;
            long recheckNs;
            long remainingNs;
            long delayMs;
            long heldPtsUs;
            int drainFlags;
            long analysisDueMs;
            long analysisWakeNowMs;
            long usedWakeDelayMs;

            GateEntry() {}

            /**
             * Field-by-field copy so dumpGates can print rows outside the lock while gate keeps
             * reusing the ring slots.
             */
            GateEntry(GateEntry source) {
                tick = source.tick;
                phase = source.phase;
                decisionNs = source.decisionNs;
                policyNowMs = source.policyNowMs;
                observedNs = source.observedNs;
                decision = source.decision;
                pending = source.pending;
                limit = source.limit;
                context = source.context;
                lookaheadContext = source.lookaheadContext;
                lookahead = source.lookahead;
                finalReason = source.finalReason;
                admitted = source.admitted;
                nextInputNs = source.nextInputNs;
                inputPtsUs = source.inputPtsUs;
                outputPtsUs = source.outputPtsUs;
                availableNs = source.availableNs;
                textureNs = source.textureNs;
                submittedTextureNs = source.submittedTextureNs;
                analysisCalls = source.analysisCalls;
                analysisNs = source.analysisNs;
                analysisTextureNs = source.analysisTextureNs;
                tierCreatedMs = source.tierCreatedMs;
                dirty = source.dirty;
                waiting = source.waiting;
                staged = source.staged;
                sourceQueue = source.sourceQueue;
                sourceStateAtMs = source.sourceStateAtMs;
                sourceDropAtMs = source.sourceDropAtMs;
                pressureAtMs = source.pressureAtMs;
                observedPending = source.observedPending;
                recheckNs = source.recheckNs;
                remainingNs = source.remainingNs;
                delayMs = source.delayMs;
                heldPtsUs = source.heldPtsUs;
                drainFlags = source.drainFlags;
                analysisDueMs = source.analysisDueMs;
                analysisWakeNowMs = source.analysisWakeNowMs;
                usedWakeDelayMs = source.usedWakeDelayMs;
            }
        }


        private static final class RecoveryEntry {
            long instance;
            long tierHint;
            long ptsFloor;
            long startNs;
            long endNs;
            long parseCostNs;
            String type;
            String result;
            long repairDemandId;
            long repairSession;
            long repairFloorPtsUs;
            int repairEpoch;
            int repairGeneration;
            int repairFloorSequence;

            RecoveryEntry() {}

            /**
             * Copy used by dumpRecovery for the same lock-free printing reason.
             */
            RecoveryEntry(RecoveryEntry source) {
                instance = source.instance;
                tierHint = source.tierHint;
                ptsFloor = source.ptsFloor;
                startNs = source.startNs;
                endNs = source.endNs;
                parseCostNs = source.parseCostNs;
                type = source.type;
                result = source.result;
                repairDemandId = source.repairDemandId;
                repairSession = source.repairSession;
                repairFloorPtsUs = source.repairFloorPtsUs;
                repairEpoch = source.repairEpoch;
                repairGeneration = source.repairGeneration;
                repairFloorSequence = source.repairFloorSequence;
            }
        }

        /**
         * Preallocated by the constructor and recycled by entry, so recording never allocates.
         */
        private Entry[] entries = new Entry[CAPACITY];
        private RecoveryEntry[] recoveryEntries;
        private GateEntry[] gateEntries;
        /**
         * Slot the next new entry will use; size counts valid entries up to CAPACITY, and
         * overwritten counts entries evicted after the ring filled.
         */
        private int next;
        private int recoveryNext;
        private int gateNext;
        private int size;
        private int recoverySize;
        private int gateSize;
        private long observed;
        private long overwritten;
        private long recoveryObserved;
        private long recoveryOverwritten;
        private long gateTicks;
        private long gateObserved;
        private long gateOverwritten;
        private long gateRecordBodyNs;
        private long recoveryBodyNs;
        private long recoveryFailures;
        private long recoverySyncCalls;
        private long recoverySyncReturns;
        private long recoverySyncThrows;
        private long recoveryKeyOutputs;
        private long recoveryIdrCandidates;
        private boolean recoveryUnavailable;
        private long gateEarly;
        private long gateAfterObservation;
        private long gateFinal;
        private long gateHold;
        private long gateFull;
        private long gateCadence;
        private long gateAllow;
        private long gateEscape;
        private long gateFinalCancelled;
        private long gateEncoderInstanceNs;
        private long callbackAttached;
        private long callbackMissing;
        private long callbackMismatch;
        private long callbackFailures;

        /**
         * Fills every slot up front so entry and dump never meet a null slot.
         */
        FlowTrace() {
            for (int i = 0; i < CAPACITY; i++) entries[i] = new Entry();
        }

        /**
         * Finds or creates the entry for this pts. A positive heldNs is stored only while the
         * field is still 0, so the first hold time recorded for a pts sticks.
         */
        synchronized void output(long ptsUs, boolean key, long outputNs,
                long heldNs) {
            Entry entry = entry(ptsUs);
            entry.key = key;
            entry.outputNs = outputNs;
            if (heldNs > 0L && entry.heldNs == 0L) entry.heldNs = heldNs;
        }

        synchronized void recoveryObservation(long startedNs, long endedNs,
                String type, long bindingPtsUs, long parseCostNs,
                long keyTierHint, String result, long encoderInstanceNs) {
        }

        synchronized void recoveryNormalRepairObservation(long startedNs,
                long endedNs, long parseCostNs, long keyTierHint,
                long playbackEncoderInstanceNs, String result,
                long demandId, long sessionId, int epoch, int generation,
                int floorSequence, long floorPtsUs) {
        }

        synchronized void recoveryObservationFailed() {
        }

        /**
         * Copies the ring and counters under the lock, then writes outside it so slow writer I/O
         * does not block recorders. With no ring, it prints an UNAVAILABLE marker only when
         * recoveryUnavailable is set and otherwise prints nothing.
         */
        private void dumpRecovery(PrintWriter writer) {
            RecoveryEntry[] copy;
            int count;
            long seen;
            long lost;
            long bodyNs;
            long failures;
            long syncCalls;
            long syncReturns;
            long syncThrows;
            long keyOutputs;
            long idrCandidates;
            synchronized (this) {
                if (recoveryEntries == null) {
                    if (recoveryUnavailable) {
                        writer.println("FlexGo recovery_diag_meta " +
                                "{\"state\":\"UNAVAILABLE\"," +
                                "\"session_epoch_binding\":\"UNKNOWN\"}");
                    }
                    return;
                }
                count = recoverySize;
                copy = new RecoveryEntry[count];
                for (int i = 0; i < count; i++) {
                    // Walks oldest to newest: starting recoverySize slots behind recoveryNext,
                    // adding the length keeps the index non-negative before the modulo.
                    copy[i] = new RecoveryEntry(recoveryEntries[
                            (recoveryNext - recoverySize + i +
                                    recoveryEntries.length) %
                                    recoveryEntries.length]);
                }
                seen = recoveryObserved;
                lost = recoveryOverwritten;
                bodyNs = recoveryBodyNs;
                failures = recoveryFailures;
                syncCalls = recoverySyncCalls;
                syncReturns = recoverySyncReturns;
                syncThrows = recoverySyncThrows;
                keyOutputs = recoveryKeyOutputs;
                idrCandidates = recoveryIdrCandidates;
            }
            writer.println("FlexGo recovery_diag_meta {\"capacity\":256," +
                    "\"retained\":" + count +
                    ",\"observed_total\":" + seen +
                    ",\"overwritten\":" + lost +
                    ",\"record_body_ns\":" + bodyNs +
                    ",\"record_failures\":" + failures +
                    ",\"cost_scope\":\"record-body-excludes-lock-wait-" +
                    "idr-parse-and-repair-metadata\"," +
                    "\"session_epoch_binding\":\"UNKNOWN\"}");
            writer.println("FlexGo recovery_diag_counts {\"sync_called\":" +
                    syncCalls + ",\"sync_returned\":" + syncReturns +
                    ",\"sync_threw\":" + syncThrows +
                    ",\"codec_key_flag_outputs\":" + keyOutputs +
                    ",\"idr_nal_candidates\":" + idrCandidates +
                    ",\"record_failures\":" + failures +
                    ",\"key_output_scope\":\"codec-key-flag-only-when-" +
                    "key-flow-enabled\",\"scope\":\"observed-only-" +
                    "incomplete-when-record-failures-nonzero\"}");
            // Each row labels its pts according to recoverySyncFloor and adds repair lease fields
            // only when repairDemandId is positive.
            for (RecoveryEntry entry : copy) {
                writer.println("FlexGo recovery_diag " +
                        "{\"encoder_instance_ns\":" + entry.instance +
                        ",\"tier_hint\":" + entry.tierHint +
                        ",\"tier_identity\":\"UNVERIFIED\",\"type\":\"" +
                        entry.type + "\",\"pts_us\":" + entry.ptsFloor +
                        ",\"pts_scope\":\"" +
                        (recoverySyncFloor(entry.type) ?
                                "last-input-floor-not-result" :
                                "codec-output") +
                        "\",\"start_ns\":" + entry.startNs +
                        ",\"end_ns\":" + entry.endNs +
                        ",\"result\":\"" + entry.result +
                        "\",\"idr_parse_ns\":" + entry.parseCostNs +
                        ",\"session_epoch_binding\":\"" +
                        (entry.repairDemandId > 0L ?
                                "REPAIR_LEASE_AT_API_GUARD_NOT_OUTPUT" :
                                "UNKNOWN") +
                        "\"" +
                        (entry.repairDemandId > 0L ?
                                ",\"repair_demand_id\":" +
                                        entry.repairDemandId +
                                        ",\"repair_session\":" +
                                        entry.repairSession +
                                        ",\"repair_epoch\":" +
                                        entry.repairEpoch +
                                        ",\"repair_generation\":" +
                                        entry.repairGeneration +
                                        ",\"repair_floor_sequence\":" +
                                        entry.repairFloorSequence +
                                        ",\"repair_floor_pts_us\":" +
                                        entry.repairFloorPtsUs +
                                        ",\"repair_demand_scope\":\"one-" +
                                        "selected-trigger-not-all-active-" +
                                        "leases\"" : "") +
                        "}");
            }
        }

        /**
         * Entry types whose recorded pts is the last input floor rather than a codec output, which
         * the dump labels as last-input-floor-not-result.
         */
        private static boolean recoverySyncFloor(String type) {
            return "sync_call".equals(type) ||
                    "bootstrap_sync_call".equals(type) ||
                    "normal_repair_sync_call".equals(type) ||
                    "normal_repair_sync_cancelled".equals(type) ||
                    "normal_repair_budget_restore".equals(type) ||
                    "normal_repair_budget_rebuild".equals(type);
        }

        /**
         * Numbers each render tick starting at 1 and remembers the encoder instance that dumpGates
         * reports; the body time is added to the cost counter.
         */
        synchronized long gateTick(long encoderInstanceNs) {
            long start = System.nanoTime();
            gateEncoderInstanceNs = encoderInstanceNs;
            long tick = ++gateTicks;
            gateRecordBodyNs += System.nanoTime() - start;
            return tick;
        }

        /**
         * Overload for callers without analysis wake data; those three fields are recorded as -1.
         */
        synchronized void gate(long tick, String phase, long decisionNs,
                long policyNowMs, long observedNs,
                InputGate.Decision decision, int pending, int limit,
                String context, String lookaheadContext, boolean lookahead,
                String finalReason, boolean admitted, long nextInputNs,
                long inputPtsUs, long outputPtsUs, long availableNs,
                long textureNs, long submittedTextureNs, long analysisCalls,
                long analysisNs, long analysisTextureNs, long tierCreatedMs,
                boolean dirty, boolean waiting, int staged,
                int sourceQueue, long sourceStateAtMs, long sourceDropAtMs,
                long pressureAtMs, int observedPending, long recheckNs,
                long remainingNs, long delayMs, long heldPtsUs,
                int drainFlags) {
            gate(tick, phase, decisionNs, policyNowMs, observedNs, decision,
                    pending, limit, context, lookaheadContext, lookahead,
                    finalReason, admitted, nextInputNs, inputPtsUs,
                    outputPtsUs, availableNs, textureNs, submittedTextureNs,
                    analysisCalls, analysisNs, analysisTextureNs,
                    tierCreatedMs, dirty, waiting, staged, sourceQueue,
                    sourceStateAtMs, sourceDropAtMs, pressureAtMs,
                    observedPending, recheckNs, remainingNs, delayMs,
                    heldPtsUs, drainFlags, -1L, -1L, -1L);
        }

        /**
         * Writes into the slot at gateNext, overwriting the oldest row once the ring is full, then
         * bumps per-phase counters. Only the early phase is broken down by decision, and only the
         * final phase counts non-admitted results as cancelled. Phase names other than the four
         * listed raise only gateObserved. With no gate ring allocated it returns before recording
         * anything.
         */
        synchronized void gate(long tick, String phase, long decisionNs,
                long policyNowMs, long observedNs,
                InputGate.Decision decision, int pending, int limit,
                String context, String lookaheadContext, boolean lookahead,
                String finalReason, boolean admitted, long nextInputNs,
                long inputPtsUs, long outputPtsUs, long availableNs,
                long textureNs, long submittedTextureNs, long analysisCalls,
                long analysisNs, long analysisTextureNs, long tierCreatedMs,
                boolean dirty, boolean waiting, int staged,
                int sourceQueue, long sourceStateAtMs, long sourceDropAtMs,
                long pressureAtMs, int observedPending, long recheckNs,
                long remainingNs, long delayMs, long heldPtsUs,
                int drainFlags, long analysisDueMs,
                long analysisWakeNowMs, long usedWakeDelayMs) {
            long start = System.nanoTime();
            if (gateEntries == null) return;
            GateEntry entry = gateEntries[gateNext];
            entry.tick = tick;
            entry.phase = phase;
            entry.decisionNs = decisionNs;
            entry.policyNowMs = policyNowMs;
            entry.observedNs = observedNs;
            entry.decision = decision;
            entry.pending = pending;
            entry.limit = limit;
            entry.context = context;
            entry.lookaheadContext = lookaheadContext;
            entry.lookahead = lookahead;
            entry.finalReason = finalReason;
            entry.admitted = admitted;
            entry.nextInputNs = nextInputNs;
            entry.inputPtsUs = inputPtsUs;
            entry.outputPtsUs = outputPtsUs;
            entry.availableNs = availableNs;
            entry.textureNs = textureNs;
            entry.submittedTextureNs = submittedTextureNs;
            entry.analysisCalls = analysisCalls;
            entry.analysisNs = analysisNs;
            entry.analysisTextureNs = analysisTextureNs;
            entry.tierCreatedMs = tierCreatedMs;
            entry.dirty = dirty;
            entry.waiting = waiting;
            entry.staged = staged;
            entry.sourceQueue = sourceQueue;
            entry.sourceStateAtMs = sourceStateAtMs;
            entry.sourceDropAtMs = sourceDropAtMs;
            entry.pressureAtMs = pressureAtMs;
            entry.observedPending = observedPending;
            entry.recheckNs = recheckNs;
            entry.remainingNs = remainingNs;
            entry.delayMs = delayMs;
            entry.heldPtsUs = heldPtsUs;
            entry.drainFlags = drainFlags;
            entry.analysisDueMs = analysisDueMs;
            entry.analysisWakeNowMs = analysisWakeNowMs;
            entry.usedWakeDelayMs = usedWakeDelayMs;
            // Advance and wrap the write index; gateOverwritten grows only when a full ring evicts
            // a row.
            gateNext = (gateNext + 1) % gateEntries.length;
            if (gateSize == gateEntries.length) gateOverwritten++;
            else gateSize++;
            gateObserved++;
            if ("early".equals(phase)) {
                gateEarly++;
                if (decision == InputGate.Decision.FULL) gateFull++;
                else if (decision == InputGate.Decision.CADENCE) gateCadence++;
                else if (decision == InputGate.Decision.ALLOW) gateAllow++;
                else if (decision == InputGate.Decision.ESCAPE) gateEscape++;
            } else if ("after-observation".equals(phase)) {
                gateAfterObservation++;
            } else if ("final".equals(phase)) {
                gateFinal++;
                if (!admitted) gateFinalCancelled++;
            } else if ("publication-hold".equals(phase)) {
                gateHold++;
            }
            gateRecordBodyNs += System.nanoTime() - start;
        }

        /**
         * Creates the entry if this pts was not seen before and marks it published, replacing any
         * earlier outcome.
         */
        synchronized void publication(long ptsUs, long publicationNs) {
            Entry entry = entry(ptsUs);
            entry.publicationNs = publicationNs;
            entry.outcome = "published";
        }

        synchronized void terminal(long ptsUs, long decisionNs,
                String outcome) {
            Entry entry = entry(ptsUs);
            entry.terminalNs = decisionNs;
            entry.outcome = outcome;
        }

        /**
         * Records sender-side identity and timing; terminalNs receives the drain's decision time,
         * the same field terminal fills.
         */
        synchronized void mediaTerminal(long ptsUs, int epoch, int generation,
                long createdNs, long deadlineNs, long mediaTerminalNs,
                long drainDecisionNs, String outcome) {
            Entry entry = entry(ptsUs);
            entry.epoch = epoch;
            entry.generation = generation;
            entry.createdNs = createdNs;
            entry.deadlineNs = deadlineNs;
            entry.mediaTerminalNs = mediaTerminalNs;
            entry.terminalNs = drainDecisionNs;
            entry.outcome = outcome;
        }

        /**
         * Linear search from newest to oldest over retained entries; unlike entry, a miss returns
         * null and the ring is left unchanged.
         */
        private Entry find(long ptsUs) {
            for (int index = 0; index < size; index++) {
                Entry entry = entries[(next - 1 - index + entries.length) %
                        entries.length];
                if (entry.pts == ptsUs) return entry;
            }
            return null;
        }

        synchronized void observeTerminal(
                MediaTerminalObservation observation) {
        }

        /**
         * Returns the observation attached to a retained entry only when every identity field
         * matches. An evicted pts counts as missing and a mismatch counts separately, so the meta
         * line can tell the two apart.
         */
        private MediaTerminalObservation callback(long ptsUs, int epoch,
                int generation, boolean declaredKey, long createdNs,
                long deadlineNs, long mediaTerminalNs, String outcome) {
            Entry entry = find(ptsUs);
            if (entry == null) {
                callbackMissing++;
                return null;
            }
            MediaTerminalObservation observation = entry.callback;
            if (observation == null ||
                    !observation.matches(ptsUs, epoch, generation,
                            declaredKey, createdNs, deadlineNs,
                            mediaTerminalNs, outcome)) {
                callbackMismatch++;
                return null;
            }
            return observation;
        }

        synchronized void terminalCallbackBoundary(long ptsUs, int epoch,
                int generation, boolean declaredKey, long createdNs,
                long deadlineNs, long mediaTerminalNs, String outcome,
                int boundaryId, long callbackNs) {
        }

        synchronized void terminalCallbackState(long ptsUs, int epoch,
                int generation, boolean declaredKey, long createdNs,
                long deadlineNs, long mediaTerminalNs, String outcome,
                String state) {
        }

        synchronized void terminalCallbackFailure() {
        }

        /**
         * One JSON line of callback counters; capacity is the key-flow ring length.
         */
        private synchronized String callbackMeta() {
            return "FlexGo terminal_callback_meta {\"attached\":" +
                    callbackAttached + ",\"missing_or_evicted\":" +
                    callbackMissing + ",\"identity_mismatch\":" +
                    callbackMismatch + ",\"observer_failures\":" +
                    callbackFailures + ",\"capacity\":" + entries.length +
                    ",\"scope\":\"existing-flow-ring-no-resurrection\"}";
        }

        /**
         * Lookup or insert keyed by pts. The newest entries are searched first because updates
         * usually concern recent units. On a miss, the oldest slot is reset and reused. With 256
         * distinct pts already held, a 257th evicts the first and raises overwritten to 1, so
         * later updates for the evicted pts start a fresh entry.
         */
        private Entry entry(long ptsUs) {
            for (int i = 0; i < size; i++) {
                Entry candidate = entries[(next - 1 - i + entries.length) %
                        entries.length];
                if (candidate.pts == ptsUs) return candidate;
            }
            Entry entry = entries[next];
            entry.pts = ptsUs;
            entry.key = false;
            entry.outputNs = 0L;
            entry.heldNs = 0L;
            entry.publicationNs = 0L;
            entry.terminalNs = 0L;
            entry.outcome = "pending";
            entry.createdNs = 0L;
            entry.deadlineNs = 0L;
            entry.mediaTerminalNs = 0L;
            entry.epoch = -1;
            entry.generation = -1;
            next = (next + 1) % entries.length;
            if (size == entries.length) overwritten++;
            else size++;
            observed++;
            return entry;
        }

        void dump(PrintWriter writer) {
            dump(writer, true);
        }

        /**
         * Snapshots the ring oldest-first under the lock and prints outside it. With includeRows
         * false, only the meta line is written, though retained still reports the live count.
         */
        void dump(PrintWriter writer, boolean includeRows) {
            Entry[] copy;
            int count;
            long seen;
            long lost;
            synchronized (this) {
                count = size;
                copy = new Entry[includeRows ? count : 0];
                for (int i = 0; i < copy.length; i++) {
                    Entry source = entries[
                            (next - count + i + entries.length) %
                                    entries.length];
                    Entry target = new Entry();
                    target.pts = source.pts;
                    target.key = source.key;
                    target.outputNs = source.outputNs;
                    target.heldNs = source.heldNs;
                    target.publicationNs = source.publicationNs;
                    target.terminalNs = source.terminalNs;
                    target.outcome = source.outcome;
                    target.createdNs = source.createdNs;
                    target.deadlineNs = source.deadlineNs;
                    target.mediaTerminalNs = source.mediaTerminalNs;
                    target.epoch = source.epoch;
                    target.generation = source.generation;
                    copy[i] = target;
                }
                seen = observed;
                lost = overwritten;
            }
            writer.println("FlexGo key_flow_meta {\"capacity\":" +
                    entries.length + ",\"retained\":" + count +
                    ",\"observed_total\":" + seen + ",\"overwritten\":" +
                    lost + ",\"scope\":" +
                    "\"candidate-encoder-output-hold-publication\"," +
                    "\"units\":\"ns\"}");
            for (Entry entry : copy) {
                writer.println("FlexGo key_flow_au " +
                        "{\"pts_us\":" + entry.pts + ",\"key\":" +
                        entry.key + ",\"encoder_output_ns\":" +
                        entry.outputNs + ",\"held_ns\":" + entry.heldNs +
                        ",\"publication_ns\":" + entry.publicationNs +
                        ",\"source_decision_ns\":" +
                        entry.terminalNs + ",\"epoch\":" + entry.epoch +
                        ",\"media_generation\":" + entry.generation +
                        ",\"sender_created_ns\":" + entry.createdNs +
                        ",\"sender_deadline_ns\":" + entry.deadlineNs +
                        ",\"sender_terminal_ns\":" +
                        entry.mediaTerminalNs +
                        ",\"publication_age_from_pts_floor_ns\":" +
                        (entry.publicationNs == 0L ? -1L :
                                CappedKeyFrameDrain.
                                        originalAgeNs(entry.pts,
                                                entry.publicationNs)) +
                        ",\"outcome\":\"" + entry.outcome + "\"}");
            }
        }

        /**
         * Prints nothing when no gate ring exists. Otherwise it prints one meta line and
         * optionally every retained row oldest-first. The drain_flags legend in the meta matches
         * the bits built by debugFlowFlags.
         */
        private void dumpGates(PrintWriter writer, boolean includeRows) {
            GateEntry[] copy;
            int count;
            int capacity;
            long ticks;
            long seen;
            long lost;
            long early;
            long finalChecks;
            long holds;
            long full;
            long cadence;
            long allow;
            long escape;
            long finalCancelled;
            long bodyNs;
            long afterObservation;
            long instanceNs;
            String meta;
            synchronized (this) {
                if (gateEntries == null) return;
                capacity = gateEntries.length;
                count = gateSize;
                copy = new GateEntry[includeRows ? count : 0];
                for (int i = 0; i < copy.length; i++) {
                    copy[i] = new GateEntry(gateEntries[
                            (gateNext - gateSize + i + capacity) % capacity]);
                }
                ticks = gateTicks;
                seen = gateObserved;
                lost = gateOverwritten;
                bodyNs = gateRecordBodyNs;
                early = gateEarly;
                afterObservation = gateAfterObservation;
                finalChecks = gateFinal;
                holds = gateHold;
                full = gateFull;
                cadence = gateCadence;
                allow = gateAllow;
                escape = gateEscape;
                finalCancelled = gateFinalCancelled;
                instanceNs = gateEncoderInstanceNs;
            }
            meta = "\"clock_id\":\"" + SenderFrameTrace.CLOCK_ID + "\"," +
                    "\"encoder_instance_ns\":" + instanceNs;
            writer.println("FlexGo key_flow_gate_meta {" + meta + "," +
                    "\"capacity\":" + capacity + "," +
                    "\"retained\":" + count + "," +
                    "\"observed_total\":" + seen + "," +
                    "\"overwritten\":" + lost + "," +
                    "\"render_ticks_total\":" + ticks + "," +
                    "\"early_total\":" + early + "," +
                    "\"after_observation_total\":" +
                    afterObservation + "," +
                    "\"final_total\":" + finalChecks +
                    ",\"publication_hold_total\":" + holds +
                    ",\"early_FULL\":" + full + "," +
                    "\"early_CADENCE\":" + cadence +
                    ",\"early_ALLOW\":" + allow + "," +
                    "\"early_ESCAPE\":" + escape +
                    ",\"final_cancelled_total\":" +
                    finalCancelled + "," +
                    "\"record_body_total_ns\":" + bodyNs +
                    ",\"cost_scope\":\"gate-and-tick-record-bodies-" +
                    "excludes-lock-wait-and-context-evaluation\"," +
                    "\"drain_flags\":\"1=waiting,2=key," +
                    "4=published,8=needsIndependent," +
                    "16=epochKnown,32=generationKnown," +
                    "64=keyRequestPending\"," +
                    "\"producer_timestamp_clock\":\"unspecified\"," +
                    "\"observation_clock\":\"source-nano\"," +
                    "\"rows_included\":" + includeRows + "," +
                    "\"exported_rows\":" + copy.length + "}");
            for (GateEntry entry : copy) {
                writer.println("FlexGo key_flow_gate {" + meta +
                        ",\"tick\":" + entry.tick +
                        ",\"phase\":\"" + entry.phase +
                        "\",\"decision_ns\":" + entry.decisionNs +
                        ",\"policy_now_ms\":" + entry.policyNowMs +
                        ",\"observed_ns\":" + entry.observedNs +
                        ",\"decision\":\"" + (entry.decision == null ?
                                "UNEVALUATED" : entry.decision) +
                        "\",\"pending\":" + entry.pending +
                        ",\"pending_limit\":" + entry.limit +
                        ",\"context_first_failure\":\"" + entry.context +
                        "\",\"lookahead_context_first_failure\":\"" +
                        entry.lookaheadContext +
                        "\",\"lookahead\":" + entry.lookahead +
                        ",\"final_reason\":\"" + entry.finalReason +
                        "\",\"admitted\":" + entry.admitted +
                        ",\"next_input_ns\":" + entry.nextInputNs +
                        ",\"last_input_pts_us\":" + entry.inputPtsUs +
                        ",\"last_output_pts_us\":" + entry.outputPtsUs +
                        ",\"available_ns\":" + entry.availableNs +
                        ",\"texture_timestamp_ns\":" + entry.textureNs +
                        ",\"submitted_texture_timestamp_ns\":" +
                        entry.submittedTextureNs +
                        ",\"analysis_calls\":" + entry.analysisCalls +
                        ",\"last_analysis_ns\":" + entry.analysisNs +
                        ",\"analysis_texture_timestamp_ns\":" +
                        entry.analysisTextureNs +
                        ",\"tier_created_ms\":" + entry.tierCreatedMs +
                        ",\"source_dirty\":" + entry.dirty +
                        ",\"publication_waiting\":" + entry.waiting +
                        ",\"staged_outputs\":" + entry.staged +
                        ",\"source_queue_frames\":" + entry.sourceQueue +
                        ",\"source_state_at_ms\":" +
                        entry.sourceStateAtMs +
                        ",\"source_drop_at_ms\":" +
                        entry.sourceDropAtMs +
                        ",\"shared_pressure_at_ms\":" +
                        entry.pressureAtMs +
                        ",\"observed_pending\":" + entry.observedPending +
                        ",\"cadence_recheck_ns\":" + entry.recheckNs +
                        ",\"cadence_remaining_ns\":" + entry.remainingNs +
                        ",\"scheduled_delay_ms\":" + entry.delayMs +
                        ",\"held_pts_us\":" + entry.heldPtsUs +
                        ",\"drain_flags\":" + entry.drainFlags +
                        ",\"analysis_due_ms\":" + entry.analysisDueMs +
                        ",\"analysis_wake_now_ms\":" +
                        entry.analysisWakeNowMs +
                        ",\"used_wake_delay_ms\":" +
                        entry.usedWakeDelayMs + "}");
            }
        }

        /**
         * Always returns false, so capacity requests are never honoured here.
         */
        synchronized boolean setDebugCapacity(int requested) {
            return false;
        }
    }

    /**
     * Simple admission test with the same threshold as NORMAL_PENDING, ignoring cadence.
     */
    static final boolean inputAllowed(int pending) {
        return pending < 2;
    }

    /**
     * FIFO of units produced while a publication is held; deferredBytes tracks their total payload
     * and must be adjusted whenever units are added or removed.
     */
    private final ArrayDeque<AccessUnit> deferred = new ArrayDeque<>();
    private final int maxDeferred;
    int deferredBytes;
    /**
     * True when the decoder reference is known broken, so only an independent frame can follow;
     * defer rejects while it is set.
     */
    boolean needsIndependent;
    /**
     * True while a unit is held or reserved and its delivery result has not yet settled; most
     * transitions check it first.
     */
    boolean waiting;
    /**
     * Pts after which a requested key frame must appear; 0 means no request is pending.
     */
    long requestedKeyAfterPtsUs;
    /**
     * True only after a key unit reserved by reserveFlow has been published and is still awaiting
     * its result.
     */
    boolean waitingForPublishedKey() {
        return waiting && flowPublished && flowKey;
    }
    /**
     * Reports key work from a held key reservation or any key unit in the deferred queue; the
     * queue is scanned in full.
     */
    boolean hasKeyWork() {
        if (waiting && flowKey) return true;
        for (AccessUnit candidate : deferred) if (candidate.key) return true;
        return false;
    }
    long deadlineNs;
    long ptsUs;
    int generation = -1;
    int epoch = -1;
    private boolean flowPublished;
    private boolean flowKey;
    private int flowBudgetMs;
    private long flowPublicationNs;

    /**
     * Defaults to the non-flow variant with a deferred limit of 2 and a known reference.
     */
    CappedKeyFrameDrain() {
        this(false);
    }

    /**
     * A flow-private drain allows 3 deferred units and starts with needsIndependent set, so
     * flowReferenceKnown stays false until a key reservation or begin clears it.
     */
    CappedKeyFrameDrain(boolean flowPrivate) {
        maxDeferred = flowPrivate ? FLOW_MAX_DEFERRED : MAX_DEFERRED;
        needsIndependent = flowPrivate;
    }

    /**
     * Holds a key publication. It refuses to start while another hold is active, clears epoch and
     * generation so the first delivery report sets them, and treats the reference as restored.
     * budgetMs is widened to long before scaling, so a large budget does not overflow.
     */
    void begin(long publicationPtsUs, long nowNs, int budgetMs) {
        if (waiting) throw new IllegalStateException("key already held");
        ptsUs = publicationPtsUs;
        deadlineNs = nowNs + budgetMs * 1_000_000L;
        generation = -1;
        epoch = -1;
        waiting = true;
        needsIndependent = false;
    }

    /**
     * Reserves a flow unit before publication. A key unit clears the reference identity and
     * needsIndependent, while a P unit keeps the prior epoch and generation so later reports must
     * match them. The deadline set here is provisional; publishFlow restarts it from the
     * publication time.
     */
    void reserveFlow(long flowPtsUs, boolean flowKeyAu, long nowNs,
            int budgetMs) {
        if (waiting) throw new IllegalStateException("AU already held");
        ptsUs = flowPtsUs;
        flowKey = flowKeyAu;
        flowBudgetMs = budgetMs;
        flowPublished = false;
        flowPublicationNs = 0L;
        deadlineNs = nowNs + budgetMs * 1_000_000L;
        waiting = true;
        if (flowKeyAu) {
            needsIndependent = false;
            generation = -1;
            epoch = -1;
        }
    }

    /**
     * True only for the exact unreserved-but-unpublished unit with this pts and key flag.
     */
    boolean ownsFlowReservation(long flowPtsUs, boolean flowKeyAu) {
        return waiting && !flowPublished && ptsUs == flowPtsUs &&
                flowKey == flowKeyAu;
    }

    /**
     * The reference can be relied on only when no independent frame is needed and both epoch and
     * generation have been learned from a report.
     */
    boolean flowReferenceKnown() {
        return !needsIndependent && epoch >= 0 && generation >= 0;
    }

    /**
     * Packs the drain state into the bit flags described in the gate dump legend; for example, a
     * published P flow with known identity gives 1+4+16+32 = 53.
     */
    int debugFlowFlags() {
        return (waiting ? 1 : 0) | (flowKey ? 2 : 0) |
                (flowPublished ? 4 : 0) | (needsIndependent ? 8 : 0) |
                (epoch >= 0 ? 16 : 0) | (generation >= 0 ? 32 : 0) |
                (requestedKeyAfterPtsUs > 0L ? 64 : 0);
    }

    /**
     * Clamped to at least 1 so the pending test, which checks for a positive value, stays true
     * even when the last output pts is 0 or negative.
     */
    void keyRequestedAfter(long lastOutputPtsUs) {
        requestedKeyAfterPtsUs = Math.max(1L, lastOutputPtsUs);
    }

    /**
     * Clears the request only for a key output strictly after the requested pts: with a request
     * after 5000, a key at 5000 keeps it pending and one at 5033 clears it.
     */
    void keyOutput(long outputPtsUs) {
        if (requestedKeyAfterPtsUs > 0L &&
                outputPtsUs > requestedKeyAfterPtsUs)
            requestedKeyAfterPtsUs = 0L;
    }

    boolean keyRequestPending() {
        return requestedKeyAfterPtsUs > 0L;
    }

    /**
     * Returns false whenever nothing is held.
     */
    boolean bitrateChangeBlocked() {
        // Only a published P-frame flow with a known reference, no pending
        // key request and no deferred key lets a bitrate change through.
        return waiting &&
                (!flowPublished || flowKey || !flowReferenceKnown() ||
                        keyRequestPending() || hasKeyWork());
    }

    boolean permitsPFrameLookahead(int fpsCap) {
        return permitsPFrameLookahead(fpsCap, false);
    }

    /**
     * Allows lookahead only for a published P flow with a clean reference, no deferred units and
     * fpsCap 0; any frame cap disables it.
     */
    boolean permitsPFrameLookahead(int fpsCap, boolean adaptive) {
        return waiting && flowPublished && !flowKey &&
                !keyRequestPending() && flowReferenceKnown() &&
                fpsCap == 0 && deferred.isEmpty();
    }

    /**
     * Moves a reservation into the published state and restarts the deadline at publicationNs plus
     * the budget. A second call, or a call without a reservation, throws.
     */
    void publishFlow(long publicationNs) {
        if (!waiting || flowPublished)
            throw new IllegalStateException("AU not reserved");
        flowPublished = true;
        flowPublicationNs = publicationNs;
        deadlineNs = publicationNs + flowBudgetMs * 1_000_000L;
    }

    /**
     * Settles a published P unit early only when every identity and timing field matches the held
     * publication and the decision falls before the deadline. For example, with a 50 ms budget,
     * deadlineNs minus publicationNs must equal exactly 50,000,000. Any mismatch returns false and
     * leaves the hold unchanged.
     */
    boolean releaseAdmittedP(long admittedPtsUs, int epoch,
            int generation, long publicationNs, long deadlineNs,
            long drainDecisionNs) {
        if (!waiting || !flowPublished || flowKey ||
                admittedPtsUs != ptsUs || !flowReferenceKnown() ||
                keyRequestPending() || this.epoch != epoch ||
                this.generation != generation ||
                publicationNs < flowPublicationNs ||
                deadlineNs - publicationNs != flowBudgetMs * 1_000_000L ||
                drainDecisionNs < publicationNs ||
                drainDecisionNs >= deadlineNs) return false;
        waiting = false;
        flowPublished = false;
        return true;
    }

    Delivery mediaTerminal(long completedPtsUs, int completedEpoch,
            int completedGeneration, boolean completedKey,
            long createdNs, long deadlineNs, long mediaTerminalNs,
            String techStatus) {
        // Non-debug form; debugFanout false means any status other than sent marks the reference
        // broken.
        return mediaTerminal(completedPtsUs, completedEpoch,
                completedGeneration, completedKey, createdNs, deadlineNs,
                mediaTerminalNs, techStatus, false);
    }

    /**
     * Validates the report against the published unit: the same pts and key flag, non-negative
     * identity, creation after publication and a deadline exactly one budget after creation. Once
     * it is accepted, the hold is released and the report's identity is adopted. The result is
     * FAILED whenever needsIndependent ends up set, including a sent report that arrives while the
     * flag is already set.
     */
    Delivery mediaTerminal(long completedPtsUs, int completedEpoch,
            int completedGeneration, boolean completedKey,
            long createdNs, long deadlineNs, long mediaTerminalNs,
            String techStatus, boolean debugFanout) {
        if (!waiting || !flowPublished || completedPtsUs != ptsUs ||
                completedKey != flowKey ||
                completedEpoch < 0 || completedGeneration < 0 ||
                createdNs < flowPublicationNs ||
                mediaTerminalNs < createdNs ||
                deadlineNs - createdNs != flowBudgetMs * 1_000_000L) {
            return Delivery.IGNORED;
        }
        if (this.epoch >= 0 &&
                (this.epoch != completedEpoch ||
                        this.generation != completedGeneration)) {
            // A stale lease must not settle the current publication token.
            return Delivery.IGNORED;
        }
        // A debug-fanout P-frame known not to be sent before its deadline
        // keeps the current reference; any other non-sent status requires
        // an independent frame.
        boolean debugFanoutContinuesReference =
                debugFanout && !completedKey && !needsIndependent &&
                        mediaTerminalNs < deadlineNs &&
                        "debug-fanout-KNOWN_NOT_SENT"
                                .equals(techStatus);
        epoch = completedEpoch;
        generation = completedGeneration;
        this.deadlineNs = deadlineNs;
        flowPublished = false;
        waiting = false;
        if (!"sent".equals(techStatus) &&
                !debugFanoutContinuesReference)
            needsIndependent = true;
        return debugFanoutContinuesReference ? Delivery.REFERENCE_CONTINUES :
                needsIndependent ? Delivery.FAILED : Delivery.SENT;
    }

    /**
     * Abandons the held unit without a report and forces the next frame to be independent; the
     * deferred queue is left as is.
     */
    void failFlow() {
        flowPublished = false;
        waiting = false;
        needsIndependent = true;
    }

    /**
     * A published key still awaiting its result stays held and only gets flagged; any other state
     * is failed outright.
     */
    void requireIndependentWhileKey() {
        if (waitingForPublishedKey()) {
            needsIndependent = true;
            return;
        }
        failFlow();
    }

    boolean defer(byte[] bytes, boolean isKey, long framePtsUs) {
        return defer(bytes, isKey, framePtsUs, 0L, 0L);
    }

    /**
     * Returns false with no side effect when nothing is held. When the queue is blocked, full or
     * over the byte cap, it marks the reference broken and returns false. The byte test subtracts
     * instead of adding so the sum cannot overflow int: with 1,572,864 bytes queued, only 524,288
     * remain, so a 600,000-byte unit is refused.
     */
    boolean defer(byte[] bytes, boolean isKey, long framePtsUs,
            long outputNs, long heldNs) {
        if (!waiting) return false;
        if (needsIndependent || deferred.size() >= maxDeferred ||
                bytes.length > MAX_BYTES - deferredBytes) {
            needsIndependent = true;
            return false;
        }
        deferred.addLast(new AccessUnit(bytes, isKey, framePtsUs,
                outputNs, heldNs));
        deferredBytes += bytes.length;
        return true;
    }

    /**
     * Matches a completion report for the held unit. An active report without a terminal time is
     * ignored. After identity has been learned, any change of epoch, generation or deadline is
     * ignored. An accepted active report records identity but keeps the hold; any other accepted
     * status releases it, and every non-sent status forces an independent frame.
     */
    Delivery delivery(long deliveredPtsUs, int publicationEpoch,
            int publicationGeneration, long mediaTerminalNs,
            long publicationDeadlineNs, String techStatus) {
        if (!waiting || deliveredPtsUs != ptsUs || publicationEpoch < 0 ||
                publicationGeneration < 0 || publicationDeadlineNs <= 0L) {
            return Delivery.IGNORED;
        }
        if ("active".equals(techStatus) && mediaTerminalNs <= 0L)
            return Delivery.IGNORED;
        if (epoch >= 0 &&
                (epoch != publicationEpoch ||
                        generation != publicationGeneration ||
                        deadlineNs != publicationDeadlineNs)) {
            return Delivery.IGNORED;
        }
        epoch = publicationEpoch;
        generation = publicationGeneration;
        deadlineNs = publicationDeadlineNs;
        if ("active".equals(techStatus)) return Delivery.ACTIVE;
        waiting = false;
        if (!"sent".equals(techStatus)) {
            needsIndependent = true;
        }
        return needsIndependent ? Delivery.FAILED : Delivery.SENT;
    }

    /**
     * Expires the hold once nowNs reaches deadline plus the 250 ms grace. With a deadline of
     * 1,000,000,000 ns, the hold expires at 1,250,000,000 ns exactly, and expiry always forces an
     * independent frame.
     */
    boolean timedOut(long nowNs) {
        if (!waiting || nowNs < deadlineNs + TERMINAL_GRACE_NS) {
            return false;
        }
        waiting = false;
        needsIndependent = true;
        return true;
    }

    /**
     * Uses the same deadline-plus-grace boundary as timedOut and floors at 0, so the result can be
     * used directly as a wait delay.
     */
    long remainingNs(long nowNs) {
        return Math.max(0L, deadlineNs + TERMINAL_GRACE_NS - nowNs);
    }

    int size() { return deferred.size(); }
    /**
     * Treats the microsecond pts as a timestamp on the same clock as nowNs: pts 1,000,000 at nowNs
     * 1,300,000,000 gives 300,000,000 ns. A pts in the future clamps to 0.
     */
    static long originalAgeNs(long framePtsUs, long nowNs) {
        return Math.max(0L, nowNs - framePtsUs * 1_000L);
    }

    // Only deferred non-key units count toward the age boundary.
    boolean stalePrefix(long nowNs) {
        // Checks every deferred unit, not only the head, so one old P unit anywhere in the queue
        // counts; with the 220 ms bound, the 300 ms example above is stale.
        for (AccessUnit candidate : deferred) {
            if (!candidate.key &&
                    originalAgeNs(candidate.ptsUs, nowNs) >
                            P_SOURCE_AGE_NS) {
                return true;
            }
        }
        return false;
    }
    /**
     * Removes the oldest deferred unit and keeps deferredBytes in step; it returns null on an
     * empty queue and leaves the count unchanged.
     */
    AccessUnit poll() {
        AccessUnit value = deferred.pollFirst();
        if (value != null) deferredBytes -= value.bytes.length;
        return value;
    }

    /**
     * Returns every field to its idle value, clearing needsIndependent even on a flow-private
     * drain, and sets epoch and generation back to -1 so the next report sets them.
     */
    void reset() {
        deferred.clear();
        deferredBytes = 0;
        needsIndependent = false;
        waiting = false;
        flowPublished = false;
        flowKey = false;
        flowBudgetMs = 0;
        flowPublicationNs = 0L;
        requestedKeyAfterPtsUs = 0L;
        deadlineNs = ptsUs = 0L;
        generation = epoch = -1;
    }
}
