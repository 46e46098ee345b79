/*
 * After a 100 ms pause, shows the translate dialog for the selected language. It skips this when a
 * translated summary already exists or no language is selected.
 */
package com.teltario.soundrecorder.summary

import kotlinx.coroutines.delay

class TranslateDialogAfterDelay(private val activity: SummaryActivity) {
    suspend fun execute() {
        delay(100)
        if (activity.viewModel.translatedSummary.value != null) return
        activity.viewModel.translateLanguage.value?.let {
            activity.showTranslateDialog(it)
        }
    }
}
