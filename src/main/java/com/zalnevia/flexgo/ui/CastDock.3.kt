package com.zalnevia.flexgo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Returns the first step still blocking a cast in [mode], or null when the cast can start.
fun missingCastStep(mode: String, state: FlexGoSnapshot): MissingCastStep? {
    if (mode.isEmpty()) return MissingCastStep.MODE
    if (state.localCastBlock.isNotEmpty()) return MissingCastStep.LOCAL
    if (mode in listOf("MEDIA", "VIDEO", "IMAGE") &&
        (state.sourceName.isBlank() || state.sourceKind !in listOf("IMAGE", "VIDEO"))
    ) return MissingCastStep.MEDIA
    val selected = state.selectedDevices
    // PULL only needs one usable selected target.
    val targetReady = selected.any { it.unavailableReason(mode).isEmpty() }
    // A selected device that cannot serve this mode blocks the cast, except in PULL when at least
    // one other selected device is usable. An empty selection passes here and fails the count
    // check below.
    if (selected.any { it.unavailableReason(mode).isNotEmpty() } && !(mode == "PULL" && targetReady)) {
        return MissingCastStep.UNAVAILABLE
    }
    // EXTEND needs two selected targets, and every other mode needs one.
    val required = if (mode == "EXTEND") 2 else 1
    if (selected.size < required) {
        // If a usable device is left unselected, the user must pick it. Otherwise more devices
        // still have to be found.
        if (state.devices.any { !it.selected && it.unavailableReason(mode).isEmpty() }) {
            return MissingCastStep.TARGETS
        }
        return MissingCastStep.DISCOVERY
    }
    return null
}

/**
 * One gentle horizontal nudge each time [request] changes to a positive value;
 * skipped when animations are turned off.
 */
@Composable
fun Modifier.castAttention(request: Int): Modifier {
    val offset = remember { Animatable(0f) }
    LaunchedEffect(request) {
        // Resets a nudge cut short by a newer request, so each one starts centred.
        offset.snapTo(0f)
        // A scale of 0 means animations are off. With no scale in the context, 1 is assumed and
        // the nudge runs.
        val motionScale = coroutineContext[MotionDurationScale.Key]?.scaleFactor ?: 1f
        if (request > 0 && motionScale > 0f) {
            offset.animateTo(
                0f,
                keyframes {
                    durationMillis = 330
                    0f at 0
                    -3.5f at 65
                    3f at 140
                    -1.8f at 215
                    0f at 330
                },
            )
        }
    }
    return drawWithContent {
        // The offset is in dp and converted to pixels, so the nudge peaks at 3.5 dp at any
        // density. Only drawing moves; layout and touch bounds stay put.
        translate(left = offset.value.dp.toPx()) {
            this@drawWithContent.drawContent()
        }
    }
}

@Composable
fun DockMediaPreview(
    state: FlexGoSnapshot,
    actions: FlexGoActions,
    bitmap: ImageBitmap?,
    modifier: Modifier,
    mediaPreview: @Composable () -> Unit,
) {
    val playing = state.page == "PLAYING"
    val label = dockText("更换图片或视频", "Change photo or video")
    Box(
        modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFFE8EEF3))
            .border(1.dp, Color(0xFFA5B5C4), RoundedCornerShape(9.dp))
            .clickable(enabled = !playing, onClick = actions::onReplaceMedia)
            .semantics {
                contentDescription = label
            }
            .testTag("dock-media-preview"),
        contentAlignment = Alignment.Center,
    ) {
        val livePreview = playing && state.sourceKind == "VIDEO"
        if (livePreview) {
            mediaPreview()
        }
        // The poster is drawn after the live video, so it covers the video until the preview is
        // ready.
        if (!livePreview || !state.previewReady) {
            if (bitmap != null) {
                Image(
                    bitmap,
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else if (state.posterState == "LOADING") {
                CircularProgressIndicator(
                    Modifier.size(18.dp), strokeWidth = 2.dp,
                )
            } else {
                FlexGoIcon(
                    if (state.sourceKind == "IMAGE") "image" else "video",
                    FlexGoColors.muted,
                    Modifier.size(22.dp),
                )
            }
        }
    }
}
