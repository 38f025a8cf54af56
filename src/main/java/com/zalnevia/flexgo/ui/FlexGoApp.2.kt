package com.zalnevia.flexgo.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun FlexGoApp(
    state: FlexGoSnapshot,
    actions: FlexGoActions,
    languageTag: String = "en",
    bitmap: ImageBitmap? = null,
    content: @Composable () -> Unit = {},
) {
    // The locale tag for strings is resolved here, while the layout direction is taken from the
    // raw languageTag.
    CompositionLocalProvider(
        LocalFlexGoLanguageTags provides FlexGoStrings.resolveLocaleTag(languageTag),
        LocalLayoutDirection provides
            if (FlexGoStrings.isRtl(languageTag)) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        MaterialTheme(colorScheme = FlexGoScheme) {
            Box(Modifier.fillMaxSize()) {
            HomeScreen(state, actions, bitmap, content)
            // The wall editor appears as a dialog over HomeScreen only while page is "WALL".
            if (state.page == "WALL") {
                // Without a stored wall, build an initial one when at least two sized devices
                // are selected and the source size is known.
                val wallDocument = state.wallDocument ?: state.selectedDevices
                    .takeIf { devices ->
                        devices.size >= 2 &&
                            devices.all { it.width > 0 && it.height > 0 } &&
                            state.sourceWidth > 0 &&
                            state.sourceHeight > 0
                    }
                    ?.mapIndexed { index, device ->
                        WallScreen(
                            device.id,
                            device.name,
                            index + 1,
                            device.width,
                            device.height,
                        )
                    }
                    ?.let { screens ->
                        WallDocument.initial(screens, state.sourceWidth, state.sourceHeight)
                    }
                // Platform default width is off so the Surface's fractional sizing applies.
                // Dismissing the dialog calls closeWall.
                Dialog(
                    onDismissRequest = actions::closeWall,
                    properties = DialogProperties(
                        usePlatformDefaultWidth = false,
                    ),
                ) {
                    // On a 1600dp-wide window, 94% is 1504dp, capped to 1200dp; the height is
                    // always 89% of the window.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth(0.94f)
                            .widthIn(max = 1200.dp)
                            .fillMaxHeight(0.89f),
                        shape = RoundedCornerShape(24.dp),
                        color = Color.White,
                    ) {
                        // Null means no stored wall and no initial one could be built, so only the
                        // header with its back action is shown.
                        if (wallDocument == null) {
                            Column {
                                PageHeader(
                                    flexGoText("wall_title"),
                                    onBack = actions::closeWall,
                                )
                            }
                        } else {
                            // Keyed on the ordered screen ids, so local edits survive
                            // recomposition. A new wallDocument with the same ids is ignored here;
                            // a changed or reordered id list restarts from the incoming document.
                            var editedDocument by remember(wallDocument.screens.map { it.id }) {
                                mutableStateOf(wallDocument)
                            }
                            // Each edit updates the local copy and is also passed to
                            // actions.setWallDocument.
                            WallEditorScreen(
                                document = editedDocument,
                                onDocumentChange = {
                                    editedDocument = it
                                    actions.setWallDocument(it)
                                },
                                onReset = actions::resetWall,
                                onCancel = actions::cancelWall,
                                cancelVisible = state.startAction == "WALL",
                                cancelEnabled = state.startCancelling,
                                busy = state.busy,
                                error = state.error,
                                sourceKind = state.sourceKind,
                                previewBitmap = bitmap,
                                onSubmit = actions::submitWall,
                            )
                        }
                    }
                }
            }
            }
        }
    }
}
