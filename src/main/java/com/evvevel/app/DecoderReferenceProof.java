/*
 * Carries proof that a decoder has actually emitted output from a known key frame, checking bounds
 * and clocks at both ends. Rx records each dequeued output under a lock, anchoring on key frames
 * and raising a token on every reset. Its snapshot turns that state into an immutable Event, which
 * toJson writes and read parses back, returning null on any bad field. Source.accept then checks
 * the Event against the expected session, epoch and key, clock freshness and the last accepted
 * token, and publishes the result through a volatile field that readers take without locking. A
 * separate static flag stages one viewer request for a single later consume.
 */
package com.evvevel.app;

import org.json.JSONException;
import org.json.JSONObject;

// Decoded-reference proof.  Java accepts only actual dequeue output events
// whose source PTS and clock are proven.  It does not claim Surface present.
final class DecoderReferenceProof {
  /**
   * Must equal the version field of a report; read refuses any other value.
   */
  static final int VERSION = 1;
  /**
   * 2^53 − 1, the largest source session read accepts.
   */
  static final long MAX_SESSION = (1L << 53) - 1L;
  static final int MAX_GENERATION = 1_000_000;
  /**
   * Upper bounds read applies to PTS microseconds and to the token and nanosecond times; offsets
   * must also lie within plus or minus MAX_NS.
   */
  static final long MAX_PTS_US = 4_000_000_000_000_000L;
  static final long MAX_NS = 4_000_000_000_000_000_000L;
  /**
   * Freshness budget in clockFailureAt: the mapped age of the latest output may not exceed this
   * minus the sample's uncertainty.
   */
  static final long FRESH_NS = 2_500_000_000L;
  static final long MAX_RTT_NS = 2_000_000_000L;
  static final long MAX_UNCERTAINTY_NS = 250_000_000L;
  /**
   * A clock sample must be taken less than 30 seconds before the latest output it is attached to.
   */
  static final long CLOCK_WINDOW_NS = 30_000_000_000L;
  static final int MAX_CLOCK_ID = 96;
  /**
   * Result codes returned by Source.accept and labelled by reason; 0 also serves as
   * clockFailureAt's pass value, so clock checks compare against zero.
   */
  static final int ACCEPT_KEY = 0;
  static final int ACCEPT_AU = 1;
  static final int DUPLICATE = 2;
  static final int REJECT_FENCE = 3;
  static final int REJECT_IDENTITY = 4;
  static final int REJECT_KEY = 5;
  static final int REJECT_CLOCK = 6;
  static final int REJECT_STALE = 7;
  static final int REJECT_BOUNDS = 8;
  static final int REJECT_CONTINUITY = 9;

  /**
   * Immutable report of one decoder state: the key frame anchoring it, the latest output since,
   * and the clock sample used to map output time onto the caller's clock.
   */
  static final class Event {
    final long sourceSession;
    final int epoch;
    final long token;
    final int configGeneration;
    final int referenceGeneration;
    final int backendGeneration;
    final String clockId;
    final int keySequence;
    final long keyPtsUs;
    final long keyOutputNs;
    final int latestSequence;
    final long latestPtsUs;
    final long latestOutputNs;
    final boolean clockValid;
    final long clockSampledAtNs;
    final long clockOffsetNs;
    final long clockRttNs;
    final long clockUncertaintyNs;
    final long clockAgeNs;

    /**
     * Stores every field as given without checks; read and Source.accept do the validation.
     */
    Event(long sourceSession,
          int epoch,
          long token,
          int configGeneration,
          int referenceGeneration,
          int backendGeneration,
          String clockId,
          int keySequence,
          long keyPtsUs,
          long keyOutputNs,
          int latestSequence,
          long latestPtsUs,
          long latestOutputNs,
          boolean clockValid,
          long clockSampledAtNs,
          long clockOffsetNs,
          long clockRttNs,
          long clockUncertaintyNs,
          long clockAgeNs) {
      this.sourceSession = sourceSession;
      this.epoch = epoch;
      this.token = token;
      this.configGeneration = configGeneration;
      this.referenceGeneration = referenceGeneration;
      this.backendGeneration = backendGeneration;
      this.clockId = clockId;
      this.keySequence = keySequence;
      this.keyPtsUs = keyPtsUs;
      this.keyOutputNs = keyOutputNs;
      this.latestSequence = latestSequence;
      this.latestPtsUs = latestPtsUs;
      this.latestOutputNs = latestOutputNs;
      this.clockValid = clockValid;
      this.clockSampledAtNs = clockSampledAtNs;
      this.clockOffsetNs = clockOffsetNs;
      this.clockRttNs = clockRttNs;
      this.clockUncertaintyNs = clockUncertaintyNs;
      this.clockAgeNs = clockAgeNs;
    }

