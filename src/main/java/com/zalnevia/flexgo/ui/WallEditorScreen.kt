/*
 * Runs the wall layout editor: a top bar with an overflow menu, an undo/redo/reset and scale
 * toolbar, a zoomable canvas that draws screen rectangles over a content area, arrow handles for
 * the selected object, and a play footer. WallEditorScreen owns the edited WallDocument, its
 * WallHistory, the selection and the viewport, and passes them as State holders to
 * WallEditorContent for the bars and to WallEditorBody for painting and gesture wiring. Edits take
 * one of two paths: commit records one undoable step, while previewWallDocument writes live values
 * inside a gesture bracketed by beginArrowEdit and endArrowEdit. Both paths update the state and
 * report the document through onChange. A revision counter is bumped after history changes so the
 * toolbar's enabled states are read again.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Palette shared by the bars, the canvas drawing and the object labels.
 */
private val WallInk = Color(0xFF101B2A)
private val WallMuted = Color(0xFF6A7789)
private val WallBlue = Color(0xFF2563EB)
private val WallContentGreen = Color(0xFF43E97B)
private val WallOverlapGray = Color(0xFF929BA7)
private val WallAlignmentBlue = Color(0xFF3B82F6)
private val WallSelectedScreen = Color(0xFFF2AAA8)
private val WallScreenGray = Color(0xFF929BA7)
private val WallBackground = Color(0xFFF3F6FA)

/**
 * Entry composable. The incoming document seeds the local editing state. Later documents are taken
 * in by the LaunchedEffect below, and every edit is reported back through onChange.
 */
@Composable
fun WallEditorScreen(
    document: WallDocument,
    onChange: (WallDocument) -> Unit,
    onPlay: () -> Unit,
    onBack: () -> Unit,
    busy: Boolean = false,
    error: String = "",
    sourceKind: String = "",
    posterBitmap: ImageBitmap? = null,
    onCancelStart: () -> Unit = {},
    starting: Boolean = false,
    cancelling: Boolean = false
) {
    // Only the ids go into the key, so renaming or moving a screen keeps the editor state, while
    // adding, removing or reordering screens resets it.
    val screenIds = document.screens.map { it.id }
    // Editor state keyed on this resets when the wall's screens or content size change.
    val layoutKey = screenIds to (document.content.width to document.content.height)
    // History starts from the document seen when the key last changed, so undo never reaches back
    // across a change of screens or content size.
    val history = remember(layoutKey) { WallHistory(document) }
    val edited = remember(layoutKey) { mutableStateOf(document) }
    // Null means nothing is selected. A screen id or the content id selects that object and shows
    // its arrow handles.
    val selectedScreenId = remember(layoutKey) { mutableStateOf<String?>(null) }
    // One gate is shared by the canvas, the label and the menu rows, so a tap is recognised the
    // same way everywhere.
    val selectionGate = remember(layoutKey) { WallSelectionTouchGate() }
    // Counter bumped after each history change. Readers of its intValue recompose, such as the
    // toolbar that checks canUndo and canRedo.
    val revision = remember(layoutKey) { mutableIntStateOf(0) }
    // These holders are not keyed on layoutKey, so the canvas size, the label size and the view
    // survive a layout reset. The viewport starts at scale 1 with no offset until the first size
    // change fits it.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val labelSize = remember { mutableStateOf(IntSize.Zero) }
    val viewport = remember { mutableStateOf(WallViewport(1.0, 0.0, 0.0)) }
    val menuOpen = remember { mutableStateOf(false) }
    // True between beginArrowEdit and endArrowEdit. The LaunchedEffect below reads it to leave
    // incoming documents alone while a gesture previews edits.
    val gestureActive = remember { mutableStateOf(false) }
    // activeSnap holds the WallSnap of the current drag and feeds the snap guides. axisDrag holds
    // the drag's starting state and is cleared at every begin and end.
    val activeSnap = remember(layoutKey) { mutableStateOf<WallSnap?>(null) }
    val axisDrag = remember(layoutKey) { mutableStateOf<WallAxisDrag?>(null) }
    val density = LocalDensity.current.density
    // Pointer handlers and long-lived lambdas read these holders instead of captured values. They
    // then see the newest callback, document, selection and viewport without their blocks being
    // restarted.
    val latestOnChange = rememberUpdatedState(onChange)
    val latestActualDocument = rememberUpdatedState(edited.value)
    val latestSelectedId = rememberUpdatedState(selectedScreenId.value)
    val latestViewport = rememberUpdatedState(viewport.value)
    val textMeasurer = rememberTextMeasurer()
    val wallCanvasText = flexGoText("wall_canvas")
    // Live sources show a fixed caption. Other sources show the content's width and height in
    // pixels.
    val previewText = if (sourceKind == "LIVE") {
        flexGoText("current_device_screen")
    } else {
        flexGoText(
            "content_size",
            edited.value.content.width.toString(),
            edited.value.content.height.toString()
        )
    }
    // A poster is used only for video and image sources. For any other kind it is treated as
    // absent, which starts the fade-out.
    val activePoster = if (sourceKind == "VIDEO" || sourceKind == "IMAGE") posterBitmap else null
    // The last poster shown is kept so it can still be drawn while it fades out.
    val lastPoster = remember { mutableStateOf<ImageBitmap?>(null) }
    // Identity comparison, so only a new bitmap instance replaces the kept one. A null poster
    // never clears it, which keeps it available for the fade.
    if (activePoster != null && lastPoster.value !== activePoster) {
        lastPoster.value = activePoster
    }
    // Fades to 0.36 alpha when a poster is present and to 0 when it is not, over 180 ms.
    val posterOpacity = animateFloatAsState(
        targetValue = if (activePoster == null) 0f else 0.36f,
        animationSpec = tween(180),
        label = "wallPoster"
    )
    // While a poster fades out, activePoster is already null but the opacity is still above 0, so
    // the kept bitmap is drawn until the fade ends.
    val shownPoster = if (activePoster != null || posterOpacity.value > 0f) lastPoster.value else null
    // Outside changes to the document are recorded in history unless a gesture is in progress.
    LaunchedEffect(document) {
        // Skipped while a gesture runs, and skipped when the document equals the edited one.
        // Otherwise the document becomes a new history step.
        if (!gestureActive.value && document != edited.value) {
            history.commit(document)
            edited.value = document
            // Bumping the counter lets readers of revision see that the edited document was
            // replaced.
            revision.intValue += 1
        }
    }

    // Fills the screen with the wall background and hands every holder to the layout composable.
    Surface(modifier = Modifier.fillMaxSize(), color = WallBackground) {
        WallEditorContent(
            onBack = onBack,
            gate = selectionGate,
            menuOpen = menuOpen,
            document = edited,
            history = history,
            revision = revision,
            onChange = latestOnChange,
            density = density,
            canvasSize = canvasSize,
            viewport = viewport,
            busy = busy,
            selectedId = selectedScreenId,
            axisDrag = axisDrag,
            activeSnap = activeSnap,
            gestureActive = gestureActive,
            canvasTitle = wallCanvasText,
            layoutKey = layoutKey,
            latestSelection = latestSelectedId,
            latestViewport = latestViewport,
            latestDocument = latestActualDocument,
            poster = shownPoster,
            posterOpacity = posterOpacity,
            measurer = textMeasurer,
            contentLabel = previewText,
            error = error,
            labelSize = labelSize,
            starting = starting,
            cancelling = cancelling,
            onCancelStart = onCancelStart,
            onPlay = onPlay
        )
    }
}

