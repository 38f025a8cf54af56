/*
 * Keeps an undo/redo history of wall documents in which a gesture's many previews collapse into
 * one undo step. Call beginGesture, then preview repeatedly, then endGesture; commit, undo and
 * redo each close any open gesture first, so its start state is recorded before they act.
 */
package com.zalnevia.flexgo.ui

internal class WallHistory(initial: WallDocument) {
    private val undo = mutableListOf<WallDocument>()
    private val redo = mutableListOf<WallDocument>()
    private var gestureStart: WallDocument? = null
    var current = initial
        private set
    val canUndo: Boolean get() = undo.isNotEmpty()
    val canRedo: Boolean get() = redo.isNotEmpty()

    fun beginGesture() {
        // Calling beginGesture again while a gesture is open keeps the first start state.
        gestureStart = gestureStart ?: current
    }

    fun preview(document: WallDocument) { current = document }

    fun endGesture() {
        val start = gestureStart ?: return
        gestureStart = null
        // A gesture that ends where it began adds no step.
        if (start != current) remember(start)
    }

    fun commit(document: WallDocument) {
        endGesture()
        if (document == current) return
        remember(current)
        current = document
    }

    fun undo(): WallDocument {
        endGesture()
        if (undo.isNotEmpty()) {
            redo.add(current)
            current = undo.removeAt(undo.lastIndex)
        }
        return current
    }

    fun redo(): WallDocument {
        endGesture()
        if (redo.isNotEmpty()) {
            undo.add(current)
            current = redo.removeAt(redo.lastIndex)
        }
        return current
    }

    // Keeps at most 50 undo steps; any new change clears the redo stack.
    private fun remember(document: WallDocument) {
        undo.add(document)
        if (undo.size > 50) undo.removeAt(0)
        redo.clear()
    }
}
