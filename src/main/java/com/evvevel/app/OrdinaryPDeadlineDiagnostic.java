/*
 * Tracks one owner's time-limited permission to raise output to a fixed rate, in three forms: a
 * standalone P request, a standalone key request, or a combined grant that holds one of each.
 * Authority is bound once to an owner token, encoder object and instance time. It then accepts
 * each form of arming at most once, and every arming expires RESOURCE_NS after the clock it was
 * given. Producers are checked against the Authority's identity fields before a grant is treated
 * as live. Writers bracket mutations with begin/end, which drives a pending counter. Every state
 * change advances a shared serial through bump, and the await methods wait on that serial and
 * counter. Snapshots render the counters and state as text.
 */
package com.evvevel.app;

final class OrdinaryPDeadlineDiagnostic {

    /**
     * 180 seconds in nanoseconds. Each Request and CombinedGrant expires this long after its arm
     * clock. Arming rejects any clock above Long.MAX_VALUE minus this, so the addition cannot
     * overflow.
     */
    static final long RESOURCE_NS = 180_000_000_000L;
    /**
     * The only non-zero rate any arm method accepts. 0 means cancel and every other value is
     * rejected. Snapshots report this value while a request exists and 0 otherwise.
     */
    static final int CEILING_KBPS = 24_000;

    /**
     * True only when combined holds and at least one other flag is set. For example (true, false,
     * true) gives true, while (false, true, true) gives false.
     */
    static boolean mixedCombinedExtras(boolean combined, boolean nonReferenceOverrun, boolean deferredOrdered) {
        return combined && (nonReferenceOverrun || deferredOrdered);
    }

    /**
     * Mutable fields record failure, revocation, writer and selection outcomes as they happen. The
     * final fields fix the request, producer and numeric inputs passed to the constructor.
     */
    static final class Lease {
        int failedCheck;
        boolean failureCaptured;
        long failureMs;
        long failureNs;
        int failurePending;
        long failureSerial;
        int revocationReason;
        long revokeNs;
        boolean revoked;
        long selectionNs;
        boolean traceRevoked;
        int writerCode;
        long writerNs;
        long writerSerial;
        int eligibilityReason = -1;
        final Request request;
        final Producer producer;
        final Object video;
        final Object config;
        final Object settings;
        final Object peer;
        final Object key;
        final String route;
        final long serial;
        final long session;
        final long cohort;
        final long pressure;
        final long deadlineNs;
        final int epoch;
        final int generation;
        final int capGeneration;
        final int pacing;
        final int minimum;
        final int cadence;
        final int state;
        final int selected;

        Lease(Request request, Producer producer, Object video, Object config,
              Object settings, Object peer, Object key, String route,
              long serial, long session, long cohort, long pressure,
              long deadlineNs, int epoch, int generation, int capGeneration,
              int pacing, int minimum, int cadence, int state, int selected) {
            this.request = request;
            this.producer = producer;
            this.video = video;
            this.config = config;
            this.settings = settings;
            this.peer = peer;
            this.key = key;
            this.route = route;
            this.serial = serial;
            this.session = session;
            this.cohort = cohort;
            this.pressure = pressure;
            this.deadlineNs = deadlineNs;
            this.epoch = epoch;
            this.generation = generation;
            this.capGeneration = capGeneration;
            this.pacing = pacing;
            this.minimum = minimum;
            this.cadence = cadence;
            this.state = state;
            this.selected = selected;
        }
    }

