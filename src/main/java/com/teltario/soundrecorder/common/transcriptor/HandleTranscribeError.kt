package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Transcript
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/**
 * A failed or cancelled file transcription keeps no half transcript: the row (and through it its
 * sentences) is deleted and the error is emitted.
 */
internal suspend fun handleTranscribeError(
    transcript: Ref.ObjectRef<Transcript>,
    service: TranscriptorService,
    error: TranscriptError
) {
    AsusLog.w("TranscriptorService", "onError(): ${transcript.element}, $error")
    service.deleteTranscriptAndEmitError(AtomicReference(transcript.element), error)
}
