/*
 * Passes on one- or two-finger touch samples when their largest finger movement and pinch-span
 * ratio, in dp, stay within limits that grow with recent speed and elapsed time. Jumps beyond
 * those limits are suppressed, and the last trusted points are returned instead. A jump is kept as
 * a candidate and taken as a rebase, which resets the speed estimates, when a later sample
 * confirms it within 180 ms or when 180 ms have passed since the last accepted sample. Sample
 * times must not decrease.
 */
package com.zalnevia.flexgo.ui

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max

internal class WallTouchGuard(density: Float) {
    data class Result(
        val points: List<WallTouchPoint>,
        val suppressed: Boolean = false,
        val rebase: Boolean = false,
    )
    /**
     * A density that is NaN, infinite, zero or negative falls back to 1, so distances are then
     * measured in raw pixels.
     */
    private val pixelsPerDp = density.toDouble().takeIf { it.isFinite() && it > 0 } ?: 1.0
    private var trusted = emptyList<WallTouchPoint>()
    private var acceptedAt = 0L
    private var seenAt = Long.MIN_VALUE
    private var speed = 0.0
    private var spanSpeed = 0.0
    private var acceptedSamples = 0
    private var needsRebase = false
    private var candidate: List<WallTouchPoint>? = null
    private var candidateAt = 0L
    fun sample(points: List<WallTouchPoint>, timeMillis: Long): Result {
        // Out-of-order times, non-finite coordinates and repeated pointer ids change no state and
        // return the last trusted points as suppressed.
        if (timeMillis < 0 || timeMillis < seenAt ||
            points.any { !it.x.isFinite() || !it.y.isFinite() } ||
            points.map { it.id }.distinct().size != points.size
        ) return Result(trusted, suppressed = true)
        seenAt = timeMillis
        if (points.isEmpty()) return Result(emptyList())
        // Three or more fingers force the next usable sample to be taken as a rebase.
        if (points.size > 2) {
            needsRebase = true
            candidate = null
            return Result(trusted, suppressed = true)
        }
        val current = points.sortedBy { it.id }
        if (current.size == 2 && span(current) < 18) {
            // Fingers too close together to track reliably; require a fresh rebase.
            needsRebase = true
            candidate = null
            return Result(trusted, suppressed = true)
        }
        // A changed finger set or a pending rebase is accepted outright, because there is no
        // comparable trusted set.
        if (trusted.isEmpty() || current.map { it.id } != trusted.map { it.id } || needsRebase) {
            return accept(current, timeMillis, rebase = true)
        }
        val dt = (timeMillis - acceptedAt).coerceIn(1, 40).toDouble()
        val movement = distance(trusted, current)
        val spanRatio = if (current.size == 2) abs(ln(span(current) / span(trusted))) else 0.0
        // For example, a speed of 2 dp/ms over 16 ms allows max(4, 5) * 16 + 12 = 92 dp, which is
        // under the cap of 204 dp; for the first two samples after a rebase, the floor is 96 dp.
        val allowedMovement = max(
            if (acceptedSamples < 2) 96.0 else 0.0,
            max(4.0, speed * 2.5) * dt + 12.0,
        ).coerceAtMost(12.0 * dt + 12.0)
        val allowedSpanChange = if (acceptedSamples < 2) ln(2.0) else max(ln(1.6), spanSpeed * dt * 2.5).coerceAtMost(ln(2.0))
        if (movement > allowedMovement || spanRatio > allowedSpanChange) {
            if (timeMillis - acceptedAt > 180) return accept(current, timeMillis, rebase = true)
            val candidate = candidate
            val candidateDt = (timeMillis - candidateAt).coerceIn(1, 40).toDouble()
            // A confirming sample must lie within 12 dp plus 12 dp per ms of the candidate and,
            // with two fingers, change the span by at most a factor of 1.35.
            if (candidate != null && timeMillis - candidateAt <= 180 &&
                distance(candidate, current) <= 12.0 + 12.0 * candidateDt &&
                (current.size != 2 || abs(ln(span(current) / span(candidate))) <= ln(1.35))
            ) {
                return accept(current, timeMillis, rebase = true).also { speed = (distance(candidate, current) / candidateDt).coerceAtMost(12.0) }
            }
            this.candidate = current
            candidateAt = timeMillis
            return Result(trusted, suppressed = true)
        }
        candidate = null
        speed = (speed + movement / dt) * 0.5
        spanSpeed = (spanSpeed + spanRatio / dt) * 0.5
        // Sub-threshold jitter keeps the previously trusted points.
        trusted = if (movement < 0.35) trusted else current
        acceptedAt = timeMillis
        acceptedSamples++
        return Result(trusted, suppressed = false)
    }
    private fun accept(points: List<WallTouchPoint>, time: Long, rebase: Boolean): Result {
        trusted = points
        acceptedAt = time
        acceptedSamples = 0
        speed = 0.0
        spanSpeed = 0.0
        candidate = null
        needsRebase = false
        return Result(points, rebase = rebase)
    }
    private fun distance(a: List<WallTouchPoint>, b: List<WallTouchPoint>) =
        a.indices.maxOf { index -> hypot(a[index].x - b[index].x, a[index].y - b[index].y) / pixelsPerDp }
    private fun span(points: List<WallTouchPoint>) = hypot(points[0].x - points[1].x, points[0].y - points[1].y) / pixelsPerDp
}
