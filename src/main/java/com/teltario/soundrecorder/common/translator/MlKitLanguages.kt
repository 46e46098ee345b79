package com.teltario.soundrecorder.common.translator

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
}