// Tapping the selected object again clears the selection; a tap on nothing (null) clears it too.
internal fun selectOnTap(
    selection: MutableState<String?>,
    id: String?,
) {
    selection.value = if (selection.value == id) null else id
}

/**
 * Live edit inside a gesture. history.preview is used instead of commit, and the revision counter
 * is not bumped; endArrowEdit does that when the gesture closes.
 */
internal fun previewWallDocument(
    history: WallHistory,
    document: MutableState<WallDocument>,
    onChange: State<(WallDocument) -> Unit>,
    next: WallDocument,
) {
    history.preview(next)
    document.value = next
    onChange.value(next)
}

/**
 * One undoable step. The state is taken back from history.current rather than from next, so the
 * editor shows exactly what history holds. onChange then receives that same value.
 */
private fun commit(
    history: WallHistory,
    document: MutableState<WallDocument>,
    commitCount: MutableIntState,
    onChange: State<(WallDocument) -> Unit>,
    next: WallDocument,
) {
    // Must run before the state is read back, since history.current is what the state takes.
    history.commit(next)
    document.value = history.current
    // Bumped so the toolbar re-reads canUndo and canRedo.
    commitCount.intValue += 1
    onChange.value(document.value)
}

/**
 * Opens an arrow gesture: later previews become part of one history gesture. Clearing the drag
 * makes the next dragArrow capture a fresh origin, and clearing the snap hides stale guides.
 */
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

/**
 * Closes the gesture opened by beginArrowEdit. It is called after a touch gesture ends and after
 * an accessibility nudge. Clearing the flag lets outside documents reach the LaunchedEffect again.
 */
internal fun endArrowEdit(
    history: WallHistory,
    commitCount: MutableIntState,
    gestureActive: MutableState<Boolean>,
    axisDrag: MutableState<WallAxisDrag?>,
    snap: MutableState<WallSnap?>,
) {
    history.endGesture()
    commitCount.intValue += 1
    gestureActive.value = false
    axisDrag.value = null
    snap.value = null
}

/**
 * Moves the selected object one step along the arrow's axis. With no selection it does nothing.
 */
internal fun nudgeArrow(
    density: Float,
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
    // A caller-supplied step wins. Without one, the step comes from the view scale, the object's
    // pixel step size and the density, with 1.0 used when the object has no step size.
    val step = stepPixels ?: WallGestures.visibleNudgePixels(
        viewScale = viewport.value.scale,
        objectScale = document.value.pixelStepSize(id) ?: 1.0,
        density = density,
    )
    // direction carries the sign, so LEFT and UP give a negative delta. axisDelta keeps only the
    // arrow's axis component.
    val delta = arrow.direction * step
    val vector = WallGestures.axisDelta(arrow.axis, delta, delta)
    // A nudge is relative, so any drag origin and snap from earlier are dropped.
    axisDrag.value = null
    snap.value = null
    previewWallDocument(
        history,
        document,
        onChange,
        document.value.movePixels(id, vector.x, vector.y),
    )
}

/**
 * Drags the selected object along one axis while snapping. deltaX is the on-screen distance moved
 * along that axis.
 */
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
    // The first call of a drag captures the document as the origin. Later calls reuse it, so each
    // move is measured from the drag's start, not from the last preview.
    val drag = axisDrag.value ?: WallAxisDrag(
        origin = document.value,
        id = id,
        axis = axis,
    ).also { axisDrag.value = it }
    // Converts canvas pixels to document pixels. For example, 30 px at scale 0.5 becomes 60
    // document pixels.
    val pixels = deltaX / viewport.value.scale
    val vector = WallGestures.axisDelta(axis, pixels, pixels)
    // moveBy returns a WallSnap. Its point is the snapped absolute position, and the whole value
    // is kept so the canvas can draw its guides.
    val liveDelta = drag.moveBy(vector.x, vector.y, viewport.value.scale)
    snap.value = liveDelta
    // moveTo places the object absolutely at the snapped point rather than adding a delta.
    previewWallDocument(history, document, onChange, document.value.moveTo(id, liveDelta.point.x, liveDelta.point.y))
}

/**
 * Multiplies the selected object's scale by factor. It returns early when nothing is selected or
 * the object has no scale. For example, 0.80 × 1.05 gives 0.84.
 */
internal fun scaleArrowPair(
    selection: MutableState<String?>,
    document: MutableState<WallDocument>,
    snap: MutableState<WallSnap?>,
    history: WallHistory,
    onChange: State<(WallDocument) -> Unit>,
    factor: Double,
) {
    val id = selection.value ?: return
    val current = document.value.objectScale(id) ?: return
    snap.value = null
    previewWallDocument(history, document, onChange, document.value.scaleTo(id, current * factor))
}

/**
 * Replaces the viewport with one fitted to the document and the current canvas size. The optional
 * value lets callers fit a document they have just committed.
 */
private fun fit(
    density: Float,
    document: MutableState<WallDocument>,
    canvasSize: MutableState<IntSize>,
    viewport: MutableState<WallViewport>,
    value: WallDocument = document.value,
) {
    viewport.value = WallViewport.fit(
        document = value,
        size = canvasSize.value,
        density = density,
    )
}

internal object WallEditorBusy

private data class WallPreviewDocument(val document: WallDocument, val busy: Boolean)

