/*
 * Keeps a fixed ring of per-frame timing samples for one named stage of a sending pipeline and
 * prints them as JSON lines. Each recording method takes the frame's presentation timestamp, finds
 * that frame's sample or claims a fresh slot through findOrAdd under the instance lock, and writes
 * its stage's fields, so the calls for one frame can arrive in any order and from several threads.
 * Once more than 256 distinct timestamps are seen, the oldest frames are evicted. dump copies the
 * retained samples under the lock and formats them outside it. FanoutFirstKey is a separate record
 * guarded by its own lock: it keeps the first value of each event timestamp, and it records socket
 * times only after bindTarget confirms a single acknowledged target.
 */
package com.evvevel.app;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Every method that reads or writes the ring is synchronized on the instance, except dump, which
 * holds the lock only while it copies.
 */
final class SenderFrameTrace {
    /**
     * findOrAdd wraps indices with this constant, while dump wraps them with samples.length. The
     * two agree because samples keeps the length it is given at construction.
     */
    static final int CAPACITY = 256;
    /**
     * The default terminal times come from System.nanoTime, whose values can only be compared
     * within one JVM. This suffix is picked once per class load, so a reader can group output
     * lines that share one clock origin. It holds only hex digits and hyphens, so it is embedded
     * in JSON without escaping.
     */
    static final String CLOCK_ID =
            "source-nano-" + UUID.randomUUID();

    /**
     * Written verbatim between quotes in every dump line. It must not contain quote or backslash
     * characters, or the output line stops being valid JSON.
     */
    private final String stage;
    /**
     * The slots are allocated once and reused. findOrAdd clears a slot in place rather than
     * replacing it.
     */
    private Sample[] samples = new Sample[CAPACITY];
    /**
     * The slot the next new frame will take. The newest sample is at next - 1, wrapped modulo
     * CAPACITY.
     */
    private int next;
    /**
     * The number of valid slots, from 0 up to CAPACITY. Scans look only at the last count slots,
     * so slots that were never used are never matched.
     */
    private int count;
    /**
     * Counts every lookup that missed and claimed a slot. It therefore stays equal to count +
     * overwritten: a miss adds one to count while the ring is filling, and one to overwritten
     * after that.
     */
    private long observed;
    /**
     * Counts the misses that evicted the oldest sample because the ring was full.
     */
    private long overwritten;
    private long terminalObservationFailures;
    private long firstFanoutSession = -1L;
    private int firstFanoutEpoch = -1;
    private int firstFanoutGeneration = -1;
    private FanoutFirstKey fanoutFirstKey;

    /**
     * The identity fields are fixed at construction. Each timestamp uses 0 to mean not yet
     * recorded, and the first positive write wins. A call that passes 0 leaves the field open for
     * a later call, and json prints any value that is not positive as null.
     */
    static final class FanoutFirstKey {
        final long session;
        final int epoch;
        final int generation;
        final long ptsUs;
        final long deadlineNs;
        /**
         * The value that came with the first terminal call. json emits it only if it passes the
         * character check there.
         */
        private String outcome;
        /**
         * Stays null until the first socket return is recorded, and json prints that case as JSON
         * null.
         */
        private Boolean firstSocketSuccess;
        private long enqueueNs;
        private long dequeueNs;
        private long sourceReadyNs;
        private long ingressAcceptNs;
        private long ackAcceptNs;
        /**
         * Holds the acknowledging object only weakly, so this record does not keep it alive. If it
         * has been collected, get() returns null, and bindTarget can no longer match it.
         */
        private WeakReference<Object> ackTarget;
        private long ingressPollNs;
        private long packetizeStartNs;
        private long packetizeEndNs;
        private long offerReturnNs;
        private long firstPermitNs;
        private long firstSocketEnterNs;
        private long firstSocketReturnNs;
        private long terminalNs;
        /**
         * Recomputed by each bindTarget call. permit, socketEnter and socketReturn record only
         * while it is true.
         */
        private boolean singleAckedTarget;

        FanoutFirstKey(long session, int epoch, int generation, long ptsUs, long deadlineNs) {
            this.session = session;
            this.epoch = epoch;
            this.generation = generation;
            this.ptsUs = ptsUs;
            this.deadlineNs = deadlineNs;
        }

        /**
         * epoch and generation arrive as long, so the int fields are widened before comparing. All
         * five identity fields must be equal for a match.
         */
        synchronized boolean matches(long session, long epoch, long generation, long ptsUs, long deadlineNs) {
            return this.session == session && this.epoch == epoch
                    && this.generation == generation && this.ptsUs == ptsUs
                    && this.deadlineNs == deadlineNs;
        }