    /**
     * All methods that change state, and most that read it, lock this instance and call notifyAll
     * after changes, so threads blocked in the await methods re-check their conditions.
     */
    static final class Authority {
        final Object server;
        private boolean bound;
        private boolean closed;
        /**
         * normalToken, encoder and instanceNs are set only by a successful bind. Every arm
         * compares the token, and attached compares the encoder and instance values against each
         * Producer.
         */
        private long normalToken;
        private Object encoder;
        private long instanceNs;
        private long serial;
        private long revision;
        private long keyRevision;
        /**
         * Advances only when a combined grant is armed. revision and keyRevision advance on every
         * P or key arm or cancel, including combined ones.
         */
        private long combinedRevision;
        long lastWriterSerial;
        long lastWriterNs;
        int lastWriterCode;
        /**
         * Never reset, so each lane can be armed at most once per Authority. Combined arming needs
         * both flags still clear.
         */
        private boolean everArmed;
        private boolean keyEverArmed;
        /**
         * Number of begin or beginQuiet calls not yet matched by end. Arming with a positive rate
         * requires it to be zero.
         */
        private int pending;
        /**
         * volatile so tagging and keyTimeLive can read the current request without holding the
         * lock.
         */
        volatile Request request;
        volatile OrdinaryKeyBurst.Request keyRequest;
        volatile CombinedGrant combined;
        /**
         * Keeps the last combined grant after a cancel or close, so combinedSnapshot can still
         * report its arm and expiry times.
         */
        private CombinedGrant combinedHistory;
        long accepted;
        long rejected;
        long raised;
        long revoked;
        long raisedPackets;
        long raisedBytes;
        long keyAccepted;
        long keyRejected;
        long keySelected;
        long keyRevoked;
        int keyLastRevokeReason;
        long keyConfigPackets;
        long keyConfigBytes;
        long keyVideoPackets;
        long keyVideoBytes;
        private long combinedAccepted;
        private long combinedRejected;
        int lastRevokeReason;
        String ack = "OFF";
        String keyAck = "OFF";
        private String combinedAck = "OFF";
        private String combinedControl = "NONE";

        Authority(Object server) {
            this.server = server;
        }

        /**
         * A grant counts only while this Authority still holds it and both its halves, the owner
         * token and encoder are unchanged, and both halves point back to it. Any cancel or close
         * nulls combined and so fails the second test.
         */
        private boolean linked(CombinedGrant grant) {
            return grant != null && combined == grant && grant.authority == this
                && grant.normalToken == normalToken && grant.encoder == encoder
                && request == grant.p && keyRequest == grant.key
                && grant.p.combined == grant && grant.key.combined == grant;
        }

        /**
         * A standalone P request counts only when neither a grant nor a key request exists. A
         * grant-bound one must be the P half of a still-linked grant.
         */
        private boolean pLinked(Request candidate) {
            if (candidate == null) return false;
            if (candidate.combined == null) return combined == null && keyRequest == null;
            return linked(candidate.combined) && candidate == candidate.combined.p;
        }

        /**
         * Mirror of pLinked for the key lane. A standalone key request needs no grant and no P
         * request.
         */
        private boolean keyLinked(OrdinaryKeyBurst.Request candidate) {
            if (candidate == null) return false;
            if (candidate.combined == null) return combined == null && request == null;
            return linked(candidate.combined) && candidate == candidate.combined.key;
        }

        /**
         * True only for a key request that is the key half of a combined grant still linked to
         * this Authority.
         */
        synchronized boolean combinedKeyWithP(OrdinaryKeyBurst.Request candidate) {
            return candidate != null && candidate.combined != null && keyLinked(candidate);
        }

        /**
         * Records the rejection without touching serial or waking waiters.
         */
        synchronized void rejectCombined(String reason) {
            combinedRejected++;
            combinedControl = reason;
        }

        /**
         * Example: with bound set, token equal to normalToken and kbps 0, an active grant is
         * cancelled and true is returned. A standalone P or key request instead gives
         * REJECTED_NOT_COMBINED. With nothing active the call returns true and records
         * OFF_NO_GRANT.
         */
        synchronized boolean armCombined(boolean caller, long token, int kbps, long clock, boolean user) {
            if (!caller || !bound || closed || token <= 0L || token != normalToken
                || clock <= 0L || kbps != 0 && kbps != CEILING_KBPS) {
                rejectCombined("REJECTED_OWNER_OR_VALUE"); return false;
            }
            if (kbps == 0) {
                if (combined != null) { cancelCombined("COMBINED_CANCEL"); return true; }
                if (request != null || keyRequest != null) {
                    rejectCombined("REJECTED_NOT_COMBINED"); return false;
                }
                combinedControl = "OFF_NO_GRANT";
                return true;
            }
            // Arming needs no open mutation, user false, nothing armed now or ever on either lane,
            // and a clock not earlier than the last writer time and not at overflow risk.
            if (pending != 0 || user || request != null || keyRequest != null
                || combined != null || everArmed || keyEverArmed
                || clock < lastWriterNs || clock > Long.MAX_VALUE - RESOURCE_NS) {
                rejectCombined("REJECTED_CONFLICT_HISTORY_OR_CLOCK");
                return false;
            }
            // Each revision is taken as counter plus one before the increments below, so the grant
            // and its halves carry the new values. For example, combinedRevision 0, revision 2 and
            // keyRevision 3 give grant 1, P 3 and key 4.
            CombinedGrant grant = new CombinedGrant(
                this, combinedRevision + 1L, revision + 1L, keyRevision + 1L, clock, normalToken, encoder);
            bump(7);
            revision++;
            keyRevision++;
            combinedRevision++;
            everArmed = true;
            keyEverArmed = true;
            request = grant.p;
            keyRequest = grant.key;
            combined = grant;
            combinedHistory = grant;
            accepted++;
            keyAccepted++;
            combinedAccepted++;
            ack = keyAck = combinedAck = combinedControl = "ARMED";
            notifyAll();
            return true;
        }