/** Editor layout: title bar with menu, history and scale toolbar, canvas, and the device/play footer. */
@Composable
private fun WallEditorContent(
    onBack: () -> Unit,
    gate: WallSelectionTouchGate,
    menuOpen: MutableState<Boolean>,
    document: MutableState<WallDocument>,
    history: WallHistory,
    revision: MutableIntState,
    onChange: State<(WallDocument) -> Unit>,
    density: Float,
    canvasSize: MutableState<IntSize>,
    viewport: MutableState<WallViewport>,
    busy: Boolean,
    selectedId: MutableState<String?>,
    axisDrag: MutableState<WallAxisDrag?>,
    activeSnap: MutableState<WallSnap?>,
    gestureActive: MutableState<Boolean>,
    canvasTitle: String,
    layoutKey: Any,
    latestSelection: State<String?>,
    latestViewport: State<WallViewport>,
    latestDocument: State<WallDocument>,
    poster: ImageBitmap?,
    posterOpacity: State<Float>,
    measurer: TextMeasurer,
    contentLabel: String,
    error: String,
    labelSize: MutableState<IntSize>,
    starting: Boolean,
    cancelling: Boolean,
    onCancelStart: () -> Unit,
    onPlay: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WallIconButton(WallSymbol.BACK, flexGoText("back"), onClick = onBack)
            Text(
                flexGoText("wall_title"),
                Modifier.padding(start = 6.dp),
                color = WallInk,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Box {
                // The menu opens by flag. Its touch monitor feeds the same gate as the canvas, so
                // gestures inside the menu are tracked there too.
                WallIconButton(WallSymbol.MORE, flexGoText("more"), onClick = { menuOpen.value = true })
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                    modifier = Modifier.wallSelectionTouchMonitor(gate),
                ) {
                    WallEditorDropdownItems(
                        document, history, revision, onChange, density, menuOpen, canvasSize, viewport, busy, gate,
                        selectedId,
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Read so the toolbar recomposes after each history change.
            revision.intValue
            // Undo and redo replace the state, bump the revision and report the restored document.
            // No new history step is made.
            WallIconButton(WallSymbol.UNDO, flexGoText("undo"), history.canUndo && !busy) {
                document.value = history.undo()
                revision.intValue = revision.intValue + 1
                onChange.value(document.value)
            }
            WallIconButton(WallSymbol.REDO, flexGoText("redo"), history.canRedo && !busy) {
                document.value = history.redo()
                revision.intValue = revision.intValue + 1
                onChange.value(document.value)
            }
            // Reset is itself an undoable step. The viewport is then refitted to the reset
            // document.
            WallIconButton(WallSymbol.RESET, flexGoText("reset"), !busy) {
                val next = document.value.reset()
                commit(history, document, revision, onChange, next)
                fit(density, document, canvasSize, viewport, next)
            }
            Spacer(Modifier.weight(1f))
            // The scale buttons are shown only while something is selected.
            AnimatedVisibility(
                visible = selectedId.value != null,
                enter = fadeIn(tween(140)),
                exit = fadeOut(tween(110)),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each press is a separate undoable step of an absolute 0.01: a scale of 1.00
                    // becomes 0.99, not 1 % of the current value. Nothing happens when the
                    // selected object has no scale.
                    WallScaleButton("\u22121%", flexGoText("zoom_out_one_percent"), !busy) {
                        document.value.objectScale(selectedId.value)?.let { scale ->
                            commit(
                                history, document, revision, onChange,
                                document.value.scaleTo(selectedId.value, scale - 0.01),
                            )
                        }
                    }
                    // oneToOne receives the selected id as is, including the content id.
                    WallScaleButton("1:1", flexGoText("pixel_one_to_one"), !busy) {
                        commit(history, document, revision, onChange, document.value.oneToOne(selectedId.value))
                    }
                    WallScaleButton("+1%", flexGoText("zoom_in_one_percent"), !busy) {
                        document.value.objectScale(selectedId.value)?.let { scale ->
                            commit(
                                history, document, revision, onChange,
                                document.value.scaleTo(selectedId.value, scale + 0.01),
                            )
                        }
                    }
                }
            }
        }
        // The canvas always lays out left to right, whatever the app locale.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // busy is passed first and becomes hideArrows, so arrow handles and object taps are
            // off while busy.
            WallEditorBody(
                busy, density, this@Column, gate, history, axisDrag, activeSnap, selectedId, document, onChange,
                revision, viewport, canvasSize, gestureActive, canvasTitle, layoutKey, latestSelection, latestViewport,
                latestDocument, poster, posterOpacity, measurer, contentLabel, error, labelSize,
            )
        }
        Row(
            Modifier.fillMaxWidth().height(76.dp).padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the number of screens in the edited document.
            Text(
                flexGoText("devices_count", document.value.screens.size.toString()),
                Modifier.weight(1f),
                color = WallMuted,
                fontSize = 12.sp,
            )
            // A spinner shows while busy with something other than a start, since the start button
            // shows its own progress.
            if (busy && !starting) {
                StopProgress(WallBlue, "preparing")
                Spacer(Modifier.width(10.dp))
            }
            // && binds before ||. The button stays enabled when idle, or while a start runs and is
            // not already cancelling, so a pending start can still be cancelled while busy.
            CastStartButton(
                flexGoText("wall_play"),
                "wall-start",
                true,
                !busy || starting && !cancelling,
                starting,
                cancelling,
                onClick = { onWallPlay(starting, onCancelStart, history, onPlay, onChange, document) },
            )
        }
    }
}

/**
 * Play while a start is pending cancels it. Otherwise any open gesture is closed and the current
 * document is handed on before the wall starts, so the start uses the layout on screen.
 */
private fun onWallPlay(
    starting: Boolean,
    onCancelStart: () -> Unit,
    history: WallHistory,
    onPlay: () -> Unit,
    onChange: State<(WallDocument) -> Unit>,
    document: MutableState<WallDocument>,
) {
    // A second press during a start only requests cancellation; it does not play again.
    if (starting) {
        onCancelStart()
        return
    }
    // Closes any open gesture first, so onPlay sees the latest document already reported.
    history.endGesture()
    onChange.value(document.value)
    onPlay()
}

/**
 * Overflow menu rows: two arrange commands, a fit-only command, and a screen picker shown while
 * screens overlap.
 */
