/*
 * Sends a realtime-transcription analytics event once the stored recording reports a positive
 * duration. The event carries that duration, the language name, the record type and the
 * transcriptor's service description.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.repository.Recording
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun reportRealtimeTranscription(
    languageCode: LanguageCode,
    recording: Recording,
    realtimeTranscriptor: IRealtimeTranscriptor
) {
    // Waits at most 3000 ms. On timeout the result is null, so no event is sent.
    withTimeoutOrNull(3000L) { finalDuration(recording) }?.also {
        // The duration is divided by 1000.0 for SAVE_SEC, so 4500 becomes 4.5.
        FirebaseAnalyticManager.createEvent(Fb.Event.TRANSCRIBE_REALTIME)
            .putDouble(Fb.Label.SAVE_SEC, it / 1000.0)
            .putString(Fb.Label.LANGUAGE, languageCode.name)
            .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
            .putString(
                Fb.Label.SERVICE_DESCRIPTION,
                realtimeTranscriptor.getServiceDescription()
            )
            .send()
    }
}
