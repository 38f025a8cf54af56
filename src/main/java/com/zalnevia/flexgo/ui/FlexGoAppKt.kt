package com.zalnevia.flexgo.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Overflow menu with the orientation choices; shown only for a live source.
@Composable
private fun OptionsMenu(snapshot: FlexGoSnapshot, actions: FlexGoActions) {
    // Returning before remember drops the open flag whenever the source is not live, so the menu
    // starts closed when a live source returns.
    if (snapshot.sourceKind != "LIVE") return
    val moreLabel = flexGoText("more")
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // While busy the button is disabled, but a menu that is already open stays open.
        IconButton(onClick = { open = true }, enabled = !snapshot.busy) {
            FlexGoIcon(
                kind = "more",
                color = FlexGoColors.ink,
                modifier = Modifier
                    .size(22.dp)
                    .semantics { contentDescription = moreLabel },
            )
        }
        // The Box is the anchor, so the menu drops from the button's top-start corner.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            shape = RoundedCornerShape(16.dp),
        ) {
            val canChangePhoneOrientation = snapshot.sourceKind == "LIVE"
            if (canChangePhoneOrientation) {
                // The checkmark marks the current orientation; any other orientation value leaves
                // both items unmarked.
                DropdownMenuItem(
                    text = {
                        val selected = snapshot.orientation == "landscape"
                        Text(if (selected) "${flexGoText("landscape")}  ✓" else flexGoText("landscape"))
                    },
                    onClick = { open = false; actions.onOrientation("landscape") },
                )
                DropdownMenuItem(
                    text = {
                        val selected = snapshot.orientation == "portrait"
                        Text(if (selected) "${flexGoText("portrait")}  ✓" else flexGoText("portrait"))
                    },
                    onClick = { open = false; actions.onOrientation("portrait") },
                )
            }
        }
    }
}
