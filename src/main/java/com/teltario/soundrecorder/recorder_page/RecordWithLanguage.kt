/*
 * Starts a transcribing recording in the LanguageCode it is called with.
 */
package com.teltario.soundrecorder.recorder_page

import com.teltario.soundrecorder.common.utils.AiServiceConfig
import com.teltario.soundrecorder.common.utils.LanguageCode

internal class RecordWithLanguage(
    val activity: RecorderActivity,
    private val config: AiServiceConfig,
) : (LanguageCode) -> Unit{
    override fun invoke(languageCode: LanguageCode) {
        // Parameters are rebuilt per call; the language becomes a one-item list and online mode
        // comes from config.
        RecorderActivity.doRecordRecord(activity, activity.createRecordParam().transcribe(config.isOnline, listOf(languageCode)))
    }
}
