package com.zalnevia.flexgo.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

private fun onCanvasSizeChanged(
    density: Float,
    sizeState: MutableState<IntSize>,
    documentState: MutableState<WallDocument>,
    viewportState: MutableState<WallViewport>,
    size: IntSize,
) {
    val old = canvasSizeOf(sizeState)
    setCanvasSize(sizeState, size)
    // The viewport is refit on first layout and whenever a dimension changes. Same-size callbacks
    // keep the current pan and zoom.
    if (old == IntSize.Zero || old.width != size.width || old.height != size.height) {
        setViewport(viewportState, WallViewport.fit(documentOf(documentState), size, density))
    }
}

private fun edgeOffset(
    scope: Density,
    position: Offset,
    density: Float,
    nodeSize: MutableState<IntSize>,
    canvasSize: MutableState<IntSize>,
): IntOffset {
    val node = handleSizeOf(nodeSize)
    val canvas = canvasSizeOf(canvasSize)
    // The node sits above and left of the touch point, 4 dp clear, so the finger does not cover
    // it.
    val x = (position.x - node.width - (4 * density))
        .roundToInt()
        .coerceIn(4, max(4, canvas.width - node.width - 4))
    val y = (position.y - node.height - (4 * density))
        .roundToInt()
        .coerceIn(4, max(4, canvas.height - node.height - 4))
    return IntOffset(x, y)
}

private fun nudgeArrowGesture(
    arrow: WallArrow,
    history: WallHistory,
    dragging: MutableState<Boolean>,
    axisDrag: MutableState<WallAxisDrag>,
    snap: MutableState<WallSnap>,
    density: Float,
    start: MutableState<Offset>,
    size: MutableState<Int>,
    pending: MutableState<Int>,
    viewport: State<WallViewport>,
    pendingEnd: MutableIntState,
) {
    beginArrowEdit(history, dragging, axisDrag, snap)
    nudgeArrow(
        density = density,
        start = start,
        size = size,
        pending = pending,
        axisDrag = axisDrag,
        snap = snap,
        history = history,
        viewport = viewport,
        arrow = arrow,
        null,
    )
    endArrowEdit(history, pendingEnd, dragging, axisDrag, snap)
}

private fun finishGesture(
    cancelled: Boolean,
    onCancel: () -> Unit,
    history: WallHistory,
    onDone: () -> Unit,
    commit: State<(WallDocument) -> Unit>,
    documentState: MutableState<WallDocument>,
) {
    // A cancelled gesture neither ends the history gesture nor commits. Otherwise the gesture is
    // closed before the document is committed.
    if (cancelled) {
        onCancel()
    } else {
        history.endGesture()
        documentCommit(commit)(documentOf(documentState))
        onDone()
    }
}

@Composable
private fun WallErrorMessage(
    message: String,
    modifier: Modifier,
) {
    AnimatedVisibility(
        visible = message.isNotBlank(),
        enter = fadeIn(tween(140)),
        exit = fadeOut(tween(110)),
        modifier = modifier,
    ) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = androidx.compose.ui.graphics.Color(0xFFFDF0EA),
        ) {
            Text(
                text = message,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                color = androidx.compose.ui.graphics.Color(0xFF984225),
                fontSize = 12.sp,
                maxLines = 2,
            )
        }
    }
}

// Edges win over screen centres, centres over the top badge strip; overlapping hits cycle.
private fun hitWallObject(
    document: WallDocument,
    viewport: WallViewport,
    position: Offset,
    selected: String,
    density: Float,
): String? {
    // Hit tests run in world units, so the 12 dp slop is divided by the zoom. At density 2 and
    // scale 4, slop is 6 world units, which is always 24 px on screen.
    val point = viewport.world(position)
    val slop = 12 * density / viewport.scale
    // A rect is near only within slop of one of its four edges. Its interior beyond slop does not
    // count, so a large screen stays clickable through its centre or badge only.
    fun near(rect: WallRect) =
        point.x in (rect.x - slop)..(rect.right + slop) &&
            point.y in (rect.y - slop)..(rect.bottom + slop) &&
            minOf(
                abs(point.x - rect.x),
                abs(point.x - rect.right),
                abs(point.y - rect.y),
                abs(point.y - rect.bottom),
            ) <= slop

    val ring = document.screens.filter { near(it.rect) }
    if (ring.isNotEmpty()) return cycleScreen(ring, selected)

    // The centre box is measured in screen pixels, 28 dp each way, so its size does not change
    // with zoom.
    val body = document.screens.filter { screen ->
        val center = viewport.point(
            WallPoint(screen.rect.x + screen.rect.width / 2, screen.rect.y + screen.rect.height / 2),
        )
        abs(position.x - center.x) <= 28 * density &&
            abs(position.y - center.y) <= 28 * density
    }
    if (body.isNotEmpty()) return cycleScreen(body, selected)

    val badge = document.screens.filter { screen ->
        screen.rect.contains(point.x, point.y) &&
            position.y - viewport.origin(screen.rect).y <= 38 * density
    }
    if (badge.isNotEmpty()) return cycleScreen(badge, selected)

    // "\u0000content" is the id of the content object.
    if (near(document.content.rect)) return "\u0000content"
    // A selected object keeps the hit inside its rect, so taps do not jump to another overlapping
    // object.
    document.rect(selected)?.let { if (it.contains(point.x, point.y)) return selected }
    if (document.content.rect.contains(point.x, point.y)) return "\u0000content"
    // Among overlapping screens, the last one in the list wins.
    return document.screens.lastOrNull { it.rect.contains(point.x, point.y) }?.id
}

