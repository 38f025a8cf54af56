/*
 * Sets the dock menu state to the empty string.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.runtime.MutableState

/** 收起投屏模式菜单。 */
internal fun castDockMenuReset(menu: MutableState<String>) {
    menu.value = ""
}
