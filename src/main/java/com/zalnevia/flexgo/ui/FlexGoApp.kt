package com.zalnevia.flexgo.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.time.TimeSource
import kotlinx.coroutines.currentCoroutineContext

// Light color scheme used by the app.
private val FlexGoScheme = lightColorScheme(
    primary = FlexGoColors.accent,
    onPrimary = Color.White,
    background = FlexGoColors.background,
    surface = Color.White,
    onSurface = FlexGoColors.ink,
    onSurfaceVariant = FlexGoColors.muted,
)

@Composable
fun FlexGoApp(
    snapshot: FlexGoSnapshot,
    actions: FlexGoActions,
    languageTags: String = "en",
    posterImage: ImageBitmap? = null,
    content: @Composable () -> Unit = {},
) {
    // The locale tag for strings is resolved here, while the layout direction is taken from the
    // raw languageTags.
    CompositionLocalProvider(
        LocalFlexGoLanguageTags provides FlexGoStrings.resolveLocaleTag(languageTags),
        LocalLayoutDirection provides
            if (FlexGoStrings.isRtl(languageTags)) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        MaterialTheme(colorScheme = FlexGoScheme) {
            Box(Modifier.fillMaxSize()) {
            HomeScreen(snapshot, actions, posterImage, content)
            // The wall editor appears as a dialog over HomeScreen only while page is "WALL".
            if (snapshot.page == "WALL") {
                // Without a stored wall, build an initial one when at least two sized devices
                // are selected and the source size is known.
                val wallDocument = snapshot.wallDocument ?: snapshot.selectedDevices
                    .takeIf { devices ->
                        devices.size >= 2 &&
                            devices.all { it.width > 0 && it.height > 0 } &&
                            snapshot.sourceWidth > 0 &&
                            snapshot.sourceHeight > 0
                    }
                    ?.mapIndexed { index, device ->
                        WallScreen(
                            device.id,
                            device.name,
                            index + 1,
                            device.width,
                            device.height,
                        )
                    }
                    ?.let { screens ->
                        WallDocument.initial(screens, snapshot.sourceWidth, snapshot.sourceHeight)
                    }
                // Platform default width is off so the Surface's fractional sizing applies.
                // Dismissing the dialog goes back, as the editor's back button does.
                Dialog(
                    onDismissRequest = actions::onBack,
                    properties = DialogProperties(
                        usePlatformDefaultWidth = false,
                    ),
                ) {
                    // On a 1600dp-wide window, 94% is 1504dp, capped to 1200dp; the height is
                    // always 89% of the window.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth(0.94f)
                            .widthIn(max = 1200.dp)
                            .fillMaxHeight(0.89f),
                        shape = RoundedCornerShape(24.dp),
                        color = Color.White,
                    ) {
                        // Null means no stored wall and no initial one could be built, so only the
                        // header with its back action is shown.
                        if (wallDocument == null) {
                            Column {
                                PageHeader(
                                    flexGoText("wall_title"),
                                    onBack = actions::onBack,
                                )
                            }
                        } else {
                            // Keyed on the ordered screen ids, so local edits survive
                            // recomposition. A new wallDocument with the same ids is ignored here;
                            // a changed or reordered id list restarts from the incoming document.
                            var editedDocument by remember(wallDocument.screens.map { it.id }) {
                                mutableStateOf(wallDocument)
                            }
                            // Each edit updates the local copy and is also passed to
                            // actions.onWallChanged as scene JSON.
                            WallEditorScreen(
                                document = editedDocument,
                                onChange = {
                                    editedDocument = it
                                    actions.onWallChanged(it.toSceneJson())
                                },
                                onPlay = actions::onWallPlay,
                                onBack = actions::onBack,
                                busy = snapshot.busy,
                                error = snapshot.error,
                                sourceKind = snapshot.sourceKind,
                                posterBitmap = posterImage,
                                onCancelStart = actions::onCancelStart,
                                starting = snapshot.startAction == "WALL",
                                cancelling = snapshot.startCancelling,
                            )
                        }
                    }
                }
            }
            }
        }
    }
}

