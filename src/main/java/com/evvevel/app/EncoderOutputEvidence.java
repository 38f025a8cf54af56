/*
 * Pairs encoder input submissions with encoder outputs and records evidence that a buffer can
 * later be checked against. A Ledger reserves one Submission per strictly increasing input PTS. It
 * bounds them by capacity, evicting the oldest first. output() removes or looks up the submission
 * for an output PTS and wraps it in an Observation. Every submission of one ledger shares a
 * Lineage flag that close() clears, and each submission's swap outcome is settled by finishSwap.
 * Observation.inspectCodecBufferOnly re-checks identity, digest, PTS, key flag, producer, codec
 * and config before reporting a match.
 */
package com.evvevel.app;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Evidence for encoder submissions and outputs. It does not claim producer
 * attribution; fanout admission is always rejected.
 */
final class EncoderOutputEvidence {
  /**
   * Output flag bits tested by Ledger.output; KEY is the only bit an eligible output may carry.
   */
  static final int KEY = 1;
  static final int CONFIG = 1 << 1;
  static final int EOS = 1 << 2;
  static final int PARTIAL = 1 << 3;
  /**
   * Configs over 65536 bytes are refused by reserve and are not copied by Observation.
   */
  private static final int MAX_CONFIG_BYTES = 64 * 1024;
  interface Sink {
    void onCodecBufferObservation(
        String tag, byte[] codecBuffer, boolean key, long contentPtsUs,
        OrdinaryPDeadlineDiagnostic.Producer producer, Observation observation);
  }

  /**
   * Throws only when a sink is claimed but the object is not a Sink; with hasSink false any
   * object, null included, passes.
   */
  static void requireExplicitSink(boolean hasSink, Object sink) {
    if (hasSink && !(sink instanceof Sink)) {
      throw new IllegalStateException(
          "codec observation requires an explicit diagnostic listener");
    }
  }

  enum CodecBufferStatus { MATCHES_CODEC_BUFFER_ONLY, UNPROVEN }
  enum FanoutAdmission { REJECT_MISSING_SERVER_GENERATION_AND_AVC_IDR_PROOF }

