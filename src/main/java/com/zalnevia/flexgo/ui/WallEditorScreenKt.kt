package com.zalnevia.flexgo.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** Reads the current double-typed callback held in state. */
private fun readDoubleCallback(onDoubleChanged: State<(Double) -> Unit>): (Double) -> Unit = onDoubleChanged.value

/** Reads the current unit callback held in state. */
private fun readUnitCallback(onUnitChanged: State<() -> Unit>): () -> Unit = onUnitChanged.value

/** Builds a glyph offset from [x] and [y], each scaled by [strokeWidth]. */
private fun wallGlyphOffset(
    strokeWidth: Float,
    x: Float,
    y: Float,
): Offset = Offset(x = x * strokeWidth, y = y * strokeWidth)
