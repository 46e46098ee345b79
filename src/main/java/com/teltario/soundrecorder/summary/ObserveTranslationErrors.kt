/*
 * Shows an error dialog for every translation error the view model emits, with the error turned
 * into readable text.
 */
package com.teltario.soundrecorder.summary

import com.teltario.soundrecorder.R
import kotlinx.coroutines.flow.collectLatest

internal suspend fun observeTranslationErrors(activity: SummaryActivity) {
    // This suspends the caller until the flow completes or the coroutine is cancelled.
    activity.viewModel.translationError.collectLatest {
        activity.showErrorDialog(
            R.string.translation_generation_error,
            it.toReadableString(activity)
        )
    }
}
