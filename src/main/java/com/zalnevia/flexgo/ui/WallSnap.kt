/*
 * Pairs a point with optional string labels for its x and y edges.
 */
package com.zalnevia.flexgo.ui

data class WallSnap(val point: WallPoint, val xEdge: String? = null, val yEdge: String? = null)
