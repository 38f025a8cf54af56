/*
 * Fixed ARGB color constants, grouped in one shared object for the Compose UI to reference.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.ui.graphics.Color

object FlexGoColors {
    val ink = Color(0xFF101B2A)
    val muted = Color(0xFF6A7789)
    val accent = Color(0xFF2563EB)
    val background = Color(0xFFF3F6FA)

    val selection = Color(0xFF227D59)
    val selectionFill = Color(0xFFDAE7FF)
}
