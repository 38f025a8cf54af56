/*
 * Maps a list index to the key of the device there.
 */
package com.zalnevia.flexgo.ui

private class FlexGoAppHomeItemKeys(
    private val key: (FlexGoDevice) -> Any?,
    private val items: List<FlexGoDevice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
