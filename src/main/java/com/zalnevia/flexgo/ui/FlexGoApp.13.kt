package com.zalnevia.flexgo.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates

// Icon drawing helpers and the small state setters and readers used by the screens.

// Icons are drawn on a 24x24 grid scaled to the canvas size.
private fun DrawScope.drawIconGlyph(kind: String, mirrored: Boolean, color: Color) {
  // Width and height scale separately, so a non-square canvas stretches the glyph. On a 48x48
  // canvas sx = sy = 2 and grid point (12, 12) lands at (24, 24).
  val sx = size.width / 24f
  val sy = size.height / 24f
  fun x(v: Float) = v * sx
  fun y(v: Float) = v * sy
  // Stroke width is 1.65 grid units scaled by width only, so a 48-wide canvas gives 3.3 px at any
  // height. This object is used only by the arcs and the cast path; other branches pass sx * 1.65f
  // directly.
  val stroke = Stroke(width = sx * 1.65f, cap = StrokeCap.Round)
  when (kind) {
    "ethernet" -> {
      drawIconBox(color, sx, sy, sx * 1.65f, 3f, 4f, 18f, 14f)
      listOf(7f, 10f, 13f, 16f).forEach { drawIconLine(color, sx, sy, sx * 1.65f, it, 5f, it, 9f) }
      drawLine(color, Offset(x(8f), y(21f)), Offset(x(16f), y(21f)), sx * 1.65f, StrokeCap.Round)
    }
    "image" -> {
      drawIconBox(color, sx, sy, sx * 1.65f, 3f, 3f, 18f, 18f, 3f)
      // Circle radii use x() alone, so dots stay round when the canvas is not square.
      drawCircle(color, x(1.5f), Offset(x(8f), y(8f)))
      drawLine(color, Offset(x(4f), y(17f)), Offset(x(10f), y(11f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(10f), y(11f)), Offset(x(14f), y(15f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(14f), y(15f)), Offset(x(17f), y(12f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(17f), y(12f)), Offset(x(20f), y(15f)), sx * 1.65f, StrokeCap.Round)
    }
    "video" -> {
      drawIconBox(color, sx, sy, sx * 1.65f, 3f, 4f, 18f, 16f, 3f)
      val path = Path().apply {
        moveTo(x(10f), y(8f))
        lineTo(x(16f), y(12f))
        lineTo(x(10f), y(16f))
        close()
      }
      drawPath(path, color)
    }
    "devices" -> {
      drawIconBox(color, sx, sy, sx * 1.65f, 8f, 3f, 13f, 10f, 1.5f)
      drawIconBox(color, sx, sy, sx * 1.65f, 2f, 9f, 14f, 10f, 1.5f)
      drawLine(color, Offset(x(6f), y(22f)), Offset(x(12f), y(22f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(9f), y(19f)), Offset(x(9f), y(22f)), sx * 1.65f, StrokeCap.Round)
    }
    "network" -> {
      drawIconBox(color, sx, sy, sx * 1.65f, 8f, 2f, 8f, 6f)
      drawLine(color, Offset(x(12f), y(8f)), Offset(x(12f), y(13f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(5f), y(13f)), Offset(x(19f), y(13f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(5f), y(13f)), Offset(x(5f), y(17f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(19f), y(13f)), Offset(x(19f), y(17f)), sx * 1.65f, StrokeCap.Round)
      drawIconBox(color, sx, sy, sx * 1.65f, 2f, 17f, 6f, 4f)
      drawIconBox(color, sx, sy, sx * 1.65f, 16f, 17f, 6f, 4f)
    }
    "wifi" -> {
      // An arc from -140 to -40 degrees covers the top of each oval. The outer oval is centred at
      // (12, 14) and the inner at (12, 15).
      drawArc(color, -140f, 100f, false, Offset(x(1f), y(5f)), Size(x(22f), y(18f)), style = stroke)
      drawArc(color, -140f, 100f, false, Offset(x(5f), y(10f)), Size(x(14f), y(10f)), style = stroke)
      drawCircle(color, x(1.2f), Offset(x(12f), y(19f)))
    }
    "cast" -> {
      // The path is left open and stroked, so the frame stops at (4, 7) and (15, 19), leaving the
      // lower-left corner to the arcs.
      val path = Path().apply {
        moveTo(x(4f), y(7f))
        lineTo(x(4f), y(5f))
        quadraticTo(x(4f), y(3f), x(6f), y(3f))
        lineTo(x(20f), y(3f))
        quadraticTo(x(22f), y(3f), x(22f), y(5f))
        lineTo(x(22f), y(17f))
        quadraticTo(x(22f), y(19f), x(20f), y(19f))
        lineTo(x(15f), y(19f))
      }
      drawPath(path, color, style = stroke)
      // Oval centres work out to (-8 + 11, 9 + 11) = (3, 20) and (-4 + 7, 13 + 7) = (3, 20). Both
      // arcs therefore share a centre with the dot below, and part of the outer oval lies off the
      // canvas.
      drawArc(color, -90f, 90f, false, Offset(x(-8f), y(9f)), Size(x(22f), y(22f)), style = stroke)
      drawArc(color, -90f, 90f, false, Offset(x(-4f), y(13f)), Size(x(14f), y(14f)), style = stroke)
      drawCircle(color, x(1.1f), Offset(x(3f), y(20f)))
    }
    "replay", "retry" -> {
      // This outline is filled rather than stroked, so its inner and outer curves must stay joined
      // through the arrowhead for the ring to fill correctly.
      val path = Path().apply {
        moveTo(x(17.65f), y(6.35f))
        cubicTo(x(16.2f), y(4.9f), x(14.21f), y(4f), x(12f), y(4f))
        cubicTo(x(7.58f), y(4f), x(4.01f), y(7.58f), x(4.01f), y(12f))
        cubicTo(x(4.01f), y(16.42f), x(7.58f), y(20f), x(12f), y(20f))
        cubicTo(x(15.73f), y(20f), x(18.84f), y(17.45f), x(19.73f), y(14f))
        lineTo(x(17.65f), y(14f))
        cubicTo(x(16.83f), y(16.33f), x(14.61f), y(18f), x(12f), y(18f))
        cubicTo(x(8.69f), y(18f), x(6f), y(15.31f), x(6f), y(12f))
        cubicTo(x(6f), y(8.69f), x(8.69f), y(6f), x(12f), y(6f))
        cubicTo(x(13.66f), y(6f), x(15.14f), y(6.69f), x(16.22f), y(7.78f))
        lineTo(x(13f), y(11f))
        lineTo(x(20f), y(11f))
        lineTo(x(20f), y(4f))
        close()
      }
      drawPath(path, color)
    }
    "back" -> {
      // Mirrored points are the plain ones reflected as x -> 24 - x, for example 14 -> 10 and 7 ->
      // 17.
      if (mirrored) {
        drawLine(color, Offset(x(10f), y(5f)), Offset(x(17f), y(12f)), sx * 1.65f, StrokeCap.Round)
        drawLine(color, Offset(x(17f), y(12f)), Offset(x(10f), y(19f)), sx * 1.65f, StrokeCap.Round)
      } else {
        drawLine(color, Offset(x(14f), y(5f)), Offset(x(7f), y(12f)), sx * 1.65f, StrokeCap.Round)
        drawLine(color, Offset(x(7f), y(12f)), Offset(x(14f), y(19f)), sx * 1.65f, StrokeCap.Round)
      }
    }
    "more" -> listOf(5f, 12f, 19f).forEach { drawCircle(color, x(1.45f), Offset(x(it), y(12f))) }
    else -> {
      drawIconBox(color, sx, sy, sx * 1.65f, 2f, 3f, 20f, 14f)
      drawLine(color, Offset(x(8f), y(21f)), Offset(x(16f), y(21f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(12f), y(17f)), Offset(x(12f), y(21f)), sx * 1.65f, StrokeCap.Round)
    }
  }
}

private fun DrawScope.drawIconLine(
  color: Color,
  sx: Float,
  sy: Float,
  stroke: Float,
  x1: Float,
  y1: Float,
  x2: Float,
  y2: Float,
) {
  drawLine(color, Offset(x1 * sx, y1 * sy), Offset(x2 * sx, y2 * sy), stroke, StrokeCap.Round)
}

/**
 * Coordinates are in grid units. The stroke is centred on the edge, so half of it falls outside
 * the box, and corners become elliptical when sx != sy.
 */
private fun DrawScope.drawIconBox(
  color: Color,
  sx: Float,
  sy: Float,
  stroke: Float,
  left: Float,
  top: Float,
  width: Float,
  height: Float,
  radius: Float = 2f,
) {
  drawRoundRect(
    color,
    Offset(left * sx, top * sy),
    Size(width * sx, height * sy),
    CornerRadius(radius * sx, radius * sy),
    style = Stroke(width = stroke),
  )
}

/**
 * Each setter is one state write, and inline places that write at the call site.
 */
private inline fun setWallDocument(state: MutableState<WallDocument>, document: WallDocument) {
  state.value = document
}

private inline fun setHomeFloat(state: MutableState<Float>, value: Float) {
  state.value = value
}

private inline fun setHomeFloatValue(state: MutableFloatState, value: Float) {
  state.floatValue = value
}

private inline fun setHomeCoordinates(state: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates?) {
  state.value = coordinates
}

private inline fun setHomeRect(state: MutableState<Rect?>, rect: Rect?) {
  state.value = rect
}

private inline fun setHomeMissingStep(state: MutableState<MissingCastStep?>, step: MissingCastStep?) {
  state.value = step
}

private inline fun setHomeIntValue(state: MutableIntState, value: Int) {
  state.intValue = value
}

/**
 * Reading value here subscribes the calling composition or draw pass to later changes.
 */
private inline fun readDeviceCardColorFirst(state: State<Color>): Color = state.value

private inline fun readDeviceCardColorSecond(state: State<Color>): Color = state.value

private inline fun readPlaybackProgress(state: State<Float>): Float = state.value

private inline fun setPlaybackText(state: MutableState<String?>, text: String?) {
  state.value = text
}

private inline fun setPlaybackIndex(state: MutableIntState, index: Int) {
  state.intValue = index
}

private inline fun setPlaybackCount(state: MutableIntState, count: Int) {
  state.intValue = count
}

private inline fun readPlaybackLevel(state: State<Float>): Float = state.value

private inline fun readRetryDelay(state: State<Float>): Float = state.value