@Composable
private fun ColumnScope.WallEditorDropdownItems(
    state: MutableState<WallDocument>,
    history: WallHistory,
    revision: MutableIntState,
    onChange: State<(WallDocument) -> Unit>,
    scale: Float,
    menuOpen: MutableState<Boolean>,
    size: MutableState<IntSize>,
    viewport: MutableState<WallViewport>,
    readOnly: Boolean,
    touchGate: WallSelectionTouchGate,
    selectedObjectId: MutableState<String?>,
) {
    // Each arrange row closes the menu, commits the arranged document as one step and refits the
    // view to it.
    DropdownMenuItem(
        text = {
            OverflowLabel(flexGoText("arrange_horizontal"))
        },
        onClick = {
            menuOpen.value = false
            val arranged = state.value.arrange(false)
            commit(history, state, revision, onChange, arranged)
            fit(scale, state, size, viewport, arranged)
        },
    )
    // Same as the single row, but arrange(true) stacks the screens in a column.
    DropdownMenuItem(
        text = {
            OverflowLabel(flexGoText("arrange_vertical"))
        },
        onClick = {
            menuOpen.value = false
            val arranged = state.value.arrange(true)
            commit(history, state, revision, onChange, arranged)
            fit(scale, state, size, viewport, arranged)
        },
    )
    // Changes only the viewport, so it adds nothing to history.
    DropdownMenuItem(
        text = {
            OverflowLabel(flexGoText("show_all"))
        },
        onClick = {
            menuOpen.value = false
            fit(scale, state, size, viewport)
        },
    )
    // While screens overlap, list them so one can be picked out.
    if (state.value.overlaps().isNotEmpty()) {
        // A tap toggles that screen's selection through selectOnTap, while a long press always
        // selects it. Both close the menu, and both are off while read-only.
        state.value.screens.forEach { screen ->
            Text(
                text = flexGoText("screen_choice", screen.number.toString(), screen.name),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .wallObjectTap(
                        enabled = !readOnly,
                        gate = touchGate,
                        onLongPress = {
                            menuOpen.value = false
                            selectedObjectId.value = screen.id
                        },
                        onTap = {
                            menuOpen.value = false
                            selectOnTap(selectedObjectId, screen.id)
                        },
                    )
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                color = WallInk,
            )
        }
    }
}