@Composable
private fun HomeScreen(
    snapshot: FlexGoSnapshot,
    actions: FlexGoActions,
    preview: ImageBitmap?,
    content: @Composable () -> Unit,
) {
    val advanced = snapshot.page == "PLAYING"
    val wallLayout = snapshot.page == "DEVICES" || snapshot.page == "WALL"
    val softwareRefresh = !snapshot.busy && snapshot.restartAllowed
    val brandTaps = remember { BrandTapGate() }
    // Tap times are milliseconds since this mark on the monotonic clock, so wall-clock changes
    // cannot split or merge a tap sequence.
    val brandTapClock = remember { TimeSource.Monotonic.markNow() }
    // Keyed on the version, so a new version starts with the compact label again.
    val advancedEnabled = remember(snapshot.appVersion) { mutableStateOf(false) }
    var contentSize by remember { mutableStateOf(IntSize.Zero) }
    val headerCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val brandBounds = remember { mutableStateOf(Rect.Zero) }
    // Changing the dock mode, source, local block or selected device ids resets the pending step
    // to null, which clears its notice.
    val missingStepState = remember(snapshot.dockMode, snapshot.sourceKind, snapshot.localCastBlock, snapshot.selectedDevices.map { it.id }) {
        mutableStateOf<MissingCastStep?>(null)
    }
    var missingStep by missingStepState
    // Bumped on each missing-step report; passed to the cast notice and the device cards.
    val castRecoveryState = remember { mutableIntStateOf(0) }
    var castRecoveryId by castRecoveryState
    // The wall layouts list every device. Elsewhere a selected device stays listed after it
    // becomes unavailable, so it can still be deselected.
    val displayedDevices = if (wallLayout) snapshot.devices else snapshot.devices.filter { it.available || it.selected }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FlexGoColors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .onSizeChanged { contentSize = it }
            .onGloballyPositioned { headerCoordinates.value = it }
            .pointerInput(Unit) {
                // The Initial pass sees each press before the header's clickable children, and
                // nothing is consumed, so those clicks still fire. A press outside the brand label
                // restarts the tap sequence.
                awaitPointerEventScope {
                    watchBrandTaps(brandTaps, headerCoordinates, brandBounds)
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF102843))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Absolute.Left,
        ) {
            val networkDescription = flexGoText("network_info")
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = actions::onNetworkInfo)
                    .semantics { contentDescription = networkDescription }
                    .padding(4.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    FlexGoIcon(
                        kind = snapshot.networkKind.ifBlank { "network" },
                        color = Color.White,
                        modifier = Modifier.size(17.dp),
                    )
                    OverflowLabel(
                        text = snapshot.networkName,
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                }
                OverflowLabel(text = snapshot.localIp, color = Color(0xFFCCDCEC), fontSize = 12.sp)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .onGloballyPositioned { brandBounds.value = it.boundsInRoot() }
                    .combinedClickable(
                        role = Role.Button,
                        onLongClick = {
                            brandTaps.reset()
                            advancedEnabled.value = !advancedEnabled.value
                        },
                        onClick = {
                            if (advancedEnabled.value) {
                                // A single tap while the full version is shown hides it again and
                                // restarts the tap sequence instead of counting toward
                                // diagnostics.
                                advancedEnabled.value = false
                                brandTaps.reset()
                            } else if (softwareRefresh &&
                                !snapshot.receiving &&
                                brandTaps.tap(brandTapClock.elapsedNow().inWholeMilliseconds)
                            ) {
                                actions.onAdvancedDiagnostics()
                            }
                        },
                    )
                    .padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                OverflowLabel(
                    text = snapshot.deviceName.ifBlank { "Muplex" },
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (snapshot.appVersion.isNotBlank()) {
                    // Isolate the version text from the surrounding text direction.
                    OverflowLabel(
                        text = FlexGoStrings.isolate(
                            if (advancedEnabled.value) snapshot.appVersion else FlexGoVersionDisplay.compact(snapshot.appVersion),
                        ),
                        color = Color(0xFFB7CBDF),
                        fontSize = 11.sp,
                    )
                }
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = AbsoluteAlignment.CenterRight) {
                snapshot.webCastCode?.let { code ->
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(onClick = actions::onWebCast)
                            .onGloballyPositioned {
                                val rect = it.boundsInRoot()
                                // Reported in rounded root pixels on every positioning pass, not
                                // only once.
                                actions.onWebCastAnchor(rect.right.roundToInt(), rect.bottom.roundToInt())
                            }
                            .testTag("webcast")
                            .padding(4.dp),
                        horizontalAlignment = AbsoluteAlignment.Right,
                    ) {
                        Text("receiver.example", color = Color.White, fontSize = 12.sp, lineHeight = 14.sp)
                        Text(
                            text = "Device ID: ${code.ifBlank { "\u2014" }}",
                            color = Color(0xFFCEE3FF),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
        val liveEnhancementState = rememberSaveable { mutableStateOf(false) }
        val liveEnhancement by liveEnhancementState
        // A non-empty dock mode wins; otherwise the mode comes from the source. For example, LIVE
        // with wallSession true gives "EXTEND", and an unknown source gives "".
        val sessionMode = snapshot.dockMode.ifEmpty {
            when (snapshot.sourceKind) {
                "LIVE" -> if (liveEnhancement || snapshot.wallSession) "EXTEND" else "LIVE"
                "PULL" -> "PULL"
                "IMAGE", "MEDIA", "VIDEO" -> snapshot.sourceKind
                else -> ""
            }
        }
        // The media chip's centre in root pixels, where the media preview is placed. Reset to
        // unmeasured whenever the session mode changes.
        val mediaAnchorX = remember(sessionMode) { mutableStateOf<Float?>(null) }
        val boxCenterX = remember { mutableFloatStateOf(0f) }
        // Only when the dock mode does not override the source, so a dock mode other than VIDEO or
        // IMAGE never enables this.
        val canAdjustReceiver = sessionMode == snapshot.sourceKind &&
            sessionMode in listOf("VIDEO", "IMAGE") &&
            snapshot.sourceName.isNotBlank() &&
            !snapshot.stopping &&
            !snapshot.startCancelling
        // The media preview's height and its gap above the dock.
        val previewHeight = 58.dp
        val previewGap = 4.dp
        // Device rows scroll independently.
        val deviceListState = rememberLazyGridState()
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // The backdrop only appears on the playing page for a live source.
            if (advanced && snapshot.sourceKind == "LIVE") {
                LiveCastingBackdrop(snapshot.playing && !snapshot.stopping)
            }
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { boxCenterX.floatValue = it.boundsInRoot().center.x },
            ) {
                homeReceiveContent(
                    snapshot = snapshot,
                    actions = actions,
                    multiple = wallLayout,
                    mode = sessionMode,
                    showPlayback = advanced,
                    showPreview = canAdjustReceiver,
                    missingStep = missingStepState,
                    selectionEnabled = softwareRefresh,
                    gridState = deviceListState,
                    reachableDevices = displayedDevices,
                    attention = castRecoveryState,
                    playbackBitmap = preview,
                    playbackContent = content,
                    bottomPadding = previewGap,
                    previewHeightDp = previewHeight,
                    previewPosition = mediaAnchorX,
                    previewStartOffsetPx = boxCenterX,
                )
            }
            // A block only applies while some session mode is set and the block key is non-empty.
            val localCastBlock = snapshot.localCastBlock.takeIf { sessionMode.isNotEmpty() && it.isNotEmpty() }
            val missingMessage = if (!advanced && (missingStep != null || localCastBlock != null)) {
                // Any language tag starting with "zh" takes the first string of each pair.
                val chinese = LocalFlexGoLanguageTags.current.startsWith("zh")
                // A local block takes precedence over any pending missing step.
                when (if (localCastBlock != null) MissingCastStep.LOCAL else missingStep) {
                    MissingCastStep.TARGETS -> if (sessionMode == "EXTEND") {
                        if (chinese) "\u6269\u5c55\u9700\u8981\u9009\u62e9\u4e24\u53f0\u53ef\u7528\u8bbe\u5907" else "Select two available screens to extend"
                    } else {
                        if (chinese) "\u8bf7\u9009\u62e9\u4e00\u53f0\u53ef\u7528\u8bbe\u5907" else "Select an available screen"
                    }
                    MissingCastStep.UNAVAILABLE ->
                        if (chinese) "\u8bf7\u53d6\u6d88\u52fe\u9009\u5df2\u4e0d\u53ef\u7528\u7684\u8bbe\u5907" else "Deselect the unavailable screen"
                    // The block value is a text key, shown after the device name.
                    MissingCastStep.LOCAL -> snapshot.deviceName + " \u00b7 " + flexGoText(snapshot.localCastBlock)
                    MissingCastStep.MODE -> if (chinese) "\u5148\u9009\u62e9\u6295\u5c4f\u65b9\u5f0f" else "Choose a cast mode"
                    MissingCastStep.MEDIA -> if (chinese) "\u8bf7\u9009\u62e9\u56fe\u7247\u6216\u89c6\u9891" else "Choose a photo or video"
                    else -> if (chinese) "\u6b63\u5728\u67e5\u627e\u66f4\u591a\u53ef\u7528\u8bbe\u5907" else "Looking for available screens"
                }
            } else {
                null
            }
            // Passed as the attempt count, so a repeated report with the same text still gives the
            // notice a different value.
            val recoveryAttempts = castRecoveryId
            CastNotice(
                message = missingMessage,
                request = recoveryAttempts,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = if (canAdjustReceiver) previewHeight + previewGap else 0.dp),
            ) { message ->
                // A centered, ink-colored pill with a white rounded background.
                Text(
                    message,
                    color = FlexGoColors.ink,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .background(Color.White, RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 3.dp)
                        .semantics {
                            // A polite live region makes screen readers announce changed text after
                            // the current speech rather than interrupting it.
                            liveRegion = LiveRegionMode.Polite
                        },
                )
            }
        }
        // The attempt count here is always 0, so only a change in the error text is passed to the
        // notice.
        CastNotice(
            message = snapshot.error.takeIf { it.isNotBlank() },
            request = 0,
        ) { message ->
            // The error color comes from the current MaterialTheme, so it follows the active color scheme.
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .semantics {
                        liveRegion = LiveRegionMode.Polite
                    },
            )
        }
        if (!advanced && snapshot.stopping) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        HorizontalDivider(color = Color(0xFFD6E1EC))
        // Measured after the safe-drawing insets. Before the first size report both sides are 0,
        // so this reads as portrait.
        val landscape = contentSize.width > contentSize.height
        CastDock(
            state = snapshot,
            actions = actions,
            mode = sessionMode,
            showModes = landscape,
            onMediaAnchor = { mediaAnchorX.value = it },
            onMissingStep = { step -> missingStep = step; castRecoveryId++ },
            onSelect = { mode -> selectDockMode(actions, liveEnhancementState, mode) },
            onPlay = if (sessionMode == "EXTEND") actions::onWall else actions::onCast,
        )
    }
}