        /**
         * Clears the P and key requests together, even when only one lane asked to cancel.
         * combinedRevision and combinedHistory are left as they were.
         */
        private void cancelCombined(String reason) {
            bump(8);
            request = null;
            keyRequest = null;
            combined = null;
            revision++;
            keyRevision++;
            ack = keyAck = combinedAck = "CANCELLED";
            combinedControl = reason;
            notifyAll();
        }

        /**
         * effectiveState is checked in this order: CLOSED, then OFF when no grant exists, then
         * INVALID when the grant is unlinked or the clock is before armNs, then EXPIRED at or
         * after expiresNs, otherwise ARMED.
         */
        synchronized String combinedSnapshot() {
            CombinedGrant history = combinedHistory;
            long now = System.nanoTime();
            return "ack=" + combinedAck + " lastControl=" + combinedControl
                + " normalStartToken=" + normalToken + " encoderInstanceNs=" + instanceNs
                + " revision=" + combinedRevision + " mode="
                + (history == null ? "OFF" : "COMBINED")
                + " armNs=" + (history == null ? 0L : history.armNs)
                + " expiresNs=" + (history == null ? 0L : history.expiresNs)
                + " effectiveState=" + (closed ? "CLOSED"
                    : combined == null ? "OFF"
                    : !linked(combined) || now < history.armNs ? "INVALID"
                    : now >= history.expiresNs ? "EXPIRED" : "ARMED")
                + " accepted=" + combinedAccepted + " rejected=" + combinedRejected
                + " pRevision=" + revision + " keyRevision=" + keyRevision
                + " pSelected=" + raised + " pRevoked=" + revoked
                + " pActualRaisedPackets=" + raisedPackets
                + " pActualRaisedBytes=" + raisedBytes
                + " keySelected=" + keySelected + " keyRevoked=" + keyRevoked
                + " keyActualRaisedConfigPackets=" + keyConfigPackets
                + " keyActualRaisedConfigBytes=" + keyConfigBytes
                + " keyActualRaisedVideoPackets=" + keyVideoPackets
                + " keyActualRaisedVideoBytes=" + keyVideoBytes
                + " serial=" + serial + " pending=" + pending;
        }

        /**
         * bump and notifyAll run before validation, so even a rejected bind advances serial and
         * ends waits that are keyed to the earlier serial. Only the first valid call binds,
         * because bound is never cleared.
         */
        synchronized void bind(long token, Object owningEncoder,
                               long ownerInstanceNs, boolean caller) {
            bump(1);
            notifyAll();
            if (bound || closed || token <= 0L || owningEncoder == null
                || ownerInstanceNs <= 0L || !caller) {
                ack = "REJECTED_OWNER";
                return;
            }
            normalToken = token;
            encoder = owningEncoder;
            instanceNs = ownerInstanceNs;
            bound = true;
            ack = "BOUND_OFF";
        }

        /**
         * Codes used here: 1 bind, 2 P arm, 3 P cancel, 4 key arm, 5 key cancel, 6 close, 7
         * combined arm, 8 combined cancel. begin and changed pass caller codes, with 0 as the
         * default.
         */
        private void bump(int code) {
            long value = ++serial;
            lastWriterCode = code;
            lastWriterSerial = value;
            lastWriterNs = System.nanoTime();
        }

        synchronized void begin() {
            begin(0);
        }

        /**
         * Must be matched by end. The bump changes serial, so waiters holding an older serial stop
         * waiting.
         */
        synchronized void begin(int code) {
            pending++;
            bump(code);
            notifyAll();
        }

        /**
         * Raises pending without changing serial or waking anyone. A waiter holding the current
         * serial will therefore keep waiting until the count returns to zero.
         */
        synchronized void beginQuiet() {
            pending++;
        }

