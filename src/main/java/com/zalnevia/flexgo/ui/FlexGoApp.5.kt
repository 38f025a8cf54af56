package com.zalnevia.flexgo.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

// Device grid of the home screen; shows a "finding devices" hint while the list is empty.
@Composable
private fun homeScreenLambda25_11_1_1(
    deviceGrid: Boolean,
    hasBottomInset: Boolean,
    navigationInset: Float,
    stableInset: Float,
    homeListState: LazyGridState,
    devices: List<FlexGoDevice>,
    missingCastStepState: MutableState<MissingCastStep>,
    castFailureTagState: String?,
    snapshot: FlexGoSnapshot,
    compactCards: Boolean,
    showSignalPercent: Boolean,
    actions: FlexGoActions,
    missingCastPulseState: MutableIntState,
    modifier: Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Bottom padding adds both insets as dp, e.g. 12 + (24 + 8) = 44dp, and stays at 12dp
        // without a bottom inset.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(164.dp),
            modifier = Modifier.fillMaxSize().testTag(if (deviceGrid) "device-grid" else "quick-devices"),
            state = homeListState,
            contentPadding = PaddingValues(
                start = 12.dp,
                top = 12.dp,
                end = 12.dp,
                bottom = 12.dp + if (hasBottomInset) (navigationInset + stableInset).dp else 0.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys must be unique per device id; the lazy grid throws on duplicate keys, and
            // stable keys keep each card's state when the list reorders.
            items(items = devices, key = { it.id }) { device ->
                homeDeviceItem(devices, missingCastStepState, castFailureTagState, snapshot, compactCards, showSignalPercent, deviceGrid, actions, missingCastPulseState, device)
            }
        }
        // The hint sits centered over the empty grid and pulses only when the missing step is
        // DISCOVERY; any other step passes 0.
        if (devices.isEmpty()) Text(
            text = flexGoText("finding_devices"),
            modifier = Modifier.align(Alignment.Center).castAttention(
                if (homeScreenLambda16(missingCastStepState) == MissingCastStep.DISCOVERY) homeScreenLambda19(missingCastPulseState) else 0,
            ),
            color = FlexGoColors.muted,
        )
    }
}

private fun homeScreenLambda25_15_0(
    actions: FlexGoActions,
    paginatedState: MutableState<Boolean>,
    mode: String,
) {
    // Local pagination is set first, true only for "EXTEND", then the mode is forwarded.
    homeScreenLambda25_3(paginatedState, mode == "EXTEND")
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
    ) { castStartButtonLambda1(stoppingSessions, tag, buttonText, contentColor, stopping, this) }
}
