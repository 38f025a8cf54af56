/*
 * Retries a start request until it is accepted, answered with an assigned or unclear id, rejected,
 * cancelled, out of its 9 second budget, or out of its 15 attempts, and reports which case ended
 * it as a Result. The caller supplies the active flag, clock, pause and attempt, so all time
 * reading and waiting come through them. A response is retried only when ok is false, reason is
 * TARGET_NOT_READY and every present id is exactly zero. A response carrying a positive request_id
 * or session_id ends the loop rather than being retried.
 */
package com.evvevel.app;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONObject;

final class FlexGoStartGate {
    static final long WAIT_BUDGET_MS = 9_000L;
    static final long RETRY_DELAY_MS = 600L;
    static final int MAX_ATTEMPTS = 15;

    interface Attempt { JSONObject start() throws Exception; }
    interface Pause { void pause(long milliseconds) throws InterruptedException; }

    static final class Result {
        final JSONObject response;
        final int attempts;
        final String phase;
        final String safeReason;
        final String exceptionClass;
        final boolean assignedId;
        final boolean cancelled;
        private Result(JSONObject response, int attempts, String phase,
                       String safeReason, String exceptionClass, boolean cancelled) {
            this.response = response;
            this.attempts = attempts;
            this.phase = phase;
            this.safeReason = safeReason;
            this.exceptionClass = exceptionClass;
            this.cancelled = cancelled;
            // assignedId is derived from the response rather than passed in, so it always matches
            // the response held; exceptionClass is empty except on the interrupted and exception
            // paths.
            this.assignedId = hasAssignedId(response);
        }
    }

    private FlexGoStartGate() {}

    static Result run(
        BooleanSupplier active,
        LongSupplier clock,
        Pause pause,
        Attempt attempt
    ) {
        if (active == null || clock == null || pause == null || attempt == null) {
            throw new IllegalArgumentException("startup environment required");
        }
        JSONObject current = null;
        int attempts = 0;
        try {
            // Checked before the clock is read, so an inactive caller gets zero attempts.
            if (!active.getAsBoolean()) return result(null, 0, "CANCELLED", "START_CANCELLED", true);
            long started = clock.getAsLong();
            if (started < 0L) return result(null, 0, "CLOCK_INVALID", "START_CLOCK_INVALID", false);
            // observed holds the latest clock reading; each new reading must not be smaller, or
            // the run ends as CLOCK_INVALID.
            long observed = started;
            while (true) {
                if (!active.getAsBoolean()) {
                    return result(current, attempts, "CANCELLED", "START_CANCELLED", true);
                }
                long attemptStarted = clock.getAsLong();
                if (attemptStarted < observed) {
                    return result(current, attempts, "CLOCK_INVALID", "START_CLOCK_INVALID", false);
                }
                // The budget is checked before each attempt: with started 1000 and a reading of
                // 10000, 9000 >= 9000 ends the run with no further attempt.
                if (attemptStarted - started >= WAIT_BUDGET_MS) {
                    return result(current, attempts, "WAIT_TIMEOUT", "TARGET_NOT_READY", false);
                }
                attempts++;
                // Cleared before the call so an exception thrown by start reports null rather than
                // the previous response.
                current = null;
                current = attempt.start();

                // active is read once after the attempt; an accepted or id-bearing response is
                // still returned, but marked cancelled if the caller deactivated meanwhile.
                boolean stillActive = active.getAsBoolean();
                // ok must be the Boolean true; a string "true" does not count as accepted.
                if (current != null && Boolean.TRUE.equals(current.opt("ok"))) {
                    return result(
                        current,
                        attempts,
                        "ACCEPTED",
                        "ACCEPTED",
                        !stillActive
                    );
                }
                if (hasAssignedId(current)) {
                    return result(current, attempts, "ID_PRESENT", safeReason(current), !stillActive);
                }
                // Ids that are present but not explicitly zero leave the outcome unknown.
                if (current != null && !explicitlyUnallocatedIds(current)) {
                    return result(current, attempts, "ID_UNKNOWN", "START_ID_UNKNOWN", !stillActive);
                }
                if (!stillActive) return result(current, attempts, "CANCELLED", "START_CANCELLED", true);

                // A null response or any other answer that cannot be retried ends the run:
                // REJECTED when ok is the Boolean false, otherwise UNKNOWN.
                if (!retryable(current)) {
                    return result(
                        current,
                        attempts,
                        current != null && Boolean.FALSE.equals(current.opt("ok")) ? "REJECTED" : "UNKNOWN",
                        safeReason(current),
                        false
                    );
                }

                observed = clock.getAsLong();
                if (observed < attemptStarted) {
                    return result(current, attempts, "CLOCK_INVALID", "START_CLOCK_INVALID", false);
                }
                long elapsed = observed - started;
                if (elapsed >= WAIT_BUDGET_MS) {
                    return result(current, attempts, "WAIT_TIMEOUT", "TARGET_NOT_READY", false);
                }
                if (attempts >= MAX_ATTEMPTS) {
                    return result(current, attempts, "ATTEMPT_LIMIT", "TARGET_NOT_READY", false);
                }
                if (!active.getAsBoolean()) return result(current, attempts, "CANCELLED", "START_CANCELLED", true);
                // The pause is cut to the remaining budget: with 8700 ms elapsed it is min(600,
                // 300) = 300, so the next budget check lands exactly at 9000.
                pause.pause(Math.min(RETRY_DELAY_MS, WAIT_BUDGET_MS - elapsed));
                if (!active.getAsBoolean()) return result(current, attempts, "CANCELLED", "START_CANCELLED", true);
            }
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored so code further up the thread still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return new Result(
                current,
                attempts,
                "INTERRUPTED",
                "START_INTERRUPTED",
                "InterruptedException",
                true
            );
        } catch (Exception failed) {
            String name = failed.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, which fails this pattern and is
            // reported as "Exception"; accepted names are identifier-like and at most 80
            // characters.
            if (!name.matches("[A-Za-z_$][A-Za-z0-9_$]{0,79}")) name = "Exception";
            return new Result(current, attempts, "EXCEPTION", "START_EXCEPTION", name, false);
        }
    }

