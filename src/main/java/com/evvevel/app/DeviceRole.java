/*
 * Reads and stores the device's role, viewer or presenter, in private shared preferences. When no
 * valid role is stored, it gathers the hardware facts DeviceRolePolicy.choose decides from:
 * television mode, screen width, telephony and gyroscope. Each hardware probe treats a runtime
 * failure as the feature being absent.
 */
package com.evvevel.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;

final class DeviceRole {

    private static final String PREFS = "evvevel_role";
    private static final String KEY = "selected_role";

    private DeviceRole() {
    }

    /**
     * A null context defaults to viewer. A missing preference reads as "", which choose does not
     * accept as a stored role, so the hardware facts decide.
     */
    static String current(final Context context) {
        if (context == null) return DeviceRolePolicy.VIEWER;
        final String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "");
        return DeviceRolePolicy.choose(stored, television(context),
                context.getResources().getConfiguration().smallestScreenWidthDp,
                telephony(context), gyroscope(context));
    }

    /**
     * Writes only the two known roles; commit writes synchronously, and its result is returned.
     */
    static boolean set(final Context context, final String role) {
        if (context == null || !DeviceRolePolicy.VIEWER.equals(role)
                && !DeviceRolePolicy.PRESENTER.equals(role)) {
            return false;
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, role).commit();
    }

    static boolean gyroscope(final Context context) {
        try {
            final SensorManager sensors = (SensorManager) context.getSystemService(
                    Context.SENSOR_SERVICE);
            return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
        } catch (RuntimeException e) {
            // A failing sensor query counts as an absent gyroscope.
            return false;
        }
    }

    /**
     * A failing package query counts as no telephony.
     */
    static boolean telephony(final Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_TELEPHONY);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Since && binds before ||, the leanback feature is checked even when the UI mode service is
     * null.
     */
    static boolean television(final Context context) {
        try {
            final UiModeManager ui = (UiModeManager) context.getSystemService(
                    Context.UI_MODE_SERVICE);
            return ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                    || context.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_LEANBACK);
        } catch (RuntimeException e) {
            // A failing service query counts as not a television.
            return false;
        }
    }
}
