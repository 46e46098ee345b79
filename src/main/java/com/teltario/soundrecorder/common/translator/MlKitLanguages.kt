package com.teltario.soundrecorder.common.translator

import com.teltario.soundrecorder.common.utils.LanguageCode

data class MlKitLanguages(
    val availableLanguages: Set<String> = emptySet(),
    val downloadingLanguages: Set<String> = emptySet(),
) {
    /**
     * While "zh" is downloading, every language counts as downloading.
     */
    fun isLanguageDownloading(language: String): Boolean {
        return downloadingLanguages.contains(language) || downloadingLanguages.contains("zh")
    }

    /**
     * This is true only if "zh" is also available. With no arguments, only "zh" is checked.
     */
    fun isLanguageAvailable(vararg language: String) : Boolean {
        return (language.toSet() + "zh").all { availableLanguages.contains(it) }
    }

    companion object {
        /**
         * Transcript languages that on-device translation documents no model for (Cantonese),
         * so their summaries cannot be translated on the device.
         */
        fun getDocumentedNoSupport(): List<String> = listOf(LanguageCode.CHINESE_HK.code)
    }
}
