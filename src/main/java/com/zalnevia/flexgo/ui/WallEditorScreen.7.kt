package com.zalnevia.flexgo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val WallInk = Color(0xFF101B2A)
private val WallMuted = Color(0xFF6A7789)
private val WallBlue = Color(0xFF2563EB)

private fun Modifier.wallArrowGestures(
    gate: WallSelectionTouchGate,
    selection: String,
    arrows: List<WallArrow>,
    density: Float,
    onBegin: () -> Unit,
    onNudge: (WallArrow, Double) -> Unit,
    onDrag: (WallAxis, Double) -> Unit,
    onScale: (Double) -> Unit,
    onEnd: () -> Unit,
): Modifier = composed {
    // rememberUpdatedState gives the long-lived handler the latest arrows and callbacks without
    // restarting the pointer detector on every recomposition.
    val currentArrows = rememberUpdatedState(arrows)
    val currentBegin = rememberUpdatedState(onBegin)
    val currentNudge = rememberUpdatedState(onNudge)
    val currentDrag = rememberUpdatedState(onDrag)
    val currentScale = rememberUpdatedState(onScale)
    val currentEnd = rememberUpdatedState(onEnd)
    val scope = rememberCoroutineScope()
    // These keys change only with gate, density or scope. The State holders stay the same
    // instances across recompositions, so new lambdas do not rebuild the handler.
    val handler = remember(
        gate,
        density,
        scope,
        currentArrows,
        currentBegin,
        currentNudge,
        currentScale,
        currentDrag,
        currentEnd,
    ) {
        WallArrowGesturesHandler(
            gate = gate,
            density = density,
            scope = scope,
            currentArrows = currentArrows,
            currentBegin = currentBegin,
            currentNudge = currentNudge,
            currentScale = currentScale,
            currentDrag = currentDrag,
            currentEnd = currentEnd,
        )
    }
    // Restart the gesture detector when the gate, selection, arrow presence or density changes
    pointerInput(gate, selection, arrows.isNotEmpty(), density) {
        // The handler reads arrows and callbacks through State, so gestures already running see
        // updated values without the block restarting.
        handler.gestures(this)
    }
}

@Composable
private fun WallAxisHandle(arrow: WallArrow, onClick: () -> Unit) {
    // Any symbol other than LEFT, RIGHT or UP is described as moving down.
    val description = flexGoText(
        when (arrow.symbol) {
            WallSymbol.LEFT -> "move_left"
            WallSymbol.RIGHT -> "move_right"
            WallSymbol.UP -> "move_up"
            else -> "move_down"
        }
    )
    Box(
        modifier = Modifier
            .size(40.dp)
            .offset { arrow.origin }
            .background(Color.White, CircleShape)
            .border(1.dp, Color(0xFFD7E0EB), CircleShape)
            .semantics {
                contentDescription = description
                // This click is a semantics action only, so accessibility services can activate
                // the handle. Returning true reports it as handled.
                this.onClick {
                    onClick()
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        WallGlyph(arrow.symbol, WallBlue, Modifier.size(19.dp))
    }
}

@Composable
private fun WallScaleButton(text: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    // The text is forced left-to-right so its characters keep their order in right-to-left
    // locales.
    Text(
        text = text,
        modifier = Modifier
            .wrapContentWidth()
            .background(Color.White, RoundedCornerShape(9.dp))
            .border(1.dp, Color(0xFFDDE4ED), RoundedCornerShape(9.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = description }
            .padding(horizontal = 9.dp, vertical = 10.dp),
        style = TextStyle(textDirection = TextDirection.Ltr),
        color = if (enabled) WallInk else WallMuted,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        maxLines = 1,
    )
}
