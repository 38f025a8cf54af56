/*
 * Holds one mutable flag, multiplePointers, that starts false.
 */
package com.zalnevia.flexgo.ui

internal class WallSelectionTouchGate {
    var multiplePointers = false
}
