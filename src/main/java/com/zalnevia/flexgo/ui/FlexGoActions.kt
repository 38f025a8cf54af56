/*
 * UI callbacks for choosing sources, controlling devices, playback, casting and receive layout;
 * implementers supply the abstract members, the others default to doing nothing, and onDockMode
 * and onReplaceMedia both route to onChooseSource.
 */
package com.zalnevia.flexgo.ui

interface FlexGoActions {
    fun onChooseSource(kind: String)
    fun onChooseMultiple() = Unit

    // Docking in "EXTEND" mode opens the live source picker.
    fun onDockMode(mode: String) {
        // Any other mode is passed on unchanged as the source kind, so "MEDIA" becomes
        // onChooseSource("MEDIA").
        onChooseSource(if (mode == "EXTEND") "LIVE" else mode)
    }

    fun onCancelStart() = Unit
    fun onToggleDevice(id: String)
    fun onInviteDevice(id: String) = Unit
    fun onRetryDevice(id: String) = Unit
    fun onDeviceSettings(id: String) = Unit
    fun onOrientation(orientation: String)
    fun onVideoMode(mode: String)
    /**
     * An override of onChooseSource also changes what this does.
     */
    fun onReplaceMedia() {
        onChooseSource("MEDIA")
    }
    fun onAdvancedDiagnostics()
    fun onWallChanged(sceneJson: String)
    fun onWallPlay()
    fun onCast()
    fun onWebCast() = Unit
    fun onWebCastAnchor(right: Int, bottom: Int) = Unit
    fun onReplay()
    fun onStop()
    fun onWall()
    fun onBack()
    fun onNetworkInfo()
    fun onReceiveLayout(key: String) = Unit
    fun onReceivePane(x: Int, y: Int, width: Int, height: Int) = Unit
}
