/*
 * Turns a per-device span function into an index-based one. The grid span scope passes through
 * unchanged, and the device is read at the given index.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class FlexGoAppHomeItemSpans(
    private val span: (LazyGridItemSpanScope, FlexGoDevice) -> GridItemSpan,
    private val items: List<FlexGoDevice>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        grid: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(grid, items[index])
}
