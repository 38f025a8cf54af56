package com.zalnevia.flexgo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

private val WallInk = Color(0xFF101B2A)
private val WallMuted = Color(0xFF6A7789)

@Composable
private fun WallIconButton(
    symbol: WallSymbol,
    description: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val descriptionModifier = Modifier.semantics { contentDescription = description }
    Box(
        Modifier
            .size(38.dp)
            .background(Color.White.copy(alpha = if (enabled) 0.90f else 0.35f), RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .then(descriptionModifier),
        contentAlignment = Alignment.Center
    ) {
        // A disabled button dims both the glyph and the background, so it reads as inactive
        // without hiding its shape.
        WallGlyph(
            symbol,
            if (enabled) WallInk else WallMuted.copy(alpha = 0.35f),
            Modifier.size(20.dp)
        )
    }
}

@Composable
private fun WallGlyph(symbol: WallSymbol, color: Color, modifier: Modifier) {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Canvas(modifier) {
        // Glyph coordinates are laid out on a 24x24 grid scaled to the canvas.
        val scale = minOf(size.width, size.height) / 24f
        val stroke = 1.7f * scale
        fun p(x: Float, y: Float) = Offset(x * scale, y * scale)
        fun line(a: Float, b: Float, c: Float, d: Float) =
            drawLine(color, p(a, b), p(c, d), stroke, cap = StrokeCap.Round)
        when (symbol) {
            WallSymbol.UP -> {
                line(12f, 19f, 12f, 5f); line(12f, 5f, 6f, 11f); line(12f, 5f, 18f, 11f)
            }
            WallSymbol.DOWN -> {
                line(12f, 5f, 12f, 19f); line(12f, 19f, 6f, 13f); line(12f, 19f, 18f, 13f)
            }
            WallSymbol.LEFT -> {
                line(19f, 12f, 5f, 12f); line(5f, 12f, 11f, 6f); line(5f, 12f, 11f, 18f)
            }
            WallSymbol.RIGHT -> {
                line(5f, 12f, 19f, 12f); line(19f, 12f, 13f, 6f); line(19f, 12f, 13f, 18f)
            }
            WallSymbol.BACK -> {
                // BACK points against the reading direction. In RTL it draws the RIGHT arrow and
                // otherwise the LEFT arrow. UP, DOWN, LEFT and RIGHT never flip.
                if (rtl) {
                    line(5f, 12f, 19f, 12f); line(19f, 12f, 13f, 6f); line(19f, 12f, 13f, 18f)
                } else {
                    line(19f, 12f, 5f, 12f); line(5f, 12f, 11f, 6f); line(5f, 12f, 11f, 18f)
                }
            }
            WallSymbol.UNDO, WallSymbol.REDO -> {
                // REDO is the UNDO glyph mirrored horizontally.
                fun x(value: Float) = (if (symbol == WallSymbol.REDO) 24f - value else value) * scale
                drawPath(Path().apply {
                    moveTo(x(4f), 9f * scale)
                    lineTo(x(14f), 9f * scale)
                    cubicTo(x(18f), 9f * scale, x(20f), 11.5f * scale,
                        x(20f), 15f * scale)
                    cubicTo(x(20f), 18f * scale, x(17.5f), 20f * scale,
                        x(14.5f), 20f * scale)
                    // The moveTo starts a separate subpath for the arrowhead, so no segment joins
                    // the curve's end at (14.5, 20) to the head.
                    moveTo(x(9f), 4f * scale); lineTo(x(4f), 9f * scale); lineTo(x(9f), 14f * scale)
                }, color, style = Stroke(stroke, cap = StrokeCap.Round,
                    join = StrokeJoin.Round))
            }
            WallSymbol.RESET -> {
                drawPath(Path().apply {
                    moveTo(4.5f * scale, 9f * scale)
                    cubicTo(6.5f * scale, 4f * scale, 12.5f * scale, 2.8f * scale,
                        17f * scale, 6f * scale)
                    cubicTo(21.3f * scale, 9.2f * scale, 21.4f * scale, 15.4f * scale,
                        17.3f * scale, 18.8f * scale)
                    cubicTo(13.1f * scale, 22.1f * scale, 6.9f * scale, 20.3f * scale,
                        4.8f * scale, 15.6f * scale)
                    // The separate subpath keeps the arrowhead corner from being joined to the
                    // arc's end at (4.8, 15.6).
                    moveTo(4.5f * scale, 3.5f * scale); lineTo(4.5f * scale, 9f * scale)
                    lineTo(10f * scale, 9f * scale)
                }, color, style = Stroke(stroke, cap = StrokeCap.Round,
                    join = StrokeJoin.Round))
            }
            // Three evenly spaced dots sit 7 units apart on the centre row.
            WallSymbol.MORE -> listOf(5f, 12f, 19f).forEach {
                drawCircle(color, 1.5f * scale, p(it, 12f))
            }
        }
    }
}