        /**
         * First write wins. For example, enqueued(500) followed by enqueued(700) keeps 500, while
         * enqueued(0) leaves the field open.
         */
        synchronized void enqueued(long at) {
            if (enqueueNs == 0L) enqueueNs = at;
        }

        synchronized void dequeued(long at) {
            if (dequeueNs == 0L) dequeueNs = at;
        }

        /**
         * Both values are stored together, and only while ingressAcceptNs is still 0. If the first
         * call passes acceptNs = 0, a later call can overwrite sourceReadyNs too.
         */
        synchronized void ingress(long sourceReadyNs, long acceptNs) {
            if (ingressAcceptNs == 0L) {
                this.sourceReadyNs = sourceReadyNs;
                ingressAcceptNs = acceptNs;
            }
        }

        synchronized void poll(long at) {
            if (ingressPollNs == 0L) ingressPollNs = at;
        }

        /**
         * Only the first call that has a non-null conductor and a positive time is kept.
         * Acknowledgements from any other object after that are ignored.
         */
        synchronized void ack(Object conductor, long at) {
            if (ackTarget == null && conductor != null && at > 0L) {
                ackTarget = new WeakReference<>(conductor);
                ackAcceptNs = at;
            }
        }

        synchronized void packetizeStart(long at) {
            if (packetizeStartNs == 0L) packetizeStartNs = at;
        }

        synchronized void packetizeEnd(long at) {
            if (packetizeEndNs == 0L) packetizeEndNs = at;
        }

        synchronized void offerReturn(long at) {
            if (offerReturnNs == 0L) offerReturnNs = at;
        }

        /**
         * Checks object identity, not equals, and needs exactly one target. On failure it clears
         * ackAcceptNs, so json never reports an ack time for a target it could not confirm.
         * ackTarget stays set, so ack cannot record again. For example, ack(c, 100), then
         * bindTarget(c, 2) returns false and clears the time. A later bindTarget(c, 1) returns
         * true, but ack_accept_ns stays null.
         */
        synchronized boolean bindTarget(Object conductor, int targetCount) {
            singleAckedTarget = targetCount == 1 && conductor != null
                    && ackTarget != null && ackTarget.get() == conductor;
            if (!singleAckedTarget) {
                ackAcceptNs = 0L;
            }
            return singleAckedTarget;
        }

        /**
         * Ignored until a successful bindTarget. After that, the first call wins.
         */
        synchronized void permit(long at) {
            if (singleAckedTarget && firstPermitNs == 0L) firstPermitNs = at;
        }

        synchronized void socketEnter(long at) {
            if (singleAckedTarget && firstSocketEnterNs == 0L) firstSocketEnterNs = at;
        }

        /**
         * Pairs the first return with a recorded first enter. A return with no enter before it, or
         * a second return, is dropped. For example, socketEnter(10), socketReturn(20, true) and
         * socketReturn(30, false) give return 20 and success true.
         */
        synchronized void socketReturn(long at, boolean success) {
            if (!singleAckedTarget || firstSocketEnterNs <= 0L
                    || firstSocketReturnNs != 0L) return;
            firstSocketReturnNs = at;
            firstSocketSuccess = success;
        }

        /**
         * The first call with a nonzero time fixes both the time and the outcome, even when the
         * outcome is null.
         */
        synchronized void terminal(long at, String value) {
            if (terminalNs == 0L) {
                terminalNs = at;
                outcome = value;
            }
        }

