/*
 * Runs a streaming transcription for a recording: after an optional billing check, it inserts an
 * empty transcript row, initializes a QcRealtimeTranscriptor and feeds it the short stream through
 * a listener. The listener stores each final sentence in the repository, shows the latest interim
 * sentence through _ongoingSentences, and on finish writes the completed transcript, sends
 * analytics and releases the transcriptor. On initialization or stream errors the inserted
 * transcript is deleted and the error is emitted. When online, points are deducted in 10-second
 * steps from progress callbacks, with a forced final deduction at finish. All callbacks share the
 * transcript reference, whose id is set from the insert before start is called.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.billing.BillingFunction
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.tools.ShortStream
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.language
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting

import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Start real-time transcription.
 * This function will call emit _transcriptError if any error occurs.
 */
internal suspend fun TranscriptorService.runRealtimeTranscription(
    online: Boolean,
    recording: Recording,
    shortStream: ShortStream,
    languageCandidates: List<LanguageCode>?
) {
    // 1. Check billing points if online=true
    if (online) {
        // A non-null result is a billing error; it is emitted and the function returns before any
        // transcript row exists, so nothing needs deleting.
        val billingError = checkBillingPoints(1000)
        if (billingError != null) {
            AsusLog.w("TranscriptorService", "startRealtimeTranscription(): billing error: $billingError")
            _transcriptError.emit(billingError)
            return
        }
    }

    // 2. Insert new transcript into database
    val transcriptRef = AtomicReference(
        Transcript(
            language = "unspecified",
            recordingId = recording.id,
            progress = Progress(0, 0)
        )
    )
    // The insert returns the database id, and the stored copy carries it so that sentences,
    // ongoing-sentence filtering and deletion all use the real id.
    transcriptRef.get()!!.apply {
        val id = TranscriptRepository.insert(this)
        transcriptRef.set(copy(id = id))
    }

    // 3. Instantiate real-time transcriptor
    val transcriptor: IRealtimeTranscriptor = QcRealtimeTranscriptor()

    // 4. Initialize transcriptor
    transcriptor.initialize()?.let { error ->
        AsusLog.e("TranscriptorService", "startRealtimeTranscription(): initialize failed: $error")
        // The transcript row already exists at this point, so a failed initialization removes it
        // before the error is reported.
        deleteTranscriptAndEmitError(transcriptRef, error)
        return
    }

    // 5. Start transcription async
    val finishedSentenceList = mutableListOf<Sentence>()
    // Holds the latest interim sentence; it is cleared on each final result and handed to
    // finishTranscript when the stream ends.
    val nonFinalSentenceRef = AtomicReference<Sentence?>(null)
    postProcessStage(transcriptRef.get()!!, TranscribeStage.Realtime.Online)
    transcriptor.start(shortStream, languageCandidates, object :
        IRealtimeTranscriptor.Listener {
        override fun onSpeakingDetected(isSpeaking: Boolean) {
            AsusLog.v("TranscriptorService", "startRealtimeTranscription.onSpeakingDetected(): $isSpeaking")
        }

        override fun onTranscriptResult(sentence: Sentence, isFinal: Boolean) {
            // Blank results are dropped, so they never reach the ongoing set or the database.
            if (sentence.text.isBlank()) return
            val ss = sentence.copy(transcriptId = transcriptRef.get()!!.id)
            // An interim result replaces any earlier entry for this transcript id, keeping at most
            // one ongoing sentence per transcript.
            if (!isFinal) {
                nonFinalSentenceRef.set(ss)
                _ongoingSentences.value =
                    (_ongoingSentences.value.filter { it.transcriptId != transcriptRef.get()!!.id } + ss).toSet()
            } else {
                nonFinalSentenceRef.set(null)
                _ongoingSentences.value =
                    _ongoingSentences.value.filter { it.transcriptId != transcriptRef.get()!!.id }.toSet()
                // The callback is not suspending, so runBlocking holds the calling thread until
                // the sentence is inserted and its id is known.
                runBlocking {
                    val id = TranscriptRepository.insert(ss)
                    finishedSentenceList.add(ss.copy(id = id))
                }
            }
            AsusLog.d(
                "TranscriptorService",
                "startRealtimeTranscription.onTranscriptResult(): isFinal=$isFinal, $sentence"
            )
        }

        override fun onTranscriptFinished() {
            AsusLog.i("TranscriptorService", "startRealtimeTranscription.onTranscriptFinished()")
            _ongoingSentences.value =
                _ongoingSentences.value.filter { !(it.transcriptId == transcriptRef.get()!!.id) }.toSet()
            // The language falls back from the one derived from the finished sentences, to the
            // first candidate, to English.
            val language = finishedSentenceList.language()
                ?.let { LanguageCode.from(it) } ?: languageCandidates?.firstOrNull() ?: LanguageCode.ENGLISH
            runBlocking {
                transcriptRef.set(finishTranscript(
                    nonFinalSentence = nonFinalSentenceRef.get(),
                    transcript = transcriptRef.get()!!,
                    languageCode = language,
                    sentences = finishedSentenceList
                ))
            }
            postProcessStage(transcriptRef.get()!!, null)
            // Forcing the deduction charges for the time since the last 10-second step, even when
            // less than 10 seconds have passed.
            deductPoint(force = true)

            val fullText = finishedSentenceList.joinToString(separator = " ") { it.text }
            FirebaseAnalyticManager.createEvent(Fb.Event.TRANSCRIPT_STREAMMODE_SAVED)
                .putDouble(Fb.Label.WORD_COUNT, TranscriptorService.evalWordCount(fullText, language))
                .putString(Fb.Label.LANGUAGE, language.name)
                .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                .putString(Fb.Label.SERVICE_DESCRIPTION, transcriptor.serviceDescription)
                .send()

            // Reporting runs on workerScope and is not awaited before the transcriptor is
            // released.
            workerScope.launch { reportRealtimeTranscription(language, recording, transcriptor) }
            transcriptor.release()
        }

        override fun onTranscriptError(error: TranscriptError) {
            AsusLog.e("TranscriptorService", "startRealtimeTranscription.onTranscriptError(): $error")
            _ongoingSentences.value =
                _ongoingSentences.value.filter { !(it.transcriptId == transcriptRef.get()!!.id) }.toSet()
            runBlocking {
                deleteTranscriptAndEmitError(transcriptRef, error)
            }
            // The reference still holds the deleted transcript, which is passed here to clear its
            // stage.
            postProcessStage(transcriptRef.get()!!, null)
            transcriptor.release()
        }

        // Progress and billing totals live on the listener object, so they persist across
        // callbacks for this one transcription.
        private var currentMillis = 0
        private var previousDeductionMillis = 0
        private var totalPointsDeducted = 0f
        override fun onUpdateProgress(progressMillis: Int) {
            currentMillis = progressMillis
            deductPoint(false)
        }

        private fun deductPoint(force: Boolean) {
            // Deduct points every 10 seconds
            val needDeduction =
                online && (force || currentMillis - previousDeductionMillis >= 10000)
            // Offline runs never deduct, and online runs deduct at most once per 10000 ms of
            // progress unless forced.
            if (needDeduction) {
                previousDeductionMillis = currentMillis
                val theoreticalPoints = TranscriptorService.evalBillingPointsForTranscription(
                    currentMillis, BillingFunction.RTASR
                )
                // Rounding against the running total keeps errors from adding up: if the
                // theoretical total is 12.4 then 12 is deducted, and at 24.9 the difference 12.9
                // rounds to 13, bringing the total to 25.
                val pointsToDeduct = (theoreticalPoints - totalPointsDeducted).roundToInt()
                totalPointsDeducted += pointsToDeduct
                if (getSetting(Settings.DevVerboseBillingLog).get()) {
                    AsusLog.v(
                        "TranscriptorService",
                        "startRealtimeTranscription.deductPoint(): deduct $pointsToDeduct points"
                    )
                }
                // The deduction is launched without waiting, so progress callbacks are not blocked
                // by billing.
                workerScope.launch { deductRealtimePoints(this@runRealtimeTranscription, pointsToDeduct) }
            }
        }
    })
}
