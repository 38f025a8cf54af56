package com.evvevel.app;

/** Picks the highest supported refresh rate of the current pixel size; 0 if none or in power-save mode. */
final class UiRefreshRatePolicy {
    private UiRefreshRatePolicy() {}

    static float highestSameSize(int width, int height, int[] widths, int[] heights,
                                 float[] rates, boolean powerSave) {
        // Mismatched or null arrays give 0 rather than an exception.
        if (powerSave || width <= 0 || height <= 0 || widths == null || heights == null ||
                rates == null || widths.length != heights.length || widths.length != rates.length) return 0f;
        float highest = 0f;
        for (int index = 0; index < rates.length; index++) {
            // Only an exact pixel-size match counts, and non-finite rates are skipped.
            if (widths[index] == width && heights[index] == height &&
                    Float.isFinite(rates[index]) && rates[index] > highest) highest = rates[index];
        }
        return highest;
    }
}
