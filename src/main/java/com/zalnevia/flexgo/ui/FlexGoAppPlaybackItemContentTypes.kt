/*
 * Reads the playback item at an index and returns its content type.
 */
package com.zalnevia.flexgo.ui

private class FlexGoAppPlaybackItemContentTypes(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
