package com.zalnevia.flexgo.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.StartButtonContent(waiting: Boolean, tagPrefix: String, label: String,
    progressColor: Color, waitingStopping: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        if (waiting) {
            Box(Modifier.testTag("$tagPrefix-waiting"), contentAlignment = Alignment.TopStart) {
                StopProgress(progressColor, if (waitingStopping) "stopping" else "preparing")
            }
        }
        // Two lines with an ellipsis keep long labels inside the button next to the spinner.
        Text(label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}

@Composable
private fun DeviceCard(device: FlexGoDevice, modeId: String, modeRequiresReason: Boolean,
    lockSelections: Boolean, actions: FlexGoActions, quick: Boolean, settingsMode: Boolean,
    attention: Int = 0, magnetic: Boolean = false, onTap: () -> Unit) {
    val reason = device.unavailableReason(modeId)
    val activity = if (device.activityLabel.isEmpty()) "" else flexGoText(device.activityLabel)
    // Settings mode always accepts taps; otherwise a card is tappable when it is already selected,
    // or when selecting is allowed and the device has no unavailability reason.
    val enabled = settingsMode || !lockSelections && (device.selected || modeRequiresReason && reason.isEmpty())
    val selectionLabel = flexGoText(if (device.selected) "selected" else "not_selected")
    // Fill and border both animate over 160 ms so they change together.
    val fillColor by animateColorAsState(if (device.selected) FlexGoColors.selectionFill else Color.White, tween(160))
    val borderColor by animateColorAsState(if (device.selected) FlexGoColors.accent else Color(0xFFD9E3ED), tween(160))
    // Attention draws as body layers only when not magnetic; a magnetic card gets castAttention on
    // the outer Box instead, so the two never combine.
    val layers = if (attention > 0 && !magnetic) attentionLayers(attention) else null
    val shape = RoundedCornerShape(16.dp)
    // The outer Box carries rejectedTap only while the Surface is disabled, and the magnetic
    // attention modifier only when attention is above zero.
    Box(
        Modifier.fillMaxWidth()
            .rejectedTap(!enabled)
            .then(if (magnetic && attention > 0) Modifier.castAttention(attention) else Modifier)
            .testTag("card:${device.id}"),
        contentAlignment = Alignment.TopStart,
    ) {
        // In settings mode a tap opens the device settings rather than calling onTap, and enabled
        // is always true there.
        Surface(
            onClick = {
                if (settingsMode) actions.onDeviceSettings(device.id) else onTap()
            },
            modifier = Modifier.fillMaxWidth()
                .then(layers?.body ?: Modifier)
                .testTag("${if (quick) "quick-device" else "device"}:${device.id}")
                .semantics {
                    // The activity suffix is appended only when non-empty, giving "id · activity"
                    // or just "id".
                    contentDescription = if (activity.isEmpty()) "${device.id}" else "${device.id} · $activity"
                    // Selection semantics are left out in settings mode, where a tap does not
                    // change selection.
                    if (!settingsMode) {
                        this.selected = device.selected
                        stateDescription = selectionLabel
                    }
                },
            enabled = enabled,
            shape = shape,
            color = fillColor,
            contentColor = FlexGoColors.ink,
            border = BorderStroke(if (device.selected) 2.dp else 1.dp, borderColor),
        ) {
            DeviceCardContent(layers, device, reason, activity)
        }
    }
}
