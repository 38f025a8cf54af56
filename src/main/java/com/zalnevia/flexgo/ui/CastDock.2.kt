package com.zalnevia.flexgo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Idle canvas shown while waiting for incoming content.
@Composable
fun IdleReceiveCanvas(layout: String) {
    Box(
        modifier = Modifier.fillMaxSize().testTag("waiting-for-incoming"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LayoutGlyph(layout, Color(0xFF708AA4), Modifier.size(36.dp, 24.dp))
            Text(
                dockText("正在等待内容投进来", "Waiting for incoming content"),
                color = Color(0xFF435E77),
                fontSize = 15.sp,
            )
        }
    }
}

// Number of cast modes that fit in the available width; when not all fit, the extra
// width is reserved and fewer than two fitting modes yields 0.
fun visibleCastModes(available: Float, widths: List<Float>, more: Float): Int {
    if (widths.sum() <= available) return widths.size
    // Counting starts from the reserved width. Example: available 100, widths 40, 40, 40, more 20
    // gives 60, 100, then 140, so 2 fit.
    var used = more
    // Modes are taken in list order; the first one that overflows ends the count, even if a later,
    // narrower one would fit.
    val fitting = widths.takeWhile { width ->
        used += width
        used <= available
    }
    // A single fitting mode still yields 0.
    return fitting.size.takeIf { it >= 2 } ?: 0
}
