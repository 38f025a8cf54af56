/*
 * Holds the timing record of one media terminal: its identity and sender-side times are fixed at
 * construction, while five stage timestamps and three status strings are filled in later from any
 * thread. Each stamp setter keeps the first positive value it receives and leaves -1 otherwise,
 * and json() renders the current values as one JSON object with the intervals between consecutive
 * stages. json() may run while stamps are still being set, so it can report a partially filled
 * record.
 */
package com.evvevel.app;

/** Lock-free timing record for one media terminal. */
final class MediaTerminalObservation {
    final long sourceSession;
    final long ptsUs;
    final int epoch;
    final int generation;
    final boolean key;
    final long createdNs;
    final long deadlineNs;
    final long terminalNs;
    final String outcome;
    final long ownerToken;
    final long encoderInstanceNs;
    // Each stamp keeps its first positive value; the check-then-set is not atomic.
    private volatile long offerNs = -1L;
    private volatile long dequeueNs = -1L;
    private volatile long dispatchNs = -1L;
    private volatile long codecEntryNs = -1L;
    private volatile long tierNs = -1L;
    /**
     * Status strings are overwritten freely; the last write wins and the defaults show in json()
     * until then.
     */
    private volatile String state = "CREATED";
    private volatile String serverBinding = "NOT_ATTACHED";
    private volatile String failure = "NONE";

    MediaTerminalObservation(long sourceSession, long ptsUs, int epoch, int generation, boolean key,
            long createdNs, long deadlineNs, long terminalNs, String outcome,
            long ownerToken, long encoderInstanceNs) {
        this.sourceSession = sourceSession;
        this.ptsUs = ptsUs;
        this.epoch = epoch;
        this.generation = generation;
        this.key = key;
        this.createdNs = createdNs;
        this.deadlineNs = deadlineNs;
        this.terminalNs = terminalNs;
        this.outcome = outcome;
        this.ownerToken = ownerToken;
        this.encoderInstanceNs = encoderInstanceNs;
    }

    /**
     * Compares every fixed field except sourceSession, ownerToken and encoderInstanceNs; a null
     * outcome matches only a null argument.
     */
    boolean matches(long checkedPtsUs, int checkedEpoch, int checkedGeneration, boolean checkedKey,
            long checkedCreatedNs, long checkedDeadlineNs, long checkedTerminalNs, String checkedOutcome) {
        return ptsUs == checkedPtsUs
                && epoch == checkedEpoch
                && generation == checkedGeneration
                && key == checkedKey
                && createdNs == checkedCreatedNs
                && deadlineNs == checkedDeadlineNs
                && terminalNs == checkedTerminalNs
                && (outcome == null ? checkedOutcome == null : outcome.equals(checkedOutcome));
    }

    void offered(long value) {
        // Zero and negative values are ignored, so an unset clock reading can never count as a
        // recorded stamp.
        if (offerNs < 0L && value > 0L) offerNs = value;
    }

    void dequeued(long value) {
        if (dequeueNs < 0L && value > 0L) dequeueNs = value;
    }

    void dispatched(long value) {
        if (dispatchNs < 0L && value > 0L) dispatchNs = value;
    }

    void codecEntered(long value) {
        if (codecEntryNs < 0L && value > 0L) codecEntryNs = value;
    }

    void tierAcquired(long value) {
        if (tierNs < 0L && value > 0L) tierNs = value;
    }

    void state(String value) {
        state = value;
    }

    void serverBinding(String value) {
        serverBinding = value;
    }

    void failure(String value) {
        failure = value;
    }

    String json() {
        // Each stamp is read once into a local so the count and every interval in this output use
        // the same values.
        long offer = offerNs;
        long dequeue = dequeueNs;
        long dispatch = dispatchNs;
        long codecEntry = codecEntryNs;
        long tier = tierNs;
        // Counts stamps that are set, from 0 to 5; for example offer and dequeue set with the rest
        // at -1 gives 2.
        int recorded = (offer > 0L ? 1 : 0) + (dequeue > 0L ? 1 : 0)
                + (dispatch > 0L ? 1 : 0) + (codecEntry > 0L ? 1 : 0)
                + (tier > 0L ? 1 : 0);
        return "{\"schema\":1,\"clock\":\"source-nano\",\"source_session\":" + sourceSession
                + ",\"pts_us\":" + ptsUs
                + ",\"epoch\":" + epoch
                + ",\"media_generation\":" + generation
                + ",\"key_frame\":" + key
                + ",\"owner_token\":" + ownerToken
                + ",\"encoder_instance_ns\":" + encoderInstanceNs
                + ",\"sender_created_ns\":" + createdNs
                + ",\"sender_deadline_ns\":" + deadlineNs
                + ",\"sender_terminal_ns\":" + terminalNs
                + ",\"sender_outcome\":\"" + outcome + "\""
                + ",\"terminal_offer_ns\":" + offer
                + ",\"control_dequeue_ns\":" + dequeue
                + ",\"offer_to_dequeue_ns\":" + duration(offer, dequeue)
                + ",\"dequeue_to_dispatch_ns\":" + duration(dequeue, dispatch)
                + ",\"control_dispatch_ns\":" + dispatch
                + ",\"codec_runnable_entry_ns\":" + codecEntry
                + ",\"tier_acquired_ns\":" + tier
                + ",\"offer_to_dispatch_ns\":" + duration(offer, dispatch)
                + ",\"dispatch_to_codec_entry_ns\":" + duration(dispatch, codecEntry)
                + ",\"codec_entry_to_tier_ns\":" + duration(codecEntry, tier)
                + ",\"state\":\"" + state + "\""
                + ",\"server_binding\":\"" + serverBinding + "\""
                + ",\"observer_failure\":\"" + failure + "\""
                + ",\"recorded_new_wall_clock_stamps\":" + recorded
                + ",\"new_cpu_clock_samples\":0"
                + ",\"observer_cost_ns\":-1"
                + ",\"observer_scope\":\"one-carrier-per-extended-terminal;existing-rings;clock-and-lookup-lock-cost-not-isolated\""
                + ",\"tier_boundary\":\"MATCHED_TIER_LOCK_HELD_AFTER_SLOT_CHECK\""
                + ",\"snapshot\":\"non-atomic-live-prefix;missing-or-unreached-is-minus-one\"}";
    }

    /**
     * Returns -1 when the start is unset or the end precedes it; for example start 100 and end 350
     * give 250, while end -1 gives -1.
     */
    private static long duration(long start, long end) {
        return start <= 0L || end < start ? -1L : end - start;
    }
}
