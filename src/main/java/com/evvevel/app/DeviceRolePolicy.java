/*
 * A stored valid role always wins. Otherwise televisions, screens 600dp or wider, and unknown
 * widths of 0 or less become viewers. Smaller screens become presenters only when the device has
 * telephony or an orientation sensor.
 */
package com.evvevel.app;

final class DeviceRolePolicy {

    static final String VIEWER = "viewer";
    static final String PRESENTER = "presenter";

    private DeviceRolePolicy() {
    }

    static String choose(final String stored, final boolean television,
            final int smallestWidthDp, final boolean telephone,
            final boolean orientationSensor) {
        if (VIEWER.equals(stored) || PRESENTER.equals(stored)) return stored;
        if (television) return VIEWER;
        if (smallestWidthDp <= 0 || smallestWidthDp >= 600) return VIEWER;
        return telephone || orientationSensor ? PRESENTER : VIEWER;
    }
}
