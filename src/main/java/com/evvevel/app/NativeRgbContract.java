/*
 * Picks the RGB contract for native output from local debug settings, and records where the choice
 * came from, why it was made, and whether it was admitted.
 */
package com.evvevel.app;

/**
 * Numeric screen RGB is explicit experimental mode 1; only an explicit local
 * contract name selects it.
 */
public final class NativeRgbContract {
    public static final int SDR_VIDEO_REFERENCE = 0;
    public static final int SCREEN_SRGB_NUMERIC = 1;

    public static final String REFERENCE_NAME = "sdr-video-reference";
    public static final String NUMERIC_NAME = "screen-srgb-numeric";

    public final int id;
    public final String name;
    public final String origin;
    public final String reason;
    public final boolean admitted;
    public final boolean explicitNumeric;

    private NativeRgbContract(int id, String name, String origin,
                              String reason, boolean admitted) {
        this.id = id;
        this.name = name;
        this.origin = origin;
        this.reason = reason;
        this.admitted = admitted;
        // Numeric mode counts as explicit only when admitted, so a rejected or unselected contract
        // never reports it.
        this.explicitNumeric = admitted && id == SCREEN_SRGB_NUMERIC;
    }

    /**
     * Outside debug, or without a native request, the reference contract is returned unadmitted. A
     * null or reference name admits the reference contract, and the numeric name admits mode 1.
     * Any other name, for example "rgb", yields id 0 named "rejected" with admitted false.
     */
    public static NativeRgbContract select(boolean localDebug,
                                           boolean localNativeRequested,
                                           String localContract) {
        if (!localDebug || !localNativeRequested) {
            return new NativeRgbContract(
                    SDR_VIDEO_REFERENCE, REFERENCE_NAME, "none",
                    localDebug ? "native-not-requested"
                            : "release-native-disabled", false);
        }
        if (localContract == null || REFERENCE_NAME.equals(localContract)) {
            return new NativeRgbContract(
                    SDR_VIDEO_REFERENCE, REFERENCE_NAME,
                    localContract == null ? "default-reference"
                            : "local-debug-intent",
                    "reference-contract", true);
        }
        if (NUMERIC_NAME.equals(localContract)) {
            return new NativeRgbContract(
                    SCREEN_SRGB_NUMERIC, NUMERIC_NAME,
                    "local-debug-intent",
                    "explicit-known-screen-rgb-numeric-experiment", true);
        }
        return new NativeRgbContract(
                SDR_VIDEO_REFERENCE, "rejected",
                "local-debug-intent",
                "unrecognized-local-native-rgb-contract", false);
    }

    /**
     * Checks an id against the two defined modes only; admission plays no part.
     */
    public static boolean validId(int id) {
        return id == SDR_VIDEO_REFERENCE || id == SCREEN_SRGB_NUMERIC;
    }

    /**
     * Builds the unselected default: the reference id, not admitted.
     */
    private NativeRgbContract() {
        this(SDR_VIDEO_REFERENCE, REFERENCE_NAME, "none", "unselected",
                false);
    }
}
