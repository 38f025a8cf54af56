package com.zalnevia.flexgo.ui

/** Where the poster image is drawn inside the content, in wall units. */
data class WallPreviewFrame(val x: Double, val y: Double, val width: Double, val height: Double)
