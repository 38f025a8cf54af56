/*
 * Computes a centred crop rectangle as normalized {left, top, width, height}, giving the largest
 * part of the source with the target's aspect ratio.
 */
package com.evvevel.app;

final class CaptureContentGeometry {
    static float[] crop(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        return crop(sourceWidth, sourceHeight, targetWidth, targetHeight, true);
    }

    static float[] crop(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, boolean maintainAspectRatio) {
        if (sourceWidth <= 0 || sourceHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) {
            throw new IllegalArgumentException("positive geometry required");
        }
        // Without aspect preservation the whole frame is used.
        if (!maintainAspectRatio) return new float[] {0f, 0f, 1f, 1f};
        // For source 1920x1080 and target 1000x1000, scale is min(1.92, 1.08) = 1.08. That gives
        // width 0.5625, height 1, left 0.21875 and top 0.
        double scale = Math.min((double) sourceWidth / targetWidth, (double) sourceHeight / targetHeight);
        float width = (float) ((targetWidth * scale) / sourceWidth);
        float height = (float) ((targetHeight * scale) / sourceHeight);
        return new float[] {(1f - width) / 2f, (1f - height) / 2f, width, height};
    }
}
