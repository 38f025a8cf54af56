/*
 * Holds the fixed list of intent extra keys to strip; strippedExtras hands out a clone, so callers
 * cannot change the shared array.
 */
package com.evvevel.app;

/** DEBUG/CLI intent extras to strip. */
final class DebugCliIntentPolicy {
    private static final String[] EXTRAS = {
            "cli_capture_start", "cli_request_id",
            "debug_capture_start", "debug_capture_route",
            "debug_capture_expected_peers", "transport", "bandwidth_kbps",
            "overlay_enabled", "mode", "preference", "experience", "scale",
            "prefix_probe",
            "native_fallback",
            "native_decoder",
            "native_rgb_contract",
            "consumer_observer",
            "receiver_trace_capacity",
            "receiver_trace",
            "tcp_config_stage", "config_key_commit167"};

    static String[] strippedExtras() { return EXTRAS.clone(); }
    /**
     * Private constructor prevents instances; only the static list is used.
     */
    private DebugCliIntentPolicy() {}
}
