/*
 * Records what happened to the most recent intent that carried a valid watch request id, and
 * exposes it through dump. enter opens a one-shot decision that either branch or ignored settles,
 * and mark then updates the state only while the branch is active. Each instance method is
 * synchronized, so calls from different threads see one consistent record.
 */
package com.evvevel.app;

import java.util.UUID;

final class DebugWatchIntentTrace {
    static final String EXTRA = "debug_watch_request_id";
    private final String instance = UUID.randomUUID().toString();
    private long count, entryGeneration = -1L, branchGeneration = -1L, stateGeneration = -1L;
    private String id = "", entry = "", state = "none";
    private boolean pending, active;

    /**
     * Accepts only a String of exactly 34 characters: "r_" followed by 32 lowercase hex digits.
     * Uppercase hex is rejected.
     */
    static boolean validId(Object value) {
        if (!(value instanceof String)) return false;
        String candidate = (String) value;
        if (candidate.length() != 34 || !candidate.startsWith("r_")) return false;
        for (int index = 2; index < candidate.length(); index++) {
            char character = candidate.charAt(index);
            if ((character < 'a' || character > 'f') && (character < '0' || character > '9')) return false;
        }
        return true;
    }

    /**
     * Clears pending and active before validation, so an intent without a valid id cancels any
     * open decision while the previous id and state stay in the dump. A valid id increments count
     * and resets branchGeneration to -1.
     */
    synchronized void enter(Object extra, boolean newIntent, long generation) {
        pending = active = false;
        if (!validId(extra)) return;
        count++;
        id = (String) extra;
        entry = newIntent ? "onNewIntent" : "onCreate";
        state = "entered";
        stateGeneration = entryGeneration = generation;
        branchGeneration = -1L;
        pending = true;
    }

    /**
     * Acts only once after a valid enter; a second branch or ignored call finds pending false and
     * does nothing.
     */
    synchronized void branch(long generation) {
        if (!pending) return;
        pending = false;
        stateGeneration = branchGeneration = generation;
        state = "watch_branch";
        active = true;
    }

    synchronized void ignored(long generation) {
        if (!pending) return;
        pending = false;
        state = "not_handled_as_watch";
        stateGeneration = generation;
        active = false;
    }

    /**
     * Ignored unless the watch branch is active. cancelled, invalid_code and invalid_host are
     * terminal and stop later marks, while any other value keeps the branch active.
     */
    synchronized void mark(String value, long generation) {
        if (!active) return;
        state = value;
        stateGeneration = generation;
        if ("cancelled".equals(value) || "invalid_code".equals(value) || "invalid_host".equals(value)) active = false;
    }

    synchronized String dump() {
        return "instance=" + instance + " count=" + count + " id=" + id + " entry=" + entry +
            " state=" + state + " entryGeneration=" + entryGeneration +
            " branchGeneration=" + branchGeneration + " stateGeneration=" + stateGeneration;
    }
}
