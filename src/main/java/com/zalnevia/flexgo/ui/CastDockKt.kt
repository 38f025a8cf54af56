package com.zalnevia.flexgo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.chunked
import kotlin.text.removePrefix

// Receiver layout button with a dropdown of the layout options, two per row.
@Composable
private fun LayoutPicker(snapshot: FlexGoSnapshot, actions: FlexGoActions) {
    var expanded by remember { mutableStateOf(false) }
    val title = dockText("接收画面布局", "Receiver layout")
    Box {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier
                .size(width = 52.dp, height = 48.dp)
                .testTag("layout-menu")
                .semantics { contentDescription = title },
            shape = RoundedCornerShape(14.dp),
            contentPadding = PaddingValues(0.dp),
        ) {
            LayoutGlyph(
                layout = snapshot.receiveLayout,
                color = FlexGoColors.ink,
                modifier = Modifier.size(width = 25.dp, height = 17.dp),
            )
        }
        // The menu closes on outside dismiss or after a pick, and the pick is reported first.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.testTag("layout-options"),
            containerColor = Color.White,
        ) {
            // chunked(2) turns the eight layouts into four rows of two, so each row pairs the
            // entries that sit next to each other in layouts.
            layouts.chunked(2).forEach { rowLayouts ->
                Row(
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Any layout not matched below must start with "main", so "main4" is labelled
                    // "1 + 4".
                    rowLayouts.forEach { layout ->
                        val label = when (layout) {
                            "two" -> "2"
                            "four" -> "4"
                            "six" -> "6"
                            "nine" -> dockText("九分屏", "3 × 3")
                            "auto" -> dockText("自动", "Auto")
                            else -> "1 + ${layout.removePrefix("main")}"
                        }
                        // If receiveLayout matches none of these strings, no option is shown as
                        // selected.
                        val selected = layout == snapshot.receiveLayout
                        val tone = if (selected) FlexGoColors.accent else FlexGoColors.ink
                        // remember is keyed by call position in the loop. This holds because
                        // layouts is a fixed list in a fixed order.
                        var focused by remember { mutableStateOf(false) }
                        val optionShape = RoundedCornerShape(10.dp)
                        // onFocusChanged sits before selectable so it sees the focus of
                        // selectable's own focus target. Moved after it, focused would stay false.
                        // clip runs before background so the fill and the ripple stay inside the
                        // rounded corners.
                        val option = Modifier
                            .width(60.dp)
                            .heightIn(min = 48.dp)
                            .clip(optionShape)
                            .background(
                                if (selected) FlexGoColors.selectionFill else Color.White,
                                optionShape,
                            )
                            .border(
                                width = if (focused) 2.dp else 1.dp,
                                color = if (selected || focused) FlexGoColors.accent else Color(0xFFD5E0EB),
                                shape = optionShape,
                            )
                            .onFocusChanged { focused = it.isFocused }
                            .selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = {
                                    actions.onReceiveLayout(layout)
                                    expanded = false
                                },
                            )
                            .testTag("layout:$layout")
                        // Padding is added after the clickable and bordered chain, so it sits
                        // inside the border and stays part of the tap area.
                        Column(
                            modifier = option.padding(horizontal = 2.dp, vertical = 2.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            LayoutGlyph(layout, color = tone, modifier = Modifier.size(width = 34.dp, height = 22.dp))
                            OverflowLabel(
                                text = label,
                                color = tone,
                                fontSize = 12.sp,
                                lineHeight = 14.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Order sets the menu grid: two|main2, four|main4, six|main6, nine|auto. Adding an odd entry
 * leaves it alone in the last row.
 */
private val layouts = listOf("two", "main2", "four", "main4", "six", "main6", "nine", "auto")
