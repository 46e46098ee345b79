package com.teltario.soundrecorder.common.summarizer

import android.app.Service
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import kotlinx.coroutines.delay

class SummarizerService : Service() {

    /**
     * Results are keyed by request id. An entry counts as finished only once resultText is
     * non-null. Progress can be stored before that.
     */
    private val summarizeResults = mutableMapOf<Long, LocalSummarizeResult>()

    private suspend fun createSummaryWithLanguage(
        recording: Recording,
        removeFillers: Boolean,
        languageCode: String
    ): Summary {
        // The row starts with empty text and Progress(0, 0). The removeFillers choice is stored as
        // JSON in extra.
        val summary = Summary(
            text = "",
            format = 2,
            language = languageCode,
            recordingId = recording.id,
            progress = Progress(0, 0),
            extra = Summary.Remarks(removeFillers = removeFillers).toJson()
        )
        // insert returns the new row id, so the copy hands back a Summary that carries it.
        return summary.copy(id = SummaryRepository.insert(summary))
    }

    private fun matchFormatAndLanguage(summary: Summary, languageCode: String): Boolean {
        // This matches only the format value 2 written by createSummaryWithLanguage, together with
        // an equal language code.
        return summary.format == 2
                && summary.language == languageCode
    }

    private suspend fun shrinkInternal(
        summarizer: ISummarizer,
        text: String,
        languageCode: String,
    ): TextResult {
        val wordCount = evalWordCount(text, languageCode)
        // The target is a tenth of the word count, but never below 10. For example, 250 words
        // gives 25, and 60 words gives 6, which is raised to 10.
        val targetWordCount = (wordCount / 10).coerceAtLeast(10)

        AsusLog.v(
            "SummarizerService",
            "shrinkInternal(): text = ${Utils.abbr(text)}, wordCount = $wordCount, " +
                "targetWordCount = $targetWordCount, languageCode = $languageCode"
        )

        val requestId = summarizer.shrinkText(text, targetWordCount)

        // A negative id means the request was not accepted. It is returned as the failure reason
        // without polling.
        if (requestId < 0) {
            AsusLog.w("SummarizerService", "shrinkInternal(): failed to summarize, requestId=$requestId")
            return TextResult.Failure(requestId.toString())
        }

        // Poll until the summarizer callback has stored the result text.
        while (summarizeResults[requestId]?.resultText == null) {
            delay(10)
        }

        val localResult = summarizeResults.remove(requestId)

        // Too-short text and a failed summary both count as success with empty text, so callers
        // get an empty summary instead of an error.
        return if (localResult?.resultCode == ISummarizer.ResultCode.ERROR_TEXT_TOO_SHORT) {
            AsusLog.w("SummarizerService", "shrinkInternal(): text is too short, return empty string.")
            TextResult.Success("")
        } else if (localResult?.resultCode == ISummarizer.ResultCode.ERROR_SUMMARY_FAILED) {
            AsusLog.w("SummarizerService",
                "shrinkInternal(): failed to summarize (${localResult.resultCode}), return empty string."
            )
            TextResult.Success("")
        } else if (localResult?.resultCode != ISummarizer.ResultCode.NONE) {
            AsusLog.w("SummarizerService",
                "shrinkInternal(): failed to summarize, resultCode=${localResult?.resultCode}"
            )
            TextResult.Failure(localResult?.resultCode.toString())
        } else {
            TextResult.Success(localResult.resultText ?: "")
        }
    }

    private suspend fun summarizeToItemsInternal(
        summarizer: ISummarizer,
        text: String,
        itemsCount: Int,
        onProgressUpdated: suspend (Progress) -> Unit
    ): TextResult {
        val requestId = summarizer.summarizeToItems(text, itemsCount)

        if (requestId < 0) {
            AsusLog.w("SummarizerService",
                "summarizeToItemsInternal(): failed to summarize, requestId=$requestId"
            )
            return TextResult.Failure(requestId.toString())
        }

        // Poll the result, reporting progress changes until the result text arrives.
        var latestProgress = Progress(0, 0)
        while (true) {
            if (summarizeResults[requestId]?.resultText != null) {
                // Removing the finished entry keeps the map from holding completed requests.
                val summarizeResult = summarizeResults.remove(requestId)

                if (summarizeResult?.resultCode != ISummarizer.ResultCode.NONE) {
                    AsusLog.w("SummarizerService",
                        "summarizeToItemsInternal(): failed to summarize, " +
                                "resultCode=${summarizeResult?.resultCode}"
                    )
                    return TextResult.Failure(summarizeResult?.resultCode.toString())
                }

                return TextResult.Success(summarizeResult.resultText ?: "")
            }

            // The callback runs only when progress changes, not on every 100 ms poll with the same
            // value.
            summarizeResults[requestId]?.progress?.let { progress ->
                if (progress != latestProgress) {
                    latestProgress = progress
                    onProgressUpdated(latestProgress)
                }
            }

            delay(100)
        }
    }

    private suspend fun summarizeWithTimestampInBatchInternal(
        text: String,
        languageCode: String
    ): TextResult {
        val requestId =
            getSummarizerCloud().summarizeWithTimeStampInBatch(text, languageCode)

        if (requestId < 0) {
            AsusLog.w("SummarizerService",
                "summarizeWithTimestampInBatchInternal(): failed to summarize, requestId=$requestId"
            )
            return TextResult.Failure(requestId.toString())
        }

        // Poll until the summarizer callback has stored the result text.
        while (summarizeResults[requestId]?.resultText == null) {
            delay(10)
        }

        // If no entry is found on removal, the result is a Failure with a fixed message.
        return summarizeResults.remove(requestId)?.let { result ->
            if (result.resultCode != ISummarizer.ResultCode.NONE) {
                AsusLog.w("SummarizerService",
                    "summarizeWithTimestampInBatchInternal(): failed to summarize, " +
                            "resultCode=${result.resultCode}"
                )
                TextResult.Failure(result.resultCode.toString())
            } else {
                TextResult.Success(result.resultText ?: "")
            }
        } ?: TextResult.Failure("Cannot find the result.")
    }

    private suspend fun summarizeItemsFromTranscriptInternal(
        text: String,
        languageCode: String
    ): TextResult {
        val requestId =
            getSummarizerCloud().summarizeToItemsBySegments(text, languageCode)

        if (requestId < 0) {
            AsusLog.w("SummarizerService",
                "summarizeItemsFromTranscriptInternal(): failed to summarize, requestId=$requestId"
            )
            return TextResult.Failure(requestId.toString())
        }

        // Poll until the summarizer callback has stored the result text.
        while (summarizeResults[requestId]?.resultText == null) {
            delay(10)
        }

        return summarizeResults.remove(requestId)?.let { result ->
            if (result.resultCode != ISummarizer.ResultCode.NONE) {
                AsusLog.w("SummarizerService",
                    "summarizeItemsFromTranscriptInternal(): failed to summarize, " +
                            "resultCode=${result.resultCode}"
                )
                TextResult.Failure(result.resultCode.toString())
            } else {
                TextResult.Success(result.resultText ?: "")
            }
        } ?: TextResult.Failure("Cannot find the result.")
    }
}
