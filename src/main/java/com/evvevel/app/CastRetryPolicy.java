/*
 * Treats FAILED, UNKNOWN, CLEANUP_UNKNOWN and CLOSED target states as failures; null or any other
 * state is not.
 */
package com.evvevel.app;

final class CastRetryPolicy {
    static boolean failed(String state) {
        return "FAILED".equals(state)
                || "UNKNOWN".equals(state)
                || "CLEANUP_UNKNOWN".equals(state)
                || "CLOSED".equals(state);
    }

    private CastRetryPolicy() {
    }
}
