/*
 * Renders one device card of the home grid. The instance holds the device list, mode and cast
 * state, and invoke picks the device by index, derives the card's lock, settings and guide
 * highlight flags, and passes them to DeviceCard.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class FlexGoAppHomeDeviceItem(
    private val items: List<FlexGoDevice>,
    private val mode: String,
    private val state: FlexGoSnapshot,
    private val enabled: Boolean,
    private val casting: Boolean,
    private val multiple: Boolean,
    private val actions: FlexGoActions,
    private val guideDelegate: MutableState<MissingCastStep?>,
    private val guideRequestDelegate: MutableIntState,
) {
    /**
     * The index must lie within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(
        grid: LazyGridItemScope,
        index: Int,
    ) {
        val device = items[index]
        // Reading the guide state here makes the card recompose when the step changes.
        val step = guideDelegate.value
        // TARGETS flags unselected devices whose unavailable reason for this mode is empty.
        // UNAVAILABLE flags selected devices whose reason is not empty. Other steps flag none.
        val disconnected =
            when (step) {
                MissingCastStep.TARGETS -> !device.selected && device.unavailableReason(mode).isEmpty()
                MissingCastStep.UNAVAILABLE -> device.selected && device.unavailableReason(mode).isNotEmpty()
                else -> false
            }
        // Selections lock when disabled, casting or no mode is set. Settings mode needs a selected
        // device casting a playing LIVE source that is not stopping, with no playback issue
        // matching its id or ip. Flagged devices get the current guide request count as attention,
        // others get 0. Magnetic applies to every card during the TARGETS step in EXTEND mode.
        DeviceCard(
            device = device,
            modeId = mode,
            modeRequiresReason = state.localCastBlock.isEmpty(),
            lockSelections = !enabled || casting || mode.isEmpty(),
            actions = actions,
            quick = !multiple,
            settingsMode = casting && device.selected && state.sourceKind == "LIVE" && state.playing && !state.stopping && state.playbackIssues.none { it.id == device.id || it.id == device.ip },
            attention = if (disconnected) guideRequestDelegate.intValue else 0,
            magnetic = guideDelegate.value == MissingCastStep.TARGETS && mode == "EXTEND",
            onTap = { actions.onToggleDevice(device.id) },
        )
    }
}
