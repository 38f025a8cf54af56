package com.zalnevia.flexgo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.currentCoroutineContext

@Composable
fun PlaybackScreen(
    state: FlexGoSnapshot,
    actions: FlexGoActions,
    sourceFrame: ImageBitmap?,
    backAvailable: Boolean,
    overlaysAvailable: Boolean = true,
    preview: @Composable () -> Unit,
) {
    val showControlsDescription = flexGoText("show_playback_controls")
    val replayDescription = flexGoText("replay")
    val controlsExpandedState = remember { mutableStateOf(false) }
    var controlsExpanded by controlsExpandedState
    // The state holder itself is passed down, so the content can raise requests directly.
    val attentionRequestState = remember { mutableIntStateOf(0) }
    var attentionRequest by attentionRequestState
    var playedAttentionRequest by remember { mutableIntStateOf(0) }
    val stopping = state.stopping

    // Requests another attention pulse unless playback is stopping.
    fun reveal() {
        if (!stopping) attentionRequest += 1
    }

    val secondaryAvailable = state.startAction.isNotEmpty()
    val secondaryCancelling = state.startCancelling
    val liveSource = state.sourceKind == "LIVE"
    val stopProgress = animateFloatAsState(
        targetValue = if (state.playing) 1f else 0f,
        animationSpec = tween(180),
        label = "viewed-label",
    )
    // The pulse rests at 420, its end value, so drawing is unscaled until a request arrives. A
    // pulse runs linearly from 0 to 420 over 420 ms, so the value tracks elapsed milliseconds.
    val attentionPulse = remember { Animatable(420f) }
    // Plays the pulse only for a new request, and only when animations are not disabled.
    LaunchedEffect(attentionRequest, stopping) {
        // Resets to rest first, so a pulse cancelled by a key change never leaves the buttons
        // frozen mid-scale.
        attentionPulse.snapTo(420f)
        // Comparing with the last played request keeps a restart caused only by a change in
        // stopping from replaying an old pulse. On first composition both are 0, so nothing plays.
        val shouldPulse = attentionRequest != playedAttentionRequest
        playedAttentionRequest = attentionRequest
        // A scale factor of 0 means animations are turned off. A missing MotionDurationScale
        // counts as enabled.
        if (shouldPulse && !stopping && currentCoroutineContext()[MotionDurationScale]?.scaleFactor.let { it == null || it > 0f }) {
            attentionPulse.snapTo(0f)
            attentionPulse.animateTo(
                targetValue = 420f,
                animationSpec = tween(durationMillis = 420, easing = LinearEasing),
            )
        }
        // Runs after any pulse. A pulse is never started while stopping, so the controls collapse
        // at once.
        if (stopping) controlsExpanded = false
    }
    // The pulse value is read in the draw phase, so each frame only redraws and doesn't recompose.
    val startButtonScale = Modifier.drawWithContent {
        val motion = ButtonReboundMotion.sample(attentionPulse.value)
        val scale = motion.body
        val anchor = center
        withTransform({ scale(scale, scale, pivot = anchor) }) {
            this@drawWithContent.drawContent()
        }
    }
    val secondaryButtonScale = Modifier.drawWithContent {
        val motion = ButtonReboundMotion.sample(attentionPulse.value)
        // This is the ratio of glyph to body. A body of 0 would give an infinite or NaN scale.
        val scale = motion.glyph / motion.body
        val anchor = center
        withTransform({ scale(scale, scale, pivot = anchor) }) {
            this@drawWithContent.drawContent()
        }
    }
    val stopBackground = Color(0xF21A4C83)
    val stopBorder = BorderStroke(1.dp, Color.White.copy(alpha = 0.88f))
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (liveSource || !overlaysAvailable) Color.Transparent else Color(0xFF0B1B32)),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            playbackScreenContent(
                liveSource,
                overlaysAvailable,
                showControlsDescription,
                stopping,
                attentionRequestState,
                state,
                backAvailable,
                secondaryAvailable,
                preview,
                sourceFrame,
                stopProgress,
                startButtonScale,
                secondaryCancelling,
                stopBackground,
                actions,
                stopBorder,
                secondaryButtonScale,
                replayDescription,
                controlsExpandedState,
                ::reveal,
            )
        }
    }
}
