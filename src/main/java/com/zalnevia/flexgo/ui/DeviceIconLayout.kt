/*
 * Pairs the fitted panel frame with its feet, which are empty unless 16:9.
 */
package com.zalnevia.flexgo.ui

internal data class DeviceIconLayout(
    val panel: DeviceIconFrame,
    val feet: List<DeviceIconFoot>,
)
