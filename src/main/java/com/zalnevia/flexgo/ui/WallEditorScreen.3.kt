package com.zalnevia.flexgo.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider

private val WallInk = Color(0xFF101B2A)
private val WallMuted = Color(0xFF6A7789)
private val WallBlue = Color(0xFF2563EB)

/**
 * Counts the run of parts sharing the asset's base id up to the asset and returns the
 * range of part numbers it covers, or null when the asset is not in the list.
 */
fun wallAssetParts(assets: List<WallAsset>, asset: WallAsset): Pair<Int, Int>? {
    // indexOf finds the first element equal to the asset. A repeated equal entry later in the list
    // resolves to that earlier position.
    val index = assets.indexOf(asset)
    if (index < 0) return null
    // Counts backwards from the asset and includes it. takeWhile stops at the first different
    // baseId, so only the unbroken run directly before the asset counts.
    val listed = (index downTo 0).takeWhile { assets[it].baseId == asset.baseId }
        .count()
    // An asset with no part number covers only its own position in the run, for example 3 to 3.
    val part = assets[index].partIndex ?: return listed to listed
    // With five matching entries up to the asset and partIndex 2, this gives 4 to 5. The second
    // value always equals listed.
    return (listed - part + 1 to listed - part + part)
}

private data class WallEditorImages(
    val logo: ImageBitmap?,
    val objects: Map<String, ImageBitmap>,
    val objectImages: List<WallAssetImage>,
    val preview: WallDocument,
    val loading: Boolean,
)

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
    viewportWidth: Float,
    zoom: MutableState<*>,
    pan: MutableState<*>,
    busy: Boolean,
    selectedId: MutableState<String?>,
    gestureState: MutableState<*>,
    gestureStart: MutableState<*>,
    canvasSize: MutableState<*>,
    canvasTitle: String,
    screenSize: Pair<*, *>,
    assetImages: State<*>,
    logoImages: State<*>,
    previewState: State<*>,
    logo: ImageBitmap,
    previewImages: State<*>,
    measurer: TextMeasurer,
    emptyHint: String,
    dropHint: String,
    savedPreview: MutableState<*>,
    casting: Boolean,
    stopping: Boolean,
    onCastStop: () -> Unit,
    onCastStart: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WallIconButton(WallSymbol.BACK, flexGoText("back", emptyArray()), onClick = onBack)
            Text(
                flexGoText("wall_title", emptyArray()),
                Modifier.padding(start = 6.dp),
                color = WallInk,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Box {
                WallIconButton(WallSymbol.MORE, flexGoText("more", emptyArray()), onClick = { menuOpen.value = true })
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                    modifier = Modifier.wallSelectionTouchMonitor(gate),
                ) {
                    WallEditorMenuItems(
                        document, history, revision, onChange, viewportWidth, menuOpen, zoom, pan, busy, gate,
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
            WallIconButton(WallSymbol.UNDO, flexGoText("undo", emptyArray()), history.canUndo && !busy) {
                document.value = history.undo()
                // Bump revision before notifying, so the toolbar's enabled states follow the new
                // history position.
                revision.intValue = revision.intValue + 1
                onChange.value(document.value)
            }
            WallIconButton(WallSymbol.REDO, flexGoText("redo", emptyArray()), history.canRedo && !busy) {
                document.value = history.redo()
                revision.intValue = revision.intValue + 1
                onChange.value(document.value)
            }
            WallIconButton(WallSymbol.RESET, flexGoText("reset", emptyArray()), !busy) {
                val next = document.value.reset()
                commit(history, document, revision, onChange, next)
                // Fit to the reset document itself, so zoom and pan match the new layout.
                fit(viewportWidth, document, zoom, pan, next)
            }
            Spacer(Modifier.weight(1f))
            // The scale controls exist only while an object is selected.
            AnimatedVisibility(
                visible = selectedId.value != null,
                enter = fadeIn(tween(140)),
                exit = fadeOut(tween(110)),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    WallScaleButton("\u22121%", flexGoText("zoom_out_one_percent", emptyArray()), !busy) {
                        // A null scale, such as when nothing is selected, leaves the document and
                        // history unchanged. Each press moves by 0.01, for example 1.00 to 0.99.
                        document.value.objectScale(selectedId.value)?.let { scale ->
                            commit(
                                history, document, revision, onChange,
                                document.value.scaleTo(selectedId.value, scale - 0.01),
                            )
                        }
                    }
                    WallScaleButton("1:1", flexGoText("pixel_one_to_one", emptyArray()), !busy) {
                        commit(history, document, revision, onChange, document.value.oneToOne(selectedId.value))
                    }
                    WallScaleButton("+1%", flexGoText("zoom_in_one_percent", emptyArray()), !busy) {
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
            WallEditorCanvas(
                busy, viewportWidth, gate, history, gestureState, gestureStart, selectedId, document, onChange,
                revision, pan, zoom, canvasSize, canvasTitle, screenSize, assetImages, logoImages, previewState,
                logo, previewImages, measurer, emptyHint, dropHint, savedPreview,
            )
        }
        Row(
            Modifier.fillMaxWidth().height(76.dp).padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                flexGoText("devices_count", arrayOf(document.value.screens.size.toString())),
                Modifier.weight(1f),
                color = WallMuted,
                fontSize = 12.sp,
            )
            // The spinner shows only while preparing. During a cast the play button reflects the
            // busy state instead.
            if (busy && !casting) {
                StopProgress(WallBlue, "preparing")
                Spacer(Modifier.width(10.dp))
            }
            // && binds before ||. The button stays enabled when idle, or while a cast runs and is
            // not already stopping, so an active cast can still be stopped while busy.
            CastStartButton(
                flexGoText("wall_play", emptyArray()),
                "wall-start",
                true,
                !busy || casting && !stopping,
                casting,
                stopping,
                onClick = { onWallPlay(casting, onCastStop, history, onCastStart, onChange, document) },
            )
        }
    }
}

@Composable
private fun WallEditorToolButton(drawable: String, label: String, enabled: Boolean, onClick: () -> Unit) {
    val latest = rememberUpdatedState(onClick)
    val color = if (enabled) WallInk else WallMuted.copy(alpha = 0.3f)
    // The callback is remembered once and calls onClick through latest. A new lambda from the
    // caller takes effect without rebuilding the button.
    val callback = remember { { if (enabled) latest.value.invoke() } }
    IconButton(callback, modifier = Modifier.size(44.dp), enabled = enabled) {
        Icon(drawable, label, color = color, modifier = Modifier.size(24.dp))
    }
}

@Composable
private fun WallIconButton(symbol: WallSymbol, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    val latest = rememberUpdatedState(onClick)
    val tint = if (enabled) WallInk else WallMuted.copy(alpha = 0.3f)
    // Same pattern as the tool button: the remembered callback always reaches the newest onClick.
    val callback = remember { { if (enabled) latest.value.invoke() } }
    IconButton(callback, modifier = Modifier.size(44.dp), enabled = enabled) {
        CastSymbolIcon(symbol, label, tint, Modifier.size(24.dp))
    }
}

@Composable
private fun WallScaleButton(
    text: String,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val latest = rememberUpdatedState(onClick)
    val tint = if (enabled) WallInk else WallMuted.copy(alpha = 0.3f)
    Surface(
        onClick = { if (enabled) latest.value() },
        modifier = Modifier.semantics { contentDescription = label },
        color = WallCanvas,
        contentColor = tint,
        shape = WallShape,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun wallDynamicAssetMenuLabel(asset: WallAsset): String = when {
    asset.isClock -> flexGoText("dynamic_clock", emptyArray())
    asset.isNotification -> flexGoText("dynamic_notification_badge", emptyArray())
    asset.isIncomingCallScreen -> flexGoText("dynamic_incoming_call", emptyArray())
    asset.isLockScreen -> flexGoText("dynamic_lock_screen", emptyArray())
    asset.isAodScreen -> flexGoText("dynamic_always_on", emptyArray())
    asset.isWeather -> flexGoText("dynamic_weather", emptyArray())
    asset.isBatteryWidget -> flexGoText("dynamic_battery", emptyArray())
    asset.isBles3d -> flexGoText("dynamic_ble_model", emptyArray())
    asset.isCallerName -> flexGoText("dynamic_caller_name", emptyArray())
    asset.isVoicePlayer -> flexGoText("dynamic_voice_player", emptyArray())
    asset.isClockImage -> flexGoText("dynamic_clock_image", emptyArray())
    else -> wallDynamicHandler(asset)?.let { it.nativeName ?: flexGoText(it.labelKey, emptyArray()) } ?: flexGoText("dynamic_object", emptyArray())
}

private data class WallSavedPreview(val path: String, val bytes: Long, val device: DeviceState?)
