package com.zalnevia.flexgo.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.time.TimeSource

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
    var headerCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var brandBounds by remember { mutableStateOf(Rect.Zero) }
    // Changing the dock mode, source, local block or selected device ids resets the pending step
    // to null, which clears its notice.
    var missingStep by remember(snapshot.dockMode, snapshot.sourceKind, snapshot.localCastBlock, snapshot.selectedDevices.map { it.id }) {
        mutableStateOf<MissingCastStep?>(null)
    }
    // Bumped on each missing-step report; passed to the cast notice.
    var castRecoveryId by remember { mutableIntStateOf(0) }
    // The wall layouts list every device. Elsewhere a selected device stays listed after it
    // becomes unavailable, so it can still be deselected.
    val displayedDevices = if (wallLayout) snapshot.devices else snapshot.devices.filter { it.available || it.selected }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FlexGoColors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .onSizeChanged { contentSize = it }
            .onGloballyPositioned { headerCoordinates = it }
            .pointerInput(Unit) {
                // The Initial pass sees each press before the header's clickable children, and
                // nothing is consumed, so those clicks still fire.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // Before the first layout there are no coordinates to map the press into,
                        // so the press is skipped.
                        val root = headerCoordinates ?: continue
                        val down = event.changes.firstOrNull { it.changedToDown() } ?: continue
                        // A press outside the brand label restarts the tap sequence.
                        if (!brandBounds.contains(root.localToRoot(down.position))) brandTaps.reset()
                    }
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
                    .onGloballyPositioned { brandBounds = it.boundsInRoot() }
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
        var liveEnhancement by rememberSaveable { mutableStateOf(false) }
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
        // Reset to unmeasured whenever the session mode changes.
        var dockHeight by remember(sessionMode) { mutableStateOf<Float?>(null) }
        var boxCenterX by remember { mutableFloatStateOf(0f) }
        // Only when the dock mode does not override the source, so a dock mode other than VIDEO or
        // IMAGE never enables this.
        val canAdjustReceiver = sessionMode == snapshot.sourceKind &&
            sessionMode in listOf("VIDEO", "IMAGE") &&
            snapshot.sourceName.isNotBlank() &&
            !snapshot.stopping &&
            !snapshot.startCancelling
        val desiredRailWidth = 58.dp
        val railGap = 4.dp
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
                    .onGloballyPositioned { boxCenterX = it.boundsInRoot().center.x },
            ) {
                val available = maxWidth
                // 58 * 2 + 168 = 284dp. Narrower boxes drop the wall rail and give the whole width
                // to the device area.
                val compactArchitecture = available < desiredRailWidth * 2 + 168.dp
                // No recovery tap on the playing page or once the targets step is reached.
                // Otherwise each tap advances the step and bumps the attempt count.
                val castRecoveryAction: (() -> Unit)? = if (advanced || missingStep == MissingCastStep.TARGETS) null else {
                    { missingStep = missingStep.nextRecoveryStep(); castRecoveryId++ }
                }
                val deviceArea: @Composable (Modifier) -> Unit = { deviceModifier ->
                    DeviceArea(
                        advanced = advanced,
                        snapshot = snapshot,
                        actions = actions,
                        preview = preview,
                        onOpenSettings = actions::onSettings,
                        onAddDevice = if (wallLayout) actions::onAddDevice else null,
                        onToggle = actions::onToggleDevice,
                        deviceListState = deviceListState,
                        devices = displayedDevices,
                        onRetryRegistration = actions::onRetryRegistration,
                        onCastRecovery = castRecoveryAction,
                        modifier = deviceModifier,
                    )
                }
                if (compactArchitecture) {
                    deviceArea(Modifier.fillMaxSize())
                } else {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(railGap),
                    ) {
                        deviceArea(Modifier.weight(1f).fillMaxHeight())
                        // The rail only appears in EXTEND mode, and only in the wide layout.
                        AnimatedVisibility(
                            visible = sessionMode == "EXTEND",
                            enter = fadeIn(),
                            exit = fadeOut(),
                        ) {
                            WallRail(
                                snapshot = snapshot,
                                modifier = Modifier.width(desiredRailWidth).fillMaxHeight(),
                                onToggle = actions::onToggleDevice,
                                onArrangeLayout = actions::onLayoutChanged,
                                castBusy = snapshot.startingReceiver,
                                onCast = if (sessionMode == "EXTEND") actions::onWall else actions::onCast,
                            )
                        }
                    }
                }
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
                text = missingMessage,
                attemptCount = recoveryAttempts,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = if (canAdjustReceiver) desiredRailWidth + railGap else 0.dp),
            ) { message ->
                Text(text = message, color = Color.White, fontSize = 13.sp)
            }
        }
        // The attempt count here is always 0, so only a change in the error text is passed to the
        // notice.
        CastNotice(
            text = snapshot.error.takeIf { it.isNotBlank() },
            attemptCount = 0,
        ) { message ->
            Text(text = message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        if (!advanced && snapshot.stopping) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        HorizontalDivider(color = Color(0xFFD6E1EC))
        // Measured after the safe-drawing insets. Before the first size report both sides are 0,
        // so this reads as portrait.
        val landscape = contentSize.width > contentSize.height
        CastDock(
            snapshot = snapshot,
            actions = actions,
            castSource = sessionMode,
            landscape = landscape,
            onDockHeight = { dockHeight = it },
            onArchitectureMissing = { step -> missingStep = step; castRecoveryId++ },
            onSourceSelected = { mode ->
                if (mode == "LIVE") {
                    // Choosing LIVE again drops the extend mode, unless wallSession still maps
                    // LIVE to EXTEND.
                    liveEnhancement = false
                    actions.onCastSource("LIVE")
                } else {
                    actions.onCastSource(mode)
                }
            },
            onCast = if (sessionMode == "EXTEND") actions::onWall else actions::onCast,
        )
    }
}