        /**
         * Builds the JSON by hand. The outcome is quoted only if it is 1 to 100 letters, digits,
         * underscores or hyphens, so it needs no escaping. Any other outcome is written as JSON
         * null. state becomes OBSERVED once a positive terminal time exists. Before bindTarget
         * succeeds, target_scope reads UNKNOWN.
         */
        synchronized String json() {
            String safeOutcome = outcome == null || !outcome.matches("[A-Za-z0-9_-]{1,100}")
                    ? null : '"' + outcome + '"';
            return "{\"schema\":1,\"role\":\"source\",\"state\":\""
                    + (terminalNs > 0L ? "OBSERVED" : "PENDING")
                    + "\",\"scope\":\"FIRST_OBSERVED_SWITCH_KEY_SOURCE_CLOCK_NOT_DELIVERY\",\"clock_id\":\""
                    + CLOCK_ID + "\",\"source_session\":" + session
                    + ",\"epoch\":" + epoch + ",\"media_generation\":" + generation
                    + ",\"pts_us\":" + ptsUs + ",\"deadline_ns\":" + deadlineNs
                    + ",\"enqueue_ns\":" + number(enqueueNs)
                    + ",\"dequeue_ns\":" + number(dequeueNs)
                    + ",\"source_ready_ns\":" + number(sourceReadyNs)
                    + ",\"ingress_accept_ns\":" + number(ingressAcceptNs)
                    + ",\"ack_accept_ns\":" + number(ackAcceptNs)
                    + ",\"ingress_poll_ns\":" + number(ingressPollNs)
                    + ",\"packetize_start_ns\":" + number(packetizeStartNs)
                    + ",\"packetize_end_ns\":" + number(packetizeEndNs)
                    + ",\"offer_return_ns\":" + number(offerReturnNs)
                    + ",\"target_scope\":\"" + (singleAckedTarget
                        ? "SINGLE_ACKED_TARGET" : "UNKNOWN")
                    + "\",\"socket_scope\":\"TARGET_SINK_WRAPPER_NOT_RAW_SYSCALL\",\"first_permit_ns\":"
                    + number(firstPermitNs) + ",\"first_socket_enter_ns\":"
                    + number(firstSocketEnterNs) + ",\"first_socket_return_ns\":"
                    + number(firstSocketReturnNs) + ",\"first_socket_success\":"
                    + (firstSocketSuccess == null ? "null" : firstSocketSuccess)
                    + ",\"terminal_ns\":" + number(terminalNs) + ",\"outcome\":"
                    + safeOutcome + "}";
        }

        /**
         * Maps the zero-means-unset convention to JSON null. Negative values also become null.
         */
        private static String number(long value) {
            return value > 0L ? Long.toString(value) : "null";
        }
    }

    /**
     * Fills every slot, so findOrAdd and dump never meet a null sample.
     */
    SenderFrameTrace(String stage) {
        this.stage = stage;
        for (int i = 0; i < samples.length; i++) samples[i] = new Sample();
    }

    synchronized FanoutFirstKey pinFanoutFirstKey(
            long sourceSession, int epoch, int generation,
            long ptsUs, long deadlineNs
    ) {
        return null;
    }

    synchronized FanoutFirstKey observeFanoutFrame(
            long sourceSession, int epoch, int generation, boolean configFrame,
            long ptsUs, long deadlineNs
    ) {
        return null;
    }

    synchronized boolean setDebugCapacity(int capacity) {
        return false;
    }

    /**
     * Unlike FanoutFirstKey, these fields are simply overwritten, so the last call for a pts wins.
     */
    synchronized void submitted(long pts, long availableNs, long submitNs) {
        Sample sample = findOrAdd(pts);
        sample.available = availableNs;
        sample.submit = submitNs;
    }

    synchronized void drawCompleted(long pts, long drawBeginNs, long drawEndNs) {
        Sample sample = findOrAdd(pts);
        sample.drawStart = drawBeginNs;
        sample.drawEnd = drawEndNs;
    }

    /**
     * dump prints these five values only when configuredFps is positive. A call with configuredFps
     * of 0 is recorded but never printed.
     */
    synchronized void submissionPolicy(
            long pts,
            int configuredFps,
            int fpsLimit,
            int cadenceIntervalMs,
            int requestedKbps,
            int codecParameterKbps
    ) {
        Sample sample = findOrAdd(pts);
        sample.configuredFps = configuredFps;
        sample.fpsLimit = fpsLimit;
        sample.intervalMs = cadenceIntervalMs;
        sample.requestedKbps = requestedKbps;
        sample.codecKbps = codecParameterKbps;
    }

    synchronized void encoded(long pts, long writeNs) {
        Sample sample = findOrAdd(pts);
        sample.output = writeNs;
    }

    /**
     * session and epoch are also written by planned, and whichever of the two calls comes last for
     * a pts decides them.
     */
    synchronized void enqueued(long pts, long session, int epoch, long enqueueNs) {
        Sample sample = findOrAdd(pts);
        sample.session = session;
        sample.epoch = epoch;
        sample.enqueue = enqueueNs;
    }

    /**
     * Setting key to 0 or 1 turns on dump's planned and actual block. Until planned is called, key
     * stays -1, and the packet and byte totals from wireSent are not printed.
     */
    synchronized void planned(
            long pts, long session, int epoch, int generation, boolean keyFrame,
            int payloadBytes, long videoWireBytes, long configWireBytes,
            int capKbps, int frameBudgetMs, long deadlineNs
    ) {
        Sample sample = findOrAdd(pts);
        sample.session = session;
        sample.epoch = epoch;
        sample.generation = generation;
        sample.key = keyFrame ? 1 : 0;
        sample.payloadBytes = payloadBytes;
        sample.videoWire = videoWireBytes;
        sample.configWire = configWireBytes;
        sample.capKbps = capKbps;
        sample.budgetMs = frameBudgetMs;
        sample.deadline = deadlineNs;
    }

