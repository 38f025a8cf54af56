/*
 * Converts wall-editor gestures into movement: a nudge step scaled by density and zoom, a hold
 * distance that speeds up over time, and a delta kept to one axis.
 */
package com.zalnevia.flexgo.ui

import kotlin.math.max

internal object WallGestures {
    private const val HOLD_MILLIS = 800L
    private const val HOLD_ACCELERATION = 112.5

    // Rejects non-finite or non-positive inputs.
    fun visibleNudgePixels(viewScale: Double, objectScale: Double, density: Float): Double {
        if (!viewScale.isFinite() || viewScale <= 0.0 || !objectScale.isFinite() || objectScale <= 0.0 || !density.isFinite() || density <= 0f) return 1.0
        return kotlin.math.ceil(density * 12.0 / (viewScale * objectScale)).coerceAtLeast(1.0)
    }

    fun holdDistance(elapsedMillis: Long): Double {
        val seconds = max(0.0, (elapsedMillis - HOLD_MILLIS) / 1000.0)
        val clamped = minOf(seconds, 2.0)
        // At 1800 ms this gives 50 + 112.5 = 162.5; from two seconds past the 800 ms start, it
        // grows linearly at 500 per second.
        return clamped * 50 + HOLD_ACCELERATION * clamped * clamped + max(0.0, seconds - 2) * 500
    }

    fun axisDelta(axis: WallAxis, dx: Double, dy: Double): WallPoint =
        if (axis == WallAxis.HORIZONTAL) WallPoint(dx, 0.0) else WallPoint(0.0, dy)
}