// Lays out the receive canvas and the selection pane side by side or stacked,
// and places the dock media preview over the bottom edge when one is shown.
@Composable
private fun BoxWithConstraintsScope.homeReceiveContent(
    snapshot: FlexGoSnapshot,
    actions: FlexGoActions,
    multiple: Boolean,
    mode: String,
    showPlayback: Boolean,
    showPreview: Boolean,
    missingStep: MutableState<MissingCastStep?>,
    selectionEnabled: Boolean,
    gridState: LazyGridState,
    reachableDevices: List<FlexGoDevice>,
    attention: MutableIntState,
    playbackBitmap: ImageBitmap?,
    playbackContent: @Composable () -> Unit,
    bottomPadding: Dp,
    previewHeightDp: Dp,
    previewPosition: MutableState<Float?>,
    previewStartOffsetPx: MutableFloatState
) {
    val showSideBySideHome = sideBySideHome(maxWidth.value, maxHeight.value)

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
        DeviceGrid(
            multiple,
            showPreview,
            previewHeightDp,
            bottomPadding,
            gridState,
            reachableDevices,
            missingStep,
            mode,
            snapshot,
            selectionEnabled,
            showPlayback,
            actions,
            attention,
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

// Device grid of the home screen; shows a "finding devices" hint while the list is empty.
@Composable
private fun DeviceGrid(
    multiple: Boolean,
    previewShown: Boolean,
    previewHeight: Dp,
    previewGap: Dp,
    homeListState: LazyGridState,
    devices: List<FlexGoDevice>,
    missingStep: MutableState<MissingCastStep?>,
    mode: String,
    snapshot: FlexGoSnapshot,
    selectionEnabled: Boolean,
    casting: Boolean,
    actions: FlexGoActions,
    attention: MutableIntState,
    modifier: Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Bottom padding clears the media preview that floats over the grid's bottom edge, e.g.
        // 12 + (58 + 4) = 74dp, and stays at 12dp without it.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(164.dp),
            modifier = Modifier.fillMaxSize().testTag(if (multiple) "device-grid" else "quick-devices"),
            state = homeListState,
            contentPadding = PaddingValues(
                start = 12.dp,
                top = 12.dp,
                end = 12.dp,
                bottom = 12.dp + if (previewShown) previewHeight + previewGap else 0.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys must be unique per device id; the lazy grid throws on duplicate keys, and
            // stable keys keep each card's state when the list reorders.
            items(devices.size, key = { devices[it].id }) { index ->
                FlexGoAppHomeDeviceItem(devices, mode, snapshot, selectionEnabled, casting, multiple, actions, missingStep, attention)(this, index)
            }
        }
        // The hint sits centered over the empty grid and pulses only when the missing step is
        // DISCOVERY; any other step passes 0.
        if (devices.isEmpty()) Text(
            text = flexGoText("finding_devices"),
            modifier = Modifier.align(Alignment.Center).castAttention(
                if (missingStep.value == MissingCastStep.DISCOVERY) attention.intValue else 0,
            ),
            color = FlexGoColors.muted,
        )
    }
}

private fun selectDockMode(
    actions: FlexGoActions,
    liveEnhancement: MutableState<Boolean>,
    mode: String,
) {
    // The local extend flag is set first, true only for "EXTEND", then the mode is forwarded.
    liveEnhancement.value = mode == "EXTEND"
    actions.onDockMode(mode)
}

@Composable
fun CastStartButton(
    label: String,
    tag: String,
    ready: Boolean,
    enabled: Boolean,
    stoppingSessions: Boolean = false,
    stopping: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // While stopping sessions, the caller's label is replaced.
    val buttonText = if (stoppingSessions) flexGoText(if (stopping) "stopping" else "cancel_start") else label
    val containerColor = if (ready) FlexGoColors.accent else Color.White
    val contentColor = if (ready) Color.White else FlexGoColors.accent
    // While sessions are stopping, the disabled label keeps its full color instead of fading to
    // 45% alpha.
    val disabledContentColor = if (stoppingSessions) contentColor else contentColor.copy(alpha = .45f)
    Button(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = 48.dp).testTag(tag).semantics(mergeDescendants = false) {
            // A state description is set only while stopping, so the "stopping" or "cancel_start"
            // text is announced; otherwise none is set.
            if (stoppingSessions) stateDescription = buttonText
        },
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor, disabledContainerColor = containerColor.copy(alpha = .62f), disabledContentColor = disabledContentColor),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 5.dp, pressedElevation = 2.dp),
        border = BorderStroke(1.dp, FlexGoColors.accent.copy(alpha = .25f)),
        contentPadding = PaddingValues(horizontal = 15.dp, vertical = 10.dp),
    ) { StartButtonContent(stoppingSessions, tag, buttonText, contentColor, stopping) }
}