// Returns the screen after the selected one, or the first one when none is selected.
private fun cycleScreen(screens: List<WallScreen>, selected: String): String {
    val index = screens.indexOfFirst { it.id == selected }
    // Callers pass only non-empty lists. If the selected screen is last of 3, index 2 wraps to (2
    // + 1) mod 3 = 0.
    return screens[(index + 1).mod(screens.size)].id
}

private fun Modifier.wallSelectionTouchMonitor(gate: WallSelectionTouchGate): Modifier =
    pointerInput(gate) {
        awaitEachGesture {
            // The Initial pass with requireUnconsumed = false sees every down before children can
            // consume it, so the gate is claimed first.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            gate.claim()
        }
    }

private fun Modifier.wallObjectTap(
    enabled: Boolean,
    gate: WallSelectionTouchGate,
    onLongPress: () -> Unit,
    onTap: () -> Unit,
): Modifier = composed {
    // Updated state lets the pointerInput block, keyed only on enabled, call the latest lambdas
    // without restarting.
    val tap = rememberUpdatedState(onTap)
    val longPress = rememberUpdatedState(onLongPress)
    semantics {
        if (enabled) {
            onClick {
                currentTap(tap)()
                true
            }
            onLongClick {
                currentLongPress(longPress)()
                true
            }
        }
    }.pointerInput(enabled) {
        if (!enabled) return@pointerInput
        // A tap or long press fires only when gate.release() returns false. Accessibility actions
        // above skip the gate.
        detectTapGestures(
            onLongPress = { if (!gate.release()) currentLongPress(longPress)() },
            onTap = { if (!gate.release()) currentTap(tap)() },
        )
    }
}

private fun wallArrows(
    rect: WallRect?,
    viewport: WallViewport,
    canvas: IntSize,
    density: Float,
): List<WallArrow> {
    if (rect == null || canvas == IntSize.Zero) return emptyList()
    val origin = viewport.origin(rect)
    val size = viewport.size(rect)
    val centerX = origin.x + size.width / 2
    val centerY = origin.y + size.height / 2
    val outset = 23 * density
    val touch = (40 * density).roundToInt()

    // Places an arrow's touch box around (x, y), kept inside the canvas.
    fun at(symbol: WallSymbol, axis: WallAxis, sign: Int, x: Float, y: Float): WallArrow {
        val inset = 20 * density
        // A 40 dp box shifted by 20 dp is centred on (x, y). The same clamp as edgeOffset keeps it
        // at least 4 px inside the canvas.
        val left = (x - inset).roundToInt().coerceIn(4, max(4, canvas.width - touch - 4))
        val top = (y - inset).roundToInt().coerceIn(4, max(4, canvas.height - touch - 4))
        return WallArrow(symbol, axis, sign, IntOffset(left, top), touch)
    }

    return listOf(
        at(WallSymbol.LEFT, WallAxis.HORIZONTAL, -1, origin.x - outset, centerY),
        at(WallSymbol.RIGHT, WallAxis.HORIZONTAL, 1, origin.x + size.width + outset, centerY),
        at(WallSymbol.UP, WallAxis.VERTICAL, -1, centerX, origin.y - outset),
        at(WallSymbol.DOWN, WallAxis.VERTICAL, 1, centerX, origin.y + size.height + outset),
    )
}
