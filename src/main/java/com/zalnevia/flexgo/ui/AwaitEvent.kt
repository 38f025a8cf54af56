/*
 * Suspends until the next pointer event arrives and returns it, as a file-private shorthand.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

private suspend fun AwaitPointerEventScope.awaitEvent(): PointerEvent = awaitPointerEvent()
