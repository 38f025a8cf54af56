package com.zalnevia.flexgo.ui

import androidx.compose.ui.Modifier

/** Body 与 content 两层彼此独立的 Modifier。 */
class AttentionLayers(
    val body: Modifier,
    val content: Modifier,
)
