/*
 * Runs live speech-to-text on a locally downloaded Whisper model and reports results through the
 * realtime transcriptor listener. initialize locks and prepares the model and must succeed before
 * start, which otherwise only reports an error. start attaches a callback that cleans each
 * transcription, re-identifies its language with ML Kit, drops languages outside the allowed set
 * and forwards a Sentence. stop halts the model, while release also frees and unlocks it and shuts
 * down the downloader.
 */
package com.teltario.soundrecorder.common.transcriptor

import android.os.Bundle
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.model_downloader.AiHubDownloader
import com.teltario.soundrecorder.common.tools.ShortStream
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.repository.Sentence
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.languageid.LanguageIdentifier
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class QcRealtimeTranscriptor : IRealtimeTranscriptor {
    private val downloader = AiHubDownloader(App.appContext, "ai_whisper")
    /**
     * Non-null only between a successful initialize and release.
     */
    private var whisper: ReworkedWhisper? = null

    var languageIdentifier: LanguageIdentifier
    var zhConverter: ZHConverter

    init {
        // The low 0.1 confidence threshold lets ML Kit tag even short fragments; weaker results
        // come back as "und" and fall back to Whisper's own language.
        languageIdentifier = LanguageIdentification.getClient(
            LanguageIdentificationOptions.Builder().setConfidenceThreshold(0.1f).build()
        )
        zhConverter = ZHConverter.getInstanceBySku(App.appContext)
        downloader.initDownloader()
    }

    override suspend fun initialize(): TranscriptError? {
        // Repeated calls succeed without taking the lock a second time.
        if (whisper != null) return null

        val modelPath = downloader.getDownloadedPath() ?: return TranscriptError.Unknown("Model is not downloaded.")
        val lockedWhisper = ReworkedWhisper.lock(modelPath)

        try {
            lockedWhisper.initializeModel()
        } catch (e: IllegalArgumentException) {
            // Gives the lock back, or every later transcription would wait on it forever.
            ReworkedWhisper.unlock(lockedWhisper)
            return TranscriptError.Unknown(e.message ?: "Model initialization failed.")
        }
        lockedWhisper.reset()
        whisper = lockedWhisper
        return null
    }

    override fun release() {
        stop()
        whisper?.release()
        // Unlocking only when whisper is non-null, then nulling it, keeps a second release from
        // unlocking twice.
        whisper?.let { ReworkedWhisper.unlock(it) }
        whisper = null
        downloader.deinitDownloader()
    }

    override fun getServiceDescription(): String {
        return "qualcomm whisper local"
    }

    override fun start(shortStream: ShortStream, languageCandidates: List<LanguageCode>?, listener: IRealtimeTranscriptor.Listener) {
        // A local copy lets the null check smart-cast the mutable property.
        var currentWhisper = whisper
        if (null == currentWhisper) {
            listener.onTranscriptError(TranscriptError.Unknown("Model is not initialized."))
            return
        }

        // Initialize languageCandidates filer
        val filteredCandidates = (languageCandidates?.plus(LanguageCode.ENGLISH)?.toMutableSet()
            ?: mutableSetOf(LanguageCode.ENGLISH))
        // English is always allowed; for example, null gives {ENGLISH} and [CHINESE_HK] gives
        // {CHINESE_HK, ENGLISH, CHINESE_CN}, so text identified as CHINESE_CN passes the filter
        // and reaches zhConverter.
        if (filteredCandidates.contains(LanguageCode.CHINESE_HK)) {
            filteredCandidates.add(LanguageCode.CHINESE_CN)
        }
        val finalLanguageFilter = filteredCandidates.map { it.code }

        // Start recording and transcription
        currentWhisper.listener = (object : ReworkedWhisper.ReworkedWhisperResponseListener {
            override fun onRecordingStopped() {
                listener.onTranscriptFinished()
            }

            override fun onError(code: Int, exception: Exception?) {
                // Only the numeric code is forwarded and the exception is dropped.
                listener.onTranscriptError(TranscriptError.Unknown("Whisper error: $code"))
            }

            override fun onVoiceDetectionChange(detected: Boolean) {
                listener.onSpeakingDetected(detected)
            }

            // The non-greedy patterns remove each bracketed or starred span separately. For
            // example, "(music) Hello [noise] *laughs* there..." becomes "Hello   there" after
            // trim and removing the "..." suffix; null text returns early.
            override fun onTranscription(text: String?, language: String?, isFinal: Boolean, index: Int, extras: Bundle?) {
                // Handle null text
                var textString = text?.replace(Regex("\\(.*?\\)"), "")
                    ?.replace(Regex("\\[.*?]"), "")
                    ?.replace(Regex("\\*.*?\\*"), "")
                    ?.trim()
                    ?.removeSuffix("...") ?: return
                // Text made only of removed markers is not reported.
                if (textString.isBlank()) {
                    return
                }

                // Identify language if possible
                val latch = CountDownLatch(1)
                val task = languageIdentifier.identifyLanguage(textString)
                task.addOnCompleteListener { latch.countDown() }
                try {
                    // This blocks the callback thread for up to one second. On timeout the task is
                    // still incomplete, isSuccessful is false, and Whisper's reported language is
                    // used.
                    latch.await(1000, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                }
                val language = if (task.isSuccessful && task.result != null && task.result != "und") {
                    task.result
                } else {
                    language
                }

                // Ignore if no possible language or not match given language candidates
                if (language == null || !finalLanguageFilter.contains(language)) return

                // Add separation
                textString = when(language) {
                    // Simplified Chinese is passed through zhConverter and Japanese is left
                    // unspaced. Every other language gets a trailing space so consecutive
                    // sentences join as words.
                    LanguageCode.CHINESE_CN.code -> zhConverter.convert(textString)
                    LanguageCode.JAPANESE.code -> textString
                    else -> "$textString "
                }

                // return result
                listener.onTranscriptResult(
                    Sentence(
                        text = textString,
                        startTimestamp = extras?.getInt("SPEECH_TIMESTAMP") ?: 0,
                        endTimestamp = extras?.getInt("SPEECH_END_TIMESTAMP") ?: 0,
                        languageCode = language
                    ),
                    true
                )
            }

            override fun onSpeechStart() {
            }

            override fun onSpeechEnd() {
            }
        })
        // The shorts are serialized big-endian, so the model's reader must expect that byte order.
        currentWhisper.start(shortStream.asInputStream(ByteOrder.BIG_ENDIAN))
    }

    /**
     * The model stays initialized and locked; only release gives the lock back.
     */
    override fun stop() {
        whisper?.stop()
    }
}
