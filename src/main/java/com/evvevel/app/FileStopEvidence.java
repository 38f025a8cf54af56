/*
 * Pure checks that turn stop facts into a Snapshot holding two readiness flags and a phase name,
 * and that accept a recovered failure record only when it matches the expected identity. local
 * passes outputFinalized and workersJoined as true, so only the stop flags and deletion decide its
 * phase.
 */
package com.evvevel.app;

final class FileStopEvidence {
    private FileStopEvidence() {}

    /** Evidence for the local side, where output and workers count as settled. */
    static Snapshot local(
            long requestId,
            boolean stopRequested,
            boolean sourceStopped,
            boolean sinkStopped,
            boolean deleted) {
        return evaluate(
                requestId, stopRequested, sourceStopped, sinkStopped, true, true, deleted);
    }

    /** Projects source, sink, worker, finalizer and cleanup facts into a public phase. */
    static Snapshot evaluate(
            long requestId,
            boolean stopRequested,
            boolean sourceStopped,
            boolean sinkStopped,
            boolean outputFinalized,
            boolean workersJoined,
            boolean deleted) {
        boolean safeToLeave =
                requestId > 0
                        && stopRequested
                        && sourceStopped
                        && sinkStopped
                        && outputFinalized;
        // Restarting requires everything that leaving requires.
        boolean safeToRestart = safeToLeave && workersJoined && deleted;
        String phase;
        // With id 7, every flag true except deleted, leaving is safe but restarting is not, giving
        // FINALIZING. With id 0 or below, both flags are false.
        if (requestId <= 0) phase = "NOT_REQUESTED";
        else if (!safeToLeave) phase = "STOPPING";
        else if (!safeToRestart) phase = "FINALIZING";
        else phase = "CLOSED";
        return new Snapshot(safeToLeave, safeToRestart, phase);
    }

    /** The recovered failure must carry the same durable request identity and schema. */
    static long recoveredRequest(
            String filePath,
            String uri,
            String expectedFile,
            long requestId,
            String schema,
            long expectedRequest,
            String expectedUri) {
        // Returns 0 on any mismatch, which callers can tell apart because valid ids are positive.
        // A null, empty or differing uri is refused, and so is a null expectedUri.
        if (requestId <= 0
                || requestId != expectedRequest
                || filePath == null
                || !filePath.equals(expectedFile)
                || uri == null
                || uri.isEmpty()
                || !uri.equals(expectedUri)
                || !"flexgo-passive-source-sample/1".equals(schema)) {
            return 0;
        }
        return requestId;
    }

    static final class Snapshot {
        final boolean safeToLeave;
        final boolean safeToRestart;
        final String phase;

        Snapshot(boolean safeToLeave, boolean safeToRestart, String phase) {
            this.safeToLeave = safeToLeave;
            this.safeToRestart = safeToRestart;
            this.phase = phase;
        }
    }
}