        synchronized void changed() {
            changed(0);
        }

        synchronized void changed(int reason) {
            bump(reason);
            notifyAll();
        }

        /**
         * Wakes waiters only when the count reaches zero, because the await predicates need
         * pending above zero to keep waiting.
         */
        synchronized void end() {
            if (pending <= 0) throw new IllegalStateException("unbalanced ordinary mutation");
            pending--;
            if (pending == 0) notifyAll();
        }

        /**
         * Idempotent. Counters and combinedHistory are kept, and bound stays true, but closed
         * makes every live and arm check fail from now on.
         */
        synchronized void close() {
            if (closed) return;
            bump(6);
            closed = true;
            request = null;
            keyRequest = null;
            combined = null;
            combinedAck = combinedControl = keyAck = ack = "CLOSED";
            notifyAll();
        }

        synchronized long defaultOwnerToken() { return normalToken; }

        synchronized boolean defaultBound() { return bound && !closed; }

        /**
         * Live means bound, open, no open mutation, producer attached, and codec, tier and config
         * all present.
         */
        synchronized boolean defaultLive(Producer producer) {
            return bound && !closed && pending == 0 && attached(producer)
                && producer.codec != null && producer.tier != null
                && producer.config != null;
        }

        /**
         * Evaluates the same predicate as defaultLive in a single locked pass and records each
         * component, so the caller can see which condition failed. A null out just delegates.
         * currentProducer, currentConfig, the source and video fields and selectionNs are not
         * filled here.
         */
        synchronized boolean defaultLiveObserved(Producer producer,
                                                 DefaultLiveSnapshot out) {
            if (out == null) return defaultLive(producer);
            boolean boundState = bound;
            boolean closedState = closed;
            boolean presentState = producer != null;
            boolean retiredState = presentState && producer.retired;
            int pendingState = pending;
            boolean authorityState = presentState
                && producer.authority == this;
            boolean encoderState = presentState
                && producer.encoder == encoder;
            boolean instanceState = presentState
                && producer.instanceNs == instanceNs;
            boolean codecState = presentState && producer.codec != null;
            boolean tierState = presentState && producer.tier != null;
            boolean configState = presentState && producer.config != null;
            // Same conditions as attached, rebuilt from the values captured above.
            boolean attachedState = presentState && !retiredState
                && authorityState && boundState && !closedState
                && encoderState && instanceState;
            boolean liveState = boundState && !closedState
                && pendingState == 0 && attachedState
                && codecState && tierState && configState;
            out.bound = boundState;
            out.closed = closedState;
            out.present = presentState;
            out.retired = retiredState;
            out.authorityMatch = authorityState;
            out.encoderMatch = encoderState;
            out.instanceMatch = instanceState;
            out.codecPresent = codecState;
            out.tierPresent = tierState;
            out.configPresent = configState;
            out.attached = attachedState;
            out.live = liveState;
            out.pending = pendingState;
            out.serial = serial;
            out.ownerToken = normalToken;
            out.ownerInstanceNs = instanceNs;
            out.producerInstanceNs = presentState
                ? producer.instanceNs : -1L;
            out.writerCode = lastWriterCode;
            out.writerSerial = lastWriterSerial;
            out.writerNs = lastWriterNs;
            return liveState;
        }

        /**
         * Like defaultLive but requires exactly one open mutation, such as a caller that is inside
         * its own begin/end pair.
         */
        synchronized boolean defaultOnlyPending(Producer producer) {
            return bound && !closed && pending == 1 && attached(producer)
                && producer.codec != null && producer.tier != null
                && producer.config != null;
        }

        /**
         * True while some mutation is open and no writer has bumped serial since the caller read
         * value.
         */
        synchronized boolean defaultPending(long value) {
            return pending > 0 && serial == value && bound && !closed;
        }

