/*
 * Plays the dock hint by snapping hint to 0 and tweening it linearly to 420 over 420 ms, so its
 * value follows elapsed milliseconds. It is skipped when the hint count is 0.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.MotionDurationScale
import kotlin.coroutines.coroutineContext

/** 提示动画：从 0 线性推进到 420，历时 420ms。 */
internal suspend fun castDockHintAnimation(
    hint: Animatable<Float, AnimationVector1D>,
    hintLatest: MutableIntState,
) {
    // 提示计数为 0 时不播放。
    if (hintLatest.intValue == 0) return
    // 动画时长缩放不大于 0（减少动态效果）时跳过。
    val reducedMotion = !((coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f) > 0f)
    if (reducedMotion) return
    // Snapping first makes the sweep restart from 0 even if an earlier run stopped partway.
    hint.snapTo(0f)
    hint.animateTo(
        420f,
        tween(420, easing = LinearEasing),
    )
}
