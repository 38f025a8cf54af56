/*
 * Six constants naming cast steps, with ordinals in declaration order.
 */
package com.zalnevia.flexgo.ui

enum class MissingCastStep {
    MODE,
    LOCAL,
    MEDIA,
    TARGETS,
    UNAVAILABLE,
    DISCOVERY,
}
