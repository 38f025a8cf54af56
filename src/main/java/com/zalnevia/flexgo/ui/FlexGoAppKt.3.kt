package com.zalnevia.flexgo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PageHeader(title: String, onBack: () -> Unit, content: @Composable () -> Unit = {}) {
    // The label is resolved here in composition because the semantics block below is not a
    // composable scope.
    val backLabel = flexGoText("back")
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        IconButton(onClick = onBack) {
            FlexGoIcon(
                "back",
                FlexGoColors.ink,
                Modifier.size(23.dp).semantics { contentDescription = backLabel },
            )
        }
        Text(
            title,
            Modifier.padding(start = 6.dp).weight(1f),
            color = FlexGoColors.ink,
            fontSize = 21.sp,
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}

/**
 * The match is case-sensitive, and any kind other than VIDEO or IMAGE gets the cast icon.
 */
private fun sourceIcon(kind: String): String = if (kind == "VIDEO") "video" else if (kind == "IMAGE") "image" else "cast"

@Composable
private fun sourceLabel(kind: String): String = if (kind == "VIDEO") flexGoText("video") else if (kind == "IMAGE") flexGoText("image") else flexGoText("live_screen")

@Composable
fun FlexGoIcon(kind: String, color: Color, modifier: Modifier = Modifier) {
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    androidx.compose.foundation.Canvas(modifier) {
        // The stroke width stays at 2dp whatever the icon size.
        val stroke = 2.dp.toPx()
        // Coordinates are fractions of the shorter side, so the glyph stays inside the canvas when
        // it is not square.
        val s = size.minDimension
        val c = center

        // Reflects an angle across the vertical axis, e.g. 150° becomes 30°. Callers also negate
        // the sweep so the mirrored arc covers the same span in the other direction.
        fun mirroredAngle(angle: Float) = if (isRtl) 180f - angle else angle

        when (kind) {
            "back" -> {
                val path = Path().apply {
                    moveTo(s * 0.28f, c.y)
                    lineTo(s * 0.72f, c.y)
                    moveTo(s * 0.48f, s * 0.24f)
                    lineTo(s * 0.24f, c.y)
                    lineTo(s * 0.48f, s * 0.76f)
                }
                // Mirror horizontally for right-to-left layouts
                scale(if (isRtl) -1f else 1f, 1f) {
                    // scale pivots on the canvas centre by default, so a flip of -1 keeps the
                    // arrow inside the canvas.
                    drawPath(path, color, style = androidx.compose.ui.graphics.drawscope.Stroke(stroke, cap = StrokeCap.Round))
                }
            }

            "video" -> {
                val size2 = s
                // Top-left corner of the s×s square centred in the canvas. For a 100×60 px canvas,
                // s=60, c=(50,30) and top=(20,0).
                val top = Offset(c.x - size2 / 2f, c.y - size2 / 2f)
                drawPath(
                    Path().apply {
                        addRoundRect(
                            RoundRect(
                                Rect(Offset(top.x + size2 * .12f, top.y + size2 * .30f), Size(size2 * .64f, size2 * .40f)),
                                CornerRadius(size2 * .08f, size2 * .08f),
                            ),
                        )
                        // The lens outline starts at .77, just right of the body's right edge at
                        // .12+.64=.76, so the two shapes do not touch.
                        moveTo(top.x + size2 * .77f, top.y + size2 * .42f)
                        lineTo(top.x + size2 * .94f, top.y + size2 * .31f)
                        lineTo(top.x + size2 * .94f, top.y + size2 * .69f)
                        lineTo(top.x + size2 * .77f, top.y + size2 * .58f)
                        close()
                    },
                    color,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(stroke, cap = StrokeCap.Round),
                )
            }

            "image" -> {
                val left = c.x - s / 2f
                val top = c.y - s / 2f
                drawPath(
                    Path().apply {
                        addRoundRect(
                            RoundRect(
                                Rect(Offset(left + s * .16f, top + s * .16f), Size(s * .68f, s * .62f)),
                                CornerRadius(s * .08f, s * .08f),
                            ),
                        )
                        moveTo(left + s * .16f, top + s * .62f)
                        lineTo(left + s * .36f, top + s * .48f)
                        lineTo(left + s * .52f, top + s * .62f)
                        lineTo(left + s * .66f, top + s * .42f)
                        lineTo(left + s * .84f, top + s * .62f)
                        // moveTo begins a separate open subpath, so this stroke is not joined to
                        // the ridge line above it.
                        moveTo(left + s * .36f, top + s * .36f)
                        lineTo(left + s * .42f, top + s * .42f)
                        lineTo(left + s * .52f, top + s * .32f)
                    },
                    color,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(stroke, cap = StrokeCap.Round),
                )
            }

            "cast" -> {
                val left = c.x - s / 2f
                val top = c.y - s / 2f
                drawPath(
                    Path().apply {
                        // Angles run clockwise from the positive x axis because y grows downward.
                        // In RTL the start is mirrored and the sweep negated.
                        addArc(
                            oval = Rect(Offset(left + s * .20f, top + s * .54f), Size(s * .62f, s * .62f)),
                            startAngleDegrees = mirroredAngle(150f),
                            sweepAngleDegrees = if (isRtl) -120f else 120f,
                        )
                        addArc(
                            oval = Rect(Offset(left + s * .38f, top + s * .72f), Size(s * .36f, s * .36f)),
                            startAngleDegrees = mirroredAngle(140f),
                            sweepAngleDegrees = if (isRtl) -100f else 100f,
                        )
                        moveTo(left + s * .24f, top + s * .18f)
                        lineTo(left + s * .76f, top + s * .40f)
                        lineTo(left + s * .54f, top + s * .56f)
                        lineTo(left + s * .34f, top + s * .42f)
                        close()
                    },
                    color,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(stroke, cap = StrokeCap.Round),
                )
            }

            else -> drawPath(Path(), color)
        }
    }
}
