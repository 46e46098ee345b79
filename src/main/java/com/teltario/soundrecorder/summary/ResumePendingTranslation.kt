/*
 * Restarts a pending translation into the target language only when mlKitLanguages reports every
 * required language available; otherwise it does nothing.
 */
package com.teltario.soundrecorder.summary

import com.teltario.soundrecorder.common.translator.MlKitLanguages
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.LanguageCode

internal suspend fun resumePendingTranslation(
    activity: SummaryActivity,
    mlKitLanguages: MlKitLanguages,
    requiredLanguages: Array<String>,
    targetLanguage: String,
) {
    if (mlKitLanguages.isLanguageAvailable(*requiredLanguages)) {
        AsusLog.d(
            "SummaryActivity",
            "mlKitLanguages.isLanguageAvailable: resume pending translate task."
        )
        activity.viewModel.translateToLanguage(targetLanguage, false)
        // An unrecognised target code makes LanguageCode.from return null, so the event is logged
        // as English.
        activity.sendTranslateFirebaseEvent(
            LanguageCode.from(targetLanguage) ?: LanguageCode.ENGLISH,
            false
        )
        // Cancelled only after the translation has been requested; a null job is skipped.
        activity.summarizeWhenReadyJob?.cancel()
    }
}
