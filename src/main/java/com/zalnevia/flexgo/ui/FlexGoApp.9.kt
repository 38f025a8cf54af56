package com.zalnevia.flexgo.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun ColumnScope.PlaybackModeMenuItems(actions: FlexGoActions, snapshot: FlexGoSnapshot, setExpanded: (Boolean) -> Unit) {
    // The active video mode is marked with a check mark; choosing a mode closes the menu.
    DropdownMenuItem(text = { Text(flexGoText("loop") + if (snapshot.videoMode == "loop") "  ✓" else "") }, onClick = { setExpanded(false); actions.onVideoMode("loop") })
    DropdownMenuItem(text = { Text(flexGoText("once") + if (snapshot.videoMode == "once") "  ✓" else "") }, onClick = { setExpanded(false); actions.onVideoMode("once") })
}

@Composable
private fun LiveCastingBackdrop(animate: Boolean) {
    // Loops slowly; when animations are off or scaled to zero, the lines stay still.
    val scope = rememberCoroutineScope()
    // A missing MotionDurationScale counts as normal speed (1f).
    val motionScale = scope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
    val phase = if (animate && motionScale > 0f) {
        // The phase runs linearly from 0 to 2π over 6400 ms, and sin and cos give the same offset
        // at both ends, so the restart does not jump.
        rememberInfiniteTransition(label = "live-casting-lines").animateFloat(
            initialValue = 0f,
            targetValue = Math.PI.toFloat() * 2f,
            animationSpec = infiniteRepeatable(tween(6400, easing = LinearEasing)),
            label = "line-phase",
        )
    } else null
    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .testTag("live-wall-backdrop")
            .drawWithCache {
                // Recalculate only the line path for resize, but the per-frame animation value is read only during the drawing stage.
                // The phase state is read only while drawing, so progress changes do not cause recomposition.
                val phaseState = phase
                val amplitude = size.width * 0.045f
                val verticalDrift = size.height * 0.055f
                // The line ends reach beyond both side edges by more than the largest sideways
                // shift. For example, with width 1000 px, the overscan of at least 220 px exceeds
                // the 45 px amplitude.
                val overscan = size.width * 0.22f + size.height * 0.02f + 2.dp.toPx()
                // Indices -2..8 give eleven lines whose base runs from -0.22 to 1.28 of the
                // height. This keeps lines across the whole area even while the vertical drift
                // moves them.
                val paths = (-2..8).map { index ->
                    val base = size.height * (index * 0.15f + 0.08f)
                    // The wave offset stays between 0.065 and 0.115 of the height, because sin
                    // lies in [-1, 1].
                    val wave = size.height * (sin(index * 0.9f) * 0.025f + 0.09f)
                    Path().apply {
                        moveTo(-overscan, base + wave)
                        // The organic background keeps accompanying line shapes visible while remaining at a level that does not disturb the actual video.
                        cubicTo(size.width * 0.21f, base - size.height * 0.2f, size.width * 0.77f, base + size.height * 0.17f, size.width + overscan, base - wave)
                    } to Color(if (index % 2 == 0) 0xFF57ADAE else 0xFF78A0D7)
                }
                // Both the wide glow and the thin line use rounded caps.
                val glow = Stroke(width = size.height * 0.035f, cap = StrokeCap.Round)
                val thread = Stroke(width = 2.dp.toPx() + size.height * 0.006f, cap = StrokeCap.Round)
                onDrawBehind {
                    // Without a phase, p is 0, so the lines stay still but shifted down by the
                    // full verticalDrift, since cos(0) is 1.
                    val p = (phaseState?.value ?: 0f).toDouble()
                    val dx = amplitude * sin(p).toFloat()
                    val dy = verticalDrift * cos(p).toFloat()
                    // All background lines are shifted together by the current phase.
                    translate(dx, dy) {
                        paths.forEach { (path, color) ->
                            drawPath(path, color.copy(alpha = 0.10f), style = glow)
                            drawPath(path, color.copy(alpha = 0.34f), style = thread)
                        }
                    }
                }
            },
    )
}
