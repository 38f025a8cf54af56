/*
 * Exposes nudgeArrow as a function of an arrow and an optional amount, binding density, selection,
 * viewport, document, drag cursor, snap and history. repeatNudge calls it through a State, passing
 * the whole-step growth in hold distance since the last nudge.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class NudgeArrowAction(
    private val density: Float,
    private val selection: MutableState<String?>,
    private val viewport: MutableState<WallViewport>,
    private val current: MutableState<WallDocument>,
    private val axisDragCursor: MutableState<WallAxisDrag?>,
    private val activeSnap: MutableState<WallSnap?>,
    private val history: WallHistory,
    private val latestChange: State<(WallDocument) -> Unit>,
) : (WallArrow, Double?) -> Unit {
    /**
     * dir is nullable, so callers may omit the amount and leave its handling to nudgeArrow.
     */
    override fun invoke(arrow: WallArrow, dir: Double?) = nudgeArrow(
        density,
        selection,
        viewport,
        current,
        axisDragCursor,
        activeSnap,
        history,
        latestChange,
        arrow,
        dir,
    )
}
