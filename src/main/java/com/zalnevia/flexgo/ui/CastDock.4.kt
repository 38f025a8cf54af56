package com.zalnevia.flexgo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CastDock(
    state: FlexGoSnapshot,
    actions: FlexGoActions,
    mode: String,
    isPlaying: Boolean,
    onMediaAnchor: (Float) -> Unit,
    onMissingStep: (MissingCastStep) -> Unit = {},
    onSelect: (String) -> Unit,
    onPlay: () -> Unit,
) {
    // An empty string means no menu is open.
    var expanded by remember { mutableStateOf("") }
    var menuRefresh by remember { mutableIntStateOf(0) }
    var mediaQuality by remember { mutableIntStateOf(0) }
    var recentMediaQuality by remember { mutableIntStateOf(0) }
    var photoPreviewVersion by remember { mutableIntStateOf(0) }
    val isCasting = state.page == "PLAYING"
    val modes = listOf(
        "LIVE" to dockText("镜像", "Mirror"),
        "EXTEND" to dockText("扩展", "Extend"),
        "PULL" to dockText("点名", "Invite a screen"),
        "MEDIA" to dockText("媒体", "Media"),
    )
    val mediaModes = listOf(
        "VIDEO" to dockText("视频", "Video"),
        "IMAGE" to dockText("图片", "Photos"),
    )
    // A media mode is listed if it has a draft, is running, or is the current mode with a source
    // chosen.
    val activeMediaModes = mediaModes.filter {
        it.first in state.mediaDrafts || it.first in state.runningModes ||
            (it.first == mode && state.sourceName.isNotEmpty())
    }
    // VIDEO and IMAGE share the single MEDIA knob position.
    val knobMode = if (mode in mediaModes.map { it.first }) "MEDIA" else mode
    val runningMediaModes = state.runningModes.map { if (it == "VIDEO" || it == "IMAGE") "MEDIA" else it }
    val menuModes = activeMediaModes +
        ("MEDIA" to dockText("选择媒体…", "Choose media…"))
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val labelStyle = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp)
    // The width is measured with the "▶ " prefix, so a segment fits its label when marked as
    // playing. For example, a 20dp label gives 48dp, which is raised to 52dp.
    val segmentWidths = modes.map { (_, label) ->
        with(density) { (measurer.measure("▶ $label", labelStyle).size.width.toDp() + 28.dp).coerceAtLeast(52.dp) }
    }
    // The key is ignored, so every mode gets the same answer. Selection is blocked while a start
    // is cancelling or a restart is disallowed, and while busy unless already casting.
    val canSelect: (String) -> Boolean = remember(state, isCasting) {
        { _ ->
            !state.startCancelling && state.restartAllowed && (!state.busy || isCasting)
        }
    }
    // Every tap closes any open menu first. If selection is allowed, MEDIA opens the media submenu
    // while media modes are active. Re-picking the current mode during casting only bumps
    // menuRefresh, so the cast is not restarted.
    val selectAndClose: (String) -> Unit = remember(canSelect, activeMediaModes, isCasting, mode, onSelect) {
        { key ->
            expanded = ""
            if (canSelect(key)) {
                if (key == "MEDIA" && activeMediaModes.isNotEmpty()) {
                    expanded = "media"
                } else if (isCasting && key == mode) {
                    menuRefresh += 1
                } else {
                    onSelect(key)
                }
            }
        }
    }

    // Reports the horizontal centre of the positioned content in root coordinates.
    val anchorModifier = Modifier.onGloballyPositioned { anchor -> onMediaAnchor(anchor.boundsInRoot().center.x) }
    val dockModifier = Modifier
        .fillMaxWidth()
        .background(Color.White)
        .padding(horizontal = 8.dp, vertical = 5.dp)
    BoxWithConstraints(dockModifier) {
        boxContent(
            maxWidth, segmentWidths, expanded, state, actions, modes, selectAndClose,
            canSelect, mode, isCasting, onMissingStep, onPlay, anchorModifier,
            menuRefresh, mediaQuality, recentMediaQuality, photoPreviewVersion, mediaModes,
            knobMode, runningMediaModes, menuModes, onSelect, labelStyle,
            isPlaying, { expanded = it },
            { menuRefresh = it },
            { mediaQuality = it },
            { recentMediaQuality = it },
            { photoPreviewVersion = it },
        )
    }
}
