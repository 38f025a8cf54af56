package com.zalnevia.flexgo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun Modifier.deviceCardSemantics(
    device: FlexGoDevice,
    checked: Boolean,
    isButton: Boolean,
    statusText: String,
    busyText: String,
): Modifier {
    return semantics {
        // Both roles carry the checked state through toggleableState, so selection is announced
        // even when the card acts as a button.
        role = if (isButton) Role.Button else Role.Checkbox
        contentDescription = device.name
        toggleableState = ToggleableState(checked)
        // The busy text is appended after a comma only when it is non-blank, so an idle device
        // reads as just its status.
        stateDescription =
            statusText +
                if (busyText.isBlank()) {
                    ""
                } else {
                    ", $busyText"
                }
    }
}

@Composable
private fun DeviceCardContent(
    layers: AttentionLayers?,
    device: FlexGoDevice,
    statusText: String,
    busyText: String,
) {
    Column(
        modifier =
            Modifier
                .then(layers?.content ?: Modifier)
                .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(66.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // An empty status text is what marks the device as online; any status text draws the
            // shape in the muted color.
            DeviceShape(
                device = device,
                online = statusText.isEmpty(),
                modifier = Modifier.align(Alignment.Center).size(width = 104.dp, height = 64.dp),
            )
            // Declared after DeviceShape so the Box draws this banner on top of the icon, across
            // its middle.
            if (busyText.isNotBlank()) {
                OverflowLabel(
                    busyText,
                    Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                        .testTag("device-busy:${device.id}")
                        .background(Color(0xFF345571))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    Color.White,
                    12.sp,
                    FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        OverflowLabel(
            FlexGoStrings.isolate(device.name),
            Modifier.padding(horizontal = 12.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        OverflowLabel(
            FlexGoStrings.isolate(device.ip),
            Modifier.padding(horizontal = 12.dp),
            FlexGoColors.muted,
            11.sp,
            lineHeight = 14.sp,
        )
        OverflowLabel(
            if (device.width > 0 && device.height > 0) {
                FlexGoStrings.isolate("${device.width} × ${device.height}")
            } else {
                "—"
            },
            Modifier.padding(horizontal = 12.dp),
            FlexGoColors.muted,
            11.sp,
            lineHeight = 14.sp,
        )
    }
}

@Composable
private fun DeviceShape(
    device: FlexGoDevice,
    online: Boolean,
    modifier: Modifier,
) {
    androidx.compose.foundation.Canvas(modifier) {
        val local =
            DeviceIconGeometry.layout(
                device.width,
                device.height,
                size.width,
                size.height,
            )
        val topLeft = Offset(local.panel.x.toFloat(), local.panel.y.toFloat())
        val panelSize = Size(local.panel.width.toFloat(), local.panel.height.toFloat())
        // Offline takes precedence over selection: a selected device that is offline is still
        // drawn muted.
        val color =
            when {
                !online -> FlexGoColors.muted
                device.selected -> FlexGoColors.accent
                else -> Color(0xFF607C99)
            }
        // Feet are drawn before the panel, so the panel's fill and outline paint over where they
        // meet.
        local.feet.forEach { foot ->
            drawLine(
                color = color,
                start = Offset(foot.x1.toFloat(), foot.y1.toFloat()),
                end = Offset(foot.x2.toFloat(), foot.y2.toFloat()),
                strokeWidth = 1.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        // Corner radius scales with the panel, capped at 5dp.
        val corner = minOf(5.dp.toPx(), panelSize.width / 9f, panelSize.height / 9f)
        // A faint fill first, then the outline on the same rect and radius so the two edges line
        // up.
        drawRoundRect(
            color = color.copy(alpha = 0.08f),
            topLeft = topLeft,
            size = panelSize,
            cornerRadius = CornerRadius(corner),
        )
        drawRoundRect(
            color = color,
            topLeft = topLeft,
            size = panelSize,
            cornerRadius = CornerRadius(corner),
            style = Stroke(width = 1.5.dp.toPx()),
        )
    }
}
