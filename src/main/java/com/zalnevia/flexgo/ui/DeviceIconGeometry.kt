/*
 * Places a device icon inside a box: fit scales a width-height ratio to the largest centered size
 * within a 2-unit margin; for exact 16:9 landscape sizes, layout reserves a bottom strip, fits the
 * panel above it and hangs two feet from the panel's bottom edge.
 */
package com.zalnevia.flexgo.ui

import kotlin.math.min

internal object DeviceIconGeometry {
    /** Fits the panel's aspect ratio centered inside the box, leaving a 2-unit margin on each side. */
    fun fit(
        width: Int,
        height: Int,
        boxWidth: Double,
        boxHeight: Double,
    ): DeviceIconFrame {
        // A zero or negative dimension falls back to a 1x1 square source.
        val sourceWidth = if (width > 0 && height > 0) width.toDouble() else 1.0
        val sourceHeight = if (width > 0 && height > 0) height.toDouble() else 1.0
        // Example: 1920x1080 in a 100x60 box gives scale min(0.05, 0.0519) = 0.05, so a 96x54
        // panel at (2, 3).
        val scale = min((boxWidth - 4.0).coerceAtLeast(0.1) / sourceWidth, (boxHeight - 4.0).coerceAtLeast(0.1) / sourceHeight)
        val fittedWidth = sourceWidth * scale
        val fittedHeight = sourceHeight * scale
        return DeviceIconFrame(
            x = (boxWidth - fittedWidth) / 2,
            y = (boxHeight - fittedHeight) / 2,
            width = fittedWidth,
            height = fittedHeight,
        )
    }

    /** 16:9 landscape panels get two feet below the panel; other ratios get only the fitted panel. */
    fun layout(
        width: Int,
        height: Int,
        boxWidth: Double,
        boxHeight: Double,
    ): DeviceIconLayout {
        // Long arithmetic avoids Int overflow in the exact cross-multiplication; 1920x1080 passes,
        // while 1366x768 fails because 12294 is not 12288.
        val ratioIsSixteenByNine = width > height && height > 0 && width.toLong() * 9 == height.toLong() * 16
        if (!ratioIsSixteenByNine) {
            return DeviceIconLayout(fit(width, height, boxWidth, boxHeight), emptyList())
        }

        // A 100x60 box reserves min(7.2, 8) = 7.2 units.
        val footHeight = min(boxHeight * 0.12, boxWidth * 0.08)
        val panel = fit(width, height, boxWidth, boxHeight - footHeight)
        val panelBottom = panel.y + panel.height
        val feet =
            listOf(
                DeviceIconFoot(panel.x + panel.width * 0.27, panelBottom, panel.x + panel.width * 0.19, panelBottom + footHeight),
                DeviceIconFoot(panel.x + panel.width * 0.73, panelBottom, panel.x + panel.width * 0.81, panelBottom + footHeight),
            )
        return DeviceIconLayout(panel, feet)
    }
}
