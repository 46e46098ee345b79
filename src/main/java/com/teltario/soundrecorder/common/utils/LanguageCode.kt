/*
 * Maps each supported language to a short code, a native display name and a BCP 47 tag, and
 * resolves any of these strings, or a constant's name, back to its entry.
 */
package com.teltario.soundrecorder.common.utils

enum class LanguageCode(
    val code: String,
    val displayName: String,
    val bcp47: String,
) {
    ENGLISH("en", "English", "en-US"),
    CHINESE_CN("zh", "中文", "zh-CN"),
    FRENCH("fr", "Français", "fr-FR"),
    ITALIAN("it", "Italiano", "it-IT"),
    GERMAN("de", "Deutsch", "de-DE"),
    SPANISH("es", "Español", "es-ES"),
    PORTUGUESE("pt", "Português", "pt-BR"),
    JAPANESE("ja", "日本語", "ja-JP"),
    INDONESIAN("id", "Indonesia", "id-ID"),
    SWEDISH("sv", "Svenska", "sv-SE"),
    POLISH("pl", "Polski", "pl-PL"),
    FINNISH("fi", "Suomi", "fi-FI"),
    DANISH("da", "Dansk", "da-DK"),
    CHINESE_HK("yue", "粵語", "zh-HK"),
    NORWEGIAN("no", "Norsk", "nb-NO"),
    ;

    companion object {
        private fun fromCode(code: String): LanguageCode? {
            return entries.firstOrNull { it.code == code }
        }

        private fun fromBcp47(bcp47: String): LanguageCode? {
            return entries.firstOrNull { it.bcp47 == bcp47 }
        }

        private fun fromDisplayName(displayName: String): LanguageCode? {
            return entries.firstOrNull { it.displayName == displayName }
        }

        /**
         * Tries the short code, then the BCP 47 tag, then the display name, then the constant
         * name, and returns null if none match; for example "yue" and "zh-HK" both give
         * CHINESE_HK, while "NORWEGIAN" is only found by valueOf.
         */
        fun from(any: String): LanguageCode? {
            return fromCode(any) ?: fromBcp47(any) ?: fromDisplayName(any) ?: try {
                valueOf(any)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