    /**
     * Negative waits are clamped to 0, so a waitless frame still prints a value (0 passes dump's
     * >= 0 check). The cleared value -1 means this method was never called. For example, -300 is
     * stored as 0.
     */
    synchronized void pacingDebt(long pts, long firstPacketWaitNs) {
        findOrAdd(pts).firstPacketWait = Math.max(0L, firstPacketWaitNs);
    }

    synchronized void defaultLiveGate(
            long pts, OrdinaryPDeadlineDiagnostic.DefaultLiveSnapshot snapshot) {}

    synchronized void defaultBurstChoice(long pts, String reason) {}

    synchronized void defaultBurstRevoked(long pts, int generation) {}

    synchronized void defaultBurstActual(
            long pts,
            long configAuPackets,
            long configAuBytes,
            long videoAuPackets,
            long videoAuBytes,
            long firstFecPackets,
            long lastPacketToFlushMs,
            long baselinePacketDelta
    ) {}

    synchronized void ordinaryPDeadlineChoice(long pts, String reason) {}

    synchronized void ordinaryPDeadlineRevoked(long pts, int generation) {}

    synchronized void ordinaryPDeadlineRevoked(
            long pts, int generation, OrdinaryPDeadlineDiagnostic.Lease lease) {}

    synchronized void ordinaryKeyChoice(long pts, String evidenceClass) {}

    synchronized void ordinaryKeyRevoked(long pts, int generation) {}

    synchronized void ordinaryKeyActual(
            long pts, long configPackets, long configBytes,
            long videoPackets, long videoBytes
    ) {}

    synchronized void debugPacingSelection(
            long pts,
            int requestedGeneration,
            int policyGeneration,
            int packetPacerGeneration
    ) {}

    synchronized void debugPDeadlineBurstSelection(
            long pts,
            int requestedGeneration,
            int policyGeneration,
            int packetPacerGeneration,
            long configContiguousDeadlineNs,
            long configRealtimeDeadlineNs,
            long videoAuCeilingDeadlineNs,
            int maxConfigPackets,
            int maxVideoAuPackets,
            int selectedCeilingPackets,
            long debugCaptureSession,
            long debugCaptureSequence,
            long safeRevision,
            long safeOutputCohort
    ) {
        debugPDeadlineBurstSelection(
                pts, requestedGeneration, policyGeneration, packetPacerGeneration,
                configContiguousDeadlineNs, configRealtimeDeadlineNs,
                videoAuCeilingDeadlineNs, maxConfigPackets, maxVideoAuPackets,
                selectedCeilingPackets, debugCaptureSession, debugCaptureSequence,
                safeRevision, safeOutputCohort, false, 0);
    }

    synchronized void debugPDeadlineBurstSelection(
            long pts,
            int requestedGeneration,
            int policyGeneration,
            int packetPacerGeneration,
            long configContiguousDeadlineNs,
            long configRealtimeDeadlineNs,
            long videoAuCeilingDeadlineNs,
            int maxConfigPackets,
            int maxVideoAuPackets,
            int selectedCeilingPackets,
            long debugCaptureSession,
            long debugCaptureSequence,
            long safeRevision,
            long safeOutputCohort,
            boolean softTargetRequested,
            int triggerReason
    ) {}

    synchronized void debugPDeadlineBurstRevoked(long pts, int generation) {}

    synchronized void debugPacketPacing(
            long pts, int requestedCase, int policyGeneration, int observedGeneration) {}

    synchronized void senderCommonCpu(
            long pts,
            SenderCpuAnchor cpuCohort,
            boolean serviceIsSuccessor
    ) {}

    synchronized void terminalObservation(
            long pts, MediaTerminalObservation observation) {}

    synchronized void terminalObservationFailure() {}

    synchronized void wireProducerBudget(
            long pts, WireProducerBackpressure.Evidence wirePressure,
            WireProducerBackpressure.AuBudget wireSettlement) {}

    synchronized void sendWork(
            long pts, SenderWorkTrace work, String notMeasured) {}

    /**
     * Printed as delivery_start_ns. Each call overwrites the previous value.
     */
    synchronized void sendStarted(long pts, long startNs) {
        findOrAdd(pts).sendStart = startNs;
    }

    /**
     * Each call overwrites the previous value, unlike the first-write rule in FanoutFirstKey.
     */
    synchronized void dequeued(long pts, long dequeueNs) {
        findOrAdd(pts).dequeue = dequeueNs;
    }

