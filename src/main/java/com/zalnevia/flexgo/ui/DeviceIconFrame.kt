package com.zalnevia.flexgo.ui

/** The fitted panel of a device icon, in the box units passed to DeviceIconGeometry. */
internal data class DeviceIconFrame(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
)