    /**
     * Matches on session, epoch and the key frame's sequence and PTS, ignoring generations and
     * token.
     */
    boolean matches(long sid, int expectedEpoch, int keySeq, long keyPts) {
      return sourceSession == sid && epoch == expectedEpoch && keySequence == keySeq
          && keyPtsUs == keyPts;
    }

    // Matches the source session, epoch and config/reference/backend generation tuple.
    boolean matches(long sid,
                    int expectedEpoch,
                    int configGen,
                    int referenceGen,
                    int backendGen) {
      return sourceSession == sid && epoch == expectedEpoch
          && configGeneration == configGen && referenceGeneration == referenceGen
          && backendGeneration == backendGen;
    }

    /**
     * True only when clockFailureAt finds no failure at the given monotonic time.
     */
    boolean freshAt(long clockNs) {
      return clockFailureAt(clockNs) == 0;
    }

    // Returns 0 when actual clock math accepts the sample, otherwise the code
    // of the check that rejected it: REJECT_CLOCK for invalid or stale clock
    // data, REJECT_BOUNDS when the offset arithmetic overflows.
    int clockFailureAt(long clockNs) {
      // The stored age must equal latestOutputNs minus the sample time exactly, so a snapshot
      // carrying age -1, or a sample taken after the output, fails here.
      if (!clockValid || clockSampledAtNs <= 0L || clockSampledAtNs > latestOutputNs
          || clockAgeNs != latestOutputNs - clockSampledAtNs
          || clockAgeNs < 0L || clockAgeNs >= CLOCK_WINDOW_NS
          || clockRttNs < 0L || clockRttNs > MAX_RTT_NS
          || clockUncertaintyNs < 0L || clockUncertaintyNs > MAX_UNCERTAINTY_NS) {
        return REJECT_CLOCK;
      }
      // Example: latestOutputNs 10_000_000_000 plus offset 500_000_000 maps to 10_500_000_000; at
      // clockNs 11_000_000_000 the age is 500_000_000, and with 100_000_000 uncertainty the
      // allowed range is -101_000_000 to 2_400_000_000, so the sample passes.
      long offsetMapped;
      // Exact arithmetic turns overflow into REJECT_BOUNDS instead of a wrapped age that could
      // land inside the window.
      try {
        offsetMapped = Math.addExact(latestOutputNs, clockOffsetNs);
      } catch (ArithmeticException exact) {
        return REJECT_BOUNDS;
      }
      long sourceAge;
      try {
        sourceAge = Math.subtractExact(clockNs, offsetMapped);
      } catch (ArithmeticException exact) {
        return REJECT_BOUNDS;
      }
      // Lets the age be negative by at most the uncertainty plus one millisecond, and shrinks the
      // budget by the uncertainty, so a less certain sample must be fresher.
      if (sourceAge < -clockUncertaintyNs - 1_000_000L
          || sourceAge > FRESH_NS - clockUncertaintyNs) {
        return REJECT_CLOCK;
      }
      return 0;
    }

    /**
     * Writes every field under the key read expects, plus three fixed marker strings that read
     * requires verbatim; the token goes out as proof_token.
     */
    JSONObject toJson() throws JSONException {
      return new JSONObject()
          .put("version", VERSION)
          .put("source_session", sourceSession)
          .put("epoch", epoch)
          .put("proof_token", token)
          .put("config_generation", configGeneration)
          .put("reference_generation", referenceGeneration)
          .put("backend_generation", backendGeneration)
          .put("clock_id", clockId)
          .put("key_sequence", keySequence)
          .put("key_source_pts_us", keyPtsUs)
          .put("key_output_ns", keyOutputNs)
          .put("latest_sequence", latestSequence)
          .put("latest_source_pts_us", latestPtsUs)
          .put("latest_output_ns", latestOutputNs)
          .put("clock_valid", clockValid)
          .put("clock_sampled_ns", clockSampledAtNs)
          .put("clock_offset_ns", clockOffsetNs)
          .put("clock_rtt_ns", clockRttNs)
          .put("clock_uncertainty_ns", clockUncertaintyNs)
          .put("clock_age_ns", clockAgeNs)
          .put("clock_direction", "source-minus-viewer")
          .put("source", "actual-java-dequeue-output")
          .put("claim", "decoded-reference-not-surface-present");
    }
  }

