/*
 * Static predicates that compare request ids, nonces and epochs with current values; a
 * non-positive id or null epoch fails each check that uses them.
 */
package com.evvevel.app;

/**
 * Pure epoch/request-id guards.
 */
final class DebugCliCleanupFence {
    static boolean capture(long id, String epoch, String currentEpoch,
            long watchId, long recordingId) {
        // At least one of watchId and recordingId must be set, and each one set must equal id: id
        // 7 with watch 7 and recording 0 passes, while watch 7 and recording 8 fails.
        return id > 0 && epoch != null && epoch.equals(currentEpoch)
                && (watchId > 0 || recordingId > 0)
                && (watchId == 0 || watchId == id)
                && (recordingId == 0 || recordingId == id);
    }

    static boolean watch(long id, long nonce, String epoch,
            long active, long retired, String currentEpoch) {
        return id > 0 && nonce > 0 && epoch != null && epoch.equals(currentEpoch)
                && id == active && nonce == retired;
    }

    static boolean backgroundWatchLeave(boolean inMultiWindow, String command,
            long id, long nonce, String epoch,
            long active, long retired, String currentEpoch) {
        // Adds two conditions to watch: not in multi-window, and exactly the watch_leave command.
        return !inMultiWindow && "watch_leave".equals(command)
                && watch(id, nonce, epoch, active, retired, currentEpoch);
    }

    static boolean service(long recorderId, String epoch,
            long destroyedId, String destroyedEpoch) {
        // Both the recorder id and the epoch must equal the destroyed service's values.
        return recorderId > 0 && recorderId == destroyedId
                && epoch != null && epoch.equals(destroyedEpoch);
    }

    /**
     * True only when an intent start carries an explicit CLI watch=0.
     */
    static boolean suppressSavedCliWatch(boolean intentStart, boolean cliWatchZero) {
        return intentStart && cliWatchZero;
    }
}
