/*
 * Filters pressure events by serial and freshness. consume keeps the highest serial seen and emits
 * only for a serial above it whose timestamp lies within 2.5 seconds before now. A repeat of an
 * old serial inside that window is counted as suppressed. Each call's Result, with running
 * counters, is cached for snapshot.
 */
package com.evvevel.app;

/** Coalesces pressure signals so each new serial emits at most once. */
final class SourcePressurePulseGate {
    static final long RECENT_WINDOW_MS = 2_500;

    static final class Result {
        final long serial, atMs, consumedSerial, consumed, emitted, suppressed;
        final boolean recent, newEvent, emit, duplicateSuppressed;

        Result(long serial, long atMs, long consumedSerial, long consumed,
               long emitted, long suppressed, boolean recent, boolean newEvent,
               boolean emit, boolean duplicateSuppressed) {
            this.serial = serial; this.atMs = atMs; this.consumedSerial = consumedSerial;
            this.consumed = consumed; this.emitted = emitted; this.suppressed = suppressed;
            this.recent = recent; this.newEvent = newEvent; this.emit = emit;
            this.duplicateSuppressed = duplicateSuppressed;
        }
    }

    private long consumedSerial, consumed, emitted, suppressed;
    private Result last = new Result(0, 0, 0, 0, 0, 0, false, false, false, false);

    synchronized Result consume(long nowMs, long serial, long atMs) {
        // Example: now 10000 with atMs 7600 is recent (2400 ms), atMs 7500 is not. A zero or
        // future atMs is never recent.
        boolean recent = atMs > 0 && nowMs >= atMs && nowMs - atMs < RECENT_WINDOW_MS;
        boolean newEvent = serial > consumedSerial;
        // A new serial is consumed even when it is not recent, so a stale event can never emit on
        // a later call.
        if (newEvent) {
            consumedSerial = serial;
            consumed++;
        }
        boolean emit = newEvent && recent;
        // Serial zero never counts as a suppressed duplicate.
        boolean duplicate = serial > 0 && !newEvent && recent;
        if (emit) emitted++;
        if (duplicate) suppressed++;
        last = new Result(serial, atMs, consumedSerial, consumed, emitted, suppressed,
                recent, newEvent, emit, duplicate);
        return last;
    }

    synchronized Result snapshot() { return last; }
}