  /**
   * Tracks input submissions by PTS and pairs encoder outputs with them.
   * Out-of-order input PTS, EOS/config output flags, or an empty buffer while
   * a partial frame is pending close the ledger and invalidate all submissions.
   */
  static final class Ledger {
    private final int capacity;
    private final LinkedHashMap<Long, Submission> inputs = new LinkedHashMap<>();
    private final Lineage lineage = new Lineage();
    private long evictions;
    private long lastInputPtsUs;
    private boolean poisoned;
    private boolean partialPending;
    Ledger(int capacity) {
      if (capacity <= 0) throw new IllegalArgumentException();
      this.capacity = capacity;
    }
    synchronized Submission reserve(long contentPtsUs,
        OrdinaryPDeadlineDiagnostic.Producer producer, Object encoder,
        Object tier, Object codec, byte[] config) {
      // Nonpositive PTS or a closed ledger yields null without touching state.
      if (contentPtsUs <= 0 || poisoned) return null;
      // An equal or lower PTS poisons the whole ledger; after 1000, reserving 1000 again closes
      // it.
      if (contentPtsUs <= lastInputPtsUs) { close(); return null; }
      // Advanced before the producer checks, so a rejected reservation still raises the ordering
      // floor.
      lastInputPtsUs = contentPtsUs;
      // Encoder, tier, codec and config are compared by reference, not content, against the
      // producer's fields.
      if (producer == null || producer.retired || producer.encoder != encoder ||
          producer.tier != tier || producer.codec != codec ||
          producer.config != config ||
          config == null || config.length == 0 || config.length > MAX_CONFIG_BYTES) {
        return null;
      }
      // LinkedHashMap insertion order makes the first key the oldest; with capacity 2 holding PTS
      // 10 and 20, reserving 30 evicts 10 and counts one eviction.
      while (inputs.size() >= capacity) {
        Submission oldest = inputs.remove(inputs.keySet().iterator().next());
        if (oldest != null) { oldest.evicted = true; evictions++; }
      }
      Submission reservation =
          new Submission(contentPtsUs, producer, codec, config, lineage);
      inputs.put(contentPtsUs, reservation);
      return reservation;
    }
    Observation output(byte[] codecOutputBuffer,
        long contentPtsUs, int outputFlags,
        OrdinaryPDeadlineDiagnostic.Producer callbackProducer,
        Object callbackCodec, byte[] callbackConfig) {
      Submission submission;
      boolean eligible;
      synchronized (this) {
        // EOS or CONFIG, or a null or empty buffer while a partial frame is pending or flagged,
        // closes the ledger and returns null.
        if ((outputFlags & (EOS | CONFIG)) != 0 ||
            ((codecOutputBuffer == null || codecOutputBuffer.length == 0) &&
             (partialPending || (outputFlags & PARTIAL) != 0))) {
          close();
          return null;
        }
        // Captured before the update so the output that ends a partial run is itself ineligible.
        boolean priorPartialPending = partialPending;
        if ((outputFlags & PARTIAL) != 0) {
          partialPending = true;
        } else if (priorPartialPending) {
          partialPending = false;
        }
        // Eligible only for a complete output, not following a partial, carrying no flag but KEY,
        // with a non-empty buffer, from an open ledger.
        eligible = !poisoned && !priorPartialPending &&
            (outputFlags & PARTIAL) == 0 &&
            (outputFlags & ~KEY) == 0 && codecOutputBuffer != null &&
            codecOutputBuffer.length > 0;
        // A complete (non-partial) output consumes its submission.
        submission = (outputFlags & PARTIAL) == 0 ? inputs.remove(contentPtsUs)
            : inputs.get(contentPtsUs);
      }
      // Built outside the monitor; submission is null when no reservation holds this PTS, for
      // example after eviction.
      return codecOutputBuffer == null || codecOutputBuffer.length == 0 ||
             (outputFlags & CONFIG) != 0
          ? null
          : new Observation(codecOutputBuffer, submission,
              callbackProducer, callbackCodec, callbackConfig,
              contentPtsUs, outputFlags, eligible);
    }
    /**
     * Irreversible: clearing the shared lineage makes every outstanding Submission fail mayObserve
     * and stillValid.
     */
    synchronized void close() {
      poisoned = true;
      lineage.live = false;
      inputs.clear();
    }
    synchronized long evictions() { return evictions; }
  }

  /**
   * Shared by all submissions of one ledger; volatile so checks outside the ledger monitor see
   * close().
   */
  private static final class Lineage { volatile boolean live = true; }

  /** One reserved input; valid only after exactly one successful swap. */
  static final class Submission {
    final long ptsUs;
    final OrdinaryPDeadlineDiagnostic.Producer producer;
    final Object codec;
    final byte[] configRef;
    final byte[] configCopy;
    final Lineage lineage;
    /**
     * 0 means pending, 1 succeeded, -1 failed.
     */
    private volatile int swapState;
    private volatile boolean evicted;
    private Submission(long ptsUs, OrdinaryPDeadlineDiagnostic.Producer producer,
        Object codec, byte[] config, Lineage lineage) {
      this.ptsUs = ptsUs; this.producer = producer; this.codec = codec; configRef = config;
      // The snapshot lets later checks detect mutation of the shared config array's content.
      configCopy = config.clone();
      this.lineage = lineage;
    }
    synchronized void finishSwap(boolean success) {
      // A repeated completion makes the outcome ambiguous, so it fails.
      if (swapState != 0) {
        swapState = -1;
        return;
      }
      // On the first completion, true gives 1 and false gives -1.
      swapState = success ? 1 : -1;
    }
    boolean swapSucceeded() { return swapState == 1; }
    boolean swapPending() { return swapState == 0; }
    /**
     * True while the swap is pending or succeeded; stillValid additionally demands success.
     */
    boolean mayObserve() { return lineage.live && !evicted && swapState >= 0; }
    boolean stillValid() {
      return lineage.live && !evicted && swapState == 1;
    }
  }

