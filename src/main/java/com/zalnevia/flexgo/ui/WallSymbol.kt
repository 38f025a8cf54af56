package com.zalnevia.flexgo.ui

/**
 * The glyphs of the wall editor's buttons and arrow handles.
 */
internal enum class WallSymbol { BACK, MORE, UNDO, REDO, RESET, LEFT, RIGHT, UP, DOWN }
