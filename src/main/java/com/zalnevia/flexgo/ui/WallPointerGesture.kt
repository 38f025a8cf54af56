/*
 * Handles one pointer gesture on the wall canvas, from the first down to the last release. The
 * gesture ends as a selection change, a snapped drag of the selected object, a view pan, or a
 * two-finger scale of the object or zoom of the view. Every move is computed from a base document
 * and viewport and written to working copies, which are previewed through previewWallDocument or
 * the viewport state. Object edits sit between history.beginGesture and endGesture, and the
 * finally block closes that span and clears gestureActive and the snap guide.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

// One gesture on the wall canvas: tap or long-press to select, drag the selection with snapping,
// pan the view, or pinch to scale the selection or zoom the view.
internal suspend fun AwaitPointerEventScope.gestureBody(
    density: Float,
    selectionTouchGate: WallSelectionTouchGate,
    history: WallHistory,
    latestSelection: State<String?>,
    latestViewport: State<WallViewport>,
    latestDocument: State<WallDocument>,
    gestureActive: MutableState<Boolean>,
    selection: MutableState<String?>,
    activeSnap: MutableState<WallSnap?>,
    current: MutableState<WallDocument>,
    latestChange: State<(WallDocument) -> Unit>,
    viewport: MutableState<WallViewport>,
    historyRevision: MutableIntState
) {
    // The long-press deadline below is measured from the first down's uptime, not from when this
    // coroutine resumes.
    val holdDuration = viewConfiguration.longPressTimeoutMillis
    fun Offset.finite() = x.isFinite() && y.isFinite() &&
        abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE
    // requireUnconsumed is false so the down is always received, and the next line then backs out
    // if another handler already consumed it.
    val first = awaitFirstDown(requireUnconsumed = false)
    if (first.isConsumed) return
    // A non-finite position would poison every later delta and world conversion, so it is consumed
    // and the gesture is dropped.
    if (!first.position.finite()) { first.consume(); return }
    var downStart = first.position
    var downHit = false
    // Moves are computed from the base document and viewport; the working
    // copies hold the previewed result of the current move.
    var baseDoc = latestDocument.value
    var baseView = latestViewport.value
    var workingDoc = baseDoc
    var workingView = baseView
    val baseSelection = latestSelection.value
    var selectionId = baseSelection
    var dragId: String? = null
    var lastCentroid = WallPoint(0.0, 0.0)
    var scaleStart = 0.0
    var mode = "pending"
    var snap: WallSnap? = null
    var moved = false
    var touched = false
    var historyStarted = false
    val touchGuard = WallTouchGuard(density)
    touchGuard.sample(
        listOf(WallTouchPoint(first.id.value, first.position.x.toDouble(), first.position.y.toDouble())),
        first.uptimeMillis
    )

    // True only when the down lands inside the current selection's rectangle in world coordinates;
    // this decides later whether crossing touch slop starts a drag or a pan.
    downHit = baseDoc.rect(selectionId)?.let { rect ->
        val point = baseView.world(downStart)
        rect.contains(point.x, point.y)
    } == true
    // Reads the event that delivered the first down, so a gesture that begins with two fingers at
    // once never waits for a long press.
    var gestureMultiTouch = currentEvent.changes.count { it.pressed } > 1
    val deadline = first.uptimeMillis + holdDuration
    gestureActive.value = true
    try {
        while (true) {
            // Only a still, single, pending pointer waits with a timeout; the remaining time comes
            // from the newest event uptime and is kept at least 1 ms. For example, with a 500 ms
            // timeout and the last event 320 ms after the down, it waits 180 ms.
            val event = if (mode == "pending" && !touched && !gestureMultiTouch && !moved) {
                val watchedAt = currentEvent.changes.maxOfOrNull { it.uptimeMillis } ?: first.uptimeMillis
                withTimeoutOrNull((deadline - watchedAt).coerceAtLeast(1)) { awaitPointerEvent() }
            } else awaitPointerEvent()
            // A null event means the timeout fired with no input.
            if (event == null) {
                // Holding still past the long-press timeout selects the object under the pointer.
                if (!selectionTouchGate.multiplePointers) {
                    hitWallObject(baseDoc, baseView, downStart, selectionId, density)?.let {
                        selectionId = it
                        selection.value = it
                        downHit = true
                    }
                }
                // Set even when nothing was hit, so the timeout is never armed again and the
                // release is not treated as a tap.
                moved = true
                continue
            }
            // Includes pointers that were pressed in the previous event, so a finger lifting in
            // this event still marks the gesture as multi-touch.
            val pressed = event.changes.filter { it.pressed || it.previousPressed }
            if (pressed.size > 1) gestureMultiTouch = true
            event.changes.forEach { change ->
                val point = change.position
                if (!point.finite() || (point - downStart).getDistance() > viewConfiguration.touchSlop) touched = true
            }
            val downTouches = event.changes.filter { it.pressed }
            // While the gate reports multiple pointers, a lone pressed pointer is swallowed and
            // marked touched so it can neither move anything nor tap.
            if (selectionTouchGate.multiplePointers && downTouches.size == 1) {
                event.changes.forEach { change -> change.consume() }
                touched = true
                continue
            }
            val frame = if (downTouches.isEmpty()) null else touchGuard.sample(
                downTouches.map { change ->
                    WallTouchPoint(change.id.value, change.position.x.toDouble(), change.position.y.toDouble())
                },
                downTouches.maxOf { change -> change.uptimeMillis }
            )
            // A suppressed frame is consumed whole, and touched blocks the tap path.
            if (frame?.suppressed == true) {
                event.changes.forEach { change -> change.consume() }
                touched = true
                continue
            }
            val points = frame?.points.orEmpty()
            val downs = points.map { point -> Offset(point.x.toFloat(), point.y.toFloat()) }
            // A rebase frame re-anchors the current move at the present pointer positions instead
            // of applying a delta.
            val correctionRestarted = frame?.rebase == true

            if (downs.size == 2) {
                val centroid = (downs[0] + downs[1]) / 2f
                val distance = hypot(
                    (downs[0].x - downs[1].x).toDouble(),
                    (downs[0].y - downs[1].y).toDouble()
                )
                val pinchRunning = !correctionRestarted &&
                    (mode == "pinchObject" || mode == "pinchCanvas")
                // A new pinch, or a rebased one, folds the preview into the bases and anchors the
                // world point under the centroid. The start distance is floored at 1 so the ratio
                // cannot divide by zero.
                if (!pinchRunning) {
                    baseDoc = workingDoc
                    baseView = workingView
                    lastCentroid = baseView.world(centroid)
                    scaleStart = max(1.0, distance)
                    val object_ = baseDoc.rect(selectionId)
                    if (selectionId != null && object_ != null) {
                        // Pinching the selected object opens a history gesture only once, even if
                        // the pinch restarts.
                        if (!historyStarted) history.beginGesture()
                        historyStarted = true
                        dragId = selectionId
                        mode = "pinchObject"
                    } else mode = "pinchCanvas"
                    snap = null
                    activeSnap.value = null
                }
                // Example: fingers 200 px apart at the start and 300 px now give a ratio of 1.5,
                // so an object at scale 2 previews at 3.
                val ratio = distance / scaleStart
                if (!correctionRestarted && mode == "pinchObject") {
                    val startScale = baseDoc.objectScale(dragId) ?: 1.0
                    workingDoc = baseDoc.scaleTo(dragId, startScale * ratio, lastCentroid)
                    previewWallDocument(history, current, latestChange, workingDoc)
                } else if (!correctionRestarted) {
                    // The offsets keep the anchored world point under the current centroid: world
                    // (100, 50) at scale 2 under screen (400, 300) gives offsets (200, 200).
                    val scale = (baseView.scale * ratio).coerceIn(0.00001, 10.0)
                    viewport.value = WallViewport(
                        scale,
                        centroid.x.toDouble() - lastCentroid.x * scale,
                        centroid.y.toDouble() - lastCentroid.y * scale
                    )
                    workingView = viewport.value
                }
                event.changes.forEach { it.consume() }
                touched = true
            } else if (downs.size == 1 && mode != "pinchObject" && mode != "pinchCanvas") {
                val point = downs[0]
                // Restarting from the current point discards the delta so far, so the object or
                // view does not jump by the distance the guard corrected.
                if (correctionRestarted) {
                    downStart = point
                    baseDoc = workingDoc
                    baseView = workingView
                    activeSnap.value = null
                    event.changes.forEach { change -> change.consume() }
                    snap = null
                    touched = true
                    continue
                }
                val delta = point - downStart
                // Leaving the pending state past touch slop drags only if the down hit the
                // selection; otherwise it pans.
                if (mode == "pending" && delta.getDistance() > viewConfiguration.touchSlop) {
                    dragId = if (downHit) selectionId else null
                    mode = if (dragId != null) "drag" else "pan"
                    if (dragId != null) {
                        history.beginGesture()
                        historyStarted = true
                    }
                    touched = true
                }
                if (mode == "drag") {
                    val rect = baseDoc.rect(dragId)
                    if (rect != null) {
                        // Screen deltas are divided by the view scale: a 30 px move at scale 2
                        // shifts the object 15 world units.
                        val x = rect.x + delta.x / baseView.scale
                        val y = rect.y + delta.y / baseView.scale
                        if (dragId == null) {
                            workingDoc = baseDoc.moveTo(dragId, x, y)
                            previewWallDocument(history, current, latestChange, workingDoc)
                        } else {
                            // The previous snap is passed back so snapping can take the current
                            // guide into account, and the returned point replaces the raw
                            // position.
                            val next = baseDoc.snapObject(dragId, x, y, baseView.scale, snap)
                            snap = next
                            activeSnap.value = next
                            workingDoc = baseDoc.moveTo(dragId, next.point.x, next.point.y)
                            previewWallDocument(history, current, latestChange, workingDoc)
                        }
                    }
                    event.changes.forEach { it.consume() }
                } else if (mode == "pan") {
                    // Panning adds the raw screen delta to the base offsets, so the view tracks
                    // the finger 1:1 at any scale.
                    viewport.value = baseView.copy(x = baseView.x + delta.x, y = baseView.y + delta.y)
                    workingView = viewport.value
                    event.changes.forEach { it.consume() }
                }
            }
            val remaining = event.changes.any { it.pressed }
            // A tap needs a full release with no slop crossing, long press, multi-touch or gate
            // state, and no consumed change from another handler.
            if (!remaining && !touched && !moved && !gestureMultiTouch && !selectionTouchGate.multiplePointers) {
                val eventUnconsumed = event.changes.none { it.isConsumed }
                if (eventUnconsumed) {
                    val tap = baseView.world(downStart)
                    // A tap inside the current selection keeps it; otherwise a fresh hit test with
                    // no preferred id runs, and its result, possibly null, is handed to
                    // selectOnTap.
                    val interiorTap = selectionId?.let { selected ->
                        baseDoc.rect(selected)?.contains(tap.x, tap.y)
                    } == true
                    val interactionSelection = selectionId.takeIf { interiorTap }
                        ?: hitWallObject(baseDoc, baseView, downStart, null, density)
                    selectionId = interactionSelection
                    selectOnTap(selection, interactionSelection)
                }
                return
            }
            if (!remaining) return
        }
    } finally {
        // Runs on any return or cancellation; the history span is closed and the revision bumped
        // only when an object edit actually began.
        if (historyStarted) {
            history.endGesture()
            historyRevision.intValue += 1
        }
        activeSnap.value = null
        gestureActive.value = false
    }
}
