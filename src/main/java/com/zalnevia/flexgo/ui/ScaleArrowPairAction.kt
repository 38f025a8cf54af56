/*
 * Binds scaleArrowPair to the selection, document, snap, history and change callback, exposing it
 * as a function object of a single scale factor.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ScaleArrowPairAction(
    private val selection: MutableState<String?>,
    private val current: MutableState<WallDocument>,
    private val activeSnap: MutableState<WallSnap?>,
    private val history: WallHistory,
    private val latestChange: State<(WallDocument) -> Unit>,
) : (Double) -> Unit {
    override fun invoke(factor: Double) = scaleArrowPair(
        selection,
        current,
        activeSnap,
        history,
        latestChange,
        factor,
    )
}
