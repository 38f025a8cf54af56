/*
 * Models one discovered device as an immutable value and derives its status strings from the
 * flags. Both activityLabel and unavailableReason check in the same order, so not being available
 * outranks wall membership, which outranks busy.
 */
package com.zalnevia.flexgo.ui

data class FlexGoDevice @JvmOverloads constructor(
    val id: String,
    val name: String,
    val ip: String,
    val width: Int,
    val height: Int,
    val selected: Boolean,
    val busy: Boolean,
    val available: Boolean = true,
    val inVideoWall: Boolean = false,
    val incomingCount: Int = 0,
    val screenRequestState: Int = 0,
) {
    fun isSelected(): Boolean = selected

    fun isBusy(): Boolean = busy

    fun isAvailable(): Boolean = available

    val canReceive: Boolean
        get() = available && !busy

    val activityLabel: String
        get() = when {
            !available -> "not_connected"
            inVideoWall -> "wall_busy"
            busy -> "casting"
            incomingCount > 0 || screenRequestState == 2 -> "receiving_content"
            else -> ""
        }

    /**
     * Unlike activityLabel, incoming content and request state only count in the matching mode.
     * With incomingCount 1, "EXTEND" returns "receiving_content" but "PULL" returns "".
     */
    fun unavailableReason(mode: String): String = when {
        !available -> "not_connected"
        inVideoWall -> "wall_busy"
        busy -> "casting"
        mode == "EXTEND" && incomingCount > 0 -> "receiving_content"
        mode == "PULL" && screenRequestState == 2 -> "receiving_content"
        mode == "PULL" && screenRequestState == 3 -> "quick_unavailable"
        else -> ""
    }
}