// Column body of the wall editor: the wall canvas with its overlays
// (object label, arrow handles, error message).
@Composable
private fun WallEditorBody(
    hideArrows: Boolean,
    density: Float,
    scope: ColumnScope,
    selectionGate: WallSelectionTouchGate,
    history: WallHistory,
    dragState: MutableState<WallAxisDrag?>,
    snapState: MutableState<WallSnap?>,
    selectedIdState: MutableState<String?>,
    documentState: MutableState<WallDocument>,
    changeState: State<(WallDocument) -> Unit>,
    revisionState: MutableIntState,
    viewportState: MutableState<WallViewport>,
    viewportSizeState: MutableState<IntSize>,
    gestureActiveState: MutableState<Boolean>,
    screenDescription: String,
    pointerKey: Any,
    latestSelection: State<String?>,
    latestViewport: State<WallViewport>,
    latestDocument: State<WallDocument>,
    previewBitmap: ImageBitmap?,
    previewAlphaState: State<Float>,
    textMeasurer: TextMeasurer,
    objectLabel: String,
    errorMessage: String,
    labelSizeState: MutableState<IntSize>,
) {
    // Values read here drive the arrows and the label. The Canvas reads the states again inside
    // its draw block.
    val doc = documentState.value
    val selectedId = selectedIdState.value
    val viewport = viewportState.value
    // No arrows while hidden. wallArrows also returns none when nothing is selected or the canvas
    // has no size yet.
    val arrows = if (hideArrows) emptyList() else wallArrows(doc.rect(selectedId), viewport, viewportSizeState.value, density)
    // The outer Box takes the column's remaining height and clips drawing to its bounds. Arrow
    // gestures sit on the Box, so they see touches before the Canvas child does.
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
            arrows,
            density,
            BeginArrowEditAction(history, gestureActiveState, dragState, snapState),
            NudgeArrowAction(density, selectedIdState, viewportState, documentState, dragState, snapState, history, changeState),
            DragArrowAction(selectedIdState, dragState, documentState, viewportState, snapState, history, changeState),
            ScaleArrowPairAction(selectedIdState, documentState, snapState, history, changeState),
            EndArrowEditAction(history, revisionState, gestureActiveState, dragState, snapState),
        ).onSizeChanged { onCanvasSizeChanged(density, viewportSizeState, documentState, viewportState, it) },
    ) {
        // The canvas gesture handler restarts when the layout key or hideArrows changes. It reads
        // the latest selection, viewport and document through State.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .semantics { contentDescription = screenDescription }
                .pointerInput(
                    pointerKey,
                    hideArrows,
                    GestureHandler(
                        hideArrows,
                        density,
                        selectionGate,
                        history,
                        latestSelection,
                        latestViewport,
                        latestDocument,
                        gestureActiveState,
                        selectedIdState,
                        snapState,
                        documentState,
                        changeState,
                        viewportState,
                        revisionState,
                    ),
                ),
        ) {
            // Drawing order sets the stacking: grid, screen fills, content preview and hatching,
            // overlap tint, content frame, screen outlines with labels, then guides and shared
            // edges.
            val vp = viewportState.value
            val doc = documentState.value
            val selectedId = selectedIdState.value

            // Dot grid with a fixed 24 dp pitch, shifted by the viewport offset.
            val gridPitch = 24.dp.toPx()
            // The double modulo keeps the phase non-negative. With a 48 px pitch and vp.x = -30,
            // -30 % 48 = -30, and adding 48 then taking % 48 gives 18.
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
                // Translucent fills: the selected screen is tinted with the selection colour, all
                // others grey.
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
            // The content area is clipped to the canvas, so the preview and hatching never draw
            // outside the visible part.
            val content = Rect(
                left = max(0f, contentOrigin.x),
                top = max(0f, contentOrigin.y),
                right = min(size.width, contentOrigin.x + contentSize.width),
                bottom = min(size.height, contentOrigin.y + contentSize.height),
            )
            // Skipped when the content lies fully off the canvas or has zero size.
            if (content.right > content.left && content.bottom > content.top) {
                clipRect(content.left, content.top, content.right, content.bottom) {
                    // wallPreviewFrame places the bitmap inside the content rect in document
                    // pixels. A null frame means nothing is drawn.
                    previewBitmap?.let { bitmap ->
                        val frame = wallPreviewFrame(bitmap.width, bitmap.height, cr)
                        if (frame != null) {
                            // The frame is mapped to canvas pixels. The size is rounded with a 1
                            // px floor, so a tiny zoom still draws at least one pixel.
                            val origin = vp.point(WallPoint(frame.x, frame.y))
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
                    // Diagonal hatching at 45 degrees: each line rises by span over a horizontal
                    // run of span. Starting span to the left covers the lower-left triangle, and
                    // clipRect trims the ends. The lines fade more when a poster is shown.
                    val span = content.bottom - content.top
                    val step = 13.dp.toPx()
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

            // Overlap regions get a light grey tint. The same list later decides which shared
            // edges are dashed.
            val overlapRects = doc.overlaps()
            for (rect in overlapRects) {
                drawRect(
                    color = WallOverlapGray.copy(alpha = 0.09f),
                    topLeft = vp.origin(rect.rect),
                    size = vp.size(rect.rect),
                )
            }

            // Dashed content frame, solid green and wider while the content is selected.
            drawRect(
                color = if (selectedId == "\u0000content") WallContentGreen else WallContentGreen.copy(alpha = 0.70f),
                topLeft = contentOrigin,
                size = contentSize,
                style = Stroke(
                    width = (if (selectedId == "\u0000content") 2.5f else 1.5f).dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(7.dp.toPx(), 4.dp.toPx())),
                ),
            )

            // Outlines and labels are drawn after the fills, so they stay visible over the preview
            // and the tint.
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
                // For example, screens 1 and 3 with equal rects get a single label "1 · 3", drawn
                // by whichever comes first in the list.
                if (twins.first().id == s.id) {
                    // The font size is a third of the screen's shorter side. A 300 × 180 px screen
                    // gets 60 px digits.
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
                    // Outline widths scale with the font. For 60 px digits they are 2.1 px and 1.2
                    // px, with floors of 0.5 px and 0.3 px.
                    val outline = min(screenSize.width, screenSize.height) / 3f * 0.035f
                    val innerOutline = min(screenSize.width, screenSize.height) / 3f * 0.02f
                    // Three passes: a dark stroke, a thinner white stroke over it, then the fill
                    // in the style's colour. This keeps the digits readable on any fill.
                    drawText(number, color = WallInk, topLeft = origin, drawStyle = Stroke(width = max(0.5f, outline), join = StrokeJoin.Round))
                    drawText(number, color = Color.White, topLeft = origin, drawStyle = Stroke(width = max(0.3f, innerOutline), join = StrokeJoin.Round))
                    drawText(number, color = Color.Unspecified, topLeft = origin, drawStyle = Fill)
                }
                // The name and size caption appears only when the screen is wider than 62 dp, 48
                // dp plus 14 dp of margin, and taller than 54 dp.
                val maxWidth = screenSize.width - 14.dp.toPx()
                if (maxWidth > 48.dp.toPx() && screenSize.height > 54.dp.toPx()) {
                    // The scale percentage is added only for the selected screen. A scale of 0.853
                    // shows as 85%.
                    val text = textMeasurer.measure(
                        text = FlexGoStrings.isolate(s.name) + "\n" + FlexGoStrings.isolate("${s.width} × ${s.height}") + if (selected) " · ${(s.scale * 100).roundToInt()}%" else "",
                        style = TextStyle(color = WallMuted, fontSize = 10.sp, textDirection = TextDirection.Ltr),
                        maxLines = 2,
                        constraints = Constraints(maxWidth = max(1, maxWidth.roundToInt())),
                    )
                    val textOrigin = screenOrigin + Offset(7.dp.toPx(), 6.dp.toPx())
                    // A white rounded plate sits 3 dp and 2 dp outside the text on each side.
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
            // Shared edges are solid unless both endpoints lie in the same overlap rect, in which
            // case they are dashed.
            for (seam in doc.sharedEdges()) {
                val insideOverlap = overlapRects.any { ov ->
                    ov.rect.contains(seam.start.x, seam.start.y) && ov.rect.contains(seam.end.x, seam.end.y)
                }
                drawLine(
                    color = WallAlignmentBlue,
                    start = vp.point(seam.start),
                    end = vp.point(seam.end),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = if (insideOverlap) PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())) else null,
                )
            }
        }

        // Object label, placed from the content's bottom-right corner.
        val cr = doc.content.rect
        // The content's bottom-right corner in canvas pixels, which the offset below starts from.
        val cornerScreen = viewportState.value.point(WallPoint(cr.right, cr.bottom))
        // The content label is a tappable pill. Tap toggles selection of the content, and long
        // press selects it. Both are off while arrows are hidden.
        OverflowLabel(
            text = objectLabel,
            modifier = Modifier
                .align(Alignment.TopStart)
                .widthIn(max = max(80f, viewportSizeState.value.width / density - 8f).dp)
                .onSizeChanged { labelSizeState.value = it }
                .offset {
                    // Positions are worked in multiples of cssStep pixels, and the pill's measured
                    // size keeps it inside the canvas.
                    val cssStep = 0.6714f * density
                    val viewport = viewportSizeState.value
                    val pill = labelSizeState.value
                    // Returns fallback when no room is left between low and area minus high. For
                    // example, a 300 px area with 18 px padding and a 280 px pill gives 300 − 298
                    // = 2, which is not above 18.
                    fun soft(corner: Float, pitch: Float, area: Int, low: Float, high: Float, fallback: Float): Float {
                        val high = area.toFloat() - high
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
                        // Fallback search: among candidate steps, keep the value closest to raw
                        // that passes the bounds test. If none passes, the nearest step is used.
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
                        return best ?: nearestStep * pitch
                    }
                    // Keeps the pill 9 dp inside the canvas edges.
                    val labelPad = 9 * density
                    // Despite its name, top holds the horizontal position and bottom the vertical
                    // one. Each upper bound is raised to at least labelPad, because coerceIn
                    // throws when its maximum is below its minimum, as happens when the pill is
                    // wider or taller than the canvas.
                    val top = ((-kotlin.math.ceil(cornerScreen.x / cssStep) + 1) * cssStep)
                        .coerceIn(labelPad, max(labelPad, viewport.width - pill.width - labelPad))
                    val bottom = ((-kotlin.math.ceil(cornerScreen.y / cssStep) + 5) * cssStep)
                        .coerceIn(labelPad, max(labelPad, viewport.height - pill.height - labelPad))
                    // left and up are the final x and y. Each clamped value is also passed as
                    // soft's fallback.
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
                    onLongPress = { selectedIdState.value = "\u0000content" },
                    onTap = { selectOnTap(selectedIdState, "\u0000content") },
                )
                .padding(horizontal = 8.dp, vertical = 5.dp),
            color = Color(0xFF147D45),
            fontSize = 10.sp,
        )

        // Axis handles of the selected object.
        for (arrow in arrows) {
            // Handles are placed after the canvas, so they draw and take touches above it. Their
            // click is the accessibility path; touch goes through wallArrowGestures.
            WallAxisHandle(
                arrow = arrow,
                onClick = { nudgeArrowGesture(arrow, history, gestureActiveState, dragState, snapState, density, selectedIdState, viewportState, documentState, changeState, revisionState) },
            )
        }

        // Bottom-centred error banner, hidden while the message is blank.
        WallErrorMessage(
            message = errorMessage,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 18.dp, vertical = 8.dp),
        )
    }
}

