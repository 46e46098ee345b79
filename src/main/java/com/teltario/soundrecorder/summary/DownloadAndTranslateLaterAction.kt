/*
 * Starts a language download with translation deferred, using the selected translation language.
 * It does nothing when no language is selected.
 */
package com.teltario.soundrecorder.summary

class DownloadAndTranslateLaterAction(private val activity: SummaryActivity) : () -> Unit {
    override fun invoke() {
        val selectedLanguage = activity.viewModel.translateLanguage.value ?: return
        activity.downloadLanguageAndTranslateLater(selectedLanguage)
    }
}
