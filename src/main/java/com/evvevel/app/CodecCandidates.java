/*
 * Helpers for choosing a codec. collect gathers candidates from sources and orders them by
 * priority, start opens them in that order until one succeeds, and priority ranks known and
 * synchronous candidates first.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/** Small codec selection policies. */
final class CodecCandidates {
    private CodecCandidates() {}

    interface Inspect<T, R> { R inspect(T source); }
    interface Open<T, R> { R open(T source) throws Exception; }

    /** Failure of one advertisement adapter is not global codec absence. */
    static <T, R> List<R> collect(Iterable<T> sources, Inspect<T, R> inspect,
                                  ToIntFunction<R> priority) {
        List<R> candidates = new ArrayList<>();
        for (T source : sources) {
            try {
                // A source that returns null or throws a RuntimeException or LinkageError is
                // skipped, and the other sources still contribute.
                R candidate = inspect.inspect(source);
                if (candidate != null) candidates.add(candidate);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // List.sort is stable, so equal priorities keep their source order.
        candidates.sort(Comparator.comparingInt(priority));
        return candidates;
    }

    /** Opens candidates in order, moving on only while the failure is accepted by the fallback test. */
    static <T, R> R start(List<T> candidates, Open<T, R> open,
                          Predicate<Exception> fallback) throws Exception {
        Exception lastFailure = null;
        for (T candidate : candidates) {
            try {
                return open.open(candidate);
            } catch (Exception e) {
                lastFailure = e;
                // A failure the fallback test rejects is rethrown at once, and later candidates
                // are not tried.
                if (!fallback.test(e)) throw e;
            }
        }
        // With an empty list, the cause here is null.
        throw new IllegalStateException("No available codec accepted startup", lastFailure);
    }

    static int priority(boolean known, boolean synchronous) {
        // Ranks are: known and synchronous 0, known only 1, synchronous only 2, neither 3.
        return known ? (synchronous ? 0 : 1) : (synchronous ? 2 : 3);
    }
}
