package com.evvevel.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the encoded frame rate that FirstSourceFpsCalibration measured on this device, so the next
 * live start plans with it. startup() maps it through FirstSourceFpsCalibration.startup, which
 * gives 18 while nothing was measured.
 */
final class SourceFrameRateStore {
    private static final String PREFS = "flexgo_source_fps";
    private static final String MEASURED = "measured_fps";
    private final SharedPreferences preferences;

    SourceFrameRateStore(Context context) {
        preferences = context == null ? null
                : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    int startup() {
        float measured = preferences == null ? 0f : preferences.getFloat(MEASURED, 0f);
        return FirstSourceFpsCalibration.startup(measured > 0f ? (double) measured : null);
    }

    /** Only a finite positive measurement replaces the stored one. */
    void record(FirstSourceFpsCalibration.Measurement measurement) {
        if (preferences == null || measurement == null || !Double.isFinite(measurement.fps)
                || measurement.fps <= 0) return;
        preferences.edit().putFloat(MEASURED, (float) measurement.fps).apply();
    }
}
