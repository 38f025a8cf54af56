/*
 * Counts brand taps and returns true on the fifth tap in a row when no gap exceeds 800 ms, then
 * starts over. A negative time clears the count.
 */
package com.zalnevia.flexgo.ui

/** 品牌五连点；间隔过长则重新计数。 */
class BrandTapGate {
    private var count = 0
    private var lastTapMs = -1L

    fun tap(nowMs: Long): Boolean {
        if (nowMs < 0L) {
            reset()
            return false
        }
        // A first tap, a clock that went backwards, or a gap over 800 ms restarts the count, so
        // the current tap counts as the first.
        if (lastTapMs < 0L || nowMs < lastTapMs || nowMs - lastTapMs > MAX_GAP_MS) {
            count = 0
        }
        lastTapMs = nowMs
        count += 1
        if (count < REQUIRED_TAPS) return false
        reset()
        return true
    }

    fun reset() {
        count = 0
        lastTapMs = -1L
    }

    companion object {
        const val REQUIRED_TAPS = 5
        const val MAX_GAP_MS = 800L
    }
}
