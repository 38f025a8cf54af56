package com.evvevel.app;

/**
 * DEBUG bandwidth commands carry an owner and a monotonic per-owner marker.
 */
final class DebugBandwidthOwnerFence {
    private DebugBandwidthOwnerFence() {}

    static boolean validRequest(
            Object capture, Object epoch, Object marker, boolean capable, boolean closing) {
        // Capture and marker must be boxed Long values, so an Integer fails. The epoch check
        // enforces only length 36 and lowercase hex or hyphen characters, not their positions.
        return capable && !closing && capture instanceof Long && (Long) capture > 0
                && epoch instanceof String && ((String) epoch).matches("[a-f0-9-]{36}")
                && marker instanceof Long && (Long) marker > 0;
    }

    /** Requested marker if newer, otherwise current plus one; 0 for a negative or exhausted current marker. */
    static long nextMarker(long current, long requested) {
        // Example: current 5 with requested 9 gives 9, and with requested 3 gives 6. Current
        // Long.MAX_VALUE gives 0.
        return current < 0 || current == Long.MAX_VALUE ? 0
                : requested > current ? requested : current + 1;
    }

    static final class CapState {
        /**
         * Owner identity is fixed at construction. Only kbps may change, and it is volatile so
         * other threads see updates.
         */
        final long capture; final String epoch; final long marker; volatile int kbps;

        CapState(long capture, String epoch, long marker, int kbps) {
            this.capture = capture; this.epoch = epoch; this.marker = marker; this.kbps = kbps;
        }

        /** Matches the state object regardless of whether bytes are flowing. */
        boolean describes(long requestCapture, String requestEpoch, long requestMarker) {
            // Capture 0 is accepted here, but matches rejects it.
            return requestCapture >= 0 && capture == requestCapture && requestEpoch != null
                    && requestEpoch.equals(epoch) && requestMarker > 0 && marker == requestMarker;
        }

        /** Matches a positive request for this exact accepted CLI owner. */
        boolean matches(long requestCapture, String requestEpoch, long requestMarker) {
            return requestCapture > 0 && describes(requestCapture, requestEpoch, requestMarker);
        }
    }
}
