package com.zalnevia.flexgo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Column body of the wall editor: the wall canvas with its overlays
// (object label, arrow handles, error message).
@Composable
private fun WallEditorBody(
    hideArrows: Boolean,
    scale: Float,
    scope: ColumnScope,
    selectionGate: WallSelectionTouchGate,
    history: WallHistory,
    dragState: MutableState<WallAxisGestureSession?>,
    snapState: MutableState<WallSnapState?>,
    selectedIdState: MutableState<String>,
    documentState: MutableState<WallDocument>,
    gestureState: State<WallGestureSession?>,
    activeIndexState: MutableIntState,
    viewportState: MutableState<WallViewport>,
    viewportSizeState: MutableState<IntSize>,
    anchorState: MutableState<WallAnchor?>,
    screenDescription: String,
    pointerKey: Pair<Offset, Float>,
    zoomState: State<Float>,
    panState: State<Offset>,
    tapState: State<WallViewportTap?>,
    previewBitmap: ImageBitmap?,
    previewAlphaState: State<Float>,
    textMeasurer: TextMeasurer,
    objectLabel: String,
    errorMessage: String?,
    labelSizeState: MutableState<IntSize>,
) {
    val doc = documentState.value
    val selectedId = selectedIdState.value
    val viewport = viewportState.value
    // With arrows hidden the list is empty, so no axis handles are drawn and the gesture modifier
    // receives none.
    val insertArrows = if (hideArrows) emptyList() else wallArrows(doc.rect(selectedId), viewport, viewportSizeState.value, scale)
    Box(
        modifier = with(scope) {
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(WallBackground)
                .clipToBounds()
        }.wallArrowGestures(
            selectionGate,
            selectedId,
            insertArrows,
            scale,
            gestureStartAction(history, anchorState, dragState, snapState),
            gestureMoveAction(scale, selectedIdState, viewportState, documentState, dragState, snapState, history, gestureState),
            gestureDragAction(selectedIdState, dragState, documentState, viewportState, snapState, history, gestureState),
            gestureReleaseAction(selectedIdState, documentState, snapState, history, gestureState),
            gestureCancelAction(history, activeIndexState, anchorState, dragState, snapState),
        ).onSizeChanged { fitViewport(scale, viewportSizeState, documentState, viewportState, it) },
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .semantics { contentDescription = screenDescription }
                .pointerInput(
                    pointerKey,
                    hideArrows,
                    WallEditorPointerHandler(
                        hideArrows,
                        scale,
                        selectionGate,
                        history,
                        zoomState,
                        panState,
                        tapState,
                        anchorState,
                        selectedIdState,
                        snapState,
                        documentState,
                        gestureState,
                        viewportState,
                        activeIndexState,
                    ),
                ),
        ) {
            // State is read again inside the draw lambda so that viewport, document or selection
            // changes redraw the canvas without recomposing the body.
            val vp = viewportState.value
            val doc = documentState.value
            val selectedId = selectedIdState.value

            // Dot grid with a fixed 24 dp pitch, shifted by the viewport offset.
            val gridPitch = 24.dp.toPx()
            // Adding the pitch back before the second modulo keeps the phase in [0, pitch) for
            // negative offsets: with a 24 px pitch, x = -10 gives -10 % 24 = -10, then (−10 + 24)
            // % 24 = 14, so the first column sits at 14 px rather than off-canvas at -10.
            val phaseX = (((vp.x % gridPitch) + gridPitch) % gridPitch).toFloat()
            val phaseY = (((vp.y % gridPitch) + gridPitch) % gridPitch).toFloat()
            var gridX = phaseX
            while (gridX < size.width) {
                var gridY = phaseY
                while (gridY < size.height) {
                    drawCircle(
                        color = Color(0xFFCDD6E3),
                        radius = 0.85.dp.toPx(),
                        center = Offset(gridX, gridY),
                    )
                    gridY += gridPitch
                }
                gridX += gridPitch
            }

            // Screen fills.
            for (s in doc.screens) {
                val r = s.rect
                drawRect(
                    color = if (selectedId == s.id) WallSelectedScreen.copy(alpha = 0.30f) else WallScreenGray.copy(alpha = 0.18f),
                    topLeft = vp.origin(r),
                    size = vp.size(r),
                )
            }

            val cr = doc.content.rect
            val contentOrigin = vp.origin(cr)
            val contentSize = vp.size(cr)
            // The content rect is clamped to the canvas so the clip and the hatch loop cover only
            // visible pixels.
            val content = Rect(
                left = max(0f, contentOrigin.x),
                top = max(0f, contentOrigin.y),
                right = min(size.width, contentOrigin.x + contentSize.width),
                bottom = min(size.height, contentOrigin.y + contentSize.height),
            )
            // When the content lies wholly off-canvas the clamped rect is empty and the preview
            // and hatching are skipped.
            if (content.right > content.left && content.bottom > content.top) {
                clipRect(content.left, content.top, content.right, content.bottom) {
                    // Drawn inside the clip, so any part of the image outside the visible content
                    // rect is cut. A null frame skips the image but keeps the hatching.
                    previewBitmap?.let { bitmap ->
                        val frame = wallPreviewFrame(bitmap.width, bitmap.height, cr)
                        if (frame != null) {
                            val origin = vp.point(WallPoint(frame.x, frame.y))
                            // Frame sizes are in wall units; multiplying by the viewport scale
                            // gives pixels.
                            val width = (frame.width * vp.scale).toFloat()
                            val height = (frame.height * vp.scale).toFloat()
                            drawImage(
                                image = bitmap,
                                dstOffset = IntOffset(origin.x.roundToInt(), origin.y.roundToInt()),
                                dstSize = IntSize(max(1, width.roundToInt()), max(1, height.roundToInt())),
                                alpha = previewAlphaState.value,
                                filterQuality = FilterQuality.Medium,
                            )
                        }
                    }
                    val span = content.bottom - content.top
                    val step = 13.dp.toPx()
                    // Each hatch line rises by the clip height over the same horizontal distance,
                    // so starting one span left of the clip lets lines that begin outside still
                    // cover the lower-left corner; the clip trims the overhang.
                    var x = content.left - span
                    while (x < content.right) {
                        drawLine(
                            color = WallContentGreen.copy(alpha = if (previewBitmap == null) 0.25f else 0.09f),
                            start = Offset(x, content.bottom),
                            end = Offset(x + span, content.top),
                            strokeWidth = 0.75.dp.toPx(),
                        )
                        x += step
                    }
                }
            }

            // Computed once per frame and reused below to decide which shared edges are dashed.
            val overlapRects = doc.overlaps()
            for (rect in overlapRects) {
                drawRect(
                    color = WallOverlapGray.copy(alpha = 0.09f),
                    topLeft = vp.origin(rect.rect),
                    size = vp.size(rect.rect),
                )
            }

            // Dashed content frame, solid green and wider while the content is selected.
            val cs = if (selectedId == "\u0000content") WallContentGreen else WallContentGreen.copy(alpha = 0.70f)
            drawRect(
                color = cs,
                topLeft = contentOrigin,
                size = contentSize,
                style = Stroke(
                    width = (if (selectedId == "\u0000content") 2.5f else 1.5f).dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(7.dp.toPx(), 4.dp.toPx())),
                ),
            )

            for (s in doc.screens) {
                val sr = s.rect
                val screenOrigin = vp.origin(sr)
                val screenSize = vp.size(sr)
                val selected = selectedId == s.id
                drawRect(
                    color = if (selected) WallSelectedScreen else WallScreenGray,
                    topLeft = screenOrigin,
                    size = screenSize,
                    style = Stroke(width = 1.dp.toPx()),
                )
                val center = screenOrigin + Offset(screenSize.width / 2f, screenSize.height / 2f)
                // Screens with the same rect share one number label, drawn by the first of them.
                val twins = doc.screens.filter { other ->
                    kotlin.math.abs(other.rect.x - sr.x) < 1e-6 &&
                        kotlin.math.abs(other.rect.y - sr.y) < 1e-6 &&
                        kotlin.math.abs(other.rect.width - sr.width) < 1e-6 &&
                        kotlin.math.abs(other.rect.height - sr.height) < 1e-6
                }
                if (twins.first().id == s.id) {
                    val number = textMeasurer.measure(
                        text = twins.joinToString(" · ") { it.number.toString() },
                        style = TextStyle(
                            color = WallInk,
                            fontSize = (min(screenSize.width, screenSize.height) / 3f).toSp(),
                            fontWeight = FontWeight.SemiBold,
                            textDirection = TextDirection.Ltr,
                        ),
                    )
                    val origin = center - Offset(number.size.width / 2f, number.size.height / 2f)
                    val outline = min(screenSize.width, screenSize.height) / 3f * 0.035f
                    val innerOutline = min(screenSize.width, screenSize.height) / 3f * 0.02f
                    // Three passes: a wide dark outline, a narrower white outline on top, then the
                    // fill, so the number reads over any preview. The minimum widths keep the
                    // outlines visible on tiny screens.
                    drawText(number, color = WallInk, topLeft = origin, drawStyle = Stroke(width = max(0.5f, outline), join = StrokeJoin.Round))
                    drawText(number, color = Color.White, topLeft = origin, drawStyle = Stroke(width = max(0.3f, innerOutline), join = StrokeJoin.Round))
                    // Color.Unspecified makes the fill take its colour from the measured
                    // TextStyle, which is WallInk.
                    drawText(number, color = Color.Unspecified, topLeft = origin, drawStyle = Fill)
                }
                val maxWidth = screenSize.width - 14.dp.toPx()
                // The name and size caption appears only when the screen leaves more than 48 dp of
                // text width after the 14 dp inset and is taller than 54 dp; the percentage is
                // added only for the selected screen.
                if (maxWidth > 48.dp.toPx() && screenSize.height > 54.dp.toPx()) {
                    val text = textMeasurer.measure(
                        text = FlexGoStrings.isolate(s.name) + "\n" + FlexGoStrings.isolate("${s.width} × ${s.height}") + if (selected) " · ${(s.scale * 100).roundToInt()}%" else "",
                        style = TextStyle(color = WallMuted, fontSize = 10.sp, textDirection = TextDirection.Ltr),
                        maxLines = 2,
                        constraints = Constraints(maxWidth = max(1, maxWidth.roundToInt())),
                    )
                    val textOrigin = screenOrigin + Offset(7.dp.toPx(), 6.dp.toPx())
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.94f),
                        topLeft = textOrigin - Offset(3.dp.toPx(), 2.dp.toPx()),
                        size = Size(text.size.width + 6.dp.toPx(), text.size.height + 4.dp.toPx()),
                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                    )
                    drawText(text, topLeft = textOrigin)
                }
            }

            // Snap guides, then shared edges; an edge lying inside an
            // overlap is dashed.
            for (guide in wallSnapGuides(doc, selectedId, snapState.value)) {
                drawLine(
                    color = WallAlignmentBlue,
                    start = vp.point(guide.start),
                    end = vp.point(guide.end),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                )
            }
            for (seam in doc.sharedEdges()) {
                // A seam is dashed only when both of its endpoints fall inside the same overlap
                // rect.
                val jogSpan = overlapRects.any { ov ->
                    ov.rect.contains(seam.start.x, seam.start.y) && ov.rect.contains(seam.end.x, seam.end.y)
                }
                drawLine(
                    color = WallAlignmentBlue,
                    start = vp.point(seam.start),
                    end = vp.point(seam.end),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = if (jogSpan) PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())) else null,
                )
            }
        }

        // Object label, placed from the content's bottom-right corner.
        val cr = doc.content.rect
        val cornerScreen = viewportState.value.point(WallPoint(cr.right, cr.bottom))
        OverflowLabel(
            text = objectLabel,
            modifier = Modifier
                .align(Alignment.TopStart)
                .widthIn(max = max(80f, viewportSizeState.value.width / scale - 8f).dp)
                .onSizeChanged { labelSizeState.value = it }
                .offset {
                    val cssStep = 0.6714f * scale
                    val viewport = viewportSizeState.value
                    val pill = labelSizeState.value
                    fun soft(corner: Float, pitch: Float, area: Int, low: Float, high: Float, fallback: Float): Float {
                        // This shadows the parameter: the usable upper bound is the area less the
                        // far margin, e.g. area 400 with a margin of 9 + 120 gives 271.
                        val high = area.toFloat() - high
                        // When the margins leave no room, the caller's already-clamped value is
                        // used unchanged.
                        if (high <= low) {
                            return fallback
                        }
                        // Snap to the nearest step; if that one leaves the
                        // area, search all steps for the nearest valid one.
                        val maximumSteps = kotlin.math.ceil((high - low) / pitch).toInt()
                        val raw = (area.toFloat() - corner).div(pitch)
                        val nearestStep = kotlin.math.round(raw).toInt()
                        val broken = nearestStep < -1 ||
                            nearestStep > maximumSteps + 1 ||
                            corner - nearestStep * pitch + pitch > low + 1e-3 ||
                            corner - nearestStep * pitch - pitch < high - 1e-3
                        if (!broken) {
                            return nearestStep * pitch
                        }
                        var best: Float? = null
                        var bestDistance = Float.POSITIVE_INFINITY
                        for (candidate in 0..maximumSteps) {
                            val value = corner - candidate * pitch
                            if (value + pitch <= low + 1e-3 && value - pitch >= high - 1e-3) {
                                val distance = (value - raw).absoluteValue
                                if (distance < bestDistance) {
                                    bestDistance = distance
                                    best = value
                                }
                            }
                        }
                        // If no candidate passes, this uses the nearest step even though it failed
                        // the range test.
                        return best ?: nearestStep * pitch
                    }
                    val labelPad = 9 * scale
                    // coerceIn throws when its lower bound exceeds its upper bound, so the upper
                    // bound is raised to at least labelPad; when the pill is wider than the
                    // viewport the value is pinned to labelPad.
                    val top = ((-kotlin.math.ceil(cornerScreen.x / cssStep) + 1) * cssStep)
                        .coerceIn(labelPad, max(labelPad, viewport.width - pill.width - labelPad))
                    val bottom = ((-kotlin.math.ceil(cornerScreen.y / cssStep) + 5) * cssStep)
                        .coerceIn(labelPad, max(labelPad, viewport.height - pill.height - labelPad))
                    // The far margin is the padding plus the pill's own extent, and the fallback
                    // is the clamped value computed above.
                    val left = soft(top, cssStep, viewport.width, labelPad, labelPad + pill.width, top)
                    val up = soft(bottom, cssStep, viewport.height, labelPad, labelPad + pill.height, bottom)
                    IntOffset(
                        left.roundToInt(),
                        up.roundToInt(),
                    )
                }
                .background(Color.White.copy(alpha = 0.96f), RoundedCornerShape(6.dp))
                .border(1.dp, WallContentGreen.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
                .wallObjectTap(
                    enabled = !hideArrows,
                    gate = selectionGate,
                    onSelect = { selectedIdState.value = "\u0000content" },
                    onTap = { selectOnTap(selectedIdState, "\u0000content") },
                )
                .padding(horizontal = 8.dp, vertical = 5.dp),
            color = Color(0xFF147D45),
            fontSize = 10.sp,
        )

        // Axis handles of the selected object.
        for (arrow in insertArrows) {
            WallAxisHandle(
                arrow = arrow,
                onAction = { arrowAction(arrow, history, anchorState, dragState, snapState, scale, selectedIdState, viewportState, documentState, gestureState, activeIndexState) },
            )
        }

        WallErrorMessage(
            message = errorMessage,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 18.dp, vertical = 8.dp),
        )
    }
}

private val WallInk = Color(0xFF101B2A)
private val WallMuted = Color(0xFF6A7789)
private val WallContentGreen = Color(0xFF43E97B)
private val WallOverlapGray = Color(0xFF929BA7)
private val WallAlignmentBlue = Color(0xFF3B82F6)
private val WallSelectedScreen = Color(0xFFF2AAA8)
private val WallScreenGray = Color(0xFF929BA7)
private val WallBackground = Color(0xFFF3F6FA)
