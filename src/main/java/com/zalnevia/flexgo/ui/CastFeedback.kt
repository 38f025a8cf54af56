/*
 * Adds a short attention cue to tappable elements and notices. rejectedTap watches taps without
 * consuming them and raises a counter on each clean tap, which swaps the receiver for
 * castAttention keyed on that count. attentionLayers restarts a linear progress from 0 to 420
 * whenever its request changes and scales drawn content by ButtonReboundMotion samples. When the
 * motion duration scale is zero, notices appear without animation and progress rests at 420.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

@Composable
fun Modifier.rejectedTap(enabled: Boolean): Modifier {
    // Zero means no valid tap yet, so the receiver is used unchanged; each later count is passed
    // to castAttention as a new value.
    var rejectionRequest by remember { mutableIntStateOf(0) }
    val rejection = if (rejectionRequest == 0) this else castAttention(rejectionRequest)
    val gesture = if (enabled) {
        Modifier.pointerInput(Unit) {
            awaitEachGesture {
                // The Initial pass with requireUnconsumed false sees the press even when children
                // consume it, and nothing here consumes, so children still get the tap.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // A tap counts only while it stays single-pointer, within touch slop and inside the bounds.
                var tapIsValid = true
                while (true) {
                    val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                    val pointer = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                    val moved = (pointer.position - down.position).getDistance()
                    val stillInside = pointer.position.x in 0f..size.width.toFloat() &&
                        pointer.position.y in 0f..size.height.toFloat()
                    // Once any check fails the flag stays false, so dragging out and back inside
                    // still doesn't count.
                    tapIsValid = tapIsValid && event.changes.size == 1 && moved <= viewConfiguration.touchSlop && stillInside
                    // Counting happens on release, so a press alone never triggers anything.
                    if (!pointer.pressed) {
                        if (tapIsValid) rejectionRequest++
                        break
                    }
                }
            }
        }
    } else {
        Modifier
    }
    return rejection.then(gesture)
}

@Composable
fun CastNotice(
    message: String?,
    request: Int,
    modifier: Modifier = Modifier,
    content: @Composable (String) -> Unit,
) {
    // Keeps the last non-null message so the exit animation still has text after message turns
    // null.
    val retained = remember { mutableStateOf(message.orEmpty()) }
    if (message != null) SideEffect { retained.value = message }
    val motionScale = rememberCoroutineScope()
        .coroutineContext[MotionDurationScale]
        ?.scaleFactor ?: 1f
    // The negated form also treats NaN as motion off; the notice then appears and vanishes
    // instantly.
    if (!(motionScale > 0f)) {
        if (message != null) Box(modifier = modifier) { content(message) }
        return
    }
    val layers = attentionLayers(request)
    AnimatedVisibility(
        visible = message != null,
        modifier = modifier,
        enter = fadeIn(tween(140)) + expandVertically(tween(160)),
        exit = fadeOut(tween(110)) + shrinkVertically(tween(145)),
    ) {
        Box(modifier = layers.body) { content(message ?: retained.value) }
    }
}

@Composable
fun attentionLayers(request: Int): AttentionLayers {
    val progress = remember { Animatable(420f) }
    val animationScale = rememberCoroutineScope().coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
    val enabled = animationScale > 0f
    LaunchedEffect(request, enabled) {
        // Request 0 or disabled motion snaps to rest; any other change restarts the 420 ms linear
        // run, and LaunchedEffect cancels a run still in progress.
        if (request == 0 || !enabled) progress.snapTo(420f)
        else {
            progress.snapTo(0f)
            progress.animateTo(
                420f,
                tween(420, easing = LinearEasing),
            )
        }
    }

    // The modifiers are built once and read progress.value at draw time, so each frame redraws
    // without recomposition.
    return remember(progress) {
        AttentionLayers(
            Modifier.drawWithContent {
                val frame = ButtonReboundMotion.sample(progress.value)
                withTransform({ scale(frame.body, frame.body, center) }) { this@drawWithContent.drawContent() }
            },
            Modifier.drawWithContent {
                val frame = ButtonReboundMotion.sample(progress.value)
                // If this layer is drawn inside the body layer, dividing undoes the outer scale:
                // body 0.9 and glyph 0.99 give 1.1, netting 0.99.
                val relative = frame.glyph / frame.body
                withTransform({ scale(relative, relative, center) }) { this@drawWithContent.drawContent() }
            },
        )
    }
}
