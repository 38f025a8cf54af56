package com.zalnevia.flexgo.ui

import kotlin.math.min

// Centers the largest frame with the image's aspect ratio inside the content; null for invalid input.
fun wallPreviewFrame(imageWidth: Int, imageHeight: Int, content: WallRect): WallPreviewFrame? {
    if (imageWidth <= 0 || imageHeight <= 0 || content.width <= 0 || content.height <= 0 ||
        !content.x.isFinite() || !content.y.isFinite() || !content.width.isFinite() || !content.height.isFinite()
    ) return null
    // Example: a 1920x1080 image in 1000x1000 content scales by 0.5208, giving a 1000x562.5 frame
    // with 218.75 above and below.
    val scale = min(content.width / imageWidth, content.height / imageHeight)
    val width = imageWidth * scale
    val height = imageHeight * scale
    return WallPreviewFrame(
        content.x + (content.width - width) / 2,
        content.y + (content.height - height) / 2,
        width,
        height,
    )
}
