/*
 * Runs a file transcription for one recording. It replaces any earlier transcripts with a fresh
 * row and checks billing when online. It then drives a file transcriptor wrapped around a realtime
 * one and waits for it to finish. Under the transcript id, the service's fileTranscribeJobs map
 * (locked on the map itself) holds this coroutine's job first and then the transcriptor's job, so
 * a cancel always finds the running work.
 */
package com.teltario.soundrecorder.common.transcriptor

import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import kotlin.jvm.internal.Ref
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.job

suspend fun startTranscribeRecording(
    recording: Recording,
    languageCandidates: List<LanguageCode>?,
    service: TranscriptorService,
    online: Boolean
) {
    val TAG = "TranscriptorService"

    val existingTranscriptList =
        TranscriptRepository.queryTranscriptsByRecordingId(recording.id)
    if (existingTranscriptList.isNotEmpty()) {
        AsusLog.w(
            TAG,
            "startTranscribeRecording(): transcript already exists: " +
                    "$existingTranscriptList, delete."
        )
        TranscriptRepository.deleteByRecordingId(recording.id)
    }

    // The language is the first candidate's code, or "unspecified" when the list is null or empty.
    var transcript = Transcript(recordingId = recording.id,
        language = languageCandidates?.firstOrNull()?.code ?: "unspecified",
        progress = Progress(0, 0))
    // The id returned by insert is kept, so stage posts and the jobs map key point at the stored
    // row.
    transcript = transcript.copy(
        id = TranscriptRepository.insert(transcript)
    )
    service.postProcessStage(transcript, TranscribeStage.Pending)

    // Online transcription requires enough billing points for the recording's duration
    if (online) {
        val error = service.checkBillingPoints(recording.duration)
        if (error != null) {
            AsusLog.w(TAG,"startTranscribeRecording(): billing error: $error")
            service._transcriptError.emit(error)
            // This early return comes before the wake lock is taken and before any job is
            // registered, so clearing the stage is the only cleanup needed.
            service.postProcessStage(transcript, null)
            return
        }
    }

    // This coroutine stands for the transcription until the transcriptor's job is registered
    // below, so a cancel that comes before then is not lost.
    synchronized(service.fileTranscribeJobs) { service.fileTranscribeJobs[transcript.id] = coroutineContext.job }
    val realtimeTranscriptor: IRealtimeTranscriptor = QcRealtimeTranscriptor()
    val fileTranscriptor: IFileTranscriptor =
        RealtimeToFileAdapter(realtimeTranscriptor)

    val unfinishedTranscriptList =
        mutableListOf<Sentence>()

    Utils.handlePartialWakeLock(
        service,
        "$TAG:transcribe:${transcript.id}",
        true
    )
    service.postProcessStage(transcript, TranscribeStage.PreProcessing)

    try {
        // The listener gets a mutable holder that starts with the inserted transcript, plus the
        // shared sentence list and the transcriptor itself.
        val job = fileTranscriptor.transcribe(recording, languageCandidates, TranscriptionListener(
                Ref.ObjectRef<Transcript>().also { it.element = transcript },
                service,
                unfinishedTranscriptList,
                fileTranscriptor,
                languageCandidates,
                recording
            )
        )
        synchronized(service.fileTranscribeJobs) {
            // Taken out by a cancel already: the transcriptor's job is cancelled at once.
            service.fileTranscribeJobs.replace(transcript.id, job) ?: job.cancel()
        }
        // Suspends until the transcriptor's job ends. If it is cancelled, the cancellation is
        // caught below and only logged.
        job.join()

        AsusLog.i(TAG, "startTranscribeRecording(): $transcript done.")
    } catch (e: CancellationException) {
        AsusLog.i(TAG, "startTranscribeRecording(): $transcript cancelled.")
    } catch (e: Exception) {
        AsusLog.e(TAG, "startTranscribeRecording(): ${e.message}")
    } finally {
        // Runs after success, cancel or error alike. The wake lock is released under the same tag
        // it was acquired with.
        service.postProcessStage(transcript, null)
        synchronized(service.fileTranscribeJobs) {
            service.fileTranscribeJobs.remove(transcript.id)
        }
        Utils.handlePartialWakeLock(
            service,
            "$TAG:transcribe:${transcript.id}",
            false
        )
    }
}