/**
 * The guide lines of the snap that placed [selectedId]: each edge "<otherId>:<kind>" of [snap] is
 * drawn at the other object's matching edge or centre, spanning both objects.
 */
private fun wallSnapGuides(doc: WallDocument, selectedId: String?, snap: WallSnap?): List<WallSharedEdge> {
    // Guides need both a selected object and a snap; otherwise there are none.
    val selected = doc.rect(selectedId) ?: return emptyList()
    if (snap == null) return emptyList()
    return buildList {
        snap.xEdge?.let { edge ->
            val other = doc.rect(edge.substringBeforeLast(':')) ?: return@let
            // For example, "s2:right" draws at screen s2's right edge, "s2:align-center" at its
            // horizontal centre, and any other kind at its left edge.
            val x = when (edge.substringAfterLast(':')) {
                "right", "align-right" -> other.right
                "align-center" -> other.x + other.width / 2
                else -> other.x
            }
            // A vertical guide runs from the higher top to the lower bottom of the two rects, so
            // it spans both objects.
            add(WallSharedEdge(WallPoint(x, minOf(selected.y, other.y)), WallPoint(x, maxOf(selected.bottom, other.bottom))))
        }
        snap.yEdge?.let { edge ->
            val other = doc.rect(edge.substringBeforeLast(':')) ?: return@let
            val y = when (edge.substringAfterLast(':')) {
                "bottom", "align-bottom" -> other.bottom
                "align-center" -> other.y + other.height / 2
                else -> other.y
            }
            // A horizontal guide runs from the leftmost left to the rightmost right of the two
            // rects.
            add(WallSharedEdge(WallPoint(minOf(selected.x, other.x), y), WallPoint(maxOf(selected.right, other.right), y)))
        }
    }
}

/**
 * Stores the new canvas size and refits the view on the first measurement or any change, which
 * replaces any pan or zoom the user made.
 */
private fun onCanvasSizeChanged(
    density: Float,
    sizeState: MutableState<IntSize>,
    documentState: MutableState<WallDocument>,
    viewportState: MutableState<WallViewport>,
    size: IntSize,
) {
    val old = sizeState.value
    sizeState.value = size
    if (old == IntSize.Zero || old.width != size.width || old.height != size.height) {
        viewportState.value = WallViewport.fit(documentState.value, size, density)
    }
}

private fun edgeOffset(
    scope: Density,
    position: Offset,
    density: Float,
    nodeSize: MutableState<IntSize>,
    canvasSize: MutableState<IntSize>,
): IntOffset {
    val node = nodeSize.value
    val canvas = canvasSize.value
    val x = (position.x - node.width - (4 * density))
        .roundToInt()
        .coerceIn(4, max(4, canvas.width - node.width - 4))
    val y = (position.y - node.height - (4 * density))
        .roundToInt()
        .coerceIn(4, max(4, canvas.height - node.height - 4))
    return IntOffset(x, y)
}

// The accessibility click of an arrow handle: one nudge step as its own undoable edit.
private fun nudgeArrowGesture(
    arrow: WallArrow,
    history: WallHistory,
    dragging: MutableState<Boolean>,
    axisDrag: MutableState<WallAxisDrag?>,
    snap: MutableState<WallSnap?>,
    density: Float,
    selection: MutableState<String?>,
    viewport: MutableState<WallViewport>,
    document: MutableState<WallDocument>,
    onChange: State<(WallDocument) -> Unit>,
    revision: MutableIntState,
) {
    // Opening and closing around one nudge handles history, the gesture flag and the revision
    // counter the same way as a touch nudge.
    beginArrowEdit(history, dragging, axisDrag, snap)
    nudgeArrow(
        density = density,
        selection = selection,
        viewport = viewport,
        document = document,
        axisDrag = axisDrag,
        snap = snap,
        history = history,
        onChange = onChange,
        arrow = arrow,
        stepPixels = null,
    )
    endArrowEdit(history, revision, dragging, axisDrag, snap)
}

private fun finishGesture(
    cancelled: Boolean,
    onCancel: () -> Unit,
    history: WallHistory,
    onDone: () -> Unit,
    commit: State<(WallDocument) -> Unit>,
    documentState: MutableState<WallDocument>,
) {
    if (cancelled) {
        onCancel()
    } else {
        history.endGesture()
        commit.value(documentState.value)
        onDone()
    }
}

