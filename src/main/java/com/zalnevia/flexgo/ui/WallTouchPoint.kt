/*
 * Holds one pointer's id and position; WallTouchGuard sorts and matches pointers by id.
 */
package com.zalnevia.flexgo.ui

internal data class WallTouchPoint(val id: Long, val x: Double, val y: Double)
