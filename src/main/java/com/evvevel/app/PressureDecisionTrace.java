/*
 * Keeps two bounded diagnostic rings of JSON rows: pressure decisions recorded by applied under
 * the object's monitor, and geometry rows recorded under a separate ReentrantLock with atomic
 * counters. Rows are serialized to strings when recorded, so a dump prints text frozen at that
 * moment, and rows over the size bound are replaced by reduced rows. dump and dumpGeometry copy
 * their ring under its guard, then print a summary line and each row with a fixed prefix. The JSON
 * helpers turn encoding and parse failures into objects whose detail is UNKNOWN instead of
 * throwing.
 */
package com.evvevel.app;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/** Bounded rings of serialized pressure and geometry decision rows for diagnostic dumps. */
final class PressureDecisionTrace {
    /**
     * Pressure ring size; recording a seventeenth row evicts the oldest one.
     */
    static final int CAPACITY = 16;
    static final int MAX_PEERS = 4;
    /**
     * Character bound on a serialized row in either ring, measured with String.length.
     */
    static final int MAX_ROW_CHARS = 6_144;
    static final String UNKNOWN = "UNKNOWN";
    static final String PREFIX = "FlexGo pressure_decision ";
    private static final int GEOMETRY_CAPACITY = 16;
    static final String GEOMETRY_PREFIX = "FlexGo geometry_decision ";
    /**
     * Shared by every trace instance, so event ids increase across all of them, starting at 1.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private final ArrayDeque<String> rows = new ArrayDeque<>();
    /**
     * Guarded by this object's monitor, as rows is.
     */
    private long observed, evicted, oversized;
    private final ReentrantLock geometryLock = new ReentrantLock();
    private final ArrayDeque<String> geometryRows = new ArrayDeque<>();
    /**
     * Guarded by geometryLock; the other geometry counters are atomics updated outside the lock.
     */
    private long geometryEvicted;
    private final java.util.concurrent.atomic.AtomicLong geometryAttempts = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong geometryContended = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong geometryOversized = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong geometryErrors = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong geometryStaleUnknown = new java.util.concurrent.atomic.AtomicLong();

    void geometry(org.json.JSONObject row) {
        geometryAttempts.incrementAndGet();
        // A null row counts as both an attempt and a diagnostic error.
        if (row == null) { geometryErrors.incrementAndGet(); return; }
        String serialized = row.toString();
        if (serialized.length() > MAX_ROW_CHARS) {
            geometryOversized.incrementAndGet();
            // The replacement row keeps only the kind and a reason, dropping all detail.
            serialized = object("kind", "geometry", "detail", UNKNOWN, "reason", "row-size-bound").toString();
        }
        // Never block a producer on diagnostics; a contended row is dropped and counted.
        if (!geometryLock.tryLock()) { geometryContended.incrementAndGet(); return; }
        try {
            // A full ring drops its oldest row first, so it never holds more than 16.
            if (geometryRows.size() == GEOMETRY_CAPACITY) { geometryRows.removeFirst(); geometryEvicted++; }
            geometryRows.addLast(serialized);
        } finally {
            geometryLock.unlock();
        }
    }
    void geometryError() { geometryErrors.incrementAndGet(); }
    void geometryStale() { geometryStaleUnknown.incrementAndGet(); }

    static final class Input {
        static Input server(org.json.JSONObject summary) {
            return new Input("server-maintain", summary);
        }
        static Input local(String origin) { return new Input(origin, null); }
        private Input(String origin, org.json.JSONObject summary) {
            this.origin = origin;
            // Serializing the summary now means later changes to the caller's object cannot alter
            // this recorded input.
            this.serverJson = summary == null ? null : summary.toString();
        }
        final long eventId = NEXT_ID.incrementAndGet();
        final String origin;
        final String serverJson;

        org.json.JSONObject json() {
            // serverJson is reparsed on each call, so every row gets its own object; malformed
            // text becomes a detail-UNKNOWN object, and a local input shows the string UNKNOWN.
            return object("eventId", eventId, "origin", origin,
                    "server", serverJson == null ? UNKNOWN : parse(serverJson));
        }
    }

    static final class Queued {
        final Input input;
        final long sourceInstanceNs, sourceQueuedNs, sourceQueuedMs;
        Queued(Input input, long instance, long queued, long epoch) {
            this.input = input;
            sourceInstanceNs = instance;
            sourceQueuedNs = queued;
            sourceQueuedMs = epoch;
        }
    }

