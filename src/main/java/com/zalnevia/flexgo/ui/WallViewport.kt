/*
 * Maps between world and screen coordinates with one uniform scale and a translation, so screen =
 * offset + world * scale, and world reverses it. fit picks the largest scale that fits the
 * document bounds inside the view and centres them.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

internal data class WallViewport(
    val scale: Double,
    val x: Double,
    val y: Double,
) {
    fun point(point: WallPoint): Offset =
        Offset((x + point.x * scale).toFloat(), (y + point.y * scale).toFloat())

    /**
     * This divides by scale, which fit keeps at 0.00001 or more.
     */
    fun world(point: Offset): WallPoint =
        WallPoint((point.x - x) / scale, (point.y - y) / scale)

    fun origin(rect: WallRect): Offset = point(WallPoint(rect.x, rect.y))
    fun size(rect: WallRect): Size = Size((rect.width * scale).toFloat(), (rect.height * scale).toFloat())

    companion object {
        fun fit(document: WallDocument, size: IntSize, density: Float): WallViewport {
            val width = size.width
            val height = size.height
            // An empty layout gets the identity viewport.
            if (width < 1 || height < 1) return WallViewport(1.0, 0.0, 0.0)
            val bounds = document.bounds()
            // This is 28 dp on each side: at density 2, a view 1000 px wide leaves 888 px for the
            // bounds.
            val margin = 28.0 * density.toDouble() * 2.0
            val scale = min(
                max(1.0, width - margin) / bounds.width,
                max(1.0, height - margin) / bounds.height,
            ).coerceIn(0.00001, 10.0)
            return WallViewport(
                scale,
                width / 2.0 - (bounds.x + bounds.width / 2.0) * scale,
                height / 2.0 - (bounds.y + bounds.height / 2.0) * scale,
            )
        }
    }
}
