/*
 * Sets the summary format and waits briefly. If no original summary exists after the wait, it
 * shows the AI service dialog, whose choice is handled by AiServiceConfigHandler.
 */
package com.teltario.soundrecorder.summary

import com.teltario.soundrecorder.common.model_downloader.ModelState
import com.teltario.soundrecorder.common.ui.AiServiceSelectionDialog

import kotlinx.coroutines.delay

class SummarizeAfterDelay(
    private val activity: SummaryActivity,
    private val format: Int,
    private val llm: ModelState,
    private val originalLanguage: String
) {
    suspend fun execute() {
        activity.viewModel.setSummaryFormat(format)
        delay(100)
        // A summary that is already present after the 100 ms pause ends the flow here, and no
        // dialog is shown.
        if (activity.viewModel.originalSummary.value != null) return

        AiServiceSelectionDialog.showAiServiceDialogIfNeedToSummarize(
            activity,
            AiServiceConfigHandler(activity, format, llm, originalLanguage)
        )
    }
}
