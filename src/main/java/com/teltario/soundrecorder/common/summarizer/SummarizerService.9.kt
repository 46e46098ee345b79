package com.teltario.soundrecorder.common.summarizer

import android.app.Service
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb.Event
import com.teltario.soundrecorder.common.analytic.Fb.Label
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SummarizerService : Service() {
    companion object {
        const val TAG = "SummarizerService"

        private var TOKEN_SIZE = TOKEN_SIZES[2]
    }

    private class SummarizeException(val error: SummarizeError) : RuntimeException() {
        override val message: String? = error.toString()
    }

    private val workerScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val foregroundRecordingId: StateFlow<Long?> = MutableStateFlow<Long?>(null)

    private val _errorBundleFlow = MutableSharedFlow<ErrorBundle>()

    /**
     * Returns the summary stored under the "unspecified" language, or null if it skipped or
     * failed. Skips when there is no transcript, the transcript is still running, or a finished
     * summary already matches.
     */
    private suspend fun summarizeItemsFromTranscript(rec: Recording): Summary? {
        AsusLog.d(TAG, "summarizeItemsFromTranscript(): rec = $rec")

        val summarizer = summarizerCloud
        val lastTranscript: Transcript? = TranscriptRepository.queryTranscriptsByRecordingId(rec.id).firstOrNull()
        if (lastTranscript == null) {
            AsusLog.w(TAG, "summarizeItemsFromTranscript(): transcript is null, ignore.")
            return null
        }
        // A non-null progress marks work still in progress, for both transcripts and summaries.
        if (lastTranscript.progress != null) {
            AsusLog.w(TAG, "summarizeItemsFromTranscript(): transcript is not finished yet, ignore.")
            return null
        }

        AsusLog.d(TAG, "summarizeItemsFromTranscript(): transcript = $lastTranscript")
        val maybeSummary =
            SummaryRepository.queryByRecordingId(rec.id).firstOrNull { it.matchFormatAndLanguage(lastTranscript) }
        if (maybeSummary != null) {
            if (maybeSummary.progress == null) {
                // progress为空，说明已有完成的总结，当前不需要做，return。
                AsusLog.d(
                    TAG,
                    "summarizeItemsFromTranscript(): recording (id=${rec.id}) already has a finished summary, ignore."
                )
                return null
            }
            // Summary的进度不为空，说明总结被截断了，重新生成一份
            AsusLog.w(
                TAG,
                "summarizeItemsFromTranscript(): recording (id=${rec.id}) has a processing summary, delete."
            )
            SummaryRepository.delete(maybeSummary)
        }

        // 清空不需要的processing summary
        SummaryRepository.queryByRecordingId(rec.id)
            .filter { it.format == 1 && it.progress != null }
            .forEach {
                AsusLog.w(
                    TAG,
                    "summarizeItemsFromTranscript(): $it is not finished yet and is not needed anymore, delete."
                )
                SummaryRepository.delete(it)
            }
        val transcriptSentences = TranscriptRepository.querySentencesByTranscriptId(lastTranscript.id)
        val tokenSize = 20
        // Two rows get the same output, one under "unspecified" and one under the transcript's
        // language. Only the first is posted, notified and used as the model key.
        var summary = createSummaryWithLanguage(rec, transcriptSentences, tokenSize, "unspecified")
        var summary1 = createSummaryWithLanguage(rec, transcriptSentences, tokenSize, lastTranscript.language)

        postOngoingSummary(summary, true)
        try {
            AsusLog.i(TAG, "summarizeItemsFromTranscript(): start summarizing.")
            checkBillingPoint()
            // The model is keyed by the first summary's id, and the finally block releases it with
            // that same key.
            if (!summarizer.initializeModel(summary.id.toString())) {
                AsusLog.w(TAG, "summarizeItemsFromTranscript(): failed to initialize model.")
                return null
            }

            val inputText = transcriptSentences.joinToString("\n") { it.text }
            when (val items = summarizeItemsFromTranscriptInternal(inputText, lastTranscript.language)) {
                is TextResult.Failure -> if (items.error == ISummarizer.ResultCode.ERROR_TEXT_TOO_SHORT.toString()) {
                    summary = summary.copy(outputText = inputText, progress = null)
                    SummaryRepository.update(summary)
                    summary1 = summary1.copy(outputText = inputText, progress = null)
                    SummaryRepository.update(summary1)
                } else {
                    throw SummarizeException(items.toSummarizerError())
                }

                is TextResult.Success -> {
                    summary = summary.copy(outputText = items.text, progress = null)
                    SummaryRepository.update(summary)
                    summary1 = summary1.copy(outputText = items.text, progress = null)
                    SummaryRepository.update(summary1)
                }
            }

            summarizerNotification.showDoneNotification(summary)
            // The toast only appears when this recording is not the one in the foreground,
            // including when that id is null.
            if (foregroundRecordingId.value != rec.id) {
                toast(getString(R.string.notification_summary_done, "\"${rec.title}\""))
            }

            FirebaseAnalyticManager.createEvent(Event.SUMMARIZE)
                .putDouble(Label.TOKEN_SIZE, evalTokenLength(transcriptSentences))
                .putString(Label.LANGUAGE, lastTranscript.language)
                .putString(Label.SERVICE_DESCRIPTION, "cloud")
                .putString(Label.FORMAT, "items")
                .putString(Label.DURATION, rec.firebaseDurationStr())
                .putString(Label.RECORD_TYPE, rec.firebaseRecordType())
                .send()

            AsusLog.d(TAG, "summarizeItemsFromTranscript(): done")
            return summary
        } catch (e: Exception) {
            AsusLog.w(TAG, "summarizeItemsFromTranscript()", e)
            // Only SummarizeException reaches the error flow. Any other exception just deletes
            // both rows.
            if (e is SummarizeException) {
                _errorBundleFlow.emit(ErrorBundle(e.error, summary))
            }
            // 总结失败，移除未完成的summary
            workerScope.launch {
                SummaryRepository.delete(summary)
                SummaryRepository.delete(summary1)
            }
            return null
        } finally {
            summarizer.releaseModel(summary.id.toString())
            postOngoingSummary(summary, false)
        }
    }

}