  /**
   * Maps a result code to a log label; any code outside the ten constants gives rejected-unknown.
   */
  static String reason(int code) {
    switch (code) {
      case ACCEPT_KEY: return "accepted-key-output";
      case ACCEPT_AU: return "accepted-same-generation-au";
      case DUPLICATE: return "duplicate-not-fresh";
      case REJECT_FENCE: return "rejected-explicit-request-fence";
      case REJECT_IDENTITY: return "rejected-source-session-epoch";
      case REJECT_KEY: return "rejected-key-identity";
      case REJECT_CLOCK: return "rejected-clock-freshness";
      case REJECT_STALE: return "rejected-stale-or-aba";
      case REJECT_BOUNDS: return "rejected-numeric-bounds";
      case REJECT_CONTINUITY: return "rejected-generation-continuity";
      default: return "rejected-unknown";
    }
  }

  /**
   * Pairs an accepted event with the monotonic time passed to Source.accept when it was accepted.
   */
  static final class Applied {
    final Event event;
    final long sourceNs;

    Applied(Event event, long sourceNs) {
      this.event = event;
      this.sourceNs = sourceNs;
    }
  }

  /**
   * Consumer-side gate: keeps the last accepted event for token ordering and publishes the usable
   * one for lock-free readers, while counters and codes feed summary.
   */
  static final class Source {
    /**
     * Kept across rejections, so token ordering still applies after usable is withdrawn.
     */
    private Event last;
    /**
     * Volatile so applied and current can read it without the lock; it is replaced whole, never
     * changed in place.
     */
    private volatile Applied usable;
    private long acceptedKeys;
    private long acceptedAus;
    private long duplicates;
    private long rejected;
    private long lastChangedAtNs;
    private long lastObservedAtNs;
    /**
     * Starts as REJECT_IDENTITY, so a summary before any accept reports nothing usable.
     */
    private int lastCode = REJECT_IDENTITY;

    synchronized int accept(Event candidate,
                            long sid,
                            int epoch,
                            int keySequence,
                            long keyPtsUs,
                            boolean explicitRequestFence,
                            long monotonicNs) {
      // Recorded before any check, so rejected attempts also count as observed.
      lastObservedAtNs = monotonicNs;
      // The fence wins over everything, including an otherwise valid candidate.
      if (explicitRequestFence) {
        return reject(REJECT_FENCE);
      }
      if (candidate == null) {
        return reject(REJECT_IDENTITY);
      }
      // Epoch must fit 0..0x7fff, the same range read enforces.
      if (sid < 0L || epoch < 0 || epoch > 0x7fff
          || candidate.sourceSession != sid || candidate.epoch != epoch) {
        return reject(REJECT_IDENTITY);
      }
      if (keySequence <= 0 || keyPtsUs <= 0L
          || candidate.keySequence != keySequence || candidate.keyPtsUs != keyPtsUs) {
        return reject(REJECT_KEY);
      }
      int clockFailure = candidate.clockFailureAt(monotonicNs);
      if (clockFailure != 0) {
        return reject(clockFailure);
      }
      // Token ordering applies only within one clock id; a different clock id goes straight to
      // acceptance as a new key.
      Event previous = last;
      if (previous != null && previous.clockId.equals(candidate.clockId)) {
        // Rx raises the token on every reset, so a lower token under the same clock is older than
        // the accepted state.
        if (candidate.token < previous.token) {
          return reject(REJECT_STALE);
        }
        if (candidate.token == previous.token) {
          // An exact repeat counts as a duplicate and, unlike a rejection, leaves usable in place
          // and lastChangedAtNs unchanged.
          if (sameIdentity(previous, candidate)) {
            duplicates++;
            lastCode = DUPLICATE;
            return DUPLICATE;
          }
          // With the same token, latest output moving backwards in sequence or time is stale.
          if (candidate.latestSequence < previous.latestSequence
              || candidate.latestOutputNs < previous.latestOutputNs) {
            return reject(REJECT_STALE);
          }
          // The same token and key under a different generation tuple is a
          // continuity break, so fail closed.
          if (previous.keySequence == candidate.keySequence
              && previous.keyPtsUs == candidate.keyPtsUs
              && (previous.configGeneration != candidate.configGeneration
                  || previous.referenceGeneration != candidate.referenceGeneration
                  || previous.backendGeneration != candidate.backendGeneration)) {
            return reject(REJECT_CONTINUITY);
          }
        }
      }
      // Example: previous key seq 5 PTS 1000 and candidate key seq 5 PTS 1000 on the same clock
      // give ACCEPT_AU; key seq 6 or another clock id gives ACCEPT_KEY, as does the first accept.
      boolean keyChanged = previous == null
          || previous.keySequence != candidate.keySequence
          || previous.keyPtsUs != candidate.keyPtsUs
          || !previous.clockId.equals(candidate.clockId);
      last = candidate;
      // A new Applied object lets readers see event and acceptance time together in one volatile
      // read.
      usable = new Applied(candidate, monotonicNs);
      lastChangedAtNs = monotonicNs;
      lastCode = keyChanged ? ACCEPT_KEY : ACCEPT_AU;
      if (keyChanged) {
        acceptedKeys++;
      } else {
        acceptedAus++;
      }
      return keyChanged ? ACCEPT_KEY : ACCEPT_AU;
    }

