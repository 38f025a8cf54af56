package com.zalnevia.flexgo.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.time.TimeSource

// After a long press, keeps nudging by the hold distance gained since the press
// until a second pointer appears.
internal suspend fun CoroutineScope.repeatNudge(
    held: Ref.BooleanRef,
    gate: WallSelectionTouchGate,
    pressedAt: TimeSource.Monotonic.ValueTimeMark,
    arrow: WallArrow,
    nudge: State<(WallArrow, Double?) -> Unit>,
) {
    // Runs after 800 ms of holding, so the hold is flagged before the second-pointer check and
    // stays flagged even if repeating stops at once.
    delay(800L)
    held.element = true
    var fired = 0.0
    if (gate.multiplePointers) return
    delay(20L)
    while (!gate.multiplePointers) {
        val ms = pressedAt.elapsedNow().inWholeMilliseconds
        // Floored so only whole steps fire: holdDistance 0.4 then 1.3 sends nothing, then 1.0.
        // fired holds the total sent so far.
        val dir = floor(WallGestures.holdDistance(ms))
        if (dir > fired) {
            nudge.value(arrow, dir - fired)
            fired = dir
        }
        if (gate.multiplePointers) return
        delay(20L)
    }
}
