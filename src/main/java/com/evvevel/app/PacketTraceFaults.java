/*
 * Counts instrumentation faults in a counter that stops at Long.MAX_VALUE, and calls a marker for
 * each one. When the marker itself throws one of the caught error types, that throw is swallowed
 * and counted as a second fault. Any other throwable leaves record after the first count.
 */
package com.evvevel.app;

import java.util.concurrent.atomic.AtomicLong;

/** Counts instrumentation faults and keeps marker failures from escaping. */
final class PacketTraceFaults {
    interface Marker { void mark(long id); }

    private final AtomicLong count = new AtomicLong();
    private final Marker marker;

    PacketTraceFaults(Marker marker) {
        if (marker == null) throw new IllegalArgumentException();
        this.marker = marker;
    }

    /**
     * Compare-and-set loop that stops at the maximum instead of wrapping around.
     */
    private void increment() {
        long previous;
        do {
            previous = count.get();
        } while (previous != Long.MAX_VALUE && !count.compareAndSet(previous, previous + 1));
    }

    /**
     * The fault is counted before the marker runs, so it is recorded even if the marker fails.
     */
    void record(long id) {
        increment();
        try {
            marker.mark(id);
        } catch (RuntimeException | LinkageError | OutOfMemoryError
                | AssertionError ignored) {
            // A failing marker counts as a further fault.
            increment();
        }
    }

    long count() { return count.get(); }
}
