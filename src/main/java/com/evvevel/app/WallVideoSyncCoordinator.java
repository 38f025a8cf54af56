/*
 * Keeps video playback on a group of devices in step. A leader session samples its own player
 * about once a second, asks each target device for its sample, passes both to
 * WallVideoSyncPolicy.decide, and posts a correction when the decision calls for one. A static map
 * holds one Manager for each owner and request id. Each Manager has at most one registered
 * Session: configure registers it under the Manager's lock, and stop unregisters it before closing
 * the session's threads and asking the host to reset. Host.current is checked again and again, so
 * a session whose player has changed tears itself down, and peer data is reduced to filtered
 * copies before it is stored.
 */
package com.evvevel.app;

import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class WallVideoSyncCoordinator {

    /**
     * Posts a request JSON to a peer address and path for the given owner and returns the peer's
     * reply; any exception it throws inside check is recorded as MEMBER_UNAVAILABLE.
     */
    interface Transport { JSONObject post(String address, String path, String owner, JSONObject request) throws Exception; }
    /**
     * Monotonic nanosecond time, used for sample ages, round-trip brackets and the leader's
     * one-second pacing; Holder supplies SystemClock.elapsedRealtimeNanos.
     */
    interface Clock { long nowNs(); }
    /**
     * The local player: sample returns the raw reference JSON, reset is called from Session.close,
     * and current reports whether the given player epoch and generation are still live.
     */
    interface Host {
        JSONObject sample(String sessionOwner, long requestId, Permit permit);
        void reset(ResetPermit permit);
        boolean current(String sessionOwner, long requestId, String playerEpoch, long playerGeneration);
    }

    /**
     * Identifies a session to the host, and to members when issued by Manager.permit; current()
     * rechecks live state on each call, so a holder must call it before acting instead of trusting
     * the moment of issue. tick always builds it with correction false.
     */
    static final class Permit {
        private final Session session;
        private final boolean correction;
        Permit(Session session, boolean correction) { this.session = session; this.correction = correction; }
        boolean current() { return session.current(); }
        String owner() { return session.owner; }
        long requestId() { return session.id; }
        String playerEpoch() { return session.playerEpoch; }
        long playerGeneration() { return session.playerGeneration; }
        boolean correction() { return correction; }
    }
    static final class ResetPermit {
        private final Session session;
        ResetPermit(Session session) { this.session = session; }
        /**
         * True only after the session has been stopped and no newer session has been registered in
         * the same Manager, while the host still reports the same player; once any new session
         * registers, this returns false.
         */
        boolean current() {
            return session.manager.current == null && !session.active
                    && session.host.current(
                    owner(), requestId(), playerEpoch(), playerGeneration());
        }
        String owner() { return session.owner; }
        long requestId() { return session.id; }
        String playerEpoch() { return session.playerEpoch; }
        long playerGeneration() { return session.playerGeneration; }
    }
    /**
     * One registry slot for one owner and request id; its monitor guards registration, stop and
     * both counters, because nextEpoch and nextSequence are synchronized on the same object.
     */
    static final class Manager {
        final Clock clock; final Transport transport; final boolean automatic;
        private long epochs, sequences;
        Manager(Clock clock, Transport transport, boolean automatic) {
            if (clock == null || transport == null) throw new IllegalArgumentException();
            this.clock = clock; this.transport = transport; this.automatic = automatic;
        }
        // Counters stay within the exact JSON integer range (2^53 - 1); -1 means exhausted.
        synchronized long nextEpoch() { return epochs >= 9007199254740991L ? -1 : ++epochs; }
        /**
         * Sequences are never reset, so they keep rising across every session of this Manager;
         * once the cap is reached every later call returns -1.
         */
        synchronized long nextSequence() { return sequences >= 9007199254740991L ? -1 : ++sequences; }
        /**
         * Read without the lock by tick, status, permit and retireStale; written only under the
         * lock, in configure and stop.
         */
        volatile Session current;

        /**
         * Runs at the start of configure, status and permit. The check happens outside the lock,
         * and stop repeats the identity match under the lock, so only that exact stale session is
         * removed.
         */
        void retireStale() {
            // A registered session whose player is no longer current is torn down.
            Session previous = current;
            if (previous != null && !previous.current()) {
                stop(previous.owner, previous.id,
                        previous.group, previous.generation);
            }
        }

        /**
         * Builds and validates a Session outside the lock. It then either registers the session if
         * the slot is free, returns the existing snapshot for an identical repeat request with the
         * same identity and fingerprint, or refuses with GROUP_BUSY. Every path returns a JSON
         * object carrying ok and state.
         */
        JSONObject configure(String sessionOwner, JSONObject member, JSONObject sample, Host host) {
            retireStale();
            Session next;
            try {
                // The Session and Sample constructors throw on malformed input, and that failure
                // is reported as INVALID_GROUP_OR_PLAYER.
                next = new Session(this, sessionOwner, member,
                        new WallVideoSyncPolicy.Sample(sample), host);
                // Checked before taking the lock, so a session built for a stale player never
                // occupies the slot.
                if (!host.current(sessionOwner, next.id,
                        next.playerEpoch, next.playerGeneration)) {
                    return result(false, "PLAYER_NOT_CURRENT");
                }
            } catch (Exception ignored) { return result(false, "INVALID_GROUP_OR_PLAYER"); }
            Session old = null;
            synchronized (this) {
                if (current == null || !current.active) {
                    // Only the session that gets registered takes an epoch.
                    next.epoch = nextEpoch();
                    // nextEpoch returns -1 once the cap is reached, and the session is then not
                    // registered.
                    if (next.epoch <= 0) {
                        return result(false, "COUNTER_EXHAUSTED");
                    }
                    current = next;
                } else if (current.matches(sessionOwner,
                        next.id, next.group, next.generation)
                        && current.fingerprint.equals(next.fingerprint)) {
                    // A repeat configure reuses the running session and does not start a second
                    // leader thread.
                    old = current;
                } else return result(false, "GROUP_BUSY");
            }
            if (old != null) return old.snapshot();
            // The player may have changed between the host check and registration. stop undoes the
            // registration in that case.
            if (!next.current()) {
                stop(sessionOwner, next.id,
                        next.group, next.generation);
                return result(false, "PLAYER_CHANGED_DURING_CONFIGURE");
            }
            // When automatic is false, no thread is started and the caller drives leaders through
            // Manager.tick.
            if (next.leader && automatic) next.start();
            return next.snapshot();
        }
        /**
         * Reads current once, then ticks it only if it is a leader.
         */
        void tick() { Session s = current; if (s != null && s.leader) s.tick(); }
        /**
         * Stale sessions are retired first, so a session whose player changed reports
         * NOT_REGISTERED instead of old state.
         */
        JSONObject status(String sessionOwner, long id, String group, long generation) {
            retireStale();
            Session s = current;
            if (s == null || !s.matches(sessionOwner, id, group, generation)) {
                return result(false, "NOT_REGISTERED");
            }
            return s.snapshot();
        }
        /**
         * All four identity fields must match. A call with no match returns ok true and
         * NOT_REGISTERED, so repeated stops are harmless.
         */
        JSONObject stop(String sessionOwner, long id, String group, long generation) {
            Session s;
            synchronized (this) {
                s = current;
                if (s == null
                        || !s.matches(sessionOwner, id, group, generation)) {
                    return result(true, "NOT_REGISTERED");
                }
                // Deactivated and unregistered together under the registry lock.
                s.active = false;
                current = null;
            }
            // Closed outside the registry lock so the host reset does not block other calls.
            s.close();
            return result(true, "STOPPED");
        }
        /**
         * Issued only to a registered member session whose configured leader address is on the
         * same route as the caller's leader and whose player is current; every other case returns
         * null.
         */
        Permit permit(String sessionOwner, long id, String group, long generation,
                      String leader, boolean correction) {
            retireStale();
            Session s = current;
            if (s != null && s.matches(sessionOwner, id, group, generation)
                    && !s.leader && LanIp.sameRoute(s.leaderAddress, leader) && s.current()) {
                return new Permit(s, correction);
            }
            return null;
        }
        /**
         * Lists the stored diagnostic pairs of the registered session. Any exception or
         * OutOfMemoryError while building the list gives ok false.
         */
        JSONObject debugSnapshot() {
            Session s = current;
            if (s == null) return result(true, "NOT_REGISTERED");
            try {
                JSONArray rows = new JSONArray();
                for (Target target : s.targets) {
                    // Only the first targets keep diagnostic pairs.
                    if (!target.diagnostic) continue;
                    LastPair pair = target.lastPair;
                    rows.put(new JSONObject()
                            .put("address", target.address)
                            .put("request_id", target.id)
                            .put("last_pair", pair == null ? JSONObject.NULL : pair.copy()));
                }
                return result(true, s.active ? "REGISTERED" : "STOPPED")
                        .put("schema", "evvevel-wall-video-sync-pairs/1")
                        .put("request_id", s.id)
                        .put("generation", s.generation)
                        .put("role", s.leader ? "leader" : "member")
                        .put("player_epoch", s.playerEpoch)
                        .put("player_generation", s.playerGeneration)
                        .put("targets_total", s.targets.size())
                        .put("diagnostic_limit", 8)
                        .put("targets", rows)
                        .put("scope", "latest-per-member-pair;separate-device-monotonic-clocks;not-seek-completion-or-panel-proof");
            } catch (Exception | OutOfMemoryError ignored) {
                return result(false, "DIAGNOSTIC_SNAPSHOT_UNKNOWN");
            }
        }
    }
    /**
     * One configured group membership. Identity fields are final; mutable state is volatile or
     * atomic because the leader thread, worker threads and snapshot readers use it without a
     * common lock.
     */
    private static final class Session {
        final Manager manager; final String owner,
                group, leaderAddress, fingerprint, playerEpoch;
        final Host host; final long id, generation, playerGeneration;
        final boolean leader; final List<Target> targets = new ArrayList<>();
        /**
         * thread and workers are set in start and read in close, and both methods hold the session
         * monitor.
         */
        volatile boolean active = true; private Thread thread;
        private ThreadPoolExecutor workers;
        /**
         * Assigned once when configure registers the session, then replaced in tick on a revision
         * change or loop wrap.
         */
        volatile long epoch;
        volatile long sequence;
        /**
         * -1 means no sample has been accepted yet, so the first accepted tick does not start a
         * new epoch.
         */
        volatile long checks, lastRevision = -1, lastPosition = -1;
        volatile String reason = "REFERENCE_NOT_SAMPLED";
        volatile Reference reference;
        final AtomicLong corrections = new AtomicLong();
        /**
         * Throws IllegalArgumentException on any invalid field. A leader must list itself among
         * the targets as the local anchor, and that anchor is left out of the checked targets.
         */
        Session(Manager manager, String owner, JSONObject member, WallVideoSyncPolicy.Sample reference,
                Host host) throws Exception {
            this.manager = manager; this.owner = owner; this.host = host;
            group = member.optString("group_id", "");
            generation = WallVideoSyncPolicy.integer(member, "generation");
            id = WallVideoSyncPolicy.integer(member, "request_id");
            leaderAddress = member.optString("leader_address", "");
            String role = member.optString("role", "");
            leader = "leader".equals(role);
            playerEpoch = reference.epoch;
            playerGeneration = reference.generation;
            // Owner and group must be 64 lowercase hex characters, ids and generations must be
            // positive, and the reference must be prepared and carry this request id. The player
            // epoch must be 36 characters drawn from lowercase hex and dashes.
            if (!token(owner) || !token(group) || generation <= 0 || id <= 0
                    || !LanIp.unicast(leaderAddress)
                    || (!leader && !"member".equals(role)) || host == null
                    || !reference.prepared || reference.request != id
                    || !playerEpoch.matches("[a-f0-9-]{36}")
                    || playerGeneration <= 0) throw new IllegalArgumentException();
            JSONArray rawTargets = member.optJSONArray("targets");
            // Example: for entries [A at the leader's route with matching owner and id, B, C],
            // targets becomes [B, C]. Each index passed to Target is targets.size() at that point,
            // so B gets 0 and C gets 1, and the anchor uses no diagnostic slot.
            if (leader) {
                if (rawTargets == null || rawTargets.length() < 1) {
                    throw new IllegalArgumentException();
                }
                HashSet<String> remotes = new HashSet<>();
                boolean hasLocalAnchor = false;
                for (int i = 0; i < rawTargets.length(); i++) {
                    // Addresses must be unique; the leader's own entry must match this session.
                    Target next = new Target(rawTargets.getJSONObject(i),
                            targets.size());
                    // The anchor's address also goes into the set, so a second entry on that same
                    // address is rejected as a duplicate.
                    if (!remotes.add(next.address)) {
                        throw new IllegalArgumentException();
                    }
                    // The anchor is found by route comparison, not string equality, and it must
                    // carry this session's owner and request id.
                    if (LanIp.sameRoute(next.address, leaderAddress)) {
                        if (!next.owner.equals(this.owner) || next.id != id) {
                            throw new IllegalArgumentException();
                        }
                        hasLocalAnchor = true;
                    } else {
                        targets.add(next);
                    }
                }
                if (!hasLocalAnchor) throw new IllegalArgumentException();
            } else if (rawTargets != null && rawTargets.length() != 0) {
                // A member must not carry targets.
                throw new IllegalArgumentException();
            }
            // Two configure requests count as identical only when the serialized member JSON and
            // the player identity are all equal; any other difference makes a repeat request
            // GROUP_BUSY.
            fingerprint = member.toString() + "|" + playerEpoch + "|" + playerGeneration;
        }
        /**
         * A null caller owner or group gives false, because equals is called on the session's
         * non-null values.
         */
        boolean matches(String callerOwner, long callerId, String callerGroup, long callerGeneration) {
            return this.owner.equals(callerOwner) && this.id == callerId
                    && this.group.equals(callerGroup)
                    && this.generation == callerGeneration;
        }
        /**
         * Three checks: still active, still the Manager's registered session, and the host still
         * reports the same player epoch and generation.
         */
        boolean current() {
            return active && manager.current == this && host.current(owner, id, playerEpoch, playerGeneration);
        }
        /**
         * Synchronized with close, so a stop cannot interleave with thread creation; a session
         * that is already stopped starts nothing.
         */
        synchronized void start() {
            if (!active || manager.current != this) {
                return;
            }
            // Example: 20 targets give 8 threads and a queue of 20. Each target has at most one
            // task pending because of its busy flag, so the queue cannot fill, and rejection comes
            // only from shutdown.
            int count = Math.min(8, Math.max(1, targets.size()));
            workers = new ThreadPoolExecutor(count, count, 0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(Math.max(1, targets.size())), runnable -> {
                        Thread worker = new Thread(runnable, "flexgo-wall-video-member");
                        worker.setDaemon(true);
                        return worker;
                    });
            thread = new Thread(() -> {
                // One tick per second.
                while (active && manager.current == this) {
                    // The tick is timed so the sleep fills the rest of the second: a 300 ms tick
                    // sleeps 700 ms, and a tick longer than a second loops immediately. Math.max
                    // stops a clock that runs backwards from pushing the sleep past a second.
                    long cycle = manager.clock.nowNs();
                    tick();
                    long remaining = 1_000_000_000L
                            - Math.max(0, manager.clock.nowNs() - cycle);
                    if (remaining <= 0) continue;
                    // Splits nanoseconds into the milliseconds and nanoseconds that sleep takes:
                    // 700,000,123 ns becomes 700 ms and 123 ns. The interrupt from close ends the
                    // loop.
                    try { Thread.sleep(remaining / 1_000_000, (int) (remaining % 1_000_000)); }
                    catch (InterruptedException ignored) { Thread.currentThread().interrupt(); break; }
                }
            }, "flexgo-wall-video-leader");
            thread.setDaemon(true);
            thread.start();
        }
        /**
         * Samples the local player, rejects stale or mismatched samples, advances the counters,
         * publishes a Reference and hands each idle target a check against it.
         */
        void tick() {
            if (!current()) {
                // A superseded session tears itself down instead of correcting.
                reference = null;
                reason = "PLAYER_OR_GROUP_NOT_CURRENT";
                manager.stop(owner, id, group, generation);
                return;
            }
            final Reference ref;
            try {
                JSONObject raw = host.sample(owner, id, new Permit(this, false));
                WallVideoSyncPolicy.Sample sample = raw == null ? null : new WallVideoSyncPolicy.Sample(raw);
                // Checked again because the player may have changed while the host was sampling.
                if (!current()) {
                    manager.stop(owner, id, group, generation);
                    return;
                }
                // The sample must be valid, belong to this session's player and request, not lie
                // in the clock's future, and be no older than MAX_AGE_NS.
                if (sample == null || !sample.valid() || !sample.epoch.equals(playerEpoch)
                        || sample.generation != playerGeneration || sample.request != id
                        || manager.clock.nowNs() < sample.at
                        || manager.clock.nowNs() - sample.at > WallVideoSyncPolicy.MAX_AGE_NS) {
                    reference = null;
                    reason = "FRESH_REFERENCE_UNKNOWN";
                    return;
                }
                // A new applied revision or a loop wrap starts a new playback epoch.
                if (lastRevision >= 0 && (lastRevision != sample.applied
                        || (sample.loop && lastPosition > sample.position
                        + sample.duration / 2))) {
                    // Example of a loop wrap: last position 59000, new position 1000 and duration
                    // 60000 give 59000 > 1000 + 30000, so a new epoch starts. A backward step
                    // smaller than half the duration does not count.
                    epoch = manager.nextEpoch();
                }
                // Each accepted tick takes a new sequence. If an epoch request returned -1, the
                // epoch stays -1 and every later tick reports COUNTER_EXHAUSTED.
                sequence = manager.nextSequence();
                if (sequence <= 0 || epoch <= 0) {
                    reference = null;
                    reason = "COUNTER_EXHAUSTED";
                    return;
                }
                // check rereads lastRevision to tell whether its reference still matches the
                // latest accepted sample, and abandons its work when it does not.
                lastRevision = sample.applied;
                lastPosition = sample.position;
                // The final local ref is captured by the tasks, while the volatile field lets
                // snapshot read the same Reference.
                ref = reference = new Reference(sample,
                        sampleCopy(raw), epoch, sequence);
                reason = "PLAYER_CLOCK_REFERENCE_NOT_PRESENTATION";
                checks++;
                for (Target target : targets) {
                    // A target whose check from an earlier tick is still running is skipped. busy
                    // is cleared in finally, or here when the pool rejects the task.
                    if (target.busy.compareAndSet(false, true)) {
                        Runnable task = () -> {
                            try { check(target, ref); } finally { target.busy.set(false); }
                        };
                        // Without a worker pool (not started) the check runs inline.
                        ThreadPoolExecutor pool = workers;
                        if (pool == null) {
                            task.run();
                        } else {
                            try { pool.execute(task); }
                            catch (RuntimeException busyOrStopped) {
                                target.busy.set(false);
                                target.outcome = "CHECK_BUSY_OR_STOPPED";
                            }
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                reference = null;
                reason = "REFERENCE_SAMPLE_FAILED";
            }
        }
        /**
         * The _binary_v1 flag is read by the Holder transport to choose the binary endpoint.
         */
        JSONObject body(Target target) throws Exception {
            return new JSONObject().put("group_id", group)
                            .put("generation", generation).put("request_id", target.id)
                            .put("_binary_v1", target.binary);
        }
        /**
         * One exchange with a target: post a sample request, time it, decide, and post a
         * correction if one is needed. The finally block records a LastPair for diagnostic targets
         * however the method exits.
         */
        void check(Target target, Reference ref) {
            WallVideoSyncPolicy.Sample reference = ref.sample;
            long referenceSequence = ref.sequence;
            // Zero means that step was never reached; observedNs turns zeros into null in the
            // diagnostic record.
            long monotonicSend = 0, receive = 0, correctionSend = 0;
            long correctionReturn = 0, decisionAt = 0;
            JSONObject response = null, correctionResponse = null;
            String exceptionClass = null;
            String memberRaw = null;
            WallVideoSyncPolicy.Decision decision = null;
            try {
                // An early return still runs finally. The outcome is then written as null, because
                // monotonicSend is still zero.
                if (!current()) return;
                monotonicSend = manager.clock.nowNs();
                JSONObject raw = manager.transport.post(target.address, "/api/video-sync/sample",
                        target.owner, body(target));
                receive = manager.clock.nowNs();
                response = responseCopy(raw);
                // Accepts either a nested sample object or a flat reply.
                JSONObject memberObject = raw.optJSONObject("sample");
                if (memberObject == null) memberObject = raw;
                memberRaw = sampleCopy(memberObject);
                WallVideoSyncPolicy.Sample member = new WallVideoSyncPolicy.Sample(memberObject);
                // Gives up if the reply is not ok, carries another request id, the session is no
                // longer current, or a newer tick has moved lastRevision away from this reference.
                if (!raw.optBoolean("ok", false) || member.request != target.id || !current()
                        || lastRevision != reference.revision) {
                    target.outcome = "MEMBER_OR_REFERENCE_UNKNOWN";
                    return;
                }
                decisionAt = manager.clock.nowNs();
                // The send and receive times bracket the member's sample. The target's lastSeek
                // and its own ClockSync state carry over from one check to the next.
                decision = WallVideoSyncPolicy.decide(reference, member, monotonicSend, receive, decisionAt,
                        target.lastSeek, target.fileSampleClock);
                // Trace the decision when platform tracing is enabled.
                if (Build.VERSION.SDK_INT >= 29 && Trace.isEnabled()) {
                    // Opens and closes a section at once, leaving a marker whose name carries the
                    // values. The round trip is truncated to milliseconds: 12,700,000 ns becomes
                    // 12.
                    Trace.beginSection("Muplex file sync " + decision.reason
                            + " drift=" + Math.round(decision.drift)
                            + " error=" + Math.round(decision.uncertainty)
                            + " rtt=" + ((receive - monotonicSend) / 1_000_000)
                            + " fps=" + Math.round(reference.frameRate));
                    Trace.endSection();
                }
                target.outcome = decision.reason;
                // A decision with action none ends the check after its outcome is recorded.
                if ("none".equals(decision.action)) return;
                // The correction echoes the member's own player epoch and generation and tags them
                // with this reference's revision and sequence.
                JSONObject correction = body(target)
                        .put("player_epoch", member.epoch)
                        .put("player_generation", member.generation)
                        .put("reference_revision", reference.revision)
                        .put("sequence", referenceSequence)
                        .put("action", decision.action).put("speed", decision.speed);
                correction.put("position_ms", decision.position);
                correction.put("target_elapsed_ns", decision.at)
                        .put("uncertainty_ms", (long) Math.ceil(decision.uncertainty));
                // Checked again just before sending, because deciding may have taken long enough
                // for the session to change or the reference to pass MAX_AGE_NS.
                if (!current()
                        || lastRevision != reference.revision
                        || manager.clock.nowNs() - reference.at > WallVideoSyncPolicy.MAX_AGE_NS) {
                    return;
                }
                // Recorded before the post, so later decisions see the seek even if the correction
                // request fails.
                if ("seek".equals(decision.action)) target.lastSeek = manager.clock.nowNs();
                correctionSend = manager.clock.nowNs();
                raw = manager.transport.post(target.address, "/api/video-sync/correct",
                        target.owner, correction);
                correctionReturn = manager.clock.nowNs();
                correctionResponse = responseCopy(raw);
                // The outcome prefers state, then reason, then CORRECTION_UNKNOWN. The corrections
                // counter rises only when the reply has ok true.
                target.outcome = raw.optString("state", raw.optString("reason", "CORRECTION_UNKNOWN"));
                if (raw.optBoolean("ok", false)) corrections.incrementAndGet();
            } catch (Exception e) {
                // Only the simple class name is kept; the message is dropped.
                exceptionClass = e.getClass().getSimpleName();
                target.outcome = "MEMBER_UNAVAILABLE";
            } finally {
                // Samples are stored through the sampleCopy strings and replies through
                // responseCopy, and the outcome passes through diagnosticCode, so the record holds
                // only filtered values.
                if (target.diagnostic) {
                    try {
                        target.lastPair = new LastPair(new JSONObject()
                                .put("sequence", referenceSequence)
                                .put("playback_epoch", ref.epoch)
                                .put("reference_revision", reference.revision)
                                .put("leader_clock", "leader-elapsedRealtimeNanos")
                        .put("member_clock", "member-elapsedRealtimeNanos;not-directly-subtractable-from-leader")
                        .put("leader_sample", ref.raw == null
                                ? JSONObject.NULL : new JSONObject(ref.raw))
                        .put("member_sample", memberRaw == null
                                ? JSONObject.NULL : new JSONObject(memberRaw))
                        .put("sample_send_ns", observedNs(monotonicSend))
                        .put("sample_receive_ns", observedNs(receive))
                        .put("decision_ns", observedNs(decisionAt))
                        .put("correction_send_ns", observedNs(correctionSend))
                        .put("correction_return_ns", observedNs(correctionReturn))
                        .put("sample_response", response == null ? JSONObject.NULL : response)
                        .put("correction_response", correctionResponse == null
                                ? JSONObject.NULL : correctionResponse)
                        .put("exception_class", exceptionClass == null
                                ? JSONObject.NULL : exceptionClass)
                        .put("outcome", monotonicSend > 0
                                ? diagnosticCode(target.outcome) : JSONObject.NULL)
                        .put("decision", decision == null ? JSONObject.NULL : new JSONObject()
                                .put("reason", decision.reason)
                                .put("action", decision.action)
                                .put("drift_ms", decision.drift)
                                .put("uncertainty_ms", decision.uncertainty)
                                .put("speed", decision.speed)
                                .put("target_position_ms", decision.position)
                                .put("target_elapsed_ns", decision.at)));
                    } catch (Exception | OutOfMemoryError ignored) {
                        // A failed diagnostic record keeps the previous pair.
                    }
                }
            }
        }
        /**
         * video_sync is valid only for a current leader whose reference is 0 to 2500 ms old. A 3 s
         * old reference gives valid false, null positions and age_ms 3000; with no reference, age
         * -1 is reported as 0.
         */
        JSONObject snapshot() {
            try {
                // Read once, so every field comes from the same Reference even if a tick publishes
                // a new one meanwhile.
                Reference pinned = reference;
                WallVideoSyncPolicy.Sample reference = pinned == null ? null : pinned.sample;
                long age = reference == null ? -1 : (manager.clock.nowNs() - reference.at) / 1_000_000;
                boolean videoValid = leader && current() && reference != null
                        && age >= 0 && age <= 2500L;
                JSONObject videoSync = new JSONObject()
                        .put("valid", videoValid)
                        .put("position_ms", videoValid ? reference.position : JSONObject.NULL)
                        .put("playing", videoValid && reference.playing)
                        .put("duration_ms", videoValid ? reference.duration : JSONObject.NULL)
                        .put("play_intent", videoValid && reference.playIntent)
                        .put("loop", videoValid && reference.loop)
                        .put("playback_epoch", pinned == null
                                ? epoch : pinned.epoch)
                        .put("sequence", pinned == null
                                ? sequence : pinned.sequence)
                        .put("age_ms", Math.max(0, age))
                        .put("control_revision", videoValid
                                ? reference.revision : JSONObject.NULL)
                        .put("scope", "audience-player-clock-not-frame-or-panel-sync");
                JSONArray rows = new JSONArray();
                // A member has no targets, so its list is always empty.
                for (Target target : targets) {
                    rows.put(new JSONObject().put("address", target.address)
                            .put("request_id", target.id).put("busy", target.busy.get())
                            .put("state", target.outcome));
                }
                return result(true, active ? "CONFIGURED" : "STOPPED")
                        .put("group_id", group)
                        .put("generation", generation).put("request_id", id)
                        .put("role", leader ? "leader" : "member").put("reason", reason)
                        .put("checks", checks).put("corrections", corrections.get())
                        .put("targets", rows).put("video_sync", videoSync);
            } catch (Exception ignored) { return result(false, "SNAPSHOT_UNKNOWN"); }
        }
        /**
         * Called by stop after unregistering. Clearing reference makes later snapshots invalid.
         * The ResetPermit is built after active is false and current is null, so its check then
         * depends on the host and on no newer registration.
         */
        void close() {
            // Threads are stopped under the session lock; the host reset runs outside it.
            synchronized (this) {
                reference = null;
                Thread worker = thread;
                if (worker != null) worker.interrupt();
                ThreadPoolExecutor pool = workers;
                if (pool != null) pool.shutdownNow();
            }
            try {
                host.reset(new ResetPermit(this));
            } catch (RuntimeException ignored) {
                // A reset failure is kept only in reason, which later snapshots report.
                reason = "RATE_RESET_UNKNOWN";
            }
        }

        /**
         * Bundles what one tick published: the parsed sample, its filtered raw copy (null if
         * copying failed), and the epoch and sequence at that moment, so checks and snapshots see
         * consistent values.
         */
        static final class Reference {
            final WallVideoSyncPolicy.Sample sample; final String raw; final long epoch, sequence;
            Reference(WallVideoSyncPolicy.Sample sample, String raw, long epoch, long sequence) {
                this.sample = sample; this.raw = raw; this.epoch = epoch; this.sequence = sequence;
            }
        }
    }
    /**
     * A member device the leader checks, built from one targets entry. Its mutable fields are
     * written by check on worker threads and read by snapshots.
     */
    static final class Target {
        final String address, owner; final long id; final boolean binary, diagnostic;
        volatile long lastSeek;
        final AtomicBoolean busy = new AtomicBoolean();
        /**
         * Per-target state handed to decide on every check, so it carries over between ticks.
         */
        final ClockSync fileSampleClock = new ClockSync();
        volatile String outcome = "NOT_CHECKED";
        volatile LastPair lastPair;
        /**
         * Throws INVALID_TARGET on a bad address, owner or id, which makes the whole configure
         * fail as INVALID_GROUP_OR_PLAYER.
         */
        Target(JSONObject target, int index) {
            diagnostic = index < 8;
            binary = target.optInt("video_sync_binary_version") == 1;
            address = target.optString("address", "");
            owner = target.optString("owner", "");
            id = WallVideoSyncPolicy.integer(target, "request_id");
            if (!LanIp.unicast(address) || !token(owner) || id <= 0) {
                throw new IllegalArgumentException("INVALID_TARGET");
            }
        }
    }
    /**
     * Stored as text, so each copy() parses a fresh object and no reader can change the stored
     * record.
     */
    static final class LastPair {
        final String json;
        LastPair(JSONObject value) { json = value.toString(); }
        JSONObject copy() throws Exception { return new JSONObject(json); }
    }
    /**
     * Lazily holds the per-key Managers, each built with the device clock and the relay transport,
     * and with automatic true so leaders start their own threads.
     */
    private static final class Holder {
        static final ConcurrentHashMap<String, Manager> ROOMS = new ConcurrentHashMap<>();
        static String key(String sessionOwner, long id) { return sessionOwner + ":" + id; }
        static Manager create() {
            return new Manager(() -> SystemClock.elapsedRealtimeNanos(),
                    (address, path, owner, body) -> {
                        // For binary targets the body itself is changed: op is added and the path
                        // is redirected to the binary endpoint.
                        if (body.optBoolean("_binary_v1")) {
                            body.put("op", path.endsWith("/correct")
                                    ? "correct" : "sample");
                            path = "/api/video-sync/binary";
                        }
                        return RelayNetworkClient.jsonBounded(
                                address, "POST", path, owner, body,
                                800);
                    }, true);
        }
    }

    /**
     * Rejects a bad owner or id before touching the map, so bad input creates no entries;
     * computeIfAbsent creates at most one Manager per key.
     */
    static JSONObject configure(String owner, JSONObject member, JSONObject sample, Host host) {
        long id = WallVideoSyncPolicy.integer(member, "request_id");
        if (!token(owner) || id <= 0) {
            return result(false, "INVALID_GROUP_OR_PLAYER");
        }
        return Holder.ROOMS.computeIfAbsent(Holder.key(owner, id), ignored -> Holder.create())
                .configure(owner, member, sample, host);
    }
    /**
     * An unknown key reports NOT_REGISTERED with ok false, while stop reports it with ok true.
     */
    static JSONObject status(String owner, long id, String group, long generation) {
        Manager manager = Holder.ROOMS.get(Holder.key(owner, id));
        return manager == null ? result(false, "NOT_REGISTERED") : manager.status(owner, id, group, generation);
    }
    static JSONObject stop(String owner, long id, String group, long generation) {
        Manager manager = Holder.ROOMS.get(Holder.key(owner, id));
        return manager == null ? result(true, "NOT_REGISTERED") : manager.stop(owner, id, group, generation);
    }
    static Permit permit(String owner, long id, String group, long generation,
                         String leader, boolean correction) {
        Manager manager = Holder.ROOMS.get(Holder.key(owner, id));
        return manager == null ? null : manager.permit(owner, id, group, generation, leader, correction);
    }
    /**
     * Removes the map entry first, then stops the current session using its own group and
     * generation. A later configure for this key gets a fresh Manager whose counters start from
     * zero.
     */
    static void retirePlayer(String owner, long id) {
        Manager manager = Holder.ROOMS.remove(Holder.key(owner, id));
        Session old = manager == null ? null : manager.current;
        if (old != null) manager.stop(owner, id, old.group, old.generation);
    }

    /**
     * Manager.debugSnapshot reads current again, so a session stopped in between shows as
     * NOT_REGISTERED.
     */
    static JSONObject debugSnapshot() {
        List<JSONObject> snapshots = new ArrayList<>();
        for (Manager manager : Holder.ROOMS.values()) {
            Session session = manager.current;
            if (session != null) snapshots.add(manager.debugSnapshot());
        }
        return aggregateDebugSnapshots(snapshots);
    }

    /**
     * One registration returns a copy of it, with registrations holding the unchanged original, so
     * the result does not contain itself. No registrations gives NOT_REGISTERED, and more than one
     * gives REGISTERED_MULTI.
     */
    static JSONObject aggregateDebugSnapshots(List<JSONObject> snapshots) {
        JSONArray registrations = new JSONArray();
        for (JSONObject snapshot : snapshots) registrations.put(snapshot);
        try {
            JSONObject result = registrations.length() == 1
                    ? new JSONObject(snapshots.get(0).toString())
                    : result(true, registrations.length() == 0
                    ? "NOT_REGISTERED" : "REGISTERED_MULTI");
            return result.put("registrations", registrations)
                    .put("registration_count", registrations.length());
        } catch (Exception ignored) {
            return result(false, "DIAGNOSTIC_SNAPSHOT_UNKNOWN");
        }
    }
    /**
     * Unlike Permit.current, this checks only activity and registration and does not ask the host.
     */
    static boolean debugPermitCurrent(Permit permit) {
        return permit != null && permit.session.active
                && permit.session.manager.current == permit.session;
    }
    /**
     * Every listed key appears in the result, set to null when it is missing or not allowed. A
     * string position_ms such as "12" becomes null. Returns null on null input or failure.
     */
    private static String sampleCopy(JSONObject raw) {
        if (raw == null) return null;
        try {
            // Fixed-key snapshot holding only scalar values, so no nested
            // object, array or arbitrary string from the sampler is retained.
            JSONObject copy = new JSONObject();
            for (String key : new String[] {
                    "ok", "valid", "prepared", "request_id", "player_epoch",
                    "player_generation", "control_revision",
                    "applied_control_revision", "position_ms", "playing",
                    "play_intent", "loop", "duration_ms", "sampled_at_ns",
                    "query_begin_ns", "speed", "speed_supported",
                    "rate_only_sync", "rate_supported",
                    "normal_rate_restore_needed",
                    "last_accepted_requested_speed"
            }) {
                Object value = raw.opt(key);
                if (value == null || value == JSONObject.NULL) {
                    copy.put(key, JSONObject.NULL);
                } else if (value instanceof Boolean || value instanceof Number) {
                    copy.put(key, value);
                } else if ("player_epoch".equals(key)
                        && value instanceof String epoch
                        && epoch.matches("[a-f0-9-]{36}")) {
                    copy.put(key, value);
                } else {
                    copy.put(key, JSONObject.NULL);
                }
            }
            return copy.toString();
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }
    /**
     * Zero or negative values become null.
     */
    private static Object observedNs(long value) { return value > 0 ? value : JSONObject.NULL; }
    /**
     * Allows an uppercase letter followed by up to 62 uppercase letters, digits or underscores, at
     * most 63 characters; anything else becomes null.
     */
    private static Object diagnosticCode(Object value) {
        return value instanceof String code && code.matches("[A-Z][A-Z0-9_]{0,62}")
                ? value : JSONObject.NULL;
    }
    private static Object responseCode(JSONObject response, String key) {
        return diagnosticCode(response == null ? null : response.opt(key));
    }
    private static JSONObject responseCopy(JSONObject response) {
        // Like sampleCopy: keep only the bounded control fields of a peer response.
        if (response == null) return null;
        try {
            Object ok = response.opt("ok");
            Object sequence = response.opt("sequence");
            // ok is kept only as a Boolean, and sequence only as an Integer or Long; doubles and
            // strings become null.
            return new JSONObject()
                    .put("ok", ok instanceof Boolean ? ok : JSONObject.NULL)
                    .put("state", responseCode(response, "state"))
                    .put("reason", responseCode(response, "reason"))
                    .put("sequence", sequence instanceof Integer
                            || sequence instanceof Long ? sequence : JSONObject.NULL);
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * Exactly 64 lowercase hex characters; null is rejected.
     */
    static boolean token(String value) { return value != null && value.matches("[a-f0-9]{64}"); }
    private static JSONObject result(boolean ok, String state) {
        // If building the reply fails, an empty object is returned instead of throwing.
        try { return new JSONObject().put("ok", ok).put("state", state); }
        catch (Exception ignored) { return new JSONObject(); }
    }
}
