/*
 * Records, for up to 128 discovered keys, when records arrive within a fixed time window. Each
 * key's Row gets 16 randomly placed, sorted gate times. observe counts records per key and stamps
 * the first arrival at or after each gate. A seeded Random makes gate placement repeat for the
 * same seed and key order.
 */
package com.evvevel.app;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

final class DiscoveryArrivalWindow {

    static final int GATES = 16;

    static final class Row {
        final long[] gates = new long[GATES];
        final long[] arrivals = new long[GATES];
        long records;
        long requestRecords;

        /**
         * Gates fall in [start + 1000, start + 1000 + duration - 7000). For start 0 and duration
         * 8000, that is 1000..1999.
         */
        Row(final long startMs, final long durationMs, final Random random) {
            for (int index = 0; index < GATES; index++) {
                gates[index] = 1000 + startMs
                        + random.nextInt((int) Math.max(1,
                                durationMs - 7000));
            }
            Arrays.sort(gates);
        }
    }

    final long startMs;
    final long endMs;
    final Map<String, Row> rows = new LinkedHashMap<>();

    DiscoveryArrivalWindow(final long startMs, final long durationMs,
            final Iterable<String> discovered, final long seed) {
        // The window must last 8 to 90 seconds.
        if (startMs < 0 || durationMs < 8_000 || durationMs > 90_000) {
            throw new IllegalArgumentException("INVALID_WINDOW");
        }
        this.startMs = startMs;
        endMs = startMs + durationMs;
        final Random random = new Random(seed);
        for (final String key : discovered) {
            // Duplicate keys and keys past the first 128 are skipped.
            if (rows.size() >= 128
                    || rows.containsKey(key)) {
                continue;
            }
            rows.put(key, new Row(startMs, durationMs, random));
        }
    }

    /**
     * Synchronized so concurrent observers update rows safely. Times outside the window and
     * unknown keys are ignored.
     */
    synchronized void observe(final String key, final long nowMs,
            final boolean request) {
        if (nowMs < startMs || nowMs > endMs) return;
        final Row row = rows.get(key);
        if (row == null) return;
        row.records++;
        if (request) row.requestRecords++;
        for (int index = 0; index < GATES; index++) {
            // Zero marks a gate not yet reached. This cannot clash with a real arrival, because
            // every gate is at least startMs + 1000.
            if (row.arrivals[index] == 0 && nowMs >= row.gates[index]) {
                row.arrivals[index] = nowMs;
            }
        }
    }
}