        /**
         * Returns once pending drains, serial moves, the authority closes, the deadline passes or
         * the thread is interrupted. The remaining time is split for wait: 2_500_000 ns becomes
         * wait(2, 500000).
         */
        synchronized void awaitDefaultQuiet(long value, long deadline) {
            while (defaultPending(value)) {
                long wait = deadline - System.nanoTime();
                if (wait <= 0L) return;
                try {
                    wait(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag rather than swallowing it, then gives up
                    // waiting.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        /**
         * A cancel (kbps 0) is allowed even with mutations open. Arming needs pending zero, the
         * lane never armed before, no key request, and a clock below the overflow limit.
         */
        synchronized boolean arm(boolean caller, long token, int kbps, long clock) {
            if (!caller || !bound || closed || kbps > 0 && pending != 0
                || token != normalToken || token <= 0L || clock <= 0L
                || kbps != 0 && kbps != CEILING_KBPS
                || kbps > 0 && (everArmed || keyRequest != null
                    || clock > Long.MAX_VALUE - RESOURCE_NS)) {
                rejected++;
                ack = "REJECTED";
                return false;
            }
            // A cancel through the P lane removes the whole combined grant, key half included.
            if (kbps == 0 && combined != null) {
                cancelCombined("LEGACY_P_CANCEL");
                return true;
            }
            int code = kbps == 0 ? 3 : 2;
            bump(code);
            // revision advances before the Request is built, so the new request carries it. A
            // cancel also advances it even when no request exists.
            revision++;
            if (kbps == 0) {
                request = null;
                ack = "CANCELLED";
                // Only the cancel path wakes waiters; arming does not call notifyAll.
                notifyAll();
            } else {
                everArmed = true;
                request = new Request(revision, clock, normalToken, encoder);
                accepted++;
                ack = "ARMED";
            }
            return true;
        }

        /**
         * Example: a request armed at clock 10 expires at 10 + RESOURCE_NS. Clock 10 is live,
         * clock 9 is not, and clock 10 + RESOURCE_NS is not. The producer must also match this
         * authority's encoder and instance and have codec, tier and config.
         */
        synchronized boolean live(Request observed, Producer producer, long clock) {
            return bound && !closed && pending == 0 && observed != null
                && observed == request && pLinked(observed)
                && clock >= observed.armNs && clock < observed.expiresNs
                && producer != null && !producer.retired
                && producer.authority == this && producer.encoder == encoder
                && producer.instanceNs == instanceNs
                && producer.codec != null && producer.tier != null
                && producer.config != null;
        }

        /**
         * Mirror of arm for the key lane. Arming is rejected while any P request exists,
         * standalone or combined.
         */
        synchronized boolean armKey(boolean caller, long token, int kbps, long clock) {
            if (!caller || !bound || closed || kbps > 0 && pending != 0
                || token != normalToken || token <= 0L || clock <= 0L
                || kbps != 0 && kbps != CEILING_KBPS
                || kbps > 0 && (keyEverArmed || request != null
                    || clock > Long.MAX_VALUE - RESOURCE_NS)) {
                keyRejected++; keyAck = "REJECTED"; return false;
            }
            if (kbps == 0 && combined != null) {
                cancelCombined("LEGACY_KEY_CANCEL");
                return true;
            }
            int code = kbps == 0 ? 5 : 4; bump(code); keyRevision++;
            if (kbps == 0) { keyRequest = null; keyAck = "CANCELLED"; notifyAll(); }
            else {
                keyEverArmed = true;
                keyRequest = new OrdinaryKeyBurst.Request(keyRevision, clock, normalToken, encoder);
                keyAccepted++; keyAck = "ARMED";
            }
            return true;
        }

        /**
         * Same checks as live, applied to the key request and the key-lane link rules.
         */
        synchronized boolean keyLive(OrdinaryKeyBurst.Request observed, Producer producer,
                                     long clock) {
            return bound && !closed && pending == 0 && observed != null
                && observed == keyRequest && keyLinked(observed)
                && clock >= observed.armNs && clock < observed.expiresNs
                && producer != null && !producer.retired
                && producer.authority == this && producer.encoder == encoder
                && producer.instanceNs == instanceNs
                && producer.codec != null && producer.tier != null
                && producer.config != null;
        }

        /**
         * True while a mutation is open, serial is unchanged and a linked key request covers
         * clock. Unlike defaultPending it does not test bound.
         */
        synchronized boolean keyTemporarilyPending(long value, long clock) {
            OrdinaryKeyBurst.Request observed = keyRequest;
            return pending > 0 && serial == value && !closed
                && keyLinked(observed) && clock >= observed.armNs
                && clock < observed.expiresNs;
        }

        /**
         * Not synchronized. It reads keyRequest once into a local so the null check and the window
         * test use the same object.
         */
        boolean keyTimeLive(long clock) {
            OrdinaryKeyBurst.Request observed = keyRequest;
            return keyLinked(observed) && clock >= observed.armNs
                && clock < observed.expiresNs;
        }

        /**
         * Each wait is capped by the earlier of the deadline and the key request's expiry.
         * keyRequest is non-null here because the loop test just found it linked while the lock is
         * held.
         */
        synchronized void awaitKeyQuiet(long value, long deadline) {
            while (keyTemporarilyPending(value, System.nanoTime())) {
                long wait = Math.min(deadline, keyRequest.expiresNs) - System.nanoTime();
                if (wait <= 0L) return;
                try {
                    wait(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt(); return;
                }
            }
        }

        /**
         * effectiveState here tests only expiry, not link state or armNs. grantRevision is 0 for a
         * standalone key request.
         */
        synchronized String keySnapshot() {
            OrdinaryKeyBurst.Request observed = keyRequest;
            long clock = System.nanoTime();
            return "ack=" + keyAck + " normalStartToken=" + normalToken
                + " encoderInstanceNs=" + instanceNs
                + " revision=" + keyRevision + " ceilingKbps="
                + (observed == null ? 0 : CEILING_KBPS)
                + " armNs=" + (observed == null ? 0L : observed.armNs)
                + " expiresNs=" + (observed == null ? 0L : observed.expiresNs)
                + " effectiveState=" + (observed == null ? "OFF"
                    : clock >= observed.expiresNs ? "EXPIRED" : "ARMED")
                + " accepted=" + keyAccepted + " rejected=" + keyRejected
                + " selected=" + keySelected + " revoked=" + keyRevoked
                + " grantRevision="
                + (observed == null || observed.combined == null ? 0L
                    : observed.combined.revision)
                + " diagnosticRole=KEY lastRevokeReason=" + keyLastRevokeReason
                + " actualRaisedConfigPackets=" + keyConfigPackets
                + " actualRaisedConfigBytes=" + keyConfigBytes
                + " actualRaisedVideoPackets=" + keyVideoPackets
                + " actualRaisedVideoBytes=" + keyVideoBytes
                + " serial=" + serial + " pending=" + pending
                + " closed=" + closed;
        }

        /**
         * A producer belongs here only while it is not retired, names this authority, and carries
         * the bound encoder object and instance time. The authority itself must be bound and open.
         */
        synchronized boolean attached(Producer producer) {
            return producer != null && !producer.retired
                && producer.authority == this && bound && !closed
                && producer.encoder == encoder
                && producer.instanceNs == instanceNs;
        }

        synchronized long serial() {
            return serial;
        }

        synchronized int pending() {
            return pending;
        }

        /**
         * Like defaultPending, but it also requires the P request to be linked and inside its time
         * window at now.
         */
        synchronized boolean temporarilyPending(long observed, long now) {
            return pending > 0 && serial == observed && !closed && tagging(now);
        }

        /**
         * Each wait is capped by the earlier of the deadline and the P request's expiry. request
         * is non-null because tagging succeeded under the same lock.
         */
        synchronized void awaitQuiet(long observed, long deadline) {
            while (temporarilyPending(observed, System.nanoTime())) {
                long wait = Math.min(deadline, request.expiresNs)
                    - System.nanoTime();
                if (wait <= 0L) return;
                try {
                    wait(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        /**
         * Takes no lock itself, but every caller shown here is synchronized. It reads request once
         * into a local.
         */
        boolean tagging(long now) {
            Request observed = request;
            return pLinked(observed) && now >= observed.armNs
                && now < observed.expiresNs;
        }

        /**
         * Reports EXPIRED not only after expiry but also when the request is unlinked or now is
         * before armNs, because all of these make tagging false.
         */
        synchronized String snapshot() {
            long now = System.nanoTime();
            return "ack=" + ack + " normalStartToken=" + normalToken
                + " encoderInstanceNs=" + instanceNs + " revision=" + revision
                + " ceilingKbps="
                + (request == null ? 0 : CEILING_KBPS)
                + " armNs=" + (request == null ? 0L : request.armNs)
                + " expiresNs=" + (request == null ? 0L : request.expiresNs)
                + " serial=" + serial + " pending=" + pending
                + " accepted=" + accepted + " rejected=" + rejected
                + " effectiveState=" + (request == null ? "OFF"
                    : tagging(now) ? "ARMED" : "EXPIRED")
                + " grantRevision="
                + (request == null || request.combined == null ? 0L
                    : request.combined.revision)
                + " diagnosticRole=P"
                + " raised=" + raised
                + " revoked=" + revoked
                + " lastRevokeReason=" + lastRevokeReason
                + " actualRaisedPackets=" + raisedPackets
                + " actualRaisedBytes=" + raisedBytes
                + " closed=" + closed;
        }
    }

    /**
     * Both halves are built with this grant's clock, token and encoder and a back-reference to it.
     * Its own expiry equals the P half's armNs plus RESOURCE_NS.
     */
    static final class CombinedGrant {
        final Authority authority;
        final long revision;
        final long armNs;
        final long expiresNs;
        final long normalToken;
        final Object encoder;
        final Request p;
        final OrdinaryKeyBurst.Request key;

        CombinedGrant(Authority owner, long combinedRevision, long pRevision,
                      long keyRevisionValue, long clock, long owningToken,
                      Object owningEncoder) {
            authority = owner; revision = combinedRevision; armNs = clock;
            expiresNs = clock + RESOURCE_NS; normalToken = owningToken;
            encoder = owningEncoder;
            p = new Request(pRevision, clock, owningToken, owningEncoder, this);
            key = new OrdinaryKeyBurst.Request(keyRevisionValue, clock, owningToken,
                owningEncoder, this);
        }
    }

    /**
     * Immutable. combined is null for a standalone P request and set for the P half of a grant.
     */
    static final class Request {
        final long revision;
        final long armNs;
        final long expiresNs;
        final long normalToken;
        final Object encoder;
        final CombinedGrant combined;

        Request(long revision, long clock, long token, Object owner) {
            this(revision, clock, token, owner, null);
        }

        Request(long revision, long clock, long token, Object owner,
                CombinedGrant combined) {
            this.revision = revision;
            this.armNs = clock;
            // Example: clock 1_000_000_000 gives expiresNs 181_000_000_000. Arming rejects clocks
            // near the limit before this sum is formed.
            this.expiresNs = clock + RESOURCE_NS;
            this.normalToken = token;
            this.encoder = owner;
            this.combined = combined;
        }
    }

    /**
     * Holds the result of defaultLiveObserved plus source, video and selection fields that callers
     * fill in separately.
     */
    static final class DefaultLiveSnapshot {
        boolean bound, closed, present, retired, authorityMatch, encoderMatch;
        boolean instanceMatch, codecPresent, tierPresent, configPresent;
        boolean attached, live, currentProducer, currentConfig;
        int pending, sourceEpoch, sourceGeneration, videoEpoch, videoGeneration;
        long serial, ownerToken, ownerInstanceNs, producerInstanceNs;
        long sourceSession, sourceCohort, videoSession, videoPtsUs, selectionNs;
        int writerCode;
        long writerSerial, writerNs;

        /**
         * One bit per flag, in field order from bound at 1 up to currentConfig at 8192. A fully
         * live snapshot with closed, retired and both current flags clear gives
         * 1+4+16+32+64+128+256+512+1024+2048 = 4085.
         */
        int flags() {
            return (bound ? 1 : 0) | (closed ? 2 : 0)
                | (present ? 4 : 0) | (retired ? 8 : 0)
                | (authorityMatch ? 16 : 0) | (encoderMatch ? 32 : 0)
                | (instanceMatch ? 64 : 0) | (codecPresent ? 128 : 0)
                | (tierPresent ? 256 : 0) | (configPresent ? 512 : 0)
                | (attached ? 1024 : 0) | (live ? 2048 : 0)
                | (currentProducer ? 4096 : 0)
                | (currentConfig ? 8192 : 0);
        }
    }

    /**
     * Identity comes from authority, encoder and instanceNs, which attached compares with the
     * Authority's bound values. codec, tier and config must all be non-null for any live check.
     */
    static final class Producer {
        final Authority authority;
        final Object encoder;
        final Object tier;
        final Object codec;
        final Object config;
        final long instanceNs;
        /**
         * volatile so a retirement set by another thread is seen by the next check. Once set,
         * attached, live and keyLive all fail for this producer.
         */
        volatile boolean retired;

        Producer(Authority owner, Object owningEncoder, Object tierValue,
                 Object codecValue, Object configValue, long ownerInstanceNs) {
            authority = owner; encoder = owningEncoder; tier = tierValue;
            codec = codecValue; config = configValue; instanceNs = ownerInstanceNs;
        }
    }
}
