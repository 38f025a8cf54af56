package com.zalnevia.flexgo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

private val WallInk = Color(0xFF101B2A)

@Composable
private fun ColumnScope.WallEditorDropdownItems(
    state: MutableState<WallDocument>,
    history: WallHistory,
    revision: MutableIntState,
    onChange: State<(WallDocument) -> Unit>,
    scale: Float,
    menuOpen: MutableState<Boolean>,
    size: MutableState<IntSize>,
    viewport: MutableState<WallViewport>,
    readOnly: Boolean,
    touchGate: WallSelectionTouchGate,
    selectedObjectId: MutableState<String?>,
) {
    // The arranged document is committed before fitting and is also passed to fit directly, so the
    // view is framed on the new layout.
    DropdownMenuItem(
        text = { Text(flexGoText("arrange_one_row")) },
        onClick = {
            menuOpen.value = false
            val arranged = state.value.arrange(false)
            commit(history, state, revision, onChange, arranged)
            fit(scale, state, size, viewport, arranged)
        },
    )
    // Same as the single row, but arrange(true) builds the mirrored row.
    DropdownMenuItem(
        text = { Text(flexGoText("arrange_mirror_row")) },
        onClick = {
            menuOpen.value = false
            val arranged = state.value.arrange(true)
            commit(history, state, revision, onChange, arranged)
            fit(scale, state, size, viewport, arranged)
        },
    )
    // Only the viewport changes here, so nothing is committed to history.
    DropdownMenuItem(
        text = { Text(flexGoText("fit_view")) },
        onClick = {
            menuOpen.value = false
            fit(scale, state, size, viewport)
        },
    )
    // While screens overlap, list them so one can be picked out.
    if (state.value.overlaps().isNotEmpty()) {
        // Read-only disables both gestures. Long press always sets this screen as the selection,
        // while tap defers to selectOnTap; both close the menu first. The 48 dp minimum height
        // keeps each row a full touch target.
        state.value.screens.forEach { screen ->
            Text(
                text = flexGoText("screen_choice", screen.number.toString(), screen.name),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .wallObjectTap(
                        enabled = !readOnly,
                        gate = touchGate,
                        onLongPress = {
                            menuOpen.value = false
                            selectedObjectId.value = screen.id
                        },
                        onTap = {
                            menuOpen.value = false
                            selectOnTap(selectedObjectId, screen.id)
                        },
                    )
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                color = WallInk,
            )
        }
    }
}
