package com.teltario.soundrecorder.common.summarizer

import android.app.Service
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.translator.TranslatorService
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.TranscriptRepository
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SummarizerService : Service() {
    companion object {
        const val TAG = "SummarizerService"

        private var TOKEN_SIZE = TOKEN_SIZES[2]
    }

    private lateinit var workerScope: CoroutineScope

    internal val _errorBundleFlow = MutableSharedFlow<ErrorBundle>()

    private lateinit var foregroundRecordingId: StateFlow<Long?>

    private class SummarizeException(val error: SummarizeError) : RuntimeException() {
        override val message: String = error.toString()
    }

    /**
     * Summarize the text of recording into SummaryItems.
     */
    private suspend fun summarizeItems(rec: Recording, online: Boolean): Summary? {
        AsusLog.d(TAG, "summarizeToItems(): rec = $rec")

        val summarizer = if (online) summarizerCloud else summarizerLocal

        val recId = rec.id
        val summaries = SummaryRepository.queryByRecordingId(recId)

        // A finished unspecified-language summary means there is nothing to do. One still in
        // progress is deleted so a fresh one can replace it.
        summaries.firstOrNull { matchFormatAndLanguage(it, "unspecified") }?.also {
            if (it.progress == null) {
                AsusLog.d(TAG, "summarizeToItems(): recording (id=$recId) already has a finished summary, ignore.")
                return null
            }
            AsusLog.w(TAG, "summarizeToItems(): recording (id=$recId) has a processing summary, delete.")
            SummaryRepository.delete(it)
        }

        // The finished format-1 summary is the input text, so without it nothing is summarized.
        val timestampedSummary = SummaryRepository.queryByRecordingId(recId).firstOrNull {
            it.format == 1
                    && it.language == "unspecified"
                    && it.progress == null
        } ?: run {
            AsusLog.w(TAG, "summarizeToItems(): cannot find finished-timestamp summary with unspecified language, ignore.")
            return null
        }

        val transcript = TranscriptRepository.queryTranscriptsByRecordingId(recId).firstOrNull()

        // The transcript must exist and be finished (progress null), because its language names
        // the second summary.
        if (transcript == null) {
            AsusLog.w(TAG, "summarizeWithTimestampsInBatch(): transcript is null, ignore.")
            return null
        } else if (transcript.progress != null) {
            AsusLog.w(TAG, "summarizeWithTimestampsInBatch(): transcript is not finished yet, ignore.")
            return null
        }

        var sumEn = createSummaryWithLanguage(rec, online, "unspecified")
        var sumAtLanguage = createSummaryWithLanguage(rec, online, transcript.language)

        postOngoingSummary(sumEn, true)

        try {
            AsusLog.i(TAG, "summarizeToItems(): start summarizing.")

            // init the model
            var isModelInitialized = summarizer.initializeModel(sumEn.id.toString())
            if (!isModelInitialized) {
                AsusLog.w(TAG, "summarizeToItems(): failed to initialize model.")
                return null
            } else {
                if (online) {
                    checkBillingPoint()
                }
            }

            val inputText = run {
                // Each segment is made to end with "." so joined lines still read as separate
                // sentences.
                timestampedSummary.toSummarySegments()?.joinToString(separator = "\n") {
                    buildString {
                        append(it.text!!)
                        if (!it.text.endsWith(".")) {
                            append(".")
                        }
                    }
                } ?: throw SummarizeException(
                    SummarizeError.Summarizer(msg = "failed to parse timestamp summary.")
                )
            }
            // A null or "und" (undetermined) result falls back to "en" for word counting.
            val lang = identifyLanguageInternal(inputText)?.takeIf { it != "und" } ?: "en"
            val wordCount = evalWordCount(inputText, lang)

            // Aim for one item per 500 words, clamped to 1..5: 1200 words gives 2.4, rounded to 2;
            // 100 words rounds to 0 and becomes 1; 4000 words gives 8, capped at 5.
            val itemsCount = (wordCount / 500f).roundToInt().coerceIn(1, 5)
            AsusLog.v(TAG, "summarizeToItems(): wordCount = $wordCount, itemsCount = $itemsCount")

            when (val summaryResult = summarizeToItemsInternal(summarizer, inputText, itemsCount) { progress ->
                sumEn = sumEn.copy(progress = progress)
                SummaryRepository.update(sumEn)
            }) {
                is TextResult.Success -> {
                    summaryResult.text
                }

                is TextResult.Failure -> if (summaryResult.error == ISummarizer.ResultCode.ERROR_TEXT_TOO_SHORT.toString()) {
                    inputText
                } else throw SummarizeException(summaryResult.toSummarizerError())
            }.also {
                // Clearing progress marks the summary finished, which also stops the cleanup in
                // finally.
                sumEn = sumEn.copy(text = it, progress = null)
                SummaryRepository.update(sumEn)
                // Online, the same text fills the language summary. Offline, that summary is left
                // to the translator.
                if (online) {
                    sumAtLanguage = sumAtLanguage.copy(text = it, progress = null)
                    SummaryRepository.update(sumAtLanguage)
                } else {
                    TranslatorService.translate(rec, transcript.language, 2, replace = false)
                }
            }

            summarizerNotification.showDoneNotification(sumEn)
            // The toast is shown only when this recording is not the one in the foreground.
            if (foregroundRecordingId.value != recId) {
                toast(getString(R.string.notification_summary_done, "\"${rec.title}\""))
            }

            FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARIZE)
                .putDouble(Fb.Label.TOKEN_SIZE, evalTokenLength(inputText, transcript.language))
                .putString(Fb.Label.LANGUAGE, transcript.language)
                .putString(Fb.Label.SERVICE_DESCRIPTION, if (online) "cloud" else "local")
                .putString(Fb.Label.FORMAT, "items")
                .putString(Fb.Label.DURATION, rec.firebaseDurationStr())
                .putString(Fb.Label.RECORD_TYPE, rec.firebaseRecordType())
                .send()

            AsusLog.d(TAG, "summarizeToItems(): done")

            return sumEn
        } catch (e: Exception) {
            AsusLog.w(TAG, "summarizeToItems()", e)
            // Only SummarizeException reaches the error flow. Other exceptions are only logged.
            if (e is SummarizeException) {
                _errorBundleFlow.emit(ErrorBundle(e.error, sumEn))
            }
            return null
        } finally {
            // unfinished summaries are cleaned up in the background
            if (sumEn.progress != null) {
                workerScope.launch {
                    SummaryRepository.delete(sumEn)
                    SummaryRepository.delete(sumAtLanguage)
                }
            }
            // The model is released and the ongoing state cleared on every exit from the try.
            summarizer.releaseModel(sumEn.id.toString())
            postOngoingSummary(sumEn, false)
        }
    }
}
