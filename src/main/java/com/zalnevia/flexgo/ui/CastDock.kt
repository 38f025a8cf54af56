package com.zalnevia.flexgo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.unit.dp

private val layouts = listOf("two", "main2", "four", "main4", "six", "main6", "nine", "auto")

@Composable private fun dockText(zh: String, en: String): String =
    if (LocalFlexGoLanguageTags.current.startsWith("zh")) zh else en

/** Cast-style playback glyph. The path data is parsed once and remembered; drawing
   scales the 28x22 design coordinates to the canvas size. */
@Composable
fun CastPlaybackGlyph(
    connected: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val originalCastGraphicBounds = Size(28f, 22f)
    val cast = remember {
        PathParser().parsePathString(
            "M4,3.7 C4,2.5 4.9,2 6,2.6 L19.7,10.3 Q21.15,11.1 19.7,11.95 L6,19.65 C4.9,20.25 4,19.7 4,18.5 Z",
        ).toPath()
    }
    val transmitMark = remember {
        PathParser().parsePathString(
            "M18.6,6.8 Q20.45,3.4 24.9,3.4 M22.5,1.35 L25.05,3.4 L22.8,5.8",
        ).toPath()
    }
    // Any size the caller sets earlier in the chain takes precedence over this 28x22 dp default.
    Canvas(modifier.size(originalCastGraphicBounds.width.dp, originalCastGraphicBounds.height.dp)) {
        val sx = size.width / originalCastGraphicBounds.width
        val sy = size.height / originalCastGraphicBounds.height
        // Scaling the whole scope keeps every coordinate and the 1.65 stroke width in the 28x22
        // design units. Because sx and sy are set separately, a canvas with a different aspect
        // ratio stretches the glyph.
        withTransform({ scale(sx, sy, Offset.Zero) }) {
        if (connected) {
            drawRoundRect(
                color,
                Offset(6f, 3f),
                Size(16f, 16f),
                CornerRadius(2.8f, 2.8f),
            )
        } else {
            drawPath(cast, color)
            drawPath(
                transmitMark,
                color,
                style = Stroke(1.65f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        }
    }
}

/** Screen-map preview: canvas outline + divider lines. */
@Composable
private fun LayoutGlyph(layout: String, color: Color, modifier: Modifier) {
    Canvas(modifier) {
        val sw = 1.5.dp.toPx()
        drawRect(color, style = Stroke(sw))
        val main = layout.startsWith("main") || layout == "auto"
        val mainFrac = 0.5f
        val mx = if (main) size.width * mainFrac else 0f
        if (main) drawLine(color, Offset(mx, 0f), Offset(mx, size.height), sw)
        // This counts the columns to the right of mx, not the lines. For example, "six" gives 3
        // columns, so 2 lines are drawn.
        val verticalCuts = when (layout) { "six","main6","nine" -> 3; "two","four","main4" -> 2; else -> 1 }
        // "two" gets one row, so it draws no horizontal line.
        val horizontalCuts = when (layout) { "two" -> 1; "nine" -> 3; else -> 2 }
        repeat(verticalCuts - 1) {
            // Columns split only the area right of the main pane. With width 100, "main4" puts mx
            // at 50 with 2 columns, so one line falls at x=75.
            val x = mx + (size.width - mx) * (it + 1) / verticalCuts
            drawLine(color, Offset(x, 0f), Offset(x, size.height), sw)
        }
        repeat(horizontalCuts - 1) {
            val y = size.height * (it + 1) / horizontalCuts
            // Rows start at mx, so they never cross the main pane.
            drawLine(color, Offset(mx, y), Offset(size.width, y), sw)
        }
    }
}
