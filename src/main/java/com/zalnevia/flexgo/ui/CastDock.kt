/*
 * Builds the cast dock at the bottom of the screen with Jetpack Compose. It holds a
 * receiver-layout picker, the primary cast/stop button, and a strip of quick mode chips with
 * overflow and media dropdowns. CastDock derives several things from a FlexGoSnapshot: the mode
 * lists, the measured chip widths and a gated selection callback. It passes them to
 * CastDockBoxContent together with one menu-name state and four counters. That function uses
 * visibleCastModes to decide how many chips fit, and missingCastStep with castButtonTap to decide
 * what a primary tap does. Each increment of a counter replays a shake, pulse or rebound
 * animation. Smaller helpers draw glyphs, the idle receive screen and the media preview tile, and
 * decide whether the home screen is wide enough.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.chunked
import kotlin.text.removePrefix

/**
 * Reads a CompositionLocal, so it must be composable. A language tag such as "zh-CN" selects the
 * Chinese string; any other tag selects the English one.
 */
@Composable private fun dockText(zh: String, en: String): String =
    if (LocalFlexGoLanguageTags.current.startsWith("zh")) zh else en

/** Cast-style playback glyph. The path data is parsed once and remembered; drawing
   scales the 28x22 design coordinates to the canvas size. */
