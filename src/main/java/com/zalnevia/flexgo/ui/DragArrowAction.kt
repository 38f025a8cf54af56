/*
 * Packages dragArrow as a function object that takes an axis and a change amount, forwarding the
 * captured selection, document, viewport, snap and history holders on every call.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class DragArrowAction(
    private val selection: MutableState<String?>,
    private val axisDragCursor: MutableState<WallAxisDrag?>,
    private val current: MutableState<WallDocument>,
    private val viewport: MutableState<WallViewport>,
    private val activeSnap: MutableState<WallSnap?>,
    private val history: WallHistory,
    private val latestChange: State<(WallDocument) -> Unit>,
) : (WallAxis, Double) -> Unit {
    /**
     * Passing latestChange as a State, not its value, lets dragArrow read whichever change
     * callback is current when each drag step runs.
     */
    override fun invoke(axis: WallAxis, change: Double) = dragArrow(
        selection,
        axisDragCursor,
        current,
        viewport,
        activeSnap,
        history,
        latestChange,
        axis,
        change,
    )
}
