package com.evvevel.app;

/**
 * One-shot bootstrap flag: staged once for a checked startup and cleared
 * when consumed.
 */
final class NextAvcBootstrapShadow {
    static final String UNKNOWN_CONFIGURATION_FAILED =
            "UNKNOWN-configuration-failed";
    static final String CONFIGURED_BEFORE_START =
            "configured-before-start";

    interface Enable { void run(); }

    // Non-static synchronized lifecycle methods make every take an atomic
    // clear-and-read.
    private boolean next;

    /**
     * Runs the enable action and returns a diagnostic. A missing action or a
     * failure while running it is reported as a configuration failure.
     */
    static String configure(Enable enable) {
        // A null action is reported the same way as a failed one.
        if (enable == null) return UNKNOWN_CONFIGURATION_FAILED;
        try {
            enable.run();
            return CONFIGURED_BEFORE_START;
        } catch (RuntimeException | LinkageError | OutOfMemoryError
                | AssertionError ignored) {
            return UNKNOWN_CONFIGURATION_FAILED;
        }
    }

    /**
     * Not configured before start, or a restart armed, ignores the call and keeps any staged flag.
     * A null config clears the staged flag.
     */
    synchronized boolean stage(boolean configuredBeforeStart, boolean restartArm,
                     Boolean startCodecConfig) {
        if (!configuredBeforeStart || restartArm) return false;
        if (startCodecConfig == null) {
            next = false;
            return false;
        }
        next = startCodecConfig;
        return true;
    }

    /**
     * An incapable protocol discards the staged flag. A transaction that is not accepted keeps it
     * for a later take.
     */
    synchronized boolean consume(boolean protocolCapable, boolean transactionAccepted) {
        if (!protocolCapable) {
            next = false;
            return false;
        }
        if (!transactionAccepted) return false;
        boolean value = next;
        next = false;
        return value;
    }

    /**
     * Reads without clearing.
     */
    synchronized boolean peek(boolean protocolCapable) {
        return protocolCapable && next;
    }

    synchronized void clear() { next = false; }
}