@Composable
fun CastPlaybackGlyph(
    connected: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The path coordinates are written in this design space, and it also sets the canvas's default
    // size in dp, so 28 by 22 units become 28 by 22 dp.
    val originalCastGraphicBounds = Size(28f, 22f)
    // Parsed once and then remembered, so recomposition reuses the Path instead of parsing the
    // string again.
    val cast = remember {
        PathParser().parsePathString(
            "M4,3.7 C4,2.5 4.9,2 6,2.6 L19.7,10.3 Q21.15,11.1 19.7,11.95 L6,19.65 C4.9,20.25 4,19.7 4,18.5 Z",
        ).toPath()
    }
    // This mark is only stroked, never filled, and it is drawn next to the filled shape while not
    // connected.
    val transmitMark = remember {
        PathParser().parsePathString(
            "M18.6,6.8 Q20.45,3.4 24.9,3.4 M22.5,1.35 L25.05,3.4 L22.8,5.8",
        ).toPath()
    }
    // The size goes after the caller's modifier, so a size the caller already set bounds this one.
    Canvas(modifier.size(originalCastGraphicBounds.width.dp, originalCastGraphicBounds.height.dp)) {
        // Converts canvas pixels to design units. For example, at density 2 the default canvas is
        // 56 by 44 px, which gives sx = sy = 2.
        val sx = size.width / originalCastGraphicBounds.width
        val sy = size.height / originalCastGraphicBounds.height
        // Scaling about the origin lets every draw call below use raw design coordinates; the 1.65
        // stroke width is scaled along with them.
        withTransform({ scale(sx, sy, Offset.Zero) }) {
        // Connected state draws a 16 by 16 rounded square at (6, 3) with a 2.8 corner radius, in
        // place of the shape and the mark.
        if (connected) {
            drawRoundRect(
                color,
                Offset(6f, 3f),
                Size(16f, 16f),
                CornerRadius(2.8f, 2.8f),
            )
        } else {
            // Not connected: the shape is filled, then the mark is stroked with round caps and
            // joins so its ends stay soft at small sizes.
            drawPath(cast, color)
            drawPath(
                transmitMark,
                color,
                style = Stroke(1.65f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        }
    }
}

/** Screen-map preview: canvas outline + divider lines. */
@Composable
private fun LayoutGlyph(layout: String, color: Color, modifier: Modifier) {
    // Draws a receiver layout name as a small grid: an outer frame, an optional main pane on the
    // left, and a grid of columns and rows beside it.
    Canvas(modifier) {
        // The frame and every divider share this 1.5dp stroke width.
        val sw = 1.5.dp.toPx()
        drawRect(color, style = Stroke(sw))
        // Names starting with "main", and also "auto", reserve the left half as a single main
        // pane.
        val main = layout.startsWith("main") || layout == "auto"
        val mainFrac = 0.5f
        // mx is the left edge of the region the grid divides: half the width for main layouts, 0
        // otherwise.
        val mx = if (main) size.width * mainFrac else 0f
        if (main) drawLine(color, Offset(mx, 0f), Offset(mx, size.height), sw)
        // Column count by name. "six", "main6" and "nine" give 3, "two", "four" and "main4" give
        // 2, and anything else, such as "main2" or "auto", gives 1.
        val verticalCuts = when (layout) { "six","main6","nine" -> 3; "two","four","main4" -> 2; else -> 1 }
        // Row count: "two" has 1, "nine" has 3, every other name has 2. So "six" draws a 3 by 2
        // grid and "main4" draws a main pane next to a 2 by 2 grid.
        val horizontalCuts = when (layout) { "two" -> 1; "nine" -> 3; else -> 2 }
        repeat(verticalCuts - 1) {
            // Column lines divide only the part right of mx. With width 36 and a main layout, mx =
            // 18, and 2 columns put one line at 18 + 18 × 1 / 2 = 27.
            val x = mx + (size.width - mx) * (it + 1) / verticalCuts
            drawLine(color, Offset(x, 0f), Offset(x, size.height), sw)
        }
        repeat(horizontalCuts - 1) {
            // Row lines run from mx to the right edge, so they never cross the main pane.
            val y = size.height * (it + 1) / horizontalCuts
            drawLine(color, Offset(mx, y), Offset(size.width, y), sw)
        }
    }
}

// Idle canvas shown while waiting for incoming content.
@Composable
fun IdleReceiveCanvas(layout: String) {
    Box(
        modifier = Modifier.fillMaxSize().testTag("waiting-for-incoming"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shows the receiver layout that is currently active, so the idle screen hints at how
            // incoming content will be split.
            LayoutGlyph(layout, Color(0xFF708AA4), Modifier.size(36.dp, 24.dp))
            Text(
                dockText("正在等待内容投进来", "Waiting for incoming content"),
                color = Color(0xFF435E77),
                fontSize = 15.sp,
            )
        }
    }
}

// Number of cast modes that fit in the available width; when not all fit, the extra
// width is reserved and fewer than two fitting modes yields 0.
fun visibleCastModes(available: Float, widths: List<Float>, more: Float): Int {
    // When every width fits, all modes are shown and no room is set aside for the more control.
    if (widths.sum() <= available) return widths.size
    // The more control's width is counted first, because some modes will be hidden behind it.
    var used = more
    // takeWhile stops at the first width that overflows, so a narrower mode later in the list is
    // never moved forward. For example, with available 300, widths [90, 100, 80, 70] and more 48,
    // the sum 340 is over 300. The running total goes 138, 238, 318, so 2 modes fit.
    val fitting = widths.takeWhile { width ->
        used += width
        used <= available
    }
    // A single fitting mode becomes 0, and callers then switch to the menu-only primary button. An
    // empty widths list returns 0 from the first check or from here.
    return fitting.size.takeIf { it >= 2 } ?: 0
}

// Returns the first step still blocking a cast in [mode], or null when the cast can start.
fun missingCastStep(mode: String, state: FlexGoSnapshot): MissingCastStep? {
    // Checks run in a fixed order, and the first one that fails is reported, so an empty mode wins
    // over every other problem.
    if (mode.isEmpty()) return MissingCastStep.MODE
    // Any non-empty local block stops every mode before the media or device checks are reached.
    if (state.localCastBlock.isNotEmpty()) return MissingCastStep.LOCAL
    // The media modes, including the generic "MEDIA", need a non-blank source name and a source
    // kind of IMAGE or VIDEO.
    if (mode in listOf("MEDIA", "VIDEO", "IMAGE") &&
        (state.sourceName.isBlank() || state.sourceKind !in listOf("IMAGE", "VIDEO"))
    ) return MissingCastStep.MEDIA
    val selected = state.selectedDevices
    // PULL only needs one usable selected target.
    val targetReady = selected.any { it.unavailableReason(mode).isEmpty() }
    // One selected device that cannot take this mode blocks the cast, except in PULL when another
    // selected device is usable.
    if (selected.any { it.unavailableReason(mode).isNotEmpty() } && !(mode == "PULL" && targetReady)) {
        return MissingCastStep.UNAVAILABLE
    }
    // EXTEND needs two selected devices and every other mode needs one. In PULL the count still
    // includes selected devices that are unavailable.
    val required = if (mode == "EXTEND") 2 else 1
    if (selected.size < required) {
        // An unselected usable device sends the user to select targets; if there is none, to
        // discovery. Example: EXTEND with one device selected and no other usable device gives
        // DISCOVERY.
        if (state.devices.any { !it.selected && it.unavailableReason(mode).isEmpty() }) {
            return MissingCastStep.TARGETS
        }
        return MissingCastStep.DISCOVERY
    }
    return null
}

/**
 * One gentle horizontal nudge each time [request] changes to a positive value;
 * skipped when animations are turned off.
 */
@Composable
fun Modifier.castAttention(request: Int): Modifier {
    // Remembered per call site, so each modified element keeps its own offset.
    val offset = remember { Animatable(0f) }
    // Keyed on request, so each new value cancels a nudge that is still running and starts again.
    LaunchedEffect(request) {
        // Snapping first clears any offset an interrupted nudge left behind, even when no new
        // nudge will play.
        offset.snapTo(0f)
        // A scale factor of 0 means animations are turned off. A context with no
        // MotionDurationScale is treated as normal speed, 1.
        val motionScale = coroutineContext[MotionDurationScale.Key]?.scaleFactor ?: 1f
        if (request > 0 && motionScale > 0f) {
            // Starts and ends at 0 and passes through -3.5, 3 and -1.8 dp across 330 ms, so the
            // element settles exactly where it started.
            offset.animateTo(
                0f,
                keyframes {
                    durationMillis = 330
                    0f at 0
                    -3.5f at 65
                    3f at 140
                    -1.8f at 215
                    0f at 330
                },
            )
        }
    }
    // The shift happens in the draw phase, so layout, size and touch area stay put and only the
    // pixels move.
    return drawWithContent {
        // The offset is kept in dp and converted with the current density; -3.5 dp at density 3 is
        // -10.5 px.
        translate(left = offset.value.dp.toPx()) {
            this@drawWithContent.drawContent()
        }
    }
}

@Composable
fun DockMediaPreview(
    state: FlexGoSnapshot,
    actions: FlexGoActions,
    bitmap: ImageBitmap?,
    modifier: Modifier,
    mediaPreview: @Composable () -> Unit,
) {
    // While playing, the tile cannot be tapped to replace the media.
    val playing = state.page == "PLAYING"
    val label = dockText("更换图片或视频", "Change photo or video")
    Box(
        modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFFE8EEF3))
            .border(1.dp, Color(0xFFA5B5C4), RoundedCornerShape(9.dp))
            .clickable(enabled = !playing, onClick = actions::onReplaceMedia)
            .semantics {
                contentDescription = label
            }
            .testTag("dock-media-preview"),
        contentAlignment = Alignment.Center,
    ) {
        // Only a playing video gets the live preview, and mediaPreview is composed first, so the
        // fallback below draws over it.
        val livePreview = playing && state.sourceKind == "VIDEO"
        if (livePreview) {
            mediaPreview()
        }
        // The still fallback stays on top until the live preview reports ready, and it is always
        // shown otherwise. It tries the bitmap first, then a spinner while the poster is LOADING,
        // then an icon: "image" for IMAGE and "video" for any other kind.
        if (!livePreview || !state.previewReady) {
            if (bitmap != null) {
                Image(
                    bitmap,
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else if (state.posterState == "LOADING") {
                CircularProgressIndicator(
                    Modifier.size(18.dp), strokeWidth = 2.dp,
                )
            } else {
                FlexGoIcon(
                    if (state.sourceKind == "IMAGE") "image" else "video",
                    FlexGoColors.muted,
                    Modifier.size(22.dp),
                )
            }
        }
    }
}

@Composable
internal fun CastDock(
    state: FlexGoSnapshot,
    actions: FlexGoActions,
    mode: String,
    showModes: Boolean,
    onMediaAnchor: (Float) -> Unit,
    onMissingStep: (MissingCastStep) -> Unit = {},
    onSelect: (String) -> Unit,
    onPlay: () -> Unit,
) {
    // Names the dropdown that is open: "" for none, and "all", "media" or "more" as set in
    // CastDockBoxContent.
    val expanded = remember { mutableStateOf("") }
    // Counters that replay the primary button's rebound, its rejection shake, and the attention
    // pulses of the enabled mode chips and of the selected one.
    val pressState = remember { mutableIntStateOf(0) }
    val rejectState = remember { mutableIntStateOf(0) }
    val attentionState = remember { mutableIntStateOf(0) }
    val extraState = remember { mutableIntStateOf(0) }
    // Casting is judged only by the current page.
    val isCasting = state.page == "PLAYING"
    // The order matters: the chip strip shows a prefix of this list, and the rest go under the
    // more control.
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
    // Lists the media kinds that have a draft, are running, or are the current mode with a source
    // loaded. When this list is not empty, tapping MEDIA opens the media menu instead of
    // selecting.
    val activeMediaModes = mediaModes.filter {
        it.first in state.mediaDrafts || it.first in state.runningModes ||
            (it.first == mode && state.sourceName.isNotEmpty())
    }
    // VIDEO and IMAGE collapse to MEDIA, so the MEDIA chip carries the selection for both.
    val knobMode = if (mode in mediaModes.map { it.first }) "MEDIA" else mode
    // Running media kinds map to MEDIA so the MEDIA chip shows as active. A duplicate "MEDIA"
    // entry only affects membership checks.
    val runningMediaModes = state.runningModes.map { if (it == "VIDEO" || it == "IMAGE") "MEDIA" else it }
    // The media menu lists the active media kinds and then a "Choose media…" entry, which uses the
    // MEDIA key.
    val menuModes = activeMediaModes +
        ("MEDIA" to dockText("选择媒体…", "Choose media…"))
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The same style is used for measuring and for drawing, so the measured widths match the
    // rendered chips.
    val labelStyle = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp)
    // Each chip is measured with the "▶ " prefix, so it keeps its width when its mode becomes
    // active. A 40dp label gives 68dp; a 20dp label gives 48dp, which is raised to the 52dp
    // minimum.
    val segmentWidths = modes.map { (_, label) ->
        with(density) { (measurer.measure("▶ $label", labelStyle).size.width.toDp() + 28.dp).coerceAtLeast(52.dp) }
    }
    // The key is ignored, so all modes are enabled or disabled together. Selection is blocked
    // while a start is being cancelled, when restarting is not allowed, or while busy unless
    // already casting.
    val canSelect: (String) -> Boolean = remember(state, isCasting) {
        { _ ->
            !state.startCancelling && state.restartAllowed && (!state.busy || isCasting)
        }
    }
    // Closes any open menu first. Then MEDIA with active media opens the media menu, tapping the
    // current mode while casting replays the rebound, and anything else goes to onSelect. Disabled
    // keys only close the menu.
    val selectAndClose: (String) -> Unit = remember(canSelect, activeMediaModes, isCasting, mode, onSelect) {
        { key ->
            expanded.value = ""
            if (canSelect(key)) {
                if (key == "MEDIA" && activeMediaModes.isNotEmpty()) {
                    expanded.value = "media"
                } else if (isCasting && key == mode) {
                    pressState.intValue += 1
                } else {
                    onSelect(key)
                }
            }
        }
    }

    // Reports the horizontal centre of the positioned content in root coordinates.
    val anchorModifier = Modifier.onGloballyPositioned { anchor -> onMediaAnchor(anchor.boundsInRoot().center.x) }
    // The padding also shrinks the maxWidth that BoxWithConstraints reports, so the chip layout
    // sees the width without the 16dp of horizontal padding.
    val dockModifier = Modifier
        .fillMaxWidth()
        .background(Color.White)
        .padding(horizontal = 8.dp, vertical = 5.dp)
    // Arguments are positional and the parameter names differ. mediaModes becomes allModes,
    // knobMode becomes selectedId, runningMediaModes becomes highlightedIds, menuModes becomes
    // menuItems, and onSelect becomes onMenuSelect, which skips the selectAndClose gating.
    BoxWithConstraints(dockModifier) {
        CastDockBoxContent(
            showModes, segmentWidths, expanded, state, actions, modes, selectAndClose,
            canSelect, mode, isCasting, onMissingStep, onPlay, anchorModifier,
            pressState, rejectState, attentionState, extraState, mediaModes,
            knobMode, runningMediaModes, menuModes, onSelect, labelStyle,
        )
    }
}

// Lays out what sits inside the cast dock's measured box: the device action row, the
// cast button with its mode menus, and the row of quick mode chips with the more-modes
// control.
@Composable
private fun BoxWithConstraintsScope.CastDockBoxContent(
    showModes: Boolean,
    modeWidths: List<Dp>,
    menuState: MutableState<String>,
    snapshot: FlexGoSnapshot,
    actions: FlexGoActions,
    modes: List<Pair<String, String>>,
    onModeClick: (String) -> Unit,
    isModeEnabled: (String) -> Boolean,
    currentMode: String,
    casting: Boolean,
    onStep: (MissingCastStep) -> Unit,
    onPrimaryClick: () -> Unit,
    modifier: Modifier,
    pressState: MutableIntState,
    rejectState: MutableIntState,
    attentionState: MutableIntState,
    extraState: MutableIntState,
    allModes: List<Pair<String, String>>,
    selectedId: String,
    highlightedIds: List<String>,
    menuItems: List<Pair<String, String>>,
    onMenuSelect: (String) -> Unit,
    labelStyle: TextStyle
) {
                // Width left for the quick mode chips once the fixed controls are laid out.
                val availableWidth = maxWidth - 52.dp - 56.dp - 16.dp - 6.dp
                // Width set aside for the "•••" control whenever not every mode fits.
                val moreWidth = 48.dp
                // At a maxWidth of 360dp, 230dp is left after the fixed 130dp. Widths [80, 70,
                // 110, 75] total 335. The running total with the 48dp control goes 128, 198, 308,
                // so 2 chips fit.
                val visibleModeCount = if (showModes) {
                    visibleCastModes(availableWidth.value, modeWidths.map { it.value }, moreWidth.value)
                } else {
                    0
                }

                // Every time the chip count changes, the menu state goes to castDockMenuReset, the
                // same call each menu makes on dismiss, because the element an open menu hangs
                // from may no longer exist.
                LaunchedEffect(visibleModeCount) { castDockMenuReset(menuState) }
                Row(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .testTag("device-actions"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LayoutPicker(snapshot, actions)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A non-empty start action means a start is still pending, so the casting
                        // button cancels it instead of stopping.
                        val cancelling = snapshot.startAction.isNotEmpty()
                        val selectedStep = missingCastStep(currentMode, snapshot)
                        // While casting, the button is enabled unless stopping or cancelling a
                        // start, and while busy only if there is a pending start to cancel. When
                        // not casting, it needs to be not busy and to have restarting allowed.
                        val enabled = if (casting) !snapshot.stopping && !snapshot.startCancelling && (!snapshot.busy || cancelling) else !snapshot.busy && snapshot.restartAllowed
                        // The key order is stopping, then cancel_start, then stop while casting,
                        // and "cast" otherwise.
                        val label = flexGoText(if (casting) if (snapshot.stopping || snapshot.startCancelling) "stopping" else if (cancelling) "cancel_start" else "stop" else "cast")
                        // Remembered so the rebound survives recomposition. It is sampled by
                        // ButtonReboundMotion in both graphics layers below.
                        val primaryAnimation = remember { Animatable(420f) }
                        LaunchedEffect(pressState.intValue) {
                            // A press count of 0 means no press has happened yet. This keeps the
                            // initial launch from playing the rebound.
                            castDockHintAnimation(primaryAnimation, pressState)
                        }
                        // Rebuilt whenever a captured input changes, so a tap never acts on a
                        // stale step or chip count. The mutable states are stable objects and need
                        // no key.
                        val tap = remember(casting, cancelling, actions, selectedStep, onStep, visibleModeCount, onPrimaryClick) {
                            {
                                castButtonTap(
                                    casting = casting,
                                    cancelling = cancelling,
                                    actions = actions,
                                    selectedStep = selectedStep,
                                    onStep = onStep,
                                    visibleModeCount = visibleModeCount,
                                    onPrimaryClick = onPrimaryClick,
                                    rejectState = rejectState,
                                    attentionState = attentionState,
                                    menuState = menuState,
                                    extraState = extraState,
                                )
                                Unit
                            }
                        }
                        // The media anchor goes here only when no chips exist. The shake follows
                        // rejectState, and rejectedTap takes the disabled state.
                        Box(
                            modifier = (if (visibleModeCount == 0) modifier else Modifier)
                                .castAttention(rejectState.intValue)
                                .rejectedTap(!enabled),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Button(
                                // Without quick mode chips the button opens the full mode menu.
                                onClick = {
                                    if (visibleModeCount == 0) menuState.value = "all" else tap()
                                },
                                modifier = Modifier
                                    .width(if (visibleModeCount == 0) 96.dp else 56.dp)
                                    .height(48.dp)
                                    .graphicsLayer {
                                        // Reading the animation inside graphicsLayer redraws each
                                        // frame without recomposing. The body scale applies to the
                                        // whole button.
                                        val frame = ButtonReboundMotion.sample(primaryAnimation.value)
                                        scaleX = frame.body
                                        scaleY = frame.body
                                    }
                                    .testTag(if (casting) "casting-stop" else "device-cast")
                                    .semantics(mergeDescendants = false) { contentDescription = label },
                                enabled = enabled,
                                shape = RoundedCornerShape(15.dp),
                                contentPadding = PaddingValues(horizontal = if (visibleModeCount == 0) 10.dp else 12.dp)
                            ) {
                                Row(
                                    modifier = Modifier.graphicsLayer {
                                        val frame = ButtonReboundMotion.sample(primaryAnimation.value)
                                        // The content is scaled by glyph / body so that, combined
                                        // with the button's own body scale, the glyph ends up at
                                        // frame.glyph. With body 0.9 and glyph 1.08 the row uses
                                        // 1.2, and 0.9 × 1.2 = 1.08.
                                        val glyphScale = frame.glyph / frame.body
                                        scaleX = glyphScale
                                        scaleY = glyphScale
                                    },
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    val iconColor = LocalContentColor.current
                                    CastPlaybackGlyph(casting, iconColor)
                                    if (visibleModeCount == 0) {
                                        // The text label appears only in the wider 96dp menu-only
                                        // button; the 56dp version shows just the glyph.
                                        OverflowLabel(label, style = labelStyle)
                                    }
                                }
                            }
                            if (visibleModeCount == 0) {
                                // The "all" menu lists every mode. Its summary row shows the
                                // button label and the current mode, and runs the same tap as the
                                // button.
                                val mediaMenu = menuState.value == "all"
                                // labelOverride looks in the media kinds, so VIDEO or IMAGE shows
                                // its own label even though the options only contain MEDIA. The
                                // summary row appears only once a mode is chosen.
                                ModeMenu(
                                    expanded = mediaMenu,
                                    options = modes,
                                    selectedKey = selectedId,
                                    activeKeys = highlightedIds,
                                    isEnabled = isModeEnabled,
                                    onPick = onModeClick,
                                    summary = currentMode.takeIf { it.isNotEmpty() }?.let { label },
                                    summaryEnabled = enabled,
                                    labelOverride = allModes.find { it.first == currentMode }?.second,
                                    onAllClick = {
                                        castDockMenuReset(menuState)
                                        tap()
                                    },
                                    attention = attentionState.intValue,
                                    onDismiss = { castDockMenuReset(menuState) }
                                )
                                // Without chips, the media menu also hangs from the primary
                                // button. A pick closes the menu and then calls onMenuSelect
                                // directly.
                                val mirrorMenu = menuState.value == "media"
                                ModeMenu(
                                    expanded = mirrorMenu,
                                    options = menuItems,
                                    selectedKey = currentMode,
                                    activeKeys = snapshot.runningModes,
                                    isEnabled = isModeEnabled,
                                    onPick = { castDockMenuReset(menuState); onMenuSelect(it) },
                                    onDismiss = { castDockMenuReset(menuState) }
                                )
                            }
                        }
                    }
                    if (visibleModeCount > 0) {
                        // The more control appears only when some modes are hidden. Since MEDIA is
                        // the last mode, it is always among the hidden ones when this is true.
                        val showMoreButton = visibleModeCount < modes.size
                        // The more control is added as the last cell, so slider offsets and drag
                        // cells include it.
                        val itemWidths = modeWidths.take(visibleModeCount) + listOfNotNull(moreWidth.takeIf { showMoreButton })
                        val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
                        // Index in the full mode list, or -1 when no mode is selected.
                        val visibleSelectedIndex = modes.indexOfFirst { it.first == selectedId }
                        // When the selected mode is hidden, the slider sits on the more cell. With
                        // 2 chips visible and MEDIA (index 3) selected, the slider goes to cell 2.
                        val sliderIndex = if (visibleSelectedIndex >= visibleModeCount && showMoreButton) {
                            visibleModeCount
                        } else {
                            visibleSelectedIndex
                        }
                        // The slider's offset is the sum of the cell widths before it; cells [80,
                        // 70, 48] with the slider on cell 2 give 150dp. Modifier.offset mirrors in
                        // RTL, so no sign change is needed.
                        val visibleTargetOffset = if (sliderIndex >= 0) itemWidths.take(sliderIndex).fold(0.dp) { total, width -> total + width } else 0.dp
                        // The drag handler reads these holders, so it always calls the latest
                        // callbacks without restarting the pointer input.
                        val onModeClickState = rememberUpdatedState(onModeClick)
                        val isModeEnabledState = rememberUpdatedState(isModeEnabled)
                        val targetOffset by
                            animateDpAsState(visibleTargetOffset, label = "mode-position")
                        val targetWidth =
                            itemWidths.getOrElse(sliderIndex) { 0.dp }
                        val targetWidthAnimation by
                            animateDpAsState(targetWidth, label = "mode-width")
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(15.dp))
                                .background(Color(0xFFEDF2F7))
                                .padding(3.dp)
                                .pointerInput(itemWidths, isRtl) {
                                    // The handler is rebuilt only when the cell widths or the
                                    // layout direction change.
                                    with(CastDockDragHandler(
                                        cells = itemWidths,
                                        rtl = isRtl,
                                        direct = visibleModeCount,
                                        modes = modes,
                                        menu = menuState,
                                        enabledLatest = isModeEnabledState,
                                        chooseLatest = onModeClickState
                                    )) { invoke() }
                                },
                            contentAlignment = Alignment.TopStart
                        ) {
                            // No slider is drawn when no mode is selected.
                            if (sliderIndex >= 0) {
                                // Composed before the Row so it sits behind the chip labels. Its
                                // 42dp height matches the chips.
                                Box(
                                    Modifier
                                        .offset(x = targetOffset)
                                        .width(targetWidthAnimation)
                                        .height(42.dp)
                                        .background(FlexGoColors.accent, RoundedCornerShape(12.dp))
                                )
                            }
                            Row {
                                modes.take(visibleModeCount).forEachIndexed { index, (id, label) ->
                                    val key = id
                                    val active = id in highlightedIds
                                    val selected = id == selectedId
                                    // Enabled chips pulse with the shared attention count, and the
                                    // selected chip adds the extra count. With attention 2 and
                                    // extra 1, the selected chip gets 3 and the others get 2;
                                    // disabled chips get 0.
                                    val directionalAttention = if (isModeEnabled(id)) {
                                        attentionState.intValue +
                                            if (id == selectedId) extraState.intValue else 0
                                    } else {
                                        0
                                    }
                                    // Zero leaves the animation null, so the chip gets no extra
                                    // layers.
                                    val animation = directionalAttention.takeIf { it > 0 }?.let { attentionLayers(it) }
                                    Box {
                                        // Active chips get a dark green fill, and an active chip
                                        // that is also selected adds a blue border. The MEDIA chip
                                        // carries the anchor modifier, so the media position is
                                        // reported from it.
                                        Box(
                                            contentAlignment = Alignment.Center,
                                            modifier = Modifier
                                                .then(animation?.body ?: Modifier)
                                                .rejectedTap(!isModeEnabled(id))
                                                .then(if (active) Modifier.background(Color(0xFF146546), RoundedCornerShape(11.dp)).then(if (selected) Modifier.border(2.dp, Color(0xFF326FEB), RoundedCornerShape(11.dp)) else Modifier) else Modifier)
                                                .then(if (id == "MEDIA") modifier else Modifier)
                                                .size(itemWidths[index], 42.dp)
                                                .selectable(
                                                    selected = selected,
                                                    enabled = isModeEnabled(id),
                                                    role = Role.RadioButton,
                                                    onClick = { onModeClick(id) }
                                                )
                                                .testTag("quick-mode:$key")
                                        ) {
                                            // The "▶ " prefix on active chips matches the prefix
                                            // used when measuring, so the chip width does not
                                            // jump.
                                            val text = if (active) "▶ $label" else label
                                            OverflowLabel(
                                                text,
                                                animation?.content ?: Modifier,
                                                color = if (active || selected) Color.White else if (isModeEnabled(id)) FlexGoColors.ink else FlexGoColors.muted.copy(alpha = 0.55f),
                                                style = labelStyle
                                            )
                                        }
                                        // The media menu hangs below the MEDIA chip when that chip
                                        // is visible.
                                        if (id == "MEDIA") {
                                            val mirrorMenu = menuState.value == "media"
                                            ModeMenu(
                                                expanded = mirrorMenu,
                                                options = menuItems,
                                                selectedKey = currentMode,
                                                activeKeys = snapshot.runningModes,
                                                isEnabled = isModeEnabled,
                                                onPick = { castDockMenuReset(menuState); onMenuSelect(it) },
                                                onDismiss = { castDockMenuReset(menuState) }
                                            )
                                        }
                                    }
                                }
                                if (showMoreButton) {
                                    // The more control pulses only when at least one hidden mode
                                    // is enabled.
                                    val hiddenActive = modes.drop(visibleModeCount).any { isModeEnabled(it.first) }
                                    // Uses the sum of both counters, and null when no hidden mode
                                    // is enabled or the sum is 0.
                                    val directionalAttention = (attentionState.intValue + extraState.intValue).takeIf { hiddenActive && it > 0 }
                                    val animation = directionalAttention?.let { attentionLayers(it) }
                                    val moreDescription = dockText("更多投屏模式", "More cast modes")
                                    Box {
                                        Box(
                                            contentAlignment = Alignment.Center,
                                            modifier = Modifier
                                                .then(
                                                    if (modes.drop(visibleModeCount).any { it.first == selectedId }) {
                                                        modifier
                                                    } else {
                                                        Modifier
                                                    }
                                                )
                                                .then(animation?.body ?: Modifier)
                                                .size(moreWidth, 42.dp)
                                                .clickable { menuState.value = "more" }
                                                .testTag("cast-more")
                                                .semantics(mergeDescendants = false) {
                                                    contentDescription = moreDescription
                                                }
                                        ) {
                                            Text(
                                                "•••",
                                                animation?.content ?: Modifier,
                                                color = if (sliderIndex == visibleModeCount) Color.White else FlexGoColors.ink
                                            )
                                        }
                                        // Lists only the hidden modes. A pick goes through
                                        // onModeClick, which clears the menu state before acting.
                                        ModeMenu(
                                            expanded = menuState.value == "more",
                                            options = modes.drop(visibleModeCount),
                                            selectedKey = selectedId,
                                            activeKeys = highlightedIds,
                                            isEnabled = isModeEnabled,
                                            onPick = onModeClick,
                                            onDismiss = { castDockMenuReset(menuState) }
                                        )
                                        // MEDIA is always hidden when this control exists, so the
                                        // media menu hangs here instead.
                                        ModeMenu(
                                            expanded = menuState.value == "media",
                                            options = menuItems,
                                            selectedKey = currentMode,
                                            activeKeys = snapshot.runningModes,
                                            isEnabled = isModeEnabled,
                                            onPick = { castDockMenuReset(menuState); onMenuSelect(it) },
                                            onDismiss = { castDockMenuReset(menuState) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

}

/**
 * The primary button's tap. While casting it stops, or cancels a pending start. Otherwise a
 * missing step is reported instead of casting: the button shakes, and a missing mode pulses the
 * enabled mode chips (opening the full mode menu when no chips are shown), while missing media
 * pulses the selected chip.
 */
private fun castButtonTap(
    casting: Boolean,
    cancelling: Boolean,
    actions: FlexGoActions,
    selectedStep: MissingCastStep?,
    onStep: (MissingCastStep) -> Unit,
    visibleModeCount: Int,
    onPrimaryClick: () -> Unit,
    rejectState: MutableIntState,
    attentionState: MutableIntState,
    menuState: MutableState<String>,
    extraState: MutableIntState,
) {
    // While casting, the tap stops or cancels a pending start, and missing steps are ignored.
    if (casting) {
        if (cancelling) actions.onCancelStart() else actions.onStop()
        return
    }
    // Nothing is missing, so the cast starts through onPrimaryClick.
    if (selectedStep == null) {
        onPrimaryClick()
        return
    }
    // The step is reported, and the button shake counter goes up on every rejected tap.
    onStep(selectedStep)
    rejectState.intValue += 1
    // Each increment reruns the effects keyed on that counter. Any other missing step only causes
    // the shake.
    when (selectedStep) {
        MissingCastStep.MODE -> {
            attentionState.intValue += 1
            if (visibleModeCount == 0) menuState.value = "all"
        }
        // The extra counter pulses the selected chip, and also the more control when enabled modes
        // are hidden.
        MissingCastStep.MEDIA -> extraState.intValue += 1
        else -> Unit
    }
}

/**
 * The quick mode menu: an optional [summary] action on top, then one item per option.
 * Options that are enabled pulse while [attention] is above zero.
 */
@Composable
private fun ModeMenu(
    expanded: Boolean,
    options: List<Pair<String, String>>,
    selectedKey: String,
    activeKeys: List<String>,
    isEnabled: (String) -> Boolean,
    onPick: (String) -> Unit,
    summary: String? = null,
    summaryEnabled: Boolean = true,
    labelOverride: String? = null,
    onAllClick: () -> Unit = {},
    attention: Int = 0,
    onDismiss: () -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        containerColor = Color.White
    ) {
        // The summary row and its divider appear only when a summary is passed; only the "all"
        // menu passes one.
        if (summary != null) {
            // The summary falls back to the selected option's label, and then to an empty string.
            val displaySummary = labelOverride ?: options.find { it.first == selectedKey }?.second ?: ""
            DropdownMenuItem(
                modifier = Modifier.rejectedTap(!summaryEnabled).testTag("cast-menu-action"),
                text = { OverflowLabel("$summary · $displaySummary", color = FlexGoColors.accent) },
                onClick = onAllClick,
                enabled = summaryEnabled
            )
            HorizontalDivider()
        }
        options.forEach { (key, label) ->
            val layers = if (attention > 0 && isEnabled(key)) attentionLayers(attention) else null
            val enabled = isEnabled(key)
            // Active options get the "▶ " prefix and dark green text, matching the chips.
            val isActive = activeKeys.contains(key)
            DropdownMenuItem(
                modifier = Modifier
                    .then(layers?.body ?: Modifier)
                    .rejectedTap(!isEnabled(key))
                    .testTag("quick-mode:$key"),
                text = {
                    OverflowLabel(
                        if (isActive) "▶ $label" else label,
                        layers?.content ?: Modifier,
                        color = if (isActive) Color(0xFF146546) else FlexGoColors.ink
                    )
                },
                onClick = remember(onPick, key) { { onPick(key) } },
                enabled = enabled,
                trailingIcon = {
                    if (key == selectedKey) {
                        // The check mark follows selectedKey. In the "all" menu that is the
                        // collapsed mode, so MEDIA is checked while VIDEO or IMAGE is current.
                        Text("✓", color = FlexGoColors.accent)
                    }
                }
            )
        }
    }
}

/** Whether the home screen is wide enough to lay its parts out side by side. */
fun sideBySideHome(width: Float, height: Float): Boolean {
    // A height of zero or less returns false before any ratio is computed.
    if (height <= 0f) return false
    // The width must be at least 432 and at least 1.25 times the height. 800 by 600 passes because
    // 800 ≥ 750; 600 by 500 fails because 600 < 625.
    return width >= 432f && width >= height * 1.25f
}

// Receiver layout button with a dropdown of the layout options, two per row.
@Composable
private fun LayoutPicker(snapshot: FlexGoSnapshot, actions: FlexGoActions) {
    var expanded by remember { mutableStateOf(false) }
    val title = dockText("接收画面布局", "Receiver layout")
    Box {
        // The button's 52dp width matches the 52dp subtracted in CastDockBoxContent's chip width.
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier
                .size(width = 52.dp, height = 48.dp)
                .testTag("layout-menu")
                .semantics { contentDescription = title },
            shape = RoundedCornerShape(14.dp),
            contentPadding = PaddingValues(0.dp),
        ) {
            // Previews the layout that is active now, so the button itself shows the current
            // choice.
            LayoutGlyph(
                layout = snapshot.receiveLayout,
                color = FlexGoColors.ink,
                modifier = Modifier.size(width = 25.dp, height = 17.dp),
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.testTag("layout-options"),
            containerColor = Color.White,
        ) {
            // chunked(2) turns the eight layouts into four rows of two.
            layouts.chunked(2).forEach { rowLayouts ->
                Row(
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Names outside the explicit cases take the "main" form, so "main4" shows as
                    // "1 + 4".
                    rowLayouts.forEach { layout ->
                        val label = when (layout) {
                            "two" -> "2"
                            "four" -> "4"
                            "six" -> "6"
                            "nine" -> dockText("九分屏", "3 × 3")
                            "auto" -> dockText("自动", "Auto")
                            else -> "1 + ${layout.removePrefix("main")}"
                        }
                        val selected = layout == snapshot.receiveLayout
                        val tone = if (selected) FlexGoColors.accent else FlexGoColors.ink
                        // Remembered per position within the loop, so each option tracks its own
                        // focus for the thicker border.
                        var focused by remember { mutableStateOf(false) }
                        val optionShape = RoundedCornerShape(10.dp)
                        // onFocusChanged comes before selectable so it observes the focus of the
                        // node that selectable adds. Choosing an option reports the layout and
                        // closes the menu.
                        val option = Modifier
                            .width(60.dp)
                            .heightIn(min = 48.dp)
                            .clip(optionShape)
                            .background(
                                if (selected) FlexGoColors.selectionFill else Color.White,
                                optionShape,
                            )
                            .border(
                                width = if (focused) 2.dp else 1.dp,
                                color = if (selected || focused) FlexGoColors.accent else Color(0xFFD5E0EB),
                                shape = optionShape,
                            )
                            .onFocusChanged { focused = it.isFocused }
                            .selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = {
                                    actions.onReceiveLayout(layout)
                                    expanded = false
                                },
                            )
                            .testTag("layout:$layout")
                        Column(
                            modifier = option.padding(horizontal = 2.dp, vertical = 2.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            LayoutGlyph(layout, color = tone, modifier = Modifier.size(width = 34.dp, height = 22.dp))
                            OverflowLabel(
                                text = label,
                                color = tone,
                                fontSize = 12.sp,
                                lineHeight = 14.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The order here is the order in the menu, paired into rows of two.
 */
private val layouts = listOf("two", "main2", "four", "main4", "six", "main6", "nine", "auto")
