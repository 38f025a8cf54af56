/*
 * Merges the previous list with a fresh discovery result, keeping the earlier order and appending
 * newly found devices at the end.
 */
package com.zalnevia.flexgo.ui

object FlexGoDeviceList {
    @JvmStatic
    fun reconcile(
        previous: List<FlexGoDevice>,
        discovered: List<FlexGoDevice>,
        selected: Set<String>,
    ): List<FlexGoDevice> {
        val liveById = discovered.associateBy { it.id }
        val merged = LinkedHashMap<String, FlexGoDevice>()
        previous.forEach { device ->
            val live = liveById[device.id] ?: device.copy(available = false)
            merged[device.id] = live.copy(selected = device.id in selected)
        }
        discovered.forEach { device ->
            if (device.id !in merged) {
                merged[device.id] = device.copy(selected = device.id in selected)
            }
        }
        return merged.values.toList()
    }
}
