/*
 * Clears the brand tap gate when any pressed pointer lands outside the brand rectangle or cannot
 * be mapped to root coordinates. The loop never returns, so it runs until the enclosing pointer
 * input coroutine is cancelled.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates

// Resets the brand tap counter whenever a press lands outside the brand bounds.
internal suspend fun AwaitPointerEventScope.watchBrandTaps(
    brandTaps: BrandTapGate,
    header: MutableState<LayoutCoordinates?>,
    brandBounds: MutableState<Rect>,
) {
    while (true) {
        // The Initial pass delivers each event here before descendants handle it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { change ->
            val local = header.value?.takeIf { it.isAttached }?.localToRoot(change.position)
            // A null position, from a missing or detached header, counts as outside.
            if (change.pressed && (local == null || !brandBounds.value.contains(local))) {
                brandTaps.reset()
            }
        }
    }
}