@Composable
private fun WallErrorMessage(
    message: String,
    modifier: Modifier,
) {
    // Fades in and out with the same timings as the scale buttons. Long messages are cut to two
    // lines.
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
internal fun hitWallObject(
    document: WallDocument,
    viewport: WallViewport,
    position: Offset,
    selected: String?,
    density: Float,
): String? {
    // Hit testing mixes units. The edge band is in document units; the centre and badge zones are
    // measured in canvas pixels.
    val point = viewport.world(position)
    // 12 dp converted to document units. At density 2 and scale 0.5, slop is 48 units, which is 24
    // px on the canvas.
    val slop = 12 * density / viewport.scale
    // True only within slop of the outline: inside the grown rect and close to at least one edge.
    // A point deep inside a large screen does not count.
    fun near(rect: WallRect) =
        point.x in (rect.x - slop)..(rect.right + slop) &&
            point.y in (rect.y - slop)..(rect.bottom + slop) &&
            minOf(
                abs(point.x - rect.x),
                abs(point.x - rect.right),
                abs(point.y - rect.y),
                abs(point.y - rect.bottom),
            ) <= slop

    // Edge hits come first. When several outlines are near the point, each tap moves on to the
    // next of them.
    val ring = document.screens.filter { near(it.rect) }
    if (ring.isNotEmpty()) return cycleScreen(ring, selected)

    // A 56 dp square around each screen's centre on the canvas, independent of zoom.
    val body = document.screens.filter { screen ->
        val center = viewport.point(
            WallPoint(screen.rect.x + screen.rect.width / 2, screen.rect.y + screen.rect.height / 2),
        )
        abs(position.x - center.x) <= 28 * density &&
            abs(position.y - center.y) <= 28 * density
    }
    if (body.isNotEmpty()) return cycleScreen(body, selected)

    // The top 38 dp strip of a screen as drawn on the canvas.
    val badge = document.screens.filter { screen ->
        screen.rect.contains(point.x, point.y) &&
            position.y - viewport.origin(screen.rect).y <= 38 * density
    }
    if (badge.isNotEmpty()) return cycleScreen(badge, selected)

    // "\u0000content" is the id of the content object.
    if (near(document.content.rect)) return "\u0000content"
    // A selected object under the point keeps its id before the content's interior is considered.
    document.rect(selected)?.let { if (it.contains(point.x, point.y)) return selected }
    if (document.content.rect.contains(point.x, point.y)) return "\u0000content"
    // Otherwise the last screen in list order that contains the point, which is also the last one
    // drawn. Null when the point hits nothing.
    return document.screens.lastOrNull { it.rect.contains(point.x, point.y) }?.id
}

// Returns the screen after the selected one, or the first one when none is selected.
private fun cycleScreen(screens: List<WallScreen>, selected: String?): String {
    val index = screens.indexOfFirst { it.id == selected }
    // indexOfFirst gives -1 for no match, so (−1 + 1) mod n is 0. With three screens and the last
    // one selected, (2 + 1) mod 3 wraps back to the first.
    return screens[(index + 1).mod(screens.size)].id
}

private fun Modifier.wallSelectionTouchMonitor(gate: WallSelectionTouchGate): Modifier =
    pointerInput(gate) {
        awaitEachGesture {
            // The block watches the Initial pass, so the gate learns of a second finger before
            // children can consume it.
            with(WallSelectionTouchMonitorBlock(gate)) { invoke() }
        }
    }

/**
 * Adds tap and long press to a wall object, such as a menu row or the content label. enabled gates
 * both the accessibility actions and the pointer handler.
 */
private fun Modifier.wallObjectTap(
    enabled: Boolean,
    gate: WallSelectionTouchGate,
    onLongPress: () -> Unit,
    onTap: () -> Unit,
): Modifier = composed {
    // Updated state lets the tap handler, keyed only on enabled and the gate, call the latest
    // lambdas without restarting.
    val tap = rememberUpdatedState(onTap)
    val longPress = rememberUpdatedState(onLongPress)
    // A tap or long press fires only while the gate saw a single pointer. Accessibility actions
    // skip the gate.
    semantics {
        // When disabled, no click actions are exposed, so accessibility services see nothing to
        // press.
        if (enabled) {
            onClick {
                tap.value()
                true
            }
            onLongClick {
                longPress.value()
                true
            }
        }
    }.pointerInput(enabled, gate, WallObjectTapHandler(enabled, gate, longPress, tap))
}

/**
 * Builds the four axis handles around the selected rect, in canvas pixels.
 */
private fun wallArrows(
    rect: WallRect?,
    viewport: WallViewport,
    canvas: IntSize,
    density: Float,
): List<WallArrow> {
    // Nothing to place without a selection or before the canvas is measured.
    if (rect == null || canvas == IntSize.Zero) return emptyList()
    val origin = viewport.origin(rect)
    val size = viewport.size(rect)
    val centerX = origin.x + size.width / 2
    val centerY = origin.y + size.height / 2
    // Handle centres sit 23 dp outside the rect's edges, with a 40 dp touch box.
    val outset = 23 * density
    val touch = (40 * density).roundToInt()

    // Places an arrow's touch box around (x, y), kept inside the canvas.
    fun at(symbol: WallSymbol, axis: WallAxis, sign: Int, x: Float, y: Float): WallArrow {
        // The inset is half the 40 dp box, so the box is centred on (x, y). At density 2, a rect
        // at x = 100 gives a left handle centre of 54 and a box left of 14 px.
        val inset = 20 * density
        // Each box stays 4 px inside the canvas. max keeps coerceIn valid when the canvas is
        // smaller than a box.
        val left = (x - inset).roundToInt().coerceIn(4, max(4, canvas.width - touch - 4))
        val top = (y - inset).roundToInt().coerceIn(4, max(4, canvas.height - touch - 4))
        return WallArrow(symbol, axis, sign, IntOffset(left, top), touch)
    }

    // The order is left, right, up, down, with sign −1 for left and up and +1 for right and down.
    return listOf(
        at(WallSymbol.LEFT, WallAxis.HORIZONTAL, -1, origin.x - outset, centerY),
        at(WallSymbol.RIGHT, WallAxis.HORIZONTAL, 1, origin.x + size.width + outset, centerY),
        at(WallSymbol.UP, WallAxis.VERTICAL, -1, centerX, origin.y - outset),
        at(WallSymbol.DOWN, WallAxis.VERTICAL, 1, centerX, origin.y + size.height + outset),
    )
}

/**
 * Touch side of the arrow handles. The handler gets the arrows and callbacks through updated
 * State, and the callbacks are the begin, nudge, drag, scale and end actions built in
 * WallEditorBody.
 */
private fun Modifier.wallArrowGestures(
    gate: WallSelectionTouchGate,
    selection: String?,
    arrows: List<WallArrow>,
    density: Float,
    onBegin: () -> Unit,
    onNudge: (WallArrow, Double?) -> Unit,
    onDrag: (WallAxis, Double) -> Unit,
    onScale: (Double) -> Unit,
    onEnd: () -> Unit,
): Modifier = composed {
    val currentArrows = rememberUpdatedState(arrows)
    val currentBegin = rememberUpdatedState(onBegin)
    val currentNudge = rememberUpdatedState(onNudge)
    val currentDrag = rememberUpdatedState(onDrag)
    val currentScale = rememberUpdatedState(onScale)
    val currentEnd = rememberUpdatedState(onEnd)
    val scope = rememberCoroutineScope()
    // The handler is rebuilt only when one of these stable holders, the gate, the density or the
    // scope changes. Updated State objects keep their identity across recompositions, so it is
    // normally built once.
    val handler = remember(
        gate,
        density,
        scope,
        currentArrows,
        currentBegin,
        currentNudge,
        currentScale,
        currentDrag,
        currentEnd,
    ) {
        WallArrowGesturesHandler(
            gate = gate,
            density = density,
            scope = scope,
            targets = currentArrows,
            begin = currentBegin,
            nudge = currentNudge,
            scale = currentScale,
            drag = currentDrag,
            end = currentEnd,
        )
    }
    // Restart the gesture detector when the gate, selection, arrow presence or density changes.
    // The handler reads arrows and callbacks through State, so gestures already running see
    // updated values without the block restarting.
    pointerInput(gate, selection, arrows.isNotEmpty(), density, block = handler)
}

/**
 * Visible 40 dp circle for one arrow, matching the touch box built in wallArrows. Its
 * accessibility click performs one nudge.
 */
@Composable
private fun WallAxisHandle(arrow: WallArrow, onClick: () -> Unit) {
    val description = flexGoText(
        when (arrow.symbol) {
            WallSymbol.LEFT -> "move_left"
            WallSymbol.RIGHT -> "move_right"
            WallSymbol.UP -> "move_up"
            else -> "move_down"
        }
    )
    Box(
        modifier = Modifier
            .size(40.dp)
            .offset { arrow.origin }
            .background(Color.White, CircleShape)
            .border(1.dp, Color(0xFFD7E0EB), CircleShape)
            .semantics {
                contentDescription = description
                this.onClick {
                    onClick()
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        WallGlyph(arrow.symbol, WallBlue, Modifier.size(19.dp))
    }
}

/**
 * Text chip for the scale buttons. Left-to-right text direction keeps labels such as "+1%" in the
 * same order under right-to-left locales.
 */
@Composable
private fun WallScaleButton(text: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .wrapContentWidth()
            .background(Color.White, RoundedCornerShape(9.dp))
            .border(1.dp, Color(0xFFDDE4ED), RoundedCornerShape(9.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = description }
            .padding(horizontal = 9.dp, vertical = 10.dp),
        style = TextStyle(textDirection = TextDirection.Ltr),
        color = if (enabled) WallInk else WallMuted,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        maxLines = 1,
    )
}

/**
 * 38 dp icon button. A disabled button is drawn with a fainter plate and glyph and ignores clicks.
 */
@Composable
private fun WallIconButton(
    symbol: WallSymbol,
    description: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val descriptionModifier = Modifier.semantics { contentDescription = description }
    Box(
        Modifier
            .size(38.dp)
            .background(Color.White.copy(alpha = if (enabled) 0.90f else 0.35f), RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .then(descriptionModifier),
        contentAlignment = Alignment.Center
    ) {
        WallGlyph(
            symbol,
            if (enabled) WallInk else WallMuted.copy(alpha = 0.35f),
            Modifier.size(20.dp)
        )
    }
}

/**
 * Draws the editor's icons as strokes on a 24-unit grid, so each one scales to any size.
 */
@Composable
private fun WallGlyph(symbol: WallSymbol, color: Color, modifier: Modifier) {
    // Only BACK reads the direction. The toolbar follows the app's direction, while arrow handles
    // sit under the canvas's left-to-right provider and always point the same physical way.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Canvas(modifier) {
        // Glyph coordinates are laid out on a 24x24 grid scaled to the canvas.
        val scale = minOf(size.width, size.height) / 24f
        val stroke = 1.7f * scale
        fun p(x: Float, y: Float) = Offset(x * scale, y * scale)
        fun line(a: Float, b: Float, c: Float, d: Float) =
            drawLine(color, p(a, b), p(c, d), stroke, cap = StrokeCap.Round)
        when (symbol) {
            WallSymbol.UP -> {
                line(12f, 19f, 12f, 5f); line(12f, 5f, 6f, 11f); line(12f, 5f, 18f, 11f)
            }
            WallSymbol.DOWN -> {
                line(12f, 5f, 12f, 19f); line(12f, 19f, 6f, 13f); line(12f, 19f, 18f, 13f)
            }
            WallSymbol.LEFT -> {
                line(19f, 12f, 5f, 12f); line(5f, 12f, 11f, 6f); line(5f, 12f, 11f, 18f)
            }
            WallSymbol.RIGHT -> {
                line(5f, 12f, 19f, 12f); line(19f, 12f, 13f, 6f); line(19f, 12f, 13f, 18f)
            }
            // BACK points left in left-to-right layouts and right in right-to-left ones, using the
            // same strokes as the RIGHT and LEFT arrows.
            WallSymbol.BACK -> {
                if (rtl) {
                    line(5f, 12f, 19f, 12f); line(19f, 12f, 13f, 6f); line(19f, 12f, 13f, 18f)
                } else {
                    line(19f, 12f, 5f, 12f); line(5f, 12f, 11f, 6f); line(5f, 12f, 11f, 18f)
                }
            }
            WallSymbol.UNDO, WallSymbol.REDO -> {
                // REDO is the UNDO glyph mirrored horizontally.
                fun x(value: Float) = (if (symbol == WallSymbol.REDO) 24f - value else value) * scale
                drawPath(Path().apply {
                    moveTo(x(4f), 9f * scale)
                    lineTo(x(14f), 9f * scale)
                    cubicTo(x(18f), 9f * scale, x(20f), 11.5f * scale,
                        x(20f), 15f * scale)
                    cubicTo(x(20f), 18f * scale, x(17.5f), 20f * scale,
                        x(14.5f), 20f * scale)
                    moveTo(x(9f), 4f * scale); lineTo(x(4f), 9f * scale); lineTo(x(9f), 14f * scale)
                }, color, style = Stroke(stroke, cap = StrokeCap.Round,
                    join = StrokeJoin.Round))
            }
            WallSymbol.RESET -> {
                drawPath(Path().apply {
                    moveTo(4.5f * scale, 9f * scale)
                    cubicTo(6.5f * scale, 4f * scale, 12.5f * scale, 2.8f * scale,
                        17f * scale, 6f * scale)
                    cubicTo(21.3f * scale, 9.2f * scale, 21.4f * scale, 15.4f * scale,
                        17.3f * scale, 18.8f * scale)
                    cubicTo(13.1f * scale, 22.1f * scale, 6.9f * scale, 20.3f * scale,
                        4.8f * scale, 15.6f * scale)
                    moveTo(4.5f * scale, 3.5f * scale); lineTo(4.5f * scale, 9f * scale)
                    lineTo(10f * scale, 9f * scale)
                }, color, style = Stroke(stroke, cap = StrokeCap.Round,
                    join = StrokeJoin.Round))
            }
            // Three dots at x = 5, 12 and 19 on the centre line.
            WallSymbol.MORE -> listOf(5f, 12f, 19f).forEach {
                drawCircle(color, 1.5f * scale, p(it, 12f))
            }
        }
    }
}
