/*
 * Turns a horizontal drag over the cast dock into a selection. It tracks the finger's x, and on
 * release it finds the cell under it, mirroring x in RTL. Releasing on the cell at direct sets
 * menu to "more". Any other cell chooses its mode from modes if the enabled check allows it. Both
 * callbacks are read from their State holders at release, so the current lambdas are used.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

/** 横向拖动结束时按手指所在格选择模式；落在 [direct] 格时打开 "more" 菜单。 */
internal class CastDockDragHandler(
    private val cells: List<Dp>,
    private val rtl: Boolean,
    private val direct: Int,
    private val modes: List<Pair<String, String>>,
    private val menu: MutableState<String>,
    private val enabledLatest: State<(String) -> Boolean>,
    private val chooseLatest: State<(String) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val cellsPx = cells.map { it.toPx() }
        // Holds the last pointer x. It starts at the touch point and is updated on each drag
        // event.
        var x = 0f
        detectHorizontalDragGestures(
            onDragStart = { offset -> x = offset.x },
            onDragEnd = {
                val position = if (rtl) size.width - x else x
                var edge = 0f
                var index = -1
                for ((i, width) in cellsPx.withIndex()) {
                    // Builds a running right edge. For example, with widths 40, 40 and 40 px, a
                    // position of 90 stops at index 2 because 90 < 120.
                    edge += width
                    if (position < edge) {
                        index = i
                        break
                    }
                }
                // 超出所有格时落到最后一格。
                if (index < 0) index = cells.lastIndex
                if (index == direct) {
                    menu.value = "more"
                } else if (enabledLatest.value(modes[index].first)) {
                    chooseLatest.value(modes[index].first)
                }
            },
            onHorizontalDrag = { change, _ ->
                x = change.position.x
                change.consume()
            },
        )
    }
}
