package com.zalnevia.flexgo.ui

/**
 * Private, so these values are usable only within this file.
 */
private enum class WallSymbol { BACK, MORE, UNDO, REDO, RESET, LEFT, RIGHT, UP, DOWN }
