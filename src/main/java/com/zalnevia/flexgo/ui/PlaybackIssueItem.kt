/*
 * Adapts a list of playback issues into a composable item for each index, showing each issue as a
 * RetryNotice with the shared stopping state and actions.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PlaybackIssueItem(
    private val items: List<FlexGoPlaybackIssue>,
    private val stopping: Boolean,
    private val actions: FlexGoActions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        RetryNotice(items[index], stopping, actions)
    }
}
