/*
 * Deletes the current translated summary, if there is one, then clears the selected translation
 * language and shows a toast.
 */
package com.teltario.soundrecorder.summary

import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.SummaryRepository

class DeleteTranslationAction(private val activity: SummaryActivity) {
    suspend fun execute() {
        activity.viewModel.translatedSummary.value?.let {
            SummaryRepository.delete(it)
        }
        // This runs even when no translated summary existed, so the language is always reset.
        activity.viewModel.setTranslateLanguage(null)
        activity.toast("Translation deleted")
    }
}
