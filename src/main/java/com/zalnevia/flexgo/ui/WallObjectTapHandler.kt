/*
 * Turns a single-finger press on a wall object into a tap or a long press. While a tap is still
 * possible, the loop waits for pointer events only until the long-press deadline. A timeout fires
 * the long press, and lifting every pointer fires the tap if the press stayed single, unconsumed
 * and within touch slop. Both callbacks are skipped while the shared gate reports multiple
 * pointers, and a disabled handler reads no input.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class WallObjectTapHandler(
  private val enabled: Boolean,
  private val gate: WallSelectionTouchGate,
  private val latestLongPress: State<() -> Unit>,
  private val latestTap: State<() -> Unit>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    if (!enabled) {
      return
    }

    awaitEachGesture {
      val pressDown = awaitFirstDown()
      pressDown.consume()
      // A tap or long press is only possible when the gesture starts as a single, finite press.
      var tapCandidate = currentEvent.changes.count { it.pressed } == 1 && pressDown.position.isFinite
      val longPressDeadline = pressDown.uptimeMillis + viewConfiguration.longPressTimeoutMillis
      var longPressFired = false

      while (true) {
        // While a long press is still possible, wait only until its deadline.
        val event = if (tapCandidate && !longPressFired) {
          val latestUptime = currentEvent.changes.maxOfOrNull { it.uptimeMillis } ?: pressDown.uptimeMillis
          // For example, with the down at 1000 ms, a 500 ms timeout and the latest event at 1300
          // ms, the wait is 200 ms; the 1 ms floor keeps the timeout above zero.
          withTimeoutOrNull((longPressDeadline - latestUptime).coerceAtLeast(1L)) {
            awaitPointerEvent()
          }
        } else {
          awaitPointerEvent()
        }

        if (event == null) {
          if (!gate.multiplePointers) {
            latestLongPress.value.invoke()
          }
          // This is set even when the gate blocked the callback, so no further timeouts occur and
          // the release cannot also count as a tap.
          longPressFired = true
          continue
        }

        if (event.changes.count { it.pressed || it.previousPressed } > 1) {
          tapCandidate = false
        } else if (
          event.changes.any {
            it.isConsumed ||
              !it.position.isFinite ||
              (it.position - pressDown.position).getDistance() > viewConfiguration.touchSlop
          }
        ) {
          tapCandidate = false
        }

        if (event.changes.none { it.pressed }) {
          if (tapCandidate && !longPressFired && !gate.multiplePointers) {
            latestTap.value.invoke()
            event.changes.forEach { it.consume() }
          }
          break
        }
      }
    }
  }
}
