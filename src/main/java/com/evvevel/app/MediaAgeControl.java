/*
 * Detects media age growing past a target across a set of peers and answers with a pacing-rate
 * proposal. observe and observeTarget fold each peer's samples into a per-peer window of
 * consistent, non-decreasing age bounds. evaluate checks every window, and when enough peers grow
 * with wire-rate evidence it creates an Action whose rate comes from the receive and send rates.
 * The Action stays pending until applied() records it; a PacingLease is then published through a
 * volatile field for lock-free readers, and evaluate waits for post-barrier samples from every
 * peer. Any change of session, cohort, epoch or generation clears windows, pending action and
 * lease.
 */
package com.evvevel.app;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MediaAgeControl {
  /**
   * Time after application, or after a working point is accepted, before a post-barrier sample
   * counts; also the minimum wire-time span a window needs to show growth.
   */
  static final long SETTLE_NS = 1_000_000_000L;
  static final long WINDOW_NS = 600_000_000L;
  /**
   * Maximum staleness of a window's last sample, maximum gap between samples in one window, and
   * the bound used by validObservation and workingPoint.
   */
  static final long FRESH_NS = 2_500_000_000L;
  /**
   * Lifetime of a proposal, of a lease refresh and of a working-point wait, and the maximum span
   * of one window.
   */
  static final long TTL_NS = 6_000_000_000L;
  private static final long MAX_TOTAL_AGE_NS = 30_000_000_000L;
  private static final long MAX_LOCAL_NS = 750_000_000L;
  private static final long MAX_UNCERTAINTY_NS = 250_000_000L;
  private static final long PAIR_EPSILON_NS = 1_000_000L;
  /**
   * Continuous healthy time after which evaluate releases the lease.
   */
  private static final long HEALTHY_RELEASE_NS = 10_000_000_000L;
  private static final int MIN_PROBE_KBPS = 280;
  private static final int MAX_PROBE_KBPS = 8_000;
  /**
   * Proposed rate is 85% of the chosen receive rate, clamped to the probe range above.
   */
  private static final int PROBE_MARGIN_PERCENT = 85;
  private static final int SAMPLE_CAPACITY = 256, ACTION_CAPACITY = 64;

  /** Value-transfer snapshot: hot readers never call back into the mutable object. */
  static final class PacingLease {
    /**
     * Every identifier is negative and kbps is zero, so currentKbps returns 0 for any query.
     */
    static final PacingLease NONE = new PacingLease(-1L, -1L, -1, -1, 0, 0L);
    final long sourceSession, cohort;
    final int epoch, generation, kbps;
    final long expiresNs;
    PacingLease(long sourceSession, long cohort, int epoch, int generation, int kbps, long expiresNs) {
      this.sourceSession = sourceSession; this.cohort = cohort; this.epoch = epoch;
      this.generation = generation; this.kbps = kbps; this.expiresNs = expiresNs;
    }
    /**
     * Returns kbps only when the lease is populated, matches the caller's context exactly, and
     * nowNs lies in [0, expiresNs); for example, with expiresNs of 7e9 a query at exactly 7e9
     * yields 0.
     */
    int currentKbps(long session, long cohort, int epoch, int generation, long nowNs) {
      return kbps > 0 && sourceSession >= 0 && this.cohort >= 0 && this.epoch >= 0
          && this.generation >= 0 && nowNs >= 0 && nowNs < expiresNs
          && this.sourceSession == session && this.cohort == cohort
          && this.epoch == epoch && this.generation == generation ? kbps : 0;
    }
  }

  static final class Sample {
    final long ptsUs, observedNs, totalNs, localNs, uncertaintyNs, wireBytes, wireNs;
    final int config, reference;
    Sample(long ptsUs, long observedNs, long totalNs, long localNs,
        long uncertaintyNs, long wireBytes, long wireNs, int config, int reference) {
      this.ptsUs = ptsUs; this.observedNs = observedNs; this.totalNs = totalNs;
      this.localNs = localNs; this.uncertaintyNs = uncertaintyNs;
      this.wireBytes = wireBytes; this.wireNs = wireNs; this.config = config; this.reference = reference;
    }
    /**
     * Age bounds with the local part removed, clamped at zero; total 400 ms, local 100 ms and
     * uncertainty 50 ms give lower 250 ms and upper 350 ms.
     */
    long lower() { return Math.max(0L, totalNs - localNs - uncertaintyNs); }
    long upper() { return Math.max(0L, totalNs - localNs + uncertaintyNs); }
  }
  static final class Peer {
    final String id, group; final boolean eligible;
    Peer(String id, String group, boolean eligible) { this.id = id; this.group = group; this.eligible = eligible; }
  }
  static final class Action {
    final long id, atNs, cohort, proposalExpiresNs; final int epoch, generation, pacingKbps, rxKbps, txKbps;
    /**
     * barrierUs and appliedNs are filled in by applied(), rejected by applied(), and
     * supersededByPoint by workingPoint(); the -1 fields mean not yet recorded.
     */
    final double factor; long barrierUs, appliedNs; boolean rejected; long supersededByPoint;
    long proposalTxBytes = -1L; long completionTxBytes = -1L; long completionNs = -1L;
    Action(long id, long atNs, long cohort, int epoch, int generation, int pacingKbps, int rxKbps, int txKbps, double factor) {
      this.id = id; this.atNs = atNs; this.cohort = cohort;
      // applied() refuses completions at or after this instant, and a successful completion uses
      // it as the lease expiry.
      this.proposalExpiresNs = atNs + TTL_NS;
      this.epoch = epoch; this.generation = generation; this.pacingKbps = pacingKbps;
      this.rxKbps = rxKbps; this.txKbps = txKbps; this.factor = factor;
    }
  }

  /**
   * Replaced whole, never changed in place, so pacingLeaseHot can read it without the lock and
   * still see one consistent lease.
   */
  private volatile PacingLease currentPacingLease = PacingLease.NONE;

  PacingLease pacingLeaseHot() { return currentPacingLease; }

  synchronized PacingLease pacingLease() { return currentPacingLease; }

  /**
   * Publishes NONE when the expiry is non-positive or the leased action belongs to another
   * context; pacingAction is cleared only for a non-positive expiry. Otherwise a new lease is
   * built only when some field differs, so repeated refreshes with the same expiry keep the same
   * object.
   */
  private void setPacingExpiry(long nextExpiryNs) {
    expiryNs = nextExpiryNs; Action action = pacingAction;
    if (nextExpiryNs <= 0 || action == null || action.cohort != cohort || action.epoch != epoch
        || action.generation != generation) {
      currentPacingLease = PacingLease.NONE; if (nextExpiryNs <= 0) pacingAction = null; return;
    }
    PacingLease current = currentPacingLease;
    if (current.sourceSession != session || current.cohort != cohort
        || current.epoch != epoch || current.generation != generation
        || current.kbps != action.pacingKbps || current.expiresNs != nextExpiryNs) {
      currentPacingLease = new PacingLease(session, cohort, epoch, generation,
          action.pacingKbps, nextExpiryNs);
    }
  }
  /**
   * Range checks come first; then source time is ptsUs*1000 plus totalNs. For pts 10_000_000 us,
   * total 300 ms and uncertainty 100 ms, the source is 10.3e9 ns, and at now 12e9 the age of 1.7e9
   * is within 2.4e9, so the sample is accepted. Any overflow rejects the sample.
   */
  static boolean validObservation(Sample s, long nowNs) {
    if (s.ptsUs <= 0 || s.observedNs <= 0 || s.totalNs < 0 || s.totalNs > MAX_TOTAL_AGE_NS
        || s.localNs < 0 || s.localNs > MAX_LOCAL_NS || s.uncertaintyNs < 0
        || s.uncertaintyNs > MAX_UNCERTAINTY_NS || s.localNs > s.totalNs + s.uncertaintyNs + PAIR_EPSILON_NS
        || s.config <= 0 || s.reference <= 0
        || s.wireBytes < 0 || s.wireNs < s.observedNs) return false;
    try {
      long source = Math.addExact(Math.multiplyExact(s.ptsUs, 1_000L), s.totalNs);
      long proposedAgeNs = Math.subtractExact(nowNs, source);
      return proposedAgeNs >= -s.uncertaintyNs - PAIR_EPSILON_NS
          && proposedAgeNs <= FRESH_NS - s.uncertaintyNs;
    } catch (ArithmeticException rejected) {
      return false;
    }
  }

  /**
   * Lock-free read of the volatile pending action, useful for identity comparison only.
   */
  Object pendingTokenHot() { return pending; }

  /**
   * One run of consistent samples for a peer: first and last accepted samples, their send counters
   * and receipt times, and how many were accepted.
   */
  private static final class Window {
    Sample first, last; long firstTx, lastTx, firstAt, lastAt; int count;
    Object targetCounterDomain; // compared by identity across samples
    void begin(Sample first, long tx, long at) {
      this.first = this.last = first; firstTx = lastTx = tx; firstAt = lastAt = at; count = 1;
    }
  }
  /**
   * Windows are keyed by peer id, actions keep at most ACTION_CAPACITY proposals (oldest dropped),
   * and samples keep rendered JSON strings up to sampleCapacity.
   */
  private final Map<String, Window> windows = new HashMap<>();
  private final ArrayDeque<Action> actions = new ArrayDeque<>();
  private final ArrayDeque<String> samples = new ArrayDeque<>();
  /**
   * expiryNs mirrors the lease expiry (0 means no lease), healthySinceNs is -1 while not healthy,
   * and the point fields describe the last accepted working point.
   */
  private long nextId, observations, overwritten, expiryNs, healthySinceNs = -1, pointAtNs,
      pointBarrierUs, pointId; private int pointActualKbps, sampleCapacity = SAMPLE_CAPACITY;
  private long session = -1, cohort = -1; private int epoch = -1, generation = -1;
  private boolean pointWaiting, usedEnabled; private String reason = "unobserved";
  private Action pacingAction; private volatile Action pending;
  private MediaAgeUsedTrace usedTrace; private long usedInitMissing;

  /**
   * Resets the sample buffer to the default capacity, trimming the oldest entries into the
   * overwritten count, and turns tracing off.
   */
  synchronized void setExtendedDiagnosticsEnabled(boolean diagnostic) {
    sampleCapacity = SAMPLE_CAPACITY;
    while (samples.size() > sampleCapacity) { samples.removeFirst(); overwritten++; }
    usedEnabled = false;
  }

  synchronized void setUsedSourceClock(String id) {}

  /**
   * Uses session 0.
   */
  synchronized void context(long cohort, int epoch, int generation) {
    context(0L, cohort, epoch, generation);
  }

  /**
   * An identical context is a no-op; any difference resets working point, windows, pending
   * proposal, lease and health, while action and sample history are kept for dump.
   */
  synchronized void context(long session, long cohort, int epoch, int generation) {
    if (this.session == session && this.cohort == cohort && this.epoch == epoch && this.generation == generation) return;
    this.session = session; this.cohort = cohort; this.epoch = epoch; this.generation = generation;
    pointAtNs = pointBarrierUs = pointId = 0L; pointActualKbps = 0; pointWaiting = false;
    windows.clear(); pending = null; setPacingExpiry(0L); healthySinceNs = -1L; reason = "context-changed";
  }

  /**
   * Rejects a point unless the context matches, id and barrier are strictly larger than the last
   * accepted ones, every value is positive and its age is within [0, FRESH_NS]. For barrier
   * 5_000_000 us accepted at 6e9 ns, the age is 1e9 and the point passes.
   */
  synchronized boolean workingPoint(long session, long cohort, int epoch, int generation,
      long id, long barrierUs, int actualKbps, long atNs) {
    if (this.session != session || this.cohort != cohort || this.epoch != epoch
        || this.generation != generation || id <= pointId || barrierUs <= pointBarrierUs
        || id <= 0 || barrierUs <= 0 || actualKbps <= 0 || atNs <= 0) return false;
    try {
      long age = Math.subtractExact(atNs, Math.multiplyExact(barrierUs, 1_000L));
      if (age < 0 || age > FRESH_NS) return false;
    } catch (ArithmeticException rejected) { return false; }
    // A new working point supersedes the latest proposal.
    Action previous = actions.peekLast(); if (previous != null) previous.supersededByPoint = id;
    // Windows and pending are dropped so evaluate only proceeds once every peer shows samples past
    // the new barrier.
    windows.clear(); pending = null; healthySinceNs = -1L;
    pointId = id; pointBarrierUs = barrierUs; pointActualKbps = actualKbps;
    pointAtNs = atNs; pointWaiting = true; reason = "awaiting-actual-working-point"; return true;
  }
  /**
   * Only windows and reason change; a pending proposal and the lease survive.
   */
  synchronized void invalidate(String why) {
    windows.clear(); reason = why;
  }
  /**
   * Also drops the pending proposal, the lease, the health timer and any working-point wait.
   */
  synchronized void cancel(String why) { invalidate(why); pending = null; setPacingExpiry(0L); healthySinceNs = -1L; pointWaiting = false; }
  /**
   * The trace, when present, is finished even if the policy throws, and the failure is flagged
   * before it propagates.
   */
  synchronized void observe(String id, Sample s, long tx, long rxAt) { MediaAgeUsedTrace.Event trace = beginUsed(1, rxAt, tx, id, s, null, false, 0, false);
    try { observePolicy(id, s, tx, rxAt, trace);
    } catch (RuntimeException | Error failure) { if (trace != null) trace.policyException = true; throw failure;
    } finally { finishUsed(trace, null); } }

  synchronized void unknownTarget(String id) {
    windows.remove(id); pending = null; healthySinceNs = -1L; reason = "target-wire-unknown"; }

  /**
   * A null target or a negative counter marks the peer unknown. A different counter-domain object,
   * a send counter going backwards or receive bytes shrinking discards the window. The new window
   * is tagged with the target, so fresh() and evaluate treat the peer as target-scoped.
   */
  synchronized void observeTarget(String id, Sample s, Object target, long tx, long rxAt) {
    if (target == null || tx < 0) { unknownTarget(id); return; }
    Window w = windows.get(id);
    if (w != null && (w.targetCounterDomain != target || tx < w.lastTx
        || (w.last != null && s.wireBytes < w.last.wireBytes))) unknownTarget(id);
    w = windows.computeIfAbsent(id, ignored -> new Window()); w.targetCounterDomain = target;
    observe(id, s, tx, rxAt);
  }

  private void observePolicy(String id, Sample s, long tx, long rxAt,
      MediaAgeUsedTrace.Event trace) {
    observations++;
    // Every sample is recorded before any checks, so the history also holds samples the window
    // rejects.
    if (samples.size() == sampleCapacity) { samples.removeFirst(); overwritten++; }
    samples.addLast("{\"id\":\"" + id + "\",\"source_ns\":" + rxAt + ",\"pts_us\":" + s.ptsUs
        + ",\"lower_ns\":" + s.lower() + ",\"upper_ns\":" + s.upper() + ",\"rx_bytes\":" + s.wireBytes
        + ",\"rx_ns\":" + s.wireNs + ",\"tx_bytes\":" + tx + "}");
    // pointBarrierUs starts at zero, so before any working point every positive pts passes.
    if (recordBit(trace, 0, s.ptsUs <= pointBarrierUs)) { usedExit(trace, 1); return; } // old working point: no observation
    Window w = windows.computeIfAbsent(id, ignored -> new Window());
    if (recordBit(trace, 1, w.last == null)) { w.begin(s, tx, rxAt); usedExit(trace, 2); return; }
    // A repeated pts is ignored without restarting the window.
    if (recordBit(trace, 2, s.ptsUs == w.last.ptsUs)) { usedExit(trace, 3); return; }
    // Any counter regression, changed config or reference, receipt gap over FRESH_NS, window older
    // than TTL_NS or falling age bound restarts the window at this sample, so a window only holds
    // runs whose lower and upper bounds never fall.
    if (recordBit(trace, 3, tx < 0) || recordBit(trace, 4, tx < w.lastTx)
        || recordBit(trace, 5, s.ptsUs < w.last.ptsUs) || recordBit(trace, 6, s.observedNs <= w.last.observedNs)
        || recordBit(trace, 7, s.wireNs <= w.last.wireNs)
        || recordBit(trace, 8, s.wireBytes < w.last.wireBytes) || recordBit(trace, 9, s.config != w.last.config)
        || recordBit(trace, 10, s.reference != w.last.reference)
        || recordBit(trace, 11, rxAt < w.lastAt) || recordBit(trace, 12, rxAt - w.lastAt > FRESH_NS)
        || recordBit(trace, 13, rxAt - w.firstAt > TTL_NS) || recordBit(trace, 14, s.lower() < w.last.lower())
        || recordBit(trace, 15, s.upper() < w.last.upper())) {
      w.begin(s, tx, rxAt); usedExit(trace, 4); return;
    }
    w.last = s; w.lastTx = tx; w.lastAt = rxAt; w.count++; usedExit(trace, 5);
  }

  /**
   * A window is fresh when its last sample arrived at most FRESH_NS ago and now does not exceed
   * pts*1000 + total + FRESH_NS - uncertainty. Target-scoped windows also need two samples
   * spanning WINDOW_NS of wire time.
   */
  private boolean fresh(Window w, long nowNs) {
    if (w == null || w.last == null || nowNs < w.lastAt || nowNs - w.lastAt > FRESH_NS) return false;
    if (w.targetCounterDomain != null
        && (w.count < 2 || w.last.wireNs - w.first.wireNs < WINDOW_NS)) return false;
    try {
      long at = Math.addExact(Math.multiplyExact(w.last.ptsUs, 1_000L), w.last.totalNs);
      return nowNs <= Math.addExact(at, FRESH_NS - w.last.uncertaintyNs);
    } catch (ArithmeticException invalid) { return false; }
  }

  /**
   * With healthyObservation false the healthy timer is reset on each lease-phase call, so this
   * overload never releases the lease for health.
   */
  synchronized Action evaluate(long nowNs, List<Peer> peers, boolean active, int targetMs) {
    return evaluate(nowNs, peers, active, targetMs, false);
  }

  /**
   * The result is handed to the trace only when the policy returns normally.
   */
  synchronized Action evaluate(long nowNs, List<Peer> peers, boolean active, int targetMs, boolean healthyObservation) {
    MediaAgeUsedTrace.Event trace = beginUsed(2, nowNs, 0L, null, null, peers, active,
        targetMs, healthyObservation);
    Action result = null;
    boolean exception = false;
    try {
    result = evaluatePolicy(nowNs, peers, active, targetMs, healthyObservation, trace);
    return result;
    } catch (RuntimeException | Error failure) { exception = true; if (trace != null) trace.policyException = true; throw failure;
    } finally { finishUsed(trace, exception ? null : result); }
  }

  /**
   * Phases run in order: inactive reset, lease refresh or release, pending-proposal settling,
   * working-point settling, then growth detection that may create a new Action. Each early return
   * records the exit id and reason.
   */
  private Action evaluatePolicy(long nowNs, List<Peer> peers, boolean active, int targetMs,
      boolean healthyObservation, MediaAgeUsedTrace.Event trace) {
    // Inactive content or an empty peer list drops windows, pending proposal, lease and
    // working-point wait.
    if (!recordBit(trace, 16, active) || recordBit(trace, 17, peers.isEmpty())) { invalidate("not-active-content"); pending = null; setPacingExpiry(0L);
      pointWaiting = false; return usedReturn(trace, 1, null); }
    boolean allFresh = true, allLowCurrent = true;
    for (Peer p : peers) { Window w = windows.get(p.id); usedPeer(trace, 1, p, w);
      allFresh &= recordBit(trace, 18, p.eligible) && recordBit(trace, 19, fresh(w, nowNs));
      // targetMs*1_000_000L converts the target to nanoseconds for comparison with upper().
      allLowCurrent &= recordBit(trace, 20, w != null && w.last != null && w.last.upper() <= targetMs * 1_000_000L); }
    usedGlobal(trace);
    if (recordBit(trace, 21, expiryNs > 0)) {
      // While every peer is fresh, the lease is pushed TTL_NS past now.
      if (allFresh) setPacingExpiry(nowNs + TTL_NS);
      // The healthy timer starts on the first all-healthy call and resets to -1 on any other;
      // healthy since 3e9 reaches release at now 13e9.
      healthySinceNs = recordBit(trace, 22, allFresh && allLowCurrent && healthyObservation)
          ? (healthySinceNs >= 0 ? healthySinceNs : nowNs) : -1L;
      if (recordBit(trace, 23, healthySinceNs >= 0 && nowNs - healthySinceNs >= HEALTHY_RELEASE_NS)) {
        setPacingExpiry(0L); pending = null; windows.clear(); healthySinceNs = -1L;
        reason = "all-healthy-ten-seconds"; return usedReturn(trace, 2, null);
      }
      // An elapsed lease only ends pacing when feedback is no longer all fresh, since fresh
      // feedback refreshes it above.
      if (recordBit(trace, 24, !allFresh && nowNs >= expiryNs)) {
        setPacingExpiry(0L); pending = null; windows.clear(); reason = "feedback-lease-expired";
        return usedReturn(trace, 3, null);
      }
    }
    if (recordBit(trace, 25, pending != null)) {
      // A proposal with no settled outcome is dropped TTL_NS after creation.
      if (recordBit(trace, 26, nowNs - pending.atNs >= TTL_NS)) { pending = null; windows.clear(); reason = "barrier-timeout";
        return usedReturn(trace, 4, null); }
      // Until applied() records the proposal, evaluation stops here.
      if (recordBit(trace, 27, pending.appliedNs == 0)) {
        if (recordBit(trace, 28, nowNs - pending.atNs < TTL_NS)) { reason = "awaiting-application";
          return usedReturn(trace, 5, null); }
        pending = null; setPacingExpiry(0L); windows.clear(); reason = "application-timeout";
        return usedReturn(trace, 6, null);
      }
      // fresh() runs before w.last is read, so a missing window short-circuits safely. Each peer
      // needs a sample past the applied barrier, and SETTLE_NS must have passed since application.
      for (Peer p : peers) { Window w = windows.get(p.id); usedPeer(trace, 2, p, w);
        boolean newObserved = recordBit(trace, 18, p.eligible) && recordBit(trace, 19, fresh(w, nowNs))
            && !recordBit(trace, 29, w.last.ptsUs <= pending.barrierUs)
            && !recordBit(trace, 30, nowNs - pending.appliedNs < SETTLE_NS);
        if (!newObserved) { reason = "new-point-not-observed"; return usedReturn(trace, 7, null); } }
      usedGlobal(trace);
      // The pending proposal is cleared but the lease stays, keeping pacing in force until release
      // or expiry.
      pending = null; windows.clear(); reason = "new-point-observed";
      return usedReturn(trace, 8, null);
    }
    // Same settling test against the working point; unlike the pending phase, success falls
    // through to growth detection in the same call.
    if (recordBit(trace, 31, pointWaiting)) {
      if (recordBit(trace, 32, nowNs - pointAtNs >= TTL_NS)) { pointWaiting = false; windows.clear();
        reason = "working-point-timeout"; return usedReturn(trace, 9, null); }
      for (Peer p : peers) { Window w = windows.get(p.id); usedPeer(trace, 3, p, w);
        boolean newObserved = recordBit(trace, 18, p.eligible) && recordBit(trace, 19, fresh(w, nowNs))
            && !recordBit(trace, 33, w.last.ptsUs <= pointBarrierUs)
            && !recordBit(trace, 34, nowNs - pointAtNs < SETTLE_NS);
        if (!newObserved) {
          reason = "new-actual-point-not-observed";
          return usedReturn(trace, 10, null);
        }
      }
      usedGlobal(trace);
      pointWaiting = false; reason = "actual-working-point-observed";
    }
    // groups maps each peer group to {members, members grown}; minRx and maxTx gather the rates
    // that set the proposal.
    Map<String, int[]> groups = new HashMap<>(); int growing = 0, minRx = Integer.MAX_VALUE, maxTx = 0;
    Boolean targetScope = null;
    double bestRatio = Double.POSITIVE_INFINITY;
    for (Peer p : peers) { Window w = windows.get(p.id); usedPeer(trace, 4, p, w);
      if (!recordBit(trace, 18, p.eligible) || !recordBit(trace, 19, fresh(w, nowNs))) {
        reason = "unknown-current-peer"; return usedReturn(trace, 11, null); }
      boolean target = w.targetCounterDomain != null;
      // Target-scoped and plain windows cannot be mixed in one decision.
      if (targetScope != null && targetScope != target) { reason = "mixed-wire-scope-unknown";
        return usedReturn(trace, 11, null); }
      targetScope = target;
      // Growth needs two samples within TTL_NS spanning WINDOW_NS of wire time, a last lower bound
      // above target, and a last lower bound above the first upper bound. With a 200 ms target, a
      // first upper of 260 ms and a last lower of 320 ms count as grown.
      boolean grew = recordBit(trace, 35, w.count >= 2)
          && recordBit(trace, 36, nowNs >= w.firstAt)
          && recordBit(trace, 37, nowNs - w.firstAt <= TTL_NS)
          && recordBit(trace, 38, w.last.wireNs - w.first.wireNs >= WINDOW_NS)
          && recordBit(trace, 39, w.last.lower() > targetMs * 1_000_000L)
          && recordBit(trace, 40, w.last.lower() > w.first.upper());
      // Peers in group "unknown" take part in growth but not in group correlation.
      if (recordBit(trace, 41, !"unknown".equals(p.group))) {
        int[] count = groups.computeIfAbsent(p.group, ignored -> new int[2]); count[0]++;
        if (grew) count[1]++; }
      if (!recordBit(trace, 42, grew)) continue;
      long rxSpanNs = w.last.wireNs - w.first.wireNs, txSpanNs = w.lastAt - w.firstAt;
      long rxBytes = w.last.wireBytes - w.first.wireBytes;
      usedRates(trace, rxSpanNs, txSpanNs, rxBytes, Long.MIN_VALUE, Long.MIN_VALUE);
      // A grown peer without positive byte and time spans ends the evaluation instead of being
      // skipped.
      if (recordBit(trace, 43, rxBytes <= 0) || recordBit(trace, 44, rxSpanNs <= 0)
          || recordBit(trace, 45, txSpanNs <= 0) || recordBit(trace, 46, w.firstTx < 0)) {
        reason = "no-wire-evidence"; return usedReturn(trace, 12, null);
      }
      // Bytes*8e6/ns is kbps: 750_000 bytes over 1.5e9 ns gives 4000. tx uses the send-counter
      // delta over the local receipt span.
      int rx = (int) Math.min(Integer.MAX_VALUE, rxBytes * 8_000_000D / rxSpanNs);
      int tx = (int) Math.min(Integer.MAX_VALUE, (w.lastTx - w.firstTx) * 8_000_000D / txSpanNs);
      usedRates(trace, rxSpanNs, txSpanNs, rxBytes, rx, tx);
      if (recordBit(trace, 47, rx <= 0) || recordBit(trace, 48, tx <= 0)) {
        reason = "no-wire-evidence"; return usedReturn(trace, 13, null); }
      // Target scope takes rx and tx together from the peer with the lowest rx/tx ratio, breaking
      // ties by lower rx; otherwise rx and tx are the minimum and maximum over grown peers
      // independently.
      if (target) {
        double ratio = rx / (double) tx;
        if (ratio < bestRatio || (ratio == bestRatio && rx < minRx)) { bestRatio = ratio; minRx = rx; maxTx = tx; }
      } else { minRx = Math.min(minRx, rx); maxTx = Math.max(maxTx, tx); }
      growing++;
    }
    usedGlobal(trace);
    // A group is correlated when more than half its members grew: 2 of 3 gives 4 > 3.
    int correlated = 0; for (int[] count : groups.values()) if (count[1] * 2 > count[0]) correlated++;
    usedSummary(trace, growing, correlated, minRx, maxTx);
    // Partial growth is accepted only with at least two correlated groups and at least 60% of
    // peers growing; 3 of 5 gives 15 >= 15.
    if (recordBit(trace, 49, growing != peers.size())
        && !recordBit(trace, 50,
            correlated >= 2 && growing * 5 >= peers.size() * 3)) {
      reason = "no-common-growth"; return usedReturn(trace, 14, null); }
    // No proposal unless something grew and receive runs below send.
    if (recordBit(trace, 51, growing == 0) || recordBit(trace, 52, minRx >= maxTx)) {
      reason = "no-oversubscription"; return usedReturn(trace, 15, null); }
    // factor is minRx*0.85/maxTx clamped to [0.5, 0.95]; minRx 4000 and maxTx 6000 give 0.567.
    double factor = Math.max(0.5, Math.min(0.95,
        minRx * (PROBE_MARGIN_PERCENT / 100.0) / maxTx));
    // The same inputs give min(5700, 3400), truncated to 3400 and then clamped to 280..8000 kbps.
    int rounded = (int) Math.min(maxTx * 0.95, minRx * (PROBE_MARGIN_PERCENT / 100.0));
    int barrierDerived = Math.max(MIN_PROBE_KBPS, Math.min(MAX_PROBE_KBPS, rounded));
    Action action = new Action(++nextId, nowNs, cohort, epoch, generation,
        barrierDerived, minRx, maxTx, factor);
    // The new action becomes pending, so later calls enter the settling phase, and the health
    // timer restarts.
    if (actions.size() == ACTION_CAPACITY) actions.removeFirst(); actions.addLast(action); pending = action; healthySinceNs = -1L;
    reason = "growth-wire-probe";
    return usedReturn(trace, 16, action);
  }

  /**
   * Returns its input unchanged, so each condition evaluates the same with or without a trace.
   */
  private static boolean recordBit(MediaAgeUsedTrace.Event trace, int bit,
      boolean value) {
    if (trace != null) trace.bit(bit, value); return value;
  }
  private static void usedExit(MediaAgeUsedTrace.Event trace, int id) {
    if (trace != null) trace.exit = id;
  }
  private static Action usedReturn(MediaAgeUsedTrace.Event trace, int id, Action action) {
    usedExit(trace, id); return action;
  }
  private static void usedGlobal(MediaAgeUsedTrace.Event trace) {
    if (trace != null) trace.global();
  }
  private static MediaAgeUsedTrace.WindowSnapshot usedWindow(Window w) {
    return w == null ? null : new MediaAgeUsedTrace.WindowSnapshot(
        w.first, w.last, w.firstTx, w.lastTx, w.firstAt, w.lastAt, w.count);
  }
  /**
   * A tracing failure marks the event incomplete and clears its current peer, so usedRates then
   * skips writing.
   */
  private static void usedPeer(MediaAgeUsedTrace.Event trace, int category,
      Peer peer, Window w) {
    if (trace == null) return;
    try { trace.peer(category, peer, usedWindow(w));
    } catch (RuntimeException | OutOfMemoryError failure) {
      trace.missing = true; trace.current = null;
    }
  }
  private static void usedRates(MediaAgeUsedTrace.Event trace, long rxSpanNs,
      long txSpanNs, long rxBytes, long rxKbps, long txKbps) {
    if (trace != null && trace.current != null) {
      trace.current.rxSpan = rxSpanNs; trace.current.txSpan = txSpanNs;
      trace.current.rxBytes = rxBytes; trace.current.rxKbps = rxKbps;
      trace.current.txKbps = txKbps;
    }
  }
  private static void usedSummary(MediaAgeUsedTrace.Event trace, int growing,
      int correlated, int rxKbps, int txKbps) {
    if (trace != null) { trace.growing = growing; trace.affected = correlated;
      trace.rx = rxKbps; trace.send = txKbps; }
  }
  /**
   * Flattens controller, pending and lease state into one array, with -1 for fields of an absent
   * pending action.
   */
  private long[] usedState() {
    PacingLease lease = currentPacingLease; Action current = pending;
    return new long[] { session, cohort, epoch, generation, pointId, pointBarrierUs,
        pointAtNs, pointActualKbps, pointWaiting ? 1 : 0, expiryNs, healthySinceNs,
        current == null ? -1 : current.id, current == null ? -1 : current.atNs,
        current == null ? -1 : current.barrierUs,
        current == null ? -1 : current.appliedNs,
        current == null ? -1 : current.rejected ? 1 : 0,
        current == null ? -1 : current.supersededByPoint,
        lease.sourceSession, lease.cohort, lease.epoch, lease.generation,
        lease.kbps, lease.expiresNs, observations, overwritten };
  }
  /**
   * Returns null when tracing is off, counting a missing trace object, and also when building the
   * event fails; the policy then runs untraced. At most 64 peers are copied, with truncation
   * flagged.
   */
  private MediaAgeUsedTrace.Event beginUsed(int category, long nowNs, long tx,
      String id, Sample sample, List<Peer> peers, boolean active, int targetMs,
      boolean healthyObservation) {
    if (!usedEnabled) return null;
    MediaAgeUsedTrace owned = usedTrace;
    if (owned == null) { usedInitMissing++; return null; }
    try {
      MediaAgeUsedTrace.Event trace = owned.begin(category, nowNs, tx, id, sample,
          peers == null ? 0 : peers.size(), active, targetMs, healthyObservation);
      trace.before = usedState(); trace.reasonBefore = reason;
      if (category == 1) trace.observeWindow = usedWindow(windows.get(id));
      if (peers != null) { int count = Math.min(64, peers.size());
        trace.peerInputs = new Peer[count];
        for (int index = 0; index < count; index++) trace.peerInputs[index] = peers.get(index);
        if (count != peers.size()) trace.missing = true; }
      trace.inputEnd = System.nanoTime();
      return trace;
    } catch (RuntimeException | LinkageError | OutOfMemoryError catastrophic) {
      owned.missing++;
      return null;
    }
  }
  /**
   * Records end time, result and post-state; a failure here is counted rather than thrown into the
   * policy.
   */
  private void finishUsed(MediaAgeUsedTrace.Event trace, Action result) {
    if (trace == null) return;
    try { trace.policyEnd = System.nanoTime(); trace.result = result;
      trace.after = usedState();
      if (trace.kind == 1) trace.observeWindowAfter = usedWindow(windows.get(trace.observeId));
      trace.reasonAfter = reason; usedTrace.append(trace);
    } catch (RuntimeException | OutOfMemoryError tracingCatastrophe) {
      usedTrace.missing++;
    }
  }
  void dumpUsedTrace(PrintWriter writer) {
    synchronized (this) { return; }
  }

  /**
   * Compares the pending id with epoch and generation only; session and cohort are not checked.
   */
  synchronized boolean current(long id, int epoch, int generation) {
    return pending != null && pending.id == id && epoch == this.epoch && generation == this.generation;
  }
  synchronized long debugNativeHoldFreshUntil(Action action, List<Peer> peers, long at) {
    return -1L;
  }

  /**
   * Records no transmit byte count.
   */
  synchronized void applied(long id, long barrierUs, long at, boolean success) { applied(id, barrierUs, at, success, -1L); }

  synchronized void applied(long id, long barrierUs, long at, boolean success,
      long txBytes) {
    // Only the newest action is considered, and its completion time and bytes are stored once,
    // while it is pending or leased.
    Action applied = actions.peekLast(); if (applied != null && applied.id == id
        && (pending == applied || pacingAction == applied) && applied.completionNs < 0) {
      applied.completionNs = at; applied.completionTxBytes = txBytes; }
    // Once a working point has superseded the action, its completion changes nothing else.
    if (applied != null && applied.id == id && applied.supersededByPoint > 0) return;
    // A failed application rejects the action regardless of context and drops the lease if this
    // action holds it.
    if (!success && applied != null && applied.id == id) { applied.rejected = true; pending = null;
      if (pacingAction == applied) setPacingExpiry(0L); healthySinceNs = -1L;
      windows.clear(); reason = "application-rejected"; return; }
    // Completions for another id or context, or a repeat after success, are ignored.
    if (pending == null || pending.id != id || pending.cohort != cohort
        || pending.epoch != epoch || pending.generation != generation) return;
    if (pending.appliedNs > 0) return;
    // Completion must fall inside the proposal's lifetime.
    if (at < pending.atNs || at >= pending.proposalExpiresNs
        || pending.proposalExpiresNs <= pending.atNs) { pending.rejected = true; pending = null; windows.clear();
      reason = "application-expired"; return; }
    // The lease expires at proposalExpiresNs, TTL_NS after the proposal rather than after
    // application; evaluate refreshes it later.
    pending.barrierUs = barrierUs; pending.appliedNs = at; pacingAction = pending;
    setPacingExpiry(pending.proposalExpiresNs);
    reason = "settling-new-point";
  }

  /**
   * True only for a live proposal in the current context that is unapplied, unrejected,
   * unsuperseded and inside its lifetime.
   */
  synchronized boolean pendingProposal(long nowNs) {
    return pending != null && pending.appliedNs == 0 && !pending.rejected
        && pending.supersededByPoint == 0
        && pending.cohort == cohort && pending.epoch == epoch
        && pending.generation == generation && nowNs >= pending.atNs
        && nowNs < pending.proposalExpiresNs;
  }

  /**
   * The lease is checked against the current context, so a context change silences it even before
   * a new lease is published.
   */
  synchronized int pacingKbps(long nowNs) {
    return currentPacingLease.currentKbps(session, cohort, epoch, generation, nowNs);
  }
  synchronized long expiryNs() { return expiryNs; }
  synchronized boolean ownsAge(long nowNs) { return pacingKbps(nowNs) > 0; }

  /**
   * The wait counts only for TTL_NS from acceptance and not for times before it.
   */
  synchronized boolean waitingForWorkingPoint(long nowNs) {
    return pointWaiting && nowNs >= pointAtNs && nowNs - pointAtNs < TTL_NS;
  }


  /**
   * Actions and samples print oldest first after the summary and working-point lines.
   */
  synchronized void dump(PrintWriter writer) {
    writer.println("mediaAgeProposalWire scope=cumulative-source-udp-CONFIG-video-FEC-header snapshots=non-atomic-at-action-and-completion debtRepayment=NOT_PROVEN");
    writer.println("mediaAgeControl enabled=true reason=" + reason + " observations=" + observations
        + " sampleCapacity=" + sampleCapacity
        + " sampleOverwritten=" + overwritten + " actions=" + nextId + " healthySinceNs=" + healthySinceNs
        + " pacingExpiryNs=" + expiryNs + " barrierPtsUs=" + (pending == null ? -1L : pending.barrierUs));
    writer.println("mediaAgeWorkingPoint session=" + session + " cohort=" + cohort + " epoch=" + epoch + " generation=" + generation
        + " id=" + pointId + " barrierPtsUs=" + pointBarrierUs + " actualKbps=" + pointActualKbps
        + " acceptedNs=" + pointAtNs + " waiting=" + pointWaiting);
    for (Action a : actions) {
      writer.println("FlexGo media_age_action {\"id\":" + a.id + ",\"at_ns\":" + a.atNs + ",\"epoch\":" + a.epoch
          + ",\"generation\":" + a.generation + ",\"cohort\":" + a.cohort
          + ",\"factor\":" + a.factor + ",\"rx_kbps\":" + a.rxKbps + ",\"tx_kbps\":" + a.txKbps
          + ",\"pacing_kbps\":" + a.pacingKbps
          + ",\"barrier_pts_us\":" + a.barrierUs + ",\"applied_ns\":" + a.appliedNs + ",\"rejected\":"
          + a.rejected + ",\"superseded_by_point\":" + a.supersededByPoint
          + ",\"proposal_expires_ns\":" + a.proposalExpiresNs
          + ",\"proposal_tx_bytes\":" + a.proposalTxBytes
          + ",\"completion_tx_bytes\":" + a.completionTxBytes + ",\"completion_ns\":" + a.completionNs + "}");
    }
    for (String sample : samples) writer.println("FlexGo media_age_sample " + sample);
  }
}