    /**
     * The mask reads the int as unsigned, so a wire sequence of -1 is stored as 4294967295 and
     * passes dump's >= 0 check. The sequence follows the latest call, but firstUdp keeps the first
     * nonzero time.
     */
    synchronized void firstUdp(long pts, int wireSequence, long sentNs) {
        Sample sample = findOrAdd(pts);
        sample.sequence = wireSequence & 0xFFFFFFFFL;
        if (sample.firstUdp == 0L) sample.firstUdp = sentNs;
    }

    /**
     * Each call counts one packet and adds its bytes to either the parity or the data total, and
     * lastUdp moves to this call's time. The totals are long, so they do not wrap at int range.
     */
    synchronized void wireSent(long pts, int bytes, boolean parity, long sentNs) {
        Sample sample = findOrAdd(pts);
        sample.lastUdp = sentNs;
        sample.packets++;
        if (parity) sample.parityWire += bytes;
        else sample.dataWire += bytes;
    }

    /**
     * The terminal time is read after the lock is taken, so it includes any wait for the lock.
     */
    synchronized void sent(long pts, long sentNs) {
        sent(pts, sentNs, System.nanoTime());
    }

    /**
     * lastUdp is always updated, but the outcome and terminal time are kept from the first
     * terminal call. For example, discarded(p, "late") followed by sent(p, 900) keeps "late" and
     * sets lastUdp to 900.
     */
    synchronized void sent(long pts, long sentNs, long terminalNs) {
        Sample sample = findOrAdd(pts);
        sample.lastUdp = sentNs;
        if (sample.outcome == null) {
            sample.outcome = "sent";
            sample.terminal = terminalNs;
        }
    }

    /**
     * Takes the terminal time from System.nanoTime once inside the lock, as sent does.
     */
    synchronized void discarded(long pts, String reason) {
        discarded(pts, reason, System.nanoTime());
    }

    /**
     * dump writes the reason verbatim between quotes. It must not contain quote or backslash
     * characters, or the JSON line breaks. A later sent call does not replace it.
     */
    synchronized void discarded(long pts, String reason, long terminalNs) {
        Sample sample = findOrAdd(pts);
        if (sample.outcome == null) {
            sample.outcome = reason;
            sample.terminal = terminalNs;
        }
    }

    // Searches the ring newest first; otherwise reuses the slot after the newest one.
    private Sample findOrAdd(long pts) {
        // A linear scan over at most 256 slots, run on every call. It must be called with the
        // instance lock held, as every caller here does. For example, with next = 0 and i = 0 the
        // index is (0 - 1 - 0 + 256) % 256 = 255, which is the newest slot.
        for (int i = 0; i < count; i++) {
            Sample sample = samples[(next - 1 - i + CAPACITY) % CAPACITY];
            if (sample.pts == pts) return sample;
        }
        // When the ring is full, this slot holds the oldest frame, and clearing it drops that
        // frame's data. A pts evicted earlier that arrives again gets a brand-new sample.
        Sample sample = samples[next];
        sample.clear();
        sample.pts = pts;
        next = (next + 1) % CAPACITY;
        // For example, the 257th distinct pts finds count = 256, takes slot 0, and makes
        // overwritten 1 and observed 257.
        if (count == CAPACITY) overwritten++;
        else count++;
        observed++;
        return sample;
    }

