/*
 * Receives the language chosen in LanguageSelectDialog and starts transcribing the recording in
 * it. The chosen config's isOnline flag decides the online or on-device path. It then logs a
 * transcribe event with the record type, duration and language name.
 */
package com.teltario.soundrecorder.transcription

import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.utils.AiServiceConfig
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.repository.Recording

class LanguageSelectHandler(
    private val fragment: TranscriptFileFragment,
    private val rec: Recording,
    private val config: AiServiceConfig,
) : (LanguageCode) -> Unit {

    override fun invoke(languageCode: LanguageCode) {
        fragment.transcriptViewModel.startTranscribe(
            rec,
            languageCode,
            config.isOnline
        )
        // Logged right after the start call, so it counts requests rather than finished
        // transcripts.
        FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_TRANSCRIBE)
            .putString(Fb.Label.RECORD_TYPE, rec.firebaseRecordType())
            .putString(Fb.Label.DURATION, rec.firebaseDurationStr())
            .putString(Fb.Label.LANGUAGE, languageCode.name)
            .send()
    }
}
