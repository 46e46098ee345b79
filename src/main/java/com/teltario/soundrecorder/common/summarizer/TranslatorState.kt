/*
 * Holds the translator's state as Ready, Processing or Unknown, and answers whether a language is
 * downloading or downloaded from the lists carried by the current variant. Unknown carries no
 * lists, so both checks return false for it.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.repository.Summary

sealed class TranslatorState {

    /**
     * 準備就緒
     */
    data class Ready(
        val availableLanguages: List<String>,
        val downloadingLanguages: List<String>
    ) : TranslatorState()

    /**
     * 翻譯中
     */
    data class Processing(
        val unspecified: Summary,
        val translated: Summary,
        val progress: Progress,
        val languages: List<String>,
        val downloadingLanguages: List<String>
    ) : TranslatorState()

    /**
     * 未知狀態
     */
    data object Unknown : TranslatorState()

    private fun getActiveDownloadingLanguages(): List<String> {
        return when (this) {
            is Ready -> downloadingLanguages
            is Processing -> downloadingLanguages
            else -> listOf()
        }
    }
    /**
     * Processing keeps its downloaded languages in the field named languages rather than
     * availableLanguages.
     */
    private fun getActiveLanguages(): List<String> {
        return when (this) {
            is Ready -> availableLanguages
            is Processing -> languages
            else -> listOf()
        }
    }

    // "zh" must also be downloading or downloaded
    fun isLanguageDownloading(language: String): Boolean {
        // Example: Ready(availableLanguages = ["zh"], downloadingLanguages = ["ja"]) returns true
        // for "ja".
        return getActiveDownloadingLanguages().contains(language) && (
                getActiveDownloadingLanguages().contains("zh") ||
                        getActiveLanguages().contains("zh")
                )
    }

    // "zh" must also be downloaded
    fun isLanguageDownloaded(language: String): Boolean {
        // Example: Ready(["en"], []) returns false for "en" because "zh" is absent.
        return getActiveLanguages().contains(language) && getActiveLanguages().contains(
                "zh"
            )
    }
}
