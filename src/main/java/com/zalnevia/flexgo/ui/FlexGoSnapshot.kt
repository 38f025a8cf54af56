/*
 * Holds one immutable picture of the screen's state: page, network, source, device, playback,
 * stop, wall, poster and receive fields, each with a default, plus two values derived from them on
 * each read. The nested Builder starts from the all-default snapshot and swaps in a fresh copy on
 * every setter call, so setters may run in any order and the last call for a field wins. build
 * hands back whatever copy is current at that moment.
 */
package com.zalnevia.flexgo.ui

import kotlin.jvm.JvmStatic

/**
 * Immutable UI state snapshot.
 */
data class FlexGoSnapshot(
    val page: String = "HOME",
    val deviceName: String = "FlexGo",
    val networkName: String = "",
    val localIp: String = "",
    val sourceKind: String = "",
    val sourceName: String = "",
    val sourceWidth: Int = 0,
    val sourceHeight: Int = 0,
    val devices: List<FlexGoDevice> = emptyList(),
    val busy: Boolean = false,
    val error: String = "",
    val playing: Boolean = false,
    val playbackPaused: Boolean = false,
    val startAction: String = "",
    val startCancelling: Boolean = false,
    val previewReady: Boolean = false,
    val wallSession: Boolean = false,
    val playbackIssues: List<FlexGoPlaybackIssue> = emptyList(),
    val stopPhase: String = "NONE",
    val restartAllowed: Boolean = true,
    val videoMode: String = "loop",
    val orientation: String = "landscape",
    val wallDocument: WallDocument? = null,
    val posterBytes: ByteArray? = null,
    val posterState: String = "UNAVAILABLE",
    val appVersion: String = "",
    val receiving: Boolean = false,
    val departureName: String = "",
    val wifiAdvice: Boolean = false,
    val webCastCode: String? = null,
    val networkKind: String = "",
    val receiveLayout: String = "auto",
    val dockMode: String = "",
    val runningModes: List<String> = emptyList(),
    val mediaDrafts: List<String> = emptyList(),
    val localCastBlock: String = ""
) {
    /** True whenever stopPhase is anything other than "NONE". */
    val stopping: Boolean get() = stopPhase != "NONE"

    /** The devices currently marked as selected. */
    val selectedDevices: List<FlexGoDevice> get() = devices.filter { it.selected }

    /**
     * Chained setter API: each call returns this same Builder, and none of them checks or
     * normalises its value.
     */
    class Builder {
        /**
         * Starts as the default snapshot, so a field never set keeps its constructor default; for
         * example, a builder with no calls yields stopPhase "NONE", and therefore stopping is
         * false and restartAllowed is true.
         */
        private var state = FlexGoSnapshot()

        fun page(v: String) = apply { state = state.copy(page = v) }
        fun deviceName(v: String) = apply { state = state.copy(deviceName = v) }
        fun networkName(v: String) = apply { state = state.copy(networkName = v) }
        fun localIp(v: String) = apply { state = state.copy(localIp = v) }
        fun sourceKind(v: String) = apply { state = state.copy(sourceKind = v) }
        fun sourceName(v: String) = apply { state = state.copy(sourceName = v) }
        fun sourceWidth(v: Int) = apply { state = state.copy(sourceWidth = v) }
        fun sourceHeight(v: Int) = apply { state = state.copy(sourceHeight = v) }
        /**
         * toList copies the caller's list, so adding to or removing from that list later does not
         * change this snapshot; the same holds for the other list setters.
         */
        fun devices(v: List<FlexGoDevice>) = apply { state = state.copy(devices = v.toList()) }
        fun busy(v: Boolean) = apply { state = state.copy(busy = v) }
        fun error(v: String) = apply { state = state.copy(error = v) }
        fun playing(v: Boolean) = apply { state = state.copy(playing = v) }
        fun playbackPaused(v: Boolean) = apply { state = state.copy(playbackPaused = v) }
        fun startAction(v: String) = apply { state = state.copy(startAction = v) }
        fun startCancelling(v: Boolean) = apply { state = state.copy(startCancelling = v) }
        fun previewReady(v: Boolean) = apply { state = state.copy(previewReady = v) }
        fun wallSession(v: Boolean) = apply { state = state.copy(wallSession = v) }
        fun playbackIssues(v: List<FlexGoPlaybackIssue>) = apply { state = state.copy(playbackIssues = v.toList()) }
        /**
         * Any value except "NONE", including an empty string, makes the derived stopping property
         * true.
         */
        fun stopPhase(v: String) = apply { state = state.copy(stopPhase = v) }
        fun restartAllowed(v: Boolean) = apply { state = state.copy(restartAllowed = v) }
        fun videoMode(v: String) = apply { state = state.copy(videoMode = v) }
        fun orientation(v: String) = apply { state = state.copy(orientation = v) }
        fun wallDocument(v: WallDocument?) = apply { state = state.copy(wallDocument = v) }
        /**
         * The array is stored as given, so later writes to it show through in the snapshot, and
         * data class equality compares this field by reference rather than by content.
         */
        fun posterBytes(v: ByteArray?) = apply { state = state.copy(posterBytes = v) }
        fun posterState(v: String) = apply { state = state.copy(posterState = v) }
        fun appVersion(v: String) = apply { state = state.copy(appVersion = v) }
        fun receiving(v: Boolean) = apply { state = state.copy(receiving = v) }
        fun departureName(v: String) = apply { state = state.copy(departureName = v) }
        fun wifiAdvice(v: Boolean) = apply { state = state.copy(wifiAdvice = v) }
        fun webCastCode(v: String?) = apply { state = state.copy(webCastCode = v) }
        fun receiveLayout(v: String) = apply { state = state.copy(receiveLayout = v) }
        fun networkKind(v: String) = apply { state = state.copy(networkKind = v) }
        fun dockMode(v: String) = apply { state = state.copy(dockMode = v) }
        fun runningModes(v: List<String>) = apply { state = state.copy(runningModes = v.toList()) }
        fun mediaDrafts(v: List<String>) = apply { state = state.copy(mediaDrafts = v.toList()) }
        fun localCastBlock(v: String) = apply { state = state.copy(localCastBlock = v) }

        /**
         * Returns the current copy without cloning it. Because every later setter call replaces
         * state with a new copy, a snapshot that was already built stays unchanged, and the
         * builder can be reused for the next snapshot.
         */
        fun build(): FlexGoSnapshot = state
    }

    companion object {
        /**
         * JvmStatic exposes builder() as a static method on FlexGoSnapshot itself, so Java callers
         * do not have to go through the Companion instance.
         */
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
