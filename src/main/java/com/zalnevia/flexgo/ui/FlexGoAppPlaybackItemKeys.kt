/*
 * Maps a list index to the key of that playback item.
 */
package com.zalnevia.flexgo.ui

private class FlexGoAppPlaybackItemKeys(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
