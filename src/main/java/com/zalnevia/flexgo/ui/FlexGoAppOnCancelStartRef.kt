/*
 * Forwards each call to the receiver's onCancelStart as a no-argument function.
 */
package com.zalnevia.flexgo.ui

private class FlexGoAppOnCancelStartRef(private val receiver: FlexGoActions) : () -> Unit {
    override fun invoke() = receiver.onCancelStart()
}
