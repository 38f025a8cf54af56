/*
 * Axis-aligned rectangle whose constructor throws on non-finite values, on positions more than a
 * million from the origin, and on sides outside 0.05 to 524288; containment includes the edges.
 */
package com.zalnevia.flexgo.ui

data class WallRect(val x: Double, val y: Double, val width: Double, val height: Double) {
    init {
        require(listOf(x, y, width, height).all { it.isFinite() })
        require(kotlin.math.abs(x) <= 1_000_000 && kotlin.math.abs(y) <= 1_000_000)
        require(width in 0.05..524_288.0)
        require(height in 0.05..524_288.0)
    }

    val right: Double get() = x + width
    val bottom: Double get() = y + height

    fun contains(px: Double, py: Double): Boolean = px in x..right && py in y..bottom

    // Overlaps thinner than 0.05, including touching edges, count as none.
    fun intersection(other: WallRect): WallRect? {
        val left = maxOf(x, other.x)
        val top = maxOf(y, other.y)
        val width = minOf(right, other.right) - left
        val height = minOf(bottom, other.bottom) - top
        // The 0.05 cutoff matches the constructor's minimum side, so a thin overlap returns null
        // instead of throwing.
        return if (width >= 0.05 && height >= 0.05) WallRect(left, top, width, height) else null
    }
}
