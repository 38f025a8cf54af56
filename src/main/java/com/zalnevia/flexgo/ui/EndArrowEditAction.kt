/*
 * Binds endArrowEdit to the history, its revision counter and the gesture-state holders.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class EndArrowEditAction(
    private val history: WallHistory,
    private val historyRevision: MutableIntState,
    private val gestureActive: MutableState<Boolean>,
    private val axisDragCursor: MutableState<WallAxisDrag?>,
    private val activeSnap: MutableState<WallSnap?>,
) : () -> Unit {
    /**
     * Forwards them in the fixed parameter order endArrowEdit expects, as a no-argument function
     * object.
     */
    override fun invoke() = endArrowEdit(
        history,
        historyRevision,
        gestureActive,
        axisDragCursor,
        activeSnap,
    )
}
