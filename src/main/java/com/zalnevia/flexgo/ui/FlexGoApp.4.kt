package com.zalnevia.flexgo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Lays out the receive canvas and the selection pane side by side or stacked,
// and places the dock media preview over the bottom edge when one is shown.
@Composable
private fun BoxWithConstraintsScope.homeReceiveContent(
    snapshot: FlexGoSnapshot,
    actions: FlexGoActions,
    compactLayout: Boolean,
    idleLabel: String,
    showPlayback: Boolean,
    showPreview: Boolean,
    selectedDevice: MutableState<DiscoverEntry.Device?>,
    showPeers: Boolean,
    gridState: LazyGridState,
    reachableDevices: List<DiscoverEntry.Device>,
    firstPeerItemIndex: MutableIntState,
    playbackBitmap: ImageBitmap,
    playbackContent: @Composable () -> Unit,
    bottomPadding: Dp,
    previewHeightDp: Dp,
    previewPosition: MutableState<Float?>,
    previewStartOffsetPx: MutableFloatState
) {
    val showSideBySideHome = sideBySideHome(maxWidth, maxHeight)

    // Both panes are lambdas so the same content serves the Row and the Column arrangements.
    val receiveCanvas: @Composable (Modifier) -> Unit = { modifier ->
        Box(
            modifier = modifier
                .onGloballyPositioned { coordinates ->
                    val bounds = coordinates.boundsInRoot()
                    // Reports the canvas bounds in root pixels on every layout pass, with width
                    // and height taken from the edges and each value rounded separately.
                    actions.onReceivePane(
                        bounds.left.roundToInt(),
                        bounds.top.roundToInt(),
                        (bounds.right - bounds.left).roundToInt(),
                        (bounds.bottom - bounds.top).roundToInt()
                    )
                }
                .testTag("receive-canvas"),
            contentAlignment = Alignment.Center
        ) {
            // While receiving, the canvas stays empty. Otherwise the idle canvas is the later
            // child, so it draws above any playback screen.
            if (!snapshot.receiving) {
                if (showPlayback) {
                    PlaybackScreen(snapshot, actions, playbackBitmap, true, false, playbackContent)
                }
                IdleReceiveCanvas(snapshot.receiveLayout)
            }
        }
    }

    val selectionBox: @Composable (Modifier) -> Unit = { modifier ->
        receivePaneOverlay(
            compactLayout,
            showPreview,
            previewHeightDp,
            bottomPadding,
            gridState,
            reachableDevices,
            selectedDevice,
            idleLabel,
            snapshot,
            showPeers,
            showPlayback,
            actions,
            firstPeerItemIndex,
            modifier
        )
    }

    if (showSideBySideHome) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights split the width evenly between canvas and selection pane.
            receiveCanvas(Modifier.weight(1f).fillMaxHeight())
            VerticalDivider(
                color = Color(0xFFD5E1ED)
            )
            selectionBox(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Equal weights split the height evenly when stacked.
            receiveCanvas(Modifier.weight(1f).fillMaxWidth())
            HorizontalDivider(
                color = Color(0xFFD5E1ED)
            )
            selectionBox(Modifier.weight(1f).fillMaxWidth())
        }
    }

    val previewPositionPx = previewPosition.value
    // A null position means no placement is known yet, so nothing is drawn even when showPreview
    // is true.
    if (showPreview && previewPositionPx != null) {
        val previewWidth = minOf(104.dp, maxWidth / 3)
        val previewBoxHeight = previewHeightDp
        val horizontalPreviewInset = (maxWidth - previewWidth) / 2
        val density = LocalDensity.current
        // The drag distance since the gesture began, in pixels, becomes a dp offset from centre
        // and is clamped to the free space on each side, so the preview never leaves the width.
        // Example: maxWidth 360.dp gives previewWidth min(104, 120) = 104.dp and an inset of
        // 128.dp, so the offset stays within ±128.dp.
        val previewAnimX = with(density) { (previewPositionPx - previewStartOffsetPx.floatValue).toDp() }
            .coerceIn(-horizontalPreviewInset, horizontalPreviewInset)

        DockMediaPreview(
            snapshot,
            actions,
            playbackBitmap,
            Modifier
                .align(Alignment.BottomCenter)
                .absoluteOffset(x = previewAnimX, y = -bottomPadding)
                .size(width = previewWidth, height = previewBoxHeight),
            playbackContent
        )
    }
}