    /**
     * Counts an unparseable report as an identity rejection, withdrawing usable.
     */
    synchronized void malformed() {
      reject(REJECT_IDENTITY);
    }

    /**
     * Callers hold the Source lock; last is left in place.
     */
    private int reject(int code) {
      // Any rejection withdraws the usable snapshot immediately.
      usable = null;
      rejected++;
      lastCode = code;
      return code;
    }

    /**
     * Full equality of generations, clock, token, key and latest fields; session and epoch were
     * already matched by accept.
     */
    private static boolean sameIdentity(Event a, Event b) {
      return a.configGeneration == b.configGeneration
          && a.referenceGeneration == b.referenceGeneration
          && a.backendGeneration == b.backendGeneration
          && a.clockId.equals(b.clockId) && a.token == b.token
          && a.keySequence == b.keySequence && a.keyPtsUs == b.keyPtsUs
          && a.latestSequence == b.latestSequence && a.latestPtsUs == b.latestPtsUs
          && a.latestOutputNs == b.latestOutputNs;
    }

    /**
     * Lock-free; returns null after any rejection until the next accept.
     */
    Applied applied() {
      return usable;
    }

    Event current() {
      // Reads the volatile once so the null check and the dereference see the same snapshot.
      Applied applied = usable;
      return applied == null ? null : applied.event;
    }

    synchronized int lastCode() {
      return lastCode;
    }

    synchronized long lastChangedAtNs() {
      return lastChangedAtNs;
    }

    synchronized long lastObservedAtNs() {
      return lastObservedAtNs;
    }

    /**
     * Event fields print as -1, UNKNOWN or 0 while nothing is usable.
     */
    synchronized String summary() {
      Event e = current();
      return "code=" + lastCode + '/' + reason(lastCode)
          + " keys=" + acceptedKeys + " aus=" + acceptedAus
          + " duplicates=" + duplicates
          + " rejected=" + rejected
          + " observedNs=" + lastObservedAtNs
          + " changedNs=" + lastChangedAtNs
          + " applied=" + (e != null) + " sid=" + (e == null ? -1L : e.sourceSession)
          + " epoch=" + (e == null ? -1 : e.epoch)
          + " keySeq=" + (e == null ? -1 : e.keySequence)
          + " keyPtsUs=" + (e == null ? -1L : e.keyPtsUs)
          + " latestSeq=" + (e == null ? -1 : e.latestSequence)
          + " latestPtsUs=" + (e == null ? -1L : e.latestPtsUs)
          + " outputNs=" + (e == null ? -1L : e.latestOutputNs)
          + " proofToken=" + (e == null ? -1L : e.token)
          + " clock=" + (e == null ? "UNKNOWN" : e.clockId)
          + " offsetNs=" + (e == null ? 0L : e.clockOffsetNs);
    }
  }

