package com.zalnevia.flexgo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnevia.flexgo.R
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

// Notice for a playback device that failed, with a shake on new attention, a rebound on the
// retry button and a spinning icon while a retry is in progress.
@Composable
internal fun RetryNotice(
    issue: FlexGoPlaybackIssue,
    busy: Boolean,
    actions: FlexGoActions,
) {
    val label = flexGoText("retry")
    val motionScope = rememberCoroutineScope()
    // A scale factor of 0 means animations are turned off.
    val motionScale = motionScope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
    // Both animatables hold elapsed milliseconds; their end values mean "at rest".
    val retrySignal = remember { Animatable(1500f) }
    val retrySettle = remember { Animatable(420f) }
    LaunchedEffect(issue.attention) {
        // Snapping to rest first means a shake cut short by a new key, no attention or motion
        // turned off always ends at rest.
        retrySignal.snapTo(1500f)
        // The negated comparison also treats a NaN scale as turned off.
        if (issue.attention <= 0 || !(motionScale > 0f)) return@LaunchedEffect
        retrySignal.snapTo(0f)
        retrySignal.animateTo(1500f, tween(1500, easing = LinearEasing))
    }
    LaunchedEffect(issue.retrying, issue.attention) {
        // && binds tighter than ||, so the rebound plays when a retry is running or attention is
        // positive, and only while motion is on.
        if (!issue.retrying && issue.attention <= 0 || !(motionScale > 0f)) return@LaunchedEffect
        retrySettle.snapTo(0f)
        retrySettle.animateTo(420f, tween(420, easing = LinearEasing))
    }
    // When retrying ends, the infinite transition is dropped and the icon returns to 0°.
    val spinner by if (issue.retrying && motionScale > 0f) {
        rememberInfiniteTransition().animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                tween(1000, easing = LinearEasing),
            ),
        )
    } else {
        remember { mutableFloatStateOf(0f) }
    }
    val density = LocalDensity.current

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("retry-notice:${issue.id}")
            .offset {
                // The offset is read in the layout phase, so the shake moves the notice without
                // recomposing it. Progress runs 0 to 1 over 1500 ms and the notice sits at 0
                // offset at 1.
                val progress = retrySignal.value / 1500f
                val amplitudePx = with(density) { 6.dp.toPx() } * (1f - progress)
                // sin(progress·8π) gives four full swings, and the amplitude fades linearly. At
                // progress 0.0625 (about 94 ms) it is 6 dp × 0.9375 ≈ 5.6 dp.
                IntOffset((amplitudePx * sin(progress * 8f * PI.toFloat())).roundToInt(), 0)
            },
        shape = RoundedCornerShape(16.dp),
        color = Color(0xF02A3D59),
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.padding(
                start = 14.dp,
                top = 6.dp,
                end = 8.dp,
                bottom = 6.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                flexGoText("playback_devices_failed", issue.name),
                modifier = Modifier
                    .weight(1f),
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            IconButton(
                {
                    // Taps during a retry are ignored, so one device never gets overlapping
                    // retries.
                    if (!issue.retrying) actions.onRetryDevice(issue.id)
                },
                modifier = Modifier
                    .size(44.dp)
                    .testTag("retry:${issue.id}")
                    .drawWithContent {
                        val rebound = ButtonReboundMotion.sample(retrySettle.value)
                        withTransform({ scale(rebound.body, rebound.body, center) }) {
                            this@drawWithContent.drawContent()
                        }
                    }
                    .background(Color.White.copy(alpha = 0.18f), CircleShape)
                    .border(1.dp, Color.White.copy(alpha = 0.46f), CircleShape),
                enabled = !busy,
            ) {
                Icon(
                    painterResource(R.drawable.ic_retry),
                    label,
                    modifier = Modifier.graphicsLayer { rotationZ = spinner },
                    tint = Color.White,
                )
            }
        }
    }
}
