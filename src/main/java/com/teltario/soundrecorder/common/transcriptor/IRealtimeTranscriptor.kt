package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.common.tools.ShortStream
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.repository.Sentence

/**
 * A transcriptor that turns a live 16 kHz mono PCM stream into sentences as it goes.
 */
interface IRealtimeTranscriptor {
    /** Loads the model. Returns null when ready, else the error that stops transcription. */
    suspend fun initialize(): TranscriptError?

    fun start(shortStream: ShortStream, languageCandidates: List<LanguageCode>?, listener: Listener)

    fun stop()

    fun release()

    fun getServiceDescription(): String

    interface Listener {
        fun onSpeakingDetected(isSpeaking: Boolean) {}

        fun onTranscriptResult(sentence: Sentence, isFinal: Boolean)

        fun onTranscriptFinished()

        fun onTranscriptError(error: TranscriptError)

        fun onUpdateProgress(progressMillis: Int) {}
    }
}

/** Property form of [IRealtimeTranscriptor.getServiceDescription], which part of the callers read. */
val IRealtimeTranscriptor.serviceDescription: String
    get() = getServiceDescription()