  /**
   * Null means nothing is staged; otherwise holds the last staged request.
   */
  private static Boolean nextViewer;

  // Stages the next viewer request; refused unless the caller owns the stage.
  static synchronized boolean stageNextViewer(boolean requested,
                                              boolean fullscreenOwned) {
    // A refused stage leaves any earlier staged value in place.
    if (!fullscreenOwned) {
      return false;
    }
    nextViewer = requested;
    return true;
  }

  // Consumes the staged value exactly once; it is cleared either way.
  static synchronized boolean consumeNextViewer(boolean allowServerMinPts) {
    Boolean staged = nextViewer;
    nextViewer = null;
    // True only when the caller allows it and true was staged; a staged false or nothing gives
    // false.
    return allowServerMinPts && Boolean.TRUE.equals(staged);
  }

  static synchronized void clearViewerStage() {
    nextViewer = null;
  }

  /**
   * Parses a report into an Event, returning null for any missing, mistyped, out-of-range or
   * inconsistent field; a parsed event always has clockValid true.
   */
  static Event read(JSONObject report) {
    if (report == null) return null;
    try {
      // A missing or non-integer version throws inside exactInt and ends in the catch below as
      // null.
      if (exactInt(report, "version") != VERSION) return null;
      if (!"source-minus-viewer".equals(report.opt("clock_direction"))
          || !"actual-java-dequeue-output".equals(report.opt("source"))
          || !"decoded-reference-not-surface-present".equals(report.opt("claim"))) {
        return null;
      }
      long sid = exactLong(report, "source_session");
      int epoch = exactInt(report, "epoch");
      long token = exactLong(report, "proof_token");
      int configGeneration = exactInt(report, "config_generation");
      int referenceGeneration = exactInt(report, "reference_generation");
      int backendGeneration = exactInt(report, "backend_generation");
      Object rawClockId = report.opt("clock_id");
      if (!(rawClockId instanceof String)) return null;
      String clockId = (String) rawClockId;
      int keySeq = exactInt(report, "key_sequence");
      long keyPtsUs = exactLong(report, "key_source_pts_us");
      long keyOutputNs = exactLong(report, "key_output_ns");
      int latestSeq = exactInt(report, "latest_sequence");
      long latestPtsUs = exactLong(report, "latest_source_pts_us");
      long latestOutputNs = exactLong(report, "latest_output_ns");
      // Only a Boolean true passes; a string or a missing field returns null.
      if (!Boolean.TRUE.equals(report.opt("clock_valid"))) return null;
      long clockNs = exactLong(report, "clock_sampled_ns");
      long offset = exactLong(report, "clock_offset_ns");
      long rtt = exactLong(report, "clock_rtt_ns");
      long uncertainty = exactLong(report, "clock_uncertainty_ns");
      long clockAge = exactLong(report, "clock_age_ns");
      // Generations must be 1..MAX_GENERATION and the clock id 1..96 characters.
      if (sid < 0L || sid > MAX_SESSION || epoch < 0 || epoch > 0x7fff
          || token < 0L || token > MAX_NS
          || configGeneration <= 0 || configGeneration > MAX_GENERATION
          || referenceGeneration <= 0 || referenceGeneration > MAX_GENERATION
          || backendGeneration <= 0 || backendGeneration > MAX_GENERATION
          || clockId.isEmpty() || clockId.length() > MAX_CLOCK_ID) return null;
      // The clock id is limited to ASCII letters, digits, hyphen, underscore and dot.
      for (int i = 0; i < clockId.length(); i++) {
        char c = clockId.charAt(i);
        boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
            || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.';
        if (!ok) return null;
      }
      // The key must come at or before the latest output in sequence, PTS and output time, and the
      // clock fields obey the same age, RTT and uncertainty rules as clockFailureAt.
      if (keySeq <= 0 || latestSeq < keySeq
          || keyPtsUs <= 0L || keyPtsUs > MAX_PTS_US
          || latestPtsUs < keyPtsUs || latestPtsUs > MAX_PTS_US
          || keyOutputNs <= 0L || keyOutputNs > MAX_NS
          || latestOutputNs < keyOutputNs || latestOutputNs > MAX_NS
          || clockNs <= 0L || clockNs > latestOutputNs
          || clockAge != latestOutputNs - clockNs
          || clockAge < 0L || clockAge >= CLOCK_WINDOW_NS
          || rtt < 0L || rtt > MAX_RTT_NS
          || uncertainty < 0L || uncertainty > MAX_UNCERTAINTY_NS
          || offset < -MAX_NS || offset > MAX_NS) return null;
      return new Event(sid, epoch, token, configGeneration, referenceGeneration,
          backendGeneration, clockId, keySeq, keyPtsUs, keyOutputNs,
          latestSeq, latestPtsUs, latestOutputNs, true, clockNs, offset,
          rtt, uncertainty, clockAge);
    } catch (RuntimeException malformed) {
      return null;
    }
  }

