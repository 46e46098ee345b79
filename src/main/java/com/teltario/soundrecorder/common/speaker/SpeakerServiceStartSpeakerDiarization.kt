/*
 * Runs speaker diarization for one recording, only when the service's diarizer state is Ready and
 * the recording has no speaker id rows yet. It inserts a progress holder row, switches the state
 * to Processing, decodes the recording into a little-endian short stream for the diarizer, and
 * polls every 20 ms until the state is Ready again. After that wait it swaps the progress holder
 * for a finished holder and notifies; caught failures are emitted on the service's error flow. The
 * local cleanup always runs last.
 */
package com.teltario.soundrecorder.common.speaker

import android.media.MediaFormat
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.tools.AudioDecoder
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.SpeakerId
import com.teltario.soundrecorder.repository.SpeakerIdRepository
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.startSpeakerDiarization(
    service: SpeakerService,
    recording: Recording,
) {
    AsusLog.d("SpeakerService", "startSpeakerDiarization(rec=$recording)")
    if (service._speakerDiarizerState.value !is SpeakerDiarizerState.Ready) {
        AsusLog.w("SpeakerService", "startSpeakerDiarization(rec=${recording.id}): invalid state ${service._speakerDiarizerState.value}, ignore.")
        return
    }
    // Any existing row for the recording, including a holder row, blocks a second run.
    if (SpeakerIdRepository.querySpeakerIdsByRecordingId(recording.id).isNotEmpty()) {
        AsusLog.w("SpeakerService", "startSpeakerDiarization(rec=${recording.id}): speaker ids already exist, ignore.")
        return
    }
    // The copy takes the row id returned by insert, so the later delete can target this exact row.
    val progressHolder = SpeakerId.createProgressHolder(recording.id).let { id ->
        id.copy(id = SpeakerIdRepository.insert(id))
    }
    val speakerIds = mutableListOf<SpeakerId>()
    service._speakerDiarizerState.value = SpeakerDiarizerState.Processing(
        recording,
        speakerIds,
        Progress(0, recording.duration)
    )
    val audioDecoder = AudioDecoder(true, true)

    // If the state still shows Processing for this recording, the wait at the end of the run never
    // finished, so this run's speaker ids are deleted. On success the state is already Ready and
    // only the log differs.
    fun complete() {
        if ((service._speakerDiarizerState.value as? SpeakerDiarizerState.Processing)?.recording?.id == recording.id) {
            AsusLog.w("SpeakerService", "startSpeakerDiarization(rec=${recording.id}): not completed. Delete speaker ids.")
            // The delete runs on workerScope rather than the current scope, so cancelling the
            // current scope does not stop it.
            service.workerScope.launch {
                deleteSpeakerIdsForRecording(recording)
            }
        } else {
            AsusLog.d("SpeakerService", "startSpeakerDiarization(rec=${recording.id}): completed.")
        }
        audioDecoder.release()
        service.speakerDiarizer.releaseModel()
        service.speakerDiarizer.listener = null
        // The state is reset only after the Processing check above, because that check reads the
        // previous state.
        service._speakerDiarizerState.value = SpeakerDiarizerState.Ready
        service.speakerNotification.dismissOngoingNotification(recording)
        Utils.handlePartialWakeLock(service, "SpeakerService:lock", false)
    }

    try {
        // Start an ongoing notification for speaker identification
        service.speakerNotification.showOngoingNotification(recording, null)

        Utils.handlePartialWakeLock(service, "SpeakerService:lock", true)

        val format = audioDecoder.prepare(recording.file)
        val frameCurrent = Ref.IntRef()
        // KEY_DURATION is in microseconds, so 2,500,000 gives 2500 ms and 40000 frames. A missing
        // format gives 0.
        val frameTotal = format?.getLong(MediaFormat.KEY_DURATION)?.let {
            // ms from audio duration
            (it / 1000).toInt()
        }?.times(16) ?: 0
        val resultError = Ref.ObjectRef<Int>()
        service.speakerDiarizer.listener = DiarizerListener(
            recording,
            speakerIds,
            service,
            frameCurrent,
            frameTotal,
            resultError,
            audioDecoder
        )
        service.speakerDiarizer.initializeModel()
        // The listener can set resultError during initializeModel. A non-null value aborts the run
        // through the catch below.
        resultError.element?.let { throw RuntimeException("Speaker diarizer initialization failed ($it)") }

        val shortStream = audioDecoder.asShortStream(
            ProgressUpdater(
                this,
                frameCurrent,
                service,
                frameTotal
            )
        )
        service.speakerDiarizer.start(
            shortStream.asInputStream(ByteOrder.LITTLE_ENDIAN)
        )
        // There is no timeout here, so the loop ends only when other code sets the state to Ready.
        while (service._speakerDiarizerState.value !is SpeakerDiarizerState.Ready) {
            delay(20L)
        }
        // The diarizer is ready again. Remove the progress holder.
        SpeakerIdRepository.deleteSpeakerIds(listOf(progressHolder))
        // Finish the diarization by adding a finished holder
        SpeakerIdRepository.insert(SpeakerId.createFinishedHolder(recording.id))

        // A short delay before the completion notification
        delay(20L)

        // Show the completion notification
        service.speakerNotification.showDoneNotification(recording)

        // Toast only if this recording is not the foreground recording
        val foregroundRecording = service.foregroundRecordingId.value
        // The toast shows when no recording is in the foreground or when a different one is.
        if (foregroundRecording == null || foregroundRecording != recording.id) {
            service.toast(service.getString(R.string.notification_speaker_identify_done))
        }
    } catch (e: Exception) {
        AsusLog.w("SpeakerService", "startSpeakerDiarization(rec=${recording.id})", e)
        // A cancellation is logged but not reported on the error flow.
        if (e !is CancellationException) {
            e.message?.let { service._speakerDiarizerError.emit(it) }
        }
    } catch (e: OutOfMemoryError) {
        // OutOfMemoryError is an Error, not an Exception, so the catch above does not take it.
        AsusLog.e("SpeakerService", "startSpeakerDiarization(rec=${recording.id}): out of memory", e)
        service._speakerDiarizerError.emit("Out of memory")
    } finally {
        // cleanup
        complete()
    }
}
