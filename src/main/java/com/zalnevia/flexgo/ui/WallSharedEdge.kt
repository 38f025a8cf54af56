/*
 * A line segment given by its start and end points.
 */
package com.zalnevia.flexgo.ui

data class WallSharedEdge(val start: WallPoint, val end: WallPoint)