  // Accept only an exact JSON integer type.
  private static long exactLong(JSONObject report, String key) {
    // opt gives null for a missing key, which fails the type test below and throws.
    Object raw = report.opt(key);
    // A whole number held as Double, BigInteger or String is refused.
    if (!(raw instanceof Byte) && !(raw instanceof Short)
        && !(raw instanceof Integer) && !(raw instanceof Long)) {
      throw new IllegalArgumentException("non-integral " + key);
    }
    return ((Number) raw).longValue();
  }

  private static int exactInt(JSONObject report, String key) {
    // Example: 3_000_000_000 is a valid long but exceeds Integer.MAX_VALUE, so this throws.
    long value = exactLong(report, key);
    if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("integer overflow " + key);
    }
    return (int) value;
  }

  /**
   * Producer-side tracker of decoder outputs: it anchors on a key frame, follows later outputs,
   * and on every clear raises token so that older snapshots can be told apart from current state.
   */
  static final class Rx {
    /**
     * The -1 sentinels together with a null clockId make the first output always count as an
     * identity change.
     */
    private long session = -1L;
    private int epoch = -1;
    private int configGeneration;
    private int referenceGeneration;
    private int backendGeneration;
    /**
     * Raised by each clear and never lowered; a snapshot carries it as its proof token.
     */
    private long token;
    private long resets;
    private boolean anchored;
    private boolean wake;
    private int latestSequence;
    private int keySequence;
    private long latestPtsUs;
    private long latestOutputNs;
    private long keyPtsUs;
    private long keyOutputNs;
    private boolean clockValid;
    private long clockSampledAtNs;
    private long clockOffsetNs;
    private long clockRttNs;
    private long clockUncertaintyNs;
    private String clockId;
    private Object decoderOwner;
    private Object codecOwner;
    private String lastReset = "init";

    synchronized boolean output(long sid,
                                int epochValue,
                                int configGen,
                                int referenceGen,
                                int backendGen,
                                String clock,
                                int sequence,
                                long ptsUs,
                                boolean keyFrame,
                                boolean requestKey,
                                long outputNs,
                                boolean clockIsValid,
                                long sampledAtNs,
                                long offsetNs,
                                long rttNs,
                                long uncertaintyNs) {
      // A new session, epoch or clock clears state and adopts the new identity before the argument
      // checks, so the identity sticks even if this output is then refused.
      if (sid != session || epochValue != epoch || clock == null || !clock.equals(clockId)) {
        clear("identity-change");
        session = sid; epoch = epochValue; clockId = clock;
      }
      if (configGen <= 0 || referenceGen <= 0 || backendGen <= 0
          || sequence <= 0 || ptsUs <= 0L || outputNs <= 0L) return false;
      // A generation change clears only an anchored state; the new generations are stored either
      // way.
      if (anchored && (configGen != configGeneration || referenceGen != referenceGeneration
          || backendGen != backendGeneration)) {
        clear("generation-change");
      }
      configGeneration = configGen; referenceGeneration = referenceGen; backendGeneration = backendGen;
      // A key request drops the anchor and refuses this output until the next key frame.
      if (requestKey) {
        if (anchored) clear("need-key");
        return false;
      }
      // Before anchoring, only a key frame is accepted.
      if (!anchored && !keyFrame) return false;
      // Example: with key PTS 1000 and latest 1200, a non-key output at 1100 is refused; a key
      // frame re-anchors at any PTS.
      if (!keyFrame && (ptsUs < keyPtsUs || ptsUs < latestPtsUs)) return false;
      if (keyFrame) {
        anchored = true; keySequence = sequence; keyPtsUs = ptsUs; keyOutputNs = outputNs;
      }
      latestSequence = sequence; latestPtsUs = ptsUs; latestOutputNs = outputNs;
      // Each recorded output replaces the clock sample, valid or not.
      clockValid = clockIsValid; clockSampledAtNs = sampledAtNs;
      clockOffsetNs = offsetNs; clockRttNs = rttNs; clockUncertaintyNs = uncertaintyNs;
      // True only for a key frame that was recorded.
      return keyFrame;
    }

    synchronized void owner(Object decoderOwner, Object codecOwner) {
      // Owners are compared by reference, and any change clears.
      if (this.decoderOwner != decoderOwner || this.codecOwner != codecOwner) {
        clear("decoder-owner");
        this.decoderOwner = decoderOwner;
        this.codecOwner = codecOwner;
      }
    }

    synchronized void revokeOwner(Object decoderOwner, Object codecOwner) {
      // Takes effect only if both objects still match, so a superseded owner cannot clear a newer
      // one's state; the owners stay stored.
      if (this.decoderOwner == decoderOwner && this.codecOwner == codecOwner) {
        clear("owner-revoked");
      }
    }

    /**
     * True only when the event's token, identity, generations, clock and key all equal the current
     * anchored state under the same owners, so a snapshot taken before any clear fails on token.
     */
    synchronized boolean current(Event expected, Object decoderOwner, Object codecOwner) {
      return anchored && expected != null
          && this.decoderOwner == decoderOwner && this.codecOwner == codecOwner
          && expected.token == token
          && expected.matches(session, epoch, configGeneration,
              referenceGeneration, backendGeneration)
          && expected.clockId.equals(clockId)
          && expected.keySequence == keySequence && expected.keyPtsUs == keyPtsUs;
    }

    synchronized void reset(String reason) {
      clear(reason);
    }

    /**
     * Callers hold the lock; session, epoch, clock id, generations and owners are kept.
     */
    private void clear(String reason) {
      anchored = false; latestSequence = 0; keySequence = 0;
      latestPtsUs = 0L; latestOutputNs = 0L; keyPtsUs = 0L; keyOutputNs = 0L;
      clockValid = false; clockSampledAtNs = 0L; clockOffsetNs = 0L;
      clockRttNs = 0L; clockUncertaintyNs = 0L;
      // Example: token 7 becomes 8, so a snapshot taken at 7 no longer passes current and is older
      // than any event accepted at 8.
      token++; resets++; lastReset = reason == null ? "unknown" : reason;
    }

    /**
     * Returns null until anchored with a known identity; otherwise copies the state under the
     * lock.
     */
    synchronized Event snapshot() {
      if (!anchored || clockId == null || session < 0L || epoch < 0) {
        return null;
      }
      // Age is -1 when no clock sample precedes the latest output.
      long age = clockSampledAtNs > 0L && latestOutputNs >= clockSampledAtNs
          ? latestOutputNs - clockSampledAtNs : -1L;
      return new Event(session, epoch, token, configGeneration, referenceGeneration,
          backendGeneration, clockId, keySequence, keyPtsUs, keyOutputNs,
          latestSequence, latestPtsUs, latestOutputNs, clockValid, clockSampledAtNs,
          clockOffsetNs, clockRttNs, clockUncertaintyNs, age);
    }

    /**
     * Test-and-set: only the first caller after wakeConsumed gets true.
     */
    synchronized boolean wake() {
      if (wake) return false;
      wake = true;
      return true;
    }

    synchronized void wakeConsumed() {
      wake = false;
    }

    synchronized String summary() {
      return "reset=" + lastReset + " resets=" + resets + " token=" + token
          + " anchored=" + anchored + " keySeq=" + keySequence
          + " keyPtsUs=" + keyPtsUs + " latestSeq=" + latestSequence
          + " latestPtsUs=" + latestPtsUs
          + " clock=" + (clockValid ? "valid" : "invalid");
    }
  }

  /**
   * Holder of static members only; it cannot be instantiated.
   */
  private DecoderReferenceProof() {
  }
}
