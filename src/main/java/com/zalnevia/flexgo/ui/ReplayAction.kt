/*
 * Wraps FlexGoActions as a function with no arguments that calls onReplay.
 */
package com.zalnevia.flexgo.ui

private class ReplayAction(
    private val receiver: FlexGoActions,
) : () -> Unit {
    override fun invoke() = receiver.onReplay()
}
