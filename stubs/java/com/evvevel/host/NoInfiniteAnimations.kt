package com.evvevel.host

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.CancellationException

/**
 * The frame clock of this host, for the start (DeviceHost) and the tests: Robolectric's paused looper advances its
 * clock for each frame asked, where a device waits for the display's vsync, so an "infinite" frame loop (a Popup polls
 * its position every frame) never lets the looper get idle. As ui-test does, such loops are cancelled.
 */
object NoInfiniteAnimations : InfiniteAnimationPolicy {
    override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R =
        throw CancellationException("infinite animations are disabled on this host")

    /** Every window's recomposer from now on runs with this policy. */
    @JvmStatic
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    fun install() = WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(this) }
}