    /**
     * Copies under the lock and prints afterwards, so recording threads are not blocked on output.
     * The copies are taken oldest first. For example, with next = 10, count = 256 and capacity =
     * 256, i = 0 reads slot (10 - 256 + 0 + 256) % 256 = 10, which is the oldest.
     */
    void dump(PrintWriter out) {
        long totalObserved;
        long totalOverwritten;
        int capacity;
        int retained;
        Sample[] snapshot;
        synchronized (this) {
            totalObserved = observed;
            totalOverwritten = overwritten;
            capacity = samples.length;
            retained = count;
            snapshot = new Sample[retained];
            for (int i = 0; i < count; i++) {
                snapshot[i] = new Sample(samples[(next - count + i + capacity) % capacity]);
            }
        }
        // The meta line comes first and carries the counters from the same locked moment as the
        // copies, so observed_total minus overwritten equals the number of frame lines that
        // follow.
        out.println("FlexGo latency_meta {\"role\":\"source\",\"stage\":\""
                + stage + "\",\"clock_id\":\"" + CLOCK_ID + "\",\"capacity\":"
                + capacity + ",\"overwritten\":" + totalOverwritten
                + ",\"observed_total\":" + totalObserved + "}");
        for (Sample sample : snapshot) {
            StringBuilder line = new StringBuilder(380);
            line.append("FlexGo latency_frame {\"role\":\"source\",\"stage\":\"")
                    .append(stage).append("\",\"clock_id\":\"").append(CLOCK_ID)
                    .append("\",\"pts_us\":").append(sample.pts);
            // session, epoch and sequence start at -1 and are printed only once set, because 0 is
            // a valid value for each.
            if (sample.session >= 0L)
                line.append(",\"source_session\":").append(sample.session);
            if (sample.epoch >= 0)
                line.append(",\"epoch\":").append(sample.epoch);
            if (sample.sequence >= 0L)
                line.append(",\"sequence\":").append(sample.sequence);
            // Each timestamp is printed only if it is positive. See append.
            append(line, "available_ns", sample.available);
            append(line, "submit_ns", sample.submit);
            append(line, "draw_begin_ns", sample.drawStart);
            append(line, "draw_end_ns", sample.drawEnd);
            if (sample.configuredFps > 0) {
                line.append(",\"configured_fps\":")
                        .append(sample.configuredFps)
                        .append(",\"submission_fps_limit\":")
                        .append(sample.fpsLimit)
                        .append(",\"cadence_interval_ms\":")
                        .append(sample.intervalMs)
                        .append(",\"requested_kbps\":")
                        .append(sample.requestedKbps)
                        .append(",\"codec_parameter_kbps\":")
                        .append(sample.codecKbps);
            }
            append(line, "encoder_output_ns", sample.output);
            append(line, "enqueue_ns", sample.enqueue);
            append(line, "dequeue_ns", sample.dequeue);
            append(line, "first_udp_send_ns", sample.firstUdp);
            append(line, "last_udp_send_ns", sample.lastUdp);
            append(line, "delivery_start_ns", sample.sendStart);
            append(line, "terminal_ns", sample.terminal);
            // This block is present only for frames that reached planned. planned_wire_bytes and
            // actual_wire_bytes are sums of the two parts, computed here in long.
            if (sample.key >= 0) {
                line.append(",\"key_frame\":").append(sample.key != 0)
                        .append(",\"media_generation\":").append(sample.generation)
                        .append(",\"payload_bytes\":").append(sample.payloadBytes)
                        .append(",\"planned_video_wire_bytes\":").append(sample.videoWire)
                        .append(",\"planned_config_wire_bytes\":").append(sample.configWire)
                        .append(",\"planned_wire_bytes\":")
                        .append(sample.videoWire + sample.configWire)
                        .append(",\"wire_cap_kbps\":").append(sample.capKbps)
                        .append(",\"frame_budget_ms\":").append(sample.budgetMs)
                        .append(",\"deadline_ns\":").append(sample.deadline)
                        .append(",\"actual_udp_packets\":").append(sample.packets)
                        .append(",\"actual_data_wire_bytes\":").append(sample.dataWire)
                        .append(",\"actual_parity_wire_bytes\":").append(sample.parityWire)
                        .append(",\"actual_wire_bytes\":")
                        .append(sample.dataWire + sample.parityWire);
                // Present only if pacingDebt was called for this frame, since a cleared sample
                // holds -1.
                if (sample.firstPacketWait >= 0L) {
                    line.append(",\"first_packet_wait_ns\":")
                            .append(sample.firstPacketWait);
                }
            }
            // Written without escaping. See discarded.
            if (sample.outcome != null)
                line.append(",\"outcome\":\"").append(sample.outcome).append('"');
            out.println(line.append('}'));
        }
    }

    /**
     * Reports the failure counter and the ring size. It reads them under the same instance lock as
     * the recording methods.
     */
    private synchronized String terminalObservationMeta() {
        return "FlexGo terminal_callback_server_meta {\"observer_failures\":"
                + terminalObservationFailures + ",\"capacity\":"
                + samples.length + ",\"scope\":\"existing-server-ring;no-resurrection\"}";
    }

    /**
     * Omits unset zero values. A timestamp that is truly 0 or negative is omitted as well.
     */
    private static void append(StringBuilder line, String field, long value) {
        if (value > 0L) line.append(",\"").append(field).append("\":").append(value);
    }

