package com.zalnevia.flexgo.ui

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// Light color scheme used by the app.
private val FlexGoScheme = lightColorScheme(
    primary = FlexGoColors.accent,
    onPrimary = Color.White,
    background = FlexGoColors.background,
    surface = Color.White,
    onSurface = FlexGoColors.ink,
    onSurfaceVariant = FlexGoColors.muted,
)
