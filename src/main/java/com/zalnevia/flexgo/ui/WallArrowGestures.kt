/*
 * Turns pointer input over wall arrows into arrow actions inside a Compose pointer-input scope. A
 * press on an arrow calls begin and starts a repeating nudge. Movement along the arrow's axis past
 * touch slop becomes drag deltas. A second finger on the opposite arrow of the same axis becomes a
 * pinch that reports distance ratios to scale. The shared gate records when more than one pointer
 * appears, after which single-pointer movement is ignored, and end runs in a finally block even if
 * the coroutine is cancelled.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class WallArrowGestures(
    private val gate: WallSelectionTouchGate,
    private val density: Float,
    private val coroutineScope: CoroutineScope,
    private val targets: State<List<WallArrow>>,
    private val begin: State<() -> Unit>,
    private val nudge: State<(WallArrow, Double?) -> Unit>,
    private val scale: State<(Double) -> Unit>,
    private val drag: State<(WallAxis, Double) -> Unit>,
    private val end: State<() -> Unit>,
) {
    /**
     * Handles one gesture from first down until no pointer is pressed, reading every event in the
     * Initial pass; callbacks are read through State so the latest lambdas apply.
     */
    suspend operator fun AwaitPointerEventScope.invoke() {
        val firstChange = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        gate.multiplePointers = currentEvent.changes.count(PointerInputChange::pressed) > 1
        // When arrows overlap, the last matching arrow in the list wins.
        val arrow = targets.value.lastOrNull { it.hit(firstChange.position) }
        // A press that misses every arrow consumes nothing and never calls begin or end; it only
        // watches for a second pointer until all pointers are released.
        if (arrow == null) {
            var event = awaitPointerEvent(PointerEventPass.Initial)
            while (true) {
                if (event.changes.count { it.pressed || it.previousPressed } > 1) gate.multiplePointers = true
                if (event.changes.none(PointerInputChange::pressed)) return
                event = awaitPointerEvent(PointerEventPass.Initial)
            }
        }
        firstChange.consume()
        begin.value()
        var job: Job? = null
        var dragging = false
        val guard = WallTouchGuard(this@WallArrowGestures.density)
        // The coordinate is the position along the arrow's axis: x for horizontal arrows, y
        // otherwise.
        var previousCoordinate = point(arrow, firstChange).x
        var previousPosition = firstChange.position
        guard.sample(listOf(point(arrow, firstChange)), firstChange.uptimeMillis)
        // Shared with repeatNudge; the release branch reads it to skip the final nudge once
        // repeating has stopped.
        val stopped = Ref.BooleanRef()
        val startedAt = TimeSource.Monotonic.markNow()
        job = coroutineScope.launch {
            repeatNudge(stopped, gate, startedAt, arrow, nudge)
        }
        var lastPinchDistance = 0.0
        var pinchId: Long? = null
        var pinchRejected = false
        try {
            var event = awaitPointerEvent(PointerEventPass.Initial)
            var arrowActive = true
            while (true) {
                val changes = event.changes
                val activeChanges = changes.filter(PointerInputChange::pressed)
                val primary = activeChanges.firstOrNull { it.id == firstChange.id }
                val secondary = activeChanges.firstOrNull { it.id != firstChange.id }
                changes.forEach(PointerInputChange::consume)
                // Pointers released in this event still count through previousPressed, so a quick
                // second tap is still treated as multitouch.
                if (changes.count { it.pressed || it.previousPressed } > 1) {
                    gate.multiplePointers = true
                    job?.cancel()
                    // Once a pinch is rejected, it stays rejected for the rest of the gesture.
                    if (activeChanges.size != 2 || primary == null || secondary == null) pinchRejected = true
                    if (!pinchRejected && activeChanges.size == 2 && primary != null && secondary != null) {
                        if (pinchId == null) {
                            val candidate = targets.value.lastOrNull { it.hit(secondary.position) }
                            if (candidate != null && candidate.axis == arrow.axis && candidate.direction == -arrow.direction) pinchId = secondary.id.value
                            else pinchRejected = true
                        }
                        if (pinchId != secondary.id.value || pinchRejected) {
                            pinchRejected = true
                        } else {
                            val points = listOf(point(arrow, primary), point(arrow, secondary))
                            val result = guard.sample(points, secondary.uptimeMillis)
                            if (!result.suppressed && result.points.size == 2) {
                                val distance = abs(result.points[0].x - result.points[1].x)
                                // Example: a baseline of 200 and a new distance of 240 gives
                                // scale(1.2); a change under 0.35 keeps the old baseline, so slow
                                // drift builds up until it crosses the threshold.
                                if (!result.rebase && lastPinchDistance > 0.0 && abs(distance - lastPinchDistance) >= 0.35) scale.value(distance / lastPinchDistance)
                                if (result.rebase || lastPinchDistance == 0.0 || abs(distance - lastPinchDistance) >= 0.35) lastPinchDistance = distance
                            }
                        }
                    }
                    arrowActive = false
                    job = null
                } else if (gate.multiplePointers) {
                    // Ignore single-pointer events once multitouch was detected.
                } else if (primary == null) {
                    // The first finger lifted while the arrow was still active, so nudge gets null
                    // as its amount.
                    if (arrowActive && !stopped.element) nudge.value(arrow, null)
                } else {
                    val result = guard.sample(listOf(point(arrow, primary)), primary.uptimeMillis)
                    if (result.suppressed || result.rebase) {
                        if (result.rebase) {
                            // Rebasing resets the reference values so the next delta does not jump
                            // across the discontinuity.
                            previousCoordinate = result.points.single().x
                            previousPosition = primary.position
                        }
                        job?.cancel(); job = null; arrowActive = false
                    } else {
                        val coordinate = result.points.single().x
                        // Example with touchSlop 8 on a horizontal arrow: a move of (3, 10)
                        // exceeds slop overall but only 3 along x, so the nudge stops without
                        // dragging, and the check repeats on later events.
                        if (!dragging && (primary.position - previousPosition).getDistance() > viewConfiguration.touchSlop) {
                            job?.cancel(); job = null
                            dragging = abs(coordinate - (if (arrow.axis == WallAxis.HORIZONTAL) previousPosition.x else previousPosition.y)) > viewConfiguration.touchSlop
                            arrowActive = false
                        }
                        // Example: a previous coordinate of 120 and a new one of 130 gives
                        // drag(axis, 10); previousCoordinate also updates before dragging starts,
                        // so the first delta is measured from the last event rather than the down
                        // point.
                        if (dragging && coordinate != previousCoordinate) drag.value(arrow.axis, coordinate - previousCoordinate)
                        previousCoordinate = coordinate
                    }
                }
                if (activeChanges.isEmpty()) break
                event = awaitPointerEvent(PointerEventPass.Initial)
            }
        } finally {
            job?.cancel()
            end.value()
        }
    }

    /**
     * Reduces a pointer to one dimension along the arrow's axis, with y fixed at 0.
     */
    private fun point(arrow: WallArrow, change: PointerInputChange): WallTouchPoint = WallTouchPoint(
        id = change.id.value,
        x = (if (arrow.axis == WallAxis.HORIZONTAL) change.position.x else change.position.y).toDouble(),
        y = 0.0,
    )
}