    private static Result result(
        JSONObject response,
        int attempts,
        String phase,
        String safeReason,
        boolean cancelled
    ) {
        return new Result(response, attempts, phase, safeReason, "", cancelled);
    }

    private static boolean retryable(JSONObject response) {
        return response != null && Boolean.FALSE.equals(response.opt("ok"))
            && "TARGET_NOT_READY".equals(response.opt("reason"))
            && explicitlyUnallocatedIds(response);
    }

    private static boolean hasAssignedId(JSONObject response) {
        if (response == null) return false;
        // optDouble defaults to 0, so a missing, null or non-numeric id never counts as assigned.
        return response.optDouble("request_id", 0d) > 0d
            || response.optDouble("session_id", 0d) > 0d;
    }

    private static boolean explicitlyUnallocatedIds(JSONObject response) {
        for (String name : new String[] {"request_id", "session_id"}) {
            // Absent or null ids pass; a present id fails unless it is a finite Number equal to
            // zero.
            if (!response.has(name) || response.isNull(name)) continue;
            Object value = response.opt(name);
            if (!(value instanceof Number)) return false;
            double number = ((Number) value).doubleValue();
            if (!Double.isFinite(number) || number != 0d) return false;
        }
        return true;
    }

    private static String safeReason(JSONObject response) {
        Object value = response == null ? null : response.opt("reason");
        // A reason passes through only as an upper-case token of up to 64 characters; anything
        // else falls back to START_REJECTED or START_RESULT_UNKNOWN.
        if (value instanceof String && ((String) value).matches("[A-Z][A-Z0-9_]{0,63}")) {
            return (String) value;
        }
        return response != null && Boolean.FALSE.equals(response.opt("ok"))
            ? "START_REJECTED"
            : "START_RESULT_UNKNOWN";
    }
}
