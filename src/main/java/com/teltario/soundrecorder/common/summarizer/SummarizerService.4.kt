package com.teltario.soundrecorder.common.summarizer

import android.app.Service
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.SummarySegment
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.toSavableText
import kotlin.jvm.internal.Ref

class SummarizerService : Service() {

    private fun matchFormatAndLanguage(summary: Summary, language: String)
            = summary.format == 1
            && summary.language == language

    /**
     * Inserts an empty summary at zero progress and returns it with the id the repository
     * assigned.
     */
    private suspend fun createSummaryWithLanguage(
        recording: Recording,
        sentences: List<Sentence>,
        factor: Int,
        timestamps: Boolean,
        language: String
    ) = Summary(
        text = "",
        format = 1,
        language = language,
        recordingId = recording.id,
        progress = Progress(0, sentences.sumOf {
            // Progress total is the summed token length times factor, e.g. 120 and 80 tokens with
            // factor 2 give 400.
            Companion.evalTokenLength(it)
        } * factor),
        remarks = Summary.Remarks(timestamps).toJson()
    ).let { it.copy(id = SummaryRepository.insert(it)) }

    // Shrinks the sentences, translates the shrunk text into the transcript language when
    // needed, and stores both segment lists in their summaries.
    private suspend fun process(
        summarizer: SummarizerWrapper,
        transcript: Transcript,
        timestamps: Boolean,
        requiredSegments: MutableList<SummarySegment>,
        targetedSegments: MutableList<SummarySegment>,
        requiredSummary: Ref.ObjectRef<Summary>,
        targetedSummary: Ref.ObjectRef<Summary>,
        sentences: List<Sentence>,
        progress: Progress
    ): TextResult {
        val text = sentences.joinToString(separator = "\n", transform = Sentence::shrink)
        val shrunkResult = shrinkInternal(summarizer, text, transcript.language)
        AsusLog.d("SummarizerService", "process(): shrink = $shrunkResult")

        val shrunk = when (shrunkResult) {
            is TextResult.Success -> shrunkResult.text
            is TextResult.Failure -> when (shrunkResult.error) {
                // Too-short text yields an empty segment instead of aborting; any other shrink
                // error is returned.
                ISummarizer.ResultCode.ERROR_TEXT_TOO_SHORT.toString() -> ""
                ISummarizer.ResultCode.ERROR_RESTRICTED_CONTENT.toString() ->
                    "(" + getString(com.teltario.soundrecorder.R.string.sensitive_content) + ")"
                else -> return shrunkResult
            }
        }

        val translatedResult = if (!timestamps) {
            // Translation is tried only without timestamps; a null, "und" or matching detected
            // language keeps the shrink result.
            identifyLanguageInternal(shrunk)?.let { detectedLanguageId ->
                if (detectedLanguageId != transcript.language && detectedLanguageId != "und") {
                    getTranslatorLocal().translate(shrunk, detectedLanguageId, transcript.language)
                } else {
                    shrunkResult
                }
            } ?: shrunkResult
        } else {
            shrunkResult
        }
        if (translatedResult is TextResult.Failure) {
            return translatedResult
        }

        // minOf throws on an empty list, so sentences must not be empty.
        val timestamp = sentences.minOf(Sentence::startTimestamp)
        requiredSegments += SummarySegment(timestamp, shrunk)
        // The cast holds because every Failure returned above.
        targetedSegments += SummarySegment(timestamp, (translatedResult as TextResult.Success).text)
        // Both summaries share one progress; the refs let the caller see the updated copies.
        requiredSummary.element = requiredSummary.element.copy(text = requiredSegments.toSavableText(), progress = progress)
        SummaryRepository.update(requiredSummary.element)
        targetedSummary.element = targetedSummary.element.copy(text = targetedSegments.toSavableText(), progress = progress)
        SummaryRepository.update(targetedSummary.element)
        // The shrink result is returned, not the translation.
        return shrunkResult
    }

}
