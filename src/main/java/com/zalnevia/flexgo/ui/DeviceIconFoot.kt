package com.zalnevia.flexgo.ui

/** A single foot line segment under a device icon panel, from (x1, y1) to (x2, y2). */
internal data class DeviceIconFoot(
    val x1: Double,
    val y1: Double,
    val x2: Double,
    val y2: Double,
)
