package com.zalnevia.flexgo.ui

/** The axis an arrow handle moves along; a null axis elsewhere means both are free. */
enum class WallAxis { HORIZONTAL, VERTICAL }
