package com.teltario.soundrecorder.common.summarizer

import android.app.Service
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.toSavableText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.cancellation.CancellationException

class SummarizerService : Service() {
    companion object {
        private const val TAG = "SummarizerService"

        private val TOKEN_SIZES = arrayOf(240, 360, 480)
        private var TOKEN_SIZE = TOKEN_SIZES[2]
    }

    private class SummarizeException(val error: SummarizeError): RuntimeException() {
        override val message = error.toString()
    }

    private val workerScope = CoroutineScope(Dispatchers.Default)

    private val foregroundRecordingId: StateFlow<Long?> = MutableStateFlow(null)

    private val _errorBundleFlow = MutableSharedFlow<ErrorBundle>()

    /**
     * Returns the finished "unspecified" summary, or null when it is skipped, cannot start or
     * fails. Partial summaries are resumed unless they were made online.
     */
    private suspend fun summarizeWithTimestamps(rec: Recording, online: Boolean): Summary? {
        AsusLog.d(TAG, "summarizeWithTimestamps(): rec = $rec")
        val summarizer = when (online) {
            true -> summarizerCloud
            false -> summarizerLocal
        }

        val unspecifiedLangSums = SummaryRepository.queryByRecordingId(rec.id)
        val unspecifiedLangSum = unspecifiedLangSums.firstOrNull { it.matchFormatAndLanguage("unspecified") }
        // A null progress marks a summary as finished. A non-null progress means it is partial and
        // will be continued.
        if (unspecifiedLangSum != null && unspecifiedLangSum.progress == null) {
            AsusLog.d(TAG, "summarizeWithTimestamps(): recording (id=${rec.id}) already has a finished summary, ignore.")
            return null
        }
        // A lookup that takes longer than 1 s is treated the same as a missing transcript.
        val transcript = withTimeoutOrNull(1000L) { TranscriptRepository.queryByRecordingId(rec.id) } ?: run {
            AsusLog.w(TAG, "summarizeWithTimestamps(): transcript is null, ignore.")
            return null
        }
        if (transcript.progress != null) {
            AsusLog.d(TAG, "summarizeWithTimestamps(): transcript is not done yet, ignore.")
            return null
        }
        AsusLog.d(TAG, "summarizeWithTimestamps(): transcript = $transcript")

        val langSums = SummaryRepository.queryByRecordingId(rec.id)
        val langSum = langSums.firstOrNull { it.matchFormatAndLanguage(transcript.language) }
        val sentences = TranscriptRepository.querySentencesByTranscriptId(transcript.id)
        // This estimate is used only for progress. For example, 1000 offline tokens are estimated
        // at 55,000 ms.
        val millisPerToken = if (online) 20 else 55
        var unspecifiedLangSum2: Summary = unspecifiedLangSum
            ?: createSummaryWithLanguage(rec, sentences, millisPerToken, online, "unspecified")
        var langSum2: Summary = langSum
            ?: createSummaryWithLanguage(rec, sentences, millisPerToken, online, transcript.language)
        postOngoingSummary(unspecifiedLangSum2, true)

        val segments = unspecifiedLangSum2.toSummarySegments()?.toMutableList() ?: mutableListOf()
        val translatedSegments = langSum2.toSummarySegments()?.toMutableList() ?: mutableListOf()
        // Segments and translated segments are paired by index. If their counts differ, they
        // cannot be resumed, so both summaries are rebuilt.
        if (segments.isNotEmpty() && segments.size != translatedSegments.size) {
            AsusLog.w(TAG, "summarizeWithTimestamps(): segments.size != translatedSegments.size, delete all.")
            SummaryRepository.delete(unspecifiedLangSum2)
            SummaryRepository.delete(langSum2)
            segments.clear()
            translatedSegments.clear()
            unspecifiedLangSum2 = createSummaryWithLanguage(rec, sentences, millisPerToken, online, "unspecified")
            langSum2 = createSummaryWithLanguage(rec, sentences, millisPerToken, online, transcript.language)
        } else if (segments.isNotEmpty() && unspecifiedLangSum2.isSummarizedOnline) {
            AsusLog.d(TAG, "summarizeWithTimestamps(): online summary found but not finished, delete all.")
            SummaryRepository.delete(unspecifiedLangSum2)
            SummaryRepository.delete(langSum2)
            segments.clear()
            translatedSegments.clear()
            unspecifiedLangSum2 = createSummaryWithLanguage(rec, sentences, millisPerToken, online, "unspecified")
            langSum2 = createSummaryWithLanguage(rec, sentences, millisPerToken, online, transcript.language)
        }

        // Split the sentences into chunks; the first chunk uses the smallest token size.
        val chunks = mutableListOf<MutableList<Sentence>>(mutableListOf())
        for (sentence in sentences) {
            // The first chunk is capped at TOKEN_SIZES[0] (240 tokens). Later chunks use
            // TOKEN_SIZE, which is 480 by default.
            val tokenSize = if (chunks.size == 1) TOKEN_SIZES[0] else TOKEN_SIZE
            val lastChunk = chunks.last()
            // A new chunk starts only when the current one has at least 160 words and 240 tokens
            // and the next sentence would overflow the cap. For example, in the first chunk, 250
            // tokens plus a 10-token sentence makes 260, which is over 240, so a new chunk starts.
            // A single oversized sentence still stays in one chunk.
            if (lastChunk.isNotEmpty()
                && lastChunk.sumOf { evalWordCount(it.text, it.languageCode ?: "en") } >= 160
                && lastChunk.sumOf { evalTokenLength(it) } >= 240
                && lastChunk.sumOf { evalTokenLength(it) } + evalTokenLength(sentence) > tokenSize
            ) {
                chunks.add(mutableListOf(sentence))
                continue
            }
            lastChunk.add(sentence)
        }
        // Merge a too short trailing chunk into the previous one.
        if (chunks.size > 1 && chunks.last().sumOf { evalTokenLength(it) } < 240) {
            val lastChunk = chunks.removeAt(chunks.size - 1)
            chunks.last().addAll(lastChunk)
        }

        try {
            AsusLog.i(TAG, "summarizeWithTimestamps(): start summarizing. millisPerToken = $millisPerToken")
            // Models are keyed by the summary id, and the finally block releases them with the
            // same key, even after this early return.
            if (!summarizer.initializeModel(unspecifiedLangSum2.id.toString())) {
                AsusLog.w(TAG, "summarizeWithTimestamps(): failed to initialize model.")
                return null
            }
            // The billing check runs before any chunk is sent. The offline path also needs the
            // translator to be loaded.
            if (online) {
                checkBillingPoint()
            } else if (!translatorLocal.initializeModel(langSum2.id.toString())) {
                AsusLog.w(TAG, "summarizeWithTimestamps(): failed to initialize translator model.")
                throw SummarizeException(SummarizeError.Summarizer(message = "failed to initialize offline translator model."))
            }

            // This skips the chunks already stored as segments. Resuming is correct only if the
            // same sentences produce the same chunking as the earlier run.
            chunks.drop(segments.size).forEachIndexed { index, chunk ->
                val progress = Progress(
                    chunks.take(index + 1).flatten().sumOf { evalTokenLength(it) } * millisPerToken,
                    sentences.sumOf { evalTokenLength(it) } * millisPerToken
                )
                val result = process(
                    summarizer, transcript, online, segments, translatedSegments,
                    unspecifiedLangSum2, langSum2, chunk, progress
                )
                // The first failed chunk aborts the whole run. The error then reaches
                // _errorBundleFlow through the catch block.
                if (result is TextResult.Failure) {
                    throw SummarizeException(result.toSummarizerError())
                }
            }

            // Blank segments are not saved, and the null progress marks the summary as done.
            unspecifiedLangSum2 = unspecifiedLangSum2.copy(
                text = segments.filter { it.text.isNotBlank() }.toSavableText(),
                progress = null
            )
            SummaryRepository.update(unspecifiedLangSum2)
            langSum2 = langSum2.copy(
                text = translatedSegments.filter { it.text.isNotBlank() }.toSavableText(),
                progress = null
            )
            SummaryRepository.update(langSum2)
            summarizerNotification.showDoneNotification(unspecifiedLangSum2)
            // The toast appears only when this recording is not the one in the foreground.
            if (foregroundRecordingId.value != rec.id) {
                toast(this, getString(R.string.notification_summary_done, "\"${rec.title}\""))
            }
            FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARIZE)
                .putDouble(Fb.Label.TOKEN_SIZE, evalTokenLength(sentences).toDouble())
                .putString(Fb.Label.LANGUAGE, transcript.language)
                .putString(Fb.Label.SERVICE_DESCRIPTION, if (online) "cloud" else "local")
                .putString(Fb.Label.FORMAT, "timestamp")
                .putString(Fb.Label.DURATION, rec.firebaseDurationStr())
                .putString(Fb.Label.RECORD_TYPE, rec.firebaseRecordType())
                .send()
            AsusLog.d(TAG, "summarizeWithTimestamps(): done")
            return unspecifiedLangSum2
        } catch (e: Exception) {
            AsusLog.w(TAG, "summarizeWithTimestamps()", e)
            if (e is SummarizeException) {
                _errorBundleFlow.emit(ErrorBundle(e.error, unspecifiedLangSum2))
            }
            if (e is CancellationException) {
                // The deletion runs in workerScope because further suspending calls in the
                // cancelled coroutine would throw.
                workerScope.launch {
                    SummaryRepository.delete(unspecifiedLangSum2)
                    SummaryRepository.delete(langSum2)
                }
            }
            return null
        } finally {
            // Online summaries are not resumable, so a partial one is deleted.
            if (unspecifiedLangSum2.progress != null && online) {
                workerScope.launch {
                    SummaryRepository.delete(unspecifiedLangSum2)
                    SummaryRepository.delete(langSum2)
                }
            }
            summarizer.releaseModel(unspecifiedLangSum2.id.toString())
            translatorLocal.releaseModel(langSum2.id.toString())
            // This balances the postOngoingSummary(..., true) call made before chunking.
            postOngoingSummary(unspecifiedLangSum2, false)
        }
    }
}
