/*
 * Records in the shared gate whether the current gesture ever has more than one pointer down. It
 * reads on the Initial pass and accepts consumed events, so the flag is updated before handlers on
 * the Main pass, such as the tap handler, check it. Each first down resets the flag.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal class WallSelectionTouchMonitorBlock(
  private val gate: WallSelectionTouchGate,
) {
  suspend fun AwaitPointerEventScope.invoke() {
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    gate.multiplePointers = currentEvent.changes.count { it.pressed } > 1

    var event = awaitPointerEvent(pass = PointerEventPass.Initial)
    while (true) {
      if (event.changes.count { it.pressed || it.previousPressed } > 1) {
        gate.multiplePointers = true
      }
      if (event.changes.none { it.pressed }) break
      event = awaitPointerEvent(pass = PointerEventPass.Initial)
    }
  }
}
