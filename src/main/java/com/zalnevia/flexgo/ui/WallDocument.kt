package com.zalnevia.flexgo.ui

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max

data class WallDocument(
    val screens: List<WallScreen>,
    val content: WallContent,
) {
    /**
     * Runs on every construction, including each copy made by the edit methods, so no edit can
     * produce an empty wall, more than 64 screens, or two screens sharing an id or a number.
     */
    init {
        require(screens.isNotEmpty() && screens.size <= 64)
        require(screens.map { it.id }.distinct().size == screens.size)
        require(screens.map { it.number }.distinct().size == screens.size)
    }

    /**
     * Checks the reserved content id first, then takes the first screen with a matching id; a null
     * or unknown id gives null, which the edit methods treat as a no-op.
     */
    fun rect(id: String?): WallRect? {
        if (id == "\u0000content") return content.rect
        return screens.firstOrNull { it.id == id }?.rect
    }

    fun objectScale(id: String?): Double? =
        if (id == "\u0000content") content.scale else screens.firstOrNull { it.id == id }?.scale

    /**
     * Converts drag pixels into wall units: the content moves one unit per pixel and a screen
     * moves by its own scale, so a screen at scale 2 dragged 10 pixels moves 20.
     */
    fun pixelStepSize(id: String?): Double? =
        if (id == "\u0000content") 1.0 else objectScale(id)

    fun movePixels(id: String?, dx: Double, dy: Double): WallDocument =
        pixelStepSize(id)?.let { moveBy(id, dx * it, dy * it) } ?: this

    fun moveBy(id: String?, dx: Double, dy: Double): WallDocument {
        // NaN or infinite deltas leave the document unchanged instead of writing non-finite
        // coordinates.
        if (!dx.isFinite() || !dy.isFinite()) return this
        return update(id) { x, y, scale -> Triple(x + dx, y + dy, scale) }
    }

    fun moveTo(id: String?, x: Double, y: Double): WallDocument =
        update(id) { _, _, scale -> Triple(x, y, scale) }

    fun scaleTo(id: String?, value: Double, anchor: WallPoint? = null): WallDocument {
        val rect = rect(id) ?: return this
        val previous = objectScale(id) ?: return this
        if (!value.isFinite()) return this
        val minimum = 0.05
        // Content may grow until its larger side reaches 524288 units, so a 1920 by 1080 content
        // caps at about 273.07; screens cap at 16.
        val maximum = if (id == "\u0000content") 524288.0 / max(content.width, content.height) else 16.0
        val next = value.coerceIn(minimum, maximum)
        // Only the content honours a caller-supplied anchor; screens always scale around their centre.
        val fixed = (if (id == "\u0000content") anchor else null)
            ?: WallPoint(rect.x + rect.width / 2, rect.y + rect.height / 2)
        // Positions are rescaled about the fixed point: going from scale 1 to 2 with fixed.x at
        // 100, an x of 40 becomes 100 - 60 * 2 = -20.
        val ratio = next / previous
        return update(id) { x, y, _ ->
            Triple(fixed.x - (fixed.x - x) * ratio, fixed.y - (fixed.y - y) * ratio, next)
        }
    }

    /**
     * Only the scale changes; the stored x and y are kept as they are.
     */
    fun oneToOne(id: String?): WallDocument = update(id) { x, y, _ -> Triple(x, y, 1.0) }

    /**
     * Lays the screens side by side from x 0 in list order, each advancing by its unscaled width
     * because every scale returns to 1, and puts the content back at the origin.
     */
    fun reset(): WallDocument {
        var x = 0.0
        return copy(
            screens = screens.map { screen ->
                screen.copy(x = x, y = 0.0, scale = 1.0).also { x += screen.width }
            },
            content = content.copy(x = 0.0, y = 0.0, scale = 1.0),
        )
    }

    fun arrange(vertical: Boolean): WallDocument {
        // The offset advances by each screen's scaled size and scales are kept: widths 1920 at
        // scale 1 and 1280 at scale 1.5 place the second screen at 1920 and leave the offset at
        // 3840.
        var offset = 0.0
        return copy(
            screens = screens.map { screen ->
                screen.copy(
                    x = if (vertical) 0.0 else offset,
                    y = if (vertical) offset else 0.0,
                ).also { offset += (if (vertical) it.height else it.width) * it.scale }
            },
        )
    }

    fun bounds(): WallRect {
        // Union of all screen rects and the content rect; the list is never empty, because the
        // content is always included.
        val rects = screens.map { it.rect } + content.rect
        val x = rects.minOf { it.x }
        val y = rects.minOf { it.y }
        return WallRect(x, y, rects.maxOf { it.right } - x, rects.maxOf { it.bottom } - y)
    }

    fun snapScreen(
        id: String,
        x: Double,
        y: Double,
        viewScale: Double,
        previous: WallSnap? = null,
        allowedAxis: WallAxis? = null,
    ): WallSnap = snapWithin(id, x, y, viewScale, previous, allowedAxis, includeContent = false)

    fun snapObject(
        id: String,
        x: Double,
        y: Double,
        viewScale: Double,
        previous: WallSnap? = null,
        allowedAxis: WallAxis? = null,
    ): WallSnap = snapWithin(id, x, y, viewScale, previous, allowedAxis, includeContent = true)

    private fun snapWithin(
        id: String?,
        x: Double,
        y: Double,
        viewScale: Double,
        previous: WallSnap?,
        allowedAxis: WallAxis?,
        includeContent: Boolean,
    ): WallSnap {
        // Screen snapping ignores ids that are not screens, and an unknown id or an unusable view
        // scale returns the requested point with no snapped edges.
        if (!includeContent && screens.none { it.id == id }) return WallSnap(WallPoint(x, y))
        val rect = rect(id) ?: return WallSnap(WallPoint(x, y))
        if (!viewScale.isFinite() || viewScale <= 0) return WallSnap(WallPoint(x, y))
        // Ten screen pixels expressed in wall units: at viewScale 2 the threshold is 5, and the
        // sticky and alignment range of 1.5 thresholds is 7.5.
        val threshold = 10.0 / viewScale
        val width = rect.width
        val height = rect.height
        val xCandidates = mutableListOf<Pair<String, Double>>()
        val yCandidates = mutableListOf<Pair<String, Double>>()
        // The content is a snap target only when includeContent is set, and the object being
        // dragged is skipped by id.
        val all = screens.map { it.id to it.rect } + if (includeContent) listOf("\u0000content" to content.rect) else emptyList()
        all.forEach { (otherId, other) ->
            if (otherId == id) return@forEach
            // When the vertical spans overlap, the object can butt against the other's right edge
            // or left edge; the left candidate subtracts the object's own width so that its right
            // side meets other.x.
            if (minOf(y + height, other.bottom) > maxOf(y, other.y)) {
                xCandidates += "$otherId:right" to other.right
                xCandidates += "$otherId:left" to other.x - width
            }
            if (minOf(x + width, other.right) > maxOf(x, other.x)) {
                yCandidates += "$otherId:bottom" to other.bottom
                yCandidates += "$otherId:top" to other.y - height
            }
            // A gap is zero when the spans overlap and otherwise the distance between the nearest
            // sides; alignment candidates are offered only for neighbours within 1.5 thresholds.
            val verticalGap = maxOf(0.0, other.y - (y + height), y - other.bottom)
            val horizontalGap = maxOf(0.0, other.x - (x + width), x - other.right)
            if (verticalGap <= threshold * 1.5) {
                xCandidates += "$otherId:align-left" to other.x
                xCandidates += "$otherId:align-right" to other.right - width
                // Centre alignment is offered only when allowedAxis is not null.
                if (allowedAxis != null) xCandidates += "$otherId:align-center" to other.x + (other.width - width) / 2
            }
            if (horizontalGap <= threshold * 1.5) {
                yCandidates += "$otherId:align-top" to other.y
                yCandidates += "$otherId:align-bottom" to other.bottom - height
                if (allowedAxis != null) yCandidates += "$otherId:align-center" to other.y + (other.height - height) / 2
            }
        }
        // Keeps the edge from the previous snap while it stays within 1.5 thresholds, so a snap
        // does not flicker between nearby edges; otherwise it picks the nearest candidate within
        // one threshold, taking the first on ties, or null.
        fun closest(candidates: List<Pair<String, Double>>, value: Double, current: String?) =
            candidates.firstOrNull { it.first == current && abs(it.second - value) <= threshold * 1.5 }
                ?: candidates.filter { abs(it.second - value) <= threshold }.minByOrNull { abs(it.second - value) }
        val horizontal = closest(xCandidates, x, previous?.xEdge)
        val vertical = closest(yCandidates, y, previous?.yEdge)
        // Each axis falls back to the requested coordinate when nothing snaps, and the chosen
        // labels are returned so the next call can pass them back as previous.
        return WallSnap(
            WallPoint(horizontal?.second ?: x, vertical?.second ?: y),
            horizontal?.first,
            vertical?.first,
        )
    }

    fun overlaps(): List<WallOverlap> = buildList {
        // Each unordered pair is checked once, in list order, and only pairs whose intersection is
        // not null are reported.
        screens.forEachIndexed { index, first ->
            screens.drop(index + 1).forEach { second ->
                first.rect.intersection(second.rect)
                    ?.let { add(WallOverlap(first.id, second.id, it)) }
            }
        }
    }

    fun sharedEdges(): List<WallSharedEdge> = buildList {
        screens.forEachIndexed { index, first ->
            screens.drop(index + 1).forEach { second ->
                val firstRect = first.rect
                val secondRect = second.rect
                val yStart = max(firstRect.y, secondRect.y)
                val yEnd = minOf(firstRect.bottom, secondRect.bottom)
                // A vertical shared edge needs overlapping y ranges and an x side of one rect
                // within 1e-6 of an x side of the other; the segment covers only the overlapping y
                // range.
                if (yEnd > yStart) {
                    listOf(firstRect.x, firstRect.right).forEach { left ->
                        listOf(secondRect.x, secondRect.right).forEach { right ->
                            if (abs(left - right) < 1e-6) {
                                add(WallSharedEdge(WallPoint(left, yStart), WallPoint(left, yEnd)))
                            }
                        }
                    }
                }
                val xStart = max(firstRect.x, secondRect.x)
                val xEnd = minOf(firstRect.right, secondRect.right)
                // The same test on the other axis: overlapping x ranges and top or bottom sides
                // within 1e-6 give a horizontal segment.
                if (xEnd > xStart) {
                    listOf(firstRect.y, firstRect.bottom).forEach { top ->
                        listOf(secondRect.y, secondRect.bottom).forEach { bottom ->
                            if (abs(top - bottom) < 1e-6) {
                                add(WallSharedEdge(WallPoint(xStart, top), WallPoint(xEnd, top)))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tiles follow screen order and every tile has rotation 0.
     */
    fun toSceneJson(): String = buildString {
        append("{\"content\":")
        appendRect(content.rect)
        append(",\"tiles\":[")
        screens.forEachIndexed { index, screen ->
            if (index > 0) append(',')
            append("{\"id\":")
            appendQuoted(screen.id)
            append(",\"screen\":")
            appendRect(screen.rect)
            append(",\"rotation\":0}")
        }
        append("]}")
    }

    private fun update(id: String?, transform: (Double, Double, Double) -> Triple<Double, Double, Double>): WallDocument {
        // Unknown ids return this before the transform runs.
        if (rect(id) == null) return this
        return try {
            if (id == "\u0000content") {
                val changed = transform(content.x, content.y, content.scale)
                copy(content = content.copy(x = changed.first, y = changed.second, scale = changed.third))
            } else {
                copy(
                    screens = screens.map { screen ->
                        if (screen.id == id) {
                            val changed = transform(screen.x, screen.y, screen.scale)
                            screen.copy(x = changed.first, y = changed.second, scale = changed.third)
                        } else {
                            screen
                        }
                    },
                )
            }
        } catch (_: IllegalArgumentException) {
            // If building the changed screen, content or document throws IllegalArgumentException,
            // the edit is dropped and the previous document is returned.
            this
        }
    }

    companion object {
        fun initial(screens: List<WallScreen>, contentWidth: Int, contentHeight: Int): WallDocument {
            require(screens.isNotEmpty())
            val contentAspect = contentWidth.toDouble() / contentHeight
            var bestScore = Double.POSITIVE_INFINITY
            var best: List<WallScreen>? = null
            // Try every row length and keep the grid whose aspect ratio is closest to the content's;
            // near ties favour the later (wider) grid.
            for (columns in 1..screens.size) {
                var y = 0.0
                val placed = screens.chunked(columns).flatMap { row ->
                    val rowHeight = row.maxOf { it.height }.toDouble()
                    var x = 0.0
                    row.map { screen -> screen.copy(x = x, y = y, scale = 1.0).also { x += screen.width } }
                        .also { y += rowHeight }
                }
                val right = placed.maxOf { it.rect.right }
                val bottom = placed.maxOf { it.rect.bottom }
                // The absolute log treats both kinds of mismatch alike: a grid twice as wide as
                // the content's aspect and one twice as tall both score ln 2, about 0.693.
                val score = abs(ln(right / bottom / contentAspect))
                if (score <= 1e-9 + bestScore) {
                    bestScore = score
                    best = placed
                }
            }
            val layout = requireNotNull(best)
            val right = layout.maxOf { it.rect.right }
            val bottom = layout.maxOf { it.rect.bottom }
            // The larger ratio makes the scaled content cover the whole grid in both directions,
            // clamped to the range scaleTo uses for content, and the offsets centre it: a 3840 by
            // 1080 grid over 1920 by 1080 content gives scale 2, x 0 and y -540.
            val scale = max(right / contentWidth, bottom / contentHeight)
                .coerceIn(0.05, 524288.0 / max(contentWidth, contentHeight))
            return WallDocument(
                layout,
                WallContent(
                    contentWidth,
                    contentHeight,
                    (right - contentWidth * scale) / 2,
                    (bottom - contentHeight * scale) / 2,
                    scale,
                ),
            )
        }
    }
}

/** Writes the rect in the form RelayWallDraft reads: {"x":…,"y":…,"w":…,"h":…}. */
private fun StringBuilder.appendRect(rect: WallRect) {
    append("{\"x\":").append(rect.x).append(",\"y\":").append(rect.y)
    append(",\"w\":").append(rect.width).append(",\"h\":").append(rect.height).append('}')
}

/** Writes the value as a JSON string, escaping quotes, backslashes and control characters. */
private fun StringBuilder.appendQuoted(value: String) {
    append('"')
    value.forEach { char ->
        when {
            char == '"' || char == '\\' -> append('\\').append(char)
            char < ' ' -> append("\\u").append(char.code.toString(16).padStart(4, '0'))
            else -> append(char)
        }
    }
    append('"')
}
