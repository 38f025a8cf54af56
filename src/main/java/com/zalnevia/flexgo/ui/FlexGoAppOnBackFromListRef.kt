/*
 * Exposes the receiver's onBack as a no-argument function, forwarding each call.
 */
package com.zalnevia.flexgo.ui

private class FlexGoAppOnBackFromListRef(private val receiver: FlexGoActions) : () -> Unit {
    override fun invoke() = receiver.onBack()
}
