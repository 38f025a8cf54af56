package com.zalnevia.flexgo.ui

/** A point in wall units, the same units as WallRect. */
data class WallPoint(val x: Double, val y: Double)
