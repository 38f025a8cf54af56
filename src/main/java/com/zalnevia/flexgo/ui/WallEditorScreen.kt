package com.zalnevia.flexgo.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize

private val WallInk = Color(0xFF101B2A)
private val WallMuted = Color(0xFF6A7789)
private val WallBlue = Color(0xFF2563EB)
private val WallContentGreen = Color(0xFF43E97B)
private val WallOverlapGray = Color(0xFF929BA7)
private val WallAlignmentBlue = Color(0xFF3B82F6)
private val WallSelectedScreen = Color(0xFFF2AAA8)
private val WallScreenGray = Color(0xFF929BA7)
private val WallBackground = Color(0xFFF3F6FA)

@Composable
fun WallEditorScreen(
    document: WallDocument,
    onChange: (WallDocument) -> Unit,
    onPlay: () -> Unit,
    onBack: () -> Unit,
    isEditable: Boolean = false,
    selectedObjectId: String = "",
    sourceKind: String = "",
    posterBitmap: ImageBitmap? = null,
    onPosterTap: () -> Unit = {},
    isReadOnly: Boolean = false,
    showGrid: Boolean = false
) {
    // The key compares screen ids in order, so reordering screens resets the keyed editor state
    // just as adding or removing one does.
    val screenIds = document.screens.map { it.id }
    // Editor state keyed on this resets when the wall's screens or content size change.
    val layoutKey = screenIds to (document.content.width to document.content.height)
    val history = remember(layoutKey) { WallHistory(document) }
    val edited = remember(layoutKey) { mutableStateOf(document) }
    val selectedScreenId = remember(layoutKey) { mutableStateOf<String?>(null) }
    val selectionGate = remember(layoutKey) { WallSelectionTouchGate() }
    val dragFrame = remember(layoutKey) { mutableIntStateOf(0) }
    // These are not keyed on layoutKey, so canvas size, viewport and gesture flags survive a
    // change of screens or content size.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val visibleCanvasSize = remember { mutableStateOf(IntSize.Zero) }
    val viewport = remember { mutableStateOf(WallViewport(1.0, 0.0, 0.0)) }
    val interactionDisabled = remember { mutableStateOf(false) }
    val adjusting = remember { mutableStateOf(false) }
    val displayDocument = remember(layoutKey) { mutableStateOf<WallDocument?>(null) }
    val interactionBounds = remember(layoutKey) { mutableStateOf<Any?>(null) }
    val density = LocalDensity.current.density
    // Lambdas that outlive a recomposition can read these holders to get the newest callback and
    // values without being recreated.
    val latestOnChange = rememberUpdatedState(onChange)
    val latestActualDocument = rememberUpdatedState(edited.value)
    val latestSelectedId = rememberUpdatedState(selectedScreenId.value)
    val latestViewport = rememberUpdatedState(viewport.value)
    val textMeasurer = rememberTextMeasurer()
    val wallCanvasText = flexGoText("wall_canvas")
    // A LIVE source shows the device-screen label instead of the content dimensions.
    val previewText = if (sourceKind == "LIVE") {
        flexGoText("current_device_screen")
    } else {
        flexGoText(
            "content_size",
            edited.value.content.width.toString(),
            edited.value.content.height.toString()
        )
    }
    // Only VIDEO and IMAGE sources show a poster; any other kind fades it out.
    val activePoster = if (sourceKind == "VIDEO" || sourceKind == "IMAGE") posterBitmap else null
    // Fades between 0 and 0.36 over 180 ms when the poster appears or goes away.
    val posterOpacity = animateFloatAsState(
        targetValue = if (activePoster == null) 0f else 0.36f,
        animationSpec = tween(180),
        label = "wallPoster"
    )
    // Outside changes to the document are recorded in history unless a gesture is in progress.
    LaunchedEffect(document) {
        // A document that arrives mid-gesture is dropped, not queued, and this effect runs again
        // only when the document changes again. A document equal to the current edit adds no
        // history entry.
        if (!adjusting.value && document != edited.value) {
            history.commit(document)
            edited.value = document
            // Bumping the counter lets readers of dragFrame see that the edited document was
            // replaced.
            dragFrame.value += 1
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = WallBackground) {
        WallEditorContent(
            onBack = onBack,
            selectionGate = selectionGate,
            interactionDisabled = interactionDisabled,
            edited = edited,
            history = history,
            dragFrame = dragFrame,
            latestOnChange = latestOnChange,
            density = density,
            canvasSize = canvasSize,
            viewport = viewport,
            isEditable = isEditable,
            selectedScreenId = selectedScreenId,
            interactionBounds = interactionBounds,
            displayDocument = displayDocument,
            adjusting = adjusting,
            wallCanvasText = wallCanvasText,
            layoutKey = layoutKey,
            latestSelectedId = latestSelectedId,
            latestViewport = latestViewport,
            latestActualDocument = latestActualDocument,
            activePoster = activePoster,
            posterOpacity = posterOpacity,
            textMeasurer = textMeasurer,
            previewText = previewText,
            selectedObjectId = selectedObjectId,
            visibleCanvasSize = visibleCanvasSize,
            isReadOnly = isReadOnly,
            showGrid = showGrid,
            onPosterTap = onPosterTap,
            onPlay = onPlay
        )
    }
}