  static final class Observation {
    /**
     * Held weakly so the observation does not keep the buffer alive; once collected, get() returns
     * null and inspection yields UNPROVEN.
     */
    private final WeakReference<byte[]> output;
    private final Submission input;
    private final OrdinaryPDeadlineDiagnostic.Producer callbackProducer;
    private final Object callbackCodec;
    private final byte[] callbackConfig;
    private final boolean callbackProducerLive;
    private final byte[] callbackConfigCopy;
    final long ptsUs; final int outputFlags;
    private final boolean standaloneByFlags;
    private final byte[] digest;
    private Observation(byte[] codecOutputBuffer, Submission in,
        OrdinaryPDeadlineDiagnostic.Producer producer, Object codec,
        byte[] config, long ptsUs, int flags, boolean standaloneByFlags) {
      output = new WeakReference<>(codecOutputBuffer);
      input = in;
      callbackProducer = producer;
      callbackCodec = codec;
      callbackConfig = config;
      // Liveness is captured now; inspection requires both this snapshot and the current producer
      // to be unretired.
      callbackProducerLive = producer != null && !producer.retired;
      // A null or oversized callback config gives a null copy, which cannot equal the always
      // non-null submission copy.
      callbackConfigCopy = config == null || config.length > MAX_CONFIG_BYTES
          ? null : config.clone();
      this.ptsUs = ptsUs;
      outputFlags = flags;
      this.standaloneByFlags = standaloneByFlags;
      // Only eligible outputs with a matching submission get a digest; a null digest makes
      // inspection UNPROVEN.
      digest = standaloneByFlags && in != null
          ? sha256(codecOutputBuffer) : null;
    }
    /**
     * Checks object identity plus content stability: the same output buffer
     * with an unchanged digest, matching PTS and key flag, and the same live
     * producer, codec and unmodified config as the submission. Anything else
     * is UNPROVEN.
     */
    CodecBufferStatus inspectCodecBufferOnly(byte[] codecOutputBuffer,
        boolean key, long contentPtsUs,
        OrdinaryPDeadlineDiagnostic.Producer producer) {
      // Short-circuiting means the buffer is rehashed only after the identity checks pass; the
      // rehash detects content changes since construction.
      return codecOutputBuffer != null && output.get() == codecOutputBuffer &&
          input != null && input.stillValid() && standaloneByFlags &&
          digest != null && MessageDigest.isEqual(digest,
              sha256(codecOutputBuffer)) &&
          contentPtsUs == ptsUs && contentPtsUs == input.ptsUs &&
          key == ((outputFlags & KEY) != 0) &&
          producer != null && producer == input.producer &&
          producer == callbackProducer && callbackProducerLive &&
          !producer.retired &&
          producer.codec == input.codec && callbackCodec == input.codec &&
          producer.config == input.configRef && callbackConfig == input.configRef &&
          Arrays.equals(input.configCopy, callbackConfigCopy) &&
          Arrays.equals(input.configCopy, input.configRef)
          ? CodecBufferStatus.MATCHES_CODEC_BUFFER_ONLY
          : CodecBufferStatus.UNPROVEN;
    }
    /** Always rejected. */
    FanoutAdmission fanoutAdmission() {
      return FanoutAdmission.REJECT_MISSING_SERVER_GENERATION_AND_AVC_IDR_PROOF;
    }
    /**
     * False when no submission was matched.
     */
    boolean swapPending() { return input != null && input.swapPending(); }
    /** Copy of the submitted config, for diagnostics only. */
    byte[] diagnosticConfigSnapshotWithoutAuthority() {
      // A fresh clone per call keeps callers from altering the stored snapshot.
      return input == null ? null : input.configCopy.clone();
    }
  }

  /**
   * Each call uses a new MessageDigest instance, so no digest state is shared between threads; a
   * missing SHA-256 provider surfaces as IllegalStateException.
   */
  private static byte[] sha256(byte[] value) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(value);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
  /**
   * Static holder; never instantiated.
   */
  private EncoderOutputEvidence() {}
}