    synchronized void applied(Queued queued, long instance, long epoch, long afterInstance, long afterEpoch,
                              double fraction, org.json.JSONObject before, org.json.JSONObject after) {
        // Decisions with a fraction below 0.34, or with no queued input, are neither recorded nor
        // counted as observed.
        if (queued == null || fraction < 0.34) return;
        // queueDelayNs and applicationWorkNs are plain differences of the passed readings; the
        // server age reads observedMs with a default of 0, which age reports as UNKNOWN.
        org.json.JSONObject row = object(
                "input", queued.input.json(),
                "sourceInstanceNs", queued.sourceInstanceNs,
                "queuedSourceNs", queued.sourceQueuedNs,
                "appliedSourceNs", instance,
                "queuedSourceMs", queued.sourceQueuedMs,
                "appliedSourceMs", epoch,
                "queueDelayNs", instance - queued.sourceQueuedNs,
                "afterSetBitrateNs", afterInstance,
                "afterSetBitrateMs", afterEpoch,
                "applicationWorkNs", afterInstance - instance,
                "fraction", fraction,
                "serverObservationAgeAtApplyMs", queued.input.serverJson == null
                        ? UNKNOWN : age(epoch, parse(queued.input.serverJson).optLong("observedMs", 0L)),
                "before", before, "afterSetBitrate", after,
                "geometryMeaning", "actual-size-unchanged; desired-side-is-plan-only");
        String serialized = row.toString();
        // First reduction: rebuild the input, replace the server's peerInputs with an UNKNOWN
        // marker, and flag the row truncated.
        if (serialized.length() > MAX_ROW_CHARS) {
            oversized++;
            org.json.JSONObject full = queued.input.json();
            Object serverValue = full.opt("server");
            // Only applies when serverJson parsed to an object; for a local input the server value
            // is a string and is left unchanged.
            if (serverValue instanceof org.json.JSONObject) {
                org.json.JSONObject server = (org.json.JSONObject) serverValue;
                put(server, "peerInputs",
                        object("peers", UNKNOWN, "reason", "row-size-bound"));
            }
            put(row, "input", full);
            put(row, "truncated", true);
            serialized = row.toString();
            // If the row is still too large, only ids, timestamps and the fraction are kept.
            if (serialized.length() > MAX_ROW_CHARS) {
                serialized = object("eventId", queued.input.eventId, "origin", queued.input.origin,
                        "queuedSourceNs", queued.sourceQueuedNs, "appliedSourceNs", instance,
                        "fraction", fraction, "detail", UNKNOWN, "truncated", true,
                        "reason", "row-size-bound").toString();
            }
        }
        // Reduced rows still count as observed, because a row is retained for them too.
        observed++;
        if (rows.size() == CAPACITY) { rows.removeFirst(); evicted++; }
        rows.addLast(serialized);
    }

    void dump(PrintWriter writer) {
        String[] snapshot;
        long totalObserved, totalEvicted, totalOversized;
        // Copying under the same monitor as applied keeps the summary counts consistent with the
        // rows printed.
        synchronized (this) {
            snapshot = rows.toArray(new String[0]);
            totalObserved = observed; totalEvicted = evicted; totalOversized = oversized;
        }
        // omittedDecisions is 0 when nothing was evicted and UNKNOWN otherwise, since an evicted
        // row's content is gone.
        writer.println(PREFIX + object("summary", true, "observed", totalObserved,
                "retained", snapshot.length, "evicted", totalEvicted, "oversized", totalOversized,
                "capacity", CAPACITY, "maxRowChars", MAX_ROW_CHARS,
                "omittedDecisions", totalEvicted == 0 ? 0 : UNKNOWN));
        for (String row : snapshot) writer.println(PREFIX + row);
    }

    void dumpGeometry(PrintWriter writer) {
        String[] snapshot;
        long evicted;
        // A blocking lock here, unlike the tryLock in geometry, so a geometry row arriving during
        // a dump is dropped and counted as contended.
        geometryLock.lock();
        try {
            snapshot = geometryRows.toArray(new String[0]);
            evicted = geometryEvicted;
        } finally { geometryLock.unlock(); }
        // The atomic counters are read after unlocking, so they can run ahead of the rows in the
        // snapshot.
        writer.println(GEOMETRY_PREFIX + object("geometrySummary", true,
                "attempted", geometryAttempts.get(), "retained", snapshot.length,
                "evicted", evicted, "droppedContention", geometryContended.get(),
                "oversized", geometryOversized.get(),
                "diagnosticErrors", geometryErrors.get(),
                "staleSnapshotUnknown", geometryStaleUnknown.get(),
                "capacity", GEOMETRY_CAPACITY,
                "countScope", "concurrent snapshots; counters may advance after row snapshot"));
        for (String row : snapshot) writer.println(GEOMETRY_PREFIX + row);
    }

    static org.json.JSONObject object(Object... pairs) {
        org.json.JSONObject result = new org.json.JSONObject();
        try {
            // Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException,
            // which is caught like a JSON error, such as a NaN double, and returns the failure
            // object.
            for (int index = 0; index < pairs.length; index += 2) result.put(String.valueOf(pairs[index]), pairs[index + 1]);
        } catch (Exception exception) {
            org.json.JSONObject failure = new org.json.JSONObject();
            put(failure, "detail", UNKNOWN);
            put(failure, "reason", "json-encoding-failed");
            return failure;
        }
        return result;
    }

    private static void put(org.json.JSONObject object, String key, Object value) {
        // Errors are swallowed so that building diagnostics never throws; the key is simply not
        // updated.
        try { object.put(key, value); } catch (Exception ignored) {}
    }

    static Object age(long observed, long subject) {
        // Elapsed milliseconds, or UNKNOWN when either time is not positive or the subject is
        // later; age(1500, 1000) gives 500.
        return observed <= 0L || subject <= 0L || observed < subject ? UNKNOWN : observed - subject;
    }

    static org.json.JSONObject parse(String serialized) {
        try { return new org.json.JSONObject(serialized); } catch (Exception malformed) {
            return object("detail", UNKNOWN);
        }
    }

    static org.json.JSONObject peers(org.json.JSONArray source, int total) {
        // With 4 entries in source and a total of 6, peerDetailOmitted is 2 and omittedPeerDetails
        // is UNKNOWN; equal counts give 0 and none.
        return object("peers", source, "peerCount", total,
                "peerDetailOmitted", Math.max(0, total - source.length()),
                "omittedPeerDetails", total > source.length() ? UNKNOWN : "none");
    }

    static boolean geometryCurrent(Object expectedCamera, boolean expectedOpen,
                                   Object actualCamera, boolean actualOpen) {
        // Cameras are compared by reference, so only the same instance matches, not an equal copy.
        return expectedCamera == actualCamera && expectedOpen == actualOpen;
    }
}
