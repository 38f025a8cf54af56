package com.zalnevia.flexgo.ui

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag

/**
 * The quick mode menu: an optional [summary] action on top, then one item per option.
 * Options that are enabled pulse while [attention] is above zero.
 */
@Composable
private fun ModeMenu(
    expanded: Boolean,
    options: List<Pair<String, String>>,
    selectedKey: String,
    activeKeys: List<String>,
    isEnabled: (String) -> Boolean,
    onPick: (String) -> Unit,
    summary: String? = null,
    summaryEnabled: Boolean = true,
    labelOverride: String? = null,
    onAllClick: () -> Unit = {},
    attention: Int = 0,
    onDismiss: () -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        containerColor = Color.White
    ) {
        if (summary != null) {
            // An override wins. Otherwise the selected option's label is shown, or nothing after
            // the dot when selectedKey matches no option.
            val displaySummary = labelOverride ?: options.find { it.first == selectedKey }?.second ?: ""
            DropdownMenuItem(
                modifier = Modifier.rejectedTap(!summaryEnabled).testTag("cast-menu-action"),
                text = { OverflowLabel("$summary · $displaySummary", color = FlexGoColors.Accent) },
                onClick = onAllClick,
                enabled = summaryEnabled
            )
            HorizontalDivider()
        }
        options.forEach { (key, label) ->
            val layers = if (attention > 0 && isEnabled(key)) attentionLayers(attention) else null
            val enabled = isEnabled(key)
            val isActive = activeKeys.contains(key)
            DropdownMenuItem(
                modifier = Modifier
                    .then(layers?.body ?: Modifier)
                    .rejectedTap(!isEnabled(key))
                    .testTag("quick-mode:$key"),
                text = {
                    OverflowLabel(
                        if (isActive) "▶ $label" else label,
                        layers?.content ?: Modifier,
                        color = if (isActive) Color(0xFF146546) else FlexGoColors.Ink
                    )
                },
                onClick = remember(onPick, key) { { onPick(key) } },
                enabled = enabled,
                trailingIcon = {
                    if (key == selectedKey) {
                        // The check mark follows selectedKey alone. Active keys get the ▶ prefix
                        // instead, so one item can show both.
                        Text("✓", color = FlexGoColors.Accent)
                    }
                }
            )
        }
    }
}

/** Whether the home screen is wide enough to lay its parts out side by side. */
fun sideBySideHome(width: Float, height: Float): Boolean {
    // A zero or negative height never counts as side by side, even for a very wide layout.
    if (height <= 0f) return false
    // Both limits must hold: at least 432 wide and at least 1.25 times the height. For example,
    // 600×400 passes (600 ≥ 500), but 500×420 fails (500 < 525).
    val landscape = width >= 432f && width >= height * 1.25f
    return landscape
}
