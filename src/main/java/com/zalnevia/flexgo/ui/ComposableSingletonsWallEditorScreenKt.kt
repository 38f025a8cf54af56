package com.zalnevia.flexgo.ui

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsWallEditorScreenKt {
    /**
     * Labels are looked up by key through flexGoText, so these keys must match the ones flexGoText
     * knows.
     */
    internal val lambda_1172188958: @Composable () -> Unit =
        {
            OverflowLabel(flexGoText("arrange_horizontal"))
        }

    internal val lambda_1904076693: @Composable () -> Unit =
        {
            OverflowLabel(flexGoText("arrange_vertical"))
        }

    internal val lambda_1128981142: @Composable () -> Unit =
        {
            OverflowLabel(flexGoText("show_all"))
        }
}
