/*
 * Wraps beginArrowEdit as a no-argument function object, binding the history and the three
 * gesture-state holders it needs when it is constructed.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.runtime.MutableState

internal class BeginArrowEditAction(
    private val history: WallHistory,
    private val gestureActive: MutableState<Boolean>,
    private val axisDragCursor: MutableState<WallAxisDrag?>,
    private val activeSnap: MutableState<WallSnap?>,
) : () -> Unit {
    override fun invoke() = beginArrowEdit(history, gestureActive, axisDragCursor, activeSnap)
}
