package com.zalnevia.flexgo.ui

/**
 * One drag of an arrow handle. Moves add up from the position [id] had in [origin], so the object
 * follows the finger along [axis] only, snapping to the edges of the other objects.
 */
internal class WallAxisDrag(val origin: WallDocument, val id: String, val axis: WallAxis) {
    private var dx = 0.0
    private var dy = 0.0
    private var last: WallSnap? = null

    fun moveBy(dx: Double, dy: Double, viewScale: Double): WallSnap {
        this.dx += dx
        this.dy += dy
        val start = origin.rect(id) ?: return WallSnap(WallPoint(this.dx, this.dy))
        // The last snap is passed back, so a held edge stays held within the release distance.
        val snap = origin.snapObject(id, start.x + this.dx, start.y + this.dy, viewScale, last, axis)
        // The other axis keeps its starting coordinate, and only the drag axis reports an edge.
        val next = if (axis == WallAxis.HORIZONTAL) {
            WallSnap(WallPoint(snap.point.x, start.y), xEdge = snap.xEdge)
        } else {
            WallSnap(WallPoint(start.x, snap.point.y), yEdge = snap.yEdge)
        }
        last = next
        return next
    }
}
