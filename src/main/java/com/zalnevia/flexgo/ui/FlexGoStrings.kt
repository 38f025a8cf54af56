/*
 * Resolves UI strings from FlexGoCatalog by language and key. Incoming locale tag lists are mapped
 * to a catalog language by languageFor, which resolveLocaleTag, isRtl and resolve all go through.
 * resolve then takes the pattern at the key's catalog position and replaces numbered placeholders
 * with isolated arguments.
 */
package com.zalnevia.flexgo.ui

internal object FlexGoStrings {
    const val PRODUCT_NAME = "Muplex"

    @JvmStatic
    fun supportedLanguages(): List<String> = FlexGoCatalog.translations.keys.toList()

    @JvmStatic
    fun resolveLocaleTag(languageTags: String): String =
        languageFor(languageTags)

    @JvmStatic
    fun languageFor(languageTags: String): String {
        if (FlexGoCatalog.translations.containsKey(languageTags)) {
            return languageTags
        }
        // Tries each comma-separated tag in order, lowercased and with underscores turned into
        // hyphens. The first tag whose language is in the catalog wins, and "en" is the fallback.
        // For example, "pa-Arab-PK,zh_TW" skips the first tag and returns "zh-Hant" if the catalog
        // has it.
        return languageTags.split(',')
            .map { it.trim().replace('_', '-').lowercase() }
            .firstNotNullOfOrNull { tag ->
                val parts = tag.split('-')
                // Legacy ISO codes map to their current equivalents.
                val base = when (parts.firstOrNull()) {
                    "in" -> "id"
                    "iw" -> "he"
                    "tl" -> "fil"
                    else -> parts.firstOrNull().orEmpty()
                }
                val resolved = when (base) {
                    "zh" -> when {
                        parts.contains("hant") -> "zh-Hant"
                        parts.contains("hans") -> "zh-Hans"
                        parts.any { it == "tw" || it == "hk" || it == "mo" } -> "zh-Hant"
                        else -> "zh-Hans"
                    }

                    else -> base
                }
                if ((base == "pa" && parts.contains("arab")) || resolved !in FlexGoCatalog.translations) null else resolved
            }
            ?: "en"
    }

    @JvmStatic
    fun isRtl(languageTags: String): Boolean {
        return languageFor(languageTags) in listOf("ar", "he", "fa", "ur")
    }

    // Wraps the value in Unicode first-strong isolate marks.
    @JvmStatic
    fun isolate(value: String): String = "\u2068$value\u2069"

    @JvmStatic
    fun resolve(
        languageTags: String,
        key: String,
        vararg args: String,
    ): String {
        // Each translation list follows the order of FlexGoCatalog.keys, so the key's index
        // selects its pattern. For example, "{0} of {1}" with the arguments "2" and "5" gives both
        // arguments wrapped in isolate marks. An unknown key or a missing argument throws.
        val index = keyIndices[key]
            ?: throw IllegalArgumentException("Unknown FlexGo string key: $key")
        val pattern = FlexGoCatalog.translations.getValue(languageFor(languageTags))[index]
        return placeholderPattern.replace(pattern) { match ->
            val argument = match.groupValues[1].toInt()
            args.getOrNull(argument)
                ?.let(::isolate)
                ?: throw IllegalArgumentException("Missing argument $argument for FlexGo string: $key")
        }
    }

    private val placeholderPattern = Regex("\\{([0-9]+)\\}")
    private val keyIndices = FlexGoCatalog.keys.withIndex().associate { it.value to it.index }
}
