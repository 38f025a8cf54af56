/*
 * Binds one device to the toggle action, so each call toggles it by id.
 */
package com.zalnevia.flexgo.ui

private class FlexGoAppToggleDeviceAction(
    private val actions: FlexGoActions,
    private val device: FlexGoDevice,
) : () -> Unit {
    override fun invoke() = actions.onToggleDevice(device.id)
}
