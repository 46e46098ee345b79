/*
 * Callback that asks the view model to download the transcript language given at construction.
 */
package com.teltario.soundrecorder.summary

class DownloadLanguageAction(
    private val activity: SummaryActivity,
    private val originalLanguage: String
) : () -> Unit {
    override fun invoke() {
        activity.viewModel.downloadLanguage(originalLanguage)
    }
}
