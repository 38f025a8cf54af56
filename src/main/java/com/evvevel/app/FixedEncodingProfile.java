/*
 * Picks a starting bitrate in kbps from the frame's pixel area, and pins any area of at least
 * 8,000,000 pixels to 6000 kbps both at startup and whenever a preferred rate is enforced later.
 */
package com.evvevel.app;

final class FixedEncodingProfile {
    static final int CONFIGURED_FPS = 18;
    static final long FIXED_HIGH_AREA_PIXELS = 8_000_000L;
    static final int FIXED_HIGH_AREA_KBPS = 6000;

    private FixedEncodingProfile() {}

    /**
     * fps is only checked to lie in 1..30 and does not affect the result, e.g. 1920x1080 =
     * 2,073,600 pixels gives 3000 kbps.
     */
    static int initialKbps(int width, int height, int fps) {
        if (width <= 0 || height <= 0 || fps <= 0 || fps > 30) {
            throw new IllegalArgumentException("Unsupported startup geometry or frame rate");
        }
        long pixels = (long) width * height;
        if (usesPermanentBudget(width, height)) return FIXED_HIGH_AREA_KBPS;
        if (pixels <= 250_000L) return 500;
        if (pixels <= 500_000L) return 1_200;
        if (pixels <= 1_000_000L) return 2_000;
        if (pixels <= 3_000_000L) return 3_000;
        if (pixels <= 5_000_000L) return 4_000;
        return FIXED_HIGH_AREA_KBPS;
    }

    static int enforcePermanentBudget(int width, int height, int preferredKbps) {
        return usesPermanentBudget(width, height) ? FIXED_HIGH_AREA_KBPS : preferredKbps;
    }

    /**
     * The product is taken in long so large dimensions cannot overflow int.
     */
    static boolean usesPermanentBudget(int width, int height) {
        return width > 0 && height > 0
                && (long) width * height >= FIXED_HIGH_AREA_PIXELS;
    }
}
