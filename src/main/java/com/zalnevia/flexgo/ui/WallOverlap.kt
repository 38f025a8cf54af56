package com.zalnevia.flexgo.ui

/**
 * Pairs two ids with the rectangle where they overlap.
 */
internal data class WallOverlap(val firstId: String, val secondId: String, val rect: WallRect)
