package com.zalnevia.flexgo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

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
    onStep: (MissingCastStep?) -> Unit,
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
                val moreWidth = 48.dp
                val visibleModeCount = if (showModes) {
                    visibleCastModes(availableWidth.value, modeWidths.map { it.value }, moreWidth.value)
                } else {
                    0
                }

                // Keyed on the chip count, so any open menu closes whenever the dock switches
                // layout, for example from chips to the wide button. Each menu is anchored to a
                // different control. This also runs on first composition, so the dock always
                // starts with no menu open.
                LaunchedEffect(visibleModeCount) { setMenuKind(menuState, "") }
                Row(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .testTag("device-actions"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LayoutPicker(snapshot, actions)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val cancelling = snapshot.startAction.isNotEmpty()
                        val selectedStep = missingCastStep(currentMode, snapshot)
                        // While casting, the button stays usable during a busy state only if a
                        // start action is pending, so that the tap can cancel it. Once stopping or
                        // start-cancelling begins it is disabled. When not casting, it needs both
                        // an idle state and restartAllowed.
                        val enabled = if (casting) !snapshot.stopping && !snapshot.startCancelling && (!snapshot.busy || cancelling) else !snapshot.busy && snapshot.restartAllowed
                        // Label precedence when casting: "stopping" (stopping or start-cancelling)
                        // wins over "cancel_start" (start action pending), which wins over "stop".
                        val label = flexGoText(if (casting) if (snapshot.stopping || snapshot.startCancelling) "stopping" else if (cancelling) "cancel_start" else "stop" else "cast")
                        // Starts at 420, the resting end of the rebound, so nothing plays on first
                        // show. The tween runs linearly from 0 to 420 over 420 ms, so the value
                        // equals the elapsed milliseconds.
                        val primaryAnimation = remember { Animatable(420f) }
                        LaunchedEffect(pressKey(pressState)) {
                            // A press key of 0 means no press has happened yet. This keeps the
                            // initial launch from playing the rebound.
                            if (pressKey(pressState) > 0) {
                                primaryAnimation.snapTo(0f)
                                primaryAnimation.animateTo(420f, tween(durationMillis = 420, easing = LinearEasing))
                            }
                        }
                        // Rebuilt whenever any captured input changes, so a tap from the button or
                        // the menu acts on current values.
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
                                // Forces the lambda's type to () -> Unit whatever castButtonTap
                                // returns.
                                Unit
                            }
                        }
                        // The caller's modifier goes here only when there are no chips. Otherwise
                        // it goes to the MEDIA chip and/or the more control.
                        Box(
                            modifier = (if (visibleModeCount == 0) modifier else Modifier)
                                .castAttention(rejectTick(rejectState))
                                .rejectedTap(!enabled),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Button(
                                // Without quick mode chips the button opens the full mode menu.
                                onClick = {
                                    if (visibleModeCount == 0) setMenuKind(menuState, "all") else tap()
                                },
                                modifier = Modifier
                                    .width(if (visibleModeCount == 0) 96.dp else 56.dp)
                                    .height(48.dp)
                                    .graphicsLayer {
                                        // Both layers sample the same frame, so the button body
                                        // and its contents stay in step.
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
                                        // The Row already sits inside the body-scaled layer.
                                        // Dividing by body makes the glyph's net scale equal
                                        // frame.glyph. For example, body 0.9 and glyph 1.05 give a
                                        // Row scale of about 1.167, and 0.9 × 1.167 = 1.05.
                                        val glyphScale = frame.glyph / frame.body
                                        scaleX = glyphScale
                                        scaleY = glyphScale
                                    },
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Read inside the Button content, so the glyph takes the
                                    // button's current content color, including its disabled tint.
                                    val iconColor = LocalContentColor.current
                                    CastPlaybackGlyph(casting, iconColor)
                                    if (visibleModeCount == 0) {
                                        OverflowLabel(label, style = labelStyle)
                                    }
                                }
                            }
                            if (visibleModeCount == 0) {
                                // menuState holds one menu kind at a time: "all", "media", "more",
                                // or "" for none. Opening one kind therefore closes the others.
                                val mediaMenu = menuKind(menuState) == "all"
                                // The source entry appears only when a mode is set. Choosing it
                                // clears the menu before calling tap(), so any menu kind tap()
                                // sets afterwards is not overwritten.
                                ModeMenu(
                                    expanded = mediaMenu,
                                    options = modes,
                                    currentMode = selectedId,
                                    highlightedIds = highlightedIds,
                                    isModeEnabled = isModeEnabled,
                                    onSelect = onModeClick,
                                    sourceValue = currentMode.takeIf { it.isNotEmpty() }?.let { label },
                                    sourceEnabled = enabled,
                                    sourceDetail = allModes.find { it.first == currentMode }?.second,
                                    onFocusSource = {
                                        setMenuKind(menuState, "")
                                        tap()
                                    },
                                    directionalAttention = attentionCount(attentionState),
                                    onDismiss = { setMenuKind(menuState, "") }
                                )
                                // Each layout that can open the "media" menu carries its own copy,
                                // anchored to the control shown there.
                                val mirrorMenu = menuKind(menuState) == "media"
                                ModeMenu(
                                    expanded = mirrorMenu,
                                    options = menuItems,
                                    currentMode = currentMode,
                                    highlightedIds = snapshot.runningModes,
                                    isModeEnabled = isModeEnabled,
                                    onSelect = { onMediaMenuPick(onMenuSelect, menuState, it) },
                                    onDismiss = { setMenuKind(menuState, "") }
                                )
                            }
                        }
                    }
                    if (visibleModeCount > 0) {
                        // The more control appears only when some modes did not fit.
                        val showMoreButton = visibleModeCount < modes.size
                        // One width per visible slot, with the more control last. For example,
                        // widths [60, 70, 80] with two visible give [60, 70, 48].
                        val itemWidths = modeWidths.take(visibleModeCount) + listOfNotNull(moreWidth.takeIf { showMoreButton })
                        val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
                        // -1 when selectedId is not among the modes. In that case no slider is
                        // drawn and its width falls back to 0 dp.
                        val visibleSelectedIndex = modes.indexOfFirst { it.first == selectedId }
                        // If the selected mode is hidden in the more menu, the slider moves onto
                        // the more control, whose slot index equals visibleModeCount.
                        val sliderIndex = if (visibleSelectedIndex >= visibleModeCount && showMoreButton) {
                            visibleModeCount
                        } else {
                            visibleSelectedIndex
                        }
                        // Sum of the widths before the slider's slot. With [60, 70, 48] and slot 2
                        // this is 130 dp, measured inside the 3 dp padding.
                        val visibleTargetOffset = if (sliderIndex >= 0) itemWidths.take(sliderIndex).fold(0.dp) { total, width -> total + width } else 0.dp
                        // The swipe handler restarts only when the widths or the layout direction
                        // change. These holders let it call the latest callbacks without
                        // restarting.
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
                                    modeSwipeHandler(
                                        itemWidths = itemWidths,
                                        isRtl = isRtl,
                                        visibleModeCount = visibleModeCount,
                                        modes = modes,
                                        menuState = menuState,
                                        onModeClickState = onModeClickState,
                                        isModeEnabledState = isModeEnabledState
                                    )
                                },
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Drawn before the chip Row, so the slider sits behind the labels.
                            if (sliderIndex >= 0) {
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
                                    // Only enabled modes get attention. The selected one also adds
                                    // the extra count.
                                    val directionalAttention = if (isModeEnabled(id)) {
                                        attentionCount(attentionState) +
                                            if (id == selectedId) extraAttention(extraState) else 0
                                    } else {
                                        0
                                    }
                                    // Attention layers are built only for a positive count.
                                    // Otherwise the chip's modifiers are left unchanged.
                                    val animation = directionalAttention.takeIf { it > 0 }?.let { attentionLayers(it) }
                                    Box {
                                        // The running-mode fill is drawn only for active chips.
                                        // The selection border is added only when an active chip
                                        // is also selected. A selected chip that is not active is
                                        // marked by the slider alone.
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
                                            // Active chips are prefixed with a play mark. Text is
                                            // white on the running fill or on the slider, and
                                            // muted when the mode is disabled.
                                            val text = if (active) "▶ $label" else label
                                            OverflowLabel(
                                                text,
                                                animation?.content ?: Modifier,
                                                color = if (active || selected) Color.White else if (isModeEnabled(id)) FlexGoColors.ink else FlexGoColors.muted.copy(alpha = 0.55f),
                                                style = labelStyle
                                            )
                                        }
                                        if (id == "MEDIA") {
                                            val mirrorMenu = menuKind(menuState) == "media"
                                            ModeMenu(
                                                expanded = mirrorMenu,
                                                options = menuItems,
                                                currentMode = currentMode,
                                                highlightedIds = snapshot.runningModes,
                                                isModeEnabled = isModeEnabled,
                                                onSelect = { onMediaPick(onMenuSelect, menuState, it) },
                                                onDismiss = { setMenuKind(menuState, "") }
                                            )
                                        }
                                    }
                                }
                                if (showMoreButton) {
                                    // The more control gets attention only if at least one hidden
                                    // mode is enabled and the summed count is positive. Otherwise
                                    // directionalAttention is null and no layers are built.
                                    val hiddenActive = modes.drop(visibleModeCount).any { isModeEnabled(it.first) }
                                    val directionalAttention = (attentionCount(attentionState) + extraAttention(extraState)).takeIf { hiddenActive && it > 0 }
                                    val animation = directionalAttention?.let { attentionLayers(it) }
                                    val moreDescription = dockText("更多投屏模式", "More cast modes")
                                    Box {
                                        // The caller's modifier moves here when the selected mode
                                        // is one of the hidden ones.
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
                                                .clickable { setMenuKind(menuState, "more") }
                                                .testTag("cast-more")
                                                .semantics(mergeDescendants = false) {
                                                    contentDescription = moreDescription
                                                }
                                        ) {
                                            // The dots turn white when the slider sits on this
                                            // control.
                                            Text(
                                                "•••",
                                                animation?.content ?: Modifier,
                                                color = if (sliderIndex == visibleModeCount) Color.White else FlexGoColors.ink
                                            )
                                        }
                                        // Lists only the modes that did not fit in the chip row.
                                        ModeMenu(
                                            expanded = menuKind(menuState) == "more",
                                            options = modes.drop(visibleModeCount),
                                            currentMode = selectedId,
                                            highlightedIds = highlightedIds,
                                            isModeEnabled = isModeEnabled,
                                            onSelect = onModeClick,
                                            onDismiss = { setMenuKind(menuState, "") }
                                        )
                                        ModeMenu(
                                            expanded = menuKind(menuState) == "media",
                                            options = menuItems,
                                            currentMode = currentMode,
                                            highlightedIds = snapshot.runningModes,
                                            isModeEnabled = isModeEnabled,
                                            onSelect = { onMoreMenuSelect(onMenuSelect, menuState, it) },
                                            onDismiss = { setMenuKind(menuState, "") }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

}
