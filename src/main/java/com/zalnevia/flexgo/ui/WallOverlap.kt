/*
 * Pairs two ids with the rectangle where their areas overlap.
 */
package com.zalnevia.flexgo.ui

data class WallOverlap(val firstId: String, val secondId: String, val rect: WallRect)
