/*
 * Shortens a full build version string to its leading four-part dotted number when the whole
 * string matches the expected format; any other string is returned unchanged.
 */
package com.zalnevia.flexgo.ui

object FlexGoVersionDisplay {
    private val rioVersion = Regex(
        pattern = "^(\\d{2}\\.(?:[1-9]|1[0-2])\\.(?:[1-9]|[12]\\d|3[01])\\.(?:0[1-9]|[1-9]\\d))\\+c(?:None|\\d+)\\.[A-Za-z0-9_-]+\\.\\d{6}\\.[0-9a-f]{7}\\.(?:base|mod|unknown)\\.s-[A-Za-z0-9_-]+(?:\\.f-[A-Za-z0-9_-]+)?(?:\\.ch-[A-Za-z0-9_-]+)?\$",
    )

    @JvmStatic
    fun compact(fullVersion: String): String = rioVersion.matchEntire(fullVersion)
        ?.groupValues
        ?.get(1)
        ?: fullVersion
}
