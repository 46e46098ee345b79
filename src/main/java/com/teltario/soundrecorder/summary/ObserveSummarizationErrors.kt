/*
 * Shows an error dialog for every summarization error the view model emits, with the error turned
 * into readable text.
 */
package com.teltario.soundrecorder.summary

import com.teltario.soundrecorder.R
import kotlinx.coroutines.flow.collectLatest

internal suspend fun observeSummarizationErrors(activity: SummaryActivity) {
    // This suspends the caller until the flow completes or the coroutine is cancelled.
    activity.viewModel.summarizationError.collectLatest {
        activity.showErrorDialog(
            R.string.summary_generation_error,
            it.toReadableString(activity)
        )
    }
}
