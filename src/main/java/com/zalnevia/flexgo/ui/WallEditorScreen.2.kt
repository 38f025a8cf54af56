package com.zalnevia.flexgo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize

// Tapping the selected object again clears the selection.
internal fun selectOnTap(
    selection: MutableState<String?>,
    id: String,
) {
    selection.value = if (selection.value == id) null else id
}

internal fun preview(
    history: WallHistory,
    document: MutableState<WallDocument>,
    onChange: State<(WallDocument) -> Unit>,
    next: WallDocument,
) {
    history.preview(next)
    document.value = next
    onChange.value(next)
}

private fun commit(
    history: WallHistory,
    document: MutableState<WallDocument>,
    commitCount: MutableIntState,
    onChange: State<(WallDocument) -> Unit>,
    next: WallDocument,
) {
    history.commit(next)
    // The document is set from history.current rather than from next, so it and onChange reflect
    // whatever the history holds after the commit.
    document.value = history.current
    commitCount.intValue += 1
    onChange.value(document.value)
}

internal fun beginArrowEdit(
    history: WallHistory,
    gestureActive: MutableState<Boolean>,
    axisDrag: MutableState<WallAxisDrag?>,
    snap: MutableState<WallSnap?>,
) {
    gestureActive.value = true
    history.beginGesture()
    axisDrag.value = null
    snap.value = null
}

internal fun endArrowEdit(
    history: WallHistory,
    commitCount: MutableIntState,
    gestureActive: MutableState<Boolean>,
    axisDrag: MutableState<WallAxisDrag?>,
    snap: MutableState<WallSnap?>,
) {
    history.endGesture()
    // The counter advances when a gesture ends, even though commit is not called here.
    commitCount.intValue += 1
    gestureActive.value = false
    axisDrag.value = null
    snap.value = null
}

internal fun nudgeArrow(
    axisNudgeSteps: Float,
    selection: MutableState<String?>,
    viewport: MutableState<WallViewport>,
    document: MutableState<WallDocument>,
    axisDrag: MutableState<WallAxisDrag?>,
    snap: MutableState<WallSnap?>,
    history: WallHistory,
    onChange: State<(WallDocument) -> Unit>,
    arrow: WallArrow,
    stepPixels: Double?,
) {
    val id = selection.value ?: return
    // An explicit stepPixels wins. Otherwise an object without its own step size uses 1.0.
    val step = stepPixels ?: WallGestures.visibleNudgePixels(
        scale = viewport.value.scale,
        pixelStepSize = document.value.pixelStepSize(id) ?: 1.0,
        userSteps = axisNudgeSteps,
    )
    val delta = arrow.direction * step
    val vector = WallGestures.axisDelta(arrow.axis, delta, delta)
    axisDrag.value = null
    snap.value = null
    preview(
        history,
        document,
        onChange,
        document.value.movePixels(id, vector.x, vector.y),
    )
}

internal fun dragArrow(
    selection: MutableState<String?>,
    axisDrag: MutableState<WallAxisDrag?>,
    document: MutableState<WallDocument>,
    viewport: MutableState<WallViewport>,
    snap: MutableState<WallSnap?>,
    history: WallHistory,
    onChange: State<(WallDocument) -> Unit>,
    axis: WallAxis,
    deltaX: Double,
) {
    val id = selection.value ?: return
    // The first drag event captures the current document as the origin, and later events reuse it.
    // Clearing axisDrag therefore makes the next drag start from a fresh origin.
    val drag = axisDrag.value ?: WallAxisDrag(
        origin = document.value,
        id = id,
        axis = axis,
    ).also { axisDrag.value = it }
    // Converts screen distance to document pixels. For example, deltaX 10 at scale 2 gives 5.
    val pixels = deltaX / viewport.value.scale
    val vector = WallGestures.axisDelta(axis, pixels, pixels)
    val liveDelta = drag.moveBy(vector.x, vector.y, viewport.value.scale)
    snap.value = liveDelta
    // moveTo is absolute and takes the point computed from the drag origin, not an increment on
    // the live document.
    preview(history, document, onChange, document.value.moveTo(id, liveDelta.point.x, liveDelta.point.y))
}

internal fun scaleArrowPair(
    selection: MutableState<String?>,
    document: MutableState<WallDocument>,
    snap: MutableState<WallSnap?>,
    history: WallHistory,
    onChange: State<(WallDocument) -> Unit>,
    factor: Double,
) {
    val id = selection.value ?: return
    // Scaling is multiplicative, so a current scale of 1.5 with factor 2 becomes 3. Objects with
    // no scale are left unchanged.
    val current = document.value.objectScale(id) ?: return
    snap.value = null
    preview(history, document, onChange, document.value.scaleTo(id, current * factor))
}

private fun fit(
    margin: Float,
    document: MutableState<WallDocument>,
    container: MutableState<IntSize>,
    viewport: MutableState<WallViewport>,
    value: WallDocument = document.value,
) {
    viewport.value = WallViewport.fit(
        document = value,
        container = container.value,
        margin = margin,
    )
}
