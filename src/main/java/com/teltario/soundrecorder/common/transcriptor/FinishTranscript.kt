package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository

// Stores the pending sentence first, then stamps and saves the transcript.
internal suspend fun finishTranscript(
    nonFinalSentence: Sentence?,
    transcript: Transcript,
    languageCode: LanguageCode,
    sentences: MutableList<Sentence>
) = run {
    // Only a non-null pending sentence is stored; its copy keeps the id that insert returned.
    nonFinalSentence?.also { sentence ->
        TranscriptRepository.insert(sentence).let { sentences.add(sentence.copy(id = it)) }
    }
    // The stamped copy is both saved and returned to the caller.
    transcript
        .copy(
            language = languageCode.code,
            lastModified = System.currentTimeMillis(),
            // A finished transcript has no progress (see TranscriptionListener.onFinished).
            progress = null
        )
        .also { t -> TranscriptRepository.update(t) }
}