@Composable
private fun RowScope.StartButtonContent(waiting: Boolean, tagPrefix: String, label: String,
    progressColor: Color, waitingStopping: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        if (waiting) {
            Box(Modifier.testTag("$tagPrefix-waiting"), contentAlignment = Alignment.TopStart) {
                StopProgress(progressColor, if (waitingStopping) "stopping" else "preparing")
            }
        }
        // Two lines with an ellipsis keep long labels inside the button next to the spinner.
        Text(label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}

@Composable
internal fun DeviceCard(device: FlexGoDevice, modeId: String, modeRequiresReason: Boolean,
    lockSelections: Boolean, actions: FlexGoActions, quick: Boolean, settingsMode: Boolean,
    attention: Int = 0, magnetic: Boolean = false, onTap: () -> Unit) {
    val reason = device.unavailableReason(modeId)
    val activity = if (device.activityLabel.isEmpty()) "" else flexGoText(device.activityLabel)
    // Settings mode always accepts taps; otherwise a card is tappable when it is already selected,
    // or when selecting is allowed and the device has no unavailability reason.
    val enabled = settingsMode || !lockSelections && (device.selected || modeRequiresReason && reason.isEmpty())
    val selectionLabel = flexGoText(if (device.selected) "selected" else "not_selected")
    // Fill and border both animate over 160 ms so they change together.
    val fillColor by animateColorAsState(if (device.selected) FlexGoColors.selectionFill else Color.White, tween(160))
    val borderColor by animateColorAsState(if (device.selected) FlexGoColors.accent else Color(0xFFD9E3ED), tween(160))
    // Attention draws as body layers only when not magnetic; a magnetic card gets castAttention on
    // the outer Box instead, so the two never combine.
    val layers = if (attention > 0 && !magnetic) attentionLayers(attention) else null
    val shape = RoundedCornerShape(16.dp)
    // The outer Box carries rejectedTap only while the Surface is disabled, and the magnetic
    // attention modifier only when attention is above zero.
    Box(
        Modifier.fillMaxWidth()
            .rejectedTap(!enabled)
            .then(if (magnetic && attention > 0) Modifier.castAttention(attention) else Modifier)
            .testTag("card:${device.id}"),
        contentAlignment = Alignment.TopStart,
    ) {
        // In settings mode a tap opens the device settings rather than calling onTap, and enabled
        // is always true there.
        Surface(
            onClick = {
                if (settingsMode) actions.onDeviceSettings(device.id) else onTap()
            },
            modifier = Modifier.fillMaxWidth()
                .then(layers?.body ?: Modifier)
                .testTag("${if (quick) "quick-device" else "device"}:${device.id}")
                .semantics {
                    // The activity suffix is appended only when non-empty, giving "id · activity"
                    // or just "id".
                    contentDescription = if (activity.isEmpty()) "${device.id}" else "${device.id} · $activity"
                    // Selection semantics are left out in settings mode, where a tap does not
                    // change selection.
                    if (!settingsMode) {
                        this.selected = device.selected
                        stateDescription = selectionLabel
                    }
                },
            enabled = enabled,
            shape = shape,
            color = fillColor,
            contentColor = FlexGoColors.ink,
            border = BorderStroke(if (device.selected) 2.dp else 1.dp, borderColor),
        ) {
            DeviceCardContent(layers, device, reason, activity)
        }
    }
}

private fun Modifier.deviceCardSemantics(
    device: FlexGoDevice,
    checked: Boolean,
    isButton: Boolean,
    statusText: String,
    busyText: String,
): Modifier {
    return semantics {
        // Both roles carry the checked state through toggleableState, so selection is announced
        // even when the card acts as a button.
        role = if (isButton) Role.Button else Role.Checkbox
        contentDescription = device.name
        toggleableState = ToggleableState(checked)
        // The busy text is appended after a comma only when it is non-blank, so an idle device
        // reads as just its status.
        stateDescription =
            statusText +
                if (busyText.isBlank()) {
                    ""
                } else {
                    ", $busyText"
                }
    }
}

@Composable
private fun DeviceCardContent(
    layers: AttentionLayers?,
    device: FlexGoDevice,
    statusText: String,
    busyText: String,
) {
    Column(
        modifier =
            Modifier
                .then(layers?.content ?: Modifier)
                .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(66.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // An empty status text is what marks the device as online; any status text draws the
            // shape in the muted color.
            DeviceShape(
                device = device,
                online = statusText.isEmpty(),
                modifier = Modifier.align(Alignment.Center).size(width = 104.dp, height = 64.dp),
            )
            // Declared after DeviceShape so the Box draws this banner on top of the icon, across
            // its middle.
            if (busyText.isNotBlank()) {
                OverflowLabel(
                    busyText,
                    Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                        .testTag("device-busy:${device.id}")
                        .background(Color(0xFF345571))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    Color.White,
                    12.sp,
                    FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        OverflowLabel(
            FlexGoStrings.isolate(device.name),
            Modifier.padding(horizontal = 12.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        OverflowLabel(
            FlexGoStrings.isolate(device.ip),
            Modifier.padding(horizontal = 12.dp),
            FlexGoColors.muted,
            11.sp,
            lineHeight = 14.sp,
        )
        OverflowLabel(
            if (device.width > 0 && device.height > 0) {
                FlexGoStrings.isolate("${device.width} × ${device.height}")
            } else {
                "—"
            },
            Modifier.padding(horizontal = 12.dp),
            FlexGoColors.muted,
            11.sp,
            lineHeight = 14.sp,
        )
    }
}

@Composable
private fun DeviceShape(
    device: FlexGoDevice,
    online: Boolean,
    modifier: Modifier,
) {
    androidx.compose.foundation.Canvas(modifier) {
        val local =
            DeviceIconGeometry.layout(
                device.width,
                device.height,
                size.width.toDouble(),
                size.height.toDouble(),
            )
        val topLeft = Offset(local.panel.x.toFloat(), local.panel.y.toFloat())
        val panelSize = Size(local.panel.width.toFloat(), local.panel.height.toFloat())
        // Offline takes precedence over selection: a selected device that is offline is still
        // drawn muted.
        val color =
            when {
                !online -> FlexGoColors.muted
                device.selected -> FlexGoColors.accent
                else -> Color(0xFF607C99)
            }
        // Feet are drawn before the panel, so the panel's fill and outline paint over where they
        // meet.
        local.feet.forEach { foot ->
            drawLine(
                color = color,
                start = Offset(foot.x1.toFloat(), foot.y1.toFloat()),
                end = Offset(foot.x2.toFloat(), foot.y2.toFloat()),
                strokeWidth = 1.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        // Corner radius scales with the panel, capped at 5dp.
        val corner = minOf(5.dp.toPx(), panelSize.width / 9f, panelSize.height / 9f)
        // A faint fill first, then the outline on the same rect and radius so the two edges line
        // up.
        drawRoundRect(
            color = color.copy(alpha = 0.08f),
            topLeft = topLeft,
            size = panelSize,
            cornerRadius = CornerRadius(corner),
        )
        drawRoundRect(
            color = color,
            topLeft = topLeft,
            size = panelSize,
            cornerRadius = CornerRadius(corner),
            style = Stroke(width = 1.5.dp.toPx()),
        )
    }
}

@Composable
fun PlaybackScreen(
    state: FlexGoSnapshot,
    actions: FlexGoActions,
    sourceFrame: ImageBitmap?,
    backAvailable: Boolean,
    overlaysAvailable: Boolean = true,
    preview: @Composable () -> Unit,
) {
    val showControlsDescription = flexGoText("show_playback_controls")
    val replayDescription = flexGoText("replay")
    val controlsExpandedState = remember { mutableStateOf(false) }
    var controlsExpanded by controlsExpandedState
    // The state holder itself is passed down, so the content can raise requests directly.
    val attentionRequestState = remember { mutableIntStateOf(0) }
    var attentionRequest by attentionRequestState
    var playedAttentionRequest by remember { mutableIntStateOf(0) }
    val stopping = state.stopping

    val secondaryAvailable = state.startAction.isNotEmpty()
    val secondaryCancelling = state.startCancelling
    val liveSource = state.sourceKind == "LIVE"
    val stopProgress = animateFloatAsState(
        targetValue = if (state.playing) 1f else 0f,
        animationSpec = tween(180),
        label = "viewed-label",
    )
    // The pulse rests at 420, its end value, so drawing is unscaled until a request arrives. A
    // pulse runs linearly from 0 to 420 over 420 ms, so the value tracks elapsed milliseconds.
    val attentionPulse = remember { Animatable(420f) }
    // Plays the pulse only for a new request, and only when animations are not disabled.
    LaunchedEffect(attentionRequest, stopping) {
        // Resets to rest first, so a pulse cancelled by a key change never leaves the buttons
        // frozen mid-scale.
        attentionPulse.snapTo(420f)
        // Comparing with the last played request keeps a restart caused only by a change in
        // stopping from replaying an old pulse. On first composition both are 0, so nothing plays.
        val shouldPulse = attentionRequest != playedAttentionRequest
        playedAttentionRequest = attentionRequest
        // A scale factor of 0 means animations are turned off. A missing MotionDurationScale
        // counts as enabled.
        if (shouldPulse && !stopping && currentCoroutineContext()[MotionDurationScale]?.scaleFactor.let { it == null || it > 0f }) {
            attentionPulse.snapTo(0f)
            attentionPulse.animateTo(
                targetValue = 420f,
                animationSpec = tween(durationMillis = ButtonReboundMotion.DURATION_MS, easing = LinearEasing),
            )
        }
        // Runs after any pulse. A pulse is never started while stopping, so the controls collapse
        // at once.
        if (stopping) controlsExpanded = false
    }
    // The pulse value is read in the draw phase, so each frame only redraws and doesn't recompose.
    val startButtonScale = Modifier.drawWithContent {
        val motion = ButtonReboundMotion.sample(attentionPulse.value)
        val scale = motion.body
        val anchor = center
        withTransform({ scale(scale, scale, pivot = anchor) }) {
            this@drawWithContent.drawContent()
        }
    }
    val secondaryButtonScale = Modifier.drawWithContent {
        val motion = ButtonReboundMotion.sample(attentionPulse.value)
        // This is the ratio of glyph to body. A body of 0 would give an infinite or NaN scale.
        val scale = motion.glyph / motion.body
        val anchor = center
        withTransform({ scale(scale, scale, pivot = anchor) }) {
            this@drawWithContent.drawContent()
        }
    }
    val stopBackground = Color(0xF21A4C83)
    val stopBorder = BorderStroke(1.dp, Color.White.copy(alpha = 0.88f))
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (liveSource || !overlaysAvailable) Color.Transparent else Color(0xFF0B1B32)),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            PlaybackScreenContent(
                liveSource,
                overlaysAvailable,
                showControlsDescription,
                stopping,
                attentionRequestState,
                state,
                backAvailable,
                secondaryAvailable,
                preview,
                sourceFrame,
                stopProgress,
                startButtonScale,
                secondaryCancelling,
                stopBackground,
                actions,
                stopBorder,
                secondaryButtonScale,
                replayDescription,
                controlsExpandedState,
            )
        }
    }
}

@Composable
internal fun ColumnScope.PlaybackModeMenuItems(actions: FlexGoActions, snapshot: FlexGoSnapshot, setExpanded: (Boolean) -> Unit) {
    // The active video mode is marked with a check mark; choosing a mode closes the menu.
    DropdownMenuItem(text = { Text(flexGoText("loop") + if (snapshot.videoMode == "loop") "  ✓" else "") }, onClick = { setExpanded(false); actions.onVideoMode("loop") })
    DropdownMenuItem(text = { Text(flexGoText("once") + if (snapshot.videoMode == "once") "  ✓" else "") }, onClick = { setExpanded(false); actions.onVideoMode("once") })
}

@Composable
private fun LiveCastingBackdrop(animate: Boolean) {
    // Loops slowly; when animations are off or scaled to zero, the lines stay still.
    val scope = rememberCoroutineScope()
    // A missing MotionDurationScale counts as normal speed (1f).
    val motionScale = scope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
    val phase = if (animate && motionScale > 0f) {
        // The phase runs linearly from 0 to 2π over 6400 ms, and sin and cos give the same offset
        // at both ends, so the restart does not jump.
        rememberInfiniteTransition(label = "live-casting-lines").animateFloat(
            initialValue = 0f,
            targetValue = Math.PI.toFloat() * 2f,
            animationSpec = infiniteRepeatable(tween(6400, easing = LinearEasing)),
            label = "line-phase",
        )
    } else null
    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .testTag("live-wall-backdrop")
            .drawWithCache {
                // Recalculate only the line path for resize, but the per-frame animation value is read only during the drawing stage.
                // The phase state is read only while drawing, so progress changes do not cause recomposition.
                val phaseState = phase
                val amplitude = size.width * 0.045f
                val verticalDrift = size.height * 0.055f
                // The line ends reach beyond both side edges by more than the largest sideways
                // shift. For example, with width 1000 px, the overscan of at least 220 px exceeds
                // the 45 px amplitude.
                val overscan = size.width * 0.22f + size.height * 0.02f + 2.dp.toPx()
                // Indices -2..8 give eleven lines whose base runs from -0.22 to 1.28 of the
                // height. This keeps lines across the whole area even while the vertical drift
                // moves them.
                val paths = (-2..8).map { index ->
                    val base = size.height * (index * 0.15f + 0.08f)
                    // The wave offset stays between 0.065 and 0.115 of the height, because sin
                    // lies in [-1, 1].
                    val wave = size.height * (sin(index * 0.9f) * 0.025f + 0.09f)
                    Path().apply {
                        moveTo(-overscan, base + wave)
                        // The organic background keeps accompanying line shapes visible while remaining at a level that does not disturb the actual video.
                        cubicTo(size.width * 0.21f, base - size.height * 0.2f, size.width * 0.77f, base + size.height * 0.17f, size.width + overscan, base - wave)
                    } to Color(if (index % 2 == 0) 0xFF57ADAE else 0xFF78A0D7)
                }
                // Both the wide glow and the thin line use rounded caps.
                val glow = Stroke(width = size.height * 0.035f, cap = StrokeCap.Round)
                val thread = Stroke(width = 2.dp.toPx() + size.height * 0.006f, cap = StrokeCap.Round)
                onDrawBehind {
                    // Without a phase, p is 0, so the lines stay still but shifted down by the
                    // full verticalDrift, since cos(0) is 1.
                    val p = (phaseState?.value ?: 0f).toDouble()
                    val dx = amplitude * sin(p).toFloat()
                    val dy = verticalDrift * cos(p).toFloat()
                    // All background lines are shifted together by the current phase.
                    translate(dx, dy) {
                        paths.forEach { (path, color) ->
                            drawPath(path, color.copy(alpha = 0.10f), style = glow)
                            drawPath(path, color.copy(alpha = 0.34f), style = thread)
                        }
                    }
                }
            },
    )
}

// Playback issues panel: a surface with a lazy list of issues and a custom scrollbar
// drawn from the list's scroll position.

@Composable
internal fun PlaybackIssuesPanel(
  issues: List<FlexGoPlaybackIssue>,
  compactTv: Boolean,
  actions: FlexGoActions
) {
  val listState = rememberLazyListState()
  Box(contentAlignment = Alignment.TopCenter) {
    Surface(
      modifier = Modifier
        .widthIn(max = 520.dp)
        .fillMaxWidth()
        .testTag("playback-issues-panel"),
      shape = RoundedCornerShape(20.dp),
      color = Color(0xFF142C49),
      tonalElevation = 0.dp,
      shadowElevation = 14.dp,
      border = BorderStroke(1.dp, Color.White.copy(alpha = 0.32f))
    ) {
      Box(contentAlignment = Alignment.TopStart) {
        LazyColumn(
          state = listState,
          modifier = Modifier
            .fillMaxWidth()
            .testTag("playback-issues-list"),
          contentPadding = PaddingValues(start = 10.dp, top = 10.dp, end = 20.dp, bottom = 10.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
          items(issues.size, key = { issues[it].id }) { index ->
            PlaybackIssueItem(issues, compactTv, actions)(this, index)
          }
        }
        // The scrollbar is drawn only when the list overflows in either direction.
        if (listState.canScrollBackward || listState.canScrollForward) {
          Canvas(
            modifier = Modifier
              .matchParentSize()
              .testTag("playback-issues-scrollbar")
          ) {
            val layoutInfo = listState.layoutInfo
            val firstVisible = layoutInfo.visibleItemsInfo.firstOrNull()
            val totalItems = layoutInfo.totalItemsCount.coerceAtLeast(1)
            val visibleItems = layoutInfo.visibleItemsInfo.size.toFloat().coerceAtMost(totalItems.toFloat())
            // This subtracts the 12dp top and bottom margins used below.
            val trackHeight = (size.height - 24.dp.toPx()).coerceAtLeast(1f)
            // The thumb height is proportional to visible/total. For example, a 400px track with 5
            // of 50 items visible gives 40px. It is floored at 20dp so it stays visible and capped
            // at the track height.
            val indicatorHeight = (trackHeight * visibleItems / totalItems.toFloat()).coerceAtLeast(20.dp.toPx()).coerceAtMost(trackHeight)
            // Fractional index of the first visible item
            val firstIndex = if (firstVisible == null) {
              0f
            } else {
              // A scrolled item has a negative offset, so this adds the hidden fraction of the
              // first item. For example, index 3 with offset -40 and size 80 gives 3.5.
              firstVisible.index.toFloat() + (-firstVisible.offset.toFloat() / firstVisible.size.coerceAtLeast(1)).coerceIn(0f, 1f)
            }
            val progress = when {
              // Pinning at the ends makes the thumb reach the track ends exactly, even though the
              // item-based estimate is approximate.
              !listState.canScrollForward -> 1f
              !listState.canScrollBackward -> 0f
              else -> {
                // Clamping to at least 1 avoids dividing by zero when every item counts as
                // visible.
                val maxFirst = (totalItems.toFloat() - visibleItems).coerceAtLeast(1f)
                (firstIndex / maxFirst).coerceIn(0f, 1f)
              }
            }
            // The line is drawn inside the 20dp end padding so it never overlaps item content.
            val x = size.width - 8.dp.toPx()
            val top = 12.dp.toPx()
            val bottom = size.height - 12.dp.toPx()
            val indicatorTop = top + (trackHeight - indicatorHeight) * progress
            drawLine(
              color = Color.White.copy(alpha = 0.12f),
              start = Offset(x, top),
              end = Offset(x, bottom),
              strokeWidth = 3.dp.toPx(),
              cap = StrokeCap.Round
            )
            drawLine(
              color = Color.White.copy(alpha = 0.85f),
              start = Offset(x, indicatorTop),
              end = Offset(x, indicatorTop + indicatorHeight),
              strokeWidth = 3.dp.toPx(),
              cap = StrokeCap.Round
            )
          }
        }
      }
    }
  }
}

// Notice for a playback device that failed, with a shake on new attention, a rebound on the
// retry button and a spinning icon while a retry is in progress.
@Composable
internal fun RetryNotice(
    issue: FlexGoPlaybackIssue,
    busy: Boolean,
    actions: FlexGoActions,
) {
    val label = flexGoText("retry")
    val motionScope = rememberCoroutineScope()
    // A scale factor of 0 means animations are turned off.
    val motionScale = motionScope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
    // Both animatables hold elapsed milliseconds; their end values mean "at rest".
    val retrySignal = remember { Animatable(1500f) }
    val retrySettle = remember { Animatable(420f) }
    LaunchedEffect(issue.attention) {
        // Snapping to rest first means a shake cut short by a new key, no attention or motion
        // turned off always ends at rest.
        retrySignal.snapTo(1500f)
        // The negated comparison also treats a NaN scale as turned off.
        if (issue.attention <= 0 || !(motionScale > 0f)) return@LaunchedEffect
        retrySignal.snapTo(0f)
        retrySignal.animateTo(1500f, tween(1500, easing = LinearEasing))
    }
    LaunchedEffect(issue.retrying, issue.attention) {
        // Snapping to rest first means a rebound cut short by a new key always ends at rest.
        retrySettle.snapTo(420f)
        // && binds tighter than ||, so the rebound plays when a retry is running or attention is
        // positive, and only while motion is on.
        if (!issue.retrying && issue.attention <= 0 || !(motionScale > 0f)) return@LaunchedEffect
        retrySettle.snapTo(0f)
        retrySettle.animateTo(420f, tween(ButtonReboundMotion.DURATION_MS, easing = LinearEasing))
    }
    // When retrying ends, the infinite transition is dropped and the icon returns to 0°.
    val spinner by if (issue.retrying && motionScale > 0f) {
        rememberInfiniteTransition().animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                tween(1000, easing = LinearEasing),
            ),
        )
    } else {
        remember { mutableFloatStateOf(0f) }
    }
    val density = LocalDensity.current

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("retry-notice:${issue.id}")
            .offset {
                // The offset is read in the layout phase, so the shake moves the notice without
                // recomposing it. Progress runs 0 to 1 over 1500 ms and the notice sits at 0
                // offset at 1.
                val progress = retrySignal.value / 1500f
                val amplitudePx = with(density) { 6.dp.toPx() } * (1f - progress)
                // sin(progress·8π) gives four full swings, and the amplitude fades linearly. At
                // progress 0.0625 (about 94 ms) it is 6 dp × 0.9375 ≈ 5.6 dp.
                IntOffset((amplitudePx * sin(progress * 8f * PI.toFloat())).roundToInt(), 0)
            },
        shape = RoundedCornerShape(16.dp),
        color = Color(0xF02A3D59),
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.padding(
                start = 14.dp,
                top = 6.dp,
                end = 8.dp,
                bottom = 6.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                flexGoText("playback_devices_failed", issue.name),
                modifier = Modifier
                    .weight(1f),
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            IconButton(
                {
                    // Taps during a retry are ignored, so one device never gets overlapping
                    // retries.
                    if (!issue.retrying) actions.onRetryDevice(issue.id)
                },
                modifier = Modifier
                    .size(44.dp)
                    .testTag("retry:${issue.id}")
                    .drawWithContent {
                        val rebound = ButtonReboundMotion.sample(retrySettle.value)
                        withTransform({ scale(rebound.body, rebound.body, center) }) {
                            this@drawWithContent.drawContent()
                        }
                    }
                    .background(Color.White.copy(alpha = 0.18f), CircleShape)
                    .border(1.dp, Color.White.copy(alpha = 0.46f), CircleShape),
                enabled = !busy,
            ) {
                Icon(
                    painterResource(R.drawable.ic_retry),
                    label,
                    modifier = Modifier.graphicsLayer { rotationZ = spinner },
                    tint = Color.White,
                )
            }
        }
    }
}

@Composable
internal fun PlaybackSourceCard(snapshot: FlexGoSnapshot) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FlexGoIcon(sourceIcon(snapshot.sourceKind), color = Color.White.copy(alpha = 0.22f), modifier = Modifier.size(45.dp))
        // A LIVE source always shows the viewing warning, even when it has a name. A blank name
        // falls back to the kind's label.
        val warning = when {
            snapshot.sourceKind == "LIVE" -> flexGoText("screen_is_being_viewed")
            snapshot.sourceName.isNotBlank() -> FlexGoStrings.isolate(snapshot.sourceName)
            else -> sourceLabel(snapshot.sourceKind)
        }
        Text(
            text = warning,
            modifier = Modifier.padding(horizontal = 20.dp),
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

@Composable
fun StopProgress(color: Color, label: String = "stopping") {
    val description = flexGoText(label)
    val scope = rememberCoroutineScope()
    // A missing MotionDurationScale counts as 1f, so animations run. Writing the test as !(x > 0f)
    // also treats a NaN scale, not just zero, as reduced motion.
    val reducedMotion = !((scope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f) > 0f)
    if (reducedMotion) {
        // Animations are disabled: draw a static arc instead of the spinning indicator.
        Canvas(
            Modifier
                .size(16.dp)
                .semantics { contentDescription = description },
        ) {
            // The arc starts at twelve o'clock and leaves a quarter of the circle open. Its 16dp
            // size and 2dp stroke match the spinner.
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = 270f,
                useCenter = false,
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
            )
        }
        // Returning here keeps the spinner from being drawn on top of the static arc.
        return
    }
    CircularProgressIndicator(
        modifier = Modifier.size(16.dp),
        color = color,
        strokeWidth = 2.dp,
    )
}

@Composable
private fun FadeControls(
    state: Boolean,
    content: @Composable () -> Unit,
) {
    // Fading in and out both take 180 ms.
    AnimatedVisibility(state, enter = fadeIn(tween(180)), exit = fadeOut(tween(180))) {
        content()
    }
}

// The small state setters and readers used by the screens.

/**
 * Each setter is one state write, and inline places that write at the call site.
 */
private inline fun setWallDocument(state: MutableState<WallDocument>, document: WallDocument) {
  state.value = document
}

private inline fun setHomeFloat(state: MutableState<Float>, value: Float) {
  state.value = value
}

private inline fun setHomeFloatValue(state: MutableFloatState, value: Float) {
  state.floatValue = value
}

private inline fun setHomeCoordinates(state: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates?) {
  state.value = coordinates
}

private inline fun setHomeRect(state: MutableState<Rect?>, rect: Rect?) {
  state.value = rect
}

private inline fun setHomeMissingStep(state: MutableState<MissingCastStep?>, step: MissingCastStep?) {
  state.value = step
}

private inline fun setHomeIntValue(state: MutableIntState, value: Int) {
  state.intValue = value
}

/**
 * Reading value here subscribes the calling composition or draw pass to later changes.
 */
private inline fun readDeviceCardColorFirst(state: State<Color>): Color = state.value

private inline fun readDeviceCardColorSecond(state: State<Color>): Color = state.value

private inline fun readPlaybackProgress(state: State<Float>): Float = state.value

private inline fun setPlaybackText(state: MutableState<String?>, text: String?) {
  state.value = text
}

private inline fun setPlaybackIndex(state: MutableIntState, index: Int) {
  state.intValue = index
}

private inline fun setPlaybackCount(state: MutableIntState, count: Int) {
  state.intValue = count
}

private inline fun readPlaybackLevel(state: State<Float>): Float = state.value

private inline fun readRetryDelay(state: State<Float>): Float = state.value