    /**
     * A mutable per-frame record that is reused across frames. Fields that can validly be 0 use -1
     * to mean not set, and all other numbers use 0 for unset.
     */
    private static final class Sample {
        long pts = 0L;
        long available = 0L;
        long submit = 0L;
        long output = 0L;
        long drawStart = 0L;
        long drawEnd = 0L;
        int configuredFps = 0;
        int fpsLimit = 0;
        int intervalMs = 0;
        int requestedKbps = 0;
        int codecKbps = 0;
        long enqueue = 0L;
        long dequeue = 0L;
        long firstUdp = 0L;
        long lastUdp = 0L;
        /**
         * -1 means no value was recorded. dump tests these fields with >= 0.
         */
        long session = -1L;
        long sequence = -1L;
        int epoch = -1;
        String outcome = null;
        long sendStart = 0L;
        long terminal = 0L;
        long deadline = 0L;
        long videoWire = 0L;
        long configWire = 0L;
        long packets = 0L;
        long dataWire = 0L;
        long parityWire = 0L;
        /**
         * -1 means pacingDebt was never called. Once recorded, the value is always 0 or more
         * because of the clamp.
         */
        long firstPacketWait = -1L;
        int generation = -1;
        /**
         * -1 means planned was never called. 0 and 1 stand for false and true, and a value of 0 or
         * more turns on dump's planned block.
         */
        int key = -1;
        int payloadBytes = 0;
        int capKbps = 0;
        int budgetMs = 0;
        int pacerRequest = -1;
        int actualPacerMin = -1;
        int ageBoundMin = -1;
        int packetCapMin = -1;
        int policyPacer = 0;
        int selectedPacer = 0;
        int actualPacerMax = 0;
        int ageBoundMax = 0;
        int packetCapMax = 0;
        boolean defaultLiveObserved;
        long defaultLiveSerial;
        long defaultLiveSourceSession;
        int defaultLiveSourceEpoch;
        int defaultLiveSourceGeneration;
        long defaultLiveSourceCohort;
        long defaultLiveProducerInstance;
        long defaultLiveVideoSession;
        long defaultLiveVideoPts;
        int defaultLiveVideoEpoch;
        int defaultLiveVideoGeneration;
        long defaultLiveInstance;
        long defaultLiveOwner;
        int defaultLiveWriterCode;
        long defaultLiveWriterSerial;
        long defaultLiveWriterNs;
        int defaultLivePending;
        int defaultLiveFlags;
        long defaultLiveNs;
        String defaultChoice;
        int defaultRevoke;
        long defaultCp;
        long defaultCb;
        long defaultVp;
        long defaultVb;
        long defaultFirst;
        long defaultLast;
        long defaultBaselineDelta;
        String ordinaryChoice;
        boolean ordinaryRevoked;
        int ordinaryRevocation;
        String ordinaryRevoke;
        String ordinaryKeyChoice;
        int ordinaryKeyRevocation;
        long ordinaryKeyConfigPackets;
        long ordinaryKeyConfigBytes;
        long ordinaryKeyVideoPackets;
        long ordinaryKeyVideoBytes;
        int burstCeiling;
        int burstSelected;
        int burstChoice;
        boolean burstSoftTarget;
        int burstTriggerReason;
        int burstRevocation;
        int burstPackets;
        int burstUniformBytes;
        long burstRemaining;
        long burstReservation;
        long burstTarget;
        int burstScope;
        long burstRevision;
        long burstCohort;
        long burstCaptureToken;
        long burstCaptureSelection;
        boolean wirePressureCurrent;
        long wirePressureObserved = -1L;
        long wirePressureOrigin = -1L;
        WireProducerBackpressure.AuBudget wireBudget;
        boolean sendWorkObserved;
        SenderWorkTrace sendWork;
        String sendWorkNotMeasured;
        boolean senderAnchorObserved;
        SenderCpuAnchor senderAnchor;
        boolean senderAnchorDetailed;
        MediaTerminalObservation terminalCallback;

        Sample() {}

