/*
 * Holds the one fixed debug capture size, 3840×2160. Width and height 0×0 means the preset is
 * disabled, and any other size is rejected. Its checks throw IllegalArgumentException when the
 * request, a pipeline stage, GL limits or shader precision can't support that size.
 */
package com.evvevel.app;

final class Debug4kCapturePreset {
    static final int WIDTH = 3840;
    static final int HEIGHT = 2160;

    private Debug4kCapturePreset() {}

    static boolean enabled(int width, int height) {
        return width == WIDTH && height == HEIGHT;
    }

    static void validateRequest(int width, int height) {
        // A 0×0 request passes here as disabled. requireExact rejects 0×0, so call it only where
        // the preset must be active.
        if ((width != 0 || height != 0) && !enabled(width, height)) {
            throw new IllegalArgumentException(
                "DEBUG fixed capture supports only"
                + WIDTH + "x" + HEIGHT + " or disabled0x0");
        }
    }

    static void requireExact(int width, int height, String stage) {
        if (!enabled(width, height)) {
            throw new IllegalArgumentException(
                "DEBUG fixed4K " + stage + " mismatch: "
                + width + "x" + height);
        }
    }

    static void requireGlBounds(
        int maxTexture,
        int maxViewportWidth,
        int maxViewportHeight
    ) {
        // Texture size is checked only against the width, since 3840 is the larger dimension.
        if (maxTexture < WIDTH ||
            maxViewportWidth < WIDTH ||
            maxViewportHeight < HEIGHT) {
            throw new IllegalArgumentException(
                "DEBUG fixed4K exceeds advertised GL texture/viewport bounds");
        }
    }

    static void requireHighpCoordinates(
        int vertexPrecision,
        int fragmentPrecision
    ) {
        // Both vertex and fragment precision must be at least 16. A single value below 16 fails.
        if (vertexPrecision < 16 || fragmentPrecision < 16) {
            throw new IllegalArgumentException(
                "DEBUG highp coordinates unavailable at required precision");
        }
    }

    /**
     * Returns current unchanged whatever allowed holds.
     */
    static int capabilityRate(boolean allowed, int current) {
        return current;
    }
}
