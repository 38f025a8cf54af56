/*
 * Returns null for any argument, like the home null key object.
 */
package com.zalnevia.flexgo.ui

private object FlexGoAppPlaybackNullKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
