/*
 * Runs speaker diarization for a recording as an Android started service and writes the resulting
 * speaker labels into that recording's transcript sentences. Callers use the companion helpers,
 * which send intents that onStartCommand dispatches. Each diarize request cancels the previous job
 * and launches a new one on a worker scope limited to one thread at a time. A job either records a
 * finished holder when the transcript already carries voice ids, or runs diarization and then
 * assigns each sentence the speaker span that overlaps it longest. onCreate sets the shared state
 * to Ready and launches deleteUnfinishedSpeakerIds, and onDestroy cancels the worker scope.
 */
package com.teltario.soundrecorder.common.speaker

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.teltario.soundrecorder.common.notification.SpeakerNotification
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.SpeakerId
import com.teltario.soundrecorder.repository.SpeakerIdRepository
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.state.Events
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import kotlin.comparisons.compareBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SpeakerService : Service() {

    /**
     * limitedParallelism(1) lets at most one thread run this scope's coroutines at a time, so the
     * startup cleanup and diarize jobs do not execute in parallel on it; they can still interleave
     * at suspension points.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal val workerScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    internal val speakerNotification by lazy {
        SpeakerNotification(this)
    }
    internal val speakerDiarizer: ISpeakerDiarizer by lazy {
        QcSpeakerDiarizerFactory()
    }
    /**
     * Holds the current diarize job. Each new request replaces it, and the stop action cancels it.
     * It is only touched from onStartCommand's call path.
     */
    private var fileJob: Job? = null
    /**
     * Shared with other components through StateRepository; this service only sets it to Ready in
     * onCreate.
     */
    internal val _speakerDiarizerState: MutableStateFlow<SpeakerDiarizerState> =
        StateRepository.getMutableStateFlow(States.SpeakerServiceState)
    internal val foregroundRecordingId: StateFlow<Long?> =
        StateRepository.getStateFlow(States.ForegroundRecordingId)
    internal val _speakerDiarizerError: MutableSharedFlow<String> =
        StateRepository.getMutableEventFlow(Events.SpeakerDiarizationErrorFlow)

    companion object {
        private const val TAG = "SpeakerService"

        private const val ACTION_DIARIZE_SPEAKERS = "com.teltario.soundrecorder.common.transcriptor" +
                ".action.DIARIZE_SPEAKERS"

        private const val ACTION_STOP_DIARIZE_SPEAKERS = "com.teltario.soundrecorder.common" +
                ".transcriptor.action.STOP_DIARIZE_SPEAKERS"
        private const val EXTRA_RECORDING = "recording"

        // startService creates the service if it is not running and then delivers the intent to
        // onStartCommand; the Recording travels as a Serializable extra.
        fun startDiarizeRecording(context: Context, recording: Recording) {
            Intent(context, SpeakerService::class.java).also { intent ->
                intent.action = ACTION_DIARIZE_SPEAKERS
                intent.putExtra(EXTRA_RECORDING, recording)
                context.startService(intent)
            }
        }

        // Reaches the service through the same startService path, but only cancels the running
        // job; the service itself keeps running.
        fun stopDiarizeRecording(context: Context) {
            Intent(context, SpeakerService::class.java).also { intent ->
                intent.action = ACTION_STOP_DIARIZE_SPEAKERS
                context.startService(intent)
            }
        }
    }

    override fun onCreate() {
        AsusLog.i(TAG, "onCreate")
        _speakerDiarizerState.value = SpeakerDiarizerState.Ready
        workerScope.launch {
            deleteUnfinishedSpeakerIds()
        }
    }

    override fun onDestroy() {
        AsusLog.i(TAG, "onDestroy")
        workerScope.cancel()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AsusLog.i(
            TAG, "onStartCommand: ${intent?.action}, " +
                    "extras=${intent?.extras?.let { Utils.contentString(it) }}"
        )
        when (intent?.action) {
            ACTION_DIARIZE_SPEAKERS -> {
                // The class-typed getSerializableExtra overload needs API 33. When the extra is
                // absent, the request is logged and dropped without starting any job.
                val recording =
                    intent.getSerializableExtra(EXTRA_RECORDING, Recording::class.java)
                        ?: run {
                            AsusLog.w(
                                TAG,
                                "onStartCommand(ACTION_DIARIZE_SPEAKERS): recording is null"
                            )
                            return super.onStartCommand(intent, flags, startId)
                        }
                startDiarizeRecording(recording)
            }

            ACTION_STOP_DIARIZE_SPEAKERS -> {
                fileJob?.cancel()
            }

            else -> {
                AsusLog.w(TAG, "onStartCommand: unknown action ${intent?.action}")
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startDiarizeRecording(recording: Recording) {
        AsusLog.i(TAG, "startDiarizeRecording")
        // Cancellation is cooperative, so the old job stops only at its next suspension point, and
        // it may briefly overlap the new one.
        fileJob?.cancel()
        fileJob = workerScope.launch {
            // If the transcript is already labelled, only a finished holder is recorded and the
            // service then stops itself.
            if (checkTranscriptHasSpeakerIds(recording)) {
                AsusLog.d(
                    TAG, "startDiarizeRecording(rec=${recording.id}): speaker ids " +
                            "already exist, insert FinishedHolder."
                )
                // insertSpeakerIdsIntoTranscript returns early unless the recording has such a
                // holder.
                SpeakerIdRepository.insert(SpeakerId.createFinishedHolder(recording.id))
                stopSelf()
            } else {
                // Diarization finishes before the speaker ids are read back. If it stored no
                // finished holder, the insert step only logs and returns.
                startSpeakerDiarization(recording)
                insertSpeakerIdsIntoTranscript(recording)
                // The service stops itself after this path too. The stop action cancels the job
                // without stopping the service.
                stopSelf()
            }
        }
    }

    /**
     * Returns true only when the recording's first transcript has at least one sentence with a
     * non-null voiceId. With no transcript, or a null or empty sentence list, it returns false, so
     * diarization runs.
     */
    private suspend fun checkTranscriptHasSpeakerIds(recording: Recording): Boolean {
        val transcript =
            TranscriptRepository
                .queryTranscriptsByRecordingId(recording.id)
                .firstOrNull() ?: return false
        val sentences = TranscriptRepository.querySentencesByTranscriptId(transcript.id)
        if (sentences.isNullOrEmpty()) {
            return false
        }
        return sentences.any {
            it.voiceId != null
        }
    }

    private suspend fun startSpeakerDiarization(recording: Recording) {
        // Moves the diarization work onto the full Default pool, off the one-thread worker
        // dispatcher, then resumes on the worker dispatcher for the insert step.
        withContext(Dispatchers.Default) {
            startSpeakerDiarization(this@SpeakerService, recording)
        }
    }

    /**
     * Preconditions, each of which logs and returns when unmet: speaker ids exist, one of them is
     * a finished holder, a transcript exists, and its progress is null. Only entries with
     * isSpeaker become spans.
     */
    private suspend fun insertSpeakerIdsIntoTranscript(recording: Recording) {
        AsusLog.d(TAG, "insertSpeakerIdsIntoTranscript(rec=${recording})")
        val speakerIds = SpeakerIdRepository
            .querySpeakerIdsByRecordingId(recording.id)
        if (speakerIds.isEmpty()) {
            AsusLog.w(TAG, "insertSpeakerIdsIntoTranscript(rec=${recording.id}): no speaker ids found.")
            return
        }
        if(speakerIds.none { it.isFinishedHolder }) {
            AsusLog.w(TAG, "insertSpeakerIdsIntoTranscript(rec=${recording.id}): no finished holder found.")
            return
        }
        val speakerIdSpans = speakerIds.filter { it.isSpeaker }
        // insert speakerId into transcript:
        val transcript = TranscriptRepository
            .queryTranscriptsByRecordingId(recording.id).firstOrNull()
        if (transcript == null) {
            AsusLog.w(TAG, "insertSpeakerIdsIntoTranscript(rec=${recording.id}): no transcript found.")
            return
        }
        if (transcript.progress != null) {
            // if progress is not null, then transcript is not completed.
            AsusLog.w(
                TAG,
                "insertSpeakerIdsIntoTranscript(rec=${recording.id}): transcript is not completed."
            )
            return
        }
        val sentences = TranscriptRepository.querySentencesByTranscriptId(transcript.id)
        val sortedSentences = sentences.sortedBy {
            it.startTimestamp
        }

        // Each span and each sentence becomes a begin marker and an end marker. At equal times,
        // begins sort first, so a span starting exactly where a sentence ends, for example span
        // [1000,2000] and sentence [0,1000], still joins that sentence with a zero-length overlap.
        val markers = speakerIdSpans
            .flatMap {
                listOf(
                    Aabb(it.startTime, true, it),
                    Aabb(it.endTime, false, it)
                )
            }
            .plus(
                sortedSentences
                    .flatMap {
                        listOf(
                            Aabb(it.startTimestamp, true, sentence = it),
                            Aabb(it.endTimestamp, false, sentence = it)
                        )
                    }
            )
            .sortedWith(
                compareBy(
                    Aabb::time,
                    // if time is the same, begin comes before end
                    // false(0) < true(1)
                    { !it.isBegin })
            )

        // A sweep over the markers: these are the spans open at the current time.
        val currentSpeakerIdSpans = mutableListOf<SpeakerId>()

        val currentSentences = mutableListOf<Sentence>()
        val sentenceResult =
            mutableMapOf<Sentence, MutableList<SpeakerId>>()
        for (item in markers) {
            if (item.isBegin && item.speakerId != null) {
                currentSpeakerIdSpans.add(item.speakerId)
                for (sentence in currentSentences) {
                    // A span that starts while sentences are open is added to each of them;
                    // sentenceResult already holds an entry for every open sentence.
                    sentenceResult[sentence]?.add(item.speakerId)
                }
            } else if (item.isBegin && item.sentence != null) {
                currentSentences.add(item.sentence)
                // A sentence starts with a copy of the spans already open, so later removals from
                // the open list do not affect its candidates.
                sentenceResult[item.sentence] = currentSpeakerIdSpans.toMutableList()
            } else if (!item.isBegin && item.speakerId != null) {
                // remove drops the first element equal to this span.
                currentSpeakerIdSpans.remove(item.speakerId)
            } else if (!item.isBegin && item.sentence != null) {
                currentSentences.remove(item.sentence)
            }
        }

        val sentenceSpeakerId =
            mutableMapOf<Sentence, SpeakerId?>()
        // Every sentence has a begin marker, so every sorted sentence appears here, including
        // those with no candidates.
        for ((sentence, speakerIds) in sentenceResult) {
            // modify SpeakerId to be within the sentence
            val fixedSpeakerIds = speakerIds.map {
                // Clipping to the sentence turns each candidate into its overlap. For sentence
                // [1000,3000], span A [0,1500] becomes [1000,1500] (500) and span B [1200,4000]
                // becomes [1200,3000] (1800).
                it.copy(
                    startTime = maxOf(it.startTime, sentence.startTimestamp),
                    endTime = minOf(it.endTime, sentence.endTimestamp)
                )
            }
            // pick the SpeakerId with the longest duration
            val speakerId = fixedSpeakerIds.maxByOrNull {
                it.endTime - it.startTime
            }
            sentenceSpeakerId[sentence] = speakerId
        }

        // voiceId is overwritten for every sentence, so a sentence without an overlapping span
        // gets null.
        val fixedSentences = sentenceSpeakerId.map { (sentence, speakerId) ->
            sentence.copy(voiceId = speakerId?.speaker)
        }

        // The sentences are written first, and then the transcript is saved with a fresh
        // lastModified.
        TranscriptRepository.update(fixedSentences)
        // sync for speaker_ids into transcript
        TranscriptRepository.update(
            transcript.copy(lastModified = System.currentTimeMillis())
        )
        AsusLog.d(
            TAG, "insertSpeakerIdsIntoTranscript(rec=${recording}): done."
        )
    }

    // a point in time where a speaker span or a sentence begins or ends
    internal data class Aabb(
        val time: Int,
        val isBegin: Boolean,
        val speakerId: SpeakerId? = null,
        val sentence: Sentence? = null,
    )
}
