package com.zalnevia.flexgo.ui

private class WallSelectionTouchGate {
    /**
     * Starts false, and nothing in this class ever resets it.
     */
    var multiplePointers = false
}
