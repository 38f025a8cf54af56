package com.zalnevia.flexgo.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset

/**
 * An arrow handle of the selected object: it moves along [axis] in [direction] (-1 or 1), and its
 * square touch box of [size] pixels starts at [origin] in canvas pixels.
 */
internal data class WallArrow(
    val symbol: WallSymbol,
    val axis: WallAxis,
    val direction: Int,
    val origin: IntOffset,
    val size: Int,
) {
    /** Edges count as inside. */
    fun hit(point: Offset): Boolean =
        point.x >= origin.x && point.x <= origin.x + size && point.y >= origin.y && point.y <= origin.y + size
}
