/*
 * Sets each activity window's preferred refresh rate to the highest rate its display supports at
 * the current resolution, and puts back the window's earlier preference on clear. desired gathers
 * the display modes and leaves the choice to UiRefreshRatePolicy.highestSameSize, which returns 0
 * in power-save mode or when no mode matches. Two static weak maps keyed by window remember the
 * preference seen before the first apply and the rate last applied.
 */
package com.evvevel.app;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.util.WeakHashMap;

final class UiRefreshRateHints {
    private static final WeakHashMap<Window, Float> ORIGINAL = new WeakHashMap<>();
    private static final WeakHashMap<Window, Float> APPLIED = new WeakHashMap<>();

    private UiRefreshRateHints() {}

    static float desired(Context context, Display display) {
        if (context == null || display == null) return 0f;
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            Display.Mode current = display.getMode();
            Display.Mode[] modes = display.getSupportedModes();
            int[] widths = new int[modes.length];
            int[] heights = new int[modes.length];
            float[] rates = new float[modes.length];
            for (int index = 0; index < modes.length; index++) {
                widths[index] = modes[index].getPhysicalWidth();
                heights[index] = modes[index].getPhysicalHeight();
                rates[index] = modes[index].getRefreshRate();
            }
            return UiRefreshRatePolicy.highestSameSize(current.getPhysicalWidth(),
                    current.getPhysicalHeight(), widths, heights, rates,
                    power != null && power.isPowerSaveMode());
        } catch (RuntimeException ignored) {
            return 0f;
        }
    }

    static void apply(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) return;
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The value is recorded only on the first apply, so repeated applies keep the value from
        // before any hint.
        if (!ORIGINAL.containsKey(window)) ORIGINAL.put(window, attributes.preferredRefreshRate);
        float desired = desired(activity, activity.getWindowManager().getDefaultDisplay());
        if (desired <= 0f) { clear(activity); return; }
        APPLIED.put(window, desired);
        // setAttributes is skipped when the rate is already within 0.01 of the desired one.
        if (Math.abs(attributes.preferredRefreshRate - desired) > 0.01f) {
            attributes.preferredRefreshRate = desired;
            window.setAttributes(attributes);
        }
    }

    static void clear(Activity activity) {
        Window window = activity.getWindow();
        Float original = ORIGINAL.remove(window);
        Float applied = APPLIED.remove(window);
        if (window == null || original == null || applied == null) return;
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The original is restored only when the window still carries the rate applied here, so a
        // value set since by other code is kept; both maps are emptied either way.
        if (Math.abs(attributes.preferredRefreshRate - applied) < 0.01f &&
                Math.abs(attributes.preferredRefreshRate - original) > 0.01f) {
            attributes.preferredRefreshRate = original;
            window.setAttributes(attributes);
        }
    }
}
