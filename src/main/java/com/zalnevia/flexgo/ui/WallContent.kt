package com.zalnevia.flexgo.ui

/**
 * The cast content placed on the wall: its pixel size, top-left corner and scale. Like WallScreen,
 * an invalid value throws IllegalArgumentException, which WallDocument.update turns into no change.
 */
data class WallContent(
    val width: Int,
    val height: Int,
    val x: Double,
    val y: Double,
    val scale: Double,
) {
    init {
        require(width > 0 && height > 0)
        // The longer side stays at or below 524288 units, the cap WallDocument.scaleTo applies.
        require(scale.isFinite() && scale in 0.05..524_288.0 / maxOf(width, height))
        // Validates the scaled bounds.
        WallRect(x, y, width * scale, height * scale)
    }

    val rect: WallRect get() = WallRect(x, y, width * scale, height * scale)
}
