/*
 * Looks up a catalog string for the composition's language tags, which default to "en" when none
 * are provided.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

val LocalFlexGoLanguageTags = staticCompositionLocalOf { "en" }

@Composable
fun flexGoText(
    key: String,
    vararg args: String,
): String = FlexGoStrings.resolve(
    languageTags = LocalFlexGoLanguageTags.current,
    key = key,
    args = *args,
)
