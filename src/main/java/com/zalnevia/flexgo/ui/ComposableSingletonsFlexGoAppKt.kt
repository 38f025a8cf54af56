package com.zalnevia.flexgo.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each lambda is a val on an object, so one instance is shared by every place that uses it.
 */
internal object ComposableSingletonsFlexGoAppKt {
    internal val lambda_477303449: @Composable () -> Unit =
        {
        }

    /**
     * Shows the message as a centered, ink-colored pill with a white rounded background.
     */
    internal val lambda_645408671: @Composable (String) -> Unit =
        { message ->
            Text(
                message,
                color = FlexGoColors.ink,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 3.dp)
                    .semantics {
                        // A polite live region makes screen readers announce changed text after
                        // the current speech rather than interrupting it.
                        liveRegion = LiveRegionMode.Polite
                    },
            )
        }

    /**
     * The error color comes from the current MaterialTheme, so it follows the active color scheme.
     */
    internal val lambda_934687515: @Composable (String) -> Unit =
        { message ->
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .semantics {
                        liveRegion = LiveRegionMode.Polite
                    },
            )
        }

    internal val lambda_1352269611: @Composable () -> Unit =
        {
            Text(
                flexGoText("wifi_stall_advice"),
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }

    /**
     * Receives AnimatedVisibilityScope, so it is content for AnimatedVisibility; the 520dp cap
     * stops the advice banner from stretching across wide screens.
     */
    internal val lambda_200387098: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            Surface(
                color = Color(0xF0223B59),
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.widthIn(max = 520.dp),
                content = lambda_1352269611,
            )
        }

    internal val lambda_210848334: @Composable () -> Unit =
        {
        }
}
