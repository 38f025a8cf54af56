/*
 * Samples a 420 ms press-and-rebound scale for a button. sample gives two scales, one for the body
 * and one for the glyph, and each comes from layer with its own timing, depth and tension. The
 * glyph starts 45 ms later and ends at 45+75+300 = 420 ms. Outside that window, on a non-finite
 * time or when disabled, both scales are 1.
 */
package com.zalnevia.flexgo.ui

object ButtonReboundMotion {
    data class Frame(
        val body: Float,
        val glyph: Float,
    )

    const val DURATION_MS = 420
    const val GLYPH_DELAY_MS = 45

    fun sample(
        elapsedMs: Float,
        overshoot: Boolean = true,
        enabled: Boolean = true,
    ): Frame {
        if (
            !enabled ||
            !elapsedMs.isFinite() ||
            elapsedMs < 0f ||
            elapsedMs >= DURATION_MS
        ) return Frame(1f, 1f)

        return Frame(
            body = layer(
                elapsedMs = elapsedMs,
                delay = 0,
                press = 65,
                release = 255,
                depth = 0.12f,
                tension = 2.5f,
                overshoot = overshoot,
            ),
            glyph = layer(
                elapsedMs = elapsedMs,
                delay = GLYPH_DELAY_MS,
                press = 75,
                release = 300,
                depth = 0.14f,
                tension = 2.0f,
                overshoot = overshoot,
            ),
        )
    }

    private fun layer(
        elapsedMs: Float,
        delay: Int,
        press: Int,
        release: Int,
        depth: Float,
        tension: Float,
        overshoot: Boolean,
    ): Float {
        val time = elapsedMs - delay
        if (time <= 0f || time >= press + release) return 1f
        // In the press phase the scale eases from 1 down to 1 - depth along a smoothstep curve.
        // For example, the body at 65 ms has reached 0.88.
        if (time < press) {
            val progress = time / press
            return 1f - depth * progress * progress * (3f - 2f * progress)
        }
        val progress = (time - press) / release
        // With overshoot, this back-ease curve runs from -1 at release start, rises above 0, and
        // returns to 0. The scale therefore passes above 1 before settling. Without overshoot it
        // is a plain quadratic rise to 1.
        val customized = if (overshoot) {
            val shifted = progress - 1f
            shifted * shifted * ((tension + 1f) * shifted + tension)
        } else {
            -((1f - progress) * (1f - progress))
        }
        return 1f + depth * customized
    }
}
