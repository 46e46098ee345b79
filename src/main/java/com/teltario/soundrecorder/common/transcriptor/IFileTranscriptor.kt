package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import kotlinx.coroutines.Job

/**
 * A transcriptor that works through a whole recording file; cancelling the returned job stops it.
 */
interface IFileTranscriptor {
    fun transcribe(recording: Recording, languageCandidates: List<LanguageCode>?, listener: Listener): Job

    fun getServiceDescription(): String

    interface Listener {
        fun onUpdateProcessStage(stage: TranscribeStage)

        fun onSentenceUpdate(sentence: Sentence, isFinal: Boolean)

        fun onFinished(result: List<Sentence>)

        fun onError(error: TranscriptError)
    }
}

/** Property form of [IFileTranscriptor.getServiceDescription], which part of the callers read. */
val IFileTranscriptor.serviceDescription: String
    get() = getServiceDescription()
