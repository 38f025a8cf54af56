/*
 * Wraps WallArrowGestures as a Compose pointer-input handler. Inside awaitEachGesture, each
 * gesture gets a fresh WallArrowGestures built from the shared gate, density and coroutine scope
 * plus the State-held targets and callbacks, and its invoke then runs in that gesture's scope.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal class WallArrowGesturesHandler(
  private val gate: WallSelectionTouchGate,
  private val density: Float,
  private val scope: CoroutineScope,
  private val targets: State<List<WallArrow>>,
  private val begin: State<() -> Unit>,
  private val nudge: State<(WallArrow, Double?) -> Unit>,
  private val scale: State<(Double) -> Unit>,
  private val drag: State<(WallAxis, Double) -> Unit>,
  private val end: State<() -> Unit>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Each gesture is handed the latest callbacks through their State holders.
    awaitEachGesture {
      // Because the instance is built inside awaitEachGesture, it is rebuilt at the start of every
      // gesture.
      with(WallArrowGestures(
        gate = gate,
        density = density,
        coroutineScope = scope,
        targets = targets,
        begin = begin,
        nudge = nudge,
        scale = scale,
        drag = drag,
        end = end,
      )) { invoke() }
    }
  }
}
