/*
 * Turns a per-device content type function into an index lookup over the list.
 */
package com.zalnevia.flexgo.ui

private class FlexGoAppHomeItemContentTypes(
    private val contentType: (FlexGoDevice) -> Any?,
    private val items: List<FlexGoDevice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
