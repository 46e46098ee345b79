/*
 * Receives a file transcriptor's callbacks and saves their results. Final sentences are inserted
 * into the repository as they arrive. On finish the remaining sentences are stored, the transcript
 * gets its language and is marked complete, the user is notified and analytics events are sent.
 * The transcript reference and the sentences list are written from several coroutines; sentences
 * is locked on itself, and pendingInserts lets onFinished wait for streamed inserts before it
 * derives the language.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.language
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class TranscriptionListener(
    private val transcript: Ref.ObjectRef<Transcript>,
    private val service: TranscriptorService,
    private val sentences: MutableList<Sentence>,
    private val transcriptor: IFileTranscriptor,
    private val languageCandidates: List<LanguageCode>?,
    private val recording: Recording
) : IFileTranscriptor.Listener {

    companion object {
        private const val TAG = "TranscriptorService"
    }

    /**
     * Jobs started by onSentenceUpdate. The list is locked on itself because callbacks and the
     * finishing coroutine may reach it from different threads.
     */
    private val pendingInserts = mutableListOf<Job>()

    override fun onUpdateProcessStage(stage: TranscribeStage) {
        when (stage) {
            is TranscribeStage.Transcribing, is TranscribeStage.Online.Uploading -> { /* not logged */
            }

            else -> {
                AsusLog.v(TAG, "onUpdateProcessStage(): ${transcript.element}, $stage")
            }
        }
        // Every stage is forwarded to the service, including Transcribing and Uploading, which are
        // only left out of the log.
        service.postProcessStage(transcript.element, stage)
    }

    override fun onSentenceUpdate(sentence: Sentence, isFinal: Boolean) {
        AsusLog.v(TAG, "onSentenceUpdate(): $sentence, isFinal=$isFinal")
        // Only final sentences are stored; interim ones are just logged.
        if (isFinal) {
            val job = service.workerScope.launch {
                val sentenceCopy = sentence.copy(transcriptId = transcript.element.id)
                val id = TranscriptRepository.insert(sentenceCopy)
                // The row id returned by the repository is put on the copy kept in memory.
                synchronized(sentences) { sentences.add(sentenceCopy.copy(id = id)) }
            }
            synchronized(pendingInserts) { pendingInserts.add(job) }
        }
    }

    override fun onFinished(result: List<Sentence>) {
        AsusLog.i(TAG, "onFinished(): ${result.size} sentences")
        CoroutineScope(Dispatchers.Default).launch {
            // A snapshot is taken under the lock so joinAll does not hold it. Joining first puts
            // streamed sentences into the list before the language and word count are derived from
            // it.
            synchronized(pendingInserts) { pendingInserts.toList() }.joinAll()
            // The result list is inserted only for transcriptors other than RealtimeToFileAdapter;
            // for the adapter, sentences holds only what arrived through onSentenceUpdate.
            if (transcriptor !is RealtimeToFileAdapter) {
                val expandedResult =
                    result.map { it.copy(transcriptId = transcript.element.id) }
                val ids = TranscriptRepository.insert(expandedResult)
                synchronized(sentences) {
                    // Ids are paired with sentences by position; if fewer ids come back, zip
                    // leaves the unmatched sentences out of the list.
                    sentences.addAll(expandedResult.zip(ids).map {
                        it.first.copy(id = it.second)
                    })
                }
            }
            // The language is the one found in the sentences, else the first candidate, else
            // English; with nothing found and candidates [A, B], A is used.
            val language = sentences.language()?.let { LanguageCode.from(it) }
                ?: languageCandidates?.firstOrNull() ?: LanguageCode.ENGLISH
            transcript.element = transcript.element.copy(
                language = language.code,
                lastModified = System.currentTimeMillis(),
                // A finished transcript has no progress; one left with a progress counts as
                // unfinished and is deleted when the service starts again.
                progress = null
            )
            TranscriptRepository.update(transcript.element)

            service.transcriptorNotification.showDoneNotification(transcript.element)

            // The toast appears only when this recording is not the one in the foreground.
            if ((recording.id != service.foregroundRecordingId.value)) {
                service.toast(
                    service.getString(R.string.notification_transcript_done, recording.title)
                )
            }
            // Word count is computed over all sentence texts joined by single spaces.
            val content = sentences.joinToString(separator = " ") { it.text }
            FirebaseAnalyticManager.createEvent(Fb.Event.TRANSCRIPT_FILEMODE_SAVED)
                .putDouble(
                    Fb.Label.WORD_COUNT,
                    TranscriptorService.evalWordCount(
                        content,
                        language
                    )
                )
                .putString(Fb.Label.LANGUAGE, language.name)
                .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                .putString(
                    Fb.Label.SERVICE_DESCRIPTION,
                    transcriptor.serviceDescription
                )
                .send()
            // SAVE_SEC is the duration in seconds, e.g. 90500 ms gives 90.5.
            FirebaseAnalyticManager.createEvent(Fb.Event.TRANSCRIBE_FILE)
                .putDouble(Fb.Label.SAVE_SEC, recording.duration / 1000.0)
                .putString(Fb.Label.LANGUAGE, language.name)
                .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                .putString(
                    Fb.Label.SERVICE_DESCRIPTION,
                    transcriptor.serviceDescription
                )
                .send()
            // Cancels the scope created just for this call once its work is done.
            cancel()
        }
    }

    override fun onError(error: com.teltario.soundrecorder.common.transcriptor.TranscriptError) {
        // Errors are handled on the worker scope without waiting for pending inserts.
        service.workerScope.launch {
            handleTranscribeError(transcript, service, error)
        }
    }
}