        /**
         * Builds the detached copy that dump formats. It copies the fields listed here from a
         * sample read under the lock.
         */
        Sample(Sample source) {
            pts = source.pts;
            available = source.available;
            submit = source.submit;
            output = source.output;
            drawStart = source.drawStart;
            drawEnd = source.drawEnd;
            configuredFps = source.configuredFps;
            fpsLimit = source.fpsLimit;
            intervalMs = source.intervalMs;
            requestedKbps = source.requestedKbps;
            codecKbps = source.codecKbps;
            enqueue = source.enqueue;
            dequeue = source.dequeue;
            firstUdp = source.firstUdp;
            lastUdp = source.lastUdp;
            session = source.session;
            sequence = source.sequence;
            epoch = source.epoch;
            outcome = source.outcome;
            sendStart = source.sendStart;
            terminal = source.terminal;
            deadline = source.deadline;
            videoWire = source.videoWire;
            configWire = source.configWire;
            packets = source.packets;
            dataWire = source.dataWire;
            parityWire = source.parityWire;
            firstPacketWait = source.firstPacketWait;
            generation = source.generation;
            key = source.key;
            payloadBytes = source.payloadBytes;
            capKbps = source.capKbps;
            budgetMs = source.budgetMs;
            pacerRequest = source.pacerRequest;
            policyPacer = source.policyPacer;
            selectedPacer = source.selectedPacer;
            actualPacerMin = source.actualPacerMin;
            actualPacerMax = source.actualPacerMax;
            ageBoundMin = source.ageBoundMin;
            ageBoundMax = source.ageBoundMax;
            packetCapMin = source.packetCapMin;
            packetCapMax = source.packetCapMax;
            burstCeiling = source.burstCeiling;
            burstSelected = source.burstSelected;
            burstChoice = source.burstChoice;
            burstSoftTarget = source.burstSoftTarget;
            burstTriggerReason = source.burstTriggerReason;
            burstRevocation = source.burstRevocation;
            burstPackets = source.burstPackets;
            burstUniformBytes = source.burstUniformBytes;
            burstRemaining = source.burstRemaining;
            burstReservation = source.burstReservation;
            burstTarget = source.burstTarget;
            burstScope = source.burstScope;
            burstRevision = source.burstRevision;
            burstCohort = source.burstCohort;
            burstCaptureToken = source.burstCaptureToken;
            burstCaptureSelection = source.burstCaptureSelection;
            ordinaryRevoke = source.ordinaryRevoke;
            defaultChoice = source.defaultChoice;
            defaultRevoke = source.defaultRevoke;
            defaultCp = source.defaultCp;
            defaultCb = source.defaultCb;
            defaultVp = source.defaultVp;
            defaultVb = source.defaultVb;
            defaultFirst = source.defaultFirst;
            defaultLast = source.defaultLast;
            defaultBaselineDelta = source.defaultBaselineDelta;
            ordinaryChoice = source.ordinaryChoice;
            ordinaryKeyChoice = source.ordinaryKeyChoice;
            ordinaryKeyRevocation = source.ordinaryKeyRevocation;
            ordinaryKeyConfigPackets = source.ordinaryKeyConfigPackets;
            ordinaryKeyConfigBytes = source.ordinaryKeyConfigBytes;
            ordinaryKeyVideoPackets = source.ordinaryKeyVideoPackets;
            ordinaryKeyVideoBytes = source.ordinaryKeyVideoBytes;
            ordinaryRevoked = source.ordinaryRevoked;
            ordinaryRevocation = source.ordinaryRevocation;
        }

        /**
         * Gives the fields listed here the same values their initializers give, before findOrAdd
         * hands the slot to a new pts.
         */
        void clear() {
            pts = 0L;
            available = 0L;
            submit = 0L;
            output = 0L;
            drawStart = 0L;
            drawEnd = 0L;
            configuredFps = 0;
            fpsLimit = 0;
            intervalMs = 0;
            requestedKbps = 0;
            codecKbps = 0;
            enqueue = 0L;
            dequeue = 0L;
            firstUdp = 0L;
            lastUdp = 0L;
            session = -1L;
            sequence = -1L;
            epoch = -1;
            outcome = null;
            sendStart = 0L;
            terminal = 0L;
            deadline = 0L;
            videoWire = 0L;
            configWire = 0L;
            packets = 0L;
            dataWire = 0L;
            parityWire = 0L;
            firstPacketWait = -1L;
            generation = -1;
            key = -1;
            payloadBytes = 0;
            capKbps = 0;
            budgetMs = 0;
            pacerRequest = -1;
            actualPacerMin = -1;
            ageBoundMin = -1;
            packetCapMin = -1;
            policyPacer = 0;
            selectedPacer = 0;
            actualPacerMax = 0;
            ageBoundMax = 0;
            packetCapMax = 0;
            burstCeiling = 0;
            burstSelected = 0;
            burstChoice = 0;
            burstSoftTarget = false;
            burstTriggerReason = 0;
            burstRevocation = 0;
            burstPackets = 0;
            burstUniformBytes = 0;
            burstRemaining = 0L;
            burstReservation = 0L;
            burstTarget = 0L;
            burstScope = 0;
            burstRevision = 0L;
            burstCohort = 0L;
            burstCaptureToken = 0L;
            burstCaptureSelection = 0L;
            ordinaryChoice = null;
            ordinaryRevoked = false;
            ordinaryRevocation = 0;
            ordinaryRevoke = null;
            defaultChoice = null;
            defaultRevoke = 0;
            defaultCp = 0L;
            defaultCb = 0L;
            defaultVp = 0L;
            defaultVb = 0L;
            defaultFirst = 0L;
            defaultLast = 0L;
            defaultBaselineDelta = 0L;
            ordinaryKeyChoice = null;
            ordinaryKeyRevocation = 0;
            ordinaryKeyConfigPackets = 0L;
            ordinaryKeyConfigBytes = 0L;
            ordinaryKeyVideoPackets = 0L;
            ordinaryKeyVideoBytes = 0L;
        }
    }
}
