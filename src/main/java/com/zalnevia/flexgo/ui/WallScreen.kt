/*
 * A display placed on the wall; construction throws on a blank id, a nonpositive number, a size
 * outside 1 to 16384, a scale outside 0.05 to 16, or an invalid scaled rectangle.
 */
package com.zalnevia.flexgo.ui

data class WallScreen(
    val id: String,
    val name: String,
    val number: Int,
    val width: Int,
    val height: Int,
    val x: Double = 0.0,
    val y: Double = 0.0,
    val scale: Double = 1.0,
) {
    init {
        require(id.isNotBlank() && number > 0)
        require(width in 1..<16_385 && height in 1..<16_385)
        require(scale.isFinite() && scale in 0.05..16.0)
        // Validates the scaled bounds.
        WallRect(x, y, width * scale, height * scale)
    }

    val rect: WallRect get() = WallRect(x, y, width * scale, height * scale)
}
