/*
 * Forwards each call to the receiver's onWallPlay as a no-argument function.
 */
package com.zalnevia.flexgo.ui

private class FlexGoAppOnWallPlayRef(private val receiver: FlexGoActions) : () -> Unit {
    override fun invoke() = receiver.onWallPlay()
}
