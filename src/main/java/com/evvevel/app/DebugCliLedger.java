/*
 * Tracks debug CLI commands by strictly increasing id and classifies each new request as accepted,
 * a replay, stale, conflicting or invalid, keeping a state string per command. admit moves the
 * current id forward and marks an unfinished predecessor as superseded. admitFenced checks the
 * current command before delegating to admit. mark and markHistorical rewrite the states of
 * retained entries and log each change through DebugAppEventLog. Every method except
 * nextCaptureCode and terminal synchronizes on the instance, so id and history always change
 * together.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Monotonic command ledger; keeps the most recent commands and their states. */
final class DebugCliLedger {
    enum Admission { ACCEPTED, DUPLICATE, STALE, CONFLICT, INVALID, IDENTITY_MISMATCH }
    static final class Snapshot {
        final long id; final String command; final String state;
        Snapshot(long id, String command, String state) {
            this.id = id; this.command = command; this.state = state;
        }
    }

    /**
     * At most 32 entries are kept and the oldest inserted is evicted first, so DUPLICATE detection
     * and markHistorical fail for ids that have dropped out.
     */
    private static final int CAPACITY = 32;
    private final LinkedHashMap<Long, Snapshot> history = new LinkedHashMap<>();
    /**
     * Id of the current command; it stays 0 until the first admission, which is why snapshot()
     * returns the placeholder before then.
     */
    private long id;

    synchronized Admission admit(long candidate, String command) {
        if (candidate <= 0 || command == null || !command.matches(
                "watch_join|watch_leave|watch_fullscreen|watch_pip|capture_start|capture_cancel|media_open|media_play|media_pause|media_seek|media_close"))
            return Admission.INVALID;
        // Example with current id 7: candidate 5 gives STALE; candidate 7 gives DUPLICATE with the
        // same command and CONFLICT with another.
        if (candidate < id) return Admission.STALE;
        if (candidate == id) {
            Snapshot prior = history.get(candidate);
            return prior != null && prior.command.equals(command)
                    ? Admission.DUPLICATE : Admission.CONFLICT;
        }
        Snapshot old = history.get(id);
        // A predecessor still in a non-terminal state such as "accepted" is rewritten as
        // superseded, so its outcome does not stay looking in flight.
        if (old != null && !terminal(old.state)) {
            history.put(id, new Snapshot(id, old.command, "superseded_outcome_unknown"));
            DebugAppEventLog.ledger(id, old.command, "superseded_outcome_unknown");
        }
        id = candidate;
        history.put(id, new Snapshot(id, command, "accepted"));
        while (history.size() > CAPACITY) history.remove(history.keySet().iterator().next());
        return Admission.ACCEPTED;
    }

    /**
     * Returns current, or current plus one when it equals owner, and -1 for non-positive input or
     * a result above 0xfffe. For example, current 5 with owner 5 gives 6, and current 0xfffe with
     * owner 0xfffe gives -1. Widening to long keeps the increment from overflowing.
     */
    static int nextCaptureCode(int current, int owner) {
        if (current <= 0) return -1;
        long next = (long) current;
        if (next == owner) next++;
        return next > 0xfffeL ? -1 : (int) next;
    }

    /** Viewer controls are admitted only while the current command matches the expected join/capture. */
    synchronized Admission admitFenced(long candidate, String command,
            boolean sawCandidate, long expectedJoinId) {
        // leave, fullscreen and pip are tied to watch_join and capture_cancel to capture_start;
        // any other command is INVALID here.
        String required = "watch_leave".equals(command)
                || "watch_fullscreen".equals(command) || "watch_pip".equals(command)
                ? "watch_join" : "capture_cancel".equals(command) ? "capture_start" : null;
        if (required == null) return Admission.INVALID;
        Snapshot owner = history.get(id);
        // Delegates only when the caller saw the candidate and gave a positive join id, and then
        // only if there is no current entry, the current command differs from the required one, or
        // the current id equals expectedJoinId; otherwise IDENTITY_MISMATCH.
        if (sawCandidate && expectedJoinId > 0 && (owner == null
                || !required.equals(owner.command) || owner.id == expectedJoinId))
            return admit(candidate, command);
        return Admission.IDENTITY_MISMATCH;
    }

    /** Updates the state of the current command only. */
    synchronized boolean mark(long candidate, String command, String state) {
        Snapshot owner = history.get(candidate);
        // Fails for an older or evicted id, a different command or a null state; any non-null
        // state string is stored.
        if (candidate != id || owner == null || !owner.command.equals(command) || state == null)
            return false;
        history.put(candidate, new Snapshot(candidate, command, state));
        DebugAppEventLog.ledger(candidate, command, state);
        return true;
    }

    /** Updates any recorded command without making it the current command. */
    synchronized boolean markHistorical(long candidate, String command, String state) {
        Snapshot owner = history.get(candidate);
        if (owner == null || !owner.command.equals(command) || state == null) return false;
        history.put(candidate, new Snapshot(candidate, command, state));
        DebugAppEventLog.ledger(candidate, command, state);
        return true;
    }

    /**
     * A state not listed, including "accepted", counts as in flight when admit supersedes it.
     */
    private static boolean terminal(String state) {
        return "completed".equals(state) || "stopped".equals(state)
                || "permission_denied".equals(state) || "busy".equals(state)
                || "post_failed".equals(state) || "invalid_input".equals(state)
                || "invalid_host".equals(state) || "invalid_code".equals(state)
                || "launch_failed".equals(state)
                || "cancel_requested_unconfirmed".equals(state)
                || "no_cli_capture_pending".equals(state);
    }

    synchronized Snapshot snapshot() {
        Snapshot latest = history.get(id);
        return latest == null ? new Snapshot(0, "none", "none") : latest;
    }

    /**
     * Copy in insertion order, so callers cannot change the ledger through it.
     */
    synchronized List<Snapshot> history() { return new ArrayList<>(history.values()); }
}
