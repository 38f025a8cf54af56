/*
 * Ignores its argument and always returns null, whatever it receives.
 */
package com.zalnevia.flexgo.ui

private object FlexGoAppHomeNullKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
