/*
 * Holds a playback issue's id, name, retrying flag and attention count.
 */
package com.zalnevia.flexgo.ui

data class FlexGoPlaybackIssue(
    val id: String,
    val name: String,
    val retrying: Boolean,
    val attention: Int,
)
