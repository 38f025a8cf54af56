package com.zalnevia.flexgo.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * The motion offset is in dp and is converted to whole pixels here. The vertical offset is always
 * 0, so the notice only slides sideways.
 */
private fun retryNoticeOffset(density: Density, offsetX: Animatable<Float, AnimationVector1D>) = IntOffset(with(density) { RetryFeedbackMotion.offset(offsetX.value).dp.toPx().roundToInt() }, 0)

@Composable
private fun retryNoticeContent(rotation: Animatable<Float, AnimationVector1D>, label: String, scale: State<Float>) {
    FlexGoIcon(
        kind = "retry",
        tint = Color.White,
        modifier = Modifier
            .size(23.dp)
            .rotate(retryNoticeAngle(scale))
            .drawWithContent { val sample = ButtonReboundMotion.sample(rotation.value); val progress = sample.glyph / sample.body; withTransform({ scale(progress, progress, this@drawWithContent.center) }) { drawContent() } }
            .semantics { contentDescription = label },
    )
}

@Composable
private fun PlaybackSourceCard(snapshot: FlexGoSnapshot) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FlexGoIcon(sourceIcon(snapshot.sourceKind), tint = Color.White.copy(alpha = 0.22f), modifier = Modifier.size(45.dp))
        // A LIVE source always shows the viewing warning, even when it has a name. A blank name
        // falls back to the kind's label.
        val warning = when {
            snapshot.sourceKind == "LIVE" -> flexGoText("screen_is_being_viewed")
            snapshot.sourceName.isNotBlank() -> FlexGoStrings.isolate(snapshot.sourceName)
            else -> sourceLabel(snapshot.sourceKind)
        }
        Text(
            text = warning,
            modifier = Modifier.padding(horizontal = 20.dp),
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

@Composable
fun StopProgress(color: Color, label: String = "stopping") {
    val description = flexGoText(label)
    val scope = rememberCoroutineScope()
    // A missing MotionDurationScale counts as 1f, so animations run. Writing the test as !(x > 0f)
    // also treats a NaN scale, not just zero, as reduced motion.
    val reducedMotion = !((scope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f) > 0f)
    if (reducedMotion) {
        // Animations are disabled: draw a static arc instead of the spinning indicator.
        Canvas(
            Modifier
                .size(16.dp)
                .semantics { contentDescription = description },
        ) {
            // The arc starts at twelve o'clock and leaves a quarter of the circle open. Its 16dp
            // size and 2dp stroke match the spinner.
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = 270f,
                useCenter = false,
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
            )
        }
        // Returning here keeps the spinner from being drawn on top of the static arc.
        return
    }
    CircularProgressIndicator(
        modifier = Modifier.size(16.dp),
        color = color,
        strokeWidth = 2.dp,
    )
}

@Composable
private fun FadeControls(
    state: Boolean,
    content: @Composable () -> Unit,
) {
    // Fading in and out both take 180 ms.
    AnimatedVisibility(state, enter = fadeIn(tween(180)), exit = fadeOut(tween(180))) {
        content()
    }
}
