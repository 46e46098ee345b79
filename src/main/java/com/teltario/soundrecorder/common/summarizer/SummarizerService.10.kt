package com.teltario.soundrecorder.common.summarizer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.billing.Billing
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.google.mlkit.nl.languageid.LanguageIdentifier
import java.io.Serializable
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

class SummarizerService : Service() {
    data class ErrorBundle(
        val error: SummarizeError,
        val summary: Summary,
    )

    private class SummarizeException(
        val error: SummarizeError,
    ) : RuntimeException() {
        private val error_message = error.toString()
        override val message: String?
            get() = error_message
    }

    companion object {
        fun initialize() {
            val intent = Intent(App.appContext, SummarizerService::class.java)
            App.appContext.startService(intent)
        }

        fun summarize(
            recording: Recording,
            format: Int,
            online: Boolean,
        ) {
            val intent = Intent(App.appContext, SummarizerService::class.java).apply {
                action = "summarize"
                // The recording must be Serializable at runtime, or this cast throws.
                putExtra("recording", recording as Serializable)
                putExtra("format", format)
                putExtra("online", online)
            }
            App.appContext.startService(intent)
        }

        fun cancelSummarization(recording: Recording) {
            val intent = Intent(App.appContext, SummarizerService::class.java).apply {
                action = "cancelSummarization"
                putExtra("recording", recording as Serializable)
            }
            App.appContext.startService(intent)
        }

        fun downloadLlmModel() {
            val intent = Intent(App.appContext, SummarizerService::class.java).apply {
                action = "downloadLlmModel"
            }
            App.appContext.startService(intent)
        }

        fun forceReinitLlmState(context: Context) {
            val intent = Intent(context, SummarizerService::class.java).apply {
                action = "forceReinitState"
            }
            context.startService(intent)
        }

        val TOKEN_SIZES = arrayOf(240, 360, 480)
        /**
         * Mutable and shared by every caller; it starts at the largest size.
         */
        var TOKEN_SIZE = TOKEN_SIZES[2] // default is 480

        private val spaceSplitter = "\\s+".toRegex()

        // Tokens per word by language; languages without an entry count one token per word.
        private lateinit var TOKENS_PER_WORD: Map<LanguageCode, Float>

        fun Collection<Sentence>.evalTokenLength() = fold(0) { result, sentence -> result + evalTokenLength(sentence) }

        fun Sentence.evalWordCount() = evalWordCount(text, languageCode)

        fun evalWordCount(
            text: String,
            languageCode: LanguageCode?,
        ): Int =
            when (languageCode) {
                // These languages are written without spaces between words, so each character
                // counts as one word.
                LanguageCode.CHINESE_CN,
                LanguageCode.CHINESE_HK,
                LanguageCode.JAPANESE,
                -> text.length
                else -> text.split(spaceSplitter).size
            }

        fun evalWordCount(
            text: String,
            language: String?,
        ): Int = evalWordCount(text, language?.let { LanguageCode.from(it) })

        fun evalTokenLength(
            text: String,
            languageCode: LanguageCode?,
        ): Int {
            val wordCount = evalWordCount(text, languageCode)
            // Token count is words times the factor, rounded; with a factor of 1.3, 7 words give
            // 9.1, which rounds to 9. TOKENS_PER_WORD must be assigned before this runs, or the
            // lateinit read throws.
            val convertFactor = TOKENS_PER_WORD[languageCode] ?: 1.0f
            return (wordCount * convertFactor).roundToInt()
        }

        fun evalTokenLength(
            text: String,
            language: String?,
        ): Int = evalTokenLength(text, language?.let { LanguageCode.from(it) })

        fun evalTokenLength(sentence: Sentence): Int = evalTokenLength(sentence.text, sentence.languageCode)

        private suspend fun createSummaryWithLanguage(recording: Recording, sentences: List<Sentence>, round: Int, language: String) = Summary(
            recording = recording.id,
            text = "",
            language = language,
            format = 2,
            progress = Progress(0, sentences.sumOf { evalTokenLength(it) } * round),
            payload = Summary.Remarks(true).toJson(),
        ).let { it.copy(id = SummaryRepository.insert(it)) }

        private fun matchFormatAndLanguage(summary: Summary, transcript: Transcript) =
            summary.format == 2 && summary.language == transcript.language

    }

    private lateinit var languageIdentifier: LanguageIdentifier

    // Polls the identification task until it completes; null when it failed.
    private suspend fun identifyLanguageInternal(text: String): String? {
        val task = languageIdentifier.identifyLanguage(text)
        while (!task.isComplete) {
            // Suspends between checks rather than blocking, so cancelling the coroutine also stops
            // the wait.
            delay(10)
        }
        return task.takeIf { it.isSuccessful }?.result
    }

    private suspend fun checkBillingPoint() {
        val remainingPointsResult = getBillingManager().getRemainingPoints()
        if (getSetting(Settings.DevVerboseBillingLog).get()) {
            AsusLog.d("SummarizerService", "checkBillingPoint(): remainingPointsResult = $remainingPointsResult ")
        }
        val error = when (remainingPointsResult) {
            is Billing.RemainingPointsResult.Success ->
                when {
                    // A successful lookup with zero or negative points is still treated as a
                    // billing error, with code 10.
                    remainingPointsResult.remainingPoints <= 0 -> Billing.RemainingPointsResult.Error.Unknown(10, "No remaining points.")
                    else -> null
                }
            is Billing.RemainingPointsResult.Error -> remainingPointsResult
            else -> null
        }
        if (error != null) {
            // Callers must catch this; it aborts the summarization.
            throw SummarizeException(SummarizeError.Billing.GetRemainingPoints(error))
        }
    }

    private fun TextResult.Failure.toSummarizerError(): SummarizeError {
        try {
            // valueOf throws when the error text is not a ResultCode name, so the raw text is kept
            // as the message instead.
            return SummarizeError.Summarizer(ISummarizer.ResultCode.valueOf(error))
        } catch (exception: Exception) {
            return SummarizeError.Summarizer(message = error)
        }
    }

    /**
     * Binding is refused; every request arrives through startService with an action.
     */
    override fun onBind(intent: Intent): IBinder? = null
}
