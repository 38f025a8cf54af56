/*
 * Pointer-input handler that runs gestureBody once for each gesture, passing along the captured
 * density, touch gate, history and state holders. busy is fixed when the handler is constructed,
 * so a handler made while busy ignores all input for its whole lifetime, and only a new instance
 * can re-enable gestures.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class GestureHandler(
    private val busy: Boolean,
    private val density: Float,
    private val selectionTouchGate: WallSelectionTouchGate,
    private val history: WallHistory,
    private val latestSelection: State<String?>,
    private val latestViewport: State<WallViewport>,
    private val latestDocument: State<WallDocument>,
    private val gestureActive: MutableState<Boolean>,
    private val selection: MutableState<String?>,
    private val activeSnap: MutableState<WallSnap?>,
    private val current: MutableState<WallDocument>,
    private val latestChange: State<(WallDocument) -> Unit>,
    private val viewport: MutableState<WallViewport>,
    private val historyRevision: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Checked once, when the pointer-input coroutine starts; returning here ends it without
        // awaiting any event.
        if (busy) return
        // awaitEachGesture runs the block once per gesture and waits for every pointer to lift
        // before it starts the next one.
        awaitEachGesture {
            gestureBody(
                density,
                selectionTouchGate,
                history,
                latestSelection,
                latestViewport,
                latestDocument,
                gestureActive,
                selection,
                activeSnap,
                current,
                latestChange,
                viewport,
                historyRevision,
            )
        }
    }
}
